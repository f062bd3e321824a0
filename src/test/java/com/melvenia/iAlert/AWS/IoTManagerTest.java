/*
 * Registers one sensor in the scan lists and connects a separate AWSIotMqttManager client that
 * subscribes to ialert/# and collects each message with its topic. It queues six trend bytes
 * through MqttConnection.mqttUpload and checks that DBHelper holds one queued message. It then
 * advances the main looper a second at a time until the upload pass publishes, and decodes the
 * payload's code-length-value fields with field. It checks the topic, the trend bytes, the 3600
 * value, the sensor and the user ID. Finally it polls until the message leaves the queue.
 */
package com.melvenia.iAlert.AWS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvenia.TestApp;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import android.content.Context;
import android.os.Looper;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.userdetails.KeyStoreController;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hourly trends downloaded from a sensor are queued by MqttConnection as the hub queues them, and
 * IoTManager's upload pass publishes them to the cloud's broker (the stand-in under stubs/), over
 * MQTT or else over the data service, and takes them off the queue once the broker has them.
 */
@RunWith(RobolectricTestRunner.class)
public class IoTManagerTest {

    private static final String SENSOR = "E5E5E5E5E5E5";

    /** The value of field code of an IoTMessage payload: 4-byte code, 4-byte length, bytes. */
    private static byte[] field(byte[] payload, int code) {
        // Reads big-endian int code, int length, then that many bytes, returning the first match
        // or null. A length larger than what remains makes buffer.get throw
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        // Fewer than 8 remaining bytes cannot hold a code and a length, so the walk stops there.
        while (buffer.remaining() >= 8) {
            int fieldCode = buffer.getInt();
            byte[] value = new byte[buffer.getInt()];
            buffer.get(value);
            if (fieldCode == code) return value;
        }
        return null;
    }

    @Test
    public void queuedTrendsArePublishedOnTheirTopicAndLeaveTheQueue() throws Exception {
        Hub.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        // This user ID must come back as field 4 of the published payload.
        KeyStoreController.getKeyStore().setPreference("userid", "user-42");
        byte[] advertisement = new byte[20];
        advertisement[0] = 5;
        ExampleListItem sensor = new ExampleListItem(SENSOR, SENSOR, System.currentTimeMillis());
        sensor.setAdvertisingPacket(new AdvertisingPacket(SENSOR, SENSOR, advertisement));
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        lists.put("inRange", new ArrayList<ITTPeripheral>(Arrays.asList(sensor)));
        lists.put("outOfRange", new ArrayList<ITTPeripheral>());
        ScanScreenHelper.getInstance();
        // The packets map is empty, so the sensor is known only through the in-range list.
        ScanScreenHelper.initializeListsWithData(lists, new HashMap<String, LEPacket>());

        // The cloud side listens on every iAlert topic.
        final LinkedBlockingQueue<Object[]> delivered = new LinkedBlockingQueue<>();
        // The broker confirms the connection on another thread, and the latch lets the test wait
        // for it before subscribing.
        final CountDownLatch connected = new CountDownLatch(1);
        AWSIotMqttManager cloud = new AWSIotMqttManager("cloud-listener", "iot-endpoint.example");
        cloud.connect(null, new AWSIotMqttClientStatusCallback() {
            @Override
            public void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable) {
                if (status == AWSIotMqttClientStatus.Connected) {
                    connected.countDown();
                }
            }
        });
        // The broker answers the connection on its own thread.
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        // QOS1 on ialert/# receives every topic under ialert, including the hourly trends topic.
        cloud.subscribeToTopic("ialert/#", AWSIotMqttQos.QOS1, new AWSIotMqttNewMessageCallback() {
            @Override
            public void onMessageArrived(String topic, byte[] data) {
                delivered.add(new Object[]{topic, data});
            }
        });

        byte[] trends = {0x01, 0x10, 0x00, 0x2A, 0x05, 0x7F};
        // This call only queues the message in DBHelper, as the size check shows. 3600 and the
        // sensor name later appear in the payload as fields 0 and 5.
        MqttConnection.getInstance().mqttUpload(trends, MqttConnection.TOPIC_TRENDS_HOURLY, SENSOR, 3600, 0L, app);
        ArrayList<DBHelper.Message> queue = new ArrayList<>();
        DBHelper.getInstance().getAWSMessages(queue);
        assertEquals(1, queue.size());

        // The upload pass runs ten seconds after the manager starts.
        Object[] message = null;
        // Allows up to 60 simulated seconds, past the ten-second delay. Each round also waits up
        // to 50 ms of real time for the broker's thread.
        for (int i = 0; i < 60 && message == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            message = delivered.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("nothing was published", message);
        // The topic ends with TestApp.ANDROID_ID followed by /0.
        assertEquals("ialert/trends_hourly/" + TestApp.ANDROID_ID + "/0", message[0]);
        byte[] payload = (byte[]) message[1];
        // Field 3 carries the trend bytes unchanged, and field 0 is a 4-byte int equal to 3600.
        assertArrayEquals(trends, field(payload, 3));
        assertEquals(3600, ByteBuffer.wrap(field(payload, 0)).getInt());
        assertEquals(SENSOR, new String(field(payload, 5)));
        assertEquals("user-42", new String(field(payload, 4)));

        // The message leaves the queue on another thread after delivery, so the queue is reread
        // for up to 50 × 20 ms = 1 s. The list is cleared before each refill so earlier entries
        // are not counted twice.
        for (int i = 0; i < 50 && !queue.isEmpty(); i++) {
            Thread.sleep(20);
            queue.clear();
            DBHelper.getInstance().getAWSMessages(queue);
        }
        assertTrue("the delivered message is still queued", queue.isEmpty());
    }
}
