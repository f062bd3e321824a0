/*
 * Reads the counters characteristic of the sensor's primary service once and turns a valid value
 * into a counters record. After discovery the read starts and the status becomes Receiving. When
 * the read succeeds and the data passes areCountersDataValid, the raw value goes to the IoT
 * delegate and the record is built with the advertising packet. The status then moves to
 * Disconnected, the completion callback gets the record and the connection is closed.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlertCountersRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTCountersReadCommand extends ITTiAlertCommand {

    BluetoothGattCharacteristic countersCharacteristic;
    private ITTiAlertCountersRecord iAlertResponse;

    @Override
    List<UUID> commandServicesUUIDs() {
        // An empty list: this command names no services of its own.
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        // Only the primary service yields the counters characteristic; any other or null service
        // gets null.
        if (service != null && service.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> characteristicsToReturn = new ArrayList<>();
            characteristicsToReturn.add(ITTUUID.itt_Counters());
            return characteristicsToReturn;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        countersCharacteristic = characteristic;
        // The read starts right after discovery, and its result arrives in onCharacteristicRead.
        mGatt.readCharacteristic(countersCharacteristic);
        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // Other characteristics, failed reads and reads before discovery are ignored here. So is
        // data that fails validation, in which case this method never runs the completion
        // callback.
        if (status == BluetoothGatt.GATT_SUCCESS && countersCharacteristic != null && characteristic.getUuid().equals(countersCharacteristic.getUuid())) {

            if (ITTiAlertCountersRecord.areCountersDataValid(characteristic.getValue())) {
                // Notify IoT delegate with data
                notifyIoTDelegateWithData(characteristic.getValue());

                // Construct countersRecord from data provided
                countersRecord = ITTiAlertCountersRecord.recordWithData(characteristic.getValue(), (ITTAdvertisingPacketInterface) packet);
                iAlertResponse = countersRecord;

                // Update state
                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);


                // Respond to caller
                runCompletionCallbackWithError(null, iAlertResponse);

                // Disconnect
                closeConnection();
            }
        }
    }

    /**
     * Returns countersRecord, which is set together with iAlertResponse on a valid read.
     */
    public ITTiAlertCountersRecord getiAlertResponse() {
        return countersRecord;
    }

}
