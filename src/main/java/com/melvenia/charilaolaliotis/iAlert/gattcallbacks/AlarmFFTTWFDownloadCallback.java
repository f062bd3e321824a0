/*
 * Downloads two bulk data sets from a device over a BLE GATT connection and turns them into parsed
 * records, TWF first and then FFT. Discovering the FFT characteristic in handleCharacteristic
 * starts the chain. Each download enables notifications and writes a command after a short delay,
 * and the notification chunks that follow are appended to a buffer for that type until an empty
 * chunk marks the end. The end of TWF triggers the FFT request, and the end of FFT parses the
 * data, disconnects and passes a result map to completionHandler. The buffers, the record lists
 * and iAlertName are shared across these callbacks.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class AlarmFFTTWFDownloadCallback extends BulkGattCallback {

    /**
     * Discovering this characteristic starts the download, and it also carries the FFT data;
     * TWF_DOWNLOAD is looked up from the service only once this one has been found.
     */
    public static final UUID FFT_DOWNLOAD = UUID.fromString("8c3bff22-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static final UUID TWF_DOWNLOAD = UUID.fromString("8c3bff23-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    private BluetoothGattCharacteristic fftCharacteristic;
    private BluetoothGattCharacteristic twfCharacteristic;

    /**
     * Both sizes feed the progress percentage; the contents are cut into records only after the
     * empty end-of-stream chunk arrives.
     */
    private ByteArrayOutputStream twfDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream fftDataBuffer = new ByteArrayOutputStream();

    /**
     * Each list stays null until its parse runs; twfRecords is filled before the FFT request goes
     * out, so both are set when the result map is built.
     */
    private ArrayList<FFTRecord> fftRecords;
    private ArrayList<TWFRecord> twfRecords;

    private DBHelper dbHelper = DBHelper.getInstance();
    private String iAlertName;

    public AlarmFFTTWFDownloadCallback(BluetoothGattStatusUpdate statusUpdate, BulkGattProgressUpdate progressUpdate) {
        super(statusUpdate, progressUpdate);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return FFT_DOWNLOAD;
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            // The device name keys the database lookup of the last stored alarm FFT timestamp when
            // the FFT stream ends.
            iAlertName = mGatt.getDevice().getName();
            mStatus = ConnectionStatus.Sending;
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
            fftCharacteristic = characteristic;
            // The TWF characteristic comes from the same service and must be resolved here,
            // because startTWFDownload and handleTWFData use it.
            twfCharacteristic = mGatt.getService(IALERT_SERVICE_UUID).getCharacteristic(TWF_DOWNLOAD);
            // TWF is requested first; FFT is requested only from handleTWFData once the TWF stream
            // is complete.
            startTWFDownload();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Notifications on the CTS characteristic keep the base-class handling; every other
        // notification is treated as bulk data.
        if (characteristic.getUuid().equals(GattCallback.CTS_UUID)) {
            super.onCharacteristicChanged(gatt, characteristic);
        } else {
            // Progress is computed before the chunk is appended, so the reported value lags the
            // buffers by one chunk.
            notifyProgressListener();
            mStatus = ConnectionStatus.Receiving;
            if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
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
            int totalSize = fftDataBuffer.size() + twfDataBuffer.size();
            // Truncated percentage of the expected total; for example, 73740 buffered bytes out of
            // 147480 gives 50.
            mProgressListener.onProgressUpdate((int) (((totalSize * 1.0) / getBulkDataSize()) * 100));
        }
    }

    @Override
    public Integer getBulkDataSize() {
        // 24580 × 3 × 2 = 147480 bytes, used only as the denominator of the progress percentage.
        return (24580 * 3) * 2;
    }

    @Override
    public String getCommand() {
        return "1";
    }


    private void startFFTDownload() {
        Log.w(TAG, "Starting FFT");
        // The write runs 100 ms later on the Timer's own background thread rather than inside the
        // GATT callback that started it; notifications are switched on before the write is issued.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] commandBytes = intToByteArray("1");
                fftCharacteristic.setValue(commandBytes);
                mGatt.setCharacteristicNotification(fftCharacteristic, true);
                mGatt.writeCharacteristic(fftCharacteristic);
            }
        }, 100);
    }

    private void startTWFDownload() {
        Log.w(TAG, "Starting TWF");
        // Same delayed command write as startFFTDownload, aimed at the TWF characteristic.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] commandBytes = intToByteArray("1");
                twfCharacteristic.setValue(commandBytes);
                mGatt.setCharacteristicNotification(twfCharacteristic, true);
                mGatt.writeCharacteristic(twfCharacteristic);
            }
        }, 100);
    }

    @Override
    public void handleBulkData(byte[] data) {
    }

    @Override
    public void completionHandler(Object result) {
    }

    public void handleFFTData(byte[] data) {
        // A non-empty notification is one chunk of the FFT stream; an empty one marks its end and
        // closes the whole exchange.
        if (data.length > 0) {
            fftDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did Receive FFT");
            mGatt.setCharacteristicNotification(fftCharacteristic, false);
            // Parsing sets fftRecords, which the result map and the new-alarm count below both
            // read.
            parseFFTData(fftDataBuffer.toByteArray());
            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            HashMap<String,Object> result = new HashMap<>();
            result.put("fft", fftRecords);
            result.put("twf", twfRecords);
            // Counts records newer than the latest timestamp the database holds for this device;
            // for example, a stored value of 1000 and records at 900, 1100 and 1200 give
            // new_alarm_ffts = 2.
            long lastAlarmFFTTimeStamp = dbHelper.getLastAlarmFFTTimeStamp(iAlertName);
            if (!fftRecords.isEmpty()) {
                int new_alarm_ffts = 0;
                for (FFTRecord record : fftRecords) {
                    if (record.getTimestamp() > lastAlarmFFTTimeStamp) {
                        new_alarm_ffts += 1;
                    }
                }
                result.put("new_alarm_ffts",new_alarm_ffts);
            } else {
                result.put("new_alarm_ffts",0);
            }
            // The map reaches completionHandler with the keys fft, twf and new_alarm_ffts.
            completionHandler(result);
        }
    }

    public void handleTWFData(byte[] data) {
        // Chunks accumulate until an empty notification arrives; then the TWF data is parsed and
        // FFT is requested, so twfRecords is set before the FFT phase starts.
        if (data.length > 0) {
            twfDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did Receive TWF");
            parseTWFData(twfDataBuffer.toByteArray());
            mGatt.setCharacteristicNotification(twfCharacteristic, false);
            startFFTDownload();
        }
    }

    /**
     * Cuts the buffer into consecutive 24580-byte windows, and Arrays.copyOfRange pads a short
     * final window with zeros; for example, 50000 bytes give windows at 0, 24580 and 49160, the
     * last holding 840 real bytes. Windows that fail isRecordValid or isTimestampValid are
     * dropped, and every kept record shares the one Date taken at the start.
     */
    private void parseFFTData(byte[] bytes) {
        Date timestamp = new Date();
        ArrayList<FFTRecord> records = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            int endByte = offset + 24580;
            byte[] recordBytes = Arrays.copyOfRange(bytes, offset, endByte);
            if (FFTRecord.isRecordValid(recordBytes)) {
                FFTRecord record = new FFTRecord(recordBytes, mIAlertRuntime,timestamp);
                if (record.isTimestampValid()) {
                    records.add(record);
                }
            }
            offset = offset + 24580;
        }
        fftRecords = records;
    }

    /**
     * Same slicing and filtering as parseFFTData, producing TWFRecord objects into twfRecords.
     */
    private void parseTWFData(byte[] bytes) {
        Date timestamp = new Date();
        ArrayList<TWFRecord> records = new ArrayList<>();
        int offset = 0;
        while (offset < bytes.length) {
            int endByte = offset + 24580;
            byte[] recordBytes = Arrays.copyOfRange(bytes, offset, endByte);
            if (TWFRecord.isRecordValid(recordBytes)) {
                TWFRecord record = new TWFRecord(recordBytes, mIAlertRuntime,timestamp);
                if (record.isTimestampValid()) {
                    records.add(record);
                }
            }
            offset = offset + 24580;
        }
        twfRecords = records;
    }

}
