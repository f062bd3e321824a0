/*
 * Sets the pressure sensor's zero point by writing a one-byte command to its zero-pressure
 * characteristic. After the base command finds that characteristic under the pressure sensor
 * service, didDiscoverCommandCharacteristic writes the byte and marks the command Sending. The
 * write callback first checks for a success status on the same characteristic UUID. It then
 * records a true response, reports Disconnected, runs completion with no error and closes the
 * connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureZeroPressureCommand extends ITTPressureCommand {

    private boolean success;
    /**
     * Command byte sent to the zero-pressure characteristic; zeroCommand wraps it as the
     * one-element payload {1}.
     */
    private static byte ZERO_COMMAND = 1;
    private BluetoothGattCharacteristic pressureZeroPressureCharacteristic;

    /* ************************************************************************************************
     * ********                       Methods Overridden From ITTBLECommand                    ********
     * ********************************************************************************************* */

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> servicesUUIDs = new ArrayList<UUID>();
        servicesUUIDs.add(ITTUUID.itt_PressureSensorService());

        return servicesUUIDs;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // A null or different service UUID yields null rather than an empty list.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorService())) {
            List<UUID> characteristicsUUIDs = new ArrayList<UUID>();
            characteristicsUUIDs.add(ITTUUID.itt_PressureSensorZeroPressure());
            return characteristicsUUIDs;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        pressureZeroPressureCharacteristic = characteristic;

        // setValue only stages the payload on the local characteristic object; writeCharacteristic
        // sends it, and the outcome comes back through onCharacteristicWrite.
        pressureZeroPressureCharacteristic.setValue(zeroCommand());
        mGatt.writeCharacteristic(pressureZeroPressureCharacteristic);

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    /* ************************************************************************************************
     * *********                                Private Methods                                 *********
     * ********************************************************************************************* */

    private byte[] zeroCommand()
    {
        byte[] zero = new byte[]{ZERO_COMMAND};

        return zero;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // The UUID match ignores write confirmations for other characteristics; on a failed status
        // success stays false and the command is not completed here.
        if (status == BluetoothGatt.GATT_SUCCESS && pressureZeroPressureCharacteristic != null
                && characteristic.getUuid().equals(pressureZeroPressureCharacteristic.getUuid())) {
            success = true;
            // The reported response is a Boolean true, not the written bytes.
            iAlertResponse = true;

            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }
    }
}
