/*
 * Decodes the iAlert 3 sensor broadcast into status flags, battery, running hours, temperature,
 * vibration and flux readings. The broadcast is a 20-byte advertising block, a 27-byte response
 * block whose layout changes in bootloader mode, and an optional trailing RSSI. The static factory
 * slices the raw buffer and hands it to the base packet generator. The getters then read fixed
 * offsets from the two stored byte arrays. Decoded status objects and scaled readings are cached
 * in fields on first use. Results are exported through toDictionary, toMap and toString, which
 * call the same getters, and subclasses supply the band RMS values.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * ITTiAlert3AdvertisingPacket is used to parse and store the advertising packet specific to iAlert 3
 * sensors.
 */
public abstract class ITTiAlert3AdvertisingPacket extends ITTLEPacket implements ITTiAlert3AdvertisingPacketInterface{

    /**
     * Offsets into the bootloader response are revision byte 0, temperature byte 1 and MAC bytes 2
     * to 7. Together these fill exactly the 8 bytes reported by
     * BootloaderResponsePacketDataLengthInBytes.
     */
    private static int BootloaderHardwareSoftwareRevisionPosition = 0;
    private static int TemperaturePositionInBootloaderRespPacket = 1;
    private static int MACAddressPositionInBootloaderRespPacket = 2;
    /**
     * Offsets into the normal response: six 16-bit readings (VRMS x/y/z, then GRMS x/y/z) occupy
     * bytes 0 to 11, temperature is byte 20 and the MAC is bytes 21 to 26, ending exactly at the
     * 27-byte response length.
     */
    private static int VRMSPositionXInRespPacket = 0;
    private static int VRMSPositionYInRespPacket = 2;
    private static int VRMSPositionZInRespPacket = 4;
    private static int GRMSPositionXInRespPacket = 6;
    private static int GRMSPositionYInRespPacket = 8;
    private static int GRMSPositionZInRespPacket = 10;
    private static int TemperaturePositionInRespPacket = 20;
    private static int MACAddressPositionInRespPacket = 21;
    /**
     * Offsets into the 20-byte advertising block: status 10 to 11, flux RMS 12 to 13, M4 status 14
     * to 15, battery byte 16 and running hours 18 to 19.
     */
    private static int StatusPositionInAdvPacket = 10;
    private static int BatteryPositionInAdvPacket = 16;
    private static int FRMSPositionInAdvPacket = 12;
    private static int M4StatusPositionInAdvPacket = 14;
    private static int HoursRunningPositionInAdvPacket = 18;
    static final int bulkDataHeaderLength = 8;
    /**
     * Boundary used by getIAlert3Version to tell the two hardware generations apart.
     */
    static final int iAlert3V1HwSwRevisionLimit = 8;
    static final  String iAlert3V1Version = "V1";
    static final  String iAlert3V2Version = "V2";

    /**
     * Lazily decoded caches. Each stays null until its getter first runs, and from then on the
     * cached object is returned even if the byte arrays are later changed.
     */
    private ITTiAlert3DeviceStatus deviceStatus;
    private ITTiAlert3M4Status m4Status;
    private Double frms;
    private ITTAxialValues vibration;
    private ITTAxialValues grms;
    private ITTAxialValues kurtosis;
    /**
     * Filled lazily by getDigitalAccelerometerRangeOption and passed to each RMS scaling call.
     */
    ITTDigitalAccelerometerRangeOption digitalAccelerometerRangeOption;

    /**
     * Cached by getAdvertisingPacketMode on its first call.
     */
    private AdvertisingPacketMode advertisingPacketMode;

