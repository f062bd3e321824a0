package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.OutputAssetSensor;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Rows whose JSON cannot be parsed are skipped. This includes empty or null data, for which
     * Gson yields null and setKey then throws.
     */
    public synchronized ArrayList<DiagnosticsOutput> getAllDiagnosticsForSensor(String sensorId) {
        ArrayList<DiagnosticsOutput> allDiagnostics = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM diagnostics_table_enhanced WHERE diagnosticsSensorid = ?", new String[]{String.valueOf(sensorId)});
        Gson gson = new Gson();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long recordId = cursor.getLong(cursor.getColumnIndex("diagnosticsid"));
                String diagnosticsOutputData = cursor.getString(cursor.getColumnIndex("diagnosticsOutputData"));
                DiagnosticsOutput output = null;
                try {
                    output = gson.fromJson(diagnosticsOutputData, DiagnosticsOutput.class);
                    output.setKey(recordId);
                    // Records whether the raw JSON was attached, so it is detached again once
                    // setOtherProperties has used it.
                    boolean objectAssigned = false;
                    // Without an asset train id the raw JSON is needed to fill the other properties
                    if (output.assetTrainId == null) {
                        JsonObject diagnosticsOutputDataReturned = gson.fromJson(diagnosticsOutputData, JsonObject.class);
                        output.setDiagnosticsOutputData(diagnosticsOutputDataReturned);
                        objectAssigned = true;
                    }
                    output.setOtherProperties();
                    if (objectAssigned)
                        output.setDiagnosticsOutputData(null);
                } catch (Exception ex) {
                    output = null;
                }
                if (output != null)
                    allDiagnostics.add(output);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return allDiagnostics;
    }

    /**
     * Writes one row per sensor, and every row repeats the same record id, account id and payload.
     * A null sensor list writes nothing.
     */
    public synchronized void insertDiagnosticsOutputEnhanced(DiagnosticsOutput output, String accountId, String diagnosticsOutputData){
        List<OutputAssetSensor> sensorList = output.getOutputAssetSensors();
        if(sensorList!=null){
            for(OutputAssetSensor sensor : sensorList){
                String sensorId = sensor.getFftSensorId();
                long fftRecordTs = sensor.getFftRecordTs();
                insertDiagnosticsOutputEnhanced(output.getKey(),accountId,diagnosticsOutputData,sensorId, fftRecordTs);
            }
        }
    }

    /**
     * A row is identified by record id, account id, sensor id and record timestamp. The numeric
     * parts are placed directly in the SQL and the strings are bound. The database is closed after
     * each row.
     */
    private synchronized void insertDiagnosticsOutputEnhanced(long recordId, String accountId, String diagnosticsOutputData, String sensorId, long fftRecordTs) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("diagnosticsid", recordId);
        values.put("accountid", accountId);
        values.put("diagnosticsOutputData", diagnosticsOutputData);
        values.put("diagnosticsSensorid", sensorId);
        values.put("diagnosticsRecordts", fftRecordTs);
        // Update the row if it exists, otherwise insert it
        String query = "diagnosticsid = " + recordId + " AND accountid = ? AND diagnosticsSensorid = ? AND diagnosticsRecordts = " + fftRecordTs;
        int rowsAffected = db.update("diagnostics_table_enhanced", values, query, new String[]{String.valueOf(accountId), String.valueOf(sensorId)});
        if (rowsAffected == 0) {
            db.insert("diagnostics_table_enhanced", null, values);
        }
        closeDatabase();
    }

    /**
     * Copies every parseable row of diagnostics_table into diagnostics_table_enhanced, one row per
     * sensor. The stored payload is the parsed object serialized again, not the original JSON.
     * Rows that failed to parse are not copied. Running it again updates the same keys instead of
     * adding rows.
     */
    private synchronized void transferDiagnosticsOutputToDiagnosticsOutputEnhanced() {
        HashMap<String, ArrayList<Long>> accountRecordIdMapAll = new HashMap<>();
        HashMap<String, ArrayList<DiagnosticsOutput>> allDiagnosticsForTransfer = getAllDiagnostics(accountRecordIdMapAll);
        Set<String> accountKeys = accountRecordIdMapAll.keySet();
        if(!accountKeys.isEmpty()){
            Gson gson = new Gson();
            for(String accountId : accountKeys){
                // Every key in accountRecordIdMapAll was added together with at least one output,
                // so this list is never null.
                ArrayList<DiagnosticsOutput> outputs = allDiagnosticsForTransfer.get(accountId);
                for(DiagnosticsOutput output : outputs){
                    insertDiagnosticsOutputEnhanced(output, accountId, gson.toJson(output));
                }
            }
        }
    }

    /**
     * accountRecordIdMapAll is filled as an out-parameter. For each account it receives the record
     * ids in the same order as the outputs in the returned map. Unparseable rows appear in
     * neither.
     */
    public synchronized HashMap<String, ArrayList<DiagnosticsOutput>> getAllDiagnostics(HashMap<String, ArrayList<Long>> accountRecordIdMapAll) {
        HashMap<String, ArrayList<DiagnosticsOutput>> allDiagnostics = new HashMap<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM diagnostics_table", null);
        Gson gson = new Gson();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long recordId = cursor.getLong(cursor.getColumnIndex("diagnosticsid"));
                String accountId = cursor.getString(cursor.getColumnIndex("accountid"));
                String diagnosticsOutputData = cursor.getString(cursor.getColumnIndex("diagnosticsOutputData"));
                DiagnosticsOutput output = null;
                try {
                    output = gson.fromJson(diagnosticsOutputData, DiagnosticsOutput.class);
                    JsonObject diagnosticsOutputDataReturned = gson.fromJson(diagnosticsOutputData, JsonObject.class);
                    output.setKey(recordId);
                    output.setDiagnosticsOutputData(diagnosticsOutputDataReturned);
                    output.setOtherProperties();
                    // Detaches the raw JSON after setOtherProperties has read it, so the returned
                    // outputs do not carry it.
                    output.setDiagnosticsOutputData(null);
                } catch (Exception ex) {
                    output = null;
                }
                if (output != null) {
                    // Gets the account's list or creates it, then stores it back so a new list is
                    // kept in the map.
                    ArrayList<DiagnosticsOutput> outputList = allDiagnostics.get(accountId);
                    if (outputList == null)
                        outputList = new ArrayList<>();
                    outputList.add(output);
                    allDiagnostics.put(accountId, outputList);
                    ArrayList<Long> recordIdList = accountRecordIdMapAll.get(accountId);
                    if (recordIdList == null)
                        recordIdList = new ArrayList<>();
                    recordIdList.add(recordId);
                    accountRecordIdMapAll.put(accountId, recordIdList);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return allDiagnostics;
    }


    /**
     * Reads diagnostics_table in pages of stepSize rows ordered by diagnosticsid, using the last
     * id of each full page as the lower bound for the next one. For example, with stepSize 100 and
     * 250 rows, the pages hold 100, 100 and 50 rows, and the loop ends after the third page.
     */
    private synchronized HashMap<String, ArrayList<DiagnosticsOutput>> getAllDiagnosticsByStep(int stepSize, HashMap<String, ArrayList<Long>> accountRecordIdMap) {
        HashMap<String, ArrayList<DiagnosticsOutput>> allDiagnostics = new HashMap<>();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM diagnostics_table order by diagnosticsid asc LIMIT " + stepSize, null);
        Gson gson = new Gson();
        long nextCursorIndex = parseDiagnosticsCursor(stepSize, cursor, gson, allDiagnostics, accountRecordIdMap);
        // Paging also stops if the last id of a full page is 0 or negative, because the loop only
        // continues on a positive bound.
        while (nextCursorIndex > 0) {
            cursor = db.rawQuery("SELECT  * FROM diagnostics_table WHERE diagnosticsid > " + nextCursorIndex + " order by diagnosticsid asc LIMIT " + stepSize, null);
            nextCursorIndex = parseDiagnosticsCursor(stepSize, cursor, gson, allDiagnostics, accountRecordIdMap);
        }
        closeDatabase();
        return allDiagnostics;
    }

    private long parseDiagnosticsCursor(int stepSize, Cursor cursor, Gson gson, HashMap<String, ArrayList<DiagnosticsOutput>> allDiagnostics, HashMap<String, ArrayList<Long>> accountRecordIdMap) {
        long nextIndex = 0;
        if (cursor != null && cursor.moveToFirst()) {
            int diagnosticsIdCol = cursor.getColumnIndex("diagnosticsid");
            int accountIdCol = cursor.getColumnIndex("accountid");
            int outputDataCol = cursor.getColumnIndex("diagnosticsOutputData");
            int i = 0;
            do {
                long recordId = cursor.getLong(diagnosticsIdCol);
                String accountId = cursor.getString(accountIdCol);
                String diagnosticsOutputData = cursor.getString(outputDataCol);
                i++;
                // nextIndex is set only when the page is full. A short page returns 0 and ends the
                // paging loop. An exactly full last page costs one extra query that returns no
                // rows.
                if (i == stepSize)
                    nextIndex = recordId;
                DiagnosticsOutput output = null;
                try {
                    output = gson.fromJson(diagnosticsOutputData, DiagnosticsOutput.class);
                    JsonObject diagnosticsOutputDataReturned = gson.fromJson(diagnosticsOutputData, JsonObject.class);
                    output.setKey(recordId);
                    output.setDiagnosticsOutputData(diagnosticsOutputDataReturned);
                    // Unlike getAllDiagnostics, this keeps the parsed JsonObject attached to each
                    // output after setOtherProperties.
                    output.setOtherProperties();
                } catch (Exception ex) {
                    output = null;
                }
                if (output != null) {
                    ArrayList<DiagnosticsOutput> outputList = allDiagnostics.get(accountId);
                    if (outputList == null)
                        outputList = new ArrayList<>();
                    outputList.add(output);
                    allDiagnostics.put(accountId, outputList);
                    ArrayList<Long> recordIdList = accountRecordIdMap.get(accountId);
                    if (recordIdList == null)
                        recordIdList = new ArrayList<>();
                    recordIdList.add(recordId);
                    accountRecordIdMap.put(accountId, recordIdList);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return nextIndex;
    }

    /**
     * Keeps a single row per account and sensor. An existing row is overwritten with the new date,
     * otherwise one is inserted.
     */
    public synchronized void addLatestDiagnosticsDate(String accountId, String sensorId, String latestDiagnosticsDate) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("accountid", accountId);
        values.put("sensorid", sensorId);
        values.put("latestDiagnosticsDate", latestDiagnosticsDate);
        // Check existence 2-way
        String query = "accountid = ? AND sensorid = ?";
        int rowsAffected = db.update("cached_data_table", values, query, new String[]{String.valueOf(accountId), String.valueOf(sensorId)});
        if (rowsAffected == 0) {
            db.insert("cached_data_table", null, values);
        }
        closeDatabase();
    }

    /**
     * Returns null when no row exists for the account and sensor.
     */
    public String getLatestDiagnosticsDate(String accountId, String sensorId) {
        SQLiteDatabase db = openDatabase();
        String queryString = "SELECT  * FROM cached_data_table WHERE accountid = ? AND sensorid = ?";
        Cursor cursor = db.rawQuery(queryString, new String[]{String.valueOf(accountId), String.valueOf(sensorId)});
        String latestDiagnosticsDate = null;
        if (cursor != null && cursor.moveToFirst()) {
            latestDiagnosticsDate = cursor.getString(cursor.getColumnIndex("latestDiagnosticsDate"));
        }
        if (cursor != null)
            cursor.close();
        return latestDiagnosticsDate;
    }

    // Insert a TWF into the database
    public void insertTWF(TWFRecord twfObj, String deviceName) {
        // A TWF is identified by device name and record timestamp. A second save with the same
        // pair overwrites the first.
        if (twfObj == null) return;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM twftable WHERE deviceName =  ? AND recordts = " + twfObj.getTimestamp(), new String[]{String.valueOf(deviceName)});
        ContentValues values = new ContentValues();
        values.put("deviceName",deviceName);
        // timestamp holds the save time in epoch milliseconds, while recordts holds the record's
        // own timestamp. getAllTWFs sorts on the save time.
        values.put("timestamp", twfObj.getCurrentDate().getTime());
        values.put("recordts", twfObj.getTimestamp());
        values.put("runtime", twfObj.getRuntime());
        values.put("datax", new Gson().toJson(twfObj.getDatatX()));
        values.put("datay", new Gson().toJson(twfObj.getDatatY()));
        values.put("dataz", new Gson().toJson(twfObj.getDatatZ()));
        // Inserts only when the lookup returned no rows. Otherwise the matching row is updated.
        if(cursor != null&&cursor.getCount()==0)
            db.insert("twftable", null, values);
        else
            db.update("twftable", values, "deviceName =  ? AND recordts = " + twfObj.getTimestamp(), new String[]{String.valueOf(deviceName)});
        if(cursor != null)
            cursor.close();
    }

    /**
     * The AWS table is also keyed by account id, stores timestampdate, and has no runtime column.
     */
    public void insertTWFFromAWS(TWFRecord twfObj, String deviceName,String accountid) {
        if (twfObj == null) return;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM twftableaws WHERE deviceName = ? AND accountid = ? AND recordts = " + twfObj.getTimestamp(), new String[]{String.valueOf(deviceName), String.valueOf(accountid)});

        ContentValues values = new ContentValues();
        values.put("deviceName",deviceName);
        values.put("accountid",accountid);
        values.put("timestamp", twfObj.getCurrentDate().getTime());
        values.put("recordts", twfObj.getTimestamp());
        values.put("timestampdate", twfObj.getTimestampDate().getTime());
        values.put("datax", new Gson().toJson(twfObj.getDatatXFromAWS()));
        values.put("datay", new Gson().toJson(twfObj.getDatatYFromAWS()));
        values.put("dataz", new Gson().toJson(twfObj.getDatatZFromAWS()));
        if(cursor != null&&cursor.getCount()==0)
            db.insert("twftableaws", null, values);
        else
            db.update("twftableaws", values, "deviceName = ? AND accountid = ? AND recordts = " + twfObj.getTimestamp(), new String[]{String.valueOf(deviceName), String.valueOf(accountid)});
        if(cursor != null)
            cursor.close();
    }

    // Get a TWF from the database
    public TWFRecord getTWF(String deviceName, iAlertFFTRecord fftObj) {
        TWFRecord twfRecordObj = null;
        if (deviceName == null || fftObj == null) return twfRecordObj;
        // The int cast keeps only the low 32 bits of the timestamp. For example, 4294967297
        // becomes 1, and the query then looks for recordts 1.
        Integer recordTS = (int) fftObj.getTimestamp().longValue();
        // BLE records are read from twftable by device and timestamp. Other records are read from
        // twftableaws, also scoped to the account id held in the key store, which is an empty
        // string when none is stored.
        if (fftObj.isRecordFromBLE()) {
            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.rawQuery("SELECT  * FROM twftable WHERE deviceName =  ? AND recordts = " + recordTS, new String[]{deviceName});
            if (cursor != null && cursor.moveToFirst()) {
                // The V3 or plain record type is chosen from the device name, not from anything
                // stored in the row.
                twfRecordObj = ScanScreenHelper.isiAlertV3(deviceName) ?  createTWFRecordV3(cursor) : createTWFRecord(cursor);
            }
            if(cursor != null)
                cursor.close();
            closeDatabase();
        } else {
            String accountId = KeyStoreController.getKeyStore().getString("accountID","");
            twfRecordObj = getTWFFromAWS(deviceName, recordTS,accountId);
        }
        return twfRecordObj;
    }

    private TWFRecord getTWFFromAWS(String deviceName, Integer recordTS,String accountId){
        if (deviceName == null) return null;
        TWFRecord twfRecordObj = null;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM twftableaws WHERE deviceName = ? AND accountid = ? AND recordts = " + recordTS, new String[]{deviceName, String.valueOf(accountId)});
        if (cursor != null && cursor.moveToFirst()) {
            twfRecordObj = ScanScreenHelper.isiAlertV3(deviceName) ? createTWFRecordV3FromAWS(cursor) : createTWFRecordFromAWS(cursor);
        }
        if(cursor != null)
            cursor.close();
        closeDatabase();
        return twfRecordObj;
    }

    // Load all TWFRecords from the database.
    public ArrayList<TWFRecord> getAllTWFs(String deviceName) {
        // Returns null for a null device name and an empty list when the device has no rows.
        // Records come newest save first.
        if (deviceName == null) return null;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM twftable WHERE deviceName =  ? order by timestamp desc", new String[]{deviceName});
        ArrayList<TWFRecord> twfRecords = new ArrayList<>();
        TWFRecord twfRecord;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                twfRecord = ScanScreenHelper.isiAlertV3(deviceName) ?  createTWFRecordV3(cursor) : createTWFRecord(cursor);
                twfRecords.add(twfRecord);
            } while (cursor.moveToNext());
        }
        if(cursor != null)
            cursor.close();
        closeDatabase();
        return twfRecords;
    }

    // Create the TWF object
    private TWFRecord createTWFRecord(Cursor cursor) {
        Gson gson = new Gson();
        // datax, datay and dataz must hold JSON arrays. A null column gives a null array, and
        // Arrays.asList then throws.
        Double[] dataTX = gson.fromJson(cursor.getString(cursor.getColumnIndex("datax")), Double[].class);
        Double[] dataTY = gson.fromJson(cursor.getString(cursor.getColumnIndex("datay")), Double[].class);
        Double[] dataTZ = gson.fromJson(cursor.getString(cursor.getColumnIndex("dataz")), Double[].class);
        // recordts and runtime are read back as int.
        Integer timestamp = cursor.getInt(cursor.getColumnIndex("recordts"));
        Integer runTime = cursor.getInt(cursor.getColumnIndex("runtime"));
        long timestampD = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date currentDate = new Date(timestampD);
        return new TWFRecord(new ArrayList<>(Arrays.asList(dataTX)), new ArrayList<>(Arrays.asList(dataTY)), new ArrayList<>(Arrays.asList(dataTZ)), timestamp, runTime, currentDate);
    }

    private TWFRecord createTWFRecordV3(Cursor cursor) {
        Gson gson = new Gson();
        Double[] dataTX = gson.fromJson(cursor.getString(cursor.getColumnIndex("datax")), Double[].class);
        Double[] dataTY = gson.fromJson(cursor.getString(cursor.getColumnIndex("datay")), Double[].class);
        Double[] dataTZ = gson.fromJson(cursor.getString(cursor.getColumnIndex("dataz")), Double[].class);
        Integer timestamp = cursor.getInt(cursor.getColumnIndex("recordts"));
        Integer runTime = cursor.getInt(cursor.getColumnIndex("runtime"));
        long timestampD = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date currentDate = new Date(timestampD);
        return new TWFRecordV3(new ArrayList<>(Arrays.asList(dataTX)), new ArrayList<>(Arrays.asList(dataTY)), new ArrayList<>(Arrays.asList(dataTZ)), timestamp, runTime, currentDate);
    }

    private TWFRecord createTWFRecordFromAWS(Cursor cursor) {
        Gson gson = new Gson();
        Double[] dataTX = gson.fromJson(cursor.getString(cursor.getColumnIndex("datax")), Double[].class);
        Double[] dataTY = gson.fromJson(cursor.getString(cursor.getColumnIndex("datay")), Double[].class);
        Double[] dataTZ = gson.fromJson(cursor.getString(cursor.getColumnIndex("dataz")), Double[].class);
        Integer timestamp = cursor.getInt(cursor.getColumnIndex("recordts"));
        // AWS rows have no runtime, so the timestampdate value is passed as the fifth constructor
        // argument.
        long timestampT = cursor.getLong(cursor.getColumnIndex("timestampdate"));
        long timestampD = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date currentDate = new Date(timestampD);

        return new TWFRecord(new ArrayList<>(Arrays.asList(dataTX)), new ArrayList<>(Arrays.asList(dataTY)), new ArrayList<>(Arrays.asList(dataTZ)), timestamp, timestampT, currentDate);
    }

    private TWFRecord createTWFRecordV3FromAWS(Cursor cursor) {
        Gson gson = new Gson();
        Double[] dataTX = gson.fromJson(cursor.getString(cursor.getColumnIndex("datax")), Double[].class);
        Double[] dataTY = gson.fromJson(cursor.getString(cursor.getColumnIndex("datay")), Double[].class);
        Double[] dataTZ = gson.fromJson(cursor.getString(cursor.getColumnIndex("dataz")), Double[].class);
        Integer timestamp = cursor.getInt(cursor.getColumnIndex("recordts"));
        long timestampT = cursor.getLong(cursor.getColumnIndex("timestampdate"));
        long timestampD = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date currentDate = new Date(timestampD);
        return new TWFRecordV3(new ArrayList<>(Arrays.asList(dataTX)), new ArrayList<>(Arrays.asList(dataTY)), new ArrayList<>(Arrays.asList(dataTZ)), timestamp, timestampT, currentDate);
    }

    // SQL Commands to the database. If something goes wrong with SQL command, an error message will be displayed.
    public ArrayList<Cursor> getData(String Query) {
        //get writable database
        SQLiteDatabase sqlDB = openDatabase();
        // Callers read the message through this exact column name.
        String[] columns = new String[]{"mesage"};
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<>(2);
        MatrixCursor Cursor2 = new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);
        try {
            String maxQuery = Query;
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(maxQuery, null);
            //add value to cursor2
            Cursor2.addRow(new Object[]{"Success"});
            alc.set(1, Cursor2);
            if (null != c && c.getCount() > 0) {
                alc.set(0, c);
                c.moveToFirst();
                return alc;
            }
            return alc;
        } catch (SQLException sqlEx) {
            // String concatenation turns a null message into the text "null" instead of failing.
            Cursor2.addRow(new Object[]{"" + sqlEx.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        } catch (Exception ex) {
            Cursor2.addRow(new Object[]{"" + ex.getMessage()});
            alc.set(1, Cursor2);
            return alc;
        }
    }

}
