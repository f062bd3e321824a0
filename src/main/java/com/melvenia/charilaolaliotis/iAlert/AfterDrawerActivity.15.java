package com.melvenia.charilaolaliotis.iAlert;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BaselineCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RuntimeResetCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.SleepCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3OTAFirmwareUpdateDialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OTAFirmwareUpdateCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.List;

/**
 * Activity that sends commands to the peripheral returned by
 * ScanScreenHelper.getActivePeripheral() and implements the listener interfaces of the fragments
 * and helpers it hosts.
 */
public class AfterDrawerActivity extends AppCompatActivity
        implements
        ITTAWSMqttConnectionStatusDelegate,
        DashboardFragment.DashListener,
        TrendsFragment.TrendsListener,
        DiagnosticsScreenHelper.DiagnosticsFragmentDelegate,
        DiagnosticsScreenHelper.FFTActivityDelegate,
        FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        LocationDetailsFragment.OnFragmentInteractionListener,
        GattCallback.BluetoothGattStatusUpdate,
        ConnectFragment.OnFragmentInteractionListener,
        SCallBacks
{

    /**
     * Every command method except the OTA update replaces this dialog. The button listeners read
     * the field when clicked, not the dialog they were created with.
     */
    public ConnectionDialog connectionDialog;
    public BluetoothLeService mService;
    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static DBHelper mydbhelper;

    private ApplicationHelper applicationHelper;


    /**
     * Starts an OTA firmware update on the active peripheral. The peripheral must be an
     * ITTiAlert3Sensor, or the cast below throws ClassCastException. When isIAlert is true, the
     * scan fragment is inserted after a successful update and after the user acknowledges a
     * failure. boolVar is passed to the command unchanged.
     */
    public void sendOTAFirmwareUpdateCommand(boolean boolVar , boolean isIAlert){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        // Despite its name, this flag is true when the sensor is in bootloader mode. It chooses
        // the advertising packet here and the execute or resume path further down.
        boolean isIAlert3 = ((ITTiAlert3Sensor) peripheral).isInBootloaderMode();
        final String deviceName = peripheral.getItemTitle();

        // In bootloader mode the sensor advertises with a separate packet
        final LEPacket packet;
        if (!isIAlert3){
            packet = peripheral.getPacket();
        }
        else {
            packet = ((ITTiAlert3Sensor)peripheral).getBootloaderAdvertisingPacket();
        }
        final String tiledID = peripheral.getTag();


        // This is a local dialog that shadows the field, so the connectionDialog field is left
        // untouched by an OTA update.
        final ConnectionDialog connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, true);


        connectionDialog.setmHeaderDesc(getResources().getString(R.string.requesting_firmware_update));

         connectionDialog.setStepTwoDesc(App.context.getResources().getString(R.string.dialog_waiting_response));

        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.setStepThreeDesc(App.context.getResources().getString(R.string.dialog_sending_command));

        connectionDialog.setStepFourDesc(getResources().getString(R.string.updating_firmware));


        // Back and outside touches cannot close the dialog, so only the error paths and the
        // completion handler dismiss it.
        connectionDialog.setCancelable(false);
        connectionDialog.setCanceledOnTouchOutside(false);


        stopScan();

        // The status update object is built before the command so the completion handler can be
        // attached to it below.
        iAlert3OTAFirmwareUpdateDialogStatusUpdate statusUpdate = new iAlert3OTAFirmwareUpdateDialogStatusUpdate(AfterDrawerActivity.this, connectionDialog,isIAlert3);
        ITTiAlert3OTAFirmwareUpdateCommand otaFirmwareUpdateCommand = null;

        // The dialog is only shown once the command has been built. If construction throws, the
        // command stays null, the connection is closed and nothing is executed.
        try {

            otaFirmwareUpdateCommand  = new ITTiAlert3OTAFirmwareUpdateCommand (AfterDrawerActivity.this, packet.getIttlePacket(),isIAlert3,boolVar);
            otaFirmwareUpdateCommand.setRestartFailedOTA(true);
            connectionDialog.show();

        } catch (Exception e) {
            applicationHelper.closeCurrentConnection();
            connectionDialog.dismiss();
            e.printStackTrace();
            showMessage(e.getMessage());
        }

        // Handler chain: the command reports to statusUpdate, and statusUpdate forwards completion
        // to the handler set here.
        if(otaFirmwareUpdateCommand != null) {


            final ITTiAlert3OTAFirmwareUpdateCommand finalCommand = otaFirmwareUpdateCommand;
            statusUpdate.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, final Object result) {
                    // The progress dialog is dismissed on every completion, including the case
                    // where both error and result are null or both are non-null. In those two
                    // cases nothing else happens.
                    connectionDialog.dismiss();
                    if(error == null && result != null){
                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Persists the structure the command read back, records its open
                                // space under the device name and updates the in-memory
                                // peripheral, so later screens see the post-update values.
                                ITTiAlert3SystemStructure ittSystemStructure = finalCommand.getSystemStructure();
                                iAlert3SystemStructure localSystemStructure = new iAlert3SystemStructure(ittSystemStructure);

                                ObjectBox.saveiAlert3SystemStructure(localSystemStructure);

                                mydbhelper.addOpenSpace(deviceName, localSystemStructure.getSensorOpenSpace());
                                final ITTiAlert3Sensor updatedPeripheral = (ITTiAlert3Sensor) peripheral;
                                updatedPeripheral.setSystemStructure(localSystemStructure);
                                // The OHS structure is stored only for iAlert3OHS sensors, and
                                // only when the command returned one.
                                if (peripheral.getSensorType() == ITTPeripheral.SensorType.iAlert3OHS && finalCommand.getOHSSystemStructure() != null) {
                                    iAlert3OHSSystemStructure ittOHSSystemStructure = new iAlert3OHSSystemStructure(finalCommand.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(ittOHSSystemStructure);

                                    ((ITTiAlert3OilHealthSensor) updatedPeripheral).setOhsSystemStructure(ittOHSSystemStructure);
                                }

                                if (isIAlert){
                                    insertScanFragmentAfterOTAFirmwareUpdate();
                                }

                            }
                        });
                    }
                    else if (error != null && result == null){
                        // If the error list contains ConnectionNotAllowedWhileOHSIsInFillMode,
                        // scanning is restarted and no failure dialog is shown.
                        if (error instanceof List){
                            List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors = (List) error;
                            if (errors.contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode)){
                                applicationHelper.startScan();
                                return;
                            }
                        }

                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message;
                                // This is an identity comparison, so only that exact status object
                                // gets the pairing-failed text. Any other error, including a List,
                                // gets the generic text.
                                if(error == ITTBLECommand.ITTBLECommandStatus.FirmwareUpdateFailedToPair){
                                    message = getResources().getString(R.string.updating_firmware_pairing_failed);
                                }else{
                                    message = getResources().getString(R.string.updating_firmware_failed);
                                }

                                // The raw error is appended on a new line after the localized
                                // message.
                                AlertDialog alertDialog = new AlertDialog.Builder(AfterDrawerActivity.this)
                                        .setMessage(message + "\n" + error)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (isIAlert){
                                                    insertScanFragmentAfterOTAFirmwareUpdate();
                                                }
                                            }
                                        })
                                        .create();

                                // The user must press OK, which is also where navigation back to
                                // the scan fragment happens.
                                alertDialog.setCancelable(false);
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
                            }
                        });

                    }
                }
            });

            otaFirmwareUpdateCommand.setCommandStatusHandler(statusUpdate);
            otaFirmwareUpdateCommand.setCommandCompletionHandler(statusUpdate);
            // The same dialog that shows the steps also receives progress updates.
            otaFirmwareUpdateCommand.setCommandProgressHandler(connectionDialog);

            // A sensor in bootloader mode resumes an OTA by device name. Otherwise the command is
            // executed against the normal advertising packet.
            if (!isIAlert3){
                applicationHelper.executeCommand(otaFirmwareUpdateCommand,packet);
            }
            else {

                applicationHelper.resumeOTACommand(otaFirmwareUpdateCommand, deviceName, packet);
            }

        }
    }



    /**
     * Sends the sleep command to the active peripheral through mService. Cancelling disconnects
     * the service and dismisses the dialog.
     */
    public void sendSleepcommand(){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        String deviceName = peripheral.getItemTitle();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setmHeaderDesc(getResources().getString(R.string.send_sleep_command));
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                mService.disconnect();
                connectionDialog.dismiss();
            }
        });

        stopScan();


        mService.sendSleepcommand(deviceName, new SleepCallback(new DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog)) {

            @Override
            public void completionHandler(Object didRequestObject) {

                // A null result returns early and skips the disconnect below.
                if (didRequestObject == null) {
                    return;
                }

                // Any non-null result must be a Boolean, or this cast throws.
                final Boolean didRequest = (Boolean) didRequestObject;
                AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (didRequest)
                        {
                        }
                        else
                        {
                        }
                    }
                });

                // This disconnect runs on the callback thread, right after the UI runnable is
                // posted, whatever the result was.
                mService.disconnect();
            }

        });

    }


    /**
     * Plain iAlert3 sensors start a new baseline by writing a system structure. Every other type,
     * including iAlert3OHS, goes through mService.sendBaselineCommand.
     */
    public void sendBaselineCommand(){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();
        final ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        final LEPacket packet = peripheral.getPacket();
        String deviceName = peripheral.getItemTitle();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        connectionDialog.setmHeaderDesc(getResources().getString(R.string.send_set_baseline));
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Cancelling closes the connection through applicationHelper for both iAlert3
                // types and through mService for everything else.
                if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                    applicationHelper.closeCurrentConnection();
                }
                else {
                    mService.disconnect();
                }
                connectionDialog.dismiss();
            }
        });

        stopScan();

        if (sensorType != ITTPeripheral.SensorType.iAlert3) {
            mService.sendBaselineCommand(deviceName, new BaselineCallback(new DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog)) {

                @Override
                public void completionHandler(Object didRequestObject) {

                    if (didRequestObject == null) {
                        return;
                    }

                    final Boolean didRequest = (Boolean) didRequestObject;
                    AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (didRequest) {
                            } else {
                            }
                        }
                    });

                    mService.disconnect();
                }
            });
        }
        else {
            // The write structure starts from the values in the latest advertising packet, with
            // only the baseline flag set on top. The packet must implement
            // ITTiAlert3AdvertisingPacketInterface.
            ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            commandStructure.setStartNewBaseline(true);

            ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

            executeIAlert3DoCommand(systemStructureWriteCommand);
        }
    }

    /**
     * Resets run and alarm time. Unlike the baseline command, both iAlert3 and iAlert3OHS take the
     * system-structure write path here, and only other types use mService.
     */
    public void sendRuntimeResetCommand(){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        final ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        final LEPacket packet = peripheral.getPacket();
        String deviceName = peripheral.getItemTitle();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        connectionDialog.setmHeaderDesc(getResources().getString(R.string.send_reset_runtime));
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                    applicationHelper.closeCurrentConnection();
                }
                else {
                    mService.disconnect();
                }
                connectionDialog.dismiss();
            }
        });

        stopScan();

        // A null result returns before the disconnect, and a non-null result must be a Boolean.
        if (sensorType != ITTPeripheral.SensorType.iAlert3 && sensorType != ITTPeripheral.SensorType.iAlert3OHS) {
            mService.sendRuntimeResetCommand(deviceName, new RuntimeResetCallback(new DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog)) {
                @Override
                public void completionHandler(Object didRequestObject) {

                    if (didRequestObject == null) {
                        return;
                    }

                    final Boolean didRequest = (Boolean) didRequestObject;
                    AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (didRequest) {
                            } else {
                            }
                        }
                    });

                    mService.disconnect();
                }
            });
        }
        else {
            // This is built from the advertised structure, so only the reset flag differs from the
            // sensor's current settings.
            ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            commandStructure.setResetRunAndAlarmTime(true);

            ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

            executeIAlert3DoCommand(systemStructureWriteCommand);
        }
    }


    /**
     * Writes the smart trend flag, enabling it when boolVar is true and disabling it otherwise.
     * This is only valid for iAlert3 sensors, because the packet is cast to
     * ITTiAlert3AdvertisingPacketInterface.
     */
    public void sendEnableSmartTrendCommand(boolean boolVar){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        LEPacket packet = peripheral.getPacket();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        String commandString;

        if (boolVar) {
            commandString = getResources().getString(R.string.enable_smart_trend);
        }
        else {
            commandString = getResources().getString(R.string.disable_smart_trend);
        }

        connectionDialog.setmHeaderDesc(commandString);
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        // iAlert3-only commands always cancel through applicationHelper.closeCurrentConnection().
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
        commandStructure.setEnableSmartTrend(boolVar);

        ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

        executeIAlert3DoCommand(systemStructureWriteCommand);
    }


    /**
     * Starts oil fill mode when boolVar is true and stops it when false. While fill mode is
     * active, the OTA path treats ConnectionNotAllowedWhileOHSIsInFillMode by restarting the scan.
     */
    public void sendStartOilFillModeCommand(boolean boolVar){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        LEPacket packet = peripheral.getPacket();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        String commandString;

        if (boolVar) {
            commandString = getResources().getString(R.string.start_oil_fill_mode);
        }
        else {
            commandString = getResources().getString(R.string.stop_oil_fill_mode);
        }

        connectionDialog.setmHeaderDesc(commandString);
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
        commandStructure.setStartFillMode(boolVar);

        ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

        executeIAlert3DoCommand(systemStructureWriteCommand);
    }


    /**
     * Selects high-resolution run speed calculation when true and the low band when false.
     */
    public void sendSetRunSpeedCalculationToHighCommand(boolean boolVar){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        LEPacket packet = peripheral.getPacket();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        String commandString;

        if (boolVar) {
            commandString = getResources().getString(R.string.runspeed_to_high_band);
        }
        else {
            commandString = getResources().getString(R.string.runspeed_to_low_band);
        }

        connectionDialog.setmHeaderDesc(commandString);
        connectionDialog.setmSubHeaderDesc(tiledID);
        // Only this command sets a fourth step text, for the data download shown after the write.
        connectionDialog.setStepFourDesc(getResources().getString(R.string.downloading_data));
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
        commandStructure.setSetHighResolutionRunSpeedCalculation(boolVar);

        ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

        executeIAlert3DoCommand(systemStructureWriteCommand);
    }


    /**
     * Enables flux when boolVar is true and disables it when false.
     */
    public void sendEnableFluxCommand(boolean boolVar){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        LEPacket packet = peripheral.getPacket();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        String commandString;

        if (boolVar) {
            commandString = getResources().getString(R.string.enable_flux);
        }
        else {
            commandString = getResources().getString(R.string.disable_flux);
        }

        connectionDialog.setmHeaderDesc(commandString);
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
        commandStructure.setEnableFlux(boolVar);

        ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

        executeIAlert3DoCommand(systemStructureWriteCommand);
    }


    /**
     * Clears all alarms and the alarm FFT counter in one structure write. The flag is always true,
     * so this method has no disable variant.
     */
    public void sendClearAllAlarmsCommand(){
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        LEPacket packet = peripheral.getPacket();
        String tiledID = peripheral.getTag();

        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, false);
        connectionDialog.setDoCommand(true);
        String commandString;

        commandString = getResources().getString(R.string.clear_all_alarms);

        connectionDialog.setmHeaderDesc(commandString);
        connectionDialog.setmSubHeaderDesc(tiledID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        // Because the structure is copied from the advertising packet, the other settings are
        // written back with their advertised values.
        ITTiAlert3MutableSystemStructure commandStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
        commandStructure.setClearAllAlarmsAndAlarmFFTCounter(true);

        ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(commandStructure);

        executeIAlert3DoCommand(systemStructureWriteCommand);
    }


}
