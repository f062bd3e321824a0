// Stand-in for the outside chart library (no registry serves it): a series of points with its
// style and data adapter.
package com.rentavan.charts;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Series<T extends SeriesStyle> {

    /** The direction a series runs in. */
    public enum Orientation {
        HORIZONTAL(0), VERTICAL(1);

        private final int axisIndex;

        Orientation(int axisIndex) {
            this.axisIndex = axisIndex;
        }

        /** The index of the axis the series runs along: 0 for x, 1 for y. */
        int getAxisIndex() {
            return axisIndex;
        }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int seriesId = NEXT_ID.getAndIncrement();
    final T defaultStyle;
    T overrideStyle;
    boolean hasOverrideStyle;
    boolean hidden;
    private DataAdapter<?, ?> dataAdapter;

    Series(T defaultStyle) {
        this.defaultStyle = defaultStyle;
    }

    public T getStyle() {
        return hasOverrideStyle ? overrideStyle : defaultStyle;
    }

    public void setStyle(T style) {
        overrideStyle = style;
        hasOverrideStyle = true;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    boolean isVisible() {
        return !hidden;
    }

    int getSeriesId() {
        return seriesId;
    }

    public DataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(DataAdapter<?, ?> dataAdapter) {
        this.dataAdapter = dataAdapter;
    }
}
