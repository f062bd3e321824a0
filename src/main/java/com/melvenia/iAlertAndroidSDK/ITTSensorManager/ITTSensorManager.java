package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTScanStatusDelegate;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTScanningProtocol;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTValidatingRssiForFirmwareUpdateDelegate;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTLogger;
import com.melvenia.ialert.sensor.model.ITTPressureAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTStringUtils;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ITTSensorManager class provides the commands sender for the iA2 and iA3-OHS peripherals (sensors) <p>
 */
public class ITTSensorManager implements ITTBLECommand.ITTCloseConnectionDelegate, ITTIoTSyncDelegate, ITTValidatingRssiForFirmwareUpdateDelegate{

    private static ITTSensorManager instance;

    private static final int minSupportedIAlert3HardwareSoftwareRevision = 8;
    private static final int maxSupportedIAlert3HardwareSoftwareRevision = 19;

    private static final int minSupportedIAlert3DigitalHardwareSoftwareRevision = 16;
    private static final int maxSupportedIAlert3DigitalHardwareSoftwareRevision = 16;

    private static final int minSupportedIAlert3OHSHardwareSoftwareRevision = 18;
    private static final int maxSupportedIAlert3OHSHardwareSoftwareRevision = 21;

    /**
     * 3,600,000 ms. An unchanged packet is uploaded again only after this much time since its last
     * upload.
     */
    private static final long timeThresholdForPacketUploading = 1000*60*60; // 1 hour

    private static final String loggingTagForSDK = ITTLogger.getLoggingTagForSDK();
    private static final String loggingTagForBluetoothCommand = ITTLogger.getLoggingTagForBluetoothCommand();
    private static final String loggingTagForRSSICheck = ITTLogger.getLoggingTagForRSSICheck();
    private static final String loggingTagINFO = ITTLogger.getLoggingTagINFO();
    private static final String loggingTagERROR = ITTLogger.getLoggingTagERROR();


    private static final String loggingTagOK = ITTLogger.getLoggingTagOK();


    /**
     * Part of the generated user id, so changing it changes that id on every device without an
     * explicit one.
     */
    private static final String SDK_VERSION = "2.19.3-SNAPSHOT";

    private static HashMap<String, Integer> outGoingNetworkInformation;

    // time after which an iAlert is marked as out of range (value in seconds, -1 disables the check)
    private static long timeThresholdForOutOfRangeStatus = 120L; // 2 minutes (value in seconds)

    // connected and disconnected time of the current connected peripheral
    private static long connectedTime;
    /**
     * Both times are static and define the connection window used by isPeripheralInRange.
     */
    private static long disconnectedTime;

    private BluetoothManager bManager;
    private BluetoothAdapter bAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothLeScanner bleScanner;
    private ScanCallback bleLeScanCallback;
    private ScanSettings bleScanSettings;
    private RestartScanRunnable restartScanRunnable;

    private AlertDialog dialog;
    private Handler scanningHandler;

    private Timer restartTimer;

    private ITTIoTManager iotManager;
    private ITTBLECommandExecutor commandExecutor;
    private ITTAWSMqttConnectionStatusDelegate mqttConnectionStatusDelegate;
    private ITTValidatingRssiForFirmwareUpdateDelegate validatingRssiForFirmwareUpdateDelegate;
    private ITTOTAFirmwareUpdateDelegate firmwareUpdateDelegate;
    private ITTBLECommand command;

    private Handler scanningStatusHandler;
    private long delayAfterStopScan;

    private boolean scanning;
    private boolean restartScanningAutomatically;

    /**
     * Separate locks, so delivering scan results and status updates do not block each other.
     */
    private final Object scanDelegatesLock = new Object();
    private final Object scanStatusDelegatesLock = new Object();

    private List<ITTScanningProtocol> scanDelegates = new ArrayList<>();
    private List<ITTScanStatusDelegate> scanStatusDelegates = new ArrayList<>();


    private Context mContext;

    private boolean hasFirmwareUpdateStarted = false;
    private String firmwareUpdateMacAddress;

    /**
     * One latest packet per device name. Bootloader-mode packets are kept apart so a device
     * appears in only one map at a time after it leaves bootloader mode.
     */
    private HashMap<String, ITTLEPacket> discoveredPackets = new HashMap<String, ITTLEPacket>();
    private HashMap<String, ITTLEPacket> discoveredBootloaderPackets = new HashMap<String, ITTLEPacket>();
    private boolean getAllPackets = true;

    // RSSI averaging
    private HashMap<String, HashMap<Long, Integer>> rssiValuesMap = new HashMap<String, HashMap<Long, Integer>>();
    private ArrayList<Integer> rssiValuesList = null;
    private String macAddressForRssiValues = null;
    private Timer rssiValidationTimer;
    private static final Object rssiLock = new Object();

    /**
     * -1 turns off both the RSSI window and RSSI averaging. Otherwise this is the window size per
     * device and the minimum sample count for a pass.
     */
    private static int numberOfRssiValues = -1;
    private static int rssiValueThresholdForOTAUpdate = -93;
    private static long rssiValueTimeThreshold = 60L;
    private static int rssiValueThreshold = -93;


    private final Object userIdLock = new Object();
    private String userID;
    private String hostDeviceIdentifier;

    private final Object firmwareUpdateLock = new Object();


    private boolean isLe2MPhySupported = false;
    private boolean isLeCodedPhySupported = false;
    private ITTIoTDataEnvironment ittIoTDataEnvironment;
    private ITTLicenseManager ittLicenseManager;
    private List<ScanFilter> scanFilters = new ArrayList<>();
    private List<String> connectedDevices = new CopyOnWriteArrayList<>();

    private ITTSensorManagerConfiguration configuration;

    /**
     * Restarts the BLE scan, if scanning is active
     */
    private class RestartScanRunnable implements Runnable {

        @Override
        public void run() {
            restartScan();
        }
    }

    public enum ITTIoTDataEnvironment {
        ITTProd,
        ITTDev
    }

    /**
     * Constructor, returns the instance of the current singleton object (if provided proper license key)
     *
     * @param context                                                  The Context (android application)
     * @param ittIoTDataEnvironment                                    The ITTIoTDataEnvironment used for the packets upload
     * @param looper                                                   The Looper of the scanning events Thread
     * @param licenseKey                                               The license key
     * @param  firmwareUpdateEnabled                                   Specifies, whether the SDK should support firmware updates
     * @param systemInfoAndUIDelegate                                  The delegate that implements system specific platform features and user interface
     * @return                                                         The ITTSensorManager instance
     */
    public static ITTSensorManager getInstance(Context context, ITTIoTDataEnvironment ittIoTDataEnvironment, Looper looper, String licenseKey, boolean firmwareUpdateEnabled, ITTSystemInfoAndUIDelegate systemInfoAndUIDelegate) throws ClassNotFoundException{

        // Dependency and argument checks run on every call, but the arguments only take effect on
        // the first. Later calls return the existing instance unchanged.
        checkDependencies();

        if (context == null) {
            Log.e("ITTSensorManager: ", "ITTSensorManager not attached to a Context");
            throw new IllegalArgumentException("ITTSensorManager not attached to a Context");
        }

        if (ittIoTDataEnvironment == null) {
            Log.e("ITTSensorManager: ", "The ITTIoTDataEnvironment the Bluetooth data will be uploaded to, cannot be null");
            throw new IllegalArgumentException("The ITTIoTDataEnvironment the Bluetooth data will be uploaded to, cannot be null");
        }

        if (looper == null) {
            Log.e("ITTSensorManager: ", "The Looper of the scanning events Thread cannot be null");
            throw new IllegalArgumentException("The Looper of the scanning events Thread cannot be null");

        }

        if (systemInfoAndUIDelegate == null) {
            throw new ITTSystemInfoException("Ensure providing ITTSensorManager with a proper delegate");
        }

        if (instance == null) {
            instance = new ITTSensorManager();
            // The configuration is set first because the scan filters built below read it.
            instance.configuration = ITTSensorManagerConfiguration.defaultConfiguration();
            instance.ittIoTDataEnvironment = ittIoTDataEnvironment;
            instance.iotManager = ITTIoTManager.getInstance(context, ittIoTDataEnvironment);
            instance.ittLicenseManager = ITTLicenseManager.getInstance(context, licenseKey);
            // firmwareUpdateManager stays null unless firmware updates are enabled.
            if(firmwareUpdateEnabled) instance.firmwareUpdateManager = ITTiAlert3OTAFirmwareUpdateManager.getInstance(context);
            // The delegate is set before initializeBleScanParameters, which asks it to enable
            // Bluetooth when Bluetooth is off.
            ITTSystemInfoAndUIDelegateManager.setIttSystemInfoAndUIDelegate(systemInfoAndUIDelegate);
            instance.commandExecutor = new ITTBLECommandExecutor();
            instance.scanningHandler = new Handler(looper);
            instance.mContext = context;
            // Must precede the scan parameter setup, which reads bAdapter. Throws
            // IllegalStateException when the device has no Bluetooth.
            instance.initialize();
            instance.initializeBleScanParameters();
        }

        return instance;
    }

    /**
     * Returns the instance of the current singleton object, previously configured using getInstance method (if provided proper license key)
     *
     * @return  the current ITTSensorManager instance
     */
    public static ITTSensorManager getITTSensorManager() {

        // Throws until getInstance has completed successfully once.
        if (instance == null) {
            throw new LicenseKeyException("Ensure Initializing ITTSensorManager using a valid License Key provided by ITT");
        }

        return instance;
    }

    /**
     * Returns the outgoing network connections used by the SDK and their ports
     *
     * @return  A map of the connection descriptions to their ports
     */
    public static HashMap<String, Integer> getOutGoingNetworkInformation() {

        if (outGoingNetworkInformation == null) {
            outGoingNetworkInformation = new HashMap<>();
            // All three outgoing connections use port 443.
            outGoingNetworkInformation.put("AWS Cognito - Protocol: HTTPS/TCP", 443);
            outGoingNetworkInformation.put("AWS IoT Core - Protocol: MQTT WS/TCP", 443);
            outGoingNetworkInformation.put("AWS IoT Core - Protocol: HTTPS/TCP", 443);
        }

        return outGoingNetworkInformation;
    }

    /**
     * Checks that the required Amazon AWS SDK packages are embedded
     */
    private static void checkDependencies() throws ClassNotFoundException {

        // Fails at startup with a message naming the missing AWS package, rather than later at
        // first use.
        try {
            Class.forName("com.amazonaws.mobileconnectors.iot.AWSIotMqttManager");
            Class.forName("com.amazonaws.services.iotdata.AWSIotDataClient");
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException("Make sure that the Amazon aws-android-sdk-iot package (2.6.+) located at: https://github.com/aws/aws-sdk-android, is embedded", e);
        }

        try {
            Class.forName("com.amazonaws.auth.CognitoCachingCredentialsProvider");
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException("Make sure that the Amazon aws-android-sdk-core package (2.6.+) located at: https://github.com/aws/aws-sdk-android, is embedded", e);
        }

        try {
            Class.forName("com.amazonaws.mobileconnectors.cognito.CognitoSyncManager");
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException("Make sure that the Amazon aws-android-sdk-cognito package (2.6.+) located at: https://github.com/aws/aws-sdk-android, is embedded", e);
        }
    }

