package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RequestLongFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RequestShortFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gauge.models.ImpactingRangeManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3RequestNewFFTDialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECompoundCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetManualFFTCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the drawer screens and serves as their listener. It also drives the FFT flows: requesting
 * a new FFT from the sensor, downloading a stored FFT and downloading the alarm FFT.
 */
public class AfterDrawerActivity extends AppCompatActivity
        implements TrendsFragment.TrendsListener, ConnectFragment.OnFragmentInteractionListener,DiagnosticsScreenHelper.DiagnosticsFragmentDelegate,
        SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener,
        GattCallback.BluetoothGattStatusUpdate, DashboardFragment.DashListener, DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener, ITTAWSMqttConnectionStatusDelegate, SCallBacks {



    //CLASS VARIABLES
    public ConnectionDialog connectionDialog;
    /**
     * Boxed flag. It is set from the long/short request result and cleared on cancel.
     */
    public Boolean didRequestFFT;
    /**
     * Holds the name of the device that accepted an FFT request. It is null after a cancel.
     */
    public String fftIAlert;
    /**
     * Static, so every instance of this activity shares one database helper.
     */
    private static DBHelper mydbhelper;
    private ApplicationHelper applicationHelper;
    private Handler mHandler;
    public BluetoothLeService mService;
    /**
     * Cleared by requestFFT, so a single-sensor request never runs as part of a multi-sensor
     * batch.
     */
    public boolean multipleFFTs;
    /**
     * Tells the multi-sensor dialog which operation to run on the chosen sensors.
     */
    public enum FFTAction {
        requestNewFFT, downloadNewFFT, downloadAlarmFFT
    }

    /**
     * Kept from the last refresh click on the FFT page.
     */
    private Context fftActivityContext;

    /**
     * Score cards are fetched only when the flag is false.
     */
    private void getScoreCardsForSensorAfterNewTrendsHaveBeenObtained(boolean bool, String deviceName, LEPacket packet, VrmsRecord vrmsRecord){
        if (!bool)
            ImpactingRangeManager.getScoreCardsForSensorCallAfterNewTrendsHaveBeenObtained(deviceName, packet, vrmsRecord);
    }

    /**
     * Same guard as above: nothing is fetched when the flag is true.
     */
    private void getScoreCardsForSensor(boolean bool, String deviceName, LEPacket packet, VrmsRecord vrmsRecord){
        if (!bool)
            ImpactingRangeManager.getScoreCardsForSensorCall(deviceName, packet, vrmsRecord);
    }


    ///Interface for the FFT page.
    ///Present the alternatives for requesting new FFT, downloading the alarm FFT or downloading stored FFT.
    public void onFFTActivityRefreshItemClick(Context context, boolean isBluetoothConnected){
        // The context is stored before the options dialog opens, so later steps can reuse the FFT
        // page context.
        fftActivityContext = context;
        showFFTOptions(context, isBluetoothConnected);
    }

    public void showFFTOptions(final Context context, final boolean isBluetoothConnected){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Set the dialog title
        dialogBuilder.setTitle(R.string.fft_options);
        if (isBluetoothConnected){
            // Item order and the switch below must match: 0 requests a new FFT, 1 downloads a
            // stored one, 2 downloads the alarm FFT. Index 3 (cancel) has no case, so it only
            // closes the dialog.
            dialogBuilder.setItems(new CharSequence[]{
                            context.getResources().getString(R.string.request_new_fft),
                            context.getResources().getString(R.string.download_stored_fft),
                            context.getResources().getString(R.string.download_alarm_fft),
                            context.getResources().getString(R.string.cancel_caps)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch(which){
                                case 0:
                                    requestFFT(context);
                                    break;
                                case 1:
                                    downloadFFT(context, false);
                                    break;
                                case 2:
                                    downloadAlarmFFTandTWF(context);
                                    break;
                            }
                        }
                    });
        }else {
            // Without Bluetooth the request option is left out and every index shifts down by one:
            // 0 stored, 1 alarm, 2 cancel. Reordering the strings means changing this switch too.
            dialogBuilder.setItems(new CharSequence[]{
                            context.getResources().getString(R.string.download_stored_fft),
                            context.getResources().getString(R.string.download_alarm_fft),
                            context.getResources().getString(R.string.cancel_caps)},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position
                            // of the selected item
                            switch(which){
                                case 0:
                                    downloadFFT(context, false);
                                    break;
                                case 1:
                                    downloadAlarmFFTandTWF(context);
                                    break;
                            }
                        }
                    });
        }
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();

    }

    //REQUEST NEW FFT FROM SENSOR
    public void onRequestNewFFT(){

        // Entry point for a new FFT. It may branch into a multi-sensor choice before requesting.
        ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();

        if (activePeripheral.isSensorRegistered()){

            AssetTrain assetTrain = activePeripheral.getAssetTrain();
            if (assetTrain != null){

                ArrayList<ITTPeripheral> peripherals = ScanScreenHelper.getAllPeripheralsOfAssetTrain(assetTrain.assetTrainId);
                // Remove first, then insert at index 0, so the active sensor leads the list
                // without appearing twice. The list from the helper is changed in place.
                peripherals.remove(activePeripheral);
                peripherals.add(0, activePeripheral);

                // A size above 1 means the asset train has other sensors, so the user picks from
                // several. With only the active sensor, the single-sensor path runs.
                if (peripherals.size() > 1){
                    showMultipleFFTsDialog(FFTAction.requestNewFFT, peripherals, AfterDrawerActivity.this);
                    return;
                }
            }
        }

        // Reached when the sensor is unregistered, has no asset train, or is the only sensor in
        // its train.
        requestFFT(this);

    }

    /**
     * Single-sensor request. The FFT length setting decides between the long and short flows.
     */
    private void requestFFT(Context context){

        multipleFFTs = false;

        if (UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength)
            requestLongFFT(context);
        else
            requestShortFFT(context);
    }

    /**
     * Long FFT request through the BLE service. The dialog tracks the connection, and the
     * completion result marks whether the sensor accepted it.
     */
    private void requestLongFFT(Context context){

        //SHOW CONNECTION DIALOG
        connectionDialog = new ConnectionDialog(context, true);
        connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.requesting_fft));
        connectionDialog.setmSubHeaderDesc(ScanScreenHelper.getActivePeripheral().getTag());
        connectionDialog.setStepTwoDesc(context.getResources().getString(R.string.dialog_waiting_response));
        connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
        connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.show();

        // Cancelling clears the pending request state before disconnecting, so later status
        // callbacks treat the flow as not requested.
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                fftIAlert = null;
                didRequestFFT = false;
                mService.disconnect();
                connectionDialog.dismissNow();
            }
        });

        // Scanning stops only after the cancel handler is in place, so the dialog can be cancelled
        // during the request.
        stopScan();

        mService.requestLongFFT(getCurrentDevice(), new RequestLongFFTCallback(new GattCallback.BluetoothGattStatusUpdate() {
            @Override
            public void setMessage(final String message, final Boolean alwaysShowAlert) {
                connectionDialog.setStatusDescription(message);
                // Any non-null value shows the alert, including Boolean.FALSE. Only null
                // suppresses it.
                if (alwaysShowAlert != null) {
                    // The alert is posted through the handler, while the status text above is set
                    // directly on the calling thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new androidx.appcompat.app.AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                        }
                    });
                }
            }

            @Override
            public void onStatusChanged(final String status) {
                // Dialog changes are moved onto the UI thread before any status is handled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // While an accepted request is pending, the disconnect issued by the
                        // completion handler must not close the dialog. It only closes when no FFT
                        // was accepted.
                        if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                            if (!didRequestFFT) {
                                connectionDialog.dismiss();
                            }
                        }else if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                            // The long path only advances to step 2. The later steps are not
                            // driven from these statuses.
                            connectionDialog.setmCurrentStep(2);
                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                            // No step change for this state
                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_READY")) {
                            // No step change for this state
                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                            // No step change for this state
                        } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                            // Jumps to the final step and closes, but only if the user has not
                            // already dismissed the dialog.
                            if (connectionDialog.isShowing()) {
                                connectionDialog.setmCurrentStep(5);
                                connectionDialog.dismiss();
                            }
                        }else {
                            // Any status not listed above ends the flow by closing the dialog.
                            connectionDialog.dismiss();
                        }
                    }
                });
            }
        }) {
            @Override
            public void completionHandler(Object object) {

                // A null result returns early and leaves didRequestFFT and fftIAlert as they were.
                if (object == null){
                    //AVOID CRASHING WHEN UNBOXING A NULL RESULT
                    return;
                }

                didRequestFFT = (Boolean) object;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both outcomes drop the connection. Only an accepted request records
                        // which device will hold the FFT.
                        if (didRequestFFT) {
                            mService.disconnect();
                            fftIAlert = getCurrentDevice();
                        } else {
                            mService.disconnect();
                        }
                    }
                });

            }
        });


    }

    /**
     * Peripheral details are copied into finals here. Callbacks that run later then use the sensor
     * that was active when the request began.
     */
    private void requestShortFFT(Context context){

        final ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        final String deviceName = peripheral.getItemTitle();

        final LEPacket packet = peripheral.getPacket();

        final ITTPeripheral.SensorType sensorType = peripheral.getSensorType();

        final String tag = peripheral.getTag();

        final String assetID = peripheral.getAssetID();

        //SHOW CONNECTION DIALOG
        connectionDialog = new ConnectionDialog(context, false);
        connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.requesting_fft));
        connectionDialog.setmSubHeaderDesc(tag);
        connectionDialog.setStepTwoDesc(context.getResources().getString(R.string.dialog_waiting_response));
        connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
        connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.show();

        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // This sensor-type test must stay the same as the one that picks the request path
                // below. Older sensors are cancelled through the BLE service, iAlert3 and OHS
                // sensors through the shared connection helper.
                if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal()
                        && sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                    fftIAlert = null;
                    didRequestFFT = false;
                    mService.disconnect();
                } else {
                    applicationHelper.closeCurrentConnection();
                }
                connectionDialog.dismissNow();
            }
        });

        stopScan();

        // Sensors other than iAlert3 and OHS use the BLE service request. Those two use the
        // command chain built below.
        if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal()
                && sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                mService.requestShortFFT(getCurrentDevice(), new RequestShortFFTCallback(new GattCallback.BluetoothGattStatusUpdate() {
                    @Override
                    public void setMessage(final String message, final Boolean alwaysShowAlert) {
                        connectionDialog.setStatusDescription(message);
                        if (alwaysShowAlert != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new androidx.appcompat.app.AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onStatusChanged(final String status) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                                    connectionDialog.setmCurrentStep(2);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                                    // Unlike the long path, the short path shows discovery, ready
                                    // and sending all as step 3.
                                    connectionDialog.setmCurrentStep(3);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_READY")) {
                                    connectionDialog.setmCurrentStep(3);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                                    connectionDialog.setmCurrentStep(3);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                                    if (connectionDialog.isShowing()) {
                                        connectionDialog.setmCurrentStep(5);
                                        connectionDialog.dismiss();
                                    }
                                }else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                                    if (!didRequestFFT) {
                                        connectionDialog.dismiss();
                                    }
                                } else {
                                    connectionDialog.dismiss();
                                }
                            }
                        });
                    }
                }) {
                    @Override
                    public void completionHandler(Object object) {

                        if (object == null){
                            //AVOID CRASHING WHEN UNBOXING A NULL RESULT
                            return;
                        }

                        // The result is cast to Boolean; any other type fails here.
                        didRequestFFT = (Boolean) object;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // As in the long path, the connection is dropped either way. Only
                                // acceptance records the device.
                                if (didRequestFFT) {
                                    mService.disconnect();
                                    fftIAlert = getCurrentDevice();
                                } else {
                                    mService.disconnect();
                                }
                            }
                        });

                    }
                });
        } else {
                //CREATE COMPOUND REQUEST NEW FFT COMMAND
                final iAlert3RequestNewFFTDialogStatusUpdate dialogStatusUpdate = new iAlert3RequestNewFFTDialogStatusUpdate(this, connectionDialog);
                // Order matters. The structure write sets the manual FFT/TWF flag first, then the
                // second command reads the manual FFT.
                final List<ITTBLECommand> requestNewFFTCommandChain = new ArrayList<>();

                //Set sensor structure flag to perform fft manual twf command
                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                structure.setDoManualVibrationFFTTWF(true);
                //Setup reset flag command
                final ITTiAlert3SystemStructureWriteCommand command1 = new ITTiAlert3SystemStructureWriteCommand(structure);
                //Setup completion handler for command
                command1.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object o, final Object iAlertResponse) {
                        // This branch is entered when there is no error object or a response came
                        // back. Saving only happens when there is no error and the response is a
                        // system structure; any other mix in this branch does nothing.
                        if (o == null || iAlertResponse != null){
                            //Successful
                            if (o == null && iAlertResponse instanceof ITTiAlert3SystemStructure){
                                //get system structure
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ITTiAlert3SystemStructure systemStructure = ((ITTiAlert3SystemStructure) iAlertResponse);

                                        //Save and link system structure
                                        iAlert3SystemStructure structure = new iAlert3SystemStructure(systemStructure);
                                        // The structure is saved and its open space recorded
                                        // before it is linked to the peripheral.
                                        ObjectBox.saveiAlert3SystemStructure(structure);
                                        mydbhelper.addOpenSpace(deviceName, structure.getSensorOpenSpace());
                                        ((ITTiAlert3Sensor) peripheral).setSystemStructure(structure);
                                        // OHS sensors also carry an oil-health structure, taken
                                        // from the same write command.
                                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                                            //Save and link system structure
                                            iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(command1.getOHSSystemStructure());
                                            ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                            ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(ohsSystemStructure);
                                        }


                                        // The same dialog is reused for the download phase and
                                        // moved straight to step 4.
                                        connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.downloading_data));
                                        connectionDialog.setmSubHeaderDesc(tag);
                                        connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
                                        connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
                                        //show connection dialog
                                        connectionDialog.show();
                                        //indicate that the process should begin
                                        connectionDialog.setmCurrentStep(4);
                                        //update new fft dialog
                                        dialogStatusUpdate.setNewFFT(true);
                                    }
                                });
                            }

                        }else if (connectionDialog.isShowing()){
                            //Handle error.
                            connectionDialog.dismiss();
                        }
                    }
                });
                //Add to command chain
                requestNewFFTCommandChain.add(command1);


                //CREATE GET FFT TWF COMMAND
                final ITTiAlert3GetManualFFTCommand command2 = new ITTiAlert3GetManualFFTCommand();
                //Setup status handler for command
                ITTBLECommand.ITTBLECommandStatusUpdate statusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus status) {
                        // Only the Sending status is forwarded. It marks the FFT read as the
                        // active command and turns on the progress display.
                        if (status == ITTBLECommand.ITTBLECommandStatus.Sending){
                            //Mark get fft twf command as active for the dialog status update
                            dialogStatusUpdate.onITTBLECommandStatusChanged(status);
                            //make progress dialog visible
                            connectionDialog.setmShowsProgress(true);
                        }
                    }
                };
                //Setup completion handler for command
                ITTBLECommand.ITTBLECommandCompletionHandler completionHandler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object o, final Object iAlertResponse) {

                        // Success needs both no error object and a response. Other outcomes are
                        // not handled in this handler.
                        if (o == null && iAlertResponse != null){
                            //success
                            applicationHelper.closeCurrentConnection();
                            connectionDialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ITTiAlert3FFTTWFRecord ittRecord = command2.getiAlertResponse();
                                    final iAlert3FFTTWFRecord iAlert3Record = new iAlert3FFTTWFRecord(ittRecord);
                                    // Tags the record with the asset ID captured when the request
                                    // began.
                                    iAlert3Record.setAssetID(assetID);
                                    ObjectBox.saveiAlert3FFTRecord(iAlert3Record);
                                    refreshFFTScreen(false, iAlert3Record, iAlert3Record,true);
                                }
                            });
                        }
                    }
                };
                //Add status and completions handlers for command
                command2.setCommandStatusHandler(statusUpdate);
                command2.setCommandCompletionHandler(completionHandler);
                //Add to command chain
                requestNewFFTCommandChain.add(command2);


                //EXECUTE COMPOUND REQUEST NEW FFT COMMAND CHAIN
                ITTBLECompoundCommand compoundRequestNewFFTCommands = ITTBLECompoundCommand.compoundCommandWithCommands(requestNewFFTCommandChain);
                // The compound command reports status and completion to the dialog updater, and
                // progress straight to the connection dialog.
                compoundRequestNewFFTCommands.setCommandStatusHandler(dialogStatusUpdate);
                compoundRequestNewFFTCommands.setCommandCompletionHandler(dialogStatusUpdate);
                compoundRequestNewFFTCommands.setCommandProgressHandler(connectionDialog);
                // The chain is sent using the packet captured at the start of the request.
                applicationHelper.executeCommand(compoundRequestNewFFTCommands, packet);

        }


    }

    //DOWNLOAD ALARM FFT FROM SENSOR
    public void onRequestDownloadAlarmFFT(){
        // Same multi-sensor check as a new FFT request, but the chosen action is the alarm FFT
        // download.
        ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();

        if (activePeripheral.isSensorRegistered()){
            AssetTrain assetTrain = activePeripheral.getAssetTrain();
            if (assetTrain != null){

                ArrayList<ITTPeripheral> peripherals = ScanScreenHelper.getAllPeripheralsOfAssetTrain(assetTrain.assetTrainId);
                peripherals.remove(activePeripheral);
                peripherals.add(0, activePeripheral);
                // A train with other sensors goes to the picker. Otherwise the alarm FFT is
                // downloaded from the active sensor alone.
                if (peripherals.size() > 1){
                    showMultipleFFTsDialog(FFTAction.downloadAlarmFFT, peripherals, AfterDrawerActivity.this);
                    return;
                }
            }

        }

        downloadAlarmFFTandTWF(this);

    }

}
