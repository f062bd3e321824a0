/*
 * Represents one time-waveform record of exactly 24580 bytes: a 4-byte timestamp followed by three
 * 8192-byte blocks holding the X, Y and Z axes as 4096 two-byte samples each. recordsWithData cuts
 * a bulk buffer into record-sized chunks, keeps only those that pass the length and timestamp
 * checks, and wraps each with the shared runtime, runtime date and packet interface. Axis samples
 * are parsed lazily on first access, converted by UnitsManager and cached per record. Hashing is
 * built on the timestamp plus all three converted axes.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ITTTWFRecord extends ITTiAlertTimestampedRecord {

    private static final int TWFBytesSize = 24580;
    private static final int BinsCount = 4096;
    private ArrayList<Double> xValues;
    private ArrayList<Double> yValues;
    private ArrayList<Double> zValues;

    private static final int TIMESTAMP_POSITION = 0;

    ITTTWFRecord() {
    }

    @Override
    public long getiAlertTimestamp() {
        // Reads the first four bytes as an unsigned value, so the returned long can exceed
        // Integer.MAX_VALUE.
        return ParserHelper.parseUnsignedInt(Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
    }

    public static ITTTWFRecord recordWithData(byte[] data, long iAlertRuntime, Date iAlertRuntimeDate, ITTAdvertisingPacketInterface packetInterface) {
        ITTTWFRecord iTTTWFRecord = new ITTTWFRecord();
        iTTTWFRecord.setRecordData(data);
        iTTTWFRecord.setiAlertRuntime(iAlertRuntime);
        iTTTWFRecord.setiAlertRuntimeDate(iAlertRuntimeDate);
        iTTTWFRecord.setPacketInterface(packetInterface);
        return iTTTWFRecord;
    }

    public static boolean areDataValid(byte[] data) {
        // Unlike the two-argument overload this checks neither the length nor a runtime; it only
        // rejects a timestamp of 0 or 0xFFFFFFFF.
        boolean determinedValid = false;
        if (ITTiAlertResponseRecord.areDataValid(data)) {
            long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(data, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
            if (timestamp != 0xFFFFFFFFL && timestamp != 0L) {
                determinedValid = true;
            }
        }
        return determinedValid;
    }

    public static boolean areDataValid(byte[] data, long processRuntime) {
        // Accepts a chunk only if it is exactly 24580 bytes, its timestamp is neither 0 nor
        // 0xFFFFFFFF, and the timestamp is not later than processRuntime; e.g. timestamp 500 is
        // rejected with runtime 400 and accepted with runtime 500.
        boolean determinedValid = false;
        if (ITTiAlertResponseRecord.areDataValid(data)) {
            if (data.length == TWFBytesSize) {
                long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(data, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4));
                if (timestamp != 0xFFFFFFFFL && timestamp != 0L) {
                    determinedValid = true;
                }
                determinedValid = determinedValid && timestamp <= processRuntime;
            }
        }
        return determinedValid;
    }

    public static List<ITTTWFRecord> recordsWithData(byte[] data, long iAlertRuntime, Date iAlertRuntimeDate, ITTAdvertisingPacketInterface packetInterface) {
        List<ITTTWFRecord> twfRecords = new ArrayList<>();
        // Each chunk is checked against the record length and the runtime below, so a chunk of any
        // other length is dropped rather than wrapped.
        List<byte[]> twfRecordDataList = ITTiAlertTimestampedRecord.itt_splitIntoChunksOfSize(data, recordLength());
        if (!twfRecordDataList.isEmpty()) {
            for (byte[] recordData : twfRecordDataList) {
                if (ITTTWFRecord.areDataValid(recordData, iAlertRuntime)) {
                    twfRecords.add(ITTTWFRecord.recordWithData(recordData, iAlertRuntime, iAlertRuntimeDate, packetInterface));

                }
            }
        }
        return twfRecords;
    }

    /**
     * The first call parses and converts bytes 4–8195 and caches the list; later calls return that
     * same list, so changes a caller makes to it are seen by every later caller.
     */
    public ArrayList<Double> getxValues() {
        if (xValues == null) {
            xValues = loadGTWFX();
        }
        return xValues;
    }

    public ArrayList<Double> getyValues() {
        if (yValues == null) {
            yValues = loadGTWFY();
        }
        return yValues;
    }

    public ArrayList<Double> getzValues() {
        if (zValues == null) {
            zValues = loadGTWFZ();
        }
        return zValues;
    }

    private ArrayList<Double> loadGTWFX() {
        // Bytes 4 to 8195, that is 8192 bytes or 4096 samples, directly after the timestamp.
        byte[] xBytes = Arrays.copyOfRange(recordData, 4, 8196);
        ArrayList<Double> xValueList = parseTimeDomainAxisValues(xBytes);
        xValueList = new UnitsManager().getTWFxFromRaw(xValueList);
        return xValueList;
    }

    private ArrayList<Double> loadGTWFY() {
        // Y occupies bytes 8196 to 16387, directly after the X block.
        byte[] yBytes = Arrays.copyOfRange(recordData, 8196, 16388);
        ArrayList<Double> yValueList = parseTimeDomainAxisValues(yBytes);
        yValueList = new UnitsManager().getTWFyFromRaw(yValueList);
        return yValueList;
    }

    private ArrayList<Double> loadGTWFZ() {
        // Z runs from byte 16388 to the end of the 24580-byte record.
        byte[] zBytes = Arrays.copyOfRange(recordData, 16388, TWFBytesSize);
        ArrayList<Double> zValueList = parseTimeDomainAxisValues(zBytes);
        zValueList = new UnitsManager().getTWFzFromRaw(zValueList);
        return zValueList;
    }

    private ArrayList<Double> parseTimeDomainAxisValues(byte[] listBytes) {
        ArrayList<Double> axisValues = new ArrayList<>();
        // Steps two bytes at a time, producing one unsigned sample per pair, so an 8192-byte block
        // yields 4096 values.
        for (int i = 0; i < listBytes.length; i += 2) {
            double value = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(listBytes, i, i + 2));
            axisValues.add(value);
        }
        return axisValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ITTTWFRecord)) {
            return false;
        }
        ITTTWFRecord r = (ITTTWFRecord) o;
        return !(this.hashCode() != r.hashCode());
    }

    @Override
    public int hashCode() {
        // Calling the axis getters here forces all three axes to be parsed and converted the first
        // time the record is hashed.
        return Objects.hash(getiAlertTimestamp(), getxValues(), getyValues(), getzValues());
    }

    public static int recordLength() {
        return TWFBytesSize;
    }
}
