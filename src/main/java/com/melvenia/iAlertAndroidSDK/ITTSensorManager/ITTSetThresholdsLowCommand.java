/*
 * Writes a caller-supplied low-threshold record to the sensor over BLE GATT. The constructor
 * rejects null or invalid record data, and both validity checks repeat that test on top of the
 * base checks. When the thresholds-low characteristic is found under the primary service, its
 * value is set to the record bytes and written. The matching write callback then publishes the
 * record as the response, notifies the IoT delegate, reports Disconnected, fires the completion
 * callback without error and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlertMutableThreshold;
import com.melvenia.ialert.sensor.model.ITTiAlertThreshold;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTSetThresholdsLowCommand extends ITTiAlertCommand {

    /**
     * Kept so the write callback can recognise its own characteristic by UUID; it stays null until
     * discovery.
     */
    BluetoothGattCharacteristic thresholdLowCharacteristic;
    private ITTiAlertMutableThreshold thresholdLow;

    /**
     * Fails fast with IllegalArgumentException so an invalid record never reaches the write step.
     */
    public ITTSetThresholdsLowCommand(ITTiAlertMutableThreshold thresholdLow) {

        if (thresholdLow == null) {
            throw new IllegalArgumentException("ThresholdLow cannot be null");
        }

        if (!ITTiAlertThreshold.areThresholdDataValid(thresholdLow.getRecordData())) {
            throw new IllegalArgumentException("ThresholdLow contains invalid raw data");
        }

        this.thresholdLow = thresholdLow;
    }

    /**
     * Both results are computed before they are combined, so an invalid threshold adds
     * InvalidThreshold to errorStatuses even when the base check has already failed.
     */
    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errorStatuses, ITTLEPacket ittlePacket) {
        boolean result = super.isCommandValidAndCompatibleWithPacket(errorStatuses, ittlePacket);

        boolean isThresholdNotNull = false;
        if (thresholdLow != null && ITTiAlertThreshold.areThresholdDataValid(thresholdLow.getRecordData())) {
            isThresholdNotNull = true;
        }
        else {
            errorStatuses.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
        }

        return result && isThresholdNotNull;
    }

    /**
     * Same test as the list variant, but it collects no error statuses.
     */
    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket ittlePacket) {
        boolean result = super.isCommandValidAndCompatibleWithPacket(ittlePacket);

        boolean isThresholdNotNull = false;
        if (thresholdLow != null && ITTiAlertThreshold.areThresholdDataValid(thresholdLow.getRecordData())) {
            isThresholdNotNull = true;
        }

        return result && isThresholdNotNull;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    /**
     * Returns null, not an empty list, for any service other than the primary one, including a
     * null UUID.
     */
    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        List<UUID> result = null;
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            result = new ArrayList<>();
            result.add(ITTUUID.itt_thresholdsLow());
        }

        return result;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, BluetoothGattService bluetoothGattService) {
        thresholdLowCharacteristic = bluetoothGattCharacteristic;
        // The value must be set before writeCharacteristic, since the write sends whatever the
        // characteristic currently holds.
        thresholdLowCharacteristic.setValue(thresholdLow.getRecordData());
        mGatt.writeCharacteristic(thresholdLowCharacteristic);
        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A write to another characteristic, or any non-success status, falls through without
            // finishing the command.
            if (thresholdLowCharacteristic != null && characteristic.getUuid().equals(thresholdLowCharacteristic.getUuid())) {
                if (!disableLogs)
                    Log.d("Bluetooth connection", "Did Write ThresholdLow data: ");
                iAlertResponse = thresholdLow;
                notifyIoTDelegateWithData(thresholdLow.getRecordData());
                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);
                // A null error marks success, and the written record itself is passed as the
                // result.
                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    public ITTiAlertMutableThreshold getThresholdLow() {
        return thresholdLow;
    }
}
