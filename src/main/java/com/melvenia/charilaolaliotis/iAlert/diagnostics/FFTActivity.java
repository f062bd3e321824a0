/*
 * Shows a chosen vibration recording as a spectrum chart and a time waveform chart, and lets the
 * user flag that recording as a normal baseline on the server and export both charts as CSV files.
 * The starting record, the record list and the callbacks come from the DiagnosticsScreenHelper
 * singleton, and the active sensor comes from ScanScreenHelper. Picking a date in the horizontal
 * list, or a refresh pushed by the helper, swaps the record in both chart fragments. The axis,
 * velocity/acceleration and low/high frequency toggles choose which series the fragments draw.
 * Baseline create and delete calls update the local database, the peripheral's baseline cache, the
 * list row and the baseline buttons, in that order.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Explode;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment2;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself with DiagnosticsScreenHelper as both refresh delegates in onCreate, so the
 * helper can push a new record or a new baseline state into this screen while it is open; it also
 * listens for taps on rows of the date list.
 */
public class FFTActivity extends AppCompatActivity
        implements DiagnosticsScreenHelper.FFTActivityRefreshDelegate, DiagnosticsScreenHelper.FFTActivityRefreshBaselineDelegate, DiagnosticsScreenFFTListAdapter.OnItemClickListener {
    /**
     * Horizontal date list; its adapter holds the helper's FFT records and tracks which row is
     * checked, including its alarm and baseline flags.
     */
    private RecyclerView fftsDatesListGraph;
    private DiagnosticsScreenFFTListAdapter diagnosticsScreenFFTListAdapter;
    /**
     * Read once from the active peripheral. Every branch below compares ordinals: iAlert2 takes
     * its waveform from the database, and iAlert3 and iAlert3OHS carry spectrum and waveform in
     * one record.
     */
    private ITTPeripheral.SensorType sensorType;
    /**
     * Spectrum chart fragment (FFT or GFFT series); fftfragmentb below draws the time waveform
     * series.
     */
    private FFTFragment1 fftfragmenta;
    private FFTFragment2 fftfragmentb;
    private Typeface fontBook;
    private RadioButton radial;
    private RadioButton axial;
    private RadioButton horizontal;
    /**
     * Assigned only for iAlert3 and iAlert3OHS sensors in setUpRadioGroups, so it stays null for
     * iAlert2; every read of it sits inside an iAlert3 branch.
     */
    private RadioButton velocity;
    private RadioButton acceleration;
    /**
     * Low/high frequency toggles for the iAlert3 waveform; like velocity and acceleration they are
     * null on other sensor types.
     */
    private RadioButton low_frequency;
    private RadioButton high_frequency;
    private DBHelper dbhelper;
    private String deviceName;
    private TextView fft_baseline_label;
    private ImageView fft_baseline_information_icon;
    /**
     * Information popup built once in setPopupInformation and shown under the info icon on each
     * tap.
     */
    private PopupWindow popup;
    private LinearLayout fft_baseline_button_no_normal_container;
    private LinearLayout fft_baseline_button_normal_container;
    /**
     * The record on screen. The baseline callbacks read this field when the server answers, not
     * when the request was sent, and it becomes null when a list row is deselected.
     */
    private iAlertFFTRecord selectedRecord;
    /**
     * Waveform paired with selectedRecord: loaded from the database for iAlert2, or the same
     * object cast for iAlert3 and iAlert3OHS.
     */
    private iAlertTWFRecord selectedTWFRecord;
    /**
     * Taken from the checked list row; it decides whether a new baseline is named ALARM.
     */
    private boolean isAlarm;
    /**
     * Progress dialog shared by the create and delete baseline calls; each response handler
     * dismisses it first.
     */
    private SimpleDialog dialog;
    private ITTPeripheral peripheral;
    private DiagnosticsOutput diagnosticsOutput;
    private LEPacket packet;
    /**
     * Files from the last export, kept in a field so onRequestPermissionsResult can send them
     * again.
     */
    private ArrayList<ExportRecord> files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // With saved state the screen does not rebuild itself. super.onCreate gets null so the
        // fragment manager restores nothing, the activity finishes, and the main screen is
        // launched instead.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }

        // Initialize activity
        super.onCreate(savedInstanceState);
        getSupportActionBar().setElevation(0);
        setContentView(R.layout.activity_fft_graph_screen);
        setTitle(getResources().getString(R.string.advanced_tools));

        View inflator = this
                .getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        // Replaces the bar's own title with a centred custom view, so the title text and font are
        // set on the inflated TextView rather than through setTitle.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(inflator, lp);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        TextView mTitleTV = inflator.findViewById(R.id.actionbar_textview);
        mTitleTV.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
        mTitleTV.setText(getResources().getString(R.string.advanced_tools));
        actionBar.setHomeButtonEnabled(true);
        getWindow().setExitTransition(new Explode());

        // Initialize delegates
        DiagnosticsScreenHelper.getInstance().setFftActivityRefreshDelegate(this);
        DiagnosticsScreenHelper.getInstance().setFftActivityRefreshBaselineDelegate(this);
        fontBook = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
        dbhelper = DBHelper.getInstance();
        // The active peripheral is dereferenced at once, so this screen needs ScanScreenHelper to
        // already hold a peripheral when it opens.
        peripheral = ScanScreenHelper.getActivePeripheral();
        sensorType = peripheral.getSensorType();
        deviceName = peripheral.getItemTitle();
        fft_baseline_label = (TextView) findViewById(R.id.fft_baseline_label);

        // Add information icon and onClick Listener
        fft_baseline_information_icon = (ImageView) findViewById(R.id.fft_baseline_information_icon);
        Drawable dra = ContextCompat.getDrawable(this, R.drawable.baseline_info_icon);
        // Tints the info drawable with SRC_IN, which keeps the icon's shape but paints every
        // opaque pixel in the header colour.
        dra.setColorFilter(ContextCompat.getColor(this, R.color.header_list_background), PorterDuff.Mode.SRC_IN);
        fft_baseline_information_icon.setBackground(dra);
        // The popup has to exist before the click listener below can show it.
        setPopupInformation();
        fft_baseline_information_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.showAsDropDown(fft_baseline_information_icon);

            }
        });

        // Set up baselines buttons
        fft_baseline_button_no_normal_container = (LinearLayout) findViewById(R.id.fft_baseline_button_no_normal_container);
        fft_baseline_button_no_normal_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking is allowed when the record has no asset ID or its asset ID matches the
                // peripheral's current asset. A record taken under another asset only gets the
                // explanatory alert.
                if (selectedRecord.getAssetID() == null || selectedRecord.getAssetID().equals(peripheral.getAssetID()))
                    markFFTAsBaseline();
                else {
                    showAlertDialog(getString(R.string.baseline_screen_no_normal_dialog_message));
                }

            }
        });

        fft_baseline_button_normal_container = (LinearLayout) findViewById(R.id.fft_baseline_button_normal_container);
        fft_baseline_button_normal_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The normal container is only visible while the selected record is a baseline
                // (see refreshFFTActivityBaseline), so a tap here always asks the server to delete
                // it.
                deleteFFTAsBaseline();
            }
        });

        // Set up fft records
        selectedRecord = DiagnosticsScreenHelper.getInstance().getSelectedRecord();

        // For sensor types other than these three, selectedTWFRecord stays null and the fragments
        // get no records below.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            selectedTWFRecord = dbhelper.getTWF(deviceName, selectedRecord);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            selectedTWFRecord = (iAlert3FFTTWFRecord) selectedRecord;
        }

        // Initialize fft dates recyclerview
        diagnosticsScreenFFTListAdapter = new DiagnosticsScreenFFTListAdapter(false, this, DiagnosticsScreenHelper.getInstance().getFftRecords(), peripheral);
        diagnosticsScreenFFTListAdapter.setOnItemClickListener(this);
        fftsDatesListGraph = findViewById(R.id.ffts_dates_list_graph);
        fftsDatesListGraph.setHasFixedSize(false);
        fftsDatesListGraph.setAdapter(diagnosticsScreenFFTListAdapter);
        fftsDatesListGraph.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Scrolls the list so the row of the record opened from the previous screen is in view.
        fftsDatesListGraph.scrollToPosition(diagnosticsScreenFFTListAdapter.getItemPosition(selectedRecord));

        // Refresh baselines if needed
        refreshFFTActivityBaseline(diagnosticsScreenFFTListAdapter.isCheckedItemBaseline());

        isAlarm = diagnosticsScreenFFTListAdapter.isCheckedItemAlarm();

        // For an unregistered sensor, baselines are hidden entirely. refreshFFTActivityBaseline
        // checks the same flag, so it never makes them visible again.
        if (!peripheral.isSensorRegistered()) {
            fft_baseline_label.setVisibility(View.GONE);
            fft_baseline_information_icon.setVisibility(View.GONE);
            fft_baseline_button_no_normal_container.setVisibility(View.GONE);
            fft_baseline_button_normal_container.setVisibility(View.GONE);
        }

        // Initialize FFT fragments and set transaction of fragments
        fftfragmenta = FFTFragment1.newInstance(deviceName);
        fftfragmentb = FFTFragment2.newInstance(deviceName);

        // Records reach the fragments only when both exist; otherwise the fragments start empty
        // and export stays disabled (see onCreateOptionsMenu).
        if (selectedRecord != null && selectedTWFRecord != null) {
            fftfragmenta.setmRecord(selectedRecord);
            fftfragmentb.setRecord(selectedTWFRecord);
        }

        // Both fragments are placed in one transaction, so they show up together.
        this.getSupportFragmentManager()
                .beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.ffftfragment1, fftfragmenta)
                .replace(R.id.fftfragment2, fftfragmentb)
                .commit();

        // Runs after the fragments are committed. It may switch the frequency unit to Hz before
        // the charts draw.
        showCalculatedSpeed();
        // Radial is checked by default here, so the charts start on the Z series.
        setUpRadioGroups();
    }

    /**
     * Sizes the information popup from the screen width. On a phone 1080 px wide at density 3 it
     * is 3/5 × 1080 = 648 px wide and 120 dp = 360 px tall; tablets get 4/5 of the width and 100
     * dp of height.
     */
    private void setPopupInformation() {
        // WindowManager
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Boolean isLargeScreen = getResources().getBoolean(R.bool.isTablet);

        View layout = getLayoutInflater().inflate(R.layout.fft_baseline_information_icon_layout, null);

        if (isLargeScreen) {
            int pixel = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
                    .getDisplayMetrics()));

            // The last argument makes the popup focusable, so a tap outside it or the back key
            // dismisses it.
            popup = new PopupWindow(layout, width * 4 / 5, pixel, true);
        } else {
            int pixel = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources()
                    .getDisplayMetrics()));

            popup = new PopupWindow(layout, width * 3 / 5, pixel, true);
        }

        popup.setElevation(35);
    }

    /**
     * Builds the motor speed line under the chart. It uses the run speed calculated for the
     * selected record, rounded (1487.6 becomes "1488 rpm"), and falls back to the asset's stored
     * speed string. Without an asset it shows the not-available text.
     */
    private void showCalculatedSpeed() {

        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = peripheral.getAsset();

        String calculatedSpeedHeader = getString(R.string.rpm_not_available);

        Double calculatedSpeed = peripheral.getCalculatedRunSpeed(selectedRecord);

        if (asset != null) {

            String speedVal;

            if (calculatedSpeed != null)
                speedVal = String.valueOf(Math.round(calculatedSpeed));
            else {
                speedVal = asset.speed;
            }

            // Stays 0 when the speed is missing, blank or fails to parse, because the catch below
            // does not change it; zero is what triggers the Orders check further down.
            double speedValAsDouble = 0d;
            try {
                if (speedVal != null && !speedVal.trim().equals("")) {
                    speedValAsDouble = Double.valueOf(speedVal);
                    calculatedSpeedHeader = speedVal + " rpm";
                } else {
                    calculatedSpeedHeader = getResources().getString(R.string.rpm_not_available);
                    speedValAsDouble = 0d;
                }
            } catch (Exception ex) {
                calculatedSpeedHeader = getResources().getString(R.string.rpm_not_available);
            }

            UnitsManager manager = new com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager(this);

            // Orders are multiples of running speed, so with no speed the default unit is forced
            // to Hz and the user is told why. The change goes through a static setter, so it is
            // seen beyond this screen.
            if (manager.defaultFrequencySymbol().equals("Orders") && speedValAsDouble == 0d) {
                UnitsManager.setFftUnit(UnitsManager.FFTUnit.Hz);
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(getResources().getString(R.string.unit_alert));
                adb.setMessage(getResources().getString(R.string.display_fft_alert_message));
                adb.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                adb.create().show();
            }
        }

        TextView calculateSpeedTextView = (TextView) findViewById(R.id.speedLabelForGraph);
        calculateSpeedTextView.setTypeface(fontBook);
        calculateSpeedTextView.setText(getResources().getString(R.string.motor_speed_display) + calculatedSpeedHeader);
    }

    /**
     * Wires the three toggle groups. Axis: radial is Z, axial is X, horizontal is Y.
     * Velocity/acceleration picks the FFT or GFFT series. Low/high frequency picks which waveform
     * record fragmentb shows. The last two groups exist only for iAlert3 and iAlert3OHS.
     */
    private void setUpRadioGroups() {

        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();

        // Set up radial-axial-horizontal segmented group
        SegmentedGroup segmented2 = (SegmentedGroup) findViewById(R.id.pagersegmentfft);
        radial = (RadioButton) findViewById(R.id.fft_radial);
        segmented2.setTintColor(Color.rgb(141, 157, 178));
        radial.setChecked(true);
        radial.setTypeface(fontBook);
        // Axis labels come from the peripheral's mounting orientation per sensor type, so a
        // button's text need not read radial, axial or horizontal.
        radial.setText(sensorOpenSpace.getZLabel(sensorType));
        axial = (RadioButton) findViewById(R.id.fft_axial);
        axial.setTypeface(fontBook);
        axial.setText(sensorOpenSpace.getXLabel(sensorType));
        horizontal = (RadioButton) findViewById(R.id.fft_horizontal);
        horizontal.setTypeface(fontBook);
        horizontal.setText(sensorOpenSpace.getYLabel(sensorType));

        segmented2.setTintColor(Color.rgb(141, 157, 178));
        // Each branch follows the same rule as showSeries(): iAlert2 always shows the velocity FFT
        // for the axis, iAlert3 picks FFT or GFFT from the velocity toggle, and the waveform chart
        // follows the same axis. Change both places together.
        segmented2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.fft_axial:
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                            fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_X);
                            // Rescales the Y axis to the series just shown, so switching axis does
                            // not keep the previous axis's range.
                            fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_X);
                        }
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            if (velocity.isChecked()) {
                                fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_X);
                                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_X);
                            } else if (acceleration.isChecked()) {
                                fftfragmenta.showSeries(MyFragment.SeriesType.GFFT_TYPE_X);
                                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.GFFT_TYPE_X);
                            }
                        }
                        fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_X);
                        break;
                    case R.id.fft_horizontal:
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                            fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);
                            fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Y);
                        }
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            if (velocity.isChecked()) {
                                fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);
                                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Y);
                            } else if (acceleration.isChecked()) {
                                fftfragmenta.showSeries(MyFragment.SeriesType.GFFT_TYPE_Y);
                                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.GFFT_TYPE_Y);
                            }
                        }
                        fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);
                        break;
                    case R.id.fft_radial:
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                            fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);
                            fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Z);
                        }
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            if (velocity.isChecked()) {
                                fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);
                                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Z);
                            } else if (acceleration.isChecked()) {
                                fftfragmenta.showSeries(MyFragment.SeriesType.GFFT_TYPE_Z);
                                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.GFFT_TYPE_Z);
                            }
                        }
                        fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);
                        break;
                }

            }
        });

        // Set up velocity - acceleration segmented group
        SegmentedGroup segmented3 = (SegmentedGroup) findViewById(R.id.velocity_acceleration_fft);
        TextView time_waveform = (TextView) findViewById(R.id.time_waveform);
        TextView time_waveformialert2 = (TextView) findViewById(R.id.time_waveform_ialert2);

        // Set up low - high frequency time waveform group for iAlert3
        SegmentedGroup segmented4 = (SegmentedGroup) findViewById(R.id.low_high_twf);

        // iAlert2 shows only its own waveform caption. Velocity/acceleration and low/high
        // frequency are hidden and their buttons are never looked up, which is why those fields
        // stay null.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            segmented3.setVisibility(View.GONE);
            time_waveform.setVisibility(View.GONE);
            time_waveformialert2.setVisibility(View.VISIBLE);
            segmented4.setVisibility(View.GONE);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            segmented3.setVisibility(View.VISIBLE);
            time_waveform.setVisibility(View.VISIBLE);
            time_waveformialert2.setVisibility(View.GONE);
            segmented4.setVisibility(View.VISIBLE);

            velocity = (RadioButton) findViewById(R.id.fft_velocity);
            segmented3.setTintColor(Color.rgb(141, 157, 178));
            velocity.setChecked(true);
            velocity.setTypeface(fontBook);
            acceleration = (RadioButton) findViewById(R.id.fft_acceleration);
            acceleration.setTypeface(fontBook);

            segmented3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case R.id.fft_velocity:
                            // The chart mode is set before showSeries() so the fragment is already
                            // in GFFT or FFT mode when the matching series is requested.
                            fftfragmenta.setChartMode(FFTFragment1.ChartMode.FFT);
                            showSeries();
                            break;
                        case R.id.fft_acceleration:
                            fftfragmenta.setChartMode(FFTFragment1.ChartMode.GFFT);
                            showSeries();
                            break;
                    }
                }
            });

            low_frequency = (RadioButton) findViewById(R.id.low_frequency);
            segmented4.setTintColor(Color.rgb(141, 157, 178));
            low_frequency.setChecked(true);
            low_frequency.setTypeface(fontBook);
            high_frequency = (RadioButton) findViewById(R.id.high_frequency);
            high_frequency.setTypeface(fontBook);

            segmented4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    switch (i) {
                        case R.id.high_frequency:
                            // High frequency shows the first companion FFT record of the iAlert3
                            // record; low frequency goes back to the record itself. Only the
                            // waveform chart changes, so only showTWFSeries() is called.
                            fftfragmentb.setRecord(((iAlert3FFTTWFRecord) selectedTWFRecord).getCompanionFfts().get(0));
                            showTWFSeries();
                            break;
                        case R.id.low_frequency:
                            fftfragmentb.setRecord((iAlert3FFTTWFRecord) selectedTWFRecord);
                            showTWFSeries();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Plain alert with the baseline title and a single OK button that just closes it.
     */
    private void showAlertDialog(String alert) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.baseline_screen_dialog_title))
                .setMessage(alert)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks the server to store the selected record as a baseline, showing a progress dialog until
     * the response arrives. The name is ALARM for an alarm record, otherwise LONG or SHORT from
     * the current FFT length setting. The body sends that name map, the record timestamp and the
     * sensor ID, and the account ID comes from the key store.
     */
    private void markFFTAsBaseline() {
        dialog = new SimpleDialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.baseline_screen_button_no_normal_dialog_literal));
        dialog.setTextSize(18);

        HashMap<String, String> name = new HashMap<>();
        if (isAlarm) {
            name.put("name", "ALARM");
        } else if (UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength) {
            name.put("name", "LONG");
        } else {
            name.put("name", "SHORT");
        }

        long timestamp = selectedRecord.getTimestamp();
        String id = peripheral.getSensorID();

        ITTiAlertGetiAlertData.CreateUserBaselineFFTResponse.CreateUserBaselineBody baseline = new ITTiAlertGetiAlertData.CreateUserBaselineFFTResponse.CreateUserBaselineBody(name,
                timestamp, id);
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        // Only onResponse is acted on; onCompletion is left empty for this call.
        ITTiAlertGetiAlertData.createUserBaselineFFT(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject json) {

            }

            @Override
            public void onResponse(String error, Object obj) {
                dialog.dismiss();
                // On success the response is a map. It goes through Gson to JSON and back so it
                // can be read as a BaselineFFT, and an exception while parsing ends the handler
                // without any message.
                if (error == null && obj instanceof HashMap) {
                    final Gson gson = new Gson();
                    String all = gson.toJson(obj);
                    JsonParser parser = new JsonParser();

                    final JsonObject returnedObject;
                    try {
                        returnedObject = parser.parse(all).getAsJsonObject();
                    } catch (Exception ex) {
                        return;
                    }

                    if (returnedObject != null) {
                        Type type = new TypeToken<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>() {
                        }.getType();

                        ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT = null;

                        try {
                            baselineFFT = gson.fromJson(returnedObject, type);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (baselineFFT != null) {
                            // Order matters: the baseline is completed and given the record's
                            // asset ID, saved to the database and the peripheral cache, and then
                            // its ID is stored on the record. Only after that are the list row and
                            // the buttons redrawn.
                            baselineFFT.setOtherProperties();
                            baselineFFT.setFftRecordAssetID(selectedRecord.getAssetID());
                            dbhelper.insertBaselineFFT(baselineFFT, accountID);
                            ITTPeripheral.addBaseline(deviceName, baselineFFT);
                            selectedRecord.setBaselineid(baselineFFT.getBaselineid());
                            diagnosticsScreenFFTListAdapter.getItemPositionAndUpdateBaselineStatus(selectedRecord, true);
                            refreshFFTActivityBaseline(true);
                        }
                    }
                } else if (error != null && obj instanceof JsonObject) {
                    final Gson gson = new Gson();
                    final JsonObject returnedObject = (JsonObject) obj;

                    if (returnedObject != null) {
                        Type type = new TypeToken<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>() {
                        }.getType();

                        ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT = null;

                        try {
                            baselineFFT = gson.fromJson(returnedObject, type);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (baselineFFT != null) {
                            baselineFFT.setOtherProperties();
                            baselineFFT.setFftRecordAssetID(selectedRecord.getAssetID());
                            dbhelper.insertBaselineFFT(baselineFFT, accountID);
                            ITTPeripheral.addBaseline(deviceName, baselineFFT);
                            selectedRecord.setBaselineid(baselineFFT.getBaselineid());
                            diagnosticsScreenFFTListAdapter.getItemPositionAndUpdateBaselineStatus(selectedRecord, true);
                            refreshFFTActivityBaseline(true);
                        }
                    }

                    Toast.makeText(FFTActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(FFTActivity.this, error, Toast.LENGTH_LONG).show();
                }

            }
        }, baseline);
    }

    /**
     * Deletes the selected record's baseline on the server. The baseline ID is read before the
     * request, so the call targets the baseline the user saw, even though the handler later reads
     * selectedRecord again.
     */
    private void deleteFFTAsBaseline() {
        dialog = new SimpleDialog(this);
        dialog.show();
        dialog.setMessage(getString(R.string.baseline_screen_button_normal_dialog_literal));
        dialog.setTextSize(18);

        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        final String baselineid = selectedRecord.getBaselineid();

        ITTiAlertGetiAlertData.deleteUserBaselineFFT(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject json) {

            }

            @Override
            public void onResponse(String error, Object obj) {
                dialog.dismiss();
                // A success with a body removes the baseline from the database and the peripheral
                // cache, clears the ID on the record, and then refreshes the list row and the
                // buttons.
                if (error == null && obj != null) {
                    dbhelper.deleteBaselineFFT(deviceName, accountID, baselineid);
                    ITTPeripheral.removeBaseline(deviceName, selectedRecord.getTimestamp());
                    selectedRecord.setBaselineid(null);
                    diagnosticsScreenFFTListAdapter.getItemPositionAndUpdateBaselineStatus(selectedRecord, false);
                    refreshFFTActivityBaseline(false);

                    // For iAlert3 the cache is also cleared at the next timestamp (timestamp + 1);
                    // on this success path that applies to iAlert3 only.
                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                        ITTPeripheral.removeBaseline(deviceName, selectedRecord.getTimestamp() + 1);
                    }
                } else if (error != null && obj instanceof String) {

                    dbhelper.deleteBaselineFFT(deviceName, accountID, baselineid);
                    ITTPeripheral.removeBaseline(deviceName, selectedRecord.getTimestamp());
                    selectedRecord.setBaselineid(null);
                    diagnosticsScreenFFTListAdapter.getItemPositionAndUpdateBaselineStatus(selectedRecord, false);
                    refreshFFTActivityBaseline(false);

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        ITTPeripheral.removeBaseline(deviceName, selectedRecord.getTimestamp() + 1);
                    }
                    Toast.makeText(FFTActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(FFTActivity.this, error, Toast.LENGTH_LONG).show();
                }


            }
        }, baselineid);
    }

    @Override
    protected void onDestroy() {
        // Clears the refresh delegate so the helper stops calling into this destroyed activity.
        // Any exception from super.onDestroy is logged and dropped.
        DiagnosticsScreenHelper.getInstance().setFftActivityRefreshDelegate(null);
        try {
            super.onDestroy();
        } catch (Exception ex) {
            Log.d("Exception", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
        }
    }

    /**
     * Shares the app's main menu but hides every item except export.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_after_drawer, menu);

        MenuItem start_item = menu.findItem(R.id.action_login);
        start_item.setVisible(false);

        MenuItem refresh = menu.findItem(R.id.action_refresh);
        refresh.setVisible(false);

        MenuItem menuItem = menu.findItem(R.id.action_diagnostics);
        menuItem.setVisible(false);

        MenuItem export = menu.findItem(R.id.action_export);
        export.setVisible(true);
        export.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Export runs only when both fragments hold a record, so the CSV step always has a
                // spectrum and a waveform to write.
                if (fftfragmenta.getmRecord() != null && fftfragmentb.getRecord() != null) {
                    showNameFileDialog();
                }
                return true;
            }
        });

        MenuItem save_item = menu.findItem(R.id.action_save);
        save_item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow just finishes, which returns to whatever screen opened this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for a base file name, filled in with the default from getFFTFileName. A valid name
     * closes the dialog and starts the export; an invalid one keeps the dialog open with an error
     * line.
     */
    private void showNameFileDialog() {


        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.rename_file_dialog, null);

        final TextView fileNameError = dialogView.findViewById(R.id.rename_file_name_error);
        final EditText fileName = dialogView.findViewById(R.id.rename_file_name);
        fileName.setText(getFFTFileName(fftfragmenta.getmRecord()));

        final TextView okButton = dialogView.findViewById(R.id.rename_file_ok);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(dialogView);

        final AlertDialog dialog = alertDialog.create();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = fileName.getEditableText().toString().trim();

                // Hiding the keyboard is posted to run 1 ms later rather than inside the click,
                // and only while some view still has focus.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getCurrentFocus() != null) {
                            InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }, 1);

                //reject name with special symbols
                if (!name.matches("[^\\/:*?\"<>|]+")) {
                    String errorMessage = getResources().getString(R.string.rename_file_dialog_name_error);
                    // Removes every allowed run and keeps only the rejected characters, which are
                    // appended to the error text. For example "pump:a?" leaves ":?".
                    String newname = name.replaceAll("[^\\/:*?\"<>|]+", "");

                    fileNameError.setVisibility(View.VISIBLE);
                    fileNameError.setText(new StringBuilder(errorMessage).append(newname));
                } else {
                    fileNameError.setVisibility(View.GONE);
                    dialog.cancel();
                    exportFFTTWFData(name);
                }
            }
        });

        dialog.show();
    }

    /**
     * Writes the spectrum and the waveform as CSV files named <name>_FFT.csv and <name>_TWF.csv in
     * FFT and TWF subfolders, then shares both. The list is kept in the files field for a later
     * retry.
     */
    private void exportFFTTWFData(String name) {

        final String fft_csv = fftfragmenta.toCSV();
        final String twf_csv = fftfragmentb.toCSV();
        files = new ArrayList<>();
        files.add(new ExportRecord(fft_csv, name + "_FFT.csv", "FFT"));
        files.add(new ExportRecord(twf_csv, name + "_TWF.csv", "TWF"));
        exportFiles(files, "");
    }

    /**
     * Passes this activity to the helper's FFT activity delegate with false.
     */
    private void showFFTOptions() {
        DiagnosticsScreenHelper.getInstance().getFftActivityDelegate().onFFTActivityRefreshItemClick(this, false);
    }

    /**
     * Called by DiagnosticsScreenHelper when a record is chosen or arrives elsewhere. It writes
     * the record back to the helper and updates both fragments. The adapter adds the row when
     * isNewRecord is true and returns its position, which is then scrolled into view.
     */
    @Override
    public void refreshFFTActivity(boolean isNewRecord, iAlertFFTRecord selectedRecord, iAlertTWFRecord selectedTWFRecord) {
        this.selectedRecord = selectedRecord;
        DiagnosticsScreenHelper.getInstance().setSelectedRecord(this.selectedRecord);
        this.selectedTWFRecord = selectedTWFRecord;

        fftfragmenta.setmRecord(selectedRecord);
        fftfragmentb.setRecord(selectedTWFRecord);

        int position = diagnosticsScreenFFTListAdapter.addNewFFTRecord(isNewRecord, selectedRecord);
        fftsDatesListGraph.scrollToPosition(position);
        // Read again after the adapter update, so the baseline name used by markFFTAsBaseline
        // matches the newly checked row.
        isAlarm = diagnosticsScreenFFTListAdapter.isCheckedItemAlarm();
    }

    /**
     * Shows the baseline label with exactly one of the mark and unmark buttons. It does nothing
     * for an unregistered sensor, so the views hidden in onCreate stay hidden.
     */
    @Override
    public void refreshFFTActivityBaseline(boolean isBaseline) {
        if (peripheral.isSensorRegistered()) {
            if (!isBaseline) {
                fft_baseline_label.setText(getString(R.string.baseline_screen_no_normal_literal));
                fft_baseline_button_no_normal_container.setVisibility(View.VISIBLE);
                fft_baseline_button_normal_container.setVisibility(View.GONE);
            } else {
                fft_baseline_label.setText(getString(R.string.baseline_screen_normal_literal));
                fft_baseline_button_no_normal_container.setVisibility(View.GONE);
                fft_baseline_button_normal_container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Header rows are ignored. A deselected row sets the record to null and isAlarm to false. A
     * selected row resolves its full record, pairs its waveform, and then redraws both charts and
     * the speed line with the current toggles.
     */
    @Override
    public void onItemClick(View view, DiagnosticsScreenFFTListAdapter.DiagnosticsScreenFFTListModel item) {

        if (!item.isHeader()) {
            selectedRecord = item.getSelection() ? getSelectedRecord(item.getFftRecord()) : null;
            DiagnosticsScreenHelper.getInstance().setSelectedRecord(selectedRecord);
            isAlarm = item.getSelection() ? item.isAlarm() : false;
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                selectedTWFRecord = dbhelper.getTWF(deviceName, selectedRecord);
            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                selectedTWFRecord = (iAlert3FFTTWFRecord) selectedRecord;
            }
            fftfragmenta.setmRecord(selectedRecord);
            fftfragmentb.setRecord(selectedTWFRecord);
            showSeries();
            showCalculatedSpeed();
        }

    }

    /**
     * Turns a list row's UI record into a full spectrum record. For iAlert2 it is a cast, and an
     * iAlert3 combined record is returned as is. Otherwise the record is loaded from ObjectBox by
     * device name, timestamp, alarm flag and BLE origin.
     */
    private iAlertFFTRecord getSelectedRecord(iAlertUIFFTRecord fftRecord) {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            return (iAlertFFTRecord) fftRecord;
        }

        if (fftRecord instanceof iAlert3FFTTWFRecord) {
            return ((iAlert3FFTTWFRecord) fftRecord);
        }

        return ObjectBox.getiAlert3FFTRecord(deviceName, fftRecord.getTimestamp(), fftRecord.isAlarm(), fftRecord.isRecordFromBLE());
    }

    /**
     * Redraws both charts from the current toggles after the record or chart mode changes. The
     * spectrum series depends on the axis, the sensor type and (for iAlert3) velocity or
     * acceleration, and the waveform follows the same axis. It repeats the axis listener's rules.
     */
    private void showSeries() {
        if (radial.isChecked()) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);
                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Z);
            }
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                if (velocity.isChecked()) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);
                    fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Z);
                } else if (acceleration.isChecked()) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.GFFT_TYPE_Z);
                    fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.GFFT_TYPE_Z);
                }
            }
            fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);
        } else if (axial.isChecked()) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_X);
                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_X);
            }
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                if (velocity.isChecked()) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_X);
                    fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_X);
                } else if (acceleration.isChecked()) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.GFFT_TYPE_X);
                    fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.GFFT_TYPE_X);
                }
            }
            fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_X);
        } else if (horizontal.isChecked()) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);
                fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Y);
            }
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                if (velocity.isChecked()) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);
                    fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.FFT_TYPE_Y);
                } else if (acceleration.isChecked()) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.GFFT_TYPE_Y);
                    fftfragmenta.adjustYAxisRange(MyFragment.SeriesType.GFFT_TYPE_Y);
                }
            }
            fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);
        }
    }

    /**
     * Redraws only the waveform chart for the checked axis; used after the low/high frequency
     * swap, which leaves the spectrum unchanged.
     */
    private void showTWFSeries() {
        if (radial.isChecked()) {
            fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);
        } else if (axial.isChecked()) {
            fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_X);
        } else if (horizontal.isChecked()) {
            fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);
        }

    }

    /**
     * Default export name: the title from createTitle, an underscore, and the record time
     * formatted with the date pattern from resources. For manufacturer number "M12" and tag " Pump
     * A " it gives "M12_Pump A_" followed by the formatted date.
     */
    private String getFFTFileName(iAlertFFTRecord record) {
        String title = createTitle();
        Date data = record.getTimestampDate();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.date_fft_file_name));
        String fileDate = simpleDateFormat.format(data);

        return title + "_" + fileDate;
    }

    /**
     * Same format as getFFTFileName, but dated from the waveform record.
     */
    private String getTWFFileName(iAlertTWFRecord record) {
        String title = createTitle();
        Date data = record.getTimestampDate();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getResources().getString(R.string.date_fft_file_name));
        String fileDate = simpleDateFormat.format(data);

        return title + "_" + fileDate;
    }

    /**
     * The manufacturer number and an underscore come first only when the number is non-empty. The
     * tag is trimmed and always appended, so the peripheral must have a non-null tag.
     */
    private String createTitle() {
        StringBuilder builder = new StringBuilder();

        String manufactureNumber = peripheral.getManufacturerNumber();

        if (manufactureNumber != null && !manufactureNumber.isEmpty())
            builder.append(manufactureNumber + "_");

        builder.append(peripheral.getTag().trim());

        return builder.toString();

    }

    /**
     * One file to export: its CSV text, its file name and the subfolder it is written into under
     * AdvancedTools.
     */
    private class ExportRecord {
        private String mContent;
        private String mTitle;
        private String mFolder;

        ExportRecord(String content, String title, String folder) {
            mContent = content;
            mTitle = title;
            mFolder = folder;
        }

        String getContent() {
            return mContent;
        }

        String getTitle() {
            return mTitle;
        }

        String getFolder() {
            return mFolder;
        }
    }

    /**
     * Writes each record to the app's internal files folder at AdvancedTools/<folder>/<title>,
     * then offers all of them in one send intent. The URIs come from the app's FileProvider, and
     * the read grant flag lets the receiving app open them.
     */
    private void exportFiles(ArrayList<ExportRecord> files, String subject) {

        String path = getFilesDir().getAbsolutePath();
        ArrayList<Uri> fileURIs = new ArrayList<>();

        for (ExportRecord record : files) {
            File folder = new File(path + "/AdvancedTools/" + record.getFolder() + "/");
            // Creates any missing parent folders; if they already exist nothing changes and the
            // file is simply overwritten.
            folder.mkdirs();

            File file = new File(folder, record.getTitle());

            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // Writes the text with the platform default charset. On an IOException the trace
                // is printed and the loop still adds that file's URI.
                outputStream.write(record.getContent().getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            fileURIs.add(FileProvider.getUriForFile(getApplicationContext(), "com.melvenia.charilaolaliotis.iAlert.provider", file));
            Log.w("DIRECTORY", file.getAbsolutePath());
            Log.w("URI", FileProvider.getUriForFile(getApplicationContext(), "com.melvenia.charilaolaliotis.iAlert.provider", file).toString());

        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.action_export));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileURIs);
        //A MIME type for .html
        intent.setType("text/html");

        Intent.createChooser(intent, getResources().getString(R.string.policy_title));

        try {
            // The send intent is started directly. If no app can receive it, a short toast
            // replaces the crash.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.no_viewer1), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Request code 0 repeats the last export with the files kept in the field, but
                // only once write permission is granted; any other code, or a denial, does
                // nothing.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    exportFiles(files, "");
                }
                return;
            }
        }
    }

}
