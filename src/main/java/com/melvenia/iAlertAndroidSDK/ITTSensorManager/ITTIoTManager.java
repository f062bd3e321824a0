/*
 * Queues sensor readings and command responses as MQTT records in local storage and periodically
 * uploads them to AWS IoT. Each pass first publishes over a persistent MQTT connection, then sends
 * whatever is left through the REST data API. Incoming packets are converted and saved on a
 * dedicated data-controller thread, while a separate upload thread loads the stored records,
 * publishes them and deletes each one only after a successful publish. Every completed pass
 * schedules the next one 10 seconds later through startUploading, and a 30-minute timer restarts
 * the cycle if no pass completes. In-memory byte totals per sensor and topic record what was
 * uploaded, and an optional delegate receives connection status, pending counts and upload errors.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.amazonaws.services.iotdata.model.PublishRequest;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTIoTMessage.ITTIoTMessageType;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate.ITTAWSMqttConnectionStatus;
import com.melvenia.ialert.sensor.model.ITTLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton whose state lives entirely in static fields; getInstance must run first, because it
 * stores the context and creates the handlers, uploaders and shared lists that every other member
 * uses.
 */
class ITTIoTManager {
    //logger
    static final String loggingTagForSDK = ITTLogger.getLoggingTagForSDK();
    static final String loggingTagForSystemStructureRead = ITTLogger.getLoggingTagForSystemStructureRead();
    static final String loggingTagForSystemStructureIoT = ITTLogger.getLoggingTagForSystemStructureIoT();

    //Map of mac address and counter based on reading operation
    static HashMap<String, Long> systemStructureReadsCounterPerMacAddress = new HashMap<>();

    /**
     * Increments the system-structure read count for a MAC address, starting at 1 on the first
     * call: calls with A, A, B leave A at 2 and B at 1.
     */
    static void putSystemStructureReadsCounter(String macAddress) {
        Long counter = systemStructureReadsCounterPerMacAddress.get(macAddress);
        if (counter == null) {
            systemStructureReadsCounterPerMacAddress.put(macAddress, 1L);
        } else {
            systemStructureReadsCounterPerMacAddress.put(macAddress, counter + 1L);
        }
    }

    /**
     * Set only by the first getInstance call; later calls with another context leave it unchanged.
     * ITTAWSUploader reads it when its class is initialised, to obtain the device id.
     */
    private static Context context;
    /**
     * Selects the configuration that both uploaders read when they are constructed.
     */
    private static ITTSensorManager.ITTIoTDataEnvironment ittIoTDataEnvironment;
    private static ITTCoreDataController coreDataController;
    /**
     * Maps a command's simple class name to the message type recorded with its response; filled
     * once by setMessageTypesMap.
     */
    private static HashMap<String, ITTIoTMessageType> messageTypesMap;
    /**
     * Optional listener; every notification is guarded by a null check, so leaving it unset only
     * drops status, count and error reports.
     */
    private static ITTAWSMqttConnectionStatusDelegate mqttConnectionStatusDelegate;

    private static ITTIoTManager instance;

    /**
     * Handler for the 'ITTIoTManager' thread. Uploader construction, every upload pass, MQTT
     * reconnect attempts and delivery bookkeeping all run in order on it.
     */
    private static Handler ioTHandler;
    /**
     * Runs database writes of incoming messages on a thread of their own, so the callers that
     * receive packets do not wait for storage.
     */
    private static Handler dataControllerHandler;
    /**
     * Kept as a single object so removeCallbacks in startUploading can drop a pending pass before
     * a new one is posted.
     */
    private static Runnable uploadRunnable;

    /**
     * Null when the MQTT uploader failed to construct; uploadMessages then sends everything
     * through restUploader.
     */
    private static ITTAWSUploader awsUploader;
    private static ITTRESTUploader restUploader;

    /**
     * Shared working list, refilled from storage at the start of each pass and again after the
     * MQTT phase; it is touched only under uploadMessagesLock.
     */
    private static ArrayList<ITTCoreDataController.ITTMQTTMessage> mqttMessages;

    /**
     * Maps MAC address to topic to total bytes of successfully uploaded payloads; guarded by
     * sensorsPayloadLock.
     */
    private static HashMap<String, HashMap<String, Long>> sensorsPayload = new HashMap<>();
    private final static Object sensorsPayloadLock = new Object();

    /**
     * Replaced by a new Timer on each startUploading call, because a cancelled java.util.Timer
     * cannot schedule further tasks.
     */
    private static Timer timer = new Timer();
    /**
     * Keeps cancel-and-replace of the timer atomic, so two concurrent startUploading calls cannot
     * each create a timer and leave one of them uncancelled.
     */
    private final static Object uploadTimerLock = new Object();
    /**
     * Guards mqttMessages in uploadMessages and AWSUploadCompleted. Java monitors are reentrant,
     * so AWSUploadCompleted may run inside uploadMessages on the same thread without deadlock.
     */
    private final static Object uploadMessagesLock = new Object();

    /**
     * Fallback period: if no pass completes and calls startUploading in this time, the timer task
     * restarts the cycle itself.
     */
    private final static long delay = 30 * 60 * 1000; // 30 minutes in ms

    private ITTIoTManager() {}

