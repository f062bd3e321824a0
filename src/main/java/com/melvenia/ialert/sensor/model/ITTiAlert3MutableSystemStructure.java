/*
 * Builds the bytes to write back as an iAlert3 system structure. Callers make one with
 * recordWithData or recordWithPacket, then call the validating setters or the command-queue,
 * settings and FFT-option setters, which go through lazily created mutable parts. getRecordData is
 * the one step that merges everything, so it must come after the setters. It packs each touched
 * part over the base's decoded part and overlays the staged bytes on the base bytes. Vibration and
 * g values are converted to counts through UnitsManager with the accelerometer range option
 * reported when the setter runs.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A writable iAlert3 system structure, as ITTiAlert3OHSMutableSystemStructure is for the OHS one.
 * Setters stage bytes at the offsets ITTiAlert3SystemStructure reads; getRecordData fills every
 * byte no setter staged from the last valid structure (or, without one, from the record this copy
 * was made from). The command queue, settings and FFT options are packed from their mutable
 * parts, whose unset flags also come from the last valid structure. Setters that take values check
 * them first and throw IllegalArgumentException, one message per broken rule, staging nothing.
 */
public class ITTiAlert3MutableSystemStructure extends ITTiAlert3SystemStructure {

    /**
     * Interval limits are inclusive through isInRange. setIntervalsInSeconds converts seconds to
     * minutes before UnitsManager scales them to counts.
     */
    private static final Double MAX_TREND_INTERVAL_IN_SECONDS = 86400D;
    private static final Double MIN_TREND_INTERVAL_IN_SECONDS = 60D;
    private static final Double DEFAULT_TREND_INTERVAL_IN_SECONDS = 600D;

    private static final Double MAX_ALARM_CHECK_INTERVAL_IN_SECONDS = 3600D;
    private static final Double MIN_ALARM_CHECK_INTERVAL_IN_SECONDS = 60D;
    private static final Double DEFAULT_ALARM_CHECK_INTERVAL_IN_SECONDS = 300D;

    /**
     * These limits in inches per second apply to every axis threshold, and the band 1 threshold
     * reuses them through the aliases below.
     */
    private static final Double MAX_THRES_VIB_IPS = 4.0;
    private static final Double MIN_THRES_VIB_IPS = 0.01;
    private static final Double DEFAULT_ALARM_THRES_VIB_IPS = 0.5;
    private static final Double DEFAULT_WARNING_THRES_VIB_IPS = 0.3;

    /**
     * Alarm and warning temperatures are each checked against this range only when they are
     * non-null.
     */
    private static final Double MAX_TEMPERATURE_THRESHOLD_C = 100D;
    private static final Double MIN_TEMPERATURE_THRESHOLD_C = 0D;
    private static final Double DEFAULT_ALARM_TEMPERATURE_THRESHOLD_C = 80D;
    private static final Double DEFAULT_WARNING_TEMPERATURE_THRESHOLD_C = 70D;

    /**
     * The offset limits allow negative values. The offset is staged through the same
     * Celsius-to-counts conversion as the thresholds.
     */
    private static final Double MAX_TEMPERATURE_OFFSET_THRESHOLD_C = 20D;
    private static final Double MIN_TEMPERATURE_OFFSET_THRESHOLD_C = -20D;

    /**
     * The band 1 and band 2 frequency ranges overlap from 500 to 2000 Hz. Each band is checked
     * only against its own limits.
     */
    private static final Double MAX_BAND_1_IN_HZ = 2000D;
    private static final Double MIN_BAND_1_IN_HZ = 2D;
    private static final Double DEFAULT_START_BAND_1_IN_HZ = 10D;
    private static final Double DEFAULT_STOP_BAND_1_IN_HZ = 1000D;
    private static final Double MAX_BAND_2_IN_HZ = 10000D;
    private static final Double MIN_BAND_2_IN_HZ = 500D;
    private static final Double DEFAULT_START_BAND_2_IN_HZ = 1000D;
    private static final Double DEFAULT_STOP_BAND_2_IN_HZ = 5000D;

    private static final Double MAX_BAND_1_VELOCITY_THRESHOLD_IPS = MAX_THRES_VIB_IPS;
    private static final Double MIN_BAND_1_VELOCITY_THRESHOLD_IPS = MIN_THRES_VIB_IPS;
    private static final Double DEFAULT_BAND_1_VELOCITY_THRESHOLD_IPS = DEFAULT_WARNING_THRES_VIB_IPS;
    /**
     * The band 2 threshold is in g and is scaled with scaleiAlert3GToCounts, unlike band 1, which
     * is scaled as RMS in inches per second.
     */
    private static final Double MAX_BAND_2_ACCELERATION_THRESHOLD_G = 16D;
    private static final Double MIN_BAND_2_ACCELERATION_THRESHOLD_G = 0.01;
    private static final Double DEFAULT_BAND_2_ACCELERATION_THRESHOLD_G = 1D;

