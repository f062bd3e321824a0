/*
 * Collects, for one sensor ID on a route, the peripheral from the scan helper, its asset details
 * and the stored readings that fit its sensor type. The constructor looks up the peripheral and
 * fills the asset strings, using empty strings when values are missing. It then branches on
 * sensorType. iAlert2 and Unknown load thresholds, FFT and trends through DBHelper. PressureSensor
 * loads thresholds and pressure trends. iAlert3 and iAlert3OHS take their packet and structures
 * from the peripheral and load FFT and trends from ObjectBox. setSensorType can later supply the
 * iAlert3 data from a route summary when no peripheral was found.
 */
package com.melvenia.iAlert.routes;

import com.ObjectBox;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.ArrayList;
import java.util.Arrays;

public class RoutePeripheral {
    //Get Database reference
    private static final DBHelper db = DBHelper.getInstance();
    /**
     * Starts true; no method in this class changes it.
     */
    private boolean isRunning = true;

    private ITTPeripheral peripheral;
    /**
     * Set to Unknown when the scan helper has no peripheral for the ID. Decides which group of
     * fields below is filled and how the TWF getters resolve.
     */
    private ITTPeripheral.SensorType sensorType;
    private String iAlertID;
    /**
     * Falls back to the raw ID when no peripheral is found.
     */
    private String iAlertTag;
    private String userSerialNumber;
    private String pumpSerialNumber;
    private String iAlertEquipmentType;
    private String iAlertRPM;
    private String iAlertHP;
    /**
     * Only one of the three packet fields is set, matching sensorType; the other two stay null.
     */
    private AdvertisingPacket advertisingPacket;
    private PressureAdvertisingPacket pressureAdvertisingPacket;
    private iAlert3AdvertisingPacket iAlert3AdvertisingPacket;
    private iAlert3SystemStructure systemStructure;
    private iAlert3OHSSystemStructure ohsSystemStructure;
    /**
     * True only when the ID is in the scan helper's in-range list and the packet for this sensor
     * type was non-null at lookup time.
     */
    private boolean isInRange;
    private ThresholdHighRecord thresholdHigh;
    private ThresholdLowRecord thresholdLow;
    private SensorOpenSpace openSpace;
    //Fast Fourier Transform
    private iAlertFFTRecord lastFFTRecord;
    /**
     * Latest alarm FFT. The TWF getters turn it into a waveform record.
     */
    private iAlertFFTRecord lastAlarmFFTRecord;
    //Trends Records
    private ArrayList trends;
    /**
     * The last element of trends, or null when trends is empty.
     */
    private iAlertTrendRecord lastTrendRecord;
    // Pressure sensor
    private PressureSensorThresholds thresholds;
    /**
     * Filled only for pressure sensors; null for every other type.
     */
    private ArrayList<PressureTrendRecord> pressureTrends;
    private PressureTrendRecord lastPressureTrendRecord;

