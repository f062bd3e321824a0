/*
 * Looks up GENERIC_W when services are discovered and writes the five-byte wake-up command there
 * when the base callback calls handleCharacteristic. It finishes in onCharacteristicWrite.
 * COUNTERS_UUID is the characteristic named to the base callback, and the one handed to
 * handleCharacteristic is not used.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Sends command 0xE8 with the alarm wake-up rate on GENERIC_W, then disconnects once the write
 * succeeds.
 */
public class SetAlarmWakeUpRateCallback extends GattCallback {

    private BluetoothGattCharacteristic genericCharacteristic;
    public static final UUID GENERIC_W = UUID.fromString("8C3BFF06-D143-40B5-85D2-86DDA1E2CB28");
    private int alarmWakeupRate;

    public SetAlarmWakeUpRateCallback(BluetoothGattStatusUpdate delegate, int alarmWakeupRate) {
        super(delegate);
        // Kept as twelve times the argument, e.g. 10 becomes 120; arguments above
        // Integer.MAX_VALUE / 12 wrap around.
        this.alarmWakeupRate = alarmWakeupRate * 12;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        genericCharacteristic = gatt.getService(IALERT_SERVICE_UUID).getCharacteristic(GENERIC_W);
    }

    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {

        // Relies on onServicesDiscovered having cached genericCharacteristic.
        genericCharacteristic.setValue(alarmWakeUpRateToByteArray());
        mGatt.writeCharacteristic(genericCharacteristic);
    }

    /*
     * Callback that capture the writeCharacteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Failure on any write reports false without disconnecting; success on a characteristic
        // other than GENERIC_W does nothing.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (characteristic.getUuid().equals(GENERIC_W)) {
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
     * Build the command's characteristic value from the command byte and the alarm wake-up rate
     *
     * @return A byte array with the characteristic's command
     */
    private byte[] alarmWakeUpRateToByteArray() {

        // Byte 0 takes the low byte of 0xE8 written as a big-endian short, and bytes 1 to 4 hold
        // the stored rate big-endian; an argument of 10, stored as 120, gives E8 00 00 00 78.
        byte[] alarmWakeupCommand = new byte[5];

        alarmWakeupCommand[0] = ByteBuffer.allocate(2).putShort((short) 0xE8).array()[1];

        byte[] alarmWakeupRate_bytes = ByteBuffer.allocate(4).putInt(this.alarmWakeupRate).array();
        alarmWakeupCommand[1] = alarmWakeupRate_bytes[0];
        alarmWakeupCommand[2] = alarmWakeupRate_bytes[1];
        alarmWakeupCommand[3] = alarmWakeupRate_bytes[2];
        alarmWakeupCommand[4] = alarmWakeupRate_bytes[3];

        return alarmWakeupCommand;
    }
}
