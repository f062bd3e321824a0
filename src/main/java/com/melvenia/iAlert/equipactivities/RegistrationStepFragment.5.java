package com.melvenia.iAlert.equipactivities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BaselineCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.OpenSpaceWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceBaselineWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceThresholdHighLowWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowSetCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.AWS.MqttConnection;

/**
 * Screen for one registration step. stepNumber picks both the command that
 * sendSetiAlert2SensorSettingsCommand sends and the step that follows it.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener,
        ScanScreenHelper.ScanScreenAPIsDelegate {

    private MqttConnection mqtt;
    /**
     * Overwritten from myActivity.mService each time a settings command is sent, so the value on
     * the activity at call time is the one used.
     */
    public BluetoothLeService mService;

    private DBHelper dbHelper;

    private ITTPeripheral peripheral;

    /**
     * Steps run in families where success moves the hundreds-style digit from 1 to 2 and failure
     * to 3. For example, 1110 leads to 1120 on success and 1130 on failure, and 111000 leads to
     * 112000 or 113000.
     */
    public int stepNumber;

    /**
     * When this is null, a successful write is neither saved locally nor uploaded, and no
     * navigation happens.
     */
    public OnFragmentInteractionListener mListener;

    private String deviceName;
    public SensorRegistrationActivity myActivity;
    private Button finish;
    private ApplicationHelper applicationHelper;

    /**
     * Not cancelable, so OK is the only way out. On steps 44 and 4400 OK only closes the dialog.
     * On every other step it finishes the host activity.
     */
    private void showNoDataErrorDialog(int messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity,androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View titleView = View.inflate(alertDialog.getContext(), R.layout.dialog_message_title,null);
        TextView mTitle = titleView.findViewById(R.id.message_textview);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.no_data_dialog_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(stepNumber != 44 && stepNumber != 4400)
                    getActivity().finish();
                else
                    dialog.dismiss();
            }
        });
        // Blocks back and outside taps so the finish-or-dismiss choice in the OK handler always
        // runs.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showValidationErrorDialog(int messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity,androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View titleView = View.inflate(alertDialog.getContext(), R.layout.dialog_message_title,null);
        TextView mTitle = titleView.findViewById(R.id.message_textview);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.validation_dialog_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * This String overload shows the given text as the message itself, despite the parameter name.
     * It also uses the light theme and adds the thresholds title line.
     */
    private void showValidationErrorDialog(String messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity,androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        View titleView = View.inflate(alertDialog.getContext(),R.layout.ialert3_validation_dialog_message_title,null);
        TextView mTitle = titleView.findViewById(R.id.message_textview);
        TextView mTitleDialog = titleView.findViewById(R.id.message_textview_title);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.validation_dialog_title);
        mTitleDialog.setText(R.string.thresholds_validation_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the activity's default dialog theme, unlike the other dialogs, which pass an AppCompat
     * alert style.
     */
    private void showReplaceSensorErrorDialog(String messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity);
        View titleView = View.inflate(alertDialog.getContext(), R.layout.ialert3_validation_dialog_message_title,null);
        TextView mTitle = (TextView) titleView.findViewById(R.id.message_textview);
        TextView mTitleDialog = (TextView) titleView.findViewById(R.id.message_textview_title);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.replace_sensor_dialog_title);
        mTitleDialog.setText(R.string.thresholds_validation_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the write that matches stepNumber and returns at once. The outcome arrives later
     * through the callback, which saves and uploads on success and then moves to the success or
     * failure step. It always returns true, even when stepNumber matches no branch and nothing is
     * sent.
     */
    public boolean sendSetiAlert2SensorSettingsCommand(final SensorRegistrationCommands.SensorSettings sensorSettings) {
        mService = myActivity.mService;
        // Scanning is stopped before any write is issued. If applicationHelper is null, scanning
        // is left as it is.
        if(applicationHelper != null)
            applicationHelper.stopScan();

        // Step 111 writes the tag and open space together. A baseline flag, a use-existing flag,
        // or explicit high/low thresholds choose the variant, and they are checked in that order.
        if(stepNumber == 111) {
            if(sensorSettings.isSetFromBaseline()) {
                mService.setSensorSettings(deviceName, new TagOpenSpaceBaselineWriteCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag(),sensorSettings.getOpenSpace(), sensorSettings.isSetFromBaseline()) {
                    @Override
                    public void completionHandler(final Object result) {
                        // UI work is posted to the main thread because it touches the listener,
                        // the activity's step lists and the dialogs.
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a non-null Boolean true counts as success. Null or false
                                // takes the failure path.
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                        peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                        mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                        // Re-checked because the write finishes later. If the step
                                        // changed in the meantime, the data is still saved and
                                        // uploaded but navigation is skipped.
                                        if(stepNumber == 111){
                                            // The first argument is 109 in the baseline and
                                            // use-existing variants and 110 in the threshold
                                            // variant. Keep the variants aligned with what
                                            // removeFromLists expects.
                                            myActivity.removeFromLists(109, 112);
                                            mListener.onFragmentInteraction(112);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 111){
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                        // Runs right after the UI work is posted, so it can happen before that
                        // work runs. The posted code does not use the connection. Disconnect
                        // happens on success and on failure alike.
                        mService.disconnect();
                    }
                });
            } else if(sensorSettings.isUseExisting()) {
                mService.setSensorSettings(deviceName, new TagOpenSpaceWriteCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag(),sensorSettings.getOpenSpace()) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                        peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                        mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                        if(stepNumber == 111){
                                            myActivity.removeFromLists(109, 112);
                                            mListener.onFragmentInteraction(112);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 111){
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            } else {
                mService.setSensorSettings(deviceName, new TagOpenSpaceThresholdHighLowWriteCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag(),sensorSettings.getOpenSpace(), sensorSettings.getmRecordHigh(), sensorSettings.getmRecordLow()) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                        peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                        // The device name is set on both records before the
                                        // database update and the uploads that read them.
                                        sensorSettings.getmRecordHigh().setDeviceName(deviceName);
                                        sensorSettings.getmRecordLow().setDeviceName(deviceName);
                                        dbHelper.updaterthresoldHigh(sensorSettings.getmRecordHigh());
                                        dbHelper.updaterthresoldlow(sensorSettings.getmRecordLow());
                                        // Three separate uploads go to three topics, all keyed by
                                        // deviceName: open space, then high threshold, then low
                                        // threshold.
                                        mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                        mqtt.mqttUpload(sensorSettings.getmRecordHigh().toData(), "ialert/threshold_high/", deviceName,0, 0L, myActivity);
                                        mqtt.mqttUpload(sensorSettings.getmRecordLow().toData(), "ialert/threshold_low/", deviceName, 0,0L, myActivity);
                                        if(stepNumber == 111){
                                            myActivity.removeFromLists(110, 112);
                                            mListener.onFragmentInteraction(112);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 111){
                                        myActivity.removeFromLists(110, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            }
        }
        else if(stepNumber == 1110) {
            if(sensorSettings.isSetFromBaseline()) {
                mService.sendBaselineCommand(deviceName, new BaselineCallback(new SensorUpdateCallback(getActivity(), this)) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    // A successful baseline only moves to the next step. Nothing
                                    // is stored in the database or uploaded here.
                                    if(mListener != null && stepNumber == 1110){
                                        myActivity.removeFromLists(1090, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 1110){
                                        myActivity.removeFromLists(1090, 1130);
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            } else {
                // Same threshold save and upload as in step 111, but with no tag or open-space
                // write.
                mService.writeThresholdHighLow(deviceName, new ThresholdHighLowSetCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getmRecordHigh(), sensorSettings.getmRecordLow()) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        sensorSettings.getmRecordHigh().setDeviceName(deviceName);
                                        sensorSettings.getmRecordLow().setDeviceName(deviceName);
                                        dbHelper.updaterthresoldHigh(sensorSettings.getmRecordHigh());
                                        dbHelper.updaterthresoldlow(sensorSettings.getmRecordLow());
                                        mqtt.mqttUpload(sensorSettings.getmRecordHigh().toData(), "ialert/threshold_high/", deviceName,0, 0L, myActivity);
                                        mqtt.mqttUpload(sensorSettings.getmRecordLow().toData(), "ialert/threshold_low/", deviceName, 0,0L, myActivity);
                                        if(stepNumber == 1110){
                                            // This family starts removal from 1100 instead of the
                                            // 1090 used by the baseline branch.
                                            myActivity.removeFromLists(1100, 1120);
                                            mListener.onFragmentInteraction(1120);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 1110){
                                        myActivity.removeFromLists(1100, 1130);
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            }
        } else if(stepNumber == 11100) {
            mService.setOpenSpace(deviceName, new OpenSpaceWriteCallBack(new SensorUpdateCallback(getActivity(), this),sensorSettings.getOpenSpace()) {
                @Override
                public void completionHandler(final Object result) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result != null && (Boolean)result) {
                                if(mListener != null) {
                                    dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                    peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                    mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                    if(stepNumber == 11100){
                                        myActivity.removeFromLists(5200, 11200);
                                        mListener.onFragmentInteraction(11200);
                                    }
                                }
                            } else {
                                if(mListener != null && stepNumber == 11100){
                                    myActivity.removeFromLists(5200, 11300);
                                    mListener.onFragmentInteraction(11300);
                                }
                            }
                        }
                    });
                    mService.disconnect();
                }
            });
        } else  if(stepNumber == 111000) {
            mService.sendTag(deviceName, new TagWriteCallBack(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag()) {
                @Override
                public void completionHandler(final Object result) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result != null && (Boolean)result) {
                                if(mListener != null && stepNumber == 111000){
                                    // Removal starts from the last entry of registrationSteps, so
                                    // that list must not be empty when this callback runs.
                                    myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() -1), 112000);
                                    mListener.onFragmentInteraction(112000);
                                }
                            } else {
                                if(mListener != null && stepNumber == 111000){
                                    myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() -1), 113000);
                                    mListener.onFragmentInteraction(113000);
                                }
                            }
                        }
                    });
                    mService.disconnect();
                }
            });
        }
        // Success or failure is only known in the callbacks above, so this value says nothing
        // about the write.
        return true;
    }
}
