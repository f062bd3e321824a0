/*
 * Tests the sync of the account's sensors that runs after log-in, against the cloud that
 * Hub.FreshCloud provides. claim signs the user up and creates the sensors in the cloud, keeping
 * each returned sensorID in sensorIds; uploadTrends and the FFT test publish records through
 * Cloud.fromBroker as another phone would, and Hub.store seeds the phone's own scan entries. After
 * Hub.logIn, synced polls each peripheral until it carries the cloud's sensorID and its sync has
 * run to the end, and only then are the charts or stored trends checked. JUnit makes a new
 * instance for each test, so sensorIds holds only the current test's claims.
 */
package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment2;
import com.melvenia.android.myapplication.shichartfragment.MyFragment1;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.FFTActivity;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.AWS.IoTMessage;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.Series;

import cloud.Cloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * After log-in (through MainActivity) the hub loads the account's sensors and syncs those the phone has seen with the cloud (the cloud
 * stand-in): the FFT and trends that another phone uploaded come back; the trends show in the sensor's trends chart, the FFT
 * on the FFT screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAfterLogInTest {

    /**
     * JUnit requires a rule field to be public; claim reads the account from this rule's cloud.
     */
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();
    /**
     * Filled by claim with each MAC's sensorID from the cloud; synced and the third test compare
     * against it.
     */
    private final Map<String, String> sensorIds = new HashMap<>();

    @Before
    public void startCloud() throws Exception {
        // Bluetooth is turned on and the scan and connect permissions are granted before every
        // test, so the hub's scan can start after log-in.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void sensorsOfTheAccountSyncAndTheCloudsTrendsShowInTheChart() throws Exception {
        // The user's account claimed two sensors, which this phone's scan has seen.
        claim("A1B2C3D4E5F6", "B1B2C3D4E5F6");
        Hub.store("A1B2C3D4E5F6", "A1B2C3D4E5F6", Hub.iAlert2Packet("PUMP A      ", 25), null, System.currentTimeMillis());
        Hub.store("B1B2C3D4E5F6", "B1B2C3D4E5F6", Hub.iAlert2Packet("PUMP B      ", 25), null, System.currentTimeMillis());
        // Only the first sensor gets trends, so only its chart is checked.
        uploadTrends("A1B2C3D4E5F6");

        AfterDrawerActivity activity = Hub.logIn("ann@plant.example", "Secret-77");
        // Both sensors must finish syncing, not just the one with trends, before the chart is
        // opened.
        Hub.waitUntil(() -> synced("A1B2C3D4E5F6") && synced("B1B2C3D4E5F6"));

        // English units make the chart show velocity in in/s and temperature in degrees F, the
        // units the expected values use.
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
        ScanScreenHelper.setActivePeripheral(ScanScreenHelper.getPeripheral("A1B2C3D4E5F6"));
        activity.displayChartFragment(null);
        // A one-element array lets the polling lambda hand the series it found back to the
        // assertions below.
        List<Series<?>>[] series = new List[1];
        Hub.waitUntil(() -> {
            MyFragment1 chart = (MyFragment1) activity.getSupportFragmentManager().findFragmentById(R.id.trend_graph_layout);
            series[0] = chart == null || chart.getView() == null ? null
                    : ((ChartView) chart.getView().findViewById(R.id.trend_graph_layout_screen)).getShinobiChart().getSeries();
            // Twelve series with two points in the first means both uploaded records have been
            // drawn.
            return series[0] != null && series[0].size() == 12 && series[0].get(0).getDataAdapter().size() == 2;
        });
        // Velocity X and Z in in/s (V2 scales: counts / 624 - 0.01, counts / 548 - 0.014), temperature in degrees F.
        assertPoints(series[0].get(0), 630 / 624.0 - 0.01, 0);
        // Series 2 takes the Z counts 554 and 282 of records 88 and 98.
        assertPoints(series[0].get(2), 554 / 548.0 - 0.014, 282 / 548.0 - 0.014);
        // Series 9 is the temperature: 24 and 26 degrees C become 75.2 and 78.8 degrees F.
        assertPoints(series[0].get(9), 24 * 1.8 + 32, 26 * 1.8 + 32);
    }

    /**
     * A short FFT and waveform that another phone took (record 88) come back with the sync and draw on the FFT screen,
     * opened from the sensor's diagnostics, as FFTActivityTest's phone drew them from the sensor: the spectrum from bin 10
     * in in/s (X bin 20 at 280: 280 / 280 * 9810 / 25.4 / (2 pi 20)), the waveform in g (Z: a square wave of 1000 counts,
     * 1000 / 284 g, from sample 1023).
     */
    @Test
    public void fftOfAnotherPhoneDrawsAsThere() throws Exception {
        claim("B1B2C3D4E5F6");
        Hub.store("B1B2C3D4E5F6", "B1B2C3D4E5F6", Hub.iAlert2Packet("PUMP B      ", 25), null, System.currentTimeMillis());
        // Both buffers begin with record number 88 as an int; the spectrum has one float set, at
        // byte 84, four bytes past the int plus 20 four-byte bins.
        ByteBuffer spectrum = ByteBuffer.allocate(24580).putInt(88).putFloat(4 + 4 * 20, 280f);
        ByteBuffer waveform = ByteBuffer.allocate(24580).putInt(88);
        for (int n = 0; n < 4096; n++) {
            // Samples start after 8192 two-byte samples; the cast keeps the low 16 bits, so the
            // buffer holds the unsigned values 33768 and 31768 in runs of 32.
            waveform.putShort(4 + 2 * 8192 + 2 * n, (short) (32768 + (n % 64 < 32 ? 1000 : -1000)));
        }
        // Published before log-in, so the FFT must come back through the sync and not from a live
        // message.
        Cloud.fromBroker("ialert/fft_short/phone-2/0", IoTMessage.iotFftMessage(new FFTRecord(spectrum.array(), 100, new Date()),
                new TWFRecord(waveform.array(), 100, new Date()), "B1B2C3D4E5F6", 5, 0, MqttConnection.TOPIC_FFT_SHORT).tobyteArray());
        AfterDrawerActivity activity = Hub.logIn("ann@plant.example", "Secret-77");
        Hub.waitUntil(() -> synced("B1B2C3D4E5F6"));
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);

        Hub.open(activity, "PUMP B");
        // Choosing item 2 of the hub's sensor screen is what shows the diagnostics list this test
        // reads.
        Hub.choose(activity, 2);
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);
        Hub.waitUntil(() -> rows.findViewById(R.id.see_graph_button) != null);
        rows.findViewById(R.id.see_graph_button).performClick();
        // Robolectric only records the started intent, so the FFT screen is built from it here.
        FFTActivity graph = Robolectric.buildActivity(FFTActivity.class, Hub.started(FFTActivity.class)).setup().get();
        Hub.pause();
        DataAdapter<?, ?> x = ((FFTFragment1) graph.getSupportFragmentManager().findFragmentById(R.id.ffftfragment1))
                .getShinobiChart().getSeries().get(0).getDataAdapter();
        // The spectrum starts at bin 10, so index 10 holds bin 20, the one bin set to 280.
        assertEquals(991, x.size());
        assertEquals(20.0, (Double) x.get(10).getX(), 1e-9);
        // 280 / 280 is 1, so the point is 9810 / 25.4 / (2 pi 20), about 3.074 in/s.
        assertEquals(9810 / 25.4 / (2 * Math.PI * 20), (Double) x.get(10).getY(), 1e-4);
        DataAdapter<?, ?> z = ((FFTFragment2) graph.getSupportFragmentManager().findFragmentById(R.id.fftfragment2))
                .getShinobiChart().getSeries().get(2).getDataAdapter();
        // The first two drawn points straddle the square wave's edge, one at -1000 counts and one
        // at +1000, each scaled by 284 counts per g.
        assertEquals(-1000 / 284.0, (Double) z.get(0).getY(), 1e-6);
        assertEquals(1000 / 284.0, (Double) z.get(1).getY(), 1e-6);
    }

    /** A sensor of the account that this phone first sees after the log-in is looked up by its MAC and syncs then. */
    @Test
    public void sensorSeenAfterLogInSyncs() throws Exception {
        claim("C1B2C3D4E5F6");
        uploadTrends("C1B2C3D4E5F6");
        AfterDrawerActivity activity = Hub.logIn("ann@plant.example", "Secret-77");
        // Waits until the log-in has stored the account's sensor in the local database under its
        // cloud sensorID, before the phone has heard it.
        Hub.waitUntil(() -> sensorIds.get("C1B2C3D4E5F6").equals(DBHelper.getInstance().getSensorAssetIDs("C1B2C3D4E5F6").get(0)));

        ScanFragmentTest.advertise("C1B2C3D4E5F6", "F6:E5:D4:C3:B2:C1", 0xFEA3, Hub.iAlert2Packet("PUMP C      ", 25));
        // The sensor is listed by the tag its advertisement carries.
        assertNotNull(Hub.scanRow(activity, "PUMP C"));

        Hub.waitUntil(() -> synced("C1B2C3D4E5F6"));
        // Two trends stored locally are the two records, 88 and 98, that uploadTrends published.
        assertEquals(2, DBHelper.getInstance().getAllTrends("C1B2C3D4E5F6", ScanScreenHelper.getPeripheral("C1B2C3D4E5F6").getPacket()).size());
    }

    /** Signs the user up; the account claims the sensors (tags PUMP A, B, ... by their first letter) in the cloud. */
    private void claim(String... macs) throws Exception {
        // claim is called once per test, so the user is signed up once with the whole list of
        // MACs.
        Hub.signUp("ann@plant.example", "Secret-77", "Plant");
        String account = fresh.cloud.accounts.defaultAccountOf("ann@plant.example");
        for (String mac : macs) {
            // The tag is "PUMP " plus the MAC's first character, so C1B2C3D4E5F6 becomes "PUMP C".
            sensorIds.put(mac, Hub.cloudSend("POST", "api/v1/account/sensors/create", account, new JSONObject().put("macAddress", mac)
                    .put("tag", "PUMP " + mac.charAt(0)).put("type", 0).put("ownershipClaimed", true))
                    .getJSONObject("data").getString("sensorID"));
        }
        KeyStoreController.getKeyStore().setPreference("userid", "user-7");
    }

    /** Trends of the sensor, uploaded by another phone (runtime 100, records at 88 and 98). */
    private static void uploadTrends(String mac) {
        // Two records of 18 bytes each, a four-byte record number and seven shorts, fill the 36
        // bytes.
        ByteBuffer trends = ByteBuffer.allocate(36);
        trends.putInt(88).putShort((short) 24).putShort((short) 630).putShort((short) 1254).putShort((short) 554)
                .putShort((short) 101).putShort((short) 101).putShort((short) 101);
        trends.putInt(98).putShort((short) 26).putShort((short) 6).putShort((short) 318).putShort((short) 282)
                .putShort((short) 202).putShort((short) 202).putShort((short) 202);
        // Published as another phone's hourly trends for this MAC, which the sync then downloads.
        Cloud.fromBroker("ialert/trends_hourly/phone-2/0", IoTMessage.iotMessage(trends.array(), mac, 5, 0, 100, 0).tobyteArray());
    }

    /** Named by the account's sensors list, and its sync ran to the end. */
    private boolean synced(String mac) {
        ITTPeripheral sensor = ScanScreenHelper.getPeripheral(mac);
        // Each peripheral must carry the cloud's sensorID from claim, have no sync left to run and
        // none running; a null peripheral means it is not listed yet.
        return sensor != null && sensorIds.get(mac).equals(sensor.getSensorID()) && !sensor.canSensorBeSynced() && !sensor.isSensorSyncing();
    }

    private static void assertPoints(Series<?> series, double first, double second) {
        DataAdapter<?, ?> points = series.getDataAdapter();
        // Exactly two points are expected, and each is compared within 1e-6.
        assertEquals(2, points.size());
        assertEquals(first, (Double) points.get(0).getY(), 1e-6);
        assertEquals(second, (Double) points.get(1).getY(), 1e-6);
    }
}
