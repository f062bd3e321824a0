/*
 * Reads a text tag from the pressure sensor as a single BLE descriptor read. Once the pressure
 * sensor service and its tag characteristic are found, didDiscoverCommandCharacteristic requests a
 * read of the pressure sensor descriptor on that characteristic and reports Receiving. The GATT
 * callback onDescriptorRead decodes the returned bytes as a 6-bit packed string and stores the
 * text in both tag and iAlertResponse. It then reports Disconnected, runs the completion callback
 * with no error and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureTagReadCommand extends ITTPressureCommand {

    /**
     * Stays null until a successful descriptor read has been decoded, so getTag returns null
     * before completion.
     */
    private String tag;
    BluetoothGattCharacteristic tagCharacteristic;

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
            characteristicsUUIDs.add(ITTUUID.itt_PressureSensorTag());
            return characteristicsUUIDs;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // Reading tag characteristic
        tagCharacteristic = characteristic;

        // The tag is taken from a descriptor on the characteristic, not from the characteristic
        // value, so the result arrives through onDescriptorRead rather than a characteristic-read
        // callback.
        BluetoothGattDescriptor descriptor = tagCharacteristic.getDescriptor(ITTUUID.itt_PressureSensorDescriptor());
        mGatt.readDescriptor(descriptor);

        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        // A failed status or null descriptor leaves tag unset, and the command is neither
        // completed nor closed here; only the handling in super applies.
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor != null) {


            // Reads of any other descriptor are ignored.
            if (descriptor.getUuid().equals(ITTUUID.itt_PressureSensorDescriptor())) {

                byte[] tempByes = descriptor.getValue();

                tag = ITTStringUtils.decode6BitString(tempByes);

                iAlertResponse = tag;

                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);

                // Completion runs before closeConnection is called, with a null error and the
                // decoded tag as the response.
                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }

        }


    }

    /* ************************************************************************************************
     * *********                                Public Methods                                  *********
     * ********************************************************************************************* */

    public String getTag() {
        return tag;
    }
}
