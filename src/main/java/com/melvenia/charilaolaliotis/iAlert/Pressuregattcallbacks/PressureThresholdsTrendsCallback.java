/*
 * Reads a pressure sensor's part number, four thresholds, acquisition rate and clock over GATT,
 * then downloads the trend log recorded since the last stored trend timestamp. Each read is issued
 * from the completion of the previous one in onCharacteristicRead, so only one GATT request is
 * pending at a time, and the last read hands off to handleTimestamps. The trend request is an
 * 8-byte write whose reply arrives as notification chunks collected in mTrendsBuffer, while
 * getBulkDataSize and notifyProgressListener turn the buffer size into a progress percentage. Both
 * the download and the no-download path end in disconnect, which passes the shared result object
 * to trendsCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThreshold;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BulkGattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class PressureThresholdsTrendsCallback extends PressureGattCallback {

    // Local variables
    private String deviceName;
    /**
     * Upper bound on the requested trend length; 73728 bytes is 8192 records of 9 bytes each.
     */
    private static int max_trends_bytes = 73728;
    /**
     * Receives percent updates; when null, no progress is reported.
     */
    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;


    // CBUUID
    private BluetoothGattCharacteristic thresAlarmHighCharacteristic, thresWarningHighCharacteristic, thresWarningLowCharacteristic, thresAlarmLowCharacteristic,
            pressureTypeCharacteristic, acquisitionRateCharacteristic,
            trendsCharacteristic, trendsTimestampCharacteristic;

    // Result
    private PressureThresholdsTrendsCallbackResult result;

    /**
     * The result and the trend buffer are created up front, because notifyProgressListener reads
     * the buffer size even on the path that never requests trends.
     */
    public PressureThresholdsTrendsCallback(GattCallback.BluetoothGattStatusUpdate delegate, BulkGattCallback.BulkGattProgressUpdate mProgressListener, String deviceName) {
        super(delegate);
        result = new PressureThresholdsTrendsCallbackResult(deviceName);
        this.deviceName = deviceName;
        mTrendsBuffer = new ByteArrayOutputStream();
        this.mProgressListener = mProgressListener;
    }

    /**
     * Empty hook called from disconnect with the filled result; a subclass overrides it to receive
     * the thresholds and trends.
     */
    protected void trendsCompletionHandler(PressureThresholdsTrendsCallbackResult trendsCallbackResult) {}

    /**
     * Left empty; the result is delivered through trendsCompletionHandler instead.
     */
    @Override
    public void completionHandler(Object result) {}

    /**
     * handleCharacteristic stores the characteristic it receives as the alarm-high threshold, so
     * this UUID has to stay the alarm-high one.
     */
    @Override
    public UUID getCharacteristicUUID() {
        return PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID;
    }

    /**
     * Looks up the remaining characteristics, the part number on iAlertService2 and the rest on
     * iAlertService3, then starts the read chain with the part number.
     */
    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        thresAlarmHighCharacteristic = characteristic;
        thresWarningHighCharacteristic = iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID);
        thresWarningLowCharacteristic = iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_WARNING_LOW_CBUUID);
        thresAlarmLowCharacteristic = iAlertService3.getCharacteristic(PRESSURE_THRESHOLD_ALARM_LOW_CBUUID);
        pressureTypeCharacteristic = iAlertService2.getCharacteristic(PRESSURE_PART_NO_CBUUID);
        acquisitionRateCharacteristic = iAlertService3.getCharacteristic(PRESSURE_ACQUISITION_RATE_RW_CBUUID);
        trendsTimestampCharacteristic = iAlertService3.getCharacteristic(PRESSURE_TIME_RCV_CBUUID);
        trendsCharacteristic = iAlertService3.getCharacteristic(PRESSURE_TRENDS_RCV_CBUUID);
        mGatt.readCharacteristic(pressureTypeCharacteristic);
    }

    @Override
    // Characteristic Read
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {
        // The part number is read first so that setPressureSensorType gives the thresholds object
        // the device name and limits before any threshold value is stored.
        if (characteristic.getUuid().equals(PRESSURE_PART_NO_CBUUID)) {
            result.setPressureSensorType(ITTPressureSensor.ITTPressureSensorType.pressureSensorTypeWithData(characteristic.getValue()));
            mGatt.readCharacteristic(thresAlarmHighCharacteristic);
        }
        else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID)) {
            result.thresholds.setAlarmHigh(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.alarmHigh), deviceName);
            mGatt.readCharacteristic(thresWarningHighCharacteristic);
        }
        else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID)) {
            result.thresholds.setWarningHigh(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.warningHigh), deviceName);
            mGatt.readCharacteristic(thresWarningLowCharacteristic);
        }
        else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_WARNING_LOW_CBUUID)) {
            result.thresholds.setWarningLow(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.warningLow), deviceName);
            mGatt.readCharacteristic(thresAlarmLowCharacteristic);
        }
        else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_ALARM_LOW_CBUUID)) {
            result.thresholds.setAlarmLow(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.alarmLow), deviceName);
            mGatt.readCharacteristic(acquisitionRateCharacteristic);
        }
        else if (characteristic.getUuid().equals(PRESSURE_ACQUISITION_RATE_RW_CBUUID)) {
            // Little-endian unsigned 16-bit value, with the raw bytes kept as well;
            // handleTimestamps later divides the elapsed time by it.
            result.acquisitionRate = ParserHelper.parseLittleEndian16BitUInt(characteristic.getValue());
            result.acquisitionRateBytes = characteristic.getValue();
            mGatt.readCharacteristic(trendsTimestampCharacteristic);
        }
        else if (characteristic.getUuid().equals(PRESSURE_TIME_RCV_CBUUID)) {
            // Bytes 4 to 7 hold the device's current time, read as a little-endian unsigned 32-bit
            // value and narrowed to int.
            byte[] alarm_current_timestamp = Arrays.copyOfRange(characteristic.getValue(), 4, 8);
            result.current_timestamp = (int)ParserHelper.parseLittleEndian32BitUInt(alarm_current_timestamp);

            // Last read of the chain; handleTimestamps decides whether a trend download follows.
            handleTimestamps();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only notifications on the trends characteristic are handled here; any other
        // characteristic goes only to the superclass.
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data;
        if (characteristic.getUuid().equals(PRESSURE_TRENDS_RCV_CBUUID)) {
            data = characteristic.getValue();
            handleTrends(data);
        }
    }



    // Local variables
    private int last_timestamp;
    /**
     * Start of the requested range, taken from the last trend timestamp stored for this device.
     */
    private int first_timestamp;
    /**
     * Expected trend byte count and the base for progress; 0 means nothing is downloaded.
     */
    private int trends_bytes;
    /**
     * Accumulates every notification chunk, the final one included.
     */
    private ByteArrayOutputStream mTrendsBuffer;

    // Local methods
    private void handleTimestamps() {
        // Using the last stored trend timestamp as the start means only records newer than it are
        // requested.
        first_timestamp = (int) DBHelper.getInstance().getLastPressureTimeStamp(devicename, "TRENDS");
        // -1 is sent as the end of the range and is written as four 0xFF bytes by
        // timestampsToByteArray.
        last_timestamp = -1;
        // When the lookup returns -1, nothing is downloaded: progress is reported against the
        // minimum size of 1, the result keeps no trend bytes, and the session ends.
        if(first_timestamp == -1){
            trends_bytes = 0;
            notifyProgressListener();
            result.trendsBytes = null;
            result.trends_bytes = 0;
            disconnect();
        }else{
            // Each record is 9 bytes and one is taken per acquisition interval, and the integer
            // division already truncates. For example, current 10000, first 9000 and rate 10 give
            // 100 records, which is 900 bytes.
            trends_bytes = (int)Math.floor((result.current_timestamp - first_timestamp)/result.acquisitionRate)*9;
            // A larger gap is still capped here, so progress is reported against max_trends_bytes.
            trends_bytes = Math.min(trends_bytes, max_trends_bytes);
            result.trends_bytes = trends_bytes;
            startTrends();
        }
    }

    private void startTrends() {
        Log.w(TAG, "Starting Trends");
        // Status moves to Sending before the request is written.
        mStatus = GattCallback.ConnectionStatus.Sending;
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        byte[] trendValue = timestampsToByteArray();
        trendsCharacteristic.setValue(trendValue);
        // Notifications are enabled before the write so that the chunks of the reply reach
        // onCharacteristicChanged.
        mGatt.setCharacteristicNotification(trendsCharacteristic, true);
        mGatt.writeCharacteristic(trendsCharacteristic);
    }

    /**
     * Builds the 8-byte request as first_timestamp and then last_timestamp, each little-endian;
     * first 256 and last -1 give 00 01 00 00 FF FF FF FF.
     */
    private byte[] timestampsToByteArray() {
        byte[] firstTimestampByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(first_timestamp).array();
        byte[] lastTimestampByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(last_timestamp).array();

        byte[] result = new byte[]{firstTimestampByteArray[0], firstTimestampByteArray[1], firstTimestampByteArray[2], firstTimestampByteArray[3],
                lastTimestampByteArray[0], lastTimestampByteArray[1], lastTimestampByteArray[2], lastTimestampByteArray[3]};

        return result;
    }

    /**
     * Holds everything read in one session. The enclosing callback fills the private fields
     * directly, and consumers read them through the getters once trendsCompletionHandler is
     * called.
     */
    public class PressureThresholdsTrendsCallbackResult {

        private PressureSensorThresholds thresholds;
        private String deviceName;

        private ITTPressureSensor.ITTPressureSensorType pressureSensorType;
        private int acquisitionRate;
        private byte[] acquisitionRateBytes;
        private int current_timestamp;
        private int alarm_current_timestamp;
        private int trends_bytes;
        private ArrayList<PressureTrendRecord> trends;

        private byte[] trendsBytes;

        /**
         * Private, so only the enclosing callback creates results; thresholds and trends start
         * empty rather than null.
         */
        private PressureThresholdsTrendsCallbackResult(String deviceName) {
            this.deviceName = deviceName;
            this.thresholds = new PressureSensorThresholds();
            this.trends = new ArrayList<>();
            this.trends_bytes = 0;
        }

        public PressureSensorThresholds getThresholds() {
            return thresholds;
        }

        public ITTPressureSensor.ITTPressureSensorType getPressureSensorType() {
            return pressureSensorType;
        }

        /**
         * Also hands the device name and sensor type to the thresholds, which is why the part
         * number is read before any threshold.
         */
        public void setPressureSensorType(ITTPressureSensor.ITTPressureSensorType pressureSensorType) {
            this.pressureSensorType = pressureSensorType;
            this.thresholds.setDeviceNameAndLimits(deviceName,pressureSensorType);
        }

        public int getAcquisitionRate() {
            return acquisitionRate;
        }

        public byte[] getAcquisitionRateBytes() {
            return acquisitionRateBytes;
        }

        public int getCurrent_timestamp() {
            return current_timestamp;
        }

        public int getAlarm_current_timestamp() {
            return alarm_current_timestamp;
        }

        public ArrayList<PressureTrendRecord> getTrends() {
            return trends;
        }

        /**
         * Stays null unless a non-empty trend log has been parsed.
         */
        public byte[] getTrendsBytes() {
            return trendsBytes;
        }
        public int getTrends_bytes() {
            return trends_bytes;
        }
    }

    /**
     * Returns the divisor for progress, raised near the end so the percentage stays below 100
     * while data is still arriving. With no expected bytes it returns 1; while more than 10% is
     * still missing it returns trends_bytes unchanged.
     */
    public Integer getBulkDataSize() {
        int size;
        if (trends_bytes == 0) {
            size = 1;
        }
        else {
            int sign = 0;
            int constant = 0;

            // Fraction still missing; it turns negative once more bytes have arrived than
            // expected.
            double progress = (trends_bytes - mTrendsBuffer.size()) * 1.0 / (trends_bytes * 1.0);

            // Near the end the target is raised: with 1000 expected and 950 received, progress
            // becomes -0.05 and constant 95, so size is 1000 - 50 + 95 = 1045 and progress reads
            // 90%.
            if(progress >= 0.0 && progress <= 0.1) {
                sign = -1;
                constant = (int) (mTrendsBuffer.size()*1.0*0.1);
                progress = progress * sign;
            }
            else if(progress < 0.0){
                sign = 1;
                constant = (int) (mTrendsBuffer.size()*1.0*0.1);
                progress = Math.abs(progress);
            }
            else {
                progress = 0.0;
            }

            size = trends_bytes + (int) (trends_bytes * progress) + constant;
        }
        // Computed only for the log line.
        int progr1 = (int) (mTrendsBuffer.size() * 1.0 / size * 100.0);
        Log.d("Pressure bulk data", String.valueOf(progr1));
        return size;
    }

    /**
     * Reports percent to any listener, and per-mille to a RouteDeviceProgressUpdate for a smoother
     * display. It runs after every chunk and also on the path with no download.
     */
    protected void notifyProgressListener() {
        if (mProgressListener != null && getBulkDataSize() != null) {
            // Operations with integers do not give the correct result
            mProgressListener.onProgressUpdate((int) (mTrendsBuffer.size() * 1.0 / getBulkDataSize() * 100.0));
            if(mProgressListener instanceof RouteDeviceProgressUpdate){
                ((RouteDeviceProgressUpdate) mProgressListener).onSmoothProgressUpdate((int) (mTrendsBuffer.size() * 1.0 / getBulkDataSize() * 1000.0));
            }
        }
    }
    // Handling Trends
    private void handleTrends(byte[] data) {
        // An empty chunk or the end marker finishes the transfer. That final chunk is still
        // buffered, so the 9 marker bytes, when present, are trimmed before parsing.
        if (data.length > 0 && !isEOF(data)) {
            // An intermediate chunk is appended whole and reported as progress.
            mStatus = GattCallback.ConnectionStatus.Receiving;
            mTrendsBuffer.write(data, 0, data.length);
            notifyProgressListener();
            Log.w(TAG, "Trends Data: " + bytesToHex(data));
        } else {
            mStatus = GattCallback.ConnectionStatus.Receiving;
            mTrendsBuffer.write(data, 0, data.length);
            notifyProgressListener();
            Log.w(TAG, "Did get Trends");
            // Notifications are turned off before parsing so that no further chunk is appended.
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            byte[] trendsData = mTrendsBuffer.toByteArray();
            // A buffer of 8 bytes or fewer is not parsed, which leaves trends empty and
            // trendsBytes null.
            if(trendsData.length > 8){
                trendsData = Arrays.copyOfRange(trendsData, 0, trendsData.length - (data.length > 0 ? 9 : 0));
                // Records are parsed with the device's current time as the reference.
                result.trends = PressureTrendRecord.parseData(trendsData, result.current_timestamp);

                if (!result.trends.isEmpty()) {
                    result.trendsBytes = trendsData; }
            }
            // Ends the session whether or not anything was parsed, which also delivers the result.
            disconnect();
        }
    }

    /**
     * The end marker is nine 0xFF bytes. A chunk shorter than 9 bytes is not the marker. A 9-byte
     * chunk is compared whole. Any longer chunk is compared on bytes 9..17.
     */
    private boolean isEOF(byte[] data) {
        if (data.length < 9) {
            return false;
        }
        if (data.length != 9) {
            data = Arrays.copyOfRange(data, 9, 18);
        }
        byte[] eofData = {(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff,(byte) 0xff};
        return Arrays.equals(eofData, data);
    }

    /**
     * Disconnects, marks the status Disconnected and notifies the delegate, and only then hands
     * the result to trendsCompletionHandler.
     */
    private void disconnect() {
        mGatt.disconnect();
        setmStatus(GattCallback.ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        trendsCompletionHandler(result);
    }
}
