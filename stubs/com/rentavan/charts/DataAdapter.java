// Stand-in for the outside chart library (no registry serves it): the points a series shows.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

public abstract class DataAdapter<X, Y> {

    final List<Data<X, Y>> points = new ArrayList<>();

    public int size() {
        return points.size();
    }

    public Data<X, Y> get(int index) {
        return points.get(index);
    }
}
