/*
 * Reads the running threshold characteristic once and turns its value into a float. Discovery
 * starts the read and reports Receiving; the read callback forwards the raw bytes, parses them
 * with handleRunningThreshold, stores the result as iAlertResponse, reports Disconnected,
 * completes with no error and closes the connection. getRunningThreshold maps a missing value to
 * NaN.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetRunningThresholdCommand extends ITTiAlertCommand {

    BluetoothGattCharacteristic runningThresholdCharacteristic;
    /**
     * Null when not yet read, when the value was not exactly 4 bytes, or when parsing threw.
     */
    private Float runningThreshold;

    public ITTGetRunningThresholdCommand() {
        super();
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> list = new ArrayList<>();
            list.add(ITTUUID.itt_runningThreshold());
            return list;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService gattService) {
        runningThresholdCharacteristic = characteristic;
        mGatt.readCharacteristic(runningThresholdCharacteristic);
        mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // There is no separate validity check, so any successful read of this characteristic
        // completes the command; if handleRunningThreshold stores null, the completion callback
        // still runs, with a null result.
        if (status == BluetoothGatt.GATT_SUCCESS && (runningThresholdCharacteristic != null && characteristic.getUuid().equals(runningThresholdCharacteristic.getUuid()))) {
            notifyIoTDelegateWithData(characteristic.getValue());
            handleRunningThreshold(characteristic.getValue());
            iAlertResponse = runningThreshold;
            // Command completed
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);
            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        }
    }

    private void handleRunningThreshold(byte[] receivedFFT) {
        if (receivedFFT == null || receivedFFT.length != 4) {
            runningThreshold = null;
            return;
        }
        try {
            // Example: bytes 3F 80 00 00 read big-endian give 1.0f, and 41 20 00 00 give 10.0f.
            ByteBuffer byteBuffer = ByteBuffer.wrap(receivedFFT).order(ByteOrder.BIG_ENDIAN);
            runningThreshold = byteBuffer.getFloat();
            // NaN is reported as 0.0f, so a parsed NaN never reaches callers.
            if (Float.isNaN(runningThreshold)) runningThreshold = 0.0f;
        } catch (Exception e) {
            Log.w(e.toString(),"FFT parsing error");
            runningThreshold = null;
        }
    }


    public float getRunningThreshold() {
        // NaN from here therefore means only that no 4-byte value was parsed.
        return runningThreshold != null ? runningThreshold : Float.NaN;
    }

}
