package com.melvenia.charilaolaliotis.iAlert;
import android.os.Handler;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment1;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureInitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommandExecutor;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECompoundCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetTrendsCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen hosting the dashboard, trends, diagnostics, settings, location and scan fragments.
 * getInitialData connects to the active peripheral, stores its data locally, uploads it over MQTT
 * and then picks the screen to show.
 */
public class AfterDrawerActivity extends AppCompatActivity
        implements ITTAWSMqttConnectionStatusDelegate, DashboardFragment.DashListener,
        TrendsFragment.TrendsListener, DiagnosticsScreenHelper.DiagnosticsFragmentDelegate,
        DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate,
        ConnectFragment.OnFragmentInteractionListener, SCallBacks {

    /**
     * Static, so the value is shared by every instance. The download handlers compare it with 1,
     * which redraws the dashboard on tablets, and with 2, which redisplays the trends view.
     */
    public static int fragmentID;
    public BluetoothLeService mService;
    public boolean fft = true;
    public boolean chart = true;
    public ConnectionDialog connectionDialog;
    public boolean tabletSize;
    private static DBHelper mydbhelper;
    private DashboardFragment dashFragment;
    private TrendsFragment trendsFragment;
    private MyFragment1 mTrendsFragment;
    private ScanFragment scanFragment;
    private boolean isSensorUnReged;
    private ApplicationHelper applicationHelper;
    private MqttConnection mqtt;
    /**
     * Downloads the active peripheral's data. It expects an active peripheral in ScanScreenHelper
     * and set values for applicationHelper, mService, mqtt, mydbhelper and scanFragment, and none
     * of them is null-checked. iAlert3 and iAlert3OHS use a compound BLE command, iAlert2 one of
     * two BluetoothLeService downloads and pressure sensors their own. Any other type starts no
     * download, but the dialog is still shown.
     */
    public void getInitialData() {

        // Cleared first and set true only when trends have been stored or the user cancels, so
        // other screens can tell that a download is still pending.
        ITTPeripheral.setHasDataDownloadingFromDashboardCompleted(false);

        // Scanning stops before connecting. In this method it restarts only in the OHS fill-mode
        // branch below.
        stopScan();

        // The role is read once here. Every callback below uses this captured value, even if the
        // role changes while the download runs.
        boolean canInitiateRegistration = RoleActions.canRoleInitiateAction(
                KeyStoreController.getKeyStore().getString("role", ""), "Registration");

        // Held as finals so callbacks arriving after the download keep working on this peripheral,
        // whichever one is active by then.
        final ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();
        final String deviceName = peripheral.getItemTitle();
        final LEPacket packet = peripheral.getPacket();
        final ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        final String tag = peripheral.getTag();

        connectionDialog = new ConnectionDialog(this, false);
        connectionDialog.setmHeaderDesc(getResources().getString(com.norreria.iAlert.R.string.downloading_data));

        connectionDialog.setmSubHeaderDesc(tag);
        connectionDialog.setStepFourDesc(getResources().getString(com.norreria.iAlert.R.string.downloading_data));

        // Cancel path. It marks the download finished, closes the link the same way it was opened
        // (applicationHelper for iAlert3 types, mService otherwise) and then navigates by
        // registration state.
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {

                ITTPeripheral.setHasDataDownloadingFromDashboardCompleted(true);

                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    applicationHelper.closeCurrentConnection();
                } else {
                    mService.disconnect();
                }

                scanFragment.isClicked = false;

                completeRefreshAnimation();

                // Registered or foreign sensors go straight to the dashboard. Unregistered,
                // no-info and claimed sensors need a previous connection for this name and type
                // before the dashboard and registration screen open; without one the user returns
                // to scanning with a message. Roles that may not register just get the dashboard.
                if (peripheral.isSensorRegistered() || peripheral.isSensorForeign()) {

                    showDashFragment(deviceName);

                } else if (peripheral.isSensorUnregistered() || peripheral.isSensorNoInfo()) {

                    if (canInitiateRegistration) {

                        if (mydbhelper.hasConnectedOnce(deviceName, sensorType)) {

                            showDashFragment(deviceName);
                            // Only unregistered sensors get the registration screen here; no-info
                            // sensors stop at the dashboard.
                            if (peripheral.isSensorUnregistered()) {
                                showRegistration(deviceName, true);
                            }
                        } else {
                            Toast.makeText(AfterDrawerActivity.this, com.norreria.iAlert.R.string.not_connected_sensor_message, Toast.LENGTH_LONG).show();
                            isSensorUnReged = false;
                            insertScanFragment();
                        }
                    } else {
                        showDashFragment(deviceName);
                    }
                } else if (peripheral.isSensorClaimed()) {
                    if (canInitiateRegistration) {
                        if (mydbhelper.hasConnectedOnce(deviceName, sensorType)) {
                            showDashFragment(deviceName);
                            showRegistration(deviceName, true);
                        } else {
                            Toast.makeText(AfterDrawerActivity.this, com.norreria.iAlert.R.string.not_connected_sensor_message, Toast.LENGTH_LONG).show();
                            insertScanFragment();
                        }
                    } else {
                        showDashFragment(deviceName);
                    }
                } else {
                    // Any other registration state returns to the scan list.
                    insertScanFragment();
                }

                connectionDialog.dismissNow();
            }
        });

        connectionDialog.show();

        // Releases the scan list's click guard after 4000 ms (4 s) even if the download is still
        // running.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scanFragment.isClicked = false;
            }
        }, 4000);

        /*
        Download initial data
        Need to determine which downloading routine
        (iAlert 1, 2, iAlert 3...?)
         */

        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            // Shared by the compound command as both its status and its completion handler.
            // completionHandler below is handed to it.
            final iAlert3DialogStatusUpdate dialogStatusUpdate = new iAlert3DialogStatusUpdate(this, connectionDialog);

            List<ITTBLECommand> commands = new ArrayList<>();

            /*
            Write SystemStructure requesting a manual trend
             */

            ITTiAlert3MutableSystemStructure systemStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            // Requesting a manual trend is the purpose of this write; the status handler below
            // waits for DidGetManualTrend.
            systemStructure.setDoManualTrend(true);

            final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(systemStructure);

            // Only DidGetManualTrend is forwarded to the dialog from the write command. Any other
            // status of this command is dropped here.
            ITTBLECommand.ITTBLECommandStatusUpdate commandStatusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                @Override
                public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus status) {
                    if (status == ITTBLECommand.ITTBLECommandStatus.DidGetManualTrend) {
                        dialogStatusUpdate.onITTBLECommandStatusChanged(status);
                    }
                }
            };

            ITTBLECommand.ITTBLECommandCompletionHandler commandCompletionHandler = new ITTBLECommand.ITTBLECommandCompletionHandler() {

                @Override
                public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {

                    // The dialog closes on every outcome, before the null and error checks.
                    connectionDialog.dismiss();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // On a null response only the animation stops. Nothing is stored and
                            // the screen does not change.
                            if (iAlertResponse == null) {
                                completeRefreshAnimation();
                                return;
                            }

                            // An error that comes with a response also leaves storage and screens
                            // untouched.
                            if (error != null || iAlertResponse == null) {
                                return;
                            }

                            ITTiAlert3SystemStructure systemStructure = (ITTiAlert3SystemStructure) iAlertResponse;

                            // One object is both saved to ObjectBox and set on the peripheral, so
                            // storage and the in-memory sensor share it.
                            iAlert3SystemStructure dbSystemStruct = new iAlert3SystemStructure(systemStructure);
                            ObjectBox.saveiAlert3SystemStructure(dbSystemStruct);

                            mydbhelper.addOpenSpace(deviceName, dbSystemStruct.getSensorOpenSpace());

                            // The last trend record read by the write command becomes the do-trend
                            // record, flagged and stored per sensor type.
                            final iAlert3TrendRecord doTrend = iAlert3TrendRecord.generateTrendRecord(command.getLastTrendRecord());
                            doTrend.setDoTrendRecord(true);

                            ObjectBox.saveiAlert3DoTrendRecord(sensorType, doTrend);

                            // OHS sensors also carry an oil-health structure. The cast to
                            // ITTiAlert3OilHealthSensor here sits outside the try below, so for
                            // the iAlert3OHS type the peripheral must be that class or the rest of
                            // this block does not run.
                            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(ohsSystemStructure);
                            }

                            // A failed cast or update is only logged; the dashboard is still shown
                            // below.
                            try {
                                ITTiAlert3Sensor iAlert3Sensor = (ITTiAlert3Sensor) peripheral;
                                iAlert3Sensor.setSystemStructure(dbSystemStruct);

                                iAlert3Sensor.setDoTrendRecord(doTrend);

                                ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The dashboard opens first, then registration goes on top for
                            // unregistered or claimed sensors when the role allows. Registered and
                            // foreign sensors stay on the dashboard.
                            showDashFragment(deviceName);

                            if (peripheral.isSensorRegistered() || peripheral.isSensorForeign()) {

                            } else if (peripheral.isSensorUnregistered()) {

                                if (canInitiateRegistration) {
                                    showRegistration(deviceName, false);
                                }
                            } else if (peripheral.isSensorClaimed()) {

                                if (canInitiateRegistration) {
                                    showRegistration(deviceName, false);
                                }

                            }

                        }
                    });
                }
            };
            command.setCommandStatusHandler(commandStatusUpdate);
            command.setCommandCompletionHandler(commandCompletionHandler);
            commands.add(command);

            ITTiAlert3GetTrendsCommand trendsCommand = new ITTiAlert3GetTrendsCommand();
            // Starts from the newest timestamp already stored for this sensor type and name, so
            // only newer trends are requested.
            trendsCommand.setFromiAlertTimestamp(ObjectBox.getLastTimeStamp(sensorType, deviceName));

            /*
            Get Trends
             */

            trendsCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, final Object iAlertResponse) {
                    // On error or an empty response nothing is stored, the download flag stays
                    // false and closeCurrentConnection is not called here.
                    if (error == null && iAlertResponse != null) {

                        ITTPeripheral.setHasDataDownloadingFromDashboardCompleted(true);

                        List records = (List) iAlertResponse;
                        List<iAlert3TrendRecord> trends = iAlert3TrendRecord.generateTrendRecords(records);
                        // Trends are saved before the hop to the main thread, so the date read
                        // there includes them.
                        ObjectBox.saveiAlert3TrendRecords(sensorType, trends, deviceName);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                peripheral.setDate(ObjectBox.getLastTrendDateFromBLE(sensorType, deviceName));

                                ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                                // Only views already on screen are refreshed.
                                if (dashFragment != null && dashFragment.isAdded()) {
                                    dashFragment.onRefreshLastUpdateLabel();
                                    if(tabletSize) {
                                        if (fragmentID == 1) {
                                            chart=true;
                                            showDashFragment(deviceName);
                                        }
                                    }
                                }

                                if (trendsFragment != null && fragmentID == 2 ) {
                                    chart = true;
                                    displayTrendsFragment(null);
                                }

                                // The connection closes only after the trends are stored and the
                                // UI is updated.
                                applicationHelper.closeCurrentConnection();

                            }
                        });

                    }
                }
            });

            // The write command was added first and the trends request second. This list order is
            // the order handed to the compound command.
            commands.add(trendsCommand);

            /*
            Create Compound Command
             */

            ITTBLECompoundCommand compoundCommand = ITTBLECompoundCommand.compoundCommandWithCommands(commands);

            // Completion of the whole compound command. Every outcome stops the refresh animation,
            // but only the OHS fill-mode refusal leads to any further action.
            ITTBLECommand.ITTBLECommandCompletionHandler completionHandler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeRefreshAnimation();

                            // this is the only 'real' error we will account for
                            if (error instanceof List && ((List) error).contains(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode)) {
                                // No fresh data was downloaded, so the dashboard opens on what is
                                // already stored and scanning restarts afterwards.
                                showDashFragment(deviceName);

                                if (peripheral.isSensorRegistered() || peripheral.isSensorForeign()) {

                                } else if (peripheral.isSensorUnregistered()) {

                                    if (canInitiateRegistration) {
                                        showRegistration(deviceName, false);
                                    }
                                } else if (peripheral.isSensorClaimed()) {

                                    if (canInitiateRegistration) {
                                        showRegistration(deviceName, false);
                                    }

                                }

                                // Restarts the scan stopped at the top of getInitialData.
                                applicationHelper.startScan();
                            }
                        }
                    });
                }
            };

            dialogStatusUpdate.setCommandCompletionHandler(completionHandler);
            compoundCommand.setCommandStatusHandler(dialogStatusUpdate);
            compoundCommand.setCommandCompletionHandler(dialogStatusUpdate);

            // Starts the BLE sequence; results come back only through the handlers above.
            applicationHelper.executeCommand(compoundCommand, packet);



        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

            // The hardware/software revision picks the protocol. Below 4 uses InitialDataCallBack;
            // 4 and above use InitialDataCallBack12. The same value is stored with the running
            // threshold in the newer path.
            int version = packet.getHardwareSoftwareRevision();

            if(version < 4) {

                mService.downloadInitialData(deviceName, new InitialDataCallBack(new DialogStatusUpdate(this, connectionDialog), peripheral.getPacket()) {

                    @Override
                    protected void trendsCompletionHandler(final InitialDataCallBackResult result) {

                        ITTPeripheral.setHasDataDownloadingFromDashboardCompleted(true);

                        // Trends and alarm trends go to separate tables. The last timestamps below
                        // are read after these inserts, so they include the records just
                        // downloaded.
                        mydbhelper.bulkInsertOneHundredRecords(result.getTrends(), "TRENDS", deviceName);
                        mydbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", deviceName);

                        // The sensor's timestamp from the counters is sent with each upload,
                        // together with the last stored timestamp of the matching table.
                        final int timestamp = result.getCounters().getTimestamp();

                        final long lastTimeStamp = mydbhelper.getLastTimeStamp(deviceName, "TRENDS");

                        mqtt.mqttUpload(result.getTrendsBytes(), "ialert/trends_hourly/", deviceName, timestamp, lastTimeStamp, AfterDrawerActivity.this);
                        // Alarm trends use the ALARM_TRENDS table's own last timestamp.
                        mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", deviceName, timestamp, mydbhelper.getLastTimeStamp(deviceName, "ALARM_TRENDS"), AfterDrawerActivity.this);

                        // Weekly report bytes may be absent. When present, they reuse the TRENDS
                        // timestamp.
                        if(result.getReportBytes() != null) {
                            mqtt.mqttUpload(result.getReportBytes(), "ialert/trends_weekly/", deviceName, timestamp, lastTimeStamp, AfterDrawerActivity.this);
                        }

                        // One-time cleanup per device. The preference key is "deleteOldReports"
                        // followed by the device name, and once it is set to true the deletion
                        // does not run again for that name.
                        if(!KeyStoreController.getKeyStore().getBoolean("deleteOldReports"+deviceName, false)) {
                            mydbhelper.deleteReportRecords(getCurrentDevice());
                            KeyStoreController.getKeyStore().setPreference("deleteOldReports"+deviceName, true);
                        }

                        runOnUiThread(new Runnable() {

                            public void run() {

                                // The last trend date is read after the inserts above, so it
                                // reflects them.
                                peripheral.setDate(mydbhelper.getLastTrendDateFromBLE(deviceName));
                                ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                                if (dashFragment != null && dashFragment.isAdded()) {
                                    dashFragment.onRefreshLastUpdateLabel();
                                    if(tabletSize) {
                                        if (fragmentID == 1) {
                                            chart=true;
                                            showDashFragment(deviceName);
                                        }
                                    }
                                }

                                if (mTrendsFragment != null && fragmentID == 2) {
                                    mTrendsFragment.reload();
                                    chart = true;
                                    displayChartFragment(null);
                                }

                                completeRefreshAnimation();

                                // The disconnect happens only after storing and refreshing.
                                mService.disconnect();
                            }
                        });
                    }

                    @Override
                    public void completionHandler(Object iAlertResponse) {

                        connectionDialog.dismiss();

                        runOnUiThread(new Runnable() {

                            public void run() {

                                // On a null response only the animation stops. Nothing is stored,
                                // uploaded or shown.
                                if (iAlertResponse == null) {
                                    completeRefreshAnimation();
                                    return;
                                }

                                InitialDataCallBackResult initialDataResult = (InitialDataCallBackResult) iAlertResponse;

                                // Each record is tagged with the device name before it is stored
                                // and uploaded. The VRMS record also gets the packet.
                                initialDataResult.getThresholdHigh().setDeviceName(deviceName);
                                initialDataResult.getThresholdLow().setDeviceName(deviceName);
                                initialDataResult.getVrms().setDeviceName(deviceName);
                                initialDataResult.getVrms().setPacket(peripheral.getPacket());
                                initialDataResult.getCounters().setiAlertName(deviceName);

                                // A database or cast failure is only logged. The uploads and
                                // navigation below run either way, using the same result objects.
                                try {

                                    mydbhelper.updaterthresoldHigh(initialDataResult.getThresholdHigh());
                                    mydbhelper.updaterthresoldlow(initialDataResult.getThresholdLow());
                                    mydbhelper.updateCounters(initialDataResult.getCounters(), initialDataResult.getVrms());
                                    mydbhelper.updateBatteryStats(initialDataResult.getBatteryRecord(), deviceName);
                                    mydbhelper.addOpenSpace(deviceName, initialDataResult.getOpenSpace());

                                    // The peripheral must be an ExampleListItem, or the cast
                                    // throws inside the try. applyBatteryCalculation is called
                                    // after both the battery record and the counters are set.
                                    ExampleListItem i = (ExampleListItem) peripheral;
                                    i.setBatteryRecord(initialDataResult.getBatteryRecord());
                                    i.setCounters(initialDataResult.getCounters());
                                    i.applyBatteryCalculation();
                                    i.setSensorOpenSpace(initialDataResult.getOpenSpace());

                                    ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The counters upload carries the sensor timestamp and the phone's
                                // current time in milliseconds. The other uploads pass 0 and 0.
                                mqtt.mqttUpload(initialDataResult.getCounters().getCountersBytes(), "ialert/counters/", deviceName, initialDataResult.getCounters().getTimestamp(), System.currentTimeMillis(), AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getBatteryRecord().getBatteryBytes(), "ialert/battery/", deviceName, 0, 0, AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", deviceName, 0, 0, AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", deviceName, 0, 0, AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getOpenSpace().getOpenSpaceBytes(),    "ialert/device_information/", deviceName, 0, 0, AfterDrawerActivity.this);

                                showDashFragment(deviceName);

                                if (peripheral.isSensorRegistered() || peripheral.isSensorForeign()) {

                                } else if (peripheral.isSensorUnregistered()) {

                                    // registration screen on top
                                    if (canInitiateRegistration) {
                                        showRegistration(deviceName, false);
                                    }
                                } else if (peripheral.isSensorClaimed()) {

                                    // registration screen on top
                                    if (canInitiateRegistration) {
                                        showRegistration(deviceName, false);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                mService.downloadInitialData12(deviceName, new InitialDataCallBack12(new DialogStatusUpdate(this, connectionDialog), peripheral.getPacket()) {
                    @Override
                    protected void trendsCompletionHandler(final InitialDataCallBack12Result result) {

                        ITTPeripheral.setHasDataDownloadingFromDashboardCompleted(true);

                        /* Write the required data to the db */
                        mydbhelper.bulkInsertOneHundredRecords(result.getTrends(), "TRENDS", deviceName);
                        mydbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", deviceName);
                        // Unlike the older path, reports are inserted here. A running threshold is
                        // stored only when the sensor returned one.
                        mydbhelper.insertReportRecords(result.getReports(), deviceName);
                        if(result.getRunningThreshold() != null) {
                            mydbhelper.addRunningThreshold(deviceName, version, result.getRunningThreshold());
                        }

                        /* MQTT Methods */

                        final int timestamp = result.getCounters().getTimestamp();

                        long lastTimeStamp = mydbhelper.getLastTimeStamp(deviceName, "TRENDS");

                        mqtt.mqttUpload(result.getRunThresholdBytes(), "ialert/threshold_running/", deviceName, 0, 0, AfterDrawerActivity.this);

                        mqtt.mqttUpload(result.getTrendsBytes(), "ialert/trends_hourly/", deviceName, timestamp, lastTimeStamp, AfterDrawerActivity.this);
                        mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", deviceName, timestamp, mydbhelper.getLastTimeStamp(deviceName, "ALARM_TRENDS"), AfterDrawerActivity.this);

                        if(result.getReportBytes() != null) {
                            mqtt.mqttUpload(result.getReportBytes(), "ialert/trends_weekly/", deviceName, timestamp, lastTimeStamp, AfterDrawerActivity.this);
                        }

                        runOnUiThread(new Runnable() {

                            public void run() {

                                peripheral.setDate(mydbhelper.getLastTrendDateFromBLE(deviceName));

                                ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                                if ((result.getTrends() == null || result.getTrends().isEmpty())
                                        && result.getAlarmTrends() != null) {
                                    result.getAlarmTrends().isEmpty();
                                }

                                if (dashFragment != null && dashFragment.isAdded()) {
                                    dashFragment.onRefreshLastUpdateLabel();
                                    if(tabletSize) {
                                        if (fragmentID == 1) {
                                            chart=true;
                                            showDashFragment(deviceName);
                                        }
                                    }
                                }

                                if (mTrendsFragment != null && fragmentID == 2) {
                                    mTrendsFragment.reload();
                                    chart = true;
                                    displayChartFragment(null);
                                }

                                mService.disconnect();

                                completeRefreshAnimation();

                            }
                        });

                    }

                    @Override
                    public void completionHandler(Object iAlertResponse) {

                        connectionDialog.dismiss();

                        runOnUiThread(new Runnable() {

                            public void run() {

                                if (iAlertResponse == null) {

                                    completeRefreshAnimation();
                                    return;
                                }

                                InitialDataCallBack12Result initialDataResult = (InitialDataCallBack12Result) iAlertResponse;

                                initialDataResult.getThresholdHigh().setDeviceName(deviceName);
                                initialDataResult.getThresholdLow().setDeviceName(deviceName);
                                initialDataResult.getVrms().setDeviceName(deviceName);
                                initialDataResult.getVrms().setPacket(peripheral.getPacket());
                                initialDataResult.getCounters().setiAlertName(deviceName);

                                try {

                                    mydbhelper.updaterthresoldHigh(initialDataResult.getThresholdHigh());
                                    mydbhelper.updaterthresoldlow(initialDataResult.getThresholdLow());

                                    // The newer protocol has its own counters update. The counters
                                    // set on the list item are first converted by
                                    // transformCounter.
                                    mydbhelper.updateCounters12(initialDataResult.getCounters(), initialDataResult.getVrms());

                                    // System parameters are stored only for names ScanScreenHelper
                                    // recognises as iAlert V3. Their upload below also needs a
                                    // non-null record.
                                    if(ScanScreenHelper.isiAlertV3(deviceName))
                                        mydbhelper.addITTSystemParamsRecord(deviceName, initialDataResult.getParamsRecord());

                                    mydbhelper.updateBatteryStats(initialDataResult.getBatteryRecord(), deviceName);
                                    mydbhelper.addOpenSpace(deviceName, initialDataResult.getOpenSpace());

                                    // for single item, do not iterate through all of them. Instead get the values updated!
                                    ExampleListItem i = (ExampleListItem) peripheral;
                                    i.setBatteryRecord(initialDataResult.getBatteryRecord());
                                    i.setCounters(InitialDataCallBack12.transformCounter(initialDataResult.getCounters()));
                                    i.applyBatteryCalculation();
                                    i.setSensorOpenSpace(initialDataResult.getOpenSpace());

                                    ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                                } catch (Exception e) {

                                    e.printStackTrace();

                                }

                                if(ScanScreenHelper.isiAlertV3(deviceName) && initialDataResult.getParamsRecord() != null)
                                    mqtt.mqttUpload(initialDataResult.getParamsRecord().getParamsData(), "ialert/system_params/", deviceName, 0, 0, AfterDrawerActivity.this);

                                mqtt.mqttUpload(initialDataResult.getCounters().getCountersBytes(), "ialert/counters/", deviceName, initialDataResult.getCounters().getTimestamp(), System.currentTimeMillis(), AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getBatteryRecord().getBatteryBytes(), "ialert/battery/", deviceName, 0, 0, AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", deviceName, 0, 0, AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", deviceName, 0, 0, AfterDrawerActivity.this);
                                mqtt.mqttUpload(initialDataResult.getOpenSpace().getOpenSpaceBytes(),    "ialert/device_information/", deviceName, 0, 0, AfterDrawerActivity.this);

                                showDashFragment(deviceName);

                                if (peripheral.isSensorRegistered() || peripheral.isSensorForeign()) {

                                } else if (peripheral.isSensorUnregistered()) {

                                    // registration screen on top
                                    if (canInitiateRegistration) {
                                        showRegistration(deviceName, false);
                                    }
                                } else if (peripheral.isSensorClaimed()) {

                                    // registration screen on top
                                    if (canInitiateRegistration) {
                                        showRegistration(deviceName, false);
                                    }


                                }

                            }
                        });

                    }
                });

            }


        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {


            // Pressure sensors have a single trend table, thresholds and an acquisition rate;
            // there is no battery or counters data.
            mService.downloadPressureInitialData(deviceName, new PressureInitialDataCallBack(new DialogStatusUpdate(this, connectionDialog), deviceName) {
                @Override
                protected void trendsCompletionHandler(final PressureInitialDataCallBackResult result) {

                    ITTPeripheral.setHasDataDownloadingFromDashboardCompleted(true);

                    /* Write the required data to the db */
                    mydbhelper.insertPressureTrendRecords(result.getTrends(), "TRENDS", deviceName);

                    int timestamp = result.getCurrent_timestamp();

                    // Read after the insert above, so it includes the pressure trends just stored.
                    long lastTimeStamp = mydbhelper.getLastPressureTimeStamp(deviceName, "TRENDS");

                    mqtt.mqttUpload(result.getTrendsBytes(), "ialert/pressure_trends/", deviceName, timestamp, lastTimeStamp, AfterDrawerActivity.this);

                    runOnUiThread(new Runnable() {

                        public void run() {

                            peripheral.setDate(mydbhelper.getLastPressureTrendDate(deviceName));
                            ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                            if (dashFragment != null && dashFragment.isAdded()) {

                                dashFragment.onRefreshLastUpdateLabel();

                                if(tabletSize) {
                                    if (fragmentID == 1) {
                                        chart=true;
                                        showDashFragment(deviceName);
                                    }
                                }
                            }

                            if (mTrendsFragment != null && fragmentID == 2) {
                                mTrendsFragment.reload();
                                chart = true;
                                displayChartFragment(null);
                            }

                            mService.disconnect();
                            completeRefreshAnimation();

                        }
                    });
                }

                @Override
                public void completionHandler(Object iAlertResponse) {

                    connectionDialog.dismiss();

                    runOnUiThread(new Runnable() {

                        public void run() {

                            if (iAlertResponse == null) {
                                completeRefreshAnimation();
                                return;
                            }

                            PressureInitialDataCallBackResult initialDataResult = (PressureInitialDataCallBackResult) iAlertResponse;

                            try {

                                // Thresholds and properties are stored under the device name.
                                // Failures are only logged and the uploads still run.
                                mydbhelper.updatePressureSensorThresholds(deviceName, initialDataResult.getThresholds());
                                mydbhelper.addPressureSensorProperties(deviceName, initialDataResult);

                                // for single item, do not iterate through all of them. Instead get the values updated!
                                ScanScreenHelper.peripheralDataDidUpdate(deviceName);

                            } catch (Exception e) {

                                e.printStackTrace();

                            }

                            mqtt.mqttUpload(initialDataResult.getThresholds().toData(), "ialert/pressure_thresholds/", deviceName, 0, 0, AfterDrawerActivity.this);
                            mqtt.mqttUpload(initialDataResult.getAcquisitionRateBytes(), "ialert/pressure_acquisition_rate/", deviceName, 0, 0, AfterDrawerActivity.this);

                            showDashFragment(deviceName);

                            if (peripheral.isSensorRegistered() || peripheral.isSensorForeign()) {

                            } else if (peripheral.isSensorUnregistered()) {

                                // registration screen on top
                                if (canInitiateRegistration) {
                                    showRegistration(deviceName, false);
                                }
                            } else if (peripheral.isSensorClaimed()) {

                                // registration screen on top
                                if(canInitiateRegistration) {
                                    showRegistration(deviceName, false);
                                }

                            }


                        }
                    });
                }
            });

        }


        // Set at the end of every call, whatever the sensor type. The download handlers set chart
        // again when they refresh the views.
        fft = true;
        chart = true;
    }

}
