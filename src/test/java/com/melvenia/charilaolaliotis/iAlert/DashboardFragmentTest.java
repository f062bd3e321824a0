/*
 * Opens the dashboard of stored sensors from the scan list and reads the texts that their gauges
 * draw. The first test stores an iAlert2 advertisement from Hub. The second builds a pressure
 * sensor packet by hand, stores it with thresholds, and checks both the reading and the lower end
 * of the scale.
 */
package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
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
        // Worked example: 25 * 9 / 5 + 32 = 77.0.
        Hub.assertDraws(view, R.id.arcview4, "77.0");
        // The 12 hours come from the packet's last byte, as set in Hub.iAlert2Packet.
        Hub.assertDraws(view, R.id.arcview5, "12");
    }

    /**
     * A pressure sensor reading 5 psi, below its warning-low threshold of 10 psi (the other thresholds off): the
     * scale starts 10% below the reading, so the needle is on it.
     */
    @Test
    public void pressureBelowItsLowThresholdStaysOnTheScale() {
        byte[] packet = new byte[20];
        packet[0] = 1;
        // The tag fills nine bytes of six-bit characters, starting at byte 1.
        System.arraycopy(Hub.sixBit("TANK 2      "), 0, packet, 1, 9);
        packet[13] = 5;                     // 5 psi, in 1/256 psi, little endian
        // Temperature 25 C, stored with the +41 offset that Hub.iAlert2Packet also uses.
        packet[16] = (byte) (25 + 41);
        packet[17] = 16;
        long seen = System.currentTimeMillis() - 3_600_000L;
        Hub.store("B1B2C3D4E5F7", "F7:E5:D4:C3:B2:B1", packet, null, seen);
        // The same bytes, time and address are also recorded as a pressure advertisement.
        DBHelper.getInstance().addPressureAdvPackAsByteArray("B1B2C3D4E5F7", seen, "F7:E5:D4:C3:B2:B1", packet);
        // alarm high, warning high, alarm low (pressure, temperature; the extremes mean off), warning low 10 psi
        byte[] thresholds = {0x7F, -1, 0x7F, -1, 0x7F, -1, 0x7F, -1, -128, 0, -128, 0, 0, 10, -128, 0};
        DBHelper.getInstance().updatePressureSensorThresholds("B1B2C3D4E5F7",
                PressureSensorThresholds.thresholdsWithData(thresholds, "B1B2C3D4E5F7"));
        AfterDrawerActivity activity = Hub.startAfterLogIn();

        Hub.open(activity, "TANK 2");

        View view = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        Hub.assertDraws(view, R.id.arcview_pressure, "5.00");
        // The scale's lower end: 5 psi less 10% is 4.50.
        Hub.assertDraws(view, R.id.arcview_pressure, "4.50");
    }
}