    /**
     * Expects data laid out as 20 advertising bytes, then 27 response bytes, then optionally a
     * 4-byte little-endian RSSI. Arrays.copyOfRange pads with zeros when data ends early, so a
     * 30-byte buffer yields a response block whose last 17 bytes are zero. A buffer shorter than
     * 20 bytes makes the second slice start past the end and throws. Returns null when the base
     * generator builds some other packet type, so callers must check for null.
     */
    public static ITTiAlert3AdvertisingPacket advertisingPacketWithData(String macAddress, String tagName, byte[] data){
        int advertisingPacketDataLength = advertisingPacketDataLengthInBytes();

        int responsePacketDataLength = responsePacketDataLengthInBytes();

        byte[] advertisingPacketData = Arrays.copyOfRange(data, 0, advertisingPacketDataLength);
        ITTLEPacket basePacket = ITTLEPacket.generatePacket(macAddress, tagName, advertisingPacketData, Arrays.copyOfRange(data, advertisingPacketDataLength, advertisingPacketDataLength+responsePacketDataLength));

        if(!(basePacket instanceof ITTiAlert3AdvertisingPacket)){
            return null;
        }

        ITTiAlert3AdvertisingPacket packet =  (ITTiAlert3AdvertisingPacket)basePacket;

        // The RSSI is read only when bytes remain after offset 47; with 1 to 3 extra bytes the
        // missing high bytes are zero-padded.
        if(data.length > advertisingPacketDataLength+responsePacketDataLength) {
            int rssi = (int) ParserHelper.parseLittleEndian32BitInt(Arrays.copyOfRange(data, advertisingPacketDataLength+responsePacketDataLength, advertisingPacketDataLength+responsePacketDataLength+ParserHelper.signedInt32Size()));
            packet.setRssi(rssi);
        }

        return packet;
    }

    /**
     * Convenience overload for raw status words: it builds status and M4 objects for both devices
     * and defers to the object overload.
     */
    public static boolean shouldInitiateCommunication(int currentDeviceStatus, int currentM4Status, int currentHWSW, int currentDeviceType, int otherDeviceStatus, int otherM4Status, int otherHWSW, int otherDeviceType){

        ITTiAlert3DeviceStatus currentStatus = new ITTiAlert3DeviceStatus(currentDeviceStatus, currentHWSW, currentDeviceType);
        ITTiAlert3M4Status currentM4Stat = ITTiAlert3M4Status.generateM4Status(currentM4Status, currentDeviceType);
        ITTiAlert3DeviceStatus otherStatus = new ITTiAlert3DeviceStatus(otherDeviceStatus, otherHWSW, otherDeviceType);
        ITTiAlert3M4Status otherM4Stat = ITTiAlert3M4Status.generateM4Status(otherM4Status, otherDeviceType);
        return shouldInitiateCommunication(currentStatus, currentM4Stat, currentHWSW, currentDeviceType, otherStatus, otherM4Stat, otherHWSW, otherDeviceType);
    }

    /**
     * Returns true when one device is in alarm while the other is in warning or normal, or when
     * both are normal but only one carries the past-alarm flag. In any other case the answer is
     * true only if the other device has not finished time sync. For example, two normal devices
     * with no past alarm and a synced peer give false.
     */
    public static boolean shouldInitiateCommunication(ITTiAlert3DeviceStatus currentDeviceStatus, ITTiAlert3M4Status currentM4Status, int currentHWSW, int currentDeviceType, ITTiAlert3DeviceStatus otherDeviceStatus, ITTiAlert3M4Status otherM4Status, int otherHWSW, int otherDeviceType){

        // If current can read alarm then get it
        if(currentDeviceStatus.isInAlarm() && (otherDeviceStatus.isInWarningButNotInAlarm() || otherDeviceStatus.isInNormal())) {
            return true;
        }else if( (currentDeviceStatus.isInWarningButNotInAlarm() || currentDeviceStatus.isInNormal()) && otherDeviceStatus.isInAlarm() ) {
            //If current can warning or normal then we have missed value that has alarm
            return true;
        }else if(currentDeviceStatus.isInNormal() && currentDeviceStatus.isInPastAlarm() == false && otherDeviceStatus.isInNormal() && otherDeviceStatus.isInPastAlarm()){
            //If current is healthy but never seen alarm then get it
            return true;
        }else if(currentDeviceStatus.isInNormal() && currentDeviceStatus.isInPastAlarm() && otherDeviceStatus.isInNormal() && otherDeviceStatus.isInPastAlarm() == false){
            // If current is healthy and has seen alarm but the other has not, communication is also initiated
            return true;
        }
        return !otherDeviceStatus.getIsTimeSyncDone();
    }

    /**
     * Compares the revision against iAlert3V1HwSwRevisionLimit: 7 gives "V1", while 8 or above
     * gives "V2".
     */
    public String getIAlert3Version() {
        int hardwareRevision = getHardwareSoftwareRevision();
        if(hardwareRevision < iAlert3V1HwSwRevisionLimit){
            return iAlert3V1Version;
        }
        else{
            return iAlert3V2Version;
        }
    }

    ITTiAlert3AdvertisingPacket(String macAddress, String tagName, byte[] advertisingPacketData, byte[] responsePacketData) {
        super(macAddress, tagName, advertisingPacketData, responsePacketData);
    }

