/*
 * Writes a high-threshold record to the high-thresholds characteristic of the primary iAlert
 * service. The record's raw data is checked with areThresholdDataValid in the constructor and
 * again in both overloads of isCommandValidAndCompatibleWithPacket. Each overload combines that
 * check with the scan-record compatibility check from super. On discovery the record's bytes are
 * written and the command reports Sending. A confirmed successful write on the same UUID sets the
 * threshold object as the response and notifies the delegate with its bytes. The command then
 * reports Disconnected, runs completion with no error and closes the connection.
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

public class ITTSetThresholdsHighCommand extends ITTiAlertCommand {

    /* ************************************************************************************************
     * ********                             Properties                                         ********
     * ********************************************************************************************* */

    private ITTiAlertMutableThreshold thresholdHigh;

    /* High threshold BluetoothGattCharacteristic written by this command */
    BluetoothGattCharacteristic thresholdHighCharacteristic;

    /* ************************************************************************************************
     * ********                                Constructors                                    ********
     * ********************************************************************************************* */

    public ITTSetThresholdsHighCommand(ITTiAlertMutableThreshold thresholdHigh) {
        super();

        // The null check comes first, so areThresholdDataValid never runs on data from a null
        // threshold.
        if (thresholdHigh == null) {
            throw new IllegalArgumentException("ThresholdHigh cannot be null");
        }
        else if (!ITTiAlertThreshold.areThresholdDataValid(thresholdHigh.getRecordData())) {
            // Data that fails areThresholdDataValid is rejected at construction, before any BLE
            // work starts.
            throw new IllegalArgumentException("ThresholdHigh contains invalid raw data");
        }
        else {
            this.thresholdHigh = thresholdHigh;
        }
    }

    /* ************************************************************************************************
     * ********             Methods Overridden From ITTBLECommand BaseClass                    ********
     * ********************************************************************************************* */

    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors,
                                                  ITTLEPacket lastScanRecord) {

        /* Make sure scanRecord and packet are valid and compatible */
        boolean scanRecordAndPacketAreCompatible = super.isCommandValidAndCompatibleWithPacket(errors,
                lastScanRecord);


        /* Make sure thresholdHigh is valid */
        boolean thresholdIsValid;
        // The threshold is checked again against its current record data instead of relying on the
        // constructor. Super has already run by this point, so its result, and anything it records
        // in errors, is kept even when this check fails.
        if (thresholdHigh != null && ITTiAlertThreshold.areThresholdDataValid(thresholdHigh
                .getRecordData())) {

            thresholdIsValid = true;
        }
        else {
            // InvalidThreshold is appended to the caller's list, so errors must be non-null
            // whenever this branch is reached.
            errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
            thresholdIsValid = false;
        }


        // Both checks have been evaluated before they are combined, so the caller learns about a
        // threshold problem even when super already failed.
        return (scanRecordAndPacketAreCompatible && thresholdIsValid);
    }

    /**
     * Same rule as the overload above but with no error list; the caller only gets true or false
     * and cannot tell which check failed.
     */
    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket lastScanRecord) {
        /* Make sure scanRecord and packet are valid and compatible */
        boolean scanRecordAndPacketAreCompatible = super.isCommandValidAndCompatibleWithPacket
                (lastScanRecord);


        /* Make sure thresholdHigh is valid */
        boolean thresholdIsValid = thresholdHigh != null && ITTiAlertThreshold
                .areThresholdDataValid(thresholdHigh.getRecordData());

        return (scanRecordAndPacketAreCompatible && thresholdIsValid);
    }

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

            characteristicsUUIDs.add(ITTUUID.itt_thresholdsHigh());

           return characteristicsUUIDs;

        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic,
                                          BluetoothGattService service) {
        /* High threshold characteristic */
        thresholdHighCharacteristic = characteristic;

        // thresholdHigh is assigned only in the constructor, after the null check, so
        // getRecordData has an object to read from here.
        thresholdHighCharacteristic.setValue(thresholdHigh.getRecordData());
        mGatt.writeCharacteristic(thresholdHighCharacteristic);

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A failed status or a confirmation for another characteristic is ignored here and the
        // command stays open.
        if (status == BluetoothGatt.GATT_SUCCESS && thresholdHighCharacteristic != null &&
                characteristic.getUuid().equals(thresholdHighCharacteristic.getUuid())) {

            if (!disableLogs) {
                Log.d("Bluetooth connection", "Did Write ThresholdHigh data: ");
            }
            // The response is the threshold object, and the delegate receives its raw data as read
            // again at this point.
            iAlertResponse = thresholdHigh;
            notifyIoTDelegateWithData(thresholdHigh.getRecordData());

            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            // Completion runs after the delegate notification and before closeConnection, with a
            // null error.
            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }

    }


    /* ************************************************************************************************
     * ********                               Public Methods                                   ********
     * ********************************************************************************************* */

    public ITTiAlertMutableThreshold getThresholdHigh() {
        // Returns the same instance that was validated and stored by the constructor.
        return thresholdHigh;
    }
}
