/*
 * Decodes a 220-byte iAlert3 system-structure record into scaled readings, alarm thresholds,
 * counters, device timestamps and battery estimates. recordWithData keeps a copy of the first 220
 * bytes, attaches the advertising packet interface and a reference date, and moves any trailing
 * RSSI into that interface. Each getter reads a fixed byte offset with an inherited integer reader
 * and scales the value through a UnitsManager bound to the packet interface. Many getters cache
 * their result in a nullable field on the first call. Turning device timestamps into dates depends
 * on the packet interface's revision and, for older revisions, on the reference date. toString and
 * toMap call nearly every getter.
 */
package com.melvenia.ialert.sensor.model;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class ITTiAlert3SystemStructure extends ITTiAlert3MiniSystemStructure {

    /**
     * Run-speed and synch-speed raw readings at or below the chosen level count as insufficient
     * signal. Both resolutions use 100, so a raw 100 gives null and a raw 101 gives 101 RPM.
     */
    static final int HIGH_RUNSPEED_RESOLUTION_INSUFFICIENT_SIGNAL_LEVEL = 100;
    static final int LOW_RUNSPEED_RESOLUTION_INSUFFICIENT_SIGNAL_LEVEL = 100;

    /** The length of the data for the system structure. */
    static final int SYSTEM_STRUCTURE_DATA_LENGTH = 220;
    /**
     * recordWithData truncates its input to this many bytes. areSystemStructureDataValid accepts
     * only arrays of exactly this length, so an array that still carries the RSSI trailer fails
     * that check.
     */
    static int getSystemStructureDataLength() { return SYSTEM_STRUCTURE_DATA_LENGTH; }

    /** The length of the extra info data for the system structure with the RSSI value. */
    static int getExtraInfoDataLength() {
        // getRecordAndExtraInfoData appends a block of this size after the record. It writes the
        // encoded RSSI at the start of the block and leaves the remaining bytes at zero.
        return 20;
    }

    /**
     * Decoded from the 32-bit value at SETTINGS_OFFSET on the first getSettings call.
     * clearSettings drops it, so the next call decodes it again.
     */
    private ITTiAlert3Settings settings;
    /**
     * Decoded from the byte at FFT_OPTIONS_OFFSET on the first getFftOptionSettings call and
     * dropped by clearFftOptionSettings.
     */
    private ITTiAlert3FFTOptionSettings fftOptionSettings;

    ITTDigitalAccelerometerRangeOption digitalAccelerometerRangeOption;
    // lazily creates the default range option for sensors with a digital accelerometer
    ITTDigitalAccelerometerRangeOption getDigitalAccelerometerRangeOption() {
        // The field is filled only when the packet interface reports a digital accelerometer. For
        // other sensors it stays null, the check repeats on every call, and null is returned.
        if (this.digitalAccelerometerRangeOption == null) {
            if (this.packetInterface.isIAlert3WithDigitalAccelerometer()) {
                // Built with the fixed argument 3 and then kept for the life of this object.
                this.digitalAccelerometerRangeOption = new ITTDigitalAccelerometerRangeOption(3);
            }
        }

        return this.digitalAccelerometerRangeOption;
    }

    /**
     * Reference moment that the device's own clock reading is taken to match. getDate clones it
     * and shifts it back, so it must be non-null whenever a date getter runs on revision 8 or
     * lower.
     */
    Date currentDate;
    public Date getCurrentDate() {
        return currentDate;
    }
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Each cache below stays null until its getter first runs and is not reset anywhere here. Once
     * a getter has run, later changes to the record bytes do not reach its cached value.
     */
    private ITTAxialValues vibration;
    private ITTAxialValues grms;
    private ITTAxialValues brms1;
    private ITTAxialValues brms2;
    /**
     * Holds the scaled flux RMS. When the raw value is a reserved value the field stays null, so
     * getFrms re-reads the record on each call.
     */
    private Double frms;
    private ITTAxialValues kurtosis;
    private ITTAxialValues axialOffset;
    private ITTAxialValues axialLastAlarmCheckVRMS;
    private ITTAxialValues axialLastAlarmCheckGRMS;
    /**
     * Device clock reading from INTERNAL_TIMESTAMP_OFFSET. It is the "now" reference when
     * older-revision timestamps are converted to dates.
     */
    private Long iAlertTimestamp;
    private Long lastAlarmTimestamp;
    private Date lastAlarmTimestampDate; // lastAlarmTimestamp with correct unix date
    private Long lastParamTimestamp;
    private Date lastParamTimestampDate; // lastParamTimestamp with correct unix date
    private Long unixTimestamp;
    private Date unixTimestampDate; // unixTimestamp with correct unix date
    private Long syncTimestamp;
    private Date syncTimestampDate; // syncTimestamp with correct unix date
    private Long smartTrendTimestamp;
    private Long lastAlarmFFTTimestamp;
    private Date lastAlarmFFTTimestampDate; // lastAlarmFFTTimestamp with correct unix date
    private Long lastTrendTimestamp;
    private Date lastTrendTimestampDate; // lastTrendTimestamp with correct unix date
    private Long speedTimestamp;
    private Date speedTimestampDate; // speedTimestamp with correct unix date
    /**
     * Caches the result of the getThresVibHigh() method, whose name this field shares.
     */
    private ITTAxialValues getThresVibHigh;
    private ITTAxialValues thresVibLow;
    private ITTAxialValues axialVibeAlarmCheckThreshold;
    private ITTAxialValues axialBaselineSum;
    private ITTiAlert3Mode mode;

    /**
     * Package-private. Callers obtain instances through recordWithData, which sets the record
     * data, packet interface and date in one step.
     */
    ITTiAlert3SystemStructure() {}

    @Override
    @SneakyThrows
    public Object clone() {
        // Gives the copy its own clone of the byte array and the date, plus a clone of the packet
        // interface, then rebuilds it through recordWithData so every cache starts empty.
        // @SneakyThrows lets any checked exception from packetInterface.clone() pass without a
        // throws clause.
        byte[] clonedRecordData = null;
        if (this.recordData != null) {
            clonedRecordData = this.recordData.clone();
        }

        ITTiAlert3AdvertisingPacketInterface clonedPacketInterface = null;
        if (this.packetInterface != null) {
            clonedPacketInterface = (ITTiAlert3AdvertisingPacketInterface) this.packetInterface.clone();
        }

        Date clonedCurrentDate = null;
        if (this.currentDate != null) {
            clonedCurrentDate = (Date) this.currentDate.clone();
        }

        // The copied record normally holds exactly 220 bytes, so recordWithData skips its RSSI
        // branch and leaves the cloned packet interface's RSSI untouched.
        return ITTiAlert3SystemStructure.recordWithData(clonedRecordData, clonedPacketInterface, clonedCurrentDate);
    }

    @SneakyThrows
    public ITTiAlert3MutableSystemStructure mutableClone() {
        // Follows the same copying steps as clone, but builds the result through
        // ITTiAlert3MutableSystemStructure.recordWithData, so it has the mutable type.
        byte[] clonedRecordData = null;
        if (this.recordData != null) {
            clonedRecordData = this.recordData.clone();
        }

        ITTiAlert3AdvertisingPacketInterface clonedPacketInterface = null;
        if (this.packetInterface != null) {
            clonedPacketInterface = (ITTiAlert3AdvertisingPacketInterface) this.packetInterface.clone();
        }

        Date clonedCurrentDate = null;
        if (this.currentDate != null) {
            clonedCurrentDate = (Date) this.currentDate.clone();
        }

        return ITTiAlert3MutableSystemStructure.recordWithData(clonedRecordData, clonedPacketInterface, clonedCurrentDate);
    }

    /**
     * Byte offsets into the 220-byte record. Each field's width follows the reader its getter
     * uses: the 32-bit reader for settings and timestamps spaced four apart, the 16-bit reader for
     * axis values spaced two apart, and the 8-bit reader for mode, device type and revision.
     */
    static final int SETTINGS_OFFSET = 56;
    static final int UNIX_TIMESTAMP_OFFSET = 68;
    static final int SYNC_TIMESTAMP_OFFSET = 72;
    static final int RUN_TIME_IN_SECONDS_OFFSET = 76;
    static final int ALARM_TIME_IN_SECONDS_OFFSET = 80;
    /**
     * Sits between FFTS_OFFSET (120) and RUNSPEED_COUNT_OFFSET (124); all three are read as
     * unsigned 16-bit counts.
     */
    static final int MANUAL_FLUX_FFT_COUNT_OFFSET = 122;

    /**
     * The battery counter is read as unsigned 16-bit and drives both the counter-based bars and
     * the counter-based percentage.
     */
    static final int BATTERY_COUNTER_OFFSET = 112;
    static final int LAST_ALARM_TIMESTAMP_OFFSET = 60;
    static final int LAST_PARAM_TIMESTAMP_OFFSET = 64;
    static final int ALARM_WAKE_UP_RATE_IN_SECONDS_OFFSET = 10;
    static final int ACQUISITION_RATE_IN_SECONDS_OFFSET = 12;
    static final int THRES_TEMP_HIGH_OFFSET = 14;
    static final int THRES_TEMP_LOW_OFFSET = 16;
    /**
     * The three vibration axes sit in consecutive 16-bit slots. The same X, Y, Z pattern repeats
     * for GRMS, BRMS1, kurtosis, offsets, last-alarm-check values and thresholds.
     */
    static final int VIBRATION_X_OFFSET = 150;
    static final int VIBRATION_Y_OFFSET = 152;
    static final int VIBRATION_Z_OFFSET = 154;
    static final int GRMS_X_OFFSET = 156;
    static final int GRMS_Y_OFFSET = 158;
    static final int GRMS_Z_OFFSET = 160;
    static final int BRMS1_X_OFFSET = 162;
    static final int BRMS1_Y_OFFSET = 164;
    static final int BRMS1_Z_OFFSET = 166;
    /**
     * Run speed and synch speed are adjacent 16-bit readings. The 32-bit speed timestamp follows
     * at 176, and kurtosis starts at 180.
     */
    static final int RUNSPEED_OFFSET = 172;
    static final int SYNCH_SPEED_OFFSET = 174;
    static final int RUN_SET_SPEED_TIMESTAMP_OFFSET = 176;
    /**
     * FRMS at 170 and BRMS2 Z at 168 fill the slots after BRMS1 Z (166), ahead of run speed at
     * 172.
     */
    static final int FRMS_OFFSET = 170;
    static final int BRMS2_Z_OFFSET = 168;
    static final int KURTOSIS_X_OFFSET = 180;
    static final int KURTOSIS_Y_OFFSET = 182;
    static final int KURTOSIS_Z_OFFSET = 184;
    static final int OFFSET_X_OFFSET = 186;
    static final int OFFSET_Y_OFFSET = 188;
    static final int OFFSET_Z_OFFSET = 190;
    static final int OFFSET_FLUX_OFFSET = 192;
    static final int LAST_ALARM_CHECK_VRMS_X_OFFSET = 194;
    static final int LAST_ALARM_CHECK_VRMS_Y_OFFSET = 196;
    static final int LAST_ALARM_CHECK_VRMS_Z_OFFSET = 198;
    static final int LAST_ALARM_CHECK_GRMS_X_OFFSET = 200;
    static final int LAST_ALARM_CHECK_GRMS_Y_OFFSET = 202;
    static final int LAST_ALARM_CHECK_GRMS_Z_OFFSET = 204;
    static final int BATTERY_VOLTAGE_OFFSET = 206;
    static final int INTERNAL_TIMESTAMP_OFFSET = 208;
    /**
     * The six MAC bytes occupy 212 to 217, leaving 218 and 219 for RESERVED_ADMIN_OFFSET at the
     * end of the 220-byte record.
     */
    static final int MAC_ADDRESS_OFFSET = 212;
    /**
     * Also marks the start of the trend record that getLastTrendRecord copies out of this record.
     */
    static final int LAST_TREND_TIMESTAMP_OFFSET = 144;
    static final int THRES_VIB_X_HIGH_OFFSET = 18;
    static final int THRES_VIB_Y_HIGH_OFFSET = 20;
    static final int THRES_VIB_Z_HIGH_OFFSET = 22;
    static final int THRES_VIB_X_LOW_OFFSET = 24;
    static final int THRES_VIB_Y_LOW_OFFSET = 26;
    static final int THRES_VIB_Z_LOW_OFFSET = 28;

    static final int VIBE_ALARM_CHECK_THRESHOLD_X_OFFSET = 30;
    static final int VIBE_ALARM_CHECK_THRESHOLD_Y_OFFSET = 32;
    static final int VIBE_ALARM_CHECK_THRESHOLD_Z_OFFSET = 34;
    static final int RUNNING_THRESHOLD_OFFSET = 36;
    static final int RUN_MIN_OFFSET = 38;
    static final int START_BAND1_OFFSET = 40;
    static final int STOP_BAND1_OFFSET = 42;
    static final int BAND_1_THRESHOLD_OFFSET = 44;
    static final int START_BAND2_OFFSET = 46;
    static final int STOP_BAND2_OFFSET = 48;
    static final int BAND_2_THRESHOLD_OFFSET = 50;
    static final int TEMPERATURE_OFFSET_OFFSET = 52;
    static final int NOTIFICATION_PACKET_SIZE_OFFSET = 54;
    static final int BASELINE_SUM_X_OFFSET = 84;
    static final int BASELINE_SUM_Y_OFFSET = 88;
    static final int BASELINE_SUM_Z_OFFSET = 92;
    static final int BASELINE_POINTS_COUNT_OFFSET = 100;
    static final int BASELINE_SUM_TIME_OFFSET = 96;
    /**
     * The tag runs from here up to byte 111, where FFT_OPTIONS_OFFSET begins; getTag uses 111 as
     * its literal end.
     */
    static final int TAG_NAME_OFFSET = 102;
    static final int SMART_TREND_TIMESTAMP_OFFSET = 136;
    static final int LAST_ALARM_FFT_TIMESTAMP_OFFSET = 140;
    static final int TEMPERATURE_OFFSET = 148;
    static final int FFT_OPTIONS_OFFSET = 111;
    static final int RUNSPEED_BANDWIDTH_OFFSET = 114;
    static final int RESERVED_OFFSET = 115;
    static final int MODE_OFFSET = 117;
    static final int DEV_TYPE_OFFSET = 118;
    static final int HARDWARE_SOFTWARE_REV_OFFSET = 119;
    static final int FFTS_OFFSET = 120;
    static final int RUNSPEED_COUNT_OFFSET = 124;
    static final int TREND_ADDRESS_OFFSET = 126;
    static final int TREND_CYCLE_OFFSET = 128;
    static final int FFT_ADDRESS_OFFSET = 130;
    static final int FFT_CYCLE_OFFSET = 132;
    static final int CONNECTIONS_OFFSET = 134;
    static final int RESERVED_ADMIN_OFFSET = 218;

    /**
     * Expects non-null data. Arrays.copyOfRange pads with zeros when data is shorter than 220
     * bytes, so a short array still yields a full-length record instead of an exception.
     */
    public static ITTiAlert3SystemStructure recordWithData(byte[] data, ITTiAlert3AdvertisingPacketInterface packetInterface, Date currentDate) {
        ITTiAlert3SystemStructure packet = new ITTiAlert3SystemStructure();

        // record data
        packet.setRecordData(Arrays.copyOfRange(data, 0, getSystemStructureDataLength()));

        // packet interface
        packet.setPacketInterface(packetInterface);

        // current timestamp
        packet.setCurrentDate(currentDate);

        // rssi and other values if included
        if (data.length > getSystemStructureDataLength()) {
            // rssi
            int rssiStartIndex = getSystemStructureDataLength();
            // The trailer starts right after the record: for a 240-byte input, the RSSI is taken
            // from byte 220 onward, and copyOfRange zero-pads if fewer bytes remain.
            // packetInterface must be non-null on this path because the RSSI is stored in it.
            byte[] rssiData = Arrays.copyOfRange(data, rssiStartIndex, rssiStartIndex + ParserHelper.signedInt32Size());
            // Parsed little-endian, then narrowed to int for setRssi.
            long rssi = ParserHelper.parseLittleEndian32BitInt(rssiData);
            packetInterface.setRssi((int) rssi);
        }

        return packet;
    }

    // Static Methods

    public static boolean areSystemStructureDataValid(byte[] data) {
        // The inherited check runs first and short-circuits, so the length comparison runs only on
        // data it accepts. A 240-byte array with an RSSI trailer is rejected.
        return ITTiAlert3MiniSystemStructure.areDataValid(data) && (data.length == getSystemStructureDataLength());
    }

    // Instance Methods

    public byte[] getRecordAndExtraInfoData() {
        // Reads the RSSI from the packet interface, so the interface must be set. A null RSSI
        // means only the bare record is returned.
        Integer rssiValue = this.getPacketInterface().getRssi();

        byte[] completeData;
        if (rssiValue == null) {
            // Returns whatever getRecordData gives, without the extra block.
            completeData = this.getRecordData();  // rssi value not available so return only record data
        }
        else {
            // Example: a 220-byte record with RSSI -60 gives a 240-byte array. Bytes 0 to 219 hold
            // the record, the encoded -60 starts at byte 220, and zeros follow the encoded bytes.
            byte[] rssiData = new byte[getExtraInfoDataLength()];

            // rssi
            byte[] encodedRssiValue = ParserHelper.encodeLittleEndian32Bit(rssiValue);
            System.arraycopy(encodedRssiValue, 0, rssiData, 0, encodedRssiValue.length);

            // perform concatenation for complete data
            completeData = new byte[getSystemStructureDataLength() + getExtraInfoDataLength()];

            // The record goes first and the block follows at the record's length. This places the
            // RSSI at offset 220, the position recordWithData reads it back from.
            System.arraycopy(this.getRecordData(), 0, completeData, 0, this.getRecordData().length);

            System.arraycopy(rssiData, 0, completeData, this.getRecordData().length, rssiData.length);
        }

        return completeData;
    }

    // Settings

    static final List<Integer> allowedNotificationPacketSizes = new ArrayList<>();

    static {
        // Kept in descending order. getProposedNotificationPacketSizeForMTU takes the first entry
        // below the MTU, so the order decides the result.
        allowedNotificationPacketSizes.add(450);
        allowedNotificationPacketSizes.add(180);
        allowedNotificationPacketSizes.add(20);
    }

    /**
     * Returns the largest allowed size strictly smaller than mtu, otherwise the last and smallest
     * entry. mtu 500 gives 450, and mtu 450 gives 180 because equality does not pass. mtu 100
     * gives 20, and mtu 20 or lower also gives 20 through the fallback.
     */
    public int getProposedNotificationPacketSizeForMTU(int mtu) {
        // Preset to the smallest entry, so an MTU no larger than any allowed size still gets a
        // value.
        int proposedNotificationPacketSize = allowedNotificationPacketSizes.get(allowedNotificationPacketSizes.size() - 1);
        for (int allowedNotificationPacketSize : allowedNotificationPacketSizes) {
            if (mtu > allowedNotificationPacketSize) {
                proposedNotificationPacketSize = allowedNotificationPacketSize;
                break;
            }
        }
        return proposedNotificationPacketSize;
    }

    static final List<Integer> allowedNotificationPacketSizesForAccelerationStream = new ArrayList<>();

    static {
        // Descending powers of two from 512 to 16; the selection loop below depends on this order.
        allowedNotificationPacketSizesForAccelerationStream.add(512);
        allowedNotificationPacketSizesForAccelerationStream.add(256);
        allowedNotificationPacketSizesForAccelerationStream.add(128);
        allowedNotificationPacketSizesForAccelerationStream.add(64);
        allowedNotificationPacketSizesForAccelerationStream.add(32);
        allowedNotificationPacketSizesForAccelerationStream.add(16);
    }

    /**
     * Uses the same strict rule as the notification sizes: mtu 300 gives 256, mtu 256 gives 128,
     * and mtu 10 falls back to 16.
     */
    public int getProposedNotificationPacketSizeForAccelerationStreamForMTU(int mtu) {
        int proposedNotificationPacketSize = allowedNotificationPacketSizesForAccelerationStream.get(allowedNotificationPacketSizesForAccelerationStream.size() - 1);
        for (int allowedNotificationPacketSize : allowedNotificationPacketSizesForAccelerationStream) {
            if (mtu > allowedNotificationPacketSize) {
                proposedNotificationPacketSize = allowedNotificationPacketSize;
                break;
            }
        }
        return proposedNotificationPacketSize;
    }

    // get
    public ITTiAlert3Settings getSettings() {
        // Decodes the settings word once and caches it. Code that changes the record's settings
        // bytes must call clearSettings before reading again, or it gets the old decoding.
        if (this.settings == null) {
            // getSettingsRawValue returns a Long, which is unboxed here.
            long rawValue = this.getSettingsRawValue();
            this.settings = new ITTiAlert3Settings(rawValue);
        }
        return this.settings;
    }
    // clear
    void clearSettings() {
        this.settings = null;
    }


    /**
     * Caches the decoded FFT option byte. getLowFftOption, getHighFftOption and getFluxFftOption
     * all go through this cache.
     */
    public ITTiAlert3FFTOptionSettings getFftOptionSettings() {
        if (this.fftOptionSettings == null) {
            short rawValue = this.getFFTOptionSettingsRawValue();
            this.fftOptionSettings = new ITTiAlert3FFTOptionSettings(rawValue);
        }
        return this.fftOptionSettings;
    }

    public ITTFFTOption getLowFftOption() {
        return this.getFftOptionSettings().getLowFftOption();
    }

    public ITTFFTOption getHighFftOption() {
        return this.getFftOptionSettings().getHighFftOption();
    }

    public ITTFFTOption getFluxFftOption() {
        return this.getFftOptionSettings().getFluxFftOption();
    }

    // clear
    void clearFftOptionSettings() {
        this.fftOptionSettings = null;
    }

    /**
     * Not cached: reads the signed 16-bit temperature at byte 148 on each call and scales it.
     * Unlike getThresTempHigh and getThresTempLow, it has no sentinel check.
     */
    public Double getTemperature() {
        int offset = TEMPERATURE_OFFSET;
        int rawValue = this.getSignedInt16ValueWithOffset(offset);
        Double temperatureValue = this.unitsManager().scaleiAlert3Temperature((double) rawValue);
        return temperatureValue;
    }

    /**
     * Creates a new UnitsManager on each call, bound to the current packet interface. Scaling
     * therefore follows whatever interface is set at call time, and no scaling state is shared
     * between getters.
     */
    UnitsManager unitsManager() {
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacketInterface(this.getPacketInterface());
        return unitsManager;
    }

    /**
     * Reads and scales all three axes on the first call, then serves the cached triple.
     */
    public ITTAxialValues getVibration() {
        if (this.vibration == null) {
            Double x = this.getVibrationX();
            Double y = this.getVibrationY();
            Double z = this.getVibrationZ();
            this.vibration = new ITTAxialValues(x, y, z);
        }
        return this.vibration;
    }

    private Double getVibrationX() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(VIBRATION_X_OFFSET);
        // Raw counts are unsigned 16-bit and scaled as RMS with the range option reported by
        // getM4Status(). The same raw count can therefore yield different values under different
        // range options.
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getVibrationY() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(VIBRATION_Y_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getVibrationZ() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(VIBRATION_Z_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    public ITTAxialValues getGrms() {
        if (this.grms == null) {
            Double x = this.getGrmsX();
            Double y = this.getGrmsY();
            Double z = this.getGrmsZ();
            this.grms = new ITTAxialValues(x, y, z);
        }
        return this.grms;
    }

    /**
     * The GRMS axes use the same RMS scaling and range option as the vibration axes.
     */
    private Double getGrmsX() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(GRMS_X_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getGrmsY() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(GRMS_Y_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getGrmsZ() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(GRMS_Z_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    public ITTAxialValues getBrms1() {
        if (this.brms1 == null) {
            Double x = this.getBrms1X();
            Double y = this.getBrms1Y();
            Double z = this.getBrms1Z();
            this.brms1 = new ITTAxialValues(x, y, z);
        }
        return this.brms1;
    }

    private Double getBrms1X() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(BRMS1_X_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getBrms1Y() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(BRMS1_Y_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getBrms1Z() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(BRMS1_Z_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * The record stores only the Z axis, so X and Y are null in the returned triple.
     */
    public ITTAxialValues getBrms2() {
        if (this.brms2 == null) {
            Double x = null;
            Double y = null;
            Double z = this.getBrms2Z();
            this.brms2 = new ITTAxialValues(x, y, z);
        }
        return this.brms2;
    }

    private Double getBrms2Z() {
        int rawValue = this.getUnsignedInt16ValueWithOffset(BRMS2_Z_OFFSET);
        // Unlike the BRMS1 axes, BRMS2 Z is scaled with scaleiAlert3G rather than scaleiAlert3RMS.
        return this.unitsManager().scaleiAlert3G((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    public Double getFrms() {
        // Returns null without touching the cache when the packet interface reports a sensor
        // without flux. getFrmsUnavailabilityStatus is the way to tell which cause applies.
        if (this.isFrmsUnavailableDueToFluxSensorUnavailable() == true) {
            return null;
        }

        if (this.frms == null) {
            UnitsManager unitsManager = this.unitsManager();
            double rawFrms = this.getRawFrms();
            // The unsigned 16-bit raw value is compared exactly against 65534 and 65535. Raw 65534
            // yields null, while raw 1200 is scaled and cached.
            if ((rawFrms == 65534.0) || (rawFrms == 65535.0)) {
                // raw value marks a saturated or disabled flux sensor
                this.frms = null;
            }
            else {
                this.frms = unitsManager.scaleiAlert3FluxRms((double) rawFrms);
            }
        }
        return this.frms;
    }

    private int getRawFrms() {
        return this.getUnsignedInt16ValueWithOffset(FRMS_OFFSET);
    }

    /**
     * Depends only on the packet interface, not on the record bytes.
     */
    public Boolean isFrmsUnavailableDueToFluxSensorUnavailable() {
        return this.packetInterface.isIAlert3WithoutFlux();
    }

    /**
     * True only for raw 65534, whether or not the packet interface reports flux.
     */
    public Boolean isFrmsUnavailableDueToFluxSensorSaturated() {
        double rawFrms = this.getRawFrms();
        Boolean isFluxSensorSaturated = (rawFrms == 65534.0);
        return isFluxSensorSaturated;
    }

    public Boolean isFrmsUnavailableDueToFluxSensorDisabled() {
        double rawFrms = this.getRawFrms();
        Boolean isFluxSensorDisabled = (rawFrms == 65535.0);
        return isFluxSensorDisabled;
    }

    /**
     * Checks the causes in a fixed order: flux-less sensor, then raw 65534, then raw 65535. It
     * returns null when none of the cases that make getFrms return null applies.
     */
    public String getFrmsUnavailabilityStatus() {
        if (this.isFrmsUnavailableDueToFluxSensorUnavailable() == true) {
            return "STATUS_FLUX_SENSOR_UNAVAILABLE";
        } else if (this.isFrmsUnavailableDueToFluxSensorSaturated() == true) {
            return "STATUS_FLUX_SENSOR_SATURATED";
        } else if (this.isFrmsUnavailableDueToFluxSensorDisabled() == true) {
            return "STATUS_FLUX_SENSOR_DISABLED";
        } else {
            return null;
        }
    }

    private int getRunSpeedInsufficientSignalLevel() {
        // both resolutions currently share the same level
        int insufficientSignalLevel = this.isSetToHighResolutionRunSpeed() ? HIGH_RUNSPEED_RESOLUTION_INSUFFICIENT_SIGNAL_LEVEL : LOW_RUNSPEED_RESOLUTION_INSUFFICIENT_SIGNAL_LEVEL;
        return insufficientSignalLevel;
    }

    /**
     * Returns null in three cases, checked in order: no flux sensor, reserved raw value 65534 or
     * 65535, or a reading at or below the insufficient-signal level. Raw 100 gives null and raw
     * 1450 gives 1450. The result is not cached, so the record is re-read on each call.
     */
    public Integer getRunSpeedInRPM() {
        if (this.isRunSpeedUnavailableDueToFluxSensorUnavailable() == true) {
            return null;
        }

        long rawRunSpeedInRPM = this.getRawRunSpeedInRPM();
        // The long raw value is promoted to double for the comparison, which is exact for 16-bit
        // values.
        if ((rawRunSpeedInRPM == 65534.0) || (rawRunSpeedInRPM == 65535.0)) {
            // reserved raw values carry no reading
            return null;
        }
        // The cast keeps the full value because it came from an unsigned 16-bit read.
        int runSpeedInRPM = (int) rawRunSpeedInRPM;
        if (runSpeedInRPM <= this.getRunSpeedInsufficientSignalLevel()) {
            // insufficient signal for valid run speed so treat as unavailable
            return null;
        }
        return runSpeedInRPM;
    }

    private long getRawRunSpeedInRPM() {
        return this.getUnsignedInt16ValueWithOffset(RUNSPEED_OFFSET);
    }

    /**
     * Uses the same flux check as getFrms.
     */
    public Boolean isRunSpeedUnavailableDueToFluxSensorUnavailable() {
        return this.packetInterface.isIAlert3WithoutFlux();
    }

    /**
     * Compares the raw value alone, with no flux or reserved-value checks. The reserved values
     * 65534 and 65535 are above the level, so they report false here.
     */
    public Boolean isRunSpeedUnavailableDueToSensorInSufficientSignal() {
        long rawRunSpeedInRPM = this.getRawRunSpeedInRPM();
        Boolean isUnavailableDueToInsufficientSignalLevel = (rawRunSpeedInRPM <= this.getRunSpeedInsufficientSignalLevel());
        return isUnavailableDueToInsufficientSignalLevel;
    }

    /**
     * Reports missing flux ahead of weak signal, and returns null when neither applies.
     */
    public String getRunSpeedUnavailabilityStatus() {
        if (this.isRunSpeedUnavailableDueToFluxSensorUnavailable() == true) {
            return "STATUS_RUNSPEED_FLUX_SENSOR_UNAVAILABLE";
        } else if (this.isRunSpeedUnavailableDueToSensorInSufficientSignal() == true) {
            return "STATUS_RUNSPEED_INSUFFICIENT_SIGNAL";
        } else {
            return null;
        }
    }

    /**
     * Mirrors getRunSpeedInRPM for the synch-speed slot at byte 174, using the run-speed
     * insufficient-signal level. Raw 80 gives null and raw 1800 gives 1800.
     */
    public Integer getSynchSpeedInRPM() {
        if (this.isSynchSpeedUnavailableDueToFluxSensorUnavailable() == true) {
            return null;
        }

        long rawSynchSpeedInRPM = this.getRawSynchSpeedInRPM();
        if ((rawSynchSpeedInRPM == 65534.0) || (rawSynchSpeedInRPM == 65535.0)) {
            // reserved raw values carry no reading
            return null;
        }
        int synchSpeedInRPM = (int) rawSynchSpeedInRPM;
        if (synchSpeedInRPM <= this.getRunSpeedInsufficientSignalLevel()) {
            // insufficient signal so treat synch speed as unavailable
            return null;
        }
        return synchSpeedInRPM;
    }

    private long getRawSynchSpeedInRPM() {
        return this.getUnsignedInt16ValueWithOffset(SYNCH_SPEED_OFFSET);
    }

    public Boolean isSynchSpeedUnavailableDueToFluxSensorUnavailable() {
        return this.packetInterface.isIAlert3WithoutFlux();
    }

    /**
     * Compares the raw value alone against the shared level, as for run speed.
     */
    public Boolean isSynchSpeedUnavailableDueToSensorInSufficientSignal() {
        long rawSynchSpeedInRPM = this.getRawSynchSpeedInRPM();
        Boolean isUnavailableDueToInsufficientSignalLevel = (rawSynchSpeedInRPM <= this.getRunSpeedInsufficientSignalLevel());
        return isUnavailableDueToInsufficientSignalLevel;
    }

    public String getSynchSpeedUnavailabilityStatus() {
        if (this.isSynchSpeedUnavailableDueToFluxSensorUnavailable() == true) {
            return "STATUS_SYNCSPEED_FLUX_SENSOR_UNAVAILABLE";
        } else if (this.isSynchSpeedUnavailableDueToSensorInSufficientSignal() == true) {
            return "STATUS_SYNCSPEED_INSUFFICIENT_SIGNAL";
        } else {
            return null;
        }
    }

    /**
     * Both operands are raw-value checks. || stops once the run-speed check is true, so the
     * synch-speed slot is then not read.
     */
    public Boolean hasSensorInSufficientSignal() {
        Boolean hasSensorInSufficientSignal = this.isRunSpeedUnavailableDueToSensorInSufficientSignal() || this.isSynchSpeedUnavailableDueToSensorInSufficientSignal();
        return hasSensorInSufficientSignal;
    }

    /**
     * Cached triple of kurtosis values, read as unsigned 16-bit from 180, 182 and 184 and scaled
     * without a range option.
     */
    public ITTAxialValues getKurtosis() {
        if (this.kurtosis == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getKurtosisX();
            Double y = this.getKurtosisY();
            Double z = this.getKurtosisZ();
            this.kurtosis = new ITTAxialValues(x, y, z);
        }
        return this.kurtosis;
    }

    private Double getKurtosisX() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(KURTOSIS_X_OFFSET);
        return this.unitsManager().scaleiAlert3Kurtosis((double) rawValue);
    }

    private Double getKurtosisY() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(KURTOSIS_Y_OFFSET);
        return this.unitsManager().scaleiAlert3Kurtosis((double) rawValue);
    }

    private Double getKurtosisZ() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(KURTOSIS_Z_OFFSET);
        return this.unitsManager().scaleiAlert3Kurtosis((double) rawValue);
    }

    /**
     * The offsets are read as signed 16-bit, so negative raw values such as -250 reach
     * scaleiAlert3Acceleration as negative doubles.
     */
    public ITTAxialValues getAxialOffset() {
        if (this.axialOffset == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getOffsetX();
            Double y = this.getOffsetY();
            Double z = this.getOffsetZ();
            this.axialOffset = new ITTAxialValues(x, y, z);
        }
        return this.axialOffset;
    }

    private Double getOffsetX() {
        long rawOffsetX = this.getSignedInt16ValueWithOffset(OFFSET_X_OFFSET);
        return this.unitsManager().scaleiAlert3Acceleration((double) rawOffsetX);
    }

    private Double getOffsetY() {
        long rawOffsetY = this.getSignedInt16ValueWithOffset(OFFSET_Y_OFFSET);
        return this.unitsManager().scaleiAlert3Acceleration((double) rawOffsetY);
    }

    private Double getOffsetZ() {
        long rawOffsetZ = this.getSignedInt16ValueWithOffset(OFFSET_Z_OFFSET);
        return this.unitsManager().scaleiAlert3Acceleration((double) rawOffsetZ);
    }

    /**
     * The flux offset is signed and not cached.
     */
    public Double getOffsetFlux() {
        long rawOffsetFlux = this.getSignedInt16ValueWithOffset(OFFSET_FLUX_OFFSET);
        return this.unitsManager().scaleiAlert3FluxOffset((double) rawOffsetFlux);
    }

    /**
     * Reads the unsigned 16-bit value at 206 and scales it on every call.
     * getBatteryBarsFrom1To4UsingVoltage feeds it into the voltage-based bars.
     */
    public Double getBatteryVoltage() {
        long rawBatteryVoltage = this.getUnsignedInt16ValueWithOffset(BATTERY_VOLTAGE_OFFSET);
        return this.unitsManager().scaleiAlert3BatteryVoltage((double) rawBatteryVoltage);
    }

    /**
     * Cached device clock reading. getDate subtracts other timestamps from it to find how long ago
     * they were.
     */
    public long getiAlertTimestamp() {
        if (this.iAlertTimestamp == null) {
            this.iAlertTimestamp = this.getUnsignedInt32ValueWithOffset(INTERNAL_TIMESTAMP_OFFSET);
        }
        return this.iAlertTimestamp;
    }

    public String getMacAddress() {
        // Takes six unsigned 8-bit fields from byte 212 and prints each byte as two uppercase hex
        // digits, with no separators, in stored order. Bytes 00 1A 7D DA 71 13 give
        // "001A7DDA7113". %02X prints a negative byte in its unsigned form, so 0xDA shows as "DA".
        byte[] macAddressBytes = Arrays.copyOfRange(this.recordData,  MAC_ADDRESS_OFFSET, MAC_ADDRESS_OFFSET + (6 * ParserHelper.unsignedInt8Size()));
        StringBuilder macAddress = new StringBuilder(macAddressBytes.length * 2);
        for (byte macAddressByte : macAddressBytes)
            macAddress.append(String.format("%02X", macAddressByte));
        return macAddress.toString();
    }

    /**
     * Cached triple of the VRMS values at 194 to 198, scaled as RMS like the vibration axes.
     */
    public ITTAxialValues getAxialLastAlarmCheckVRMS() {
        if (this.axialLastAlarmCheckVRMS == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getLastAlarmCheckVRMSX();
            Double y = this.getLastAlarmCheckVRMSY();
            Double z = this.getLastAlarmCheckVRMSZ();
            this.axialLastAlarmCheckVRMS = new ITTAxialValues(x, y, z);
        }
        return this.axialLastAlarmCheckVRMS;
    }

    private Double getLastAlarmCheckVRMSX() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(LAST_ALARM_CHECK_VRMS_X_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getLastAlarmCheckVRMSY() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(LAST_ALARM_CHECK_VRMS_Y_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getLastAlarmCheckVRMSZ() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(LAST_ALARM_CHECK_VRMS_Z_OFFSET);
        return this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * The GRMS values at 200 to 204 are scaled with scaleiAlert3G, unlike the live GRMS axes,
     * which use scaleiAlert3RMS.
     */
    public ITTAxialValues getAxialLastAlarmCheckGRMS() {
        if (this.axialLastAlarmCheckGRMS == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getLastAlarmCheckGRMSX();
            Double y = this.getLastAlarmCheckGRMSY();
            Double z = this.getLastAlarmCheckGRMSZ();
            this.axialLastAlarmCheckGRMS = new ITTAxialValues(x, y, z);
        }
        return this.axialLastAlarmCheckGRMS;
    }

    private Double getLastAlarmCheckGRMSX() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(LAST_ALARM_CHECK_GRMS_X_OFFSET);
        return this.unitsManager().scaleiAlert3G((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getLastAlarmCheckGRMSY() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(LAST_ALARM_CHECK_GRMS_Y_OFFSET);
        return this.unitsManager().scaleiAlert3G((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    private Double getLastAlarmCheckGRMSZ() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(LAST_ALARM_CHECK_GRMS_Z_OFFSET);
        return this.unitsManager().scaleiAlert3G((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * Reads a 32-bit unsigned count, scales it through scaleiAlert3TimeInterval and treats the
     * result as minutes. A scaled 2.5 becomes 150.0 seconds. Not cached.
     */
    public Double getRunTimeInSeconds() {
        long rawMinutes = this.getUnsignedInt32ValueWithOffset(RUN_TIME_IN_SECONDS_OFFSET);
        double runMinutes = this.unitsManager().scaleiAlert3TimeInterval((double) rawMinutes);
        double runSeconds = runMinutes * 60.0;
        return runSeconds;
    }

    /**
     * Applies the same minutes-to-seconds conversion to the alarm-time slot at byte 80.
     */
    public Double getAlarmTimeInSeconds() {
        long rawMinutes = this.getUnsignedInt32ValueWithOffset(ALARM_TIME_IN_SECONDS_OFFSET);
        double alarmMinutes = this.unitsManager().scaleiAlert3TimeInterval((double) rawMinutes);
        double alarmSeconds = alarmMinutes * 60.0;
        return alarmSeconds;
    }

    /**
     * The raw device timestamp, cached; getLastAlarmTimestampDate gives its Date form.
     */
    public Long getLastAlarmTimestamp() {
        if (this.lastAlarmTimestamp == null) {
            this.lastAlarmTimestamp = this.getUnsignedInt32ValueWithOffset(LAST_ALARM_TIMESTAMP_OFFSET);
        }
        return this.lastAlarmTimestamp;
    }

    /**
     * Converts through getUnixDate, which needs the packet interface and, on revision 8 or lower,
     * a non-null current date. The result is cached and is not recomputed if currentDate changes
     * later.
     */
    public Date getLastAlarmTimestampDate() {
        if (this.lastAlarmTimestampDate == null) {
            this.lastAlarmTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getLastAlarmTimestamp());
        }
        return this.lastAlarmTimestampDate;
    }

    public Long getLastParamTimestamp() {
        if (this.lastParamTimestamp == null) {
            this.lastParamTimestamp = this.getUnsignedInt32ValueWithOffset(LAST_PARAM_TIMESTAMP_OFFSET);
        }
        return this.lastParamTimestamp;
    }

    public Date getLastParamTimestampDate() {
        if (this.lastParamTimestampDate == null) {
            this.lastParamTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getLastParamTimestamp());
        }
        return this.lastParamTimestampDate;
    }

    /**
     * Stored like the other timestamps. getUnixTimestampDate still applies the revision-based
     * conversion instead of reading it directly as Unix time.
     */
    public Long getUnixTimestamp() {
        if (this.unixTimestamp == null) {
            this.unixTimestamp = this.getUnsignedInt32ValueWithOffset(UNIX_TIMESTAMP_OFFSET);
        }
        return this.unixTimestamp;
    }

    public Date getUnixTimestampDate() {
        if (this.unixTimestampDate == null) {
            this.unixTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getUnixTimestamp());
        }
        return this.unixTimestampDate;
    }

    public Long getSyncTimestamp() {
        if (this.syncTimestamp == null) {
            this.syncTimestamp = this.getUnsignedInt32ValueWithOffset(SYNC_TIMESTAMP_OFFSET);
        }
        return this.syncTimestamp;
    }

    public Date getSyncTimestampDate() {
        if (this.syncTimestampDate == null) {
            // The sync timestamp is converted like the other timestamps, according to the
            // hardware/software revision.
            this.syncTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getSyncTimestamp());
        }
        return this.syncTimestampDate;
    }

    /**
     * Exposed only as a raw value; no Date conversion is provided for the smart trend timestamp.
     */
    public Long getSmartTrendTimestamp() {
        if (this.smartTrendTimestamp == null) {
            this.smartTrendTimestamp = this.getUnsignedInt32ValueWithOffset(SMART_TREND_TIMESTAMP_OFFSET);
        }
        return this.smartTrendTimestamp;
    }

    public Long getLastAlarmFFTTimestamp() {
        if (this.lastAlarmFFTTimestamp == null) {
            this.lastAlarmFFTTimestamp = this.getUnsignedInt32ValueWithOffset(LAST_ALARM_FFT_TIMESTAMP_OFFSET);
        }
        return this.lastAlarmFFTTimestamp;
    }

    public Date getLastAlarmFFTTimestampDate() {
        if (this.lastAlarmFFTTimestampDate == null) {
            this.lastAlarmFFTTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getLastAlarmFFTTimestamp());
        }
        return this.lastAlarmFFTTimestampDate;
    }

    public Long getLastTrendTimestamp() {
        if (this.lastTrendTimestamp == null) {
            this.lastTrendTimestamp = this.getUnsignedInt32ValueWithOffset(LAST_TREND_TIMESTAMP_OFFSET);
        }
        return this.lastTrendTimestamp;
    }

    public Date getLastTrendTimestampDate() {
        if (this.lastTrendTimestampDate == null) {
            this.lastTrendTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getLastTrendTimestamp());
        }
        return this.lastTrendTimestampDate;
    }

    /**
     * Read from RUN_SET_SPEED_TIMESTAMP_OFFSET (176), the slot after run speed and synch speed.
     */
    public Long getSpeedTimestamp() {
        if (this.speedTimestamp == null) {
            this.speedTimestamp = this.getUnsignedInt32ValueWithOffset(RUN_SET_SPEED_TIMESTAMP_OFFSET);
        }
        return this.speedTimestamp;
    }

    public Date getSpeedTimestampDate() {
        if (this.speedTimestampDate == null) {
            this.speedTimestampDate = this.getUnixDate(this.getiAlertTimestamp(), this.getCurrentDate(), this.getSpeedTimestamp());
        }
        return this.speedTimestampDate;
    }

    /**
     * On revision 8 or lower, timestamps are device clock counts that getDate converts relative to
     * currentDate. On higher revisions the value is taken as Unix seconds and multiplied by 1000,
     * so raw 1,000,000 becomes 1,000,000,000 ms after the epoch. The revision comes from the
     * packet interface, not from the record's own revision byte at 119.
     */
    private Date getUnixDate(long iAlertTimestamp, Date currentDate, long timestamp) {
        if (this.packetInterface.getHardwareSoftwareRevision() <= 8) {
            return this.getDate(iAlertTimestamp, currentDate, timestamp);
        }
        // 1000L forces long arithmetic, so large 32-bit values do not overflow int.
        return new Date(timestamp * 1000L);
    }

    private Date getDate(long iAlertTimestamp, Date currentDate, long timestamp) {
        // Working on a clone keeps the shared currentDate, which every date getter passes in, from
        // being shifted.
        Date clonedCurrentDate = (Date) currentDate.clone();
        // Example: device clock 5000, event 4400 and 60 seconds per tick give (5000 - 4400) × 60 ×
        // 1000 = 36,000,000 ms, ten hours before currentDate. An event later than the device clock
        // gives a negative difference and a date after currentDate.
        clonedCurrentDate.setTime(clonedCurrentDate.getTime() - ((iAlertTimestamp - timestamp) * this.packetInterface.secondsPerTimestamp() * 1000L));

        return clonedCurrentDate;
    }

    /**
     * For non-OHS sensors the trend record is copied from byte 144 of this record, and
     * ohsSystemStructure is not read, so it may be null there. For OHS sensors the buffer has
     * ITTiAlert3OHSTrendRecord.recordLength() bytes, built from this record and the OHS system
     * structure. The combined bytes are still parsed by ITTiAlert3TrendRecord.recordWithData.
     */
    public ITTiAlert3TrendRecord getLastTrendRecord(ITTiAlert3OHSSystemStructure ohsSystemStructure, long trendCycle, Date firstTrendDate) {
        if (!this.packetInterface.isIAlert3OHS()) {
            int offset = LAST_TREND_TIMESTAMP_OFFSET;
            byte[] data = Arrays.copyOfRange(recordData, offset, offset + ITTiAlert3TrendRecord.recordLength());
            return ITTiAlert3TrendRecord.recordWithData(data, trendCycle, firstTrendDate, this.packetInterface);
        } else {
            byte []trendData = new byte[ITTiAlert3OHSTrendRecord.recordLength()];

            int firstTrendOffset = LAST_TREND_TIMESTAMP_OFFSET;
            // These bytes fill the front of the OHS buffer. If an OHS trend record is M bytes and
            // a plain one N, the remaining M - N bytes are copied from OHS record bytes 17 onward
            // into position N.
            byte[] firstTrendData = Arrays.copyOfRange(recordData, firstTrendOffset, firstTrendOffset + ITTiAlert3TrendRecord.recordLength());
            System.arraycopy(firstTrendData, 0, trendData, 0, firstTrendData.length);

            // remaining OHS trend bytes come from the OHS system structure
            int secondTrendOffset = 17;
            byte[] secondTrendData = Arrays.copyOfRange(ohsSystemStructure.getRecordData(), secondTrendOffset, secondTrendOffset + ITTiAlert3OHSTrendRecord.recordLength() - ITTiAlert3TrendRecord.recordLength());
            System.arraycopy(secondTrendData, 0, trendData, firstTrendData.length, secondTrendData.length);

            return ITTiAlert3TrendRecord.recordWithData(trendData, trendCycle, firstTrendDate, this.packetInterface);
        }
    }

    /**
     * Reads a 16-bit raw value, scales it as minutes and returns seconds.
     * getEstimatedBatteryLifeInDays divides it back into minutes.
     */
    public Double getAlarmWakeUpRateInSeconds() {
        int offset = ALARM_WAKE_UP_RATE_IN_SECONDS_OFFSET;
        long rawValue = this.getUnsignedInt16ValueWithOffset(offset);
        double minutes = this.unitsManager().scaleiAlert3TimeInterval((double) rawValue);
        double seconds = minutes * 60.0;

        return seconds;
    }

    /**
     * Applies the same conversion to the acquisition rate at byte 12.
     */
    public Double getAcquisitionRateInSeconds() {
        int offset = ACQUISITION_RATE_IN_SECONDS_OFFSET;
        long rawValue = this.getUnsignedInt16ValueWithOffset(offset);
        double minutes = this.unitsManager().scaleiAlert3TimeInterval((double) rawValue);
        double seconds = minutes * 60.0;

        return seconds;
    }

    /**
     * Reads a signed 16-bit value. A raw value not below ParserHelper.get2ByteSignedMaxValue()
     * gives null instead of a temperature, so callers must handle a missing threshold.
     */
    public Double getThresTempHigh() {
        int offset = THRES_TEMP_HIGH_OFFSET;
        long rawValue = this.getSignedInt16ValueWithOffset(offset);

        Double temperatureValue = null;
        if (rawValue < ParserHelper.get2ByteSignedMaxValue()) {
            temperatureValue = this.unitsManager().scaleiAlert3Temperature((double) rawValue);
        }
        return temperatureValue;
    }

    /**
     * Applies the same sentinel rule as getThresTempHigh at byte 16.
     */
    public Double getThresTempLow() {
        int offset = THRES_TEMP_LOW_OFFSET;
        long rawValue = this.getSignedInt16ValueWithOffset(offset);

        Double temperatureValue = null;
        if (rawValue < ParserHelper.get2ByteSignedMaxValue()) {
            temperatureValue = this.unitsManager().scaleiAlert3Temperature((double) rawValue);
        }
        return temperatureValue;
    }

    /**
     * Cached triple of the per-axis high thresholds. An axis whose raw value reaches
     * ParserHelper.get2ByteMaxValue() is null in the triple, while the other axes keep their
     * values.
     */
    public ITTAxialValues getThresVibHigh() {
        if (this.getThresVibHigh == null) {
            Double x = this.getThresVibXHigh();
            Double y = this.getThresVibYHigh();
            Double z = this.getThresVibZHigh();
            this.getThresVibHigh = new ITTAxialValues(x, y, z);
        }
        return this.getThresVibHigh;
    }

    private Double getThresVibXHigh() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(THRES_VIB_X_HIGH_OFFSET);
        Double thresVibXHighValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibXHighValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibXHighValue;
    }

    private Double getThresVibYHigh() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(THRES_VIB_Y_HIGH_OFFSET);
        Double thresVibYHighValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibYHighValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibYHighValue;
    }

    private Double getThresVibZHigh() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(THRES_VIB_Z_HIGH_OFFSET);
        Double thresVibZHighValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibZHighValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibZHighValue;
    }

    /**
     * Applies the same per-axis null rule to the low thresholds at 24 to 28.
     */
    public ITTAxialValues getThresVibLow() {
        if (this.thresVibLow == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getThresVibXLow();
            Double y = this.getThresVibYLow();
            Double z = this.getThresVibZLow();
            this.thresVibLow = new ITTAxialValues(x, y, z);
        }
        return this.thresVibLow;
    }

    private Double getThresVibXLow() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(THRES_VIB_X_LOW_OFFSET);
        Double thresVibXLowValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibXLowValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibXLowValue;
    }

    private Double getThresVibYLow() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(THRES_VIB_Y_LOW_OFFSET);
        Double thresVibYLowValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibYLowValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibYLowValue;
    }

    private Double getThresVibZLow() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(THRES_VIB_Z_LOW_OFFSET);
        Double thresVibZLowValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibZLowValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibZLowValue;
    }

    /**
     * Applies the same rule to the alarm-check thresholds at 30 to 34.
     */
    public ITTAxialValues getAxialVibeAlarmCheckThreshold() {
        if (this.axialVibeAlarmCheckThreshold == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getVibeAlarmCheckThresholdX();
            Double y = this.getVibeAlarmCheckThresholdY();
            Double z = this.getVibeAlarmCheckThresholdZ();
            this.axialVibeAlarmCheckThreshold = new ITTAxialValues(x, y, z);
        }
        return this.axialVibeAlarmCheckThreshold;
    }

    private Double getVibeAlarmCheckThresholdX() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(VIBE_ALARM_CHECK_THRESHOLD_X_OFFSET);
        Double thresVibXLowValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibXLowValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibXLowValue;
    }

    private Double getVibeAlarmCheckThresholdY() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(VIBE_ALARM_CHECK_THRESHOLD_Y_OFFSET);
        Double thresVibYLowValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibYLowValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibYLowValue;
    }

    private Double getVibeAlarmCheckThresholdZ() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(VIBE_ALARM_CHECK_THRESHOLD_Z_OFFSET);
        Double thresVibZLowValue = null;
        if (rawValue < ParserHelper.get2ByteMaxValue()) {
            thresVibZLowValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return thresVibZLowValue;
    }

    /**
     * Returned raw and unscaled; getRunningThresholdSensitivityPercentage gives the scaled form.
     */
    public Long getRunningThreshold() {
        return (long) this.getUnsignedInt16ValueWithOffset(RUNNING_THRESHOLD_OFFSET);
    }

    public Double getRunningThresholdSensitivityPercentage() {
        return this.unitsManager().scaleiAlert3RunningThreshold((double) this.getRunningThreshold());
    }

    /**
     * Scaled with scaleiAlert3G and the M4 range option, with no sentinel check.
     */
    public Double getRunMinInG() {
        long rawValue = this.getUnsignedInt16ValueWithOffset(RUN_MIN_OFFSET);
        return this.unitsManager().scaleiAlert3G((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
    }

    /**
     * The band start and stop values are returned raw, without scaling.
     */
    public Long getStartBand1() {
        return (long) this.getUnsignedInt16ValueWithOffset(START_BAND1_OFFSET);
    }

    public Long getStopBand1() {
        return (long) this.getUnsignedInt16ValueWithOffset(STOP_BAND1_OFFSET);
    }

    /**
     * Two kinds of raw value give null: anything at or above the unsigned 16-bit maximum from
     * ParserHelper, and a value equal to the signed maximum. All other values are scaled as RMS.
     */
    public Double getBand1ThresholdInIps() {
        Double band1ThresholdInIpsValue = null;
        long rawValue = this.getUnsignedInt16ValueWithOffset(BAND_1_THRESHOLD_OFFSET);
        if ((rawValue < ParserHelper.get2ByteMaxValue()) && (rawValue != ParserHelper.get2ByteSignedMaxValue())) {
            band1ThresholdInIpsValue = this.unitsManager().scaleiAlert3RMS((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return band1ThresholdInIpsValue;
    }

    public Long getStartBand2() {
        return (long) this.getUnsignedInt16ValueWithOffset(START_BAND2_OFFSET);
    }

    public Long getStopBand2() {
        return (long) this.getUnsignedInt16ValueWithOffset(STOP_BAND2_OFFSET);
    }

    /**
     * Uses the same two sentinels as band 1 but scales the value with scaleiAlert3G.
     */
    public Double getBand2ThresholdInG() {
        Double band2ThresholdInGValue = null;
        long rawValue = this.getUnsignedInt16ValueWithOffset(BAND_2_THRESHOLD_OFFSET);
        if ((rawValue < ParserHelper.get2ByteMaxValue()) && (rawValue != ParserHelper.get2ByteSignedMaxValue())) {
            band2ThresholdInGValue = this.unitsManager().scaleiAlert3G((double) rawValue, this.getM4Status().getDigitalAccelerometerRangeOption());
        }
        return band2ThresholdInGValue;
    }

    /**
     * Signed, and scaled with the same temperature scaling as getTemperature, with no sentinel
     * check.
     */
    public Double getTemperatureOffset() {
        long rawValue = this.getSignedInt16ValueWithOffset(TEMPERATURE_OFFSET_OFFSET);
        return this.unitsManager().scaleiAlert3Temperature((double) rawValue);
    }

    /**
     * The raw size as stored. The MTU proposal methods compute sizes without reading or writing
     * this value.
     */
    public int getNotificationPacketSize() {
        return this.getUnsignedInt16ValueWithOffset(NOTIFICATION_PACKET_SIZE_OFFSET);
    }

    /**
     * Read with the unsigned 32-bit reader and boxed; getSettings decodes it.
     */
    public Long getSettingsRawValue() {
        return this.getUnsignedInt32ValueWithOffset(SETTINGS_OFFSET);
    }

    /**
     * A single unsigned byte widened to short.
     */
    public Short getFFTOptionSettingsRawValue() {
        return (short) this.getUnsignedInt8ValueWithOffset(FFT_OPTIONS_OFFSET);
    }

    /**
     * Private. It feeds the counter-based bars and percentage and is exposed only through toMap.
     */
    private Long getBatteryCounter() {
        return (long) this.getUnsignedInt16ValueWithOffset(BATTERY_COUNTER_OFFSET);
    }

    public Short getRunspeedBandwidth() {
        short runSpeedBandwidth = (short) this.getUnsignedInt8ValueWithOffset(RUNSPEED_BANDWIDTH_OFFSET);
        return runSpeedBandwidth;
    }

    /**
     * The trend and FFT addresses and cycles are private and used only by toString and toMap.
     */
    private Long getTrendAddress() {
        return (long) this.getUnsignedInt16ValueWithOffset(TREND_ADDRESS_OFFSET);
    }

    private Long getTrendCycle() {
        return (long) this.getUnsignedInt16ValueWithOffset(TREND_CYCLE_OFFSET);
    }

    private Long getFftAddress() {
        return (long) this.getUnsignedInt16ValueWithOffset(FFT_ADDRESS_OFFSET);
    }

    private Long getFftCycle() {
        return (long) this.getUnsignedInt16ValueWithOffset(FFT_CYCLE_OFFSET);
    }

    /**
     * Cached triple of baseline sums, each an unsigned 32-bit value scaled by
     * scaleiAlert3BaseliningSum.
     */
    public ITTAxialValues getAxialBaselineSum() {
        if (this.axialBaselineSum == null) {
            UnitsManager unitsManager = this.unitsManager();
            Double x = this.getBaselineSumX();
            Double y = this.getBaselineSumY();
            Double z = this.getBaselineSumZ();
            this.axialBaselineSum = new ITTAxialValues(x, y, z);
        }
        return this.axialBaselineSum;
    }

    private Double getBaselineSumX() {
        long rawValue = this.getUnsignedInt32ValueWithOffset(BASELINE_SUM_X_OFFSET);
        return this.unitsManager().scaleiAlert3BaseliningSum((double) rawValue);
    }

    private Double getBaselineSumY() {
        long rawValue = this.getUnsignedInt32ValueWithOffset(BASELINE_SUM_Y_OFFSET);
        return this.unitsManager().scaleiAlert3BaseliningSum((double) rawValue);
    }

    private Double getBaselineSumZ() {
        long rawValue = this.getUnsignedInt32ValueWithOffset(BASELINE_SUM_Z_OFFSET);
        return this.unitsManager().scaleiAlert3BaseliningSum((double) rawValue);
    }

    public Integer getBaselineSumTimeInSeconds() {
        long rawMinutes = this.getUnsignedInt32ValueWithOffset(BASELINE_SUM_TIME_OFFSET);
        double minutes = this.unitsManager().scaleiAlert3TimeInterval((double) rawMinutes);
        // The int cast applies to minutes before the multiplication, so fractional minutes are
        // dropped first. 2.9 scaled minutes give 2 × 60 = 120 seconds, not 174.
        int seconds = (int) minutes * 60;
        return seconds;
    }

    public Long getBaselinePointsCount() {
        return (long) this.getUnsignedInt16ValueWithOffset(BASELINE_POINTS_COUNT_OFFSET);
    }

    /**
     * Cached wrapper around the mode byte at 117.
     */
    public ITTiAlert3Mode getMode() {
        if (this.mode == null) {
            int modeRaw = this.getUnsignedInt8ValueWithOffset(MODE_OFFSET);
            this.mode = new ITTiAlert3Mode(modeRaw);
        }
        return this.mode;
    }

    public int getDevType() {
        return this.getUnsignedInt8ValueWithOffset(DEV_TYPE_OFFSET);
    }

    public int getFFTs() {
        return this.getUnsignedInt16ValueWithOffset(FFTS_OFFSET);
    }

    public int getFluxFFTCount() {
        return this.getUnsignedInt16ValueWithOffset(MANUAL_FLUX_FFT_COUNT_OFFSET);
    }

    public int getRunSpeedCount() {
        return this.getUnsignedInt16ValueWithOffset(RUNSPEED_COUNT_OFFSET);
    }

    public int getConnections() {
        return this.getUnsignedInt16ValueWithOffset(CONNECTIONS_OFFSET);
    }

    /**
     * The record's own revision byte, used by the battery calculations. getUnixDate instead asks
     * the packet interface for its revision.
     */
    public int getHardwareSoftwareRev() {
        return this.getUnsignedInt8ValueWithOffset(HARDWARE_SOFTWARE_REV_OFFSET);
    }

    public String getTag() {
        int offset = TAG_NAME_OFFSET;
        // Copies the nine bytes from 102 to 110 and hands them to ITTStringUtils.decode6BitString.
        byte[] tagBytes = Arrays.copyOfRange(this.recordData, offset, 111);
        return ITTStringUtils.decode6BitString(tagBytes);
    }

    /**
     * Takes the lower of the voltage-based and counter-based bar counts, so 3 voltage bars and 2
     * counter bars give 2.
     */
    public Integer getBatteryBarsFrom1To4() {
        Integer batteryBarsFromVoltage = this.getBatteryBarsFrom1To4UsingVoltage();
        Integer batteryBarsFromBatteryCounter = this.getBatteryBarsFrom1To4UsingBatteryCounter();
        Integer batteryBars = Math.min(batteryBarsFromVoltage, batteryBarsFromBatteryCounter);
        return batteryBars;
    }

    /**
     * Returns the percentage derived from the voltage-based bars and the record's revision byte.
     */
    public Double getBatteryPercentageFrom0To100() {
        Integer batteryBarsFromVoltage = this.getBatteryBarsFrom1To4UsingVoltage();
        Double batteryPercentageFromVoltage = ITTiAlert3AdvertisingPacket.getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation(batteryBarsFromVoltage, this.getHardwareSoftwareRev());

        Long batteryCounter = this.getBatteryCounter();
        Double batteryPercentageFromBatteryCounter = getBatteryPercentageFrom0To100UsingBarsFromCounterCalculation(batteryCounter, this.getHardwareSoftwareRev());
        return batteryPercentageFromVoltage;
    }

    /**
     * Passes the battery voltage, the current temperature and the record's revision byte to
     * ITTiAlert3AdvertisingPacket's bar calculation.
     */
    public Integer getBatteryBarsFrom1To4UsingVoltage() {
        Double batteryVoltage = this.getBatteryVoltage();
        Double temperature = this.getTemperature();
        return ITTiAlert3AdvertisingPacket.getBatteryBarsFrom1To4UsingVoltage(batteryVoltage, temperature, this.getHardwareSoftwareRev());
    }

    public Double getBatteryPercentageFrom0To100UsingVoltage() {
        return ITTiAlert3AdvertisingPacket.getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation(this.getBatteryBarsFrom1To4UsingVoltage(), this.getHardwareSoftwareRev());
    }

    public Integer getBatteryBarsFrom1To4UsingBatteryCounter() {
        Long batteryCounter = this.getBatteryCounter();
        int hardwareSoftwareRev = this.getHardwareSoftwareRev();
        return getBatteryBarsFrom1To4UsingBatteryCounter(batteryCounter, hardwareSoftwareRev);
    }

    /**
     * Feeds the counter-based bars into the same bars-to-percentage helper used for voltage, so
     * both sources share one mapping from bars to percentage.
     */
    public Double getBatteryPercentageFrom0To100UsingBatteryCounter() {
        return ITTiAlert3AdvertisingPacket.getBatteryPercentageFrom0To100UsingBarsFromVoltageCalculation(this.getBatteryBarsFrom1To4UsingBatteryCounter(), this.getHardwareSoftwareRev());
    }

    /**
     * Sums fixed current draws: 600 for advertising, plus 1300 divided by the acquisition
     * interval, plus 250 divided by the wake-up interval, both in minutes. The capacity 2100
     * divided by that total is taken as years. With intervals of 60 and 10 the total is 646.67,
     * giving 3.247 years. That is 3 years plus 0.247 × 12 = 2.97 months; at 30 days a month that
     * adds 89 days, so 3 × 365 + 89 = 1184.
     */
    public Integer getEstimatedBatteryLifeInDays() {
        final int nominalBatteryCapacity = 2100;
        final int bleAdvertisingCurrentMicroAmp = 600;
        final int accelerometerOnMicroAmp = 1300;
        final int accelerometerOffMicroAmp = 250;

        // Seconds from the record are turned back into minutes. Any interval under one minute,
        // including zero, is raised to 1 so the divisions below stay finite.
        double acquisitionRateIntervalInMins = Math.max(1.0, this.getAcquisitionRateInSeconds() / 60.0);
        double alarmWakeUpRateIntervalInMins = Math.max(1.0, this.getAlarmWakeUpRateInSeconds() / 60.0);

        double averageStandbyCurrentInMicroAmp = bleAdvertisingCurrentMicroAmp + (accelerometerOnMicroAmp / acquisitionRateIntervalInMins) + (accelerometerOffMicroAmp / alarmWakeUpRateIntervalInMins);
        Double batteryLifeInYears = nominalBatteryCapacity / averageStandbyCurrentInMicroAmp;

        // String.valueOf gives the BigDecimal the double's shortest decimal form, and intValue
        // truncates it to whole years.
        BigDecimal actualBatteryLifeReading = new BigDecimal(String.valueOf(batteryLifeInYears));
        int estimatedBatteryLifeInYears = actualBatteryLifeReading.intValue();

        // Convert the partial year into months, then into days
        BigDecimal realYears = new BigDecimal(estimatedBatteryLifeInYears);
        actualBatteryLifeReading = actualBatteryLifeReading.subtract(realYears);

        BigDecimal monthsInYear = new BigDecimal(12.0); // 12 months
        actualBatteryLifeReading = actualBatteryLifeReading.multiply(monthsInYear);
        // Each month counts as 30 days, so the partial year adds at most about 360 days. With both
        // intervals at 1 minute the total draw is 2150, giving 0.977 years: 0 whole years and
        // 11.72 months, or 351 days.
        int estimatedBatteryLifeInDays = estimatedBatteryLifeInYears * 365 + Math.toIntExact((long) (actualBatteryLifeReading.doubleValue() * 30.0));

        return estimatedBatteryLifeInDays;
    }

    // Includes current battery level percentage
    public Integer getEstimatedBatteryLifeInDaysIncludingCurrentBatteryLevel() {
        // Scales the predicted days by the counter-based percentage and rounds to the nearest day,
        // so 1184 days at 75% give 888.
        int predictedBatteryLifeInDays = this.getEstimatedBatteryLifeInDays();
        double batteryLevelPercentage = this.getBatteryPercentageFrom0To100UsingBatteryCounter();
        double actualBatteryLifeInDays = (predictedBatteryLifeInDays * ((double) batteryLevelPercentage / 100.0));
        int batteryLifeInDays = Math.toIntExact(Math.round(actualBatteryLifeInDays));

        return batteryLifeInDays;
    }

    /**
     * Uses the same arithmetic as the instance method, but the minutes are passed in as floats
     * instead of read from the record. Inputs of 60 and 10 give 1184 days.
     */
    public static Integer getEstimatedBatteryLifeInDays(float acquisitionRateInMinutes, float alarmWakeUpRateInMinutes) {
        final int nominalBatteryCapacity = 2100;
        final int bleAdvertisingCurrentMicroAmp = 600;
        final int accelerometerOnMicroAmp = 1300;
        final int accelerometerOffMicroAmp = 250;

        // Math.max clamps in float and the result widens to double, so an input of 0.5 becomes
        // 1.0.
        double acquisitionRateIntervalInMins = Math.max(1.0F, acquisitionRateInMinutes);
        double alarmWakeUpRateIntervalInMins = Math.max(1.0F, alarmWakeUpRateInMinutes);

        double averageStandbyCurrentInMicroAmp = bleAdvertisingCurrentMicroAmp + ((double) accelerometerOnMicroAmp / acquisitionRateIntervalInMins) + ((double) accelerometerOffMicroAmp / alarmWakeUpRateIntervalInMins);

        Double batteryLifeInYears = nominalBatteryCapacity / averageStandbyCurrentInMicroAmp;

        BigDecimal actualBatteryLifeReading = new BigDecimal(String.valueOf(batteryLifeInYears));
        int estimatedBatteryLifeInYears = actualBatteryLifeReading.intValue();

        // Convert the partial year into months, then into days
        BigDecimal realYears = new BigDecimal(estimatedBatteryLifeInYears);
        actualBatteryLifeReading = actualBatteryLifeReading.subtract(realYears);

        BigDecimal monthsInYear = new BigDecimal(12.0); // 12 months
        actualBatteryLifeReading = actualBatteryLifeReading.multiply(monthsInYear);
        int estimatedBatteryLifeInDays = estimatedBatteryLifeInYears * 365 + Math.toIntExact((long) (actualBatteryLifeReading.doubleValue() * 30.0));

        return estimatedBatteryLifeInDays;
    }

    /**
     * A higher counter gives fewer bars, with strict comparisons: 30001 gives 1, 30000 gives 2,
     * 18000 gives 3, and 9000 or below gives 4.
     */
    protected static Integer getBatteryBarsFrom1To4UsingBatteryCounter(Long batteryCounter, int hardwareSoftwareRev) {
        Integer batteryBars = 4;
        if (batteryCounter > 30000) {
            // Battery counter >30000
            batteryBars = 1;
        }
        else if (batteryCounter > 18000) {
            // Battery counter > 18000
            batteryBars = 2;
        }
        else if (batteryCounter > 9000) {
            // Battery counter > 9000
            batteryBars = 3;
        }
        else {
            // Battery counter <= 9000
            batteryBars = 4;
        }

        return batteryBars;
    }

    protected static Double getBatteryPercentageFrom0To100UsingBarsFromCounterCalculation(Long batteryCounter, int hardwareSoftwareRev) {
        final double maxBatteryCounterThreshold = 40000.0;
        // A linear scale that reaches zero at 40000, with the ratio capped at 1: counter 10000
        // gives 75.0, and 40000 or more gives 0.0. There is no rounding.
        double unroundedDirectBatteryPercentage = 100.0 - (Math.min(1.0, batteryCounter / maxBatteryCounterThreshold) * 100.0);
        double directBatteryPercentage = unroundedDirectBatteryPercentage;
        return directBatteryPercentage;
    }

    /**
     * Calls nearly every getter, so it fills the caches as a side effect and needs the packet
     * interface set. It calls none of the Date getters, so it does not need currentDate.
     */
    @Override
    public String toString() {
        String descriptionString = "System Structure:" +
                "\ntimestamp: " + this.getiAlertTimestamp() +
                "\nsensorTag: " + this.getTag() +
                "\nisSensorBusy: " + this.isSensorBusy() +
                "\ntemperature: " + this.getTemperature() +
                "\nvibration: " + this.getVibration().toString() +
                "\ngrms: " + this.getGrms().toString() +
                "\nbrms1: " + this.getBrms1().toString() +
                "\nbrms2: " + this.getBrms2().toString() +
                "\nfrms: " + this.getFrms() +
                "\nrunSpeedInRPM: " + this.getRunSpeedInRPM() +
                "\nsynchSpeedInRPM: " + this.getSynchSpeedInRPM() +
                "\nspeedTimestamp: " + this.getSpeedTimestamp() +
                "\nkurtosis: " + this.getKurtosis().toString() +
                "\naxialOffset: " + this.getAxialOffset().toString() +
                "\noffsetFlux: " + this.getOffsetFlux() +
                "\nbatteryVoltage: " + this.getBatteryVoltage() +
                "\nrunSpeedBandwidth: " + this.getRunspeedBandwidth() +
                "\nbatteryBarsFrom1To4: " + this.getBatteryBarsFrom1To4() +
                "\nbatteryPercentageFrom0To100: " + this.getBatteryPercentageFrom0To100() +
                "\naxialLastAlarmCheckVRMS: " + this.getAxialLastAlarmCheckVRMS().toString() +
                "\naxialLastAlarmCheckGRMS: " + this.getAxialLastAlarmCheckGRMS().toString() +
                "\nrunTimeInSeconds: " + this.getRunTimeInSeconds() +
                "\nalarmTimeInSeconds: " + this.getAlarmTimeInSeconds() +
                "\nlastAlarmTimestamp: " + this.getLastAlarmTimestamp() +
                "\nlastParamTimestamp: " + this.getLastParamTimestamp() +
                "\nsmartTrendTimestamp: " + this.getSmartTrendTimestamp() +
                "\nlastAlarmFFTTimestamp: " + this.getLastAlarmFFTTimestamp() +
                "\nlastTrendTimestamp: " + this.getLastTrendTimestamp() +
                "\nunixTimestamp: " + this.getUnixTimestamp() +
                "\nsyncTimestamp: " + this.getSyncTimestamp() +
                "\nalarmCheckIntervalInSeconds: " + this.getAlarmWakeUpRateInSeconds() +
                "\ntrendIntervalInSeconds: " + this.getAcquisitionRateInSeconds() +
                "\nthresTempHigh: " + this.getThresTempHigh() +
                "\nthresTempLow: " + this.getThresTempLow() +
                "\naxialVibeVelocityAlarmThreshold: " + this.getThresVibHigh().toString() +
                "\naxialVibeVelocityWarningThreshold: " + this.getThresVibLow().toString() +
                "\naxialVibeAlarmCheckThreshold: " + this.getAxialVibeAlarmCheckThreshold().toString() +
                "\nrunningThreshold: " + this.getRunningThreshold() +
                "\nrunningThresholdSensitivityPercentage: " + this.getRunningThresholdSensitivityPercentage() +
                "\nrunMinInG: " + this.getRunMinInG() +
                "\nstartBand1: " + this.getStartBand1() +
                "\nstopBand1: " + this.getStopBand1() +
                "\nband1ThresholdInIps: " + this.getBand1ThresholdInIps() +
                "\nstartBand2: " + this.getStartBand2() +
                "\nstopBand2: " + this.getStopBand2() +
                "\nband2ThresholdInG: " + this.getBand2ThresholdInG() +
                "\ntemperatureOffset: " + this.getTemperatureOffset() +
                "\nnotificationPacketSize: " + this.getNotificationPacketSize() +
                "\ntrendAddress: " + this.getTrendAddress() +
                "\ntrendCycle: " + this.getTrendCycle() +
                "\nfftAddress: " + this.getFftAddress() +
                "\nfftCycle: " + this.getFftCycle() +
                "\naxialBaselineSum: " + this.getAxialBaselineSum() +
                "\nbaselineSumTime: " + this.getBaselineSumTimeInSeconds() +
                "\nbaselinePointsCount: " + this.getBaselinePointsCount() +
                "\nffts: " + this.getFFTs() +
                "\nfluxFFTCount: " + this.getFluxFFTCount() +
                "\nrunSpeedCount: " + this.getRunSpeedCount() +
                "\nconnections: " + this.getConnections() +
                "\ntype: " + this.getDevType() +
                "\nhardwareSoftwareRev: " + this.getHardwareSoftwareRev() +
                "\ndeviceStatus: " + this.getDeviceStatus().toString() +
                "\nm4Status: " + this.getM4Status().toString() +
                "\ncommandQueue: " + this.getCommandQueue().toString() +
                "\nresponseFlags: " + this.getResponseFlags().toString() +
                "\nsettings: " + this.getSettings().toString() +
                "\n"; // final line break
        return descriptionString;
    }

    @Override
    public Map<String, Object> toMap() {
        // Double-brace initialization runs the inner block as an instance initializer of an
        // anonymous HashMap subclass, and the unqualified getter calls resolve to this structure.
        // Unlike toString it includes the Date conversions, so currentDate must be set on revision
        // 8 or lower.
        HashMap<String, Object> map = new HashMap<String, Object>()
        {{
            put("timestamp", getiAlertTimestamp());
            put("sensorTag", getTag());
            put("isSensorBusy", isSensorBusy());
            put("temperature", getTemperature());
            put("vibration", getVibration().toMap());
            put("grms", getGrms().toMap());
            put("brms1", getBrms1().toMap());
            put("brms2", getBrms2().toMap());
            put("frms", getFrms());
            put("frmsUnavailabilityStatus", getFrmsUnavailabilityStatus());
            put("runSpeedInRPM", getRunSpeedInRPM());
            put("runSpeedUnavailabilityStatus", getRunSpeedUnavailabilityStatus());
            // The key here is "synchSpeedRPM", while toString labels the same value
            // "synchSpeedInRPM"; code reading the map must use this key.
            put("synchSpeedRPM", getSynchSpeedInRPM());
            put("synchSpeedUnavailabilityStatus", getSynchSpeedUnavailabilityStatus());
            put("speedTimestamp", getSpeedTimestamp());
            put("speedTimestampDate", getSpeedTimestampDate());
            put("kurtosis", getKurtosis().toMap());
            put("axialOffset", getAxialOffset().toMap());
            put("offsetFlux", getOffsetFlux());
            put("batteryVoltage", getBatteryVoltage());
            put("batteryCounter", getBatteryCounter());
            put("runSpeedBandwidth", getRunspeedBandwidth());
            put("batteryBarsFrom1To4", getBatteryBarsFrom1To4());
            put("batteryPercentageFrom0To100", getBatteryPercentageFrom0To100());
            put("batteryBarsFrom1To4UsingVoltage", getBatteryBarsFrom1To4UsingVoltage());
            put("batteryPercentageFrom0To100UsingVoltage", getBatteryPercentageFrom0To100UsingVoltage());
            put("batteryBarsFrom1To4UsingBatteryCounter", getBatteryBarsFrom1To4UsingBatteryCounter());
            put("batteryPercentageFrom0To100UsingBatteryCounter", getBatteryPercentageFrom0To100UsingBatteryCounter());
            put("estimatedBatteryLifeInDays", getEstimatedBatteryLifeInDays());
            put("estimatedBatteryLifeInDaysIncludingCurrentBatteryLevel", getEstimatedBatteryLifeInDaysIncludingCurrentBatteryLevel());
            put("axialLastAlarmCheckVRMS", getAxialLastAlarmCheckVRMS().toMap());
            put("axialLastAlarmCheckGRMS", getAxialLastAlarmCheckGRMS().toMap());
            put("runTimeInSeconds", getRunTimeInSeconds());
            put("alarmTimeInSeconds", getAlarmTimeInSeconds());
            put("lastAlarmTimestamp", getLastAlarmTimestamp());
            put("lastAlarmTimestampDate", getLastAlarmTimestampDate());
            put("lastParamTimestamp", getLastParamTimestamp());
            put("lastParamTimestampDate", getLastParamTimestampDate());
            put("smartTrendTimestamp", getSmartTrendTimestamp());
            put("lastAlarmFFTTimestamp", getLastAlarmFFTTimestamp());
            put("lastAlarmFFTTimestampDate", getLastAlarmFFTTimestampDate());
            put("lastTrendTimestamp", getLastTrendTimestamp());
            put("lastTrendTimestampDate", getLastTrendTimestampDate());
            put("unixTimestamp", getUnixTimestamp());
            put("unixTimestampDate", getUnixTimestampDate());
            put("syncTimestamp", getSyncTimestamp());
            put("syncTimestampDate", getSyncTimestampDate());
            put("alarmWakeUpRateInSeconds", getAlarmWakeUpRateInSeconds());
            put("acquisitionRateInSeconds", getAcquisitionRateInSeconds());
            put("thresTempHigh", getThresTempHigh());
            put("thresTempLow", getThresTempLow());
            put("thresVibHigh", getThresVibHigh().toMap());
            put("thresVibLow", getThresVibLow().toMap());
            put("axialVibeAlarmCheckThreshold", getAxialVibeAlarmCheckThreshold().toMap());
            put("runningThreshold", getRunningThreshold());
            put("runningThresholdSensitivityPercentage", getRunningThresholdSensitivityPercentage());
            put("runMinInG", getRunMinInG());
            put("startBand1", getStartBand1());
            put("stopBand1", getStopBand1());
            put("band1ThresholdInIps", getBand1ThresholdInIps());
            put("startBand2", getStartBand2());
            put("stopBand2", getStopBand2());
            put("band2ThresholdInG", getBand2ThresholdInG());
            put("temperatureOffset", getTemperatureOffset());
            put("notificationPacketSize", getNotificationPacketSize());
            put("trendAddress", getTrendAddress());
            put("trendCycle", getTrendCycle());
            put("fftAddress", getFftAddress());
            put("fftCycle", getFftCycle());
            put("axialBaselineSum", getAxialBaselineSum().toMap());
            put("baselineSumTime", getBaselineSumTimeInSeconds());
            put("baselinePointsCount", getBaselinePointsCount());
            put("ffts", getFFTs());
            put("fluxFFTCount", getFluxFFTCount());
            put("runSpeedCount", getRunSpeedCount());
            put("connections", getConnections());
            put("type", getDevType());
            put("hardwareSoftwareRev", getHardwareSoftwareRev());
            // The range option is null-checked before toMap is called on it. The other nested
            // objects are converted without a check.
            put("digitalAccelerometerRangeOption", (getM4Status().getDigitalAccelerometerRangeOption()!= null) ? getM4Status().getDigitalAccelerometerRangeOption().toMap() : null);
            put("deviceStatus", getDeviceStatus().toMap());
            put("m4Status", getM4Status().toMap());
            put("commandQueue", getCommandQueue().toMap());
            put("responseFlags", getResponseFlags().toMap());
            put("settings", getSettings().toMap());
            put("mode", getMode().toMap());
            put("lowVibeFFTOption", getFftOptionSettings().getLowFftOption().toMap());
            put("highVibeFFTOption", getFftOptionSettings().getHighFftOption().toMap());
            put("fluxFFTOption", getFftOptionSettings().getFluxFftOption().toMap());
            // The RSSI held by the packet interface, which getRecordAndExtraInfoData also writes
            // out; the map value may be null.
            put("rssi", getPacketInterface().getRssi());
            put("signalBarsFromRssi", getPacketInterface().getSignalBarsFromRssiSignalStatus());
        }};
        return map;
    }

    /**
     * A hard-coded form of getProposedNotificationPacketSizeForMTU that gives the same size for
     * every mtu: above 450 gives 450, 181 to 450 gives 180, and 180 or below gives 20.
     */
    int proposedNotificationSizeForMTU(int mtu) {
        int proposedNotificationSize = 450;
        if (mtu <= 450) {
            proposedNotificationSize = 180;
            if (mtu <= 180) {
                proposedNotificationSize = 20;
            }
        }
        return proposedNotificationSize;
    }

}
