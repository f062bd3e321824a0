/*
 * Bound and started Android service that runs legacy Bluetooth LE scans and rebroadcasts each
 * advertisement it receives. onCreate looks up the Bluetooth manager and adapter, each start
 * command begins a scan that stops itself after scanLength, and each scan callback logs the
 * device, parses and logs its advertising record, then sends a "DeviceDiscovered" broadcast
 * carrying the device and the raw record. Scans start only when the adapter exists and is enabled
 * and the device reports LE support. AdRecord splits the raw record into length-type-data entries
 * for logging.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Service for BleScan
 */
public class BleScanService extends Service implements BluetoothAdapter.LeScanCallback {
    private final static String TAG = BleScanService.class.getSimpleName();

    // --- Bluetooth ----

    private BluetoothManager mBluetoothManager;
    /**
     * Stays null if the manager or adapter lookup fails in initialize, which isReady then reports
     * as not ready.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLescanner;

    // --- Binder ----
    private final IBinder mBinder = new LocalBinder();
    
    // automatically stop scanning after configured time in milliseconds
    private boolean shouldScan = true;
    /**
     * Ten seconds; onStartCommand uses it as the auto-stop delay.
     */
    private long scanLength = 10 * 1000L;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind through LocalBinder to reach this service instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command schedules its own stop, so when starts overlap, the first timer to
        // fire ends the scan.
        startScan(scanLength);
        return super.onStartCommand(intent, flags, startId);
    }

    // ---- Bluetooth methods ----

    private boolean initialize() {
        // Lookups are cached, so repeated calls reuse what was already found; false is returned at
        // the first one that is missing.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }

        Log.d(TAG, "Initialzed scanner.");
        mLescanner = mBluetoothAdapter.getBluetoothLeScanner();
        return true;
    }

    protected boolean isInitialized() {
        // A disabled adapter counts as not initialized, so scans refuse to start while Bluetooth
        // is off.
        return mBluetoothManager != null && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    protected boolean isReady() {
        return isInitialized() && isBleReady();
    }

    protected boolean isBleReady() {
        final PackageManager packageManager = getPackageManager();
        return packageManager
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "Found ble device " + device.getName() + " " + device.getAddress() );
        // Java array toString prints the type and identity hash, not the bytes; printScanRecord
        // logs the parsed contents.
        Log.d( TAG, "ScanRecord " + scanRecord.toString() );
        printScanRecord( scanRecord );
        broadcastOnDeviceFound(device, scanRecord);
    }

    // ----  ----

    /**
     * Broadcast of device discovered
     *
     * @param device
     */
    protected void broadcastOnDeviceFound(BluetoothDevice device, byte[] scanRecord) {
        // Receivers must filter on this action and read the extras under these exact key strings:
        // the device as a Parcelable and the record as a byte array.
        final Intent intent = new Intent("DeviceDiscovered");
        intent.putExtra("RxtraDeviceDiscovered", device);
        intent.putExtra("ExtraDeviceDiscoveredScan", scanRecord);
        sendBroadcast(intent);
    }

    // ---- Scanning ----

    /**
     * Start scan process
     *
     * @param length Scan length in ms
     * @return Scan start
     */
    public boolean startScan(long length) {
        if (!isReady()) return false;
        if (shouldScan) {
            // A non-positive length refuses to scan rather than scanning with no end; length 0
            // logs a warning and returns false.
            if (length > 0) { // automatically stop scanning
                Log.d(TAG, "Auto-Stop scan after " + length + " ms");
                // The stop is posted before the scan starts, so it is scheduled even if
                // startScan() then fails.
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Stopped scan.");
                        stopScan();
                    }
                }, length);
            } else {
                Log.w(TAG, "Did not start scanning with automatic stop delay time of " + length);
                return false;
            }
        }
        return startScan();
    }
    private Handler getMainHandler() {
        // Builds a new Handler on the main looper on each call, so the delayed stop runs on the
        // main thread.
        return new Handler(getMainLooper());
    }

    public boolean startScan() {
        if (!isReady()) return false;
        if (shouldScan) {
            if (mBluetoothAdapter != null) {
                Log.d(TAG, "Started scan.");
                // This service is the callback, so results arrive in onLeScan; the return value
                // tells whether the scan started.
                return mBluetoothAdapter.startLeScan(this);
            } else Log.d(TAG, "BluetoothAdapter is null.");
        }
        return false;
    }

    public void stopScan() {
        if (!isReady()) return;
        if (mBluetoothAdapter != null) {
            // Stopping passes the same callback object that started the scan.
            mBluetoothAdapter.stopLeScan(this);
        } else Log.d(TAG, "BluetoothAdapter is null.");
    }

    /**
     * Binder giving access to the service
     */
    private class LocalBinder extends Binder {
        public BleScanService getService() {
            return BleScanService.this;
        }
    }

    /**
     * Called when service is obsolute
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // ----   ----

    public void printScanRecord(byte[] scanRecord) {
        String decodedRecord = "";
        try {
            decodedRecord = new String(scanRecord, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        List<AdRecord> records = AdRecord.parseScanRecord(scanRecord);
        if (records.size() == 0) {
            Log.i("DEBUG", "Scan Record Empty");
        } else {
            Log.i("DEBUG", "Scan Record: " + TextUtils.join(",", records));
        }

    }

    public static String ByteArrayToString(byte[] b) {
        // Each byte is appended as a signed decimal followed by a space; for example {(byte)0xFF,
        // 0x01} gives "-1 1 ".
        StringBuilder ret = new StringBuilder(b.length * 2);
        for (byte x : b) {
            ret.append(x + " ");
        }
        return ret.toString();
    }

    public void onScanResult(int callbackType, ScanResult result) {
    }

    /**
     * A record of advertisement which is given @ the scan callback.
     */
    public static class AdRecord {

        /**
         * Constructor
         */
        public AdRecord(int length, int type, byte[] data) {
            String decodedRecord = "";
            try {
                decodedRecord = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The arguments are only logged; the record keeps none of them.
            Log.d("DEBUG", "Length: " + length + " Type : " + type + " Data : " + ByteArrayToString(data));
        }

        /**
         * Parses a BLE Advertisement record
         * { Byte1Ln, Byte2Ln, Data, Byte1Ln, Byte1Ln, Data..}
         * Byte1Ln is the length of the data from length till the end of the data
         */
        public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
            List<AdRecord> records = new ArrayList<AdRecord>();

            int index = 0;
            while (index < scanRecord.length) {
                // Masking reads the length as 0 to 255 instead of as a signed byte; it covers the
                // type byte plus the data.
                int length = scanRecord[index++] & 0xFF;
                //Zero value indicates that we are done with the record now
                if (length == 0) break;
                //A record that runs past the end of the data cannot be read
                if (index + length > scanRecord.length) break;

                // The type is read as a signed byte, so values 0x80 and up come out negative.
                int type = scanRecord[index];
                //if the type is zero, then we are pass the significant section of the data,
                // and we are thud done
                if (type == 0) break;

                // The data runs from the byte after the type up to index+length, giving length-1
                // bytes. Example: {0x02, 0x01, 0x06, 0x00} yields one record with length 2, type 1
                // and data {0x06}, and the zero length then ends parsing.
                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

                records.add(new AdRecord(length, type, data));
                //Advance
                index += length;
            }

            // Empty input or a leading zero length gives an empty list.
            return records;
        }
    }
}
