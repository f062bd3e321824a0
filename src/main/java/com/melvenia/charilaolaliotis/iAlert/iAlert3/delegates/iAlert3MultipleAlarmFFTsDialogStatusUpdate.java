/*
 * Turns BLE command status callbacks into updates on a ConnectionDialog for a multi-alarm FFT
 * flow. onStatusChanged receives either a command status or an error status, posts its handling to
 * the main looper, and then either moves the dialog's step counter or passes a message to the
 * skip-or-retry delegate. setMessage posts status description text to the dialog the same way.
 * Messages come from getMessageFromCommandStatus for the disconnect statuses and from the
 * inherited getMessageFromCommandErrorStatus for error statuses. Every delegate call here passes
 * retry as false.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;

public class iAlert3MultipleAlarmFFTsDialogStatusUpdate extends iAlert3DialogStatusUpdate {
    /**
     * May be null; the error branches that rely on it then do nothing, except AlreadyConnected,
     * which still sets step 5.
     */
    showSkipOrRetryDialogDelegate skipOrRetryDialogDelegate;
    private boolean hasDisconnected = false;

    public iAlert3MultipleAlarmFFTsDialogStatusUpdate(Context context, ConnectionDialog dialog, showSkipOrRetryDialogDelegate delegate) {
        super(context, dialog);
        this.skipOrRetryDialogDelegate = delegate;
    }

    /*
     * Message by (ITTBLECommandStatus) status
     */
    @Override
    String getMessageFromCommandStatus(ITTBLECommand.ITTBLECommandStatus status) {
        // Only the three disconnect statuses map to a string resource; any other status, including
        // null, returns null. onStatusChanged calls this only for DisconnectedDueToInvalidData and
        // DisconnectedButNotCompleted.
        if (status == ITTBLECommand.ITTBLECommandStatus.Disconnected) {
            return mContext.getString(R.string.iAlert_disconnected);
        }
        else if (status == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData) {
            return mContext.getString(R.string.bt_disconnected_due_to_invalid_data_error);
        }
        else if (status == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) {
            return mContext.getString(R.string.bt_disconnected_but_not_completed_error);
        }

        return null;
    }

    /*
     * Message by (String) status
     */
    @Override
    void setMessage(String message, Boolean error) {
        // Dialog views must be changed on the UI thread, so the text is set from a Runnable posted
        // to the main looper, which lets callers use this from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnectionDialog.setStatusDescription(message);
            }
        });
    }

    @Override
    void onStatusChanged(final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus) {
        // Each branch matches one argument only when the other is null. A call with both set, or
        // both null, matches no branch and does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                    // Successful progress maps to dialog steps: Connected to 2, DiscoveredServices
                    // to 3, Sending to 4.
                    mConnectionDialog.setmCurrentStep(2);
                } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                    mConnectionDialog.setmCurrentStep(3);
                } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                    mConnectionDialog.setmCurrentStep(4);
                } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                    // Nothing to do on a normal disconnect
                } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {
                    if (skipOrRetryDialogDelegate != null) {
                        // Retry is false here, and the text comes from
                        // getMessageFromCommandStatus, which has a string for both of these
                        // statuses.
                        skipOrRetryDialogDelegate.showMessage(false, commandStatus, null, getMessageFromCommandStatus(commandStatus));
                    }
                } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
                    // Acts only while the dialog is still visible, and step 5 is set before the
                    // delegate is told.
                    if (mConnectionDialog.isShowing()) {
                        mConnectionDialog.setmCurrentStep(5);

                        if (skipOrRetryDialogDelegate != null) {
                            skipOrRetryDialogDelegate.showMessage(false, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                        }
                    }
                } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                    if (mConnectionDialog.isShowing()) {
                        mConnectionDialog.setmCurrentStep(5);
                        // The connection dialog is closed and replaced by a plain alert whose OK
                        // button only dismisses it; the skip-or-retry delegate is not called on
                        // this path.
                        mConnectionDialog.dismiss();
                        new AlertDialog.Builder(mContext).setMessage(getMessageFromCommandErrorStatus(commandErrorStatus)).setPositiveButton(android.R.string.ok, null).show();
                    }
                } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
                    // OutOfRange, TimeOut and BluetoothNotAvailable all forward the error message
                    // to the delegate without changing the step or checking whether the dialog is
                    // showing.
                    if (skipOrRetryDialogDelegate != null) {
                        skipOrRetryDialogDelegate.showMessage(false, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                    }
                } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                    if (skipOrRetryDialogDelegate != null) {
                        skipOrRetryDialogDelegate.showMessage(false, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                    }
                } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
                    if (skipOrRetryDialogDelegate != null) {
                        skipOrRetryDialogDelegate.showMessage(false, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                    }
                }
            }
        });
    }

    /**
     * Receives either a command status or an error status, with the other one null, plus the
     * message text for it and the retry flag chosen by the caller.
     */
    public interface showSkipOrRetryDialogDelegate {
        void showMessage(boolean retry, final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus, String message);
    }
}
