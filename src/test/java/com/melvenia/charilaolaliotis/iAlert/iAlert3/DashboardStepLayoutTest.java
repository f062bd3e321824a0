package com.melvenia.charilaolaliotis.iAlert.iAlert3;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardGauge;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard.iAlert3DashboardGaugeForText;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard.iAlert3DashboardGaugeForTextWithRefresh;
import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates the dashboard pages as DashboardStepFragment.onCreateView does and looks up each view
 * by the id that configureUI reads, checking it has the type configureUI casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DashboardStepLayoutTest {

    private View inflate(int layout) {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        return LayoutInflater.from(context).inflate(layout, new FrameLayout(context), false);
    }

    private static void assertType(Class<?> type, View page, int id) {
        View view = page.findViewById(id);
        assertTrue(page.getResources().getResourceEntryName(id) + " is " + view, type.isInstance(view));
    }

    /** iAlert3 step 1 (OHS step 2): velocity, temperature, run time and run speed. */
    @Test
    public void velocityPageHoldsTheGaugesAndTabletRows() {
        View page = inflate(R.layout.fragment_dashboard_ialert3_screen1);

        for (int id : new int[]{R.id.arcview1, R.id.arcview2, R.id.arcview3, R.id.arcview4, R.id.arcview5}) {
            assertType(DashboardGauge.class, page, id);
        }
        assertType(iAlert3DashboardGaugeForTextWithRefresh.class, page, R.id.arcview6);
        assertType(LinearLayout.class, page, R.id.dash_gauges);
        assertType(LinearLayout.class, page, R.id.row1);
        assertType(LinearLayout.class, page, R.id.row2);
    }

    /** iAlert3 step 2 (OHS step 3): Grms and flux as text gauges, run time and run speed. */
    @Test
    public void accelerationPageHoldsTextGauges() {
        View page = inflate(R.layout.fragment_dashboard_ialert3_screen2);

        for (int id : new int[]{R.id.arcview1, R.id.arcview2, R.id.arcview3, R.id.arcview4}) {
            assertType(iAlert3DashboardGaugeForText.class, page, id);
        }
        assertType(DashboardGauge.class, page, R.id.arcview5);
        assertType(iAlert3DashboardGaugeForTextWithRefresh.class, page, R.id.arcview6);
        assertType(LinearLayout.class, page, R.id.dash_gauges);
    }

    /** iAlert3 step 3 (bands) and OHS step 1 (oil) share four plain gauges. */
    @Test
    public void bandAndOilPageHoldsFourGauges() {
        View page = inflate(R.layout.fragment_dashboard_ialert3_screen3);

        for (int id : new int[]{R.id.arcview1, R.id.arcview2, R.id.arcview3, R.id.arcview4}) {
            assertType(DashboardGauge.class, page, id);
        }
        assertType(LinearLayout.class, page, R.id.row2);
    }
}
