// Stand-in for the outside chart library (no registry serves it): a point with a low and a high
// value, as a band series draws it. Its y is the low value.
package com.rentavan.charts;

public class MultiValueDataPoint<X, Y> extends DataPoint<X, Y> {

    private final Y high;

    public MultiValueDataPoint(X x, Y low, Y high) {
        super(x, low);
        this.high = high;
    }

    public Y getLow() {
        return getY();
    }

    public Y getHigh() {
        return high;
    }
}
