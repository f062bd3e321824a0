package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import android.content.Context;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.measure.unit.NonSI;

/**
 * Thresholds for one iAlert3 device. Values are kept in IPS, Celsius and g, with lazily cached
 * copies in the preferred units.
 */
public class iAlert3ThresholdRecord {

	/**
	 * These bounds are read once, when this class loads, and keep that value afterwards. A null
	 * bound would throw on unboxing in the range checks.
	 */
	private static final Double MAX_THRES_VIB_IPS = ITTiAlert3MutableSystemStructure.getMaxThresVibIps();
	private static final Double MIN_THRES_VIB_IPS = ITTiAlert3MutableSystemStructure.getMinThresVibIps();

	private static final Double MAX_TEMPERATURE_THRESHOLD_C = ITTiAlert3MutableSystemStructure.getMaxTemperatureThresholdC();
	private static final Double MIN_TEMPERATURE_THRESHOLD_C = ITTiAlert3MutableSystemStructure.getMinTemperatureThresholdC();

	private static final Double MAX_TEMPERATURE_OFFSET_THRESHOLD_C = ITTiAlert3MutableSystemStructure.getMaxTemperatureOffsetThresholdC();
	private static final Double MIN_TEMPERATURE_OFFSET_THRESHOLD_C = ITTiAlert3MutableSystemStructure.getMinTemperatureOffsetThresholdC();

	private static final Double MAX_BAND_1_VELOCITY_THRESHOLD_IPS = ITTiAlert3MutableSystemStructure.getMaxBand1VelocityThresholdIps();
	private static final Double MIN_BAND_1_VELOCITY_THRESHOLD_IPS = ITTiAlert3MutableSystemStructure.getMinBand1VelocityThresholdIps();

	private static final Double MAX_BAND_2_ACCELERATION_THRESHOLD_G = ITTiAlert3MutableSystemStructure.getMaxBand2AccelerationThresholdG();
	private static final Double MIN_BAND_2_ACCELERATION_THRESHOLD_G = ITTiAlert3MutableSystemStructure.getMinBand2AccelerationThresholdG();

	private static final Double MAX_RUNNING_THRESHOLD_IN_COUNTS = ITTiAlert3MutableSystemStructure.getMaxRunningThresholdInCounts();
	private static final Double MIN_RUNNING_THRESHOLD_IN_COUNTS = ITTiAlert3MutableSystemStructure.getMinRunningThresholdInCounts();

	private static final Double MAX_RUNNING_THRESHOLD_IN_PERCENTAGE = ITTiAlert3MutableSystemStructure.getMaxRunningThresholdInPercentage();
	private static final Double MIN_RUNNING_THRESHOLD_IN_PERCENTAGE = ITTiAlert3MutableSystemStructure.getMinRunningThresholdInPercentage();

	private static final Double MAX_SMART_TREND_THRESHOLD_IN_G = ITTiAlert3MutableSystemStructure.getMaxSmartTrendThresholdInG();
	private static final Double MIN_SMART_TREND_THRESHOLD_IN_G = ITTiAlert3MutableSystemStructure.getMinSmartTrendThresholdInG();

	private static final Double MAX_BAND_1_IN_HZ = ITTiAlert3MutableSystemStructure.getMaxBand1InHz();
	private static final Double MIN_BAND_1_IN_HZ = ITTiAlert3MutableSystemStructure.getMinBand1InHz();
	private static final Double MAX_BAND_2_IN_HZ = ITTiAlert3MutableSystemStructure.getMaxBand2InHz();
	private static final Double MIN_BAND_2_IN_HZ = ITTiAlert3MutableSystemStructure.getMinBand2InHz();

	private UnitsManager unitsManager;

	private String deviceName;

	private ITTAxialValues thresVib;                  // Axial Vibration Threshold in IPS
	private Double thresTemp;                         // Temperature Threshold in Celsius

	private Double band1ThresholdInIps;               // Band1 in IPS
	private Double band2ThresholdInG;                 // Band2 in Gs

	private ITTAxialValues thresVibInDefaultUnit;
	private Double thresTempInDefaultUnit;            // Temperature Threshold in the default unit

