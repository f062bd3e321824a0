package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

/**
 * Hooks supplied by the host app for network state, the device IP address and turning Bluetooth
 * on.
 */
public interface ITTSystemInfoAndUIDelegate {
    boolean isNetworkReachable();
    String getIPAddress();
    void enableBluetooth();
}
