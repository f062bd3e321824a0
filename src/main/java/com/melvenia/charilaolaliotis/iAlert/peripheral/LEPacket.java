/*
 * Wraps a parsed advertising packet from the sensor library (ITTLEPacket) and exposes its fields
 * to the app, with one subclass per sensor kind. The static factories choose the subclass in one
 * of two ways: from the library packet's runtime type, or from the device-type byte of raw
 * advertising data. Both data constructors assign ittlePacket first and then call setProperties.
 * That call reads the tag, revision, device type, abstract type and bootloader flag once into
 * nullable fields, which later getter calls return. Equality, hashing and text form all delegate
 * to the wrapped packet.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTPressureAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;

public abstract class LEPacket {

    protected Integer deviceType;
    protected String tag;
    /**
     * Index in the raw advertising data of the byte that the raw-bytes factory reads as the device
     * type.
     */
    protected static int DeviceTypePosition = 17;
    protected Integer hwSwRevision;
    protected ITTLEPacket.ITTDeviceType abstractDeviceType;
    protected String iAlertID;
    protected String iAlertAddress;
    protected byte[] advertisingPacketData;
    protected byte[] responsePacketData;
    protected long timestamp;
    protected ITTLEPacket ittlePacket;
    Boolean isInBootloaderMode;


    /**
     * Rebuilds the library packet from stored raw data, then lets generatePacket choose the
     * subclass, so it returns null when the rebuilt packet matches none of the handled types.
     */
    public static LEPacket generatePacketFromDatabase(String iAlertID, String iAlertAddress, byte[] advertisingPacketData, byte[] responsePacketData) {

        ITTLEPacket ittlePacket = ITTLEPacket.generatePacket(iAlertID, iAlertAddress, advertisingPacketData, responsePacketData);

        return generatePacket(ittlePacket);


    }

    /**
     * Dispatches on the runtime type of the library packet: iAlert 3 packets go through
     * iAlert3AdvertisingPacket.generatePacket, and the other two kinds are wrapped directly. A
     * null argument fails every instanceof test and yields null.
     */
    public static LEPacket generatePacket(ITTLEPacket ittlePacket){


        if (ittlePacket instanceof ITTAdvertisingPacket) {

            return new AdvertisingPacket((ITTAdvertisingPacket)ittlePacket);
        } else if (ittlePacket instanceof ITTiAlert3AdvertisingPacket) {

            return iAlert3AdvertisingPacket.generatePacket((ITTiAlert3AdvertisingPacket)ittlePacket);

        } else if (ittlePacket instanceof ITTPressureAdvertisingPacket) {
            return new PressureAdvertisingPacket((ITTPressureAdvertisingPacket)ittlePacket);

        } else {
            return null;
        }

    }


    /**
     * Reads byte 17 as unsigned, so advertisingPacketData needs at least 18 bytes or indexing
     * throws. Values 0, 3, 4 and 5 give an AdvertisingPacket, 16 gives a
     * PressureAdvertisingPacket, and anything else gives null; e.g. byte 0x10 gives 16 and a
     * pressure packet.
     */
    public static LEPacket generatePacket(String iAlertID, String iAlertAddress, byte[] advertisingPacketData){
        int deviceTypeInt = convertByteToInt(advertisingPacketData[DeviceTypePosition]);

        switch (deviceTypeInt){
            case 0:
                return new AdvertisingPacket(iAlertID, iAlertAddress, advertisingPacketData);

            case 3:
                return new AdvertisingPacket(iAlertID, iAlertAddress, advertisingPacketData);

            case 4:
                return new AdvertisingPacket(iAlertID, iAlertAddress, advertisingPacketData);

            case 5:
                return new AdvertisingPacket(iAlertID, iAlertAddress, advertisingPacketData);

            case 16:
                return new PressureAdvertisingPacket(iAlertID, iAlertAddress, advertisingPacketData);

            default:
                return null;


        }
    }

    public LEPacket(){

    }
    
    /**
     * ittlePacket must be assigned before setProperties, because every cached getter reads from
     * it.
     */
    public LEPacket(ITTLEPacket ittlePacket){

        this.ittlePacket = ittlePacket;

        this.iAlertID = ittlePacket.getiAlertID();
        this.iAlertAddress = ittlePacket.getiAlertAddress();
        this.advertisingPacketData = ittlePacket.getAdvertisingPacketData();
        this.responsePacketData = ittlePacket.getResponsePacketData();

        this.timestamp = ittlePacket.getLastDiscovered();

        setProperties();

    }

    /**
     * Builds the library packet from the raw data itself; timestamp is not set here and stays 0
     * until setTimestamp is called.
     */
    public LEPacket(String iAlertID, String iAlertAddress, byte[] advertisingPacketData, byte[] responsePacketData) {

        this.ittlePacket = ITTLEPacket.generatePacket(iAlertID, iAlertAddress, advertisingPacketData, responsePacketData);

        this.iAlertID        = iAlertID;
        this.iAlertAddress   = iAlertAddress;
        this.advertisingPacketData = advertisingPacketData;
        this.responsePacketData = responsePacketData;

        setProperties();
    }

    /**
     * Rebuilds ittlePacket from the ID and raw data already held, then copies timestamp into it.
     * setProperties only fills cached fields that are still null, so values read before this call
     * are kept.
     */
    public void setPacketFromDatabase(){
        this.ittlePacket = ITTLEPacket.generatePacket(iAlertID, iAlertAddress, advertisingPacketData, responsePacketData);

        this.ittlePacket.setLastDiscovered(this.timestamp);

        setProperties();
    }

    /**
     * Calls each lazy getter only to fill its cache; the returned values are discarded.
     */
    private void setProperties(){
        getTag();
        getHardwareSoftwareRevision();
        getDeviceType();
        getAbstractDeviceType();
        isInBootloaderMode();
    }


    public ITTLEPacket getIttlePacket() {
        return ittlePacket;
    }

    public String getiAlertID() {
        return iAlertID;
    }


    public String getiAlertAddress() {
        return iAlertAddress;
    }

    public byte[] getAdvertisingPacketData() {
        return advertisingPacketData;
    }

    public byte[] getResponsePacketData() {
        return responsePacketData;
    }

    public byte[] getAdvertisingAndResponsePacketData(){
        return ittlePacket.getAdvertisingAndResponsePacketData();
    }


    /**
     * This getter and the four below it read from ittlePacket on the first call only; after that
     * the cached value is returned, even if ittlePacket has been replaced.
     */
    public String getTag(){

        if (tag == null)
            tag = ittlePacket.getTag();

        return tag;
    }

    public int getHardwareSoftwareRevision() {

        if (hwSwRevision == null)
            hwSwRevision = ittlePacket.getHardwareSoftwareRevision();

        return hwSwRevision;
    }

    public int getDeviceType() {

        if (deviceType == null)
            deviceType = ittlePacket.getDeviceType();

        return deviceType;
    }

    public ITTLEPacket.ITTDeviceType getAbstractDeviceType() {

        if (abstractDeviceType == null)
            abstractDeviceType = ittlePacket.getAbstractDeviceType();

        return abstractDeviceType;
    }

    public Boolean isInBootloaderMode() {

        if (isInBootloaderMode == null)
            isInBootloaderMode = ittlePacket.isInBootloaderMode();

        return isInBootloaderMode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The null check covers objects built with the no-argument constructor, where ittlePacket is
     * never assigned.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;

        if (this.ittlePacket != null)
            this.ittlePacket.setLastDiscovered(timestamp);
    }


    public abstract boolean isInAlarm();
    public abstract boolean isInWarning();

    public abstract String toJsonString();


    /**
     * Maps the concrete subclass to a sensor type; any subclass not listed here yields null.
     */
    public ITTPeripheral.SensorType getPeripheralType(){


        if (this instanceof AdvertisingPacket) {

            return ITTPeripheral.SensorType.iAlert2;

        } else if (this instanceof iAlert3VibrationAdvertisingPacket) {

            return ITTPeripheral.SensorType.iAlert3;

        } else if (this instanceof iAlert3OHSAdvertisingPacket) {
            return ITTPeripheral.SensorType.iAlert3OHS;

        } else if (this instanceof PressureAdvertisingPacket) {
            return ITTPeripheral.SensorType.PressureSensor;

        } else {
            return null;
        }
    }

    public Boolean isRadioMisconfigured(){
        return ittlePacket.isRadioMisconfigured();
    }




    // utilities
    protected static int convertByteToInt(byte num){

        // Masks off sign extension so the result is 0 to 255; e.g. byte -16 (0xF0) becomes 240.
        return (int)(num & 255);
    }


    // upper bits hold the mantissa, the low three bits a base-4 exponent
    protected double decodeVrms(int midnibble) {
        // The shift amount is the exponent times two, since multiplication binds tighter than the
        // shift; e.g. 21 (binary 10101) gives mantissa 2 and exponent 5, so the result is 2
        // shifted left by 10, which is 2048, or 2 × 4^5.
        return (double)((midnibble >> 3) << (midnibble & 0x07) * 2) ;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj){
            return true;
        }
        if (!(obj instanceof LEPacket))
            return false;

        // Two LEPacket instances, even of different subclasses, are equal when their wrapped
        // packets are equal, which matches hashCode below.
        return this.ittlePacket.equals(((LEPacket) obj).ittlePacket);
    }

    @Override
    public int hashCode() {

        return this.ittlePacket.hashCode();
    }

    @Override
    public String toString() {

        return this.ittlePacket.toString();
    }







}
