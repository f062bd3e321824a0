/*
 * Caches GENERIC_W at service discovery and writes the rate command to it when the base callback
 * calls handleCharacteristic. The session then ends in onCharacteristicWrite. COUNTERS_UUID is the
 * characteristic named to the base callback, but the one it passes to handleCharacteristic is not
 * used.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Sends command 0xE7 with the acquisition rate on GENERIC_W, then disconnects once the write
 * succeeds.
 */
public class SetAcquisitionRateCallback extends GattCallback {

    public static final UUID GENERIC_W = UUID.fromString("8C3BFF06-D143-40B5-85D2-86DDA1E2CB28");
    private BluetoothGattCharacteristic genericCharacteristic;
    private int acquisitionRate;

    public SetAcquisitionRateCallback(BluetoothGattStatusUpdate delegate, int acquisitionRate) {
        super(delegate);
        // Stored as twelve times the argument, e.g. 5 becomes 60; arguments above
        // Integer.MAX_VALUE / 12 wrap around.
        this.acquisitionRate = acquisitionRate * 12;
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

        // Relies on onServicesDiscovered having set genericCharacteristic.
        genericCharacteristic.setValue(acquisitionRateToByteArray());
        mGatt.writeCharacteristic(genericCharacteristic);
    }

    /*
     * Callback that capture the writeCharacteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Failure on any write reports false and leaves the connection open; success on a
        // characteristic other than GENERIC_W is ignored.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (characteristic.getUuid().equals(GENERIC_W)) {
                // completionHandler is empty here, so the outcome only matters if a subclass
                // overrides it.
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
     * Build the command's characteristic value from the command byte and the acquisition rate
     * @return A byte array with the characteristic's command
     */
    private byte[] acquisitionRateToByteArray() {

        // Byte 0 is the low byte of 0xE7 written as a big-endian short, and bytes 1 to 4 hold the
        // stored rate as a big-endian int; e.g. an argument of 5, stored as 60, gives E7 00 00 00
        // 3C.
        byte[] acqCommand = new byte[5];

        acqCommand[0] = ByteBuffer.allocate(2).putShort((short) 0xE7).array()[1];

        byte[] acquisitionRate_bytes = ByteBuffer.allocate(4).putInt(this.acquisitionRate).array();
        acqCommand[1] = acquisitionRate_bytes[0];
        acqCommand[2] = acquisitionRate_bytes[1];
        acqCommand[3] = acquisitionRate_bytes[2];
        acqCommand[4] = acquisitionRate_bytes[3];

        return acqCommand;
    }
}
