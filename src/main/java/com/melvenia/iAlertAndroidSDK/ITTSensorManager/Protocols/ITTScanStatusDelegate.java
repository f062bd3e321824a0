/*
 * Callback contract reporting whether a sensor manager is scanning, and changes to its Bluetooth
 * LE state given as an int.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols;

import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSensorManager;

public interface ITTScanStatusDelegate {

    enum ITTScanStatus {
        ITTScanStatusNotScanning, ITTScanStatusScanning
    }

    void sensorManagerDidUpdateScanStatus(ITTSensorManager sensorManager, ITTScanStatus status);
    void sensorManagerDidUpdateBLEState(ITTSensorManager sensorManager, int state);
}