    /**
     * Throws IllegalArgumentException for a null context on every call, even after the instance
     * exists. The first call stores context and environment before setITTUploaders, because the
     * uploaders read both. Uploader construction is posted to the upload thread ahead of the first
     * pass, which is delayed 10 seconds, so the uploaders exist when that pass runs. Later calls
     * ignore both arguments and return the existing instance.
     */
    static ITTIoTManager getInstance(Context context, ITTSensorManager.ITTIoTDataEnvironment ittIoTDataEnvironment) {
        if (context == null) {
            Log.e("ITTIoTManager: ", "ITTIoTManager not attached to a Context");
            throw new IllegalArgumentException("ITTIoTManager not attached to a Context");
        }

        if (instance == null) {
            instance = new ITTIoTManager();
            ITTIoTManager.context = context;
            ITTIoTManager.ittIoTDataEnvironment = ittIoTDataEnvironment;

            coreDataController = ITTCoreDataController.getInstance(context);

            messageTypesMap = new HashMap<String, ITTIoTMessageType>();
            setMessageTypesMap();
            
            mqttMessages = new ArrayList<ITTCoreDataController.ITTMQTTMessage>();

            setITTUploaders();

            // Records can only be saved through the returned instance, so this handler exists
            // before any save is posted to it.
            HandlerThread thread = new HandlerThread("ITTIoTManagerForDataController", Thread.MAX_PRIORITY);
            thread.start();
            Looper myLooper = thread.getLooper();
            dataControllerHandler = new Handler(myLooper);
        }

        return instance;
    }
    
    static Context getContext() {
	    return context;
    }

    /**
     * Sums getSensorTotalPayload over every MAC seen so far. The nested synchronized on the same
     * lock is allowed because monitors are reentrant. The result is 0 before anything has been
     * uploaded.
     */
    static long getAllSensorsTotalPayload() {
        synchronized (sensorsPayloadLock) {
            long totalPayload = 0;
            Set<String> macAddresses = sensorsPayload.keySet();
            for (String macAddress: macAddresses) {
                totalPayload += getSensorTotalPayload(macAddress);
            }
            return totalPayload;
        }
    }

    /**
     * Adds the byte totals of all topics for one MAC: topics at 300 and 120 bytes give 420. An
     * unknown MAC gives 0.
     */
    static long getSensorTotalPayload(String macAddress) {
        synchronized (sensorsPayloadLock) {
            HashMap<String, Long> sensorPayload = sensorsPayload.get(macAddress);
            long macAddressPayload = 0;
            if (sensorPayload != null) {
                Set<String> topics = sensorPayload.keySet();
                for (String topic: topics) {
                    if (sensorPayload.get(topic) != null) {
                        macAddressPayload += sensorPayload.get(topic);
                    }
                }
            }
            return macAddressPayload;
        }
    }

    /**
     * Logs only system-structure records, matched by substring of the topic; a record with a null
     * topic is skipped.
     */
    private static void logMessageUpload(ITTCoreDataController.ITTMQTTMessage message) {
        if (message.getTopic() != null && message.getTopic().contains("ialert3/system_structure")) {
            Log.d(loggingTagForSDK + loggingTagForSystemStructureIoT, "IoT uploaded Date: " + new Date() + " macAddress: " + message.getMacAddress() + " Counter: " + message.getCounter() + " Record Date: " + message.getTimestamp() + " UserId: " + message.getUserID());
        }
    }

    /**
     * Called after a successful publish by either uploader. It adds the payload length to the
     * MAC's running total for that topic, so 200 bytes and then 56 bytes on one topic leave 256.
     * Records with a null MAC address are not counted.
     */
    private static void updateSensorsPayload(ITTCoreDataController.ITTMQTTMessage mqttMessage) {
        synchronized (sensorsPayloadLock) {
            String macAddress = mqttMessage.getMacAddress();
            if (macAddress != null) {
                HashMap<String, Long> sensorPayload = sensorsPayload.get(macAddress);
                if (sensorPayload == null) {
                    sensorPayload = new HashMap<>();
                }
                String topic = mqttMessage.getTopic();
                long payloadSize = mqttMessage.getPayload().length;
                Long currentTopicPayloadSize = sensorPayload.get(topic);
                if (currentTopicPayloadSize == null) {
                    sensorPayload.put(topic, payloadSize);
                } else {
                    sensorPayload.put(topic, currentTopicPayloadSize + payloadSize);
                }
                // Needed when the inner map was just created; for an existing one the put only
                // replaces it with itself.
                sensorsPayload.put(macAddress, sensorPayload);
            }
        }
    }

