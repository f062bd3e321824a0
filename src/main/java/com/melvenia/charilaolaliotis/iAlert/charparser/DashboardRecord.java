/*
 * Value holder for one device's dashboard: low and high threshold records, a temperature and three
 * per-axis RMS velocities. The dashboard helper fills it after converting to default units, and
 * leaves the numbers at zero when it finds no reading.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

public class DashboardRecord {

    private ThresholdLowRecord thresholdLowRecord;
    private ThresholdHighRecord thresholdHighRecord;
    private double temperature;
    private double vrmsX;
    private double vrmsY;
    private double vrmsZ;

    public ThresholdLowRecord getThresholdLowRecord() {
        return thresholdLowRecord;
    }

    public void setThresholdLowRecord(ThresholdLowRecord thresholdLowRecord) {
        this.thresholdLowRecord = thresholdLowRecord;
    }

    public ThresholdHighRecord getThresholdHighRecord() {
        return thresholdHighRecord;
    }

    public void setThresholdHighRecord(ThresholdHighRecord thresholdHighRecord) {
        this.thresholdHighRecord = thresholdHighRecord;
    }

    public double getTemperature() {
        return temperature;
    }

    /**
     * Takes a boxed Double that is unboxed on assignment, so a null argument throws
     * NullPointerException; the other numeric setters take primitives.
     */
    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public double getVrmsY() {
        return vrmsY;
    }

    public void setVrmsY(double vrmsY) {
        this.vrmsY = vrmsY;
    }

    public double getVrmsX() {
        return vrmsX;
    }

    public void setVrmsX(double vrmsX) {
        this.vrmsX = vrmsX;
    }

    public double getVrmsZ() {
        return vrmsZ;
    }

    public void setVrmsZ(double vrmsZ) {
        this.vrmsZ = vrmsZ;
    }
}
