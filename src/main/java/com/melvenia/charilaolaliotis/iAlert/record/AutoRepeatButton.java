/*
 * Image button that turns a press-and-hold into repeated edits of a threshold record. A quick tap
 * released before 500 ms performs one normal click. Holding longer calls performLongClick and the
 * bound adapter's setData, and this repeats while auto-repeat is enabled until the finger lifts.
 * One of the setThreshold or setiAlert3Threshold overloads must bind a record, text view, adapter
 * and button name before the button is held. The touch listener from init starts and cancels a
 * single Runnable that reposts itself, and the static setters change the enabled flag and base
 * interval for every instance at once.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.iAlert3OHSThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.iAlert3ThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;

public class AutoRepeatButton extends AppCompatImageButton {
    ThresholdHighRecord _threshold;
    TextView _textView;
    ThresholdAdapter _adapter;

    iAlert3ThresholdRecord iAlert3ThresholdRecord;
    iAlert3ThresholdAdapter.Viewholder _viewholder;
    iAlert3ThresholdAdapter iAlert3ThresholdAdapter;

    iAlert3OHSThresholdAdapter.Viewholder _ohsViewholder;
    iAlert3OHSThresholdAdapter iAlert3OHSThresholdAdapter;

    iAlert3OHSThresholdRecord iAlert3OHSThresholdRecord;

    public static final int DEFAULT_INITIAL_DELAY = 500;
    public static final int DEFAULT_REPEAT_INTERVAL = 100;
    /**
     * Static and shared by all buttons; when false, a held press fires only one repeat, after the
     * initial delay.
     */
    private static boolean sAutoRepeatEnabled = true;

    /**
     * Base repeat delay used by every instance whose own interval is left at 100 ms.
     */
    private static int sRepeatInterval = DEFAULT_REPEAT_INTERVAL;

    private long initialRepeatDelay = DEFAULT_INITIAL_DELAY;


    /**
     * Per-instance interval that getActiveDelay uses only when it differs from 100; otherwise the
     * static sRepeatInterval applies.
     */
    private long repeatIntervalInMilliseconds = DEFAULT_REPEAT_INTERVAL;
    /**
     * Set once a repeat has fired during the current press, so that ACTION_UP skips the ordinary
     * click.
     */
    private boolean wasLongClick = false;

    String _buttonName = "";
    boolean isAutoRepeatSpeedVariable = false;

    /**
     * Counts the repeats in the current press, drives the speed-up, and is reset to 0 on release
     * or cancel.
     */
    long numberOfSteps = 0;

    public AutoRepeatButton(Context context) {
        super(context);
        init();
    }


    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public AutoRepeatButton(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setThreshold( ThresholdHighRecord threshold, TextView textView, ThresholdAdapter adapter, String buttonName )
    {
        _threshold = threshold;
        _textView = textView;
        _adapter = adapter;
        _buttonName = buttonName;
        // buttonName must not be null, since isAutoRepeatSpeedVariable calls equals on it.
        isAutoRepeatSpeedVariable = isAutoRepeatSpeedVariable(_buttonName);
    }

    public void setiAlert3Threshold( iAlert3ThresholdRecord threshold, iAlert3ThresholdAdapter.Viewholder viewholder, TextView textView, iAlert3ThresholdAdapter adapter, String buttonName )
    {
        iAlert3ThresholdRecord = threshold;
        this._viewholder = viewholder;
        _textView = textView;
        iAlert3ThresholdAdapter = adapter;
        _buttonName = buttonName;
        isAutoRepeatSpeedVariable = isAutoRepeatSpeedVariable(_buttonName);
    }

    /**
     * This overload stores a plain threshold record but the OHS adapter and view holder; the OHS
     * setData call receives both record fields, so whichever one was set is passed along.
     */
    public void setiAlert3Threshold( iAlert3ThresholdRecord threshold, iAlert3OHSThresholdAdapter.Viewholder viewholder, TextView textView, iAlert3OHSThresholdAdapter adapter, String buttonName )
    {
        iAlert3ThresholdRecord = threshold;
        this._ohsViewholder = viewholder;
        _textView = textView;
        iAlert3OHSThresholdAdapter = adapter;
        _buttonName = buttonName;
        isAutoRepeatSpeedVariable = isAutoRepeatSpeedVariable(_buttonName);
    }

    public void setiAlert3Threshold( iAlert3OHSThresholdRecord threshold, iAlert3OHSThresholdAdapter.Viewholder viewholder, TextView textView, iAlert3OHSThresholdAdapter adapter, String buttonName )
    {
        iAlert3OHSThresholdRecord = threshold;
        this._ohsViewholder = viewholder;
        _textView = textView;
        iAlert3OHSThresholdAdapter = adapter;
        _buttonName = buttonName;
        isAutoRepeatSpeedVariable = isAutoRepeatSpeedVariable(_buttonName);
    }

    /**
     * Only these ten exact names, matched case-sensitively, get the speed-up in the repeat
     * Runnable; all other buttons repeat at a constant rate.
     */
    private boolean isAutoRepeatSpeedVariable(String button) {
        return button.equals("LowBandStart+") || button.equals("LowBandStart-")
                || button.equals("LowBandStop+") || button.equals("LowBandStop-")
                || button.equals("HighBandStart+") || button.equals("HighBandStart-")
                || button.equals("HighBandStop+") || button.equals("HighBandStop-")
                || button.equals("RuntimeSensitivity+") || button.equals("RuntimeSensitivity-");
    }

    private void init() {

           // Returning true consumes every event, and moves are ignored, so sliding off the button
           // keeps the repeats going until up or cancel.
           setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Drops any repeat still queued from an earlier press, so that only one
                        // chain of reposts runs.
                        removeCallbacks(repeatClickWhileButtonHeldRunnable);
                        v.setPressed(true);
                        postDelayed(repeatClickWhileButtonHeldRunnable, initialRepeatDelay);
                        break;

                    case MotionEvent.ACTION_UP:
                        // A click is performed only if no repeat fired, so a held press does not
                        // add an extra step on release.
                        if (!wasLongClick) {
                            performClick();
                        }

                        v.setPressed(false);
                        removeCallbacks(repeatClickWhileButtonHeldRunnable);
                        numberOfSteps = 0;
                        // Cleared when the press ends, so each new press starts with no repeat
                        // recorded.
                        wasLongClick = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // Unlike ACTION_UP, a cancelled gesture performs no click.
                        v.setPressed(false);
                        removeCallbacks(repeatClickWhileButtonHeldRunnable);
                        numberOfSteps = 0;
                        wasLongClick = false;
                        break;
                }

                return true;
            }
        });
    }

    private Runnable repeatClickWhileButtonHeldRunnable = new Runnable() {
        @Override
        public void run() {
            wasLongClick = true;
            performLongClick();

            // Adapters are tried in a fixed order: ThresholdAdapter, then iAlert3ThresholdAdapter,
            // then the OHS adapter. The setters do not clear the other adapters, so one bound
            // earlier takes precedence.
            if ( _adapter != null )
                _adapter.setData( _threshold, _textView, _buttonName );
            else if ( iAlert3ThresholdAdapter != null )
                iAlert3ThresholdAdapter.setData( iAlert3ThresholdRecord, _viewholder, _textView, _buttonName );
            else
                iAlert3OHSThresholdAdapter.setData( iAlert3ThresholdRecord, iAlert3OHSThresholdRecord, _ohsViewholder, _textView, _buttonName );

            if (sAutoRepeatEnabled) {
                // Add a callback for the next event.
                numberOfSteps++;

                // With default settings the delay is 100 ms for steps 1 to 20, then 50, 25, 12,
                // and 6 ms after step 80, because integer division drops fractions; a base
                // interval below 16 reaches 0 in the last band.
                long delay = getActiveDelay();
                if ( isAutoRepeatSpeedVariable ) {
                    if ( numberOfSteps > 20 && numberOfSteps <= 40 )
                        delay = delay / 2;
                    else if ( numberOfSteps > 40 && numberOfSteps <= 60 )
                        delay = delay / 4;
                    else if ( numberOfSteps > 60 && numberOfSteps <= 80 )
                        delay = delay / 8;
                    else if ( numberOfSteps > 80 )
                        delay = delay / 16;
                }

                postDelayed(repeatClickWhileButtonHeldRunnable, delay);
            }
        }

    };

    public static void SetAutoRepeatEnalbed(boolean enabled) {
        sAutoRepeatEnabled = enabled;
    }

    public static boolean GetAutoRepeatEnalbed() {
        return sAutoRepeatEnabled;
    }

    public static void SetRepeatInterval(int repeatInterval) {
        sRepeatInterval = repeatInterval;
    }

    public static int GetRepeatInterval() {
        return  sRepeatInterval;
    }

    private long getActiveDelay() {
        if (repeatIntervalInMilliseconds != DEFAULT_REPEAT_INTERVAL) {
            return repeatIntervalInMilliseconds;
        }

        return sRepeatInterval;
    }
}
