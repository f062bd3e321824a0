/*
 * Holds an ITTLEPacket, an iAlertID string and raw record bytes, and converts the packet to and
 * from a JSON string for storage. The converter writes five keys, with the two byte arrays as
 * Base64 text and lastDiscovered as a number, and reads the same five keys back to rebuild the
 * packet through ITTLEPacket.generatePacket. iAlert3OHSTrendRecordCursor uses this converter for
 * its ittlePacket column.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.converter.PropertyConverter;

/**
 * Fields are public as well as having accessors, and setRecordData stores the given array
 * reference, so caller and record share the same bytes.
 */
public class iAlert3ResponseRecord {
    public ITTLEPacket ittlePacket;
    public String iAlertID;
    public byte[] recordData;

    public ITTLEPacket getIttlePacket() {
        return ittlePacket;
    }

    public void setIttlePacket(ITTLEPacket ittlePacket) {
        this.ittlePacket = ittlePacket;
    }

    public String getiAlertID() {
        return iAlertID;
    }

    public void setiAlertID(String iAlertID) {
        this.iAlertID = iAlertID;
    }

    public byte[] getRecordData() {
        return recordData;
    }

    public void setRecordData(byte[] recordData) {
        this.recordData = recordData;
    }

    /**
     * Rebuilds, after a load from the store, what a subclass derives from the stored fields; a
     * plain record has nothing to rebuild.
     */
    public void setRecordFromDatabase() {
    }


    /**
     * Converts ITTLEPacket objects to a JSON String field in an Entity class and back again.
     */
    public static class ITTLEPacketConverter implements PropertyConverter<ITTLEPacket, String> {
        /**
         * Every conversion runs under this per-instance lock, so calls on one converter instance
         * run one at a time; separate instances, such as the one each cursor holds, do not block
         * each other.
         */
        private final Object lock = new Object();
        private final Gson gson = new Gson();

        @Override
        public ITTLEPacket convertToEntityProperty(String databaseValue) {
            synchronized(lock) {
                // Null maps to null in both directions, so a record without a packet round-trips
                // as null.
                if (databaseValue == null) return null;
                else {
                    JsonObject jsonObject = gson.fromJson(databaseValue, JsonObject.class);
                    // Each key is read with get and an as-type call, so JSON lacking one of the
                    // five keys makes the read throw rather than return a partial packet.
                    String iAlertID = jsonObject.get("iAlertID").getAsString();
                    String iAlertAddress = jsonObject.get("iAlertAddress").getAsString();
                    // Flag 0 is the Android default Base64 mode, the same one used when encoding
                    // below, so the decoded bytes match the bytes that were stored.
                    byte[] advertisingPacketData = Base64.decode(jsonObject.get("advertisingPacketData").getAsString(),0);
                    byte[] responsePacketData = Base64.decode(jsonObject.get("responsePacketData").getAsString(),0);
                    long lastDiscovered = jsonObject.get("lastDiscovered").getAsLong();
                    // lastDiscovered is not a generatePacket argument, so it is set afterwards on
                    // the new packet.
                    ITTLEPacket packet = ITTLEPacket.generatePacket(iAlertID,iAlertAddress,advertisingPacketData,responsePacketData);
                    packet.setLastDiscovered(lastDiscovered);
                    return packet;
                }
            }
        }

        @Override
        public String convertToDatabaseValue(ITTLEPacket entityProperty) {
            synchronized(lock) {
                if (entityProperty == null) return null;
                else {
                    String iAlertID = entityProperty.getiAlertID();
                    String iAlertAddress = entityProperty.getiAlertAddress();
                    byte[] advertisingPacketData = entityProperty.getAdvertisingPacketData();
                    byte[] responsePacketData = entityProperty.getResponsePacketData();
                    Long lastDiscoveredTimeInMillis = entityProperty.getLastDiscovered();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("iAlertID",iAlertID);
                    jsonObject.addProperty("iAlertAddress",iAlertAddress);
                    // Byte arrays become Base64 strings because JSON has no binary type;
                    // lastDiscovered is written as a number from the packet's Long value.
                    jsonObject.addProperty("advertisingPacketData",Base64.encodeToString(advertisingPacketData,0));
                    jsonObject.addProperty("responsePacketData",Base64.encodeToString(responsePacketData,0));
                    jsonObject.addProperty("lastDiscovered",lastDiscoveredTimeInMillis);
                    return gson.toJson(jsonObject);
                }
            }
        }
    }
}
