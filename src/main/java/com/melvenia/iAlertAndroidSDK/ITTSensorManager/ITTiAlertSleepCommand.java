/*
 * Puts the iAlert to sleep by writing the single byte 0x1 to the sleep characteristic of the
 * primary service once that characteristic is discovered. A successful write on that same
 * characteristic sets the response to true and reports Disconnected. It then runs the completion
 * callback without error and closes the connection. The command asks to be executed last.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTiAlertSleepCommand extends ITTiAlertCommand {

    private boolean success;
    BluetoothGattCharacteristic sleepCharacteristic;

    public ITTiAlertSleepCommand() {

    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> UUIDs = new ArrayList<>();

        return UUIDs;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // Any service other than the primary one, including null, returns null.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> UUIDs = new ArrayList<>();

            UUIDs.add(ITTUUID.itt_sleep());

            return UUIDs;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        if (characteristic.getUuid().equals(ITTUUID.itt_sleep())) {
            sleepCharacteristic = characteristic;

            sleepCharacteristic.setValue(sleepCommand());
            // No other step comes before the write: the sleep byte is sent as soon as the
            // characteristic is found.
            mGatt.writeCharacteristic(sleepCharacteristic);
            mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus, "Sending", false);
        }
    }

    @Override
    public boolean mustBeExecutedLast() {
        return true;
    }

    //======================
    // MARK: - Private
    //======================

    private byte[] sleepCommand() {
        byte[] sleepValue;
        sleepValue = new byte[1];
        sleepValue[0] = (byte) 0x1;

        return sleepValue;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Matching on the stored characteristic's UUID stops writes to other characteristics from
        // completing this command; a non-success status does nothing here.
        if (status == BluetoothGatt.GATT_SUCCESS && sleepCharacteristic != null && characteristic.getUuid().equals(sleepCharacteristic.getUuid())) {
            if (!disableLogs)
                Log.d("Bluetooth connection", "Did execute Sleep command");
            success = true;
            iAlertResponse = true;

            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            runCompletionCallbackWithError(null, iAlertResponse);
            // Closing after the callback ends the session once the device has accepted the sleep
            // byte.
            closeConnection();
        }
    }
}
