// Stand-in for the outside chart library (no registry serves it): an axis of dates, whose values
// are milliseconds. U, the step between labels, is a length of time in milliseconds.
package com.rentavan.charts;

import java.text.DateFormat;
import java.util.Date;

public class DateTimeAxis extends Axis<Date, Long> {

    public DateTimeAxis() {
        super(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));
    }

    @Override
    String formatLabel(double value) {
        return labelFormat.format(new Date((long) value));
    }
}
