/*
 * Holds one OHS system-structure reading as a record that can be built from a live
 * ITTiAlert3OHSSystemStructure or restored from stored fields. The data constructor copies the
 * packet, iAlert id, raw record bytes and date into inherited and local fields.
 * setRecordFromDatabase later rebuilds the wrapped structure from those same fields. Each
 * threshold, flag and measurement getter caches its value: it returns its field when the field is
 * set, otherwise it asks the wrapped structure and stores the answer. The four threshold-record
 * getters build on those threshold getters, so on first use they also read through the wrapped
 * structure.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSSystemStructure;

import java.util.Date;

public class iAlert3OHSSystemStructure extends iAlert3ResponseRecord{

    /**
     * Leaves the wrapped structure null. Before any getter whose field is still null is called,
     * recordData, ittlePacket and currentDate need values and setRecordFromDatabase must run,
     * because such a getter dereferences the wrapped structure.
     */
    public iAlert3OHSSystemStructure(){

    }

    public iAlert3OHSSystemStructure(ITTiAlert3OHSSystemStructure oHSSystemStructure){

        ittiAlert3OHSSystemStructure = oHSSystemStructure;
        // The next line takes the iAlert id from the inherited ittlePacket field, not from the
        // argument, so this call must come first. The cast throws ClassCastException if
        // getPacketInterface returns something that is not an ITTLEPacket.
        setIttlePacket((ITTLEPacket) oHSSystemStructure.getPacketInterface());
        setiAlertID(ittlePacket.getiAlertID());
        setRecordData(oHSSystemStructure.getRecordData());
        setCurrentDate(oHSSystemStructure.getCurrentDate());
    }

    @Override
    public void setRecordFromDatabase() {
        // Rebuilds the wrapped structure from the stored bytes, packet and date. The packet is
        // cast to ITTiAlert3AdvertisingPacket, so a stored packet of another type throws
        // ClassCastException. The cached getter fields are not cleared, so values already read
        // keep their earlier contents.
        ittiAlert3OHSSystemStructure = ITTiAlert3OHSSystemStructure.recordWithData(recordData, (ITTiAlert3AdvertisingPacket) ittlePacket, currentDate);
    }

    public String routeID;

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String resultID;

    public String getResultID() {
        return resultID;
    }

    public void setResultID(String resultID) {
        this.resultID = resultID;
    }

    public Date currentDate;

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public long id;

    /**
     * The source for every caching getter below. It stays null until the data constructor or
     * setRecordFromDatabase assigns it.
     */
    protected ITTiAlert3OHSSystemStructure ittiAlert3OHSSystemStructure;

    /**
     * Thresholds and measurements are boxed so that null can mean not yet read. A value put
     * straight into one of these public fields wins over the wrapped structure, because a getter
     * consults the wrapped structure only while its field is null.
     */
    public Double highOilLevelWarningThreshold;

    public Double highOilLevelAlarmThreshold;

    public Double lowOilLevelWarningThreshold;

    public Double lowOilLevelAlarmThreshold;

    public Double RHWarningThreshold;

    public Double RHAlarmThreshold;

    public Double oilTemperatureWarningThreshold;

    public Double oilTemperatureAlarmThreshold;

    public Double oilDielectricWarningThreshold;

    public Double oilDielectricAlarmThreshold;

    /**
     * The flag caches follow the same rule: null means not yet read.
     */
    protected Boolean inLowOilLevelAlarm;

    protected Boolean inLowOilLevelWarning;

    protected Boolean inHighOilLevelWarning;

    protected Boolean inHighOilLevelAlarm;

    protected Boolean inRHWarning;

    protected Boolean inRHAlarm;

    protected Boolean inOilTempWarning;

    protected Boolean inOilTempAlarm;

    protected Boolean inFillMode;

    protected Boolean inOilDielectricWarning;

    protected Boolean inOilDielectricAlarm;

    public Double oilLevel;

    public Double oilTemperature;

    public Double oilWaterContent;

    public Double oilDielectric;

    public Double OHSBoardTemperature;

    /**
     * Built once, from the high alarm thresholds of all four measures. A record that already
     * exists does not pick up later changes to those threshold fields unless this field is reset
     * to null.
     */
    public iAlert3OHSThresholdRecord alarmHighThresholdRecord;

    public iAlert3OHSThresholdRecord getAlarmHighThresholdRecord(){

        if (alarmHighThresholdRecord == null) {
            alarmHighThresholdRecord = new iAlert3OHSThresholdRecord();
            alarmHighThresholdRecord.setThresholdType(iAlert3OHSThresholdRecord.ThresholdType.alarmHigh);
            alarmHighThresholdRecord.setOilLevelThreshold(getHighOilLevelAlarmThreshold());
            alarmHighThresholdRecord.setRHThreshold(getRHAlarmThreshold());
            alarmHighThresholdRecord.setOilTemperatureThreshold(getOilTemperatureAlarmThreshold());
            alarmHighThresholdRecord.setOilDielectricThreshold(getOilDielectricAlarmThreshold());
        }
        return alarmHighThresholdRecord;
    }

    public iAlert3OHSThresholdRecord warningHighThresholdRecord;

    /**
     * Same construction as the alarm-high record, but filled from the four warning thresholds.
     */
    public iAlert3OHSThresholdRecord getWarningHighThresholdRecord(){

        if (warningHighThresholdRecord == null) {
            warningHighThresholdRecord = new iAlert3OHSThresholdRecord();
            warningHighThresholdRecord.setThresholdType(iAlert3OHSThresholdRecord.ThresholdType.warningHigh);
            warningHighThresholdRecord.setOilLevelThreshold(getHighOilLevelWarningThreshold());
            warningHighThresholdRecord.setRHThreshold(getRHWarningThreshold());
            warningHighThresholdRecord.setOilTemperatureThreshold(getOilTemperatureWarningThreshold());
            warningHighThresholdRecord.setOilDielectricThreshold(getOilDielectricWarningThreshold());
        }
        return warningHighThresholdRecord;
    }

    public iAlert3OHSThresholdRecord warningLowThresholdRecord;

    public iAlert3OHSThresholdRecord getWarningLowThresholdRecord(){

        if (warningLowThresholdRecord == null) {
            warningLowThresholdRecord = new iAlert3OHSThresholdRecord();
            warningLowThresholdRecord.setThresholdType(iAlert3OHSThresholdRecord.ThresholdType.warningLow);
            warningLowThresholdRecord.setOilLevelThreshold(getLowOilLevelWarningThreshold());
            // Low records carry only an oil level threshold. The other three thresholds are set to
            // null explicitly, since this class has no low thresholds for them.
            warningLowThresholdRecord.setRHThreshold(null);
            warningLowThresholdRecord.setOilTemperatureThreshold(null);
            warningLowThresholdRecord.setOilDielectricThreshold(null);
        }
        return warningLowThresholdRecord;
    }

    public iAlert3OHSThresholdRecord alarmLowThresholdRecord;

    public iAlert3OHSThresholdRecord getAlarmLowThresholdRecord(){

        if (alarmLowThresholdRecord == null) {
            alarmLowThresholdRecord = new iAlert3OHSThresholdRecord();
            alarmLowThresholdRecord.setThresholdType(iAlert3OHSThresholdRecord.ThresholdType.alarmLow);
            alarmLowThresholdRecord.setOilLevelThreshold(getLowOilLevelAlarmThreshold());
            alarmLowThresholdRecord.setRHThreshold(null);
            alarmLowThresholdRecord.setOilTemperatureThreshold(null);
            alarmLowThresholdRecord.setOilDielectricThreshold(null);
        }
        return alarmLowThresholdRecord;
    }

    public Double getLowOilLevelAlarmThreshold() {

        // Example: if lowOilLevelAlarmThreshold is null, the first call copies the wrapped value,
        // say 12.0, into the field, and later calls return 12.0 without touching the wrapped
        // structure. If the wrapped value is null too, every call asks again.
        if (lowOilLevelAlarmThreshold == null) lowOilLevelAlarmThreshold = ittiAlert3OHSSystemStructure.getLowOilLevelAlarmThreshold();
        return lowOilLevelAlarmThreshold;
    }

    public Double getLowOilLevelWarningThreshold() {

        if (lowOilLevelWarningThreshold == null) lowOilLevelWarningThreshold = ittiAlert3OHSSystemStructure.getLowOilLevelWarningThreshold();
        return lowOilLevelWarningThreshold;
    }


    public Double getHighOilLevelWarningThreshold() {

        if (highOilLevelWarningThreshold == null) highOilLevelWarningThreshold = ittiAlert3OHSSystemStructure.getHighOilLevelWarningThreshold();
        return highOilLevelWarningThreshold;
    }

    public Double getHighOilLevelAlarmThreshold() {

        if (highOilLevelAlarmThreshold == null) highOilLevelAlarmThreshold = ittiAlert3OHSSystemStructure.getHighOilLevelAlarmThreshold();
        return highOilLevelAlarmThreshold;
    }

    public Double getRHAlarmThreshold(){

        if (RHAlarmThreshold == null) RHAlarmThreshold = ittiAlert3OHSSystemStructure.getRHAlarmThreshold();
        return RHAlarmThreshold;
    }

    public Double getRHWarningThreshold(){

        if (RHWarningThreshold == null) RHWarningThreshold = ittiAlert3OHSSystemStructure.getRHWarningThreshold();
        return RHWarningThreshold;
    }

    public Double getOilTemperatureAlarmThreshold() {

        if (oilTemperatureAlarmThreshold == null) oilTemperatureAlarmThreshold = ittiAlert3OHSSystemStructure.getOilTemperatureAlarmThreshold();
        return oilTemperatureAlarmThreshold;
    }

    public Double getOilTemperatureWarningThreshold() {

        if (oilTemperatureWarningThreshold == null) oilTemperatureWarningThreshold = ittiAlert3OHSSystemStructure.getOilTemperatureWarningThreshold();
        return oilTemperatureWarningThreshold;
    }

    public Double getOilDielectricAlarmThreshold() {

        if (oilDielectricAlarmThreshold == null) oilDielectricAlarmThreshold = ittiAlert3OHSSystemStructure.getOilDielectricAlarmThreshold();
        return oilDielectricAlarmThreshold;
    }

    public Double getOilDielectricWarningThreshold() {

        if (oilDielectricWarningThreshold == null) oilDielectricWarningThreshold = ittiAlert3OHSSystemStructure.getOilDielectricWarningThreshold();
        return oilDielectricWarningThreshold;
    }



    /**
     * The flag getters cache the same way. A cached false is kept just like true, since only null
     * triggers a lookup.
     */
    public Boolean isInLowOilLevelAlarm() {

        if (inLowOilLevelAlarm == null) inLowOilLevelAlarm = ittiAlert3OHSSystemStructure.isInLowOilLevelAlarm();
        return inLowOilLevelAlarm;
    }

    public Boolean isInLowOilLevelWarning() {

        if (inLowOilLevelWarning == null) inLowOilLevelWarning = ittiAlert3OHSSystemStructure.isInLowOilLevelWarning();
        return inLowOilLevelWarning;
    }

    public Boolean isInHighOilLevelWarning() {

        if (inHighOilLevelWarning == null) inHighOilLevelWarning = ittiAlert3OHSSystemStructure.isInHighOilLevelWarning();
        return inHighOilLevelWarning;
    }

    public Boolean isInHighOilLevelAlarm() {

        if (inHighOilLevelAlarm == null) inHighOilLevelAlarm = ittiAlert3OHSSystemStructure.isInHighOilLevelAlarm();
        return inHighOilLevelAlarm;
    }

    public Boolean isInRHWarning() {

        if (inRHWarning == null) inRHWarning = ittiAlert3OHSSystemStructure.isInRHWarning();
        return inRHWarning;
    }

    public Boolean isInRHAlarm() {

        if (inRHAlarm == null) inRHAlarm = ittiAlert3OHSSystemStructure.isInRHAlarm();
        return inRHAlarm;
    }

    public Boolean isInOilTempWarning() {

        if (inOilTempWarning == null) inOilTempWarning = ittiAlert3OHSSystemStructure.isInOilTempWarning();
        return inOilTempWarning;
    }

    public Boolean isInOilTempAlarm() {

        if (inOilTempAlarm == null) inOilTempAlarm = ittiAlert3OHSSystemStructure.isInOilTempAlarm();
        return inOilTempAlarm;
    }


    /**
     * The measurement getters cache the same way, so a record keeps the first reading it returned
     * even if setRecordFromDatabase later replaces the wrapped structure.
     */
    public Double getOilLevel() {

        if (oilLevel == null) oilLevel = ittiAlert3OHSSystemStructure.getOilLevel();
        return oilLevel;
    }

    public Double getOilWaterContent() {

        if (oilWaterContent == null) oilWaterContent = ittiAlert3OHSSystemStructure.getOilWaterContent();
        return oilWaterContent;
    }

    public Double getOilTemperature() {

        if (oilTemperature == null) oilTemperature = ittiAlert3OHSSystemStructure.getOilTemperature();
        return oilTemperature;
    }

    public Double getOilDielectric() {

        if (oilDielectric == null) oilDielectric = ittiAlert3OHSSystemStructure.getOilDielectric();
        return oilDielectric;
    }

    public Double getOHSBoardTemperature() {

        if (OHSBoardTemperature == null) OHSBoardTemperature = ittiAlert3OHSSystemStructure.getOHSBoardTemperature();
        return OHSBoardTemperature;
    }

}
