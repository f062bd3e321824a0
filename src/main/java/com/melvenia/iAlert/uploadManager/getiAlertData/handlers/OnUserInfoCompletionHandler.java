/*
 * Declares two callbacks, each with an error string: onResponse takes an untyped Object and
 * onCompletion takes a JSONObject.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import org.json.JSONObject;

public abstract class OnUserInfoCompletionHandler {

    public abstract void onResponse(String error, Object response);

    public abstract void onCompletion(String error, JSONObject object);
}
