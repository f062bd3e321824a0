/*
 * Single callback carrying a thing name, timestamp and RSSI value.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols;

public interface ITTValidatingRssiForFirmwareUpdateDelegate {
    void validateRssiForFirmwareUpdate(String iotThingName, long timestampLong , int rssi);
}
