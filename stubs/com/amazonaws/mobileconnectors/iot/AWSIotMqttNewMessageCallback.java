// Stand-in for the IoT library's subscription callback (the library is not served here): a
// message that the broker delivers on a subscribed topic.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