    /**
     * Counts fill an unsigned 16-bit field whose maximum (65535) marks "unset".
     */
    private static final Double MAX_RUNNING_THRESHOLD_IN_COUNTS = 65534D;
    /**
     * Counts are staged as given, truncated by intValue. The percentage form is scaled by
     * UnitsManager and written to the same offset.
     */
    private static final Double MIN_RUNNING_THRESHOLD_IN_COUNTS = 0D;
    private static final Double DEFAULT_RUNNING_THRESHOLD_IN_COUNTS = 100D;
    private static final Double MAX_RUNNING_THRESHOLD_IN_PERCENTAGE = 100D;
    private static final Double MIN_RUNNING_THRESHOLD_IN_PERCENTAGE = 0D;

    /**
     * These limits are enforced by setRunMinInG, which stages the value at RUN_MIN_OFFSET.
     */
    private static final Double MAX_SMART_TREND_THRESHOLD_IN_G = 2D;
    private static final Double MIN_SMART_TREND_THRESHOLD_IN_G = 0.01;
    private static final Double DEFAULT_SMART_TREND_THRESHOLD_IN_G = 0.1;

    /**
     * The tag is twelve 6-bit characters in the nine bytes before the FFT options.
     */
    private static final int TAG_MAX_LENGTH = 12;
    /**
     * 9 bytes hold 72 bits, exactly twelve 6-bit characters.
     */
    private static final int TAG_DATA_LENGTH = 9;

    public static Double getMaxTrendIntervalInSeconds() { return MAX_TREND_INTERVAL_IN_SECONDS; }
    public static Double getMinTrendIntervalInSeconds() { return MIN_TREND_INTERVAL_IN_SECONDS; }
    public static Double getDefaultTrendIntervalInSeconds() { return DEFAULT_TREND_INTERVAL_IN_SECONDS; }
    public static Double getMaxAlarmCheckIntervalInSeconds() { return MAX_ALARM_CHECK_INTERVAL_IN_SECONDS; }
    public static Double getMinAlarmCheckIntervalInSeconds() { return MIN_ALARM_CHECK_INTERVAL_IN_SECONDS; }
    public static Double getDefaultAlarmCheckIntervalInSeconds() { return DEFAULT_ALARM_CHECK_INTERVAL_IN_SECONDS; }
    public static Double getMaxThresVibIps() { return MAX_THRES_VIB_IPS; }
    public static Double getMinThresVibIps() { return MIN_THRES_VIB_IPS; }
    public static Double getDefaultAlarmThresVibIps() { return DEFAULT_ALARM_THRES_VIB_IPS; }
    public static Double getDefaultWarningThresVibIps() { return DEFAULT_WARNING_THRES_VIB_IPS; }
    public static Double getMaxTemperatureThresholdC() { return MAX_TEMPERATURE_THRESHOLD_C; }
    public static Double getMinTemperatureThresholdC() { return MIN_TEMPERATURE_THRESHOLD_C; }
    public static Double getDefaultAlarmTemperatureThresholdC() { return DEFAULT_ALARM_TEMPERATURE_THRESHOLD_C; }
    public static Double getDefaultWarningTemperatureThresholdC() { return DEFAULT_WARNING_TEMPERATURE_THRESHOLD_C; }
    public static Double getMaxTemperatureOffsetThresholdC() { return MAX_TEMPERATURE_OFFSET_THRESHOLD_C; }
    public static Double getMinTemperatureOffsetThresholdC() { return MIN_TEMPERATURE_OFFSET_THRESHOLD_C; }
    public static Double getMaxBand1InHz() { return MAX_BAND_1_IN_HZ; }
    public static Double getMinBand1InHz() { return MIN_BAND_1_IN_HZ; }
    public static Double getDefaultStartBand1InHz() { return DEFAULT_START_BAND_1_IN_HZ; }
    public static Double getDefaultStopBand1InHz() { return DEFAULT_STOP_BAND_1_IN_HZ; }
    public static Double getMaxBand2InHz() { return MAX_BAND_2_IN_HZ; }
    public static Double getMinBand2InHz() { return MIN_BAND_2_IN_HZ; }
    public static Double getDefaultStartBand2InHz() { return DEFAULT_START_BAND_2_IN_HZ; }
    public static Double getDefaultStopBand2InHz() { return DEFAULT_STOP_BAND_2_IN_HZ; }
    public static Double getMaxBand1VelocityThresholdIps() { return MAX_BAND_1_VELOCITY_THRESHOLD_IPS; }
    public static Double getMinBand1VelocityThresholdIps() { return MIN_BAND_1_VELOCITY_THRESHOLD_IPS; }
    public static Double getDefaultBand1VelocityThresholdIps() { return DEFAULT_BAND_1_VELOCITY_THRESHOLD_IPS; }
    public static Double getMaxBand2AccelerationThresholdG() { return MAX_BAND_2_ACCELERATION_THRESHOLD_G; }
    public static Double getMinBand2AccelerationThresholdG() { return MIN_BAND_2_ACCELERATION_THRESHOLD_G; }
    public static Double getDefaultBand2AccelerationThresholdG() { return DEFAULT_BAND_2_ACCELERATION_THRESHOLD_G; }
    public static Double getMaxRunningThresholdInCounts() { return MAX_RUNNING_THRESHOLD_IN_COUNTS; }
    public static Double getMinRunningThresholdInCounts() { return MIN_RUNNING_THRESHOLD_IN_COUNTS; }
    public static Double getDefaultRunningThresholdInCounts() { return DEFAULT_RUNNING_THRESHOLD_IN_COUNTS; }
    public static Double getMaxRunningThresholdInPercentage() { return MAX_RUNNING_THRESHOLD_IN_PERCENTAGE; }
    public static Double getMinRunningThresholdInPercentage() { return MIN_RUNNING_THRESHOLD_IN_PERCENTAGE; }
    public static Double getMaxSmartTrendThresholdInG() { return MAX_SMART_TREND_THRESHOLD_IN_G; }
    public static Double getMinSmartTrendThresholdInG() { return MIN_SMART_TREND_THRESHOLD_IN_G; }
    public static Double getDefaultSmartTrendThresholdInG() { return DEFAULT_SMART_TREND_THRESHOLD_IN_G; }

