/*
 * Writes a running threshold, given as a float, to the running threshold characteristic of the
 * primary iAlert service. The float is encoded as four bytes each time they are needed: once for
 * the write when the characteristic is discovered, and again for the delegate notification after
 * the write is confirmed. A confirmed successful write on the same UUID logs the value unless
 * logging is disabled and sets the Float as the response. The command then reports Disconnected,
 * runs completion with no error and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTSetRunningThresholdCommand extends ITTiAlertCommand {

    /* ************************************************************************************************
     * *********                             Properties                                         *********
     * ********************************************************************************************* */

    private Float runningThreshold;
    /**
     * Stored after discovery so onCharacteristicWrite can match confirmations by its UUID; null
     * until then.
     */
    BluetoothGattCharacteristic runningThresholdCharacteristic;

    /* ************************************************************************************************
     * *********                                Constructors                                    *********
     * ********************************************************************************************* */

    public ITTSetRunningThresholdCommand(float runningThreshold) {
        super();

        // The primitive argument is autoboxed, so the field is non-null after construction; only
        // setRunningThreshold can make it null.
        this.runningThreshold = runningThreshold;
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
            characteristicsUUIDs.add(ITTUUID.itt_runningThreshold());
            return characteristicsUUIDs;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // There is no UUID check here, so whichever characteristic the base command passes in is
        // written.
        runningThresholdCharacteristic = characteristic;

        // runningThreshold is unboxed while the payload is built, so it must be non-null when the
        // characteristic is discovered.
        runningThresholdCharacteristic.setValue(runningThresholdToByteArray());
        mGatt.writeCharacteristic(runningThresholdCharacteristic);

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    /* ************************************************************************************************
     * *********                                Private Methods                                 *********
     * ********************************************************************************************* */

    private byte[] runningThresholdToByteArray() {
        // Each element allocates its own 4-byte ByteBuffer, which uses the default big-endian
        // order, and writes the float's IEEE 754 bits into it. All four buffers therefore hold the
        // same encoding, and one byte is taken from each. Worked value: 1.0f is 0x3F800000, giving
        // {0x3F, (byte) 0x80, 0x00, 0x00}.
        byte[] thresholdArray = new byte[]{ByteBuffer.allocate(4).putFloat(runningThreshold.floatValue()).array()[0],
                ByteBuffer.allocate(4).putFloat(runningThreshold.floatValue()).array()[1],
                ByteBuffer.allocate(4).putFloat(runningThreshold.floatValue()).array()[2],
                ByteBuffer.allocate(4).putFloat(runningThreshold.floatValue()).array()[3]
        };

        return thresholdArray;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A failed status or a confirmation for another characteristic is ignored here and the
        // command stays open.
        if (status == BluetoothGatt.GATT_SUCCESS && runningThresholdCharacteristic != null &&
                characteristic.getUuid().equals(runningThresholdCharacteristic.getUuid())) {

            if (!disableLogs) {
                Log.d("Bluetooth connection", "Did Set Running Threshold: " + runningThreshold);
            }
            // The response is the Float object, not the encoded bytes.
            iAlertResponse = runningThreshold;
            // The bytes are rebuilt from the field's current value, so a setRunningThreshold call
            // made between the write and its confirmation makes the notified bytes and the
            // response differ from what was written.
            notifyIoTDelegateWithData(runningThresholdToByteArray());

            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }
    }

    public Float getRunningThreshold() {
        return runningThreshold;
    }

    /**
     * A change made after discovery is not written to the device; the value only matters if it is
     * set before didDiscoverCommandCharacteristic runs.
     */
    public void setRunningThreshold(Float runningThreshold) {
        this.runningThreshold = runningThreshold;
    }
}
