/*
 * Base for commands that write one request and then receive the reply spread over many
 * notifications on the same characteristic. Once the command characteristic is found,
 * notifications are enabled and getCommand's bytes are written. Each later notification is
 * appended to a buffer until one matches the end marker or is empty. The whole buffer then goes to
 * handleBulkData, the result and raw bytes are reported, and the connection is closed.
 * getExpectedBulkDataSize drives progress reports, or returns null to skip them.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ParserHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public abstract class ITTPressureBulkCommand extends ITTPressureCommand {

    ITTPressureBulkCommand() {
    }

    abstract Object handleBulkData(byte[] data);

    abstract byte[] getCommand();

    /**
     * Null until the characteristic is discovered; onCharacteristicChanged checks it so
     * notifications arriving earlier are ignored.
     */
    BluetoothGattCharacteristic bulkCharacteristic;
    ByteArrayOutputStream mBulkDataBuffer;

    abstract Integer getExpectedBulkDataSize();

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // A fresh buffer on each discovery, so no bytes from an earlier run stay in the reply.
        this.mBulkDataBuffer = new ByteArrayOutputStream();
        this.bulkCharacteristic = characteristic;
        this.mStatus = ITTBLECommandStatus.Sending;
        this.commandStatusDidUpdate(this.mStatus, "Sending", false);
        // Notifications are enabled before the write so the first reply chunk is not missed.
        this.mGatt.setCharacteristicNotification(this.bulkCharacteristic, true);
        this.bulkCharacteristic.setValue(this.getCommand());
        this.mGatt.writeCharacteristic(this.bulkCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if ((this.bulkCharacteristic != null) && (characteristic.getUuid().equals(this.bulkCharacteristic.getUuid()))) {
            // An empty value also takes the finishing branch, so a zero-length notification ends
            // the transfer just as the marker does.
            if ((characteristic.getValue().length > 0) && (!isEOF(characteristic.getValue()))) {
                this.mStatus = ITTBLECommandStatus.Receiving;
                this.commandStatusDidUpdate(this.mStatus, "Receiving", false);
                this.mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();

                if(!disableLogs)
                    Log.d("Bluetooth connection","Bulk Data: " + ParserHelper.bytesToHex(characteristic.getValue()));
            } else {
                // The final notification, marker included, is appended too, so handleBulkData
                // receives the marker bytes at the end of the buffer.
                this.mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();

                if(!disableLogs)
                    Log.d("Bluetooth connection","Bulk Data: did finish transmission" + ParserHelper.bytesToHex(characteristic.getValue()));
                this.mGatt.setCharacteristicNotification(this.bulkCharacteristic, false);
                this.mStatus = ITTBLECommandStatus.WaitingToClose;
                this.commandStatusDidUpdate(this.mStatus, "Processing Bulk Data received", false);

                this.iAlertResponse = handleBulkData(this.mBulkDataBuffer.toByteArray());
                notifyIoTDelegateWithData(this.mBulkDataBuffer.toByteArray());

                this.mStatus = ITTBLECommandStatus.Disconnected;
                this.commandStatusDidUpdate(this.mStatus, "Disconnected", false);
                this.runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    // End of transmission is marked by nine 0xFF bytes (at offset 9 for longer packets)
    private boolean isEOF(byte[] value) {
        byte[] eofMarker = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        Object comparedBytes;
        // copyOfRange pads with zeros past the end, so a value of 10 to 17 bytes never matches. A
        // value of 9 bytes or fewer matches only when it is exactly nine 0xFF bytes, and bytes
        // past index 17 are ignored.
        if (value.length > 9) {
            comparedBytes = Arrays.copyOfRange(value, 9, 18);
        } else {
            comparedBytes = value;
        }
        return Arrays.equals(eofMarker, (byte[]) comparedBytes);
    }

    void notifyProgressListener() {
        if ((this.commandProgressHandler != null) && (getExpectedBulkDataSize() != null)) {
            // Computed in double so the ratio is not cut to 0 by integer division; 512 of 2048
            // expected bytes reports 25, and more bytes than expected reports above 100.
            this.commandProgressHandler.onProgressUpdate((int) (this.mBulkDataBuffer.size() * 1.0D / getExpectedBulkDataSize().intValue() * 100.0D));
        }
    }
}
