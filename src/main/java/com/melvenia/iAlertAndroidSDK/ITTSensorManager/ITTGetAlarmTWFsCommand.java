/*
 * Asks the sensor for alarm TWF records in a timestamp range and parses the bulk reply into a list
 * of ITTTWFRecord. getCommand builds the request from the two optional bounds, handleBulkData
 * parses the received bytes into iAlertResponse, and notifyIoTDelegateWithData then forwards each
 * parsed record's bytes.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTTWFRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetAlarmTWFsCommand extends ITTiAlertBulkCommand {

    List<ITTTWFRecord> iAlertResponse;

    Long fromiAlertTimestamp;

    Long toiAlertTimestamp;

    public ITTGetAlarmTWFsCommand() {
        super();
    }

    /**
     * Negative values are rejected; larger values are kept, but only their low 4 bytes reach the
     * request built in getCommand.
     */
    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {
        if (fromiAlertTimestamp < 0) throw new IllegalArgumentException("The specified timestamp cannot be negative");
        this.fromiAlertTimestamp = fromiAlertTimestamp;
    }

    public void setToiAlertTimestamp(Long toiAlertTimestamp) {
        if (toiAlertTimestamp < 0) throw new IllegalArgumentException("The specified timestamp cannot be negative");
        this.toiAlertTimestamp = toiAlertTimestamp;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> list = new ArrayList<>();
            list.add(ITTUUID.itt_getAlarmTWF());
            return list;
        }
        return null;
    }

    @Override
    byte[] getCommand() {
        if (fromiAlertTimestamp == null) {
            fromiAlertTimestamp = 0L;
        }
        if (toiAlertTimestamp == null) {
            // 0xFFFFFFFF is the largest 4-byte unsigned value, so an unset end bound spans the
            // whole range; both defaults are written back into the fields, so they are no longer
            // null afterwards.
            toiAlertTimestamp = 0xFFFFFFFFL;
        }
        // Example: a from value of 256 gives 00 00 00 00 00 00 01 00, and bytes 4 to 7 yield 00 00
        // 01 00 as the first half of the request.
        byte[] fromTimestampBytes = ByteBuffer.allocate(8).putLong(fromiAlertTimestamp).array();
        byte[] toTimestampBytes   = ByteBuffer.allocate(8).putLong(toiAlertTimestamp).array();
        // Only takes last 4 bytes (buffer size is 8 and timestamp is inside a 4 bytes unsigned int)
        return new byte[]{ fromTimestampBytes[4], fromTimestampBytes[5], fromTimestampBytes[6], fromTimestampBytes[7],
                toTimestampBytes[4],   toTimestampBytes[5],   toTimestampBytes[6],   toTimestampBytes[7] };
    }

    @Override
    Object handleBulkData(byte[] receivedData) {
        iAlertResponse = ITTTWFRecord.recordsWithData(receivedData,
                countersRecord.getiAlertTimestamp(),
                currentDate, (ITTAdvertisingPacketInterface) packet);

        return iAlertResponse;
    }


    @Override
    void notifyIoTDelegateWithData(byte[] receivedData) {

        // Reads the list set by handleBulkData, not receivedData, so that method must run first;
        // each record goes to the base method in its own call, in list order.
        if(!iAlertResponse.isEmpty()){
            for(ITTTWFRecord record : iAlertResponse){
                super.notifyIoTDelegateWithData(record.getRecordData());
            }
        }

    }

    @Override
    Integer getExpectedBulkDataSize() {
        return ITTTWFRecord.recordLength() * 8;
    }

    public List<ITTTWFRecord> getiAlertResponse() {
        return iAlertResponse;
    }
}
