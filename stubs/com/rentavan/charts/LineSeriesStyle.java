// Stand-in for the outside chart library (no registry serves it): the look of a line series.
// Below the baseline the line and area keep the colours set for above it, and a gradient fill is
// drawn flat.
package com.rentavan.charts;

public class LineSeriesStyle extends SeriesStyle {

    private FillStyle fillStyle = FillStyle.NONE;
    private int lineColor;
    private float lineWidth = 1f;
    private int areaColor;
    private int areaColorBelowBaseline;
    private int areaLineColor;
    private float areaLineWidth = 1f;
    private final PointStyle pointStyle = new PointStyle();
    private final PointStyle selectedPointStyle = new PointStyle();

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getLineColorBelowBaseline() {
        return lineColor;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isLineShown() {
        // Always true, with no setter in this stub; the library's style can hide the line through
        // setLineShown.
        return true;
    }

    public void setAreaColor(int areaColor) {
        this.areaColor = areaColor;
    }

    public int getAreaColor() {
        return areaColor;
    }

    public int getAreaColorGradient() {
        // Gives the area colour, unlike the library's style, which keeps a gradient colour set
        // through setAreaColorGradient.
        return areaColor;
    }

    public void setAreaColorBelowBaseline(int areaColorBelowBaseline) {
        this.areaColorBelowBaseline = areaColorBelowBaseline;
    }

    public int getAreaColorBelowBaseline() {
        return areaColorBelowBaseline;
    }

    public int getAreaColorGradientBelowBaseline() {
        return areaColorBelowBaseline;
    }

    public void setAreaLineColor(int areaLineColor) {
        this.areaLineColor = areaLineColor;
    }

    public int getAreaLineColor() {
        return areaLineColor;
    }

    public int getAreaLineColorBelowBaseline() {
        return areaLineColor;
    }

    public void setAreaLineWidth(float areaLineWidth) {
        this.areaLineWidth = areaLineWidth;
    }

    public float getAreaLineWidth() {
        return areaLineWidth;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public PointStyle getSelectedPointStyle() {
        return selectedPointStyle;
    }
}