    /**
     * A null slot has not been staged by any setter.
     */
    private final Byte[] byteRecordDataToWrite = new Byte[getSystemStructureDataLength()];
    /**
     * When set, this supplies every unstaged byte and the unset flags of the mutable parts. When
     * null, getRecordData falls back to originalRecordData.
     */
    private ITTiAlert3SystemStructure lastValidSystemStructure;
    /**
     * The bytes this copy was made from, the base when no last valid structure is set.
     */
    private byte[] originalRecordData;
    /**
     * A null part has not been touched, so getRecordData neither packs nor stages its bytes.
     */
    private ITTiAlert3MutableCommandQueue mutableCommandQueue;
    private ITTiAlert3MutableSettings mutableSettings;
    private ITTiAlert3MutableFFTOptionSettings mutableFftOptionSettings;

    /**
     * Package-private, so outside callers go through the two factories.
     */
    ITTiAlert3MutableSystemStructure(ITTiAlert3AdvertisingPacketInterface packet) {
        super();
        setPacketInterface(packet);
    }

    public static ITTiAlert3MutableSystemStructure recordWithData(byte[] recordData, ITTiAlert3AdvertisingPacketInterface packet, Date date) {
        ITTiAlert3MutableSystemStructure structure = new ITTiAlert3MutableSystemStructure(packet);
        structure.setRecordData(recordData);
        // This keeps the caller's array itself, not a copy, as the fallback base.
        structure.originalRecordData = recordData;
        structure.setCurrentDate(date);
        return structure;
    }

    /**
     * Nothing is staged, so a last valid structure must be set before getRecordData.
     */
    public static ITTiAlert3MutableSystemStructure recordWithPacket(ITTiAlert3AdvertisingPacketInterface packet) {
        return new ITTiAlert3MutableSystemStructure(packet);
    }

    /**
     * Passing null makes getRecordData fall back to the record this copy was made from.
     */
    public void setLastValidSystemStructure(ITTiAlert3SystemStructure lastValidStructure) {
        lastValidSystemStructure = lastValidStructure;
    }

