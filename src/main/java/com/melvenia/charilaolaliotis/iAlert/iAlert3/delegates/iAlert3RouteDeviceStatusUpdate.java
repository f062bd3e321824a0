/*
 * Reacts to the progress and outcome of one Bluetooth sensor command on a route status screen. It
 * turns statuses and error codes into dialogs and into flag changes on a shared list adapter and
 * RouteStatus. Plain status updates and final results both feed into onStatusChanged, which posts
 * its UI work to the main thread. Some kinds of completion result are also passed on to an
 * optional delegate handler. While newFFT is true, status updates leave all adapter and route
 * state untouched.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.iAlert.routes.RouteStatus;
import com.melvenia.iAlert.routes.RouteStatusScreenArrayAdapter;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;

import java.util.List;

/**
 * Acts as both the status listener and the completion handler, so one instance can be registered
 * for both callbacks of a command.
 */
public class iAlert3RouteDeviceStatusUpdate implements ITTBLECommand.ITTBLECommandStatusUpdate,ITTBLECommand.ITTBLECommandCompletionHandler{

    /**
     * Optional downstream handler; while it is null, forwarded results are dropped.
     */
    ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler;
    /**
     * Selects which of the two runnables onStatusChanged posts; defaults to false.
     */
    boolean newFFT=false;

    private Context mContext;
    /**
     * Its connecting, downloading, waiting-for-FFT and action-started flags drive the route list,
     * and it is only touched from runnables posted to the main thread.
     */
    private RouteStatusScreenArrayAdapter rAdapter;
    private ApplicationHelper applicationHelper;
    /**
     * Shared route state whose isWaitingForFFT and actionStarted fields are read and written from
     * the posted UI runnables.
     */
    private RouteStatus routeStatus;

    public iAlert3RouteDeviceStatusUpdate(Context context,RouteStatusScreenArrayAdapter rAdapter,RouteStatus routeStatus){
        this.mContext=context;
        this.rAdapter=rAdapter;
        this.routeStatus=routeStatus;
        // Used to close the current connection on some errors in onStatusChanged.
        applicationHelper=ApplicationHelper.getInstance();
    }

    @Override
    public void onITTBLECommandStatusChanged(final ITTBLECommand.ITTBLECommandStatus status) {
        // A plain status update carries no error code, so the error slot is null.
        onStatusChanged(status,null);
    }

