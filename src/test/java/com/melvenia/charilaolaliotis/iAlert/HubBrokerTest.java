/*
 * Checks that hourly trend messages queued for the broker leave the phone's database, both when
 * they were queued before the broker connection answered and when they were queued after it. It
 * also checks that the administrator's drawer footer reports the connection and an empty queue.
 * The test queues uploads through the MqttConnection singleton and advances the main looper's
 * clock with Robolectric so that the periodic upload passes run. waitForTheQueueToEmpty then reads
 * DBHelper's AWS message table after each simulated second until the table is empty.
 */
package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/** The hub and the cloud's broker (the stand-in under stubs/com/amazonaws) on the played phone. */
@RunWith(RobolectricTestRunner.class)
public class HubBrokerTest {

    /**
     * One sensor id is shared by the stored packet and both uploads, so every message targets the
     * same sensor.
     */
    private static final String SENSOR = "A1B2C3D4E5F6";

    /**
     * Runs before each test, so every test starts from Hub.freshProcess rather than from what an
     * earlier test left.
     */
    @Before
    public void freshProcess() {
        Hub.freshProcess();
    }

    /**
     * A message queued before the broker has answered goes out, and so does one queued later; an administrator's
     * drawer footer shows the broker's state and the count of messages waiting.
     */
    @Test
    public void queuedMessagesGoOutOnceTheBrokerIsThereAndTheAdministratorsFooterTellsIt() {
        // as the log-in stores it
        KeyStoreController.getKeyStore().setPreference("userid", "user-42");
        // The packet is built in two steps: ITTLEPacket builds it from the sensor id, the peer
        // address and an iAlert2 payload, and LEPacket.generatePacket wraps it into the type that
        // mqttUpload takes as its last argument.
        LEPacket packet = LEPacket.generatePacket(ITTLEPacket.generatePacket(SENSOR, "F6:E5:D4:C3:B2:A1",
                Hub.iAlert2Packet("PUMP 7      ", 25), null));
        // This message is queued before any activity has started, so it waits in the table until
        // an upload pass finds the broker connected.
        MqttConnection.getInstance().mqttUpload(new byte[]{1, 2, 3}, MqttConnection.TOPIC_TRENDS_HOURLY, SENSOR, 3600, 0L, packet);
        // The first upload pass, 10 s on, comes before the broker has answered the connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Fails with the count still queued if the early message has not drained within 30
        // simulated seconds.
        waitForTheQueueToEmpty();

        // The administrator role is needed here because the footer under test belongs to the
        // administrator's drawer.
        AfterDrawerActivity activity = Hub.startAfterLogIn(RoleActions.I_ALERT_ADMIN_ROLE);
        assertFalse(activity.isFinishing());
        TextView footer = activity.findViewById(R.id.drawer_footer_iot_information);
        // Waits for the connection to be reported first, so the second message is queued while the
        // broker is already there.
        Hub.waitUntil(() -> footer.getText().toString().startsWith("Connected"));

        MqttConnection.getInstance().mqttUpload(new byte[]{4, 5}, MqttConnection.TOPIC_TRENDS_HOURLY, SENSOR, 7200, 0L, packet);
        waitForTheQueueToEmpty();
        // The exact text proves that the footer refreshes after the queue drains: the connected
        // state, a blank line, then a count of zero.
        Hub.waitUntil(() -> footer.getText().toString().equals("Connected\n \n0 messages to be uploaded to IoT"));
    }

    /** Upload passes run every 10 s of the phone's clock. */
    private static void waitForTheQueueToEmpty() {
        // The same list is reused on every pass and cleared before each read, so a stale count
        // never survives a pass.
        ArrayList<DBHelper.Message> queue = new ArrayList<>();
        // 30 passes of one simulated second each cover three upload passes at the 10 s interval.
        for (int pass = 0; pass < 30; pass++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Hub.pause();
            queue.clear();
            DBHelper.getInstance().getAWSMessages(queue);
            if (queue.isEmpty()) {
                return;
            }
        }
        // Reached only when every pass still found messages; the count left helps tell a stuck
        // upload from a slow one.
        throw new AssertionError(queue.size() + " messages are still queued");
    }
}
