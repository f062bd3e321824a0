/*
 * Decodes a 16-bit device status word from an advertising packet into one Boolean per flag bit,
 * and derives alarm, warning and normal states from those flags. The constructor stores the
 * revision and device type first because setStatus reads both: revisions up to 9 also decode bit
 * 0, and bit 8 is decoded only for certain abstract device types, so those two flags can stay
 * null. Equality and hashing use only the raw word. A static helper runs every 16-bit value
 * through the same decoding to build a SQL script that refills a lookup table.
 */
package com.melvenia.ialert.sensor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This class represents the device status from the Advertising Packet
public class ITTiAlert3DeviceStatus {

  /**
   * Read by setStatus: a value up to 9 enables decoding of bit 0, and for the OHS type a value up
   * to 19 enables decoding of bit 8.
   */
  int hardwareSoftwareRevision;
  int deviceType;
  /**
   * Raw word exactly as passed in; equals and hashCode compare only this value, so two statuses
   * decoded under different revisions or device types still count as equal when their raw words
   * match.
   */
  private int status;

  protected Boolean inLowBandwidthSettingMode;     // Bit 0: only read for revision <= 9
  protected Boolean inAlarmMonth;                  // Bit 1
  protected Boolean inAlarmWeek;                   // Bit 2
  protected Boolean inAlarm2Days;                  // Bit 3
  protected Boolean timeSyncDone;                  // Bit 4
  protected Boolean isBaselineSet;                 // Bit 5
  protected Boolean inBatteryAlarm;                // Bit 6
  protected Boolean isWiredModeEnabled;            // Bit 7
  protected Boolean isSmartTrendEnabled;           // Bit 8: only read for some device types, otherwise null
  protected Boolean isEquipmentRunning;            // Bit 9
  protected Boolean inTempAlarm;                   // Bit 10
  protected Boolean inTempWarning;                 // Bit 11
  protected Boolean inBand2Alarm;                  // Bit 12
  protected Boolean inBand1Alarm;                  // Bit 13
  protected Boolean inVibAlarm;                    // Bit 14
  protected Boolean inVibWarning;                  // Bit 15

  /**
   * Leaves every flag null and the raw word at 0 until setStatus is called; the derived predicates
   * such as isInAlarm unbox the flags, so setStatus must have run first.
   */
  ITTiAlert3DeviceStatus() {}

  /**
   * Order matters: setStatus reads hardwareSoftwareRevision and deviceType, so both must be set
   * before it, or default values would decide which optional bits are decoded.
   */
  ITTiAlert3DeviceStatus(int rawDeviceStatus, int hardwareSoftwareRevision, int rawDeviceType) {
    setHardwareSoftwareRevision(hardwareSoftwareRevision);
    setDeviceType(rawDeviceType);
    setStatus(rawDeviceStatus);
  }

  void setHardwareSoftwareRevision(int rev) {
    hardwareSoftwareRevision = rev;
  }

  void setDeviceType(int type) {
    deviceType = type;
  }

  /**
   * Only bits 0 to 15 are read, so higher bits kept in the raw word affect no flag. For example
   * 0x4202 sets inAlarmMonth, isEquipmentRunning and inVibAlarm, and leaves the other decoded
   * flags false.
   */
  void setStatus(int status) {
    this.status = status;

    // For revisions above 9, bit 0 is ignored and the flag is not assigned here, so it stays null
    // on a fresh object.
    if (hardwareSoftwareRevision <= 9) {
      this.inLowBandwidthSettingMode = ParserHelper.isBitSet(status, 0);  // Bit 0
    }
    this.inAlarmMonth = ParserHelper.isBitSet(status, 1);               // Bit 1
    this.inAlarmWeek = ParserHelper.isBitSet(status, 2);                // Bit 2
    this.inAlarm2Days = ParserHelper.isBitSet(status, 3);               // Bit 3
    this.timeSyncDone = ParserHelper.isBitSet(status, 4);               // Bit 4
    this.isBaselineSet = ParserHelper.isBitSet(status, 5);              // Bit 5
    this.inBatteryAlarm = ParserHelper.isBitSet(status, 6);             // Bit 6
    this.isWiredModeEnabled = ParserHelper.isBitSet(status, 7);         // Bit 7
    // The raw type is mapped to an abstract type; only the two ITT variants, and OHS at revision
    // 19 or below, get bit 8 decoded, so OHS at revision 20 leaves isSmartTrendEnabled null.
    ITTLEPacket.ITTDeviceType abstractDT = ITTLEPacket.getAbstractDeviceType(deviceType);
    if (
        abstractDT == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3ITT ||
        abstractDT == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer ||
        (abstractDT == ITTLEPacket.ITTDeviceType.ITTDeviceTypeiAlert3OHS && hardwareSoftwareRevision <= 19)  // OHS only up to revision 19
    ) {
      this.isSmartTrendEnabled = ParserHelper.isBitSet(status, 8);        // Bit 8
    }
    this.isEquipmentRunning = ParserHelper.isBitSet(status, 9);         // Bit 9
    this.inTempAlarm = ParserHelper.isBitSet(status, 10);               // Bit 10
    this.inTempWarning = ParserHelper.isBitSet(status, 11);             // Bit 11
    this.inBand2Alarm = ParserHelper.isBitSet(status, 12);              // Bit 12
    this.inBand1Alarm = ParserHelper.isBitSet(status, 13);              // Bit 13
    this.inVibAlarm = ParserHelper.isBitSet(status, 14);                // Bit 14
    this.inVibWarning = ParserHelper.isBitSet(status, 15);              // Bit 15
  }

