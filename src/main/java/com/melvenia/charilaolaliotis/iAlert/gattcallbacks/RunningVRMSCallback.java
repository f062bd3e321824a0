/*
 * Starts a VRMS download on the superclass as soon as any characteristic read completes, and names
 * VRMS as the characteristic the base callback works with.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

import java.util.UUID;

public class RunningVRMSCallback extends InitialDataCallBack {

    private BluetoothGattCharacteristic vrmsCharacteristic;

    public RunningVRMSCallback(BluetoothGattStatusUpdate delegate, LEPacket result) {
        super(delegate, result);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        super.onServicesDiscovered(gatt, status);

        BluetoothGattService iAlertService = mGatt.getService(IALERT_SERVICE_UUID);
        // Cached after the superclass discovery step; null if the service has no VRMS
        // characteristic.
        vrmsCharacteristic = iAlertService.getCharacteristic(VRMS);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // The read's characteristic and status are ignored and the superclass read handling is not
        // called, so every read, failed or not, leads straight to startVRMS.
        super.startVRMS();
    }

    @Override
    public UUID getCharacteristicUUID() {
        return VRMS;
    }
}
