/*
 * Pulls an iAlert sensor's startup snapshot over one GATT connection and gathers it into one
 * InitialDataCallBackResult. After service discovery, each read callback requests the next read in
 * a chain: counters, high threshold, low threshold, battery, then open space. Once all five have
 * returned, four notification streams run one after another: VRMS, trends, alarm trends and
 * reports. Each stream starts with a delayed write with notifications on, buffers chunk by chunk,
 * and ends on an empty notification that parses the buffer and starts the next stream. The
 * counters' runtime, held in mIAlertRuntime, anchors the battery, trend and report timestamps, so
 * counters must be parsed first; the report stage disconnects and hands over the full result.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecord;
import com.melvenia.charilaolaliotis.iAlert.record.Record;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Reads the iAlert counters, threshold, battery and open space characteristics,
 * then collects VRMS, trends, alarm trends and reports.
 * <p/>
 * Consumes & Produces data
 * Consumes data : no data needed
 * Produces  data : InitialDataCallBackResult
 */
public class InitialDataCallBack extends GattCallback {


    /**
     * Status string passed to the status delegate once the VRMS stream has ended, just before the
     * trends stage starts.
     */
    public final static String ACTION_GATT_DID_GET_VRMS = "com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS";

    /**
     * UUID.fromString accepts either letter case, so the toUpperCase calls leave these values
     * unchanged; matching below is by UUID equality.
     */
    private final static UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    /**
     * Package-visible, unlike its neighbours; onCharacteristicChanged routes VRMS notifications by
     * this value.
     */
    final static UUID VRMS = UUID.fromString("8c3bff25-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID REPORTS = UUID.fromString("8c3bff27-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID BATTERY = UUID.fromString("8c3bff19-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private final static UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    /**
     * One result object filled stage by stage; each field stays null until its stage has finished.
     */
    protected InitialDataCallBackResult result = new InitialDataCallBackResult();

    /**
     * Attached to both threshold records right after they are parsed.
     */
    protected LEPacket packet;

    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic thresLowCharacteristic;
    protected BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;
    private BluetoothGattCharacteristic countersCharacteristic;
    protected BluetoothGattCharacteristic vrmsCharacteristic;
    protected BluetoothGattCharacteristic trendsCharacteristic;
    private BluetoothGattCharacteristic alarmTrendsCharacteristic;
    private BluetoothGattCharacteristic reportsCharacteristic;

    /**
     * Characteristics still awaiting a read; onCharacteristicRead removes each one as it returns
     * and starts the VRMS stage once the list is empty.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();


    /**
     * Stream buffers: each non-empty notification chunk is appended here until an empty
     * notification ends that stream. Nothing in this class clears them, so each holds every chunk
     * received for its stream since construction.
     */
    protected ByteArrayOutputStream mVRMSBuffer = new ByteArrayOutputStream();
    protected ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mBulkDataBuffer;
    private ByteArrayOutputStream mReportsBuffer = new ByteArrayOutputStream();


    /**
     * The counters characteristic is this callback's characteristic; the read chain in
     * onCharacteristicRead begins when its read returns.
     */
    @Override
    public UUID getCharacteristicUUID() {

        return COUNTERS_UUID;
    }


    public InitialDataCallBack(BluetoothGattStatusUpdate statusDelegate, LEPacket pack) {
        super(statusDelegate);
        packet = pack;
        mBulkDataBuffer = new ByteArrayOutputStream();
    }


    /**
     * Looks up all nine characteristics in the iAlert service and registers the five read-once
     * ones as pending. BluetoothGatt.getService returns null when the service is absent, which
     * makes the first getCharacteristic call throw.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        BluetoothGattService service = mGatt.getService(IALERT_SERVICE_UUID);

        countersCharacteristic = service.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = service.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = service.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = service.getCharacteristic(THRESHOLD_LOW);
        vrmsCharacteristic = service.getCharacteristic(VRMS);
        trendsCharacteristic = service.getCharacteristic(TRENDS);
        alarmTrendsCharacteristic = service.getCharacteristic(ALARM_TRENDS);
        reportsCharacteristic = service.getCharacteristic(REPORTS);
        batteryCharacteristic = service.getCharacteristic(BATTERY);
        // Insertion order is irrelevant: entries are removed one by one as reads return, and only
        // an empty list is tested.
        remainingCharacteristics.add(batteryCharacteristic);
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);
    }


    /**
     * Each branch stores its parsed value, then requests the next read, keeping one read
     * outstanding at a time. The chain is counters, high threshold, low threshold, battery, open
     * space, and ends at open space. The status argument is not examined.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                     int status) {
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            handleCountersData(characteristic.getValue());
            // Runtime from the counters timestamp; trends, alarm trends and reports are later
            // parsed against it.
            mIAlertRuntime = result.getCounters().getTimestamp();
            mGatt.readCharacteristic(thresHighCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_HIGH)) {
            handleThresholdHigh(characteristic.getValue());
            mGatt.readCharacteristic(thresLowCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
            handleThresholdLow(characteristic.getValue());
            mGatt.readCharacteristic(batteryCharacteristic);
        } else if (characteristic.getUuid().equals(BATTERY)) {
            handleBatteryCharacteristic(characteristic.getValue());
            mGatt.readCharacteristic(openSpaceCharacteristic);
        } else if (characteristic.getUuid().equals(OPENSPACE)) {
            handleOpenSpaceCharacteristic(characteristic.getValue());
        }

        // Runs for every read, including unmatched UUIDs; after the fifth of the five pending
        // reads returns, size is 0 and VRMS starts.
        remainingCharacteristics.remove(characteristic);
        if (remainingCharacteristics.size() == 0) {
            startVRMS();
        }
    }

    /**
     * Stamps the reading with the counters timestamp, so result.counters must already be set or
     * this throws NullPointerException; the read chain guarantees counters comes first.
     */
    private void handleBatteryCharacteristic(byte[] batteryCharacteristicValue) {
        BatteryRecord batteryRecord = new BatteryRecord(batteryCharacteristicValue,
                result.getCounters().getTimestamp());
        result.setBatteryRecord(batteryRecord);
    }

    /**
     * If deserialization throws, falls back to a blank SensorOpenSpace; in both cases the raw
     * bytes are attached, so the result always gets an open-space object.
     */
    private void handleOpenSpaceCharacteristic(byte[] openSpaceCharacteristicValue) {
        SensorOpenSpace openSpace = new SensorOpenSpace();
        try {
            SensorOpenSpace deserialized = openSpace.deSerializeData(openSpaceCharacteristicValue);
            deserialized.setOpenSpaceBytes(openSpaceCharacteristicValue);
            result.setOpenSpace(deserialized);
        } catch (Exception e) {
            e.printStackTrace();
            openSpace.setOpenSpaceBytes(openSpaceCharacteristicValue);
            result.setOpenSpace(openSpace);
        }

    }

    /**
     * Routes chunks of the four streams to their handlers; notifications from any other
     * characteristic only reach super.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic.getUuid().equals(VRMS)) {
            //retrieve data
            handleVRMS(characteristic.getValue());
        } else if (characteristic.getUuid().equals(TRENDS)) {
            handleTrends(characteristic.getValue());
        } else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            handleAlarmTrends(characteristic.getValue());
        } else if (characteristic.getUuid().equals(REPORTS)) {
            handleReports(characteristic.getValue());
        }
    }

    /**
     * Called from handleVRMS with the result as it stands after VRMS, when trends, alarm trends
     * and reports are still null; empty here.
     */
    @Override
    public void completionHandler(Object object) {
    }

    /**
     * Empty; reads are dispatched in onCharacteristicRead instead.
     */
    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
    }


    private void handleCountersData(byte[] value){

        // The CountersRecord constructor also sets mIAlertRuntime as a side effect.
        result.counters = new CountersRecord(value);
    }

    private void handleThresholdHigh(byte[] value){
        // Parsed record gets the packet supplied at construction; the low threshold is handled the
        // same way.
        result.thresholdHigh = new ThresholdHighRecord(value);
        result.thresholdHigh.setPacket(packet);
    }

    private void handleThresholdLow(byte[] value){
        result.thresholdLow = new ThresholdLowRecord(value);
        result.thresholdLow.setPacket(packet);

    }

    /**
     * Non-static inner class; the outer callback writes several fields directly instead of through
     * setters. isRunning is copied from the VRMS record.
     */
    public class InitialDataCallBackResult{

        private boolean isRunning;
        private SensorOpenSpace openSpace;
        private BatteryRecord batteryRecord;
        private VrmsRecord vrms;
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;
        private CountersRecord counters;

        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;
        private ArrayList<ReportRecord> reports;

        /**
         * Raw stream bytes, kept only when their length is a multiple of 18; otherwise they stay
         * null.
         */
        private byte[] trendsBytes;
        private byte[] reportBytes;

        private byte[] alTrendsBytes;


        public boolean isRunning() {
            return isRunning;
        }

        public void setRunning(boolean isRunning) {
            this.isRunning = isRunning;
        }

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace openSpace) {
            this.openSpace = openSpace;
        }

        public BatteryRecord getBatteryRecord() {
            return batteryRecord;
        }

        public void setBatteryRecord(BatteryRecord batteryRecord) {
            this.batteryRecord = batteryRecord;
        }

        public VrmsRecord getVrms() {
            return vrms;
        }

        public void setVrms(VrmsRecord vrms) {
            this.vrms = vrms;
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

        public CountersRecord getCounters() {
            return counters;
        }

        public void setCounters(CountersRecord counters) {
            this.counters = counters;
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

        public ArrayList<ReportRecord> getReports() {
            return reports;
        }

        public void setReports(ArrayList<ReportRecord> reports) {
            this.reports = reports;
        }

        public void setTrendsBytes(byte[] trendsBytes) {
            this.trendsBytes = trendsBytes;
        }

        public byte[] getTrendsBytes() {
            return trendsBytes;
        }

        public byte[] getReportBytes() {
            return reportBytes;
        }

        public byte[] getAlTrendsBytes() {
            return alTrendsBytes;
        }
    }


    // Starts the VRMS collection.
    void startVRMS() {
        // Each stage start creates a new Timer, whose own thread performs the write 100 ms later,
        // outside the callback that requested it.
        Log.w(TAG, "Starting VRMS");
        // The request is sent after a 100 ms delay
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //iAlert expects a value of FD
                vrmsCharacteristic.setValue(new byte[]{(byte) 0xFD, 0x00, 0x00, 0x00});
                // Notifications are enabled before the write, so chunks sent in answer reach
                // onCharacteristicChanged.
                mGatt.setCharacteristicNotification(vrmsCharacteristic, true);
                mGatt.writeCharacteristic(vrmsCharacteristic);
            }
        };
        timer.schedule(timerTask, 100);
    }

