/*
 * Decodes one sensor advertising packet from its raw bytes: fixed offsets pick the status word,
 * per-axis vibration RMS, battery, temperature and hours running out of advertisingPacketData
 * inherited from ITTLEPacket. getDeviceStatus splits the status word into flags once, and getVrms
 * builds the scaled VRMS triple once. Both results are cached in fields and reused by the boolean
 * accessors, toDictionary and toString. The hardware/software revision decides the version string,
 * whether the history alarm bits and hours running are read, and the seconds per timestamp.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class ITTAdvertisingPacket extends ITTLEPacket implements ITTAdvertisingPacketInterface {

    /**
     * Offsets into advertisingPacketData; status and hours running are read through
     * getShortFromPositionWithinAdvertisingPacket, the others as single bytes.
     */
    private static int StatusPosition = 10;
    private static int VRMSPositionX = 12;
    private static int VRMSPositionY = 13;
    private static int VRMSPositionZ = 14;
    private static int BatteryPosition = 15;
    private static int TemperaturePosition = 16;
    private static int HoursRunningPosition = 18;

    /**
     * Cached decoded values, null until the first getVrms or getDeviceStatus call builds them.
     */
    private AxialValues vrms;
    private DeviceStatus deviceStatus;

    /**
     * Version labels returned by getIAlertVersion, also used by ITTAdvertisingPacketDataImpl in
     * this package.
     */
    static final String V2Version = "V2";
    static final String V30Version = "V3.0";

    static final String V31Version = "V3.1";

    /**
     * Revision thresholds: below 24 is V2, 24 to 31 is V3.0, and 32 or above is V3.1.
     */
    static final int iAlertV3HwSwRevisionLimit = 24;
    static final int iAlertV31HwSwRevisionLimit = 32;

    //========================== Setters and getters iAlert versions===========================
    public String getIAlertVersion() {
        int hwRev = this.getHardwareSoftwareRevision();
        // Example: revision 30 fails the first test and passes the second, giving V3.0.
        if (hwRev < iAlertV3HwSwRevisionLimit) {
            return ITTAdvertisingPacket.V2Version;
        } else if (hwRev < iAlertV31HwSwRevisionLimit) {
            return ITTAdvertisingPacket.V30Version;
        } else {
            return ITTAdvertisingPacket.V31Version;
        }
    }

    public boolean isiAlertV3() {
        // Checks only the lower limit, so both V3.0 and V3.1 count as V3; revision 32 gives true.
        return (this.getHardwareSoftwareRevision() >= getiAlertV3HwSwRevisionLimit());

    }

    // ==================== Construction ==============

    ITTAdvertisingPacket(String tagParm, String macID, byte rawdatabytes[]) {
        // Package-private, so packets are built only from within this package.
        super( tagParm, macID, rawdatabytes, null);
    }


    //================= Push Notification Status Bits =====================
    public boolean isInVibrationAlarm() {
        // Each status accessor reads the cached DeviceStatus, so the status word is decoded at
        // most once per packet.
        return getDeviceStatus().inVibrationAlarm;
    }

    public boolean isInVibrationWatchMode() {
        return getDeviceStatus().invibrationWatchMode;
    }

    public boolean isInTemperatureAlarmMode() {
        return getDeviceStatus().inTemperatureAlarmMode;
    }

    public boolean isInTemperatureWatchMode() {
        return getDeviceStatus().inTemperatureWatchMode;
    }

    public boolean isEquipmentRunning() {
        return getDeviceStatus().isEquipmentRunning;
    }

    public boolean isInBatteryAlarm() {
        return getDeviceStatus().inBatteryAlarm;
    }

    public boolean isBaselineSet() {return getDeviceStatus().isBaselineSet;}

    public boolean isDeviceIDProgrammed() { return getDeviceStatus().isDeviceIDProgrammed; }

    /**
     * The three history flags are false for revisions below 4; see getDeviceStatus.
     */
    public boolean isInAlarmLast48Hrs() {return getDeviceStatus().alarmLast48Hrs;}

    public boolean isInAlarmLastWeek() { return getDeviceStatus().alarmLastWeek; }

    public boolean isInAlarmLastMonth() { return getDeviceStatus().alarmLastMonth; }

    public boolean isInAlarm() {
        // Counts only the vibration and temperature alarm bits; a battery alarm does not make this
        // true.
        return (getDeviceStatus().inVibrationAlarm || getDeviceStatus().inTemperatureAlarmMode);
    }

    public boolean isInWarning() {
        // Counts only the vibration and temperature watch bits.
        return (getDeviceStatus().invibrationWatchMode || getDeviceStatus().inTemperatureWatchMode);
    }

    //======================================= ITTAdvertisingPacketInterface ===========================================

    /*
    * Raw battery value to be divided by 50 to get voltage
    */
    public int getBattery() {
        // The byte at the battery offset goes through convertByteToInt to give the raw value that
        // getVoltage scales.
        return convertByteToInt(advertisingPacketData[BatteryPosition]);
    }

    /*
    * Convert raw battery into voltage
    * @return battery voltage
    */
    public double getVoltage() {
        // Example: raw 165 gives 3.3 volts; dividing by 50.0 keeps the fraction that integer
        // division would drop.
        return getBattery() / 50.0;
    }

    /**
    * Hours running
    * @return Hrs
    */
    public int getHoursRunning() {
    // Revisions below 4 return 0 without reading the packet.
    if (getHardwareSoftwareRevision() < 4) return 0;
        return getShortFromPositionWithinAdvertisingPacket(HoursRunningPosition);
    }

    /**
    * Temperature
    * @return temp
    */
    public int getTemperature() {
        // Raw byte minus a 41 offset; for example, raw 66 gives 25 and raw 0 gives -41.
        return convertByteToInt(advertisingPacketData[TemperaturePosition]) - 41;
    }

    /*
    * Returns a dictionary representation of the object's data
    */
    public HashMap toDictionary(){
        HashMap result = new HashMap();

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // Fixing the separators keeps output such as 150.00 the same on every device locale.
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');

        // Always two decimals; for example, 150 becomes 150.00.
        DecimalFormat decimalFormat1 = new DecimalFormat("##0.00", dfs);
        decimalFormat1.setMaximumFractionDigits(2);
        decimalFormat1.setMinimumFractionDigits(2);
        decimalFormat1.setMaximumIntegerDigits(Integer.MAX_VALUE);
        decimalFormat1.setMinimumIntegerDigits(1);

        DecimalFormat decimalFormat0 = new DecimalFormat();
        decimalFormat0.setDecimalFormatSymbols(dfs);
        decimalFormat0.setMaximumFractionDigits(0);
        decimalFormat0.setMinimumFractionDigits(0);
        // No fraction and at most three integer digits, so 25 prints as 25; DecimalFormat drops
        // higher digits beyond three, so 1234 would print as 234.
        decimalFormat0.setMaximumIntegerDigits(3);
        decimalFormat0.setMinimumIntegerDigits(1);

        result.put("deviceID", getTag());
        // Revision is printed in lowercase hex; for example, 32 gives 20.
        result.put("hardwareSoftwareRevision", String.format("%x", (short)this.getHardwareSoftwareRevision()));

        // Holds eleven flags; the prognostics, electrical error and handling flags are left out.
        HashMap status = new HashMap();
        status.put("isEquipmentRunning", getDeviceStatus().isEquipmentRunning);
        status.put("inVibrationAlarm", getDeviceStatus().inVibrationAlarm);
        status.put("inTemperatureAlarmMode", getDeviceStatus().inTemperatureAlarmMode);
        status.put("inBatteryAlarm", getDeviceStatus().inBatteryAlarm);
        status.put("isDeviceIDProgrammed", getDeviceStatus().isDeviceIDProgrammed);
        status.put("isBaselineSet", getDeviceStatus().isBaselineSet);
        status.put("invibrationWatchMode", getDeviceStatus().invibrationWatchMode);
        status.put("inTemperatureWatchMode", getDeviceStatus().inTemperatureWatchMode);
        status.put("alarmLast48Hrs", getDeviceStatus().alarmLast48Hrs);
        status.put("alarmLastWeek", getDeviceStatus().alarmLastWeek);
        status.put("alarmLastMonth", getDeviceStatus().alarmLastMonth);

        result.put("status", status);

        result.put("hoursRunning", decimalFormat1.format(getHoursRunning()));
        // Battery is exported as the raw byte value, not volts.
        result.put("battery", decimalFormat1.format(getBattery()));
        result.put("temperature", decimalFormat0.format(getTemperature()));

        HashMap vrms = new HashMap();
        // These are the scaled values from getVrms, formatted to two decimals.
        vrms.put("x", decimalFormat1.format(this.getVrms().x));
        vrms.put("y", decimalFormat1.format(this.getVrms().y));
        vrms.put("z", decimalFormat1.format(this.getVrms().z));

        result.put("VRMS", vrms);

        return result;
    }


    /**
     * The boxed fields stay null until getDeviceStatus assigns every one of them.
     */
    private class DeviceStatus { // Simple model placeholder variable for event status information
        private Boolean invibrationWatchMode;
        private Boolean inVibrationAlarm;
        private Boolean inPrognosticsWatchMode;
        private Boolean inPrognosticsAlarmMode;
        private Boolean inTemperatureWatchMode;
        private Boolean inTemperatureAlarmMode;
        private Boolean isEquipmentRunning;
        private Boolean inElectricalError;
        private Boolean inHandling;
        private Boolean inBatteryAlarm;
        private Boolean isBaselineSet;
        private Boolean isDeviceIDProgrammed;
        private Boolean alarmLast48Hrs;
        private Boolean alarmLastWeek;
        private Boolean alarmLastMonth;
    }

    private DeviceStatus getDeviceStatus(){ // Populates the device status object with information about the current event status
        // Built once per packet; later calls return the same object without rereading the status
        // word.
        if (deviceStatus == null) {
            deviceStatus = new DeviceStatus();

            int status = getStatus();
            // Each flag is one bit of the status word, counting from bit 0; for example, status
            // 0x0021 sets vibration watch (bit 0) and temperature alarm (bit 5).
            deviceStatus.invibrationWatchMode = isBitSet(status, 0); // Vibration watchMode
            deviceStatus.inVibrationAlarm = isBitSet(status, 1);     // Vibration alarmMode
            deviceStatus.inPrognosticsWatchMode = isBitSet(status, 2);
            deviceStatus.inPrognosticsAlarmMode = isBitSet(status, 3);
            deviceStatus.inTemperatureWatchMode = isBitSet(status, 4); // Temperature watchmode
            deviceStatus.inTemperatureAlarmMode = isBitSet(status, 5); // Temperature alarmMode
            deviceStatus.isEquipmentRunning = isBitSet(status, 6);     // RunStatus
            deviceStatus.inElectricalError = isBitSet(status, 7);
            deviceStatus.inHandling = isBitSet(status, 8);
            deviceStatus.inBatteryAlarm = isBitSet(status, 9);
            deviceStatus.isBaselineSet = isBitSet(status, 10);
            deviceStatus.isDeviceIDProgrammed = isBitSet(status, 11);

            // Bits 12 to 14 are read only from revision 4 on; older packets get false, so the
            // accessors never unbox null.
            if (getHardwareSoftwareRevision() >= 4) {
                deviceStatus.alarmLast48Hrs = isBitSet(status, 12);
                deviceStatus.alarmLastWeek = isBitSet(status, 13);
                deviceStatus.alarmLastMonth = isBitSet(status, 14);
            } else {
                deviceStatus.alarmLast48Hrs = false;
                deviceStatus.alarmLastWeek = false;
                deviceStatus.alarmLastMonth = false;
            }
        }

        return deviceStatus;
    }

    private int getStatus() {
        return getShortFromPositionWithinAdvertisingPacket(StatusPosition);
    }

    public AxialValues getVrms() {
        // Scaled values are computed on the first call and cached for later calls.
        if (vrms == null) {
            UnitsManager unitsManager = new UnitsManager();
            // The manager is bound to this packet before any scaling call is made.
            unitsManager.setPacketInterface(this);

            AxialValues ipsVrms = new AxialValues();

            // X and Y share one scaling and Z uses its own; each axis byte first goes through
            // convertByteToInt and decodeVrms.
            ipsVrms.x = unitsManager.scaleVRMS_XYToIPSForDashboard(decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionX])));
            ipsVrms.y = unitsManager.scaleVRMS_XYToIPSForDashboard(decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionY])));
            ipsVrms.z = unitsManager.scaleVRMS_ZToIPSForDashboard(decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionZ])));

            vrms = ipsVrms;
        }

        return vrms;
    }


    /**
     * Same decoding as getVrms, but without UnitsManager scaling and without caching.
     */
    private AxialValues getRawVrms()
    {
        AxialValues vrmsLinearMetric = new AxialValues();
        vrmsLinearMetric.x = decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionX]));
        vrmsLinearMetric.y = decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionY]));
        vrmsLinearMetric.z = decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionZ]));

        return vrmsLinearMetric;
    }



    //=================================== ITTLEPacketInterface ======================================
    public long secondsPerTimestamp() {
        // Non-V3 packets step timestamps by 300 seconds and V3 packets by 1 second; for example,
        // 12 ticks are one hour on V2.
        if (!this.isiAlertV3()) {
            return 300;
        } else {
            return 1;
        }
    }

    //==================== toString ==================================
    public String toString() {

        // Lists only part of the status flags, leaving out the history alarms, and prints the
        // scaled VRMS values.
        String returnValue = "Advertising Packet:\n" +
                "Tag:" + getTag() + "\n" +
                "SWRev:" + this.getHardwareSoftwareRevision() +"\n" +
                "Status:" + "\n" +
                "  invibrationWatchMode:"+String.valueOf(getDeviceStatus().invibrationWatchMode) + "\n" +
                "  inVibrationAlarm:"+String.valueOf(getDeviceStatus().inVibrationAlarm) + "\n" +
                "  inTemperatureWatchMode:"+String.valueOf(getDeviceStatus().inTemperatureWatchMode)+"\n" +
                "  inTemperatureAlarmMode:"+String.valueOf(getDeviceStatus().inTemperatureAlarmMode)+"\n" +
                "  isEquipmentRunning:"+String.valueOf(getDeviceStatus().isEquipmentRunning)+"\n" +
                "  inBatteryAlarm:"+String.valueOf(getDeviceStatus().inBatteryAlarm)+"\n" +
                "  isBaselineSet:" + String.valueOf(getDeviceStatus().isBaselineSet) + "\n" +
                "  isDeviceIDProgrammed:" + String.valueOf(getDeviceStatus().isDeviceIDProgrammed) + "\n" +
                "Vrms:" + "\n" +
                "  x:" + getVrms().x +"\n" +
                "  y:" + getVrms().y +"\n" +
                "  z:" + getVrms().z +"\n" +
                "Temperature:"  + getTemperature() + "\n";

        return returnValue;
    }



    /*===============================================================================================
    * AxialValues
    * Holds the x,y,z values
     */
    public static class AxialValues {
        /**
         * Boxed doubles, null until assigned.
         */
        public Double x;
        public Double y;
        public Double z;
    }


    // V3 Logic

    static int getiAlertV3HwSwRevisionLimit() {
        // Package-level access to the V3 threshold, used by isiAlertV3 here and in
        // ITTAdvertisingPacketDataImpl.
        return iAlertV3HwSwRevisionLimit;
    }


}
