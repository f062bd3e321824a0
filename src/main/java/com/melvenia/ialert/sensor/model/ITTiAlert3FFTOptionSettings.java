/*
 * Splits a short of FFT settings into three 2-bit option ids and resolves each, together with its
 * option type, to an ITTFFTOption for low vibration, high vibration and flux. toMap and toString
 * read the three resolved options, so they rely on each lookup having returned one.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

public class ITTiAlert3FFTOptionSettings {
  private short fftOptionSettings;

  protected ITTFFTOption lowFftOption;
  protected ITTFFTOption highFftOption;
  protected ITTFFTOption fluxFftOption;

  ITTiAlert3FFTOptionSettings() {}

  ITTiAlert3FFTOptionSettings(short fftSettings) {
    setFftOptionSettings(fftSettings);
  }

  /**
   * Example: 0x24 gives low id 0, high id (0x24 >> 2) & 3 = 1 and flux id (0x24 >> 4) & 3 = 2. The
   * masks keep each id in 0 to 3 even for a negative short, and bits 6 and up are ignored.
   */
  void setFftOptionSettings(short fftSettings) {
    this.fftOptionSettings = fftSettings;

    // each FFT option id is a 2-bit field:
    this.lowFftOption = ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.LowVibeOption, fftSettings & 0x03);         // bits 0-1
    this.highFftOption = ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.HighVibeOption, (fftSettings >> 2) & 0x03);  // bits 2-3
    this.fluxFftOption = ITTFFTOption.getFftOptionByFftOptionTypeAndId(ITTFFTOption.FFTOptionType.FluxOption, (fftSettings >> 4) & 0x03);      // bits 4-5
  }

  /**
   * Returns the short as passed in, including any bits above 5.
   */
  short getRawFftOptionSettings() {
    return fftOptionSettings;
  }

  public ITTFFTOption getLowFftOption() {
    return lowFftOption;
  }

  public ITTFFTOption getHighFftOption() {
    return highFftOption;
  }

  public ITTFFTOption getFluxFftOption() {
    return fluxFftOption;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("lowVibeFFTOption", getLowFftOption().toMap());
    map.put("highVibeFFTOption", getHighFftOption().toMap());
    map.put("fluxFFTOption", getFluxFftOption().toMap());
    return map;
  }

  @Override
  public String toString() {
    return "M4Status:\n" +
            "  fftLowBinSizeOption: " + getLowFftOption().getFftOptionId() + "\n" +
            "  fftLowBinSizeValue: " + getLowFftOption().getHzPerBin() + "\n" +
            "  fftHighBinSizeOption: " + getHighFftOption().getFftOptionId() + "\n" +
            "  fftHighBinSizeValue: " + getHighFftOption().getHzPerBin() + "\n" +
            "  fftFluxBinSizeOption: " + getFluxFftOption().getFftOptionId() + "\n" +
            "  fftFluxBinSizeValue: " + getFluxFftOption().getHzPerBin() + "\n";
  }

}
