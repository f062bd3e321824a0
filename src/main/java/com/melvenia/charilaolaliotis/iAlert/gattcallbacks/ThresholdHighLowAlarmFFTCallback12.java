/*
 * Runs one BLE session with an iAlert sensor. It reads the counters, high-threshold, low-threshold
 * and open-space characteristics in a chain. Unless a trend check vetoes it, it then downloads a
 * list of alarm timestamps, the FFT records for the new timestamp range and the TWF records for
 * the same range. Each download starts with a delayed write that first enables notifications.
 * Incoming chunks collect in a per-stream buffer until an empty packet ends that stream and starts
 * the next step. Thresholds, open space and the parsed record lists accumulate in one shared
 * result object, which disconnect hands to dataCompletionHandler; progress is estimated from the
 * three buffer sizes against fft_twf_bytes.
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

/**
 * This class generates the callback for bluetooth communication
 * And is responsible for the alarm FFT downloads
 */

public class ThresholdHighLowAlarmFFTCallback12 extends BulkGattCallback {


    /*
        The follow are constant variable that store all reference uuids of the GATT characteristics
     */
    private static final UUID THRESHOLD_LOW = UUID.fromString(("8c3bff10-d143-40b5-85d2-86dda1e2cb28").toUpperCase());
    private static final UUID THRESHOLD_HIGH = UUID.fromString(("8c3bff11-d143-40b5-85d2-86dda1e2cb28").toUpperCase());

    /**
     * The download characteristics; FFT_DOWNLOAD is also the UUID this callback reports through
     * getCharacteristicUUID.
     */
    private static final UUID TIMESTAMPS = UUID.fromString(("8c3bff20-d143-40b5-85d2-86dda1e2cb28").toUpperCase());
    public static final UUID FFT_DOWNLOAD = UUID.fromString(("8c3bff22-d143-40b5-85d2-86dda1e2cb28").toUpperCase());
    public static final UUID TWF_DOWNLOAD = UUID.fromString(("8c3bff23-d143-40b5-85d2-86dda1e2cb28").toUpperCase());
    private static final UUID OPENSPACE = UUID.fromString(("8c3bff17-d143-40b5-85d2-86dda1e2cb28").toUpperCase());

    /*
        Initialize all the required variables
     */
    private String iAlertName;
    /**
     * One result instance for the whole session; returnVal starts as an empty map, and that empty
     * map is what dataCompletionHandler receives when the trend check skips the download.
     */
    private ThresholdHighLowAlarmFFTCallback12Result result = new ThresholdHighLowAlarmFFTCallback12Result();

    //region the bytes we receive from bluetooth communication
    private ByteArrayOutputStream FFTtimestampsDataBuffer = new ByteArrayOutputStream();
    /**
     * Each stream has its own buffer, and none is reset in this class; their sizes are summed in
     * notifyProgressListener.
     */
    private ByteArrayOutputStream twfDataBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream fftDataBuffer = new ByteArrayOutputStream();
    //endregion

    int fft_twf_bytes = 384 * 1024 + 64;
    //region BluetoothGatt and its required characteristics
    private BluetoothGattCharacteristic countersCharacteristic, thresLowCharacteristic;
    /**
     * All set in onServicesDiscovered from the iAlert service; getCharacteristic returns null for
     * any UUID the service lacks.
     */
    private BluetoothGattCharacteristic timestampsCharacteristic, twfCharacteristic;
    private BluetoothGattCharacteristic thresHighCharacteristic, fftCharacteristic, openSpaceCharacteristic;
    //endregion
    private boolean isPfizer, shouldCheck;
    /**
     * Consulted only when both isPfizer and shouldCheck are true, in
     * checkIfShouldDownloadAlarmFFT.
     */
    private ArrayList<TrendRecord> trendsToCheck;
    /**
     * Bounds of the new alarm timestamps, set after sorting in handleFFTTimestampsBulkData and
     * sent as the 8-byte FFT and TWF command; last_timestamp is package-visible because the
     * subclass sends it as both bounds.
     */
    private int first_timestamp;
    int last_timestamp;
    /**
     * Attached to both threshold records.
     */
    protected LEPacket packet;


