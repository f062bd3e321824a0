/*
 * Reads four characteristics as a chain: each read callback starts the next one. Once all four are
 * done, a decision step either downloads alarm data or stops early. The download runs in two
 * notification phases that share one result object and two byte buffers. Waveform data is parsed
 * first, and that parse starts the spectrum download. Parsing the spectrum fills the result map
 * with both lists. Both the early stop and the full download end in disconnect, which passes the
 * result to dataCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BulkGattCallback.BulkGattProgressUpdate;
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

/**
 * Read counters, threshold high, threshold low and open space characteristics
 * Send Command to write Bulk to TWF Characteristic and start notifying the TWF Characteristic
 * When TWF characteristic sends an empty value send command to FFT characteristic write
 * When FFT characteristic sends an empty value parse data and disconnect the device
 */
public class ThresholdHighLowAlarmFFTCallback extends GattCallback {

    /**
     * Characteristics of IALERT_SERVICE_UUID used by the read chain and the two downloads.
     */
    private final static UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID FFT_DOWNLOAD = UUID.fromString("8c3bff22-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID TWF_DOWNLOAD = UUID.fromString("8c3bff23-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    private BluetoothGattCharacteristic countersCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;
    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic thresLowCharacteristic;
    private BluetoothGattCharacteristic fftCharacteristic;
    private BluetoothGattCharacteristic twfCharacteristic;

    /**
     * A single result object collects thresholds, open space and both record lists for the whole
     * connection.
     */
    private ThresholdHighLowAlarmFFTCallbackResult result = new ThresholdHighLowAlarmFFTCallbackResult();
    /**
     * Filled with four characteristics in onServicesDiscovered, and each completed read removes
     * one. The download decision runs only once the list is empty, so the thresholds and open
     * space are always read before it.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<>();

    /**
     * Each non-empty notification is appended to these buffers, and nothing in this class clears
     * them. Their combined size drives the progress ratio.
     */
    private ByteArrayOutputStream twfDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream fftDataBuffer = new ByteArrayOutputStream();

    private String iAlertName;
    //if this callback was used for Pfizer Download or not
    private boolean isPfizer;

    protected BulkGattProgressUpdate mProgressListener;
    private ArrayList<TrendRecord> trendsToCheck;
    private ArrayList<FFTRecord> fftRecords;
    private ArrayList<TWFRecord> twfRecords;

    /**
     * The expected byte total for progress, equal to six 24580-byte records. It is set to 1 when
     * the download is skipped.
     */
    private int ALARM_FFT_BYTES = 147480;
    protected LEPacket packet;

    public ThresholdHighLowAlarmFFTCallback(BluetoothGattStatusUpdate gattStatusUpdate, BulkGattProgressUpdate progressListener, ArrayList<TrendRecord> trendsRecords, boolean isPfizer, LEPacket packet) {
        super(gattStatusUpdate);
        this.mProgressListener = progressListener;
        this.trendsToCheck = trendsRecords;
        this.isPfizer = isPfizer;
        this.packet=packet;
    }

    /**
     * The counters characteristic begins the read chain below.
     */
    @Override
    public UUID getCharacteristicUUID() {
        return COUNTERS_UUID;
    }

    /**
     * The device name is stored here so the threshold records can be tagged with it later. The
     * list order matches the order of the read chain.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);


        /* Get Services and Characteristics */
        BluetoothGattService service = mGatt.getService(IALERT_SERVICE_UUID);
        iAlertName = mGatt.getDevice().getName();
        countersCharacteristic = service.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = service.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = service.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = service.getCharacteristic(THRESHOLD_LOW);
        twfCharacteristic = service.getCharacteristic(TWF_DOWNLOAD);
        fftCharacteristic = service.getCharacteristic(FFT_DOWNLOAD);

        /* Array list to read remaining characteristics */
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);

    }


    /**
     * Used for both the waveform and the spectrum download. After 100 ms it enables notifications,
     * then writes the command. Enabling first means the data notifications that answer the write
     * are handled by onCharacteristicChanged.
     */
    @Override
    public void handleCharacteristic(final BluetoothGattCharacteristic characteristic) {

        Log.w(TAG, "Sending Start Bulk Command");
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mStatus = ConnectionStatus.Sending;
                mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
                byte[] bytes = intToByteArray(getCommand(characteristic));
                mGatt.setCharacteristicNotification(characteristic, true);
                characteristic.setValue(bytes);
                mGatt.writeCharacteristic(characteristic);
            }
        };
        timer.schedule(timerTask, (long) (100));

    }

    /**
     * Both downloads use the same "1" command. Any other characteristic gets an empty string.
     */
    public String getCommand(BluetoothGattCharacteristic characteristic) {

        if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
            return "1";

        } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            return "1";

        }
        return "";
    }

    public Integer getBulkDataSize() {
        return ALARM_FFT_BYTES;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        // Bytes 8 to 21 are copied, but getInt reads only the first four of them. Those are bytes
        // 8 to 11 of the value, read big-endian by ByteBuffer's default, and they become
        // mIAlertRuntime. Each branch then starts the read of the next characteristic.
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            mIAlertRuntime = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(), 8, 21)).getInt();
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

        // Removes the same characteristic instance that was added earlier. When the fourth read
        // arrives the list becomes empty.
        remainingCharacteristics.remove(characteristic);

        if (remainingCharacteristics.size() == 0) {
            checkIfShouldDownloadAlarmFFT();
        }
    }

    //NOTE: Different behavior for Pfizer
    private void checkIfShouldDownloadAlarmFFT() {

        boolean shouldDownload;
        // In this mode the decision depends on the trend records and the threshold-high record
        // read earlier. Otherwise the download always happens.
        if (isPfizer) {
            shouldDownload = TrendsCallback.shouldDownloadAlarmFFTWithTrends(trendsToCheck, result.thresholdHigh, iAlertName);
        } else {
            shouldDownload = true;
        }

        if (shouldDownload) {
            handleCharacteristic(twfCharacteristic);
        } else {
            // With both buffers empty, the progress formula gives 0 / 1 × 100 = 0. The disconnect
            // then delivers thresholds and open space, but no "fft" or "twf" entries.
            ALARM_FFT_BYTES = 1;
            notifyProgressListener();
            disconnect();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);


        // A non-empty TWF notification is a data chunk. An empty one marks the end of the
        // transfer. Progress is reported before the chunk is appended, so it reflects the bytes
        // received before this chunk.
        if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
            if (characteristic.getValue().length > 0) {
                notifyProgressListener();
                mStatus = ConnectionStatus.Receiving;
                twfDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);

                Log.w(TAG, "Bulk TWF Data:" + bytesToHex(characteristic.getValue()));
            } else {
                Log.w(TAG, "Bulk TWF Data:Did finish transmission" + bytesToHex(characteristic.getValue()));
                // Notifications are turned off, and parsing starts the spectrum download.
                mGatt.setCharacteristicNotification(characteristic, false);
                parseTWFData(twfDataBuffer.toByteArray());
            }
        } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            // The spectrum phase follows the same chunk and end-marker rule as the waveform phase.
            if (characteristic.getValue().length > 0) {
                notifyProgressListener();
                mStatus = ConnectionStatus.Receiving;
                fftDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
                Log.w(TAG, "Bulk FFT Data:" + bytesToHex(characteristic.getValue()));
            } else {
                Log.w(TAG, "Bulk FFT Data:Did finish transmission" + bytesToHex(characteristic.getValue()));
                mGatt.setCharacteristicNotification(characteristic, false);
                // Set before parsing, because parsing ends in disconnect.
                mStatus = ConnectionStatus.WaitingToClose;
                parseFFTData(fftDataBuffer.toByteArray());
            }
        }
    }

    /**
     * Progress is the combined buffer size over getBulkDataSize. For example, 73740 of 147480
     * bytes gives 50 and a smooth value of 500.
     */
    protected void notifyProgressListener() {
        if (mProgressListener != null && getBulkDataSize() != null) {
            int progress = (int) (((twfDataBuffer.size() + fftDataBuffer.size()) * 1.0 / getBulkDataSize()) * 100);
            mProgressListener.onProgressUpdate(progress);

            if(this.mProgressListener instanceof RouteDeviceProgressUpdate){
                int smoothProgress = (int) (((twfDataBuffer.size() + fftDataBuffer.size()) * 1.0 / getBulkDataSize()) * 1000);
                ((RouteDeviceProgressUpdate)this.mProgressListener).onSmoothProgressUpdate(smoothProgress);
            }
        }
    }

    /**
     * Left empty; results are delivered through dataCompletionHandler instead.
     */
    @Override
    public void completionHandler(Object result) {
    }

    /**
     * Subclasses override this to receive the filled result. disconnect calls it last.
     */
    protected void dataCompletionHandler(ThresholdHighLowAlarmFFTCallbackResult result) {
    }

    /**
     * The record is tagged with the device name and the packet given to the constructor.
     */
    private void handleThresholdHigh(byte[] characteristic) {
        result.thresholdHigh = new ThresholdHighRecord(characteristic);
        result.thresholdHigh.setDeviceName(iAlertName);
        result.thresholdHigh.setPacket(packet);
    }

    private void handleThresholdLow(byte[] characteristic) {
        result.thresholdLow = new ThresholdLowRecord(characteristic);
        result.thresholdLow.setDeviceName(iAlertName);
        result.thresholdLow.setPacket(packet);
    }

    /**
     * If deserialization throws, a fresh SensorOpenSpace holding only the raw bytes is stored
     * instead. After this runs, the result therefore always has an open space.
     */
    private void handleOpenSpaceCharacteristic(byte[] characteristic) {
        SensorOpenSpace openSpace = new SensorOpenSpace();
        try {
            SensorOpenSpace deserializedOpenSpace = openSpace.deSerializeData(characteristic);
            deserializedOpenSpace.setOpenSpaceBytes(characteristic);
            result.setOpenSpace(deserializedOpenSpace);

        } catch (Exception e) {
            e.printStackTrace();

            openSpace.setOpenSpaceBytes(characteristic);
            result.setOpenSpace(openSpace);
        }
    }

    private void parseTWFData(byte[] twfBulkData) {

        Date deviceNow = new Date();
        ArrayList<TWFRecord> records = new ArrayList<>();

        // Each 24580-byte record is cut in turn. A final partial slice is zero-padded by
        // copyOfRange: 50000 bytes gives slices at 0, 24580 and 49160, and the last holds 840 real
        // bytes. The validity check decides whether that slice is kept.
        for (int i = 0; i < twfBulkData.length; i += 24580) {

            /*
             * Get all the data in a 24580 slices
             */

            byte[] twfbinarySlice = Arrays.copyOfRange(twfBulkData, i, i + 24580);

            /*
             * If the data is valid create a new record with that data
             */
            if (TWFRecord.isRecordValid(twfbinarySlice)) {
                // Records are kept only when their timestamp is valid. One Date is shared by every
                // record in the batch.
                TWFRecord newRecord = new TWFRecord(twfbinarySlice, mIAlertRuntime, deviceNow);
                if(newRecord.isTimestampValid())
                    records.add(newRecord);
            }
        }
        // The waveform list must be stored before the spectrum download starts, because
        // parseFFTData puts it into the result.
        twfRecords=records;
        handleCharacteristic(fftCharacteristic);
    }

    private void parseFFTData(byte[] fftBulkData) {

        Date deviceNow = new Date();

        ArrayList<FFTRecord> records = new ArrayList<>();

        // The same 24580-byte slicing and padding apply as in parseTWFData.
        for (int i = 0; i < fftBulkData.length; i += 24580) {
            byte[] fftBinarySlice = Arrays.copyOfRange(fftBulkData, i, i + 24580);

            if (FFTRecord.isRecordValid(fftBinarySlice)) {

                FFTRecord newRecord = new FFTRecord(fftBinarySlice, mIAlertRuntime, deviceNow);
                if(newRecord.isTimestampValid()){
                    records.add(newRecord);
                }

            }
        }
        fftRecords=records;
        // Lowercase keys. The waveform list here is the one stored by parseTWFData.
        result.getReturnVal().put("fft",fftRecords);
        result.getReturnVal().put("twf",twfRecords);
        disconnect();
    }

    /**
     * Both the skip path and the full download end here. The result is handed over after the
     * disconnected status is sent.
     */
    private void disconnect() {
        mGatt.disconnect();
        setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        dataCompletionHandler(result);
    }

    /**
     * A non-static inner class. Its fields are assigned directly by the enclosing callback as each
     * read or parse finishes.
     */
    public class ThresholdHighLowAlarmFFTCallbackResult {

        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private SensorOpenSpace openSpace;
        /**
         * Filled only after a full download, with "fft" and "twf" lists.
         */
        private HashMap<String,ArrayList> returnVal=new HashMap<>();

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

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace openSpace) {
            this.openSpace = openSpace;
        }

        public HashMap<String, ArrayList> getReturnVal() {
            return returnVal;
        }

        public void setReturnVal(HashMap<String, ArrayList> returnVal) {
            this.returnVal = returnVal;
        }
    }
}
