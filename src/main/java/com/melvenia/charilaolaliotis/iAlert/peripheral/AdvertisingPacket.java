/*
 * Presents an iAlert advertising packet to the rest of the app. Most status and measurement
 * getters forward to the ITTAdvertisingPacket stored by LEPacket. VRMS values are instead decoded
 * from fixed byte offsets of the raw packet data and optionally scaled through UnitsManager. The
 * readings are rendered three ways: a '#'-delimited string, a nested HashMap of formatted values,
 * and a multi-line text dump. Static revision limits and a lazily built revision-to-version map
 * are shared with other classes, such as the battery calculation.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class AdvertisingPacket extends LEPacket {

    /**
     * Offsets into the raw advertising bytes where the one-byte encoded VRMS value of each axis
     * sits. They are static and not final, so changing one affects every packet.
     */
    private static int VRMSPositionX = 12;
    private static int VRMSPositionY = 13;
    private static int VRMSPositionZ = 14;
    private static int TemperaturePosition = 16;
    /**
     * Created on the first getVersionsMap call and shared by all callers after that.
     */
    private static HashMap<Integer, String> versionsMap = null;
    public static String V2Version = "V2";
    public static String V30Version = "V3.0";
    public static String V31Version = "V3.1";
    private static final int iAlertV22HwSwRevisionLimit = 15; // <- greater or equal then 15 is iAlert V2.2
    private static final int iAlertV3HwSwRevisionLimit = 24; // <- greater or equal then 24 is iAlert V3.0
    private static final int iAlertV31HwSwRevisionLimit = 0x20; // <- greater or equal then 32 is iAlert V3.1

    /**
     * Maps a revision number to its version label, for example 24 to "3.0". Only the listed
     * revisions have entries, so looking up an in-between revision such as 20 returns null rather
     * than the label of the nearest lower key. The same mutable map is returned each time, so a
     * change made by one caller is seen by all.
     */
    public static HashMap<Integer, String> getVersionsMap() {
        if (versionsMap == null) {
            versionsMap = new HashMap<>();
            versionsMap.put(0, "1.0");
            versionsMap.put(2, "1.1");
            versionsMap.put(8, "2.0");
            versionsMap.put(14, "2.1");
            versionsMap.put(15, "2.2");
            versionsMap.put(24, "3.0");
            versionsMap.put(32, "3.1");
        }
        return versionsMap;
    }

    /**
     * Holds one value per axis; the fields are boxed and start out null.
     */
    public static class AxialValues {
        public Double x;
        public Double y;
        public Double z;
    }

    public AdvertisingPacket(ITTAdvertisingPacket packet) {
        super(packet);
    }

    public AdvertisingPacket(String tag, String name, byte[] rawData) {
        super(tag, name, rawData, null);
    }

    /**
     * Each status getter casts the packet stored by LEPacket to ITTAdvertisingPacket and forwards
     * the call, so it requires that stored object to be an ITTAdvertisingPacket.
     */
    public boolean isInVibrationAlarm() {
        return ((ITTAdvertisingPacket)ittlePacket).isInVibrationAlarm();
    }

    public boolean isInVibrationWatchMode() {
        return ((ITTAdvertisingPacket)ittlePacket).isInVibrationWatchMode();
    }

    public boolean isInTemperatureAlarmMode() {
        return ((ITTAdvertisingPacket)ittlePacket).isInTemperatureAlarmMode();
    }

    public boolean isInTemperatureWatchMode() {
        return ((ITTAdvertisingPacket)ittlePacket).isInTemperatureWatchMode();
    }

    public boolean isEquipmentRunning() {
        return ((ITTAdvertisingPacket)ittlePacket).isEquipmentRunning();
    }

    /**
     * This is the flag carried by the packet itself; toDictionary reports the caller's
     * inBatteryAlarm instead.
     */
    public boolean isInBatteryAlarm() {
        return ((ITTAdvertisingPacket)ittlePacket).isInBatteryAlarm();
    }

    public boolean isBaselineSet() {
        return ((ITTAdvertisingPacket)ittlePacket).isBaselineSet();
    }

    public String getIAlertVersion() {
        return ((ITTAdvertisingPacket)ittlePacket).getIAlertVersion();
    }

    public boolean isiAlertV3() {
        return ((ITTAdvertisingPacket)ittlePacket).isiAlertV3();
    }

    public boolean isDeviceIDProgrammed() {
        return ((ITTAdvertisingPacket)ittlePacket).isDeviceIDProgrammed();
    }

    public boolean isInAlarmLast48Hrs() {
        return ((ITTAdvertisingPacket)ittlePacket).isInAlarmLast48Hrs();
    }

    public boolean isInAlarmLastWeek() {
        return ((ITTAdvertisingPacket)ittlePacket).isInAlarmLastWeek();
    }

    public boolean isInAlarmLastMonth() {
        return ((ITTAdvertisingPacket)ittlePacket).isInAlarmLastMonth();
    }

    @Override
    public boolean isInAlarm() {
        return ((ITTAdvertisingPacket)ittlePacket).isInAlarm();
    }

    @Override
    public boolean isInWarning() {
        return ((ITTAdvertisingPacket)ittlePacket).isInWarning();
    }

    public int getBattery() {
        return ((ITTAdvertisingPacket)ittlePacket).getBattery();
    }

    public double getVoltage() {
        return ((ITTAdvertisingPacket)ittlePacket).getVoltage();
    }

    public int getHoursRunning() {
        return ((ITTAdvertisingPacket)ittlePacket).getHoursRunning();
    }

    public int getTemperature() {
        return ((ITTAdvertisingPacket)ittlePacket).getTemperature();
    }

    /**
     * Decodes each axis byte, then scales X and Y with the XY conversion and Z with the separate Z
     * conversion. The UnitsManager is given this packet before any scaling.
     */
    private AxialValues getVrms() {
        AxialValues vrm = new AxialValues();
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(this);
        vrm.x = unitsManager.scaleVRMS_XYToIPSForDashboard(decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionX])));
        vrm.y = unitsManager.scaleVRMS_XYToIPSForDashboard(decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionY])));
        vrm.z = unitsManager.scaleVRMS_ZToIPSForDashboard(decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionZ])));
        return vrm;
    }

    /**
     * Same decoding without any scaling.
     */
    public AxialValues getRawVrms() {
        AxialValues vrm = new AxialValues();
        vrm.x = decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionX]));
        vrm.y = decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionY]));
        vrm.z = decodeVrms(convertByteToInt(advertisingPacketData[VRMSPositionZ]));
        return vrm;
    }

    /**
     * The output is not JSON but "KEY;value" pairs, each followed by '#', after a leading '#', for
     * example "#VRMS_X;3#VRMS_Y;2#...". Raw VRMS values are rounded to whole numbers. The revision
     * is printed as a plain number, unlike the hex form in toDictionary.
     */
    @Override
    public String toJsonString() {
        String jsonString = "#";
        jsonString += "VRMS_X;" + (int)Math.round(getRawVrms().x) + "#";
        jsonString += "VRMS_Y;" + (int)Math.round(getRawVrms().y) + "#";
        jsonString += "VRMS_Z;" + (int)Math.round(getRawVrms().z) + "#";
        jsonString += "TEMPERATURE;" + getTemperature() + "#";
        jsonString += "IN_TEMP_WARNING;" + String.valueOf(isInTemperatureWatchMode()) + "#";
        jsonString += "IN_ALARM_2_DAYS;" + String.valueOf(isInAlarmLast48Hrs()) + "#";
        jsonString += "IN_ALARM_WEEK;" + String.valueOf(isInAlarmLastWeek()) + "#";
        jsonString += "IN_ALARM_MONTH;" + String.valueOf(isInAlarmLastMonth()) + "#";
        jsonString += "IN_VIB_WARNING;" + String.valueOf(isInVibrationWatchMode()) + "#";
        jsonString += "FIRMWARE_VERSION;" + getHardwareSoftwareRevision() + "#";
        jsonString += "IN_TEMP" + ";" + String.valueOf(isInTemperatureAlarmMode()) + "#";
        jsonString += "IN_VIB" + ";" + String.valueOf(isInVibrationAlarm()) + "#";
        jsonString += "IN_LOW_BATTERY" + ";" + String.valueOf(isInBatteryAlarm()) + "#";
        return jsonString;
    }

    /**
     * Builds a nested map of formatted strings and booleans. The battery alarm comes from the
     * argument rather than from the packet, so the caller decides which alarm value is reported.
     */
    public HashMap toDictionary(boolean inBatteryAlarm) {
        HashMap dictionary = new HashMap();

        DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
        decimalSymbols.setDecimalSeparator('.');
        decimalSymbols.setGroupingSeparator(',');
        // Uses a fixed '.' decimal symbol and exactly two fraction digits. It also keeps at most
        // three integer digits, and DecimalFormat drops the higher digits beyond that, so 1234.5
        // prints as "234.50".
        DecimalFormat doubleFormat = new DecimalFormat("##0.00",decimalSymbols);
        doubleFormat.setMaximumFractionDigits(2);
        doubleFormat.setMinimumFractionDigits(2);
        doubleFormat.setMaximumIntegerDigits(3);
        doubleFormat.setMinimumIntegerDigits(1);
        // Uses the default locale's symbols and grouping and rounds to whole numbers with
        // DecimalFormat's default half-even rounding, so 21.5 becomes "22" and 22.5 also becomes
        // "22". It too keeps at most three integer digits.
        DecimalFormat intFormat = new DecimalFormat();
        intFormat.setMaximumFractionDigits(0);
        intFormat.setMinimumFractionDigits(0);
        intFormat.setMaximumIntegerDigits(3);
        intFormat.setMinimumIntegerDigits(1);

        dictionary.put("deviceID", getTag());
        dictionary.put("deviceType", getDeviceType());
        // The revision is shown in hexadecimal, for example 32 as "20" and 24 as "18".
        dictionary.put("hardwareSoftwareRevision", String.format("%x", (short)getHardwareSoftwareRevision()));

        // Set status
        HashMap statusDictionary = new HashMap();
        statusDictionary.put("isEquipmentRunning", isEquipmentRunning());
        statusDictionary.put("inVibrationAlarm", isInVibrationAlarm());
        statusDictionary.put("inTemperatureAlarmMode", isInTemperatureAlarmMode());
        statusDictionary.put("inBatteryAlarm", inBatteryAlarm);
        statusDictionary.put("isDeviceIDProgrammed", isDeviceIDProgrammed());
        statusDictionary.put("isBaselineSet", isBaselineSet());
        statusDictionary.put("invibrationWatchMode", isInVibrationWatchMode());
        statusDictionary.put("inTemperatureWatchMode", isInTemperatureWatchMode());
        statusDictionary.put("alarmLast48Hrs", isInAlarmLast48Hrs());
        statusDictionary.put("alarmLastWeek", isInAlarmLastWeek());
        statusDictionary.put("alarmLastMonth", isInAlarmLastMonth());
        dictionary.put("status", statusDictionary);
        // Hours use a separate format without the three-digit cap, so 12345 hours stays
        // "12345.00".
        dictionary.put("hoursRunning", new DecimalFormat("##0.00",decimalSymbols).format(getHoursRunning()));
        // Battery is formatted with two decimals, for example 85 as "85.00".
        dictionary.put("battery", doubleFormat.format(getBattery()));


        // Set temperature
        UnitsManager unitManager = new UnitsManager();
        // Temperature is converted for this sensor's iAlertID before rounding.
        dictionary.put("temperature", intFormat.format(unitManager.convertToDefaultTemperature(Double.valueOf(getTemperature()), iAlertID)));

        // Set values
        HashMap vrmDic = new HashMap();
        AxialValues values = getVrms();
        // The velocity conversion applies to the already scaled values from getVrms. rawVRMS below
        // holds the decoded values with no scaling or conversion.
        vrmDic.put("x", doubleFormat.format(unitManager.convertToDefaultVelocity(values.x)));
        vrmDic.put("y", doubleFormat.format(unitManager.convertToDefaultVelocity(values.y)));
        vrmDic.put("z", doubleFormat.format(unitManager.convertToDefaultVelocity(values.z)));
        dictionary.put("VRMS", vrmDic);

        // Set raw values
        HashMap rawVrmDic = new HashMap();
        AxialValues rawValues = getRawVrms();
        rawVrmDic.put("x", doubleFormat.format(rawValues.x));
        rawVrmDic.put("y", doubleFormat.format(rawValues.y));
        rawVrmDic.put("z", doubleFormat.format(rawValues.z));
        dictionary.put("rawVRMS", rawVrmDic);

        return dictionary;
    }

    /**
     * Multi-line text dump. Unlike toDictionary, it shows the packet's own battery alarm flag and
     * the revision in decimal. getVrms runs again for every axis line, each time creating a new
     * UnitsManager.
     */
    @Override
    public String toString() {
        String dataString = "Advertising Packet:\n";
        dataString = dataString + "Tag:" + getTag() + "\n";
        dataString = dataString + "SWRev:" + getHardwareSoftwareRevision() + "\n";

        dataString = dataString + "Status:\n";
        dataString = dataString + "  invibrationWatchMode:" + isInVibrationWatchMode() + "\n";
        dataString = dataString + "  inVibrationAlarm:" + isInVibrationAlarm() + "\n";
        dataString = dataString + "  inTemperatureWatchMode:" + isInTemperatureWatchMode() + "\n";
        dataString = dataString + "  inTemperatureAlarmMode:" + isInTemperatureAlarmMode() + "\n";
        dataString = dataString + "  isEquipmentRunning:" + isEquipmentRunning() + "\n";
        dataString = dataString + "  inBatteryAlarm:" + isInBatteryAlarm() + "\n";
        dataString = dataString + "  isBaselineSet:" + isBaselineSet() + "\n";
        dataString = dataString + "  isDeviceIDProgrammed:" + isDeviceIDProgrammed() + "\n";

        dataString = dataString + "Vrms:\n";
        dataString = dataString + "  x:" + getVrms().x + "\n";
        dataString = dataString + "  y:" + getVrms().y + "\n";
        dataString = dataString + "  z:" + getVrms().z + "\n";

        dataString = dataString + "Vrms raw:\n";
        dataString = dataString + "  x:" + getRawVrms().x + "\n";
        dataString = dataString + "  y:" + getRawVrms().y + "\n";
        dataString = dataString + "  z:" + getRawVrms().z + "\n";

        dataString = dataString + "Temperature:" + getTemperature() + "\n";
        return dataString;
    }

    /**
     * Read by SensorIAlertBatteryCalculation to choose its revision-dependent rules.
     */
    public static int getiAlertV22HwSwRevisionLimit() {
        return iAlertV22HwSwRevisionLimit;
    }

    public static int getiAlertV3HwSwRevisionLimit() {
        return iAlertV3HwSwRevisionLimit;
    }
}
