/*
 * Updates the device's open space settings by a read, merge and write over one GATT connection.
 * The counters characteristic named by getCharacteristicUUID is read first to capture the runtime
 * counter, and that read then triggers a read of the open space characteristic cached in
 * onServicesDiscovered. The device's value is deserialized, some of its fields are copied into
 * mOpenSpace depending on which constructor was used, and mOpenSpace is serialized and written
 * back. A successful write ends with disconnect, a Disconnected status and an
 * ACTION_GATT_DISCONNECTED broadcast to mStatusDelegate, as do the failed serialize and parse
 * paths.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * Gatt callback that reads the counters and the open space characteristic,
 * merges the new values into it and writes it back.
 */
public class OpenSpaceWriteCallBack extends GattCallback {

    /**
     * Status string that both constructors announce as soon as the callback is built, before any
     * connection activity.
     */
    public final static String ACTION_GATT_INITIATING = "com.example.bluetooth.le.ACTION_GATT_INITIATING";

    private final static UUID OPENSPACE =
            UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private SensorOpenSpace mOpenSpace;

    private BluetoothGattCharacteristic openSpaceCharacteristic;
    /**
     * Chooses which fields are taken from the device in writeSensorOpenSpace. False
     * (SensorUpdateCallback constructor) copies only the device's temperature offset into
     * mOpenSpace; true copies the position and orientation IDs instead. All other fields keep
     * their local values.
     */
    private boolean writeTemperatureOffset;

    public OpenSpaceWriteCallBack(SensorUpdateCallback updateCallback, SensorOpenSpace mOpenSpace) {
        super(updateCallback);
        this.mOpenSpace = mOpenSpace;
        writeTemperatureOffset = false;
        mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);
    }

    public OpenSpaceWriteCallBack(BluetoothGattStatusUpdate statusDelegate, SensorOpenSpace mOpenSpace) {
        super(statusDelegate);
        this.mOpenSpace = mOpenSpace;
        writeTemperatureOffset = true;
        mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        openSpaceCharacteristic = gatt.getService(IALERT_SERVICE_UUID).getCharacteristic(
                OPENSPACE);

    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The local settings are serialized here only to check that they can be. An empty array
        // means serialization failed, so the session is abandoned before anything is read.
        if (openSpaceToByteArray().length > 0) {
            mGatt.readCharacteristic(characteristic);
        } else {
            completionHandler(false);
            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
    }

    private byte[] openSpaceToByteArray() {
        byte[] result = new byte[0];
        try {
            result = mOpenSpace.serializeData();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            // Runtime counter starts at byte 8 of the counters value
            mIAlertRuntime = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(), 8, 21)).getInt();
            // The open space read is chained after the counters read, so mIAlertRuntime is set
            // before anything is written.
            handleCharacteristic(openSpaceCharacteristic);
        } else if (characteristic.getUuid().equals(OPENSPACE)) {
            handleOpenSpaceCharacteristic(characteristic.getValue());
        }
    }

    private void handleOpenSpaceCharacteristic(byte[] characteristicValue) {
        SensorOpenSpace oot = new SensorOpenSpace();

        try {
            // Any exception from parsing the device bytes, not only IOException, lands in the
            // catch below and ends the session.
            SensorOpenSpace readSpace = oot.deSerializeData(characteristicValue);
            readSpace.setOpenSpaceBytes(characteristicValue);

            writeSensorOpenSpace(readSpace);
        } catch (Exception e) {
            e.printStackTrace();
            oot.setOpenSpaceBytes(characteristicValue);

            completionHandler(false);
            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
    }

    private void writeSensorOpenSpace(SensorOpenSpace result) {
        if (!writeTemperatureOffset) {
            mOpenSpace.setTemperatureOffset(result.getTemperatureOffset());
        } else {
            mOpenSpace.setPositionId(result.getPositionId());
            mOpenSpace.setOrientationTransformationOfXId(result.getOrientationTransformationOfXId());
            mOpenSpace.setOrientationTransformationOfYId(result.getOrientationTransformationOfYId());
            mOpenSpace.setOrientationTransformationOfZId(result.getOrientationTransformationOfZId());
        }

        // Serialized after merging, so the write carries the local values plus the fields just
        // copied from the device. An empty result again means serialization failed.
        byte[] valueBuffer = openSpaceToByteArray();

        if (valueBuffer.length > 0) {
            openSpaceCharacteristic.setValue(valueBuffer);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
            mGatt.writeCharacteristic(openSpaceCharacteristic);
        } else {
            completionHandler(false);
            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(OPENSPACE)) {
                // setComplete is signalled only when the status delegate is a
                // SensorUpdateCallback.
                if (mStatusDelegate instanceof SensorUpdateCallback) {
                    ((SensorUpdateCallback) mStatusDelegate).setComplete(true);
                }
                completionHandler(true);

                mGatt.disconnect();
                setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        } else {
            // A failed write reports false but, unlike the other failure paths, neither
            // disconnects nor broadcasts a status here.
            completionHandler(false);
        }
    }

    /**
     * Results passed here are discarded, so the outcome shows only through mStatusDelegate, by
     * status strings and setComplete.
     */
    @Override
    public void completionHandler(Object result) {
    }
}
