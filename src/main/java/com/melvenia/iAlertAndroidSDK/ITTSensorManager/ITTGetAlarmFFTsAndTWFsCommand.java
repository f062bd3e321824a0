/*
 * Fetches alarm FFTs and then alarm TWFs from the sensor in two transfers and keeps only the
 * records whose timestamps appear in both. An 8-byte time-window request is written to the FFT
 * characteristic, and notifications are collected until an empty one ends the transfer. The FFTs
 * are then parsed, and the TWF characteristic is handed to the base class's bulk flow, whose data
 * comes back through handleBulkData. That method parses the TWFs and trims both lists against each
 * other. Progress counts both transfers against room for 8 records of each kind.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTFFTRecord;
import com.melvenia.ialert.sensor.model.ITTTWFRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Connect and retrieve all AlarmFFTs and AlarmTWFs from a sensor
public class ITTGetAlarmFFTsAndTWFsCommand extends ITTiAlertBulkCommand {

    BluetoothGattCharacteristic alarmFFTsCharacteristic;
    BluetoothGattCharacteristic alarmTWFsCharacteristic;
    /**
     * Saved at discovery so the TWF characteristic can be looked up on it once the FFT transfer
     * finishes.
     */
    BluetoothGattService iAlertPrimaryService;
    /**
     * Collects FFT notification payloads until the empty end marker arrives.
     */
    ByteArrayOutputStream alarmFFTsDataBuffer;
    List<ITTFFTRecord> iAlertFFTResponse;
    List<ITTTWFRecord> iAlertTWFResponse;

    /**
     * Null means unset; getCommand then fills in a default.
     */
    Long fromiAlertTimestamp;
    Long toiAlertTimestamp;

    // MARK: Interface

    // A timestamp can be any non-negative number.
    // We provide a setter in order to perform validation.
    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {
        // A null argument throws NullPointerException when unboxed here; to keep the default,
        // leave the field unset instead.
        if (fromiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.fromiAlertTimestamp = fromiAlertTimestamp;
    }

    // A timestamp can be any non-negative number.
    // We provide a setter in order to perform validation.
    public void setToiAlertTimestamp(Long toiAlertTimestamp) {
        if (toiAlertTimestamp < 0) {
            throw new IllegalArgumentException("The specified timestamp cannot be negative");
        }
        this.toiAlertTimestamp = toiAlertTimestamp;
    }

    // MARK: - Command Implementation
    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        if (service != null && service.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> characteristicsToReturn = new ArrayList<>();
            characteristicsToReturn.add(ITTUUID.itt_getAlarmFFT());
            return characteristicsToReturn;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        // Keeps the service for the later TWF lookup and starts a fresh buffer for each run.
        iAlertPrimaryService = service;
        alarmFFTsDataBuffer = new ByteArrayOutputStream();

        alarmFFTsCharacteristic = characteristic;
        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
        // Notifications are enabled before the command is written, so the replies to it arrive
        // through onCharacteristicChanged.
        mGatt.setCharacteristicNotification(alarmFFTsCharacteristic, true);
        alarmFFTsCharacteristic.setValue(getCommand());
        mGatt.writeCharacteristic(alarmFFTsCharacteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Notifications on any other characteristic are left to the super call above.
        if (alarmFFTsCharacteristic != null && characteristic.getUuid().equals(alarmFFTsCharacteristic.getUuid())) {
            // A non-empty value is a chunk of FFT data; an empty value marks the end of the FFT
            // transfer.
            if (characteristic.getValue().length > 0) {
                mStatus = ITTBLECommandStatus.Receiving;
                commandStatusDidUpdate(mStatus, "Receiving", false);

                // Accumulate data to process it later
                alarmFFTsDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);

                // Inform progress to callers
                notifyProgressListener();

                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Bulk Data: " + ParserHelper.bytesToHex(characteristic.getValue()));
                }
            } else {
                // Inform progress to callers
                notifyProgressListener();

                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Bulk Data: did finish transmission" +  ParserHelper.bytesToHex(characteristic.getValue()));
                }

                // Disable notifications
                mGatt.setCharacteristicNotification(alarmFFTsCharacteristic, false);

                // Process alarm FFTs' data
                commandStatusDidUpdate(mStatus, "Processing Bulk Data received", false);
                // FFTs are parsed here, before the TWF transfer, because handleBulkData filters
                // them against the TWFs.
                handleAlarmFFTsBulkData(alarmFFTsDataBuffer.toByteArray());

                // Proceed with AlarmTWFs command
                alarmTWFsCharacteristic = iAlertPrimaryService.getCharacteristic(ITTUUID.itt_getAlarmTWF());
                // Calls the base implementation directly, because calling this class's override
                // would restart the FFT request instead of starting the TWF transfer.
                super.didDiscoverCommandCharacteristic(alarmTWFsCharacteristic, iAlertPrimaryService);
            }
        }
    }

    @Override
    void notifyProgressListener() {
        // Percentage of both transfers against getExpectedBulkDataSize. With an expected size of
        // 1000, 300 FFT bytes and 200 bytes in mBulkDataBuffer give 50; while mBulkDataBuffer is
        // null, only FFT bytes count.
        if (commandProgressHandler != null) {
            if (getExpectedBulkDataSize() != null) {
                if (mBulkDataBuffer == null) {
                    commandProgressHandler.onProgressUpdate((int) ((alarmFFTsDataBuffer.size() * 1.0 / getExpectedBulkDataSize()) *100));
                } else {
                    commandProgressHandler.onProgressUpdate((int) (((alarmFFTsDataBuffer.size() + mBulkDataBuffer.size()) * 1.0 / getExpectedBulkDataSize()) *100));
                }
            }
        }
    }

    @Override
    byte[] getCommand() {
        // Set to default values if not provided
        if (fromiAlertTimestamp == null) {
            fromiAlertTimestamp = Long.valueOf(0);
        }

        if (toiAlertTimestamp == null) {
            // Integer.MAX_VALUE twice plus 1 is 4294967295, the largest value four bytes hold, so
            // the default window has no upper cut.
            toiAlertTimestamp = Long.valueOf(Integer.MAX_VALUE) + Integer.MAX_VALUE + 1; // 0xFFFFFFFF
        }

        // Take 4 bytes
        byte fromiAlertTimestampByteArray[] = ByteBuffer.allocate(8).putLong(fromiAlertTimestamp).array();

        // Bytes 4 to 7 of the big-endian long are its low 32 bits, most significant first: 70000
        // is 0x00011170 and gives 00 01 11 70. Values above 4294967295 lose their upper bytes.
        byte fromiAlertTimestampByte1 = fromiAlertTimestampByteArray[4];
        byte fromiAlertTimestampByte2 = fromiAlertTimestampByteArray[5];
        byte fromiAlertTimestampByte3 = fromiAlertTimestampByteArray[6];
        byte fromiAlertTimestampByte4 = fromiAlertTimestampByteArray[7];

        // Take 4 bytes
        byte toiAlertTimestampByteArray[] = ByteBuffer.allocate(8).putLong(toiAlertTimestamp).array();

        byte toiAlertTimestampByte1 = toiAlertTimestampByteArray[4];
        byte toiAlertTimestampByte2 = toiAlertTimestampByteArray[5];
        byte toiAlertTimestampByte3 = toiAlertTimestampByteArray[6];
        byte toiAlertTimestampByte4 = toiAlertTimestampByteArray[7];

        // Eight bytes: the start timestamp, then the end timestamp, each four bytes big-endian.
        return new byte[]
        {
            fromiAlertTimestampByte1,
            fromiAlertTimestampByte2,
            fromiAlertTimestampByte3,
            fromiAlertTimestampByte4,

            toiAlertTimestampByte1,
            toiAlertTimestampByte2,
            toiAlertTimestampByte3,
            toiAlertTimestampByte4
        };
    }

    // Build ITTFFTs from data
    void handleAlarmFFTsBulkData(byte[] data) {
        // Records are parsed relative to the counters record's timestamp and currentDate; this
        // must run before handleBulkData, which reads iAlertFFTResponse.
        iAlertFFTResponse = ITTFFTRecord.recordsWithData(data, countersRecord.getiAlertTimestamp(), currentDate, (ITTAdvertisingPacketInterface) packet);
    }

    @Override
    Object handleBulkData(byte[] data) {
        // Parses the TWFs from the bulk data, then trims both lists in place to shared timestamps;
        // the trimmed TWF list is returned.
        iAlertTWFResponse = ITTTWFRecord.recordsWithData(data, countersRecord.getiAlertTimestamp(), currentDate, (ITTAdvertisingPacketInterface) packet);
        getAllValidAlarmFFTsAndTWFs(iAlertFFTResponse, iAlertTWFResponse);

        return iAlertTWFResponse;
    }

    // Keep only the FFTs and TWFs whose timestamps appear in both lists
    private void getAllValidAlarmFFTsAndTWFs(List<ITTFFTRecord> ittffTRecords, List<ITTTWFRecord> ittTWFRecords) {
        // Example: FFT timestamps 1, 2, 3 and TWF timestamps 2, 3, 4 leave 2 and 3 in both lists.
        // If either list starts empty, the other is cleared too.
        int fftSize = ittffTRecords.size();
        int twfSize = ittTWFRecords.size();
        if (fftSize != 0) {
            if (twfSize != 0) {
                List<Long> ittFFT_timeStamp_List = new ArrayList<>();
                List<Long> ittTWF_timeStamp_List;
                ArrayList<ITTFFTRecord> arrayLeft = new ArrayList<>();

                // ittFFT_timeStamp_List holds the TWF timestamps. FFTs matching none of them are
                // gathered in arrayLeft and removed afterwards, so the list is not changed while
                // it is iterated.
                for (int i = 0; i < twfSize; i++) {
                    ittFFT_timeStamp_List.add(ittTWFRecords.get(i).getiAlertTimestamp());
                }

                for (ITTFFTRecord ittffTRecord : ittffTRecords) {
                    if (!ittFFT_timeStamp_List.contains(ittffTRecord.getiAlertTimestamp())) {
                        arrayLeft.add(ittffTRecord);
                    }
                }

                if (!arrayLeft.isEmpty()) {
                    for (ITTFFTRecord ittffTRecord : arrayLeft) {
                        ittffTRecords.remove(ittffTRecord);
                    }
                }

                if (!ittffTRecords.isEmpty()) {
                    // The second pass uses the surviving FFT timestamps to drop unmatched TWFs.
                    ittTWF_timeStamp_List = new ArrayList<>();
                    ArrayList<ITTTWFRecord> twfArrayLeft = new ArrayList<>();
                    for (int j = 0; j < ittffTRecords.size(); j++) {
                        ittTWF_timeStamp_List.add(ittffTRecords.get(j).getiAlertTimestamp());
                    }

                    for (ITTTWFRecord ittTWFRecord: ittTWFRecords) {
                        if (!ittTWF_timeStamp_List.contains(ittTWFRecord.getiAlertTimestamp())) {
                            twfArrayLeft.add(ittTWFRecord);
                        }
                    }
                    if (!twfArrayLeft.isEmpty()) {
                        for (ITTTWFRecord ittTWFRecord : twfArrayLeft) {
                            ittTWFRecords.remove(ittTWFRecord);
                        }
                    }
                }else {
                    // No FFT matched any TWF, so no TWF can match an FFT either.
                    ittTWFRecords.clear();
                }
            } else {
                ittffTRecords.clear();
            }
        } else if (twfSize != 0){
            ittTWFRecords.clear();
        }
    }

    @Override
    void notifyIoTDelegateWithData(byte[] rawData) {
        // Ignores rawData and sends each filtered record with its own message type, FFTs first.
        // Both lists must already be set, so this runs after handleBulkData.
        if (!iAlertFFTResponse.isEmpty()) {
            for (ITTFFTRecord fftRecord : iAlertFFTResponse) {
                if (syncDelegate != null) {
                    syncDelegate.commandDidReceiveResponseFromPeripheral(this, fftRecord.getRecordData(), ITTIoTMessage.ITTIoTMessageType.ITTIoTMessageTypeAlarmFFT);
                }

            }
        }

        if (!iAlertTWFResponse.isEmpty()) {
            for (ITTTWFRecord twfRecord : iAlertTWFResponse) {
                if (syncDelegate != null) {
                    syncDelegate.commandDidReceiveResponseFromPeripheral(this, twfRecord.getRecordData(), ITTIoTMessage.ITTIoTMessageType.ITTIoTMessageTypeTWF);
                }
            }
        }
    }

    @Override
    Integer getExpectedBulkDataSize() {
        // Room for 8 FFT records plus 8 TWF records, the total that notifyProgressListener
        // measures against.
        return (ITTFFTRecord.recordLength() * 8) + (ITTTWFRecord.recordLength() * 8);
    }

    // MARK: - Getters

    public List<ITTFFTRecord> getiAlertFFTResponse() {
        // Null until the FFT transfer ends.
        return iAlertFFTResponse;
    }

    public List<ITTTWFRecord> getiAlertTWFResponse() {
        return iAlertTWFResponse;
    }
}
