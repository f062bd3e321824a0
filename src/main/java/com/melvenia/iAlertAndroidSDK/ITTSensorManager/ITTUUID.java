/*
 * Maps the sensor protocol's named services, characteristics and descriptors to java.util.UUID
 * values, and exposes a few protocol op codes, through static accessors. Original iAlert
 * characteristics are built on each call by inserting a 16-bit code into one fixed UUID template.
 * Pressure sensor, iAlert3 and OTA identifiers are parsed once into constants when the class
 * loads. Nothing here changes after class loading, so call order does not matter. Several
 * accessors return equal UUIDs, meaning they address one shared characteristic.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import java.util.UUID;

/**
 * All members are static, so the class is used without an instance.
 */
class ITTUUID {

    private static final int ERASE_FLASH = 0xF5;
    private static final int SEND_MAN_SFFT = 0xF9;
    private static final int SEND_MAN_LFFT = 0xF8;
    private static final int DO_MAN_SFFT = 0xF8;
    private static final int DO_MAN_LFFT = 0xF7;

    /**
     * 16-bit codes for the original iAlert GATT entries; itt_uuidFromInt turns each into a full
     * UUID. Three of them are also returned directly as op codes by the getiAlert...OpCode
     * accessors at the end.
     */
    private static final int IALERT_BASELINE_REQUEST_W_UUID = 0xFF04;
    private static final int IALERT_RUNTIME_RESET = 0xFF03;
    private static final int IALERT_SLEEP_MODE_W_UUID = 0xFF02;
    private static final int IALERT_DO_FFT_W_UUID = 0xFF05;
    private static final int IALERT_DISABLE_RADIO_W_UUID = 0xFF01;
    private static final int IALERT_PRIMARY_SERVICE_UUID = 0xFF00;
    private static final int IALERT_FFT_RCV_WN_UUID = 0xFF22;
    private static final int IALERT_ALARM_TREND_RCV_WN_UUID = 0xFF24;
    private static final int IALERT_TREND_RCV_WN_UUID = 0xFF21;
    private static final int IALERT_TIME_D_WN_UUID = 0xFF23;
    private static final int IALERT_LIGHT_SENSITIVITY_RW_UUID = 0xFF18;
    private static final int IALERT_RUNNING_THRESHOLD_RW_UUID = 0xFF1A;
    private static final int IALERT_BRIGHTNESS_RW_UUID = 0xFF12;
    private static final int IALERT_COUNTERS_R_UUID = 0xFF13;
    private static final int IALERT_HISTOGRAM_RCV_WN_UUID = 0xFF26;
    private static final int IALERT_REPORT_RCV_WN_UUID = 0xFF27;
    private static final int IALERT_FFT_LONG_RCV_WN_UUID = 0xFF28;
    private static final int IALERT_DEVICE_STATS_R_UUID = 0xFF19;
    private static final int IALERT_UPDATE_ADV_REQ_UUID = 0xFF07;
    private static final int IALERT_GENERIC_CMD_W_UUID = 0xFF06;
    private static final int IALERT_GENERIC_DATA_WN_UUID = 0xFF25;
    private static final int IALERT_DEVICE_ID_RW_UUID = 0xFF16;
    private static final int IALERT_DEVICE_INFO_RW_UUID = 0xFF17;
    private static final int IALERT_VERSION_R_UUID = 0xFF15;
    private static final int IALERT_SYSTEM_PARAMS_RW_UUID = 0xFF14;
    private static final int IALERT_TIMESTAMPS_UUID = 0xFF20;
    private static final int IALERT_THRESHOLDS_LOW_RW_UUID = 0xFF10;
    private static final int IALERT_THRESHOLDS_HIGH_RW_UUID = 0xFF11;
    private static final int IALERT_CTS_N_UUID = 0xFF30;

