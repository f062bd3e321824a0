package com.melvenia.charilaolaliotis.iAlert;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment1;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DrawerArrayAdapter;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral.SensorType;
import com.melvenia.iAlert.routes.RouteStatus;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.HashMap;

/**
 * Hosts every screen reached from the drawer. Only one screen shows at a time: each display method
 * sets the visibility of the shared layout containers and replaces the fragment inside the
 * container it uses. The listener interfaces let the hosted fragments and connection callbacks
 * report back here.
 */
public class AfterDrawerActivity extends AppCompatActivity
        implements ITTAWSMqttConnectionStatusDelegate, DashboardFragment.DashListener, TrendsFragment.TrendsListener,
        DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate, ConnectFragment.OnFragmentInteractionListener, SCallBacks {

    /**
     * This is static, so it is shared by all instances. Both trend screens set it to 2.
     */
    public static int fragmentID;
    public static MainActivity.Accounts[] accounts;
    /*---------------------------------------DRAWER--------------------------------------*/
    public MySlidingPaneLayout mDrawerLayout;
    private ListView mDrawerList;
    private TextView drawer_footer_iot_information;
    private DrawerArrayAdapter adapter;
    private String[] items;
    private TypedArray menuImages;
    /*---------------------------------------Tool_bar------------------------------------*/
    public TextView actionBarTitle;
    /*---------------------------------------MAIN_LINEAR_LAYOUT_TABLE--------------------*/
    private LinearLayout maintable;
    /*---------------------------------------DASH----------------------------------------*/
    private Button exportItemDash;
    private Button refreshItemDash;
    private FrameLayout dash;
    /*---------------------------------------TRENDS & CHART------------------------------*/
    private RelativeLayout trendsLayout;
    private FrameLayout iAlert3TrendsLayout;
    private FrameLayout framelayout;
    private LinearLayout fftlayout;
    private SegmentedGroup mSegmentedchart;
    private Switch mySwitch;
    CheckBox checkbox5;
    CheckBox checkbox6;
    /**
     * While true, the next call to displayTrendsFragment or displayChartFragment builds a new
     * fragment. Each sets it false after committing. The flag is shared, so whichever screen runs
     * first uses it up and the other takes its else path.
     */
    public boolean chart = true;
    private TrendsFragment trendsFragment;
    private MyFragment1 mTrendsFragment;
    private FragmentManager fm;

    /**
     * When set, drawerSelected pops it and clears it before any navigation.
     */
    public RouteStatus routeStatus = null;

    // Guards updates of the IoT information text
    private final Object lock = new Object();

    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Trends Fragment
     */

    public void displayTrendsFragment(Object series) {
        // Display Trends Screen
        // FirebaseAnalytics
        Log.i("Analytics", "Setting screen name: Trends Screen");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Trends Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "TrendsFragment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        // If we're first entering the screen, setup the fragment.
        String deviceName;
        // The active peripheral must be non-null here, because its title is read without a check.
        ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
        deviceName = activePeripheral.getItemTitle();

        if (chart) {
            if (trendsFragment != null) {
                trendsFragment.reset();
            }

            // If we're first entering this screen, then make a new instance of the Fragment.
            trendsFragment = TrendsFragment.newInstance(deviceName);

            // The requested series is captured and applied only from the init callback, once the
            // new fragment reports that its chart is ready. A null series leaves the fragment's
            // default view.
            trendsFragment.setmOnChartInitializedHandler(new TrendsFragment.onChartInitializedHandler() {
                @Override
                public void onChartInitialized(iAlert3TimestampedRecord.SeriesType st, int rv) {
                    if (series != null)
                        trendsFragment.showSpecificSeries((iAlert3TimestampedRecord.SeriesType) series);
                }
            });

            // commitAllowingStateLoss does not throw after onSaveInstanceState. In that case the
            // replacement can be lost when the activity state is restored.
            fm.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.ialert3_pagerlayout, trendsFragment)
                    .commitAllowingStateLoss();
            chart = false;
        } else {
            // We've been here before, w/a pre-configured chart
            if (series != null)
                trendsFragment.showSpecificSeries((iAlert3TimestampedRecord.SeriesType) series);
        }

        // The iAlert3 trends container is shown and the iAlert2/pressure trendsLayout is hidden.
        // displayChartFragment does the reverse.
        dash.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.VISIBLE);
        exportItemDash.setVisibility(View.GONE);
        refreshItemDash.setVisibility(View.GONE);
        trendsLayout.setVisibility(View.GONE);
        maintable.setVisibility(View.VISIBLE);
        fftlayout.setVisibility(View.GONE);
        framelayout.setVisibility(View.GONE);
        actionBarTitle.setText(R.string.trending_title);
        fragmentID = 2;
        invalidateOptionsMenu();
    }

    /**
     * Used for iAlert2 and pressure sensors. For iAlert2, series must be a MyFragment.SeriesType;
     * for pressure, a MyFragment.PressureSeriesType. Any other type fails at the cast.
     */
    public void displayChartFragment(Object series) {
        // Display Chart Screen
        // FirebaseAnalytics
        Log.i("Analytics", "Setting screen name: Trends Screen");
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Trends Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "MyFragment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

        dash.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        exportItemDash.setVisibility(View.GONE);
        refreshItemDash.setVisibility(View.GONE);
        framelayout.setVisibility(View.GONE);
        fftlayout.setVisibility(View.GONE);
        maintable.setVisibility(View.VISIBLE);
        trendsLayout.setVisibility(View.VISIBLE);
        ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
        final SensorType sensorType = activePeripheral.getSensorType();
        // Comparing ordinals gives the same result as comparing the enum constants with ==.
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
            mSegmentedchart.check(R.id.button22);
        }
        if (chart) {
            if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
                // The switch is turned off before the new fragment exists, so the init callback
                // treats the VRMS mode as active.
                mySwitch.setChecked(false);
                if (series == null)
                    showSeries(null);
                else
                    showSeries((MyFragment.SeriesType) series);
            }
            // If we're first entering this screen, then make a new instance of the Fragment.
            if (mTrendsFragment != null) {
                mTrendsFragment.reset();
            }
            mTrendsFragment = MyFragment1.newInstance(getCurrentDevice());

            mTrendsFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
                @Override
                public void onChartInitialized(MyFragment.SeriesType st) {
                    if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
                        // This callback can fire for several series types. It acts only on the
                        // first type of the current mode: VRMS_X with the switch off, or
                        // KURTOSIS_X with it on. Other types are ignored, so the requested series
                        // is applied once.
                        if ((st == MyFragment.SeriesType.VRMS_X && mySwitch.isChecked() == false)
                                || (st == MyFragment.SeriesType.KURTOSIS_X && mySwitch.isChecked() == true)) {
                            if (series == null)
                                showSeries(null);
                            else
                                showSeriesAndFire((MyFragment.SeriesType) series);
                        }
                    }
                }

                @Override
                public void onChartInitialized(MyFragment.PressureSeriesType st) {
                    if (series != null) {
                        configurePressureSeriesVisibility((MyFragment.PressureSeriesType) series);
                    }
                }
            });

            // If we're just surfacing the Trends tab, attach a listener for KURT/VRMS change
            if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
                // Register a listener - we've switched modes
                mTrendsFragment.setmOnChartModeChangedHandler(new MyFragment.onChartModeChangedHandler() {
                    @Override
                    public void onChartModeChanged(MyFragment.SeriesType st) {
                        // Uses the same mode rule as the init callback. After a mode change it
                        // falls back to the default view, not to the series requested earlier.
                        if ((st == MyFragment.SeriesType.VRMS_X && mySwitch.isChecked() == false)
                                || (st == MyFragment.SeriesType.KURTOSIS_X && mySwitch.isChecked() == true)) {
                            // Default view for iAlert 2
                            showSeries(null);
                        }
                    }
                });
            }
            // A failed transaction is only logged. chart is still set false below, so the next
            // call takes the pre-configured branch.
            try {
                fm.beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .replace(R.id.trend_graph_layout, mTrendsFragment)
                        .commitAllowingStateLoss();
            } catch (Exception exception) {
                // Guards against a null exception message.
                Log.d("Exception", exception.getLocalizedMessage() != null ? exception.getLocalizedMessage() : "");
            }
            chart = false;
        } else {
            // We've been here before, w/a pre-configured chart
            if (series != null && sensorType.ordinal() == SensorType.iAlert2.ordinal())
                showSeriesAndFire((MyFragment.SeriesType) series);
            // Both boxes are checked first so that configurePressureSeriesVisibility starts with
            // both series shown. It then clears every box except the requested one.
            if (series != null && sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {
                checkbox5.setChecked(true);
                checkbox6.setChecked(true);
                configurePressureSeriesVisibility((MyFragment.PressureSeriesType) series);
            }
        }

        // Set title text
        actionBarTitle.setText(R.string.trending_title);

        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
            // Set checkbox state and callbacks
            configureCheckboxes();
        } else if (sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {
            configurePressureCheckboxes();
        }

        // With no requested series, pressure sensors default to showing both series. The runnable
        // is posted to the current thread's looper, so it runs after this method returns and after
        // configurePressureCheckboxes has run. The iAlert2 check inside it only ever narrows the
        // test to PressureSensor.
        if (series == null) {
            // Default pressure view: show both series
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (sensorType.ordinal() != SensorType.iAlert2.ordinal()) {
                        if (sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {
                            checkbox5.setChecked(true);
                            checkbox6.setChecked(true);
                        }
                    }
                }
            });
        }

        fragmentID = 2;
        invalidateOptionsMenu();
    }

    /**
     * Checks the box for the requested series and ends with the other box unchecked. The other
     * box's listener always fires at least once. Example with series PRESSURE: checkbox5 is
     * checked. If checkbox6 was checked, it goes to false once. If it was unchecked, it goes true
     * then false.
     */
    private void configurePressureSeriesVisibility(MyFragment.PressureSeriesType series) {
        HashMap<MyFragment.PressureSeriesType, CheckBox> checkboxes = new HashMap<>();
        checkboxes.put(MyFragment.PressureSeriesType.PRESSURE, checkbox5);
        checkboxes.put(MyFragment.PressureSeriesType.TEMPERATURE, checkbox6);
        // HashMap iteration order is unspecified, so the order in which the two boxes' listeners
        // fire is not fixed.
        for (MyFragment.PressureSeriesType st : checkboxes.keySet()) {
            if (st == series) {
                checkboxes.get(st).setChecked(true);
                continue;
            }
            // Toggle first so the change listener fires, then hide the series
            checkboxes.get(st).setChecked(!checkboxes.get(st).isChecked());
            checkboxes.get(st).setChecked(false);
        }
    }

    /**
     * Builds "<asset>-<tag>-<manufacturer number>-<trends title>.csv", omitting any missing part.
     * For example, asset "P1", tag "T7" and number "42" give "P1-T7-42-" followed by the title and
     * ".csv".
     */
    private String csvFileName() {
        StringBuilder fileName = new StringBuilder();
        ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = activePeripheral.getAsset();
        if (asset != null) {
            String assetName = asset.name;
            if (assetName != null && !assetName.isEmpty()) {
                fileName.append(assetName);
                fileName.append("-");
            }
        }
        // The tag is skipped only when null, so an empty tag adds a bare "-".
        String tag = activePeripheral.getTag();
        if (tag != null) {
            fileName.append(tag);
            fileName.append("-");
        }
        String manufacturerNumber = activePeripheral.getManufacturerNumber();
        if (manufacturerNumber != null && !manufacturerNumber.isEmpty()) {
            fileName.append(manufacturerNumber);
            fileName.append("-");
        }
        return fileName.append(getResources().getString(R.string.trends_title) + ".csv").toString();
    }

    private void logScreenView(String screenName, String screenClass) {
        Log.i("Analytics", "Setting screen name: " + screenName);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Positions index the menu built by setupDrawerItems, so the two must agree. An unmatched
     * sensor type does nothing. An unknown position opens the dashboard when a device is
     * connected, and does nothing when none is.
     */
    private void drawerSelected(int position) {
        if (routeStatus != null) {
            // Any pending route is popped and forgotten before switching screens, so it cannot
            // also react to the next back press.
            routeStatus.navigationShouldPopOnBackButton();
            routeStatus = null;
        }
        if (getCurrentDevice() != null) {
            final SensorType sensorType = ScanScreenHelper.getActivePeripheral().getSensorType();
            if (sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {
                switch (position) {
                    case 0:
                        showDashFragment();
                        break;
                    case 1:
                        displayTrendsFragment(null);
                        break;
                    case 2:
                        logScreenView("Diagnostics Screen", "DiagnosticsFragment");
                        displayDiagnostics();
                        break;
                    case 3:
                        displayEquipInfo();
                        break;
                    case 4:
                        displayreport();
                        break;
                    case 5:
                        logScreenView("Locator Screen", "LocatorFragment");
                        displayLocator();
                        break;
                    case 6:
                        maintable.setVisibility(View.GONE);
                        insertScanFragment();
                        break;
                    case 7:
                        displayFAQ();
                        break;
                    case 8:
                        displayUserInfo();
                        actionBarTitle.setText(getResources().getString(R.string.user_settings));
                        break;
                    case 9:
                        displayRoutes();
                        actionBarTitle.setText(getString(R.string.routes));
                        break;
                    default:
                        showDashFragment();
                        break;
                }
            } else if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
                switch (position) {
                    case 0:
                        showDashFragment();
                        break;
                    case 1:
                        displayChartFragment(null);
                        break;
                    case 2:
                        logScreenView("Diagnostics Screen", "DiagnosticsFragment");
                        displayDiagnostics();
                        break;
                    case 3:
                        displayEquipInfo();
                        break;
                    case 4:
                        displayreport();
                        break;
                    case 5:
                        logScreenView("Locator Screen", "LocatorFragment");
                        displayLocator();
                        break;
                    case 6:
                        maintable.setVisibility(View.GONE);
                        insertScanFragment();
                        break;
                    case 7:
                        displayFAQ();
                        break;
                    case 8:
                        displayUserInfo();
                        actionBarTitle.setText(getResources().getString(R.string.user_settings));
                        break;
                    case 9:
                        displayRoutes();
                        actionBarTitle.setText(getString(R.string.routes));
                        break;
                    default:
                        showDashFragment();
                        break;
                }
            } else if (sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {
                switch (position) {
                    case 0:
                        showDashFragment();
                        break;
                    case 1:
                        displayChartFragment(null);
                        break;
                    case 2:
                        displayEquipInfo();
                        break;
                    case 3:
                        logScreenView("Locator Screen", "LocatorFragment");
                        displayLocator();
                        break;
                    case 4:
                        maintable.setVisibility(View.GONE);
                        insertScanFragment();
                        break;
                    case 5:
                        displayFAQ();
                        break;
                    case 6:
                        displayUserInfo();
                        actionBarTitle.setText(getResources().getString(R.string.user_settings));
                        break;
                    case 7:
                        displayRoutes();
                        actionBarTitle.setText(getString(R.string.routes));
                        break;
                    default:
                        showDashFragment();
                        break;
                }
            }
        } else {
            // Logged-in menu without a connected device
            if (position == 0 || position == 1 || position == 2) {
                RoutesManager.setAllRoutesCall(false);
            }
            switch (position) {
                case 0:
                    insertScanFragment();
                    break;
                case 1:
                    displayFAQ();
                    break;
                case 2:
                    displayUserInfo();
                    actionBarTitle.setText(getResources().getString(R.string.user_settings));
                    break;
                case 3:
                    displayRoutes();
                    actionBarTitle.setText(R.string.routes);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The menu chosen here must match the position switch in drawerSelected for the same sensor
     * type. An unmatched sensor type keeps the items and images from the previous call.
     */
    public void setupDrawerItems(final int itempos) {
        if (getCurrentDevice() != null) {
            ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
            final SensorType sensorType = activePeripheral.getSensorType();
            if (sensorType.ordinal() == SensorType.iAlert2.ordinal() || sensorType.ordinal() == SensorType.iAlert3.ordinal() || sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {
                items = getResources().getStringArray(R.array.menus);
                menuImages = getResources().obtainTypedArray(R.array.full_menu_images);
            } else if (sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {
                items = getResources().getStringArray(R.array.pressure_menus);
                menuImages = getResources().obtainTypedArray(R.array.full_pressure_menu_images);
            }
        } else {
            items = getResources().getStringArray(R.array.loginmenus);
            menuImages = getResources().obtainTypedArray(R.array.login_images);
        }
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.drawer_list);
        drawer_footer_iot_information = findViewById(R.id.drawer_footer_iot_information);
        // The footer is shown only to the iAlert admin role. This is the same role check that
        // gates the MQTT status updates.
        if (RoleActions.isRoleIAlertAdmin(accounts)) {
            drawer_footer_iot_information.setVisibility(View.VISIBLE);
        } else {
            drawer_footer_iot_information.setVisibility(View.GONE);
        }

        TextView account_name, show_account_name;
        account_name = (TextView) findViewById(R.id.drawer_footer_name);
        show_account_name = (TextView) findViewById(R.id.drawer_footer_account_name);
        // The account name shows only when more than one account exists. With a null array it
        // falls back to RoutesManager's accounts. An empty array leaves both views as they already
        // were.
        if (accounts != null && accounts.length > 1) {
            account_name.setVisibility(View.VISIBLE);
            show_account_name.setVisibility(View.VISIBLE);
            String Account_ShowText = getString(R.string.show_account);
            account_name.setText(Account_ShowText);
            Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");
            account_name.setTypeface(tf);
            String AccountText = KeyStoreController.getKeyStore().getString("accountName", "");
            show_account_name.setText(AccountText);
            Typeface tf_book = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
            show_account_name.setTypeface(tf_book);
        } else if (accounts != null && accounts.length == 1) {
            account_name.setVisibility(View.GONE);
            show_account_name.setVisibility(View.GONE);
        } else if (accounts == null) {
            MainActivity.Accounts[] tempAccount = RoutesManager.getAccounts();
            if (tempAccount != null && tempAccount.length > 1) {
                account_name.setVisibility(View.VISIBLE);
                show_account_name.setVisibility(View.VISIBLE);
                String Account_ShowText = getString(R.string.show_account);
                account_name.setText(Account_ShowText);
                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");
                account_name.setTypeface(tf);
                String AccountText = KeyStoreController.getKeyStore().getString("accountName", "");
                show_account_name.setText(AccountText);
                Typeface tf_book = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
                show_account_name.setTypeface(tf_book);
            } else if (tempAccount != null && tempAccount.length == 1) {
                account_name.setVisibility(View.GONE);
                show_account_name.setVisibility(View.GONE);
            }
        }
        adapter = new DrawerArrayAdapter(this, items, menuImages);
        adapter.notifyDataSetChanged();
        // itempos marks the highlighted entry. It uses the same position numbering as
        // drawerSelected.
        adapter.makeselection(itempos);
        mDrawerList.setAdapter(adapter);
    }

    /**
     * The footer text is kept as three lines, with the MQTT status always on the first line.
     * Holding the lock makes read, rebuild and write happen as one step against other updates.
     */
    @Override
    public void ittAWSMqttConnectionStatusDidChange(final ITTAWSMqttConnectionStatusDelegate.ITTAWSMqttConnectionStatus status) {
        synchronized (lock) {
            if (RoleActions.isRoleIAlertAdmin(accounts)) {
                if (drawer_footer_iot_information != null) {
                    String existingInformationText = (String) drawer_footer_iot_information.getText();
                    StringBuilder newInformationText = new StringBuilder();
                    String mqttStatus = getMessageForMqttConnectionStatus(status);

                    if (existingInformationText != null && !existingInformationText.isEmpty()) {
                        String[] existingInformationTextSplit = existingInformationText.split(System.lineSeparator());
                        existingInformationTextSplit[0] = mqttStatus;
                        newInformationText.append(mqttStatus);
                        newInformationText.append("\n");
                        newInformationText.append(existingInformationTextSplit[1]);
                        newInformationText.append("\n");
                        newInformationText.append(existingInformationTextSplit[2]);
                    } else {
                        newInformationText.append(mqttStatus);
                        // The first update writes three lines, the status followed by two lines
                        // holding a single space each. This lets later updates split the text into
                        // three parts.
                        newInformationText.append("\n \n ");
                    }

                    setIoTInformationText(newInformationText.toString());
                }
            }
        }
    }

}
