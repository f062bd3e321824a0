// Stand-in for the outside chart library (no registry serves it): a point with one x and one y.
package com.rentavan.charts;

public class DataPoint<X, Y> implements Data<X, Y> {

    private final X x;
    private final Y y;

    public DataPoint(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public X getX() {
        return x;
    }

    @Override
    public Y getY() {
        return y;
    }
}
