/*
 * Drives the progress screen of a registration step while a Bluetooth command runs against the
 * sensor, and reacts to the command's outcome. The command executor reports status changes and a
 * final completion. Each status is posted to the main thread and handled in onStatusChanged, which
 * raises a progress cap phase by phase while a 10 ms timer creeps the shown progress toward that
 * cap. The waits between phases are computed from timestamps so each message stays up for a
 * minimum time. Failures hide the bar, stop the timer and move the fragment's flow ahead through
 * updateScreens, and most of them also close the connection. An error-free response is passed on,
 * delayed, to the handler given to setCommandCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.iAlert.equipactivities.RegistrationStepFragment;
import com.melvenia.iAlert.equipactivities.SensorRegistrationCommands;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the status listener and the completion handler of one command run. The timestamps,
 * delays, complete and disconnectedTimes are never reset, so an instance follows a single run.
 */
public class iAlert3SensorUpdateCallback implements ITTBLECommand.ITTBLECommandStatusUpdate, ITTBLECommand.ITTBLECommandCompletionHandler {
    /**
     * Ticks every 10 ms to advance fakeProgress. It is replaced in startConnectionTimer and
     * cancelled on failure or after the final update.
     */
    private Timer timer;
    private ApplicationHelper applicationHelper;
    private Handler mHandler;
    private RegistrationStepFragment mFragment;
    private Context mContext;
    private ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler;
    /**
     * Shown progress as a fraction, multiplied by 10000 for the fragment. Each timer tick adds
     * 0.0002, which is 2 of 10000 units every 10 ms.
     */
    private float fakeProgress;
    /**
     * Cap the timer may not pass in the current phase: 0.55 connecting, 0.6 connected, 0.8
     * sending, 0.95 waiting for confirmation, and 0.99 after the final update.
     */
    private float maxProgressForThisStep;
    /**
     * Set on the Completed status; it decides whether a later Disconnected is treated as success
     * or failure.
     */
    private boolean complete = false;
    /**
     * Makes the completed-disconnect animation run once, even if Disconnected arrives again.
     */
    private int disconnectedTimes = 0;


    /**
     * Wall-clock moments of each phase, used to work out the remaining delays.
     */
    private long connectedTimeInMillis, discoveredTimeInMillis, sendingTimeInMillis, disconnectedTimeInMillis;
    /**
     * Delays in seconds before the sending, waiting and final updates appear. delay3 also
     * postpones the delegate's completion call.
     */
    private double delay1, delay2, delay3;




    public iAlert3SensorUpdateCallback(Context context, RegistrationStepFragment fragment){
        applicationHelper = ApplicationHelper.getInstance();
        timer = new Timer();
        mHandler = new Handler(Looper.getMainLooper());
        maxProgressForThisStep = 0;
        fakeProgress = 0;
        this.mContext = context;
        this.mFragment = fragment;
        // The timer starts while the cap is still 0, so it does nothing until the Initial status
        // posted next raises the cap to 0.55.
        startConnectionTimer();
        onStatusChanged(ITTBLECommand.ITTBLECommandStatus.Initial, null);

    }

