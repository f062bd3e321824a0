// Stand-in for the IoT library's connection status callback (the library is not served here).
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    /**
     * Lacks the library's ConnectionLost status.
     */
    enum AWSIotMqttClientStatus {
        Connecting,
        Connected,
        Reconnecting
    }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