    @Override
    public void onITTBLECommandCompleted(Object dataObj, Object errorObj) {
        // If both errorObj and dataObj are non-null, neither branch matches and the result is
        // ignored entirely.
        if (errorObj == null) {
            if (dataObj instanceof List) {

                List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors = (List<ITTBLECommandExecutor.ITTBLECommandErrorStatus>) dataObj;

                // Only the first entry picks the message and the UI reset, and an empty list
                // throws IndexOutOfBoundsException here. For example, [TimeOut,
                // InvalidFluxSensorIsDisabled] shows the timeout text, closes the connection and
                // resets the flags. It is still forwarded, because its second entry matches the
                // check below.
                String statusMessage = getMessageFromCommandErrorStatus(errors.get(0));
                if (statusMessage != null) {
                    // onStatusChanged posts its runnable before setMessage posts the dialog, so
                    // the main looper runs the flag reset first.
                    onStatusChanged(null, errors.get(0));
                    setMessage(statusMessage, true);
                }

                // Only lists that contain one of these two errors reach the delegate; any other
                // list is handled here alone.
                if (errors.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidFluxSensorIsDisabled) || errors.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode)) {
                    invokeDelegateCommandCompletionHandler(dataObj, errorObj);
                }
            }
            else if (dataObj instanceof ITTBLECommandExecutor.ITTBLECommandErrorStatus) {
                ITTBLECommandExecutor.ITTBLECommandErrorStatus error = (ITTBLECommandExecutor.ITTBLECommandErrorStatus) dataObj;
                String statusMessage = getMessageFromCommandErrorStatus(error);
                if (statusMessage != null) {
                    onStatusChanged(null, error);
                    setMessage(statusMessage, true);
                }
                // For example, FluxSensorIsSaturated shows its text but matches no branch in
                // onStatusChanged, so the adapter flags stay as they were; it is then forwarded.
                if (error == ITTBLECommandExecutor.ITTBLECommandErrorStatus.FluxSensorIsSaturated || error == ITTBLECommandExecutor.ITTBLECommandErrorStatus.SensorHasInsufficientSignal) {
                    invokeDelegateCommandCompletionHandler(dataObj, errorObj);
                }
            }
            else if (dataObj instanceof ITTBLECommand.ITTBLECommandStatus) {
                ITTBLECommand.ITTBLECommandStatus status = (ITTBLECommand.ITTBLECommandStatus) dataObj;
                String statusMessage = getMessageFromCommandStatus(status);
                if (statusMessage != null) {
                    onStatusChanged(status, null);
                    setMessage(statusMessage, true);
                }
                // Every status result is forwarded, whether or not it has a message; plain
                // Disconnected, for instance, gets no dialog here.
                invokeDelegateCommandCompletionHandler(dataObj, errorObj);
            }
        }
        else if (dataObj == null) {
            // A pure error with no data is passed on unchanged; here it is neither shown nor
            // mapped to text.
            invokeDelegateCommandCompletionHandler(dataObj, errorObj);
        }
    }

    /**
     * Maps an error code to text from string resources. Codes not listed return null, and the
     * completion handler then shows no dialog and skips onStatusChanged for that code.
     */
    String getMessageFromCommandErrorStatus(ITTBLECommandExecutor.ITTBLECommandErrorStatus status) {
        if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
            return mContext.getString(R.string.bluetooth_disabled);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
            return mContext.getString(R.string.iAlert_connected);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
            return mContext.getString(R.string.previous_command_is_in_progress);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
            return mContext.getString(R.string.out_of_range_error);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
            return mContext.getString(R.string.bt_time_out_error);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.FluxSensorIsSaturated) {
            return mContext.getString(R.string.flux_sensor_saturated_error);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.SensorHasInsufficientSignal) {
            return mContext.getString(R.string.sensor_insufficient_signal_error);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidFluxSensorIsDisabled) {
            return mContext.getString(R.string.flux_sensor_disabled_error);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode) {
            return mContext.getString(R.string.ohs_is_in_fill_mode_error);
        }
        else if (status == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent) {
            return mContext.getString(R.string.ohs_board_is_not_present_error);
        }
        return null;
    }

    /**
     * Only the two abnormal disconnects map to a message; every other status returns null.
     */
    String getMessageFromCommandStatus(ITTBLECommand.ITTBLECommandStatus status) {
        if (status == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData) {
            return mContext.getString(R.string.bt_disconnected_due_to_invalid_data_error);
        }
        else if (status == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) {
            return mContext.getString(R.string.bt_disconnected_but_not_completed_error);
        }
        return null;
    }

    /**
     * Posts an OK-only dialog to the main looper. Any non-null showAsAlert shows it, and every
     * caller in this class passes true.
     */
    void setMessage(final String message,final Boolean showAsAlert){
        //run on main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                if (showAsAlert != null) {
                    AlertDialog ad = new AlertDialog.Builder(mContext)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        });
    }

    //Either parameter may be null: a plain status update has no commandErrorStatus, an error status has no commandStatus
    void onStatusChanged(final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus) {

        // newFFT is read when the update arrives, so a runnable keeps the mode it was posted under
        // even if the flag changes before it runs.
        if (!newFFT) {


            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    // Each branch requires the other parameter to be null, so status cases and
                    // error cases never overlap. Connected, DiscoveredServices and
                    // DidGetManualTrend leave the UI as it is, and so do unlisted codes such as
                    // FluxSensorIsSaturated.
                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        // DO NOTHING
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        // DO NOTHING
                    }
                    else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DidGetManualTrend && commandErrorStatus == null) {
                        // DO NOTHING
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {

                        // Sending switches the row from the connecting indicator to the
                        // downloading one.
                        rAdapter.setConnecting(false);
                        rAdapter.setDownloading(true);
                        rAdapter.notifyDataSetChanged();

                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {
                        // A disconnect that arrives while waiting for FFT is consumed once. The
                        // flag is cleared and the action is kept started, so the next plain
                        // Disconnected resets everything.
                        if(!routeStatus.isWaitingForFFT){
                            setVariablesAfterCommandCompleted();
                        }
                        else{
                            routeStatus.isWaitingForFFT = false;
                            routeStatus.actionStarted = true;
                            rAdapter.setActionStarted(true);

                        }
                    } else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData
                            || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {//Disconnected due to InvalidData
                        // Both abnormal disconnects return the screen to idle without closing the
                        // connection through the helper.
                        setVariablesAfterCommandCompleted();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {
                        setVariablesAfterCommandCompleted();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                        setVariablesAfterCommandCompleted();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {
                        // OutOfRange, TimeOut and both OHS refusals close the helper's current
                        // connection before resetting. AlreadyConnected,
                        // PreviousCommandIsInProgress and BluetoothNotAvailable only reset.
                        applicationHelper.closeCurrentConnection();
                        setVariablesAfterCommandCompleted();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {
                        applicationHelper.closeCurrentConnection();
                        setVariablesAfterCommandCompleted();
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {
                        setVariablesAfterCommandCompleted();
                    }else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode) {
                        applicationHelper.closeCurrentConnection();
                        setVariablesAfterCommandCompleted();
                    }
                    else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent) {//No board
                        applicationHelper.closeCurrentConnection();
                        setVariablesAfterCommandCompleted();
                    }
                }
            });
        }
        else{
            // Every case here is empty, so while newFFT is set the posted runnable changes
            // nothing.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null) {
                        // DO NOTHING
                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null) {
                        // DO NOTHING
                    }
                    else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null) {


                    } else if (commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null) {

                    }
                    else if ((commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData
                            || commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted) && commandErrorStatus == null) {//Disconnected due to InvalidData
                    }
                    else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected) {

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress) {
                        //Just leave it, as it was
                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange) {

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut) {

                    } else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable) {

                    }else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode) {

                    }
                    else if (commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent) {//No board

                    }
                }
            });

        }
    }

    /**
     * Returns the route and adapter to idle: no action started, no connecting, FFT-wait or
     * download indicator, and the action position back to 0. It then calls notifyDataSetChanged
     * once to redraw.
     */
    private void setVariablesAfterCommandCompleted(){
        routeStatus.actionStarted = false;
        rAdapter.setActionStarted(false);
        rAdapter.setConnecting(false);
        rAdapter.setWaitingForFFT(false);
        rAdapter.setDownloading(false);
        rAdapter.setPositionForAction(0);
        rAdapter.notifyDataSetChanged();
    }

    /**
     * The null check lets this class run without a delegate.
     */
    void invokeDelegateCommandCompletionHandler(Object dataObj, Object errorObj) {
        if (commandCompletionHandler != null) commandCompletionHandler.onITTBLECommandCompleted(dataObj, errorObj);
    }

    /**
     * Affects only updates that arrive after the call.
     */
    public void setNewFFT(boolean newFFT){
        this.newFFT = newFFT;
    }

    /**
     * Replacing the handler affects only results forwarded afterwards, and null stops forwarding.
     */
    public void setCommandCompletionHandler(ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler){
        this.commandCompletionHandler = commandCompletionHandler;
    }
}
