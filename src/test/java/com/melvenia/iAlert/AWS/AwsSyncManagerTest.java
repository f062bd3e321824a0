package com.melvenia.iAlert.AWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.userdetails.KeyStoreController;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sensor found by the scan is synced with the sensor cloud: AwsSyncManager asks the cloud (a
 * local server here) for the trends it lacks, and GetSensorTrendsAdapter stores the reply where
 * the app reads a sensor's trends.
 */
@RunWith(RobolectricTestRunner.class)
public class AwsSyncManagerTest {

    private static final long HOUR = 60L * 60 * 1000;

    private HttpServer cloud;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> authorizations = new CopyOnWriteArrayList<>();
    private volatile String trendsReply;

    @Before
    public void startCloud() throws IOException {
        Hub.freshProcess();
        cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                // Only trends are held for this sensor; every other kind of data is not found.
                boolean trends = path.startsWith("/api/v1/account/sensors/trends-normalized/");
                byte[] body = (trends ? trendsReply : "{}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(trends ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        cloud.start();
        AwsSyncManager.apiBaseUrl = "http://127.0.0.1:" + cloud.getAddress().getPort() + "/";
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        KeyStoreController.getKeyStore().setPreference("sessionid", "Bearer session-token");
    }

    @After
    public void stopCloud() {
        cloud.stop(0);
    }

    /** An iAlert2 sensor of the account, claimed and active, in range in the scan list. */
    private static ExampleListItem claimedSensor(String id) {
        byte[] advertisement = new byte[20];
        advertisement[0] = 5;
        ExampleListItem sensor = new ExampleListItem(id, id, System.currentTimeMillis());
        sensor.setAdvertisingPacket(new AdvertisingPacket(id, id, advertisement));
        sensor.setSensorID("sensor-" + id);
        sensor.setOwnership(ITTPeripheral.OwnershipStatus.Claimed.ordinal());
        sensor.setActivation(1);
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        lists.put("inRange", new ArrayList<ITTPeripheral>(Arrays.asList(sensor)));
        lists.put("outOfRange", new ArrayList<ITTPeripheral>());
        HashMap<String, LEPacket> packets = new HashMap<>();
        packets.put(id, sensor.getPacket());
        ScanScreenHelper.getInstance();
        ScanScreenHelper.initializeListsWithData(lists, packets);
        return sensor;
    }

    /** The sync runs on the manager's threads; the sensor is marked syncing until it ends. */
    private void waitUntilSynced(ITTPeripheral sensor) throws InterruptedException {
        for (int i = 0; i < 200 && (requests.isEmpty() || sensor.isSensorSyncing()); i++) {
            Thread.sleep(50);
        }
        assertFalse(sensor.isSensorSyncing());
    }

    @Test
    public void trendsTheCloudHoldsAreFetchedAndStoredForTheSensor() throws Exception {
        long first = System.currentTimeMillis() - 2 * HOUR, second = first + HOUR;
        trendsReply = "{\"status\":\"success\",\"data\":{"
                + "\"t\":[[" + first + ",24.0],[" + second + ",26.0]],"
                + "\"x\":[[" + first + ",0.11],[" + second + ",0.21]],"
                + "\"y\":[[" + first + ",0.12],[" + second + ",0.22]],"
                + "\"z\":[[" + first + ",0.13],[" + second + ",0.23]],"
                + "\"kurtosis_x\":[[" + first + ",3.1],[" + second + ",3.4]],"
                + "\"kurtosis_y\":[[" + first + ",3.2],[" + second + ",3.5]],"
                + "\"kurtosis_z\":[[" + first + ",3.3],[" + second + ",3.6]]}}";
        ExampleListItem sensor = claimedSensor("F1F2F3F4F5F6");

        AwsSyncManager.getInstance().startAwsSyncForPeripheral(sensor);
        waitUntilSynced(sensor);

        assertTrue(requests.toString(), requests.contains("/api/v1/account/sensors/trends-normalized/acc-1/sensor-F1F2F3F4F5F6"));
        assertTrue(authorizations.toString(), authorizations.contains("Bearer session-token"));
        List<TrendRecord> stored = DBHelper.getInstance().getAllTrends("F1F2F3F4F5F6", sensor.getPacket());
        assertEquals(2, stored.size());
        assertEquals(first, stored.get(0).getTimestampDate().getTime());
        assertEquals(24, (int) stored.get(0).getTemperature());
        assertEquals(0.11, stored.get(0).getVrmsXInIPS(), 1e-6);
        assertEquals(3.1, stored.get(0).getKurtosisXInIPS(), 1e-6);
        assertEquals(second, stored.get(1).getTimestampDate().getTime());
        assertEquals(0.23, stored.get(1).getVrmsZInIPS(), 1e-6);
        assertEquals(26, (int) stored.get(1).getTemperature());
    }

    /** A reading missing from one axis leaves the series misaligned: the batch is not stored. */
    @Test
    public void replyWhoseSeriesDoNotLineUpStoresNothing() throws Exception {
        long first = System.currentTimeMillis() - 2 * HOUR, second = first + HOUR;
        trendsReply = "{\"status\":\"success\",\"data\":{"
                + "\"t\":[[" + first + ",24.0],[" + second + ",26.0]],"
                + "\"x\":[[" + first + ",0.11],[" + second + ",0.21]],"
                + "\"y\":[[" + second + ",0.22]],"
                + "\"z\":[[" + first + ",0.13],[" + second + ",0.23]],"
                + "\"kurtosis_x\":[[" + first + ",3.1],[" + second + ",3.4]],"
                + "\"kurtosis_y\":[[" + first + ",3.2],[" + second + ",3.5]],"
                + "\"kurtosis_z\":[[" + first + ",3.3],[" + second + ",3.6]]}}";
        ExampleListItem sensor = claimedSensor("A9A8A7A6A5A4");

        AwsSyncManager.getInstance().startAwsSyncForPeripheral(sensor);
        waitUntilSynced(sensor);

        assertTrue(requests.toString(), requests.contains("/api/v1/account/sensors/trends-normalized/acc-1/sensor-A9A8A7A6A5A4"));
        assertTrue(DBHelper.getInstance().getAllTrends("A9A8A7A6A5A4", sensor.getPacket()).isEmpty());
    }
}
