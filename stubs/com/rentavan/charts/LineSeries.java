// Stand-in for the outside chart library (no registry serves it): a series drawn as a line through
// its points, laid out by LineSeriesLayout and drawn by LineSeriesRenderer.
package com.rentavan.charts;

public class LineSeries extends CartesianSeries<LineSeriesStyle> {

    public LineSeries() {
        super(new LineSeriesStyle());
        renderer = new LineSeriesRenderer(this);
        layout = new LineSeriesLayout(this);
    }

    /** Whether the series fills against the series beneath it; never, as none is stacked. */
    boolean isBandSeries() {
        return next() != null;
    }
}
