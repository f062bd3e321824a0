/*
 * Decodes the OHS alarm and warning byte into eight Booleans for oil level, RH and oil
 * temperature, then combines them into overall alarm, warning and normal states. The constructor
 * decodes bits 0 to 7 once. Each state query takes a Boolean that, when TRUE, makes it return true
 * without reading the bits. ITTiAlert3OHSAdvertisingPacket builds one from response packet byte 12
 * and forwards its single-flag queries here.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

public class ITTiAlert3OHSFlags {
    private int flags;
    private Boolean inLowOilLevelAlarm;
    private Boolean inLowOilLevelWarning;
    private Boolean inHighOilLevelWarning;
    private Boolean inHighOilLevelAlarm;
    private Boolean inRHWarning;
    private Boolean inRHAlarm;
    private Boolean inOilTempWarning;
    private Boolean inOilTempAlarm;

    ITTiAlert3OHSFlags(int flagsNumber) {
        setFlags(flagsNumber);
    }

    /**
     * Bits are not in field order: 0 low level alarm, 1 low level warning, 2 high level warning, 3
     * high level alarm, 4 RH alarm, 5 RH warning, 6 oil temp alarm, 7 oil temp warning; for
     * example 0x12 sets bits 1 and 4, giving a low oil level warning and an RH alarm.
     */
    private void setFlags (int flagsNumber) {
        flags = flagsNumber;

        inLowOilLevelAlarm = ParserHelper.isBitSet(flags, 0);
        inLowOilLevelWarning = ParserHelper.isBitSet(flags, 1);
        inHighOilLevelWarning = ParserHelper.isBitSet(flags, 2);
        inHighOilLevelAlarm = ParserHelper.isBitSet(flags, 3);
        inRHAlarm = ParserHelper.isBitSet(flags, 4);
        inRHWarning = ParserHelper.isBitSet(flags, 5);
        inOilTempAlarm = ParserHelper.isBitSet(flags, 6);
        inOilTempWarning = ParserHelper.isBitSet(flags, 7);

    }


    public Boolean isInLowOilLevelAlarm() {
        return inLowOilLevelAlarm;
    }

    public Boolean isInLowOilLevelWarning() {
        return inLowOilLevelWarning;
    }

    public Boolean isInHighOilLevelWarning() {
        return inHighOilLevelWarning;
    }

    public Boolean isInHighOilLevelAlarm() {
        return inHighOilLevelAlarm;
    }

    public Boolean isInRHWarning() {
        return inRHWarning;
    }

    public Boolean isInRHAlarm() {
        return inRHAlarm;
    }

    public Boolean isInOilTempWarning() {
        return inOilTempWarning;
    }

    public Boolean isInOilTempAlarm() {
        return inOilTempAlarm;
    }


    /**
     * With includeUncertainties TRUE the answer is true outright; null or FALSE ORs the four alarm
     * bits 0, 3, 4 and 6, which are unboxed, so each decoded Boolean must be non-null.
     */
    public boolean isInAlarm(Boolean includeUncertainties) {
        boolean rtn = false;
        if (includeUncertainties != null && includeUncertainties) {

            rtn = true;
        } else {
            rtn = isInLowOilLevelAlarm() || isInHighOilLevelAlarm() || isInRHAlarm() || isInOilTempAlarm();
        }
        return rtn;
    }

    /**
     * Follows the isInAlarm rule over the warning bits 1, 2, 5 and 7.
     */
    public boolean isInWarning(Boolean includeUncertainties) {
        boolean rtn = false;
        if (includeUncertainties != null && includeUncertainties) {

            rtn = true;
        } else {
            rtn = isInLowOilLevelWarning() || isInHighOilLevelWarning() || isInRHWarning() || isInOilTempWarning();
        }
        return rtn;
    }

    /**
     * With flags 0x02 and both arguments null, warning is true and alarm false, so the result is
     * true; adding bit 0 (0x03) makes it false.
     */
    public boolean isInWarningButNotInAlarm(Boolean includeWarningUncertainties, Boolean includeAlarmUncertainties) {
        return isInWarning(includeWarningUncertainties) && !isInAlarm(includeAlarmUncertainties);
    }


    /**
     * True only when neither state holds, so TRUE for either argument yields false, while flags 0
     * with null arguments yields true.
     */
    public boolean isInNormal(Boolean includeWarningUncertainties, Boolean includeAlarmUncertainties) {
        return !isInWarning(includeWarningUncertainties) && !isInAlarm(includeAlarmUncertainties);
    }




    @Override
    public boolean equals(Object object) {
        boolean rtn = false;

        // Equality compares the raw integer, so two instances with the same low byte but different
        // higher bits are unequal.
        if (object instanceof ITTiAlert3OHSFlags) {
            rtn = flags == ((ITTiAlert3OHSFlags) object).flags;
        }
        return rtn;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>();
        m.put("flags",                  flags);
        m.put("inLowOilLevelAlarm",     inLowOilLevelAlarm);
        m.put("inLowOilLevelWarning",   inLowOilLevelWarning);
        m.put("inHighOilLevelWarning",  inHighOilLevelWarning);
        m.put("inHighOilLevelAlarm",    inHighOilLevelAlarm);
        m.put("inRHWarning",            inRHWarning);
        m.put("inRHAlarm",              inRHAlarm);
        m.put("inOilTempWarning",       inOilTempWarning);
        m.put("inOilTempAlarm",         inOilTempAlarm);

        return m;
    }

    @Override
    public String toString() {
        return  "Flags:\n" +
                "  inLowOilLevelAlarm: " + inLowOilLevelAlarm + "\n" +
                "  inLowOilLevelWarning: " + inLowOilLevelWarning + "\n" +
                "  inHighOilLevelWarning: " + inHighOilLevelWarning + "\n" +
                "  inHighOilLevelAlarm: " + inHighOilLevelAlarm + "\n" +
                "  inRHWarning: " + inRHWarning + "\n" +
                "  inRHAlarm: " + inRHAlarm + "\n" +
                "  inOilTempWarning: " + inOilTempWarning + "\n" +
                "  inOilTempAlarm: " + inOilTempAlarm + "\n";
    }
}
