/*
 * Holds one set of oil-health thresholds (oil level, water content as RH, oil temperature,
 * dielectric) and checks them against allowed ranges. The ranges and the per-type defaults are
 * read from ITTiAlert3OHSMutableSystemStructure. Callers mostly use the series-type dispatchers
 * getValueInDefaultUnit, setValueInDefaultUnit and isEnabled, which map each
 * iAlert3TimestampedRecord.SeriesType onto one field. Only temperature is held twice: once in
 * Celsius and once as a cached copy in the current default unit, tagged with the unit it was
 * computed in so that a unit switch forces reconversion. A null threshold marks that series as
 * disabled, and a disabled series always passes the range checks.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSMutableSystemStructure;

import javax.measure.quantity.Temperature;
import javax.measure.unit.Unit;

public class iAlert3OHSThresholdRecord {

    /**
     * Each static final keeps the value its structure getter returned when this class was
     * initialised, so defaults and limits are fixed for the life of the class.
     */
    private static final Double DEFAULT_LOW_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getDefaultLowOilLevelAlarmThresholdInPercentage();
    private static final Double DEFAULT_LOW_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getDefaultLowOilLevelWarningThresholdInPercentage();
    private static final Double DEFAULT_HIGH_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getDefaultHighOilLevelWarningThresholdInPercentage();
    private static final Double DEFAULT_HIGH_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getDefaultHighOilLevelAlarmThresholdInPercentage();
    private static final Double DEFAULT_RH_ALARM_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getDefaultRHAlarmThresholdInPercentage();
    private static final Double DEFAULT_RH_WARNING_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getDefaultRHWarningThresholdInPercentage();
    /**
     * Temperature defaults and limits are kept in Celsius and are only converted to the default
     * unit when read, by defaultValue and the temperature limit getters.
     */
    private static final Double DEFAULT_OIL_TEMPERATURE_ALARM_THRESHOLD_C = ITTiAlert3OHSMutableSystemStructure.getDefaultOilTemperatureAlarmThresholdC();
    private static final Double DEFAULT_OIL_TEMPERATURE_WARNING_THRESHOLD_C = ITTiAlert3OHSMutableSystemStructure.getDefaultOilTemperatureWarningThresholdC();
    private static final Double DEFAULT_OIL_DIELECTRIC_ALARM_THRESHOLD = ITTiAlert3OHSMutableSystemStructure.getDefaultOilDielectricAlarmThreshold();
    private static final Double DEFAULT_OIL_DIELECTRIC_WARNING_THRESHOLD = ITTiAlert3OHSMutableSystemStructure.getDefaultOilDielectricWarningThreshold();

    private static final Double MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getMaxOilLevelThresholdInPercentage();
    private static final Double MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getMinOilLevelThresholdInPercentage();

    private static final Double MAX_RH_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getMaxRHThresholdInPercentage();
    private static final Double MIN_RH_THRESHOLD_IN_PERCENTAGE = ITTiAlert3OHSMutableSystemStructure.getMinRHThresholdInPercentage();

    private static final Double MAX_OIL_TEMPERATURE_THRESHOLD_C = ITTiAlert3OHSMutableSystemStructure.getMaxOilTemperatureThresholdC();
    private static final Double MIN_OIL_TEMPERATURE_THRESHOLD_C = ITTiAlert3OHSMutableSystemStructure.getMinOilTemperatureThresholdC();

    private static final Double MAX_OIL_DIELECTRIC_THRESHOLD = ITTiAlert3OHSMutableSystemStructure.getMaxOilDielectricThreshold();
    private static final Double MIN_OIL_DIELECTRIC_THRESHOLD = ITTiAlert3OHSMutableSystemStructure.getMinOilDielectricThreshold();

    /**
     * Oil level, RH and dielectric need no conversion, so these limit getters return the stored
     * constants unchanged as the default-unit value.
     */
    public static Double getMaxOilLevelThresholdInDefaultUnit() {
        return MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMinOilLevelThresholdInDefaultUnit() {
        return MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMaxRHThresholdInDefaultUnit() {
        return MAX_RH_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMinRHThresholdInDefaultUnit() {
        return MIN_RH_THRESHOLD_IN_PERCENTAGE;
    }

    /**
     * Builds a new UnitsManager on each call and converts the Celsius limit, so the result follows
     * whatever default temperature unit is current at call time.
     */
    public static Double getMaxOilTemperatureThresholdInDefaultUnit() { return new UnitsManager().convertToDefaultTemperature(MAX_OIL_TEMPERATURE_THRESHOLD_C);
    }

    public static Double getMinOilTemperatureThresholdInDefaultUnit() { return new UnitsManager().convertToDefaultTemperature(MIN_OIL_TEMPERATURE_THRESHOLD_C);
    }

    public static Double getMaxOilDielectricThresholdInDefaultUnit() {
        return MAX_OIL_DIELECTRIC_THRESHOLD;
    }

    public static Double getMinOilDielectricThresholdInDefaultUnit() {
        return MIN_OIL_DIELECTRIC_THRESHOLD;
    }

    /**
     * A null in any of these four fields means that series is disabled, as isEnabled reports.
     */
    private Double oilLevelThreshold;
    /**
     * Celsius value; isEnabled reads this field for temperature, and the default-unit setter keeps
     * it in step with the cached copy.
     */
    private Double oilTemperatureThreshold;
    private Double RHThreshold;
    private Double oilDielectricThreshold;

    /**
     * Cached conversion of oilTemperatureThreshold; null means it must be recomputed on the next
     * read.
     */
    private Double oilTemperatureThresholdInDefaultUnit;
    /** The default temperature unit that the cached copy is in. */
    private Unit<Temperature> oilTemperatureThresholdUnit;

    private ThresholdType thresholdType;
    /**
     * Per-instance converter used by the temperature getter and setter; the static methods create
     * their own instances instead.
     */
    private UnitsManager unitsManager = new UnitsManager();


    // Constructors

    iAlert3OHSThresholdRecord() {}

    // Getters & Setters

    public void setThresholdType(ThresholdType thresholdType) {
        this.thresholdType = thresholdType;
    }

    public Double getOilLevelThreshold() {
        return oilLevelThreshold;
    }

    public void setOilLevelThreshold(Double oilLevelThreshold) {
        this.oilLevelThreshold = oilLevelThreshold;
    }

    public Double getRHThreshold() {
        return RHThreshold;
    }

    public void setRHThreshold(Double RHThreshold) {
        this.RHThreshold = RHThreshold;
    }

    public Double getOilTemperatureThreshold() { return oilTemperatureThreshold; }

    /**
     * Only the cached value is cleared and the unit tag is left as it was; a null cache alone is
     * enough to make the getter reconvert.
     */
    public void setOilTemperatureThreshold(Double oilTemperatureThreshold) {
        this.oilTemperatureThreshold = oilTemperatureThreshold;
        // Drop the cached conversion so it is recomputed from the new value
        this.oilTemperatureThresholdInDefaultUnit = null;
    }

    public Double getOilTemperatureThresholdInDefaultUnit() {
        // Converts lazily, and again once the default unit has changed; stays null while no Celsius threshold is set.
        if ((oilTemperatureThreshold != null) && ((oilTemperatureThresholdInDefaultUnit == null) || (oilTemperatureThresholdUnit != UnitsManager.getTemperatureUnit()))) {
            this.oilTemperatureThresholdInDefaultUnit = unitsManager.convertToDefaultTemperature(oilTemperatureThreshold);
            // Recording the unit used lets the next call notice a switch of default unit. The
            // check above compares unit objects with != (by reference). Example: a threshold
            // cached under unit A is reconverted from Celsius on the first read after the default
            // becomes unit B.
            this.oilTemperatureThresholdUnit = UnitsManager.getTemperatureUnit();
        }

        return oilTemperatureThresholdInDefaultUnit;
    }

    /**
     * Both fields are set together, so while the default unit stays the same the getter returns
     * exactly the value passed in, with no Celsius round trip.
     */
    public void setOilTemperatureThresholdInDefaultUnit(Double oilTemperatureThresholdInDefaultUnit) {
        this.oilTemperatureThresholdInDefaultUnit = oilTemperatureThresholdInDefaultUnit;
        this.oilTemperatureThresholdUnit = UnitsManager.getTemperatureUnit();
        // The Celsius copy is derived by reverse conversion, so isEnabled and any later
        // reconversion after a unit switch both work from the value set here.
        this.oilTemperatureThreshold = unitsManager.convertDefaultTemperatureToCelsius1(oilTemperatureThresholdInDefaultUnit);
    }

    public Double getOilDielectricThreshold() {
        return oilDielectricThreshold;
    }

    public void setOilDielectricThreshold(Double oilDielectricThreshold) {
        this.oilDielectricThreshold = oilDielectricThreshold;
    }

    // Additional Methods

    public Double getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType seriesType) {

        Double value;

        // Water content is served by the RH threshold, and only temperature goes through the
        // converting, caching getter. A series type outside these four yields null, the same as a
        // disabled series.
        switch (seriesType) {
            case OIL_LEVEL:
                value = getOilLevelThreshold();
                break;
            case OIL_WATER_CONTENT:
                value = getRHThreshold();
                break;
            case OIL_TEMPERATURE:
                value = getOilTemperatureThresholdInDefaultUnit();
                break;
            case OIL_DIELECTRIC:
                value = getOilDielectricThreshold();
                break;
            default:
                value = null;
        }

        return value;
    }

    public void setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType seriesType, Double valueInDefaultUnit) {

        // Temperature is taken in the current default unit, not Celsius, via the default-unit
        // setter. Passing null disables the matching series. A series type outside these four
        // changes nothing, because there is no default branch.
        switch (seriesType) {
            case OIL_LEVEL:
                setOilLevelThreshold(valueInDefaultUnit);
                break;
            case OIL_WATER_CONTENT:
                setRHThreshold(valueInDefaultUnit);
                break;
            case OIL_TEMPERATURE:
                setOilTemperatureThresholdInDefaultUnit(valueInDefaultUnit);
                break;
            case OIL_DIELECTRIC:
                setOilDielectricThreshold(valueInDefaultUnit);
                break;
        }
    }

    public boolean isEnabled(iAlert3TimestampedRecord.SeriesType seriesType) {

        boolean isEnabled = false;

        // Enabled means only that the stored value is non-null. A series type outside the four
        // cases reports false.
        switch (seriesType) {
            case OIL_LEVEL:
                isEnabled = (getOilLevelThreshold() != null) ? true : false;
                break;
            case OIL_WATER_CONTENT:
                isEnabled = (getRHThreshold() != null) ? true : false;
                break;
            case OIL_TEMPERATURE:
                isEnabled = (getOilTemperatureThreshold() != null) ? true : false;
                break;
            case OIL_DIELECTRIC:
                isEnabled = (getOilDielectricThreshold() != null) ? true : false;
                break;
        }

        return isEnabled;
    }

    public static Double defaultValue(ThresholdType thresholdType, iAlert3TimestampedRecord.SeriesType seriesType) {

        Double defaultValue = null;

        // A local converter is used because the method is static and cannot reach the instance's
        // unitsManager.
        UnitsManager units = new UnitsManager();

        // Oil level has defaults for all four threshold types. Water content, temperature and
        // dielectric have only alarmHigh and warningHigh, so (warningLow, OIL_TEMPERATURE) reaches
        // the final break with defaultValue still null. A null thresholdType also returns null,
        // since it matches no == test.
        switch (seriesType) {
            case OIL_LEVEL:

                // A break inside an if leaves the whole switch, not just the if, so once a type
                // matches the remaining tests are skipped.
                if (thresholdType == ThresholdType.alarmHigh) {
                    defaultValue = DEFAULT_HIGH_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE;
                    break;
                }

                if (thresholdType == ThresholdType.warningHigh) {
                    defaultValue = DEFAULT_HIGH_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE;
                    break;
                }

                if (thresholdType == ThresholdType.warningLow) {
                    defaultValue = DEFAULT_LOW_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE;
                    break;
                }

                if (thresholdType == ThresholdType.alarmLow) {
                    defaultValue = DEFAULT_LOW_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE;
                    break;
                }

                break;
            case OIL_WATER_CONTENT:

                if (thresholdType == ThresholdType.alarmHigh) {
                    defaultValue = DEFAULT_RH_ALARM_THRESHOLD_IN_PERCENTAGE;
                    break;
                }

                if (thresholdType == ThresholdType.warningHigh) {
                    defaultValue = DEFAULT_RH_WARNING_THRESHOLD_IN_PERCENTAGE;
                }

                break;
            case OIL_TEMPERATURE:

                // Temperature defaults are converted from Celsius on every call, so they follow
                // the default unit current at that moment.
                if (thresholdType == ThresholdType.alarmHigh) {
                    defaultValue = units.convertToDefaultTemperature(DEFAULT_OIL_TEMPERATURE_ALARM_THRESHOLD_C);
                    break;
                }

                if (thresholdType == ThresholdType.warningHigh) {
                    defaultValue = units.convertToDefaultTemperature(DEFAULT_OIL_TEMPERATURE_WARNING_THRESHOLD_C);
                    break;
                }

                break;
            case OIL_DIELECTRIC:

                if (thresholdType == ThresholdType.alarmHigh) {
                    defaultValue = DEFAULT_OIL_DIELECTRIC_ALARM_THRESHOLD;
                    break;
                }

                if (thresholdType == ThresholdType.warningHigh) {
                    defaultValue = DEFAULT_OIL_DIELECTRIC_WARNING_THRESHOLD;
                }

                break;
        }

        return defaultValue;
    }

    public static Double getMaxValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType seriesType) {

        Double maxValueInDefaultUnit;

        // Upper limits per series in the default unit; a series type outside the four cases gives
        // null.
        switch (seriesType) {
            case OIL_LEVEL:
                maxValueInDefaultUnit = getMaxOilLevelThresholdInDefaultUnit();
                break;
            case OIL_WATER_CONTENT:
                maxValueInDefaultUnit = getMaxRHThresholdInDefaultUnit();
                break;
            case OIL_TEMPERATURE:
                maxValueInDefaultUnit = getMaxOilTemperatureThresholdInDefaultUnit();
                break;
            case OIL_DIELECTRIC:
                maxValueInDefaultUnit = getMaxOilDielectricThresholdInDefaultUnit();
                break;
            default:
                maxValueInDefaultUnit = null;
                break;
        }

        return maxValueInDefaultUnit;
    }

    public boolean areOilLevelThresholdsInAllowedRanges() {

        boolean areWithinRange = true;

        Double maxValue = getMaxOilLevelThresholdInDefaultUnit();
        Double minValue = getMinOilLevelThresholdInDefaultUnit();

        // The bounds are inclusive, because only strict > and < mark a failure. For example, with
        // a maximum of 100 a threshold of exactly 100 passes and 100.5 fails. A disabled (null)
        // threshold is never compared, so the method returns true for it.
        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > maxValue) {
                areWithinRange = false;
            }
        }

        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < minValue) {
                areWithinRange = false;
            }
        }

        return areWithinRange;
    }


    public boolean areOilRHThresholdsInAllowedRanges() {

        boolean areWithinRange = true;

        Double maxValue = getMaxRHThresholdInDefaultUnit();
        Double minValue = getMinRHThresholdInDefaultUnit();

        // Same inclusive max/min test as for oil level, applied to the RH threshold that backs
        // OIL_WATER_CONTENT.
        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) > maxValue) {
                areWithinRange = false;
            }
        }

        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) < minValue) {
                areWithinRange = false;
            }
        }

        return areWithinRange;
    }

    public boolean areOilDielectricThresholdsInAllowedRanges() {

        boolean areWithinRange = true;

        Double maxValue = getMaxOilDielectricThresholdInDefaultUnit();
        Double minValue = getMinOilDielectricThresholdInDefaultUnit();

        // Same inclusive test against the dielectric limits, which are used as stored without any
        // unit conversion.
        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) > maxValue) {
                areWithinRange = false;
            }
        }

        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) < minValue) {
                areWithinRange = false;
            }
        }

        return areWithinRange;
    }

    public boolean areOilTemperatureThresholdsInAllowedRanges() {

        boolean areWithinRange = true;

        // Both limits are converted from Celsius on each call, and the threshold comes from the
        // caching getter, so all three values are compared in the same, current default unit.
        Double maxValue = getMaxOilTemperatureThresholdInDefaultUnit();
        Double minValue = getMinOilTemperatureThresholdInDefaultUnit();

        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) > maxValue) {
                areWithinRange = false;
            }
        }

        if (isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
            if (getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) < minValue) {
                areWithinRange = false;
            }
        }

        return areWithinRange;
    }

    // Public Enum
    public static enum ThresholdType {
        /**
         * defaultValue matches these constants with ==, so their order here does not affect which
         * default is chosen.
         */
        alarmHigh,
        warningHigh,
        warningLow,
        alarmLow
    }
}
