package com.melvenia.ialert.sensor.model;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads sensor values from fixed byte offsets in the advertising data.
 */
public class ITTPressureAdvertisingPacket extends ITTLEPacket implements ITTPressureSensorAdvertisingPacketInterface {
    /**
     * Byte offsets: status 10-11, pressure 12-14, battery 15, temperature 16, hours 18-19.
     * copyOfRange pads with zeros past the end of the data, but throws if an offset lies beyond
     * it.
     */
    private static int StatusPosition = 10;
    private static int PressurePosition = 12;
    private static int TemperaturePosition = 16;
    private static int BatteryStatusPosition = 15;
    private static int HoursRunningPosition = 18;
    private PressureDeviceStatus deviceStatus;

    ITTPressureAdvertisingPacket(String name,String address, byte[] advertisingData) {
        super(name,address,advertisingData, null);
    }

    // Returns a Boolean indicating the presence of high pressure warning bit from the status
    public boolean isInPressureHighWarn(){
        return getDeviceStatus().inPressureHighWarn;
    }

    // Returns a Boolean indicating the presence of high pressure alarm bit from the status
    public boolean isInPressureHighAlarm(){
        return getDeviceStatus().inPressureHighAlarm;
    }

    // Returns a Boolean indicating the presence of low pressure warning bit from the status
    public boolean isInPressureLowWarn(){
        return getDeviceStatus().inPressureLowWarn;
    }

    // Returns a Boolean indicating the presence of low pressure alarm bit from the status
    public boolean isInPressureLowAlarm(){
        return getDeviceStatus().inPressureLowAlarm;
    }

    // Returns a Boolean indicating the presence of high temperature warning bit from the status
    public boolean isInTemperatureHighWarn() {
        return getDeviceStatus().inTemperatureHighWarn;
    }

    // Returns a Boolean indicating the presence of high temperature alarm bit from the status
    public boolean isInTemperatureHighAlarm() {
        return getDeviceStatus().inTemperatureHighAlarm;
    }

    // Returns a Boolean indicating the presence of low temperature warning bit from the status
    public boolean isInTemperatureLowWarn() {
        return getDeviceStatus().inTemperatureLowWarn;
    }

    // Returns a Boolean indicating the presence of low temperature alarm bit from the status
    public boolean isInTemperatureLowAlarm() {
        return getDeviceStatus().inTemperatureLowAlarm;
    }

    // Returns a Boolean indicating the presence of battery alarm bit from the status
    public boolean isInBatteryAlarm() {
        return getDeviceStatus().inBatteryAlarm;
    }

    // Returns a Boolean indicating the presence of alarm in last 48 hrs, bit from the status
    @Override
    public boolean isInAlarmLast48Hrs() {
        return getDeviceStatus().alarmLast48Hrs;
    }

    // Returns a Boolean indicating the presence of alarms in last week
    @Override
    public boolean isInAlarmLastWeek() {
        return getDeviceStatus().alarmLastWeek;
    }

    // Returns a Boolean indicating the presence of alarms in last  month
    @Override
    public boolean isInAlarmLastMonth() {
        return getDeviceStatus().alarmLastMonth;
    }

    // Returns a Boolean indicating the presence of any alarm
    @Override
    public boolean isInAlarm() {
        // Battery alarm and the history bits are not counted here.
        PressureDeviceStatus deviceStatus = getDeviceStatus();
        return deviceStatus.inPressureHighAlarm || deviceStatus.inPressureLowAlarm || deviceStatus.inTemperatureHighAlarm || deviceStatus.inTemperatureLowAlarm;
    }

    // Returns a Boolean indicating the presence of any warning
    @Override
    public boolean isInWarning() {
        PressureDeviceStatus deviceStatus = getDeviceStatus();
        return deviceStatus.inPressureHighWarn || deviceStatus.inPressureLowWarn || deviceStatus.inTemperatureHighWarn || deviceStatus.inTemperatureLowWarn;
    }

    public int getHoursRunning() {
        // Read in ByteBuffer's default big-endian order. The result is signed, so raw values above
        // 0x7FFF come back negative.
        return getShortFromPosition(HoursRunningPosition, false);
    }

    private int getShortFromPosition(int position, Boolean bigEndian) {
        byte[] bytes = Arrays.copyOfRange(advertisingPacketData,position,(position + 2));
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian, so passing true swaps the bytes to little-endian. A null
        // flag throws when unboxed.
        Short value = bb.getShort();
        if (bigEndian) {
            value = (Short.reverseBytes(value));
        }
        return value.intValue();
    }

    public Double getPressure() {
        byte[] bytes = Arrays.copyOfRange(advertisingPacketData,PressurePosition,(PressurePosition+3));
        return ParserHelper.decode24Bit(bytes);
    }

    public int getTemperature() {
        byte[] bytes = Arrays.copyOfRange(this.advertisingPacketData,TemperaturePosition,(TemperaturePosition+2));
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // Only byte 16 is used, masked to 0-255, so the result lies in -41..214. For example 0x64
        // (100) gives 59.
        short tempValue = (short) (bb.get() & 0xFF);

        return tempValue - 41;
    }

    public Boolean inBatteryAlarm() {
        byte[] bytes = Arrays.copyOfRange(this.advertisingPacketData,BatteryStatusPosition,(BatteryStatusPosition+1));
        // True only for exactly 1; any other nonzero byte gives false. This is separate from
        // status bit 0, which isInBatteryAlarm uses.
        return bytes[0] == 1;
    }

    /**
     * Decoded once and cached, so later changes to the packet data are not reflected. Bits 1-3 and
     * 7 are not read.
     */
    private PressureDeviceStatus getDeviceStatus() {
        if (deviceStatus == null) {
            deviceStatus = new PressureDeviceStatus();

            int status = getStatus();

            deviceStatus.inBatteryAlarm = isBitSet(status,0);
            deviceStatus.alarmLast48Hrs = isBitSet(status,4);
            deviceStatus.alarmLastWeek = isBitSet(status,5);
            deviceStatus.alarmLastMonth = isBitSet(status, 6);
            deviceStatus.inPressureHighWarn = isBitSet(status,8);
            deviceStatus.inPressureHighAlarm = isBitSet(status,9);
            deviceStatus.inPressureLowWarn = isBitSet(status,10);
            deviceStatus.inPressureLowAlarm = isBitSet(status,11);
            deviceStatus.inTemperatureHighWarn = isBitSet(status,12);
            deviceStatus.inTemperatureHighAlarm = isBitSet(status,13);
            deviceStatus.inTemperatureLowWarn = isBitSet(status,14);
            deviceStatus.inTemperatureLowAlarm = isBitSet(status,15);
        }
        return deviceStatus;
    }

    private int getStatus() {
        return getShortFromPositionWithinAdvertisingPacket(StatusPosition);
    }

    @Override
    public long secondsPerTimestamp() { return 5; }


    /**
     * getDeviceStatus sets every field before returning the object, so unboxing in the getters
     * never meets null.
     */
    private class PressureDeviceStatus {
        private Boolean inPressureHighWarn;
        private Boolean inPressureHighAlarm;
        private Boolean inPressureLowWarn;
        private Boolean inPressureLowAlarm;
        private Boolean inTemperatureHighWarn;
        private Boolean inTemperatureHighAlarm;
        private Boolean inTemperatureLowWarn;
        private Boolean inTemperatureLowAlarm;
        private Boolean inBatteryAlarm;
        private Boolean alarmLast48Hrs;
        private Boolean alarmLastWeek;
        private Boolean alarmLastMonth;
    }
}
