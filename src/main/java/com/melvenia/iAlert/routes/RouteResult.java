/*
 * Holds the outcome of one route run: a random ID, start and end dates, a duration, an ordered
 * list of unit IDs and one RouteDeviceSummary per unit. Building from a list of IDs fills both
 * lists in the same order. replaceSensorInRouteResult and replaceDeviceSummary edit entries in
 * place, and reorderRouteResultUnits rebuilds the ID list from the summaries after their order
 * changes. Each filter method walks deviceSummaries once and returns a new list, picked by checked
 * status and, for the alarm, warning and healthy lists, by flags in the unit's latest advertising
 * packet. toDictionary and toJSONDictionary export the result; the JSON form splits summaries by
 * sensor type.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Instances are mutable, and the getters return the live lists. A caller that edits the list from
 * getUnitIDs() or getDeviceSummaries() therefore changes this result directly.
 */
public class RouteResult {

    /**
     * A new UUID string is assigned per instance; only setResultID replaces it.
     */
    private String resultID;
    private Date startDate;
    /**
     * Stays null until setEndDate is called. toJSONDictionary calls getTime() and format() on it,
     * so it must be set before a JSON export.
     */
    private Date endDate;
    private Double duration;
    /**
     * Built in the same order as deviceSummaries. toJSONDictionary sorts the summaries in place
     * and leaves this list alone, so the two orders can differ until reorderRouteResultUnits runs.
     */
    private ArrayList<String> unitIDs;
    private ArrayList<RouteDeviceSummary> deviceSummaries;

    //keys
    private static String START_DATE_KEY = "startDate";
    private static String END_DATE_KEY = "endDate";
    private static String DURATION_KEY = "duration";
    private static String DEVICE_SUMMARIES_KEY = "deviceSummaries";
    /**
     * Used only by toJSONDictionary, which keeps pressure sensors apart from the other sensor
     * types; toDictionary has no such split.
     */
    private static String PRESSURE_DEVICE_SUMMARIES_KEY = "pressureDeviceSummaries";
    private static String START_DATE_STRING_KEY = "startDateString";
    private static String END_DATE_STRING_KEY = "endDateString";
    private static String TIMEZONE = "timezone";

    /**
     * Starts the clock at construction time with a zero duration and empty lists, and leaves
     * endDate null.
     */
    public RouteResult(){
        super();

        this.resultID = UUID.randomUUID().toString();
        this.startDate = new Date();
        this.duration = 0.0;
        this.unitIDs = new ArrayList<>();
        this.deviceSummaries = new ArrayList<>();
    }

    /**
     * Adds one ID and one generated summary per entry, keeping index i of unitIDs matched to index
     * i of deviceSummaries. A duplicate ID yields two entries in both lists, and an empty list
     * gives an empty result.
     */
    public RouteResult(ArrayList<String> iAlertIDs){
        this();
        for (String iAlertID : iAlertIDs) {
            this.unitIDs.add(iAlertID);
            this.deviceSummaries.add(RouteDeviceSummary.generateRouteDeviceSummary(iAlertID));
        }
    }

    public String getResultID() {
        return resultID;
    }

