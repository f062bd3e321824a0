/*
 * Extends the base M4 status with three FFT options: low vibration, high vibration and flux. The
 * constructor passes the raw status to the superclass, then decodes an id for each option from the
 * same raw int at offsets 10, 12 and 14. Each id is resolved to an option of the matching type,
 * and after that the values are only read.
 */
package com.melvenia.ialert.sensor.model;

import java.util.Map;

public class ITTiAlert3VibrationM4Status extends ITTiAlert3M4Status {
  private Integer lowFftOptionId, highFftOptionId, fluxFftOptionId;
  private ITTFFTOption lowFftOption, highFftOption, fluxFftOption;
  private static final int LOW_FFT_OPTION_OFFSET = 10, HIGH_FFT_OPTION_OFFSET = 12, FLUX_FFT_OPTION_OFFSET = 14;

  ITTiAlert3VibrationM4Status(int rawVibrationM4Status, int canActuallyHopStatus) {
    super(rawVibrationM4Status, canActuallyHopStatus);
    // Runs after super, so the base fields are set first; the option fields are filled only here.
    setVibrationRawM4Status(rawVibrationM4Status);
  }

  private void setVibrationRawM4Status(int rawVibrationM4Status) {
    lowFftOptionId = ParserHelper.twoBitsToInteger(rawVibrationM4Status, LOW_FFT_OPTION_OFFSET);
    // Each id is resolved within its own option type, so the lookup depends on both the type and
    // the id.
    lowFftOption = ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.LowVibeOption, lowFftOptionId);
    highFftOptionId = ParserHelper.twoBitsToInteger(rawVibrationM4Status, HIGH_FFT_OPTION_OFFSET);
    highFftOption = ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.HighVibeOption, highFftOptionId);
    fluxFftOptionId = ParserHelper.twoBitsToInteger(rawVibrationM4Status, FLUX_FFT_OPTION_OFFSET);
    fluxFftOption = ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.FluxOption, fluxFftOptionId);
  }

  public Integer getLowFftOptionId() {
    return lowFftOptionId;
  }

  public ITTFFTOption getLowFftOption() {
    return lowFftOption;
  }

  public Integer getHighFftOptionId() {
    return highFftOptionId;
  }

  public ITTFFTOption getHighFftOption() {
    return highFftOption;
  }

  public Integer getFluxFftOptionId() {
    return fluxFftOptionId;
  }

  public ITTFFTOption getFluxFftOption() {
    return fluxFftOption;
  }

  @Override
  public Map<String, Object> toMap() {
    // Adds the three options as nested maps to the base map; each option must be non-null here,
    // since toMap is called on it.
    Map<String, Object> map = super.toMap();
    map.put("lowVibeFFTOption", getLowFftOption().toMap());
    map.put("highVibeFFTOption", getHighFftOption().toMap());
    map.put("fluxFFTOption", getFluxFftOption().toMap());
    return map;
  }

  @Override public String toString() {
    // Appends each option id and its Hz-per-bin value after the base status text; like toMap, this
    // needs all three options to be non-null.
    return super.toString() + "VibrationM4Status:\n  fftLowBinSizeOption: " + getLowFftOptionId() + "\n" +
        "  fftLowBinSizeValue: " + getLowFftOption().getHzPerBin() + "\n" +
        "  fftHighBinSizeOption: " + getHighFftOptionId() + "\n" +
        "  fftHighBinSizeValue: " + getHighFftOption().getHzPerBin() + "\n" +
        "  fftFluxBinSizeOption: " + getFluxFftOptionId() + "\n" +
        "  fftFluxBinSizeValue: " + getFluxFftOption().getHzPerBin() + "\n";
  }
}