    /**
     * The status getters below read from the lazily built device status, so the first call decodes
     * the status word at advertising offset 10.
     */
    public Boolean isInLowBandwidthSettingMode(){
        return getDeviceStatus().getInLowBandwidthSettingMode();
    }

    public boolean isInAlarmLastMonth(){
        return getDeviceStatus().getInAlarmMonth();
    }

    public boolean isInAlarmLastWeek(){
        return getDeviceStatus().getInAlarmWeek();
    }

    public boolean isInAlarmLast48Hrs(){
        return getDeviceStatus().getInAlarm2Days();
    }

    public Boolean isTimeSyncDone(){
        return getDeviceStatus().getIsTimeSyncDone();
    }

    public Boolean isBaselineSet(){
        return getDeviceStatus().getBaselineSet();
    }

    public boolean isInBatteryAlarm(){
        return getDeviceStatus().getInBatteryAlarm();
    }

    public Boolean isWiredModeEnabled(){
        return getDeviceStatus().getWiredModeEnabled();
    }

    public Boolean isSmartTrendEnabled(){
        return getDeviceStatus().getSmartTrendEnabled();
    }

    public Boolean isEquipmentRunning(){
        return getDeviceStatus().getEquipmentRunning();
    }

    public boolean isInTempAlarm(){
        return getDeviceStatus().getInTempAlarm();
    }

    public boolean isInTempWarning(){
        return getDeviceStatus().getInTempWarning();
    }

    public boolean isInBand1Alarm(){
        return getDeviceStatus().getInBand1Alarm();
    }

    public boolean isInBand2Alarm(){
        return getDeviceStatus().getInBand2Alarm();
    }

    public boolean isInVibAlarm(){
        return getDeviceStatus().getInVibAlarm();
    }

    public boolean isInVibWarning(){
        return getDeviceStatus().getInVibWarning();
    }

    /**
     * The flux and run-speed flags come from the M4 status, which is decoded once from advertising
     * offset 14.
     */
    public boolean isFluxSaturated(){
        return getM4Status().getFluxSaturated();
    }

    public boolean isFluxDisabled(){
        return getM4Status().getFluxDisabled();
    }

    public boolean isAutoRunSpeedEnabled(){
        return getM4Status().getAutoRunSpeedEnabled();
    }

    public boolean isSetToHighResolutionRunSpeed(){
        return getM4Status().getHighResolutionRunSpeed();
    }

    /**
     * True if any of the vibration, temperature, band 1 or band 2 alarm flags is set.
     */
    public boolean isInAlarm(){
        return isInVibAlarm() || isInTempAlarm() || isInBand2Alarm() || isInBand1Alarm();
    }

    /**
     * Only vibration and temperature warnings count, and this check does not exclude a device that
     * is also in alarm.
     */
    public boolean isInWarning(){
        return isInVibWarning() || isInTempWarning();
    }

    /**
     * Single byte at advertising offset 16, converted by convertByteToInt.
     */
    public int getBattery(){
        return convertByteToInt(advertisingPacketData[BatteryPositionInAdvPacket]);
    }

    /**
     * A fresh UnitsManager converts the battery byte to volts.
     */
    public double getVoltage(){
        int batLevel = getBattery();
        return unitsManager().scaleiAlert3BatteryVoltageAdvPacket(batLevel);
    }

    /**
     * Running hours are a 16-bit field at advertising offset 18, read through the base class
     * helper.
     */
    public int getHoursRunning(){
        int rawHoursRunning = getShortFromPositionWithinAdvertisingPacket(HoursRunningPositionInAdvPacket);
        return rawHoursRunning;
    }

    /**
     * Any device type other than the no-flux type counts as having flux, including the digital and
     * OHS types.
     */
    public boolean isIAlert3WithFlux(){
        return !isIAlert3WithoutFlux();
    }

    /**
     * OHS devices are treated as digital-accelerometer devices here, so they get the default range
     * option and the same RMS scaling; isIAlert3Digital matches the digital type alone.
     */
    public boolean isIAlert3WithDigitalAccelerometer() {
        return getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer.ordinal() || isIAlert3OHS();
    }

    /**
     * Device types are compared by enum ordinal.
     */
    public boolean isIAlert3WithoutFlux() {
        return getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITTNoFlux.ordinal();
    }

    public boolean isIAlert3Digital() {
        return getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3ITTDigitalAccelerometer.ordinal();
    }

