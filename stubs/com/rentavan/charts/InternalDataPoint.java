// Stand-in for the outside chart library (no registry serves it): a series point as numbers, with
// the coordinates the layout computes for drawing.
package com.rentavan.charts;

class InternalDataPoint {

    final double x;
    final double y;
    /** The high value of a band point; y for a single-value point. */
    final double high;
    double screenX;
    double screenY;
    /** Never set: the stand-in has no point selection. */
    boolean selected;

    InternalDataPoint(double x, double y, double high) {
        this.x = x;
        this.y = y;
        this.high = high;
        this.screenX = x;
        this.screenY = y;
    }
}
