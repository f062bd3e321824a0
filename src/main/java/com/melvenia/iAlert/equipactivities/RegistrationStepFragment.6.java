package com.melvenia.iAlert.equipactivities;
import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3SensorUpdateCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECompoundCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OHSSystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSMutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for one step of the sensor registration flow. Which step it is comes from the public
 * stepNumber field, and the write method below uses that value to choose what to send.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    public SensorRegistrationActivity myActivity;
    public int stepNumber;
    public OnFragmentInteractionListener mListener;

    private DBHelper dbHelper;
    private LEPacket packet;
    private ApplicationHelper applicationHelper;
    private String deviceName;

    private ITTPeripheral peripheral;

    private ITTPeripheral.SensorType sensorType;

    /**
     * Sends settings to the sensor only when stepNumber is 111 or 1110. Any other value sends
     * nothing. It always returns true, so the return value never reports success. The outcome
     * comes later, when the completion handler moves the flow to step 112/113 or 1120/1130.
     */
    public boolean sendSetiAlert3OHSSensorSettingsCommand(SensorRegistrationCommands.SensorSettings sensorSettings) {
        List<ITTBLECommand> commands;
        // Declared without an initializer and assigned exactly once in each branch, so it stays
        // effectively final and the anonymous handlers can capture it. A second assignment in the
        // same branch would stop them compiling.
        ITTiAlert3SystemStructureWriteCommand systemWriteCommand;

        // Step 111 also writes the tag and the open-space device settings. Step 1110 writes only
        // the baseline request or the thresholds. The 1110 flow uses the 111 step numbers times
        // ten: 109 -> 1090, 110 -> 1100, 112 -> 1120, 113 -> 1130.
        if (stepNumber == 111) {
            // The modes are checked in this order. If both isSetFromBaseline and isUseExisting are
            // true, the baseline write wins. If neither is true, the threshold write runs.
            if (sensorSettings.isSetFromBaseline()) {
                // The callback is built from getActivity(), so the fragment must be attached when
                // this runs.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);
                // The inner packet must implement ITTiAlert3AdvertisingPacketInterface, or this
                // cast throws.
                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                // This flag is the only thing this branch writes that the use-existing branch does
                // not.
                structure.setStartNewBaseline(true);
                structure.setTag(sensorSettings.getNewTag());

                // getOpenSpace() is read six times and must not be null.
                int sensor_boPosition = sensorSettings.getOpenSpace().getPositionId();
                int orientationTransormationOfX = sensorSettings.getOpenSpace().getOrientationTransformationOfXId();
                int orientationTransormationOfY = sensorSettings.getOpenSpace().getOrientationTransformationOfYId();
                int orientationTransormationOfZ = sensorSettings.getOpenSpace().getOrientationTransformationOfZId();
                boolean sensor_boLocked =  sensorSettings.getOpenSpace().getLocked();
                boolean sensor_boClaimed = sensorSettings.getOpenSpace().isClaimed();

                structure.setDeviceSettings(sensor_boPosition,orientationTransormationOfX,orientationTransormationOfY,orientationTransormationOfZ,sensor_boLocked,sensor_boClaimed,true);
                // Final so the completion handler can read the device's response from this same
                // command.
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(structure);
                // The handler is attached to the callback, and the callback is installed as both
                // status and completion handler on the command below. Completion therefore reaches
                // this code through the callback.
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        // Posts the work to the UI thread before touching dbHelper, the peripheral
                        // and the listener. myActivity must still be non-null when the command
                        // completes.
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                // Runs before the error check, so the connection is closed on
                                // success and on failure alike.
                                applicationHelper.closeCurrentConnection();
                                // Success needs both a null error and a non-null response. A null
                                // response with no error takes the failure path.
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = command.getiAlertResponse();
                                    // What gets stored is the structure the device returned, not
                                    // the one that was sent.
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // stepNumber is read again at completion time. If it changed
                                    // while the write was in flight, or the listener is null, the
                                    // data is still saved but the step does not advance.
                                    if (RegistrationStepFragment.this.mListener != null&& stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 112);
                                        // The step passed here matches the second value given to
                                        // removeFromLists on the line above.
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    // On failure nothing is saved, and the flow moves to step 113
                                    // instead of 112.
                                    if (RegistrationStepFragment.this.mListener != null&& stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 113);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);

            }else  if (sensorSettings.isUseExisting())  {

                // Same write as the baseline branch, except that setStartNewBaseline is not
                // called.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);

                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                structure.setTag(sensorSettings.getNewTag());


                int sensor_boPosition = sensorSettings.getOpenSpace().getPositionId();
                int orientationTransormationOfX = sensorSettings.getOpenSpace().getOrientationTransformationOfXId();
                int orientationTransormationOfY = sensorSettings.getOpenSpace().getOrientationTransformationOfYId();
                int orientationTransormationOfZ = sensorSettings.getOpenSpace().getOrientationTransformationOfZId();
                boolean sensor_boLocked =  sensorSettings.getOpenSpace().getLocked();
                boolean sensor_boClaimed = sensorSettings.getOpenSpace().isClaimed();

                structure.setDeviceSettings(sensor_boPosition,orientationTransormationOfX,orientationTransormationOfY,orientationTransormationOfZ,sensor_boLocked,sensor_boClaimed,true);
                final ITTiAlert3SystemStructureWriteCommand command = new  ITTiAlert3SystemStructureWriteCommand(structure);

                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                applicationHelper.closeCurrentConnection();
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 113);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);



            } else {

                // Threshold branch. It writes the OHS settings and the normal settings as one
                // compound command.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);

                // The OHS structure and the normal structure are both built from the same
                // advertising packet.
                ITTiAlert3OHSMutableSystemStructure ohsStructure = ITTiAlert3OHSMutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                /* Set OHS settings first */

                //Oil Level Threshold settings
                iAlert3OHSThresholdRecord alarmHigh = sensorSettings.getiAlert3OHSAlarmHighThresholdRecord();
                iAlert3OHSThresholdRecord warningHigh = sensorSettings.getiAlert3OHSWarningHighThresholdRecord();
                // All four OHS records must be non-null. Only the oil level setter uses the low
                // records.
                iAlert3OHSThresholdRecord warningLow = sensorSettings.getiAlert3OHSWarningLowThresholdRecord();
                iAlert3OHSThresholdRecord alarmLow= sensorSettings.getiAlert3OHSAlarmLowThresholdRecord();
                // Argument order is alarm low, warning low, alarm high, warning high. The RH,
                // dielectric and temperature setters below take only the high records, alarm
                // before warning.
                ohsStructure.setOilLevelThresholds(alarmLow.getOilLevelThreshold(),warningLow.getOilLevelThreshold(),alarmHigh.getOilLevelThreshold(),warningHigh.getOilLevelThreshold());

                //Relative Humidity Threshold settings
                ohsStructure.setRHThresholds(alarmHigh.getRHThreshold(),warningHigh.getRHThreshold());

                //Oil Dielectric threshold settings
                ohsStructure.setOilDielectricThresholds(alarmHigh.getOilDielectricThreshold(),warningHigh.getOilDielectricThreshold());

                // Oil Temperature threshold settings
                ohsStructure.setOilTemperatureThresholds(alarmHigh.getOilTemperatureThreshold(),warningHigh.getOilTemperatureThreshold());


                /* Set the rest (normal) sensor settings */

                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                // Tag and device settings are written only in the 111 flow. The 1110 threshold
                // branch skips them.
                structure.setTag(sensorSettings.getNewTag());


                int sensor_boPosition = sensorSettings.getOpenSpace().getPositionId();
                int orientationTransormationOfX = sensorSettings.getOpenSpace().getOrientationTransformationOfXId();
                int orientationTransormationOfY = sensorSettings.getOpenSpace().getOrientationTransformationOfYId();
                int orientationTransormationOfZ = sensorSettings.getOpenSpace().getOrientationTransformationOfZId();
                boolean sensor_boLocked =  sensorSettings.getOpenSpace().getLocked();
                boolean sensor_boClaimed = sensorSettings.getOpenSpace().isClaimed();

                structure.setDeviceSettings(sensor_boPosition,orientationTransormationOfX,orientationTransormationOfY,orientationTransormationOfZ,sensor_boLocked,sensor_boClaimed,true);

                iAlert3ThresholdRecord thresholdHigh = sensorSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdLow = sensorSettings.getiAlert3ThresholdLowRecord();

                // Argument order is high vibration, low vibration, high temperature, low
                // temperature.
                structure.setThresholds(thresholdHigh.getVibration(),thresholdLow.getVibration(),thresholdHigh.getTemperature(),thresholdLow.getTemperature());

                // The band configuration, smart-trend value and sensitivity all come from the high
                // record. The low record supplies only the vibration and temperature lows. Each
                // start and stop band is unboxed with intValue(), so none of them may be null.
                structure.setBandConfiguration(thresholdHigh.getStartBand1().intValue(),thresholdHigh.getStopBand1().intValue(),thresholdHigh.getBand1ThresholdInIps(),thresholdHigh.getStartBand2().intValue(),thresholdHigh.getStopBand2().intValue(),thresholdHigh.getBand2ThresholdInG());
                structure.setRunMinInG(thresholdHigh.getSmartTrendThresholdInG());
                structure.setRunningThresholdSensitivityPercentage(thresholdHigh.getRuntimeSensitivityThresholdInPercentage());


                //Create and execute a ITTBLECompoundCommand that consists of an ITTiAlert3OHSSystemStructureWriteCommand and an ITTiAlert3SystemStructureWriteCommand

                commands = new ArrayList<>();


                // Added to the list first, so it comes before the system write.
                ITTiAlert3OHSSystemStructureWriteCommand ohsWriteCommand = new ITTiAlert3OHSSystemStructureWriteCommand(ohsStructure);
                // This handler only persists data. It is not posted to the UI thread, does not
                // close the connection or change the step, and does nothing on failure.
                ohsWriteCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                        if (error == null && iAlertResponse != null) {

                            //Update and save iAlert3 system structure
                            ITTiAlert3SystemStructure ittStructure = ohsWriteCommand.getSystemStructure();
                            iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                            ObjectBox.saveiAlert3SystemStructure(structure);

                            dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                            ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                            //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(ohsWriteCommand.getiAlertResponse());
                                ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                            }
                        }
                    }
                });
                // When both writes succeed, each structure is saved twice: once here and once by
                // the system write's handler.
                commands.add(ohsWriteCommand);


                systemWriteCommand = new ITTiAlert3SystemStructureWriteCommand(structure);
                // Marks the shared callback complete when the system write, the last command in
                // the list, reports Completed.
                ITTBLECommand.ITTBLECommandStatusUpdate statusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus status) {
                        if (status == ITTBLECommand.ITTBLECommandStatus.Completed) {
                            callback.setComplete(true);
                        }
                    }
                };
                // In the compound flow this handler, not the callback, closes the connection and
                // moves the step. The callback gets no completion handler of its own in this
                // branch.
                ITTBLECommand.ITTBLECommandCompletionHandler handler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = systemWriteCommand.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(systemWriteCommand.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // This branch clears steps starting from 110 rather than 109.
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(110, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(110, 113);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                };
                // The one-second sync delay is set on the system write only, not on the OHS write.
                systemWriteCommand.setSyncDelayInSeconds(1L);
                systemWriteCommand.setCommandStatusHandler(statusUpdate);
                systemWriteCommand.setCommandCompletionHandler(handler);


                commands.add(systemWriteCommand);



                // The compound command receives the list in order: OHS write, then system write.
                ITTBLECompoundCommand  compoundCommand = ITTBLECompoundCommand.compoundCommandWithCommands(commands);

                // The callback receives the compound command's status and completion, while the
                // two inner commands keep their own handlers.
                compoundCommand.setCommandStatusHandler(callback);
                compoundCommand.setCommandCompletionHandler(callback);

                applicationHelper.executeCommand(compoundCommand, packet);

            }



        }

        else if (stepNumber == 1110) {
            // The 1110 baseline write sets only setStartNewBaseline. The tag and device settings
            // are not written.
            if (sensorSettings.isSetFromBaseline()) {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);
                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                structure.setStartNewBaseline(true);

                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(structure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                applicationHelper.closeCurrentConnection();
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // Same flow as step 111 with the numbers scaled by ten. It
                                    // advances to 1120 on success and to 1130 on failure.
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1090, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1090, 1130);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);

            } else {

                // Same threshold write as step 111, but without setTag and setDeviceSettings.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);

                ITTiAlert3OHSMutableSystemStructure ohsStructure = ITTiAlert3OHSMutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                /* Set OHS settings first */

                //Oil Level Threshold settings
                iAlert3OHSThresholdRecord alarmHigh = sensorSettings.getiAlert3OHSAlarmHighThresholdRecord();
                iAlert3OHSThresholdRecord warningHigh = sensorSettings.getiAlert3OHSWarningHighThresholdRecord();
                iAlert3OHSThresholdRecord warningLow = sensorSettings.getiAlert3OHSWarningLowThresholdRecord();
                iAlert3OHSThresholdRecord alarmLow= sensorSettings.getiAlert3OHSAlarmLowThresholdRecord();
                ohsStructure.setOilLevelThresholds(alarmLow.getOilLevelThreshold(),warningLow.getOilLevelThreshold(),alarmHigh.getOilLevelThreshold(),warningHigh.getOilLevelThreshold());

                //Relative Humidity Threshold settings
                ohsStructure.setRHThresholds(alarmHigh.getRHThreshold(),warningHigh.getRHThreshold());

                //Oil Dielectric threshold settings
                ohsStructure.setOilDielectricThresholds(alarmHigh.getOilDielectricThreshold(),warningHigh.getOilDielectricThreshold());

                // Oil Temperature threshold settings
                ohsStructure.setOilTemperatureThresholds(alarmHigh.getOilTemperatureThreshold(),warningHigh.getOilTemperatureThreshold());


                /* Set the rest (normal) sensor settings */

                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                // Both threshold records must be non-null. The band values are unboxed exactly as
                // in the step 111 branch.
                iAlert3ThresholdRecord thresholdHigh = sensorSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdLow = sensorSettings.getiAlert3ThresholdLowRecord();

                structure.setThresholds(thresholdHigh.getVibration(),thresholdLow.getVibration(),thresholdHigh.getTemperature(),thresholdLow.getTemperature());

                structure.setBandConfiguration(thresholdHigh.getStartBand1().intValue(),thresholdHigh.getStopBand1().intValue(),thresholdHigh.getBand1ThresholdInIps(),thresholdHigh.getStartBand2().intValue(),thresholdHigh.getStopBand2().intValue(),thresholdHigh.getBand2ThresholdInG());
                structure.setRunMinInG(thresholdHigh.getSmartTrendThresholdInG());
                structure.setRunningThresholdSensitivityPercentage(thresholdHigh.getRuntimeSensitivityThresholdInPercentage());


                //Create and execute a ITTBLECompoundCommand that consists of an ITTiAlert3OHSSystemStructureWriteCommand and an ITTiAlert3SystemStructureWriteCommand

                commands = new ArrayList<>();


                // OHS write comes first, and its handler only persists, as in the step 111 branch.
                ITTiAlert3OHSSystemStructureWriteCommand ohsWriteCommand = new ITTiAlert3OHSSystemStructureWriteCommand(ohsStructure);
                ohsWriteCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                        if (error == null && iAlertResponse != null) {

                            //Update and save iAlert3 system structure
                            ITTiAlert3SystemStructure ittStructure = ohsWriteCommand.getSystemStructure();
                            iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                            ObjectBox.saveiAlert3SystemStructure(structure);

                            dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                            ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                            //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(ohsWriteCommand.getiAlertResponse());
                                ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                            }
                        }
                    }
                });
                commands.add(ohsWriteCommand);


                // Assigned once in this branch, keeping it capturable by the handlers below.
                systemWriteCommand = new ITTiAlert3SystemStructureWriteCommand(structure);
                ITTBLECommand.ITTBLECommandStatusUpdate statusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus status) {
                        if (status == ITTBLECommand.ITTBLECommandStatus.Completed) {
                            callback.setComplete(true);
                        }
                    }
                };
                ITTBLECommand.ITTBLECommandCompletionHandler handler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();

                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = systemWriteCommand.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(systemWriteCommand.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // Clears from 1100, matching the 110 used by the step 111
                                    // threshold branch.
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1100, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1100, 1130);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                    }
                };
                // One-second sync delay on the system write only.
                systemWriteCommand.setSyncDelayInSeconds(1L);
                systemWriteCommand.setCommandStatusHandler(statusUpdate);
                systemWriteCommand.setCommandCompletionHandler(handler);


                commands.add(systemWriteCommand);



                ITTBLECompoundCommand  compoundCommand = ITTBLECompoundCommand.compoundCommandWithCommands(commands);

                compoundCommand.setCommandStatusHandler(callback);
                compoundCommand.setCommandCompletionHandler(callback);

                applicationHelper.executeCommand(compoundCommand, packet);

            }

        }
        // Reached right after a command is queued, or with nothing sent for other step numbers, so
        // true means neither success nor that a write happened.
        return true;
    }


}