    public boolean isIAlert3OHS(){
        return getAbstractDeviceType().ordinal() == ITTDeviceType.ITTDeviceTypeiAlert3OHS.ordinal();
    }

    /**
     * Returns null in three cases: the device has no flux sensor, the raw value is 65534
     * (saturated), or it is 65535 (disabled). Only a successfully scaled value is cached, so
     * sentinel readings are re-read on each call.
     */
    public Double getFrms(){
        if(isFrmsUnavailableDueToFluxSensorUnavailable()){
            return null;
        }else if(frms == null){
            UnitsManager um = unitsManager();
            double rawFrms = getRawFrms();
            frms = rawFrms != (double)65534 && rawFrms != (double)65535 ? um.scaleiAlert3FluxRms(rawFrms) : null;
            return frms;
        }
        else{
            return frms;
        }
    }

    private int getRawFrms(){
        return getShortFromPositionWithinAdvertisingPacket(FRMSPositionInAdvPacket);
    }

    public Boolean isFrmsUnavailableDueToFluxSensorUnavailable() {
        return isIAlert3WithoutFlux();
    }

    /**
     * The int raw value is widened to double before comparing with the sentinel.
     */
    public Boolean isFrmsUnavailableDueToFluxSensorSaturated(){
        return getRawFrms() == (double)65534;
    }

    public Boolean isFrmsUnavailableDueToFluxSensorDisabled(){
        return getRawFrms() == (double)65535;
    }

    /**
     * Checks run in priority order, so a no-flux device reports unavailable even if bytes 12 to 13
     * hold a sentinel. Returns null when a flux value is available.
     */
    public String getFrmsUnavailabilityStatus(){
        if(isFrmsUnavailableDueToFluxSensorUnavailable()){
            return "STATUS_FLUX_SENSOR_UNAVAILABLE";
        }else if(isFrmsUnavailableDueToFluxSensorSaturated()){
            return "STATUS_FLUX_SENSOR_SATURATED";
        }else if(isFrmsUnavailableDueToFluxSensorDisabled()){
            return "STATUS_FLUX_SENSOR_DISABLED";
        }
        return null;
    }

    /**
     * Built once from the status word at offset 10, together with the revision and device type
     * that the status class needs to interpret the bits.
     */
    public ITTiAlert3DeviceStatus getDeviceStatus(){
        if(deviceStatus == null) {
            int rawStatus = getStatus();
            deviceStatus = new ITTiAlert3DeviceStatus(rawStatus, getHardwareSoftwareRevision(), getDeviceType());
        }
        return deviceStatus;
    }

    private int getStatus(){
        int rawStatus = getShortFromPositionWithinAdvertisingPacket(StatusPositionInAdvPacket);
        return rawStatus;
    }

    /**
     * Decoded once from the unsigned 16-bit word at offset 14; the device type is passed to the
     * factory along with the raw word.
     */
    public ITTiAlert3M4Status getM4Status(){
        if(m4Status == null){
            int rawM4Status = getRawM4Status();
            m4Status = ITTiAlert3M4Status.generateM4Status(rawM4Status, getDeviceType());
        }
        return m4Status;
    }

    private int getRawM4Status(){
        return getUnsignedInt16ValueWithOffset(M4StatusPositionInAdvPacket, advertisingPacketData);
    }

    /**
     * Reads two bytes as an unsigned little-endian value, so 0x34 0x12 gives 4660. Unlike
     * getShortFromPositionWithinBytes, it does not default to zero for an offset past the end;
     * copyOfRange throws instead.
     */
    private int getUnsignedInt16ValueWithOffset(int offset, byte[] packetData){
        byte[] vibrationByteArray = Arrays.copyOfRange(packetData, offset, offset + ParserHelper.unsignedInt16Size());
        return ParserHelper.parseLittleEndian16BitUInt(vibrationByteArray);
    }

    /**
     * Each call returns a new UnitsManager bound to this packet through setPacketInterface, so no
     * scaler state is shared between calls.
     */
    UnitsManager unitsManager(){
        UnitsManager units = new UnitsManager();
        units.setPacketInterface(this);
        return units;
    }

    /**
     * Lazily creates range option 3 for digital-accelerometer and OHS devices. For other types it
     * returns the field as it stands, and the scaler receives that value.
     */
    ITTDigitalAccelerometerRangeOption getDigitalAccelerometerRangeOption() {
        if(digitalAccelerometerRangeOption == null && isIAlert3WithDigitalAccelerometer()){
            digitalAccelerometerRangeOption = new ITTDigitalAccelerometerRangeOption(3);
        }
        return digitalAccelerometerRangeOption;
    }

