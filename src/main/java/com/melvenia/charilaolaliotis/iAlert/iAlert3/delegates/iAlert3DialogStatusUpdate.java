/*
 * Turns status updates and completion results from a BLE command into progress on a
 * ConnectionDialog. Status changes become numbered dialog steps. Known error statuses become
 * localized text, which is shown in the dialog and in an alert. Selected results are passed on to
 * an optional downstream completion handler. Every dialog change is posted to the main looper,
 * whatever thread delivers the callback. The newFFT flag and the downstream handler are plain
 * fields, so they should be set before the command starts reporting.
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

import java.util.List;

/**
 * Registered with a command both as its status listener and as its completion handler, so one
 * object sees both the progress events and the final result.
 */
public class iAlert3DialogStatusUpdate implements ITTBLECommand.ITTBLECommandStatusUpdate, ITTBLECommand.ITTBLECommandCompletionHandler {
    /**
     * Downstream receiver of the results that are passed on; while it is null those results are
     * dropped silently.
     */
    ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler;
    Context mContext;
    ConnectionDialog mConnectionDialog;
    /**
     * Chooses which status-to-step mapping onStatusChanged posts. It is read when onStatusChanged
     * is called, not when the posted work runs.
     */
    boolean newFFT = false;

    public iAlert3DialogStatusUpdate(Context mContext, ConnectionDialog mConnectionDialog) {
        this.mContext = mContext;
        this.mConnectionDialog = mConnectionDialog;
    }

