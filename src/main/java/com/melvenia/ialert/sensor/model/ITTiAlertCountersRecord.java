package com.melvenia.ialert.sensor.model;

import java.util.Arrays;
import java.util.List;

/**
 * ITTiAlertCountersRecord represents idle, running, and in-alarm hours that occurred over the lifetime of
 * an iAlert device, based on Vibration-related configurations.
 */
public class ITTiAlertCountersRecord extends ITTiAlertResponseRecord {

    /**
     * Position of the running hours counter within the recordData byte array.
     */
    private static final int RUNNING_POSITION = 0;

    /**
     * Position of the idle hours counter within the recordData byte array.
     */
    private static final int IDLE_POSITION = 2;

    /**
     * Position of the vibration-in-alarm hours counter within the recordData byte array.
     */
    private static final int IN_VIB_POSITION = 4;

    /**
     * Position of the in-alarm hours counter within the recordData byte array.
     */
    private static final int IN_ALARM_POSITION = 6;

    /**
     * Position of the timestamp within the recordData byte array.
     */
    private static final int TIMESTAMP_POSITION = 8;

    /**
     * Hours running extracted from the recordData byte array.
     */
    private int hoursRunning;

    /**
     * Hours idle extracted from the recordData byte array.
     */
    private int hoursIdle;

    /**
     * Hours in alarm due to Vibration conditions extracted from the recordData byte array.
     */
    private int hoursInVibrationAlarm;

    /**
     * Hours in alarm due to any conditions extracted from the recordData byte array.
     */
    private int hoursInAlarm;

    /**
     * Timestamp extracted from the recordData byte array.
     */
    private long iAlertTimestamp;

    /**
     * Constructor.
     */
    ITTiAlertCountersRecord() {
        super();
    }

    /**
     * {@link ITTiAlertCountersRecord#recordData} validation.
     * @param recordData The eventual {@link ITTiAlertCountersRecord#recordData}
     * @return True if recordData has a length greater than zero and is not the 12 bytes all-zero array,
     * false otherwise.
     */
    public static boolean areCountersDataValid(byte[] recordData) {
        boolean res = false;

        if (areDataValid(recordData)) {
            // Only the exact 12-byte all-zero array is rejected here. Any other non-empty array
            // passes, whatever its length.
            res = !Arrays.equals(recordData, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }

        return res;
    }

    /**
     * This factory method is the only way to instantiate ITTiAlertCountersRecord.
     * @param recordData The record data.
     * @param packetInterface An interface for information do decode the record units.
     * @return The instantiated ITTiAlertCountersRecord.
     */
    public static ITTiAlertCountersRecord recordWithData(byte[] recordData,
        ITTAdvertisingPacketInterface packetInterface) {
        // The factory keeps the given array rather than a copy, so later writes to it by the
        // caller show through the getters.
        ITTiAlertCountersRecord result = new ITTiAlertCountersRecord();
        result.setRecordData(recordData);
        result.setPacketInterface(packetInterface);
        return result;
    }

    /**
     * Gets the number of hours a device has been running, totaling all the readings taken by the device.
     * @return The number of hours a device has been running, totaling all the readings taken by the device
     */
    public int getHoursRunning() {
        // When the data fail validation, this returns the value cached by an earlier successful
        // read, or 0 if there was none. The same holds for every getter below.
        if (areCountersDataValid(recordData)) {
            // Each counter is two bytes read as unsigned, so it ranges from 0 to 65535.
            byte[] range = Arrays.copyOfRange(recordData, RUNNING_POSITION, RUNNING_POSITION + 2);
            hoursRunning = ParserHelper.parseUnsignedShort(range);
        }
        return hoursRunning;
    }

    /**
     * Gets the number of hours a device has been idle, totaling all the readings taken by the device.
     * @return The number of hours a device has been idle, totaling all the readings taken by the device
     */
    public int getHoursIdle() {
        if (areCountersDataValid(recordData)) {
            byte[] range = Arrays.copyOfRange(recordData, IDLE_POSITION, IDLE_POSITION + 2);
            hoursIdle = ParserHelper.parseUnsignedShort(range);
        }
        return hoursIdle;
    }

    /**
     * Gets the number of hours a device has been in vibration alarm, totaling all the readings taken by the device.
     * @return The number of hours a device has been in vibration alarm, totaling all the readings taken by the device
     */
    public int getHoursInVibrationAlarm() {
        if (areCountersDataValid(recordData)) {
            byte[] range = Arrays.copyOfRange(recordData, IN_VIB_POSITION, IN_VIB_POSITION + 2);
            hoursInVibrationAlarm = ParserHelper.parseUnsignedShort(range);
        }
        return hoursInVibrationAlarm;
    }

    /**
     * Gets the number of hours a device has been in alarm, totaling all the readings taken by the device.
     * @return The number of hours a device has been in alarm, totaling all the readings taken by the device
     */
    public int getHoursInAlarm() {
        if (areCountersDataValid(recordData)) {
            byte[] range = Arrays.copyOfRange(recordData, IN_ALARM_POSITION, IN_ALARM_POSITION + 2);
            hoursInAlarm = ParserHelper.parseUnsignedShort(range);
        }
        return hoursInAlarm;
    }

    /**
     * Gets the counters iAlert Timestamp.
     * @return The iAlert Timestamp.
     */
    public long getiAlertTimestamp() {
        if (areCountersDataValid(recordData)) {
            // The timestamp spans bytes 8 to 11 and is the last field, so the full record is 12
            // bytes. It is read as unsigned into a long, so values above Integer.MAX_VALUE stay
            // positive.
            byte[] range = Arrays.copyOfRange(recordData, TIMESTAMP_POSITION, TIMESTAMP_POSITION + 4);
            iAlertTimestamp = ParserHelper.parseUnsignedInt(range);
        }
        return iAlertTimestamp;

    }

    @Override
    public Object clone() {
        byte[] rData = null;
        if (recordData != null) {
            rData = recordData.clone();
        }
        ITTAdvertisingPacketInterface interfaceClone = null;
        if (packetInterface != null) {
            interfaceClone = (ITTAdvertisingPacketInterface) packetInterface.clone();
        }
        // The byte array and the interface are both copied, so the clone can change without
        // affecting this record. Going through this class's factory keeps the clone an
        // ITTiAlertCountersRecord.
        return ITTiAlertCountersRecord.recordWithData(rData, interfaceClone);
    }

    //Encodable Protocol
    @Override
    List<String> encodableProperties() {
        // These names are appended after the parent's list and match the fields of this class.
        List<String> result = super.encodableProperties();
        result.add("iAlertTimestamp");
        result.add("hoursInVibrationAlarm");
        result.add("hoursRunning");
        result.add("hoursIdle");
        result.add("hoursInAlarm");
        return result;
    }
}
