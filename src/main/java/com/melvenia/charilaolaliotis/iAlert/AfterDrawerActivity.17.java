package com.melvenia.charilaolaliotis.iAlert;

import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment1;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureThresholdsTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsCallback11;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetTrendsCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen after the drawer. It hosts the dashboard, trends, diagnostics, FFT, settings and
 * locator fragments, and acts as their listener, as the GATT status and MQTT status delegate, and
 * as the owner of trend downloads.
 */
public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate, DashboardFragment.DashListener,
        TrendsFragment.TrendsListener, DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate,FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate,
        ConnectFragment.OnFragmentInteractionListener,SCallBacks {

    /**
     * Static helper shared by every instance. The download callbacks write trends, thresholds and
     * open space through it.
     */
    private static DBHelper mydbhelper;

    public BluetoothLeService mService;
    public boolean chart = true;
    /**
     * Static, so the current screen id is shared across instances. 1 is checked to decide whether
     * a finished download refreshes the tablet dashboard, and 3 is set by diagnostics.
     */
    public static int fragmentID;
    public ConnectionDialog connectionDialog;
    public MenuItem refreshItem;
    public TextView actionBarTitle;
    public boolean tabletSize;
    private FragmentManager fm;
    private MyFragment1 mTrendsFragment;
    private ScanFragment scanFragment;
    private RelativeLayout trendsLayout;
    private FrameLayout iAlert3TrendsLayout;
    private LinearLayout maintable;
    private LinearLayout fftlayout;
    private FrameLayout framelayout;
    private ApplicationHelper applicationHelper;
    private MqttConnection mqtt;

    private MenuItem loginItem, exportItem, diagnosticsItem;

    /**
     * Downloads trends from the active peripheral and picks the protocol by sensor type:
     * iAlert3/iAlert3OHS through applicationHelper, and iAlert2 and PressureSensor through the BLE
     * service. Each path shows a progress dialog, stores the results, and then refreshes the
     * dashboard or chart screen.
     */
    public void sendTrendsCommand() {

        final ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();
        final String deviceName = peripheral.getItemTitle();
        final LEPacket packet = peripheral.getPacket();
        final ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        String tag = peripheral.getTag();
        // A new dialog is made on each call and kept in the field. The callbacks below dismiss it
        // through that field.
        connectionDialog = new ConnectionDialog(AfterDrawerActivity.this, true);
        connectionDialog.setmHeaderDesc(getResources().getString(R.string.downloading_trends));
        connectionDialog.setmSubHeaderDesc(tag);
        connectionDialog.setStepFourDesc(getResources().getString(R.string.downloading_trends));
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                //Disconnect and cancel the operation
                if (sensorType.ordinal() ==  ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() ) {
                    applicationHelper.closeCurrentConnection();
                } else {
                    mService.disconnect();
                }
                connectionDialog.dismiss();
            }
        });
        connectionDialog.show();
        chart = true;
        // Scanning is stopped before the download begins.
        stopScan();
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            iAlert3DialogStatusUpdate dialogStatusUpdate = new iAlert3DialogStatusUpdate(this, connectionDialog);

            final ITTiAlert3GetTrendsCommand command = new ITTiAlert3GetTrendsCommand();
            // The download starts from the last timestamp stored for this sensor type and device,
            // so only records newer than those already saved are asked for.
            command.setFromiAlertTimestamp(ObjectBox.getLastTimeStamp(sensorType, deviceName));

            ITTBLECommand.ITTBLECommandCompletionHandler completionHandler = new ITTBLECommand.ITTBLECommandCompletionHandler() {

                @Override
                public void onITTBLECommandCompleted(Object status, Object iAlertResponse) {

                    //Disconnect
                    applicationHelper.closeCurrentConnection();
                    connectionDialog.dismiss();

                    // Records are saved only when the command reports no status and a response is
                    // present. Any other outcome leaves stored data as it was, though the
                    // connection and dialog are already closed above.
                    if(status == null && iAlertResponse != null) {

                        // runOnUiThread posts the storage and fragment switch to the main thread,
                        // where fragment changes must run.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                //store data
                                List<iAlert3TrendRecord> records = iAlert3TrendRecord.generateTrendRecords((List) iAlertResponse);
                                ObjectBox.saveiAlert3TrendRecords(sensorType, records, deviceName);

                                //Store system structure
                                ITTiAlert3SystemStructure sysStructure = command.getSystemStructure();
                                // The structure is stored in ObjectBox, its open space is also
                                // written to DBHelper, and the same object is set on the
                                // peripheral. This keeps the three sources in step.
                                iAlert3SystemStructure iAlertSys = new iAlert3SystemStructure(sysStructure);
                                ObjectBox.saveiAlert3SystemStructure(iAlertSys);
                                mydbhelper.addOpenSpace(deviceName, iAlertSys.getSensorOpenSpace());
                                ((ITTiAlert3Sensor)peripheral).setSystemStructure(iAlertSys);

                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

                                    iAlert3OHSSystemStructure iAlertOHSSysArray = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());

                                    ObjectBox.saveiAlert3OHSSystemStructure(iAlertOHSSysArray);

                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(iAlertOHSSysArray);

                                }

                                // The date is read back from storage after the save, so it
                                // reflects the newest record just written.
                                peripheral.setDate(ObjectBox.getLastTrendDateFromBLE(sensorType, deviceName));
                                ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                                // On a tablet showing fragment 1 the dashboard for this device is
                                // refreshed. Otherwise the trends screen is shown.
                                if (tabletSize && fragmentID == 1) {
                                    chart = true;
                                    showDashFragment(deviceName);
                                } else {
                                    chart = true;
                                    displayTrendsFragment(null);
                                }
                            }
                        });
                    }
                }
            };


            // completionHandler is registered on dialogStatusUpdate, not on the command, so the
            // command reaches it only through that object. Progress goes straight to the dialog.
            dialogStatusUpdate.setCommandCompletionHandler(completionHandler);
            command.setCommandStatusHandler(dialogStatusUpdate);
            command.setCommandCompletionHandler(dialogStatusUpdate);
            command.setCommandProgressHandler(connectionDialog);

            applicationHelper.executeCommand(command, packet);

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

            // Revisions below 4 download through ThresholdHighLowTrendsCallback11, and 4 and above
            // through ThresholdHighLowTrendsCallback. The two paths differ in how they treat an
            // empty trend list.
            if (packet.getHardwareSoftwareRevision() < 4) {
            mService.downloadThresholdHighLowTrends11(deviceName,new ThresholdHighLowTrendsCallback11(new DialogStatusUpdate(AfterDrawerActivity.this,connectionDialog), connectionDialog,packet){
                public void dataCompletionHandler(final ThresholdHighLowTrendsCallback11.ThresholdHighLowTrendsCallback11Result result){
                    connectionDialog.dismiss();

                    if (result != null){

                        //The results of the download are ready. Save the trends, update thresholds and update the UI
                        final ArrayList trendRecords = result.getTrends();

                        if (trendRecords != null) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // In this path an empty trend list always shows the
                                    // transmission error, and nothing is stored.
                                    if (trendRecords.isEmpty()) {

                                        new AlertDialog.Builder(AfterDrawerActivity.this)
                                                .setMessage(R.string.transmission_error)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    } else {
                                        mydbhelper.bulkInsertOneHundredRecords(trendRecords, "TRENDS",deviceName);
                                        mydbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS",deviceName);
                                        mydbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                        mydbhelper.updaterthresoldlow(result.getThresholdLow());
                                        mydbhelper.addOpenSpace(deviceName,result.getOpenSpace());


                                    }
                                }
                            });
                        }
                    }

                    // Disconnect is called right after the save is posted to the UI thread. The
                    // posted writes use only the result object, not the connection.
                    mService.disconnect();

                    if (result != null) {
                        //Upload the Open Space and Threshold characteristics
                        mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName, 0,0, AfterDrawerActivity.this);
                        mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/",deviceName, 0,0, AfterDrawerActivity.this);
                        mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/",deviceName, 0,0, AfterDrawerActivity.this);
                    }

                    mqtt.mqttUpload(result.getTrendBytes(), "ialert/trends_hourly/", deviceName, TrendsCallback.getRuntime(),mydbhelper.getLastTimeStamp(deviceName,"TRENDS"), AfterDrawerActivity.this);
                    mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", deviceName, TrendsCallback.getRuntime(),mydbhelper.getLastTimeStamp(deviceName,"ALARM_TRENDS"), AfterDrawerActivity.this);


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //Update the trend date
                            peripheral.setDate(mydbhelper.getLastTrendDateFromBLE(deviceName));

                            //Update the peripheral's Open Space
                            peripheral.setSensorOpenSpace(result.getOpenSpace());
                            ScanScreenHelper.peripheralDataDidUpdate(deviceName);
                            mTrendsFragment.reload();
                            if (tabletSize && fragmentID == 1) {
                                chart = true;
                                showDashFragment(deviceName);
                            } else {
                                chart = true;
                                displayChartFragment(null);

                            }

                        }
                    });
                }
            });
            } else {
                mService.downloadThresholdHighLowTrends(deviceName,new ThresholdHighLowTrendsCallback(new DialogStatusUpdate(AfterDrawerActivity.this,connectionDialog), connectionDialog,peripheral.getPacket()){
                /**
                 * Handler invoked when the ble threshold high, low and trends were downloaded.
                 */
                protected void dataCompletionHandler(final ThresholdHighLowTrendsCallbackResult result){
                    connectionDialog.dismiss();

                    if (result != null){

                        //The results of the download are ready. Save the trends, update thresholds and update the UI
                        final ArrayList trendRecords = result.getTrends();

                        if (trendRecords != null) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike the older path, an empty list is an error here only
                                    // when the sensor reported a non-zero trend byte count. An
                                    // empty list with zero bytes still goes to storage, along with
                                    // the thresholds and open space.
                                    if (trendRecords.isEmpty() && result.getTrends_bytes() != 0) {

                                        new AlertDialog.Builder(AfterDrawerActivity.this)
                                                .setMessage(R.string.transmission_error)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    } else {
                                        mydbhelper.bulkInsertOneHundredRecords(trendRecords, "TRENDS",deviceName);
                                        mydbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS",deviceName);
                                        mydbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                        mydbhelper.updaterthresoldlow(result.getThresholdLow());
                                        mydbhelper.addOpenSpace(deviceName,result.getOpenSpace());


                                    }
                                }
                            });
                        }
                    }

                    // Disconnect is called right after the save is posted to the UI thread. The
                    // posted writes use only the result object, not the connection.
                    mService.disconnect();

                    if (result != null) {
                        //Upload the Open Space and Threshold characteristics
                        mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName, 0,0, AfterDrawerActivity.this);
                        mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/",deviceName, 0,0, AfterDrawerActivity.this);
                        mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/",deviceName, 0,0, AfterDrawerActivity.this);
                    }

                    mqtt.mqttUpload(result.getTrendBytes(), "ialert/trends_hourly/", deviceName, TrendsCallback.getRuntime(),mydbhelper.getLastTimeStamp(deviceName,"TRENDS"), AfterDrawerActivity.this);
                    mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", deviceName, TrendsCallback.getRuntime(),mydbhelper.getLastTimeStamp(deviceName,"ALARM_TRENDS"), AfterDrawerActivity.this);


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //Update the trend date
                            peripheral.setDate(mydbhelper.getLastTrendDateFromBLE(deviceName));

                            //Update the peripheral's Open Space
                            peripheral.setSensorOpenSpace(result.getOpenSpace());
                            ScanScreenHelper.peripheralDataDidUpdate(deviceName);
                            mTrendsFragment.reload();
                            if (tabletSize && fragmentID == 1) {
                                chart = true;
                                showDashFragment(deviceName);
                            } else {
                                chart = true;
                                displayChartFragment(null);

                            }

                        }
                    });
                }});
            }
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

            mService.downloadPressureThresholdsTrends(deviceName,new PressureThresholdsTrendsCallback(new DialogStatusUpdate(AfterDrawerActivity.this,connectionDialog), connectionDialog,deviceName){

                @Override
                protected void trendsCompletionHandler(final PressureThresholdsTrendsCallback.PressureThresholdsTrendsCallbackResult pressureResult) {

                    connectionDialog.dismiss();

                    // An empty pressure trend list is an error only when a non-zero byte count was
                    // reported. The error case skips storage and upload, but the disconnect and
                    // screen refresh below still run.
                    if (pressureResult.getTrends().isEmpty() && pressureResult.getTrends_bytes() != 0){

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                new AlertDialog.Builder(AfterDrawerActivity.this)
                                        .setMessage(R.string.transmission_error)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });


                    } else{

                        // The four settings writes share one try block, so an exception skips the
                        // rest of the group. The uploads and the trend insert after it still run.
                        try{

                            mydbhelper.updatePressureSensorThresholds(deviceName,pressureResult.getThresholds());
                            mydbhelper.addPressureSensorType(deviceName,pressureResult.getPressureSensorType());
                            mydbhelper.addPressureSensorAcquisitionRate(deviceName,pressureResult.getAcquisitionRateBytes());
                            mydbhelper.addPressureSensorCurrentTimestamp(deviceName, pressureResult.getCurrent_timestamp());

                        }catch (Exception e){

                            e.printStackTrace();

                        }


                        mqtt.mqttUpload(pressureResult.getThresholds().toData(), "ialert/pressure_thresholds/", deviceName, 0,0, AfterDrawerActivity.this);
                        mqtt.mqttUpload(pressureResult.getAcquisitionRateBytes(), "ialert/pressure_acquisition_rate/", deviceName, 0,0, AfterDrawerActivity.this);

                        // Trends are inserted before the last pressure timestamp is read, so the
                        // value sent with the upload includes this download.
                        mydbhelper.insertPressureTrendRecords(pressureResult.getTrends(), "TRENDS", deviceName);
                        int current_timestamp = pressureResult.getCurrent_timestamp();
                        long lastPressureTimeStamp = mydbhelper.getLastPressureTimeStamp(deviceName,"TRENDS");
                        mqtt.mqttUpload(pressureResult.getTrendsBytes(), "ialert/pressure_trends/", deviceName,
                                        current_timestamp, lastPressureTimeStamp, AfterDrawerActivity.this);
                    }

                    mService.disconnect();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            peripheral.setDate(mydbhelper.getLastPressureTrendDate(deviceName));
                            ScanScreenHelper.peripheralDataDidUpdate(deviceName);
                            mTrendsFragment.reload();
                            if (tabletSize && fragmentID == 1) {
                                chart = true;
                                showDashFragment(deviceName);
                            } else {
                                chart = true;
                                displayChartFragment(null);

                            }

                        }
                    });
                }
            });
        }

    }

    /**
     * Menu items stay null until the options menu is created, so each one is checked. scanFragment
     * itself must already be set.
     */
    public void hideMenuItems() {
        if (exportItem != null) {
            exportItem.setVisible(false);
        }
        if (loginItem != null) {
            loginItem.setVisible(false);
        }
        if (scanFragment.mSearchItem != null) {
            scanFragment.mSearchItem.setVisible(false);
        }
        if (refreshItem != null) {
            refreshItem.setVisible(false);
        }
        if (diagnosticsItem != null) {
            diagnosticsItem.setVisible(false);
        }
    }

    /**
     * Shows diagnostics for the active peripheral, which must not be null.
     */
    private void displayDiagnostics() {
        ITTPeripheral mPeripheral = ScanScreenHelper.getActivePeripheral();
        String deviceName = mPeripheral.getItemTitle();
        hideMenuItems();
        DiagnosticsFragment diagnostics = DiagnosticsFragment.newInstance(deviceName);
        // commitNowAllowingStateLoss applies the replace at once, even after state is saved, so
        // the fragment is in place before the layouts switch.
        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.content_frame, diagnostics)
                .commitNowAllowingStateLoss();
        // Only framelayout stays visible, since it hosts content_frame.
        trendsLayout.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        maintable.setVisibility(View.GONE);
        fftlayout.setVisibility(View.GONE);
        framelayout.setVisibility(View.VISIBLE);
        actionBarTitle.setText(getResources().getString(R.string.diagnostics_screen_title));
        // fragmentID 3 marks the diagnostics screen. invalidateOptionsMenu rebuilds the menu for
        // it.
        fragmentID = 3;
        invalidateOptionsMenu();
    }

    @Override
    public void onFragmentInteraction(FFTRecord fftData) {
        displayFFT(fftData);
    }
}
