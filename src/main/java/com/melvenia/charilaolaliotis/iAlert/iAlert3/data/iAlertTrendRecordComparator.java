package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;

import java.util.Comparator;
import java.util.Date;

public class iAlertTrendRecordComparator implements Comparator<iAlertTrendRecord> {
    @Override
    public int compare(iAlertTrendRecord o1, iAlertTrendRecord o2) {
        Date date1 = o1.getTimestampDate();
        Date date2 = o2.getTimestampDate();
        long date1Time = date1.getTime();
        long date2Time = date2.getTime();
        // Timestamps within the same whole second compare as equal, e.g. 1500 ms and 1000 ms.
        // A null timestamp date throws NullPointerException.
        if (date1Time / 1000 == date2Time / 1000)
            return 0;

        return date1Time < date2Time ? -1 : 1;
    }
}
