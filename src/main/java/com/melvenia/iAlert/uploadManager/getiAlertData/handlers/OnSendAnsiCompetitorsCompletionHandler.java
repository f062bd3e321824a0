/*
 * Callback receiving an error string and a list of serial strings.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;

public abstract class OnSendAnsiCompetitorsCompletionHandler {

    public abstract void onCompletion(String error, ArrayList<String> serials);
}
