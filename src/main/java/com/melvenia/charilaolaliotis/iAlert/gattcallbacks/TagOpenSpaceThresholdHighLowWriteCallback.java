/*
 * Continues the open space and tag chain with two more writes. didWriteTag sends the low threshold
 * record, the success of that write sends the high one, and the success of the high write calls
 * completeWrite. Each step starts only from the success callback of the step before, so only one
 * write is pending on the connection at a time. Failures at any step, as well as the open space
 * and tag results, go to the parent, which reports false without disconnecting.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

/**
 * Writes the open space and the tag as TagOpenSpaceWriteCallback does, then both thresholds in
 * the order ThresholdHighLowSetCallback uses: low first, then high, then disconnects.
 */
public class TagOpenSpaceThresholdHighLowWriteCallback extends TagOpenSpaceWriteCallback {

    /**
     * Both records are encoded with toData only when their write is sent, not at construction.
     */
    private ThresholdHighRecord mRecordHigh;
    private ThresholdLowRecord mRecordLow;
    private BluetoothGattCharacteristic thresholdHighCharacteristic;
    private BluetoothGattCharacteristic thresholdLowCharacteristic;

    public TagOpenSpaceThresholdHighLowWriteCallback(SensorUpdateCallback updateCallback, String tag, SensorOpenSpace openSpace, ThresholdHighRecord trHigh, ThresholdLowRecord trLow) {
        super(updateCallback, tag, openSpace);
        mRecordHigh = trHigh;
        mRecordLow = trLow;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Both threshold characteristics come from the same service the parent uses for the tag.
        BluetoothGattService mainService = gatt.getService(IALERT_SERVICE_UUID);
        thresholdHighCharacteristic = mainService.getCharacteristic(ThresholdHighLowSetCallback.THRESHOLD_HIGH);
        thresholdLowCharacteristic = mainService.getCharacteristic(ThresholdHighLowSetCallback.THRESHOLD_LOW);
    }

    @Override
    protected void didWriteTag() {
        thresholdLowCharacteristic.setValue(mRecordLow.toData());
        mGatt.writeCharacteristic(thresholdLowCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Example chain: open space, tag, low and high all succeed and completeWrite runs; a
        // failed low write falls to the last branch, and the high write is never sent.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(ThresholdHighLowSetCallback.THRESHOLD_LOW)) {
            thresholdHighCharacteristic.setValue(mRecordHigh.toData());
            mGatt.writeCharacteristic(thresholdHighCharacteristic);
        } else if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(ThresholdHighLowSetCallback.THRESHOLD_HIGH)) {
            completeWrite();
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
