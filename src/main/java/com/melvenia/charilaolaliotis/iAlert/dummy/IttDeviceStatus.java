/*
 * Decodes a device status word: `statusNum` packs twelve flags into its low bits, and each
 * is-getter reads one bit through `isBitSet`, from bit 0 for vibration watch mode up to bit 11 for
 * device ID programmed. The getters read `statusNum` each time they are called, so `setStatusNum`
 * must run before they report anything but false; the default of 0 clears every flag.
 * `description` builds its text from the same getters.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

public class IttDeviceStatus {
    private boolean invibrationWatchMode;
    private boolean inVibrationAlarm;
    private boolean inPrognosticsWatchMode;
    private boolean inPrognosticsAlarmMode;
    private boolean inTemperatureWatchMode;
    private boolean inTemperatureAlarmMode;
    private boolean isEquipmentRunning;
    private boolean inElectricalError;
    private boolean inHandling;
    private boolean inBatteryAlarm;
    private boolean isBaselineSet;
    private boolean isDeviceIDProgrammed;
    /**
     * Packed flag word; bit i counts from the least significant end, and every bit above 11 is
     * ignored.
     */
    private int statusNum;

    public boolean isInvibrationWatchMode() {
        // Example: `statusNum` 5 (binary 101) sets bits 0 and 2, so this getter and
        // `isInPrognosticsWatchMode` return true and all other flags return false.
        return isBitSet( this.statusNum, 0);
    }

    public void setInvibrationWatchMode(boolean invibrationWatchMode) {
        this.invibrationWatchMode = invibrationWatchMode;
    }

    /**
     * Replaces all twelve flags at once; the getters see the new value on their next call.
     */
    public void setStatusNum(int statusNum) {
        this.statusNum = statusNum;
    }

    public boolean isInVibrationAlarm() {
        return isBitSet( this.statusNum, 1);
    }

    public void setInVibrationAlarm(boolean inVibrationAlarm) {
        this.inVibrationAlarm = inVibrationAlarm;
    }

    public boolean isInPrognosticsWatchMode() {
        return isBitSet( this.statusNum, 2);
    }

    public void setInPrognosticsWatchMode(boolean inPrognosticsWatchMode) {
        this.inPrognosticsWatchMode = inPrognosticsWatchMode;
    }

    public boolean isInPrognosticsAlarmMode() {
        return isBitSet( this.statusNum, 3);
    }

    public void setInPrognosticsAlarmMode(boolean inPrognosticsAlarmMode) {
        this.inPrognosticsAlarmMode = inPrognosticsAlarmMode;
    }

    public boolean isInTemperatureWatchMode() {
        return isBitSet( this.statusNum, 4);
    }

    public void setInTemperatureWatchMode(boolean inTemperatureWatchMode) {
        this.inTemperatureWatchMode = inTemperatureWatchMode;
    }

    public boolean isInTemperatureAlarmMode() {
        return isBitSet( this.statusNum, 5);
    }

    public void setInTemperatureAlarmMode(boolean inTemperatureAlarmMode) {
        this.inTemperatureAlarmMode = inTemperatureAlarmMode;
    }

    public boolean isEquipmentRunning() {
        return isBitSet( this.statusNum, 6);
    }

    public void setIsEquipmentRunning(boolean isEquipmentRunning) {
        this.isEquipmentRunning = isEquipmentRunning;
    }

    public boolean isInElectricalError() {
        return isBitSet( this.statusNum, 7);
    }

    public void setInElectricalError(boolean inElectricalError) {
        this.inElectricalError = inElectricalError;
    }

    public boolean isInHandling() {
        return isBitSet(this.statusNum, 8);
    }

    public void setInHandling(boolean inHandling) {
        this.inHandling = inHandling;
    }

    public boolean isInBatteryAlarm() {
        return isBitSet( this.statusNum, 9);
    }

    public void setInBatteryAlarm(boolean inBatteryAlarm) {
        this.inBatteryAlarm = inBatteryAlarm;
    }

    public boolean isBaselineSet() {
        return isBitSet( this.statusNum, 10);
    }

    public void setIsBaselineSet(boolean isBaselineSet) {
        this.isBaselineSet = isBaselineSet;
    }

    public boolean isDeviceIDProgrammed() {
        return isBitSet( this.statusNum,11);
    }

    public void setIsDeviceIDProgrammed(boolean isDeviceIDProgrammed) {
        this.isDeviceIDProgrammed = isDeviceIDProgrammed;
    }

    public IttDeviceStatus() {
    }

    /**
     * Lists the flags for bits 1 through 11 in bit order, each as name, colon and boolean, so its
     * output changes with `statusNum` alone.
     */
    public String description(){
        return "isInVibrationAlarm:" + this.isInVibrationAlarm() + " isInPrognosticsWatchMode:" + this.isInPrognosticsWatchMode()
                + " isInPrognosticsAlarmMode:" + this.isInPrognosticsAlarmMode() + " isInTemperatureWatchMode:" + this.isInTemperatureWatchMode()
                + " isInTemperatureAlarmMode:" + this.isInTemperatureAlarmMode() + " isEquipmentRunning:" + this.isEquipmentRunning()
                + " isInElectricalError:" + this.isInElectricalError() + " isInHanding:" + this.isInHandling() +
                " isInBatteryAlarm:" + this.isInBatteryAlarm() + " isBaselineSet:" + this.isBaselineSet() + "isDeviceIDProgrammed:" + this.isDeviceIDProgrammed();
    }

    /**
     * Shifts n right by i and masks off the lowest bit. Example: n = 6 (binary 110), i = 1 gives 6
     * >> 1 = 3 and 3 & 1 = 1, so the result is true. Because `>>` is an arithmetic shift, a
     * negative n reads bit 31 as set. Java uses only the low five bits of the shift distance, so i
     * = 32 acts like i = 0.
     */
    public static boolean isBitSet(int n, int i) {
        int bit = (n >> i) & 1;
        return (bit == 1);
    }

}
