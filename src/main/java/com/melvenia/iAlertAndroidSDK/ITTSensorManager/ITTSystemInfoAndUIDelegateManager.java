/*
 * Holds one process-wide delegate in a static field and forwards each call to it.
 * setIttSystemInfoAndUIDelegate must run first, because every forwarding method dereferences the
 * field directly and would otherwise throw NullPointerException. A later set replaces the earlier
 * delegate.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

class ITTSystemInfoAndUIDelegateManager {
    private static ITTSystemInfoAndUIDelegate ittSystemInfoAndUIDelegate;

    static void setIttSystemInfoAndUIDelegate(ITTSystemInfoAndUIDelegate ittSystemInfoAndUIDelegate) {
        ITTSystemInfoAndUIDelegateManager.ittSystemInfoAndUIDelegate = ittSystemInfoAndUIDelegate;
    }

    static void enableBluetooth() {
        ittSystemInfoAndUIDelegate.enableBluetooth();
    }

    static boolean isNetworkReachable() {
        return ittSystemInfoAndUIDelegate.isNetworkReachable();
    }

    static String getIPAddress() {
        return ittSystemInfoAndUIDelegate.getIPAddress();
    }

}
