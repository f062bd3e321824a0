/*
 * Asks an iAlert sensor for a baseline by writing a single command byte to the baseline
 * characteristic once it is discovered. After a successful write acknowledgement for that
 * characteristic, the command reports Disconnected, passes Boolean true to the completion callback
 * and closes the connection. It always asks to be executed last.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Command to handle the baseline request
 */

public class ITTiAlertBaselineRequestCommand extends ITTiAlertCommand {

    BluetoothGattCharacteristic baselineCharacteristic;

    /**
     * Only ever set to true; once a matching write succeeds, it is boxed into iAlertResponse.
     */
    private boolean success;

    @Override
    List<UUID> commandServicesUUIDs() {
        // Assign the services
        List<UUID> services = new ArrayList<UUID>();

        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        if ((service != null)
                && service.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> characteristics = new ArrayList<UUID>();

            characteristics.add(ITTUUID.itt_baseline());

            return characteristics;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic,
                                          BluetoothGattService service) {

        // Only the baseline characteristic triggers the write; any other discovered characteristic
        // is ignored.
        if (characteristic.getUuid().equals(ITTUUID.itt_baseline())) {
            baselineCharacteristic = characteristic;

            baselineCharacteristic.setValue(baselineCommand());

            mGatt.writeCharacteristic(baselineCharacteristic);

            mStatus = ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus, "Sending", false);
        }

    }

    /**
     * The command payload is the single byte 1.
     */
    private byte[] baselineCommand() {
        byte[] returnValue = {1};

        return returnValue;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        // The base class sees every write callback first, failed ones included; this class only
        // adds handling for a successful write to the baseline characteristic.
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {

            // The null check means writes acknowledged before discovery are ignored here.
            if ((baselineCharacteristic != null)
                    && characteristic.getUuid().equals(
                    baselineCharacteristic.getUuid())) {

                // return data back here
                if(!disableLogs) {
                    Log.d("Bluetooth connection", "Did execute Baseline command");
                }
                success = true;

                iAlertResponse = (Boolean) success;

                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);

                // return value to the callback
                runCompletionCallbackWithError(null, iAlertResponse);
                // The callback receives a null error and Boolean true before the connection is
                // closed.
                closeConnection();
            }
        }

    }

    @Override
    public boolean mustBeExecutedLast(){
        return true;
    }

}
