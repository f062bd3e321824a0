package com.melvenia.charilaolaliotis.iAlert.record;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Superclass for all Records. It specifies how a records should be comparable
 */

public abstract class Record implements Comparable<Record> {
    private int timestamp;
    private Integer runtime;
    private Date currentDate;

    @Override
    public int compareTo(Record otherStat) {
        // Orders by the date each subclass derives, not by the raw device timestamp.
        return Long.compare(getTimestampDate().getTime(), otherStat.getTimestampDate().getTime());
    }

    public Long getTimestamp() {
        // Widens the stored int; negative values stay negative.
        return (long)timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getRuntime() {
        return runtime;
    }

    public void setRuntime(Integer runtime) {
        this.runtime = runtime;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Checks if the given byte array is a valid Record or not
     * @param data the byte array
     * @return true if the given array was a valid Record, or false if not
     */
    public static boolean isRecordValid(byte[] data) {
        // Reads the first 4 bytes big-endian; fewer than 4 bytes throws BufferUnderflowException.
        // Both -1 and 0 count as invalid.
        int timestamp = ByteBuffer.wrap(data).getInt();
        return timestamp != -1 && timestamp != 0;
    }

    /**
     * Returns true if the timestamp of this record is valid
     * @return true if the timestamp of this record is valid
     */
    public boolean isTimestampValid(){
        // Unboxes runtime, so it must be set first or this throws NullPointerException.
        return timestamp <= runtime;
    }

    /**
     * Returns the approximation of this record's date, based on its own timestamp, the record runtime
     * and the date on which this record was retrieved
     * @return the approximate date of this record
     */
    public abstract Date getTimestampDate();
}
