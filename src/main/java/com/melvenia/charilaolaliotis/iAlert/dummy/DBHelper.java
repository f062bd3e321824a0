package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

/**
 * Single helper for the app database file. Every table and column name the app stores lives in the
 * constants below, and one background thread is shared for database work.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * These string values are the table and column names written into existing database files.
     * Keep them exactly as spelled here. Changing a value makes the code look for a table or
     * column that older installs do not have, unless the schema version is raised and the upgrade
     * handles it.
     */
    private   static final String ADV_LASTDISCOVERED = "lastdiscovered";
    private   static final String ADV_LAST_ALARM_WEEK = "lastAlarmWeek";
    private   static final String ADV_LAST_ALARM_2_DAYS = "lastAlarmTwoDays";
    private   static final String ADV_LAST_ALARM_MONTH = "lastAlarmLastMonth";
    private   static final String ADV_DEVICEADDRESS = "deviceaddress";
    private   static final String ADV_ACKETDESCRIPTION = "advdescription";
    private   static final String ADV_DEVICENAME = "deviceName";
    private   static final String ADV_TAG            = "advTag";
    private   static final String ADV_TABLE_NAME = "advpacket";
    private   static final String ADV_ISINBASELINESET = "isinbaselineset";
    private   static final String ADV_TEMPERATUREALARMMODE = "isintemperaturealamrmode";
    private   static final String ADV_TEMPERATUREWATCHMODDE = "isintemperaturewatchmode";
    private   static final String ADV_ISINELECTRICALERROR   = "isinelectricalerror";
    private   static final String ADV_VIBRATIONALARM = "isinvibrationalarm";
    private   static final String ADV_ISVIBRATIONWATCH = "isinvibrationwatch";
    private   static final String ADV_ISINPROGNOSTICALARM = "isinporgnosticalarm";
    private   static final String ADV_ISINPROGNOSTICWATCH = "isprognosticwatch";
    private   static final String ADV_ISINBATTERYALAERM = "isinbatteryalarm";
    private static final String ADV_PRESSURE_HIGH_ALARM = "isinpressurehighalarm";
    private static final String ADV_PRESSURE_LOW_ALARM = "isinpressurelowalarm";
    private static final String ADV_PRESSURE_HIGH_WARN = "isinpressurehighwarn";
    private static final String ADV_PRESSURE_LOW_WARN = "isinpressurelowwarn";
    private static final String ADV_TEMPERATURE_HIGH_ALARM = "isintemperaturehighalarm";
    private static final String ADV_TEMPERATURE_LOW_ALARM = "isintemperaturelowalarm";
    private static final String ADV_TEMPERATURE_HIGH_WARN = "isintemperaturehighwarn";
    private static final String ADV_TEMPERATURE_LOW_WARN = "isintemperaturelowwarn";
    /**
     * For this and the other upper-case entries, the stored column name is the same text as the
     * constant's name.
     */
    private   static final String ADV_HARD_SOFT_REV      = "ADV_HARD_SOFT_REV";
    private   static final String ADV_TEMP      = "ADV_TEMP";
    private   static final String ADV_VRMS_X      = "ADV_VRMS_X";
    private   static final String ADV_VRMS_Y      = "ADV_VRMS_Y";
    private   static final String ADV_VRMS_Z      = "ADV_VRMS_Z";
    private   static final String ALARM_WAKE_UP_RATE = "alarm_wake_up_rate";
    private   static final String ACQUISITION_RATE   = "acquisition_rate";
    private static final String ADVBYTEARRAY_TABLE_NAME = "advpacketbytearray";
    private   static final String CURVES_TABLE_NAME = "CURVES_DATA";
    private   static final String RPDCURVE_TABLE_NAME = "rpdcurvetable";
    private   static final String SERIAL_NUMBERS_TABLE_NAME = "SERIAL_NUMBERS";
    private static final String VRMSROW_TABLE_NAME = "vrmstable";
    private   static final String SERIAL_IALERT_ID = "IALERT_ID";
    private   static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    private   static final String RPD_TABLE_NAME = "RPD_DATA";
    private   static final String RPD_COL = "RPD";
    private   static final String SERIAL_USER_SERIAL_NUMBER = "USER_SERIAL_NUMBER";
    private   static final String CURVE_IMG_COL = "CURVES_IMG";
    private   static final String EQ_INFO = "EQUIPMENT_DATA";
    private   static final String EQ_IALERT_ID = "IALERT_ID";
    private   static final String EQ_INFO_TABLE_NAME = "EQUIPMENT_INFO";
    private   static final String SENSOR_OWNER_TABLE = "SENSOR_OWNER";
    private   static final String ASSET_INFO = "ASSET_DATA";
    private   static final String ASSET_TABLE = "ASSET_INFO";
    private   static final String ASSET_TRAIN_INFO = "ASSET_TRAIN_DATA";
    private   static final String ASSET_TRAIN_TABLE = "ASSET_TRAIN_INFO";
    /**
     * This constant and ASSET_TRAIN_ID both name the column "asset_train_id", so a change to one
     * must be mirrored in the other.
     */
    private   static final String ASSET_ASSET_TRAIN_ID = "asset_train_id";
    private   static final String ASSET_ASSET_ID = "asset_id";
    private   static final String ASSET_TRAIN_ID = "asset_train_id";
    /**
     * Several constants share the column name "accountid" (asset, asset train, diagnostics, cached
     * data and baseline tables). They are separate tables, so each can be changed on its own, but
     * only alongside its own schema change.
     */
    private   static final String ASSET_ACCOUNT_ID = "accountid";
    private   static final String ASSET_TRAIN_ACCOUNT_ID = "accountid";
    private   static final String ASSET_AS_BUILT = "asset_as_built";
    private   static final String BATT_TABLE_NAME = "BATTERY_STATS";
    private   static final String BATT_IALERT_ID = "IALERT_ID";
    private   static final String BATT_TIMESTAMP = "BATT_TIMESTAMP";
    private   static final String BATT_DATA = "BATT_DATA";
    private   static final String AWS_MESSAGE = "awsmessage";
    private   static final String TABLE_FOR_UPLOAD = "tableupload";
    private   static final String LASTUPDATETABLE = "lastupdate";
    /**
     * File name under the app's databases directory. A different name opens a new, empty database,
     * and exportDatabase finds the file by this name.
     */
    private   static final String DATABASE_NAME = "Charlal20F.db";
    private   static final String TREND_RUNTIME = "runtime";
    /**
     * Public so other classes can refer to the device name column. Many tables below also use
     * "deviceName" as their device column.
     */
    public    static final String TREND_DEVICE_NAME = "deviceName";
    private   static final String FFT_RUNTIME = "runtime";
    private   static final String TWF_RUNTIME = "runtime";
    private   static final String TWF_DATA_X = "datax";
    private   static final String TWF_DATA_Y = "datay";
    private   static final String TWF_DATA_Z = "dataz";

    private   static final String ROUTE_TABLE = "routetable";
    private   static final String ROUTE_SENSOR_TABLE = "ROUTE_SENSOR_INFO";

    private   static final String TREND_KURTOSIS_X = "xqrms";
    private   static final String TREND_VRMS_X = "xrms";
    private   static final String XKURTOSIS = "xkurtosis";
    private   static final String TREND_KURTOSIS_Y = "yqrms";
    private   static final String TREND_VRMS_Y = "yrms";
    private   static final String YKURTOSIS = "ykurtosis";
    private   static final String TREND_KURTOSIS_Z = "zqrms";
    private   static final String TREND_VRMS_Z = "zrms";
    private   static final String ZKURTOSIS = "zkurtosis";
    private   static final String TREND_TEMPERATURE = "temperature";
    private   static final String TREND_TIMESTAMP = "timestamp";
    private   static final String TREND_RECORD_TS = "recordts";
    private   static final String TREND_TIMESTAMP_DATE = "timestampdate";

    private   static final String ROUTE_FFT_TABLE_AWS = "routeffttableaws";
    private   static final String FFT_RECORD_TS = "recordts";
    private   static final String FFT_TIMESTAMP = "timestamp";
    private   static final String FFT_DATA_X = "datax";
    private   static final String FFT_DATA_Y = "datay";
    private   static final String FFT_DATA_Z = "dataz";
    private   static final String FFT_TIMESTAMP_DATE = "timestampdate";

    private   static final String ROUTE_TWF_TABLE_AWS = "routetwftableaws";
    private   static final String TWF_RECORD_TS = "recordts";
    private   static final String TWF_TIMESTAMP = "timestamp";
    private   static final String TWF_TIMESTAMP_DATE = "timestampdate";


    private static final String ROUTE_FFT_TABLE = "routeffttable";
    private   static final String ROUTE_TWF_TABLE = "routetwftable";

    private   static final String DELETE_ROUTE_REQUESTS_TABLE = "DELETE_ROUTE_REQUESTS_TABLE";

    private   static final String UPDATE_ROUTE_REQUESTS_TABLE = "UPDATE_ROUTE_REQUESTS_TABLE";

    private   static final String ROUTE_RESULT_TABLE = "routeresulttable";
    private   static final String ROUTE_DEVICE_SUMMARY_TABLE = "routedevicesummariestable";

    private   static final String EQUIPMAP = "equipmap";
    private   static final String EQUIPDETAILS = "edquipdetails";
    private   static final String EQUIPDEVICENAME = "deviceName";

    private   static final String LOCATION_TABLE = "locations";
    private   static final String LOCATION_DEVICE_NAME = "deviceName";


    private   static final String SENSOR_LOCKED = "deviceLocked";
    private   static final String SENSOR_CLAIMED = "deviceClaimed";
    private   static final String SENSOR_OWNERSHIP = "sensorOwnership";
    private   static final String SENSOR_OWNERSHIP_PRO_ACCOUNT = "proAccount";

    private   static final String SENSOR_SENSOR_ID = "device_sensor_id";
    private   static final String SENSOR_ASSET_ID = "device_asset_id";
    private   static final String SENSOR_DEVICE_NAME = "deviceName";
    private   static final String SENSOR_X_ORIENTATION_TRANSFORMATION = "device_X_ORIENTATION_TRANSFORMATION";
    private   static final String SENSOR_Y_ORIENTATION_TRANSFORMATION = "device_Y_ORIENTATION_TRANSFORMATION";
    private   static final String SENSOR_Z_ORIENTATION_TRANSFORMATION = "device_Z_ORIENTATION_TRANSFORMATION";
    private   static final String SENSOR_POSITION = "devicePosition";
    private   static final String SENSOR_MOUNTING_OPTION = "mountingOption";
    private   static final String SENSOR_TEMPERETATURE_OFFSET = "devicetemperatureOffset";
    private   static final String SENSOR_TAG = "deviceTag";
    private   static final String SENSOR_ACTIVATION = "sensorActivation";
    private   static final String SENSOR_TYPE = "deviceType";

    private   static final String PRESSURE_SENSOR_TYPE_BLOB = "pressure_sensor_type_blob";
    private   static final String PRESSURE_ACQUISITION_RATE_BLOB = "pressure_acquisition_rate_blob";
    private   static final String PRESSURE_THRESHOLDS_BLOB = "pressure_thresholds_blob";
    private   static final String PRESSURE_ADVBYTEARRAY_BLOB = "pressure_advpacketbytearray_blob";

    private static final String PRESSURE_ALARM_CURRENT_TIMESTAMP = "pressure_alarm_current_timestamp";
    private static final String PRESSURE_CURRENT_TIMESTAMP = "pressure_current_timestamp";
    private static final String PRESSURE_HOURS_RUNNING = "hours_running";

    private   static final String PRESSURE_ADV_LASTDISCOVERED = "lastdiscovered";
    private   static final String PRESSURE_ADV_LAST_ALARM_WEEK = "lastAlarmWeek";
    private   static final String PRESSURE_ADV_LAST_ALARM_2_DAYS = "lastAlarmTwoDays";
    private   static final String PRESSURE_ADV_LAST_ALARM_MONTH = "lastAlarmLastMonth";
    private   static final String PRESSURE_ADV_DEVICEADDRESS = "deviceaddress";
    private   static final String PRESSURE_ADV_DEVICENAME = "deviceName";
    private   static final String PRESSURE_ADV_TAG            = "advTag";
    private   static final String PRESSURE_ADV_TABLE_NAME = "pressure_advpacket";

    private   static final String PRESSURE_IN_BATTERYALARM = "inbatteryalarm";

    private   static final String PRESSURE_ADV_ISINBATTERYALARM = "isinbatteryalarm";

    private   static final String PRESSURE_ADV_HARD_SOFT_REV = "ADV_HARD_SOFT_REV";

    private   static final String PRESSURE_DEVICENAME = "deviceName";
    private   static final String PRESSURE_PRESSURE = "pressure";
    private   static final String PRESSURE_TEMP = "temperature";
    private static final String PRESSURE_TABLE_TREND = "pressure_trendtable";
    private static final String PRESSURE_TABLE_ALARM_TREND = "pressure_alarmtrendtable";
    private static final String ROUTE_PRESSURE_TABLE_TREND = "route_pressure_trendtable";
    private static final String ROUTE_PRESSURE_TABLE_TREND_UNIQUE = "route_pressure_trendtable_unique";


    private   static final String PRESSURE_TREND_PRESSURE = "pressure";
    private   static final String PRESSURE_TREND_TEMPERATURE = "temperature";
    private   static final String PRESSURE_TREND_TIMESTAMP = "timestamp";
    private   static final String PRESSURE_TREND_RUNTIME = "runtime";
    private   static final String PRESSURE_TREND_DEVICENAME = "deviceName";
    private   static final String PRESSURE_TREND_RECORD_TS = "recordts";
    private   static final String PRESSURE_ADVBYTEARRAY_TABLE_NAME = "pressure_advpacketbytearray";
    private   static final String PRESSURE_THRESHOLDS_TABLE_NAME = "pressure_thresholds";
    private static final String ROUTE_PRESSURE_THRESHOLDS_TABLE_NAME = "route_pressure_thresholds";

    private   static final String PRESSURE_THRESHOLDS_DEVICENAME = "deviceName";
    private   static final String PRESSURE_PROPERTIES_TABLE_NAME = "pressure_properties";

    private   static final String RUNNING_THRESHOLD_DEVICE_NAME = "deviceName";
    private   static final String RUNNING_THRESHOLD_VALUE = "runningThreshold";
    private   static final String RUNNING_THRESHOLD_TABLE = "running_threshold";
    private   static final String RUNNING_THRESHOLD_FIRMWARE_VERSION = "firmware_version";

    private   static final String SENSOR_TABLE = "SENSOR_INFO";

    private   static final String DIAGNOSTICS_TABLE = "diagnostics_table";
    private   static final String DIAGNOSTICS_TABLE_ENHANCED = "diagnostics_table_enhanced";
    private   static final String DIAGNOSTICS_ACCOUNT_ID = "accountid";
    private   static final String DIAGNOSTICS_RECORD_TS = "diagnosticsRecordts";
    private   static final String DIAGNOSTICS_OUTPUT_DATA_INFO = "diagnosticsOutputData";
    private   static final String DIAGNOSTICS_ID = "diagnosticsid";
    private   static final String DIAGNOSTICS_SENSOR_ID = "diagnosticsSensorid";

    private   static final String CACHED_DATA_ACCOUNT_ID = "accountid";
    private   static final String CACHED_DATA_SENSOR_ID = "sensorid";
    private   static final String CACHED_DATA_LATEST_DIAGNOSTICS_DATE = "latestDiagnosticsDate";
    private   static final String CACHED_DATA_TABLE = "cached_data_table";

    private   static final String COUNTERS_TABLE_NAME = "COUNTERS";
    private   static final String COUNTERS_ID = "id";
    private   static final String COUNTERS_TIMESTAMP = "TIMESTAMP";
    private   static final String COUNTERS_VRMS_X = "VRMS_X";
    private   static final String COUNTERS_VRMS_Y = "VRMS_Y";
    private   static final String COUNTERS_VRMS_Z = "VRMS_Z";
    private   static final String COUNTERS_IN_VIBRATION = "IN_VIBRATION";
    private   static final String COUNTERS_IN_ALARM = "IN_ALARM";
    private   static final String COUNTERS_TOTAL_RUNTIME = "TOTAL_RUNTIME";
    private   static final String COUNTERS_RUNNING = "RUNNING";
    private   static final String COUNTERS_IDLE = "IDLE";
    private   static final String COUNTERS_TEMPERATURE = "TEMPERATURE";
    private   static final String COUNTERS_DEVICE_NAME = "DEVICE_NAME";

    private static final String ROUTE_TABLE_TREND = "routetrendtable";
    private static final String ROUTE_TABLE_TREND_UNIQUE = "routetrendtableunique";
    private static final String ROUTE_TABLE_TREND_AWS = "routetrendtableaws";
    private static final String ROUTE_TABLE_TREND_AWS_UNIQUE = "routetrendtableawsunique";

    private   static final String ROUTE_FFT_ALARM_TABLE = "routefftalarmtable";

    private   static final String CREATE_ROUTE_REQUESTS_TABLE = "CREATE_ROUTE_REQUESTS_TABLE";

    private   static final String CREATE_ROUTE_STATUS_REQUESTS_TABLE = "CREATE_ROUTE_STATUS_REQUESTS_TABLE";

    private   static final String TABLE_TREND = "trendtable";

    private   static final String FFT_TABLE = "ffttable";

    private   static final String TWF_TABLE = "twftable";

    private   static final String TABLE_ALARM_TREND = "alarmtrendtable";

    private   static final String TABLE_TREND_AWS = "trendtableaws";

    private   static final String FFT_TABLE_AWS = "ffttableaws";

    private   static final String FFT_ALARM_TABLE = "fftalarmtable";

    private   static final String FFT_ALARM_TABLE_AWS = "fftalarmtableaws";

    private   static final String FFT_LONG_TABLE = "fftlongtable";

    private   static final String FFT_LONG_TABLE_AWS = "fftlongtableaws";

    private   static final String FFT_BASELINE_TABLE = "fft_baseline_table";

    private   static final String FFT_BASELINE_ID = "baselineid";

    private   static final String FFT_BASELINE_SENSOR_ID = "sensorid";

    private   static final String FFT_BASELINE_DEVICE_NAME = "deviceName";

    private   static final String FFT_BASELINE_ASSET_ID = "assetid";

    private   static final String FFT_BASELINE_ACCOUNT_ID = "accountid";

    private   static final String FFT_BASELINE_TIMESTAMP = "timestamp";

    private   static final String FFT_BASELINE_RECORD_TS = "recordts";

    private   static final String FFT_BASELINE_FFT_TYPE_ID = "fftTypeId";

    private   static final String TWF_TABLE_AWS = "twftableaws";

    private   static final String FFT_ASSET_ID = "assetid";

    private   static final String FIELD_LAT = "lat";

    private   static final String FIELD_LNG = "lng";

    /**
     * VRMS_TABLE_NAME and COUNTER_TABLE_NAME both name "counterstable". Code using either one
     * reaches the same table.
     */
    public    static final String VRMS_TABLE_NAME = "counterstable";

    private   static final String COUNTER_TIMESTAMP = "timestamp";

    private   static final String COUNTER_TABLE_NAME = "counterstable";

    private   static final String COUNTER_TEMPERATURE = "temperature";

    private   static final String COUNTERXRMS = "xrms";

    private   static final String COUNTERYRMS = "yrms";

    private   static final String COUNTERZRMS = "zrms";

    /**
     * VRMS_X, THRESOLDXRMS and VXRMS_THRESOLD all equal "xvrms", and the Y and Z sets match the
     * same way. The public ones and the threshold ones must stay equal for queries to agree.
     */
    public    static final String VRMS_X = "xvrms";

    private   static final String THRESOLDHIGHTABLE = "thresoldhigh";

    private   static final String THRESOLDLOWTABLE = "thresoldlow";

    private   static final String ROUTE_THRESOLDHIGHTABLE = "routethresoldhigh";

    private   static final String ROUTE_THRESOLDLOWTABLE = "routethresoldlow";

    private   static final String THRESOLDXRMS = "xvrms";

    private   static final String THRESOLDYRMS = "yvrms";

    private   static final String THRESOLDZRMS = "zvrms";

    private   static final String VXRMS_THRESOLD = "xvrms";

    private   static final String VYRMS_THRESOLD = "yvrms";

    private   static final String VzRMS_THRESOLD = "zvrms";

    private   static final String THRESHOLD_DEVICE_NAME = "deviceName";

    public    static final String VRMS_Y = "yvrms";

    public    static final String VRMS_Z = "zvrms";

    private   static final String REPORT_TREND_VRMS_X_MAX = "xrms_max";
    private   static final String REPORT_TREND_VRMS_X_MED = "xrms_med";
    private   static final String REPORT_TREND_VRMS_X_MIN = "xrms_min";

    private   static final String REPORT_TREND_VRMS_Y_MAX = "yrms_max";
    private   static final String REPORT_TREND_VRMS_Y_MED = "yrms_med";
    private   static final String REPORT_TREND_VRMS_Y_MIN = "yrms_min";

    private   static final String REPORT_TREND_VRMS_Z_MAX = "zrms_max";
    private   static final String REPORT_TREND_VRMS_Z_MED = "zrms_med";
    private   static final String REPORT_TREND_VRMS_Z_MIN = "zrms_min";

    private   static final String REPORT_TREND_KURTOSIS_X_MAX = "xkurt_max";
    private   static final String REPORT_TREND_KURTOSIS_X_MED = "xkurt_med";
    private   static final String REPORT_TREND_KURTOSIS_X_MIN = "xkurt_min";

    private   static final String REPORT_TREND_KURTOSIS_Y_MAX = "ykurt_max";
    private   static final String REPORT_TREND_KURTOSIS_Y_MED = "ykurt_med";
    private   static final String REPORT_TREND_KURTOSIS_Y_MIN = "ykurt_min";

    private   static final String REPORT_TREND_KURTOSIS_Z_MAX = "zkurt_max";
    private   static final String REPORT_TREND_KURTOSIS_Z_MED = "zkurt_med";
    private   static final String REPORT_TREND_KURTOSIS_Z_MIN = "zkurt_min";

    private   static final String REPORT_TREND_TEMP_MAX = "temp_max";
    private   static final String REPORT_TREND_TEMP_MED = "temp_med";
    private   static final String REPORT_TREND_TEMP_MIN = "temp_min";

    private   static final String REPORT_TREND_RUNTIME = "runtime";
    private   static final String REPORT_TREND_TIMESTAMP = "timestamp";
    private   static final String REPORT_TREND_DEVICE_NAME = "deviceName";
    private   static final String REPORT_TREND_RECORD_TS = "recordts";

    private   static final String REPORT_TABLE = "reports";

    private static final Object obj1 = new Object();

    private static final Object obj = new Object();

    /**
     * Created once, on the first call to getInstance, and held for the rest of the process.
     */
    private static DBHelper instance;

    private static HandlerThread databaseThread;

    private static Looper databaseLooper;

    private static Handler databaseHandler;

    /**
     * Set only when the task posted in getInstance runs on the database thread. It can therefore
     * still be null just after the first getInstance call returns. Code that reads it should do so
     * through databaseHandler, so it runs after that task.
     */
    private static SQLiteDatabase mDatabase;

    private DBHelper(Context context) {
        // Schema version 32. SQLiteOpenHelper compares this with the version stored in the file
        // and calls onUpgrade when the file is older. Any change to the table or column constants
        // above needs this raised, plus matching upgrade steps.
        super(context, DATABASE_NAME, null, 32);
    }

    /**
     * Synchronized so concurrent first calls create only one helper and one database thread.
     * App.context must already be set before the first call, because it is passed to the
     * SQLiteOpenHelper constructor.
     */
    public static synchronized DBHelper getInstance() throws IllegalStateException {
        if(instance == null){
            instance = new DBHelper(App.context);
            // The second argument is an android.os.Process thread priority; 10 is
            // THREAD_PRIORITY_BACKGROUND. The thread is started here and is never quit in this
            // class, so it lives as long as the process.
            databaseThread = new HandlerThread("Database access", 10);
            databaseThread.start();
            // getLooper blocks until the started thread has prepared its looper, so the Handler
            // below always has a live looper.
            databaseLooper = databaseThread.getLooper();
            databaseHandler = new Handler(databaseLooper);
            // The writable database is opened on the background database thread
            databaseHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Opening may create or upgrade the file, which runs onCreate or onUpgrade on
                    // this thread rather than the caller's. An exception thrown while opening
                    // surfaces on the database thread, not in getInstance.
                    mDatabase = instance.getWritableDatabase();
                }
            });
        }
        // Returned as soon as the open task has been posted, without waiting for it to finish.
        return instance;
    }

    /**
     * Copies the raw database file to the root of external storage. It works on the file bytes
     * only and does not open the database. Failures are logged and not reported to the caller, so
     * a missing backup is visible only in the log.
     */
    public static void exportDatabase()
    {
        String LOG_FRAG = "COPY DATABSSE";
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // Nothing is copied if external storage is not writable. This is a silent skip: there
            // is no log line on this path.
            if (sd.canWrite()) {
                // With Environment.getDataDirectory() as "/data", this resolves to
                // /data/data/<PACKAGE_NAME>/databases/Charlal20F.db. java.io.File collapses the
                // doubled separators, so "//" works the same as "/".
                // AfterDrawerActivity.PACKAGE_NAME must already be set, or the path points to the
                // wrong directory.
                String  currentDBPath= "//data//" + AfterDrawerActivity.PACKAGE_NAME + "//databases//"+DATABASE_NAME+"";
                // Fixed name with no timestamp, so each export overwrites the previous backup.
                // FileOutputStream truncates an existing file before the copy starts.
                String backupDBPath  = "demotoday.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                // If the database has never been opened, the file does not exist and the method
                // returns without copying or logging.
                if (currentDB.exists()) {
                    Log.w(LOG_FRAG,"file exists");
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // Copies from position 0 for the source size measured at this moment. Bytes
                    // written to the database after this point are not included.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            // Every exception in the copy ends here, including a SecurityException when storage
            // permission is missing. It is logged as a warning and not rethrown.
            Log.w(LOG_FRAG, e.toString());
        }
    }

}