    /**
     * The first four pressure UUIDs are written out in full. The rest use the Bluetooth base form
     * 0000xxxx-0000-1000-8000-00805f9b34fb, where only the 16-bit part differs. A malformed string
     * in any of these constants would make UUID.fromString throw and fail class initialization.
     */
    private static final UUID PRESSURE_SERVICE_CBUUID = UUID.fromString("cc4a6a80-51e0-11e3-b451-0002a5d5c51b");
    private static final UUID PRESSURE_CHAR_CBUUID = UUID.fromString("835ab4c0-51e4-11e3-a5bd-0002a5d5c51b");
    private static final UUID PRESSURE_ZERO_PRESSURE_CBUUID = UUID.fromString("8cd67da0-da9b-11e3-9087-0002a5d5c51b");
    /**
     * UUID.fromString reads hex digits in either case, and equals compares numeric values, so this
     * uppercase spelling matches the same UUID written in lowercase.
     */
    private static final UUID PRESSURE_DESCRIPTOR_CBUUID = UUID.fromString("B53671A0-C570-11E3-A526-0002A5D5C51B");
    private static final UUID PRESSURE_SENSOR_TYPE_SERVICE_CBUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_PART_NO_CBUUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_DATA_SERVICE_CBUUID = UUID.fromString("0000fe2b-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID = UUID.fromString("0000ff34-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID = UUID.fromString("0000ff35-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_THRESHOLD_WARNING_LOW_CBUUID = UUID.fromString("0000ff36-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_THRESHOLD_ALARM_LOW_CBUUID = UUID.fromString("0000ff37-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_ACQUISITION_RATE_RW_CBUUID = UUID.fromString("0000ff41-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_TRENDS_RCV_CBUUID = UUID.fromString("0000ff30-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_TIME_RCV_CBUUID = UUID.fromString("0000ff31-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_TRENDS_ALARM_RCV_CBUUID = UUID.fromString("0000ff32-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_TIME_ALARM_RCV_CBUUID = UUID.fromString("0000ff33-0000-1000-8000-00805f9b34fb");
    private static final UUID PRESSURE_CLEAR_TRENDS_CBUUID = UUID.fromString("0000ff38-0000-1000-8000-00805f9b34fb");

    /**
     * These share the 8C3B prefix and the 40B5-85D2-86DDA1E2CB28 tail with the itt_uuidFromInt
     * template but have their own second groups instead of D143, so they are spelled out rather
     * than generated.
     */
    private static final UUID IALERT3_PRIMARY_SERVICE_CBUUID = UUID.fromString("0000fea3-0000-1000-8000-00805f9b34fb");
    private static final UUID IALERT3_COMMAND_CBUUID = UUID.fromString("8C3BFF34-CAEB-40B5-85D2-86DDA1E2CB28");
    private static final UUID IALERT3_MODE_CBUUID = UUID.fromString("8C3BFF41-1214-40B5-85D2-86DDA1E2CB28");
    private static final UUID IALERT3_SYNC_TIMESTAMP_CBUUID = UUID.fromString("8C3BFF3F-97A1-40B5-85D2-86DDA1E2CB28");
    private static final UUID IALERT3_SYSTEM_STRUCTURE_CBUUID = UUID.fromString("8C3BFF37-E796-40B5-85D2-86DDA1E2CB28");
    private static final UUID IALERT3_BULK_DATA_CBUUID = UUID.fromString("8C3BFF38-B853-40B5-85D2-86DDA1E2CB28");

    /**
     * The OTA service and bootloader entries are full UUIDs. The other three use the base form:
     * 2902 is the standard Client Characteristic Configuration descriptor, and 2a05 and 1801 are
     * the Service Changed characteristic and the Generic Attribute service.
     */
    private static final UUID IALERT3_OTA_UPDATE_SERVICE_CBUUID = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    private static final UUID IALERT3_OTA_UPDATE_BOOTLOADER_CBUUID = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");
    private static final UUID IALERT3_OTA_CLIENT_CHARACTERISTIC_CONFIG_CBUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID IALERT3_OTA_SERVICE_CHANGED_CBUUID = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    private static final UUID IALERT3_OTA_GENERIC_ATTRIBUTE_SERVICE_CBUUID = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");

    private static final UUID OHS_STRUCTURE_CBUUID = UUID.fromString("8C3BFF43-AA55-40B5-85D2-86DDA1E2CB28");
    private static final UUID OHS_COEFFICIENTS_CBUUID = UUID.fromString("8C3BFF44-0322-40B5-85D2-86DDA1E2CB28");
    /**
     * Text forms of the same two standard UUIDs; UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)
     * equals IALERT3_OTA_CLIENT_CHARACTERISTIC_CONFIG_CBUUID.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String SERVICE_CHANGED = "00002a05-0000-1000-8000-00805f9b34fb";

    /**
     * Small iAlert3 op codes, distinct in value from the 0xFFxx codes that the original iAlert
     * op-code accessors return.
     */
    private static final int IALERT3_TRENDS_OP_CODE = 0x01;
    private static final int IALERT3_ALARM_FFT_OP_CODE = 0x03;
    private static final int IALERT3_MANUAL_FFT_OP_CODE = 0x02;
    private static final int IALERT3_FLUX_FFT_OP_CODE = 0x04;

    /**
     * Places the code in lowercase hex without padding after the 8C3B prefix. For example, 0xFF00
     * gives "8C3Bff00-D143-40B5-85D2-86DDA1E2CB28". Every code passed here has four hex digits, so
     * the first group is always eight characters. A new UUID object is made per call, so compare
     * results with equals, not ==.
     */
    private static UUID itt_uuidFromInt(int code)
    {
        return UUID.fromString(String.format("8C3B%x-D143-40B5-85D2-86DDA1E2CB28",code));
    }

    static UUID itt_iAlertPrimaryService()
    {
        return itt_uuidFromInt(IALERT_PRIMARY_SERVICE_UUID);
    }

    /**
     * Built from 0xFF30 inside the 8C3B template, so it differs from the pressure trends UUID
     * 0000ff30 even though both carry the same 16-bit part.
     */
    static UUID itt_CTS_UUID()
    {
        return itt_uuidFromInt(IALERT_CTS_N_UUID);
    }

    static UUID itt_Brightness()
    {
        return itt_uuidFromInt(IALERT_BRIGHTNESS_RW_UUID);
    }

    static UUID itt_Counters()
    {
        return itt_uuidFromInt(IALERT_COUNTERS_R_UUID);
    }

    static UUID itt_tag()
    {
        return itt_uuidFromInt(IALERT_DEVICE_ID_RW_UUID);
    }

    static UUID itt_generic_data()
    {
        return itt_uuidFromInt(IALERT_GENERIC_DATA_WN_UUID);
    }
	
	/**
	 * Built from the report code 0xFF27, not from a trend code.
	 */
	static UUID itt_weeklyTrends()
    {
        return itt_uuidFromInt(IALERT_REPORT_RCV_WN_UUID);
    }

    static UUID itt_timestamps()
    {
        return itt_uuidFromInt(IALERT_TIMESTAMPS_UUID);
    }

    static UUID itt_hourlyTrends()
    {
        return itt_uuidFromInt(IALERT_TREND_RCV_WN_UUID);
    }

    static UUID itt_hourlyAlarmTrends()
    {
        return itt_uuidFromInt(IALERT_ALARM_TREND_RCV_WN_UUID);
    }

    static UUID itt_light_sensitivity()
    {
        return itt_uuidFromInt(IALERT_LIGHT_SENSITIVITY_RW_UUID);
    }	
	
	/**
	 * Resolves to the generic data code 0xFF25, giving the same UUID as itt_generic_data and
	 * itt_getManualFFT.
	 */
	static UUID itt_systemParams()
    {
        return itt_uuidFromInt(IALERT_GENERIC_DATA_WN_UUID);
    }

    /**
     * itt_acquisitionRate, itt_alarmWakeUpInterval, itt_requestShortFFT and itt_erase all resolve
     * to the generic command code 0xFF06, so they address one characteristic.
     */
    static UUID itt_acquisitionRate()
    {
        return itt_uuidFromInt(IALERT_GENERIC_CMD_W_UUID);
    }

    static UUID itt_alarmWakeUpInterval()
    {
        return itt_uuidFromInt(IALERT_GENERIC_CMD_W_UUID);
    }

    static UUID itt_thresholdsLow()
    {
        return itt_uuidFromInt(IALERT_THRESHOLDS_LOW_RW_UUID);
    }

    static UUID itt_thresholdsHigh()
    {
        return itt_uuidFromInt(IALERT_THRESHOLDS_HIGH_RW_UUID);
    }

    static UUID itt_deviceStats()
    {
        return itt_uuidFromInt(IALERT_DEVICE_STATS_R_UUID);
    }

    static UUID itt_runningThreshold()
    {
        return itt_uuidFromInt(IALERT_RUNNING_THRESHOLD_RW_UUID);
    }

    /**
     * Manual FFT data uses the generic data characteristic, while the alarm FFT below has its own
     * 0xFF22 characteristic.
     */
    static UUID itt_getManualFFT()
    {
        return itt_uuidFromInt(IALERT_GENERIC_DATA_WN_UUID);
    }

    static UUID itt_getAlarmFFT()
    {
        return itt_uuidFromInt(IALERT_FFT_RCV_WN_UUID);
    }

    static UUID itt_getAlarmTWF()
    {
        return itt_uuidFromInt(IALERT_TIME_D_WN_UUID);
    }

    static UUID itt_requestShortFFT()
    {
        return itt_uuidFromInt(IALERT_GENERIC_CMD_W_UUID);
    }

    static UUID itt_erase()
    {
        return itt_uuidFromInt(IALERT_GENERIC_CMD_W_UUID);
    }

    static UUID itt_resetRuntime()
    {
        return itt_uuidFromInt(IALERT_RUNTIME_RESET);
    }

    static UUID itt_sleep()
    {
        return itt_uuidFromInt(IALERT_SLEEP_MODE_W_UUID);
    }

    static UUID itt_baseline()
    {
        return itt_uuidFromInt(IALERT_BASELINE_REQUEST_W_UUID);
    }

    static UUID itt_deviceInfo()
    {
        return itt_uuidFromInt(IALERT_DEVICE_INFO_RW_UUID);
    }

    /**
     * The pressure accessors return shared constants, so repeated calls give the same instance
     * with no parsing per call.
     */
    static UUID itt_PressureSensorDataService()
    {
        return PRESSURE_DATA_SERVICE_CBUUID;
    }

    static UUID itt_PressureSensorTypeService()
    {
        return PRESSURE_SENSOR_TYPE_SERVICE_CBUUID;
    }

    static UUID itt_PressureSensorService()
    {
        return PRESSURE_SERVICE_CBUUID;
    }

    static UUID itt_PressureSensorCharService()
    {
        return PRESSURE_CHAR_CBUUID;
    }

    /**
     * Returns the same UUID as itt_PressureSensorCharService.
     */
    static UUID itt_PressureSensorTag()
    {
        return PRESSURE_CHAR_CBUUID;
    }

    static UUID itt_PressureSensorDescriptor()
    {
        return PRESSURE_DESCRIPTOR_CBUUID;
    }

    static UUID itt_PressureSensorZeroPressure()
    {
        return PRESSURE_ZERO_PRESSURE_CBUUID;
    }

    static UUID itt_PressureSensorPartNumber()
    {
        return PRESSURE_PART_NO_CBUUID;
    }

    static UUID itt_PressureSensorAcquisitionRate()
    {
        return PRESSURE_ACQUISITION_RATE_RW_CBUUID;
    }

    static UUID itt_PressureSensorThresholdAlarmLow()
    {
        return PRESSURE_THRESHOLD_ALARM_LOW_CBUUID;
    }

    static UUID itt_PressureSensorThresholdAlarmHigh()
    {
        return PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID;
    }

    static UUID itt_PressureSensorThresholdWarningLow()
    {
        return PRESSURE_THRESHOLD_WARNING_LOW_CBUUID;
    }

    static UUID itt_PressureSensorThresholdWarningHigh()
    {
        return PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID;
    }

    static UUID itt_PressureSensorTrends()
    {
        return PRESSURE_TRENDS_RCV_CBUUID;
    }

    static UUID itt_PressureSensorTime()
    {
        return PRESSURE_TIME_RCV_CBUUID;
    }

    static UUID itt_PressureSensorAlarmTrends()
    {
        return PRESSURE_TRENDS_ALARM_RCV_CBUUID;
    }

    static UUID itt_PressureSensorAlarmTime()
    {
        return PRESSURE_TIME_ALARM_RCV_CBUUID;
    }

    static UUID itt_PressureSensorClearTrends()
    {
        return PRESSURE_CLEAR_TRENDS_CBUUID;
    }

    static UUID itt_iAlert3PrimaryService()
    {
        return IALERT3_PRIMARY_SERVICE_CBUUID;
    }

    static UUID itt_iAlert3Command()
    {
        return IALERT3_COMMAND_CBUUID;
    }

    static UUID itt_iAlert3Mode()
    {
        return IALERT3_MODE_CBUUID;
    }

    static UUID itt_iAlert3SyncTimestamp()
    {
        return IALERT3_SYNC_TIMESTAMP_CBUUID;
    }

    static UUID itt_iAlert3SystemStructure()
    {
        return IALERT3_SYSTEM_STRUCTURE_CBUUID;
    }

    static UUID itt_iAlert3BulkData()
    {
        return IALERT3_BULK_DATA_CBUUID;
    }

    static UUID itt_iAlert3OTAUpdateService()
    {
        return IALERT3_OTA_UPDATE_SERVICE_CBUUID;
    }

    static UUID itt_iAlert3OTAUpdateBootloader()
    {
        return IALERT3_OTA_UPDATE_BOOTLOADER_CBUUID;
    }

    static String getClientCharacteristicConfig() {
        return CLIENT_CHARACTERISTIC_CONFIG;
    }

    static UUID itt_iAlert3OTAClientCharacteristicConfig()
    {
        return IALERT3_OTA_CLIENT_CHARACTERISTIC_CONFIG_CBUUID;
    }

    static String getServiceChanged() {
        return SERVICE_CHANGED;
    }

    static UUID itt_iAlert3OTAServiceChanged()
    {
        return IALERT3_OTA_SERVICE_CHANGED_CBUUID;
    }

    static UUID itt_iAlert3OTAGenericAttributeService()
    {
        return IALERT3_OTA_GENERIC_ATTRIBUTE_SERVICE_CBUUID;
    }

    static UUID itt_iAlert3OHSSystemStructure()
    {
        return OHS_STRUCTURE_CBUUID;
    }

    static UUID itt_iAlert3OHSCoefficients()
    {
        return OHS_COEFFICIENTS_CBUUID;
    }

    static int getiAlert3AlarmFftOpCode() {
        return IALERT3_ALARM_FFT_OP_CODE;
    }

    static int getiAlert3FluxFftOpCode() {
        return IALERT3_FLUX_FFT_OP_CODE;
    }

    static int getiAlert3ManualFftOpCode() {
        return IALERT3_MANUAL_FFT_OP_CODE;
    }

    static int getiAlert3TrendsOpCode() {
        return IALERT3_TRENDS_OP_CODE;
    }

    /**
     * Returns the 16-bit code itself (0xFF22), not a UUID. The two trend accessors below do the
     * same with 0xFF24 and 0xFF21, so each op code equals the code inside the matching
     * itt_uuidFromInt UUID.
     */
    static int getiAlertAlarmFFTOpCode() {
        return IALERT_FFT_RCV_WN_UUID;
    }

    static int getiAlertAlarmTrendsOpCode() {
        return IALERT_ALARM_TREND_RCV_WN_UUID;
    }

    static int getiAlertTrendsOpCode() {
        return IALERT_TREND_RCV_WN_UUID;
    }
}
