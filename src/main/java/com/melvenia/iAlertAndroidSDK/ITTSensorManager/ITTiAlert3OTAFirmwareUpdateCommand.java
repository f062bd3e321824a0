/*
 * Runs an over-the-air firmware update of an iAlert3 sensor over Bluetooth LE. The .cyacd2 image
 * is copied from the app's assets into the cache directory and streamed by an ITTOTAFUHandler_v1.
 * A sensor not yet in bootloader mode is first sent a system structure with start-bootloader set
 * and is then disconnected. When the bootloader advertises, the sensor manager calls
 * didDiscoverIAlert3BootloaderPacket, and the command pairs and reconnects. Enabling the Service
 * Changed indication, or an insufficient-encryption error, starts the transfer, while GATT
 * callbacks are rebroadcast as intents for the response receiver. Failed attempts restart at most
 * three consecutive times without progress.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * Also implements ITTOTAFirmwareUpdateDelegate so the sensor manager can hand this command the
 * bootloader advertisement after the sensor reboots.
 */
public class ITTiAlert3OTAFirmwareUpdateCommand extends ITTiAlert3Command implements ITTOTAFirmwareUpdateDelegate {

    /**
     * For each revision, maps every higher revision of the same variant to the list of revisions
     * to flash to reach it. The static block fills these once, with one table per variant:
     * standard, digital and OHS.
     */
    private static final HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> updateIAlert3FirmwarePaths;
    private static final HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> updateIAlert3DigitalFirmwarePaths;
    private static final HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> updateIAlert3OHSFirmwarePaths;
    /**
     * Static, so shared by all instances. It is set just before the Service Changed indication is
     * enabled, so the next successful descriptor write in onDescriptorWrite starts the transfer,
     * and any descriptor write result clears it.
     */
    private static boolean setFirstIndication = false;
    /**
     * Single permit shared by all instances; onCharacteristicWrite releases it whenever a write to
     * the OTA characteristic completes.
     */
    private static Semaphore writeSemaphore = new Semaphore(1);
    /**
     * Action for the local broadcasts built by onDescriptorRead and broadcastNotifyUpdate;
     * mPairOnConnectStatusReceiver listens for it.
     */
    private static final String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Sent when a descriptor or characteristic operation fails with status 5 or 15, the values of
     * BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION and GATT_INSUFFICIENT_ENCRYPTION.
     * mPairOnConnectStatusReceiver reacts by enabling the indication and starting the update.
     */
    private static final String ACTION_GATT_INSUFFICIENT_ENCRYPTION =
            "com.example.bluetooth.le.ACTION_GATT_INSUFFICIENT_ENCRYPTION";
    /**
     * broadcastNotifyUpdate uses this action for bootloader characteristic data when the stored
     * PREF_IS_CYACD2_FILE flag is false.
     */
    public static final String ACTION_OTA_DATA_AVAILABLE =
            "com.cysmart.bluetooth.le.ACTION_OTA_DATA_AVAILABLE";
    /**
     * Carries bootloader responses to responseReceiver_v1. It is used when PREF_IS_CYACD2_FILE is
     * true and by onOtaExitBootloaderComplete.
     */
    public static final String ACTION_OTA_DATA_AVAILABLE_V1 =
            "com.cysmart.bluetooth.le.ACTION_OTA_DATA_AVAILABLE_V1";

    private static final String ACTION_PAIRING_CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";
    /**
     * Static flags written under the instance lock. The first marks that the last bootloader write
     * was an exit-bootloader command; the second marks that the next write result must be passed
     * to the OTA handler. onCharacteristicWrite reads and clears both.
     */
    private static boolean mOtaExitBootloaderCmdInProgress = false;
    private static boolean mSyncCommandFlag = false;

    // MTU size related constants
    private static final int MTU_DEFAULT = 20;
    private static final boolean MTU_USE_NEGOTIATED = true;
    private static final int MTU_NUM_BYTES_TO_SUBTRACT = 3;

    /**
     * Cache-directory path of the selected firmware image; the constructor sets it and
     * registerReceivers hands it to the OTA handler.
     */
    private String filePath;
    private Context mContext;
    /**
     * Revision the sensor advertised when the command was built; it is the key into the path
     * tables.
     */
    private int currentHardwareSoftwareRevision;
    /**
     * Revision of the chosen image, taken from the first entry of the path and passed to the OTA
     * handler.
     */
    private int targetHardwareSoftwareRevision;
    private ITTiAlert3AdvertisingPacket currentPacket;
    private ITTOTAFUHandlerCallback handlerCallback;
    private String PACKAGE_NAME;
    private BluetoothGattDescriptor mServiceChangedCCCD;
    private BluetoothGattCharacteristic mServiceChangedCharacteristic;
    /**
     * Bootloader characteristic of the OTA service. It stays null until discovered and is reset to
     * null on a restart, so the next discovery assigns it again.
     */
    BluetoothGattCharacteristic otaCharacteristic;
    /**
     * Set on the first discovery pass in normal mode. Non-null means the start-bootloader write
     * was already made, which switches discovery to the OTA service.
     */
    BluetoothGattCharacteristic systemStructureCharacteristic;
    /**
     * Set by the 30-second pairing timer and read under pairingLock when a pairing attempt is
     * rejected.
     */
    private boolean didPairingTimeOut;
    /**
     * Remaining createBond retries after a rejection; startPairingTimer resets it to 3.
     */
    private int pairingRetries;
    private Timer pairingTimer;
    private final Object pairingLock = new Object();
    /**
     * Serializes connection-state handling, error completion and OTAFirmwareUpdateCompleted. Java
     * monitors are reentrant, so these methods can call each other while holding it.
     */
    private final Object connectionStateLock = new Object();
    private ITTOTAFUHandler mOTAFUHandler;
    /**
     * Runs prepareFileWrite on the dedicated firmware update thread.
     */
    private Handler firmwareUpdateHandler;
    /**
     * Bound to the constructing thread's Looper; the delayed pairing and start steps run through
     * it.
     */
    private Handler currentHandler;
    /**
     * True when the command was created for a sensor already in bootloader mode, which skips the
     * system-structure step.
     */
    private boolean isInitiallyInBootloaderMode;
    private ITTOTAResponseReceiver_v1 responseReceiver_v1;
    private BroadcastReceiver pairingRequestReceiver;
    private BroadcastReceiver bondStateChangeReceiver;
    private BroadcastReceiver mPairOnConnectStatusReceiver;

    /**
     * Stops didDiscoverIAlert3BootloaderPacket from handling a second advertisement while an
     * update runs. The completion and pairing-failure paths clear it.
     */
    private boolean hasFirmwareUpdateStarted = false;
    /**
     * Counts consecutive failures without progress; OTAFirmwareUpdateCompleted stops restarting
     * once it goes above 3.
     */
    private int restartFailedCounter = 0;
    /**
     * Set by OTAFirmwareUpdateCompleted when a restart is planned, so the next bootloader
     * advertisement takes the restart branch.
     */
    private boolean restartOTAUpdate;
    private String deviceName;
    /**
     * Optional chunk size forwarded to the OTA handler; when it is null, the handler's setter is
     * not called.
     */
    private Integer mMaxDataSize;
    private boolean restartFailedOTA;

    static {
        // Builds the path tables. For each revision r from min to max, every higher revision t
        // maps to the one-step path [t]. Example with min 2 and max 4: 2 maps to {3:[3], 4:[4]}, 3
        // maps to {4:[4]}, and 4 maps to an empty map, so the top revision has no upgrade.
        updateIAlert3FirmwarePaths = new HashMap<>();
        updateIAlert3DigitalFirmwarePaths = new HashMap<>();
        updateIAlert3OHSFirmwarePaths = new HashMap<>();

        int min = ITTSensorManager.getMinSupportedIAlert3HardwareSoftwareRevision();
        int max = ITTSensorManager.getMaxSupportedIAlert3HardwareSoftwareRevision();

        while (min <= max) {
            HashMap<Integer, ArrayList<Integer>> versions = new HashMap<>();
            // Starting at min + 1 keeps a revision from mapping to itself, so only strictly higher
            // targets get a path.
            for (int iterator = min + 1; iterator <= max; iterator++) {
                ArrayList<Integer> paths = new ArrayList<>();
                paths.add(iterator);
                versions.put(iterator, paths);
            }

            updateIAlert3FirmwarePaths.put(min, versions);
            min++;
        }

        // Same construction for the digital variant, using its own bounds.
        int minDigital = ITTSensorManager.getMinSupportedIAlert3DigitalHardwareSoftwareRevision();
        int maxDigital = ITTSensorManager.getMaxSupportedIAlert3DigitalHardwareSoftwareRevision();

        while (minDigital <= maxDigital) {
            HashMap<Integer, ArrayList<Integer>> versionsDigital = new HashMap<>();
            for (int iterator = minDigital + 1; iterator <= maxDigital; iterator++) {
                ArrayList<Integer> pathsDigital = new ArrayList<>();
                pathsDigital.add(iterator);
                versionsDigital.put(iterator, pathsDigital);
            }

            updateIAlert3DigitalFirmwarePaths.put(minDigital, versionsDigital);
            minDigital++;
        }

        // Same construction for OHS; all three tables are filled once, when the class loads.
        int minOHS = ITTSensorManager.getMinSupportedIAlert3OHSHardwareSoftwareRevision();
        int maxOHS = ITTSensorManager.getMaxSupportedIAlert3OHSHardwareSoftwareRevision();

        while (minOHS <= maxOHS) {
            HashMap<Integer, ArrayList<Integer>> versionsDAI = new HashMap<>();
            for (int iterator = minOHS + 1; iterator <= maxOHS; iterator++) {
                ArrayList<Integer> pathsDAI = new ArrayList<>();
                pathsDAI.add(iterator);
                versionsDAI.put(iterator, pathsDAI);
            }

            updateIAlert3OHSFirmwarePaths.put(minOHS, versionsDAI);
            minOHS++;
        }
    }
    
