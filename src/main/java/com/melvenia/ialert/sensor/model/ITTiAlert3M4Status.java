/*
 * Decodes a 16-bit M4 status word into named flags, choosing how bits 5–6 are read from the device
 * type. generateM4Status maps the device type code to an abstract type and builds a vibration or
 * OHS subclass; the constructor decodes every bit once through setRawM4Status. Bits 5–6 are read
 * either as a two-bit accelerometer range id or as two alarm-check flags, and the reading not used
 * is left null. Getters, toMap and toString expose the decoded fields.
 * getInsertIntoDBAllM4StatusesSQL runs the same decoding for every possible raw value to build a
 * SQL script that refills a lookup table.
 */
package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract  class ITTiAlert3M4Status {
  
  private int rawM4Status; // UINT16
  /**
   * Holds the device type code exactly as passed in; only the decoding step maps it to an abstract
   * type, so equals and the SQL row use this unmapped value.
   */
  private int deviceType;
  private Boolean fluxSaturated; // Bit 0
  private Boolean smartTrendRunDetection; // Bit 1
  private Boolean highResolutionRunSpeed; // Bit 2
  private Boolean fluxLowSensitivity; // Bit 3
  private Boolean overTempCondition; // Bit 4
  private Integer digitalAccelerometerRangeOptionId; // Bits 5-6 (Digital Accelerometer and OHS only)
  private ITTDigitalAccelerometerRangeOption digitalAccelerometerRangeOption; // (Digital Accelerometer and OHS only)
  /**
   * Bit 5 is shared: this field is filled only for device types without a range option and is null
   * otherwise; alarmCheckTempAlarm splits bit 6 the same way.
   */
  private Boolean alarmCheckVibeAlarm; // Bit 5
  private Boolean alarmCheckTempAlarm; // Bit 6
  private Boolean fluxDisabled; // Bit 7
  private Boolean autoRunSpeedEnabled; // Bit 8
  
  
  private static final int FLUX_SATURATED_OFFSET = 0;
  private static final int SMART_TREND_RUN_DETECTION_OFFSET = 1;
  private static final int HIGH_RESOLUTION_RUNSPEED_OFFSET = 2;
  private static final int FLUX_LOW_SENSITIVITY_OFFSET = 3;
  private static final int OVERTEMP_OFFSET = 4;
  /**
   * DIGITAL_ACCELEROMETER_RANGE_OPTION_OFFSET and ALARM_CHECK_VIBE_ALARM both point at bit 5;
   * setRawM4Status picks one reading per device type, never both.
   */
  private static final int DIGITAL_ACCELEROMETER_RANGE_OPTION_OFFSET = 5;
  private static final int ALARM_CHECK_VIBE_ALARM = 5;
  private static final int ALARM_CHECK_TEMP_ALARM = 6;
  private static final int FLUX_DISABLED_OFFSET = 7;
  private static final int AUTO_RUNSPEED_ENABLED_OFFSET = 8;
  
  /**
   * The two iAlert3ITT variants get a vibration status and OHS gets an OHS status; any other
   * abstract type returns null, so callers must check the result before using it.
   */
  public static ITTiAlert3M4Status generateM4Status(int rawM4Status, int deviceType) {
    ITTiAlert3M4Status m4Status = null;
    
    ITTLEPacket.ITTDeviceType type = ITTLEPacket.getAbstractDeviceType(deviceType);
    if (type == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3ITT ||
        type == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer) {
      
      m4Status = new ITTiAlert3VibrationM4Status(rawM4Status, deviceType);
    } else if (type == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3OHS) {
      m4Status = new ITTiAlert3OHSM4Status(rawM4Status, deviceType);
    }
    
    return m4Status;
  }
  
  /**
   * Package-private, so instances come from generateM4Status or subclasses; the raw word is
   * decoded once here, and within this class setRawM4Status is called from nowhere else.
   */
  ITTiAlert3M4Status(int rawM4Status, int deviceType) {
    super();
    this.deviceType = deviceType;
    setRawM4Status(rawM4Status, ITTLEPacket.getAbstractDeviceType(deviceType));
  }
  
  /**
   * Builds a SQL script that empties ia3_m4_status and refills it with one row for each 16-bit raw
   * value, 0 through 65535, decoded as device type 9: a single DELETE followed by a single INSERT
   * with 65536 value tuples.
   */
  public static String getInsertIntoDBAllM4StatusesSQL() {
    List<String> m4StatusInserts = new ArrayList<>();
    
    for (int i = 0; i <= 0xFFFF; i++) {
      // Precondition: type 9 must map to a type that yields an ITTiAlert3VibrationM4Status with a
      // non-null range option, because the cast and the range id lookup below depend on both.
      ITTiAlert3M4Status m4Status = ITTiAlert3M4Status.generateM4Status(i, 9);
      
      List<String> m4StatusValueStrings = new ArrayList<>();
      // Values are added in the same order as the column list in the INSERT below, so moving one
      // line here needs the matching column moved too.
      m4StatusValueStrings.add(String.valueOf(m4Status.getRawM4Status()));
      m4StatusValueStrings.add(m4Status.getFluxDisabled() ? "true" : "false");
      m4StatusValueStrings.add(m4Status.getSmartTrendRunDetection() ? "true" : "false");
      m4StatusValueStrings.add(m4Status.getHighResolutionRunSpeed() ? "true" : "false");
      m4StatusValueStrings.add(m4Status.getFluxLowSensitivity() ? "true" : "false");
      m4StatusValueStrings.add(m4Status.getOverTempCondition() ? "true" : "false");
      
      // Alarm check elements are always written as false
      m4StatusValueStrings.add("false");
      m4StatusValueStrings.add("false");
      
      m4StatusValueStrings.add(m4Status.getFluxSaturated() ? "true" : "false");
      m4StatusValueStrings.add(m4Status.getAutoRunSpeedEnabled() ? "true" : "false");
      ITTiAlert3VibrationM4Status vibrationM4Status = (ITTiAlert3VibrationM4Status) m4Status;
      m4StatusValueStrings.add(String.valueOf(vibrationM4Status.getLowFftOptionId()));
      m4StatusValueStrings.add(String.valueOf(vibrationM4Status.getHighFftOptionId()));
      m4StatusValueStrings.add(String.valueOf(vibrationM4Status.getFluxFftOptionId()));
      m4StatusValueStrings.add(String.valueOf(m4Status.getDeviceType()));
      m4StatusValueStrings.add(String.valueOf(m4Status.getDigitalAccelerometerRangeOption().getDigitalAccelerometerRangeOptionId()));
  
      // Each row becomes a parenthesised, comma-separated tuple; for raw 0 every flag is false, so
      // the tuple starts with 0 and nine false values, then the three FFT option ids, 9 and the
      // range id.
      String m4StatusInsertString = "(" + ITTStringUtils.joinStringList(",", m4StatusValueStrings) + ")";
      m4StatusInserts.add(m4StatusInsertString);
    }
  
    String insertIntoString = "INSERT INTO public.ia3_m4_status\n" +
        "(m4_status_raw, flux_disabled, smart_trend_run_detection, high_resolution_run_speed, flux_low_sensitivity, " +
        "over_temp_condition, alarm_check_vibe_alarm, alarm_check_temp_alarm, flux_saturated, auto_run_speed_enabled, " +
        "fft_vibration_low_option, fft_vibration_high_option, fft_flux_option, sensor_type_id, digital_accelerometer_range_option)\n" +
        "VALUES\n" +
        ITTStringUtils.joinStringList(",\n", m4StatusInserts);
    
    // The DELETE comes first, so running the script replaces the table contents instead of adding
    // a second copy of every row.
    String deleteString = "DELETE FROM ia3_m4_status;\n";
    
    return deleteString + insertIntoString;
  }
  
  /**
   * Each flag comes from ParserHelper.isBitSet at its offset. Example: 0x0161 sets bits 0, 5, 6
   * and 8, so fluxSaturated and autoRunSpeedEnabled are true, bits 1–4 and 7 read false, and bits
   * 5–6 go to the alarm flags or the range option as chosen below.
   */
  private void setRawM4Status(int rawM4Status, ITTLEPacket.ITTDeviceType deviceType) {
    this.rawM4Status = rawM4Status;
    
    this.fluxSaturated = ParserHelper.isBitSet(rawM4Status, FLUX_SATURATED_OFFSET);
    this.smartTrendRunDetection = ParserHelper.isBitSet(rawM4Status, SMART_TREND_RUN_DETECTION_OFFSET);
    this.highResolutionRunSpeed = ParserHelper.isBitSet(rawM4Status, HIGH_RESOLUTION_RUNSPEED_OFFSET);
    this.fluxLowSensitivity = ParserHelper.isBitSet(rawM4Status, FLUX_LOW_SENSITIVITY_OFFSET);
    this.overTempCondition = ParserHelper.isBitSet(rawM4Status, OVERTEMP_OFFSET);
    
    // Digital accelerometer and OHS read bits 5–6 as one two-bit range id and leave the
    // alarm-check flags null; every other type reads them as two separate alarm flags and leaves
    // both range fields null.
    if (deviceType == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer ||
        deviceType == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3OHS) {
      this.digitalAccelerometerRangeOptionId = ParserHelper.twoBitsToInteger(rawM4Status, DIGITAL_ACCELEROMETER_RANGE_OPTION_OFFSET);
      this.digitalAccelerometerRangeOption = new ITTDigitalAccelerometerRangeOption(this.digitalAccelerometerRangeOptionId);
  
      this.alarmCheckVibeAlarm = null;
      this.alarmCheckTempAlarm = null;
    } else {
      this.digitalAccelerometerRangeOptionId = null;
      this.digitalAccelerometerRangeOption = null;
      this.alarmCheckVibeAlarm = ParserHelper.isBitSet(rawM4Status, ALARM_CHECK_VIBE_ALARM);
      this.alarmCheckTempAlarm = ParserHelper.isBitSet(rawM4Status, ALARM_CHECK_TEMP_ALARM);
    }
    
    // Bits 7 and 8 mean the same thing for every device type, so they are decoded after the
    // branch.
    this.fluxDisabled = ParserHelper.isBitSet(rawM4Status, FLUX_DISABLED_OFFSET);
    this.autoRunSpeedEnabled = ParserHelper.isBitSet(rawM4Status, AUTO_RUNSPEED_ENABLED_OFFSET);
  }

  public int getRawM4Status() {
    return rawM4Status;
  }

  public int getDeviceType() {
    return deviceType;
  }

  public Boolean getFluxSaturated() {
    return fluxSaturated;
  }

  public Boolean getSmartTrendRunDetection() {
    return smartTrendRunDetection;
  }

  public Boolean getHighResolutionRunSpeed() {
    return highResolutionRunSpeed;
  }

  public Boolean getFluxLowSensitivity() {
    return fluxLowSensitivity;
  }

  public Boolean getOverTempCondition() {
    return overTempCondition;
  }

  /**
   * Null unless the device type is digital accelerometer or OHS.
   */
  public Integer getDigitalAccelerometerRangeOptionId() {
    return digitalAccelerometerRangeOptionId;
  }

  public ITTDigitalAccelerometerRangeOption getDigitalAccelerometerRangeOption() {
    return digitalAccelerometerRangeOption;
  }

  /**
   * Null for digital accelerometer and OHS types, where bit 5 is part of the range option; the
   * same holds for getAlarmCheckTempAlarm.
   */
  public Boolean getAlarmCheckVibeAlarm() {
    return alarmCheckVibeAlarm;
  }

  public Boolean getAlarmCheckTempAlarm() {
    return alarmCheckTempAlarm;
  }

  public Boolean getFluxDisabled() {
    return fluxDisabled;
  }

  public Boolean getAutoRunSpeedEnabled() {
    return autoRunSpeedEnabled;
  }
  
  @Override
  public boolean equals(Object object) {
    boolean equals = false;
    if (object instanceof ITTiAlert3M4Status) {
      ITTiAlert3M4Status m4Status = (ITTiAlert3M4Status) object;
      equals = (this.getRawM4Status() == m4Status.getRawM4Status()) &&
               (this.getDeviceType() == m4Status.getDeviceType());
    }
    return equals;
  }
  
  /**
   * The alarm-check or range option entries hold null depending on device type; the range option
   * is nested as its own map rather than stored as the object.
   */
  public Map<String, Object> toMap() {
    final Map<String, Object> returnMap = new HashMap<>();
    returnMap.put("rawM4Status", this.getRawM4Status());
    returnMap.put("deviceType", this.getDeviceType());
    returnMap.put("fluxSaturated", this.getFluxSaturated());
    returnMap.put("smartTrendRunDetection", this.getSmartTrendRunDetection());
    returnMap.put("highResolutionRunSpeed", this.getHighResolutionRunSpeed());
    returnMap.put("fluxLowSensitivity", this.getFluxLowSensitivity());
    returnMap.put("overTempCondition", this.getOverTempCondition());
    returnMap.put("alarmCheckVibeAlarm", this.getAlarmCheckVibeAlarm());
    returnMap.put("alarmCheckTempAlarm", this.getAlarmCheckTempAlarm());
    returnMap.put("digitalAccelerometerRangeOption", this.getDigitalAccelerometerRangeOption() != null ? this.getDigitalAccelerometerRangeOption().toMap() : null);
    returnMap.put("fluxDisabled", this.getFluxDisabled());
    returnMap.put("autoRunSpeedEnabled", this.getAutoRunSpeedEnabled());
  
    return returnMap;
  }
  
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("M4Status:\n");
    stringBuilder.append("  fluxSaturated: ").append(this.getFluxSaturated()).append("\n");
    stringBuilder.append("  smartTrendRunDetection: ").append(this.getSmartTrendRunDetection()).append("\n");
    stringBuilder.append("  highResolutionRunSpeed: ").append(this.getHighResolutionRunSpeed()).append("\n");
    stringBuilder.append("  fluxLowSensitivity: ").append(this.getFluxLowSensitivity()).append("\n");
    stringBuilder.append("  overTempCondition: ").append(this.getOverTempCondition()).append("\n");
    stringBuilder.append("  alarmCheckVibeAlarm: ").append(this.getAlarmCheckVibeAlarm()).append("\n");
    stringBuilder.append("  alarmCheckTempAlarm: ").append(this.getAlarmCheckTempAlarm()).append("\n");
    stringBuilder.append("  digitalAccelerometerRangeOptionId: ").append(this.getDigitalAccelerometerRangeOptionId()).append("\n");
    stringBuilder.append("  digitalAccelerometerRangeOption: ").append(this.getDigitalAccelerometerRangeOption()).append("\n");
    stringBuilder.append("  fluxDisabled: ").append(this.getFluxDisabled()).append("\n");
    stringBuilder.append("  autoRunSpeedEnabled: ").append(this.getAutoRunSpeedEnabled()).append("\n");
    
    return stringBuilder.toString();
  }
}
