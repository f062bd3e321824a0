// Stand-in for the IoT library's MQTT client (the library is not served here), an in-process
// broker: connect() reports Connecting, and Connected a moment later from the broker's own thread, as a broker's
// answer arrives over the network (without signing in); each
// message published while connected is handed, on the broker's own thread, to every client
// subscribed to a matching topic filter, then acknowledged with Success to its delivery callback,
// as an acknowledgement from a remote broker would arrive. Messages published through the data
// service stand-in (AWSIotDataClient) reach the same subscribers, and the cloud stand-in (stubs/cloud), as the
// cloud behind a broker receives them.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AWSIotMqttManager {

    private static final ScheduledExecutorService broker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AWSIotMqttManager-broker");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** How long the broker takes to answer a connection (milliseconds of the wall clock). */
    private static final long CONNECTION_TIME = 1000;

    /** Topic filter and callback of each subscription made on the broker. */
    private static final CopyOnWriteArrayList<Object[]> subscriptions = new CopyOnWriteArrayList<>();

    private final String clientId;
    private final String endpoint;
    /**
     * The reconnect and keep-alive settings are only stored: connected never turns false here, so
     * no reconnect is ever tried, unlike the library.
     */
    private boolean autoReconnect = true;
    /**
     * Stored and never read: with it set, the library can queue messages published while not
     * connected, but publishData here throws whenever not connected.
     */
    private boolean offlinePublishQueueEnabled;
    private int maxAutoReconnectAttempts;
    private int minReconnectRetryTime;
    private int maxReconnectRetryTime;
    private int keepAlive;
    private int connectionStabilityTime;
    private Long drainingInterval;
    private AWSIotMqttLastWillAndTestament lastWillAndTestament;
    private volatile boolean connected;

    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    public void setAutoReconnect(boolean enabled) {
        autoReconnect = enabled;
    }

    public void setOfflinePublishQueueEnabled(boolean enabled) {
        offlinePublishQueueEnabled = enabled;
    }

    public void setMaxAutoReconnectAttempts(int attempts) {
        maxAutoReconnectAttempts = attempts;
    }

    public void setReconnectRetryLimits(int minTimeout, int maxTimeout) {
        minReconnectRetryTime = minTimeout;
        maxReconnectRetryTime = maxTimeout;
    }

    public void setKeepAlive(int seconds) {
        keepAlive = seconds;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public int getConnectionStabilityTime() {
        return connectionStabilityTime;
    }

    public Long getDrainingInterval() {
        return drainingInterval;
    }

    public AWSIotMqttLastWillAndTestament getMqttLastWillAndTestament() {
        return lastWillAndTestament;
    }

    /** The first label of the endpoint host name, e.g. "abc" for "abc.iot.example". */
    public String getAccountEndpointPrefix() {
        if (endpoint == null) {
            return null;
        }
        int dot = endpoint.indexOf('.');
        return dot < 0 ? endpoint : endpoint.substring(0, dot);
    }

    /**
     * The credentials provider is never used, while the library signs in with it; connected turns
     * true after CONNECTION_TIME with no check.
     */
    public void connect(AWSCredentialsProvider credentialsProvider, AWSIotMqttClientStatusCallback statusCallback) {
        if (clientId == null || endpoint == null) {
            throw new AmazonClientException("Client id and endpoint are required to connect.");
        }
        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        broker.schedule(new Runnable() {
            @Override
            public void run() {
                connected = true;
                statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
            }
        }, CONNECTION_TIME, TimeUnit.MILLISECONDS);
    }

    /**
     * The QoS level is ignored here, as in publishData.
     */
    public void subscribeToTopic(String topicFilter, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        if (!connected) {
            throw new AmazonClientException("Client is not connected.");
        }
        subscriptions.add(new Object[]{topicFilter, callback});
    }

    /** A filter is a topic, or a prefix followed by "#" for every topic below it. */
    private static boolean matches(String filter, String topic) {
        return filter.endsWith("#") ? topic.startsWith(filter.substring(0, filter.length() - 1)) : filter.equals(topic);
    }

    /** Hands a message that reached the broker to the subscribers of its topic. */
    public static void deliver(String topic, byte[] data) {
        cloud.Cloud.fromBroker(topic, data.clone());
        for (Object[] subscription : subscriptions) {
            if (matches((String) subscription[0], topic)) {
                ((AWSIotMqttNewMessageCallback) subscription[1]).onMessageArrived(topic, data.clone());
            }
        }
    }

    public void publishData(final byte[] data, final String topic, AWSIotMqttQos qos,
                            final AWSIotMqttMessageDeliveryCallback callback, final Object userData) {
        if (!connected) {
            throw new AmazonClientException("Client is not connected.");
        }
        if (topic == null || topic.isEmpty() || topic.contains("+") || topic.contains("#")) {
            throw new AmazonClientException("Invalid topic for publishing: " + topic);
        }
        if (data == null) {
            throw new AmazonClientException("No payload to publish.");
        }
        broker.execute(new Runnable() {
            @Override
            public void run() {
                deliver(topic, data);
                if (callback != null) {
                    callback.statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success, userData);
                }
            }
        });
    }
}
