/*
 * Image button that, while held, fires long clicks repeatedly and pushes its bound threshold to an
 * AlarmsWarningsActivity adapter on each repeat, while a quick tap gives a normal click. Touch
 * down schedules a runnable after the initial delay; the runnable reschedules itself at the active
 * interval until the finger lifts or the touch is cancelled. setThreshold must supply the
 * threshold, text view, adapter and button name before the button is held. The auto-repeat switch
 * and the shared interval are static, so they apply to every instance at once.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;

public class AutoRepeatButton extends androidx.appcompat.widget.AppCompatImageButton {
    public static final int DEFAULT_INITIAL_DELAY = 500 ; //ms
    public static final int DEFAULT_REPEAT_INTERVAL = 100; //ms

    private long initialRepeatDelay = DEFAULT_INITIAL_DELAY;
    private long repeatIntervalInMilliseconds = DEFAULT_REPEAT_INTERVAL;
    /**
     * Shared by all instances; when false, a held button fires once and the runnable does not
     * reschedule itself.
     */
    private static boolean sAutoRepeatEnabled = true;
    private static int sRepeatInterval = DEFAULT_REPEAT_INTERVAL;

    /**
     * Records that the repeat runnable fired during the current press, so the release does not
     * also send a normal click.
     */
    private boolean wasLongClick = false ;

    ThresholdHighRecord _threshold ;
    TextView _textView ;
    String _buttonName = "" ;
    AlarmsWarningsActivity.ThresholdAdapter _adapter ;

    public AutoRepeatButton(Context context) {
        super(context);

        init();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AutoRepeatButton(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);

        init();
    }

    public void setThreshold(ThresholdHighRecord threshold, TextView textView, AlarmsWarningsActivity.ThresholdAdapter adapter, String buttonName) {
        _threshold = threshold ;
        _textView = textView ;
        _adapter = adapter ;
        _buttonName = buttonName ;
    }

    /**
     * Each run counts as a long click, so the later ACTION_UP skips performClick.
     */
    private Runnable repeatClickWhileButtonHeldRunnable = new Runnable() {
        @Override
        public void run() {
            wasLongClick = true ;
            performLongClick();
            // Requires setThreshold to have run first, since _adapter is dereferenced here.
            _adapter.setData(_threshold, _textView, _buttonName) ;

            if( sAutoRepeatEnabled )
                postDelayed(repeatClickWhileButtonHeldRunnable, getActiveDelay());

        }
    };

    private void init() {
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Clears any repeat still pending from an earlier press so that only one chain
                    // runs per button.
                    removeCallbacks(repeatClickWhileButtonHeldRunnable);
                    view.setPressed(true);

                    // With defaults, holding for 800 ms gives repeats at 500, 600, 700 and 800 ms.
                    postDelayed(repeatClickWhileButtonHeldRunnable, initialRepeatDelay);
                }
                else if (action == MotionEvent.ACTION_UP) {
                    // A release before the initial delay has elapsed is a plain tap.
                    if(!wasLongClick)
                        performClick();
                    view.setPressed(false);
                    removeCallbacks(repeatClickWhileButtonHeldRunnable);
                }
                else if (action == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                    removeCallbacks(repeatClickWhileButtonHeldRunnable);

                }
                // Reset when the press ends. Returning true consumes the event, so the view's
                // default touch handling does not run.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    wasLongClick = false ;
                return true;
            }
        });
    }

    public static void SetAutoRepeatEnalbed( boolean enabled )
    {
        sAutoRepeatEnabled = enabled ;
    }
    public static boolean GetAutoRepeatEnalbed()
    {
        return sAutoRepeatEnabled ;
    }


    public static void SetRepeatInterval( int interval )
    {
        sRepeatInterval = interval ;
    }
    public static int GetRepeatInterval()
    {
        return sRepeatInterval ;
    }

    /**
     * The instance interval wins only when it differs from 100; it starts at 100, so the static
     * interval applies unless the instance value is changed. Example: after SetRepeatInterval(50),
     * repeats come every 50 ms after the first 500 ms.
     */
    private long getActiveDelay() {
        // check if is using custom interval
        if(repeatIntervalInMilliseconds != DEFAULT_REPEAT_INTERVAL)
            return repeatIntervalInMilliseconds;
        // use the static interval
        return sRepeatInterval;
    }
}