	private Double band1ThresholdInDefaultUnit;       // Band1 in the default velocity unit

	private Long startBand1;
	private Long stopBand1;

	private Long startBand2;
	private Long stopBand2;

	private Double smartTrendThresholdInG;
	private Double runtimeSensitivityThresholdInPercentage;

	private DecimalFormat decimalFormat;

	private Double band1MinToUse;
	private Double band1MaxToUse;
	private Double band2MinToUse;
	private Double band2MaxToUse;


	/**
	 * @return max the maximum vibrational threshold allowed in the default unit as set in the preferences
	 */
	public static Double getMaxThresVibInDefaultUnit() {
		return new UnitsManager().convertToDefaultVelocity(MAX_THRES_VIB_IPS);
	}

	/**
	 * @return min the minimum vibrational threshold allowed in the default unit as set in the preferences
	 */
	public static Double getMinThresVibInDefaultUnit() {
		// The lower bound is rounded up to 2 decimals while the upper bound is not. The min checks
		// below round the candidate value the same way before comparing.
		return round(new UnitsManager().convertToDefaultVelocity(MIN_THRES_VIB_IPS).doubleValue(), 2);
	}

	/**
	 * Round
	 *
	 * @param value          to be rounded
	 * @param decimalPlaces  decimal places to keep, rounding up
	 * @return double        the rounded double
	 */
	private static double round(double value, int decimalPlaces) {
		// valueOf goes through the double's shortest decimal string, so 0.1 stays 0.1. Building
		// the BigDecimal from the exact binary value would make CEILING turn 0.1 into 0.11.
		BigDecimal bd = BigDecimal.valueOf(value);
		// CEILING rounds toward positive infinity: 1.231 becomes 1.24, and -1.239 becomes -1.23.
		bd = bd.setScale(decimalPlaces, RoundingMode.CEILING);
		return bd.doubleValue();
	}

	/**
	 * Round
	 *
	 * @param vibrationDefaults the threshold
	 * @param decimalPlaces     decimal places to keep, rounding up
	 * @return Vibration        the rounded vibration values
	 */
	private static ITTAxialValues round(ITTAxialValues vibrationDefaults, int decimalPlaces) {
		// Each axis is rounded on its own. A null axis stays null, so disabled axes remain
		// disabled. The argument itself must not be null.
		Double x = null;
		if (vibrationDefaults.getX() != null) {
			BigDecimal bd = BigDecimal.valueOf(vibrationDefaults.getX());
			bd = bd.setScale(decimalPlaces, RoundingMode.CEILING);
			x = bd.doubleValue();
		}

		Double y = null;
		if (vibrationDefaults.getY() != null) {
			BigDecimal bd = BigDecimal.valueOf(vibrationDefaults.getY());
			bd = bd.setScale(decimalPlaces, RoundingMode.CEILING);
			y = bd.doubleValue();
		}

		Double z = null;
		if (vibrationDefaults.getZ() != null) {
			BigDecimal bd = BigDecimal.valueOf(vibrationDefaults.getZ());
			bd = bd.setScale(decimalPlaces, RoundingMode.CEILING);
			z = bd.doubleValue();
		}

		return new ITTAxialValues(x, y, z);
	}

	/**
	 * @return max the maximum temperature threshold allowed in the default unit as set in the preferences
	 */
	public static Double getMaxTemperatureThresholdInDefaultUnit() {
		return new UnitsManager().convertToDefaultTemperature(MAX_TEMPERATURE_THRESHOLD_C);
	}

	/**
	 * @return min the minimum temperature threshold allowed in the default unit as set in the preferences
	 */
	public static Double getMinTemperatureThresholdInDefaultUnit() {
		return new UnitsManager().convertToDefaultTemperature(MIN_TEMPERATURE_THRESHOLD_C);
	}

	/**
	 * @return max the maximum temperature offset allowed in the default unit as set in the preferences
	 */
	public static float getMaxTemperatureOffsetInDefaultUnit() {
		// Offsets use their own conversion: an offset is a temperature difference, not an absolute
		// reading.
		return new UnitsManager().convertOffsetToDefaultTemperature(MAX_TEMPERATURE_OFFSET_THRESHOLD_C.floatValue());
	}

