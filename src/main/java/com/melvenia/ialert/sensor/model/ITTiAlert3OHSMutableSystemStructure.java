/*
 * Builds an editable OHS system record: oil level, relative humidity, oil temperature and oil
 * dielectric thresholds are written into the first 16 bytes of the record, and static getters
 * return the default values and allowed ranges for them. Each public setter checks its whole group
 * of thresholds and gathers every failure into one IllegalArgumentException. Only when all checks
 * pass does it hand the values to private setters, which turn them into counts and store them at
 * fixed byte offsets through the shared integer writers. Written positions are tracked in
 * byteRecordDataToWrite, and getRecordData fills every other position from the last valid system
 * structure, which therefore has to be set before the record is read.
 */
package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ITTiAlert3OHSMutableSystemStructure extends ITTiAlert3OHSSystemStructure {

    /**
     * Oil level defaults, in percent, run low alarm 40 < low warning 60 < high warning 140 < high
     * alarm 160, which is the ordering setOilLevelThresholds demands, and all lie inside the 1 to
     * 200 range below.
     */
    private static final Double DEFAULT_LOW_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE = 40.0;
    private static final Double DEFAULT_LOW_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE = 60D;
    private static final Double DEFAULT_HIGH_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE = 140D;
    private static final Double DEFAULT_HIGH_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE = 160D;

    /**
     * Relative humidity defaults keep warning 75 below alarm 85, both inside the 0 to 100 percent
     * range.
     */
    private static final Double DEFAULT_RH_ALARM_THRESHOLD_IN_PERCENTAGE = 85.0D;
    private static final Double DEFAULT_RH_WARNING_THRESHOLD_IN_PERCENTAGE = 75.0D;

    /**
     * Oil temperature defaults in Celsius keep warning 70 below alarm 80, inside the -20 to 110
     * range.
     */
    private static final Double DEFAULT_OIL_TEMPERATURE_ALARM_THRESHOLD_C = 80D;
    private static final Double DEFAULT_OIL_TEMPERATURE_WARNING_THRESHOLD_C = 70D;

    /**
     * Both dielectric defaults are null, so their getters return null. The dielectric setters
     * store a null as ParserHelper.get2ByteMaxValue() rather than a scaled count.
     */
    private static final Double DEFAULT_OIL_DIELECTRIC_ALARM_THRESHOLD = null;
    private static final Double DEFAULT_OIL_DIELECTRIC_WARNING_THRESHOLD = null;

    /**
     * These bounds feed the range checks in the public setters. The single oil level range applies
     * to all four oil level thresholds, low and high alike.
     */
    private static final Double MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE = 200D;
    private static final Double MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE = 1.0;

    private static final Double MAX_RH_THRESHOLD_IN_PERCENTAGE = 100D;
    private static final Double MIN_RH_THRESHOLD_IN_PERCENTAGE = 0D;

    private static final Double MAX_OIL_TEMPERATURE_THRESHOLD_C = 110D;
    private static final Double MIN_OIL_TEMPERATURE_THRESHOLD_C = -20D;

    private static final Double MAX_OIL_DIELECTRIC_THRESHOLD = 8.0;
    /**
     * The dielectric minimum reuses the oil level minimum, so it equals 1.0 and follows any change
     * made to that constant.
     */
    private static final Double MIN_OIL_DIELECTRIC_THRESHOLD = MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE;

    /**
     * The static getters from here down to the factories return the constants above unchanged, so
     * code outside the class reads the same defaults and bounds the setters apply.
     */
    public static Double getDefaultLowOilLevelAlarmThresholdInPercentage() {
        return DEFAULT_LOW_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getDefaultLowOilLevelWarningThresholdInPercentage() {
        return DEFAULT_LOW_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getDefaultHighOilLevelWarningThresholdInPercentage() {
        return DEFAULT_HIGH_OIL_LEVEL_WARNING_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getDefaultHighOilLevelAlarmThresholdInPercentage() {
        return DEFAULT_HIGH_OIL_LEVEL_ALARM_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getDefaultRHAlarmThresholdInPercentage() {
        return DEFAULT_RH_ALARM_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getDefaultRHWarningThresholdInPercentage() {
        return DEFAULT_RH_WARNING_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getDefaultOilTemperatureAlarmThresholdC() {
        return DEFAULT_OIL_TEMPERATURE_ALARM_THRESHOLD_C;
    }

    public static Double getDefaultOilTemperatureWarningThresholdC() {
        return DEFAULT_OIL_TEMPERATURE_WARNING_THRESHOLD_C;
    }

    public static Double getDefaultOilDielectricAlarmThreshold() {
        return DEFAULT_OIL_DIELECTRIC_ALARM_THRESHOLD;
    }

    public static Double getDefaultOilDielectricWarningThreshold() {
        return DEFAULT_OIL_DIELECTRIC_WARNING_THRESHOLD;
    }

    public static Double getMaxOilLevelThresholdInPercentage() {
        return MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMinOilLevelThresholdInPercentage() {
        return MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMaxRHThresholdInPercentage() {
        return MAX_RH_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMinRHThresholdInPercentage() {
        return MIN_RH_THRESHOLD_IN_PERCENTAGE;
    }

    public static Double getMaxOilTemperatureThresholdC() {
        return MAX_OIL_TEMPERATURE_THRESHOLD_C;
    }

    public static Double getMinOilTemperatureThresholdC() {
        return MIN_OIL_TEMPERATURE_THRESHOLD_C;
    }

    public static Double getMaxOilDielectricThreshold() {
        return MAX_OIL_DIELECTRIC_THRESHOLD;
    }

    public static Double getMinOilDielectricThreshold() {
        return MIN_OIL_DIELECTRIC_THRESHOLD;
    }

    /**
     * Creates a record from received bytes, a packet and a date. The bytes go in through
     * setRecordData, but getRecordData rebuilds the record only from bytes written by this class's
     * setters and from the last valid structure.
     */
    public static ITTiAlert3OHSMutableSystemStructure recordWithData(byte[] recordData, ITTiAlert3AdvertisingPacketInterface packet, Date date) {
        ITTiAlert3OHSMutableSystemStructure ohsMutableSystemStuct = new ITTiAlert3OHSMutableSystemStructure(packet);
        ohsMutableSystemStuct.setRecordData(recordData);
        ohsMutableSystemStuct.setPacketInterface(packet);
        ohsMutableSystemStuct.setCurrentDate(date);
        return ohsMutableSystemStuct;
    }

    /**
     * Creates a record with only the packet set; no record data or date is assigned here.
     */
    public static ITTiAlert3OHSMutableSystemStructure recordWithPacket(ITTiAlert3AdvertisingPacketInterface packet) {
        ITTiAlert3OHSMutableSystemStructure ohsMutableSystemStuct = new ITTiAlert3OHSMutableSystemStructure(packet);
        ohsMutableSystemStuct.setPacketInterface(packet);
        return ohsMutableSystemStuct;
    }

    /**
     * Holds bytes written by the threshold setters, one Byte per record position. A null entry
     * means the position was never written, and getRecordData then takes that byte from
     * lastValidSystemStructure instead.
     */
    private Byte[] byteRecordDataToWrite = new Byte[getOHSSystemStructureDataLength()];
    /**
     * Scratch buffer that getRecordData fills with the merge of written and last valid bytes. It
     * is reused on every call and overwritten at every position.
     */
    private Byte[] byteRecordDataToWriteUsingLastValidSystemStructure = new Byte[getOHSSystemStructureDataLength()];
    /**
     * Supplies every byte not written here. It must be non-null before getRecordData runs unless
     * every position has been written, or reading it throws NullPointerException.
     */
    private ITTiAlert3OHSSystemStructure lastValidSystemStructure;

    /**
     * Package-private, so code outside the package gets instances from the static factories. Both
     * buffers start with every position null, meaning nothing has been written yet.
     */
    ITTiAlert3OHSMutableSystemStructure(ITTiAlert3AdvertisingPacketInterface packet) {
        super();
        setPacketInterface(packet);
        for (int i = 0; i < getOHSSystemStructureDataLength(); ++i) {
            byteRecordDataToWrite[i] = null;
            byteRecordDataToWriteUsingLastValidSystemStructure[i] = null;
        }
    }

    /**
     * Stored by reference. getRecordData reads this structure's record data each time it is
     * called, so this must be set before the record is read.
     */
    public void setLastValidSystemStructure(ITTiAlert3OHSSystemStructure lastValidStructure) {
        lastValidSystemStructure = lastValidStructure;
    }

    /**
     * Bytes that were not explicitly written are taken from the last valid system structure.
     */
    @Override
    public byte[] getRecordData() {
        // Both clear methods run before the merge on every read, so getRecordData changes state as
        // well as returning bytes.
        clearOhsFlags();
        clearOhsDiagnosticsFlags();

        // Merges position by position: a written byte wins, otherwise the byte at the same index
        // of the last valid structure is used. Example: after only setOilLevelThresholds,
        // positions 0 to 3 come from this object and every other position comes from
        // lastValidSystemStructure.
        for (int i = 0; i < getOHSSystemStructureDataLength(); ++i) {
            if (byteRecordDataToWrite[i] != null) {
                byteRecordDataToWriteUsingLastValidSystemStructure[i] = byteRecordDataToWrite[i];
            } else {
                // The last valid record is indexed with the same i, so it must hold at least
                // getOHSSystemStructureDataLength() bytes or indexing throws.
                byteRecordDataToWriteUsingLastValidSystemStructure[i] = lastValidSystemStructure.getRecordData()[i];
            }
        }
        // The merged result replaces recordData. After this call the field holds the full merged
        // record, not just the bytes the setters last stored there.
        recordData = ParserHelper.toPrimitives(byteRecordDataToWriteUsingLastValidSystemStructure);

        return recordData;
    }

    /**
     * NOTE: low oil level warning threshold should be larger than low oil level alarm threshold
     * NOTE: high oil level alarm threshold should be larger than high oil level warning threshold
     */
    public void setOilLevelThresholds(Double oilLevelAlarmThresholdLower, Double oilLevelWarningThresholdLower, Double oilLevelAlarmThresholdUpper, Double oilLevelWarningThresholdUpper) throws IllegalArgumentException {
        // Every check is evaluated before any error is reported, so one exception lists all
        // problems with the four values. Nothing is written unless every check passes, so a
        // rejected call leaves earlier thresholds in place.
        final List<String> errors = new ArrayList<>();

        // The order checks pass false as the last flag to isValueHigherThanOtherValue, while the
        // bound checks below pass true. The two pairs compared here are low warning over low alarm
        // and high alarm over high warning.
        boolean isLowerWarningHigherThanLowerAlarm = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelWarningThresholdLower, oilLevelAlarmThresholdLower, true, false);

        boolean isUpperAlarmHigherThanUpperWarning = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelAlarmThresholdUpper, oilLevelWarningThresholdUpper, true, false);

        // Both low thresholds here, and both high ones below, are held to the same 1 to 200
        // percent range. The checks against the maximum put the bound first, and the checks
        // against the minimum put it second.
        boolean isMaxLowerAlarmThresholdHigherThanLowerAlarm = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, oilLevelAlarmThresholdLower, true, true);
        boolean isMaxLowerAlarmThresholdHigherThanLowerWarning = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, oilLevelWarningThresholdLower, true, true);

        boolean isLowerAlarmThresholdHigherThanMinLowerAlarm = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelAlarmThresholdLower, MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, true, true);
        boolean isLowerWarningThresholdHigherThanMinLowerWarning = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelWarningThresholdLower, MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, true, true);

        boolean isMaxUpperAlarmThresholdHigherThanUpperAlarmThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, oilLevelAlarmThresholdUpper, true, true);
        boolean isMaxUpperAlarmThresholdHigherThanUpperWarningThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, oilLevelWarningThresholdUpper, true, true);

        boolean isUpperAlarmThresholdHigherThanMinUpperAlarmThreshold = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelAlarmThresholdUpper, MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, true, true);
        boolean isUpperWarningThresholdHigherThanMinUpperWarningThreshold = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelWarningThresholdUpper, MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE, true, true);

        // Compares the inner edges of the two bands. The high warning, or the high alarm when the
        // warning is null, is checked against the low warning, or the low alarm when that is null.
        // Example: low alarm 40, low warning null and high warning 140 compares 140 with 40.
        boolean isUpperThresholdHigherThanLowerThreshold = ITTNumberUtils.isValueHigherThanOtherValue(oilLevelWarningThresholdUpper != null ? oilLevelWarningThresholdUpper : oilLevelAlarmThresholdUpper, oilLevelWarningThresholdLower != null ? oilLevelWarningThresholdLower : oilLevelAlarmThresholdLower, true, false);

        if (!isLowerWarningHigherThanLowerAlarm) {
            errors.add("Low Oil level Warning Threshold should be higher than the Low Oil level Alarm Threshold");
        }

        if (!isUpperAlarmHigherThanUpperWarning) {
            errors.add("High Oil level Alarm Threshold should be higher than the High Oil level Warning Threshold");
        }

        if (!isMaxLowerAlarmThresholdHigherThanLowerAlarm) {
            errors.add("Maximum Low Oil Level Alarm Value is: " + (MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isMaxLowerAlarmThresholdHigherThanLowerWarning) {
            errors.add("Maximum Low Oil Level Warning Value is: " + (MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isLowerAlarmThresholdHigherThanMinLowerAlarm) {
            errors.add("Minimum Low Oil Level Alarm Value is: " + (MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isLowerWarningThresholdHigherThanMinLowerWarning) {
            errors.add("Minimum Low Oil Level Warning Value is: " + (MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isMaxUpperAlarmThresholdHigherThanUpperAlarmThreshold) {
            errors.add("Maximum High Oil Level Alarm Value is: " + (MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isMaxUpperAlarmThresholdHigherThanUpperWarningThreshold) {
            errors.add("Maximum High Oil Level Warning Value is: " + (MAX_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isUpperAlarmThresholdHigherThanMinUpperAlarmThreshold) {
            errors.add("Minimum High Oil Level Alarm Value is: " + (MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isUpperWarningThresholdHigherThanMinUpperWarningThreshold) {
            errors.add("Minimum High Oil Level Warning Value is: " + (MIN_OIL_LEVEL_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isUpperThresholdHigherThanLowerThreshold) {
            errors.add("High Oil level Alarm/Warning Thresholds should be higher than the Low Oil level Alarm/Warning Thresholds");
        }

        if (!errors.isEmpty()) {
            // Messages are joined with newlines into a single IllegalArgumentException, in the
            // order the checks appear above.
            throw new IllegalArgumentException(ITTStringUtils.joinStringList("\n", errors));
        }

        // Reached only when every check has passed. Each call writes its own byte, at offsets 0 to
        // 3 in the order low alarm, low warning, high warning, high alarm.
        setLowOilLevelAlarmThreshold(oilLevelAlarmThresholdLower);
        setLowOilLevelWarningThreshold(oilLevelWarningThresholdLower);
        setHighOilLevelWarningThreshold(oilLevelWarningThresholdUpper);
        setHighOilLevelAlarmThreshold(oilLevelAlarmThresholdUpper);
    }

    private void setLowOilLevelAlarmThreshold(Double value) {
        // shortValue drops the fraction, then byteValue keeps the low 8 bits. Example: 40.7
        // becomes 40, and 160.0 becomes short 160, then byte -96, whose bits 0xA0 read unsigned as
        // 160. A null threshold writes ParserHelper.get1ByteMinValue() instead.
        final Short counts = value != null ? value.shortValue() : ParserHelper.get1ByteMinValue();
        setUnsignedInt8ValueWithOffset(counts.byteValue(), 0);
    }

    private void setLowOilLevelWarningThreshold(Double value) {
        final Short counts = value != null ? value.shortValue() : ParserHelper.get1ByteMinValue();
        setUnsignedInt8ValueWithOffset(counts.byteValue(), 1);
    }

    private void setHighOilLevelWarningThreshold(Double value) {
        // High thresholds use the same narrowing as the low ones but write
        // ParserHelper.get1ByteMaxValue() for null. The largest allowed value, 200, narrows to
        // byte -56 with bits 0xC8.
        final Short counts = value != null ? value.shortValue() : ParserHelper.get1ByteMaxValue();
        setUnsignedInt8ValueWithOffset(counts.byteValue(), 2);
    }

    private void setHighOilLevelAlarmThreshold(Double value) {
        final Short counts = value != null ? value.shortValue() : ParserHelper.get1ByteMaxValue();
        setUnsignedInt8ValueWithOffset(counts.byteValue(), 3);
    }

    /**
     * NOTE: relative humidity warning threshold should be lower than the relative humidity alarm threshold, the two thresholds are an upper range
     */
    public void setRHThresholds(Double relativeumidityAlarmThreshold, Double relativeHumidityWarningThreshold) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();

        // Follows the oil level pattern: an order check with flags true, false, then bound checks
        // against 0 and 100 percent with true, true. All checks run before any error is raised.
        boolean isAlarmHigherThanWarning = ITTNumberUtils.isValueHigherThanOtherValue(relativeumidityAlarmThreshold, relativeHumidityWarningThreshold, true, false);

        boolean isMaxRelativeHumidityAlarmThresholdHigherThanAlarmThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_RH_THRESHOLD_IN_PERCENTAGE, relativeumidityAlarmThreshold, true, true);
        boolean isMaxRelativeHumidityAlarmThresholdHigherThanWarningThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_RH_THRESHOLD_IN_PERCENTAGE, relativeHumidityWarningThreshold, true, true);

        boolean isRelativeHumidityAlarmThresholdHigherThanMinAlarmThreshold = ITTNumberUtils.isValueHigherThanOtherValue(relativeumidityAlarmThreshold, MIN_RH_THRESHOLD_IN_PERCENTAGE, true, true);
        boolean isRelativeHumidityWarningThresholdHigherThanMinWarningThreshold = ITTNumberUtils.isValueHigherThanOtherValue(relativeHumidityWarningThreshold, MIN_RH_THRESHOLD_IN_PERCENTAGE, true, true);

        if (!isAlarmHigherThanWarning) {
            errors.add("Relative Humidity Alarm Threshold should be higher than the Relative Humidity Warning Threshold");
        }

        if (!isMaxRelativeHumidityAlarmThresholdHigherThanAlarmThreshold) {
            errors.add("Maximum Relative Humidity Alarm Value is: " + (MAX_RH_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isMaxRelativeHumidityAlarmThresholdHigherThanWarningThreshold) {
            errors.add("Maximum Relative Humidity Warning Value is: " + (MAX_RH_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isRelativeHumidityAlarmThresholdHigherThanMinAlarmThreshold) {
            errors.add("Minimum Relative Humidity Alarm Value is: " + (MIN_RH_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!isRelativeHumidityWarningThresholdHigherThanMinWarningThreshold) {
            errors.add("Minimum Relative Humidity Warning Value is: " + (MIN_RH_THRESHOLD_IN_PERCENTAGE + " percent"));
        }

        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(ITTStringUtils.joinStringList("\n", errors));
        }

        setRHAlarmThreshold(relativeumidityAlarmThreshold);
        setRHWarningThreshold(relativeHumidityWarningThreshold);
    }

    private void setRHAlarmThreshold(Double value) {
        // The units manager scales the percentage to counts, intValue truncates the result, and
        // shortValue narrows it to 16 bits for bytes 4 and 5. A null writes
        // ParserHelper.get2ByteMaxValue() instead.
        final Integer counts = value != null ? unitsManager().scaleOHSOilWaterContentFromPercentageToCounts(value).intValue() : ParserHelper.get2ByteMaxValue();
        setUnsignedInt16ValueWithOffset(counts.shortValue(), 4);
    }

    private void setRHWarningThreshold(Double value) {
        // Same conversion as the alarm threshold, stored in bytes 6 and 7.
        final Integer counts = value != null ? unitsManager().scaleOHSOilWaterContentFromPercentageToCounts(value).intValue() : ParserHelper.get2ByteMaxValue();
        setUnsignedInt16ValueWithOffset(counts.shortValue(), 6);
    }

    /**
     * NOTE: oil temperature warning threshold should be lower than the oil temperature alarm threshold
     */
    public void setOilTemperatureThresholds(Double oilTemperatureAlarmThresholdC, Double oilTemperatureWarningThresholdC) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();

        // Temperature checks follow the same order and bound pattern, against -20 and 110 Celsius.
        boolean isAlarmHigherThanWarning = ITTNumberUtils.isValueHigherThanOtherValue(oilTemperatureAlarmThresholdC, oilTemperatureWarningThresholdC, true, false);

        boolean isMaxTemperatureHigherThanAlarmThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_TEMPERATURE_THRESHOLD_C, oilTemperatureAlarmThresholdC, true, true);
        boolean isMaxTemperatureHigherThanWarningThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_TEMPERATURE_THRESHOLD_C, oilTemperatureWarningThresholdC, true, true);

        boolean isTemperatureHigherThanMinTemperature = ITTNumberUtils.isValueHigherThanOtherValue(oilTemperatureAlarmThresholdC, MIN_OIL_TEMPERATURE_THRESHOLD_C, true, true);
        boolean isTemperatureHigherThanMinTemperatureWarning = ITTNumberUtils.isValueHigherThanOtherValue(oilTemperatureWarningThresholdC, MIN_OIL_TEMPERATURE_THRESHOLD_C, true, true);

        if (!isAlarmHigherThanWarning) {
            errors.add("Oil Temperature Alarm Threshold should be higher than the Oil Temperature Warning Threshold");
        }

        if (!isMaxTemperatureHigherThanAlarmThreshold) {
            errors.add("Maximum Oil Temperature Alarm Value is: " + MAX_OIL_TEMPERATURE_THRESHOLD_C + " Celsius");
        }

        if (!isMaxTemperatureHigherThanWarningThreshold) {
            errors.add("Maximum Oil Temperature Warning Value is: " + MAX_OIL_TEMPERATURE_THRESHOLD_C + " Celsius");
        }

        if (!isTemperatureHigherThanMinTemperature) {
            errors.add("Minimum Oil Temperature Alarm Value is: " + MIN_OIL_TEMPERATURE_THRESHOLD_C + " Celsius");
        }

        if (!isTemperatureHigherThanMinTemperatureWarning) {
            errors.add("Minimum Oil Temperature Warning Value is: " + MIN_OIL_TEMPERATURE_THRESHOLD_C + " Celsius");
        }

        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(ITTStringUtils.joinStringList("\n", errors));
        }

        setOilTemperatureAlarmThreshold(oilTemperatureAlarmThresholdC);
        setOilTemperatureWarningThreshold(oilTemperatureWarningThresholdC);
    }

    private void setOilTemperatureAlarmThreshold(Double value) {
        // Celsius is scaled to counts, truncated by intValue and narrowed to a short, so a
        // negative count keeps its two's-complement bits. The value goes in bytes 8 and 9, and a
        // null writes ParserHelper.get2ByteSignedMaxValue().
        final Integer counts = value != null ? unitsManager().scaleOHSOilTemperatureFromCelsiusToCounts(value).intValue() : ParserHelper.get2ByteSignedMaxValue();
        setSignedInt16ValueWithOffset(counts.shortValue(), 8);
    }

    private void setOilTemperatureWarningThreshold(Double value) {
        // The warning temperature uses the same conversion, into bytes 10 and 11.
        final Integer counts = value != null ? unitsManager().scaleOHSOilTemperatureFromCelsiusToCounts(value).intValue() : ParserHelper.get2ByteSignedMaxValue();
        setSignedInt16ValueWithOffset(counts.shortValue(), 10);
    }

    /**
     * NOTE: oil dielectric warning threshold should be lower than the oil dielectric alarm threshold
     */
    public void setOilDielectricThresholds(Double oilDielectricAlarmThreshold, Double oilDielectricWarningThreshold) throws IllegalArgumentException {
        final List<String> errors = new ArrayList<>();

        // Dielectric checks use the bounds 1.0 and 8.0 with the same flag pattern as the other
        // groups. Unlike theirs, these messages carry no unit.
        boolean isAlarmHigherThanWarning = ITTNumberUtils.isValueHigherThanOtherValue(oilDielectricAlarmThreshold, oilDielectricWarningThreshold, true, false);

        boolean isMaxDielectricHigherThanAlarmThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_DIELECTRIC_THRESHOLD, oilDielectricAlarmThreshold, true, true);
        boolean isMaxDielectricHigherThanWarningThreshold = ITTNumberUtils.isValueHigherThanOtherValue(MAX_OIL_DIELECTRIC_THRESHOLD, oilDielectricWarningThreshold, true, true);

        boolean isDielectricHigherThanMinDielectric = ITTNumberUtils.isValueHigherThanOtherValue(oilDielectricAlarmThreshold, MIN_OIL_DIELECTRIC_THRESHOLD, true, true);
        boolean isDielectricHigherThanMinDielectricWarning = ITTNumberUtils.isValueHigherThanOtherValue(oilDielectricWarningThreshold, MIN_OIL_DIELECTRIC_THRESHOLD, true, true);

        if (!isAlarmHigherThanWarning) {
            errors.add("Oil dielectric Alarm Threshold should be higher than the Oil dielectric Warning Threshold");
        }

        if (!isMaxDielectricHigherThanAlarmThreshold) {
            errors.add("Maximum Oil dielectric Alarm Value is: " + MAX_OIL_DIELECTRIC_THRESHOLD);
        }

        if (!isMaxDielectricHigherThanWarningThreshold) {
            errors.add("Maximum Oil dielectric Warning Value is: " + MAX_OIL_DIELECTRIC_THRESHOLD);
        }

        if (!isDielectricHigherThanMinDielectric) {
            errors.add("Minimum Oil dielectric Alarm Value is: " + MIN_OIL_DIELECTRIC_THRESHOLD);
        }

        if (!isDielectricHigherThanMinDielectricWarning) {
            errors.add("Minimum Oil dielectric Warning Value is: " + MIN_OIL_DIELECTRIC_THRESHOLD);
        }

        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(ITTStringUtils.joinStringList("\n", errors));
        }

        setOilDielectricAlarmThreshold(oilDielectricAlarmThreshold);
        setOilDielectricWarningThreshold(oilDielectricWarningThreshold);
    }

    private void setOilDielectricAlarmThreshold(Double value) {
        // The dielectric value is scaled to counts and narrowed to 16 bits, into bytes 12 and 13.
        // A null writes ParserHelper.get2ByteMaxValue().
        final Integer counts = value != null ? unitsManager().scaleOHSOilDielectricToCounts(value).intValue() : ParserHelper.get2ByteMaxValue();
        setUnsignedInt16ValueWithOffset(counts.shortValue(), 12);
    }

    private void setOilDielectricWarningThreshold(Double value) {
        // Same conversion as the alarm threshold, into bytes 14 and 15.
        final Integer counts = value != null ? unitsManager().scaleOHSOilDielectricToCounts(value).intValue() : ParserHelper.get2ByteMaxValue();
        setUnsignedInt16ValueWithOffset(counts.shortValue(), 14);
    }

    /**
     * Shared writer: it encodes the value, boxes the bytes with toObjects so those positions
     * become non-null, copies them into byteRecordDataToWrite at offset, then refreshes
     * recordData. The number of bytes copied is the encoded array's length, and offset plus that
     * length must fit the buffer or System.arraycopy throws.
     */
    private void setUnsignedInt8ValueWithOffset(byte dataValue, int offset) {

        byte[] tempSoftwareVersion = ParserHelper.encodeLittleEndian8Bit(dataValue);

        System.arraycopy(ParserHelper.toObjects(tempSoftwareVersion), 0, byteRecordDataToWrite, offset, tempSoftwareVersion.length);

        // At this point recordData is built from a source whose unwritten positions are still
        // null. getRecordData later replaces it with the merged record.
        recordData = ParserHelper.toPrimitives(byteRecordDataToWrite);
    }

    /**
     * Two-byte variant of the writer above. A count above 32767 that shortValue turned negative
     * still carries its original low 16 bits, for example 40000 becomes -25536 with bits 0x9C40.
     */
    private void setUnsignedInt16ValueWithOffset(short dataValue, int offset) {
        byte[] tempSoftwareVersion = ParserHelper.encodeLittleEndian16Bit(dataValue);

        System.arraycopy(ParserHelper.toObjects(tempSoftwareVersion), 0, byteRecordDataToWrite, offset, tempSoftwareVersion.length);

        recordData = ParserHelper.toPrimitives(byteRecordDataToWrite);
    }

    /**
     * Four-byte variant of the same writer.
     */
    private void setUnsignedInt32ValueWithOffset(int dataValue, int offset) {
        byte[] timeInSeconds = ParserHelper.encodeLittleEndian32Bit(dataValue);

        System.arraycopy(ParserHelper.toObjects(timeInSeconds), 0, byteRecordDataToWrite, offset, timeInSeconds.length);

        recordData = ParserHelper.toPrimitives(byteRecordDataToWrite);
    }

    /**
     * Body matches setUnsignedInt16ValueWithOffset. Signedness lies only in how callers computed
     * the short and which null sentinel they chose.
     */
    private void setSignedInt16ValueWithOffset(short dataValue, int offset) {
        byte[] tempSoftwareVersion = ParserHelper.encodeLittleEndian16Bit(dataValue);

        System.arraycopy(ParserHelper.toObjects(tempSoftwareVersion), 0, byteRecordDataToWrite, offset, tempSoftwareVersion.length);

        recordData = ParserHelper.toPrimitives(byteRecordDataToWrite);
    }

    @Override
    public Object clone() {
        // The copy gets cloned record bytes, packet and date, but fresh write buffers and no last
        // valid structure. Earlier threshold writes are therefore not tracked as written in the
        // copy, and setLastValidSystemStructure must be called on it before getRecordData.
        return ITTiAlert3OHSMutableSystemStructure.recordWithData(recordData == null ? null : recordData.clone(), packetInterface != null ? (ITTiAlert3AdvertisingPacketInterface) packetInterface.clone() : null, currentDate != null ? (Date) currentDate.clone() : null);
    }
}
