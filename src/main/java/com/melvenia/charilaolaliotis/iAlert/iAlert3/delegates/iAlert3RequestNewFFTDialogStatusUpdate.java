package com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;

/**
 * Status update delegate that sets the appropriate information in the
 * ConnectionDialog specific to the Request New FFT action (service
 * command Status update)
 * <p/>
 * Subclass of iAlert3DialogStatusUpdate
 */
public class iAlert3RequestNewFFTDialogStatusUpdate extends iAlert3DialogStatusUpdate {

    /**
     * Public constructor for iAlert3RequestNewFFTDialogStatusUpdate
     * @param mContext App context
     * @param mConnectionDialog - Already loaded progress dialog to keep cumulative progress
     */
    public iAlert3RequestNewFFTDialogStatusUpdate(Context mContext, ConnectionDialog mConnectionDialog) {
        super(mContext, mConnectionDialog);
    }

    /**
     * Method for checking if action is successfully completed, a severe error occurs, an advisory message
     * that required no user interaction has occured or some other information is available to display to
     * the user
     *
     * @param commandStatus Current command status
     * @param commandErrorStatus Current command error status (this is different from command STATUS)
     */
    @Override
    void onStatusChanged(final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus) {

        // Create a new handler on the main thread to allow appropriate access to the UI from within worker thread
        if (!newFFT) {
            // Both statuses are final so the posted Runnable can read them later on the main
            // thread; the dialog is only touched inside that Runnable. A call where both are null,
            // or where a non-null status comes with a non-null error status, matches no branch and
            // leaves the dialog unchanged.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Handle connected
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        // Without newFFT, connected is step 2, service discovery and sending share
                        // step 3, and every terminal outcome is step 5; step 4 is not set on this
                        // path.
                        mConnectionDialog.setmCurrentStep(2);
                    // Handle services discovered
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(3);
                    // Handle service operation and/or BLE command in progress
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(3);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        // Terminal events set step 5 and dismiss only while the dialog is still
                        // showing, so a later terminal event for the same command leaves an
                        // already dismissed dialog alone.
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
                        mConnectionDialog.setmCurrentStep(5);
                        mConnectionDialog.dismiss();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable){
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            // Create a new handler on the main thread to allow appropriate access to the UI from within worker thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // Handle connected
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        // With newFFT set, connecting, service discovery and sending all hold the
                        // dialog at step 4, so the cumulative progress of the already loaded
                        // dialog is not restarted at steps 2 and 3.
                        mConnectionDialog.setmCurrentStep(4);
                        // Handle services discovered
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                        // Handle service operation and/or BLE command in progress
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        // Terminal handling here matches the branch above: step 5, then dismiss
                        // while showing.
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
                        mConnectionDialog.setmCurrentStep(5);
                        mConnectionDialog.dismiss();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable){
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    }
                }
            });
        }
    }
}
