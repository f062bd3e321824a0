package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;

import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The search box of the device list filters the adapter's rows by the start of the device name. */
@RunWith(RobolectricTestRunner.class)
public class ScanArrayAdapterTest {

    /** Filters the adapter with the constraint and waits until the result is shown. */
    static void filter(ScanArrayAdapter adapter, String constraint) {
        boolean[] done = {false};
        adapter.getFilter().filter(constraint, count -> done[0] = true);
        Hub.waitUntil(() -> done[0]);
    }

    /** Clearing the search box brings every device back, in range and out of range. */
    @Test
    public void clearingTheSearchShowsAllDevicesAgain() {
        List<ITTPeripheral> items = new ArrayList<>();
        items.add(new ExampleListItem("", true));
        items.add(new ExampleListItem("AB0000000001", "PUMP 1", 0));
        items.add(new ExampleListItem("CD0000000002", "FAN 2", 0));
        items.add(new ExampleListItem("", false));
        items.add(new ExampleListItem("AB0000000003", "PUMP 3", 0));
        ScanArrayAdapter adapter = new ScanArrayAdapter(RuntimeEnvironment.getApplication(), items, 0, null);

        filter(adapter, "ab");
        assertEquals(4, adapter.getCount());

        filter(adapter, "");
        assertEquals(5, adapter.getCount());
        assertEquals("CD0000000002", ((ITTPeripheral) adapter.getItem(2)).getItemTitle());
        assertEquals(3, adapter.outOfRangeHeaderPosition());
    }
}
