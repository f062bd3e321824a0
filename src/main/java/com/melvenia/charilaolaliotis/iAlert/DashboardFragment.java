/*
 * Shows a live dashboard for the scan screen's active sensor, in one of three layouts chosen by
 * sensor type: vibration gauges with a runtime counter and battery, pressure and temperature
 * gauges, or a paged set of step fragments. onCreateView and onStart both re-read the peripheral,
 * its packet and its type. onCreateView then inflates and wires the views, and onStart fills the
 * text and calls updateUI, which only acts while isAdded is true, between the end of view creation
 * and onDestroyView. Gauge ranges and colours come from stored readings and thresholds. A
 * background HandlerThread asks the server whether the sensor should be replaced, and the returned
 * message is shown in a dialog on the main thread.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.charparser.DashBoardHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.DashBoardPressureHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.DashboardPressureRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.DashboardRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThreshold;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.BatteryView;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanScreenBatteryView;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardGauge;
import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardPressureGauge;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.DashboardStepAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.DashboardStepFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.KeyStoreController;

import org.json.JSONObject;

/**
 * Implements the sync-status delegate so AwsSyncManager can report when a sensor's trends sync
 * completes. It registers itself in onCreateView and unregisters in onDestroyView.
 */
public class DashboardFragment extends Fragment implements AwsSyncManager.ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate {

    /**
     * Battery indicator of the iAlert2 layout; batteryView2 is the one used by the iAlert3
     * layouts. Each stays null for the other sensor types.
     */
    private BatteryView batteryView1;
    private ScanScreenBatteryView batteryView2;
    private ITTPeripheral peripheral;
    private Context mContext;
    /**
     * Containers re-oriented on tablets. row1 and row2 exist only in the iAlert2 layout;
     * dashGauges is found in both the iAlert2 and the pressure layouts.
     */
    private LinearLayout row1, row2, dashGauges;
    /**
     * Created in onCreate on the main thread, so it posts server results back to the UI thread.
     */
    private Handler mHandler;
    private AfterDrawerActivity activity;
    /**
     * Three axis gauges, a temperature gauge and the runtime counter below; they are set only for
     * iAlert2 sensors.
     */
    private DashboardGauge gaugeZ, gaugeY, gaugeX, gaugeTemp;
    DashboardGauge gaugeCounter;
    /**
     * The two gauges of the pressure layout; they are set only for pressure sensors.
     */
    private DashboardPressureGauge gaugePressure, gaugeTemperature;
    View view;
    public DashboardEditText deviceTextt;
    private TextView subtextview;
    /**
     * Value of the "dText" argument. It is also the key for stored readings and counters, and the
     * ID compared against sync callbacks.
     */
    private String deviceName;
    private LEPacket packet;
    private DBHelper mydbhelper;
    private ITTPeripheral.SensorType sensorType;
    private DashboardStepAdapter mAdapter;
    private String role;
    /**
     * Whether the stored role may edit sensor properties; with the foreign and professional checks
     * it decides if the name field is editable.
     */
    private boolean allowed;
    /**
     * After a page is selected in the iAlert3 pager, only the flag for its step number (1 to 4) is
     * true, and all four are false for any other step. They start with step 1 marked visible.
     */
    public boolean is1Visible = true;
    public boolean is2Visible = false;
    public boolean is3Visible = false;
    public boolean is4Visible = false;
    /**
     * Created in onCreate and shut down in onDestroy, so with the retained instance the thread
     * outlives each view recreation.
     */
    private HandlerThread apisThread;
    private Handler apisHandler;
    /**
     * Built once per view in onCreateView and dismissed in onDestroyView; its message is replaced
     * by the server's text before it is shown.
     */
    private AlertDialog alert;

    /**
     * setPeripheralType reads the name back through getArguments, so the fragment needs the bundle
     * set here.
     */
    public static DashboardFragment newInstance(String deviceName) {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        args.putString("dText", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the host as both context and listener. A host that does not implement DashListener
     * fails at attach with a ClassCastException carrying the activity's string form.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        try {
            mListener = (DashListener) mContext;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * setRetainInstance keeps this object, its thread and its handlers across configuration
     * changes, so only the view is rebuilt. Handler() without a looper binds to the calling
     * thread's looper, which for onCreate is the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        apisThread = new HandlerThread("Sensor Hardware API handling", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        apisThread.start();
        Looper looper = apisThread.getLooper();
        apisHandler = new Handler(looper);

        mHandler = new Handler();
    }

    /**
     * Lets the host follow which iAlert3 page is showing; it receives the starting page and then
     * every selected page.
     */
    interface DashListener {
        void onPageSelected(int position);
    }

    private DashListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The role comes from the key store, with an empty string when none is stored, and the
        // edit permission is derived from it.
        this.role = KeyStoreController.getKeyStore().getString("role", "");
        this.allowed = RoleActions.canRoleInitiateAction(this.role, "Edit Sensor Properties");

        mydbhelper = DBHelper.getInstance();

        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);
        setPeripheralType();

