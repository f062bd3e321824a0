/*
 * Callback contract for MQTT connection state changes, counts of pending uploads with a real-time
 * flag, and upload errors per MAC ID.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols;

public interface ITTAWSMqttConnectionStatusDelegate {

    enum ITTAWSMqttConnectionStatus {
        Connecting, Connected, ConnectionLost, Reconnecting
    }

    void ittAWSMqttConnectionStatusDidChange(ITTAWSMqttConnectionStatus status);
    void messagesToBeUploaded(int number, boolean hasRealTimeMessages);
    void errorDuringIoTMessageUpload(String macID, String error);
}
