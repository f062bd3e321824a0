/*
 * Extends the base M4 status with four OHS bits read from the status word: fill mode at bit 9, oil
 * dielectric alarm at 13, dielectric warning at 14 and OHS presence at 15. The constructor decodes
 * these bits once, and toMap and toString add them to the base map and text output.
 */
package com.melvenia.ialert.sensor.model;

import java.util.Map;

public class ITTiAlert3OHSM4Status extends ITTiAlert3M4Status {
    private static final int    FILL_MODE_OFFSET               = 9;
    private static final int    OIL_DIELECTRIC_ALARM_OFFSET    = 13;
    private static final int    OIL_DIELECTRIC_WARNING_OFFSET  = 14;
    private static final int    OHS_IS_PRESENT_OFFSET          = 15;

    private Boolean inFillMode;
    private Boolean inOilDielectricAlarm;
    private Boolean inOilDielectricWarning;
    private Boolean ohsIsPresent;

    /**
     * Only status is examined here, and extendedStatus goes straight to the base constructor; for
     * example status 0x8200 sets bits 9 and 15, so fill mode and OHS presence are true while both
     * dielectric flags are false.
     */
    ITTiAlert3OHSM4Status(int status, int extendedStatus) {
        super(status, extendedStatus);
        inFillMode              = ParserHelper.isBitSet(status, FILL_MODE_OFFSET);
        inOilDielectricAlarm    = ParserHelper.isBitSet(status, OIL_DIELECTRIC_ALARM_OFFSET);
        inOilDielectricWarning  = ParserHelper.isBitSet(status, OIL_DIELECTRIC_WARNING_OFFSET);
        ohsIsPresent      = ParserHelper.isBitSet(status, OHS_IS_PRESENT_OFFSET);
    }

    public Boolean isInFillMode() {
        return inFillMode;
    }

    public Boolean isInOilDielectricAlarm() {
        return inOilDielectricAlarm;
    }

    public Boolean isInOilDielectricWarning() {
        return inOilDielectricWarning;
    }

    public Boolean isOhsPresent() {
        return ohsIsPresent;
    }

    @Override
    public Map<String, Object> toMap() {
        // Adds the four keys to the base map, overwriting any base entry with the same key.
        Map<String, Object> rtn = super.toMap();
        rtn.put("inFillMode",               isInFillMode());
        rtn.put("inOilDielectricAlarm",     isInOilDielectricAlarm());
        rtn.put("inOilDielectricWarning",   isInOilDielectricWarning());
        rtn.put("ohsIsPresent",       isOhsPresent());
        return rtn;
    }

    @Override
    public String toString() {
        return super.toString() +
                "  inFillMode: " + isInFillMode() + "\n" +
                "  inOilDielectricAlarm: " + isInOilDielectricAlarm() + "\n" +
                "  inOilDielectricWarning: " + isInOilDielectricWarning() + "\n" +
                "  ohsIsPresent: " + isOhsPresent() + "\n";
    }
}
