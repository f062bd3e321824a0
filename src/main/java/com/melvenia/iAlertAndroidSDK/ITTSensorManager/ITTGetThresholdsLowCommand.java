/*
 * Reads the low thresholds characteristic of the primary service once and delivers the parsed
 * ITTiAlertThreshold. It follows the same steps as the high thresholds command: discovery stores
 * the characteristic, starts the read and reports Receiving, and a valid read forwards the raw
 * bytes, parses them, sets iAlertResponse, reports Disconnected, completes with no error and
 * closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlertThreshold;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetThresholdsLowCommand extends ITTiAlertCommand {

    /**
     * Null until discovery; the read callback compares UUIDs against it and ignores every read
     * before then.
     */
    BluetoothGattCharacteristic thresholdLowCharacteristic;
    private ITTiAlertThreshold thresholdLow;

    public ITTGetThresholdsLowCommand() {
        super();
    }
    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // Only the primary service yields a characteristic; anything else, including null, gives
        // null.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> list = new ArrayList<>();
            list.add(ITTUUID.itt_thresholdsLow());
            return list;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService gattService) {
        thresholdLowCharacteristic = characteristic;
        mGatt.readCharacteristic(thresholdLowCharacteristic);
        mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // The base handler always runs first; if the status failed, the UUID differs or
        // areThresholdDataValid rejects the bytes, nothing further happens.
        if (status == BluetoothGatt.GATT_SUCCESS && (thresholdLowCharacteristic != null && characteristic.getUuid().equals(thresholdLowCharacteristic.getUuid())) && ITTiAlertThreshold.areThresholdDataValid(characteristic.getValue())) {
            notifyIoTDelegateWithData(characteristic.getValue());
            thresholdLow =  ITTiAlertThreshold.recordWithData(characteristic.getValue(), (ITTAdvertisingPacketInterface) packet);
            iAlertResponse = thresholdLow;
            // Command completed
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);
            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }
    }

    /**
     * Null until a read has passed validation.
     */
    public ITTiAlertThreshold getThresholdLow() {
        return thresholdLow;
    }

}
