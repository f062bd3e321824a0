/*
 * Writes a single FFT request command to the GENERIC_W characteristic, which getCharacteristicUUID
 * names as the target. It disconnects once the write callback arrives, whether or not the write
 * succeeded. handleCharacteristic turns the getFFTCommand string into bytes with intToByteArray,
 * so subclasses change only that string.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Sends the FFT request command and disconnects once it has been written.
 */
public class RequestShortFFTCallback extends GattCallback {
    public final static UUID GENERIC_W =
            UUID.fromString("8c3bff06-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    public RequestShortFFTCallback(BluetoothGattStatusUpdate statusDelegate) {
        super(statusDelegate);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return GENERIC_W;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Only GENERIC_W is written; any other characteristic is ignored and nothing is sent.
        if (characteristic.getUuid().equals(GENERIC_W)) {
            mStatus = ConnectionStatus.Sending;
            final byte[] value = intToByteArray(getFFTCommand());
            characteristic.setValue(value);
            mGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Override point for the command. RequestLongFFTCallback returns "247" instead of this value.
     */
    protected String getFFTCommand() {
        return "248";
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The status moves to WaitingToClose only on success; a failed write leaves it at
            // Sending.
            mStatus = ConnectionStatus.WaitingToClose;

            completionHandler(true);
        } else {
            completionHandler(false);
        }
        // Runs on success and failure alike, so the connection ends after this one write callback.
        mGatt.disconnect();
    }

    /**
     * The completion result is discarded.
     */
    @Override
    public void completionHandler(Object result) {
    }
}