    private static class ITTSensorManagerConfiguration {

        private static final String ITT_IALERT_UUID = "0000fea3-0000-1000-8000-00805f9b34fb";

        private static final String ITT_IALERT_3_ALTERNATE_UUID_1 = "0000fea4-0000-1000-8000-00805f9b34fb";

        private static final String ITT_IALERT_3_ALTERNATE_UUID_2 = "0000fce8-0000-1000-8000-00805f9b34fb";

        private static final String ITT_IALERT_ALTERNATE_UUID = "0000fe2b-0000-1000-8000-00805f9b34fb";

        private static final String ITT_IALERT_3_BOOTLOADER_UUID = "00060000-f8ce-11e4-abf4-0002a5d5c51b";

        private List<ParcelUuid> scanUUIDs;

        private long scanRestartInterval;

        private static ITTSensorManagerConfiguration defaultConfiguration() {

            ITTSensorManagerConfiguration configuration;
            List<ParcelUuid> scanUUIDs = new ArrayList<ParcelUuid>();
            scanUUIDs.add(ParcelUuid.fromString(ITT_IALERT_UUID));
            scanUUIDs.add(ParcelUuid.fromString(ITT_IALERT_3_ALTERNATE_UUID_1));
            scanUUIDs.add(ParcelUuid.fromString(ITT_IALERT_3_ALTERNATE_UUID_2));
            scanUUIDs.add(ParcelUuid.fromString(ITT_IALERT_ALTERNATE_UUID));
            scanUUIDs.add(ParcelUuid.fromString(ITT_IALERT_3_BOOTLOADER_UUID));

            // 10 is the scan restart interval in seconds. The UUID order above is relied on by
            // index in initializeBleScanParameters.
            configuration = configurationWithScanUUIDs(scanUUIDs, 10L);

            return configuration;
        }

        private static ITTSensorManagerConfiguration configurationWithScanUUIDs(List<ParcelUuid> scanUUIDs, long scanRestartInterval) {

            ITTSensorManagerConfiguration configuration = new ITTSensorManagerConfiguration();
            configuration.scanUUIDs = scanUUIDs;
            configuration.scanRestartInterval = scanRestartInterval;

            return configuration;
        }

    }

    private ITTSensorManager(){
    }

    static ITTSensorManager getInstance(){
        return instance;
    }

    /**
     * Return the current SDKVersion
     *
     * @return                                      The current SDK Version
     */
    public static String getSdkVersion(){
        return SDK_VERSION;
    }

    /**
     * Return a list containing the delegates (ITTScanningProtocol) used for BLE peripherals scanning
     *
     * @return                                     The list of ITTScanningProtocol delegates
     */
    public List<ITTScanningProtocol> getScanDelegates(){
        // Returns the live list, not a copy. The lock only covers reading the reference.
        synchronized (scanDelegatesLock) {
            return scanDelegates;
        }
    }

    /**
     * Return a list containing the delegates (ITTScanStatusDelegate) used for BLE scanning status updates
     *
     * @return                                     The list of ITTScanStatusDelegate delegates
     */
    public List<ITTScanStatusDelegate> getScanStatusDelegates(){
        synchronized (scanStatusDelegatesLock) {
            return scanStatusDelegates;
        }
    }

    /**
     * Add an ITTScanningProtocol delegate, which will be used for the BLE scanning
     *
     * @param delegate                      The ITTScanningProtocol delegate to add
     */
    public void addScanDelegate(ITTScanningProtocol delegate){

        if(delegate != null){
            synchronized (scanDelegatesLock) {
                scanDelegates.add(delegate);
            }
        }
    }

    /**
     * Remove an ITTScanningProtocol delegate, which will be used for the BLE scanning
     *
     * @param delegate                      The ITTScanningProtocol delegate to remove
     */
    public void removeScanDelegate(ITTScanningProtocol delegate){

        if(delegate != null){
            synchronized (scanDelegatesLock) {
                scanDelegates.remove(delegate);
            }
        }
    }


    /**
     * Add an ITTScanStatusDelegate delegate, which will be used for the BLE scanning status updates
     *
     * @param delegate                      The ITTScanStatusDelegate delegate to add
     */
    public void addScanStatusDelegate(ITTScanStatusDelegate delegate){

        if(delegate != null){
            synchronized (scanStatusDelegatesLock) {
                scanStatusDelegates.add(delegate);
            }
        }
    }

    /**
     * Remove an ITTScanStatusDelegate delegate, which will be used for the BLE scanning status updates
     *
     * @param delegate                      The ITTScanStatusDelegate delegate to remove
     */
    public void removeScanStatusDelegate(ITTScanStatusDelegate delegate){

        if(delegate != null){
            synchronized (scanStatusDelegatesLock) {
                scanStatusDelegates.remove(delegate);
            }
        }
    }

    /**
     * Set a AWS MQTT implementation delegate
     *
     * @param mqttConnectionStatusDelegate          The delegate that implements the AWS MQTT status updates
     * <br>
     */
    public void setMqttConnectionStatusDelegate(ITTAWSMqttConnectionStatusDelegate mqttConnectionStatusDelegate){
        this.mqttConnectionStatusDelegate = mqttConnectionStatusDelegate;
        ITTIoTManager.setMqttConnectionStatusDelegate(mqttConnectionStatusDelegate);
    }

    private void setValidatingRssiForFirmwareUpdateDelegate(ITTValidatingRssiForFirmwareUpdateDelegate delegate, ITTBLECommand command){
        this.validatingRssiForFirmwareUpdateDelegate = delegate;
        this.command = command;
    }

    void setHasFirmwareUpdateStarted(boolean hasFirmwareUpdateStarted){
        synchronized (firmwareUpdateLock) {
            this.hasFirmwareUpdateStarted = hasFirmwareUpdateStarted;
        }
    }

    void setFirmwareUpdateDelegate(ITTOTAFirmwareUpdateDelegate delegate, String macAddress){
        this.firmwareUpdateDelegate = delegate;
        this.firmwareUpdateMacAddress = macAddress;
    }

    /**
     * Set the Delegate that implements system specific platform features and user interface.
     *
     * @param systemInfoAndUIDelegate       The ittSystemInfoAndUIDelegate delegate to set
     */
    public void setIttSystemInfoAndUIDelegate(ITTSystemInfoAndUIDelegate systemInfoAndUIDelegate){
        if (systemInfoAndUIDelegate == null) {
            throw new ITTSystemInfoException("Ensure providing ITTSensorManager with a proper delegate");
        }

        ITTSystemInfoAndUIDelegateManager.setIttSystemInfoAndUIDelegate(systemInfoAndUIDelegate);
    }

    /**
     * Notifies ITTScanStatusDelegate delegates with the newly detected scanning status
     *
     * @param scanningStatus                      The scanning status to notify the ITTScanStatusDelegate delegates
     */
    private void notifyDelegatesWithScanStatus(ITTScanStatusDelegate.ITTScanStatus scanningStatus){

        // Delegates are called with the lock held. A delegate must not add or remove status
        // delegates from inside this callback, since the list is being iterated.
        synchronized (scanStatusDelegatesLock) {

            if(!scanStatusDelegates.isEmpty()) {

                Iterator<ITTScanStatusDelegate> iterator = scanStatusDelegates.iterator();
                while (iterator.hasNext()) {
                    ITTScanStatusDelegate delegate = iterator.next();
                    delegate.sensorManagerDidUpdateScanStatus(this, scanningStatus);
                }
            }

        }
    }

    void notifyDelegatesWithBLEStatus(int scanningStatus){

        synchronized (scanStatusDelegatesLock) {

            if(!scanStatusDelegates.isEmpty()) {

                Iterator<ITTScanStatusDelegate> iterator = scanStatusDelegates.iterator();
                while (iterator.hasNext()) {
                    ITTScanStatusDelegate delegate = iterator.next();
                    delegate.sensorManagerDidUpdateBLEState(this, scanningStatus);
                }
            }

        }
    }

