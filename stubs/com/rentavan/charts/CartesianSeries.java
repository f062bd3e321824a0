// Stand-in for the outside chart library (no registry serves it): a series drawn against an x and
// a y axis. Each series stands alone: the stand-in stacks none, so no series follows another in a
// chain, and every baseline is zero.
package com.rentavan.charts;

public abstract class CartesianSeries<T extends SeriesStyle> extends Series<T> {

    /** Gives the value a series' fill and colours are measured from. */
    interface BaselineCalculator {
        double computeBaseline(CartesianSeries<?> series);
    }

    final Orientation orientation = Orientation.HORIZONTAL;
    final BaselineCalculator baselineCalculator = series -> 0;
    InternalData data = new InternalData(null);
    SeriesRenderer<?> renderer;
    SeriesLayout layout;
    Axis<?, ?> xAxis;
    Axis<?, ?> yAxis;

    CartesianSeries(T defaultStyle) {
        super(defaultStyle);
    }

    /** Crosshair is taken and ignored: the stand-in has no touch handling. */
    public void setCrosshairEnabled(boolean enabled) {
    }

    /** The series beneath this one in a stack; none, as the stand-in stacks no series. */
    CartesianSeries<?> next() {
        return null;
    }

    /** Reads the points of the data adapter again. */
    void reloadData() {
        data = new InternalData(getDataAdapter());
    }
}
