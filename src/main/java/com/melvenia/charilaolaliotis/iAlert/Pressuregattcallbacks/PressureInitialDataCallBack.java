/*
 * Reads a pressure sensor's part number, four thresholds, acquisition rate and trend timestamps
 * one GATT read at a time, then asks the sensor for its stored trend records and collects them
 * from notifications. handleCharacteristic looks up the characteristics and starts the read chain,
 * and each branch of onCharacteristicRead stores one value in the shared result and issues the
 * next read. After the last timestamp, completionHandler gets the result and handleTimestamps
 * writes a time range to the trends characteristic. Notifications then build up in mTrendsBuffer
 * until an end marker or empty packet arrives, after which the records are parsed, the link is
 * dropped and trendsCompletionHandler gets the same result object.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThreshold;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class PressureInitialDataCallBack extends PressureGattCallback {

    /**
     * Holds everything gathered in one session; the outer class writes the private fields
     * directly, so each getter returns whatever has been read so far, which is null or zero before
     * the matching read (thresholds and trends start as empty objects).
     */
    public class PressureInitialDataCallBackResult {
        private String deviceName;
        private ITTPressureSensor.ITTPressureSensorType pressureSensorType;
        private PressureSensorThresholds thresholds;
        private int acquisitionRate;
        private byte[] acquisitionRateBytes;
        private int current_timestamp;
        private int alarm_current_timestamp;
        private byte[] trendsBytes;
        private ArrayList<PressureTrendRecord> trends;

        private PressureInitialDataCallBackResult(String deviceName) {
            this.deviceName = deviceName;
            this.thresholds = new PressureSensorThresholds();
            this.trends = new ArrayList<>();
        }

        public PressureSensorThresholds getThresholds() { return this.thresholds; }

        public ITTPressureSensor.ITTPressureSensorType getPressureSensorType() {
            return pressureSensorType;
        }

        /**
         * Also passes the device name and type to the thresholds; the read chain sets this before
         * any threshold value arrives.
         */
        public void setPressureSensorType(ITTPressureSensor.ITTPressureSensorType pressureSensorType) {
            this.pressureSensorType = pressureSensorType;
            this.thresholds.setDeviceNameAndLimits(this.deviceName, pressureSensorType);
        }

        public int getAcquisitionRate() { return acquisitionRate; }

        public byte[] getAcquisitionRateBytes() { return acquisitionRateBytes; }

        public int getCurrent_timestamp(){
            return current_timestamp;
        }

        public int getAlarm_current_timestamp(){
            return alarm_current_timestamp;
        }

        public ArrayList<PressureTrendRecord> getTrends() { return trends; }

        public byte[] getTrendsBytes() { return trendsBytes; }
    }

    /**
     * One result object, filled across the whole session and handed to both completion hooks.
     */
    private PressureInitialDataCallBackResult result;
    private String deviceName;


    /**
     * Looked up once in handleCharacteristic; a lookup can return null when the service lacks that
     * characteristic, and only alarmTrendsTimestampCharacteristic is checked for that.
     */
    private BluetoothGattCharacteristic thresAlarmHighCharacteristic;
    private BluetoothGattCharacteristic thresWarningHighCharacteristic;
    private BluetoothGattCharacteristic thresWarningLowCharacteristic;
    private BluetoothGattCharacteristic thresAlarmLowCharacteristic;
    private BluetoothGattCharacteristic pressureTypeCharacteristic;
    private BluetoothGattCharacteristic acquisitionRateCharacteristic;
    private BluetoothGattCharacteristic trendsTimestampCharacteristic;
    private BluetoothGattCharacteristic alarmTrendsTimestampCharacteristic;
    private BluetoothGattCharacteristic trendsCharacteristic;

    public PressureInitialDataCallBack(GattCallback.BluetoothGattStatusUpdate statusDelegate, String deviceName) {
        super(statusDelegate);
        this.result = new PressureInitialDataCallBackResult(deviceName);
        this.deviceName = deviceName;
    }

    @Override
    public UUID getCharacteristicUUID() {
        // Discovery of the alarm-high threshold characteristic is what starts this session.
        return PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID;
    }

    /**
     * Gets the remaining characteristics from the two services, then starts with the part number
     * read rather than the alarm-high value it was given, so the sensor type is stored before any
     * threshold.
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
        alarmTrendsTimestampCharacteristic = iAlertService3.getCharacteristic(PRESSURE_TIME_ALARM_RCV_CBUUID);
        this.trendsCharacteristic = iAlertService3.getCharacteristic(PRESSURE_TRENDS_RCV_CBUUID);
        mGatt.readCharacteristic(pressureTypeCharacteristic);
    }

    /**
     * Each branch stores one value and only then issues the next read, because Android's
     * BluetoothGatt runs one pending operation at a time; the order is part number, alarm high,
     * warning high, warning low, alarm low, acquisition rate, timestamp, then alarm timestamp.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(PRESSURE_PART_NO_CBUUID)) {
            result.setPressureSensorType(ITTPressureSensor.ITTPressureSensorType.pressureSensorTypeWithData(characteristic.getValue()));
            mGatt.readCharacteristic(thresAlarmHighCharacteristic);
        } else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID)) {
            result.thresholds.setAlarmHigh(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.alarmHigh), deviceName);
            mGatt.readCharacteristic(thresWarningHighCharacteristic);
        } else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID)) {
            result.thresholds.setWarningHigh(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.warningHigh), deviceName);
            mGatt.readCharacteristic(thresWarningLowCharacteristic);
        } else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_WARNING_LOW_CBUUID)) {
            result.thresholds.setWarningLow(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.warningLow), deviceName);
            mGatt.readCharacteristic(thresAlarmLowCharacteristic);
        } else if (characteristic.getUuid().equals(PRESSURE_THRESHOLD_ALARM_LOW_CBUUID)) {
            result.thresholds.setAlarmLow(PressureSensorThreshold.thresholdWithData(characteristic.getValue(), PressureSensorThreshold.ThresholdType.alarmLow), deviceName);
            mGatt.readCharacteristic(acquisitionRateCharacteristic);
        } else if (characteristic.getUuid().equals(PRESSURE_ACQUISITION_RATE_RW_CBUUID)) {
            // Two little-endian bytes read as an unsigned value, so 3C 00 gives 60; the raw bytes
            // are kept as well.
            result.acquisitionRate = (int)ParserHelper.parseLittleEndian16BitUInt(characteristic.getValue());
            result.acquisitionRateBytes = characteristic.getValue();
            mGatt.readCharacteristic(trendsTimestampCharacteristic);
        } else if (characteristic.getUuid().equals(PRESSURE_TIME_RCV_CBUUID)){
            // Only bytes 4 to 7 hold the timestamp, read little-endian: 10 00 00 00 there gives
            // 16.
            byte[] timesByte = Arrays.copyOfRange(characteristic.getValue(),4,8);
            result.current_timestamp = (int)ParserHelper.parseLittleEndian32BitUInt(timesByte);
            //not every pressure sensor device has alarm trends
            if(alarmTrendsTimestampCharacteristic != null){
                mGatt.readCharacteristic(alarmTrendsTimestampCharacteristic);
            }
            else {
                // completionHandler runs before the trends exchange, so at this point the result
                // still has an empty trends list.
                completionHandler(result);
                handleTimestamps();
            }

        }else if (characteristic.getUuid().equals(PRESSURE_TIME_ALARM_RCV_CBUUID)){
            byte[] timesByte = Arrays.copyOfRange(characteristic.getValue(),4,8);
            result.alarm_current_timestamp = (int)ParserHelper.parseLittleEndian32BitUInt(timesByte);
            completionHandler(result);
            handleTimestamps();
        }
    }

    private int first_timestamp;
    private int last_timestamp;

    //send timestamps to get notified with trends
    private void handleTimestamps(){
        // Requests records starting from the newest trend timestamp already stored locally;
        // last_timestamp of -1 goes out as FF FF FF FF.
        first_timestamp = (int)DBHelper.getInstance().getLastPressureTimeStamp(this.devicename, "TRENDS");
        last_timestamp = -1;
        startTrends();
    }

    /**
     * Sets the 8-byte range as the value, enables local notifications for trends, then writes; the
     * replies arrive through onCharacteristicChanged.
     */
    private void startTrends() {
        Log.w(TAG, "Starting Trends");
        byte[] stamps = this.timestampsToByteArray();
        trendsCharacteristic.setValue(stamps);
        this.mGatt.setCharacteristicNotification(trendsCharacteristic, true);
        this.mGatt.writeCharacteristic(trendsCharacteristic);
    }

    /**
     * First timestamp, then last, each as four little-endian bytes: first 256 and last -1 give 00
     * 01 00 00 FF FF FF FF.
     */
    private byte[] timestampsToByteArray(){
        byte[] firstStamp = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(first_timestamp).array();
        byte[] stampBuffer = new byte[]{
                firstStamp[0], firstStamp[1], firstStamp[2], firstStamp[3],
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(last_timestamp).array()[0],
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(last_timestamp).array()[1],
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(last_timestamp).array()[2],
                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(last_timestamp).array()[3]
        };
        return stampBuffer;
    }

    /**
     * Collects every trend payload, the final one included, until handleTrends parses it.
     */
    private ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();

    /**
     * A non-empty packet that is not an end marker is appended; an empty packet or a marker ends
     * the stream. Example: two 20-byte packets and then a 9-byte marker give 49 buffered bytes, of
     * which the first 40 are parsed. trendsBytes is set only when parsing yields at least one
     * record.
     */
    private void handleTrends(byte[] data) {
        if (data.length > 0 && ! isEOF(data)) {
            mTrendsBuffer.write(data,0, data.length);
            Log.w(TAG, "Trends Data: " + bytesToHex(data));
        } else {
            mTrendsBuffer.write(data,0, data.length);
            Log.w(TAG, "Did get Trends");
            this.mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            final byte[] completeData =  mTrendsBuffer.toByteArray();
            // Drops the last 9 bytes (the marker length) before parsing when the stream ended with
            // a marker. With exactly 9 bytes, an empty range is parsed.
            int markerLength = data.length > 0 ? 9 : 0;
            if (completeData.length >= markerLength) {
                byte[] trendsRecordsData = Arrays.copyOfRange(completeData, 0, completeData.length - markerLength);
                result.trends = PressureTrendRecord.parseData(trendsRecordsData, result.current_timestamp);
                if (! result.trends.isEmpty()) {
                    result.trendsBytes = trendsRecordsData;
                }
            }
            // disconnect also fires trendsCompletionHandler, so that hook sees the parsed trends.
            disconnect();
        }
    }

    /**
     * Packets shorter than 9 bytes never match, and a 9-byte packet is compared whole. A longer
     * packet is compared only at bytes 9 to 17, with copyOfRange padding zeros when it is shorter
     * than 18, so lengths 10 to 17 never match.
     */
    private boolean isEOF(byte[] data) {
        byte[] EOF = new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
        if (data.length < 9) return false;
        data = data.length != 9 ? Arrays.copyOfRange(data,9,18) : data;
        return Arrays.equals(EOF, data);
    }

    /**
     * Drops the link, marks this callback Disconnected and notifies the status delegate before
     * handing over the finished result.
     */
    private void disconnect() {
        this.mGatt.disconnect();
        this.setmStatus(GattCallback.ConnectionStatus.Disconnected);
        this.mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        trendsCompletionHandler(this.result);
    }

    /**
     * Both hooks do nothing here; subclasses override them to receive the result after the
     * timestamps and again after the trends.
     */
    @Override
    public void completionHandler(Object result) {};
    protected void trendsCompletionHandler(PressureInitialDataCallBackResult result) {};

    /**
     * The superclass runs first, and only trends notifications are routed to handleTrends.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic.getUuid().equals(PRESSURE_TRENDS_RCV_CBUUID)) handleTrends(characteristic.getValue());
    }

}
