/*
 * Runs an iAlert3 command whose answer arrives as a stream of notifications. Once the command
 * characteristic is found, the code enables notifications, writes the subclass's command bytes and
 * gathers each notified packet into one buffer. The transfer ends when the buffer reaches
 * getExpectedBulkDataSize, when an empty packet arrives, or at once if the header reports zero
 * elements. bulkDataCompleted then passes the bytes to handleBulkData; after a full download it
 * reports to the delegate and closes the connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public abstract class ITTiAlert3BulkCommand extends ITTiAlert3Command {
    /**
     * Header layout: bytes 2-3 hold the element count as little-endian 16-bit, and bytes 4-7 hold
     * the byte count as little-endian 32-bit. Bytes 0-1 are not read here.
     */
    static final int NumberOfElementsExpectedPosition = 2;
    static final int NumberOfBytesExpectedPosition = 4;
    static final int NumberOfHeaderNotificationBytes = 8;

    BluetoothGattCharacteristic bulkCharacteristic;
    ByteArrayOutputStream mBulkDataBuffer;
    long numberOfElementsExpected = 0;
    long numberOfBytesExpected = 0;

    ITTiAlert3BulkCommand(){}

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic commandCharacteristic, BluetoothGattService service) {
        // A fresh buffer per discovery keeps an earlier transfer's bytes from counting toward this
        // one.
        mBulkDataBuffer = new ByteArrayOutputStream();
        bulkCharacteristic=commandCharacteristic;
        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus,"Sending",false);
        // Notifications are switched on before the command is written, so the packets sent in
        // reply reach onCharacteristicChanged.
        mGatt.setCharacteristicNotification(bulkCharacteristic, true);
        bulkCharacteristic.setValue(getCommand());
        mGatt.writeCharacteristic(bulkCharacteristic);
    };

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //New Bulk Data Packet Received
        if(bulkCharacteristic == null){
            super.onCharacteristicChanged( gatt, characteristic);
            return;
        }
        if(characteristic.getUuid().equals(bulkCharacteristic.getUuid())){
            // A packet is taken as the header only if it arrives first and is exactly 8 bytes
            // long. Its bytes stay in the buffer, so the size checked against
            // getExpectedBulkDataSize includes them.
            if(mBulkDataBuffer.size() == 0 &&
                characteristic.getValue().length == NumberOfHeaderNotificationBytes){
                parseHeaderNotificationPacket(characteristic.getValue());
                mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                if (numberOfElementsExpected == 0){
                    notifyProgressListener();
                    bulkDataCompleted();
                }
            }else if(characteristic.getValue().length > 0){
                mStatus = ITTBLECommandStatus.Receiving;
                commandStatusDidUpdate(mStatus,"Receiving",false);
                mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                try {
                    if(!disableLogs){
                        Log.d("Bluetooth connection", "Bulk Data: " + ParserHelper.bytesToHex(characteristic.getValue()));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // Needs an exact match: with 8 header bytes and an expected size of 108, the
                // transfer finishes once 100 data bytes have arrived.
                if(mBulkDataBuffer.size() == getExpectedBulkDataSize()) {
                    bulkDataCompleted();
                }
            }else{
                //Empty packet received means the transmission did end
                notifyProgressListener();
                bulkDataCompleted();
            }
        }
    }

    void parseHeaderNotificationPacket(byte[] value){
        numberOfElementsExpected = ParserHelper.parseLittleEndian16BitUInt(Arrays.copyOfRange(value,NumberOfElementsExpectedPosition,NumberOfBytesExpectedPosition));
        numberOfBytesExpected = ParserHelper.parseLittleEndian32BitUInt(Arrays.copyOfRange(value,NumberOfBytesExpectedPosition,NumberOfHeaderNotificationBytes));

    };

    void bulkDataCompleted(){
        if(!disableLogs){
            Log.d("Bluetooth connection", "Bulk Data: did finish transmission");
        }
        mGatt.setCharacteristicNotification(bulkCharacteristic, false);
        mStatus = ITTBLECommandStatus.WaitingToClose;
        commandStatusDidUpdate(mStatus,"Processing Bulk Data received", false);
        // handleBulkData also runs on an incomplete buffer, so subclasses must accept partial
        // data.
        iAlertResponse = handleBulkData(mBulkDataBuffer.toByteArray());
        if(mBulkDataBuffer.size() == getExpectedBulkDataSize()) {
            // Only the manual FFT command gets RSSI bytes appended before the delegate sees the
            // data.
            if (!(this instanceof ITTiAlert3GetManualFFTCommand)) {
                notifyIoTDelegateWithData(mBulkDataBuffer.toByteArray());
            }else{
                notifyIoTDelegateWithData(getRecordAndExtraInfoData(mBulkDataBuffer.toByteArray()));
            }
            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus,"Disconnected",false);
            runCompletionCallbackWithError(null, iAlertResponse);
            callCommandLoggingHandler();
            closeConnection();
        }else{
            mStatus = ITTBLECommandStatus.BulkDataNotDownloaded;
            addCommandLog("BulkDataNotDownloaded");
            commandStatusDidUpdate(mStatus,"Disconnected",true);
        }
    }

    void notifyProgressListener(){
        if(commandProgressHandler != null && getExpectedBulkDataSize() != null) {
            // Truncated by the int cast: 333 of 1000 bytes gives 33.3, reported as 33.
            commandProgressHandler.onProgressUpdate((int) (((mBulkDataBuffer.size() * 1.0) / getExpectedBulkDataSize()) * 100f));
        }
    }

    abstract byte[] getCommand();
    abstract short getOpCode();
    abstract Long getExpectedBulkDataSize();
    abstract Object handleBulkData(byte[] bulkData);

    public byte[] getRecordAndExtraInfoData(byte[] dataRecord){
        if(getPacket().getRssi() == null) {
            return dataRecord;
        }
        // The extra block's first four bytes hold the RSSI as little-endian 32-bit, and the rest
        // stay zero. For example, a 100-byte record carries the RSSI at offsets 100-103.
        byte[] recordAndExtraInfo = new byte[dataRecord.length+ITTiAlert3FFTTWFRecord.getExtraInfoDataLength()];
        System.arraycopy(dataRecord, 0, recordAndExtraInfo, 0, dataRecord.length);
        int extraInfoDataLength = ITTiAlert3FFTTWFRecord.getExtraInfoDataLength();
        byte[] extraInfoData = new byte[extraInfoDataLength];
        byte[] rssiData = ParserHelper.encodeLittleEndian32Bit(getPacket().getRssi());
        System.arraycopy(rssiData,0,extraInfoData,0,rssiData.length);
        System.arraycopy(extraInfoData, 0, recordAndExtraInfo, dataRecord.length, extraInfoDataLength);
        return recordAndExtraInfo;
    }
}
