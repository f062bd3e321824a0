/*
 * Checks AwsSyncManager and GetSensorTrendsAdapter against the Cloud server that the FreshCloud
 * rule provides. claimedSensor creates the sensor in the cloud under acc-1 and puts it in
 * ScanScreenHelper's in-range list. Each test then seeds the cloud with trends, a diagnosis or
 * baselines, starts a sync and polls until the sensor stops syncing before reading DBHelper. The
 * last test calls the adapter's fromJson directly with a reply whose axes disagree and expects
 * nothing stored.
 */
package com.melvenia.iAlert.AWS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.GetSensorTrendsAdapter;
import com.melvenia.userdetails.KeyStoreController;

import cloud.Cloud;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sensor found by the scan is synced with the sensor cloud (the cloud stand-in): AwsSyncManager asks it for the
 * trends it lacks, and GetSensorTrendsAdapter stores the reply where the app reads a sensor's trends.
 */
@RunWith(RobolectricTestRunner.class)
public class AwsSyncManagerTest {

    /**
     * The JUnit rule runs around every test, so each test starts from the cloud state this Hub
     * rule sets up.
     */
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    @Before
    public void startCloud() throws Exception {
        // The account, session token and user ID are written to the key store before each test so
        // that the sync's cloud requests carry acc-1's identity.
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        KeyStoreController.getKeyStore().setPreference("sessionid", "Bearer session-token");
        KeyStoreController.getKeyStore().setPreference("userid", "user-1");
    }

    /** An iAlert2 sensor claimed by the account in the cloud, active, in range in the scan list. */
    private static ExampleListItem claimedSensor(String id) throws Exception {
        byte[] advertisement = new byte[20];
        advertisement[0] = 5;
        ExampleListItem sensor = new ExampleListItem(id, id, System.currentTimeMillis());
        sensor.setAdvertisingPacket(new AdvertisingPacket(id, id, advertisement));
        // The sensor ID is not made up here; it is read from the create reply's data.sensorID, so
        // later cloud queries match the sensor the cloud really holds.
        sensor.setSensorID(Hub.cloudSend("POST", "api/v1/account/sensors/create", "acc-1", new JSONObject().put("macAddress", id)
                .put("ownershipClaimed", true)).getJSONObject("data").getString("sensorID"));
        sensor.setOwnership(ITTPeripheral.OwnershipStatus.Claimed.ordinal());
        sensor.setActivation(1);
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        // Both list keys are filled, the out-of-range list left empty, and the packet map is keyed
        // by the same id as the sensor.
        lists.put("inRange", new ArrayList<ITTPeripheral>(Arrays.asList(sensor)));
        lists.put("outOfRange", new ArrayList<ITTPeripheral>());
        HashMap<String, LEPacket> packets = new HashMap<>();
        packets.put(id, sensor.getPacket());
        // The returned instance is discarded; the call is made only for its effect before the
        // lists are filled.
        ScanScreenHelper.getInstance();
        ScanScreenHelper.initializeListsWithData(lists, packets);
        return sensor;
    }

    /** The sync runs on the manager's threads; the sensor is marked syncing from its start to its end. */
    private void waitUntilSynced(ITTPeripheral sensor) throws InterruptedException {
        // The loop allows up to 200 waits of 50 ms, about 10 s, while the sensor is still waiting
        // to sync or still syncing, then the assertion requires that syncing has ended.
        for (int i = 0; i < 200 && (sensor.canSensorBeSynced() || sensor.isSensorSyncing()); i++) {
            Thread.sleep(50);
        }
        assertFalse(sensor.isSensorSyncing());
    }

    /** Trends that a phone uploaded through the broker (sensor runtime 100, records at 88 and 94) come back to the sync. */
    @Test
    public void trendsUploadedEarlierAreFetchedAndStoredForTheSensor() throws Exception {
        ExampleListItem sensor = claimedSensor("F1F2F3F4F5F6");
        // Each record is 18 bytes, a 4-byte int and seven shorts, so two records fill 36 bytes,
        // written in ByteBuffer's default big-endian order.
        ByteBuffer trends = ByteBuffer.allocate(36);
        trends.putInt(88).putShort((short) 24).putShort((short) 320).putShort((short) 384).putShort((short) 320)
                .putShort((short) 303).putShort((short) 303).putShort((short) 303);
        trends.putInt(94).putShort((short) 26).putShort((short) 640).putShort((short) 384).putShort((short) 320)
                .putShort((short) 303).putShort((short) 303).putShort((short) 303);
        // The upload time is taken just before the message is sent, so the expected record times
        // below can be derived from it within a 2000 ms tolerance.
        long uploaded = System.currentTimeMillis();
        // The trends reach the cloud through its broker topic, not through the sync's own request,
        // so the sync must fetch data it never sent. The 100 passed here is the sensor runtime the
        // records are measured from.
        Cloud.fromBroker("ialert/trends_hourly/phone/0", IoTMessage.iotMessage(trends.array(), "F1F2F3F4F5F6", 5, 0, 100, 0).tobyteArray());

        AwsSyncManager.getInstance().startAwsSyncForPeripheral(sensor);
        waitUntilSynced(sensor);

        List<TrendRecord> stored = DBHelper.getInstance().getAllTrends("F1F2F3F4F5F6", sensor.getPacket());
        assertEquals(2, stored.size());
        // Runtime 100 minus record time 88 is 12 steps, and 100 minus 94 is 6 steps, of 300 s
        // each, counted back from the upload time.
        assertEquals(uploaded - 12 * 300 * 1000, stored.get(0).getTimestampDate().getTime(), 2000);
        assertEquals(uploaded - 6 * 300 * 1000, stored.get(1).getTimestampDate().getTime(), 2000);
        assertEquals(24, (int) stored.get(0).getTemperature());
        assertEquals(26, (int) stored.get(1).getTemperature());
        // The first count after the temperature goes from 320 to 640, so the second record's X
        // velocity is higher, while the Y count is 384 in both records, so Y must match.
        assertTrue(stored.get(1).getVrmsXInIPS() > stored.get(0).getVrmsXInIPS());
        assertEquals(stored.get(0).getVrmsYInIPS(), stored.get(1).getVrmsYInIPS(), 1e-9);
    }

