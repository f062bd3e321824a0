/*
 * Writes a pair of threshold records to a device over BLE: the low record is written first, and
 * only after that write succeeds is the high record written. Once the high write succeeds, the
 * callback marks the sensor callback complete, disconnects and reports the disconnected status.
 * onServicesDiscovered must run before handleCharacteristic, because it looks up the low-threshold
 * characteristic that handleCharacteristic writes to.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.UUID;

public class ThresholdHighLowSetCallback extends GattCallback {
    public static final String ACTION_GATT_INITIATING = "com.example.bluetooth.le.ACTION_GATT_INITIATING";
    public static final UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static final UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    private BluetoothGattCharacteristic thresholdLowCharacteristic;
    private ThresholdHighRecord mRecordHigh;
    private ThresholdLowRecord mRecordLow;

    /**
     * The initiating status is reported as soon as the callback is built, before any connection
     * work happens.
     */
    public ThresholdHighLowSetCallback(SensorUpdateCallback serviceCallback, ThresholdHighRecord trHigh, ThresholdLowRecord trLow) {
        super(serviceCallback);
        mRecordHigh = trHigh;
        mRecordLow = trLow;
        mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return THRESHOLD_HIGH;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        BluetoothGattService mainService = gatt.getService(IALERT_SERVICE_UUID);
        // Cached here because handleCharacteristic writes to it without looking it up again.
        thresholdLowCharacteristic = mainService.getCharacteristic(THRESHOLD_LOW);
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic charac) {
        // The characteristic passed in is ignored: the low record always goes first, and the high
        // write is chained from onCharacteristicWrite.
        thresholdLowCharacteristic.setValue(mRecordLow.toData());
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        mGatt.writeCharacteristic(thresholdLowCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Low threshold is written first, then the high threshold
            if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
                // mInterestedCharacteristic carries the high record here; this write's own success
                // callback lands in the else branch below.
                mInterestedCharacteristic.setValue(mRecordHigh.toData());
                mGatt.writeCharacteristic(mInterestedCharacteristic);
            } else {
                // Any successful write other than the low threshold ends the sequence; with the
                // chain above, that is the high write.
                if (mStatusDelegate instanceof SensorUpdateCallback) {
                    ((SensorUpdateCallback) mStatusDelegate).setComplete(true);
                }
                completionHandler(true);
                mGatt.disconnect();
                this.setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        } else {
            // A failed write of either record stops the chain, so no further write or disconnect
            // is issued, and completionHandler is empty here.
            completionHandler(false);
        }
    }


    @Override
    public void completionHandler(Object result) {

    }
}
