/*
 * Maps GATT status strings from the connection callback to the route list's UI state and error
 * dialogs. Each onStatusChanged call posts its work to the main thread, where it compares the
 * status string against fixed action names. On timeout, failed service discovery or out-of-range
 * it shows an error, disconnects the activity's service and resets both RouteStatus and the
 * adapter. "Already connected" does the same reset without a dialog. A disconnect while
 * RouteStatus.isWaitingForFFT is set keeps the action marked as started.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

public class RouteDeviceStatusUpdate implements GattCallback.BluetoothGattStatusUpdate {

    private int calls = 0;
    private Context mContext;
    private RouteStatusScreenArrayAdapter rAdapter;
    private RouteStatus routeStatus;

    /**
     * mContext must be an AfterDrawerActivity, because the error branches cast it to reach
     * mService, and it must be able to show an AlertDialog.
     */
    public RouteDeviceStatusUpdate(Context mContext, RouteStatusScreenArrayAdapter rAdapter, RouteStatus routeStatus) {
        this.mContext = mContext;
        this.rAdapter = rAdapter;
        this.routeStatus = routeStatus;
    }

    @Override
    public void setMessage(String message, Boolean makeSound) {
        // A dialog is shown only when the message equals the localized "connected" string; any
        // other message has no effect here.
        if(message.equals(mContext.getResources().getString(R.string.iAlert_connected))){
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    @Override
    public void onStatusChanged(final String status) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Once a command is being sent, the row stops showing connecting and shows
                // downloading instead.
                if(status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")){
                    rAdapter.setConnecting(false);
                    rAdapter.setDownloading(true);
                    rAdapter.notifyDataSetChanged();
                } else if(status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT") || status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_FAILED")){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setMessage(mContext.getResources().getString(R.string.bt_time_out_error)).setPositiveButton(android.R.string.ok, null).show();
                    ((AfterDrawerActivity)mContext).mService.disconnect();
                    routeStatus.actionStarted = false;
                    rAdapter.setActionStarted(false);
                    rAdapter.setConnecting(false);
                    rAdapter.setDownloading(false);
                    // Resetting the action position to 0, together with the flags above, puts
                    // every row back to its idle look when the list is redrawn.
                    rAdapter.setPositionForAction(0);
                    rAdapter.notifyDataSetChanged();
                } else if(status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setMessage(mContext.getResources().getString(R.string.out_of_range_error)).setPositiveButton(android.R.string.ok, null).show();
                    ((AfterDrawerActivity)mContext).mService.disconnect();
                    routeStatus.actionStarted = false;
                    rAdapter.setActionStarted(false);
                    rAdapter.setConnecting(false);
                    rAdapter.setDownloading(false);
                    rAdapter.setPositionForAction(0);
                    rAdapter.notifyDataSetChanged();
                } else if(status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")){
                    routeStatus.actionStarted = false;
                    rAdapter.setActionStarted(false);
                    rAdapter.setConnecting(false);
                    rAdapter.setDownloading(false);
                    rAdapter.setPositionForAction(0);
                    rAdapter.notifyDataSetChanged();
                } else if(status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")){
                    // With no FFT pending, a disconnect ends the action and resets the list as the
                    // error branches do.
                    if(!routeStatus.isWaitingForFFT){
                        routeStatus.actionStarted = false;
                        rAdapter.setActionStarted(false);
                        rAdapter.setConnecting(false);
                        rAdapter.setDownloading(false);
                        rAdapter.setPositionForAction(0);
                        rAdapter.notifyDataSetChanged();
                    } else {
                        // This disconnect is expected while waiting for an FFT. Clearing the flag
                        // means the next disconnect takes the reset branch. The action stays
                        // started, and the list is not redrawn.
                        routeStatus.isWaitingForFFT = false;
                        routeStatus.actionStarted = true;
                        rAdapter.setActionStarted(true);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