  /**
   * Builds one VALUES row for each of the 65,536 possible status words, decoding each with the
   * given packet's revision and type, and puts a DELETE first so the table is replaced rather than
   * appended to. Each row holds the raw number followed by fifteen true/false literals in the
   * order of the column list; low-bandwidth mode has no column.
   */
  public static String getInsertIntoDBAllDeviceStatusesSQL(ITTiAlert3AdvertisingPacketInterface itt) {
    List<String> itts = new ArrayList<>();

    for (int i = 0; i <= 0xFFFF; i++) {
      ITTiAlert3DeviceStatus ittStat = new ITTiAlert3DeviceStatus(i, itt.getHardwareSoftwareRevision(), itt.getDeviceType());
      List<String> vls = new ArrayList<>();
      vls.add(String.valueOf(ittStat.getRawDeviceStatus()));
      vls.add(ittStat.getInAlarmMonth() ? "true" : "false");
      vls.add(ittStat.getInAlarmWeek() ? "true" : "false");
      vls.add(ittStat.getInAlarm2Days() ? "true" : "false");
      vls.add(ittStat.getIsTimeSyncDone() ? "true" : "false");
      vls.add(ittStat.getBaselineSet() ? "true" : "false");
      vls.add(ittStat.getInBatteryAlarm() ? "true" : "false");
      vls.add(ittStat.getWiredModeEnabled() ? "true" : "false");
      // Besides low-bandwidth mode this is the only flag that can be null after decoding, so it is
      // written as false when bit 8 was not read for this device type.
      vls.add((ittStat.getSmartTrendEnabled() != null && ittStat.getSmartTrendEnabled()) ? "true" : "false");
      vls.add(ittStat.getEquipmentRunning() ? "true" : "false");
      vls.add(ittStat.getInTempAlarm() ? "true" : "false");
      vls.add(ittStat.getInTempWarning() ? "true" : "false");
      vls.add(ittStat.getInBand2Alarm() ? "true" : "false");
      vls.add(ittStat.getInBand1Alarm() ? "true" : "false");
      vls.add(ittStat.getInVibAlarm() ? "true" : "false");
      vls.add(ittStat.getInVibWarning() ? "true" : "false");
      // Example: for i = 0x0002 the row is (2,true,...) with fourteen false values after the first
      // literal.
      itts.add("(" + ITTStringUtils.joinStringList(",", vls) + ")");
    }

    return "DELETE FROM ia3_device_status;\n" +
           "INSERT INTO public.ia3_device_status\n" +
           "(device_status_raw, in_alarm_month, in_alarm_week, in_alarm_2_days, is_time_sync_done, is_baseline_set, in_battery_alarm, is_wired_mode_enabled, is_smart_trend_enabled, is_equipment_running, in_temp_alarm, in_temp_warning, in_band2_alarm, in_band1_alarm, in_vib_alarm, in_vib_warning)\n" +
           "VALUES\n" + ITTStringUtils.joinStringList(",\n", itts);
  }

  public int getRawDeviceStatus() {
    return status;
  }

  public Boolean getInLowBandwidthSettingMode() {
    return this.inLowBandwidthSettingMode;
  }

  public Boolean getInAlarmMonth() {
    return this.inAlarmMonth;
  }

  public Boolean getInAlarmWeek() {
    return this.inAlarmWeek;
  }

  public Boolean getInAlarm2Days() {
    return this.inAlarm2Days;
  }

  public Boolean getIsTimeSyncDone() {
    return this.timeSyncDone;
  }

  public Boolean getBaselineSet() {
    return isBaselineSet;
  }

  public Boolean getInBatteryAlarm() {
    return this.inBatteryAlarm;
  }

  public Boolean getWiredModeEnabled() {
    return this.isWiredModeEnabled;
  }

