/*
 * Wraps one raw response byte array together with the advertising packet interface it came from.
 * The static factory recordWithData builds a record by setting both fields, and clone reuses it
 * with a copied byte array and a cloned interface. Equality and hashing look only at the bytes.
 */
package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

public class ITTiAlert3ResponseRecord implements Cloneable {
    byte[] recordData;

    ITTiAlert3AdvertisingPacketInterface packetInterface;

    static final double frmsDisabledValue = 65535.0;
    static final double frmsSaturatedValue = 65534.0;
    static final double runSpeedDisabledValue = 65535.0;
    static final double runSpeedSaturatedValue = 65534.0;

    ITTiAlert3ResponseRecord() { }

    public static ITTiAlert3ResponseRecord recordWithData(byte[] recordData,
            ITTiAlert3AdvertisingPacketInterface packetInterface) {
        ITTiAlert3ResponseRecord record = new ITTiAlert3ResponseRecord();
        record.setRecordData(recordData);
        record.setPacketInterface(packetInterface);
        return record;
    }

    /**
     * Only null or zero-length input is rejected; any non-empty array passes whatever its
     * contents.
     */
    public static boolean areDataValid(byte[] recordData) {
        if (recordData == null || recordData.length <= 0) {
            return false;
        } else {
            return true;
        }
    }

    String getTopic() {
        return "";
    }

    public byte[] getRecordData() {
        return recordData;
    }

    void setRecordData(byte[] recordData) {
        this.recordData = recordData;
    }

    List<String> encodableProperties() {
        return new ArrayList<String>();
    }

    public ITTiAlert3AdvertisingPacketInterface getPacketInterface() {
        return packetInterface;
    }

    void setPacketInterface(ITTiAlert3AdvertisingPacketInterface packetInterface) {
        this.packetInterface = packetInterface;
    }

    /**
     * The packet interface is ignored, so two records with equal bytes from different packets are
     * equal; hashCode uses the same bytes to keep the equals/hashCode contract.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ITTiAlert3ResponseRecord)) return false;
        ITTiAlert3ResponseRecord that = (ITTiAlert3ResponseRecord) o;
        return java.util.Arrays.equals(recordData, that.recordData);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(recordData);
    }

    /**
     * SneakyThrows lets a checked exception from the interface clone propagate without a throws
     * clause; null fields stay null in the copy.
     */
    @SneakyThrows
    @Override
    public Object clone() {
        return recordWithData(recordData == null ? null : recordData.clone(),
                packetInterface == null ? null : (ITTiAlert3AdvertisingPacketInterface) packetInterface.clone());
    }
}
