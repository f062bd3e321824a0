/*
 * An EditText that passes the Back key through its own key dispatch before the input method gets
 * it.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class DashboardEditText extends EditText {

    public DashboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DashboardEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back goes to dispatchKeyEvent, so listeners and onKeyDown see it. Returning false still
        // lets the input method handle it, so the keyboard closes as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            dispatchKeyEvent(event);
            return false;
        }

        return super.onKeyPreIme(keyCode, event);
    }
}
