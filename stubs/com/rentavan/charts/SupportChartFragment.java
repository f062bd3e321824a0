// Stand-in for the outside chart library (no registry serves it): a fragment whose view is a
// ChartView.
package com.rentavan.charts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportChartFragment extends Fragment {

    private ChartView chartView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chartView = new ChartView(inflater.getContext());
        return chartView;
    }

    /** The chart, or null before the view is created. */
    public ShinobiChart getShinobiChart() {
        return chartView == null ? null : chartView.getShinobiChart();
    }
}
