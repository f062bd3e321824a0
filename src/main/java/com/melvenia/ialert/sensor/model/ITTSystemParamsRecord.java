/*
 * Wraps a system-parameters response record whose only interpreted fields are two 16-bit values at
 * bytes 132–133 and 134–135, each stored as minutes multiplied by 12. A record is made either from
 * received bytes via recordWithData or from minute values via recordWithRates. recordWithRates
 * writes the same offsets the getters read, so a built record reads back the minutes it was given.
 * Cloning copies the byte array and the packet interface.
 */
package com.melvenia.ialert.sensor.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ITTSystemParamsRecord extends ITTiAlertResponseRecord {

    /**
     * Does no length check; the rate getters read bytes 132–135, so data shorter than 136 bytes
     * makes them pad with zeros or throw.
     */
    public static ITTSystemParamsRecord recordWithData(byte[] data, ITTAdvertisingPacketInterface packetInterface) {
        ITTSystemParamsRecord iTTSystemParamsRecord = new ITTSystemParamsRecord();
        iTTSystemParamsRecord.setRecordData(data);
        iTTSystemParamsRecord.setPacketInterface(packetInterface);
        return iTTSystemParamsRecord;
    }

    static ITTSystemParamsRecord recordWithRates(int acquisitionRateInMinutes, int alarmCheckIntervalInMinutes, ITTAdvertisingPacketInterface packetInterface) {
        // Only bytes 132–135 are set; the rest of the 140-byte buffer stays zero.
        byte[] rawDataBytes = new byte[140];
        // The alarm check interval goes to bytes 132–133, the offset getAlarmCheckInterval reads;
        // for example 5 minutes gives 60, which ByteBuffer writes big-endian as 0x00 then 0x3C.
        // Only the low 16 bits of minutes times 12 survive the short cast.
        short acquisitionRateValue = (short) (alarmCheckIntervalInMinutes * 12);

        rawDataBytes[132] = ByteBuffer.allocate(2).putShort(acquisitionRateValue).array()[0];
        rawDataBytes[133] = ByteBuffer.allocate(2).putShort(acquisitionRateValue).array()[1];

        // The acquisition rate goes to bytes 134–135, which getAcquisitionRate reads back.
        short highestAlarmValue = (short) (acquisitionRateInMinutes * 12);

        rawDataBytes[134] = ByteBuffer.allocate(2).putShort(highestAlarmValue).array()[0];
        rawDataBytes[135] = ByteBuffer.allocate(2).putShort(highestAlarmValue).array()[1];

        return recordWithData(rawDataBytes, packetInterface);
    }

    private int acquisitionRateInMinutes;
    public int getAcquisitionRateInMinutes() {
        // This is integer division, so a raw value that is not a multiple of 12 truncates, e.g. 65
        // gives 5; the field is overwritten on every call rather than used as a cache.
        acquisitionRateInMinutes = getAcquisitionRate() / 12;
        return acquisitionRateInMinutes;
    }

    private int getAcquisitionRate() {
        return ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, 134, 136));
    }

    private int alarmCheckIntervalInMinutes;
    public int getAlarmCheckIntervalInMinutes() {
        alarmCheckIntervalInMinutes = getAlarmCheckInterval() / 12 ;
        return alarmCheckIntervalInMinutes;
    }

    private int getAlarmCheckInterval() {
        return ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, 132, 134));
    }


    @Override
    public Object clone() {
        try {
            // Copies the byte array and clones the packet interface so the new record shares
            // neither with this one; nulls stay null.
            return ITTSystemParamsRecord.recordWithData((recordData == null ? null : recordData.clone()), (packetInterface != null ? ((ITTAdvertisingPacketInterface)packetInterface.clone()) : null));
        } catch (Throwable throwable) {
            // rethrow always throws, so no RuntimeException is ever returned; the throw keyword
            // only lets the method compile without a return statement.
            throw rethrow(throwable);
        }
    }

    ITTSystemParamsRecord() {
    }

    private static float getEstimatedBatteryLifeInYearsForAcquisitionRateAndAlarmCheckIntervalInMinutes(float acquisitionRate, float alarmCheckInterval) {
        acquisitionRate = Math.max(acquisitionRate, 1);
        alarmCheckInterval = Math.max(alarmCheckInterval, 1);

        return 1950f / (14500f / (int)acquisitionRate + 300f + 185f / (int)alarmCheckInterval);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
