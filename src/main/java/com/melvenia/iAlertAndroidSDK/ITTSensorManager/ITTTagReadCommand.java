/*
 * Reads the sensor's tag string over GATT. When discovery hands over the tag characteristic under
 * the primary service, the command issues a read and reports Receiving. The matching successful
 * read callback decodes the bytes with decode6BitString and stores the text as both tag and
 * response. It then reports Disconnected, fires the completion callback with no error and closes
 * the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTTagReadCommand extends ITTiAlertCommand {

    /**
     * Null until discovery; the read callback compares UUIDs against it so that other reads are
     * ignored.
     */
    BluetoothGattCharacteristic tagCharacteristic;
    private String tag;

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        List<UUID> result = null;
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            result = new ArrayList<>();
            result.add(ITTUUID.itt_tag());
        }

        return result;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGattService bluetoothGattService) {
        tagCharacteristic = bluetoothGattCharacteristic;
        mGatt.readCharacteristic(tagCharacteristic);
        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // A failed read, or a read of another characteristic, leaves the command unfinished here
        // and tag still null.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (tagCharacteristic != null && characteristic.getUuid().equals(tagCharacteristic.getUuid())) {
                tag = ITTStringUtils.decode6BitString(characteristic.getValue());
                iAlertResponse = tag;
                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);
                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    /**
     * Returns null until a successful read has completed.
     */
    public String getTag() {
        return tag;
    }
}
