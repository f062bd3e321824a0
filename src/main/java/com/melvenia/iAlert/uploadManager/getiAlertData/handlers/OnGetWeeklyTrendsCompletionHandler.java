/*
 * Callback receiving an error message and a list of ReportRecord objects for weekly trends.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;

import java.util.ArrayList;

public abstract class OnGetWeeklyTrendsCompletionHandler {
    public abstract void onCompletion(String messageError,  ArrayList<ReportRecord> reportRecords);
}
