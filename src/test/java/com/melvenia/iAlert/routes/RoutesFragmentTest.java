package com.melvenia.iAlert.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import cloud.Cloud;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The routes screen as the app opens it: routes stored in the database, the hub started the way
 * MainActivity starts it after logging in, and the Routes item of the drawer chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesFragmentTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void routesItemListsStoredRoutesByNextDateWithTheMissedOneMarked() throws Exception {
        Hub.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        // Offline, so the list comes from the database alone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        KeyStoreController.getKeyStore().setPreference("username", "user@plant.example");

        Date inFiveDays = new Date(System.currentTimeMillis() + 5 * DAY);
        Date tenDaysAgo = new Date(System.currentTimeMillis() - 10 * DAY);
        Route weekly = Route.routeWithName(null, "Boiler house", inFiveDays,
                new RecurrenceFrequency(1, RecurrenceFrequency.Frequency.Weeks, null));
        weekly.setRouteID("route-weekly");
        Route daily = Route.routeWithName(null, "Cooling towers", tenDaysAgo,
                new RecurrenceFrequency(1, RecurrenceFrequency.Frequency.Days, null));
        daily.setRouteID("route-daily");
        DBHelper.getInstance().updateRoute(weekly);
        DBHelper.getInstance().updateRoute(daily);

        AfterDrawerActivity activity = Hub.startAfterLogIn();
        // Item 3 of the signed-in menu without a sensor: Scan, FAQ, User Settings, Routes.
        Hub.choose(activity, 3);
        AbsListView routes = activity.findViewById(R.id.list);
        assertNotNull(routes);
        // The routes are read on RoutesManager's own thread and handed back to the main thread.
        for (int i = 0; i < 100 && routes.getAdapter().getCount() < 2; i++) {
            Hub.pause();
        }

        assertEquals(2, routes.getAdapter().getCount());
        SimpleDateFormat format = new SimpleDateFormat(activity.getString(R.string.date_format_device_list));
        // Earliest next date first: the daily route, never run, is due since its start ten days
        // ago, more than its one-day margin, so it shows as missed, in red.
        View first = routes.getAdapter().getView(0, null, routes);
        assertEquals("Cooling towers", ((TextView) first.findViewById(R.id.textlist_id)).getText().toString());
        TextView firstDate = first.findViewById(R.id.lastDate);
        assertEquals(activity.getString(R.string.route_missed) + " " + format.format(tenDaysAgo), firstDate.getText().toString());
        assertEquals(activity.getColor(R.color.scan_red_color), firstDate.getCurrentTextColor());
        assertEquals(R.drawable.missedrouteicon, iconOf(first));
        // The weekly route starts in five days, beyond its one-day margin: not yet due.
        View second = routes.getAdapter().getView(1, null, routes);
        assertEquals("Boiler house", ((TextView) second.findViewById(R.id.textlist_id)).getText().toString());
        assertEquals(format.format(inFiveDays), ((TextView) second.findViewById(R.id.lastDate)).getText().toString());
        assertEquals(R.drawable.stop, iconOf(second));
    }

    /**
     * Two routes made on the routes screen reach the cloud; the Quick check runs to its end (one
     * sensor in range is checked at once, the one out of range is skipped) and its report, a PDF
     * that the cloud writes, is opened.
     */
    @Test
    public void routesReachTheCloudAndAQuickCheckRunToItsEndIsReportedAsPdf() throws Exception {
        Cloud cloud = Cloud.start();
        AfterDrawerActivity activity = logInWithTwoSensors();
        createRoute(activity, "Boiler house", true, PUMP, FAN);
        createRoute(activity, "Cooling towers", false, FAN);
        waitFor(() -> cloud.routeStore.names(account()).size() == 2);

        Hub.choose(activity, 3);
        waitFor(() -> listed(activity).size() == 2);
        AbsListView routes = activity.findViewById(R.id.list);
        int quick = listed(activity).indexOf("Boiler house");
        routes.performItemClick(routes.getAdapter().getView(quick, null, routes), quick, quick);
        settle();
        // The sensor in range is checked at once; the one out of range waits in the unchecked list.
        RecyclerView status = activity.findViewById(R.id.status_list);
        assertTrue(status.getChildAt(1).performLongClick());
        settle();
        tapActionModeItem(activity, R.id.action_skip);
        // The round has ended: its dialog offers the report.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_button).performClick();
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = chooserStarted()) != null);

        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        String pdf = new String(Files.readAllBytes(new File(activity.getCacheDir(), "routereport.pdf").toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
        for (String line : new String[]{"(Route: Boiler house)", "(Checked sensors \\(1\\))", "(    PUMP 7 \\(" + PUMP + "\\))",
                "(Skipped sensors \\(1\\))", "(Unchecked sensors \\(0\\))"}) {
            assertTrue(line, pdf.contains(line));
        }
        // Its start and its end reached the cloud.
        waitFor(() -> cloud.routeStore.actions("Boiler house").size() == 2);
    }

    /**
     * A phone that has none of the routes (a new install) gets the account's routes from the cloud
     * after log-in; a route edited there is changed in the cloud, a route deleted is gone there.
     */
    @Test
    public void routesComeBackFromTheCloudAfterLogInAndAreChangedAndDeletedThere() throws Exception {
        Cloud cloud = Cloud.start();
        AfterDrawerActivity activity = logInWithTwoSensors();
        createRoute(activity, "Boiler house", true, PUMP);
        createRoute(activity, "Cooling towers", false, FAN);
        waitFor(() -> cloud.routeStore.names(account()).size() == 2);
        // Installed anew, the phone holds none of the routes.
        for (Route route : DBHelper.getInstance().getAllRoutes()) {
            DBHelper.getInstance().deleteRoute(route);
        }

        AfterDrawerActivity hub = logInWithTwoSensors();
        Hub.choose(hub, 3);
        waitFor(() -> listed(hub).size() == 2);
        assertTrue(listed(hub).containsAll(Arrays.asList("Boiler house", "Cooling towers")));

        // Edit: the fan joins the Boiler house.
        AbsListView routes = hub.findViewById(R.id.list);
        routes.setItemChecked(listed(hub).indexOf("Boiler house"), true);
        settle();
        tapActionModeItem(hub, R.id.action_edit);
        tapMenuItem(hub, R.id.route_next);
        tapSensor(hub, FAN);
        tapMenuItem(hub, R.id.route_next);
        waitFor(() -> sensorsInTheCloud("Boiler house").equals(Arrays.asList(PUMP, FAN)));

        Hub.choose(hub, 3);
        waitFor(() -> listed(hub).size() == 2);
        routes = hub.findViewById(R.id.list);
        routes.setItemChecked(listed(hub).indexOf("Cooling towers"), true);
        settle();
        tapActionModeItem(hub, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cloud.routeStore.names(account()).equals(Arrays.asList("Boiler house")));
        assertEquals(Arrays.asList("Boiler house"), listed(hub));
    }

    /** A long press on a checked sensor that was not skipped offers no action and leaves its row unmarked. */
    @Test
    public void longPressOnACheckedSensorLeavesItsRowUnmarked() throws Exception {
        Hub.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        Hub.store(PUMP, "F6:E5:D4:C3:B2:A1", Hub.iAlert2Packet("PUMP 7      ", 25), null, System.currentTimeMillis());
        Route route = Route.routeWithName(null, "Boiler house", new Date(),
                new RecurrenceFrequency(1, RecurrenceFrequency.Frequency.Days, null));
        route.setRouteID("route-boiler");
        route.setRouteType("ITTRouteTypeQuickCheck");
        route.setUnitIDs(new ArrayList<>(Arrays.asList(PUMP, FAN)));
        DBHelper.getInstance().updateRoute(route);

        AfterDrawerActivity activity = Hub.startAfterLogIn();
        Hub.choose(activity, 3);
        waitFor(() -> listed(activity).size() == 1);
        AbsListView routes = activity.findViewById(R.id.list);
        routes.performItemClick(routes.getAdapter().getView(0, null, routes), 0, 0);
        settle();
        // Rows: the first header, FAN (never seen here), the second header, PUMP checked at once.
        RecyclerView status = activity.findViewById(R.id.status_list);
        status.scrollToPosition(3);
        settle();
        View pump = status.getChildAt(status.getChildCount() - 1);
        assertEquals(Arrays.asList("PUMP 7      ", " (iAlert2) "), Hub.drawnTexts(pump));
        pump.performLongClick();
        settle();

        assertEquals(activity.getColor(androidx.appcompat.R.color.primary_material_light),
                ((ColorDrawable) pump.getBackground()).getColor());
    }

    /**
     * An edited route's reminder stays in the calendar while its settings are open and then left
     * unsaved; saving them takes it out for the fresh one.
     */
    @Test
    public void reminderOfARouteLeftUnsavedStaysInTheCalendar() throws Exception {
        AfterDrawerActivity activity = editRouteWithReminder(42);
        Uri stored = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 42);

        Hub.choose(activity, 3);
        settle();
        assertFalse(shadowOf(activity.getContentResolver()).getDeletedUris().contains(stored));

        editTheRoute(activity);
        tapMenuItem(activity, R.id.route_next);
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(stored));
    }

    /** A saved reminder goes to the calendar that the phone lists as taking events. */
    @Test
    public void reminderGoesToTheCalendarThatTakesEvents() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        calendars.setResults(new Object[][]{{3L}});
        shadowOf(resolver).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        AfterDrawerActivity activity = editRouteWithReminder(42);

        tapMenuItem(activity, R.id.route_next);

        ContentValues event = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals(3L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
    }

    /**
     * Offline, with calendar access allowed: the settings of a stored weekly route whose reminder
     * is the calendar's event eventID, opened from the routes screen.
     */
    private static AfterDrawerActivity editRouteWithReminder(long eventID) {
        Hub.freshProcess();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR);
        KeyStoreController.getKeyStore().setAccountPreferences("acc-1", "Standard User", "Plant", 1);
        Route route = Route.routeWithName(null, "Boiler house", new Date(),
                new RecurrenceFrequency(1, RecurrenceFrequency.Frequency.Weeks, null));
        route.setRouteID("route-boiler");
        route.setRemind(true);
        route.setCalendarEventID(String.valueOf(eventID));
        DBHelper.getInstance().updateRoute(route);

        AfterDrawerActivity activity = Hub.startAfterLogIn();
        Hub.choose(activity, 3);
        editTheRoute(activity);
        return activity;
    }

    /** Checks the one route of the routes screen and taps edit. */
    private static void editTheRoute(AfterDrawerActivity activity) {
        waitFor(() -> listed(activity).size() == 1);
        ((AbsListView) activity.findViewById(R.id.list)).setItemChecked(0, true);
        settle();
        tapActionModeItem(activity, R.id.action_edit);
        assertNotNull(activity.findViewById(R.id.edit_route_name));
    }

    /** The sensors of the account's route named name, as the cloud lists them. */
    private static List<String> sensorsInTheCloud(String name) {
        List<String> sensors = new ArrayList<>();
        try {
            JSONArray routes = Hub.cloudGet("api/v1/account/routes/list/" + account(), account()).getJSONArray("data");
            for (int i = 0; i < routes.length(); i++) {
                if (name.equals(routes.getJSONObject(i).getString("name"))) {
                    JSONArray ids = routes.getJSONObject(i).getJSONArray("sensors");
                    for (int k = 0; k < ids.length(); k++) {
                        sensors.add(ids.getJSONObject(k).getString("id"));
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sensors;
    }

    @After
    public void closeTheHubsRoutesThreadsAndTheCloud() {
        RoutesManager.closeRoutesThreads();
        if (Cloud.current() != null) {
            Cloud.current().stop();
        }
    }

    private static final String PUMP = "A1B2C3D4E5F6";
    private static final String FAN = "A1B2C3D4E5F7";

    /**
     * The hub after log-in, with PUMP 7 in range and FAN 2 last seen an hour ago. An earlier hub
     * closes first, and with it the routes manager's threads, as at log-out.
     */
    private static AfterDrawerActivity logInWithTwoSensors() {
        RoutesManager.closeRoutesThreads();
        Hub.freshProcess();
        Hub.store(PUMP, "F6:E5:D4:C3:B2:A1", Hub.iAlert2Packet("PUMP 7      ", 25), null, System.currentTimeMillis());
        Hub.store(FAN, "F7:E5:D4:C3:B2:A1", Hub.iAlert2Packet("FAN 2       ", 25), null,
                System.currentTimeMillis() - 3_600_000L);
        return Hub.logIn("ann@plant.example", "Secret-1");
    }

    /** The account that the log-in selected. */
    private static String account() {
        return KeyStoreController.getKeyStore().getString("accountID", "");
    }

    /** Routes screen, the add button, the name and type, Next, the sensors tapped, Save. */
    private static void createRoute(AfterDrawerActivity activity, String name, boolean quick, String... sensors) {
        Hub.choose(activity, 3);
        waitFor(() -> RoutesManager.getAllRoutes() != null);
        activity.findViewById(R.id.add_route).performClick();
        settle();
        ((EditText) activity.findViewById(R.id.edit_route_name)).setText(name);
        if (quick) {
            ((Spinner) activity.findViewById(R.id.route_type_spinner)).setSelection(0);
        }
        settle();
        tapMenuItem(activity, R.id.route_next);
        for (String sensor : sensors) {
            tapSensor(activity, sensor);
        }
        tapMenuItem(activity, R.id.route_next);
    }

    /** Taps the sensor in the list of the route's sensors (AddToRouteFragment). */
    private static void tapSensor(AfterDrawerActivity activity, String sensor) {
        AbsListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (sensor.equals(row.getTag())) {
                list.performItemClick(row, i, i);
            }
        }
    }

    /** The chooser that the app started, if any, among the activities it started. */
    private static Intent chooserStarted() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The names in the routes list, top to bottom. */
    private static List<String> listed(AfterDrawerActivity activity) {
        AbsListView routes = activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; routes != null && i < routes.getAdapter().getCount(); i++) {
            names.add(((Route) routes.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps an item of the action bar's menu, as the screen's fragment made it. */
    private static void tapMenuItem(AfterDrawerActivity activity, int id) {
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    /** Taps an item of the contextual bar that a selection opened. */
    private static void tapActionModeItem(AfterDrawerActivity activity, int id) {
        ViewGroup bar = activity.findViewById(androidx.appcompat.R.id.action_context_bar);
        boolean tapped = false;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                tapped |= ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
        assertTrue(tapped);
        settle();
    }

    private static void settle() {
        for (int i = 0; i < 10; i++) {
            Hub.pause();
        }
    }

    /** Waits up to 60 s of the app's clock: the routes manager uploads its queue every 5 s. */
    private static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 120 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Hub.pause();
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    private static int iconOf(View row) {
        ImageView icon = row.findViewById(R.id.route_imageView1);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
