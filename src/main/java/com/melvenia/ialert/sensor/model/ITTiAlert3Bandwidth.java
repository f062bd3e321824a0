/*
 * Holds a HIGH or LOW bandwidth choice, built from a device bit, a setting flag or an FFT ordering
 * value, and maps it to a bit value, display name, FFT bin size and TWF time, which toMap gathers
 * for callers.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

public class ITTiAlert3Bandwidth {

    public enum BandwidthType {
        HIGH,
        LOW
    }

    /**
     * Every accessor tests only for HIGH, so a null passed to the constructor behaves as LOW.
     */
    BandwidthType bandwidthType;

    ITTiAlert3Bandwidth(BandwidthType bandwidthType) {
        this.bandwidthType = bandwidthType;
    }

    static ITTiAlert3Bandwidth getBandwidthFromBit(long bandwidthBit) {
        // Only 0 maps to HIGH; any other value, e.g. 1 or 2, maps to LOW.
        if (bandwidthBit == 0){
            return new ITTiAlert3Bandwidth(BandwidthType.HIGH);
        } else {
            return new ITTiAlert3Bandwidth(BandwidthType.LOW);
        }
    }

    public static ITTiAlert3Bandwidth getBandwidthFromLowBandwidthSettingMode(boolean lowBandwidthSettingMode){
        if (!lowBandwidthSettingMode) {
            return new ITTiAlert3Bandwidth(BandwidthType.HIGH);
        } else {
            return new ITTiAlert3Bandwidth(BandwidthType.LOW);
        }
    }

    public static ITTiAlert3Bandwidth getBandwidthFromFFTOrdering(int fftOrdering){
        // The sense is reversed compared with getBandwidthFromBit: only 1 gives LOW, and any other
        // value, including 0, gives HIGH.
        if (fftOrdering == 1) {
            return new ITTiAlert3Bandwidth(BandwidthType.LOW);
        } else {
            return new ITTiAlert3Bandwidth(BandwidthType.HIGH);
        }
    }

    public BandwidthType getBandwidthType(){
        return bandwidthType;
    }

    int getBandwidthBitValue() {
        // Inverse of getBandwidthFromBit for 0 and 1: HIGH gives 0, LOW gives 1.
        if (bandwidthType == BandwidthType.HIGH) {
            return 0;
        } else {
            return 1;
        }
    }

    public String name() {
        if (bandwidthType == BandwidthType.HIGH) {
            return "i_ALERT_3_High";
        } else {
            return "i_ALERT_3_Low";
        }
    }

    public int getFFTBinSize(){
        if (bandwidthType == BandwidthType.HIGH) {
            return 2;
        } else {
            return 1;
        }
    }

    public double getTWFTime(){
        if (bandwidthType == BandwidthType.HIGH) {
            return 0.25;
        } else {
            return 0.5;
        }
    }

    public Map<String, Object> toMap() {
        // Builds a new map on every call with three keys, e.g. for HIGH: bandwidth i_ALERT_3_High,
        // fftBinSize 2, twfTime 0.25.
        Map<String, Object> map = new HashMap<>();
        map.put("bandwidth", this.name());
        map.put("fftBinSize", this.getFFTBinSize());
        map.put("twfTime", this.getTWFTime());
        return map;
    }

}
