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
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3SensorUpdateCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

/**
 * A registration wizard step. The hosting activity and the listener drive navigation, and
 * `stepNumber` decides which sensor fields this fragment writes.
 */
public class RegistrationStepFragment extends Fragment implements
        RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener,
        ScanScreenHelper.ScanScreenAPIsDelegate {

    /**
     * Selects the write flow in `sendSetiAlert3SensorSettingsCommand`. The values 111, 1110, 11100
     * and 111000 each lead to a success step and a failure step. The completion callbacks read
     * this field again when they run, so it must not be changed while a write is in flight if the
     * wizard is meant to advance.
     */
    public int stepNumber;

    /**
     * Used to post completion work onto the UI thread and to prune the step lists. It must be set
     * before any write completes.
     */
    public SensorRegistrationActivity myActivity;
    /**
     * When null, a finished write still saves its result, but the wizard does not move to the next
     * step.
     */
    public OnFragmentInteractionListener mListener;

    private ApplicationHelper applicationHelper;
    private LEPacket packet;
    private DBHelper dbHelper;
    private ITTPeripheral.SensorType sensorType;
    private String deviceName;
    private ITTPeripheral peripheral;

    /**
     * Writes the given settings to the connected iAlert3 sensor. The fields written depend on the
     * current step; on completion the connection is closed and the next step is shown.
     */
    public boolean sendSetiAlert3SensorSettingsCommand(final SensorRegistrationCommands.SensorSettings pairingSettings) {
        // Only some branches assign this, each from `pairingSettings` just before
        // `setDeviceSettings` reads it.
        SensorOpenSpace sensorOpenSpace;
        // Only scanning is skipped when this is null. Every branch below calls `applicationHelper`
        // without a check.
        if (applicationHelper != null)
            applicationHelper.stopScan();
        // Full registration. The tag and open-space settings are written together with a baseline
        // start, the existing settings, or new thresholds, depending on the pairing settings.
        if (stepNumber == 111) {
            // Sensor types are compared by enum ordinal. OHS sensors are handed to their own
            // method, and none of the branches below runs for them.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) sendSetiAlert3OHSSensorSettingsCommand(pairingSettings);
            else if(pairingSettings.isSetFromBaseline()) {
                // The callback receives status and completion events from the command, then passes
                // completion on to the handler set below.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                // Starts from the structure built from the last advertising packet, so fields not
                // set below keep the values taken from it. The cast needs `packet` to be non-null
                // and to hold an iAlert3 advertising packet.
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                // This branch differs from the "use existing" branch only by this flag. It also
                // writes no thresholds.
                mutableStructure.setStartNewBaseline(true);
                mutableStructure.setTag(pairingSettings.getNewTag());
                sensorOpenSpace = pairingSettings.getOpenSpace();
                mutableStructure.setDeviceSettings(
                        sensorOpenSpace.getPositionId(),
                        sensorOpenSpace.getOrientationTransformationOfXId(),
                        sensorOpenSpace.getOrientationTransformationOfYId(),
                        sensorOpenSpace.getOrientationTransformationOfZId(),
                        sensorOpenSpace.getLocked(),
                        sensorOpenSpace.isClaimed(),
                        true
                );
                // The command keeps `mutableStructure` as it stands here, so every setter must run
                // before this line.
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                // This must be set on the callback before the command runs, or a fast completion
                // would have no handler to forward to.
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        // The completion may arrive off the main thread. Saving, peripheral
                        // updates and fragment navigation are done on the UI thread.
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The connection is closed first on every outcome, before the
                                // result is checked.
                                applicationHelper.closeCurrentConnection();
                                // A write only counts as successful when there is no error and
                                // there is response data. Anything else goes to the failure step.
                                if ((error == null) && (data != null)) {
                                    // What gets stored is the structure the sensor returned, not
                                    // `mutableStructure`, so local state follows the device.
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    // `peripheral` must be an iAlert3 sensor, or the cast below
                                    // throws after the save has already happened.
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    // `stepNumber` is checked again because it may have changed
                                    // since the write started. The step lists and navigation are
                                    // only touched if this step is still current.
                                    if (mListener != null && stepNumber == 111) {
                                        // The lists are pruned before navigating. The first
                                        // argument is 109 in the baseline and existing-settings
                                        // paths and 110 in the threshold path.
                                        myActivity.removeFromLists(109, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    // Failure leads to step 113 instead of 112. Nothing is saved.
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                // The callback is registered both as status handler and as completion handler. It
                // forwards completion to the handler set above.
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                // The write runs asynchronously. This method returns before the result is known.
                applicationHelper.executeCommand(command, packet);
            } else if (pairingSettings.isUseExisting()) {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                mutableStructure.setTag(pairingSettings.getNewTag());
                sensorOpenSpace = pairingSettings.getOpenSpace();
                mutableStructure.setDeviceSettings(
                        sensorOpenSpace.getPositionId(),
                        sensorOpenSpace.getOrientationTransformationOfXId(),
                        sensorOpenSpace.getOrientationTransformationOfYId(),
                        sensorOpenSpace.getOrientationTransformationOfZId(),
                        sensorOpenSpace.getLocked(),
                        sensorOpenSpace.isClaimed(),
                        true
                );
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(109, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(109, 113);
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
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                mutableStructure.setTag(pairingSettings.getNewTag());
                sensorOpenSpace = pairingSettings.getOpenSpace();
                mutableStructure.setDeviceSettings(
                        sensorOpenSpace.getPositionId(),
                        sensorOpenSpace.getOrientationTransformationOfXId(),
                        sensorOpenSpace.getOrientationTransformationOfYId(),
                        sensorOpenSpace.getOrientationTransformationOfZId(),
                        sensorOpenSpace.getLocked(),
                        sensorOpenSpace.isClaimed(),
                        true
                );
                // Both records must be non-null. The low record supplies only the low vibration
                // and temperature limits, and every other value comes from the high record.
                iAlert3ThresholdRecord thresholdRecordHigh = pairingSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdRecordLow = pairingSettings.getiAlert3ThresholdLowRecord();
                // Arguments are high vibration, low vibration, high temperature, low temperature,
                // in that order.
                mutableStructure.setThresholds(
                        thresholdRecordHigh.getVibration(),
                        thresholdRecordLow.getVibration(),
                        thresholdRecordHigh.getTemperature(),
                        thresholdRecordLow.getTemperature()
                );
                // The band start and stop values are boxed, so a null one throws when unboxed
                // here.
                mutableStructure.setBandConfiguration(
                        thresholdRecordHigh.getStartBand1().intValue(),
                        thresholdRecordHigh.getStopBand1().intValue(),
                        thresholdRecordHigh.getBand1ThresholdInIps(),
                        thresholdRecordHigh.getStartBand2().intValue(),
                        thresholdRecordHigh.getStopBand2().intValue(),
                        thresholdRecordHigh.getBand2ThresholdInG()
                );
                mutableStructure.setRunMinInG(thresholdRecordHigh.getSmartTrendThresholdInG());
                mutableStructure.setRunningThresholdSensitivityPercentage(thresholdRecordHigh.getRuntimeSensitivityThresholdInPercentage());
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 111) {
                                        // The threshold path prunes from 110 instead of 109.
                                        myActivity.removeFromLists(110, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(110, 113);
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
            }
        } else if (stepNumber == 1110) {
            // As in step 111, OHS sensors are handed off before anything is written.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) sendSetiAlert3OHSSensorSettingsCommand(pairingSettings);
            else if(pairingSettings.isSetFromBaseline()) {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                // Only the baseline flag changes. Everything else is written back as it came from
                // the packet.
                mutableStructure.setStartNewBaseline(true);
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 1110) {
                                        // This flow prunes from 1090 in the baseline path and from
                                        // 1100 in the threshold path.
                                        myActivity.removeFromLists(1090, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 1110) {
                                        myActivity.removeFromLists(1090, 1130);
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
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                iAlert3ThresholdRecord thresholdRecordHigh = pairingSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdRecordLow = pairingSettings.getiAlert3ThresholdLowRecord();
                mutableStructure.setThresholds(
                        thresholdRecordHigh.getVibration(), thresholdRecordLow.getVibration(),
                        thresholdRecordHigh.getTemperature(), thresholdRecordLow.getTemperature()
                );
                mutableStructure.setBandConfiguration(
                        thresholdRecordHigh.getStartBand1().intValue(), thresholdRecordHigh.getStopBand1().intValue(),
                        thresholdRecordHigh.getBand1ThresholdInIps(), thresholdRecordHigh.getStartBand2().intValue(),
                        thresholdRecordHigh.getStopBand2().intValue(), thresholdRecordHigh.getBand2ThresholdInG()
                );
                mutableStructure.setRunMinInG(thresholdRecordHigh.getSmartTrendThresholdInG());
                mutableStructure.setRunningThresholdSensitivityPercentage(thresholdRecordHigh.getRuntimeSensitivityThresholdInPercentage());
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 1110) {
                                        myActivity.removeFromLists(1100, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 1110) {
                                        myActivity.removeFromLists(1100, 1130);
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
            }
        } else if (stepNumber == 11100) {
            final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                    getActivity(),
                    this
            );
            ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            sensorOpenSpace = pairingSettings.getOpenSpace();
            mutableStructure.setDeviceSettings(
                    sensorOpenSpace.getPositionId(),
                    sensorOpenSpace.getOrientationTransformationOfXId(),
                    sensorOpenSpace.getOrientationTransformationOfYId(),
                    sensorOpenSpace.getOrientationTransformationOfZId(),
                    sensorOpenSpace.getLocked(),
                    sensorOpenSpace.isClaimed(),
                    true
            );
            final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
            callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object data) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applicationHelper.closeCurrentConnection();
                            if ((error == null) && (data != null)) {
                                ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                // For OHS sensors the OHS structure returned by the same command
                                // is stored and attached as well. `peripheral` must then be an oil
                                // health sensor.
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    iAlert3OHSSystemStructure retrievedOHSSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(retrievedOHSSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(retrievedOHSSystemStructure);
                                }
                                if (mListener != null && stepNumber == 11100) {
                                    // This flow always prunes from 5200, whichever step led here.
                                    myActivity.removeFromLists(5200, 11200);
                                    mListener.onFragmentInteraction(11200);
                                }
                            } else {
                                if (mListener != null && stepNumber == 11100) {
                                    myActivity.removeFromLists(5200, 11300);
                                    mListener.onFragmentInteraction(11300);
                                }
                            }
                        }
                    });
                }
            });
            command.setCommandStatusHandler(callback);
            command.setCommandCompletionHandler(callback);
            applicationHelper.executeCommand(command, packet);
        } else if (stepNumber == 111000) {
            final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                    getActivity(),
                    this
            );
            // Only the tag is changed. Device settings and thresholds are written back as they
            // came from the packet.
            ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            mutableStructure.setTag(pairingSettings.getNewTag());
            final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
            callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object data) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applicationHelper.closeCurrentConnection();
                            if ((error == null) && (data != null)) {
                                ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    iAlert3OHSSystemStructure retrievedOHSSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(retrievedOHSSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(retrievedOHSSystemStructure);
                                }
                                if (mListener != null && stepNumber == 111000) {
                                    // the step shown before this one is the last registered step
                                    int lastIndex = myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1).intValue();
                                    myActivity.removeFromLists(lastIndex, 112000);
                                    mListener.onFragmentInteraction(112000);
                                }
                            } else {
                                if (mListener != null  && stepNumber == 111000) {
                                    // If `registrationSteps` is empty, this throws before the
                                    // wizard moves on.
                                    int lastIndex = myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1).intValue();
                                    myActivity.removeFromLists(lastIndex, 113000);
                                    mListener.onFragmentInteraction(113000);
                                }
                            }
                        }
                    });
                }
            });
            command.setCommandStatusHandler(callback);
            command.setCommandCompletionHandler(callback);
            applicationHelper.executeCommand(command, packet);
        }
        // Always true, also when `stepNumber` matches no flow and nothing was sent. The write
        // result only shows up through the completion handlers.
        return true;
    }
}
