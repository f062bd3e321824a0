/*
 * Holds one route's view of a single sensor: its identity, check status, planned and taken
 * download actions, alarm and warning thresholds, advertising packet, trends, and FFT and TWF
 * records. generateRouteDeviceSummary picks the concrete summary class from the sensor type of a
 * previously seen peripheral. The id constructor fills defaults and looks up the hierarchy
 * location through the shared DBHelper. toDictionary and the HashMap constructor use the same
 * string keys, so a summary can be written to a map and read back. toJSONDictionary builds a
 * different export map: formatted threshold numbers, dates as millisecond strings, and CSV text
 * for trends, FFT and TWF. The two nested converters store the status and action enums as their
 * integer ids.
 */
package com.melvenia.iAlert.routes;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.SimpleDataAdapter;

import io.objectbox.converter.PropertyConverter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The public fields are also reachable through getters and setters. Only the fields listed in
 * toDictionary survive the map round trip; sensorType, id1, openSpace, locationDescription and
 * isiAlertV3 are not written to the map.
 */
public class RouteDeviceSummary {
    public String routeID;
    /**
     * Set by the id constructor to iAlertID.hashCode(), so two different ids can share the same
     * value.
     */
    public long id1;
    public boolean selection;
    public String resultID;
    public String iAlertID;
    public String iAlertTag;
    public String iAlertSerialNumber;
    public String serverSerialNumber;
    public String iAlertEquipmentType;
    public String iAlertRPM;
    public String iAlertHP;
    public Date lastTrendDate;
    public Date lastFFTDate;
    public String locationDescription;
    /**
     * These alarm and warning strings are copied unchanged by toDictionary, but toJSONDictionary
     * writes its own formatted values under the same keys whenever the threshold records allow it.
     */
    public String vrmsXAlarm;
    public String vrmsYAlarm;
    public String vrmsZAlarm;
    public String tempAlarm;
    public String vrmsXWarn;
    public String vrmsYWarn;
    public String vrmsZWarn;
    public String tempWarn;
    public boolean positionForAction;
    public boolean isRuleSuccesful;
    public ITTRouteCheckedStatus checkedStatus;
    public ITTRouteDownloadAction downloadAction;
    public ITTRouteDownloadAction downloadActionTaken;
    /**
     * A single DBHelper instance fetched once when the class loads and shared by every summary;
     * toJSONDictionary gets its own local instance instead.
     */
    private static DBHelper dbHelper = DBHelper.getInstance();
    /**
     * 5,184,000 seconds; multiplied by 1000 it becomes 5,184,000,000, which is larger than the int
     * maximum of 2,147,483,647.
     */
    private static int MAX_HOURLY_TRENDS_TIME_OPTIMIZED = 1440 * 60 * 60;    // 1440 hours, in seconds
    /**
     * 3600 seconds, the one-hour window used for traditional routes.
     */
    private static int MAX_HOURLY_TRENDS_TIME_TRADITIONAL = 60 * 60;

    /**
     * Compared with equals in hasHourlyTrendsForRouteType; any other route type string gives a
     * zero window, and that method then returns false.
     */
    private static String ITTRouteTypeOptimizedRoute = "ITTRouteTypeOptimizedRoute";
    private static String ITTRouteTypeTraditionalRoute = "ITTRouteTypeTraditionalRoute";
    private static String ITTRouteTypeQuickCheck = "ITTRouteTypeQuickCheck";
    /**
     * Map keys shared by toDictionary, the HashMap constructor and toJSONDictionary. Keys without
     * private are visible to the other classes in this package.
     */
    static String ADVERTISING_PACKET = "advertisingPacket";
    static String VRMS_Z_ALARM = "vrmsZAlarm";
    static String VRMS_Y_ALARM = "vrmsYAlarm";
    static String VRMS_X_ALARM = "vrmsXAlarm";
    static String TEMP_ALARM = "tempAlarm";
    private static String TRENDS = "trends";
    /**
     * toDictionary stores the FFT record object under this key, while toJSONDictionary stores CSV
     * text under the same key.
     */
    static String FFT = "fftCSV";
    static String FFT_DATE = "fftDate";
    static String TWF = "twfCSV";
    static String IALERT_HP = "iAlertHP";
    static String IALERT_RPM = "iAlertRPM";
    static String VRMS_X_WARN = "vrmsXWarn";
    static String VRMS_Y_WARN = "vrmsYWarn";
    static String VRMS_Z_WARN = "vrmsZWarn";
    static String TEMP_WARN = "tempWarn";
    private static String THRESH_HIGH = "thresholdHigh";
    private static String THRESH_LOW = "thresholdLow";
    static String IALERT_ID = "iAlertID";
    static String IALERT_EQUIP_TYPE = "iAlertEquipmentType";
    static String IALERT_SERIAL_NO = "iAlertSerialNumber";
    static String IALERT_TAG = "iAlertTag";
    static String CHECKED_STATUS = "checkedStatus";
    static String LAST_TREND_DATE = "lastTrendDate";
    static String LAST_FFT_DATE = "lastFFTDate";
    static String DOWNLOAD_ACTION = "downloadAction";
    static String DOWNLOAD_ACTION_TAKEN = "downloadActionTaken";
    static String SERVER_SERIAL_NUMBER = "serverSerialNumber";
    private iAlertFFTRecord fftRecord;
    private iAlertTWFRecord twfRecord;
    private ArrayList trends;
    /**
     * setAdvertisingPacket reads this field, so it must be set before that call; the HashMap
     * constructor does not set it.
     */
    ITTPeripheral.SensorType sensorType;
    private SensorOpenSpace openSpace;
    private ThresholdLowRecord thresholdLow;
    private ThresholdHighRecord thresholdHigh;
    private AdvertisingPacket advertisingPacket;
    // iAlert2
    private boolean isiAlertV3;

