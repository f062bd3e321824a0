/*
 * Opens DBHelper's database in Robolectric and checks that its schema holds every expected table
 * and index. It then writes and reads sensor and asset IDs, serial numbers and a trend record
 * through the helper. The sqlite_master scan gathers all object names into one set, so tables and
 * indices are checked against it alike and extra objects are allowed.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DBHelperTest {

    /**
     * Table names sqlite_master must list, matched exactly, case included.
     */
    private static final String[] TABLES = {"ASSET_INFO", "ASSET_TRAIN_INFO", "BATTERY_STATS", "COUNTERS",
            "CREATE_ROUTE_REQUESTS_TABLE", "CREATE_ROUTE_STATUS_REQUESTS_TABLE", "CURVES_DATA",
            "DELETE_ROUTE_REQUESTS_TABLE", "EQUIPMENT_INFO", "ROUTE_SENSOR_INFO", "RPD_DATA", "SENSOR_INFO",
            "SENSOR_OWNER", "SERIAL_NUMBERS", "UPDATE_ROUTE_REQUESTS_TABLE", "advpacket", "advpacketbytearray",
            "alarmtrendtable", "awsmessage", "cached_data_table", "counterstable", "diagnostics_table",
            "diagnostics_table_enhanced", "edquipdetails", "fft_baseline_table", "fftalarmtable", "fftalarmtableaws",
            "fftlongtable", "fftlongtableaws", "ffttable", "ffttableaws", "lastupdate", "locations",
            "pressure_advpacket", "pressure_advpacketbytearray", "pressure_alarmtrendtable", "pressure_properties",
            "pressure_thresholds", "pressure_trendtable", "reports", "route_pressure_thresholds",
            "route_pressure_trendtable", "route_pressure_trendtable_unique", "routedevicesummariestable",
            "routeffttable", "routeffttableaws", "routeresulttable", "routetable", "routethresoldhigh",
            "routethresoldlow", "routetrendtable", "routetrendtableaws", "routetrendtableawsunique",
            "routetrendtableunique", "routetwftable", "routetwftableaws", "rpdcurvetable", "running_threshold",
            "tableupload", "thresoldhigh", "thresoldlow", "trendtable", "trendtableaws", "twftable", "twftableaws",
            "vrmstable"};

    /**
     * Index names, checked against the same name set as TABLES.
     */
    private static final String[] INDICES = {"alarm_trend_index", "asset_index", "asset_train_index",
            "diagnostics_enhanced_index", "fft_alarm_aws_index", "fft_alarm_index", "fft_aws_index",
            "fft_baseline_index", "fft_index", "fft_long_aws_index", "fft_long_index", "pressure_alarm_trend_index",
            "pressure_trend_index", "reports_index", "route_device_summary_index", "route_fft_aws_index",
            "route_fft_index", "route_pressure_trend_index", "route_pressure_trend_unique_index",
            "route_trend_aws_index", "route_trend_aws_unique_index", "route_trend_index", "route_trend_unique_index",
            "route_twf_aws_index", "route_twf_index", "trend_aws_index", "trend_index", "twf_aws_index", "twf_index"};

    @Test
    public void freshDatabaseHasTheWholeSchemaAndKeepsSensorAndTrendRecords() {
        // App.context holds the Robolectric application before DBHelper.getInstance() is first
        // called in this test.
        App.context = RuntimeEnvironment.getApplication();
        DBHelper helper = DBHelper.getInstance();

        Set<String> names = new HashSet<>();
        // sqlite_master has one row per table, index, view and trigger, and its name column is
        // gathered here.
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master", null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        for (String name : TABLES) assertTrue("missing table " + name, names.contains(name));
        for (String name : INDICES) assertTrue("missing index " + name, names.contains(name));

        helper.addSensorAssetIDs("AA:BB:CC:DD:EE:FF", "sensor-1", "asset-1");
        assertEquals(Arrays.asList("sensor-1", "asset-1"), helper.getSensorAssetIDs("AA:BB:CC:DD:EE:FF"));
        // A second call for the same address replaces both IDs, and a null asset ID reads back as
        // an empty string, not null.
        helper.addSensorAssetIDs("AA:BB:CC:DD:EE:FF", "sensor-2", null);
        assertEquals(Arrays.asList("sensor-2", ""), helper.getSensorAssetIDs("AA:BB:CC:DD:EE:FF"));

        // One call stores both numbers, and each reads back on its own.
        helper.setUserSerialNumber("AA:BB:CC:DD:EE:FF", "SN-1", "USER-SN-1");
        assertEquals("SN-1", helper.getSerialNumber("AA:BB:CC:DD:EE:FF"));
        assertEquals("USER-SN-1", helper.getUserSerialNumber("AA:BB:CC:DD:EE:FF"));

        TrendRecord trend = new TrendRecord();
        // Timestamp 200 differs from the runtime 5 and the date's 1000 ms, so the last-timestamp
        // check shows the timestamp field is what is read back.
        trend.setTimestamp(200);
        trend.setRuntime(5);
        trend.setCurrentDate(new Date(1000L));
        trend.setVrmsX(1);
        trend.setVrmsY(2);
        trend.setVrmsZ(3);
        trend.setKurtosisX(4);
        trend.setKurtosisY(5);
        trend.setKurtosisZ(6);
        trend.setTemperature(25);
        helper.bulkInsertOneHundredRecords(new ArrayList<>(Arrays.asList(trend)), "TRENDS", "AA:BB:CC:DD:EE:FF");
        // Asked for the same "TRENDS" kind and address the record was inserted under.
        assertEquals(200L, helper.getLastTimeStampFromBLE("AA:BB:CC:DD:EE:FF", "TRENDS"));
    }
}
