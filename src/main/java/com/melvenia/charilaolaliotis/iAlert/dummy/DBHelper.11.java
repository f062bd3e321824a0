package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.AWS.FFTRecordComparator;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * SQLite access for FFT, alarm FFT, time-waveform and baseline FFT records. Each public read
 * merges the BLE table with its account-scoped "aws" copy. Each method opens the database, runs
 * its query, closes the cursor and then calls closeDatabase.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * BLE rows are matched on device only; AWS rows are matched on device and the account stored
     * under "accountID".
     */
    public long getLastAlarmFFTTimeStamp(String macAddress) {
        // the max of aws and ble
        long bleAlarmFFTTimeStamp = getLastAlarmFFTTimeStampFromBLE(macAddress);
        long awsAlarmFFTTimeStamp = getLastAlarmFFTTimeStampFromAWS(macAddress, KeyStoreController.getKeyStore().getString("accountID", ""));
        return Math.max(bleAlarmFFTTimeStamp, awsAlarmFFTTimeStamp);
    }

    public long getLastAlarmFFTTimeStampFromBLE(String macAddress) {
        long startTs = 0;
        SQLiteDatabase database = openDatabase();
        // MAX over no matching rows still returns one row holding NULL, so moveToFirst succeeds
        // and the result comes from reading that NULL, not from the 0 default.
        Cursor cursor = database.rawQuery("SELECT  Max(recordts) FROM fftalarmtable where deviceName = ?",
                new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {
            startTs = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();
        return startTs;
    }

    /**
     * it retrieves the last alarm timestamp from aws smartphone table for a specific device and the user
     */
    private long getLastAlarmFFTTimeStampFromAWS(String macAddress, String accountId) {
        long startTs = 0;
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT  Max(recordts) FROM fftalarmtableaws " +
                "where deviceName = ? AND accountid = ?",
                new String[]{String.valueOf(macAddress), String.valueOf(accountId)});
        if (cursor != null && cursor.moveToFirst()) {
            startTs = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();
        return startTs;
    }

    /**
     * Returns the alarm timestamps of both sources, newest first.
     */
    public ArrayList<Long> getAllAlarmFFTTimeStamps(String macAddress) {
        // the union of aws and ble, sorted in descending order
        ArrayList<Long> localAlarms = getAllAlarmFFTTimeStampsFromBLE(macAddress);
        ArrayList<Long> awsAlarms = getAllAlarmFFTTimeStampsFromAWS(macAddress, KeyStoreController.getKeyStore().getString("accountID", ""));
        // Duplicates are kept: a timestamp stored in both tables appears twice. Both lists come
        // back in descending order, but their concatenation does not, hence the re-sort.
        localAlarms.addAll(awsAlarms);
        Collections.sort(localAlarms, Collections.<Long>reverseOrder());
        return localAlarms;
    }

    /**
     * Returns this device's BLE alarm timestamps, newest first, or an empty list when there are
     * none.
     */
    public ArrayList<Long> getAllAlarmFFTTimeStampsFromBLE(String macAddress) {
        ArrayList<Long> timestampList = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT recordts FROM fftalarmtable " +
                "WHERE deviceName = ? order by recordts desc", new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // recordts is read as an int and widened to long.
                timestampList.add((long) Long.valueOf(cursor.getInt(0)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();

        return timestampList;
    }

    private ArrayList<Long> getAllAlarmFFTTimeStampsFromAWS(String macAddress, String accountId) {
        ArrayList<Long> timestampList = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT recordts FROM fftalarmtableaws " +
                "WHERE deviceName = ? AND accountid = ? order by recordts desc",
                new String[]{String.valueOf(macAddress), String.valueOf(accountId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                timestampList.add((long) Long.valueOf(cursor.getInt(0)));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();

        return timestampList;
    }

    private FFTRecord getFFTFromBLE(String macAddress, Integer startTs, String table) {
        FFTRecord fftRecord = null;
        if (macAddress != null && startTs != null) {
            SQLiteDatabase database = openDatabase();
            // Table names can't be bound as "?" parameters, so the table is concatenated and must
            // be one of the fixed table names. startTs is an Integer, so its concatenation can
            // only add digits or a minus sign.
            Cursor cursor = database.rawQuery("SELECT  * FROM "+table+" WHERE deviceName =  ? AND recordts = " + startTs,
                    new String[]{String.valueOf(macAddress)});
            if (cursor != null && cursor.moveToFirst()) {
                if (ScanScreenHelper.isiAlertV3(macAddress)) {
                    fftRecord = createFFTRecordV3(cursor);
                } else {
                    fftRecord = createFFTRecord(cursor);
                }
            }
            if (cursor != null)
                cursor.close();
        }

        return fftRecord;

    }

    private FFTRecord getFFTFromAWS(String macAddress, Integer startTs, String table, String accountId) {
        // Returns null when macAddress or startTs is null or no row matches. The V3 check picks
        // which record class is built.
        FFTRecord fftRecord = null;
        if (macAddress != null && startTs != null) {
            SQLiteDatabase database = openDatabase();
            Cursor cursor = database.rawQuery("SELECT  * FROM " + table + " WHERE deviceName = ? AND accountid = ? AND recordts = " + startTs,
                    new String[]{String.valueOf(macAddress), String.valueOf(accountId)});
            if (cursor != null && cursor.moveToFirst()) {
                if (ScanScreenHelper.isiAlertV3(macAddress)) {
                    fftRecord = createFFTRecordV3FromAWS(cursor);
                } else {
                    fftRecord = createFFTRecordFromAWS(cursor);
                }
            }
            if (cursor != null)
                cursor.close();
        }

        return fftRecord;

    }

    /**
     * Retrieves all the short FFT records for a given device
     */
    public ArrayList<FFTRecord> getAllShortFFTs(String macAddress) {
        return getAllFFTs(macAddress, "ffttable");
    }

    /**
     * Retrieves all the long FFT records for a given device
     */
    public ArrayList<FFTRecord> getAllLongFFTs(String macAddress) {
        return getAllFFTs(macAddress, "fftlongtable");
    }

    /**
     * It retrieves all the alarm FFT records for a given device
     */
    public ArrayList<FFTRecord> getAllAlarmFFTs(String macAddress) {
        return getAllFFTs(macAddress, "fftalarmtable");
    }

    /**
     * it retains only the alarm records that have time waveforms
     */
    public ArrayList<FFTRecord> getAllValidAlarmFFTs(String macAddress) {
        ArrayList<FFTRecord> alarmFFTs = getAllAlarmFFTs(macAddress);
        ArrayList<FFTRecord> validAlarmFFTs = new ArrayList<>();
        if (alarmFFTs != null && !alarmFFTs.isEmpty()) {
            for (FFTRecord fftRecord : alarmFFTs) {
                if (getTWF(macAddress, fftRecord) != null) {
                    validAlarmFFTs.add(fftRecord);
                }
            }
        }
        return validAlarmFFTs;
    }

    /**
     * The AWS copy of each table is named by appending "aws" and also filtered by accountid.
     * Returns null, not an empty list, when macAddress is null; callers such as
     * getAllValidAlarmFFTs check for that.
     */
    private ArrayList<FFTRecord> getAllFFTs(String macAddress, String table) {
        if (macAddress == null) {
            return null;
        }
        ArrayList<FFTRecord> fftRecords = new ArrayList<>();
        ArrayList<FFTRecord> fftRecordsFromBLE = getAllFFTsFromBLE(macAddress, table);
        fftRecords.addAll(fftRecordsFromBLE);
        ArrayList<FFTRecord> fftRecordsFromAWS = getAllFFTsFromAWS(macAddress, table + "aws", KeyStoreController.getKeyStore().getString("accountID", ""));
        fftRecords.addAll(fftRecordsFromAWS);
        Collections.sort(fftRecords, new FFTRecordComparator());
        // filter duplicates
        int recordsSize = fftRecords.size();
        if (recordsSize > 1) {
            for (int i = 0; i < recordsSize - 1; i++) {
                if (fftRecords.get(i).getTimestamp().equals(fftRecords.get(i + 1).getTimestamp())) {
                    fftRecords.remove(i + 1);
                    // Stepping i back after a removal re-compares the same index with its new
                    // neighbour, so a run of three or more collapses to one: timestamps [9, 9, 9,
                    // 4] become [9, 4]. recordsSize is shrunk with each removal so get(i + 1)
                    // stays in range.
                    i--;
                    recordsSize--;
                }
            }
        }
        return fftRecords;
    }

    /**
     * Retrieves all the FFT records for a given device and a FFT table
     */
    private ArrayList<FFTRecord> getAllFFTsFromBLE(String macAddress, String table) {
        // Null device gives null rather than an empty list, matching getAllFFTs.
        if (macAddress == null) {
            return null;
        }
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM " + table + " WHERE deviceName =  ? order by recordts desc",
                new String[]{macAddress});
        ArrayList<FFTRecord> fftRecords = new ArrayList<>();
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(macAddress);
        // The alarm flag is derived from the table name, so it is true only for "fftalarmtable".
        // The AWS variant compares against the same name with "aws" appended.
        boolean isAlarm = table.equals("fftalarmtable");
        FFTRecord fftRecord = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (isiAlertV3) {
                    fftRecord = createFFTRecordV3(cursor);
                } else {
                    fftRecord = createFFTRecord(cursor);
                }
                fftRecord.setAlarm(isAlarm);
                fftRecords.add(fftRecord);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();
        return fftRecords;
    }

    private ArrayList<FFTRecord> getAllFFTsFromAWS(String macAddress, String table, String accountId) {
        if (macAddress == null) {
            return null;
        }
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT  * FROM " + table + " WHERE deviceName = ? AND accountid = ? " +
                "order by recordts desc", new String[]{macAddress, String.valueOf(accountId)});
        ArrayList<FFTRecord> fftRecords = new ArrayList<>();
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(macAddress);
        boolean isAlarm = table.equals("fftalarmtableaws");
        FFTRecord fftRecord = null;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (isiAlertV3) {
                    fftRecord = createFFTRecordV3FromAWS(cursor);
                } else {
                    fftRecord = createFFTRecordFromAWS(cursor);
                }
                fftRecord.setAlarm(isAlarm);
                fftRecords.add(fftRecord);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();
        return fftRecords;
    }

    private FFTRecord createFFTRecord(Cursor cursor) {
        Gson gson = new Gson();
        String data_json_x = cursor.getString(cursor.getColumnIndex("datax"));
        String data_json_y = cursor.getString(cursor.getColumnIndex("datay"));
        String data_json_z = cursor.getString(cursor.getColumnIndex("dataz"));
        // Gson returns null for a null JSON string, and Arrays.asList below then throws
        // NullPointerException. A NULL datax, datay or dataz column therefore aborts the whole
        // read.
        Float[] floatArray_x_axis_amplitude = gson.fromJson(data_json_x, Float[].class);
        Float[] floatArray_y_axis_amplitude = gson.fromJson(data_json_y, Float[].class);
        Float[] floatArray_z_axis_amplitude = gson.fromJson(data_json_z, Float[].class);
        Integer recordts = cursor.getInt(cursor.getColumnIndex("recordts"));
        Integer runtime = cursor.getInt(cursor.getColumnIndex("runtime"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        // timestamp is read as milliseconds since the epoch, which is what the Date(long)
        // constructor expects.
        Date dateObj = new Date(timestamp);
        String assetID = null;
        // getColumnIndex returns -1 for a column the table lacks, so tables without assetid
        // produce records with a null asset ID.
        if (cursor.getColumnIndex("assetid") != -1) {
            assetID = cursor.getString(cursor.getColumnIndex("assetid"));
        }
        ArrayList<Float> xArrayList = new ArrayList<Float>(Arrays.asList(floatArray_x_axis_amplitude));
        ArrayList<Float> yArrayList = new ArrayList<Float>(Arrays.asList(floatArray_y_axis_amplitude));
        ArrayList<Float> zArrayList = new ArrayList<Float>(Arrays.asList(floatArray_z_axis_amplitude));

        assert (recordts instanceof Integer);
        assert (runtime instanceof Integer);

        FFTRecord record = new FFTRecord(xArrayList, yArrayList, zArrayList, recordts, runtime, dateObj);
        record.setAssetID(assetID);
        return record;
    }

    private FFTRecord createFFTRecordV3(Cursor cursor) {
        Gson gson = new Gson();

        String data_json_x = cursor.getString(cursor.getColumnIndex("datax"));
        String data_json_y = cursor.getString(cursor.getColumnIndex("datay"));
        String data_json_z = cursor.getString(cursor.getColumnIndex("dataz"));

        Float[] floatArray_x_axis_amplitude = gson.fromJson(data_json_x, Float[].class);
        Float[] floatArray_y_axis_amplitude = gson.fromJson(data_json_y, Float[].class);
        Float[] floatArray_z_axis_amplitude = gson.fromJson(data_json_z, Float[].class);

        Integer recordts = cursor.getInt(cursor.getColumnIndex("recordts"));
        Integer runtime = cursor.getInt(cursor.getColumnIndex("runtime"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date dateObj = new Date(timestamp);
        String assetID = null;
        if (cursor.getColumnIndex("assetid") != -1) {
            assetID = cursor.getString(cursor.getColumnIndex("assetid"));
        }
        ArrayList<Float> xArrayList = new ArrayList<Float>(Arrays.asList(floatArray_x_axis_amplitude));
        ArrayList<Float> yArrayList = new ArrayList<Float>(Arrays.asList(floatArray_y_axis_amplitude));
        ArrayList<Float> zArrayList = new ArrayList<Float>(Arrays.asList(floatArray_z_axis_amplitude));

        assert (recordts instanceof Integer);
        assert (runtime instanceof Integer);

        FFTRecord record = new FFTRecordV3(xArrayList, yArrayList, zArrayList, recordts, runtime, dateObj);
        record.setAssetID(assetID);
        return record;
    }

    private FFTRecord createFFTRecordFromAWS(Cursor cursor) {
        Gson gson = new Gson();
        String data_json_x = cursor.getString(cursor.getColumnIndex("datax"));
        String data_json_y = cursor.getString(cursor.getColumnIndex("datay"));
        String data_json_z = cursor.getString(cursor.getColumnIndex("dataz"));
        // AWS rows store the axes as JSON parsed into Double, while BLE rows use Float.
        Double[] doubles_x_axis_amplitude = gson.fromJson(data_json_x, Double[].class);
        Double[] doubles_y_axis_amplitude = gson.fromJson(data_json_y, Double[].class);
        Double[] doubles_z_axis_amplitude = gson.fromJson(data_json_z, Double[].class);
        Integer recordts = cursor.getInt(cursor.getColumnIndex("recordts"));
        long timestampdate = cursor.getLong(cursor.getColumnIndex("timestampdate"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date dateObj = new Date(timestamp);
        String assetID = null;
        if (cursor.getColumnIndex("assetid") != -1) {
            assetID = cursor.getString(cursor.getColumnIndex("assetid"));
        }
        ArrayList xArrayList = new ArrayList<>(Arrays.asList(doubles_x_axis_amplitude));
        ArrayList yArrayList = new ArrayList<>(Arrays.asList(doubles_y_axis_amplitude));
        ArrayList zArrayList = new ArrayList<>(Arrays.asList(doubles_z_axis_amplitude));
        assert (recordts instanceof Integer);

        // AWS rows have no runtime column read here; timestampdate is passed in the slot the BLE
        // path fills with runtime.
        FFTRecord record = new FFTRecord(xArrayList, yArrayList, zArrayList, recordts, timestampdate, dateObj);
        record.setAssetID(assetID);
        return record;
    }

    private FFTRecord createFFTRecordV3FromAWS(Cursor cursor) {
        Gson gson = new Gson();

        String data_json_x = cursor.getString(cursor.getColumnIndex("datax"));
        String data_json_y = cursor.getString(cursor.getColumnIndex("datay"));
        String data_json_z = cursor.getString(cursor.getColumnIndex("dataz"));

        Double[] doubles_x_axis_amplitude = gson.fromJson(data_json_x, Double[].class);
        Double[] doubles_y_axis_amplitude = gson.fromJson(data_json_y, Double[].class);
        Double[] doubles_z_axis_amplitude = gson.fromJson(data_json_z, Double[].class);

        Integer recordts = cursor.getInt(cursor.getColumnIndex("recordts"));
        long timestampdate = cursor.getLong(cursor.getColumnIndex("timestampdate"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        Date dateObj = new Date(timestamp);
        String assetID = null;
        if (cursor.getColumnIndex("assetid") != -1) {
            assetID = cursor.getString(cursor.getColumnIndex("assetid"));
        }
        ArrayList xArrayList = new ArrayList<>(Arrays.asList(doubles_x_axis_amplitude));
        ArrayList yArrayList = new ArrayList<>(Arrays.asList(doubles_y_axis_amplitude));
        ArrayList zArrayList = new ArrayList<>(Arrays.asList(doubles_z_axis_amplitude));
        assert (recordts instanceof Integer);

        FFTRecord record = new FFTRecordV3(xArrayList, yArrayList, zArrayList, recordts, timestampdate, dateObj);
        record.setAssetID(assetID);
        return record;
    }

    public HashMap<Long, String> getAllShortFFTTimeStamps(String macAddress) {
        return getAllFFTTimeStamps(macAddress, "ffttable", false);
    }

    public HashMap<Long, String> getAllLongFFTTimeStamps(String macAddress) {
        return getAllFFTTimeStamps(macAddress, "fftlongtable", false);
    }

    public HashMap<Long, String> getAllValidAlarmFFTTimeStamps(String macAddress) {
        return getAllFFTTimeStamps(macAddress, "fftalarmtable", true);
    }

    /**
     * Returns a map from record timestamp to asset id, made from the BLE table plus its "aws" copy
     * for the stored account. Being a HashMap, it drops the descending order of the queries and
     * keeps one entry per timestamp; a later row with the same timestamp overwrites an earlier
     * one.
     */
    private HashMap<Long, String> getAllFFTTimeStamps(String macAddress, String table, boolean isAlarm) {
        HashMap<Long, String> fftRecordsTimeStampToAssetIdMap = new HashMap<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT recordts , assetid FROM " + table +
                " WHERE deviceName = ? order by recordts desc", new String[]{String.valueOf(macAddress)});

        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long fftRecordTimeStamp = (long) Long.valueOf(cursor.getInt(cursor.getColumnIndex("recordts")));
                String assetID = cursor.getString(cursor.getColumnIndex("assetid"));
                fftRecordsTimeStampToAssetIdMap.put(fftRecordTimeStamp, assetID);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();

        if (isAlarm) {
            // Only the BLE twftable is consulted, and contains() is a linear scan, so each alarm
            // timestamp costs one pass over this list.
            ArrayList<Long> twfTimeStamps = getAllTWFTimeStampsFromBLE(macAddress);
            // all the fft alarm time stamps without a time waveform (failed alarm fft reads)
            // are removed from the hash map
            ArrayList<Long> nonFailedAlarmFFTTimeStamps = new ArrayList<>();
            Set<Long> allAlarmFFTTimeStamps = fftRecordsTimeStampToAssetIdMap.keySet();

            if (!allAlarmFFTTimeStamps.isEmpty()) {
                for (Long alarmFFTTimeStamp : allAlarmFFTTimeStamps) {
                    if (!twfTimeStamps.contains(alarmFFTTimeStamp))
                        nonFailedAlarmFFTTimeStamps.add(alarmFFTTimeStamp);
                }
                if (!nonFailedAlarmFFTTimeStamps.isEmpty()) {
                    for (Long tsToRemove : nonFailedAlarmFFTTimeStamps) {
                        fftRecordsTimeStampToAssetIdMap.remove(tsToRemove);
                    }
                }
            }
        }

        // The AWS rows are merged only after the alarm filter above has run, so AWS alarm
        // timestamps are never checked against twftable. For a timestamp present in both tables,
        // the AWS assetid replaces the BLE one.
        String awsTable = table + "aws";
        String accountId = KeyStoreController.getKeyStore().getString("accountID", "");
        database = openDatabase();
        cursor = database.rawQuery("SELECT recordts , assetid FROM " + awsTable +
                " WHERE deviceName = ? AND accountid = ? order by recordts desc",
                new String[]{String.valueOf(macAddress), String.valueOf(accountId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long fftRecordTimeStamp = (long) Long.valueOf(cursor.getInt(cursor.getColumnIndex("recordts")));
                String assetID = cursor.getString(cursor.getColumnIndex("assetid"));
                fftRecordsTimeStampToAssetIdMap.put(fftRecordTimeStamp, assetID);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();

        return fftRecordsTimeStampToAssetIdMap;
    }

    /**
     * Timestamps of the stored time waveforms for a device, used to filter alarm FFT timestamps.
     */
    private ArrayList<Long> getAllTWFTimeStampsFromBLE(String macAddress) {
        ArrayList<Long> timestampList = new ArrayList<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT recordts FROM twftable WHERE deviceName = ? order by recordts desc",
                new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                timestampList.add((long) cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();

        return timestampList;
    }

    /**
     * Reads every baseline row regardless of account. The result is keyed by device name, taken
     * from the built object rather than the column, and then by record timestamp. A later row with
     * the same device and timestamp replaces an earlier one.
     */
    public HashMap<String, HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>> getAllBaselineFFTs() {
        HashMap<String, HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>> baselineFFTs = new HashMap<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM fft_baseline_table", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String device = cursor.getString(cursor.getColumnIndex("deviceName"));
                String baselineId = cursor.getString(cursor.getColumnIndex("baselineid"));
                String sensorId = cursor.getString(cursor.getColumnIndex("sensorid"));
                String assetId = cursor.getString(cursor.getColumnIndex("assetid"));
                long recordts = cursor.getLong(cursor.getColumnIndex("recordts"));
                int fftTypeId = cursor.getInt(cursor.getColumnIndex("fftTypeId"));
                long baselineIdL;
                try {
                    // Long.valueOf throws NumberFormatException both for a non-numeric baselineid
                    // and for a NULL one, so such rows are skipped and the loop continues.
                    baselineIdL = Long.valueOf(baselineId);
                    iAlertFFTRecord.FFTType ffttype = iAlertFFTRecord.FFTType.getFFTTypeById(fftTypeId);
                    final HashMap<String, String> meta = new HashMap<>();
                    meta.put("macAddress", device);
                    meta.put("sensorId", sensorId);
                    meta.put("assetId", assetId);
                    ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT =
                            new ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT(baselineIdL, ffttype, recordts, meta);
                    baselineFFT.setOtherProperties();
                    HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselineFFTHashMap = baselineFFTs.get(baselineFFT.getDevicename());
                    // The first baseline for a device creates its inner map. The put below is
                    // needed in both cases because a new map is not yet in the outer one.
                    if (baselineFFTHashMap == null) {
                        baselineFFTHashMap = new HashMap<>();
                    }
                    baselineFFTHashMap.put(baselineFFT.getFftRecordTs(), baselineFFT);
                    baselineFFTs.put(baselineFFT.getDevicename(),baselineFFTHashMap);
                } catch (NumberFormatException nef) {
                    nef.printStackTrace();
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();
        return baselineFFTs;
    }

    /**
     * Scoped to one account and device, keyed by record timestamp, so two rows sharing a recordts
     * leave only the last one read.
     */
    public synchronized HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> getAllBaselineFFTs(String account, String device) {
        HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselineFFTs = new HashMap<>();
        SQLiteDatabase database = openDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM fft_baseline_table" +
                " WHERE deviceName = ? AND accountid = ?",
                new String[]{String.valueOf(device), String.valueOf(account)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
                String baselineId = cursor.getString(cursor.getColumnIndex("baselineid"));
                String sensorId = cursor.getString(cursor.getColumnIndex("sensorid"));
                String assetId = cursor.getString(cursor.getColumnIndex("assetid"));
                long recordts = cursor.getLong(cursor.getColumnIndex("recordts"));
                int fftTypeId = cursor.getInt(cursor.getColumnIndex("fftTypeId"));
                long baselineIdL;
                try {
                    baselineIdL = Long.valueOf(baselineId);
                    iAlertFFTRecord.FFTType ffttype = iAlertFFTRecord.FFTType.getFFTTypeById(fftTypeId);
                    final HashMap<String, String> meta = new HashMap<>();
                    meta.put("macAddress", deviceName);
                    meta.put("sensorId", sensorId);
                    meta.put("assetId", assetId);
                    ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT =
                            new ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT(baselineIdL, ffttype, recordts, meta);
                    baselineFFT.setOtherProperties();
                    baselineFFTs.put(baselineFFT.getFftRecordTs(), baselineFFT);
                } catch (NumberFormatException nef) {
                    nef.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        closeDatabase();
        return baselineFFTs;
    }

    /**
     * Removes every baseline of the account, across all devices.
     */
    public synchronized void deleteAllBaselineFFTs(String account) {
        SQLiteDatabase database = openDatabase();
        database.delete("fft_baseline_table", "accountid = ?", new String[]{String.valueOf(account)});
        closeDatabase();
    }

    public synchronized void deleteAllBaselineFFTs(String account, String device) {
        SQLiteDatabase database = openDatabase();
        // String.valueOf turns a null argument into the text "null", so a null account or device
        // deletes only rows holding that literal text instead of failing.
        database.delete("fft_baseline_table", "accountid = ? AND deviceName = ?",
                new String[]{String.valueOf(account), String.valueOf(device)});
        closeDatabase();
    }

    /**
     * Deletes the baseline FFT with the given id for one account/device pair
     */
    public synchronized void deleteBaselineFFT(String device, String accountId, String baselineId) {
        // All three of device, baselineid and accountid must match for a row to be deleted.
        SQLiteDatabase database = openDatabase();
        database.delete("fft_baseline_table", "deviceName = ? AND baselineid = ? AND accountid = ?",
                new String[]{String.valueOf(device), String.valueOf(baselineId), String.valueOf(accountId)});
        closeDatabase();
    }

    public synchronized void insertBaselineFFT(ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT, String account) {
        SQLiteDatabase database = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", baselineFFT.getDevicename());
        values.put("baselineid", baselineFFT.getBaselineid());
        values.put("accountid", account );
        values.put("sensorid", baselineFFT.getSensorID());
        values.put("assetid", baselineFFT.getAssetID());
        // timestamp records when the row was stored; recordts carries the FFT record's own
        // timestamp used as the lookup key.
        values.put("timestamp", System.currentTimeMillis());
        values.put("recordts", baselineFFT.getFftRecordTs() );
        values.put("fftTypeId", baselineFFT.getFftTypeId());
        database.insert("fft_baseline_table", null, values);
        closeDatabase();
    }
}
