/*
 * Tests how a route decides what each sensor needs, using four sensors: A and B in range, C and D
 * out of range. The setup runs before each test. It resets the hub, sets account "acc-1", stores
 * one hourly trend record for B, and fills the scan helper's in-range and out-of-range lists. Each
 * test then builds a route over some of those IDs, calls startRoute, optionally skips a sensor,
 * and reads the per-sensor checked status and download action from the route's last result. Two
 * further tests read a route back, from the database and from its dictionary, and check what
 * survived.
 */
package com.melvenia.iAlert.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.routes.RouteDeviceSummary.ITTRouteCheckedStatus;
import com.melvenia.iAlert.routes.RouteDeviceSummary.ITTRouteDownloadAction;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A round of a route over four iAlert2 sensors, worked out by hand against the route rules in
 * assets/iAlert2RouteRules.json: A in range and in vibration alarm with no data downloaded, B in
 * range and normal with hourly trends downloaded ten minutes ago, C and D out of range, and D
 * skipped by the user.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {

    /**
     * Each ID is passed as both of the first two arguments of ExampleListItem and
     * AdvertisingPacket, and also as a route unit ID.
     */
    private static final String A = "A1A1A1A1A1A1", B = "B2B2B2B2B2B2", C = "C3C3C3C3C3C3", D = "D4D4D4D4D4D4";

    /** An iAlert2 advertisement, revision 5, with the status bits given (big-endian at byte 10). */
    private static ExampleListItem sensor(String id, int status) {
        // The packet stays zero except for the bytes set below.
        byte[] packet = new byte[20];
        packet[0] = 5;
        // Example: running|vibrationAlarm is 64|2 = 66, so byte 10 gets 0 and byte 11 gets 66; the
        // byte casts drop any bits above the low sixteen.
        packet[10] = (byte) (status >> 8);
        packet[11] = (byte) status;
        packet[15] = (byte) 150;
        packet[16] = (byte) (25 + 41);
        ExampleListItem item = new ExampleListItem(id, id, System.currentTimeMillis());
        item.setAdvertisingPacket(new AdvertisingPacket(id, id, packet));
        return item;
    }

    @Before
    public void sensorsAroundTheRoute() {
        Hub.freshProcess();
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        new UnitsManager();
        // B's hourly trends, as the cloud sync stores them.
        TrendRecord trend = new TrendRecord();
        // Ten minutes before now, so the trend is younger than both an hour and a day; the
        // expectations for B in both round types depend on this.
        trend.setTimestampDate(System.currentTimeMillis() - 10 * 60 * 1000);
        trend.setCurrentDate(new Date());
        trend.setTemperature(25);
        trend.setVrmsXInIPS(0.1);
        trend.setVrmsYInIPS(0.1);
        trend.setVrmsZInIPS(0.1);
        trend.setKurtosisXInIPS(3.0);
        trend.setKurtosisYInIPS(3.0);
        trend.setKurtosisZInIPS(3.0);
        List<iAlertTrendRecord> trends = new ArrayList<>();
        trends.add(trend);
        // Stored under the same account ID that setAccountPreferences was given, for sensor B
        // only; A, C and D have no trends.
        DBHelper.getInstance().insertTrendRecordsFromAWS(trends, B, "acc-1");

        // 1 << 6 is 64 and 1 << 1 is 2; only A carries both bits (66), and the others carry 64
        // alone.
        int running = 1 << 6, vibrationAlarm = 1 << 1;
        HashMap<String, List<ITTPeripheral>> lists = new HashMap<>();
        // Wrapped in ArrayList because Arrays.asList returns a fixed-size list.
        lists.put("inRange", new ArrayList<ITTPeripheral>(Arrays.asList(sensor(A, running | vibrationAlarm), sensor(B, running))));
        lists.put("outOfRange", new ArrayList<ITTPeripheral>(Arrays.asList(sensor(C, running), sensor(D, running))));
        ScanScreenHelper.getInstance();
        ScanScreenHelper.initializeListsWithData(lists, new HashMap<String, LEPacket>());
    }

    /**
     * Daily recurrence with no end date over all four IDs. The route ID comes from the type, e.g.
     * "route-ITTRouteTypeOptimizedRoute", and the unit list is mutable so a test can replace it.
     */
    private static Route routeOf(String type) {
        Route route = Route.routeWithName(null, "Line 1", new Date(),
                new RecurrenceFrequency(1, RecurrenceFrequency.Frequency.Days, null));
        route.setRouteID("route-" + type);
        route.setRouteType(type);
        route.setUnitIDs(new ArrayList<>(Arrays.asList(A, B, C, D)));
        return route;
    }

    /**
     * The ID is the assertion message, so a failure names the sensor whose summary differs.
     */
    private static void assertSummary(Route route, String id, ITTRouteCheckedStatus status, ITTRouteDownloadAction action) {
        RouteDeviceSummary summary = route.getLastResult().deviceSummaryForID(id);
        assertEquals(id, status, summary.getCheckedStatus());
        assertEquals(id, action, summary.getDownloadAction());
    }

    @Test
    public void optimizedRoundLeavesTheAlarmDueTheFreshSensorCheckedAndTheOthersOpen() {
        Route route = routeOf("ITTRouteTypeOptimizedRoute");

        // Every test here expects startRoute to return null before it reads any summary.
        assertNull(route.startRoute());
        // D is skipped after the start, so its summary reads Skipped instead of NotChecked like C.
        route.skipPeripheral(new RoutePeripheral(D));

        // A holds three alarm rules; the highest grade (trends and FFT older than an hour) wins.
        assertSummary(route, A, ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction,
                ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT);
        // B is normal and its trends are younger than a day: no rule holds.
        assertSummary(route, B, ITTRouteCheckedStatus.kRouteCheckedStatusChecked, ITTRouteDownloadAction.kRouteActionNone);
        // C is out of range and was not skipped, so it stays unchecked with no action.
        assertSummary(route, C, ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked, ITTRouteDownloadAction.kRouteActionNone);
        assertSummary(route, D, ITTRouteCheckedStatus.kRouteCheckedStatusSkipped, ITTRouteDownloadAction.kRouteActionNone);
        // Sorted so that the comparison does not rely on the order getRemainingPeripherals
        // returns; B (checked) and D (skipped) are excluded.
        List<String> remaining = new ArrayList<>();
        for (RouteDeviceSummary summary : route.getRemainingPeripherals()) remaining.add(summary.getiAlertID());
        Collections.sort(remaining);
        assertEquals(Arrays.asList(A, C), remaining);
        // With A and C still open, the route keeps its Started status.
        assertEquals(Route.ITTRouteStatus.kRouteStatusStarted, route.getStatus());
    }

    @Test
    public void traditionalRoundAlsoAsksTheFreshSensorForItsFFT() {
        // D is not skipped in this round.
        Route route = routeOf("ITTRouteTypeTraditionalRoute");

        assertNull(route.startRoute());

        assertSummary(route, A, ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction,
                ITTRouteDownloadAction.kRouteActionDownloadHourlyAndNewFFT);
        // B's trends are recent but it has no FFT: only the FFT rule holds.
        assertSummary(route, B, ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction,
                ITTRouteDownloadAction.kRouteActionDownloadNewFFT);
    }

    @Test
    public void skipThatEndsTheRoundOfARouteReadBackFromTheDatabaseFinishesIt() {
        // Paired with closeRoutesThreads at the end of this test.
        RoutesManager.getInstance();
        Route route = routeOf("ITTRouteTypeOptimizedRoute");
        // B is checked at the start, and C, being out of range, is the only sensor left open.
        route.setUnitIDs(new ArrayList<>(Arrays.asList(B, C)));
        assertNull(route.startRoute());
        // The route and its last result are written in separate calls, and getRoute is expected to
        // return both.
        DBHelper.getInstance().updateRoute(route);
        DBHelper.getInstance().updateRouteResult(route.getRouteID(), route.getLastResult());

        // As after a restart: the started route comes from the database; C is the one left.
        Route stored = DBHelper.getInstance().getRoute(route.getRouteID());
        // Skipping C leaves no open sensor, which ends the round.
        stored.skipPeripheral(new RoutePeripheral(C));

        // An ended round returns the route to NotStarted and gives the result an end date.
        assertEquals(Route.ITTRouteStatus.kRouteStatusNotStarted, stored.getStatus());
        assertNotNull(stored.getLastResult().getEndDate());
        RoutesManager.closeRoutesThreads();
    }

    @Test
    public void routeReadBackFromItsDictionaryKeepsTheEndOfItsSchedule() {
        // 30L keeps the product long: 30·24·60·60·1000 = 2,592,000,000 exceeds Integer.MAX_VALUE
        // (2,147,483,647), so int arithmetic would overflow.
        Date end = new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        Route route = Route.routeWithName(null, "Line 1", new Date(),
                new RecurrenceFrequency(1, RecurrenceFrequency.Frequency.Weeks, end));
        route.setRouteID("route-weekly");

        // A round trip through toDictionary and the dictionary constructor.
        Route stored = new Route(route.toDictionary());

        // Date equality compares milliseconds, so the end date must come back exact.
        assertEquals(end, stored.getFrequency().getEndDate());
    }
}