    /**
     * Keys must equal getSimpleName() of the command classes exactly. A renamed or unlisted
     * command makes didReceiveResponseFromCommand record a null type. Get and set commands for the
     * same setting share one type, e.g. both high-threshold commands map to ThresholdHigh.
     */
    private static void setMessageTypesMap() {
        messageTypesMap.put("ITTCountersReadCommand", ITTIoTMessageType.ITTIoTMessageTypeCounters);
        messageTypesMap.put("ITTGetDeviceStatsCommand", ITTIoTMessageType.ITTIoTMessageTypeBatteryStats);
        messageTypesMap.put("ITTGetShortFFTCommand", ITTIoTMessageType.ITTIoTMessageTypeShortFFTAndTWF);
        messageTypesMap.put("ITTGetLongFFTCommand", ITTIoTMessageType.ITTIoTMessageTypeLongFFTAndTWF);
        messageTypesMap.put("ITTGetAlarmFFTsCommand", ITTIoTMessageType.ITTIoTMessageTypeAlarmFFT);
        messageTypesMap.put("ITTiAlertGetHourlyAlarmTrendsCommand", ITTIoTMessageType.ITTIoTMessageTypeAlarmHourlyTrends);
        messageTypesMap.put("ITTiAlertGetHourlyTrendsCommand", ITTIoTMessageType.ITTIoTMessageTypeHourlyTrends);
        messageTypesMap.put("ITTGetRunningThresholdCommand", ITTIoTMessageType.ITTIoTMessageTypeRunningThreshold);
        messageTypesMap.put("ITTGetThresholdsHighCommand", ITTIoTMessageType.ITTIoTMessageTypeThresholdHigh);
        messageTypesMap.put("ITTGetThresholdsLowCommand", ITTIoTMessageType.ITTIoTMessageTypeThresholdLow);
        messageTypesMap.put("ITTGetAlarmTWFsCommand", ITTIoTMessageType.ITTIoTMessageTypeTWF);
        messageTypesMap.put("ITTGetWeeklyTrendsCommand", ITTIoTMessageType.ITTIoTMessageTypeWeeklyTrends);
        messageTypesMap.put("ITTSetRunningThresholdCommand", ITTIoTMessageType.ITTIoTMessageTypeRunningThreshold);
        messageTypesMap.put("ITTSystemParamsReadCommand", ITTIoTMessageType.ITTIoTMessageTypeSystemParams);
        messageTypesMap.put("ITTSetThresholdsHighCommand", ITTIoTMessageType.ITTIoTMessageTypeThresholdHigh);
        messageTypesMap.put("ITTSetThresholdsLowCommand", ITTIoTMessageType.ITTIoTMessageTypeThresholdLow);
        messageTypesMap.put("ITTSetDeviceInfoCommand", ITTIoTMessageType.ITTIoTMessageTypeDeviceInfo);
        messageTypesMap.put("ITTPressureGetAcquisitionRateCommand", ITTIoTMessageType.ITTIoTMessageTypePressureAcquisitionRate);
        messageTypesMap.put("ITTPressureGetThresholdsCommand", ITTIoTMessageType.ITTIoTMessageTypePressureThresholds);
        messageTypesMap.put("ITTPressureGetTrendsCommand", ITTIoTMessageType.ITTIoTMessageTypePressureHourlyTrends);
        messageTypesMap.put("ITTPressureGetTypeCommand", ITTIoTMessageType.ITTIoTMessageTypePressurePartNumber);
        messageTypesMap.put("ITTPressureSetAcquisitionRateCommand", ITTIoTMessageType.ITTIoTMessageTypePressureAcquisitionRate);
        messageTypesMap.put("ITTPressureSetThresholdAlarmHighCommand", ITTIoTMessageType.ITTIoTMessageTypePressureThresholds);
        messageTypesMap.put("ITTPressureSetThresholdAlarmLowCommand", ITTIoTMessageType.ITTIoTMessageTypePressureThresholds);
        messageTypesMap.put("ITTPressureSetThresholdWarningHighCommand", ITTIoTMessageType.ITTIoTMessageTypePressureThresholds);
        messageTypesMap.put("ITTPressureSetThresholdWarningLowCommand", ITTIoTMessageType.ITTIoTMessageTypePressureThresholds);

        messageTypesMap.put("ITTiAlert3SystemStructureReadCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3SystemStructure);
        messageTypesMap.put("ITTiAlert3SystemStructureWriteCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3SystemStructure);
        messageTypesMap.put("ITTiAlert3OHSSystemStructureWriteCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3SystemStructure);
        messageTypesMap.put("ITTiAlert3GetTrendsCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3Trends);

        messageTypesMap.put("ITTiAlert3GetManualFFTCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3ManualFFTAndTWF);
        messageTypesMap.put("ITTiAlert3GetAlarmFFTsCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3AlarmFFTAndTWF);
        messageTypesMap.put("ITTiAlert3GetLastAlarmFFTCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3AlarmFFTAndTWF);
        messageTypesMap.put("ITTiAlert3GetFluxFFTCommand", ITTIoTMessageType.ITTIoTMessageTypeiAlert3FluxFFTAndTWF);

    }

    /**
     * The uploaders are built on the upload thread rather than the caller's, since the MQTT
     * uploader starts connecting in its constructor. An AmazonClientException there leaves
     * awsUploader null, but the REST uploader is still created.
     */
    private static void setITTUploaders() {
        HandlerThread thread = new HandlerThread("ITTIoTManager", Thread.MAX_PRIORITY);
        thread.start();
        Looper ioTLooper = thread.getLooper();
        ioTHandler = new Handler(ioTLooper);

        ioTHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    awsUploader = new ITTAWSUploader();
                } catch (AmazonClientException e) {
                    Log.d("setITTUploaders()", "Error: " + e.getMessage());
                    awsUploader = null;
                }
                restUploader = new ITTRESTUploader();
            }
        });

        // Wraps uploadMessages in one reusable object that startUploading can remove and re-post.
        uploadRunnable = new Runnable() {
            @Override
            public void run() {
                uploadMessages();
            }
        };

        startUploading();
    }

    /**
     * Resets the cycle: it cancels the fallback timer and any pending pass, posts a pass 10
     * seconds out, and arms a new 30-minute timer that calls this method again. It runs after each
     * completed pass, on MQTT connect and when nothing is stored, so passes repeat about every 10
     * seconds while they keep completing.
     */
    private static void startUploading() {

        synchronized (uploadTimerLock) {
            // Cancelling from inside this timer's own task is allowed; the running task finishes
            // and the new Timer below takes over.
            timer.cancel();
            ioTHandler.removeCallbacks(uploadRunnable);
            ioTHandler.postDelayed(uploadRunnable, 10000);

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startUploading();
                }
            }, delay);
        }
    }

