/*
 * Picks a high or low flux bandwidth and maps it to a fixed FFT bin size and time-waveform length:
 * high gives bin 1.0 and time 0.5, low gives bin 0.5 and time 1.0.
 */
package com.melvenia.ialert.sensor.model;

public class ITTiAlert3FluxBandwidth extends ITTiAlert3Bandwidth {

  ITTiAlert3FluxBandwidth(BandwidthType bandwidthType) {
    super(bandwidthType);
  }

  // A bit value of 0 means high bandwidth, anything else low
  static ITTiAlert3FluxBandwidth getBandwidthFromBit(long bitVal) {
    if (bitVal == 0) {
      return new ITTiAlert3FluxBandwidth(BandwidthType.HIGH);
    } else {
      return new ITTiAlert3FluxBandwidth(BandwidthType.LOW);
    }
  }

  /**
   * Same choice as getBandwidthFromBit, but from the decoded flag, so true maps to LOW.
   */
  public static ITTiAlert3FluxBandwidth getBandwidthFromLowBandwidthSettingMode(boolean isLowBandwidthOn) {
    if (!isLowBandwidthOn) {
      return new ITTiAlert3FluxBandwidth(BandwidthType.HIGH);
    } else {
      return new ITTiAlert3FluxBandwidth(BandwidthType.LOW);
    }
  }

  public double getFluxFFTBinSize() {
    return this.bandwidthType == BandwidthType.HIGH ? 1.0 : 0.5;
  }

  public double getFluxTWFTime() {
    return this.bandwidthType == BandwidthType.HIGH ? 0.5 : 1.0;
  }
}
