/*
 * Extends the open space and tag write chain with an optional last step. When setFromBaseline is
 * true, the tag write is followed by a delayed write to the baseline characteristic, and only the
 * success of that write completes the operation. onServicesDiscovered must run before the tag
 * write succeeds, because it looks up the characteristic this step writes. Every other write
 * result, failures included, goes to the parent.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Writes the open space and the tag as TagOpenSpaceWriteCallback does, then, when the thresholds
 * are to be set from a baseline, sends the baseline command as BaselineCallback does.
 */
public class TagOpenSpaceBaselineWriteCallback extends TagOpenSpaceWriteCallback {

    private static final UUID BASELINE_UUID = UUID.fromString("8c3bff04-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    /**
     * Chosen at construction; false makes this class behave like TagOpenSpaceWriteCallback.
     */
    private boolean setFromBaseline;
    private BluetoothGattCharacteristic baselineCharacteristic;

    public TagOpenSpaceBaselineWriteCallback(SensorUpdateCallback updateCallback, String tag, SensorOpenSpace openSpace, boolean setFromBaseline) {
        super(updateCallback, tag, openSpace);
        this.setFromBaseline = setFromBaseline;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Looked up after the parent's lookups and held for the Timer task.
        baselineCharacteristic = gatt.getService(IALERT_SERVICE_UUID).getCharacteristic(BASELINE_UUID);
    }

    /**
     * Without the baseline flag the write completes after the tag. With it, the command is
     * written 1000 ms later on a Timer thread, as SleepCallback sends it.
     */
    @Override
    protected void didWriteTag() {
        if (!setFromBaseline) {
            completeWrite();
            return;
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the thread that delivered the tag write
                // result.
                baselineCharacteristic.setValue(intToByteArray("1"));
                mGatt.writeCharacteristic(baselineCharacteristic);
            }
        }, 1000);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A failed baseline write falls to the parent, which reports false and keeps the
        // connection open.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(BASELINE_UUID)) {
            completeWrite();
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
