/*
 * Decodes a raw mode value into two flags, admin write at bit 0 and debug wired mode at bit 1, and
 * exposes them through getters, a map and a text dump.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

public class ITTiAlert3Mode {
  
  private Boolean adminWrite = null;
  private Boolean debugWiredMode = null;
  /**
   * Bits other than 0 and 1 are kept here but not decoded.
   */
  private int rawMode;
  
  // Mode Bits
  private static final int ADMIN_WRITE_OFFSET = 0;
  private static final int DEBUG_WIRED_MODE_OFFSET = 1;
  
  ITTiAlert3Mode(int rawMode) {
    super();
    this.setRawMode(rawMode);
  }
  
  private void setRawMode(int rawMode) {
    // Both flags are computed once from rawMode; for example raw 3 sets both, and raw 2 sets only
    // debugWiredMode.
    this.rawMode = rawMode;
    
    this.adminWrite = ParserHelper.isBitSet(rawMode, ADMIN_WRITE_OFFSET);
    this.debugWiredMode = ParserHelper.isBitSet(rawMode, DEBUG_WIRED_MODE_OFFSET);
  }
  
  int getRawMode() {
    return rawMode;
  }
  
  public Boolean getAdminWrite() {
    return adminWrite;
  }
  
  public Boolean getDebugWiredMode() {
    return debugWiredMode;
  }
  
  @Override
  public boolean equals(Object object) {
    boolean equals = false;
    if (object instanceof ITTiAlert3Mode) {
      ITTiAlert3Mode otherMode = (ITTiAlert3Mode) object;
      equals = (this.getRawMode() == otherMode.getRawMode());
    }
  
    return equals;
  }
  
  public Map<String, Object> toMap() {
    final Map<String, Object> returnMap = new HashMap<>();
    returnMap.put("rawMode", this.getRawMode());
    returnMap.put("adminWrite", this.getAdminWrite());
    returnMap.put("debugWiredMode", this.getDebugWiredMode());
  
    return returnMap;
  }
  
  @Override
  public String toString() {
    // Prints only the decoded flags, not rawMode.
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Mode:\n");
    stringBuilder.append("  adminWrite: ").append(this.getAdminWrite()).append("\n");
    stringBuilder.append("  debugWiredMode: ").append(this.getDebugWiredMode()).append("\n");
    
    return stringBuilder.toString();
  }
}
