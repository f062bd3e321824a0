/*
 * Extends a trend record with four oil readings stored after the base fields, ending at byte 35.
 * Each reading is decoded from recordData on first use and cached, using the same units-manager
 * scaling as the OHS system structure. equals, hashCode, toMap and toString add these readings to
 * the base behavior. The 16-bit readers and unitsManager come from the base class, and only the
 * 8-bit reader is defined here.
 */
package com.melvenia.ialert.sensor.model;

import j$.util.Objects;

import java.util.Arrays;
import java.util.Map;

public class ITTiAlert3OHSTrendRecord extends ITTiAlert3TrendRecord {

    /**
     * Oil fields start at 28, after the base trend data: a 1-byte level, then three 2-byte values
     * at 29-30, 31-32 and 33-34, which gives the 35-byte record size.
     */
    private static final int OIL_LEVEL_OFFSET = 28;
    private static final int OIL_WATER_CONTENT_OFFSET = 29;
    private static final int OIL_TEMPERATURE_OFFSET = 31;
    private static final int OIL_DIELECTRIC_OFFSET = 33;
    private static final int recordSize = 35;

    private Double oilLevel;
    private Double oilWaterContent;
    private Double oilTemperature;
    private Double oilDielectric;

    ITTiAlert3OHSTrendRecord() {
    }

    public static int recordLength() {
        return recordSize;
    }

    /**
     * No sentinel check applies, so the raw byte 0-255 is cached unscaled.
     */
    public Double getOilLevel() {
        if (this.oilLevel == null) {
            long value = this.getUnsignedInt8ValueWithOffset(OIL_LEVEL_OFFSET);

            this.oilLevel = (double) value;
        }

        return this.oilLevel;
    }

    /**
     * Unsigned 16-bit value from bytes 29-30, scaled through the base class units manager.
     */
    public Double getOilWaterContent() {
        if (this.oilWaterContent == null) {
            int value = this.getUnsignedInt16ValueWithOffset(OIL_WATER_CONTENT_OFFSET);
            this.oilWaterContent = unitsManager().scaleOHSOilWaterContent((double) value);
        }

        return this.oilWaterContent;
    }

    /**
     * Signed 16-bit value from bytes 31-32, so negative temperatures survive before scaling.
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
     * Copies the single byte at offset and parses it as unsigned, giving 0-255.
     */
    int getUnsignedInt8ValueWithOffset(int offset) {
        return ParserHelper.parseLittleEndian8BitUInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt8Size()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ITTiAlert3OHSTrendRecord)) {
            return false;
        }
        ITTiAlert3OHSTrendRecord that = (ITTiAlert3OHSTrendRecord) o;
        // Equality compares the base record and the four oil values. Reading them decodes and caches
        // the four oil values as a side effect.
        return super.equals(that)
                && Objects.equals(this.getOilLevel(), that.getOilLevel())
                && Objects.equals(this.getOilWaterContent(), that.getOilWaterContent())
                && Objects.equals(this.getOilTemperature(), that.getOilTemperature())
                && Objects.equals(this.getOilDielectric(), that.getOilDielectric());
    }

    /**
     * Multiplies the base hash by a hash of the four oil values, so records equal under equals get
     * equal hashes. A zero base hash makes the whole result zero, and computing the hash decodes
     * and caches the readings.
     */
    @Override
    public int hashCode() {
        return super.hashCode() * Objects.hash(this.getOilLevel(), this.getOilWaterContent(), this.getOilTemperature(), this.getOilDielectric());
    }

    /**
     * Adds the four readings to the base map, so the base keys remain present.
     */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();

        map.put("oilLevel", this.getOilLevel());
        map.put("oilWaterContent", this.getOilWaterContent());
        map.put("oilTemperature", this.getOilTemperature());
        map.put("oilDielectric", this.getOilDielectric());

        return map;
    }

    @Override
    public String toString() {
        return super.toString() +
                "Oil Level: " + this.getOilLevel() +
                "\nOil Water Content: " + this.getOilWaterContent() +
                "\nOil Temperature: " + this.getOilTemperature() +
                "\nOil Dielectric: " + this.getOilDielectric() +
                "\n";
    }
}
