/*
 * Splits a 16-byte threshold block from a device into four PressureSensorThreshold objects and
 * joins them back, with alarm high at offset 0, warning high at 4, alarm low at 8 and warning low
 * at 12. thresholdsWithData first sets the static pressure limits for the device and then decodes
 * each four-byte slice, so each child's range check sees the limits for that device. The limits
 * and markers are static and shared by every instance, and the last call to setDeviceNameAndLimits
 * wins. areValid checks the ordering of the four thresholds, and toData and toDictionary return
 * them as bytes or as a nested map.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;

import java.util.Arrays;
import java.util.HashMap;

public class PressureSensorThresholds {
    /**
     * Byte offsets of each four-byte threshold inside the 16-byte block; toData writes to the same
     * offsets, so a decoded block round-trips.
     */
    private static final int warningHighPosition = 4;
    private static final int alarmHighPosition = 0;
    private static final int warningLowPosition = 12;
    private static final int alarmLowPosition = 8;

    /**
     * Limits in PSI and kPa. The maximums stay null until setDeviceNameAndLimits runs, and the kPa
     * values are derived from the PSI ones.
     */
    public static Double MAX_PRESSURE_PSI;
    public static Double MAX_PRESSURE_KPA;
    public static Double MIN_PRESSURE_PSI = -14.0;
    public static Double MIN_PRESSURE_KPA;

    public static Double MAX_TEMP = 100.0;
    public static Integer MIN_TEMP = -51;

    /**
     * Disabled markers: a high threshold at Short.MAX_VALUE or a low one at Short.MIN_VALUE counts
     * as switched off. Both fit in the two-byte field.
     */
    public static int MAX_HIGH = Short.MAX_VALUE,
            MAX_LOW = Short.MIN_VALUE;

    protected String deviceName;
    protected PressureSensorThreshold warningHigh;
    protected PressureSensorThreshold alarmHigh;
    protected PressureSensorThreshold warningLow;
    protected PressureSensorThreshold alarmLow;
    protected byte[] thresholdsData;


    /**
     * The limits are set before any child is built because setPressure reads MAX_PRESSURE_PSI.
     * Arrays.copyOfRange pads with zeros when data is shorter than an end offset and throws when
     * it is shorter than a start offset, so data should hold at least 16 bytes. Each child also
     * receives the device name, which its temperature conversion uses.
     */
    public static PressureSensorThresholds thresholdsWithData(byte[] data, String deviceName){
        PressureSensorThresholds thr = new PressureSensorThresholds();
        thr.setDeviceNameAndLimits(deviceName);
        thr.alarmHigh = PressureSensorThreshold.thresholdWithData(Arrays.copyOfRange(data, alarmHighPosition, alarmHighPosition+4), PressureSensorThreshold.ThresholdType.alarmHigh);
        thr.alarmHigh.setDeviceName(deviceName);
        thr.warningHigh = PressureSensorThreshold.thresholdWithData(Arrays.copyOfRange(data, warningHighPosition, warningHighPosition+4), PressureSensorThreshold.ThresholdType.warningHigh);
        thr.warningHigh.setDeviceName(deviceName);
        thr.alarmLow = PressureSensorThreshold.thresholdWithData(Arrays.copyOfRange(data, alarmLowPosition, alarmLowPosition+4), PressureSensorThreshold.ThresholdType.alarmLow);
        thr.alarmLow.setDeviceName(deviceName);
        thr.warningLow = PressureSensorThreshold.thresholdWithData(Arrays.copyOfRange(data, warningLowPosition, warningLowPosition+4), PressureSensorThreshold.ThresholdType.warningLow);
        thr.warningLow.setDeviceName(deviceName);
        thr.thresholdsData = data;
        return thr;
    }

    public byte[] getThresholdsData() {
        return thresholdsData;
    }

    public PressureSensorThreshold getAlarmHigh() {
        return alarmHigh;
    }

    public PressureSensorThreshold getAlarmLow() {
        return alarmLow;
    }

    public PressureSensorThreshold getWarningHigh() {
        return warningHigh;
    }

    public PressureSensorThreshold getWarningLow() {
        return warningLow;
    }

    /**
     * Each setter stores the threshold and stamps it with the device name, which its temperature
     * conversion reads; passing a null threshold throws a NullPointerException here.
     */
    public void setAlarmHigh(PressureSensorThreshold alarmHigh, String deviceName) {
        this.alarmHigh = alarmHigh;
        alarmHigh.setDeviceName(deviceName);
    }

    public void setAlarmLow(PressureSensorThreshold alarmLow, String deviceName) {
        this.alarmLow = alarmLow;
        alarmLow.setDeviceName(deviceName);
    }

    public void setWarningHigh(PressureSensorThreshold warningHigh, String deviceName) {
        this.warningHigh = warningHigh;
        warningHigh.setDeviceName(deviceName);
    }

    public void setWarningLow(PressureSensorThreshold warningLow, String deviceName) {
        this.warningLow = warningLow;
        warningLow.setDeviceName(deviceName);
    }

    /**
     * Public form for callers that already know the sensor type. The PSI maximum falls back to 100
     * when the type is null and otherwise takes the type's range. The kPa limits are then
     * recomputed and rounded to whole numbers, so a change to MIN_PRESSURE_PSI or to the range
     * needs this method to run again.
     */
    public void setDeviceNameAndLimits(String deviceName, ITTPressureSensor.ITTPressureSensorType sensorType) {
        this.deviceName = deviceName;


        // initialize values
        PressureSensorThresholds.MAX_PRESSURE_PSI = Double.valueOf(100);

        if (sensorType != null) {
            PressureSensorThresholds.MAX_PRESSURE_PSI = Double.valueOf(sensorType.getRange());
        }

        // initialize values
        UnitsManager um = new UnitsManager();
        PressureSensorThresholds.MAX_PRESSURE_KPA = (double)Math.round(um.convertToPressureKPA(PressureSensorThresholds.MAX_PRESSURE_PSI));
        PressureSensorThresholds.MIN_PRESSURE_KPA = (double)Math.round(um.convertToPressureKPA(PressureSensorThresholds.MIN_PRESSURE_PSI));
    }

    private void setDeviceNameAndLimits(String deviceName) {
        this.deviceName = deviceName;

        // Looks up the sensor type by device name through DBHelper; after that it works the same
        // way as the public overload.
        ITTPressureSensor.ITTPressureSensorType sensorType = DBHelper.getInstance().getPressureSensorType(this.deviceName);

        // initialize values
        PressureSensorThresholds.MAX_PRESSURE_PSI = Double.valueOf(100);

        if (sensorType != null) {
            PressureSensorThresholds.MAX_PRESSURE_PSI = Double.valueOf(sensorType.getRange());
        }

        // initialize values
        UnitsManager um = new UnitsManager();
        PressureSensorThresholds.MAX_PRESSURE_KPA = (double)Math.round(um.convertToPressureKPA(PressureSensorThresholds.MAX_PRESSURE_PSI));
        PressureSensorThresholds.MIN_PRESSURE_KPA = (double)Math.round(um.convertToPressureKPA(PressureSensorThresholds.MIN_PRESSURE_PSI));
    }

    public static Double getMaxPressurePsi(){
        return MAX_PRESSURE_PSI;
    }
    public static Double getMaxPressureKpa(){
        return MAX_PRESSURE_KPA;
    }
    public static Double getMinPressurePsi(){
        return MIN_PRESSURE_PSI;
    }
    public static Double getMinPressureKpa(){
        return MIN_PRESSURE_KPA;
    }

    /**
     * Returns false at the first ordering conflict between two thresholds, checking pressure and
     * temperature alike. Each check is skipped when one of its two thresholds is at its disabled
     * marker. Example: alarmHigh 100, warningHigh 95, warningLow 20 and alarmLow 10 pass; raising
     * warningLow to 96 fails the warningLow-versus-warningHigh check.
     */
    public boolean areValid(){

     /*
        - ensure alarmHigh is higher than all other thresholds.
        - ensure alarmLow is lower than all other thresholds.
        - for pressure and temperature, check that thresholds are higher or lower than each other;
          disabled thresholds (MAX_HIGH / MAX_LOW) are skipped
     */
        if(alarmLow.pressure >= alarmHigh.pressure && alarmLow.pressure != MAX_LOW)
            return false;
        if(alarmLow.temperature >= alarmHigh.temperature && alarmLow.temperature != MAX_LOW)
            return false;
        if(alarmLow.pressure >= warningHigh.pressure && warningHigh.pressure != MAX_HIGH)
            return false;
        if(alarmLow.temperature >= warningHigh.temperature && warningHigh.temperature != MAX_HIGH)
            return false;
        if(alarmLow.pressure >= warningLow.pressure && warningLow.pressure != MAX_LOW)
            return false;
        if(alarmLow.temperature >= warningLow.temperature && warningLow.temperature != MAX_LOW)
            return false;
        if(warningLow.pressure >= warningHigh.pressure && warningLow.pressure != MAX_LOW)
            return false;
        if(warningLow.temperature >= warningHigh.temperature && warningLow.temperature != MAX_LOW)
            return false;
        if(warningLow.pressure >= alarmHigh.pressure && warningLow.pressure != MAX_LOW)
            return false;
        if(warningLow.temperature >= alarmHigh.temperature && warningLow.temperature != MAX_LOW)
            return false;
        // Last pair: the alarm high must sit strictly above the warning high unless the warning
        // high is off.
        if(alarmHigh.pressure <= warningHigh.pressure && warningHigh.pressure != MAX_HIGH)
            return false;
        if(alarmHigh.temperature <= warningHigh.temperature && warningHigh.temperature != MAX_HIGH)
            return false;

        return true;

    }

    /**
     * Children are serialized in their current state, so values changed through setters, markers
     * included, are written. The result is always 16 bytes, whatever the length of the data first
     * decoded.
     */
    public byte[] toData() {
        byte[] data = new byte[16];
        byte[] ah = alarmHigh.toData();
        byte[] wh = warningHigh.toData();
        byte[] all = alarmLow.toData();
        byte[] wall = warningLow.toData();

        System.arraycopy(ah, 0, data,alarmHighPosition, 4);
        System.arraycopy(wh, 0, data, warningHighPosition, 4);
        System.arraycopy(all, 0, data, alarmLowPosition, 4);
        System.arraycopy(wall, 0, data, warningLowPosition, 4);

        return data;
    }

    /**
     * Each key holds that threshold's own map, which omits disabled series, so a fully disabled
     * threshold maps to an empty map.
     */
    public HashMap toDictionary(){
        HashMap dictionary = new HashMap();

        HashMap ah = alarmLow.toDictionary();
        HashMap wh = alarmHigh.toDictionary();
        HashMap all = warningLow.toDictionary();
        HashMap wall = warningHigh.toDictionary();

        dictionary.put("alarmLow",ah);
        dictionary.put("alarmHigh",wh);
        dictionary.put("warningLow", all);
        dictionary.put("warningHigh", wall);

        return dictionary;
    }

}
