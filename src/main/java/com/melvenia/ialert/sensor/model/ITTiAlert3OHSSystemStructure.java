/*
 * Decodes a fixed 28-byte OHS record into alarm and warning thresholds, current oil and board
 * readings, and two flag sets. recordWithData builds an instance by copying the first 28 bytes of
 * its input. When the input has more bytes, it reads the 4 bytes after the record as a
 * little-endian RSSI and stores it on the packet interface, and getRecordAndExtraInfoData rebuilds
 * that longer layout. Each getter decodes its field from a fixed offset on first use and caches
 * it. Scaled values pass through a new UnitsManager bound to packetInterface, so packetInterface
 * must be set before any scaled getter runs.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class ITTiAlert3OHSSystemStructure extends ITTiAlert3ResponseRecord {

    /**
     * Offsets are byte positions in recordData: 1-byte fields take one slot and 2-byte fields take
     * two, for example RH alarm at 4-5 and RH warning at 6-7. The diagnostics flags at 26 are read
     * as a single byte, so byte 27 is not decoded here.
     */
    static final int LOW_OIL_LEVEL_ALARM_THRESHOLD_OFFSET = 0;
    static final int LOW_OIL_LEVEL_WARNING_THRESHOLD_OFFSET = 1;
    static final int HIGH_OIL_LEVEL_WARNING_THRESHOLD_OFFSET = 2;
    static final int HIGH_OIL_LEVEL_ALARM_THRESHOLD_OFFSET = 3;
    static final int RH_ALARM_THRESHOLD_OFFSET = 4;
    static final int RH_WARNING_THRESHOLD_OFFSET = 6;
    static final int OIL_TEMPERATURE_ALARM_THRESHOLD_OFFSET = 8;
    static final int OIL_TEMPERATURE_WARNING_THRESHOLD_OFFSET = 10;
    static final int OIL_DIELECTRIC_ALARM_THRESHOLD_OFFSET = 12;
    static final int OIL_DIELECTRIC_WARNING_THRESHOLD_OFFSET = 14;
    static final int OHS_ALARM_WARNING_FLAGS_OFFSET = 16;
    static final int OIL_LEVEL_OFFSET = 17;
    static final int OIL_WATER_CONTENT_OFFSET = 18;
    static final int OIL_TEMPERATURE_OFFSET = 20;
    static final int OIL_DIELECTRIC_OFFSET = 22;
    static final int OHS_BOARD_TEMPERATURE_OFFSET = 24;
    static final int OHS_DIAGNOSTICS_FLAGS_OFFSET = 26;
    static final int OHS_SYSTEM_STRUCTURE_DATA_LENGTH = 28;

    private Double lowOilLevelAlarmThreshold;
    private Double lowOilLevelWarningThreshold;
    private Double highOilLevelWarningThreshold;
    private Double highOilLevelAlarmThreshold;
    private Double RHAlarmThreshold;
    private Double RHWarningThreshold;
    private Double oilTemperatureAlarmThreshold;
    private Double oilTemperatureWarningThreshold;
    private Double oilDielectricAlarmThreshold;
    private Double oilDielectricWarningThreshold;
    private ITTiAlert3OHSFlags ohsFlags;
    private Double oilLevel;
    private Double oilWaterContent;
    private Double oilTemperature;
    private Double oilDielectric;
    private Double OHSBoardTemperature;
    private ITTiAlert3OHSDiagnosticsFlags ohsDiagnosticsFlags;
    /**
     * Set by recordWithData and deep-copied by clone and mutableClone; no getter derives it from
     * recordData.
     */
    Date currentDate;

    /**
     * Package-private, so code elsewhere obtains instances through recordWithData, which also
     * attaches the data and the packet interface.
     */
    ITTiAlert3OHSSystemStructure() {
    }

    /**
     * Returns OHS_SYSTEM_STRUCTURE_DATA_LENGTH (28), which must cover every offset above.
     */
    static int getOHSSystemStructureDataLength() {
        return OHS_SYSTEM_STRUCTURE_DATA_LENGTH;
    }

    /**
     * data must not be null. If data is shorter than 28 bytes, Arrays.copyOfRange pads the stored
     * copy with zero bytes, so every offset stays in range.
     */
    public static ITTiAlert3OHSSystemStructure recordWithData(byte[] data, ITTiAlert3AdvertisingPacketInterface packetInterface, Date currentDate) {
        ITTiAlert3OHSSystemStructure ohsSystemStructure = new ITTiAlert3OHSSystemStructure();
        byte[] ohsSystemStructureData = Arrays.copyOfRange(data, 0, getOHSSystemStructureDataLength());
        ohsSystemStructure.setRecordData(ohsSystemStructureData);
        ohsSystemStructure.setPacketInterface(packetInterface);
        ohsSystemStructure.setCurrentDate(currentDate);

        // check if received data has extra information - the rssi
        if (data.length > getOHSSystemStructureDataLength()) {
            int rssiOffset = getOHSSystemStructureDataLength();
            byte[] rssiData = Arrays.copyOfRange(data, rssiOffset, rssiOffset + ParserHelper.signedInt32Size());
            int rssi = (int) ParserHelper.parseLittleEndian32BitInt(rssiData);

            packetInterface.setRssi(rssi);
        }

        return ohsSystemStructure;
    }

    /**
     * Requires exactly 28 bytes, so an array that still carries the appended RSSI fails this check
     * even though recordWithData accepts it.
     */
    public static boolean areSystemStructureDataValid(byte[] data) {
        return areDataValid(data) && data.length == getOHSSystemStructureDataLength();
    }

    /**
     * With no RSSI the plain record bytes are returned. Otherwise the result is 28 + 20 = 48
     * bytes: the record at 0-27, then a 20-byte extra block that starts with the encoded RSSI.
     */
    public byte[] getRecordAndExtraInfoData() {
        if (getPacketInterface().getRssi() == null) {
            return getRecordData();
        }

        byte[] recordAndExtraInfoData = new byte[getOHSSystemStructureDataLength() + getExtraInfoDataLength()];
        System.arraycopy(getRecordData(), 0, recordAndExtraInfoData, 0, getRecordData().length);

        // add rssi
        int rssiOffset = getRecordData().length;
        // The extra block starts zeroed, and only the RSSI bytes are written into it, so the rest
        // stays zero; recordWithData reads back only the first 4 bytes of this block.
        byte[] extraInfoData = new byte[getExtraInfoDataLength()];
        int rssi = getPacketInterface().getRssi();
        byte[] rssiData = ParserHelper.encodeLittleEndian32Bit(rssi);
        System.arraycopy(rssiData, 0, extraInfoData, 0, rssiData.length);
        System.arraycopy(extraInfoData, 0, recordAndExtraInfoData, rssiOffset, extraInfoData.length);

        return recordAndExtraInfoData;
    }

    /**
     * Size of the block that getRecordAndExtraInfoData appends after the 28 record bytes.
     */
    static int getExtraInfoDataLength() {
        return 20;
    }

    /**
     * A raw byte at or below the 1-byte minimum means "not set" and yields null. Because null is
     * never stored, each later call decodes the byte again; any other value is cached unscaled.
     */
    public Double getLowOilLevelAlarmThreshold() {
        if (this.lowOilLevelAlarmThreshold == null) {
            long value = this.getUnsignedInt8ValueWithOffset(LOW_OIL_LEVEL_ALARM_THRESHOLD_OFFSET);

            if (value <= ParserHelper.get1ByteMinValue()) {
                return null;
            }
            this.lowOilLevelAlarmThreshold = (double) value;
        }

        return this.lowOilLevelAlarmThreshold;
    }

    /**
     * Same minimum-value sentinel rule as the low-level alarm threshold, read from byte 1.
     */
    public Double getLowOilLevelWarningThreshold() {
        if (this.lowOilLevelWarningThreshold == null) {
            long value = this.getUnsignedInt8ValueWithOffset(LOW_OIL_LEVEL_WARNING_THRESHOLD_OFFSET);

            if (value <= ParserHelper.get1ByteMinValue()) {
                return null;
            }
            this.lowOilLevelWarningThreshold = (double) value;
        }

        return this.lowOilLevelWarningThreshold;
    }

    /**
     * High oil-level thresholds use the opposite sentinel: a raw byte at or above the 1-byte
     * maximum yields null and is not cached.
     */
    public Double getHighOilLevelWarningThreshold() {
        if (this.highOilLevelWarningThreshold == null) {
            long value = this.getUnsignedInt8ValueWithOffset(HIGH_OIL_LEVEL_WARNING_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get1ByteMaxValue()) {
                return null;
            }
            this.highOilLevelWarningThreshold = (double) value;
        }

        return this.highOilLevelWarningThreshold;
    }

    /**
     * Same maximum-value sentinel rule as the high-level warning threshold, read from byte 3.
     */
    public Double getHighOilLevelAlarmThreshold() {
        if (this.highOilLevelAlarmThreshold == null) {
            long value = this.getUnsignedInt8ValueWithOffset(HIGH_OIL_LEVEL_ALARM_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get1ByteMaxValue()) {
                return null;
            }
            this.highOilLevelAlarmThreshold = (double) value;
        }

        return this.highOilLevelAlarmThreshold;
    }

    /**
     * Unsigned 16-bit value from bytes 4-5. Values at or above the 2-byte maximum mean "not set";
     * any other value is scaled with the same oil-water-content rule used by getOilWaterContent.
     */
    public Double getRHAlarmThreshold() {
        if (this.RHAlarmThreshold == null) {
            long value = this.getUnsignedInt16ValueWithOffset(RH_ALARM_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get2ByteMaxValue()) {
                return null;
            }

            this.RHAlarmThreshold = unitsManager().scaleOHSOilWaterContent((double) value);
        }

        return this.RHAlarmThreshold;
    }

    /**
     * Same rule as the RH alarm threshold, read from bytes 6-7.
     */
    public Double getRHWarningThreshold() {
        if (this.RHWarningThreshold == null) {
            long value = this.getUnsignedInt16ValueWithOffset(RH_WARNING_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get2ByteMaxValue()) {
                return null;
            }

            this.RHWarningThreshold = unitsManager().scaleOHSOilWaterContent((double) value);
        }

        return this.RHWarningThreshold;
    }

    /**
     * Read as signed 16-bit so that negative temperatures pass through. Only values at or above
     * the signed 2-byte maximum are treated as unset; the rest are scaled like getOilTemperature.
     */
    public Double getOilTemperatureAlarmThreshold() {
        if (this.oilTemperatureAlarmThreshold == null) {
            long value = this.getSignedInt16ValueWithOffset(OIL_TEMPERATURE_ALARM_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get2ByteSignedMaxValue()) {
                return null;
            }

            this.oilTemperatureAlarmThreshold = unitsManager().scaleOHSOilTemperature((double) value);
        }

        return this.oilTemperatureAlarmThreshold;
    }

    /**
     * Same signed rule as the oil temperature alarm threshold, read from bytes 10-11.
     */
    public Double getOilTemperatureWarningThreshold() {
        if (this.oilTemperatureWarningThreshold == null) {
            long value = this.getSignedInt16ValueWithOffset(OIL_TEMPERATURE_WARNING_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get2ByteSignedMaxValue()) {
                return null;
            }

            this.oilTemperatureWarningThreshold = unitsManager().scaleOHSOilTemperature((double) value);
        }

        return this.oilTemperatureWarningThreshold;
    }

    /**
     * Unsigned 16-bit value with the 2-byte maximum as the unset sentinel, scaled like
     * getOilDielectric.
     */
    public Double getOilDielectricAlarmThreshold() {
        if (this.oilDielectricAlarmThreshold == null) {
            long value = this.getUnsignedInt16ValueWithOffset(OIL_DIELECTRIC_ALARM_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get2ByteMaxValue()) {
                return null;
            }

            this.oilDielectricAlarmThreshold = unitsManager().scaleOHSOilDielectric((double) value);
        }

        return this.oilDielectricAlarmThreshold;
    }

    /**
     * Same rule as the dielectric alarm threshold, read from bytes 14-15.
     */
    public Double getOilDielectricWarningThreshold() {
        if (this.oilDielectricWarningThreshold == null) {
            long value = this.getUnsignedInt16ValueWithOffset(OIL_DIELECTRIC_WARNING_THRESHOLD_OFFSET);

            if (value >= ParserHelper.get2ByteMaxValue()) {
                return null;
            }

            this.oilDielectricWarningThreshold = unitsManager().scaleOHSOilDielectric((double) value);
        }

        return this.oilDielectricWarningThreshold;
    }

    /**
     * Wraps byte 16. Once created, the wrapper is cached and never replaced until clearOhsFlags
     * runs, so this method always returns an object.
     */
    public ITTiAlert3OHSFlags getOhsFlags() {
        if (this.ohsFlags == null) {
            int ohsFlagsValue = this.getUnsignedInt8ValueWithOffset(OHS_ALARM_WARNING_FLAGS_OFFSET);
            this.ohsFlags = new ITTiAlert3OHSFlags(ohsFlagsValue);
        }

        return this.ohsFlags;
    }

    /**
     * Because getOhsFlags always returns an object, this and the other isIn methods below delegate
     * to the flags and never return null themselves.
     */
    public Boolean isInLowOilLevelAlarm() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInLowOilLevelAlarm() : null;
    }

    public Boolean isInLowOilLevelWarning() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInLowOilLevelWarning() : null;
    }

    public Boolean isInHighOilLevelWarning() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInHighOilLevelWarning() : null;
    }

    public Boolean isInHighOilLevelAlarm() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInHighOilLevelAlarm() : null;
    }

    public Boolean isInRHWarning() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInRHWarning() : null;
    }

    public Boolean isInRHAlarm() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInRHAlarm() : null;
    }

    public Boolean isInOilTempWarning() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInOilTempWarning() : null;
    }

    public Boolean isInOilTempAlarm() {
        return this.getOhsFlags() != null ? this.getOhsFlags().isInOilTempAlarm() : null;
    }

    /**
     * Drops the cached wrapper so that the next getOhsFlags decodes byte 16 again; without this,
     * the cache keeps the value decoded from the earlier bytes.
     */
    void clearOhsFlags() {
        this.ohsFlags = null;
    }

    /**
     * Current readings have no sentinel check, so every raw value is cached. Oil level is the
     * unsigned byte 0-255 without scaling.
     */
    public Double getOilLevel() {
        if (this.oilLevel == null) {
            long value = this.getUnsignedInt8ValueWithOffset(OIL_LEVEL_OFFSET);

            this.oilLevel = (double) value;
        }

        return this.oilLevel;
    }

    /**
     * Unsigned 16-bit value from bytes 18-19, scaled by the units manager.
     */
    public Double getOilWaterContent() {
        if (this.oilWaterContent == null) {
            int value = this.getUnsignedInt16ValueWithOffset(OIL_WATER_CONTENT_OFFSET);
            this.oilWaterContent = unitsManager().scaleOHSOilWaterContent((double) value);
        }

        return this.oilWaterContent;
    }

    /**
     * Signed 16-bit value from bytes 20-21, so values below zero are kept before scaling.
     */
    public Double getOilTemperature() {
        if (this.oilTemperature == null) {
            int value = this.getSignedInt16ValueWithOffset(OIL_TEMPERATURE_OFFSET);
            this.oilTemperature = unitsManager().scaleOHSOilTemperature((double) value);
        }

        return this.oilTemperature;
    }

    public Double getOilDielectric() {
        if (this.oilDielectric == null) {
            int value = this.getUnsignedInt16ValueWithOffset(OIL_DIELECTRIC_OFFSET);
            this.oilDielectric = unitsManager().scaleOHSOilDielectric((double) value);
        }

        return this.oilDielectric;
    }

    /**
     * Signed 16-bit value from bytes 24-25, scaled with a rule separate from the oil temperature
     * rule.
     */
    public Double getOHSBoardTemperature() {
        if (this.OHSBoardTemperature == null) {
            int value = this.getSignedInt16ValueWithOffset(OHS_BOARD_TEMPERATURE_OFFSET);
            this.OHSBoardTemperature = unitsManager().scaleOHSBoardTemperature((double) value);
        }

        return this.OHSBoardTemperature;
    }

    /**
     * Wraps byte 26 and caches the result the same way as getOhsFlags; clearOhsDiagnosticsFlags
     * resets the cache.
     */
    public ITTiAlert3OHSDiagnosticsFlags getOhsDiagnosticsFlags() {
        if (this.ohsDiagnosticsFlags == null) {
            int ohsDiagnosticsFlagsValue = this.getUnsignedInt8ValueWithOffset(OHS_DIAGNOSTICS_FLAGS_OFFSET);
            this.ohsDiagnosticsFlags = new ITTiAlert3OHSDiagnosticsFlags(ohsDiagnosticsFlagsValue);
        }

        return this.ohsDiagnosticsFlags;
    }

    void clearOhsDiagnosticsFlags() {
        this.ohsDiagnosticsFlags = null;
    }

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * A fresh manager is built on each call and bound to the current packetInterface. Values
     * cached earlier keep the scaling that applied when they were first decoded.
     */
    UnitsManager unitsManager() {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.packetInterface);

        return unitsManager;
    }

    /**
     * Each reader copies a slice starting at offset, 1 or 2 bytes long, and parses it. With a
     * 28-byte recordData, every offset above stays within bounds.
     */
    int getUnsignedInt8ValueWithOffset(int offset) {
        return ParserHelper.parseLittleEndian8BitUInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt8Size()));
    }

    int getUnsignedInt16ValueWithOffset(int offset) {
        return ParserHelper.parseLittleEndian16BitUInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt16Size()));
    }

    int getSignedInt16ValueWithOffset(int offset) {
        return ParserHelper.parseLittleEndian16BitInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.signedInt16Size()));
    }

    @SneakyThrows
    @Override
    public Object clone() {
        return recordWithData(
                recordData == null ? null : (byte[]) this.recordData.clone(),
                packetInterface == null ? null : (ITTiAlert3AdvertisingPacketInterface) this.packetInterface.clone(),
                currentDate == null ? null : (Date) this.currentDate.clone()
        );
    }

    /**
     * Takes the same deep-copied inputs as clone but builds the mutable variant through its own
     * recordWithData.
     */
    @SneakyThrows
    public ITTiAlert3OHSMutableSystemStructure mutableClone() {
        return ITTiAlert3OHSMutableSystemStructure.recordWithData(
                recordData == null ? null : (byte[]) this.recordData.clone(),
                packetInterface == null ? null : (ITTiAlert3AdvertisingPacketInterface) this.packetInterface.clone(),
                currentDate == null ? null : (Date) this.currentDate.clone()
        );
    }

    /**
     * Calls every getter, so printing fills all the caches. Unset thresholds print as null.
     */
    @Override
    public String toString() {
        return "OHS System Structure: " +
                "\nLow Oil Level Alarm Threshold: " + this.getLowOilLevelAlarmThreshold() +
                "\nLow Oil Level Warning Threshold: " + this.getLowOilLevelWarningThreshold() +
                "\nHigh Oil Level Warning Threshold: " + this.getHighOilLevelWarningThreshold() +
                "\nHigh Oil Level Alarm Threshold: " + this.getHighOilLevelAlarmThreshold() +
                "\nRH Alarm Threshold: " + this.getRHAlarmThreshold() +
                "\nRH Warning Threshold: " + this.getRHWarningThreshold() +
                "\nOil Temperature Alarm Threshold: " + this.getOilTemperatureAlarmThreshold() +
                "\nOil Temperature Warning Threshold: " + this.getOilTemperatureWarningThreshold() +
                "\nOil Dielectric Alarm Threshold: " + this.getOilDielectricAlarmThreshold() +
                "\nOil Dielectric Warning Threshold: " + this.getOilDielectricWarningThreshold() +
                "\nohsFlags: " + this.getOhsFlags().toString() +
                "\nOil Level: " + this.getOilLevel() +
                "\nOil Water Content: " + this.getOilWaterContent() +
                "\nOil Temperature: " + this.getOilTemperature() +
                "\nOil Dielectric: " + this.getOilDielectric() +
                "\nOHS Board Temperature: " + this.getOHSBoardTemperature() +
                "\nohsDiagnosticsFlags: " + this.getOhsDiagnosticsFlags().toString() +
                "\n";
    }

    /**
     * Unset thresholds map to null values. The two flag sets are nested maps, and packetInterface
     * must be non-null for the RSSI entries.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("lowOilLevelAlarmThreshold", this.getLowOilLevelAlarmThreshold());
        map.put("lowOilLevelWarningThreshold", this.getLowOilLevelWarningThreshold());
        map.put("highOilLevelWarningThreshold", this.getHighOilLevelWarningThreshold());
        map.put("highOilLevelAlarmThreshold", this.getHighOilLevelAlarmThreshold());

        map.put("rhAlarmThreshold", this.getRHAlarmThreshold());
        map.put("rhWarningThreshold", this.getRHWarningThreshold());

        map.put("oilTemperatureAlarmThreshold", this.getOilTemperatureAlarmThreshold());
        map.put("oilTemperatureWarningThreshold", this.getOilTemperatureWarningThreshold());

        map.put("oilDielectricAlarmThreshold", this.getOilDielectricAlarmThreshold());
        map.put("oilDielectricWarningThreshold", this.getOilDielectricWarningThreshold());

        map.put("ohsFlags", this.getOhsFlags().toMap());

        map.put("oilLevel", this.getOilLevel());
        map.put("oilWaterContent", this.getOilWaterContent());
        map.put("oilTemperature", this.getOilTemperature());
        map.put("oilDielectric", this.getOilDielectric());
        map.put("ohsBoardTemperature", this.getOHSBoardTemperature());

        map.put("ohsDiagnosticsFlags", this.getOhsDiagnosticsFlags().toMap());

        // Extra info data
        map.put("rssi", this.getPacketInterface().getRssi());
        map.put("signalBarsFromRssi", this.getPacketInterface().getSignalBarsFromRssiSignalStatus());

        return map;
    }
}
