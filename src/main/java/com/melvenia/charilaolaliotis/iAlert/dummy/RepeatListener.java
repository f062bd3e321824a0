/*
 * Turns press-and-hold into repeated clicks by posting one Runnable on a main-thread Handler.
 * ACTION_DOWN clicks at once and schedules the Runnable, each run schedules the next one before
 * clicking, and UP or CANCEL removes it. touchedView is the state that the touch callback and the
 * Runnable share; stop clears it, which also ends any run still left in the queue. With intervals
 * of 400 and 100 the clicks fall at 0, 400, 500, 600 ms and so on.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that clicks once when a view is pressed and keeps clicking while it is held:
 * the first repeat comes after initialInterval ms and the next ones every normalInterval ms.
 * Lifting the finger or a cancelled gesture stops the repeats.
 */
public class RepeatListener implements View.OnTouchListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int initialInterval;
    private final int normalInterval;
    private final View.OnClickListener clickListener;
    private View touchedView;

    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // A view disabled while held stops repeating.
            if (touchedView != null && touchedView.isEnabled()) {
                // The next run is queued before the click; if the click disables the view, that
                // run finds it disabled and stops.
                handler.postDelayed(this, normalInterval);
                clickListener.onClick(touchedView);
            } else {
                stop();
            }
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        this.initialInterval = initialInterval;
        this.normalInterval = normalInterval;
        this.clickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Drops a chain still queued from an earlier press, so two chains never run at
                // once.
                handler.removeCallbacks(repeatRunnable);
                touchedView = view;
                touchedView.setPressed(true);
                handler.postDelayed(repeatRunnable, initialInterval);
                clickListener.onClick(view);
                // Returning true claims the gesture, so the UP or CANCEL that stops the repeats is
                // delivered here.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stop();
                return true;
        }
        // Moves and other actions are not consumed and leave the repeats running.
        return false;
    }

    private void stop() {
        handler.removeCallbacks(repeatRunnable);
        if (touchedView != null) {
            touchedView.setPressed(false);
            touchedView = null;
        }
    }
}
