/*
 * Holds the sensor id, record timestamp, record type and detected run speed for one sensor input
 * of a diagnostics report.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;

public class OutputAssetSensor {

    public String fftSensorId;
    public long fftRecordTs;
    public iAlertFFTRecord.FFTType fftType;
    public double detectedRunSpeed;

    public void clear() {
        fftSensorId = null;
        fftRecordTs = 0;
        fftType = null;
        detectedRunSpeed = 0;
    }

    // Getters

    public String getFftSensorId() {
        return fftSensorId;
    }

    public long getFftRecordTs() {
        return fftRecordTs;
    }

    /**
     * Requires a non-null fftType, which clear resets to null.
     */
    public String getFftName() {
        return this.fftType.getName();
    }
}
