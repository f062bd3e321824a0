/*
 * Writes a new acquisition rate to a pressure sensor and reports whether the write succeeded. The
 * constructor scales the rate, handleCharacteristic encodes it as two little-endian bytes and
 * writes it once the characteristic is found, and onCharacteristicWrite calls completionHandler
 * with the outcome, disconnecting after a success.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class PressureSetAcquisitionRateCallback extends PressureGattCallback {
    private int acquisitionRate;
    private BluetoothGattCharacteristic acquisitionRateCharacteristic;
    private byte[] acquisitionRateBytes;

    public PressureSetAcquisitionRateCallback(GattCallback.BluetoothGattStatusUpdate statusDelegate, int rate) {
        super(statusDelegate);
        // Stored as twelve times the given rate, so 5 becomes 60.
        acquisitionRate = rate * 12;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return PRESSURE_ACQUISITION_RATE_RW_CBUUID;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {

        acquisitionRateCharacteristic = characteristic;
        characteristic.setValue(acquisitionRateToByteArray());
        mGatt.writeCharacteristic(acquisitionRateCharacteristic);
    }

    /**
     * The cast keeps the low 16 bits, written little-endian, so 60 becomes 3C 00. The bytes are
     * saved for getAcquisitionRateBytes, which returns null until this runs.
     */
    private byte[] acquisitionRateToByteArray() {
        byte[] accRateByteArray = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short)acquisitionRate).array();
        this.acquisitionRateBytes = accRateByteArray;
        return accRateByteArray;
    }

    public byte[] getAcquisitionRateBytes() { return this.acquisitionRateBytes; }

    /**
     * A failed write reports false but leaves the link open; a successful write to any other
     * characteristic does nothing.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(PRESSURE_ACQUISITION_RATE_RW_CBUUID)) {
                completionHandler(true);
                disconnect();
            }
        } else {
            completionHandler(false);
        }
    }

    private void disconnect() {
        this.mGatt.disconnect();
        this.setmStatus(GattCallback.ConnectionStatus.Disconnected);
        this.mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
    }

    @Override
    public void completionHandler(Object result) {};
}
