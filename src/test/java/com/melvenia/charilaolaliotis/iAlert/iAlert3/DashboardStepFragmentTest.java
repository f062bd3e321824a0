/*
 * Builds a stored iAlert3 advertising and response packet pair and opens that sensor's dashboard
 * through the hub after log-in. It then checks that the first DashboardStepFragment page draws the
 * three vibration axes, the temperature and the run time from those bytes. The advertising and
 * response helpers lay out the little-endian fields that the dashboard parses. The Before hook
 * resets Hub's process state, so each test starts from the same fresh state.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.DashboardFragment;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard of an iAlert3 sensor, opened from the scan list, pages its packet through
 * DashboardStepFragment; the first page shows vibration, temperature and run time.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardStepFragmentTest {

    @Before
    public void freshProcess() {
        Hub.freshProcess();
    }

    /**
     * Writes the low byte first and the next byte second. A value above 0xFFFF loses its high
     * bits, and 0xFFFF writes two 0xFF bytes.
     */
    private static void putShort(byte[] bytes, int position, int value) {
        bytes[position] = (byte) value;
        bytes[position + 1] = (byte) (value >> 8);
    }

    /** Advertising part: revision 10, tag, battery, type 8 (iAlert3 with flux), hours running (little endian). */
    static byte[] advertising(String tag, int hours) {
        byte[] packet = new byte[20];
        packet[0] = 10;
        // Nine bytes of the six-bit tag fill bytes 1 to 9, which is room for exactly twelve
        // characters.
        System.arraycopy(Hub.sixBit(tag), 0, packet, 1, 9);
        putShort(packet, 12, 0xFFFF);       // flux not measured
        packet[16] = (byte) 150;
        packet[17] = 8;
        putShort(packet, 18, hours);
        return packet;
    }

    /** Response part: vrms x/y/z in counts (1289 per ips), temperature in C, the MAC. */
    static byte[] response(int x, int y, int z, int temperature) {
        byte[] packet = new byte[27];
        putShort(packet, 0, x);
        putShort(packet, 2, y);
        putShort(packet, 4, z);
        packet[20] = (byte) temperature;
        byte[] mac = {(byte) 0xC1, 0x22, 0x33, 0x44, 0x55, 0x66};
        System.arraycopy(mac, 0, packet, 21, 6);
        return packet;
    }

    @Test
    public void firstPageShowsTheStoredPacketOfASensorOutOfRange() {
        // The last-seen time is one hour back, which is the out-of-range case the test name
        // describes, so the dashboard has to draw from the stored packet.
        Hub.store("C16622334455", "55:44:33:22:66:C1", advertising("FAN 3       ", 40), response(1289, 2578, 645, 25),
                System.currentTimeMillis() - 3_600_000L);
        AfterDrawerActivity activity = Hub.startAfterLogIn();

        // Opens the sensor by its trimmed tag, and the devicetext check below also expects the tag
        // without padding.
        Hub.open(activity, "FAN 3");

        Fragment dashboard = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(dashboard instanceof DashboardFragment);
        assertEquals("FAN 3", ((TextView) dashboard.getView().findViewById(R.id.devicetext)).getText().toString());
        Fragment page = dashboard.getChildFragmentManager().getFragments().get(0);
        assertTrue(page instanceof DashboardStepFragment);
        View view = page.getView();
        // English units by default: 1289 counts are 1 ips; 25 C is 77 F; the run time is the packet's hours.
        Hub.assertDraws(view, R.id.arcview1, "0.50");
        Hub.assertDraws(view, R.id.arcview2, "2.00");
        Hub.assertDraws(view, R.id.arcview3, "1.00");
        // 25 × 9/5 + 32 = 77, drawn with one decimal place.
        Hub.assertDraws(view, R.id.arcview4, "77.0");
        // 40 is the hours value written at bytes 18 and 19 of the advertising packet.
        Hub.assertDraws(view, R.id.arcview5, "40");
    }
}
