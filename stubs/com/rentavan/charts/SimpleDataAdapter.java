// Stand-in for the outside chart library (no registry serves it): a data adapter filled by hand.
package com.rentavan.charts;

import java.util.Collection;

public class SimpleDataAdapter<X, Y> extends DataAdapter<X, Y> {

    public void add(Data<X, Y> point) {
        points.add(point);
    }

    /** Takes raw points too, as the callers build some lists of raw DataPoint. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addAll(Collection<? extends Data> newPoints) {
        for (Data point : newPoints) {
            points.add(point);
        }
    }
}
