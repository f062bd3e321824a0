/*
 * Puts a tag write in front of the threshold writes of PressureThresholdsWriteCallback.
 * handleCharacteristic writes the tag descriptor. When that descriptor write succeeds,
 * onDescriptorWrite hands the alarm high characteristic to the parent's handleCharacteristic. A
 * failed descriptor write ends the chain with completionHandler(false).
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.UUID;

/**
 * Writes the tag of a pressure sensor, then the four thresholds in the chain of
 * PressureThresholdsWriteCallback, which completes and disconnects after the last one.
 */
public class PressureTagThresholdsWriteCallback extends PressureThresholdsWriteCallback {

    /**
     * The tag text to write; it is set once by the constructor.
     */
    private String tag;

    public PressureTagThresholdsWriteCallback(SensorUpdateCallback delegate, String tag, PressureSensorThresholds thresholds) {
        super(delegate, thresholds);
        this.tag = tag;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return PRESSURE_CHAR_CBUUID;
    }

    /**
     * The discovered characteristic is the tag one here: its descriptor is written first.
     */
    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(PRESSURE_DESCRIPTOR_CBUUID);
        // The descriptor is taken from the discovered characteristic by
        // PRESSURE_DESCRIPTOR_CBUUID.
        descriptor.setValue(TagWriteCallBack.tagToByteArray(tag));
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        mGatt.writeDescriptor(descriptor);
    }

    /**
     * Once the tag is written, the threshold chain starts at the alarm high characteristic, which
     * sits in the data service with the other three.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Passes the write to PressureThresholdsWriteCallback first, so the parent's handling of
        // descriptor writes still runs.
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (descriptor.getUuid().equals(PRESSURE_DESCRIPTOR_CBUUID)) {
                // super.handleCharacteristic is called on purpose: the override in this class
                // writes the tag, so calling it would send the tag again instead of starting the
                // thresholds.
                super.handleCharacteristic(iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID));
            }
        } else {
            completionHandler(false);
        }
    }
}
