/*
 * Receives GATT status callbacks and turns them into step numbers and dismissal of a
 * ConnectionDialog. Each status update is posted to the main looper, where an exact string match
 * picks the step. The newFFT flag, set through setNewFFT, picks a second mapping used while
 * refreshing FFT data, which keeps the dialog at step 4 instead of walking it through the
 * connection steps. Disconnect, already-connected and time-out close the dialog only while it is
 * showing; out-of-range closes it in either mode.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

public class DialogStatusUpdate implements GattCallback.BluetoothGattStatusUpdate {

    private Context mContext;
    private ConnectionDialog mConnectionDialog;
    /**
     * Read when onStatusChanged is called, not when the posted Runnable runs, so it must be set
     * before the status arrives.
     */
    private boolean newFFT= false;

    public DialogStatusUpdate(Context mContext, ConnectionDialog mConnectionDialog) {
        this.mContext = mContext;
        this.mConnectionDialog = mConnectionDialog;
    }

    @Override
    public void setMessage(final String message, final Boolean isVRMS) {
        // Runs on the caller's thread; unlike onStatusChanged, nothing is posted to the main
        // looper here.
        mConnectionDialog.setStatusDescription(message);

        // Any non-null isVRMS, true or false, also pops up an alert with the same text; null only
        // updates the dialog's description.
        if (isVRMS != null) {

            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

    }

    @Override
    public void onStatusChanged(final String status) {

            // Chooses the mapping now, so flipping newFFT later does not change Runnables that are
            // already posted.
            if(!newFFT)
            {

                // Posting moves the dialog updates onto the main thread whichever thread delivered
                // the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Normal mapping: connected is step 2, services discovered 3, sending
                        // command 4, VRMS received 5. Statuses that match none of these strings
                        // change nothing.
                        if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {

                            mConnectionDialog.setmCurrentStep(2);

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {

                            mConnectionDialog.setmCurrentStep(3);

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {

                            mConnectionDialog.setmCurrentStep(5);

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {

                            mConnectionDialog.setmCurrentStep(4);

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {

                            // Dismissing only while showing keeps a late disconnect from acting on
                            // a dialog that is already closed.
                            if (mConnectionDialog.isShowing()) {
                                mConnectionDialog.setmCurrentStep(5);
                                mConnectionDialog.dismiss();
                            }


                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {

                            if (mConnectionDialog.isShowing()) {
                                mConnectionDialog.setmCurrentStep(5);
                                mConnectionDialog.dismiss();

                            }

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {

                            // Unlike the other closing statuses, out-of-range sets the step and
                            // dismisses without checking isShowing.
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT")) {

                            if (mConnectionDialog.isShowing()) {
                                mConnectionDialog.setmCurrentStep(5);
                                mConnectionDialog.dismiss();
                            }

                        }
                    }
                    });
            }
            else
            {
                //Handling  ConnectDIalog for refreshing FFT


                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // FFT refresh mapping: connect and discovery both hold step 4, and a VRMS
                        // status changes nothing.
                        if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {

                            mConnectionDialog.setmCurrentStep(4);

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {

                                mConnectionDialog.setmCurrentStep(4);


                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                            // Turns on the dialog's progress display before moving to step 4.
                            mConnectionDialog.setmShowsProgress(true);
                            mConnectionDialog.setmCurrentStep(4);

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {

                            if (mConnectionDialog.isShowing()) {
                                mConnectionDialog.setmCurrentStep(5);
                                mConnectionDialog.dismiss();
                            }


                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {

                            if (mConnectionDialog.isShowing()) {
                                mConnectionDialog.setmCurrentStep(5);
                                mConnectionDialog.dismiss();

                            }

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {

                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();

                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT")) {

                            if (mConnectionDialog.isShowing()) {

                                mConnectionDialog.setmCurrentStep(5);
                                mConnectionDialog.dismiss();
                            }


                        }
                    }
                });

            }


    }

    /**
     * Switches onStatusChanged between the normal and the FFT refresh mapping for statuses that
     * arrive after this call.
     */
    public void setNewFFT(boolean newfft) { this.newFFT = newfft;}
}
