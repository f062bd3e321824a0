// Stand-in for the outside chart library (no registry serves it): the layout that holds a chart.
// The stand-in keeps no GL surface or thread, so the lifecycle calls have nothing to pause or
// release.
package com.rentavan.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ChartView extends FrameLayout {

    private final ShinobiChart chart;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chart = new ShinobiChart(context);
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
