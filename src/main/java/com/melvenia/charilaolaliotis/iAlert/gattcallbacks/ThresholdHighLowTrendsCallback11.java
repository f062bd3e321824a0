/*
 * Reads a device's configuration over Bluetooth LE and then downloads two streams of trend data,
 * gathering everything into one result object. After service discovery the callback chains reads:
 * counters, then threshold high, then threshold low, then open space. Each read's handler issues
 * the next read. When all four have been read, it writes a start command to the trends
 * characteristic and buffers the notifications. An empty notification ends that stream, parses it
 * and starts the alarm-trends stream the same way. The end of that second stream disconnects and
 * hands the filled result to dataCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses override dataCompletionHandler to receive the result. An instance runs one download
 * sequence, because both buffers and the remaining-read list are filled but never cleared.
 */
public class ThresholdHighLowTrendsCallback11 extends GattCallback {
    private ThresholdHighLowTrendsCallback11Result result = new ThresholdHighLowTrendsCallback11Result();
    /**
     * Holds the characteristics whose read is still pending. When it becomes empty, the
     * configuration phase ends and the trends download starts.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    private BluetoothGattCharacteristic countersCharacteristic, thresHighCharacteristic, thresLowCharacteristic, trendsCharacteristic, alarmTrendsCharacteristic, openSpaceCharacteristic;
    private String iAlertName;
    /**
     * Collects the raw bytes of every non-empty trends notification in order of arrival, until the
     * empty end-of-stream notification triggers parsing.
     */
    private ByteArrayOutputStream mTrendsBuffer;
    private ByteArrayOutputStream mAlarmTrendsBuffer;
    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;
    protected LEPacket packet;

    private static final UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    public ThresholdHighLowTrendsCallback11(BluetoothGattStatusUpdate statusDelegate, BulkGattCallback.BulkGattProgressUpdate listener, LEPacket packet) {
        super(statusDelegate);
        this.mProgressListener = listener;
        this.packet = packet;
        mTrendsBuffer = new ByteArrayOutputStream();
        mAlarmTrendsBuffer = new ByteArrayOutputStream();
    }

