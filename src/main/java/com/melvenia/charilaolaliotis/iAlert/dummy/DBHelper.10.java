package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.EquipRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecordV3;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Stores per-device records in local SQLite tables. Every query selects by deviceName, which is
 * always bound as a parameter. Most methods open the database and close it again before returning.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Retrieve the stored reports for a device, newest first
     *
     * @param name is the device name
     */
    public List<ReportRecord> getAllReports(String name) {
        boolean isV3 = ScanScreenHelper.isiAlertV3(name);

        List<ReportRecord> reportRecords = new ArrayList<>();
        ReportRecord reportRecord;

        String selectQuery = "SELECT  * FROM reports WHERE deviceName =  ?";

        int recordts;
        int runtime;
        long timestamp;
        int xmin;
        int xmax;
        int xmed;
        int ymin;
        int ymax;
        int ymed;
        int zmin;
        int zmax;
        int zmed;
        int temperature_min;
        int temperature_max;
        int temperature_med;
        int xkurt_max;
        int xkurt_min;
        int xkurt_med;
        int ykurt_max;
        int ykurt_min;
        int ykurt_med;
        int zkurt_max;
        int zkurt_min;
        int zkurt_med;


        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop, because every row of the cursor
            // has the same columns.
            int recordtsindex = cursor.getColumnIndex("recordts");
            int runtimeindex = cursor.getColumnIndex("runtime");
            int timestampindex = cursor.getColumnIndex("timestamp");

            int xmindindex = cursor.getColumnIndex("xrms_min");
            int xmaxindex = cursor.getColumnIndex("xrms_max");
            int xmedindex = cursor.getColumnIndex("xrms_med");

            int ymindindex = cursor.getColumnIndex("yrms_min");
            int ymaxindex = cursor.getColumnIndex("yrms_max");
            int ymedindex = cursor.getColumnIndex("yrms_med");

            int zmindindex = cursor.getColumnIndex("zrms_min");
            int zmaxindex = cursor.getColumnIndex("zrms_max");
            int zmedindex = cursor.getColumnIndex("zrms_med");


            int temperatnemaxindex = cursor.getColumnIndex("temp_max");
            int temperatnemidexinde = cursor.getColumnIndex("temp_min");
            int temperatnemedindex = cursor.getColumnIndex("temp_med");

            int xkurtmaxindex = cursor.getColumnIndex("xkurt_max");
            int xkurtminxindex = cursor.getColumnIndex("xkurt_min");
            int xkurtmedindex = cursor.getColumnIndex("xkurt_med");

            int ykurtmaxindex = cursor.getColumnIndex("ykurt_max");
            int ykurtminxindex = cursor.getColumnIndex("ykurt_min");
            int ykurtmedindex = cursor.getColumnIndex("ykurt_med");

            int zkurtmaxindex = cursor.getColumnIndex("zkurt_max");
            int zkurtminxindex = cursor.getColumnIndex("zkurt_min");
            int zkurtmedindex = cursor.getColumnIndex("zkurt_med");


            do {
                recordts = cursor.getInt(recordtsindex);
                runtime = cursor.getInt(runtimeindex);
                timestamp = cursor.getLong(timestampindex);

                xmin = cursor.getInt(xmindindex);
                xmax = cursor.getInt(xmaxindex);
                xmed = cursor.getInt(xmedindex);

                ymin = cursor.getInt(ymindindex);
                ymax = cursor.getInt(ymaxindex);
                ymed = cursor.getInt(ymedindex);

                zmin = cursor.getInt(zmindindex);
                zmax = cursor.getInt(zmaxindex);
                zmed = cursor.getInt(zmedindex);

                temperature_max = cursor.getInt(temperatnemaxindex);
                temperature_min = cursor.getInt(temperatnemidexinde);
                temperature_med = cursor.getInt(temperatnemedindex);

                xkurt_max = cursor.getInt(xkurtmaxindex);
                xkurt_min = cursor.getInt(xkurtminxindex);
                xkurt_med = cursor.getInt(xkurtmedindex);

                ykurt_max = cursor.getInt(ykurtmaxindex);
                ykurt_min = cursor.getInt(ykurtminxindex);
                ykurt_med = cursor.getInt(ykurtmedindex);

                zkurt_max = cursor.getInt(zkurtmaxindex);
                zkurt_min = cursor.getInt(zkurtminxindex);
                zkurt_med = cursor.getInt(zkurtmedindex);

                // V3 is decided once per call from the device name, so every record in the list
                // has the same subclass.
                if(isV3){
                    reportRecord = new ReportRecordV3();
                } else{
                    reportRecord = new ReportRecord();
                }

                // Quantile takes its values in median, max, min order, not min to max.
                reportRecord.setVrmsX(new ReportRecord.Quantile(xmed, xmax, xmin));
                reportRecord.setVrmsY(new ReportRecord.Quantile(ymed, ymax, ymin));
                reportRecord.setVrmsZ(new ReportRecord.Quantile(zmed, zmax, zmin));
                reportRecord.setKurtosisX(new ReportRecord.Quantile(xkurt_med, xkurt_max, xkurt_min));
                reportRecord.setKurtosisY(new ReportRecord.Quantile(ykurt_med, ykurt_max, ykurt_min));
                reportRecord.setKurtosisZ(new ReportRecord.Quantile(zkurt_med, zkurt_max, zkurt_min));
                reportRecord.setTemperature(new ReportRecord.Quantile(temperature_med, temperature_max, temperature_min));
                reportRecord.setTimestamp(recordts);
                reportRecord.setRuntime(runtime);
                // timestamp is read as a long and used as milliseconds for Date. recordts is a
                // separate int from the device.
                reportRecord.setCurrentDate(new Date(timestamp));
                reportRecords.add(reportRecord);
            } while (cursor.moveToNext());

            // The query has no ORDER BY, so ordering is done here in memory. Records are sorted by
            // getTimestampDate, newest first.
            Collections.sort(reportRecords, new Comparator<ReportRecord>() {
                @Override
                public int compare(ReportRecord reportRecord1, ReportRecord reportRecord2) {

                    if (reportRecord1.getTimestampDate().getTime() > reportRecord2.getTimestampDate().getTime()) {
                        return -1;
                    } else {
                        return 1;
                    }

                }
            });

        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        // With no matching rows, the result is an empty list, not null.
        return reportRecords;
    }
    /**
     * Returns all stored trends for upload
     *
     * @param name is the deviceName
     */
    public List<TrendRecord> getAllTrendsUpload(String name) {
        List<TrendRecord> trendsList = new LinkedList<>();

        // Ordering is done by SQL, ascending by record timestamp, so the oldest trend comes first.
        // No in-memory sort follows.
        String selectQuery = "SELECT  * FROM trendtable WHERE deviceName =  ? order by recordts asc";
        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        int recordts;
        int runtime;
        long timestamp;
        int xrms_min;
        int yrms_min;
        int zrms_min;
        int xkurt_min;
        int ykurt_min;
        int zkurt_min;
        int temperature_min;

        TrendRecord trendRecord;

        if (cursor != null && cursor.moveToFirst()) {

            do {
                // This is checked per row, but it depends only on name, so all rows get the same
                // subclass.
                if (ScanScreenHelper.isiAlertV3(name)) {
                    trendRecord = new TrendRecordV3();
                } else {
                    trendRecord = new TrendRecord();
                }
                int recordsindex = cursor.getColumnIndex("recordts");
                recordts = cursor.getInt(recordsindex);

                int runtimeindex = cursor.getColumnIndex("runtime");
                runtime = cursor.getInt(runtimeindex);

                int timestampindex = cursor.getColumnIndex("timestamp");
                timestamp = cursor.getLong(timestampindex);

                int xrms_mindex = cursor.getColumnIndex("xrms");
                xrms_min = cursor.getInt(xrms_mindex);

                int yrms_mindex = cursor.getColumnIndex("yrms");
                yrms_min = cursor.getInt(yrms_mindex);

                int zrms_mindex = cursor.getColumnIndex("zrms");
                zrms_min = cursor.getInt(zrms_mindex);


                // The xqrms, yqrms and zqrms columns feed the kurtosis setters.
                int xkurt_mindex = cursor.getColumnIndex("xqrms");
                xkurt_min = cursor.getInt(xkurt_mindex);

                int ykurt_mindex = cursor.getColumnIndex("yqrms");
                ykurt_min = cursor.getInt(ykurt_mindex);

                int zkurt_mindex = cursor.getColumnIndex("zqrms");
                zkurt_min = cursor.getInt(zkurt_mindex);

                int temperature_mindex = cursor.getColumnIndex("temperature");
                temperature_min = cursor.getInt(temperature_mindex);


                trendRecord.setVrmsX(xrms_min);
                trendRecord.setVrmsY(yrms_min);
                trendRecord.setVrmsZ(zrms_min);
                trendRecord.setKurtosisX(xkurt_min);
                trendRecord.setKurtosisY(ykurt_min);
                trendRecord.setKurtosisZ(zkurt_min);
                trendRecord.setTemperature(temperature_min);
                trendRecord.setTimestamp(recordts);
                trendRecord.setRuntime(runtime);
                trendRecord.setCurrentDate(new Date(timestamp));
                trendsList.add(trendRecord);

            } while (cursor.moveToNext());


        }

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return trendsList;

    }

    /**
     * Returns all stored pressureSensorTrends
     *
     * @param name is the deviceName
     */
    public List<PressureTrendRecord> getAllPressureSensorTrends(String name) {
        List<PressureTrendRecord> trendsList = new LinkedList<>();


        // Rows with pressure 2148 or above are never returned.
        String selectQuery = "SELECT  * FROM pressure_trendtable WHERE deviceName =  ? AND pressure < 2148 order by recordts asc";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});

        int recordts;
        int runtime;
        long timestamp;
        double pressure;
        double temperature;

        PressureTrendRecord trendRecord;

        if (cursor != null && cursor.moveToFirst()) {

            do {
                trendRecord = new PressureTrendRecord();

                int recordsindex = cursor.getColumnIndex("recordts");
                recordts = cursor.getInt(recordsindex);

                int runtimeindex = cursor.getColumnIndex("runtime");
                runtime = cursor.getInt(runtimeindex);

                int timestampindex = cursor.getColumnIndex("timestamp");
                timestamp = cursor.getLong(timestampindex);

                int pressureindex = cursor.getColumnIndex("pressure");
                pressure = cursor.getDouble(pressureindex);

                int temperatureindex = cursor.getColumnIndex("temperature");
                temperature = cursor.getDouble(temperatureindex);

                trendRecord.setPressure(pressure);
                trendRecord.setTemperature(temperature);
                trendRecord.setTimestamp(recordts);
                trendRecord.setRuntime(runtime);
                trendRecord.setCurrentDate(new Date(timestamp));
                trendsList.add(trendRecord);

            } while (cursor.moveToNext());

        }

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return trendsList;

    }


    /**
     * Handle to update low threshold values.
     *
     * @param lowRecord values of low threshold
     */
    public void updaterthresoldlow(ThresholdLowRecord lowRecord) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = openDatabase();
        values.put("xvrms", lowRecord.getXvrms());
        values.put("yvrms", lowRecord.getYvrms());
        values.put("zvrms", lowRecord.getZvrms());
        values.put("xkurtosis", lowRecord.getXkurtosis());
        values.put("ykurtosis", lowRecord.getYkurtosis());
        values.put("zkurtosis", lowRecord.getZkurtosis());
        values.put("temperature", lowRecord.getTemperature());
        values.put("deviceName", lowRecord.getDeviceName());
        try {
            // This is an upsert keyed by deviceName. An existing row is overwritten, and a row is
            // inserted only when the update matched none.
            int rows = db.update("thresoldlow", values, "deviceName = ?", new String[]{String.valueOf(lowRecord.getDeviceName())});
            if (rows == 0) {
                db.insert("thresoldlow", null, values);
            }

        } catch (Exception ex) {
            System.out.println("The exception is" + ex.toString());
        }

        closeDatabase();
    }

    /**
     * Handle to set high threshold values
     *
     * @param highRecord values for high threshold
     */
    public void updaterthresoldHigh(ThresholdHighRecord highRecord) {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = openDatabase();
        values.put("xvrms", highRecord.getXvrms());
        values.put("yvrms", highRecord.getYvrms());
        values.put("zvrms", highRecord.getZvrms());
        values.put("xkurtosis", highRecord.getXkurtosis());
        values.put("ykurtosis", highRecord.getYkurtosis());
        values.put("zkurtosis", highRecord.getZkurtosis());
        values.put("deviceName", highRecord.getDeviceName());
        values.put("temperature", highRecord.getTemperature());
        try {
            int rows = db.update("thresoldhigh", values, "deviceName = ?", new String[]{String.valueOf(highRecord.getDeviceName())});
            if (rows == 0) {
                db.insert("thresoldhigh", null, values);
            }
        } catch (Exception ex) {
            System.out.println("The exception is" + ex.toString());
        }
        closeDatabase();
    }

    /**
     * Retrieve low threshold values
     *
     * @param name is the device name
     * @return stored values for low threshold
     */
    public ThresholdLowRecord getThresoldLow(String name, LEPacket leb) {
        ThresholdLowRecord thresholdLowRecord = new ThresholdLowRecord();
        String selectQuery = "SELECT  * FROM thresoldlow WHERE deviceName =  ?";

        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        // Only the first matching row is read. Only the three vrms axes and temperature are
        // loaded; other fields keep their defaults.
        if (cursor != null && cursor.moveToFirst()) {
            thresholdLowRecord.setDeviceName(name);
            thresholdLowRecord.setPacket(leb);
            thresholdLowRecord.setXvrms(cursor.getInt(cursor.getColumnIndex("xvrms")));
            thresholdLowRecord.setYvrms(cursor.getInt(cursor.getColumnIndex("yvrms")));
            thresholdLowRecord.setZvrms(cursor.getInt(cursor.getColumnIndex("zvrms")));
            thresholdLowRecord.setTemperature(cursor.getInt(cursor.getColumnIndex("temperature")));
        } else {
            thresholdLowRecord.setDeviceName(name);
            thresholdLowRecord.setPacket(leb);
            thresholdLowRecord.setTemperature(80);

        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return thresholdLowRecord;
    }

    /**
     * Retrieve high threshold values
     *
     * @param name is the device name
     * @return stored values for high threshold
     */
    public ThresholdHighRecord getThresolHigh(String name, LEPacket leb) {
        ThresholdHighRecord thresholdlowRecord = new ThresholdHighRecord();
        String selectQuery = "SELECT  * FROM thresoldhigh WHERE deviceName =  ?";

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(name)});

        if (cursor != null && cursor.moveToFirst()) {
            thresholdlowRecord.setDeviceName(name);
            thresholdlowRecord.setPacket(leb);
            thresholdlowRecord.setXvrms(cursor.getInt(cursor.getColumnIndex("xvrms")));
            thresholdlowRecord.setYvrms(cursor.getInt(cursor.getColumnIndex("yvrms")));
            thresholdlowRecord.setZvrms(cursor.getInt(cursor.getColumnIndex("zvrms")));
            thresholdlowRecord.setTemperature(cursor.getInt(cursor.getColumnIndex("temperature")));
        } else {
            thresholdlowRecord.setDeviceName(name);
            thresholdlowRecord.setPacket(leb);
            // Same fallback as the low threshold: with no stored row, temperature is 80 and the
            // vrms fields keep their defaults.
            thresholdlowRecord.setTemperature(80);
        }

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return thresholdlowRecord;
    }

    /**
     * Used to insert pressure sensor thresholds to database.
     * Stores values on insert overwrites them.
     *
     * @param deviceName represents deviceName
     * @param thresholds represents PressureSensor thresholds
     */
    synchronized public void updatePressureSensorThresholds(String deviceName, PressureSensorThresholds thresholds) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", deviceName);
        values.put("pressure_thresholds_blob", thresholds.toData());
        // Upsert keyed by deviceName. The thresholds are stored as one blob produced by toData.
        int rows = db.update("pressure_thresholds", values, "deviceName = ?", new String[]{String.valueOf(deviceName)});
        if (rows == 0) {
            db.insert("pressure_thresholds", null, values);
        }
        closeDatabase();
    }

    /**
     * Used to retrieve pressure sensor thresholds from database.
     *
     * @param deviceName represents deviceName
     */
    public PressureSensorThresholds getPressureSensorThresholds(String deviceName) {
        SQLiteDatabase db = openDatabase();
        String selectQuery = "SELECT  * FROM pressure_thresholds WHERE deviceName = ?";
        PressureSensorThresholds thresholds = null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
        if (cursor != null && cursor.moveToFirst()) {
            byte[] data = cursor.getBlob(cursor.getColumnIndex("pressure_thresholds_blob"));
            // Returns null when the device has no stored thresholds, unlike the threshold getters
            // above, which always return an object.
            thresholds = PressureSensorThresholds.thresholdsWithData(data, deviceName);
        }

        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return thresholds;

    }

    /**
     * Used to insert EquipRecord object to database
     *
     * @param equipmentobject represents the Equipment detail object
     */
    synchronized public void inserEuipReccord(EquipRecord equipmentobject) {
        // A null record is ignored.
        if (equipmentobject == null)
            return;
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", equipmentobject.getDevicename());
        values.put("equipmap", equipmentobject.getEuipjson());
        // This always inserts and never updates, so one device can build up several rows.
        // getEqupdRecord reads only the last one.
        db.insert("edquipdetails", null, values);
        closeDatabase();
    }


    /**
     * Retrieve previously stored equipment details record
     *
     * @param deviceName is the device name
     * @return a EquipRecord object for the device
     */
    public EquipRecord getEqupdRecord(String deviceName) {
        EquipRecord equipmentobject = new EquipRecord();
        String selectQuery = "SELECT  * FROM edquipdetails WHERE deviceName =  ?";
        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
        // The last row the cursor returns is used. When there is none, an empty EquipRecord is
        // returned rather than null.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToLast();
            equipmentobject.setDevicename(deviceName);
            equipmentobject.setEuipjson(cursor.getString(cursor.getColumnIndex("equipmap")));
        }

        if (cursor != null) {
            cursor.close();
        }
        return equipmentobject;
    }

    //FFT Insert Methods
    /**
     * Inserts an FFT alarm record in the local DB
     */
    public void insertAlarmFFT(FFTRecord fftRecord, String deviceName) {
        insertFFT(fftRecord, deviceName, "fftalarmtable");
    }

    /**
     * Inserts a long FFT record in the local DB
     */
    public void insertLongFFT(FFTRecord fftRecord, String deviceName) {
        insertFFT(fftRecord, deviceName, "fftlongtable");
    }

    /**
     * Inserts a short FFT record in the local DB
     */
    public void insertShortFFT(FFTRecord fftRecord, String deviceName) {
        insertFFT(fftRecord, deviceName, "ffttable");
    }

    /**
     * Inserts an FFT record in the local DB, or updates the existing one with the same record timestamp
     */
    private void insertFFT(FFTRecord fftRecord, String deviceName, String tableName) {
        // A null record is ignored.
        if (fftRecord == null) return;
        SQLiteDatabase db = openDatabase();
        // The record timestamp is concatenated into the SQL as a number, while deviceName is bound
        // as a parameter.
        Cursor cursorFFT = db.rawQuery("SELECT  * FROM " + tableName + " WHERE deviceName =  ? AND recordts = " + fftRecord.getTimestamp(), new String[]{String.valueOf(deviceName)});
        ContentValues values = new ContentValues();
        values.put("deviceName", deviceName);

        values.put("timestamp", fftRecord.getCurrentDate().getTime());
        values.put("recordts", fftRecord.getTimestamp());
        values.put("runtime", fftRecord.getRuntime());
        // Axis data is stored as Gson JSON text, so whatever reads these columns must parse JSON
        // back.
        values.put("datax", new Gson().toJson(fftRecord.getDatatX()));
        values.put("datay", new Gson().toJson(fftRecord.getDatatY()));
        values.put("dataz", new Gson().toJson(fftRecord.getDatatZ()));
        // Leaving assetid out of the values when it is null means that, on the update path, a
        // row's stored asset id is kept rather than cleared.
        if (fftRecord.getAssetID() != null)
            values.put("assetid", fftRecord.getAssetID());

        // This is an upsert keyed by deviceName plus recordts. A record arriving again with the
        // same record timestamp replaces the stored one instead of adding a duplicate.
        if (cursorFFT != null && cursorFFT.getCount() == 0) {
            // The flag is set only on a successful insert, never on an update.
            if (db.insert(tableName, null, values) > 0)
                KeyStoreController.getKeyStore().setPreference("hasfft", true);
        } else {
            db.update(tableName, values, "deviceName =  ? AND recordts = " + fftRecord.getTimestamp(), new String[]{String.valueOf(deviceName)});
        }

        if (cursorFFT != null) {
            cursorFFT.close();
        }
    }

    /**
     * Inserts a short FFT record received from AWS in the local DB
     */
    public void insertShortFFTFromAWS(FFTRecord fftRecord, String deviceName, String awsAccountId) {
        insertFFTFromAWS(fftRecord, deviceName, "ffttableaws", awsAccountId);
    }

    /**
     * Inserts a long FFT record received from AWS in the local DB
     */
    public void insertLongFFTFromAWS(FFTRecord fftRecord, String deviceName, String awsAccountId) {
        insertFFTFromAWS(fftRecord, deviceName, "fftlongtableaws", awsAccountId);
    }

    /**
     * Inserts an alarm FFT record received from AWS in the local DB
     */
    public void insertAlarmFFTFromAWS(FFTRecord fftRecord, String deviceName, String awsAccountId) {
        insertFFTFromAWS(fftRecord, deviceName, "fftalarmtableaws", awsAccountId);
    }

    /**
     * Inserts an FFT_AWS record in the local DB.
     * If the same record already exists in the matching BLE table, only its asset id is updated there.
     */
    private void insertFFTFromAWS(FFTRecord fftRecord, String deviceName, String tableName, String awsAccountId) {
        if (fftRecord == null) return;
        // BLE table name is the AWS table name without the trailing "aws"
        String selectTableName = tableName.substring(0, tableName.length() - 3);
        // The timestamp is narrowed to int for the lookup, matching the int recordts parameter of
        // getFFTFromBLE.
        FFTRecord bleRecord = getFFTFromBLE(deviceName, fftRecord.getTimestamp().intValue(), selectTableName);
        if (bleRecord != null) {
            // If the AWS record has no asset id, this sets null and the put below is skipped. The
            // update then leaves the BLE row's existing assetid as it is.
            bleRecord.setAssetID(fftRecord.getAssetID());

            ContentValues values = new ContentValues();
            values.put("deviceName", deviceName);

            values.put("timestamp", bleRecord.getCurrentDate().getTime());
            values.put("recordts", bleRecord.getTimestamp());
            values.put("runtime", bleRecord.getRuntime());
            values.put("datax", new Gson().toJson(bleRecord.getDatatX()));
            values.put("datay", new Gson().toJson(bleRecord.getDatatY()));
            values.put("dataz", new Gson().toJson(bleRecord.getDatatZ()));
            if (bleRecord.getAssetID() != null)
                values.put("assetid", bleRecord.getAssetID());

            SQLiteDatabase db = openDatabase();
            // A matching BLE record wins. The AWS table is left untouched and only the BLE row is
            // rewritten with the new asset id, so one reading is never stored in both tables.
            db.update(selectTableName, values, "deviceName =  ? AND recordts = " + bleRecord.getTimestamp(), new String[]{String.valueOf(deviceName)});
            return;
        }

        SQLiteDatabase db = openDatabase();
        // AWS rows are told apart by account as well as device and record timestamp, so two
        // accounts can each keep a copy of the same record.
        Cursor cursorFFT = db.rawQuery("SELECT  * FROM " + tableName + " WHERE deviceName = ? AND accountid = ? AND recordts = " + fftRecord.getTimestamp(),
                new String[]{String.valueOf(deviceName), String.valueOf(awsAccountId)});
        ContentValues values = new ContentValues();

        values.put("deviceName", deviceName);
        values.put("accountid", awsAccountId);

        values.put("timestamp", fftRecord.getCurrentDate().getTime());
        values.put("recordts", fftRecord.getTimestamp());
        // Unlike the BLE tables, AWS rows keep timestampdate and no runtime, and the axis data
        // comes from the FromAWS getters.
        values.put("timestampdate", fftRecord.getTimestampDate().getTime());
        values.put("datax", new Gson().toJson(fftRecord.getDatatXFromAWS()));
        values.put("datay", new Gson().toJson(fftRecord.getDatatYFromAWS()));
        values.put("dataz", new Gson().toJson(fftRecord.getDatatZFromAWS()));
        if (fftRecord.getAssetID() != null)
            values.put("assetid", fftRecord.getAssetID());

        // A null cursor falls through to the update branch, not the insert.
        if (cursorFFT != null && cursorFFT.getCount() == 0) {
            // insert returns -1 on failure, so the "hasfft" flag is only set when a row was
            // actually added.
            if (db.insert(tableName, null, values) > 0)
                KeyStoreController.getKeyStore().setPreference("hasfft", true);
        } else {
            db.update(tableName, values, "deviceName =  ? AND accountid = ? AND recordts = " + fftRecord.getTimestamp(),
                    new String[]{String.valueOf(deviceName), String.valueOf(awsAccountId)});
        }

        if (cursorFFT != null) {
            cursorFFT.close();
        }
    }

    //FFT Retrieve Methods
    /**
     * Retrieve a stored short FFT by its record timestamp
     */
    public FFTRecord getShortFFTFromBLE(String deviceName, Integer recordts) {
        return getFFTFromBLE(deviceName, recordts, "ffttable");
    }

    /**
     * Retrieve a stored long FFT by its record timestamp
     */
    public FFTRecord getLongFFTFromBLE(String deviceName, Integer recordts) {
        return getFFTFromBLE(deviceName, recordts, "fftlongtable");
    }

    /**
     * Retrieve a stored alarm FFT by its record timestamp
     */
    public FFTRecord getAlarmFFTFromBLE(String deviceName, Integer recordts) {
        return getFFTFromBLE(deviceName, recordts, "fftalarmtable");
    }

    /**
     * Returns the newer of the newest BLE and AWS short FFTs by record timestamp.
     */
    public FFTRecord getLastShortFFT(String deviceName) {
        long ts1 = getLastShortFFTTimeStampFromBLE(deviceName);
        // With no stored account id, the empty string is bound for the AWS lookup.
        String awsAccountId = KeyStoreController.getKeyStore().getString("accountID", "");
        long ts2 = getLastShortFFTTimeStampFromAWS(deviceName, awsAccountId);
        // On a tie, including both tables being empty (0 and 0), the BLE table is preferred.
        if (ts1 >= ts2)
            return getFFTFromBLE(deviceName, (int) ts1, "ffttable");

        // The long timestamp is narrowed to int to match the recordts lookup.
        return getFFTFromAWS(deviceName, (int) ts2, "ffttableaws", awsAccountId);
    }

    /**
     * Retrieve the newest record timestamp of the stored short FFTs, or 0 if none
     */
    public long getLastShortFFTTimeStampFromBLE(String deviceName) {
        long ts = 0;
        String selectQuery = "SELECT  Max(recordts) FROM ffttable where deviceName = ?";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
        if (cursor != null && cursor.moveToFirst()) {
            // recordts is stored as int, so it is read with getInt and widened to long. ts stays 0
            // when the cursor has no first row.
            ts = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return ts;
    }

    /**
     * Same as the BLE version, but also limited to the given account id.
     */
    private long getLastShortFFTTimeStampFromAWS(String deviceName, String awsAccountId) {
        long ts = 0;
        String selectQuery = "SELECT  Max(recordts) FROM ffttableaws WHERE deviceName = ? AND accountid = ?";
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName), String.valueOf(awsAccountId)});
        if (cursor != null && cursor.moveToFirst()) {
            ts = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return ts;
    }

    /**
     * Returns the newer of the newest BLE and AWS alarm FFTs. On a tie the BLE table wins.
     */
    public FFTRecord getLastAlarmFFT(String deviceName) {
        long ts1 = getLastAlarmFFTTimeStampFromBLE(deviceName);
        String awsAccountId = KeyStoreController.getKeyStore().getString("accountID", "");
        long ts2 = getLastAlarmFFTTimeStampFromAWS(deviceName, awsAccountId);
        if (ts1 >= ts2) {
            return getFFTFromBLE(deviceName, (int) ts1, "fftalarmtable");
        }

        return getFFTFromAWS(deviceName, (int) ts2, "fftalarmtableaws", awsAccountId);
    }
}