	/**
	 * @return min the minimum temperature offset allowed in the default unit as set in the preferences
	 */
	public static float getMinTemperatureOffsetInDefaultUnit() {
		return new UnitsManager().convertOffsetToDefaultTemperature(MIN_TEMPERATURE_OFFSET_THRESHOLD_C.floatValue());
	}

	/**
	 * @return max the maximum band1 threshold allowed in the default unit as set in the preferences
	 */
	public static Double getMaxBand1VelocityThresholdInDefaultUnit() {
		return new UnitsManager().convertToDefaultVelocity(MAX_BAND_1_VELOCITY_THRESHOLD_IPS);
	}

	/**
	 * @return min the minimum band1 threshold allowed in the default unit as set in the preferences
	 */
	public static Double getMinBand1VelocityThresholdInDefaultUnit() {
		return round(new UnitsManager().convertToDefaultVelocity(MIN_BAND_1_VELOCITY_THRESHOLD_IPS).doubleValue(), 2);
	}

	/**
	 * @return max the maximum band2 threshold allowed in g.
	 */
	public static Double getMaxBand2AccelerationThresholdInDefaultUnit() {
		// Band2 has no unit conversion; the "default unit" is always g.
		return MAX_BAND_2_ACCELERATION_THRESHOLD_G;
	}

	/**
	 * @return min the minimum band2 threshold allowed in g.
	 */
	public static Double getMinBand2AccelerationThresholdInDefaultUnit() {
		return MIN_BAND_2_ACCELERATION_THRESHOLD_G;
	}

	/**
	 * @return max the maximum allowed value
	 */
	public static Double getMaxRunningThresholdInCounts() {
		return MAX_RUNNING_THRESHOLD_IN_COUNTS;
	}

	/**
	 * @return min the minimum Allowed value
	 */
	public static Double getMinRunningThresholdInCounts() {
		return MIN_RUNNING_THRESHOLD_IN_COUNTS;
	}

	/**
	 * @return max the maximum Allowed value
	 */
	public static Double getMaxRunningThresholdInSensitivityPercentage() {
		return MAX_RUNNING_THRESHOLD_IN_PERCENTAGE;
	}

	/**
	 * @return min the minimum Allowed value
	 */
	public static Double getMinRunningThresholdInSensitivityPercentage() {
		return MIN_RUNNING_THRESHOLD_IN_PERCENTAGE;
	}

	/**
	 * @return max the maximum trend threshold allowed in g.
	 */
	public static Double getMaxSmartTrendThresholdInDefaultUnit() {
		return MAX_SMART_TREND_THRESHOLD_IN_G;
	}

	/**
	 * @return min the minimum trend threshold allowed in g.
	 */
	public static Double getMinSmartTrendThresholdInDefaultUnit() {
		return MIN_SMART_TREND_THRESHOLD_IN_G;
	}

	/**
	 * @return max the maximum band1 threshold allowed in hz.
	 */
	public static Double getMaxBand1InDefaultUnit() {
		return MAX_BAND_1_IN_HZ;
	}

	/**
	 * @return min the minimum band1 threshold allowed in hz
	 */
	public static Double getMinBand1InDefaultUnit() {
		return MIN_BAND_1_IN_HZ;
	}

	/**
	 * @return max the maximum band2 threshold allowed in hz
	 */
	public static Double getMaxBand2InDefaultUnit() {
		return MAX_BAND_2_IN_HZ;
	}

	/**
	 * @return min the minimum band2 threshold allowed in hz
	 */
	public static Double getMinBand2InDefaultUnit() {
		return MIN_BAND_2_IN_HZ;
	}


	// CONSTRUCTORS

