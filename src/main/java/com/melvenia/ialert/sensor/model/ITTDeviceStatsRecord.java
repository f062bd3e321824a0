package com.melvenia.ialert.sensor.model;

import java.util.Arrays;
import java.util.List;

/**
 * Class which represents Device Stats Record
 */
public class ITTDeviceStatsRecord extends ITTiAlertResponseRecord {

    /**
     * Each counter is a 4-byte field, so offsets step by 4. A 16-byte record holds the first four
     * counters, and a 20-byte record adds the one at offset 16.
     */
    private static final int CONNECTIONS_OFFSET         = 0;
    private static final int ALARM_WAKEUPS_OFFSET       = 4;
    private static final int FFT_COUNT_OFFSET           = 8;
    private static final int DSP_UP_OFFSET		        = 12;
    private static final int DSP_WAKE_TIMES_OFFSET		= 16;

    ITTDeviceStatsRecord() {
        super();
    }

    /**
     * Builds Device Stats Record object.
     *
     * @param dataValue Device Stats Record data in "UInt8[]" format
     * @param packet current #ITTAdvertisingPacket to be used for parsing
     * @return #ITTDeviceStatsRecord object
     */
    public static ITTDeviceStatsRecord recordWithData(byte[] dataValue, ITTAdvertisingPacketInterface packet) {
        ITTDeviceStatsRecord deviceStatsRecord = new ITTDeviceStatsRecord();
        deviceStatsRecord.setRecordData(dataValue);
        deviceStatsRecord.setPacketInterface(packet);

        return deviceStatsRecord;
    }

    /**
     * Helper class function to check if device stats data length is valid.
     *
     * @param dataValue Device Stats Record data in "UInt8[]" format
     * @param packet current #ITTAdvertisingPacket to be used for check
     * @return true - when length is valid, false otherwise
     */
    public static boolean areDeviceStatsDataValid(byte[] dataValue, ITTAdvertisingPacket packet) {
        // The length is read only after the base check passes.
        boolean areDataValid = ITTiAlertResponseRecord.areDataValid(dataValue);
        if (areDataValid) {
            // V3 packets accept 16 or 20 bytes, and only the 20-byte form carries the wake-times
            // counter. Every other packet must be exactly 16 bytes.
            if (packet.isiAlertV3()) {
                return dataValue.length == 16 || dataValue.length == 20;
            } else {
                return dataValue.length == 16;
            }
        }
        return false;
    }

    /**
     * Gets Connections Count from parsedValue at 0 offset.
     *
     * @return valueWithOffset 0
     */
    public long getConnectionsCount() {
        return valueWithOffset(CONNECTIONS_OFFSET);
    }

    /**
     * Gets Alarm Wakeups Count from parsedValue at 4 offset.
     *
     * @return valueWithOffset 4
     */
    public long getAlarmWakeupsCount() {
        return valueWithOffset(ALARM_WAKEUPS_OFFSET);
    }

    /**
     * Gets FFT Count from parsedValue at 8 offset.
     *
     * @return valueWithOffset 8
     */
    public long getFftCount() {
        return valueWithOffset(FFT_COUNT_OFFSET);
    }

    /**
     * Gets DSP Up-BT Count from parsedValue at 12 offset.
     *
     * @return valueWithOffset 12
     */
    public long getDspUpBTCount() {
        return valueWithOffset(DSP_UP_OFFSET);
    }

    /**
     * Gets DSP wake times Count from parsedValue at 16 offset.
     *
     * @return valueWithOffset 16, -1 when the record is too short, null for non-V3 sensors
     */
    public Long getDspWakeTimesCount() {
        if (packetInterface.isiAlertV3()) {
            // Without the length check a 16-byte record would read as 0, because copyOfRange pads
            // with zeros past the end instead of throwing.
            return getRecordData().length == 20 ? valueWithOffset(DSP_WAKE_TIMES_OFFSET) : -1;
        }
        else {
            return null;
        }
    }

    private long valueWithOffset(int offset) {
        // Reads bytes offset to offset+3 as one unsigned 32-bit value.
        return ParserHelper.parseUnsignedInt(Arrays.copyOfRange(recordData, offset, (offset + 4)));
    }

    // ITTiAlertResponseRecord

    @Override
    List<String> encodableProperties() {
        List<String> encodableProperties = super.encodableProperties();
        encodableProperties.add("connectionsCount");
        encodableProperties.add("alarmWakeupsCount");
        encodableProperties.add("fftCount");
        encodableProperties.add("dspUpBTCount");
        // Kept in step with getDspWakeTimesCount, so non-V3 output never lists a property whose
        // getter returns null.
        if (packetInterface.isiAlertV3()) {
            encodableProperties.add("dspWakeTimesCount");
        }
        return encodableProperties;
    }

    // Cloneable

    @Override
    public Object clone() {
        try {
            // Copies the byte array and clones the packet when present, so the copy shares neither
            // with the original. A null field stays null.
            Object obj = ITTDeviceStatsRecord.recordWithData(recordData == null ? null : recordData.clone(), packetInterface != null ? (ITTAdvertisingPacketInterface) packetInterface.clone() : null);
            return obj;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
