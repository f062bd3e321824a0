package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.norreria.iAlert.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The diagnostics screen as the drawer's diagnostics item opens it for the sensor picked on the scan screen: it
 * lists the FFTs that the sensor's short-FFT download stored, and asks the cloud to diagnose the selected one
 * (a local server stands in for the cloud).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class DiagnosticsFragmentTest {

    private static final int FFT_TIMESTAMP = 86400;
    private final String cloudUrl = ITTiAlertGetiAlertData.DIAGNOSTICS_API_URL;
    private HttpServer server;
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final List<String[]> answers = new ArrayList<>();
    private final String sensorName = "D" + System.nanoTime() % 100000000L;

    @Before
    public void startCloud() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String[] answer = path.endsWith("/validate/diagnostics")
                    ? new String[]{"200", "{\"data\":{\"diagnostics\":true}}"} : answers.remove(0);
            if (!path.endsWith("/validate/diagnostics")) {
                requests.add(body);
            }
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ITTiAlertGetiAlertData.DIAGNOSTICS_API_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopCloud() {
        server.stop(0);
        ITTiAlertGetiAlertData.DIAGNOSTICS_API_URL = cloudUrl;
    }

    @Test
    public void requestedDiagnosisIsListedUnderTheSelectedFft() throws Exception {
        answers.add(new String[]{"200", "{\"data\":" + diagnosis() + "}"});
        AppCompatActivity activity = openDiagnosticsForSensorWithStoredFft();
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);

        rows.findViewById(R.id.request_diagnostics_button).performClick();
        Hub.waitUntil(() -> rows.findViewById(R.id.faults_fault) != null);

        JsonObject fftKey = JsonParser.parseString(requests.take()).getAsJsonObject().getAsJsonObject("fftKey");
        assertEquals(FFT_TIMESTAMP, fftKey.get("fftRecordTs").getAsInt());
        assertEquals("SHORT", fftKey.getAsJsonObject("fftType").get("name").getAsString());
        assertEquals("SENSOR-" + sensorName, fftKey.get("fftSensorId").getAsString());
        assertEquals("Misalignment", ((TextView) rows.findViewById(R.id.faults_fault)).getText().toString());
        assertEquals("SERIOUS", ((TextView) rows.findViewById(R.id.faults_severity_level)).getText().toString());
        assertEquals("Check the coupling", ((TextView) rows.findViewById(R.id.recommendation_recommendation)).getText().toString());
        assertTrue(rows.findViewById(R.id.request_diagnostics_button) == null);
    }

    /** An FFT the cloud has not received yet is sent again with its samples, once. */
    @Test
    public void fftUnknownToTheCloudIsSentWithItsSamples() throws Exception {
        answers.add(new String[]{"404", "{\"message\":\"Not found\",\"reason\":\"fft_not_found\"}"});
        answers.add(new String[]{"200", "{\"data\":" + diagnosis() + "}"});
        AppCompatActivity activity = openDiagnosticsForSensorWithStoredFft();
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);

        rows.findViewById(R.id.request_diagnostics_button).performClick();
        Hub.waitUntil(() -> rows.findViewById(R.id.faults_fault) != null);

        assertTrue(JsonParser.parseString(requests.take()).getAsJsonObject().has("fftKey"));
        JsonObject data = JsonParser.parseString(requests.take()).getAsJsonObject()
                .getAsJsonArray("dataFfts").get(0).getAsJsonObject();
        assertEquals(FFT_TIMESTAMP, data.get("recordTs").getAsInt());
        String[] samples = data.get("fftDataX").getAsString().replace("[", "").replace("]", "").split(",");
        assertEquals(2048, samples.length);
        assertEquals(0.0, Double.parseDouble(samples[9]), 0);
        assertTrue(Double.parseDouble(samples[10]) > 0);
        assertFalse(data.get("timeDomainDataX").getAsString().isEmpty());
        assertTrue(requests.isEmpty());
    }

    private String diagnosis() {
        return "{\"key\":7,\"created\":\"2024-05-02T10:00:00\","
                + "\"faults\":[{\"fault\":\"Misalignment\",\"severityLevel\":\"SERIOUS\",\"severityScore\":7.5}],"
                + "\"recommendations\":[{\"recommendation\":\"Check the coupling\",\"priorityLevel\":\"IMPORTANT\"}],"
                + "\"outputAssetSensors\":[{\"fftSensorId\":\"SENSOR-" + sensorName + "\",\"fftRecordTs\":" + FFT_TIMESTAMP
                + ",\"fftType\":{\"id\":1,\"name\":\"SHORT\"}}]}";
    }

    /**
     * The sensor comes from its advertising bytes through the scan lists, is registered to the account, and is
     * picked as the scan screen picks it; its short FFT download is stored as the dashboard stores it; then the
     * diagnostics fragment replaces the content as the drawer's diagnostics item does.
     */
    private AppCompatActivity openDiagnosticsForSensorWithStoredFft() {
        byte[] advertising = new byte[20];
        advertising[0] = 10;
        advertising[5] = 1;
        ITTLEPacket ittlePacket = ITTLEPacket.generatePacket(sensorName, sensorName, advertising, null);
        LEPacket packet = LEPacket.generatePacket(ittlePacket);
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        lists.put("inRange", new ArrayList<>());
        lists.put("outOfRange", new ArrayList<>());
        ScanScreenHelper.initializeListsWithData(lists, new HashMap<>());
        ScanScreenHelper.addPacketToMaps(sensorName, packet);
        ScanScreenHelper.updatePeripheralsList(sensorName, System.currentTimeMillis(), true, packet);
        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(sensorName);
        peripheral.setSensorID("SENSOR-" + sensorName);
        peripheral.setOwnership(ITTPeripheral.OwnershipStatus.Registered.ordinal());
        ScanScreenHelper.setActivePeripheral(peripheral);
        ITTPeripheral.setActivePeripheralSensorID(peripheral.getSensorID());
        ITTPeripheral.setActivePeripheralDeviceName(sensorName);

        ByteBuffer block = ByteBuffer.allocate(49156);
        block.putInt(0, FFT_TIMESTAMP);
        for (int i = 0; i < 3 * 2048; i++) {
            block.putFloat(4 + 4 * i, 0.01f * (i % 50));
            block.putFloat(24580 + 4 * i, 0.1f + 0.001f * (i % 400));
        }
        byte[] data = block.array();
        byte[] fft = new byte[24580];
        System.arraycopy(data, 0, fft, 0, 4);
        System.arraycopy(data, 24580, fft, 4, 24576);
        Date now = new Date();
        DBHelper.getInstance().insertShortFFT(new FFTRecord(fft, 2 * FFT_TIMESTAMP, now), sensorName);
        byte[] twf = new byte[24580];
        System.arraycopy(data, 0, twf, 0, 24580);
        DBHelper.getInstance().insertTWF(new TWFRecord(twf, 2 * FFT_TIMESTAMP, now), sensorName);
        UnitsManager.setFftLength(UnitsManager.FFTLength.shortLength);

        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        FrameLayout content = new FrameLayout(activity);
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