    /**
     * Runs on the upload thread. It reloads every stored record, reports the count, and sends the
     * records over MQTT when that uploader exists, otherwise over REST. Every branch ends in
     * startUploading, either directly when nothing is stored or through AWSUploadCompleted or
     * RESTUploadCompleted once every record has been processed.
     */
    private static void uploadMessages() {
        synchronized (uploadMessagesLock) {
            // Clearing first keeps records from the previous pass out of this one.
            mqttMessages.clear();
            coreDataController.getMQTTMessages(mqttMessages);
            if (mqttConnectionStatusDelegate != null) {
                mqttConnectionStatusDelegate.messagesToBeUploaded(mqttMessages.size(), true);
            }
            if (!mqttMessages.isEmpty()) {
                if (awsUploader != null) {
                    awsUploader.uploadExistingMessages(mqttMessages);
                } else {
                    try {
                        restUploader.uploadExistingMessages(mqttMessages);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("uploadMessages()", "Error: " + e.getMessage());
                        // A failure in the REST pass still restarts the cycle, so one exception
                        // does not stop later uploads.
                        RESTUploadCompleted();
                    }
                }
            } else {
                startUploading();
            }
        }
    }

    /**
     * Second phase after the MQTT pass. Records delivered over MQTT were already deleted, so
     * reloading from storage leaves only those that were skipped or failed, and these are retried
     * over REST. With 5 stored and 3 delivered, the 2 reloaded here go to the REST uploader. If
     * nothing is left, the next pass is scheduled directly.
     */
    private static void AWSUploadCompleted() {
        synchronized (uploadMessagesLock) {
            mqttMessages.clear();
            coreDataController.getMQTTMessages(mqttMessages);
            if (mqttConnectionStatusDelegate != null) {
                mqttConnectionStatusDelegate.messagesToBeUploaded(mqttMessages.size(), true);
            }
            if (!mqttMessages.isEmpty()) {
                try{
                    restUploader.uploadExistingMessages(mqttMessages);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("AWSUploadCompleted()", "Error: " + e.getMessage());
                    RESTUploadCompleted();
                }
            } else {
                startUploading();
            }
        }
    }

    /**
     * REST is the last phase of a pass, so completing it only schedules the next pass.
     */
    private static void RESTUploadCompleted() {
        startUploading();
}

    /**
     * Both uploaders call this: the REST uploader before every record, and the MQTT reconnect
     * logic before each connect attempt.
     */
    private static boolean isNetworkReachableViaDelegate() {
        return ITTSystemInfoAndUIDelegateManager.isNetworkReachable();
    }

    /**
     * Advertising packets carry no sensor timestamp, so 0 is passed along with the current date.
     * The three packet methods differ only in the message type.
     */
    void didReceivePacketForIAlert(byte[] value, String hubMACAddress, int counter, int totalCounters, String userId) {
        ITTIoTMessage ittIoTMessage = ITTIoTMessage.messageWithPayload(value, 0, new Date(), userId, ITTIoTMessageType.ITTIoTMessageTypeAdvertisingPacket, counter, totalCounters, hubMACAddress);
        saveMQTTMessageToDatabase(ittIoTMessage);
    }

    void didReceivePacketForIAlert3(byte[] value, String hubMACAddress, int counter, int totalCounters, String userId) {
        ITTIoTMessage ittIoTMessage = ITTIoTMessage.messageWithPayload(value, 0, new Date(), userId, ITTIoTMessageType.ITTIoTMessageTypeiAlert3AdvertisingPacket, counter, totalCounters, hubMACAddress);
        saveMQTTMessageToDatabase(ittIoTMessage);
    }

    void didReceivePacketForPressureSensor(byte[] value, String hubMACAddress, int counter, int totalCounters, String userId) {
        ITTIoTMessage ittIoTMessage = ITTIoTMessage.messageWithPayload(value, 0, new Date(), userId, ITTIoTMessageType.ITTIoTMessageTypePressureAdvertisingPacket, counter, totalCounters, hubMACAddress);
        saveMQTTMessageToDatabase(ittIoTMessage);
    }

    /**
     * The type comes from the command's class name and the sensor timestamp from the record that
     * the command kind carries; any other command kind keeps 0. The command's own current date
     * becomes the runtime timestamp.
     */
    void didReceiveResponseFromCommand(byte[] value, ITTBLECommand command, String hubMACAddress, int counter, int totalCounters, String userId) {
        ITTIoTMessageType messageType = messageTypesMap.get(command.getClass().getSimpleName());

        long sensorTimestamp = 0;
        if (command instanceof ITTiAlertCommand) {
            sensorTimestamp = ((ITTiAlertCommand) command).countersRecord.getiAlertTimestamp();
        } else if (command instanceof ITTiAlert3Command) {
            sensorTimestamp = ((ITTiAlert3Command) command).systemStructure.getiAlertTimestamp();
        } else if (command instanceof ITTPressureCommand) {
            sensorTimestamp = ((ITTPressureCommand) command).pressureTimestamp;
        }

        ITTIoTMessage ittIoTMessage = ITTIoTMessage.messageWithPayload(value, sensorTimestamp, command.getCurrentDate(), userId, messageType, counter, totalCounters, hubMACAddress);
        saveMQTTMessageToDatabase(ittIoTMessage);
    }

