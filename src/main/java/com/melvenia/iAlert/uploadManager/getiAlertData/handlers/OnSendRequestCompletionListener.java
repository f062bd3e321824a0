/*
 * Callback receiving an error string and the response data as a JSONObject.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import org.json.JSONObject;

public abstract class OnSendRequestCompletionListener {
    public abstract void onCompletion(String error, JSONObject dataJSON);
}
