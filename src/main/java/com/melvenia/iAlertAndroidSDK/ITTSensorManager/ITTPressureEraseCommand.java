/*
 * Erases stored trends on the sensor. After the base class reads the sensor time, this class
 * writes a single byte holding 1 to the clear-trends characteristic of the pressure data service.
 * A successful write of that characteristic completes the command with response true and closes
 * the connection. A failed write is handled by the base class, which ends the command and
 * force-closes.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureEraseCommand extends ITTPressureCommand {

    private boolean success;
    /**
     * The byte written as the erase command; eraseCommand wraps it in a one-byte array.
     */
    private static byte ERASE_COMMAND = 1;
    private BluetoothGattCharacteristic pressureClearTrendsCharacteristic;

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> uuidArrayList = new ArrayList<>();
        uuidArrayList.add(ITTUUID.itt_PressureSensorDataService());
        return uuidArrayList;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // Any other service gets null, which the base class treats as having no command
        // characteristic.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorDataService())){
            List<UUID> characteristicUUIDsArrayList = new ArrayList<>();
            characteristicUUIDsArrayList.add(ITTUUID.itt_PressureSensorClearTrends());
            return characteristicUUIDsArrayList;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic commandCharacteristic, BluetoothGattService gattService) {
        this.pressureClearTrendsCharacteristic = commandCharacteristic;

        // Building command to write below
        pressureClearTrendsCharacteristic.setValue(eraseCommand());
        mGatt.writeCharacteristic(pressureClearTrendsCharacteristic);

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Write failures were already reported by the base handler. Only a successful write of the
        // clear-trends characteristic finishes the command here.
        if (status == BluetoothGatt.GATT_SUCCESS && pressureClearTrendsCharacteristic != null) {
            if (characteristic.getUuid().equals(pressureClearTrendsCharacteristic.getUuid())) {
                this.success = true;
                this.iAlertResponse = true;

                mStatus = ITTBLECommandStatus.Disconnected;
                // Disconnect is false here, so the completion handler receives the null error and
                // true from the call below rather than the status.
                commandStatusDidUpdate(mStatus, "Disconnected", false);

                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    @Override
    public boolean mustBeExecutedLast() {
        // Unlike the base default of false.
        return true;
    }

    private byte[] eraseCommand() {
        return new byte[] { ERASE_COMMAND };
    }
}
