/*
 * Holds one decoded trend sample as plain fields with getters and setters and no logic of its own.
 * TrendParser.insertTrends sets the timestamp, the temperature, the device name and the three rms
 * and curtosis values. isInAlarm, deviceager and timecapture are not set there and keep false and
 * 0.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

public class TrendRecord {
    /**
     * Stored as an int that TrendParser fills only with non-negative big-endian values, so it tops
     * out at 2147483647. timecapture is a separate long.
     */
    private int timestamp;
    private int xrms;
    private int yrms;
    private int zrms;
    private int xcurtosis;
    private int ycurtosis;
    private int zcurtosis;
    /**
     * Holds the unsigned 16-bit count that TrendParser reads, from 0 to 65535.
     */
    private int temperature;
    private boolean isInAlarm;
    private String devicename;
    private int deviceager;
    private long timecapture;

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getXrms() {
        return xrms;
    }

    public void setXrms(int xrms) {
        this.xrms = xrms;
    }

    public int getYrms() {
        return yrms;
    }

    public void setYrms(int yrms) {
        this.yrms = yrms;
    }

    public int getZrms() {
        return zrms;
    }

    public void setZrms(int zrms) {
        this.zrms = zrms;
    }

    public int getXcurtosis() {
        return xcurtosis;
    }

    public void setXcurtosis(int xcurtosis) {
        this.xcurtosis = xcurtosis;
    }

    public int getYcurtosis() {
        return ycurtosis;
    }

    public void setYcurtosis(int ycurtosis) {
        this.ycurtosis = ycurtosis;
    }

    public int getZcurtosis() {
        return zcurtosis;
    }

    public void setZcurtosis(int zcurtosis) {
        this.zcurtosis = zcurtosis;
    }

    public boolean isInAlarm() {
        return isInAlarm;
    }

    public void setIsInAlarm(boolean inAlarm) {
        isInAlarm = inAlarm;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public int getDeviceager() {
        return deviceager;
    }

    public void setDeviceager(int deviceager) {
        this.deviceager = deviceager;
    }

    public long getTimecapture() {
        return timecapture;
    }

    public void setTimecapture(long timecapture) {
        this.timecapture = timecapture;
    }
}
