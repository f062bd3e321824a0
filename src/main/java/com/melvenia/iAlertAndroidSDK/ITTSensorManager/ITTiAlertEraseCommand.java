/*
 * Erases the device by writing a single command byte to the erase characteristic of the primary
 * service. The write happens when the base class hands the characteristic over after the
 * device-info check. A successful write acknowledgement completes the command with true and closes
 * the connection. The command reports that it must be executed last.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTiAlertEraseCommand extends ITTiAlertCommand {

    private boolean success;

    /**
     * Masked to its low 8 bits and narrowed to the single byte that eraseCommand sends.
     */
    private static short ERASE_FLASH = 0xF5;
    BluetoothGattCharacteristic eraseCharacteristic;

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> services = new ArrayList<>();
        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        List<UUID> result;
        if (serviceUUID != null) {
            if (serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
                result = new ArrayList<>();
                result.add(ITTUUID.itt_erase());
                return result;
            }
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // Other handed-over characteristics are ignored.
        if (characteristic.getUuid().equals(ITTUUID.itt_erase())) {
            eraseCharacteristic = characteristic;
            eraseCharacteristic.setValue(eraseCommand());
            mGatt.writeCharacteristic(eraseCharacteristic);
            mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus, "Sending", false);
        }
    }

    private byte[] eraseCommand() {
        byte[]  command = new byte[1];
        command[0] =  (byte) (ERASE_FLASH & 0xFF);
        return command;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only a successful write of the erase characteristic completes the command. Failed
            // writes were already aborted by the superclass.
            if (eraseCharacteristic != null && characteristic.getUuid().equals(eraseCharacteristic.getUuid())) {
                if(!disableLogs)
                    Log.d("Bluetooth connection", "Did execute Erase command");
                success = true;
                iAlertResponse = true;
                mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);
                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    @Override
    public boolean mustBeExecutedLast() {
        return true;
    }
}