        // The layout follows the sensor type. Any other type returns the view field as it is,
        // before the dialog, listeners and isAdded are set, so updateUI then does nothing.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            view = inflater.inflate(R.layout.fragment_dashboard, null);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            view = inflater.inflate(R.layout.fragment_dashboard_pressure, null);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()
                || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            view = inflater.inflate(R.layout.fragment_dashboard_ialert3, null);
        } else {
            return view;
        }
        // The host is cast to AfterDrawerActivity, which supplies tabletSize, tag sending, chart
        // navigation and drawer setup.
        activity = (AfterDrawerActivity) getActivity();

        deviceTextt = (DashboardEditText) view.findViewById(R.id.devicetext);
        subtextview = (TextView) view.findViewById(R.id.subtext);

        alert = new AlertDialog.Builder(activity)
                .setTitle(getString(R.string.battery_needs_replacement_title))
                .setMessage(getString(R.string.battery_needs_replacement_message))
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // Name editing: a foreign sensor on a professional account is locked; a foreign sensor on
        // any other account, or a role with permission, is editable; everything else is locked.
        boolean foreignSensor = peripheral.isSensorForeign();
        if (foreignSensor || allowed) {
            if (foreignSensor && peripheral.isProfessionalAccount()) {
                deviceTextt.setEnabled(false);
            } else {
                deviceTextt.setEnabled(true);
            }
        } else {
            deviceTextt.setEnabled(false);
        }

        // Runs only after view and activity are set, because it looks up views and reads
        // activity.tabletSize.
        configureUIforPeripheralType();

        // hide the keyboard when the dashboard is touched
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false means the touch is not consumed, so other handlers still receive
                // it after the keyboard is hidden.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(deviceTextt.getWindowToken(), 0);
                return false;
            }
        });
        // The static marker is set before invalidateOptionsMenu so that the rebuilt options menu
        // sees the value 1.
        AfterDrawerActivity.fragmentID = 1;
        activity.invalidateOptionsMenu();

        // Only registered sensors query the server for their hardware status.
        if (peripheral.isSensorRegistered())
            getUserSensorHardwareStatus();

        // Setting this last enables updateUI only once every view used by the update methods has
        // been looked up.
        isAdded = true;
        return view;
    }

    /**
     * Asks the server on the background thread whether this sensor should be replaced, and shows
     * the returned message in the dialog on the main thread.
     */
    private void getUserSensorHardwareStatus() {
        // The ID is captured before posting, because the runnable runs later on the background
        // thread.
        final String sensorID = peripheral.getSensorID();
        apisHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only onResponse acts; onCompletion is left empty.
                ITTiAlertGetiAlertData.getUserSensorHardwareStatus(sensorID, new OnUserInfoCompletionHandler() {
                    @Override
                    public void onCompletion(String error, JSONObject object) {
                    }
                    @Override
                    public void onResponse(String error, Object json) {
                        if (error == null && json instanceof JsonObject) {
                            final JsonObject jsonObject = (JsonObject) json;
                            JsonElement shouldBeReplaced = jsonObject.get("sensorShouldBeReplaced");
                            // Goes on only when "sensorShouldBeReplaced" is present and is the
                            // JSON boolean true. A missing value, null, a string or false all end
                            // here.
                            if (shouldBeReplaced == null || shouldBeReplaced.isJsonNull() || !shouldBeReplaced.isJsonPrimitive() || !shouldBeReplaced.getAsJsonPrimitive().isBoolean() || !shouldBeReplaced.getAsBoolean())
                                return;

                            final JsonElement message = jsonObject.get("message");
                            // The message must be a JSON string; any other type, or no message,
                            // shows nothing.
                            if (message == null || message.isJsonNull() || !message.isJsonPrimitive() || !message.getAsJsonPrimitive().isString())
                                return;

                            // Dialog calls must run on the UI thread, hence the post to mHandler.
                            // The null check covers a view destroyed while the request was in
                            // flight, since onDestroyView clears alert.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (alert != null) {
                                        alert.setMessage(message.getAsString());
                                        alert.show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs after onCreateView each time the fragment starts. It re-reads the active peripheral so
     * that a newly chosen sensor is picked up before the text and gauges are refreshed.
     */
    @Override
    public void onStart() {

        super.onStart();
        setPeripheralType();

        subtextview.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/BlenderPro-Book.ttf"));
        deviceTextt.setText(peripheral.getTag());
        deviceTextt.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/BlenderPro-Bold.ttf"));

        // The AllCaps filter turns typed letters to upper case before they reach the field.
        deviceTextt.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        deviceTextt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An editor action without a key event returns false here, so this listener leaves
                // it unhandled.
                if (event == null) {
                    return false;
                }
                // MotionEvent.ACTION_UP and KeyEvent.ACTION_UP share the value 1, so this matches
                // the release of the Enter key. The typed name is then sent with the sensor type
                // and packet, and the keyboard and focus are cleared.
                if (event.getAction() == MotionEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    deviceTextt.setCursorVisible(true);
                    activity.sendTag(deviceTextt.getText().toString(), sensorType, packet);
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (activity.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(
                                activity.getCurrentFocus()
                                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    deviceTextt.clearFocus();
                }
                // Any non-null key event is consumed, including the Enter press that comes before
                // the release.
                return true;
            }
        });

        // When a device name argument exists, it replaces the tag text just set and becomes the
        // activity's current device.
        if (deviceName != null) {
            activity.setCurrentDevice(deviceName);
            deviceTextt.setText(deviceName);
            activity.setupDrawerItems(0);
        }
        // Passes false, so iAlert3 child pages are not told to refresh on start.
        updateUI(false);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The retained instance outlives its view, so every view, the peripheral and the activity are
     * dropped here. isAdded is cleared first so that a later updateUI does nothing, and the sync
     * delegate is removed so callbacks stop touching the label.
     */
    @Override
    public void onDestroyView() {
        isAdded = false;
        gaugeZ = null;
        gaugeTemp = null;
        gaugeX = null;
        gaugeY = null;
        gaugeCounter = null;
        batteryView1 = null;
        batteryView2 = null;
        gaugePressure = null;
        gaugeTemperature = null;
        // The adapter is cleared before its reference is dropped.
        if (mAdapter != null) {
            mAdapter.clear();
        }
        mAdapter = null;
        deviceTextt = null;
        mydbhelper = null;
        peripheral = null;
        activity = null;
        subtextview = null;
        row2 = null;
        row1 = null;
        dashGauges = null;

        // A dialog that is still showing is dismissed before its reference is dropped.
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }

        view = null;
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(null);
        super.onDestroyView();
    }

    /**
     * Pending runnables are removed before the looper quits. A request already running can still
     * finish, but its UI post then finds alert null and shows nothing.
     */
    @Override
    public void onDestroy() {
        if(apisHandler != null){
            apisHandler.removeCallbacksAndMessages(null);
        }
        this.apisHandler = null;
        if(apisThread != null){
            apisThread.quit();
        }
        this.apisThread = null;

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        mListener = null;
    }

    /**
     * Refreshes deviceName, peripheral, packet and sensorType from the arguments and the active
     * peripheral. Every UI method here depends on these, so this runs before inflation in
     * onCreateView and again in onStart.
     */
    private void setPeripheralType() {
        final Bundle arguments = this.getArguments();
        this.deviceName = arguments.getString("dText");

        this.peripheral = ScanScreenHelper.getActivePeripheral();
        this.packet = peripheral.getPacket();
        sensorType = peripheral.getSensorType();
    }

    /**
     * Looks up the gauges for the sensor type, sets their titles and formats, and on tablets
     * arranges the containers for the current rotation.
     */
    private void configureUIforPeripheralType() {
        SensorOpenSpace sensorOpenSpace = this.peripheral.getSensorOpenSpace();
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            gaugeZ = (DashboardGauge) view.findViewById(R.id.arcview1);
            // Each axis title is built from a shared format string and that axis's label from the
            // open-space settings.
            gaugeZ.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, sensorOpenSpace.getZLabel()));
            gaugeY = (DashboardGauge) view.findViewById(R.id.arcview2);
            gaugeY.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, sensorOpenSpace.getYLabel()));
            gaugeX = (DashboardGauge) view.findViewById(R.id.arcview3);
            gaugeX.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, sensorOpenSpace.getXLabel()));
            gaugeTemp = (DashboardGauge) view.findViewById(R.id.arcview4);
            // An asterisk marks the temperature title when a nonzero temperature offset is
            // configured.
            if (sensorOpenSpace.temperatureOffset == 0) {
                gaugeTemp.setmValueTitle(getResources().getString(R.string.gauge_title_temperature));
            } else {
                gaugeTemp.setmValueTitle(getResources().getString(R.string.gauge_title_temperature) + "*");
            }
            gaugeTemp.getValueFormatter().setMaximumFractionDigits(1);

            gaugeTemp.invalidate();
            gaugeCounter = (DashboardGauge) view.findViewById(R.id.arcview5);
            // The runtime counter hides its min and max labels and shows whole numbers only.
            gaugeCounter.setCountersGauge(true);
            gaugeCounter.setmValueTitle(getResources().getString(R.string.gauge_title_runtime));
            gaugeCounter.setmMinValueHidden(true);
            gaugeCounter.setmMaxValueHidden(true);
            gaugeCounter.setmGaugeBackgroundColor(R.color.gauge_green_color);
            gaugeCounter.getValueFormatter().setMaximumFractionDigits(0);
            gaugeCounter.setmValueDescription(getResources().getString(R.string.gauge_runtime_desc));
            gaugeCounter.invalidate();
            batteryView1 = (BatteryView) view.findViewById(R.id.arcview6);
            batteryView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            if (activity.tabletSize) {
                dashGauges = (LinearLayout) view.findViewById(R.id.dash_gauges);
                row1 = (LinearLayout) view.findViewById(R.id.row1);
                row2 = (LinearLayout) view.findViewById(R.id.row2);
                // Rotation 0 or 2 is the natural orientation or its upside-down form. There the
                // gauges stack vertically in two horizontal rows; in the other rotations this is
                // reversed. onConfigurationChanged applies the same arrangement when the
                // orientation changes.
                int ornt = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                if (ornt == 0 || ornt == 2) {
                    dashGauges.setOrientation(LinearLayout.VERTICAL);
                    row1.setOrientation(LinearLayout.HORIZONTAL);
                    row2.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    dashGauges.setOrientation(LinearLayout.HORIZONTAL);
                    row1.setOrientation(LinearLayout.VERTICAL);
                    row2.setOrientation(LinearLayout.VERTICAL);
                }
            }

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

            gaugePressure = (DashboardPressureGauge) view.findViewById(R.id.arcview_pressure);
            gaugePressure.setmValueTitle(getResources().getString(R.string.gauge_title_pressure));
            gaugeTemperature = (DashboardPressureGauge) view.findViewById(R.id.arcview_temperature);
            if (sensorOpenSpace.temperatureOffset == 0) {
                gaugeTemperature.setmValueTitle(getResources().getString(R.string.gauge_title_temperature));
            } else {
                gaugeTemperature.setmValueTitle(getResources().getString(R.string.gauge_title_temperature) + "*");
            }
            gaugeTemperature.getValueFormatter().setMaximumFractionDigits(1);
            gaugeTemperature.invalidate();

            if (activity.tabletSize) {
                dashGauges = (LinearLayout) view.findViewById(R.id.dash_gauges_pressure);
                int ornt = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                // The pressure layout uses the opposite rule: side by side in the natural rotation
                // and stacked otherwise.
                if (ornt == 0 || ornt == 2) {
                    dashGauges.setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    dashGauges.setOrientation(LinearLayout.VERTICAL);
                }
            }

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            batteryView2 = (ScanScreenBatteryView) view.findViewById(R.id.battery_view_item_dashboard);
            batteryView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // The child fragment manager ties the step pages to this fragment's lifecycle.
            mAdapter = new DashboardStepAdapter(getChildFragmentManager(), deviceName, mContext, peripheral);
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.dashboard_ialert3_pager);
            viewPager.setAdapter(mAdapter);
            // The page listener is added only afterwards, so the host is told the starting page
            // here.
            if (mListener != null){
                mListener.onPageSelected(viewPager.getCurrentItem());
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageScrollStateChanged(int position) {
                }

                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                public void onPageSelected(int position) {

                    if (mListener != null) {
                        mListener.onPageSelected(position);
                    }

                    // The position is mapped through the adapter's step list to a step number. For
                    // example, with steps [1, 3, 4], selecting position 1 gives step 3, so only
                    // is3Visible becomes true.
                    int pos = (Integer) mAdapter.getDashboardSteps().get(position);
                    if (pos == 1)
                        is1Visible = true;
                    else
                        is1Visible = false;
                    if (pos == 2)
                        is2Visible = true;
                    else
                        is2Visible = false;
                    if (pos == 3)
                        is3Visible = true;
                    else
                        is3Visible = false;
                    if (pos == 4)
                        is4Visible = true;
                    else
                        is4Visible = false;
                }
            });

            // The tab layout follows the pager's pages and selection.
            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.dashboard_ialert3_pager_tab_layout);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Applies the tablet arrangement for the new orientation. iAlert2 in landscape gets vertical
     * rows inside a horizontal container; pressure gauges stack vertically in landscape. Other
     * types and other orientations are left alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            if (activity.tabletSize) {
                if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
                    row1.setOrientation(LinearLayout.VERTICAL);
                    row2.setOrientation(LinearLayout.VERTICAL);
                    dashGauges.setOrientation(LinearLayout.HORIZONTAL);
                } else if (newConfig.orientation == newConfig.ORIENTATION_PORTRAIT) {
                    dashGauges.setOrientation(LinearLayout.VERTICAL);
                    row1.setOrientation(LinearLayout.HORIZONTAL);
                    row2.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            if (activity.tabletSize) {
                if (newConfig.orientation == newConfig.ORIENTATION_LANDSCAPE) {
                    dashGauges.setOrientation(LinearLayout.VERTICAL);
                } else if (newConfig.orientation == newConfig.ORIENTATION_PORTRAIT) {
                    dashGauges.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        }
    }

    /**
     * This flag is separate from Fragment.isAdded(). It is true only from the end of onCreateView
     * until onDestroyView.
     */
    private boolean isAdded = false;

    /**
     * Package-private so the host can ask for a refresh. userInitialized true also makes the
     * iAlert3 step pages redraw their gauges.
     */
    void updateUI(boolean userInitialized) {
        if (isAdded) {
            updateGauges(this.deviceName, userInitialized);
            updateLastUpdateLabel();
            // configureProgressBar attaches the gauge click listeners, so they are set again on
            // every refresh.
            configureProgressBar();
        }

    }

    /**
     * Public entry that refreshes only the last-update label.
     */
    public void onRefreshLastUpdateLabel() {
        updateLastUpdateLabel();
    }

    /**
     * Reads current values for the sensor type and pushes them into the gauges, the name field and
     * the battery view.
     */
    private void updateGauges(String deviceName, boolean userInitialized) {
        UnitsManager units = new UnitsManager();
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            SensorOpenSpace sensorOpenSpace = this.peripheral.getSensorOpenSpace();
            String units_symbol = units.defaultVelocitySymbol();
            // The helper reads one dashboard record from the database for this device and packet.
            // It holds the three axis values, the temperature and both threshold records.
            DashBoardHelper dbhelper2 = new DashBoardHelper(mydbhelper, deviceName, packet);
            DashboardRecord dashrecord2 = dbhelper2.getDashboardValues();

            updateiAlertSensorGauge(gaugeZ, dashrecord2.getVrmsZ(), dashrecord2.getThresholdLowRecord(), dashrecord2.getThresholdHighRecord(), MyFragment.SeriesType.VRMS_Z);
            gaugeZ.setmValueDescription(units_symbol);
            gaugeZ.setmValueDescriptionType(getString(R.string.dashboard_rms));
            // Titles are re-applied on each update so that changed axis labels show.
            gaugeZ.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, sensorOpenSpace.getZLabel()));
            updateiAlertSensorGauge(gaugeY, dashrecord2.getVrmsY(), dashrecord2.getThresholdLowRecord(), dashrecord2.getThresholdHighRecord(), MyFragment.SeriesType.VRMS_Y);
            gaugeY.setmValueDescription(units_symbol);
            gaugeY.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeY.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, sensorOpenSpace.getYLabel()));
            updateiAlertSensorGauge(gaugeX, dashrecord2.getVrmsX(), dashrecord2.getThresholdLowRecord(), dashrecord2.getThresholdHighRecord(), MyFragment.SeriesType.VRMS_X);
            gaugeX.setmValueDescription(units_symbol);
            gaugeX.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeX.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, sensorOpenSpace.getXLabel()));
            updateiAlertSensorGauge(gaugeTemp, dashrecord2.getTemperature(), dashrecord2.getThresholdLowRecord(), dashrecord2.getThresholdHighRecord(), MyFragment.SeriesType.TEMPERATURE);
            gaugeTemp.setmValueDescription(units.defaultTemperatureSymbol());

            String tag1 = peripheral.getTag();
            if (tag1 != null) {
                deviceTextt.setText(tag1.trim());
            }

            // Without stored counters, the running hours come from the advertising packet and the
            // in-alarm count is 0. This cast assumes an iAlert2 packet is an AdvertisingPacket.
            CountersRecord crecord = mydbhelper.getCounters(deviceName);
            if (crecord == null) {
                crecord = new CountersRecord();
                crecord.setRunning(((AdvertisingPacket) packet).getHoursRunning());
                crecord.setInAlarm(0);
            }
            // The arc spans the running hours, or the in-alarm count if that is larger, and the
            // filled value is the in-alarm count. For example, 120 running hours and 30 in alarm
            // give a maximum of 120 with 30 shown.
            gaugeCounter.setmVisibleValue(crecord.getRunning().doubleValue());
            gaugeCounter.setmMaxValue(crecord.getRunning().doubleValue());
            if (crecord.getInAlarm().intValue() > crecord.getRunning().intValue()) {
                gaugeCounter.setmMaxValue(crecord.getInAlarm().doubleValue());
            }
            gaugeCounter.setmValue(crecord.getInAlarm().doubleValue());

            // With zero running hours both colours are set to the empty counter colour; otherwise
            // the background is green and the filled part red.
            if (crecord.getRunning().intValue() == 0) {
                gaugeCounter.setmGaugeBackgroundColor(R.color.counter_empty_gauge);
                gaugeCounter.setmGaugeColor(R.color.counter_empty_gauge);
            } else {
                gaugeCounter.setmGaugeBackgroundColor(R.color.gauge_green_color);
                gaugeCounter.setmGaugeColor(R.color.gauge_red);
            }

            updateBattery();

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            // The pressure record carries pressure, temperature, the threshold set and the
            // sensor's pressure type, which gives the gauge range.
            DashBoardPressureHelper dbPressureHelper = new DashBoardPressureHelper(mydbhelper, deviceName);
            DashboardPressureRecord dashPressureRecord = dbPressureHelper.getDashboardPressureValues();
            updatePressureSensorGauge(gaugePressure, dashPressureRecord.getPressure(), dashPressureRecord.getThresholds(), dashPressureRecord.getType(), MyFragment.PressureSeriesType.PRESSURE);
            gaugePressure.setmValueDescription(units.defaultPressureSymbol());

            updatePressureSensorGauge(gaugeTemperature, dashPressureRecord.getTemperature(), dashPressureRecord.getThresholds(), dashPressureRecord.getType(), MyFragment.PressureSeriesType.TEMPERATURE);
            gaugeTemperature.setmValueDescription(units.defaultTemperatureSymbol());

            String tag1 = peripheral.getTag();
            if (tag1 != null) {
                deviceTextt.setText(tag1.trim());
            }

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            String tag1 = peripheral.getTag();
            if (tag1 != null) {
                deviceTextt.setText(tag1.trim());
            }

            // iAlert3 values live in the step fragments; they redraw only on a user-initiated
            // refresh. Each adapter fragment is cast to DashboardStepFragment.
            if (userInitialized) {
                for (Fragment item : mAdapter.getFragments()) {
                    ((DashboardStepFragment) item).updateGaugesAfterRefresh();
                }
            }
            updateBattery();
        }
    }

    /**
     * Sets the value, then picks the maximum and colour from the enabled thresholds. With the high
     * threshold at 10 and the low at 5, a value of 7 gives maximum 10 and yellow, and 12 gives
     * red.
     */
    private void updateiAlertSensorGauge(DashboardGauge gauge, Double value, ThresholdLowRecord thresholdLowRecord, ThresholdHighRecord thresholdHighRecord, MyFragment.SeriesType series) {
        gauge.setmValue(value);
        boolean hasConnected = ((ExampleListItem) peripheral).hasConnectedOnce();
        Double thresholdRealValue;
        UnitsManager units = new UnitsManager();
        // A sensor that has never connected, or one with neither threshold enabled for this
        // series, gets the default maximum for the current unit type and a green arc.
        if (hasConnected == false || (thresholdHighRecord == null || !thresholdHighRecord.isEnabled(series)) && (thresholdLowRecord == null || !thresholdLowRecord.isEnabled(series))) {
            Double defValue = ThresholdHighRecord.defaultValue(series, units.getUnitsType());
            gauge.setmMaxValue(defValue);
            gauge.setmGaugeColor(R.color.gauge_green_color);
        } else {
            // the gauge maximum is the most severe enabled threshold
            if (hasConnected == false) {
                thresholdRealValue = ThresholdHighRecord.defaultValue(series, units.getUnitsType());
            } else if (thresholdHighRecord != null && thresholdHighRecord.isEnabled(series)) {
                thresholdRealValue = thresholdHighRecord.getValueInDefaultUnit(series);
            } else if (thresholdLowRecord != null && thresholdLowRecord.isEnabled(series)) {
                thresholdRealValue = thresholdLowRecord.getValueInDefaultUnit(series);
            } else {
                thresholdRealValue = ThresholdHighRecord.defaultValue(series, units.getUnitsType());
            }
            gauge.setmMaxValue(thresholdRealValue);
            // The low value counts only when its threshold is enabled for this series.
            Double thresholdLowValue = (thresholdLowRecord != null && thresholdLowRecord.isEnabled(series)) ? thresholdLowRecord.getValueInDefaultUnit(series) : null;
            // Above the maximum, the arc is red if the high threshold is enabled and yellow if
            // only the low one is. Otherwise it is yellow above the low threshold and green below
            // it.
            if (thresholdRealValue != null && value > thresholdRealValue) {
                if (thresholdHighRecord != null && thresholdHighRecord.isEnabled(series))
                    gauge.setmGaugeColor(R.color.gauge_red);
                else if (thresholdLowRecord != null && thresholdLowRecord.isEnabled(series))
                    gauge.setmGaugeColor(R.color.gauge_yellow_color);
                else
                    gauge.setmGaugeColor(R.color.gauge_green_color);
            } else if (thresholdLowValue != null && value > thresholdLowValue) {
                gauge.setmGaugeColor(R.color.gauge_yellow_color);
            } else {
                gauge.setmGaugeColor(R.color.gauge_green_color);
            }
        }
    }

    /**
     * Pressure sensors have no battery view, so nothing is updated for them.
     */
    private void updateBattery() {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            if (((ExampleListItem) peripheral).isBatteryCalculationIsAvailable()) {
                batteryView1.setBatteryCalculationIsAvailable(true);
                batteryView1.setNumberofbricks(((ExampleListItem) peripheral).getBatteryBricks());
            } else {
                batteryView1.setBatteryCalculationIsAvailable(false);
                // When the battery level cannot be calculated, the view gets the unavailable flag
                // and a count of 4 bricks.
                batteryView1.setNumberofbricks(4);
            }
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            batteryView2.setNumberofbricks(((ITTiAlert3Sensor) peripheral).getBatteryBricks());
        }
    }

    /**
     * Works out the range in stored units and converts it only for display; the colour checks
     * compare the unconverted value against the thresholds.
     */
    private void updatePressureSensorGauge(DashboardPressureGauge gauge, Double value, PressureSensorThresholds thresholds, ITTPressureSensor.ITTPressureSensorType type, MyFragment.PressureSeriesType series) {

        PressureSensorThreshold alarmHigh = (thresholds != null) ? thresholds.getAlarmHigh() : null;
        PressureSensorThreshold warningHigh = (thresholds != null) ? thresholds.getWarningHigh() : null;
        PressureSensorThreshold warningLow = (thresholds != null) ? thresholds.getWarningLow() : null;
        PressureSensorThreshold alarmLow = (thresholds != null) ? thresholds.getAlarmLow() : null;

        // Default maximum: the pressure type's range for pressure with a known type, otherwise
        // 100.
        Double maxValue = (series.ordinal() == MyFragment.PressureSeriesType.PRESSURE.ordinal() && type != null) ? (double) type.getRange() : (series.ordinal() == MyFragment.PressureSeriesType.PRESSURE.ordinal() && type == null ? 100 : 100);
        // Default start: -14.7 for pressure, -50 for temperature.
        Double minValue = (series.ordinal() == MyFragment.PressureSeriesType.PRESSURE.ordinal() ? -14.7 : -50);
        Double maxValueTheoretical = null;
        Double minValueTheoretical = null;

        // A low threshold proposes a start 10% beyond it. Alarm-low wins over warning-low.
        if (alarmLow != null && alarmLow.isEnabled(series)) {
            minValueTheoretical = alarmLow.getValue(series) * 1.1;
        } else if (warningLow != null && warningLow.isEnabled(series)) {
            minValueTheoretical = warningLow.getValue(series) * 1.1;
        }
        // If the reading is already below the threshold-based start, the start is rebased on the
        // reading, 10% below it. For example, start 11 and value 5 give 4.5, so the needle is not
        // drawn off the low end.
        if (minValueTheoretical != null && minValueTheoretical > value) {
            minValueTheoretical = value - Math.abs(value) * 0.1;
        }
        // The proposal replaces the default start only if it is not below it, so the start can
        // rise but never drops under the default floor.
        if (minValueTheoretical != null && !(minValueTheoretical < minValue)) {
            minValue = minValueTheoretical;
        }

        // The high side mirrors this: alarm-high, then warning-high, each times 1.1, otherwise the
        // default maximum.
        if (alarmHigh != null && alarmHigh.isEnabled(series)) {
            maxValueTheoretical = alarmHigh.getValue(series) * 1.1;
        } else if (warningHigh != null && warningHigh.isEnabled(series)) {
            maxValueTheoretical = warningHigh.getValue(series) * 1.1;
        } else {
            maxValueTheoretical = maxValue;
        }
        // A reading above the proposed maximum rebases it to 10% above the reading.
        if (maxValueTheoretical != null && maxValueTheoretical < value) {
            maxValueTheoretical = value * 1.1;
        }
        // The maximum only shrinks. For example, with range 100 and alarm-high 50, the proposal is
        // 55; a value of 60 lifts it to 66, which is kept. A value of 95 gives 104.5, so the range
        // stays at 100.
        if (maxValueTheoretical != null && !(maxValueTheoretical > maxValue)) {
            maxValue = maxValueTheoretical;
        }
        UnitsManager units = new UnitsManager();


        // Pressure values go through the pressure unit conversion; temperature conversion also
        // takes the device name.
        gauge.setmStartValue(series.ordinal() == MyFragment.PressureSeriesType.PRESSURE.ordinal() ? units.convertToDefaultPressure(minValue) : units.convertToDefaultTemperature(minValue, this.deviceName));
        gauge.setmMaxValue(series.ordinal() == MyFragment.PressureSeriesType.PRESSURE.ordinal() ? units.convertToDefaultPressure(maxValue) : units.convertToDefaultTemperature(maxValue, this.deviceName));
        gauge.setmValue(series.ordinal() == MyFragment.PressureSeriesType.PRESSURE.ordinal() ? units.convertToDefaultPressure(value) : units.convertToDefaultTemperature(value, this.deviceName));

        // Colour checks run in the order alarm-high, warning-high, alarm-low, warning-low. The
        // first match wins, and no match gives green.
        if (alarmHigh != null && alarmHigh.isEnabled(series) && value > alarmHigh.getValue(series)) {
            gauge.setmGaugeColor(R.color.gauge_red);
        } else if (warningHigh != null && warningHigh.isEnabled(series) && value > warningHigh.getValue(series)) {
            gauge.setmGaugeColor(R.color.gauge_yellow_color);
        } else if (alarmLow != null && alarmLow.isEnabled(series) && value < alarmLow.getValue(series)) {
            gauge.setmGaugeColor(R.color.gauge_red);
        } else if (warningLow != null && warningLow.isEnabled(series) && value < warningLow.getValue(series)) {
            gauge.setmGaugeColor(R.color.gauge_yellow_color);
        } else {
            gauge.setmGaugeColor(R.color.gauge_green_color);
        }
    }

    /**
     * Builds "last update" plus a formatted date, with "updating" added while a trends sync is
     * pending. Without a date it shows only "updating" or an empty string.
     */
    private void updateLastUpdateLabel() {
        long lastUpdateMillis = 0;
        boolean isSensorUpdating = false;
        if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
                || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
            // Every known type reads the same peripheral date. An unknown type keeps 0, which
            // gives no date text.
            lastUpdateMillis = peripheral.getDate();

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            lastUpdateMillis = peripheral.getDate();
        }

        isSensorUpdating = isSensorUpdating();

        String updateString = "";
        if (lastUpdateMillis > 0) {
            // App.context provides the strings, so the label text does not depend on the
            // fragment's own context.
            updateString += App.context.getString(R.string.last_update);
            updateString += CalendarUtils.ConvertMilliSecondsToFormattedDate(String.valueOf(lastUpdateMillis));
            if (isSensorUpdating) {
                updateString += " " + App.context.getString(R.string.updating);
            }
        } else {
            if (isSensorUpdating) {
                updateString += App.context.getString(R.string.updating);
            }
        }

        subtextview.setText(updateString);

    }

    /**
     * Reports updating only for a professional account whose sensor may be synced and whose trends
     * have not yet synced successfully.
     */
    private boolean isSensorUpdating() {
        boolean isSensorUpdating = false;
        if (KeyStoreController.getKeyStore().isAccountProfessional()
                && this.peripheral.isSensorAllowedToBeSynced()) {
            boolean isTrendsSyncCompletedSuccessfully = AwsSyncManager.getInstance().hasSensorTrendsSyncedSuccessfully(this.deviceName);
            if (isTrendsSyncCompletedSuccessfully == false) {
                isSensorUpdating = true;
            }
        }
        return isSensorUpdating;
    }

    /**
     * The sync manager identifies sensors by ID; only callbacks for this fragment's device refresh
     * the label.
     */
    @Override
    public void syncManagerDidCompleteTrendsSyncStatusForPeripheral(String sensorID, String sensorName, boolean isSynchronisable) {
        if (sensorID.equals(this.deviceName)) {
            updateLastUpdateLabel();
        }
    }

    /**
     * Puts nothing into outState. The fragment rebuilds its state from its arguments and the
     * active peripheral.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Makes each gauge open the chart for its series and refresh the side menu. The iAlert3 layout
     * gets no listeners here.
     */
    private void configureProgressBar() {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            gaugeZ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.displayChartFragment(MyFragment.SeriesType.VRMS_Z);
                    activity.refreshSideMenuOnGaugeClick();
                }
            });

            gaugeY.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.displayChartFragment(MyFragment.SeriesType.VRMS_Y);
                    activity.refreshSideMenuOnGaugeClick();
                }
            });

            gaugeX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.displayChartFragment(MyFragment.SeriesType.VRMS_X);
                    activity.refreshSideMenuOnGaugeClick();
                }
            });
            gaugeTemp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.displayChartFragment(MyFragment.SeriesType.TEMPERATURE);
                    activity.refreshSideMenuOnGaugeClick();
                }
            });
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            gaugePressure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.displayChartFragment(MyFragment.PressureSeriesType.PRESSURE);
                    activity.refreshSideMenuOnGaugeClick();
                }
            });
            gaugeTemperature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.displayChartFragment(MyFragment.PressureSeriesType.TEMPERATURE);
                    activity.refreshSideMenuOnGaugeClick();
                }
            });
        }
    }
}
