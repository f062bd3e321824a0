package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ObjectBox;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    public void updateAdvertisingPacket(String deviceName, long lastDiscovered, LEPacket advPack) {
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        // Packets are routed by sensor type, and each cast below depends on the packet's runtime
        // class matching the type it reports. Types not listed here write nothing, but the
        // database is still opened and closed.
        if (advPack.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            cv.put("lastdiscovered", lastDiscovered);
            AdvertisingPacket iAlert2AdvPack = (AdvertisingPacket) advPack;
            cv.put("isinvibrationalarm", iAlert2AdvPack.isInVibrationAlarm());
            // These flags have no source in an iAlert2 packet. They are written as false on every
            // save, so an update never leaves an older value in these columns.
            cv.put("isinporgnosticalarm", false);
            cv.put("isprognosticwatch", false);
            cv.put("isintemperaturewatchmode", iAlert2AdvPack.isInTemperatureWatchMode());
            cv.put("isintemperaturealamrmode", iAlert2AdvPack.isInTemperatureAlarmMode());
            cv.put("advTag", iAlert2AdvPack.getTag());
            // The description is reset to empty on every advertisement save.
            cv.put("advdescription", "");
            cv.put("isinvibrationwatch", iAlert2AdvPack.isInVibrationWatchMode());
            cv.put("isinbaselineset", iAlert2AdvPack.isBaselineSet());
            cv.put("isinbatteryalarm", iAlert2AdvPack.isInBatteryAlarm());
            cv.put("isinelectricalerror", false);
            AdvertisingPacket.AxialValues rawVrms = ((AdvertisingPacket) advPack).getRawVrms();
            cv.put("ADV_VRMS_X", rawVrms.x);
            cv.put("ADV_VRMS_Y", rawVrms.y);
            cv.put("ADV_VRMS_Z", rawVrms.z);
            cv.put("ADV_TEMP", iAlert2AdvPack.getTemperature());
            cv.put("deviceName", deviceName);
            cv.put("deviceaddress", iAlert2AdvPack.getiAlertAddress());
            cv.put("lastAlarmTwoDays", iAlert2AdvPack.isInAlarmLast48Hrs());
            cv.put("lastAlarmLastMonth", iAlert2AdvPack.isInAlarmLastMonth());
            cv.put("lastAlarmWeek", iAlert2AdvPack.isInAlarmLastWeek());
            // Upsert keyed on deviceName. The update rewrites every matching row, and an insert
            // happens only when no row matched.
            int update = db.update("advpacket", cv, "deviceName = ?", new String[]{String.valueOf(deviceName)});
            if (update == 0) {
                db.insert("advpacket", null, cv);
            }
        } else if (advPack.getPeripheralType().ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            cv.put("lastdiscovered", lastDiscovered);
            PressureAdvertisingPacket pressAdvPack = (PressureAdvertisingPacket) advPack;
            cv.put("isinpressurehighalarm", pressAdvPack.isInPressureHighAlarm());
            cv.put("isinpressurehighwarn", pressAdvPack.isInPressureHighWarn());
            cv.put("isinpressurelowwarn", pressAdvPack.isInPressureLowWarn());
            cv.put("isinpressurelowalarm", pressAdvPack.isInPressureLowAlarm());
            cv.put("isintemperaturehighalarm", pressAdvPack.isInTemperatureHighAlarm());
            cv.put("isintemperaturehighwarn", pressAdvPack.isInTemperatureHighWarn());
            cv.put("isintemperaturelowwarn", pressAdvPack.isInTemperatureLowWarn());
            cv.put("isintemperaturelowalarm", pressAdvPack.isInTemperatureLowAlarm());
            cv.put("advTag", pressAdvPack.getTag());
            cv.put("isinbatteryalarm", pressAdvPack.isInBatteryAlarm());
            cv.put("lastAlarmTwoDays", pressAdvPack.isInAlarmLast48Hrs());
            cv.put("lastAlarmLastMonth", pressAdvPack.isInAlarmLastMonth());
            cv.put("lastAlarmWeek", pressAdvPack.isInAlarmLastWeek());
            cv.put("hours_running", pressAdvPack.getHoursRunning());
            cv.put("ADV_HARD_SOFT_REV", pressAdvPack.getHardwareSoftwareRevision());
            cv.put("pressure", pressAdvPack.getPressure());
            cv.put("temperature", pressAdvPack.getTemperature());
            cv.put("inbatteryalarm", pressAdvPack.inBatteryAlarm());
            cv.put("deviceName", deviceName);
            cv.put("deviceaddress", pressAdvPack.getiAlertAddress());
            int update = db.update("pressure_advpacket", cv, "deviceName = ?", new String[]{String.valueOf(deviceName)});
            if (update == 0) {
                db.insert("pressure_advpacket", null, cv);
            }
        } else if (advPack.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || advPack.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            // iAlert3 and iAlert3OHS packets are stored through ObjectBox, not SQLite, so the
            // ContentValues built above stay empty for this branch.
            iAlert3AdvertisingPacket iAlert3AdvertisingPacket = (iAlert3AdvertisingPacket) advPack;
            ObjectBox.saveiAlert3AdvertisingPacket(iAlert3AdvertisingPacket, advPack.isInBootloaderMode());
        }
        closeDatabase();
    }

    /**
     * Returns true when no row matched and an insert was attempted, and false when an existing row
     * for deviceName was overwritten. The insert's own result is not checked.
     */
    public boolean addAdvPackAsByteArray(String deviceName, long lastDiscovered, String deviceAddress, byte[] advPack) {
        Boolean ret = true;
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deviceName", deviceName);
        cv.put("lastdiscovered", lastDiscovered);
        cv.put("deviceaddress", deviceAddress);
        cv.put("advpacketbytearray", advPack);
        int update = db.update("advpacketbytearray", cv, "deviceName = ?", new String[]{String.valueOf(deviceName)});
        if (update == 0) {
            db.insert("advpacketbytearray", null, cv);
            ret = true;
        } else {
            ret = false;
        }

        closeDatabase();
        return ret;
    }

    /**
     * Parses every stored blob into a packet keyed by deviceName. If two rows share a name, the
     * later one read wins. An empty table gives an empty map.
     */
    public HashMap<String, AdvertisingPacket> getAllAdvertisingPackets() {
        HashMap<String, AdvertisingPacket> ret = new HashMap<>();
        String query = "SELECT * FROM advpacketbytearray";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String devicename = cursor.getString(cursor.getColumnIndex("deviceName"));
                String address = cursor.getString(cursor.getColumnIndex("deviceaddress"));
                byte[] advBytes = cursor.getBlob(cursor.getColumnIndex("advpacketbytearray"));
                AdvertisingPacket newPack = new AdvertisingPacket(devicename, address, advBytes);
                ret.put(devicename, newPack);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        closeDatabase();
        return ret;
    }

    /**
     * Same contract as addAdvPackAsByteArray, but for pressure packets in their own table and blob
     * column.
     */
    public boolean addPressureAdvPackAsByteArray(String deviceName, long lastDiscovered, String deviceAddress, byte[] advPack) {
        Boolean ret = true;
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("deviceName", deviceName);
        cv.put("lastdiscovered", lastDiscovered);
        cv.put("deviceaddress", deviceAddress);
        cv.put("pressure_advpacketbytearray_blob", advPack);
        int update = db.update("pressure_advpacketbytearray", cv, "deviceName = ?", new String[]{String.valueOf(deviceName)});
        if (update == 0) {
            db.insert("pressure_advpacketbytearray", null, cv);
            ret = true;
        } else {
            ret = false;
        }

        closeDatabase();
        return ret;
    }

    /**
     * Pressure counterpart of getAllAdvertisingPackets. An empty table gives an empty map.
     */
    public HashMap<String, PressureAdvertisingPacket> getAllPressureAdvertisingPackets() {
        HashMap<String, PressureAdvertisingPacket> ret = new HashMap<>();
        String query = "SELECT * FROM pressure_advpacketbytearray";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String devicename = cursor.getString(cursor.getColumnIndex("deviceName"));
                String address = cursor.getString(cursor.getColumnIndex("deviceaddress"));
                byte[] advBytes = cursor.getBlob(cursor.getColumnIndex("pressure_advpacketbytearray_blob"));
                PressureAdvertisingPacket newPack = new PressureAdvertisingPacket(devicename, address, advBytes);
                ret.put(devicename, newPack);
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        closeDatabase();
        return ret;
    }

    /**
     * One record per DEVICE_NAME. An empty table gives an empty map.
     */
    public HashMap<String, CountersRecord> getAllCounters() {
        HashMap<String, CountersRecord> ret = new HashMap<>();
        String query = "SELECT * FROM COUNTERS";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CountersRecord counters = new CountersRecord();
                String iAlertName = cursor.getString(cursor.getColumnIndex("DEVICE_NAME"));
                counters.setiAlertName(iAlertName);
                counters.setIdle(cursor.getInt(cursor.getColumnIndex("IDLE")));
                counters.setInAlarm(cursor.getInt(cursor.getColumnIndex("IN_ALARM")));
                counters.setInVib(cursor.getInt(cursor.getColumnIndex("IN_VIBRATION")));
                counters.setRunning(cursor.getInt(cursor.getColumnIndex("RUNNING")));
                // The record's timestamp is filled from TOTAL_RUNTIME, not from the TIMESTAMP
                // column.
                counters.setTimestamp(cursor.getInt(cursor.getColumnIndex("TOTAL_RUNTIME")));
                ret.put(iAlertName, counters);

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();

        closeDatabase();
        return ret;
    }

    /**
     * Returns null for a null name or when no row matches. Only the first matching row is read.
     */
    public CountersRecord getCounters(String deviceName) {
        CountersRecord ret = null;
        if (deviceName == null) return null;
        String query = "SELECT  * FROM COUNTERS WHERE DEVICE_NAME = ?";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{deviceName});
        if (cursor != null && cursor.moveToFirst()) {
            ret = new CountersRecord();
            ret.setiAlertName(deviceName);
            ret.setIdle(cursor.getInt(cursor.getColumnIndex("IDLE")));
            ret.setInAlarm(cursor.getInt(cursor.getColumnIndex("IN_ALARM")));
            ret.setInVib(cursor.getInt(cursor.getColumnIndex("IN_VIBRATION")));
            ret.setRunning(cursor.getInt(cursor.getColumnIndex("RUNNING")));
            ret.setTimestamp(cursor.getInt(cursor.getColumnIndex("TOTAL_RUNTIME")));
        }

        if (cursor != null) cursor.close();
        closeDatabase();

        return ret;
    }

    /**
     * Reads the VRMS and temperature snapshot saved with the counters. The timestamp is the save
     * time, and the name comes from the row itself. Null name or no row gives null.
     */
    public VrmsRecord getCountersVrms(String deviceName) {
        VrmsRecord ret = null;
        if (deviceName == null) return null;
        String query = "SELECT VRMS_X, VRMS_Y, VRMS_Z, TEMPERATURE, DEVICE_NAME, TIMESTAMP FROM COUNTERS WHERE DEVICE_NAME = ?";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{deviceName});
        if (cursor != null && cursor.moveToFirst()) {
            ret = new VrmsRecord();
            ret.setVrmsX(cursor.getInt(cursor.getColumnIndex("VRMS_X")));
            ret.setVrmsY(cursor.getInt(cursor.getColumnIndex("VRMS_Y")));
            ret.setVrmsZ(cursor.getInt(cursor.getColumnIndex("VRMS_Z")));
            ret.setTemperature(cursor.getInt(cursor.getColumnIndex("TEMPERATURE")));
            ret.setTimestamp(cursor.getLong(cursor.getColumnIndex("TIMESTAMP")));
            ret.setDeviceName(cursor.getString(cursor.getColumnIndex("DEVICE_NAME")));
        }

        if (cursor != null) cursor.close();
        return ret;
    }

    /**
     * Null or empty names give null without a query. The timestamp here is the packet's
     * lastdiscovered value.
     */
    public VrmsRecord getAdvertisingPacketVrms(String deviceName) {
        VrmsRecord ret = null;
        if (deviceName == null || deviceName.length() == 0) return null;
        String query = "SELECT ADV_VRMS_X, ADV_VRMS_Y, ADV_VRMS_Z, ADV_TEMP, deviceName, lastdiscovered FROM advpacket WHERE deviceName = ?";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{deviceName});
        if (cursor != null && cursor.moveToFirst()) {
            ret = new VrmsRecord();
            ret.setVrmsX(cursor.getInt(cursor.getColumnIndex("ADV_VRMS_X")));
            ret.setVrmsY(cursor.getInt(cursor.getColumnIndex("ADV_VRMS_Y")));
            ret.setVrmsZ(cursor.getInt(cursor.getColumnIndex("ADV_VRMS_Z")));
            ret.setTemperature(cursor.getInt(cursor.getColumnIndex("ADV_TEMP")));
            ret.setTimestamp(cursor.getLong(cursor.getColumnIndex("lastdiscovered")));
            ret.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
        }

        if (cursor != null) cursor.close();

        return ret;
    }

    /**
     * Returns -1 when counters is null. Otherwise it returns the number of rows updated, or the
     * new row id when it had to insert (-1 if that insert fails), so a positive result may be a
     * count or an id. vrms must not be null.
     */
    public long updateCounters(InitialDataCallBack.CountersRecord counters, VrmsRecord vrms) {
        if (counters == null) return -1;
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("DEVICE_NAME", counters.getiAlertName());
        cv.put("IDLE", counters.getIdle());
        cv.put("IN_ALARM", counters.getInAlarm());
        cv.put("IN_VIBRATION", counters.getInVib());
        cv.put("RUNNING", counters.getRunning());
        // TOTAL_RUNTIME holds the record's timestamp value. The readers put it back into the
        // timestamp field, so the pairing must stay the same on both sides.
        cv.put("TOTAL_RUNTIME", counters.getTimestamp());
        cv.put("VRMS_X", vrms.getVrmsX());
        cv.put("VRMS_Y", vrms.getVrmsY());
        cv.put("VRMS_Z", vrms.getVrmsZ());
        cv.put("TEMPERATURE", vrms.getTemperature());

        // TIMESTAMP is the wall-clock time of this save in milliseconds since the epoch. It is
        // separate from TOTAL_RUNTIME and is what getCountersVrms reports.
        Date date = new Date();
        cv.put("TIMESTAMP", date.getTime());

        long update = db.update("COUNTERS", cv, "DEVICE_NAME = ?", new String[]{String.valueOf(counters.getiAlertName())});
        if (update == 0) {
            update = db.insert("COUNTERS", null, cv);
        }
        closeDatabase();

        return update;
    }

    /**
     * Same row layout and key as updateCounters, so records from either callback version overwrite
     * each other's row for the same DEVICE_NAME.
     */
    public long updateCounters12(InitialDataCallBack12.CountersRecord counters, VrmsRecord vrms) {
        if (counters == null) return -1;
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("DEVICE_NAME", counters.getiAlertName());
        cv.put("IDLE", counters.getIdle());
        cv.put("IN_ALARM", counters.getInAlarm());
        cv.put("IN_VIBRATION", counters.getInVib());
        cv.put("RUNNING", counters.getRunning());
        cv.put("TOTAL_RUNTIME", counters.getTimestamp());
        cv.put("VRMS_X", vrms.getVrmsX());
        cv.put("VRMS_Y", vrms.getVrmsY());
        cv.put("VRMS_Z", vrms.getVrmsZ());
        cv.put("TEMPERATURE", vrms.getTemperature());

        Date date = new Date();
        cv.put("TIMESTAMP", date.getTime());

        long update = db.update("COUNTERS", cv, "DEVICE_NAME = ?", new String[]{String.valueOf(counters.getiAlertName())});
        if (update == 0) {
            update = db.insert("COUNTERS", null, cv);
        }
        closeDatabase();

        return update;
    }


    /**
     * Writes the newest trendtable timestamp per device into the caller's map, replacing entries
     * already there, so old_trend_list must not be null. The returned map is separate: deviceName,
     * then accountid, then the newest trendtableaws timestamp.
     */
    private HashMap<String, HashMap<String, Long>> getAllLastTrendDates(HashMap<String, Long> old_trend_list) {
        HashMap<String, Long> list = old_trend_list;
        String query = "SELECT MAX(timestamp), deviceName FROM trendtable GROUP BY deviceName";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // "MAX(timestamp)" is the column name SQLite gives the unaliased aggregate, so any
                // change to the SELECT expression must change this lookup too.
                long timestamp = cursor.getLong(cursor.getColumnIndex("MAX(timestamp)"));
                String devicename = cursor.getString(cursor.getColumnIndex("deviceName"));
                list.put(devicename, timestamp);
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();
        closeDatabase();

        HashMap<String, HashMap<String, Long>> aws_list = new HashMap<>();

        // aws trend table, latest timestamp per device and account
        String query_aws = "SELECT MAX(timestamp), deviceName, accountid FROM trendtableaws GROUP BY deviceName, accountid";
        SQLiteDatabase db_aws = openDatabase();
        Cursor cursor_aws = db_aws.rawQuery(query_aws, null);

        if (cursor_aws != null && cursor_aws.moveToFirst()) {
            do {
                long timestamp = cursor_aws.getLong(cursor_aws.getColumnIndex("MAX(timestamp)"));
                String devicename = cursor_aws.getString(cursor_aws.getColumnIndex("deviceName"));
                String account_id = cursor_aws.getString(cursor_aws.getColumnIndex("accountid"));
                // One device can have rows for several accounts. The inner map is created on the
                // device's first row and reused for the rest, so every account ends up under one
                // key.
                HashMap<String, Long> sub_map = aws_list.get(devicename);
                if (sub_map == null) {
                    sub_map = new HashMap<String, Long>();
                }
                sub_map.put(account_id, timestamp);
                aws_list.put(devicename, sub_map);
            } while (cursor_aws.moveToNext());
        }

        if (cursor_aws != null) cursor_aws.close();
        closeDatabase();
        return aws_list;
    }

    /**
     * Returns 0 when the device has no trend rows. Only the first row of the descending order, the
     * newest, is read. String.valueOf turns a null name into the text "null".
     */
    public long getLastTrendDate(String deviceName) {
        long ret = 0;
        String query = "SELECT timestamp FROM trendtable WHERE deviceName = ? order by timestamp desc";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(deviceName)});

        if (cursor != null && cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex("timestamp"));
        }

        if (cursor != null) cursor.close();

        closeDatabase();
        return ret;
    }

    /**
     * Runs the same query as getLastTrendDate against trendtable.
     */
    public long getLastTrendDateFromBLE(String deviceName) {
        long ret = 0;
        String query = "SELECT timestamp FROM trendtable WHERE deviceName = ? order by timestamp desc";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(deviceName)});
        if (cursor != null && cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex("timestamp"));
        }

        if (cursor != null) cursor.close();

        closeDatabase();
        return ret;
    }

    /**
     * Newest AWS trend time for this device and account pair, or 0 when there is none.
     */
    public long getLastTrendDateFromAWS(String deviceName, String accountID) {
        long ret = 0;
        String query = "SELECT timestamp FROM trendtableaws WHERE deviceName = ? AND accountid = ? order by timestamp desc";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(deviceName), String.valueOf(accountID)});
        if (cursor != null && cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex("timestamp"));
        }

        if (cursor != null) cursor.close();
        closeDatabase();
        return ret;
    }

    /**
     * Newest pressure trend timestamp per device. Devices with no rows are absent.
     */
    public HashMap<String, Long> getAllLastPressureTrendDates() {
        HashMap<String, Long> list = new HashMap<>();
        String query = "SELECT MAX(timestamp), deviceName FROM pressure_trendtable GROUP BY deviceName";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                long timestamp = cursor.getLong(cursor.getColumnIndex("MAX(timestamp)"));
                String devicename = cursor.getString(cursor.getColumnIndex("deviceName"));
                list.put(devicename, timestamp);
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();

        closeDatabase();
        return list;
    }

    /**
     * synchronized only serializes this against the other synchronized methods on the same
     * instance.
     */
    public synchronized long getLastPressureTrendDate(String deviceName) {
        long ret = 0;
        String query = "SELECT timestamp FROM pressure_trendtable WHERE deviceName = ? order by timestamp desc";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(deviceName)});
        if (cursor != null && cursor.moveToFirst()) {
            ret = cursor.getLong(cursor.getColumnIndex("timestamp"));
        }

        if (cursor != null) cursor.close();
        closeDatabase();
        return ret;
    }

    /**
     * If several rows match, the last one read wins. With no row, jsonString stays empty, the
     * JSONObject constructor throws, and an empty map is returned. Invalid JSON behaves the same
     * way.
     */
    public HashMap<String, String> getEquipmentInfo(String iAlertId) {
        SQLiteDatabase db = openDatabase();
        String query = "SELECT EQUIPMENT_DATA FROM EQUIPMENT_INFO WHERE IALERT_ID = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(iAlertId)});
        String jsonString = "";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                jsonString = cursor.getString(cursor.getColumnIndex("EQUIPMENT_DATA"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        closeDatabase();

        HashMap<String, String> ret = new HashMap<String, String>();
        JSONObject json = null;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            json = null;
        }
        if (json != null) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = null;
                try {
                    // getString coerces non-string values to text. If a key fails, the entries
                    // collected so far are returned.
                    value = (String) json.getString(key);
                    ret.put(key, value);
                } catch (JSONException e) {
                    return ret;
                }
            }
        }
        return ret;
    }

    /**
     * The whole map is stored as one JSON string, replacing the previous document for this id
     * rather than merging with it.
     */
    public synchronized void saveEquipmentInfo(String iAlertId, HashMap<String, String> equip) {
        JSONObject jsonDoc = new JSONObject(equip);
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("IALERT_ID", iAlertId);
        cv.put("EQUIPMENT_DATA", jsonDoc.toString());
        int update = db.update("EQUIPMENT_INFO", cv, "IALERT_ID = ?", new String[]{String.valueOf(iAlertId)});
        if (update == 0) {
            db.insert("EQUIPMENT_INFO", null, cv);
        }

        closeDatabase();
    }

    /**
     * Both serial numbers are overwritten together. Passing null for one stores null in that
     * column.
     */
    public synchronized void setUserSerialNumber(String iAlertId, String serialNumber, String userSerialNumber) {
        SQLiteDatabase db = openDatabase();
        ContentValues cv = new ContentValues();
        cv.put("IALERT_ID", iAlertId);
        cv.put("USER_SERIAL_NUMBER", userSerialNumber);
        cv.put("SERIAL_NUMBER", serialNumber);
        int update = db.update("SERIAL_NUMBERS", cv, "IALERT_ID = ?", new String[]{String.valueOf(iAlertId)});
        if (update == 0) {
            db.insert("SERIAL_NUMBERS", null, cv);
        }

        closeDatabase();
    }

    /**
     * Returns null when no row matches. If several rows match, the last one read wins.
     */
    public String getUserSerialNumber(String iAlertId) {
        String ret = null;
        SQLiteDatabase db = openDatabase();
        String query = "SELECT USER_SERIAL_NUMBER FROM SERIAL_NUMBERS WHERE IALERT_ID = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(iAlertId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ret = cursor.getString(cursor.getColumnIndex("USER_SERIAL_NUMBER"));
            } while (cursor.moveToNext());

        }

        if (cursor != null) cursor.close();
        closeDatabase();
        return ret;
    }

}