    /**
     * Reads still pending before the download decision; it is filled in the same order (counters,
     * high, low, open space) that onCharacteristicRead follows.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<>();

    /**
     * Null until parseFFTData runs, then replaced by a new list, possibly empty.
     */
    private ArrayList<FFTRecord> fftRecords;

    /**
     * Null until parseTWFData runs at the end of the TWF stream.
     */
    private ArrayList<TWFRecord> twfRecords;

    /**
     * Output of the session, filled as each read or stream completes and delivered once through
     * dataCompletionHandler.
     */
    public class ThresholdHighLowAlarmFFTCallback12Result {
        private SensorOpenSpace openSpace;
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        /**
         * Holds keys "fft" and "twf" after a download finishes or after no new timestamps are
         * found.
         */
        private HashMap<String, ArrayList> returnVal = new HashMap<>();

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace mOpenSpace) {
            this.openSpace = mOpenSpace;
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

        public HashMap<String, ArrayList> getReturnVal() {
            return returnVal;
        }

        public void setReturnVal(HashMap<String, ArrayList> returnVal) {
            this.returnVal = returnVal;
        }
    }

    /**
     * Does nothing; results go out through dataCompletionHandler instead.
     */
    @Override
    public void completionHandler(Object data) {
    }

    /**
     * Called last in disconnect with the shared result; the body is empty, so a subclass must
     * override it to receive the data.
     */
    protected void dataCompletionHandler(ThresholdHighLowAlarmFFTCallback12Result data) {
    }
    
    /*
        ThresholdHighLowAlarmFFTCallback12 Constructor
        when a new object is created this function is automatically called 
     */
    public ThresholdHighLowAlarmFFTCallback12(BluetoothGattStatusUpdate statusListener, BulkGattProgressUpdate progressListener, ArrayList<TrendRecord> trendsToCheck, boolean isPfizer, boolean shouldCheck, LEPacket packet) {
        // Only stores the arguments; characteristics are looked up later, in onServicesDiscovered.
        super(statusListener, progressListener);
        this.trendsToCheck = trendsToCheck;
        this.isPfizer = isPfizer;
        this.shouldCheck = shouldCheck;
        this.packet = packet;
    }

    @Override
    public UUID getCharacteristicUUID() {
        return FFT_DOWNLOAD;
    }


