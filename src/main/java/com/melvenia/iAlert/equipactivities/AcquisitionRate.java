/*
 * Shows a screen where the user picks either the acquisition rate or the alarm check (wakeup) rate
 * of the active peripheral with a seek bar, then writes the choice to the sensor. onCreate runs
 * initialize to load stored rates, then setDataSource to pick a datasource and work out the
 * minimum, maximum and starting rate. After that the seek bar drives updateUI, which keeps rate
 * and the three wording labels in step. Saving goes from the save menu item through a confirmation
 * dialog to setRate. setRate sends iAlert2 and pressure sensor rates through the bound
 * BluetoothLeService, and iAlert3 rates as a system structure write command through
 * ApplicationHelper. On success the new value becomes initialRate and is stored locally; for
 * iAlert2 and pressure sensors it is also uploaded over MQTT.
 */
package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.transition.Explode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureSetAcquisitionRateCallback;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.SetAcquisitionRateCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.SetAlarmWakeUpRateCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.ITTIAlert3WakeupRateDatasource;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.ITTiAlert3AcquisitionRateDatasource;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.ITTSystemParamsRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

import java.util.ArrayList;

/**
 * Rate editor activity whose lifecycle, connection handling and write path all branch on the
 * active peripheral's sensor type.
 */
public class AcquisitionRate extends AppCompatActivity {

    /**
     * 0 selects the acquisition rate screen and 1 the alarm check (wakeup) rate screen; read from
     * the intent extra, defaulting to 0.
     */
    private int acquisitionScreenType;
    /**
     * Device key taken from the "device" intent extra and used for database lookups, service calls
     * and MQTT uploads.
     */
    private String deviceName;
    private TextView acqRate1;
    private TextView acqRate2;
    private TextView acqRate3;
    private TextView acqRateLabel;
    /**
     * True while the BluetoothLeService is bound; set by the service connection and cleared again
     * in onStop.
     */
    public boolean mBound = false;

    private DBHelper dbHelper;
    private MqttConnection mqtt;

    /**
     * All four share the datasource's unit: minutes for iAlert2 and pressure sensors (saved
     * through the InMinutes setters), seconds for iAlert3. initialRate is the last saved value,
     * rate the one currently selected.
     */
    private int minimum, maximum, initialRate, rate;
    private SeekBar seekbar;
    /**
     * Chosen in setDataSource from the sensor type and screen type; supplies the limits and the
     * label wording for each rate value.
     */
    private ITTAcquisitionRateDatasource datasource;
    private ITTPeripheral peripheral;
    private ITTPeripheral.SensorType sensorType;
    private ApplicationHelper applicationHelper;

    /**
     * Assigned only when the service connects, and the service is bound only for non-iAlert3
     * sensors, so iAlert3 code paths must not rely on it.
     */
    public BluetoothLeService mService;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to BluetoothLeService, cast the IBinder and get the service instance
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops any open BLE link if the service goes away unexpectedly.
            mService.disconnect();
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated activity is not restored: it closes itself and sends the user back to the
        // main screen, passing null to super.onCreate so no saved state is applied.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }
        super.onCreate(savedInstanceState);
        //Remove title bar dropshadow
        getSupportActionBar().setElevation(0);
        setContentView(R.layout.activity_acquisition_rate);

        // initialize must run before setDataSource, which needs the peripheral, sensor type and
        // database rates loaded there.
        initialize();
        setDataSource();

