/*
 * Reads one sensor's counters, thresholds and open-space block over BLE, then pulls trend,
 * alarm-trend and FFT/TWF bulk data in a fixed chain, and hands everything over in one result
 * object. Each step starts the next one from its read or notification callback. Bulk transfers
 * arrive as notifications that are buffered until an empty value marks the end. V3 devices first
 * download a timestamp list to narrow the trend range; older devices size the trend download from
 * the runtime counter instead. The shared result, the buffers and the timestamp range are all
 * state of this instance, so it serves one session.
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
import com.melvenia.charilaolaliotis.iAlert.record.Record;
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

public class ThresholdHighLowTrendsFFTCallback12 extends GattCallback {
     /**
      * Characteristic UUIDs looked up in the service during discovery; each one also selects a
      * branch in the read and notification dispatchers below.
      */
     private static final UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TIMESTAMPS = UUID.fromString("8c3bff20-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID VRMS = UUID.fromString("8c3bff25-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic thresLowCharacteristic;
    private BluetoothGattCharacteristic timestampsCharacteristic;
    private BluetoothGattCharacteristic trendsCharacteristic;
    private BluetoothGattCharacteristic vrmsCharacteristic;
    private BluetoothGattCharacteristic alarmTrendsCharacteristic;
    private BluetoothGattCharacteristic countersCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;
    /**
     * Set from the device name at discovery; it decides between the timestamp prefetch and the V3
     * parsers and record types, or the older path.
     */
    private boolean isiAlertV3;

    /**
     * Collects every value produced during the session and is passed to dataCompletionHandler once
     * the connection is closed.
     */
    public class ThresholdHighLowTrendsFFTCallback12Result {
        private SensorOpenSpace openSpace;
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;
        private byte[] trendsBytes;
        private byte[] alTrendsBytes;
        private int runtime;
        /**
         * Holds the FFT and TWF records under the keys "FFT" and "TWF"; the map stays empty when
         * the bulk data fails validation.
         */
        private HashMap<String, Record> returnVal = new HashMap<String, Record>();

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

        public ArrayList<TrendRecord> getTrends() { return trends; }

        public void setTrends(ArrayList<TrendRecord> trends) { this.trends = trends; }

        /**
         * Returns the enclosing callback's current trend byte count, not a value stored in this
         * result.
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
        public byte[] getTrendBytes () {return trendsBytes;}

        public byte[] getAlTrendsBytes() {
            return alTrendsBytes;
        }


        public int getRuntime() { return  runtime;}

        public HashMap<String, Record> getReturnVal() {        return returnVal;    }

        public void setReturnVal(HashMap<String, Record> returnVal) {        this.returnVal = returnVal;    }
    }

    /**
     * One instance is filled step by step across the whole session and is handed over only at
     * disconnect.
     */
    private ThresholdHighLowTrendsFFTCallback12Result result = new ThresholdHighLowTrendsFFTCallback12Result();
    /**
     * Trend payload size used by the progress estimate; it is replaced by the runtime-based count
     * (older devices) or by the timestamp count (V3).
     */
    private int trends_bytes = 0x12000;
    /**
     * Timestamp payload size counted in progress only for V3; it is replaced by four bytes per
     * timestamp once the timestamp list arrives.
     */
    private int timestamp_trends_bytes = 0x4000;

    private String iAlertName;
    /**
     * Start and end of the requested range, sent big-endian in every download command; the start
     * comes from the last stored timestamp and the end from the device runtime.
     */
    private int first_timestamp;
    private int last_timestamp;
    private int offset = 0;
    protected LEPacket packet;
    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;
    private DBHelper dbHelper = DBHelper.getInstance();
    /**
     * Reads still pending in the first phase; bulk downloads start only when this list is empty.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    /**
     * "TRENDS" or "ALARM_TRENDS"; handleTimestamps uses it to pick the database key and which
     * download to start next.
     */
    private String trendType;

    /**
     * Notification chunks are appended here until the empty end marker arrives; their combined
     * size drives the progress percentage.
     */
    private ByteArrayOutputStream timestampsDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mBulkFFTTWFDataBuffer = new ByteArrayOutputStream();

    public ThresholdHighLowTrendsFFTCallback12(BluetoothGattStatusUpdate statusDelegate, BulkGattCallback.BulkGattProgressUpdate progressListener, LEPacket packet) {
        super(statusDelegate);
        this.mProgressListener = progressListener;
        this.packet = packet;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Only looks up the characteristics and queues the four single reads; it does not start
        // any read here.
        BluetoothGattService myService = mGatt.getService(IALERT_SERVICE_UUID);
        iAlertName = mGatt.getDevice().getName();
        isiAlertV3 = ScanScreenHelper.isiAlertV3(iAlertName);
        countersCharacteristic = myService.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = myService.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = myService.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = myService.getCharacteristic(THRESHOLD_LOW);
        timestampsCharacteristic = myService.getCharacteristic(TIMESTAMPS);
        vrmsCharacteristic = myService.getCharacteristic(VRMS);
        trendsCharacteristic = myService.getCharacteristic(TRENDS);
        alarmTrendsCharacteristic = myService.getCharacteristic(ALARM_TRENDS);
        // Each successful onCharacteristicRead removes its characteristic, so the bulk phase
        // begins after the fourth read is removed.
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if(characteristic.getUuid().equals(COUNTERS_UUID)) {
            // Only the first four bytes of the slice, device bytes 8 to 11, are decoded as a
            // big-endian int runtime; this value also becomes last_timestamp later.
            byte[] date_bytes    = Arrays.copyOfRange(characteristic.getValue(), 8, 21);
            mIAlertRuntime = ByteBuffer.wrap(date_bytes).getInt();
            result.runtime = mIAlertRuntime;
            // Reads are chained: counters, then high threshold, then low threshold, then open
            // space, because each read is started only from the previous read's callback.
            mGatt.readCharacteristic(thresHighCharacteristic);
        }else if(characteristic.getUuid().equals(THRESHOLD_HIGH)) {
            handleThresholdHigh(characteristic.getValue());
            mGatt.readCharacteristic(thresLowCharacteristic);
        } else if(characteristic.getUuid().equals(THRESHOLD_LOW)) {
            handleThresholdLow(characteristic.getValue());
            mGatt.readCharacteristic(openSpaceCharacteristic);
        } else if(characteristic.getUuid().equals(OPENSPACE)) {
            handleOpenSpaceCharacteristic(characteristic.getValue());
        }

        // An unmatched UUID is still removed here; this has no effect when the characteristic was
        // never in the list.
        remainingCharacteristics.remove(characteristic);
        if (remainingCharacteristics.size() == 0) {
            trendType = "TRENDS";
            handleTimestamps();
        }
    }

    private void handleTimestamps() {
        // Resumes from the newest timestamp stored for this device and trend type, so only newer
        // records are requested.
        first_timestamp = (int)dbHelper.getLastTimeStamp(iAlertName, trendType);
        // A stored value of 0 for alarm trends is raised to 1, so the requested range never starts
        // at zero.
        if (trendType.equals("ALARM_TRENDS") && first_timestamp == 0) {
            first_timestamp = 1;
        }
        last_timestamp = mIAlertRuntime;
        if ((isiAlertV3 == false) && trendType.equals("TRENDS")) {
            // Older devices assume one 18-byte trend record per 12 runtime units. For example,
            // first 100 and last 400 give 300 / 12 = 25 records, so 450 bytes.
            double recordsNumber = (last_timestamp - first_timestamp) / 12.0;
            trends_bytes  = (int) Math.floor(recordsNumber) * 18;
        }
        // V3 first fetches the timestamp list for trends. Alarm trends go straight to their
        // download on both device types.
        if (isiAlertV3) {
            if (trendType.equals("TRENDS")) {
                handleCharacteristic(timestampsCharacteristic);
            } else {
                startAlarmTrends();
            }
        } else if (trends_bytes != 0) {
            if (trendType.equals("TRENDS")) {
                handleCharacteristic(trendsCharacteristic);
            } else {
                startAlarmTrends();
            }
        } else {
            // Nothing to download for trends: the step records an empty trend list and re-enters
            // for alarm trends. For older devices trends_bytes stays 0 in that second pass, so it
            // reaches startAlarmTrends through this branch.
            offset = 100;
            notifyProgressListener();
            if (trendType.equals("TRENDS")) {
                result.trends = new ArrayList<TrendRecord>();
                trendType = "ALARM_TRENDS";
                handleTimestamps();
            } else {
                startAlarmTrends();
            }
        }
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Marks the connection as sending and reports it before the command write is scheduled.
        mStatus = ConnectionStatus.Sending;
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            // The hex text "ff21" becomes a single command byte 0x21 followed by the eight range
            // bytes; see hexIntToByteArray.
            startTimestampsDownload("ff21");
        } else if (characteristic.getUuid().equals(TRENDS)) {
            startTrends();
        } else if (characteristic.getUuid().equals(VRMS)) {
            startFFTDownload();
        }
    }

    private void startTimestampsDownload(final String hex) {
        Log.w(TAG, "Starting Trends' Timestamps");
        // Each command write runs 100 ms later on a new Timer thread. Notifications are enabled
        // before the write, so the streamed reply is delivered to onCharacteristicChanged.
        Timer hexTimer = new Timer();
        hexTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] bytes = hexIntToByteArray(hex);
                mGatt.setCharacteristicNotification(timestampsCharacteristic, true);
                timestampsCharacteristic.setValue(bytes);
                mGatt.writeCharacteristic(timestampsCharacteristic);
            }
        }, 100);
    }

    private void startTrends() {
        Log.w(TAG, "Starting Trends");
        Timer hexTimer = new Timer();
        hexTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The trend command is just the eight-byte range; for V3 the range has already
                // been narrowed to the first and last received timestamps.
                byte[] bytes = timestampsToByteArray();
                mGatt.setCharacteristicNotification(trendsCharacteristic, true);
                trendsCharacteristic.setValue(bytes);
                mGatt.writeCharacteristic(trendsCharacteristic);
            }
        }, 100);
    }

    private void startFFTDownload() {
        Log.w(TAG, "Starting FFT");
        Timer hexTimer = new Timer();
        hexTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                String command = getCommand(vrmsCharacteristic);
                byte[] bytes = intToByteArray(command);
                mGatt.setCharacteristicNotification(vrmsCharacteristic, true);
                vrmsCharacteristic.setValue(bytes);
                mGatt.writeCharacteristic(vrmsCharacteristic);
            }
        }, 100);
    }

    /**
     * Only VRMS has a command; any other characteristic yields an empty string.
     */
    public String getCommand(BluetoothGattCharacteristic characteristic) {
        String command = "";
        if (characteristic.getUuid().equals(VRMS)) {
            command = "249"; //ALL
        }
        return command;
    }

    /**
     * Same eight-byte range command as trends, but first_timestamp and last_timestamp now hold the
     * alarm-trend range set by handleTimestamps.
     */
    protected void startAlarmTrends() {
        Log.w(TAG, "Starting Alarm Trends");
        Timer hexTimer = new Timer();
        hexTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] bytes = timestampsToByteArray();
                alarmTrendsCharacteristic.setValue(bytes);
                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        }, 100);
     }

    public byte[] hexIntToByteArray(String hex) {
        // The value is cut to a short and then masked to its low byte. For example, "ff21" gives
        // 0xFF21, and the mask leaves 0x21, which becomes byte 0 of the nine-byte result.
        int intValue = (short)Integer.parseInt(hex, 16);
        byte[] bytes = new byte[9];
        byte b1 = (byte)(intValue & 0x00ff);
        bytes[0] = b1;
        byte[] timestampsArray = timestampsToByteArray();
        System.arraycopy(timestampsArray, 0, bytes, 1, timestampsArray.length);
        return bytes;
    }

    public byte[] timestampsToByteArray() {
        // ByteBuffer writes big-endian, so first_timestamp 1 gives 00 00 00 01, followed by the
        // four bytes of last_timestamp.
        byte b1 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[0];
        byte b2 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[1];
        byte b3 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[2];
        byte b4 = ByteBuffer.allocate(4).putInt(first_timestamp).array()[3];
        byte b5 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        byte b6 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        byte b7 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        byte b8 = ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];

        byte[] bytes = new byte[]{b1, b2, b3, b4, b5, b6, b7, b8};
        return bytes;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Progress is reported on every chunk before it is buffered, so the reported value trails
        // the data by one chunk.
        notifyProgressListener();

        mStatus = ConnectionStatus.Receiving;
        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            Log.w(TAG, "Trends' Timestamps Bulk Data:" + bytesToHex(characteristic.getValue()));
            handleTimestampsBulkData(characteristic.getValue());
        } else if (characteristic.getUuid().equals(TRENDS)) {
            Log.w(TAG, "Trends Bulk Data:" + bytesToHex(characteristic.getValue()));
            handleTrends(characteristic.getValue());
        } else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            // An empty notification is the end-of-transfer marker. Only then are notifications
            // turned off and the collected bytes parsed.
            if (characteristic.getValue().length > 0) {
                mStatus = ConnectionStatus.Receiving;
                mAlarmTrendsBuffer.write(characteristic.getValue(), 0 , characteristic.getValue().length);
                notifyProgressListener();
                Log.w(TAG, "Bulk Alarm Trends Data:" + bytesToHex(characteristic.getValue()));
            } else {
                Log.w(TAG, "Bulk Alarm Trends Data: Did finish transmission" + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                handleAlarmTrendsBulkData(mAlarmTrendsBuffer.toByteArray());
            }
        } else if(characteristic.getUuid().equals(VRMS)) {
            Log.w(TAG, "FFT/TWF Bulk Data:" + bytesToHex(characteristic.getValue()));
            handleFFTTWFBulkData(characteristic.getValue());
        }
    }

    public Integer getBulkDataSize() {
        if (isiAlertV3 == true) {
            // Expected total bytes for the percentage. 0xC004 is 49156, the FFT/TWF size split
            // below. Alarm trends have no known size, so 1.1 times the bytes received so far is
            // used, which keeps that part below 100 percent while it is streaming.
            return timestamp_trends_bytes + trends_bytes + (int)(mAlarmTrendsBuffer.size() * 1.1) + 0xC004;
        }
        return trends_bytes + (int)(mAlarmTrendsBuffer.size() * 1.1) + 0xC004;
    }

    protected void notifyProgressListener() {
        if (mProgressListener != null && getBulkDataSize() != null) {
            // For example, 24578 received bytes out of an expected 49156 gives a progress of 0.5,
            // reported as 50.
            double progress = ((timestampsDataBuffer.size() + mTrendsBuffer.size() + mAlarmTrendsBuffer.size() + mBulkFFTTWFDataBuffer.size()) * 1.0)/(getBulkDataSize());
            int percentage = (int)(progress * 100.0);
            mProgressListener.onProgressUpdate(percentage);
            if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                // Route listeners also get tenths of a percent, so 0.5 gives 500.
                int rawPercentage = (int)(progress * 1000.0);
                ((RouteDeviceProgressUpdate)mProgressListener).onSmoothProgressUpdate(rawPercentage);
            }
        }
    }

    /**
     * The device name and packet are attached so the stored record identifies its source.
     */
    private void handleThresholdHigh(byte[] rawThresholdHigh) {
        result.thresholdHigh = new ThresholdHighRecord(rawThresholdHigh);
        result.thresholdHigh.setDeviceName(iAlertName);
        result.thresholdHigh.setPacket(packet);
    }

    private void handleThresholdLow(byte[] rawThresholdLow) {
        result.thresholdLow = new ThresholdLowRecord(rawThresholdLow);
        result.thresholdLow.setDeviceName(iAlertName);
        result.thresholdLow.setPacket(packet);
    }

    private void handleOpenSpaceCharacteristic(byte[] rawOpenSpace) {
        SensorOpenSpace openSpace = new SensorOpenSpace();
        try {
            // If parsing throws, an empty SensorOpenSpace that still carries the raw bytes is
            // stored, so the result never loses the open-space block.
            SensorOpenSpace parsedOpenSpace = openSpace.deSerializeData(rawOpenSpace);
            parsedOpenSpace.setOpenSpaceBytes(rawOpenSpace);
            result.setOpenSpace(parsedOpenSpace);
        }catch (Exception e){
            e.printStackTrace();
            openSpace.setOpenSpaceBytes(rawOpenSpace);
            result.setOpenSpace(openSpace);
        }

    }

    /**
     * Buffers timestamp chunks until the empty end marker arrives, then decodes the buffer as
     * consecutive four-byte big-endian values.
     */
    public void handleTimestampsBulkData(byte[] data) {
        if (data.length > 0) {
            timestampsDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did get Trends' Timestamps");
            mGatt.setCharacteristicNotification(timestampsCharacteristic, false);
            final ArrayList<Integer> timestamps = new ArrayList<Integer>();
            byte[] timestampsArray = timestampsDataBuffer.toByteArray();
            for (int i = 0; i < timestampsArray.length; i += 4) {
                byte[] timestampData = Arrays.copyOfRange(timestampsArray, i, i + 4);
                //sensors return 0xFFFFFFFF (-1 decoded) for some timestamps sometimes
                int timestamp = ByteBuffer.wrap(timestampData).getInt();
                if (timestamp == -1) {
                    continue;
                }
                // Keeps only timestamps newer than the last stored one, so records already in the
                // database are not requested again.
                if (first_timestamp < timestamp) {
                    timestamps.add(timestamp);
                }
            }
            if (!timestamps.isEmpty()) {
                // Sizes come from the kept count: 3 timestamps give 54 trend bytes and 12
                // timestamp bytes.
                trends_bytes = timestamps.size() * 18;
                timestamp_trends_bytes = timestamps.size() * 4;
                notifyProgressListener();
                // Sorting makes the first and last entries the minimum and maximum, which become
                // the trend request range.
                Collections.sort(timestamps);
                first_timestamp = timestamps.get(0);
                last_timestamp = timestamps.get(timestamps.size() - 1);
                handleCharacteristic(trendsCharacteristic);
            } else {
                // With no new timestamps, both sizes drop to zero, trends are recorded as empty,
                // and the chain moves on to alarm trends.
                trends_bytes = 0;
                timestamp_trends_bytes = 0;
                offset = 100;
                notifyProgressListener();
                result.trends = new ArrayList<TrendRecord>();
                trendType = "ALARM_TRENDS";
                handleTimestamps();
            }
        }
    }

    /**
     * Buffers trend chunks until the end marker arrives, then parses them with the runtime so that
     * record times can be placed relative to it.
     */
    private void handleTrends(byte[] data) {
        if (data.length > 0) {
            mTrendsBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did get Trends");
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            ArrayList<TrendRecord> trendRecords = null;
            if (isiAlertV3 == true) {
                trendRecords = TrendsCallback.parseTrendsV3(mTrendsBuffer.toByteArray(),mIAlertRuntime);
            } else {
                trendRecords = TrendsCallback.parseTrends(mTrendsBuffer.toByteArray(),mIAlertRuntime);
            }
            result.trends = trendRecords;
            // The type must switch before handleTimestamps re-enters, or that call would fetch
            // trends again instead of alarm trends.
            trendType = "ALARM_TRENDS";
            result.trendsBytes = mTrendsBuffer.toByteArray();
            handleTimestamps();
        }
    }

    /**
     * Receives the complete buffered alarm-trend bytes, stores the parsed records and raw bytes,
     * then starts the FFT/TWF download.
     */
    private void handleAlarmTrendsBulkData(byte[] data) {
        ArrayList<TrendRecord> alarmTrendRecords = null;
        if (isiAlertV3 == true) {
            alarmTrendRecords = TrendsCallback.parseTrendsV3(data,mIAlertRuntime);
        } else {
            alarmTrendRecords = TrendsCallback.parseTrends(data,mIAlertRuntime);
        }
        result.alarmTrends = alarmTrendRecords;
        result.alTrendsBytes = data;
        handleCharacteristic(vrmsCharacteristic);
    }

    /**
     * Buffers FFT/TWF chunks until the end marker arrives; the final step builds the records and
     * ends the session by disconnecting.
     */
    private void handleFFTTWFBulkData(byte[] data) {
        if (data.length > 0) {
            mBulkFFTTWFDataBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did get FFT/TWFs");
            mGatt.setCharacteristicNotification(vrmsCharacteristic, false);
            byte[] rawBulkBytes = mBulkFFTTWFDataBuffer.toByteArray();
            // Layout assumed here: TWF uses bytes 0 to 24579, including the leading four bytes,
            // and FFT uses bytes 24580 to 49155. The FFT part gets the same four leading bytes
            // prepended, so both arrays are 24580 bytes long.
            byte[] rawDatesBytes = Arrays.copyOfRange(rawBulkBytes, 0, 4);
            byte[] rawTWFBytes = Arrays.copyOfRange(rawBulkBytes, 0, 24580);
            byte[] rawFFTBytes = Arrays.copyOfRange(rawBulkBytes, 24580, 49156);
            rawFFTBytes = concat(rawDatesBytes, rawFFTBytes);

            TWFRecord twfRecord = null;
            FFTRecord fftrecord = null;
            HashMap<String, Record> map = new HashMap<>();
            // Both records are built only when the FFT bytes pass validation. Each record is then
            // added to the map only if its own timestamp is valid.
            if (FFTRecord.isRecordValid(rawFFTBytes) == true) {
                Date receivedDate = new Date();
                if( ScanScreenHelper.isiAlertV3(iAlertName) ) {
                    twfRecord = new TWFRecordV3(rawTWFBytes,mIAlertRuntime, receivedDate);
                } else {
                    twfRecord = new TWFRecord(rawTWFBytes,mIAlertRuntime, receivedDate);
                }

                if(ScanScreenHelper.isiAlertV3(iAlertName)) {
                    fftrecord = new FFTRecordV3(rawFFTBytes,mIAlertRuntime, receivedDate);
                }else {
                    fftrecord = new FFTRecord(rawFFTBytes,mIAlertRuntime, receivedDate);
                }


                if (fftrecord.isTimestampValid()) {
                    map.put("FFT", fftrecord);
                }

                if (twfRecord.isTimestampValid()) {
                    map.put("TWF", twfRecord);
                }
            }
            // The map replaces any earlier one, even when it is empty.
            result.returnVal = map;
            disconnect();
        }
    }

    /**
     * Returns a new array with the bytes of a followed by the bytes of b; neither input is
     * modified.
     */
    public byte[] concat(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Disconnects, reports the new status, and only then delivers the completed result.
     */
    private void disconnect(){
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        dataCompletionHandler(result);

    }

    @Override
    public void completionHandler(Object o) {

    }

    /**
     * Hook that receives the completed result after disconnect; the base version ignores it.
     */
    protected void dataCompletionHandler(ThresholdHighLowTrendsFFTCallback12Result result){
        // Override in child class to utilize result.
    }

}
