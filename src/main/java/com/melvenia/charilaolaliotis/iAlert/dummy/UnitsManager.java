/*
 * Converts between raw sensor counts, the stored unit preferences and display units for vibration,
 * temperature, pressure, power, frequency, flux and oil readings, and turns raw waveforms and
 * spectra into corrected g, velocity and mTesla series. The unit choices live in static fields, so
 * every instance shares them. The first constructed instance reads them from the key store, and
 * the static setters change and persist them. iAlert 2 count scaling reads an instance scale table
 * that setPacket or setPacketInterface picks from the packet's iAlert version, so one of those
 * must run before those scalers; the iAlert 3 and OHS scalers use fixed constants or a range
 * option instead. Waveform and spectrum corrections read transfer tables from raw CSV resources
 * through loadCSV.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;

import com.melvenia.App;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTDigitalAccelerometerRangeOption;
import com.melvenia.ialert.sensor.model.ITTLEPacketInterface;
import com.melvenia.userdetails.KeyStoreController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.measure.converter.AddConverter;
import javax.measure.converter.MultiplyConverter;
import javax.measure.converter.UnitConverter;
import javax.measure.quantity.Frequency;
import javax.measure.quantity.Power;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Temperature;
import javax.measure.quantity.Velocity;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.integration.TrapezoidIntegrator;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.jscience.physics.amount.Amount;
import org.jtransforms.fft.DoubleFFT_1D;
import org.jtransforms.utils.CommonUtils;

public class UnitsManager {
    /**
     * Reading the stored settings only ever yields ENGLISH or METRIC; setUnitsType(UNDEFINED)
     * stores UNDEFINED as the type but takes the metric units.
     */
    public enum UnitsType{UNDEFINED,METRIC,ENGLISH}
    /**
     * Only stored and persisted here; no conversion in this class reads the FFT length.
     */
    public enum FFTLength{shortLength,longLength}
    /**
     * Chooses frequencyUnit; Orders is also the fallback for any stored value that is neither the
     * Hertz nor the CPM key.
     */
    public enum FFTUnit{Hz,CPM,Orders;}

    /**
     * Shared by every instance: filled once by initializeMetricSettings on the first construction,
     * and afterwards changed only by the static setters, which also write the key store.
     */
    private static UnitsType unitsType;
    private static FFTLength fftLength;
    private static FFTUnit fftUnit;
    /**
     * The velocity, temperature and pressure units are always set together with unitsType; the
     * velocity, frequency and pressure getters are private, so callers reach them only through the
     * convert methods.
     */
    private static Unit<Velocity> velocityUnit;
    private static Unit<Temperature> temperatureUnit;
    private static Unit<Pressure> pressureUnit;
    /**
     * Kept in step with fftUnit by initializeMetricSettings and setFftUnit.
     */
    private static Unit<Frequency> frequencyUnit;

    //Conversion Scaling Constants
    static String vrmsXY_Dash = "vrmsXY_DashboardScale";
    /**
     * Keys of the per-version scale maps built by getVersionScalesForIAlertVersion; the iAlert 2
     * scalers look their values up by these strings.
     */
    static String vrmsXY_SUB = "vrmsXY_SUBTRACTION";
    static String vrmsZ_Dash = "vrmsZ_DashboardScale";
    static String vrmsZ_SUB = "vrmsZ_SUBTRACTION";

    /**
     * Subtraction and dashboard scale for the V2 table; the V30 and V31 pairs below play the same
     * part. The dashboard scaler computes count / scale − subtraction, so 1000 counts give 1000 /
     * 624 − 0.01 ≈ 1.5926 ips with these values.
     */
    public static Double vrmsXY_SUBTRACTION = 0.01;
    static Double vrmsXY_DashboardScale = 624d;

    /**
     * With the V2 Z values, 548 counts give 548 / 548 − 0.014 = 0.986 ips.
     */
    public static Double vrmsZ_SUBTRACTION = 0.014;
    static Double vrmsZ_DashboardScale = 548d;

    //Version 3
    public static Double vrmsXY_SUBTRACTIONV30 = 0.01;
    /**
     * With the V30 XY values, 420 counts give 1 − 0.01 = 0.99 ips.
     */
    static Double vrmsXY_DashboardScaleV30 = 420d;

    public static Double vrmsZ_SUBTRACTIONV30 = 0.012;
    static Double vrmsZ_DashboardScaleV30 = 564d;


    //Version 3.1
    public static Double vrmsXY_SUBTRACTIONV31 = 0.01;
    static Double vrmsXY_DashboardScaleV31 = 420d;

    /**
     * With the V31 Z values, 424 counts give 1 − 0.015 = 0.985 ips.
     */
    public static Double vrmsZ_SUBTRACTIONV31 = 0.015;
    static Double  vrmsZ_DashboardScaleV31 = 424d;


    /**
     * Map keys for the plain VRMS scale and the kurtosis scale, next to the subtraction and
     * dashboard keys above.
     */
    static String vrmsXY_scale = "vrmsXY_Scale";
    static String vrmsZ_scale = "vrmsZ_Scale";
    static String kurtosisXY_scale = "kurtosisXY_Scale";
    static String kurtosisZ_scale = "kurtosisZ_Scale";


    /**
     * Initialised from the dashboard scales declared above, so the plain and dashboard scales
     * start equal for each version. The version tables copy these values when they are first
     * built, so reassigning these public fields afterwards does not change the tables.
     */
    public static Double vrmsXY_Scale = vrmsXY_DashboardScale;
    public static Double vrmsZ_Scale = vrmsZ_DashboardScale;
    /**
     * Every version divides kurtosis counts by 101, so 202 counts give 2.0.
     */
    static Double kurtosisXY_Scale = 101d;
    static Double kurtosisZ_Scale = 101d;

    public static Double vrmsXY_ScaleV30 = vrmsXY_DashboardScaleV30;
    public static Double vrmsZ_ScaleV30 = vrmsZ_DashboardScaleV30;
    static Double kurtosisXY_ScaleV30 = 101d;
    static Double kurtosisZ_ScaleV30 = 101d;

    public static Double vrmsXY_ScaleV31 = vrmsXY_DashboardScaleV31;
    public static Double vrmsZ_ScaleV31 = vrmsZ_DashboardScaleV31;
    static Double kurtosisXY_ScaleV31 = 101d;
    static Double kurtosisZ_ScaleV31 = 101d;

    /**
     * Divisors that scaleInverseFFT applies to the filtered waveform: TWF_TYPE_Z uses 284 and
     * every other series 313.
     */
    static Double TWF_XY_SCALE = 313d;
    static Double TWF_Z_SCALE = 284d;

    /**
     * Divisors in performFFTCorrection: FFT_TYPE_Z uses 227 and any other series 280.
     */
    static Double FFT_GFFT_XY_SCALE = 280d;
    static Double FFT_GFFT_Z_SCALE = 227d;

    //iAlert 3
    /**
     * Counts per unit of an RMS value, as every digital accelerometer range option holds it; the
     * values scaled without an option (offsets, baselining sums) use it too. Kurtosis keeps the
     * iAlert 2 scale.
     */
    static Double IALERT3_RMS_SCALE = 1289d;
    /**
     * Used by scaleiAlert3Kurtosis, so 505 counts give 5.0.
     */
    static Double IALERT3_KURTOSIS_SCALE = 101d;
    /**
     * Stored values count millivolts; the advertising byte, like the iAlert 2 one, counts 1/50 V.
     */
    static Double IALERT3_BATTERY_VOLTAGE_SCALE = 1000d;
    /**
     * Divisor in scaleiAlert3BatteryVoltageAdvPacket.
     */
    static Double IALERT3_ADV_BATTERY_VOLTAGE_SCALE = 50d;
    /**
     * Flux counts are microtesla, or ten times that when the flux sensor runs at low sensitivity.
     */
    static Double IALERT3_FLUX_SCALE = 1000d;
    /**
     * The flux waveform and spectrum helpers switch to this divisor when the low sensitivity flag
     * is TRUE, so 1000 counts give 10 mTesla instead of 1.
     */
    static Double IALERT3_FLUX_LOW_SENSITIVITY_SCALE = 100d;
    /**
     * A running threshold of 0 counts is 100 % sensitivity and the full 16-bit scale is 0 %.
     */
    static Double IALERT3_RUNNING_THRESHOLD_FULL_SCALE = 65535d;
    /**
     * OHS oil values and board temperature count hundredths.
     */
    static Double OHS_SCALE = 100d;

    /**
     * Key-store key and values for the unit type; a missing key reads as English.
     */
    private static String UNIT_TYPE_KEY = "UNIT_TYPE_KEY";
    private static String UNIT_TYPE_ENGLISH = "UNIT_TYPE_ENGLISH";
    private static String UNIT_TYPE_METRIC = "UNIT_TYPE_METRIC";
    /**
     * A missing FFT length key reads as short.
     */
    private static String FFT_LENGTH_KEY = "FFT_LENGTH_KEY";
    private static String FFT_LENGTH_SHORT = "FFT_LENGTH_SHORT";
    private static String FFT_LENGTH_LONG = "FFT_LENGTH_LONG";
    /**
     * A missing frequency key reads as Hertz.
     */
    private static String FREQ_UNIT_KEY = "FREQ_UNIT_KEY";
    private static String FREQ_UNIT_HERTZ = "FREQ_UNIT_HERTZ";
    private static String FREQ_UNIT_CPM = "FREQ_UNIT_CPM";
    private static String FREQ_UNIT_ORDERS = "FREQ_UNIT_ORDERS";
    private Context mContext = null;
    private LEPacket packet;
    /**
     * One scale map per known iAlert version, keyed by the version string from AdvertisingPacket.
     * It is static and built once, and the constructors treat it being null as the sign that setup
     * has not yet run.
     */
    private static HashMap<String,HashMap<String,Double>> iALERT_VERSION;
    /**
     * The table for the current packet. It stays null until setPacket or setPacketInterface finds
     * a known version, and the iAlert 2 scalers and count getters dereference it.
     */
    private HashMap<String,Double> scales;

    /**
     * The first instance builds the version tables and reads the stored settings. Later instances
     * skip both, so settings changed through the static setters survive new instances.
     */
    public UnitsManager(){
        if(iALERT_VERSION == null){
            intializeIAlertVersionScales();
            initializeMetricSettings();
        }
    }

    /**
     * loadCSV reads through this context; with the no-argument constructor it reads through the
     * application's.
     */
    public UnitsManager(Context context){
        // Same one-time setup as the no-argument constructor before the context is kept.
        if(iALERT_VERSION == null){
            intializeIAlertVersionScales();
            initializeMetricSettings();
        }
        mContext = context;
    }


    /**
     * Builds a table for each of the three known versions; any other version string later finds no
     * entry in iALERT_VERSION.
     */
    private static void intializeIAlertVersionScales(){
        iALERT_VERSION = new HashMap<String,HashMap<String,Double>>();
        iALERT_VERSION.put(AdvertisingPacket.V2Version,getVersionScalesForIAlertVersion(AdvertisingPacket.V2Version));
        iALERT_VERSION.put(AdvertisingPacket.V30Version,getVersionScalesForIAlertVersion(AdvertisingPacket.V30Version));
        iALERT_VERSION.put(AdvertisingPacket.V31Version,getVersionScalesForIAlertVersion(AdvertisingPacket.V31Version));
    }

    /**
     * Copies the current static field values into a new map under the eight key strings. A version
     * that matches none of the three branches gets an empty map, so every lookup in it returns
     * null.
     */
    private static HashMap<String,Double> getVersionScalesForIAlertVersion(String version){
        HashMap<String,Double> scales = new HashMap<String,Double>();
        if(version.equals(AdvertisingPacket.V2Version)) {
            //V2
            scales.put(vrmsXY_SUB,vrmsXY_SUBTRACTION);
            scales.put(vrmsXY_Dash,vrmsXY_DashboardScale);
            scales.put(vrmsZ_SUB,vrmsZ_SUBTRACTION);
            scales.put(vrmsZ_Dash,vrmsZ_DashboardScale);

            scales.put(vrmsXY_scale,vrmsXY_Scale);
            scales.put(vrmsZ_scale,vrmsZ_Scale);
            scales.put(kurtosisXY_scale,kurtosisXY_Scale);
            scales.put(kurtosisZ_scale,kurtosisZ_Scale);
        }
        //V3
        else if(version.equals(AdvertisingPacket.V30Version)){
            scales.put(vrmsXY_SUB,vrmsXY_SUBTRACTIONV30);
            scales.put(vrmsXY_Dash,vrmsXY_DashboardScaleV30);
            scales.put(vrmsZ_SUB,vrmsZ_SUBTRACTIONV30);
            scales.put(vrmsZ_Dash,vrmsZ_DashboardScaleV30);

            scales.put(vrmsXY_scale,vrmsXY_ScaleV30);
            scales.put(vrmsZ_scale,vrmsZ_ScaleV30);
            scales.put(kurtosisXY_scale,kurtosisXY_ScaleV30);
            scales.put(kurtosisZ_scale,kurtosisZ_ScaleV30);
        }
        else if(version.equals(AdvertisingPacket.V31Version)){
            scales.put(vrmsXY_SUB,vrmsXY_SUBTRACTIONV31);
            scales.put(vrmsXY_Dash,vrmsXY_DashboardScaleV31);
            scales.put(vrmsZ_SUB,vrmsZ_SUBTRACTIONV31);
            scales.put(vrmsZ_Dash,vrmsZ_DashboardScaleV31);

            scales.put(vrmsXY_scale,vrmsXY_ScaleV31);
            scales.put(vrmsZ_scale,vrmsZ_ScaleV31);
            scales.put(kurtosisXY_scale,kurtosisXY_ScaleV31);
            scales.put(kurtosisZ_scale,kurtosisZ_ScaleV31);
        }
        return scales;
    }

    /**
     * Reads three preferences from the key store. Only the exact English value selects English
     * units; anything else, a stored metric value included, gives metric. Only the short value
     * gives the short FFT length. The Hertz and CPM values pick those units, and any other value
     * picks Orders.
     */
    private static void initializeMetricSettings(){

        if(KeyStoreController.getKeyStore().getString(UNIT_TYPE_KEY,UNIT_TYPE_ENGLISH).equals(UNIT_TYPE_ENGLISH)){
            unitsType = UnitsType.ENGLISH;
            velocityUnit = Units.INCHES_PER_SECOND;
            temperatureUnit = NonSI.FAHRENHEIT;
            pressureUnit = Units.POUNDS_PER_SQUARE_INCH;
        }
        else{
            unitsType = UnitsType.METRIC;
            velocityUnit = Units.MILIMETERS_PER_SECOND;
            temperatureUnit = SI.CELSIUS;
            pressureUnit = Units.KILO_PASCAL;
        }

        if(KeyStoreController.getKeyStore().getString(FFT_LENGTH_KEY,FFT_LENGTH_SHORT).equals(FFT_LENGTH_SHORT)){
            fftLength = FFTLength.shortLength;
        }
        else{
            fftLength = FFTLength.longLength;
        }

        String freq = KeyStoreController.getKeyStore().getString(FREQ_UNIT_KEY,FREQ_UNIT_HERTZ);
        if(freq.equals(FREQ_UNIT_HERTZ)){
            fftUnit = FFTUnit.Hz;
            frequencyUnit = SI.HERTZ;
        }
        else if(freq.equals(FREQ_UNIT_CPM)){
            fftUnit = FFTUnit.CPM;
            frequencyUnit = Units.CPM;
        }
        else{
            fftUnit = FFTUnit.Orders;
            frequencyUnit = Units.ORDERS;
        }
    }

    public static UnitsType getUnitsType() {
        return unitsType;
    }

    private static Unit<Velocity> getVelocityUnit() {
        return velocityUnit;
    }

    public static Unit<Temperature> getTemperatureUnit() {
        return temperatureUnit;
    }

    /**
     * Sets the units in memory and persists the choice. Every value other than ENGLISH, UNDEFINED
     * and null included, takes the metric units and stores the metric key, while unitsType keeps
     * the value passed in.
     */
    public static void setUnitsType(UnitsType unitsType) {
        UnitsManager.unitsType = unitsType;
        if(unitsType == UnitsType.ENGLISH)
        {
            velocityUnit = Units.INCHES_PER_SECOND;
            temperatureUnit = NonSI.FAHRENHEIT;
            pressureUnit = Units.POUNDS_PER_SQUARE_INCH;
            KeyStoreController.getKeyStore().setPreference(UNIT_TYPE_KEY,UNIT_TYPE_ENGLISH);
        }
        else {
            velocityUnit = Units.MILIMETERS_PER_SECOND;
            temperatureUnit = SI.CELSIUS;
            pressureUnit = Units.KILO_PASCAL;
            KeyStoreController.getKeyStore().setPreference(UNIT_TYPE_KEY,UNIT_TYPE_METRIC);
        }

    }

    public static FFTLength getFftLength() {
        return fftLength;
    }

    /**
     * Any value other than shortLength, null included, persists the long key.
     */
    public static void setFftLength(FFTLength fftLength) {
        UnitsManager.fftLength = fftLength;
        if(fftLength == FFTLength.shortLength)
            KeyStoreController.getKeyStore().setPreference(FFT_LENGTH_KEY,FFT_LENGTH_SHORT);
        else
            KeyStoreController.getKeyStore().setPreference(FFT_LENGTH_KEY,FFT_LENGTH_LONG);
    }

    public static FFTUnit getFftUnit() {
        return fftUnit;
    }

    private static Unit<Frequency> getFrequencyUnit() {
        return frequencyUnit;
    }

    /**
     * Anything other than Hz or CPM, null included, becomes Orders in the store and in
     * frequencyUnit, while fftUnit keeps the value passed in.
     */
    public static void setFftUnit(FFTUnit fftUnit) {
        UnitsManager.fftUnit = fftUnit;
        if(fftUnit == FFTUnit.Hz){
            frequencyUnit = SI.HERTZ;
            KeyStoreController.getKeyStore().setPreference(FREQ_UNIT_KEY,FREQ_UNIT_HERTZ);
        }
        else if(fftUnit == FFTUnit.CPM){
            frequencyUnit = Units.CPM;
            KeyStoreController.getKeyStore().setPreference(FREQ_UNIT_KEY,FREQ_UNIT_CPM);
        }
        else{
            frequencyUnit =  Units.ORDERS;
            KeyStoreController.getKeyStore().setPreference(FREQ_UNIT_KEY,FREQ_UNIT_ORDERS);
        }
    }

    private static Unit<Pressure> getPressureUnit() {
        return pressureUnit;
    }

    /**
     * False for null, NaN and both infinities; any finite value, zero included, passes.
     */
    public static boolean isANumber(Double d){
        return  (d != null) && (!Double.isInfinite(d)) && (!Double.isNaN(d));
    }

    /**
     * Only an AdvertisingPacket changes scales: any other packet type is stored and leaves the
     * previous table in place. A version with no table sets scales to null.
     */
    public void setPacket(LEPacket packet) {
        this.packet = packet;

        if(this.packet instanceof AdvertisingPacket){
            String version = ((AdvertisingPacket)packet).getIAlertVersion();
            scales = iALERT_VERSION.get(version);
        }
    }

    /**
     * The SDK models bind their packet here. Only an iAlert 2 advertising packet selects a version
     * scale table; the iAlert 3 and OHS scalers take their scales from their arguments.
     */
    public void setPacketInterface(ITTLEPacketInterface packetInterface) {
        // A version absent from iALERT_VERSION sets scales to null, and any other interface type
        // leaves the earlier table unchanged.
        if(packetInterface instanceof ITTAdvertisingPacketInterface){
            String version = ((ITTAdvertisingPacketInterface)packetInterface).getIAlertVersion();
            scales = iALERT_VERSION.get(version);
        }
    }

    /**
     * These four getters read the table chosen by the last setPacket or setPacketInterface call,
     * so one of those must run first.
     */
    public Double getVrmsXY_SUBTRACTION() {
        return scales.get(vrmsXY_SUB);
    }

    public Double getVrmsXY_Scale() {
        return scales.get(vrmsXY_scale);
    }

    public Double getVrmsZ_SUBTRACTION() {
        return scales.get(vrmsZ_SUB);
    }

    public Double getVrmsZ_Scale() {
        return scales.get(vrmsZ_scale);
    }

    /**
     * The count that the XY scaler maps back to the 2 ips ceiling: (2 + subtraction) × scale, for
     * example (2 + 0.01) × 624 = 1254.24 with the V2 table.
     */
    public Double getMAX_VRMS_XY_COUNTS() {
        Double vrmsXY_SUBTRACTION = getVrmsXY_SUBTRACTION();
        Double vrmsXY_Scale = getVrmsXY_Scale();
        return (getMAX_VRMS_XY_IPS()+vrmsXY_SUBTRACTION)*vrmsXY_Scale;
    }

    public Double getMAX_VRMS_XY_IPS() {
        return 2D;
    }

    /**
     * With the V2 table: (2 + 0.014) × 548 = 1103.672 counts.
     */
    public Double getMAX_VRMS_Z_COUNTS() {
        Double vrmsZ_SUBTRACTION = getVrmsZ_SUBTRACTION();
        Double vrmsZ_Scale = getVrmsZ_Scale();
        return (getMAX_VRMS_Z_IPS()+vrmsZ_SUBTRACTION)*vrmsZ_Scale;
    }

    public Double getMAX_VRMS_Z_IPS() {
        return 2D;
    }

    /**
     * A null argument returns null; each axis goes through the single-value overload, so a null
     * axis stays null.
     */
    public ITTAxialValues convertToDefaultVelocity(ITTAxialValues axialValues){
        if(axialValues == null){
            return null;
        }
        Double x = convertToDefaultVelocity(axialValues.getX());
        Double y = convertToDefaultVelocity(axialValues.getY());
        Double z = convertToDefaultVelocity(axialValues.getZ());
        return new ITTAxialValues(x,y,z);
    }

    /**
     * Inputs are in ips. English returns the input unchanged; any other type converts from ips to
     * velocityUnit.
     */
    public Double convertToDefaultVelocity(Double d){
        if(d == null)
            return null;
        if(getUnitsType() == UnitsType.ENGLISH)
            return d;
        else{
            Amount<Velocity> m = Amount.valueOf(d, Units.INCHES_PER_SECOND);
            return m.doubleValue(getVelocityUnit());
        }
    }

    /**
     * Inverse of convertToDefaultVelocity, axis by axis; a null axis stays null.
     */
    public ITTAxialValues convertDefaultVelocityToIPS(ITTAxialValues axialValues){
        Double x = convertDefaultVelocityToIPS(axialValues.getX());
        Double y = convertDefaultVelocityToIPS(axialValues.getY());
        Double z = convertDefaultVelocityToIPS(axialValues.getZ());
        return new ITTAxialValues(x,y,z);
    }

    public Double convertDefaultVelocityToIPS(Double d){
        if(d == null)
            return null;
        if(getUnitsType() == UnitsType.ENGLISH) {
            return d;
        }
        else{
            Amount<Velocity> m = Amount.valueOf(d, getVelocityUnit());
            return m.doubleValue(Units.INCHES_PER_SECOND);
        }
    }

    /**
     * Always converts ips to mm/s, whatever the stored unit type.
     */
    public Double convertToMetricVelocity(Double d){
        if(d == null)
            return null;
        Amount<Velocity> m = Amount.valueOf(d, Units.INCHES_PER_SECOND);
        return m.doubleValue(Units.MILIMETERS_PER_SECOND);
    }

    /**
     * Input is in Celsius. Metric returns it unchanged; any other type converts to
     * temperatureUnit, so 20 °C gives 68 °F under English.
     */
    public Double convertToDefaultTemperature(Double d){
        if(getUnitsType() == UnitsType.METRIC){
            return d;
        }
        else{
            Amount<Temperature> m = Amount.valueOf(d, SI.CELSIUS);
            return m.doubleValue(getTemperatureUnit());
        }
    }

    /**
     * A non-null serial adds the offset that DBHelper returns for that serial to the Celsius value
     * before conversion. Unlike the one-argument form, this always converts, and under metric
     * Celsius to Celsius leaves the value as it is.
     */
    public Double convertToDefaultTemperature(Double d, String serial){
        if(serial != null){
            DBHelper instance = DBHelper.getInstance();
            d = d + instance.getTemperatureOffset(serial);
        }
        Amount<Temperature> m = Amount.valueOf(d, SI.CELSIUS);
        return m.doubleValue(getTemperatureUnit());
    }

    /**
     * Converts from temperatureUnit to Celsius, then the int cast truncates toward zero: 70 °F
     * gives 21.11 and then 21, and −5.5 °C gives −5.
     */
    public Integer convertDefaultTemperatureToCelsius(double temp){
        Amount<Temperature> m = Amount.valueOf(temp, getTemperatureUnit());
        return (int) m.doubleValue(SI.CELSIUS);
    }

    /**
     * The same conversion without truncation; null in gives null out.
     */
    public Double convertDefaultTemperatureToCelsius1(Double temp){
        if(temp == null)
            return null;
        Unit unit = getTemperatureUnit();
        Amount<Temperature> m = Amount.valueOf(temp, unit);
        return m.doubleValue(SI.CELSIUS);
    }

    /**
     * Fixed Celsius to Fahrenheit, ignoring the unit type: 100 °C gives 212 °F.
     */
    public Double convertCelsiusToFahrenheit(Double d){
        if(d == null)
            return null;
        Amount<Temperature> m = Amount.valueOf(d, SI.CELSIUS);
        return m.doubleValue(NonSI.FAHRENHEIT);
    }

    /**
     * Offsets are differences, so only the 1.8 ratio applies and not the 32 degree shift: a 10 °C
     * offset becomes 18 °F.
     */
    public float convertOffsetToDefaultTemperature(float offset){
        if(getUnitsType() == UnitsType.METRIC)
            return offset;
        else
            return offset * 1.8f;
    }

    /**
     * Inverse of convertOffsetToDefaultTemperature: 18 °F gives 10 °C.
     */
    public float convertDefaultTemperatureOffsetToCelsius(float offset){
        if(getUnitsType() == UnitsType.METRIC)
            return offset;
        else
            return offset / 1.8f;
    }

    /**
     * Input is in Hz. Hz returns it unchanged; otherwise it converts to frequencyUnit, which is
     * CPM or Orders as set by setFftUnit or the stored preference.
     */
    public Double convertHertzToDefaultFrequency(Double d){
        if(getFftUnit() == FFTUnit.Hz)
            return d;
        else{
            Amount<Frequency> m = Amount.valueOf(d, SI.HERTZ);
            return m.doubleValue(getFrequencyUnit());
        }
    }

    /**
     * Input is in psi and is converted to pressureUnit; under English this is psi to psi.
     */
    public Double convertToDefaultPressure(Double d){
        Amount<Pressure> m = Amount.valueOf(d, Units.POUNDS_PER_SQUARE_INCH);
        return m.doubleValue(getPressureUnit());
    }

    public Double convertToPressureKPA(Double d){
        Amount<Pressure> m = Amount.valueOf(d, Units.POUNDS_PER_SQUARE_INCH);
        return m.doubleValue(Units.KILO_PASCAL);
    }

    /**
     * Inverse of convertToDefaultPressure: from pressureUnit back to psi.
     */
    public double convertDefaultPressureToPSI(Double pressure){
        Unit unit = getPressureUnit();
        Amount<Pressure> m = Amount.valueOf(pressure,unit);
        return m.doubleValue(Units.POUNDS_PER_SQUARE_INCH);
    }

    /**
     * Input is in watts; metric returns watts and any other type returns horsepower.
     */
    public Double convertWattToDefaultPowerUnit(Double d){
        Amount<Power> m = Amount.valueOf(d, SI.WATT);
        if(getUnitsType() == UnitsType.METRIC)
            return m.doubleValue(SI.WATT);
        else
            return m.doubleValue(NonSI.HORSEPOWER);
    }

    /**
     * Input is in horsepower; metric gives watts and any other type gives horsepower.
     */
    public Double convertHorsePowerToDefaultPowerUnit(Double d){
        Amount<Power> m = Amount.valueOf(d, NonSI.HORSEPOWER);
        if(getUnitsType() == UnitsType.METRIC)
            return m.doubleValue(SI.WATT);
        else
            return m.doubleValue(NonSI.HORSEPOWER);
    }

    public Double convertHorsePowerToWatt(Double d){
        Amount<Power> m = Amount.valueOf(d, NonSI.HORSEPOWER);
        return m.doubleValue(SI.WATT);
    }

    public Double convertWattToHorsePower(Double d){
        Amount<Power> m = Amount.valueOf(d, SI.WATT);
        return m.doubleValue(NonSI.HORSEPOWER);
    }

    /**
     * JScience concatenate applies its argument first, so conv3 divides by the dashboard scale and
     * then subtracts: count / scale − subtraction. Results below zero are clamped to 0; with the
     * V2 table that covers every value under 0.01 × 624 = 6.24 counts.
     */
    public Double scaleVRMS_XYToIPSForDashboard(Double value){
        Double vrmsXY_SUBTRACTION = scales.get(vrmsXY_SUB);
        Double vrmsXY_DashboardScale = scales.get(vrmsXY_Dash);
        UnitConverter conv1 = new AddConverter(-vrmsXY_SUBTRACTION);
        UnitConverter conv2 = new MultiplyConverter(1/vrmsXY_DashboardScale);
        UnitConverter conv3 = conv1.concatenate(conv2);
        return conv3.convert(value) < 0 ? 0 : conv3.convert(value);
    }

    /**
     * Z counterpart with the Z entries: with V2, 1096 counts give 2 − 0.014 = 1.986 ips.
     */
    public Double scaleVRMS_ZToIPSForDashboard(Double value){
        Double vrmsZ_SUBTRACTION = scales.get(vrmsZ_SUB);
        Double vrmsZ_DashboardScale = scales.get(vrmsZ_Dash);
        UnitConverter conv1 = new AddConverter(-vrmsZ_SUBTRACTION);
        UnitConverter conv2 = new MultiplyConverter(1/vrmsZ_DashboardScale);
        UnitConverter conv3 = conv1.concatenate(conv2);
        return conv3.convert(value) < 0 ? 0 : conv3.convert(value);
    }

    /**
     * Uses the plain scale rather than the dashboard scale. The two are equal in all three tables
     * built here, so results match the dashboard form unless the tables change.
     */
    public Double scaleVRMS_XYToIPS(double value){
        Double vrmsXY_SUBTRACTION = scales.get(vrmsXY_SUB);
        Double vrmsXY_Scale = scales.get(vrmsXY_scale);
        UnitConverter conv1 = new AddConverter(-vrmsXY_SUBTRACTION);
        UnitConverter conv2 = new MultiplyConverter(1/vrmsXY_Scale);
        UnitConverter conv3 = conv1.concatenate(conv2);
        return conv3.convert(value) < 0 ? 0 : conv3.convert(value);
    }

    /**
     * Z counterpart, clamped at 0 in the same way.
     */
    public Double scaleVRMS_ZToIPS(double value){
        Double vrmsZ_SUBTRACTION = scales.get(vrmsZ_SUB);
        Double vrmsZ_Scale = scales.get(vrmsZ_scale);
        UnitConverter conv1 = new AddConverter(-vrmsZ_SUBTRACTION);
        UnitConverter conv2 = new MultiplyConverter(1/vrmsZ_Scale);
        UnitConverter conv3 = conv1.concatenate(conv2);
        return conv3.convert(value) < 0 ? 0 : conv3.convert(value);
    }

    /**
     * Kurtosis has no offset: count / scale, floored at 0.
     */
    public Double scaleKurtosisXY(double value){
        Double kurtosisXY_Scale = scales.get(kurtosisXY_scale);
        UnitConverter conv1 = new MultiplyConverter(1/kurtosisXY_Scale);
        return conv1.convert(value) < 0 ? 0 : conv1.convert(value);
    }

    public Double scaleKurtosisZ(double value){
        Double kurtosisZ_Scale = scales.get(kurtosisZ_scale);
        UnitConverter conv1 = new MultiplyConverter(1/kurtosisZ_Scale);
        return conv1.convert(value) < 0 ? 0 : conv1.convert(value);
    }

    /**
     * Converts from the current velocity unit to ips, then to counts through the iAlert 2 table.
     */
    public Integer scaleFromDefault_VRMS_XYToCounts(Double value){
        Unit sourceUnit = getVelocityUnit();
        Amount<Velocity> m = Amount.valueOf(value, sourceUnit);
        value = m.doubleValue(Units.INCHES_PER_SECOND);
        return scaleFromIPS_VRMS_XYToCounts(value);
    }

    /**
     * Inverse of scaleVRMS_XYToIPS: conv2.concatenate(conv1) adds the subtraction first and then
     * multiplies, giving (ips + subtraction) × scale truncated to int. With V2, 1.5926 ips gives
     * 1.6026 × 624 ≈ 1000.02 and then 1000; negative results become 0.
     */
    public Integer scaleFromIPS_VRMS_XYToCounts(Double value){
        Double vrmsXY_SUBTRACTION = scales.get(vrmsXY_SUB);
        Double vrmsXY_Scale = scales.get(vrmsXY_scale);
        UnitConverter conv1 = new AddConverter(vrmsXY_SUBTRACTION);
        UnitConverter conv2 = new MultiplyConverter(vrmsXY_Scale);
        UnitConverter conv3 = conv2.concatenate(conv1);
        double toReturn = conv3.convert(value);
        if(toReturn < 0)
            return 0;
        return (int) conv3.convert(value);
    }

    /**
     * Same unit step as the XY form before the Z count conversion.
     */
    public Integer scaleFromDefault_VRMS_ZToCounts(Double value){
        Unit sourceUnit = getVelocityUnit();
        Amount<Velocity> m = Amount.valueOf(value, sourceUnit);
        value = m.doubleValue(Units.INCHES_PER_SECOND);
        return scaleFromIPS_VRMS_ZToCounts(value);
    }

    /**
     * Z counterpart: with V2, 2 ips gives 2.014 × 548 = 1103.672, truncated to 1103.
     */
    public Integer scaleFromIPS_VRMS_ZToCounts(Double value){
        Double vrmsZ_SUBTRACTION = scales.get(vrmsZ_SUB);
        Double vrmsZ_Scale = scales.get(vrmsZ_scale);
        UnitConverter conv1 = new AddConverter(vrmsZ_SUBTRACTION);
        UnitConverter conv2 = new MultiplyConverter(vrmsZ_Scale);
        UnitConverter conv3 = conv2.concatenate(conv1);
        double toReturn = conv3.convert(value);
        if(toReturn < 0)
            return 0;
        return (int) conv3.convert(value);
    }

    /**
     * Sensors that report no digital accelerometer range option are scaled as the 16 g option,
     * the one the SDK assumes for digital sensors.
     */
    private ITTDigitalAccelerometerRangeOption rangeOptionOrDefault(ITTDigitalAccelerometerRangeOption rangeOption){
        return rangeOption != null ? rangeOption : new ITTDigitalAccelerometerRangeOption(3);
    }

    /**
     * VRMS (ips), GRMS and band RMS (g) share this scale. For example, 1289 counts give 1.0.
     */
    public Double scaleiAlert3RMS(double value, ITTDigitalAccelerometerRangeOption rangeOption){
        return value / rangeOptionOrDefault(rangeOption).getRmsScale();
    }

    /**
     * Rounds to the nearest count rather than truncating: at a 1289 scale, 1.0 gives 1289 and 0.5
     * gives 644.5, which rounds to 645.
     */
    public Integer scaleiAlert3RMSToCounts(Double value, ITTDigitalAccelerometerRangeOption rangeOption){
        return (int) Math.round(value * rangeOptionOrDefault(rangeOption).getRmsScale());
    }

    /**
     * Acceleration in g counts like a time waveform sample of the range option: 2008 counts are
     * 1 g at 16 g.
     */
    public Double scaleiAlert3G(double value, ITTDigitalAccelerometerRangeOption rangeOption){
        return value / rangeOptionOrDefault(rangeOption).getTwfScale();
    }

    /**
     * Rounds in the same way: at a 2008 scale, 0.5 g gives 1004 counts.
     */
    public Integer scaleiAlert3GToCounts(Double value, ITTDigitalAccelerometerRangeOption rangeOption){
        return (int) Math.round(value * rangeOptionOrDefault(rangeOption).getTwfScale());
    }

    /**
     * The signed accelerometer offsets in g, at the RMS scale.
     */
    public Double scaleiAlert3Acceleration(double value){
        return value / IALERT3_RMS_SCALE;
    }

    /**
     * A baselining sum adds RMS counts, so it scales like one RMS value.
     */
    public Double scaleiAlert3BaseliningSum(double value){
        return value / IALERT3_RMS_SCALE;
    }

    public Double scaleiAlert3Kurtosis(double value){
        return value / IALERT3_KURTOSIS_SCALE;
    }

    /**
     * Temperatures and temperature offsets count whole degrees Celsius, as the advertising packet
     * byte does.
     */
    public Double scaleiAlert3Temperature(double value){
        return value;
    }

    /**
     * Math.round rounds halves up, so 21.6 gives 22 and −0.5 gives 0.
     */
    public Integer scaleiAlert3TemperatureFromCelsiusToCounts(Double value){
        return (int) Math.round(value);
    }

    /**
     * Intervals and run times count whole minutes.
     */
    public Double scaleiAlert3TimeInterval(double value){
        return value;
    }

    /**
     * Rounds to whole minutes, so 2.5 gives 3.
     */
    public Integer scaleiAlert3TimeIntervalFromMinutesToCounts(double value){
        return (int) Math.round(value);
    }

    /**
     * Sensitivity in percent. For example, 0 counts give 100 % and 65535 counts give 0 %.
     */
    public Double scaleiAlert3RunningThreshold(double value){
        // Linear in between: 16384 counts give (1 − 16384 / 65535) × 100 ≈ 75.0 %.
        return (1 - value / IALERT3_RUNNING_THRESHOLD_FULL_SCALE) * 100D;
    }

    /**
     * Inverse mapping with rounding: 50 % gives 32767.5, which rounds to 32768. Percentages above
     * 100 give negative counts, for example 110 % gives −6553.5, which rounds to −6553.
     */
    public Integer scaleiAlert3RunningThresholdFromPercentageToCounts(Double value){
        return (int) Math.round((1 - value / 100D) * IALERT3_RUNNING_THRESHOLD_FULL_SCALE);
    }

    /**
     * For example, 2760 counts give 2.76 V.
     */
    public Double scaleiAlert3BatteryVoltage(double value){
        return value / IALERT3_BATTERY_VOLTAGE_SCALE;
    }

    /**
     * For example, a raw byte of 138 gives 2.76 V.
     */
    public Double scaleiAlert3BatteryVoltageAdvPacket(int value){
        return value / IALERT3_ADV_BATTERY_VOLTAGE_SCALE;
    }

    /**
     * Flux RMS and offset in mTesla, whatever the sensitivity.
     */
    public Double scaleiAlert3FluxRms(double value){
        return value / IALERT3_FLUX_SCALE;
    }

    public Double scaleiAlert3FluxOffset(double value){
        return value / IALERT3_FLUX_SCALE;
    }

    /**
     * Water content in percent. For example, 8500 counts give 85 %.
     */
    public Double scaleOHSOilWaterContent(double value){
        return value / OHS_SCALE;
    }

    /**
     * Inverse with rounding: 85 % gives 8500 counts.
     */
    public Integer scaleOHSOilWaterContentFromPercentageToCounts(Double value){
        return (int) Math.round(value * OHS_SCALE);
    }

    /**
     * Signed, in degrees Celsius. For example, -2000 counts give -20 °C.
     */
    public Double scaleOHSOilTemperature(double value){
        return value / OHS_SCALE;
    }

    /**
     * Inverse of scaleOHSOilTemperature with rounding: 25.5 °C gives 2550 counts.
     */
    public Integer scaleOHSOilTemperatureFromCelsiusToCounts(Double value){
        return (int) Math.round(value * OHS_SCALE);
    }

    /**
     * Dielectric counts are hundredths too: 215 counts give 2.15.
     */
    public Double scaleOHSOilDielectric(double value){
        return value / OHS_SCALE;
    }

    public Integer scaleOHSOilDielectricToCounts(Double value){
        return (int) Math.round(value * OHS_SCALE);
    }

    /**
     * 3250 counts give 32.5.
     */
    public Double scaleOHSBoardTemperature(double value){
        return value / OHS_SCALE;
    }

    /**
     * Metric takes the symbol from the unit's own formatting; English returns the literal ips.
     */
    public String defaultVelocitySymbol(){
        return getUnitsType() == UnitsType.METRIC ? Units.MILIMETERS_PER_SECOND.toString() : "ips";
    }

    public String defaultTemperatureSymbol(){
        return getUnitsType() == UnitsType.METRIC ? SI.CELSIUS.toString() : NonSI.FAHRENHEIT.toString();
    }

    /**
     * Returns null only when fftUnit is null.
     */
    public String defaultFrequencySymbol(){
        return getFftUnit() == FFTUnit.Hz ? "Hz" : getFftUnit() == FFTUnit.CPM ? "CPM" : getFftUnit() == FFTUnit.Orders ? "Orders" : null;
    }

    public String defaultMotorPowerSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "kw" : "hp";
    }

    public String defaultPressureSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "kPa" : "psi";
    }

    public String defaultAccelerationSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "g" : "g";
    }

    public String defaultFluxSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "mTesla" : "mTesla";

    }

    public String defaultSpeedSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "RPM" : "RPM";

    }

    public String defaultOilLevelSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "%" : "%";

    }

    public String defaultOilDielectricSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "" : "";

    }

    public String defaultOilWaterSymbol(){
        return getUnitsType() == UnitsType.METRIC ? "%" : "%";

    }

    /**
     * Follows the temperature setting, so oil temperatures show the same symbol as other
     * temperatures.
     */
    public String defaultOilTemperatureSymbol(){
        return defaultTemperatureSymbol();
    }

    /**
     * Turns a raw iAlert 2 spectrum into velocity in ips, bin by bin. isV31 picks the V3 transfer
     * table. Column 1 of the table serves FFT_TYPE_Z and column 2 every other series. Each bin is
     * multiplied by its transfer factor and divided by 227 for Z or 280 otherwise before the
     * velocity step in the loop.
     */
    public ArrayList<Float> performFFTCorrection(ArrayList<Float> scaledFFTVoltages, MyFragment.SeriesType seriesType, boolean isV31) throws IOException {


        String[][] fftTransferXY_Z = null;
        try {
            // Row i of the table pairs with bin i; column 0 is not read here.
            fftTransferXY_Z = isV31 ? loadCSV(R.raw.fft_transferxy_z_v3) :  loadCSV(R.raw.fft_transferxy_z);
        } catch (Exception e) {
            // a failed load leaves the transfer table null
        }

        ArrayList<Double> transferFFTValues = loadColumnFromCSVArray(fftTransferXY_Z, seriesType == MyFragment.SeriesType.FFT_TYPE_Z ? 1 : 2);
        double[] transferFFTValuesD = convert(transferFFTValues);

        Double fftGFFTScaleXY = seriesType == MyFragment.SeriesType.FFT_TYPE_Z ? FFT_GFFT_Z_SCALE : FFT_GFFT_XY_SCALE;

        ArrayList<Float> corrected = new ArrayList<Float>();
        int size = scaledFFTVoltages.size();
        // For example, with the XY scale of 280, a bin 1 product of 280 gives 386.22 / (2π) ≈
        // 61.47, and the same product at bin 10 gives about 6.15.
        for(int i = 0; i<size; i++){
            // 9.81 * 1000 / 25.4 (about 386.2) turns g into in/s², and dividing by 2π times the
            // bin index turns acceleration into velocity. The 0 Hz bin carries no velocity and
            // gives 0. The transfer table needs at least as many rows as
            // there are input values.
            double value = i == 0 ? 0D : (scaledFFTVoltages.get(i) * transferFFTValuesD[i]) / fftGFFTScaleXY * 9.81 * 1000D / 25.4 / (i*
                    2D * Math.PI);

            // Kept in ips, like the AWS and iAlert 3 spectra; the charts convert to the user's unit.
            corrected.add((float) value);
        }

        return corrected;
    }

    /**
     * Copies n real samples into the first half of a 2n array, because realForwardFull needs room
     * for the full complex result. The result is n interleaved pairs: the real and imaginary parts
     * of bin k sit at 2k and 2k + 1.
     */
    private double[] performRawFFT(double[] twf){

        double[] raw = new double[2*twf.length];
        for(int i = 0; i<twf.length;i++){
            raw[i] = twf[i];
        }
        DoubleFFT_1D fft = new DoubleFFT_1D(twf.length);
        fft.realForwardFull(raw);

        return raw;
    }

    /**
     * Zeroes the first nine complex bins, indices 0 to 17, and the last nine, in place; the array
     * must hold at least 18 values.
     */
    private double[] trimTWFRawFFT(double[] rawTWFFFT){

        for(int i = 0; i<18;i+=2) {
            rawTWFFFT[i] = 0D;
            rawTWFFFT[i+1] = 0D;

        }
        for(int i = rawTWFFFT.length - 18; i<rawTWFFFT.length;i+=2) {
            rawTWFFFT[i] = 0D;
            rawTWFFFT[i + 1] = 0D;
        }
        return rawTWFFFT;
    }

    /**
     * Squares each factor of the TWF transfer column, column 1 for TWF_TYPE_Z and column 0
     * otherwise, then multiplies both parts of complex bin j by factor j, so the table needs a row
     * for every bin. A failed load prints its stack trace and leaves filterCSV null.
     */
    private double[] applyFilter(double[] rawFFT, MyFragment.SeriesType seriesType){
        String[][] filterCSV = null;
        try {
            filterCSV = loadCSV(R.raw.twf_transferxy_z);
        } catch (IOException e) {
            e.printStackTrace();
        }

        ArrayList<Double> transferTWFValues = loadColumnFromCSVArray(filterCSV, seriesType == MyFragment.SeriesType.TWF_TYPE_Z ? 1 : 0);
        double[] filter = convert(transferTWFValues);
        for(int i = 0; i<filter.length;i++){
            double value = filter[i];
            value = Math.pow(value,2D);
            filter[i] = value;
        }

        // j indexes the complex bin whose real and imaginary parts sit at i and i + 1.
        for(int i = 0, j = 0; i<rawFFT.length;i+=2,j++){
            rawFFT[i] = rawFFT[i] * filter[j];
            rawFFT[i+1] = rawFFT[i+1] * filter[j];

        }
        return rawFFT;
    }

    /**
     * Inverse complex transform over the n bins with scaling on, which divides by n so that the
     * forward and inverse pair returns the input scale. Only the real part of each sample is kept
     * before trimInverseEdges cuts the ends.
     */
    private double[] performInverseFFT(double[] filtered){

        DoubleFFT_1D fft2 = new DoubleFFT_1D(filtered.length/2);

        fft2.complexInverse(filtered,true);

        double[] filteredTWF = new double[filtered.length / 2];
        for(int i =0,j=0;i<filtered.length-1;i+=2,j++){
            filteredTWF[j] = filtered[i];
        }
        filteredTWF = trimInverseEdges(filteredTWF);
        return filteredTWF;
    }

    /**
     * Divides every sample in place by 284 for TWF_TYPE_Z or 313 otherwise.
     */
    private double[] scaleInverseFFT(double[] filteredTWF,MyFragment.SeriesType seriesType){
        //scale part 2
        Double twfGScaleXY = seriesType == MyFragment.SeriesType.TWF_TYPE_Z ? TWF_Z_SCALE : TWF_XY_SCALE;
        CommonUtils.scale(filteredTWF.length, 1.0/twfGScaleXY, filteredTWF, 0, false);
        return filteredTWF;
    }

    /**
     * Keeps samples 1023 through 3071, 2049 values. Arrays.copyOfRange zero-fills past the end of
     * a shorter input and throws if the input holds fewer than 1023 samples.
     */
    private double[] trimInverseEdges(double[] scaledPart2){
        scaledPart2 = Arrays.copyOfRange(scaledPart2, 1023, 3072);
        return scaledPart2;
    }

    /**
     * Unboxes into a primitive array of the same length; a null element throws on unboxing.
     */
    private double[] convert(ArrayList<Double> TWFValues) {
        double[] TWFValuesD = new double[TWFValues.size()];
        int i = 0;
        for (double d : TWFValues) {
            TWFValuesD[i] = d;
            i++;
        }
        return TWFValuesD;
    }

    /**
     * Parses the given column of every row with new Double, so each row must hold a number there
     * or a NumberFormatException is thrown.
     */
    private ArrayList<Double> loadColumnFromCSVArray(String[][] csvArray, int filterColumn){

        ArrayList<Double> filteredValues = new ArrayList<Double>();

        for(int i = 0; i<csvArray.length;i++){
            Double value = new Double(csvArray[i][filterColumn]);

            filteredValues.add(value);
        }

        return filteredValues;
    }

    /**
     * Reads the raw resource line by line and splits each line on commas with no quote handling.
     * String.split drops trailing empty fields, so rows can come back with different widths.
     */
    public String[][] loadCSV(int rawId) throws IOException {

        Context context = mContext != null ? mContext : App.context;
        BufferedReader br = new BufferedReader( new InputStreamReader( context.getResources().openRawResource(rawId) ));
        LinkedList<String[]> lines = new LinkedList<String[]>();

        String line;
        while ((line = br.readLine()) != null) {
            lines.addLast(line.split(","));
        }

        String[][] result = lines.toArray(new String[lines.size()][]);

        br.close();

        return result;
    }

    /**
     * Integrates acceleration into a running velocity. The scaling writes into sourceArray itself,
     * so the caller's array changes. Each step integrates the linear interpolant over one index
     * interval, where the trapezoid rule is exact and gives (a[i−1] + a[i]) / 2. The step divides
     * that by 4096 and adds it to the previous sum, and sums[0] stays 0. Two samples of 1 g give
     * 386.22 / 4096 ≈ 0.0943 at index 1. The interpolator needs at least two samples.
     */
    public double[] performVelocityConversion(double[] sourceArray){
        double[] k = null;
        double[] timeStamps = null;

        timeStamps = new double[sourceArray.length];

        k = sourceArray;
        for(int i = 0; i<k.length;i++){
            k[i] = k[i] * 9.81 * 1000D / 25.4;//g to in/s^2
            timeStamps[i] = i;
        }
        LinearInterpolator interpolator = new LinearInterpolator();
        double[] copyK = k.clone();
        final UnivariateFunction linearInCopyK = interpolator.interpolate(timeStamps, copyK);

        double[] sums = new double[k.length];
        TrapezoidIntegrator trapz = new TrapezoidIntegrator();

        for(int i = 1; i<k.length;i++){

            int minT = i-1;
            int maxT = i;

            double trapezoidIntegralLin = trapz.integrate(1000000000, linearInCopyK, minT, maxT);
            trapezoidIntegralLin = trapezoidIntegralLin / 4096D;
            sums[i] = sums[i-1] + trapezoidIntegralLin;

        }

        return sums;
    }

    /**
     * Uses the sample indices as x values, so the fitted slope is per sample.
     */
    private double[] detrend(double[] column)
    {
        double[] timeStamps = new double[column.length];
        for(int i=0;i<column.length;i++)
            timeStamps[i] = i;

        return detrend(timeStamps, column);
    }

    /**
     * Runs the iAlert 2 waveform chain in order: forward FFT, zeroing of the edge bins, squared
     * transfer filter, inverse FFT with edge trimming, then division by the TWF scale. The output
     * holds 2049 samples for any input of at least 1023 samples.
     */
    public ArrayList<Double> performTWFCorrection(ArrayList<Double> scaledTWFVoltages, MyFragment.SeriesType seriesType) {

       double[] twf = convert(scaledTWFVoltages);

       double[] rawFFT = performRawFFT(twf);
       rawFFT = trimTWFRawFFT(rawFFT);
       double[] filtered = applyFilter(rawFFT,seriesType);
       double[] filteredTWF = performInverseFFT(filtered);
       double[] scaledPart2 = scaleInverseFFT(filteredTWF,seriesType);

       ArrayList<Double> al = new ArrayList<Double>();
       for(int i = 0; i<scaledPart2.length;i++){
           al.add(scaledPart2[i]);
       }
        return al;
    }

    /**
     * iAlert 2 SDK records: the same corrections as the app's records, V3 tables for iAlert V3.
     * Null when the correction fails, as FFTRecord.getData gives.
     */
    public ArrayList<Float> getFFTxFromRaw(ArrayList<Float> rawFFT, ITTAdvertisingPacketInterface packetInterface){
        return getFFTFromRaw(rawFFT, MyFragment.SeriesType.FFT_TYPE_X, packetInterface);
    }

    public ArrayList<Float> getFFTyFromRaw(ArrayList<Float> rawFFT, ITTAdvertisingPacketInterface packetInterface){
        return getFFTFromRaw(rawFFT, MyFragment.SeriesType.FFT_TYPE_Y, packetInterface);
    }

    public ArrayList<Float> getFFTzFromRaw(ArrayList<Float> rawFFT, ITTAdvertisingPacketInterface packetInterface){
        return getFFTFromRaw(rawFFT, MyFragment.SeriesType.FFT_TYPE_Z, packetInterface);
    }

    /**
     * Passes the packet's isiAlertV3 flag as performFFTCorrection's table choice.
     */
    private ArrayList<Float> getFFTFromRaw(ArrayList<Float> rawFFT, MyFragment.SeriesType seriesType, ITTAdvertisingPacketInterface packetInterface){
        try {
            return performFFTCorrection(rawFFT, seriesType, packetInterface.isiAlertV3());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The TWF helpers need no packet, because the filter column and scale depend only on the axis.
     */
    public ArrayList<Double> getTWFxFromRaw(ArrayList<Double> rawTWF){
        return performTWFCorrection(rawTWF, MyFragment.SeriesType.TWF_TYPE_X);
    }

    public ArrayList<Double> getTWFyFromRaw(ArrayList<Double> rawTWF){
        return performTWFCorrection(rawTWF, MyFragment.SeriesType.TWF_TYPE_Y);
    }

    public ArrayList<Double> getTWFzFromRaw(ArrayList<Double> rawTWF){
        return performTWFCorrection(rawTWF, MyFragment.SeriesType.TWF_TYPE_Z);
    }

    /**
     * iAlert 3 stored waveforms are signed counts of the range option's TWF scale, in g.
     */
    public ArrayList<Double> getGTWFFromRawData(ArrayList<Double> rawTWF, ITTDigitalAccelerometerRangeOption rangeOption){
        // Plain division by the range option's TWF scale, keeping sign and length; unlike the
        // streaming form, no line is removed.
        double twfScale = rangeOptionOrDefault(rangeOption).getTwfScale();
        ArrayList<Double> gTWF = new ArrayList<Double>();
        for(Double value : rawTWF){
            gTWF.add(value / twfScale);
        }
        return gTWF;
    }

    /**
     * Streamed samples come straight from the accelerometer, gravity and offset included, so the
     * least-squares line is taken out before scaling.
     */
    public ArrayList<Double> getGTWFFromRawStreamingData(ArrayList<Double> rawTWF, ITTDigitalAccelerometerRangeOption rangeOption){
        // detrend works on the unboxed copy, so rawTWF stays unchanged. Samples 2008, 2010 and
        // 2012 lie on one line and all become 0.
        double twfScale = rangeOptionOrDefault(rangeOption).getTwfScale();
        ArrayList<Double> gTWF = new ArrayList<Double>();
        for(double value : detrend(convert(rawTWF))){
            gTWF.add(value / twfScale);
        }
        return gTWF;
    }

    /**
     * iAlert 3 stored spectra are counts of the range option's FFT scale, in g.
     */
    public ArrayList<Float> getGFFTFromRawData(ArrayList<Float> rawFFT, ITTDigitalAccelerometerRangeOption rangeOption){
        // Each bin is divided by the FFT scale and narrowed back to float.
        double fftScale = rangeOptionOrDefault(rangeOption).getFftScale();
        ArrayList<Float> gFFT = new ArrayList<Float>();
        for(Float value : rawFFT){
            gFFT.add((float) (value / fftScale));
        }
        return gFFT;
    }

    /**
     * The single-sided peak spectrum of a streamed waveform in g: n samples give n / 2 bins, bin k
     * at k / duration Hz. For example, a 1 g sine gives 1 g in its bin.
     */
    public ArrayList<Float> getGFFTFromGTWFStreamingData(ArrayList<Double> gTWF){
        // Bins from n / 2 upward mirror the lower ones for real input and are not returned. A
        // constant 0.5 g gives 0.5 at bin 0, because the 0 Hz bin is not doubled.
        int n = gTWF.size();
        double[] rawFFT = performRawFFT(convert(gTWF));
        ArrayList<Float> gFFT = new ArrayList<Float>();
        for(int k = 0; k < n / 2; k++){
            double magnitude = Math.hypot(rawFFT[2 * k], rawFFT[2 * k + 1]) / n;
            gFFT.add((float) (k == 0 ? magnitude : 2 * magnitude));
        }
        return gFFT;
    }

    /**
     * Acceleration bin k at k * binSize Hz becomes velocity in ips, as performFFTCorrection does:
     * g * 9.81 * 1000 / 25.4 / (2π f). The 0 Hz bin carries no velocity and gives 0. Null without
     * a bin size.
     */
    public ArrayList<Float> getVFFTFromGFFTData(ArrayList<Float> gFFT, Double binSize){
        // The frequency of bin i is i × binSize, so at 1 Hz spacing a bin 10 value of 1 g gives
        // 386.22 / (2π × 10) ≈ 6.15 ips. A zero bin size makes every frequency 0 and every output
        // 0.
        if(binSize == null)
            return null;
        ArrayList<Float> vFFT = new ArrayList<Float>();
        for(int i = 0; i < gFFT.size(); i++){
            double frequency = i * binSize;
            vFFT.add(frequency == 0 ? 0f : (float) (gFFT.get(i) * 9.81 * 1000D / 25.4 / (2D * Math.PI * frequency)));
        }
        return vFFT;
    }

    /**
     * Flux waveforms and spectra in mTesla; a null sensitivity flag reads as normal sensitivity.
     */
    public ArrayList<Double> getFluxTWFFromRawData(ArrayList<Double> rawTWF, Boolean lowSensitivity){
        // At normal sensitivity 500 counts give 0.5 mTesla, and at low sensitivity they give 5.
        double fluxScale = Boolean.TRUE.equals(lowSensitivity) ? IALERT3_FLUX_LOW_SENSITIVITY_SCALE : IALERT3_FLUX_SCALE;
        ArrayList<Double> fluxTWF = new ArrayList<Double>();
        for(Double value : rawTWF){
            fluxTWF.add(value / fluxScale);
        }
        return fluxTWF;
    }

    /**
     * Same divisor choice for spectra, narrowed to float.
     */
    public ArrayList<Float> getFluxFFTFromRawData(ArrayList<Float> rawFFT, Boolean lowSensitivity){
        double fluxScale = Boolean.TRUE.equals(lowSensitivity) ? IALERT3_FLUX_LOW_SENSITIVITY_SCALE : IALERT3_FLUX_SCALE;
        ArrayList<Float> fluxFFT = new ArrayList<Float>();
        for(Float value : rawFFT){
            fluxFFT.add((float) (value / fluxScale));
        }
        return fluxFFT;
    }

    /**
     * Fits a least-squares line through the points (timeStamps[i], column[i]) and subtracts it
     * from column in place; column is also the return value. Mismatched lengths throw. With fewer
     * than two points SimpleRegression's slope is NaN, so every output is NaN. For example, 1, 3,
     * 5 at indices 0, 1, 2 fit slope 2 and intercept 1 and become 0, 0, 0.
     */
    private double[] detrend(double[] timeStamps, double[] column)
    {
        if (timeStamps.length != column.length)
            throw new IllegalArgumentException("The x and y data elements needs to be of the same length");

        SimpleRegression sr = new SimpleRegression();
        for(int i = 0; i<timeStamps.length;i++){
            double ts = timeStamps[i];
            double value = column[i];
            sr.addData(ts,value);
        }

        double slope = sr.getSlope();
        double intercept = sr.getIntercept();

        for(int i=0;i<timeStamps.length;i++)
            column[i] = column[i] - (timeStamps[i]*slope + intercept);

        return column;
    }
}
