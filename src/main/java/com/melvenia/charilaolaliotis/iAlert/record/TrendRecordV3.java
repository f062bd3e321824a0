/*
 * Decodes the same 18-byte layout as TrendRecord, but treats the timestamp as a count of seconds
 * rather than 5-minute steps and reports a discontinuity limit of 43200 instead of 129600.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import j$.util.Objects;

import java.util.Calendar;
import java.util.Date;

public class TrendRecordV3 extends TrendRecord {

    public TrendRecordV3() {

    }

    public TrendRecordV3(byte[] bytes, int runtime, Date currentDate) {
        super(bytes, runtime, currentDate);
    }

    private static final int discontinuousLimitV3 = 43200;

    @Override
    public int discontinuousLimit(){
        return discontinuousLimitV3;
    }

    /**
     * super.equals already accepts any TrendRecord with equal hashed fields, so a V3 record can
     * equal a base TrendRecord.
     */
    @Override
    public boolean equals(Object other) {
        if (super.equals(other)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Reads the same six values through getters that the base hashCode reads directly, so a V3
        // record and an equal base record hash alike.
        return Objects.hash(getTimestamp(), getVrmsX(), getVrmsY(), getVrmsZ(), getTemperature(), getKurtosisX());
    }

    /**
     * Counts back (runtime - timestamp) seconds: runtime 10 and timestamp 7 give 3 seconds before
     * currentDate, cached as in TrendRecord.
     */
    public Date getTimestampDate() {
        if (timestampDate == null) {
            Date currentDate = getCurrentDate();
            Integer runtime = getRuntime();
            Integer timestamp = getTimestamp().intValue();
            Calendar cal = Calendar.getInstance(); // creates calendar
            cal.setTime(currentDate);
            cal.add(Calendar.SECOND, -(runtime - timestamp));
            timestampDate = cal.getTime();
        }

        return timestampDate;
    }

}
