/*
 * Decodes the vibration-specific fields of an iAlert3 advertising packet: BRMS axis values from
 * fixed positions in the response packet, FFT bin-size options through the vibration M4 status,
 * and a firmware revision category. Decoded values are cached in fields on first access. In
 * bootloader mode the BRMS getters return null before any cache is touched.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.util.Arrays;
import java.util.HashMap;

public class ITTiAlert3VibrationAdvertisingPacket extends ITTiAlert3AdvertisingPacket {
  private ITTAxialValues brms1, brms2;
  private ITTiAlert3VibrationM4Status m4Status;
  /**
   * Positions within the response packet, two apart, read with
   * getShortFromPositionWithinResponsePacket.
   */
  private static int BRMS1PositionXInRespPacket = 12, BRMS1PositionYInRespPacket = 14, BRMS1PositionZInRespPacket = 16, BRMS2PositionZInRespPacket = 18;

  ITTiAlert3VibrationAdvertisingPacket(String macAddress, String utcTime, byte[] advertisingPacketData, byte[] responsePacketData) {
    super(macAddress, utcTime, advertisingPacketData, responsePacketData);
  }

  @Override
  public ITTAxialValues getBrms1() {
    // In bootloader mode the response packet is not decoded at all, and nothing is cached.
    if (isInBootloaderMode()) {
      return null;
    }
    if (brms1 == null) {
      UnitsManager unitsManager = unitsManager();
      Double x = unitsManager.scaleiAlert3RMS((double) getShortFromPositionWithinResponsePacket(BRMS1PositionXInRespPacket), getDigitalAccelerometerRangeOption());
      Double y = unitsManager.scaleiAlert3RMS((double) getShortFromPositionWithinResponsePacket(BRMS1PositionYInRespPacket), getDigitalAccelerometerRangeOption());
      Double z = unitsManager.scaleiAlert3RMS((double)getShortFromPositionWithinResponsePacket(BRMS1PositionZInRespPacket), getDigitalAccelerometerRangeOption());
      brms1 = new ITTAxialValues(x, y, z);
    }
    return brms1;
  }

  @Override
  public ITTAxialValues getBrms2() {
    if (isInBootloaderMode()) {
      return null;
    }
    if (brms2 == null) {
      // Only Z is present for the second band, and it uses the G conversion, matching how the
      // trend record handles BRMS2.
      Double z = unitsManager().scaleiAlert3G((double)getShortFromPositionWithinResponsePacket(BRMS2PositionZInRespPacket), getDigitalAccelerometerRangeOption());
      brms2 = new ITTAxialValues(null, null, z);
    }
    return brms2;
  }

  @Override
  public ITTiAlert3VibrationM4Status getM4Status() {
    // Caches the superclass status on the first call; the cast requires the superclass to have
    // built a vibration status, otherwise a ClassCastException is thrown.
    return m4Status == null ? m4Status = (ITTiAlert3VibrationM4Status) super.getM4Status() : m4Status;
  }

  public Integer getLowFftOptionId() {
    return getM4Status().getLowFftOptionId();
  }

  public ITTFFTOption getLowFftOption() {
    return getM4Status().getLowFftOption();
  }

  public Integer getHighFftOptionId() {
    return getM4Status().getHighFftOptionId();
  }

  public ITTFFTOption getHighFftOption() {
    return getM4Status().getHighFftOption();
  }

  public Integer getFluxFftOptionId() {
    return getM4Status().getFluxFftOptionId();
  }

  public ITTFFTOption getFluxFftOption() {
    return getM4Status().getFluxFftOption();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ITTiAlert3VibrationAdvertisingPacket)) return false;
    ITTiAlert3VibrationAdvertisingPacket that = (ITTiAlert3VibrationAdvertisingPacket) o;
    // Two packets are equal only when both raw byte arrays match; the MAC address and time passed
    // to the constructor are not compared.
    return Arrays.equals(advertisingPacketData, that.advertisingPacketData) && Arrays.equals(responsePacketData, that.responsePacketData);
  }

  public enum RevisionCategoryEnum {
    SILENT,
    SUGGESTED,
    MANDATORY
  }

  public RevisionCategoryEnum getMostRecentRevisionCategory() {
    // The revision is looked up as a decimal string; any revision not in the table, such as 20,
    // gives null.
    return (RevisionCategoryEnum) revisionDictionary().get(String.valueOf(getHardwareSoftwareRevision()));
  }

  private HashMap revisionDictionary() {
    // The table is rebuilt on each call.
    HashMap<String, RevisionCategoryEnum> map = new HashMap<>();
    // revisions that are updated silently
    map.put("15", RevisionCategoryEnum.SILENT);
    map.put("16", RevisionCategoryEnum.SILENT);

    map.put("99", RevisionCategoryEnum.SUGGESTED);
    map.put("100", RevisionCategoryEnum.MANDATORY);
    return map;
  }
}