    @Override
    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus commandStatus) {
        onStatusChanged(commandStatus, null);
    }

    @Override
    public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {

        // A null response means failure. The error may be a List, of which only the first element
        // is used, a single error status, or a command status.
        if(iAlertResponse == null){
            if(error instanceof List) {
                List errorList = (List) error;
                String errorMessage = null;
                errorMessage = getMessageFromCommandErrorStatus((ITTBLECommandExecutor.ITTBLECommandErrorStatus) errorList.get(0));
                // A status with no mapped message is ignored entirely: no status change, no
                // dialog, and the bar keeps running.
                if(errorMessage != null) {
                    onStatusChanged(null, (ITTBLECommandExecutor.ITTBLECommandErrorStatus) errorList.get(0));
                    setMessage(errorMessage, true);
                }

            }else if(error instanceof ITTBLECommandExecutor.ITTBLECommandErrorStatus) {
                String errorMessage = getMessageFromCommandErrorStatus((ITTBLECommandExecutor.ITTBLECommandErrorStatus) error);
                if(errorMessage != null) {
                    onStatusChanged(null, (ITTBLECommandExecutor.ITTBLECommandErrorStatus) error);
                    setMessage(errorMessage, true);
                }
            }else if(error instanceof ITTBLECommand.ITTBLECommandStatus){
                String errorMessage = getMessageFromCommandStatus((ITTBLECommand.ITTBLECommandStatus)error);
                if(errorMessage != null) {
                    onStatusChanged((ITTBLECommand.ITTBLECommandStatus)error, null);
                    setMessage(errorMessage, true);
                }
            }
        }else{

            // A response that comes with a non-null error is dropped. An error-free response is
            // posted to the main thread and then delayed again there.
            if(error == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run(){
                        invokeDelegateCommandCompletionHandler(error, iAlertResponse);
                    }
                });
            }
        }
    }



    /**
     * Maps the seven error statuses that have a user-facing string. Any other value, null
     * included, returns null.
     */
    String getMessageFromCommandErrorStatus(ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus){
        String message = null;
        if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable){
            message = mContext.getString(R.string.bluetooth_disabled);
        }else if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected){
            message = mContext.getString(R.string.iAlert_connected);
        }else if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress){
            message = mContext.getString(R.string.previous_command_is_in_progress);
        }else if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange){
            message = mContext.getString(R.string.out_of_range_error);
        }else if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut){
            message = mContext.getString(R.string.bt_time_out_error);
        }else if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode){
            message = mContext.getString(R.string.ohs_is_in_fill_mode_error);
        }else if(commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent){
            message = mContext.getString(R.string.ohs_board_is_not_present_error);
        }
        return message;
    }

    /**
     * Only DisconnectedButNotCompleted has a message, so a completion error carrying any other
     * status shows nothing.
     */
    String getMessageFromCommandStatus(ITTBLECommand.ITTBLECommandStatus commandStatus){
        String message = null;
        if(commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted){
            message = mContext.getString(R.string.bt_disconnected_but_not_completed_error);
        }
        return message;
    }


    void setMessage(final String message, final Boolean showAsAlert){
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Any non-null flag shows the dialog, false included. The callers here always pass
                // true.
                if(showAsAlert != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                }
            }
        });
    }

    /**
     * Runs on the main thread through mHandler, so phase fields change in posting order. Status
     * branches require a null error, and error branches require a null status, so a mixed pair
     * matches no branch.
     */
    void onStatusChanged(final ITTBLECommand.ITTBLECommandStatus commandStatus, final ITTBLECommandExecutor.ITTBLECommandErrorStatus commandErrorStatus){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if(commandStatus == ITTBLECommand.ITTBLECommandStatus.Initial && commandErrorStatus == null) {
                    maxProgressForThisStep = 0.55f;
                    // Fractions become 0 to 10000 by multiplying by 10000, matching this max. At 2
                    // units per tick, reaching the 0.55 cap (5500 units) takes 2750 ticks, which
                    // is 27.5 s.
                    mFragment.setMaxProgress(10000);
                    mFragment.updateMessage(mContext.getResources().getString(R.string.dialog_connecting));

                }else if(commandStatus == ITTBLECommand.ITTBLECommandStatus.Connected && commandErrorStatus == null){

                    connectedTimeInMillis = System.currentTimeMillis();
                    // The progress value is captured now. When the runnable runs, it snaps
                    // fakeProgress to the old cap and then lifts the cap to 0.6.
                    onProgressUpdateWithDelay((int)(fakeProgress*10000), 0.6f, mContext.getResources().getString(R.string.dialog_connected), 0.0d);

                }else if(commandStatus == ITTBLECommand.ITTBLECommandStatus.DiscoveredServices && commandErrorStatus == null){

                    discoveredTimeInMillis = System.currentTimeMillis();
                    // Keeps the connected message up for at least 1.4 s. For example, discovery
                    // 0.5 s after connecting gives delay1 = 0.9, so the sending message appears
                    // 1.4 s after connection.
                    delay1 = (1.4 - (discoveredTimeInMillis - connectedTimeInMillis)/1000.0);

                    if(delay1 < 0.0){
                        delay1 = 0.0d;
                    }

                    onProgressUpdateWithDelay((int) (fakeProgress*10000), 0.8f,
                            mContext.getResources().getString(R.string.dialog_sending), delay1);

                }else if(commandStatus == ITTBLECommand.ITTBLECommandStatus.Sending && commandErrorStatus == null){

                    sendingTimeInMillis = System.currentTimeMillis();

                    // Aims the waiting message 0.8 s after the sending message. With delay1 0.9
                    // and Sending 0.3 s after discovery, delay2 = 0.9 - 0.3 + 0.8 = 1.4. With
                    // delay1 0 and 0.5 s elapsed, the else branch gives 0.8 - 0.5 = 0.3.
                    if(((sendingTimeInMillis - discoveredTimeInMillis)/1000.0) < delay1){

                        delay2 = (delay1 - ((sendingTimeInMillis - discoveredTimeInMillis)/1000.0)) + 0.8d;

                    }else{

                        delay2 = 0.8 - (((sendingTimeInMillis - discoveredTimeInMillis)/1000.0) - delay1);
                        if(delay2 < 0.0){
                            delay2 = 0.0d;
                        }

                    }


                    onProgressUpdateWithDelay((int) (fakeProgress*10000), 0.95f,
                            mContext.getResources().getString(R.string.dialog_waiting_confirmation),  delay2);

                }else if(commandStatus == ITTBLECommand.ITTBLECommandStatus.Completed && commandErrorStatus == null){

                    // Only records success; the final animation waits for a later Disconnected
                    // status.
                    setComplete(true);

                }else if(commandStatus == ITTBLECommand.ITTBLECommandStatus.Disconnected && commandErrorStatus == null){

                    // Handle disconnection

                    if(complete && disconnectedTimes == 0){
                        // First disconnect after completion: schedules the full-progress update
                        // 0.8 s after the waiting message.
                        disconnectedTimes++;
                        disconnectedTimeInMillis = System.currentTimeMillis();

                        // The first two branches use the same formula, and all three aim at 0.8 s
                        // after the waiting update, clamped at 0. For example, delay2 1.4 with a
                        // disconnect 0.5 s after Sending gives delay3 = 1.4 - 0.5 + 0.8 = 1.7 s.
                        if((disconnectedTimeInMillis - discoveredTimeInMillis)/1000.0 < delay1){
                            delay3 = (delay2 - ((disconnectedTimeInMillis - sendingTimeInMillis)/1000.0)) + 0.8d;
                        }else if((((disconnectedTimeInMillis - sendingTimeInMillis)/1000.0) < delay2)){
                            delay3 = (delay2 - ((disconnectedTimeInMillis - sendingTimeInMillis)/1000.0)) + 0.8d;
                        }else{
                            delay3 = 0.8 - (((disconnectedTimeInMillis - sendingTimeInMillis)/1000.0) - delay2);
                            if(delay3 < 0.0){
                                delay3 = 0.0d;
                            }
                        }

                        onProgressDisconnectedWithDelay((int) (fakeProgress * 10000), 0.99f, delay3);


                    }else if(!complete){
                        // A disconnect before Completed counts as failure and advances the flow
                        // before the connection is closed.
                        updateScreens();
                    }

                    // The connection is closed on every Disconnected. On success the timer keeps
                    // running until the delayed final update cancels it.
                    applicationHelper.closeCurrentConnection();
                    if(!complete){
                        mFragment.hideProgressBar();

                        if(timer != null){
                            timer.cancel();
                        }
                    }


                }else if(commandStatus == ITTBLECommand.ITTBLECommandStatus.DisconnectedButNotCompleted && commandErrorStatus == null){

                    // Failure cleanup shared with the error branches below: close the connection,
                    // hide the bar, stop the timer, then advance the flow.
                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }
                    updateScreens();

                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.AlreadyConnected){

                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();

                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.PreviousCommandIsInProgress){

                    // Unlike the other error branches, this one leaves the current connection
                    // open.
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();

                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.OutOfRange){

                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();

                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.TimeOut){

                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();

                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.BluetoothNotAvailable){


                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();

                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode){

                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();


                }else if(commandStatus == null && commandErrorStatus == ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent){

                    applicationHelper.closeCurrentConnection();
                    mFragment.hideProgressBar();
                    if(timer != null){
                        timer.cancel();
                    }

                    updateScreens();

                }
            }

        });
    }


    // Skips the remaining registration steps and moves on to the step that follows the failed update
    private void updateScreens(){

        // Without a listener nothing happens. Each recognised step number calls removeFromLists
        // with its pair of steps and jumps to the target. Unknown step numbers leave the flow
        // unchanged.
        if (mFragment.mListener != null) {

            SensorRegistrationCommands.SensorSettings settings = mFragment.myActivity.commands.getSettings();

            // For example, step 1110 without setFromBaseline calls removeFromLists(1100, 1130) and
            // moves to 1130. When an old sensor is replaced, only steps 111 and 1110000 are
            // handled.
            if(settings.isReplacingOldSensor()){
                if (mFragment.stepNumber == 111) {

                    mFragment.myActivity.removeFromLists(43, 113);

                    mFragment.mListener.onFragmentInteraction(113);

                }

                if (mFragment.stepNumber == 1110000) {
                    mFragment.myActivity.removeFromLists(4300, 1130000);

                    mFragment.mListener.onFragmentInteraction(1130000);

                }
            }else{


                if (mFragment.stepNumber == 111) {

                    if (settings.isSetFromBaseline() || settings.isUseExisting()) {

                        mFragment.myActivity.removeFromLists(109, 113);

                        mFragment.mListener.onFragmentInteraction(113);

                    } else {

                        mFragment.myActivity.removeFromLists(110, 113);

                        mFragment.mListener.onFragmentInteraction(113);

                    }
                }


                if (mFragment.stepNumber == 1110) {

                    if (settings.isSetFromBaseline()) {

                        mFragment.myActivity.removeFromLists(1090, 1130);

                        mFragment.mListener.onFragmentInteraction(1130);

                    } else {

                        mFragment.myActivity.removeFromLists(1100, 1130);

                        mFragment.mListener.onFragmentInteraction(1130);

                    }

                }


                if (mFragment.stepNumber == 11100) {
                    mFragment.myActivity.removeFromLists(5200, 11300);

                    mFragment.mListener.onFragmentInteraction(11300);
                }

                if (mFragment.stepNumber == 111000) {
                    // The first argument is the last entry of registrationSteps, so that list must
                    // not be empty here, or the index would be -1.
                    mFragment.myActivity.removeFromLists(mFragment.myActivity.registrationSteps.get(mFragment.myActivity.registrationSteps.size() - 1).intValue(), 113000);

                    mFragment.mListener.onFragmentInteraction(113000);

                }
            }
        }
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    private void startConnectionTimer(){
        // Cancels the previous timer before replacing it; a cancelled Timer cannot schedule new
        // tasks.
        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and only increments while below the cap, so
                // fakeProgress can pass the cap by less than one 0.0002 step. The fragment update
                // is posted to the main thread.
                if(fakeProgress < maxProgressForThisStep){
                    fakeProgress += 0.0002;
                    onProgressUpdate((int) (fakeProgress*10000));
                }
            }
        }, 0, 10); // start immediately and repeat every 10 ms

    }

    private void onProgressUpdate(final int progress){

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mFragment.updateProgress(progress);
            }
        });
    }

    /**
     * Waits delay seconds, then snaps fakeProgress to the previous phase's cap, shows the progress
     * captured at call time and installs the new cap. The parameter shadows the field, hence the
     * qualified this.
     */
    private void onProgressUpdateWithDelay(final int progress, final float maxProgressForThisStep, final String message, double delay){

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fakeProgress = iAlert3SensorUpdateCallback.this.maxProgressForThisStep;
                mFragment.updateProgress(progress);
                iAlert3SensorUpdateCallback.this.maxProgressForThisStep = maxProgressForThisStep;
                if(message != null){
                    mFragment.updateMessage(message);
                }
            }
        }, (long)(delay*1000));
    }

    private void onProgressDisconnectedWithDelay(final int progress, final float maxProgressForThisStep, double delay){

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fakeProgress = iAlert3SensorUpdateCallback.this.maxProgressForThisStep;
                // fakeProgress ends at 1.0, above the new 0.99 cap, so the timer stops advancing
                // even before it is cancelled below.
                fakeProgress = 1.0f;
                mFragment.updateProgress(10000);
                iAlert3SensorUpdateCallback.this.maxProgressForThisStep = maxProgressForThisStep;
                SensorRegistrationCommands.SensorSettings settings = mFragment.myActivity.commands.getSettings();
                String message = null;
                // The same string is shown whether or not an old sensor is being replaced.
                if(settings.isReplacingOldSensor()){
                    message = mContext.getResources().getString(R.string.dialog_settings_updated);
                }else{
                    message = mContext.getResources().getString(R.string.dialog_settings_updated);
                }


                if(message != null){
                    mFragment.updateMessage(message);
                }

                if(timer != null){
                    timer.cancel();
                }

            }
        }, (long)(delay*1000));
    }

    void invokeDelegateCommandCompletionHandler(final Object error, final Object iAlertResponse){
        // Without a handler the response is dropped. The wait is delay3 plus 1 s from now. If no
        // completed disconnect has set delay3 yet, it is still 0 and the call comes after 1 s.
        if(commandCompletionHandler != null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    commandCompletionHandler.onITTBLECommandCompleted(error, iAlertResponse);
                }
            }, (long)((delay3 + 1.0)*1000));

        }
    }

    /**
     * The field is read when the posted completion runs, so a handler set later is not called for
     * that result.
     */
    public void setCommandCompletionHandler(ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler) {
        this.commandCompletionHandler = commandCompletionHandler;
    }


}
