/*
 * Wraps a sensor-model advertising packet that carries oil readings and oil alarm and warning
 * flags, and reads those values through getters that cache them. The getters cast the inherited
 * ittlePacket field to ITTiAlert3OHSAdvertisingPacket, so that field must hold that type before
 * any of them runs. toDictionary combines inherited accessors with these getters to build a nested
 * map of display strings. It formats numbers with fixed decimal symbols and converts temperatures
 * and velocities through UnitsManager. Equality is decided by the wrapped packet alone.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSAdvertisingPacket;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

public class iAlert3OHSAdvertisingPacket extends iAlert3AdvertisingPacket{
    /**
     * Passes no model packet to the superclass; the getters below read ittlePacket, so it must be
     * set before they are called.
     */
    public iAlert3OHSAdvertisingPacket() {
        super();
    }

    /**
     * The model packet goes to the superclass, and the getters here cast ittlePacket back to this
     * OHS type.
     */
    public iAlert3OHSAdvertisingPacket(ITTiAlert3OHSAdvertisingPacket ittPacket) {
        super(ittPacket);
    }

    public long id;
    /**
     * Boxed types let null mean "not read yet": each getter fills its field on the first call and
     * returns the stored value afterwards. If the wrapped packet itself returns null, the field
     * stays null, so the next call reads it again.
     */
    protected Boolean isOhsPresent;
    protected Boolean inFillMode;
    protected Double oilWaterContent;
    protected Double oilTemperature;
    protected Double oilDielectric;
    protected Double oilLevel;
    protected Boolean inLowOilLevelAlarm;
    protected Boolean inLowOilLevelWarning;
    protected Boolean inHighOilLevelWarning;
    protected Boolean inHighOilLevelAlarm;
    protected Boolean inRHWarning;
    protected Boolean inRHAlarm;
    protected Boolean inOilTempWarning;
    protected Boolean inOilTempAlarm;
    protected Boolean inOilDielectricAlarm;
    protected Boolean inOilDielectricWarning;

    /**
     * Not cached, unlike the oil getters: every call reads the wrapped packet directly.
     */
    @Override
    public ITTAxialValues getBrms1() {
        return ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).getBrms1();
    }

    @Override
    public ITTAxialValues getBrms2() {
        return ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).getBrms2();
    }

    public Boolean isInLowOilLevelAlarm() {
        // The first call copies the flag from the wrapped packet; later calls return that copy
        // even if the wrapped packet changes.
        if (inLowOilLevelAlarm == null)
            inLowOilLevelAlarm = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInLowOilLevelAlarm();
        return inLowOilLevelAlarm;
    }

    public Boolean isInLowOilLevelWarning() {
        if (inLowOilLevelWarning == null)
            inLowOilLevelWarning = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInLowOilLevelWarning();
        return inLowOilLevelWarning;
    }

    public Boolean isInHighOilLevelWarning() {
        if (inHighOilLevelWarning == null)
            inHighOilLevelWarning = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInHighOilLevelWarning();
        return inHighOilLevelWarning;
    }

    public Boolean isInHighOilLevelAlarm() {
        if (inHighOilLevelAlarm == null)
            inHighOilLevelAlarm = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInHighOilLevelAlarm();
        return inHighOilLevelAlarm;
    }

    public Boolean isInRHWarning() {
        if (inRHWarning == null)
            inRHWarning = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInRHWarning();
        return inRHWarning;
    }

    public Boolean isInRHAlarm() {
        if (inRHAlarm == null)
            inRHAlarm = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInRHAlarm();
        return inRHAlarm;
    }

    public Boolean isInOilTempWarning() {
        if (inOilTempWarning == null)
            inOilTempWarning = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInOilTempWarning();
        return inOilTempWarning;
    }

    public Boolean isInOilTempAlarm() {
        if (inOilTempAlarm == null)
            inOilTempAlarm = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInOilTempAlarm();
        return inOilTempAlarm;
    }

    public Boolean isInFillMode() {
        if (inFillMode == null)
            inFillMode = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInFillMode();
        return inFillMode;
    }

    public Boolean isInOilDielectricAlarm() {
        if (inOilDielectricAlarm == null)
            inOilDielectricAlarm = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInOilDielectricAlarm();
        return inOilDielectricAlarm;
    }

    public Boolean isInOilDielectricWarning() {
        if (inOilDielectricWarning == null)
            inOilDielectricWarning = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isInOilDielectricWarning();
        return inOilDielectricWarning;
    }

    public Boolean isOhsPresent() {
        // Here isOhsPresent is the Boolean cache field, which shares its name with this method.
        if (isOhsPresent == null)
            isOhsPresent = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).isOhsPresent();
        return isOhsPresent;
    }

    /**
     * The cached Double returned here is what toDictionary formats under the OIL map's oilLevel
     * key.
     */
    public Double getOilLevel() {
        if (oilLevel == null)
            oilLevel = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).getOilLevel();
        return oilLevel;
    }

    public Double getOilWaterContent() {
        if (oilWaterContent == null)
            oilWaterContent = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).getOilWaterContent();
        return oilWaterContent;
    }

    public Double getOilTemperature() {
        if (oilTemperature == null)
            oilTemperature = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).getOilTemperature();
        return oilTemperature;
    }

    public Double getOilDielectric() {
        if (oilDielectric == null)
            oilDielectric = ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).getOilDielectric();
        return oilDielectric;
    }

    @Override
    public HashMap toDictionary(boolean inBatteryAlarm) {
        HashMap dict = new HashMap();


        // With these symbols the output uses '.' and ',' whatever the default locale is. The plain
        // decimalFormat below is built without them, so it keeps the default locale's symbols.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');

        // Format values to show to users
        DecimalFormat decimalFormat2 = new DecimalFormat("##0.00", otherSymbols);
        // Always two decimals with at most three integer digits and default half-even rounding:
        // 3.456 becomes "3.46", 0.5 becomes "0.50", and 1234.5 becomes "234.50" because higher
        // integer digits are dropped.
        decimalFormat2.setMaximumFractionDigits(2);
        decimalFormat2.setMinimumFractionDigits(2);
        decimalFormat2.setMaximumIntegerDigits(3);
        decimalFormat2.setMinimumIntegerDigits(1);

        // Always three decimals, for example 0.1234 becomes "0.123"; the same three-integer-digit
        // limit applies.
        DecimalFormat decimalFormat3 = new DecimalFormat("##0.000", otherSymbols);
        decimalFormat3.setMaximumFractionDigits(3);
        decimalFormat3.setMinimumFractionDigits(3);
        decimalFormat3.setMaximumIntegerDigits(3);
        decimalFormat3.setMinimumIntegerDigits(1);


        // Whole numbers only, with half-even rounding: 21.5 becomes "22" and 22.5 also becomes
        // "22".
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(0);
        decimalFormat.setMinimumFractionDigits(0);
        decimalFormat.setMaximumIntegerDigits(3);
        decimalFormat.setMinimumIntegerDigits(1);


        dict.put("deviceID", getTag());
        dict.put("deviceType", getDeviceType());

        // Only the low 16 bits are printed in hex: 0x1234 gives "1234", and a negative short such
        // as -1 gives "ffff".
        dict.put("hardwareSoftwareRevision", String.format("%x", (short) getHardwareSoftwareRevision()));

        HashMap statusDictionary = new HashMap();
        statusDictionary.put("isEquipmentRunning", isEquipmentRunning());
        statusDictionary.put("isFluxDisabled", isFluxDisabled());
        statusDictionary.put("inVibrationAlarm", isInVibAlarm());
        statusDictionary.put("inTemperatureAlarmMode", isInTempAlarm());
        // Unlike the other flags, this one comes from the caller's argument, not from the packet.
        statusDictionary.put("inBatteryAlarm", inBatteryAlarm);
        statusDictionary.put("isBaselineSet", isBaselineSet());
        statusDictionary.put("invibrationWatchMode", isInVibWarning());
        statusDictionary.put("inTemperatureWatchMode", isInTempWarning());
        statusDictionary.put("alarmLast48Hrs", isInAlarmLast48Hrs());
        statusDictionary.put("alarmLastWeek", isInAlarmLastWeek());
        statusDictionary.put("alarmLastMonth", isInAlarmLastMonth());
        statusDictionary.put("inBand1Alarm", isInBand1Alarm());
        statusDictionary.put("inBand2Alarm", isInBand2Alarm());
        statusDictionary.put("isSetToHighResolutionRunSpeed", isSetToHighResolutionRunSpeed());
        statusDictionary.put("isSmartTrendEnabled", isSmartTrendEnabled());
        statusDictionary.put("isTimeSyncDone", isTimeSyncDone());
        statusDictionary.put("isWiredModeEnabled", isWiredModeEnabled());
        // The oil flags may be null when the wrapped packet reports null, and HashMap stores the
        // null as it is.
        statusDictionary.put("isInOilLevelHighAlarm", isInHighOilLevelAlarm());
        statusDictionary.put("isInOilLevelHighWarning", isInHighOilLevelWarning());
        statusDictionary.put("isInOilLevelLowWarning", isInLowOilLevelWarning());
        statusDictionary.put("isInOilLevelLowAlarm", isInLowOilLevelAlarm());
        statusDictionary.put("isInOilRHAlarm", isInRHAlarm());
        statusDictionary.put("isInOilRHWarning", isInRHWarning());
        statusDictionary.put("isInOilTempAlarm", isInOilTempAlarm());
        statusDictionary.put("isInOilTempWarning", isInOilTempWarning());
        statusDictionary.put("isInOilDielectricAlarm", isInOilDielectricAlarm());
        statusDictionary.put("isInOilDielectricWarning", isInOilDielectricWarning());

        dict.put("status", statusDictionary);

        // Same pattern as decimalFormat2 but with no integer-digit limit, so 1234.5 stays
        // "1234.50" here.
        dict.put("hoursRunning", new DecimalFormat("##0.00", otherSymbols).format(getHoursRunning()));

        dict.put("battery", decimalFormat2.format(getVoltage()));

        UnitsManager unitsManager = new UnitsManager();
        // The converted temperature is rounded to a whole number, for example 21.6 becomes "22".
        dict.put("temperature", decimalFormat.format(unitsManager.convertToDefaultTemperature(getTemperature())));

        // FRMS is the only scalar here checked for null first.
        if (getFrms() != null)
            dict.put("FRMS", decimalFormat3.format(getFrms()));

        HashMap oilValuesDict = new HashMap();
        // The oil values are formatted without a null check, so a null Double makes
        // DecimalFormat.format throw IllegalArgumentException.
        oilValuesDict.put("oilLevel", decimalFormat2.format(getOilLevel()));
        oilValuesDict.put("oilRelativeHumidity", decimalFormat2.format(getOilWaterContent()));
        // Oil temperature goes through the same unit conversion as the device temperature, but
        // keeps two decimals.
        oilValuesDict.put("oilTemperature", decimalFormat2.format(unitsManager.convertToDefaultTemperature(getOilTemperature())));
        oilValuesDict.put("oilDielectric", decimalFormat2.format(getOilDielectric()));
        dict.put("OIL", oilValuesDict);

        // VRMS is saved in the default velocity unit
        ITTAxialValues vrmsVelocity = getVibration();
        if (vrmsVelocity != null) {
            HashMap vrmsDict = new HashMap();

            // Each axis is converted to the default velocity unit and then shown with two
            // decimals.
            vrmsDict.put("x", decimalFormat2.format(unitsManager.convertToDefaultVelocity(vrmsVelocity.getX())));
            vrmsDict.put("y", decimalFormat2.format(unitsManager.convertToDefaultVelocity(vrmsVelocity.getY())));
            vrmsDict.put("z", decimalFormat2.format(unitsManager.convertToDefaultVelocity(vrmsVelocity.getZ())));

            dict.put("VRMS", vrmsDict);
        }

        ITTAxialValues grmsValues = getGrms();
        if (grmsValues != null) {

            HashMap grmsDict = new HashMap();
            // GRMS is formatted with three decimals and is not unit-converted.
            grmsDict.put("x", decimalFormat3.format(grmsValues.getX()));
            grmsDict.put("y", decimalFormat3.format(grmsValues.getY()));
            grmsDict.put("z", decimalFormat3.format(grmsValues.getZ()));
            dict.put("GRMS", grmsDict);
        }

        ITTAxialValues brms1Values = getBrms1();
        if (brms1Values != null) {
            HashMap brms1Dict = new HashMap();
            // BRMS1 is handled like VRMS: converted to the default velocity unit and shown with
            // two decimals.
            brms1Dict.put("x", decimalFormat2.format(unitsManager.convertToDefaultVelocity(brms1Values.getX())));
            brms1Dict.put("y", decimalFormat2.format(unitsManager.convertToDefaultVelocity(brms1Values.getY())));
            brms1Dict.put("z", decimalFormat2.format(unitsManager.convertToDefaultVelocity(brms1Values.getZ())));
            dict.put("BRMS1", brms1Dict);

        }


        ITTAxialValues brms2Values = getBrms2();
        if (brms2Values != null) {
            HashMap brms2Dict = new HashMap();
            // The x and y keys are left out when those axes are null, so the map can end up
            // holding only z. The z axis has no such check.
            if (brms2Values.getX() != null)
                brms2Dict.put("x", decimalFormat3.format(brms2Values.getX()));
            if (brms2Values.getY() != null)
                brms2Dict.put("y", decimalFormat3.format(brms2Values.getY()));

            brms2Dict.put("z", decimalFormat3.format(brms2Values.getZ()));
            dict.put("BRMS2", brms2Dict);
        }

        return dict;
    }

    @Override
    public boolean equals(Object obj) {
        // Shortcut for the same reference; it skips the cast and the delegated comparison.
        if (this == obj)
            return true;
        // This also rejects null. A subclass instance passes the check because instanceof matches
        // subclasses.
        if (!(obj instanceof iAlert3OHSAdvertisingPacket))
            return false;

        // Two wrappers are equal when their wrapped model packets are equal; the cached fields and
        // id play no part.
        return ((ITTiAlert3OHSAdvertisingPacket) ittlePacket).equals((ITTiAlert3OHSAdvertisingPacket) ((iAlert3OHSAdvertisingPacket) obj).ittlePacket);
    }
}
