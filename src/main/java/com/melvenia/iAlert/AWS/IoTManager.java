/*
 * Moves sensor messages queued in the local DBHelper store to remote services in three stages and
 * reports progress to an optional delegate. Upload work runs on one dedicated HandlerThread, where
 * a pass is queued 10 seconds after each startUploading call, and a Timer forces a restart after
 * 30 minutes. A pass reloads pending messages into the shared mqttMessages list and publishes them
 * over an AWS IoT MQTT connection, skipping to the REST stage when that uploader could not be
 * built. Whatever remains is then sent through the AWS IoT data REST API, and then to the backend
 * HTTP API. Each stage deletes a message only once it is accepted, counts every message whether it
 * succeeded or not, and on the last count calls a completion method that reloads the leftovers for
 * the next stage; an empty store at any point goes straight back to startUploading. getInstance
 * must run first, since it creates the list, the store reference, the thread and the uploaders.
 */
package com.melvenia.iAlert.AWS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.amazonaws.services.iotdata.model.PublishRequest;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton helper class responsible for the MQTT connection with the AWS IoT backend.
 * Contains a private class for each data upload protocol, two for AWS and one for iAlert
 * backend. This class is the one responsible for the uploading of the sensors data to
 * the backend and sending the appropriate message to its delegate to notify it.
 */
public class IoTManager {
    /** Base URL of the backend API (also read by ScanScreenHelper); the start and the tests point it at the local cloud. */
    public static String BACKEND_URL = "https://www.backend.example/";

    /**
     * Cognito identity pool ID
     **/
    @SuppressWarnings("FieldCanBeLocal")
    private static final String poolID = "COGNITO_IDENTITY_POOL_ID";

    /**
     * iot-end-point - required endpoint
     **/
    private static String endpoint = "iot-endpoint.example";

    /**
     * Full https form of the endpoint, used by the REST data client; the MQTT manager takes the
     * bare host in endpoint.
     */
    private static final String FulliotEndPointURL = "https://iot-endpoint.example";

    /**
     * Shared store of pending messages; every stage reloads from it and deletes only what it
     * delivered.
     */
    private static DBHelper db;

    private static Timer timer = new Timer();
    private static Runnable uploadRunnable;
    /**
     * Fallback period: a new pass is forced this long after the last startUploading call, even if
     * the stage chain never reaches its end.
     */
    private static final long delay = 1800000; // 30 min
    /**
     * Guards swapping the Timer and the pending pass, since startUploading is called from the
     * timer thread, the upload thread and MQTT callbacks.
     */
    private static final Object timerLock = new Object();
    /**
     * Guards clearing and refilling mqttMessages, which all stages share.
     */
    private static final Object messagesLock = new Object();

    // Fields for thread handling the mqtt connection
    private static Handler ioTHandler;
    private static IoTManager instance;
    /**
     * Optional listener for connection states, pending counts and upload errors; while it is null
     * every notification is skipped.
     */
    private static ITTAWSMqttConnectionStatusDelegate mqttConnectionStatusDelegate;
    private static ITTRESTUploader restUploader;
    private static ITTAWSUploader awsUploader;
    private static ITTBackEndRESTUploader backEndRESTUploader;
    /**
     * One list reused by every stage; each pass or completion method clears it and refills it from
     * the store.
     */
    private static ArrayList<DBHelper.Message> mqttMessages;

    private IoTManager() {}

    /**
     * Lazily builds the singleton. Only on that first call does it create the shared list, take
     * the DBHelper instance and start the upload thread and schedule; later calls return the same
     * object.
     */
    public static IoTManager getInstance() {
        if (instance == null) {
            instance = new IoTManager();
            mqttMessages = new ArrayList<>();
            db = DBHelper.getInstance();
            setITTUploaders();
        }

        return instance;
    }