  public Boolean getSmartTrendEnabled() {
    return this.isSmartTrendEnabled;
  }

  public Boolean getEquipmentRunning() {
    return this.isEquipmentRunning;
  }

  public Boolean getInTempAlarm() {
    return this.inTempAlarm;
  }

  public Boolean getInTempWarning() {
    return this.inTempWarning;
  }

  public Boolean getInBand1Alarm() {
    return this.inBand1Alarm;
  }

  public Boolean getInBand2Alarm() {
    return this.inBand2Alarm;
  }

  public Boolean getInVibAlarm() {
    return this.inVibAlarm;
  }

  public Boolean getInVibWarning() {
    return this.inVibWarning;
  }

  /**
   * Alarm means any of the vibration, temperature or band alarm bits (14, 10, 12, 13); status
   * 0x0400 is in alarm through inTempAlarm alone.
   */
  public boolean isInAlarm() {
    return getInVibAlarm() || getInTempAlarm() || getInBand2Alarm() || getInBand1Alarm();
  }

  /**
   * Warning uses only bits 15 and 11, so a status can be in warning and in alarm at once.
   */
  public boolean isInWarning() {
    return getInVibWarning() || getInTempWarning();
  }

  /**
   * True only for a warning with no alarm bit: 0x0800 gives true, 0x0C00 gives false.
   */
  public boolean isInWarningButNotInAlarm() {
    return isInWarning() && !isInAlarm();
  }

  /**
   * The month, week, two-day and battery flags do not count here, so 0x0048 is still normal.
   */
  public boolean isInNormal() {
    return !isInWarning() && !isInAlarm();
  }

  /**
   * Looks back only through bit 3; the week and month flags are not consulted.
   */
  public boolean isInPastAlarm() {
    return getInAlarm2Days();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof ITTiAlert3DeviceStatus) {
      ITTiAlert3DeviceStatus ittObj = (ITTiAlert3DeviceStatus) obj;

      Boolean b = this.getRawDeviceStatus() == ittObj.getRawDeviceStatus();
      return b;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return getRawDeviceStatus();
  }

  /**
   * Values are the boxed fields themselves, so the low-bandwidth and smart-trend entries are null
   * when those bits were not decoded.
   */
  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("rawDeviceStatus", getRawDeviceStatus());
    map.put("inLowBandwidthSettingMode", inLowBandwidthSettingMode);
    map.put("inAlarmMonth", inAlarmMonth);
    map.put("inAlarmWeek", inAlarmWeek);
    map.put("inAlarm2Days", inAlarm2Days);
    map.put("isTimeSyncDone", timeSyncDone);
    map.put("isBaselineSet", isBaselineSet);
    map.put("inBatteryAlarm", inBatteryAlarm);
    map.put("isWiredModeEnabled", isWiredModeEnabled);
    map.put("isSmartTrendEnabled", isSmartTrendEnabled);
    map.put("isEquipmentRunning", isEquipmentRunning);
    map.put("inTempAlarm", inTempAlarm);
    map.put("inTempWarning", inTempWarning);
    map.put("inBand1Alarm", inBand1Alarm);
    map.put("inBand2Alarm", inBand2Alarm);
    map.put("inVibAlarm", inVibAlarm);
    map.put("inVibWarning", inVibWarning);
    return map;
  }

  @Override
  public String toString() {
    return "Status:\n" +
        "  inLowBandwidthSettingMode: " + getInLowBandwidthSettingMode() + "\n" +
        "  inAlarmMonth: " + getInAlarmMonth() + "\n" +
        "  inAlarmWeek: " + getInAlarmWeek() + "\n" +
        "  inAlarm2Days: " + getInAlarm2Days() + "\n" +
        "  isWiredModeEnabled: " + getWiredModeEnabled() + "\n" +
        "  inVibWarning: " + getInVibWarning() + "\n" +
        "  inVibAlarm: " + getInVibAlarm() + "\n" +
        "  inBand1Alarm: " + getInBand1Alarm() + "\n" +
        "  inBand2Alarm: " + getInBand2Alarm() + "\n" +
        "  inTempWarning: " + getInTempWarning() + "\n" +
        "  inTempAlarm: " + getInTempAlarm() + "\n" +
        "  isEquipmentRunning: " + getEquipmentRunning() + "\n" +
        "  isSmartTrendEnabled: " + (getSmartTrendEnabled() != null ? getSmartTrendEnabled() : "null") + "\n" +
        "  isTimeSyncDone: " + getIsTimeSyncDone() + "\n" +
        "  inBatteryAlarm: " + getInBatteryAlarm() + "\n" +
        "  isBaselineSet: " + getBaselineSet() + "\n";
  }
}
