/*
 * Picks the newest firmware image of each of three kinds bundled in the app assets (the asset
 * root, the digital folder and the OHS folder), copies it into the app cache directory if it is
 * not already there, and parses it into flash-row maps that callers fetch through the static
 * getters. The first getInstance call starts a one-off background thread that runs the three loads
 * in that order. Each load first chooses a file name, then sets the matching static path, then
 * copies and reads. Results live in static fields shared by every caller, so a getter returns null
 * until its load has finished, and stays null when no asset is found or parsing fails.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTOTAFlashRowModel_v1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ITTiAlert3OTAFirmwareUpdateManager {
    /**
     * Parsed firmware rows for the root asset, as returned by the reader; written once by the
     * background load and read through getmFileContents.
     */
    private static Map<String, List<ITTOTAFlashRowModel_v1>> mFileContents;
    private static Map<String, List<ITTOTAFlashRowModel_v1>> mFileContentsForDigitalAccelerometer;
    private static Map<String, List<ITTOTAFlashRowModel_v1>> mFileContentsForOHS;
    /**
     * Cache-directory paths of the chosen files. Each copy method writes to its path, so the load
     * method must assign the path before calling the copy.
     */
    private static String filePath;
    private static String filePathForDigitalAccelerometer;
    private static String filePathForOHS;
    private static ITTiAlert3OTAFirmwareUpdateManager instance;

    /**
     * Lazily creates the singleton and queues the asset loading only on that first call; the
     * runnable keeps that first context, and later calls ignore their argument. The instance is
     * returned at once, before loading is done, so callers must handle null from the getters for a
     * while.
     */
    static ITTiAlert3OTAFirmwareUpdateManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ITTiAlert3OTAFirmwareUpdateManager();

            HandlerThread thread = new HandlerThread("ITTiAlert3OTAFirmwareUpdateManager", 10);
            thread.start();
            Looper looper = thread.getLooper();
            Handler repeatableTaskHandler = new Handler(looper);
            // Load all firmware files once on a background thread, then stop the thread
            repeatableTaskHandler.post(new Runnable() {

                @Override
                public void run() {
                    loadFirmwareFile(context);
                    loadFirmwareFileForDigitalAccelerometer(context);
                    loadFirmwareFileForOHS(context);
                    // Clears anything still queued and ends the looper, so the thread exits after
                    // this single pass instead of waiting for more messages.
                    repeatableTaskHandler.removeCallbacksAndMessages(null);
                    thread.quit();
                }
            });
        }
        return instance;
    }

    private static void loadFirmwareFile(Context context) {
        // Only the first entry is used; the list holds at most one name, the one with the highest
        // version.
        List<String> result = getProperFirmwareFileList(context);
        if (!result.isEmpty()) {
            String firmwareFileName = result.get(0);
            if (firmwareFileName != null && !firmwareFileName.trim().isEmpty()) {
                // The cached copy is named after the asset. A newer asset with a higher version
                // therefore gets a new file, while an existing cache file with the same name is
                // reused without copying again.
                filePath = context.getCacheDir() + "/" + firmwareFileName;
                File defaultFile = new File(filePath);
                if (!defaultFile.exists()) {
                    copyFirmwareFile(context, firmwareFileName);
                }
                ITTOTACustomFileReader_v1 reader = new ITTOTACustomFileReader_v1(filePath);
                try {
                    mFileContents = reader.readLines();
                } catch (ITTOTACustomFileReader_v1.InvalidFileFormatException | IOException e) {
                    Log.d("Bluetooth connection", "Invalid or corrupted file");
                }
            }
        }

    }

    private static void loadFirmwareFileForDigitalAccelerometer(Context context) {
        List<String> result = getProperFirmwareFileListForDigitalAccelerometer(context);
        if (!result.isEmpty()) {
            String firmwareFileName = result.get(0);
            if (firmwareFileName != null && !firmwareFileName.trim().isEmpty()) {
                filePathForDigitalAccelerometer = context.getCacheDir() + "/" + "digital" + "/" + firmwareFileName;
                File defaultFile = new File(filePathForDigitalAccelerometer);
                if (!defaultFile.exists()) {
                    // The subfolder must exist before copying, since FileOutputStream cannot
                    // create missing parent directories; without it the copy would fail with an
                    // IllegalArgumentException.
                    File file = new File(context.getCacheDir() + "/" + "digital");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    copyFirmwareFileForDigitalAccelerometer(context, firmwareFileName);
                }

                ITTOTACustomFileReader_v1 reader = new ITTOTACustomFileReader_v1(filePathForDigitalAccelerometer);
                try {
                    mFileContentsForDigitalAccelerometer = reader.readLines();
                } catch (ITTOTACustomFileReader_v1.InvalidFileFormatException | IOException e) {
                    Log.d("Bluetooth connection", "Invalid or corrupted file");
                }
            }
        }

    }

    private static void loadFirmwareFileForOHS(Context context) {
        List<String> result = getProperFirmwareFileListForOHS(context);
        if (!result.isEmpty()) {
            String firmwareFileName = result.get(0);
            if (firmwareFileName != null && !firmwareFileName.trim().isEmpty()) {
                // Same steps as the digital load, using the OHS asset folder and cache subfolder.
                filePathForOHS = context.getCacheDir() + "/" + "OHS" + "/" + firmwareFileName;
                File defaultFile = new File(filePathForOHS);
                if (!defaultFile.exists()) {
                    File file = new File(context.getCacheDir() + "/" + "OHS");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    copyFirmwareFileForOHS(context, firmwareFileName);
                }
                ITTOTACustomFileReader_v1 reader = new ITTOTACustomFileReader_v1(filePathForOHS);
                try {
                    mFileContentsForOHS = reader.readLines();
                } catch (ITTOTACustomFileReader_v1.InvalidFileFormatException | IOException e) {
                    Log.d("Bluetooth connection", "Invalid or corrupted file");
                }
            }
        }

    }

    /**
     * Lists the asset root and returns a list holding the name of the .cyacd2 file with the
     * highest hex version, or an empty list when no file qualifies or the listing fails.
     */
    static List<String> getProperFirmwareFileList(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<Integer> fileVersions = new ArrayList<>();
        Map<Integer, String> digitalContentVersionWithName = new HashMap<>();
        if (files != null) {
            for (String file : files) {
                if (isCyacd2File(file)) {
                    // The version is the text between the first 11 characters and the 7-character
                    // extension, so names need at least 18 characters. For example, an
                    // 11-character prefix followed by 1A2B.cyacd2 yields 1A2B, which parses as hex
                    // 6699.
                    String fileVersion = file.substring(11, file.length() - 7);
                    try {
                        // Non-hex text, or a value above 7FFFFFFF, throws NumberFormatException
                        // and that file is skipped. When two files have the same version, the map
                        // keeps the one listed last.
                        int fileVersionAsInt = Integer.parseInt(fileVersion, 16);
                        fileVersions.add(fileVersionAsInt);
                        digitalContentVersionWithName.put(fileVersionAsInt, file);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        List<String> result = new ArrayList<>();
        if (!fileVersions.isEmpty()) {

            // The maximum version is always a key in the map, since every version added to the
            // list was also put there.
            int digitalVersionContent = Collections.max(fileVersions);
            String filename = digitalContentVersionWithName.get(digitalVersionContent);
            if (filename != null) {
                result.add(filename);
            } else {
                result = new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * Same selection as getProperFirmwareFileList, but over the digital asset folder; the returned
     * name has no folder prefix.
     */
    static List<String> getProperFirmwareFileListForDigitalAccelerometer(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("digital");
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<Integer> fileVersions = new ArrayList<>();
        Map<Integer, String> digitalContentVersionWithName = new HashMap<>();
        if (files != null) {
            for (String file : files) {
                if (isCyacd2File(file)) {
                    String fileVersion = file.substring(11, file.length() - 7);
                    try {
                        int fileVersionAsInt = Integer.parseInt(fileVersion, 16);
                        fileVersions.add(fileVersionAsInt);
                        digitalContentVersionWithName.put(fileVersionAsInt, file);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        List<String> result = new ArrayList<>();
        if (!fileVersions.isEmpty()) {

            int digitalVersionContent = Collections.max(fileVersions);
            String filename = digitalContentVersionWithName.get(digitalVersionContent);
            if (filename != null) {
                result.add(filename);
            } else {
                result = new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * Same selection over the OHS asset folder.
     */
    static List<String> getProperFirmwareFileListForOHS(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("OHS");
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<Integer> fileVersions = new ArrayList<>();
        Map<Integer, String> digitalContentVersionWithName = new HashMap<>();
        if (files != null) {
            for (String file : files) {
                if (isCyacd2File(file)) {
                    String fileVersion = file.substring(11, file.length() - 7);
                    try {
                        int fileVersionAsInt = Integer.parseInt(fileVersion, 16);
                        fileVersions.add(fileVersionAsInt);
                        digitalContentVersionWithName.put(fileVersionAsInt, file);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        List<String> result = new ArrayList<>();
        if (!fileVersions.isEmpty()) {

            int digitalVersionContent = Collections.max(fileVersions);
            String filename = digitalContentVersionWithName.get(digitalVersionContent);
            if (filename != null) {
                result.add(filename);
            } else {
                result = new ArrayList<>();
            }
        }
        return result;
    }


    private static boolean isCyacd2File(String file) {
        // matches requires the whole name to fit the pattern, and (?i) makes the extension
        // case-insensitive, so .CYACD2 also qualifies.
        return file.matches("(?i).*\\.cyacd2$");
    }

    /**
     * Finds the asset by case-insensitive name and streams it into filePath, which must already be
     * set. A listing or I/O failure is rethrown as IllegalArgumentException, which the load
     * methods don't catch, so it ends the background runnable and skips any remaining loads. If no
     * asset matches, nothing is written.
     */
    static void copyFirmwareFile(Context context, String firmwareName) {
        AssetManager assets;
        String[] files;
        assets = context.getAssets();
        files = null;
        try {
            files = assets.list("");
        } catch (IOException e) {
            Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "This firmware file name does not exist");
            throw new IllegalArgumentException("This firmware file name does not exist");
        }
        for (int i = 0; i < files.length; ++i) {
            if (files[i].equalsIgnoreCase(firmwareName)) {
                try {
                    InputStream in = assets.open(files[i]);
                    OutputStream out = new FileOutputStream(filePath);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "An I/O error occurred");
                    throw new IllegalArgumentException("An I/O error occurred");
                }
                return;
            }
        }
    }

    static void copyFirmwareFileForDigitalAccelerometer(Context context, String firmwareName) {
        AssetManager assets;
        String[] files;
        assets = context.getAssets();
        files = null;
        try {
            files = assets.list("digital");
        } catch (IOException e) {
            Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "This firmware file name does not exist");
            throw new IllegalArgumentException("This firmware file name does not exist");
        }
        for (int i = 0; i < files.length; ++i) {
            if (files[i].equalsIgnoreCase(firmwareName)) {
                try {
                    // Opening an asset inside a subfolder needs the folder prefix, because list
                    // returns bare names.
                    InputStream in = assets.open("digital/" + files[i]);
                    OutputStream out = new FileOutputStream(filePathForDigitalAccelerometer);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "An I/O error occurred");
                    throw new IllegalArgumentException("An I/O error occurred");
                }
                return;
            }
        }
    }

    static void copyFirmwareFileForOHS(Context context, String firmwareName) {
        AssetManager assets;
        String[] files;
        assets = context.getAssets();
        files = null;
        try {
            files = assets.list("OHS");
        } catch (IOException e) {
            Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "This firmware file name does not exist");
            throw new IllegalArgumentException("This firmware file name does not exist");
        }
        for (int i = 0; i < files.length; ++i) {
            if (files[i].equalsIgnoreCase(firmwareName)) {
                try {
                    InputStream in = assets.open("OHS/" + files[i]);
                    OutputStream out = new FileOutputStream(filePathForOHS);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e("ITTiAlert3OTAFirmwareUpdateCommand: ", "An I/O error occurred");
                    throw new IllegalArgumentException("An I/O error occurred");
                }
                return;
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes read each time; a
     * 2500-byte file goes out as 1024, 1024 and 452 bytes. Neither stream is closed here.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns the shared map itself, which is null until the root-asset load has parsed its file.
     */
    static Map<String, List<ITTOTAFlashRowModel_v1>> getmFileContents() {
        return mFileContents;
    }

    static Map<String, List<ITTOTAFlashRowModel_v1>> getmFileContentsForDigitalAccelerometer() {
        return mFileContentsForDigitalAccelerometer;
    }

    static Map<String, List<ITTOTAFlashRowModel_v1>> getmFileContentsForOHS() {
        return mFileContentsForOHS;
    }
}
