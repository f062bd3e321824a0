/*
 * Compares element 0 of each entry as a double, smaller first. Entries with equal timestamps
 * compare equal, and an entry whose first element is not a Number throws ClassCastException.
 */
package com.melvenia.iAlert.AWS;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Orders the [timestamp, value] entries of one AWS trend series by timestamp ascending, so that
 * every series of a response lines up index by index with the "t" series.
 */
public class AwsTrendsDataComparator implements Comparator<ArrayList> {
    @Override
    public int compare(ArrayList t, ArrayList tt) {
        return Double.compare(((Number) t.get(0)).doubleValue(), ((Number) tt.get(0)).doubleValue());
    }
}