    public ITTPeripheral.SensorType getSensorType() {
        return sensorType;
    }

    public void setSensorType(ITTPeripheral.SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public String getResultID() {
        return resultID;
    }

    public void setResultID(String resultID) {
        this.resultID = resultID;
    }

    public String getiAlertID() {
        return iAlertID;
    }

    public long getId1() {
        return id1;
    }

    public String getiAlertTag() {
        return iAlertTag;
    }

    public void setiAlertTag(String tagoriAlertID) {
        this.iAlertTag = tagoriAlertID;
    }

    public String getiAlertSerialNumber() {
        return iAlertSerialNumber;
    }

    public void setiAlertSerialNumber(String Serial) {
        this.iAlertSerialNumber = Serial;
    }

    public String getServerSerialNumber() {
        return serverSerialNumber;
    }

    public void setServerSerialNumber(String serverSerialNumber) {
        this.serverSerialNumber = serverSerialNumber;
    }

    public String getiAlertEquipmentType() {
        return iAlertEquipmentType;
    }

    public void setiAlertEquipmentType(String iAlertEquipmentType) {
        this.iAlertEquipmentType = iAlertEquipmentType;
    }

    public String getiAlertRPM() {
        return iAlertRPM;
    }

    public void setiAlertRPM(String iAlertRPM) {
        this.iAlertRPM = iAlertRPM;
    }

    public String getiAlertHP() {
        return iAlertHP;
    }

    public void setiAlertHP(String iAlertHP) {
        this.iAlertHP = iAlertHP;
    }

    public Date getLastTrendDate() {
        return lastTrendDate;
    }

    public void setLastTrendDate(Date lastTrendDate) {
        this.lastTrendDate = lastTrendDate;
    }

    public ITTRouteCheckedStatus getCheckedStatus() {
        return checkedStatus;
    }

    /**
     * Returns false for Checked, Skipped and Locked, and true for NotChecked, NeedsAction and
     * Missed. checkedStatus must be non-null. Comparing ordinals gives the same result as
     * comparing the constants directly.
     */
    public boolean isUnchecked() {
        return !((getCheckedStatus().ordinal() == ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) ||
                (getCheckedStatus().ordinal() == ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal()) ||
                (getCheckedStatus().ordinal() == ITTRouteCheckedStatus.kRouteCheckedStatusLocked.ordinal()));

    }

    public void setCheckedStatus(ITTRouteCheckedStatus checkedStatus) {
        this.checkedStatus = checkedStatus;
    }

    public ITTRouteDownloadAction getDownloadAction() {
        return downloadAction;
    }

    public void setDownloadAction(ITTRouteDownloadAction downloadAction) {
        this.downloadAction = downloadAction;
    }

    public ITTRouteDownloadAction getDownloadActionTaken() {
        return downloadActionTaken;
    }

    public void setDownloadActionTaken(ITTRouteDownloadAction downloadActionTaken) {
        this.downloadActionTaken = downloadActionTaken;
    }

    public boolean getSelection() {
        return selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    public boolean isPositionForAction() {
        return positionForAction;
    }

    public void setPositionForAction(boolean positionForAction) {
        this.positionForAction = positionForAction;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    /**
     * Returns an empty string when the sensor is not registered, when no Hierarchy exists, or when
     * the asset map is empty. Otherwise it passes the asset's plant, area and zone numbers to the
     * hierarchy to build the text.
     */
    public String getDescriptionOfHierarchyLocation(boolean registered) {

        String locDesc = "";
        if(!registered) {
            return locDesc;
        }
        // The asset key is the second entry of the list returned by getSensorAssetIDs.
        String assetID = (String) dbHelper.getSensorAssetIDs(this.iAlertID).get(1);
        HashMap<String, Object> asset = (HashMap<String, Object>) dbHelper.getAsset(assetID, false);
        Hierarchy hierarchy = Hierarchy.getHierarchy();

        if (hierarchy == null || asset.isEmpty()) {
            return locDesc;
        }

        // The asset stores plant, area and zone as Doubles; intValue drops any fraction, so 3.0
        // becomes 3.
        return hierarchy.descriptionOfHierarchyLocation(((Double) asset.get("plant")).intValue(), ((Double) asset.get("area")).intValue(), ((Double) asset.get("zone")).intValue());
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public boolean isRuleSuccesful() {
        return isRuleSuccesful;
    }

    public void setRuleSuccesful(boolean ruleSuccesful) {
        isRuleSuccesful = ruleSuccesful;
    }

    public AdvertisingPacket getAdvertisingPacket() {
        return advertisingPacket;
    }

    /**
     * For iAlert2 sensors the V3 flag is refreshed from the new packet. A null packet leaves the
     * earlier flag unchanged, and other sensor types never touch it.
     */
    public void setAdvertisingPacket(AdvertisingPacket advertisingPacket) {
        this.advertisingPacket = advertisingPacket;
        if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            if(this.advertisingPacket != null) {
                this.isiAlertV3 = advertisingPacket.isiAlertV3();
            }
        }
    }

    public ThresholdHighRecord getThresholdHigh() {
        return thresholdHigh;
    }

    public void setThresholdHigh(ThresholdHighRecord thresholdHigh) {
        this.thresholdHigh = thresholdHigh;
    }

    public ThresholdLowRecord getThresholdLow() {
        return thresholdLow;
    }

    public void setThresholdLow(ThresholdLowRecord thresholdLow) {
        this.thresholdLow = thresholdLow;
    }

    public SensorOpenSpace getOpenSpace() {
        return openSpace;
    }

    public void setOpenSpace(SensorOpenSpace openSpace) {
        this.openSpace = openSpace;
    }

    public String getVrmsXAlarm() {
        return vrmsXAlarm;
    }

    public void setVrmsXAlarm(String vrmsXAlarm) {
        this.vrmsXAlarm = vrmsXAlarm;
    }

    public String getVrmsYAlarm() {
        return vrmsYAlarm;
    }

    public void setVrmsYAlarm(String vrmsYAlarm) {
        this.vrmsYAlarm = vrmsYAlarm;
    }

    public String getVrmsZAlarm() {
        return vrmsZAlarm;
    }

    public void setVrmsZAlarm(String vrmsZAlarm) {
        this.vrmsZAlarm = vrmsZAlarm;
    }

    public String getTempAlarm() {
        return tempAlarm;
    }

    public void setTempAlarm(String tempAlarm) {
        this.tempAlarm = tempAlarm;
    }

    public String getVrmsXWarn() {
        return vrmsXWarn;
    }

    public void setVrmsXWarn(String vrmsXWarn) {
        this.vrmsXWarn = vrmsXWarn;
    }

    public String getVrmsYWarn() {
        return vrmsYWarn;
    }

    public void setVrmsYWarn(String vrmsYWarn) {
        this.vrmsYWarn = vrmsYWarn;
    }

    public String getVrmsZWarn() {
        return vrmsZWarn;
    }

    public void setVrmsZWarn(String vrmsZWarn) {
        this.vrmsZWarn = vrmsZWarn;
    }

    public String getTempWarn() {
        return tempWarn;
    }

    public void setTempWarn(String tempWarn) {
        this.tempWarn = tempWarn;
    }

    public ArrayList getTrends() {
        return trends;
    }

    public void setTrends(ArrayList trends) {
        this.trends = trends;
    }

    public iAlertFFTRecord getFftRecord() {
        return fftRecord;
    }

    public void setFftRecord(iAlertFFTRecord fftRecord) {
        this.fftRecord = fftRecord;
    }

    public iAlertTWFRecord getTwfRecord() {
        return twfRecord;
    }

    public void setTwfRecord(iAlertTWFRecord twfRecord) {
        this.twfRecord = twfRecord;
    }

    public Date getLastFFTDate() {
        return lastFFTDate;
    }

    public void setLastFFTDate(Date lastFFTDate) {
        this.lastFFTDate = lastFFTDate;
    }

    /**
     * Each id equals the declaration position of its constant. getDeviceSummaryStatus returns one
     * of these values.
     */
    public enum ITTDeviceSummaryStatus {
        kRouteSummaryStatusAlarm(0),
        kRouteSummaryStatusWarning(1),
        kRouteSummaryStatusLastAlarm(2),
        kRouteSummaryStatusNormal(3),
        kRouteSummaryStatusSkipped(4),
        kRouteCheckedStatusLocked(5),

        ;

        final int id;

        ITTDeviceSummaryStatus(int id) {
            this.id = id;
        }

    }

    /**
     * Each id equals the constant's ordinal. The converter stores id, while toDictionary stores
     * ordinal and the HashMap constructor indexes values() with it. Both agree only while ids
     * match declaration order, so new constants must be added with the next id at the end.
     */
    public enum ITTRouteDownloadAction {
        kRouteActionNone(0),
        kRouteActionDownloadHourly(1),
        kRouteActionDownloadNewFFT(2),
        kRouteActionDownloadAlarmFFT(3),
        kRouteActionDownloadHourlyAndAlarmFFT(4),
        kRouteActionDownloadHourlyAndNewFFT(5),
        kRouteActionDownloadHourlyAndLastAlarmFFT(6),
        kRouteActionDownloadLastAlarmFFT(7),
        kRouteActionDownloadNewFFTifRunning(8),
        kRouteActionDownloadNewFFTifRunningAndTrends(9),
        kRouteActionDownloadTrendAndAlarmFFTIfCrossedThresholds(10),
        kRouteActionDownloadTrendAndLastAlarmFFTIfCrossedThresholds(11),
        kRouteActionDownloadAlarmFFTIfCrossedThresholds(12),
        kRouteActionDownloadLastAlarmFFTIfCrossedThresholds(13),
        kRouteActionDownloadPressureTrends(14),
        ;

        final int id;

        ITTRouteDownloadAction(int id) {
            this.id = id;
        }

    }

    /**
     * As with the download actions, ids equal ordinals. This matters because toDictionary writes
     * ordinals and the converter writes ids, and both must decode to the same constant.
     */
    public enum ITTRouteCheckedStatus {
        kRouteCheckedStatusNotChecked(0),
        kRouteCheckedStatusNeedsAction(1),
        kRouteCheckedStatusChecked(2),
        kRouteCheckedStatusSkipped(3),
        kRouteCheckedStatusMissed(4),
        kRouteCheckedStatusLocked(5),
        ;

        final int id;

        ITTRouteCheckedStatus(int id) {
            this.id = id;
        }

    }

    /**
     * Looks up a peripheral already seen by the scan screen. iAlert2 gets this base class with its
     * own type; iAlert3, iAlert3OHS and PressureSensor get their own subclasses. Any other type,
     * or an id with no known peripheral, gets this base class tagged Unknown. The result is never
     * null.
     */
    public static RouteDeviceSummary generateRouteDeviceSummary(String iAlertID)
    {
        RouteDeviceSummary device = null;

        ITTPeripheral peripheral = ScanScreenHelper.getOldPeripheral(iAlertID);
        if(peripheral != null)
        {
            ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                device = new RouteDeviceSummary(iAlertID, sensorType);
            }
            else if(sensorType.ordinal() ==  ITTPeripheral.SensorType.iAlert3.ordinal())
            {

                device = new iAlert3RouteDeviceSummary(iAlertID);
            }
            else if(sensorType.ordinal() ==  ITTPeripheral.SensorType.iAlert3OHS.ordinal())
            {
                device = new iAlert3OHSRouteDeviceSummary(iAlertID);
            }
            else if(sensorType.ordinal() ==  ITTPeripheral.SensorType.PressureSensor.ordinal())
            {
                device = new PressureRouteDeviceSummary(iAlertID);
            }
            else {
                device = new RouteDeviceSummary(iAlertID, ITTPeripheral.SensorType.Unknown);
            }
        }
        else
        {
            device = new RouteDeviceSummary(iAlertID, ITTPeripheral.SensorType.Unknown);
        }
        return device;
    }

    public RouteDeviceSummary() {}

    /**
     * iAlertID must be non-null because hashCode is called on it. The constructor needs DBHelper
     * and App.context to be ready, because it reads the sensor ownership and the hierarchy while
     * building.
     */
    public RouteDeviceSummary(String iAlertID, ITTPeripheral.SensorType sensorType) {
        this.iAlertID = iAlertID;
        this.id1 = iAlertID.hashCode();
        this.sensorType = sensorType;
        if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            this.isiAlertV3 = ScanScreenHelper.isiAlertV3(iAlertID);
        }
        // Every new summary starts unchecked with no planned or taken download action. isUnchecked
        // and toDictionary rely on these fields being non-null.
        this.checkedStatus = ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked;
        this.downloadAction = ITTRouteDownloadAction.kRouteActionNone;
        this.downloadActionTaken = ITTRouteDownloadAction.kRouteActionNone;
        this.selection = false;
        this.positionForAction = false;
        // The location is computed once, here, and only when the stored ownership text equals the
        // registered string resource. Later changes to the hierarchy do not show until
        // setLocationDescription is called.
        this.locationDescription = getDescriptionOfHierarchyLocation(DBHelper.getInstance().getSensorOwnership(iAlertID).equals(App.context.getString(R.string.registered)));

    }

    /**
     * Reverses toDictionary. The status and action entries must be Integer ordinals that are in
     * range. A missing entry makes unboxing throw NullPointerException, and an ordinal such as 6
     * for checked status throws ArrayIndexOutOfBoundsException.
     */
    public RouteDeviceSummary(HashMap dic) {
        this.iAlertID = (String) dic.get(IALERT_ID);
        this.iAlertEquipmentType = (String) dic.get(IALERT_EQUIP_TYPE);
        this.iAlertSerialNumber = (String) dic.get(IALERT_SERIAL_NO);
        this.iAlertTag = (String) dic.get(IALERT_TAG);
        this.checkedStatus = ITTRouteCheckedStatus.values()[((Integer) dic.get(CHECKED_STATUS))];
        this.lastTrendDate = (Date) dic.get(LAST_TREND_DATE);
        this.lastFFTDate = (Date) dic.get(LAST_FFT_DATE);
        this.downloadAction = ITTRouteDownloadAction.values()[((Integer) dic.get(DOWNLOAD_ACTION))];
        this.downloadActionTaken = ITTRouteDownloadAction.values()[((Integer) dic.get(DOWNLOAD_ACTION_TAKEN))];
        this.advertisingPacket = (AdvertisingPacket) dic.get(ADVERTISING_PACKET);
        this.vrmsZAlarm = (String) dic.get(VRMS_Z_ALARM);
        this.vrmsYAlarm = (String) dic.get(VRMS_Y_ALARM);
        this.vrmsXAlarm = (String) dic.get(VRMS_X_ALARM);
        this.tempAlarm = (String) dic.get(TEMP_ALARM);
        this.trends = (ArrayList) dic.get(TRENDS);
        // Under this key the map holds a record object, not the CSV string that toJSONDictionary
        // writes.
        this.fftRecord = (FFTRecord) dic.get(FFT);
        this.twfRecord = (TWFRecord) dic.get(TWF);
        this.iAlertHP = (String) dic.get(IALERT_HP);
        this.iAlertRPM = (String) dic.get(IALERT_RPM);
        this.vrmsXWarn = (String) dic.get(VRMS_X_WARN);
        this.vrmsYWarn = (String) dic.get(VRMS_Y_WARN);
        this.vrmsZWarn = (String) dic.get(VRMS_Z_WARN);
        this.tempWarn = (String) dic.get(TEMP_WARN);
        this.thresholdHigh = (ThresholdHighRecord) dic.get(THRESH_HIGH);
        this.thresholdLow = (ThresholdLowRecord) dic.get(THRESH_LOW);
        this.serverSerialNumber = (String) dic.get(SERVER_SERIAL_NUMBER);
    }

    /**
     * Stores references to the same Date, record, list and packet objects, so changing them after
     * the call also changes what the map holds. Enums are written as ordinals so the HashMap
     * constructor can index values() with them.
     */
    public HashMap toDictionary() {
        HashMap dic = new HashMap(0);

        dic.put(IALERT_ID, this.iAlertID);
        dic.put(IALERT_EQUIP_TYPE, this.iAlertEquipmentType);
        dic.put(IALERT_SERIAL_NO, this.iAlertSerialNumber);
        dic.put(IALERT_TAG, this.iAlertTag);
        dic.put(CHECKED_STATUS, this.checkedStatus.ordinal());
        dic.put(LAST_TREND_DATE, this.lastTrendDate);
        dic.put(LAST_FFT_DATE, this.lastFFTDate);
        dic.put(DOWNLOAD_ACTION, this.downloadAction.ordinal());
        dic.put(DOWNLOAD_ACTION_TAKEN, this.downloadActionTaken.ordinal());
        dic.put(ADVERTISING_PACKET, this.advertisingPacket);
        dic.put(VRMS_Z_ALARM, this.vrmsZAlarm);
        dic.put(VRMS_Y_ALARM, this.vrmsYAlarm);
        dic.put(VRMS_X_ALARM, this.vrmsXAlarm);
        dic.put(TEMP_ALARM, this.tempAlarm);
        dic.put(TRENDS, this.trends);
        dic.put(FFT, this.fftRecord);
        dic.put(TWF, this.twfRecord);
        dic.put(IALERT_HP, this.iAlertHP);
        dic.put(IALERT_RPM, this.iAlertRPM);
        dic.put(VRMS_X_WARN, this.vrmsXWarn);
        dic.put(VRMS_Y_WARN, this.vrmsYWarn);
        dic.put(VRMS_Z_WARN, this.vrmsZWarn);
        dic.put(TEMP_WARN, this.tempWarn);
        dic.put(THRESH_HIGH, this.thresholdHigh);
        dic.put(THRESH_LOW, this.thresholdLow);
        dic.put(SERVER_SERIAL_NUMBER, this.serverSerialNumber);

        return dic;
    }

    /**
     * Differs from toDictionary. It leaves out iAlertSerialNumber, trends, thresholds and raw
     * records, and writes dates as epoch-millisecond strings, with "0" for a null date. A date of
     * 1000 ms after the epoch becomes "1000". checkedStatus, downloadAction and
     * downloadActionTaken must be non-null.
     */
    public HashMap toJSONDictionary() {

        HashMap dic = new HashMap(0);

        dic.put(IALERT_ID, this.iAlertID);
        dic.put(IALERT_EQUIP_TYPE, this.iAlertEquipmentType);
        dic.put(IALERT_TAG, this.iAlertTag);
        dic.put(CHECKED_STATUS, this.checkedStatus.ordinal());
        if (this.lastTrendDate != null) {
            dic.put(LAST_TREND_DATE, String.valueOf(this.lastTrendDate.getTime()));
        } else {
            dic.put(LAST_TREND_DATE, String.valueOf(0));
        }

        if (this.lastFFTDate != null) {
            dic.put(LAST_FFT_DATE, String.valueOf(this.lastFFTDate.getTime()));
        } else {
            dic.put(LAST_FFT_DATE, String.valueOf(0));
        }

        dic.put(DOWNLOAD_ACTION, this.downloadAction.ordinal());
        dic.put(DOWNLOAD_ACTION_TAKEN, this.downloadActionTaken.ordinal());
        dic.put(SERVER_SERIAL_NUMBER, this.serverSerialNumber);

        // The battery flag is computed only when a packet exists, and it is passed to the packet's
        // own toDictionary; without a packet the key is left out.
        boolean inBatteryAlarm = false;

        if(advertisingPacket != null)
        {
            inBatteryAlarm = isInBatteryAlarm();
            dic.put(ADVERTISING_PACKET, advertisingPacket.toDictionary(inBatteryAlarm));
        }

        // The alarm and warning keys are written only inside this block, so when vrmsXAlarm is
        // null the JSON has none of them. Inside the block both thresholdHigh and thresholdLow are
        // dereferenced, so both must be non-null.
        if (vrmsXAlarm != null) {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            // Always prints two decimals with a dot, for example 0.5 gives "0.50" and 12.345 gives
            // "12.34" under the default half-even rounding. Because at most three integer digits
            // are kept, 1234.5 prints as "234.50".
            DecimalFormat df = new DecimalFormat("##0.00", otherSymbols);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            df.setMaximumIntegerDigits(3);
            df.setMinimumIntegerDigits(1);

            // Prints whole numbers using the default locale symbols; half-even rounding turns 72.5
            // into "72" and 73.5 into "74".
            DecimalFormat dfTemp = new DecimalFormat("#");
            dfTemp.setMaximumFractionDigits(0);
            dfTemp.setMinimumFractionDigits(0);
            dfTemp.setMaximumIntegerDigits(3);
            dfTemp.setMinimumIntegerDigits(1);

            UnitsManager umTemp = new UnitsManager();

            if (thresholdHigh.isValid() && advertisingPacket != null) {
                umTemp.setPacket(advertisingPacket);

                // An axis is written only when its raw threshold, scaled through the packet, is
                // above zero and that series is enabled. The written value is the default-unit
                // number, not the scaled one. Z uses a separate scaling method from X and Y.
                if (umTemp.scaleVRMS_ZToIPS(thresholdHigh.getZvrms()) > 0)
                    if (thresholdHigh.isEnabled(MyFragment.SeriesType.VRMS_Z))
                        dic.put(VRMS_Z_ALARM, df.format(thresholdHigh.getZvrmsInDefaultUnit()));

                if (umTemp.scaleVRMS_XYToIPS(thresholdHigh.getYvrms()) > 0)
                    if (thresholdHigh.isEnabled(MyFragment.SeriesType.VRMS_Y))
                        dic.put(VRMS_Y_ALARM, df.format(thresholdHigh.getYvrmsInDefaultUnit()));

                if (umTemp.scaleVRMS_XYToIPS(thresholdHigh.getXvrms()) > 0)
                    if (thresholdHigh.isEnabled(MyFragment.SeriesType.VRMS_X))
                        dic.put(VRMS_X_ALARM, df.format(thresholdHigh.getXvrmsInDefaultUnit()));

                // Temperature has no above-zero check, only the enabled flag.
                if (thresholdHigh.isEnabled(MyFragment.SeriesType.TEMPERATURE)) {
                    dic.put(TEMP_ALARM, dfTemp.format(thresholdHigh.getTemperatureInDefaultUnit(iAlertID)));
                }
            }

            // Same rules as the high threshold above, but the low threshold fills the warning
            // keys.
            if (thresholdLow.isValid() && advertisingPacket != null) {
                umTemp.setPacket(advertisingPacket);

                if (umTemp.scaleVRMS_ZToIPS(thresholdLow.getZvrms()) > 0)
                    if (thresholdLow.isEnabled(MyFragment.SeriesType.VRMS_Z))
                        dic.put(VRMS_Z_WARN, df.format(thresholdLow.getZvrmsInDefaultUnit()));

                if (umTemp.scaleVRMS_XYToIPS(thresholdLow.getYvrms()) > 0)
                    if (thresholdLow.isEnabled(MyFragment.SeriesType.VRMS_Y))
                        dic.put(VRMS_Y_WARN, df.format(thresholdLow.getYvrmsInDefaultUnit()));

                if (umTemp.scaleVRMS_XYToIPS(thresholdLow.getXvrms()) > 0)
                    if (thresholdLow.isEnabled(MyFragment.SeriesType.VRMS_X))
                        dic.put(VRMS_X_WARN, df.format(thresholdLow.getXvrmsInDefaultUnit()));

                if (thresholdLow.isEnabled(MyFragment.SeriesType.TEMPERATURE)) {
                    dic.put(TEMP_WARN, dfTemp.format(thresholdLow.getTemperatureInDefaultUnit(iAlertID)));
                }
            }
        }

        // These locals hide the static dbHelper and the openSpace field, so the CSV labels come
        // from a fresh database read rather than from setOpenSpace.
        DBHelper dbHelper = DBHelper.getInstance();
        SensorOpenSpace openSpace = dbHelper.getOpenSpace(iAlertID);

        // A skipped device exports no trend, FFT or TWF data; the HP and RPM values below are
        // written either way.
        if (this.getCheckedStatus().ordinal() != ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal()) {
            if (trends != null)
                dic.put("trendsCSV", dbHelper.generateRoutesTrendsCSV(trends, iAlertID, openSpace));

            if (fftRecord != null) {
                SimpleDateFormat df = CalendarUtils.ITTDateTimeFormatter();
                dic.put(FFT_DATE, df.format(fftRecord.getTimestampDate()));
                // The record is cast to FFTRecord before CSV generation, so it must be that type.
                // The date and the CSV are written together, so fftDate appears only when FFT text
                // does.
                dic.put(FFT, generateRoutesFFTCSV((FFTRecord) fftRecord, iAlertID, openSpace));
            }
            if (twfRecord != null)
                dic.put(TWF, generateRoutesTWFCSV((TWFRecord) twfRecord, openSpace));
        }
        dic.put(IALERT_HP, this.iAlertHP);
        dic.put(IALERT_RPM, this.iAlertRPM);

        return dic;
    }

    /**
     * Maps a download action to and from its stored integer id. A null value converts to null in
     * both directions, and an id that matches no constant reads back as kRouteActionNone. Each
     * converter instance locks on its own object, so calls on one instance run one at a time.
     */
    public static class ITTRouteDownloadActionConverter implements PropertyConverter<ITTRouteDownloadAction, Integer> {

        private final Object o = new Object();

        @Override
        public ITTRouteDownloadAction convertToEntityProperty(Integer databaseValue) {
            synchronized (o) {
                if (databaseValue == null) {
                    return null;
                }
                for (ITTRouteDownloadAction m : ITTRouteDownloadAction.values()) {
                    if (m.id == databaseValue) {
                        return m;
                    }
                }
                return ITTRouteDownloadAction.kRouteActionNone;
            }
        }

        @Override
        public Integer convertToDatabaseValue(ITTRouteDownloadAction entityProperty) {
            synchronized (o) {
                return entityProperty == null ? null : entityProperty.id;
            }
        }
    }

    /**
     * Same mapping for checked status; an id that matches no constant reads back as
     * kRouteCheckedStatusNotChecked.
     */
    public static class ITTRouteCheckedStatusConverter implements PropertyConverter<ITTRouteCheckedStatus, Integer> {

        private final Object o = new Object();

        @Override
        public ITTRouteCheckedStatus convertToEntityProperty(Integer databaseValue) {
            synchronized (o) {
                if (databaseValue == null) {
                    return null;
                }
                for (ITTRouteCheckedStatus m : ITTRouteCheckedStatus.values()) {
                    if (m.id == databaseValue) {
                        return m;
                    }
                }
                return ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked;
            }
        }

        @Override
        public Integer convertToDatabaseValue(ITTRouteCheckedStatus entityProperty) {
            synchronized (o) {
                return entityProperty == null ? null : entityProperty.id;
            }
        }
    }

    /**
     * Builds X, Y and Z FFT adapters, always passing the iAlert2 sensor type whatever this
     * summary's type is, then hands a header plus two number formats to createCSV. The adapters
     * are built before the null check, so a null record still reaches createFFTAdapter and then
     * yields an empty string. openSpace supplies the axis labels and must be non-null.
     */
    public String generateRoutesFFTCSV(iAlertFFTRecord fftRecord, String iAlertID, SensorOpenSpace openSpace) {

        RouteReportHelper.setMydevice(iAlertID);
        SimpleDataAdapter<Double, Double> adapterFFTX = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert2, MyFragment.SeriesType.FFT_TYPE_X, fftRecord, iAlertID);
        SimpleDataAdapter<Double, Double> adapterFFTY = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert2, MyFragment.SeriesType.FFT_TYPE_Y, fftRecord, iAlertID);
        SimpleDataAdapter<Double, Double> adapterFFTZ = RouteReportHelper.createFFTAdapter(ITTPeripheral.SensorType.iAlert2, MyFragment.SeriesType.FFT_TYPE_Z, fftRecord, iAlertID);
        String csv;
        if (fftRecord != null) {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            // Fixed six decimals, for example 1.5 becomes "1.500000".
            DecimalFormat df = new DecimalFormat("##0.00", otherSymbols);
            df.setMaximumFractionDigits(6);
            df.setMinimumFractionDigits(6);
            // Up to two decimals with trailing zeros dropped: 2.0 gives "2", 1.5 gives "1.5" and
            // 1.234 gives "1.23".
            DecimalFormat dfyvalue = new DecimalFormat("#0.00", otherSymbols);
            dfyvalue.setMaximumFractionDigits(2);
            dfyvalue.setMinimumFractionDigits(0);

            UnitsManager um = new UnitsManager(App.context);
            String frequencyUnit = um.defaultFrequencySymbol();
            String velocityUnit = um.defaultVelocitySymbol();

            String headerFFT = App.context.getResources().getString(R.string.frequency) +
                    "(" + frequencyUnit + ")," +
                    openSpace.getXLabel() + "(" + velocityUnit + ")," +
                    openSpace.getYLabel() + "(" + velocityUnit + ")," +
                    openSpace.getZLabel() + "(" + velocityUnit + ")";

            List<DataAdapter> dataAdapters = new ArrayList<>();
            dataAdapters.add(adapterFFTX);
            dataAdapters.add(adapterFFTY);
            dataAdapters.add(adapterFFTZ);

            csv = RouteReportHelper.createCSV(headerFFT, df, dfyvalue, dataAdapters);
        } else csv = "";
        return csv;
    }

    /**
     * Writes one header line and then one row per point. The row count comes from the Z adapter,
     * and the X and Y adapters are read at the same index, so each must hold at least as many
     * points as Z. As with FFT, the adapters are built before the null check.
     */
    public String generateRoutesTWFCSV(iAlertTWFRecord twfRecord, SensorOpenSpace openSpace) {

        SimpleDataAdapter<Double, Double> adapterTWFX = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert2, MyFragment.SeriesType.TWF_TYPE_X, twfRecord);
        SimpleDataAdapter adapterTWFY = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert2, MyFragment.SeriesType.TWF_TYPE_Y, twfRecord);
        SimpleDataAdapter adapterTWFZ = RouteReportHelper.createTWFAdapter(ITTPeripheral.SensorType.iAlert2, MyFragment.SeriesType.TWF_TYPE_Z, twfRecord);
        String str;
        if (twfRecord != null) {
            String header = "Time," +
                    openSpace.getXLabel() + "(g)," +
                    openSpace.getYLabel() + "(g)," +
                    openSpace.getZLabel() + "(g)";

            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            DecimalFormat decimalFormat = new DecimalFormat("##0.000", otherSymbols);
            decimalFormat.setMaximumFractionDigits(6);
            decimalFormat.setMinimumFractionDigits(6);
            DecimalFormat df = new DecimalFormat("##0.00", otherSymbols);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            // The time column is the X adapter's x value with two decimals, and each axis column
            // is a y value with six. A time of 1.5 and a value of 0.25 give "1.50,0.250000".
            int cnt = adapterTWFZ.size();

            for (int i = 0; i < cnt; i++) {
                Data pointx = adapterTWFX.get(i);
                Data pointy = adapterTWFY.get(i);
                Data pointz = adapterTWFZ.get(i);
                header = header + "\n" +
                        df.format(pointx.getX()) + ","
                        + decimalFormat.format(pointx.getY())
                        + "," + decimalFormat.format(pointy.getY())
                        + "," + decimalFormat.format(pointz.getY());
            }
            str = header;
        } else str = "";
        return str;
    }

    /**
     * Priority order is Skipped, then current alarm, then watch or warning, then an alarm in a
     * recent window, then Normal. The packet is dereferenced unless the device is skipped, so it
     * must be non-null in every other case.
     */
    public ITTDeviceSummaryStatus getDeviceSummaryStatus() {

        ITTDeviceSummaryStatus status = null;

        if (this.checkedStatus.ordinal() == ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal())
        {
            status = ITTDeviceSummaryStatus.kRouteSummaryStatusSkipped;
        }
        else {
            if (this.advertisingPacket.isInTemperatureAlarmMode() || this.advertisingPacket.isInVibrationAlarm()) {
                status = ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm;
            } else if (this.advertisingPacket.isInTemperatureWatchMode() || this.advertisingPacket.isInVibrationWatchMode()) {
                status = ITTDeviceSummaryStatus.kRouteSummaryStatusWarning;
            } else if (hasBeenInAlarm()) {
                status = ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm;
            } else {
                status = ITTDeviceSummaryStatus.kRouteSummaryStatusNormal;
            }
        }

        return status;
    }

    /**
     * Prefers the live peripheral when ScanScreenHelper returns an ExampleListItem. Otherwise it
     * falls back to the stored packet, which must then be non-null.
     */
    public boolean isInBatteryAlarm()
    {
        ITTPeripheral tempDevice = ScanScreenHelper.getPeripheral(this.iAlertID);
        ExampleListItem device = null;
        if(tempDevice instanceof ExampleListItem)
        {
            device = (ExampleListItem) tempDevice;
        }
        if(device == null) {
            return advertisingPacket.isInBatteryAlarm();
        }
        else
        {
            return device.isInBatteryAlarm();
        }
    }

    /**
     * True if the packet reports an alarm in any of its three windows: 48 hours, week or month.
     */
    public boolean hasBeenInAlarm()
    {
        return advertisingPacket.isInAlarmLast48Hrs() || advertisingPacket.isInAlarmLastWeek() || advertisingPacket.isInAlarmLastMonth();
    }

    /**
     * abs makes a date in the past and a date in the future count alike. The interval is in the
     * same unit as in hasHourlyTrendsForRouteType, where a limit in seconds is multiplied by 1000,
     * so 360000 here matches a 360-second limit there.
     */
    public boolean hasFFT() {
        return (lastFFTDate != null && Math.abs(CalendarUtils.timeIntervalSinceNow(lastFFTDate)) < 360000L);
    }

    /**
     * Optimized routes and quick checks share the 1440-hour window, and traditional routes use one
     * hour. For example, a traditional route with a trend from 30 minutes ago gives 1,800,000 <
     * 3,600,000, which is true. An unknown type keeps the window at 0 and always returns false,
     * and a null type throws on equals.
     */
    public boolean hasHourlyTrendsForRouteType(String type)
    {
        int maxHourlyTrendsTime = 0;

        if (type.equals(ITTRouteTypeOptimizedRoute) || type.equals(ITTRouteTypeQuickCheck))
            maxHourlyTrendsTime = MAX_HOURLY_TRENDS_TIME_OPTIMIZED;
        else if (type.equals(ITTRouteTypeTraditionalRoute))
            maxHourlyTrendsTime = MAX_HOURLY_TRENDS_TIME_TRADITIONAL;

        // seconds to milliseconds, in long arithmetic so the optimized limit does not overflow
        return (lastTrendDate != null && Math.abs(CalendarUtils.timeIntervalSinceNow(lastTrendDate)) < maxHourlyTrendsTime * 1000L);
    }
}