    /** A diagnosis of the sensor's short FFT 88 that another phone asked the cloud for comes back with the sync. */
    @Test
    public void diagnosisOfTheSensorIsFetchedAndStored() throws Exception {
        ExampleListItem sensor = claimedSensor("D1D2D3D4D5D6");
        JSONObject fft = new JSONObject().put("sensor", new JSONObject().put("sensorId", sensor.getSensorID()))
                .put("recordTs", 88).put("fftType", new JSONObject().put("id", 1).put("name", "SHORT"));
        for (String samples : new String[]{"fftDataX", "fftDataY", "fftDataZ", "timeDomainDataX", "timeDomainDataY", "timeDomainDataZ"}) {
            fft.put(samples, "[0]");
        }
        // The diagnosis is requested through the cloud API as another phone would, before this
        // sync starts.
        Hub.cloudSend("POST", "api/v2/diagnostics/output/request", "acc-1", new JSONObject().put("dataFfts", new JSONArray().put(fft)));

        AwsSyncManager.getInstance().startAwsSyncForPeripheral(sensor);
        waitUntilSynced(sensor);

        List<DiagnosticsOutput> stored = DBHelper.getInstance().getAllDiagnosticsForSensor(sensor.getSensorID());
        assertEquals(1, stored.size());
    }

    /** 201 baselines of the sensor come in two pages (200 and 1): both pages' baselines are stored. */
    @Test
    public void baselinesOverTwoPagesAreAllStored() throws Exception {
        ExampleListItem sensor = claimedSensor("B1B2B3B4B5B6");
        // 201 baselines with record times 1 to 201 are posted, one more than the 200 that fit one
        // page, so storing all 201 requires the sync to fetch a second page.
        for (int recordTs = 1; recordTs <= 201; recordTs++) {
            Hub.cloudSend("POST", "api/v2/baseline-ffts", "acc-1", new JSONObject().put("fftSensorId", sensor.getSensorID())
                    .put("fftRecordTs", recordTs).put("fftType", new JSONObject().put("id", 1).put("name", "SHORT")));
        }

        AwsSyncManager.getInstance().startAwsSyncForPeripheral(sensor);
        waitUntilSynced(sensor);

        assertEquals(201, DBHelper.getInstance().getAllBaselineFFTs("acc-1", "B1B2B3B4B5B6").size());
    }

    /** A reading missing from one axis leaves the series misaligned: the batch is not stored. */
    @Test
    public void replyWhoseSeriesDoNotLineUpStoresNothing() throws Exception {
        // The two timestamps are two hours and one hour before now.
        long first = System.currentTimeMillis() - 7200000, second = first + 3600000;
        ExampleListItem sensor = claimedSensor("A9A8A7A6A5A4");
        GetSensorTrendsAdapter adapter = new GetSensorTrendsAdapter();
        adapter.setPeripheral(sensor);

        // The y series lacks the first timestamp, so its points do not pair with those of t, x, z
        // and the kurtosis series.
        HashMap<String, Object> read = adapter.fromJson("{"
                + "\"t\":[[" + first + ",24.0],[" + second + ",26.0]],"
                + "\"x\":[[" + first + ",0.11],[" + second + ",0.21]],"
                + "\"y\":[[" + second + ",0.22]],"
                + "\"z\":[[" + first + ",0.13],[" + second + ",0.23]],"
                + "\"kurtosis_x\":[[" + first + ",3.1],[" + second + ",3.4]],"
                + "\"kurtosis_y\":[[" + first + ",3.2],[" + second + ",3.5]],"
                + "\"kurtosis_z\":[[" + first + ",3.3],[" + second + ",3.6]]}");

        // The adapter reports through retrievedNewData=false that it took nothing in, and the
        // database holds no trends for the sensor.
        assertEquals(false, read.get("retrievedNewData"));
        assertTrue(DBHelper.getInstance().getAllTrends("A9A8A7A6A5A4", sensor.getPacket()).isEmpty());
    }
}
