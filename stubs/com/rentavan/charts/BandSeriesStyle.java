// Stand-in for the outside chart library (no registry serves it): the look of a band series, the
// area between its low and high lines.
package com.rentavan.charts;

public class BandSeriesStyle extends SeriesStyle {

    private int areaColorNormal;
    private int areaColorInverted;
    private boolean fillShown;
    private int lineColorHigh;
    private int lineColorLow;
    private float lineWidth = 1f;

    public void setAreaColorNormal(int areaColorNormal) {
        this.areaColorNormal = areaColorNormal;
    }

    public int getAreaColorNormal() {
        return areaColorNormal;
    }

    /** The colour where the high line runs below the low line. */
    public void setAreaColorInverted(int areaColorInverted) {
        this.areaColorInverted = areaColorInverted;
    }

    public void setFillShown(boolean fillShown) {
        this.fillShown = fillShown;
    }

    public void setLineColorHigh(int lineColorHigh) {
        this.lineColorHigh = lineColorHigh;
    }

    public int getLineColorHigh() {
        return lineColorHigh;
    }

    public void setLineColorLow(int lineColorLow) {
        this.lineColorLow = lineColorLow;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    int getAreaColorInverted() {
        return areaColorInverted;
    }

    boolean isFillShown() {
        return fillShown;
    }

    int getLineColorLow() {
        return lineColorLow;
    }

    float getLineWidth() {
        return lineWidth;
    }
}