    /**
     * Handles data associated with the VRMS characteristic
     */
    protected void handleVRMS(byte[] data) {

        // An empty chunk marks the end of the stream. Example: chunks of 20, 20 and 8 bytes
        // followed by an empty one give a 48-byte buffer to parse.
        if (data.length > 0) {

            mVRMSBuffer.write(data, 0, data.length);
            Log.w(TAG, "VRMS DATA:" + bytesToHex(data));
        } else {
            Log.w(TAG, "Did get VRMS");

            // Notifications are switched off before parsing, so no further VRMS chunks reach the
            // buffer.
            mGatt.setCharacteristicNotification(vrmsCharacteristic, false);

            VrmsRecord vrmsRecord = VrmsRecord.parseVRMS(mVRMSBuffer.toByteArray());

            result.setVrms(vrmsRecord);
            result.setRunning(vrmsRecord.isRunning());
            completionHandler(result);

            // Status becomes WaitingToClose here even though three more streams follow; the
            // delegate only learns that VRMS is done.
            mStatus= ConnectionStatus.WaitingToClose;
            mStatusDelegate.onStatusChanged(ACTION_GATT_DID_GET_VRMS);

            //Initiate Trends download
            startTrends();
        }

    }


     protected void startTrends() {
        Log.w(TAG, "Starting Trends");
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                // The same "1" command value, converted by intToByteArray, starts the trends,
                // alarm trends and reports streams.
                String myStr = "1";
                byte[] trendsValue = intToByteArray((myStr));
                trendsCharacteristic.setValue(trendsValue);
                mGatt.setCharacteristicNotification(trendsCharacteristic, true);
                mGatt.writeCharacteristic(trendsCharacteristic);
            }
        };
        timer.schedule(timerTask, 100);
    }


    protected void handleTrends(byte[] data) {
        if (data.length > 0) {
            mTrendsBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did get Trends");
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            // Parsed against the runtime taken from counters.
            ArrayList<TrendRecord> trends = TrendsCallback.parseTrends(mTrendsBuffer.toByteArray(), mIAlertRuntime);
            result.trends = trends;
            // Raw bytes kept only for lengths that are a multiple of 18: 36 bytes are kept, 40 are
            // not and trendsBytes stays null. The parsed list is stored either way.
            if (mTrendsBuffer.toByteArray().length % 18 == 0) {
                result.setTrendsBytes(mTrendsBuffer.toByteArray());
            }
            startAlarmTrends();
        }

    }


    private void startAlarmTrends() {
        Log.w(TAG, "Starting Alarm Trends");
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                String myStr = "1";
                byte[] trendsValue = intToByteArray((myStr));
                alarmTrendsCharacteristic.setValue(trendsValue);
                mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        };
        timer.schedule(timerTask, 100);
    }


    private void handleAlarmTrends(byte[] data) {
        if (data.length > 0) {
            mAlarmTrendsBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did get Alarm Trends");
            mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, false);
            // Same parsing and 18-byte length check as trends, stored in alarmTrends and
            // alTrendsBytes.
            ArrayList<TrendRecord> alarmTrends = TrendsCallback.parseTrends(mAlarmTrendsBuffer.toByteArray(), mIAlertRuntime);
            result.alarmTrends = alarmTrends;
            if (mAlarmTrendsBuffer.toByteArray().length % 18 == 0) {
                result.alTrendsBytes = mAlarmTrendsBuffer.toByteArray();
            }
            startReports();
        }

    }

    private void startReports() {
        Log.w(TAG, "Starting Reports");
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                //iAlert expects a value of 1 to prepare and start sending reports
                String myStr = "1";
                byte[] trendsValue = intToByteArray((myStr));
                reportsCharacteristic.setValue(trendsValue);
                mGatt.setCharacteristicNotification(reportsCharacteristic, true);
                mGatt.writeCharacteristic(reportsCharacteristic);
            }
        };
        timer.schedule(timerTask, 100);
    }


    private void handleReports(byte[] data) {

        if (data.length > 0) {
            mReportsBuffer.write(data, 0, data.length);
        } else {
            Log.w(TAG, "Did get Reports");
            mGatt.setCharacteristicNotification(reportsCharacteristic, false);
            // The disconnect and the status broadcast happen before reportBytes is set and
            // trendsCompletionHandler runs, so that handler sees the complete result after the
            // link is closed.
            ArrayList<ReportRecord> reports = parseReports(mReportsBuffer.toByteArray());
            result.reports = reports;
            mGatt.disconnect();
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            // Length check uses 18 bytes, as with trends: 36 bytes are kept, 40 are not.
            if (mReportsBuffer.toByteArray().length % 18 == 0) {
                result.reportBytes = mReportsBuffer.toByteArray();
            }
            trendsCompletionHandler(result);
        }

    }

    /**
     * Cuts the buffer into 46-byte slices. Arrays.copyOfRange pads past the end with zeros, so 100
     * bytes give slices 0–46, 46–92 and 92–138, the last holding 8 real bytes and 38 zeros. A
     * slice is kept only if it passes Record.isRecordValid and its timestamp is valid. Every
     * record shares one Date taken at the start. Empty input gives an empty list.
     */
    private ArrayList<ReportRecord> parseReports(byte[] rawData) {

        ArrayList<ReportRecord> records = new ArrayList<>();

        Date date = new Date();
        int index = 0;
        int step = 46;

        while (index < rawData.length) {

            int endPos = index + step;
            byte[] record = Arrays.copyOfRange(rawData, index, endPos);

            if (Record.isRecordValid(record)) {
                ReportRecord reportRecord = new ReportRecord(record, mIAlertRuntime, date);
                if (reportRecord.isTimestampValid()) {
                    records.add(reportRecord);
                }
            }
            index = endPos;
        }
        return records;
    }


    /**
     * Called once, after reports, with the fully populated result; empty here.
     */
    protected void trendsCompletionHandler(InitialDataCallBackResult results) {

    }
    /**
     * Non-static so its constructor can set the outer mIAlertRuntime.
     */
    public class CountersRecord {


        private Integer running;
        private Integer idle;
        private Integer inVib;
        private Integer inAlarm;
        private Integer timestamp;
        private String iAlertName;
        private byte [] countersBytes;

        public CountersRecord(){}

        /**
         * Reads four 2-byte unsigned counters, then a 4-byte int as the timestamp, in ByteBuffer's
         * default big-endian order. Fewer than 12 bytes throws BufferUnderflowException; extra
         * bytes are ignored. The 2-byte chunk array is reused for each counter.
         */
        public  CountersRecord(byte[]value){
            ByteBuffer byteBuffer = ByteBuffer.wrap(value);
            byte[] chunk = new byte[2];
            byteBuffer.get(chunk, 0, 2);
            int run = ParserHelper.parseUnsignedShort(chunk);
            byteBuffer.get(chunk, 0, 2);
            int idl = ParserHelper.parseUnsignedShort(chunk);
            byteBuffer.get(chunk, 0, 2);
            int inVib = ParserHelper.parseUnsignedShort(chunk);
            byteBuffer.get(chunk, 0, 2);
            int inAlert = ParserHelper.parseUnsignedShort(chunk);
            int time = byteBuffer.getInt();
            setRunning(run);
            setIdle(idl);
            setInVib(inVib);
            setInAlarm(inAlert);
            mIAlertRuntime = time;
            setTimestamp(time);
            // Keeps the array reference it was given.
            countersBytes = value;
        }


        /**
         * Builds '#KEY;value' pairs: inAlarm goes under HOURS_IN_TEMP and timestamp under
         * TOTAL_RUNTIME. Unset fields print "null"; iAlertName, for instance, stays null unless
         * setiAlertName was called.
         */
        public String toJsonString(){

            return "#HOURS_IN_TEMP;"+ inAlarm
                    + "#HOURS_IN_VIB;" + inVib
                    + "#HOURS_IDLE;" + idle
                    + "#TOTAL_RUNTIME;" + timestamp
                    + "#HOURS_RUNNING;" + running
                    + "#IALERTID;" +iAlertName;

        }

        public void setiAlertName(String value) {
            iAlertName = value;
        }


        public String getiAlertName() {
            return iAlertName;
        }

        public Integer getRunning() {
            return running;
        }

        public void setRunning(Integer running) {
            this.running = running;
        }

        public Integer getIdle() {
            return idle;
        }

        public void setIdle(Integer idle) {
            this.idle = idle;
        }

        public Integer getInVib() {
            return inVib;
        }

        public void setInVib(Integer inVib) {
            this.inVib = inVib;
        }

        public Integer getInAlarm() {
            return inAlarm;
        }

        public void setInAlarm(Integer inAlarm) {
            this.inAlarm = inAlarm;
        }

        public Integer getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Integer timestamp) {
            this.timestamp = timestamp;
        }

        public byte[] getCountersBytes() {
            return countersBytes;
        }

        public void setCountersBytes(byte[] countersBytes) {
            this.countersBytes = countersBytes;
        }
    }
}
