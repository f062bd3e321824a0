package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;

/**
 * Keeps the app's SQLite schema across versions through a chain of upgrade steps in onUpgrade, and
 * writes low thresholds for route results.
 */
public class DBHelper extends SQLiteOpenHelper {

	private void defineNewIndices5(SQLiteDatabase database) {
		// "if not exists" lets this run again on a database that already has the index without
		// throwing.
		database.execSQL("create index if not exists diagnostics_enhanced_index ON diagnostics_table_enhanced ( diagnosticsSensorid ) ");		
	}
	
	private void defineNewIndices6(SQLiteDatabase database) {
		// Both indexed columns are added by the alters in step 31, which calls this method after
		// them.
		database.execSQL("create index if not exists asset_train_index ON ASSET_TRAIN_INFO ( accountid ) ");	
		database.execSQL("create index if not exists asset_index ON ASSET_INFO ( accountid ) ");	
	}

	/**
	 * Each step catches and logs its own exceptions, so a failed step does not stop the loop.
	 * Statements in one try block after the one that threw are skipped, and later versions still
	 * run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db2, int oldVersion, int newVersion) {
		// Applies each schema step from the version after oldVersion up to newVersion, in order.
		// Later steps depend on earlier ones, for example step 31 alters ASSET_TRAIN_INFO from
		// step 21 and step 29 rebuilds SENSOR_INFO from step 8. Upgrading from 5 to 8 runs cases
		// 6, 7 and 8.
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				defineIndices(db2);
				break;
			case 3:
				try {
					// uploaded and similar flags are not used here; the id column is
					// AUTOINCREMENT, so row ids are not reused after deletes.
					db2.execSQL("create table if not exists tableupload (id INTEGER PRIMARY KEY AUTOINCREMENT, jsonformat text)");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					db2.execSQL("create table if not exists alarmtrendtable (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceName text,"
							+ "timestamp integer, runtime integer,"
							+ " recordts integer, xrms integer, yrms integer, zrms integer,"
							+ " xqrms integer, yqrms integer,"
							+ " zqrms integer, temperature integer,uploaded integer default 0)");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 5:
				try {
					db2.execSQL("create table if not exists running_threshold (id INTEGER PRIMARY KEY   AUTOINCREMENT, deviceName text,"
							+ " firmware_version integer, runningThreshold float)");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 6:
				try {
					db2.execSQL("alter table advpacket add column lastAlarmTwoDays integer");
					db2.execSQL("alter table advpacket add column lastAlarmWeek integer");
					db2.execSQL("alter table advpacket add column lastAlarmLastMonth integer");
					// Statements in this step share one try. If any alter fails, for example
					// because the column already exists, the table creation below it is skipped
					// for this upgrade.
					db2.execSQL("create table advpacketbytearray (id integer , deviceName text,deviceaddress text,lastdiscovered integer,"
							+ "advpacketbytearray blob,PRIMARY KEY(deviceName))");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 7:
				try {
					db2.execSQL("create table if not exists routetrendtable (id INTEGER PRIMARY KEY   AUTOINCREMENT,"
							+ " routeid text, resultid text, deviceName text,timestamp integer, runtime integer, recordts integer"
							+ ", xrms integer, yrms integer, zrms integer"
							+ ", xqrms integer, yqrms integer, zqrms integer, temperature integer,uploaded integer default 0)");
					db2.execSQL("create table if not exists routeffttable (id integer, routeid text, resultid text, deviceName text,"
							+ "timestamp integer,runtime integer, recordts integer, datax float, datay float, dataz float)");
					db2.execSQL("create table if not exists routetwftable (id integer, routeid text, resultid text, deviceName text,"
							+ "timestamp integer,runtime integer, recordts integer, datax float, datay float, dataz float)");
					db2.execSQL("create table if not exists routethresoldlow(id integer, routeid text, resultid text, deviceName text, timestamp integer,"
							+ " xvrms integer, yvrms integer, zvrms integer, xgrms integer, ygrms integer, zgrms integer, temperature integer,timecapture integer,"
							+ "xkurtosis integer,ykurtosis integer,zkurtosis integer)");
					db2.execSQL("create table if not exists routethresoldhigh(id integer, routeid text, resultid text, deviceName text, timestamp integer,"
							+ " xvrms integer, yvrms integer, zvrms integer, xgrms integer, ygrms integer, zgrms integer, "
							+ "temperature integer,timecapture integer,xkurtosis integer,ykurtosis integer,zkurtosis integer)");

					db2.execSQL("create table if not exists routetable(id integer, routeid text, name text, status integer,"
							+ " startdate integer, interval integer, frequency integer, enddate integer, calendarid text,"
							+ " remind integer, routetype text, reporttype integer, sendreportwhencomplete integer,"
							+ " reportrecipients text, unitids text, resultids text)");

					db2.execSQL("create table if not exists routeresulttable(id integer, routeid text, resultid text, startdate integer,"
							+ " enddate integer, duration float, ialertids text)");

					db2.execSQL("create table if not exists routedevicesummariestable(id integer, routeid text, resultid text, ialertid text,"
							+ " tag text,"
							+ " serialnumber text,"
							+ " serverserialnumber text,"
							+ " equipmenttype text,"
							+ " motorrpm text,"
							+ " motorhp text,"
							+ " lasttrenddate integer,"
							+ " lastfftdate integer,"
							+ " vrmsxalarm text,"
							+ " vrmsyalarm text,"
							+ " vrmszalarm text,"
							+ " tempalarm text,"
							+ " vrmsxwarn text,"
							+ " vrmsywarn text,"
							+ " vrmszwarn text,"
							+ " tempwarn text,"
							+ " checkedstatus integer,"
							+ " downloadaction integer,"
							+ " downloadactiontaken integer, advpacketbytearray blob)");

				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}

				break;
			case 8:
				try {
					db2.execSQL("create table if not exists SENSOR_INFO (id integer, deviceName text, deviceType text, devicePosition integer"
							+ ", device_X_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Y_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Z_ORIENTATION_TRANSFORMATION integer"
							+ ", devicetemperatureOffset float"
							+ ", deviceLocked integer"
							+ ", deviceTag text"
							+ ", deviceClaimed integer"
							+ ", device_sensor_id text"
							+ ", deviceOwner text"
							+ ", device_asset_id text"
							+ ", PRIMARY KEY(deviceName))");
					db2.execSQL("create table if not exists ROUTE_SENSOR_INFO (id integer, routeid text, resultid text, deviceName text, deviceType text, devicePosition integer"
							+ ", device_X_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Y_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Z_ORIENTATION_TRANSFORMATION integer"
							+ ", devicetemperatureOffset float"
							+ ", deviceLocked integer"
							+ ", deviceTag text"
							+ ", deviceClaimed integer"
							+ ", device_sensor_id text"
							+ ", deviceOwner text"
							+ ", device_asset_id text"
							+ ")");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 9:
				try {
					db2.execSQL("create table if not exists SENSOR_OWNER (deviceName text, sensorOwnership integer"
							+ ", PRIMARY KEY(deviceName))");
					// awsmessage uses a plain INTEGER PRIMARY KEY, so SQLite may reuse the id of a
					// deleted last row.
					db2.execSQL("CREATE TABLE if not exists awsmessage (id integer PRIMARY KEY, awsmessage blob, topic text)");
					// One location per deviceName, because deviceName is the primary key.
					db2.execSQL("create table if not exists locations (deviceName text,lat double,lng double, PRIMARY KEY(deviceName))");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 10:
				try {
					db2.execSQL("create table if not exists ASSET_INFO (id integer, asset_id text, asset_as_built integer"
							+ ", ASSET_DATA text"
							+ ", PRIMARY KEY(asset_id, asset_as_built))");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 11:
				try {
					// SENSOR_OWNER comes from step 9. Existing rows get NULL in proAccount.
					db2.execSQL("alter table SENSOR_OWNER add column proAccount integer");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 12:
				try {
					// routetable built by step 7 already has reporttype, so on those databases
					// this alter throws a duplicate-column error. That error is only logged.
					db2.execSQL("alter table routetable add column reporttype integer");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 13:
				try {
					db2.execSQL("alter table routetable add column accountid text");
					db2.execSQL("alter table routetable add column userid text");
					db2.execSQL("alter table routetable add column users text");
					db2.execSQL("create table if not exists CREATE_ROUTE_REQUESTS_TABLE (id integer, createroutebody text"
							+ ", accountid text"
							+ ", routeid text"
							+ ", timestamp integer)");
					db2.execSQL("create table if not exists UPDATE_ROUTE_REQUESTS_TABLE (id integer, updateroutebody text"
							+ ", accountid text"
							+ ", routeid text"
							+ ", timestamp integer)");
					db2.execSQL("create table if not exists CREATE_ROUTE_STATUS_REQUESTS_TABLE (id integer, createroutestatusbody text"
							+ ", accountid text"
							+ ", routeid text"
							+ ", timestamp integer)");
					db2.execSQL("create table if not exists DELETE_ROUTE_REQUESTS_TABLE (id integer, accountid text"
							+ ", routeid text"
							+ ", timestamp integer)");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 14:
				try {
					db2.execSQL("alter table routetable add column invisible integer");
					db2.execSQL("alter table routetable add column created integer");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 15:
				try {
					db2.execSQL("alter table running_threshold add column acquisition_rate integer");
					db2.execSQL("alter table running_threshold add column alarm_wake_up_rate integer");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 16:
				try {
					//pressure advpacket
					db2.execSQL("create table pressure_advpacket " +
							"(id integer, deviceName text, deviceaddress text, lastdiscovered integer, " +
							"ADV_HARD_SOFT_REV integer, " +
							"advTag text, " +
							"isinpressurehighalarm integer, " +
							"isinpressurehighwarn integer, " +
							"isinpressurelowalarm integer, " +
							"isinpressurelowwarn integer, " +
							"isintemperaturehighalarm integer, " +
							"isintemperaturehighwarn integer, " +
							"isintemperaturelowalarm integer, " +
							"isintemperaturelowwarn integer, " +
							"lastAlarmTwoDays integer, " +
							"lastAlarmWeek integer, " +
							"lastAlarmLastMonth integer, " +
							"isinbatteryalarm integer, " +
							"hours_running integer, " +
							"pressure float, " +
							"temperature integer, " +
							"inbatteryalarm integer, " +							
							"PRIMARY KEY(deviceName))");


					//pressure advpacket bytes
					db2.execSQL("create table pressure_advpacketbytearray " +
							"(id integer, deviceName text, deviceaddress text, lastdiscovered integer, " +
							"pressure_advpacketbytearray_blob blob, " +
							"PRIMARY KEY(deviceName))");
					
					//pressure properties
					db2.execSQL("create table if not exists pressure_properties " +
							"(id integer, deviceName text" +
							", pressure_sensor_type_blob blob" +
							", pressure_acquisition_rate_blob blob" +
							", pressure_current_timestamp integer" +
							", pressure_alarm_current_timestamp integer" +
							", PRIMARY KEY(deviceName))");
					
					//pressure thresholds
					db2.execSQL("create table if not exists pressure_thresholds " +
							"(id integer, deviceName text" +
							", pressure_thresholds_blob blob" +
							", PRIMARY KEY(deviceName))");
					
					//pressure trendtable
					db2.execSQL("create table if not exists pressure_trendtable (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceName text," +
							" timestamp integer, runtime integer," +
							" recordts integer, pressure float," +
							" temperature float)");
					
					
					//pressure alarmtrendtable
					db2.execSQL("create table if not exists pressure_alarmtrendtable (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceName text," +
							" timestamp integer, runtime integer," +
							" recordts integer, pressure float," +
							" temperature float)");
					
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 17:
				try {
					//route pressure thresholds
					db2.execSQL("create table if not exists route_pressure_thresholds " +
							"(id integer, routeid text, resultid text, deviceName text" +
							", pressure_thresholds_blob blob" +
							")");
					
					//route pressure temperature trendtable
					db2.execSQL("create table if not exists route_pressure_trendtable (id INTEGER PRIMARY KEY AUTOINCREMENT," +
							" routeid text, resultid text, deviceName text, timestamp integer, runtime integer, recordts integer" +
							", pressure float, temperature float)");
					
					
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 18:
				try {
					//Added sensorType to routedevicesummariestable
					db2.execSQL("alter table routedevicesummariestable add column sensorType integer DEFAULT 2");					
					
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 19:
				try {
					db2.execSQL("create table if not exists trendtableaws (id INTEGER PRIMARY KEY   AUTOINCREMENT, deviceName text, accountid text," +
							" timestamp integer, runtime integer," +
							" recordts integer, timestampdate integer, xrms float, yrms float, zrms float," +
							" xqrms float, yqrms float," +
							" zqrms float, temperature integer, uploaded integer default 0)");
					db2.execSQL("create table if not exists fftalarmtableaws  (id integer, deviceName text, accountid text," +
							" timestamp integer, runtime integer, recordts integer, timestampdate integer, datax float," +
							" datay float, dataz float)");
					db2.execSQL("create table if not exists fftlongtableaws  (id integer, deviceName text, accountid text," +
							" timestamp integer, runtime integer, recordts integer, timestampdate integer, datax float," +
							" datay float, dataz float)");
					db2.execSQL("create table if not exists ffttableaws (id integer, deviceName text, accountid text," +
							" timestamp integer, runtime integer, recordts integer, timestampdate integer, datax float," +
							" datay float, dataz float)");
					db2.execSQL("create table if not exists twftableaws (id integer, deviceName text, accountid text," +
							" timestamp integer, runtime integer, recordts integer, timestampdate integer, datax float," +
							" datay float, dataz float)");

					db2.execSQL("create table if not exists routetrendtableaws (id INTEGER PRIMARY KEY   AUTOINCREMENT, routeid text," +
							" resultid text, deviceName text, accountid text, timestamp integer, runtime integer, recordts integer" +
							", timestampdate integer, xrms float, yrms float, zrms float" +
							", xqrms float, yqrms float, zqrms float, temperature integer,uploaded integer default 0)");
					db2.execSQL("create table if not exists routeffttableaws (id integer, routeid text, resultid text, deviceName text, accountid text," +
							" timestamp integer, runtime integer, recordts integer, timestampdate integer, datax float, datay float, dataz float)");
					db2.execSQL("create table if not exists routetwftableaws (id integer, routeid text, resultid text, deviceName text, accountid text," +
							" timestamp integer, runtime integer, recordts integer, timestampdate integer, datax float, datay float, dataz float)");
					defineNewIndices1(db2);
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				
				break;
			case 20:
				try {
					db2.execSQL("create table if not exists fft_baseline_table (id integer" +
							", deviceName text" +
							", baselineid text" +
							", accountid text" +
							", sensorid text" +
							", assetid text" +
							", timestamp integer" +
							", recordts integer" +
							", fftTypeId integer" +
							")");
					defineNewIndices2(db2);
					
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 21:
				try {
					//clear the current assets
					db2.delete("ASSET_INFO", null, null);
					
					db2.execSQL("create table if not exists ASSET_TRAIN_INFO (id integer, asset_train_id text"
							+ ", ASSET_TRAIN_DATA text"
							+ ", PRIMARY KEY(asset_train_id))");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 22:
				try {
					db2.execSQL("create table if not exists diagnostics_table (id integer, diagnosticsid integer, accountid text"
							+ ", diagnosticsOutputData text"
							+ ", PRIMARY KEY(diagnosticsid))");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 23:
				try {
					//add asset id to the specific tables
					db2.execSQL("alter table fftalarmtable add column assetid text");
					db2.execSQL("alter table fftlongtable add column assetid text");
					db2.execSQL("alter table ffttable add column assetid text");

					db2.execSQL("alter table fftalarmtableaws add column assetid text");
					db2.execSQL("alter table fftlongtableaws add column assetid text");
					db2.execSQL("alter table ffttableaws add column assetid text");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 24:
				try {
					db2.execSQL("create table if not exists cached_data_table (id integer, accountid text"
							+ ", latestDiagnosticsDate text)");
					
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 25:
				try {
					db2.execSQL("alter table SENSOR_INFO add column mountingOption text");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 26:
				try {
					db2.execSQL("alter table SENSOR_INFO add column sensorActivation integer");
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 27:
				defineNewIndices3(db2);
				break;
			case 28:
				try {
					//routetrendtable
					db2.execSQL("create table if not exists routetrendtableunique (id INTEGER PRIMARY KEY AUTOINCREMENT, routeid text, " +
							"resultid text, deviceName text, timestamp integer, runtime integer, recordts integer, xrms integer, yrms integer," +
							" zrms integer, xqrms integer, yqrms integer, zqrms integer, temperature integer"
							+ ", uploaded integer default 0"
							+ " ,UNIQUE(routeid, resultid, deviceName, recordts) ON CONFLICT IGNORE"
							+ ")");
					
					//routetrendtableaws
					db2.execSQL("create table if not exists routetrendtableawsunique (id INTEGER PRIMARY KEY AUTOINCREMENT, routeid text, resultid text, deviceName text," +
							" accountid text, timestamp integer, runtime integer, recordts integer" +
							", timestampdate integer, xrms float, yrms float, zrms float" +
							", xqrms float, yqrms float, zqrms float, temperature integer, uploaded integer default 0"
							+" ,UNIQUE(routeid, resultid, deviceName, timestampdate) ON CONFLICT IGNORE"
							+")");
					
					//route pressure trendtable
					db2.execSQL("create table if not exists route_pressure_trendtable_unique (id INTEGER PRIMARY KEY AUTOINCREMENT," +
							" routeid text, resultid text, deviceName text, timestamp integer, runtime integer, recordts integer" +
							", pressure float, temperature float, "
							+" UNIQUE(routeid, resultid, deviceName, recordts) ON CONFLICT IGNORE"
							+")");
					// Runs after the three unique tables are created in this same step.
					defineNewIndices4(db2);
				} catch (android.database.SQLException e) {
					e.printStackTrace();
				}
				break;
			case 29:
				try {
					//clean upgrade for SENSOR_INFO
					db2.execSQL("create table if not exists SENSOR_INFO_TEMP (id integer, deviceName text, deviceType text, devicePosition integer"
							+ ", device_X_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Y_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Z_ORIENTATION_TRANSFORMATION integer"
							+ ", devicetemperatureOffset float"
							+ ", deviceLocked integer"
							+ ", deviceTag text"
							+ ", deviceClaimed integer"
							+ ", device_sensor_id text"
							+ ", deviceOwner text"
							+ ", device_asset_id text"
							+ ", PRIMARY KEY(deviceName))");
					// The column is added to SENSOR_INFO_TEMP here so that its layout matches
					// SENSOR_INFO after steps 25 and 26.
					db2.execSQL("alter table SENSOR_INFO_TEMP add column mountingOption text");
					db2.execSQL("alter table SENSOR_INFO_TEMP add column sensorActivation integer");
					// INSERT ... SELECT * copies by column position, so this works only while
					// SENSOR_INFO_TEMP has the same columns in the same order as SENSOR_INFO. That
					// is why mountingOption and sensorActivation are added above in the order
					// steps 25 and 26 added them.
					db2.execSQL("INSERT INTO SENSOR_INFO_TEMP SELECT * FROM SENSOR_INFO");
					// Rows are copied before the old table is dropped, and the drop must come
					// before the rename because the name SENSOR_INFO has to be free. If anything
					// throws partway, the remaining statements of this step are skipped.
					db2.execSQL("drop table SENSOR_INFO");
					db2.execSQL("alter table SENSOR_INFO_TEMP RENAME TO SENSOR_INFO");
					
					//clean upgrade for ROUTE_SENSOR_INFO
					db2.execSQL("create table if not exists ROUTE_SENSOR_INFO_TEMP (id integer, routeid text, resultid text, deviceName text, deviceType text, devicePosition integer"
							+ ", device_X_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Y_ORIENTATION_TRANSFORMATION integer"
							+ ", device_Z_ORIENTATION_TRANSFORMATION integer"
							+ ", devicetemperatureOffset float"
							+ ", deviceLocked integer"
							+ ", deviceTag text"
							+ ", deviceClaimed integer"
							+ ", device_sensor_id text"
							+ ", deviceOwner text"
							+ ", device_asset_id text"
							+ ")");
					// ROUTE_SENSOR_INFO_TEMP repeats the column list of ROUTE_SENSOR_INFO from
					// step 8 with no added columns, so the positional copy lines up.
					db2.execSQL("INSERT INTO ROUTE_SENSOR_INFO_TEMP SELECT * FROM ROUTE_SENSOR_INFO");
					db2.execSQL("drop table ROUTE_SENSOR_INFO");
					db2.execSQL("alter table ROUTE_SENSOR_INFO_TEMP RENAME TO ROUTE_SENSOR_INFO");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 30:
				try {
					//Table to hold diagnostics data
					db2.execSQL("create table if not exists diagnostics_table_enhanced (id INTEGER PRIMARY KEY AUTOINCREMENT, diagnosticsid integer, accountid text"
							+ ", diagnosticsOutputData text"
							+ ", diagnosticsSensorid text"
							+ ", diagnosticsRecordts integer"
							+ ")");
					// The index is on diagnosticsSensorid, so it has to be defined after the table
					// above is created.
					defineNewIndices5(db2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 31:
				try {
					//Support for asset trains
					db2.execSQL("alter table ASSET_TRAIN_INFO add column accountid text");
					db2.execSQL("alter table ASSET_INFO add column accountid text");
					db2.execSQL("alter table ASSET_INFO add column asset_train_id text");
					// Runs after the accountid columns exist, because it fills them on the rows
					// already stored.
					setAccountIDToAssetTrainsAndAssets(db2);
					// The indices are on the accountid columns, so they must be defined after the
					// alters above add those columns.
					defineNewIndices6(db2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 32:
				try {
					//add the sensor id to the cached data
					db2.execSQL("alter table cached_data_table add column sensorid text");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			// Versions with no case here change nothing.
			default:
				break;
			}
		}
	}

	/**
	 * Updates the low threshold of a device for a route result, inserting it if no row was updated.
	 * 
	 * @param routeid
	 * @param resultid
	 * @param threshold
	 */
	public synchronized void updateRouteThresoldLow(String routeid,
			String resultid, ThresholdLowRecord threshold) {
		// Any null argument returns without opening the database or writing anything.
		if (routeid == null || resultid == null || threshold == null) {
			return;
		}
		ContentValues content = new ContentValues();
		// The method is synchronized, so calls on one helper instance do not interleave between
		// opening and closing the database.
		SQLiteDatabase dbOpened = openDatabase();
		content.put("routeid", routeid);
		content.put("resultid", resultid);
		// Only the velocity, kurtosis and temperature values are written. On update the other
		// threshold columns keep their stored values; on insert they are NULL, since
		// routethresoldlow declares no defaults.
		content.put("xvrms", threshold.getXvrms());
		content.put("yvrms", threshold.getYvrms());
		content.put("zvrms", threshold.getZvrms());
		content.put("xkurtosis", threshold.getXkurtosis());
		content.put("ykurtosis", threshold.getYkurtosis());
		content.put("zkurtosis", threshold.getZkurtosis());
		content.put("temperature", threshold.getTemperature());
		content.put("deviceName", threshold.getDeviceName());

		try {
			// Rows are matched on resultid and deviceName only; routeid is not part of the match.
			// The update rewrites every matching row, including its routeid.
			if (dbOpened.update("routethresoldlow", content, "resultid = ? AND deviceName = ?",
					new String[] { resultid, String.valueOf(threshold.getDeviceName()) }) == 0) {
				// The insert runs only when the update changed no row, so each (resultid,
				// deviceName) pair gets one row from this method. For example, a first call
				// inserts one row and a second call with the same pair updates it.
				dbOpened.insert("routethresoldlow", null, content);
			}
		} catch (Exception e) {
			// Failures of the update or insert are printed and not rethrown, so the caller cannot
			// tell whether the threshold was stored.
			System.out.println("The exception is" + e.toString());
		}
		// Reached after both success and a caught exception, so every openDatabase call in this
		// method is paired with a closeDatabase call.
		closeDatabase();
	}

}