    /**
     * Staged bytes win; every other byte comes from the last valid structure, or from the record
     * this copy was made from.
     */
    @Override
    public byte[] getRecordData() {
        ITTiAlert3SystemStructure base = lastValidSystemStructure;
        if (base == null) {
            if (originalRecordData == null) {
                throw new IllegalStateException("A last valid system structure must be set before the record data is built");
            }
            // The fallback bytes are wrapped in a plain system structure so their command queue,
            // settings and FFT options can be decoded like a real last valid structure.
            base = ITTiAlert3SystemStructure.recordWithData(originalRecordData, packetInterface, currentDate);
        }

        if (mutableCommandQueue != null) {
            // Each part gets the base's decoded value before it is packed, so flags the caller
            // never set come from the base. The packed word is staged over any bytes already
            // staged at that offset.
            mutableCommandQueue.setLastValidCommandQueue(base.getCommandQueue());
            // The raw queue is narrowed to int, so only its low 32 bits reach the four bytes at
            // COMMAND_QUEUE_OFFSET.
            stageBytes(ParserHelper.encodeLittleEndian32Bit((int) mutableCommandQueue.getRawQueue()), COMMAND_QUEUE_OFFSET);
        }
        if (mutableSettings != null) {
            mutableSettings.setLastValidSettings(base.getSettings());
            stageBytes(ParserHelper.encodeLittleEndian32Bit((int) mutableSettings.getRawSettings()), SETTINGS_OFFSET);
        }
        if (mutableFftOptionSettings != null) {
            mutableFftOptionSettings.setLastValidSettings(base.getFftOptionSettings());
            // The FFT options take one byte, unlike the four bytes of the queue and the settings.
            stageBytes(ParserHelper.encodeLittleEndian8Bit((byte) mutableFftOptionSettings.getRawFftOptionSettings()), FFT_OPTIONS_OFFSET);
        }

        byte[] baseData = base.getRecordData();
        byte[] data = new byte[getSystemStructureDataLength()];
        // Merge per byte. For example, if only setTag ran, the nine bytes from TAG_NAME_OFFSET
        // come from staging and all others from baseData.
        for (int i = 0; i < data.length; i++) {
            data[i] = byteRecordDataToWrite[i] != null ? byteRecordDataToWrite[i] : baseData[i];
        }
        // Staged bytes are not cleared here, so a later call lays the same staged values over
        // whatever base is current then.
        recordData = data;

        // The decoded parts of the old bytes no longer apply.
        clearSettings();
        clearFftOptionSettings();
        clearDeviceStatus();
        clearM4Status();
        clearResponseFlags();

        return recordData;
    }

    // Command queue

    public ITTiAlert3MutableCommandQueue getMutableCommandQueue() {
        if (mutableCommandQueue == null) {
            // Created on first use. Every command setter below goes through here, so setting a
            // single flag makes getRecordData pack the whole queue word.
            mutableCommandQueue = new ITTiAlert3MutableCommandQueue(packetInterface);
        }
        return mutableCommandQueue;
    }

    public boolean hasRequestedThingsThatMustBeExecutedLast() {
        // Returns false when no command setter has been called.
        return mutableCommandQueue != null && mutableCommandQueue.hasRequestedThingsThatMustBeExecutedLast();
    }

    public void setDoManualTrend(Boolean doManualTrend) { getMutableCommandQueue().setDoManualTrend(doManualTrend); }
    public void setDoManualVibrationFFTTWF(Boolean doManualVibrationFFTTWF) { getMutableCommandQueue().setDoManualVibrationFFTTWF(doManualVibrationFFTTWF); }
    public void setDoRunSpeed(Boolean doRunSpeed) { getMutableCommandQueue().setDoRunSpeed(doRunSpeed); }
    public void setStartNewBaseline(Boolean startNewBaseline) { getMutableCommandQueue().setStartNewBaseline(startNewBaseline); }
    public void setDoFactoryReset(Boolean doFactoryReset) { getMutableCommandQueue().setDoFactoryReset(doFactoryReset); }
    public void setEnableSmartTrend(Boolean enableSmartTrend) { getMutableCommandQueue().setEnableSmartTrend(enableSmartTrend); }
    public void setEnableWiredMode(Boolean enableWiredMode) { getMutableCommandQueue().setEnableWiredMode(enableWiredMode); }
    public void setEnableFlux(Boolean enableFlux) { getMutableCommandQueue().setEnableFlux(enableFlux); }
    public void setDisableFlux(Boolean disableFlux) { getMutableCommandQueue().setDisableFlux(disableFlux); }
    public void setEnableAutoRunSpeedCalculation(Boolean enable) { getMutableCommandQueue().setEnableAutoRunSpeedCalculation(enable); }
    public void setSetHighResolutionRunSpeedCalculation(Boolean highResolution) { getMutableCommandQueue().setSetHighResolutionRunSpeedCalculation(highResolution); }
    public void setStartBootloader(Boolean startBootloader) { getMutableCommandQueue().setStartBootloader(startBootloader); }
    public void setStartFillMode(Boolean startFillMode) { getMutableCommandQueue().setStartFillMode(startFillMode); }
    public void setResetRunAndAlarmTime(Boolean reset) { getMutableCommandQueue().setResetRunAndAlarmTime(reset); }
    public void setClearAllAlarmsAndAlarmFFTCounter(Boolean clear) { getMutableCommandQueue().setClearAllAlarmsAndAlarmFFTCounter(clear); }
    public void setClearMacID(Boolean clearMacID) { getMutableCommandQueue().setClearMacID(clearMacID); }

