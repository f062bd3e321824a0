package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.AWS.TrendRecordComparator;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Every public method opens the database and pairs it with closeDatabase before returning.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * MAX over no matching rows still returns one row, holding NULL, which is read back here.
     * timeStamp stays 0 only when the cursor has no row at all.
     */
    public long getLastTimeStampFromBLE(String MAC, String tabletype){

        SQLiteDatabase db = openDatabase();
        String selectQuery = "";

        if (tabletype.equals("TRENDS"))
            selectQuery = "SELECT  Max(recordts) FROM trendtable where deviceName = ?";
        else if (tabletype.equals("ALARM_TRENDS"))
            selectQuery = "SELECT  Max(recordts) FROM alarmtrendtable where deviceName = ?";

        // When tabletype is neither "TRENDS" nor "ALARM_TRENDS", the query is empty and no
        // arguments are passed.
        Cursor cursor = db.rawQuery(selectQuery, selectQuery.isEmpty() ? null : new String[]{String.valueOf(MAC)});
        long timeStamp=0;

        if (cursor != null && cursor.moveToFirst())
        {
            timeStamp = cursor.getInt(0);
        }

        closeDatabase();
        if (cursor != null)
            cursor.close();

        return timeStamp;
    }

    private long getLastTimeStampFromAWS(String MAC, String accountid){

        SQLiteDatabase db = openDatabase();
        String selectQuery = "";

        selectQuery = "SELECT  Max(recordts) FROM trendtableaws where deviceName = ? AND accountid = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(MAC), String.valueOf(accountid)});
        long timeStamp=0;

        if (cursor != null && cursor.moveToFirst())
        {
            timeStamp = cursor.getInt(0);
        }

        closeDatabase();
        if (cursor != null)
            cursor.close();

        return timeStamp;
    }

    /**
     * Takes the later of the local device tables and the cached cloud table, so records already
     * held in either place are not fetched again. With no stored account id, the cloud lookup uses
     * "".
     */
    public long getLastTimeStamp(String MAC, String tabletype) {
        long blePrev =getLastTimeStampFromBLE(MAC, tabletype);
        // An empty account id matches only cloud rows stored under "".
        long awsPrev =getLastTimeStampFromAWS(MAC, KeyStoreController.getKeyStore().getString("accountID", ""));

        return Math.max(blePrev, awsPrev);
    }

    public List<TrendRecord> getAllTrends(String MAC, LEPacket packet, Long timestamp) {
        List<TrendRecord> allTrends = new ArrayList<TrendRecord>();

        TrendRecordComparator trendRecordComparator = new TrendRecordComparator();

        List<TrendRecord> temptrendsList = getAllTrendsByStep(MAC, packet, "TRENDS", 2000);
        List<TrendRecord> tempalarmList = getAllTrendsByStep(MAC, packet, "ALARM_TRENDS", 2000);
        allTrends.addAll(temptrendsList);
        allTrends.addAll(tempalarmList);
        Collections.sort(allTrends, trendRecordComparator);

        List<TrendRecord> prevList = new ArrayList<>();
        //iterate on sorted list and add all items from bottom to top until you find timestamp
        int i = allTrends.size();
        if (i>0) {
            i--;
            for (; i >= 0; i--) {
                TrendRecord tr = allTrends.get(i);
                // This walk from the newest end stops at the first record not newer than
                // timestamp. It returns every newer record only if the comparator sorts by
                // getTimestampDate ascending. timestamp is unboxed here, so it must not be null.
                if (tr.getTimestampDate().getTime() > timestamp) {
                    // Inserting at index 0 keeps prevList in the same ascending order as
                    // allTrends, which the binary search below depends on.
                    prevList.add(0, tr);
                } else {
                    break;
                }
            }
        }


        // Step 0 with a timestamp runs one unlimited query for cloud rows newer than timestamp.
        // count starts at 1 after the first row, so it never equals 0, lastId stays 0 and there is
        // no second pass.
        List<TrendRecord> awsTrends = getAllAWSTrendsByStep(MAC, packet, KeyStoreController.getKeyStore().getString("accountID", ""), timestamp, 0);
        int length = awsTrends.size();

        if (length > 0) {
            for (int it = 0; it < length; it++) {
                TrendRecord trendRecord = awsTrends.get(it);

                // binarySearch needs prevList sorted by this same comparator. A non-negative
                // result means the comparator already counts the record as present, so cloud
                // records that duplicate local ones are skipped.
                int res = Collections.binarySearch(prevList, trendRecord, trendRecordComparator);

                if (res < 0) {
                    //-res - 1 is here the place to insert
                    prevList.add(-res - 1, trendRecord);
                }

            }

        }


        return prevList;
    }

    public List<TrendRecord> getAllTrends(String MAC, LEPacket packet) {
        // Without a packet, the unit caps used for filtering cannot be set, so an empty list is
        // returned.
        if(packet==null){
            return new ArrayList<TrendRecord>();
        }
        List<TrendRecord> allTrends = new ArrayList<TrendRecord>();

        TrendRecordComparator trendRecordComparator = new TrendRecordComparator();

        List<TrendRecord> temptrendsList = getAllTrendsByStep(MAC, packet, "TRENDS", 2000);
        List<TrendRecord> tempalarmList = getAllTrendsByStep(MAC, packet, "ALARM_TRENDS", 2000);
        allTrends.addAll(temptrendsList);
        allTrends.addAll(tempalarmList);
        Collections.sort(allTrends, trendRecordComparator);

        // With a null timestamp, all cloud rows for this device and account are paged in 2000 at a
        // time and merged into the sorted local list.
        List<TrendRecord> awsTrends = getAllAWSTrendsByStep(MAC, packet, KeyStoreController.getKeyStore().getString("accountID", ""), null, 2000);
        Log.d("Threads.Debug","Will Sort: getAllAWSTrends");

        int length = awsTrends.size();
        if (length >0) {
            for (int it = 0; it < length; it++) {
                TrendRecord trendRecord = awsTrends.get(it);
                int res = Collections.binarySearch(allTrends, trendRecord, trendRecordComparator);
                if (res < 0) {
                    //-res - 1 is here the place to insert
                    allTrends.add(-res - 1, trendRecord);
                }
            }
        }
        Log.d("Threads.Debug","Did Sort: getAllAWSTrends");
        return allTrends;
    }


    /**
     * Reads the trend or alarm trend records of a device page by page.
     * @return List<TrendRecord>
     */
    private List<TrendRecord> getAllTrendsByStep(final String MAC, LEPacket packet, String tableType, int step) {
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(MAC);
        List<TrendRecord> trends = new ArrayList<TrendRecord>();

        String selectQuery = "";
        String tableName = "";
        // Any tableType other than "TRENDS" reads the alarm trend table.
        if (tableType.equals("TRENDS")) {
            tableName = "trendtable";
        } else {
            tableName = "alarmtrendtable";
        }
        String[] selectionArgs = new String[]{String.valueOf(MAC)};
        selectQuery = "SELECT  * FROM " + tableName + " WHERE deviceName = ?" + " order by id asc LIMIT " + step;
        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);


        int lastId = parseTrendsCursor(packet, step, isiAlertV3, cursor, trends);


        // Keyset paging: each pass reads at most step rows with id above the last full page's
        // final id, so the whole table is never loaded by one query. For example, with step 2000
        // and 4500 matching rows the passes read 2000, 2000 and 500 rows, and the short last page
        // returns 0, which ends the loop. With exactly 4000 rows, one extra empty query returns 0.
        while (lastId > 0) {
            selectQuery = "SELECT  * FROM " + tableName + " WHERE deviceName = ?" + " AND id > " + lastId + " order by id asc LIMIT " + step;
            cursor = db.rawQuery(selectQuery, selectionArgs);
            lastId = parseTrendsCursor(packet, step, isiAlertV3, cursor, trends);
        }
        closeDatabase();

        return trends;
    }

    /**
     * Fills trends from one page and always closes the cursor. Returns the id of the step-th row
     * when the page was full, otherwise 0. Column "recordts" becomes the record timestamp and
     * column "timestamp" becomes its current date.
     */
    private int parseTrendsCursor(LEPacket packet,int step, boolean isiAlertV3, Cursor cursor, List<TrendRecord> trends) {
        TrendRecord trendRecord;
        int lastId = 0;
        int count = 0;
        int vrmsX;
        int vrmsY;
        int vrmsZ;
        int kurtX;
        int kurtY;
        int kurtZ;
        int temperature;
        int runtime;
        int timestamp;
        long currentDate;

        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once per page, not once per row.
            int idTimeStamp = cursor.getColumnIndex("recordts");
            int idRuntime = cursor.getColumnIndex("runtime");
            int idRecordDate = cursor.getColumnIndex("timestamp");
            int idVrmsX = cursor.getColumnIndex("xrms");
            int idVrmsY = cursor.getColumnIndex("yrms");
            int idVrmsZ = cursor.getColumnIndex("zrms");
            int idKurtosisX = cursor.getColumnIndex("xqrms");
            int idKurtosisY = cursor.getColumnIndex("yqrms");
            int idKurtosisZ = cursor.getColumnIndex("zqrms");
            int idTemperature = cursor.getColumnIndex("temperature");

            /**
             * filter VRMS values using the appropriate max VRMS i.e for XY and for Z
             */

            UnitsManager unitsManager= new UnitsManager();
            unitsManager.setPacket(packet);
            double maxVrmsCounts= unitsManager.getMAX_VRMS_XY_COUNTS();
            double maxVrmsZcounts= unitsManager.getMAX_VRMS_Z_COUNTS();
            //for kurt

            double kurtMax = 30300;

            boolean exists = true;


            do {

                timestamp = cursor.getInt(idTimeStamp);
                runtime = cursor.getInt(idRuntime);
                currentDate = cursor.getLong(idRecordDate);

                vrmsX = cursor.getInt(idVrmsX);
                vrmsY = cursor.getInt(idVrmsY);
                vrmsZ = cursor.getInt(idVrmsZ);
                kurtX = cursor.getInt(idKurtosisX);
                kurtY = cursor.getInt(idKurtosisY);
                kurtZ = cursor.getInt(idKurtosisZ);
                temperature = cursor.getInt(idTemperature);

                // a full page was read: remember the id of its last record
                count++;
                // lastId counts every row read, including rows later dropped by the cap filter, so
                // paging follows the table's ids and not the number of records kept.
                if(count==step){
                    lastId = cursor.getInt(cursor.getColumnIndex("id"));
                }


                // A row is dropped when any axis exceeds its cap. X and Y share the XY cap, and Z
                // has its own. Caps here are in raw counts, unlike the IPS caps used for cloud
                // rows.
                exists = vrmsX <= maxVrmsCounts && vrmsY <= maxVrmsCounts && vrmsZ <= maxVrmsZcounts
                        && kurtX <= kurtMax && kurtY <= kurtMax && kurtZ <= kurtMax;

                if (exists) {
                    if(isiAlertV3){
                        trendRecord = new TrendRecordV3();
                    }else{
                        trendRecord = new TrendRecord();
                    }

                    trendRecord.setVrmsX(vrmsX);
                    trendRecord.setVrmsY(vrmsY);
                    trendRecord.setVrmsZ(vrmsZ);
                    trendRecord.setKurtosisX(kurtX);
                    trendRecord.setKurtosisY(kurtY);
                    trendRecord.setKurtosisZ(kurtZ);
                    trendRecord.setTemperature(temperature);
                    trendRecord.setTimestamp(timestamp);
                    trendRecord.setRuntime(runtime);
                    trendRecord.setCurrentDate(new Date(currentDate));

                    // Adding record to list
                    trends.add(trendRecord);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
        return lastId;
    }

    public void insertTrendRecordsFromAWS(List<iAlertTrendRecord> trendRecords, String accountID, String deviceName) {
        // A null account id or null list writes nothing and never opens the database.
        if(accountID!=null&&trendRecords!=null) {
            SQLiteDatabase db = openDatabase();

            int recordsNumber = trendRecords.size();
            TrendRecord trendRecord;
            String query = "INSERT INTO trendtableaws VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            SQLiteStatement statement = db.compileStatement(query);
            // All rows go into one transaction, so a large cloud batch is written with one commit
            // instead of one per row.
            db.beginTransaction();

            for (int i = 0; i < recordsNumber; i++) {
                // Every element must actually be a TrendRecord, or this cast throws.
                trendRecord = (TrendRecord) trendRecords.get(i);

                long timestampdate = trendRecord.getTimestampDate().getTime();
                long currentDate = trendRecord.getCurrentDate().getTime();

                // clearBindings leaves parameters 1, 5 and 6 unbound, and SQLite stores unbound
                // parameters as NULL.
                statement.clearBindings();
                statement.bindString(2, accountID);
                statement.bindString(3, deviceName);
                statement.bindLong(4, currentDate);
                //no binding 5,6
                statement.bindLong(7, timestampdate);
                statement.bindDouble(8, trendRecord.getVrmsXInIPS());
                statement.bindDouble(9, trendRecord.getVrmsYInIPS());
                statement.bindDouble(10, trendRecord.getVrmsZInIPS());
                statement.bindDouble(11, trendRecord.getKurtosisXInIPS());
                statement.bindDouble(12, trendRecord.getKurtosisYInIPS());
                statement.bindDouble(13, trendRecord.getKurtosisZInIPS());
                statement.bindLong(14, trendRecord.getTemperature());

                statement.execute();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            closeDatabase();
        }

    }

    /**
     * Reads the cloud timestamp column with getLong, unlike the recordts lookups, which read it
     * with getInt.
     */
    public synchronized long getLastAWSTimeStamp(String MAC, String accountID){
        SQLiteDatabase db = openDatabase();

        String selectQuery = "SELECT  Max(timestampdate) FROM trendtableaws WHERE deviceName = ? AND accountid = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(MAC), String.valueOf(accountID)});
        long timestampDate=0L;

        if (cursor != null && cursor.moveToFirst())
        {
            timestampDate = cursor.getLong(0);
        }
        closeDatabase();
        if(cursor!=null) {
            cursor.close();
        }

        return timestampDate;

    }

    private List<TrendRecord> getAllAWSTrendsByStep(String MAC, LEPacket packet, String accountid, Long timestamp, int step) {
        Log.d("Threads.Debug","Will: getAllAWSTrends");
        boolean isiAlertV3 = ScanScreenHelper.isiAlertV3(MAC);
        List<TrendRecord> trends = new ArrayList<TrendRecord>();

        String[] selectionArgs = new String[]{String.valueOf(MAC), String.valueOf(accountid)};
        String selectQuery = "";
        // With no timestamp, rows are paged by id with LIMIT step. With a timestamp, the query has
        // no LIMIT and no id bound, so only step 0 guarantees a single pass.
        if(timestamp==null)
            selectQuery = "SELECT  * FROM trendtableaws WHERE deviceName = ?" + " AND accountid = ?" + " order by id asc LIMIT " + step;
        else
            selectQuery = "SELECT  * FROM trendtableaws WHERE deviceName = ?" + " AND timestampdate > " + timestamp +" AND accountid = ?";
        SQLiteDatabase db = openDatabase();

        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        int lastId = parseAWSTrendsCursor(packet, step, isiAlertV3, cursor, trends);


        while (lastId > 0) {
            if(timestamp==null)
                selectQuery = "SELECT  * FROM trendtableaws WHERE deviceName = ?" + " AND accountid = ?" + " AND id > " + lastId + " order by id asc LIMIT " + step;
            else
                selectQuery = "SELECT  * FROM trendtableaws WHERE deviceName = ?" + " AND timestampdate > " + timestamp +" AND accountid = ?";
            cursor = db.rawQuery(selectQuery, selectionArgs);
            lastId = parseAWSTrendsCursor(packet,step, isiAlertV3, cursor, trends);
        }
        closeDatabase();
        Log.d("Threads.Debug","Did: getAllAWSTrends");
        return trends;
    }

    /**
     * This will populate the trends array with values
     * @return int id of the last record when a full page of step records was read, otherwise 0
     */
    private int parseAWSTrendsCursor(final LEPacket packet,int step, boolean isiAlertV3, Cursor cursor, List<TrendRecord> trends) {
        TrendRecord trendRecord;
        int lastId = 0;
        int count = 0;

        long timestampDate;
        long timestamp;
        double vrmsX;
        double vrmsY;
        double vrmsZ;
        double kurtX;
        double kurtY;
        double kurtZ;
        int temperature;
        boolean exists;

        if (cursor != null && cursor.moveToFirst()) {
            int idTimeStamp = cursor.getColumnIndex("timestamp");
            int idTimeStampDate = cursor.getColumnIndex("timestampdate");
            int idVrmsX = cursor.getColumnIndex("xrms");
            int idVrmsY = cursor.getColumnIndex("yrms");
            int idVrmsZ = cursor.getColumnIndex("zrms");
            int idKurtosisX = cursor.getColumnIndex("xqrms");
            int idKurtosisY = cursor.getColumnIndex("yqrms");
            int idKurtosisZ = cursor.getColumnIndex("zqrms");
            int idTemperature = cursor.getColumnIndex("temperature");

            /**
             * filter VRMS values using the appropriate max VRMS i.e for XY and for Z
             */
            UnitsManager unitsManager= new UnitsManager();
            unitsManager.setPacket(packet);
            double maxVrmsXYIPS= unitsManager.getMAX_VRMS_XY_IPS();
            double  maxVrmsZIPS= unitsManager.getMAX_VRMS_Z_IPS();

            //for kurt
            double kurtMax = 300;
            do
            {
                timestamp = cursor.getLong(idTimeStamp);
                timestampDate = cursor.getLong(idTimeStampDate);
                vrmsX = cursor.getFloat(idVrmsX);
                vrmsY = cursor.getFloat(idVrmsY);
                vrmsZ = cursor.getFloat(idVrmsZ);
                kurtX = cursor.getFloat(idKurtosisX);
                kurtY = cursor.getFloat(idKurtosisY);
                kurtZ = cursor.getFloat(idKurtosisZ);
                temperature = cursor.getInt(idTemperature);

                // a full page was read: remember the id of its last record
                count++;
                if(count==step){
                    lastId = cursor.getInt(cursor.getColumnIndex("id"));
                }


                // The same cap filter as for device rows, but in IPS units, with a kurtosis cap of
                // 300.
                exists = vrmsX <= maxVrmsXYIPS && vrmsY <= maxVrmsXYIPS && vrmsZ <= maxVrmsZIPS
                        && kurtX <= kurtMax && kurtY <= kurtMax && kurtZ <= kurtMax;

                if (exists)
                {
                    if(isiAlertV3){
                    trendRecord = new TrendRecordV3();
                    }else{
                        trendRecord = new TrendRecord();
                    }

                    trendRecord.setVrmsXInIPS(vrmsX);
                    trendRecord.setVrmsYInIPS(vrmsY);
                    trendRecord.setVrmsZInIPS(vrmsZ);
                    trendRecord.setKurtosisXInIPS(kurtX);
                    trendRecord.setKurtosisYInIPS(kurtY);
                    trendRecord.setKurtosisZInIPS(kurtZ);
                    trendRecord.setTemperature(temperature);
                    trendRecord.setCurrentDate(new Date(timestamp));
                    trendRecord.setTimestampDate(timestampDate);

                    trends.add(trendRecord);
                }
            } while (cursor.moveToNext());

        }

        if (cursor != null)
            cursor.close();

        return lastId;
    }

    public void insertPressureTrendRecords(ArrayList<PressureTrendRecord> pressureTrendRecords, String table_type, String MAC)
    {
            if (pressureTrendRecords != null && MAC != null)
            {
                // Read before this method opens the database, because the lookup opens and closes
                // it on its own. Only records newer than the latest stored one are inserted. For
                // example, if the last stored value is 1200 and the batch holds 1100 and 1250,
                // only 1250 is written.
                long lastTimeStamp = getLastPressureTimeStamp(MAC, table_type);
                SQLiteDatabase db = openDatabase();

                PressureTrendRecord pressureTrendRecord;
                String query = "";
                if (table_type.equals("TRENDS"))
                {
                    query = "INSERT INTO pressure_trendtable VALUES (?,?,?,?,?,?,?);";
                }
                else if (table_type.equals("ALARM_TRENDS"))
                {
                    query = "INSERT INTO pressure_alarmtrendtable VALUES (?,?,?,?,?,?,?);";
                }
                SQLiteStatement statement = db.compileStatement(query);

                db.beginTransaction();

                for (int i = 0; i < pressureTrendRecords.size(); i++)
                {
                    pressureTrendRecord = (PressureTrendRecord) pressureTrendRecords.get(i);

                    if(pressureTrendRecord.getTimestamp() > lastTimeStamp) {
                        statement.clearBindings();
                        statement.bindString(2, MAC);
                        statement.bindLong(3, pressureTrendRecord.getCurrentDate().getTime());
                        statement.bindLong(4, pressureTrendRecord.getRuntime());
                        statement.bindLong(5, pressureTrendRecord.getTimestamp());
                        statement.bindDouble(6, pressureTrendRecord.getPressure());
                        statement.bindDouble(7, pressureTrendRecord.getTemperature());

                        statement.execute();
                    }
                }

                db.setTransactionSuccessful();
                db.endTransaction();
                closeDatabase();
            }
    }

    public long getLastPressureTimeStamp(String MAC, String table_type)
    {
        SQLiteDatabase db = openDatabase();

        String selectQuery = "";
        if (table_type.equals("TRENDS"))
            selectQuery  = "SELECT  Max(recordts) FROM pressure_trendtable where deviceName = ?";
        else if (table_type.equals("ALARM_TRENDS"))
            selectQuery  = "SELECT  Max(recordts) FROM pressure_alarmtrendtable where deviceName = ?";

        Cursor cursor = db.rawQuery(selectQuery, selectQuery.isEmpty() ? null : new String[]{String.valueOf(MAC)});
        long timeStamp=0;

        if (cursor != null && cursor.moveToFirst())
        {
            timeStamp = cursor.getInt(0);
        }

        closeDatabase();
        if (cursor != null)
            cursor.close();

        return timeStamp;
    }

    public int deleteReportRecords(String deviceName){
        // A null device name deletes nothing and returns 0 without opening the database. Otherwise
        // the result is the number of report rows removed.
        if(deviceName==null){
            return 0;
        }
        SQLiteDatabase db = openDatabase();

        String table = "reports";
        String whereClause = "deviceName = ?";
        String[] whereArgs = new String[]{deviceName};

        int del_count = db.delete(table, whereClause, whereArgs);
        closeDatabase();
        return del_count;
    }


    public void insertReportRecords(ArrayList<ReportRecord> reportRecords, String MAC)
    {
        if (reportRecords != null && MAC != null)
        {
            // Same newer-than-last rule as for pressure records, so re-sending an overlapping
            // batch adds no duplicate reports.
            long lastTimeStamp = getLastReportTimestamp(MAC);

            SQLiteDatabase db = openDatabase();

            ReportRecord reportRecord;
            String query = "INSERT INTO reports VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            SQLiteStatement statement = db.compileStatement(query);
            db.beginTransaction();

            for (int i = 0; i < reportRecords.size(); i++)
            {
                reportRecord = reportRecords.get(i);

                if(reportRecord.getTimestamp() > lastTimeStamp) {

                    statement.clearBindings();

                    statement.bindString(2, MAC);
                    statement.bindLong(3, reportRecord.getCurrentDate().getTime());
                    statement.bindLong(4, reportRecord.getRuntime());
                    statement.bindLong(5, reportRecord.getTimestamp());

                    //vrmx x
                    statement.bindLong(6, reportRecord.getVrmsX().getMax());
                    statement.bindLong(7, reportRecord.getVrmsX().getAvg());
                    statement.bindLong(8, reportRecord.getVrmsX().getMin());

                    //vrms y
                    statement.bindLong(9, reportRecord.getVrmsY().getMax());
                    statement.bindLong(10, reportRecord.getVrmsY().getAvg());
                    statement.bindLong(11, reportRecord.getVrmsY().getMin());

                    //vrms z
                    statement.bindLong(12, reportRecord.getVrmsZ().getMax());
                    statement.bindLong(13, reportRecord.getVrmsZ().getAvg());
                    statement.bindLong(14, reportRecord.getVrmsZ().getMin());

                    //temperature
                    statement.bindLong(15, reportRecord.getTemperature().getMax());
                    statement.bindLong(16, reportRecord.getTemperature().getAvg());
                    statement.bindLong(17, reportRecord.getTemperature().getMin());

                    //kurt x
                    statement.bindLong(18, reportRecord.getKurtosisX().getMax());
                    statement.bindLong(19, reportRecord.getKurtosisX().getAvg());
                    statement.bindLong(20, reportRecord.getKurtosisX().getMin());

                    //kurt y
                    statement.bindLong(21, reportRecord.getKurtosisY().getMax());
                    statement.bindLong(22, reportRecord.getKurtosisY().getAvg());
                    statement.bindLong(23, reportRecord.getKurtosisY().getMin());

                    //kurt z
                    statement.bindLong(24, reportRecord.getKurtosisZ().getMax());
                    statement.bindLong(25, reportRecord.getKurtosisZ().getAvg());
                    statement.bindLong(26, reportRecord.getKurtosisZ().getMin());
                    // A failing row is logged and skipped. The transaction is still marked
                    // successful, so the other rows are committed.
                    try
                    {
                        statement.execute();
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            closeDatabase();
        }
    }

    private long getLastReportTimestamp(String MAC)
    {

        SQLiteDatabase db = openDatabase();

        String selectQuery = "SELECT  Max(recordts) FROM reports where deviceName = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(MAC)});

        long timeStamp=0;

        if (cursor != null && cursor.moveToFirst())
        {
            timeStamp = cursor.getInt(0);
        }

        // Here the cursor is closed before the database, the reverse of the order in the other
        // lookups.
        if (cursor != null)
            cursor.close();

        closeDatabase();

        return timeStamp;
    }


}
