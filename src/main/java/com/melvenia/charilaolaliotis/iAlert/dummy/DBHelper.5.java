package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ObjectBox;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.iAlert.routes.PressureRouteDeviceSummary;
import com.melvenia.iAlert.routes.Route;
import com.melvenia.iAlert.routes.RouteDeviceSummary;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;

/**
 * A helper class to SQLiteDatabase that allows access to the tables of the db.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Completely delete a route and all of its related records from the database.
     *
     * @param route The route that will be deleted
     */
    public synchronized void deleteRoute(Route route) {
        // Without a route or route id nothing is deleted, including the ObjectBox summaries.
        if (route != null && route.getRouteID() != null)
        {
            SQLiteDatabase db = openDatabase();

            String routeid = route.getRouteID();
            String[] whereArgs = new String[]{routeid};

            // All fourteen SQLite tables are keyed by the same routeid argument. The older
            // routetrendtable, routetrendtableaws and route_pressure_trendtable are not listed
            // here; transferAndClearRouteTrendsFromDatabase empties those per route.
            db.delete("routetable", "routeid = ?", whereArgs);

            // Delete the routeid from other tables too
            db.delete("routeresulttable", "routeid = ?", whereArgs);
            db.delete("routedevicesummariestable", "routeid = ?", whereArgs);

            db.delete("routetrendtableunique", "routeid = ?", whereArgs);

            db.delete("routetrendtableawsunique", "routeid = ?", whereArgs);

            db.delete("route_pressure_trendtable_unique", "routeid = ?", whereArgs);

            db.delete("routeffttable", "routeid = ?", whereArgs);

            db.delete("routeffttableaws", "routeid = ?", whereArgs);

            db.delete("routetwftable", "routeid = ?", whereArgs);

            db.delete("routetwftableaws", "routeid = ?", whereArgs);

            db.delete("routethresoldlow", "routeid = ?", whereArgs);

            db.delete("routethresoldhigh", "routeid = ?", whereArgs);

            db.delete("route_pressure_thresholds", "routeid = ?", whereArgs);

            db.delete("ROUTE_SENSOR_INFO", "routeid = ?", whereArgs);

            // The ObjectBox summaries are removed after the SQLite handle is closed, because that
            // store is separate and the call does not use the handle.
            closeDatabase();

            // Delete the route's device summaries stored in ObjectBox
            ObjectBox.deleteIAlert3RouteDeviceSummaries(routeid);

        }
    }

    /**
     * Transfer the route trend records into the unique route trend tables and clear the old route
     * trend tables. This is only done once; a preference records that it has already run.
     */
    public synchronized void transferAndClearRouteTrendsFromDatabase() {

        // Runs only once per install. The flag is set only after every route row has been
        // processed, so an exception partway leaves it false and the whole transfer runs again on
        // the next call.
        if (!KeyStoreController.getKeyStore().getBoolean("RouteTrendsAreCleared", false)) {

            SQLiteDatabase db = openDatabase();

            Cursor topCursor = db.rawQuery("SELECT  * FROM routetable", null);

            // looping through all rows
            if (topCursor != null && topCursor.moveToFirst()) {
                do {

                    String routeID = topCursor.getString(topCursor.getColumnIndex("routeid"));
                    String resultsRetrieved = topCursor.getString(topCursor.getColumnIndex("resultids"));

                    Gson gson = new Gson();
                    String[] resultIDsArray = gson.fromJson(resultsRetrieved, String[].class);
                    ArrayList<String> resultIDs = new ArrayList<String>();

                    // Keep the first result id, and the second one only when there are exactly two
                    if ((resultIDsArray != null)) {
                        // Gson returns null for a null column value, so a route without stored
                        // result ids transfers nothing. With three or more ids only the first is
                        // kept: ["a","b","c"] gives ["a"], while ["a","b"] gives both.
                        if (resultIDsArray.length != 0) {
                            resultIDs.add(resultIDsArray[0]);
                            if (resultIDsArray.length == 2) {
                                resultIDs.add(resultIDsArray[1]);
                            }
                        }
                    }

                    for (String ri : resultIDs) {

                        // String.valueOf turns a null id into the text "null", so such an id
                        // matches only rows stored with that literal.
                        Cursor bottomCursor = db.rawQuery("SELECT  * FROM routedevicesummariestable WHERE resultid = ?", new String[]{String.valueOf(ri)});

                        if (bottomCursor != null && bottomCursor.moveToFirst()) {
                            do {

                                String iAlertID = bottomCursor.getString(bottomCursor.getColumnIndex("ialertid"));
                                RouteDeviceSummary rds = RouteDeviceSummary.generateRouteDeviceSummary(iAlertID);
                                ITTPeripheral.SensorType sensorType = rds.getSensorType();

                                // Fall back on the sensor type stored with the summary
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {

                                    // The stored int indexes SensorType.values() directly, so the
                                    // column must hold an ordinal of the current enum order.
                                    // Reordering the enum changes the mapping, and a value outside
                                    // the range throws.
                                    ITTPeripheral.SensorType storedType = ITTPeripheral.SensorType.values()[bottomCursor.getInt(bottomCursor.getColumnIndex("sensorType"))];

                                    // Stored types other than iAlert2 and PressureSensor leave
                                    // sensorType as Unknown, which the next check handles like
                                    // iAlert2.
                                    if (storedType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

                                        rds.setSensorType(storedType);
                                        sensorType = storedType;
                                    }
                                    else if (storedType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

                                        // A PressureRouteDeviceSummary is built here because the
                                        // pressure branch below casts rds to that type.
                                        rds = new PressureRouteDeviceSummary(iAlertID);
                                        sensorType = storedType;
                                    }
                                }

                                // Unknown takes the iAlert2 path, so a summary whose type could
                                // not be resolved still has its trend records moved.
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                                    sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal())
                                {

                                    AdvertisingPacket packet = null;
                                    byte[] byteArray = bottomCursor.getBlob(bottomCursor.getColumnIndex("advpacketbytearray"));

                                    // Without a stored blob the packet stays null, and both the
                                    // summary and getAllRouteTrends receive null.
                                    if (byteArray != null) {

                                        String macAddress = getDevAddress(iAlertID);

                                        packet = new AdvertisingPacket((iAlertID), macAddress, byteArray);
                                    }

                                    rds.setAdvertisingPacket(packet);

                                    ArrayList<TrendRecord> trendData = getAllRouteTrends(false, ri, iAlertID, packet);

                                    insertRouteTrendRecords(routeID, ri, trendData, iAlertID);
                                }

                                if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

                                    // If ScanScreenHelper does not find the peripheral, the packet
                                    // is built with a null address.
                                    ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(iAlertID);

                                    PressureAdvertisingPacket packet = null;

                                    byte[] byteArray = bottomCursor.getBlob(bottomCursor.getColumnIndex("advpacketbytearray"));

                                    if (byteArray != null) {

                                        // Use the address of the scanned peripheral when it is known
                                        String packetMAC = (peripheral != null ? peripheral.getPacket().getiAlertAddress() : null);

                                        packet = new PressureAdvertisingPacket((iAlertID), packetMAC, byteArray);
                                    }

                                    ((PressureRouteDeviceSummary) rds).setPressureAdvertisingPacket(packet);

                                    ArrayList<PressureTrendRecord> pressureTrendRecords = getAllRoutePressureSensorTrends(false, ri, iAlertID);
                                    insertRoutePressureTrendRecords(routeID, ri, pressureTrendRecords, iAlertID);


                                }
                            } while (bottomCursor.moveToNext());
                        }

                        //closes cursor
                        if (bottomCursor != null) {
                            // One cursor is opened per result id inside the outer loop, so each
                            // one is closed before the next id is queried.
                            bottomCursor.close();
                        }
                    }

                    // Clear the old route trend tables for this route
                    String[] routeArgs = new String[]{String.valueOf(routeID)};

                    // These deletes run for every route row whether or not any records were
                    // transferred for it. The old trend rows of a route with no usable result ids
                    // are still dropped.
                    db.delete("routetrendtable", "routeid = ?",
                              routeArgs);

                    db.delete("routetrendtableaws", "routeid = ?",
                              routeArgs);

                    db.delete("route_pressure_trendtable", "routeid = ?",
                              routeArgs);

                } while (topCursor.moveToNext());
            }

            //closes cursor
            if (topCursor != null)
            {
                topCursor.close();
            }

            // Reached only when the loop completes without throwing.
            KeyStoreController.getKeyStore().setPreference("RouteTrendsAreCleared", true);
        }
    }

    /**
     * Get all the CreateRouteRequests
     *
     * @return An ArrayList with all the Requests
     */
    public synchronized ArrayList<RoutesManager.CreateRouteRequest> getAllCreateRouteRequests() {

        // An empty table yields an empty list, never null.
        ArrayList<RoutesManager.CreateRouteRequest> requests = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        String selectQuery = "SELECT  * FROM CREATE_ROUTE_REQUESTS_TABLE";
        Cursor cursor = db.rawQuery(selectQuery, null);
        Gson gson = new Gson();

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {

                RoutesManager.CreateRouteRequest request = createCreateRouteRequest(cursor, gson);

                requests.add(request);

            } while (cursor.moveToNext());
        }

        //closes cursor
        if (cursor != null) {
            cursor.close();
        }

        return requests;
    }

    /**
     * Create and return a CreateRouteRequest from the current row of the cursor
     *
     * @param cursor      The cursor to be used
     * @param gson        The gson object to retrieve the CreateRouteBody
     * @return The CreateRouteRequest
     */
    public synchronized RoutesManager.CreateRouteRequest createCreateRouteRequest
            (
            Cursor cursor,
            Gson gson
            ) {

        // Reads the cursor's current row without moving it. The caller must have positioned the
        // cursor on a row, as getAllCreateRouteRequests does.
        RoutesManager.CreateRouteRequest request = new RoutesManager.CreateRouteRequest();

        /* Retrieve the createroutebody column which has the JSON String of the type CreateRouteBody */
        String jsonString = cursor.getString(cursor.getColumnIndex("createroutebody"));

        // A null createroutebody column leaves routeInfo null instead of failing.
        RoutesManager.CreateRouteResponse.CreateRouteBody responseBody = gson.fromJson(jsonString, RoutesManager.CreateRouteResponse.CreateRouteBody.class);

        /* Retrieve the rest of the information needed to build the Request */
        String accountID = cursor.getString(cursor.getColumnIndex("accountid"));
        String routeID = cursor.getString(cursor.getColumnIndex("routeid"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        /* Set the retrieved values */
        request.routeInfo = responseBody;
        request.accountID = accountID;
        request.routeID = routeID;
        request.timestamp = timestamp;
        return request;
    }

    /**
     * Insert a CreateRouteRequest in the CREATE_ROUTE_REQUESTS_TABLE table
     *
     * @param request the CreateRouteRequest to be saved
     */
    public synchronized void insertCreateRouteRequest(RoutesManager.CreateRouteRequest request) {

        SQLiteDatabase db = openDatabase();

        // Now use contentValues to pass our information to one row
        ContentValues contentValues = new ContentValues();

        Gson gson = new Gson();
        String jsonString = gson.toJson(request.routeInfo);

        contentValues.put("createroutebody", jsonString);
        contentValues.put("accountid", request.accountID);
        contentValues.put("routeid", request.routeID);
        contentValues.put("timestamp", request.timestamp);

        // This is a plain insert, so saving the same route twice leaves two rows.
        // deleteCreateRouteRequest then removes all rows for that routeid at once.
        db.insert("CREATE_ROUTE_REQUESTS_TABLE",
                  null,
                  contentValues);
        closeDatabase();
    }

    /**
     * Delete a CreateRouteRequest from the CREATE_ROUTE_REQUESTS_TABLE table
     *
     * @param request The CreateRouteRequest to be deleted
     */
    public synchronized void deleteCreateRouteRequest(RoutesManager.CreateRouteRequest request) {

        SQLiteDatabase db = openDatabase();
        db.delete("CREATE_ROUTE_REQUESTS_TABLE",
                  "routeid = ?", new String[]{String.valueOf(request.routeID)});
        closeDatabase();
    }

    /**
     * Get all the UpdateRouteRequests
     *
     * @return An ArrayList with all the Requests
     */
    public synchronized ArrayList<RoutesManager.UpdateRouteRequest> getAllUpdateRouteRequests() {

        ArrayList<RoutesManager.UpdateRouteRequest> requests = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        String selectQuery = "SELECT  * FROM UPDATE_ROUTE_REQUESTS_TABLE";
        Cursor cursor = db.rawQuery(selectQuery, null);
        Gson gson = new Gson();

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {

                RoutesManager.UpdateRouteRequest request = createUpdateRouteRequest(cursor, gson);
                requests.add(request);

            } while (cursor.moveToNext());
        }

        //closes cursor
        if (cursor != null) {
            cursor.close();
        }

        return requests;
    }

    /**
     * Create and return an UpdateRouteRequest from the current row of the cursor
     *
     * @param cursor The cursor to be used
     * @param gson   The gson object to retrieve the UpdateRouteBody
     * @return The UpdateRouteRequest
     */
    public synchronized RoutesManager.UpdateRouteRequest createUpdateRouteRequest
            (
            Cursor cursor,
            Gson gson
            )
    {

        // Reads the current row only; the cursor position is left unchanged for the caller's loop.
        RoutesManager.UpdateRouteRequest request = new RoutesManager.UpdateRouteRequest();

        /* Retrieve the updateroutebody column which has the JSON String of the type UpdateRouteBody */
        String jsonString = cursor.getString(cursor.getColumnIndex("updateroutebody"));

        RoutesManager.UpdateRouteResponse.UpdateRouteBody responseBody = gson.fromJson(jsonString, RoutesManager.UpdateRouteResponse.UpdateRouteBody.class);

        /* Retrieve the rest of the information needed to build the Request */
        String accountID = cursor.getString(cursor.getColumnIndex("accountid"));
        String routeID = cursor.getString(cursor.getColumnIndex("routeid"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        /* Set the retrieved values */
        request.routeInfo = responseBody;
        request.accountID = accountID;
        request.routeID = routeID;
        request.timestamp = timestamp;
        return request;
    }

    /**
     * Save an UpdateRouteRequest in the UPDATE_ROUTE_REQUESTS_TABLE table
     *
     * @param request the UpdateRouteRequest to be updated
     */
    public synchronized void updateUpdateRouteRequest(RoutesManager.UpdateRouteRequest request) {

        SQLiteDatabase db = openDatabase();

        // Now use contentValues to pass our information to one row
        ContentValues contentValues = new ContentValues();

        Gson gson = new Gson();
        String jsonString = gson.toJson(request.routeInfo);

        contentValues.put("updateroutebody", jsonString);
        contentValues.put("accountid", request.accountID);
        contentValues.put("routeid", request.routeID);
        contentValues.put("timestamp", request.timestamp);

        // This is an upsert keyed on routeid. Every row of that route is updated, and a row is
        // inserted only when none existed, so repeated saves keep one pending update per route
        // instead of adding rows.
        int numRowsAffected = db.update("UPDATE_ROUTE_REQUESTS_TABLE", contentValues,
                                        "routeid = ?", new String[]{String.valueOf(request.routeID)});

        // Insert request if there were no rows by that routeID to update
        if (numRowsAffected == 0) {
            db.insert("UPDATE_ROUTE_REQUESTS_TABLE", null, contentValues);
        }
        closeDatabase();
    }

    /**
     * Delete an UpdateRouteRequest from the UPDATE_ROUTE_REQUESTS_TABLE table
     *
     * @param request The UpdateRouteRequest to be deleted
     */
    public synchronized void deleteUpdateRouteRequest(RoutesManager.UpdateRouteRequest request) {

        SQLiteDatabase db = openDatabase();
        // Removes every pending update for the route; updateUpdateRouteRequest normally keeps at
        // most one.
        db.delete("UPDATE_ROUTE_REQUESTS_TABLE",
                  "routeid = ?", new String[]{String.valueOf(request.routeID)});
        closeDatabase();
    }

    /**
     * Get all the CreateRouteStatusRequests
     *
     * @return An ArrayList with all the Requests
     */
    public synchronized ArrayList<RoutesManager.CreateRouteStatusRequest> getAllCreateRouteStatusRequests() {

        ArrayList<RoutesManager.CreateRouteStatusRequest> requests = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        String selectQuery = "SELECT  * FROM CREATE_ROUTE_STATUS_REQUESTS_TABLE";

        Cursor cursor = db.rawQuery(selectQuery, null);

        Gson gson = new Gson();

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {

                RoutesManager.CreateRouteStatusRequest request = createCreateRouteStatusRequest(cursor, gson);
                requests.add(request);

            } while (cursor.moveToNext());
        }

        //closes cursor
        if (cursor != null) {
            cursor.close();
        }

        return requests;
    }

    /**
     * Create and return a CreateRouteStatusRequest from the current row of the cursor
     *
     * @param cursor The cursor to be used
     * @param gson   The gson object to retrieve the CreateRouteStatusBody
     * @return The CreateRouteStatusRequest
     */
    public synchronized RoutesManager.CreateRouteStatusRequest createCreateRouteStatusRequest
            (
            Cursor cursor,
            Gson gson
            )
    {

        // Reads the current row only. A null createroutestatusbody leaves routeStatusInfo null.
        RoutesManager.CreateRouteStatusRequest request = new RoutesManager.CreateRouteStatusRequest();

        /* Retrieve the createroutestatusbody column,
         * which has the JSON String of the type CreateRouteStatusBody */
        String jsonString = cursor.getString(cursor.getColumnIndex("createroutestatusbody"));
        RoutesManager.CreateRouteStatusResponse.CreateRouteStatusBody responseBody = gson.fromJson(jsonString, RoutesManager.CreateRouteStatusResponse.CreateRouteStatusBody.class);

        /* Retrieve the rest of the information needed to build the Request */
        String accountID = cursor.getString(cursor.getColumnIndex("accountid"));
        String routeID = cursor.getString(cursor.getColumnIndex("routeid"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        /* Set the retrieved values */
        request.routeStatusInfo = responseBody;
        request.accountID = accountID;
        request.routeID = routeID;
        request.timestamp = timestamp;

        return request;
    }

    /**
     * Save a CreateRouteStatusRequest in the CREATE_ROUTE_STATUS_REQUESTS_TABLE table
     *
     * @param request the CreateRouteStatusRequest to be created
     */
    public synchronized void insertCreateRouteStatusRequest(RoutesManager.CreateRouteStatusRequest request) {

        SQLiteDatabase db = openDatabase();

        // Now use contentValues to pass our information to one row
        ContentValues contentValues = new ContentValues();

        Gson gson = new Gson();
        String jsonString = gson.toJson(request.routeStatusInfo);

        contentValues.put("createroutestatusbody", jsonString);
        contentValues.put("accountid", request.accountID);
        contentValues.put("routeid", request.routeID);
        contentValues.put("timestamp", request.timestamp);

        db.insert("CREATE_ROUTE_STATUS_REQUESTS_TABLE", null, contentValues);
        closeDatabase();
    }

    /**
     * Delete a CreateRouteStatusRequest from the CREATE_ROUTE_STATUS_REQUESTS_TABLE table
     *
     * @param request The CreateRouteStatusRequest to be deleted
     */
    public synchronized void deleteCreateRouteStatusRequest(RoutesManager.CreateRouteStatusRequest request) {

        SQLiteDatabase db = openDatabase();
        // Matches on both routeid and timestamp, so several status requests for one route can be
        // queued and only the one with this timestamp is removed. For routeID "R1" and timestamp
        // 42 the clause becomes "routeid = ? AND timestamp = 42". The timestamp is concatenated as
        // a number, not bound.
        db.delete("CREATE_ROUTE_STATUS_REQUESTS_TABLE",
                  "routeid = ?" +
                  " AND timestamp = " + request.timestamp, new String[]{String.valueOf(request.routeID)});
        closeDatabase();
    }

    /**
     * Get all the DeleteRouteRequests
     *
     * @return An ArrayList with all the Requests
     */
    public synchronized ArrayList<RoutesManager.DeleteRouteRequest> getAllDeleteRouteRequests() {

        ArrayList<RoutesManager.DeleteRouteRequest> requests = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        String selectQuery = "SELECT  * FROM DELETE_ROUTE_REQUESTS_TABLE";
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor != null && cursor.moveToFirst()) {
            do {

                RoutesManager.DeleteRouteRequest request = createDeleteRouteRequest(cursor);
                requests.add(request);

            } while (cursor.moveToNext());
        }

        //closes cursor
        if (cursor != null) {
            cursor.close();
        }

        return requests;
    }

    /**
     * Create and return a DeleteRouteRequest from the current row of the cursor
     *
     * @param cursor The cursor to be used
     * @return The DeleteRouteRequest
     */
    public synchronized RoutesManager.DeleteRouteRequest createDeleteRouteRequest(Cursor cursor) {

        // Reads the current row only. This request type carries no JSON body.
        RoutesManager.DeleteRouteRequest request = new RoutesManager.DeleteRouteRequest();

        /* Retrieve the information needed to build the Request */
        String accountID = cursor.getString(cursor.getColumnIndex("accountid"));
        String routeID = cursor.getString(cursor.getColumnIndex("routeid"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

        /* Set the retrieved values */
        request.accountID = accountID;
        request.routeID = routeID;
        request.timestamp = timestamp;

        return request;
    }

    /**
     * Save a DeleteRouteRequest in the DELETE_ROUTE_REQUESTS_TABLE table
     *
     * @param request the DeleteRouteRequest to create
     */
    public synchronized void insertDeleteRouteRequest(RoutesManager.DeleteRouteRequest request) {

        SQLiteDatabase db = openDatabase();

        // Now use contentValues to pass our information to one row
        ContentValues contentValues = new ContentValues();

        contentValues.put("accountid", request.accountID);
        contentValues.put("routeid", request.routeID);
        contentValues.put("timestamp", request.timestamp);

        db.insert("DELETE_ROUTE_REQUESTS_TABLE",
                  null,
                  contentValues);
        closeDatabase();
    }

    /**
     * Delete a DeleteRouteRequest from the DELETE_ROUTE_REQUESTS_TABLE table
     *
     * @param request The DeleteRouteRequest to be deleted
     */
    public synchronized void deleteDeleteRouteRequest(RoutesManager.DeleteRouteRequest request) {

        SQLiteDatabase db = openDatabase();
        // Removes every pending delete request for the route, whatever its timestamp.
        db.delete("DELETE_ROUTE_REQUESTS_TABLE",
                  "routeid = ?", new String[]{String.valueOf(request.routeID)});
        closeDatabase();
    }

    /**
     * Delete all trend, FFT, TWF, baseline, cached and enhanced diagnostics information
     */
    public synchronized void deleteAllInformationForTesting() {
        // Clears stored data for all devices but leaves routes, pending requests and
        // diagnostics_table in place. deleteAllDiagnosticsData clears diagnostics_table.
        SQLiteDatabase db = openDatabase();

        db.delete("trendtable", null,
                  null);

        db.delete("alarmtrendtable", null,
                  null);

        db.delete("trendtableaws", null,
                  null);

        db.delete("ffttable", null,
                  null);

        db.delete("fftlongtable", null,
                  null);

        db.delete("fftalarmtable", null,
                  null);

        db.delete("ffttableaws", null,
                  null);

        db.delete("fftlongtableaws", null,
                  null);

        db.delete("fftalarmtableaws", null,
                  null);

        db.delete("twftable", null,
                  null);

        db.delete("twftableaws", null,
                  null);

        // The iAlert3 records and structures live in ObjectBox and are cleared here without any
        // device filter.
        ObjectBox.deleteiAlert3TrendRecords();
        ObjectBox.deleteiAlert3FFTRecords();
        ObjectBox.deleteiAlert3SystemStructures();
        ObjectBox.deleteiAlert3OHSSystemStructures();

        db.delete("fft_baseline_table", null,
                  null);

        db.delete("cached_data_table", null,
                  null);

        db.delete("diagnostics_table_enhanced", null,
                  null);

        closeDatabase();
    }

    /**
     * Delete the diagnostics records and the cached data
     */
    public synchronized void deleteAllDiagnosticsData() {

        // Both diagnostics tables and the cache are cleared for every device.
        SQLiteDatabase db = openDatabase();

        db.delete("diagnostics_table", null,
                  null);

        db.delete("diagnostics_table_enhanced", null,
                  null);

        db.delete("cached_data_table", null,
                  null);

        closeDatabase();
    }

    /**
     * Delete all of the information for an iAlert device
     *
     * @param deviceName the name of the iAlert
     * @param sensorType the sensortype of the iAlert
     */
    public synchronized void deleteAllIAlertInformation(String deviceName, ITTPeripheral.SensorType sensorType) {
        // If either argument is null this is a no-op: routes keep the sensor and no JSON records
        // are removed.
        if (deviceName != null && sensorType != null) {
            SQLiteDatabase db = openDatabase();
            String[] whereArgs = new String[]{deviceName};

            // Types are compared by ordinal. A type that matches none of the branches, such as
            // Unknown, still has the sensor removed from routes and its JSON records deleted
            // below.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                db.delete("COUNTERS", "DEVICE_NAME = ?",
                          whereArgs);

                db.delete("EQUIPMENT_INFO", "IALERT_ID = ?",
                          whereArgs);

                db.delete("advpacket", "deviceName = ?", whereArgs);

                db.delete("advpacketbytearray",
                          "deviceName = ?", whereArgs);

                db.delete("trendtable", "deviceName = ?",
                          whereArgs);

                db.delete("alarmtrendtable", "deviceName = ?",
                          whereArgs);

                db.delete("trendtableaws", "deviceName = ?",
                          whereArgs);

                db.delete("ffttable", "deviceName = ?",
                          whereArgs);

                db.delete("fftlongtable", "deviceName = ?",
                          whereArgs);

                db.delete("fftalarmtable", "deviceName = ?",
                          whereArgs);

                db.delete("ffttableaws", "deviceName = ?",
                          whereArgs);

                db.delete("fftlongtableaws", "deviceName = ?",
                          whereArgs);

                db.delete("fftalarmtableaws", "deviceName = ?",
                          whereArgs);

                db.delete("fft_baseline_table", "deviceName = ?",
                          whereArgs);

                db.delete("twftable", "deviceName = ?",
                          whereArgs);

                db.delete("twftableaws", "deviceName = ?",
                          whereArgs);

                db.delete("rpdcurvetable", "ialertid = ?",
                          whereArgs);

                db.delete("edquipdetails", "deviceName = ?",
                          whereArgs);

                db.delete("counterstable", "deviceName = ?",
                          whereArgs);

                db.delete("vrmstable", "deviceName = ?",
                          whereArgs);

                db.delete("thresoldlow", "deviceName = ?",
                          whereArgs);

                db.delete("thresoldhigh", "deviceName = ?",
                          whereArgs);

                db.delete("lastupdate", "deviceName = ?",
                          whereArgs);

                db.delete("SERIAL_NUMBERS", "IALERT_ID = ?",
                          whereArgs);

                db.delete("BATTERY_STATS", "IALERT_ID = ?",
                          whereArgs);

                db.delete("reports", "deviceName = ?",
                          whereArgs);

                db.delete("running_threshold", "deviceName = ?",
                          whereArgs);
            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                db.delete("pressure_advpacket",
                          "deviceName = ?", whereArgs);

                db.delete("pressure_advpacketbytearray",
                          "deviceName = ?", whereArgs);

                db.delete("pressure_trendtable", "deviceName = ?",
                          whereArgs);

                db.delete("pressure_alarmtrendtable", "deviceName = ?",
                          whereArgs);

                db.delete("pressure_thresholds", "deviceName = ?", whereArgs);

                db.delete("pressure_properties", "deviceName = ?",
                          whereArgs);
            }
            else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

                // Delete the peripheral's advertising packet data
                ObjectBox.deleteiAlert3AdvertisingPacket(sensorType, deviceName);

                // Delete the peripheral's DoTrendRecords and its System Structure
                ObjectBox.deleteiAlert3DoTrendRecord(sensorType, deviceName);
                ObjectBox.deleteiAlert3SystemStructure(deviceName);

                // iAlert3OHS has both its plain and its OHS system structure removed, while plain
                // iAlert3 has only the plain one.
                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    ObjectBox.deleteiAlert3OHSSystemStructure(deviceName);
                }

                // Delete the peripheral's iAlert3TrendRecords
                ObjectBox.deleteiAlert3TrendRecords(sensorType, deviceName);

                // Delete the peripheral's iAlert3FFTRecords
                ObjectBox.deleteiAlert3FFTRecords(deviceName);

                // Delete the peripheral's iAlert3UIFFTRecords
                ObjectBox.deleteiAlert3UIFFTRecords(deviceName);

                // Delete all of the peripheral's FFT baseline records
                db.delete("fft_baseline_table",
                          "deviceName = ?", whereArgs);
            }

            // Runs while the database is still open and inside this synchronized method. Java
            // monitors are reentrant, so nested synchronized calls on this helper do not block.
            removeSensorFromRoutes(deviceName);

            closeDatabase();

            // Runs after closeDatabase, once the device's table rows are gone.
            deleteRecordsAsJsonForIAlert(deviceName);

        }
    }

    /**
     * Removes the deleted sensor from all routes to which it belongs
     *
     * @param iAlertID The id of the iAlert device
     */
    synchronized private void removeSensorFromRoutes(String iAlertID)
    {
        ArrayList<Route> routes = getAllRoutes();

        for ( Route r : routes)
        {
            // iAlertID is a String, so remove resolves to remove(Object), not removal by index.
            // The loop iterates the routes, not this id collection, so removing from it does not
            // disturb the iteration.
            if ( r.getUnitIDs().contains(iAlertID))
            {
                r.getUnitIDs().remove(iAlertID);

                // Only routes that contained the id are written back.
                r.updateRoute();
            }
        }
    }
}
