/*
 * Wraps one iAlert3 trend record from the sensor library, either received over BLE through the
 * constructor or rebuilt from stored bytes by setRecordFromDatabase, and exposes its readings
 * through getters that cache each value on first read. When there is no wrapped record, the
 * vibration, grms and brms getters fall back to values set through the FromAWS setters. Static
 * factories pick the OHS subclass when the source record reports it, and equality follows the
 * wrapped record. A nested converter stores three-axis values as JSON text for ObjectBox.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3Bandwidth;
import com.melvenia.ialert.sensor.model.ITTiAlert3DeviceStatus;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSTrendRecord;
import com.melvenia.ialert.sensor.model.ITTiAlert3TrendRecord;

import io.objectbox.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class iAlert3TrendRecord extends iAlert3TimestampedRecord implements iAlertTrendRecord {
    /**
     * Equals 129600 (36 × 60 × 60); returned through discontinuousLimit() for the
     * iAlertTrendRecord interface.
     */
    private static final int discontinuousLimit = 36 * 60 * 60;

    public String accountID;
    public Long timestamp;
    public long id;
    public Double temperature;
    public Double frms;
    public String routeID;
    public String resultID;
    public boolean isRecordFromBLE;
    public boolean isDoTrendRecord;
    /**
     * Source of every lazily read value; it stays null after the no-argument constructor until
     * setRecordFromDatabase fills it.
     */
    protected ITTiAlert3TrendRecord ittiAlert3TrendRecord;
    /**
     * The FromAWS fields are read only when ittiAlert3TrendRecord is null.
     */
    protected ITTAxialValues vibrationFromAWS;
    protected ITTAxialValues vibration;
    protected ITTAxialValues grms;
    protected ITTAxialValues brms1;
    protected ITTAxialValues brms2;
    protected ITTAxialValues grmsFromAWS;
    protected ITTAxialValues brms1FromAWS;
    protected ITTAxialValues brms2FromAWS;
    protected ITTiAlert3Bandwidth bandwidth;
    protected ITTiAlert3DeviceStatus deviceStatus;

    public iAlert3TrendRecord() {
    }

    public iAlert3TrendRecord(ITTiAlert3TrendRecord ittiAlert3TrendRecord) {
        this.ittiAlert3TrendRecord = ittiAlert3TrendRecord;
        // The packet must be set before the next line reads the ID from ittlePacket; the cast
        // assumes the packet interface is an ITTLEPacket.
        setIttlePacket((ITTLEPacket) ittiAlert3TrendRecord.getPacketInterface());
        setiAlertID(ittlePacket.getiAlertID());
        setRecordData(ittiAlert3TrendRecord.getRecordData());
        setiAlertRuntime(ittiAlert3TrendRecord.getiAlertRuntime());
        setiAlertRuntimeDate(ittiAlert3TrendRecord.getiAlertRuntimeDate());
        // Marks the record as coming over BLE; the no-argument constructor leaves this false.
        setRecordFromBLE(true);
        // These two calls run for their side effect, copying the timestamp and record date into
        // the cached fields while the wrapped record is at hand.
        getTimestamp();
        getRecordDate();
    }

    public static iAlert3TrendRecord generateTrendRecord(ITTiAlert3TrendRecord trendRecord) {
        iAlert3TrendRecord returnTrendRecord;
        // Chosen per record; the cast to the OHS type holds when isIAlert3OHS is true.
        if (!trendRecord.isIAlert3OHS()) {
            returnTrendRecord = new iAlert3TrendRecord(trendRecord);
        } else {
            returnTrendRecord = new iAlert3OHSTrendRecord((ITTiAlert3OHSTrendRecord) trendRecord);
        }
        return returnTrendRecord;
    }

    public static List<iAlert3TrendRecord> generateTrendRecords(List<ITTiAlert3TrendRecord> trendRecordList) {
        List<iAlert3TrendRecord> returnTrendRecords = new ArrayList<>();
        Boolean isOhs = null;
        for (ITTiAlert3TrendRecord trendRecord : trendRecordList) {
            // The kind is decided from the first record only and applied to the rest, so the list
            // is expected to hold one kind; an empty list yields an empty result.
            if (isOhs == null) {
                isOhs = trendRecord.isIAlert3OHS();
            }
            iAlert3TrendRecord returnTrendRecord;
            if (!isOhs) {
                returnTrendRecord = new iAlert3TrendRecord(trendRecord);
            } else {
                returnTrendRecord = new iAlert3OHSTrendRecord((ITTiAlert3OHSTrendRecord) trendRecord);
            }
            returnTrendRecords.add(returnTrendRecord);
        }
        return returnTrendRecords;
    }

    public void setRecordFromDatabase() {
        // Needs recordData, iAlertRuntime, iAlertRuntimeDate and ittlePacket already loaded, and
        // the packet must be an ITTiAlert3AdvertisingPacket for the cast. Getters that dereference
        // the wrapped record without a null check (temperature, device status, timestamp, record
        // date) rely on this having run when their cache is empty.
        ittiAlert3TrendRecord = ITTiAlert3TrendRecord.recordWithData(recordData, iAlertRuntime, iAlertRuntimeDate, (ITTiAlert3AdvertisingPacket) ittlePacket);
        getRecordDate();
    }

    public void setDoTrendRecord(boolean doTrendRecord) {
        isDoTrendRecord = doTrendRecord;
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

    public boolean isRecordFromBLE() {
        return isRecordFromBLE;
    }

    public void setRecordFromBLE(boolean recordFromBLE) {
        isRecordFromBLE = recordFromBLE;
    }

    public ITTiAlert3Bandwidth getBandwidth() {
        if (bandwidth == null) {
            // A null result is not cached, so the lookup repeats on each call.
            bandwidth = (ittiAlert3TrendRecord != null) ? ittiAlert3TrendRecord.getBandwidth() : null;
        }
        return bandwidth;
    }

    public ITTAxialValues getVibration() {
        if (vibration == null) {
            // Once cached, a later setVibrationFromAWS no longer changes what this returns;
            // getGrms, getBrms1 and getBrms2 cache the same way.
            vibration = (ittiAlert3TrendRecord != null) ? ittiAlert3TrendRecord.getVibration() : vibrationFromAWS;
        }
        return vibration;
    }

    public Double getTemperature() {
        if (temperature == null) {
            // No null check: with an empty cache and no wrapped record, this call throws
            // NullPointerException.
            temperature = ittiAlert3TrendRecord.getTemperature();
        }
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public ITTAxialValues getGrms() {
        if (grms == null) {
            grms = (ittiAlert3TrendRecord != null) ? ittiAlert3TrendRecord.getGrms() : grmsFromAWS;
        }
        return grms;
    }

    public ITTAxialValues getBrms1() {
        if (brms1 == null) {
            brms1 = (ittiAlert3TrendRecord != null) ? ittiAlert3TrendRecord.getBrms1() : brms1FromAWS;
        }
        return brms1;
    }

    public ITTAxialValues getBrms2() {
        if (brms2 == null) {
            brms2 = (ittiAlert3TrendRecord != null) ? ittiAlert3TrendRecord.getBrms2() : brms2FromAWS;
        }
        return brms2;
    }

    public Double getFrms() {
        if (frms == null) {
            // With no wrapped record the field is assigned to itself and stays null; unlike the
            // axial getters, frms has no AWS fallback.
            frms = (ittiAlert3TrendRecord != null) ? ittiAlert3TrendRecord.getFrms() : frms;
        }
        return frms;
    }

    public void setFrms(Double frms) {
        this.frms = frms;
    }

    public ITTiAlert3DeviceStatus getDeviceStatus() {
        if (deviceStatus == null) {
            deviceStatus = ittiAlert3TrendRecord.getDeviceStatus();
        }
        return deviceStatus;
    }

    @Override
    public Long getTimestamp() {
        if (timestamp == null) {
            timestamp = ittiAlert3TrendRecord.getiAlertTimestamp();
        }
        return timestamp;
    }

    @Override
    public Date getTimestampDate() {
        // Same value as getRecordDate, so both share the iAlertRecordDate cache.
        return getRecordDate();
    }

    @Override
    public Date getRecordDate() {
        if (iAlertRecordDate == null) {
            iAlertRecordDate = ittiAlert3TrendRecord.getRecordDate();
        }
        return iAlertRecordDate;
    }

    public void setiAlertRecordDate(long recordDate) {
        // The long counts milliseconds since the epoch, as java.util.Date(long) does; for example,
        // 1000 is one second after it.
        iAlertRecordDate = new Date(recordDate);
    }

    public void setVibrationFromAWS(Double x, Double y, Double z) {
        // Replaces any earlier fallback, but it takes effect only while vibration is uncached and
        // no wrapped record exists.
        vibrationFromAWS = new ITTAxialValues(x, y, z);
    }

    public void setGrmsFromAWS(Double x, Double y, Double z) {
        grmsFromAWS = new ITTAxialValues(x, y, z);
    }

    public void setBrms1FromAWS(Double x, Double y, Double z) {
        brms1FromAWS = new ITTAxialValues(x, y, z);
    }

    public void setBrms2FromAWS(Double x, Double y, Double z) {
        brms2FromAWS = new ITTAxialValues(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof iAlert3TrendRecord)) return false;

        iAlert3TrendRecord that = (iAlert3TrendRecord) o;

        // Only the wrapped records are compared; cached fields, IDs and AWS values play no part.
        return ittiAlert3TrendRecord.equals(that.ittiAlert3TrendRecord);
    }

    /**
     * Follows the wrapped record, as equals does. A record without one (built from the cloud's
     * trends) keeps the identity hash.
     */
    @Override
    public int hashCode() {
        return ittiAlert3TrendRecord != null ? ittiAlert3TrendRecord.hashCode() : super.hashCode();
    }

    @Override
    public int discontinuousLimit() {
        return discontinuousLimit;
    }

    /**
     * Maps ITTAxialValues to JSON text such as {"x":1.5,"y":0.2,"z":0.3} and back; both directions
     * hold one lock, so calls on the same converter instance run one at a time around the shared
     * Gson.
     */
    public static class ITTAxialValuesConverter implements PropertyConverter<ITTAxialValues, String> {
        private final Object lock = new Object();
        private final Gson gson = new Gson();

        @Override
        public ITTAxialValues convertToEntityProperty(String databaseValue) {
            synchronized (lock) {
                // Null maps to null in both directions, so an empty column reads back as no value.
                if (databaseValue == null) {
                    return null;
                }
                JsonObject jsonObject = gson.fromJson(databaseValue, JsonObject.class);
                // A key missing from the text gives a null component, so {"x":1.0} reads as x =
                // 1.0, y = null, z = null.
                Double x = jsonObject.get("x") != null ? jsonObject.get("x").getAsDouble() : null;
                Double y = jsonObject.get("y") != null ? jsonObject.get("y").getAsDouble() : null;
                Double z = jsonObject.get("z") != null ? jsonObject.get("z").getAsDouble() : null;
                return new ITTAxialValues(x, y, z);
            }
        }

        @Override
        public String convertToDatabaseValue(ITTAxialValues entityProperty) {
            synchronized (lock) {
                if (entityProperty == null) {
                    return null;
                }
                Double x = entityProperty.getX();
                Double y = entityProperty.getY();
                Double z = entityProperty.getZ();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("x", x);
                jsonObject.addProperty("y", y);
                jsonObject.addProperty("z", z);
                return gson.toJson(jsonObject);
            }
        }
    }
}