    // Settings

    /**
     * Orientations are four bits each and the position sixteen bits of the settings word.
     */
    public void setDeviceSettings(int position, int orientationX, int orientationY, int orientationZ, boolean locked, boolean claimed, boolean allowsSDKInteraction) throws IllegalArgumentException {
        // Every rule is checked before the exception is thrown, so one message lists all broken
        // rules.
        final List<String> errors = new ArrayList<>();
        if (position < 0 || position > 0xFFFF) {
            errors.add("Position should be between 0 and " + 0xFFFF);
        }
        if (orientationX < 0 || orientationX > 15 || orientationY < 0 || orientationY > 15 || orientationZ < 0 || orientationZ > 15) {
            errors.add("Orientation values should be between 0 and 15");
        }
        throwIfAny(errors);

        // The settings part is created only after validation passes, so a rejected call leaves
        // settings untouched.
        ITTiAlert3MutableSettings settings = getMutableSettings();
        settings.setPosition(position);
        settings.setOrientationX(orientationX);
        settings.setOrientationY(orientationY);
        settings.setOrientationZ(orientationZ);
        settings.setLocked(locked);
        settings.setClaimed(claimed);
        settings.setAllowsSDKInteraction(allowsSDKInteraction);
    }

    /**
     * Created on first use. Its existence is what makes getRecordData pack and stage the settings
     * word.
     */
    private ITTiAlert3MutableSettings getMutableSettings() {
        if (mutableSettings == null) {
            mutableSettings = new ITTiAlert3MutableSettings();
        }
        return mutableSettings;
    }

    // FFT options; a null id keeps the last valid option

