/*
 * Checks what FFTActivity draws for a stored short FFT and waveform of an iAlert 2, and how its
 * baseline buttons change the cloud. openForStoredFft makes the sensor active, writes both records
 * through DBHelper, hands them to DiagnosticsScreenHelper and starts the activity, so any test
 * must set units first and read the charts after. The spectrum test follows the chart values
 * through unit conversion and axis switching. The baseline test starts its own cloud, creates the
 * sensor there, and reads the baselines back after each button tap.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment2;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.Series;

import cloud.Cloud;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A short FFT and waveform of an iAlert 2, parsed from the sensor's bytes and stored as the download
 * stores them, shown by FFTActivity as the diagnostics screen opens it. Spectrum bin i sits at i Hz,
 * its amplitude is the raw value through the transfer table (res/raw, 1.0 at every bin), the axis
 * scale (280 for X and Y, 227 for Z) and the g-to-velocity step 9.81 * 1000 / 25.4 / (2 pi i), in
 * the user's units.
 */
@RunWith(RobolectricTestRunner.class)
public class FFTActivityTest {

    /**
     * Serves as the device name, the database key and the MAC the cloud holds.
     */
    private static final String NAME = "FFT-A2";

    /**
     * Units are set through static calls and stay set between tests, so the metric setting of the
     * spectrum test is undone here.
     */
    @After
    public void englishUnits() {
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
    }

