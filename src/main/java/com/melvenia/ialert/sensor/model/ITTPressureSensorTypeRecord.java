/*
 * Carries the bytes as received, with no length check, and recordWithData is its only public way
 * to be made.
 */
package com.melvenia.ialert.sensor.model;

/**
 * The raw part-number bytes that tell a pressure sensor's type.
 */
public class ITTPressureSensorTypeRecord extends ITTPressureResponseRecord {

    ITTPressureSensorTypeRecord() {
        super();
    }

    public static ITTPressureSensorTypeRecord recordWithData(byte[] recordData, ITTPressureSensorAdvertisingPacketInterface packetInterface) {
        ITTPressureSensorTypeRecord record = new ITTPressureSensorTypeRecord();
        record.setRecordData(recordData);
        record.setPacketInterface(packetInterface);
        return record;
    }

    /**
     * Copies the bytes and the packet and keeps the subclass type, which the base clone would
     * lose.
     */
    @Override
    public Object clone() {
        return ITTPressureSensorTypeRecord.recordWithData(recordData != null ? recordData.clone() : null,
                packetInterface != null ? (ITTPressureSensorAdvertisingPacketInterface) packetInterface.clone() : null);
    }
}
