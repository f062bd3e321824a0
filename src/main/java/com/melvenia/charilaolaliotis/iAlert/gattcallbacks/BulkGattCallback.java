/*
 * Drives a bulk download over one characteristic. Once the base class has read the counters it
 * calls handleCharacteristic, which after 100 ms enables notifications and writes the one-byte
 * command from getCommand. Each non-empty notification on the characteristic is appended to a byte
 * buffer and reported as progress against getBulkDataSize. An empty notification ends the
 * transfer: it turns notifications off, disconnects and passes the whole buffer to handleBulkData.
 * Subclasses supply the command, the expected size and the handler for the finished data.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class BulkGattCallback extends GattCallback {

    /**
     * Holds every chunk received so far, in arrival order; its size is the numerator of the
     * progress figures.
     */
    private ByteArrayOutputStream mBulkDataBuffer = new ByteArrayOutputStream();
    protected BulkGattProgressUpdate mProgressListener;

    public void setmProgressListener(BulkGattProgressUpdate mProgressListener) {
        this.mProgressListener = mProgressListener;
    }

    public BulkGattCallback(BluetoothGattStatusUpdate statusDelegate, BulkGattProgressUpdate progressUpdate) {
        super(statusDelegate);
        this.mProgressListener = progressUpdate;
    }

    // ====================================================
    // Abstract Methods
    // ====================================================

    //Method used to handle data received
    public abstract void handleBulkData(byte[] data);
    //Command sent to the device to start the bulk transfer.
    public abstract String getCommand();
    //Method that returns the size of the expected data received.
    public abstract Integer getBulkDataSize();

    // ====================================================
    // Interface for bulk data progress update callback
    // ====================================================


    public interface BulkGattProgressUpdate {
        void onProgressUpdate(int percentage);
    }



    @Override
    public UUID getCharacteristicUUID() {
        if (characteristicUUID == null) {
            // Cached in the base-class field on the first call, so later UUID comparisons in
            // onCharacteristicChanged reuse the same object.
            characteristicUUID = UUID.fromString("8c3bff25-d143-40b5-85d2-86dda1e2cb28");
        }
        return characteristicUUID;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {

        Log.w(TAG, "Sending Start Bulk Command");
        Timer timer = new Timer();
        // The write runs on a timer thread 100 ms later, so this method returns before the command
        // is sent.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mStatus = ConnectionStatus.Sending;
                mStatusDelegate.onStatusChanged(ACTION_GATT_DEVICE_SENDING_COMMAND);
                byte[] data = intToByteArray(getCommand());
                // Notifications are switched on before the write so that replies to the command
                // arrive through onCharacteristicChanged.
                mGatt.setCharacteristicNotification(characteristic,true);
                characteristic.setValue(data);
                mGatt.writeCharacteristic(characteristic);
            }
        },100);
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic.getUuid().equals(getCharacteristicUUID())) {
            // A zero-length value is the end-of-transfer marker; any other length is data.
            if (characteristic.getValue().length > 0) {
                mStatus = ConnectionStatus.Receiving;
                mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                Log.w(TAG, "Bulk Data:" + bytesToHex(characteristic.getValue()));

            } else {
                Log.w(TAG, "Bulk Data:Did finish transmission" + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                mStatus = ConnectionStatus.WaitingToClose;
                mGatt.disconnect();
                // The buffer is handed over after the disconnect is requested, as one array
                // holding all chunks.
                handleBulkData(mBulkDataBuffer.toByteArray());
            }
        }
    }


    protected void notifyProgressListener(){
        if(mProgressListener != null && getBulkDataSize() != null ){
            // Integer percent, truncated: 512 of 2048 expected bytes gives (512/2048)*100 = 25. No
            // update is sent when the listener or the expected size is null.
            int percentage = (int)((mBulkDataBuffer.size() * 1.0 / getBulkDataSize())*100.0);
            mProgressListener.onProgressUpdate(percentage);
            if(mProgressListener instanceof RouteDeviceProgressUpdate){
                // Listeners of this type also get tenths of a percent for smoother display; the
                // same 512 of 2048 gives 250.
                int decipercentage = (int)((mBulkDataBuffer.size() * 1.0 / getBulkDataSize())*1000.0);
                ((RouteDeviceProgressUpdate) mProgressListener).onSmoothProgressUpdate(decipercentage);
            }
        }
    }

}
