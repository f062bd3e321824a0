/*
 * Streams raw three-axis acceleration from an iAlert3 sensor over BLE notifications and turns it
 * into an ITTiAlert3FFTTWFRecord. When the system-structure characteristic is discovered, the
 * command compares the current notification packet size with the one proposed for the MTU. If they
 * differ, it writes an updated structure and starts the stream from onCharacteristicWrite; if they
 * match, it starts at once. onCharacteristicChanged collects bulk notifications in mBulkDataBuffer
 * until the expected byte count is reached, then writes the stop command. The sensor's closing
 * 10-byte mini system structure triggers bulkDataCompleted, which de-interleaves the samples in
 * handleBulkData and reports success or failure through inherited state such as mGatt,
 * systemStructure, packet and mStatus.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ITTiAlert3MiniSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ITTiAlert3GetAccelerationStreamCommand extends ITTiAlert3Command {

    /**
     * Set once the buffer holds header plus all sample bytes; from then on the stop command is not
     * written again, and bulkDataCompleted uses it to choose between success and failure.
     */
    private boolean expectedDataReceived = false;
    /**
     * Sample bytes only, without the 8-byte header: 512 samples per second, 3 channels of 2 bytes
     * each; for example, 2 seconds gives 2 × 512 × 6 = 6144 bytes.
     */
    private long expectedDataSizeInBytes;
    private int packetSize;
    /**
     * Created in didDiscoverCommandCharacteristic; its size drives every branch in
     * onCharacteristicChanged and the progress percentage.
     */
    ByteArrayOutputStream                mBulkDataBuffer;
    BluetoothGattCharacteristic systemStructureCharacteristic;
    BluetoothGattCharacteristic bulkCharacteristic;
    BluetoothGattCharacteristic commandsCharacteristic;
    ITTiAlert3FFTTWFRecord iAlertResponse;

    static final int samplesPerSecond = 512;
    private int durationInSeconds;

    /**
     * The 8-byte header leads the bulk data; handleBulkData copies it verbatim, and
     * getExpectedBulkDataSize adds it to the sample size.
     */
    static final int NumberOfHeaderNotificationBytes = 8;
    static final int NumberOfElementsExpectedPosition = 2;

    /**
     * Kept from the closing 10-byte notification; handleBulkData reads its M4 status data, so it
     * must be set before bulkDataCompleted parses the buffer.
     */
    private ITTiAlert3MiniSystemStructure ittiAlert3MiniSystemStructure;

    public ITTiAlert3GetAccelerationStreamCommand(int packetSize, int durationInSeconds){
        this.packetSize = packetSize;
        this.durationInSeconds = durationInSeconds;
        // The product is computed in int and then widened; for example, 10 seconds gives 30720
        // bytes.
        this.expectedDataSizeInBytes = durationInSeconds * samplesPerSecond * 6;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        // Only the primary service yields a characteristic to discover, the system structure;
        // every other service gets null.
        if ((serviceUUID != null) && (serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService()))) {
            List<UUID> characteristicList = new ArrayList<>();
            characteristicList.add(ITTUUID.itt_iAlert3SystemStructure());
            return characteristicList;
        } else {
            return null;
        }
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        mBulkDataBuffer = new ByteArrayOutputStream();
        systemStructureCharacteristic = characteristic;
        // The bulk and command characteristics are taken from the same service as the system
        // structure, because start, stop and the notifications all depend on them.
        bulkCharacteristic = service.getCharacteristic( ITTUUID.itt_iAlert3BulkData());
        commandsCharacteristic = service.getCharacteristic(ITTUUID.itt_iAlert3Command());

        notificationPacketSize = systemStructure.getNotificationPacketSize();
        // The proposed size depends on the negotiated mtuSize; when the sensor already uses it, no
        // write is needed and streaming starts directly.
        int proposedNotificationPacketPayloadSize = systemStructure.getProposedNotificationPacketSizeForAccelerationStreamForMTU(mtuSize);
        if(notificationPacketSize !=  proposedNotificationPacketPayloadSize){
            // Builds a writable structure from the advertising packet, carrying the new size and
            // the last valid structure; the write result returns through onCharacteristicWrite,
            // which then starts the stream.
            ITTiAlert3MutableSystemStructure mutableSystemStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet);
            mutableSystemStructure.setNotificationPacketSize(proposedNotificationPacketPayloadSize);
            mutableSystemStructure.setLastValidSystemStructure(systemStructure);
            systemStructureCharacteristic.setValue(mutableSystemStructure.getRecordData());
            mGatt.writeCharacteristic(systemStructureCharacteristic);
            mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus, "Sending", false);
        } else {
            startAccelerationStream();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Before discovery this command owns no characteristic, so the base class handles the
        // callback.
        if (systemStructureCharacteristic == null){
            super.onCharacteristicWrite(gatt, characteristic, status);
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only the system-structure write is handled here; the write of the start or stop
            // command also succeeds, but its UUID does not match, so it is ignored. Re-parsing the
            // written value refreshes notificationPacketSize before streaming begins.
            if( (systemStructure != null) && characteristic.getUuid().equals(systemStructureCharacteristic.getUuid())) {
                currentDate = new Date();
                ITTiAlert3SystemStructure updatedSystemStructure = ITTiAlert3SystemStructure.recordWithData(characteristic.getValue(),  (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);
                if(!disableLogs) Log.d("Bluetooth connection", "Did Write System Structure: " + updatedSystemStructure.toString());
                systemStructure = updatedSystemStructure;
                notificationPacketSize = systemStructure.getNotificationPacketSize();
                startAccelerationStream();
                if(updatedSystemStructure.isSensorBusy()){
                    //TODO: change to a specific sensor busy status
                }
            }
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * Notifications on the bulk characteristic are enabled before the start command is written, so
     * that the sensor's packets reach onCharacteristicChanged.
     */
    void startAccelerationStream(){
        mGatt.setCharacteristicNotification(bulkCharacteristic, true);
        commandsCharacteristic.setValue(ParserHelper.encodeLittleEndian32Bit(67108864));
        mGatt.writeCharacteristic(commandsCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Without a bulk characteristic, discovery has not happened yet, so the base class handles
        // the notification.
        if (bulkCharacteristic == null) {
            super.onCharacteristicChanged(gatt, characteristic);
            return;
        }
        if (characteristic.getUuid().equals(bulkCharacteristic.getUuid())) {
            // 8-byte notifications may be headers; their first two bytes, read little-endian, give
            // the packet type.
            if( bulkCharacteristic.getValue().length == 8){

                // Packet type 6 is ignored before the transmission starts and after the expected data arrived
                if(   (mBulkDataBuffer.size() == 0 || expectedDataReceived)
                        && (getHeaderNotificationPacketType(characteristic.getValue()) == 6)){
                    Log.d("test","test");
                    return;
                }
                // A type-10 packet arriving while the buffer is empty is the header. It is stored
                // so that buffer size counts header plus samples; with a duration of 0 the
                // expected size is 8, so the header alone completes the transfer and the stop
                // command is sent.
                if (mBulkDataBuffer.size() == 0 && getHeaderNotificationPacketType(characteristic.getValue()) == 10){
                    mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                    if(mBulkDataBuffer.size() == getExpectedBulkDataSize() && !expectedDataReceived){
                        expectedDataReceived = true;
                        notifyProgressListener();
                        stopAccelerationStream();
                    }
                    return;
                }
                // Together with the earlier check, this drops every 8-byte type-6 packet, whatever
                // the state.
                if ( !expectedDataReceived && getHeaderNotificationPacketType(characteristic.getValue()) == 6){
                    Log.d("test","test");
                    return;
                }
                // Any other 8-byte packet is handled as sensor data below
            }
            // A 10-byte notification is a mini system structure. The begin flag is only logged;
            // the stop-flag-cleared case ends the transfer.
            if( bulkCharacteristic.getValue().length == 10){
                ITTiAlert3MiniSystemStructure miniSystemStructure = ITTiAlert3MiniSystemStructure.recordWithData(bulkCharacteristic.getValue(), (ITTiAlert3AdvertisingPacket) packet);
                if(miniSystemStructure.hasBeginAccelerometerFlagSet()){
                    Log.d("test","test");
                } else if(miniSystemStructure.hasStopAccelerometerFlagCleared()){
                    ittiAlert3MiniSystemStructure = miniSystemStructure;
                    bulkDataCompleted();
                } else {
                    //TODO: log that something is wrong
                    Log.d("test","test");
                }
                return;
            }
            // Data notifications are appended whole; empty ones are ignored.
            if (characteristic.getValue().length > 0) {
                mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
                commandStatusDidUpdate(mStatus, "Receiving", false);
                mBulkDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                try {
                    if(!disableLogs) Log.d("Bluetooth connection", "Bulk Data: " + ParserHelper.bytesToHex(characteristic.getValue()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The check uses >= because the last notification can overshoot the expected size.
                // The stop command goes out once; completion waits for the mini system structure.
                if (mBulkDataBuffer.size() >= getExpectedBulkDataSize() && !expectedDataReceived) {
                    expectedDataReceived = true;
                    stopAccelerationStream();
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // A read of the system structure is validated first. Valid data replaces systemStructure
        // and is forwarded to the IoT delegate. Invalid data disables bulk notifications and
        // reports disconnection, to the compound command as final when this command is part of
        // one, otherwise through its own final status.
        if (systemStructureCharacteristic == null) {
            super.onCharacteristicRead(gatt, characteristic, status);
            return;
        }

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if( (characteristic != null) && characteristic.getUuid().equals(systemStructureCharacteristic.getUuid())) {
                boolean areSystemStructureDataValid = ITTiAlert3SystemStructure.areSystemStructureDataValid(characteristic.getValue());
                if(areSystemStructureDataValid){
                    currentDate = new Date();
                    systemStructure = ITTiAlert3SystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);
                    notifyIoTDelegateWithData(systemStructure.getRecordData());
                    mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
                    commandStatusDidUpdate(mStatus, "Sending", false);
                } else {
                    mStatus = ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData;
                    Log.d("Bluetooth connection","Disconnected after reading invalid system structure data");
                    commandStatusDidUpdate(mStatus, "Disconnected", false);
                    mGatt.setCharacteristicNotification(bulkCharacteristic, false);
                    if( isPartOfACompoundCommand() ) {
                        ((ITTBLECompoundCommand)closeConnectionDelegate).commandStatusDidUpdate(mStatus, "Disconnected", true);
                    } else {
                        mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                        commandStatusDidUpdate(mStatus, "Disconnected", true);
                    }
                }
            }
        } else {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /**
     * Only the first two bytes are read; callers here pass 8-byte values.
     */
    int getHeaderNotificationPacketType(byte[] headerNotificationPacketValue){
        byte[] headerNotificationPacketType = Arrays.copyOfRange(headerNotificationPacketValue,0,2);
        return ParserHelper.parseLittleEndian16BitUInt(headerNotificationPacketType);
    }

    /**
     * The stop command does not end the transfer by itself; the transfer ends when the sensor
     * answers with the 10-byte mini structure.
     */
    void stopAccelerationStream(){
        commandsCharacteristic.setValue(ParserHelper.encodeLittleEndian32Bit(33554432));
        mGatt.writeCharacteristic(commandsCharacteristic);
    }

    /**
     * Notifications are disabled first. Then the status goes WaitingToClose, success or failure,
     * then Disconnected. On success the record is parsed, passed to the callback, and the
     * connection is closed normally; on failure the callback gets the error status and the
     * connection is force-closed.
     */
    void bulkDataCompleted(){

        if(!disableLogs) Log.d("Bluetooth connection","Bulk Data: did finish transmission");

        mGatt.setCharacteristicNotification(bulkCharacteristic, false);

        mStatus = ITTBLECommand.ITTBLECommandStatus.WaitingToClose;
        commandStatusDidUpdate(mStatus, "Processing Bulk Data received", false);
        if( expectedDataReceived ) {
            mStatus = ITTBLECommand.ITTBLECommandStatus.AccelerationStreamSucceeded;
            commandStatusDidUpdate(mStatus, "Acceleration Stream Succeeded", false);
            iAlertResponse = (ITTiAlert3FFTTWFRecord) handleBulkData(mBulkDataBuffer.toByteArray());
        } else {
            mStatus = ITTBLECommand.ITTBLECommandStatus.AccelerationStreamFailed;
            commandStatusDidUpdate(mStatus, "Acceleration Stream Failed", false);
        }

        mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
        commandStatusDidUpdate(mStatus, "Disconnected", false);

        if (expectedDataReceived) {
            runCompletionCallbackWithError(null, iAlertResponse);
            closeConnection();
        } else {
            runCompletionCallbackWithError(ITTBLECommand.ITTBLECommandStatus.AccelerationStreamFailed, null);
            forceCloseConnection();
        }
    }

    /**
     * The percentage is bytes received divided by expected bytes, truncated; for example, 3076 of
     * 3080 gives 99.
     */
    void notifyProgressListener() {
        if(commandProgressHandler == null || getExpectedBulkDataSize() == null) return;

        long bytesReceivedSoFar = mBulkDataBuffer.size();
        double progressValue = 100.0 * ((bytesReceivedSoFar * 1.0) / getExpectedBulkDataSize());
        int progressprogressValuesent = (int) progressValue;
        commandProgressHandler.onProgressUpdate(progressprogressValuesent);
    }

    /**
     * Builds the record layout: header, X block, Y block, Z block, 32-bit system timestamp, M4
     * status data, then the system structure. If the buffer holds the header or less, no record is
     * built and the current iAlertResponse is returned.
     */
    Object handleBulkData(byte[] bulkData){
        if( bulkData.length > NumberOfHeaderNotificationBytes) {
            int bulkDataSensorReadingBlockSize = (int)getExpectedBulkDataSize().longValue();

            int numberOfBytesPerChannelPerSample = 2;
            int numberOfChannels = 3;
            // Each channel gets one third of the sample bytes; for 1 second that is 3072 / 3 =
            // 1024 bytes per channel.
            int channelBlockSize = (int)expectedDataSizeInBytes / numberOfChannels;

            int statusM4DataSize = (int)ittiAlert3MiniSystemStructure.getStatusM4StatusData().length;

            // The Unix timestamp is narrowed to 32 bits and encoded little-endian.
            byte[] systemTimestampAsData = ParserHelper.encodeLittleEndian32Bit((int)systemStructure.getUnixTimestamp().longValue());

            //[8-byte Header (Notification Packet Type & Num Elements)] [Sensor Reading Block] [System Timestamp] [Status M4] [System Structure]
            byte[] recordAndExtraInfoData = new byte[bulkDataSensorReadingBlockSize + systemTimestampAsData.length + statusM4DataSize + systemStructure.getRecordData().length];

            System.arraycopy(bulkData, 0, recordAndExtraInfoData, 0, NumberOfHeaderNotificationBytes);

            int index = NumberOfHeaderNotificationBytes;
            int sampleCount = 0;

            // Each pass consumes one interleaved 6-byte x,y,z sample and writes 2 bytes into each
            // channel block. For 1 second, input bytes 8–9 go to output offset 8, bytes 10–11 to
            // 1032 and bytes 12–13 to 2056. index steps from 8 by 6 up to 3080, which is exactly
            // 512 passes.
            while(index < bulkDataSensorReadingBlockSize){
                //Split interleaved x,y and z values into one block per channel
                System.arraycopy(Arrays.copyOfRange(bulkData, index, index +=2),0, recordAndExtraInfoData, NumberOfHeaderNotificationBytes+sampleCount, numberOfBytesPerChannelPerSample);
                System.arraycopy(Arrays.copyOfRange(bulkData, index, index +=2),0, recordAndExtraInfoData, NumberOfHeaderNotificationBytes+channelBlockSize+sampleCount, numberOfBytesPerChannelPerSample);
                System.arraycopy(Arrays.copyOfRange(bulkData, index, index +=2),0, recordAndExtraInfoData, NumberOfHeaderNotificationBytes+(channelBlockSize*2)+sampleCount, numberOfBytesPerChannelPerSample);
                sampleCount+=2;
            }

            // The trailing blocks start right after the header and sample region, whose size is
            // bulkDataSensorReadingBlockSize.
            System.arraycopy(systemTimestampAsData, 0, recordAndExtraInfoData, bulkDataSensorReadingBlockSize,systemTimestampAsData.length);
            System.arraycopy(ittiAlert3MiniSystemStructure.getStatusM4StatusData(), 0, recordAndExtraInfoData, bulkDataSensorReadingBlockSize+systemTimestampAsData.length,statusM4DataSize);
            System.arraycopy(systemStructure.getRecordData(), 0, recordAndExtraInfoData, bulkDataSensorReadingBlockSize+systemTimestampAsData.length+statusM4DataSize, systemStructure.getRecordData().length);

            // The result is stored in the field as well as returned; bulkDataCompleted casts the
            // returned Object back to ITTiAlert3FFTTWFRecord.
            iAlertResponse = ITTiAlert3FFTTWFRecord.recordWithDataFromStreaming(
                                                    recordAndExtraInfoData,
                                                    systemStructure.getiAlertTimestamp(),
                                                    currentDate,
                                                    (ITTiAlert3AdvertisingPacketInterface)packet,
                                                    samplesPerSecond,
                                                    durationInSeconds);
        }
        return iAlertResponse;
    }

    /**
     * The total includes the 8-byte header; for 1 second, 3072 + 8 = 3080.
     */
    Long getExpectedBulkDataSize() {
        //Adding header's size
        return expectedDataSizeInBytes + NumberOfHeaderNotificationBytes;
    }

    /**
     * Stays null until a stream completes with all expected data.
     */
    public ITTiAlert3FFTTWFRecord getiAlertResponse() {
        return iAlertResponse;
    }
}
