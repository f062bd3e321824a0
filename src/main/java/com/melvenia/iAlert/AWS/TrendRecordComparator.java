package com.melvenia.iAlert.AWS;

import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders by timestamp ascending, but records less than 1000 ms apart compare equal, e.g. stamps at
 * 200 ms and 900 ms.
 */
public class TrendRecordComparator implements Comparator<TrendRecord> {
    @Override
    public int compare(TrendRecord t, TrendRecord tt) {
        Date tDate = t.getTimestampDate();
        Date ttdate = tt.getTimestampDate();

        if (Math.abs((tDate.getTime()-ttdate.getTime())/1000.0)<1.0){
            return 0;
        }else{
            if (tDate.getTime() < ttdate.getTime()){
                return -1;
            }else{
                return 1;
            }
        }

    }
}
