/*
 * Runs one Bluetooth LE session with a sensor device and collects everything it reports into a
 * single result object: counters, thresholds, battery, open-space data, VRMS, system parameters on
 * V3 devices, trends, alarm trends, reports and a running threshold. The first five values are
 * read in a chain inside onCharacteristicRead, where each finished read issues the next one. When
 * all five are done, the VRMS request starts. Each bulk stream arrives as notifications that are
 * appended to its own buffer until an empty notification ends it; the stream is then parsed and
 * the next stage is requested on a 100 ms timer. The session ends in disconnect, which passes the
 * shared result to an overridable hook.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecord;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.ITTSystemParamsRecord;
import com.melvenia.charilaolaliotis.iAlert.record.Record;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses get the data through completionHandler and trendsCompletionHandler, which are empty
 * here. completionHandler runs after VRMS (or after the system parameters on V3 devices).
 * trendsCompletionHandler runs from disconnect.
 */
public class InitialDataCallBack12 extends GattCallback {

    /**
     * Filled stage by stage on the callback's shared instance, so each field stays null until its
     * stage has finished.
     */
    public class InitialDataCallBack12Result {

        private CountersRecord counters;
        private ThresholdHighRecord thresholdHigh;
        private ThresholdLowRecord thresholdLow;

        private VrmsRecord vrms;
        private ITTSystemParamsRecord paramsRecord;
        /**
         * Set only when the trends stream length is a multiple of 18 bytes; otherwise it stays
         * null even though the parsed trends are stored.
         */
        private byte[] trendsBytes;
        private byte[] alTrendsBytes;
        private ArrayList<TrendRecord> trends;
        private ArrayList<TrendRecord> alarmTrends;
        private ArrayList<ReportRecord> reports;
        private BatteryRecord batteryRecord;
        private Float runningThreshold;
        /**
         * Taken from the parsed VRMS record once the VRMS stream ends.
         */
        private boolean isRunning;
        /**
         * Holds the raw four bytes after a failed float parse as well, so it can be non-null while
         * runningThreshold is null.
         */
        private byte[] runThresholdBytes;
        /**
         * Set only when the reports stream length is a multiple of 46 bytes.
         */
        private byte[] reportBytes;
        private SensorOpenSpace openSpace;

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace openSpace) {
            this.openSpace = openSpace;
        }

        public boolean isRunning() {
            return isRunning;
        }

        public void setRunning(boolean running) {
            isRunning = running;
        }

        public Float getRunningThreshold() {
            return runningThreshold;
        }

        public void setRunningThreshold(Float runningThreshold) {
            this.runningThreshold = runningThreshold;
        }

        public BatteryRecord getBatteryRecord() {
            return batteryRecord;
        }

        public void setBatteryRecord(BatteryRecord batteryRecord) {
            this.batteryRecord = batteryRecord;
        }

        public void setTrendsBytes(byte[] data) {
            this.trendsBytes = data;
        }

        public VrmsRecord getVrms() {
            return vrms;
        }

        public void setVrms(VrmsRecord vrms) {
            this.vrms = vrms;
        }

        public ITTSystemParamsRecord getParamsRecord() {
            return paramsRecord;
        }

        public void setParamsRecord(ITTSystemParamsRecord paramsRecord) {
            this.paramsRecord = paramsRecord;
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

        public byte[] getTrendsBytes() {
            return trendsBytes;
        }

        public byte[] getReportBytes(){return reportBytes;}

        public byte[] getAlTrendsBytes() {
            return alTrendsBytes;
        }

        public void setAlTrendsBytes(byte[] trendsBytes) {
            this.alTrendsBytes = trendsBytes;
        }

        public byte[] getRunThresholdBytes() {return runThresholdBytes;}
    }

    /**
     * Non-static inner class, so building one from bytes also writes the enclosing callback's
     * mIAlertRuntime.
     */
    public class CountersRecord {

