package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing a single FFT option.
 */
public class ITTFFTOption {

    /**
     * Represents possible FFT Option Types
     */
    public enum FFTOptionType {
        iAlert2V2,
        iAlert2V3,
        LowVibeOption,
        HighVibeOption,
        FluxOption,
        AccelerationStreaming
    }

    // Instance Variables

    static List<ITTFFTOption> fftOptions = new ArrayList<>();

    private FFTOptionType fftOptionType;
    private int fftOptionId;
    private ITTFFTFrequencyRange fftFrequencyRange;
    private double twfSampleDurationInSeconds;

    static {
        // One range object is shared by all three axes of an option, and a new one is made per
        // option, so options never share ranges.
        ITTFFTFrequencyRange.FrequencyRange frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(10, 1000);
        // iAlert2V2 and iAlert2V3 each have only id 0 and have no default in
        // getDefaultFftOptionByFftOptionType.
        fftOptions.add(new ITTFFTOption(FFTOptionType.iAlert2V2, 0, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 1), 0.5));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(5, 1100);
        fftOptions.add(new ITTFFTOption(FFTOptionType.iAlert2V3, 0, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 1), 0.5));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(1, 1599);
        // Within each type, a higher id halves HzPerBin and the window and doubles the sample
        // duration. LowVibe goes from 1 Hz / 0.1953125 s to 0.125 Hz / 1.5625 s.
        fftOptions.add(new ITTFFTOption(FFTOptionType.LowVibeOption, 0, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 1), 0.1953125));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(0.5, 799.5);
        fftOptions.add(new ITTFFTOption(FFTOptionType.LowVibeOption, 1, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 0.5), 0.390625));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(0.25, 399.75);
        fftOptions.add(new ITTFFTOption(FFTOptionType.LowVibeOption, 2, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 0.25), 0.78125));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(0.125, 199.875);
        fftOptions.add(new ITTFFTOption(FFTOptionType.LowVibeOption, 3, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 0.125), 1.5625));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(2, 4990);
        // HighVibe follows the same halving and doubling: 2, 1, 0.5 Hz with 0.15234375, 0.3046875,
        // 0.609375 s.
        fftOptions.add(new ITTFFTOption(FFTOptionType.HighVibeOption, 0, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 2), 0.15234375));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(1, 2495);
        fftOptions.add(new ITTFFTOption(FFTOptionType.HighVibeOption, 1, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 1), 0.3046875));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(0.5, 1247.5);
        fftOptions.add(new ITTFFTOption(FFTOptionType.HighVibeOption, 2, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 0.5), 0.609375));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(2, 8190);
        // Flux steps 2, 1, 0.5, 0.25 Hz with 0.25, 0.5, 1, 2 s.
        fftOptions.add(new ITTFFTOption(FFTOptionType.FluxOption, 0, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 2), 0.25));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(1, 4095);
        fftOptions.add(new ITTFFTOption(FFTOptionType.FluxOption, 1, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 1), 0.5));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(0.5, 2047.5);
        fftOptions.add(new ITTFFTOption(FFTOptionType.FluxOption, 2, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 0.5), 1));

        frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(0.25, 1023.75);
        fftOptions.add(new ITTFFTOption(FFTOptionType.FluxOption, 3, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, 0.25), 2));
    }

    /**
     * Private, so options come only from the static table or the acceleration-streaming generator.
     */
    private ITTFFTOption(FFTOptionType fftOptionType, int fftOptionId, ITTFFTFrequencyRange fftFrequencyRange, double twfSampleDurationInSeconds) {
        this.fftOptionType = fftOptionType;
        this.fftOptionId = fftOptionId;
        this.fftFrequencyRange = fftFrequencyRange;
        this.twfSampleDurationInSeconds = twfSampleDurationInSeconds;
    }

    /**
     * Gets FFT Option Type from class.
     * @return #FFTOptionType
     */
    public FFTOptionType getFftOptionType() {
        return this.fftOptionType;
    }

    /**
     * Gets FFT Option identifier from class.
     * @return FFT Option Id
     */
    public int getFftOptionId() {
        return this.fftOptionId;
    }

    /**
     * @return FFT frequency range of this option
     */
    private ITTFFTFrequencyRange getFftFrequencyRange() {
        return this.fftFrequencyRange;
    }

    /**
     * Gets TWF Sample Duration in Seconds from class.
     *
     * @return TWF Sample Duration in Seconds
     */
    public double getTwfSampleDurationInSeconds() {
        return this.twfSampleDurationInSeconds;
    }

    /**
     * Gets Start Frequency for X axis from class.
     *
     * @return Start Frequency X
     */
    public Double getStartFrequencyForX() {
        return this.getFftFrequencyRange().getFromX();
    }

    /**
     * Gets End Frequency for X axis from class.
     *
     * @return End Frequency X
     */
    public Double getEndFrequencyForX() {
        return this.getFftFrequencyRange().getToX();
    }

    /**
     * Gets Start Frequency for Y axis from class.
     *
     * @return Start Frequency Y
     */
    public Double getStartFrequencyForY() {
        return this.getFftFrequencyRange().getFromY();
    }

    /**
     * Gets End Frequency for Y axis from class.
     *
     * @return End Frequency Y
     */
    public Double getEndFrequencyForY() {
        return this.getFftFrequencyRange().getToY();
    }

    /**
     * Gets Start Frequency for Z axis from class.
     *
     * @return Start Frequency Z
     */
    public Double getStartFrequencyForZ() {
        return this.getFftFrequencyRange().getFromZ();
    }

    /**
     * Gets End Frequency for Z axis from class.
     *
     * @return End Frequency Z
     */
    public Double getEndFrequencyForZ() {
        return this.getFftFrequencyRange().getToZ();
    }

    /**
     * Gets HZ Per Bin from class.
     *
     * @return HZ Per Bin
     */
    public double getHzPerBin() {
        return this.getFftFrequencyRange().getHzPerBin();
    }

    /**
     * Gets Number Of Bins for X axis from class.
     *
     * @return Number Of Bins
     */
    public int getNumberOfBinsForX() {
        return this.getFftFrequencyRange().getNumberOfBinsForX();
    }

    /**
     * Gets Number Of Bins for Y axis from class.
     *
     * @return Number Of Bins
     */
    public int getNumberOfBinsForY() {
        return this.getFftFrequencyRange().getNumberOfBinsForY();
    }

    /**
     * Gets Number Of Bins for Z axis from class.
     *
     * @return Number Of Bins
     */
    public int getNumberOfBinsForZ() {
        return this.getFftFrequencyRange().getNumberOfBinsForZ();
    }

    /**
     * Gets Start Bin for X axis from class.
     *
     * @return Start Bin for X axis
     */
    public int getStartBinForX() {
        return this.getFftFrequencyRange().getStartBinForX();
    }

    /**
     * Gets End Bin for X axis from class.
     *
     * @return End Bin for X axis
     */
    public int getEndBinForX() {
        return this.getFftFrequencyRange().getEndBinForX();
    }

    /**
     * Gets Start Bin for Y axis from class.
     *
     * @return Start Bin for Y axis
     */
    public int getStartBinForY() {
        return this.getFftFrequencyRange().getStartBinForY();
    }

    /**
     * Gets End Bin for Y axis from class.
     *
     * @return End Bin for Y axis
     */
    public int getEndBinForY() {
        return this.getFftFrequencyRange().getEndBinForY();
    }

    /**
     * Gets Start Bin for Z axis from class.
     *
     * @return Start Bin for Z axis
     */
    public int getStartBinForZ() {
        return this.getFftFrequencyRange().getStartBinForZ();
    }

    /**
     * Gets End Bin for Z axis from class.
     *
     * @return End Bin for Z axis
     */
    public int getEndBinForZ() {
        return this.getFftFrequencyRange().getEndBinForZ();
    }

    /**
     * Gets FFT Option by FFT Option Type and Id from class.
     *
     * @param type     #FFTOptionType of fft option
     * @param optionId ID value for fft option
     * @return FFTOption record
     */
    public static ITTFFTOption getFftOptionByFftOptionTypeAndId(FFTOptionType type, int optionId) {
        for (ITTFFTOption record : fftOptions) {
            // type must be non-null because ordinal() is called on it. Returns null when no pair
            // matches, for example iAlert2V2 with id 1.
            if (record.getFftOptionType().ordinal() == type.ordinal() && record.getFftOptionId() == optionId) {
                return record;
            }
        }

        return null;
    }

    /**
     * Gets all FFT Options according to passed FFTOptionType from class.
     *
     * @param type #FFTOptionType of the wanted fft options
     * @return Groups of FFT Options in array by passed FFTOptionType
     */
    public static List<ITTFFTOption> getAllFftOptionsByFftOptionType(FFTOptionType type) {
        // Returns a new list in table order. The list is empty for AccelerationStreaming, because
        // generated options are never added to the table.
        List<ITTFFTOption> filtered = new ArrayList<>();
        for (ITTFFTOption record : fftOptions) {
            if (record.getFftOptionType().ordinal() == type.ordinal()) {
                filtered.add(record);
            }
        }

        return filtered;
    }

    /**
     * Gets default FFT Option by FFT Option type from class.
     *
     * @param type #FFTOptionType accordingly to which fftOption should be returned
     * @return Default FFT Option
     */
    public static ITTFFTOption getDefaultFftOptionByFftOptionType(FFTOptionType type) {
        // The defaults are LowVibe id 1 (0.5 Hz), HighVibe id 0 (2 Hz) and Flux id 1 (1 Hz). Any
        // other type, or null, gives null.
        if (type == null) {
            return null;
        }
        else if (type.ordinal() == FFTOptionType.LowVibeOption.ordinal()) {
            return getFftOptionByFftOptionTypeAndId(FFTOptionType.LowVibeOption, 1);
        }
        else if (type.ordinal() == FFTOptionType.HighVibeOption.ordinal()) {
            return getFftOptionByFftOptionTypeAndId(FFTOptionType.HighVibeOption, 0);
        }
        else if (type.ordinal() == FFTOptionType.FluxOption.ordinal()) {
            return getFftOptionByFftOptionTypeAndId(FFTOptionType.FluxOption, 1);
        }
        else {
            return null;
        }
    }

    /**
     * Generates FFT Option for acceleration streaming using max frequency and twfSampleDurationInSeconds parameters.
     *
     * @param maxFrequency Max. Frequency value
     * @param twfSampleDurationInSeconds The time period over samples collected and duration specified in Seconds
     * @return generated fft option
     */
    public static ITTFFTOption generateFftOptionForAccelerationStreaming(int maxFrequency, int twfSampleDurationInSeconds) {
        // The cast keeps 1/2 from becoming integer 0. Example: 2 s and 1000 Hz give 0.5 Hz bins
        // over 0.5..999.5, which is 1999 bins.
        double hzPerBin = 1 / (double)twfSampleDurationInSeconds;
        ITTFFTFrequencyRange.FrequencyRange frequencyRange = new ITTFFTFrequencyRange.FrequencyRange(hzPerBin, maxFrequency - hzPerBin);
        // The result always has id 0 and is not stored in fftOptions, so the lookup methods never
        // find it.
        return new ITTFFTOption(FFTOptionType.AccelerationStreaming, 0, new ITTFFTFrequencyRange(frequencyRange, frequencyRange, frequencyRange, hzPerBin), twfSampleDurationInSeconds);
    }

    public Map<String, Object> toMap() {
        final ITTFFTOption self = this;
        return new HashMap<String, Object>() {{
            put("fftOptionId", self.getFftOptionId());
            // Only the X axis is written. Every option here uses one range for all axes, so Y and
            // Z would be identical.
            put("binSizeValue", self.getHzPerBin());
            put("startPoint", self.getStartBinForX());
            put("endPoint", self.getEndBinForX());
            put("startFrequency", self.getStartFrequencyForX());
            put("endFrequency", self.getEndFrequencyForX());
        }};

    }
}
