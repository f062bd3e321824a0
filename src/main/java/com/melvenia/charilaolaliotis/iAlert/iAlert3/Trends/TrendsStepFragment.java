/*
 * Shows one page of a multi-page sensor trends chart. Each page is built for a step number and a
 * device name. It draws that step's four series on a chart with a date axis and one or two value
 * axes, and four checkboxes pick which series are visible. onCreate reads the active peripheral
 * and its threshold records; onCreateView inflates the layout, wires and labels the checkboxes,
 * clears the chart and tells the parent TrendsFragment the page is ready. The parent later hands
 * the computed series to setSeriesToChart, which adds this page's group once and sets a flag that
 * canShowSeriesToChart checks before any later show or hide. Checkbox changes and
 * showSpecificSeriesToChart then hide series, set fills, draw threshold lines and refit axes;
 * toCSV exports vibration data, and a sync callback reloads the trends screen when new data came
 * for this device.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Implements three callbacks: the parent's data hooks (setSeriesToChart and
 * showSpecificSeriesToChart), the chart's snapshot listener, and the sync manager's trends status
 * delegate, which is registered while the fragment is started.
 */
public class TrendsStepFragment extends Fragment implements TrendsFragment.onTrendsDataComputed, ShinobiChart.OnSnapshotDoneListener,
        AwsSyncManager.ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate {

    //  chart flags
    private boolean oilSeriesComputed = false;
    /**
     * Set once the oil series are on the chart; it blocks a second add and, for OHS step 1, lets
     * canShowSeriesToChart return true.
     */
    private boolean oilSeriesSetToChart = false;

    /**
     * The Computed flags are set in setSeriesToChart just before the matching group setter runs
     * for the same sensor type.
     */
    private boolean vibrationSeriesComputed = false;
    /**
     * Guards the VRMS group, which only iAlert3 step 1 or OHS step 2 adds; once true,
     * setVibrationSeriesToChart does nothing on later calls.
     */
    private boolean vibrationSeriesSetToChart = false;

    private boolean accelerationSeriesComputed = false;
    /**
     * Guards the acceleration group, which only iAlert3 step 2 or OHS step 3 adds.
     */
    private boolean accelerationSeriesSetToChart = false;

    private boolean highLowSeriesComputed = false;
    /**
     * Guards the band group, which only iAlert3 step 3 adds.
     */
    private boolean highLowSeriesSetToChart = false;

    /**
     * Series for this step keyed by type, replaced wholesale in setSeriesToChart by
     * TrendsChartHelper.getSeriesForFragment. getTypeForSeries looks types up in it by object
     * identity, and toCSV reads the VRMS, kurtosis and temperature entries from it.
     */
    Map<iAlert3TimestampedRecord.SeriesType, CartesianSeries> mapseries = new HashMap<>();

    private List<iAlert3TimestampedRecord.SeriesType> visibleTypes = new ArrayList<>();

    private final Object seriesLock1 = new Object();
    private final Object seriesLock2 = new Object();


    private View view;
    /**
     * Both handlers post to the main looper. The sync callback posts through seriesHandler and
     * then mainHandler, so the screen reload runs two message-queue turns after the callback.
     */
    private Handler seriesHandler = new Handler(Looper.getMainLooper());
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ShinobiChart shinobiChart;
    private TextView titleLabel;
    private ChartView chartView;
    private CheckBox checkbox1;
    private CheckBox checkbox2;
    private CheckBox checkbox3;
    private CheckBox checkbox4;
    private MyCheckedChangeListener myCheckedChangeListener1;
    private MyCheckedChangeListener myCheckedChangeListener2;
    private MyCheckedChangeListener myCheckedChangeListener3;
    private MyCheckedChangeListener myCheckedChangeListener4;
    /**
     * Links each series type of this page to the checkbox that controls it; configureCheckboxes
     * fills it and showSeries reads it to check or uncheck boxes without knowing positions.
     */
    private HashMap<iAlert3TimestampedRecord.SeriesType, CheckBox> checkBoxHashMapIAlert;

    private Locale defaultLocale;
    /**
     * Page index from the "num" argument, or -1 when there are no arguments. Every title, checkbox
     * mapping, axis and series choice branches on it together with sensorType.
     */
    public int stepNumber;
    private String deviceName;
    /**
     * Handed back to the image listener with each snapshot; Bundle.getInt gives 0 when "repmode"
     * is absent, as it is for fragments made by newInstance.
     */
    private int reportmode;

    /**
     * Only set when the host activity implements imageManip; onSnapshotDone checks it for null.
     */
    private MyFragment.imageManip mListener;
    private LEPacket packet;
    private ITTPeripheral.SensorType sensorType;
    private SensorOpenSpace orientation;

    /**
     * High and low thresholds from the iAlert3 system structure. They feed the VRMS and band axis
     * ranges and the red and yellow annotation lines; both stay null when the peripheral has no
     * system structure.
     */
    private iAlert3ThresholdRecord thresholdHighRecord;
    private iAlert3ThresholdRecord thresholdLowRecord;
    /**
     * Oil alarm and warning records, filled only for OHS sensors. They feed the oil axis range and
     * the oil annotation lines, and stay null otherwise, which makes those branches skip them.
     */
    private iAlert3OHSThresholdRecord alarmHighThresholdRecord;
    private iAlert3OHSThresholdRecord warningHighThresholdRecord;
    private iAlert3OHSThresholdRecord warningLowThresholdRecord;
    private iAlert3OHSThresholdRecord alarmLowThresholdRecord;


    private Activity myActivity;

    /**
     * Told which series type leads a page (for example VRMS_X) and on which step, right after that
     * page's series group has been added to the chart.
     */
    public interface onChartInitializedHandler {
        void onChartInitialized(iAlert3TimestampedRecord.SeriesType seriesType , int stepNumber );
    }

    private onChartInitializedHandler mOnChartInitializedHandler;

    public TrendsStepFragment() {
    }

    /**
     * Stores the step and device name in the arguments bundle so they survive re-creation;
     * setPeripheralType reads them back in onCreate.
     */
    static public TrendsStepFragment newInstance( int num , String devicename) {
        TrendsStepFragment mStepsFragment = new TrendsStepFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("num", num);
        bundle.putString("device", devicename);
        mStepsFragment.setArguments(bundle);
        return mStepsFragment;
    }

    /**
     * Snapshots reach a listener only when the host takes chart images, as the report activities
     * do. Under any other host onSnapshotDone drops the bitmap.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // Kept for string lookups in the axis and CSV code and for the sync callback, which casts
        // it to AfterDrawerActivity; onDetach clears it.
        myActivity = activity;
        if (activity instanceof MyFragment.imageManip) {
            mListener = (MyFragment.imageManip) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because the title, checkbox and axis code all read
        // stepNumber, sensorType, packet and orientation filled here.
        setPeripheralType();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        // show appropriate chart to step
        if (stepNumber  == 1 ) {
            // Steps 1 to 4 all inflate the same layout; the page content differs only through the
            // titles, checkbox mapping, axes and series chosen later.
            view = layoutInflater.inflate(R.layout.fragment_ialert3_trends_screen1 , container, false);

        } else
        if (stepNumber  == 2) {
            view = layoutInflater.inflate(R.layout.fragment_ialert3_trends_screen1 , container, false);
        } else if (stepNumber  == 3) {
            view = layoutInflater.inflate(R.layout.fragment_ialert3_trends_screen1 , container, false);
        }   else if (stepNumber  == 4) {
            view = layoutInflater.inflate(R.layout.fragment_ialert3_trends_screen1 , container, false);
        }

        titleLabel = (TextView) view.findViewById(R.id.ialert3_trends_label_screen1);
        chartView = (ChartView) view.findViewById(R.id.trend_graph_layout_screen1);

        // Both helpers depend on sensorType and stepNumber from onCreate and on the views found
        // just above.
        setTitleLabel();
        configureCheckboxes();

        // Registered here as well as in onStart, so the delegate is in place as soon as the view
        // exists.
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);

        // Runs after configureCheckboxes: it clears the chart and tells the parent the page is
        // ready, and the parent may then call setSeriesToChart, whose showSeries call needs the
        // listeners and checkbox map created above.
        initialize();

        return view;
    }

    // region Lifecycle

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to the chart view so it resumes its rendering.
        if(chartView != null)
        chartView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(chartView != null)
        chartView.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set again on every start, so a fragment that was stopped and restarted receives sync
        // updates again.
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop so the sync manager no longer calls this fragment while it is not
        // visible.
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the chart from its container before the view hierarchy goes away; the chart
        // reference itself is dropped in onDestroy.
        if(chartView != null)
        chartView.removeView((View) shinobiChart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets the chart view release its resources before all view, listener, chart and threshold
        // references are nulled below.
        if(chartView != null)
        chartView.onDestroy();

        this.view = null;
        this.titleLabel = null;
        this.chartView = null;

        this.checkbox1 = null;
        this.checkbox2 = null;
        this.checkbox3 = null;
        this.checkbox4 = null;
        this.myCheckedChangeListener1 = null;
        this.myCheckedChangeListener2 = null;
        this.myCheckedChangeListener3 = null;
        this.myCheckedChangeListener4 = null;

        if(this.checkBoxHashMapIAlert != null)
        this.checkBoxHashMapIAlert.clear();

        this.checkBoxHashMapIAlert = null;

        this.shinobiChart = null;
        this.thresholdHighRecord = null;
        this.thresholdLowRecord = null;
        this.alarmHighThresholdRecord = null;
        this.warningHighThresholdRecord = null;
        this.warningLowThresholdRecord = null;
        this.alarmLowThresholdRecord = null;

        // The series map is emptied; a later setSeriesToChart call puts a fresh map in its place.
        this.mapseries.clear();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping mListener with the activity makes onSnapshotDone ignore any bitmap that arrives
        // after detach.
        this.myActivity = null;
        this.mListener = null;
    }
    // endregion

    private void setPeripheralType() {
        // With a bundle present, getInt returns 0 if "num" is missing, which matches no page in
        // the branches below.
        stepNumber = getArguments() != null ? getArguments().getInt("num") : -1;
        deviceName = getArguments() != null ? getArguments().getString("device") : null;
        reportmode = getArguments().getInt("repmode");

        // Reads the peripheral selected on the scan screen. The cast below requires an
        // ITTiAlert3Sensor, and the OHS branch further requires an ITTiAlert3OilHealthSensor.
        ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();

        this.packet = activePeripheral.getPacket();
        this.sensorType = activePeripheral.getSensorType();
        this.orientation = activePeripheral.getSensorOpenSpace();

        iAlert3SystemStructure systemStructure = ((ITTiAlert3Sensor) activePeripheral).getSystemStructure();
        this.thresholdHighRecord =  systemStructure != null ? systemStructure.getThresholdHighRecord() : null;
        this.thresholdLowRecord = systemStructure != null ? systemStructure.getThresholdLowRecord() : null;

        // Only OHS sensors load the four oil threshold records; for other types they remain null.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            iAlert3OHSSystemStructure ohsSystemStructure = ((ITTiAlert3OilHealthSensor) activePeripheral).getOhsSystemStructure();
            this.alarmHighThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getAlarmHighThresholdRecord() : null;
            this.warningHighThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getWarningHighThresholdRecord() : null;
            this.warningLowThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getWarningLowThresholdRecord() : null;
            this.alarmLowThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getAlarmLowThresholdRecord() : null;
        }

        // Captured once and used for String.format of the checkbox titles.
        this.defaultLocale = Locale.getDefault();
    }

    /**
     * Picks the page title. OHS step 1 shows oil; iAlert3 step 1 and OHS step 2 share the
     * vibration title; iAlert3 step 2 and OHS step 3 share the acceleration title; iAlert3 step 3
     * shows the band title. Other combinations keep the layout's text.
     */
    private void setTitleLabel() {
        // set title label
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1) {
            titleLabel.setText(getString(R.string.ialert3_OHS_trends_title1));

        }

        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 1 ||
                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 2) {
            titleLabel.setText(getString(R.string.ialert3_trends_title_label1));
        }

        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 2 ||
                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 3){

            // The packet is read as an iAlert3AdvertisingPacket; its flux flag decides between the
            // two acceleration titles, just as it decides the fourth checkbox and the secondary
            // axis elsewhere.
            if(((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux())
                titleLabel.setText(getString(R.string.ialert3_trends_title_label2));
            else
                titleLabel.setText(getString(R.string.ialert3_trends_title_label2_no_flux));
        }

        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 3) {
            titleLabel.setText(getString(R.string.ialert3_trends_title_label3));
        }

    }

    /**
     * Finds the four checkboxes, gives each a listener for positions 1 to 4, maps them to this
     * page's series types and sets their text. The checkbox map must be complete before showSeries
     * runs.
     */
    private void configureCheckboxes() {

        this.checkbox1 = (CheckBox) view.findViewById(R.id.ialert3_trends_table_button1_screen1);
        this.checkbox2 = (CheckBox) view.findViewById(R.id.ialert3_trends_table_button2_screen1);
        this.checkbox3 = (CheckBox) view.findViewById(R.id.ialert3_trends_table_button3_screen1);
        this.checkbox4 = (CheckBox) view.findViewById(R.id.ialert3_trends_table_button4_screen1);

        // Add listeners here to manage the checkbox/radio button behaviour
        myCheckedChangeListener1 = new MyCheckedChangeListener(1);
        myCheckedChangeListener2 = new MyCheckedChangeListener(2);
        myCheckedChangeListener3 = new MyCheckedChangeListener(3);
        myCheckedChangeListener4 = new MyCheckedChangeListener(4);

        // The listeners are attached before the map is filled and before the flux check below, so
        // any setChecked call from here on goes through onCheckedChanged.
        checkbox1.setOnCheckedChangeListener(myCheckedChangeListener1);
        checkbox2.setOnCheckedChangeListener(myCheckedChangeListener2);
        checkbox3.setOnCheckedChangeListener(myCheckedChangeListener3);
        checkbox4.setOnCheckedChangeListener(myCheckedChangeListener4);

        this.checkBoxHashMapIAlert = new HashMap<>();

        // Same position layout on every page: boxes 1 to 3 hold the three primary-axis series and
        // box 4 holds the series drawn on the secondary axis.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1) {
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, checkbox1);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, checkbox2);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, checkbox3);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, checkbox4);
        }

        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 1 ||
                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 2) {
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.VRMS_X, checkbox1);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.VRMS_Y, checkbox2);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.VRMS_Z, checkbox3);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, checkbox4);
        }
        
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 2 ||
                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 3){
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.GRMS_X, checkbox1);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.GRMS_Y, checkbox2);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.GRMS_Z, checkbox3);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.FRMS, checkbox4);

            // Without flux the fourth box is muted, unchecked and hidden, so FRMS cannot be
            // toggled. The mute lasts only until showSeries turns all four listeners back on.
            if(!((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux()) {
                myCheckedChangeListener4.setFireEvent(false);
                checkbox4.setChecked(false);
                checkbox4.setVisibility(View.INVISIBLE);
            }

        }

        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 3){
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.BRMS1_X, checkbox1);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Y, checkbox2);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Z, checkbox3);
            checkBoxHashMapIAlert.put(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, checkbox4);
        }


        // modify the checkbox titles accordingly
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {

            String checkboxSuffix1 = null;
            String checkboxSuffix4 = null;

            if(this.stepNumber == 1)  {
                checkboxSuffix1 = this.getString(R.string.vrms);
                checkboxSuffix4 = this.getString(R.string.temperature);
            }
            if(this.stepNumber == 2) {
                checkboxSuffix1 = this.getString(R.string.grms_small);
                checkboxSuffix4 = this.getString(R.string.flux);
            }
            if(this.stepNumber == 3)  {
                checkboxSuffix1 = this.getString(R.string.low_band);
                // On step 3 the fourth box names the Z axis with the high band string, since the
                // only high-band series charted is BRMS2_Z.
                checkboxSuffix4 = String.format(defaultLocale, "%s %s", this.orientation.getZLabel(this.sensorType), this.getString(R.string.high_band));
            }

            // Axis labels come from the peripheral's open-space orientation for this sensor type,
            // so they follow how the sensor is mounted.
            checkbox1.setText(String.format(defaultLocale, "%s %s", this.orientation.getXLabel(this.sensorType), checkboxSuffix1));
            checkbox2.setText(String.format(defaultLocale, "%s %s", this.orientation.getYLabel(this.sensorType), checkboxSuffix1));
            checkbox3.setText(String.format(defaultLocale, "%s %s", this.orientation.getZLabel(this.sensorType), checkboxSuffix1));
            checkbox4.setText(checkboxSuffix4);

        }
        // modify the checkbox titles accordingly
        else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            // OHS step 1 uses fixed oil titles with no axis labels; steps 2 and 3 repeat the
            // iAlert3 step 1 and 2 titles.
            if (stepNumber == 1) {
                checkbox1.setText(this.getString(R.string.oil_water_trends_checkbox_title));
                checkbox2.setText(this.getString(R.string.oil_dielectric_trends_checkbox_title));
                checkbox3.setText(this.getString(R.string.oil_level_trends_checkbox_title));
                checkbox4.setText(this.getString(R.string.oil_temperature_trends_checkbox_title));
            }

            if(stepNumber == 2) {
                String checkboxSuffix1 = this.getString(R.string.vrms);
                String checkboxSuffix4 = this.getString(R.string.temperature);

                checkbox1.setText(String.format(defaultLocale, "%s %s", this.orientation.getXLabel(this.sensorType), checkboxSuffix1));
                checkbox2.setText(String.format(defaultLocale, "%s %s", this.orientation.getYLabel(this.sensorType), checkboxSuffix1));
                checkbox3.setText(String.format(defaultLocale, "%s %s", this.orientation.getZLabel(this.sensorType), checkboxSuffix1));
                checkbox4.setText(checkboxSuffix4);
            }

            if(stepNumber == 3) {
                String checkboxSuffix1 = this.getString(R.string.grms_small);
                String checkboxSuffix4 = this.getString(R.string.flux);

                checkbox1.setText(String.format(defaultLocale, "%s %s", this.orientation.getXLabel(this.sensorType), checkboxSuffix1));
                checkbox2.setText(String.format(defaultLocale, "%s %s", this.orientation.getYLabel(this.sensorType), checkboxSuffix1));
                checkbox3.setText(String.format(defaultLocale, "%s %s", this.orientation.getZLabel(this.sensorType), checkboxSuffix1));
                checkbox4.setText(checkboxSuffix4);
            }
        }
    }

    /**
     * The handler is only called from the group setters, so it must be set before setSeriesToChart
     * adds the series if the caller wants the notice.
     */
    public void setmOnChartInitializedHandler(onChartInitializedHandler mOnChartInitializedHandler) {
        this.mOnChartInitializedHandler = mOnChartInitializedHandler;
    }


    /**
     * Needs chartView from onCreateView; the snapshot listener is registered before the chart is
     * built so later makerequest calls reach onSnapshotDone.
     */
    protected void initialize() {
        shinobiChart = chartView.getShinobiChart();
        shinobiChart.setOnSnapshotDoneListener(this);
        buildShinobiChart();
    }

    /**
     * Asks the chart for a bitmap; the image arrives later through onSnapshotDone.
     */
    public void makerequest() {
        shinobiChart.requestSnapshot();
    }

    @Override
    public  void onSnapshotDone(final Bitmap bitmap)
    {
        // The image is passed on the UI thread with this fragment and reportmode, so the host can
        // tell which page and report mode it belongs to.
        if (mListener != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mListener.imageDone(TrendsStepFragment.this ,bitmap, reportmode);
                }
            });
        }
    }

    /**
     * Clears any earlier axes and series, sets white chart and plot backgrounds with the themed
     * canvas colour, then reports the step as ready to the parent.
     */
    protected void buildShinobiChart() {
        this.resetChart();

        // Set some basic properties
        ChartStyle style = shinobiChart.getStyle();
        style.setBackgroundColor(Color.WHITE);
        style.setCanvasBackgroundColor(ContextCompat.getColor(App.context, R.color.chart_bg));
        style.setPlotAreaBackgroundColor(Color.WHITE);

        // The parent must be a TrendsFragment; otherwise this cast throws ClassCastException.
        TrendsFragment parentFragment = (TrendsFragment) getParentFragment();
        parentFragment.onChartInitialized(this.stepNumber);
    }

    /**
     * A fresh chart without a Y axis returns at once. Otherwise it removes the X axis, the first Y
     * axis and a second one if present, then every series.
     */
    private void resetChart() {
        if(shinobiChart == null || shinobiChart.getYAxis() == null )
            return;

        Axis xAxis = shinobiChart.getXAxis();
        List yAxes = shinobiChart.getAllYAxes();

        shinobiChart.removeXAxis(xAxis);
        shinobiChart.removeYAxis((Axis) yAxes.get(0));
        if (yAxes.size() > 1) shinobiChart.removeYAxis((Axis) yAxes.get(1));

        // The series list is copied first so that removing series does not change the list being
        // iterated.
        List<Series> currentSeries = new ArrayList<>(shinobiChart.getSeries());
        for (Series series : currentSeries) {
            shinobiChart.removeSeries(series);
        }
    }

    /**
     * Replaces mapseries with this step's series and calls every group setter for the sensor type.
     * Each setter checks the step and its own flag, so only the group for this page is added, and
     * only once. An empty map returns before any flag changes.
     */
    @Override
    public void setSeriesToChart(TrendsChartHelper trendsChartHelper) {

        mapseries = trendsChartHelper.getSeriesForFragment(stepNumber);

        if(mapseries.isEmpty())
            return;
        // show appropriate chart to step
        if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
            vibrationSeriesComputed = true;
            setVibrationSeriesToChart();
            accelerationSeriesComputed = true;
            setAccelerationSeriesToChart();
            highLowSeriesComputed = true;
            setHighLowSeriesToChart();
        }
        else if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
            oilSeriesComputed = true;
            setOilSeriesToChart();
            vibrationSeriesComputed = true;
            setVibrationSeriesToChart();
            accelerationSeriesComputed = true;
            setAccelerationSeriesToChart();
        }


    }

    /**
     * Parent-driven selection: checks only the box for seriesType, shows and flat-fills that
     * series, hides all others with no fill, then redraws threshold lines and refits axes. Before
     * this page's group is added the call does nothing.
     */
    @Override
    public void showSpecificSeriesToChart(iAlert3TimestampedRecord.SeriesType seriesType) {
        // show only this series and hide the others
        if(canShowSeriesToChart()) {
            // showSeries updates the boxes with their listeners muted, so these changes do not run
            // setSeries1 again.
            showSeries(seriesType);
            if (shinobiChart == null || mapseries.isEmpty()) {
                return;
            }
            CartesianSeries series = mapseries.get(seriesType);
            if (series != null) {
                series.setHidden(false);
                ((LineSeriesStyle) ((LineSeries) series).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            }

            // Types are compared by ordinal; every other series in the map is hidden, including
            // one that was never added to the chart.
            for (iAlert3TimestampedRecord.SeriesType cartesianSeriesType : mapseries.keySet()) {
                CartesianSeries cartesianSeries = mapseries.get(cartesianSeriesType);
                if (cartesianSeriesType.ordinal() != seriesType.ordinal()) {
                    cartesianSeries.setHidden(true);
                    ((LineSeriesStyle) ((LineSeries) cartesianSeries).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
                }
            }

            // After hiding, one series remains visible, so the threshold lines for it are drawn.
            showAnnotationIfNeeded();

            redrawChart();
        }
    }

    /**
     * True only after this page's group is on the chart. For example, iAlert3 step 2 needs
     * accelerationSeriesSetToChart, and OHS step 1 needs oilSeriesSetToChart. Any other sensor
     * type gives false.
     */
    private boolean canShowSeriesToChart(){
        if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
            return (stepNumber == 1 && vibrationSeriesSetToChart) ||
                    (stepNumber == 2 && accelerationSeriesSetToChart) ||
                    (stepNumber == 3 && highLowSeriesSetToChart);
        }
        else if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            return (stepNumber == 1 && oilSeriesSetToChart) ||
                    (stepNumber == 2 && vibrationSeriesSetToChart) ||
                    (stepNumber == 3 && accelerationSeriesSetToChart);
        }

        return false;
    }

    // region Chart configuration
    private void setOilSeriesToChart() {
        if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1 && !oilSeriesSetToChart) {
            Log.d("Threads.Debug", "will: setOilSeriesToChart.addSeries");
            // Axes are created before any series is added; series added without axes go to the
            // default X axis and the primary Y axis.
            createAxes(shinobiChart);
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT));
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC));
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL));

            Axis xAxis = shinobiChart.getXAxis();
            // Index 1 is the secondary axis that createAxes adds. Oil temperature goes there so
            // its scale does not squeeze the other three series.
            Axis yAxis = shinobiChart.getAllYAxes().get(1);
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE), xAxis, yAxis);
            Log.d("Threads.Debug", "did: setVibrationSeriesToChart.addSeries");

            // Fits the primary axis from the oil water thresholds; the other oil series share that
            // axis.
            adjustAxisRange(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT);
            this.oilSeriesSetToChart = true;

            if (mOnChartInitializedHandler != null) {
                // The parent learns that OIL_WATER_CONTENT leads step 1 once all four series are
                // on the chart.
                mOnChartInitializedHandler.onChartInitialized(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, this.stepNumber);
                Log.d("Threads.Debug", "did: onChartInitialized");
            }

            // A null type checks every mapped box, matching the fact that all four series start
            // visible.
            showSeries(null);
        }
    }

    private void setVibrationSeriesToChart() {
        if ((this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && this.stepNumber == 1 ||
                this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && this.stepNumber == 2) &&
                !vibrationSeriesSetToChart) {

            Log.d("Threads.Debug", "will: setVibrationSeriesToChart.addSeries");
            // Same pattern as the oil group: primary-axis VRMS X, Y and Z series, with temperature
            // on the secondary axis.
            createAxes(shinobiChart);
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.VRMS_X));
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.VRMS_Y));
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.VRMS_Z));

            Axis xAxis = shinobiChart.getXAxis();
            Axis yAxis = shinobiChart.getAllYAxes().get(1);
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE), xAxis, yAxis);
            Log.d("Threads.Debug", "did: setVibrationSeriesToChart.addSeries");

            // Only the primary axis is fitted here, from the VRMS_X thresholds; the temperature
            // axis keeps its own padding.
            adjustAxisRange(iAlert3TimestampedRecord.SeriesType.VRMS_X);
            this.vibrationSeriesSetToChart = true;

            if (mOnChartInitializedHandler != null) {
                mOnChartInitializedHandler.onChartInitialized(iAlert3TimestampedRecord.SeriesType.VRMS_X, this.stepNumber);
                Log.d("Threads.Debug", "did: onChartInitialized");
            }

            // All four boxes are checked to match the four visible series.
            showSeries(null);
        }
    }

    private void setAccelerationSeriesToChart() {

        if ((this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && this.stepNumber == 2 ||
                this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && this.stepNumber == 3) &&
                !accelerationSeriesSetToChart) {

            // For this group createAxes adds a secondary axis only when the packet reports flux.
            createAxes(shinobiChart);

            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.GRMS_X));
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.GRMS_Y));
            shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.GRMS_Z));

            Axis xAxis = shinobiChart.getXAxis();

            // Without flux there is no secondary axis, so FRMS is never added; it stays in
            // mapseries, where the show and hide code can still touch it.
            if (((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux()) {
                Axis yAxis = shinobiChart.getAllYAxes().get(1);
                shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.FRMS), xAxis, yAxis);
            }

            // The GRMS_X branch also fits the flux axis when flux is present.
            adjustAxisRange(iAlert3TimestampedRecord.SeriesType.GRMS_X);
            this.accelerationSeriesSetToChart = true;

            if (mOnChartInitializedHandler != null)
                mOnChartInitializedHandler.onChartInitialized(iAlert3TimestampedRecord.SeriesType.GRMS_X, this.stepNumber);

            // Checks all boxes; showSeries then unchecks FRMS again when there is no flux.
            showSeries(null);
        }
    }

    private void setHighLowSeriesToChart() {
        // chart the low/high band series if not set yet
        if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && this.stepNumber == 3 &&
                !highLowSeriesSetToChart) {

            // Band page: BRMS1 X, Y and Z on the primary axis, BRMS2_Z on the secondary axis.
            this.createAxes(shinobiChart);
            this.shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.BRMS1_X));
            this.shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.BRMS1_Y));
            this.shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.BRMS1_Z));

            Axis xAxis = this.shinobiChart.getXAxis();
            Axis yAxis = this.shinobiChart.getAllYAxes().get(1);
            this.shinobiChart.addSeries(mapseries.get(iAlert3TimestampedRecord.SeriesType.BRMS2_Z), xAxis, yAxis);

            // Two fits are needed because each axis has its own thresholds: the primary from
            // BRMS1_X, the secondary from BRMS2_Z.
            this.adjustAxisRange(iAlert3TimestampedRecord.SeriesType.BRMS1_X);
            this.adjustAxisRange(iAlert3TimestampedRecord.SeriesType.BRMS2_Z);
            this.highLowSeriesSetToChart = true;

            if (this.mOnChartInitializedHandler != null)
                this.mOnChartInitializedHandler.onChartInitialized(iAlert3TimestampedRecord.SeriesType.BRMS1_X, this.stepNumber);

            this.showSeries(null);
        }
    }

    /**
     * Sets the checkbox states to match the chart with all four listeners muted, so no set call
     * reaches the chart. Null checks every mapped box; a type checks only its box and unchecks the
     * rest.
     */
    public void showSeries(iAlert3TimestampedRecord.SeriesType iAlert3SeriesType) {

        myCheckedChangeListener1.setFireEvent(false);
        myCheckedChangeListener2.setFireEvent(false);
        myCheckedChangeListener3.setFireEvent(false);
        myCheckedChangeListener4.setFireEvent(false);

        Set<iAlert3TimestampedRecord.SeriesType> iAlertSeriesTypes = checkBoxHashMapIAlert.keySet();

        if(iAlert3SeriesType != null){
            // The type must be in this page's map; get would return null otherwise.
            checkBoxHashMapIAlert.get(iAlert3SeriesType).setChecked(true);

            for (iAlert3TimestampedRecord.SeriesType ittTrendsSeriesType : iAlertSeriesTypes) {
                if (ittTrendsSeriesType != iAlert3SeriesType) {
                    checkBoxHashMapIAlert.get(ittTrendsSeriesType).setChecked(false);
                }
            }
        }
        else{
            for (iAlert3TimestampedRecord.SeriesType ittTrendsSeriesType: iAlertSeriesTypes) {
                checkBoxHashMapIAlert.get(ittTrendsSeriesType).setChecked(true);
            }

            // uncheck FRMS on the acceleration tab when the packet has no flux data
            if(!((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux() && (
                    (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && this.stepNumber == 2) ||
                            this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && this.stepNumber == 3))
            {
                // Reached only on the pages where configureCheckboxes hid box 4; it keeps FRMS
                // unchecked after the select-all.
                checkBoxHashMapIAlert.get(iAlert3TimestampedRecord.SeriesType.FRMS).setChecked(false);
            }
        }

        // Re-enabling all four listeners also lifts the mute that configureCheckboxes put on box 4
        // when flux is missing.
        myCheckedChangeListener1.setFireEvent(true);
        myCheckedChangeListener2.setFireEvent(true);
        myCheckedChangeListener3.setFireEvent(true);
        myCheckedChangeListener4.setFireEvent(true);
    }

    /**
     * Reacts to the sync manager finishing a trends sync. Other devices are ignored. When new data
     * was retrieved, it marks the activity's chart flag and asks the activity to show the trends
     * fragment again, which builds these pages anew.
     */
    @Override
    public void syncManagerDidCompleteTrendsSyncStatusForPeripheral(final String _deviceName, String syncId, final boolean retrievedNewData) {

        // A null deviceName never equals the incoming name, so a fragment without a device
        // argument always returns here.
        if(!_deviceName.equals(deviceName)) {
            return;
        }

        // The activity is read when the runnable runs, not when it is posted; it must then be an
        // AfterDrawerActivity.
        if (seriesHandler != null) {
            seriesHandler.post(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (retrievedNewData) {
                                ((AfterDrawerActivity)myActivity).chart = true;
                                ((AfterDrawerActivity)myActivity).displayTrendsFragment(null);
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Sets the primary Y axis, adds a secondary axis, then sets the date X axis. iAlert3 gets a
     * secondary axis except on step 2 without flux; OHS gets one except on step 3 without flux.
     * Those are exactly the pages where FRMS is left off. For example, iAlert3 step 1 gets the
     * temperature axis.
     */
    protected void createAxes(ShinobiChart chart) {

        chart.setYAxis(createYAxis());


        if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() &&
                (this.stepNumber != 2 || ((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux())) {
            chart.addYAxis(createSecondaryYAxis());
        } else if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() &&
                (this.stepNumber != 3 || ((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux())) {
            chart.addYAxis(createSecondaryYAxisForOHS()); // Add the axis to the Y-axes list
        }


        chart.setXAxis(createXDateAxis());
    }

    /**
     * Builds the primary value axis with zoom, pan and momentum gestures, the shared style and a
     * vertical title. The title is the unit chosen for this page, and the label precision depends
     * on the page.
     */
    protected NumberAxis createYAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);

        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);

        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();

        String severityUnit = null;
        // Units per page: iAlert3 steps 1 and 3 use velocity and step 2 acceleration; OHS step 1
        // uses oil level, step 2 velocity and step 3 acceleration. Any other page leaves the title
        // null.
        if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            if (this.stepNumber == 1 || this.stepNumber == 3)
                severityUnit = unitsManager.defaultVelocitySymbol();
            else if (this.stepNumber == 2)
                severityUnit = unitsManager.defaultAccelerationSymbol();
        }
        else if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            if (this.stepNumber == 1)
                severityUnit = unitsManager.defaultOilLevelSymbol();
            else if (this.stepNumber == 2)
                severityUnit = unitsManager.defaultVelocitySymbol();
            else if (this.stepNumber == 3)
                severityUnit = unitsManager.defaultAccelerationSymbol();
        }

        numberAxis.setTitle(severityUnit);
        // Oil page labels are whole numbers; the checkbox listener switches them to one decimal
        // when only dielectric is checked. Other pages show two decimals, for example 1.234 as
        // 1.23.
        if(this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && this.stepNumber == 1)
            numberAxis.setLabelFormat(new DecimalFormat("0"));
        else
            numberAxis.setLabelFormat(new DecimalFormat("0.00"));
        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);

        numberAxis.enableGesturePanning(true);
        return numberAxis;
    }

    /**
     * Chooses the iAlert3 secondary axis by step; a step outside 1 to 3 returns null.
     */
    private NumberAxis createSecondaryYAxis() {
        NumberAxis numberAxis = null;
        if (this.stepNumber == 1) {
            numberAxis = createTemperatureAxis();
        } else if (this.stepNumber == 2) {
            numberAxis = createFluxAxis();
        } else if (this.stepNumber == 3) {
            numberAxis = createBrms2ZAxis();
        }

        return numberAxis;
    }

    /**
     * OHS secondary axes: oil temperature on step 1, temperature on step 2 and flux on step 3,
     * each one step later than its iAlert3 match.
     */
    private NumberAxis createSecondaryYAxisForOHS() {
        NumberAxis numberAxis = null;
        if (this.stepNumber == 1) {
            numberAxis = createOilTemperatureAxis();
        } else if (this.stepNumber == 2) {
            numberAxis = createTemperatureAxis();
        } else if (this.stepNumber == 3) {
            numberAxis = createFluxAxis();
        }

        return numberAxis;
    }

    /**
     * Secondary axis on the reverse side with the temperature unit and one decimal. Padding of 20
     * above and below keeps the line off the plot edges, and gridlines are off so only the primary
     * axis draws them.
     */
    private NumberAxis createTemperatureAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);
        numberAxis.setPosition(Axis.Position.REVERSE);

        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);

        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();

        numberAxis.setTitle(unitsManager.defaultTemperatureSymbol());
        numberAxis.setLabelFormat(new DecimalFormat("0.0"));
        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);
        numberAxis.setRangePaddingHigh(20d);
        numberAxis.setRangePaddingLow(20d);
        numberAxis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return numberAxis;
    }

    /**
     * Same layout as the temperature axis, with the flux unit and three decimals for small values
     * such as 0.012.
     */
    private NumberAxis createFluxAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);
        numberAxis.setPosition(Axis.Position.REVERSE);

        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);

        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();

        numberAxis.setTitle(unitsManager.defaultFluxSymbol());
        numberAxis.setLabelFormat(new DecimalFormat("0.000"));
        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);
        numberAxis.setRangePaddingHigh(20d);
        numberAxis.setRangePaddingLow(20d);
        numberAxis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return numberAxis;
    }

    /**
     * Band-two axis, titled with the acceleration unit and shown with two decimals.
     */
    private NumberAxis createBrms2ZAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);
        numberAxis.setPosition(Axis.Position.REVERSE);

        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);

        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();

        numberAxis.setTitle(unitsManager.defaultAccelerationSymbol());
        numberAxis.setLabelFormat(new DecimalFormat("0.00"));
        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);
        numberAxis.setRangePaddingHigh(20d);
        numberAxis.setRangePaddingLow(20d);
        numberAxis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return numberAxis;
    }

    /**
     * Oil temperature axis, titled with the oil temperature symbol and shown with one decimal.
     */
    private NumberAxis createOilTemperatureAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);
        numberAxis.setPosition(Axis.Position.REVERSE);

        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);

        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();

        numberAxis.setTitle(unitsManager.defaultOilTemperatureSymbol());
        numberAxis.setLabelFormat(new DecimalFormat("0.0"));
        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);
        numberAxis.setRangePaddingHigh(20d);
        numberAxis.setRangePaddingLow(20d);
        numberAxis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return numberAxis;
    }

    /**
     * Time axis with zoom, pan, momentum and bounce at the limits. The displayed range is kept on
     * data updates, so a user's zoom survives a refresh.
     */
    public DateTimeAxis createXDateAxis()
    {
        DateTimeAxis xDateAxis = new DateTimeAxis();
        xDateAxis.setStyle(createDefaultStyle());

        xDateAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xDateAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        xDateAxis.enableGestureZooming(true);
        xDateAxis.enableGesturePanning(true);
        xDateAxis.enableMomentumPanning(true);
        xDateAxis.enableBouncingAtLimits(true);
        xDateAxis.setCurrentDisplayedRangePreservedOnUpdate(true);

        // myActivity must still be attached here, since the title comes from it.
        xDateAxis.setTitle(myActivity.getString(R.string.time_axis_title));
        // The label pattern comes from resources; the sample longest label lets the chart reserve
        // enough width for tick text.
        xDateAxis.setLabelFormat(new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list_v3)));
        xDateAxis.setExpectedLongestLabel("Jun 20 00:07");


        return xDateAxis;
    }

    // static methods
    protected static AxisStyle createDefaultStyle()
    {
        // Each call returns a new style object, so axes never share one. Gridlines start on, and
        // the secondary axes switch them off.
        AxisStyle style = new AxisStyle();
        style.getGridlineStyle().setGridlinesShown(true);

        style.getTickStyle().setLabelTypeface(TrendsFragment.getAxisTypefaceStyle());
        style.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        style.getTitleStyle().setPosition(Title.Position.CENTER);
        // Ticks are hidden and the axis line has zero width, so only labels and gridlines mark the
        // scale.
        style.getTickStyle().setMajorTicksShown(false);
        style.getTickStyle().setMinorTicksShown(false);
        style.getTickStyle().setTickGap(1f);
        style.setLineWidth(0f);

        // Labels and titles use the parent's axis typeface at size 8, in a dark slate colour.
        style.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        style.getTickStyle().setLineColor(Color.GRAY);
        style.getTickStyle().setLabelTextSize(8);

        style.getTitleStyle().setTypeface(TrendsFragment.getAxisTypefaceStyle());
        style.getTitleStyle().setTextSize(8);
        style.getTitleStyle().setMargin(2);
        style.getTitleStyle().setPadding(0);

        return style;
    }

    /**
     * Sets a displayed range from 0 up to a top worked out per series group, then redraws. The
     * oil, VRMS and band groups use the larger of two enabled thresholds times 1.3, never below
     * the axis's current visible span. GRMS has no thresholds and scales the span itself.
     */
    private void adjustAxisRange(iAlert3TimestampedRecord.SeriesType seriesType) {


        if (seriesType == iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) {

            Double maxValue1 = 0d;
            Double maxValue2 = 0d;
            Double minValue = 0.1d;

            // A missing or disabled record leaves its candidate at 0. For example, alarm 50 and
            // warning 30 give a top of 65; if the axis spans 80, 80 is kept.
            if (this.alarmHighThresholdRecord != null && this.alarmHighThresholdRecord.isEnabled(seriesType))
                maxValue1 = this.alarmHighThresholdRecord.getValueInDefaultUnit(seriesType);

            if (this.warningHighThresholdRecord != null && this.warningHighThresholdRecord.isEnabled(seriesType))
                maxValue2 = this.warningHighThresholdRecord.getValueInDefaultUnit(seriesType);

            if (this.alarmHighThresholdRecord != null && !this.alarmHighThresholdRecord.isEnabled(seriesType))
                maxValue1 = 0d;

            if (this.warningHighThresholdRecord != null && !this.warningHighThresholdRecord.isEnabled(seriesType))
                maxValue2 = 0d;

            Double maxValue = null;

            if (maxValue1 > maxValue2)
                maxValue = maxValue1;
            else
                maxValue = maxValue2;

            maxValue *= 1.3;
            double currentMaxRange = shinobiChart.getYAxis().getVisibleRange().getSpan();
            if (!(maxValue > currentMaxRange))
                maxValue = currentMaxRange;
            // The top falls under 0.1 only when the thresholds and the span are all tiny. For
            // example, zero thresholds with a span of 0.05 give 0.05, which is replaced by 100.
            if (maxValue - minValue < 0)
                maxValue = 100d;

            Axis yAxis;
            if (seriesType == iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)
                yAxis = shinobiChart.getAllYAxes().get(1);
            else
                yAxis = shinobiChart.getYAxis();

            // Setting the default range as well as the displayed one keeps the axis from falling
            // back to its automatic range later.
            NumberRange range = new NumberRange(0d, maxValue);
            yAxis.setDefaultRange(range);
            yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
            redrawChart();
        } else if (seriesType == iAlert3TimestampedRecord.SeriesType.VRMS_X) {
            Double maxValue1 = 0d;
            Double maxValue2 = 0d;
            Double minValue = 0.1d;

            if (this.thresholdHighRecord != null && this.thresholdHighRecord.isEnabled(seriesType))
                maxValue1 = this.thresholdHighRecord.getValueInDefaultUnit(seriesType);

            if (this.thresholdLowRecord != null && this.thresholdLowRecord.isEnabled(seriesType))
                maxValue2 = this.thresholdLowRecord.getValueInDefaultUnit(seriesType);

            if (this.thresholdHighRecord != null && !this.thresholdHighRecord.isEnabled(seriesType))
                maxValue1 = 0d;

            if (this.thresholdLowRecord != null && !this.thresholdLowRecord.isEnabled(seriesType))
                maxValue2 = 0d;

            Double maxValue = null;

            if (maxValue1 > maxValue2)
                maxValue = maxValue1;
            else
                maxValue = maxValue2;

            maxValue *= 1.3;
            double currentMaxRange = shinobiChart.getYAxis().getVisibleRange().getSpan();
            if (!(maxValue > currentMaxRange))
                maxValue = currentMaxRange;
            if (maxValue - minValue < 0)
                maxValue = 100d;

            Axis yAxis;
            if (seriesType == iAlert3TimestampedRecord.SeriesType.TEMPERATURE)
                yAxis = shinobiChart.getAllYAxes().get(1);
            else
                yAxis = shinobiChart.getYAxis();

            NumberRange range = new NumberRange(0d, maxValue);
            yAxis.setDefaultRange(range);
            yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
            redrawChart();
        } else if (seriesType == iAlert3TimestampedRecord.SeriesType.GRMS_X) {
            // No thresholds exist for GRMS, so the top is the current span times 1.3. For example,
            // a span of 2 gives 2.6.
            double currentMaxRange = shinobiChart.getYAxis().getVisibleRange().getSpan();

            Double maxValue = currentMaxRange * 1.3;

            // min range = 0.1
            Double minRange = 0.1d;

            // adjust the range to be always above the min
            if (maxValue - minRange < 0) {
                if (maxValue != 0)
                    maxValue *= 1.5;
                else
                    maxValue = minRange;
            }

            // An infinite span, as from an axis with no usable data, is clamped to 0.1 so the
            // range stays finite.
            if(maxValue.isInfinite())
                maxValue = 0.1d;

            Axis yAxis = shinobiChart.getYAxis();
            NumberRange range = new NumberRange(0d, maxValue);
            yAxis.setDefaultRange(range);
            yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());

            // With flux, the secondary axis gets the same rule from its own span.
            if (((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux()) {
                currentMaxRange = shinobiChart.getAllYAxes().get(1).getVisibleRange().getSpan();
                maxValue = currentMaxRange * 1.3;

                // adjust the range to be always above the min
                if (maxValue - minRange < 0) {
                    if (maxValue != 0)
                        maxValue *= 1.5;
                    else
                        maxValue = minRange;
                }

                if(maxValue.isInfinite())
                    maxValue = 0.1d;

                yAxis = shinobiChart.getAllYAxes().get(1);
                range = new NumberRange(0d, maxValue);
                yAxis.setDefaultRange(range);
                yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
            }

            redrawChart();
        } else if (seriesType == iAlert3TimestampedRecord.SeriesType.BRMS1_X || seriesType == iAlert3TimestampedRecord.SeriesType.BRMS2_Z) {
            Double maxValue1 = 0d;
            Double maxValue2 = 0d;
            Double minValue = 0.1d;

            if (this.thresholdHighRecord != null && this.thresholdHighRecord.isEnabled(seriesType))
                maxValue1 = this.thresholdHighRecord.getValueInDefaultUnit(seriesType);

            if (this.thresholdLowRecord != null && this.thresholdLowRecord.isEnabled(seriesType))
                maxValue2 = this.thresholdLowRecord.getValueInDefaultUnit(seriesType);

            if (this.thresholdHighRecord != null && !this.thresholdHighRecord.isEnabled(seriesType))
                maxValue1 = 0d;

            if (this.thresholdLowRecord != null && !this.thresholdLowRecord.isEnabled(seriesType))
                maxValue2 = 0d;

            Double maxValue = null;

            if (maxValue1 > maxValue2)
                maxValue = maxValue1;
            else
                maxValue = maxValue2;

            maxValue *= 1.3;
            double currentMaxRange = seriesType == iAlert3TimestampedRecord.SeriesType.BRMS2_Z ?
                    shinobiChart.getAllYAxes().get(1).getVisibleRange().getSpan() :
                    shinobiChart.getYAxis().getVisibleRange().getSpan();

            if (!(maxValue > currentMaxRange))
                maxValue = currentMaxRange;
            if (maxValue - minValue < 0) {
                if (maxValue != 0)
                    maxValue *= 1.5;
                else
                    maxValue = 0.1d;
            }

            Axis yAxis;
            if (seriesType == iAlert3TimestampedRecord.SeriesType.BRMS2_Z)
                yAxis = shinobiChart.getAllYAxes().get(1);
            else
                yAxis = shinobiChart.getYAxis();

            NumberRange range = new NumberRange(0d, maxValue);
            yAxis.setDefaultRange(range);
            yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
            redrawChart();
        }
    }

    /**
     * Checkbox path: shows or hides one series, clears every fill, and flat-fills a series only
     * when exactly one remains visible. Then it redraws the threshold lines and refits the axis.
     * It does nothing before this page's group is on the chart.
     */
    public void setSeries1(iAlert3TimestampedRecord.SeriesType iAlert3SeriesType, boolean isSet) {
        // show or hide this series
        if (!canShowSeriesToChart() || shinobiChart == null || mapseries.isEmpty()) {
            return;
        }

        CartesianSeries series = mapseries.get(iAlert3SeriesType);
        if (series != null) {
            series.setHidden(!isSet);

        }

        // Fills are reset on every series first, so at most one series ends up filled.
        for (CartesianSeries cartesianSeries : mapseries.values()) {
            if (cartesianSeries instanceof LineSeries) {
                ((LineSeriesStyle) ((LineSeries) cartesianSeries).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
            }
        }

        int numVisibleSeries = numberOfVisibleSeries();
        // The single visible series, not the toggled one, gets the fill. For example, unchecking X
        // while only Y is left fills Y.
        if (numVisibleSeries == 1 && series instanceof LineSeries) {
            CartesianSeries singleVisibleSeries = getVisibleSeries().get(0);
            ((LineSeriesStyle) ((LineSeries) singleVisibleSeries).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
        }

        showAnnotationIfNeeded();

        redrawChart();
    }

    /**
     * Counts hidden flags on the chart's own series, so a series kept only in mapseries, such as
     * FRMS without flux, is not counted.
     */
    public int numberOfVisibleSeries() {
        int numberOfVisibleSeries = 0;

        List<? extends Series> seriesList = shinobiChart.getSeries();
        for (Series series : seriesList) {
            if (!series.isHidden()) {
                numberOfVisibleSeries++;
            }
        }

        return numberOfVisibleSeries;
    }

    /**
     * Removes every annotation. With exactly one visible series, it draws a red line at the high
     * or alarm threshold and a yellow line at the low or warning threshold, then refits that
     * series' axis. iAlert3 step 2 and OHS step 3 draw no lines, and several visible series leave
     * the chart bare.
     */
    protected void showAnnotationIfNeeded() {

        AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();
        annotationsManager.removeAllAnnotations();

        // threshold lines are shown only when a single series is visible

        ArrayList<CartesianSeries> visibleSeries = getVisibleSeries();
        if (visibleSeries.size() == 1 &&
                this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            if (this.stepNumber == 1) {
                // The visible chart series is matched back to its type by identity through
                // mapseries.
                iAlert3TimestampedRecord.SeriesType seriesType = this.getTypeForSeries(visibleSeries.get(0));

                // The lines and the refit must use the axis the series is drawn on, so temperature
                // uses the secondary axis.
                Axis yAxis;
                if (seriesType == iAlert3TimestampedRecord.SeriesType.TEMPERATURE)
                    yAxis = shinobiChart.getAllYAxes().get(1);
                else
                    yAxis = shinobiChart.getYAxis();

                Double maxValue1 = 0d;
                if (this.thresholdHighRecord != null && this.thresholdHighRecord.isEnabled(seriesType)) {
                    maxValue1 = this.thresholdHighRecord.getValueInDefaultUnit(seriesType);
                    // Each line has width 2 and is tied to the chart's X axis and the chosen Y
                    // axis, so it moves with zoom and pan.
                    annotationsManager.addHorizontalLineAnnotation(maxValue1, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.RED);
                }

                Double maxValue2 = 0d;
                if (this.thresholdLowRecord != null && this.thresholdLowRecord.isEnabled(seriesType)) {
                    maxValue2 = this.thresholdLowRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue2, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.YELLOW);
                }

                // Disabled thresholds stay at 0, so only enabled ones can raise the top of the
                // range.
                this.adjustAxisRange(maxValue1, maxValue2, yAxis);

            } else if (this.stepNumber == 3) {
                iAlert3TimestampedRecord.SeriesType seriesType = this.getTypeForSeries(visibleSeries.get(0));

                Axis yAxis;
                if (seriesType == iAlert3TimestampedRecord.SeriesType.BRMS2_Z)
                    yAxis = shinobiChart.getAllYAxes().get(1);
                else
                    yAxis = shinobiChart.getYAxis();

                Double maxValue1 = 0d;
                if (this.thresholdHighRecord != null && this.thresholdHighRecord.isEnabled(seriesType)) {
                    maxValue1 = this.thresholdHighRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue1, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.RED);
                }

                Double maxValue2 = 0d;
                if (this.thresholdLowRecord != null && this.thresholdLowRecord.isEnabled(seriesType)) {
                    maxValue2 = this.thresholdLowRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue2, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.YELLOW);
                }

                this.adjustAxisRange(maxValue1, maxValue2, yAxis);
            }
        } else if (visibleSeries.size() == 1 &&
                this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            if (this.stepNumber == 1) {
                iAlert3TimestampedRecord.SeriesType seriesType = this.getTypeForSeries(visibleSeries.get(0));

                Axis yAxis;
                if (seriesType == iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)
                    yAxis = shinobiChart.getAllYAxes().get(1);
                else
                    yAxis = shinobiChart.getYAxis();

                // Oil pages use the OHS alarm (red) and warning (yellow) records in place of the
                // iAlert3 high and low records.
                Double maxValue1 = 0d;
                if (this.alarmHighThresholdRecord != null && this.alarmHighThresholdRecord.isEnabled(seriesType)) {
                    maxValue1 = this.alarmHighThresholdRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue1, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.RED);
                }

                Double maxValue2 = 0d;
                if (this.warningHighThresholdRecord != null && this.warningHighThresholdRecord.isEnabled(seriesType)) {
                    maxValue2 = this.warningHighThresholdRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue2, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.YELLOW);
                }

                // show low range thresholds as well
                if (seriesType == iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) {
                    if (this.alarmLowThresholdRecord != null && this.alarmLowThresholdRecord.isEnabled(seriesType)) {
                        annotationsManager.addHorizontalLineAnnotation(this.alarmLowThresholdRecord.getValueInDefaultUnit(seriesType),
                                2, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.RED);
                    }

                    if (this.warningLowThresholdRecord != null && this.warningLowThresholdRecord.isEnabled(seriesType)) {
                        annotationsManager.addHorizontalLineAnnotation(this.warningLowThresholdRecord.getValueInDefaultUnit(seriesType),
                                2, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.YELLOW);
                    }
                }

                if (seriesType != iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)
                    this.adjustAxisRange(maxValue1, maxValue2, yAxis);
                else
                    this.adjustAxisRange(maxValue1, maxValue2, yAxis);

            } else if (this.stepNumber == 2) {
                // OHS step 2 is the VRMS page, so it uses the same iAlert3 high and low records as
                // iAlert3 step 1.
                iAlert3TimestampedRecord.SeriesType seriesType = this.getTypeForSeries(visibleSeries.get(0));

                Axis yAxis;
                if (seriesType == iAlert3TimestampedRecord.SeriesType.TEMPERATURE)
                    yAxis = shinobiChart.getAllYAxes().get(1);
                else
                    yAxis = shinobiChart.getYAxis();

                Double maxValue1 = 0d;
                if (this.thresholdHighRecord != null && this.thresholdHighRecord.isEnabled(seriesType)) {
                    maxValue1 = this.thresholdHighRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue1, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.RED);
                }

                Double maxValue2 = 0d;
                if (this.thresholdLowRecord != null && this.thresholdLowRecord.isEnabled(seriesType)) {
                    maxValue2 = this.thresholdLowRecord.getValueInDefaultUnit(seriesType);
                    annotationsManager.addHorizontalLineAnnotation(maxValue2, 2, shinobiChart.getXAxis(), yAxis)
                            .getStyle().setBackgroundColor(Color.YELLOW);
                }

                this.adjustAxisRange(maxValue1, maxValue2, yAxis);
            }
        }
    }

    /**
     * Reverse lookup by reference; returns null when the series is not in the map.
     */
    private iAlert3TimestampedRecord.SeriesType getTypeForSeries(CartesianSeries series) {
        for (iAlert3TimestampedRecord.SeriesType seriesType : mapseries.keySet()) {
            if (mapseries.get(seriesType) == series)
                return seriesType;
        }

        return null;
    }

    /**
     * Sets a range from 0 up to the larger threshold times 1.3. If that is not above the current
     * span, the top becomes the span times 1.3 instead, unlike the type-based version, which keeps
     * the span unscaled. For example, thresholds 4 and 2 with a span of 10 give 13; the next call
     * on the same axis gives 16.9.
     */
    private void adjustAxisRange(Double maxValue1, Double maxValue2, Axis yAxis) {

        Double maxValue = null;

        if (maxValue1 > maxValue2)
            maxValue = maxValue1;
        else
            maxValue = maxValue2;

        maxValue *= 1.3;
        double currentMaxRange = yAxis.getVisibleRange().getSpan();
        if (!(maxValue > currentMaxRange))
            maxValue = currentMaxRange * 1.3;

        // A zero top, from zero thresholds and a zero span, becomes 0.1 so the range is not empty.
        if (maxValue == 0)
            maxValue = 0.1d;

        NumberRange range = new NumberRange(0d, maxValue);
        yAxis.setDefaultRange(range);
        yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
    }

    /**
     * Collects unhidden chart series in the chart's order, cast to CartesianSeries for the
     * annotation code.
     */
    private ArrayList<CartesianSeries> getVisibleSeries() {
        ArrayList<CartesianSeries> visibleSeries = new ArrayList<>();

        List<? extends Series> seriesList = shinobiChart.getSeries();
        for (Series series : seriesList) {
            if (!series.isHidden()) {
                visibleSeries.add((CartesianSeries) series);
            }
        }

        return visibleSeries;
    }

    /**
     * Used after any hide, fill or range change so the chart shows the new state.
     */
    public void redrawChart() {
        shinobiChart.redrawChart();
    }

    // endregion

    // region CSV
    public String toCSV() {
        // Always writes the hourly layout: VRMS, kurtosis and temperature columns. The series map
        // must hold all seven of those types.
        return toCSVHourly();
    }

    private String toCSVHourly() {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(); // numbers in CSV MUST have dot
        symbols.setDecimalSeparator('.');
        // Fixed separators keep the CSV columns intact under locales that use a comma as the
        // decimal mark.
        symbols.setGroupingSeparator(',');

        // Exactly two decimals: 3.14159 becomes 3.14 and 0.5 becomes 0.50.
        DecimalFormat dblFormat = new DecimalFormat("##0.00", symbols);
        dblFormat.setMaximumFractionDigits(2);
        dblFormat.setMinimumFractionDigits(2);

        // Temperature is written as a whole number; DecimalFormat rounds half-even, so 21.6
        // becomes 22.
        DecimalFormat intFormat = new DecimalFormat("#");
        intFormat.setMaximumFractionDigits(0);

        SimpleDateFormat dateFormat = properDateFormat();


        UnitsManager unitsManager = new UnitsManager(getActivity());
        String severityUnit = unitsManager.defaultVelocitySymbol();
        String temperatureUnit = unitsManager.defaultTemperatureSymbol();

        // A one-character symbol becomes "C"; otherwise the second character is kept, so a symbol
        // "°F" gives "F".
        if (temperatureUnit.length() == 1)
            temperatureUnit = "C";
        else
            temperatureUnit = "" + temperatureUnit.charAt(1);


        // Columns: timestamp, X, Y and Z VRMS with the velocity unit, X, Y and Z kurtosis, then
        // temperature with its unit letter. The orientation labels here are called without a
        // sensor type.
        String headers = myActivity.getString(R.string.timestamp) + "," + orientation.getXLabel() + " " + myActivity.getString(R.string.vrms) + " (" + severityUnit + ")" + "," +
                orientation.getYLabel() + " " + myActivity.getString(R.string.vrms) + " (" + severityUnit + ")" + "," +
                orientation.getZLabel() + " " + myActivity.getString(R.string.vrms) + " (" + severityUnit + ")" + "," +
                orientation.getXLabel() + " " + myActivity.getString(R.string.kurtosis) + "," +
                orientation.getYLabel() + " " + myActivity.getString(R.string.kurtosis) + "," +
                orientation.getZLabel() + " " + myActivity.getString(R.string.kurtosis) + "," +
                TrendsFragment.getTitlesMap().get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) + " " + "(" + temperatureUnit + ")";

        DataAdapter dataAdapterVRMS_X = mapseries.get(iAlert3TimestampedRecord.SeriesType.VRMS_X).getDataAdapter();
        DataAdapter dataAdapterVRMS_Y = mapseries.get(iAlert3TimestampedRecord.SeriesType.VRMS_Y).getDataAdapter();
        DataAdapter dataAdapterVRMS_Z = mapseries.get(iAlert3TimestampedRecord.SeriesType.VRMS_Z).getDataAdapter();
        DataAdapter dataAdapterKURTOSIS_X = mapseries.get(iAlert3TimestampedRecord.SeriesType.KURTOSIS_X).getDataAdapter();
        DataAdapter dataAdapterKURTOSIS_Y = mapseries.get(iAlert3TimestampedRecord.SeriesType.KURTOSIS_Y).getDataAdapter();
        DataAdapter dataAdapterKURTOSIS_Z = mapseries.get(iAlert3TimestampedRecord.SeriesType.KURTOSIS_Z).getDataAdapter();
        DataAdapter dataAdapterTemperature = mapseries.get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE).getDataAdapter();


        // The row count comes from VRMS_X, and the other adapters are read at the same index, so
        // each must hold at least that many points in the same time order.
        int size = dataAdapterVRMS_X.size();
        String retValue = headers;

        Data data;

        StringBuilder sb = new StringBuilder(retValue);

        for (int i = 0; i < size; i++) {

            data = (Data) dataAdapterVRMS_X.get(i);
            // Each row starts with a newline, so the text has no trailing line break; the
            // timestamp comes from the VRMS_X point.
            sb.append("\n").append(dateFormat.format(data.getX())).append(",");
            sb.append(dblFormat.format(data.getY())).append(",");
            sb.append(dblFormat.format(dataAdapterVRMS_Y.get(i).getY())).append(",");
            sb.append(dblFormat.format(dataAdapterVRMS_Z.get(i).getY())).append(",");
            sb.append(dblFormat.format(dataAdapterKURTOSIS_X.get(i).getY())).append(",");
            sb.append(dblFormat.format(dataAdapterKURTOSIS_Y.get(i).getY())).append(",");
            sb.append(dblFormat.format(dataAdapterKURTOSIS_Z.get(i).getY())).append(",");
            sb.append(intFormat.format(dataAdapterTemperature.get(i).getY()));
        }

        return sb.toString();
    }

    //Sets the date format based on the default locale's language.
    private SimpleDateFormat properDateFormat() {
        // The language is read on each call rather than from defaultLocale, so a locale change
        // after onCreate is honoured here.
        SimpleDateFormat dateFormat;
        if (!Locale.getDefault().getLanguage().equals("ja")) {
            dateFormat = new SimpleDateFormat(myActivity.getString(R.string.date_format_csv));
        } else {
            dateFormat = CalendarUtils.japaneseDateFormat;
        }

        return dateFormat;
    }
    // endregion

    // region CheckBox Listener
    private class MyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        /**
         * When false, the handler still keeps the boxes consistent but skips setupRadioButtons, so
         * programmatic setChecked calls do not change the chart.
         */
        boolean fireEvent = true;
        /**
         * Position 1 to 4, matching checkbox1 to checkbox4 and the slots of checkBoxHashMapIAlert.
         */
        int position;

        MyCheckedChangeListener(int position) {
            this.position = position;
        }

        public void setFireEvent(boolean fireEvent) {
            this.fireEvent = fireEvent;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Counted after the change, since CompoundButton updates its state before calling the
            // listener.
            boolean allUnchecked = true;
            int checkedBoxes = 0;
            if (checkbox1.isChecked()) {
                allUnchecked = false;
                checkedBoxes++;
            }
            if (checkbox2.isChecked()) {
                allUnchecked = false;
                checkedBoxes++;
            }
            if (checkbox3.isChecked()) {
                allUnchecked = false;
                checkedBoxes++;
            }
            if (checkbox4.isChecked()) {
                allUnchecked = false;
                checkedBoxes++;
            }

            // If this change left nothing checked, isChecked is forced true and the box is
            // re-checked below. That re-check runs this handler again with one box checked, which
            // shows the series again, so the last visible series can never be hidden.
            if (allUnchecked) {
                isChecked = true;
            }

            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1) {

                // resolve with position
                switch (position) {
                    case 1:
                        // The checkedBoxes test skips the chart update on the call that found
                        // every box unchecked; the nested call made by the re-check performs it.
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, isChecked);
                        // setChecked with the box's current state does nothing, so this line only
                        // acts when isChecked was forced true.
                        checkbox1.setChecked(isChecked);
                        break;
                    case 2:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, isChecked);
                        checkbox2.setChecked(isChecked);
                        break;
                    case 3:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, isChecked);
                        checkbox3.setChecked(isChecked);
                        break;
                    case 4:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, isChecked);
                        checkbox4.setChecked(isChecked);
                        break;
                }

                // Any oil toggle can change which series share the primary axis, so its label
                // precision is refreshed.
                setLabelFormatForOilDielectricAxis();
            }

            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 1 ||
                    sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 2) {

                // resolve with position
                switch (position) {
                    case 1:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.VRMS_X, isChecked);
                        checkbox1.setChecked(isChecked);
                        break;
                    case 2:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.VRMS_Y, isChecked);
                        checkbox2.setChecked(isChecked);
                        break;
                    case 3:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.VRMS_Z, isChecked);
                        checkbox3.setChecked(isChecked);
                        break;
                    case 4:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, isChecked);
                        checkbox4.setChecked(isChecked);
                        break;
                }
            }

            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 2 ||
                    sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 3) {

                // resolve with position
                switch (position) {
                    case 1:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.GRMS_X, isChecked);
                        checkbox1.setChecked(isChecked);
                        break;
                    case 2:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.GRMS_Y, isChecked);
                        checkbox2.setChecked(isChecked);
                        break;
                    case 3:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.GRMS_Z, isChecked);
                        checkbox3.setChecked(isChecked);
                        break;
                    case 4:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.FRMS, isChecked);
                        checkbox4.setChecked(isChecked);
                        break;
                }
            }

            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 3) {

                // resolve with position
                switch (position) {
                    case 1:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.BRMS1_X, isChecked);
                        checkbox1.setChecked(isChecked);
                        break;
                    case 2:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.BRMS1_Y, isChecked);
                        checkbox2.setChecked(isChecked);
                        break;
                    case 3:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.BRMS1_Z, isChecked);
                        checkbox3.setChecked(isChecked);
                        break;
                    case 4:
                        if (fireEvent && checkedBoxes > 0)
                            setupRadioButtons(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, isChecked);
                        checkbox4.setChecked(isChecked);
                        break;
                }
            }
        }

        /**
         * Shows the primary axis with one decimal only when dielectric is the one checked box
         * among the first three; temperature is on the secondary axis and does not count.
         * Otherwise it uses whole numbers, as createYAxis sets for OHS step 1.
         */
        private void setLabelFormatForOilDielectricAxis() {
            if (shinobiChart != null) {
                Axis axis = shinobiChart.getAllYAxes().get(0);
                if ((checkbox1.isChecked() != true && checkbox2.isChecked() == true && checkbox3.isChecked() != true)) {
                    if (axis instanceof NumberAxis)
                        ((NumberAxis) axis).setLabelFormat(new DecimalFormat("0.0"));
                } else {
                    if (axis instanceof NumberAxis)
                        ((NumberAxis) axis).setLabelFormat(new DecimalFormat("0"));
                }
            }
        }
    }

    /**
     * Forwards a checkbox change to setSeries1, which applies the hidden state, fill, annotations
     * and axis range.
     */
    private void setupRadioButtons(iAlert3TimestampedRecord.SeriesType iAlert3SeriesType, boolean isChecked) {
        {
            setSeries1(iAlert3SeriesType, isChecked);
        }
    }

}
// endregion
