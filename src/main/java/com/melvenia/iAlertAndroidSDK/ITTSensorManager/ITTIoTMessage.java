/*
 * Wraps one sensor payload with device and app metadata so it can be sent, and turns it into a
 * length-prefixed byte stream, a topic string or a key/value map. messageWithPayload is the only
 * way to build an instance, and it fills every field except counter, which callers set afterwards
 * through setCounter. The static fields are filled once when the class loads: the topic table, the
 * app version, and the Android ID read through the context that ITTIoTManager.getContext()
 * supplies. tobyteArray, getTopic and toMap only read the instance, so they can be called in any
 * order after construction.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class ITTIoTMessage {

    /**
     * The type chooses the topic prefix in messageTopicsMap; only getTopic and toMap use it, and
     * it is never written by tobyteArray. A new constant needs a map entry, otherwise getTopic
     * starts with the text "null".
     */
    enum ITTIoTMessageType {
        ITTIoTMessageTypeAdvertisingPacket,
        ITTIoTMessageTypeHourlyTrends,
        ITTIoTMessageTypeAlarmHourlyTrends,
        ITTIoTMessageTypeShortFFTAndTWF,
        ITTIoTMessageTypeLongFFTAndTWF,
        ITTIoTMessageTypeAlarmFFT,
        ITTIoTMessageTypeTWF,
        ITTIoTMessageTypeWeeklyTrends,
        ITTIoTMessageTypeCounters,
        ITTIoTMessageTypeThresholdHigh,
        ITTIoTMessageTypeThresholdLow,
        ITTIoTMessageTypeDeviceInfo,
        ITTIoTMessageTypeBatteryStats,
        ITTIoTMessageTypeLocation,
        ITTIoTMessageTypeRunningThreshold,
        ITTIoTMessageTypeSystemParams,
        ITTIoTMessageTypePressureAdvertisingPacket,
        ITTIoTMessageTypePressureThresholds,
        ITTIoTMessageTypePressureHourlyTrends,
        ITTIoTMessageTypePressureHourlyTrendsAlarm,
        ITTIoTMessageTypePressureAcquisitionRate,
        ITTIoTMessageTypePressurePartNumber,
        ITTIoTMessageTypeiAlert3AdvertisingPacket,
        ITTIoTMessageTypeiAlert3SystemStructure,
        ITTIoTMessageTypeiAlert3Trends,
        ITTIoTMessageTypeiAlert3ManualFFTAndTWF,
        ITTIoTMessageTypeiAlert3AlarmFFTAndTWF,
        ITTIoTMessageTypeiAlert3FluxFFTAndTWF
    }

    /**
     * Filled once in the static block below and only read afterwards, by getTopic.
     */
    private static HashMap<ITTIoTMessage.ITTIoTMessageType, String> messageTopicsMap = new HashMap<ITTIoTMessage.ITTIoTMessageType, String>();
    static {
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeAdvertisingPacket, "ialert/advpacket");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeHourlyTrends, "ialert/trends_hourly");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeAlarmHourlyTrends, "ialert/trends_hourly_alarm");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeShortFFTAndTWF, "ialert/fft_short");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeLongFFTAndTWF, "ialert/fft_long");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeAlarmFFT, "ialert/fft_alarm");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeTWF, "ialert/twf");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeWeeklyTrends, "ialert/trends_weekly");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeCounters, "ialert/counters");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeThresholdHigh, "ialert/threshold_high");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeThresholdLow, "ialert/threshold_low");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeDeviceInfo, "ialert/device_information");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeBatteryStats, "ialert/battery");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeLocation, "ialert/location");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeRunningThreshold, "ialert/threshold_running");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeSystemParams, "ialert/system_params");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypePressureAdvertisingPacket, "ialert/pressure_advpacket");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypePressureThresholds, "ialert/pressure_thresholds");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypePressureHourlyTrends, "ialert/pressure_trends");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypePressureHourlyTrendsAlarm, "ialert/pressure_trends_alarm");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypePressureAcquisitionRate, "ialert/pressure_acquisition_rate");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypePressurePartNumber, "ialert/pressure_part_number");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeiAlert3AdvertisingPacket, "ialert3/advpacket");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeiAlert3SystemStructure, "ialert3/system_structure");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeiAlert3Trends, "ialert3/trend");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeiAlert3ManualFFTAndTWF, "ialert3/v_fft_twf_manual");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeiAlert3AlarmFFTAndTWF, "ialert3/v_fft_twf_alarm");
        messageTopicsMap.put(ITTIoTMessageType.ITTIoTMessageTypeiAlert3FluxFFTAndTWF, "ialert3/flux_fft_twf");
    }


    /**
     * Static initializers run in textual order, so context must come first: both lines below read
     * it when the class loads.
     */
    private static Context context = ITTIoTManager.getContext();
    private static String applicationVersion = getAppVersion();
    private static String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    private long runtime;
    private Date runtimeTimestamp;
    private Date timestamp;
    private byte[] message;
    private String userID;
    private String sensorID;
    private String appVersion;
    private String operatingSystem;
    private String ipAddress;
    private long hwswRev;
    private long sensorType;
    /**
     * Not set by messageWithPayload and not written by tobyteArray; it appears only in toMap and
     * stays 0 until setCounter is called.
     */
    private long counter;

    private ITTIoTMessageType messageType;


    /**
     * Returns null when the payload is null or empty, so callers must check the result. The IP
     * address and operating system are read when the message is created, not when it is sent.
     */
    static ITTIoTMessage messageWithPayload(
            byte[] payload,
            long runtime,
            Date runtimeTimestamp,
            String userId,
            ITTIoTMessageType messageType,
            long hwswRev,
            long sensorType,
            String sensorID) {

        ITTIoTMessage message = null;

        if (payload != null && payload.length > 0) {
            message =  new ITTIoTMessage();
            // A runtime of 0 or less is stored as 0; for example -5 becomes 0. runtimeTimestamp is
            // copied in both branches.
            if (runtime > 0) {
                message.runtime = runtime;
                message.runtimeTimestamp = runtimeTimestamp;
            } else {
                message.runtime = 0;
                message.runtimeTimestamp = runtimeTimestamp;
            }

            // timestamp and runtimeTimestamp refer to the same Date object, so both always
            // serialize to the same milliseconds.
            message.timestamp = runtimeTimestamp;
            message.message = payload;
            message.userID = userId;
            message.sensorID = sensorID;
            // Read once per process, when the class loads, rather than for each message.
            message.appVersion = applicationVersion;
            message.operatingSystem = getOperatingSystem();
            message.ipAddress = getIPAddressViaDelegate();
            message.hwswRev = hwswRev;
            message.sensorType = sensorType;
            message.messageType = messageType;
        }
        return message;
    }

    long getCounter() {
        return counter;
    }

    void setCounter(long counter) {
        this.counter = counter;
    }

    private static String getIPAddressViaDelegate() {
        return ITTSystemInfoAndUIDelegateManager.getIPAddress();
    }


    private static String getAppVersion() {
        PackageInfo pInfo = null;
        String version = "";
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the version name and the version code with a dot, so name "2.1" and code 15
            // give "2.1.15". If the package lookup fails, the empty string is kept.
            version = pInfo.versionName + "." + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("getAppVersion()", "Error: " + e.getMessage());
        }
        return version;
    }

    private static String getOperatingSystem() {
        return "Android OS " + Build.VERSION.RELEASE;
    }


    private ITTIoTMessage() {
    }

    Date getRuntimeTimestamp() {
        return runtimeTimestamp;
    }

    String getUserID() {
        return userID;
    }

    String getSensorID() {
        return sensorID;
    }



    /**
     * Each field is written as a 4-byte big-endian id, a 4-byte big-endian length and then the
     * data; ByteBuffer is big-endian by default. The id is the ITTIoTField ordinal. userID,
     * sensorID, both dates and the string fields must be non-null, or the getBytes or getTime call
     * throws NullPointerException.
     */
    byte[] tobyteArray() {
        // * Header
        // * 4 bytes ITTIoTField.ITTIoTFieldRuntime
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldRuntimeTimestamp
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldTimestamp
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldMessage
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldUserID
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldSensorID
        // * 4 bytes Length of data
        // * variable data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldAppVersion
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldOperatingSystem
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldIPAddress
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldHWSWRev
        // * 4 bytes Length of data
        // * variable Data
        //
        // * 4 bytes ITTIoTField.ITTIoTFieldSensorType
        // * 4 bytes Length of data
        // * variable Data


        byte[] data = new byte[0];

        // The long runtime is cast to int, so only its low 32 bits are sent.
        byte[] runtime = ByteBuffer.allocate(4).putInt((int) this.runtime).array();
        data = appendField(data, ITTIoTField.ITTIoTFieldRuntime.ordinal(), runtime);

        // Dates are sent as 8-byte epoch milliseconds.
        byte[] runtimeTimestamp = ByteBuffer.allocate(8).putLong(this.runtimeTimestamp.getTime()).array();
        data = appendField(data, ITTIoTField.ITTIoTFieldRuntimeTimestamp.ordinal(), runtimeTimestamp);

        byte[] timestamp = ByteBuffer.allocate(8).putLong(this.timestamp.getTime()).array();
        data = appendField(data, ITTIoTField.ITTIoTFieldTimestamp.ordinal(), timestamp);

        data = appendField(data, ITTIoTField.ITTIoTFieldMessage.ordinal(), this.message);

        // Strings use the platform default charset. For example, userID "abc" adds 4 + 4 + 3 = 11
        // bytes.
        byte[] userID = this.userID.getBytes();
        data = appendField(data, ITTIoTField.ITTIoTFieldUserID.ordinal(), userID);

        byte[] sensorID = this.sensorID.getBytes();
        data = appendField(data, ITTIoTField.ITTIoTFieldSensorID.ordinal(), sensorID);

        byte[] appVersion = this.appVersion.getBytes();
        data = appendField(data, ITTIoTField.ITTIoTFieldAppVersion.ordinal(), appVersion);

        byte[] operatingSystem = this.operatingSystem.getBytes();
        data = appendField(data, ITTIoTField.ITTIoTFieldOperatingSystem.ordinal(), operatingSystem);

        byte[] ipAddress = this.ipAddress.getBytes();
        data = appendField(data, ITTIoTField.ITTIoTFieldIPAddress.ordinal(), ipAddress);

        // hwswRev and sensorType are cast to int and sent as 4 bytes, the same as runtime.
        byte[] hwswRev = ByteBuffer.allocate(4).putInt((int) this.hwswRev).array();
        data = appendField(data, ITTIoTField.ITTIoTFieldHWSWRev.ordinal(), hwswRev);

        byte[] sensorType = ByteBuffer.allocate(4).putInt((int) this.sensorType).array();
        data = appendField(data, ITTIoTField.ITTIoTFieldSensorType.ordinal(), sensorType);

        return data;
    }

    // Appends a 4-byte field id, a 4-byte length and the field data to the buffer
    private byte[] appendField(byte[] data, int field, byte[] fieldData) {

        // Each call allocates a new array and copies the existing bytes into it. For example, an
        // empty buffer plus a 4-byte field gives 12 bytes: the id at offset 0, the length at 4 and
        // the data at 8.
        byte[] output = new byte[data.length + 8 + fieldData.length];

        byte[] byteField = ByteBuffer.allocate(4).putInt(field).array();
        byte[] fieldLength = ByteBuffer.allocate(4).putInt(fieldData.length).array();

        System.arraycopy(data, 0, output, 0, data.length);
        System.arraycopy(byteField, 0, output, data.length, 4);
        System.arraycopy(fieldLength, 0, output, data.length + 4, 4);
        System.arraycopy(fieldData, 0, output, data.length + 8, fieldData.length);

        return output;
    }


    /**
     * Joins the type's prefix, the Android ID and the decimal sensor type with slashes. For
     * example, BatteryStats with sensorType 3 gives "ialert/battery/<androidID>/3".
     */
    String getTopic() {
        return messageTopicsMap.get(messageType) + "/" + androidID + "/" + String.valueOf(sensorType);
    }

    /**
     * The double-brace form builds an anonymous HashMap subclass that keeps a reference to this
     * message. The payload and ipAddress are left out. appVersion here is recomputed through
     * getAppVersion rather than taken from the field.
     */
    Map<String, Object> toMap() {
        return new HashMap<String, Object>() {{
            put("runtime", runtime);
            put("runtimeTimestamp", getRuntimeTimestamp());
            put("timestamp", timestamp);
            put("userID", getUserID());
            put("sensorID", getSensorID());
            put("appVersion", getAppVersion());
            put("operatingSystem", getOperatingSystem());
            put("hwswRev", hwswRev);
            put("sensorType", sensorType);
            put("messageType", messageType);
            put("counter", getCounter());
        }};
    }


    /**
     * The ordinal is the field id that appears on the wire, so adding or reordering constants
     * changes the ids. ParsedData (8) and Hash (12) are never written, so the written ids jump
     * from 7 to 9.
     */
    private enum ITTIoTField {
        ITTIoTFieldRuntime,
        ITTIoTFieldRuntimeTimestamp,
        ITTIoTFieldTimestamp,
        ITTIoTFieldMessage,
        ITTIoTFieldUserID,
        ITTIoTFieldSensorID,
        ITTIoTFieldAppVersion,
        ITTIoTFieldOperatingSystem,
        ITTIoTFieldParsedData,
        ITTIoTFieldIPAddress,
        ITTIoTFieldHWSWRev,
        ITTIoTFieldSensorType,
        ITTIoTFieldHash
    }

}
