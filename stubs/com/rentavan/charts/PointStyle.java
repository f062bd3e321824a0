// Stand-in for the outside chart library (no registry serves it): the look of the point markers
// of a line series. Markers are off until shown; below the baseline they keep their colours.
package com.rentavan.charts;

public class PointStyle {

    private boolean pointsShown;
    private float radius = 3f;
    private float innerRadius;
    private int color;
    private int innerColor;

    public void setPointsShown(boolean pointsShown) {
        this.pointsShown = pointsShown;
    }

    public boolean arePointsShown() {
        return pointsShown;
    }

    public float getRadius() {
        return radius;
    }

    public float getInnerRadius() {
        return innerRadius;
    }

    public int getColor() {
        return color;
    }

    public int getInnerColor() {
        return innerColor;
    }

    public int getColorBelowBaseline() {
        return color;
    }

    public int getInnerColorBelowBaseline() {
        return innerColor;
    }
}
