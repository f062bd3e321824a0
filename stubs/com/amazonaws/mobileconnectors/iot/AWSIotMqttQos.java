// Stand-in for the IoT library's MQTT quality-of-service levels (the library is not served here).
// The app uses ordinal() as the numeric level, so QOS0 comes first.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0,
    QOS1;

    public int asInt() {
        return ordinal();
    }
}
