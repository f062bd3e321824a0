package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard of an iAlert2 sensor, opened from the scan list, shows its last packet on the gauges. */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Before
    public void freshProcess() {
        Hub.freshProcess();
    }

    @Test
    public void gaugesShowTheStoredPacketOfASensorOutOfRange() {
        Hub.store("A1B2C3D4E5F6", "F6:E5:D4:C3:B2:A1", Hub.iAlert2Packet("PUMP 7      ", 25), null,
                System.currentTimeMillis() - 3_600_000L);
        AfterDrawerActivity activity = Hub.startAfterLogIn();

        Hub.open(activity, "PUMP 7");

        Fragment dashboard = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(dashboard instanceof DashboardFragment);
        View view = dashboard.getView();
        assertEquals("PUMP 7", ((TextView) view.findViewById(R.id.devicetext)).getText().toString());
        // English units by default. Revision 5: x and y are counts / 624 - 0.01 ips, z counts / 548
        // - 0.014; 25 C is 77 F; no stored counters, so the run time is the packet's hours.
        Hub.assertDraws(view, R.id.arcview1, "0.57");
        Hub.assertDraws(view, R.id.arcview2, "0.61");
        Hub.assertDraws(view, R.id.arcview3, "0.50");
        Hub.assertDraws(view, R.id.arcview4, "77.0");
        Hub.assertDraws(view, R.id.arcview5, "12");
    }
}
