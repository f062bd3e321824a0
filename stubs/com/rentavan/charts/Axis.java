// Stand-in for the outside chart library (no registry serves it): an axis of a chart, with its
// title, style, label format and ranges. T is the type of its values, U the type of the step
// between its labels. It has no touch handling, so the gesture settings are taken and ignored, and
// the range it shows stays as requested when data change.
package com.rentavan.charts;

import java.text.Format;

public abstract class Axis<T, U> {

    /** Which side of the plot area the axis is drawn on: NORMAL is left or bottom. */
    public enum Position { NORMAL, REVERSE }

    ShinobiChart chart;
    private String title;
    private AxisStyle style = new AxisStyle();
    private Position position = Position.NORMAL;
    Format labelFormat;
    private NumberRange defaultRange;
    private NumberRange displayedRange;
    private double rangePaddingLow;
    private double rangePaddingHigh;

    Axis(Format labelFormat) {
        this.labelFormat = labelFormat;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    public AxisStyle getStyle() {
        return style;
    }

    public void setStyle(AxisStyle style) {
        this.style = style;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    Position getPosition() {
        return position;
    }

    public void setLabelFormat(Format labelFormat) {
        this.labelFormat = labelFormat;
    }

    /** The label of a value of this axis. */
    abstract String formatLabel(double value);

    /** Widens the range shown without a default or requested range, below the data. */
    public void setRangePaddingLow(double padding) {
        rangePaddingLow = padding;
    }

    /** Widens the range shown without a default or requested range, above the data. */
    public void setRangePaddingHigh(double padding) {
        rangePaddingHigh = padding;
    }

    /** The range shown until another one is requested. */
    public void setDefaultRange(NumberRange range) {
        defaultRange = range;
        redraw();
    }

    public void requestCurrentDisplayedRange(double minimum, double maximum) {
        displayedRange = new NumberRange(minimum, maximum);
        redraw();
    }

    /**
     * The range of the values of the shown series on this axis; NaN at both ends when they have
     * none.
     */
    public NumberRange getDataRange() {
        NumberRange range = new NumberRange(Double.NaN, Double.NaN);
        if (chart == null) return range;
        for (CartesianSeries<?> series : chart.cartesianSeries()) {
            if (series.isHidden()) continue;
            series.reloadData();
            for (InternalDataPoint point : series.data.dataPoints) {
                if (series.xAxis == this) {
                    range.extendToInclude(point.x);
                }
                if (series.yAxis == this) {
                    range.extendToInclude(point.y);
                    range.extendToInclude(point.high);
                }
            }
        }
        return range;
    }

    /**
     * The range shown: the requested one, else the default one, else the data range widened by the
     * padding, else 0 to 1.
     */
    public NumberRange getVisibleRange() {
        if (displayedRange != null) return displayedRange;
        if (defaultRange != null) return defaultRange;
        NumberRange data = getDataRange();
        if (Double.isNaN(data.getSpan())) return new NumberRange(0d, 1d);
        return new NumberRange(data.getMinimum() - rangePaddingLow, data.getMaximum() + rangePaddingHigh);
    }

    public void enableGestureZooming(boolean enable) {
    }

    public void enableGesturePanning(boolean enable) {
    }

    public void enableMomentumPanning(boolean enable) {
    }

    public void enableBouncingAtLimits(boolean enable) {
    }

    public void setCurrentDisplayedRangePreservedOnUpdate(boolean preserved) {
    }

    public void setTickMarkClippingModeLow(TickMark.ClippingMode mode) {
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
    }

    public void setExpectedLongestLabel(String label) {
    }

    private void redraw() {
        if (chart != null) chart.redrawChart();
    }
}
