// Stand-in for the IoT data service's publish request (the library is not served here): the
// topic, payload and quality-of-service level of one message.
package com.amazonaws.services.iotdata.model;

import java.nio.ByteBuffer;

public class PublishRequest {

    private String topic;
    private ByteBuffer payload;
    private Integer qos;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public ByteBuffer getPayload() {
        return payload;
    }

    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }

    /**
     * No getQos here, unlike the library's request.
     */
    public void setQos(Integer qos) {
        this.qos = qos;
    }
}
