/*
 * Reads a sensor's counters, high and low thresholds and open-space settings over Bluetooth LE,
 * then downloads trend records and alarm trend records in bulk, and hands the collected result to
 * completion hooks. Characteristic reads are chained: each read callback starts the next read, and
 * once the four tracked characteristics have been read, handleTimestamps starts the trends stage.
 * Bulk stages write a request carrying a start and end timestamp, collect notifications into a
 * buffer until an empty one arrives, then parse it. For devices that isiAlertV3 accepts, a
 * timestamps list is fetched first to narrow the trends window. The shared fields trendType,
 * first_timestamp, last_timestamp and trends_bytes carry the state from one stage to the next.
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
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A GATT callback that walks through the threshold reads, then trends, then alarm trends, and
 * disconnects when the alarm trends have been parsed.
 */
public class ThresholdHighLowTrendsCallback extends  GattCallback {

    //characteristic uuids
    private final static UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    /**
     * Characteristics sharing the same base UUID and differing only in the short code at the
     * front.
     */
    private final static UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID TIMESTAMPS = UUID.fromString("8c3bff20-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    //characteristic parsed data
    public ThresholdHighLowTrendsCallbackResult result = new ThresholdHighLowTrendsCallbackResult();

    //characteristics
    private BluetoothGattCharacteristic countersCharacteristic;
    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic thresLowCharacteristic;
    private BluetoothGattCharacteristic timestampsCharacteristic;
    private BluetoothGattCharacteristic trendsCharacteristic;
    private BluetoothGattCharacteristic alarmTrendsCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;

    /**
     * Expected trend payload size in bytes, at 18 bytes per record; it starts at 4096 records and
     * is replaced once the real record count is known, so progress uses it as a denominator.
     */
    private int trends_bytes = 4096*18;
    /**
     * Expected size of the timestamps list at 4 bytes per entry; it counts toward the progress
     * denominator only for V3 devices.
     */
    private int timestamp_trends_bytes = 4096*4;
    /**
     * Start of the requested window, taken from DBHelper for the current trend type.
     */
    private int first_timestamp;
    /**
     * End of the requested window, set from the runtime read from the counters characteristic or
     * narrowed to the newest received timestamp.
     */
    private int last_timestamp;
    /**
     * Extra bytes added to the progress denominator; it becomes 100 once a stage is found to have
     * no data.
     */
    private int offset = 0;

    /**
     * Characteristics still to be read before the bulk transfer starts; it is emptied as each read
     * completes.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<>();
    private ByteArrayOutputStream trendsTimestampsDataBuffer = new ByteArrayOutputStream();

    private ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
    protected LEPacket packet;
    private String iAlertName;
    private boolean isiAlertV3;
    /**
     * Either "TRENDS" or "ALARM_TRENDS"; it selects which bulk stage handleTimestamps starts.
     */
    private String trendType;

    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;

    @Override
    public UUID getCharacteristicUUID() {
        // Reports the counters characteristic, which is the first step in the read chain handled
        // in onCharacteristicRead.
        return COUNTERS_UUID;
    }

    /**
     * The packet is attached to both threshold records when they are parsed.
     */
    public ThresholdHighLowTrendsCallback(BluetoothGattStatusUpdate dataSource, BulkGattCallback.BulkGattProgressUpdate mProgressListener, LEPacket packet) {
        super(dataSource);
        this.mProgressListener = mProgressListener;
        this.packet = packet;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // The base class is called first, because mGatt is used right after this call.
        super.onServicesDiscovered(gatt, status);

        //get the iAlert service
        BluetoothGattService countersService = mGatt.getService(IALERT_SERVICE_UUID);

        iAlertName = mGatt.getDevice().getName();
        // The device name picks the protocol variant and is also the key used for timestamp
        // lookups in DBHelper.
        isiAlertV3 = ScanScreenHelper.isiAlertV3(iAlertName);

        //get the counters characteristic
        countersCharacteristic = countersService.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic  = countersService.getCharacteristic(OPENSPACE);
        /** thresholds **/
        thresHighCharacteristic = countersService.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = countersService.getCharacteristic(THRESHOLD_LOW);
        timestampsCharacteristic = countersService.getCharacteristic(TIMESTAMPS);
        trendsCharacteristic = countersService.getCharacteristic(TRENDS);
        alarmTrendsCharacteristic = countersService.getCharacteristic(ALARM_TRENDS);

        // Only these four are tracked; when all four have been removed in onCharacteristicRead,
        // the bulk stages begin.
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
        //check if read characteristic is counters then parse data
        if(characteristic.getUuid().equals(COUNTERS_UUID)){
            byte[] valueArray = characteristic.getValue();
            // Thirteen bytes from offset 8 are copied, but getInt reads only the first four, as a
            // big-endian int; this runtime becomes last_timestamp and is passed to the trend
            // parsers.
            byte[] runtimeArray = Arrays.copyOfRange(valueArray, 8, 8 + 13);
            mIAlertRuntime = ByteBuffer.wrap(runtimeArray).getInt();
            // Each branch starts the next read, giving the order counters, high, low, open space;
            // the open-space branch starts no further read.
            mGatt.readCharacteristic(thresHighCharacteristic);

        }else if (characteristic.getUuid().equals(THRESHOLD_HIGH)){
            handleThresholdHigh(characteristic.getValue());
            mGatt.readCharacteristic(thresLowCharacteristic);
        }else if (characteristic.getUuid().equals(THRESHOLD_LOW)){
            handleThresholdLow(characteristic.getValue());
            mGatt.readCharacteristic(openSpaceCharacteristic);
        }else if (characteristic.getUuid().equals(OPENSPACE)){
            handleOpenSpaceCharacteristic(characteristic.getValue());
        }

        // Removing a characteristic that is not in the list leaves the list unchanged, so
        // unrelated reads do not shorten the chain.
        remainingCharacteristics.remove(characteristic);

        if(remainingCharacteristics.size() == 0){

            // Trends always come before alarm trends; the alarm stage is reached by switching
            // trendType after trends finish or are skipped.
            trendType = "TRENDS";

            handleTimestamps();
        }
    }

    /**
     * Chooses the next bulk request from trendType, the device variant and trends_bytes.
     */
    private void handleTimestamps() {
        // A stored value of 0 for alarm trends is raised to 1, so the requested window starts at
        // 1.
        first_timestamp = (int) DBHelper.getInstance().getLastTimeStamp(iAlertName,trendType);
        if (trendType.equals("ALARM_TRENDS") && first_timestamp == 0) {
            first_timestamp = 1;
        }
        last_timestamp = mIAlertRuntime;

        if (!this.isiAlertV3 && trendType.equals("TRENDS")) {
            // Non-V3 devices store one 18-byte record per 12 time units, for example first 100 and
            // last 1300 give floor(1200/12)=100 records, so trends_bytes is 1800.
            trends_bytes = ((int)Math.floor((last_timestamp - first_timestamp) / 12.0)) * 18;
        }

        // bytes to timestamp request and trends to retrieve greater than zero
        if(!isiAlertV3 && trends_bytes != 0 ){
            /* if data retrieve is in trends */
            if (trendType.equals("TRENDS")) {
                handleCharacteristic(trendsCharacteristic);
            } else {
                startAlarmTrends();
            }
        }
        else if (!isiAlertV3 && trends_bytes == 0) {
            // With nothing to fetch, trends are recorded as an empty list and the method calls
            // itself again with ALARM_TRENDS; trends_bytes is only recomputed for TRENDS, so that
            // second call goes straight to startAlarmTrends.
            offset = 100;
            notifyProgressListener();
            if (trendType.equals("TRENDS")) {
                result.trends = new ArrayList<>();
                trendType = "ALARM_TRENDS";
                handleTimestamps();
            } else {
                startAlarmTrends();
            }
        } else {
            if (trendType.equals("TRENDS")) {
                // V3 devices first request the list of stored timestamps; handleTimestampsBulkData
                // then narrows the window and asks for trends.
                handleCharacteristic(timestampsCharacteristic);
            } else {
                startAlarmTrends();
            }
        }
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic charac) {
        // The write is delayed 100 ms on a timer thread and runs once.
        Timer timer = new Timer ();
        TimerTask hourlyTask = new TimerTask () {
            @Override
            public void run () {
                mStatus = ConnectionStatus.Sending;
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");

                byte[] value;
                if (charac.getUuid().equals(TIMESTAMPS)) {
                    Log.w(TAG,"Starting Trends' Timestamps");
                    // The timestamps command is one byte followed by the 8 timestamp bytes; other
                    // characteristics get only the 8 timestamp bytes.
                    value = hexIntToByteArray(getCommand(charac));
                } else{
                    Log.w(TAG,"Starting Trends");
                    value = timestampsToByteArray();
                }

                // Notifications are turned on before the request is written, because the reply
                // arrives as notifications handled in onCharacteristicChanged.
                mGatt.setCharacteristicNotification(charac, true);


                charac.setValue(value);
                mGatt.writeCharacteristic(charac);
            }
        };
        timer.schedule(hourlyTask, 100);
    }

    /**
     * Requests alarm trends for the current first_timestamp to last_timestamp window, after the
     * same 100 ms delay as handleCharacteristic.
     */
    protected void startAlarmTrends() {
        Log.w(TAG,"Starting Alarm Trends");
        Timer timer = new Timer ();
        TimerTask hourlyTask = new TimerTask () {
            @Override
            public void run () {
                byte[] value = timestampsToByteArray();

                alarmTrendsCharacteristic.setValue(value);

                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        };
        timer.schedule(hourlyTask, 100);
    }

    /**
     * Returns "ff21" for the timestamps characteristic and an empty string for any other.
     */
    public String getCommand(BluetoothGattCharacteristic charac){
        String command = "";
        if (charac.getUuid().equals(TIMESTAMPS)){
            command = "ff21";
        }
        return command;
    }

    private byte[] hexIntToByteArray(String hexInt) {
        // "ff21" parses to 0xFF21; only its low byte, 0x21, is kept as the command byte.
        short value = (short)Integer.parseInt(hexInt, 16);
        // command byte followed by the two 4-byte timestamps
        byte[] valueArray = new byte[8+1];
        valueArray[0] = (byte)(value & 0xFF);

        byte[] timestamps = timestampsToByteArray();

        System.arraycopy(timestamps,0,valueArray,1,timestamps.length);

        return valueArray;
    }

    /**
     * Packs first_timestamp then last_timestamp as big-endian 4-byte ints, for example first 1 and
     * last 300 give 00 00 00 01 00 00 01 2C.
     */
    private byte[] timestampsToByteArray() {

        byte[] valueArray = new byte[8];
        valueArray[0] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[0];
        valueArray[1] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[1];
        valueArray[2] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[2];
        valueArray[3] = ByteBuffer.allocate(4).putInt(first_timestamp).array()[3];

        valueArray[4] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[0];
        valueArray[5] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[1];
        valueArray[6] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[2];
        valueArray[7] = ByteBuffer.allocate(4).putInt(last_timestamp).array()[3];



        return  valueArray;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            // A non-empty notification is a chunk to append; an empty one marks the end of the
            // transfer.
            if (characteristic.getValue().length > 0) {
                mStatus = ConnectionStatus.Receiving;
                trendsTimestampsDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                Log.w(TAG,"Bulk Trends' Timestamps Data:" + bytesToHex(characteristic.getValue()));
            }
            else{
                Log.w(TAG, "Bulk Trends' Timestamps Data: Did finish transmission" +bytesToHex(characteristic.getValue()));
                // Notifications are turned off before parsing, because the same characteristic is
                // not used again in this session.
                mGatt.setCharacteristicNotification(characteristic, false);
                handleTimestampsBulkData(trendsTimestampsDataBuffer.toByteArray());
            }
        }
        else if (characteristic.getUuid().equals(TRENDS)) {
            if (characteristic.getValue().length > 0) {
                mStatus = ConnectionStatus.Receiving;
                mTrendsBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                Log.w(TAG,"Bulk Trends Data:" + bytesToHex(characteristic.getValue()));
            }
            else{
                Log.w(TAG, "Bulk Trends Data: Did finish transmission" +bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                handleTrendsBulkData(mTrendsBuffer.toByteArray());
            }
        }
        else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            if (characteristic.getValue().length > 0) {
                mStatus = ConnectionStatus.Receiving;
                mAlarmTrendsBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                notifyProgressListener();
                Log.w(TAG,"Bulk Alarm Trends Data:" + bytesToHex(characteristic.getValue()));
            }
            else{
                Log.w(TAG, "Bulk Alarm Trends Data: Did finish transmission" +bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                handleAlarmTrendsBulkData(mAlarmTrendsBuffer.toByteArray());
            }
        }
    }

    /**
     * Returns the expected total bytes used for progress; the size of the alarm trends is not
     * known in advance, so 1.1 times the bytes received so far is used, which keeps that part
     * below 100 percent while data is still arriving.
     */
    public Integer getBulkDataSize() {
        if (!isiAlertV3) {
            return trends_bytes + (int)(mAlarmTrendsBuffer.size()*1.1) + offset;
        } else {
            return timestamp_trends_bytes + trends_bytes + (int)(mAlarmTrendsBuffer.size()*1.1) + offset;
        }
    }

    protected void notifyProgressListener() {
        if(mProgressListener != null && getBulkDataSize() != null) {
            // Percent of bytes received across all three buffers, for example 900 received against
            // an expected 1800 gives 50, and 500 for the per-mille smooth update.
            int progress = (int)((trendsTimestampsDataBuffer.size() + mTrendsBuffer.size() + mAlarmTrendsBuffer.size()) * 1. / getBulkDataSize() * 100);

            mProgressListener.onProgressUpdate(progress);

            if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                ((RouteDeviceProgressUpdate) mProgressListener).onSmoothProgressUpdate((int) ((trendsTimestampsDataBuffer.size() + mTrendsBuffer.size() + mAlarmTrendsBuffer.size()) * 1.0 / getBulkDataSize() * 1000));
            }
        }
    }

    @Override
    public void completionHandler(Object o) {}

    private void handleThresholdHigh(byte[] value) {
        result.thresholdHigh = new ThresholdHighRecord(value);
        result.thresholdHigh.setDeviceName(iAlertName);
        result.thresholdHigh.setPacket(packet);
    }

    private void handleThresholdLow(byte[] value) {
        result.thresholdLow = new ThresholdLowRecord(value);
        result.thresholdLow.setDeviceName(iAlertName);
        result.thresholdLow.setPacket(packet);
    }

    private void handleOpenSpaceCharacteristic(byte[] value){
        SensorOpenSpace openSpace = new SensorOpenSpace();
        try {
            // If parsing throws, a new unparsed object carrying only the raw bytes is stored, so
            // the result always has an open-space entry after this read.
            SensorOpenSpace parsedOpenSpace = openSpace.deSerializeData(value);
            parsedOpenSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(parsedOpenSpace);
        } catch (Exception e) {
            e.printStackTrace();
            openSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(openSpace);
        }
    }

    /**
     * Splits the list into big-endian 4-byte timestamps; a final group shorter than four bytes is
     * zero-padded by copyOfRange.
     */
    public void handleTimestampsBulkData(byte[] value) {
        ArrayList<Integer> timestamps = new ArrayList<Integer>();

        int i = 0;
        while (i < value.length) {
            int timestamp = ByteBuffer.wrap(Arrays.copyOfRange(value, i,i + 4)).getInt();
            // Entries equal to -1 (all bytes 0xFF) and entries not newer than first_timestamp are
            // skipped, for example with first 60 and values 50, 120, 80 only 120 and 80 are kept.
            if (timestamp != -1 && first_timestamp < timestamp) {
                timestamps.add(timestamp);
            }
            i = i+4;
        }

        if (!timestamps.isEmpty()) {
            // Expected sizes are reset to the actual count, so two kept timestamps give 36 trend
            // bytes and 8 timestamp bytes.
            trends_bytes = timestamps.size() * 18;
            timestamp_trends_bytes = timestamps.size() * 4;

            notifyProgressListener();

            // Sorting makes the first and last entries the oldest and newest, which become the
            // window sent in the trends request.
            Collections.sort(timestamps);

            first_timestamp = timestamps.get(0);
            last_timestamp = timestamps.get(timestamps.size()-1);

            handleCharacteristic(trendsCharacteristic);
        } else {
            trends_bytes = 0;
            timestamp_trends_bytes = 0;

            // No new timestamps means trends are skipped; the offset keeps the progress
            // denominator above zero.
            offset = 100;

            notifyProgressListener();

            result.trends = new ArrayList<>();
            trendType = "ALARM_TRENDS";

            // no new timestamps: continue with the alarm trends
            handleTimestamps();
        }
    }

    private void handleTrendsBulkData(byte[] value) {
        ArrayList<TrendRecord> parsedData;

        // The parser is chosen by device variant and also receives the runtime read from the
        // counters characteristic.
        if (isiAlertV3) {
            parsedData = TrendsCallback.parseTrendsV3(value, mIAlertRuntime);
        } else {
            parsedData = TrendsCallback.parseTrends(value, mIAlertRuntime);
        }
        result.trends = parsedData;
        trendType = "ALARM_TRENDS";

        // Check data completeness
        if(value.length % 18 == 0){
            result.trendsBytes = value;
        }

        // Switching trendType before this call makes handleTimestamps start the alarm trends
        // stage.
        handleTimestamps();
    }

    private void handleAlarmTrendsBulkData(byte[] value) {
        ArrayList<TrendRecord> parsedData;
        if (isiAlertV3) {
            parsedData = TrendsCallback.parseTrendsV3(value, mIAlertRuntime);
        } else {
            parsedData = TrendsCallback.parseTrends(value, mIAlertRuntime);
        }
        result.alarmTrends = parsedData;

        // Check data completeness
        if(value.length % 18 == 0){
            result.alTrendsBytes = value;
        }

        // The alarm trends are the last stage, so the session ends here.
        disconnect();
    }

    private void disconnect() {
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

        // The status is updated and broadcast before the result is handed to the hooks, so
        // listeners see the disconnect first.
        dataCompletionHandler(result);
        completionHandler(result.getTrends());
    }
    /**
     * Hook that does nothing here and receives the full result at the end of the session.
     */
    protected void dataCompletionHandler(ThresholdHighLowTrendsCallbackResult result) {}

    /*******************************************
     * Classes
     *******************************************/
    public class ThresholdHighLowTrendsCallbackResult {
        private SensorOpenSpace openSpace;
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;

        private byte[] trendsBytes;
        private byte[] alTrendsBytes;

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
         * Reads the outer callback's current trends_bytes, which changes during the transfer,
         * rather than a value stored in this result.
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
         * Null unless the trends payload held whole 18-byte records.
         */
        public byte[] getTrendBytes() {return  trendsBytes;}

        public byte[] getAlTrendsBytes() {return  alTrendsBytes;}
    }
}
