/*
 * Report record whose getTimestampDate counts each unit of runtime minus timestamp as one second
 * instead of 300; construction and serialisation come from ReportRecord.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.util.Calendar;
import java.util.Date;

public class ReportRecordV3 extends ReportRecord {
    public ReportRecordV3() {
        super();
    }

    public ReportRecordV3(byte[] bytes, int features, Date timestamp) {
        super(bytes, features, timestamp);
    }



    @Override
    public Date getTimestampDate() {
        if (this.timestampDate == null) {

            Date currentDate = this.getCurrentDate();
            Integer runtime = this.getRuntime();

            Integer timestamp = this.getTimestamp().intValue();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // With runtime 10 and timestamp 4, the date is 6 seconds before the current date; the
            // result is cached in the inherited field.
            int secondsAgo = (runtime - timestamp);
            calendar.add(Calendar.SECOND, -secondsAgo);
            this.timestampDate = calendar.getTime();
        }
        return this.timestampDate;
    }
}
