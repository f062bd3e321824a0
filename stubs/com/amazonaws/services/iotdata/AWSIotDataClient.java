// Stand-in for the IoT data service's HTTPS client (the library is not served here): publish()
// takes the message for the endpoint set, without signing in, and hands it to the subscribers of
// its topic on the in-process broker (the MQTT stand-in); a request it cannot take is refused
// with AmazonClientException.
package com.amazonaws.services.iotdata;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.services.iotdata.model.PublishRequest;

public class AWSIotDataClient {

    private String endpoint;

    /**
     * Credentials are ignored here; the library's client signs each request with them.
     */
    public AWSIotDataClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Returns nothing and reaches no network, where the library's publish sends the request and
     * returns a PublishResult.
     */
    public void publish(PublishRequest request) {
        if (endpoint == null) {
            throw new AmazonClientException("No endpoint set.");
        }
        String topic = request.getTopic();
        if (topic == null || topic.isEmpty() || topic.contains("+") || topic.contains("#")) {
            throw new AmazonClientException("Invalid topic for publishing: " + topic);
        }
        if (request.getPayload() == null) {
            throw new AmazonClientException("No payload to publish.");
        }
        byte[] data = new byte[request.getPayload().remaining()];
        request.getPayload().duplicate().get(data);
        AWSIotMqttManager.deliver(topic, data);
    }

    @Override
    public String toString() {
        return "AWSIotDataClient[" + endpoint + "]";
    }
}
