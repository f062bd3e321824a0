/*
 * A dashboard gauge view that draws nothing: onDraw is overridden with an empty body and never
 * calls the parent, so the canvas stays blank.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardGauge;

public class DashboardGaugeEmpty extends DashboardGauge {
    public DashboardGaugeEmpty(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardGaugeEmpty(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {

    }
}
