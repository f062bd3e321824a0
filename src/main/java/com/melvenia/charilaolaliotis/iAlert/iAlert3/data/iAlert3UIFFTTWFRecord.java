/*
 * Holds a user-interface copy of an iAlert3FFTTWFRecord, built by copying its identifiers, runtime
 * and record dates, alarm, baseline, asset and source fields. Accessors expose these fields, and
 * the record date also serves as the timestamp date.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;

import java.util.Date;

/**
 * User interaction friendly {@link iAlert3FFTTWFRecord}
 */
public class iAlert3UIFFTTWFRecord extends iAlert3TimestampedRecord implements iAlertUIFFTRecord {
    public long id;

    public String accountID;
    public String routeID;
    public String resultID;
    public boolean isAlarm;
    public String baselineid;

    public String assetID;

    public boolean isRecordFromBLE;
    public Long timestamp;


    /**
     * Copies fields one by one. id is not copied and stays 0, and ittlePacket and recordData are
     * left unset. assetID is assigned directly, so a blank value is kept as is instead of going
     * through setAssetID.
     */
    public static iAlert3UIFFTTWFRecord generateUIFFTTWFRecord(iAlert3FFTTWFRecord ffttwfRecord) {

        iAlert3UIFFTTWFRecord uiffttwfRecord = new iAlert3UIFFTTWFRecord();

        uiffttwfRecord.iAlertID = ffttwfRecord.iAlertID;
        uiffttwfRecord.iAlertRuntime = ffttwfRecord.iAlertRuntime;
        uiffttwfRecord.iAlertRuntimeDate = ffttwfRecord.iAlertRuntimeDate;
        uiffttwfRecord.iAlertRecordDate = ffttwfRecord.iAlertRecordDate;

        uiffttwfRecord.accountID = ffttwfRecord.accountID;
        uiffttwfRecord.routeID = ffttwfRecord.routeID;
        uiffttwfRecord.resultID = ffttwfRecord.resultID;


        uiffttwfRecord.isAlarm = ffttwfRecord.isAlarm;
        uiffttwfRecord.baselineid = ffttwfRecord.baselineid;
        uiffttwfRecord.assetID = ffttwfRecord.assetID;
        uiffttwfRecord.isRecordFromBLE = ffttwfRecord.isRecordFromBLE;
        uiffttwfRecord.timestamp = ffttwfRecord.timestamp;

        return uiffttwfRecord;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getResultID() {
        return resultID;
    }

    public void setResultID(String resultID) {
        this.resultID = resultID;
    }

    @Override
    public boolean isAlarm() {
        return isAlarm;
    }

    @Override
    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }

    @Override
    public String getBaselineid() {
        return baselineid;
    }

    @Override
    public void setBaselineid(String baselineid) {
        this.baselineid = baselineid;
    }

    @Override
    public String getAssetID() {
        return assetID;
    }

    /**
     * Blank values are stored as null: "  " becomes null, while " A1 " is kept untrimmed.
     */
    @Override
    public void setAssetID(String assetID) {
        if (assetID != null && assetID.trim().isEmpty()) {
            assetID = null;
        }
        this.assetID = assetID;
    }

    @Override
    public boolean isRecordFromBLE() {
        return isRecordFromBLE;
    }

    public void setRecordFromBLE(boolean recordFromBLE) {
        isRecordFromBLE = recordFromBLE;
    }

    @Override
    public Long getTimestamp() {
        return timestamp;
    }


    /**
     * Returns iAlertRecordDate, not a Date built from the timestamp field.
     */
    @Override
    public Date getTimestampDate() {
        return getRecordDate();
    }

    @Override
    public Date getRecordDate() {
        return iAlertRecordDate;
    }


}
