/*
 * Builds V3 FFT records with the same three constructors and byte layout as FFTRecord, changing
 * only how the record's date is derived from runtime and device timestamp.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FFTRecordV3  extends FFTRecord{

    public FFTRecordV3(ArrayList<Float> datatX, ArrayList<Float> datatY, ArrayList<Float> datatZ, int timestamp, int runtime, Date currentDate) {
        super(datatX, datatY, datatZ, timestamp, runtime, currentDate);
    }

    public FFTRecordV3(byte[] data, int aRuntime, Date aCurrentDate) {
        super(data, aRuntime, aCurrentDate);
    }

    public FFTRecordV3(ArrayList<Double> datatX, ArrayList<Double> datatY, ArrayList<Double> datatZ, int runtime, long timestamp, Date aCurrentDate){
        super(datatX,  datatY,  datatZ, runtime,  timestamp,  aCurrentDate);
    }

    @Override
    public Date getTimestampDate() {

        // The result is cached, and the AWS constructor sets it up front, so such records skip
        // this computation.
        if (timestampDate == null){
            Date currentDate = getCurrentDate();
            Integer runtime = getRuntime();
            int deviceRecordTimestamp = getTimestamp().intValue();

            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            // Unlike the base class, the difference counts seconds, not 300-second steps: runtime
            // 1000, timestamp 940 gives 60 seconds before currentDate.
            cal.add(Calendar.SECOND, -(runtime - deviceRecordTimestamp));
            timestampDate = cal.getTime();
        }

        return timestampDate;
    }

}
