/*
 * Zeroes the pressure reading by writing the single byte 1 to the zero-pressure characteristic. A
 * successful write on that characteristic disconnects and sets the status to Disconnected. A
 * failed write calls the empty completionHandler and leaves the connection open.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

import java.util.UUID;

public class ZeroPressureCallback extends PressureGattCallback{
    // CBUUID
    private BluetoothGattCharacteristic pressureZeroPressureCharacteristic;

    public ZeroPressureCallback(GattCallback.BluetoothGattStatusUpdate delegate) {
        super(delegate);
    }


    // Methods
    @Override
    public UUID getCharacteristicUUID() {
        return PRESSURE_ZERO_PRESSURE;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        pressureZeroPressureCharacteristic = characteristic;

        // The command is one byte with only the lowest bit set.
        byte[] data = new byte[1];
        data[0] = 0b00000001;
        pressureZeroPressureCharacteristic.setValue(data);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        mGatt.writeCharacteristic(pressureZeroPressureCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write reported for any other characteristic is ignored.
            if (characteristic.getUuid().equals(PRESSURE_ZERO_PRESSURE)) {
                completionHandler(true);
                disconnect();
            }
        }
        else {
            completionHandler(false);
        }
    }

    private void disconnect() {
        mGatt.disconnect();
        setmStatus(GattCallback.ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
    }

    @Override
    public void completionHandler(Object result) {
    }
}
