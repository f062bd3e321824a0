package com.melvenia.iAlert.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static int iconOf(View row) {
        ImageView icon = row.findViewById(R.id.route_imageView1);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
