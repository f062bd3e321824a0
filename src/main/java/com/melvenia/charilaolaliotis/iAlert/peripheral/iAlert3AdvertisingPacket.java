/*
 * Wraps a sensor-library iAlert3 advertising packet, held in the inherited ittlePacket, and
 * exposes its readings and status flags to the app. It also flattens those values into a nested,
 * string-keyed map for export. The static factory picks the vibration or OHS subclass from the
 * runtime type of the library packet, and subclasses supply the two band RMS readings. Many
 * getters read the wrapped packet once and keep the answer in a nullable field, so later calls and
 * toDictionary reuse it. The other getters go to the packet on every call. toDictionary converts
 * temperature and velocities through a UnitsManager and stores every number as a formatted string.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3VibrationAdvertisingPacket;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

/**
 * Subclasses must provide getBrms1 and getBrms2. Every other getter casts the inherited
 * ittlePacket to ITTiAlert3AdvertisingPacket, so the wrapped packet must be of that type or a
 * ClassCastException is thrown.
 */
public abstract class iAlert3AdvertisingPacket extends LEPacket {

    // Wraps a sensor packet in the matching app-side packet type
    public static iAlert3AdvertisingPacket generatePacket( ITTiAlert3AdvertisingPacket packet) {

        // The vibration type is tested before the OHS type, so a packet that is both takes the
        // vibration wrapper.
        if (packet instanceof ITTiAlert3VibrationAdvertisingPacket){
            return new iAlert3VibrationAdvertisingPacket((ITTiAlert3VibrationAdvertisingPacket) packet);
        }
        else if(packet instanceof ITTiAlert3OHSAdvertisingPacket){
            return new iAlert3OHSAdvertisingPacket((ITTiAlert3OHSAdvertisingPacket) packet);
        }

        // A packet of neither subtype gets null, and so does a null argument, since instanceof is
        // false for null; callers must check the result.
        return null;
    }


    /**
     * Route and result identifiers are set by callers through the setters or directly. They are
     * never read from the sensor packet, and toDictionary does not include them.
     */
    public String routeID;
    public String resultID;


    // Cached properties
    protected Boolean inAlarmMonth;
    /**
     * Each cached Boolean stays null until its getter first runs, then holds the packet's answer
     * for the life of this object. Here null means "not yet read", not false.
     */
    protected Boolean inAlarmWeek;
    protected Boolean inAlarm2Days;
    protected Boolean timeSyncDone;
    protected Boolean isBaselineSet;
    protected Boolean inBatteryAlarm;
    protected Boolean isWiredModeEnabled;
    protected Boolean isSmartTrendEnabled;
    protected Boolean isEquipmentRunning;

    protected Boolean inTempAlarm;
    protected Boolean inTempWarning;
    protected Boolean inBand1Alarm;
    protected Boolean inBand2Alarm;
    protected Boolean inVibAlarm;
    protected Boolean inVibWarning;
    protected Boolean isFluxDisabled;
    protected Boolean isSetToHighResolutionRunSpeed;
    protected Boolean inLowBandwidthSettingMode;

    /**
     * Cached the same way as the flags, filled by the first getBatteryBricks call.
     */
    protected Integer batteryBricks;
    /**
     * Cached like the flags, but if the packet returns null the field stays null and the packet is
     * asked again on the next call.
     */
    private ITTAxialValues vibration;
    private ITTAxialValues grms;
    private ITTAxialValues kurtosis;


    // Constructors
    public iAlert3AdvertisingPacket(){
        super();
    }


    public iAlert3AdvertisingPacket(ITTiAlert3AdvertisingPacket packet) {
        super(packet);
    }

    public iAlert3AdvertisingPacket(String tag, String deviceType,  byte[] scanData, byte[] mfg) {
        super(tag, deviceType, scanData, mfg);
    }


