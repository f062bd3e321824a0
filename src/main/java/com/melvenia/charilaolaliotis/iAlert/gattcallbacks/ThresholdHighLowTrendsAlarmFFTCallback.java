/*
 * Reads a device's configuration and downloads its bulk data over BLE as one chained sequence,
 * collecting everything into a result object. After services are discovered, the counters read
 * triggers reads of the high threshold, low threshold and open-space characteristics in turn. When
 * all four have been read, notifications are enabled on trends and a start command is written.
 * Each bulk stream arrives as notifications appended to a buffer and ends with an empty
 * notification, which parses the buffer and starts the next stream: trends, then alarm trends,
 * then optionally TWF and FFT. The sequence ends by disconnecting and passing the result to
 * dataCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ThresholdHighLowTrendsAlarmFFTCallback extends GattCallback {
    private static final UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID FFT_DOWNLOAD = UUID.fromString("8c3bff22-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TWF_DOWNLOAD = UUID.fromString("8c3bff23-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    /**
     * These byte counts are used only to size the progress denominator. ALARM_FFT_BYTES is static
     * and not final, so setting it to zero when the alarm download is skipped changes the
     * denominator for every instance in the process.
     */
    private static final int TRENDS_BYTES = 27648;
    private static int ALARM_FFT_BYTES = 147480;

    /**
     * Holds what the sequence gathers; the outer class writes its private fields directly, and
     * returnVal ends up with the FFT and TWF record lists under the keys fft and twf.
     */
    public class ThresholdHighLowTrendsAlarmFFTCallbackResult {
        private SensorOpenSpace openSpace;
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;
        private byte[] trendsBytes;
        private byte[] alTrendsBytes;
        private int runtime;
        private HashMap<String, ArrayList> returnVal = new HashMap<>();

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace openSpace) {
            this.openSpace = openSpace;
        }

        public ThresholdHighRecord getThresholdHigh() {
            return thresholdHigh;
        }

        public void setThresholdHigh(ThresholdHighRecord thresholdHigh) {
            this.thresholdHigh = thresholdHigh;
        }

        public ThresholdLowRecord getThresholdLow() {
            return thresholdLow;
        }

        public void setThresholdLow(ThresholdLowRecord thresholdLow) {
            this.thresholdLow = thresholdLow;
        }

        public ArrayList<TrendRecord> getTrends() {
            return this.trends;
        }

        public void setTrends(ArrayList<TrendRecord> trends) {
            this.trends = trends;
        }

        public ArrayList<TrendRecord> getAlarmTrends() { return this.alarmTrends; }

        public void setAlarmTrends(ArrayList<TrendRecord> alarmTrends) {
            this.alarmTrends = alarmTrends;
        }

        public byte[] getTrendBytes() { return this.trendsBytes; }

        public byte[] getAlTrendsBytes() {
            return this.alTrendsBytes;
        }

        public void setTrendsBytes(byte[] trendsBytes) {
            this.trendsBytes = trendsBytes;
        }

        public void setAlTrendsBytes(byte[] alTrendsBytes) {
            this.alTrendsBytes = alTrendsBytes;
        }

        public int getRuntime() {
            return this.runtime;
        }

        public HashMap<String, ArrayList> getReturnVal() {
            return returnVal;
        }

        public void setReturnVal(HashMap<String, ArrayList> returnVal) {
            this.returnVal = returnVal;
        }

    }

    private ThresholdHighLowTrendsAlarmFFTCallbackResult result = new ThresholdHighLowTrendsAlarmFFTCallbackResult();
    private String iAlertName;

    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic thresLowCharacteristic;
    private BluetoothGattCharacteristic countersCharacteristic;
    private BluetoothGattCharacteristic trendsCharacteristic;
    private BluetoothGattCharacteristic alarmTrendsCharacteristic;
    private BluetoothGattCharacteristic twfCharacteristic;
    private BluetoothGattCharacteristic fftCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;

    private ArrayList<TWFRecord> twfRecords;
    private ArrayList<FFTRecord> fftRecords;
    /**
     * Tracks the four characteristics read before the bulk download; when it empties, the trends
     * stream begins.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<>();

    /**
     * There is one buffer per bulk stream, and their combined size is the numerator of the
     * progress percentage.
     */
    private ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream twfDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream fftDataBuffer = new ByteArrayOutputStream();

    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;
    private boolean isPfizer;
    protected LEPacket packet;

    /**
     * progressCallback may be null; notifyProgressListener checks for that before reporting.
     */
    public ThresholdHighLowTrendsAlarmFFTCallback(BluetoothGattStatusUpdate serviceCallback, BulkGattCallback.BulkGattProgressUpdate progressCallback, boolean isPfizer, LEPacket packet) {
        super(serviceCallback);
        mProgressListener = progressCallback;
        this.isPfizer = isPfizer;
        this.packet = packet;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        BluetoothGattService mainService = mGatt.getService(IALERT_SERVICE_UUID);
        iAlertName = mGatt.getDevice().getName();

        this.countersCharacteristic = mainService.getCharacteristic(COUNTERS_UUID);
        this.openSpaceCharacteristic = mainService.getCharacteristic(OPENSPACE);
        this.thresHighCharacteristic = mainService.getCharacteristic(THRESHOLD_HIGH);
        this.thresLowCharacteristic = mainService.getCharacteristic(THRESHOLD_LOW);
        this.trendsCharacteristic = mainService.getCharacteristic(TRENDS);
        this.alarmTrendsCharacteristic = mainService.getCharacteristic(ALARM_TRENDS);
        this.twfCharacteristic = mainService.getCharacteristic(TWF_DOWNLOAD);
        this.fftCharacteristic = mainService.getCharacteristic(FFT_DOWNLOAD);

        // The list order does not drive the reads; onCharacteristicRead chains them from counters
        // to high, low and then open space.
        this.remainingCharacteristics.add(countersCharacteristic);
        this.remainingCharacteristics.add(thresHighCharacteristic);
        this.remainingCharacteristics.add(thresLowCharacteristic);
        this.remainingCharacteristics.add(openSpaceCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            // Only bytes 8 to 11 feed the runtime: copyOfRange takes bytes 8 through 20, and
            // getInt reads the first four as a big-endian int, the ByteBuffer default.
            ByteBuffer data = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(), 8, 21));
            this.mIAlertRuntime = Integer.valueOf(data.getInt());
            this.result.runtime = this.mIAlertRuntime;
            mGatt.readCharacteristic(thresHighCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_HIGH)) {
            this.handleThresholdHigh(characteristic.getValue());
            mGatt.readCharacteristic(thresLowCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
            this.handleThresholdLow(characteristic.getValue());
            mGatt.readCharacteristic(openSpaceCharacteristic);
        } else if (characteristic.getUuid().equals(OPENSPACE)) {
            this.handleOpenSpaceCharacteristic(characteristic.getValue());
        }

        // Removal runs for any UUID, and an unlisted characteristic is simply not found. Open
        // space is the last of the four reads, so trends start after it.
        this.remainingCharacteristics.remove(characteristic);

        if (this.remainingCharacteristics.size() == 0) {
            this.handleCharacteristic(this.trendsCharacteristic);
        }
    }

    @Override
    public void handleCharacteristic(final BluetoothGattCharacteristic charac) {
        // Each call creates its own Timer. Its task enables notifications before writing, so they
        // are on before the device is told to start sending.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // runs after a 100 ms delay
                mStatus = ConnectionStatus.Sending;
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
                byte[] val = intToByteArray(getCommand(charac));
                mGatt.setCharacteristicNotification(charac, true);
                charac.setValue(val);
                mGatt.writeCharacteristic(charac);
            }
        }, 100);
    }

    /**
     * Returns "1" for trends, TWF and FFT, and an empty string for any other characteristic; the
     * three branches differ only in their log line.
     */
    public String getCommand(BluetoothGattCharacteristic charac) {
        if (charac.getUuid().equals(TRENDS)) {
            Log.w(TAG, "Starting Trends");
            return "1";
        } else if (charac.getUuid().equals(TWF_DOWNLOAD)) {
            Log.w(TAG, "Starting Alarm TWFs");
            return "1";
        } else if (charac.getUuid().equals(FFT_DOWNLOAD)) {
            Log.w(TAG,"Starting Alarm FFTs");
            return "1";
        }
        return "";
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Every stream follows the same rule: a non-empty notification is a chunk to append, and
        // an empty one marks the end and triggers parsing.
        if (characteristic.getUuid().equals(TRENDS)) {
            if (characteristic.getValue().length > 0) {
                this.notifyProgressListener();
                this.mStatus = ConnectionStatus.Receiving;
                this.mTrendsBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                Log.w(TAG, "Bulk Trends Data: " + bytesToHex(characteristic.getValue()));
            } else {
                Log.w(TAG, "Bulk Trends Data: Did finish transmission" + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                this.handleTrendsBulkData(this.mTrendsBuffer.toByteArray());
            }
        } else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            // Alarm trends follow the same chunk-then-empty rule inside handleAlarmTrends.
            this.handleAlarmTrends(characteristic.getValue());
        } else if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
            if (characteristic.getValue().length > 0) {
                this.notifyProgressListener();
                this.mStatus = ConnectionStatus.Receiving;
                this.twfDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                Log.w(TAG, "Bulk TWF Data: " + bytesToHex(characteristic.getValue()));
            } else {
                Log.w(TAG, "Bulk TWF Data: Did finish transmission " + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                this.parseTWFData(this.twfDataBuffer.toByteArray());
            }
        } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            if (characteristic.getValue().length > 0) {
                this.notifyProgressListener();
                this.mStatus = ConnectionStatus.Receiving;
                this.fftDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                Log.w(TAG, "Bulk FFT Data:" + bytesToHex(characteristic.getValue()));
            } else {
                Log.w(TAG, "Bulk FFT Data:Did finish transmission" + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                // FFT is the last stream, so the status moves to WaitingToClose before parsing
                // leads to the disconnect.
                this.mStatus = ConnectionStatus.WaitingToClose;
                this.parseFFTData(this.fftDataBuffer.toByteArray());
            }
        }
    }

    public Integer getBulkDataSize() {
        // Example: with no alarm trends buffered, the size is 0 + 27648 + 147480 = 175128. Alarm
        // trend bytes are scaled by 1.1 and truncated, so 1000 buffered bytes add 1100.
        return (int) (mAlarmTrendsBuffer.size() * 1.1) + TRENDS_BYTES + ALARM_FFT_BYTES;
    }

    protected void notifyProgressListener() {
        if (mProgressListener != null && this.getBulkDataSize() != null) {
            // This runs before the current chunk is appended, so it lags by one chunk. Example:
            // 13824 trend bytes out of 175128 gives 7.89, truncated to 7 percent; the smooth
            // update scales by 1000 instead and reports 78.
            mProgressListener.onProgressUpdate((int) (((mTrendsBuffer.size() + mAlarmTrendsBuffer.size() + this.twfDataBuffer.size() + this.fftDataBuffer.size()) * 1.0) / ((double) this.getBulkDataSize()) * 100));
            if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                ((RouteDeviceProgressUpdate) mProgressListener).onSmoothProgressUpdate((int) (((mTrendsBuffer.size() + mAlarmTrendsBuffer.size() + this.twfDataBuffer.size() + this.fftDataBuffer.size()) * 1.0) / ((double) this.getBulkDataSize()) * 1000));

            }
        }
    }

    private void handleThresholdHigh(byte[] value) {
        // Both threshold records are tagged with the device name and packet, so iAlertName must
        // already have been set by onServicesDiscovered.
        this.result.thresholdHigh = new ThresholdHighRecord(value);
        this.result.thresholdHigh.setDeviceName(iAlertName);
        this.result.thresholdHigh.setPacket(packet);
    }

    private void handleThresholdLow(byte[] value) {
        this.result.thresholdLow = new ThresholdLowRecord(value);
        this.result.thresholdLow.setDeviceName(iAlertName);
        this.result.thresholdLow.setPacket(packet);
    }

    /**
     * If deserializing throws, the raw bytes are still kept on an empty SensorOpenSpace, so the
     * result carries an open-space entry after this read either way.
     */
    private void handleOpenSpaceCharacteristic(byte[] value) {
        SensorOpenSpace openSpace = new SensorOpenSpace();
        try {
            SensorOpenSpace deserialized = openSpace.deSerializeData(value);
            deserialized.setOpenSpaceBytes(value);
            this.result.setOpenSpace(deserialized);

        } catch (Exception e) {
            // Error Deserializing Bytes and then storing them.
            e.printStackTrace();
            openSpace.setOpenSpaceBytes(value);
            this.result.setOpenSpace(openSpace);
        }
    }

    private void handleTrendsBulkData(byte[] bytes) {
        // Parsing uses the runtime from the counters read, which the read chain completes before
        // trends start.
        ArrayList<TrendRecord> trends = TrendsCallback.parseTrends(bytes, this.mIAlertRuntime);
        this.result.trends = trends;
        this.result.trendsBytes = bytes;
        startAlarmTrends();
    }

    private void startAlarmTrends() {
        Log.w(TAG, "Starting Alarm Trends");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Alarm trends get the same 100 ms delayed start as handleCharacteristic; both the
                // value and notifications are set before the write.
                byte[] val = intToByteArray("1");
                alarmTrendsCharacteristic.setValue(val);
                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        }, 100);
    }

    private void handleAlarmTrends(byte[] value) {
        if (value.length > 0) {
            this.notifyProgressListener();
            this.mStatus = ConnectionStatus.Receiving;
            this.mAlarmTrendsBuffer.write(value, 0, value.length);
            Log.w(TAG, "Bulk Alarm Trends Data:" + bytesToHex(value));
        } else {
            Log.w(TAG, "Bulk Alarm Trends Data: Did finish transmission" + bytesToHex(value));
            mGatt.setCharacteristicNotification(this.alarmTrendsCharacteristic, false);
            // The buffer is converted twice, once to parse and once to keep the raw bytes; each
            // toByteArray call returns a new array.
            ArrayList<TrendRecord> alarmTrends = TrendsCallback.parseTrends(mAlarmTrendsBuffer.toByteArray(), this.mIAlertRuntime);
            this.result.alarmTrends = alarmTrends;
            this.result.alTrendsBytes = this.mAlarmTrendsBuffer.toByteArray();
            checkIfShouldDownloadAlarmFFT();
        }
    }

    private void checkIfShouldDownloadAlarmFFT() {
        // The download is skipped only when the flag passed to the constructor is set and the
        // trends and high threshold say no; otherwise TWF and then FFT follow.
        boolean shouldDownloadAlarm = true;
        if (this.isPfizer) {
            shouldDownloadAlarm = TrendsCallback.shouldDownloadAlarmFFTWithTrends(result.trends, result.thresholdHigh, this.iAlertName);
        }
        if (shouldDownloadAlarm) {
            this.handleCharacteristic(this.twfCharacteristic);
        } else {
            // Zeroing the FFT share of the denominator lets the final progress update reflect only
            // the data actually fetched.
            this.ALARM_FFT_BYTES = 0;
            notifyProgressListener();
            disconnect();
        }
    }

    private void parseTWFData(byte[] value) {
        Date date = new Date();
        ArrayList<TWFRecord> twfRecords = new ArrayList<TWFRecord>();
        int i = 0;
        while (i < value.length) {
            // Records are fixed 24580-byte slices, so a 49160-byte buffer yields two. A trailing
            // partial slice is zero-padded by copyOfRange, and slices that fail validation or
            // carry an invalid timestamp are dropped.
            byte[] recordArray = Arrays.copyOfRange(value, i, i + 24580);
            if (TWFRecord.isRecordValid(recordArray)) {
                // A single Date, taken before the loop, is shared by every record of this
                // download.
                TWFRecord record = new TWFRecord(recordArray, this.mIAlertRuntime, date);
                if (record.isTimestampValid()) {
                    twfRecords.add(record);
                }
            }
            i += 24580;
        }
        this.twfRecords = twfRecords;
        // TWF completion starts the FFT stream; the TWF list is published in returnVal only once
        // FFT is parsed.
        this.handleCharacteristic(this.fftCharacteristic);
    }

    private void parseFFTData(byte[] value) {
        Date date = new Date();
        ArrayList<FFTRecord> fftRecords = new ArrayList<FFTRecord>();
        int i = 0;
        while (i < value.length) {
            byte[] recordArray = Arrays.copyOfRange(value, i, i + 24580);
            if (FFTRecord.isRecordValid(recordArray)) {
                FFTRecord record = new FFTRecord(recordArray, this.mIAlertRuntime, date);
                if (record.isTimestampValid()) {
                    fftRecords.add(record);
                }
            }
            i += 24580;
        }
        this.fftRecords = fftRecords;
        // Both lists are published together, and twfRecords comes from the earlier TWF parse.
        this.result.returnVal.put("fft", this.fftRecords);
        this.result.returnVal.put("twf", this.twfRecords);

        this.disconnect();
    }

    private void disconnect() {
        mGatt.disconnect();
        this.setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        // The result is delivered after the disconnected status is reported. On the skipped-alarm
        // path, returnVal is still empty at this point.
        this.dataCompletionHandler(result);
    }

    /**
     * Empty here, so a subclass must override it to receive the collected result.
     */
    protected void dataCompletionHandler(ThresholdHighLowTrendsAlarmFFTCallbackResult result) {

    }

    @Override
    public void completionHandler(Object result) {

    }


}
