/*
 * Requests the alarm FFT records in a time window from the sensor's primary service and parses the
 * received bulk data into FFT records. getCommand builds an 8-byte request from the start and end
 * timestamps. handleBulkData turns the collected data into records relative to the counters
 * record's timestamp and currentDate. notifyIoTDelegateWithData then forwards each record's data
 * separately through the base implementation.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTFFTRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Connect and retrieve all AlarmFFTs from a sensor
public class ITTGetAlarmFFTsCommand extends ITTiAlertBulkCommand {

    List<ITTFFTRecord> iAlertResponse;
    Long fromiAlertTimestamp;
    Long toiAlertTimestamp;

    // Specify a started timestamp for the command
    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {
        // A null argument throws NullPointerException on unboxing; leave the field unset to get
        // the default start of 0.
        if (fromiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.fromiAlertTimestamp = fromiAlertTimestamp;
    }

    // Specify an end timestamp for the command.
    // A timestamp can be any non-negative number.
    public void setToiAlertTimestamp(Long toiAlertTimestamp) {
        // Same check as the start; an unset end defaults to 4294967295 in getCommand.
        if (toiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.toiAlertTimestamp = toiAlertTimestamp;
    }

    // MARK: - Command Implementation
    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        // Only the primary service yields the alarm FFT characteristic; any other or null service
        // gets null.
        if (service != null && service.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> characteristicsToReturn = new ArrayList<>();
            characteristicsToReturn.add(ITTUUID.itt_getAlarmFFT());
            return characteristicsToReturn;
        }
        return null;
    }

    @Override
    byte[] getCommand() {
        // Set to default values if not provided
        if (fromiAlertTimestamp == null) {
            fromiAlertTimestamp = Long.valueOf(0);
        }

        if (toiAlertTimestamp == null) {
            // 4294967295 is the largest four-byte value, so by default no timestamp is cut off at
            // the top.
            toiAlertTimestamp = Long.valueOf(Integer.MAX_VALUE) + Integer.MAX_VALUE + 1; // 0xFFFFFFFF
        }

        // Take 4 bytes
        byte fromiAlertTimestampByteArray[] = ByteBuffer.allocate(8).putLong(fromiAlertTimestamp).array();

        // These are the low four bytes of the big-endian long, most significant first: a start of
        // 256 gives 00 00 01 00, and anything above 4294967295 loses its upper bytes.
        byte fromiAlertTimestampByte1 = fromiAlertTimestampByteArray[4];
        byte fromiAlertTimestampByte2 = fromiAlertTimestampByteArray[5];
        byte fromiAlertTimestampByte3 = fromiAlertTimestampByteArray[6];
        byte fromiAlertTimestampByte4 = fromiAlertTimestampByteArray[7];

        // Take 4 bytes
        byte toiAlertTimestampByteArray[] = ByteBuffer.allocate(8).putLong(toiAlertTimestamp).array();

        byte toiAlertTimestampByte1 = toiAlertTimestampByteArray[4];
        byte toiAlertTimestampByte2 = toiAlertTimestampByteArray[5];
        byte toiAlertTimestampByte3 = toiAlertTimestampByteArray[6];
        byte toiAlertTimestampByte4 = toiAlertTimestampByteArray[7];

        return new byte[]
        {
            fromiAlertTimestampByte1,
            fromiAlertTimestampByte2,
            fromiAlertTimestampByte3,
            fromiAlertTimestampByte4,

            toiAlertTimestampByte1,
            toiAlertTimestampByte2,
            toiAlertTimestampByte3,
            toiAlertTimestampByte4
        };
    }

    @Override
    Object handleBulkData(byte[] data) {
        // The result also stays in iAlertResponse, which notifyIoTDelegateWithData reads.
        iAlertResponse = ITTFFTRecord.recordsWithData(data, countersRecord.getiAlertTimestamp(), currentDate, (ITTAdvertisingPacketInterface) packet);

        return iAlertResponse;
    }

    @Override
    void notifyIoTDelegateWithData(byte[] rawData) {
        // Ignores rawData and calls the base method once per record; iAlertResponse must already
        // be set by handleBulkData.
        if (!iAlertResponse.isEmpty()) {
            for (ITTFFTRecord fftRecord : iAlertResponse) {
                super.notifyIoTDelegateWithData(fftRecord.getRecordData());
            }
        }
    }

    @Override
    Integer getExpectedBulkDataSize() {
        // Expected size of 8 FFT records, used for progress reporting.
        return (ITTFFTRecord.recordLength() * 8);
    }

    // MARK: - Getter

    public List<ITTFFTRecord> getiAlertResponse() {
        return iAlertResponse;
    }
}
