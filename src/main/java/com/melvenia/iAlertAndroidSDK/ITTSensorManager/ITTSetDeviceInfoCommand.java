/*
 * Writes a caller-supplied mutable device info record to the device info characteristic of the
 * primary iAlert service. The constructor refuses a null record, so the later getRecordData calls
 * always have an object to read from. On discovery the record's bytes are written and the command
 * reports Sending. When a successful write on the same UUID is confirmed, the record object
 * becomes the response and its bytes go to notifyIoTDelegateWithData. The command then reports
 * Disconnected, runs completion with no error and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTDeviceMutableInfoRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTSetDeviceInfoCommand extends ITTiAlertCommand {

    /* ************************************************************************************************
     * *********                             Properties                                         *********
     * ********************************************************************************************* */

    private ITTDeviceMutableInfoRecord deviceMutableInfoRecord;
    BluetoothGattCharacteristic deviceInfoCharacteristic;

    /* ************************************************************************************************
     * *********                                Constructors                                    *********
     * ********************************************************************************************* */

    public ITTSetDeviceInfoCommand(ITTDeviceMutableInfoRecord mutableInfoRecord) {
        super();

        // Rejecting null here makes the failure surface at construction, before any BLE connection
        // work starts.
        if (mutableInfoRecord == null) {
            throw new IllegalArgumentException("ITTDeviceMutableInfoRecord cannot be null");
        } else {
            this.deviceMutableInfoRecord = mutableInfoRecord;
        }
    }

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
            characteristicsUUIDs.add(ITTUUID.itt_deviceInfo());
            return characteristicsUUIDs;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // There is no UUID check here, so whichever characteristic the base command passes in is
        // written.
        deviceInfoCharacteristic = characteristic;

        // The payload is the record's raw data as returned at this moment; onCharacteristicWrite
        // calls getRecordData again rather than reusing these bytes.
        deviceInfoCharacteristic.setValue(deviceMutableInfoRecord.getRecordData());
        mGatt.writeCharacteristic(deviceInfoCharacteristic);

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A failed status or a confirmation for another characteristic is ignored here and the
        // command stays open.
        if (status == BluetoothGatt.GATT_SUCCESS && deviceInfoCharacteristic != null &&
                characteristic.getUuid().equals(deviceInfoCharacteristic.getUuid())) {

            if (!disableLogs) {
                Log.d("Bluetooth connection", "Did Write Device Info data: ");
            }
            // The response is the record object itself, not its byte array.
            iAlertResponse = deviceMutableInfoRecord;
            // The delegate is notified before the status changes and before the completion
            // callback runs.
            notifyIoTDelegateWithData(deviceMutableInfoRecord.getRecordData());

            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }
    }

    /**
     * Returns the same instance that was passed to the constructor.
     */
    public ITTDeviceMutableInfoRecord getDeviceMutableInfoRecord() {
        return deviceMutableInfoRecord;
    }
}
