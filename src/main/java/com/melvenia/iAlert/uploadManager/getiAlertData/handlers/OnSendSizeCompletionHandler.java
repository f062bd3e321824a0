/*
 * Callback receiving an error message and a list of size strings.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;

public abstract class OnSendSizeCompletionHandler {

    public abstract void onCompletion(String messageError, ArrayList<String> sizes);
}
