/*
 * Runs as a bound Android service that owns one Bluetooth LE GATT connection at a time to a sensor
 * peripheral and hands each connection to a GattCallback that carries the actual command. Every
 * public request method resolves a peripheral address and passes it with its callback to connect.
 * connect rejects missing permissions, missing addresses and devices that are already busy, makes
 * the callback the active one, stops scanning, arms a 60-second timeout and a retry handler, and
 * then calls connectGatt. The field mGattCallback is the shared "busy" marker: clearing it through
 * setmGattCallback(null) restarts scanning. disconnect and close tear the link down, and the
 * static connect/disconnect timestamps feed the proximity check in ScanScreenHelper.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureEraseCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureInitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureSetAcquisitionRateCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagThresholdsWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureThresholdsTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureThresholdsWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.ZeroPressureCallback;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.AlarmFFTTWFDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.AlarmFFTTWFDownloadCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BaselineCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.EraseCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.OpenSpaceWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RequestLongFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RequestShortFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RouteNewFFTAndTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RouteNewFFTAndTrendsCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RunningThresholdSetCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RuntimeResetCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.SetAcquisitionRateCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.SetAlarmWakeUpRateCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ShortBulkDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.SleepCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowAlarmFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowLastAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowSetCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsAlarmFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsCallback11;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsLastAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

import java.util.UUID;

/**
 * The two BluetoothGattStatusUpdate methods are implemented with empty bodies, so status updates
 * sent to the service itself are ignored; all reporting goes to the status delegate of the active
 * callback instead.
 */
public class BluetoothLeService extends Service implements GattCallback.BluetoothGattStatusUpdate {
    public static final UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString("0000fea3-0000-1000-8000-00805f9b34fb");
    private static final String TAG = "BluetoothLeService";
    /**
     * Compared with BluetoothManager.getConnectionState, where 0 is the platform's disconnected
     * state; connecting, connected and disconnecting all count as busy and block a new connection.
     */
    private static final int STATE_DISCONNECTED = 0;
    /**
     * These action strings are not broadcast here; they are passed as status values to the active
     * callback's status delegate through onStatusChanged.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_ALREADY_CONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED";
    public final static String ACTION_GATT_TIME_OUT =
            "com.example.bluetooth.le.ACTION_GATT_TIME_OUT";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_OUT_OF_RANGE =
            "com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE";
    public final static String ACTION_DATA_AVAILABLE =
            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA =
            "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Wall-clock milliseconds of the last connection start; static, so it is shared by every
     * instance and read by ScanScreenHelper.isAddressNear.
     */
    private static long connectedTime;
    /**
     * Wall-clock milliseconds of the last disconnect; it is set at the start of every disconnect
     * call, even one that returns early.
     */
    private static long disconnectedTime;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Written only after connectGatt has been called, so it holds the address of the last
     * connection actually started, not the last one requested.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Replaced on every connection attempt and retry; the previous handle is disconnected and
     * closed first.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Active callback; null means no connection is in progress, and it is changed only through
     * setmGattCallback so that clearing it also restarts scanning.
     */
    private GattCallback mGattCallback;
    /**
     * Created lazily on the first connect with the no-argument Handler constructor, so its
     * runnables run on the looper of the thread that first called connect.
     */
    private Handler mTimeoutHandler;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private ApplicationHelper applicationHelper;
    private String devicename;

    /**
     * The ApplicationHelper singleton is taken at construction and is used only to start and stop
     * scanning.
     */
    public BluetoothLeService() {
        super();
        this.applicationHelper = ApplicationHelper.getInstance();
    }

    public static void setConnectedTime() {
        connectedTime = System.currentTimeMillis();
    }

    public static void setDisconnectedTime() {
        disconnectedTime = System.currentTimeMillis();
    }

    /**
     * The mask stops sign extension, so (byte) 0xF0 gives "f0" rather than "fffffff0"; no leading
     * zero is added, so 0x05 gives "5".
     */
    public static String byteToHex(byte num) {
        return Integer.toHexString(num & 0xff);
    }

