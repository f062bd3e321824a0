/*
 * Parses fixed-size iAlert3 trend records from a bulk data payload and exposes each record's
 * fields as scaled values. recordsWithData strips the packet header, cuts the rest into
 * record-sized chunks, drops chunks that fail areDataValid, and builds each remaining chunk
 * through recordWithData, which picks the OHS subclass when the packet interface says so. Every
 * getter decodes bytes from recordData on demand and scales them through a fresh UnitsManager
 * bound to the shared packetInterface, so both must be set before any getter runs. Axis groups and
 * flux RMS are cached after the first read, and equality and hashing use the same array of parsed
 * values.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ITTiAlert3TrendRecord extends ITTiAlert3TimestampedRecord {

  /**
   * Byte offsets into one record: a 4-byte timestamp at 0, then 16-bit fields at even offsets from
   * 4 to 26, giving a 28-byte record.
   */
  final static private int TimestampPosition = 0;
  final static private int TemperaturePosition = 4;
  final static private int VIBRATIONPositionX = 6;
  final static private int VIBRATIONPositionY = 8;
  final static private int VIBRATIONPositionZ = 10;
  final static private int GRMSPositionX = 12;
  final static private int GRMSPositionY = 14;
  final static private int GRMSPositionZ = 16;
  final static private int BRMS1PositionX = 18;
  final static private int BRMS1PositionY = 20;
  final static private int BRMS1PositionZ = 22;
  final static private int BRMS2PositionZ = 24;
  final static private int FluxRMSPosition = 26;
  final static private int recordSize = 28;

  ITTiAlert3DeviceStatus deviceStatus;
  double vibrationX;
  double vibrationY;
  double vibrationZ;
  double kurtosisX;
  double kurtosisY;
  double kurtosisZ;
  int temperature;
  /**
   * Scaled flux RMS cached by getFrms; it stays null when the raw value is a status code, so those
   * cases are recomputed on each call.
   */
  Double frms;
  /**
   * Filled only as a side effect of getiAlertTimestamp on hardware/software revisions up to 9; on
   * later revisions it stays null.
   */
  ITTiAlert3Bandwidth bandwidth;

  ITTiAlert3TrendRecord() {}

  public static List<ITTiAlert3TrendRecord> recordsWithData(byte[] data, long iAlertRuntime, Date iAlertRuntimeDate, ITTiAlert3AdvertisingPacketInterface packetInterface) {
    List<ITTiAlert3TrendRecord> records = new ArrayList<>();
    // Skips the bulkDataHeaderLength header bytes and splits the rest by the length of the record
    // class that recordWithData will build. For example, a 60-byte payload with a 4-byte header
    // leaves 56 bytes, which is two 28-byte chunks for a non-OHS device.
    List <byte[]> dataChunks = itt_splitIntoChunksOfSize(Arrays.copyOfRange(data, packetInterface.bulkDataHeaderLength() , data.length), !packetInterface.isIAlert3OHS() ? recordLength() : ITTiAlert3OHSTrendRecord.recordLength());
    if(!dataChunks.isEmpty()) {
      for (byte[] chunk : dataChunks) {
        // Invalid chunks are skipped rather than ending the parse, so the list can be shorter than
        // the chunk count, or empty.
        if(areDataValid(chunk, iAlertRuntime, iAlertRuntimeDate, packetInterface))
          records.add(recordWithData(chunk, iAlertRuntime, iAlertRuntimeDate, packetInterface));
      }
    }
    return records;
  }

  public static ITTiAlert3TrendRecord recordWithData(byte[] data, long iAlertRuntime, Date iAlertRuntimeDate, ITTiAlert3AdvertisingPacketInterface packetInterface) {
    ITTiAlert3TrendRecord trendRecord;
    // The subclass chosen here must match the chunk length chosen in recordsWithData.
    if (!packetInterface.isIAlert3OHS()) {
      trendRecord = new ITTiAlert3TrendRecord();
    } else {
      trendRecord = new ITTiAlert3OHSTrendRecord();
    }
    // Every getter reads recordData and packetInterface, so all four setters must run before the
    // record is handed out.
    trendRecord.setRecordData(data);
    trendRecord.setiAlertRuntime(iAlertRuntime);
    trendRecord.setiAlertRuntimeDate(iAlertRuntimeDate);
    trendRecord.setPacketInterface(packetInterface);
    return trendRecord;
  }

  public static boolean areDataValid(byte[] data) {
    boolean valid = ITTiAlert3ResponseRecord.areDataValid(data);
    if (valid) {
      // Timestamps of all ones or of zero are rejected as empty slots; this overload does no date
      // check and ignores the revision-dependent top bit.
      long timestamp = ParserHelper.parseUnsignedInt(Arrays.copyOfRange(data, TimestampPosition, TimestampPosition + 4));
      valid = timestamp != 4294967295L && timestamp != 0;
    }
    return valid;
  }

  // A record whose timestamp lies after the given date is treated as invalid
  public static boolean areDataValid(byte[] data, long iAlertCurrentRuntime, Date recordDate, ITTiAlert3AdvertisingPacketInterface packetInterface) {
    boolean valid = ITTiAlert3ResponseRecord.areDataValid(data);
    if (valid) {
      long timestamp = ParserHelper.parseLittleEndian32BitUInt(Arrays.copyOfRange(data, TimestampPosition, TimestampPosition + ParserHelper.unsignedInt32Size()));
      if (packetInterface.getHardwareSoftwareRevision() <= 9) {
        // -1 << 31 is the int with only bit 31 set; its complement widened to long keeps only the
        // low 31 bits, so a raw 0x80000010 becomes 16. On these revisions the top bit is not part
        // of the time.
        timestamp = timestamp & ~(-1 << 31); // clear most significant bit for hw rev <= 9
      }
      valid = timestamp != 4294967295L && timestamp != 0;
      if (valid) {
        // The timestamp is taken as seconds since the Unix epoch; a record exactly at recordDate
        // is still accepted, because only after() rejects.
        Date timestampDateObject = new Date(timestamp * 1000L);
        return !(timestampDateObject.after(recordDate));
      }
    }
    return false;
  }

  @Override
  public long getiAlertTimestamp() {
    // Unlike areDataValid, this read also stores the top bit as bandwidth before masking it out.
    long iAlertTimestamp = getUnsignedInt32ValueWithOffset(TimestampPosition);
    if (packetInterface.getHardwareSoftwareRevision() <= 9) {
      iAlertTimestamp = getiAlertTimestampFromRawData(iAlertTimestamp);
    }
    return iAlertTimestamp;
  }

  private long getiAlertTimestampFromRawData(long rawTimestamp) {
    // For a 32-bit unsigned value this shift leaves 0 or 1, which selects the bandwidth.
    long bit = rawTimestamp >> 31;  // take most significant bit
    bandwidth = ITTiAlert3Bandwidth.getBandwidthFromBit(bit);
    return rawTimestamp & ~(-1 << 31); //zero out most significant bit of timestamp and return it
  }

  public ITTiAlert3Bandwidth getBandwidth() {
    // Bandwidth exists only after a timestamp decode, so this call fills it on demand; on
    // revisions above 9 it remains null.
    if(bandwidth == null)
      getiAlertTimestamp();
    return bandwidth;
  }

  public ITTiAlert3DeviceStatus getDeviceStatus() {
    return deviceStatus;
  }

  public Double getTemperature() {
    // Read as signed so that readings below zero keep their sign before scaling.
    int temperatureDegrees = getSignedInt16ValueWithOffset(TemperaturePosition);
    return unitsManager().scaleiAlert3Temperature((double)temperatureDegrees);
  }

  ITTAxialValues vibration;

  public ITTAxialValues getVibration() {
    // Cached on the first call; the per-axis getters below are not cached and decode again each
    // time.
    if(vibration == null) {
      Double x = getVibrationX();
      Double y = getVibrationY();
      Double z = getVibrationZ();
      vibration = new ITTAxialValues(x, y, z);
    }
    return vibration;
  }

  ITTDigitalAccelerometerRangeOption digitalAccelerometerRangeOption;

  private ITTDigitalAccelerometerRangeOption getDigitalAccelerometerRangeOption() {
    // Created once, with option 3, only for devices with a digital accelerometer; otherwise null
    // is passed to every scaling call.
    if(digitalAccelerometerRangeOption == null && packetInterface.isIAlert3WithDigitalAccelerometer()) {
      digitalAccelerometerRangeOption = new ITTDigitalAccelerometerRangeOption(3);
    }
    return digitalAccelerometerRangeOption;
  }

  public Double getVibrationX() {
    int rawValue = getUnsignedInt16ValueWithOffset(VIBRATIONPositionX);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  public Double getVibrationY() {
    int rawValue = getUnsignedInt16ValueWithOffset(VIBRATIONPositionY);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  public Double getVibrationZ() {
    int rawValue = getUnsignedInt16ValueWithOffset(VIBRATIONPositionZ);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  ITTAxialValues grms;

  public ITTAxialValues getGrms() {
    if(grms == null) {
      Double x = getGrmsX();
      Double y = getGrmsY();
      Double z = getGrmsZ();
      grms = new ITTAxialValues(x, y, z);
    }
    return grms;
  }

  public Double getGrmsX() {
    int rawValue = getUnsignedInt16ValueWithOffset(GRMSPositionX);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  public Double getGrmsY() {
    int rawValue = getUnsignedInt16ValueWithOffset(GRMSPositionY);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  public Double getGrmsZ() {
    int rawValue = getUnsignedInt16ValueWithOffset(GRMSPositionZ);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  ITTAxialValues brms1;

  public ITTAxialValues getBrms1() {
    if(brms1 == null) {
      Double x = getBrms1X();
      Double y = getBrms1Y();
      Double z = getBrms1Z();
      brms1 = new ITTAxialValues(x, y, z);
    }
    return brms1;
  }

  private Double getBrms1X() {
    int rawValue = getUnsignedInt16ValueWithOffset(BRMS1PositionX);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  private Double getBrms1Y() {
    int rawValue = getUnsignedInt16ValueWithOffset(BRMS1PositionY);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  private Double getBrms1Z() {
    int rawValue = getUnsignedInt16ValueWithOffset(BRMS1PositionZ);
    return unitsManager().scaleiAlert3RMS((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  ITTAxialValues brms2;

  public ITTAxialValues getBrms2() {
    if(brms2 == null) {
      Double x, y;
      // The second band has only a Z reading, so X and Y stay null in the axial values.
      x = y = (Double)null;
      Double z = getBrms2Z();
      brms2 = new ITTAxialValues(x, y, z);
    }
    return brms2;
  }

  private Double getBrms2Z() {
    int rawValue = getUnsignedInt16ValueWithOffset(BRMS2PositionZ);
    // Scaled with the G conversion, not the RMS conversion used by the other axis values.
    return unitsManager().scaleiAlert3G((double)rawValue, getDigitalAccelerometerRangeOption());
  }

  public Double getFrms() {
    // A device without a flux sensor always yields null; this is checked before the cache, so it
    // never fills frms.
    if(isFrmsUnavailableDueToFluxSensorUnavailable()) {
      return null;
    } else if(frms == null) {
      UnitsManager unitsManager = unitsManager();
      double rawFrms = getRawFrms();
      // Raw 65534 and 65535 are status codes (saturated and disabled, per the methods below), not
      // readings, so they produce null instead of a scaled value.
      frms = rawFrms != 65534 && rawFrms != 65535 ?  unitsManager.scaleiAlert3FluxRms((double) rawFrms) : null;
    }
    return frms;
  }

  private int getRawFrms() {
    return getUnsignedInt16ValueWithOffset(FluxRMSPosition);
  }

  public boolean isIAlert3OHS() {
    return packetInterface.isIAlert3OHS();
  }

  public Boolean isFrmsUnavailableDueToFluxSensorUnavailable() {
    return packetInterface.isIAlert3WithoutFlux();
  }

  public Boolean isFrmsUnavailableDueToFluxSensorSaturated() {
    return getRawFrms() == 65534.0;
  }

  public Boolean isFrmsUnavailableDueToFluxSensorDisabled() {
    return getRawFrms() == 65535.0;
  }

  public String getFrmsUnavailabilityStatus() {
    // The order sets priority: a missing sensor is reported even if the raw field also holds a
    // status code, and a normal reading gives null.
    if(isFrmsUnavailableDueToFluxSensorUnavailable()) {
      return "STATUS_FLUX_SENSOR_UNAVAILABLE";
    } else if(isFrmsUnavailableDueToFluxSensorSaturated()) {
      return "STATUS_FLUX_SENSOR_SATURATED";
    } else if (isFrmsUnavailableDueToFluxSensorDisabled()) {
      return "STATUS_FLUX_SENSOR_DISABLED";
    } else
      return null;
  }

  private int valueWithOffset(int offset) {
    return ParserHelper.parseUnsignedShort(Arrays.copyOfRange(recordData, offset, offset + 2));
  }

  UnitsManager unitsManager() {
    // A new instance is made on each call and bound to this record's packet interface, so scaling
    // follows the device type.
    UnitsManager unitsManager = new UnitsManager();
    unitsManager.setPacketInterface(packetInterface);
    return unitsManager;
  }

  int getUnsignedInt16ValueWithOffset(int offset) {
    // Each read copies the field bytes into a new array before parsing; if a field starts inside
    // recordData but runs past its end, the missing bytes come back as zeros, per
    // Arrays.copyOfRange.
    return ParserHelper.parseLittleEndian16BitUInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt16Size()));
  }

  int getSignedInt16ValueWithOffset(int offset) {
    return ParserHelper.parseLittleEndian16BitInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.signedInt16Size()));
  }

  long getUnsignedInt32ValueWithOffset(int offset) {
    return ParserHelper.parseLittleEndian32BitUInt(Arrays.copyOfRange(recordData, offset, offset + ParserHelper.unsignedInt32Size()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ITTiAlert3TrendRecord)) return false;
    // An OHS record never equals a plain one, even with identical bytes, which keeps equals
    // symmetric across the two classes.
    if ((o instanceof ITTiAlert3OHSTrendRecord) != (this instanceof ITTiAlert3OHSTrendRecord)) return false;
    ITTiAlert3TrendRecord that = (ITTiAlert3TrendRecord) o;

    // Records are compared by their parsed values
    return Arrays.equals(parsedValues(), that.parsedValues());
  }

  private Object[] parsedValues() {
    // Equality covers the timestamp, the scaled axis values, the raw flux RMS and the temperature;
    // device status and bandwidth are not compared, and the scaled values depend on
    // packetInterface as well as on the bytes.
    return new Object[] {
        getiAlertTimestamp(),
        getVibrationX(),
        getVibrationY(),
        getVibrationZ(),
        getGrmsX(),
        getGrmsY(),
        getGrmsZ(),
        getBrms1X(),
        getBrms1Y(),
        getBrms1Z(),
        getBrms2Z(),
        getRawFrms(),
        getTemperature()
    };
  }

  @Override public int hashCode() {
    // Built from the same array as equals, so equal records hash alike.
    return Arrays.hashCode(parsedValues());
  }

  public Map<String, Object> toMap() {
    // Double-brace initialisation creates an anonymous HashMap subclass; null values are kept for
    // a missing bandwidth, flux value or status.
    return new HashMap<String, Object>() {{
      put("timestamp", getiAlertTimestamp());
      put("recordDate", getRecordDateString());
      put("bandwidth", getBandwidth() != null ? getBandwidth().name().toUpperCase() : null);
      put("vibration", getVibration().toMap());
      put("temperature", getTemperature());
      put("grms", getGrms().toMap());
      put("brms1", getBrms1().toMap());
      put("brms2", getBrms2().toMap());
      put("frms", getFrms());
      put("frmsUnavailabilityStatus", getFrmsUnavailabilityStatus());
    }};
  }

  @Override public String toString() {
    // Mirrors toMap, except that it leaves out frmsUnavailabilityStatus.
    return "iAlert3 Trend Record:\n" +
        "timestamp: " + getiAlertTimestamp() + "\n" +
        "recordDate: " + getRecordDateString() + "\n" +
        "bandwidth: " + (getBandwidth() != null ? getBandwidth().name().toUpperCase() : null) + "\n" +
        "vibration: " + getVibration().toMap() + "\n" +
        "temperature: " + getTemperature() + "\n" +
        "grms: " + getGrms().toMap() + "\n" +
        "brms1: " + getBrms1().toMap() + "\n" +
        "brms2: " + getBrms2().toMap() + "\n" +
        "frms: " + getFrms() + "\n";
  }

  /**
   * Used by recordsWithData to size the chunks for non-OHS devices.
   */
  static public int recordLength() { return recordSize; }
}
