/*
 * Keeps the progress and results of downloading FFTs from several peripherals in one shared
 * instance. Callers supply three peripheral lists (remaining, completed and skipped) through
 * setters. FFT and TWF records collect in lists that are created with the object, and alarm
 * records are grouped under String keys in two maps. Every getter returns the live collection, so
 * callers add to it directly. reset empties everything in place, so references handed out earlier
 * stay valid and see the emptied state.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadMultipleFFTsHelper {
    private static DownloadMultipleFFTsHelper instance;

    /**
     * These three lists start null and are set only by callers; reset clears them but never
     * replaces them.
     */
    private ArrayList<ITTPeripheral> remainingPeripherals;
    private ArrayList<ITTPeripheral> completedPeripherals;
    private ArrayList<ITTPeripheral> skippedPeripherals;

    /**
     * Created together with the object, so these getters never return null.
     */
    private List<iAlertFFTRecord> fftRecords = new ArrayList<>();
    private List<iAlertTWFRecord> twfRecords = new ArrayList<>();

    // Holds all the peripherals that the iAlert received alarms
    private HashMap<String, List<iAlertFFTRecord>> alarmFftRecords = new HashMap<>();
    /**
     * Uses the same String keys as alarmFftRecords, but holds the TWF records for each key.
     */
    private HashMap<String, List<iAlertTWFRecord>> alarmTwfRecords = new HashMap<>();

    public static DownloadMultipleFFTsHelper getInstance() {
        if (instance == null) {
            instance = new DownloadMultipleFFTsHelper();
        }
        return instance;
    }

    public ArrayList<ITTPeripheral> getRemainingPeripherals() {
        return remainingPeripherals;
    }

    public void setRemainingPeripherals(ArrayList<ITTPeripheral> remainingPeripherals) {
        this.remainingPeripherals = remainingPeripherals;
    }

    public ArrayList<ITTPeripheral> getCompletedPeripherals() {
        return completedPeripherals;
    }

    public void setCompletedPeripherals(ArrayList<ITTPeripheral> completedPeripherals) {
        this.completedPeripherals = completedPeripherals;
    }

    public ArrayList<ITTPeripheral> getSkippedPeripherals() {
        return skippedPeripherals;
    }

    public void setSkippedPeripherals(ArrayList<ITTPeripheral> skippedPeripherals) {
        this.skippedPeripherals = skippedPeripherals;
    }

    public List<iAlertFFTRecord> getFftRecords() {
        return fftRecords;
    }

    public List<iAlertTWFRecord> getTwfRecords() {
        return twfRecords;
    }

    public HashMap<String, List<iAlertFFTRecord>> getAlarmFftRecords() {
        return alarmFftRecords;
    }

    public HashMap<String, List<iAlertTWFRecord>> getAlarmTwfRecords() {
        return alarmTwfRecords;
    }

    /**
     * The null checks cover peripheral lists that were never set; the record lists and maps always
     * exist. Because the lists are cleared in place, a list passed to a setter is also emptied for
     * whoever else holds it.
     */
    public void reset() {
        if (remainingPeripherals != null) remainingPeripherals.clear();
        if (completedPeripherals != null) completedPeripherals.clear();
        if (skippedPeripherals != null) skippedPeripherals.clear();
        fftRecords.clear();
        twfRecords.clear();
        alarmFftRecords.clear();
        alarmTwfRecords.clear();
    }
}
