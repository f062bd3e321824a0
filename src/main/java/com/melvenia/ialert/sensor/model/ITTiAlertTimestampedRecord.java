package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * ITTiAlertTimestampedRecord represents a parsed record retrieved by an iAlert device.
 */
public abstract class ITTiAlertTimestampedRecord extends ITTiAlertResponseRecord implements Comparable<ITTiAlertTimestampedRecord> {

    /**
     * This method definition establishes the contract for the length of recordData.
     * @return 0, to be hidden by implementers
     */
    static int recordLength() {
        // Static methods are hidden, not overridden. The caller gets the version belonging to the
        // class it names.
        return 0;
    }

    /**
     * This utility method splits a byte array in an array of byte arrays of length size.
     * @param bytes     The byte array to be split into buffers
     * @param size      The size of the chunks, it handles also the last chunk if has size < size parameter
     * @return          The list of chunks
     */
    public static List<byte[]> itt_splitIntoChunksOfSize(byte[] bytes, int size) {
        List<byte[]> buffers = new ArrayList<>();

        if (areDataValid(bytes)) {
            int length = bytes.length;
            int from = 0;
            int to;
            // Chunks are cut from the start, with a possible shorter chunk last. For example, 10
            // bytes with size 4 give chunks of 4, 4 and 2. size must be positive for from to
            // advance. Null or empty input returns an empty list.
            while (from < length) {
                if (length - from > size) {
                    to = from + size;
                } else {
                    // The last chunk ends exactly at length.
                    to = from + (length - from);
                }
                byte[] aChunk  = Arrays.copyOfRange(bytes, from, to);
                buffers.add(aChunk);
                from = to;

            }
        }

        return buffers;
    }

    /**
     * iAlert Timestamp
     * @return iAlert Timestamp
     */
    public abstract long getiAlertTimestamp();

    /**
     * iAlert Runtime
     */
    long iAlertRuntime;

    /**
     * iAlert Runtime Date
     */
    Date iAlertRuntimeDate;

    /**
     * iAlert record date. Just a memoization. Do not access directly
     */
    Date iAlertRecordDate;

    /**
     * Constructor.
     */
    ITTiAlertTimestampedRecord() {
        super();
    }

    /**
     * Sets the {@link ITTiAlertTimestampedRecord#iAlertRuntime} to the specified timestamp.
     * @param timestamp Timestamp to set as {@link ITTiAlertTimestampedRecord#iAlertRuntime} value.
     */
    void setiAlertRuntime(long timestamp) {
        this.iAlertRuntime = timestamp;
    }

    /**
     * Sets the {@link ITTiAlertTimestampedRecord#iAlertRuntimeDate} to the specified Date.
     * @param datetime Date to set as {@link ITTiAlertTimestampedRecord#iAlertRuntimeDate} value.
     */
    void setiAlertRuntimeDate(Date datetime) {
        this.iAlertRuntimeDate = datetime;
    }

    /**
     * Gets the date associated to the iAlert runtime timestamp.
     * @return iAlert runtime date.
     */
    public Date getiAlertRuntimeDate() {
        return iAlertRuntimeDate;
    }

    /**
     * Gets the date associated to the iAlert record timestamp.
     *
     * It is calculated via two steps:
     * <ul>
     * <li>generating a value of {@link ITTiAlertTimestampedRecord#iAlertRuntime} - {@link ITTiAlertTimestampedRecord#getiAlertTimestamp()}.
     * It represents the time elapsed between the current runtime and record timestamp, expressed in iAlert clock units;</li>
     * <li>subtracting the amount of time elapsed from the current device runtime date,
     * according to the seconds per clock unit advertised by the device.</li>
     * </ul>
     *
     * @return A date representing the record timestamp on iAlert.
     */
    public Date getRecordDate() {
        // The date is computed once and cached. Later changes to the runtime, the runtime date or
        // the record bytes do not refresh it. iAlertRuntimeDate and packetInterface must be set
        // before the first call.
        if (iAlertRecordDate == null) {
            // The runtime date is cloned so that the shared runtime Date is not modified.
            Date rDate = (Date) iAlertRuntimeDate.clone();
            long relativeSeconds = iAlertRuntime - this.getiAlertTimestamp();
            // relativeSeconds counts device clock units, not seconds. For example, a runtime of
            // 1000 and a timestamp of 940 give 60 units. At 60 seconds per unit that is 3,600,000
            // ms, so the record is dated one hour before the runtime date.
            long msElapsedFromCurrentRuntime = relativeSeconds * packetInterface.secondsPerTimestamp() * 1000;
            rDate.setTime(rDate.getTime() - msElapsedFromCurrentRuntime);
            iAlertRecordDate = rDate;
        }
        return iAlertRecordDate;
    }

    /**
     * Gets the record dateString.
     * @return the record date string.
     */
    public String getRecordDateString() {
        return this.getRecordDate().toString();
    }

    @Override
    public int compareTo(ITTiAlertTimestampedRecord anotherRecord) {
        // Records are ordered by computed record date. Comparing them fills the cached date on
        // both records.
        return this.getRecordDate().compareTo(anotherRecord.getRecordDate());
    }
}
