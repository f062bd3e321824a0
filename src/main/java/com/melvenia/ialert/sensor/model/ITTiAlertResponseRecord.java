package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generic representation of the response record.
 */

public class ITTiAlertResponseRecord implements Cloneable {

    /**
     * The recordData.
     */
    byte[] recordData;

    /**
     * The {@link ITTAdvertisingPacketInterface} instance.
     */
    ITTAdvertisingPacketInterface packetInterface;

    /**
     * This method is the only way to instantiate ITTiAlertResponseRecord.
     * @param recordData The eventual {@link ITTiAlertCountersRecord#recordData}
     * @param packetInterface An interface for information do decode the sensor units
     * @return The ITTiAlertResponseRecord
     */
    public static ITTiAlertResponseRecord recordWithData(byte[] recordData,
        ITTAdvertisingPacketInterface packetInterface) {
        ITTiAlertResponseRecord result = new ITTiAlertResponseRecord();
        result.setRecordData(recordData);
        result.setPacketInterface(packetInterface);
        return result;
    }

    /**
     * This method validates {@link ITTiAlertResponseRecord#recordData}.
     * @param recordData The eventual {@link ITTiAlertResponseRecord#recordData}
     * @return True if recordData has a length greater than zero, false otherwise.
     */
    public static boolean areDataValid(byte[] recordData) {
        boolean res = false;

        // A null or empty array is invalid. The content and length are not otherwise examined.
        if (recordData != null && recordData.length > 0) {
            res = true;
        }

        return res;
    }

    /**
     * Constructor.
     */
    ITTiAlertResponseRecord() { }

    /**
     * Gets the {@link ITTiAlertResponseRecord} recordData.
     * @return the recordData.
     */
    public byte[] getRecordData() {
        // This returns the internal array itself. Writing to it changes this record, including its
        // equals and hashCode.
        return recordData;
    }

    /**
     * Sets {@link ITTiAlertResponseRecord} recordData.
     * @param recordData The byte array value
     */
    void setRecordData(byte[] recordData) {
        // The reference is stored, not copied.
        this.recordData = recordData;
    }

    /**
     * Sets packet interface.
     * @param packetInterface the packet interface.
     */
    void setPacketInterface(ITTAdvertisingPacketInterface packetInterface) {
        this.packetInterface = packetInterface;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj == this) {
            result = true;
        } else if (!(obj instanceof ITTiAlertResponseRecord)) {
            result = false;
        } else {
            ITTiAlertResponseRecord other = (ITTiAlertResponseRecord) obj;
            // Equality depends only on the bytes. The packet interface and the subclass are
            // ignored, so a threshold and a counters record holding the same bytes are equal.
            result = Arrays.equals(recordData, other.recordData);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash is based on the bytes only, which keeps it consistent with equals. Both change
        // if the array is mutated.
        return Arrays.hashCode(this.recordData);
    }

    /**
     * This method allows cloning.
     * @return ITTiAlertResponseRecord {@inheritDoc}
     */
    @Override
    public Object clone() {
        byte[] rData = null;
        if (recordData != null) {
            rData = recordData.clone();
        }
        ITTAdvertisingPacketInterface interfaceClone = null;
        if (packetInterface != null) {
            // The interface is duplicated through its own clone, so the copy does not share it
            // with this record.
            interfaceClone = (ITTAdvertisingPacketInterface) packetInterface.clone();
        }
        return ITTiAlertResponseRecord.recordWithData(rData, interfaceClone);
    }

    // Mappable protocol

    /**
     * Gets the receiver's topic
     * @return The receivers topic
     */
    String getTopic() {
        return "";
    }

    /**
     * Gets the receiver's encodable properties.
     * @return The receiver's encodable properties
     */
    List<String> encodableProperties() {
        // A new mutable list is returned on each call so that subclasses can append their own
        // names.
        return new ArrayList<>();
    }
}
