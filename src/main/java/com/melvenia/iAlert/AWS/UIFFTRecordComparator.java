/*
 * Sorts iAlertUIFFTRecord newest first: a larger timestamp compares as smaller, so timestamps 5
 * and 9 order as 9, then 5.
 */
package com.melvenia.iAlert.AWS;

import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;

import java.util.Comparator;

public class UIFFTRecordComparator implements Comparator<iAlertUIFFTRecord> {
    @Override
    public int compare(iAlertUIFFTRecord t, iAlertUIFFTRecord tt) {
        if (t.getTimestamp() < tt.getTimestamp()){
            return 1;
        }else if (t.getTimestamp() > tt.getTimestamp()){
            return -1;
        }
        return 0;
    }
}
