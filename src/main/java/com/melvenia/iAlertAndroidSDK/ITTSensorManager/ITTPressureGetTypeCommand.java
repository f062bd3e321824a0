/*
 * Reads the part number characteristic of the pressure type service and parses it into a sensor
 * type record. The record's raw data goes to the delegate, then the command reports Disconnected,
 * runs its completion callback and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTPressureSensorAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTPressureSensorTypeRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureGetTypeCommand extends ITTPressureCommand {

    /**
     * Kept so that onCharacteristicRead can tell the part number read apart from any other read on
     * the same connection.
     */
    private BluetoothGattCharacteristic pressureTypeCharacteristic;
    ITTPressureSensorTypeRecord iAlertResponse;

    public ITTPressureGetTypeCommand() {
        super();
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> list = new ArrayList<UUID>();
        list.add(ITTUUID.itt_PressureSensorTypeService());
        return list;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorTypeService())) {
            List<UUID> list = new ArrayList<UUID>();
            list.add(ITTUUID.itt_PressureSensorPartNumber());
            return list;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        pressureTypeCharacteristic = characteristic;
        // Read the part number characteristic
        mGatt.readCharacteristic(pressureTypeCharacteristic);
        // Status moves to Receiving once the read is issued, and the value arrives later in
        // onCharacteristicRead.
        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The superclass handler runs first for every read, whatever its status or characteristic.
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (pressureTypeCharacteristic != null && characteristic.getUuid().equals(pressureTypeCharacteristic.getUuid())) {
                iAlertResponse = ITTPressureSensorTypeRecord.recordWithData(characteristic.getValue(),(ITTPressureSensorAdvertisingPacketInterface) packet);
                // The delegate is notified before the status update, the completion callback and
                // the close, in that order. A failed read, or a read of another characteristic,
                // does none of these.
                notifyIoTDelegateWithData(iAlertResponse.getRecordData());
                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);
                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }
    public ITTPressureSensorTypeRecord getiAlertResponse() {
        return iAlertResponse;
    }
}
