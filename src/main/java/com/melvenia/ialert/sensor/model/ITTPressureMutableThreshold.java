/*
 * Builds and edits a 4-byte threshold record that stores pressure in bytes 0–1 and temperature in
 * bytes 2–3, each as a signed 16-bit big-endian value. recordWithPressureAndTemperature starts
 * from a zeroed array and fills both fields through the setters, while recordWithData wraps
 * existing bytes.
 */
package com.melvenia.ialert.sensor.model;

import java.nio.ByteBuffer;

public class ITTPressureMutableThreshold extends ITTPressureThreshold {

    ITTPressureMutableThreshold() {
        super();
    }

    public static ITTPressureMutableThreshold recordWithData(byte[] recordData, ITTPressureSensorAdvertisingPacketInterface packetData){
        ITTPressureMutableThreshold record = new ITTPressureMutableThreshold();
        record.setRecordData(recordData);
        record.setPacketInterface(packetData);
        return record;
    }

    public static ITTPressureMutableThreshold recordWithPressureAndTemperature(int pressure, int temperature, ITTPressureSensorAdvertisingPacketInterface packetData) {
        ITTPressureMutableThreshold threshold = ITTPressureMutableThreshold.recordWithData(new byte[4], packetData);

        threshold.setPressure(pressure);
        threshold.setTemperature(temperature);

        return threshold;
    }

    public void setPressure(int pressure) {
        // Overwrites bytes 0–1 and needs recordData to hold at least 2 bytes, or an index
        // exception is thrown.
        setSignedShortValue((double)pressure, this.recordData, 0);
    }

    public void setTemperature(int temperature) {
        // Needs at least 4 bytes, so a record wrapped by recordWithData with fewer bytes fails
        // here.
        setSignedShortValue((double)temperature, this.recordData, 2);
    }

    private void setSignedShortValue(double v, byte[] array, int position)
    {
        // ByteBuffer writes big-endian and the short cast keeps only the low 16 bits: 30 gives
        // 0x00 0x1E, -5 gives 0xFF 0xFB, and 70000 wraps to 4464.
        byte[] bytes = ByteBuffer.allocate(2).putShort((short)(int) v).array();

        array[position++] = bytes[0];
        array[position++] = bytes[1];
    }

    @Override
    public Object clone() {
        ITTPressureMutableThreshold clonedPressureMutableThreshold = null;

        // The byte array is cloned, so edits to the copy leave this record untouched; null parts
        // stay null.
        clonedPressureMutableThreshold = ITTPressureMutableThreshold.recordWithData((this.recordData != null)? this.recordData.clone() : null, (this.packetInterface != null)? (ITTPressureSensorAdvertisingPacketInterface) this.packetInterface.clone() : null);

        return clonedPressureMutableThreshold;
    }

    private static boolean isPressureThresholdValid(int pressureThreshold) {
        return (pressureThreshold >= -14 && pressureThreshold <= 100);
    }

    private static boolean isTemperatureThresholdValid(int temperatureThreshold) {
        return (temperatureThreshold >= -50 && temperatureThreshold <= 100);
    }

    private static int validPressureValueFromPressure(int pressureValue) {
        int validPressure = pressureValue;
        if (pressureValue < -14) { validPressure = -14; }
        if (pressureValue > 100) { validPressure = 100; }

        return validPressure;
    }

    private static int validTemperatureValueFromTemperature(int temperatureValue) {
        int validTemperature = temperatureValue;
        if (temperatureValue < -50) { validTemperature = -50; }
        if (temperatureValue > 100) { validTemperature = 100; }

        return validTemperature;
    }
}
