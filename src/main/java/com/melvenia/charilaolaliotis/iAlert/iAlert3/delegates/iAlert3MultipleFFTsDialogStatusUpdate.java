/*
 * Drives a ConnectionDialog from BLE command callbacks in a multi-FFT flow, using one of two
 * tables of reactions chosen by the newFFT flag when each callback arrives. In both tables,
 * handling is posted to the main looper and either moves the dialog's step or passes a message to
 * the skip-or-retry delegate. With newFFT false, the progress steps run 2, 3, 3 and delegate calls
 * pass retry as false. With newFFT true, every progress status goes to step 4, delegate calls pass
 * retry as true, and plain disconnects toggle hasDisconnected so that only alternate ones set step
 * 5. setMessage posts description text to the dialog the same way.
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

public class iAlert3MultipleFFTsDialogStatusUpdate extends iAlert3DialogStatusUpdate {
    /**
     * May be null; the branches that rely on it then do nothing beyond any step change they make
     * themselves.
     */
    showSkipOrRetryDialogDelegate skipOrRetryDialogDelegate;
    /**
     * Toggled by each plain Disconnected while newFFT is set and the dialog is showing: going from
     * false to true sets step 5, and going from true to false leaves the step alone. For example,
     * three such disconnects give step 5, then no change, then step 5 again.
     */
    private boolean hasDisconnected = false;

    public iAlert3MultipleFFTsDialogStatusUpdate(Context context, ConnectionDialog dialog, showSkipOrRetryDialogDelegate delegate) {
        super(context, dialog);
        this.skipOrRetryDialogDelegate = delegate;
    }

    /*
     * Message by (ITTBLECommandStatus) status
     */
    @Override
    String getMessageFromCommandStatus(ITTBLECommand.ITTBLECommandStatus status) {
        // Only the three disconnect statuses map to a string resource; any other status, including
        // null, returns null.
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
        // Posts to the main looper so the dialog text is changed on the UI thread whichever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnectionDialog.setStatusDescription(message);
            }
        });
    }

    @Override
    void onStatusChanged(final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus) {
        // newFFT is read on the calling thread before posting, so the table used is fixed when the
        // callback arrives, even if the flag changes before the Runnable runs.
        if (!newFFT) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Each branch matches one argument only when the other is null. A call with
                    // both set, or both null, does nothing.
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(2);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(3);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                        // Sending leaves the dialog at step 3, the same as DiscoveredServices.
                        mConnectionDialog.setmCurrentStep(3);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        // Nothing to do on a normal disconnect
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {
                        if (skipOrRetryDialogDelegate != null) {
                            // Retry is false throughout this table. The text comes from
                            // getMessageFromCommandStatus, which covers both of these statuses.
                            skipOrRetryDialogDelegate.showMessage(false, commandStatus, null, getMessageFromCommandStatus(commandStatus));
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);

                            if (skipOrRetryDialogDelegate != null) {
                                skipOrRetryDialogDelegate.showMessage(false, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                            }
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                        // The connection dialog is closed and replaced by a plain OK alert; the
                        // skip-or-retry delegate is not called on this path in either table.
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                            new AlertDialog.Builder(mContext).setMessage(getMessageFromCommandErrorStatus(commandErrorStatus)).setPositiveButton(android.R.string.ok, null).show();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
                        // OutOfRange, TimeOut and BluetoothNotAvailable reach the delegate here
                        // whether or not the dialog is showing.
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
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // In this table, connect, discovery and send all show as step 4.
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        if (mConnectionDialog.isShowing()) {
                            // Only the first disconnect of each pair sets step 5. While the dialog
                            // is hidden, the flag is left as it is.
                            if (!hasDisconnected) {
                                hasDisconnected = true;
                                mConnectionDialog.setmCurrentStep(5);
                            }
                            else {
                                hasDisconnected = false;
                            }
                        }
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {
                        if (skipOrRetryDialogDelegate != null) {
                            // From here on, delegate calls pass retry as true, in contrast with
                            // the newFFT false table.
                            skipOrRetryDialogDelegate.showMessage(true, commandStatus, null, getMessageFromCommandStatus(commandStatus));
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);

                            if (skipOrRetryDialogDelegate != null) {
                                // Step 5 is set before the delegate is told, and only while the
                                // dialog is visible.
                                skipOrRetryDialogDelegate.showMessage(true, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                            }
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                            new AlertDialog.Builder(mContext).setMessage(getMessageFromCommandErrorStatus(commandErrorStatus)).setPositiveButton(android.R.string.ok, null).show();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
                        if (skipOrRetryDialogDelegate != null) {
                            skipOrRetryDialogDelegate.showMessage(true, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                        // Unlike the other table, TimeOut is ignored here once the dialog is no
                        // longer showing. OutOfRange and BluetoothNotAvailable still reach the
                        // delegate either way.
                        if (mConnectionDialog.isShowing()) {
                            if (skipOrRetryDialogDelegate != null) {
                                skipOrRetryDialogDelegate.showMessage(true, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                            }
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
                        if (skipOrRetryDialogDelegate != null) {
                            skipOrRetryDialogDelegate.showMessage(true, null, commandErrorStatus, getMessageFromCommandErrorStatus(commandErrorStatus));
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives either a command status or an error status, with the other one null, plus the
     * message text and the retry flag picked by the current table.
     */
    public interface showSkipOrRetryDialogDelegate {
        void showMessage(boolean retry, final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus, String message);
    }
}
