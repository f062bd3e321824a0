package com.melvenia.iAlert.equipactivities;

import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import java.util.Locale;

/**
 * Fragment for one step of sensor registration. Besides the listener callbacks it implements, it
 * turns iAlert3 threshold settings into a single user-facing validation message.
 */
public class RegistrationStepFragment extends Fragment implements
        RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    /**
     * Must be set before validation runs, because it supplies every string and the context for
     * UnitsManager.
     */
    public SensorRegistrationActivity myActivity;
    /**
     * Decides whether the oil checks run and which axis labels the vibration messages use.
     */
    private ITTPeripheral.SensorType sensorType;

    /**
     * Builds the validation message for the iAlert3 threshold settings; returns null when all are valid.
     */
    private String isiAlert3FormValid(SensorRegistrationCommands.SensorSettings mSensorSettings) {

        // Collects every failure instead of stopping at the first, so one message lists all
        // problems.
        StringBuilder stringBuilder = new StringBuilder();

        iAlert3ThresholdRecord iAlert3ThresholdHighRecord = mSensorSettings.getiAlert3ThresholdHighRecord();
        iAlert3ThresholdRecord iAlert3ThresholdLowRecord = mSensorSettings.getiAlert3ThresholdLowRecord();

        // The unit symbols match the InDefaultUnit bounds and values used throughout, so every
        // message shows its numbers and symbol in one unit.
        UnitsManager unitsManager = new UnitsManager(myActivity);

        String velocityUnit = unitsManager.defaultVelocitySymbol();
        String temperatureUnit = unitsManager.defaultTemperatureSymbol();
        String accelerationUnit = unitsManager.defaultAccelerationSymbol();

        // Built once and reused wherever the header is needed. Like every other line here, it ends
        // with a space and a newline from the "%s \n" pattern.
        String alarmsAboveWarningsStr = String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_alarms_above_warnings));

        // true while the "alarms above warnings" header still has to be written before the next entry
        boolean firstGroup = true;

        // Comparing ordinals matches enum identity here, and sensorType must be non-null since its
        // ordinal is read. Only iAlert3OHS sensors get the oil checks, and they run first, so oil
        // messages lead the text.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            iAlert3OHSThresholdRecord iAlert3OHSThresholdAlarmHighRecord = mSensorSettings.getiAlert3OHSAlarmHighThresholdRecord();
            iAlert3OHSThresholdRecord iAlert3OHSThresholdWarningHighRecord = mSensorSettings.getiAlert3OHSWarningHighThresholdRecord();
            iAlert3OHSThresholdRecord iAlert3OHSThresholdWarningLowRecord = mSensorSettings.getiAlert3OHSWarningLowThresholdRecord();
            iAlert3OHSThresholdRecord iAlert3OHSThresholdAlarmLowRecord = mSensorSettings.getiAlert3OHSAlarmLowThresholdRecord();
            
            String levelUnit = unitsManager.defaultOilLevelSymbol();
            String rhUnit = unitsManager.defaultOilWaterSymbol();
            String dielectricUnit = unitsManager.defaultOilDielectricSymbol();
            String oilTemperatureUnit = unitsManager.defaultOilTemperatureSymbol();

            //OIL

            if (!iAlert3OHSThresholdAlarmHighRecord.areOilLevelThresholdsInAllowedRanges()) {
                // The bounds are static on the record class and given in the default unit, so they
                // are the same for all four records. Only the message string tells the user which
                // threshold failed.
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarm_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilLevelThresholdsInAllowedRanges()) {
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warning_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            if (!iAlert3OHSThresholdWarningLowRecord.areOilLevelThresholdsInAllowedRanges()) {
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_warning_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            if (!iAlert3OHSThresholdAlarmLowRecord.areOilLevelThresholdsInAllowedRanges()) {
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_alarm_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            // Relative humidity, dielectric and oil temperature are range-checked only on the high
            // alarm and high warning records, and only those two are compared against each other.
            if (!iAlert3OHSThresholdAlarmHighRecord.areOilRHThresholdsInAllowedRanges()) {
                Double maxRHValue = iAlert3OHSThresholdRecord.getMaxRHThresholdInDefaultUnit();
                Double minRHValue = iAlert3OHSThresholdRecord.getMinRHThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_rh_alarm_in_range, minRHValue, maxRHValue, rhUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilRHThresholdsInAllowedRanges()) {
                Double maxRHValue = iAlert3OHSThresholdRecord.getMaxRHThresholdInDefaultUnit();
                Double minRHValue = iAlert3OHSThresholdRecord.getMinRHThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_rh_warning_in_range, minRHValue, maxRHValue, rhUnit)));
            }
            if (!iAlert3OHSThresholdAlarmHighRecord.areOilDielectricThresholdsInAllowedRanges()) {
                Double maxDielectricValue = iAlert3OHSThresholdRecord.getMaxOilDielectricThresholdInDefaultUnit();
                Double minDielectricValue = iAlert3OHSThresholdRecord.getMinOilDielectricThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_dielectric_alarm_in_range, minDielectricValue, maxDielectricValue, dielectricUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilDielectricThresholdsInAllowedRanges()) {
                Double maxDielectricValue = iAlert3OHSThresholdRecord.getMaxOilDielectricThresholdInDefaultUnit();
                Double minDielectricValue = iAlert3OHSThresholdRecord.getMinOilDielectricThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_dielectric_warning_in_range, minDielectricValue, maxDielectricValue, dielectricUnit)));
            }
            if (!iAlert3OHSThresholdAlarmHighRecord.areOilTemperatureThresholdsInAllowedRanges()) {
                Double maxOilTemperatureValue = iAlert3OHSThresholdRecord.getMaxOilTemperatureThresholdInDefaultUnit();
                Double minOilTemperatureValue = iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_temperature_alarm_in_range, minOilTemperatureValue, maxOilTemperatureValue, oilTemperatureUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilTemperatureThresholdsInAllowedRanges()) {
                Double maxOilTemperatureValue = iAlert3OHSThresholdRecord.getMaxOilTemperatureThresholdInDefaultUnit();
                Double minOilTemperatureValue = iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_temperature_warning_in_range, minOilTemperatureValue, maxOilTemperatureValue, oilTemperatureUnit)));
            }

            // Oil level must keep the order high alarm > high warning > low warning > low alarm.
            // Each pair is compared only when both thresholds are enabled, and equality counts as
            // a violation: a high alarm of 80 with a high warning of 80 is reported.
            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_warnings_message)));
                    // Oil-level ordering messages carry their own two-line heading and end with a
                    // blank line, so they neither use nor change firstGroup.
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                // On the low side the sense is reversed, and the low alarm must be strictly below
                // the low warning. A low alarm of 20 against a warning of 25 passes, but 25
                // against 25 is reported.
                if (iAlert3OHSThresholdAlarmLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) >= iAlert3OHSThresholdWarningLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_alarms_below_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_alarms_below_warnings_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdWarningLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_warnings_message)));
                    stringBuilder.append("\n");
                }
            }

            // Non-adjacent pairs are compared too, so the order still holds when a middle
            // threshold is disabled. For example, with both warnings disabled, the high alarm is
            // still checked against the low alarm.
            if (iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdAlarmLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdAlarmLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_alarms)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_alarms_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdWarningLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_warnings_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdAlarmLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdAlarmLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_alarms)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_alarms_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                    // Nothing before this point clears firstGroup, so the header is written
                    // without a check for the first oil entry.
                    stringBuilder.append(alarmsAboveWarningsStr);
                    firstGroup = false;
                    String relativeHumidityStr = myActivity.getString(R.string.thresholds_validation_oil_relative_humidity);
                    // The quantity name fills both placeholders, in the same way the axis labels
                    // do in the reference checks.
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, relativeHumidityStr, relativeHumidityStr)));
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                    if (firstGroup) {
                        stringBuilder.append(alarmsAboveWarningsStr);
                        firstGroup = false;
                    }

                    String oilDielectricStr = myActivity.getString(R.string.thresholds_validation_oil_dielectric);
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, oilDielectricStr, oilDielectricStr)));

                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                    if (firstGroup) {
                        stringBuilder.append(alarmsAboveWarningsStr);
                        firstGroup = false;
                    }

                    String oilTemperatureStr = myActivity.getString(R.string.thresholds_validation_oil_temperture);
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, oilTemperatureStr, oilTemperatureStr)));

                }
            }

        }

        //REFERENCE VIBRATION & TEMPERATURE

        if (!iAlert3ThresholdHighRecord.areVibrationThresholdsInAllowedRanges()) {
            Double maxVibValue = iAlert3ThresholdRecord.getMaxThresVibInDefaultUnit();
            Double minVibValue = iAlert3ThresholdRecord.getMinThresVibInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_vibration_alarms_in_range, minVibValue, maxVibValue, velocityUnit)));
            // Setting this back to true after a range message makes the next alarms-above-warnings
            // entry print the header again. That keeps the ordering list apart from the range
            // lines, even if the oil checks had already cleared the flag.
            firstGroup = true;
        }
        if (!iAlert3ThresholdHighRecord.areTemperatureThresholdsInAllowedRanges()) {
            Double maxTemperatureValue = iAlert3ThresholdRecord.getMaxTemperatureThresholdInDefaultUnit();
            Double minTemperatureValue = iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_temperature_alarms_in_range, minTemperatureValue, maxTemperatureValue, temperatureUnit)));
            firstGroup = true;
        }
        if (!iAlert3ThresholdLowRecord.areVibrationThresholdsInAllowedRanges()) {
            Double maxVibValue = iAlert3ThresholdRecord.getMaxThresVibInDefaultUnit();
            Double minVibValue = iAlert3ThresholdRecord.getMinThresVibInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_vibration_warnings_in_range, minVibValue, maxVibValue, velocityUnit)));
            firstGroup = true;
        }
        if (!iAlert3ThresholdLowRecord.areTemperatureThresholdsInAllowedRanges()) {
            Double maxTemperatureValue = iAlert3ThresholdRecord.getMaxTemperatureThresholdInDefaultUnit();
            Double minTemperatureValue = iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_temperature_warnings_in_range, minTemperatureValue, maxTemperatureValue, temperatureUnit)));
            firstGroup = true;
        }
        // One check covers both bands. On failure, both the band 1 velocity range and the band 2
        // acceleration range are listed, whichever band was out.
        if (!iAlert3ThresholdHighRecord.areBandThresholdsInAllowedRanges()) {
            Double maxVel1OBV = iAlert3ThresholdRecord.getMaxBand1VelocityThresholdInDefaultUnit();
            Double minVel1OBV = iAlert3ThresholdRecord.getMinBand1VelocityThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_velocity_band_alarm_in_range, minVel1OBV, maxVel1OBV, velocityUnit)));

            Double maxAcc2OBV = iAlert3ThresholdRecord.getMaxBand2AccelerationThresholdInDefaultUnit();
            Double minAcc2OBV = iAlert3ThresholdRecord.getMinBand2AccelerationThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_acceleration_band_alarm_in_range, minAcc2OBV, maxAcc2OBV, accelerationUnit)));
            firstGroup = true;

        }

        if (!iAlert3ThresholdHighRecord.areRuntimeThresholdsInAllowedRanges()) {
            Double maxSmartTrend = iAlert3ThresholdRecord.getMaxSmartTrendThresholdInDefaultUnit();
            Double minSmartTrend = iAlert3ThresholdRecord.getMinSmartTrendThresholdInDefaultUnit();
            // The smart trend range is shown with the acceleration symbol. The sensitivity message
            // that follows is a percentage and takes no unit argument.
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_smart_trend_threshold_in_range, minSmartTrend, maxSmartTrend, accelerationUnit)));

            Double maxRunningThresholdInSensitivityValue = iAlert3ThresholdRecord.getMaxRunningThresholdInSensitivityPercentage();
            Double minRunningThresholdInSensitivityValue = iAlert3ThresholdRecord.getMinRunningThresholdInSensitivityPercentage();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_runtime_sensitivity_threshold_in_range, minRunningThresholdInSensitivityValue, maxRunningThresholdInSensitivityValue)));
            firstGroup = true;

        }

        // Axis labels come from the active peripheral's SensorOpenSpace for the current sensor
        // type, so the X, Y and Z messages use that sensor's axis names.
        SensorOpenSpace openSpace = ScanScreenHelper.getActivePeripheral().getSensorOpenSpace();

        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
            // The header goes out only for the first entry since the last reset. Each entry then
            // clears the flag, so later axes are listed under the same header.
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            // The same label fills both placeholders of the message.
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, openSpace.getXLabel(this.sensorType), openSpace.getXLabel(this.sensorType))));
            firstGroup = false;
        }

        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, openSpace.getYLabel(this.sensorType), openSpace.getYLabel(this.sensorType))));
            firstGroup = false;
        }

        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, openSpace.getZLabel(this.sensorType), openSpace.getZLabel(this.sensorType))));
            firstGroup = false;
        }

        // Temperature uses the gauge title instead of an axis label, with the same strict
        // greater-than rule.
        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            String temperatureStr = myActivity.getString(R.string.gauge_title_temperature);
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, temperatureStr, temperatureStr)));
        }

        // Appends its own messages to the same builder. It must run before the length check below,
        // or its findings would not make the result non-null.
        iAlert3ThresholdHighRecord.bandLimitsAreInLine(myActivity, stringBuilder);

        // Null means every check passed. Any appended text, even a single line, makes the form
        // invalid.
        return stringBuilder.length() == 0 ? null : stringBuilder.toString();
    }
}
