package com.melvenia.charilaolaliotis.iAlert;
import android.os.Handler;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.ObjectBox;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureEraseCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.ZeroPressureCallback;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.EraseCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.itt.ialert.equipfragment.EquipFragment;
import com.melvenia.userdetails.KeyStoreController;
import org.json.JSONObject;

/**
 * Screen that sends maintenance commands (MAC reset, zero pressure, erase) to the peripheral
 * ScanScreenHelper marks active, then updates the stored data and the peripheral object from the
 * result.
 */
public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate,
        DashboardFragment.DashListener, TrendsFragment.TrendsListener,
        DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate,
        FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        LocationDetailsFragment.OnFragmentInteractionListener,
        GattCallback.BluetoothGattStatusUpdate,
        ConnectFragment.OnFragmentInteractionListener,SCallBacks {
    public BluetoothLeService mService;

    public ConnectionDialog connectionDialog;

    private ApplicationHelper applicationHelper;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static DBHelper mydbhelper;

    /**
     * Every database write in the command callbacks is posted here rather than run inside the
     * callback.
     */
    private Handler databaseHandler;

    private EquipFragment equipfragment;

    //display the reset MAC address dialog
    public void sendResetMACIDCommand() {
        // Requires an active peripheral in ScanScreenHelper.
        ITTPeripheral sp = ScanScreenHelper.getActivePeripheral();

        LEPacket packet = sp.getPacket();
        String assetID = sp.getTag();

        // Each call replaces the field, and the listeners below read the field rather than a
        // local, so they act on the most recently created dialog.
        connectionDialog = new ConnectionDialog(this, false);
        connectionDialog.setDoCommand(true);

        String devString = getResources().getString(com.norreria.iAlert.R.string.reset_mac_address);
        connectionDialog.setmHeaderDesc(devString);
        connectionDialog.setmSubHeaderDesc(assetID);
        connectionDialog.show();
        // Cancelling closes the iAlert3 connection held by applicationHelper, not mService.
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismiss();
            }
        });

        // Scanning is stopped before the command connects to the sensor.
        stopScan();

        // The packet must be an iAlert3 advertising packet, or this cast throws
        // ClassCastException.
        ITTiAlert3MutableSystemStructure sys = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
        // Clearing the MAC ID goes out in the same write as a factory reset.
        sys.setClearMacID(true);
        sys.setDoFactoryReset(true);
        executeIAlert3DoCommand(new ITTiAlert3SystemStructureWriteCommand(sys));
    }

    /**
     * Runs a system-structure write on the active peripheral through applicationHelper. Progress
     * is shown in connectionDialog, which the caller must create first.
     */
    private void executeIAlert3DoCommand(final ITTiAlert3SystemStructureWriteCommand command) {
        final ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();

        final ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        LEPacket packet = peripheral.getPacket();
        final String deviceName = peripheral.getItemTitle();

        // This object is set below as both status and completion handler, so it drives the dialog
        // for the whole command.
        iAlert3DialogStatusUpdate updateStatusHandler = new iAlert3DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog);
        updateStatusHandler.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
            @Override
            public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                // runOnUiThread is used because the dialog and the fragment are touched here.
                AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The connection is closed and the dialog dismissed whether or not the
                        // command succeeded.
                        applicationHelper.closeCurrentConnection();
                        connectionDialog.dismiss();

                        // Storage and peripheral state change only when there is no error and a
                        // response exists.
                        if (error == null && iAlertResponse != null) {
                            ITTiAlert3SystemStructure structure = command.getiAlertResponse();
                            iAlert3SystemStructure systemStructure = new iAlert3SystemStructure(structure);

                            ObjectBox.saveiAlert3SystemStructure(systemStructure);
                            // Open space is stored under the device name (item title), not the
                            // sensor ID.
                            mydbhelper.addOpenSpace(deviceName, systemStructure.getSensorOpenSpace());
                            ((ITTiAlert3Sensor)peripheral).setSystemStructure(systemStructure);


                            // Comparing ordinals matches comparing the enum constants. Only oil
                            // health sensors get the extra structure, and the cast below relies on
                            // this check.
                            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                iAlert3OHSSystemStructure oilSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());

                                ObjectBox.saveiAlert3OHSSystemStructure(oilSystemStructure);
                                ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(oilSystemStructure);
                            }

                            // Refreshing after the stores are updated lets the fragment show the
                            // new structure.
                            equipfragment.refresh();
                        }
                    }
                });
            }
        });
        command.setCommandStatusHandler(updateStatusHandler);
        command.setCommandCompletionHandler(updateStatusHandler);

        applicationHelper.executeCommand(command, packet);
    }

    /**
     * Zero pressure goes through mService rather than applicationHelper, so cancelling disconnects
     * mService.
     */
    public void sendZeroPressureCommand() {
        ITTPeripheral sp = ScanScreenHelper.getActivePeripheral();
        String deviceName = sp.getItemTitle();
        String assetID = sp.getTag();

        connectionDialog = new ConnectionDialog(this, false);
        connectionDialog.setmHeaderDesc(getResources().getString(com.norreria.iAlert.R.string.send_zero_pressure));
        connectionDialog.setmSubHeaderDesc(assetID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                mService.disconnect();
                connectionDialog.dismiss();
            }
        });

        stopScan();

        mService.sendZeroPressureCommand(deviceName,
                new ZeroPressureCallback(new DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog)) {
                    @Override
                    public void completionHandler(Object obj) {
                        final Boolean didRequest;

                        // A null result returns without reaching the disconnect below.
                        if (obj == null) {
                            return;
                        }

                        didRequest = (Boolean) obj;
                        AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(didRequest) {
                                }
                            }
                        });
                        // Disconnects once a non-null result has been reported.
                        mService.disconnect();
                    }
                }
        );
    }

    /**
     * iAlert2 and pressure sensors are erased through mService commands. iAlert3 and iAlert3OHS
     * get a factory-reset structure write through applicationHelper.
     */
    public void sendEraseCommand(final boolean removeAsset, final ITTPeripheral.SensorType sensorType) {
        ITTPeripheral sp = ScanScreenHelper.getActivePeripheral();
        final String deviceName = sp.getItemTitle();
        final String assetID = sp.getTag();


        connectionDialog = new ConnectionDialog(this, false);
        connectionDialog.setDoCommand(true);
        // Both iAlert3 types show the factory-reset title, and the rest show the erase title.
        connectionDialog.setmHeaderDesc(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() ?
                getResources().getString(com.norreria.iAlert.R.string.factory_reset_sensor) : getResources().getString(com.norreria.iAlert.R.string.send_erase));
        connectionDialog.setmSubHeaderDesc(assetID);
        connectionDialog.show();
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // Cancel must close the same connection the matching branch below opens.
                if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    applicationHelper.closeCurrentConnection();
                } else {
                    mService.disconnect();
                }

                connectionDialog.dismiss();
            }
        });

        stopScan();

        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

            mService.sendEraseCommand(deviceName,
                    new EraseCallback(new DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog)) {
                        @Override
                        public void completionHandler(Object obj) {
                            Boolean didRequest;

                            // A null result returns without disconnecting.
                            if (obj == null) {
                                return;
                            }

                            didRequest = (Boolean) obj;
                            if (didRequest) {
                                // Cleanup runs on databaseHandler, and the asset removal below
                                // does not wait for it.
                                databaseHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mydbhelper.deleteIAlertInformationAfterErase(deviceName, sensorType);
                                    }
                                });
                                // The asset is released only after the sensor accepted the erase.
                                if (removeAsset) {
                                    removeAssetFromSensor(sp, deviceName, assetID);
                                }
                            }

                            mService.disconnect();
                        }
                    }
            );
        } else if(sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

                    mService.sendPressureEraseCommand(deviceName,
                            new PressureEraseCallback(new DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog)) {
                                @Override
                                public void completionHandler(Object obj) {
                                    Boolean didRequest;

                                    // A null result returns without disconnecting.
                                    if (obj == null) {
                                        return;
                                    }

                                    didRequest = (Boolean) obj;
                                    if (didRequest) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mydbhelper.deleteIAlertInformationAfterErase(deviceName, sensorType);
                                            }
                                        });
                                        // The asset is released only after the sensor accepted the
                                        // erase.
                                        if (removeAsset) {
                                            removeAssetFromSensor(sp, deviceName, assetID);
                                        }
                                    }

                                    mService.disconnect();
                                }
                            }
                    );

        } else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            LEPacket packet = sp.getPacket();

            ITTiAlert3MutableSystemStructure sys = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            // Unlike sendResetMACIDCommand, setClearMacID is not set here, so only the factory
            // reset is requested.
            sys.setDoFactoryReset(true);
            ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(sys);

            iAlert3DialogStatusUpdate updateStatusHandler = new iAlert3DialogStatusUpdate(AfterDrawerActivity.this, connectionDialog);
            updateStatusHandler.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                    AfterDrawerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applicationHelper.closeCurrentConnection();
                            connectionDialog.dismiss();

                            // Refresh, cleanup and asset removal happen only with no error and a
                            // non-null response.
                            if (error == null && iAlertResponse != null) {
                                equipfragment.refresh();

                                databaseHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mydbhelper.deleteIAlertInformationAfterErase(deviceName, sensorType);
                                    }
                                });

                                if (removeAsset) {
                                    // Oil health sensors keep their asset: returning here skips
                                    // removeAssetFromSensor.
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                        return;
                                    }

                                    removeAssetFromSensor(sp, deviceName, assetID);
                                }
                            }
                        }
                    });
                }
            });
            command.setCommandStatusHandler(updateStatusHandler);
            command.setCommandCompletionHandler(updateStatusHandler);

            applicationHelper.executeCommand(command, packet);
        }
    }

    /**
     * Detaches the asset from the sensor on the server first, then clears it locally only if the
     * server accepted.
     */
    private void removeAssetFromSensor(final ITTPeripheral peripheral, final String deviceName, final String assetID) {
        // With no stored account ID, an empty string is sent.
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        // The dialog is dismissed on any response, success or error.
        final SimpleDialog dialog = new SimpleDialog(this);
        dialog.show();
        final String sensorID = peripheral.getSensorID();
        ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody updateSensorBody =
                new ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody(accountID, "", true, assetID);
        ITTiAlertGetiAlertData.updateUserSensor(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String err, Object obj) {
                dialog.dismiss();
                // The database and the in-memory peripheral get the same values (empty asset ID,
                // ownership 2) so they agree.
                if (err == null) {
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mydbhelper.addSensorAssetIDs(deviceName, sensorID, "");
                            mydbhelper.addSensorOwnership(deviceName, 2);
                        }
                    });
                    peripheral.setAssetID("");
                    peripheral.setOwnership(2);
                } else {

                    // The server's error text is appended to the message.
                    Toast.makeText(AfterDrawerActivity.this, getResources().getString(com.norreria.iAlert.R.string.send_erase_asset_error)+" "+err, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCompletion(String error, JSONObject response) {
                //do not care
            }
        }, sensorID, updateSensorBody);
    }
}
