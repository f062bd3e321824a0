/*
 * Downloads new alarm FFT and TWF records from a device over BLE GATT in three phases: a list of
 * timestamps, then FFT data, then TWF data. The timestamps are compared with those already stored
 * in the database for the device. Only when new ones exist is the range from the smallest to the
 * largest sent as the command for both data requests; otherwise the connection ends at once with
 * empty lists. Each phase enables notifications, writes its command after a 100 ms delay and
 * buffers chunks until an empty notification ends that phase. When the conditions apply, the
 * result map also carries the last stored alarm FFT and its TWF, read from the database.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecordV3;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AlarmFFTTWFDownloadCallback12 extends BulkGattCallback {

    /**
     * The device's timestamp list is read from this characteristic first, and the FFT and TWF
     * requests depend on its contents.
     */
    private static final UUID TIMESTAMPS = UUID.fromString("8c3bff20-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static final UUID FFT_DOWNLOAD = UUID.fromString("8c3bff22-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static final UUID TWF_DOWNLOAD = UUID.fromString("8c3bff23-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    private BluetoothGattCharacteristic fftCharacteristic;
    private BluetoothGattCharacteristic twfCharacteristic;
    private BluetoothGattCharacteristic timestampsCharacteristic;

    private ByteArrayOutputStream timestampsDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream twfDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream fftDataBuffer = new ByteArrayOutputStream();

    private ArrayList<FFTRecord> fftRecords;
    private ArrayList<TWFRecord> twfRecords;
    /**
     * Loaded from the database only when a stored timestamp exists and either no new timestamps
     * were found or the newest new one is older than the stored one; otherwise both stay null in
     * the result map.
     */
    private FFTRecord lastAlarmFFTRecord = null;
    private TWFRecord lastAlarmFFTTWFRecord = null;

    private DBHelper dbHelper = DBHelper.getInstance();

    /**
     * Smallest and largest new timestamps after sorting; timestampsToByteArray packs them into the
     * FFT and TWF command.
     */
    private int first_timestamp;
    private int last_timestamp;

    /**
     * First entry of the database's timestamp list for this device, or null when that list is
     * empty.
     */
    private Long lastAlarmFFTTimeStamp;
    /**
     * Number of timestamp slots from the first new timestamp to the last, gaps included; it sets
     * the expected download size.
     */
    private int number_of_alarmFFTs;
    /**
     * Expected FFT plus TWF byte count for progress; it starts at 393280 and is replaced once the
     * timestamps have been processed.
     */
    private int fft_twf_bytes = 393280;

    private String iAlertName;

    public AlarmFFTTWFDownloadCallback12(BluetoothGattStatusUpdate statusUpdate, BulkGattProgressUpdate progressUpdate) {
        super(statusUpdate, progressUpdate);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return FFT_DOWNLOAD;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            // The device name keys every database lookup and chooses the V3 record classes during
            // parsing.
            iAlertName = mGatt.getDevice().getName();
            mStatus = ConnectionStatus.Sending;
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
            fftCharacteristic = characteristic;
            twfCharacteristic = mGatt.getService(IALERT_SERVICE_UUID).getCharacteristic(TWF_DOWNLOAD);
            timestampsCharacteristic = mGatt.getService(IALERT_SERVICE_UUID).getCharacteristic(TIMESTAMPS);
            // Only the timestamps phase starts here; FFT and then TWF follow from
            // handleTimestampsBulkData and handleFFTData in turn.
            startTimestampsDownload();
        }
    }

    private void startTimestampsDownload() {
        Log.w(TAG, "Starting Timestamps");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timestamps command is a single byte: getCommand gives "ff22", which
                // hexIntToByteArray turns into 0x22.
                String command = getCommand(timestampsCharacteristic);
                byte[] commandBytes = hexIntToByteArray(command);
                mGatt.setCharacteristicNotification(timestampsCharacteristic, true);
                timestampsCharacteristic.setValue(commandBytes);
                mGatt.writeCharacteristic(timestampsCharacteristic);
            }
        }, 100);
    }

    /**
     * Parses the hex text, narrows it to a short and keeps only the low byte; for "ff22", 65314
     * becomes 0x22 (34).
     */
    public byte[] hexIntToByteArray(String hexString) {
        int result = Integer.parseInt(hexString, 16);
        short uu = (short) result;
        return new byte[]{ (byte)(uu & 0xff) };
    }

    public String getCommand(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            return "ff22";
        } else {
            return "";
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(GattCallback.CTS_UUID)) {
            super.onCharacteristicChanged(gatt, characteristic);
        } else {
            // Progress is computed before the chunk is appended, so the reported value lags the
            // buffers by one chunk.
            notifyProgressListener();
            mStatus = ConnectionStatus.Receiving;
            if (characteristic.getUuid().equals(TIMESTAMPS)) {
                Log.w(TAG, "Bulk Timestamps Data:" + bytesToHex(characteristic.getValue()));
                handleTimestampsBulkData(characteristic.getValue());
            } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
                Log.w(TAG, "FFT Bulk Data:" + bytesToHex(characteristic.getValue()));
                handleFFTData(characteristic.getValue());
            } else if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
                Log.w(TAG, "TWF Bulk Data:" + bytesToHex(characteristic.getValue()));
                handleTWFData(characteristic.getValue());
            }
        }
    }

    @Override
    protected void notifyProgressListener() {
        if (mProgressListener != null && getBulkDataSize() != null) {
            int totalSize = timestampsDataBuffer.size() + fftDataBuffer.size() + twfDataBuffer.size();
            // Truncated percentage of the current expected size; for example, 73756 of 147512
            // bytes gives 50.
            mProgressListener.onProgressUpdate((int) (((totalSize * 1.0) / getBulkDataSize()) * 100));
        }
    }

    @Override
    public Integer getBulkDataSize() {
        // Before the timestamps are processed this is 393312; with 3 alarm slots it becomes 147480
        // + 32 = 147512; with no new timestamps it is just 32.
        return fft_twf_bytes + (8 * 4);
    }

    @Override
    public String getCommand() {
        return "1";
    }

    private void handleTimestampsBulkData(byte[] data) {
        // An empty notification ends the timestamp list, and only then is the list decoded and the
        // next phase chosen.
        if (data.length > 0) {
            timestampsDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did Receive Timestamps");
            mGatt.setCharacteristicNotification(timestampsCharacteristic, false);
            ArrayList<Integer> valid_timestamps = obtainValidTimestamps();
            if (!valid_timestamps.isEmpty()) {
                // Each slot counts as two 24580-byte slices, one for each data type, so 3 slots
                // give 147480 bytes.
                fft_twf_bytes = number_of_alarmFFTs * (2 * 24580);
                notifyProgressListener();
                // Sorting makes first_timestamp the smallest and last_timestamp the largest new
                // value; for example, [300, 100, 200] gives 100 and 300.
                Collections.sort(valid_timestamps);
                first_timestamp = valid_timestamps.get(0);
                last_timestamp = valid_timestamps.get(valid_timestamps.size() - 1);
                // When even the newest new timestamp is older than the stored one, the stored
                // alarm FFT and its TWF are loaded for the result map, and the download still goes
                // ahead.
                if (lastAlarmFFTTimeStamp != null && last_timestamp < lastAlarmFFTTimeStamp) {
                    lastAlarmFFTRecord = dbHelper.getLastAlarmFFT(iAlertName);
                    lastAlarmFFTTWFRecord = dbHelper.getTWF(iAlertName, lastAlarmFFTRecord);
                }
                startFFTDownload();
            } else {
                // With no new timestamps, progress is measured against 32 bytes, the link is
                // closed, and the result holds empty lists plus any stored alarm records.
                fft_twf_bytes = 0;
                notifyProgressListener();
                mGatt.disconnect();
                setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
                if (lastAlarmFFTTimeStamp != null) {
                    lastAlarmFFTRecord = dbHelper.getLastAlarmFFT(iAlertName);
                    lastAlarmFFTTWFRecord = dbHelper.getTWF(iAlertName, lastAlarmFFTRecord);
                }
                HashMap<String, Object> result = new HashMap<>();
                result.put("fft", new ArrayList<FFTRecord>());
                result.put("twf", new ArrayList<TWFRecord>());
                result.put("alarm_fft", lastAlarmFFTRecord);
                result.put("alarm_twf", lastAlarmFFTTWFRecord);
                completionHandler(result);
            }
        }
    }

    /**
     * Reads big-endian 4-byte integers (ByteBuffer's default order) from the timestamp buffer; for
     * example, 00 00 01 2C gives 300. Values of -1 and values already in the database are skipped,
     * and the rest count as new. If the length is not a multiple of 4, the last slice is
     * zero-padded by Arrays.copyOfRange.
     */
    private ArrayList<Integer> obtainValidTimestamps() {
        ArrayList<Integer> validTimestamps = new ArrayList<>();

        byte[] bytes = timestampsDataBuffer.toByteArray();
        ArrayList<Integer> all_timestamps = new ArrayList<>();

        // The whole stored list is used for the membership test, and its first entry becomes
        // lastAlarmFFTTimeStamp.
        ArrayList<Long> existing_timestamps_in_db = dbHelper.getAllAlarmFFTTimeStamps(iAlertName);
        lastAlarmFFTTimeStamp = existing_timestamps_in_db.isEmpty() ? null : existing_timestamps_in_db.get(0);

        int offset = 0;
        while (offset < bytes.length) {
            int endByte = offset + 4;
            byte[] timestampBytes = Arrays.copyOfRange(bytes, offset, endByte);
            int timestamp = ByteBuffer.wrap(timestampBytes).getInt();
            all_timestamps.add(timestamp);
            if (timestamp != -1 && !existing_timestamps_in_db.contains((long)timestamp)) {
                validTimestamps.add(timestamp);
            }
            offset = offset + 4;
        }

        // The count spans positions in the full list, so skipped entries between the first and
        // last new values still count. For [-1, 100, 200 (stored), 300] the new values sit at
        // indexes 1 and 3, giving 3. If a value repeats, indexOf finds its first occurrence.
        if (!validTimestamps.isEmpty()) {
            int startingValidTimestampIndex = all_timestamps.indexOf(validTimestamps.get(0));
            int endingValidTimestampIndex = all_timestamps.indexOf(validTimestamps.get(validTimestamps.size() - 1));
            number_of_alarmFFTs = Math.abs(endingValidTimestampIndex - startingValidTimestampIndex) + 1;
        }

        return validTimestamps;
    }

    private void startFFTDownload() {
        Log.w(TAG, "Starting FFT");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // FFT is requested with the 8-byte first/last timestamp range built from the
                // sorted new values.
                byte[] commandBytes = timestampsToByteArray();
                mGatt.setCharacteristicNotification(fftCharacteristic, true);
                fftCharacteristic.setValue(commandBytes);
                mGatt.writeCharacteristic(fftCharacteristic);
            }
        }, 100);
    }

    public void handleFFTData(byte[] data) {
        if (data.length > 0) {
            fftDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did Receive FFT");
            mGatt.setCharacteristicNotification(fftCharacteristic, false);
            parseFFTData(fftDataBuffer.toByteArray());
            // TWF is requested only after the whole FFT stream has been parsed, and with the same
            // timestamp range.
            startTWFDownload();
        }
    }

    private void startTWFDownload() {
        Log.w(TAG, "Starting TWF");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] commandBytes = timestampsToByteArray();
                mGatt.setCharacteristicNotification(twfCharacteristic, true);
                twfCharacteristic.setValue(commandBytes);
                mGatt.writeCharacteristic(twfCharacteristic);
            }
        }, 100);
    }

    public void handleTWFData(byte[] data) {
        if (data.length > 0) {
            twfDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did Receive TWF");
            // The end of the TWF stream closes the exchange; the map holds fft, twf, alarm_fft and
            // alarm_twf, and the last two may be null.
            parseTWFData(twfDataBuffer.toByteArray());
            mGatt.setCharacteristicNotification(twfCharacteristic, false);
            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            HashMap<String, Object> result = new HashMap<>();
            result.put("fft", fftRecords);
            result.put("twf", twfRecords);
            result.put("alarm_fft", lastAlarmFFTRecord);
            result.put("alarm_twf", lastAlarmFFTTWFRecord);
            completionHandler(result);
        }
    }

    /**
     * Packs first_timestamp and then last_timestamp, each big-endian, into 8 bytes; for example, 1
     * and 2 give 00 00 00 01 00 00 00 02.
     */
    public byte[] timestampsToByteArray() {
        byte byte1 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[0];
        byte byte2 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[1];
        byte byte3 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[2];
        byte byte4 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[3];

        byte byte5 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        byte byte6 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        byte byte7 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        byte byte8 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];

        return new byte[]{byte1, byte2, byte3, byte4, byte5, byte6, byte7, byte8};
    }

    /**
     * Cuts the buffer into 24580-byte windows, zero-padding a short last one, and keeps those that
     * pass isRecordValid and isTimestampValid. The validity check always uses FFTRecord's static
     * method; only construction switches to FFTRecordV3 when ScanScreenHelper.isiAlertV3 accepts
     * the device name. All records share one Date taken at the start.
     */
    private void parseFFTData(byte[] bytes) {
        Date timestamp = new Date();
        ArrayList<FFTRecord> records = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            int endByte = offset + 24580;
            byte[] recordBytes = Arrays.copyOfRange(bytes, offset, endByte);

            if (FFTRecord.isRecordValid(recordBytes)) {
                FFTRecord record;
                if (ScanScreenHelper.isiAlertV3(iAlertName))
                    record = new FFTRecordV3(recordBytes, mIAlertRuntime,timestamp);
                else {
                    record = new FFTRecord(recordBytes, mIAlertRuntime,timestamp);
                }

                if (record.isTimestampValid()) {
                    records.add(record);
                }
            }

            offset = offset + 24580;
        }
        fftRecords = records;
    }

    /**
     * Same slicing and filtering as parseFFTData, building TWFRecordV3 objects for device names
     * that ScanScreenHelper.isiAlertV3 accepts.
     */
    private void parseTWFData(byte[] bytes) {
        Date timestamp = new Date();
        ArrayList<TWFRecord> records = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            int endByte = offset + 24580;
            byte[] recordBytes = Arrays.copyOfRange(bytes, offset, endByte);

            if (TWFRecord.isRecordValid(recordBytes)) {
                TWFRecord record;
                if (ScanScreenHelper.isiAlertV3(iAlertName))
                    record = new TWFRecordV3(recordBytes, mIAlertRuntime,timestamp);
                else {
                    record = new TWFRecord(recordBytes, mIAlertRuntime,timestamp);
                }

                if (record.isTimestampValid()) {
                    records.add(record);
                }
            }
            offset = offset + 24580;
        }
        twfRecords = records;
    }

    @Override
    public void completionHandler(Object object) {

    }

    @Override
    public void handleBulkData(byte[] data) {

    }

    /**
     * Writes each byte as its signed decimal value followed by a space; for example, {1, -1} gives
     * "1 -1 ".
     */
    private String transformToString(byte[] timestampsBytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < timestampsBytes.length; i++) {
            b.append(timestampsBytes[i]);
            b.append(" ");
        }
        return b.toString();
    }
}