    public void setLowBandVibrationFftOptionId(Integer optionId) {
        // A null id creates no FFT option part, so it does not cause the options byte to be
        // staged.
        if (optionId != null) {
            getMutableFftOptionSettings().setLowFftOption(ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.LowVibeOption, optionId));
        }
    }

    public void setHighBandVibrationFftOptionId(Integer optionId) {
        if (optionId != null) {
            getMutableFftOptionSettings().setHighFftOption(ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.HighVibeOption, optionId));
        }
    }

    public void setFluxFftOptionId(Integer optionId) {
        if (optionId != null) {
            getMutableFftOptionSettings().setFluxFftOption(ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.FluxOption, optionId));
        }
    }

    /**
     * Created on first use. Its existence is what makes getRecordData pack and stage the options
     * byte.
     */
    private ITTiAlert3MutableFFTOptionSettings getMutableFftOptionSettings() {
        if (mutableFftOptionSettings == null) {
            mutableFftOptionSettings = new ITTiAlert3MutableFFTOptionSettings();
        }
        return mutableFftOptionSettings;
    }

    // Tag

    /**
     * Up to twelve characters from space to underscore (ASCII 32 to 95), so lower case is
     * rejected; shorter tags are padded with spaces.
     */
    public void setTag(String tag) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        // A null tag is reported with the length message. throwIfAny then throws before the null
        // could be dereferenced below.
        if (tag == null || tag.length() > TAG_MAX_LENGTH) {
            errors.add("The tag should have at most " + TAG_MAX_LENGTH + " characters");
        } else {
            // The loop breaks on the first bad character, so the character message is added at
            // most once.
            for (char c : tag.toCharArray()) {
                if (c < 32 || c > 95) {
                    errors.add("The tag can only contain upper case letters, digits, spaces and the symbols !\"#$%&'()*+,-./:;<=>?@[\\]^_");
                    break;
                }
            }
        }
        throwIfAny(errors);

        // The buffer starts zeroed, so unused trailing characters hold value 0 and decode as
        // spaces.
        byte[] tagData = new byte[TAG_DATA_LENGTH];
        // Packing is the inverse of ITTStringUtils.decode6BitString. For "AB": A gives 33, setting
        // stream bits 0 and 5; B gives 34, setting bits 7 and 11. The result is byte 0 = 0xA1 and
        // byte 1 = 0x08.
        for (int k = 0; k < tag.length(); k++) {
            int value = tag.charAt(k) - 32;
            for (int bit = 0; bit < 6; bit++) {
                if ((value >> bit & 1) == 1) {
                    int streamBit = k * 6 + bit;
                    tagData[streamBit / 8] |= (byte) (1 << (streamBit % 8));
                }
            }
        }
        stageBytes(tagData, TAG_NAME_OFFSET);
    }

    // Intervals

    public void setIntervalsInSeconds(double trendIntervalInSeconds, double alarmCheckIntervalInSeconds) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        if (!isInRange(trendIntervalInSeconds, MIN_TREND_INTERVAL_IN_SECONDS, MAX_TREND_INTERVAL_IN_SECONDS)) {
            errors.add("Trend Interval should be between " + MIN_TREND_INTERVAL_IN_SECONDS + " and " + MAX_TREND_INTERVAL_IN_SECONDS + " seconds");
        }
        if (!isInRange(alarmCheckIntervalInSeconds, MIN_ALARM_CHECK_INTERVAL_IN_SECONDS, MAX_ALARM_CHECK_INTERVAL_IN_SECONDS)) {
            errors.add("Alarm Check Interval should be between " + MIN_ALARM_CHECK_INTERVAL_IN_SECONDS + " and " + MAX_ALARM_CHECK_INTERVAL_IN_SECONDS + " seconds");
        }
        throwIfAny(errors);

        UnitsManager unitsManager = unitsManager();
        // Seconds become minutes first, so 600 s is passed as 10.0. intValue truncates whatever
        // fraction the scaled count has.
        stageUnsignedInt16(unitsManager.scaleiAlert3TimeIntervalFromMinutesToCounts(trendIntervalInSeconds / 60.0).intValue(), ACQUISITION_RATE_IN_SECONDS_OFFSET);
        stageUnsignedInt16(unitsManager.scaleiAlert3TimeIntervalFromMinutesToCounts(alarmCheckIntervalInSeconds / 60.0).intValue(), ALARM_WAKE_UP_RATE_IN_SECONDS_OFFSET);
    }

    // Thresholds

    /**
     * A null axis or temperature leaves that threshold unset. Each alarm must be above its
     * warning.
     */
    public void setThresholds(ITTAxialValues alarmThresholdsInIps, ITTAxialValues warningThresholdsInIps, Double alarmTemperatureThresholdC, Double warningTemperatureThresholdC) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        // A null set of axes becomes three null axes, so each of its six thresholds is staged with
        // the unset marker.
        ITTAxialValues alarm = alarmThresholdsInIps != null ? alarmThresholdsInIps : new ITTAxialValues(null, null, null);
        ITTAxialValues warning = warningThresholdsInIps != null ? warningThresholdsInIps : new ITTAxialValues(null, null, null);
        try {
            // Any axis rule this check breaks arrives as one exception. Its message is collected
            // so the temperature checks below still run.
            alarm.checkValidityForHigherThanOtherAxialValues(warning, "Alarm Threshold", "Warning Threshold", true, MAX_THRES_VIB_IPS, MIN_THRES_VIB_IPS);
        } catch (IllegalArgumentException e) {
            errors.add(e.getMessage());
        }
        if (!ITTNumberUtils.isValueHigherThanOtherValue(alarmTemperatureThresholdC, warningTemperatureThresholdC, true, false)) {
            errors.add("Temperature Alarm Threshold should be higher than the Temperature Warning Threshold");
        }
        // The ranges are checked even when the comparison above failed, so every broken rule is
        // reported together.
        checkOptionalRange(errors, alarmTemperatureThresholdC, MIN_TEMPERATURE_THRESHOLD_C, MAX_TEMPERATURE_THRESHOLD_C, "Temperature Alarm Threshold", " Celsius");
        checkOptionalRange(errors, warningTemperatureThresholdC, MIN_TEMPERATURE_THRESHOLD_C, MAX_TEMPERATURE_THRESHOLD_C, "Temperature Warning Threshold", " Celsius");
        throwIfAny(errors);

        // Alarm values go to the HIGH offsets and warning values to the LOW offsets.
        stageVibrationThreshold(alarm.getX(), THRES_VIB_X_HIGH_OFFSET);
        stageVibrationThreshold(alarm.getY(), THRES_VIB_Y_HIGH_OFFSET);
        stageVibrationThreshold(alarm.getZ(), THRES_VIB_Z_HIGH_OFFSET);
        stageVibrationThreshold(warning.getX(), THRES_VIB_X_LOW_OFFSET);
        stageVibrationThreshold(warning.getY(), THRES_VIB_Y_LOW_OFFSET);
        stageVibrationThreshold(warning.getZ(), THRES_VIB_Z_LOW_OFFSET);
        stageTemperature(alarmTemperatureThresholdC, THRES_TEMP_HIGH_OFFSET);
        stageTemperature(warningTemperatureThresholdC, THRES_TEMP_LOW_OFFSET);
    }

    private void stageVibrationThreshold(Double valueInIps, int offset) {
        int counts = valueInIps != null
                ? unitsManager().scaleiAlert3RMSToCounts(valueInIps, getDigitalAccelerometerRangeOption()).intValue()
                : ParserHelper.get2ByteMaxValue();
        stageUnsignedInt16(counts, offset);
    }

    private void stageTemperature(Double valueInCelsius, int offset) {
        int counts = valueInCelsius != null
                ? unitsManager().scaleiAlert3TemperatureFromCelsiusToCounts(valueInCelsius).intValue()
                : ParserHelper.get2ByteSignedMaxValue();
        stageUnsignedInt16(counts, offset);
    }

    public void setTemperatureOffsetInCelsius(double temperatureOffsetInCelsius) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        // The primitive argument is boxed and never null, so the range is always checked here.
        checkOptionalRange(errors, temperatureOffsetInCelsius, MIN_TEMPERATURE_OFFSET_THRESHOLD_C, MAX_TEMPERATURE_OFFSET_THRESHOLD_C, "Temperature Offset", " Celsius");
        throwIfAny(errors);
        stageTemperature(temperatureOffsetInCelsius, TEMPERATURE_OFFSET_OFFSET);
    }

    // Bands

    /**
     * Each band must start below where it stops, within its frequency limits. A null threshold
     * leaves that band's threshold unset.
     */
    public void setBandConfiguration(int startBand1InHz, int stopBand1InHz, Double band1ThresholdInIps, int startBand2InHz, int stopBand2InHz, Double band2ThresholdInG) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        // The int frequencies are boxed and never null, so every one is range-checked. The null
        // skip in checkOptionalRange only affects the two thresholds.
        checkOptionalRange(errors, (double) startBand1InHz, MIN_BAND_1_IN_HZ, MAX_BAND_1_IN_HZ, "Band 1 Start", " Hz");
        checkOptionalRange(errors, (double) stopBand1InHz, MIN_BAND_1_IN_HZ, MAX_BAND_1_IN_HZ, "Band 1 Stop", " Hz");
        checkOptionalRange(errors, (double) startBand2InHz, MIN_BAND_2_IN_HZ, MAX_BAND_2_IN_HZ, "Band 2 Start", " Hz");
        checkOptionalRange(errors, (double) stopBand2InHz, MIN_BAND_2_IN_HZ, MAX_BAND_2_IN_HZ, "Band 2 Stop", " Hz");
        // Equal start and stop, such as 10 and 10, are rejected.
        if (startBand1InHz >= stopBand1InHz) {
            errors.add("Band 1 Start should be lower than Band 1 Stop");
        }
        if (startBand2InHz >= stopBand2InHz) {
            errors.add("Band 2 Start should be lower than Band 2 Stop");
        }
        checkOptionalRange(errors, band1ThresholdInIps, MIN_BAND_1_VELOCITY_THRESHOLD_IPS, MAX_BAND_1_VELOCITY_THRESHOLD_IPS, "Band 1 Threshold", " Inches per second");
        checkOptionalRange(errors, band2ThresholdInG, MIN_BAND_2_ACCELERATION_THRESHOLD_G, MAX_BAND_2_ACCELERATION_THRESHOLD_G, "Band 2 Threshold", " G");
        throwIfAny(errors);

        // Frequencies are staged as raw Hz without unit scaling. Only the two thresholds go
        // through UnitsManager.
        stageUnsignedInt16(startBand1InHz, START_BAND1_OFFSET);
        stageUnsignedInt16(stopBand1InHz, STOP_BAND1_OFFSET);
        stageVibrationThreshold(band1ThresholdInIps, BAND_1_THRESHOLD_OFFSET);
        stageUnsignedInt16(startBand2InHz, START_BAND2_OFFSET);
        stageUnsignedInt16(stopBand2InHz, STOP_BAND2_OFFSET);
        stageUnsignedInt16(band2ThresholdInG != null
                ? unitsManager().scaleiAlert3GToCounts(band2ThresholdInG, getDigitalAccelerometerRangeOption()).intValue()
                : ParserHelper.get2ByteMaxValue(), BAND_2_THRESHOLD_OFFSET);
    }

    // Running detection

    public void setRunMinInG(Double runMinInG) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        // Null must be reported here because checkOptionalRange skips nulls. The unboxing at
        // staging would otherwise fail.
        if (runMinInG == null) {
            errors.add("Smart Trend Threshold should be set");
        } else {
            checkOptionalRange(errors, runMinInG, MIN_SMART_TREND_THRESHOLD_IN_G, MAX_SMART_TREND_THRESHOLD_IN_G, "Smart Trend Threshold", " G");
        }
        throwIfAny(errors);
        stageUnsignedInt16(unitsManager().scaleiAlert3GToCounts(runMinInG, getDigitalAccelerometerRangeOption()).intValue(), RUN_MIN_OFFSET);
    }

    public void setRunningThreshold(Double runningThresholdInCounts) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        if (runningThresholdInCounts == null) {
            errors.add("Running Threshold should be set");
        } else {
            checkOptionalRange(errors, runningThresholdInCounts, MIN_RUNNING_THRESHOLD_IN_COUNTS, MAX_RUNNING_THRESHOLD_IN_COUNTS, "Running Threshold", " counts");
        }
        throwIfAny(errors);
        // intValue truncates, so 100.7 counts is staged as 100. This writes the same offset as the
        // percentage setter, so whichever runs last wins.
        stageUnsignedInt16(runningThresholdInCounts.intValue(), RUNNING_THRESHOLD_OFFSET);
    }

    public void setRunningThresholdSensitivityPercentage(Double percentage) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();
        if (percentage == null) {
            errors.add("Running Threshold Sensitivity should be set");
        } else {
            checkOptionalRange(errors, percentage, MIN_RUNNING_THRESHOLD_IN_PERCENTAGE, MAX_RUNNING_THRESHOLD_IN_PERCENTAGE, "Running Threshold Sensitivity", " percent");
        }
        throwIfAny(errors);
        stageUnsignedInt16(unitsManager().scaleiAlert3RunningThresholdFromPercentageToCounts(percentage).intValue(), RUNNING_THRESHOLD_OFFSET);
    }

    // Notifications

    /**
     * Only the sizes the sensor proposes for an MTU, for trends or for the acceleration stream.
     */
    public void setNotificationPacketSize(int notificationPacketSize) throws IllegalArgumentException {
        // A size is accepted if either inherited list contains it.
        if (!allowedNotificationPacketSizes.contains(notificationPacketSize)
                && !allowedNotificationPacketSizesForAccelerationStream.contains(notificationPacketSize)) {
            throw new IllegalArgumentException("Notification packet size " + notificationPacketSize + " is not supported");
        }
        stageUnsignedInt16(notificationPacketSize, NOTIFICATION_PACKET_SIZE_OFFSET);
    }

    // Staging

    private static boolean isInRange(double value, Double min, Double max) {
        // Both bounds are inclusive. NaN fails both comparisons and is therefore rejected.
        return value >= min && value <= max;
    }

    private static void checkOptionalRange(List<String> errors, Double value, Double min, Double max, String name, String unit) {
        // A null value passes, so callers that require a value check for null themselves.
        if (value != null && !isInRange(value, min, max)) {
            errors.add(name + " should be between " + min + " and " + max + unit);
        }
    }

    private static void throwIfAny(List<String> errors) {
        if (!errors.isEmpty()) {
            // Messages are joined with newlines into a single exception.
            throw new IllegalArgumentException(ITTStringUtils.joinStringList("\n", errors));
        }
    }

    /**
     * Little-endian; the same two bytes serve signed values.
     */
    private void stageUnsignedInt16(int value, int offset) {
        // The cast keeps the low 16 bits. For example, 65535 becomes bytes FF FF and 1000 becomes
        // E8 03.
        stageBytes(ParserHelper.encodeLittleEndian16Bit((short) value), offset);
    }

    private void stageBytes(byte[] bytes, int offset) {
        // Boxed bytes fill only their own slots, and a later staging at the same offset overwrites
        // earlier values.
        System.arraycopy(ParserHelper.toObjects(bytes), 0, byteRecordDataToWrite, offset, bytes.length);
    }

    /**
     * The copy keeps the record, packet and date but nothing staged and no last valid structure.
     */
    @Override
    public Object clone() {
        // The cloned recordData also becomes the copy's originalRecordData, so the copy can build
        // its bytes without a last valid structure.
        return ITTiAlert3MutableSystemStructure.recordWithData(recordData == null ? null : recordData.clone(),
                packetInterface != null ? (ITTiAlert3AdvertisingPacketInterface) packetInterface.clone() : null,
                currentDate != null ? (Date) currentDate.clone() : null);
    }
}
