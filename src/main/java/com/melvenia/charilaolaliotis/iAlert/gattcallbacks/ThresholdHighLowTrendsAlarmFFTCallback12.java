/*
 * Runs one Bluetooth LE session that downloads a device's settings and stored data as a chain of
 * steps, each started from the previous step's callback. After service discovery it reads
 * counters, high and low thresholds and open-space settings one after another. It then downloads
 * trend records and alarm trend records for a timestamp window that starts after the newest one in
 * the database, and, if allowed, alarm FFT and TWF records. Bulk data arrives as notifications
 * that are appended to a buffer per stream until an empty notification ends that stream. The
 * fields first_timestamp, last_timestamp, trendType and selectivePullType are state that each step
 * sets for the next, and the collected data goes into one result object that disconnect hands to
 * dataCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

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

public class ThresholdHighLowTrendsAlarmFFTCallback12 extends BulkGattCallback {
    /**
     * Empty here; the collected data leaves this class through dataCompletionHandler, which
     * disconnect calls.
     */
    @Override
    public void completionHandler (Object object) {
        
    }
    
    /**
     * Hook called by disconnect with the shared result when a download path ends, whether the
     * alarm FFT data was fetched or skipped; it is empty here, so a subclass must override it to
     * receive the data.
     */
    protected void dataCompletionHandler(ThresholdHighLowTrendsAlarmFFTCallback12Result result) {
        
    }
    
    /**
     * Database used to look up the newest stored trend, alarm trend and alarm FFT timestamps,
     * which set the start of each download window.
     */
    private DBHelper dbHelper = DBHelper.getInstance();

    
    //Characteristics UUIDs:
    private static final UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TIMESTAMPS = UUID.fromString("8c3bff20-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static final UUID FFT_DOWNLOAD = UUID.fromString("8c3bff22-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    public static final UUID TWF_DOWNLOAD = UUID.fromString("8c3bff23-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID OPENSPACE =
    UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    
    private String iAlertName;

    /**
     * Handles looked up once in onServicesDiscovered and reused by every later read, write and
     * notification toggle; getCharacteristic returns null for any the service lacks.
     */
    private BluetoothGattCharacteristic thresLowCharacteristic;
    private BluetoothGattCharacteristic countersCharacteristic;
    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic trendsCharacteristic;
    private BluetoothGattCharacteristic timestampsCharacteristic;
    private BluetoothGattCharacteristic alarmTrendsCharacteristic;
    private BluetoothGattCharacteristic fftCharacteristic;
    private BluetoothGattCharacteristic twfCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;
    
    /**
     * Reads still pending. Each read reply removes its characteristic, and the trend phase starts
     * when the list becomes empty.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    
    /**
     * Single result object filled step by step and passed to dataCompletionHandler by disconnect.
     */
    private ThresholdHighLowTrendsAlarmFFTCallback12Result result = new ThresholdHighLowTrendsAlarmFFTCallback12Result();
    
    /**
     * One buffer per notification stream; each grows until its empty end notification, and their
     * summed sizes drive the progress percentage.
     */
    private ByteArrayOutputStream timestampsDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream FFTtimestampsDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream twfDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream fftDataBuffer = new ByteArrayOutputStream();
    
    private ArrayList<FFTRecord> fftRecords;
    private ArrayList<TWFRecord> twfRecords;
    
    /**
     * Expected byte counts used only by getBulkDataSize for progress. These start values of 73728
     * and 16384 bytes hold until the runtime formula or the device's timestamp list replaces them.
     */
    private int trends_bytes = 72*1024;
    private int timestamp_trends_bytes = 16*1024;
    
    
    private int offset = 0;
    
    /**
     * First and last timestamp of the window sent in each request. They are rewritten for the
     * trend, alarm trend and alarm FFT phases, and each command reads them when its timer task
     * runs.
     */
    int last_timestamp;

    private int first_timestamp;
    
    /**
     * "TRENDS" or "ALARM_TRENDS"; picks which stored timestamp starts the window and which
     * download handleTrendTimestamps starts.
     */
    private String trendType;

    
    
    /**
     * "TRENDS" until alarm trends are parsed, then "AlarmFFT". It decides whether the shared
     * TIMESTAMPS characteristic is asked for trend timestamps or alarm FFT timestamps, and which
     * handler parses its notifications.
     */
    private String selectivePullType;
    
    /**
     * Set from the device name at discovery; it picks the V3 or older parsers, the path through
     * handleTrendTimestamps and the progress total.
     */
    private boolean isiAlertV3;
    
    /**
     * Initial estimate of 393280 bytes, which is eight times the 49160 bytes counted per alarm FFT
     * timestamp; it is replaced once the alarm FFT timestamp list is read.
     */
    int fft_twf_bytes = 393280;
    
    /**
     * Caller's list, held by reference; checkIfShouldDownloadAlarmFFT appends this session's
     * trends to it, so the caller's list changes.
     */
    private ArrayList<TrendRecord> trendsToCheck;
    
    private boolean isPfizer;
    
    /**
     * The alarm FFT download is decided by the trend check only when this flag and the flag above
     * are both true; otherwise it always runs.
     */
    private boolean shouldCheck;
    
    /**
     * Attached to both threshold records.
     */
    protected LEPacket packet;
    
    public ThresholdHighLowTrendsAlarmFFTCallback12(GattCallback.BluetoothGattStatusUpdate statusDelegate, BulkGattProgressUpdate progressListener, ArrayList<TrendRecord> trendsToCheck, boolean isPfizer, boolean shouldCheck, LEPacket packet) {
        super(statusDelegate, progressListener);
        this.trendsToCheck = trendsToCheck;
        this.isPfizer = isPfizer;
        this.shouldCheck = shouldCheck;
        this.packet = packet;
    }
    
    /**
     * Overrides the base class to report FFT_DOWNLOAD as this callback's characteristic.
     */
    @Override
    public UUID getCharacteristicUUID() {
        return FFT_DOWNLOAD;
    }

    // MARK: - Callbacks
    
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        BluetoothGattService alarmService = mGatt.getService(IALERT_SERVICE_UUID);
        iAlertName = mGatt.getDevice().getName();
        // The version is judged from the device name, so the name is read first.
        isiAlertV3 = ScanScreenHelper.isiAlertV3(iAlertName);
        
        countersCharacteristic = alarmService.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = alarmService.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = alarmService.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = alarmService.getCharacteristic(THRESHOLD_LOW);
        timestampsCharacteristic = alarmService.getCharacteristic(TIMESTAMPS);
        trendsCharacteristic = alarmService.getCharacteristic(TRENDS);
        alarmTrendsCharacteristic = alarmService.getCharacteristic(ALARM_TRENDS);
        twfCharacteristic = alarmService.getCharacteristic(TWF_DOWNLOAD);
        fftCharacteristic = alarmService.getCharacteristic(FFT_DOWNLOAD);
        
        // Queues the four reads that onCharacteristicRead chains; the list only tracks completion,
        // so the order here does not set the read order.
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);
    }
    
    @Override
    public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each reply issues the next read, so reads go one at a time: counters, high threshold,
        // low threshold, open space.
        if (characteristic.getUuid().equals(COUNTERS_UUID)) { // First Read Runtime and Status
            // Copies bytes 8 to 20 and getInt takes the first four as big-endian, so the runtime
            // comes from bytes 8 to 11; for example 00 00 01 2C there gives 300. This runtime
            // later becomes last_timestamp for the trend windows.
            mIAlertRuntime = (ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(), 8, 8+13))).getInt();
            result.runtime = mIAlertRuntime;
            mGatt.readCharacteristic(thresHighCharacteristic); // Read Thres High record
        } else if (characteristic.getUuid().equals(THRESHOLD_HIGH)) {
            handleThresholdHigh(characteristic.getValue()); // Handle Thres High record
            mGatt.readCharacteristic(thresLowCharacteristic); // Read Thres Low record
        } else if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
            handleThresholdLow(characteristic.getValue()); // Handle Thres Low record
            mGatt.readCharacteristic(openSpaceCharacteristic); // Read Open Space
        } else if (characteristic.getUuid().equals(OPENSPACE)) { // Handle Open Space
            handleOpenSpaceCharacteristic(characteristic.getValue());
        }
        
        // Once the open-space reply has removed the last entry, both trend phases begin, starting
        // with regular trends.
        remainingCharacteristics.remove(characteristic);
        if (remainingCharacteristics.size() == 0) {
            // Read Timestamps
            trendType = "TRENDS";
            selectivePullType = "TRENDS";
            handleTrendTimestamps(); //First we are handling Timestamps
        }
    }
    
    private void handleTrendTimestamps() {
        // Starts the window at the newest stored record of this type; the long from the database
        // is cast to int.
        first_timestamp = (int) dbHelper.getLastTimeStamp(iAlertName, trendType);
        // For alarm trends, an empty database gives a start of 1 instead of 0.
        if (trendType.equals("ALARM_TRENDS") && first_timestamp == 0) {
            first_timestamp = 1;
        }
        
        last_timestamp = mIAlertRuntime;
        // Older devices skip the timestamp list, so the size comes from the runtime: first 0 and
        // last 300 give floor(300/12) = 25 times 18 = 450 bytes, and a gap under 12 gives 0. The
        // value is recomputed only in the TRENDS phase, so the alarm phase branches on whatever
        // the trend phase left.
        if (!isiAlertV3 && trendType.equals("TRENDS")) {
            trends_bytes = ((int) Math.floor(((last_timestamp - first_timestamp) / 12.0))) * 18;
        }
        
        if (!isiAlertV3 && trends_bytes != 0) {
            if (trendType.equals("TRENDS")) {
                handleCharacteristic(trendsCharacteristic);
            } else  {
                startAlarmTrends();
            }
        } else if (!isiAlertV3 && trends_bytes == 0) {
            offset = 100;
            notifyProgressListener();
            if (trendType.equals("TRENDS")) {
                result.trends = new ArrayList<TrendRecord>();
                trendType = "ALARM_TRENDS";
                handleTrendTimestamps();
            } else {
                startAlarmTrends();
            }
        } else {
            if (trendType.equals("TRENDS")) {
                handleCharacteristic(timestampsCharacteristic);
            } else {
                startAlarmTrends();
            }
        }
        
    
    }
    
    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Marks the connection as sending and tells the status delegate before the delayed write.
        mStatus = GattCallback.ConnectionStatus.Sending;
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        
        // TIMESTAMPS serves two requests, told apart by selectivePullType. Alarm trend and TWF
        // downloads are started directly, not through this method.
        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            // "ff21"
            if (selectivePullType.equals("TRENDS")) {
                startTimestampsDownload("ff21");
            } else {
                startAlarmFFTsTimestampsDownload("ff22");
            }
            //Start Trend Timestamps download
        } else if (characteristic.getUuid().equals(TRENDS)) {
            //Start Trend and Timestamp Download
            startTrends();
        } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            startFFTDownload();
        }
    }
    
    /**
     * Schedules the write 100 ms later on a new Timer thread; the command is built inside the
     * task, so it uses the window fields as they are when it runs.
     */
    private void startTimestampsDownload(final String hex) {
        Log.w(TAG, "Starting Trends' Timestamps");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                byte[] command = hexIntToByteArray(hex);
                mGatt.setCharacteristicNotification(timestampsCharacteristic, true);
                timestampsCharacteristic.setValue(command);
                mGatt.writeCharacteristic(timestampsCharacteristic);
            }
        };
        Timer secondTimer = new Timer();
        secondTimer.schedule(task, (long)100);
    }
    
    /**
     * Builds the 9-byte trend timestamp request: the low byte of the hex code, then the 8-byte
     * window. For example "ff21" parses to 0xff21, keeps 0x21, and is followed by first_timestamp
     * and last_timestamp big-endian.
     */
    private byte[] hexIntToByteArray(String inputHex) {
        byte[] byteArray = null;
        short i = (short) Integer.parseInt(inputHex, 16);
        
        byteArray = new byte[9];
        byteArray[0] = (byte) (i & 0xFF);

        byte[] timestamps = timestampsToByteArray();
        System.arraycopy(timestamps, 0, byteArray, 1, timestamps.length);

        return byteArray;
    }
    
    /**
     * Same delayed write pattern, but the alarm FFT timestamp request carries no window: the
     * command is one byte.
     */
    private void startAlarmFFTsTimestampsDownload(final String hex) {
        
        Log.w(TAG, "Starting Alarm FFTs' Timestamps");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                byte[] command = hexIntToByteArray1(hex);
                mGatt.setCharacteristicNotification(timestampsCharacteristic, true);
                timestampsCharacteristic.setValue(command);
                mGatt.writeCharacteristic(timestampsCharacteristic);
            }
        };
        Timer secondTimer = new Timer();
        secondTimer.schedule(task, (long)100);
    }
    
    /**
     * Keeps only the low byte of the parsed hex, so "ff22" gives the single byte 0x22.
     */
    private byte[] hexIntToByteArray1(String inputHex) {
        byte[] byteArray = null;
        short i = (short) Integer.parseInt(inputHex, 16);
        
        byteArray = new byte[1];
        byteArray[0] = (byte) (i & 0xFF);
        
        return byteArray;
    }
    
    /**
     * Writes the 8-byte window to TRENDS after 100 ms; the replies arrive as TRENDS notifications
     * and go to handleTrends.
     */
    private void startTrends() { //Start Trend and Timestamp Download
        Log.w(TAG, "Starting Trends");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                byte[] command = timestampsToByteArray();
                trendsCharacteristic.setValue(command);
                mGatt.setCharacteristicNotification(trendsCharacteristic, true);
                mGatt.writeCharacteristic(trendsCharacteristic);
            }
        };
        Timer secondTimer = new Timer();
        secondTimer.schedule(task, (long)100);
    }
    
    /**
     * Writes the window to ALARM_TRENDS after 100 ms; onCharacteristicChanged buffers the replies
     * until the empty end notification.
     */
    protected void startAlarmTrends() {
        Log.w(TAG, "Starting Alarm Trends");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                byte[] command = timestampsToByteArray();
                alarmTrendsCharacteristic.setValue(command);
                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        };
        Timer secondTimer = new Timer();
        secondTimer.schedule(task, (long)100);
    }
    
    /**
     * Big-endian window with first_timestamp in bytes 0 to 3 and last_timestamp in bytes 4 to 7;
     * first 1 and last 300 give 00 00 00 01 00 00 01 2C.
     */
    public byte[] timestampsToByteArray() {
        byte[] byteArray = null;
        
        byteArray = new byte[8];
        byteArray[0] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[0];
        byteArray[1] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[1];
        byteArray[2] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[2];
        byteArray[3] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[3];
        
        byteArray[4] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        byteArray[5] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        byteArray[6] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        byteArray[7] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];
        
        return byteArray;
    }
    
    /**
     * Sends the window narrowed by handleFFTTimestampsBulkData; startTWFDownload later reuses the
     * same window.
     */
    private void startFFTDownload() {
        Log.w(TAG, "Starting Alarm FFT");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                byte[] command = timestampsToByteArrayFFT();
                mGatt.setCharacteristicNotification(fftCharacteristic, true);
                fftCharacteristic.setValue(command);
                mGatt.writeCharacteristic(fftCharacteristic);
            }
        };
        Timer secondTimer = new Timer();
        secondTimer.schedule(task, (long)100);
    }
    
    /**
     * Same layout as timestampsToByteArray; used for the FFT and TWF requests.
     */
    public byte[] timestampsToByteArrayFFT() {
        byte[] byteArray = null;
        
        byteArray = new byte[8];
        byteArray[0] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[0];
        byteArray[1] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[1];
        byteArray[2] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[2];
        byteArray[3] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[3];
        
        byteArray[4] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        byteArray[5] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        byteArray[6] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        byteArray[7] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];
        
        return byteArray;
    }
    
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Current-time notifications go to the base class and do not update progress.
        if (characteristic.getUuid().equals(CTS_UUID)) {
            super.onCharacteristicChanged(gatt, characteristic);
            return;
        }
        // Progress is recomputed on every notification, end markers included.
        notifyProgressListener();
        mStatus = GattCallback.ConnectionStatus.Receiving;
        // In each stream a non-empty value is data and an empty value ends the stream.
        if (characteristic.getUuid().equals(TIMESTAMPS)) { //handle timestamps to know if we should pull data
            if (selectivePullType.equals("TRENDS")) {
                Log.w(TAG, "Trends' Timestamps Bulk Data:" + bytesToHex(characteristic.getValue()));
                handleTrendTimestampsBulkData(characteristic.getValue());
            } else {
                Log.w(TAG, "Alarm FFTs' Timestamps Bulk Data:" + bytesToHex(characteristic.getValue()));
                handleFFTTimestampsBulkData(characteristic.getValue());
            }
        } else if (characteristic.getUuid().equals(TRENDS)) { //handle trends
            Log.w(TAG, "Trends Bulk Data:" + bytesToHex(characteristic.getValue()));
            handleTrends(characteristic.getValue());
        } else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            // Alarm trends are buffered here directly; the empty notification turns notifications
            // off and parses the whole buffer.
            if (characteristic.getValue().length > 0) {
                mStatus = GattCallback.ConnectionStatus.Receiving;
                mAlarmTrendsBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                Log.w(TAG, "Bulk Alarm Trends Data:" + bytesToHex(characteristic.getValue()));
            } else {
                //end
                Log.w(TAG, "Bulk Alarm Trends Data: Did finish transmission" + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                handleAlarmTrendsBulkData(mAlarmTrendsBuffer.toByteArray());
            }
        } if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            Log.w(TAG, "Alarm FFT Bulk Data:" + bytesToHex(characteristic.getValue()));
            handleFFTData(characteristic.getValue());
        } else if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
            Log.w(TAG, "Alarm TWF Bulk Data:" + bytesToHex(characteristic.getValue()));
            handleTWFData(characteristic.getValue());
        }
    }
    
    @Override
    public String getCommand() {
        return "1";
    }
    
    /**
     * Maps a characteristic to its command string; any other characteristic gives an empty string.
     */
    public String getCommand(BluetoothGattCharacteristic characteristic) {
        String command = "";
        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            command = "ff22";
        } else if (characteristic.getUuid().equals(TRENDS)) {
            command = "1";
        } else if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
            command = "1";
        } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            command = "1";
        }
        
        return command;
    }

    @Override
    public void handleBulkData(byte[] bulkData) {
        
    }
    
    /**
     * Estimated total bytes for the progress ratio. Alarm trends count as 1.1 times what has
     * arrived, so 1000 received bytes count as 1100 and the term grows as data comes in. The
     * constant 32 keeps the total at least 32 when the other terms are zero, and V3 adds the
     * timestamp list size.
     */
    @Override
    public Integer getBulkDataSize() {
        if (!isiAlertV3) {
            return trends_bytes + (int)(mAlarmTrendsBuffer.size() * 1.1) + 32 + fft_twf_bytes;
        } else {
            return timestamp_trends_bytes + trends_bytes + (int)(mAlarmTrendsBuffer.size() * 1.1) + 32 + fft_twf_bytes;
        }
    }
    
    @Override
    protected void notifyProgressListener() {
        // The percentage is the received byte sum divided by the current estimate, so it can jump
        // when an estimate is replaced; for example 450 received of 900 gives 50. The smooth
        // update uses the same ratio on a 0 to 1000 scale for route progress listeners.
        if (mProgressListener != null && getBulkDataSize() != null) {
            mProgressListener.onProgressUpdate((int)(((timestampsDataBuffer.size() + FFTtimestampsDataBuffer.size() + mTrendsBuffer.size() + mAlarmTrendsBuffer.size() + fftDataBuffer.size() + twfDataBuffer.size())*1.0 / getBulkDataSize()) * 100.0));
            
            if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                ((RouteDeviceProgressUpdate)mProgressListener).onSmoothProgressUpdate((int)(((timestampsDataBuffer.size() + FFTtimestampsDataBuffer.size() + mTrendsBuffer.size() + mAlarmTrendsBuffer.size() + fftDataBuffer.size() + twfDataBuffer.size())*1.0 / getBulkDataSize()) * 1000.0));
            }
        }
    }

    /**
     * The high threshold record parsed here is later passed to the trend check in
     * checkIfShouldDownloadAlarmFFT.
     */
    private void handleThresholdHigh(byte[] value) {
        result.thresholdHigh = new ThresholdHighRecord(value);
        result.thresholdHigh.setDeviceName(iAlertName);
        result.thresholdHigh.setPacket(this.packet);
    }

    private void handleThresholdLow(byte[] value) {
        result.thresholdLow = new ThresholdLowRecord(value);
        result.thresholdLow.setDeviceName(iAlertName);
        result.thresholdLow.setPacket(this.packet);
    }

    /**
     * If deserialising throws any exception, the result still gets an open-space object, a fresh
     * empty one carrying the raw bytes.
     */
    private void handleOpenSpaceCharacteristic(byte[] value) {
        SensorOpenSpace openSpace = new SensorOpenSpace();
        try {
            SensorOpenSpace receivedOpenSpace = openSpace.deSerializeData(value);
            receivedOpenSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(receivedOpenSpace);

        } catch (Exception e) {
            e.printStackTrace();
            openSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(openSpace);
        }
    }
    
    /**
     * On the empty end notification, the buffer is read as 4-byte big-endian timestamps, and -1
     * entries and those not after first_timestamp are dropped. For example 30, -1, 10, 20 with
     * first_timestamp 10 keeps 30 and 20, sorts them to 20, 30, sets the window to 20..30,
     * trends_bytes to 36 and timestamp_trends_bytes to 8. copyOfRange zero-pads a trailing chunk
     * shorter than 4 bytes.
     */
    public void handleTrendTimestampsBulkData(byte[] bytesReceived) {
        if (bytesReceived.length > 0) {
            timestampsDataBuffer.write(bytesReceived, 0, bytesReceived.length);
        } else {
            Log.w(TAG, "Did get Trends' Timestamps");
            mGatt.setCharacteristicNotification(timestampsCharacteristic, false);
            ArrayList<Integer> timestampsNumbers = new ArrayList<Integer>();
            byte[] timestampsData = timestampsDataBuffer.toByteArray();
            int timestamp = 0;
            int offset = 0;
            while (offset < timestampsData.length) {
                timestamp = (ByteBuffer.wrap(Arrays.copyOfRange(timestampsData, offset, offset + 4))).getInt();
                if (timestamp != -1 && first_timestamp < timestamp) {
                    timestampsNumbers.add(timestamp);
                }
                offset += 4;
            }
            if (!timestampsNumbers.isEmpty()) {
                trends_bytes = timestampsNumbers.size() * 18;
                timestamp_trends_bytes = timestampsNumbers.size() * 4;
                notifyProgressListener();
                
                // After sorting, the first and last entries are the window bounds.
                Collections.sort(timestampsNumbers);
                
                first_timestamp = timestampsNumbers.get(0);
                last_timestamp = timestampsNumbers.get(timestampsNumbers.size() - 1);
                handleCharacteristic(trendsCharacteristic);
            } else { //no trends
            trends_bytes = 0;
            timestamp_trends_bytes = 0;
            this.offset = 100;
            notifyProgressListener();
            result.trends = new ArrayList<TrendRecord>();
            trendType = "ALARM_TRENDS";
                handleTrendTimestamps();
            }
        }
    }
    
    /**
     * Parsed like the trend timestamps, but the cutoff is the newest alarm FFT timestamp in the
     * database, and each kept timestamp adds 49160 bytes, two 24580-byte records, to the estimate.
     */
    public void handleFFTTimestampsBulkData(byte[] bytesReceived) {
        if (bytesReceived.length > 0) {
            FFTtimestampsDataBuffer.write(bytesReceived, 0, bytesReceived.length);
        } else {
            Log.w(TAG, "Did get Alarm FFTs' Timestamps");
            mGatt.setCharacteristicNotification(timestampsCharacteristic, false);
            ArrayList<Integer> timestampsNumbers = new ArrayList<Integer>();
            byte[] timestampsData = FFTtimestampsDataBuffer.toByteArray();
            int timestamp = 0;
            int offset = 0;
            long lastAlarmTimeStamp = dbHelper.getLastAlarmFFTTimeStamp(iAlertName);
            while (offset < timestampsData.length) {
                timestamp = (ByteBuffer.wrap(Arrays.copyOfRange(timestampsData, offset, offset + 4))).getInt();
                if (timestamp != -1 && lastAlarmTimeStamp < timestamp) {
                    timestampsNumbers.add(timestamp);
                }
                offset += 4;
            }
            if (!timestampsNumbers.isEmpty()) {
                fft_twf_bytes = timestampsNumbers.size() * 49160;
                notifyProgressListener();
                
                Collections.sort(timestampsNumbers);
                
                first_timestamp = timestampsNumbers.get(0);
                last_timestamp = timestampsNumbers.get(timestampsNumbers.size() - 1);
                handleCharacteristic(fftCharacteristic);
            } else { //no ffts & twfs
                fft_twf_bytes = 0;
                notifyProgressListener();
                HashMap returnVal = new HashMap<String, ArrayList>();
                ArrayList fft = new ArrayList<FFTRecord>();
                ArrayList twf = new ArrayList<TWFRecord>();
                returnVal.put("fft", fft);
                returnVal.put("twf", twf);
                result.returnVal = returnVal;
                disconnect();
            }
        }
    }

    /**
     * At the end of the stream, parses the buffer with the V3 or older parser using the runtime
     * and stores both the records and the raw bytes. It then switches to ALARM_TRENDS and reenters
     * handleTrendTimestamps, which starts the alarm trend download.
     */
    private void handleTrends(byte[] bytesReceived) {
        if (bytesReceived.length > 0) {
           mTrendsBuffer.write(bytesReceived, 0, bytesReceived.length);
        } else {
            Log.w(TAG, "Did get Trends");
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            //parse trends array
            ArrayList<TrendRecord> trends;
            if (!isiAlertV3) {
                trends = TrendsCallback.parseTrends(mTrendsBuffer.toByteArray(), mIAlertRuntime);
            } else {
                trends = TrendsCallback.parseTrendsV3(mTrendsBuffer.toByteArray(), mIAlertRuntime);
            }
            result.trends = trends;
            trendType = "ALARM_TRENDS";
            result.trendsBytes = mTrendsBuffer.toByteArray();
            handleTrendTimestamps();
        }
    }

    /**
     * Stores the parsed alarm trends and raw bytes, then switches selectivePullType so the next
     * TIMESTAMPS exchange is for alarm FFTs.
     */
    private void handleAlarmTrendsBulkData(byte[] alarmTrendsData) {
        ArrayList<TrendRecord> trends = new ArrayList<TrendRecord>();
        if (!isiAlertV3) {
            trends = TrendsCallback.parseTrends(alarmTrendsData, mIAlertRuntime);
        } else {
            trends = TrendsCallback.parseTrendsV3(alarmTrendsData, mIAlertRuntime);
        }
        
        result.alarmTrends = trends;
        result.alTrendsBytes = alarmTrendsData;
        selectivePullType = "AlarmFFT";
        checkIfShouldDownloadAlarmFFT();
    }
    
    /**
     * The caller's trends and this session's trends are checked together, together with the high
     * threshold record.
     */
    private void checkIfShouldDownloadAlarmFFT() {
        trendsToCheck.addAll(result.trends);
        boolean shouldDownloadAlarmFFT;
        if (isPfizer && shouldCheck) {
            shouldDownloadAlarmFFT = TrendsCallback.shouldDownloadAlarmFFTWithTrends(trendsToCheck, result.thresholdHigh, iAlertName);
        } else {
            shouldDownloadAlarmFFT = true;
        }
        
        if (shouldDownloadAlarmFFT) {
            // Requests the alarm FFT timestamp list; handleFFTTimestampsBulkData continues from
            // its reply.
            handleCharacteristic(timestampsCharacteristic);
        } else {
            // Skipped: zeroing the estimate raises the progress ratio, and result.returnVal stays
            // the empty map it started as.
            fft_twf_bytes = 0;
            notifyProgressListener();
            disconnect();
        }
    }
    
    /**
     * At the end of the stream, parses the FFT records and then starts the TWF download with the
     * same window.
     */
    public void handleFFTData(byte[] bytesReceived) {
        if (bytesReceived.length > 0) {
            fftDataBuffer.write(bytesReceived, 0, bytesReceived.length);
        } else {
            Log.w(TAG, "Did Receive Alarm FFT");
            mGatt.setCharacteristicNotification(fftCharacteristic, false);
            parseFFTData(fftDataBuffer.toByteArray());
            startTWFDownload();
        }
    }
    
    private void startTWFDownload() {
        Log.w(TAG, "Starting Alarm TWF");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                byte[] command = timestampsToByteArrayFFT();
                mGatt.setCharacteristicNotification(twfCharacteristic, true);
                twfCharacteristic.setValue(command);
                mGatt.writeCharacteristic(twfCharacteristic);
            }
        };
        Timer secondTimer = new Timer();
        secondTimer.schedule(task, (long)100);
    }
    
    /**
     * At the end of the stream, parses the TWF records, publishes both lists under "fft" and
     * "twf", and ends the session.
     */
    public void handleTWFData(byte[] bytesReceived) {
        if (bytesReceived.length > 0) {
            twfDataBuffer.write(bytesReceived, 0, bytesReceived.length);
        } else {
            Log.w(TAG, "Did Receive Alarm TWF");
            mGatt.setCharacteristicNotification(twfCharacteristic, false);
            parseTWFData(twfDataBuffer.toByteArray());
            HashMap returnVal = new HashMap<String, ArrayList>();
            returnVal.put("fft", fftRecords);
            returnVal.put("twf", twfRecords);
            result.returnVal = returnVal;
            disconnect();
        }
    }
    
    /**
     * Splits the buffer into slices of 24*1024+4 = 24580 bytes, so 49160 bytes give two slices;
     * copyOfRange zero-pads a short final slice. Slices that fail isRecordValid or have an invalid
     * timestamp are dropped, and every record gets the same receipt time.
     */
    private void parseFFTData(byte[] data) {
        
        Date receivedDataTimestamp = new Date();
        
        int offset = 0;
        ArrayList<FFTRecord> records = new ArrayList<FFTRecord>();
        
        while (offset < data.length) { //to add each FFT record
            byte[] bytes = Arrays.copyOfRange(data, offset,
                                              offset + 24 * 1024 + 4);
            offset = offset + 24 * 1024 + 4;
            
            if (FFTRecord.isRecordValid(bytes)) { //verify the bytes
                
                FFTRecord fftRecord;
                
                if (ScanScreenHelper.isiAlertV3(iAlertName)) {
                    fftRecord = new FFTRecordV3(bytes, mIAlertRuntime, receivedDataTimestamp);
                } else {
                    fftRecord = new FFTRecord(bytes, mIAlertRuntime, receivedDataTimestamp);
                }
                
                if (fftRecord.isTimestampValid()) {
                    records.add(fftRecord);
                }
            }
        }
        
        fftRecords = records;
    }
    
    /**
     * Same slicing and filtering as parseFFTData, applied to TWF records.
     */
    private void parseTWFData(byte[] data) {
        
        Date receivedDataTimestamp = new Date();
        
        int offset = 0;
        ArrayList<TWFRecord> records = new ArrayList<TWFRecord>();
        
        while (offset < data.length) { //to add each TWF record
            byte[] bytes = Arrays.copyOfRange(data, offset,
                                              offset + 24 * 1024 + 4);
            offset = offset + 24 * 1024 + 4;
            
            if (TWFRecord.isRecordValid(bytes)) { //verify the bytes
                
                TWFRecord twfRecord;
                
                if (ScanScreenHelper.isiAlertV3(iAlertName)) {
                    twfRecord = new TWFRecordV3(bytes, mIAlertRuntime, receivedDataTimestamp);
                } else {
                    twfRecord = new TWFRecord(bytes, mIAlertRuntime, receivedDataTimestamp);
                }
                
                if (twfRecord.isTimestampValid()) {
                    records.add(twfRecord);
                }
            }
        }
        
        twfRecords = records;
    }
    
    /**
     * Ends every download path: disconnects, reports Disconnected to the delegate, then hands the
     * result to dataCompletionHandler.
     */
    private void disconnect() {
        mGatt.disconnect();
        setmStatus(GattCallback.ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        dataCompletionHandler(result);
    }
    
    // MARK: - resultHandler
    
    public class ThresholdHighLowTrendsAlarmFFTCallback12Result {
        
        /**
         * The outer callback writes these fields directly as each step finishes; runtime is the
         * counter value read first.
         */
        private int runtime;
        
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;
        private SensorOpenSpace openSpace;
        private byte[] trendsBytes;
        private byte[] alTrendsBytes;
        /**
         * Starts as an empty map and gets "fft" and "twf" lists only when the alarm FFT phase
         * reaches an end, so a skipped download leaves it with no keys.
         */
        private HashMap<String, ArrayList> returnVal = new HashMap<String, ArrayList>();

        public ThresholdHighLowTrendsAlarmFFTCallback12Result() {
            
        }
        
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
            return trends;
        }
        
        public void setTrends(ArrayList<TrendRecord> trends) {
            this.trends = trends;
        }
        
        /**
         * Reads the outer callback's trends_bytes at call time, which is the byte estimate, not
         * the length of trendsBytes.
         */
        public int getTrends_bytes() {
            return trends_bytes;
        }
        
        public ArrayList<TrendRecord> getAlarmTrends() {
            return alarmTrends;
        }
        
        public void setAlarmTrends(ArrayList<TrendRecord> alarmTrends) {
            this.alarmTrends = alarmTrends;
        }
        
        /**
         * Raw trend bytes before parsing, kept alongside the parsed list.
         */
        public byte[] getTrendsBytes() {
            return trendsBytes;
        }
        
        public byte[] getAlTrendsBytes() {
            return alTrendsBytes;
        }

        public int getRuntime() {
            return runtime;
        }

        public HashMap<String, ArrayList> getReturnVal() {
            return returnVal;
        }

        public void setReturnVal(HashMap<String, ArrayList> returnVal) {
            this.returnVal = returnVal;
        }
    }
}
