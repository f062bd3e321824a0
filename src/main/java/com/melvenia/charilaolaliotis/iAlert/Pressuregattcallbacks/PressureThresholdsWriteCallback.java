/*
 * Writes four pressure thresholds to the sensor in a fixed order: alarm high, warning high,
 * warning low, then alarm low. Each write starts from the success callback of the one before it,
 * so only one write is pending at a time. After the alarm-low write succeeds, the delegate is
 * marked complete and the connection is closed. A failed write calls completionHandler(false),
 * which is empty, and no further write or disconnect follows here.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.UUID;

public class PressureThresholdsWriteCallback extends PressureGattCallback {
    // State
public static final String ACTION_GATT_INITIATING = "com.example.bluetooth.le.ACTION_GATT_INITIATING";
private PressureSensorThresholds thresholds;

    // CBUUID
    private BluetoothGattCharacteristic thresAlarmHighCharacteristic, thresWarningHighCharacteristic, thresWarningLowCharacteristic, thresAlarmLowCharacteristic;

    /**
     * Notifies the delegate with ACTION_GATT_INITIATING as soon as the callback is built. The
     * thresholds object needs all four values before handleCharacteristic runs.
     */
    public PressureThresholdsWriteCallback(SensorUpdateCallback delegate, PressureSensorThresholds thresholds) {
        super(delegate);
        this.thresholds = thresholds;
        mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);
    }

    @Override
    public void completionHandler(Object result) { }

    /**
     * handleCharacteristic treats the characteristic it receives as alarm high, the first write of
     * the chain.
     */
    @Override
    public UUID getCharacteristicUUID() {
        return PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        thresAlarmHighCharacteristic = characteristic;
        thresWarningHighCharacteristic = iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID);
        thresWarningLowCharacteristic = iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_WARNING_LOW_CBUUID);
        thresAlarmLowCharacteristic = iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_ALARM_LOW_CBUUID);
        // toData serializes each threshold; the other three are serialized only when their turn in
        // the chain comes.
        thresAlarmHighCharacteristic.setValue(thresholds.getAlarmHigh().toData());
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        mGatt.writeCharacteristic(thresAlarmHighCharacteristic);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID)) {
                thresWarningHighCharacteristic.setValue(thresholds.getWarningHigh().toData());
                mGatt.writeCharacteristic(thresWarningHighCharacteristic);
            }
            else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID)) {
                thresWarningLowCharacteristic.setValue(thresholds.getWarningLow().toData());
                mGatt.writeCharacteristic(thresWarningLowCharacteristic);
            }
            else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_WARNING_LOW_CBUUID)) {
                thresAlarmLowCharacteristic.setValue(thresholds.getAlarmLow().toData());
                mGatt.writeCharacteristic(thresAlarmLowCharacteristic);
            }
            else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_ALARM_LOW_CBUUID)) {
                // Only a SensorUpdateCallback delegate is told that the whole set was written.
                if (mStatusDelegate instanceof SensorUpdateCallback) {
                ((SensorUpdateCallback) mStatusDelegate).setComplete(true); }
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
}
