/*
 * Asks the sensor to take a new short FFT by writing one command byte to the FFT request
 * characteristic of the primary iAlert service. On discovery of that characteristic the byte is
 * written and the command reports Sending. When the write callback confirms success for the same
 * UUID, it logs unless logging is disabled and sets a Boolean true response. It then reports
 * Disconnected, runs completion with no error and closes the connection. The same characteristic
 * also receives the long FFT request, which sends a different byte.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTRequestNewShortFFTCommand extends ITTiAlertCommand {

    /* ************************************************************************************************
     * *********                             Properties                                         *********
     * ********************************************************************************************* */

    BluetoothGattCharacteristic requestShortFFTCharacteristic;
    /**
     * Set to true only when the write is confirmed.
     */
    private boolean success;
    /**
     * 0xF8 is held in a short as 248; requestShortFFTCommand narrows it to a single byte.
     */
    private static short DO_MAN_SFFT = 0xF8;


    /* ************************************************************************************************
     * ********                       Methods Overridden From ITTBLECommand                    ********
     * ********************************************************************************************* */

    @Override
    List<UUID> commandServicesUUIDs() {
        // Left empty; the primary service is matched by UUID in
        // commandCharacteristicUUIDsForService instead.
        List<UUID> servicesUUIDs = new ArrayList<UUID>();
        return servicesUUIDs;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // A null or different service UUID yields null.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> characteristicsUUIDs = new ArrayList<UUID>();

            characteristicsUUIDs.add(ITTUUID.itt_requestShortFFT());
            return characteristicsUUIDs;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {

        // Only the FFT request characteristic triggers a write; other discovered characteristics
        // are ignored.
        if (characteristic.getUuid().equals(ITTUUID.itt_requestShortFFT())) {
            requestShortFFTCharacteristic = characteristic;

            requestShortFFTCharacteristic.setValue(requestShortFFTCommand());
            mGatt.writeCharacteristic(requestShortFFTCharacteristic);

            mStatus = ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus, "Sending", false);
        }

    }

    /* ************************************************************************************************
     * *********                                Private Methods                                 *********
     * ********************************************************************************************* */

    private byte[] requestShortFFTCommand(){
        // Worked value: 248 & 0xff stays 248, and the byte cast gives -8, whose bit pattern is
        // 0xF8, so the payload is the single byte 0xF8.
        byte[] command = new byte[]{(byte) (((int)DO_MAN_SFFT & 0xff))};
        return command;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A failed status or a confirmation for another characteristic is ignored here and the
        // command stays open.
        if (status == BluetoothGatt.GATT_SUCCESS && requestShortFFTCharacteristic != null &&
                characteristic.getUuid().equals(requestShortFFTCharacteristic.getUuid())) {

            if (!disableLogs) {
                Log.d("Bluetooth connection", "Did execute Request a New Short FFT command");
            }
            success = true;
            iAlertResponse = true;

            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            // Completion runs before closeConnection, passing a null error and the true response.
            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }
    }

    /**
     * This command must be executed last during an execution sequence
     */
    @Override
    public boolean mustBeExecutedLast() {
        // Constant true, so every instance reports itself as last-only regardless of its state.
        return true;
    }

}
