/*
 * Sends a single "1" write to a fixed characteristic one second after it is handed the
 * characteristic. It then reacts to the write result. SensorUpdateCallback delegates receive extra
 * status strings and a completion flag. A failed write for such a delegate reports false without
 * disconnecting. Every other delegate is told the outcome and is then always disconnected.
 * completionHandler does nothing here, so subclasses must override it to receive the Boolean
 * result.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.iAlert.equipactivities.SensorUpdateCallback;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SleepCallback extends GattCallback{

    public static final String ACTION_GATT_INITIATING = "com.example.bluetooth.le.ACTION_GATT_INITIATING";

    public SleepCallback(BluetoothGattStatusUpdate delegate) {
        super(delegate);

        // Only SensorUpdateCallback delegates receive the initiating status, and they receive it
        // as soon as the callback is constructed.
        if(delegate instanceof SensorUpdateCallback)
            mStatusDelegate.onStatusChanged(ACTION_GATT_INITIATING);

    }

    /**
     * Public and non-final, so callers can change which characteristic getCharacteristicUUID
     * reports.
     */
    public UUID SLEEP_UUID = UUID.fromString("8c3bff02-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    @Override
    public UUID getCharacteristicUUID() {
        return SLEEP_UUID;
    }


    @Override
    public void handleCharacteristic(final BluetoothGattCharacteristic characteristic) {

        // The sending status goes only to SensorUpdateCallback delegates, and it fires before the
        // delayed write.
        if(mStatusDelegate instanceof SensorUpdateCallback)
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");

        Log.w(TAG, "Sending " + getCommandName());
        // A new Timer runs the write 1000 ms later on its own thread. Until then no write is in
        // flight and onCharacteristicWrite will not fire.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                byte[] bytes = intToByteArray("1");
                characteristic.setValue(bytes);
                mGatt.writeCharacteristic(characteristic);
            }
        };
        timer.schedule(timerTask, (long) (1000));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // SensorUpdateCallback delegates are marked complete before completionHandler(true) runs,
        // and only then is the link closed.
        if(mStatusDelegate instanceof SensorUpdateCallback) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                ((SensorUpdateCallback) mStatusDelegate).setComplete(true);
                completionHandler(true);
                mGatt.disconnect();
                setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }else{
                // On failure this branch leaves the GATT connection open and sends no disconnected
                // status.
                completionHandler(false);
            }
        }else{
            // completionHandler runs before disconnect here, so an override sees the result while
            // the link is still up.
            completionHandler(status == BluetoothGatt.GATT_SUCCESS);

            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        }

    }

    protected String getCommandName() {
        return "Sleep";
    }

    /**
     * Empty; subclasses override it to receive true or false from onCharacteristicWrite.
     */
    @Override
    public void completionHandler(Object result) {
    }
}
