/*
 * Reads element 0 of each entry as a Number and compares with the arguments swapped, so larger
 * timestamps come first; integer and decimal values mix through doubleValue.
 */
package com.melvenia.iAlert.AWS;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders the [timestamp, ..., record_ts, type] entries of an AWS FFT/TWF timeline newest first,
 * as UIFFTRecordComparator orders FFT records.
 */
public class AwsFFTTWFTimelineDataComparator implements Comparator<ArrayList> {
    @Override
    public int compare(ArrayList t, ArrayList tt) {
        return Double.compare(((Number) tt.get(0)).doubleValue(), ((Number) t.get(0)).doubleValue());
    }
}
