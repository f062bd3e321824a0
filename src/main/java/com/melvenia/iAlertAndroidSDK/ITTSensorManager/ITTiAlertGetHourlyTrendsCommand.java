/*
 * Builds a request for hourly trend records from the primary iAlert service and turns the bulk
 * reply into ITTHourlyTrendRecord objects. Callers may set a from/to timestamp window. getCommand
 * packs both bounds into eight big-endian bytes and fills any unset bound with the full range.
 * getExpectedBulkDataSize uses the same window to estimate how many reply bytes to wait for.
 * handleBulkData decodes the reply with state held by the superclass and keeps the list for
 * getiAlertResponse.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTHourlyTrendRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTiAlertGetHourlyTrendsCommand extends ITTiAlertBulkCommand {

    Long fromiAlertTimestamp;
    Long toiAlertTimestamp;
    List<ITTHourlyTrendRecord> iAlertResponse;

    public ITTiAlertGetHourlyTrendsCommand() {

    }

    // Set timestamp of oldest data you're interested to receive
    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {
        // A null argument throws NullPointerException here when it is unboxed; zero is accepted.
        if (fromiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.fromiAlertTimestamp = fromiAlertTimestamp;
    }

    // Set timestamp of newest data you're interested to receive
    public void setToiAlertTimestamp(Long toiAlertTimestamp) {
        if (toiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.toiAlertTimestamp = toiAlertTimestamp;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> UUIDs = new ArrayList<>();

        return UUIDs;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // Only the primary iAlert service yields the hourly trends characteristic; any other
        // service, or null, returns null rather than an empty list.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> UUIDs = new ArrayList<>();

            UUIDs.add(ITTUUID.itt_hourlyTrends());

            return UUIDs;
        }

        return null;
    }

    @Override
    byte[] getCommand() {
        // Missing bounds default to the whole range
        if (fromiAlertTimestamp == null) {
            fromiAlertTimestamp = 0L;
        }
        if (toiAlertTimestamp == null) {
            toiAlertTimestamp = 4294967295L;
        }

        // Lower four bytes of each timestamp, most significant first
        byte[] fromData = ByteBuffer.allocate(8).putLong(fromiAlertTimestamp).array();
        byte fromByte1 = fromData[4];
        byte fromByte2 = fromData[5];
        byte fromByte3 = fromData[6];
        byte fromByte4 = fromData[7];
        byte[] toData = ByteBuffer.allocate(8).putLong(toiAlertTimestamp).array();
        byte toByte1 = toData[4];
        byte toByte2 = toData[5];
        byte toByte3 = toData[6];
        byte toByte4 = toData[7];

        byte[] commandValue = {fromByte1, fromByte2, fromByte3, fromByte4, toByte1, toByte2, toByte3, toByte4};
        return commandValue;
    }

    @Override
    Object handleBulkData(byte[] iAlertBinaryResponse) {
        // Uses countersRecord, currentDate and packet from the superclass, so these must be in
        // place before bulk data arrives.
        List<ITTHourlyTrendRecord> iAlertHourlyTrendRecords = ITTHourlyTrendRecord.recordsWithData(iAlertBinaryResponse, countersRecord.getiAlertTimestamp(), currentDate, (ITTAdvertisingPacketInterface) packet);
        iAlertResponse = iAlertHourlyTrendRecords;
        return iAlertHourlyTrendRecords;
    }

    @Override
    Integer getExpectedBulkDataSize() {
        Integer size;
        if (fromiAlertTimestamp == null || toiAlertTimestamp == null) {
            size = 73728;
        } else {
            // Long division by 12 truncates before the multiply: a window from 0 to 1200 gives 100
            // records of 18 bytes, which is 1800 bytes.
            size = (int) Math.floor((toiAlertTimestamp - fromiAlertTimestamp) / 12) * 18;
        }
        //abs() returns positive value always
        if (size < 0) {
            size = Math.abs(size);
        }

        // Max data size is 73728 bytes
        size = size <= 73728 ? size : 73728;
        return size;
    }

    public List<ITTHourlyTrendRecord> getiAlertResponse() {
        return iAlertResponse;
    }
}
