// Stand-in for the IoT library's last-will message (the library is not served here): the topic,
// text and level of the message a broker sends when a client drops.
package com.amazonaws.mobileconnectors.iot;

public class AWSIotMqttLastWillAndTestament {

    private final String topic;
    private final String message;
    private final AWSIotMqttQos qos;

    public AWSIotMqttLastWillAndTestament(String topic, String message, AWSIotMqttQos qos) {
        this.topic = topic;
        this.message = message;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public AWSIotMqttQos getQos() {
        return qos;
    }
}