    /**
     * Returns null in bootloader mode, because the response bytes then hold the bootloader layout.
     * Otherwise it reads response offsets 0, 2 and 4, scales each with the range option and caches
     * the triple.
     */
    public ITTAxialValues getVibration(){

        if(isInBootloaderMode()) return null;

        if(vibration == null) {
            UnitsManager um = unitsManager();
            Double xValue = um.scaleiAlert3RMS((double)this.getShortFromPositionWithinResponsePacket(VRMSPositionXInRespPacket), getDigitalAccelerometerRangeOption());
            Double yValue = um.scaleiAlert3RMS((double)this.getShortFromPositionWithinResponsePacket(VRMSPositionYInRespPacket), getDigitalAccelerometerRangeOption());
            Double zValue = um.scaleiAlert3RMS((double)this.getShortFromPositionWithinResponsePacket(VRMSPositionZInRespPacket), getDigitalAccelerometerRangeOption());
            vibration = new ITTAxialValues(xValue, yValue, zValue);
            return vibration;
        }
        else{
            return vibration;
        }
    }

    /**
     * Same scheme as getVibration, reading offsets 6, 8 and 10 into its own cache.
     */
    public ITTAxialValues getGrms(){

        if(this.isInBootloaderMode()) return null;

        if(grms == null) {
            UnitsManager um = this.unitsManager();
            Double xValue = um.scaleiAlert3RMS((double)this.getShortFromPositionWithinResponsePacket(GRMSPositionXInRespPacket), getDigitalAccelerometerRangeOption());
            Double yValue = um.scaleiAlert3RMS((double)this.getShortFromPositionWithinResponsePacket(GRMSPositionYInRespPacket), getDigitalAccelerometerRangeOption());
            Double zValue = um.scaleiAlert3RMS((double)this.getShortFromPositionWithinResponsePacket(GRMSPositionZInRespPacket), getDigitalAccelerometerRangeOption());
            grms = new ITTAxialValues(xValue, yValue, zValue);
            return grms;
        }
        else{
            return grms;
        }

    }

    /**
     * The revision sits at response byte 0 only in bootloader mode, so null is returned otherwise.
     */
    public Integer getBootloaderHardwareSoftwareRevision(){

        if(!this.isInBootloaderMode()) return null;

        return convertByteToInt(responsePacketData[BootloaderHardwareSoftwareRevisionPosition]);
    }

    public double getTemperature(){
        // In bootloader mode the position of temperature byte is different so different logic is used.
        return !this.isInBootloaderMode() ? getSignedInt8ValueWithOffset(TemperaturePositionInRespPacket, responsePacketData) : getSignedInt8ValueWithOffset(TemperaturePositionInBootloaderRespPacket, responsePacketData);
    }

    /**
     * Reads one byte through the signed 8-bit parser; getTemperature widens the result to double.
     */
    private int getSignedInt8ValueWithOffset(int offset, byte[] packetData) {
        byte[] vibrationByteArray = Arrays.copyOfRange(packetData, offset, offset + ParserHelper.signedInt8Size());
        return ParserHelper.parseLittleEndian8BitInt(vibrationByteArray);
    }