    @Override
    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus commandStatus) {
        // Plain progress events carry no error, so only the branches of onStatusChanged that
        // require a null error status can match here.
        onStatusChanged(commandStatus, null);
    }

    @Override
    public void onITTBLECommandCompleted(Object result, Object extra) {
        // A non-null extra is passed on only when result is null. A null extra together with a
        // null result matches none of the instanceof checks, so that case does nothing.
        if (extra == null) {
            if (result instanceof List) {
                // Unchecked raw cast. Only the first entry chooses the message and the dialog
                // step, so [TimeOut, OutOfRange] shows the timeout text. An empty list throws
                // IndexOutOfBoundsException at get(0).
                List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> commandErrorStatusList = (List) result;
                String message = getMessageFromCommandErrorStatus(commandErrorStatusList.get(0));
                if (message != null) {
                    onStatusChanged(null, commandErrorStatusList.get(0));
                    // Runs after onStatusChanged, so both posted runnables execute in that order
                    // on the main thread: the step and dismissal first, then the status text and
                    // the alert.
                    setMessage(message, true);
                }
                // Unlike the message, forwarding checks the whole list. [TimeOut,
                // InvalidFluxSensorIsDisabled] shows the timeout text and is still passed
                // downstream.
                if (commandErrorStatusList.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidFluxSensorIsDisabled) ||
                        commandErrorStatusList.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode)) {
                    invokeDelegateCommandCompletionHandler(result, extra);
                }
            } else if (result instanceof ITTBLECommandExecutor.ITTBLECommandErrorStatus) {
                ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus = (ITTBLECommandExecutor.ITTBLECommandErrorStatus) result;
                String message = getMessageFromCommandErrorStatus(commandErrorStatus);
                if (message != null) {
                    onStatusChanged(null, commandErrorStatus);
                    setMessage(message, true);
                }
                // Only these two single errors reach the downstream handler. Errors such as
                // TimeOut or OutOfRange are handled here alone, by step, dismissal and alert.
                if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.FluxSensorIsSaturated ||
                        commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.SensorHasInsufficientSignal) {
                    invokeDelegateCommandCompletionHandler(result, extra);
                }
            } else if (result instanceof ITTBLECommand.ITTBLECommandStatus) {
                ITTBLECommand.ITTBLECommandStatus commandStatus = (ITTBLECommand.ITTBLECommandStatus) result;
                String message = getMessageFromCommandStatus(commandStatus);
                if (message != null) {
                    onStatusChanged(commandStatus, null);
                    setMessage(message, true);
                }
                invokeDelegateCommandCompletionHandler(result, extra);
            }
        } else if (result == null) {
            invokeDelegateCommandCompletionHandler(result, extra);
        }

    }


    /**
     * Covers ten error statuses; any other status returns null, and the callers then skip both the
     * step change and the alert. FluxSensorIsSaturated, SensorHasInsufficientSignal and
     * InvalidFluxSensorIsDisabled have text here but no branch in onStatusChanged, so they show an
     * alert and leave the dialog step as it was.
     */
    String getMessageFromCommandErrorStatus(ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus) {
        String message = null;
        if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
            message = mContext.getString(R.string.bluetooth_disabled);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
            message = mContext.getString(R.string.iAlert_connected);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
            message = mContext.getString(R.string.previous_command_is_in_progress);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
            message = mContext.getString(R.string.out_of_range_error);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
            message = mContext.getString(R.string.bt_time_out_error);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.FluxSensorIsSaturated) {
            message = mContext.getString(R.string.flux_sensor_saturated_error);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.SensorHasInsufficientSignal) {
            message = mContext.getString(R.string.sensor_insufficient_signal_error);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidFluxSensorIsDisabled) {
            message = mContext.getString(R.string.flux_sensor_disabled_error);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode) {
            message = mContext.getString(R.string.ohs_is_in_fill_mode_error);
        } else if (commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent) {
            message = mContext.getString(R.string.ohs_board_is_not_present_error);
        }
        return message;
    }


    /**
     * Only DisconnectedDueToInvalidData and DisconnectedButNotCompleted have text. For every other
     * final status the completion path shows nothing and only forwards.
     */
    String getMessageFromCommandStatus(ITTBLECommand.ITTBLECommandStatus commandStatus) {
        String message = null;
        if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData) {
            message = mContext.getString(R.string.bt_disconnected_due_to_invalid_data_error);
        } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) {
            message = mContext.getString(R.string.bt_disconnected_but_not_completed_error);
        }
        return message;
    }

    /**
     * Status text always goes into the dialog. The flag is tested only against null, so any
     * non-null value, false as well as true, also opens a modal alert; every call in this class
     * passes true.
     */
    void setMessage(final String message, final Boolean showAsAlert){
        // Posted so that the dialog and the AlertDialog are touched on the main thread. The alert
        // is built from mContext, so that context has to be able to host a window when the
        // runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mConnectionDialog.setStatusDescription(message);
                if (showAsAlert != null){
                    new AlertDialog.Builder(mContext)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    /**
     * Callers pass exactly one non-null argument: a status with a null error, or a null status
     * with an error. Each branch tests that pairing, so a call with both non-null matches nothing.
     */
    void onStatusChanged(final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus) {
        // Legacy mapping: Connected gives step 2, DiscoveredServices 3, Sending 4 and
        // DidGetManualTrend 5, each without dismissing. Terminal statuses set step 5 and then
        // dismiss.
        if (!newFFT) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(2);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(3);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DidGetManualTrend && commandErrorStatus == null) {
                        // Reaches the last step but leaves the dialog open; it closes only on a
                        // later Disconnected or error.
                        mConnectionDialog.setmCurrentStep(5);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        // The isShowing guard means a terminal event arriving after the dialog has
                        // already closed does not set a step or dismiss again, for example
                        // Disconnected after TimeOut.
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData ||
                            commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) &&
                            commandErrorStatus == null) {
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
                        // This branch has no isShowing guard, so step 5 and dismiss run even when
                        // the dialog is already closed.
                        mConnectionDialog.setmCurrentStep(5);
                        mConnectionDialog.dismiss();

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            // Same as the legacy mapping except that Connected jumps straight to step 3, step 2 is
            // never set, and DidGetManualTrend matches no branch, so it leaves the step as it is.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        // Connected and DiscoveredServices both give step 3 here, so a repeat of
                        // the event leaves the step unchanged.
                        mConnectionDialog.setmCurrentStep(3);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(3);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData ||
                            commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) &&
                            commandErrorStatus == null) {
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
                        // As in the legacy branch, OutOfRange sets the step and dismisses without
                        // checking isShowing.
                        mConnectionDialog.setmCurrentStep(5);
                        mConnectionDialog.dismiss();

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent) {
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
     * The single place results leave this class, so a handler set after a completion has arrived
     * never sees that completion.
     */
    void invokeDelegateCommandCompletionHandler(Object result, Object extra) {
        if (commandCompletionHandler != null) {
            commandCompletionHandler.onITTBLECommandCompleted(result, extra);
        }
    }

    /**
     * Affects only later onStatusChanged calls. Runnables that have already been posted keep the
     * mapping chosen when they were posted.
     */
    public void setNewFFT(boolean newFFT) {
        this.newFFT = newFFT;
    }

    /**
     * May be left unset; forwarding then does nothing. Replacing it changes the receiver for every
     * later forward.
     */
    public void setCommandCompletionHandler(ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler) {
        this.commandCompletionHandler = commandCompletionHandler;
    }
}
