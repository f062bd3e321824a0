/*
 * Contract for FFT records shown in the UI: timestamps, asset and baseline ids, alarm flag, and
 * whether the record came over BLE.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.util.Date;

public interface iAlertUIFFTRecord {
    Long getTimestamp();
    Date getTimestampDate();

    void setAssetID(String assetID);
    String getAssetID();
    void setBaselineid(String baselineid);
    String getBaselineid();
    void setAlarm(boolean isAlarm);
    boolean isAlarm();

    boolean isRecordFromBLE();

}