	/**
	 * Private constructor
	 */
	private iAlert3ThresholdRecord() {

		// The frequency symbol is read once, at construction, so this record keeps formatting with
		// it. The quoted part of the pattern is a literal suffix. "###" has no grouping, and no
		// fraction digits are kept, so 12000 formats as "12000" followed by a space and the
		// symbol.
		unitsManager = new UnitsManager();
		String unit = "###' " + unitsManager.defaultFrequencySymbol() + "'";
		decimalFormat = new DecimalFormat(unit);
		decimalFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Generate an iAlert3ThresholdRecord.
	 * @param deviceName                name of the iAlert3 device that the thresholds correspond to
	 * @param thresVib                  axial vibration threshold in IPS
	 * @param temperatureThreshold      temperature Threshold in Celsius
	 * @param band1ThresholdInIps       band1 in IPS
	 * @param band2ThresholdInG         band2 in Gs
	 * @return the new iAlert3ThresholdRecord
	 */
	public static iAlert3ThresholdRecord generateThresholdRecord(String deviceName, ITTAxialValues thresVib, Double temperatureThreshold, Double band1ThresholdInIps, Double band2ThresholdInG) {

		// Only the device name, vibration, temperature and band thresholds are set here. Band
		// frequencies, smart trend and runtime sensitivity stay null until their setters run, and
		// the default-unit caches fill on first read.
		iAlert3ThresholdRecord thresholdRecord = new iAlert3ThresholdRecord();

		thresholdRecord.deviceName = deviceName;

		thresholdRecord.thresVib = thresVib;
		thresholdRecord.thresTemp = temperatureThreshold;

		thresholdRecord.band1ThresholdInIps = band1ThresholdInIps;
		thresholdRecord.band2ThresholdInG = band2ThresholdInG;

		return thresholdRecord;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public ITTAxialValues getVibration() {
		// Returns a rounded copy. Throws when no vibration threshold is set.
		return round(this.thresVib, 2);
	}

	public ITTAxialValues getVibrationInDefaultUnit() {

		// The converted value is cached on first read. It keeps the unit in effect at that moment,
		// and only the matching setter replaces it.
		if (thresVibInDefaultUnit == null && thresVib != null) {
			thresVibInDefaultUnit = unitsManager.convertToDefaultVelocity(thresVib);
		}

		return thresVibInDefaultUnit;
	}


	/**
	 * @param vibrationThresholdInAPreferenceUnit the new vibration threshold in the default unit.
	 */
	public void setVibrationInDefaultUnit(ITTAxialValues vibrationThresholdInAPreferenceUnit) {

		// Both copies are stored, so the default-unit value read back later is exactly what was
		// set, not a round trip through IPS.
		thresVibInDefaultUnit = vibrationThresholdInAPreferenceUnit;
		thresVib = unitsManager.convertDefaultVelocityToIPS(vibrationThresholdInAPreferenceUnit);
	}

	public Double getTemperature() {
		return thresTemp;
	}

	public Double getTemperatureInDefaultUnit() {

		if (thresTempInDefaultUnit == null && thresTemp != null) {
			thresTempInDefaultUnit = unitsManager.convertToDefaultTemperature(thresTemp);
		}

		return thresTempInDefaultUnit;
	}

	/**
	 * @param temperatureThresholdInAPreferenceUnit the new temperature threshold in the default unit.
	 */
	public void setTemperatureInDefaultUnit(Double temperatureThresholdInAPreferenceUnit) {

		thresTempInDefaultUnit = temperatureThresholdInAPreferenceUnit;
		thresTemp = unitsManager.convertDefaultTemperatureToCelsius1(temperatureThresholdInAPreferenceUnit);
	}

	public Long getStartBand1() {
		return startBand1;
	}

	public String getFormattedStartBand1() {
		// A null band value cannot be formatted and throws.
		return decimalFormat.format(getStartBand1());
	}

	public void setStartBand1(Long startBand1) {
		this.startBand1 = startBand1;
	}

	public Long getStopBand1() {
		return stopBand1;
	}

	public String getFormattedStopBand1() {
		return decimalFormat.format(getStopBand1());
	}

	public void setStopBand1(Long stopBand1) {
		this.stopBand1 = stopBand1;
	}

	public Double getBand1ThresholdInIps() {
		// The null test keeps a missing band1 threshold from being unboxed by round.
		return this.band1ThresholdInIps == null ? null : round(band1ThresholdInIps, 2);
	}

	public Double getBand1ThresholdInDefaultUnit() {

		if (band1ThresholdInDefaultUnit == null && band1ThresholdInIps != null) {
			band1ThresholdInDefaultUnit = unitsManager.convertToDefaultVelocity(band1ThresholdInIps);
		}

		return band1ThresholdInDefaultUnit;
	}

	/**
	 * @param band1ThresholdInAPreferenceUnit the new band1 threshold in the default unit.
	 */
	public void setBand1ThresholdInDefaultUnit(Double band1ThresholdInAPreferenceUnit) {

		band1ThresholdInDefaultUnit = band1ThresholdInAPreferenceUnit;
		band1ThresholdInIps = unitsManager.convertDefaultVelocityToIPS(band1ThresholdInAPreferenceUnit);
	}

	public Long getStartBand2() {
		return startBand2;
	}

	public String getFormattedStartBand2() {
		return decimalFormat.format(getStartBand2());
	}

	public void setStartBand2(Long startBand2) {
		this.startBand2 = startBand2;
	}

	public Long getStopBand2() {
		return stopBand2;
	}

	public String getFormattedStopBand2() {
		return decimalFormat.format(getStopBand2());
	}

	public void setStopBand2(Long stopBand2) {
		this.stopBand2 = stopBand2;
	}

	public Double getBand2ThresholdInG() {
		return band2ThresholdInG;
	}

	public void setBand2ThresholdInG(Double band2ThresholdInG) {
		this.band2ThresholdInG = band2ThresholdInG;
	}

	public Double getSmartTrendThresholdInG() {
		return smartTrendThresholdInG;
	}


	public void setSmartTrendThresholdInG(Double smartTrendThresholdInG) {
		this.smartTrendThresholdInG = smartTrendThresholdInG;
	}

	public Double getRuntimeSensitivityThresholdInPercentage() {
		return runtimeSensitivityThresholdInPercentage;
	}

	public void setRuntimeSensitivityThresholdInPercentage(Double runtimeSensitivityThresholdInPercentage) {
		this.runtimeSensitivityThresholdInPercentage = runtimeSensitivityThresholdInPercentage;
	}

	/**
	 * Returns the value in the default unit for the series type passed as a parameter. If the series' value in the default unit is found in this record it is
	 * returned. Otherwise the value in the IPS will be converted to default value and returned.
	 *
	 * @param seriesType the iAlert3TimestampedRecord.SeriesType whose value we want to acquire
	 * @return the value in the record if it exists, null if it does not exist
	 */
	public Double getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType seriesType) {

		// The VRMS cases dereference the vibration threshold, so they throw when it is null. All
		// three BRMS1 axes share a single band1 threshold, and only BRMS2_Z maps to band2, which
		// is kept in g with no conversion. Any other series returns null.
		Double value = null;
		switch (seriesType) {


			case VRMS_X:
				value = getVibrationInDefaultUnit().getX();
				break;
			case VRMS_Y:
				value = getVibrationInDefaultUnit().getY();
				break;
			case VRMS_Z:
				value = getVibrationInDefaultUnit().getZ();
				break;
			case TEMPERATURE:
				value = getTemperatureInDefaultUnit();
				break;
			case BRMS1_X:
			case BRMS1_Y:
			case BRMS1_Z:
				value = getBand1ThresholdInDefaultUnit();
				break;
			case BRMS2_Z:
				value = getBand2ThresholdInG();
				break;
		}

		return value;
	}

	/**
	 * @param seriesType the series type whose value to set.
	 * @param value      the value received in the default unit.
	 */
	public void setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType seriesType, Double value) {

		switch (seriesType) {

			case VRMS_X:
				// Setting one axis rebuilds the whole triple. The other two axes are read from the
				// default-unit cache and converted back to IPS along with the new one. The
				// vibration threshold must already exist, or getVibrationInDefaultUnit returns
				// null and this throws.
				setVibrationInDefaultUnit(new ITTAxialValues(value, this.getVibrationInDefaultUnit().getY(), this.getVibrationInDefaultUnit().getZ()));
				break;
			case VRMS_Y:
				setVibrationInDefaultUnit(new ITTAxialValues(this.getVibrationInDefaultUnit().getX(), value, this.getVibrationInDefaultUnit().getZ()));
				break;
			case VRMS_Z:
				setVibrationInDefaultUnit(new ITTAxialValues(this.getVibrationInDefaultUnit().getX(), this.getVibrationInDefaultUnit().getY(), value));
				break;
			case TEMPERATURE:
				this.setTemperatureInDefaultUnit(value);
				break;
			case BRMS1_X:
			case BRMS1_Y:
			case BRMS1_Z:
				this.setBand1ThresholdInDefaultUnit(value);
				break;
			case BRMS2_Z:
				this.setBand2ThresholdInG(value);
				break;
		}
	}

