/*
 * Checks the hub's drawer. After log-in it lists the log-in menu, and choosing an item swaps the
 * content fragment. With a sensor open it lists the sensor menu, and one item leads back to the
 * scan list, which brings the log-in menu back. Each test starts from freshProcess so that
 * singletons from earlier tests do not leak in.
 */
package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvenia.iAlert.faq.FAQFragment;
import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The hub, started as MainActivity.startDrawer starts it after log-in. */
@RunWith(RobolectricTestRunner.class)
public class AfterDrawerActivityTest {

    @Before
    public void freshProcess() {
        // Clears the static singletons that Robolectric keeps between tests.
        Hub.freshProcess();
    }

    private static void assertDrawerShows(AfterDrawerActivity activity, int menuArray) {
        ListView drawer = activity.findViewById(R.id.drawer_list);
        String[] menu = activity.getResources().getStringArray(menuArray);
        // The adapter count covers the whole menu. The title loop below covers only the rows laid
        // out, which may be fewer.
        assertEquals(menu.length, drawer.getAdapter().getCount());
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.drawer_item_title);
            assertEquals(menu[i], title.getText().toString());
        }
    }

    /** Whether the action bar shows the Save item, which the hub has no use for. */
    private static boolean showsSave(AfterDrawerActivity activity) {
        // Looks up Save in the toolbar's menu and reads whether it is visible.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_save).isVisible();
    }

    @Test
    public void drawerShowsTheLoggedInMenuAndItsItemOpensTheScreen() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScanFragment);
        assertDrawerShows(activity, R.array.loginmenus);
        assertFalse(showsSave(activity));

        // Position 1 of the log-in menu opens the FAQ screen.
        Hub.choose(activity, 1);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FAQFragment);
        assertEquals(activity.getString(R.string.help_faq_title), activity.actionBarTitle.getText().toString());
        assertFalse(showsSave(activity));
    }

    /** With a sensor open the drawer holds the sensor menu, whose positions drawerSelected follows. */
    @Test
    public void sensorMenuLeadsBackToTheScanList() {
        // Tag padded to the twelve characters sixBit reads. The sensor is stored as seen an hour
        // ago, so the list takes it from the database.
        Hub.store("A1B2C3D4E5F6", "F6:E5:D4:C3:B2:A1", Hub.iAlert2Packet("PUMP 7      ", 25), null,
                System.currentTimeMillis() - 3_600_000L);
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        Hub.open(activity, "PUMP 7");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardFragment);
        assertDrawerShows(activity, R.array.menus);

        // Position 6 of the sensor menu returns to the scan list.
        Hub.choose(activity, 6);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScanFragment);
        assertEquals(activity.getString(R.string.scan_device_caps), activity.actionBarTitle.getText().toString());
        assertDrawerShows(activity, R.array.loginmenus);
    }
}
