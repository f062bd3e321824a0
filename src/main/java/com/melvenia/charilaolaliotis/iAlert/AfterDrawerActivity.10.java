package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DownloadMultipleFFTsHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RequestShortFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3MultipleFFTsDialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;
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

public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate,
        DashboardFragment.DashListener,
        TrendsFragment.TrendsListener, DiagnosticsScreenHelper.DiagnosticsFragmentDelegate,
        DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener,
        GattCallback.BluetoothGattStatusUpdate, ConnectFragment.OnFragmentInteractionListener, SCallBacks {


    public boolean multipleFFTs;
    public ConnectionDialog connectionDialog;
    private Handler mHandler;
    public BluetoothLeService mService;
    private ApplicationHelper applicationHelper;
    public String fftIAlert;
    private static DBHelper mydbhelper;
    private AlertDialog FFTrequested;

    /**
     * Set around disconnects the user started, so that a disconnect status is not shown as a
     * failure.
     */
    public Boolean didRequestFFT;


    //region FFT

    public enum FFTAction {
        requestNewFFT, downloadNewFFT, downloadAlarmFFT
    }

    /**
     * Offers to run the action on every listed sensor or on the first sensor only. deviceList must
     * be non-empty, because its first entry names the single-sensor option.
     */
    private void showMultipleFFTsDialog(final FFTAction fftAction, final ArrayList<ITTPeripheral> deviceList, final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.multiple_ffts_dialog, null);
        final AlertDialog alert =
                new AlertDialog.Builder(context)
                        .setView(layout)
                        .setCancelable(true)
                        .show();
        final TextView mPeripheralList = alert.findViewById(R.id.multiple_ffts_dialog_sensor_item);
        final StringBuffer strBufferList = new StringBuffer();
        final String sensorItem = getString(R.string.diagnostics_screen_multiple_ffts_dialog_sensor_item);
        int peripheralIndex = 0;
        String list = "";
        // Entries are numbered from 1, each as "n) tag item" followed by the asset's original name
        // on the next line.
        for (ITTPeripheral peripheral : deviceList) {
            peripheralIndex += 1;
            strBufferList.append(peripheralIndex).append(") ").append(peripheral.getTag())
                    .append(" ").append(sensorItem).append("\n")
                    .append(peripheral.getAsset().getOriginalName()).append("\n");
            list += peripheralIndex + ") " + peripheral.getTag()
                    + " " + sensorItem + "\n" + peripheral.getAsset().getOriginalName() + "\n";
        }
        mPeripheralList.setText(list);

        TextView mAllSensors = alert.findViewById(R.id.multiple_ffts_dialog_all_sensors);
        mAllSensors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                // Clears the helper's state from any earlier run before a new batch starts.
                DownloadMultipleFFTsHelper.getInstance().reset();
                if (fftAction == FFTAction.requestNewFFT) {
                    requestMultipleFFTs(deviceList, context);
                }
                if (fftAction == FFTAction.downloadAlarmFFT) {
                    downloadMultipleAlarmFFTs(deviceList, context);
                }
            }
        });

        TextView mOnlySensor = alert.findViewById(R.id.multiple_ffts_dialog_only_sensor);
        StringBuffer strBufferSensor = new StringBuffer();
        strBufferSensor.append(getString(R.string.diagnostics_screen_multiple_ffts_dialog_only_sensor))
                .append(" ").append(deviceList.get(0).getTag().trim());
        mOnlySensor.setText(strBufferSensor);
        mOnlySensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                // The single-sensor path runs the ordinary one-device request and does not use the
                // batch helper.
                if (fftAction == FFTAction.requestNewFFT) {
                    requestFFT(context);
                }
                if (fftAction == FFTAction.downloadAlarmFFT) {
                    downloadAlarmFFTandTWF(context);
                }
            }
        });
    }

    /**
     * Sets up a batch. The remaining list is the same list the first pass works on, and the
     * completed and skipped lists start empty.
     */
    private void requestMultipleFFTs(ArrayList<ITTPeripheral> deviceList, final Context context) {
        multipleFFTs = true;

        final boolean isLongFFT = UnitsManager.FFTLength.longLength == UnitsManager.getFftLength();

        if (!isLongFFT) {
            connectionDialog = new ConnectionDialog(context, false);
            //Creating Lists (Remaining, Completed, Skipped)
            ArrayList<ITTPeripheral> completedPeripherals = new ArrayList<>();
            ArrayList<ITTPeripheral> skippedPeripherals = new ArrayList<>();
            DownloadMultipleFFTsHelper.getInstance().setRemainingPeripherals(deviceList);
            DownloadMultipleFFTsHelper.getInstance().setCompletedPeripherals(completedPeripherals);
            DownloadMultipleFFTsHelper.getInstance().setSkippedPeripherals(skippedPeripherals);
            requestMultipleShortFFTs(deviceList, completedPeripherals, skippedPeripherals, context);
        }
    }

    /**
     * Handles one device per call, always the head of remainingPeripherals, then calls itself for
     * the next one once that device's FFT is saved.
     */
    private void requestMultipleShortFFTs(final ArrayList<ITTPeripheral> remainingPeripherals,
                                          final ArrayList<ITTPeripheral> completedPeripherals,
                                          final ArrayList<ITTPeripheral> skippedPeripherals,
                                          final Context context) {
        // The caller must pass a non-empty list; the head is always the device being processed and
        // stays in the list until its FFT has been saved.
        final ITTPeripheral currentPeripheral = remainingPeripherals.get(0);
        final String assetName = currentPeripheral.getItemTitle();
        final LEPacket packet = currentPeripheral.getPacket();
        final String deviceName = currentPeripheral.getTag();
        final String assetID = currentPeripheral.getAssetID();
        final ITTPeripheral.SensorType sensorType = currentPeripheral.getSensorType();

        // Position of this device in the whole run, counting from 1. For example, with 2
        // completed, 1 skipped and 3 remaining, the sub-header reads "(4/6)".
        int currentIndex = completedPeripherals.size() + skippedPeripherals.size() + 1;
        int totalSize = remainingPeripherals.size() + completedPeripherals.size() + skippedPeripherals.size();

        connectionDialog.setmShowsProgress(false);
        connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.requesting_fft));
        connectionDialog.setmSubHeaderDesc(deviceName + " (" + currentIndex + "/" + totalSize + ")");
        connectionDialog.setStepTwoDesc(context.getResources().getString(R.string.dialog_waiting_response));
        connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
        connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Cancel: older sensors are disconnected through the service, while iAlert3 and
                // OHS sensors close the connection held by the application helper.
                if((sensorType != ITTPeripheral.SensorType.iAlert3) && (sensorType != ITTPeripheral.SensorType.iAlert3OHS)){
                    // Clearing fftIAlert keeps a cancelled request from being taken as a requested
                    // FFT.
                    fftIAlert = null;
                    // The flag is true while disconnect() runs, so the ACTION_GATT_DISCONNECTED
                    // branch below does not offer skip/retry for a disconnect the user chose.
                    didRequestFFT = true;
                    mService.disconnect();
                    didRequestFFT = false;
                }else{
                    applicationHelper.closeCurrentConnection();
                }
                connectionDialog.dismissNow();
            }
        });

        /****************************************************************************/
        /* Connecting to device and requesting fft
        /****************************************************************************/
        stopScan();

        // iAlert3 and OHS sensors go through a compound BLE command; all other sensor types use
        // the BLE service's short FFT request.
        if((sensorType == ITTPeripheral.SensorType.iAlert3) || (sensorType == ITTPeripheral.SensorType.iAlert3OHS)) {
            //region iAlert3

            iAlert3MultipleFFTsDialogStatusUpdate statusUpdate = new iAlert3MultipleFFTsDialogStatusUpdate(this, connectionDialog, new iAlert3MultipleFFTsDialogStatusUpdate.showSkipOrRetryDialogDelegate() {
                @Override
                public void showMessage(boolean mMultipleFFTs, ITTBLECommand.ITTBLECommandStatus status, ITTBLECommandExecutor.ITTBLECommandErrorStatus errorStatus, String message) {
                    showSkipOrRetryDialog(FFTAction.requestNewFFT, context, true, message);
                }
            });

            final ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand;

            List<ITTBLECommand> compoundCommandList = new ArrayList<>();
            // 1
            ITTiAlert3AdvertisingPacketInterface iTTiAlert3AdvertisingPacketInterface = (ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket();
            ITTiAlert3MutableSystemStructure updatedSystemStructure = ITTiAlert3MutableSystemStructure.recordWithPacket(iTTiAlert3AdvertisingPacketInterface);
            // Writing the system structure with this flag makes the sensor take the FFT+TWF. The
            // manual FFT command added second then reads it back, so the write must stay first in
            // the list.
            updatedSystemStructure.setDoManualVibrationFFTTWF(true);//Requesting FFT+TWF
            systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(updatedSystemStructure);
            systemStructureWriteCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object errorStatus, Object iAlertResponse) {

                    // Of the failures reported here, only a disconnect brings up the skip/retry
                    // dialog.
                    if (errorStatus != null && iAlertResponse == null) {
                        if (errorStatus instanceof ITTBLECommand.ITTBLECommandStatus && ((ITTBLECommand.ITTBLECommandStatus) errorStatus).ordinal() == ITTBLECommand.ITTBLECommandStatus.Disconnected.ordinal()) {
                            showSkipOrRetryDialog(FFTAction.requestNewFFT, context, true, getString(R.string.iAlert_disconnected));
                        }
                    } else if (errorStatus == null && iAlertResponse instanceof ITTiAlert3SystemStructure) {
                        // The dialog and the stored sensor data are updated only on the UI thread.
                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.downloading_data));
                                connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
                                connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
                                connectionDialog.show();
                                // The write has succeeded, so progress moves straight to the
                                // download step.
                                connectionDialog.setmCurrentStep(4);
                                statusUpdate.setNewFFT(true);
                                ITTiAlert3SystemStructure responseStructure = (ITTiAlert3SystemStructure) iAlertResponse;
                                iAlert3SystemStructure iAlert3SystemStructure = new iAlert3SystemStructure(responseStructure);

                                // The new system structure is stored in ObjectBox and its
                                // open-space value is recorded against the asset name.
                                ObjectBox.saveiAlert3SystemStructure(iAlert3SystemStructure);
                                mydbhelper.addOpenSpace(assetName, iAlert3SystemStructure.getSensorOpenSpace());

                                ((ITTiAlert3Sensor) currentPeripheral).setSystemStructure(iAlert3SystemStructure);

                                if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                    // The OHS structure is taken from the write command after it
                                    // has completed, not from the response object.
                                    iAlert3OHSSystemStructure responseOHSStructure = new iAlert3OHSSystemStructure(systemStructureWriteCommand.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(responseOHSStructure);
                                    ((ITTiAlert3OilHealthSensor)currentPeripheral).setOhsSystemStructure(responseOHSStructure);
                                }
                            }
                        });

                    }
                }
            });
            compoundCommandList.add(systemStructureWriteCommand);

            // 2
            final ITTiAlert3GetManualFFTCommand fftCommand = new ITTiAlert3GetManualFFTCommand();
            ITTBLECommand.ITTBLECommandStatusUpdate fftCommandStatusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                @Override
                public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus ittleCommandStatus) {
                    // Handle ITTLECommand status changes
                    if (ittleCommandStatus == ITTBLECommand.ITTBLECommandStatus.Sending) {
                        statusUpdate.onITTBLECommandStatusChanged(ittleCommandStatus);
                        connectionDialog.setmShowsProgress(true);
                    }
                }
            };
            ITTBLECommand.ITTBLECommandCompletionHandler fftCommandCompletionHandler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object errorStatus, final Object iAlertResponse) {
                    // On failure nothing is saved and the list does not advance.
                    if (errorStatus == null && iAlertResponse != null) {
                        // Success
                        applicationHelper.closeCurrentConnection();

                        // The next device is started only from inside this delayed runnable, so
                        // each device in a multi-device run begins at least 1500 ms after the
                        // previous connection was closed.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ITTiAlert3FFTTWFRecord ittFFTRecord = fftCommand.getiAlertResponse();
                                final iAlert3FFTTWFRecord record = new iAlert3FFTTWFRecord(ittFFTRecord);
                                record.setAssetID(assetID);

                                record.setAlarm(false);
                                ObjectBox.saveiAlert3FFTRecord(record);

                                // Removing index 0 relies on the head of the remaining list still
                                // being currentPeripheral, which holds because each pass always
                                // takes get(0) and only this success path advances the list.
                                DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().remove(0);
                                DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals().add(currentPeripheral);

                                // One record holds both the FFT and the TWF, so the same object
                                // goes into both result lists.
                                DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(record);
                                DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(record);

                                ITTPeripheral activeSensor = ScanScreenHelper.getActivePeripheral();
                                if (!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty()) {

                                    // Reference comparison: only the device currently shown on
                                    // screen gets its single-FFT chart refreshed.
                                    if (currentPeripheral == activeSensor) {
                                        refreshFFTScreen(false, record, record, false);
                                    } else {
                                        record.setAlarm(false);
                                    }

                                    // Continue with the next remaining peripheral
                                    connectionDialog.resetForMultipleFFTs(FFTAction.downloadNewFFT);
                                    // Recurses on the shared helper lists, so the next device's
                                    // counter and total come from the updated remaining, completed
                                    // and skipped sizes.
                                    requestMultipleShortFFTs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals()
                                            , DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                } else {

                                    if (currentPeripheral == activeSensor) {
                                        refreshFFTScreen(false, record, record, false);
                                    } else {
                                        record.setAlarm(false);
                                    }

                                    // Last device done: the progress dialog closes and the charts
                                    // are refreshed for the whole batch.
                                    connectionDialog.dismiss();
                                    // refresh UI Charts
                                    refreshFFTScreenForMultipleFFTs(false);
                                }
                            }
                        }, 1500);
                    }
                }
            };
            fftCommand.setCommandStatusHandler(fftCommandStatusUpdate);
            fftCommand.setCommandCompletionHandler(fftCommandCompletionHandler);
            compoundCommandList.add(fftCommand);

            // Combine into one command
            // Define compound command
            ITTBLECompoundCommand compoundCommand = ITTBLECompoundCommand.compoundCommandWithCommands(compoundCommandList);
            compoundCommand.setCommandStatusHandler(statusUpdate);
            compoundCommand.setCommandCompletionHandler(statusUpdate);
            compoundCommand.setCommandProgressHandler(connectionDialog);

            // Execute command
            applicationHelper.executeCommand(compoundCommand, packet);

            //endregion iAlert3
        }else {
            //region Other sensors
            mService.requestShortFFTForPeripheral(currentPeripheral, new RequestShortFFTCallback(new GattCallback.BluetoothGattStatusUpdate() {
                @Override
                public void setMessage(String Message, Boolean didFail) {
                    connectionDialog.setStatusDescription(Message);
                }

                @Override
                public void onStatusChanged(final String status) {
                    AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // These strings must exactly match the action names reported by the
                            // GATT callback, or no step change happens.
                            if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                                connectionDialog.setmCurrentStep(2);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                                connectionDialog.setmCurrentStep(3);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_READY")) {
                                connectionDialog.setmCurrentStep(3);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                                connectionDialog.setmCurrentStep(3);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                                // Acted on only while the dialog is visible, so a late status
                                // after the dialog has closed shows nothing.
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.setmCurrentStep(5);
                                    showSkipOrRetryDialog(FFTAction.requestNewFFT, context, true, getString(R.string.iAlert_connected));
                                }

                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                                if (!didRequestFFT) {
                                    showSkipOrRetryDialog(FFTAction.requestNewFFT, context, true, getString(R.string.iAlert_disconnected));
                                }
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {
                                showSkipOrRetryDialog(FFTAction.requestNewFFT, context, true, getString(R.string.out_of_range_error));
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT")) {
                                showSkipOrRetryDialog(FFTAction.requestNewFFT, context, true, getString(R.string.bt_time_out_error));
                            }
                        }
                    });

                }
            }) {
                @Override
                public void completionHandler(Object obj) {

                    // A null result is ignored and leaves didRequestFFT unchanged.
                    if (obj == null)
                        return;

                    // True means the sensor accepted the FFT request; the current device is then
                    // recorded in fftIAlert. Both outcomes end the connection.
                    didRequestFFT = (Boolean) obj;

                    AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
            //endregion
        }
    }

    private void showFFTRequestDoneMessage(Context context) {
        // Kept in a field so that a later download can dismiss this message.
        FFTrequested =
                new AlertDialog.Builder(context)
                        .setTitle(R.string.advanced_tools)
                        .setMessage(R.string.fft_request_done_msg)
                        .show();
    }

    private void downloadMultipleFFTs(Context context, boolean newFFT) {
        // The "request done" message is closed before the download starts.
        if (FFTrequested != null) {
            FFTrequested.dismiss();
        }

        // For a new FFT the connection dialog already in use is kept; otherwise a fresh one is
        // created.
        if (!newFFT)
            connectionDialog = new ConnectionDialog(context, true);

        final boolean isLongFFT = UnitsManager.FFTLength.longLength == UnitsManager.getFftLength();

        if (!isLongFFT) {
            downloadMultipleShortFFTs(context, newFFT);
        }
    }

    //endregion FFT

}
