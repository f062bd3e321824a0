/*
 * Callback receiving an error message and a route report as HTML text.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

public abstract class OnGetRouteReportCompletionHandler {
    public abstract void onCompletion(String errorMessage, String reportHTML);
}
