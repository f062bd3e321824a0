/*
 * Wraps a 10-byte mini system structure record and parses it into a command queue, device status,
 * M4 status and response flags. recordWithData stores the bytes and the packet interface, which
 * supplies the device type and hardware/software revision that decoding needs. Each part is parsed
 * on first use from a fixed offset, read as little-endian, and then cached; the clear methods drop
 * a cached part so the next call re-parses it. Convenience checks forward to the parsed parts, and
 * toString and toMap force every part to be parsed.
 */
package com.melvenia.ialert.sensor.model;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ITTiAlert3MiniSystemStructure extends ITTiAlert3ResponseRecord {
  
  /// System Structure Mini size in bytes
  public static final int SYSTEM_STRUCTURE_MINI_DATA_LENGTH = 10;
  
  /**
   * Byte offsets into the record: a 4-byte command queue followed by three 2-byte words, which
   * together fill SYSTEM_STRUCTURE_MINI_DATA_LENGTH exactly.
   */
  static final int COMMAND_QUEUE_OFFSET = 0; // UINT32
  static final int STATUS_OFFSET = 4; // UINT16
  static final int M4_STATUS_OFFSET = 6; // UINT16
  static final int RESPONSE_FLAGS_OFFSET = 8; // UINT16
  
  /**
   * Each of these is parsed from recordData by its getter and cached; null means not yet parsed.
   */
  private ITTiAlert3CommandQueue commandQueue;
  private ITTiAlert3DeviceStatus deviceStatus;
  private ITTiAlert3M4Status m4Status;
  private ITTiAlert3ResponseFlags responseFlags; // UINT16

  ITTiAlert3MiniSystemStructure() {}

  /**
   * Stores recordData without checking it; the offset readers below assume the full 10 bytes,
   * which areSystemStructureDataValid checks.
   */
  public static ITTiAlert3MiniSystemStructure recordWithData(byte[] recordData, ITTiAlert3AdvertisingPacketInterface packetInterface) {
    ITTiAlert3MiniSystemStructure systemStructure = new ITTiAlert3MiniSystemStructure();
    systemStructure.setRecordData(recordData);
    systemStructure.setPacketInterface(packetInterface);

    return systemStructure;
  }

  public static boolean areSystemStructureDataValid(byte[] recordData) {
    return areDataValid(recordData) && (recordData.length == SYSTEM_STRUCTURE_MINI_DATA_LENGTH);
  }
  
  
  
  /**
   * Returns true only when the flag is known to be false, so a null flag counts as not cleared;
   * the set checks below treat null as not set.
   */
  public Boolean hasStopAccelerometerFlagCleared() {
    Boolean stopAccelerometerFlagBit = this.getCommandQueue().getStopAccelerometer();
    return (stopAccelerometerFlagBit != null) && !stopAccelerometerFlagBit;
  }
  
  public Boolean hasBeginAccelerometerFlagSet() {
    Boolean beginAccelerometerFlagBit = this.getCommandQueue().getBeginAccelerometer();
    return (beginAccelerometerFlagBit != null) && beginAccelerometerFlagBit;
  }
  
  
  // Fill Mode
  public Boolean hasStopFillModeFlagSet() {
    Boolean stopFillModeFLagBit = this.getCommandQueue().getStopFillMode();
    return (stopFillModeFLagBit != null) && stopFillModeFLagBit;
  }
  
  public Boolean hasStartFillModeFlagSet() {
    Boolean startFillModeFlagBit = this.getCommandQueue().getStartFillMode();
    return (startFillModeFlagBit != null) && startFillModeFlagBit;
  }
  
  /**
   * Busy means the command queue reports any pending command; the queue is parsed on first use.
   */
  public Boolean isSensorBusy() {
    return getCommandQueue().hasAnyPendingCommands();
  }
  
  // Command Queue
  public ITTiAlert3CommandQueue getCommandQueue() {
    if (commandQueue == null) {
      long commandQueueRawValue = getCommandQueueRawValue();
      commandQueue = new ITTiAlert3CommandQueue(commandQueueRawValue, getPacketInterface());
    }
    return commandQueue;
  }
  
  // Device Status
  public Boolean isInLowBandwidthSettingMode() {
    return getDeviceStatus().getInLowBandwidthSettingMode();
  }
  
  @SuppressWarnings("unused")
  public Boolean isTimeSyncDone() {
    return getDeviceStatus().getIsTimeSyncDone();
  }
  
  @SuppressWarnings("unused")
  public Boolean isBaselineSet() {
    return getDeviceStatus().getBaselineSet();
  }
  
  @SuppressWarnings("unused")
  public Boolean isWiredModeEnabled() {
    return getDeviceStatus().getWiredModeEnabled();
  }

  public Boolean isSmartTrendEnabled() {
    return getDeviceStatus().getSmartTrendEnabled();
  }

  public Boolean isEquipmentRunning() {
    return getDeviceStatus().getEquipmentRunning();
  }

  public ITTiAlert3DeviceStatus getDeviceStatus() {
    if (deviceStatus == null) {
      int deviceStatusRawValue = getStatusRawValue();
      // Device status decoding needs the hardware/software revision and device type from the
      // packet interface, so the interface must be set before the first call.
      deviceStatus = new ITTiAlert3DeviceStatus(deviceStatusRawValue, getPacketInterface().getHardwareSoftwareRevision(), getPacketInterface().getDeviceType());
    }
    return deviceStatus;
  }
  
  /**
   * These unbox a Boolean, so they need getM4Status to be non-null, which holds only for device
   * types that generateM4Status recognises.
   */
  public boolean isFluxSaturated() {
    return getM4Status().getFluxSaturated();
  }

  public boolean isFluxDisabled() {
    return getM4Status().getFluxDisabled();
  }

  public boolean isAutoRunSpeedEnabled() {
    return getM4Status().getAutoRunSpeedEnabled();
  }

  // Device is set to high resolution run speed
  public boolean isSetToHighResolutionRunSpeed() {
    return getM4Status().getHighResolutionRunSpeed();
  }

  public ITTiAlert3M4Status getM4Status() {
    if (m4Status == null) {
      int m4StatusRawValue = getRawM4Status();
      // The factory returns null for unrecognised device types; the cache then stays null and the
      // factory runs again on every call.
      m4Status = ITTiAlert3M4Status.generateM4Status(m4StatusRawValue, packetInterface.getDeviceType());
    }
    return m4Status;
  }
  
  // Response Flags
  public ITTiAlert3ResponseFlags getResponseFlags() {
    if (responseFlags == null) {
      int responseFlagsRawValue = getResponseFlagsRawValue();
      responseFlags = new ITTiAlert3ResponseFlags(responseFlagsRawValue);
    }
    return responseFlags;
  }
  
  /**
   * Returns a copy of the status word and the M4 status word that follows it, so writing to the
   * returned array does not touch recordData.
   */
  public byte[] getStatusM4StatusData() {
    return Arrays.copyOfRange(
        recordData,
        STATUS_OFFSET,
        STATUS_OFFSET + ParserHelper.unsignedInt16Size() + ParserHelper.unsignedInt16Size());
  }
  
  /**
   * Dropping a cached part makes the next getter call re-parse it from recordData.
   */
  void clearDeviceStatus() {
    deviceStatus = null;
  }
  
  void clearM4Status() {
    m4Status = null;
  }
  
  void clearResponseFlags() {
    responseFlags = null;
  }

  private int getRawM4Status() {
    return getUnsignedInt16ValueWithOffset(M4_STATUS_OFFSET);
  }
  
  private int getStatusRawValue() {
    return getUnsignedInt16ValueWithOffset(STATUS_OFFSET);
  }
  
  private long getCommandQueueRawValue() {
    return getUnsignedInt32ValueWithOffset(COMMAND_QUEUE_OFFSET);
  }
  
  private int getResponseFlagsRawValue() {
    return getUnsignedInt16ValueWithOffset(RESPONSE_FLAGS_OFFSET);
  }
  
  /**
   * Each reader copies the field's bytes starting at offset and parses them as little-endian;
   * Arrays.copyOfRange pads with zero bytes if the range runs past the end of the array.
   */
  int getUnsignedInt8ValueWithOffset(int offset) {
    return ParserHelper.parseLittleEndian8BitUInt(Arrays.copyOfRange(
        recordData,
        offset,
        offset + ParserHelper.unsignedInt8Size()));
  }
  
  int getUnsignedInt16ValueWithOffset(int offset) {
    return ParserHelper.parseLittleEndian16BitUInt(Arrays.copyOfRange(
        recordData,
        offset,
        offset + ParserHelper.unsignedInt16Size()));
  }
  
  int getSignedInt16ValueWithOffset(int offset) {
    return ParserHelper.parseLittleEndian16BitInt(Arrays.copyOfRange(
        recordData,
        offset,
        offset + ParserHelper.signedInt16Size()));
  }
  
  long getUnsignedInt32ValueWithOffset(int offset) {
    return ParserHelper.parseLittleEndian32BitUInt(Arrays.copyOfRange(
        recordData,
        offset,
        offset + ParserHelper.unsignedInt32Size()));
  }
  
  @Override
  public String toString() {
    // Parses every cached part; a null M4 status prints as null, while the other parts are
    // dereferenced directly.
    return "Mini System Structure:\n" +
        "isSensorBusy: " + this.isSensorBusy() + "\n" +
        "deviceStatus: " + this.getDeviceStatus().toString() + "\n" +
        "m4status: " + this.getM4Status() + "\n" +
        "commandQueue: " + this.getCommandQueue().toString() + "\n" +
        "responseFlags: " + this.getResponseFlags().toString() + "\n";
  }
  
  public Map<String, Object> toMap() {
    // Double-brace initialisation: an anonymous HashMap subclass whose initializer runs the puts,
    // reaching outer members through ITTiAlert3MiniSystemStructure.this, so the map keeps a
    // reference to this structure.
    return new HashMap<String, Object>() {{
      put("isSensorBusy", ITTiAlert3MiniSystemStructure.this.isSensorBusy());
      put("deviceStatus", ITTiAlert3MiniSystemStructure.this.getDeviceStatus().toMap());
      ITTiAlert3M4Status m4 = ITTiAlert3MiniSystemStructure.this.getM4Status();
      // The M4 status is the one part guarded against null, since the factory can return none.
      put("m4Status", m4 != null ? m4.toMap() : null);
      put("commandQueue", ITTiAlert3MiniSystemStructure.this.getCommandQueue().toMap());
      put("responseFlags", ITTiAlert3MiniSystemStructure.this.getResponseFlags().toMap());
    }};
  }
  
}