	/**
	 * A threshold counts as enabled when its value is non-null. Vibration axes are judged
	 * separately, and unlisted series are never enabled.
	 */
	public boolean isEnabled(iAlert3TimestampedRecord.SeriesType seriesType) {

		boolean isEnabled = false;

		switch (seriesType) {

			case VRMS_X:
				isEnabled = getVibration().getX() != null;
				break;
			case VRMS_Y:
				isEnabled = getVibration().getY() != null;
				break;
			case VRMS_Z:
				isEnabled = getVibration().getZ() != null;
				break;
			case TEMPERATURE:
				isEnabled = getTemperature() != null;
				break;
			case BRMS1_X:
			case BRMS1_Y:
			case BRMS1_Z:
				isEnabled = getBand1ThresholdInIps() != null;
				break;
			case BRMS2_Z:
				isEnabled = getBand2ThresholdInG() != null;
				break;
		}

		return isEnabled;
	}

	/**
	 * Validates that everything in a band is in line with what is expected for the HW to accept the values.
	 * @param context the activity's context used to generate strings from resources
	 * @param errorMessageBuilder the string builder to append errors in.
	 * @return true if there are no violations
	 */
	public boolean bandLimitsAreInLine(Context context, StringBuilder errorMessageBuilder) {

		// The *ToUse fields are only filled here. Their getters return null until this method has
		// run once.
		band1MaxToUse = MAX_BAND_1_IN_HZ;
		band1MinToUse = MIN_BAND_1_IN_HZ;
		band2MaxToUse = MAX_BAND_2_IN_HZ;
		band2MinToUse = MIN_BAND_2_IN_HZ;

		// Strict comparison: a band whose stop equals its start is rejected. All four band
		// frequencies must be set, or unboxing throws.
		boolean isFirstBandInline = stopBand1 > startBand1;
		boolean isSecondBandInline = stopBand2 > startBand2;

		// acceptEqual is true, so the limits are inclusive: a start equal to the min or a stop
		// equal to the max passes. Multiplying by 1.0 turns the Long into a double, boxed as
		// Double for the call.
		boolean isStopFrequencyOnBand1InLimits = isValueHigherThanOtherValue(band1MaxToUse, stopBand1 * 1.0, false, true);
		boolean isStartFrequencyOnBand1InLimits = isValueHigherThanOtherValue(startBand1 * 1.0, band1MinToUse, false, true);
		boolean isStopFrequencyOnBand2InLimits = isValueHigherThanOtherValue(band2MaxToUse, stopBand2 * 1.0, false, true);
		boolean isStartFrequencyOnBand2InLimits = isValueHigherThanOtherValue(startBand2 * 1.0, band2MinToUse, false, true);

		// ensures the band limits are in line and within limits
		if (!isFirstBandInline || !isSecondBandInline ||
				!isStopFrequencyOnBand1InLimits || !isStartFrequencyOnBand1InLimits ||
				!isStopFrequencyOnBand2InLimits || !isStartFrequencyOnBand2InLimits) {

			// A builder created here is local, so the messages are lost to the caller. Pass a
			// builder to receive them.
			if (errorMessageBuilder == null) {
				errorMessageBuilder = new StringBuilder();
			}

			if (!isFirstBandInline) {
				errorMessageBuilder.append(String.format(Locale.getDefault(), "%s \n", context.getString(R.string.thresholds_validation_ialert3_2)));
			}

			if (!isSecondBandInline) {
				errorMessageBuilder.append(String.format(Locale.getDefault(), "%s \n", context.getString(R.string.thresholds_validation_ialert3_3)));
			}

			// An inverted band also triggers this range message, so it yields two lines.
			if (!isFirstBandInline || (!isStopFrequencyOnBand1InLimits || !isStartFrequencyOnBand1InLimits)) {
				errorMessageBuilder.append(String.format(Locale.getDefault(), "%s \n", context.getString(R.string.thresholds_validation_ialert3_4, getBand1MinToUse().intValue(), getBand1MaxToUse().intValue())));
			}

			if (!isSecondBandInline || (!isStopFrequencyOnBand2InLimits || !isStartFrequencyOnBand2InLimits)) {
				errorMessageBuilder.append(String.format(Locale.getDefault(), "%s \n", context.getString(R.string.thresholds_validation_ialert3_5, getBand2MinToUse().intValue(), getBand2MaxToUse().intValue())));
			}

			return false;
		}

		return true;
	}

