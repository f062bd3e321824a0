/*
 * Downloads alarm FFT records one by one from an iAlert3 sensor through the bulk-data
 * characteristic, building on ITTiAlert3BulkCommand. getCommand encodes the opcode and a 32-bit
 * start timestamp. Each record arrives as an 8-byte header followed by numberOfBytesExpected
 * bytes, all appended to the shared mBulkDataBuffer, which is never cleared between records. When
 * a record completes, bulkDataCompleted parses it, advances fromiAlertTimestamp to that record's
 * timestamp and writes the request again. The loop ends when a header reports zero elements.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ITTiAlert3GetAlarmFFTsCommand extends ITTiAlert3BulkCommand {

    /**
     * Grows across repeated requests; its size locates the next header boundary and the next
     * expected buffer size.
     */
    List<ITTiAlert3FFTTWFRecord> iAlertResponse = new ArrayList<>();
    Long fromiAlertTimestamp;
    /**
     * Fixed by the first header only; later headers leave it unchanged.
     */
    long totalNumberOfBytesExpected = 0;
    /**
     * The most recent record's bytes, including its 8-byte header, are forwarded to the IoT
     * delegate.
     */
    byte[] totalRecordData;

    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {
        // Negative timestamps raise IllegalArgumentException.
        if(fromiAlertTimestamp < 0 && fromiAlertTimestamp != getLastAlarmFFTTimestampHardcodedFlag()){
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }

        this.fromiAlertTimestamp = fromiAlertTimestamp;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }


    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if ((serviceUUID != null) && (serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService()))) {
            List<UUID> characteristicList = new ArrayList<>();
            characteristicList.add(ITTUUID.itt_iAlert3BulkData());
            return characteristicList;
        } else {
            return null;
        }
    }


    @Override
    byte[] getCommand() {
        // A null timestamp becomes 0 before encoding.
        if(fromiAlertTimestamp == null){
            fromiAlertTimestamp = 0L;
        }
        // The layout is 2 opcode bytes then 4 timestamp bytes, both little-endian; for example,
        // timestamp 1000 puts E8 03 00 00 in bytes 2–5.
        int commandSize = 6;
        byte[] command = new byte[commandSize];
        byte [] opCode = ParserHelper.encodeLittleEndian16Bit(getOpCode());

        command[0] = opCode[0];
        command[1] = opCode[1];

        // Only the low 32 bits of the timestamp are sent.
        byte [] timestamp = ParserHelper.encodeLittleEndian32Bit((int)fromiAlertTimestamp.longValue());

        System.arraycopy(timestamp, 0, command, 2, timestamp.length);

        return command;
    }

    @Override
    short getOpCode() {
        return (short) ITTUUID.getiAlert3AlarmFftOpCode();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (bulkCharacteristic == null){
            super.onCharacteristicChanged(gatt, characteristic);
            return;
        }

        if (characteristic.getUuid().equals(bulkCharacteristic.getUuid())) {
            // An 8-byte packet counts as a header only when the buffer sits exactly on a record
            // boundary, n × (payload + 8); for example, 2 records of 1024 bytes give 2064.
            if(characteristic.getValue().length == 8
                    && mBulkDataBuffer.size() == iAlertResponse.size() * (numberOfBytesExpected + 8L)  ) {
                parseHeaderNotificationPacket(characteristic.getValue());
                mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                // A header announcing zero elements means no records remain.
                if( numberOfElementsExpected == 0){
                    notifyProgressListener();
                    bulkDataCompleted();
                }
            } else {
                if (characteristic.getValue().length > 0) {
                    mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
                        commandStatusDidUpdate(mStatus, "Receiving", false);
                    mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                        notifyProgressListener();
                    if(!disableLogs) Log.d("Bluetooth connection", "Bulk Data: " + ParserHelper.bytesToHex(characteristic.getValue()));

                    // A record is complete when the buffer reaches exactly (n + 1) × (payload +
                    // 8); an empty notification also ends the transfer.
                    if (mBulkDataBuffer.size() == getExpectedBulkDataSize()) {
                        bulkDataCompleted();
                    }
                } else {
                    notifyProgressListener();
                    bulkDataCompleted();
                }
            }
        }
    }

    @Override
    void parseHeaderNotificationPacket(byte[] headerNotificationPacketValue) {
        super.parseHeaderNotificationPacket(headerNotificationPacketValue);
        // On the first header the total is fixed as elements × (payload + 8) plus 8 for the
        // closing header; for example, 3 elements of 1024 bytes give 3 × 1032 + 8 = 3104.
        if(totalNumberOfBytesExpected == 0){
            //Adding header's size
            totalNumberOfBytesExpected = ((long)(numberOfElementsExpected) * (numberOfBytesExpected + 8L)) + 8L;
        }
    }

    @Override
    void bulkDataCompleted() {

        if(!disableLogs) Log.d("Bluetooth connection","Bulk Data: did finish transmission");

        mGatt.setCharacteristicNotification(bulkCharacteristic, false);

        // No elements left: the command succeeds with the base class response and closes normally.
        if ( numberOfElementsExpected <= 0){
            mStatus = ITTBLECommand.ITTBLECommandStatus.WaitingToClose;
            commandStatusDidUpdate(mStatus, "Processing Bulk Data received", false);
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);
            runCompletionCallbackWithError(null, super.iAlertResponse);
            callCommandLoggingHandler();
            closeConnection();
        } else if( mBulkDataBuffer.size() != getExpectedBulkDataSize()) {
            mStatus = ITTBLECommand.ITTBLECommandStatus.BulkDataNotDownloaded;
            addCommandLog("BulkDataNotDownloaded");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        } else {
            // The new record is parsed, the request is reissued from its timestamp, and
            // notifications are re-enabled for the next header.
            super.iAlertResponse = handleBulkData(mBulkDataBuffer.toByteArray());
            notifyIoTDelegateWithData(getRecordAndExtraInfoData(totalRecordData));
            int count = iAlertResponse.size();
            if( count > 0){
                fromiAlertTimestamp = iAlertResponse.get(count-1).getiAlertTimestamp();
            }
            // Request the records following the last one received
            mGatt.setCharacteristicNotification(bulkCharacteristic, true);
            bulkCharacteristic.setValue(getCommand());
            mGatt.writeCharacteristic(bulkCharacteristic);
        }
    }

    @Override
    Object handleBulkData(byte[] bulkData){
        // Record n's payload starts at 8 + n × (payload + 8), and the copy begins 8 bytes earlier
        // to include its header; for n = 1 and payload 1024, bytes 1032 to 2064 are copied.
        int startIndex =  (int)(8L + (iAlertResponse.size() * (numberOfBytesExpected + 8L)));
        int endIndex = (int)(startIndex + numberOfBytesExpected);
        totalRecordData = Arrays.copyOfRange(bulkData, startIndex - 8, endIndex);
        ITTiAlert3FFTTWFRecord iAlertRecord  = ITTiAlert3FFTTWFRecord.recordWithData(totalRecordData, systemStructure.getiAlertTimestamp(), currentDate, (ITTiAlert3AdvertisingPacketInterface)packet);
        iAlertResponse.add(iAlertRecord);
        return iAlertResponse;
    }

    @Override
    Long getExpectedBulkDataSize() {
        //Adding header's size
        return (iAlertResponse.size() + 1) * (numberOfBytesExpected + 8L);
    }

    @Override
    void notifyProgressListener() {
        // Progress is measured against the total fixed by the first header, not the per-record
        // size.
        if(commandProgressHandler == null || getTotalExpectedBulkDataSize() == null) return;

        long bytesReceivedSoFar = mBulkDataBuffer.size();
        double progressValue = 100.0 * ((bytesReceivedSoFar * 1.0) / getTotalExpectedBulkDataSize());
        int progressprogressValuesent = (int) progressValue;
        commandProgressHandler.onProgressUpdate(progressprogressValuesent);
    }

    Long getTotalExpectedBulkDataSize() {
        return totalNumberOfBytesExpected;
    }

    public List<ITTiAlert3FFTTWFRecord> getiAlertResponse() {
        return iAlertResponse;
    }

    long getLastAlarmFFTTimestampHardcodedFlag(){
        return 0xFFFFFFFEL;
    }
}
