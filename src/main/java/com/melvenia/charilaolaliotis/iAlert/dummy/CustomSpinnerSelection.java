/*
 * Overrides both setSelection forms in the same way. Each notes whether the new position equals
 * the current one and lets the Spinner apply it. Only when the two are equal does it post an extra
 * call to the listener.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports a selection even when the chosen entry is the one already selected. A plain
 * Spinner stays silent then, so picking the same plant, area, zone or route type again would not
 * rerun the listener. The notice is posted, as the platform posts the notice of a selection, so the
 * listener is not called from inside setSelection.
 */
public class CustomSpinnerSelection extends AppCompatSpinner {

    public CustomSpinnerSelection(Context context) {
        super(context);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Must be read before super, which would make the two positions equal every time.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // For example, with entry 2 selected, setSelection(2) gets its notice from here, while
        // setSelection(3) gets the Spinner's own.
        if (sameSelected) {
            notifySameSelection();
        }
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifySameSelection();
        }
    }

    private void notifySameSelection() {
        post(() -> {
            // The listener and the selection are read when the posted call runs, so a listener set
            // in the meantime is the one called.
            OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                listener.onItemSelected(this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
            }
        });
    }
}