        //Set Actionbar title, layout and orientation
        final View actionBarLayout = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        TextView actionBarTextView = actionBarLayout.findViewById(R.id.actionbar_textview);
        actionBarTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));

        // Looked up before setActionBarTitle, which writes the same title text into this label.
        acqRateLabel = (TextView) findViewById(R.id.acqrate_text_label);

        setActionBarTitle(actionBarTextView);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(actionBarLayout, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        //Apply material explode transition on activity exit
        getWindow().setExitTransition(new Explode());

        acqRate1 = (TextView) findViewById(R.id.acqrate_text1);
        acqRate2 = (TextView) findViewById(R.id.acqrate_text2);
        acqRate3 = (TextView) findViewById(R.id.acqrate_text3);

        //Initialize seek bar
        seekbar = (SeekBar) findViewById(R.id.acqrate_seekbar);
        seekbar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.header_list_background)));

        seekbar.setElevation(20.0f);
        // The seek bar works in offsets from minimum: with minimum 5, maximum 60 and rate 30, the
        // max is 55 and the progress below is 25.
        seekbar.setMax(maximum - minimum);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateUI(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Setting progress fires onProgressChanged, which fills the labels through updateUI
        // whenever the offset is not 0.
        seekbar.setProgress(rate - minimum);

        // When rate equals minimum the offset stays 0, so the labels are filled directly instead
        // of through the listener.
        if (rate == minimum) {
            updateUI(rate - minimum);
        }

        //Set device orientation depending on screen size
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // Phones are locked to portrait; tablets keep free rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // iAlert3 and iAlert3OHS sensors talk through ApplicationHelper's connection, so the BLE
        // service is bound only for the other types.
        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) return;
        Intent intent = new Intent(AcquisitionRate.this, BluetoothLeService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen tears down any open link, so a write still in progress is cut off for
        // every sensor type.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            if (applicationHelper != null) {
                applicationHelper.closeCurrentConnection();
            }
            return;
        }

        if (mService != null) {
            mService.disconnect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            if (applicationHelper != null) {
                applicationHelper.closeCurrentConnection();
            }
            return;
        }

        // Matches the bind in onStart, which was skipped for iAlert3 types; that is why they
        // return above.
        unbindService(mConnection);
        mBound = false;
    }

    private void initialize() {
        mqtt = MqttConnection.getInstance();
        dbHelper = DBHelper.getInstance();
        applicationHelper = ApplicationHelper.getInstance();
        acquisitionScreenType = getIntent().getIntExtra("acquisitionScreenType", 0);
        deviceName = getIntent().getStringExtra("device");

        // The peripheral comes from the scan screen; its sensor type selects every branch in this
        // activity.
        peripheral = ScanScreenHelper.getActivePeripheral();
        sensorType = peripheral.getSensorType();

        //Get acquisition/wakeup rate for selected device
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            //For iAlert2 devices
            ArrayList<Integer> params = dbHelper.getITTSystemParamsInfo(deviceName);
            // The list holds the acquisition rate at index 0 and the alarm wakeup rate at index 1;
            // if it is empty, the peripheral keeps the values it already carries.
            if (!params.isEmpty()) {
                ((ExampleListItem) peripheral).setAcquisitionRate(params.get(0));
                ((ExampleListItem) peripheral).setAlarmWakeupRate(params.get(1));
            }

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            //For pressure sensor devices
            int rate = dbHelper.getPressureSensorAcquisitionRate(deviceName);
            ((ITTPressureSensor) peripheral).setAcquisitionRate(rate);
        }
    }

    /**
     * Picks the datasource for the sensor and screen type, reads the seek bar limits and starting
     * rate from it, and falls back to defaults when no rate is stored yet.
     */
    private void setDataSource() {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            switch (acquisitionScreenType) {
                case 0://Rate Acquisition
                    datasource = new ITTiAlertAcquisitionRateDatasource(this);
                    break;
                case 1://Rate Wakeup
                    datasource = new ITTIAlertWakeupRateDatasource(this);
                    break;
            }
            //Set rate limits according to device
            minimum = (int) datasource.getMinimumAcquisitionRateForPeripheral(peripheral);
            maximum = (int) datasource.getMaxAcquisitionRateForPeripheral(peripheral);
            initialRate = (int) datasource.getAcquisitionRateForPeripheral(peripheral);

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            switch (acquisitionScreenType) {
                case 0://Rate Acquisition
                    datasource = new ITTiAlert3AcquisitionRateDatasource(this);
                    break;
                case 1://Rate Wakeup
                    datasource = new ITTIAlert3WakeupRateDatasource(this);
                    break;
            }
            //Set rate limits in seconds according to device
            minimum = datasource.getMinimumAcquisitionRateForPeripheralInSeconds(peripheral);
            maximum = datasource.getMaxAcquisitionRateForPeripheralInSeconds(peripheral);
            initialRate = datasource.getAcquisitionRateForPeripheralInSeconds(peripheral);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            datasource = new ITTPressureAcquisitionRateDatasource(this);
            //Set rate limits accordingly
            minimum = (int) datasource.getMinimumAcquisitionRateForPeripheral(peripheral);
            maximum = (int) datasource.getMaxAcquisitionRateForPeripheral(peripheral);
            initialRate = (int) datasource.getAcquisitionRateForPeripheral(peripheral);
        }
        //In case the rate has not been set yet, use default value
        if (initialRate == 0) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                //Rate acq default is 60 mins, alarm wakeup rate default is 5 mins
                ((ExampleListItem) peripheral).setAcquisitionRateInMinutes(60);
                ((ExampleListItem) peripheral).setAlarmWakeupRateInMinutes(5);
                initialRate = (int) datasource.getAcquisitionRateForPeripheral(peripheral);

            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                ((ITTiAlert3Sensor) peripheral).setAcquisitionRate(ITTiAlert3AcquisitionRateDatasource.getMaxTrendIntervalInSeconds().intValue());
                ((ITTiAlert3Sensor) peripheral).setAlarmWakeupRate(ITTIAlert3WakeupRateDatasource.getMaxAlarmCheckIntervalInSeconds().intValue());
                initialRate = datasource.getAcquisitionRateForPeripheralInSeconds(peripheral);

            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                //Rate acq default is 60 mins
                ((ITTPressureSensor) peripheral).setAcquisitionRateInMinutes(60);
                initialRate = (int) datasource.getAcquisitionRateForPeripheral(peripheral);
            }
        }
        // rate starts equal to initialRate, so checkForChanges sees no change until the seek bar
        // moves.
        rate = initialRate;
    }

    /**
     * Set Actionbar title depending on sensor type
     *
     * @param actionBarTextView The action bar title view
     */
    private void setActionBarTitle(TextView actionBarTextView) {
        String resText = null;

        // iAlert2 and iAlert3 titles follow the screen type; pressure sensors only have an
        // acquisition rate screen.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            switch (acquisitionScreenType) {
                case 0://Rate Acquisition
                    resText = getResources().getString(R.string.acquisition_rate);
                    actionBarTextView.setText(resText);
                    acqRateLabel.setText(resText);
                    break;
                case 1://Rate Wakeup
                    resText = getResources().getString(R.string.alarm_check_rate);
                    actionBarTextView.setText(resText);
                    acqRateLabel.setText(resText);
                    break;
            }

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            resText = getResources().getString(R.string.acquisition_rate);
            actionBarTextView.setText(resText);
            acqRateLabel.setText(resText);
        }
    }

    /**
     * Called whenever the seekbar position changes. Calculates the rate and updates the
     * acquisition rate UI textviews.
     *
     * @param progress Updated Progress
     */
    private void updateUI(int progress) {
        // Turns the offset back into a rate: with minimum 5, progress 25 gives rate 30, which the
        // datasource turns into the three label texts.
        rate = progress + minimum;

        acqRate1.setText(datasource.getWordingForValue(rate, peripheral));
        acqRate2.setText(datasource.getBatteryWordingForValue(rate, peripheral));
        acqRate3.setText(datasource.getExtendedWordingForValue(rate, peripheral));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.runtime_menu, menu);
        // Returning true shows the runtime menu that holds the save item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The up button closes the screen without saving or asking.
            case android.R.id.home:
                finish();
                return true;
            //Handle save Item
            case R.id.runtime_save:
                checkForChanges();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void checkForChanges() {
        //Check if the rate set by the user is different than the initial one. If yes show warning dialog.
        if (rate != initialRate) {
            showChangesDialog();
        }
    }

    private void showChangesDialog() {
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.hierarchy_dialog_title, null);
        TextView titleTypeface = (TextView) dialogLayout.findViewById(R.id.hierarchy_dialog_text);
        titleTypeface.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
        TextView title = ((TextView) dialogLayout.findViewById(R.id.hierarchy_dialog_message));

        title.setText(R.string.sensor_saveinfo_message);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String discardItem = this.getResources().getString(R.string.hierarchy_discard);
        SpannableString discard = new SpannableString(discardItem);
        // Discard and save are tinted blue and cancel black through a span covering the whole
        // string.
        discard.setSpan(new ForegroundColorSpan(Color.BLUE), 0, discardItem.length(), 0);

        String saveItem = this.getResources().getString(R.string.hierarchy_save);
        SpannableString save = new SpannableString(saveItem);
        save.setSpan(new ForegroundColorSpan(Color.BLUE), 0, saveItem.length(), 0);

        String cancelItem = this.getResources().getString(R.string.hierarchy_cancel);
        SpannableString cancel = new SpannableString(cancelItem);
        cancel.setSpan(new ForegroundColorSpan(Color.BLACK), 0, cancelItem.length(), 0);


        // The order sets the indexes checked in onClick: 0 discard, 1 save, 2 cancel.
        CharSequence items[] = new CharSequence[]{discard, save, cancel};

        builder.setCustomTitle(dialogLayout)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discard closes the screen, save starts the write and cancel only
                        // dismisses; the dialog is dismissed in every case.
                        if (which == 0) {
                            finish();
                        }
                        if (which == 1) {
                            setRate();
                        }
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Stops scanning, shows a progress dialog and sends the selected rate by the route that fits
     * the sensor type; each completion path updates initialRate, local storage and the peripheral
     * object only on success.
     */
    private void setRate() {
        if (applicationHelper != null) {
            // Scanning is stopped before the write starts.
            applicationHelper.stopScan();
        }

        final ConnectionDialog dialog = new ConnectionDialog(this, false);

        // Setup the correct strings according to the screen type
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            switch (acquisitionScreenType) {
                case 0://Rate Acquisition
                    dialog.setmHeaderDesc(getResources().getString(R.string.sending_acquisition_rate));
                    break;
                case 1://Rate Wakeup
                    dialog.setmHeaderDesc(getResources().getString(R.string.sending_alarm_check_rate));
                    break;
            }
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            dialog.setmHeaderDesc(getResources().getString(R.string.sending_acquisition_rate));
        }
        dialog.setmSubHeaderDesc(peripheral.getTag());

        //Handle cancel button click
        dialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Cancel closes whichever connection this sensor type uses, then dismisses the
                // progress dialog.
                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    applicationHelper.closeCurrentConnection();
                } else {
                    mService.disconnect();
                }

                dialog.dismissNow();
            }
        });
        // The dialog is shown before the write begins so status updates have a visible target.
        dialog.show();

        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            switch (acquisitionScreenType) {
                case 0://Rate Acquisition
                    // Send acquisition rate for iAlert2
                    mService.setAcquisitionRate(deviceName, new SetAcquisitionRateCallback(new DialogStatusUpdate(this, dialog), rate) {
                        @Override
                        public void completionHandler(Object success) {
                            if ((boolean) success) {
                                // Updating initialRate means a later save with no further change
                                // shows no dialog.
                                initialRate = rate;

                                // Update the object
                                ((ExampleListItem) peripheral).setAcquisitionRateInMinutes(rate);

                                //Update Database
                                dbHelper.addITTSystemParams(deviceName, (ExampleListItem) peripheral);

                                //Upload to mqtt
                                ITTSystemParamsRecord record = ITTSystemParamsRecord.recordWithRates(((ExampleListItem) peripheral).getAcquisitionRateInMinutes(), ((ExampleListItem) peripheral).getAlarmWakeupRateInMinutes());
                                // Both rates of the peripheral are uploaded together, not just the
                                // changed one.
                                mqtt.mqttUpload(record.getParamsData(), "ialert/system_params/", deviceName, 0, 0, AcquisitionRate.this);

                            } else {
                                showErrorDialog();
                            }
                            // The service link is closed after both success and failure.
                            mService.disconnect();
                        }
                    });
                    break;
                case 1://Rate Wakeup
                    //Send alarm wake up rate for iAlert2
                    mService.setAlarmWakeUpRate(deviceName, new SetAlarmWakeUpRateCallback(new DialogStatusUpdate(this, dialog), rate) {
                        @Override
                        public void completionHandler(Object success) {
                            if ((boolean) success) {
                                initialRate = rate;
                                ((ExampleListItem) peripheral).setAlarmWakeupRateInMinutes(rate);

                                //Update DB
                                dbHelper.addITTSystemParams(deviceName, (ExampleListItem) peripheral);

                                //Upload to mqtt
                                ITTSystemParamsRecord record = ITTSystemParamsRecord.recordWithRates(((ExampleListItem) peripheral).getAcquisitionRateInMinutes(), ((ExampleListItem) peripheral).getAlarmWakeupRateInMinutes());
                                mqtt.mqttUpload(record.getParamsData(), "ialert/system_params/", deviceName, 0, 0, AcquisitionRate.this);

                            } else {
                                showErrorDialog();
                            }
                            mService.disconnect();
                        }
                    });
                    break;
            }
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            // This handler shows command status in the dialog and passes the final result to the
            // completion handler set below.
            final iAlert3DialogStatusUpdate handler = new iAlert3DialogStatusUpdate(this, dialog);
            final LEPacket packet = peripheral.getPacket();

            final iAlert3SystemStructure systemStructure = ((ITTiAlert3Sensor) peripheral).getSystemStructure();
            // The structure to write starts from the peripheral's last advertising packet, so only
            // the two intervals set below change.
            ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            int acquisitionRateInSeconds;
            int alarmWakeRateInSeconds;
            // Only one interval is edited per screen; the other is taken from the stored system
            // structure so the write keeps it as it was.
            if (acquisitionScreenType == 1) {
                // Alarm check rate screen: keep the current acquisition rate
                acquisitionRateInSeconds = systemStructure.getAcquisitionRateInSeconds().intValue();
                alarmWakeRateInSeconds = getConvertedRateInSeconds(rate);
            } else {
                // Acquisition rate screen: keep the current alarm wakeup rate
                acquisitionRateInSeconds = getConvertedRateInSeconds(rate);
                alarmWakeRateInSeconds = systemStructure.getAlarmWakeupRateInSeconds().intValue();
            }
            // Both intervals are written together because the command sends the whole structure.
            mutableStructure.setIntervalsInSeconds(acquisitionRateInSeconds, alarmWakeRateInSeconds);
            final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);

            // The command reports to handler, and handler forwards the final error and response to
            // this callback.
            handler.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object error, final Object response) {
                    // Runs on the UI thread because it touches dialogs and views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connection is closed and the progress dialog dismissed before
                            // the outcome is checked, so both happen on success and on failure.
                            applicationHelper.closeCurrentConnection();
                            dialog.dismiss();

                            // Success needs both no error and a non-null response.
                            if ((error == null) && (response != null)) {
                                //All good
                                initialRate = rate;

                                // Get the returned system structure
                                final ITTiAlert3SystemStructure systemStructure = command.getiAlertResponse();
                                final iAlert3SystemStructure dbSystemStructure = new iAlert3SystemStructure(systemStructure);
                                ObjectBox.saveiAlert3SystemStructure(dbSystemStructure);

                                // Add the openSpace in a different location to the system params
                                dbHelper.addOpenSpace(deviceName, dbSystemStructure.getSensorOpenSpace());

                                // Update the object
                                ((ITTiAlert3Sensor) peripheral).setSystemStructure(dbSystemStructure);

                                // Oil health sensors also carry an OHS structure, which is saved
                                // and attached the same way.
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    final iAlert3OHSSystemStructure dbOHSSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(dbOHSSystemStructure);
                                    // Update the object
                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(dbOHSSystemStructure);
                                }
                            } else {
                                showErrorDialog();
                            }
                        }
                    });
                }
            });
            command.setCommandStatusHandler(handler);
            command.setCommandCompletionHandler(handler);
            // The packet identifies which peripheral the command is run against.
            applicationHelper.executeCommand(command, packet);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            // Send acquisition rate for pressure sensor
            mService.setPressureAcquisitionRate(deviceName, new PressureSetAcquisitionRateCallback(new DialogStatusUpdate(this, dialog), rate) {
                @Override
                public void completionHandler(Object success) {
                    if ((boolean) success) {
                        initialRate = rate;

                        // Update the object
                        ((ITTPressureSensor) peripheral).setAcquisitionRateInMinutes(rate);

                        //Update Database
                        dbHelper.addPressureSensorAcquisitionRate(deviceName, getAcquisitionRateBytes());

                        //Upload to mqtt
                        mqtt.mqttUpload(getAcquisitionRateBytes(), "ialert/pressure_acquisition_rate/", deviceName, 0, 0, AcquisitionRate.this);

                    } else {
                        showErrorDialog();
                    }
                    // As with iAlert2, the service link is closed after either outcome.
                    mService.disconnect();
                }
            });
        }
    }

    /**
     * Rounds a rate given in seconds down to a whole number of minutes, expressed in seconds.
     * Falls back to the minimum rate of the peripheral when the rate is below one minute.
     */
    private int getConvertedRateInSeconds(int rateInMinutes) {
        // Despite the parameter name, the value is in seconds: 150 gives floor(2.5) = 2 and
        // returns 120, while 45 gives 0 and falls to the minimum below.
        int rateInHours = (int) Math.floor(rateInMinutes/60.000);
        if(rateInHours > 0) {
            return(rateInHours * 60);
        }
        else {
            // Rates under 60 seconds are replaced by the datasource minimum in seconds.
            return(datasource.getMinimumAcquisitionRateForPeripheralInSeconds(peripheral));
        }
    }

    private void showErrorDialog() {
        // Shown for any failed write; the OK button only closes the dialog and the screen stays
        // open with the unsaved rate.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.caution)
                .setMessage(R.string.connection_failed)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
