/*
 * Chains a tag write onto the parent's open space write. The parent sends the open space, this
 * class answers its success by writing the padded, 6-bit packed tag, and the tag's success calls
 * didWriteTag. completeWrite is the shared ending for this class and its subclasses: it flags the
 * update complete, reports true and disconnects. onServicesDiscovered must have looked up the tag
 * characteristic before the open space write succeeds.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.UUID;

/**
 * Writes the open space as OpenSpaceWriteCallBack does, then the new tag, and disconnects once
 * the tag write succeeds. Subclasses continue the chain after the tag in didWriteTag.
 */
public class TagOpenSpaceWriteCallback extends OpenSpaceWriteCallBack {

    /**
     * Must match the characteristic the parent writes, because its success is what starts the tag
     * write.
     */
    private static final UUID OPENSPACE_UUID = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    private String tag;
    private BluetoothGattCharacteristic tagCharacteristic;

    public TagOpenSpaceWriteCallback(SensorUpdateCallback updateCallback, String tag, SensorOpenSpace openSpace) {
        super(updateCallback, openSpace);
        this.tag = tag;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        tagCharacteristic = gatt.getService(IALERT_SERVICE_UUID).getCharacteristic(TagWriteCallBack.TAG_UUID);
    }

    /**
     * The open space write starts the tag write; the tag write ends the chain through
     * didWriteTag. A failed write at any step reports false without disconnecting.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failure on any characteristic stops the chain here, since the next write is never
        // sent.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            completionHandler(false);
            return;
        }
        if (characteristic.getUuid().equals(OPENSPACE_UUID)) {
            tagCharacteristic.setValue(TagWriteCallBack.tagToByteArray(tag));
            mGatt.writeCharacteristic(tagCharacteristic);
        } else if (characteristic.getUuid().equals(TagWriteCallBack.TAG_UUID)) {
            didWriteTag();
        }
    }

    /**
     * Called once the tag is written; here that completes the write.
     */
    protected void didWriteTag() {
        completeWrite();
    }

    /**
     * Marks the settings write complete, reports true and disconnects.
     */
    protected void completeWrite() {
        // Only a SensorUpdateCallback delegate is told that the update finished; every delegate
        // still receives the status change.
        if (mStatusDelegate instanceof SensorUpdateCallback) {
            ((SensorUpdateCallback) mStatusDelegate).setComplete(true);
        }
        completionHandler(true);
        // completionHandler runs before the disconnect is requested, and the status is then set
        // and broadcast as disconnected without waiting for a connection callback.
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged(ACTION_GATT_DISCONNECTED);
    }
}
