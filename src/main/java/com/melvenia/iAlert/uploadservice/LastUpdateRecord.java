package com.melvenia.iAlert.uploadservice;

/**
 * Mutable record of a last counter, a second int value and a device name, with getters and
 * setters. The ints default to 0 and the name to null until they are set.
 */
public class LastUpdateRecord {
    private int lastcounter;
    private int lastttend;
    private String devicename=null;

    public int getLastcounter() {
        return lastcounter;
    }

    public void setLastcounter(int lastcounter) {
        this.lastcounter = lastcounter;
    }

    public int getLastttend() {
        return lastttend;
    }

    public void setLastttend(int lastttend) {
        this.lastttend = lastttend;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }
}
