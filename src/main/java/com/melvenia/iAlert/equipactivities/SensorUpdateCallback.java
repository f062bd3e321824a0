/*
 * Drives a registration step's progress display from Bluetooth connection status strings. A 10 ms
 * timer slowly raises fakeProgress toward a ceiling, and each status in the connect, discover,
 * send sequence snaps progress to the current ceiling and raises it. A disconnect after
 * setComplete(true) ends the step as a success. Any other end, such as a disconnect before
 * completion, a timeout, a failed discovery, out of range or already connected, disconnects the
 * service, cancels the timer and sends the fragment to another step chosen from the shared
 * SensorSettings. Progress is a fraction scaled by 10000 before it reaches the fragment.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

import java.util.Timer;
import java.util.TimerTask;

public class SensorUpdateCallback implements GattCallback.BluetoothGattStatusUpdate {

    private RegistrationStepFragment mFragment;
    /**
     * This first Timer is cancelled straight away in startConnectionTimer and replaced, because a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * fakeProgress is a fraction of the full bar. It never passes maxProgressForThisStep through
     * the timer; it only jumps to the ceiling when a status arrives.
     */
    private float fakeProgress = 0.0f;
    private float maxProgressForThisStep = 0.0f;
    private Context mContext;
    private boolean complete = false;
    /**
     * Incremented only in the successful-disconnect branch, so later disconnects skip both the
     * success and failure handling.
     */
    private int disconnectedTimes = 0;

    /**
     * The timer starts here. With both fractions still at 0, though, the bar does not move until
     * the initiating status raises the ceiling.
     */
    public SensorUpdateCallback(Context context, RegistrationStepFragment fragment) {
        this.mContext = context;
        this.mFragment = fragment;
        startConnectionTimer();
    }

    @Override
    public void setMessage(String message, Boolean openChat) {
        // The dialog appears whenever openChat is non-null, whether it is true or false. This runs
        // on the caller's thread, unlike onStatusChanged.
        if (openChat != null) {
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    public static final String ACTION_GATT_INITIATING =
            "com.example.bluetooth.le.ACTION_GATT_INITIATING";

    @Override
    public void onStatusChanged(final String status) {
        // Status callbacks may arrive off the main thread, so all handling is posted to the main
        // looper before touching the fragment or dialogs.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status.equals(ACTION_GATT_INITIATING)) {
                    maxProgressForThisStep = 0.55f;
                    // The 10000 maximum matches the ×10000 scaling used in every onProgressUpdate
                    // call.
                    mFragment.setMaxProgress(10000);
                    mFragment.updateMessage(mContext.getResources().getString(R.string.dialog_connecting));
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                    // The bar snaps to the previous ceiling. For example, if connected arrives
                    // while fakeProgress is 0.3, it jumps to 0.55 (5500 of 10000) and then creeps
                    // toward 0.6.
                    fakeProgress = maxProgressForThisStep;
                    onProgressUpdate((int) (fakeProgress * 10000));
                    maxProgressForThisStep = 0.6f;
                    mFragment.updateMessage(mContext.getResources().getString(R.string.dialog_connected));
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                    fakeProgress = maxProgressForThisStep;
                    onProgressUpdate((int) (fakeProgress * 10000));
                    maxProgressForThisStep = 0.8f;
                    mFragment.updateMessage(mContext.getResources().getString(R.string.dialog_sending));
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                    fakeProgress = maxProgressForThisStep;
                    onProgressUpdate((int) (fakeProgress * 10000));
                    maxProgressForThisStep = 0.95f;
                    mFragment.updateMessage(mContext.getResources().getString(R.string.dialog_waiting_confirmation));
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                    // Without setComplete(true) beforehand, this disconnect is treated as a
                    // failure and routed through updateScreens.
                    if (complete && disconnectedTimes == 0) {
                        // Only the first disconnect after completion counts as success
                        disconnectedTimes++;
                        fakeProgress = maxProgressForThisStep;
                        onProgressUpdate((int) (fakeProgress * 10000));
                        if (mFragment.myActivity.commands.getSettings().isReplacingOldSensor()) {
                            mFragment.updateMessage(mContext.getResources().getString(R.string.dialog_settings_updated));
                        }
                    } else if (!complete) {
                        updateScreens();
                    }
                    // Every branch ending the session disconnects, hides the bar and cancels the
                    // timer so no further timer ticks post progress.
                    mFragment.mService.disconnect();
                    mFragment.hideProgressBar();
                    if (timer != null) timer.cancel();
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT")
                        || status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_FAILED")) {
                    mFragment.mService.disconnect();
                    mFragment.hideProgressBar();
                    if (timer != null) timer.cancel();
                    updateScreens();
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {
                    mFragment.mService.disconnect();
                    mFragment.hideProgressBar();
                    if (timer != null) timer.cancel();
                    updateScreens();
                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                    mFragment.mService.disconnect();
                    mFragment.hideProgressBar();
                    if (timer != null) timer.cancel();
                    updateScreens();
                }
            }
        });
    }

    /**
     * Runs only while the fragment has a listener. For each known stepNumber it calls
     * removeFromLists with a step pair and then moves the listener to the second step. A step
     * number matching none of the cases does nothing.
     */
    private void updateScreens() {
        if (mFragment.mListener != null) {
            SensorRegistrationCommands.SensorSettings settings =
                    mFragment.myActivity.commands.getSettings();
            //region ReplaceSensor
            if (settings.isReplacingOldSensor()) {
                if (mFragment.stepNumber == 111) {
                    mFragment.myActivity.removeFromLists(43, 113);
                    mFragment.mListener.onFragmentInteraction(113);
                }
                if (mFragment.stepNumber == 1110000) {
                    mFragment.myActivity.removeFromLists(4300, 1130000);
                    mFragment.mListener.onFragmentInteraction(1130000);
                }
                // Replacement handling ends here, so a replacement at any other step number takes
                // no action.
                return;
            }
            //endregion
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
                // The first argument here is the last entry of registrationSteps instead of a
                // fixed step.
                mFragment.myActivity.removeFromLists(mFragment.myActivity.registrationSteps.get(mFragment.myActivity.registrationSteps.size() - 1), 113000);
                mFragment.mListener.onFragmentInteraction(113000);
            }
        }
    }

    /**
     * Must be called before the DISCONNECTED status arrives for the disconnect to count as a
     * success.
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    private void startConnectionTimer() {
        timer.cancel(); // Terminate the timer thread
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (fakeProgress < maxProgressForThisStep) {
                    // Each 10 ms tick adds 0.0002. Going from 0 to the 0.55 ceiling therefore
                    // takes about 2750 ticks, roughly 27.5 seconds, if no status arrives first.
                    fakeProgress += 0.0002;
                    onProgressUpdate((int) (fakeProgress * 10000));
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 10);
    }

    /**
     * TimerTask runs on the Timer's own thread, so the fragment update is posted to the main
     * thread.
     */
    private void onProgressUpdate(final int progress) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                mFragment.updateProgress(progress);
            }
        });
    }
}
