/*
 * Turns a block of pressure trend bytes into record objects. recordsWithData cuts the block into
 * fixed-length slices and reads each slice's leading timestamp. It keeps only the slices whose
 * timestamp is set and not past the given sensor runtime, and attaches the same packet interface
 * to every record it keeps. clone gives a record with its own copy of the bytes and a cloned
 * packet interface.
 */
package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One 9-byte pressure trend sample, laid out as PressureTrendRecord reads it: a 4-byte
 * little-endian timestamp (in sensor runtime units), a 3-byte pressure and a 2-byte temperature.
 */
public class ITTPressureTrendRecord extends ITTPressureResponseRecord {

    /**
     * Used both as the slice step and as the slice size, and reported to callers through
     * recordLength.
     */
    private static final int RECORD_LENGTH = 9;
    private static final int TIMESTAMP_POSITION = 0;
    private static final long EMPTY_TIMESTAMP = 4294967295L;

    ITTPressureTrendRecord() {
        super();
    }

    public static int recordLength() {
        return RECORD_LENGTH;
    }

    /**
     * Splits data into 9-byte records; a trailing partial record is dropped. Records whose
     * timestamp is empty (all ones) or later than the sensor's runtime are skipped.
     */
    public static List<ITTPressureTrendRecord> recordsWithData(byte[] data, long sensorRuntime, Date runtimeDate, ITTPressureSensorAdvertisingPacketInterface packetInterface) {
        List<ITTPressureTrendRecord> records = new ArrayList<>();
        // When areDataValid rejects the block, an empty list is returned rather than null.
        if (!areDataValid(data)) {
            return records;
        }
        // The loop condition stops before a slice would run past the end. For example, 20 bytes
        // give slices at 0 and 9, and the last 2 bytes are never read.
        for (int from = 0; from + RECORD_LENGTH <= data.length; from += RECORD_LENGTH) {
            byte[] recordData = Arrays.copyOfRange(data, from, from + RECORD_LENGTH);
            // Only the first four bytes of the slice hold the timestamp, read as an unsigned value
            // into a long so it can reach EMPTY_TIMESTAMP without going negative.
            long timestamp = ParserHelper.parseLittleEndian32BitUInt(Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
            // The comparison is inclusive, so a timestamp equal to sensorRuntime is kept.
            if (timestamp != EMPTY_TIMESTAMP && timestamp <= sensorRuntime) {
                ITTPressureTrendRecord record = new ITTPressureTrendRecord();
                record.setRecordData(recordData);
                record.setPacketInterface(packetInterface);
                records.add(record);
            }
        }
        return records;
    }

    @Override
    public Object clone() {
        ITTPressureTrendRecord record = new ITTPressureTrendRecord();
        // The byte array is cloned so the copy and the original never share it.
        record.setRecordData(recordData != null ? recordData.clone() : null);
        record.setPacketInterface(packetInterface != null ? (ITTPressureSensorAdvertisingPacketInterface) packetInterface.clone() : null);
        return record;
    }
}
