/*
 * Base for records carrying a device timestamp, which subclasses supply through
 * getiAlertTimestamp. getRecordDate turns that timestamp into a wall-clock date and caches it;
 * getRecordDateString formats it and compareTo orders records by it. A helper splits byte arrays
 * into fixed-size chunks.
 */
package com.melvenia.ialert.sensor.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class ITTiAlert3TimestampedRecord extends ITTiAlert3ResponseRecord
        implements Comparable<ITTiAlert3TimestampedRecord> {
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    long iAlertRuntime;

    Date iAlertRuntimeDate;
    Date iAlertRecordDate;

    ITTiAlert3TimestampedRecord() { }

    abstract public long getiAlertTimestamp();

    /**
     * Returns consecutive copies of at most chunkSize bytes, the last possibly shorter: 10 bytes
     * with chunkSize 4 give lengths 4, 4 and 2. Null or empty data gives an empty list.
     */
    static List<byte[]> itt_splitIntoChunksOfSize(byte[] data, int chunkSize) {
        ArrayList<byte[]> chunks = new ArrayList<>();

        if (ITTiAlert3ResponseRecord.areDataValid(data)) {
            int dataLength = data.length;
            for (int from = 0; from < dataLength; ) {
                int fromOffset = from;
                int toOffset = from + chunkSize > dataLength ? dataLength - from : chunkSize;
                from = from + toOffset;

                byte[] chunk = Arrays.copyOfRange(data, fromOffset, from);
                chunks.add(chunk);

                if (from >= dataLength) {
                    return chunks;
                }
            }
        }
        return chunks;
    }

    public long getiAlertRuntime() {
        return iAlertRuntime;
    }

    void setiAlertRuntime(long iAlertRuntime) {
        this.iAlertRuntime = iAlertRuntime;
    }

    public Date getiAlertRuntimeDate() {
        return iAlertRuntimeDate;
    }

    void setiAlertRuntimeDate(Date iAlertRuntimeDate) {
        this.iAlertRuntimeDate = iAlertRuntimeDate;
    }

    /**
     * Needs packetInterface set, and for revision 8 or lower also iAlertRuntimeDate. The date is
     * computed once and cached, so later changes to the runtime fields do not alter it.
     */
    public Date getRecordDate() {
        if (packetInterface.getHardwareSoftwareRevision() <= 8) {
            if (iAlertRecordDate == null) {
                // recordDate = runtimeDate - secondsPerTimestamp * (runtime - timestamp)
                Date recordDate;
                // Cloning leaves the runtime date unchanged; with runtime 100, timestamp 90 and 60
                // seconds per timestamp, the record date is 600000 ms earlier.
                recordDate = (Date)iAlertRuntimeDate.clone();
                recordDate.setTime( recordDate.getTime() -
                        ( iAlertRuntime - getiAlertTimestamp())
                        * packetInterface.secondsPerTimestamp() * 1000);
                iAlertRecordDate = recordDate;
            }
        } else {
            if(iAlertRecordDate == null) {
                // Newer revisions treat the timestamp as seconds since the epoch, scaled to
                // milliseconds.
                iAlertRecordDate = new Date(getiAlertTimestamp() * 1000);
            }
        }
        return iAlertRecordDate;
    }

    public String getRecordDateString() {
        return simpleDateFormat.format(getRecordDate());
    }

    @Override
    public int compareTo(ITTiAlert3TimestampedRecord o) {
        return getRecordDate().compareTo(o.getRecordDate());
    }

    /**
     * Length of this record type.
     *
     * @return length
     */
    static int recordLength() {
        return 0;
    }


}