    /**
     * All lookups happen here, once. A missing peripheral gives type Unknown, the ID as tag, and
     * empty RPM, HP and serial strings.
     */
    public RoutePeripheral(String iAlertID) {
        this.iAlertID = iAlertID;
        peripheral = ScanScreenHelper.getPeripheral(iAlertID);
        if(peripheral != null){
            sensorType = peripheral.getSensorType();   //The sensor type
        } else {
            sensorType = ITTPeripheral.SensorType.Unknown;
        }
        // Example: with no peripheral for an ID, the tag becomes that same ID.
        iAlertTag = peripheral != null ? peripheral.getTag() : iAlertID;

        // Asset comes from the peripheral; a null asset or a null asset field gives "".
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = peripheral != null ? peripheral.getAsset() : null;
        iAlertEquipmentType = peripheral != null ? peripheral.getEquipmentTypeName() : "";
        if (asset != null && asset.speed != null) {
            iAlertRPM = asset.speed;
        } else {
            iAlertRPM = "";
        }

        if (asset != null && asset.horsepower != null) {
            iAlertHP = asset.horsepower;
        } else {
            iAlertHP = "";
        }

        if (asset != null && asset.manufacturerNumber != null) {
            userSerialNumber = asset.manufacturerNumber;
        } else {
            userSerialNumber = "";
        }
        // Starts equal to the user serial number; the two setters change them separately
        // afterwards.
        pumpSerialNumber = userSerialNumber;

        // Unknown takes the iAlert2 path, so a sensor not found by the scan still queries DBHelper
        // with a null advertising packet.
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()){
            advertisingPacket = peripheral != null ? ((ExampleListItem)peripheral).getAdvertisingPacket() : null;  //Advertising Packet
            if(ScanScreenHelper.getInRangeListIDs().contains(iAlertID) && advertisingPacket != null){
                isInRange = true;
            } else {
                isInRange = false;
            }
            thresholdHigh = db.getThresolHigh(iAlertID, advertisingPacket);
            thresholdLow = db.getThresoldLow(iAlertID, advertisingPacket);
            //FFT Stuff
            lastFFTRecord = db.getLastShortFFT(iAlertID);
            lastAlarmFFTRecord = db.getLastAlarmFFT(iAlertID);
            //Trend stuff
            trends = new ArrayList<>(db.getAllTrends(iAlertID, advertisingPacket));
            if(!trends.isEmpty()){
                // trends is a raw list, so the cast is needed to read the last record.
                lastTrendRecord = (iAlertTrendRecord) trends.get(trends.size() - 1);
            } else {
                lastTrendRecord = null;
            }
        } else if(sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()){
            // The type came from this peripheral, so here it is non-null and is cast to
            // ITTPressureSensor.
            pressureAdvertisingPacket = ((ITTPressureSensor)peripheral).getAdvertisingPacket();
            if(ScanScreenHelper.getInRangeListIDs().contains(iAlertID) && pressureAdvertisingPacket != null){
                isInRange = true;
            } else {
                isInRange = false;
            }
            // isInRange is already set above, so the placeholder packet made here cannot mark the
            // sensor as in range.
            if (pressureAdvertisingPacket == null) {  //Create new if its null
                // A zero-filled 20-byte payload, so getPressureAdvertisingPacket returns an object
                // for this sensor even before any packet arrives.
                byte[] payload = new byte[20];
                Arrays.fill(payload, (byte)0x00);
                pressureAdvertisingPacket = new PressureAdvertisingPacket(iAlertID, peripheral.getPacket().getiAlertAddress(), payload);
            }
            //Get previous Thresholds if any
            thresholds = db.getPressureSensorThresholds(iAlertID);
            //And Trends
            pressureTrends = new ArrayList<>(db.getAllPressureSensorTrends(iAlertID));
            if(!pressureTrends.isEmpty()){
                lastPressureTrendRecord = pressureTrends.get(pressureTrends.size() - 1);
            } else {
                lastPressureTrendRecord = null;
            }
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            // Both iAlert3 types are read through ITTiAlert3Sensor; only OHS also has its
            // oil-health structure read below.
            iAlert3AdvertisingPacket = ((ITTiAlert3Sensor) peripheral).mostRecentPacket();
            systemStructure = ((ITTiAlert3Sensor) peripheral).getSystemStructure();
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                ohsSystemStructure = ((ITTiAlert3OilHealthSensor) peripheral).getOhsSystemStructure();
            }
            // Must run after iAlert3AdvertisingPacket is set, because the in-range check reads it.
            obtainDataForIAlert3Sensors(iAlertID);
        }
    }

    /**
     * Shared by the constructor and setSensorType. Sets range, FFT and trend fields from
     * ObjectBox; thresholds stay null for iAlert3 types. The trend query is keyed on sensorType,
     * so that field must be set first.
     */
    private void obtainDataForIAlert3Sensors(String iAlertID) {
        if (ScanScreenHelper.getInRangeListIDs().contains(iAlertID) && iAlert3AdvertisingPacket != null) {
            isInRange = true;
        } else {
            isInRange = false;
        }
        //FFT Stuff
        lastFFTRecord = ObjectBox.getLastShortFFT(iAlertID);
        lastAlarmFFTRecord = ObjectBox.getLastAlarmFFT(iAlertID);
        //Trend stuff
        trends = new ArrayList<>(ObjectBox.getiAlert3TrendRecords(sensorType, iAlertID));
        // Same last-element rule as the DBHelper path: an empty result leaves lastTrendRecord
        // null.
        if(!trends.isEmpty()){
            lastTrendRecord = (iAlertTrendRecord) trends.get(trends.size() - 1);
        } else {
            lastTrendRecord = null;
        }
    }

    public ITTPeripheral getPeripheral() {
        return peripheral;
    }

    public ITTPeripheral.SensorType getSensorType() {
        return sensorType;
    }

    /**
     * Always replaces sensorType with the summary's type. Only for iAlert3 or iAlert3OHS with no
     * peripheral does it also read the packet and structures from the summary and reload data.
     * iAlert2-path fields that the constructor loaded under Unknown are left in place.
     */
    public void setSensorType(RouteDeviceSummary deviceSummary) {
        this.sensorType = deviceSummary.getSensorType();   //The sensor type
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            if (peripheral == null) {
                // An iAlert3-type summary must be an iAlert3RouteDeviceSummaryImpl; an OHS one
                // must also be an iAlert3OHSRouteDeviceSummary.
                iAlert3AdvertisingPacket = ((iAlert3RouteDeviceSummaryImpl)deviceSummary).getIAlert3AdvertisingPacket();
                systemStructure = ((iAlert3RouteDeviceSummaryImpl)deviceSummary).getSystemStructure();
                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    ohsSystemStructure = ((iAlert3OHSRouteDeviceSummary)deviceSummary).getOhsSystemStructure();
                }
                obtainDataForIAlert3Sensors(deviceSummary.getiAlertID());
            }
        }
    }

    public String getiAlertID() {
        return iAlertID;
    }

    /**
     * Only the ID changes. Loaded records stay as they were, but later DBHelper TWF lookups use
     * the new ID.
     */
    public void setiAlertID(String iAlertID) {
        this.iAlertID = iAlertID;
    }

    public String getiAlertTag() {
        return iAlertTag;
    }

    public void setiAlertTag(String iAlertTag) {
        this.iAlertTag = iAlertTag;
    }

    public String getUserSerialNumber() {
        return userSerialNumber;
    }

    public void setUserSerialNumber(String userSerialNumber) {
        this.userSerialNumber = userSerialNumber;
    }

    public String getPumpSerialNumber() {
        return pumpSerialNumber;
    }

    public void setPumpSerialNumber(String pumpSerialNumber) {
        this.pumpSerialNumber = pumpSerialNumber;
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

    /**
     * Null unless the type at construction was iAlert2 or Unknown with a peripheral that has a
     * packet.
     */
    public AdvertisingPacket getAdvertisingPacket() {
        return advertisingPacket;
    }

    public boolean isInRange() {
        return isInRange;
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

    public iAlertFFTRecord getLastFFTRecord() {
        return lastFFTRecord;
    }

    public void setLastFFTRecord(iAlertFFTRecord lastFFTRecord) {
        this.lastFFTRecord = lastFFTRecord;
    }

    public iAlertFFTRecord getLastAlarmFFTRecord() {
        return lastAlarmFFTRecord;
    }

    public void setLastAlarmFFTRecord(iAlertFFTRecord lastAlarmFFTRecord) {
        this.lastAlarmFFTRecord = lastAlarmFFTRecord;
    }

    /**
     * Returns the stored list itself, so changes made by the caller also change this object's
     * trends.
     */
    public ArrayList getTrends() {
        return trends;
    }

    public void setTrends(ArrayList trends) {
        this.trends = trends;
    }

    public iAlertTrendRecord getLastTrendRecord() {
        return lastTrendRecord;
    }

    public void setLastTrendRecord(iAlertTrendRecord lastTrendRecord) {
        this.lastTrendRecord = lastTrendRecord;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns null when there is no FFT or when the type is PressureSensor. iAlert2 and Unknown
     * query DBHelper on every call, using the current ID. iAlert3 types return the FFT record
     * itself, cast to iAlert3FFTTWFRecord.
     */
    public iAlertTWFRecord getLastFFTTWFRecord() {
        if(lastFFTRecord != null){
            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()){
                return db.getTWF(iAlertID, lastFFTRecord);
            } else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                return (iAlert3FFTTWFRecord)lastFFTRecord;
            }
        }
        return null;
    }

    /**
     * Resolves the same way as getLastFFTTWFRecord, but from the latest alarm FFT.
     */
    public iAlertTWFRecord getLastAlarmFFTTWFRecord() {
        if(lastAlarmFFTRecord != null){
            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()){
                return db.getTWF(iAlertID, lastAlarmFFTRecord);
            } else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                return (iAlert3FFTTWFRecord)lastAlarmFFTRecord;
            }
        }
        return null;
    }

    /**
     * Non-null for a sensor built as a PressureSensor, because of the placeholder; null for other
     * types.
     */
    public PressureAdvertisingPacket getPressureAdvertisingPacket() {
        return pressureAdvertisingPacket;
    }

    public PressureSensorThresholds getThresholds() {
        return thresholds;
    }

    public void setThresholds(PressureSensorThresholds thresholds) {
        this.thresholds = thresholds;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<PressureTrendRecord> getPressureTrends() {
        return pressureTrends;
    }

    public void setPressureTrends(ArrayList<PressureTrendRecord> pressureTrends) {
        this.pressureTrends = pressureTrends;
    }

    public PressureTrendRecord getLastPressureTrendRecord() {
        return lastPressureTrendRecord;
    }

    public void setLastPressureTrendRecord(PressureTrendRecord lastPressureTrendRecord) {
        this.lastPressureTrendRecord = lastPressureTrendRecord;
    }

    /**
     * Set either by the constructor from the peripheral or by setSensorType from a summary; null
     * for non-iAlert3 types.
     */
    public iAlert3AdvertisingPacket getiAlert3AdvertisingPacket() {
        return iAlert3AdvertisingPacket;
    }

    public iAlert3SystemStructure getSystemStructure() {
        return systemStructure;
    }

    public void setSystemStructure(iAlert3SystemStructure systemStructure) {
        this.systemStructure = systemStructure;
    }

    /**
     * Non-null only for iAlert3OHS, and only if the peripheral or summary supplied one.
     */
    public iAlert3OHSSystemStructure getOhsSystemStructure() {
        return ohsSystemStructure;
    }

    public void setOhsSystemStructure(iAlert3OHSSystemStructure ohsSystemStructure) {
        this.ohsSystemStructure = ohsSystemStructure;
    }
}
