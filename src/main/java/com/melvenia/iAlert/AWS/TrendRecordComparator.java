package com.melvenia.iAlert.AWS;

import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders by timestamp ascending, but records within the same whole second compare equal, e.g. stamps at
 * 200 ms and 900 ms.
 */
public class TrendRecordComparator implements Comparator<TrendRecord> {
    @Override
    public int compare(TrendRecord t, TrendRecord tt) {
        Date tDate = t.getTimestampDate();
        Date ttdate = tt.getTimestampDate();

        if (tDate.getTime()/1000 == ttdate.getTime()/1000){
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
