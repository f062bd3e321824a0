// Stand-in for the outside chart library (no registry serves it): one point of a series.
package com.rentavan.charts;

public interface Data<X, Y> {

    X getX();

    Y getY();
}
