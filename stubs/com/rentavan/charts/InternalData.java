// Stand-in for the outside chart library (no registry serves it): the points of a data adapter as
// numbers. A date counts as its milliseconds.
package com.rentavan.charts;

import java.util.Date;

final class InternalData {

    final InternalDataPoint[] dataPoints;

    InternalData(DataAdapter<?, ?> adapter) {
        int size = adapter == null ? 0 : adapter.size();
        dataPoints = new InternalDataPoint[size];
        for (int i = 0; i < size; i++) {
            Data<?, ?> point = adapter.get(i);
            Object high = point instanceof MultiValueDataPoint
                    ? ((MultiValueDataPoint<?, ?>) point).getHigh() : point.getY();
            dataPoints[i] = new InternalDataPoint(toDouble(point.getX()), toDouble(point.getY()), toDouble(high));
        }
    }

    int size() {
        return dataPoints.length;
    }

    static double toDouble(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value == null ? Double.NaN : ((Number) value).doubleValue();
    }
}
