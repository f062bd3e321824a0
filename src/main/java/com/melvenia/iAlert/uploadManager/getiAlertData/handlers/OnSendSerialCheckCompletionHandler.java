/*
 * Callback receiving an error message, a Boolean validity flag that may be null, and a list of
 * invalid serials.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;

public abstract class OnSendSerialCheckCompletionHandler {
    public abstract void onCompletion(String errorMessage, Boolean validSerials, ArrayList<String> invalidSerials);
}