    /**
     * Takes six bytes from response offset 21, or offset 2 in bootloader mode, and writes them as
     * uppercase hex with no separators. %02X prints a byte in its unsigned form, so bytes 0x0A and
     * 0xF0 (-16) give "0AF0".
     */
    public String getMacAddress(){
        byte[] mac;
        if(!this.isInBootloaderMode())
            mac = Arrays.copyOfRange(responsePacketData, MACAddressPositionInRespPacket, MACAddressPositionInRespPacket + (6*ParserHelper.unsignedInt8Size()));
        else
            mac = Arrays.copyOfRange(responsePacketData, MACAddressPositionInBootloaderRespPacket, MACAddressPositionInBootloaderRespPacket + (6*ParserHelper.unsignedInt8Size()));

        StringBuilder sb = new StringBuilder(mac.length * 2);
        for (byte b : mac)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Feeds the current voltage and temperature into the static bar calculation.
     */
    public Integer getBatteryBarsFrom1To4UsingVoltage() {
        return getBatteryBarsFrom1To4UsingVoltage(getVoltage(), getTemperature(), getHardwareSoftwareRevision());
    }

    public Double getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation() {
        return getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation(getBatteryBarsFrom1To4UsingVoltage(), getHardwareSoftwareRevision());
    }

    /**
     * Each threshold rises by 0.0015 V per degree of temperature. At 20 degrees they become 2.79,
     * 2.72 and 2.45 V, so 2.75 V gives 3 bars and 2.40 V gives 1. Comparisons are strict, so a
     * voltage equal to a threshold falls to the lower bar.
     */
    protected static Integer getBatteryBarsFrom1To4UsingVoltage(Double volt, Double temp, int hwsw){
        Double x1 = 2.76;
        Double y1 = 4.0;
        Double x2 = 2.69;
        Double y2 = 3.0;
        Double x3 = 2.42;
        Double y3 = 2.0;
        Double x4 = 0.0015;
        int y = 1;
        x1 = x1 + x4 * temp;
        x2 = x2 + x4 * temp;
        x3 = x3 + x4 * temp;

        if(volt > x1) { return y1.intValue();}
        else if(volt > x2) { return y2.intValue();}
        else if(volt > x3) { return y3.intValue();}
        else { return y;}
    }

    /**
     * Maps 4, 3, 2 and 1 bars to 100, 35, 18 and 6 percent; any other count keeps the initial 100.
     */
    protected static Double getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation(Integer barsFrom1To4, int hwsw) {
        Double percentage = 100.0;

        if(barsFrom1To4 == 4){
            percentage = 100.0;
        } else if(barsFrom1To4 == 3){
            percentage = 35.0;
        } else if(barsFrom1To4 == 2){
            percentage = 18.0;
        } else if(barsFrom1To4 == 1){
            percentage = 6.0;
        }
        return percentage;
    }

    /**
     * Computed once. An unsynced device is in SyncIdleMode even when its battery alarm is set.
     */
    public AdvertisingPacketMode getAdvertisingPacketMode() {
        if(advertisingPacketMode == null) {
            if (!this.isTimeSyncDone()) {
                advertisingPacketMode = AdvertisingPacketMode.SyncIdleMode;
            } else if (this.isInBatteryAlarm()) {
                advertisingPacketMode = AdvertisingPacketMode.BatteryAlarmIdleMode;
            } else {
                advertisingPacketMode = AdvertisingPacketMode.ActiveMode;
            }
        }
        return advertisingPacketMode;
    }

    public Boolean isRadioMisconfigured() {
        // unimplemented for iAlert 3
        return false;
    }

    /**
     * Reads an unsigned little-endian 16-bit value, so 0x34 0x12 gives 4660. Returns 0 for a null
     * array or a position past the end, and if only the first byte exists the second is
     * zero-padded.
     */
    int getShortFromPositionWithinBytes(int position, byte[] packetData){
        int value = 0;
        if(packetData != null && packetData.length > position)
            value = ParserHelper.parseLittleEndian16BitUInt(Arrays.copyOfRange(packetData, position, position+2));
        return value;
    }

    /**
     * Same bounds rules as getShortFromPositionWithinBytes, but the two bytes go through the
     * signed parser.
     */
    int getSignedInt16ValueWithOffset(int offset, byte[] packetData) {
        int value = 0;
        if(packetData != null && packetData.length > offset)
            value = ParserHelper.parseLittleEndian16BitInt(Arrays.copyOfRange(packetData, offset, offset+2));
        return value;
    }

    /**
     * Number fields use '.' as the decimal separator regardless of the default locale, e.g. 1234.5
     * is written as "1234.50".
     */
    public HashMap toDictionary(){
        // Raw HashMap whose values are formatted strings, with nested maps for the axis groups.
        HashMap dictionary = new HashMap();

        // The pattern has no grouping separator, so grouping is never applied. Two minimum
        // fraction digits pad whole numbers, so 12 becomes "12.00".
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormatSymbols.setGroupingSeparator(',');
        DecimalFormat formatter = new DecimalFormat("##0.00",decimalFormatSymbols);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumIntegerDigits(Integer.MAX_VALUE);
        formatter.setMinimumIntegerDigits(1);

        // Temperatures are rounded to whole degrees, with at most three integer digits.
        DecimalFormat temperatureFormatter = new DecimalFormat();
        // The no-argument constructor starts from the default locale's pattern, so the symbols are
        // replaced to keep the separator fixed. With a three-digit integer maximum, DecimalFormat
        // drops higher digits rather than widening, so 1234 would print as "234".
        temperatureFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
        temperatureFormatter.setMaximumFractionDigits(0);
        temperatureFormatter.setMinimumFractionDigits(0);
        temperatureFormatter.setMaximumIntegerDigits(3);
        temperatureFormatter.setMinimumIntegerDigits(1);


        dictionary.put("deviceID", getTag());
        // Formats the low 16 bits of the revision as lowercase hex without padding, so 300 gives
        // "12c".
        dictionary.put("hardwareSoftwareRevision", String.format("%x", (short) this.getHardwareSoftwareRevision()));
        dictionary.put("status", getDeviceStatus().toMap());
        dictionary.put("hoursRunning", formatter.format((double)this.getHoursRunning()));
        dictionary.put("battery", formatter.format((double)getBattery()));
        dictionary.put("batteryVoltage", formatter.format(getVoltage()));
        dictionary.put("temperature", temperatureFormatter.format(getTemperature()));

        // VRMS and GRMS are left out in bootloader mode, where those getters return null. BRMS
        // entries appear only when the subclass returns values, and BRMS2 carries only its z axis.
        if(getVibration() != null) {
            HashMap vibration = new HashMap();
            vibration.put("x", formatter.format(getVibration().getX()));
            vibration.put("y", formatter.format(getVibration().getY()));
            vibration.put("z", formatter.format(getVibration().getZ()));
            dictionary.put("VRMS", vibration);
        }

        if(getGrms() != null) {
            HashMap grms = new HashMap();
            grms.put("x", formatter.format(getGrms().getX()));
            grms.put("y", formatter.format(getGrms().getY()));
            grms.put("z", formatter.format(getGrms().getZ()));
            dictionary.put("GRMS", grms);
        }

        if(getBrms1() != null) {
            HashMap brms1 = new HashMap();
            brms1.put("x", formatter.format(getBrms1().getX()));
            brms1.put("y", formatter.format(getBrms1().getY()));
            brms1.put("z", formatter.format(getBrms1().getZ()));
            dictionary.put("BRMS1", brms1);
        }

        if(getBrms2() != null) {
            HashMap brms2 = new HashMap();
            brms2.put("z", formatter.format(getBrms2().getZ()));
            dictionary.put("BRMS2", brms2);
        }

        return dictionary;
    }

    /**
     * Plain-text summary with one field per line, calling the same getters as the maps.
     */
    public String toString(){
        return "iAlert 3 Advertising Packet:\n" +
                "iAlertID: " + this.getiAlertID() + "\n" +
                "iAlertAddress: " + this.getiAlertAddress() + "\n" +
                "tagName: " + this.getTag() + "\n" +
                "deviceType: " + this.getDeviceType() + "\n" +
                "battery: " + this.getBattery() + "\n" +
                "voltage: " + this.getVoltage() + "\n" +
                "hoursRunning: " + this.getHoursRunning() + "\n" +
                "hwsw: " + this.getHardwareSoftwareRevision() + "\n" +
                "vibration: " + (this.getVibration() == null ? "null" : this.getVibration().toString()) + "\n" +
                "temperature: " + this.getTemperature() + "\n" +
                "grms: " + (this.getGrms() == null ? "null" : this.getGrms().toString()) + "\n" +
                "brms1: " + (this.getBrms1() == null ? "null" : this.getBrms1().toString()) + "\n" +
                "brms2: " + (this.getBrms2() == null ? "null" : this.getBrms2().toString()) + "\n" +
                "frms: " + this.getFrms() + "\n" +
                "deviceStatus: " + this.getDeviceStatus().toString() + "\n" +
                "m4Status: " + this.getM4Status().toString() + "\n" +
                "iAlert3Version: " + this.getIAlert3Version() + "\n" +
                "peripheralType: " + this.getPeripheralType().name().toUpperCase() + "\n"
                ;
    }

    /**
     * The double-brace initializer creates an anonymous HashMap subclass, filled at construction,
     * that keeps a reference to this packet. Here "iAlertID" comes from the MAC bytes of the
     * response block, not from getiAlertID as in toString. Numeric values stay unformatted, unlike
     * in toDictionary.
     */
    public Map<String, Object> toMap(){
        HashMap<String, Object> packetMap = new HashMap<String, Object>(){{
            put("iAlertID", getMacAddress());
            put("iAlertAddress", ITTiAlert3AdvertisingPacket.this.getiAlertAddress());
            put("sensorTag", ITTiAlert3AdvertisingPacket.this.getTag());
            put("type", ITTiAlert3AdvertisingPacket.this.getDeviceType());
            put("battery", ITTiAlert3AdvertisingPacket.this.getBattery());
            put("voltage", ITTiAlert3AdvertisingPacket.this.getVoltage());
            put("batteryBarsFrom1To4", ITTiAlert3AdvertisingPacket.this.getBatteryBarsFrom1To4UsingVoltage());
            put("batteryPercentageFrom0To100", ITTiAlert3AdvertisingPacket.this.getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation());
            put("hoursRunning", ITTiAlert3AdvertisingPacket.this.getHoursRunning());
            put("hardwareSoftwareRev", ITTiAlert3AdvertisingPacket.this.getHardwareSoftwareRevision());
            put("vibration", ITTiAlert3AdvertisingPacket.this.getVibration() == null ? null : ITTiAlert3AdvertisingPacket.this.getVibration().toMap());
            put("temperature", ITTiAlert3AdvertisingPacket.this.getTemperature());
            put("grms", ITTiAlert3AdvertisingPacket.this.getGrms() == null ? null : ITTiAlert3AdvertisingPacket.this.getGrms().toMap());
            put("brms1", ITTiAlert3AdvertisingPacket.this.getBrms1() == null ? null : ITTiAlert3AdvertisingPacket.this.getBrms1().toMap());
            put("brms2", ITTiAlert3AdvertisingPacket.this.getBrms2() == null ? null : ITTiAlert3AdvertisingPacket.this.getBrms2().toMap());
            put("frms", ITTiAlert3AdvertisingPacket.this.getFrms());
            put("frmsUnavailabilityStatus", ITTiAlert3AdvertisingPacket.this.getFrmsUnavailabilityStatus());
            // The range option is taken from the M4 status, not from this packet's
            // getDigitalAccelerometerRangeOption.
            put("digitalAccelerometerRangeOption", ITTiAlert3AdvertisingPacket.this.getM4Status().getDigitalAccelerometerRangeOption() == null ? null : ITTiAlert3AdvertisingPacket.this.getM4Status().getDigitalAccelerometerRangeOption().toMap());
            put("deviceStatus", ITTiAlert3AdvertisingPacket.this.getDeviceStatus().toMap());
            put("m4Status", ITTiAlert3AdvertisingPacket.this.getM4Status().toMap());
            put("iAlert3Version", ITTiAlert3AdvertisingPacket.this.getIAlert3Version());
            put("peripheralType", ITTiAlert3AdvertisingPacket.this.getPeripheralType().name().toUpperCase());
            put("rssi", ITTiAlert3AdvertisingPacket.this.getRssi());
            put("signalBarsFromRssi", ITTiAlert3AdvertisingPacket.this.getSignalBarsFromRssiSignalStatus());
        }};
        return packetMap;
    }

    /**
     * Two packets are equal when both their advertising bytes and response bytes match, whatever
     * MAC string, tag or RSSI they carry.
     */
    @Override
    public boolean equals(Object o){
        boolean result = true;
        if (this == o) return true;
        if (!(o instanceof ITTiAlert3AdvertisingPacket)) return false;

        ITTiAlert3AdvertisingPacket packet = (ITTiAlert3AdvertisingPacket) o;

        result = result && Arrays.equals(this.advertisingPacketData, packet.advertisingPacketData);
        result = result && Arrays.equals(this.responsePacketData, packet.responsePacketData);

        return result;
    }

    /**
     * Method to return the length of bytes the bootloader response packet includes.
     *
     * @return number of bytes in packet.
     */
    static int BootloaderResponsePacketDataLengthInBytes(){
        return 8;
    }

    /**
     * Together with the 27-byte response, fixes the 47-byte prefix that the factory expects before
     * the RSSI.
     */
    private static int advertisingPacketDataLengthInBytes(){
        return 20;
    }

    private static int responsePacketDataLengthInBytes(){
        return 27;
    }

    public int bulkDataHeaderLength(){
        return bulkDataHeaderLength;
    }
    /**
     * Subclasses supply the band RMS values. A null return omits them from toDictionary and shows
     * null in toMap and toString.
     */
    abstract public ITTAxialValues getBrms1();
    abstract public ITTAxialValues getBrms2();

    /**
     * For this device family, one timestamp unit is one second.
     */
    public long secondsPerTimestamp(){
        return 1;
    }
}