    /**
     * True only for iAlert3 packets whose advertised revision is below the highest supported
     * revision of their variant. For example, current 4 with a maximum of 5 gives true, and
     * current 5 gives false. OHS is checked before digital, so a packet that reports both is
     * treated as OHS.
     */
    public static boolean canUpdateFirmware(ITTLEPacket packet) {
        if (packet.isIAlert3()) {
            ITTiAlert3AdvertisingPacket currentPacket = (ITTiAlert3AdvertisingPacket) packet;
            int maxSupportedIAlert3XHardwareSoftwareRevision;
            if (currentPacket.isIAlert3OHS()) {
                maxSupportedIAlert3XHardwareSoftwareRevision = ITTSensorManager.getMaxSupportedIAlert3OHSHardwareSoftwareRevision();
            } else if (currentPacket.isIAlert3Digital()) {
                maxSupportedIAlert3XHardwareSoftwareRevision = ITTSensorManager.getMaxSupportedIAlert3DigitalHardwareSoftwareRevision();
            } else {
                maxSupportedIAlert3XHardwareSoftwareRevision = ITTSensorManager.getMaxSupportedIAlert3HardwareSoftwareRevision();
            }

            // A revision above the maximum also gives false, and non-iAlert3 packets fall through
            // to false.
            return (maxSupportedIAlert3XHardwareSoftwareRevision > packet.getHardwareSoftwareRevision());
        }

        return false;
    }

    /**
     * True only when an iAlert3 sensor runs exactly the highest supported revision of its variant;
     * revisions below or above it give false.
     */
    public static boolean canDowngradeFirmware(ITTLEPacket packet) {
        if (packet.isIAlert3()) {
            ITTiAlert3AdvertisingPacket currentPacket = (ITTiAlert3AdvertisingPacket) packet;
            int maxSupportedIAlert3XHardwareSoftwareRevision;
            if (currentPacket.isIAlert3OHS()) {
                maxSupportedIAlert3XHardwareSoftwareRevision = ITTSensorManager.getMaxSupportedIAlert3OHSHardwareSoftwareRevision();
            } else if (currentPacket.isIAlert3Digital()) {
                maxSupportedIAlert3XHardwareSoftwareRevision = ITTSensorManager.getMaxSupportedIAlert3DigitalHardwareSoftwareRevision();
            } else {
                maxSupportedIAlert3XHardwareSoftwareRevision = ITTSensorManager.getMaxSupportedIAlert3HardwareSoftwareRevision();
            }

            return (maxSupportedIAlert3XHardwareSoftwareRevision == packet.getHardwareSoftwareRevision());
        }

        return false;
    }

    /**
     * Resolves the firmware image and its target revision, makes sure a copy exists in the cache
     * directory and sets up the two handlers. Throws IllegalArgumentException when called off a
     * Looper thread, when no suitable image exists, or when copying fails.
     */
    public ITTiAlert3OTAFirmwareUpdateCommand(Context context, ITTLEPacket packet, boolean discoverIAlertDataLoggerBootloaderPacket, boolean downgradeFirmware) {
        // Captured so that later delayed steps run on the caller's thread through currentHandler.
        Looper mThreadLooper = Looper.myLooper();

        if (mThreadLooper == null) {
            Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "The current Thread is not associated with a Looper");
            throw new IllegalArgumentException("The current Thread is not associated with a Looper");
        }
        
        // Decides which discovery phases run: true skips the system-structure write and looks for
        // the OTA service at once.
        isInitiallyInBootloaderMode = discoverIAlertDataLoggerBootloaderPacket;

        mContext = context;
        // The cast requires an iAlert3 advertising packet; any other packet type fails here.
        currentPacket = (ITTiAlert3AdvertisingPacket) packet;
        currentHardwareSoftwareRevision = packet.getHardwareSoftwareRevision();

        ArrayList<Integer> path = new ArrayList<>();
        String mFirmwareFileName;
        // Always runs first. With no upgrade available, it returns an empty list and leaves path
        // empty.
        List<String> firmwareFiles = getProperFirmwareFileList(path);

        if (!downgradeFirmware) {
            // Path and file list are filled together, so index 0 of each refers to the same
            // revision.
            if (firmwareFiles.isEmpty()) throw new IllegalArgumentException("There is no new firmware file for this sensor");
            mFirmwareFileName = firmwareFiles.get(0);
            targetHardwareSoftwareRevision = path.get(0);
            if (mFirmwareFileName == null || mFirmwareFileName.trim().isEmpty()) {
                throw new IllegalArgumentException("The firmware file name cannot be null or empty");
            }
        } else {
            // A downgrade picks the image one revision below the highest image in the assets; with
            // images for 3 and 4, the target is 3.
            firmwareFiles = getNextToLastFirmwareFile(path);
            if (firmwareFiles.isEmpty()) throw new IllegalArgumentException("There is no firmware file for downgrading this sensor");
            mFirmwareFileName = firmwareFiles.get(0);
            targetHardwareSoftwareRevision = path.get(0);
            if (mFirmwareFileName == null || mFirmwareFileName.trim().isEmpty()) {
                throw new IllegalArgumentException("The firmware file name cannot be null or empty");
            }
        }

        // The broadcast senders use this to keep their intents inside this app.
        PACKAGE_NAME = mContext.getApplicationContext().getPackageName();

        // The cache layout mirrors the asset folders: OHS and digital images go in subfolders,
        // standard ones in the cache root.
        if (currentPacket.isIAlert3OHS()) {
            filePath = mContext.getCacheDir() + "/OHS/" + mFirmwareFileName;
        } else if (currentPacket.isIAlert3Digital()) {
            filePath = mContext.getCacheDir() + "/digital/" + mFirmwareFileName;
        } else {
            filePath = mContext.getCacheDir() + "/" + mFirmwareFileName;
        }

        // An existing cached file is reused as it is; only a missing one is copied, after its
        // subfolder is created if needed.
        if (!(new File(filePath)).exists()) {
            if (currentPacket.isIAlert3OHS()) {
                File folder = new File(mContext.getCacheDir() + "/OHS");
                if (!folder.exists()) {
                    folder.mkdir();
                }
            } else if (currentPacket.isIAlert3Digital()) {
                File folder = new File(mContext.getCacheDir() + "/digital");
                if (!folder.exists()) {
                    folder.mkdir();
                }
            }

            // Writes to filePath, which was built above from the same file name.
            copyFirmwareFile(mFirmwareFileName);
        }

        // A dedicated thread keeps prepareFileWrite off the caller's thread. The thread is started
        // here, and getLooper waits for it before the handler is built.
        HandlerThread firmwareUpdateHandlerThread = new HandlerThread("Firmware update process", Thread.MAX_PRIORITY);
        firmwareUpdateHandlerThread.start();
        Looper mFirmwareUpdateLooper = firmwareUpdateHandlerThread.getLooper();