    //region BluetoothGattCallback
    /**********
     * onServicesDiscovered: after the android central device has connected to iAlert this automatically is called
     * This will look up all the required characteristics from iAlert
     *
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The base call runs first, and mGatt is read right after it, so this code relies on the
        // base having set mGatt.
        super.onServicesDiscovered(gatt, status);

        BluetoothGattService service = mGatt.getService(IALERT_SERVICE_UUID);
        // The device name is used later to look up the last stored alarm timestamp and to choose
        // the V3 record classes.
        iAlertName = mGatt.getDevice().getName();

        countersCharacteristic = service.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = service.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = service.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = service.getCharacteristic(THRESHOLD_LOW);


        timestampsCharacteristic = service.getCharacteristic(TIMESTAMPS);
        twfCharacteristic = service.getCharacteristic(TWF_DOWNLOAD);
        fftCharacteristic = service.getCharacteristic(FFT_DOWNLOAD);


        // All four reads must complete before the download decision; the timestamps, FFT and TWF
        // characteristics are written rather than read, so they are not listed.
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);
    }

    /*
        handleCharacteristic function to determine what to do at the current step
     */
    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic gattCharacteristic) {
        // Status is set to Sending and broadcast before any command is scheduled.
        mStatus = GattCallback.ConnectionStatus.Sending;
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        // Only TIMESTAMPS and FFT_DOWNLOAD start anything here; the TWF download is started
        // directly from handleFFTData, so any other characteristic only changes the status.
        if (gattCharacteristic.getUuid().equals(TIMESTAMPS)) {
            // "ff22" parses to 0xff22 = 65314, and hexIntToByteArray keeps only the low byte 0x22,
            // so a single byte is written.
            startTimestampsDownload("ff22");    // FFTs' Timestamps Download Command

        } else if (gattCharacteristic.getUuid().equals(FFT_DOWNLOAD)) {
            startFFTDownload(); // read the fft  characteristic

        }
    }

    /*
        getCommand function to retrieve the string command that will be delivered to iAlert for the Alarm FFT download
        This returns a string however the GATT writes the command in byte format
     */

    @Override
    public String getCommand() {
        // Returns "1" whatever the state; the writes in this class build their own bytes in the
        // start methods rather than using this value.
        return "1";
    }

    /*
        getCommand function to retrieve the string command that will be delivered to iAlert for the Alarm FFT download
        this function also takes as parameter the current characteristic (fftCharacteristic)
        This returns a string however the GATT writes the command in byte format
     */
    public String getCommand(BluetoothGattCharacteristic gattCharacteristic) {
        // Maps a characteristic to its command string; any characteristic other than these three
        // gets an empty string.
        if (gattCharacteristic.getUuid().equals(TIMESTAMPS)) {
            return "ff22";
        } else if (gattCharacteristic.getUuid().equals(TWF_DOWNLOAD)) {
            return "1";
        } else if (gattCharacteristic.getUuid().equals(FFT_DOWNLOAD)) {
            return "1";
        }

        return "";
    }

    @Override
    public Integer getBulkDataSize() {
        // fft_twf_bytes starts at 384*1024+64 = 393280, giving 393312 here; once timestamps arrive
        // it becomes count*49160, so 3 new timestamps give 147480+32 = 147512, and after zeroing
        // the divisor is just 32.
        return fft_twf_bytes + 32;
    }

    /*
        onCharacteristicRead is a GATT handler when the app has finished READING from a characteristic
        The characteristics are read one after another: each finished read starts the next one
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        if (characteristic.getUuid().equals(COUNTERS_UUID)) {

            // copyOfRange takes bytes 8 to 20, but getInt reads only the first four of them (8 to
            // 11) as a big-endian int; this runtime value is passed into every FFT and TWF record
            // parsed later.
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
        // Runs after every read, including UUIDs that are not in the list, where remove finds
        // nothing; after the open-space read the list is empty.
        remainingCharacteristics.remove(characteristic);

        if (remainingCharacteristics.size() == 0) {

            checkIfShouldDownloadAlarmFFT();
        }
    }


    private void checkIfShouldDownloadAlarmFFT() {

        boolean downloadAlarmFFT = true;
        // Without both flags the download always proceeds; with both, TrendsCallback decides from
        // the trends, the high-threshold record just read and the device name.
        if (isPfizer && shouldCheck) {

            downloadAlarmFFT = TrendsCallback.shouldDownloadAlarmFFTWithTrends(trendsToCheck, result.thresholdHigh, iAlertName);
        }
        if (downloadAlarmFFT) {

            handleCharacteristic(timestampsCharacteristic);


        } else {
            // Zeroing the expected size leaves a divisor of 32 for the final progress report, and
            // the session ends with returnVal still the empty initial map.
            fft_twf_bytes = 0;
            notifyProgressListener();
            disconnect();
        }

    }

    /*
        onCharactersiticChanged is a GATT handler when the app receives BLE data sent from iAlert
     */

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // CTS notifications go to the base class and skip the progress and status updates below.
        if (characteristic.getUuid().equals(CTS_UUID)) {
            super.onCharacteristicChanged(gatt, characteristic);
            return;
        }

        // Progress is reported before the chunk is appended, so each report counts bytes only up
        // to the previous chunk.
        this.notifyProgressListener();
        mStatus = GattCallback.ConnectionStatus.Receiving;

        // Each stream handler appends non-empty packets and treats an empty packet as the end of
        // its stream.
        if (characteristic.getUuid().equals(TIMESTAMPS)) {
            Log.w(TAG, "Alarm FFTs' Timestamps Bulk Data:" + bytesToHex(characteristic.getValue()));

            handleFFTTimestampsBulkData(characteristic.getValue());
        } else if (characteristic.getUuid().equals(FFT_DOWNLOAD)) {
            Log.w(TAG, "FFT Bulk Data:" + bytesToHex(characteristic.getValue()));

            handleFFTData(characteristic.getValue());
        } else if (characteristic.getUuid().equals(TWF_DOWNLOAD)) {
            Log.w(TAG, "TWF Bulk Data:" + bytesToHex(characteristic.getValue()));

            handleTWFData(characteristic.getValue());
        }
    }

    @Override
    
    /*
       notifyProgressListener is a function that provides a callback to the progress view
    */
    protected void notifyProgressListener() {
        if (mProgressListener != null && getBulkDataSize() != null) {
            // Example: 49176 buffered bytes against 98352 give 0.5*100 = 50; the smooth variant
            // below scales by 1000 instead, giving 500.
            int percentage = (int) (((1.0 * (FFTtimestampsDataBuffer.size() + fftDataBuffer.size() + twfDataBuffer.size())) / getBulkDataSize()) * 100);
            mProgressListener.onProgressUpdate(percentage);
            if (mProgressListener instanceof RouteDeviceProgressUpdate) {
                int percent = (int) (((1.0 * (FFTtimestampsDataBuffer.size() + fftDataBuffer.size() + twfDataBuffer.size())) / getBulkDataSize()) * 1000);
                ((RouteDeviceProgressUpdate) mProgressListener).onSmoothProgressUpdate(percent);
            }
        }
    }


    private void startTimestampsDownload(final String hex) {

        Log.w(TAG, "Starting Timestamps");

        // A new Timer per command, so the write runs on the timer thread about 100 ms later;
        // notifications are enabled before the write so replies on the same characteristic reach
        // onCharacteristicChanged.
        Timer timer = new Timer();
        TimerTask oneCommand = new TimerTask() {
            @Override
            public void run() {
                byte[] hexBytes = hexIntToByteArray(hex);

                mGatt.setCharacteristicNotification(timestampsCharacteristic, true);
                timestampsCharacteristic.setValue(hexBytes);
                mGatt.writeCharacteristic(timestampsCharacteristic);
            }
        };
        timer.schedule(oneCommand, 100);

    }

    public byte[] hexIntToByteArray(String intString) {
        // Parses the whole string as hex and keeps only its lowest byte; a string that is not
        // valid hex or exceeds int range makes parseInt throw NumberFormatException.
        int i = Integer.parseInt(intString, 16);
        return new byte[]{(byte) ((short) i & 0xff)};
    }




    /**
     * Packs first_timestamp and then last_timestamp as two big-endian 4-byte ints; first=256 and
     * last=257 give 00 00 01 00 00 00 01 01.
     */
    public byte[] timestampsToByteArray() {
        return new byte[]{
                ByteBuffer.allocate(4).putInt(this.first_timestamp).array()[0],
                ByteBuffer.allocate(4).putInt(this.first_timestamp).array()[1],
                ByteBuffer.allocate(4).putInt(this.first_timestamp).array()[2],
                ByteBuffer.allocate(4).putInt(this.first_timestamp).array()[3],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[0],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[1],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[2],
                ByteBuffer.allocate(4).putInt(this.last_timestamp).array()[3]
        };
    }

    /**
     * Uses the same 8-byte range as the TWF request, so both downloads cover the same timestamps.
     */
    private void startFFTDownload() {

        Log.w(TAG, "Starting FFT");
        Timer timer = new Timer();
        TimerTask oneCommand = new TimerTask() {
            @Override
            public void run() {
                byte[] command = timestampsToByteArray();
                mGatt.setCharacteristicNotification(fftCharacteristic, true);
                fftCharacteristic.setValue(command);
                mGatt.writeCharacteristic(fftCharacteristic);
            }
        };
        timer.schedule(oneCommand, 100);
    }

    /**
     * Started only from handleFFTData, after the FFT stream has ended and been parsed.
     */
    private void startTWFDownload() {

        Log.w(TAG, "Starting TWF");
        Timer timer = new Timer();
        TimerTask oneCommand = new TimerTask() {
            @Override
            public void run() {
                byte[] command = timestampsToByteArray();
                mGatt.setCharacteristicNotification(twfCharacteristic, true);
                twfCharacteristic.setValue(command);
                mGatt.writeCharacteristic(twfCharacteristic);
            }
        };
        timer.schedule(oneCommand, 100);
    }


    private void handleThresholdHigh(byte[] data) {

        // Each threshold record is stamped with this session's device name and packet.
        result.thresholdHigh = new ThresholdHighRecord(data);
        result.thresholdHigh.setDeviceName(iAlertName);
        result.thresholdHigh.setPacket(this.packet);
    }

    private void handleThresholdLow(byte[] data) {

        result.thresholdLow = new ThresholdLowRecord(data);
        result.thresholdLow.setDeviceName(iAlertName);
        result.thresholdLow.setPacket(this.packet);
    }

    private void handleOpenSpaceCharacteristic(byte[] value) {
        SensorOpenSpace mOpenSpace = new SensorOpenSpace();
        try {
            // If deserialization throws, the raw bytes are kept on a fresh SensorOpenSpace, so the
            // result still carries an open-space object.
            SensorOpenSpace deserializedOpenSpace = mOpenSpace.deSerializeData(value);
            deserializedOpenSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(deserializedOpenSpace);
        } catch (Exception openSpaceException) {

            openSpaceException.printStackTrace();
            mOpenSpace.setOpenSpaceBytes(value);
            result.setOpenSpace(mOpenSpace);
        }

    }

    /*
        handleFFTTimestampsBulkData function receives and handles Large amount of bytes
        The data arrives in chunks; iAlert informs the mobile device that it has finished downloading with an empty byte array
     */

    public void handleFFTTimestampsBulkData(byte[] data) {

        if (data.length > 0) {
            FFTtimestampsDataBuffer.write(data, 0, data.length);

        } else { //                                            DONE DOWNLOADING TIMESTAMPS

            Log.w(TAG, "Did get Alarm FFTs' Timestamps");

            // Timestamp notifications are switched off before the FFT command is scheduled.
            mGatt.setCharacteristicNotification(timestampsCharacteristic, false);

            DBHelper dbInstance = DBHelper.getInstance();
            ArrayList<Integer> timestamps = new ArrayList<>();
            byte[] FFTtimestampsBytes = FFTtimestampsDataBuffer.toByteArray();


            // This local long shadows the int field of the same name; the field is set only
            // further down, from the sorted list.
            long last_timestamp = dbInstance.getLastAlarmFFTTimeStamp(iAlertName);

            // Each 4-byte group is one big-endian int, and copyOfRange zero-pads a trailing
            // partial group. Values of -1 are skipped and only values newer than the stored
            // timestamp are kept, so with a stored 100 the entries 90, -1, 120 leave [120].
            for (int i = 0; i < FFTtimestampsBytes.length; i += 4) {
                ByteBuffer buff = ByteBuffer.wrap(Arrays.copyOfRange(FFTtimestampsBytes, i, i + 4));
                int data_value = buff.getInt();
                if (data_value != -1) {
                    if (last_timestamp < data_value) {
                        timestamps.add(data_value);
                    }
                }

            }

            if (!timestamps.isEmpty()) {
                // Each timestamp counts as one FFT plus one TWF record, 2*24580 = 49160 bytes.
                fft_twf_bytes = timestamps.size() * 49160;
                notifyProgressListener();

                // After sorting, index 0 holds the oldest new timestamp and the last index holds
                // the newest; these two bound the requested range.
                Collections.sort(timestamps); //sort
                this.first_timestamp = timestamps.get(0);
                this.last_timestamp = timestamps.get(timestamps.size() - 1);

                handleCharacteristic(fftCharacteristic);
            } else {
                // No new records: both lists are empty and the session ends without sending any
                // FFT or TWF command.
                fft_twf_bytes = 0;
                notifyProgressListener();
                HashMap<String, ArrayList> objToReturn = new HashMap<>();

                objToReturn.put("fft", new ArrayList<FFTRecord>());
                objToReturn.put("twf", new ArrayList<TWFRecord>());

                result.setReturnVal(objToReturn);
                this.disconnect();

            }

        }

    }

    /**
     * Data arrives through the three stream handlers instead, so this hook does nothing.
     */
    @Override
    public void handleBulkData(byte[] data) {
    }

    /*
        handleFFTData function receives and handles Large amount of bytes
        The data arrives in chunks; iAlert informs the mobile device that it has finished downloading with an empty byte array
     */
    public void handleFFTData(byte[] data) {

        if (data.length > 0) {

            fftDataBuffer.write(data, 0, data.length);

        } else { //                                            DONE DOWNLOADING FFT

            Log.w(TAG, "Did Receive FFT");

            mGatt.setCharacteristicNotification(fftCharacteristic, false);

            // FFT is parsed before the TWF request, so fftRecords is set by the time handleTWFData
            // puts it into the result.
            parseFFTData(fftDataBuffer.toByteArray());
            startTWFDownload();

        }



    }

    /*
       handleTWFData function receives and handles Large amount of bytes
       The data arrives in chunks; iAlert informs the mobile device that it has finished downloading with an empty byte array
*/
    public void handleTWFData(byte[] data) {

        if (data.length > 0) {
            twfDataBuffer.write(data, 0, data.length);

        } else { //                                            DONE DOWNLOADING TWF
            Log.w(TAG, "Did Receive TWF");


            mGatt.setCharacteristicNotification(twfCharacteristic, false);
            // Parsing finishes before the map is built, so both keys hold lists from the same
            // timestamp range.
            parseTWFData(twfDataBuffer.toByteArray());

            HashMap<String, ArrayList> objToReturn = new HashMap<>();

            objToReturn.put("fft", fftRecords);
            objToReturn.put("twf", twfRecords);

            result.setReturnVal(objToReturn);
            // Ends the session; dataCompletionHandler receives the result with both lists.
            this.disconnect();
        }
    }

    /*
         parseFFTData function splits the received fft bytes into records of 24580 bytes
         and keeps the valid ones with a valid timestamp
     */
    private void parseFFTData(byte[] recordData) {
        // Records are fixed 24580-byte slices, so 49160 bytes give slices at 0 and 24580;
        // copyOfRange zero-pads a short tail to full size before isRecordValid checks it.
        int fft_record_size = 24580;
        Date readTime = new Date();

        ArrayList<FFTRecord> fftRecords = new ArrayList<>();

        for (int i = 0; i < recordData.length; i += fft_record_size) {
            byte[] data = Arrays.copyOfRange(recordData, i, i + fft_record_size);

            if (FFTRecord.isRecordValid(data)) {
                FFTRecord fftRecord = null;

                // The record class is chosen by device name; V3 devices get FFTRecordV3, built
                // with the same runtime and read time.
                if (ScanScreenHelper.isiAlertV3(iAlertName)) {

                    fftRecord = new FFTRecordV3(data, this.mIAlertRuntime, readTime);

                } else {

                    fftRecord = new FFTRecord(data, this.mIAlertRuntime, readTime);
                }

                // Only slices that pass both the record check and the timestamp check are kept.
                if (fftRecord.isTimestampValid()) {
                    fftRecords.add(fftRecord);
                }
            }
        }
        // Replaces the field with a new list even when nothing passed, so it is non-null once
        // parsing has run.
        this.fftRecords = fftRecords;
    }

    /*
         parseTWFData function splits the received TWF bytes into records of 24580 bytes
         and keeps the valid ones with a valid timestamp
     */
    private void parseTWFData(byte[] recordData) {
        // Same slicing as parseFFTData: 24580-byte slices, a zero-padded tail, and the V3 choice
        // made by device name.
        int twf_record_size = 24580;
        Date readTime = new Date();

        ArrayList<TWFRecord> twfRecords = new ArrayList<>();

        for (int i = 0; i < recordData.length; i += twf_record_size) {
            byte[] data = Arrays.copyOfRange(recordData, i, i + twf_record_size);

            if (TWFRecord.isRecordValid(data)) {
                TWFRecord twfRecord = null;
                if (ScanScreenHelper.isiAlertV3(iAlertName)) {
                    twfRecord = new TWFRecordV3(data, this.mIAlertRuntime, readTime);
                } else {
                    twfRecord = new TWFRecord(data, this.mIAlertRuntime, readTime);
                }

                if (twfRecord.isTimestampValid()) {
                    twfRecords.add(twfRecord);
                }
            }
        }
        this.twfRecords = twfRecords;
    }


    private void disconnect() {
        // The link is dropped and the status broadcast before dataCompletionHandler receives the
        // result.
        mGatt.disconnect();
        setmStatus(GattCallback.ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        dataCompletionHandler(result);

    }
}
