/*
 * Unchecked exception that carries only a message, so throwers need not declare it.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

public class LicenseKeyException extends RuntimeException {
    public LicenseKeyException(String message) {
        super(message);
    }
}
