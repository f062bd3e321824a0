package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.AWS.TrendRecordComparator;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Collections;

/**
 * SQLite helper for route measurements. TWF, FFT and trend data each have a BLE table and an AWS
 * table, and the AWS table is also keyed by the stored "accountID" preference. Most methods open
 * the database, do their work and close it again. Writers return without touching the database
 * when a key argument is null.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * @param thresholdHigh DB method for updating the threshold high object
     */
	public synchronized void updateRouteThresoldHigh(String routeID, String resultID, ThresholdHighRecord thresholdHigh) {
		// Upsert keyed on resultid and the record's own device name. routeid is written but is not
		// part of the match, so the same result and device under another route overwrites this
		// row.
		if (routeID==null || resultID==null || thresholdHigh==null)
			return;
		
		ContentValues values = new ContentValues();
		SQLiteDatabase db = openDatabase();
		        
        values.put("routeid", routeID);
        values.put("resultid", resultID);
        values.put("xvrms", thresholdHigh.getXvrms());
        values.put("yvrms", thresholdHigh.getYvrms());
        values.put("zvrms", thresholdHigh.getZvrms());
        values.put("xkurtosis", thresholdHigh.getXkurtosis());
        values.put("ykurtosis", thresholdHigh.getYkurtosis());
        values.put("zkurtosis", thresholdHigh.getZkurtosis());
        values.put("deviceName", thresholdHigh.getDeviceName());
        values.put("temperature", thresholdHigh.getTemperature());
        
        try {
            // String.valueOf turns a null device name into the text "null" instead of failing.
            int i = db.update("routethresoldhigh", //table
					values, // column/value
					"resultid = ? AND deviceName = ?", // selections
					new String[]{resultID, String.valueOf(thresholdHigh.getDeviceName())}); // selection args

            // update returns the number of matched rows. Zero means no row exists yet for this
            // pair, so the same values are inserted instead.
            if (i==0)//in case update didn't work then insert the data
                db.insert("routethresoldhigh", //table
					null, //nullColumnHack
					values
				); //key/value -> keys = column names/ values = column values
        } catch (Exception e) {
            // Exceptions from update or insert are printed and dropped, so closeDatabase below
            // still runs.
            System.out.println("The exception is" +e.toString());
        }

		closeDatabase();
	}

    /**
     * @param pressureSensorThresholds DB method to add the Pressurethresholds object to DB
     */
	public synchronized void updateRoutePressureSensorThresholds(String routeID, String resultID, String deviceName, PressureSensorThresholds pressureSensorThresholds) {
		// Same update-then-insert upsert as for the high thresholds, keyed on resultid and
		// deviceName. The whole threshold object is stored as one blob.
		if (routeID==null || resultID==null || deviceName==null || pressureSensorThresholds==null)
			return;

		SQLiteDatabase db = openDatabase();

		ContentValues values = new ContentValues();
		values.put("routeid", routeID);
		values.put("resultid", resultID);
		values.put("deviceName", deviceName);
		// getRoutePressureSensorThresholds reads this blob back with
		// PressureSensorThresholds.thresholdsWithData, so both sides must agree on its layout.
		values.put("pressure_thresholds_blob", pressureSensorThresholds.toData());

		int i = db.update("route_pressure_thresholds", //table
				values, // column/value
				"resultid = ? AND deviceName = ?", // selections
				new String[]{resultID, deviceName}); // selection args

		if (i==0)//in case update didn't work then insert the data
			db.insert("route_pressure_thresholds", //table
					null, //nullColumnHack
					values
			); //key/value -> keys = column names/ values = column values

		closeDatabase();
	}

    /**
     * @param resultID String of threshold LOW to get
     * @param deviceName String of device assigned to this threshold LOW
     * @param packet LEPacket of threshold LOW
     * @return fetched thresholdLow object
     */
    public ThresholdLowRecord getRouteThresoldLow(String resultID, String deviceName, LEPacket packet) {
        // Null keys give null. Otherwise a record is always returned, even when no row exists.
        if (resultID==null || deviceName==null)
            return null;

        ThresholdLowRecord thresholdRecord = new ThresholdLowRecord();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM routethresoldlow WHERE resultid = ? AND deviceName = ?", new String[]{resultID, deviceName});

        if (cursor!=null && cursor.moveToFirst()) {
            thresholdRecord.setDeviceName(deviceName);
            thresholdRecord.setPacket(packet);
            thresholdRecord.setXvrms(cursor.getInt(cursor.getColumnIndex("xvrms")));
            thresholdRecord.setYvrms(cursor.getInt(cursor.getColumnIndex("yvrms")));
            thresholdRecord.setZvrms(cursor.getInt(cursor.getColumnIndex("zvrms")));
            thresholdRecord.setTemperature(cursor.getInt(cursor.getColumnIndex("temperature")));
        }
        else
        {
            thresholdRecord.setDeviceName(deviceName);
            thresholdRecord.setPacket(packet);
            // With no stored row the record gets a temperature of 80, and the RMS values stay as a
            // new ThresholdLowRecord has them.
            thresholdRecord.setTemperature(80);
        }

        if (cursor!=null)
            cursor.close();

        closeDatabase();

        return thresholdRecord;
    }

    /**
     * Get database threshold HIGH object
     * @param resultID String of threshold HIGH to get
     * @param deviceName String of device assigned to this threshold HIGH
     * @param packet LEPacket of threshold HIGH
     * @return fetched thresholdHigh object
     */
    public ThresholdHighRecord getRouteThresolHigh(String resultID, String deviceName, LEPacket packet) {
        // Null keys give null. Otherwise a record is always returned, even when no row exists.
        if (resultID==null || deviceName==null)
            return null;

        ThresholdHighRecord thresholdRecord = new ThresholdHighRecord();

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM routethresoldhigh WHERE resultid = ? AND deviceName =  ?", new String[]{resultID, deviceName});

        if (cursor!=null && cursor.moveToFirst()) {
            thresholdRecord.setDeviceName(deviceName);
            thresholdRecord.setPacket(packet);
            // The kurtosis columns written by updateRouteThresoldHigh are not read here, so the
            // returned record keeps the kurtosis values of a new ThresholdHighRecord.
            thresholdRecord.setXvrms(cursor.getInt(cursor.getColumnIndex("xvrms")));
            thresholdRecord.setYvrms(cursor.getInt(cursor.getColumnIndex("yvrms")));
            thresholdRecord.setZvrms(cursor.getInt(cursor.getColumnIndex("zvrms")));
            thresholdRecord.setTemperature(cursor.getInt(cursor.getColumnIndex("temperature")));
        }
        else
        {
            thresholdRecord.setDeviceName(deviceName);
            thresholdRecord.setPacket(packet);
            // With no stored row the record gets a temperature of 80, and the RMS values stay as a
            // new ThresholdHighRecord has them.
            thresholdRecord.setTemperature(80);
        }

        if (cursor!=null)
            cursor.close();

        closeDatabase();

        return thresholdRecord;
    }

	public PressureSensorThresholds getRoutePressureSensorThresholds(String resultID, String deviceName) {
		// Unlike the threshold getters, this returns null when no row matches.
		if (resultID==null || deviceName==null)
			return null;

		PressureSensorThresholds item = null;

		SQLiteDatabase db = openDatabase();
		Cursor cursor = db.rawQuery("SELECT  * FROM route_pressure_thresholds WHERE resultid = ? AND deviceName = ?", new String[]{resultID, deviceName});

		if (cursor!=null && cursor.moveToFirst()) {
			item = PressureSensorThresholds.thresholdsWithData(cursor.getBlob(cursor.getColumnIndex("pressure_thresholds_blob")), deviceName);
		}

		if (cursor!=null)
			cursor.close();

		closeDatabase();

		return item;
	}

    /**
     * Get database TWF object
     * @param resultID String of TWF to get
     * @param deviceName String of device assigned to this TWF
     * @param routeFFT FFTRecord telling whether the TWF comes from BLE or AWS
     * @return TWFRecord record get from DB.
     */
    private synchronized TWFRecord getRouteTWF(String resultID, String deviceName, FFTRecord routeFFT) {
        // The table is chosen by routeFFT's source flag, not by anything stored with the TWF.
        if (resultID==null || deviceName==null || routeFFT==null)
            return null;

        // A missing "accountID" preference becomes "". That only matches rows stored with an empty
        // account id.
        return routeFFT.isRecordFromBLE() ? getRouteTWFFromBLE(resultID, deviceName):getRouteTWFFromAWS(resultID, deviceName, KeyStoreController.getKeyStore().getString("accountID", ""));
    }

    /**
     * Get database TWF object
     * @param resultID String of TWF to get
     * @param deviceName String of device assigned to this TWF
     * @return TWFRecord record get from DB.
     */
    private synchronized TWFRecord getRouteTWFFromBLE(String resultID, String deviceName) {
        if (resultID==null || deviceName==null)
            return null;

        TWFRecord fftRecord = null;
        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM routetwftable WHERE resultid = ? AND deviceName = ?", new String[]{resultID, deviceName});

        // The device name picks the decoder, because V3 rows are read by a different method.
        if (cursor != null && cursor.moveToFirst())
            fftRecord = ScanScreenHelper.isiAlertV3(deviceName)?createTWFRecordV3(cursor):createTWFRecord(cursor);

        if (cursor != null)
            cursor.close();

        closeDatabase();

        return fftRecord;
    }

    /**
     * Get database TWF object
     * @param resultID String of TWF to get
     * @param deviceName String of device assigned to this TWF
     * @param accountID String of the account the TWF belongs to
     * @return TWFRecord record get from DB.
     */
    private synchronized TWFRecord getRouteTWFFromAWS(String resultID, String deviceName, String accountID) {
        if (resultID==null || deviceName==null)
            return null;

        TWFRecord fftRecord = null;

        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM routetwftableaws WHERE resultid = ? AND deviceName = ? AND accountid = ?", new String[]{resultID, deviceName, String.valueOf(accountID)});

        if (cursor != null && cursor.moveToFirst())
            fftRecord = ScanScreenHelper.isiAlertV3(deviceName) ? createTWFRecordV3FromAWS(cursor) : createTWFRecordFromAWS(cursor);

        if (cursor != null)
            cursor.close();

        closeDatabase();

        return fftRecord;
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param fftRecord TWF Object to be added in the DB
     */
    public synchronized void insertRouteTWF(String routeID, String resultID, TWFRecord fftRecord, String deviceName) {
        // BLE records go to routetwftable. All others go to routetwftableaws under the current
        // account.
        if (routeID==null || resultID==null || fftRecord==null || deviceName==null)
            return;

        if (fftRecord.isRecordFromBLE())
            insertRouteTWFFromBLE(routeID, resultID, fftRecord, deviceName);
        else
            insertRouteTWFFromAWS(routeID, resultID, fftRecord, deviceName, KeyStoreController.getKeyStore().getString("accountID", ""));
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param fftRecord TWF Object to be added in the DB
     */
    private synchronized void insertRouteTWFFromBLE(String routeID, String resultID, TWFRecord fftRecord, String deviceName) {
        if (routeID==null || resultID==null || fftRecord==null || deviceName==null)
            return;

        SQLiteDatabase db = openDatabase();

        // recordts is concatenated into the SQL rather than bound. Together with resultid and
        // deviceName it forms the row key.
        Cursor cursor = db.rawQuery("SELECT  * FROM routetwftable WHERE resultid = ? AND deviceName = ? AND recordts = "+fftRecord.getTimestamp(), new String[]{resultID, deviceName});

        ContentValues values = new ContentValues();
        values.put("routeid", routeID);
        values.put("resultid", resultID);
        values.put("deviceName", deviceName);
        values.put("timestamp", fftRecord.getCurrentDate().getTime());
        values.put("recordts", fftRecord.getTimestamp());
        values.put("runtime", fftRecord.getRuntime());
        values.put("datax", new Gson().toJson(fftRecord.getDatatX()));
        values.put("datay", new Gson().toJson(fftRecord.getDatatY()));
        values.put("dataz", new Gson().toJson(fftRecord.getDatatZ()));

        // Insert only when no row matched. Otherwise every matching row is overwritten with these
        // values, and a null cursor also takes the update branch.
        if (cursor!=null && cursor.getCount()==0)
            db.insert("routetwftable", //table
                    null, //nullColumnHack
                    values); //key/value -> keys = column names/ values = column values
        else
            db.update("routetwftable", //table
                    values, // column/value
                    "resultid = ? AND deviceName = ? AND recordts = "+fftRecord.getTimestamp(), // selections
                    new String[]{resultID, deviceName}); // selection args

        if (cursor!=null)
            cursor.close();
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param fftRecord TWF Object to be added in the DB
     */
    private synchronized void insertRouteTWFFromAWS(String routeID, String resultID, TWFRecord fftRecord, String deviceName, String accountID) {
        if (routeID==null || resultID==null || fftRecord==null || deviceName==null)
            return;

        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM routetwftableaws WHERE resultid = ? AND deviceName = ? AND accountid = ? AND recordts = "+fftRecord.getTimestamp(), new String[]{resultID, deviceName, String.valueOf(accountID)});

        ContentValues values = new ContentValues();
        values.put("routeid", routeID);
        values.put("resultid", resultID);
        values.put("deviceName", deviceName);
        // AWS rows store accountid and timestampdate in place of runtime, and the data series come
        // from the FromAWS getters.
        values.put("accountid", accountID);
        values.put("timestamp", fftRecord.getCurrentDate().getTime());
        values.put("recordts", fftRecord.getTimestamp());
        values.put("timestampdate", fftRecord.getTimestampDate().getTime());
        values.put("datax", new Gson().toJson(fftRecord.getDatatXFromAWS()));
        values.put("datay", new Gson().toJson(fftRecord.getDatatYFromAWS()));
        values.put("dataz", new Gson().toJson(fftRecord.getDatatZFromAWS()));

        if (cursor!=null && cursor.getCount()==0)
            db.insert("routetwftableaws", //table
                    null, //nullColumnHack
                    values); //key/value -> keys = column names/ values = column values
        else
            db.update("routetwftableaws", //table
                    values, // column/value
                    "resultid = ? AND deviceName = ? AND accountid = ? AND recordts = "+fftRecord.getTimestamp(), // selections
                    new String[]{resultID, deviceName, String.valueOf(accountID)}); // selection args

        if (cursor!=null)
            cursor.close();
    }

    /**
     * Get database FFT object, looking in the AWS table when none came from BLE
     * @param resultID String of FFT to get
     * @param deviceName String of device assigned to this FFT
     * @return FFTRecord record get from DB.
     */
    private synchronized FFTRecord getRouteFFT(String resultID, String deviceName) {
        // Null keys give null, as does a result found in neither table.
        if (resultID==null || deviceName==null)
            return null;

        FFTRecord fftRecord = null;

        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM routeffttable WHERE resultid = ? AND deviceName = ?", new String[]{resultID, deviceName});
        // Computed once and used for both the BLE and the AWS decoder.
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(deviceName);

        if (cursor!=null && cursor.moveToFirst())
            fftRecord = isiAlertV3?createFFTRecordV3(cursor):createFFTRecord(cursor);

        if (cursor!=null)
            cursor.close();

        // The database is closed after the BLE lookup and reopened for the AWS one.
        closeDatabase();

        // The AWS table is read only when the BLE table had no row, so a BLE row always wins.
        if (fftRecord==null) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

            db = openDatabase();

            cursor = db.rawQuery("SELECT  * FROM routeffttableaws WHERE resultid = ? AND deviceName = ? AND accountid = ?", new String[]{resultID, deviceName, String.valueOf(accountID)});

            if (cursor!=null && cursor.moveToFirst())
                fftRecord = isiAlertV3?createFFTRecordV3FromAWS(cursor):createFFTRecordFromAWS(cursor);

            if (cursor!=null)
                cursor.close();

            closeDatabase();
        }

        return fftRecord;
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param fftRecord FFT Object to be added in the DB
     */
    public synchronized void insertRouteFFT(String routeID, String resultID, FFTRecord fftRecord, String deviceName) {
        if (routeID==null || resultID==null || fftRecord==null || deviceName==null)
            return;

        // BLE records go to routeffttable. All others go to routeffttableaws under the current
        // account.
        if (fftRecord.isRecordFromBLE())
            insertRouteFFTFromBLE(routeID, resultID, fftRecord, deviceName);
        else
            insertRouteFFTFromAWS(routeID, resultID, fftRecord, deviceName, KeyStoreController.getKeyStore().getString("accountID", ""));

    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param fftRecord FFT Object to be added in the DB
     */
    private synchronized void insertRouteFFTFromBLE(String routeID, String resultID, FFTRecord fftRecord, String deviceName) {
        if (routeID==null || resultID==null || fftRecord==null || deviceName==null)
            return;

        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM routeffttable WHERE resultid = ? AND deviceName = ? AND recordts = "+fftRecord.getTimestamp(), new String[]{resultID, deviceName});

        ContentValues values = new ContentValues();
        values.put("routeid", routeID);
        values.put("resultid", resultID);
        values.put("deviceName", deviceName);
        values.put("timestamp", fftRecord.getCurrentDate().getTime());
        values.put("recordts", fftRecord.getTimestamp());
        values.put("runtime", fftRecord.getRuntime());
        values.put("datax", new Gson().toJson(fftRecord.getDatatX()));
        values.put("datay", new Gson().toJson(fftRecord.getDatatY()));
        values.put("dataz", new Gson().toJson(fftRecord.getDatatZ()));

        if (cursor!=null && cursor.getCount()==0) {
            // insert returns the new row id, or -1 on failure. So "hasfft" is set only after a
            // real insert, never after an update.
            if (db.insert("routeffttable", //table
                    null, //nullColumnHack
                    values) > 0) //key/value -> keys = column names/ values = column values
                KeyStoreController.getKeyStore().setPreference("hasfft", true);
        }
        else
            db.update("routeffttable", //table
                    values, // column/value
                    "resultid = ? AND deviceName = ? AND recordts = "+fftRecord.getTimestamp(), // selections
                    new String[]{resultID, deviceName}); // selection args

        if (cursor!=null)
            cursor.close();
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param fftRecord FFT Object to be added in the DB
     */
    private synchronized void insertRouteFFTFromAWS(String routeID, String resultID, FFTRecord fftRecord, String deviceName, String accountID) {
        if (routeID==null || resultID==null || fftRecord==null || deviceName==null)
            return;

        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery("SELECT  * FROM routeffttableaws WHERE resultid = ? AND deviceName = ? AND accountid = ? AND recordts = "+fftRecord.getTimestamp(), new String[]{resultID, deviceName, String.valueOf(accountID)});

        ContentValues values = new ContentValues();
        values.put("routeid", routeID);
        values.put("resultid", resultID);
        values.put("deviceName", deviceName);
        values.put("accountid", accountID);
        values.put("timestamp", fftRecord.getCurrentDate().getTime());
        values.put("recordts", fftRecord.getTimestamp());
        values.put("timestampdate", fftRecord.getTimestampDate().getTime());
        values.put("datax", new Gson().toJson(fftRecord.getDatatXFromAWS()));
        values.put("datay", new Gson().toJson(fftRecord.getDatatYFromAWS()));
        values.put("dataz", new Gson().toJson(fftRecord.getDatatZFromAWS()));

        if (cursor!=null && cursor.getCount()==0) {
            // As for BLE, "hasfft" is set only when the insert yields a row id above zero.
            if (db.insert("routeffttableaws",
                    //table
                    null, //nullColumnHack
                    values) > 0) //key/value -> keys = column names/ values = column values
                KeyStoreController.getKeyStore().setPreference("hasfft", true);
        }
        else
            db.update("routeffttableaws", //table
                    values, // column/value
                    "resultid = ? AND deviceName = ? AND accountid = ? AND recordts = "+fftRecord.getTimestamp(), // selections
                    new String[]{resultID, deviceName, String.valueOf(accountID)}); // selection args

        if (cursor!=null)
            cursor.close();
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param trendRecords Trend Object Array to be added in the DB
     * @param deviceName String of the name of device recording to this trend
     */
    public synchronized void insertRouteTrendRecords(String routeID, String resultID, ArrayList<TrendRecord> trendRecords, String deviceName) {
        if (routeID==null || resultID==null || deviceName==null || trendRecords==null)
            return;

        // An empty list writes nothing.
        int count = trendRecords.size();
        if (count > 0) {
            ArrayList<TrendRecord> bleRecords = new ArrayList<TrendRecord>();
            ArrayList<TrendRecord> awsRecords = new ArrayList<TrendRecord>();
            TrendRecord temp;
            // records without IPS values came over BLE, the others from AWS
            for (int i = 0; i < count; i++) {
                temp = trendRecords.get(i);
                // Only the X value in IPS is tested. A record with X set counts as AWS, whatever
                // its Y and Z values are.
                if (temp.getVrmsXInIPS() == null)
                    bleRecords.add(temp);
                else
                    awsRecords.add(temp);
            }

            // BLE records are written before AWS records, and each batch uses its own transaction.
            if (!bleRecords.isEmpty())
                insertRouteTrendRecordsFromBLE(routeID, resultID, bleRecords, deviceName);
            if (!awsRecords.isEmpty())
                insertRouteTrendRecordsFromAWS(routeID, resultID, awsRecords, deviceName, KeyStoreController.getKeyStore().getString("accountID", ""));
        }
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param trendRecords Trend Object Array to be added in the DB
     * @param deviceName String of the name of device recording to this trend
     */
    private synchronized void insertRouteTrendRecordsFromBLE(String routeID, String resultID, ArrayList<TrendRecord> trendRecords, String deviceName) {
        if (routeID==null || resultID==null || deviceName==null || trendRecords==null)
            return;

        SQLiteDatabase db = openDatabase();

        int size = trendRecords.size();

        // There is no column list, so values map to the table's column order. Positions 1 and 15
        // are never bound and go in as NULL.
        SQLiteStatement insertStmt = db.compileStatement(
                "INSERT INTO routetrendtableunique VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
        );

        TrendRecord trendRecord;

        // All records share one transaction and become visible together at endTransaction, instead
        // of one commit per row.
        db.beginTransaction();

        for (int i = 0; i < size; i++) {
            trendRecord = trendRecords.get(i);

            // clearBindings resets every position to NULL, so no value from the previous record
            // carries over into the unbound positions.
            insertStmt.clearBindings();
            insertStmt.bindString(2, routeID);
            insertStmt.bindString(3, resultID);
            insertStmt.bindString(4, deviceName);
            insertStmt.bindLong(5, trendRecord.getCurrentDate().getTime());
            insertStmt.bindLong(6, trendRecord.getRuntime());
            insertStmt.bindLong(7, trendRecord.getTimestamp());
            insertStmt.bindLong(8, trendRecord.getVrmsX());
            insertStmt.bindLong(9, trendRecord.getVrmsY());
            insertStmt.bindLong(10, trendRecord.getVrmsZ());
            insertStmt.bindLong(11, trendRecord.getKurtosisX());
            insertStmt.bindLong(12, trendRecord.getKurtosisY());
            insertStmt.bindLong(13, trendRecord.getKurtosisZ());
            insertStmt.bindLong(14, trendRecord.getTemperature());

            insertStmt.execute();
        }

        // Without setTransactionSuccessful, endTransaction would roll the whole batch back.
        db.setTransactionSuccessful();
        db.endTransaction();

        closeDatabase();
    }

    /**
     * @param routeID Id of the route recording is added to
     * @param resultID String of the result id of this recording
     * @param trendRecords Trend Object Array to be added in the DB
     * @param deviceName String of the name of device recording to this trend
     */
    private synchronized void insertRouteTrendRecordsFromAWS(String routeID, String resultID, ArrayList<TrendRecord> trendRecords, String deviceName, String accountID) {
        if (routeID==null || resultID==null || deviceName==null || trendRecords==null)
            return;

        SQLiteDatabase db = openDatabase();

        int size = trendRecords.size();

        // 17 placeholders with no column list. Positions 1, 7, 8 and 17 are never bound and go in
        // as NULL.
        SQLiteStatement insertStmt = db.compileStatement(
                "INSERT INTO routetrendtableawsunique VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);"
        );

        TrendRecord trendRecord;
        long ts;

        db.beginTransaction();

        for (int i = 0; i < size; i++) {
            trendRecord = trendRecords.get(i);

            // The timestamp date in milliseconds is bound at position 9.
            ts = trendRecord.getTimestampDate().getTime();

            insertStmt.clearBindings();
            insertStmt.bindString(2, routeID);
            insertStmt.bindString(3, resultID);
            insertStmt.bindString(4, deviceName);
            insertStmt.bindString(5, accountID);
            insertStmt.bindLong(6, trendRecord.getCurrentDate().getTime());
            insertStmt.bindLong(9, ts);
            insertStmt.bindDouble(10, trendRecord.getVrmsXInIPS());
            insertStmt.bindDouble(11, trendRecord.getVrmsYInIPS());
            insertStmt.bindDouble(12, trendRecord.getVrmsZInIPS());
            insertStmt.bindDouble(13, trendRecord.getKurtosisXInIPS());
            insertStmt.bindDouble(14, trendRecord.getKurtosisYInIPS());
            insertStmt.bindDouble(15, trendRecord.getKurtosisZInIPS());
            insertStmt.bindLong(16, trendRecord.getTemperature());

            insertStmt.execute();
        }

        // Without setTransactionSuccessful, endTransaction would roll the whole batch back.
        db.setTransactionSuccessful();
        db.endTransaction();

        closeDatabase();
    }

    /**
     * @param equipment boolean selecting the unique trend tables instead of the plain ones
     * @param resultID String of the result id of this recording
     * @param deviceName String of the name of device recording to this trend
     * @param packet LEPacket of these trends
     * Business logic to fetch trends for a specific route result
     */
    private synchronized ArrayList<TrendRecord> getAllRouteTrends(boolean equipment, String resultID, String deviceName, LEPacket packet) {
        // A null packet gives an empty list. resultID and deviceName are not checked, and a null
        // becomes the text "null" in the queries below.
        if (packet==null)
            return new ArrayList<TrendRecord>();

        ArrayList<TrendRecord> trendRecords0 = new ArrayList<TrendRecord>();
        TrendRecordComparator comparator = new TrendRecordComparator();
        // Both readers page through their tables 2000 rows at a time.
        trendRecords0.addAll(getAllRouteTrendsFromBLEByStep(equipment, resultID, deviceName, packet, 2000));
        // This sort must come first, because binarySearch below only works on a list ordered by
        // the same comparator.
        Collections.sort(trendRecords0, comparator);

        ArrayList<TrendRecord> trendRecords = getAllRouteTrendsFromAWSByStep(equipment, resultID, deviceName, packet, KeyStoreController.getKeyStore().getString("accountID", ""), 2000);

        TrendRecord item;
        int size = trendRecords.size();
        if (size>0) {
            int index;
            // merge the AWS records into the sorted BLE list, skipping ones already present
            for (int i = 0; i < size; i++) {
                item = trendRecords.get(i);
                // A negative result means no equal record exists, and -index - 1 is the insertion
                // point. For example, -3 inserts at position 2 and keeps the list sorted. Records
                // the comparator treats as equal to one already present, whether BLE or an earlier
                // AWS one, are dropped.
                index = Collections.binarySearch(trendRecords0, item, comparator);
                if (index < 0)
                    trendRecords0.add(-index - 1, item);
            }
        }

        return trendRecords0;
    }

    /**
     * @param equipment boolean selecting the unique trend table instead of the plain one
     * @param resultID String of the result id of this recording
     * @param deviceName String of the name of device recording to this trend
     * @param packet LEPacket of these trends
     * Business logic to fetch trends for a specific route result
     */
    private synchronized ArrayList<TrendRecord> getAllRouteTrendsFromBLEByStep(boolean equipment, String resultID, String deviceName, LEPacket packet, int step) {
        // equipment selects the unique table written by insertRouteTrendRecords; otherwise the
        // plain table is read.
        String tableName = equipment?"routetrendtableunique":"routetrendtable";
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(deviceName);
        ArrayList<TrendRecord> trendRecords = new ArrayList<TrendRecord>();
        SQLiteDatabase db = openDatabase();
        String[] selectionArgs = new String[]{String.valueOf(resultID), String.valueOf(deviceName)};
        // Keyset paging: each page is ordered by id and limited to step rows, and the next page
        // asks only for ids above the last one seen. For example, with step 2000 and a first page
        // ending at id 2000, the second query reads id > 2000.
        Cursor cursor = db.rawQuery("SELECT  * FROM "+tableName+" WHERE resultid = ? AND deviceName = ? order by id asc LIMIT "+step, selectionArgs);
        int lastID = parseTrendsCursor(packet, step, isiAlertV3, cursor, trendRecords);
        // Paging continues while the parser reports a positive last id, so the parser alone
        // decides when it stops.
        while (lastID>0) {
            //step again here
            cursor = db.rawQuery("SELECT  * FROM " + tableName + " WHERE resultid = ? AND deviceName = ? AND id > "+lastID+" order by id asc LIMIT " + step, selectionArgs);
            lastID = parseTrendsCursor(packet, step, isiAlertV3, cursor, trendRecords);
        }

        closeDatabase();

        return trendRecords;
    }

    /**
     * @param equipment boolean selecting the unique trend table instead of the plain one
     * @param resultID String of the result id of this recording
     * @param deviceName String of the name of device recording to this trend
     * @param packet LEPacket of these trends
     * Business logic to fetch trends for a specific route result
     */
    private synchronized ArrayList<TrendRecord> getAllRouteTrendsFromAWSByStep(boolean equipment, String resultID, String deviceName, LEPacket packet, String accountID, int step) {
        // equipment selects the unique AWS table written by insertRouteTrendRecords; otherwise the
        // plain AWS table is read.
        String tableName = equipment?"routetrendtableawsunique":"routetrendtableaws";
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(deviceName);
        ArrayList<TrendRecord> trendRecords = new ArrayList<TrendRecord>();
        SQLiteDatabase db = openDatabase();
        String[] selectionArgs = new String[]{String.valueOf(resultID), String.valueOf(deviceName), String.valueOf(accountID)};
        // Same keyset paging as the BLE reader, with rows also filtered by account id.
        Cursor cursor = db.rawQuery("SELECT  * FROM "+tableName+" WHERE resultid = ? AND deviceName = ? AND accountid = ? order by id asc LIMIT "+step, selectionArgs);
        int lastID = parseAWSTrendsCursor(packet, step, isiAlertV3, cursor, trendRecords);
        // Paging continues while the parser reports a positive last id, so the parser alone
        // decides when it stops.
        while (lastID>0) {
            //step again here
            cursor = db.rawQuery("SELECT  * FROM " + tableName + " WHERE resultid = ? AND deviceName = ? AND accountid = ? AND id > "+lastID+" order by id asc LIMIT " + step, selectionArgs);
            lastID = parseAWSTrendsCursor(packet, step, isiAlertV3, cursor, trendRecords);
        }

        closeDatabase();

        return trendRecords;
    }

}