    public void setResultID(String resultID) {
        this.resultID = resultID;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public ArrayList<String> getUnitIDs() {
        return unitIDs;
    }

    public void setUnitIDs(ArrayList<String> unitIDs) {
        this.unitIDs = unitIDs;
    }

    public ArrayList<RouteDeviceSummary> getDeviceSummaries() {
        return deviceSummaries;
    }

    public void setDeviceSummaries(ArrayList<RouteDeviceSummary> deviceSummaries) {
        this.deviceSummaries = deviceSummaries;
    }

    /**
     * Rebuilds unitIDs as a fresh list holding the iAlertID of each summary in its current order.
     * Call it after toJSONDictionary's in-place sort when the ID list must follow the summaries
     * again.
     */
    public void reorderRouteResultUnits(){

        //order the route result units in the same order as the device summaries

        if (!this.deviceSummaries.isEmpty()) {
            this.unitIDs = new ArrayList<String>();
            for (RouteDeviceSummary deviceSummary : deviceSummaries){
                this.unitIDs.add(deviceSummary.getiAlertID());
            }
        }
    }

    /**
     * Swaps a unit ID only while its summary still reports isUnchecked(). Nothing happens when the
     * old ID is absent, has no summary, or is no longer unchecked. This method changes only the ID
     * list; the summary swap for the route session is handed to RoutesManager.
     */
    public void replaceSensorInRouteResult(Route route, String oldiAlertID, String newiAlertID) {

        ArrayList<String> uids = this.getUnitIDs();
        if (uids.contains(oldiAlertID)) {

            RouteDeviceSummary oldSummary = deviceSummaryForID(oldiAlertID);
            // An ID in unitIDs may lack a summary, for example after setDeviceSummaries. The null
            // check stops the swap in that case instead of failing later.
            if(oldSummary == null || !oldSummary.isUnchecked()){
                return;
            }

            //swap the old srn with the new srn at the same position
            int indexOfOld = uids.indexOf(oldiAlertID);
            uids.set(indexOfOld, newiAlertID);

            // uids is the same list object as this.unitIDs, so the set() above already changed it.
            // This assignment stores that same reference again.
            this.setUnitIDs(uids);

            // Receives the old summary plus a newly generated summary for the new ID. The summary
            // list held by this object is not changed here.
            RoutesManager.updateRouteSessionLocallyAfterSensorReplacement(route, oldSummary,
                    oldiAlertID, RouteDeviceSummary.generateRouteDeviceSummary(newiAlertID));
        }
    }

    /**
     * Stores the field objects as they are: Date values, possibly a null endDate, and the live
     * summary list. Nothing is converted to strings.
     */
    public HashMap toDictionary(){
        HashMap dictionary = new HashMap();
        dictionary.put(START_DATE_KEY, this.startDate);
        dictionary.put(END_DATE_KEY, this.endDate);
        dictionary.put(DURATION_KEY, this.duration);
        dictionary.put(DEVICE_SUMMARIES_KEY, this.deviceSummaries);

        return dictionary;
    }

    /**
     * Exports dates twice, as millisecond strings and as formatted text, and splits the summaries
     * into two arrays of their own JSON maps. Throws if startDate or endDate is null.
     */
    public HashMap toJSONDictionary(){
        HashMap dictionary = new HashMap();

        DateFormat df;
        // A Japanese default locale gets a fixed year/month/day 24-hour pattern in the device time
        // zone. Every other locale uses its own medium date and time style.
        if(!Locale.getDefault().getLanguage().equals("ja")) {
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        } else {
            df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        }

        dictionary.put(DURATION_KEY, this.duration);
        // Epoch milliseconds are sent as a string, so a Date at 1500 ms after the epoch becomes
        // "1500".
        dictionary.put(END_DATE_KEY, String.valueOf(this.endDate.getTime()));
        dictionary.put(END_DATE_STRING_KEY, df.format(this.endDate));
        dictionary.put(START_DATE_KEY, String.valueOf(this.startDate.getTime()));
        dictionary.put(START_DATE_STRING_KEY, df.format(this.startDate));

        ArrayList<HashMap<String,Object>> deviceArray = new ArrayList<HashMap<String,Object>>();
        ArrayList<HashMap<String,Object>> pressureDeviceArray = new ArrayList<HashMap<String,Object>>();

        // Sorts the stored list itself, not a copy, in ascending order of the status enum's
        // ordinal. Collections.sort is stable, so summaries with equal status keep their relative
        // order.
        Collections.sort(this.deviceSummaries, new Comparator<RouteDeviceSummary>(){

            public int compare(RouteDeviceSummary deviceSummary1, RouteDeviceSummary deviceSummary2) {
                if (deviceSummary1.getDeviceSummaryStatus().ordinal() > deviceSummary2.getDeviceSummaryStatus().ordinal())
                    return 1;
                if (deviceSummary1.getDeviceSummaryStatus().ordinal() < deviceSummary2.getDeviceSummaryStatus().ordinal())
                    return -1;

                return 0;
            }
        });
        if (!this.deviceSummaries.isEmpty()) {
            int idx = 0;
            for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                ITTPeripheral.SensorType sensorType = this.deviceSummaries.get(idx).getSensorType();
                // The iAlert2, Unknown, iAlert3 and iAlert3OHS types all go to the general array.
                // A sensor type outside these and PressureSensor lands in neither array.
                if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                        sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal() ||
                        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    deviceArray.add(this.deviceSummaries.get(idx).toJSONDictionary());
                }
                // Pressure sensors are written under their own key, so the general array never
                // holds them.
                if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal())
                    pressureDeviceArray.add(this.deviceSummaries.get(idx).toJSONDictionary());
            }
        }

        dictionary.put(DEVICE_SUMMARIES_KEY, deviceArray);
        dictionary.put(PRESSURE_DEVICE_SUMMARIES_KEY, pressureDeviceArray);

        return dictionary;
    }

    /**
     * True only when a summary exists for the ID and its status is Skipped, Checked or
     * NeedsAction. This set differs from filterArrayForCheckedDevices, which counts Locked and
     * leaves out NeedsAction.
     */
    public boolean hasCheckedDevices(String iAlertID){

        RouteDeviceSummary deviceSummary = filterArrayUsingStringProperty(iAlertID);
        return deviceSummary != null &&
                (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal() ||
                        deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal() ||
                        deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction.ordinal());
    }

    public RouteDeviceSummary deviceSummaryForID(String iAlertID){
        return filterArrayUsingStringProperty(iAlertID);
    }

    /**
     * Linear scan that returns the first summary whose iAlertID equals uid. With duplicate IDs the
     * later entries are never returned, and a null or empty list gives null.
     */
    public RouteDeviceSummary filterArrayUsingStringProperty(String uid) {

        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){
                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    if(this.deviceSummaries.get(idx).getiAlertID().equals(uid))
                        return this.deviceSummaries.get(idx);
                }
            }
        }

        return null;
    }


    /**
     * Replaces the summary `after` at its current index with `before`, after copying `after`'s
     * user-set fields into `before`. The index comes from indexOf, so it depends on
     * RouteDeviceSummary's equals. It acts only when one of the pair is Unknown and the other is
     * PressureSensor, iAlert3 or iAlert3OHS. Any other pairing, such as iAlert2 with Unknown or
     * Unknown with Unknown, changes nothing.
     */
    public void replaceDeviceSummary(RouteDeviceSummary after, RouteDeviceSummary before){
        if(this.deviceSummaries != null && !this.deviceSummaries.isEmpty()){
            int idx = this.deviceSummaries.indexOf(after);

            if(idx != -1){
                ITTPeripheral.SensorType afterSensorType = after.getSensorType();
                ITTPeripheral.SensorType beforeSensorType = before.getSensorType();

                // Covers an Unknown summary being replaced once a typed reading arrives. The next
                // condition needs `after` to be typed, so at most one of the two branches runs.
                if (afterSensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal() && (
                        beforeSensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal() ||
                                beforeSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                                beforeSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())){
                            updateDeviceSummary(after, before);
                            // The copy must happen before set(), so the replacement already
                            // carries the checked status and actions when it takes the slot.
                            this.deviceSummaries.set(idx, before);
                }

                // This is the reverse case: a typed summary is replaced by an Unknown one, with
                // the same field transfer.
                if ((afterSensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal() ||
                        afterSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                        afterSensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) &&
                        beforeSensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()){
                            updateDeviceSummary(after, before);
                            this.deviceSummaries.set(idx, before);
                }
            }
        }
    }

    /**
     * Copies seven route-progress fields from `after` into `before`: checked status, download
     * action and whether it was taken, selection, the position flag, location description and rule
     * result. Sensor type, ID and advertising data of `before` stay as they are.
     */
    private void updateDeviceSummary(RouteDeviceSummary after, RouteDeviceSummary before) {

        //the properties of the old summary are transferred to the new one

        before.setCheckedStatus(after.getCheckedStatus());
        before.setDownloadAction(after.getDownloadAction());
        before.setDownloadActionTaken(after.getDownloadActionTaken());
        before.setSelection(after.getSelection());
        before.setPositionForAction(after.isPositionForAction());
        before.setLocationDescription(after.getLocationDescription());
        before.setRuleSuccesful(after.isRuleSuccesful());
    }

    //Returns an array of all devices that have been checked
        public ArrayList<RouteDeviceSummary> checkedDevices(){
            return filterArrayForCheckedDevices();
        }

    /**
     * Counts Checked, Skipped and Locked as checked. NeedsAction and other statuses are left out.
     * The result is a new list in summary order.
     */
    public ArrayList<RouteDeviceSummary> filterArrayForCheckedDevices() {

        //Returns an array of all devices that are checked, skipped or locked
        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    if (this.deviceSummaries.get(idx).getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()
                            || this.deviceSummaries.get(idx).getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal()
                            || this.deviceSummaries.get(idx).getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked.ordinal())
                        deviceSummaries.add(this.deviceSummaries.get(idx));
                }
            }
        }

        return deviceSummaries;
    }

    /**
     * Keeps summaries that isUnchecked() reports and that also have a status other than NotChecked
     * or an action set. Of those, it returns the IDs found in the scan screen's out-of-range list.
     * With isUnchecked true, status NotChecked and action None, a unit is never reported, even
     * when out of range.
     */
    public ArrayList<String> uncheckedDevicesMovedOutOfRange(){

        //Returns the SRNs of the unchecked devices on the route that have a status or an action set and are out of range
        ArrayList<RouteDeviceSummary> uncheckedDevices = uncheckedDevices();
        List<String> OORIDs = ScanScreenHelper.getOutOfRangeListIDs();

        //check the intersection of the arrays
        ArrayList<String> uncheckedOutOfRangeDevices = new ArrayList<String>();

        if(uncheckedDevices != null && !uncheckedDevices.isEmpty()){
            for(int i = 0; i < uncheckedDevices.size(); i++){

                //skip devices that are not checked and have no action
                if(uncheckedDevices.get(i).getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked.ordinal() &&
                                uncheckedDevices.get(i).getDownloadAction().ordinal() == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone.ordinal())
                    continue;

                // List.contains compares IDs with equals and scans the whole out-of-range list for
                // each candidate.
                if(OORIDs.contains((uncheckedDevices.get(i).getiAlertID())))
                    uncheckedOutOfRangeDevices.add(uncheckedDevices.get(i).getiAlertID());
            }
        }

        return uncheckedOutOfRangeDevices;
    }

    //Returns an array of all devices status = unchecked
    public ArrayList<RouteDeviceSummary> uncheckedDevices(){
        // Delegates to filterArrayForUnCheckedDevices.
        return filterArrayForUnCheckedDevices();
    }

    //Returns an array of all devices status = unchecked
    public ArrayList<RouteDeviceSummary> filterArrayForUnCheckedDevices() {
        // Membership depends on each summary's isUnchecked(), not on a status comparison in this
        // class, so its rule comes from RouteDeviceSummary.
        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    if (this.deviceSummaries.get(idx).isUnchecked())
                        deviceSummaries.add(this.deviceSummaries.get(idx));
                }
            }
        }

        return deviceSummaries;
    }



    //Returns an array of all devices label as skipped
    public ArrayList<RouteDeviceSummary> skippedDevices(){
       // Delegates to filterArrayForSkippedDevices.
       return filterArrayForSkippedDevices();
    }

    //Returns an array of all devices label as skipped
    public ArrayList<RouteDeviceSummary> filterArrayForSkippedDevices() {
        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    // Only the Skipped status matches; Locked and Missed units are not included.
                    if (this.deviceSummaries.get(idx).getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal())
                        deviceSummaries.add(this.deviceSummaries.get(idx));
                }
            }
        }

        return deviceSummaries;
    }

    //Returns an array of all devices label as missed
    public ArrayList<RouteDeviceSummary> missedDevices(){
        // Delegates to filterArrayForMissedDevices.
        return filterArrayForMissedDevices();
    }

    //Returns an array of all devices label as missed
    public ArrayList<RouteDeviceSummary> filterArrayForMissedDevices() {
        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    // Only the Missed status matches; skipped units appear in the skipped list
                    // instead.
                    if (this.deviceSummaries.get(idx).getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusMissed.ordinal())
                        deviceSummaries.add(this.deviceSummaries.get(idx));
                }
            }
        }

        return deviceSummaries;
    }

    //Returns an array of all devices in alarm
    public ArrayList<RouteDeviceSummary> inAlarmDevices(){
        // Delegates to filterArrayForInAlarmDevices.
        return filterArrayForInAlarmDevices();
    }

    //Returns an array of all devices in alarm
    public ArrayList<RouteDeviceSummary> filterArrayForInAlarmDevices() {
        //Returns an array of all devices that have been checked and data were received and they're in alert

        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        // A unit qualifies only when its status is Checked, it has a non-null packet of its type,
        // and at least one alarm flag is set. Unchecked units and units with no received data
        // never appear, whatever their readings.
        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    RouteDeviceSummary deviceSummary = this.deviceSummaries.get(idx);
                    ITTPeripheral.SensorType sensorType = this.deviceSummaries.get(idx).getSensorType();

                    // Unknown sensors are read through the base AdvertisingPacket, as iAlert2
                    // sensors are.
                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {
                        // With no packet received there are no flags to test, so the unit is
                        // skipped. The sensor types are exclusive, so no later block would have
                        // matched anyway.
                        if (deviceSummary.getAdvertisingPacket() == null)
                            continue;

                        AdvertisingPacket advertisingPacket = deviceSummary.getAdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            if (advertisingPacket.isInVibrationAlarm() || advertisingPacket.isInTemperatureAlarmMode() || advertisingPacket.isInBatteryAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                        // The cast assumes every summary typed PressureSensor is a
                        // PressureRouteDeviceSummary; any other subclass throws ClassCastException
                        // here. The iAlert3 and iAlert3OHS branches rely on the same pairing.
                        PressureRouteDeviceSummary p = (PressureRouteDeviceSummary) deviceSummary;
                        if (p.getPressureAdvertisingPacket() == null)
                            continue;

                        PressureAdvertisingPacket pAP = p.getPressureAdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // A battery alarm counts here the same as any pressure or temperature
                            // limit alarm.
                            if (pAP.isInBatteryAlarm() || pAP.isInPressureHighAlarm() || pAP.isInPressureLowAlarm() ||
                                    pAP.isInTemperatureHighAlarm() || pAP.isInTemperatureLowAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                        iAlert3RouteDeviceSummary p = (iAlert3RouteDeviceSummary) deviceSummary;
                        if (p.getIAlert3AdvertisingPacket() == null)
                            continue;

                        iAlert3AdvertisingPacket iA3P = p.getIAlert3AdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            if (iA3P.isInVibAlarm() || iA3P.isInTempAlarm() || iA3P.isInBatteryAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        iAlert3OHSRouteDeviceSummary p = (iAlert3OHSRouteDeviceSummary) deviceSummary;
                        if (p.getIAlert3AdvertisingPacket() == null)
                            continue;

                        // The OHS summary returns its packet through the iAlert3 getter, so the
                        // cast assumes that object is an iAlert3OHSAdvertisingPacket.
                        iAlert3OHSAdvertisingPacket iA3OHSP = (iAlert3OHSAdvertisingPacket) p.getIAlert3AdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // Adds the oil level, humidity, oil temperature and oil dielectric
                            // alarms to the iAlert3 vibration, temperature and battery checks.
                            if (iA3OHSP.isInVibAlarm() || iA3OHSP.isInTempAlarm() || iA3OHSP.isInBatteryAlarm() ||
                                    iA3OHSP.isInHighOilLevelAlarm() || iA3OHSP.isInLowOilLevelAlarm() || iA3OHSP.isInRHAlarm() ||
                                    iA3OHSP.isInOilTempAlarm() || iA3OHSP.isInOilDielectricAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }
                }
            }
        }

        return deviceSummaries;
    }

    //Returns an array of all devices in warning
    public ArrayList<RouteDeviceSummary> inWarningDevices(){
        // Delegates to filterArrayForInWarningDevices.
        return filterArrayForInWarningDevices();
    }

    //Returns an array of all devices in warning
    public ArrayList<RouteDeviceSummary> filterArrayForInWarningDevices() {
        //Returns an array of all devices that have been checked and data were received and they're in warning

        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        // For most channels a warning counts only if the same channel is not also in alarm. A unit
        // with a temperature alarm and a vibration warning therefore appears in both the alarm
        // list and this list. A unit with both flags on one channel appears only in the alarm
        // list.
        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    RouteDeviceSummary deviceSummary = this.deviceSummaries.get(idx);
                    ITTPeripheral.SensorType sensorType = this.deviceSummaries.get(idx).getSensorType();

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {
                        if (deviceSummary.getAdvertisingPacket() == null)
                            continue;

                        AdvertisingPacket advertisingPacket = deviceSummary.getAdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // On these sensors, the watch-mode flags act as warnings.
                            if ((advertisingPacket.isInTemperatureWatchMode() && !advertisingPacket.isInTemperatureAlarmMode()) ||
                                    (advertisingPacket.isInVibrationWatchMode() && !advertisingPacket.isInVibrationAlarm()))
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                        PressureRouteDeviceSummary p = (PressureRouteDeviceSummary) deviceSummary;
                        if (p.getPressureAdvertisingPacket() == null)
                            continue;

                        PressureAdvertisingPacket pAP = p.getPressureAdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // Pressure warnings are not checked against the matching alarm flags.
                            // A unit with both the high-pressure warning and the high-pressure
                            // alarm set appears in this list and in the alarm list.
                            if (pAP.isInPressureHighWarn() || pAP.isInPressureLowWarn() ||
                                    pAP.isInTemperatureHighWarn() || pAP.isInTemperatureLowWarn())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                        iAlert3RouteDeviceSummary p = (iAlert3RouteDeviceSummary) deviceSummary;
                        if (p.getIAlert3AdvertisingPacket() == null)
                            continue;

                        iAlert3AdvertisingPacket iA3P = p.getIAlert3AdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // && binds tighter than ||, so the vibration pair groups the same way
                            // as the bracketed temperature pair.
                            if ((iA3P.isInTempWarning() && !iA3P.isInTempAlarm()) ||
                                    iA3P.isInVibWarning() && !iA3P.isInVibAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        iAlert3OHSRouteDeviceSummary p = (iAlert3OHSRouteDeviceSummary) deviceSummary;
                        if (p.getIAlert3AdvertisingPacket() == null)
                            continue;

                        iAlert3OHSAdvertisingPacket iA3OHSP = (iAlert3OHSAdvertisingPacket) p.getIAlert3AdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // Each of the seven OHS channels is tested as its warning flag set and
                            // its own alarm flag clear.
                            if ((iA3OHSP.isInTempWarning() && !iA3OHSP.isInTempAlarm()) ||
                                    (iA3OHSP.isInVibWarning() && !iA3OHSP.isInVibAlarm()) ||
                                    (iA3OHSP.isInHighOilLevelWarning() && !iA3OHSP.isInHighOilLevelAlarm()) ||
                                    (iA3OHSP.isInLowOilLevelWarning() && !iA3OHSP.isInLowOilLevelAlarm()) ||
                                    (iA3OHSP.isInRHWarning() && !iA3OHSP.isInRHAlarm()) ||
                                    (iA3OHSP.isInOilTempWarning() && !iA3OHSP.isInOilTempAlarm()) ||
                                    (iA3OHSP.isInOilDielectricWarning() && !iA3OHSP.isInOilDielectricAlarm()))
                                deviceSummaries.add(deviceSummary);
                        }
                    }
                }
            }
        }

        return deviceSummaries;
    }

    //Returns an array of all devices with no alarms
    public ArrayList<RouteDeviceSummary> noAlarmsDevices(){
        // Delegates to filterArrayForNoAlarmsDevices.
        return filterArrayForNoAlarmsDevices();
    }

    //Returns an array of all devices with no alarms
    public ArrayList<RouteDeviceSummary> filterArrayForNoAlarmsDevices() {
        //Returns an array of all devices that have been checked and data were received and they're healthy

        ArrayList<RouteDeviceSummary> deviceSummaries = new ArrayList<RouteDeviceSummary>();

        // Requires a Checked status, a non-null packet and every alarm and warning flag of its
        // type clear. For each sensor type, this matches exactly the Checked units with a packet
        // that are in neither the alarm nor the warning list. Units without a packet or not
        // Checked are in none of the three lists.
        if (this.deviceSummaries != null && !this.deviceSummaries.isEmpty()) {
            if(this.deviceSummaries.size() > 0){

                int idx = 0;
                for(idx = 0; idx < this.deviceSummaries.size(); idx++){
                    RouteDeviceSummary deviceSummary = this.deviceSummaries.get(idx);
                    ITTPeripheral.SensorType sensorType = this.deviceSummaries.get(idx).getSensorType();

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal()) {
                        if (deviceSummary.getAdvertisingPacket() == null)
                            continue;

                        AdvertisingPacket advertisingPacket = deviceSummary.getAdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // Watch-mode flags count here too, so an iAlert2 or Unknown unit in
                            // temperature watch mode is not listed as healthy.
                            if (!advertisingPacket.isInTemperatureWatchMode() && !advertisingPacket.isInTemperatureAlarmMode() &&
                                    !advertisingPacket.isInVibrationWatchMode() && !advertisingPacket.isInVibrationAlarm() && !advertisingPacket.isInBatteryAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                        PressureRouteDeviceSummary p = (PressureRouteDeviceSummary) deviceSummary;
                        if (p.getPressureAdvertisingPacket() == null)
                            continue;

                        PressureAdvertisingPacket pAP = p.getPressureAdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // All five alarm flags and all four warning flags of the pressure
                            // packet must be clear.
                            if (!pAP.isInBatteryAlarm() && !pAP.isInPressureHighAlarm() && !pAP.isInPressureLowAlarm() &&
                                    !pAP.isInTemperatureHighAlarm() && !pAP.isInTemperatureLowAlarm() &&
                                    !pAP.isInPressureHighWarn() && !pAP.isInPressureLowWarn() && !pAP.isInTemperatureHighWarn() && !pAP.isInTemperatureLowWarn())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                        iAlert3RouteDeviceSummary p = (iAlert3RouteDeviceSummary) deviceSummary;
                        if (p.getIAlert3AdvertisingPacket() == null)
                            continue;

                        iAlert3AdvertisingPacket iA3P = p.getIAlert3AdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // The iAlert3 battery alarm has no matching warning flag, so only its
                            // alarm is tested.
                            if (!iA3P.isInTempWarning() && !iA3P.isInTempAlarm() && !iA3P.isInVibWarning() && !iA3P.isInVibAlarm() &&
                                    !iA3P.isInBatteryAlarm())
                                deviceSummaries.add(deviceSummary);
                        }
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        iAlert3OHSRouteDeviceSummary p = (iAlert3OHSRouteDeviceSummary) deviceSummary;
                        if (p.getIAlert3AdvertisingPacket() == null)
                            continue;

                        iAlert3OHSAdvertisingPacket iA3OHSP = (iAlert3OHSAdvertisingPacket) p.getIAlert3AdvertisingPacket();

                        if (deviceSummary.getCheckedStatus().ordinal() == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()) {
                            // All eight OHS alarm flags and all seven warning flags must be clear
                            // before the unit counts as healthy.
                            if (!iA3OHSP.isInVibAlarm() && !iA3OHSP.isInTempAlarm() && !iA3OHSP.isInBatteryAlarm() &&
                                    !iA3OHSP.isInHighOilLevelAlarm() && !iA3OHSP.isInLowOilLevelAlarm() && !iA3OHSP.isInRHAlarm() && !iA3OHSP.isInOilTempAlarm() &&
                                    !iA3OHSP.isInOilDielectricAlarm() && !iA3OHSP.isInTempWarning() && !iA3OHSP.isInVibWarning() && !iA3OHSP.isInHighOilLevelWarning() &&
                                    !iA3OHSP.isInLowOilLevelWarning() && !iA3OHSP.isInRHWarning() && !iA3OHSP.isInOilTempWarning() && !iA3OHSP.isInOilDielectricWarning())
                                deviceSummaries.add(deviceSummary);
                        }
                    }
                }
            }
        }

        return deviceSummaries;
    }
}
