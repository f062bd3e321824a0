/*
 * Asks the primary iAlert service for the timestamps available for one kind of stored data:
 * trends, alarm trends or alarm FFTs. The kind is fixed at construction and selects the opcode in
 * the first byte of a 9-byte request. That byte is followed by the from and to timestamps, four
 * big-endian bytes each. The reply is cut into 4-byte records, invalid ones are dropped, and the
 * rest are sorted ascending and kept for getiAlertResponse. getExpectedBulkDataSize derives the
 * reply size from the same window, capped at 4096 records.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTiAlertResponseRecord;
import com.melvenia.ialert.sensor.model.ITTiAlertTimestampedRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ITTiAlertGetTimestampsCommand extends ITTiAlertBulkCommand {

    /**
     * Set once in the constructor; it picks the opcode and decides whether the window setters keep
     * their values.
     */
    private ITTiAlertBulkDataType bulkDataType;
    Long fromiAlertTimestamp;
    Long toiAlertTimestamp;
    List<Long> iAlertResponse;

    public enum ITTiAlertBulkDataType {
        Trends,
        AlarmTrends,
        AlarmFFTs
    }

    public ITTiAlertGetTimestampsCommand(ITTiAlertBulkDataType bulkDataType) {
        // Refusing null here means getOpCode's switch never receives null.
        if (bulkDataType == null) {
            throw new IllegalArgumentException("The Bulk Data type cannot be null");
        }
        this.bulkDataType = bulkDataType;
    }

    // Set timestamp of oldest data you're interested to receive
    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {
        if (fromiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.fromiAlertTimestamp = fromiAlertTimestamp;
        // For AlarmFFTs the bound is discarded, so getCommand always sends the full range for that
        // kind.
        if (bulkDataType == ITTiAlertBulkDataType.AlarmFFTs) {
            this.fromiAlertTimestamp = null;
        }
    }

    // Set timestamp of newest data you're interested to receive
    public void setToiAlertTimestamp(Long toiAlertTimestamp) {
        if (toiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.toiAlertTimestamp = toiAlertTimestamp;
        // Same rule as the from setter: AlarmFFTs keeps no upper bound.
        if (bulkDataType == ITTiAlertBulkDataType.AlarmFFTs) {
            this.toiAlertTimestamp = null;
        }
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> UUIDs = new ArrayList<>();

        return UUIDs;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> UUIDs = new ArrayList<>();

            UUIDs.add(ITTUUID.itt_timestamps());

            return UUIDs;
        }

        return null;
    }

    @Override
    byte[] getCommand() {
        // Layout: byte 0 is the opcode, bytes 1-4 the from timestamp, bytes 5-8 the to timestamp.
        byte[] commandValue = new byte[9];
        // The first byte holds the lower bits of the opcode
        byte opcode = (byte) (this.getOpCode() & 0xff);
        commandValue[0] = opcode;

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

        byte[] timestampDataCommand = {fromByte1, fromByte2, fromByte3, fromByte4, toByte1, toByte2, toByte3, toByte4};
        System.arraycopy(timestampDataCommand, 0, commandValue, 1, timestampDataCommand.length);

        return commandValue;
    }

    private short getOpCode() {
        int opcode;

        switch (bulkDataType) {
            case Trends:
                opcode = ITTUUID.getiAlertTrendsOpCode();
                break;

            case AlarmTrends:
                opcode = ITTUUID.getiAlertAlarmTrendsOpCode();
                break;

            case AlarmFFTs:
                opcode = ITTUUID.getiAlertAlarmFFTOpCode();
                break;

            default:
                return 0;
        }

        return (short) opcode;
    }

    @Override
    Object handleBulkData(byte[] iAlertBinaryResponse) {
        ArrayList<Long> mRecords = new ArrayList<>();

        // Any chunk that is not exactly recordLength() bytes is rejected by areDataValid's length
        // check.
        List<byte[]> chunks = ITTiAlertTimestampedRecord.itt_splitIntoChunksOfSize(iAlertBinaryResponse, ITTiAlertGetTimestampsCommand.recordLength());
        if (!chunks.isEmpty()) {
            for (byte[] chunk : chunks) {
                if (areDataValid(chunk)) {
                    long timestamp = ParserHelper.parseUnsignedInt(chunk);
                    mRecords.add(timestamp);
                }
            }
        }

        if (!mRecords.isEmpty()) {
            // Sorting ascending gives callers the timestamps oldest first, whatever order the
            // reply used.
            Collections.sort(mRecords);
        }

        iAlertResponse = mRecords;
        return mRecords;
    }

    /**
     * @param data One timestamp record received from iAlert
     * @return True if the record has the expected length and holds a timestamp other than 0 or 0xFFFFFFFF.
     */
    static boolean areDataValid(byte[] data) {
        if (!ITTiAlertResponseRecord.areDataValid(data)) {
            return false;
        }

        if (data.length != ITTiAlertGetTimestampsCommand.recordLength()) {
            return false;
        }

        long mTimestamp = ParserHelper.parseUnsignedInt(data);

        // 0 and 4294967295 are rejected, the same values getCommand uses as default window bounds.
        return mTimestamp != 4294967295L && mTimestamp != 0;
    }

    @Override
    void notifyIoTDelegateWithData(byte[] iAlertBinaryResponse) {
        return;
    }

    @Override
    Integer getExpectedBulkDataSize() {
        Integer size;
        if (fromiAlertTimestamp == null || toiAlertTimestamp == null) {
            size = ITTiAlertGetTimestampsCommand.recordLength() * 4096;
        } else {
            // A window from 0 to 1200 gives 1200 / 12 = 100 records of 4 bytes, which is 400
            // bytes.
            size = (int) Math.floor((toiAlertTimestamp - fromiAlertTimestamp) / 12) * ITTiAlertGetTimestampsCommand.recordLength();
        }

        //abs() returns positive value always
        if (size < 0) {
            size = Math.abs(size);
        }

        // Max data size is 4096 records
        size = size <= ITTiAlertGetTimestampsCommand.recordLength() * 4096 ? size : ITTiAlertGetTimestampsCommand.recordLength() * 4096;
        return size;
    }

    public List<Long> getiAlertResponse() {
        return iAlertResponse;
    }

    /**
     * Each timestamp record is 4 bytes; chunking, validation and size estimates all use this
     * value.
     */
    static int recordLength() {
        return 4;
    }
}