    /**
     * Start scanning for BLE peripherals
     *
     * @param restartScanningAutomatically                 If true, scanning restarts automatically when the connected peripheral disconnects
     */
    public void startScan(boolean restartScanningAutomatically){

        this.restartScanningAutomatically = restartScanningAutomatically;

        // Uses the status looper if one was set, otherwise the scanning looper. Start, stop,
        // restart and reset all choose the handler this way, so they run in order on one thread.
        Handler handler = scanningStatusHandler == null ? scanningHandler : scanningStatusHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                startScanNotifyDelegates(true);
            }
        });

    }

    public boolean isRestartScanningAutomatically() {
        return restartScanningAutomatically;
    }

    private void startScanNotifyDelegates(boolean notifyDelegates){

        if(bAdapter != null && bAdapter.isEnabled()){

            try {
                bleScanner.startScan(scanFilters, bleScanSettings, bleLeScanCallback);
            } catch (NullPointerException ex) {
                Log.e("BluetoothError", "Cannot start scan. Unexpected NullPointerException.", ex);
            } catch (IllegalStateException ex) {
                Log.e("BluetoothError", "Cannot start scan. Bluetooth may be turned off.");
            } catch (IllegalArgumentException ex) {
                Log.e("BluetoothError", ex.getMessage());
            } catch (Exception ex) {
                Log.e("BluetoothError", ex.getMessage());
            }

        }

        // Marked as scanning even when the adapter is off or startScan threw, so the restart timer
        // keeps retrying on every tick.
        scanning = true;

        startRestartTimer();

        if(notifyDelegates){
            notifyDelegatesWithScanStatus(ITTScanStatusDelegate.ITTScanStatus.ITTScanStatusScanning);
        }
    }

    private void startRestartTimer(){

        // Any earlier timer is cancelled, so only one restart cycle runs at a time.
        if(restartTimer != null){
            restartTimer.cancel();
            restartTimer.purge();
        }

        restartTimer = new Timer();
        final Handler handler = scanningStatusHandler == null ? scanningHandler : scanningStatusHandler;

        // The first restart comes after 10 s, then every scanRestartInterval seconds (default 10,
        // i.e. 10,000 ms). The task only posts, so the restart itself runs on the start/stop
        // looper.
        restartTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                handler.post(restartScanRunnable);
            }

        }, 10000L, configuration.scanRestartInterval * 1000);

    }

    private void restartScan() {
        // A tick may still be queued after stopScan, so it is skipped once scanning is off.
        if (!scanning) {
            return;
        }

        if(!disableLogs) {
            Log.d("ITTSensorManager", "Restarting scan...");
        }
        // Restarting without notifying means delegates see no scanning/not-scanning flicker.
        stopScanNotifyDelegates(false);
        startScanNotifyDelegates(false);
    }

    /**
     * Sets up BLE scanning parameters
     */
    private void initializeBleScanParameters() {

        // A single runnable is created here and posted on every restart tick.
        restartScanRunnable = new ITTSensorManager.RestartScanRunnable();

        bleScanner = bAdapter.getBluetoothLeScanner();
        // While Bluetooth is off, the filters, settings and callback stay unset.
        // initializeBleScanParametersAfterBluetoothIsEnabled must be called once Bluetooth is on.
        if (bAdapter.isEnabled() && bleScanner != null) {

            // Setup filters for scanning.
            ScanFilter scanFilter1 = new ScanFilter.Builder().setServiceUuid(configuration.scanUUIDs.get(0)).build();
            // Needs at least five scan UUIDs in the configuration. defaultConfiguration supplies
            // exactly five, in this order.
            ScanFilter scanFilter2 = new ScanFilter.Builder().setServiceUuid(configuration.scanUUIDs.get(1)).build();
            ScanFilter scanFilter3 = new ScanFilter.Builder().setServiceUuid(configuration.scanUUIDs.get(2)).build();
            ScanFilter scanFilter4 = new ScanFilter.Builder().setServiceUuid(configuration.scanUUIDs.get(3)).build();
            ScanFilter scanFilter5 = new ScanFilter.Builder().setServiceUuid(configuration.scanUUIDs.get(4)).build();

            // Filters are appended, so the list has to be cleared before this setup runs again, as
            // resetBluetooth does. Android reports a result that matches any one of the filters.
            scanFilters.add(scanFilter1);
            scanFilters.add(scanFilter2);
            scanFilters.add(scanFilter3);
            scanFilters.add(scanFilter4);
            scanFilters.add(scanFilter5);

            // Settings for scanning. For low latency set ScanSetting.SCAN_MODE_LOW_LATENCY.
            // For background scanning, you may set SCAN_MODE_OPPORTUNISTIC
            bleScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            bleLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Each result is handed to the scanning looper, so parsing and the
                    // discovered-packet maps run on that thread rather than on the Bluetooth
                    // callback thread.
                    ScanningCallbackRunnable runnable = new ScanningCallbackRunnable();
                    runnable.setScanResult(result);
                    // scanningHandler is read for each result, so a looper set later with
                    // setScanningLooper applies to subsequent results.
                    scanningHandler.post(runnable);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
            public void onScanFailed(int errorCode) {
            }
            };
        }else{
            // enable bluetooth first
            enableBluetoothViaDelegate();
        }
    }

    public void initializeBleScanParametersAfterBluetoothIsEnabled() {
        initializeBleScanParameters();
    }

    public void resetBluetooth() {
        Handler handler = scanningStatusHandler == null ? scanningHandler : scanningStatusHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stops with notification first, so delegates see the not-scanning state during
                // the reset.
                stopScanNotifyDelegates(true);
                // Nulling the manager makes initialize fetch the manager and adapter again. The
                // filters are cleared so the setup does not append a second set.
                bManager = null;
                bAdapter = null;
                initialize();
                scanFilters.clear();
                initializeBleScanParameters();
            }
        });
    }

    /**
     * Enable Bluetooth on Android device via the system info and UI delegate
     */
    private void enableBluetoothViaDelegate(){

            ITTSystemInfoAndUIDelegateManager.enableBluetooth();
    }

    private class ScanningCallbackRunnable implements Runnable {

        private ScanResult result;

        @Override
        public void run() {

            // Results without a scan record are ignored.
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                showAlertMessage("ScanRecord is null");
                return;
            }

            String deviceName;

            if (scanRecord.getDeviceName() != null) {
                deviceName = scanRecord.getDeviceName();
            }else{
                // Without an advertised name, a name derived from the device address is used, and
                // it becomes the map key for this device.
                deviceName = ITTStringUtils.splitAndReverseString(result.getDevice().getAddress(), "\\:");
            }

            if(deviceName == null || !deviceName.matches("^(\\p{XDigit}{2}[:.-]?){5}\\p{XDigit}{2}$")){
                showAlertMessage("deviceName matching error");
                return;
            }

                Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
                        // Branch order matters. Each iA3 pair includes ITT_IALERT_UUID, so the
                        // pairs must be tested before the iA2 branch that matches ITT_IALERT_UUID
                        // alone.
                        if(serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID)) && serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_3_ALTERNATE_UUID_1))){
                            if(isAllowsiALERT3()) {
                                didDiscoverIAlert3WithPeripheral(result, deviceName, 1);
                            }
                        }else if(serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID)) && serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_3_ALTERNATE_UUID_2))){
                            if(isAllowsiALERT3()) {
                                didDiscoverIAlert3WithPeripheral(result, deviceName, 2);
                            }
                        }else if(serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID)) && serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_3_BOOTLOADER_UUID))){
                            if(isAllowsiALERT3()) {
                                didDiscoverIAlert3BootloaderPacket(result, deviceName);
                            }
                        }else if(serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID))){
                            didDiscoverIAlertWithPeripheral(result);
                        }else if(serviceData.containsKey(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_ALTERNATE_UUID))){
                            didDiscoverPressureSensorWithPeripheral(result);
                        }else if (serviceData.isEmpty() && isAllowsiALERT3()){
                            didDiscoverIAlert3BootloaderPacket(deviceName, result);
                        }

        }

        void setScanResult(ScanResult result){
            this.result = result;
        }

    }

    /**
     * Stop scanning for BLE peripherals
     */
    public void stopScan(){

        Handler handler = scanningStatusHandler == null ? scanningHandler : scanningStatusHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopScanNotifyDelegates(true);
            }
        });
    }

    private void stopScanNotifyDelegates(boolean notifyDelegates){

        // With Bluetooth off the scanner is not touched, but the restart timer is still cancelled
        // and the flag cleared.
        if(bAdapter != null && bAdapter.isEnabled()) {

            try {
                bleScanner.stopScan(bleLeScanCallback);
                bleScanner.flushPendingScanResults(bleLeScanCallback);
            } catch (NullPointerException ex) {
                Log.e("BluetoothError", "Cannot stop scan. Unexpected NullPointerException.", ex);
            } catch (IllegalStateException ex) {
                Log.w("BluetoothError", "Cannot stop scan. Bluetooth may be turned off.");
            } catch (IllegalArgumentException ex) {
                Log.e("BluetoothError", ex.getMessage());
            } catch (Exception ex) {
                Log.e("BluetoothError", ex.getMessage());
            }
        }

        if(restartTimer != null) {
            restartTimer.cancel();
            restartTimer.purge();
        }

        scanning = false;

        if(notifyDelegates) {
            notifyDelegatesWithScanStatus(ITTScanStatusDelegate.ITTScanStatus.ITTScanStatusNotScanning);
        }
    }

    /**
     * Set the Looper of the scanning events Thread
     *
     * @param looper                                      The Looper of the scanning events Thread
     */
    public void setScanningLooper(Looper looper) throws IllegalArgumentException {
        if (looper == null) {
            Log.e("ITTSensorManager: ", "The Looper of the scanning events Thread cannot be null");
            throw new IllegalArgumentException("The Looper of the scanning events Thread cannot be null");
        }

        scanningHandler = new Handler(looper);
    }

    /**
     * Set the Looper of the start/stop scanning events Thread
     *
     * @param looper                                      The Looper of the start/stop scanning events Thread
     */
    public void setScanningStatusLooper(Looper looper) throws IllegalArgumentException {
        if (looper == null) {
            Log.e("ITTSensorManager: ", "The Looper of the start/stop scanning events Thread cannot be null");
            throw new IllegalArgumentException("The Looper of the start/stop scanning events Thread cannot be null");
        }

        scanningStatusHandler = new Handler(looper);
    }

    /**
     * Set the delay (in milliseconds) after stopping the BLE scan process (default is 0)
     *
     *  @param delayAfterStopScan                         The delay (in mills) after the stopping the BLE scan process
     */
    public void setDelayAfterStopScan(long delayAfterStopScan) {
        // Applied in connectWithPeripheral as a sleep on the calling thread; 0 or less means no
        // delay.
        this.delayAfterStopScan = delayAfterStopScan;
    }

    /**
     * An iA3 advertising packet has been discovered and parsed.
     * If the packet's hardware/software revision is supported, it is stored for immediate use and forwarded to the scan delegates.
     * If it has changed from the packet previously discovered from the same device, or the last upload is older than an hour, the packet is uploaded.
     * The RSSI values of the device are updated.
     *
     * @param aResult             A Bluetooth peripheral that has advertised the provided packet
     * @param aDeviceName         The name of the packet's device
     * @param serviceDataMapVariant 1 - "0000fea4-0000-1000-8000-00805f9b34fb", 2 - "0000fce8-0000-1000-8000-00805f9b34fb"
     */
    private void didDiscoverIAlert3WithPeripheral(ScanResult aResult, String aDeviceName, int serviceDataMapVariant){

        final Map<ParcelUuid, byte[]> serviceDataMap = aResult.getScanRecord().getServiceData();

        byte[] primaryAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID));

        byte[] secondaryAdvertisingData;
        if(serviceDataMapVariant == 1) {
            secondaryAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_3_ALTERNATE_UUID_1));
        }else{
            secondaryAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_3_ALTERNATE_UUID_2));
        }

        if (primaryAdvertisingData == null){
            showAlertMessage("iA3 Primary Service data is null");
            return;
        }

        if (secondaryAdvertisingData == null){
            showAlertMessage("iA3 Secondary Service data is null");
            return;
        }

        ITTLEPacket parsedPacket = ITTLEPacket.generatePacket(aDeviceName, aResult.getDevice().getAddress(), primaryAdvertisingData, secondaryAdvertisingData);

        if( !(parsedPacket instanceof ITTiAlert3AdvertisingPacket)){
            showAlertMessage("An iA3 sensor has wrong device type");
            return;
        }

        ITTiAlert3AdvertisingPacket iAlert3AdvertisingPacket = (ITTiAlert3AdvertisingPacket)parsedPacket;

        int minHardwareSoftwareRevision = !iAlert3AdvertisingPacket.isIAlert3OHS() ? minSupportedIAlert3HardwareSoftwareRevision : minSupportedIAlert3OHSHardwareSoftwareRevision;
        int maxHardwareSoftwareRevision = !iAlert3AdvertisingPacket.isIAlert3OHS() ? maxSupportedIAlert3HardwareSoftwareRevision : maxSupportedIAlert3OHSHardwareSoftwareRevision;
        // Packets outside the supported revision range are dropped without being stored. The range
        // is 8..19 for iA3 and 18..21 for OHS, both bounds inclusive.
        if(iAlert3AdvertisingPacket != null &&
                iAlert3AdvertisingPacket.getHardwareSoftwareRevision() >= minHardwareSoftwareRevision &&
                iAlert3AdvertisingPacket.getHardwareSoftwareRevision() <= maxHardwareSoftwareRevision) {

            long lastDiscoveredTime = System.currentTimeMillis();
            int rssi = aResult.getRssi();
            iAlert3AdvertisingPacket.setLastDiscovered(lastDiscoveredTime);
            iAlert3AdvertisingPacket.setRssi(rssi);

            ITTLEPacket storedPacket = null;

            // Check if this is the bootloader
            storedPacket = discoveredBootloaderPackets.get(aDeviceName);
            // A device that advertises normally again has left bootloader mode, so its bootloader
            // entry is dropped.
            if (storedPacket != null) {
                discoveredBootloaderPackets.remove(aDeviceName);
            }

            boolean sameAdvertisingPacket = false;
            storedPacket = discoveredPackets.get(aDeviceName);

            if (storedPacket == null || !storedPacket.equals(iAlert3AdvertisingPacket)) {
                sameAdvertisingPacket = false;

            } else {
                sameAdvertisingPacket = true;
            }

            if (storedPacket != null) {

                // Carry the last-upload timestamp over from the previous packet, so the one-hour
                // window counts from the last upload and not from this discovery.
                iAlert3AdvertisingPacket.setStoredForUpload(storedPacket.getStoredForUpload());
            }

            synchronized (discoveredPackets) { discoveredPackets.put(aDeviceName, iAlert3AdvertisingPacket); }

            // Radio-misconfigured packets are still stored and still feed the RSSI window below.
            // They are neither forwarded nor uploaded.
            if (!iAlert3AdvertisingPacket.isRadioMisconfigured()) {

                // getAllPackets is never changed in this class, so every advertisement reaches the
                // delegates. With false, only changed packets would.
                if((getAllPackets == false && !sameAdvertisingPacket) || getAllPackets == true){
                    notifyDelegatesWithNewIAlertPeripheral(aResult, iAlert3AdvertisingPacket);
                }

                // storedPacket is non-null whenever sameAdvertisingPacket is true, so the
                // elapsed-time term never reads a null. Upload when the packet changed, or when it
                // repeats and more than 3,600,000 ms passed since its last upload. Last upload at
                // T means an identical packet is uploaded again only after T + 3,600,000 ms.
                if (!sameAdvertisingPacket || (lastDiscoveredTime - storedPacket.getStoredForUpload()) > timeThresholdForPacketUploading) {
                    iAlert3AdvertisingPacket.setStoredForUpload(lastDiscoveredTime);
                    uploadIAlert3AdvertisingPacket(iAlert3AdvertisingPacket);
                }
            }

            updateRssiValues(aDeviceName, lastDiscoveredTime, aResult);
        }
    }

    /**
     * Keeps a sliding window of at most numberOfRssiValues RSSI samples per device, keyed by
     * discovery time in ms. A value of -1 turns collection off. Two samples from the same
     * millisecond share a key, so the later one replaces the earlier.
     */
    private void updateRssiValues(String macAddress, long lastDiscoveredTime, ScanResult aResult){

        synchronized (rssiLock) {

            if (numberOfRssiValues == -1) {
                return;
            }


            HashMap<Long, Integer> rssiValues = rssiValuesMap.get(macAddress);
            if (rssiValues == null) {
                rssiValues = new HashMap<Long, Integer>();
            }


            // When the window is full, the oldest sample is dropped before the new one is added.
            // Example: a window of 3 holding t=100, 200, 300 evicts 100 when a sample at 400
            // arrives.
            if (rssiValues.keySet().size() >= numberOfRssiValues) {

                Long oldestKey = getOldestRssiValueTimestamp(macAddress);

                if (oldestKey == null) {
                    rssiValues.put(lastDiscoveredTime, aResult.getRssi());
                } else {
                    rssiValues.remove(oldestKey);
                    rssiValues.put(lastDiscoveredTime, aResult.getRssi());
                }

            } else {
                rssiValues.put(lastDiscoveredTime, aResult.getRssi());
            }

            rssiValuesMap.put(macAddress, rssiValues);

            // Samples are forwarded to the validator only while an averaging run is active for
            // this device. rssiLock is reentrant, and the validator runs while it is held.
            if (validatingRssiForFirmwareUpdateDelegate == null || macAddressForRssiValues == null || !macAddressForRssiValues.equals(macAddress)) {
                return;
            }

            // RSSI averaging is in progress, and this advertisement is for it
            validatingRssiForFirmwareUpdateDelegate.validateRssiForFirmwareUpdate(macAddress, lastDiscoveredTime, aResult.getRssi());
        }

    }

    /**
     * An iA3 bootloader advertising packet has been discovered and parsed.
     * If the packet's hardware/software revision is supported, it is stored for immediate use and the bootloader peripheral is forwarded to the scan delegates.
     * If the packet comes from the peripheral targeted by the firmware update, the firmware update delegate is notified.
     *
     * @param aResult             A Bluetooth peripheral that has advertised the provided packet
     * @param aDeviceName         The name of the packet's device
     */
    private void didDiscoverIAlert3BootloaderPacket(ScanResult aResult, String aDeviceName){

        Log.d("Bluetooth scanning", "Bootloader Rev3 packet has been detected");
        final Map<ParcelUuid, byte[]> serviceDataMap = aResult.getScanRecord().getServiceData();

        byte[] primaryAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID));
        byte[] bootloaderAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_3_BOOTLOADER_UUID));

        if (primaryAdvertisingData == null){
            showAlertMessage("iA3 Primary Service data is null");
            Log.d("Bluetooth scanning", "iA3 Primary Service data is null");
            return;
        }

        if (bootloaderAdvertisingData == null){
            showAlertMessage("iA3 Bootloader Service data is null");
            Log.d("Bluetooth scanning", "iA3 Bootloader Service data is null");
            return;
        }

        ITTLEPacket parsedPacket = ITTLEPacket.generatePacket(aDeviceName, aResult.getDevice().getAddress(), primaryAdvertisingData, bootloaderAdvertisingData);

        if( !(parsedPacket instanceof ITTiAlert3AdvertisingPacket) || !parsedPacket.isInBootloaderMode()){
            showAlertMessage("An iA3 sensor has wrong device type or is not in Bootloader mode");
            Log.d("Bluetooth scanning", "An iA3 sensor has wrong device type or is not in Bootloader mode");
            return;
        }

        ITTiAlert3AdvertisingPacket iAlert3AdvertisingPacket = (ITTiAlert3AdvertisingPacket)parsedPacket;

        int minHardwareSoftwareRevision = !iAlert3AdvertisingPacket.isIAlert3OHS() ? minSupportedIAlert3HardwareSoftwareRevision : minSupportedIAlert3OHSHardwareSoftwareRevision;
        int maxHardwareSoftwareRevision = !iAlert3AdvertisingPacket.isIAlert3OHS() ? maxSupportedIAlert3HardwareSoftwareRevision : maxSupportedIAlert3OHSHardwareSoftwareRevision;
        if(iAlert3AdvertisingPacket != null &&
                iAlert3AdvertisingPacket.getHardwareSoftwareRevision() >= minHardwareSoftwareRevision &&
                iAlert3AdvertisingPacket.getHardwareSoftwareRevision() <= maxHardwareSoftwareRevision) {

            long lastDiscoveredTime = System.currentTimeMillis();
            int rssi = aResult.getRssi();
            iAlert3AdvertisingPacket.setLastDiscovered(lastDiscoveredTime);
            iAlert3AdvertisingPacket.setRssi(rssi);

            ITTLEPacket storedBootloaderPacket = null;
            boolean sameAdvertisingPacket = false;
            storedBootloaderPacket = discoveredBootloaderPackets.get(aDeviceName);

            if (storedBootloaderPacket == null || !storedBootloaderPacket.equals(iAlert3AdvertisingPacket)) {
                sameAdvertisingPacket = false;

            } else {
                sameAdvertisingPacket = true;
            }

            if (storedBootloaderPacket != null) {

                iAlert3AdvertisingPacket.setStoredForUpload(storedBootloaderPacket.getStoredForUpload());
            }

            discoveredBootloaderPackets.put(aDeviceName, iAlert3AdvertisingPacket);

            if (!iAlert3AdvertisingPacket.isRadioMisconfigured()) {

                // The update target is matched against the device name used as the map key.
                boolean isFirmwareUpdateTarget = firmwareUpdateDelegate != null && firmwareUpdateMacAddress != null && firmwareUpdateMacAddress.equals(aDeviceName);

                if((!getAllPackets && !sameAdvertisingPacket) || getAllPackets){
                    notifyDelegatesWithNewIAlert3BootloaderPeripheral(aDeviceName, aResult, iAlert3AdvertisingPacket, isFirmwareUpdateTarget);
                }

                // storedForUpload is advanced, but bootloader packets are never uploaded and do
                // not feed the RSSI window.
                if (!sameAdvertisingPacket || (lastDiscoveredTime - storedBootloaderPacket.getStoredForUpload()) > timeThresholdForPacketUploading) {
                    iAlert3AdvertisingPacket.setStoredForUpload(lastDiscoveredTime);
                }

                if(isFirmwareUpdateTarget) {

                    // Delegate call method didDiscoverIAlert3BootloaderPacket
                    firmwareUpdateDelegate.didDiscoverIAlert3BootloaderPacket(aDeviceName, aResult.getDevice(), iAlert3AdvertisingPacket);
                    Log.d("Bluetooth scanning", "OTA started");

                }else{
                    if(firmwareUpdateDelegate == null){
                        Log.d("Bluetooth scanning", "The firmware update delegate is not set");
                    }
                    if(firmwareUpdateMacAddress == null){
                        Log.d("Bluetooth scanning", "The firmware update macAddress is not set");
                    }
                    if(firmwareUpdateMacAddress != null && !firmwareUpdateMacAddress.equals(aDeviceName)){
                        Log.d("Bluetooth scanning", "The firmware update macAddress is different");
                    }
                }

            }
        }

    }

    /**
     * An iA2 advertising packet has been discovered and parsed.
     * The packet is stored for immediate use and forwarded to the scan delegates.
     * If it has changed from the packet previously discovered from the same device, or the last upload is older than an hour, the packet is uploaded.
     * The RSSI values of the device are updated.
     *
     * @param aResult             A Bluetooth peripheral that has advertised the current packet
     */
    private void didDiscoverIAlertWithPeripheral(ScanResult aResult){
        ScanRecord scanRecord = aResult.getScanRecord();

        final Map<ParcelUuid, byte[]> serviceDataMap = scanRecord.getServiceData();

        byte[] primaryAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_UUID));

        if (primaryAdvertisingData == null){
            showAlertMessage("iA2 Primary Service data is null");
            return;
        }

        String deviceName = scanRecord.getDeviceName();
        // iA2 needs an advertised name; there is no address-derived fallback as for iA3.
        if (deviceName == null){
            showAlertMessage("iA2 deviceName is null");
            return;
        }

        ITTLEPacket parsedPacket = ITTLEPacket.generatePacket(deviceName, aResult.getDevice().getAddress(), primaryAdvertisingData, null);

        if( !(parsedPacket instanceof ITTAdvertisingPacket)){
            showAlertMessage("An iA2 sensor has wrong device type");
            return;
        }

        // Packets reported as all zeros are dropped before being stored or forwarded.
        if (parsedPacket.isEqualToAllZerosAdvertisingPacket()){
            return;
        }

        ITTAdvertisingPacket advertisingPacket = (ITTAdvertisingPacket)parsedPacket;

        if (advertisingPacket == null){
            return;
        }

        long lastDiscoveredTime = System.currentTimeMillis();
        advertisingPacket.setLastDiscovered(lastDiscoveredTime);



            ITTLEPacket storedPacket = null;
            boolean sameAdvertisingPacket = false;
            storedPacket = discoveredPackets.get(deviceName);

            if (storedPacket == null || !storedPacket.equals(advertisingPacket)) {
                sameAdvertisingPacket = false;

            } else {
                sameAdvertisingPacket = true;


            }

            if (storedPacket != null) {

                advertisingPacket.setStoredForUpload(storedPacket.getStoredForUpload());
            }

            synchronized (discoveredPackets) { discoveredPackets.put(deviceName, advertisingPacket); }

            if (!advertisingPacket.isRadioMisconfigured()) {

                if((getAllPackets == false && !sameAdvertisingPacket) || getAllPackets == true){
                    notifyDelegatesWithNewIAlertPeripheral(aResult, advertisingPacket);
                }

                if (!sameAdvertisingPacket || (lastDiscoveredTime - storedPacket.getStoredForUpload()) > timeThresholdForPacketUploading) {
                    advertisingPacket.setStoredForUpload(lastDiscoveredTime);
                    uploadIAlertAdvertisingPacket(advertisingPacket);
                }
            }

            updateRssiValues(deviceName, lastDiscoveredTime, aResult);
    }

    /**
     * A Pressure sensor advertising packet has been discovered and parsed.
     * The packet is stored for immediate use and forwarded to the scan delegates.
     * If it has changed from the packet previously discovered from the same device, or the last upload is older than an hour, the packet is uploaded.
     * The RSSI values of the device are updated.
     *
     * @param aResult             A Bluetooth peripheral that has advertised the current packet
     */
    private void didDiscoverPressureSensorWithPeripheral(ScanResult aResult){

        ScanRecord scanRecord = aResult.getScanRecord();

        final Map<ParcelUuid, byte[]> serviceDataMap = scanRecord.getServiceData();

        byte[] primaryAdvertisingData = serviceDataMap.get(ParcelUuid.fromString(ITTSensorManagerConfiguration.ITT_IALERT_ALTERNATE_UUID));

        if (primaryAdvertisingData == null){
            return;
        }

        String deviceName = scanRecord.getDeviceName();

        ITTLEPacket parsedPacket = ITTLEPacket.generatePacket(deviceName, aResult.getDevice().getAddress(), primaryAdvertisingData, null);

        if( !(parsedPacket instanceof ITTPressureAdvertisingPacket)){
            showAlertMessage("A Pressure sensor has wrong device type");
            return;
        }

        ITTPressureAdvertisingPacket pressureSensorAdvertisingPacket = (ITTPressureAdvertisingPacket)parsedPacket;

        if (pressureSensorAdvertisingPacket == null){
            return;
        }

        long lastDiscoveredTime = System.currentTimeMillis();
        pressureSensorAdvertisingPacket.setLastDiscovered(lastDiscoveredTime);

            ITTLEPacket storedPacket = null;
            boolean sameAdvertisingPacket = false;
            storedPacket = discoveredPackets.get(deviceName);

            if (storedPacket == null || !storedPacket.equals(pressureSensorAdvertisingPacket)) {
                sameAdvertisingPacket = false;

            } else {
                sameAdvertisingPacket = true;

            }

            if (storedPacket != null) {

                pressureSensorAdvertisingPacket.setStoredForUpload(storedPacket.getStoredForUpload());
            }

            synchronized (discoveredPackets) { discoveredPackets.put(deviceName, pressureSensorAdvertisingPacket); }

            if (!pressureSensorAdvertisingPacket.isRadioMisconfigured()) {

                if((getAllPackets == false && !sameAdvertisingPacket) || getAllPackets == true){
                    notifyDelegatesWithNewIAlertPeripheral(aResult, pressureSensorAdvertisingPacket);
                }

                if (!sameAdvertisingPacket || (lastDiscoveredTime - storedPacket.getStoredForUpload()) > timeThresholdForPacketUploading) {
                    pressureSensorAdvertisingPacket.setStoredForUpload(lastDiscoveredTime);
                    uploadPressureSensorAdvertisingPacket(pressureSensorAdvertisingPacket);
                }
            }

            updateRssiValues(deviceName, lastDiscoveredTime, aResult);
    }

    /**
     * An IAlert3 bootloader advertising packet has been discovered and if it is the iAlert3 looking for.
     *
     * @param deviceName           The name of the packet's device
     * @param aResult             A Bluetooth peripheral that has advertised the current packet
     */
    private void didDiscoverIAlert3BootloaderPacket(String deviceName, ScanResult aResult){

        Log.d("Bluetooth scanning", "Bootloader Rev1 or Rev2 packet has been detected");

        // forOTA here only means a firmware update delegate is set, whatever its target. The
        // delegate itself is called only for a matching address.
        notifyDelegatesWithNewIAlert3BootloaderPeripheral(deviceName, aResult, null, firmwareUpdateDelegate != null);

        if(firmwareUpdateDelegate != null && firmwareUpdateMacAddress != null && firmwareUpdateMacAddress.equals(deviceName)) {

            // Delegate call method didDiscoverIAlert3BootloaderPacket
            firmwareUpdateDelegate.didDiscoverIAlert3BootloaderPacket(deviceName, aResult.getDevice(), null);
        }

    }

    private void showRssiValue(){

        Integer[] rssiValuesArray = Arrays.copyOf(rssiValuesList.toArray(), rssiValuesList.toArray().length, Integer[].class);

        int sum=0;
        for(int value:rssiValuesArray){
            sum+=value;
        }

        int average=sum/rssiValuesArray.length;

        Toast.makeText(mContext, "Average Rssi value: " + average, Toast.LENGTH_LONG).show();


    }

    private void notifyDelegatesWithNewIAlertPeripheral(ScanResult aResult, ITTLEPacket aPacket){

        // Same rule for scan delegates: they are called with the lock held while the list is
        // iterated.
        synchronized (scanDelegatesLock) {

            if (!scanDelegates.isEmpty()) {

                Iterator<ITTScanningProtocol> iterator = scanDelegates.iterator();
                while (iterator.hasNext()) {
                    ITTScanningProtocol scanningDelegate = iterator.next();
                    scanningDelegate.ittSensorManagerDidDetectIAlert(this, aResult, aPacket);
                }
            }
        }
    }

    private void notifyDelegatesWithNewIAlert3BootloaderPeripheral(String macAddress, ScanResult aResult, ITTLEPacket aPacket, boolean forOTA){

        synchronized (scanDelegatesLock) {

            if (!scanDelegates.isEmpty()) {

                Iterator<ITTScanningProtocol> iterator = scanDelegates.iterator();
                while (iterator.hasNext()) {
                    ITTScanningProtocol scanningDelegate = iterator.next();
                    // For Rev1/Rev2 bootloader records reported without a firmware update
                    // delegate, delegates are given the firmware update target address whenever
                    // one is set.
                    if(!forOTA && aPacket == null && firmwareUpdateMacAddress != null) {
                        macAddress = firmwareUpdateMacAddress;
                    }
                    scanningDelegate.ittSensorManagerDidDetectIAlert3InBootloaderMode(this, macAddress, aResult, aPacket, forOTA);
                }
            }
        }
    }

    /**
     * Checks if the provided packet is good for connecting to, or not
     *
     * @param targetIALERT : The target ITTBLECommand of the received packet
     * @param peripheral : The bluetooth peripheral the command will be send to
     * @param packetForTargetIAlert : The target packet that should have a suitable RSSI for executing the command
     * @param errorStatuses : A List containing the error descriptions of each command, If it waits for execution
     * @return True, if connecting to peripheral is permitted
     */
    boolean canConnectToPeripheral(ITTBLECommand targetIALERT, BluetoothDevice peripheral, ITTLEPacket packetForTargetIAlert, List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errorStatuses){

        boolean canConnect = isBluetoothAvailable();
        // Bluetooth Not Available
        if (!canConnect){

            targetIALERT.addCommandLog("Bluetooth Not Available");
            errorStatuses.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable);
            return false;
        }

        canConnect = isPeripheralInRange(packetForTargetIAlert);
        // Out Of Range
        if (!canConnect){

            // Out of range records the error and returns false without the later checks.
            targetIALERT.addCommandLog("Out Of Range");
            errorStatuses.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange);
        }else{

            // With no firmware update delegate and no target address set, every command goes
            // through RSSI averaging first. The usual false result then only means execution is
            // deferred until averaging passes.
            if(targetIALERT instanceof ITTiAlert3OTAFirmwareUpdateCommand && firmwareUpdateDelegate == null && firmwareUpdateMacAddress == null){

                targetIALERT.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.ValidatingRssiForFirmwareUpdate);
                return startRssiValidationForCommand(targetIALERT, packetForTargetIAlert);
            }

            if(!(targetIALERT instanceof ITTiAlert3OTAFirmwareUpdateCommand) && firmwareUpdateDelegate == null && firmwareUpdateMacAddress == null){

                targetIALERT.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.ValidatingRssi);
                return startRssiValidationForCommand(targetIALERT, packetForTargetIAlert);
            }

            // Reached only while a firmware update delegate or target address is set. The
            // peripheral must have a name or be an iA3, iA3 Digital or OHS sensor.
            if(peripheral.getName() != null ||
                    packetForTargetIAlert.getPeripheralType() == ITTLEPacket.SensorType.iAlert3 ||
                    packetForTargetIAlert.getPeripheralType() == ITTLEPacket.SensorType.iAlert3Digital ||
                    packetForTargetIAlert.getPeripheralType() == ITTLEPacket.SensorType.OHS){ // Valid Peripheral
                canConnect = true;
            }else{

                canConnect = false;
                errorStatuses.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidPeripheral);
            }
        }

        return canConnect;

    }

    /**
     * Returns the Bluetooth adapter
     *
     * @return BluetoothAdapter If SDK is initialized properly, null if Bluetooth is not available on the Android device
     */
    public BluetoothAdapter getBluetoothAdapter(){
        return this.bAdapter;
    }

    /**
     * Returns the Bluetooth adapter bonded devices
     *
     * @return Set<BluetoothDevice> If Bluetooth is available, null if Bluetooth is not available
     */
    public Set<BluetoothDevice> getBondedDevices(){

        if(isBluetoothAvailable()){
            return bAdapter.getBondedDevices();
        }

        return null;
    }

    /**
     * Checks if the provided device is in bonded state
     *
     * @param device : The device we should check, if it is in bonded state
     * @return True, if the device is in bonded state
     */
    public boolean isDeviceBonded(BluetoothDevice device){
        Set<BluetoothDevice> devices = getBondedDevices();
        // No bonded devices, or Bluetooth unavailable (null set), counts as not bonded.
        if(devices == null || devices.isEmpty()){
            return false;
        }

        for(BluetoothDevice item : devices){
            if(item.equals(device)){
                return true;
            }
        }

        return false;
    }

    public boolean isBluetoothAvailable(){
        return bAdapter != null && bAdapter.isEnabled();
    }

    public boolean areScanningSettingsInitialized(){
        return bleScanSettings != null;
    }


    /**
     * Checks if there is a connection with the provided peripheral
     *
     * @param targetIALERT : The target ITTBLECommand of the received packet
     * @param peripheral : The Bluetooth peripheral we will check for connection
     * @return True, if connecting to peripheral is permitted
     */
    boolean canConnectToAnAlreadyConnectedPeripheral(ITTBLECommand targetIALERT, BluetoothDevice peripheral){

        boolean canConnect = true;
        List<BluetoothDevice> devices = bManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTING});

        if (!devices.isEmpty()){

            Iterator<BluetoothDevice> iterator = devices.iterator();
            while(iterator.hasNext()){
                BluetoothDevice targetPeripheral = iterator.next();
                if (peripheral.equals(targetPeripheral)){
                    // A peripheral that is already connected, connecting or disconnecting can only
                    // be used by a keep-alive command that has completed.
                    if (!targetIALERT.isKeepConnectionAlive() || !targetIALERT.commandHasCompleted()){

                        canConnect = false;
                        break;
                    }
                }
            }
        }

        return canConnect;

    }

    /**
     * Sets the time threshold (in seconds) to mark an iAlert as out of range, -1 disables the check
     *
     */
    public void setTimeThresholdForOutOfRangeStatus(long timeThresholdForOutOfRangeStatus){
        // -1 turns the check off. The field is static, so the setting applies to every range
        // check.
        ITTSensorManager.timeThresholdForOutOfRangeStatus = timeThresholdForOutOfRangeStatus;
    }

    /**
     * Checks if an iAlert should be considered in range or not, based on the last packet received from the targeted alert and the connection times
     *
     * @param packet : The ITTLEPacket of the packet we will check for inRange status
     * @return True, if the current sensor is marked as in range according to its timing
     */
    boolean isPeripheralInRange(ITTLEPacket packet){

        // A threshold of -1 turns the check off, and every peripheral counts as in range.
        if(timeThresholdForOutOfRangeStatus == -1L) return true;

        boolean isInRange = true;

        long now = System.currentTimeMillis();
        // The threshold is in seconds and is scaled to milliseconds to compare with packet
        // timestamps, e.g. 120 gives a reference 120,000 ms before now.
        long reference = now - timeThresholdForOutOfRangeStatus*1000;
        // Length of the latest connection. If the last disconnect is older than the last connect,
        // the connection is still open and is measured up to now.
        long duration = (disconnectedTime < connectedTime ? System.currentTimeMillis() : disconnectedTime) - connectedTime;

        long lastDiscovered = packet.getLastDiscovered();

        // A packet older than the threshold marks the sensor out of range. The exception is a
        // packet seen before the latest connection began and within the connection's length of the
        // reference, because scanning is stopped while connected. Example: threshold 120 s, now
        // 1,000,000 ms, so the reference is 880,000. Connected at 700,000 and still connected
        // gives a duration of 300,000. A packet from 650,000 stays in range. Packets from 500,000
        // (below 580,000) or from 800,000 (after connecting) are out of range.
        if(lastDiscovered <= reference && (lastDiscovered >= connectedTime || lastDiscovered <= (reference - duration))){

            isInRange =  false;
        }

        return isInRange;

    }

    /**
     * Set the number of the RSSI values (packets received) for the RSSI averaging
     *
     */
    public void setNumberOfRssiValues(int value){
        synchronized (rssiLock) {
            // -1 turns off collection and averaging. Any other value sets both the per-device
            // window size and the minimum sample count.
            numberOfRssiValues = value;
        }
    }

    /**
     * Set the threshold for the RSSI average for the RSSI averaging for the firmware updates
     *
     */
    public void setRssiValueThresholdForOTAUpdate(int value){
        synchronized (rssiLock) {
            rssiValueThresholdForOTAUpdate = value;
        }
    }

    /**
     * Set the time to get enough RSSI values (in seconds) for the RSSI averaging
     *
     */
    public void setRssiValueTimeThreshold(long value){
        synchronized (rssiLock) {
            rssiValueTimeThreshold = value;
        }
    }


    /**
     * Set the threshold for the RSSI average for the RSSI averaging
     *
     */
    public void setRssiValueThreshold(int value){
        synchronized (rssiLock) {
            rssiValueThreshold = value;
        }
    }

    /**
     * Get the date where the most recent packet for RSSI averaging was received
     *
     * @return The newest RSSI value date
     */
    public Date getMostRecentRssiValueDate(String macAddress){
        synchronized (rssiLock) {

            Long value = getMostRecentRssiValueTimestamp(macAddress);
            return value != null ? new Date(value) : null;
        }
    }

    private Long getMostRecentRssiValueTimestamp(String macAddress){

        synchronized (rssiLock) {

            HashMap<Long, Integer> rssiValues = null;
            Long newestKey = null;

            rssiValues = rssiValuesMap.get(macAddress);
            if (rssiValues == null) {
                return null;
            }

            // Linear scan over the window. Returns null when the device has no samples.
            for (Long key : rssiValues.keySet()) {

                if (newestKey == null || key > newestKey) {

                    newestKey = key;
                }
            }

            return newestKey;

        }

    }

    /**
     * Get the date where the older packet for RSSI averaging was received
     *
     * @return The older RSSI value date
     */
    public Date getOldestRssiValueDate(String macAddress){
        synchronized (rssiLock) {

            Long value = getOldestRssiValueTimestamp(macAddress);
            return value != null ? new Date(value) : null;

        }
    }

    private Long getOldestRssiValueTimestamp(String macAddress){

        synchronized (rssiLock) {

            HashMap<Long, Integer> rssiValues = null;
            Long oldestKey = null;

            rssiValues = rssiValuesMap.get(macAddress);
            if (rssiValues == null) {
                return null;
            }

            // The smallest timestamp is the oldest sample, which is the one evicted when the
            // window is full.
            for (Long key : rssiValues.keySet()) {

                if (oldestKey == null || key < oldestKey) {

                    oldestKey = key;
                }
            }

            return oldestKey;

        }

    }

    /**
     * Checks if the provided packet is good for connecting to, or not for a command that updates the firmware
     *
     * @param packet : The packet we will check for connection
     * @return True, if updating the firmware is permitted
     */
    boolean isRssiValidForOTACommand(ITTLEPacket packet){
        // Valid only when at least numberOfRssiValues samples exist, every stored sample is
        // younger than rssiValueTimeThreshold seconds, and the integer average is strictly above
        // the OTA threshold. A single stale sample fails the check.
        synchronized (rssiLock) {

            if(numberOfRssiValues == -1) {
                return true;
            }

            HashMap<Long, Integer> rssiValues = rssiValuesMap.get(packet.getiAlertID());

            if (rssiValues == null || rssiValues.keySet().size() < numberOfRssiValues ) {

                return false;
            }

            long now = System.currentTimeMillis();
            long reference = now - rssiValueTimeThreshold * 1000;
            int average = 0;
            int numberOfPackets = 0;
            for (Long key : rssiValues.keySet()) {
                if (key > reference) {

                    average += rssiValues.get(key);
                    numberOfPackets ++;
                } else {
                    return false;
                }
            }

            // Integer division truncates toward zero. With 60 s and -93, samples -80, -90, -100
            // give -90 and pass, while -90, -93, -96 give -93 and fail.
            average /= numberOfPackets;

            if (average > rssiValueThresholdForOTAUpdate) {
                return true;
            }

            return false;

        }
    }


    /**
     * Starts RSSI averaging for a command and returns false, meaning the command must wait. The
     * validator executes it once enough strong samples arrive, or the timer fails it. Returns true
     * only when averaging is disabled with -1.
     */
    boolean startRssiValidationForCommand(ITTBLECommand command, ITTLEPacket packet){
        synchronized (rssiLock) {

            if(numberOfRssiValues == -1) {
                return true;
            }

            // Scanning must be running for advertisements to reach the validator.
            startScan(isRestartScanningAutomatically());
            command.addCommandLog("Started RSSI averaging");
            Log.d(loggingTagForSDK + loggingTagForRSSICheck + loggingTagINFO, "Started RSSI averaging");

            // A non-null list marks an averaging run in progress; it is emptied or created here.
            if (rssiValuesList != null) {

                rssiValuesList.clear();

            } else {
                rssiValuesList = new ArrayList<Integer>();
            }

            // Only samples for this packet's identifier are fed to the run.
            macAddressForRssiValues = packet.getiAlertID();

            // Set Rssi validation timer
            setValidatingRssiForFirmwareUpdateDelegate(this, command);
            rssiValidationTimer = new Timer();
            // Fires once after rssiValueTimeThreshold seconds, on the timer's own thread. The
            // default of 60 gives 60,000 ms.
            rssiValidationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (rssiLock) {

                        // A null list means the success path already cleared the run, so there is
                        // nothing to fail.
                        if(rssiValuesList != null) {
                            double[] values = getNumberOfPacketsAndRssiAverage(rssiValuesList);
                            int numberOfPackets = (int) values[0];
                            double rssiAverage = values[1];
                            // OTA commands use their own threshold. Both thresholds default to
                            // -93.
                            int threshold = command instanceof ITTiAlert3OTAFirmwareUpdateCommand ? rssiValueThresholdForOTAUpdate : rssiValueThreshold;

                            command.addCommandLog("Ran out of time in " + rssiValueTimeThreshold + " seconds. Number of Packets " + numberOfPackets + ". Average " + rssiAverage + "db");
                            Log.d(loggingTagForSDK + loggingTagForRSSICheck + loggingTagERROR, "Ran out of time in " + rssiValueTimeThreshold + " seconds. Number of Packets " + numberOfPackets + ". Average " + rssiAverage + "db");

                            if(command instanceof ITTiAlert3OTAFirmwareUpdateCommand) {

                                command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.ValidatingRssiForFirmwareUpdateFailed);
                                // At least one sample with a weak average is reported as invalid
                                // RSSI. No samples, or a passing average reached before enough
                                // samples, is reported as too few packets. Example: threshold -93
                                // and samples -90, -95, -97 average -94, giving InvalidRssi.
                                if(numberOfPackets >= 1 && rssiAverage <= threshold){
                                    command.addCommandLog("Invalid Rssi For OTA");
                                    command.runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidRssiForOTA, null);
                                }else{
                                    command.addCommandLog("Invalid Rssi For OTA due to lack of packets");
                                    command.runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidRssiForOTALessPackets, null);
                                }
                            }else{

                                command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.ValidatingRssiFailed);
                                if(numberOfPackets >= 1 && rssiAverage <= threshold){
                                    command.addCommandLog("Invalid Rssi");
                                    command.runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidRssi, null);
                                }else{
                                    command.addCommandLog("Invalid Rssi due to lack of packets");
                                    command.runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidRssiLessPackets, null);
                                }
                            }

                            command.callCommandLoggingHandler();
                            // Clear validation resources
                            clearRssiValidationResources();
                        }

                    }
                }
            }, rssiValueTimeThreshold * 1000);

            return false;
        }
    }



    //********************************************** RSSI averaging *************************************************

    /**
     *  ValidatingRssiForFirmwareUpdateDelegate: Validating RSSI for Firmware Update
     *
     * @param macAddress                Mac Address of the peripheral
     */

    @Override
    public void validateRssiForFirmwareUpdate(String macAddress, long lastDiscoveredTime, int rssi) {

        // A null list means no averaging run is active, so the sample is ignored.
        if(rssiValuesList == null){
            return;
        }

        rssiValuesList.add(rssi);

        double[] values = getNumberOfPacketsAndRssiAverage(rssiValuesList);
        int numberOfPackets = (int)values[0];
        double rssiAverage = values[1];

        command.addCommandLog("Got Packet: RSSI " + rssi + "db. Number of Packets " + numberOfPackets + ". Average " + rssiAverage + "db");
        Log.d(loggingTagForSDK + loggingTagForRSSICheck + loggingTagINFO, "Got Packet: RSSI " + rssi + "db. Number of Packets " + numberOfPackets + ". Average " + rssiAverage + "db");

        int threshold = command instanceof ITTiAlert3OTAFirmwareUpdateCommand ? rssiValueThresholdForOTAUpdate : rssiValueThreshold;
        // Passes only with at least numberOfRssiValues samples and an average strictly above the
        // threshold. Example: 3 required at threshold -93, with samples -85, -90, -100, averages
        // about -91.67 and executes on the third sample.
        if(numberOfPackets >= numberOfRssiValues && rssiAverage > threshold) {

            command.addCommandLog("Ended RSSI averaging with Success. Number of Packets " + numberOfPackets + ". Average " + rssiAverage + "db");
            Log.d(loggingTagForSDK + loggingTagForRSSICheck + loggingTagOK, "Ended RSSI averaging with Success. Number of Packets " + numberOfPackets + ". Average " + rssiAverage + "db");
            // Clearing afterwards also cancels the timer, so the timeout branch cannot fail the
            // same command.
            commandExecutor.executeCommandAfterRssiValidation(command);

            // Clear validation resources
            clearRssiValidationResources();
        }

    }

    /**
     * Returns {count, mean}, with mean 0 for an empty list. Example: -80 and -90 give {2.0,
     * -85.0}.
     */
    private double[] getNumberOfPacketsAndRssiAverage(ArrayList<Integer> rssiValuesArray){

        Integer[] rssiValuesArrayInteger = Arrays.copyOf(rssiValuesArray.toArray(), rssiValuesArray.toArray().length, Integer[].class);
        double average = 0.0;
        for (Integer i : rssiValuesArrayInteger) {
            average += i;
        }

        int numberOfPackets = rssiValuesArrayInteger.length;
        average = numberOfPackets != 0 ? average / rssiValuesArrayInteger.length : 0;

        double[] result = new double[2];
        result[0] = numberOfPackets;
        result[1] = average;

        return result;
    }

    /**
     * The delegate is nulled but the command reference is kept. Later samples are ignored because
     * the list and macAddressForRssiValues are null.
     */
    private void clearRssiValidationResources(){
        synchronized (rssiLock) {

            macAddressForRssiValues = null;
            setValidatingRssiForFirmwareUpdateDelegate(null, command);
            if (rssiValuesList != null) {

                rssiValuesList.clear();
                rssiValuesList = null;
            }
            if (rssiValidationTimer != null) {

                rssiValidationTimer.cancel();
                rssiValidationTimer.purge();
                rssiValidationTimer = null;
            }
        }
    }

    public void clearRssiValues() {
        synchronized (rssiLock) {
            rssiValuesMap.clear();
        }
    }


    // *********************************** LE2MPHY for Android 8 and above and LeCodedPhySupported ************************************************************


    /**
     * Check if the Bluetooth controller supports the LE 2M PHY feature
     *
     * @return True if PHY LE 2M is supported. This function always returns false on Android versions less than 8
     */
    public boolean isLe2MPhySupported() {
        return isLe2MPhySupported;
    }

    /**
     * Check if the Bluetooth controller supports the LE Coded PHY feature
     *
     * @return True if PHY LE Coded is supported. This function always returns false on Android versions less than 8
     */
    public boolean isLeCodedPhySupported() {
        return isLeCodedPhySupported;
    }



    // ************************************************************************************************

    /**
     * Stops scanning and connects to the provided peripheral, or reuses the connection of the most recent command if it is kept alive
     *
     * @param peripheral : The peripheral the Command instance will try to connect to
     * @param command : A bluetooth Command instance that the SDK will try to connect to its peripheral
     * @param mostRecentCommand : The most recently executed bluetooth Command instance
     * @return True, if a new connection has been started
     */
    boolean connectWithPeripheral(BluetoothDevice peripheral, ITTBLECommand command, ITTBLECommand mostRecentCommand){

        // stopScan only posts to the handler. The optional sleep then blocks this calling thread,
        // not the scanning looper, giving the stop time to run.
        stopScan();
        if(delayAfterStopScan > 0L) {
            try {
                Thread.sleep(delayAfterStopScan);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(!disableLogs) {
            Log.d("Bluetooth connection", "Connecting with peripheral");
        }

        // Addresses tracked here select the packets returned by getPacketsOfConnectedDevices, and
        // are removed again on disconnect.
        if(!connectedDevices.contains(peripheral.getAddress())){
            connectedDevices.add(peripheral.getAddress());
        }

        boolean connecting = false;

        // The open GATT and MTU of a keep-alive command are reused only when the device is fully
        // connected, and services are rediscovered on that GATT.
        if(mostRecentCommand != null && mostRecentCommand.isKeepConnectionAlive() && isAnAlreadyConnectedPeripheral(peripheral)){
            command.setmGatt(mostRecentCommand.getGatt());
            command.setMtuSize(mostRecentCommand.getMtuSize());
            command.discoverServices(mostRecentCommand.getGatt());
        }else{

            // The transport overload of connectGatt needs API 23. TRANSPORT_LE forces an LE link
            // on dual-mode devices.
            if(Build.VERSION.SDK_INT < 23){
                mBluetoothGatt = peripheral.connectGatt(mContext, false, command);
            }else {
                mBluetoothGatt = peripheral.connectGatt(mContext, false, command, BluetoothDevice.TRANSPORT_LE);
            }
            connecting = true;
        }

        // True only when a new connection was started, not when one was reused.
        return connecting;

    }

    boolean isAnAlreadyConnectedPeripheral(BluetoothDevice peripheral){

        List<BluetoothDevice> devices = bManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, new int[]{BluetoothProfile.STATE_CONNECTED});

        if (!devices.isEmpty()){

            Iterator<BluetoothDevice> iterator = devices.iterator();
            while(iterator.hasNext()){
                BluetoothDevice targetPeripheral = iterator.next();
                if (peripheral.equals(targetPeripheral)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Disconnects from the provided BLE peripheral and restarts scanning, if requested
     *
     * @param aPeripheral         BLE peripheral to disconnect
     */
    @Override
    public void disconnectFromPeripheral(BluetoothDevice aPeripheral){
        if(!disableLogs) {
            Log.d("Bluetooth connection", "Disconnecting from peripheral");
        }

        // The disconnect time sets the connection length used by isPeripheralInRange.
        setDisconnectedTime();
        connectedDevices.remove(aPeripheral.getAddress());

        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
            try {
                // Waits 500 ms between disconnect and close, giving the disconnect time to go out
                // before the GATT client is released. This blocks the calling thread.
                Thread.sleep(500);
                mBluetoothGatt.close();
            } catch (Exception e) {
                Log.d("disconectFromPeripheral", "Error: " + e.getMessage());
            }

            // Scanning restarts after 300 ms, and only if a GATT was open. startScan posts to the
            // handler, so the timer thread does no Bluetooth work itself.
            if(restartScanningAutomatically){
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startScan(restartScanningAutomatically);
                    }
                }, 300);
            }
        }
    }

    public List<ITTLEPacket> getPacketsOfConnectedDevices(){

        List<ITTLEPacket> packets = new ArrayList<ITTLEPacket>();

         if(!connectedDevices.isEmpty()){

             synchronized (discoveredPackets) {
             for(ITTLEPacket packet : discoveredPackets.values()){
                 if(connectedDevices.contains(packet.getiAlertAddress())){
                     packets.add(packet);
                 }
             }
             }
         }

        return packets;

    }

    void setConnectedTime(){
        connectedTime = System.currentTimeMillis();
    }

    void setDisconnectedTime(){
        disconnectedTime = System.currentTimeMillis();
    }

    /**
     * Forwards the connection event to the command executor
     */
    void didConnectPeripheral(){
        if(commandExecutor != null) commandExecutor.didConnectPeripheral();
    }

    /**
     * Forwards the disconnection event to the command executor
     *
     * @param status                 The final command execution status of the ITTBLECommand
     */
    void didDisconnectPeripheral(ITTBLECommand.ITTBLECommandStatus status){
        if(commandExecutor != null) commandExecutor.didDisconnectPeripheral(status);
    }

    /**
     * Forwards the failed connection event to the command executor
     */
    void didFailToConnectPeripheral(){
        if(commandExecutor != null) commandExecutor.didFailToConnectPeripheral();
    }

    /**
     * Cancels the current command, if it is allowed, and runs another bluetooth command, a combined GATT command or an iOT command, if there's an ongoing connection with a compatible peripheral, otherwise it will first connect to the correct peripheral asynchronously
     * The commands are executed asynchronously, so do not assume that values written to the connected peripheral will immediately be available after this call.
     *
     * @param command                The ITTBLECommand command to execute
     * @param peripheral                The BLE peripheral that should execute the provided command
     * @param packet                    The iAlert advertising packet of the BLE peripheral
     * @return True, if SDK allows the command to execute, false, if a command is already executing or Bluetooth is not available
     */
    public boolean executeCommand(ITTBLECommand command, BluetoothDevice peripheral, ITTLEPacket packet) {
        if(command == null) {
            Log.e("ITTSensorManager", "No Bluetooth command was provided.");
            throw new IllegalArgumentException("No Bluetooth command was provided.");
        }

        // Without the FFTTWF license, an FFTTWF command, alone or inside a compound command, is
        // rejected before any other argument check.
        if( !isAllowsFFTTWF() && (command.isAnFFTTWFCommand() || (command instanceof ITTBLECompoundCommand && ((ITTBLECompoundCommand)command).containsAnFFTTWFCommand())) ) {
            throw new IllegalArgumentException("No FFTTWF command can be executed.");
        }

        if(peripheral == null) {
            Log.e("ITTSensorManager", "No Bluetooth device for connecting was provided.");
            throw new IllegalArgumentException("No Bluetooth device for connecting was provided.");
        }

        if(packet == null) {
            Log.e("ITTSensorManager", "No Bluetooth advertising packet was provided.");
            throw new IllegalArgumentException("No Bluetooth advertising packet was provided.");
        }

        boolean allowsExecution = false;

        if (command != null){
            // Routes the command's responses to commandDidReceiveResponseFromPeripheral, which
            // uploads them.
            command.setSyncDelegate(this);
            // Execution proceeds only when cancelCurrentCommand allows it; otherwise the method
            // returns false.
            if (commandExecutor.cancelCurrentCommand(false, false,command, peripheral)){
                allowsExecution = commandExecutor.executeCommand(command, peripheral, packet, this);
            }
        }

        return allowsExecution;
    }

    /**
     * Returns true if a firmware update has started or there is a current bluetooth command being executed
     */
    public boolean hasAPendingCommand(){
        synchronized (firmwareUpdateLock) {
            // A started firmware update counts as pending even when no command is running.
            return hasFirmwareUpdateStarted || (commandExecutor != null && commandExecutor.getCurrentCommand() != null && !commandExecutor.getCurrentCommand().commandHasCompleted());
        }
    }

    /**
     * Cancels the current command, if it is allowed, and disconnects the current active peripheral, if it exists and is allowed.
     *
     * @param cleanUpCommandExecutor : True, if the command executor has to be cleaned up
     */
    public void closeCurrentConnection(boolean cleanUpCommandExecutor){
        if(commandExecutor != null) {
            commandExecutor.cancelCurrentCommand(true, cleanUpCommandExecutor, null, null);
        }

        // Also ends any RSSI averaging run and cancels its timer, so a cancelled command is not
        // failed later by the timeout.
        clearRssiValidationResources();
    }

    /**
     * Uploads a received iA2 advertising packet to the iot cloud for development and/or release flows (Dev/Prod)
     *
     * @param aPacket             The ITTAdvertisingPacket packet that should be uploaded
     */
    private void uploadIAlertAdvertisingPacket(ITTAdvertisingPacket aPacket){

        iotManager.didReceivePacketForIAlert(aPacket.getAdvertisingPacketData(), aPacket.getiAlertID(), aPacket.getHardwareSoftwareRevision(), aPacket.getDeviceType(), getUserID());
    }

    /**
     * Uploads a received iA3 advertising packet to the iot cloud for development and/or release flows (Dev/Prod)
     *
     * @param aPacket             The ITTiAlert3AdvertisingPacket packet that should be uploaded
     */
    private void uploadIAlert3AdvertisingPacket(ITTiAlert3AdvertisingPacket aPacket){

        iotManager.didReceivePacketForIAlert3(aPacket.getAdvertisingAndResponsePacketData(), aPacket.getiAlertID(), aPacket.getHardwareSoftwareRevision(), aPacket.getDeviceType(), getUserID());
    }

    /**
     * Uploads a received Pressure Sensor advertising packet to the iot cloud for development and/or release flows (Dev/Prod))
     *
     * @param aPacket             The ITTPressureAdvertisingPacket packet that should be uploaded
     */
    private void uploadPressureSensorAdvertisingPacket(ITTPressureAdvertisingPacket aPacket){

        iotManager.didReceivePacketForPressureSensor(aPacket.getAdvertisingPacketData(), aPacket.getiAlertID(), aPacket.getHardwareSoftwareRevision(), aPacket.getDeviceType(), getUserID());

    }

    /**
     * Receives a convert packet from a bluetooth command
     *
     * @param command             The bluetooth command that was executed
     * @param response            The packet data that was received in a bluetooth command
     */
    @Override
    public void commandDidReceiveResponseFromPeripheral(ITTBLECommand command, byte[] response){
        ITTLEPacket packet = command.getPacket();
        iotManager.didReceiveResponseFromCommand(response, command, packet.getiAlertID(), packet.getHardwareSoftwareRevision(), packet.getDeviceType(), getUserID());
    }

    @Override
    public void commandDidReceiveResponseFromPeripheral(ITTBLECommand command, byte[] response, ITTIoTMessage.ITTIoTMessageType messageType){
        ITTLEPacket packet = command.getPacket();
        iotManager.didReceiveResponseFromCommand(response, command, packet.getiAlertID(), packet.getHardwareSoftwareRevision(), packet.getDeviceType(), getUserID(), messageType);
    }

    public long getAllSensorsTotalPayload(){
        return ITTIoTManager.getAllSensorsTotalPayload();
    }

    public long getSensorTotalPayload(String sensorMacAddressOrName){
        return ITTIoTManager.getSensorTotalPayload(sensorMacAddressOrName);
    }

    public String getBaseCommandAPIURL(){
        return ITTConfiguration.initWithDefaultConfiguration(ittIoTDataEnvironment).getBaseURL();
    }

    public void setUserID(String userID) {
        // The two setters clear each other's value. An explicit user id is used until
        // setHostDeviceIdentifier clears it and forces a rebuild.
        synchronized (userIdLock) {
            this.userID = userID;
            this.hostDeviceIdentifier = null;
        }
    }

    public void setHostDeviceIdentifier(String hostDeviceIdentifier) {
        synchronized (userIdLock) {
            this.userID = null;
            this.hostDeviceIdentifier = hostDeviceIdentifier;
        }
    }

    private String getUserID() {
        synchronized (userIdLock) {
            // Built once and cached until setUserID or setHostDeviceIdentifier resets it. The
            // parts are the lower-cased host identifier (empty if none), the SDK version, the
            // first 10 characters of the pool id and ANDROID_ID, joined with '_'. With host "ABC"
            // it starts "abc_2.19.3-SNAPSHOT_". A pool id shorter than 10 characters makes
            // substring throw.
            if (userID == null) {

                String hostDeviceIdentifierForUserId = hostDeviceIdentifier != null ? hostDeviceIdentifier.toLowerCase() : "";
                userID = hostDeviceIdentifierForUserId + "_" + getSdkVersion() + "_" + ITTConfiguration.initWithDefaultConfiguration(ittIoTDataEnvironment).getPoolID().substring(0, 10) + "_" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return userID;
        }
    }

    public boolean isAllowsiALERT3() {
        return ittLicenseManager.isAllowsiALERT3();
    }

    public boolean isAllowsFFTTWF() {
        return ittLicenseManager.isAllowsFFTTWF();
    }

    public boolean isFirmwareFileUploaded() {
        return ITTiAlert3OTAFirmwareUpdateManager.getmFileContents() != null;
    }

    public boolean isFirmwareFileForDigitalAccelerometerUploaded() {
        return ITTiAlert3OTAFirmwareUpdateManager.getmFileContentsForDigitalAccelerometer() != null;
    }

    public boolean isFirmwareFileForOHSUploaded() {
        return ITTiAlert3OTAFirmwareUpdateManager.getmFileContentsForOHS() != null;
    }

    private boolean disableLogs;

    /**
     * Set whether the msgs logged to the console should be limited.
     * Limited logging is helpful for maintaining performance when logging is not required.
     * If not called, all msgs are logged to the console by default.
     *
     * @param disableLogs             Boolean value indicating whether the msgs logged to the console should be limited
     */
    public void setDisableLogs(boolean disableLogs){
        this.disableLogs = disableLogs;
        // Also forwarded to the command executor when one exists.
        if(commandExecutor != null) commandExecutor.setDisableLogs(disableLogs);
    }

    private boolean disableITTCommandLogs = false;

    /**
     * Set whether the ITTBLECommand logs (Connect, Discover, Send, Receive, Disconnect) should not be executed.
     * Disabled logging is helpful for maintaining performance when logging is not required.
     * If not called, all ITTBLECommand logs are executed by default.
     *
     * @param disableITTCommandLogs             Boolean value indicating whether the ITTBLECommand logs should not be executed
     */
    public void setDisableITTCommandLogs(boolean disableITTCommandLogs){
        this.disableITTCommandLogs = disableITTCommandLogs;
        if(commandExecutor != null) commandExecutor.setDisableITTCommandLogs(disableITTCommandLogs);
    }

    public static int getMaxSupportedIAlert3DigitalHardwareSoftwareRevision() {
        return maxSupportedIAlert3DigitalHardwareSoftwareRevision;
    }

    public static int getMaxSupportedIAlert3HardwareSoftwareRevision() {
        return maxSupportedIAlert3HardwareSoftwareRevision;
    }

    public static int getMaxSupportedIAlert3OHSHardwareSoftwareRevision() {
        return maxSupportedIAlert3OHSHardwareSoftwareRevision;
    }

    public static int getMinSupportedIAlert3DigitalHardwareSoftwareRevision() {
        return minSupportedIAlert3DigitalHardwareSoftwareRevision;
    }

    public static int getMinSupportedIAlert3HardwareSoftwareRevision() {
        return minSupportedIAlert3HardwareSoftwareRevision;
    }

    public static int getMinSupportedIAlert3OHSHardwareSoftwareRevision() {
        return minSupportedIAlert3OHSHardwareSoftwareRevision;
    }


    // Alert messages are not shown
    private void showAlertMessage(String aMessage){
    }

    private ITTiAlert3OTAFirmwareUpdateManager firmwareUpdateManager;

    private BluetoothManager initialize() {

        // Runs only while bManager is null; resetBluetooth nulls it to force a refresh.
        if (bManager == null) {
            bManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bManager == null) {
                Log.e("ITTSensorManager", "The current Android OS version does not support Bluetooth communication");
                throw new IllegalStateException("The current Android OS version does not support Bluetooth communication");
            }

            bAdapter = bManager.getAdapter();
            if (bAdapter == null) {
                Log.e("ITTSensorManager", "Bluetooth is not supported on this hardware platform");
                throw new IllegalStateException("Bluetooth is not supported on this hardware platform");
            }

            // The PHY capability queries exist from API 26; below that both flags stay false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isLe2MPhySupported = bAdapter.isLe2MPhySupported();
                isLeCodedPhySupported = bAdapter.isLeCodedPhySupported();
            }
        }

        return bManager;
    }

}
