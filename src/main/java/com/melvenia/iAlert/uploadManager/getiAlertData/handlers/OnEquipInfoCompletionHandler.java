/*
 * Callback receiving an error message and equipment info as a list of string-to-string maps.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class OnEquipInfoCompletionHandler {

    public abstract void onCompletion(String messageError,
                                      ArrayList<HashMap<String, String>> equipInfo);

}
