/*
 * Reads one live reading out of a response record's byte array: three vibration axes, a
 * temperature and an equipment running flag, each at a fixed offset. Vibration values are scaled
 * through UnitsManager using the packet interface attached by recordWithData, so that interface
 * must be set before any vibration getter is called.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class ITTLiveReadingRecord extends ITTiAlertResponseRecord {

    private final static int vRMSOffset = 12;
    private static final int temperatureOffset = 4;
    private static final int pumpRunningOffset = 24;


    ITTLiveReadingRecord() {
    }

    /**
     * Factory that pairs the record bytes with the packet interface used later for unit scaling.
     */
    public static ITTLiveReadingRecord recordWithData(byte[] data, ITTAdvertisingPacketInterface ittAdvertisingPacketInterface){
        ITTLiveReadingRecord r = new ITTLiveReadingRecord();
        r.setRecordData(data);
        r.setPacketInterface(ittAdvertisingPacketInterface);
        return r;
    }

    /**
     * Valid only if the inherited check passes and the data is exactly 92 bytes long.
     */
    public static boolean areLiveReadingDataValid(byte[] liveReadingData){
        return areDataValid(liveReadingData) && liveReadingData.length == 92;
    }

    /**
     * X, Y and Z come from consecutive unsigned shorts at offsets 12, 14 and 16; Z goes through a
     * separate scaling call.
     */
    public double getVibrationX(){
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(packetInterface);
        return unitsManager.scaleVRMS_XYToIPSForDashboard((double)valueWithOffset(vRMSOffset));
    }

    public double getVibrationY(){
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(packetInterface);
        return unitsManager.scaleVRMS_XYToIPSForDashboard((double)valueWithOffset(vRMSOffset + 2));
    }

    public double getVibrationZ(){
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(packetInterface);
        return unitsManager.scaleVRMS_ZToIPSForDashboard((double)valueWithOffset(vRMSOffset + 4));
    }

    public Integer getTemperature(){
        // ByteBuffer reads big-endian and signed by default, so bytes 0xFF 0xF6 at offsets 4 and 5
        // give -10.
        short num = ByteBuffer.wrap(Arrays.copyOfRange(recordData, temperatureOffset, temperatureOffset + 2)).getShort();
        return (int) num;
    }

    public Boolean isEquipmentRunning(){
        // Only bit 0 of the unsigned short at offset 24 decides the result.
        int status = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, pumpRunningOffset, pumpRunningOffset + 2));
        return (status & 0x0001) > 0;
    }

    private int valueWithOffset(int offset) {
        return ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, offset, offset + 2));
    }

    /**
     * Copies the data array and clones the packet interface, keeping either one null when it is
     * null.
     */
    public Object clone() {
        return recordWithData((recordData == null ? null : recordData.clone()),
                              (packetInterface != null ? (ITTAdvertisingPacketInterface) packetInterface.clone() : null));
    }

    /**
     * Appends five property names to the list returned by the parent.
     */
    @Override
    List<String> encodableProperties() {
        List<String> props = super.encodableProperties();
        props.add("vibrationX");
        props.add("vibrationY");
        props.add("vibrationZ");
        props.add("temperature");
        props.add("isEquipmentRunning");
        return props;
    }
}
