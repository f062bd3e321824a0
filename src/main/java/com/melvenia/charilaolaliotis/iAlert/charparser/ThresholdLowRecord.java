/*
 * Represents the low alarm thresholds of a sensor as raw device counts. It reuses every field and
 * accessor of ThresholdHighRecord and changes only the VRMS setters that take inches-per-second
 * values, the text form and the byte accessor. A record gets its values in one of three ways:
 * copied from another low record, passed as raw bytes to the superclass's byte constructor, or
 * converted from a source record's IPS readings by getRecordWithSameValuesInIPSUnit. Each IPS
 * setter converts through the inherited unitsManager, where X and Y share one scale and Z uses its
 * own. defaultValue supplies the fallback used when an IPS value is null.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

public class ThresholdLowRecord extends ThresholdHighRecord {

    /**
     * Copies the nine count fields and the temperature through the source's getters. The device
     * name gets its own String only when it is non-null, and otherwise keeps the field's default.
     * thresholdBytes is not copied, so getThresholdBytes on the copy returns null.
     */
    public ThresholdLowRecord(ThresholdLowRecord anotherRecord) {
        this.xvrms = anotherRecord.getXvrms();
        this.yvrms = anotherRecord.getYvrms();
        this.zvrms = anotherRecord.getZvrms();
        this.xgrms = anotherRecord.getXgrms();
        this.ygrms = anotherRecord.getYgrms();
        this.zgrms = anotherRecord.getZgrms();
        this.xkurtosis = anotherRecord.getXkurtosis();
        this.ykurtosis = anotherRecord.getYkurtosis();
        this.zkurtosis = anotherRecord.getZkurtosis();
        this.temperature = anotherRecord.getTemperature();
        if (anotherRecord.getDeviceName() != null)
            this.deviceName = new String(anotherRecord.getDeviceName());
    }

    public ThresholdLowRecord() {
    }

    /**
     * Builds a fresh record labelled with deviceName and packet, then moves each VRMS axis through
     * IPS: it reads the source value in IPS and writes it back through the clamping setters below.
     * An out-of-range source axis therefore ends up as MAX_VRMS_XYZ. Grms and kurtosis are not
     * carried over and stay at the new record's defaults.
     */
    public static ThresholdLowRecord getRecordWithSameValuesInIPSUnit(
            ThresholdLowRecord thresholdRecord,
            String deviceName,
            LEPacket packet) {
        ThresholdLowRecord thresholdLowRecord = new ThresholdLowRecord();
        thresholdLowRecord.setDeviceName(deviceName);
        thresholdLowRecord.setPacket(packet);
        thresholdLowRecord.setXvrmsInIPSUnit(thresholdRecord.getXvrmsInIPSUnit());
        thresholdLowRecord.setYvrmsInIPSUnit(thresholdRecord.getYvrmsInIPSUnit());
        thresholdLowRecord.setZvrmsInIPSUnit(thresholdRecord.getZvrmsInIPSUnit());
        thresholdLowRecord.setTemperatureFromAPI(thresholdRecord.getTemperature());
        return thresholdLowRecord;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later writes to that array show through
     * getThresholdBytes.
     */
    public ThresholdLowRecord(byte[] thresholdBytes) {
        super(thresholdBytes);
        this.thresholdBytes = thresholdBytes;
    }

    private byte[] thresholdBytes;

    /**
     * Emits only the three VRMS counts and the temperature, as tag;value pairs with no separator
     * between pairs. For counts 120, 130 and 140 and temperature 300 the result is
     * #THRES_LOW_VRMS_X;120#THRES_LOW_VRMS_Y;130#THRES_LOW_VRMS_Z;140#THRES_LOW_TEMPERATURE;300.
     */
    @Override
    public String toJsonString() {
        return "#THRES_LOW_VRMS_X;" + xvrms + "#THRES_LOW_VRMS_Y;" + yvrms + "#THRES_LOW_VRMS_Z;" + zvrms
                + "#THRES_LOW_TEMPERATURE;" + temperature;
    }

    @Override
    public byte[] getThresholdBytes() {
        return this.thresholdBytes;
    }

    /*Out-of-range values are stored as MAX_VRMS_XYZ; a null value falls back to the default threshold*/
    @Override
    public void setXvrmsInIPSUnit(Double xvrmsInIPSUnit) {
        // The null test must run before the comparisons, because comparing a null Double with a
        // double unboxes it and throws NullPointerException. A value below MIN_VRMS_IPS is stored
        // as the maximum, not the minimum.
        if ((xvrmsInIPSUnit != null)
                && ((xvrmsInIPSUnit > MAX_VRMS_IPS) || (xvrmsInIPSUnit < MIN_VRMS_IPS))) {
            setXvrms(MAX_VRMS_XYZ);
        } else if (xvrmsInIPSUnit == null) {
            // The fallback is looked up in ENGLISH units, giving 0.4, which then goes through the
            // same count conversion as a supplied value.
            final double xvrmsInIPS = defaultValue(MyFragment.SeriesType.VRMS_X, UnitsManager.UnitsType.ENGLISH);
            setXvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(xvrmsInIPS));
        } else {
            setXvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(xvrmsInIPSUnit));
        }
    }

    /*Out-of-range values are stored as MAX_VRMS_XYZ; a null value falls back to the default threshold*/
    @Override
    public void setYvrmsInIPSUnit(Double yvrmsInIPSUnit) {
        if ((yvrmsInIPSUnit != null)
                && ((yvrmsInIPSUnit > MAX_VRMS_IPS) || (yvrmsInIPSUnit < MIN_VRMS_IPS))) {
            setYvrms(MAX_VRMS_XYZ);
        } else if (yvrmsInIPSUnit == null) {
            final double yvrmsInIPS = defaultValue(MyFragment.SeriesType.VRMS_Y, UnitsManager.UnitsType.ENGLISH);
            setYvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(yvrmsInIPS));
        } else {
            setYvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(yvrmsInIPSUnit));
        }
    }

    /*Out-of-range values are stored as MAX_VRMS_XYZ; a null value falls back to the default threshold*/
    @Override
    public void setZvrmsInIPSUnit(Double zvrmsInIPSUnit) {
        if ((zvrmsInIPSUnit != null)
                && ((zvrmsInIPSUnit > MAX_VRMS_IPS) || (zvrmsInIPSUnit < MIN_VRMS_IPS))) {
            setZvrms(MAX_VRMS_XYZ);
        } else if (zvrmsInIPSUnit == null) {
            final double zvrmsInIPS = defaultValue(MyFragment.SeriesType.VRMS_Z, UnitsManager.UnitsType.ENGLISH);
            // Z converts with the Z-specific scale, unlike X and Y, in both the default branch and
            // the supplied-value branch.
            setZvrms(unitsManager.scaleFromIPS_VRMS_ZToCounts(zvrmsInIPS));
        } else {
            setZvrms(unitsManager.scaleFromIPS_VRMS_ZToCounts(zvrmsInIPSUnit));
        }
    }

    /**
     * All three VRMS axes share one default: 0.4 for ENGLISH and 10.16 for any other units type.
     * Temperature gives 167.0 or 75.0 by the same test, and every other series type returns null.
     * The IPS setters unbox the result to double, which works there because each VRMS case returns
     * a value.
     */
    public static Double defaultValue(final MyFragment.SeriesType seriesType, final UnitsManager.UnitsType unitsConfigurationUnitsType) {
        Double defValue;
        switch (seriesType) {
            case VRMS_X:
            case VRMS_Y:
            case VRMS_Z:
                defValue = (unitsConfigurationUnitsType == UnitsManager.UnitsType.ENGLISH) ? 0.4 : 10.16;
                break;
            case TEMPERATURE:
                defValue = (unitsConfigurationUnitsType == UnitsManager.UnitsType.ENGLISH) ? 167.0 : 75.0;
                break;
            default:
                defValue = null;
                break;
        }
        return defValue;
    }
}
