package com.melvenia.iAlert.AWS;

/**
 * Made before each sign-in request; the sign-in code calls nothing on it. The certificate that
 * the MQTT connection uses is held by MqttConnection.
 */
public class AwsCertificate {
}
