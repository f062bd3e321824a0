/*
 * Callback for an upload result, carrying an error string and a response log.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

public abstract class OnIAlertDataUploadHandler {
    public abstract void onCompletion(String error, String responseLog);
}
