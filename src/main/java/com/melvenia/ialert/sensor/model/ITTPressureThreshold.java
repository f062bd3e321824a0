/*
 * Built with recordWithData, which stores any array it is given, so callers check the data first
 * with arePressureThresholdDataValid.
 */
package com.melvenia.ialert.sensor.model;

/**
 * One pressure threshold as the sensor stores it: four bytes, the pressure in PSI at 0-1 and the
 * temperature in Celsius at 2-3, each a big-endian signed short (the layout of
 * PressureSensorThreshold).
 */
public class ITTPressureThreshold extends ITTPressureResponseRecord {

    /**
     * Also the most bytes ITTPressureThresholds copies from one threshold.
     */
    static final int THRESHOLD_DATA_LENGTH = 4;

    ITTPressureThreshold() {
        super();
    }

    public static ITTPressureThreshold recordWithData(byte[] recordData, ITTPressureSensorAdvertisingPacketInterface packetInterface) {
        ITTPressureThreshold threshold = new ITTPressureThreshold();
        threshold.setRecordData(recordData);
        threshold.setPacketInterface(packetInterface);
        return threshold;
    }

    /**
     * A threshold record is exactly four bytes.
     */
    public static boolean arePressureThresholdDataValid(byte[] recordData) {
        // A null array, an empty array and a 5-byte array all fail; areDataValid rejects the first
        // two.
        return areDataValid(recordData) && recordData.length == THRESHOLD_DATA_LENGTH;
    }

    @Override
    public Object clone() {
        // Copies the bytes and the packet and keeps the threshold type, which the base clone would
        // lose.
        return ITTPressureThreshold.recordWithData(recordData != null ? recordData.clone() : null,
                packetInterface != null ? (ITTPressureSensorAdvertisingPacketInterface) packetInterface.clone() : null);
    }
}
