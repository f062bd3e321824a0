package com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3TrendRecord;
import com.norreria.iAlert.R;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.Series;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Trend records stored as the dashboard download stores them, then the trends screen opened through
 * AfterDrawerActivity: the first page's chart holds the velocity and temperature series of those
 * records, in the user's units.
 */
@RunWith(RobolectricTestRunner.class)
public class TrendsFragmentTest {

    private static final String NAME = "TRENDS-A1";
    private static final long T1 = 1700000000L;
    private static final long T2 = 1700003600L;

    @After
    public void englishUnits() {
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
    }

    /** One 28-byte little-endian trend record: timestamp, temperature, then the 16-bit RMS counts. */
    private static byte[] trendRecord(long timestamp, int temperature, int vx, int vy, int vz) {
        ByteBuffer buffer = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) timestamp).putShort((short) temperature);
        buffer.putShort((short) vx).putShort((short) vy).putShort((short) vz);
        for (int i = 0; i < 7; i++) buffer.putShort((short) 1289);
        return buffer.array();
    }

    @Test
    public void chartShowsStoredTrendRecordsInMetricUnits() {
        // The hub as the log-in starts it; then the sensor picked and its trends downloaded.
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        UnitsManager.setUnitsType(UnitsManager.UnitsType.METRIC);

        // The bulk answer of the trends command: an 8-byte header, then the records.
        ByteBuffer bulk = ByteBuffer.allocate(8 + 56);
        bulk.put(new byte[8]);
        bulk.put(trendRecord(T1, 25, 1289, 2578, 3867));
        bulk.put(trendRecord(T2, -5, 12890, 0, 645));
        store(bulk, T2);

        activity.displayTrendsFragment(null);

        // The series are computed on the fragment's own thread, then handed to the first page.
        List<Series<?>> series = null;
        for (int i = 0; i < 500 && (series == null || series.size() < 4); i++) {
            series = firstPageSeries(activity);
            sleep();
        }
        assertNotNull("trends page shown", series);
        assertEquals(4, series.size());

        // VRMS X, Y, Z in mm/s (1289 counts are 1 ips), then temperature in degrees Celsius.
        assertPoints(series.get(0), 25.4, 254.0);
        assertPoints(series.get(1), 50.8, 0.0);
        assertPoints(series.get(2), 76.2, 645 / 1289.0 * 25.4);
        assertPoints(series.get(3), 25.0, -5.0);
    }

    @Test
    public void firstPageShowsItsChartWhileAYearOfRecordsIsComputed() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();

        // A year of hourly records.
        int hours = 24 * 365;
        ByteBuffer bulk = ByteBuffer.allocate(8 + 28 * hours);
        bulk.put(new byte[8]);
        for (int i = 0; i < hours; i++) {
            bulk.put(trendRecord(T1 + 3600L * i, 25, 1289, 2578, 3867));
        }
        store(bulk, T1 + 3600L * (hours - 1));

        activity.displayTrendsFragment(null);

        // The page is up, its chart still empty, while the fragment's own thread computes the series;
        // then they arrive.
        boolean shownBeforeSeries = false;
        List<Series<?>> series = null;
        for (int i = 0; i < 3000 && (series == null || series.size() < 4); i++) {
            series = firstPageSeries(activity);
            shownBeforeSeries |= series != null && series.isEmpty();
            sleep();
        }
        assertTrue("page shown before its series", shownBeforeSeries);
        assertEquals(4, series.size());
        assertEquals(hours, series.get(0).getDataAdapter().size());
    }

    @Test
    public void firstPageHandsItsSnapshotToAHostThatTakesChartImages() {
        ByteBuffer bulk = ByteBuffer.allocate(8 + 56);
        bulk.put(new byte[8]);
        bulk.put(trendRecord(T1, 25, 1289, 2578, 3867));
        bulk.put(trendRecord(T2, -5, 12890, 0, 645));
        store(bulk, T2);

        ImageHost host = Robolectric.buildActivity(ImageHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TrendsFragment.newInstance(NAME)).commitNow();
        TrendsStepFragment page = null;
        for (int i = 0; i < 500 && (page == null || page.getView() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            page = firstPage((TrendsFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content));
            sleep();
        }

        page.makerequest();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(page), host.charts);
    }

    /** A host that takes chart images, as the report activities do. */
    public static class ImageHost extends AppCompatActivity implements TrendsFragment.TrendsListener, MyFragment.imageManip {
        final List<Fragment> charts = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPageSelected(int pageNumber) {
        }

        @Override
        public void imageDone(Fragment fragment, Bitmap bmp, int reportMode) {
            charts.add(fragment);
        }
    }

    /**
     * Makes an iAlert3 (type 8, revision 16: timestamps in epoch seconds) as the scan sees it the active sensor, then
     * stores the records of its bulk trends answer, the last at timestamp last, as the dashboard download does.
     */
    private static void store(ByteBuffer bulk, long last) {
        byte[] advertising = new byte[20];
        advertising[0] = 16;
        advertising[17] = 8;
        ITTLEPacket ittPacket = ITTLEPacket.generatePacket(NAME, "00:11:22:33:44:55", advertising, new byte[27]);
        ITTiAlert3Sensor sensor = new ITTiAlert3Sensor(NAME, "PUMP 7", 0L);
        sensor.setAdvertisingPacket((iAlert3AdvertisingPacket) LEPacket.generatePacket(ittPacket));
        ScanScreenHelper.setActivePeripheral(sensor);

        List<ITTiAlert3TrendRecord> response = ITTiAlert3TrendRecord.recordsWithData(bulk.array(), last, new Date(),
                (ITTiAlert3AdvertisingPacket) ittPacket);
        ObjectBox.saveiAlert3TrendRecords(ITTPeripheral.SensorType.iAlert3,
                iAlert3TrendRecord.generateTrendRecords(response), NAME);
    }

    /** Runs the main looper, then gives the series of the trends screen's first page, or null while it is not shown. */
    private static List<Series<?>> firstPageSeries(AfterDrawerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        TrendsFragment trends = (TrendsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ialert3_pagerlayout);
        TrendsStepFragment page = trends != null ? firstPage(trends) : null;
        if (page == null || page.getView() == null) {
            return null;
        }
        ChartView chart = page.getView().findViewById(R.id.trend_graph_layout_screen1);
        return chart.getShinobiChart().getSeries();
    }

    private static TrendsStepFragment firstPage(TrendsFragment trends) {
        for (Fragment fragment : trends.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TrendsStepFragment && ((TrendsStepFragment) fragment).stepNumber == 1) {
                return (TrendsStepFragment) fragment;
            }
        }
        return null;
    }

    private static void assertPoints(Series<?> series, double first, double second) {
        DataAdapter<?, ?> points = series.getDataAdapter();
        assertEquals(2, points.size());
        assertEquals(new Date(T1 * 1000), points.get(0).getX());
        assertEquals(new Date(T2 * 1000), points.get(1).getX());
        assertEquals(first, (Double) points.get(0).getY(), 1e-9);
        assertEquals(second, (Double) points.get(1).getY(), 1e-9);
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
