package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AppCompatActivity;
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
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.LongBulkDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ShortBulkDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import java.util.HashMap;

public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate
        , DashboardFragment.DashListener
        , TrendsFragment.TrendsListener
        , DiagnosticsScreenHelper.DiagnosticsFragmentDelegate
        , DiagnosticsScreenHelper.FFTActivityDelegate
        , FFTListFragment.OnFragmentInteractionListener
        , SettingsFragment.OnFragmentInteractionListener
        , LocationDetailsFragment.OnFragmentInteractionListener
        , GattCallback.BluetoothGattStatusUpdate
        , ConnectFragment.OnFragmentInteractionListener
        , SCallBacks {


    private MqttConnection mqtt;
    private static DBHelper mydbhelper;
    private AlertDialog skipOrRetryDialog;
    private AlertDialog FFTrequested;

    public enum FFTAction {
        requestNewFFT,
        downloadNewFFT,
        downloadAlarmFFT
    }

    /**
     * Requires at least one entry in the remaining peripherals; index 0 is the peripheral that
     * just failed.
     */
    private void showSkipOrRetryDialog(final FFTAction fftAction, final Context context, final boolean newFFT, String diaplsyMessage) {
        // Only one skip-or-retry dialog is kept; a previous one is dismissed before the new one
        // replaces the field.
        if (skipOrRetryDialog != null) {
            skipOrRetryDialog.dismiss();
        }

        final int num;
        final ITTPeripheral currentPeripheral = DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().get(0);

        String retryButtonTitle = getString(R.string.retry_title) + " " + currentPeripheral.getTag().trim();

        // The completed count decides what the negative button does: with none completed it aborts
        // the whole batch, otherwise it skips only this peripheral.
        num = DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals().size();
        String ignoreButtonTitle;
        if (num > 0) {
            ignoreButtonTitle = getString(R.string.ignore_title) + " " + currentPeripheral.getTag().trim();
        } else {
            ignoreButtonTitle = getString(R.string.abort_title) + " " + currentPeripheral.getTag().trim();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.error_title));
        builder.setMessage(diaplsyMessage);
        builder.setPositiveButton(retryButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Retry current peripheral

                //Reset pervious dialog
                connectionDialog.resetForMultipleFFTs(fftAction);
                dialog.dismiss();

                // Retry leaves the failed peripheral at index 0, so re-running with the same lists
                // tries it again first.
                if (fftAction == FFTAction.requestNewFFT) {
                    requestMultipleShortFFTs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                }

                if (fftAction == FFTAction.downloadNewFFT) {
                    downloadMultipleFFTs(context, newFFT);
                }

                if (fftAction == FFTAction.downloadAlarmFFT) {
                    downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                }
            }
        }).setNegativeButton(ignoreButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Uses the count taken when the dialog was built, not the current count.
                if (num > 0) {
                    //Remove current peripheral and try next one if there is any

                    DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().remove(0);
                    DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals().add(currentPeripheral);

                    // When the skipped peripheral was the last one left, the batch ends and the
                    // screen shows whatever was completed.
                    if (!DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals().isEmpty()) {

                        //Reset pervious dialog
                        connectionDialog.resetForMultipleFFTs(fftAction);
                        dialog.dismiss();

                        if (fftAction == FFTAction.requestNewFFT) {
                            requestMultipleShortFFTs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                        }

                        if (fftAction == FFTAction.downloadNewFFT) {
                            downloadMultipleFFTs(context, newFFT);
                        }

                        if (fftAction == FFTAction.downloadAlarmFFT) {
                            downloadMultipleAlarmFFTsAndTWFs(DownloadMultipleFFTsHelper.getInstance().getRemainingPeripherals(), DownloadMultipleFFTsHelper.getInstance().getCompletedPeripherals(), DownloadMultipleFFTsHelper.getInstance().getSkippedPeripherals(), context);
                        }
                    } else {
                        //Stop trying and dismiss current dialog
                        connectionDialog.dismiss();
                        dialog.dismiss();

                        //Refresh FFt screen
                        boolean refreshAlarm;
                        // Only the alarm download path refreshes the alarm view; both other
                        // actions refresh the normal view.
                        refreshAlarm = fftAction == FFTAction.downloadAlarmFFT;
                        refreshFFTScreenForMultipleFFTs(refreshAlarm);
                    }
                } else {
                    //Stop trying and dismiss current dialog
                    connectionDialog.dismiss();
                    dialog.dismiss();

                    //Refresh FFT Screen
                    boolean refreshAlarm;
                    refreshAlarm = fftAction == FFTAction.downloadAlarmFFT;
                    refreshFFTScreenForMultipleFFTs(refreshAlarm);
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //Don't do anything
            }
        });
        skipOrRetryDialog = builder.create();
        // Not cancelable by back or an outside touch, so the batch stays paused until the user
        // picks retry or skip/abort.
        skipOrRetryDialog.setCancelable(false);
        skipOrRetryDialog.setCanceledOnTouchOutside(false);
        skipOrRetryDialog.show();
    }


    public BluetoothLeService mService;
    public ConnectionDialog connectionDialog;

    /**
     * Closes the earlier FFT request dialog before the download dialog opens. The long or short
     * path is chosen from the FFT length setting in UnitsManager.
     */
    private void downloadFFT(Context context, boolean newFFT) {
        if(FFTrequested != null){
                FFTrequested.dismiss();
            }

        if(UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength){
            downloadLongFFT(context, newFFT);
        }
        else {
            downloadShortFFT(context, newFFT);
        }
    }


    /**
     * When newFFT is true the existing connectionDialog is reused, so it must already be set.
     * Otherwise a fresh dialog is created.
     */
    private void downloadLongFFT(Context context, boolean newFFT) {
        // Asset ID and tag are read now from the peripheral active at the start. The callback uses
        // these captured values even if the active peripheral changes during the download.
        final String assetID = ScanScreenHelper.getActivePeripheral().getAssetID();
        final String deviceName = ScanScreenHelper.getActivePeripheral().getTag();

        if (!newFFT) {
            connectionDialog = new ConnectionDialog(context, true);
        }
        connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.setmSubHeaderDesc(deviceName);
        connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
        connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.show();
        // The long download starts the dialog at step 3. The short one starts at step 4.
        connectionDialog.setmCurrentStep(3);
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {

            @Override
            public void onButtonClick() {
                // Cancelling clears the pending FFT request state and drops the BLE link.
                fftIAlert = null;
                didRequestFFT = false;
                mService.disconnect();
                connectionDialog.dismiss();
            }
        });

        // Scanning is stopped before the download starts.
        stopScan();

        DialogStatusUpdate dialogStatusUpdate = new DialogStatusUpdate(context, connectionDialog);
        if (newFFT) {
            dialogStatusUpdate.setNewFFT(true);
        }

        mService.downloadShortFFT(getCurrentDevice(), new LongBulkDownloadCallback(dialogStatusUpdate, connectionDialog) {
            public void completionHandler(Object WrappedData) {
                // The data is used only when the map holds exactly two entries, keyed "FFT" and
                // "TWF". Any other result is ignored without a message.
                final HashMap returnedData = (HashMap) WrappedData;

                // Saving, upload and refresh run on the UI thread. If the handler is already on
                // the UI thread the Runnable runs at once. Otherwise it is queued, and the
                // disconnect below runs before it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (returnedData != null && returnedData.size() == 2) {
                            final FFTRecord FFT = (FFTRecord) returnedData.get("FFT");

                            if (FFT != null) {
                                FFT.setAssetID(assetID);
                            }

                            final TWFRecord TWF = (TWFRecord) returnedData.get("TWF");

                            // Saving FFT to database
                            mydbhelper.insertLongFFT(FFT, getCurrentDevice());
                            // Saving TWF to database
                            mydbhelper.insertTWF(TWF, getCurrentDevice());

                            // Long FFTs are published under the fft_long topic and keyed by
                            // getCurrentDevice(). Short FFTs use fft_short and the item title.
                            mqtt.mqttUpload(FFT, TWF, "ialert/fft_long/", getCurrentDevice(), AfterDrawerActivity.this);


                            refreshFFTScreen(false, FFT, TWF, true);
                        }
                    }
                });

                mService.disconnect();

            }
        });
    }

    private void downloadShortFFT(Context context, boolean newFFT) {
        final ITTPeripheral fftPeripheral = ScanScreenHelper.getActivePeripheral();
        // The short path keys its database rows and upload by the item title. The dialog subtitle
        // shows the tag.
        final String deviceName = fftPeripheral.getItemTitle();
        final String assetID = fftPeripheral.getAssetID();
        final String tagName = fftPeripheral.getTag();

        if (!newFFT) {
            connectionDialog = new ConnectionDialog(context, true);
        }
        connectionDialog.setmHeaderDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.setmSubHeaderDesc(tagName);
        connectionDialog.setStepThreeDesc(context.getResources().getString(R.string.performing_fft_twf));
        connectionDialog.setStepFourDesc(context.getResources().getString(R.string.downloading_data));
        connectionDialog.show();
        connectionDialog.setmCurrentStep(4);
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {

            @Override
            public void onButtonClick() {
                fftIAlert = null;
                didRequestFFT = false;
                mService.disconnect();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        DialogStatusUpdate statusUpdate = new DialogStatusUpdate(context, connectionDialog);
        if (newFFT) {
            statusUpdate.setNewFFT(true);
        }

        mService.downloadShortFFT(deviceName, new ShortBulkDownloadCallback(statusUpdate, connectionDialog) {
            public void completionHandler(Object WrappedData) {
                final HashMap returnedData = (HashMap) WrappedData;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (returnedData != null && returnedData.size() == 2) {
                            final FFTRecord FFT = (FFTRecord) returnedData.get("FFT");

                            // Asset ID is set only on a non-null FFT.
                            if (FFT != null) {
                                FFT.setAssetID(assetID);
                            }

                            final TWFRecord TWF = (TWFRecord) returnedData.get("TWF");

                            // Saving FFT to database
                            mydbhelper.insertShortFFT(FFT, deviceName);
                            // Saving TWF to database
                            mydbhelper.insertTWF(TWF, deviceName);


                            mqtt.mqttUpload(FFT, TWF, "ialert/fft_short/", deviceName, AfterDrawerActivity.this);


                            refreshFFTScreen(false, FFT, TWF, true);
                        }
                    }
                });

                mService.disconnect();

            }
        });
    }



    public String fftIAlert;
    public Boolean didRequestFFT;

}
