// Stand-in for the outside chart library (no registry serves it): the colours behind a chart: the
// whole view, the canvas inside its border, and the plot area inside the axes.
package com.rentavan.charts;

import android.graphics.Color;

public class ChartStyle {

    private int backgroundColor = Color.WHITE;
    private int canvasBackgroundColor = Color.WHITE;
    private int plotAreaBackgroundColor = Color.WHITE;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setCanvasBackgroundColor(int canvasBackgroundColor) {
        this.canvasBackgroundColor = canvasBackgroundColor;
    }

    public void setPlotAreaBackgroundColor(int plotAreaBackgroundColor) {
        this.plotAreaBackgroundColor = plotAreaBackgroundColor;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    int getCanvasBackgroundColor() {
        return canvasBackgroundColor;
    }

    int getPlotAreaBackgroundColor() {
        return plotAreaBackgroundColor;
    }
}
