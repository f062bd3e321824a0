/*
 * Callback receiving an error message and a map of string values keyed by string.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.HashMap;

public abstract class OnGetSerialNoHandler {

    public abstract void onCompletion(String errorMessage, HashMap<String, String> valuesArray);

}
