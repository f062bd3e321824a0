/*
 * Writes a float running threshold to the RUNNING_THRESHOLD characteristic and disconnects once
 * that write succeeds. COUNTERS_UUID is the UUID reported to the base callback.
 * handleCharacteristic ignores the characteristic it receives and writes the threshold to the one
 * cached in onServicesDiscovered, which must therefore run first.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.UUID;

public class RunningThresholdSetCallback extends GattCallback {

    public static final UUID RUNNING_THRESHOLD = UUID.fromString("8C3BFF1A-D143-40B5-85D2-86DDA1E2CB28");
    private BluetoothGattCharacteristic runningThresholdCharacteristic;
    private float mRunningThreshold;


    public RunningThresholdSetCallback(BluetoothGattStatusUpdate mStatusDelegate, float runningThreshold) {
        super(mStatusDelegate);
        mRunningThreshold = runningThreshold;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        runningThresholdCharacteristic = gatt.getService(IALERT_SERVICE_UUID).getCharacteristic(RUNNING_THRESHOLD);

    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {

        runningThresholdCharacteristic.setValue(runningThresholdToByteArray());
        mGatt.writeCharacteristic(runningThresholdCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // A failed write of any characteristic reports false without disconnecting; a successful
        // write of another characteristic does nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (characteristic.getUuid().equals(RUNNING_THRESHOLD)) {
                // completionHandler is empty in this class, so the true or false outcome only has
                // an effect in an override.
                this.completionHandler(true);
                mGatt.disconnect();
                setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }

        } else {
            this.completionHandler(false);
        }
    }

    @Override
    public void completionHandler(Object obj) {

    }

    /**
     * Build the characteristic value from the running threshold
     *
     * @return The running threshold as a big-endian float in 4 bytes
     */
    public byte[] runningThresholdToByteArray() {

        // Each byte comes from a fresh buffer holding the same value, giving the putFloat IEEE 754
        // layout; e.g. 1.0f gives 3F 80 00 00 and 0.5f gives 3F 00 00 00.
        byte value[] = new byte[4];

        value[0] = ByteBuffer.allocate(4).putFloat(mRunningThreshold).array()[0];
        value[1] = ByteBuffer.allocate(4).putFloat(mRunningThreshold).array()[1];
        value[2] = ByteBuffer.allocate(4).putFloat(mRunningThreshold).array()[2];
        value[3] = ByteBuffer.allocate(4).putFloat(mRunningThreshold).array()[3];

        return value;
    }
}
