// Stand-in for the outside chart library (no registry serves it): an axis of numbers.
package com.rentavan.charts;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NumberAxis extends Axis<Double, Double> {

    public NumberAxis() {
        super(new DecimalFormat("0.##"));
    }

    public NumberFormat getLabelFormat() {
        return (NumberFormat) labelFormat;
    }

    @Override
    String formatLabel(double value) {
        return labelFormat.format(value);
    }
}
