/*
 * Exposes a pressure-and-temperature sensor's advertising packet by casting ittlePacket to
 * ITTPressureAdvertisingPacket and delegating each alarm, warning, history and reading query to
 * it. ittlePacket must hold that type, or each accessor throws ClassCastException. toDictionary
 * gathers those values, converted through UnitsManager, into a map keyed by display names.
 * getStatusCode reduces the same flags to one of the string constants below, or to null.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.ialert.sensor.model.ITTPressureAdvertisingPacket;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class PressureAdvertisingPacket extends LEPacket {

    /**
     * Codes returned by getStatusCode: one for each single alarm or warning, the MULTIPLE codes
     * when several are active, and the IN_ALARM codes for past alarms when nothing is active now.
     */
    public static final String ALARM_PRESSURE_HIGH = "alarmPressureHigh";
    public static final String ALARM_PRESSURE_LOW = "alarmPressureLow";
    public static final String ALARM_TEMPERATURE_HIGH = "alarmTemperatureHigh";
    public static final String ALARM_TEMPERATURE_LOW = "alarmTemperatureLow";
    public static final String ALARM_BATTERY = "alarmBattery";
    public static final String ALARM_MULTIPLE = "alarmMultiple";
    public static final String WARNING_PRESSURE_HIGH = "warningPressureHigh";
    public static final String WARNING_PRESSURE_LOW = "warningPressureLow";
    public static final String WARNING_TEMPERATURE_HIGH = "warningTemperatureHigh";
    public static final String WARNING_TEMPERATURE_LOW = "warningTemperatureLow";
    public static final String WARNING_MULTIPLE = "warningMultiple";
    public static final String IN_ALARM_MONTH = "inAlarmMonth";
    public static final String IN_ALARM_WEEK = "inAlarmWeek";
    public static final String IN_ALARM2_DAYS = "inAlarm2Days";

    public PressureAdvertisingPacket(ITTPressureAdvertisingPacket ittPressureAdvertisingPacket) {
        super(ittPressureAdvertisingPacket);
    }

    /**
     * Passes null response data, so the library packet is built from the advertising bytes only.
     */
    public PressureAdvertisingPacket(String iAlertID, String iAlertAddress, byte[] advertisingPacketData) {
        super(iAlertID, iAlertAddress, advertisingPacketData, null);
    }

    public boolean isInPressureHighWarn() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInPressureHighWarn();
    }

    public boolean isInPressureHighAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInPressureHighAlarm();
    }

    public boolean isInPressureLowWarn() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInPressureLowWarn();
    }

    public boolean isInPressureLowAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInPressureLowAlarm();
    }

    public boolean isInTemperatureHighWarn() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInTemperatureHighWarn();
    }

    public boolean isInTemperatureHighAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInTemperatureHighAlarm();
    }

    public boolean isInTemperatureLowWarn() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInTemperatureLowWarn();
    }

    public boolean isInTemperatureLowAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInTemperatureLowAlarm();
    }

    /**
     * isInBatteryAlarm and inBatteryAlarm call different library methods; getStatusCode uses the
     * first, and toDictionary uses the second, which returns a Boolean.
     */
    public boolean isInBatteryAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInBatteryAlarm();
    }

    public boolean isInAlarmLast48Hrs() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInAlarmLast48Hrs();
    }

    public boolean isInAlarmLastWeek() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInAlarmLastWeek();
    }

    public boolean isInAlarmLastMonth() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInAlarmLastMonth();
    }

    @Override
    public boolean isInAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInAlarm();
    }

    @Override
    public boolean isInWarning() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).isInWarning();
    }

    public int getHoursRunning() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).getHoursRunning();
    }

    public Double getPressure() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).getPressure();
    }

    public int getTemperature() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).getTemperature();
    }

    public Boolean inBatteryAlarm() {
        return ((ITTPressureAdvertisingPacket) this.ittlePacket).inBatteryAlarm();
    }


    @Override
    public String toJsonString(){
        return null;
    }

    /**
     * Returns a new map on each call holding deviceID (the tag), deviceType, a nested status map
     * of flags, battery, temperature as text and pressure as returned by the converter.
     */
    public HashMap<String, Object> toDictionary() {


        HashMap<String, Object> packetData = new HashMap<>();

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("##0.00", dfs);
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        df.setMaximumIntegerDigits(3);
        df.setMinimumIntegerDigits(1);

        // Uses the default locale's symbols, no fraction digits and at most three integer digits;
        // rounding is half-even, so 72.5 prints as "72" and 73.5 as "74".
        DecimalFormat df0 = new DecimalFormat();
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df0.setMaximumIntegerDigits(3);
        df0.setMinimumIntegerDigits(1);

        // extract data from LEPacket
        packetData.put("deviceID", this.getTag());
        packetData.put("deviceType", this.getDeviceType());
        // Each current and historical flag goes into its own map under "status", while battery is
        // put at the top level.
        HashMap<String, Object> status = new HashMap<>();
        status.put("inPressureHighWarn", this.isInPressureHighWarn());
        status.put("inPressureHighAlarm", this.isInPressureHighAlarm());
        status.put("inPressureLowWarn", this.isInPressureLowWarn());
        status.put("inPressureLowAlarm", this.isInPressureLowAlarm());
        status.put("inTemperatureHighWarn", this.isInTemperatureHighWarn());
        status.put("inTemperatureHighAlarm", this.isInTemperatureHighAlarm());
        status.put("inTemperatureLowWarn", this.isInTemperatureLowWarn());
        status.put("inTemperatureLowAlarm", this.isInTemperatureLowAlarm());
        status.put("alarmLast48Hrs", this.isInAlarmLast48Hrs());
        status.put("alarmLastWeek", this.isInAlarmLastWeek());
        status.put("alarmLastMonth", this.isInAlarmLastMonth());

        packetData.put("status", status);

        packetData.put("battery", this.inBatteryAlarm());

        UnitsManager um = new UnitsManager();


        // The raw temperature is widened to double, passed through UnitsManager's
        // default-temperature conversion, then formatted with df0 into a string.
        packetData.put("temperature", df0.format(um.convertToDefaultTemperature((double)this.getTemperature())));

        // Pressure is converted but not formatted, so this entry holds whatever UnitsManager
        // returns rather than text.
        packetData.put("pressure",um.convertToDefaultPressure(this.getPressure()));


        packetData.put("deviceType",this.getDeviceType());
        return packetData;
    }

    /**
     * Each active alarm adds to totalAlarms and overwrites statusCode, so with one alarm the code
     * names that alarm. The checks run in this order: pressure high, battery, pressure low,
     * temperature high, temperature low.
     */
    public  String getStatusCode(){

        boolean inPressureHighAlarm     = this.isInPressureHighAlarm();
        boolean inPressureHighWarning   = this.isInPressureHighWarn();
        boolean inPressureLowAlarm      = this.isInPressureLowAlarm();
        boolean inPressureLowWarning    = this.isInPressureLowWarn();
        boolean inTemperatureHighAlarm  = this.isInTemperatureHighAlarm();
        boolean inTemperatureHighWarning= this.isInTemperatureHighWarn();
        boolean inTemperatureLowAlarm   = this.isInTemperatureLowAlarm();
        boolean inTemperatureLowWarning = this.isInTemperatureLowWarn();
        boolean inBatteryAlarm = this.isInBatteryAlarm();
        boolean inAlarmLast48Hrs   = this.isInAlarmLast48Hrs();
        boolean inAlarmLastWeek    = this.isInAlarmLastWeek();
        boolean inAlarmLastMonth   = this.isInAlarmLastMonth();

        int totalAlarms = 0;
        int totalWarnings = 0;
        String statusCode = null;

        if( inPressureHighAlarm ) {
            totalAlarms++;
            statusCode = ALARM_PRESSURE_HIGH;
        }

        if( inBatteryAlarm){
            totalAlarms++;
            statusCode = ALARM_BATTERY;
        }

        if( inPressureLowAlarm ) {
            totalAlarms++;
            statusCode = ALARM_PRESSURE_LOW;
        }

        if ( inTemperatureHighAlarm) {
            totalAlarms++;
            statusCode = ALARM_TEMPERATURE_HIGH;
        }

        if ( inTemperatureLowAlarm) {
            totalAlarms++;
            statusCode = ALARM_TEMPERATURE_LOW;
        }


        // A warning counts only when its matching alarm is off, so a reading in both states is
        // counted once, as an alarm; battery has no warning check.
        if( inPressureHighWarning && !inPressureHighAlarm ) {
            totalWarnings++;
            statusCode = WARNING_PRESSURE_HIGH;
        }
        if( inPressureLowWarning && !inPressureLowAlarm ) {
            totalWarnings++;
            statusCode = WARNING_PRESSURE_LOW;
        }
        if( inTemperatureHighWarning && !inTemperatureHighAlarm ) {
            totalWarnings++;
            statusCode = WARNING_TEMPERATURE_HIGH;
        }
        if( inTemperatureLowWarning && !inTemperatureLowAlarm ) {
            totalWarnings++;
            statusCode = WARNING_TEMPERATURE_LOW;
        }
        // History codes apply only when nothing is active now, and the most recent window wins: 48
        // hours, then week, then month. If none of these holds, statusCode stays null.
        if( totalAlarms == 0 && totalWarnings == 0 ) {
            if (inAlarmLast48Hrs){
                statusCode = IN_ALARM2_DAYS;
            }
            else if (inAlarmLastWeek) {
                statusCode = IN_ALARM_WEEK;
            }
            else if (inAlarmLastMonth) {
                statusCode = IN_ALARM_MONTH;
            }
        }

        // The counts override the stored code. Two or more alarms give alarmMultiple, and two or
        // more warnings with at most one alarm give warningMultiple; e.g. one alarm plus two
        // warnings returns warningMultiple.
        if (totalAlarms > 1){
            return ALARM_MULTIPLE;
        }

        if ( totalWarnings > 1){
            return WARNING_MULTIPLE;
        }

        // Exactly one alarm with exactly one warning also gives alarmMultiple; e.g. a pressure-low
        // alarm plus a temperature-high warning leaves totalAlarms 1 and totalWarnings 1.
        if ( (totalAlarms >0) && (totalWarnings >0) ){
            return ALARM_MULTIPLE;
        }

        return statusCode;
    }

}