    /** Stores the short FFT and waveform below for the active sensor (registered under sensorId, if any) and opens them. */
    private static FFTActivity openForStoredFft(String sensorId) {
        UnitsManager.setFftUnit(UnitsManager.FFTUnit.Hz);
        UnitsManager.setFftLength(UnitsManager.FFTLength.shortLength);

        // An iAlert 2.2 (type 0, revision 20) as the scan sees it, made the active sensor.
        byte[] advertising = new byte[20];
        // Only byte 0 of the 20 is set.
        advertising[0] = 20;
        AdvertisingPacket packet = (AdvertisingPacket) LEPacket.generatePacket(
                ITTLEPacket.generatePacket(NAME, "00:11:22:33:44:66", advertising, null));
        ScanScreenHelper.initializeLists();
        ScanScreenHelper.addPacketToMaps(NAME, packet);
        ExampleListItem sensor = new ExampleListItem(NAME, "FAN 3", 0L);
        sensor.setAdvertisingPacket(packet);
        if (sensorId != null) {
            sensor.setSensorID(sensorId);
            sensor.setOwnership(ITTPeripheral.OwnershipStatus.Registered.ordinal());
        }
        // A sensorId gives the item a registered ownership, which the baseline test needs for its
        // cloud calls.
        ScanScreenHelper.setActivePeripheral(sensor);

        // The two halves of the short download: timestamp 88 (runtime 100), then 4096 big-endian
        // 16-bit waveform samples, or 2048 big-endian floats, per axis (X, Y, Z). The Z waveform
        // is a square wave of period 64 around 32768: its offset sits in the trimmed bin 0, its
        // harmonics at odd multiples of bin 64 pass the transfer filter untouched.
        ByteBuffer twf = ByteBuffer.allocate(24580).putInt(88);
        for (int n = 0; n < 4096; n++) {
            // The samples are 33768 or 31768; 33768 overflows the signed short, but its 16 bits
            // read back unsigned unchanged.
            twf.putShort(4 + 2 * 8192 + 2 * n, (short) (32768 + (n % 64 < 32 ? 1000 : -1000)));
        }
        ByteBuffer fft = ByteBuffer.allocate(24580).putInt(88);
        // X's bin 20 lies at byte 4 + 80; this raw 280 divided by the X scale 280 gives 1 g.
        fft.putFloat(4 + 4 * 20, 280f);                    // X, bin 20
        fft.putFloat(4 + 2 * 8192 + 4 * 50, 227f);         // Z, bin 50
        // 454 / 227 gives 2 g at Z's bin 1000.
        fft.putFloat(4 + 2 * 8192 + 4 * 1000, 454f);       // Z, bin 1000
        Date now = new Date();
        DBHelper db = DBHelper.getInstance();
        db.insertShortFFT(new FFTRecord(fft.array(), 100, now), NAME);
        db.insertTWF(new TWFRecord(twf.array(), 100, now), NAME);

        // What the diagnostics screen hands on before it starts FFTActivity.
        ArrayList<FFTRecord> stored = db.getAllShortFFTs(NAME);
        DiagnosticsScreenHelper.getInstance().setFftRecords(new ArrayList<iAlertUIFFTRecord>(stored));
        DiagnosticsScreenHelper.getInstance().setSelectedRecord(stored.get(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FFTActivity.class).putExtra("device", NAME);
        FFTActivity activity = Robolectric.buildActivity(FFTActivity.class, intent).setup().get();
        // Idling runs the work the activity posted while it built its charts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void spectrumChartShowsTheStoredFFTBins() {
        UnitsManager.setUnitsType(UnitsManager.UnitsType.METRIC);
        FFTActivity activity = openForStoredFft(null);

        FFTFragment1 spectrum = (FFTFragment1) activity.getSupportFragmentManager().findFragmentById(R.id.ffftfragment1);
        List<Series<?>> series = spectrum.getShinobiChart().getSeries();
        // One series per axis, X, Y, Z.
        assertEquals(3, series.size());
        Series<?> x = series.get(0), z = series.get(2);
        // Radial (Z) opens checked; bins 10 to 1000 are plotted.
        assertTrue(x.isHidden());
        assertFalse(z.isHidden());
        // At bin 50, 1 g * 9810 / (2 pi * 50) comes to about 31.23 mm/s, since the division by
        // 25.4 and the multiplication by 25.4 cancel.
        assertPoint(z, 50, 227 / 227.0 * 9810 / 25.4 / (2 * Math.PI * 50) * 25.4);
        // At bin 1000, 2 g gives 2 * 9810 / (2 pi * 1000), about 3.12 mm/s.
        assertPoint(z, 1000, 454 / 227.0 * 9810 / 25.4 / (2 * Math.PI * 1000) * 25.4);
        // Z holds nothing at bin 20; only X does.
        assertPoint(z, 20, 0);

        // The waveform chart: samples 1023 to 3071 in g (Z scale 284) over 0.5 s.
        FFTFragment2 waveform = (FFTFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.fftfragment2);
        DataAdapter<?, ?> twfZ = waveform.getShinobiChart().getSeries().get(2).getDataAdapter();
        // Samples 1023 to 3071 inclusive make 2049 points.
        assertEquals(2049, twfZ.size());
        // 1023 % 64 = 63, in the low half of the wave, so 31768 is 1000 below the midpoint, over
        // the scale 284.
        assertEquals(-1000 / 284.0, (Double) twfZ.get(0).getY(), 1e-9);    // sample 1023
        assertEquals(1000 / 284.0, (Double) twfZ.get(1).getY(), 1e-9);     // sample 1024
        // The last point sits at 500, so the 2048 intervals span 0.5 s in milliseconds.
        assertEquals(500.0, (Double) twfZ.get(2048).getX(), 1e-9);

        // The axial button shows X and hides Z.
        activity.findViewById(R.id.fft_axial).performClick();
        assertFalse(x.isHidden());
        assertTrue(z.isHidden());
        // At bin 20, 1 g * 9810 / (2 pi * 20) is about 78.07 mm/s.
        assertPoint(x, 20, 280 / 280.0 * 9810 / 25.4 / (2 * Math.PI * 20) * 25.4);
    }

    /** Marking the FFT as the normal one makes it a baseline in the cloud; unmarking it deletes the baseline there. */
    @Test
    public void baselineIsSetAndDeletedInTheCloud() throws Exception {
        // No cloud rule is used here, so this test starts the cloud and stops it at the end.
        Cloud cloud = Cloud.start();
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        String sensorId = Hub.cloudSend("POST", "api/v1/account/sensors/create", "acc-1", new JSONObject().put("macAddress", NAME)
                .put("ownershipClaimed", true)).getJSONObject("data").getString("sensorID");
        FFTActivity activity = openForStoredFft(sensorId);
        TextView label = activity.findViewById(R.id.fft_baseline_label);
        String baselines = "api/v2/baseline-ffts?accountId=acc-1&sensorId=" + sensorId;

        // Tapping the container shown while the FFT is not normal marks it as normal, and the
        // label changes once the cloud has answered.
        activity.findViewById(R.id.fft_baseline_button_no_normal_container).performClick();
        Hub.waitUntil(() -> label.getText().toString().equals(activity.getString(R.string.baseline_screen_normal_literal)));
        String set = Hub.cloudGet(baselines, "acc-1").toString();
        // The failure message is the whole response; the baseline must carry the record's
        // timestamp 88 and the sensor's MAC.
        assertTrue(set, set.contains("\"fftRecordTs\":88") && set.contains("\"macAddress\":\"" + NAME + "\""));

        activity.findViewById(R.id.fft_baseline_button_normal_container).performClick();
        Hub.waitUntil(() -> label.getText().toString().equals(activity.getString(R.string.baseline_screen_no_normal_literal)));
        // After the unmark, the baseline list for the sensor is empty.
        assertEquals(0, Hub.cloudGet(baselines, "acc-1").getJSONObject("data").getJSONArray("content").length());
        cloud.stop();
    }

    private static void assertPoint(Series<?> series, int bin, double millimetresPerSecond) {
        DataAdapter<?, ?> points = series.getDataAdapter();
        // Bins 10 to 1000 make 991 points, and bin b sits at index b - 10, so bin 50 is point 40.
        assertEquals(991, points.size());
        assertEquals((double) bin, (Double) points.get(bin - 10).getX(), 1e-9);
        assertEquals(millimetresPerSecond, (Double) points.get(bin - 10).getY(), 1e-4);
    }
}
