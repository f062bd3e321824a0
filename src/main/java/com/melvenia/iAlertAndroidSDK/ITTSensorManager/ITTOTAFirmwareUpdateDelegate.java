package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

/**
 * Told by the sensor manager's scan when the sensor being updated advertises in bootloader mode.
 * The packet is null when only the device was seen.
 */
interface ITTOTAFirmwareUpdateDelegate {
    void didDiscoverIAlert3BootloaderPacket(String deviceName, BluetoothDevice device, ITTLEPacket packet);
}