    /**
     * Same as the overload above but with a type chosen by the caller; here only iAlert and
     * iAlert3 commands supply a sensor timestamp, and every other command keeps 0.
     */
    void didReceiveResponseFromCommand(byte[] value, ITTBLECommand command, String hubMACAddress, int counter, int totalCounters, String userId, ITTIoTMessageType messageType) {

        long sensorTimestamp = 0;

        if (command instanceof ITTiAlertCommand) {
            sensorTimestamp = ((ITTiAlertCommand) command).countersRecord.getiAlertTimestamp();
        } else if (command instanceof ITTiAlert3Command) {
            sensorTimestamp = ((ITTiAlert3Command) command).systemStructure.getiAlertTimestamp();
        }

        ITTIoTMessage ittIoTMessage = ITTIoTMessage.messageWithPayload(value, sensorTimestamp, command.getCurrentDate(), userId, messageType, counter, totalCounters, hubMACAddress);
        saveMQTTMessageToDatabase(ittIoTMessage);
    }

    /**
     * Copies the fields the uploaders need into a storage record; a null message is ignored.
     */
    private void saveMQTTMessageToDatabase(ITTIoTMessage ittIoTMessage) {
        if (ittIoTMessage != null) {
            final ITTCoreDataController.ITTMQTTMessage mqttMessage = new ITTCoreDataController.ITTMQTTMessage();
            mqttMessage.setPayload(ittIoTMessage.tobyteArray());
            mqttMessage.setTopic(ittIoTMessage.getTopic());
            mqttMessage.setTimestamp(ittIoTMessage.getRuntimeTimestamp());
            mqttMessage.setMacAddress(ittIoTMessage.getSensorID());
            mqttMessage.setUserID(ittIoTMessage.getUserID());
            mqttMessage.setCounter(ittIoTMessage.getCounter());

            // The write runs on the data-controller thread, so callers return at once; the 1 ms
            // delay only queues it there. Upload passes later reload the stored record.
            dataControllerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    coreDataController.saveMQTTMessage(mqttMessage);
                }
            }, 1);
        }
    }

    /**
     * Read at each notification, so it can be set or replaced at any time.
     */
    static void setMqttConnectionStatusDelegate(ITTAWSMqttConnectionStatusDelegate mqttConnectionStatusDelegate) {
        ITTIoTManager.mqttConnectionStatusDelegate = mqttConnectionStatusDelegate;
    }

    /**
     * Publishes over a persistent MQTT connection and reconnects itself every 10 seconds instead
     * of using the library's auto-reconnect. Each record in a pass counts once in
     * mqttMessagesUploaded, whether it was delivered, skipped while disconnected or failed. When
     * the count reaches numberOfMessages, control passes to AWSUploadCompleted.
     */
    private static class ITTAWSUploader {
        private AWSIotMqttManager mqttManager;
        private CognitoCachingCredentialsProvider credentialsProvider;
        private CognitoSyncManager syncClient;
        private AWSIotMqttClientStatusCallback clientStatusCallback;
        private AWSIotMqttMessageDeliveryCallback messageDeliveryCallback;

        private static String endpoint;
        /**
         * Evaluated when this class is first initialised and reads the outer context; getInstance
         * stores the context before the uploader is constructed, so it is set by then.
         */
        private static final String clientId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        /**
         * Changed only by the status callback; while false, uploadExistingMessages skips
         * publishing.
         */
        private boolean connected = false;

        /**
         * Size of the current pass, compared with mqttMessagesUploaded to detect that every record
         * has been processed.
         */
        private int numberOfMessages;
        private ArrayList<ITTCoreDataController.ITTMQTTMessage> mqttMessagesUploaded = new ArrayList<ITTCoreDataController.ITTMQTTMessage>();

        private Runnable connectRunnable;

        /**
         * Clears the cached credentials and the processed list of the current pass.
         */
        private void clear() {
            if (credentialsProvider != null) {
                credentialsProvider.clear();
            }
            if (mqttMessagesUploaded != null) {
                mqttMessagesUploaded.clear();
            }
        }

        /**
         * Order matters here. Connection parameters must be set before the manager is built from
         * endpoint. Both callbacks and connectRunnable must exist before connectMqttClient, which
         * passes the status callback and may schedule connectRunnable.
         */
        private ITTAWSUploader() {
            setUpMQTTConnectionParameters();
            mqttManager = new AWSIotMqttManager(clientId, endpoint);
            // Reconnection is handled by connectRunnable, scheduled from the status callback and
            // from connect failures.
            mqttManager.setAutoReconnect(false);
            mqttManager.setOfflinePublishQueueEnabled(true);
            mqttManager.setMaxAutoReconnectAttempts(-1);
            mqttManager.setReconnectRetryLimits(2, 5);
            mqttManager.setKeepAlive(45);

            syncClient = new CognitoSyncManager(context, Regions.US_EAST_1, credentialsProvider);
            setUpClientStatusCallback();
            setUpMessageDeliveryCallback();
            connectRunnable = new Runnable() {
                @Override
                public void run() {
                    // Without a reachable network the attempt is skipped and retried 10 seconds
                    // later, repeating until the network returns.
                    if (isNetworkReachableViaDelegate()) {
                        connectMqttClient();
                    } else {
                        ioTHandler.postDelayed(connectRunnable, 10000);
                    }
                }
            };
            connectMqttClient();
        }

        /**
         * endpoint is static while credentialsProvider belongs to the instance; both come from the
         * configuration for the stored environment.
         */
        private void setUpMQTTConnectionParameters() {
            endpoint = ITTConfiguration.initWithDefaultConfiguration(ittIoTDataEnvironment).getIotEndPointURL();
            credentialsProvider = new CognitoCachingCredentialsProvider(context, ITTConfiguration.initWithDefaultConfiguration(ittIoTDataEnvironment).getPoolID(), Regions.US_EAST_1);
        }

        /**
         * Keeps connected up to date for canUploadMessage and forwards each status to the
         * delegate. A Connected status restarts the cycle, so stored records go out 10 seconds
         * later. Any status other than Connecting, Reconnecting or Connected is reported as
         * ConnectionLost and schedules a reconnect in 10 seconds.
         */
        private void setUpClientStatusCallback() {
            clientStatusCallback = new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {

                    if (status == AWSIotMqttClientStatus.Connecting || status == AWSIotMqttClientStatus.Reconnecting) {
                        connected = false;
                        if (mqttConnectionStatusDelegate != null) {
                            if (status == AWSIotMqttClientStatus.Connecting) {
                                mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatus.Connecting);
                            } else {
                                mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatus.Reconnecting);
                            }
                        }
                    } else if (status == AWSIotMqttClientStatus.Connected) {
                        connected = true;
                        if (mqttConnectionStatusDelegate != null) {
                            mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatus.Connected);
                        }
                        startUploading();

                    } else {
                        connected = false;
                        if (mqttConnectionStatusDelegate != null) {
                            mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatus.ConnectionLost);
                        }
                        reconnectMqttClient();
                    }
                }
            };
        }

        /**
         * The stored record travels as userData, so a successful delivery deletes exactly that
         * record and adds its bytes to the payload totals. Records whose delivery fails stay
         * stored, and the REST phase reloads them.
         */
        private void setUpMessageDeliveryCallback() {
            messageDeliveryCallback = new AWSIotMqttMessageDeliveryCallback() {
                @Override
                public void statusChanged(MessageDeliveryStatus status, Object userData) {
                    if (status == MessageDeliveryStatus.Success) {
                        ITTCoreDataController.ITTMQTTMessage messageUploaded = (ITTCoreDataController.ITTMQTTMessage) userData;
                        coreDataController.deleteMQTTMessage(messageUploaded);
                        updateSensorsPayload(messageUploaded);
                    }
                    final Object finishedData = userData;
                    // Bookkeeping is posted to the upload thread so that mqttMessagesUploaded
                    // changes only there, on the same thread that runs uploadExistingMessages.
                    // Every delivery status, successful or not, counts once toward
                    // numberOfMessages.
                    ioTHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finishedData instanceof ITTCoreDataController.ITTMQTTMessage) {
                                mqttMessagesUploaded.add((ITTCoreDataController.ITTMQTTMessage) finishedData);
                            }
                            if (mqttMessagesUploaded.size() == numberOfMessages) {
                                AWSUploadCompleted();
                            }
                        }
                    });
                }
            };
        }

        private boolean canUploadMessage() {
            return connected;
        }

        /**
         * An AmazonClientException from connect schedules another attempt in 10 seconds, so
         * construction of the uploader does not fail because of it.
         */
        private void connectMqttClient() {
            try {
                mqttManager.connect(credentialsProvider, clientStatusCallback);
            } catch (AmazonClientException e) {
                Log.d("connectMqttClient()", "Error: " + e.getMessage());
                reconnectMqttClient();
            }
        }

        private void reconnectMqttClient() {
            ioTHandler.postDelayed(connectRunnable, 10000);
        }

        /**
         * Writes device id, model, manufacturer, OS version and SDK version into the Cognito
         * dataset and synchronises it. The success and failure callbacks do nothing, and the
         * conflict, deletion and merge callbacks return false.
         */
        @SuppressWarnings("unused")
        /////////// Gets info from device and sends to AWS
        private void syncDataWithDeviceID() {
            Dataset dataset = syncClient.openOrCreateDataset("ITTSDK");
            dataset.put("DeviceId", clientId);
            dataset.put("Model", Build.MODEL);
            dataset.put("Manufacturer", Build.MANUFACTURER);
            dataset.put("OsVersion", Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);
            dataset.put("SDKVersion", ITTSensorManager.getSdkVersion());
            dataset.synchronize(new Dataset.SyncCallback() {

                @Override
                public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                }

                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                    return false;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                    return false;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                    return false;
                }

                @Override
                public void onFailure(final DataStorageException dse) {
                }
            });
        }

        /**
         * Iterates over a copy because AWSUploadCompleted, which can run synchronously inside this
         * loop, clears and refills the shared list that was passed in. Delivered records are
         * counted later, when their callbacks are posted to this thread after the loop returns.
         * While disconnected, each record counts as processed without publishing, so 3 offline
         * records reach 3 on the last one and go, still stored, to the REST phase.
         */
        private void uploadExistingMessages(ArrayList<ITTCoreDataController.ITTMQTTMessage> mqttMessages) {

            numberOfMessages = mqttMessages.size();
            mqttMessagesUploaded.clear();
            for (ITTCoreDataController.ITTMQTTMessage mqttMessage : new ArrayList<ITTCoreDataController.ITTMQTTMessage>(mqttMessages)) {
                if (canUploadMessage()) {
                    uploadMessage(mqttMessage);
                } else {
                    mqttMessagesUploaded.add(mqttMessage);
                    if (mqttMessagesUploaded.size() == numberOfMessages) {
                        AWSUploadCompleted();
                    }
                }
            }
        }

        /**
         * Publishes at QoS 1 and leaves the remaining bookkeeping to the delivery callback. If
         * publishData throws, the error goes to the delegate, diagnostics are logged, and the
         * record still counts as processed so the pass can complete.
         */
        private void uploadMessage(ITTCoreDataController.ITTMQTTMessage mqttMessage) {
            try {
                mqttManager.publishData(mqttMessage.getPayload(), mqttMessage.getTopic(), AWSIotMqttQos.QOS1, messageDeliveryCallback, mqttMessage);
            } catch (AmazonClientException e) {
                Log.d("uploadMessage()", "Error: " + e.getMessage());
                if (mqttConnectionStatusDelegate != null) {
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(e.getMessage(), mqttMessage.getTopic());
                }
                try {
                    logExceptionInformation();
                } catch (Exception inAWSExceptionCatch) {
                    inAWSExceptionCatch.printStackTrace();
                }
                mqttMessagesUploaded.add(mqttMessage);
                if (mqttMessagesUploaded.size() == numberOfMessages) {
                    AWSUploadCompleted();
                }
            }
        }

        /**
         * Writes MQTT manager settings and Cognito identity details to the debug log after a
         * failed publish. Each optional value is logged only when non-null, and a failure while
         * fetching credentials is printed and skipped.
         */
        private void logExceptionInformation() {
            if (mqttManager.getAccountEndpointPrefix() != null) {
                Log.d("uploadMessage()", mqttManager.getAccountEndpointPrefix());
            }
            Log.d("uploadMessage()", String.valueOf(mqttManager.getConnectionStabilityTime()));
            if (mqttManager.getDrainingInterval() != null) {
                Log.d("uploadMessage()", String.valueOf(mqttManager.getDrainingInterval()));
            }
            Log.d("uploadMessage()", String.valueOf(mqttManager.getKeepAlive()));
            AWSIotMqttLastWillAndTestament mqttLastWillAndTestament = mqttManager.getMqttLastWillAndTestament();
            if (mqttLastWillAndTestament != null) {
                Log.d("uploadMessage()", mqttLastWillAndTestament.getMessage());
                Log.d("uploadMessage()", mqttLastWillAndTestament.getTopic());
                Log.d("uploadMessage()", String.valueOf(mqttLastWillAndTestament.getQos().asInt()));
            }

            if (credentialsProvider.getCachedIdentityId() != null) {
                Log.d("uploadMessage()", credentialsProvider.getCachedIdentityId());
            }
            if (credentialsProvider.getIdentityId() != null) {
                Log.d("uploadMessage()", credentialsProvider.getIdentityId());
            }
            if (credentialsProvider.getCustomRoleArn() != null) {
                Log.d("uploadMessage()", credentialsProvider.getCustomRoleArn());
            }
            if (credentialsProvider.getIdentityPoolId() != null) {
                Log.d("uploadMessage()", credentialsProvider.getIdentityPoolId());
            }

            AWSSessionCredentials credentials = null;

            try {
                credentials = credentialsProvider.getCredentials();
            } catch (Exception inGetCredentialsExceptionCatch) {
                inGetCredentialsExceptionCatch.printStackTrace();
            }
            // Tokens and secret keys are not written to the log
            if (credentials != null) {
                if (credentials.getAWSAccessKeyId() != null) {
                    Log.d("uploadMessage()", credentials.getAWSAccessKeyId());
                }
            }

            Map<String, String> entrySet = credentialsProvider.getLogins();
            if (entrySet != null) {
                if (entrySet.keySet() != null) {
                    Log.d("uploadMessage()", entrySet.keySet().toString());
                }
            }

            if (credentialsProvider.getSessionCredentitalsExpiration() != null) {
                Log.d("uploadMessage()", credentialsProvider.getSessionCredentitalsExpiration().toString());
            }
        }
    }

    /**
     * Publishes each record with a blocking request through the IoT data API, using its own
     * credentials provider. It is the last phase of a pass: once every record is processed,
     * RESTUploadCompleted schedules the next pass.
     */
    private static class ITTRESTUploader {
        private CognitoCachingCredentialsProvider credentialsProvider;
        private AWSIotDataClient iotDataClient;

        private int numberOfMessages;
        private ArrayList<ITTCoreDataController.ITTMQTTMessage> mqttMessagesUploaded = new ArrayList<ITTCoreDataController.ITTMQTTMessage>();

        private void clear() {
            if (credentialsProvider != null) {
                credentialsProvider.clear();
            }
            if (mqttMessagesUploaded != null) {
                mqttMessagesUploaded.clear();
            }
        }

        /**
         * The endpoint comes from getFulliotEndPointURL, a different configuration value from the
         * one the MQTT manager uses.
         */
        private ITTRESTUploader() {
            credentialsProvider = new CognitoCachingCredentialsProvider(context, ITTConfiguration.initWithDefaultConfiguration(ittIoTDataEnvironment).getPoolID(), Regions.US_EAST_1);
            iotDataClient = new AWSIotDataClient(credentialsProvider);
            iotDataClient.setEndpoint(ITTConfiguration.initWithDefaultConfiguration(ittIoTDataEnvironment).getFulliotEndPointURL());
        }

        /**
         * Reachability is checked again before every record. If the network drops partway through,
         * the remaining records count as processed without being sent and stay stored for the next
         * pass. The list can be iterated directly, since RESTUploadCompleted only reschedules.
         */
        private void uploadExistingMessages(ArrayList<ITTCoreDataController.ITTMQTTMessage> mqttMessages) {

            boolean isNetworkReachable;

            numberOfMessages = mqttMessages.size();
            mqttMessagesUploaded.clear();
            for (ITTCoreDataController.ITTMQTTMessage mqttMessage : mqttMessages) {
                isNetworkReachable = isNetworkReachableViaDelegate();
                if (isNetworkReachable) {
                    uploadMessage(mqttMessage);
                } else {
                    mqttMessagesUploaded.add(mqttMessage);
                    if (mqttMessagesUploaded.size() == numberOfMessages) {
                        RESTUploadCompleted();
                    }
                }
            }
        }

        /**
         * Runs synchronously on the upload thread. The record is deleted and added to the payload
         * totals only when publish returns normally; on either exception it stays stored. Either
         * way it counts once, and the last one triggers RESTUploadCompleted.
         */
        private boolean uploadMessage(ITTCoreDataController.ITTMQTTMessage mqttMessage) {
            PublishRequest publishRequest = new PublishRequest();
            ByteBuffer payloadBuffer = ByteBuffer.wrap(mqttMessage.getPayload());
            publishRequest.setPayload(payloadBuffer);
            publishRequest.setTopic(mqttMessage.getTopic());
            // The enum's ordinal is used as the numeric QoS level.
            publishRequest.setQos(AWSIotMqttQos.QOS1.ordinal());

            try {
                iotDataClient.publish(publishRequest);
                coreDataController.deleteMQTTMessage(mqttMessage);
                updateSensorsPayload(mqttMessage);
            } catch (AmazonServiceException ase) {
                Log.d("uploadMessage()", "Error: " + ase.getMessage());
                if (mqttConnectionStatusDelegate != null) {
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(ase.getMessage(), mqttMessage.getTopic());
                }
                try {
                    logExceptionInformation();
                } catch (Exception inAWSExceptionCatch) {
                    inAWSExceptionCatch.printStackTrace();
                }
            } catch (AmazonClientException ace) {
                Log.d("uploadMessage()", "Error: " + ace.getMessage());
                if (mqttConnectionStatusDelegate != null) {
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(ace.getMessage(), mqttMessage.getTopic());
                }
                try {
                    logExceptionInformation();
                } catch (Exception inAWSExceptionCatch) {
                    inAWSExceptionCatch.printStackTrace();
                }
            }
            mqttMessagesUploaded.add(mqttMessage);
            if (mqttMessagesUploaded.size() == numberOfMessages) {
                RESTUploadCompleted();
            }
            return false;
        }

        /**
         * Logs the client and the Cognito identity details after a failed publish, skipping null
         * values; a failure while fetching credentials is printed and ignored.
         */
        private void logExceptionInformation() {

            Log.d("uploadMessage()", iotDataClient.toString());

            if (credentialsProvider.getCachedIdentityId() != null) {
                Log.d("uploadMessage()", credentialsProvider.getCachedIdentityId());
            }
            if (credentialsProvider.getIdentityId() != null) {
                Log.d("uploadMessage()", credentialsProvider.getIdentityId());
            }
            if (credentialsProvider.getCustomRoleArn() != null) {
                Log.d("uploadMessage()", credentialsProvider.getCustomRoleArn());
            }
            if (credentialsProvider.getIdentityPoolId() != null) {
                Log.d("uploadMessage()", credentialsProvider.getIdentityPoolId());
            }

            AWSSessionCredentials credentials = null;

            try {
                credentials = credentialsProvider.getCredentials();
            } catch (Exception inGetCredentialsExceptionCatch) {
                inGetCredentialsExceptionCatch.printStackTrace();
            }
            // Tokens and secret keys are not written to the log
            if (credentials != null) {
                if (credentials.getAWSAccessKeyId() != null) {
                    Log.d("uploadMessage()", credentials.getAWSAccessKeyId());
                }
            }

            Map<String, String> entrySet = credentialsProvider.getLogins();
            if (entrySet != null) {
                if (entrySet.keySet() != null) {
                    Log.d("uploadMessage()", entrySet.keySet().toString());
                }
            }

            if (credentialsProvider.getSessionCredentitalsExpiration() != null) {
                Log.d("uploadMessage()", credentialsProvider.getSessionCredentitalsExpiration().toString());
            }
        }
    }
}
