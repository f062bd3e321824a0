/*
 * Opens DiagnosticsFragment for a sensor built from advertising bytes, registered in the cloud,
 * and given a stored short FFT and TWF, then checks the cloud's side of a diagnosis request.
 * startCloud sets the account and user preferences and creates the sensor in the cloud before each
 * test. openDiagnosticsForSensorWithStoredFft feeds the scan helper, the database and UnitsManager
 * before it adds the fragment, because the fragment reads that state as it builds its list. The
 * first test publishes the FFT to the broker beforehand, while the second leaves the app to send
 * the FFT's samples itself.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.iAlert.AWS.IoTMessage;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import cloud.Cloud;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The diagnostics screen as the drawer's diagnostics item opens it for the sensor picked on the scan screen: it
 * lists the FFTs that the sensor's short-FFT download stored, and asks the cloud (the cloud stand-in) to diagnose
 * the selected one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DiagnosticsFragmentTest {

    /**
     * This value is written as the record's first four bytes, and the cloud is expected to report
     * it as fftRecordTs; the records' runtime is twice this value.
     */
    private static final int FFT_TIMESTAMP = 86400;
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();
    /**
     * "D" plus up to eight digits, used as both name and MAC, so each test has its own sensor.
     */
    private final String sensorName = "D" + System.nanoTime() % 100000000L;
    private FFTRecord fft;
    private TWFRecord twf;
    private String sensorId;

    @Before
    public void startCloud() throws Exception {
        // A fresh cloud numbers its sensors from 1 again, so the app drops what it holds from an earlier test
        ITTPeripheral.clearAllDiagnostics();
        // The cloud calls below, and the app's, use account acc-1 and user user-1.
        KeyStoreController.getKeyStore().setPreference("accountID", "acc-1");
        KeyStoreController.getKeyStore().setPreference("userid", "user-1");
        sensorId = Hub.cloudSend("POST", "api/v1/account/sensors/create", "acc-1", new JSONObject().put("macAddress", sensorName)
                .put("ownershipClaimed", true)).getJSONObject("data").getString("sensorID");
    }

    /** The FFT that the phone uploaded with its TWF is diagnosed: the output (no faults found) is listed under it. */
    @Test
    public void requestedDiagnosisIsListedUnderTheSelectedFft() throws Exception {
        AppCompatActivity activity = openDiagnosticsForSensorWithStoredFft();
        // Publishing to the broker puts the FFT, with its TWF, into the cloud before the request
        // is made.
        Cloud.fromBroker("ialert/fft_short/phone/0", IoTMessage.iotFftMessage(new FFTRecord(fft.getFftBytes(), fft.getRuntime(), new Date()),
                twf, sensorName, 10, 0, MqttConnection.TOPIC_FFT_SHORT).tobyteArray());
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);

        rows.findViewById(R.id.request_diagnostics_button).performClick();
        Hub.waitUntil(() -> rows.findViewById(R.id.faults_summary_title) != null);

        assertEquals(activity.getString(R.string.diagnostics_screen_faults_summary_no_fault),
                ((TextView) rows.findViewById(R.id.faults_summary_title)).getText().toString());
        // Once the output is listed, its request button is gone.
        assertTrue(rows.findViewById(R.id.request_diagnostics_button) == null);
        // The cloud's stored diagnosis output names the FFT by its timestamp.
        assertTrue(Hub.cloudGet("api/v2/diagnostics/output?accountId=acc-1&sensorId=" + sensorId, "acc-1").toString().contains("\"fftRecordTs\":" + FFT_TIMESTAMP));
    }

    /** An FFT unknown to the cloud is sent again with its samples, once; the cloud keeps it and diagnoses it. */
    @Test
    public void fftUnknownToTheCloudIsSentWithItsSamples() throws Exception {
        AppCompatActivity activity = openDiagnosticsForSensorWithStoredFft();
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);

        rows.findViewById(R.id.request_diagnostics_button).performClick();
        Hub.waitUntil(() -> rows.findViewById(R.id.faults_summary_title) != null);

        // No upload precedes this request, so the record found at this timestamp must be the one
        // the app sent.
        JSONObject held = Hub.cloudGet("api/v1/account/sensors/ffttwf/acc-1/" + sensorId + "/1?record_ts=" + FFT_TIMESTAMP, "acc-1")
                .getJSONObject("data");
        assertEquals(2048, held.getJSONArray("fftx").length());
        // Bin 9 starts as 0.109 and bin 10 as 0.110, so the zero expected at index 9 and the
        // positive value at 10 show that values below bin 10 arrive zeroed.
        assertEquals(0.0, held.getJSONArray("fftx").getDouble(9), 0);
        assertTrue(held.getJSONArray("fftx").getDouble(10) > 0);
        assertTrue(held.getJSONArray("twfx").length() > 0);
    }

    /**
     * The sensor comes from its advertising bytes through the scan lists, is registered to the account, and is
     * picked as the scan screen picks it; its short FFT download is stored as the dashboard stores it; then the
     * diagnostics fragment replaces the content as the drawer's diagnostics item does.
     */
    private AppCompatActivity openDiagnosticsForSensorWithStoredFft() {
        // A 20-byte advertising payload with only bytes 0 and 5 set.
        byte[] advertising = new byte[20];
        advertising[0] = 10;
        advertising[5] = 1;
        ITTLEPacket ittlePacket = ITTLEPacket.generatePacket(sensorName, sensorName, advertising, null);
        LEPacket packet = LEPacket.generatePacket(ittlePacket);
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        lists.put("inRange", new ArrayList<>());
        lists.put("outOfRange", new ArrayList<>());
        // Both scan lists start empty, so the sensor added next is the only one listed.
        ScanScreenHelper.initializeListsWithData(lists, new HashMap<>());
        ScanScreenHelper.addPacketToMaps(sensorName, packet);
        // The peripheral goes into the lists, after which getPeripheral can find it by name.
        ScanScreenHelper.updatePeripheralsList(sensorName, System.currentTimeMillis(), true, packet);
        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(sensorName);
        peripheral.setSensorID(sensorId);
        // The sensor is marked registered under the id the cloud gave it.
        peripheral.setOwnership(ITTPeripheral.OwnershipStatus.Registered.ordinal());
        ScanScreenHelper.setActivePeripheral(peripheral);
        ITTPeripheral.setActivePeripheralSensorID(peripheral.getSensorID());
        ITTPeripheral.setActivePeripheralDeviceName(sensorName);

        // Two halves after a 4-byte timestamp: 4 + 2 * 3 * 2048 * 4 = 49156 bytes, with the second
        // half starting at 24580.
        ByteBuffer block = ByteBuffer.allocate(49156);
        block.putInt(0, FFT_TIMESTAMP);
        for (int i = 0; i < 3 * 2048; i++) {
            block.putFloat(4 + 4 * i, 0.01f * (i % 50));
            // The second half's values run from 0.1 to 0.499, so every FFT bin starts above zero.
            block.putFloat(24580 + 4 * i, 0.1f + 0.001f * (i % 400));
        }
        byte[] data = block.array();
        byte[] fft = new byte[24580];
        System.arraycopy(data, 0, fft, 0, 4);
        // The FFT keeps the timestamp followed by the second half's 24576 bytes.
        System.arraycopy(data, 24580, fft, 4, 24576);
        Date now = new Date();
        this.fft = new FFTRecord(fft, 2 * FFT_TIMESTAMP, now);
        DBHelper.getInstance().insertShortFFT(this.fft, sensorName);
        byte[] twf = new byte[24580];
        // The TWF is the timestamp followed by the first half.
        System.arraycopy(data, 0, twf, 0, 24580);
        this.twf = new TWFRecord(twf, 2 * FFT_TIMESTAMP, now);
        DBHelper.getInstance().insertTWF(this.twf, sensorName);
        // Short length, so the short FFTs just stored are the ones listed.
        UnitsManager.setFftLength(UnitsManager.FFTLength.shortLength);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so that the activity's views get the app's styles.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        FrameLayout content = new FrameLayout(activity);
        // The fragment needs a container with the content_frame id to replace.
        content.setId(R.id.content_frame);
        activity.setContentView(content);
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, DiagnosticsFragment.newInstance(sensorName))
                .commitNowAllowingStateLoss();
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);
        Hub.waitUntil(() -> rows.findViewById(R.id.request_diagnostics_button) != null);
        // the new-FFT and alarm-FFT buttons, then the stored FFT
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.ffts_dates_list)).getAdapter().getItemCount());
        return activity;
    }
}
