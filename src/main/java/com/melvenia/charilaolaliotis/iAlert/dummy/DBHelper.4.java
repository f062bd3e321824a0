package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ObjectBox;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.routes.PressureRouteDeviceSummary;
import com.melvenia.iAlert.routes.RecurrenceFrequency;
import com.melvenia.iAlert.routes.Route;
import com.melvenia.iAlert.routes.RouteDeviceSummary;
import com.melvenia.iAlert.routes.RouteResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {



    /**
     * Inserts every pressure trend record for one device in a single transaction.
     */
    public synchronized void insertRoutePressureTrendRecords(String routeID, String resultId, ArrayList<PressureTrendRecord> trendRecords, String iAlertID)
    {

        // Any null argument makes the call a silent no-op. An empty list still opens the database
        // and commits an empty transaction.
        if ((routeID != null) && (resultId != null) && (iAlertID != null) && (trendRecords != null)) {
            SQLiteDatabase db = openDatabase();

            // Nine placeholders match the nine table columns; the first is never bound and so is
            // inserted as NULL.
            SQLiteStatement statement = db.compileStatement("INSERT INTO route_pressure_trendtable_unique VALUES (?,?,?,?,?,?,?,?,?);");

            // All rows of the batch commit together; ending the transaction without
            // setTransactionSuccessful rolls every row back.
            db.beginTransaction();

            for (int i = 0; i < trendRecords.size(); i++) {
                PressureTrendRecord trendRecord = trendRecords.get(i);

                // The first column is left unbound
                statement.clearBindings();
                statement.bindString(2, routeID);
                statement.bindString(3, resultId);
                statement.bindString(4, iAlertID);
                statement.bindLong(5, trendRecord.getCurrentDate().getTime());
                // The runtime passes through intValue, so any fractional part is dropped before
                // storage.
                statement.bindLong(6, trendRecord.getRuntime().intValue());
                statement.bindLong(7, trendRecord.getTimestamp());
                statement.bindDouble(8, trendRecord.getPressure());
                statement.bindDouble(9, trendRecord.getTemperature());
                statement.execute();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            closeDatabase();
        }
    }

    public ArrayList<PressureTrendRecord> getAllRoutePressureSensorTrends(boolean unique, String resultId, String iAlertID) {

        // The unique flag only picks the table. The inserter writes to the unique table, and
        // createRouteDeviceSummary reads with unique set to true, so both go through the same
        // table.
        String deviceName = unique ? "route_pressure_trendtable_unique" : "route_pressure_trendtable";

        ArrayList<PressureTrendRecord> trendRecords = new ArrayList<>();
        // Rows come back in ascending recordts order, so callers receive the trend oldest-first as
        // sorted by that column.
        String selectQuery = "SELECT  * FROM " + deviceName + " WHERE resultid = ? AND deviceName = ? order by recordts asc";

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(resultId), String.valueOf(iAlertID) });

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                PressureTrendRecord trendRecord = new PressureTrendRecord();

                int recordTs = cursor.getInt(cursor.getColumnIndex("recordts"));
                int runtime = cursor.getInt(cursor.getColumnIndex("runtime"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

                double pressure = cursor.getDouble(cursor.getColumnIndex("pressure"));
                double temperature = cursor.getDouble(cursor.getColumnIndex("temperature"));

                trendRecord.setPressure(pressure);
                trendRecord.setTemperature(temperature);
                trendRecord.setTimestamp(recordTs);
                trendRecord.setRuntime(runtime);
                trendRecord.setCurrentDate(new Date(timestamp));

                trendRecords.add(trendRecord);

            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            cursor.close();
        }

        closeDatabase();

        return trendRecords;
    }

    public synchronized void deleteRouteDeviceSummary(String resultId, String iAlertId)
    {
        if ((resultId != null) && (iAlertId != null))
        {
            SQLiteDatabase db = openDatabase();

            db.delete("routedevicesummariestable", "resultid = ? AND ialertid = ?", new String[] { resultId, iAlertId });

            closeDatabase();
        }
    }

    /**
     * Writes or replaces one device summary row for a route result.
     */
    public synchronized void updateRouteDeviceSummary(String routeId, String resultId, RouteDeviceSummary routeDeviceSummary)
    {
        if ((routeId != null) && (resultId != null) && (routeDeviceSummary != null))
        {
            SQLiteDatabase db = openDatabase();

            ContentValues contentValues = new ContentValues();

            ITTPeripheral.SensorType sensorType = routeDeviceSummary.getSensorType();

            contentValues.put("routeid", routeId);
            contentValues.put("resultid", resultId);

            contentValues.put("ialertid", routeDeviceSummary.getiAlertID());
            contentValues.put("tag", routeDeviceSummary.getiAlertTag());
            contentValues.put("serialnumber", routeDeviceSummary.getiAlertSerialNumber());
            contentValues.put("serverserialnumber", routeDeviceSummary.getServerSerialNumber());
            contentValues.put("equipmenttype", routeDeviceSummary.getiAlertEquipmentType());
            contentValues.put("motorrpm", routeDeviceSummary.getiAlertRPM());
            contentValues.put("motorhp", routeDeviceSummary.getiAlertHP());

            // Save date as a long
            if (routeDeviceSummary.getLastTrendDate() != null)
            {
                contentValues.put("lasttrenddate", routeDeviceSummary.getLastTrendDate().getTime());
            }
            else
            {
                // Zero stands for "no date". The reader turns 0 back into null, so a real date at
                // the epoch would also come back as null.
                contentValues.put("lasttrenddate",  0);
            }

            // FFT date and vibration thresholds are written only for iAlert2 or Unknown. For a
            // pressure sensor these columns are left out, so an update keeps whatever the row
            // already held and an insert gets the column defaults.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {

                if (routeDeviceSummary.getLastFFTDate() != null) {
                    // Save date as a long
                    contentValues.put("lastfftdate", routeDeviceSummary.getLastFFTDate().getTime());
                } else {
                    contentValues.put("lastfftdate", 0);
                }

                contentValues.put("vrmsxalarm", routeDeviceSummary.getVrmsXAlarm());
                contentValues.put("vrmsyalarm", routeDeviceSummary.getVrmsYAlarm());
                contentValues.put("vrmszalarm", routeDeviceSummary.getVrmsZAlarm());
                contentValues.put("tempalarm", routeDeviceSummary.getTempAlarm());

                contentValues.put("vrmsxwarn", routeDeviceSummary.getVrmsXWarn());
                contentValues.put("vrmsywarn", routeDeviceSummary.getVrmsYWarn());
                contentValues.put("vrmszwarn", routeDeviceSummary.getVrmsZWarn());
                contentValues.put("tempwarn", routeDeviceSummary.getTempWarn());
            }

            // Enums are stored by ordinal. Reordering or inserting constants in these enums
            // reinterprets every saved row.
            contentValues.put("checkedstatus", routeDeviceSummary.getCheckedStatus().ordinal());
            contentValues.put("downloadaction", routeDeviceSummary.getDownloadAction().ordinal());
            contentValues.put("downloadactiontaken", routeDeviceSummary.getDownloadActionTaken().ordinal());

            contentValues.put("sensorType", routeDeviceSummary.getSensorType().ordinal());

            if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) && routeDeviceSummary.getAdvertisingPacket() != null)
            {
                byte[] advPacket = routeDeviceSummary.getAdvertisingPacket().getAdvertisingPacketData();
                contentValues.put("advpacketbytearray", advPacket);
            }

            // The cast assumes every summary whose type is PressureSensor is a
            // PressureRouteDeviceSummary; any other subclass with that type throws
            // ClassCastException here. createRouteDeviceSummary builds that subclass for pressure
            // rows so that read-back values keep this true.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal() && ((PressureRouteDeviceSummary) routeDeviceSummary).getPressureAdvertisingPacket() != null)
            {
                byte[] advPacket = ((PressureRouteDeviceSummary) routeDeviceSummary).getPressureAdvertisingPacket().getAdvertisingPacketData();
                contentValues.put("advpacketbytearray", advPacket);
            }

            // Update-then-insert acts as an upsert keyed on result ID plus the summary's own
            // iAlert ID. routeId is written but never used to find the row. The same pair is the
            // key used by deleteRouteDeviceSummary.
            int rowsAffected = db.update("routedevicesummariestable", contentValues, "resultid = ? AND ialertid = ?", new String[] { resultId, String.valueOf(routeDeviceSummary.getiAlertID()) });

            if (rowsAffected == 0)
            {
                db.insert("routedevicesummariestable", null, contentValues);
            }

            closeDatabase();
        }
    }

    public ArrayList<RouteDeviceSummary> getRouteDeviceSummaries(String resultId)
    {
        // A null result ID gives null, while a valid ID with no rows gives an empty list.
        if (resultId == null) {
            return null;
        }

        String selectQuery = "SELECT  * FROM routedevicesummariestable WHERE resultid = ?";

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { resultId });
        ArrayList<RouteDeviceSummary> routeDeviceSummaries = new ArrayList<>();

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                // Each row triggers further queries for thresholds, FFT, TWF and trends while this
                // cursor is still open.
                RouteDeviceSummary deviceSummary = createRouteDeviceSummary(cursor, resultId);
                routeDeviceSummaries.add(deviceSummary);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return routeDeviceSummaries;
    }

    /**
     * Builds one summary from the cursor's current row; the cursor must already be positioned on a
     * row of routedevicesummariestable.
     */
    public RouteDeviceSummary createRouteDeviceSummary(Cursor cursor, String resultID)
    {
        String ialertID = cursor.getString(cursor.getColumnIndex("ialertid"));
        RouteDeviceSummary deviceSummary = RouteDeviceSummary.generateRouteDeviceSummary(ialertID);

        ITTPeripheral.SensorType sensorType = deviceSummary.getSensorType();

        // generateRouteDeviceSummary settles the type from the ID alone; only when it gives
        // Unknown is the stored sensorType column consulted. A stored iAlert2 changes the type on
        // the same object, but a stored PressureSensor needs a new PressureRouteDeviceSummary so
        // the later casts succeed. Any other stored value leaves the type Unknown, which every
        // branch below treats like iAlert2.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {

            // The stored ordinal indexes values() directly, so reordering SensorType changes the
            // meaning of existing rows and a value past the end throws
            // ArrayIndexOutOfBoundsException.
            ITTPeripheral.SensorType sensorTypeTest = ITTPeripheral.SensorType.values()[cursor.getInt(cursor.getColumnIndex("sensorType"))];

            if (sensorTypeTest.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

                deviceSummary.setSensorType(sensorTypeTest);
                sensorType = sensorTypeTest;
            }

            if (sensorTypeTest.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

                deviceSummary = new PressureRouteDeviceSummary(ialertID);
                sensorType = sensorTypeTest;
            }
        }

        deviceSummary.setiAlertTag(cursor.getString(cursor.getColumnIndex("tag")));
        deviceSummary.setiAlertSerialNumber(cursor.getString(cursor.getColumnIndex("serialnumber")));
        deviceSummary.setServerSerialNumber(cursor.getString(cursor.getColumnIndex("serverserialnumber")));
        deviceSummary.setiAlertEquipmentType(cursor.getString(cursor.getColumnIndex("equipmenttype")));
        deviceSummary.setiAlertRPM(cursor.getString(cursor.getColumnIndex("motorrpm")));
        deviceSummary.setiAlertHP(cursor.getString(cursor.getColumnIndex("motorhp")));

        // Convert timestamp back into a Date object
        if (cursor.getLong(cursor.getColumnIndex("lasttrenddate")) != 0) {
            deviceSummary.setLastTrendDate(new Date(cursor.getLong(cursor.getColumnIndex("lasttrenddate"))));
        } else {
            deviceSummary.setLastTrendDate(null);
        }

        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal() ) {

            // Convert timestamp back into a Date object
            if (cursor.getLong(cursor.getColumnIndex("lastfftdate")) != 0) {
                deviceSummary.setLastFFTDate(new Date(cursor.getLong(cursor.getColumnIndex("lastfftdate"))));
            } else {
                deviceSummary.setLastFFTDate(null);
            }

            deviceSummary.setVrmsXAlarm(cursor.getString(cursor.getColumnIndex("vrmsxalarm")));
            deviceSummary.setVrmsYAlarm(cursor.getString(cursor.getColumnIndex("vrmsyalarm")));
            deviceSummary.setVrmsZAlarm(cursor.getString(cursor.getColumnIndex("vrmszalarm")));
            deviceSummary.setTempAlarm(cursor.getString(cursor.getColumnIndex("tempalarm")));

            deviceSummary.setVrmsXWarn(cursor.getString(cursor.getColumnIndex("vrmsxwarn")));
            deviceSummary.setVrmsYWarn(cursor.getString(cursor.getColumnIndex("vrmsywarn")));
            deviceSummary.setVrmsZWarn(cursor.getString(cursor.getColumnIndex("vrmszwarn")));
            deviceSummary.setTempWarn(cursor.getString(cursor.getColumnIndex("tempwarn")));
        }

        deviceSummary.setCheckedStatus(RouteDeviceSummary.ITTRouteCheckedStatus.values()[cursor.getInt(cursor.getColumnIndex("checkedstatus"))]);
        deviceSummary.setDownloadAction(RouteDeviceSummary.ITTRouteDownloadAction.values()[cursor.getInt(cursor.getColumnIndex("downloadaction"))]);
        deviceSummary.setDownloadActionTaken(RouteDeviceSummary.ITTRouteDownloadAction.values()[cursor.getInt(cursor.getColumnIndex("downloadactiontaken"))]);

        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal() ) {

            AdvertisingPacket advPacket = null;

            byte[] advPacketByteArray = cursor.getBlob(cursor.getColumnIndex("advpacketbytearray"));

            if (advPacketByteArray != null)
            {
                // A device address is looked up only when a stored packet exists; without one the
                // packet stays null and is still passed to the threshold and trend lookups.
                String devAddress = getDevAddress(ialertID);
                advPacket = new AdvertisingPacket(ialertID, devAddress, advPacketByteArray);
            }

            deviceSummary.setAdvertisingPacket(advPacket);

            deviceSummary.setThresholdHigh(getRouteThresolHigh(resultID, ialertID, advPacket));

            deviceSummary.setThresholdLow(getRouteThresoldLow(resultID, ialertID, advPacket));

            FFTRecord routeFFTRecord = getRouteFFT(resultID, ialertID);
            deviceSummary.setFftRecord(routeFFTRecord);

            deviceSummary.setTwfRecord(getRouteTWF(resultID, ialertID, routeFFTRecord));

            ArrayList<TrendRecord> routeTrends = getAllRouteTrends(true, resultID, ialertID, advPacket);

            // An empty trend list is stored as null, so callers test for null, not emptiness.
            if (!routeTrends.isEmpty()) {
                deviceSummary.setTrends(routeTrends);
            } else {
                deviceSummary.setTrends(null);
            }
        }

        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal())
        {
            // The pressure packet's address comes from the currently scanned peripheral. If that
            // device is not in the scan list the packet is built with a null address.
            ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(ialertID);

            byte[] advPacketByteArray = cursor.getBlob(cursor.getColumnIndex("advpacketbytearray"));
            String deviceAddress = null;

            if (advPacketByteArray != null)
            {
                if (peripheral != null) {
                    deviceAddress = peripheral.getPacket().getiAlertAddress();
                }

                PressureAdvertisingPacket pressureAdvertisingPacket = new PressureAdvertisingPacket(ialertID, deviceAddress, advPacketByteArray);
                ((PressureRouteDeviceSummary) deviceSummary).setPressureAdvertisingPacket(pressureAdvertisingPacket);
            }
            else
            {
                ((PressureRouteDeviceSummary) deviceSummary).setPressureAdvertisingPacket(null);
            }

            ((PressureRouteDeviceSummary) deviceSummary).setThresholds(getRoutePressureSensorThresholds(resultID, ialertID));

            ArrayList<PressureTrendRecord> routeTrends = getAllRoutePressureSensorTrends(true, resultID, ialertID);

            // An empty list becomes null here too.
            if (!routeTrends.isEmpty()) {
                ((PressureRouteDeviceSummary) deviceSummary).setPressureTrends(routeTrends);
            } else {
                ((PressureRouteDeviceSummary) deviceSummary).setPressureTrends(null);
            }

        }

        return deviceSummary;
    }

   public synchronized void updateRouteResult(String routeID, RouteResult routeResult)
    {
        if ((routeID != null) && (routeResult != null)) {

            String resultID = routeResult.getResultID();

            SQLiteDatabase db = openDatabase();

            ContentValues contentValues = new ContentValues();

            contentValues.put("routeid", routeID);
            contentValues.put("resultid", resultID);

            // Save date as a long
            contentValues.put("startdate", routeResult.getStartDate().getTime());

            // Save date as a long 
            if (routeResult.getEndDate() != null) {
                contentValues.put("enddate", routeResult.getEndDate().getTime());
            } else {
                contentValues.put("enddate", 0);
            }

            // Duration is narrowed to float, so about seven significant digits survive. For
            // example, 0.1 reads back as 0.10000000149011612.
            contentValues.put("duration", (float) routeResult.getDuration().doubleValue());

            // Store the list as a JSON string
            contentValues.put("ialertids", new Gson().toJson(routeResult.getUnitIDs()));

            // Upsert keyed only on result ID; routeID is stored but is not part of the match.
            int rowsAffected = db.update("routeresulttable", contentValues, "resultid = ?", new String[] { String.valueOf(resultID) });

            if (rowsAffected == 0) {
                db.insert("routeresulttable", null, contentValues);
            }

            closeDatabase();
        }
    }

    public RouteResult getRouteResult(String routeID, String resultID) {

        if ((routeID != null) && (resultID != null)) {

            RouteResult routeResult = null;
            String selectQuery = "SELECT  * FROM routeresulttable WHERE resultid = ?";

            SQLiteDatabase db = openDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[] { resultID });

            // looping through all rows, the last one is kept
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    routeResult = createRouteResult(cursor);
                }
                while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            return routeResult;
        } else {
            return null;
        }
    }


    /**
     * Builds a route result from the current row and attaches device summaries from both SQLite
     * and ObjectBox.
     */
    public RouteResult createRouteResult(Cursor cursor) {

        RouteResult routeResult = new RouteResult();

        String resultID = cursor.getString(cursor.getColumnIndex("resultid"));
        routeResult.setResultID(resultID);

        // Convert timestamp back into a Date object 
        routeResult.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("startdate"))));

        // Convert timestamp back into a Date object
        if (cursor.getLong(cursor.getColumnIndex("enddate")) != 0) {
            routeResult.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("enddate"))));
        } else {
            routeResult.setEndDate(null);
        }

        routeResult.setDuration((double) cursor.getFloat(cursor.getColumnIndex("duration")));

        String result = cursor.getString(cursor.getColumnIndex("ialertids"));
        String[] ialertIDs = new Gson().fromJson(result, String[].class);

        routeResult.setUnitIDs(new ArrayList<String>(Arrays.asList(ialertIDs)));


        // The SQLite summaries come first, followed by the ones held in ObjectBox. addAll needs
        // the mutable ArrayList returned by getRouteDeviceSummaries.
        ArrayList<RouteDeviceSummary> iAlert1OhsDeviceSummaries = getRouteDeviceSummaries(resultID);

        iAlert1OhsDeviceSummaries.addAll(ObjectBox.getIAlert3RouteDeviceSummaries(resultID));
        iAlert1OhsDeviceSummaries.addAll(ObjectBox.getIAlert3OHSRouteDeviceSummaries(resultID));
        routeResult.setDeviceSummaries(iAlert1OhsDeviceSummaries);

        return routeResult;
    }

    public synchronized void updateRoute(Route route)
    {
        if ((route != null) && (route.getRouteID() != null))
        {
            SQLiteDatabase db = openDatabase();

            ContentValues contentValues = new ContentValues();

            contentValues.put("routeid", route.getRouteID());
            contentValues.put("name", route.getName());

            // Status, start date, frequency, end date and created date are only written when
            // present. On update the old column values remain; on insert the column defaults
            // apply.
            if (route.getStatus() != null) {
                contentValues.put("status", route.getStatus().ordinal());
            }

            // Save date as a long
            if (route.getStartDate() != null) {
                contentValues.put("startdate", route.getStartDate().getTime());
            }

            // getFrequency itself must be non-null; only its inner frequency and end date are
            // checked.
            if (route.getFrequency().getFrequency() != null) {
                contentValues.put("interval", route.getFrequency().getInterval());
                contentValues.put("frequency", route.getFrequency().getFrequency().ordinal());
            }

            // Save date as a long 
            if (route.getFrequency().getEndDate() != null) {
                contentValues.put("enddate", route.getFrequency().getEndDate().getTime());
            }

            contentValues.put("calendarid", route.getCalendarEventID());

            // Booleans are stored as 0 or 1, and createRoute treats any non-zero value as true.
            if (!route.getRemind()) {
                contentValues.put("remind", 0);
            } else {
                contentValues.put("remind", 1);
            }

            contentValues.put("routetype", route.getRouteType());
            contentValues.put("reporttype", route.getReportType());

            if(!route.getSendReportWhenComplete()) {
                contentValues.put("sendreportwhencomplete", 0);
            } else {
                contentValues.put("sendreportwhencomplete", 1);
            }

            // Store the list as a string
            contentValues.put("reportrecipients", new Gson().toJson(route.getReportRecipients()));

            contentValues.put("unitids", new Gson().toJson(route.getUnitIDs()));

            // Only the result IDs are stored with the route. The results themselves are saved
            // through updateRouteResult and reloaded by ID in createRoute.
            ArrayList<String> resultIDs = new ArrayList<>();

            // Transform the result objects into the ID strings
            for (int i=0; i < route.getResults().size(); i++){
               resultIDs.add(route.getResults().get(i).getResultID());
            }

            // Store the list as a JSON string
            contentValues.put("resultids", new Gson().toJson(resultIDs));
            contentValues.put("accountid", route.getCreatorAccountId());
            contentValues.put("userid", route.getCreatorUserId());

            if (route.getUsers() != null) {
                contentValues.put("users", new Gson().toJson(route.getUsers()));
            }
            else
            {
                // A null user list is saved as "[]" so createRoute always reads back a JSON array.
                ArrayList<String> users = new ArrayList<>();
                contentValues.put("users", new Gson().toJson(users));
            }

            if(!route.getInvisible()) {
                contentValues.put("invisible", 0);
            } else {
                contentValues.put("invisible", 1);
            }

            if (route.getCreatedDate() != null) {
                contentValues.put("created", route.getCreatedDate().getTime());
            }

            int rowsAffected = db.update("routetable", contentValues, "routeid = ?", new String[] { route.getRouteID() });

            if (rowsAffected == 0)
            {
                db.insert("routetable", null, contentValues);
            }

            closeDatabase();
        }
    }

    public synchronized ArrayList<Route> getAllRoutes() {

        ArrayList<Route> routes = new ArrayList<Route>();
        String selectQuery = "SELECT  * FROM routetable";

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Route route = createRoute(cursor);
                routes.add(route);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return routes;
    }

    public synchronized Route getRoute(String routeID) {
        if (routeID == null) {
            return null;
        }

        Route route = null;
        String selectQuery = "SELECT  * FROM routetable WHERE routeid = ?";

        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[] { routeID });

        // looping through all rows, the last one is kept
        if (cursor != null && cursor.moveToFirst()) {
            do {
                route = createRoute(cursor);
            }
            while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return route;
    }

    /**
     * Reads the route row under the cursor's current position and may open further queries for its
     * results.
     */
    public synchronized Route createRoute(Cursor cursor)
    {
        Route route = new Route();

        String routeID = cursor.getString(cursor.getColumnIndex("routeid"));
        route.setRouteID(routeID);
        route.setName(cursor.getString(cursor.getColumnIndex("name")));
        // Ordinals index values() directly; an out-of-range stored value throws.
        route.setStatus(Route.ITTRouteStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))]);

        // The same applies to start date and created date: a missing column value reads as 0 and
        // becomes the epoch.
        route.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("startdate"))));
        int interval = cursor.getInt(cursor.getColumnIndex("interval"));
        RecurrenceFrequency.Frequency frequency = RecurrenceFrequency.Frequency.values()[cursor.getInt(cursor.getColumnIndex("frequency"))];
        // Unlike route results, a stored 0 end date here becomes the epoch Date, not null.
        Date endDate = new Date(cursor.getLong(cursor.getColumnIndex("enddate")));

        route.setFrequency(new RecurrenceFrequency(interval, frequency, endDate));

        route.setCalendarEventID(cursor.getString(cursor.getColumnIndex("calendarid")));

        if (cursor.getInt(cursor.getColumnIndex("remind")) == 0) {
            route.setRemind(false);
        } else {
            route.setRemind(true);
        }

        route.setRouteType(cursor.getString(cursor.getColumnIndex("routetype")));
        route.setReportType(cursor.getInt(cursor.getColumnIndex("reporttype")));

        if (cursor.getInt(cursor.getColumnIndex("sendreportwhencomplete")) == 0) {
            route.setSendReportWhenComplete(false);
        } else {
            route.setSendReportWhenComplete(true);
        }

        Gson gson = new Gson();

        String result = cursor.getString(cursor.getColumnIndex("reportrecipients"));
        String[] recipients = gson.fromJson(result, String[].class);

        route.setReportRecipients(new ArrayList<String>(Arrays.asList(recipients)));

        result = cursor.getString(cursor.getColumnIndex("unitids"));
        String[] ialertIDs = gson.fromJson(result, String[].class);

        route.setUnitIDs(new ArrayList<String>(Arrays.asList(ialertIDs)));

        result = cursor.getString(cursor.getColumnIndex("resultids"));
        String[] resultIDs = gson.fromJson(result, String[].class);
        ArrayList<RouteResult> routeResults = new ArrayList<>();

        // Should only be at max 2 resultIDs
        if (resultIDs != null && resultIDs.length != 0)
        {
            routeResults.add(getRouteResult(routeID, resultIDs[0]));

            // There is more then 1 result, get it from the db
            if (resultIDs.length == 2)
            {
                routeResults.add(getRouteResult(routeID, resultIDs[1]));
            }
        }

        route.setResults(routeResults);
        route.setCreatorAccountId(cursor.getString(cursor.getColumnIndex("accountid")));
        route.setCreatorUserId(cursor.getString(cursor.getColumnIndex("userid")));

        result = cursor.getString(cursor.getColumnIndex("users"));
        String[] users = gson.fromJson(result, String[].class);

        // A NULL or JSON "null" users column gives null from Gson, so an empty list is set
        // instead.
        if (users == null) {
            route.setUsers(new ArrayList<String>());
        }
        else
        {
            route.setUsers(new ArrayList<String>(Arrays.asList(users)));
        }

        if (cursor.getInt(cursor.getColumnIndex("invisible")) == 0) {
            route.setInvisible(false);
        } else {
            route.setInvisible(true);
        }

        // Convert timestamp back into a Date object 
        route.setCreatedDate(new Date(cursor.getLong(cursor.getColumnIndex("created"))));

        return route;
    }
}
