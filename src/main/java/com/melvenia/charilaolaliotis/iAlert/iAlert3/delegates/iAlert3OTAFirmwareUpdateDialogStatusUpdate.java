/*
 * Drives a ConnectionDialog's step display through an over-the-air firmware update by turning BLE
 * command results into step numbers and messages. onITTBLECommandCompleted sorts each result by
 * its runtime type, shows a mapped message through the base class, passes the status to
 * onStatusChanged and forwards chosen results to the delegate completion handler. onStatusChanged
 * posts its work to the main looper and uses one of two tables, picked by whether the bootloader
 * has started. Before it, Connected shows step 2 and BootloaderStarted switches tables. After it,
 * Connected and DiscoveredServices show step 3, Sending step 4 and FirmwareUpdateSucceeded step 5,
 * and in both phases the listed failures set step 5 and dismiss the dialog.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;

import java.util.List;

/**
 * Holds two flags across calls, so one instance should follow a single update run from start to
 * end.
 */
public class iAlert3OTAFirmwareUpdateDialogStatusUpdate extends iAlert3DialogStatusUpdate {

    /**
     * Set to true only on the main thread, when Connected arrives after the bootloader has
     * started, and never reset.
     */
    private boolean hasOTAUpdateStarted = false;
    /**
     * Chooses between the two status tables in onStatusChanged. Passing true to the constructor
     * skips the pre-bootloader phase entirely.
     */
    private boolean hasBootloaderStarted;

    public iAlert3OTAFirmwareUpdateDialogStatusUpdate(Context context, ConnectionDialog connectionDialog, boolean bootloaderStarted) {
        super(context, connectionDialog);
        hasBootloaderStarted = bootloaderStarted;
    }

    /**
     * Handles a command result by its type. A result of any other type, or a non-null error paired
     * with a non-null result, is dropped without calling the completion handler.
     */
    @Override
    public void onITTBLECommandCompleted(Object result, Object error) {
        if ( error == null ) {
            // A list of error statuses must hold at least one element, because only the first
            // decides the message and the dialog step.
            if (result instanceof List) {
                List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> arrayOfErrors = (List) result;
                String message = getMessageFromCommandErrorStatus(arrayOfErrors.get(0));
                if ( message != null ) {
                    onStatusChanged(null, arrayOfErrors.get(0));
                    setMessage(message, true);
                }
                // Unlike the single-status case, a list reaches the completion handler only if it
                // holds one of these two statuses. Any other list only updates the dialog.
                if (arrayOfErrors.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidFluxSensorIsDisabled) ||
                        arrayOfErrors.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode)) {
                    invokeDelegateCommandCompletionHandler(result, error);

                }
            } else if (result instanceof ITTBLECommandExecutor.ITTBLECommandErrorStatus) {
                // A single error status always reaches the completion handler, even when no
                // message maps to it and the dialog stays unchanged.
                ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus = (ITTBLECommandExecutor.ITTBLECommandErrorStatus) result;
                String message = getMessageFromCommandErrorStatus(commandErrorStatus);
                if ( message != null ) {
                    onStatusChanged(null, commandErrorStatus);
                    setMessage(message, true);
                }
                invokeDelegateCommandCompletionHandler(result, error);
            } else if (result instanceof ITTBLECommand.ITTBLECommandStatus) {
                // A progress status is passed with a null error status, which is the pairing every
                // progress branch in onStatusChanged checks for.
                ITTBLECommand.ITTBLECommandStatus commandStatus = (ITTBLECommand.ITTBLECommandStatus) result;
                String message = getMessageFromCommandStatus(commandStatus);
                if ( message != null ) {
                    onStatusChanged(commandStatus, null);
                    setMessage(message, true);
                }
                invokeDelegateCommandCompletionHandler(result, error);
            } else if ( result == null ) {
                // A null result with no error is forwarded as-is. The dialog is not touched.
                invokeDelegateCommandCompletionHandler(result, error);
            }
        } else {
            // When an error is present, the delegate is told only if there is no result to go with
            // it.
            if ( result == null ) {
                invokeDelegateCommandCompletionHandler(result, error);
            }
        }
    }


    /**
     * Runs on the caller's thread but does all dialog work in a Runnable posted to the main
     * looper, because Android views must be changed on the UI thread. Statuses not listed in the
     * active table, such as BootloaderStarted after the flag is already set, change nothing.
     */
    @Override
    void onStatusChanged( final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus ) {
        // The flag is read when this method is called, not when the posted Runnable runs.
        if ( !hasBootloaderStarted ) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null ) {
                        // Pre-bootloader phase: only this branch and the BootloaderStarted branch
                        // act on a progress status. DiscoveredServices, Sending and Disconnected
                        // leave the step where it is.
                        mConnectionDialog.setmCurrentStep(2);
                    }  else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null ) {
                        // no step change before the bootloader has started
                    }  else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null ) {
                        // no step change before the bootloader has started
                    }   else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null ) {
                        // no step change before the bootloader has started
                    } else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.BootloaderStarted && commandErrorStatus == null ) {
                        // The flag is written inside the posted Runnable. A status that arrives
                        // before this Runnable runs has already taken this branch, so only later
                        // calls see the post-bootloader table.
                        hasBootloaderStarted = true;
                    } else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted && commandErrorStatus == null ) {
                        // Each failure branch checks isShowing first, so a dialog the user has
                        // already closed is not stepped or dismissed again.
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange ) {
                        // OutOfRange is the one failure that sets step 5 and dismisses without
                        // first checking isShowing.
                        mConnectionDialog.setmCurrentStep(5);
                        mConnectionDialog.dismiss();
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    }
                }
            });
        } else {
            // Example run after BootloaderStarted: Connected shows step 3, DiscoveredServices
            // keeps step 3, Sending moves to step 4 and FirmwareUpdateSucceeded shows step 5.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null ) {
                        mConnectionDialog.setmCurrentStep(3);
                        // Records that the device reconnected after the bootloader started.
                        hasOTAUpdateStarted = true;
                    }  else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null ) {
                        mConnectionDialog.setmCurrentStep(3);
                    }  else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null ) {
                        mConnectionDialog.setmCurrentStep(4);
                    } else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.FirmwareUpdateSucceeded && commandErrorStatus == null )  {
                        // The success step is shown without dismissing the dialog, unlike the
                        // failure branches below, which set the same step and then close it.
                        mConnectionDialog.setmCurrentStep(5);
                    } else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null ) {
                        // A plain Disconnected after the bootloader starts leaves both the step
                        // and the dialog unchanged, whatever the value of hasOTAUpdateStarted.
                        if(mConnectionDialog.isShowing()) {
                            if ( hasOTAUpdateStarted ) {
                                // the dialog stays open after a plain disconnect
                            }
                        }
                    } else if ( commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted && commandErrorStatus == null ) {
                        // Failure handling in this phase matches the pre-bootloader table,
                        // including the unchecked dismiss on OutOfRange.
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange ) {
                        mConnectionDialog.setmCurrentStep(5);
                        mConnectionDialog.dismiss();
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode ) {
                        if (mConnectionDialog.isShowing()) {
                            mConnectionDialog.setmCurrentStep(5);
                            mConnectionDialog.dismiss();
                        }
                    } else if ( commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent ) {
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
