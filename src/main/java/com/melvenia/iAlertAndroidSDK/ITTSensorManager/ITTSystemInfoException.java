/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

public class ITTSystemInfoException extends RuntimeException {
    public ITTSystemInfoException(String detailMessage) {
        super(detailMessage);
    }
}
