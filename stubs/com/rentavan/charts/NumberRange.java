// Stand-in for the outside chart library (no registry serves it): a closed range of numbers. A
// range of no values has NaN at both ends.
package com.rentavan.charts;

public class NumberRange {

    private double minimum;
    private double maximum;

    public NumberRange(Double minimum, Double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public double getSpan() {
        return maximum - minimum;
    }

    /** Widens the range so that it holds value; NaN values are left out. */
    void extendToInclude(double value) {
        if (Double.isNaN(value)) return;
        if (Double.isNaN(minimum) || value < minimum) minimum = value;
        if (Double.isNaN(maximum) || value > maximum) maximum = value;
    }
}