        firmwareUpdateHandler = new Handler(mFirmwareUpdateLooper);
        // Later runnables posted here run on the thread that built the command, so that thread
        // must keep its Looper running.
        currentHandler = new Handler(mThreadLooper);
    }

    /**
     * Lists the .cyacd2 assets for the sensor's variant and reads each file's revision from its
     * name. It returns the files on the path from the current revision to the highest revision
     * found and appends those revisions to path. Example: current 3 with images for 2, 3 and 4
     * gives max 4, path [4] and the file for 4. The list is empty when the current revision is at
     * or above the highest image, or outside the supported table.
     */
    private List<String> getProperFirmwareFileList(ArrayList<Integer> path) {
        AssetManager mgr = mContext.getAssets();
        String[] listOfFiles = null;

        try {
            if (currentPacket.isIAlert3OHS()) {
                listOfFiles = mgr.list("OHS");
            } else if (currentPacket.isIAlert3Digital()) {
                listOfFiles = mgr.list("digital");
            } else {
                listOfFiles = mgr.list("");
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        ArrayList<Integer> firmwareUpgrades = new ArrayList<>();
        HashMap<Integer, String> firmwareUpgradesFiles = new HashMap<>();
        
        if (listOfFiles != null) {
            for (String fileName : listOfFiles) {
                if (!isCyacd2File(fileName)) {
                    continue;
                }

                // Takes the hex revision between the first 11 characters and the 7-character
                // .cyacd2 suffix. For example, a name with 11 leading characters followed by
                // 1A.cyacd2 yields 0x1A, which is 26.
                String hardwareSoftwareRevisionString = fileName.substring(11, fileName.length() - 7);
                try {
                    int hardwareSoftwareRevision = Integer.parseInt(hardwareSoftwareRevisionString, 16);

                    firmwareUpgrades.add(hardwareSoftwareRevision);
                    // When two files share a revision, the one listed later replaces the earlier
                    // one in the file map.
                    firmwareUpgradesFiles.put(hardwareSoftwareRevision, fileName);
                } catch (NumberFormatException e) {
                    // A name whose middle part is not hex is skipped; the other files still count.
                    e.printStackTrace();
                }
            }
        }

        List<String> mFirmwareFiles = new ArrayList<>();

        if (!firmwareUpgrades.isEmpty()) {
            // The target is the highest revision among the images; the path table gives a single
            // step to it from any lower supported revision.
            int max = Collections.max(firmwareUpgrades);

            HashMap<Integer, ArrayList<Integer>> firmwarePaths;
            if (currentPacket.isIAlert3OHS()) {
                firmwarePaths = updateIAlert3OHSFirmwarePaths.get(currentHardwareSoftwareRevision);
            } else if (currentPacket.isIAlert3Digital()) {
                firmwarePaths = updateIAlert3DigitalFirmwarePaths.get(currentHardwareSoftwareRevision);
            } else {
                firmwarePaths = updateIAlert3FirmwarePaths.get(currentHardwareSoftwareRevision);
            }

            if (firmwarePaths != null) {
                // Null when the highest image is not above the current revision, which leaves the
                // result empty.
                ArrayList<Integer> firmwarePath = firmwarePaths.get(max);

                if (firmwarePath != null) {
                    // Every revision on the path must have an image; one missing revision discards
                    // the whole path and returns an empty list.
                    for (Integer iterator : firmwarePath) {
                        String boot = firmwareUpgradesFiles.get(iterator);
                        if (boot != null) {
                            path.add(iterator);
                            mFirmwareFiles.add(boot);
                        } else {
                            return new ArrayList<>();
                        }
                    }
                }
            }
        }

        return mFirmwareFiles;
    }

    /**
     * Returns the image one revision below the highest image in the assets and appends that
     * revision to path. The current revision and the path tables are not consulted. Example:
     * images for 4 and 6 give max 6; there is no image for 5, so the result is empty.
     */
    private List<String> getNextToLastFirmwareFile(ArrayList<Integer> path) {
        AssetManager mgr = mContext.getAssets();
        String[] listOfFiles = null;

        try {
            if (currentPacket.isIAlert3OHS()) {
                listOfFiles = mgr.list("OHS");
            } else if (currentPacket.isIAlert3Digital()) {
                listOfFiles = mgr.list("digital");
            } else {
                listOfFiles = mgr.list("");
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        ArrayList<Integer> firmwareDowngrades = new ArrayList<>();
        HashMap<Integer, String> firmwareDowngradesFiles = new HashMap<>();

        if (listOfFiles != null) {
            for (String fileName : listOfFiles) {
                if (!isCyacd2File(fileName)) {
                    continue;
                }

                String hardwareSoftwareRevisionString = fileName.substring(11, fileName.length() - 7);
                try {
                    int hardwareSoftwareRevision = Integer.parseInt(hardwareSoftwareRevisionString, 16);

                    firmwareDowngrades.add(hardwareSoftwareRevision);
                    firmwareDowngradesFiles.put(hardwareSoftwareRevision, fileName);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        List<String> mFirmwareFiles = new ArrayList<>();

        if (!firmwareDowngrades.isEmpty()) {
            int max = Collections.max(firmwareDowngrades);

            // Only the exact predecessor counts; a gap in the numbering gives an empty list rather
            // than an older image.
            String boot = firmwareDowngradesFiles.get(max - 1);
            if (boot != null) {
                path.add(max - 1);
                mFirmwareFiles.add(boot);
            } else {
                return new ArrayList<>();
            }
        }

        return mFirmwareFiles;
    }

    /**
     * Copies the asset whose name matches fileName, ignoring case, into filePath. A listing error
     * or any I/O error is rethrown as IllegalArgumentException; when no name matches, nothing is
     * written and no error is raised.
     */
    private void copyFirmwareFile(String fileName) {
        AssetManager mgr = mContext.getAssets();
        String[] listOfFiles = null;
        
        try {
            if (currentPacket.isIAlert3OHS()) {
                listOfFiles = mgr.list("OHS");
            } else if (currentPacket.isIAlert3Digital()) {
                listOfFiles = mgr.list("digital");
            } else {
                listOfFiles = mgr.list("");
            }
        } catch (java.io.IOException e) {
            Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "This firmware file name does not exist");
            throw new IllegalArgumentException("This firmware file name does not exist");
        }

        for (int i = 0; i < listOfFiles.length; i++) {
            // The comparison ignores case, so the asset is opened under its listed name rather
            // than the requested one.
            if (listOfFiles[i].equalsIgnoreCase(fileName)) {

                try {
                    InputStream in = null;

                    // The asset is opened under the variant's folder, the same folder that was
                    // listed above.
                    if (currentPacket.isIAlert3OHS()) {
                        in = mgr.open("OHS/" + listOfFiles[i]);
                    } else if (currentPacket.isIAlert3Digital()) {
                        in = mgr.open("digital/" + listOfFiles[i]);
                    } else {
                        in = mgr.open(listOfFiles[i]);
                    }

                    // Overwrites any file already at filePath.
                    OutputStream out = new FileOutputStream(filePath);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                    // Stops after the first match.
                    break;
                } catch (Exception e) {
                    Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "An I/O error occurred");
                    throw new IllegalArgumentException("An I/O error occurred");
                }
            }
        }
    }

    /**
     * Streams in 1 KB blocks until read returns -1. Neither stream is closed here, so the caller
     * closes both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Replaces the handler that runs prepareFileWrite with one on the given Looper.
     * createProperties posts to whichever handler is set when it runs, so this must be called
     * before then to take effect.
     */
    public void setFirmwareUpdateLooper(Looper looper) throws IllegalArgumentException {
        if (looper == null) {
            Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "The Looper of the firmware update Thread cannot be null");
            throw new IllegalArgumentException("The Looper of the firmware update Thread cannot be null");
        }
        
        firmwareUpdateHandler = new Handler(looper);
    }

    /**
     * Chooses the services to discover for each phase. In bootloader mode it returns the OTA
     * service. In normal mode it returns the base class's services until the system structure
     * characteristic is set, and the OTA service after that.
     */
    @Override
    List<UUID> getInterestedServicesUUIDs() {
        if (isInitiallyInBootloaderMode) {
            List<UUID> commandServices = commandServicesUUIDs();
            if (commandServices == null) {
                commandServices = new ArrayList<>();
            }
            commandServices.add(ITTUUID.itt_iAlert3OTAUpdateService());

            return commandServices;
        } else {
            // Before the start-bootloader write, discovery looks at the sensor's normal services,
            // where the system structure characteristic lives.
            if (systemStructureCharacteristic == null) {
                return super.getInterestedServicesUUIDs();
            }

            List<UUID> commandServices = commandServicesUUIDs();
            if (commandServices == null) {
                commandServices = new ArrayList<>();
            }
            commandServices.add(ITTUUID.itt_iAlert3OTAUpdateService());

            return commandServices;
        }
    }

    /**
     * Returns a new empty list each time, so callers can append the OTA service to it.
     */
    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    /**
     * Returns the one characteristic to look for in the given service for the current phase, or
     * null for any other service. That is the bootloader characteristic in the OTA service, or the
     * system structure characteristic in the primary service before the bootloader has been
     * started.
     */
    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (isInitiallyInBootloaderMode) {
            if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlert3OTAUpdateService())) {
                List<UUID> commandCharacteristics = new ArrayList<>();
                commandCharacteristics.add(ITTUUID.itt_iAlert3OTAUpdateBootloader());
                return commandCharacteristics;
            }
        } else {
            if (systemStructureCharacteristic == null) {
                if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService())) {
                    List<UUID> commandCharacteristics = new ArrayList<>();
                    commandCharacteristics.add(ITTUUID.itt_iAlert3SystemStructure());
                    return commandCharacteristics;
                }
            } else {
                if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlert3OTAUpdateService())) {
                    List<UUID> commandCharacteristics = new ArrayList<>();
                    commandCharacteristics.add(ITTUUID.itt_iAlert3OTAUpdateBootloader());
                    return commandCharacteristics;
                }
            }
        }

        return null;
    }

    /**
     * Acts once per phase. On the first pass in normal mode, it writes a clone of the system
     * structure with start-bootloader set, keeping the current structure as the last valid one;
     * onCharacteristicWrite finishes that step. In the bootloader phase, it stores the OTA
     * characteristic and registers the OTA receivers. Then, 500 ms later on the caller's thread,
     * it starts the Service Changed handshake.
     */
    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        if (isInitiallyInBootloaderMode) {
            // Guarded so that a repeated discovery does not register the receivers twice.
            if (otaCharacteristic == null) {
                otaCharacteristic = characteristic;

                registerReceivers();

                currentHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the 500 ms delay on the caller's thread, reading from the
                        // services cached by the GATT connection.
                        initiatePairingIfSupported();
                    }
                }, 500);

                // Marks the command as sending so that a later disconnect counts as past Connected
                // in onConnectionStateChange.
                mStatus = ITTBLECommandStatus.Sending;
                commandStatusDidUpdate(mStatus, "Sending", false);
            }
        } else {
            if (systemStructureCharacteristic == null) {
                // The bond receivers are registered before the reboot so that pairing with the
                // bootloader after rediscovery is observed. They stay registered across restarts.
                registerBondStateReceivers();

                systemStructureCharacteristic = characteristic;
                // The clone is modified while systemStructure itself is kept unchanged as the last
                // valid structure.
                ITTiAlert3MutableSystemStructure mutableSystemStructure = systemStructure.mutableClone();
                mutableSystemStructure.setStartBootloader(true);
                mutableSystemStructure.setLastValidSystemStructure(systemStructure);
                systemStructureCharacteristic.setValue(mutableSystemStructure.getRecordData());
                // The result arrives in onCharacteristicWrite with otaCharacteristic still null,
                // which is the branch that handles the reboot.
                mGatt.writeCharacteristic(systemStructureCharacteristic);

                mStatus = ITTBLECommandStatus.Sending;
                commandStatusDidUpdate(mStatus, "Sending", false);
                addCommandLog("Starting Bootloader");
            } else {
                if (otaCharacteristic == null) {
                    otaCharacteristic = characteristic;

                    registerReceivers();

                    currentHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initiatePairingIfSupported();
                        }
                    }, 500);

                    mStatus = ITTBLECommandStatus.Sending;
                    commandStatusDidUpdate(mStatus, "Sending", false);
                }
            }
        }
    }

    /**
     * Registers two receivers for system broadcasts. One only logs pairing dialog and cancel
     * events; the other drives the command from bond state changes.
     */
    private void registerBondStateReceivers() {
        this.pairingRequestReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                    BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (!disableLogs) {
                        Log.d("Bluetooth connection", "Pairing Dialog is shown");
                    }
                } else if (action.equals(ACTION_PAIRING_CANCEL)) {
                    if (!disableLogs) {
                        Log.d("Bluetooth connection", "Pairing request canceled");
                    }
                }
            }
        };

        IntentFilter mBondRequestFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
        mBondRequestFilter.addAction(ACTION_PAIRING_CANCEL);
        registerBroadcastReceiver(mContext, this.pairingRequestReceiver, mBondRequestFilter);

        this.bondStateChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    switch (bondState) {
                        // Once bonded, the pairing timer is cancelled and this same command is
                        // executed again on the peripheral; it reconnects and discovers the OTA
                        // service.
                        case BluetoothDevice.BOND_BONDED:
                            cancelPairingTimer();
                            if (!disableLogs) {
                                Log.d("Bluetooth connection", "Pairing request accepted");
                            }
                            addCommandLog("Pairing request accepted");

                            ITTSensorManager.getInstance().executeCommand(ITTiAlert3OTAFirmwareUpdateCommand.this, getPeripheral(), getPacket());
                            // Marks the command as still running, since executing it again starts
                            // a new connection.
                            setCommandHasCompleted(false);
                            break;

                        case BluetoothDevice.BOND_BONDING:
                            break;

                        case BluetoothDevice.BOND_NONE:
                            if (!disableLogs) {
                                Log.d("Bluetooth connection", "Pairing request rejected");
                            }
                            addCommandLog("Pairing request rejected");

                            // Only a drop from bonding to none counts as a rejection; other
                            // transitions to none are just logged.
                            if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                synchronized (pairingLock) {
                                    // Retries up to pairingRetries times unless the 30-second
                                    // timer has fired. After startPairingTimer sets 3, the first
                                    // three rejections each call pairDevice again and the fourth
                                    // closes the command, so at most four attempts are made.
                                    if (pairingRetries <= 0 || didPairingTimeOut) {
                                        ITTiAlert3OTAFirmwareUpdateCommand.this.closeCommandAfterPairingFailed();
                                    } else {
                                        pairingRetries--;
                                        pairDevice();
                                    }
                                }
                            }

                            break;
                    }
                }
            }
        };

        IntentFilter mBondStateChangeFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Goes through registerBroadcastReceiver, which registers an exported Context receiver,
        // since bond state changes are system broadcasts.
        registerBroadcastReceiver(mContext, this.bondStateChangeReceiver, mBondStateChangeFilter);
    }

    /**
     * Registers the Service Changed handshake receiver, builds the OTA handler around the
     * discovered characteristic and file, and registers the response receiver that feeds it
     * bootloader replies. It must run after otaCharacteristic is set, because the handler takes
     * the characteristic when it is built.
     */
    private void registerReceivers() {

        this.mPairOnConnectStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (ACTION_DATA_AVAILABLE.equals(action)) {
                    Bundle bundle = intent.getExtras();

                    // Only descriptor reads carry these keys. Characteristic data broadcasts use
                    // the same action and are ignored here.
                    if (!bundle.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_UUID")
                            || !bundle.containsKey("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID")) {
                        return;
                    }

                    String descriptorUUID = bundle.getString("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_UUID");
                    String characteristicUUID = bundle.getString("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID");

                    // Reacts only to a read of the Service Changed CCCD. Setting
                    // setFirstIndication before enabling the indication makes the resulting
                    // successful descriptor write start the transfer.
                    if (ITTUUID.getClientCharacteristicConfig().equalsIgnoreCase(descriptorUUID) && ITTUUID.getServiceChanged().equalsIgnoreCase(characteristicUUID)) {
                        if (!disableLogs) {
                            Log.d("Bluetooth connection", "PCF: pair: onDescriptorRead(CCCD): SUCCESS");
                        }

                        if (mServiceChangedCharacteristic != null) {
                            setFirstIndication = true;
                            setCharacteristicIndication(mServiceChangedCharacteristic, true);
                        }
                    }
                } else if (ACTION_GATT_INSUFFICIENT_ENCRYPTION.equals(action)) {
                    if (!disableLogs) {
                        Log.d("Bluetooth connection", "PCF: pair: onDescriptorWrite(CCCD): BluetoothLeService.ACTION_GATT_INSUFFICIENT_ENCRYPTION");
                    }
                    if (mServiceChangedCharacteristic != null) {
                        setCharacteristicIndication(mServiceChangedCharacteristic, true);
                        startOTAFirmwareUpdate();
                    }
                }
            }
        };

        IntentFilter mOTADataAvailableFilter = new IntentFilter(ACTION_DATA_AVAILABLE);
        mOTADataAvailableFilter.addAction(ACTION_GATT_INSUFFICIENT_ENCRYPTION);
        // Not exported, since these actions are only sent by this class and carry this app's
        // package.
        registerNonSystemActionBroadcastReceiver(mContext, mPairOnConnectStatusReceiver, mOTADataAvailableFilter);

        // The selected file names all passed isCyacd2File, so this stores true here. That routes
        // bootloader data to the V1 action that responseReceiver_v1 listens for.
        boolean isCyacd2File = this.filePath != null && isCyacd2File(this.filePath);
        ITTOTAUtils.setBooleanSharedPreference(mContext, "PREF_IS_CYACD2_FILE", isCyacd2File);

        // handlerCallback and commandProgressHandler are passed in here, so setHandlerCallback
        // must be called before the OTA characteristic is discovered for the handler to receive
        // it.
        this.mOTAFUHandler = new ITTOTAFUHandler_v1(
                this.mContext,
                this.currentPacket,
                this,
                this.otaCharacteristic,
                this.filePath,
                this.handlerCallback,
                commandProgressHandler);

        // The setter values are passed as primitives, so later calls to setmMaxDataSize or
        // setRestartFailedOTA do not reach this handler.
        if (this.mMaxDataSize != null) {
            ((ITTOTAFUHandler_v1) this.mOTAFUHandler).setmMaxDataSize(this.mMaxDataSize);
        }
        ((ITTOTAFUHandler_v1) this.mOTAFUHandler).setRestartFailedOTA(this.restartFailedOTA);
        ((ITTOTAFUHandler_v1) this.mOTAFUHandler).setTargetHardwareSoftwareRevision(this.targetHardwareSoftwareRevision);
        ((ITTOTAFUHandler_v1) this.mOTAFUHandler).setDisableLogs(disableLogs);

        // Delivers the bootloader data broadcasts to the handler built just above.
        responseReceiver_v1 = new ITTOTAResponseReceiver_v1(this.mContext, this.mOTAFUHandler);
        responseReceiver_v1.setDisableLogs(disableLogs);

        IntentFilter otaFilter = new IntentFilter(ACTION_OTA_DATA_AVAILABLE_V1);
        registerNonSystemActionBroadcastReceiver(this.mContext, responseReceiver_v1, otaFilter);
    }

    /**
     * Takes effect only if called before registerReceivers builds the handler.
     */
    public void setmMaxDataSize(int maxChunkSize) {
        mMaxDataSize = maxChunkSize;
    }

    /**
     * Read by both restart decisions and passed to the handler. forceCloseCommand turns it off
     * before closing.
     */
    public void setRestartFailedOTA(boolean restartFailedOTA) {
        this.restartFailedOTA = restartFailedOTA;
    }

    /**
     * Case-insensitive test that the name ends in .cyacd2; a name such as x.cyacd2.bak does not
     * match.
     */
    private boolean isCyacd2File(String fileName) {
        return fileName.matches("(?i).*\\.cyacd2$");
    }

    public boolean hasFirmwareUpdateStarted() {
        return hasFirmwareUpdateStarted;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Called by the sensor manager when the sensor's bootloader advertises. The first time, it
     * records the name, marks the update as started, and switches the command to the bootloader
     * device and packet; it then executes the command if bonded, or starts pairing. On a planned
     * restart, it clears otaCharacteristic so that discovery assigns it again, and reconnects the
     * same way.
     */
    @Override
    public void didDiscoverIAlert3BootloaderPacket(String deviceName, BluetoothDevice device, ITTLEPacket idfu3packet) {
        // A repeated advertisement during an update, or one that arrives before completion clears
        // the flag, is ignored.
        if (hasFirmwareUpdateStarted) {
            return;
        }

        if (!restartOTAUpdate) {
            hasFirmwareUpdateStarted = true;
            this.deviceName = deviceName;

            ITTSensorManager.getInstance().setHasFirmwareUpdateStarted(true);

            // With restarts enabled, a command that started in bootloader mode registers itself as
            // delegate under the bootloader's name. It never made the start-bootloader write,
            // which is where the iAlert ID registration happens.
            if (restartFailedOTA) {
                if (isInitiallyInBootloaderMode) {
                    ITTSensorManager.getInstance().setFirmwareUpdateDelegate(this, deviceName);
                }
            }

            mStatus = ITTBLECommandStatus.FirmwareUpdateStarted;
            commandStatusDidUpdate(mStatus, "Update Firmware Started", false);
            addCommandLog("Update Firmware Started");

            // The normal-mode path registered these before the reboot, so they are added here only
            // when the command starts in bootloader mode.
            if (isInitiallyInBootloaderMode) {
                registerBondStateReceivers();
            }

            // From here on, the peripheral is the bootloader device, which may differ from the one
            // that ran the application firmware.
            setPeripheral(device);
            if (idfu3packet != null) {
                setPacket(idfu3packet);
            }

            // An existing bond skips pairing; otherwise the bond receiver executes the command
            // once bonding completes.
            if (getPeripheral().getBondState() == BluetoothDevice.BOND_BONDED) {
                ITTSensorManager.getInstance().executeCommand(this, getPeripheral(), getPacket());
                setCommandHasCompleted(false);
            } else {
                startPairingTimer();
                pairDevice();
            }
        } else {
            hasFirmwareUpdateStarted = true;

            mStatus = ITTBLECommandStatus.FirmwareUpdateRestarted;
            commandStatusDidUpdate(mStatus, "Update Firmware Restarted", false);
            addCommandLog("Update Firmware Restarted");

            // The old characteristic belongs to the closed connection. Clearing it lets
            // didDiscoverCommandCharacteristic register the receivers and build the handler again.
            otaCharacteristic = null;

            if (getPeripheral().getBondState() == BluetoothDevice.BOND_BONDED) {
                ITTSensorManager.getInstance().executeCommand(this, getPeripheral(), getPacket());
                setCommandHasCompleted(false);
            } else {
                startPairingTimer();
                pairDevice();
            }
        }
    }

    /**
     * Stops scanning, then asks for a bond through a reflective call to createBond. The outcome
     * arrives through the bond state receiver; if the call itself fails, the error is printed and
     * false is returned.
     */
    private boolean pairDevice() {
        ITTSensorManager.getInstance().stopScan();

        BluetoothDevice device = getPeripheral();

        boolean pairedStatus = false;

        try {
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.setAccessible(true);
            pairedStatus = (Boolean) m.invoke(device, (Object[]) null);
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Pairing request initiated");
            }
            addCommandLog("Pairing request initiated");
        } catch (Exception e) {
            e.printStackTrace();
            pairedStatus = false;
        }

        return pairedStatus;
    }

    /**
     * removeBond is not part of the public BluetoothDevice API, so it is invoked by reflection;
     * failures are printed and return false.
     */
    boolean unPairDevice() {
        BluetoothDevice device = getPeripheral();

        boolean pairedStatus = false;

        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.setAccessible(true);
            pairedStatus = (Boolean) m.invoke(device, (Object[]) null);
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Unpairing request initiated");
            }
            addCommandLog("Unpairing request initiated");
        } catch (Exception e) {
            e.printStackTrace();
            pairedStatus = false;
        }

        return pairedStatus;
    }
    
    private void refreshDeviceCache() {
        currentHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ITTiAlert3OTAFirmwareUpdateCommand.this.refreshDeviceCache(ITTiAlert3OTAFirmwareUpdateCommand.this.mGatt);
            }
        }, 500);
    }

    /**
     * Looks in the cached GATT services for the Generic Attribute service. If its Service Changed
     * characteristic supports indications, it reads that characteristic's CCCD, and the result
     * comes back through onDescriptorRead as a local broadcast. If the service, characteristic,
     * descriptor or indicate property is missing, no read is made.
     */
    private void initiatePairingIfSupported() {
        List<BluetoothGattService> services = getSupportedGattServices();
        if (services != null) {

            for (BluetoothGattService gattService : services) {
                if (ITTUUID.itt_iAlert3OTAGenericAttributeService().equals(gattService.getUuid())) {
                    this.mServiceChangedCharacteristic = gattService.getCharacteristic(ITTUUID.itt_iAlert3OTAServiceChanged());
                    if (this.mServiceChangedCharacteristic != null) {
                        this.mServiceChangedCCCD = this.mServiceChangedCharacteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig());
                        if (this.mServiceChangedCCCD != null && (this.mServiceChangedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                            readDescriptor(this.mServiceChangedCCCD);
                        }
                    }
                    // Only the first Generic Attribute service is examined.
                    break;
                }
            }
        }
    }

    /**
     * Waits 500 ms on the caller's thread before enabling notifications and scheduling the file
     * write.
     */
    private void startOTAFirmwareUpdate() {
        currentHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                createProperties();
            }
        }, 500);
    }

    /**
     * Enables notifications on the OTA characteristic and sets the progress to 1. After 1 s, it
     * starts prepareFileWrite on the firmware update thread; any exception there is reported as an
     * invalid or corrupted file when a callback is set.
     */
    private void createProperties() {
        prepareBroadcastDataNotify(this.otaCharacteristic);
        this.mOTAFUHandler.setProgressBarPosition(1);
        firmwareUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ITTiAlert3OTAFirmwareUpdateCommand.this.mOTAFUHandler.prepareFileWrite();
                } catch (Exception e) {
                    if (handlerCallback != null) {
                        handlerCallback.showErrorDialogMessage("Invalid or corrupted file", true);
                    }
                }
            }
        }, 1000);
    }

    private void prepareBroadcastDataNotify(BluetoothGattCharacteristic characteristic) {
        if (isPropertySupported(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
            setCharacteristicNotification(characteristic, true);
        }
    }

    /**
     * Counterpart of prepareBroadcastDataNotify, used during teardown.
     */
    void stopBroadcastDataNotify(BluetoothGattCharacteristic characteristic) {
        if (isPropertySupported(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
            setCharacteristicNotification(characteristic, false);
        }
    }

    /**
     * After the base class handles the change, a disconnect during a started update is treated as
     * a failed update. The status must be at or past Connected in enum order.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (this.connectionStateLock) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mStatus.ordinal() >= ITTBLECommandStatus.Connected.ordinal() && hasFirmwareUpdateStarted) {
                    OTAFirmwareUpdateCompleted(false, null);
                }
            }
        }
    }

    /**
     * During a started update, connection-loss and timeout errors always go through
     * OTAFirmwareUpdateCompleted, and the normal error report is skipped when a restart is coming.
     * When OTAFirmwareUpdateCompleted calls back here with a null status, that status matches none
     * of these and goes to the base class.
     */
    @Override
    void runCompletionCallbackWithError(Object status, Object error) {
        synchronized (this.connectionStateLock) {
            if ((status == ITTBLECommandStatus.DiscoveringServicesFailed ||
                    status == ITTBLECommandStatus.DisconnectedButNotCompleted ||
                    status == ITTBLECommandStatus.DisconnectedButNotCompletedServicesNotDiscovered ||
                    status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut ||
                    status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ForceTimeOut ||
                    status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionClosedByUser ||
                    status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionClosedUnexpectedly) && hasFirmwareUpdateStarted) {
                // OTAUpdateWillRestart predicts the decision OTAFirmwareUpdateCompleted makes
                // next, so the caller is not told of a failure that will be retried.
                if (!OTAUpdateWillRestart(false)) {
                    super.runCompletionCallbackWithError(status, error);
                }

                OTAFirmwareUpdateCompleted(false, status);
            } else {
                super.runCompletionCallbackWithError(status, error);
            }
        }
    }

    /**
     * On success, a write flagged by setFirstIndication starts the transfer. On failure the flag
     * is cleared, and status 5 or 15 sends the insufficient-encryption broadcast, whose receiver
     * starts the transfer instead.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        String character = descriptor.getUuid().toString();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Did write to descriptor: " + character);
            }

            if (setFirstIndication) {
                setFirstIndication = false;
                startOTAFirmwareUpdate();
            }
        } else {
            if (setFirstIndication) {
                setFirstIndication = false;
            }

            if (status == 5 || status == 15) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Did write to descriptor: " + character + "failed with: " + status);
                }
                sendGlobalBroadcastIntent(mContext, new Intent(ACTION_GATT_INSUFFICIENT_ENCRYPTION));
            }
        }
    }

    /**
     * A successful read is rebroadcast locally with the value, instance ID and both UUIDs, so
     * mPairOnConnectStatusReceiver can recognise the Service Changed CCCD. Status 5 or 15 triggers
     * the insufficient-encryption broadcast.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        String character = descriptor.getUuid().toString();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Did read from descriptor: " + character);
            }

            UUID mCharacteristicUUID = descriptor.getUuid();
            Intent mIntent = new Intent(ACTION_DATA_AVAILABLE);
            Bundle mBundle = new Bundle();
            mBundle.putByteArray("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE", descriptor.getValue());
            mBundle.putInt("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_DESCRIPTOR_INSTANCE_VALUE", descriptor.getCharacteristic().getInstanceId());
            mBundle.putString("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_UUID", descriptor.getUuid().toString());
            mBundle.putString("com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID", descriptor.getCharacteristic().getUuid().toString());

            mIntent.putExtras(mBundle);
            sendLocalBroadcastIntent(mContext, mIntent);
        } else {
            if (status == 5 || status == 15) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Did read from descriptor: " + character + "failed with: " + status);
                }
                sendGlobalBroadcastIntent(mContext, new Intent(ACTION_GATT_INSUFFICIENT_ENCRYPTION));
            }
        }
    }

    /**
     * In bootloader mode, and in normal mode once both characteristics are known, write results
     * drive the OTA protocol. Before the system structure write, the base class handles them. The
     * system structure write's own result starts the bootloader phase: delegate registration, a
     * disconnect and a rescan.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (isInitiallyInBootloaderMode) {
            String character = characteristic.getUuid().toString();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Did write to: " + character);
                }
                if (characteristic.getUuid().equals(otaCharacteristic.getUuid()) && !disableLogs) {
                    Log.d("Bluetooth connection", "Did update firmware");
                }
            } else {
                if (status == 5 || status == 15) {
                    if (!disableLogs) {
                        Log.d("Bluetooth connection", "Did write to: " + character + "failed with: " + status);
                    }
                    sendGlobalBroadcastIntent(mContext, new Intent(ACTION_GATT_INSUFFICIENT_ENCRYPTION));
                }
            }

            boolean isOtaExitBootloaderCmdInProgress;
            boolean isSyncCommandFlag;
            // Reads and clears both flags under the same lock that writeOTABootLoaderCommand holds
            // while writing, so each flag is consumed by a single write result.
            synchronized (this) {
                isOtaExitBootloaderCmdInProgress = mOtaExitBootloaderCmdInProgress;
                isSyncCommandFlag = mSyncCommandFlag;
                mOtaExitBootloaderCmdInProgress = false;
                mSyncCommandFlag = false;
            }

            if (isOtaExitBootloaderCmdInProgress) {
                // Exit-bootloader results are forwarded to the response receiver as a one-byte
                // status.
                onOtaExitBootloaderComplete(status);
            }

            if (characteristic.getUuid().equals(otaCharacteristic.getUuid())) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Release semaphore");
                }
                writeSemaphore.release();
            }

            // An empty bundle signals success; a failed status is added to it as a string error
            // for the handler.
            if (isSyncCommandFlag) {
                Bundle mBundle = new Bundle();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mBundle.putString("com.cypress.cysmart.backgroundservices.EXTRA_ERROR_OTA", status + "");
                }
                propagateOTAStatusToHandler(mBundle);
            }
        } else {
            if (systemStructureCharacteristic == null) {
                super.onCharacteristicWrite(gatt, characteristic, status);
            } else {
                if (otaCharacteristic == null) {
                    // Only a successful write registers this command as delegate under the
                    // sensor's iAlert ID; the disconnect and rescan below happen either way.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mStatus = ITTBLECommandStatus.BootloaderStarted;
                        commandStatusDidUpdate(mStatus, "The sensor's Bootloader is started", false);
                        addCommandLog("Bootloader Started");

                        ITTSensorManager.getInstance().setFirmwareUpdateDelegate(this, (getPacket()).getiAlertID());
                    }

                    mStatus = ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus, "Disconnected", false);

                    // Closing the link lets the sensor drop the connection and advertise its
                    // bootloader, which didDiscoverIAlert3BootloaderPacket then picks up.
                    forceCloseConnection();

                    // If the manager does not restart scanning by itself, a scan is started 300 ms
                    // later so that the bootloader advertisement can be found.
                    if (!ITTSensorManager.getInstance().isRestartScanningAutomatically()) {
                        (new Timer()).schedule(new TimerTask() {
                            @Override
                            public void run() {
                                ITTSensorManager.getInstance().startScan(false);
                            }
                        }, 300);
                    }
                } else {
                    String character = characteristic.getUuid().toString();

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (!disableLogs) {
                            Log.d("Bluetooth connection", "Did write to: " + character);
                        }
                        if (characteristic.getUuid().equals(otaCharacteristic.getUuid()) && !disableLogs) {
                            Log.d("Bluetooth connection", "Did update firmware");
                        }
                    } else {
                        if (status == 5 || status == 15) {
                            if (!disableLogs) {
                                Log.d("Bluetooth connection", "Did write to: " + character + "failed with: " + status);
                            }
                            sendGlobalBroadcastIntent(mContext, new Intent(ACTION_GATT_INSUFFICIENT_ENCRYPTION));
                        }
                    }

                    boolean isOtaExitBootloaderCmdInProgress;
                    boolean isSyncCommandFlag;
                    synchronized (this) {
                        isOtaExitBootloaderCmdInProgress = mOtaExitBootloaderCmdInProgress;
                        isSyncCommandFlag = mSyncCommandFlag;
                        mOtaExitBootloaderCmdInProgress = false;
                        mSyncCommandFlag = false;
                    }

                    if (isOtaExitBootloaderCmdInProgress) {
                        onOtaExitBootloaderComplete(status);
                    }

                    if (characteristic.getUuid().equals(otaCharacteristic.getUuid())) {
                        if (!disableLogs) {
                            Log.d("Bluetooth connection", "Release semaphore");
                        }
                        writeSemaphore.release();
                    }

                    if (isSyncCommandFlag) {
                        Bundle mBundle = new Bundle();
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            mBundle.putString("com.cypress.cysmart.backgroundservices.EXTRA_ERROR_OTA", status + "");
                        }
                        propagateOTAStatusToHandler(mBundle);
                    }
                }
            }
        }
    }

    /**
     * Reads in the OTA phase are rebroadcast through broadcastNotifyUpdate; before that phase, the
     * base class handles them.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (isInitiallyInBootloaderMode) {
            String character = characteristic.getUuid().toString();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Did read from: " + character);
                }
                broadcastNotifyUpdate(characteristic);
            } else {
                if (status == 5 || status == 15) {
                    sendGlobalBroadcastIntent(mContext, new Intent(ACTION_GATT_INSUFFICIENT_ENCRYPTION));
                }
            }
        } else {
            // Either characteristic still unknown means the OTA phase has not begun, so normal
            // command reads apply.
            if (systemStructureCharacteristic == null || otaCharacteristic == null) {
                super.onCharacteristicRead(gatt, characteristic, status);
            } else {
                String character = characteristic.getUuid().toString();

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (!disableLogs) {
                        Log.d("Bluetooth connection", "Did read from: " + character);
                    }
                    broadcastNotifyUpdate(characteristic);
                } else {
                    if (status == 5 || status == 15) {
                        sendGlobalBroadcastIntent(mContext, new Intent(ACTION_GATT_INSUFFICIENT_ENCRYPTION));
                    }
                }
            }
        }
    }

    /**
     * Notifications follow the same phase split: base class handling until the OTA characteristic
     * is known, then rebroadcast.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (isInitiallyInBootloaderMode) {
            broadcastNotifyUpdate(characteristic);
        } else {
            if (otaCharacteristic == null) {
                super.onCharacteristicChanged(gatt, characteristic);
            } else {
                broadcastNotifyUpdate(characteristic);
            }
        }
    }

    /**
     * Every value goes out as a local ACTION_DATA_AVAILABLE broadcast. Values from the bootloader
     * characteristic are also sent as an app-scoped OTA broadcast, with the V1 action chosen from
     * the stored .cyacd2 flag.
     */
    private void broadcastNotifyUpdate(BluetoothGattCharacteristic characteristic) {
        Intent mIntent = new Intent(ACTION_DATA_AVAILABLE);
        Bundle mBundle = new Bundle();
        mBundle.putByteArray("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_VALUE", characteristic.getValue());
        mBundle.putString("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_UUID_VALUE", characteristic.getUuid().toString());
        mBundle.putInt("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_INSTANCE_VALUE", characteristic.getInstanceId());
        mBundle.putString("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_SERVICE_UUID_VALUE", characteristic.getService().getUuid().toString());
        mBundle.putInt("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_SERVICE_INSTANCE_VALUE", characteristic.getService().getInstanceId());

        // Only bootloader replies feed the OTA receivers; other characteristics get the local
        // broadcast alone.
        if (characteristic.getUuid().equals(ITTUUID.itt_iAlert3OTAUpdateBootloader())) {
            String action;
            if (ITTOTAUtils.getBooleanSharedPreference(mContext, "PREF_IS_CYACD2_FILE")) {
                action = ACTION_OTA_DATA_AVAILABLE_V1;
            } else {
                action = ACTION_OTA_DATA_AVAILABLE;
            }

            Intent otaIntent = new Intent(action);
            otaIntent.putExtras(mBundle);
            sendGlobalBroadcastIntent(mContext, otaIntent);
        }

        mIntent.putExtras(mBundle);
        sendLocalBroadcastIntent(mContext, mIntent);
    }

    /**
     * Wraps the write status code in one byte, so only its low 8 bits reach the receiver;
     * GATT_SUCCESS, which is 0, becomes byte 0.
     */
    private void onOtaExitBootloaderComplete(int statusCode) {
        Bundle mBundle = new Bundle();
        byte[] characteristicData = new byte[1];
        characteristicData[0] = (byte) statusCode;

        mBundle.putByteArray("com.cypress.cysmart.backgroundservices.EXTRA_BYTE_VALUE", characteristicData);
        Intent otaIntent = new Intent(ACTION_OTA_DATA_AVAILABLE_V1);
        otaIntent.putExtras(mBundle);
        sendGlobalBroadcastIntent(mContext, otaIntent);
    }

    /**
     * Passes the stored bootloader state, together with the status bundle, to the handler.
     * mOTAFUHandler must already have been built by registerReceivers.
     */
    private void propagateOTAStatusToHandler(Bundle bundle) {
        String mBootloaderState = ITTOTAUtils.getStringSharedPreference(mContext, "PREF_BOOTLOADER_STATE");
        this.mOTAFUHandler.processOTAStatus(mBootloaderState, bundle);
    }

    /**
     * setPackage limits delivery to this app; the broadcast reaches receivers registered with the
     * Context.
     */
    public void sendGlobalBroadcastIntent(Context context, Intent intent) {
        intent.setPackage(this.PACKAGE_NAME);
        context.sendBroadcast(intent);
    }

    /**
     * Also sets the package, then delivers in-process through LocalBroadcastManager.
     */
    private void sendLocalBroadcastIntent(Context context, Intent intent) {
        intent.setPackage(this.PACKAGE_NAME);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(intent);
    }

    /**
     * Registers with both LocalBroadcastManager and the Context, so the receiver gets local
     * intents as well as system and app-scoped ones. The bond receivers use it because their
     * actions come from the system.
     */
    private static void registerBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Same dual registration, but the Context registration is not exported, so only this app's
     * broadcasts arrive. ContextCompat accepts the flag on every API level.
     */
    private static void registerNonSystemActionBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        ContextCompat.registerReceiver(context, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Predicts whether OTAFirmwareUpdateCompleted with a failed status will choose a restart,
     * without changing restartFailedCounter. For example, counter 3 and no progress give 4, so
     * false; any progress gives 0, so true. checkProgress true or disabled restarts always give
     * false.
     */
    private boolean OTAUpdateWillRestart(boolean checkProgress) {
        boolean OTAUpdateWillRestart;

        synchronized (this.connectionStateLock) {
            int mTmpFailedCounter = 0;

            if (restartFailedOTA && !checkProgress && (this.mOTAFUHandler == null || !((ITTOTAFUHandler_v1) this.mOTAFUHandler).hasMadeProgress())) {
                mTmpFailedCounter = restartFailedCounter + 1;
            }

            OTAUpdateWillRestart = (restartFailedOTA && !checkProgress && (mTmpFailedCounter <= 3));
        }

        return OTAUpdateWillRestart;
    }

    /**
     * Ends an update attempt. A failure with restarts enabled counts toward restartFailedCounter
     * unless the handler made progress, which resets it. Up to 3 consecutive such failures
     * schedule a restart that keeps the delegate and bond receivers. Success, disabled restarts or
     * a fourth failure clear the delegate and remove every receiver. In every case, notifications
     * and indications are turned off, the connection is closed, the bond is removed and pending
     * handler work is dropped.
     */
    void OTAFirmwareUpdateCompleted(boolean status, Object response) {
        synchronized (this.connectionStateLock) {
            restartOTAUpdate = false;

            // Example: failures without progress take the counter to 1, 2 and 3, each with a
            // restart; the fourth gives 4, so the update stops.
            if (restartFailedOTA && !status) {
                if (mOTAFUHandler == null || !((ITTOTAFUHandler_v1) this.mOTAFUHandler).hasMadeProgress()) {
                    restartFailedCounter++;
                } else {
                    restartFailedCounter = 0;
                }
            } else {
                restartFailedCounter = 0;
            }

            if (restartFailedOTA && !status && (restartFailedCounter <= 3)) {
                restartOTAUpdate = true;
            } else {
                // Clearing the delegate means later bootloader advertisements no longer reach this
                // command.
                ITTSensorManager.getInstance().setFirmwareUpdateDelegate(null, null);
            }

            if (status) {
                mStatus = ITTBLECommandStatus.FirmwareUpdateSucceeded;
                commandStatusDidUpdate(mStatus, "Update Firmware Succeeded", false);
                addCommandLog("Update Firmware Succeeded");
            } else {
                mStatus = ITTBLECommandStatus.FirmwareUpdateFailed;
                commandStatusDidUpdate(mStatus, "Update Firmware Failed", false);
                addCommandLog("Update Firmware Failed");
            }

            if (!restartOTAUpdate) {
                unRegisterAllReceivers();
            } else {
                // Keeping the bond receivers lets the restart's re-pairing trigger executeCommand
                // again.
                unRegisterReceivers();
            }

            // Resets the stored OTA state so the next attempt starts from scratch; only a success
            // also zeroes this device's retry entry.
            clearDataAndPreferences(status);

            // These disable writes go to the still-open GATT connection before
            // forceCloseConnection runs below.
            if (otaCharacteristic != null) {
                stopBroadcastDataNotify(otaCharacteristic);
            }

            if (mServiceChangedCharacteristic != null) {
                setCharacteristicIndication(mServiceChangedCharacteristic, false);
            }

            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            hasFirmwareUpdateStarted = false;

            // With no response given, the completion callback gets a null status and goes to the
            // base class error path. A response means runCompletionCallbackWithError or
            // forceCloseCommand called this method, so no second report is made here.
            if (!commandHasCompleted()) {
                if (response == null) {
                    runCompletionCallbackWithError(null, iAlertResponse);
                }
            } else {
                if (response == null) {
                    runCompletionCallbackWithError(null, iAlertResponse);
                }
            }

            if (!restartOTAUpdate) {
                // Final end: the logs go to the logging handler, and the manager is told that the
                // update is over.
                callCommandLoggingHandler();

                forceCloseConnection();

                // The bond is removed even on a restart, so the restart pairs again through
                // startPairingTimer and pairDevice.
                unPairDevice();

                firmwareUpdateHandler.removeCallbacksAndMessages(null);
                currentHandler.removeCallbacksAndMessages(null);

                ITTSensorManager.getInstance().setHasFirmwareUpdateStarted(false);
            } else {
                forceCloseConnection();

                unPairDevice();

                firmwareUpdateHandler.removeCallbacksAndMessages(null);
                currentHandler.removeCallbacksAndMessages(null);

                // A restart keeps the delegate and, when the manager does not restart scanning
                // itself, starts a scan after 300 ms to find the bootloader again.
                if (!ITTSensorManager.getInstance().isRestartScanningAutomatically()) {
                    (new Timer()).schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ITTSensorManager.getInstance().startScan(false);
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Turns restarts off first so that no failure path below can schedule one. Before the update
     * starts, it reports the user close and tears everything down. Once the update has started,
     * only the error report runs, and for this status runCompletionCallbackWithError itself calls
     * OTAFirmwareUpdateCompleted.
     */
    void forceCloseCommand() {
        setRestartFailedOTA(false);
        if (!hasFirmwareUpdateStarted) {
            runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionClosedByUser, null);
            OTAFirmwareUpdateCompleted(false, ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionClosedByUser);
        } else {
            runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionClosedByUser, null);
        }
    }

    /**
     * Allows 3 retries and marks a timeout after 30 s. The timer only sets didPairingTimeOut,
     * which takes effect at the next rejection.
     */
    private void startPairingTimer() {
        this.pairingRetries = 3;
        this.didPairingTimeOut = false;
        this.pairingTimer = new Timer();

        pairingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (pairingLock) {
                    didPairingTimeOut = true;
                }
            }
        }, 30000);
    }

    /**
     * Does nothing when no timer is pending; otherwise it stops the timer so that a late timeout
     * cannot flag a later attempt.
     */
    private void cancelPairingTimer() {
        if (this.pairingTimer != null) {
            this.pairingTimer.cancel();
            this.pairingTimer.purge();
            this.pairingTimer = null;
        }
    }

    /**
     * Tears down like a final failed update, but reports FirmwareUpdateFailedToPair and leaves the
     * bond in place.
     */
    private void closeCommandAfterPairingFailed() {
        cancelPairingTimer();

        // No restart follows a pairing failure, whatever restartFailedOTA says.
        restartOTAUpdate = false;

        ITTSensorManager.getInstance().setFirmwareUpdateDelegate(null, null);

        mStatus = ITTBLECommandStatus.FirmwareUpdateFailedToPair;
        commandStatusDidUpdate(mStatus, "Update Firmware Failed to Pair", false);
        addCommandLog("Update Firmware Failed to Pair");

        unRegisterAllReceivers();

        clearDataAndPreferences(false);

        if (this.otaCharacteristic != null) {
            stopBroadcastDataNotify(otaCharacteristic);
        }

        if (mServiceChangedCharacteristic != null) {
            setCharacteristicIndication(mServiceChangedCharacteristic, false);
        }

        hasFirmwareUpdateStarted = false;

        // Reported with the pairing status itself; the status was just set above.
        runCompletionCallbackWithError(mStatus, null);

        callCommandLoggingHandler();

        forceCloseConnection();

        firmwareUpdateHandler.removeCallbacksAndMessages(null);
        currentHandler.removeCallbacksAndMessages(null);

        ITTSensorManager.getInstance().setHasFirmwareUpdateStarted(false);
    }

    /**
     * Removes the bond receivers and the OTA receivers; for the bond receivers,
     * unregisterBroadcastReceiver does the null check.
     */
    void unRegisterAllReceivers() {
        unregisterBroadcastReceiver(mContext, this.pairingRequestReceiver);
        unregisterBroadcastReceiver(mContext, this.bondStateChangeReceiver);

        if (this.mPairOnConnectStatusReceiver != null) {
            unregisterBroadcastReceiver(mContext, this.mPairOnConnectStatusReceiver);
        }

        if (this.responseReceiver_v1 != null) {
            unregisterBroadcastReceiver(mContext, this.responseReceiver_v1);
        }
    }

    /**
     * Keeps the bond receivers so that a restart can still react to pairing.
     */
    void unRegisterReceivers() {
        if (this.mPairOnConnectStatusReceiver != null) {
            unregisterBroadcastReceiver(mContext, this.mPairOnConnectStatusReceiver);
        }

        if (this.responseReceiver_v1 != null) {
            unregisterBroadcastReceiver(mContext, this.responseReceiver_v1);
        }
    }

    /**
     * A null receiver is ignored. Any exception, such as one from a receiver that was never
     * registered with the Context, is printed and swallowed.
     */
    private static void unregisterBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        if (broadcastReceiver != null) {
            try {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.unregisterReceiver(broadcastReceiver);
                context.unregisterReceiver(broadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the stored bootloader state, file names, security key and row positions that the OTA
     * handler reads through ITTOTAUtils.
     */
    void clearDataAndPreferences(boolean otaSuccessful) {
        ITTOTAUtils.setStringSharedPreference(mContext, "PREF_OTA_FILE_ONE_NAME", "Default");
        ITTOTAUtils.setStringSharedPreference(mContext, "PREF_OTA_FILE_TWO_PATH", "Default");
        ITTOTAUtils.setStringSharedPreference(mContext, "PREF_OTA_FILE_TWO_NAME", "Default");
        ITTOTAUtils.setStringSharedPreference(mContext, "PREF_OTA_ACTIVE_APP_ID", "Default");
        ITTOTAUtils.setStringSharedPreference(mContext, "PREF_OTA_SECURITY_KEY", "Default");
        ITTOTAUtils.setStringSharedPreference(mContext, "PREF_BOOTLOADER_STATE", "Default");
        ITTOTAUtils.setIntSharedPreference(mContext, "PREF_PROGRAM_ROW_NO", 0);
        ITTOTAUtils.setIntSharedPreference(mContext, "PREF_PROGRAM_ROW_START_POS", 0);
        ITTOTAUtils.setIntSharedPreference(mContext, "PREF_EXTRA_ARRAY_ID", 0);

        if (otaSuccessful) {
            Map<String, Object> attemptsMap = ITTOTAUtils.getOTARetryMapSharedPreference(mContext);
            // Keyed by the device name recorded when the update started.
            attemptsMap.put(this.deviceName, 0);
            ITTOTAUtils.saveOTARetryMapSharedPreference(mContext, attemptsMap);
        }
    }

    /**
     * Takes the same lock that onCharacteristicWrite uses when it reads and clears the flag.
     */
    void setSyncCommandFlag(boolean syncCommandFlag) {
        synchronized (this) {
            mSyncCommandFlag = syncCommandFlag;
        }
    }

    /**
     * The result arrives in onDescriptorRead.
     */
    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        this.mGatt.readDescriptor(descriptor);
        if (!disableLogs) {
            Log.d("Bluetooth connection", "Reading Descriptor");
        }
    }

    /**
     * Sets the exit flag inside the lock that onCharacteristicWrite takes to read it, so the
     * write's result cannot be handled before the flag is set.
     */
    void writeOTABootLoaderCommand(BluetoothGattCharacteristic characteristic, byte[] data, boolean cmdExitBootloader) {
        synchronized (this) {
            writeOTABootLoaderCommand(characteristic, data);
            if (cmdExitBootloader) {
                mOtaExitBootloaderCmdInProgress = true;
            }
        }
    }

    void writeOTABootLoaderCommand(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (isPropertySupported(characteristic, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
            writeOTABootLoaderCommandWithResponse(characteristic, data);
        } else {
            writeOTABootLoaderCommandWithResponse(characteristic, data);
        }
    }

    private void writeOTABootLoaderCommandNoResponse(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Split this command into chunks that fit into the MTU payload
        int mNumBytesRemaining;
        int mSendSize;
        int mSendByteIndex = 0;

        mSendSize = Math.max(MTU_DEFAULT, this.mtuSize - MTU_NUM_BYTES_TO_SUBTRACT);

        byte mArray[] = new byte[mSendSize];
        mNumBytesRemaining = data.length;

        do {
            try {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Acquire semaphore");
                }
                writeSemaphore.acquire();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // Full chunks reuse a fixed-size buffer, so track the remaining bytes and the offset here
            if (mNumBytesRemaining >= mSendSize) {
                for (int i = 0; i < mSendSize; i++) {
                    mArray[i] = data[mSendByteIndex + i];
                }

                characteristic.setValue(mArray);
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Case 1 Bytes writing: " + mSendSize);
                }

                mNumBytesRemaining -= mSendSize;
                mSendByteIndex += mSendSize;
            } else {
                byte mArray2[] = new byte[mNumBytesRemaining];
                for (int i = 0; i < mNumBytesRemaining; i++) {
                    mArray2[i] = data[mSendByteIndex + i];
                }

                characteristic.setValue(mArray2);
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Case 2 Bytes writing: " + mNumBytesRemaining);
                }

                mNumBytesRemaining = 0;
            }

            boolean status = true;
            int retries = 20;

            do {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                status = mGatt.writeCharacteristic(characteristic);
                if (!status) {
                    Log.d("Bluetooth connection", "writeCharacteristic() status: False");
                    try {
                        Thread.sleep(100, 0);
                    } catch (InterruptedException ex1) {
                        ex1.printStackTrace();
                    }
                }
            } while(!status && retries-- > 0);

            if (status) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "writeOTABootLoaderCommand succeeded!");
                }
            } else {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Release semaphore");
                }
                writeSemaphore.release();
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "writeOTABootLoaderCommand failed!");
                }
            }
        } while(mNumBytesRemaining > 0);
    }

    /**
     * Sends the whole payload in one acknowledged write. While the stack refuses the request, it
     * retries up to 20 more times at 100 ms intervals, blocking the calling thread. The outcome of
     * the write itself arrives in onCharacteristicWrite.
     */
    private void writeOTABootLoaderCommandWithResponse(BluetoothGattCharacteristic characteristic, byte[] data) {
        String mMessage = "Writing: ";
        characteristic.setValue(data);
        if (!disableLogs) {
            Log.d("Bluetooth connection", mMessage + ((data != null) ? data.length : 0));
        }

        boolean status = true;
        int retries = 20;

        do {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            status = mGatt.writeCharacteristic(characteristic);
            if (!status) {
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "writeCharacteristic() status: False");
                }
                addCommandLog("writeCharacteristic() status: False");
                try {
                    Thread.sleep(100, 0);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
            }
        } while(!status && retries-- > 0);

        if (status) {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "writeOTABootLoaderCommand succeeded!");
            }
            addCommandLog("writeOTABootLoaderCommand succeeded!");
        } else {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "writeOTABootLoaderCommand failed!");
            }
            addCommandLog("writeOTABootLoaderCommand failed!");
        }
    }

    /**
     * Does nothing unless the characteristic can notify. It writes the enable or disable value to
     * the client configuration descriptor when that descriptor exists, then sets local
     * notification routing with the same flag.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (!isPropertySupported(characteristic, BluetoothGattCharacteristic.PROPERTY_NOTIFY)) return;

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        if (characteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig()) != null) {
            if (enabled) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Writing to Descriptor: " + BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length);
                }
                this.mGatt.writeDescriptor(descriptor);
            } else {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig());
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Writing to Descriptor: " + BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.length);
                }
                this.mGatt.writeDescriptor(descriptor);
            }
        }

        // Local routing is set even when the characteristic has no configuration descriptor.
        this.mGatt.setCharacteristicNotification(characteristic, enabled);

        if (enabled) {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Start notification request sent");
            }
        } else if (!disableLogs) {
            Log.d("Bluetooth connection", "Stop notification request sent");
        }
    }

    /**
     * Same steps as setCharacteristicNotification, for characteristics that support indications.
     */
    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (!isPropertySupported(characteristic, BluetoothGattCharacteristic.PROPERTY_INDICATE)) return;

        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        if (characteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig()) != null) {
            if (enabled) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig());
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Writing to Descriptor: " + BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.length);
                }
                this.mGatt.writeDescriptor(descriptor);
            } else {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ITTUUID.itt_iAlert3OTAClientCharacteristicConfig());
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!disableLogs) {
                    Log.d("Bluetooth connection", "Writing to Descriptor: " + BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.length);
                }
                this.mGatt.writeDescriptor(descriptor);
            }
        }

        mGatt.setCharacteristicNotification(characteristic, enabled);

        if (enabled) {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Start indication request sent");
            }
        } else if (!disableLogs) {
            Log.d("Bluetooth connection", "Stop indication request sent");
        }
    }

    /**
     * Null before a GATT connection exists; initiatePairingIfSupported then finds nothing to read.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (this.mGatt == null) return null;
        return this.mGatt.getServices();
    }

    /**
     * Bitwise test of the characteristic's property flags against one property bit.
     */
    public boolean isPropertySupported(BluetoothGattCharacteristic characteristic, int property) {
        return (characteristic.getProperties() & property) > 0;
    }

    /**
     * Read when registerReceivers builds the handler and when createProperties reports a file
     * error.
     */
    public void setHandlerCallback(ITTOTAFUHandlerCallback callback) {
        this.handlerCallback = callback;
    }

    @Override
    public void setDisableLogs(boolean disableLogs) {
        super.setDisableLogs(disableLogs);
    }
}
