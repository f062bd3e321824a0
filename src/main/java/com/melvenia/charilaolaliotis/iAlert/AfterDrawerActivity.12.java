package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DownloadMultipleFFTsHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.AlarmFFTTWFDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.AlarmFFTTWFDownloadCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3MultipleAlarmFFTsDialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetAlarmFFTsCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the listener and delegate interfaces listed above, so the hosted fragments, helpers,
 * MQTT connection and GATT callbacks all report back to this activity.
 */
public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate, DashboardFragment.DashListener, TrendsFragment.TrendsListener, DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate, ConnectFragment.OnFragmentInteractionListener, SCallBacks

{
   public BluetoothLeService mService;
    private MqttConnection mqtt;
    private Handler mHandler;
    public ConnectionDialog connectionDialog;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static DBHelper mydbhelper;
    private ApplicationHelper applicationHelper;


    /**
     * Downloads alarm FFT and TWF data from the first peripheral in remainingPeripherals, then
     * calls itself for the next one until the queue is empty. remainingPeripherals must not be
     * empty, because get(0) throws on an empty list. Progress is kept in the
     * DownloadMultipleFFTsHelper singleton lists, and the recursive calls pass those lists back
     * in. The first caller should pass the same lists, because the queue is advanced on the
     * helper's list, not on the parameter.
     */
    private void downloadMultipleAlarmFFTsAndTWFs(final ArrayList<ITTPeripheral> remainingPeripherals, final ArrayList<ITTPeripheral> completedPeripherals, final ArrayList<ITTPeripheral> skippedPeripherals, final Context context)
    {
        // Read once per call. The completion code compares the peripheral to it by reference to
        // decide whether to refresh the visible FFT screen or only flag the record.
        final ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
        ITTPeripheral peripheral = remainingPeripherals.get(0);
        final String deviceName = peripheral.getItemTitle();
        final LEPacket packet = peripheral.getPacket();
        final String assetID = peripheral.getAssetID();

        String deviceTag = peripheral.getTag();

        final ITTPeripheral.SensorType sensorType =  peripheral.getSensorType();

        // The position shown is one-based and counts skipped peripherals as done. For example, 2
        // completed, 1 skipped and 3 remaining give "(4/6)".
        int index = (completedPeripherals.size() + skippedPeripherals.size() + 1 );
        int total = remainingPeripherals.size() + completedPeripherals.size() + skippedPeripherals.size();

        connectionDialog.setmHeaderDesc(context.getResources().getString(com.norreria.iAlert.R.string.downloading_data));
        connectionDialog.setmSubHeaderDesc(deviceTag + " (" + index + "/" + total + ")");
        connectionDialog.setStepFourDesc(context.getResources().getString(com.norreria.iAlert.R.string.downloading_data));
        connectionDialog.show();

        // Cancel closes the link the same way it was opened: iAlert3 and iAlert3 OHS sensors
        // through applicationHelper, all other sensors through the BLE service.
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Comparing ordinals here gives the same result as comparing the enum constants.
                if ( sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
                {
                    applicationHelper.closeCurrentConnection();
                }
                else
                {
                    mService.disconnect();
                }

                connectionDialog.dismiss();
            }
        });


        // Scanning is stopped before either download path connects.
        stopScan();
        if ( sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
        {
            // Failures reported through this object open the skip-or-retry dialog for the alarm
            // FFT download with the given message. The status and error values are ignored.
            final iAlert3MultipleAlarmFFTsDialogStatusUpdate iAlert3MultipleAlarmFFTsDialogStatusUpdateObject = new iAlert3MultipleAlarmFFTsDialogStatusUpdate(context, connectionDialog, new iAlert3MultipleAlarmFFTsDialogStatusUpdate.showSkipOrRetryDialogDelegate() {
                @Override
                public void showMessage(boolean showSkipRetry, ITTBLECommand.ITTBLECommandStatus commandStatus,
                                        ITTBLECommandExecutor.ITTBLECommandErrorStatus errorStatus, String message) {
                    AfterDrawerActivity.this.showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, message);
                }
            });

            // The start timestamp is looked up by device name, not by asset ID or tag.
            final ITTiAlert3GetAlarmFFTsCommand command = new ITTiAlert3GetAlarmFFTsCommand();
            command.setFromiAlertTimestamp(ObjectBox.getLastAlarmFFTTimeStamp(deviceName));

            // This handler sits on the status-update object, which is registered as the command's
            // completion handler below. It must be set before executeCommand runs.
            iAlert3MultipleAlarmFFTsDialogStatusUpdateObject.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object result) {
                    // The connection is closed first, on success and failure alike. On an error or
                    // a null result nothing below runs, so this peripheral stays at the head of
                    // the remaining list and the queue does not advance from here.
                    applicationHelper.closeCurrentConnection();
                    if (error == null && result != null) {
                        // Process the response after 1.5 seconds
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing happens only in the delayed run and reads the response
                                // kept on the command.
                                List<iAlert3FFTTWFRecord> fftrecords = iAlert3FFTTWFRecord.generateFFTRecords(command.getiAlertResponse());

                                // Every record is flagged as an alarm and tagged with this
                                // peripheral's asset ID before it is saved.
                                for(iAlert3FFTTWFRecord record:fftrecords)
                                {
                                    record.setAlarm(true);
                                    record.setAssetID(assetID);
                                    ObjectBox.saveiAlert3AlarmFFTRecord(record);
                                }
                                // This count of parsed records feeds the summary text. It shadows
                                // the outer total used for the progress text.
                                int total = fftrecords.size();

                                String resultDesc = context.getString(com.norreria.iAlert.R.string.number_of_alarm_ffts, total);
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                builder1.setMessage(resultDesc);
                                builder1.setPositiveButton(com.norreria.iAlert.R.string.register_cloud_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });

                                // The summary dialog does not block. The next peripheral's
                                // download starts while it is still on screen.
                                builder1.show();

                                // The queue must be advanced before the recursive call below,
                                // which always takes element 0. Otherwise the same peripheral
                                // would be downloaded again.
                                DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().remove(0);
                                DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals().add(peripheral);

                                // The system structure is saved even when no records came back, so
                                // the stored structure and open space follow every successful
                                // download.
                                ITTiAlert3SystemStructure ittsystemStructure = command.getSystemStructure();
                                iAlert3SystemStructure systemStructure = new iAlert3SystemStructure(ittsystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(systemStructure);

                                mydbhelper.addOpenSpace(deviceName, systemStructure.getSensorOpenSpace());

                                ((ITTiAlert3Sensor)peripheral).setSystemStructure(systemStructure);

                                // Only OHS sensors also carry an OHS system structure. The casts
                                // here and above require iAlert3 peripherals to be
                                // ITTiAlert3Sensor instances and OHS ones to be
                                // ITTiAlert3OilHealthSensor instances.
                                if ( sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
                                {
                                    iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(ohsSystemStructure);
                                }

                                if(fftrecords.size() > 0)
                                {
                                    // An iAlert3 record holds both FFT and TWF data, so the same
                                    // list goes into both maps.
                                    DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().put(deviceName, fftrecords);

                                    DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().put(deviceName, fftrecords);


                                    // Each record is either shown, for the active peripheral, or
                                    // flagged. Only the last record is appended to the flat FFT
                                    // and TWF lists, so each completed peripheral adds exactly one
                                    // entry there. When the peripheral is active, the screen ends
                                    // on the last record.
                                    for(int i=0;i<fftrecords.size();i++)
                                    {
                                        iAlert3FFTTWFRecord fftRecord = fftrecords.get(i);
                                        // This is the same object as fftRecord; the record is
                                        // passed as both the FFT and the TWF.
                                        iAlert3FFTTWFRecord twfRecord = fftrecords.get(i);

                                        // The next peripheral starts only after the last record,
                                        // so all of this peripheral's records are handled first.
                                        if(i == fftrecords.size() - 1)
                                        {
                                            DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(fftRecord);
                                            DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(twfRecord);

                                            if(!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty())
                                            {
                                                if ( peripheral == activePeripheral)
                                                    refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                else
                                                    fftRecord.setAlarm(true);
                                                // The same dialog instance is reused for every
                                                // peripheral, so it is reset before recursing.
                                                connectionDialog.resetForMultipleFFTs(FFTAction.downloadAlarmFFT);
                                                downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                            }
                                            else
                                            {
                                                if ( peripheral == activePeripheral)
                                                    refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                else
                                                    fftRecord.setAlarm(true);
                                                // After the last peripheral, the progress dialog
                                                // closes and the screen is refreshed with everything
                                                // collected.
                                                connectionDialog.dismiss();
                                                refreshFFTScreenForMultipleFFTs(true);
                                            }
                                        }
                                        else
                                        {
                                            if ( peripheral == activePeripheral)
                                                refreshFFTScreen(true, fftRecord, twfRecord, false);
                                            else
                                                fftRecord.setAlarm(true);
                                        }
                                    }
                                }
                                else
                                {
                                    // With no records, null placeholders keep one entry per
                                    // completed peripheral in the flat lists, so those lists stay
                                    // index-aligned with the order of completion. The maps also
                                    // get a null value for this device.
                                    DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().put(deviceName, null);

                                    DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().put(deviceName, null);

                                    DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(null);
                                    DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(null);

                                    if(!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty())
                                    {
                                        connectionDialog.resetForMultipleFFTs(FFTAction.downloadAlarmFFT);
                                        downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                    }
                                    else
                                    {

                                        connectionDialog.dismiss();
                                        refreshFFTScreenForMultipleFFTs(true);
                                    }
                                }

                            }
                        }, 1500);

                    }
                }
            });

            command.setCommandStatusHandler(iAlert3MultipleAlarmFFTsDialogStatusUpdateObject);
            command.setCommandCompletionHandler(iAlert3MultipleAlarmFFTsDialogStatusUpdateObject);
            command.setCommandProgressHandler(connectionDialog);

            applicationHelper.executeCommand(command, packet);
        }
        else
        {
            // The revision read from the packet picks the transfer: below 4 (e.g. 3) uses the
            // original callback, and 4 and above use the "12" variant.
            if (packet.getHardwareSoftwareRevision() < 4) {
                mService.downloadAlarmFFTTWFs(packet, new AlarmFFTTWFDownloadCallback(new GattCallback.BluetoothGattStatusUpdate() {
                    @Override
                    public void setMessage(String message, Boolean b) {
                        connectionDialog.setStatusDescription(message);
                    }

                    @Override
                    public void onStatusChanged(final String status) {
                        // Status updates touch the dialog, so they are moved to the UI thread
                        // whatever thread reports them.
                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Dialog steps follow the GATT stages: connected is 2, services
                                // discovered is 3, sending command is 4 and disconnected is 5.
                                if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                                    connectionDialog.setmCurrentStep(2);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                                    connectionDialog.setmCurrentStep(3);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {
                                    // Nothing to update for VRMS
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                                    connectionDialog.setmCurrentStep(4);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                                    // A disconnect advances the dialog only while it is showing,
                                    // so a disconnect after cancel or completion leaves it alone.
                                    if (connectionDialog.isShowing()) {
                                        connectionDialog.setmCurrentStep(5);
                                    }
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                                    if (connectionDialog.isShowing()) {
                                        connectionDialog.setmCurrentStep(5);
                                        showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, getString(com.norreria.iAlert.R.string.iAlert_connected));
                                    }
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {
                                    // Out of range asks to skip or retry even when the dialog is
                                    // hidden; a time-out does so only while it is showing.
                                    showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, getString(com.norreria.iAlert.R.string.out_of_range_error));
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT") && connectionDialog.isShowing()) {
                                    showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, getString(com.norreria.iAlert.R.string.bt_time_out_error));
                                }
                            }
                        });
                    }
                }, connectionDialog) {
                    @Override
                    public void completionHandler(Object result)
                    {
                        final HashMap returnData = (HashMap) result;
                        // The link is dropped as soon as the result arrives, before the UI work,
                        // whether or not data came back.
                        mService.disconnect();

                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // A null result ends here without advancing the queue.
                                if (returnData != null)
                                {
                                    // The map must carry ArrayLists under "fft" and "twf", because
                                    // both are iterated without a null check.
                                    final ArrayList<FFTRecord> fftRecords = (ArrayList<FFTRecord>) returnData.get("fft");
                                    final ArrayList<TWFRecord> twfRecords = (ArrayList<TWFRecord>) returnData.get("twf");

                                    for (FFTRecord record: fftRecords) {
                                        record.setAssetID(assetID);
                                        mydbhelper.insertAlarmFFT(record, deviceName);
                                        // Each record is stored locally and then uploaded under
                                        // the alarm FFT topic prefix. TWFs go to the TWF prefix.
                                        mqtt.mqttUpload(record, null, "ialert/fft_alarm/",deviceName, AfterDrawerActivity.this);
                                    }

                                    for (TWFRecord value : twfRecords) {
                                        mydbhelper.insertTWF(value, deviceName);
                                        mqtt.mqttUpload(null,value,"ialert/twf/",deviceName,AfterDrawerActivity.this);
                                    }

                                    // This path reports the count sent under "new_alarm_ffts", not
                                    // the size of the FFT list.
                                    Integer newAlarmFFTs = (Integer) returnData.get("new_alarm_ffts");

                                    String resultDesc = context.getString(com.norreria.iAlert.R.string.number_of_alarm_ffts, newAlarmFFTs);
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                    builder1.setMessage(resultDesc);
                                    builder1.setPositiveButton(com.norreria.iAlert.R.string.register_cloud_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder1.show();

                                    DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().remove(0);
                                    DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals().add(peripheral);

                                    //If we have at least one alarm FFT to generate
                                    if(fftRecords.size() > 0 && twfRecords.size() > 0)
                                    {
                                        // Both lists must be non-empty to count as data. FFTs
                                        // without TWFs take the null-placeholder branch.
                                        DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().put(deviceName, fftRecords);

                                        DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().put(deviceName, twfRecords);


                                        // The FFT and TWF lists are paired by index, so the TWF
                                        // list must be at least as long as the FFT list.
                                        for(int i=0;i<fftRecords.size();i++)
                                        {
                                            FFTRecord fftRecord = fftRecords.get(i);
                                            TWFRecord twfRecord = twfRecords.get(i);

                                            if(i == fftRecords.size() - 1)
                                            {

                                                DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(fftRecord);
                                                DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(twfRecord);

                                                if(!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty())
                                                {
                                                    if ( peripheral == activePeripheral)
                                                        refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                    else
                                                        fftRecord.setAlarm(true);
                                                    connectionDialog.resetForMultipleFFTs(FFTAction.downloadAlarmFFT);
                                                    downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                                }
                                                else
                                                {
                                                    if ( peripheral == activePeripheral)
                                                        refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                    else
                                                        fftRecord.setAlarm(true);
                                                    connectionDialog.dismiss();
                                                    refreshFFTScreenForMultipleFFTs(true);
                                                }
                                            }
                                            else
                                            {
                                                if ( peripheral == activePeripheral)
                                                    refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                else
                                                    fftRecord.setAlarm(true);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().put(deviceName, null);

                                        DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().put(deviceName, null);

                                        DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(null);
                                        DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(null);

                                        if(!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty())
                                        {
                                            connectionDialog.resetForMultipleFFTs(FFTAction.downloadAlarmFFT);
                                            downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                        }
                                        else
                                        {

                                            connectionDialog.dismiss();
                                            refreshFFTScreenForMultipleFFTs(true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                // For revision 4 and above. The status mapping matches the older path; the
                // completion step also runs getAllValidAlarmFFTs and handles the "alarm_fft" pair.
                mService.downloadAlarmFFTTWFs12(packet, new AlarmFFTTWFDownloadCallback12(new GattCallback.BluetoothGattStatusUpdate() {
                    @Override
                    public void setMessage(String message, Boolean b) {
                        connectionDialog.setStatusDescription(message);
                    }

                    @Override
                    public void onStatusChanged(final String status) {
                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                                    connectionDialog.setmCurrentStep(2);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                                    connectionDialog.setmCurrentStep(3);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {
                                    // Nothing to update for VRMS
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                                    connectionDialog.setmCurrentStep(4);
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                                    if (connectionDialog.isShowing()) {
                                        connectionDialog.setmCurrentStep(5);
                                    }
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                                    if (connectionDialog.isShowing()) {
                                        connectionDialog.setmCurrentStep(5);
                                        showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, getString(com.norreria.iAlert.R.string.iAlert_connected));
                                    }
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {
                                    showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, getString(com.norreria.iAlert.R.string.out_of_range_error));
                                } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT") && connectionDialog.isShowing()) {
                                    showSkipOrRetryDialog(FFTAction.downloadAlarmFFT, context, true, getString(com.norreria.iAlert.R.string.bt_time_out_error));
                                }
                            }
                        });
                    }
                }, connectionDialog)
                {
                    @Override
                    public void completionHandler(Object result)
                    {
                        final HashMap returnData = (HashMap) result;
                        // As in the older path, the link is dropped before the result is handled
                        // on the UI thread.
                        mService.disconnect();

                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (returnData != null)
                                {
                                    final ArrayList<FFTRecord> fftRecords = (ArrayList<FFTRecord>) returnData.get("fft");
                                    final ArrayList<TWFRecord> twfRecords = (ArrayList<TWFRecord>) returnData.get("twf");

                                    // Runs before the lists are stored, uploaded and counted, so
                                    // whatever it does to them carries into all three. The count
                                    // shown below is the list size after this call.
                                    FFTRecord.getAllValidAlarmFFTs(fftRecords, twfRecords);

                                    for (FFTRecord value : fftRecords) {
                                        value.setAssetID(assetID);
                                        mydbhelper.insertAlarmFFT(value, deviceName);
                                        mqtt.mqttUpload(value, null, "ialert/fft_alarm/",deviceName, AfterDrawerActivity.this);
                                    }

                                    for (TWFRecord value : twfRecords) {
                                        mydbhelper.insertTWF(value, deviceName);
                                        mqtt.mqttUpload(null,value,"ialert/twf/",deviceName,AfterDrawerActivity.this);
                                    }

                                    String resultDesc = context.getString(com.norreria.iAlert.R.string.number_of_alarm_ffts, fftRecords.size());
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                                    builder1.setMessage(resultDesc);
                                    builder1.setPositiveButton(com.norreria.iAlert.R.string.register_cloud_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });

                                    builder1.show();

                                    DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().remove(0);
                                    DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals().add(peripheral);


                                    // When present, the separate alarm pair is shown or flagged
                                    // before the per-record loop. For the active peripheral the
                                    // loop's refreshes come after it, so the screen ends on the
                                    // last listed record.
                                    FFTRecord alarmFFTRecord = (FFTRecord) returnData.get("alarm_fft");
                                    TWFRecord alarmTWFRecord = (TWFRecord) returnData.get("alarm_twf");

                                    if (alarmFFTRecord != null) {
                                        if ( peripheral == activePeripheral)
                                            refreshFFTScreen(true, alarmFFTRecord, alarmTWFRecord, false);
                                        else
                                            alarmFFTRecord.setAlarm(true);
                                    }

                                    // Same pairing rule as the older path: both lists must be
                                    // non-empty, and the TWF list must be at least as long as the
                                    // FFT list.
                                    if(fftRecords.size() > 0 && twfRecords.size() > 0)
                                    {
                                        DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().put(deviceName, fftRecords);

                                        DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().put(deviceName, twfRecords);

                                        for(int i=0;i<fftRecords.size();i++)
                                        {
                                            FFTRecord fftRecord = fftRecords.get(i);
                                            TWFRecord twfRecord = twfRecords.get(i);

                                            if(i == fftRecords.size() - 1)
                                            {
                                                DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(fftRecord);
                                                DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(twfRecord);

                                                if(!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty())
                                                {
                                                    if ( peripheral == activePeripheral)
                                                        refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                    else
                                                        fftRecord.setAlarm(true);
                                                    connectionDialog.resetForMultipleFFTs(FFTAction.downloadAlarmFFT);
                                                    downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                                }
                                                else
                                                {
                                                    if ( peripheral == activePeripheral)
                                                        refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                    else
                                                        fftRecord.setAlarm(true);

                                                    connectionDialog.dismiss();
                                                    refreshFFTScreenForMultipleFFTs(true);
                                                }
                                            }
                                            else
                                            {
                                                if ( peripheral == activePeripheral)
                                                    refreshFFTScreen(true, fftRecord, twfRecord, false);
                                                else
                                                    fftRecord.setAlarm(true);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Null placeholders keep the flat lists at one entry per
                                        // completed peripheral, as in the other branches.
                                        DownloadMultipleFFTsHelper.getInstance().getAlarmFftRecords().put(deviceName, null);

                                        DownloadMultipleFFTsHelper.getInstance().getAlarmTwfRecords().put(deviceName, null);

                                        DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(null);
                                        DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(null);

                                        if(!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty())
                                        {
                                            connectionDialog.resetForMultipleFFTs(FFTAction.downloadAlarmFFT);
                                            downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                                        }
                                        else
                                        {

                                            connectionDialog.dismiss();
                                            refreshFFTScreenForMultipleFFTs(true);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }


    /**
     * Tells the shared dialogs which FFT operation is running. This method uses only
     * downloadAlarmFFT, both for skip-or-retry and for resetting the dialog between peripherals.
     */
    public enum FFTAction {
        requestNewFFT,
        downloadNewFFT,
        downloadAlarmFFT
    }
}
