// Stand-in for a picker library's wheel view (not served here): a NumberPicker that shows a list
// of labels; its value is the index of the label chosen.
package com.bruce.pickerview;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.widget.NumberPicker;

import java.util.List;

public class LoopView extends NumberPicker {

    public LoopView(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /** Shows these labels; the index chosen stays where it was, or moves to the last label. */
    public void setDataList(List<String> labels) {
        int index = Math.min(getValue(), Math.max(labels.size() - 1, 0));
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(labels.size() - 1, 0));
        setDisplayedValues(labels.isEmpty() ? null : labels.toArray(new String[0]));
        setValue(index);
    }

    /** Text size in sp; shown where the platform lets a NumberPicker change it (API 29 on). */
    @Override
    public void setTextSize(float size) {
        // Below API 29 the size is dropped, as NumberPicker has no setTextSize there.
        if (Build.VERSION.SDK_INT >= 29) {
            super.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                    getResources().getDisplayMetrics()));
        }
    }
}
