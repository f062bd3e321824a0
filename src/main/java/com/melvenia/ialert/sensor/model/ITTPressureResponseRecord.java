/*
 * Holds what all pressure records share. Subclasses are built through recordWithData, which stores
 * the array and packet as given, and they override clone so the copy keeps their type. Equality
 * and hashing both use the array's contents, so the two agree.
 */
package com.melvenia.ialert.sensor.model;

import java.util.Arrays;

/**
 * Base of the records read from a pressure sensor: the raw bytes and the packet they came with.
 * Equality uses the bytes only.
 */
public class ITTPressureResponseRecord implements Cloneable {

    /**
     * Stored as given by setRecordData, not copied, so changing the caller's array changes the
     * record.
     */
    byte[] recordData;

    ITTPressureSensorAdvertisingPacketInterface packetInterface;

    ITTPressureResponseRecord() { }

    /**
     * Null or empty data is invalid; the length is checked by each record type.
     */
    public static boolean areDataValid(byte[] recordData) {
        return recordData != null && recordData.length > 0;
    }

    public byte[] getRecordData() {
        return recordData;
    }

    void setRecordData(byte[] recordData) {
        this.recordData = recordData;
    }

    public ITTPressureSensorAdvertisingPacketInterface getPacketInterface() {
        return packetInterface;
    }

    void setPacketInterface(ITTPressureSensorAdvertisingPacketInterface packetInterface) {
        this.packetInterface = packetInterface;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ITTPressureResponseRecord)) {
            return false;
        }
        // Only instanceof is checked, so a threshold and a type record with the same bytes are
        // equal.
        return Arrays.equals(recordData, ((ITTPressureResponseRecord) obj).recordData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(recordData);
    }

    @Override
    public Object clone() {
        // Builds a plain base record rather than a copy of the subclass, which is why each
        // subclass overrides clone; both the data array and the packet are duplicated.
        ITTPressureResponseRecord record = new ITTPressureResponseRecord();
        record.setRecordData(recordData != null ? recordData.clone() : null);
        record.setPacketInterface(packetInterface != null ? (ITTPressureSensorAdvertisingPacketInterface) packetInterface.clone() : null);
        return record;
    }
}
