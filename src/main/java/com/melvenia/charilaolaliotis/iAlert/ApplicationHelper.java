/*
 * Process-wide helper that wraps one ITTSensorManager and adds static utilities for Bluetooth
 * permissions, connectivity, tester detection, firmware-update policy and the first load of stored
 * device data. The single instance from getInstance holds the sensor manager and Bluetooth
 * adapter, and createSensorManager must run first: until then every instance method that reaches
 * the sensor manager does nothing or returns false or null. A static initializer fills the tester
 * list, the per-sensor firmware importance tables and the maximum firmware versions once, when the
 * class is first used. loadInitialStoredData runs on its own short-lived background thread and
 * reports back through the supplied handler.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnInitialStoredDataLoadHandler;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSensorManager;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSystemInfoAndUIDelegate;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OTAFirmwareUpdateCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.userdetails.KeyStoreController;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationHelper
{
    //region Properties
    private static ApplicationHelper instance;

    /**
     * Set only inside createSensorManager; executeCommand and resumeOTACommand turn packet
     * addresses into devices through it whenever sensorManager is non-null.
     */
    private BluetoothAdapter        bAdapter;

    private ITTSensorManager        sensorManager;

    /**
     * Lower-case identifiers that isITTRnDUser compares against the lower-cased stored email, user
     * id and username.
     */
    private static final List<String> allowedEmails = new ArrayList<String>();

    /**
     * The three maximum versions are final statics assigned once in the static block from
     * ITTSensorManager, so they hold that library's values at class load.
     */
    private static final int m_maxIAlert3FirmwareVersion;

    private static final int m_maxIAlert3DigitalFirmwareVersion;

    /**
     * Maps a sensor type to a table from current firmware version to update importance; only
     * iAlert3 and iAlert3OHS have tables.
     */
    private static final HashMap<ITTPeripheral.SensorType, HashMap<Integer, FirmwareImportance>> firmwareDictionary;

    private static final int m_maxIAlert3OHSFirmwareVersion;
    /**
     * Enumeration of levels of importance of a firmware update
     */
    public enum FirmwareImportance {SILENT,SUGGESTED,MANDATORY }

    // endregion

    // region Constructor
    private ApplicationHelper()
    {

    }
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ApplicationHelper getInstance()
    {
        if (instance == null)
            instance = new ApplicationHelper();

        return instance;
    }
    // endregion

    // region Static Methods
    public static boolean areNewBluetoothPermissionsGranted(Context context) {
        // All three runtime permissions must be granted; if any one is missing the result is
        // false.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean isNetworkReachable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // if no network is available networkInfo will be null, otherwise check if we are connected
        if (activeNetwork == null)
            return false;

        // Only CONNECTED counts, so a network that is still CONNECTING, or in any other state,
        // yields false.
        if (activeNetwork.getState() == NetworkInfo.State.CONNECTED)
            return true;

        return false;
    }
    public static String getIPAddress()
    {
        InetAddress ip;

        String hostAddress = null;
        try {
            ip = InetAddress.getLocalHost();
            hostAddress = ip.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // On UnknownHostException the trace is printed and an empty string is returned, so callers
        // never receive null.
        return hostAddress == null ? "" : hostAddress;
    }
    public static boolean isITTRnDUser()
    {
        // Each value is read with an empty default and lower-cased, so matching against the
        // lower-case list ignores case.
        String email = KeyStoreController.getKeyStore().getString("email", "").toLowerCase();
        String phone = KeyStoreController.getKeyStore().getString("userid", "").toLowerCase();
        String username = KeyStoreController.getKeyStore().getString("username", "").toLowerCase();

        // True when any of the three values equals a listed identifier or contains the fixed
        // domain substring; a username in that domain passes even if it is not listed.
        return allowedEmails.contains(email) || allowedEmails.contains(phone) || allowedEmails.contains(username) || email.contains("mailinator.com") || phone.contains("mailinator.com") || username.contains("mailinator.com");
    }
    public static FirmwareImportance getImportanceOfFirmwareUpdate(ITTPeripheral.SensorType sensorType,int currentFirmwareVersion)
    {
        FirmwareImportance importance = null;

        // Returns null both for a sensor type without a table and for a version the table lacks.
        // Example: iAlert3 at 19 gives SUGGESTED, iAlert3 at 20 gives null, and iAlert3OHS at 20
        // gives SUGGESTED.
        HashMap<Integer, FirmwareImportance> dictionaryForCorrectSensorType = firmwareDictionary.get(sensorType);

        if (dictionaryForCorrectSensorType != null)
            importance = dictionaryForCorrectSensorType.get(currentFirmwareVersion);


        return importance;
    }
    public static int getMaxFirmwareVersion(ITTPeripheral.SensorType sensorType,iAlert3AdvertisingPacket packet)
    {
        int maxVersion = 0;

        // Ordinals are compared, which for enum constants matches comparing the constants. The
        // packet is read only for iAlert3, to pick the digital or non-digital maximum; iAlert3OHS
        // ignores it and any other type returns 0.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
        {
            if (!packet.isIAlert3Digital())
                maxVersion = getMaxIAlert3FirmwareVersion();
            else
                maxVersion = getMaxIAlert3DigitalFirmwareVersion();
        }
        else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
        {
            maxVersion = getMaxIAlert3OHSFirmwareVersion();
        }

        return maxVersion;
    }
    public static int getMaxIAlert3FirmwareVersion()
    {
        return m_maxIAlert3FirmwareVersion;
    }
    public static int getMaxIAlert3DigitalFirmwareVersion()
    {
        return m_maxIAlert3DigitalFirmwareVersion;
    }
    public static int getMaxIAlert3OHSFirmwareVersion() { return m_maxIAlert3OHSFirmwareVersion; }
    public static void loadInitialStoredData(final OnInitialStoredDataLoadHandler handler)
    {
        // Each call starts its own background-priority thread so the database work stays off the
        // caller's thread; getLooper waits until that thread's looper is ready.
        HandlerThread thread = new HandlerThread("InitialStoredData",android.os.Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();

        Looper looper = thread.getLooper();

        Handler backgroundHandler = new Handler(looper);

        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // One-time cleanup: the flag is written only after the deletion returns, so it is
                // not recorded as done unless the deletion completed.
                if (!KeyStoreController.getKeyStore().getBoolean("DiagnosticsDataDeleted",false))
                {
                    DBHelper.getInstance().deleteAllDiagnosticsData();

                    KeyStoreController.getKeyStore().setPreference("DiagnosticsDataDeleted",true);
                }

                // Passed in empty; getAllDevicesInfo fills it with identifier-to-last-packet
                // entries while returning the devices grouped by a string key.
                HashMap<String, LEPacket> deviceIdentifierToLastKnownPacketMap = new HashMap<String,LEPacket>();
                HashMap<String, List<ITTPeripheral>> customerDevices = DBHelper.getInstance().getAllDevicesInfo(deviceIdentifierToLastKnownPacketMap);

                // The handler is called on this background thread, not on the caller's or the main
                // thread.
                handler.onInitialStoredDataLoaded(customerDevices, deviceIdentifierToLastKnownPacketMap);

                // quitSafely lets already-queued messages finish and then ends the thread, so each
                // call's thread serves this one task only.
                thread.quitSafely();
            }
        });
    }
    //endregion

    // region Static Constructor
    static
    {
        // Runs once when the class loads and fills the tester list and firmware tables read by the
        // static methods.
        allowedEmails.add("tester.one@vendor.example");
        allowedEmails.add("tester.one@company.example");
        allowedEmails.add("tester.two@vendor.example");
        allowedEmails.add("tester.two@company.example");
        allowedEmails.add("tester.three@vendor.example");
        allowedEmails.add("tester.three@company.example");
        allowedEmails.add("tester.four@vendor.example");
        allowedEmails.add("tester.four@company.example");
        allowedEmails.add("tester.five@vendor.example");
        allowedEmails.add("tester.five@company.example");
        allowedEmails.add("tester.five@mail.example");
        allowedEmails.add("tester.six@partner.example");
        allowedEmails.add("tester.seven@partner.example");

        firmwareDictionary = new HashMap<>();

        // Versions 14 to 18 are SILENT, 19 and 99 SUGGESTED, and 100 MANDATORY; any other version
        // maps to null.
        HashMap<Integer, FirmwareImportance> iAlert3Importance = new HashMap<>();

        iAlert3Importance.put(14, FirmwareImportance.SILENT);
        iAlert3Importance.put(15, FirmwareImportance.SILENT);
        iAlert3Importance.put(16, FirmwareImportance.SILENT);
        iAlert3Importance.put(17, FirmwareImportance.SILENT);
        iAlert3Importance.put(18, FirmwareImportance.SILENT);
        iAlert3Importance.put(19, FirmwareImportance.SUGGESTED);
        iAlert3Importance.put(99, FirmwareImportance.SUGGESTED);
        iAlert3Importance.put(100, FirmwareImportance.MANDATORY);

        firmwareDictionary.put(ITTPeripheral.SensorType.iAlert3,iAlert3Importance);

        // Same as the iAlert3 table, except that 20 and 21 are also SUGGESTED.
        HashMap<Integer, FirmwareImportance> iAlert3OHSImportance = new HashMap<>();

        iAlert3OHSImportance.put(14, FirmwareImportance.SILENT);
        iAlert3OHSImportance.put(15, FirmwareImportance.SILENT);
        iAlert3OHSImportance.put(16, FirmwareImportance.SILENT);
        iAlert3OHSImportance.put(17, FirmwareImportance.SILENT);
        iAlert3OHSImportance.put(18, FirmwareImportance.SILENT);
        iAlert3OHSImportance.put(19, FirmwareImportance.SUGGESTED);
        iAlert3OHSImportance.put(20, FirmwareImportance.SUGGESTED);
        iAlert3OHSImportance.put(21, FirmwareImportance.SUGGESTED);
        iAlert3OHSImportance.put(99, FirmwareImportance.SUGGESTED);
        iAlert3OHSImportance.put(100, FirmwareImportance.MANDATORY);

        firmwareDictionary.put(ITTPeripheral.SensorType.iAlert3OHS,iAlert3OHSImportance);

        m_maxIAlert3FirmwareVersion = ITTSensorManager.getMaxSupportedIAlert3HardwareSoftwareRevision();
        m_maxIAlert3DigitalFirmwareVersion = ITTSensorManager.getMaxSupportedIAlert3DigitalHardwareSoftwareRevision();
        m_maxIAlert3OHSFirmwareVersion = ITTSensorManager.getMaxSupportedIAlert3OHSHardwareSoftwareRevision();
    }
    // endregion

    // region Public Methods
    public ITTSensorManager createSensorManager(Context context, ITTSensorManager.ITTIoTDataEnvironment environment, Looper bleLooper, String userEmail, ITTSystemInfoAndUIDelegate notificationDelegate) throws ClassNotFoundException
    {
        // Only the first call builds the manager; later calls ignore all their arguments and
        // return the existing one. The adapter is taken right after creation because the command
        // methods use it as soon as sensorManager is non-null.
        if (sensorManager == null)
        {
            sensorManager = ITTSensorManager.getInstance(context, environment, bleLooper, userEmail,false,notificationDelegate);

            bAdapter = sensorManager.getBluetoothAdapter();

            // The user id is null if none has been stored, since null is the default passed.
            sensorManager.setUserID(KeyStoreController.getKeyStore().getString("userid", null));
        }

        return sensorManager;
    }
    public void setMqttConnectionStatusDelegate(ITTAWSMqttConnectionStatusDelegate delegate)
    {
        // Calls made before createSensorManager are dropped; the delegate is not kept for later.
        if (sensorManager != null)
            sensorManager.setMqttConnectionStatusDelegate(delegate);
    }
    public ITTSensorManager getSensorManager()
    {
        return sensorManager;
    }
    public boolean isBluetoothAvailable()
    {
        return sensorManager != null && sensorManager.isBluetoothAvailable();
    }
    public boolean areScanningSettingsInitialized()
    {
        return sensorManager != null && sensorManager.areScanningSettingsInitialized();
    }
    /**
     * synchronized together with stopScan, the command methods and closeCurrentConnection, so
     * these calls never overlap on this instance.
     */
    public synchronized void startScan()
    {
        if (sensorManager != null)
            sensorManager.startScan(true);
    }
    public synchronized void stopScan()
    {
        if (sensorManager != null)
            sensorManager.stopScan();
    }
    public synchronized void executeCommand(ITTBLECommand command,LEPacket packet)
    {
        if (sensorManager != null)
        {
            // The packet's stored address is resolved through the adapter from
            // createSensorManager, and the command runs against that device together with the SDK
            // packet the LEPacket wraps.
            BluetoothDevice device = bAdapter.getRemoteDevice(packet.getiAlertAddress());

            ITTLEPacket internalPacket = packet.getIttlePacket();

            sensorManager.executeCommand(command, device, internalPacket);
        }
    }
    public synchronized void resumeOTACommand(ITTiAlert3OTAFirmwareUpdateCommand otaCommand,String identifier,LEPacket packet)
    {
        if (sensorManager != null)
        {
            BluetoothDevice device = bAdapter.getRemoteDevice(packet.getiAlertAddress());

            ITTLEPacket internalPacket = packet.getIttlePacket();

            // Instead of starting a new command, this hands the rediscovered bootloader packet to
            // the OTA command already in progress so that it can continue.
            otaCommand.didDiscoverIAlert3BootloaderPacket(identifier, device, internalPacket);
        }
    }
    public boolean hasAPendingCommand()
    {
        return sensorManager != null ? sensorManager.hasAPendingCommand() : false;
    }
    public synchronized void closeCurrentConnection()
    {
        try
        {
            if (sensorManager != null)
                sensorManager.closeCurrentConnection(false);
        }
        catch (Exception ex)
        {
            // Any exception from closing is caught and logged at debug level, with an empty
            // message when it carries none.
            Log.d("Exception", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
        }
    }
    public synchronized void launchMainScreen(boolean precedingAreLogout)
    {
        PackageManager packageManager = App.context.getPackageManager();
        // Relaunches the app's launcher activity; CLEAR_TOP removes activities above it if it is
        // already in the task, and FROM_LOGOUT tells it whether a logout came first.
        Intent        intent = packageManager.getLaunchIntentForPackage(App.context.getPackageName());

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("FROM_LOGOUT",new Boolean(precedingAreLogout));

        App.context.startActivity(intent);
    }
    // endregion
}