    private static void setITTUploaders() {
        // All passes and reconnect attempts run on this single thread's handler, so queued passes
        // run one after another.
        HandlerThread handlerThread = new HandlerThread("ITTIoTManagerForiA2Sensors", Thread.MAX_PRIORITY);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        ioTHandler = new Handler(looper);
        // Uploaders are built on the new thread. This task is queued before the 10-second delayed
        // first pass on the same looper, so the uploaders exist by the time uploadMessages first
        // runs. A failed AWS IoT setup leaves awsUploader null, which makes every pass start at
        // the REST stage.
        ioTHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    awsUploader = new ITTAWSUploader();
                }
                catch (AmazonClientException e) {
                    awsUploader = null;
                }
                restUploader = new ITTRESTUploader();
                backEndRESTUploader = new ITTBackEndRESTUploader();
            }

        });

        // Kept in a field so startUploading can remove a pending copy before posting a new one.
        uploadRunnable = new Runnable() {
            @Override
            public void run() {
                uploadMessages();
            }
        };

        startUploading();
    }

    /**
     * Restarts the schedule: it cancels the fallback timer, drops any pass not yet run, queues one
     * pass 10 seconds out and arms a fresh Timer to call this method again after 30 minutes. A
     * cancelled Timer cannot take new tasks, hence the new instance each time. Because each call
     * replaces both, repeated calls from pass ends, MQTT connects or an empty store still leave
     * only one pending pass.
     */
    private static void startUploading() {
        synchronized (timerLock) {
            timer.cancel();
            ioTHandler.removeCallbacks(uploadRunnable);
            ioTHandler.postDelayed(uploadRunnable, 10000);
            timer = new Timer();

            // Fires only if no other startUploading call has replaced this timer within 30
            // minutes, for example while MQTT delivery reports are still outstanding.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startUploading();
                }
            }, delay);
        }
    }

    /**
     * Starts a pass: under messagesLock it reloads every pending message into the shared list,
     * reports the count, then picks the first stage.
     */
    private static void uploadMessages() {
        synchronized (messagesLock) {
            mqttMessages.clear();
            db.getAWSMessages(mqttMessages);

            if (mqttConnectionStatusDelegate != null) {
                mqttConnectionStatusDelegate.messagesToBeUploaded(mqttMessages.size(), false);
            }

            // When the REST stage throws, its completion method is called directly, so the backend
            // stage still gets the messages. An empty store only re-arms the schedule, so with
            // nothing queued the store is checked every 10 seconds.
            if (!mqttMessages.isEmpty()) {
                if (awsUploader != null) {
                    awsUploader.uploadExistingMessages(mqttMessages);
                }
                else {
                    try {
                        restUploader.uploadExistingMessages(mqttMessages);
                    }
                    catch (Exception e) {
                        RESTUploadCompleted();
                    }
                }
            }
            else {
                startUploading();
            }
        }
    }

    /**
     * Runs once the MQTT stage has counted its whole batch. Delivered messages were already
     * deleted by the delivery callback, so the reload yields only messages that failed or were
     * skipped while disconnected, and these go to the REST stage. Java monitors are reentrant, so
     * this works when reached from inside uploadMessages on the same thread.
     */
    private static void AWSUploadCompleted() {
        synchronized (messagesLock) {
            mqttMessages.clear();
            db.getAWSMessages(mqttMessages);

            if (mqttConnectionStatusDelegate != null) {
                mqttConnectionStatusDelegate.messagesToBeUploaded(mqttMessages.size(), false);
            }

            if (!mqttMessages.isEmpty()) {
                try {
                    restUploader.uploadExistingMessages(mqttMessages);
                }
                catch (Exception e) {
                    RESTUploadCompleted();
                }
            }
            else {
                startUploading();
            }
        }
    }

    /**
     * Same as AWSUploadCompleted one stage later. Example: with 5 stored messages, MQTT delivers 3
     * and REST delivers 1, so this reload finds 1 message and sends it to the backend uploader.
     */
    private static void RESTUploadCompleted() {
        synchronized (messagesLock) {
            mqttMessages.clear();
            db.getAWSMessages(mqttMessages);

            if (mqttConnectionStatusDelegate != null) {
                mqttConnectionStatusDelegate.messagesToBeUploaded(mqttMessages.size(), false);
            }

            if (!mqttMessages.isEmpty()) {
                backEndRESTUploader.uploadExistingMessages(mqttMessages);
            }
            else {
                startUploading();
            }
        }
    }

    /**
     * The backend stage is the last one, so the pass ends by re-arming the schedule; messages
     * still in the store are tried again on the next pass.
     */
    private static void ITTBackEndRESTUploadCompleted() {
        startUploading();
    }

    /**
     * Check if there is Network Connectivity
     *
     * @return isReachable
     */
    public static boolean isNetworkReachable() {
        // Only the active network counts: no active network gives false, and so does one that
        // exists but is not yet in the CONNECTED state.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        return (networkInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * The setter of the message handler field.
     *
     * @param mqttConnectionStatusDelegate The new delegate of the IoTManager instance,
     *                                     used to notify it of events.
     */
    static void setMqttConnectionStatusDelegate(ITTAWSMqttConnectionStatusDelegate mqttConnectionStatusDelegate) {
        IoTManager.mqttConnectionStatusDelegate = mqttConnectionStatusDelegate;
    }

    /**
     * Publishes over a persistent MQTT connection authenticated with Cognito credentials. The
     * connected flag is set only by the status callback and decides whether each message is
     * published or counted as skipped. numberOfMessages and mqttMessagesUploaded track one batch,
     * so the last delivery report, success or failure, ends the stage.
     */
    private static class ITTAWSUploader {

        /**
         * The device's ANDROID_ID serves as the MQTT client ID; it is static, so every instance
         * uses the same value.
         */
        private static final String clientId = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        private CognitoCachingCredentialsProvider credentialsProvider;
        private AWSIotMqttManager mqttManager;
        private CognitoSyncManager syncClient;
        private AWSIotMqttClientStatusCallback clientStatusCallback;
        private AWSIotMqttMessageDeliveryCallback messageDeliveryCallback;
        private boolean connected;
        private Runnable connectRunnable;
        private int numberOfMessages;
        private ArrayList<DBHelper.Message> mqttMessagesUploaded;

        private ITTAWSUploader() {
            connected = false;
            mqttMessagesUploaded = new ArrayList<>();
            setUpMQTTConnectionParameters();
            // The manager's own auto-reconnect is off; reconnects are driven by connectRunnable on
            // the upload thread instead. Both callbacks and connectRunnable are set before the
            // single connect call at the end, because connect takes the status callback and its
            // failure path posts connectRunnable.
            mqttManager = new AWSIotMqttManager(clientId, endpoint);
            mqttManager.setAutoReconnect(false);
            mqttManager.setOfflinePublishQueueEnabled(true);
            mqttManager.setMaxAutoReconnectAttempts(-1);
            mqttManager.setReconnectRetryLimits(2,5);
            mqttManager.setKeepAlive(45);
            setUpClientStatusCallback();
            setUpMessageDeliveryCallback();
            // Each run either connects or, while no network is reachable, posts itself again 10
            // seconds later.
            connectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isNetworkReachable())
                        connectMqttClient();
                    else
                        ioTHandler.postDelayed(connectRunnable, 10000);
                }
            };
            connectMqttClient();
        }

        private void setUpMQTTConnectionParameters() {
            // MQTT Client
            // CognitoCachingCredentialsProvider provides temporary, AWS IAM credentials
            // to access AWS services.
            credentialsProvider = new CognitoCachingCredentialsProvider(App.context, poolID, Regions.US_EAST_1);
        }

        private void setUpClientStatusCallback() {
            // Maps SDK connection states to the delegate's states. Connected also restarts the
            // schedule, so queued messages go out about 10 seconds after the link comes up. Any
            // state other than connecting, reconnecting or connected is reported as ConnectionLost
            // and schedules a reconnect 10 seconds later.
            clientStatusCallback = new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(final AWSIotMqttClientStatus status, final Throwable throwable) {
                    if (status == AWSIotMqttClientStatus.Connecting || status == AWSIotMqttClientStatus.Reconnecting) {
                        connected = false;
                        if (mqttConnectionStatusDelegate != null) {
                            if (status == AWSIotMqttClientStatus.Connecting)
                                mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatusDelegate.ITTAWSMqttConnectionStatus.Connecting);
                            else
                                mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatusDelegate.ITTAWSMqttConnectionStatus.Reconnecting);
                        }

                    } else if (status == AWSIotMqttClientStatus.Connected) {
                        connected = true;
                        if (mqttConnectionStatusDelegate != null)
                            mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatusDelegate.ITTAWSMqttConnectionStatus.Connected);
                        startUploading();
                    } else {
                        connected = false;
                        if (mqttConnectionStatusDelegate != null)
                            mqttConnectionStatusDelegate.ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatusDelegate.ITTAWSMqttConnectionStatus.ConnectionLost);
                        reconnectMqttClient();
                    }
                }
            };
        }

        private void setUpMessageDeliveryCallback() {
            messageDeliveryCallback = new AWSIotMqttMessageDeliveryCallback() {
                @Override
                public void statusChanged(MessageDeliveryStatus status, Object userData) {
                    // userData is the message passed to publishData, so a successful delivery
                    // removes exactly that message from the store. Failed deliveries stay stored
                    // for the REST stage but still count toward the batch. Example: a batch of 4
                    // with one failure gets four callbacks, the count reaches 4, and
                    // AWSUploadCompleted reloads only the failed message.
                    if (status == MessageDeliveryStatus.Success) {
                        DBHelper.Message message = (DBHelper.Message) userData;
                        db.deleteAWSMessage(message);
                    }
                    if (userData instanceof DBHelper.Message)
                        mqttMessagesUploaded.add((DBHelper.Message) userData);
                    if (mqttMessagesUploaded.size() == numberOfMessages) {
                        AWSUploadCompleted();
                    }
                }
            };
        }

        private boolean canUploadMessage() {
            return connected;
        }

        /**
         * A connect call that throws at once is retried through the same 10-second path as a lost
         * connection.
         */
        private void connectMqttClient() {
            try {
                mqttManager.connect(credentialsProvider, clientStatusCallback);
            } catch (final AmazonClientException e) {
                reconnectMqttClient();
            }
        }

        private void reconnectMqttClient() {
            ioTHandler.postDelayed(connectRunnable, 10000);
        }

        @SuppressWarnings("unused")
        private void syncDataWithDeviceID() {
            Dataset dataset = syncClient.openOrCreateDataset("ITTSDK");
            dataset.put("DeviceId", clientId);
            dataset.put("Model", Build.MODEL);
            dataset.put("Manufacturer", Build.MANUFACTURER);
            dataset.put("OsVersion", Build.VERSION.RELEASE + " " + Build.VERSION.SDK_INT);

            dataset.synchronize(new Dataset.SyncCallback() {
                @Override
                public void onSuccess(Dataset dataset, List<Record> list) {
                    Log.d("","");
                }

                @Override
                public boolean onConflict(Dataset dataset, List<SyncConflict> list) {
                    Log.d("","");
                    return false;
                }

                @Override
                public boolean onDatasetDeleted(Dataset dataset, String s) {
                    return false;
                }

                @Override
                public boolean onDatasetsMerged(Dataset dataset, List<String> list) {
                    return false;
                }

                @Override
                public void onFailure(DataStorageException e) {
                    Log.d("","");
                }
            });
        }

        /**
         * Resets the batch counters, then publishes each message when connected or counts it at
         * once when not. Example: with 3 messages and no connection, the third add makes the count
         * 3, and AWSUploadCompleted passes all 3, still stored, to REST. When connected,
         * completion comes later from the delivery callbacks.
         */
        private void uploadExistingMessages(ArrayList<DBHelper.Message> messages) {
            numberOfMessages = messages.size();
            mqttMessagesUploaded.clear();
            // A copy: the last message counted runs AWSUploadCompleted, which refills messages.
            for (DBHelper.Message message : new ArrayList<>(messages)) {
                if (canUploadMessage()) {
                    uploadMessage(message);
                } else {
                    mqttMessagesUploaded.add(message);
                    if (mqttMessagesUploaded.size() == numberOfMessages) {
                        AWSUploadCompleted();
                    }
                }
            }
        }

        /**
         * Publishes a message over the MQTT connection to the message's topic.
         */
        private void uploadMessage(DBHelper.Message message) {
            try {
                // QoS 1 requests acknowledgement, and the delivery callback receives this message
                // back as userData. A publish that throws never reaches that callback, so the
                // message is counted here to keep the batch total reachable.
                mqttManager.publishData(message.getData(), message.getTopic(), AWSIotMqttQos.QOS1, messageDeliveryCallback, message);
            } catch (final AmazonClientException e) {
                if (mqttConnectionStatusDelegate != null) {
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(e.getMessage(), message.getTopic());
                }

                mqttMessagesUploaded.add(message);
                if (mqttMessagesUploaded.size() == numberOfMessages) {
                    AWSUploadCompleted();
                }
            }
        }
    }

    /**
     * Sends messages one at a time through the AWS IoT data HTTP publish call, using its own
     * Cognito credentials. Each request blocks the upload thread until it returns.
     */
    private static class ITTRESTUploader {
        private CognitoCachingCredentialsProvider credentialsProvider;
        private AWSIotDataClient iotDataClient;
        private int numberOfMessages;
        private ArrayList<DBHelper.Message> mqttMessagesUploaded;

        private ITTRESTUploader() {
            mqttMessagesUploaded = new ArrayList<>();
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    App.context, // Context
                    poolID, // Cognito Identity Pool Id
                    Regions.US_EAST_1);

            iotDataClient = new AWSIotDataClient(credentialsProvider);
            iotDataClient.setEndpoint(FulliotEndPointURL);
        }

        /**
         * Reachability is checked per message. Messages found offline are counted without a
         * request, so a batch that is offline throughout finishes at once and passes everything to
         * the backend stage.
         */
        private void uploadExistingMessages(ArrayList<DBHelper.Message> messages) {
            numberOfMessages = messages.size();
            mqttMessagesUploaded.clear();
            // A copy: the last message counted runs RESTUploadCompleted, which refills messages.
            for (DBHelper.Message message : new ArrayList<>(messages)) {
                if (isNetworkReachable()) {
                    uploadMessage(message);
                } else {
                    mqttMessagesUploaded.add(message);
                    if (mqttMessagesUploaded.size() == numberOfMessages) {
                        IoTManager.RESTUploadCompleted();
                    }
                }
            }
        }

        private boolean uploadMessage(DBHelper.Message message) {
            // The payload holds the stored bytes, the topic is the message's own, and the QoS
            // enum's ordinal is used as the numeric level.
            PublishRequest publishRequest = new PublishRequest();
            publishRequest.setPayload(ByteBuffer.wrap(message.getData()));
            publishRequest.setTopic(message.getTopic());
            publishRequest.setQos(AWSIotMqttQos.QOS1.ordinal());
            //Publish
            try {
                iotDataClient.publish(publishRequest);
                // Deleted only after publish returns without throwing, so a failed message stays
                // stored for the backend stage.
                db.deleteAWSMessage(message);
            }
            catch (AmazonServiceException exception) {
                // AmazonServiceException extends AmazonClientException, so it must be caught
                // first; both handlers report the SDK message and the topic.
                if (mqttConnectionStatusDelegate != null) {
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(exception.getMessage(), message.getTopic());
                }
            }
            catch (AmazonClientException exception) {
                if (mqttConnectionStatusDelegate != null) {
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(exception.getMessage(), message.getTopic());
                }
            }
            // Every message is counted, successful or not, and reaching the batch size hands over
            // to RESTUploadCompleted.
            mqttMessagesUploaded.add(message);
            if (mqttMessagesUploaded.size() == numberOfMessages) {
                IoTManager.RESTUploadCompleted();
            }
            return false;
        }
    }

    /** The upload protocol to the iAlert backend */
    private static class ITTBackEndRESTUploader {

        /**
         * Built once from BACKEND_URL as read at construction time; changing BACKEND_URL
         * afterwards does not affect this instance.
         */
        private Retrofit retrofit;
        private ArrayList<DBHelper.Message> mqttMessagesUploaded;
        private int numberOfMessages;

        private ITTBackEndRESTUploader() {
            mqttMessagesUploaded = new ArrayList<>();

            // A request may wait up to 60 seconds to connect and 60 more on each read or write,
            // blocking the upload thread meanwhile.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60L, TimeUnit.SECONDS)
                    .readTimeout(60L, TimeUnit.SECONDS)
                    .writeTimeout(60L, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BACKEND_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        /**
         * Unlike the other stages, this loop iterates the shared list directly: its completion
         * only re-arms the schedule and never refills the list mid-loop.
         */
        private void uploadExistingMessages(ArrayList<DBHelper.Message> messages) {
            numberOfMessages = messages.size();
            mqttMessagesUploaded.clear();
            for (DBHelper.Message message : messages) {
                if (isNetworkReachable()) {
                    uploadMessage(message);
                }
                else {
                    mqttMessagesUploaded.add(message);
                    if (mqttMessagesUploaded.size() == numberOfMessages) {
                        IoTManager.ITTBackEndRESTUploadCompleted();
                    }
                }
            }
        }

        private void uploadMessage(DBHelper.Message message) {
            uploadMessageToServerSync(message);
        }

        private void uploadMessageToServerSync(DBHelper.Message message) {

            // Sends one message synchronously. The data is Base64 encoded without line breaks into
            // the JSON payload, and the request also carries the session ID, account ID, language
            // and app and platform details. The account ID defaults to an empty string and the
            // session ID to null when not stored.
            byte[] data = message.getData();

            String topic = message.getTopic();

            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

            String base64EncodedData = android.util.Base64.encodeToString(data,
                    Base64.NO_WRAP);
            ITTiAlertGetiAlertData.Payload payload = new ITTiAlertGetiAlertData.Payload(base64EncodedData);

            String appVersion = ITTiAlertGetiAlertData.getAppVersion();
            String platform = ITTiAlertGetiAlertData.getPlatform();
            String platformVersion = ITTiAlertGetiAlertData.getPlatformVersion();
            String language = Locale.getDefault().getLanguage();

            Call<ResponseBody> uploadCall = retrofit.create(ITTiAlertGetiAlertData.UploadMQTTData.class).uploadMQTTData(KeyStoreController.getKeyStore().getString("sessionid", null),
                    "application/json", accountID, language, appVersion, platform, platformVersion, topic, payload);

            try {
                Response<ResponseBody> response = uploadCall.execute();

                // A successful response means the backend took the message, so it is removed from
                // the store; any other response leaves it stored for the next pass.
                if (response.isSuccessful()) {

                    db.deleteAWSMessage(message);

                } else {

                    // Reports the backend's own "message" field from a JSON error body. A missing
                    // body, non-JSON text, or a missing or non-string field falls into the catch
                    // below, which reports the generic server communication error string instead.
                    try {

                        String errorResponseString = response.errorBody().string();

                        JSONObject jo = new JSONObject(errorResponseString);

                        String errorMsg = (String) jo.get("message");

                        if (mqttConnectionStatusDelegate != null)
                            mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(errorMsg, message.getTopic());

                    } catch (Exception e) {

                        // Could not parse server response. Report the general server communication error.
                        if (mqttConnectionStatusDelegate != null) {
                            mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(App.context.getString(R.string.server_com_error), message.getTopic());

                        }
                    }
                }

            } catch (IOException e) {

                // Transport failures and timeouts arrive here as IOException; the runtime catch
                // below keeps other failures from skipping the count.
                e.printStackTrace();

                if (mqttConnectionStatusDelegate != null)
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(e.getMessage(), message.getTopic());

            } catch (RuntimeException e) {

                e.printStackTrace();

                if (mqttConnectionStatusDelegate != null)
                    mqttConnectionStatusDelegate.errorDuringIoTMessageUpload(e.getMessage(), message.getTopic());
            }

            // Reached after a success and after every caught failure, so the last message of the
            // batch ends the pass via ITTBackEndRESTUploadCompleted.
            mqttMessagesUploaded.add(message);
            if (mqttMessagesUploaded.size() == numberOfMessages) {
                IoTManager.ITTBackEndRESTUploadCompleted();
            }
        }
    }
}
