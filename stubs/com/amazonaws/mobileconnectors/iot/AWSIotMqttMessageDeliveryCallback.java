// Stand-in for the IoT library's publish delivery callback (the library is not served here).
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttMessageDeliveryCallback {

    /**
     * Lacks the library's Fail status.
     */
    enum MessageDeliveryStatus {
        Success
    }

    void statusChanged(MessageDeliveryStatus status, Object userData);
}
