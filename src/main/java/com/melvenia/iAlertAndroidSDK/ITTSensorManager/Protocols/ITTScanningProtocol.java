/*
 * Callback contract for a sensor manager's detected devices, each with its scan result and parsed
 * packet, plus a separate callback for devices in bootloader mode.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols;

import android.bluetooth.le.ScanResult;

import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSensorManager;
import com.melvenia.ialert.sensor.model.ITTLEPacket;

public interface ITTScanningProtocol {
    void ittSensorManagerDidDetectIAlert(ITTSensorManager manager, ScanResult scanResult, ITTLEPacket ittlePacket);
    void ittSensorManagerDidDetectIAlert3InBootloaderMode(ITTSensorManager manager, String macId, ScanResult scanResult, ITTLEPacket advertisingPacket, boolean isIALert3Bootable);
}
