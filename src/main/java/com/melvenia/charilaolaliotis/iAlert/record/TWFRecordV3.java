/*
 * Time waveform record whose getTimestampDate counts each unit of runtime minus timestamp as one
 * second rather than 300. Its constructors pass through to TWFRecord unchanged, including the AWS
 * overload that presets the date.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TWFRecordV3 extends TWFRecord {
    public TWFRecordV3(ArrayList<Double> datatX, ArrayList<Double> datatY, ArrayList<Double> datatZ, int timestamp, int runtime, Date currentDate) {
        super(datatX, datatY, datatZ, timestamp, runtime, currentDate);
    }

    public TWFRecordV3(byte[] bytes, int features, Date timestamp) {
        super(bytes, features, timestamp);
    }

    public TWFRecordV3(ArrayList<Double> datatX, ArrayList<Double> datatY, ArrayList<Double> datatZ, int timestamp, long timestampFromAws, Date currentDate) {
        super(datatX, datatY, datatZ, timestamp, timestampFromAws, currentDate);
    }



    @Override
    public Date getTimestampDate() {
        if (this.timestampDate == null) {

            Date currentDate = this.getCurrentDate();
            Integer runtime = this.getRuntime();

            Integer timestamp = this.getTimestamp().intValue();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // With runtime 10 and timestamp 4, the date is 6 seconds before the current date;
            // records built by the AWS constructor skip this because their date is already set.
            int secondsAgo = (runtime - timestamp);
            calendar.add(Calendar.SECOND, -secondsAgo);
            this.timestampDate = calendar.getTime();
        }
        return this.timestampDate;
    }
}
