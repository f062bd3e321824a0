/*
 * Broadcasts a reminder to RegistrationNotification as the alarm would, taps the notification it
 * posted and reads the device of the registration screen that opens. Both reminders use id 1, so
 * the second replaces the first, and its tap must still carry the second device.
 */
package com.melvenia.iAlert.equipactivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "register later" reminder: the alarm's broadcast, the notification it posts and the screen a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationNotificationTest {

    @Test
    public void reminderOfASecondSensorOpensThatSensorsRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("C4:BE:84:65:43:21", remind(app, "C4:BE:84:65:43:21"));
        assertEquals("C4:BE:84:65:43:22", remind(app, "C4:BE:84:65:43:22"));
    }

    /**
     * Sends the broadcast that SensorRegistrationActivity.scheduleNotification's alarm sends for device, taps the
     * notification it posts and returns the device of the registration screen that opens.
     */
    private static String remind(Application app, String device) throws Exception {
        // Android rejects posting a notification without a small icon, so the built reminder needs
        // one.
        Notification reminder = new Notification.Builder(app).setSmallIcon(R.drawable.logowithword).build();
        app.sendBroadcast(new Intent(app, RegistrationNotification.class)
                .putExtra(RegistrationNotification.NOTIFICATION_ID, 1)
                .putExtra(RegistrationNotification.NOTIFICATION, reminder)
                .putExtra("devicename", device));
        // The broadcast is delivered on the main looper; idling runs the receiver before the
        // notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // Sending the content intent starts the activity; the next idle lets Robolectric record
        // the start.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SensorRegistrationActivity.class.getName(), opened.getComponent().getClassName());
        // The default -1 tells a missing step extra apart from step 0.
        assertEquals(0, opened.getIntExtra("step", -1));
        return opened.getStringExtra("device");
    }
}
