package com.melvenia.charilaolaliotis.iAlert;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment1;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.routes.RoutePeripheral;
import com.melvenia.iAlert.routes.RouteStatus;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSensorManager;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSystemInfoAndUIDelegate;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTScanningProtocol;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.itt.ialert.equipfragment.EquipFragment;
import com.sjl.foreground.Foreground;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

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
        ConnectFragment.OnFragmentInteractionListener, SCallBacks {
    public static BluetoothAdapter mBluetoothAdapter;
    private final Object obj2 = new Object();

    private SegmentedGroup mSegmentedchart;
    public static int fragmentID;

    private TableLayout pressureContainer;
    private TableLayout container;
    private TextView titleLabel;

    private Switch mySwitch;

    CheckBox checkbox4;

    //bluetooth objects
    public BluetoothLeService mService;
    private boolean mBound;
    private ServiceConnection mConnection;

    private boolean canceled;
    private MenuItem searchItem;
    public MenuItem refreshItem;
    public TextView actionBarTitle;
    public RouteStatus routeStatus = null;

    private ApplicationHelper applicationHelper;
    private Handler scanningHandler;
    private Handler mHandler;
    private Timer rediscoverTimer;
    private Handler databaseHandler;
    private Foreground.Binding listenerBinding;

    private MqttConnection mqtt;

    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean areReceiversRegistered;
    private boolean isSensorUnReged;

    public boolean tabletSize;

    private LinearLayout maintable;
    private RelativeLayout trendsLayout;

    private FrameLayout framelayout;
    private LinearLayout fftlayout;
    private MyFragment1 mTrendsFragment;

    private FrameLayout iAlert3TrendsLayout;

    public MySlidingPaneLayout mDrawerLayout;
    private ScanFragment scanFragment;
    private EquipFragment equipfragment;

    private final BroadcastReceiver bleBroadcastReceiver1;
    private final BroadcastReceiver checkInternetReceiver;
    private final BroadcastReceiver refreshScanScreenReceiver;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home/up action should open or close the drawer.
        if (id == android.R.id.home) {
            // Falls through to super after toggling, since home does not return true here.
            switchDrawer();
        }

        if (id == R.id.action_login) {
            Intent intent = new Intent(AfterDrawerActivity.this,
                    MainActivity.class);
            startActivity(intent);
            // Finishing removes this activity, so Back from MainActivity does not return here.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void switchDrawer() {
        if (mDrawerLayout.isOpen()) {
            mDrawerLayout.closePane();
        } else {
            mDrawerLayout.openPane();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    /**
     * The first onStart only sets canceled and does not bind; every later start binds
     * BluetoothLeService with mConnection, and onStop unbinds only once canceled is true.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the Bluetooth LE service
        if (canceled) {
            Intent intent = new Intent(this, BluetoothLeService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            canceled = true;
        }
    }

    /**
     * deviceName is saved only while a device is current, so a restore must allow for the key
     * being absent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null && getCurrentDevice() != null) {
            outState.putString("deviceName", getCurrentDevice());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, so the flag guards it
        // and is cleared so a second pass skips it.
        if (areReceiversRegistered) {
            unregisterReceiver(bleBroadcastReceiver1);
            unregisterReceiver(checkInternetReceiver);
            unregisterReceiver(refreshScanScreenReceiver);
            areReceiversRegistered = false;
        }

        if (listenerBinding != null) {
            listenerBinding.unbind();
        }

        RoutesManager.closeRoutesThreads();

        // Stopping BluetoothLeService here ends it with the activity, not just the binding made in
        // onStart.
        stopService(new Intent(AfterDrawerActivity.this, BluetoothLeService.class));

        try {
            // An exception from super.onDestroy is logged and not rethrown, so the cleanup above
            // stays done.
            super.onDestroy();
        } catch (Exception e) {
            Log.d("Exception", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSensorUnReged) {
            isSensorUnReged = false;
        }

        // A cancelled Timer cannot be rescheduled, so each resume creates a new one; it runs at
        // once and then every 10 000 ms until onPause cancels it.
        rediscoverTimer = new Timer();
        rediscoverTimer.scheduleAtFixedRate(new TimerTask() {
            // This runs on the Timer thread, so the screen list and route updates are posted to
            // mHandler rather than done here.
            @Override
            public void run() {
                if (scanFragment != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ScanScreenHelper.updatePeripheralsInOutOfRangeLists();
                        }
                    });
                }
                // Out-of-range devices are only reported while the route is idle (no action
                // started, not in action mode) and has a last result to check against.
                if (routeStatus != null && !routeStatus.actionStarted && !routeStatus.isInActionMode
                        && routeStatus.route.getLastResult() != null) {
                    final ArrayList<String> movedOutORange = routeStatus.route.getLastResult().uncheckedDevicesMovedOutOfRange();
                    if (!movedOutORange.isEmpty()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < movedOutORange.size(); i++) {
                                    RoutePeripheral routePeri = new RoutePeripheral(movedOutORange.get(i));
                                    routeStatus.route.ittPeripheralDidMoveOutOfRange(routePeri);
                                }
                            }
                        });

                    }
                }
            }
        }, 0, 10 * 1000);

    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            Log.d("Exception", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
        // cancel stops further runs and purge drops the cancelled task; this relies on onResume
        // having created the timer.
        rediscoverTimer.cancel();
        rediscoverTimer.purge();
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.isEnabled();
        }
    }

    /**
     * After the dialog the current device is cleared and the drawer reset to item 0; the OK button
     * only dismisses.
     */
    private void showConnectionClosedWarning() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.connection_closed)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        setCurrentDevice(null);
        setupDrawerItems(0);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from the service
        if (canceled) {
            // unbindService throws when the connection is not currently bound; catching it keeps
            // onStop from failing in that state.
            try {
                unbindService(mConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mBound = false;
        }
    }

    /**
     * Finishes the activity when there is no Bluetooth manager, no adapter, or no BLE feature; in
     * that case the static adapter is left null.
     */
    private void checkBLEcompatibility() {
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager == null ? null : mBluetoothManager.getAdapter();
        // is Bluetooth supported on this device?
        if (mBluetoothManager == null || mBluetoothAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.ble_support),
                    Toast.LENGTH_SHORT
            ).show();
            finish();
        }
    }

    private void enableBluetoothForResult() {
        // From Android 12 the scan, advertise and connect permissions must be granted before
        // Bluetooth can be enabled, so they are requested first (request code 7). Otherwise the
        // system enable dialog is started with request code 0, which onActivityResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !areNewBluetoothPermissionsGranted()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_ADVERTISE",
                    "android.permission.BLUETOOTH_CONNECT"}, 7);
        } else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode ,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the Bluetooth enable dialog, is handled here; a refusal just shows
        // a message and does not start a scan.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                bluetoothIsEnabled();
            } else {
                showMessage(getResources().getString(R.string.bluetooth_must_be_enabled));
            }
        }
    }

    private void bluetoothIsEnabled() {
        // Serializes this check-and-start sequence on obj2. The permissions are asked again with
        // request code 8 if they are still missing, and scan parameters are initialized only when
        // the helper reports them uninitialized.
        synchronized (obj2) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !areNewBluetoothPermissionsGranted()) {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_ADVERTISE",
                        "android.permission.BLUETOOTH_CONNECT"}, 8);
            } else {
                showMessage(getResources().getString(R.string.bluetooth_enabled));
                if (applicationHelper != null) {
                    if (applicationHelper.isBluetoothAvailable() && applicationHelper.getSensorManager() != null) {
                        if (!applicationHelper.areScanningSettingsInitialized()) {
                            applicationHelper.getSensorManager().initializeBleScanParametersAfterBluetoothIsEnabled();
                        }
                        startScan();
                    }
                }
            }
        }
    }

    /**
     * The "refresh" receiver is registered not exported, so only broadcasts from this app reach
     * it. The flag lets onDestroy unregister all three exactly once.
     */
    private void registerReceivers() {
        //Check to see if Bluetooth gets turned ON/OFF during lifecycle
        IntentFilter bleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleBroadcastReceiver1, bleFilter);
        IntentFilter e = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(checkInternetReceiver, e);
        IntentFilter refreshScanScreenFilter = new IntentFilter("refresh");
        ContextCompat.registerReceiver(this, refreshScanScreenReceiver, refreshScanScreenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        areReceiversRegistered = true;
    }

    private void initializeScanningParameters() {
        applicationHelper = ApplicationHelper.getInstance();
        ITTSystemInfoAndUIDelegate systemInfo = new ITTSystemInfoAndUIDelegate() {
            @Override
            public void enableBluetooth() {
                enableBluetoothForResult();
            }

            @Override
            public boolean isNetworkReachable() {
                return ApplicationHelper.isNetworkReachable(AfterDrawerActivity.this);
            }

            @Override
            public String getIPAddress() {
                return ApplicationHelper.getIPAddress();
            }
        };
        ITTSensorManager sensorManager = null;
        try {
            // The sensor manager is built on scanningHandler's looper, so scan callbacks arrive on
            // that thread. If creation throws ClassNotFoundException, no scan delegate or helper
            // MQTT delegate is set, but the mqtt delegate below is still set.
            sensorManager = applicationHelper.createSensorManager(getApplicationContext(), ITTSensorManager.ITTIoTDataEnvironment.ITTProd, scanningHandler.getLooper(), "", systemInfo);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        if (sensorManager != null) {
            sensorManager.addScanDelegate(new ITTScanningProtocol() {
                @Override
                public void ittSensorManagerDidDetectIAlert(ITTSensorManager sensorManager, ScanResult scanResult, ITTLEPacket packet) {
                        String deviceName = scanResult.getScanRecord().getDeviceName();
                        if (deviceName == null) {
                            deviceName = packet.getiAlertID();
                        }
                        UpdateDatabaseRunnable runnable = new UpdateDatabaseRunnable();
                        runnable.setScanResult(scanResult);
                        runnable.setIttlePacket(packet);
                        // Each detected packet becomes its own runnable on databaseHandler, so
                        // database work leaves the scanning thread and runs in arrival order.
                        databaseHandler.post(runnable);
                }

                @Override
                public void ittSensorManagerDidDetectIAlert3InBootloaderMode(ITTSensorManager sensorManager, String peripheralName, ScanResult scanResult, ITTLEPacket packet, boolean isDeviceInBootloaderSession) {
                    // In the bootloader callback a missing packet is dropped rather than queued.
                    if (packet != null) {
                        UpdateDatabaseRunnable runnable = new UpdateDatabaseRunnable();
                        runnable.setScanResult(scanResult);
                        runnable.setIttlePacket(packet);
                        databaseHandler.post(runnable);
                    }
                }
            });
            applicationHelper.setMqttConnectionStatusDelegate(this);
        }
        mqtt.setMqttConnectionStatusDelegate(this);
    }

    private void startScan() {
        // Runs 1000 ms later on mHandler. Stopping first makes a scan already in progress restart
        // instead of running twice.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (applicationHelper != null) {
                    applicationHelper.stopScan();
                    applicationHelper.startScan();
                }
            }
        }, 1000);
    }

    public void stopScan() {
        if (applicationHelper != null) {
            applicationHelper.stopScan();
        }
    }

    /**
     * Parses src four bits per hex digit and returns its binary form left-padded with zeros to
     * exactly n characters; for example "A3" with n = 8 gives 163, "10100011", and "3" with n = 4
     * gives "11" padded to "0011". A value needing more than n bits throws
     * IllegalArgumentException, and digits beyond the sixteenth shift earlier bits out of the
     * long.
     */
    private static String hexStringToNBitBinary(final String src, int n) {
        long hex = 0;
        // Converting Hex to integer
        for (int i = 0; i < src.length(); i++) {
            hex <<= 4; // num *= 16
            hex |= Character.digit(src.charAt(i), 16);
        }
        String binary = Long.toBinaryString(hex);
        int len = binary.length();
        if (len == n) {
            return binary;
        } else if (len < n) {
            int lz = n - len;

            char[] result = new char[n];
            for (int i = 0; i < lz; i++) // pad with leading 0's
                result[i] = '0';
            binary.getChars(0, len, result, lz);

            return new String(result);
        } else {
            throw new IllegalArgumentException("Hex String is not a N bit number!");
        }
    }


    /**
     * Reads the string right to left, the last character being bit 0; any character other than '1'
     * counts as zero but still takes a bit position. For example "1010" gives 8 + 2 = 10.
     */
    public Integer binaryToInteger(String binary) {
        char[] numbers = binary.toCharArray();
        Integer result = 0;
        int count = 0;
        for (int i = numbers.length - 1; i >= 0; i--)
            if (numbers[i] == '1')
                result += (int) Math.pow(2, (count++));
            else
                count++;
        return result;
    }


    public void enableSearchItem() {
        if (searchItem != null) {
            searchItem.setVisible(true); //enable search item
            // LightingColorFilter multiplies each colour channel by 0 and adds 0, so every channel
            // becomes 0 and the icon is drawn black.
            searchItem.getIcon().setColorFilter(new LightingColorFilter(0xFF000000, 0xFF000000));
        }
    }


    /**
     * Closes any open sensor connection in both the service and the helper before scanning again,
     * then shows the scan fragment. fragmentID 0 and drawer item 0 mark the scan screen.
     */
    private void insertScanFragment() {
        equipfragment = null;
        Log.i("Analytics", "Setting screen name: Scan Screen");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Scan Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ScanFragment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        if (mService != null) {
            mService.closeActiveConnection();
        }
        if (applicationHelper != null) {
            applicationHelper.closeCurrentConnection();
        }
        startScan();

        try {
            this.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.content_frame, scanFragment).commit();

            setCurrentDevice(null);
            hideMenuItems();
            fragmentID = 0;
            RoutesManager.setAllRoutesCall(false);
            invalidateOptionsMenu();

            actionBarTitle.setText(getResources().getString(R.string.scan_device_caps));
            // new Handler() uses the calling thread's looper; posting delays the layout switch
            // until after the current work, after the fragment commit is queued.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    trendsLayout.setVisibility(View.GONE);
                    iAlert3TrendsLayout.setVisibility(View.GONE);
                    maintable.setVisibility(View.GONE);
                    fftlayout.setVisibility(View.GONE);
                    framelayout.setVisibility(View.VISIBLE);
                }
            });
            setupDrawerItems(0);
            if (tabletSize) {
                if (scanFragment != null) {
                    scanFragment.refreshScanScreenForTablet();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as insertScanFragment except that it does not close the service or helper connection
     * first.
     */
    private void insertScanFragmentAfterOTAFirmwareUpdate() {
        equipfragment = null;
        Log.i("Analytics", "Setting screen name: Scan Screen");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Scan Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "ScanFragment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        startScan();

        try {
            this.getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.content_frame, scanFragment).commit();

            setCurrentDevice(null);
            hideMenuItems();
            fragmentID = 0;
            RoutesManager.setAllRoutesCall(false);
            invalidateOptionsMenu();

            actionBarTitle.setText(getResources().getString(R.string.scan_device_caps));
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    trendsLayout.setVisibility(View.GONE);
                    iAlert3TrendsLayout.setVisibility(View.GONE);
                    maintable.setVisibility(View.GONE);
                    fftlayout.setVisibility(View.GONE);
                    framelayout.setVisibility(View.VISIBLE);
                }
            });
            setupDrawerItems(0);
            if (tabletSize) {
                if (scanFragment != null) {
                    scanFragment.refreshScanScreenForTablet();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawsapmle(String sampleID) {
        drawsapmle(sampleID, null);
    }

    /**
     * sampleID is not read. The one-argument form passes a null title. Shows the main table and
     * hides the scan frame and both trends layouts.
     */
    private void drawsapmle(String sampleID, String descr) {
        framelayout.setVisibility(View.GONE);
        maintable.setVisibility(View.VISIBLE);
        actionBarTitle.setText(descr);

        trendsLayout.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        refreshItem.setVisible(true);
    }

    /**
     * Requires ScanScreenHelper to have an active peripheral and mService to be non-null. Scanning
     * is stopped before the service connects to deviceName.
     */
    public void getInitialData(String deviceName) {
        isSensorUnReged = ScanScreenHelper.getActivePeripheral().isSensorUnregistered();
        setCurrentDevice(deviceName);
        // The refresh item reloads data for the current device through the no-argument
        // getInitialData.
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getInitialData();
                return true;
            }
        });
        stopScan();
        mService.setDevicename(deviceName);
        mService.initialize();
        mBound = true;

        getInitialData();
        setupDrawerItems(0);
    }

    private void configureRadioButtons() {

        mSegmentedchart = (SegmentedGroup) findViewById(R.id.pagersegment);

        mSegmentedchart.setTintColor(Color.rgb(141, 157, 178));
        mSegmentedchart.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Selections made before the trends fragment exists are ignored.
                if (mTrendsFragment == null) {
                    return;
                }

                if (i == R.id.button21) {
                    mTrendsFragment.switchToWeekly();
                } else {
                    mTrendsFragment.switchToHourly();
                    // Toggling the checkbox off and on fires its listener again, so its series is
                    // reapplied after switching to hourly mode.
                    if (checkbox4.isChecked()) {
                        checkbox4.setChecked(false);
                        checkbox4.setChecked(true);
                    }
                }
            }

        });

        titleLabel = (TextView) findViewById(R.id.labelForGraph);

        mySwitch = (Switch) findViewById(R.id.my_switch);

        mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateUIOnChartModeChange(b);
            }
        });

        container = (TableLayout) findViewById(R.id.idTableInRadioGroup);
        pressureContainer = (TableLayout) findViewById(R.id.idTableInRadioGroupPressure);

    }
}
