/*
 * Holds one threshold for a device as a pressure and a temperature, each a two-byte value, and
 * converts it between raw device bytes, display units and a map. thresholdWithData decodes a
 * four-byte block with pressure at offset 0 and temperature at offset 2, and toData writes the
 * same layout back. Out-of-range pressures are stored as the Short.MAX_VALUE or Short.MIN_VALUE
 * marker from PressureSensorThresholds, and isEnabled treats those markers as a series that is
 * switched off. Pressure range checks read static limits in PressureSensorThresholds, so those
 * limits must be set before any pressure is stored.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import javax.measure.unit.NonSI;

public class PressureSensorThreshold {

    /**
     * Byte offsets inside the four-byte block; each field spans two bytes.
     */
    private static final int pressurePosition = 0;
    private static final int temperaturePosition = 2;


    public enum ThresholdType {
        alarmHigh,
        warningHigh,
        warningLow,
        alarmLow
    }

    protected String deviceName;
    protected ThresholdType thresholdType;
    protected int pressure;
    protected int temperature;
    protected byte[] thresholdData;

    private PressureSensorThreshold(){

    }

    /**
     * The type is set before the pressure because setPressure picks the high or low marker from
     * it. Pressure passes through setPressure's range check, while temperature is assigned
     * directly and skips the clamping in setTemperature. The array is kept by reference as
     * thresholdData.
     */
    public static PressureSensorThreshold thresholdWithData(byte[] data, ThresholdType thresholdType){
        PressureSensorThreshold thr = new PressureSensorThreshold();
        thr.thresholdData = data;
        thr.setThresholdType(thresholdType);
        thr.setPressure(getInt(data, pressurePosition));
        thr.temperature = getInt(data, temperaturePosition);
        return thr;
    }

    public ThresholdType getThresholdType() {
        return thresholdType;
    }

    private void setThresholdType(ThresholdType thresholdType) {
        this.thresholdType = thresholdType;
    }

    public int getPressure() {
        return pressure;
    }

    /**
     * Any value above MAX_PRESSURE_PSI or below MIN_PRESSURE_PSI becomes the disabled marker for
     * the threshold's side: Short.MAX_VALUE for alarmHigh and warningHigh, Short.MIN_VALUE for the
     * low types. For example, with a limit of 100, a warningHigh of 150 is stored as 32767, and
     * isEnabled then reports pressure as off. MAX_PRESSURE_PSI is a Double that is unboxed here,
     * so it must be set first.
     */
    public void setPressure(int pressure) {

        if(thresholdType.ordinal() == ThresholdType.alarmHigh.ordinal() ||
                thresholdType.ordinal() == ThresholdType.warningHigh.ordinal()){
            // it's a high threshold
            if(pressure > PressureSensorThresholds.MAX_PRESSURE_PSI || pressure < PressureSensorThresholds.MIN_PRESSURE_PSI)
                this.pressure = PressureSensorThresholds.MAX_HIGH;
            else
                this.pressure = pressure;
        }
        else{
            //it's a low threshold
            if(pressure > PressureSensorThresholds.MAX_PRESSURE_PSI || pressure < PressureSensorThresholds.MIN_PRESSURE_PSI)
                this.pressure = PressureSensorThresholds.MAX_LOW;
            else
                this.pressure = pressure;
        }
    }

    public int getTemperature() {
        return temperature;
    }

    /**
     * Values at or below Short.MIN_VALUE are kept as the low disabled marker. Values above it but
     * at or below MIN_TEMP are raised to MIN_TEMP, so -60 becomes -51. Every other value is kept,
     * and there is no upper clamp.
     */
    public void setTemperature(int temperature) {
        if (temperature <= PressureSensorThresholds.MAX_LOW)
            this.temperature = temperature;
        else{
            if(temperature <= PressureSensorThresholds.MIN_TEMP)
                this.temperature = PressureSensorThresholds.MIN_TEMP;
            else
                this.temperature = temperature;
        }

    }

    public byte[] getThresholdData() {
        return thresholdData;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Takes the two bytes at pos and pos+1; ParserHelper decides their byte order and sign.
     */
    private static int getInt(byte[] data, int pos){
        return ParserHelper.parse2ByteInt(Arrays.copyOfRange(data, pos, pos+2));
    }

    /**
     * The converted pressure is rounded to a whole number, so a converted 68.9 is returned as
     * 69.0.
     */
    public Double getPressureInDefaultUnit(){
        UnitsManager manager = new UnitsManager();
        return (double)Math.round(manager.convertToDefaultPressure(Double.valueOf(getPressure())));
    }

    public Double getTemperatureInDefaultUnit(String deviceName){
        UnitsManager manager = new UnitsManager();
       return manager.convertToDefaultTemperature(Double.valueOf(getTemperature()), deviceName);
    }

    /**
     * Converts back to PSI and rounds to an int before calling setPressure, so the same range
     * check and markers apply to values entered in default units.
     */
    public void setPressureInDefaultUnit(double pressureInDefaultUnit){
        UnitsManager manager = new UnitsManager();
        int pressure = (int)Math.round(manager.convertDefaultPressureToPSI(pressureInDefaultUnit));
        setPressure(pressure);
    }

    /**
     * Temperature goes through setTemperature here, so MIN_TEMP clamping applies, unlike values
     * decoded in thresholdWithData.
     */
    public void setTemperatureInDefaultUnit(double temperatureInDefaultUnit){
        UnitsManager manager = new UnitsManager();
        int temperature = manager.convertDefaultTemperatureToCelsius(temperatureInDefaultUnit);
        setTemperature(temperature);
    }

    /**
     * Temperature conversion is passed the device name stored by setDeviceName. Returns null for
     * any series type other than PRESSURE and TEMPERATURE.
     */
    public Double getValueInDefaultUnit(MyFragment.PressureSeriesType seriesType){
        Double value = null;
        switch (seriesType){
            case PRESSURE:
                value = getPressureInDefaultUnit();
                break;
            case TEMPERATURE:
                value = getTemperatureInDefaultUnit(deviceName);
                break;
        }
        return value;
    }

    /**
     * Same dispatch as getValueInDefaultUnit, but returns the stored values without unit
     * conversion.
     */
    public Double getValue(MyFragment.PressureSeriesType seriesType){
        Double value = null;
        switch (seriesType){
            case PRESSURE:
                value = Double.valueOf(getPressure());
                break;
            case TEMPERATURE:
                value = Double.valueOf(getTemperature());
                break;
        }
        return value;
    }

    /**
     * A high threshold is enabled while its value is below the Short.MAX_VALUE marker, and a low
     * threshold while its value is above the Short.MIN_VALUE marker. Pressure and temperature are
     * judged by the same markers.
     */
    public boolean isEnabled(MyFragment.PressureSeriesType seriesType){
        boolean enabled = false;
        if(thresholdType.ordinal() == ThresholdType.alarmHigh.ordinal() ||
                thresholdType.ordinal() == ThresholdType.warningHigh.ordinal()){
            //it is a high threshold

                    switch (seriesType){
                        case PRESSURE:
                            if(getPressure() < PressureSensorThresholds.MAX_HIGH)
                                enabled = true;
                            break;
                        case TEMPERATURE:
                            if(getTemperature() < PressureSensorThresholds.MAX_HIGH)
                                enabled = true;
                            break;
                    }


                }
        else{
            //it is a low threshold

                    switch (seriesType){
                        case PRESSURE:
                            if(getPressure() > PressureSensorThresholds.MAX_LOW)
                                enabled = true;
                            break;
                        case TEMPERATURE:
                            if(getTemperature() > PressureSensorThresholds.MAX_LOW)
                                enabled = true;
                            break;
                    }

        }
        return enabled;
    }

    /**
     * Starting value chosen from the current default units: 0.5 when the pressure symbol is "PSI",
     * otherwise 12.7; 95.0 when the temperature symbol matches Fahrenheit, otherwise 35.0.
     */
    public static Double defaultValue(MyFragment.PressureSeriesType seriesType){

        UnitsManager manager = new UnitsManager();
        String pUnit = manager.defaultPressureSymbol();
        String tUnit = manager.defaultTemperatureSymbol();

        Double value = null;
        switch (seriesType){
            case PRESSURE:
                if(pUnit.equals("PSI"))
                    value = 0.5;
                else
                    value = 12.7;
                break;
            case TEMPERATURE:
                if(tUnit.equals(NonSI.FAHRENHEIT.toString()))
                    value = 95.0;
                else
                    value = 35.0;
                break;
        }
        return value;
    }

    /**
     * Each of these four checks compares the stored pressure and temperature to one fixed pair;
     * the low alarm pair uses the Short.MIN_VALUE marker as its pressure.
     */
    public boolean isDefaultHighAlarmThreshold(){
        if(this.pressure ==100 && this.temperature == 80)
            return true;
        else
            return false;
    }

    public boolean isDefaultHighWarningThreshold(){
        if(this.pressure ==95 && this.temperature == 75)
            return true;
        else
            return false;
    }

    public boolean isDefaultLowAlarmThreshold(){
        if(this.pressure ==PressureSensorThresholds.MAX_LOW && this.temperature == -50)
            return true;
        else
            return false;
    }

    public boolean isDefaultLowWarningThreshold(){
        if(this.pressure ==-14 && this.temperature == -45)
            return true;
        else
            return false;
    }


    /**
     * ByteBuffer writes big-endian, so each value lands high byte first. The cast to short keeps
     * the low 16 bits, which holds both markers unchanged.
     */
    public byte[] toData(){

        byte[] pressureBytes = ByteBuffer.allocate(2).putShort((short) pressure).array();
        byte[] temperatureBytes = ByteBuffer.allocate(2).putShort((short) temperature).array();

        byte[] output = new byte[4];
        output[0] = pressureBytes[0]; // MSB
        output[1] = pressureBytes[1]; // LSB
        output[2] = temperatureBytes[0]; // MSB
        output[3] = temperatureBytes[1]; // LSB

        return output;

    }

    /**
     * Only enabled series are added, so a threshold with both series off yields an empty map;
     * values are in default units under "pressure" and "temperature".
     */
    public HashMap toDictionary(){
        HashMap dictionary = new HashMap();

        if(isEnabled(MyFragment.PressureSeriesType.PRESSURE)){
            Double value = getPressureInDefaultUnit();
            dictionary.put("pressure", value);
        }
        if(isEnabled(MyFragment.PressureSeriesType.TEMPERATURE)){
            Double value = getTemperatureInDefaultUnit(deviceName);
            dictionary.put("temperature",value);
        }
        return dictionary;
    }

}
