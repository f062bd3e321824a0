/*
 * Decodes the oil readings of an OHS sensor from the response packet bytes held by the base
 * advertising packet, on top of the fields the base class already parses. Each getter returns null
 * while the base reports bootloader mode. Otherwise it parses its bytes once, scales them through
 * unitsManager() where needed, and caches the result in a field so later calls reuse it. The alarm
 * and warning accessors read either the flag byte at offset 12 or bits of the M4 status, and
 * toDictionary, toMap and toString gather all values for output.
 */
package com.melvenia.ialert.sensor.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps what's in the ITTiAlert3AdvertisingPacket and adds the fields specific to the OHS,
 * read from the response packet.
 */


public class ITTiAlert3OHSAdvertisingPacket extends ITTiAlert3AdvertisingPacket {

    /**
     * Lazily filled caches: null means not yet parsed, so outside bootloader mode each value is
     * read from responsePacketData at most once per instance.
     */
    private Double       oilLevel;
    private Double       oilWaterContent;
    private Double       oilTemperature;
    private Double       oilDielectric;
    private ITTiAlert3OHSFlags     ohsFlags;
    private ITTiAlert3OHSM4Status  m4Status;

    // Positions of the OHS values within the response packet.
    // Note: There can be gaps in between these values, but no overlap.
    private static int  OHSAlarmWarnFlagsPositionInRespPacket =  12;
    /**
     * Byte offsets into responsePacketData: the flag byte at 12 and oil level at 13 are single
     * bytes, and the spacing leaves two bytes each for water content and temperature before
     * dielectric at 18, so moving one offset means checking the width of its neighbour.
     */
    private static int  OilLevelPositionInRespPacket           =  13;
    private static int  OilWaterContentPositionInRespPacket    =  14;
    private static int  OilTemperaturePositionInRespPacket     =  16;
    private static int  OilDielectricPositionInRespPacket      =  18;

    ITTiAlert3OHSAdvertisingPacket(String serialNumber, String name, byte[] advertisingPacketData, byte[] responsePacketData) {
        super(serialNumber, name, advertisingPacketData, responsePacketData);
    }

    @Override
    public ITTiAlert3OHSM4Status getM4Status() {
        // The result is cached after the first non-null value and is cast to the OHS subtype so
        // the fill-mode and dielectric bits are reachable; a null from the base is not cached and
        // is asked for again on the next call.
        if (m4Status == null) {
            // cast it as an OHS m4 status
            m4Status = super.getM4Status() != null ? (ITTiAlert3OHSM4Status)super.getM4Status() : null;
        }
        return m4Status;
    }

    /**
     * Returns null whatever the packet holds, so no axial values are reported from an OHS packet.
     */
    @Override
    public ITTAxialValues getBrms1() {
      return null;
    }

    @Override
    public ITTAxialValues getBrms2() {
        return null;
    }

    /**
     * Decodes the byte at offset 12 into an ITTiAlert3OHSFlags on first use; in bootloader mode it
     * returns null without caching anything.
     */
    public ITTiAlert3OHSFlags getOhsFlags() {
        if (isInBootloaderMode()) {
            return null;
        }
        if (ohsFlags == null) {
            int ohsFlagsValue = getUnsignedInt8ValueWithOffset(OHSAlarmWarnFlagsPositionInRespPacket);
            ohsFlags = new ITTiAlert3OHSFlags(ohsFlagsValue);
        }
        return ohsFlags;
    }

    /**
     * Each of the eight flag accessors returns null in bootloader mode and otherwise forwards to
     * the cached flag object; getOhsFlags() is called twice but decodes only once.
     */
    public Boolean isInLowOilLevelAlarm() {
        return getOhsFlags() != null ? getOhsFlags().isInLowOilLevelAlarm() : null;
    }

    public Boolean isInLowOilLevelWarning() {
        return getOhsFlags() != null ? getOhsFlags().isInLowOilLevelWarning() : null;
    }

    public Boolean isInHighOilLevelWarning() {
        return getOhsFlags() != null ? getOhsFlags().isInHighOilLevelWarning() : null;
    }

    public Boolean isInHighOilLevelAlarm() {
        return getOhsFlags() != null ? getOhsFlags().isInHighOilLevelAlarm() : null;
    }

    public Boolean isInRHWarning() {
        return getOhsFlags() != null ? getOhsFlags().isInRHWarning() : null;
    }

    public Boolean isInRHAlarm() {
        return getOhsFlags() != null ? getOhsFlags().isInRHAlarm() : null;
    }

    public Boolean isInOilTempWarning() {
        return getOhsFlags() != null ? getOhsFlags().isInOilTempWarning() : null;
    }

    public Boolean isInOilTempAlarm() {
        return getOhsFlags() != null ? getOhsFlags().isInOilTempAlarm() : null;
    }

    /**
     * These four read bits of the M4 status word instead of the flag byte at offset 12.
     */
    public Boolean isInFillMode() {
        return getM4Status().isInFillMode();
    }

    public Boolean isInOilDielectricAlarm() {
        return getM4Status().isInOilDielectricAlarm();
    }

    public Boolean isInOilDielectricWarning() {
        return getM4Status().isInOilDielectricWarning();
    }

    public Boolean isOhsPresent() {
        return getM4Status().isOhsPresent();
    }

    /**
     * The raw unsigned byte is used unscaled, so a byte of 0xC8 gives 200.0.
     */
    public Double getOilLevel() {
       if (isInBootloaderMode()) {
            return null;
        }
        if (oilLevel == null) {
            oilLevel = Double.valueOf(getUnsignedInt8ValueWithOffset(OilLevelPositionInRespPacket));
        }
        return oilLevel;
    }

