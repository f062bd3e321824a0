/*
 * Callback receiving an error message and a list of model value strings.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;

public abstract class OnSendModelsCompletionHandler {
    public abstract void onCompletion(String messageError, ArrayList<String> modelsValues);
}
