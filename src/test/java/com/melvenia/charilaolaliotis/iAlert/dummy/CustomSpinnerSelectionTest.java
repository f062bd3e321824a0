/*
 * Checks that CustomSpinnerSelection reports choosing the entry that is already selected, which a
 * plain AdapterView does not. It also checks that the report comes on a later main-looper turn
 * rather than inside setSelection.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomSpinnerSelectionTest {

    @Test
    public void choosingTheSelectedEntryAgainIsReportedAfterwardsAsASelectionIs() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        // The spinner sits on an AppCompat-themed wrapper of the application and is attached as an
        // activity's content view before any selection is made.
        CustomSpinnerSelection spinner = new CustomSpinnerSelection(context);
        spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                new String[]{"Quick", "Pfizer", "Traditional"}));
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(spinner);
        // Positions the listener receives, in order.
        final List<Integer> selections = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selections.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinner.setSelection(1);
        // Flushing the first selection's queued callbacks makes before count everything so far, so
        // only the repeat is measured after it.
        shadowOf(Looper.getMainLooper()).idle();
        int before = selections.size();

        spinner.setSelection(1);
        // not from inside setSelection, where a screen's listeners may find it half built
        assertEquals(before, selections.size());
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one more report after idling, and it is position 1.
        assertEquals(before + 1, selections.size());
        assertEquals(Integer.valueOf(1), selections.get(selections.size() - 1));
    }
}