	public Double getBand1MaxToUse() {
		return band1MaxToUse;
	}

	public Double getBand1MinToUse() {
		return band1MinToUse;
	}

	public Double getBand2MaxToUse() {
		return band2MaxToUse;
	}

	public Double getBand2MinToUse() {
		return band2MinToUse;
	}

	public boolean areVibrationThresholdsInAllowedRanges() {

		Double maxThresVibInDefaultUnit = iAlert3ThresholdRecord.getMaxThresVibInDefaultUnit();
		Double minThresVibInDefaultUnit = iAlert3ThresholdRecord.getMinThresVibInDefaultUnit();

		// Upper bounds are compared on the unrounded value, unlike the lower bounds below.
		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) > maxThresVibInDefaultUnit) {
			return false;
		}

		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) > maxThresVibInDefaultUnit) {
			return false;
		}

		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) > maxThresVibInDefaultUnit) {
			return false;
		}

		// The value is rounded up before the min comparison, so it may sit up to 0.01 below the
		// bound and still pass. With a min of 0.10, a value of 0.091 rounds to 0.10 and is
		// accepted. The isEnabled test runs first so a null axis is never unboxed.
		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && round(this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X), 2) < minThresVibInDefaultUnit) {
			return false;
		}

		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && round(this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y), 2) < minThresVibInDefaultUnit) {
			return false;
		}

		return !(this.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && round(this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z), 2) < minThresVibInDefaultUnit);
	}

	public boolean areTemperatureThresholdsInAllowedRanges() {

		Double maxTemperatureThreshold = iAlert3ThresholdRecord.getMaxTemperatureThresholdInDefaultUnit();
		Double minTemperatureThreshold = iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit();

		// Temperature bounds are compared without rounding on either side.
		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) > maxTemperatureThreshold) {
			return false;
		}

		return !(this.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) < minTemperatureThreshold);
	}

	/**
	 * Returns false if the band thresholds affiliated with this object are not in the allowed ranges as these are defined in ITTiAlert3MutableSystemStructure.
	 * The MinToUse and MaxToUse provided by the object are not taken into account.
	 */
	public boolean areBandThresholdsInAllowedRanges() {

		// Only BRMS1_X is checked, because the three band1 axes share one value.
		Double maxBand1Velocity = iAlert3ThresholdRecord.getMaxBand1VelocityThresholdInDefaultUnit();
		Double minBand1Velocity = iAlert3ThresholdRecord.getMinBand1VelocityThresholdInDefaultUnit();

		Double maxBand2Acceleration = iAlert3ThresholdRecord.getMaxBand2AccelerationThresholdInDefaultUnit();
		Double minBand2Acceleration = iAlert3ThresholdRecord.getMinBand2AccelerationThresholdInDefaultUnit();

		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) > maxBand1Velocity) {
			return false;
		}

		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X) && round(this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X), 2) < minBand1Velocity) {
			return false;
		}

		if (this.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) > maxBand2Acceleration) {
			return false;
		}

		return !(this.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) && this.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) < minBand2Acceleration);
	}

	/**
	 * Returns false if the runtime thresholds affiliated with this object are not in the allowed ranges as these are defined in ITTiAlert3MutableSystemStructure.
	 */
	public boolean areRuntimeThresholdsInAllowedRanges() {

		Double maxThresRuntime = iAlert3ThresholdRecord.getMaxRunningThresholdInSensitivityPercentage();
		Double minThresRuntime = iAlert3ThresholdRecord.getMinRunningThresholdInSensitivityPercentage();
		Double maxSmartTrendAxialVibration = iAlert3ThresholdRecord.getMaxSmartTrendThresholdInDefaultUnit();
		Double minSmartTrendAxialVibration = iAlert3ThresholdRecord.getMinSmartTrendThresholdInDefaultUnit();

		// Neither value has an enabled check, so both must be set before calling, or unboxing
		// throws.
		if (this.getRuntimeSensitivityThresholdInPercentage() > maxThresRuntime) {
			return false;
		}

		if (this.getRuntimeSensitivityThresholdInPercentage() < minThresRuntime) {
			return false;
		}

		if (this.getSmartTrendThresholdInG() > maxSmartTrendAxialVibration) {
			return false;
		}

		return !(this.getSmartTrendThresholdInG() < minSmartTrendAxialVibration);
	}

	/**
	 * Checks if a value is higher than another value.
	 *
	 * @param valueOne        the value
	 * @param valueTwo        the value which the other is compared to
	 * @param acceptNullValue if true a null value on any of the params will return true
	 * @param acceptEqual     if true an equal value will return true
	 *
	 * @return true if the first value is higher than the other as defined in the
	 *             params
	 */
	private static boolean isValueHigherThanOtherValue(Double valueOne, Double valueTwo, boolean acceptNullValue, boolean acceptEqual) {

		// Any null operand gives false unless acceptNullValue is set.
		boolean isValueMissing = valueOne == null || valueTwo == null;

		if (acceptNullValue && isValueMissing) {
			return true;
		}

		if (!isValueMissing) {
			if (acceptEqual) {
				return valueOne >= valueTwo;             // if the first value is higher than or equal than the other return true.
			} else {
				return valueOne > valueTwo;              // if the first is higher than the other return true.
			}
		}

		return false;
	}

    /**
     * Series types are picked by their position in the enum, not by name, so reordering or
     * inserting SeriesType constants silently changes which default each series gets. Positions
     * not listed below, such as 4 to 7, 11 and 12, get null.
     */
    public static Double defaultValue(iAlert3TimestampedRecord.SeriesType seriesType) {

		UnitsManager unitsManager = new UnitsManager();
		String banddUnit = unitsManager.defaultVelocitySymbol();
		String tempUnitSymbol = unitsManager.defaultTemperatureSymbol();

        // selected by the position of the series type in its enum
        switch (seriesType.ordinal()) {
            case 0:
            case 1:
            case 2:
                if (banddUnit.equals("ips")) {
                    return 0.50;
                } else {
                    // Any velocity symbol other than exactly "ips" gets this value. 12.7 is 0.50
                    // in/s × 25.4 mm per inch.
                    return 12.7;
                }
            case 3:
				if (tempUnitSymbol.equals(NonSI.FAHRENHEIT.toString())) {
					// 95 °F is 35 °C × 9/5 + 32. Any symbol not equal to the Fahrenheit string
					// gets the Celsius value.
					return 95.0;
				} else {
					return 35.0;
				}
            case 8:
            case 9:
            case 10:
               if (banddUnit.equals("ips")) {
                    return 0.25;
                } else {
                    // 6.35 is 0.25 in/s × 25.4 mm per inch, the metric match of the 0.25 above.
                    return 6.35;
                }
            // This default is the same whatever unit is in effect.
            case 13:
                return 0.25;
            default:
                return null;
        }
    }
}
