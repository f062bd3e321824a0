/*
 * Reads the device stats characteristic of the primary service once and delivers the parsed
 * ITTDeviceStatsRecord. Discovery of the characteristic starts the read and reports Receiving; the
 * read callback then checks and parses the value, forwards the raw bytes, reports Disconnected,
 * runs the completion callback with no error and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTDeviceStatsRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetDeviceStatsCommand extends ITTiAlertCommand {

    /**
     * Set on discovery; until then the read callback ignores every read.
     */
    BluetoothGattCharacteristic deviceStatsCharacteristic;
    private ITTDeviceStatsRecord deviceStats;

    public ITTGetDeviceStatsCommand() {
        super();
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // Any service other than the primary one, or null, gives null rather than an empty list.
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> list = new ArrayList<>();
            list.add(ITTUUID.itt_deviceStats());
            return list;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService gattService) {
        deviceStatsCharacteristic = characteristic;
        mGatt.readCharacteristic(deviceStatsCharacteristic);
        mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // The base handler runs first in every case; when the status failed, the UUID differs or
        // the data fail validation against the packet, this method changes neither the status nor
        // the result.
        if (status == BluetoothGatt.GATT_SUCCESS && (deviceStatsCharacteristic != null && characteristic.getUuid().equals(deviceStatsCharacteristic.getUuid())) && ITTDeviceStatsRecord.areDeviceStatsDataValid(characteristic.getValue(), (ITTAdvertisingPacket) packet)) {
            notifyIoTDelegateWithData(characteristic.getValue());
            deviceStats = ITTDeviceStatsRecord.recordWithData(characteristic.getValue(), (ITTAdvertisingPacketInterface) packet);
            iAlertResponse = deviceStats;
            // Command completed
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);
            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }

    }


    public ITTDeviceStatsRecord getDeviceStats() {
        return deviceStats;
    }

}
