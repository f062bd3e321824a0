/*
 * Checks RepeatListener's timing with delays of 100 ms and 10 ms, driven by the paused main
 * looper's clock. A press clicks at once, the second click waits the full 100 ms, then one click
 * follows every 10 ms until release.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import com.melvenia.charilaolaliotis.iAlert.Hub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RepeatListenerTest {

    /**
     * Counts onClick calls; JUnit makes a new instance per test, so it starts at zero.
     */
    private int clicks;

    @Test
    public void holdingClicksAtOnceThenRepeatsUntilReleased() {
        View button = new View(RuntimeEnvironment.getApplication());
        RepeatListener listener = new RepeatListener(100, 10, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clicks++;
            }
        });

        listener.onTouch(button, Hub.touch(MotionEvent.ACTION_DOWN));
        assertEquals(1, clicks);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(1, clicks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, clicks);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        // The 30 ms give clicks at 110, 120 and 130 ms, so 2 + 3 = 5.
        assertEquals(5, clicks);

        listener.onTouch(button, Hub.touch(MotionEvent.ACTION_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second after release brings no click, and the view is left unpressed.
        assertEquals(5, clicks);
        assertFalse(button.isPressed());
    }
}