    /**
     * Shift binds tighter than &, so each step keeps bit i of the byte, most significant first;
     * (byte) 0xA5 gives "10100101", always eight characters.
     */
    public static String getByteBinaryString(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 7; i >= 0; --i) {
            sb.append(b >>> i & 1);
        }
        return sb.toString();
    }

    /**
     * Reads b[0] as the high byte and b[1] as the low byte and ignores the rest, so the array
     * needs at least two bytes; {0x01, 0x02} gives 258, and results range from 0 to 65535.
     */
    public static final int unsignedShortToInt(byte[] b) {
        int i = 0;
        i |= b[0] & 0xFF;
        i <<= 8;
        i |= b[1] & 0xFF;
        return i;
    }

    /**
     * The %02x format treats a negative Byte as unsigned, so every byte gives exactly two
     * lowercase digits; {0x0A, (byte) 0xFF} gives "0aff", and an empty array gives "".
     */
    public static String bytesToHex(byte[] hashInBytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hashInBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public Handler getmTimeoutHandler() {
        return mTimeoutHandler;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public GattCallback getmGattCallback() {
        return mGattCallback;
    }

    /**
     * Clearing the callback doubles as the "idle" signal and restarts scanning; setting a non-null
     * callback does not stop the scan, which happens later in connect.
     */
    public void setmGattCallback(GattCallback mGattCallback) {
        this.mGattCallback = mGattCallback;
        if (mGattCallback == null) {
            if (applicationHelper != null)
                applicationHelper.startScan();
        }
    }

    /**
     * The callback cancels its own connection, and clearing it then restarts scanning;
     * mBluetoothGatt is not touched here.
     */
    public void closeActiveConnection() {
        if (mGattCallback != null) {
            mGattCallback.cancelConnection();
            setmGattCallback(null);

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The GATT handle is closed but the field keeps the reference, so a later connect will call
     * disconnect and close on it again inside its own guarded block.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The manager is fetched once and cached, but the adapter is fetched again on every call;
     * false means Bluetooth is unavailable on this device, and the callers in this class ignore
     * that result.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    @Override
    public void onStatusChanged(String status) {

    }

    @Override
    public void setMessage(String message, Boolean disconnectFlag) {

    }

    /**
     * Expects a non-null callback. Every rejection reports a status and a message to that
     * callback's delegate and then clears the active callback, so scanning restarts and false is
     * returned.
     */
    public boolean connect(final String address, GattCallback callback) {

        // From Android 12 (API level S) connecting needs the newer runtime Bluetooth permissions,
        // and without them the request fails before any adapter call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!ApplicationHelper.areNewBluetoothPermissionsGranted(this)) {
                callback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_OUT_OF_RANGE);
                callback.getmStatusDelegate().setMessage(getResources().getString(R.string.bluetooth_permissions_error), true);
                setmGattCallback(null);
                return false;
            }
        }

        // make sure the adapter is available
        if ((mBluetoothAdapter == null) || (address == null)) {
            initialize();
        }

        // no address: report the device as out of range
        if (address == null) {
            // The callback is made active only for this report, so that the next line's
            // setmGattCallback(null) also restarts scanning.
            setmGattCallback(callback);
            mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_OUT_OF_RANGE);
            mGattCallback.getmStatusDelegate().setMessage(getResources().getString(R.string.out_of_range_error), true);
            setmGattCallback(null);
            return false;
        }
        // A malformed address string makes the platform throw here instead of returning a device.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        // check if we are already connected to this
        if (mBluetoothManager != null && device != null && mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) != STATE_DISCONNECTED) {
            // status changed flag so we know this instance must not continue
            callback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_ALREADY_CONNECTED);
            // The device is already connecting, connected or disconnecting, so this request is
            // dropped and the existing link is left alone.
            callback.getmStatusDelegate().setMessage(getResources().getString(R.string.iAlert_connected), true);

            setmGattCallback(null);
            return false;
        }
        // all good - we are not connected and we are not trying to connect.
        setmGattCallback(callback);
        // The callback is made active before the private connect runs, because every report and
        // retry below goes through mGattCallback.
        return connect(address);
    }

    /**
     * Assumes mGattCallback is already set by the public connect; the address and connection-state
     * checks repeat there so this path reports through the same delegate.
     */
    private boolean connect(final String address) {

        // Any earlier GATT client is dropped and released before a new one is opened, so at most
        // one handle stays live in this service.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            try {
                // close any open connection
                mBluetoothGatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if ((mBluetoothAdapter == null) || (address == null)) {
            initialize();
        }
        if (address == null) {
            //cancel from .connect - not from broadcast
            mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_OUT_OF_RANGE);
            mGattCallback.getmStatusDelegate().setMessage(getResources().getString(R.string.out_of_range_error), true);

            setmGattCallback(null);
            return false;
        }
        // This device object is final because the retry handler below reconnects to the same
        // device from inside an anonymous class.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_DISCONNECTED);

            setmGattCallback(null);
            return false;
        }
        if (mBluetoothManager != null && mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) != STATE_DISCONNECTED) {

            //status changed flag so we know this instance must not continue
            mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_ALREADY_CONNECTED);
            mGattCallback.getmStatusDelegate().setMessage(getResources().getString(R.string.iAlert_connected), true);
            setmGattCallback(null);
            return false;
        }


        //Connection time out after 60 seconds
        if (mTimeoutHandler != null) {
            // Cancels a pending timeout from an earlier attempt, so only the newest connection
            // attempt can time out.
            mTimeoutHandler.removeCallbacksAndMessages(null);
        } else {
            mTimeoutHandler = new Handler();
        }
        // After 60000 ms a callback whose status is declared before Connected in the
        // ConnectionStatus enum gets ACTION_GATT_TIME_OUT with a null disconnect flag and is then
        // torn down. The check relies on the enum's declaration order, and the timeout is armed
        // before the range check, so an early return below leaves it pending with a null callback.
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGattCallback != null) {
                    if (mGattCallback.getmStatus().ordinal() >= GattCallback.ConnectionStatus.Connected.ordinal()) {
                    } else {
                        //send action time out.
                        if (mGattCallback.getmStatusDelegate() != null) {
                            mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_TIME_OUT);
                            mGattCallback.getmStatusDelegate().setMessage(getResources().getString(R.string.bt_time_out_error), null);
                        }
                        disconnect();
                    }
                }
            }
        }, 60000);
        //start connection
        //position in range before starting the connection process
        if (!ScanScreenHelper.isAddressNear(address, connectedTime, disconnectedTime)) {
            //cancel from .connect - not from broadcast
            mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_OUT_OF_RANGE);
            // The proximity check uses the static timestamps; connectedTime is refreshed just
            // before connectGatt, and disconnectedTime is refreshed by disconnect.
            mGattCallback.getmStatusDelegate().setMessage(getResources().getString(R.string.out_of_range_error), true);

            setmGattCallback(null);
            return false;
        }
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            setmGattCallback(null);
            return false;
        }

        // short pause before starting the connection
        try {
            // Sleeps on the calling thread; if interrupted, the trace is printed and the
            // connection still goes ahead.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Scanning stops here and starts again only once the active callback is cleared.
        if (applicationHelper != null) {
            applicationHelper.stopScan();
        }

        // add retry handler for enhanced connection behavior
        mGattCallback.setConnectionRetryHandler(new ConnectionRetryHandler() {

            // A new handler, and so a fresh counter, is created for each connection start.
            @Override
            public void connectionInitiationFailed() {
                // try and re-connect if we are not connected, and up to 30 tries.
                if (mGattCallback != null) {
                    // Nothing is done once the status has reached Connected or any later status in
                    // the enum.
                    if (mGattCallback.getmStatus().ordinal() >= GattCallback.ConnectionStatus.Connected.ordinal()) {

                    } else if (attempts < maxConnectionAttempts) {
                        // With attempts starting at 1 and a limit of 30, at most 29 reconnects
                        // happen per connection start; the 60-second timeout is not re-armed, so
                        // it covers all of them.
                        attempts++;
                        //force connection.
                        mBluetoothGatt.disconnect();
                        try {
                            // close any open connection
                            mBluetoothGatt.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Passing false for autoConnect makes each retry a direct connection
                        // attempt with the same callback object.
                        mBluetoothGatt = device.connectGatt(BluetoothLeService.this, false, mGattCallback);
                        Log.w(TAG, "Re-Connect attempt " + attempts);
                    }
                }
            }
        });
        //record when we initiate a connection .. force not recall while it is connecting.
        setConnectedTime();
        // Connects directly rather than waiting for the device to appear; connection events are
        // delivered to mGattCallback.
        mBluetoothGatt = device.connectGatt(BluetoothLeService.this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Teardown order: record the time, cancel the timeout, mark the callback WaitingToClose, drop
     * and close the link, report ACTION_GATT_DISCONNECTED, then clear the callback through close.
     */
    public void disconnect() {

        //record disconnect - to allow a connect
        setDisconnectedTime();
        // Without an adapter or GATT handle there is nothing to close, so only scanning restarts
        // and the delegate gets no report.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            if (applicationHelper != null)
                applicationHelper.startScan();
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        } else {
            // The handler is non-null here because mBluetoothGatt is assigned only after connect
            // has created the timeout handler.
            mTimeoutHandler.removeCallbacksAndMessages(null);
            // The status changes before the link is dropped, so events arriving during teardown
            // already see WaitingToClose.
            if (mGattCallback != null)
                mGattCallback.setmStatus(GattCallback.ConnectionStatus.WaitingToClose);
            if(mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                try {
                    // close any open connection
                    mBluetoothGatt.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mGattCallback != null)
                mGattCallback.getmStatusDelegate().onStatusChanged(BluetoothLeService.ACTION_GATT_DISCONNECTED);
            // close runs after the delegate is told, so the delegate still sees its callback as
            // active while handling the report.
            close();
        }

    }

    /**
     * Always ends by clearing the active callback, which restarts scanning; the mBluetoothGatt
     * field itself is kept.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            setmGattCallback(null);
            return;
        }
        try {
            mBluetoothGatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("Abstract Gatt", "Bluetooth closed");
        setmGattCallback(null);
    }

    /**
     * The first argument is ignored and the address comes from ScanScreenHelper's active
     * peripheral. The command work lives in the callback; this method only opens the link, drops
     * connect's boolean, and leaves failures to be reported through the callback's delegate.
     */
    public void downloadInitialData(String ignore, final InitialDataCallBack callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void downloadInitialData12(String ignore, final InitialDataCallBack12 callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void writeThresholdHighLow(String ignore, final ThresholdHighLowSetCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void downloadPressureInitialData(String ignore, PressureInitialDataCallBack callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    /**
     * Unlike the active-peripheral variants, this one uses the peripheral found for the given
     * address and connects to the address stored in its packet.
     */
    public void downloadPressureThresholdsTrends(String address, PressureThresholdsTrendsCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void sendPressureTag(String ignore, PressureTagWriteCallBack callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void writePressureThresholds(String ignore, PressureThresholdsWriteCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void setPressureSensorSettings(String ignore, PressureTagThresholdsWriteCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void setPressureAcquisitionRate(String ignore, PressureSetAcquisitionRateCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void sendZeroPressureCommand(String ignore, ZeroPressureCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void sendPressureEraseCommand(String ignore, PressureEraseCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    /**
     * Same lookup-by-address pattern as the other trend downloads; only the callback type decides
     * what is read after connecting.
     */
    public void downloadThresholdHighLowTrends11(String address, ThresholdHighLowTrendsCallback11 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowTrends(String address, ThresholdHighLowTrendsCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowTrendsShortFFT(String address, ThresholdHighLowTrendsFFTCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowTrendsShortFFT12(String address, ThresholdHighLowTrendsFFTCallback12 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowTrendsAlarmFFT(String address, ThresholdHighLowTrendsAlarmFFTCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowTrendsAlarmFFT12(String address, ThresholdHighLowTrendsAlarmFFTCallback12 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowTrendsLastAlarmFFT12(String address, ThresholdHighLowTrendsLastAlarmFFTCallback12 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void setOpenSpace(String ignore, final OpenSpaceWriteCallBack callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    /**
     * Takes any GattCallback, so the caller's callback alone defines what settings are written.
     */
    public void setSensorSettings(String address, final GattCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void setRunningThreshold(String ignore, final RunningThresholdSetCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void setAcquisitionRate(String ignore, final SetAcquisitionRateCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void setAlarmWakeUpRate(String ignore, final SetAlarmWakeUpRateCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void requestLongFFT(String ignore, final RequestLongFFTCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    /**
     * Looks up the peripheral by address, while requestShortFFTForPeripheral below skips the
     * lookup and reads the address straight from the given peripheral.
     */
    public void requestShortFFT(String address, final RequestShortFFTCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void requestShortFFTForPeripheral(ITTPeripheral peripheral, final RequestShortFFTCallback callback) {
        connect(peripheral.getPacket().getiAlertAddress(), callback);
    }

    public void downloadShortFFT(String address, final ShortBulkDownloadCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    /**
     * The address comes straight from the packet, with no ScanScreenHelper lookup.
     */
    public void downloadAlarmFFTTWFs(LEPacket packet, final AlarmFFTTWFDownloadCallback callback) {
        connect(packet.getiAlertAddress(), callback);
    }

    public void downloadAlarmFFTTWFs12(LEPacket packet, final AlarmFFTTWFDownloadCallback12 callback) {
        connect(packet.getiAlertAddress(), callback);
    }

    /**
     * Same connect pattern as the downloads above; the callback type decides what is read from the
     * peripheral.
     */
    public void getEquipmentRunningByte(String address, final RouteNewFFTAndTrendsCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void getEquipmentRunningByte12(String address, final RouteNewFFTAndTrendsCallback12 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowAlarmFFT(String address, ThresholdHighLowAlarmFFTCallback callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowAlarmFFT12(String address, ThresholdHighLowAlarmFFTCallback12 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    public void downloadThresholdHighLowLastAlarmFFT12(String address, ThresholdHighLowLastAlarmFFTCallback12 callback) {
        connect(ScanScreenHelper.getPeripheral(address).getPacket().getiAlertAddress(), callback);
    }

    /**
     * Uses the active peripheral; the sleep command itself is carried by the SleepCallback.
     */
    public void sendSleepcommand(String ignore, SleepCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void sendRuntimeResetCommand(String ignore, RuntimeResetCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void sendBaselineCommand(String ignore, BaselineCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void sendEraseCommand(String ignore, EraseCallback callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    public void sendTag(String ignore, TagWriteCallBack callback) {
        connect(ScanScreenHelper.getActivePeripheral().getPacket().getiAlertAddress(), callback);
    }

    /**
     * Parses a decimal string and keeps only its low 8 bits in a one-byte array: "300" gives 0x2C
     * and "-1" gives 0xFF, while non-numeric or out-of-int-range text throws
     * NumberFormatException.
     */
    public byte[] intToByteArray(String data) {
        short result = (short) Integer.parseInt(data);
        byte[] bArray = new byte[1];
        bArray[0] = (byte) (0xff & result);
        return bArray;
    }

    /**
     * 0x00 << 24 is zero, so the result is just b & 0xff; (byte) 0x80 gives 128, and every result
     * lies in 0 to 255.
     */
    public static int byteToUnsignedInt(byte b) {
        return 0x00 << 24 | b & 0xff;
    }

    // retries a failed connection start
    public abstract class ConnectionRetryHandler {
        /**
         * The counter starts at 1, so the check attempts < maxConnectionAttempts allows 29
         * increments; these public fields belong to each handler instance.
         */
        public int attempts = 1;
        public int maxConnectionAttempts = 30;

        public abstract void connectionInitiationFailed();

    }

    /**
     * Gives clients in the same process direct access to this service instance after they bind.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
