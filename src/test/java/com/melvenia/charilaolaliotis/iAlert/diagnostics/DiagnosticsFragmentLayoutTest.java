package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The diagnostics screen's layout, inflated with the app theme as DiagnosticsFragment.onCreateView does, holds the
 * two lists that the fragment looks up by id and fills: the FFT dates across the top, the diagnostics rows below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DiagnosticsFragmentLayoutTest {

    @Test
    public void layoutHoldsTheDatesListAboveTheDiagnosticsList() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));

        View view = inflater.inflate(R.layout.fragment_diagnostics, content, false);
        content.addView(view);

        View dates = view.findViewById(R.id.ffts_dates_list);
        View information = view.findViewById(R.id.diagnostics_information_list);
        assertTrue(dates instanceof RecyclerView);
        assertTrue(information instanceof RecyclerView);
        ((RecyclerView) dates).setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        ((RecyclerView) information).setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);

        assertTrue(dates.getBottom() <= information.getTop());
        assertEquals(800, information.getBottom());
    }
}