        private Integer running;
        private Integer idle;
        private Integer inVib;
        private Integer inAlarm;
        private Integer timestamp;
        private byte[] countersBytes;
        private String iAlertName;
        /**
         * Output is '#'-prefixed key;value pairs, not JSON. For example, running 5, idle 2, inVib
         * 1, inAlarm 0, timestamp 300 and name X give
         * "#HOURS_IN_TEMP;0#HOURS_IN_VIB;1#HOURS_IDLE;2#TOTAL_RUNTIME;300#HOURS_RUNNING;5#IALERTID;X".
         * Any unset field prints as "null".
         */
        public String toJsonString(){
            return "#HOURS_IN_TEMP;"+inAlarm+
                    "#HOURS_IN_VIB;"+inVib+
                    "#HOURS_IDLE;" + idle +
                    "#TOTAL_RUNTIME;" +timestamp+
                    "#HOURS_RUNNING;" + running +
                    "#IALERTID;" + iAlertName;
        }
        public CountersRecord() {
        }
        public void setiAlertName(String name){iAlertName = name;};
        public String getiAlertName(){return iAlertName;};
        /**
         * Byte layout is four 2-byte fields (running, idle, inVib, inAlarm) decoded by
         * ParserHelper, then bytes 8 to 11 read as a big-endian signed int. Input shorter than 12
         * bytes makes ByteBuffer throw BufferUnderflowException, and bytes past 12 are ignored.
         */
        public CountersRecord(byte[] data) {
            ByteBuffer wrapped = ByteBuffer.wrap(data); // big-endian by default
            // One scratch array is reused for all four fields; this works because each value is
            // parsed before the next get overwrites the array.
            byte[] bytes = new byte[2];
            wrapped.get(bytes, 0, 2);
            int tmpRunning = ParserHelper.parseUnsignedShort(bytes);
            wrapped.get(bytes, 0, 2);
            int tmpIdle = ParserHelper.parseUnsignedShort(bytes);
            wrapped.get(bytes, 0, 2);
            int tmpInVib = ParserHelper.parseUnsignedShort(bytes);
            wrapped.get(bytes, 0, 2);
            int tmpInAlarm = ParserHelper.parseUnsignedShort(bytes);
            int tmpTimestamp = wrapped.getInt();
            setRunning(tmpRunning);
            setIdle(tmpIdle);
            setInVib(tmpInVib);
            setInAlarm(tmpInAlarm);
            mIAlertRuntime = tmpTimestamp; // the timestamp is also the callback's runtime
            setTimestamp(tmpTimestamp);
            // Stores the caller's array itself, so later changes to that array show up here.
            countersBytes = data;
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

    /**
     * The InitialDataCallBack built with two nulls only serves as the enclosing instance that
     * `ini.new` needs to create its inner CountersRecord. All fields are copied across, and the
     * raw byte array is shared, not cloned.
     */
    public static InitialDataCallBack.CountersRecord transformCounter(CountersRecord old){
        InitialDataCallBack ini = new InitialDataCallBack(null,null);
        InitialDataCallBack.CountersRecord newCountersRecord = ini.new CountersRecord();

        newCountersRecord.setiAlertName(old.getiAlertName());
        newCountersRecord.setRunning(old.getRunning());
        newCountersRecord.setIdle(old.getIdle());
        newCountersRecord.setInVib(old.getInVib());
        newCountersRecord.setInAlarm(old.getInAlarm());
        newCountersRecord.setTimestamp(old.getTimestamp());
        newCountersRecord.setCountersBytes(old.getCountersBytes());
        return newCountersRecord;
    }

    /**
     * Same conversion from the record-package counters type, except that the raw counter bytes are
     * not copied.
     */
    public static InitialDataCallBack.CountersRecord transformCounter1(com.melvenia.charilaolaliotis.iAlert.record.CountersRecord old){
        InitialDataCallBack ini = new InitialDataCallBack(null,null);
        InitialDataCallBack.CountersRecord newCountersRecord = ini.new CountersRecord();

        newCountersRecord.setiAlertName(old.getiAlertName());
        newCountersRecord.setRunning(old.getRunning());
        newCountersRecord.setIdle(old.getIdle());
        newCountersRecord.setInVib(old.getInVib());
        newCountersRecord.setInAlarm(old.getInAlarm());
        newCountersRecord.setTimestamp(old.getTimestamp());

        return newCountersRecord;
    }

    /**
     * Broadcast once VRMS (and, on V3 devices, the system parameters) has been handed to
     * completionHandler, just before trend collection starts.
     */
    public static final String ACTION_GATT_DID_GET_VRMS =
            "com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS";
    /**
     * toUpperCase does not change the parsed value, because UUID.fromString accepts hex digits in
     * either case.
     */
    private static final UUID THRESHOLD_LOW = UUID.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID THRESHOLD_HIGH = UUID.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID VRMS = UUID.fromString("8c3bff25-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TIMESTAMPS = UUID.fromString("8c3bff20-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID TRENDS = UUID.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID ALARM_TRENDS = UUID.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID REPORTS = UUID.fromString("8c3bff27-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID BATTERY = UUID.fromString("8c3bff19-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID RUNNING_THRESHOLD = UUID.fromString("8c3bff1a-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private static final UUID OPENSPACE = UUID.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
    private BluetoothGattCharacteristic countersCharacteristic;
    /**
     * The one result object that every handler writes into and that both completion hooks receive.
     */
    protected InitialDataCallBack12Result result = new InitialDataCallBack12Result();
    /**
     * Routes notifications on the VRMS characteristic: false sends them to the VRMS handler, true
     * to the system-parameter handler. Only startSystemParams sets it to true.
     */
    private boolean didFinishVRMS = false;
    private BluetoothGattCharacteristic thresHighCharacteristic;
    private BluetoothGattCharacteristic thresLowCharacteristic;
    protected BluetoothGattCharacteristic vrmsCharacteristic;
    private BluetoothGattCharacteristic timestampsCharacteristic;
    protected BluetoothGattCharacteristic trendsCharacteristic;
    protected BluetoothGattCharacteristic alarmTrendsCharacteristic;
    private BluetoothGattCharacteristic reportsCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BluetoothGattCharacteristic runningThresholdCharacteristic;
    private BluetoothGattCharacteristic openSpaceCharacteristic;
    /**
     * first_timestamp and last_timestamp bound the window sent by timestampsToByteArray. They are
     * recomputed in handleTimestamps before each trends or alarm-trends request.
     */
    protected int first_timestamp;
    protected int last_timestamp;
    /**
     * Overwritten in handleTimestamps before it is read, and only compared with zero there.
     */
    protected int trends_bytes = 73728;
    /**
     * Either "TRENDS" or "ALARM_TRENDS". It picks the database key for the last stored timestamp
     * and which request handleTimestamps starts.
     */
    protected String trendType;
    protected DBHelper dbHelper = DBHelper.getInstance();
    protected String iAlertName;

    /**
     * Initial reads still outstanding; the VRMS stage starts when this list becomes empty.
     */
    private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<>();

    protected LEPacket packet;

    /**
     * The stream buffers are only appended to in this class and never reset, so each stream is
     * expected to run once per instance.
     */
    protected ByteArrayOutputStream mVRMSBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream systemParamsBuffer = new ByteArrayOutputStream();
    protected ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
    protected ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mReportsBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream mBulkDataBuffer;

    public InitialDataCallBack12(GattCallback.BluetoothGattStatusUpdate d, LEPacket iAlert) {
        super(d);
        packet = iAlert;
        mBulkDataBuffer = new ByteArrayOutputStream();
    }

    @Override
    public UUID getCharacteristicUUID() {
        // Identifies this callback by the counters characteristic.
        return COUNTERS_UUID;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // getService returns null when the device lacks the service, and the next
        // getCharacteristic call then throws NullPointerException.
        BluetoothGattService service = mGatt.getService(IALERT_SERVICE_UUID);
        iAlertName = mGatt.getDevice().getName();
        countersCharacteristic = service.getCharacteristic(COUNTERS_UUID);
        openSpaceCharacteristic = service.getCharacteristic(OPENSPACE);
        thresHighCharacteristic = service.getCharacteristic(THRESHOLD_HIGH);
        thresLowCharacteristic = service.getCharacteristic(THRESHOLD_LOW);
        vrmsCharacteristic = service.getCharacteristic(VRMS);
        timestampsCharacteristic = service.getCharacteristic(TIMESTAMPS);
        trendsCharacteristic= service.getCharacteristic(TRENDS);
        alarmTrendsCharacteristic= service.getCharacteristic(ALARM_TRENDS);
        reportsCharacteristic= service.getCharacteristic(REPORTS);
        batteryCharacteristic = service.getCharacteristic(BATTERY);
        runningThresholdCharacteristic = service.getCharacteristic(RUNNING_THRESHOLD);

        // Insertion order does not matter here; the actual read order is set by the chain in
        // onCharacteristicRead, and this list only counts completions.
        remainingCharacteristics.add(batteryCharacteristic);
        remainingCharacteristics.add(countersCharacteristic);
        remainingCharacteristics.add(thresHighCharacteristic);
        remainingCharacteristics.add(thresLowCharacteristic);
        remainingCharacteristics.add(openSpaceCharacteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Chain is counters, then high threshold, then low threshold, then battery, then open
        // space. The read status is not checked, so a failed read is parsed like a successful one.
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            this.handleCountersData(characteristic.getValue());
            mIAlertRuntime = result.getCounters().getTimestamp();
            mGatt.readCharacteristic(thresHighCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_HIGH)) {
            this.handleThresholdHigh(characteristic.getValue());
            mGatt.readCharacteristic(thresLowCharacteristic);
        } else if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
            this.handleThresholdLow(characteristic.getValue());
            // The battery must come after the counters, because handleBatteryCharacteristic
            // dereferences result.getCounters().
            mGatt.readCharacteristic(batteryCharacteristic);
        }
        else if(characteristic.getUuid().equals(BATTERY))
        {
            this.handleBatteryCharacteristic(characteristic.getValue());
            mGatt.readCharacteristic(openSpaceCharacteristic);
        }
        else if(characteristic.getUuid().equals(OPENSPACE)){
            // Open space is the last link and issues no further read; its removal normally empties
            // the list and starts VRMS.
            this.handleOpenSpaceCharacteristic(characteristic.getValue());

        }
        else if (characteristic.getUuid().equals(RUNNING_THRESHOLD)) {
            // The running threshold is read only after the reports stage and is not in the initial
            // list. Returning here keeps it out of the counting below and avoids starting VRMS a
            // second time.
            this.handleRunningThreshold(characteristic.getValue());
            return;
        }
        remainingCharacteristics.remove(characteristic);
        if(remainingCharacteristics.size()==0) {
            startVRMS();
        }

    }

    private void handleCountersData(byte[] value) {
        result.counters = new CountersRecord(value);
    }

    private void handleThresholdHigh(byte[] value) {
        result.thresholdHigh = new ThresholdHighRecord(value);
        result.thresholdHigh.setPacket(packet);
    }

    private void handleThresholdLow(byte[] value) {
        result.thresholdLow = new ThresholdLowRecord(value);
        result.thresholdLow.setPacket(packet);
    }

    private void handleBatteryCharacteristic(byte[] value) {
        // V3 devices are detected from the device name. Both record types take the counters
        // timestamp as the runtime reference.
        BatteryRecord batteryRecord = ScanScreenHelper.isiAlertV3(this.iAlertName) ? new BatteryRecordV3(value, result.getCounters().getTimestamp()):new BatteryRecord(value, result.getCounters().getTimestamp());
        result.setBatteryRecord(batteryRecord);
    }

    /**
     * If deserializing throws, a blank instance carrying the raw bytes is stored instead, so
     * result.openSpace is set in both branches.
     */
    private void handleOpenSpaceCharacteristic(byte[] value) {
        SensorOpenSpace spaceCharacteristic = new SensorOpenSpace();
        try {
            SensorOpenSpace deserialized = spaceCharacteristic.deSerializeData(value);
            deserialized.setOpenSpaceBytes(value);
            result.setOpenSpace(deserialized);
        }catch (Exception e ){
            e.printStackTrace();
            spaceCharacteristic.setOpenSpaceBytes(value);
            result.setOpenSpace(spaceCharacteristic);
        }
    }
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // The VRMS characteristic carries two consecutive streams; didFinishVRMS decides which
        // handler gets each chunk.
        if (characteristic.getUuid().equals(VRMS)) {
            if (!didFinishVRMS) {
                this.handleVRMS(characteristic.getValue());
            } else {
                this.handleSystemParamsData(characteristic.getValue());
            }
            return;
        } else if (characteristic.getUuid().equals(TIMESTAMPS)) {
            // timestamp notifications are ignored
            return;
        } else if (characteristic.getUuid().equals(TRENDS)) {
            this.handleTrends(characteristic.getValue());
            return;
        } else if (characteristic.getUuid().equals(ALARM_TRENDS)) {
            this.handleAlarmTrends(characteristic.getValue());
            return;
        }
        else if (characteristic.getUuid().equals(REPORTS)) {
            this.handleReports(characteristic.getValue());
            return;
        }

    }

    /**
     * After 100 ms, on the Timer thread, enables notifications and writes a 4-byte command
     * starting with 0xFD to the VRMS characteristic. The boolean results of both calls are not
     * checked.
     */
    private void startVRMS() {
        Log.w(TAG, "Starting VRMS");
        Timer writeTimer = new Timer();
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] value = {(byte) 0xFD,0x00,0x00,0x00};
                vrmsCharacteristic.setValue(value);
                Boolean success = mGatt.setCharacteristicNotification(vrmsCharacteristic, true);
                boolean success_write = mGatt.writeCharacteristic(vrmsCharacteristic);
            }
        }, 100);
    }

    protected void handleVRMS(byte[] value) {
        // An empty notification ends the stream; any non-empty chunk is appended in arrival order.
        if (value.length > 0) {
            mVRMSBuffer.write(value, 0, value.length);
            Log.w(TAG, "VRMS DATA:" + bytesToHex(value));
        } else { // did get VRMS
            Log.w(TAG, "Did get VRMS");
            mGatt.setCharacteristicNotification(vrmsCharacteristic, false);
            VrmsRecord vrmsRecord = VrmsRecord.parseVRMS(mVRMSBuffer.toByteArray());
            result.setVrms(vrmsRecord);
            result.setRunning(vrmsRecord.isRunning());

            // V3 devices read the system parameters before the trends
            if(!ScanScreenHelper.isiAlertV3(devicename)) {
                // On non-V3 devices the result goes to completionHandler at this point, before
                // trends are fetched, and the status moves to WaitingToClose. The check uses the
                // inherited devicename field, while the other V3 checks use iAlertName.
                this.completionHandler(this.result);
                mStatus = ConnectionStatus.WaitingToClose;
                mStatusDelegate.onStatusChanged(ACTION_GATT_DID_GET_VRMS);
                trendType = "TRENDS";
                handleTimestamps();
            } else {
                startSystemParams();
            }
        }
    }

    /**
     * Sets the routing flag before the write, so that the reply notifications reach
     * handleSystemParamsData. It then writes the single-byte command 0xF6 to the same VRMS
     * characteristic after 100 ms.
     */
    private void startSystemParams() {

        didFinishVRMS = true;
        Log.w(TAG, "Starting SystemParams");
        Timer writeTimer = new Timer();
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte command = (byte) 0xF6;
                byte[] value = {command};
                vrmsCharacteristic.setValue(value);
                Boolean success = mGatt.setCharacteristicNotification(vrmsCharacteristic, true);
                boolean success_write = mGatt.writeCharacteristic(vrmsCharacteristic);
            }
        }, 100);
    }

    /**
     * Same chunk-then-empty protocol as VRMS; on completion this takes over the role that the VRMS
     * handler has on non-V3 devices.
     */
    private void handleSystemParamsData(byte[] value) {
        if (value.length > 0) {
            systemParamsBuffer.write(value, 0, value.length);
            Log.w(TAG, "SystemParams DATA:" + bytesToHex(value));
        } else { // did get SystemParams
            Log.w(TAG, "Did get SystemParams");
            mGatt.setCharacteristicNotification(vrmsCharacteristic, false);
            ITTSystemParamsRecord params = ITTSystemParamsRecord.recordWithData(systemParamsBuffer.toByteArray());
            result.setParamsRecord(params);
            this.completionHandler(this.result);

            mStatus = ConnectionStatus.WaitingToClose;
            mStatusDelegate.onStatusChanged(ACTION_GATT_DID_GET_VRMS);
            trendType = "TRENDS";
            handleTimestamps();
        }

    }


    /**
     * Computes the request window for the current trendType, then either starts that request or,
     * when the window is empty for TRENDS, records an empty trend list and recurses once for
     * ALARM_TRENDS.
     */
    protected void handleTimestamps() {
        first_timestamp = (int) dbHelper.getLastTimeStamp(iAlertName, trendType);

        // For alarm trends, a database value of 0 is raised to 1, so the window never starts at
        // zero.
        if (trendType.equals("ALARM_TRENDS") && (first_timestamp == 0)) first_timestamp = 1;
        
        last_timestamp = (int)this.mIAlertRuntime;
        // Expected byte count is 18 bytes per 12-unit step, rounded down. With first 100 and last
        // 160, 60 / 12 = 5, giving 90 bytes. With a difference of 5, the result is 0. If the
        // stored timestamp is past the runtime, the result is negative, and the nonzero test below
        // still starts a request.
        trends_bytes = 18 * (int) Math.floor((last_timestamp -first_timestamp) / 12.0);
        
        if (trends_bytes != 0) {
            if (trendType.equals("TRENDS")){
                startTrends();
            }
            else {
                startAlarmTrends();
            }
        } else {
            // When nothing is pending, TRENDS falls through to the alarm-trend calculation, while
            // ALARM_TRENDS still sends its request.
            if (trendType.equals("TRENDS")){
                result.trends = new ArrayList<>();
                trendType = "ALARM_TRENDS";
                handleTimestamps();
            } else {
                startAlarmTrends();
            }
        }
    }

    /**
     * Parses a hex string and keeps only the low 8 bits: "1F" gives 0x1F, and "1FF" (511) gives
     * 0xFF. A string that is not hex makes Integer.parseInt throw NumberFormatException.
     */
    public byte[] hexIntToByteArray(String value) {
        int val = Integer.parseInt(value, 16);
        short s = (short) val;
        byte b = (byte) (s & 0xFF);
        byte[] bytes = new byte[1];
        bytes[0] = b;
        return bytes;
    }


    /**
     * Only the trends stage switches the status to Sending and broadcasts it. The write carries
     * the 8-byte window and happens 100 ms later, after notifications have been enabled.
     */
    protected void startTrends() {
        mStatus = ConnectionStatus.Sending;
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
        Log.w(TAG, "Starting Trends");
        Timer writeTimer = new Timer();
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] value = timestampsToByteArray();
                trendsCharacteristic.setValue(value);
                Boolean success = mGatt.setCharacteristicNotification(trendsCharacteristic, true);
                boolean success_write = mGatt.writeCharacteristic(trendsCharacteristic);
            }
        }, 100);
    }

    /**
     * Runtime-relative parsing uses mIAlertRuntime, which was set from the counters. The parser
     * variant is picked by the V3 name check.
     */
    protected void handleTrends(byte[] value) {
        if (value.length > 0) {
            mTrendsBuffer.write(value, 0, value.length);
        } else { // did get Trends
            Log.w(TAG, "Did get Trends");
            mGatt.setCharacteristicNotification(trendsCharacteristic, false);
            ArrayList<TrendRecord> trendsRecords;

            if(ScanScreenHelper.isiAlertV3(this.iAlertName)) {

                    trendsRecords = TrendsCallback.parseTrendsV3(mTrendsBuffer.toByteArray(),this.mIAlertRuntime);


            }
            else{
                        trendsRecords = TrendsCallback.parseTrends(mTrendsBuffer.toByteArray(),this.mIAlertRuntime);

            }

            result.trends=trendsRecords;
            trendType = "ALARM_TRENDS";
            // Raw bytes are kept only when the stream splits evenly into 18-byte records.
            if(mTrendsBuffer.toByteArray().length%18==0) {
                result.trendsBytes = mTrendsBuffer.toByteArray();
            }

            // Switching trendType before this call makes handleTimestamps compute the alarm-trend
            // window next.
            handleTimestamps();
                   }
    }

    /**
     * Packs first_timestamp then last_timestamp as big-endian 4-byte ints. For example, first 1
     * and last 300 give 00 00 00 01 00 00 01 2C.
     */
    public byte[] timestampsToByteArray() {
        byte[] value = { ByteBuffer.allocate(4).putInt(first_timestamp).array()[0],
                ByteBuffer.allocate(4).putInt(first_timestamp).array()[1],
                ByteBuffer.allocate(4).putInt(first_timestamp).array()[2],
                ByteBuffer.allocate(4).putInt(first_timestamp).array()[3],
                ByteBuffer.allocate(4).putInt(last_timestamp).array()[0],
                ByteBuffer.allocate(4).putInt(last_timestamp).array()[1],
                ByteBuffer.allocate(4).putInt(last_timestamp).array()[2],
                ByteBuffer.allocate(4).putInt(last_timestamp).array()[3] };
        return value;
    }

    /**
     * Same request as trends but on the alarm-trends characteristic, with no status change.
     */
    protected void startAlarmTrends() {
        Log.w(TAG, "Starting Alarm Trends");
        Timer writeTimer = new Timer();
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] value = timestampsToByteArray();
                alarmTrendsCharacteristic.setValue(value);

                Boolean success = mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);
                boolean success_write = mGatt.writeCharacteristic(alarmTrendsCharacteristic);
            }
        }, 100);
    }

    protected void handleAlarmTrends(byte[] value) {
        if (value.length > 0) {
            mAlarmTrendsBuffer.write(value, 0, value.length);
        } else { // did get AlarmTrends
            Log.w(TAG, "Did get Alarm Trends");
            mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, false);
            ArrayList<TrendRecord> alarmTrendsRecords;
            if(ScanScreenHelper.isiAlertV3(this.iAlertName)) {
                alarmTrendsRecords = TrendsCallback.parseTrendsV3(mAlarmTrendsBuffer.toByteArray(), this.mIAlertRuntime);
            }
            else{
                alarmTrendsRecords = TrendsCallback.parseTrends(mAlarmTrendsBuffer.toByteArray(), this.mIAlertRuntime);
            }
            result.alarmTrends = alarmTrendsRecords;
            if(mAlarmTrendsBuffer.toByteArray().length%18==0) {
                result.alTrendsBytes = mAlarmTrendsBuffer.toByteArray();
            }
            // Reports are requested next in every case, whatever the alarm trends contained.
            startReports();


        }
    }

    /**
     * Writes intToByteArray("1") as the report request; idx is fixed at 1.
     */
    private void startReports() {
        Log.w(TAG, "Starting Reports");

        Timer writeTimer = new Timer();
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                int idx = 1;
                byte[] value = intToByteArray(String.valueOf(idx));
                reportsCharacteristic.setValue(value);
                Boolean success = mGatt.setCharacteristicNotification(reportsCharacteristic, true);
                boolean success_write = mGatt.writeCharacteristic(reportsCharacteristic);
            }
        }, 100);
    }

    private void handleReports(byte[] value) {
        if (value.length > 0) {
            mReportsBuffer.write(value, 0, value.length);
        } else { // did get REPORTS
            Log.w(TAG, "Did get Reports");
            mGatt.setCharacteristicNotification(reportsCharacteristic, false);
            // process reports data
           ArrayList<ReportRecord> reportRecords = parseReports(mReportsBuffer.toByteArray());
            result.reports = reportRecords;
            // The running-threshold read is the last stage; its reply in onCharacteristicRead
            // leads to disconnect.
            mGatt.readCharacteristic(this.runningThresholdCharacteristic);
            if(mReportsBuffer.toByteArray().length%46==0) {
                result.reportBytes = mReportsBuffer.toByteArray();
            }
        }
    }

    /**
     * Walks the stream in 46-byte slices, keeping a record only when both the slice check and the
     * record's own timestamp check pass. Every record shares the same phone time captured once
     * before the loop.
     */
    private ArrayList<ReportRecord> parseReports(byte[] data) {
        ArrayList<ReportRecord> records = new ArrayList<ReportRecord>();
        int index = 0;
        ReportRecord record;
        // reports are timed against the phone's current time
        Date report_timestamp = new Date();
        while (index < data.length) {
            // Arrays.copyOfRange pads past the end with zeros. A 100-byte stream therefore yields
            // slices 0 to 46 and 46 to 92, plus a third slice with 8 real bytes and 38 zeros.
            byte[] record_data = Arrays.copyOfRange(data, index, index + 46);
            if (Record.isRecordValid(record_data)) {
                if(ScanScreenHelper.isiAlertV3(this.iAlertName)) {
                    record = new ReportRecordV3(record_data, mIAlertRuntime, report_timestamp);
                }
                else{
                    record = new ReportRecord(record_data, mIAlertRuntime, report_timestamp);
                }
                if (record.isTimestampValid()) {
                    records.add(record);
                }
            }
            index = index + 46;
        }
        return records;
    }

    /**
     * Every path ends in disconnect, so this read always closes the session.
     */
    private void handleRunningThreshold(byte[] value) {
        // Anything other than exactly four bytes, including null, leaves the threshold null; in
        // that case the raw bytes are not stored.
        if (value == null || value.length != 4) {
            result.runningThreshold = null;
            this.disconnect();
            return;
        }
        try {
            // Reads an IEEE 754 float in big-endian order; for example, 3F 80 00 00 gives 1.0.
            ByteBuffer buf = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
            Float f = buf.getFloat();
            result.setRunningThreshold(f);
            result.runThresholdBytes=value;

            this.disconnect();
            return;
        } catch (Exception e) {
            Log.w(e.toString(),"FFT parse error");
            result.runningThreshold = null;
            result.runThresholdBytes=value;

            this.disconnect();
            return;

        }
    }

    /**
     * Disconnects, reports the Disconnected status, then passes the collected result to
     * trendsCompletionHandler.
     */
    protected void disconnect() {
        mGatt.disconnect();
        this.setmStatus(ConnectionStatus.Disconnected);
        mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        this.trendsCompletionHandler(result);
    }

    /**
     * Empty hook that subclasses override to receive the final result after disconnect.
     */
    protected void trendsCompletionHandler(InitialDataCallBack12Result result) {
    }

    @Override
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {}

    /**
     * Empty hook that subclasses override to receive the result after VRMS or system parameters.
     */
    @Override
    public void completionHandler(Object result) {}
}