    // Version
    public String getIAlert3Version(){
        // Version, capability and FRMS-availability getters are not cached; each call goes
        // straight to the wrapped packet.
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).getIAlert3Version();
    }

    public boolean isIAlert3WithFlux(){
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isIAlert3WithFlux();
    }

    public boolean isIAlert3WithDigitalAccelerometer(){
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isIAlert3WithDigitalAccelerometer();
    }

    public boolean isIAlert3WithoutFlux(){
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isIAlert3WithoutFlux();
    }


    public boolean isIAlert3Digital() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isIAlert3Digital();
    }

    public boolean isIAlert3OHS(){
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isIAlert3OHS();
    }

    public boolean isFrmsUnavailableDueToFluxSensorDisabled() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isFrmsUnavailableDueToFluxSensorDisabled();
    }

    public boolean isFrmsUnavailableDueToFluxSensorSaturated() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isFrmsUnavailableDueToFluxSensorSaturated();
    }


    // Route ID
    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }


    // Result ID
    public String getResultID() {
        return resultID;
    }

    public void setResultID(String resultID) {
        this.resultID = resultID;
    }


    public boolean isInAlarmLastMonth() {
        // First call reads the packet and stores the result; later calls skip the packet. The flag
        // getters below repeat this null-check-then-store pattern.
        if (inAlarmMonth == null) {
            inAlarmMonth = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInAlarmLastMonth();
        }

        return inAlarmMonth;
    }

    public boolean isInAlarmLastWeek(){
        if (inAlarmWeek == null) {
            inAlarmWeek = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInAlarmLastWeek();
        }

        return inAlarmWeek;
    }

    public boolean isInAlarmLast48Hrs() {
        if (inAlarm2Days == null) {
            inAlarm2Days = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInAlarmLast48Hrs();
        }

        return inAlarm2Days;
    }

    public boolean isTimeSyncDone() {
        if (timeSyncDone == null) {
            timeSyncDone = ((ITTiAlert3AdvertisingPacket) ittlePacket).isTimeSyncDone();
        }

        return timeSyncDone;
    }

    public boolean isBaselineSet() {
        if (isBaselineSet == null) {
            isBaselineSet = ((ITTiAlert3AdvertisingPacket) ittlePacket).isBaselineSet();
        }

        return isBaselineSet;
    }

    public boolean isInBatteryAlarm() {
        if (inBatteryAlarm == null) {
            inBatteryAlarm = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInBatteryAlarm();
        }

        return inBatteryAlarm;
    }

    public boolean isWiredModeEnabled() {
        if (isWiredModeEnabled == null) {
            isWiredModeEnabled = ((ITTiAlert3AdvertisingPacket) ittlePacket).isWiredModeEnabled();
        }

        return isWiredModeEnabled;
    }

    public boolean isSmartTrendAvailable(){
       // The packet reports smart trend as a nullable Boolean where null means the value is not
       // present, so availability is just a non-null test.
       return ((ITTiAlert3AdvertisingPacket) ittlePacket).isSmartTrendEnabled() != null;
    }

    public boolean isSmartTrendEnabled() {
        if (isSmartTrendEnabled == null) {
            // When smart trend is unavailable, false is cached, so this getter cannot tell "off"
            // from "not reported". Use isSmartTrendAvailable to tell them apart.
            isSmartTrendEnabled = (this.isSmartTrendAvailable() ? ((ITTiAlert3AdvertisingPacket) ittlePacket).isSmartTrendEnabled().booleanValue() : false) ;
        }

        return isSmartTrendEnabled;
    }


    public boolean isEquipmentRunning() {
        if (isEquipmentRunning == null) {
            isEquipmentRunning = ((ITTiAlert3AdvertisingPacket) ittlePacket).isEquipmentRunning();
        }

        return isEquipmentRunning;
    }


    public boolean isInTempAlarm() {
        if (inTempAlarm == null) {
            inTempAlarm = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInTempAlarm();
        }

        return inTempAlarm;
    }


    public boolean isInTempWarning(){
        if (inTempWarning == null) {
            inTempWarning = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInTempWarning();
        }

        return inTempWarning;
    }


    public boolean isInBand1Alarm() {
        if (inBand1Alarm == null) {
            inBand1Alarm = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInBand1Alarm();
        }

        return inBand1Alarm;
    }


    public boolean isInBand2Alarm() {
        if (inBand2Alarm == null) {
            inBand2Alarm = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInBand2Alarm();
        }

        return inBand2Alarm;
    }

    public boolean isInVibAlarm() {
        if (inVibAlarm == null) {
            inVibAlarm = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInVibAlarm();
        }

        return inVibAlarm;
    }

    public boolean isInVibWarning(){
        if (inVibWarning == null) {
            inVibWarning = ((ITTiAlert3AdvertisingPacket) ittlePacket).isInVibWarning();
        }

        return inVibWarning;
    }


    public boolean isFluxDisabled() {
        if (isFluxDisabled == null) {
            isFluxDisabled = ((ITTiAlert3AdvertisingPacket) ittlePacket).isFluxDisabled();
        }

        return isFluxDisabled;
    }


    public boolean isFluxSaturated() {
        // Not cached, unlike isFluxDisabled, so each call re-reads the packet.
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isFluxSaturated();
    }


    public boolean isSetToHighResolutionRunSpeed() {
        if (isSetToHighResolutionRunSpeed == null) {
            isSetToHighResolutionRunSpeed = ((ITTiAlert3AdvertisingPacket) ittlePacket).isSetToHighResolutionRunSpeed();
        }

        return isSetToHighResolutionRunSpeed;
    }


    // Cached properties
    public int getBatteryBricks() {
        if (batteryBricks == null) {
            // Read once from the packet's voltage-based bar count and kept for later calls.
            batteryBricks = ((ITTiAlert3AdvertisingPacket) ittlePacket).getBatteryBarsFrom1To4UsingVoltage();
        }

        return batteryBricks;
    }


    @Override
    public boolean isInAlarm() {
        // The combined alarm and warning states come from the packet on every call rather than
        // from the cached per-cause flags.
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isInAlarm();
    }

    @Override
    public boolean isInWarning() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).isInWarning();
    }


    public int getBattery() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).getBattery();
    }

    public double getVoltage() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).getVoltage();
    }

    public int getHoursRunning() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).getHoursRunning();
    }

    /**
     * Nullable, and toDictionary leaves out FRMS when it is null. Because it is not cached,
     * toDictionary reads it from the packet twice.
     */
    public Double getFrms() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).getFrms();
    }

    public ITTAxialValues getVibration() {
        if (vibration == null) {
            vibration = ((ITTiAlert3AdvertisingPacket) ittlePacket).getVibration();
        }

        return vibration;
    }


    public ITTAxialValues getGrms() {
        if (grms == null) {
            grms = ((ITTiAlert3AdvertisingPacket) ittlePacket).getGrms();
        }

        return grms;
    }

    /**
     * Returning null from either method makes toDictionary leave out the BRMS1 or BRMS2 entry.
     */
    public abstract ITTAxialValues getBrms1();

    public abstract ITTAxialValues getBrms2();

    public double getTemperature() {
        return ((ITTiAlert3AdvertisingPacket) ittlePacket).getTemperature();
    }

    /**
     * Builds an export map with the identity fields, a nested status map and the readings as
     * strings, leaving out optional readings that are null. The battery-alarm flag comes from the
     * argument, not from isInBatteryAlarm. Calling it fills every cached flag it reads as a side
     * effect.
     */
    public HashMap toDictionary(boolean batteryAlarm) {
        HashMap dictionary = new HashMap<String,Object>();

        // Initializations
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Fixed separators keep the output independent of the device locale, so a voltage of 3.456
        // formats as "3.46" and never "3,46".
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        // 2 decimal places format
        DecimalFormat decimalFormat2decPlaces = new DecimalFormat("##0.00",symbols);
        decimalFormat2decPlaces.setMaximumFractionDigits(2);
        decimalFormat2decPlaces.setMinimumFractionDigits(2);
        // With at most 3 integer digits, DecimalFormat drops the higher digits instead of
        // widening, so 1234.567 would become "234.57".
        decimalFormat2decPlaces.setMaximumIntegerDigits(3);
        decimalFormat2decPlaces.setMinimumIntegerDigits(1);

        // 3 decimal places format
        DecimalFormat decimalFormat3decPlaces = new DecimalFormat("##0.000",symbols);
        decimalFormat3decPlaces.setMaximumFractionDigits(3);
        decimalFormat3decPlaces.setMinimumFractionDigits(3);
        decimalFormat3decPlaces.setMaximumIntegerDigits(3);
        decimalFormat3decPlaces.setMinimumIntegerDigits(1);

        // 0 decimal places format
        DecimalFormat decimalFormatNoDecPlaces = new DecimalFormat();
        decimalFormatNoDecPlaces.setMaximumFractionDigits(0);
        decimalFormatNoDecPlaces.setMinimumFractionDigits(0);
        decimalFormatNoDecPlaces.setMaximumIntegerDigits(3);
        decimalFormatNoDecPlaces.setMinimumIntegerDigits(1);

        dictionary.put("deviceID", getTag());
        dictionary.put("deviceType", getDeviceType());
        // The cast to short keeps 16 bits, and %x prints them as unsigned lowercase hex without
        // leading zeros, so 0x1A2B gives "1a2b" and 0x00FF gives "ff".
        dictionary.put("hardwareSoftwareRevision", String.format("%x", (short)this.getHardwareSoftwareRevision()));

        // Generate status dictionary.
        HashMap status = new HashMap<String,Object>();
        status.put("isEquipmentRunning", this.isEquipmentRunning());
        status.put("isFluxDisabled", this.isFluxDisabled());
        status.put("inVibrationAlarm", this.isInVibAlarm());
        status.put("inTemperatureAlarmMode", this.isInTempAlarm());
        // Takes the caller's flag rather than the cached isInBatteryAlarm value, so the caller
        // decides how battery alarms are judged.
        status.put("inBatteryAlarm", batteryAlarm);
        status.put("isBaselineSet", this.isBaselineSet());
        status.put("invibrationWatchMode", this.isInVibWarning());
        status.put("inTemperatureWatchMode", this.isInTempWarning());
        status.put("alarmLast48Hrs", this.isInAlarmLast48Hrs());
        status.put("alarmLastWeek", this.isInAlarmLastWeek());
        status.put("alarmLastMonth", this.isInAlarmLastMonth());
        status.put("inBand1Alarm", this.isInBand1Alarm());
        status.put("inBand2Alarm", this.isInBand2Alarm());
        status.put("isSetToHighResolutionRunSpeed", this.isSetToHighResolutionRunSpeed());
        status.put("isSmartTrendEnabled", this.isSmartTrendEnabled());
        status.put("isTimeSyncDone", this.isTimeSyncDone());
        status.put("isWiredModeEnabled", this.isWiredModeEnabled());

        dictionary.put("status", status);

        // A fresh pattern with no integer-digit limit and no grouping, so 42 hours gives "42.00"
        // and 12345 gives "12345.00" without truncation.
        dictionary.put("hoursRunning", new DecimalFormat("##0.00",symbols).format(this.getHoursRunning()));
        dictionary.put("battery", decimalFormat2decPlaces.format(this.getVoltage()));

        // A new UnitsManager is created on each call and converts temperature and velocities into
        // its default units before formatting.
        UnitsManager unitsManager = new UnitsManager();
        dictionary.put("temperature", decimalFormatNoDecPlaces.format(unitsManager.convertToDefaultTemperature(Double.valueOf(this.getTemperature()))));

        // Only include the FRMS if it's available
        if((this.getFrms() != null)) {
            // Three decimals, so 0.12345 gives "0.123".
            dictionary.put("FRMS", decimalFormat3decPlaces.format(this.getFrms()));
        }

        // Build VRMS dictionary.
        ITTAxialValues vibeValues = this.getVibration();
        if(vibeValues!= null) {
            HashMap vrms_dictionary = new HashMap<String,Object>();
            // Velocities are unit-converted before formatting to two decimals, whereas the GRMS
            // values below are formatted raw with three decimals.
            vrms_dictionary.put("x", decimalFormat2decPlaces.format(unitsManager.convertToDefaultVelocity(vibeValues.getX())) );
            vrms_dictionary.put("y", decimalFormat2decPlaces.format(unitsManager.convertToDefaultVelocity(vibeValues.getY())) );
            vrms_dictionary.put("z", decimalFormat2decPlaces.format(unitsManager.convertToDefaultVelocity(vibeValues.getZ())) );
            dictionary.put("VRMS", vrms_dictionary);
        }

        // Build GRMS dictionary.
        ITTAxialValues grmsValues = this.getGrms();
        if(grmsValues != null) {
            HashMap GRMS_dictionary = new HashMap<String,Object>();
            GRMS_dictionary.put("x",decimalFormat3decPlaces.format(grmsValues.getX()));
            GRMS_dictionary.put("y",decimalFormat3decPlaces.format(grmsValues.getY()));
            GRMS_dictionary.put("z",decimalFormat3decPlaces.format(grmsValues.getZ()));
            dictionary.put("GRMS", GRMS_dictionary);
        }

        ITTAxialValues brmsValues1 = this.getBrms1();
        // Band 1 follows the VRMS rules: unit-converted velocity with two decimals per axis.
        if(brmsValues1 != null) {
            HashMap BRMS_dictionary = new HashMap<String,Object>();
            BRMS_dictionary.put("x",decimalFormat2decPlaces.format(unitsManager.convertToDefaultVelocity(brmsValues1.getX())));
            BRMS_dictionary.put("y",decimalFormat2decPlaces.format(unitsManager.convertToDefaultVelocity(brmsValues1.getY())));
            BRMS_dictionary.put("z",decimalFormat2decPlaces.format(unitsManager.convertToDefaultVelocity(brmsValues1.getZ())));

            dictionary.put("BRMS1", BRMS_dictionary);
        }

        ITTAxialValues brmsValues2 = this.getBrms2();
        if(brmsValues2 != null) {
            HashMap BRMS_dictionary = new HashMap<String,Object>();
            // Band 2 is not unit-converted and uses three decimals. x and y are written only when
            // present, while z is formatted without a null check.
            if(brmsValues2.getX() != null) {
                BRMS_dictionary.put("x", decimalFormat3decPlaces.format(brmsValues2.getX()));
            }
            if(brmsValues2.getY() != null) {
                BRMS_dictionary.put("y", decimalFormat3decPlaces.format(brmsValues2.getY()));
            }
            BRMS_dictionary.put("z", decimalFormat3decPlaces.format(brmsValues2.getZ()));

            dictionary.put("BRMS2", BRMS_dictionary);
        }

        return dictionary;
    }

    @Override
    public String toJsonString() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        // Equality is decided by the wrapped packets alone, so a vibration wrapper and an OHS
        // wrapper around equal packets compare equal. The cached flags and the route and result
        // IDs play no part.
        if (this == o) {
            return true;
        }
        if (!(o instanceof iAlert3AdvertisingPacket)) {
            return false;
        }

        return ((ITTiAlert3AdvertisingPacket) this.ittlePacket).equals((ITTiAlert3AdvertisingPacket) ((iAlert3AdvertisingPacket) o).ittlePacket);
    }

}
