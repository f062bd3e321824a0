/*
 * Sends a single tag write to a pressure sensor. Once the characteristic is found,
 * handleCharacteristic puts the packed tag into the tag descriptor and writes it.
 * onDescriptorWrite then marks a SensorUpdateCallback delegate complete, calls completionHandler
 * and disconnects. Progress reaches the delegate as status strings through mStatusDelegate.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.UUID;

/**
 * Writes a new tag to a pressure sensor. The tag is held in a descriptor of the tag
 * characteristic, in the same 6-bit packing as the iAlert tag (see TagWriteCallBack).
 */
public class PressureTagWriteCallBack extends PressureGattCallback {

    public static final String ACTION_GATT_INITIATING = "com.example.bluetooth.le.ACTION_GATT_INITIATING";

    private String tag;

    public PressureTagWriteCallBack(GattCallback.BluetoothGattStatusUpdate delegate, String tag) {
        super(delegate);
        this.tag = tag;
        // Only a SensorUpdateCallback delegate hears the initiating status; other delegates start
        // with the next status.
        if (delegate instanceof SensorUpdateCallback)
            mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return PRESSURE_CHAR_CBUUID;
    }

    /**
     * The discovered characteristic is the tag one; the tag goes into its descriptor and the
     * result arrives in onDescriptorWrite.
     */
    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(PRESSURE_DESCRIPTOR_CBUUID);
        // TagWriteCallBack.tagToByteArray turns the tag text into the bytes the descriptor takes.
        descriptor.setValue(TagWriteCallBack.tagToByteArray(tag));
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        // The result of this write arrives in onDescriptorWrite.
        mGatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // A failed write reports false and leaves the connection open.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful write to any other descriptor is ignored here and changes nothing.
            if (descriptor.getUuid().equals(PRESSURE_DESCRIPTOR_CBUUID)) {
                if (mStatusDelegate instanceof SensorUpdateCallback) {
                    ((SensorUpdateCallback) mStatusDelegate).setComplete(true);
                }
                completionHandler(true);
                disconnect();
            }
        } else {
            completionHandler(false);
        }
    }

    /**
     * Drops the link, records the Disconnected state and then tells the delegate, in that order,
     * so the delegate sees the new state when it is called.
     */
    private void disconnect() {
        mGatt.disconnect();
        setmStatus(GattCallback.ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
    }

    /**
     * This class passes results to completionHandler but does nothing with them itself.
     */
    @Override
    public void completionHandler(Object result) { }
}