    @Override
    public UUID getCharacteristicUUID(){
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // Each characteristic is looked up once here and kept in fields, so the read and notify
        // handlers can chain to the next one without another lookup.
        BluetoothGattService iAlertService = mGatt.getService(IALERT_SERVICE_UUID);
        iAlertName = mGatt.getDevice().getName();

        countersCharacteristic = iAlertService.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = iAlertService.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = iAlertService.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = iAlertService.getCharacteristic(THRESHOLD_LOW);
        trendsCharacteristic = iAlertService.getCharacteristic(TRENDS);
        alarmTrendsCharacteristic = iAlertService.getCharacteristic(ALARM_TRENDS);

        // These four entries must match the four branches of onCharacteristicRead. An entry that
        // is never read would keep the list non-empty, and the trends download would never start.
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            // Takes bytes 8 to 20 of the counters value, but getInt reads only the first four of
            // them, big-endian. For example, bytes 8 to 11 of 00 00 01 00 give a runtime of 256.
            // That runtime is later passed to the trend parser.
            mIAlertRuntime = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(), 8, 21)).getInt();
            // Each read is issued only from the previous read's callback, so a single GATT read is
            // outstanding at a time.
            mGatt.readCharacteristic(thresHighCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_HIGH)) {
            handleThresholdHigh(characteristic.getValue());
            mGatt.readCharacteristic(thresLowCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
            handleThresholdLow(characteristic.getValue());
            mGatt.readCharacteristic(openSpaceCharacteristic);
        } else if (characteristic.getUuid().equals(OPENSPACE)) {
            handleOpenSpaceCharacteristic(characteristic.getValue());
        }

        // Removing a characteristic that is not in the list has no effect. Unrelated reads
        // therefore cannot end the configuration phase early.
        remainingCharacteristics.remove(characteristic);
        if (remainingCharacteristics.size() == 0) {
            handleCharacteristic(trendsCharacteristic);
        }
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.w(TAG, "Starting Trends");
        // The write runs 100 ms later on the Timer's own background thread rather than on the
        // callback thread that called this method.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The status is set to Sending before the write, and it becomes Receiving once the
                // first non-empty notification arrives.
                mStatus = ConnectionStatus.Sending;
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
                byte[] byteCommand = intToByteArray(getCommand(characteristic));
                characteristic.setValue(byteCommand);
                // Notifications are enabled before the command is written, so data the device
                // sends in reply to the write can reach onCharacteristicChanged.
                mGatt.setCharacteristicNotification(characteristic, true);
                mGatt.writeCharacteristic(characteristic);
            }

        }, 100);
    }

    /**
     * Maps a characteristic to the command text written to it: "1" for trends, and an empty string
     * for any other characteristic.
     */
    public String getCommand(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(TRENDS)){
            return "1";
        } else {
            return "";
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Only the trends and alarm-trends notifications are routed into this class's buffers.
        // Other characteristics are passed to the superclass only.
        if (characteristic.getUuid().equals(TRENDS)) {
            handleTrends(characteristic.getValue());
        } else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            handleAlarmTrends(characteristic.getValue());
        }
    }

    protected void handleTrends(byte[] bytes) {
        // A notification with a non-empty payload is a data chunk. A zero-length payload marks the
        // end of the stream.
        if (bytes.length > 0){
            notifyProgressListener();
            mStatus = ConnectionStatus.Receiving;
            mTrendsBuffer.write(bytes, 0, bytes.length);
            Log.w(TAG, "Bulk Trends Data: " + bytesToHex(bytes));
        } else {
            Log.w(TAG, "Bulk Trends Data: Did finish transmission " + bytesToHex(bytes));
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            // The whole buffer is parsed at once, using the runtime taken from the counters read.
            ArrayList<TrendRecord> trends = TrendsCallback.parseTrends(mTrendsBuffer.toByteArray(), mIAlertRuntime);
            result.setTrends(trends);
            // The raw bytes are stored only when their total length is a whole number of 18-byte
            // records. Otherwise getTrendBytes stays null while the parsed trends are still set.
            if (mTrendsBuffer.toByteArray().length % 18 == 0){
                result.setTrendsBytes(mTrendsBuffer.toByteArray());
            }

            // The alarm-trends download starts only after the trends stream has ended and its
            // notifications are disabled.
            startAlarmTrends();
        }
    }

    /**
     * Sends the alarm-trends start command, "1", after the same 100 ms delay as the trends
     * command. It reuses the fields that onServicesDiscovered set.
     */
    private void startAlarmTrends() {
        Log.w(TAG, "Starting Alarm Trends");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] byteCommand = intToByteArray("1");
                alarmTrendsCharacteristic.setValue(byteCommand);
                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }

        }, 100);
    }

    private void handleAlarmTrends(byte[] bytes) {
        if (bytes.length > 0){
            notifyProgressListener();
            mStatus = ConnectionStatus.Receiving;
            mAlarmTrendsBuffer.write(bytes, 0, bytes.length);
            Log.w(TAG, "Bulk Alarm Trends Data:" + bytesToHex(bytes));
        } else {
            Log.w(TAG, "Bulk Alarm Trends Data: Did finish transmission" + bytesToHex(bytes));
            mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, false);
            // Alarm trends are parsed with the same parser and runtime as the trends, and the same
            // 18-byte rule decides whether their raw bytes are kept.
            ArrayList<TrendRecord> alarmTrends = TrendsCallback.parseTrends(mAlarmTrendsBuffer.toByteArray(), mIAlertRuntime);
            result.setAlarmTrends(alarmTrends);
            if (mAlarmTrendsBuffer.toByteArray().length % 18 == 0){
                result.setAlTrendsBytes(mAlarmTrendsBuffer.toByteArray());
            }

            // Ending the alarm-trends stream is the last step of the sequence. It disconnects and
            // delivers the result.
            disconnect();
        }
    }

    /**
     * Estimates the total transfer as the alarm-trends bytes received so far, times 1.1, plus a
     * fixed 256 * 108 = 27648. For example, with no alarm-trends data the total is 27648.
     */
    public Integer getBulkDataSize() {
        return (int) (mAlarmTrendsBuffer.size() * 1.1) + 256 * 108;
    }

    protected void notifyProgressListener() {
        if (mProgressListener != null) {
            if (getBulkDataSize() != null) {
                // Progress is the received bytes of both buffers as a percentage of the estimate.
                // For example, 13824 trend bytes and no alarm-trend bytes give 13824 / 27648 * 100
                // = 50.
                int progress = (int) (((mTrendsBuffer.size() + mAlarmTrendsBuffer.size()) * 1.0) / getBulkDataSize() * 100);
                mProgressListener.onProgressUpdate(progress);
                // A RouteDeviceProgressUpdate listener also receives a value scaled by 1000
                // instead of 100. The same 50 % case gives 500.
                if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                    int smooth = (int) (((mTrendsBuffer.size() + mAlarmTrendsBuffer.size()) * 1.0) / getBulkDataSize() * 1000);
                    ((RouteDeviceProgressUpdate)mProgressListener).onSmoothProgressUpdate(smooth);
                }
            }
        }
    }

    /**
     * Requests the GATT disconnect and reports Disconnected to the status delegate before passing
     * the result on.
     */
    public void disconnect() {
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

        // The result handed over here contains whatever was set; a field whose handler never ran
        // stays null.
        dataCompletionHandler(this.result);
    }

    private void handleThresholdHigh(byte[] value) {
        result.setThresholdHigh(new ThresholdHighRecord(value));
        result.getThresholdHigh().setDeviceName(iAlertName);
        result.getThresholdHigh().setPacket(packet);
    }

    private void handleThresholdLow(byte[] value) {
        result.setThresholdLow(new ThresholdLowRecord(value));
        result.getThresholdLow().setDeviceName(iAlertName);
        result.getThresholdLow().setPacket(packet);
    }

    /**
     * Stores the open-space data even when it cannot be deserialized.
     */
    private void handleOpenSpaceCharacteristic(byte[] value) {
        SensorOpenSpace sensorOpenSpace = new SensorOpenSpace();
        try {
            SensorOpenSpace sensor = sensorOpenSpace.deSerializeData(value);
            sensor.setOpenSpaceBytes(value);
            result.setOpenSpace(sensor);
        } catch (Exception e) {
            e.printStackTrace();
            sensorOpenSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(sensorOpenSpace);
        }

    }

    /**
     * Called once, from disconnect, after both trend streams are parsed. The default does nothing.
     */
    protected void dataCompletionHandler(ThresholdHighLowTrendsCallback11Result result) {
        // Override to get notified when we get all data from threshold high/low and trends characteristics
    }


    /**
     * Left empty: this callback reports its data through dataCompletionHandler instead.
     */
    @Override
    public void completionHandler(Object result) {

    }

    /**
     * An inner, non-static class, so each result belongs to the callback instance that created it.
     * Its fields are filled step by step as reads and streams finish.
     */
    public class ThresholdHighLowTrendsCallback11Result {
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;
        private SensorOpenSpace openSpace;
        /**
         * The raw stream bytes are kept only when their length is a multiple of 18; otherwise
         * these fields stay null.
         */
        private byte[] trendsBytes;
        private byte[] alTrendsBytes;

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

        public ArrayList<TrendRecord> getAlarmTrends() {
            return alarmTrends;
        }

        public void setAlarmTrends(ArrayList<TrendRecord> alarmTrends) {
            this.alarmTrends = alarmTrends;
        }

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace openSpace) {
            this.openSpace = openSpace;
        }

        public byte[] getTrendBytes() {
            return trendsBytes;
        }

        public byte[] getAlTrendsBytes() {
            return alTrendsBytes;
        }

        public void setTrendsBytes(byte[] trendsBytes) {
            this.trendsBytes = trendsBytes;
        }

        public void setAlTrendsBytes(byte[] alTrendsBytes) {
            this.alTrendsBytes = alTrendsBytes;
        }
    }

}