    /**
     * Copies the bytes from offset up to offset + unsignedInt8Size() and parses them little-endian
     * as unsigned; Arrays.copyOfRange pads with zeros if the packet ends inside that range and
     * throws if offset is past the array's length.
     */
    private int getUnsignedInt8ValueWithOffset(int offsetPosition) {
        byte[] u8value = Arrays.copyOfRange(responsePacketData, offsetPosition, offsetPosition + ParserHelper.unsignedInt8Size());
        return ParserHelper.parseLittleEndian8BitUInt(u8value);
    }

    /**
     * Reads the raw value at offset 14, widens it to double and caches the value returned by the
     * units manager's scaling.
     */
    public Double getOilWaterContent() {
       if (isInBootloaderMode()) {
            return null;
        }
        if (oilWaterContent == null) {
            int oilWaterContentRaw = getShortFromPositionWithinResponsePacket(OilWaterContentPositionInRespPacket);

            oilWaterContent = unitsManager().scaleOHSOilWaterContent(((double)oilWaterContentRaw));
        }
        return oilWaterContent;
    }

    /**
     * Unlike water content and dielectric, the raw value at offset 16 is read as a signed 16-bit
     * integer, so readings below zero keep their sign through scaling.
     */
    public Double getOilTemperature() {
        if (isInBootloaderMode()) {
            return null;
        }
        if (oilTemperature == null) {
            int oilTemperatureRaw = getSignedInt16ValueWithOffset(OilTemperaturePositionInRespPacket, responsePacketData);

            // oilTemperatureRaw is a signed short
            oilTemperature = unitsManager().scaleOHSOilTemperature(((double)oilTemperatureRaw));
        }
        return oilTemperature;
    }

    /**
     * Follows the water content pattern, reading offset 18 and applying the dielectric scaling of
     * the units manager.
     */
    public Double getOilDielectric() {
        if (isInBootloaderMode()) {
            return null;
        }
        if (oilDielectric == null) {
            int oilDielectricRaw = getShortFromPositionWithinResponsePacket(OilDielectricPositionInRespPacket);

            oilDielectric = unitsManager().scaleOHSOilDielectric(((double)oilDielectricRaw));
        }
        return oilDielectric;
    }

    @Override
    public HashMap toDictionary() {
        // Adds the four oil readings as formatted strings to the base map; a null reading, as in
        // bootloader mode, is stored as a null value under its key.
        HashMap dict = super.toDictionary();

        // need to setup a decimal formatter so that we get the expected decimal points
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // Fixed separators keep the output independent of the default locale, which could
        // otherwise give a comma as the decimal point.
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat decimalFormat = new DecimalFormat("##0.00", decimalFormatSymbols);
        // Exactly two fraction digits and one to three integer digits: 7.5 becomes "7.50" and 0.0
        // becomes "0.00".
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumIntegerDigits(3);
        decimalFormat.setMinimumIntegerDigits(1);

        dict.put("Oil Level",           getOilLevel() != null ? decimalFormat.format(getOilLevel()) : null);
        dict.put("Oil Water Content",   getOilWaterContent() != null ? decimalFormat.format(getOilWaterContent()) : null);
        dict.put("Oil Temperature",     getOilTemperature() != null ? decimalFormat.format(getOilTemperature()) : null);
        dict.put("Oil Dielectric",      getOilDielectric() != null ? decimalFormat.format(getOilDielectric()) : null);

        return dict;
    }

    @Override
    public String toString() {
        // Getters that return null in bootloader mode appear as the text null here.
        return super.toString() +
                "ohsFlags: " + getOhsFlags() + "\n" +
                "Oil Level: " + getOilLevel() + "\n" +
                "Oil Water Content: " + getOilWaterContent() + "\n" +
                "Oil Temperature: " + getOilTemperature() + "\n" +
                "Oil Dielectric: " + getOilDielectric() + "\n";
    }

    @Override
    public Map<String, Object> toMap() {
        // Stores the readings as Double rather than formatted strings, and the flags as their own
        // nested map.
        Map<String, Object> rtn =  super.toMap();
        rtn.put("ohsFlags",         getOhsFlags() != null ? getOhsFlags().toMap() : null);
        rtn.put("oilLevel",         getOilLevel());
        rtn.put("oilWaterContent",  getOilWaterContent());
        rtn.put("oilTemperature",   getOilTemperature());
        rtn.put("oilDielectric",    getOilDielectric());
        return rtn;
    }

    @Override
    public boolean equals(Object object) {
        // Two packets are equal when both raw byte arrays match, so cached decoded values play no
        // part; Arrays.equals treats two null arrays as equal.
        boolean rtn = false;
        if (this == object) {
            rtn = true;
        } else {
            if (object instanceof ITTiAlert3OHSAdvertisingPacket) {
                ITTiAlert3OHSAdvertisingPacket otherOHSAdvertisingPacket = (ITTiAlert3OHSAdvertisingPacket)object;
                boolean advertisingPacketDataSame = Arrays.equals(advertisingPacketData, otherOHSAdvertisingPacket.advertisingPacketData);
                boolean responsePacketDataSame    = Arrays.equals(responsePacketData, otherOHSAdvertisingPacket.responsePacketData);
                rtn = advertisingPacketDataSame && responsePacketDataSame;
            }
        }
        return rtn;
    }
}
