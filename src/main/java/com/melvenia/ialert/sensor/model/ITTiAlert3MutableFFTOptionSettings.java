package com.melvenia.ialert.sensor.model;

/**
 * A mutable FFT option settings with nullable flags indicating which options should/shouldn't be set.
 */
public class ITTiAlert3MutableFFTOptionSettings extends ITTiAlert3FFTOptionSettings {
    /**
     * May be null, in which case every unset option falls back to its default.
     */
    private ITTiAlert3FFTOptionSettings lastValidSettings;

    /**
     * Gets the raw FFT option settings.
     *
     * @return The raw FFT option settings.
     */
    @Override
    short getRawFftOptionSettings() {
        short ohsOptions = lastValidSettings != null ? lastValidSettings.getRawFftOptionSettings() : 0;

        // Each missing option is filled from the last valid settings, or from its type's default
        // when those are absent. The fields themselves are assigned, so after the first call later
        // changes to the last valid settings no longer reach them.
        if (lowFftOption == null) {
            if (lastValidSettings != null
                    && lastValidSettings.lowFftOption != null) {
                this.lowFftOption = this.lastValidSettings.lowFftOption;
            } else {
                this.lowFftOption = ITTFFTOption.getDefaultFftOptionByFftOptionType(ITTFFTOption.FFTOptionType.LowVibeOption);
            }
        }
        if (highFftOption == null) {
            if (lastValidSettings != null
                    && lastValidSettings.highFftOption != null) {
                this.highFftOption = this.lastValidSettings.highFftOption;
            } else {
                this.highFftOption = ITTFFTOption.getDefaultFftOptionByFftOptionType(ITTFFTOption.FFTOptionType.HighVibeOption);
            }
        }
        if (fluxFftOption == null) {
            if (lastValidSettings != null
                    && lastValidSettings.fluxFftOption != null) {
                this.fluxFftOption = this.lastValidSettings.fluxFftOption;
            } else {
                this.fluxFftOption = ITTFFTOption.getDefaultFftOptionByFftOptionType(ITTFFTOption.FFTOptionType.FluxOption);
            }
        }

        //Set the low option, high option, and flux option.
        ohsOptions = (short) (fluxFftOption.getFftOptionId() << 4
                | highFftOption.getFftOptionId() << 2
                | lowFftOption.getFftOptionId());

        // Packed as flux << 4 | high << 2 | low. For example, flux 2, high 1, low 3 gives 32 | 4 |
        // 3 = 39. Low and high ids wider than two bits would spill into the next field.
        return ohsOptions;
    }

    // Setters

    /**
     * Set the last valid settings.
     *
     * @param lastValidSettings Set the last valid settings.
     */
    void setLastValidSettings(ITTiAlert3FFTOptionSettings lastValidSettings) {
        this.lastValidSettings = lastValidSettings;
    }

    /**
     * Set the low resolution FFT option.
     *
     * @param lowFftOption The low resolution FFT option.
     */
    public void setLowFftOption(ITTFFTOption lowFftOption) {
        this.lowFftOption = lowFftOption;
    }

    /**
     * Set the high resolution FFT option.
     *
     * @param highFftOption The high resolution FFT option.
     */
    public void setHighFftOption(ITTFFTOption highFftOption) {
        this.highFftOption = highFftOption;
    }

    /**
     * Set the flux FFT option.
     *
     * @param fluxFftOption The flux FFT option.
     */
    public void setFluxFftOption(ITTFFTOption fluxFftOption) {
        this.fluxFftOption = fluxFftOption;
    }
}
