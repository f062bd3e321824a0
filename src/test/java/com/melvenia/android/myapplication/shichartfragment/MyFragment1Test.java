/*
 * showTrends builds the state the trends screen reads: English units, an active iAlert 2.2 sensor
 * and two parsed trend records in the database. It then asks the hub for the chart and polls the
 * main looper until the chart holds its twelve series. The two tests check the plotted values and
 * the CSV export. The series field is shared: showTrends fills it and the chart test reads it.
 */
package com.melvenia.android.myapplication.shichartfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.norreria.iAlert.R;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.Series;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Trend records of an iAlert 2 parsed and stored as its trends download stores them, then the trends
 * screen opened through AfterDrawerActivity: the chart's velocity series hold the counts through
 * the V2 scales (ips = counts / 624 - 0.01 for X and Y, counts / 548 - 0.014 for Z) and its
 * temperature series the readings in degrees Fahrenheit.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFragment1Test {

    /**
     * NAME is both the scan name of the sensor and the key its trend records are stored under.
     */
    private static final String NAME = "TRENDS-A2";

    /**
     * Null until the chart is found. showTrends keeps polling while it is null or holds fewer than
     * twelve series.
     */
    private List<Series<?>> series;

    @Test
    public void chartShowsStoredTrendRecordsScaledByVersion() {
        showTrends();
        assertNotNull("trends chart shown", series);
        assertEquals(12, series.size());

        // VRMS X, Y and Z first; the hourly temperature sits after the six report series.
        assertPoints(series.get(0), 630 / 624.0 - 0.01, 0);
        // VRMS Y: the first record's 1254 counts give 1254 / 624 - 0.01, about 1.9996 ips, and the
        // second's 318 give about 0.5;
        assertPoints(series.get(1), 1254 / 624.0 - 0.01, 318 / 624.0 - 0.01);
        // Z uses the other scale: 554 / 548 - 0.014, about 0.997 ips.
        assertPoints(series.get(2), 554 / 548.0 - 0.014, 282 / 548.0 - 0.014);
        // Temperature in Fahrenheit: 25 C * 9 / 5 + 32 = 77, and -10 C gives 14.
        assertPoints(series.get(9), 77.0, 14.0);
    }

    @Test
    public void csvExportKeepsItsColumnsInADecimalCommaLocale() {
        MyFragment1 trends = showTrends();
        Locale locale = Locale.getDefault();
        // German formatting writes 77,0, which would add a field to each row if the export used
        // the default locale. The finally block restores the locale so that later tests are not
        // affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Header and both rows hold eight comma-separated fields; the temperature is 77.0 F.
            String[] lines = trends.toCSV().split("\n");
            assertEquals(3, lines.length);
            for (String line : lines) {
                // A limit of -1 keeps trailing empty fields, so an empty last column still counts
                // toward the eight.
                assertEquals(line, 8, line.split(",", -1).length);
            }
            assertTrue(lines[1], lines[1].endsWith(",77.0"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The trends screen opened on the stored records; series holds its chart's series once shown. */
    private MyFragment1 showTrends() {
        // The hub as the log-in starts it; then the sensor picked and its trends downloaded.
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        // Set before the screen opens, so the temperature is converted to Fahrenheit.
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);

        // An iAlert 2.2 (type 0, revision 20) as the scan sees it, made the active sensor.
        byte[] advertising = new byte[20];
        advertising[0] = 20;
        AdvertisingPacket packet = (AdvertisingPacket) LEPacket.generatePacket(
                ITTLEPacket.generatePacket(NAME, "00:11:22:33:44:77", advertising, null));
        // Registered with the scan maps so the screens can find the packet by name.
        ScanScreenHelper.addPacketToMaps(NAME, packet);
        ExampleListItem sensor = new ExampleListItem(NAME, "MOTOR 9", 0L);
        sensor.setAdvertisingPacket(packet);
        ScanScreenHelper.setActivePeripheral(sensor);

        // 18-byte big-endian records (timestamp in 5-minute ticks, temperature, VRMS X, Y, Z,
        // kurtosis X, Y, Z) read at runtime 1000.
        ByteBuffer bulk = ByteBuffer.allocate(36);
        // The first record is at tick 990 and the second at 1000: ten ticks of 300 s, which is the
        // gap assertPoints expects.
        bulk.putInt(990).putShort((short) 25).putShort((short) 630).putShort((short) 1254).putShort((short) 554)
                .putShort((short) 101).putShort((short) 101).putShort((short) 101);
        bulk.putInt(1000).putShort((short) -10).putShort((short) 6).putShort((short) 318).putShort((short) 282)
                .putShort((short) 202).putShort((short) 202).putShort((short) 202);
        // Parsed against a runtime of 1000, then stored as a batch under NAME, as the trends
        // download would store them.
        DBHelper.getInstance().bulkInsertOneHundredRecords(TrendsCallback.parseTrends(bulk.array(), 1000), "TRENDS", NAME);

        activity.displayChartFragment(null);

        MyFragment1 trends = null;
        // Up to 500 rounds of looper idling plus 10 ms of sleep, about 5 s, because the chart
        // fills in after the fragment appears. If it never does, series stays null or short and
        // the assertions fail.
        for (int i = 0; i < 500 && (series == null || series.size() < 12); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            trends = (MyFragment1) activity.getSupportFragmentManager().findFragmentById(R.id.trend_graph_layout);
            if (trends != null && trends.getView() != null) {
                ChartView chart = trends.getView().findViewById(R.id.trend_graph_layout_screen);
                series = chart.getShinobiChart().getSeries();
            }
            sleep();
        }
        return trends;
    }

    /** Two points ten 5-minute ticks apart. */
    private static void assertPoints(Series<?> series, double first, double second) {
        DataAdapter<?, ?> points = series.getDataAdapter();
        assertEquals(2, points.size());
        // X values are Dates. Ten ticks make 10 * 300 * 1000 = 3,000,000 ms.
        long gap = ((Date) points.get(1).getX()).getTime() - ((Date) points.get(0).getX()).getTime();
        assertEquals(10 * 300 * 1000L, gap);
        assertEquals(first, (Double) points.get(0).getY(), 1e-9);
        assertEquals(second, (Double) points.get(1).getY(), 1e-9);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
