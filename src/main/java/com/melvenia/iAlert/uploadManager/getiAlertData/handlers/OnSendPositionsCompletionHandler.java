/*
 * Callback receiving an error message and a list of position value strings.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;

public abstract class OnSendPositionsCompletionHandler {
    public abstract void onCompletion(String messageError, ArrayList<String> positionsValues);
}
