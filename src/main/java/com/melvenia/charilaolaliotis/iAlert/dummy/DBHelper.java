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
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import com.ObjectBox;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureInitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.EquipRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.OutputAssetSensor;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecord;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.ITTSystemParamsRecord;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.AWS.FFTRecordComparator;
import com.melvenia.iAlert.AWS.TrendRecordComparator;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.PressureRouteDeviceSummary;
import com.melvenia.iAlert.routes.RecurrenceFrequency;
import com.melvenia.iAlert.routes.Route;
import com.melvenia.iAlert.routes.RouteDeviceSummary;
import com.melvenia.iAlert.routes.RouteReportHelper;
import com.melvenia.iAlert.routes.RouteResult;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;
import com.rentavan.charts.SimpleDataAdapter;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.json.JSONException;
import org.json.JSONObject;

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
    private   static final int DATABASE_VERSION = 32;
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
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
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
     * The handler of the database thread, on which callers post their database work.
     */
    public static Handler getDatabaseHandler() {
        getInstance();
        return databaseHandler;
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

	/**
	 * A fresh install creates the tables of the first schema version and then runs every upgrade
	 * step, so new and upgraded databases end up with the same tables, columns and indices.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// advpacket is read by position too: column 1 is deviceName and column 3 is advTag.
		db.execSQL("create table if not exists advpacket (id integer, deviceName text, deviceaddress text, advTag text,"
				+ " lastdiscovered integer, advdescription text, isinbaselineset integer, isintemperaturealamrmode integer,"
				+ " isintemperaturewatchmode integer, isinelectricalerror integer, isinvibrationalarm integer,"
				+ " isinvibrationwatch integer, isinporgnosticalarm integer, isprognosticwatch integer, isinbatteryalarm integer,"
				+ " ADV_HARD_SOFT_REV integer, ADV_TEMP integer, ADV_VRMS_X integer, ADV_VRMS_Y integer, ADV_VRMS_Z integer,"
				+ " PRIMARY KEY(deviceName))");
		// Same layout as alarmtrendtable: the positional inserts leave id unbound, and paging reads by id.
		db.execSQL("create table if not exists trendtable (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceName text,"
				+ "timestamp integer, runtime integer, recordts integer, xrms integer, yrms integer, zrms integer,"
				+ " xqrms integer, yqrms integer, zqrms integer, temperature integer,uploaded integer default 0)");
		for (String table : new String[]{"ffttable", "fftlongtable", "fftalarmtable", "twftable"}) {
			// The axis data is Gson JSON text.
			db.execSQL("create table if not exists " + table + " (id integer, deviceName text, timestamp integer,"
					+ " runtime integer, recordts integer, datax text, datay text, dataz text)");
		}
		for (String table : new String[]{"thresoldhigh", "thresoldlow"}) {
			db.execSQL("create table if not exists " + table + " (id integer, deviceName text, xvrms integer, yvrms integer,"
					+ " zvrms integer, xkurtosis integer, ykurtosis integer, zkurtosis integer, temperature integer,"
					+ " PRIMARY KEY(deviceName))");
		}
		// Column order follows the positional insert in insertReportRecords.
		db.execSQL("create table if not exists reports (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceName text,"
				+ " timestamp integer, runtime integer, recordts integer, xrms_max integer, xrms_med integer, xrms_min integer,"
				+ " yrms_max integer, yrms_med integer, yrms_min integer, zrms_max integer, zrms_med integer, zrms_min integer,"
				+ " temp_max integer, temp_med integer, temp_min integer, xkurt_max integer, xkurt_med integer, xkurt_min integer,"
				+ " ykurt_max integer, ykurt_med integer, ykurt_min integer, zkurt_max integer, zkurt_med integer, zkurt_min integer)");
		db.execSQL("create table if not exists COUNTERS (id integer, DEVICE_NAME text, TIMESTAMP integer, VRMS_X integer,"
				+ " VRMS_Y integer, VRMS_Z integer, IN_VIBRATION integer, IN_ALARM integer, TOTAL_RUNTIME integer,"
				+ " RUNNING integer, IDLE integer, TEMPERATURE integer, PRIMARY KEY(DEVICE_NAME))");
		db.execSQL("create table if not exists counterstable (id integer, deviceName text, timestamp integer, xrms integer,"
				+ " yrms integer, zrms integer, temperature integer, PRIMARY KEY(deviceName))");
		db.execSQL("create table if not exists vrmstable (id integer, deviceName text)");
		db.execSQL("create table if not exists lastupdate (id integer, deviceName text)");
		db.execSQL("create table if not exists rpdcurvetable (id integer, ialertid text)");
		db.execSQL("create table if not exists edquipdetails (id integer, deviceName text, equipmap text)");
		db.execSQL("create table if not exists EQUIPMENT_INFO (id integer, IALERT_ID text, EQUIPMENT_DATA text, PRIMARY KEY(IALERT_ID))");
		db.execSQL("create table if not exists SERIAL_NUMBERS (id integer, IALERT_ID text, SERIAL_NUMBER text,"
				+ " USER_SERIAL_NUMBER text, PRIMARY KEY(IALERT_ID))");
		db.execSQL("create table if not exists BATTERY_STATS (id integer, IALERT_ID text, BATT_TIMESTAMP integer,"
				+ " BATT_DATA blob, PRIMARY KEY(IALERT_ID))");
		db.execSQL("create table if not exists CURVES_DATA (id integer, USER_SERIAL_NUMBER text, CURVES_IMG blob,"
				+ " PRIMARY KEY(USER_SERIAL_NUMBER))");
		db.execSQL("create table if not exists RPD_DATA (id integer, USER_SERIAL_NUMBER text, RPD text,"
				+ " PRIMARY KEY(USER_SERIAL_NUMBER))");
		onUpgrade(db, 1, DATABASE_VERSION);
	}

	private void defineIndices(SQLiteDatabase database) {
		// Only tables of the first schema version exist when step 2 calls this.
		database.execSQL("create index if not exists trend_index ON trendtable ( deviceName ) ");
		database.execSQL("create index if not exists fft_index ON ffttable ( deviceName, recordts ) ");
		database.execSQL("create index if not exists fft_long_index ON fftlongtable ( deviceName, recordts ) ");
		database.execSQL("create index if not exists fft_alarm_index ON fftalarmtable ( deviceName, recordts ) ");
		database.execSQL("create index if not exists twf_index ON twftable ( deviceName, recordts ) ");
		database.execSQL("create index if not exists reports_index ON reports ( deviceName ) ");
	}

	private void defineNewIndices1(SQLiteDatabase database) {
		database.execSQL("create index if not exists trend_aws_index ON trendtableaws ( deviceName, accountid ) ");
		database.execSQL("create index if not exists fft_aws_index ON ffttableaws ( deviceName, accountid, recordts ) ");
		database.execSQL("create index if not exists fft_long_aws_index ON fftlongtableaws ( deviceName, accountid, recordts ) ");
		database.execSQL("create index if not exists fft_alarm_aws_index ON fftalarmtableaws ( deviceName, accountid, recordts ) ");
		database.execSQL("create index if not exists twf_aws_index ON twftableaws ( deviceName, accountid, recordts ) ");
		database.execSQL("create index if not exists route_trend_aws_index ON routetrendtableaws ( resultid, deviceName, accountid ) ");
		database.execSQL("create index if not exists route_fft_aws_index ON routeffttableaws ( resultid, deviceName, accountid ) ");
		database.execSQL("create index if not exists route_twf_aws_index ON routetwftableaws ( resultid, deviceName, accountid ) ");
	}

	private void defineNewIndices2(SQLiteDatabase database) {
		database.execSQL("create index if not exists fft_baseline_index ON fft_baseline_table ( deviceName, accountid ) ");
	}

	private void defineNewIndices3(SQLiteDatabase database) {
		// Step 27 has no try block, so only tables that every database has by then are indexed.
		database.execSQL("create index if not exists alarm_trend_index ON alarmtrendtable ( deviceName ) ");
		database.execSQL("create index if not exists pressure_trend_index ON pressure_trendtable ( deviceName ) ");
		database.execSQL("create index if not exists pressure_alarm_trend_index ON pressure_alarmtrendtable ( deviceName ) ");
		database.execSQL("create index if not exists route_trend_index ON routetrendtable ( resultid, deviceName ) ");
		database.execSQL("create index if not exists route_fft_index ON routeffttable ( resultid, deviceName ) ");
		database.execSQL("create index if not exists route_twf_index ON routetwftable ( resultid, deviceName ) ");
		database.execSQL("create index if not exists route_pressure_trend_index ON route_pressure_trendtable ( resultid, deviceName ) ");
		database.execSQL("create index if not exists route_device_summary_index ON routedevicesummariestable ( resultid ) ");
	}

	private void defineNewIndices4(SQLiteDatabase database) {
		database.execSQL("create index if not exists route_trend_unique_index ON routetrendtableunique ( resultid, deviceName ) ");
		database.execSQL("create index if not exists route_trend_aws_unique_index ON routetrendtableawsunique ( resultid, deviceName, accountid ) ");
		database.execSQL("create index if not exists route_pressure_trend_unique_index ON route_pressure_trendtable_unique ( resultid, deviceName ) ");
	}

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
  
  /**
   * One queued message: raw payload bytes plus topic. The ID is set only when the message is read
   * back from awsmessage, and deletion uses it to find the row.
   */
  public static class Message {
    
    private long id;
    private String topic;
    private byte[] data;
  
    Message() { }
    
    public static Message message(byte[] data, String topic) {
      Message m = new Message();
      m.setData(data);
      m.setTopic(topic);
      return m;
    }
    
    public void setId(long id) {
      this.id = id;
    }
    
    public byte[] getData() {
      return data;
    }
  
    public String getTopic() {
      return topic;
    }
  
    private void setTopic(String topic) {
      this.topic = topic;
    }
  
    private void setData(byte[] data) {
      this.data = data;
    }
  }

  /**
   * Static, so it is shared across all DBHelper instances, unlike the synchronized methods, which
   * lock on the instance.
   */
  private static final Object databaseLock = new Object();

  public synchronized void deleteIAlertInformationAfterErase(String deviceName, ITTPeripheral.SensorType sensorType){
    // A null device name returns before the database is opened.
    if(deviceName == null)
      return;
    SQLiteDatabase db = this.openDatabase();
    String[] whereArgs = new String[]{deviceName};

    // Branches compare ordinals. Any sensor type not listed deletes nothing from SQLite here,
    // though its JSON records below are still removed. The iAlert2 tables key the device under
    // different column names (DEVICE_NAME, IALERT_ID, ialertid, deviceName), all matched against
    // the same device name.
    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
      db.delete("COUNTERS", "DEVICE_NAME" + " = ?", whereArgs);
      db.delete("EQUIPMENT_INFO", "IALERT_ID" + " = ?", whereArgs);
      db.delete("trendtable", "deviceName" + " = ?", whereArgs);
      db.delete("alarmtrendtable", "deviceName" + " = ?", whereArgs);
      db.delete("ffttable", "deviceName" + " = ?", whereArgs);
      db.delete("fftlongtable", "deviceName" + " = ?", whereArgs);
      db.delete("rpdcurvetable", "ialertid" + " = ?", whereArgs);
      db.delete("edquipdetails", "deviceName" + " = ?", whereArgs);
      db.delete("twftable", "deviceName" + " = ?", whereArgs);
      db.delete("fftalarmtable", "deviceName" + " = ?", whereArgs);
      db.delete("vrmstable", "deviceName" + " = ?", whereArgs);
      db.delete("reports", "deviceName" + " = ?", whereArgs);
      db.delete("SENSOR_INFO", "deviceName" + " = ?", whereArgs);
    }
    else if(sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()){
      db.delete("pressure_trendtable", "deviceName" + " = ?", whereArgs);
      db.delete("pressure_alarmtrendtable", "deviceName" + " = ?", whereArgs);
      db.delete("SENSOR_INFO", "deviceName" + " = ?", whereArgs);
    } else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
      // iAlert3 data lives in ObjectBox rather than SQLite, so only SENSOR_INFO is deleted through
      // db for these types.
      ObjectBox.deleteiAlert3DoTrendRecord(sensorType, deviceName);
      ObjectBox.deleteiAlert3SystemStructure(deviceName);
      // OHS sensors get every iAlert3 deletion plus their own system structure.
      if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
        ObjectBox.deleteiAlert3OHSSystemStructure(deviceName);
      }
      ObjectBox.deleteiAlert3TrendRecords(sensorType, deviceName);
      ObjectBox.deleteiAlert3FFTRecords(deviceName);
      ObjectBox.deleteiAlert3UIFFTRecords(deviceName);
      db.delete("SENSOR_INFO", "deviceName" + " = ?", whereArgs);

    }

    this.closeDatabase();
    // Runs after the database is closed, and for every sensor type.
    deleteRecordsAsJsonForIAlert(deviceName);
  }

  public String getDevAddress(String deviceName){
    String selectQuery = "SELECT  * FROM advpacket WHERE deviceName =  ?";
    SQLiteDatabase db = this.openDatabase();
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
    String devaddress = null;
    if (cursor != null && cursor.moveToFirst()) {
      // Every matching row is visited and the last one wins. Null when no row matches.
      do {
        devaddress = cursor.getString(cursor.getColumnIndex("deviceaddress"));
      }
      while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
    return devaddress;
  }

  public void addAWSMessage(byte[] message, String topic) {
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    values.put("awsmessage", message);
    values.put("topic", topic);
    db.insert("awsmessage", null, values);
    this.closeDatabase();
  }
  public void getAWSMessages(ArrayList<Message> messagesFromOld) {
    // Select All Query
    String selectQuery = "SELECT * FROM awsmessage";

    SQLiteDatabase db = this.openDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // looping through all rows and adding to list
    if (cursor != null && cursor.moveToFirst()) {
      do {
        // Column 0 is taken as the row ID, so it must stay the first column of awsmessage.
        long id = cursor.getLong(0);
        byte[] message = cursor.getBlob(cursor.getColumnIndex("awsmessage"));
        String topic = cursor.getString(cursor.getColumnIndex("topic"));
        Message m = Message.message(message, topic);
        m.setId(id);
        // Appends to the caller's list without clearing it, so existing entries are kept.
        messagesFromOld.add(m);
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
  }

  public void deleteAWSMessage(Message message) {
    SQLiteDatabase db = this.openDatabase();
    db.delete("awsmessage",
        "id" + " = " + message.id, null);
    this.closeDatabase();
  }
  // Adding/Updating firmware version
  public synchronized void addFirmwareVersion(String deviceName, int firmwareVersion) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("firmware_version", firmwareVersion);
    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }
  public synchronized int getFirmwareVersion(String deviceName) {
    String selectQuery = "SELECT  firmware_version FROM running_threshold WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});

    int firmwareVersion = 0;

    // 0 when the device has no row.
    if (cursor != null && cursor.moveToFirst()) {
      firmwareVersion =  cursor.getInt(0);
    }
    if (cursor != null) {
      cursor.close();
    }

    return firmwareVersion;
  }
  // Adding/Updating running threshold
  public synchronized void addRunningThreshold(String deviceName, int firmwareVersion, float runningThreshold) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("firmware_version", firmwareVersion);
	  values.put("runningThreshold", runningThreshold);
    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }
  public synchronized float getRunningThreshold(String devicename) {
    String selectQuery = "SELECT runningThreshold FROM running_threshold WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devicename)});

    float runningThreshold = 0;

    if (cursor != null && cursor.moveToFirst()) {
        // A row can exist without a threshold when it was first created by addFirmwareVersion or
        // the system-params methods. Only a REAL value is read, so a NULL or other type leaves the
        // result at 0, the same as a missing row.
        if(cursor.getType(0) == Cursor.FIELD_TYPE_FLOAT){
            runningThreshold = cursor.getFloat(0);
        }
    }
    if (cursor != null) {
      cursor.close();
    }

    return runningThreshold;
  }

  public synchronized void addITTSystemParamsRecord(String devicename, ITTSystemParamsRecord record) {
    // A null record is a no-op and nothing is opened.
    if(record == null)
      return;

    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", devicename);
    // Stored exactly as the getters return them, with no unit conversion.
    values.put("acquisition_rate", record.getAcquisitionRateIn5SecondsInterval());
    values.put("alarm_wake_up_rate", record.getAlarmCheckIntervalIn5SecondsInterval());

    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(devicename)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }
  /**
   * Update a iAlert sensor itt system params record in the SQLITE table.
   *
   * @param item {@link ExampleListItem}
   */
  public synchronized void addITTSystemParams(String devicename, ExampleListItem item) {
    
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", devicename);
    values.put("acquisition_rate", item.getAcquisitionRate());
    values.put("alarm_wake_up_rate", item.getAlarmWakeupRate());

    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(devicename)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }

  public synchronized ArrayList<Integer> getITTSystemParamsInfo(String devicename) {

    ArrayList<Integer> listItems = new ArrayList<>();
    // Select All Query
    String selectQuery = "SELECT  * FROM running_threshold WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devicename)});

    // Empty list when the device has no row, otherwise exactly [acquisition_rate,
    // alarm_wake_up_rate] in that order.
    if (cursor != null && cursor.moveToFirst()) {
      int acquisition_rate =  cursor.getInt(cursor.getColumnIndex("acquisition_rate"));
      int alarm_wake_up_rate =  cursor.getInt(cursor.getColumnIndex("alarm_wake_up_rate"));
      listItems.add(acquisition_rate);
      listItems.add(alarm_wake_up_rate);
    }
    if (cursor != null) {
      cursor.close();
    }

    return listItems;
  }

  /**
   * Writes all four pressure columns at once. The single-field methods below upsert into the same
   * per-device row and leave the other columns intact.
   */
  public synchronized void addPressureSensorProperties(String deviceName, PressureInitialDataCallBack.PressureInitialDataCallBackResult pressureInitialDataCallBackResult) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_sensor_type_blob", pressureInitialDataCallBackResult.getPressureSensorType().getSensorTypeData());
    values.put("pressure_acquisition_rate_blob", pressureInitialDataCallBackResult.getAcquisitionRateBytes());
    values.put("pressure_current_timestamp", pressureInitialDataCallBackResult.getCurrent_timestamp());
    values.put("pressure_alarm_current_timestamp", pressureInitialDataCallBackResult.getAlarm_current_timestamp());
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public synchronized void addPressureSensorType(String deviceName, ITTPressureSensor.ITTPressureSensorType pressureSensorType) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_sensor_type_blob", pressureSensorType.getSensorTypeData());
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public synchronized void addPressureSensorAcquisitionRate(String deviceName, byte[] acquisitionRateBytes) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_acquisition_rate_blob", acquisitionRateBytes);
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public synchronized int getPressureSensorAcquisitionRate(String deviceName) {
    // Select All Query
    String selectQuery = "SELECT  * FROM pressure_properties WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});

    int acquisitionRate = 0;
    // 0 when the device has no pressure_properties row.
    if (cursor != null && cursor.moveToFirst()) {
      byte[] acquisitionRateBytes =  cursor.getBlob(cursor.getColumnIndex("pressure_acquisition_rate_blob"));
      acquisitionRate = ParserHelper.parseLittleEndian16BitUInt(acquisitionRateBytes);

    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
    return acquisitionRate;
  }

  public synchronized void addPressureSensorCurrentTimestamp(String deviceName, int currentTimestamp) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_current_timestamp", currentTimestamp);
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public ITTPressureSensor.ITTPressureSensorType getPressureSensorType(String deviceName) {
    // Select All Query
    SQLiteDatabase db = this.openDatabase();
    String selectQuery = "SELECT  * FROM pressure_properties WHERE deviceName = ?";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
    // Null when the device has no row.
    ITTPressureSensor.ITTPressureSensorType type = null;
    if (cursor != null && cursor.moveToFirst()) {
      byte[] bytesArray =  cursor.getBlob(cursor.getColumnIndex("pressure_sensor_type_blob"));
      type = ITTPressureSensor.ITTPressureSensorType.pressureSensorTypeWithData(bytesArray);
    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
    return type;
  }

  /**
   * Reads every stored train and asset, then writes each one back with the account ID held by its
   * parsed object, filling the accountid column. It works on the caller's handle and never opens
   * or closes the database itself, so the caller owns the connection for the whole pass.
   */
  private void setAccountIDToAssetTrainsAndAssets(SQLiteDatabase db) {
    Collection<AssetTrain> assetTrains = getAllAssetTrains(db).values();
  
    Gson gson = new Gson();
    for (AssetTrain assetTrain : assetTrains) {
      String assetTrainData = gson.toJson(assetTrain.getAssetTrainData());
      String accountID = assetTrain.getAccountId();
      addAssetTrain(db, assetTrain.assetTrainId, assetTrainData, accountID);
    }
  
    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsArray = new ArrayList<>();
    getAllAssets(db, assetsArray);
  
    for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset a : assetsArray) {
      String assetData = gson.toJson(a.getAssetData());
      addAsset(db, a.id, a.asBuilt, assetData, a.accountID, a.assetTrainId);
    }
  }

  private HashMap<String, AssetTrain> getAllAssetTrains(SQLiteDatabase db) {
    HashMap<String, AssetTrain> assetTrains = new HashMap<>();

    // Select All Query
    String selectQuery = "SELECT  * FROM ASSET_TRAIN_INFO";

    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      Gson gson = new Gson();
      do {
        String assetTrainId = cursor.getString(cursor.getColumnIndex("asset_train_id"));
        String assetTrainJson = cursor.getString(cursor.getColumnIndex("ASSET_TRAIN_DATA"));
        AssetTrain assetTrain = null;
        // A NULL or unparsable ASSET_TRAIN_DATA throws inside this block, for example from the
        // field assignment on a null result, and the row is skipped rather than failing the whole
        // read. The JSON is parsed twice: once into the typed object and once as a raw JsonObject
        // kept alongside it.
        try {
          assetTrain = gson.fromJson(assetTrainJson, AssetTrain.class);
          JsonObject assetTrainData = gson.fromJson(assetTrainJson, JsonObject.class);

          // The ID comes from the column, not the JSON, so the map key always matches
          // asset_train_id.
          assetTrain.assetTrainId = assetTrainId;
          assetTrain.clearAssets();
          assetTrain.setAssetTrainData(assetTrainData);
        } catch (Exception e) {
          assetTrain = null;
        }

        if (assetTrain != null) {
          assetTrains.put(assetTrain.assetTrainId, assetTrain);
        }

      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    return assetTrains;
  }

  /**
   * Uses the caller's handle and does not open or close the database.
   */
  private void addAssetTrain(SQLiteDatabase db, String assetTrainId, String assetTrainData,
      String accountId) {
    // Create a new database record.
    synchronized (databaseLock) {

      ContentValues values = new ContentValues();
      // Puts data into values.
      values.put("asset_train_id", assetTrainId);
      values.put("ASSET_TRAIN_DATA", assetTrainData);
      values.put("accountid", accountId);
      // updating row
      long updateResult = db.update("ASSET_TRAIN_INFO", values, "asset_train_id" + " = ?", new String[]{String.valueOf(assetTrainId)});
      if (updateResult == 0) {
        db.insert("ASSET_TRAIN_INFO", null, values);
      }

    }
  }

  private HashMap<String, HashMap<String, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>> getAllAssets(SQLiteDatabase db, ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsArray) {
    HashMap<String, HashMap<String, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>>  assets = new HashMap<>();

    // Select All Query
    String selectQuery = "SELECT  * FROM ASSET_INFO";

    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      Gson gson = new Gson();
      do {
        String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
        // The flag is stored as 1 or 0, so anything other than 1 reads as not as-built.
        boolean assetBuilt = ((cursor.getInt(cursor.getColumnIndex("asset_as_built")) == 1));
        String assetJson = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
        try {
          asset = gson.fromJson(assetJson, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
          JsonObject assetData = gson.fromJson(assetJson, JsonObject.class);
          asset.setAssetData(assetData);
        } catch (Exception e) {
          asset = null;
        }

        // Column values override whatever id and asBuilt the JSON carried. Results go only into
        // assetsArray.
        if (asset != null) {
          asset.id = assetId;
          asset.asBuilt = assetBuilt;
          assetsArray.add(asset);
        }
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }

    return assets;
  }


	private synchronized void addAsset(SQLiteDatabase db, String assetId, boolean assetBuilt,
	                                   String assetData, String accountId, String assetTrainId) {
		// Create a new database record.
		ContentValues values = new ContentValues();
		// Puts data into values.
		values.put("asset_id", assetId);
		values.put("asset_as_built", assetBuilt);
		values.put("ASSET_DATA", assetData);
		values.put("accountid", accountId);
		values.put("asset_train_id", assetTrainId);
		// updating row
		long updateResult = db.update("ASSET_INFO", values, "asset_id" + " = ?" + " AND " + "asset_as_built" + " = " + (assetBuilt ? 1 : 0), new String[]{String.valueOf(assetId)});
		if (updateResult == 0) {
			db.insert("ASSET_INFO", null, values);
		}
	}
	
	/**
	 * Same upsert as the private overload, but this one opens and closes the database itself.
	 */
	public void addAssetTrain(String assetTrainId, String assetTrainData, String accountId) {
		// Create a new database record.
		synchronized (databaseLock) {
			final SQLiteDatabase db = this.openDatabase();
			ContentValues values = new ContentValues();
			// Puts data into values.
			values.put("asset_train_id", assetTrainId);
			values.put("ASSET_TRAIN_DATA", assetTrainData);
			values.put("accountid", accountId);
			// updating row
			long updateResult = db.update("ASSET_TRAIN_INFO", values, "asset_train_id" + " = ?", new String[]{String.valueOf(assetTrainId)});
			if (updateResult == 0) {
				db.insert("ASSET_TRAIN_INFO", null, values);
			}
			this.closeDatabase();
		}
	}
	
	/**
	 * Rows whose JSON fails to parse are left out rather than failing the whole result.
	 */
	public synchronized HashMap<String, AssetTrain> getAllAssetTrains(String accountID) {
		HashMap<String, AssetTrain> assetTrains = new HashMap<>();

		final SQLiteDatabase db = this.openDatabase();

		// Select All Query
		String selectQuery = "SELECT  * FROM ASSET_TRAIN_INFO WHERE accountid" + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(accountID)});
		if (cursor != null && cursor.moveToFirst()) {
			Gson gson = new Gson();
			do {
				String assetTrainId = cursor.getString(cursor.getColumnIndex("asset_train_id"));
				String assetTrainJson = cursor.getString(cursor.getColumnIndex("ASSET_TRAIN_DATA"));
				AssetTrain assetTrain = null;
				try {
					assetTrain = gson.fromJson(assetTrainJson, AssetTrain.class);
					JsonObject assetTrainData = gson.fromJson(assetTrainJson, JsonObject.class);

					assetTrain.assetTrainId = assetTrainId;
					assetTrain.clearAssets();
					assetTrain.setAssetTrainData(assetTrainData);
				} catch (Exception e) {
					assetTrain = null;
				}

				if (assetTrain != null) {
					assetTrains.put(assetTrain.assetTrainId, assetTrain);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return assetTrains;
	}

	public synchronized AssetTrain getAssetTrain(String assetTrainID) {
		AssetTrain assetTrain = null;

		// A null ID returns null without opening the database.
		if (assetTrainID == null) {
			return assetTrain;
		}

		final SQLiteDatabase db = this.openDatabase();

		// Select All Query
		String selectQuery = "SELECT  * FROM ASSET_TRAIN_INFO WHERE asset_train_id" + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[]{assetTrainID});
		// Only the first matching row is used. A parse failure leaves the result null.
		if (cursor != null && cursor.moveToFirst()) {
			Gson gson = new Gson();
			String assetTrainJson = cursor.getString(cursor.getColumnIndex("ASSET_TRAIN_DATA"));
			try {
				AssetTrain parsedAssetTrain = gson.fromJson(assetTrainJson, AssetTrain.class);
				JsonObject assetTrainData = gson.fromJson(assetTrainJson, JsonObject.class);

				parsedAssetTrain.assetTrainId =  assetTrainID;
				parsedAssetTrain.clearAssets();
				parsedAssetTrain.setAssetTrainData(assetTrainData);
				assetTrain = parsedAssetTrain;
			} catch (Exception e) {

			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return assetTrain;
	}

	public synchronized void deleteAssetTrains(String accountID) {
		final SQLiteDatabase db = this.openDatabase();

		// Delete all rows matching our query.
		db.delete("ASSET_TRAIN_INFO", "accountid" + " = ?", new String[]{String.valueOf(accountID)});

		this.closeDatabase();
	}
	public synchronized void deleteAssets(String accountID) {
		final SQLiteDatabase db = this.openDatabase();

		// Delete all rows matching our query.
		db.delete("ASSET_INFO", "accountid" + " = ?", new String[]{String.valueOf(accountID)});

		this.closeDatabase();
	}

	public synchronized void deleteAsset(String assetID, boolean asBuilt) {
		final SQLiteDatabase db = this.openDatabase();

		// Delete all rows matching our query.
		db.delete("ASSET_INFO", "asset_id" + " = ? AND " + "asset_as_built" + " = " + (asBuilt ? 1 : 0), new String[]{String.valueOf(assetID)});

		this.closeDatabase();
	}

	public synchronized void addAsset(String assetID, boolean asBuilt, String assetData, String accountID, String assetTrainID) {
		final SQLiteDatabase db = this.openDatabase();

		// A null train ID is stored as an empty string, not NULL.
		if (assetTrainID == null) {
			assetTrainID = "";
		}

		ContentValues values = new ContentValues();
		// Puts data into values.
		values.put("asset_id", assetID);
		values.put("asset_as_built", asBuilt);
		values.put("ASSET_DATA", assetData);
		values.put("accountid", accountID);
		values.put("asset_train_id", assetTrainID);

		// updating row
		long updateResult = db.update("ASSET_INFO", values, "asset_id" + " = ? AND " + "asset_as_built" + " = " + (asBuilt ? 1 : 0), new String[]{String.valueOf(assetID)});
		if (updateResult == 0) {
			db.insert("ASSET_INFO", null, values);
		}

		this.closeDatabase();
	}

	/**
	 * Returns an empty map when no row matches, the stored data is not a JSON object, or
	 * conversion fails.
	 */
	public synchronized HashMap<String, Object> getAsset(String asset, boolean asBuilt) {
		HashMap<String, Object> assetItem = new HashMap<>();

		final SQLiteDatabase db = this.openDatabase();

		// Select All Query
		String selectQuery = "SELECT  * FROM ASSET_INFO WHERE asset_id" + " = ? AND " + "asset_as_built" + " = " + (asBuilt ? 1 : 0);

		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(asset)});
		if (cursor != null && cursor.moveToFirst()) {
			String assetJson = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
			Gson gson = new Gson();

			JsonParser parser = new JsonParser();
			JsonObject jsonObject = null;
			try {
				JsonElement element = parser.parse(assetJson);
				jsonObject = element.getAsJsonObject();
			} catch (Exception e) {

			}

			if (jsonObject != null) {
				// Gson maps JSON into plain maps, lists, strings, booleans and Doubles here, so
				// numeric fields come back as Double.
				Type inputType = new TypeToken<HashMap<String, Object>>() {}.getType();
				try {
					assetItem = gson.fromJson(jsonObject, inputType);
					// Added after parsing, so these keys overwrite any "id" or "asBuilt" in the
					// stored JSON.
					assetItem.put("id", asset);
					assetItem.put("asBuilt", asBuilt);
				} catch (Exception e) {

				}
			}

		}
		if (cursor != null) {
			cursor.close();
		}
		return assetItem;
	}

    /**
     * Returns every parseable asset stored for the account, or an empty list when none match. A
     * row whose ASSET_DATA fails to parse is skipped rather than failing the whole call.
     */
    public synchronized List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAllAssets(String accId) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetList = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();

        // String.valueOf turns a null accId into the text "null", so it only matches rows whose
        // accountid is that text.
        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM ASSET_INFO WHERE accountid = ?", new String[]{String.valueOf(accId)});

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("asset_id"));

                // Only a stored 1 means as-built; any other value, including 0, reads as false.
                int asBuiltInt = cursor.getInt(cursor.getColumnIndex("asset_as_built"));
                boolean asBuilt = false;

                if (asBuiltInt == 1) {
                    asBuilt = true;
                }

                String assetDataString = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
                try {
                    // The same JSON is parsed twice: once into the typed Asset and once into a
                    // JsonObject kept as its raw data. If Gson yields null for a null or empty
                    // string, setAssetData throws, the catch clears the asset, and the row is
                    // dropped.
                    asset = gson.fromJson(assetDataString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                    asset.setAssetData(gson.fromJson(assetDataString, JsonObject.class));
                } catch (Exception e) {
                    asset = null;
                }

                if (asset != null) {

                    //Get this from the DB not the response obj
                    asset.id = id;
                    asset.asBuilt = asBuilt;

                    //Add to the list
                    assetList.add(asset);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return assetList;
    }

    /**
     * Returns null for a null or empty id. The as-built flag is written into the SQL as a literal
     * 1 or 0, while the id is bound as an argument.
     */
    public synchronized ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getAsset1(String id, boolean asBuilt) {
        if (id == null || id.isEmpty())
            return null;

        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset = null;

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM ASSET_INFO WHERE asset_id = ? AND asset_as_built = " + (asBuilt ? 1 : 0), new String[]{id});

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String assetDataString = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
                try {
                    asset = gson.fromJson(assetDataString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                    asset.setAssetData(gson.fromJson(assetDataString, JsonObject.class));
                } catch (Exception e) {
                    asset = null;
                }

                if (asset != null) {

                    //Get this from the DB not the response obj
                    asset.id = id;
                    asset.asBuilt = asBuilt;
                }

                //Keep the result of the last row
                selectedAsset = asset;

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return selectedAsset;
    }

    /**
     * Same row handling as getAllAssets, filtered by asset train instead of account.
     */
    public synchronized List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAllAssetsOfAssetTrain(String assetTrainId) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetList = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM ASSET_INFO WHERE asset_train_id = ?", new String[]{String.valueOf(assetTrainId)});

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("asset_id"));

                int asBuiltInt = cursor.getInt(cursor.getColumnIndex("asset_as_built"));
                boolean asBuilt = false;

                if (asBuiltInt == 1) {
                    asBuilt = true;
                }

                String assetDataString = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
                try {
                    asset = gson.fromJson(assetDataString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                    asset.setAssetData(gson.fromJson(assetDataString, JsonObject.class));
                } catch (Exception e) {
                    asset = null;
                }

                if (asset != null) {

                    //Get this from the DB not the response obj
                    asset.id = id;
                    asset.asBuilt = asBuilt;

                    //Add to the list
                    assetList.add(asset);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return assetList;
    }

    /**
     * Upsert keyed by deviceName: the existing row is updated first, and a new row is inserted
     * only when no row matched. Columns not put here keep their stored values on update.
     */
    public void addOpenSpace(String macAddress, SensorOpenSpace openSpace) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("devicePosition", openSpace.positionId);
        values.put("device_X_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfXId);
        values.put("device_Y_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfYId);
        values.put("device_Z_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfZId);
        values.put("devicetemperatureOffset", openSpace.temperatureOffset);
        // ContentValues stores booleans as 1 or 0, which is why the readers test the column for ==
        // 1.
        values.put("deviceLocked", openSpace.locked);

        // A null tag is left out, so updating an existing row keeps its stored tag instead of
        // clearing it.
        if (openSpace.tag != null) {
            values.put("deviceTag", openSpace.tag);
        }

        values.put("deviceClaimed", openSpace.claimed);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }

        closeDatabase();
    }

    /**
     * Always returns an object. With no matching row it is a fresh default SensorOpenSpace. Only
     * the first matching row is read.
     */
    public SensorOpenSpace getOpenSpace(String macAddress) {
        //Default open space
        SensorOpenSpace openSpace = new SensorOpenSpace();

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM SENSOR_INFO WHERE deviceName = ?", new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {

            int positionId = cursor.getInt(cursor.getColumnIndex("devicePosition"));
            int orientationTransformationOfXId = cursor.getInt(cursor.getColumnIndex("device_X_ORIENTATION_TRANSFORMATION"));
            int orientationTransformationOfYId = cursor.getInt(cursor.getColumnIndex("device_Y_ORIENTATION_TRANSFORMATION"));
            int orientationTransformationOfZId = cursor.getInt(cursor.getColumnIndex("device_Z_ORIENTATION_TRANSFORMATION"));
            float temperatureOffset = cursor.getFloat(cursor.getColumnIndex("devicetemperatureOffset"));

            boolean isLocked = false;
            int lockInt = cursor.getInt(cursor.getColumnIndex("deviceLocked"));
            if (lockInt == 1) {
                isLocked = true;
            }

            String tag = cursor.getString(cursor.getColumnIndex("deviceTag"));

            boolean deviceClaimed = false;
            int claimed = cursor.getInt(cursor.getColumnIndex("deviceClaimed"));
            if (claimed == 1) {
                deviceClaimed = true;
            }

            openSpace.positionId = positionId;
            openSpace.orientationTransformationOfXId = orientationTransformationOfXId;
            openSpace.orientationTransformationOfYId = orientationTransformationOfYId;
            openSpace.orientationTransformationOfZId = orientationTransformationOfZId;
            openSpace.temperatureOffset = temperatureOffset;
            openSpace.locked = isLocked;
            openSpace.tag = tag;
            openSpace.claimed = deviceClaimed;
        }

        if (cursor != null) {
            cursor.close();
        }

        return openSpace;
    }

    /**
     * Returns true only when a row exists for the device and its type-specific column is non-null.
     * iAlert2, iAlert3 and iAlert3OHS check devicePosition, PressureSensor checks
     * pressure_sensor_type_blob, and every other type gives false.
     */
    public boolean hasConnectedOnce(String deviceName, ITTPeripheral.SensorType type) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        boolean hasConnectedOnce = false;

        // Comparing ordinals gives the same result as comparing the enum constants. A null type
        // throws before any query runs.
        if (type.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || type.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || type.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM SENSOR_INFO WHERE deviceName = ?", new String[]{String.valueOf(deviceName)});
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("devicePosition"))) {
                hasConnectedOnce = true;
            }
        }

        // The two type checks exclude each other, so at most one cursor is opened and the close
        // below covers it.
        if (type.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM pressure_properties WHERE deviceName = ?", new String[]{String.valueOf(deviceName)});
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("pressure_sensor_type_blob"))) {
                hasConnectedOnce = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return hasConnectedOnce;
    }

    /**
     * A null, empty or literal "null" id is stored as "" for both ids. Readers therefore see ""
     * for a missing id whether it was never set or cleared.
     */
    public void addSensorAssetIDs(String macAddress, String sensorId, String assetId) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);

        if (sensorId == null || sensorId.isEmpty() || sensorId.equals("null"))
            values.put("device_sensor_id", "");
        else
            values.put("device_sensor_id", sensorId);

        if (assetId == null || assetId.isEmpty() || assetId.equals("null"))
            values.put("device_asset_id", "");
        else
            values.put("device_asset_id", assetId);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    public void addSensorMountingOption(String macAddress, String mountingOption) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        // Missing mounting options, including the literal text "null", are replaced by the default
        // id from ITTField rather than stored empty.
        if (mountingOption == null || mountingOption.isEmpty() || mountingOption.equals("null"))
            values.put("mountingOption", ITTField.getDefaultMountingOptionId());
        else
            values.put("mountingOption", mountingOption);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    public void addSensorActivation(String macAddress, int activation) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("sensorActivation", activation);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    /**
     * Fills the three caller-supplied maps as a side effect, all keyed by deviceName. It returns
     * deviceName mapped to a two-item list [sensorId, assetId], with null ids replaced by "". If
     * two rows share a deviceName, the later row overwrites the earlier one in every map.
     */
    private HashMap<String, List<String>> getAllSensorAssetIDs(HashMap<String, SensorOpenSpace> sensorOpenSpaceList, HashMap<String, String> mountingOptionList, HashMap<String, Integer> activationList) {
        HashMap<String, List<String>> idList = new HashMap<>();

        Cursor cursor = openDatabase().rawQuery("SELECT * FROM SENSOR_INFO", null);
        //Open Space
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String driffName = cursor.getString(cursor.getColumnIndex("deviceName"));
                String mountingOption = cursor.getString(cursor.getColumnIndex("mountingOption"));
                int activation = cursor.getInt(cursor.getColumnIndex("sensorActivation"));

                String sensorId = cursor.getString(cursor.getColumnIndex("device_sensor_id"));
                String assetId = cursor.getString(cursor.getColumnIndex("device_asset_id"));

                if (sensorId == null) {
                    sensorId = "";
                }
                if (assetId == null) {
                    assetId = "";
                }

                List<String> ids = new ArrayList<>();
                ids.add(sensorId);
                ids.add(assetId);

                idList.put(driffName, ids);
                mountingOptionList.put(driffName, mountingOption);
                activationList.put(driffName, activation);

                SensorOpenSpace openSpace = new SensorOpenSpace();

                int positionId = cursor.getInt(cursor.getColumnIndex("devicePosition"));
                int orientationTransformationOfXId = cursor.getInt(cursor.getColumnIndex("device_X_ORIENTATION_TRANSFORMATION"));
                int orientationTransformationOfYId = cursor.getInt(cursor.getColumnIndex("device_Y_ORIENTATION_TRANSFORMATION"));
                int orientationTransformationOfZId = cursor.getInt(cursor.getColumnIndex("device_Z_ORIENTATION_TRANSFORMATION"));
                float temperatureOffset = cursor.getFloat(cursor.getColumnIndex("devicetemperatureOffset"));
                // Same 1-means-true rule as the single-row readers: for example, 1 gives locked
                // and 0 or 2 gives unlocked.
                boolean isLocked = cursor.getInt(cursor.getColumnIndex("deviceLocked")) == 1;
                String tag = cursor.getString(cursor.getColumnIndex("deviceTag"));
                boolean isClaimed = cursor.getInt(cursor.getColumnIndex("deviceClaimed")) == 1;

                openSpace.positionId = positionId;
                openSpace.orientationTransformationOfXId = orientationTransformationOfXId;
                openSpace.orientationTransformationOfYId = orientationTransformationOfYId;
                openSpace.orientationTransformationOfZId = orientationTransformationOfZId;
                openSpace.temperatureOffset = temperatureOffset;
                openSpace.locked = isLocked;
                openSpace.tag = tag;
                openSpace.claimed = isClaimed;

                //Add list item
                sensorOpenSpaceList.put(driffName, openSpace);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        closeDatabase();
        return idList;
    }

    /**
     * Always returns exactly two items, [sensorId, assetId]. Each item is "" when there is no row
     * or the column is null.
     */
    public ArrayList<String> getSensorAssetIDs(String macAddress) {
        ArrayList<String> ids = new ArrayList<>();

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM SENSOR_INFO WHERE deviceName = ?", new String[]{String.valueOf(macAddress)});
        String sensorId;
        String assetId;

        if (cursor != null && cursor.moveToFirst()) {
            sensorId = cursor.getString(cursor.getColumnIndex("device_sensor_id"));
            assetId = cursor.getString(cursor.getColumnIndex("device_asset_id"));
        } else {
            sensorId = "";
            assetId = "";
        }

        if (assetId == null)
            assetId = "";

        if (sensorId == null)
            sensorId = "";

        ids.add(sensorId);
        ids.add(assetId);

        if (cursor != null) {
            cursor.close();
        }

        return ids;
    }

    /**
     * Clears the ids on every SENSOR_INFO row but keeps the rows themselves. On an empty table the
     * fallback inserts one row with blank ids and no deviceName.
     */
    public synchronized void deleteSensorDetails() {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("device_sensor_id", "");
        values.put("device_asset_id", "");

        //Clear the ids of all rows; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, null, null);

        if (affectedRows == 0) {
            //Table is empty, add a row with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    /**
     * Removes every ownership row, including the pro account flags stored in the same table.
     */
    public synchronized void deleteSensorOwnership() {
        SQLiteDatabase db = openDatabase();
        db.delete("SENSOR_OWNER", null, null);
        closeDatabase();
    }

    public synchronized void deleteAssetTrains() {
        SQLiteDatabase db = openDatabase();
        db.delete("ASSET_TRAIN_INFO", null, null);
        closeDatabase();
    }

    public synchronized void deleteAssets() {
        SQLiteDatabase db = openDatabase();
        db.delete("ASSET_INFO", null, null);
        closeDatabase();
    }

    /**
     * Upsert keyed by deviceName. Ownership and the pro account flag share the SENSOR_OWNER row,
     * so each setter leaves the other column as stored.
     */
    public void addSensorOwnership(String macAddress, int ownership) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("sensorOwnership", ownership);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_OWNER", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_OWNER", null, values);
        }
        closeDatabase();
    }

    public void addSensorProAccountOwnership(String macAddress, boolean proAccount) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("proAccount", proAccount);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_OWNER", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_OWNER", null, values);
        }
        closeDatabase();
    }

    /**
     * Maps deviceName to [sensorOwnership, proAccount]. proAccount is read as a raw int, so
     * callers must test it for 1 themselves.
     */
    public HashMap<String, List<Integer>> getAllSensorOwnerships() {
        HashMap<String, List<Integer>> ownershipList = new HashMap<>();

        Cursor cursor = openDatabase().rawQuery("SELECT * FROM SENSOR_OWNER", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String macAddress = cursor.getString(cursor.getColumnIndex("deviceName"));
                int ownership = cursor.getInt(cursor.getColumnIndex("sensorOwnership"));
                int proAccount = cursor.getInt(cursor.getColumnIndex("proAccount"));

                List<Integer> list = new ArrayList<>();
                list.add(ownership);
                list.add(proAccount);

                //Add list item
                ownershipList.put(macAddress, list);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        closeDatabase();
        return ownershipList;
    }

    /**
     * A null mac address, a missing row and any code outside 1 to 4 all give the no_info text.
     * Only codes 1 to 4 map to an ownership label.
     */
    public String getSensorOwnership(String macAddress) {
        SQLiteDatabase db = openDatabase();
        int ownership = 0;

        if (macAddress != null) {
            Cursor cursor = db.rawQuery("SELECT  * FROM SENSOR_OWNER WHERE deviceName = ? ", new String[]{macAddress});

            if (cursor != null && cursor.moveToFirst()) {
                ownership = cursor.getInt(cursor.getColumnIndex("sensorOwnership"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        String senorOwnership = App.context.getString(R.string.no_info);
        switch (ownership) {
            case 0:
                break;
            case 1:
                senorOwnership = App.context.getString(R.string.unregistered);
                break;
            case 2:
                senorOwnership = App.context.getString(R.string.claimed);
                break;
            case 3:
                senorOwnership = App.context.getString(R.string.registered);
                break;
            case 4:
                senorOwnership = App.context.getString(R.string.foreign);
                break;
        }
        return senorOwnership;
    }

    /**
     * Only a stored 1 counts as a pro account; a missing row gives false.
     */
    public synchronized boolean getSensorProAccountOwnership(String macAddress) {
        boolean proAccount = false;

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM SENSOR_OWNER WHERE deviceName = ? ", new String[]{macAddress});

        if (cursor != null && cursor.moveToFirst()) {
            int account = cursor.getInt(cursor.getColumnIndex("proAccount"));
            if (account == 1) {
                proAccount = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return proAccount;
    }

    /**
     * Returns the stored position of the sensor
     *
     * @param mac the device name of the sensor
     * @return The sensor's position id
     */
    public int getSensorPosition(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.positionId;
    }

    public int getSensorOrientationTransformationOfX(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.orientationTransformationOfXId;
    }

    public int getSensorOrientationTransformationOfY(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.orientationTransformationOfYId;
    }

    public int getSensorOrientationTransformationOfZ(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.orientationTransformationOfZId;
    }

    public float getTemperatureOffset(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.temperatureOffset;
    }

    /**
     * A sensor counts as unconfigured when its stored position and X/Y/Z transformations are all
     * 0, which is also what getOpenSpace returns when no row exists. It also counts as
     * unconfigured when they equal the fixed combination listed for its type. Each getter call
     * re-runs getOpenSpace, so one check can query SENSOR_INFO up to eight times.
     */
    public boolean isSensorConfigured(String mac, ITTPeripheral.SensorType sensorType) {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            return !((getSensorPosition(mac) == 0 && getSensorOrientationTransformationOfX(mac) == 0 && getSensorOrientationTransformationOfY(mac) == 0 && getSensorOrientationTransformationOfZ(mac) == 0) || (getSensorPosition(mac) == 1 && getSensorOrientationTransformationOfX(mac) == 1 && getSensorOrientationTransformationOfY(mac) == 3 && getSensorOrientationTransformationOfZ(mac) == 2));
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            return !((getSensorPosition(mac) == 0 && getSensorOrientationTransformationOfX(mac) == 0 && getSensorOrientationTransformationOfY(mac) == 0 && getSensorOrientationTransformationOfZ(mac) == 0) || (getSensorPosition(mac) == 5 && getSensorOrientationTransformationOfX(mac) == 4 && getSensorOrientationTransformationOfY(mac) == 1 && getSensorOrientationTransformationOfZ(mac) == 3));
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            PressureSensorThresholds sensorThresholds = getPressureSensorThresholds(mac);

            // A null threshold set counts as unconfigured. Otherwise the sensor counts as
            // configured as soon as any one of the four thresholds differs from its default.
            return sensorThresholds != null &&
                    !(sensorThresholds.getAlarmHigh().isDefaultHighAlarmThreshold() && sensorThresholds.getWarningHigh().isDefaultHighWarningThreshold() &&
                            sensorThresholds.getWarningLow().isDefaultLowWarningThreshold() && sensorThresholds.getAlarmLow().isDefaultLowAlarmThreshold());
        } else {
            // Types with no stored setup to check are always reported as configured.
            return true;
        }
    }

    /**
     * Any null argument makes this a silent no-op. Rows are matched on resultid and deviceName
     * only, so writing the same result and device under another routeId updates that row's routeid
     * instead of adding a second row.
     */
    public synchronized void addRouteOpenSpace(String routeId, String resultId, String deviceName, SensorOpenSpace openSpace) {
        if (routeId == null || resultId == null || deviceName == null || openSpace == null) {
            return;
        }

        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("routeid", routeId);
        values.put("resultid", resultId);
        values.put("deviceName", deviceName);
        values.put("devicePosition", openSpace.positionId);
        values.put("device_X_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfXId);
        values.put("device_Y_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfYId);
        values.put("device_Z_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfZId);
        values.put("devicetemperatureOffset", openSpace.temperatureOffset);
        values.put("deviceLocked", openSpace.locked);

        // As in addOpenSpace, a null tag keeps whatever tag the matched row already has.
        if (openSpace.tag != null) {
            values.put("deviceTag", openSpace.tag);
        }

        values.put("deviceClaimed", openSpace.claimed);

        //Update the row of this result and device; update returns the number of affected rows
        int affectedRows = db.update("ROUTE_SENSOR_INFO", values, "resultid = ? AND deviceName = ?", new String[]{resultId, deviceName});

        if (affectedRows == 0) {
            //No row for this result and device yet, add a new one with the values
            db.insert("ROUTE_SENSOR_INFO", null, values);
        }

        closeDatabase();
    }

    public synchronized SensorOpenSpace getRouteOpenSpace(String resultId, String deviceName) {
        // Null arguments return null. A missing row returns a SensorOpenSpace with default field
        // values, not null.
        if (resultId == null || deviceName == null) return null;
        SensorOpenSpace sensorOpenSpace = new SensorOpenSpace();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM ROUTE_SENSOR_INFO WHERE resultid = ? AND deviceName = ?", new String[]{resultId, deviceName});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int forwardedDevicePositionId = cursor.getInt(cursor.getColumnIndex("devicePosition"));
                int forwardedDeviceX_ORIENTATION_TRANSFORMATION = cursor.getInt(cursor.getColumnIndex("device_X_ORIENTATION_TRANSFORMATION"));
                int forwardedDeviceY_ORIENTATION_TRANSFORMATION = cursor.getInt(cursor.getColumnIndex("device_Y_ORIENTATION_TRANSFORMATION"));
                int forwardedDeviceZ_ORIENTATION_TRANSFORMATION = cursor.getInt(cursor.getColumnIndex("device_Z_ORIENTATION_TRANSFORMATION"));
                float forwardedDeviceTemperatureOffset = cursor.getFloat(cursor.getColumnIndex("devicetemperatureOffset"));
                // A flag is true only when the stored integer is exactly 1.
                boolean forwardedDeviceIsLocked = cursor.getInt(cursor.getColumnIndex("deviceLocked")) == 1;
                String forwardedDeviceTag = cursor.getString(cursor.getColumnIndex("deviceTag"));
                boolean forwardedDeviceClaimed = cursor.getInt(cursor.getColumnIndex("deviceClaimed")) == 1;

                // Set values to sensorOpenSpace object
                sensorOpenSpace.positionId = forwardedDevicePositionId;
                sensorOpenSpace.orientationTransformationOfXId = forwardedDeviceX_ORIENTATION_TRANSFORMATION;
                sensorOpenSpace.orientationTransformationOfYId = forwardedDeviceY_ORIENTATION_TRANSFORMATION;
                sensorOpenSpace.orientationTransformationOfZId = forwardedDeviceZ_ORIENTATION_TRANSFORMATION;
                sensorOpenSpace.temperatureOffset = forwardedDeviceTemperatureOffset;
                sensorOpenSpace.locked = forwardedDeviceIsLocked;
                sensorOpenSpace.tag = forwardedDeviceTag;
                sensorOpenSpace.claimed = forwardedDeviceClaimed;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return sensorOpenSpace;
    }

    /**
     * Return temperature offset for a specific route and a specific device
     *
     * @param resultId
     * @param deviceName
     * @return temperature offset
     */
    public float getRouteTemperatureOffset(String resultId, String deviceName) {
        // Null arguments return 0 without touching the database.
        if (resultId == null || deviceName == null) return 0.0f;
        SensorOpenSpace sensorOpenSpace = getRouteOpenSpace(resultId, deviceName);
        return sensorOpenSpace.temperatureOffset;
    }

    /**
     * Updates the locations table whether it contains a record or not
     * (insert if record does not exist and update if it exists)
     *
     * @param deviceLocation
     * @param deviceName
     */
    public synchronized void updateDeviceLocation(Location deviceLocation, String deviceName) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", deviceName);
        values.put("lat", deviceLocation.getLatitude());
        values.put("lng", deviceLocation.getLongitude());
        // The update comes first. If no row matched the name, the same values are inserted, which
        // keeps at most one row per device as long as only this method writes.
        if (db.update("locations", values, "deviceName = ?", new String[]{String.valueOf(deviceName)}) == 0)
            db.insert("locations", null, values);
        closeDatabase();
    }

    /**
     * Return a device location
     *
     * @param deviceName
     * @return
     */
    public synchronized Location getDeviceLocation(String deviceName) {
        // An unknown device gets a Location whose latitude and longitude keep their default of 0.
        Location deviceLocation = new Location("A");
        Cursor cursor;
        SQLiteDatabase db = openDatabase();
        cursor = db.rawQuery("SELECT  * FROM locations WHERE deviceName = ?", new String[]{String.valueOf(deviceName)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                deviceLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                deviceLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return deviceLocation;
    }

    /**
     * returns all devices associated with the application
     *
     * @param lePackets
     * @return
     */
    public synchronized HashMap<String, List<ITTPeripheral>> getAllDevicesInfo(HashMap<String, LEPacket> lePackets) {
        List<ITTPeripheral> activeDevices = new ArrayList<>();
        List<ITTPeripheral> inactiveDevices = new ArrayList<>();
        HashMap<String, List<ITTPeripheral>> devices = new HashMap<>();
        SQLiteDatabase db;
        String deviceName;
        String tag;

        // 120000 ms is two minutes. With now = 1,000,000, a device last discovered after 880,000
        // is in range.
        long difBetweenTwoLastPacketsOfDevice = 120000;
        long currentTimeMillis = System.currentTimeMillis();

        // get last trend dates
        HashMap<String, Long> awsDatesHDEquipment = new HashMap<>();
        // The map is passed in empty and read below as each device's latest trend date. Devices
        // missing from it get 0.
        HashMap<String, HashMap<String, Long>> lastTrendDates = getAllLastTrendDates(awsDatesHDEquipment);

        // get packet info
        HashMap<String, AdvertisingPacket> advertisingPackets = getAllAdvertisingPackets();
        // The caller's map is filled as a side effect. Later putAll calls overwrite entries with
        // the same key, so pressure packets replace iAlert2 packets, and iAlert3 packets replace
        // both.
        lePackets.putAll(advertisingPackets);

        HashMap<String, BatteryRecord> batteries = getAllBatteryStats(advertisingPackets);

        // get counters
        HashMap<String, CountersRecord> counters = getAllCounters();

        // Pressure sensors
        // get last trend dates
        HashMap<String, Long> lastPressureTrendDates = getAllLastPressureTrendDates();
        HashMap<String, PressureAdvertisingPacket> pressureAdvertisingPackets = getAllPressureAdvertisingPackets();
        lePackets.putAll(pressureAdvertisingPackets);

        // iAlert3 and iAlert3 Oil Quality Health
        // Last Trend dates
        HashMap<String, Long> awsDatesIAlert3 = new HashMap<>();
        HashMap<String, HashMap<String, Long>> lastTrendDates1 = ObjectBox.getAllLastTrendDates(awsDatesIAlert3);

        HashMap<String, iAlert3AdvertisingPacket> bootloaderAdvertisingPackets = new HashMap<>();
        // The bootloader map is passed in empty and read below to pair bootloader packets with
        // regular ones.
        HashMap<String, iAlert3AdvertisingPacket> iAlert3AdvertisingPackets = ObjectBox.getAlliAlert3AdvertisingPackets(bootloaderAdvertisingPackets);
        lePackets.putAll(iAlert3AdvertisingPackets);
        HashMap<String, iAlert3TrendRecord> iAlert3TrendRecords = ObjectBox.getAlliAlert3DoTrendRecords();
        HashMap<String, iAlert3SystemStructure> iAlert3SystemStructures = ObjectBox.getAlliAlert3SystemStructures();
        HashMap<String, iAlert3OHSSystemStructure> iAlert3OHSSystemStructures = ObjectBox.getAlliAlert3OHSSystemStructures();

        // Check if Diagnostics Output Enhanced entities should be populated
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        // This is a one-time transfer guarded by a key store flag. The flag is set only after the
        // transfer returns, so if the transfer throws, it runs again on the next call.
        boolean diagnosticsOutputAreTransferred = keyStoreController.getBoolean("DiagnosticsOutputAreTransferred", false);
        if (!diagnosticsOutputAreTransferred) {
            // get Diagnostics Output entities from DB
            // transfer them to DB Enhanced
            transferDiagnosticsOutputToDiagnosticsOutputEnhanced();
            // set flag to true to prevent double transfers
            keyStoreController.setPreference("DiagnosticsOutputAreTransferred", true);
        }

        HashMap<String, SensorOpenSpace> sensorOpenSpaces = new HashMap<>();
        HashMap<String, String> mountingOptionTitles = new HashMap<>();
        HashMap<String, Integer> activations = new HashMap<>();
        // The three maps are passed in empty and read per device below. A device missing from them
        // gets null or 0.
        HashMap<String, List<String>> sensorAssetIDs = getAllSensorAssetIDs(sensorOpenSpaces, mountingOptionTitles, activations);
        ScanScreenHelper.setSensorAssetIDs(sensorAssetIDs);

        HashMap<String, List<Integer>> sensorOwnerships = getAllSensorOwnerships();
        ScanScreenHelper.setSensorOwnerships(sensorOwnerships);

        keyStoreController = KeyStoreController.getKeyStore();
        ITTPeripheral.setAccountID(keyStoreController.getString("accountID", ""));

        Cursor cursor;
        db = openDatabase();
        cursor = db.rawQuery("SELECT * FROM advpacket", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Columns are read by position, so this depends on the advpacket column order: 1
                // is the device name and 3 is the tag.
                deviceName = cursor.getString(1);
                tag = cursor.getString(3);
                // A tag of twelve spaces counts as no tag, and the device name is shown instead.
                if (tag == null || tag.equals("            ")) {
                    tag = deviceName;
                }
                long latestTrendDate;
                if (awsDatesHDEquipment.get(deviceName) != null) {
                    latestTrendDate = awsDatesHDEquipment.get(deviceName);
                } else {
                    latestTrendDate = 0;
                }

                ExampleListItem tempDevice = new ExampleListItem(deviceName, tag, latestTrendDate);
                tempDevice.setAwsDates(lastTrendDates.get(deviceName));

                long lastdiscovered = cursor.getLong(cursor.getColumnIndex("lastdiscovered"));
                tempDevice.setLastdiscovered(lastdiscovered);
                AdvertisingPacket advertisingPacket = advertisingPackets.get(deviceName);

                // Rows with no matching advertising packet are skipped and appear in neither list.
                if (advertisingPacket != null) {
                    advertisingPacket.setTimestamp(lastdiscovered);
                    tempDevice.setAdvertisingPacket(advertisingPacket);
                    tempDevice.setBatteryRecord(batteries.get(deviceName));
                    CountersRecord record = counters.get(deviceName);
                    if (record == null)
                        record = CountersRecord.defaultRecord(deviceName);
                    tempDevice.setCounters(InitialDataCallBack12.transformCounter1(record));
                    tempDevice.applyBatteryCalculation();

                    List<String> assetIDList = sensorAssetIDs.get(deviceName);
                    // Index 0 holds the sensor ID and index 1 the asset ID. A list that is present
                    // must have at least two entries.
                    String sensorID = assetIDList != null ? assetIDList.get(0) : null;
                    String assetID = assetIDList != null ? assetIDList.get(1) : null;

                    tempDevice.setSensorID(sensorID);
                    tempDevice.setAssetID(assetID);

                    tempDevice.setSensorOpenSpace(sensorOpenSpaces.get(deviceName));
                    tempDevice.setMountingOptionTitle(mountingOptionTitles.get(deviceName));
                    Integer activation = activations.get(deviceName) != null ? activations.get(deviceName) : 0;
                    tempDevice.setActivation(activation);

                    List<Integer> ownershipList = sensorOwnerships.get(deviceName);
                    // Index 0 holds the ownership and index 1 the professional flag, where 1 means
                    // true. The flag is applied only when ownership is 4.
                    int ownership = ownershipList != null ? ownershipList.get(0) : 0;
                    boolean isProfessional = (ownershipList != null ? ownershipList.get(1) : 0) == 1;
                    tempDevice.setOwnership(ownership);
                    if (ownership == 4)
                        tempDevice.setProfessionalAccount(isProfessional);

                    // The comparison is strict, so a device discovered exactly 120000 ms ago
                    // counts as out of range.
                    if (lastdiscovered > (currentTimeMillis - difBetweenTwoLastPacketsOfDevice))
                        activeDevices.add(tempDevice);
                    else
                        inactiveDevices.add(tempDevice);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Pressure sensors
        cursor = db.rawQuery("SELECT * FROM pressure_advpacket", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                deviceName = cursor.getString(1);
                // In pressure_advpacket the tag is at column 5, not column 3 as in advpacket.
                tag = cursor.getString(5);
                if (tag == null || tag.equals("            ")) {
                    tag = deviceName;
                }
                long lastdiscovered;
                long latestTrendDate;
                if (lastPressureTrendDates.get(deviceName) != null) {
                    latestTrendDate = lastPressureTrendDates.get(deviceName);
                } else {
                    latestTrendDate = 0;
                }
                ITTPressureSensor tempDevice = new ITTPressureSensor(deviceName, tag, latestTrendDate);

                lastdiscovered = cursor.getLong(cursor.getColumnIndex("lastdiscovered"));
                tempDevice.setLastdiscovered(lastdiscovered);
                PressureAdvertisingPacket advertisingPacket = pressureAdvertisingPackets.get(deviceName);
                advertisingPacket.setTimestamp(lastdiscovered);
                tempDevice.setAdvertisingPacket(advertisingPacket);

                List<String> assetIDList = sensorAssetIDs.get(deviceName);
                String sensorID = assetIDList != null ? assetIDList.get(0) : null;
                String assetID = assetIDList != null ? assetIDList.get(1) : null;

                tempDevice.setSensorID(sensorID);
                tempDevice.setAssetID(assetID);

                tempDevice.setSensorOpenSpace(sensorOpenSpaces.get(deviceName));
                tempDevice.setMountingOptionTitle(mountingOptionTitles.get(deviceName));
                Integer activation = activations.get(deviceName) != null ? activations.get(deviceName) : 0;
                tempDevice.setActivation(activation);

                List<Integer> ownershipList = sensorOwnerships.get(deviceName);
                int ownership = ownershipList != null ? ownershipList.get(0) : 0;
                boolean isProfessional = (ownershipList != null ? ownershipList.get(1) : 0) == 1;
                tempDevice.setOwnership(ownership);
                if (ownership == 4)
                    tempDevice.setProfessionalAccount(isProfessional);

                if (lastdiscovered > (currentTimeMillis - difBetweenTwoLastPacketsOfDevice))
                    activeDevices.add(tempDevice);
                else
                    inactiveDevices.add(tempDevice);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // The database is closed here because the iAlert3 loop uses only the maps already loaded.
        closeDatabase();

        // Each iAlert3 device is listed once. Every regular packet is taken, plus any bootloader
        // packet whose ID has no regular packet.
        List<iAlert3AdvertisingPacket> devicesWithoutOptionalPacket = new ArrayList<>(iAlert3AdvertisingPackets.values());
        for (iAlert3AdvertisingPacket bleAdvPacket : bootloaderAdvertisingPackets.values()) {
            if (iAlert3AdvertisingPackets.get(bleAdvPacket.getiAlertID()) == null)
                devicesWithoutOptionalPacket.add(bleAdvPacket);
        }
        for (iAlert3AdvertisingPacket mandatoryPacket : devicesWithoutOptionalPacket) {
            String macAddress = mandatoryPacket.getiAlertID();
            // A bootloader-only device uses its own packet as both packets. The timestamps are
            // then equal, so the tag and time below come from that same packet.
            iAlert3AdvertisingPacket optionalPacket = mandatoryPacket.isInBootloaderMode() ? mandatoryPacket : bootloaderAdvertisingPackets.get(macAddress);
            // The newer packet supplies the tag. When the timestamps are equal, the regular packet
            // wins.
            tag = optionalPacket != null && optionalPacket.getTimestamp() > mandatoryPacket.getTimestamp() ? optionalPacket.getTag() : mandatoryPacket.getTag();
            if (tag == null || tag.equals("            ")) {
                tag = macAddress;
            }
            long latestTrendDate;
            if (awsDatesIAlert3.get(macAddress) != null) {
                latestTrendDate = awsDatesIAlert3.get(macAddress);
            } else {
                latestTrendDate = 0;
            }

            ITTiAlert3Sensor tempDevice;

            // Types are compared by ordinal, and any type other than iAlert3 is built as an oil
            // health sensor.
            if (mandatoryPacket.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
                tempDevice = new ITTiAlert3Sensor(macAddress, tag, latestTrendDate);
            else
                tempDevice = new ITTiAlert3OilHealthSensor(macAddress, tag, latestTrendDate);

            tempDevice.setAwsDates(lastTrendDates1.get(macAddress));

            // Last discovery is the later of the two packet timestamps. For example, regular 5000
            // and bootloader 7000 gives 7000.
            long lastdiscovered = optionalPacket != null && optionalPacket.getTimestamp() > mandatoryPacket.getTimestamp() ? optionalPacket.getTimestamp() :
                    mandatoryPacket.getTimestamp();
            tempDevice.setLastdiscovered(lastdiscovered);

            // A device seen only in bootloader mode gets no regular advertising packet, only the
            // bootloader one.
            if (!mandatoryPacket.isInBootloaderMode())
                tempDevice.setAdvertisingPacket(mandatoryPacket);

            tempDevice.setBootloaderAdvertisingPacket(optionalPacket);
            tempDevice.setDoTrendRecord(iAlert3TrendRecords.get(macAddress));
            tempDevice.setSystemStructure(iAlert3SystemStructures.get(macAddress));
            // Only OHS devices receive the OHS structure. The cast matches the construction above,
            // where every non-iAlert3 type became an ITTiAlert3OilHealthSensor.
            if (mandatoryPacket.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                ((ITTiAlert3OilHealthSensor) tempDevice).setOhsSystemStructure(iAlert3OHSSystemStructures.get(macAddress));
            }

            List<String> assetIDList = sensorAssetIDs.get(macAddress);
            String sensorID = assetIDList != null ? assetIDList.get(0) : null;
            String assetID = assetIDList != null ? assetIDList.get(1) : null;

            tempDevice.setSensorID(sensorID);
            tempDevice.setAssetID(assetID);

            tempDevice.setSensorOpenSpace(sensorOpenSpaces.get(macAddress));
            tempDevice.setMountingOptionTitle(mountingOptionTitles.get(macAddress));
            Integer activation = activations.get(macAddress) != null ? activations.get(macAddress) : 0;
            tempDevice.setActivation(activation);

            List<Integer> ownershipList = sensorOwnerships.get(macAddress);
            int ownership = ownershipList != null ? ownershipList.get(0) : 0;
            boolean isProfessional = (ownershipList != null ? ownershipList.get(1) : 0) == 1;
            tempDevice.setOwnership(ownership);
            if (ownership == 4)
                tempDevice.setProfessionalAccount(isProfessional);

            if (lastdiscovered > (currentTimeMillis - difBetweenTwoLastPacketsOfDevice)) {
                activeDevices.add(tempDevice);
            } else {
                inactiveDevices.add(tempDevice);
            }
        }

        // Callers read the two lists under the keys "inRange" and "outOfRange".
        devices.put("inRange", activeDevices);
        devices.put("outOfRange", inactiveDevices);
        return devices;
    }

    /**
     * Returns the later of the two dates for the device, ignoring a missing one, or 0 if both are
     * missing. For example, 100 and 250 give 250, and null and 250 give 250.
     */
    private long getMaxTrendDate(String trendType, String macAddress, HashMap<String, Long> latestTrendDates1, HashMap<String, HashMap<String, Long>> latestFieldtestAlarmTrendDates) {
        Long latestTrendDate1 = latestTrendDates1.get(macAddress);

        HashMap<String, Long> map = latestFieldtestAlarmTrendDates.get(macAddress);
        Long latestTrendDate2 = null;
        if (map != null)
            latestTrendDate2 = map.get(trendType);

        long latestTrendDate;
        if (latestTrendDate1 == null && latestTrendDate2 == null)
            latestTrendDate = 0;
        else if (latestTrendDate1 == null)
            latestTrendDate = latestTrendDate2;
        else if (latestTrendDate2 == null)
            latestTrendDate = latestTrendDate1;
        else
            latestTrendDate = Math.max(latestTrendDate1, latestTrendDate2);

        return latestTrendDate;
    }

    /**
     * Return all devices from a specific sensor type, if sensorType param is iAlert2 or PressureSensor
     * if sensorType param is neither of these then return an empty list
     *
     * @param sensorType
     * @return
     */
    public List<String> getAllDevices(ITTPeripheral.SensorType sensorType) {
        List<String> devices = new LinkedList<>();
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();

        // Types are compared by ordinal. Only iAlert2 and PressureSensor query a table, so at most
        // one cursor is opened.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM advpacket", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    devices.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM pressure_advpacket", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    devices.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return devices;
    }

    /**
     * Return device tag if exists, otherwise return device name as tag
     *
     * @param macAddress
     * @return
     */
    public synchronized String getTag(String macAddress) {
        Cursor cursor;
        String tag;
        SQLiteDatabase db = openDatabase();
        // The tag falls back to the MAC address when there is no row, when the tag is null, or
        // when it is twelve spaces.
        cursor = db.rawQuery("SELECT advTag FROM advpacket where deviceName = ?", new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {
            tag = cursor.getString(0);
        } else {
            tag = macAddress;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (tag == null || tag.equals("            "))
            tag = macAddress;
        return tag;
    }

    /**
     * Only an existing counters row is updated. No row is inserted when the device is missing, and
     * a failed update is only printed.
     */
    public synchronized void updateCounterStamp(String dName, int xrms, int yrms, int zrms, int time, int temp) {
        int d;
        ContentValues data = new ContentValues();
        SQLiteDatabase db = openDatabase();
        data.put("yrms", xrms);
        data.put("zrms", yrms);
        data.put("xrms", zrms);
        data.put("timestamp", time);
        data.put("temperature", temp);
        try {
            d = db.update("counterstable", data, "deviceName = ?", new String[]{String.valueOf(dName)});
            System.out.println("The counter id transaction is" + d);
        } catch (Exception e) {
            System.out.println("The exception is" + e.toString());
        }
        closeDatabase();
    }

    /**
     * Insert all needed records to DB Upload Table
     *
     * @param object
     * @param deviceName
     */
    public synchronized void insertRecordsAsJson(JSONObject object, String deviceName) {
        // Null input is ignored and nothing is written.
        if (deviceName == null || object == null) {
            return;
        }
        long id;
        SQLiteDatabase db = openDatabase();
        //Map contentValues to database fields
        ContentValues deviceValues = new ContentValues();
        deviceValues.put("jsonformat", object.toString());
        //Insert device record

        id = db.insert("tableupload", null, deviceValues);
        closeDatabase();

        //If insertion is successsfull

        if (id > 0) {
            return;
        }
    }

    /**
     * check if any records similar to this json format exist
     *
     * @param jsonObject
     * @return true if records exist, else false
     */
    public boolean checkIfRecordsExistAsJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        boolean exist = false;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // The match is on the exact serialized text, not on JSON equality.
            cursor = db.rawQuery("SELECT  * FROM tableupload WHERE jsonformat = ? ", new String[]{jsonObject.toString()});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            exist = cursor.getCount() > 0;
            cursor.close();
        } else
            closeDatabase();
        return exist;
    }

    /**
     * Delete all records that match a json format
     *
     * @param jsonObject
     * @return number of deleted records
     */
    public int deleteRecordsAsJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return 0;
        }
        int deletedRecords = 0;
        SQLiteDatabase db = openDatabase();
        try {
            // Every upload row whose stored text equals this object's serialized form is deleted,
            // and the count is returned. An SQLite failure returns 0.
            deletedRecords = db.delete("tableupload", "jsonformat = ?", new String[]{jsonObject.toString()});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        closeDatabase();
        return deletedRecords;
    }

    /**
     * Delete all records for a specific device from DB Upload Table
     *
     * @param deviceName
     */
    public synchronized void deleteRecordsAsJsonForIAlert(String deviceName) {
        if (deviceName == null) {
            return;
        }

        openDatabase();

        // Rows are compared one at a time, and each match is deleted with its own call.
        ArrayList<JSONObject> recordsAsJson = getAllRecordsAsJson();
        if (!recordsAsJson.isEmpty()) {
            for (JSONObject recordAsJson : recordsAsJson) {
                try {
                    // A record without an IALERTID field throws JSONException, which is printed,
                    // and the record is kept.
                    if (recordAsJson.getString("IALERTID").equals(deviceName))
                        deleteRecordsAsJson(recordAsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        closeDatabase();
    }

    /**
     * get all records as json from DB Upload Table
     *
     * @return
     */
    public ArrayList<JSONObject> getAllRecordsAsJson() {
        ArrayList<JSONObject> recordsAsJson = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        Cursor cursor;

        try {
            SQLiteDatabase db;
            db = openDatabase();
            cursor = db.rawQuery("SELECT  * FROM tableupload", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row is parsed from its jsonformat column into a JSONObject before it is
                    // added.
                    String jsonFormat = cursor.getString(cursor.getColumnIndex("jsonformat"));
                    try {
                        jsonObject = new JSONObject(jsonFormat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordsAsJson.add(jsonObject);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return recordsAsJson;
    }

    /**
     * Only records with a timestamp later than the newest one already stored for this device and
     * table are inserted. Repeated downloads of overlapping records therefore add no duplicates.
     * Records equal to that timestamp are also skipped.
     */
    public void bulkInsertOneHundredRecords(ArrayList<TrendRecord> trendRecords, String tableName, String iAlertId) {

        if (iAlertId == null || trendRecords == null)
            return;

        // The last stored timestamp is read before the database is opened for the inserts, so the
        // filter below compares against the state before this batch.
        long lastTimeStamp = getLastTimeStampFromBLE(iAlertId, tableName);
        SQLiteDatabase database = openDatabase();

        String insertQuery = "";
        if (tableName.equals("TRENDS"))
            insertQuery = "INSERT INTO trendtable VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
        else if (tableName.equals("ALARM_TRENDS"))
            insertQuery = "INSERT INTO alarmtrendtable VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";

        int recordsCount = trendRecords.size();
        SQLiteStatement sqLiteStatement = database.compileStatement(insertQuery);
        // All inserts share one transaction. The statement is compiled once and rebound per
        // record, and everything is committed together by endTransaction after
        // setTransactionSuccessful.
        database.beginTransaction();

        for (int i = 0; i < recordsCount; i++) {
            TrendRecord trendRecord = trendRecords.get(i);
            if (trendRecord.getTimestamp() > lastTimeStamp) {
                // Column 1 is never bound, so after clearBindings it is inserted as NULL in every
                // row.
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(2, iAlertId);
                sqLiteStatement.bindLong(3, trendRecord.getCurrentDate().getTime());
                // Runtime and the measurement values are cut to int before binding, so any
                // fractional part is dropped.
                sqLiteStatement.bindLong(4, trendRecord.getRuntime().intValue());
                sqLiteStatement.bindLong(5, trendRecord.getTimestamp());
                sqLiteStatement.bindLong(6, trendRecord.getVrmsX().intValue());
                sqLiteStatement.bindLong(7, trendRecord.getVrmsY().intValue());
                sqLiteStatement.bindLong(8, trendRecord.getVrmsZ().intValue());
                sqLiteStatement.bindLong(9, trendRecord.getKurtosisX().intValue());
                sqLiteStatement.bindLong(10, trendRecord.getKurtosisY().intValue());
                sqLiteStatement.bindLong(11, trendRecord.getKurtosisZ().intValue());
                sqLiteStatement.bindLong(12, trendRecord.getTemperature().intValue());
                sqLiteStatement.execute();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        closeDatabase();
    }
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
                    pressureTrendRecord = pressureTrendRecords.get(i);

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
                    value = json.getString(key);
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

    /**
     * Keeps only records whose X kurtosis is positive. The report builder uses this to choose
     * which records feed both the VRMS and the kurtosis statistics for the X axis.
     */
    class kurtosisXValidator implements Predicate {
        @Override
        public boolean evaluate(Object o) {
            TrendRecord tr = (TrendRecord) o;
            return tr.getKurtosisX() > 0;
        }
    }


    class kurtosisYValidator implements Predicate {
        @Override
        public boolean evaluate(Object o) {
            TrendRecord tr = (TrendRecord) o;
            return tr.getKurtosisY() > 0;
        }
    }


    class kurtosisZValidator implements Predicate {
        @Override
        public boolean evaluate(Object o) {
            TrendRecord tr = (TrendRecord) o;
            return tr.getKurtosisZ() > 0;
        }
    }

    /**
     * Returns null when no row matches. When several rows share the IALERT_ID, the last row the
     * cursor returns wins.
     */
    public String getSerialNumber(String mAddress) {
        SQLiteDatabase db = openDatabase();

        String selectQuerySerial = "SELECT SERIAL_NUMBER FROM SERIAL_NUMBERS WHERE IALERT_ID = ?";

        String result = null;

        Cursor c = db.rawQuery(selectQuerySerial, new String[]{String.valueOf(mAddress)});

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                result = c.getString(c.getColumnIndex("SERIAL_NUMBER"));
            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return result;
    }

    /**
     * An ID is listed only if it is non-empty and getSerialNumber finds a non-empty serial for it.
     * Duplicate IALERT_ID rows give duplicate entries.
     */
    public ArrayList<String> getAllValidIAlertIDs() {
        SQLiteDatabase db = openDatabase();
        ArrayList<String> list = new ArrayList<String>();
        String selectQueryHWBT = "SELECT IALERT_ID FROM SERIAL_NUMBERS";
        Cursor c = db.rawQuery(selectQueryHWBT, null);

        // looping through all rows and adding them to list
        if (c != null && c.moveToFirst()) {
            do {
                String id = c.getString(c.getColumnIndex("IALERT_ID"));
                if ((id != null) && (!id.isEmpty())) {
                    // This runs a second query while the outer cursor is still open. That works
                    // because closeDatabase does nothing, so the nested call cannot close the
                    // connection under this loop.
                    String sn = getSerialNumber(id);
                    if ((sn != null) && (!sn.isEmpty())) {
                        list.add(id);
                    }
                }

            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return list;
    }

    // ------------------------ BATTERY STATS table methods ------------------

    /**
     * Update Battery stats table if exists otherwise insert it
     */
    public synchronized void updateBatteryStats(BatteryRecord br, String mac) {

        SQLiteDatabase db = openDatabase();

        ContentValues content = new ContentValues();
        content.put("IALERT_ID", mac);
        content.put("BATT_DATA", br.getData());
        content.put("BATT_TIMESTAMP", br.getRuntime());

        // Upsert: update first, and insert only when no row matched. The method is synchronized so
        // two calls on this instance cannot both see 0 affected rows and insert twice.
        int affected = db.update("BATTERY_STATS", content, "IALERT_ID = ?",
                new String[]{String.valueOf(mac)});
        if (affected == 0) {
            db.insert("BATTERY_STATS", null, content);
        }
        closeDatabase();

    }

    /**
     * Rebuilds every stored battery row. The advertising map decides the record class for each
     * row.
     */
    public HashMap<String, BatteryRecord> getAllBatteryStats(HashMap<String, AdvertisingPacket>
                                                                     advertisingMap) {
        HashMap<String, BatteryRecord> batt = new HashMap<>();
        SQLiteDatabase db = openDatabase();
        String selectQueryBatt = "SELECT * FROM BATTERY_STATS";
        Cursor c = db.rawQuery(selectQueryBatt, null);
        // looping through all rows and adding them to list
        if (c != null && c.moveToFirst()) {
            do {
                String mac = c.getString(c.getColumnIndex("IALERT_ID"));
                int battTime = c.getInt(c.getColumnIndex("BATT_TIMESTAMP"));
                byte[] data = c.getBlob(c.getColumnIndex("BATT_DATA"));

                AdvertisingPacket ap = advertisingMap.get(mac);

                // A MAC with no advertising packet falls back to a plain BatteryRecord. So V3
                // decoding applies only to devices present in advertisingMap.
                if ((ap != null) ? ap.isiAlertV3() : false) {
                    batt.put(mac, new BatteryRecordV3(data, battTime));
                } else {
                    batt.put(mac, new BatteryRecord(data, battTime));
                }

            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return batt;
    }

    public synchronized BatteryRecord getBatteryStats(String mac) {
        SQLiteDatabase db = openDatabase();
        String selectQueryBatteryStats = "SELECT BATT_DATA , BATT_TIMESTAMP FROM BATTERY_STATS"
                + " WHERE IALERT_ID =  ?";
        Cursor c = db.rawQuery(selectQueryBatteryStats, new String[]{String.valueOf(mac)});
        BatteryRecord descriptor = null;

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                // Unlike getAllBatteryStats, the V3 choice here comes from ScanScreenHelper rather
                // than an advertising packet. The two paths can choose differently for the same
                // MAC.
                if (ScanScreenHelper.isiAlertV3(mac)) {
                    descriptor = new BatteryRecordV3(c.getBlob(c.getColumnIndex("BATT_DATA")),
                            c.getInt(c.getColumnIndex("BATT_TIMESTAMP")));
                } else {
                    descriptor = new BatteryRecord(c.getBlob(c.getColumnIndex("BATT_DATA")),
                            c.getInt(c.getColumnIndex("BATT_TIMESTAMP")));
                }

            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return descriptor;
    }


    // ------------------------------------- CURVES_DATA table methods
    /**
     * Update curves image table if exists otherwise insert it
     */
    public synchronized void updateCurve(String userSerialNumber, byte[] curvesImg) {

        SQLiteDatabase db = openDatabase();

        ContentValues content = new ContentValues();
        content.put("USER_SERIAL_NUMBER", userSerialNumber);
        content.put("CURVES_IMG", curvesImg);

        // Same update-then-insert upsert as updateBatteryStats, keyed by USER_SERIAL_NUMBER.
        int affected = db.update("CURVES_DATA", content, "USER_SERIAL_NUMBER = ?",
                new String[]{String.valueOf(userSerialNumber)});
        if (affected == 0) {
            db.insert("CURVES_DATA", null, content);
        }
        closeDatabase();

    }

    /**
     * Update RPD table if exists otherwise insert it
     */
    public synchronized void updateRPD(String userSerialNumber, String rpd) {

        SQLiteDatabase db = openDatabase();

        ContentValues content = new ContentValues();
        content.put("USER_SERIAL_NUMBER", userSerialNumber);
        content.put("RPD", rpd);

        int affected = db.update("RPD_DATA", content, "USER_SERIAL_NUMBER = ?",
                new String[]{String.valueOf(userSerialNumber)});
        if (affected == 0) {
            db.insert("RPD_DATA", null, content);
        }
        closeDatabase();

    }


    /**
     * The argument is matched against USER_SERIAL_NUMBER, the key written by updateCurve. Returns
     * null when there is no row.
     */
    public byte[] getCurveImg(String mac) {
        SQLiteDatabase db = openDatabase();

        String selectQueryCurvesImg = "SELECT CURVES_IMG FROM CURVES_DATA WHERE USER_SERIAL_NUMBER = ?";

        byte[] result = null;

        Cursor c = db.rawQuery(selectQueryCurvesImg, new String[]{String.valueOf(mac)});

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                result = c.getBlob(c.getColumnIndex("CURVES_IMG"));
            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return result;
    }


    public String getRPD(String mac) {
        SQLiteDatabase db = openDatabase();

        String selectQueryCurvesImg = "SELECT RPD FROM RPD_DATA WHERE USER_SERIAL_NUMBER = ?";

        String result = null;

        Cursor c = db.rawQuery(selectQueryCurvesImg, new String[]{String.valueOf(mac)});

        // looping through all rows, the last one wins
        if (c != null && c.moveToFirst()) {
            do {
                result = c.getString(c.getColumnIndex("RPD"));
            } while (c.moveToNext());
        }

        if(c!=null){
            c.close();
        }

        closeDatabase();

        return result;
    }


    // ------------------------  Reports -----------------------------

    /**
     * We split a series of TrendRecords into weekly reports using this method.
     *
     * @param allTrends All the TrendRecords polled so far
     * @return The list of ReportRecords
     */
    public ArrayList<ReportRecord> generateReports(ArrayList<TrendRecord> allTrends) {
        // First sort the trends
        Collections.sort(allTrends);

        // Remove duplicates
        removeDuplicates(allTrends);

        // First split the trends into weekly chunks
        ArrayList<ArrayList<TrendRecord>> weeklyTrends = splitIntoWeeklyChunks(allTrends);

        // Then generate a report for each week
        return generateReportsRecords(weeklyTrends);
    }


    /**
     * Looks at each chunk and creates a report for it.
     *
     * @param weeklyTrends The a list of weeks and each week has its corresponding TrendRecords
     * @return The list of ReportRecords
     */
    private ArrayList<ReportRecord> generateReportsRecords
            (ArrayList<ArrayList<TrendRecord>> weeklyTrends) {

        ArrayList<ReportRecord> reportsList = new ArrayList<>();

        for (ArrayList<TrendRecord> trendsList : weeklyTrends) {
            ReportRecord report = generateReportRecord(trendsList);
            if (report != null) {
                reportsList.add(report);
            }
        }

        return reportsList;

    }


    /**
     * Iterates over a list of TrendRecords looking for MIN, MAX and AVG values. These values are
     * then saved to a ReportRecord. Runtime, timestamp and date are taken from the last
     * TrendRecord.
     *
     * @param weeklyTrendsList All the TrendRecords
     * @return ReportRecord
     */

    private ReportRecord generateReportRecord(ArrayList<TrendRecord> weeklyTrendsList) {

        ReportRecord reportRecord = new ReportRecord();


        // Every bin from splitIntoWeeklyChunks starts with a record, so the list is never empty
        // here. Runtime, timestamp and date come from its latest record.
        TrendRecord tr = weeklyTrendsList.get(weeklyTrendsList.size() - 1);
        reportRecord.setRuntime(tr.getRuntime());
        reportRecord.setTimestamp(tr.getTimestamp().intValue());
        reportRecord.setCurrentDate(tr.getCurrentDate());


        // Each axis is filtered on its own. VRMS and kurtosis for an axis use only records with
        // positive kurtosis on that axis. Temperature uses every record in the week. An axis with
        // no passing records reports 0 for min, max and average.
        ArrayList<TrendRecord> kurtosisX = (ArrayList<TrendRecord>) CollectionUtils.select
                (weeklyTrendsList, new kurtosisXValidator());
        ArrayList<TrendRecord> kurtosisY = (ArrayList<TrendRecord>) CollectionUtils.select
                (weeklyTrendsList, new kurtosisYValidator());
        ArrayList<TrendRecord> kurtosisZ = (ArrayList<TrendRecord>) CollectionUtils.select
                (weeklyTrendsList, new kurtosisZValidator());


        // VRMS
        reportRecord.getVrmsX().setMax(findMax(kurtosisX, TrendRecord.stvrmsX));
        reportRecord.getVrmsX().setMin(findMin(kurtosisX, TrendRecord.stvrmsX));
        reportRecord.getVrmsX().setAvg(findAverage(kurtosisX, TrendRecord.stvrmsX));

        reportRecord.getVrmsY().setMax(findMax(kurtosisY, TrendRecord.stvrmsY));
        reportRecord.getVrmsY().setMin(findMin(kurtosisY, TrendRecord.stvrmsY));
        reportRecord.getVrmsY().setAvg(findAverage(kurtosisY, TrendRecord.stvrmsY));

        reportRecord.getVrmsZ().setMax(findMax(kurtosisZ, TrendRecord.stvrmsZ));
        reportRecord.getVrmsZ().setMin(findMin(kurtosisZ, TrendRecord.stvrmsZ));
        reportRecord.getVrmsZ().setAvg(findAverage(kurtosisZ, TrendRecord.stvrmsZ));


        // KURTOSIS
        reportRecord.getKurtosisX().setMax(findMax(kurtosisX, TrendRecord.stkurtosisX));
        reportRecord.getKurtosisX().setMin(findMin(kurtosisX, TrendRecord.stkurtosisX));
        reportRecord.getKurtosisX().setAvg(findAverage(kurtosisX, TrendRecord.stkurtosisX));

        reportRecord.getKurtosisY().setMax(findMax(kurtosisY, TrendRecord.stkurtosisY));
        reportRecord.getKurtosisY().setMin(findMin(kurtosisY, TrendRecord.stkurtosisY));
        reportRecord.getKurtosisY().setAvg(findAverage(kurtosisY, TrendRecord.stkurtosisY));

        reportRecord.getKurtosisZ().setMax(findMax(kurtosisZ, TrendRecord.stkurtosisZ));
        reportRecord.getKurtosisZ().setMin(findMin(kurtosisZ, TrendRecord.stkurtosisZ));
        reportRecord.getKurtosisZ().setAvg(findAverage(kurtosisZ, TrendRecord.stkurtosisZ));


        // TEMPERATURE
        reportRecord.getTemperature().setMax(findMax(weeklyTrendsList, TrendRecord.sttemperature));
        reportRecord.getTemperature().setMin(findMin(weeklyTrendsList, TrendRecord.sttemperature));
        reportRecord.getTemperature().setAvg(findAverage(weeklyTrendsList, TrendRecord
                .sttemperature));


        return reportRecord;
    }


    /**
     * Given a list of all TrendRecords it groups these records into weeks.
     * <p>
     * First it finds the first TrendRecord. Then it creates a range of 7*24*12 units of time from
     * this point.
     * <p>
     * It loops over all TrendRecords seeing which of these are in this range. Those who are in
     * this range will be added to a list of TrendRecords.
     * <p>
     * The next record outside the range starts the next bucket.
     *
     * @param allTrends All the TrendRecords
     * @return A list of TrendRecords, one list for each week.
     */

    private ArrayList<ArrayList<TrendRecord>> splitIntoWeeklyChunks
            (ArrayList<TrendRecord> allTrends) {


        // get(0) throws on an empty list, so generateReports needs at least one record. The
        // caller's list must already be sorted and de-duplicated, which generateReports does
        // before calling this.
        int fistTimeStamp = allTrends.get(0).getTimestamp().intValue();


        Integer minumum_range = Integer.valueOf(fistTimeStamp);

        /*
         * We'll split into weeks
         * 1 week has 7*24*12 units of time = 2016
         */

        Integer maximum_range = Integer.valueOf(fistTimeStamp + 2016);


        ArrayList<ArrayList<TrendRecord>> bins = new ArrayList<>();

        bins.add(new ArrayList<TrendRecord>());


        int currentRing = 0;

        for (TrendRecord alAverage : allTrends) {

            // The very first record seeds bin 0. Every later record is compared against the first
            // record of the current bin.
            if(bins.get(0).size()==0){
                bins.get(0).add(alAverage);
                continue;
            }

            /*
             * currentRing points at the bin being filled; each record is compared
             * with the first record of that bin.
             */

            long delta = Math.abs(alAverage.getTimestamp() -
                    bins.get(currentRing).get(0).getTimestamp());


            // A bin spans at most 2016 units from its first record. Example: a bin starting at 100
            // accepts 2116, and 2117 opens the next bin, which is then measured from 2117. The
            // input is sorted, so the difference is never negative.
            if (delta > 2016) {
                currentRing++;
                bins.add(new ArrayList<TrendRecord>());
            }

            bins.get(currentRing).add(alAverage);

        }


       /*
        * Don't create a report for the last bin if its records span less than
        * 2000 units of time; reject it instead.
        */

        if (bins.size() > 0) {
            // A bin is only ever created with a record in it, so get(0) and the last element
            // always exist.
            ArrayList<TrendRecord> lastReport = bins.get(bins.size() - 1);

            long startTimeStamp = lastReport.get(0).getTimestamp();
            long endTimeStamps = lastReport.get(lastReport.size() - 1).getTimestamp();

            long diffLastReport = Math.abs(startTimeStamp - endTimeStamps);

            int minimumMinuteRange = 2000;

            // Example: a last bin running from 5000 to 6500 spans 1500, so it is dropped. A bin
            // holding a single record spans 0 and is always dropped. If only one bin exists, the
            // result can be empty.
            if (diffLastReport < minimumMinuteRange) {
                bins.remove(lastReport);
            }
        }

        return bins;
    }


    /**
     * Reports created at the end of each week might contain overlaps.
     * This method removes any duplicate TrendRecords from this list
     *
     * @param alAll All TrendRecords being used for the creation of the weekly reports
     */

    private synchronized void removeDuplicates(ArrayList<TrendRecord> alAll) {
        // LinkedHashSet drops records that are equal under TrendRecord's equals and hashCode. It
        // keeps the first one in sorted order, so the order from generateReports survives. The
        // caller's list is rewritten in place.
        Set<TrendRecord> hs = new LinkedHashSet<TrendRecord>();
        hs.addAll(alAll);
        alAll.clear();
        alAll.addAll(hs);

    }


    /**
     * Looks at a list of TrendRecords and adds up all their values for the given unit type.
     * <p>
     * Then sets the result equal to an Integer and divides it by the total number of elements
     *
     * @param alAll List of TrendRecords
     * @param keyMap Kind of unit type
     * @return The average value
     */

    Integer findAverage(ArrayList<TrendRecord> alAll, String keyMap) {

        // Integer division truncates: 3, 4 and 4 sum to 11, and 11 / 3 gives 3. An empty list
        // returns 0. A record whose map lacks the key throws on unboxing.
        Integer temp = 0;

        if (alAll.size() > 0) {

            for (TrendRecord al : alAll) {
                temp = temp + al.getMap().get(keyMap);
            }

            temp = temp / alAll.size();
        }

        return temp;
    }

    Integer findMin(ArrayList<TrendRecord> alAll, String keyMap) {
        // An empty list returns 0, which cannot be told apart from a real minimum of 0.
        Integer tempValue = 0;

        if (alAll.size() > 0) {

            tempValue = alAll.get(0).getMap().get(keyMap);

            for (TrendRecord al : alAll) {

                Integer currValue = al.getMap().get(keyMap);

                if (tempValue > currValue) {
                    tempValue = currValue;
                }

            }
        }

        return tempValue;
    }

    /**
     * Starts from the first record's value. An empty list returns 0, the same as findMin and
     * findAverage.
     */
    Integer findMax(ArrayList<TrendRecord> alAll, String keyType) {
        Integer tempValue = 0;

        if (alAll.size() > 0) {

            tempValue = alAll.get(0).getMap().get(keyType);

            for (TrendRecord al : alAll) {

                Integer currValue = al.getMap().get(keyType);

                if (tempValue < currValue) {
                    tempValue = currValue;
                }

            }

        }

        return tempValue;
    }


    private Map<MyFragment.PressureSeriesType, String> getPressureTrendsTitlesMap() {
        Map titlesMap = new HashMap<MyFragment.PressureSeriesType, String>();
        titlesMap.put(MyFragment.PressureSeriesType.TEMPERATURE, App.context.getResources()
                .getString(R.string.chart_title_tempereture));
        titlesMap.put(MyFragment.PressureSeriesType.PRESSURE, App.context.getResources()
                .getString(R.string.gauge_title_pressure));
        return titlesMap;
    }


    /**
     * Builds a header line, then one line per pressure point: timestamp, pressure to 2 decimals,
     * and temperature as a whole number. Rows are indexed by the pressure series, so the
     * temperature series must be at least as long.
     */
    public String generateRoutesPressureTrendsCSV(List<PressureTrendRecord> trendsList, String
            alertType) {

        SimpleDataAdapter pressureSeries = RouteReportHelper.createPressureTrendSeries
                (MyFragment.PressureSeriesType.PRESSURE, trendsList);
        RouteReportHelper.setMydevice(alertType);
        SimpleDataAdapter temperatureSeries = RouteReportHelper.createPressureTrendSeries
                (MyFragment.PressureSeriesType.TEMPERATURE, trendsList);

        // Values formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // A '.' decimal separator keeps formatted numbers from adding commas that would shift the
        // CSV columns.
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        // Always two decimals: 3.14159 becomes "3.14" and 2 becomes "2.00".
        DecimalFormat coordinateFormatter = new DecimalFormat("##0.00", symbols);
        coordinateFormatter.setMaximumFractionDigits(2);
        coordinateFormatter.setMinimumFractionDigits(2);
        DecimalFormat valueFormatter = new DecimalFormat();
        // Temperature is rounded to a whole number using the default locale symbols.
        valueFormatter.setMaximumFractionDigits(0);


        UnitsManager unitsManager = new UnitsManager(App.context);
        String pressureSuffix = unitsManager.defaultPressureSymbol();
        String temperatureSuffix = unitsManager.defaultTemperatureSymbol();
        // A one-character temperature symbol maps to "C". Otherwise the second character is kept,
        // so "°F" becomes "F". An empty symbol would fail in charAt.
        if (temperatureSuffix.length() == 1) {
            temperatureSuffix = "C";
        } else {
            temperatureSuffix = new StringBuffer().append(temperatureSuffix.charAt(1)).toString();
        }

        Map<MyFragment.PressureSeriesType, String> seriesTitlesMap =
                getPressureTrendsTitlesMap();

        // Table headers
        String csv = App.context.getResources().getString(R.string.timestamp) + "," +
                seriesTitlesMap.get(MyFragment.PressureSeriesType.PRESSURE) + " (" + pressureSuffix +
                ")," +
                seriesTitlesMap.get(MyFragment.PressureSeriesType.TEMPERATURE) + " ("
                + temperatureSuffix + ")";

        // Values
        SimpleDateFormat dateFormatter = new SimpleDateFormat(App.context.getResources()
                .getString(R.string.date_format_csv));

        // The loop length comes from pressureSeries only.
        for (int i = 0, size = pressureSeries.size(); i < size; i++) {

            csv += "\n" +
                    dateFormatter.format(pressureSeries.get(i).getX()) + "," +
                    coordinateFormatter.format(pressureSeries.get(i).getY()) + "," +
                    valueFormatter.format(temperatureSeries.get(i).getY());
        }

        return csv;
    }


    private Map<MyFragment.SeriesType, String> getTrendsTitlesMap(SensorOpenSpace selectedSensor) {
        String channelA = selectedSensor.getXLabel();
        String channelB = selectedSensor.getYLabel();
        String channelC = selectedSensor.getZLabel();

        Map titlesMap = new HashMap<MyFragment.SeriesType, String>();
        titlesMap.put(MyFragment.SeriesType.TEMPERATURE, App.context.getResources()
                .getString(R.string.chart_title_tempereture));
        titlesMap.put(MyFragment.SeriesType.VRMS_X, channelA + " " + App.context.getResources()
                .getString(R.string.vrms));
        titlesMap.put(MyFragment.SeriesType.VRMS_Y, channelB + " " + App.context.getResources()
                .getString(R.string.vrms));
        titlesMap.put(MyFragment.SeriesType.VRMS_Z, channelC + " " + App.context.getResources()
                .getString(R.string.vrms));
        titlesMap.put(MyFragment.SeriesType.KURTOSIS_X, channelA + " " + App.context.getResources()
                .getString(R.string.kurtosis));
        titlesMap.put(MyFragment.SeriesType.KURTOSIS_Y, channelB + " " + App.context.getResources()
                .getString(R.string.kurtosis));
        titlesMap.put(MyFragment.SeriesType.KURTOSIS_Z, channelC + " " + App.context.getResources()
                .getString(R.string.kurtosis));
        return titlesMap;
    }


    /**
     * Same CSV layout as generateRoutesPressureTrendsCSV, with seven value columns. VRMS and
     * kurtosis get two decimals and temperature a whole number. Channel labels in the header come
     * from selectedSensor. Every series is indexed up to the size of rmsXSeries.
     */
    public String generateRoutesTrendsCSV(List<TrendRecord> trendsList, String  alertType,
                                          SensorOpenSpace selectedSensor) {

        // The device type is set before any series is built here, so all seven series are built
        // after setMydevice.
        RouteReportHelper.setMydevice(alertType);
        SimpleDataAdapter rmsXSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.VRMS_X, trendsList);
        SimpleDataAdapter rmsYSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.VRMS_Y, trendsList);
        SimpleDataAdapter rmsZSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.VRMS_Z, trendsList);
        SimpleDataAdapter kurtosisXSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.KURTOSIS_X, trendsList);
        SimpleDataAdapter kurtosisYSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.KURTOSIS_Y, trendsList);
        SimpleDataAdapter kurtosisZSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.KURTOSIS_Z, trendsList);
        SimpleDataAdapter temperatureSeries = RouteReportHelper.createTrendSeries
                (MyFragment.SeriesType.TEMPERATURE, trendsList);

        // Values formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        DecimalFormat valueFormatter = new DecimalFormat("##0.00", symbols);
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        DecimalFormat temperatureFormatter = new DecimalFormat();
        temperatureFormatter.setMaximumFractionDigits(0);
        SimpleDateFormat dateFormatter = new SimpleDateFormat(App.context.getResources()
                .getString(R.string.date_format_csv));

        UnitsManager unitsManager = new UnitsManager(App.context);
        String velocitySuffix = unitsManager.defaultVelocitySymbol();
        String temperatureSuffix = unitsManager.defaultTemperatureSymbol();
        if (temperatureSuffix.length() == 1) {
            temperatureSuffix = "C";
        } else {
            temperatureSuffix = new StringBuffer().append(temperatureSuffix.charAt(1)).toString();
        }

        Map<MyFragment.SeriesType, String> seriesTitlesMap = getTrendsTitlesMap(selectedSensor);

        // Table headers
        String csv = App.context.getResources().getString(R.string.timestamp) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.VRMS_X) + " (" + velocitySuffix + ")," +
                seriesTitlesMap.get(MyFragment.SeriesType.VRMS_Y) + " (" + velocitySuffix + ")," +
                seriesTitlesMap.get(MyFragment.SeriesType.VRMS_Z) + " (" + velocitySuffix + ")," +
                seriesTitlesMap.get(MyFragment.SeriesType.KURTOSIS_X) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.KURTOSIS_Y) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.KURTOSIS_Z) + "," +
                seriesTitlesMap.get(MyFragment.SeriesType.TEMPERATURE) + " (" + temperatureSuffix +
                ")";

        // Values
        for (int i = 0, size = rmsXSeries.size(); i < size; i++) {

            csv += "\n" +
                    dateFormatter.format(rmsXSeries.get(i).getX()) + "," +
                    valueFormatter.format(rmsXSeries.get(i).getY()) + "," +
                    valueFormatter.format(rmsYSeries.get(i).getY()) + "," +
                    valueFormatter.format(rmsZSeries.get(i).getY()) + "," +
                    valueFormatter.format(kurtosisXSeries.get(i).getY()) + "," +
                    valueFormatter.format(kurtosisYSeries.get(i).getY()) + "," +
                    valueFormatter.format(kurtosisZSeries.get(i).getY()) + "," +
                    temperatureFormatter.format(temperatureSeries.get(i).getY());
        }

        return csv;
    }

    /**
     * SQLiteOpenHelper keeps the writable database open once it is opened, so every caller shares
     * one handle and closeDatabase leaves it open.
     */
    private SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    // No-op: the database is kept open
    public void closeDatabase() {
    }

}
