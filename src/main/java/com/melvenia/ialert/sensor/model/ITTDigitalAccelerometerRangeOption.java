/*
 * Maps a digital accelerometer range option id to a measuring range in g and to fixed scale
 * factors for FFT, waveform (TWF) and RMS values. The constructor sets every field once, and the
 * getters, setters and toMap expose them. Ids 0 to 3 each double the range and halve the FFT and
 * TWF scales of the id before, so id 2 gives 8 g, fftScale 8660 and twfScale 4016.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents digital accelerometer range option
 */
public class ITTDigitalAccelerometerRangeOption {

    private int digitalAccelerometerRangeOptionId;
    private int rangeInG;
    private double fftScale;
    private double twfScale;
    private double rmsScale;

    /**
     * @param digitalAccelerometerRangeOptionId Enum of digital accelerometer range option
     */
    public ITTDigitalAccelerometerRangeOption(int digitalAccelerometerRangeOptionId) {
        // The locals start at zero, so an id outside 0 to 3 leaves rangeInG, fftScale and twfScale
        // at 0 while the id itself is still stored.
        int rangeInG = 0;
        double twfScale = 0;
        double fftScale = 0;

        if (digitalAccelerometerRangeOptionId == 0) {        // 0
            rangeInG = 2;
            fftScale = 34640;
            twfScale = 16064;
        } else if (digitalAccelerometerRangeOptionId == 1) { // 1
            rangeInG = 4;
            fftScale = 17320;
            twfScale = 8032;
        } else if (digitalAccelerometerRangeOptionId == 2) { // 2
            rangeInG = 8;
            fftScale = 8660;
            twfScale = 4016;
        } else if (digitalAccelerometerRangeOptionId == 3) { // 3
            rangeInG = 16;
            fftScale = 4330;
            twfScale = 2008;
        }

        this.digitalAccelerometerRangeOptionId = digitalAccelerometerRangeOptionId;
        this.rangeInG = rangeInG;
        this.fftScale = fftScale;
        this.twfScale = twfScale;
        // rmsScale is the same for every id, including unknown ones.
        this.rmsScale = 1289;
    }

    public int getDigitalAccelerometerRangeOptionId() {
        return this.digitalAccelerometerRangeOptionId;
    }

    /**
     * Each setter changes only its own field, so setting a new id does not recompute the range or
     * the scales.
     */
    public void setDigitalAccelerometerRangeOptionId(int digitalAccelerometerRangeOptionId) {
        this.digitalAccelerometerRangeOptionId = digitalAccelerometerRangeOptionId;
    }

    public int getRangeInG() {
        return this.rangeInG;
    }

    public void setRangeInG(int rangeInG) {
        this.rangeInG = rangeInG;
    }

    public double getFftScale() {
        return this.fftScale;
    }

    public void setFftScale(double fftScale) {
        this.fftScale = fftScale;
    }

    public double getTwfScale() {
        return this.twfScale;
    }

    public void setTwfScale(double twfScale) {
        this.twfScale = twfScale;
    }

    public double getRmsScale() {
        return this.rmsScale;
    }

    public void setRmsScale(double rmsScale) {
        this.rmsScale = rmsScale;
    }

    /**
     * Builds a new map from the current getter values, so later setter calls do not change a map
     * that was already returned.
     */
    public Map<String, Object> toMap() {
        final ITTDigitalAccelerometerRangeOption self = this;
        return new HashMap<String, Object>() {{
            put("digitalAccelerometerRangeOptionId", self.getDigitalAccelerometerRangeOptionId());
            put("rangeInG", self.getRangeInG());
            put("fftScale", self.getFftScale());
            put("twfScale", self.getTwfScale());
            put("rmsScale", self.getRmsScale());
        }};
    }
}
