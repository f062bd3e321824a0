/*
 * Downloads data from a device over GATT in stages, each started by notifications. Once VRMS
 * arrives, a running device is sent an FFT request on GENERIC_W and the session closes when that
 * write completes. A stopped device may go on to trends and then alarm trends. For trends, V3
 * devices first stream a timestamp list on TIMESTAMPS that sets the window and the size estimate,
 * while other devices estimate the size from the runtime. Each stage gathers notification chunks
 * into a buffer until an empty notification ends it, trendType ("TRENDS" then "ALARM_TRENDS")
 * picks what handleTimestamps starts next, and every chunk refreshes a progress estimate built
 * from the buffer sizes and getBulkDataSize.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RouteNewFFTAndTrendsCallback12 extends InitialDataCallBack12 {

    private static final UUID TIMESTAMPS = UUID.fromString("8C3BFF20-D143-40B5-85D2-86DDA1E2CB28");
    protected static final UUID GENERIC_W = UUID.fromString("8C3BFF06-D143-40B5-85D2-86DDA1E2CB28");


    /**
     * Expected size of the V3 timestamp list, read only in the V3 branch of getBulkDataSize;
     * handleTimestampsBulkData replaces the initial value with four bytes per kept timestamp, or
     * with zero.
     */
    private int timestamp_trends_bytes = 0x4000;
    /**
     * When false, a stopped device skips both trend stages and disconnects right after VRMS.
     */
    private boolean downloadTrendsWithFFT;

    private BluetoothGattCharacteristic timestampsCharacteristic;
    protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;
    /**
     * Collects TIMESTAMPS notification chunks; it is never cleared, so its size stays in the
     * progress numerator for the rest of the download.
     */
    private ByteArrayOutputStream timestampsDataBuffer;

    /**
     * Extra weight in the progress denominator, set to 100 when a trend stage turns out to have
     * nothing to fetch.
     */
    private int offset = 0;
    protected BluetoothGattCharacteristic requestShortFFTCharacteristic;
    /**
     * Set once in onServicesDiscovered from the device name; selects the timestamp-first path and
     * the V3 trend parser.
     */
    private boolean isiAlertV3;

    public RouteNewFFTAndTrendsCallback12(BluetoothGattStatusUpdate mStatusDelegate, BulkGattCallback.BulkGattProgressUpdate mProgressListener, boolean downloadTrendsWithFFT, LEPacket result) {
        super(mStatusDelegate, result);
        this.mProgressListener = mProgressListener;
        this.timestampsDataBuffer = new ByteArrayOutputStream();
        this.downloadTrendsWithFFT = downloadTrendsWithFFT;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        super.onServicesDiscovered(gatt, status);

        isiAlertV3 = ScanScreenHelper.isiAlertV3(iAlertName);

        BluetoothGattService iAlertService = mGatt.getService(IALERT_SERVICE_UUID);
        // getCharacteristic returns null when the service lacks a characteristic, so these fields
        // stay null on such a device.
        timestampsCharacteristic = iAlertService.getCharacteristic(TIMESTAMPS);
        requestShortFFTCharacteristic = iAlertService.getCharacteristic(GENERIC_W);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // The superclass handles its own characteristics first; this override only adds the
        // TIMESTAMPS stream.
        super.onCharacteristicChanged(gatt, characteristic);
        UUID characteristicUuid = characteristic.getUuid();

        if (characteristicUuid.equals(TIMESTAMPS)) {

            if (characteristic.getValue().length > 0) { // Timestamps' data is being transmitted

                mStatus = ConnectionStatus.Receiving;
                timestampsDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);

                notifyProgressListener();
                Log.w(TAG, "Bulk Trends' Timestamps Data: " + bytesToHex(characteristic.getValue()));

            } else { // Timestamps' data finished being transmitted

                Log.w(TAG, "Bulk Trends' Timestamps Data: " + "Did finish transmission " + bytesToHex(characteristic.getValue()));

                // Stops further TIMESTAMPS notifications, then parses everything gathered so far
                // in one pass.
                mGatt.setCharacteristicNotification(characteristic, false);
                handleTimestampsBulkData(timestampsDataBuffer.toByteArray());
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        super.onCharacteristicWrite(gatt, characteristic, status);
        // Only the FFT request write ends the session here: success hands the filled result to the
        // completion handler, failure passes null, and either way the link is dropped.
        if (characteristic.equals(requestShortFFTCharacteristic)) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                mStatus = ConnectionStatus.WaitingToClose;
                this.completionHandler(this.result);
            } else {
                this.completionHandler(null);
            }

            mGatt.disconnect();
        }
    }

    @Override
    protected void handleVRMS(byte[] characteristicValue) {

        // A non-empty value is one more VRMS chunk; the empty value marks the end and triggers
        // parsing of the whole buffer.
        if (characteristicValue.length > 0) {

            this.mVRMSBuffer.write(characteristicValue, 0, characteristicValue.length);

            Log.w(TAG, "VRMS DATA:" + bytesToHex(characteristicValue));

        } else {
            Log.w(TAG, "Did get VRMS");
            mGatt.setCharacteristicNotification(vrmsCharacteristic, false);
            // The running flag parsed here decides the branch below.
            VrmsRecord vrms = VrmsRecord.parseVRMS(this.mVRMSBuffer.toByteArray());
            result.setVrms(vrms);
            result.setRunning(vrms.isRunning());

            mStatus = ConnectionStatus.WaitingToClose;
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS");

            if (!result.isRunning()) { // NOT Running device. Continue to download Trends data.

                if (this.downloadTrendsWithFFT){ // Download trends only if requested.
                    this.trendType = "TRENDS";
                    handleTimestamps();

                } else {
                    // With trends skipped, a size of 1 keeps getBulkDataSize at least 1, so the
                    // division in notifyProgressListener has a nonzero divisor; empty trend lists
                    // are stored before disconnecting.
                    this.trends_bytes = 1;
                    notifyProgressListener();
                    result.setTrends(new ArrayList<TrendRecord>());
                    result.setAlarmTrends(new ArrayList<TrendRecord>());
                    disconnect();
                }


            } else { // Running device

                // A running device gets no trend download; the session completes in
                // onCharacteristicWrite once the FFT request write returns.
                requestFFT(requestShortFFTCharacteristic);

            }
        }
    }

    /**
     * Starts the stage named by trendType, with a window from the last stored timestamp for this
     * device and type up to the current runtime. For ALARM_TRENDS every branch ends in
     * startAlarmTrends. For TRENDS, V3 devices fetch the timestamp list first, and other devices
     * start trends directly. When there is nothing to fetch, they store an empty list and call
     * this method again for alarm trends, so it recurses at most once.
     */
    @Override
    protected void handleTimestamps() {
        // If this is an iAlert v3 device download the timestamps first
        // Else download the normal way

        this.first_timestamp = (int) dbHelper.getLastTimeStamp(iAlertName, this.trendType);

        // A stored alarm timestamp of 0 is replaced by 1.
        if (this.trendType.equals("ALARM_TRENDS") && this.first_timestamp == 0){
            this.first_timestamp = 1;
        }

        last_timestamp = mIAlertRuntime;

        if (!isiAlertV3 && this.trendType.equals("TRENDS")) {
            // Counts one 18-byte record per 12 units between the window ends; e.g. first 0 and
            // runtime 125 give floor(10.41) = 10 records, 180 bytes. It is computed only for
            // TRENDS, so a re-entry for ALARM_TRENDS keeps the trends value.
            this.trends_bytes = (int) (Math.floor((this.last_timestamp - this.first_timestamp)/12.0)) * 18;
        }

        if (!isiAlertV3 && this.trends_bytes != 0){

            if (this.trendType.equals("TRENDS")){
                startTrends();
            } else {
                startAlarmTrends();
            }

        } else if (!isiAlertV3 && this.trends_bytes == 0) {

            offset = 100; // Show some progress in UI

            notifyProgressListener();

            if (this.trendType.equals("TRENDS")) {
                result.setTrends(new ArrayList<TrendRecord>());
                this.trendType = "ALARM_TRENDS";
                // The re-entry runs with trends_bytes still 0, so it takes this branch again and
                // reaches startAlarmTrends.
                handleTimestamps();
            } else {
                startAlarmTrends();
            }

        } else {
            if (this.trendType.equals("TRENDS")){
                    // V3 trends take two steps: the timestamp list first, then
                    // handleTimestampsBulkData starts the trends themselves.
                    startTimestamps("ff21");
            } else {
                startAlarmTrends();
            }
        }
    }

    /**
     * Bulk download Timestamps buffer via the TIMESTAMPS characteristic
     * @param command The command to be written to the TIMESTAMPS characteristic
     */
    private void startTimestamps(final String command){

        Log.w(TAG, "Starting Trends' Timestamps");

        // The command is written on a timer thread 100 ms later rather than inside the current
        // callback; each call creates a new Timer.
        Timer t = new Timer();
        TimerTask startTimestampsWithoutDelay = new TimerTask() {
            @Override
            public void run() {
                mStatus = ConnectionStatus.Sending;
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");

                byte[] value = hexIntToByteArray(command);
                timestampsCharacteristic.setValue(value);
                // Enabling notifications before the command write lets the reply chunks arrive in
                // onCharacteristicChanged.
                mGatt.setCharacteristicNotification(timestampsCharacteristic, true);
                mGatt.writeCharacteristic(timestampsCharacteristic);
            }
        };
        t.schedule(startTimestampsWithoutDelay, 100);
    }


    /**
     * Update a command's characteristic value with its unmodifiable part and the latest timestamp
     * @param command The characteristic's command's hex value as string
     * @return A byte array with the characteristic's command
     */
    @Override
    public byte[] hexIntToByteArray(String command) {

        // Builds a 9-byte command. The low byte of the parsed hex value goes first, so "12ab"
        // gives 0xAB with the high byte dropped. The bytes from timestampsToByteArray are copied
        // from index 1; more than eight would make arraycopy throw, and unused trailing bytes stay
        // 0. Non-hex text makes parseInt throw NumberFormatException.
        Integer x = Integer.parseInt(command, 16);
        short s = x.shortValue();
        byte[] value = new byte[9];

        byte timestampBytes[];

        value[0] = (byte) ((s) & 0xFF);

        timestampBytes = timestampsToByteArray();

        System.arraycopy(timestampBytes, 0, value, 1, timestampBytes.length);

        return value;
    }

    /**
     * Request FFT data
     * @param characteristic GENERIC_W characteristic
     */
    public void requestFFT(BluetoothGattCharacteristic characteristic) {

        // Any characteristic other than GENERIC_W is ignored and nothing is written.
        if (characteristic.getUuid().equals(GENERIC_W)) {
            mStatus = ConnectionStatus.Sending;
            // The command text comes from getFFTCommand, so a subclass changes the request by
            // overriding that method.
            characteristic.setValue(intToByteArray(this.getFFTCommand()));
            mGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Returns the command that requests the FFT data.
     *
     * @return The FFT command as string.
     */
    protected String getFFTCommand(){
        return "248"; // Short FFT command
    }

    private void handleTimestampsBulkData(byte[] timestampsBulkData){

        ArrayList<Integer> timestamps = new ArrayList<Integer>();

        // Reads the buffer as consecutive 4-byte big-endian integers, the ByteBuffer default
        // order.
        for (int i = 0; i < timestampsBulkData.length; i = i + 4) {

            int ts = ByteBuffer.wrap(Arrays.copyOfRange(timestampsBulkData, i, i + 4)).getInt();

            // Drops 0xFFFFFFFF entries (-1 as a signed int) and any timestamp at or before
            // first_timestamp, the last one stored for this device.
            if (ts != 0xFFFFFFFF &&
                this.first_timestamp < ts){

                timestamps.add(ts);
            }
        }

        if (!timestamps.isEmpty()) { // Fetch all trends

            // Each kept timestamp counts as 18 expected trend bytes and 4 timestamp bytes; e.g. 10
            // timestamps give 180 and 40.
            this.trends_bytes = timestamps.size() * 18;
            this.timestamp_trends_bytes = timestamps.size() * 4;

            notifyProgressListener();

            // Sorting lets the first and last entries bound the window, whatever order the device
            // sent them in.
            Collections.sort(timestamps);

            this.first_timestamp = timestamps.get(0);
            this.last_timestamp = timestamps.get(timestamps.size() - 1);

            startTrends();

        } else { // Trends Timestamps buffer was empty

            // Nothing to fetch: both estimates drop to 0, offset keeps the bar moving, and an
            // empty trends list is stored before moving on to alarm trends.
            this.trends_bytes = 0;
            this.timestamp_trends_bytes = 0;

            offset = 100;
            notifyProgressListener();

            result.setTrends(new ArrayList<TrendRecord>());
            this.trendType = "ALARM_TRENDS";
            handleTimestamps();
        }
    }

    /**
     * Collects trend chunks until an empty value arrives. It then parses the whole buffer with the
     * parser for the device version and stores both the records and the raw bytes. Finally it
     * moves on to alarm trends through handleTimestamps.
     */
    @Override
    protected void handleTrends(byte[] characteristicValue) {

        if (characteristicValue.length > 0) {

            this.mTrendsBuffer.write(characteristicValue, 0, characteristicValue.length);

            notifyProgressListener();

        } else {
            Log.w(TAG, "Did get Trends");
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);

            notifyProgressListener();

            ArrayList<TrendRecord> trends;

            if (this.isiAlertV3){
                trends = TrendsCallback.parseTrendsV3(this.mTrendsBuffer.toByteArray(), mIAlertRuntime.intValue());
            } else {
                trends = TrendsCallback.parseTrends(this.mTrendsBuffer.toByteArray(), mIAlertRuntime.intValue());
            }

            result.setTrends(trends);

            this.trendType = "ALARM_TRENDS";
            result.setTrendsBytes(this.mTrendsBuffer.toByteArray());
            handleTimestamps();

        }
    }

    /**
     * Writes the timestamp window bytes to the alarm trends characteristic after 100 ms on a timer
     * thread, enabling notifications first so handleAlarmTrends receives the chunks.
     */
    @Override
    protected void startAlarmTrends() {

        Log.w(TAG, "Starting Alarm Trends");

        Timer t = new Timer();
        TimerTask startTrendsWithoutDelay = new TimerTask() {
            @Override
            public void run() {

                byte[] value = timestampsToByteArray();
                alarmTrendsCharacteristic.setValue(value);
                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        };
        t.schedule(startTrendsWithoutDelay, 100);

    }

    /**
     * Last stage: the same gathering and parsing as handleTrends, but the results go to the alarm
     * fields and the session ends with disconnect().
     */
    @Override
    protected void handleAlarmTrends(byte[] characteristicValue) {

        if (characteristicValue.length > 0) {

            this.mAlarmTrendsBuffer.write(characteristicValue, 0, characteristicValue.length);

            notifyProgressListener();

        } else {

            Log.w(TAG, "Did get Alarm Trends");
            mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, false);

            notifyProgressListener();

            ArrayList<TrendRecord> trends;

            if (this.isiAlertV3){
                trends = TrendsCallback.parseTrendsV3(this.mAlarmTrendsBuffer.toByteArray(), mIAlertRuntime.intValue());
            } else {
                trends = TrendsCallback.parseTrends(this.mAlarmTrendsBuffer.toByteArray(), mIAlertRuntime.intValue());
            }

            result.setAlarmTrends(trends);
            result.setAlTrendsBytes(this.mAlarmTrendsBuffer.toByteArray());

            disconnect();

        }
    }

    /**
     * Estimated total bytes for the progress ratio: the trend estimate, plus received alarm bytes
     * counted 10% high, plus offset, and for V3 also the timestamp list estimate. E.g. non-V3 with
     * 180 trend bytes, 200 alarm bytes received and offset 0 gives 180 + 220 = 400.
     */
    public Integer getBulkDataSize(){

        if (!isiAlertV3){
            return (this.trends_bytes + (int) (this.mAlarmTrendsBuffer.size() * 1.1) + offset);
        } else {
            return (this.timestamp_trends_bytes + this.trends_bytes + (int) (this.mAlarmTrendsBuffer.size() * 1.1) + offset);
        }
    }

    /**
     * Reports received bytes over getBulkDataSize as a percentage, e.g. 380 of 400 gives 95, and
     * as per-mille to a RouteDeviceProgressUpdate. The null check always passes because the size
     * is boxed from an int. Nothing caps the ratio, so receiving more than the estimate yields
     * values above 100.
     */
    protected void notifyProgressListener() {
        if (this.mProgressListener != null && this.getBulkDataSize() != null) {
            this.mProgressListener.onProgressUpdate((int) ((this.timestampsDataBuffer.size() + this.mTrendsBuffer.size() + this.mAlarmTrendsBuffer.size()) * 1.0 / this.getBulkDataSize() * 100.0));

            // Customized & smooth progress.
            if (this.mProgressListener instanceof RouteDeviceProgressUpdate) {
                ((RouteDeviceProgressUpdate) this.mProgressListener).onSmoothProgressUpdate((int) ((this.timestampsDataBuffer.size() + this.mTrendsBuffer.size() + this.mAlarmTrendsBuffer.size()) * 1.0 / this.getBulkDataSize() * 1000.0));
            }
        }
    }
}
