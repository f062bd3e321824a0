// Stand-in for the outside chart library (no registry serves it): walks, in ascending order, the
// distinct x values of the points of a chain of series.
package com.rentavan.charts;

import java.util.List;
import java.util.TreeSet;

class PointCursor {

    private final Double[] steps;
    private int position;

    PointCursor(List<CartesianSeries<?>> seriesChain, boolean visibleOnly) {
        TreeSet<Double> values = new TreeSet<>();
        for (CartesianSeries<?> series : seriesChain) {
            if (visibleOnly && series.hidden) continue;
            for (InternalDataPoint point : series.data.dataPoints) {
                values.add(point.x);
            }
        }
        steps = values.toArray(new Double[0]);
    }

    boolean hasNext() {
        return position < steps.length;
    }

    Step advance() {
        return new Step(steps[position++]);
    }

    /** One x value of the walk. */
    static final class Step {
        final double x;

        Step(double x) {
            this.x = x;
        }

        /** Finds the first point of the series at or after x (its points are ordered by x). */
        Lookup lookup(CartesianSeries<?> series) {
            InternalDataPoint[] points = series.data.dataPoints;
            int low = 0;
            int high = points.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (points[middle].x < x) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return new Lookup(series, low);
        }
    }

    /** Where a step falls in one series. */
    static final class Lookup {
        final CartesianSeries<?> series;
        final int index;

        Lookup(CartesianSeries<?> series, int index) {
            this.series = series;
            this.index = index;
        }

        /** False when every point of the series lies before the step. */
        boolean isValid() {
            return index < series.data.size();
        }
    }
}
