/*
 * Keeps one shared, app-wide set of sensor registration values. getInstance creates a single
 * SensorRegistrationCommands on first use, and its SensorSettings is a plain mutable holder that
 * registration code writes and reads; SensorUpdateCallback, for example, reads it through the
 * activity. resetInstance drops the shared instance, so the next getInstance builds a new one
 * whose settings are all back at their defaults. isNetworkReachable is a separate static helper
 * that asks the platform connectivity service whether the active network is connected.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;

import java.util.List;

public class SensorRegistrationCommands {

    /**
     * Returns the same object on every call until resetInstance clears it. Code that kept a
     * reference from before a reset still holds the old object and its old settings.
     */
    public static SensorRegistrationCommands getInstance() {

        if (instance == null) {
            instance = new SensorRegistrationCommands();
        }
        return instance;
    }

    /**
     * Null before the first getInstance call and again after resetInstance.
     */
    private static SensorRegistrationCommands instance;

    /**
     * Created with the instance and never reassigned, since there is no setter. Getting fresh
     * settings therefore means resetInstance followed by getInstance.
     */
    private SensorSettings settings = new SensorSettings();

    private SensorRegistrationCommands() {

    }

    /**
     * Reads the connectivity service through App.context. It reports false when there is no active
     * network, and true only when that network's state is exactly CONNECTED.
     */
    public static boolean isNetworkReachable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) return false;
        // A network that is still connecting, or is disconnecting, counts as not reachable.
        return (networkInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    public SensorSettings getSettings() {
        return settings;
    }

    /**
     * Only the static reference is cleared. The old settings object is left untouched for anyone
     * still holding it.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Every setter stores the value exactly as passed, with no checks or copies. Fields therefore
     * keep Java defaults until set: null references, false flags and zero rates. The exceptions
     * are openSpace, which starts as a new SensorOpenSpace, and replacingOldSensor, which starts
     * explicitly false.
     */
    public static class SensorSettings {
        private String newTag;
        /**
         * This is the only reference field filled in at construction. setOpenSpace can still
         * replace it with anything, including null.
         */
        private SensorOpenSpace openSpace = new SensorOpenSpace();
        /**
         * Each threshold record kind below is held separately. Nothing in this class keeps the
         * high and low records, or the four OHS levels, consistent with one another.
         */
        private iAlert3ThresholdRecord thresholdHighRecord;
        private iAlert3ThresholdRecord thresholdLowRecord;
        private ITTiAlert3MutableSystemStructure mutableSystemStructure;
        private iAlert3OHSThresholdRecord alarmHighThresholdRecord;
        private iAlert3OHSThresholdRecord warningHighThresholdRecord;
        private iAlert3OHSThresholdRecord warningLowThresholdRecord;
        private iAlert3OHSThresholdRecord alarmLowThresholdRecord;
        private ThresholdHighRecord mRecordHigh;
        private ThresholdLowRecord mRecordLow;
        private PressureSensorThresholds thresholds;
        /**
         * setFromBaseline and useExisting are read by SensorUpdateCallback.updateScreens when it
         * chooses which steps to remove. At step 111 either flag picks the same branch, while at
         * step 1110 only setFromBaseline matters.
         */
        private boolean claimed;
        private boolean setFromBaseline;
        private boolean useExisting;
        /**
         * Stays null until it is set. The getter returns the stored list itself, so a caller that
         * changes it changes the settings.
         */
        private List<String> duplicates;
        /**
         * The old* values and oldPacket are set independently of each other and of newPacket. No
         * code here ties them together.
         */
        private String oldSensorID;
        private String oldMacAddress;
        private String oldAssetID;
        private LEPacket oldPacket;
        private String oldMountingType;
        /**
         * Rates are plain ints with no range check. A value never set reads as 0.
         */
        private int acquisitionRateInSeconds;
        private int alarmWakeUpRateInSeconds;
        private LEPacket newPacket;
        /**
         * When this is true, SensorUpdateCallback skips the normal step routing and shows the
         * settings-updated message after a successful disconnect.
         */
        private boolean replacingOldSensor = false;

        public String getNewTag() {
            return newTag;
        }

        public void setNewTag(String newTag) {
            this.newTag = newTag;
        }

        public SensorOpenSpace getOpenSpace() {
            return openSpace;
        }

        public void setOpenSpace(SensorOpenSpace openSpace) {
            this.openSpace = openSpace;
        }

        public iAlert3ThresholdRecord getiAlert3ThresholdHighRecord() {
            return thresholdHighRecord;
        }

        public void setiAlert3ThresholdHighRecord(iAlert3ThresholdRecord iAlert3ThresholdHighRecord) {
            this.thresholdHighRecord = iAlert3ThresholdHighRecord;
        }

        public iAlert3ThresholdRecord getiAlert3ThresholdLowRecord() {
            return thresholdLowRecord;
        }

        public void setiAlert3ThresholdLowRecord(iAlert3ThresholdRecord iAlert3ThresholdLowRecord) {
            this.thresholdLowRecord = iAlert3ThresholdLowRecord;
        }

        public ITTiAlert3MutableSystemStructure getMutableSystemStructure() {
            return mutableSystemStructure;
        }

        public void setMutableSystemStructure(ITTiAlert3MutableSystemStructure mutableSystemStructure) {
            this.mutableSystemStructure = mutableSystemStructure;
        }

        public iAlert3OHSThresholdRecord getiAlert3OHSAlarmHighThresholdRecord() {
            return alarmHighThresholdRecord;
        }

        public void setiAlert3OHSAlarmHighThresholdRecord(iAlert3OHSThresholdRecord iAlert3OHSAlarmHighThresholdRecord) {
            this.alarmHighThresholdRecord = iAlert3OHSAlarmHighThresholdRecord;
        }

        public iAlert3OHSThresholdRecord getiAlert3OHSWarningHighThresholdRecord() {
            return warningHighThresholdRecord;
        }

        public void setiAlert3OHSWarningHighThresholdRecord(iAlert3OHSThresholdRecord iAlert3OHSWarningHighThresholdRecord) {
            this.warningHighThresholdRecord = iAlert3OHSWarningHighThresholdRecord;
        }

        public iAlert3OHSThresholdRecord getiAlert3OHSWarningLowThresholdRecord() {
            return warningLowThresholdRecord;
        }

        public void setiAlert3OHSWarningLowThresholdRecord(iAlert3OHSThresholdRecord iAlert3OHSWarningLowThresholdRecord) {
            this.warningLowThresholdRecord = iAlert3OHSWarningLowThresholdRecord;
        }

        public iAlert3OHSThresholdRecord getiAlert3OHSAlarmLowThresholdRecord() {
            return alarmLowThresholdRecord;
        }

        public void setiAlert3OHSAlarmLowThresholdRecord(iAlert3OHSThresholdRecord iAlert3OHSAlarmLowThresholdRecord) {
            this.alarmLowThresholdRecord = iAlert3OHSAlarmLowThresholdRecord;
        }

        public ThresholdHighRecord getmRecordHigh() {
            return mRecordHigh;
        }

        public void setmRecordHigh(ThresholdHighRecord mRecordHigh) {
            this.mRecordHigh = mRecordHigh;
        }

        public ThresholdLowRecord getmRecordLow() {
            return mRecordLow;
        }

        public void setmRecordLow(ThresholdLowRecord mRecordLow) {
            this.mRecordLow = mRecordLow;
        }

        public PressureSensorThresholds getThresholds() {
            return thresholds;
        }

        public void setThresholds(PressureSensorThresholds thresholds) {
            this.thresholds = thresholds;
        }

        public boolean isClaimed() {
            return claimed;
        }

        public void setClaimed(boolean claimed) {
            this.claimed = claimed;
        }

        public boolean isSetFromBaseline() {
            return setFromBaseline;
        }

        public void setSetFromBaseline(boolean setFromBaseline) {
            this.setFromBaseline = setFromBaseline;
        }

        public boolean isUseExisting() {
            return useExisting;
        }

        public void setUseExisting(boolean useExisting) {
            this.useExisting = useExisting;
        }

        public List<String> getDuplicates() {
            return duplicates;
        }

        public void setDuplicates(List<String> duplicates) {
            this.duplicates = duplicates;
        }

        public String getOldSensorID() {
            return oldSensorID;
        }

        public void setOldSensorID(String oldSensorID) {
            this.oldSensorID = oldSensorID;
        }

        public String getOldMacAddress() {
            return oldMacAddress;
        }

        public void setOldMacAddress(String oldMacAddress) {
            this.oldMacAddress = oldMacAddress;
        }

        public String getOldAssetID() {
            return oldAssetID;
        }

        public void setOldAssetID(String oldAssetID) {
            this.oldAssetID = oldAssetID;
        }

        public LEPacket getOldPacket() {
            return oldPacket;
        }

        public void setOldPacket(LEPacket oldPacket) {
            this.oldPacket = oldPacket;
        }

        public String getOldMountingType() {
            return oldMountingType;
        }

        public void setOldMountingType(String oldMountingType) {
            this.oldMountingType = oldMountingType;
        }

        public int getAcquisitionRateInSeconds() {
            return acquisitionRateInSeconds;
        }

        public void setAcquisitionRateInSeconds(int acquisitionRateInSeconds) {
            this.acquisitionRateInSeconds = acquisitionRateInSeconds;
        }

        public int getAlarmWakeUpRateInSeconds() {
            return alarmWakeUpRateInSeconds;
        }

        public void setAlarmWakeUpRateInSeconds(int alarmWakeUpRateInSeconds) {
            this.alarmWakeUpRateInSeconds = alarmWakeUpRateInSeconds;
        }

        public LEPacket getNewPacket() {
            return newPacket;
        }

        public void setNewPacket(LEPacket newPacket) {
            this.newPacket = newPacket;
        }

        public boolean isReplacingOldSensor() {
            return replacingOldSensor;
        }

        public void setReplacingOldSensor(boolean replacingOldSensor) {
            this.replacingOldSensor = replacingOldSensor;
        }
    }

}
