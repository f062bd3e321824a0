/*
 * Callback receiving an error message and a list of string values.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;

public abstract class OnSendFramesCompletionHandler {
    public abstract void onCompletion(String errorMessage, ArrayList<String> values);
}
