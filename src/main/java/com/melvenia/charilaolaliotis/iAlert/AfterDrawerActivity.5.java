package com.melvenia.charilaolaliotis.iAlert;


import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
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
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class AfterDrawerActivity extends AppCompatActivity
        implements ITTAWSMqttConnectionStatusDelegate,
        DashboardFragment.DashListener, TrendsFragment.TrendsListener,
        DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate,
        FFTListFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
        LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate, ConnectFragment.OnFragmentInteractionListener,
        SCallBacks {

    /**
     * While true, showDashFragment builds a new trends fragment; it is cleared once that fragment
     * has been committed.
     */
    public boolean chart = true;

    private RelativeLayout trendsLayout;
    private LinearLayout maintable;
    private FrameLayout framelayout;
    private FrameLayout iAlert3TrendsLayout;
    public TextView actionBarTitle;
    private TextView titleLabel;
    private Switch mySwitch;

    private  TableLayout container;
    private  TableLayout pressureContainer;
    private FragmentManager fm;
    HashMap<MyFragment.SeriesType, CheckBox> checkBoxHashMapIAlert;

    private DashboardFragment dashFragment;
    private LinearLayout fftlayout;
    private FrameLayout dash;
    private Button  exportItemDash;
    private Button refreshItemDash;
    private SegmentedGroup mSegmentedchart;
    private ArrayList< ExportRecord> files;
    private FirebaseAnalytics mFirebaseAnalytics;

    private MyFragment1 mTrendsFragment;
    private TrendsFragment trendsFragment;
    CheckBox checkbox1, checkbox2, checkbox3;
    MyCheckedChangeListener myCheckedChangeListener1, myCheckedChangeListener2, myCheckedChangeListener3;

    CheckBox checkbox4;
    MyCheckedChangeListener myCheckedChangeListener4;
    CheckBox checkbox5, checkbox6;
    private SensorOpenSpace orientation;
    public boolean tabletSize;

    /**
     * Checks all four series again and relabels the boxes for kurtosis or VRMS mode. Listener
     * firing is off while the boxes are checked. Nothing happens until mTrendsFragment exists.
     */
    private void updateUIOnChartModeChange(boolean isKurtosis) {
        if (mTrendsFragment != null) {
            orientation = ScanScreenHelper.getActivePeripheral().getSensorOpenSpace();
            myCheckedChangeListener1.setFireEvent(false);
            myCheckedChangeListener2.setFireEvent(false);
            myCheckedChangeListener3.setFireEvent(false);
            myCheckedChangeListener4.setFireEvent(false);
            checkbox1.setChecked(true);
            checkbox2.setChecked(true);
            checkbox3.setChecked(true);
            checkbox4.setChecked(true);
            myCheckedChangeListener1.setFireEvent(true);
            myCheckedChangeListener2.setFireEvent(true);
            myCheckedChangeListener3.setFireEvent(true);
            myCheckedChangeListener4.setFireEvent(true);
            String kurt = getString(R.string.kurtosis);
            String temp = getString(R.string.temperature);
            if (isKurtosis) {
                checkbox1.setText(orientation.getXLabel() + " " + kurt);
                checkbox2.setText(orientation.getYLabel() + " " + kurt);
                checkbox3.setText(orientation.getZLabel() + " " + kurt);
                checkbox4.setText(temp);
                mTrendsFragment.setChartMode(MyFragment.ChartMode.KURTOSIS);
                titleLabel.setText(R.string.kurtosis_title);
            } else {
                checkbox1.setText(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getXLabel()));
                checkbox2.setText(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getYLabel()));
                checkbox3.setText(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getZLabel()));
                checkbox4.setText(temp);
                mTrendsFragment.setChartMode(MyFragment.ChartMode.VRMS);
                titleLabel.setText(R.string.vib_temp_title);
            }
        }
    }

    /**
     * Configure check boxes and set the Axes labels
     */
    private void configureCheckboxes () {

        // With no current device, a new SensorOpenSpace supplies the axis labels instead of the
        // active peripheral.
        orientation = (getCurrentDevice() != null) ? ScanScreenHelper.getActivePeripheral().getSensorOpenSpace() : new SensorOpenSpace();
        // Views, listeners and the series-to-checkbox map are created only on the first call. The
        // VRMS labels below are set again on every call, so they follow the current orientation.
        if (checkbox1 == null) {
            checkbox1 = (CheckBox) findViewById(R.id.idRadio_1);
            checkbox2 = (CheckBox) findViewById(R.id.idRadio_2);
            checkbox3 = (CheckBox) findViewById(R.id.idRadio_3);
            checkbox4 = (CheckBox) findViewById(R.id.idRadio_4);
            myCheckedChangeListener1 = new MyCheckedChangeListener(1);
            myCheckedChangeListener2 = new MyCheckedChangeListener(2);
            myCheckedChangeListener3 = new MyCheckedChangeListener(3);
            myCheckedChangeListener4 = new MyCheckedChangeListener(4);
            checkbox1.setOnCheckedChangeListener(myCheckedChangeListener1);
            checkbox2.setOnCheckedChangeListener(myCheckedChangeListener2);
            checkbox3.setOnCheckedChangeListener(myCheckedChangeListener3);
            checkbox4.setOnCheckedChangeListener(myCheckedChangeListener4);
            // Only the three VRMS axes and temperature are keys. showSeries and showSeriesAndFire
            // look up boxes in this map.
            checkBoxHashMapIAlert = new HashMap<MyFragment.SeriesType, CheckBox> ();
            checkBoxHashMapIAlert.put(MyFragment.SeriesType.VRMS_X, checkbox1);
            checkBoxHashMapIAlert.put(MyFragment.SeriesType.VRMS_Y, checkbox2);
            checkBoxHashMapIAlert.put(MyFragment.SeriesType.VRMS_Z, checkbox3);
            checkBoxHashMapIAlert.put(MyFragment.SeriesType.TEMPERATURE, checkbox4);
        }

        checkbox1.setText(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getXLabel()));
        checkbox2.setText(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getYLabel()));
        checkbox3.setText(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getZLabel()));
    }

    /**
     *Setup radio buttons
     */
    private void setupRadioButtons(MyFragment.SeriesType seriesType, boolean checked) {
        // Series changes are dropped while no trends fragment exists.
        if (mTrendsFragment!= null) {
            mTrendsFragment.setSeries1(seriesType, checked);
        }
    }

    /**
     * configure pressure sensor checkboxes
     */
    private void configurePressureCheckboxes () {
        // Created once; each pressure box gets its own listener, numbered 1 and 2.
        if (checkbox5 == null) {
            checkbox5 = (CheckBox) findViewById(R.id.idRadio_1_Pressure);
            checkbox6 = (CheckBox) findViewById(R.id.idRadio_2_Pressure);
            checkbox5.setOnCheckedChangeListener(new MyPressureCheckedChangeListener(1));
            checkbox6.setOnCheckedChangeListener(new MyPressureCheckedChangeListener(2));
        }
    }

    /**
     * setup pressure radio buttons
     * @param seriesType PressureSeriesType
     * @param checked boolean
     */
    private void setupPressureRadioButtons(MyFragment.PressureSeriesType seriesType, boolean checked) {
        // Pressure series changes are dropped while no trends fragment exists.
        if (mTrendsFragment!= null) {
            mTrendsFragment.setPressureSeries(seriesType, checked);
        }
    }


    /**
     * Display the Main Dashboard screen embed into the main Frame layout
     */
    private void showDashFragment() {
        showDashFragment(getCurrentDevice());
    }

     /**
      * Logs a screen view, then shows the dashboard for the given device name and, on tablets, the
      * trends for the active peripheral's sensor type.
      */
     void showDashFragment(String name) {
        Log.i("Analytics", "Setting screen name: " + "Dashboard Screen");

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Dashboard Screen");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DashboardFragment");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        actionBarTitle.setText(R.string.dashboard_title);
        fftlayout.setVisibility(View.GONE);
        final ITTPeripheral.SensorType sensorType = ScanScreenHelper.getActivePeripheral().getSensorType();
        updateTrendsScreenVisibility(sensorType);
        // On tablets the dashboard and the trends area are shown together. On phones only
        // content_frame is used.
        if (tabletSize) {
            dashFragment = DashboardFragment.newInstance(name);
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.content_frameT, dashFragment).commitAllowingStateLoss();
            // iAlert2 and pressure sensors use trendsLayout; iAlert3 and iAlert3OHS use
            // iAlert3TrendsLayout. Other sensor types leave both layouts as they were.
            if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.PressureSensor) {
                if (sensorType == ITTPeripheral.SensorType.iAlert2) {
                    mSegmentedchart.check(R.id.button22);
                }
                iAlert3TrendsLayout.setVisibility(View.GONE);
                trendsLayout.setVisibility(View.VISIBLE);
            } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                iAlert3TrendsLayout.setVisibility(View.VISIBLE);
                trendsLayout.setVisibility(View.GONE);
            }

            dash.setVisibility(View.VISIBLE);
            framelayout.setVisibility(View.GONE);
            fftlayout.setVisibility(View.GONE);
            maintable.setVisibility(View.VISIBLE);

            if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.PressureSensor) {
                if (chart) {
                    if (sensorType == ITTPeripheral.SensorType.iAlert2) {
                        showSeries(null);
                    }
                    // The old fragment is reset before its reference is replaced by the new
                    // instance.
                    if (mTrendsFragment != null) {
                        mTrendsFragment.reset();
                    }
                    mTrendsFragment = MyFragment1.newInstance(getCurrentDevice());
                    // Once the chart for the current mode is ready, all boxes are checked again:
                    // VRMS_X when the switch is off, KURTOSIS_X when it is on. Charts for the
                    // other mode are ignored.
                    mTrendsFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
                        @Override
                        public void onChartInitialized(MyFragment.SeriesType seriesType) {
                            if (sensorType == ITTPeripheral.SensorType.iAlert2) {
                                if ((seriesType == MyFragment.SeriesType.VRMS_X && !mySwitch.isChecked())
                                        || (seriesType == MyFragment.SeriesType.KURTOSIS_X && mySwitch.isChecked())) {
                                    showSeries(null);
                                }
                            }
                        }

                        @Override
                        public void onChartInitialized(MyFragment.PressureSeriesType type) {}
                    });
                    if (sensorType == ITTPeripheral.SensorType.iAlert2) {
                        mTrendsFragment.setmOnChartModeChangedHandler(new MyFragment.onChartModeChangedHandler() {
                            @Override
                            public void onChartModeChanged(MyFragment.SeriesType seriesType) {
                                if ((seriesType == MyFragment.SeriesType.VRMS_X && !mySwitch.isChecked())
                                        || (seriesType == MyFragment.SeriesType.KURTOSIS_X && mySwitch.isChecked())) {
                                    showSeries(null);
                                }
                            }
                        });
                    }
                    // A failing commit is only logged, with an empty string when the exception has
                    // no message.
                    try {
                        FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.replace(R.id.trend_graph_layout, mTrendsFragment);
                        ft.commitAllowingStateLoss();
                    } catch (Exception e) {
                        String localizedMessage = e.getLocalizedMessage();
                        Log.d("Exception", localizedMessage != null ? localizedMessage : "");
                    }
                    // Trend fragments are only built while chart is true, so later calls reuse the
                    // existing fragment until chart is set back to true. The flag is cleared even
                    // when the commit above threw.
                    chart = false;
                }

                refreshItemDash.setVisibility(View.VISIBLE);
                refreshItemDash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendTrendsCommand();
                    }
                });
                // Export trends data to CSV
                exportItemDash.setVisibility(View.VISIBLE);
                exportItemDash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The sensor type is read again at click time rather than taken from
                        // sensorType, so the fragment used for the export matches the peripheral
                        // that is active when the button is pressed.
                        ITTPeripheral.SensorType currentType = ScanScreenHelper.getActivePeripheral().getSensorType();
                        String content;
                        if (currentType == ITTPeripheral.SensorType.iAlert3 || currentType == ITTPeripheral.SensorType.iAlert3OHS) {
                            content = trendsFragment.toCSV();
                        } else {
                            content = mTrendsFragment.toCSV();
                        }
                        // A null CSV means there is no trend data to export, so only a message is
                        // shown.
                        if (content != null) {
                            files = new ArrayList<>();
                            files.add(new ExportRecord(content, csvFileName(), "Trends"));
                            exportFiles(files, "");
                        } else {
                            showMessage(getResources().getString(R.string.trends_screen_data_not_shown));
                        }
                    }
                });

                if (sensorType == ITTPeripheral.SensorType.iAlert2) {
                    configureCheckboxes();
                } else if (sensorType == ITTPeripheral.SensorType.PressureSensor) {
                    configurePressureCheckboxes();
                }

                // Runs later on the main thread, after this method returns and the fragment
                // transaction above has been queued. Only pressure sensors check both of their
                // series here.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if  (sensorType == ITTPeripheral.SensorType.PressureSensor) {
                            checkbox5.setChecked(true);
                            checkbox6.setChecked(true);
                        }
                     }
                });

            } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                if (chart) {

                    if (trendsFragment!= null) {
                        trendsFragment.reset();
                    }
                    trendsFragment = TrendsFragment.newInstance(name);
                    trendsFragment.setmOnChartInitializedHandler(new TrendsFragment.onChartInitializedHandler() {
                        @Override
                        public void onChartInitialized(iAlert3TimestampedRecord.SeriesType seriesType, int chartIndex) {

                        }

                    });
                    fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                            replace(R.id.ialert3_pagerlayout, trendsFragment).commitAllowingStateLoss();
                    chart = false;
                }
            }

        } else {
            dashFragment = DashboardFragment.newInstance(name);
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.content_frame, dashFragment).commitAllowingStateLoss();
            // After replacing the fragment. Configure the visibility of various parts of the screen
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    iAlert3TrendsLayout.setVisibility(View.GONE);
                    trendsLayout.setVisibility(View.GONE);
                    maintable.setVisibility(View.GONE);
                    fftlayout.setVisibility(View.GONE);
                    framelayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    /**
     *Update trends screen visibility based on device
     */
    private void updateTrendsScreenVisibility(ITTPeripheral.SensorType sensorType) {
       if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            mSegmentedchart.setVisibility(View.VISIBLE);
           titleLabel.setText(R.string.vib_temp);
           mySwitch.setVisibility(View.VISIBLE);
           container.setVisibility(View.VISIBLE);
           pressureContainer.setVisibility(View.GONE);
        }
        else if (sensorType == ITTPeripheral.SensorType.PressureSensor) {
            mSegmentedchart.setVisibility(View.GONE);
           titleLabel.setText(R.string.pressure_temp_title);
           mySwitch.setVisibility(View.INVISIBLE);
           container.setVisibility(View.GONE);
           pressureContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the four trend checkboxes without acting on the changes. Null checks all four; any
     * other value checks only that series and clears the rest. configureCheckboxes must have run
     * first, or the map and listeners are still null.
     */
    public void showSeries(final MyFragment.SeriesType seriesType) {

        // Firing is off while the boxes are set and goes back to true afterwards in every case;
        // the earlier value is not restored.
        myCheckedChangeListener1.setFireEvent(false);
        myCheckedChangeListener2.setFireEvent(false);
        myCheckedChangeListener3.setFireEvent(false);
        myCheckedChangeListener4.setFireEvent(false);

        Set<MyFragment.SeriesType> keySet = checkBoxHashMapIAlert.keySet();

        if (seriesType != null) {
            CheckBox checkBox = checkBoxHashMapIAlert.get(seriesType);
            checkBox.setChecked(true);
            for (MyFragment.SeriesType key : keySet) {
                if (key != seriesType) {
                    checkBox = checkBoxHashMapIAlert.get(key);
                    checkBox.setChecked(false);
                }
            }
        } else {
            for (MyFragment.SeriesType key : keySet) {
                CheckBox checkBox = checkBoxHashMapIAlert.get(key);
                checkBox.setChecked(true);
            }
        }
        myCheckedChangeListener1.setFireEvent(true);
        myCheckedChangeListener2.setFireEvent(true);
        myCheckedChangeListener3.setFireEvent(true);
        myCheckedChangeListener4.setFireEvent(true);
    }

    /**
     * Selects one series so that the listeners are notified. Firing is switched on first, because
     * setChecked only calls a listener when the state actually changes. seriesType must be one of
     * the four keys put into checkBoxHashMapIAlert by configureCheckboxes.
     */
    public void showSeriesAndFire(final MyFragment.SeriesType seriesType) {

        myCheckedChangeListener1.setFireEvent(true);
        myCheckedChangeListener2.setFireEvent(true);
        myCheckedChangeListener3.setFireEvent(true);
        myCheckedChangeListener4.setFireEvent(true);

        Set<MyFragment.SeriesType> keySet = checkBoxHashMapIAlert.keySet();
        CheckBox checkBox = checkBoxHashMapIAlert.get(seriesType);
        if (!checkBox.isChecked()) {
            checkBox.setChecked(true);
            for (MyFragment.SeriesType key : keySet) {
                checkBox = checkBoxHashMapIAlert.get(key);
                if (key != seriesType && checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else if(key != seriesType && !checkBox.isChecked()){
                    // An unchecked box other than the selected one is checked and then unchecked
                    // again, so its checked-change listener runs twice while the box ends up
                    // cleared.
                    checkBox.setChecked(true);
                    checkBox.setChecked(false);
                }
            }
        } else {
            // Once the selected box is already checked, it is unchecked and rechecked once on the
            // first other box handled, so its listener still runs; triggered keeps that to a
            // single time per call.
            boolean triggered = false;
            for (MyFragment.SeriesType key : keySet) {
                checkBox = checkBoxHashMapIAlert.get(key);
                if (key != seriesType && checkBox.isChecked()) {
                    if (!triggered) {
                        checkBoxHashMapIAlert.get(seriesType).setChecked(false);
                        checkBoxHashMapIAlert.get(seriesType).setChecked(true);
                        triggered = true;
                    }
                    checkBox.setChecked(false);
                } else if(key != seriesType && !checkBox.isChecked()){
                    checkBox.setChecked(true);
                    if (!triggered) {
                        checkBoxHashMapIAlert.get(seriesType).setChecked(false);
                        checkBoxHashMapIAlert.get(seriesType).setChecked(true);
                        triggered = true;
                    }
                    checkBox.setChecked(false);
                }
            }
        }
    }

    /**
     * One file to export: CSV content, file title and target folder.
     */
    private class ExportRecord {

        private String mContent;
        private String mTitle;
        private String mFolder;

        ExportRecord (String content, String title, String folder) {
            mContent = content;
            mTitle = title;
            mFolder = folder;
        }

        String getFolder() {
            return mFolder;
        }

        public String getContent() {
            return mContent;
        }

        public String getTitle() {
            return mTitle;
        }
    }

}
