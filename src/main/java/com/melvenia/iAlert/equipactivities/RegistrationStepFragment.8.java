package com.melvenia.iAlert.equipactivities;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagThresholdsWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureThresholdsWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceThresholdHighLowWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3SensorUpdateCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.HashMap;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener,AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {
    public SensorRegistrationActivity myActivity;
    public OnFragmentInteractionListener mListener;
    private RadioButton intermediateButton;
    private RadioButton driverButton;
    private RadioButton drivenButton;
    private int componentTypeMode;
    private ITTPeripheral newPeripheral;
    private DBHelper dbHelper;
    private Spinner searchPlantSpinner;
    private Spinner searchAreaSpinner;
    private Spinner searchZoneSpinner;
    private ArrayAdapter<String> plantAdapter;
    private ArrayAdapter<String> areaAdapter;
    private ArrayAdapter<String> zoneAdapter;
    private HashMap<String, Boolean> visibility;
    private MqttConnection mqtt;
    public SimpleDialog dialog;
    public int stepNumber;
    public BluetoothLeService mService;
    private String deviceName;
    private ApplicationHelper applicationHelper;
    private ITTPeripheral peripheral;

    /**
     * What is written depends on stepNumber: at 111 the tag alone or the tag plus thresholds, at
     * 1110 the thresholds alone, at 111000 the tag alone. Any other step only stops the scan.
     * Success moves to the step ending in 2 (112, 1120, 112000) and failure to the one ending in
     * 3.
     */
    public void sendSetPressureSensorSettingsCommand(final SensorRegistrationCommands.SensorSettings settings) {
        mService = myActivity.mService;
        if (applicationHelper != null) {
            applicationHelper.stopScan();
        }
        if (stepNumber == 111) {

            if (settings.isUseExisting()) {
                mService.sendPressureTag(deviceName, new PressureTagWriteCallBack(new SensorUpdateCallback(getActivity(), this), settings.getNewTag()) {
                    @Override
                    public void completionHandler(Object o) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or false result counts as failure; any non-Boolean result
                                // would fail the cast.
                                if (o != null && (boolean) o) {
                                    if (mListener != null) {
                                        // stepNumber is checked again because the callback runs
                                        // later; if the fragment has moved to another step, no
                                        // navigation happens.
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(109, 112);
                                            mListener.onFragmentInteraction(112);

                                        }
                                    }
                                } else {
                                    if (mListener != null) {
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(109, 113);
                                            mListener.onFragmentInteraction(113);

                                        }
                                    }
                                }
                            }
                        });


                        // This runs on the callback's thread right after posting, so the link may
                        // drop before the posted runnable has run.
                        mService.disconnect();


                    }


                });
            } else {
                mService.setPressureSensorSettings(deviceName, new PressureTagThresholdsWriteCallback(new SensorUpdateCallback(getActivity(), this), settings.getNewTag(), settings.getThresholds()) {
                    @Override
                    public void completionHandler(Object o) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (o != null && (boolean) o) {
                                    if (mListener != null) {
                                        // Thresholds are stored and uploaded only on success and
                                        // only while a listener is attached; without one, nothing
                                        // is persisted.
                                        dbHelper.updatePressureSensorThresholds(deviceName, settings.getThresholds());
                                        mqtt.mqttUpload(settings.getThresholds().toData(), "ialert/pressure_thresholds/", deviceName, 0, 0L, myActivity);
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(110, 112);
                                            mListener.onFragmentInteraction(112);

                                        }
                                    }
                                } else {
                                    if (mListener != null) {
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(110, 113);
                                            mListener.onFragmentInteraction(113);

                                        }
                                    }
                                }
                            }
                        });


                        mService.disconnect();


                    }


                });
            }
        } else if (stepNumber == 1110) {
            // This step writes thresholds only, leaving the tag unchanged.
            mService.writePressureThresholds(deviceName, new PressureThresholdsWriteCallback(new SensorUpdateCallback(getActivity(), this), settings.getThresholds()) {
                @Override
                public void completionHandler(Object o) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (o != null && (boolean) o) {
                                if (mListener != null) {
                                    dbHelper.updatePressureSensorThresholds(deviceName, settings.getThresholds());
                                    mqtt.mqttUpload(settings.getThresholds().toData(), "ialert/pressure_thresholds/", deviceName, 0, 0L, myActivity);
                                    if (stepNumber == 1110) {

                                        myActivity.removeFromLists(1100, 1120);
                                        mListener.onFragmentInteraction(1120);

                                    }
                                }
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 1110) {

                                        myActivity.removeFromLists(1100, 1130);
                                        mListener.onFragmentInteraction(1130);

                                    }
                                }
                            }
                        }
                    });


                    mService.disconnect();


                }


            });
        } else if (stepNumber == 111000) {
            mService.sendPressureTag(deviceName, new PressureTagWriteCallBack(new SensorUpdateCallback(getActivity(), this), settings.getNewTag()) {
                @Override
                public void completionHandler(Object o) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (o != null && (boolean) o) {
                                if (mListener != null) {
                                    if (stepNumber == 111000) {

                                        // The first argument is the last entry of
                                        // registrationSteps, so that list must not be empty here.
                                        myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1), 112000);
                                        mListener.onFragmentInteraction(112000);

                                    }
                                }
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 111000) {

                                        myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1), 113000);
                                        mListener.onFragmentInteraction(113000);

                                    }
                                }
                            }
                        }
                    });


                    mService.disconnect();


                }


            });
        }
    }

    /**
     * Always returns true, even when the sensor type matches neither branch; the real outcome
     * arrives later through the write callbacks. The peripheral looked up by deviceName must
     * exist, since its type is read at once.
     */
    public boolean sendSetSensorSettingsReplaceCommand(final SensorRegistrationCommands.SensorSettings settings) {
        // This local shadows the field of the same name; the callbacks below deliberately use
        // RegistrationStepFragment.this.peripheral, so they update the field, not this lookup.
        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(deviceName);
        mService = myActivity.mService;
        if (applicationHelper != null) {
            applicationHelper.stopScan();
        }
        // Types are compared by ordinal. A type that is neither iAlert2 nor iAlert3 sends nothing.
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

            mService.setSensorSettings(deviceName, new TagOpenSpaceThresholdHighLowWriteCallback(new SensorUpdateCallback(getActivity(), this), settings.getNewTag(), settings.getOpenSpace(), settings.getmRecordHigh(), settings.getmRecordLow()) {
                @Override
                public void completionHandler(Object o) {

                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (o != null && (boolean) o) {
                                dbHelper.addOpenSpace(deviceName, settings.getOpenSpace());
                                if (stepNumber == 111) {
                                    // Only steps 111 and 1110000 update an in-memory peripheral;
                                    // the database is updated for every step.
                                    RegistrationStepFragment.this.peripheral.setSensorOpenSpace(settings.getOpenSpace());
                                }
                                if (stepNumber == 1110000) {
                                    newPeripheral.setSensorOpenSpace(settings.getOpenSpace());
                                }
                                // The device name is stamped on both records before they are
                                // stored, so the stored rows belong to this device.
                                settings.getmRecordHigh().setDeviceName(deviceName);
                                settings.getmRecordLow().setDeviceName(deviceName);
                                dbHelper.updaterthresoldHigh(settings.getmRecordHigh());
                                dbHelper.updaterthresoldlow(settings.getmRecordLow());

                                mqtt.mqttUpload(settings.getmRecordHigh().toData(), "ialert/threshold_high/", deviceName, 0, 0L, myActivity);
                                mqtt.mqttUpload(settings.getmRecordLow().toData(), "ialert/threshold_low/", deviceName, 0, 0L, myActivity);
                                mqtt.mqttUpload(settings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName, 0, 0L, myActivity);

                                // Success does not navigate here; it shows a progress dialog and
                                // hands over to replaceUserSensor, with the current step saved
                                // first as the previous step.
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                                dialog.setMessage(getString(R.string.replacing_sensor));
                                dialog.setTextSize(18.0F);
                                replaceUserSensor();
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 111) {

                                        // Failure leads to 113 from step 111 and to 1130000 from
                                        // step 1110000; other steps stay where they are.
                                        myActivity.removeFromLists(43, 113);
                                        mListener.onFragmentInteraction(113);

                                    }
                                    if (stepNumber == 1110000) {

                                        myActivity.removeFromLists(4300, 1130000);
                                        mListener.onFragmentInteraction(1130000);

                                    }
                                }
                            }
                        }
                    });

                    mService.disconnect();


                }


            });
        }
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {

            // iAlert3 sensors are written through a command object instead of a service call with
            // a write callback.
            final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);
            ITTiAlert3MutableSystemStructure systemStructure = settings.getMutableSystemStructure();
            final ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(systemStructure);
            callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connection is closed first, on the UI thread, whatever the
                            // outcome.
                            applicationHelper.closeCurrentConnection();
                            // Success needs both no error and a response. The stored structure is
                            // read back from the command, not taken from the response argument.
                            if (error == null && iAlertResponse != null) {
                                ITTiAlert3SystemStructure iAlert3SystemStructure = systemStructureWriteCommand.getiAlertResponse();
                                // The sensor model is wrapped in the app's own structure type
                                // before it is saved to ObjectBox and its open space is recorded.
                                iAlert3SystemStructure systemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(systemStructure);
                                dbHelper.addOpenSpace(deviceName, systemStructure.getSensorOpenSpace());
                                if (stepNumber == 111) {
                                    ((ITTiAlert3Sensor) RegistrationStepFragment.this.peripheral).setSystemStructure(systemStructure);
                                }
                                if (stepNumber == 1110000) {
                                    ((ITTiAlert3Sensor) newPeripheral).setSystemStructure(systemStructure);
                                }
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                                dialog.setMessage(getString(R.string.replacing_sensor));
                                dialog.setTextSize(18.0F);
                                replaceUserSensor();
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 111) {

                                        myActivity.removeFromLists(43, 113);
                                        mListener.onFragmentInteraction(113);

                                    }
                                    if (stepNumber == 1110000) {

                                        myActivity.removeFromLists(4300, 1130000);
                                        mListener.onFragmentInteraction(1130000);

                                    }
                                }
                            }
                        }
                    });
                }
            });

            // Both handlers are attached before executeCommand, so status updates and completion
            // both go through the callback set up above.
            systemStructureWriteCommand.setCommandStatusHandler(callback);
            systemStructureWriteCommand.setCommandCompletionHandler(callback);
            applicationHelper.executeCommand(systemStructureWriteCommand, settings.getNewPacket());
        }
        return true;
    }

    /**
     * Maps the checked button to componentTypeMode: driven 1, driver 2, intermediate 3. If none is
     * checked, the previous mode is kept.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (drivenButton.isChecked()) {
            componentTypeMode = 1;
        } else if (driverButton.isChecked()) {
            componentTypeMode = 2;
        } else if (intermediateButton.isChecked()) {
            componentTypeMode = 3;
        }
        int plantSelectedPosition = searchPlantSpinner.getSelectedItemPosition();
        // Area and zone stay at 0 when visibility is null or the spinner is hidden.
        int areaSelectedPosition = 0;
        int zoneSelectedPosition = 0;
        if (visibility != null) {
            // Both the "areas" and "zones" keys must be present whenever visibility is set,
            // because a missing key would unbox null.
            if (visibility.get("areas")) {
                areaSelectedPosition = searchAreaSpinner.getSelectedItemPosition();
                // A position equal to the adapter count lies past the adapter's items and is
                // treated as 0. For example, with 3 areas, position 3 becomes 0.
                if (areaSelectedPosition == areaAdapter.getCount())
                    areaSelectedPosition = 0;
            }
            if (visibility.get("zones")) {
                zoneSelectedPosition = searchZoneSpinner.getSelectedItemPosition();
                if (zoneSelectedPosition == zoneAdapter.getCount())
                    zoneSelectedPosition = 0;
            }
        }
        // The last plant entry stands for all plants
        filterSelectedAssetsByQueryTextAndComponentType(plantSelectedPosition == plantAdapter.getCount()
                ? AssetSettings.getAllAssets()
                : AssetSettings.getAllSelectedAssets(plantSelectedPosition, areaSelectedPosition, zoneSelectedPosition));
        // The button title is refreshed only after the filtered list is rebuilt.
        setCreateNewButtonTitle();
    }

}
