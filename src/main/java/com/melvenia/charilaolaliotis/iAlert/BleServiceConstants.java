/*
 * Shared string keys for a device-discovered broadcast and its two extras, plus characteristic
 * UUID strings upper-cased once at class load. Because of the upper-casing, a String.equals
 * comparison against these constants only matches upper-case UUID text.
 */
package com.melvenia.charilaolaliotis.iAlert;

public class BleServiceConstants {

    /**
     * Action name for a discovery broadcast; the two keys below name its device and scan-record
     * extras.
     */
    public static final String ACTION_DEVICE_DISCOVERED = "DeviceDiscovered";
    public static final String EXTRA_DEVICE_DISCOVERED_DEVICE = "RxtraDeviceDiscovered";
    public static final String EXTRA_DEVICE_DISCOVERED_SCAN_RECORD = "ExtraDeviceDiscoveredScan";

    public static final String CHARACTERISTIC_DEVICE_ID  = "8c3bff16-d143-40b5-85d2-86dda1e2cb28".toUpperCase();
    public static final String CHARACTERISTIC_DEVICE_INFO = "8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase();

    public static final String SENSITTIVITY_RW_UUID= "8c3bff18-d143-40b5-85d2-86dda1e2cb28".toUpperCase();
    /**
     * Holds the same UUID string as CHARACTERISTIC_DEVICE_INFO and
     * CHARACTERISTIC_DEVICE_STATS_R_ID, so all three match one characteristic.
     */
    public static final String CHARACTERISTIC_DEVICE_ID_RW_UUID  = "8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase();
    public static final String CHARACTERISTIC_DEVICE_STATS_R_ID   = "8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase();



    public static final String CHARACTERISTIC_FFT_LONG_RCV_WN_UUID  = "8c3bff28-d143-40b5-85d2-86dda1e2cb28".toUpperCase();
    public static final String CHARACTERISTIC_DEVICE_ALARM_TREND_RCV_WM_UUID  = "8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase();

}
