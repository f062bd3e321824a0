/*
 * Base BLE callback that takes one connection from connect to a ready state and then hands over to
 * a subclass. On connection it raises the priority and discovers services. On discovery it enables
 * notifications on the CTS characteristic and waits for a CTS notification or a 10 s timeout,
 * whichever comes first, then reads the counters characteristic. That read sets the runtime value
 * and calls handleCharacteristic with the subclass's characteristic, after which the subclass
 * drives its own writes. Stages reach a status delegate as action strings, and mStatus tracks
 * them.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class GattCallback extends BluetoothGattCallback {

    /**
     * Action strings passed to the status delegate to signal each stage of the connection.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_GATT_SERVICE_DISCOVERY_FAILED = "com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_FAILED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static final String ACTION_GATT_DEVICE_READY = "com.example.bluetooth.le.ACTION_GATT_DEVICE_READY";
    public static final String ACTION_GATT_DEVICE_SENDING_COMMAND = "com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND";
    public static final String ACTION_GATT_DEVICE_DOWNLOADING = "com.example.bluetooth.le.ACTION_GATT_DEVICE_DOWNLOADING";
    /**
     * Singleton used only to restart scanning when the status becomes Disconnected.
     */
    private ApplicationHelper applicationHelper = ApplicationHelper.getInstance();


    public static final UUID IALERT_SERVICE_UUID = UUID.fromString("8C3BFF00-D143-40B5-85D2-86DDA1E2CB28");
    public static final UUID CTS_UUID = UUID.fromString("8C3BFF30-D143-40B5-85D2-86DDA1E2CB28");
    public static final UUID COUNTERS_UUID = UUID.fromString("8C3BFF13-D143-40B5-85D2-86DDA1E2CB28");


    /**
     * Left null here; subclasses may cache their UUID in it from getCharacteristicUUID.
     */
    protected UUID characteristicUUID = null;


    public abstract UUID getCharacteristicUUID();


    protected BluetoothGattStatusUpdate mStatusDelegate = null;
    protected BluetoothGatt mGatt;
    /**
     * Looked up in the main service with getCharacteristicUUID during discovery, and passed to
     * handleCharacteristic after the counters read.
     */
    protected BluetoothGattCharacteristic mInterestedCharacteristic;
    protected BluetoothLeService.ConnectionRetryHandler connectionRetryHandler;

    public BluetoothLeService.ConnectionRetryHandler getConnectionRetryHandler() {
        return connectionRetryHandler;
    }

    public void setConnectionRetryHandler(BluetoothLeService.ConnectionRetryHandler connectionRetryHandler) {
        this.connectionRetryHandler = connectionRetryHandler;
    }

    public BluetoothGattStatusUpdate getmStatusDelegate() {
        return mStatusDelegate;
    }

    public ConnectionStatus getmStatus() {
        return mStatus;
    }

    /**
     * Setting Disconnected also starts a new scan through the helper. Code that wants a rescan
     * after disconnecting calls this instead of assigning the field directly.
     */
    public void setmStatus(ConnectionStatus mStatus) {
        this.mStatus = mStatus;
        if(mStatus == ConnectionStatus.Disconnected){
            if(applicationHelper != null){
                applicationHelper.startScan();
            }
        }
    }

    /**
     * Guards the hand-off: whichever of the CTS notification or the timeout sets it first
     * proceeds, and the other does nothing.
     */
    private boolean mDidReceiveCTS = false;

    protected String TAG = "Abstract Gatt";
    /**
     * Filled from the counters read before handleCharacteristic is called.
     */
    protected Integer mIAlertRuntime = 0;
    protected ConnectionStatus mStatus = ConnectionStatus.Initial;
    protected String devicename;


    public GattCallback(BluetoothGattStatusUpdate mStatusReporter) {

        this.mStatusDelegate = mStatusReporter;
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Kept for later calls, since the other callbacks and the subclasses use mGatt rather than
        // a gatt argument.
        this.mGatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // High priority shortens the connection interval for the traffic that follows.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                mStatus = ConnectionStatus.Connected;
                mStatusDelegate.onStatusChanged(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
                // The status moves past Connected here, so a later drop takes the normal
                // disconnect branch.
                mStatus = ConnectionStatus.DiscoveringServices;
                Log.w(TAG, "Discovering Services");
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                Log.w(TAG, "Failed to Connect");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.w(TAG, "Disconnected");
            // Relies on enum order. A drop while Initial or Connecting counts as a failed
            // connection attempt and goes to the retry handler, with no status change or close. A
            // later drop marks Disconnected, notifies the delegate and closes the gatt.
            if(mStatus.ordinal() < ConnectionStatus.Connected.ordinal()){
                mDidReceiveCTS = false;
                if(connectionRetryHandler != null){
                    connectionRetryHandler.connectionInitiationFailed();
                }
            }else{
                setmStatus(ConnectionStatus.Disconnected);
                mStatusDelegate.onStatusChanged(ACTION_GATT_DISCONNECTED);
                try{
                    // Exceptions from close are only printed, so the callback still finishes.
                    mGatt.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } else {
            // Any other state, such as connecting or disconnecting, is only logged.
            Log.w(TAG, "Shit happens");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.w(TAG, "discovered services");
        // Reads the device through mGatt, which onConnectionStateChange has already set.
        devicename = mGatt.getDevice().getName();
        mStatus = ConnectionStatus.WaitingForCTS;
        BluetoothGattService mainService = gatt.getService(IALERT_SERVICE_UUID);
        if (mainService != null) {

            // Notifications on CTS let onCharacteristicChanged see the device's ready signal.
            boolean iscts = gatt.setCharacteristicNotification(mainService.getCharacteristic(CTS_UUID), true);
            Log.w(TAG, "Setting CTS true:" + Boolean.toString(iscts));
            final BluetoothGattCharacteristic countersCharacteristic = mainService.getCharacteristic(COUNTERS_UUID);
            mInterestedCharacteristic = mainService.getCharacteristic(getCharacteristicUUID());
            // A missing subclass characteristic is reported as a discovery failure, the same as a
            // missing service.
            if(mInterestedCharacteristic != null ){
                mStatusDelegate.onStatusChanged(ACTION_GATT_SERVICES_DISCOVERED);
                // Proceed without CTS if the device does not send one in time
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Checks both the flag and the status, so it does nothing if CTS already
                        // arrived or the stage has moved on. Otherwise it follows the same path as
                        // a CTS notification.
                        if(!mDidReceiveCTS && mStatus == ConnectionStatus.WaitingForCTS ) {
                            mDidReceiveCTS = true;
                            mStatusDelegate.onStatusChanged(ACTION_GATT_DEVICE_READY);
                            Log.w(TAG, "CTS Timeout");
                            mGatt.readCharacteristic(countersCharacteristic);
                            mStatus = ConnectionStatus.Sending;
                        }
                    }
                },10000);
            }else{
                mStatusDelegate.onStatusChanged(ACTION_GATT_SERVICE_DISCOVERY_FAILED);
            }
        } else{
            mStatusDelegate.onStatusChanged(ACTION_GATT_SERVICE_DISCOVERY_FAILED);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (characteristic.getUuid().equals(COUNTERS_UUID)) {
            byte[] bytes = characteristic.getValue();
            // Takes bytes 8 to 20 of the value. getInt reads only the first four of them (bytes 8
            // to 11) as a big-endian int, the ByteBuffer default; bytes 00 00 01 2C there give a
            // runtime of 300.
            byte[] runtimeBytes = Arrays.copyOfRange(bytes, 8, 21);
            ByteBuffer wrapped = ByteBuffer.wrap(runtimeBytes);
            mIAlertRuntime = wrapped.getInt();
            Log.w(TAG, "i-Alert Runtime:" + Integer.toString(mIAlertRuntime));
            // Hands control to the subclass; in the base class this is the only call to
            // handleCharacteristic.
            handleCharacteristic(mInterestedCharacteristic);

        }
    }

    public abstract void handleCharacteristic(BluetoothGattCharacteristic characteristic);

    public abstract void completionHandler(Object data);

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Only the first CTS notification acts; mDidReceiveCTS makes later ones, and the pending
        // timeout, do nothing.
        if (characteristic.getUuid().equals(CTS_UUID)) {
            if (!mDidReceiveCTS) {
                BluetoothGattService mainService = gatt.getService(IALERT_SERVICE_UUID);
                BluetoothGattCharacteristic ch = mainService.getCharacteristic(COUNTERS_UUID);
                mDidReceiveCTS = true;
                mStatusDelegate.onStatusChanged(ACTION_GATT_DEVICE_READY);
                Log.w(TAG, "did receive cts");

                mGatt.readCharacteristic(ch);

                // Moving to Sending also makes the pending timeout's status check fail.
                mStatus = ConnectionStatus.Sending;

            }
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    /**
     * Parses a decimal string and keeps its low eight bits in a one-byte array: "300" gives 300 &
     * 0xFF = 44. A non-numeric string throws NumberFormatException.
     */
    public byte[] intToByteArray(String value) {

        byte[] b = new byte[1];
        b[0] = (byte) (Integer.parseInt(value) & 0xFF);
        return b;
    }

    /**
     * Writes two lowercase hex digits per byte, negative bytes included: {0x0A, (byte)0xFF} gives
     * "0aff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    /**
     * The delegate and completionHandler(null) are told only when the status is not already
     * Disconnected. The gatt is disconnected and closed whenever it exists, so a repeated call
     * still releases it.
     */
    public void cancelConnection(){
        if(mStatus != ConnectionStatus.Disconnected){
            setmStatus(ConnectionStatus.Disconnected);
            mStatusDelegate.onStatusChanged(ACTION_GATT_DISCONNECTED);
            completionHandler(null);
        }
        if(mGatt != null){
            mGatt.disconnect();
            try{
                mGatt.close();
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    public interface BluetoothGattStatusUpdate {
        void onStatusChanged(String status);

        void setMessage(String message,Boolean important);
    }

    /**
     * The ordinal comparison in onConnectionStateChange relies on this declaration order, so
     * Initial and Connecting must stay before Connected.
     */
    public enum ConnectionStatus {
        Initial,
        Connecting,
        Connected,
        DiscoveringServices,
        WaitingForCTS,
        Sending,
        Receiving,
        WaitingToClose,
        Disconnected,

    }

}
