/*
 * Abstract base for iAlert3 response records that carry a device runtime, both as a raw long and
 * as a Date, alongside a record date. Subclasses decide how the record date and timestamp are
 * produced, and SeriesType lists the measurement series a record can feed.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import java.util.Date;

public abstract class iAlert3TimestampedRecord extends iAlert3ResponseRecord {
    public long iAlertRuntime;
    public Date iAlertRuntimeDate;
    // Record date in Date format.
    public Date iAlertRecordDate;

    public long getiAlertRuntime() {
        return iAlertRuntime;
    }

    public void setiAlertRuntime(long iAlertRuntime) {
        this.iAlertRuntime = iAlertRuntime;
    }

    public Date getiAlertRuntimeDate() {
        return iAlertRuntimeDate;
    }

    public void setiAlertRuntimeDate(Date iAlertRuntimeDate) {
        this.iAlertRuntimeDate = iAlertRuntimeDate;
    }

    /**
     * Implementations may fill iAlertRecordDate lazily, as iAlert3TrendRecord does.
     */
    public abstract Date getRecordDate();

    public abstract Long getTimestamp();

    /**
     * Most kinds come as X, Y and Z axis triples; the others are single series.
     */
    public enum SeriesType {
        VRMS_X,
        VRMS_Y,
        VRMS_Z,
        TEMPERATURE,
        GRMS_X,
        GRMS_Y,
        GRMS_Z,
        FRMS,
        BRMS1_X,
        BRMS1_Y,
        BRMS1_Z,
        BRMS2_X,
        BRMS2_Y,
        BRMS2_Z,
        KURTOSIS_X,
        KURTOSIS_Y,
        KURTOSIS_Z,
        OIL_LEVEL,
        OIL_WATER_CONTENT,
        OIL_TEMPERATURE,
        OIL_DIELECTRIC,
        FFT_TYPE_X,
        FFT_TYPE_Y,
        FFT_TYPE_Z,
        TWF_TYPE_X,
        TWF_TYPE_Y,
        TWF_TYPE_Z,
        FFT_FLUX,
        TWF_FLUX
    }

}
