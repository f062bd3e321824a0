/*
 * Holds a start and end frequency for each of three axes plus one shared bin width in Hz, and
 * turns them into FFT bin indices and bin counts by dividing and truncating to int. For example,
 * 0.5 to 799.5 Hz at 0.5 Hz per bin gives 1599 bins, with start bin 1 and end bin 1599.
 */
package com.melvenia.ialert.sensor.model;

class ITTFFTFrequencyRange {

    private FrequencyRange x;
    private FrequencyRange y;
    private FrequencyRange z;
    private double HzPerBin;

    /**
     * Bounds are boxed from primitive arguments, so this constructor never stores null.
     */
    static class FrequencyRange {
        private Double from;
        private Double to;

        FrequencyRange(double from, double to) {
            this.from = from;
            this.to = to;
        }

        Double getFrom() {
            return from;
        }

        Double getTo() {
            return to;
        }
    }
    
    /**
     * The ranges are stored as passed, so one FrequencyRange instance may be shared by all three
     * axes.
     */
    ITTFFTFrequencyRange(FrequencyRange x, FrequencyRange y, FrequencyRange z, double hzPerBin) {
        this.x = x;
        this.y = y;
        this.z = z;
        HzPerBin = hzPerBin;
    }

    private FrequencyRange getX() {
        return x;
    }

    Double getFromX() {
        return getX().getFrom();
    }

    Double getToX() {
        return getX().getTo();
    }

    private FrequencyRange getY() {
        return y;
    }

    Double getFromY() {
        return getY().getFrom();
    }

    Double getToY() {
        return getY().getTo();
    }

    private FrequencyRange getZ() {
        return z;
    }

    Double getFromZ() {
        return getZ().getFrom();
    }

    Double getToZ() {
        return getZ().getTo();
    }

    double getHzPerBin() {
        return HzPerBin;
    }

    /**
     * The span divided by the bin width plus one counts both end bins. The int cast truncates
     * toward zero: 10 to 1000 Hz at 1 Hz per bin gives 991.
     */
    int getNumberOfBinsForX() {
        return (int)((getToX() - getFromX()) / getHzPerBin() + 1);
    }

    int getNumberOfBinsForY() {
        return (int)((getToY() - getFromY()) / getHzPerBin() + 1);
    }

    int getNumberOfBinsForZ() {
        return (int)((getToZ() - getFromZ()) / getHzPerBin() + 1);
    }

    /**
     * The start frequency divided by the bin width, truncated, gives the bin index; 10 Hz at 1 Hz
     * per bin is bin 10.
     */
    int getStartBinForX() {
        return (int)(getFromX() / getHzPerBin());
    }

    int getEndBinForX() {
        return (int)(getToX() / getHzPerBin());
    }

    int getStartBinForY() {
        return (int)(getFromY() / getHzPerBin());
    }

    int getEndBinForY() {
        return (int)(getToY() / getHzPerBin());
    }

    int getStartBinForZ() {
        return (int)(getFromZ() / getHzPerBin());
    }

    int getEndBinForZ() {
        return (int)(getToZ() / getHzPerBin());
    }
}
