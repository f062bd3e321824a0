/*
 * Runs a command whose reply arrives as a stream of notifications. The command bytes are written
 * to the command characteristic with notifications on, each non-empty notification is appended to
 * a buffer, and an empty notification ends the transfer. At that point the subclass parses the
 * whole buffer, the result goes to the completion handler, and the connection is closed. Progress
 * is reported as a percentage of the expected size the subclass gives.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ParserHelper;

import java.io.ByteArrayOutputStream;

public abstract class ITTiAlertBulkCommand extends ITTiAlertCommand {

    /**
     * Characteristic the command is written to; its notifications carry the reply. It stays null
     * until the base class hands it over after the device-info check.
     */
    BluetoothGattCharacteristic bulkCharacteristic;

    /**
     * Collects the reply chunks in the order their notifications arrive.
     */
    ByteArrayOutputStream mBulkDataBuffer;

    ITTiAlertBulkCommand() {}

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // A new buffer for each hand-over means a transfer starts with no leftover bytes.
        mBulkDataBuffer = new ByteArrayOutputStream();
        this.bulkCharacteristic = characteristic;
        mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
        // Notifications are enabled locally before the write so that replies to the command reach
        // onCharacteristicChanged.
        mGatt.setCharacteristicNotification(bulkCharacteristic, true);
        bulkCharacteristic.setValue(getCommand());
        mGatt.writeCharacteristic(bulkCharacteristic);
    }

    abstract byte[] getCommand();

    abstract Object handleBulkData(byte[] data);

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // The null check skips notifications that arrive before the hand-over, such as the CTS
        // notification that the superclass handles above.
        if (bulkCharacteristic != null && characteristic.getUuid().equals(bulkCharacteristic.getUuid())) {
            // An empty notification is the end-of-transfer marker. Any non-empty value counts as
            // data.
            if (characteristic.getValue().length > 0) {
                mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
                commandStatusDidUpdate(mStatus, "Receiving", false);
                mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Bulk Data: " + ParserHelper.bytesToHex(characteristic.getValue()));
                }
            } else {
                notifyProgressListener();
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Bulk Data: did finish transmission" +
                            ParserHelper.bytesToHex(characteristic.getValue()));
                }
                mGatt.setCharacteristicNotification(bulkCharacteristic, false);

                mStatus = ITTBLECommand.ITTBLECommandStatus.WaitingToClose;
                commandStatusDidUpdate(mStatus, "Processing Bulk Data received", false);

                // The subclass parses the complete buffer once. The same bytes also go raw to the
                // sync delegate.
                iAlertResponse = handleBulkData(mBulkDataBuffer.toByteArray());
                notifyIoTDelegateWithData(mBulkDataBuffer.toByteArray());
                mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);

                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    void notifyProgressListener() {
        if (commandProgressHandler != null) {
            if (getExpectedBulkDataSize() != null) {
                // Computed in double so that small fractions don't truncate to zero. For example,
                // 512 buffered bytes of 2048 expected gives 512.0/2048*100 = 25.
                commandProgressHandler.onProgressUpdate((int) (mBulkDataBuffer.size() * 1.0 / getExpectedBulkDataSize().intValue() * 100.0));
            }
        }
    }

    /**
     * Returning null turns off progress updates.
     */
    abstract Integer getExpectedBulkDataSize();
}
