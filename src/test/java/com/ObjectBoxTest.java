/*
 * Checks ObjectBox against the store that the application opens under Robolectric. The test saves
 * three downloaded trend records for a sensor, plus a route summary holding two more. It then
 * checks that the live query returns only the three, in date order, and that the route copies are
 * kept apart. Deleting the sensor's trend records clears the live set and the last download date,
 * while the route result still yields its two copies. closeStore runs after each test, since each
 * test's application opens the store again.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral.SensorType;
import com.melvenia.iAlert.routes.iAlert3RouteDeviceSummary;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Goes through the store that App.onCreate opens: live trend records of a sensor next to the copies
 * a route result keeps of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ObjectBoxTest {
    private static final String SENSOR = "IA3-0001";
    private static final String ACCOUNT = "account-1";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. Records fall whole days after
     * START.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long START = 1700000000000L;

    @After
    public void closeStore() {
        // Closes only a store that was opened, so a failed onCreate does not add a
        // NullPointerException here.
        if (ObjectBox.getBoxStore() != null) ObjectBox.getBoxStore().close();
    }

    /** A trend record as the cloud download builds it. */
    private static iAlert3TrendRecord trendRecord(int day, double temperature) {
        iAlert3TrendRecord record = new iAlert3TrendRecord();
        record.setiAlertID(SENSOR);
        record.setAccountID(ACCOUNT);
        record.setRecordFromBLE(false);
        record.setTemperature(temperature);
        // The first value is 0.5 + day, so the record of day 1 gets 1.5, which the loop below
        // reads back as getGrms().getX(). The null third value reads back as a null Z.
        record.setGrmsFromAWS(0.5 + day, 1.5, null);
        // The record date and the runtime date are the same instant: START plus whole days.
        record.setiAlertRecordDate(START + day * DAY);
        record.setiAlertRuntimeDate(new Date(START + day * DAY));
        return record;
    }

    @Test
    public void liveTrendRecordsAreQueriedAndRemovedApartFromARouteResultsCopies() {
        assertNotNull("App.onCreate opens the store", ObjectBox.getBoxStore());
        KeyStoreController.getKeyStore().setAccountPreferences(ACCOUNT, "admin", "Plant", 1);

        ObjectBox.saveiAlert3TrendRecordsFromAWS(SensorType.iAlert3,
                new ArrayList<>(Arrays.asList(trendRecord(3, 23.0), trendRecord(1, 21.0), trendRecord(2, 22.0))), SENSOR, ACCOUNT);
        iAlert3RouteDeviceSummary summary = new iAlert3RouteDeviceSummary(SENSOR);
        summary.setTrends(new ArrayList<>(Arrays.asList(trendRecord(4, 24.0), trendRecord(5, 25.0))));
        ObjectBox.saveIAlert3RouteDeviceSummary("route-1", "result-1", summary);

        // The id is lowercased here while the records were saved under SENSOR, and the test still
        // expects all three.
        List<iAlert3TrendRecord> live = ObjectBox.getiAlert3TrendRecords(SensorType.iAlert3, "ia3-0001");
        assertEquals(3, live.size());
        for (int i = 0; i < 3; i++) {
            iAlert3TrendRecord record = live.get(i);
            assertNull(record.getRouteID());
            // Index i holds day i + 1. For i = 0 that is START + 86,400,000, temperature 21.0 and
            // X 1.5.
            assertEquals(START + (i + 1) * DAY, record.getRecordDate().getTime());
            assertEquals(21.0 + i, record.getTemperature(), 0);
            assertEquals(1.5 + i, record.getGrms().getX(), 0);
            assertNull(record.getGrms().getZ());
        }
        // This is the date of day 3, the latest live record, not of the route copies on days 4 and
        // 5.
        assertEquals(START + 3 * DAY, ObjectBox.getLastTrendDateFromAWS(SensorType.iAlert3, SENSOR, ACCOUNT));

        iAlert3RouteDeviceSummary stored = ObjectBox.getIAlert3RouteDeviceSummary("route-1", "result-1", SENSOR);
        assertEquals(2, stored.getTrends().size());
        // Route copies carry the result id they were saved under.
        assertEquals("result-1", stored.getTrends().get(0).getResultID());

        ObjectBox.deleteiAlert3TrendRecords(SensorType.iAlert3, SENSOR);

        assertTrue(ObjectBox.getiAlert3TrendRecords(SensorType.iAlert3, SENSOR).isEmpty());
        // With no live records left, the last download date comes back as 0.
        assertEquals(0, ObjectBox.getLastTrendDateFromAWS(SensorType.iAlert3, SENSOR, ACCOUNT));
        List<iAlert3TrendRecord> routeCopies = ObjectBox.getIAlert3RouteDeviceSummary("route-1", "result-1", SENSOR).getTrends();
        assertEquals(2, routeCopies.size());
        // The copies keep their own dates (day 4 first) and the route id they were saved with.
        assertEquals(START + 4 * DAY, routeCopies.get(0).getRecordDate().getTime());
        assertEquals("route-1", routeCopies.get(1).getRouteID());
    }
}
