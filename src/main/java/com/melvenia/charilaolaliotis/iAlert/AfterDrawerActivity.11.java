package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DownloadMultipleFFTsHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ShortBulkDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import java.util.ArrayList;
import java.util.HashMap;

public class AfterDrawerActivity extends AppCompatActivity implements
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
        SCallBacks {

    //------------------------------------------------------------------------------------------------------------------------------------------
    // VARIABLE DECLARATION START
    //------------------------------------------------------------------------------------------------------------------------------------------

    public enum FFTAction {
        requestNewFFT,
        downloadNewFFT,
        downloadAlarmFFT
    }

    private MqttConnection mqtt;

    /**
     * Static, so every instance of this activity writes through the same database helper.
     */
    private static DBHelper mydbhelper;

    public String fftIAlert;

    public Boolean didRequestFFT;

    public ConnectionDialog connectionDialog;

    public BluetoothLeService mService;

    //------------------------------------------------------------------------------------------------------------------------------------------
    // VARIABLE DECLARATION END
    //------------------------------------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------------------------------------
    // CUSTOM FUNCTIONS START
    //------------------------------------------------------------------------------------------------------------------------------------------

    private void downloadMultipleShortFFTs(final Context context, final boolean newFFT) {

        final ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();

        // Takes the head of the remaining queue, so the list must be non-empty here. An empty list
        // throws before the dialog opens. The same element is removed after a successful download.
        final ITTPeripheral currentPeripheral = DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().get(0);
        final String deviceName = currentPeripheral.getItemTitle();
        final String assetID = currentPeripheral.getAssetID();
        final String tag = currentPeripheral.getTag();

        connectionDialog.setmHeaderDesc(context.getResources().getString(com.norreria.iAlert.R.string.downloading_data));
        // The tag appears as a subheader only when downloading existing data, not for a freshly
        // requested FFT.
        if (!newFFT) {
            connectionDialog.setmSubHeaderDesc(tag);
        }

        connectionDialog.setStepThreeDesc(context.getResources().getString(com.norreria.iAlert.R.string.performing_fft_twf));
        connectionDialog.setStepFourDesc(context.getResources().getString(com.norreria.iAlert.R.string.downloading_data));

        connectionDialog.show();
        // The step is set after showing, and this path starts directly at step 4.
        connectionDialog.setmCurrentStep(4);
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Cancelling clears the pending request state and drops the connection before
                // closing the dialog.
                fftIAlert = null;
                didRequestFFT = false;
                mService.disconnect();
                connectionDialog.dismiss();
            }
        });

        // Scanning is stopped before the download connection is opened.
        stopScan();

        mService.downloadShortFFT(deviceName, new ShortBulkDownloadCallback(new GattCallback.BluetoothGattStatusUpdate() {
            @Override
            public void setMessage(String message, Boolean success) {
                connectionDialog.setStatusDescription(message);
            }

            @Override
            public void onStatusChanged(final String status) {
                // Status updates are applied on the UI thread, since they change dialog views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new FFT pins the dialog at step 4 until the end. The other path walks
                        // the steps 2, 3, 4, 5 as the connection progresses.
                        if (newFFT) {

                            if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                                connectionDialog.setmCurrentStep(4);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                                connectionDialog.setmCurrentStep(4);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {
                                // nothing to update while the RMS value arrives
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                                connectionDialog.setmShowsProgress(true);
                                connectionDialog.setmCurrentStep(4);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                                // Only advanced while the dialog is still up. Cancelling dismisses
                                // it first and then disconnects, which also reports this status.
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.setmCurrentStep(5);
                                }
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.setmCurrentStep(5);
                                    showSkipOrRetryDialog(FFTAction.downloadNewFFT, context, newFFT,
                                            getString(com.norreria.iAlert.R.string.iAlert_connected));
                                }
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {
                                // Unlike the neighbouring cases, this offers skip or retry even
                                // when the dialog is no longer showing.
                                showSkipOrRetryDialog(FFTAction.downloadNewFFT, context, newFFT,
                                        getString(com.norreria.iAlert.R.string.out_of_range_error));
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT")) {
                                if (connectionDialog.isShowing()) {
                                    showSkipOrRetryDialog(FFTAction.downloadNewFFT, context, newFFT,
                                            getString(com.norreria.iAlert.R.string.bt_time_out_error));
                                }
                            }

                        } else {

                            if (status.equals("com.example.bluetooth.le.ACTION_GATT_CONNECTED")) {
                                connectionDialog.setmCurrentStep(2);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")) {
                                connectionDialog.setmCurrentStep(3);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS")) {
                                connectionDialog.setmCurrentStep(5);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND")) {
                                connectionDialog.setmCurrentStep(4);
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                                // Outside a new FFT, disconnect, already-connected, out-of-range
                                // and time-out all just finish and close the dialog, without
                                // offering a retry.
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.setmCurrentStep(5);
                                    connectionDialog.dismiss();
                                }
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_ALREADY_CONNECTED")) {
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.setmCurrentStep(5);
                                    connectionDialog.dismiss();
                                }
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_OUT_OF_RANGE")) {
                                connectionDialog.setmCurrentStep(5);
                                connectionDialog.dismiss();
                            } else if (status.equals("com.example.bluetooth.le.ACTION_GATT_TIME_OUT")) {
                                if (connectionDialog.isShowing()) {
                                    connectionDialog.setmCurrentStep(5);
                                    connectionDialog.dismiss();
                                }
                            }
                        }
                    }
                });
            }
        }, connectionDialog) {
            @Override
            public void completionHandler(final Object returnedData) {

                // The download result is expected as a map holding exactly an "FFT" and a "TWF"
                // entry. Any other shape stores nothing and leaves the peripheral at the head of
                // the queue with the dialog still open.
                final HashMap data = (HashMap) returnedData;
                // The link is dropped as soon as data arrives, whether or not the result turns out
                // usable.
                AfterDrawerActivity.this.mService.disconnect();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly two entries are required, so a partial result is ignored.
                        if (data != null && data.size() == 2) {

                            final FFTRecord fftRecord = (FFTRecord) data.get("FFT");
                            // The asset ID is taken from the peripheral captured at the start, not
                            // from the downloaded record.
                            if (fftRecord != null) fftRecord.setAssetID(assetID);
                            final TWFRecord twfRecord = (TWFRecord) data.get("TWF");

                            mydbhelper.insertShortFFT(fftRecord, deviceName);
                            mydbhelper.insertTWF(twfRecord, deviceName);

                            /**
                             MQTTServer
                             */
                            String pathFFT = "ialert/fft_short/";
                            // Both records are uploaded under the short FFT topic prefix, keyed by
                            // device name.
                            AfterDrawerActivity.this.mqtt.mqttUpload(fftRecord, twfRecord, pathFFT, deviceName, AfterDrawerActivity.this);


                            // The head is removed before the emptiness check below, so the last
                            // peripheral falls through to the final branch. For example, with 3
                            // peripherals queued, the third completion leaves 0 and ends the
                            // batch.
                            DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().remove(0);
                            DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals().add(currentPeripheral);
                            DownloadMultipleFFTsHelper.getInstance().getFftRecords().add(fftRecord);
                            DownloadMultipleFFTsHelper.getInstance().getTwfRecords().add(twfRecord);

                            if (!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty()) {

                                // Reference comparison: only the very peripheral object that was
                                // active when the download began refreshes the FFT screen.
                                if (currentPeripheral == activePeripheral) {
                                    refreshFFTScreen(false, fftRecord, twfRecord, false);
                                } else {
                                    fftRecord.setAlarm(false);
                                }

                                // The dialog is reset before the next request so that peripheral
                                // starts from a clean step state.
                                AfterDrawerActivity.this.connectionDialog.resetForMultipleFFTs(FFTAction.downloadNewFFT);
                                // The updated remaining, completed and skipped lists are passed
                                // on, so each completion triggers the next request.
                                requestMultipleShortFFTs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(),
                                        DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(),
                                        DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(),
                                        context);

                            } else {
                                if (currentPeripheral == activePeripheral) {
                                    refreshFFTScreen(false, fftRecord, twfRecord, false);
                                } else {
                                    fftRecord.setAlarm(false);
                                }
                                // The dialog is closed before the combined results are shown.
                                AfterDrawerActivity.this.connectionDialog.dismiss();
                                refreshFFTScreenForMultipleFFTs(false);
                            }
                        }
                    }
                });
            }
        });
    }

    private void downloadMultipleAlarmFFTs(ArrayList<ITTPeripheral> alarmPeripherals,
                                           final Context context) {

        // Each alarm batch gets a fresh dialog, replacing any earlier one.
        connectionDialog = new ConnectionDialog(context, true);

        // Completed and skipped lists start empty for every new batch.
        final ArrayList<ITTPeripheral> completedPeripherals = new ArrayList<>();
        final ArrayList<ITTPeripheral> skippedPeripherals = new ArrayList<>();

        // The helper is primed before downloading starts, because completion handlers read and
        // update its lists.
        DownloadMultipleFFTsHelper.getInstance().setRemainingPeripherals(alarmPeripherals);
        DownloadMultipleFFTsHelper.getInstance().setCompletedPeripherals(completedPeripherals);
        DownloadMultipleFFTsHelper.getInstance().setSkippedPeripherals(skippedPeripherals);

        downloadMultipleAlarmFFTsAndTWFs(alarmPeripherals, completedPeripherals, skippedPeripherals, context);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    // CUSTOM FUNCTIONS END
    //------------------------------------------------------------------------------------------------------------------------------------------

} // AfterDrawerActivity
