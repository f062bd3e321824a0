/*
 * Draws one trend line chart per fragment for the active peripheral, picking the series from the
 * "repmode" argument, and hands a bitmap snapshot of it to a report activity. Creation runs in
 * this order: setPeripheralType reads the device name, the mode and the active peripheral;
 * initialize loads threshold records; buildShinobiChart builds or reuses a map of line series
 * whose points come from stored trend records converted to default units. It then attaches the
 * chosen series with a matching y axis and a date x axis, and draws threshold lines that also set
 * the default y range. The trend list, the series map and the iAlert2 threshold records are static
 * and are filled only while null, so later fragments reuse one data load until reset() clears
 * them. makerequest() asks the chart for an image, and onSnapshotDone passes the bitmap and mode
 * to the activity listener on the UI thread.
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Report.iAlert3ReportActivity;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.pdfactivities.ReportActivity;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.SupportChartFragment;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyReportFragment extends SupportChartFragment implements ShinobiChart.OnSnapshotDoneListener {

    /**
     * Upper and lower thresholds taken from an iAlert3 or iAlert3OHS system structure. Unlike the
     * iAlert2 records below, initialize() reassigns them every time. They stay null when the
     * peripheral has no system structure, and showAnnotation then draws no line for them.
     */
    protected static iAlert3ThresholdRecord thresholdHighRecord, thresholdLowRecord;
    /**
     * The four iAlert3OHS thresholds read in initialize(). showAnnotation uses the alarm-high and
     * warning-high values for every oil series, and draws the two low values as extra lines only
     * for OIL_LEVEL.
     */
    protected static iAlert3OHSThresholdRecord alarmHighThresholdRecord, alarmLowThresholdRecord, warningHighThresholdRecord, warningLowThresholdRecord;
    /**
     * iAlert2 thresholds loaded from DBHelper only while null, so they persist across fragment
     * instances until reset(). showAnnotation reads them without a null test, so an iAlert2 chart
     * relies on them being present.
     */
    protected static ThresholdHighRecord thresoldHighRecord;
    protected static ThresholdLowRecord thresoldLowRecord;
    /**
     * Packet of the active peripheral. It is passed to the DBHelper lookups and handed to every
     * UnitsManager, so the scaling and unit conversions are done against it.
     */
    protected static LEPacket packet;
    /**
     * Set only on the iAlert2 path, from the device name. When it is true and no listener is
     * attached, createXDateAxis reserves room for a longer date label.
     */
    protected static boolean isiAlertV3;
    /**
     * Fetched at the start of initialize(). Threshold, trend and temperature-offset lookups all
     * use it, so it has to be set before any series is built.
     */
    protected static DBHelper helper;
    /**
     * Colours are read once from resources through the application context when the class loads.
     * Java runs static initialisers in textual order, so these are ready before the static block
     * below reads them.
     */
    protected static int gray_color = ContextCompat.getColor(App.context, R.color.chart_gray);
    protected static int red_color = ContextCompat.getColor(App.context, R.color.chart_red);
    protected static int green_color = ContextCompat.getColor(App.context, R.color.chart_green);
    protected static int blue_color = ContextCompat.getColor(App.context, R.color.chart_blue);
    protected static int gray_area_color = ContextCompat.getColor(App.context, R.color.chart_gray_area);
    protected static int red_area_color = ContextCompat.getColor(App.context, R.color.chart_red_area);
    protected static int green_area_color = ContextCompat.getColor(App.context, R.color.chart_green_area);
    protected static int blue_area_color = ContextCompat.getColor(App.context, R.color.chart_blue_area);
    /**
     * Line colour per series type. createLineSeriesStyle looks it up and unboxes it to int, so
     * every type that gets a series needs an entry here.
     */
    protected static Map<SeriesType, Integer> colorMap;
    /**
     * Fill colour per series type, paired with colorMap. It colours the area under a line once
     * addSeries switches the series to FLAT fill.
     */
    protected static Map<SeriesType, Integer> areaColorMap;
    /**
     * Localised chart title per series type, read from string resources when the class loads.
     */
    protected static Map<SeriesType, String> titlesMap;
    protected static AxisStyle defaultStyle;
    /**
     * Cache of every line series for the sensor type seen when it was first built by createSeries.
     * It is cleared only by reset(), and each fragment attaches one entry from it to its own
     * chart.
     */
    private static Map<SeriesType, CartesianSeries> mapseries;
    /**
     * Device name from the arguments, falling back to the peripheral's item title. It keys the
     * trend, threshold and temperature-offset lookups.
     */
    protected static String mydevice;
    /**
     * Raw list that holds TrendRecord items for iAlert2, or iAlert3TrendRecord items for iAlert3
     * and iAlert3OHS. It is loaded on the first series build, shared until reset(), and passed
     * unchecked to the typed builders.
     */
    private static List trendsList;
    /**
     * Peripheral that was active when the fragment was created. For iAlert3 types it is cast to
     * ITTiAlert3Sensor, and for iAlert3OHS also to ITTiAlert3OilHealthSensor.
     */
    protected ITTPeripheral peripheral;
    /**
     * Chart taken from the superclass in buildShinobiChart. makerequest() uses it, so a snapshot
     * can only be requested after the view exists.
     */
    public ShinobiChart shinobiChart;
    /**
     * Set in onAttach only for the two report activities. When it is null, snapshots are not
     * delivered and the x axis uses the other date format.
     */
    private MyFragment.imageManip mListener;
    protected ITTPeripheral.SensorType sensorType;
    /**
     * Optional callback. Only a handler set before onCreateView runs is notified.
     */
    public onChartInitializedHandler mOnChartInitializedHandler;
    /**
     * Activity kept from onAttach. createXDateAxis reads the time-axis title through it.
     */
    private Activity myActivity;
    /**
     * Selects the single series to plot. It is read from "repmode" for iAlert2, iAlert3 and
     * iAlert3OHS, and is 0 when the argument is absent, which matches no case, so no series is
     * added.
     */
    private int reportmode;


    /**
     * Font for every axis label and title built by createDefaultStyle.
     */
    protected static Typeface axisTypefaceStyle;

    static {
        // Colours repeat in groups of four: within each group the X-like member gets red, Y green,
        // Z blue, and the remaining single series gets gray. BRMS2_X and BRMS2_Y have no entry.
        colorMap = new HashMap<>();
        colorMap.put(SeriesType.TEMPERATURE, gray_color);
        colorMap.put(SeriesType.VRMS_X, red_color);
        colorMap.put(SeriesType.VRMS_Y, green_color);
        colorMap.put(SeriesType.VRMS_Z, blue_color);
        colorMap.put(SeriesType.FRMS, gray_color);
        colorMap.put(SeriesType.GRMS_X, red_color);
        colorMap.put(SeriesType.GRMS_Y, green_color);
        colorMap.put(SeriesType.GRMS_Z, blue_color);
        colorMap.put(SeriesType.BRMS2_Z, gray_color);
        colorMap.put(SeriesType.BRMS1_X, red_color);
        colorMap.put(SeriesType.BRMS1_Y, green_color);
        colorMap.put(SeriesType.BRMS1_Z, blue_color);
        colorMap.put(SeriesType.OIL_TEMPERATURE, gray_color);
        colorMap.put(SeriesType.OIL_WATER_CONTENT, red_color);
        colorMap.put(SeriesType.OIL_DIELECTRIC, green_color);
        colorMap.put(SeriesType.OIL_LEVEL, blue_color);

        areaColorMap = new HashMap<>();
        areaColorMap.put(SeriesType.TEMPERATURE, gray_area_color);
        areaColorMap.put(SeriesType.VRMS_X, red_area_color);
        areaColorMap.put(SeriesType.VRMS_Y, green_area_color);
        areaColorMap.put(SeriesType.VRMS_Z, blue_area_color);
        areaColorMap.put(SeriesType.FRMS, gray_area_color);
        areaColorMap.put(SeriesType.GRMS_X, red_area_color);
        areaColorMap.put(SeriesType.GRMS_Y, green_area_color);
        areaColorMap.put(SeriesType.GRMS_Z, blue_area_color);
        areaColorMap.put(SeriesType.BRMS2_Z, gray_area_color);
        areaColorMap.put(SeriesType.BRMS1_X, red_area_color);
        areaColorMap.put(SeriesType.BRMS1_Y, green_area_color);
        areaColorMap.put(SeriesType.BRMS1_Z, blue_area_color);
        areaColorMap.put(SeriesType.OIL_TEMPERATURE, gray_area_color);
        areaColorMap.put(SeriesType.OIL_WATER_CONTENT, red_area_color);
        areaColorMap.put(SeriesType.OIL_DIELECTRIC, green_area_color);
        areaColorMap.put(SeriesType.OIL_LEVEL, blue_area_color);

        titlesMap = new HashMap<>();
        titlesMap.put(SeriesType.TEMPERATURE, App.context.getString(R.string.chart_title_tempereture));
        titlesMap.put(SeriesType.VRMS_X, App.context.getString(R.string.chart_title_x));
        titlesMap.put(SeriesType.VRMS_Y, App.context.getString(R.string.chart_title_y));
        titlesMap.put(SeriesType.VRMS_Z, App.context.getString(R.string.chart_title_z));
        titlesMap.put(SeriesType.FRMS, App.context.getString(R.string.chart_title_frms));
        titlesMap.put(SeriesType.GRMS_X, App.context.getString(R.string.chart_title_grms_x));
        titlesMap.put(SeriesType.GRMS_Y, App.context.getString(R.string.chart_title_grms_y));
        titlesMap.put(SeriesType.GRMS_Z, App.context.getString(R.string.chart_title_grms_z));
        titlesMap.put(SeriesType.BRMS2_Z, App.context.getString(R.string.chart_title_brms2_z));
        titlesMap.put(SeriesType.BRMS1_X, App.context.getString(R.string.chart_title_brms1_x));
        titlesMap.put(SeriesType.BRMS1_Y, App.context.getString(R.string.chart_title_brms1_y));
        titlesMap.put(SeriesType.BRMS1_Z, App.context.getString(R.string.chart_title_brms1_z));
        titlesMap.put(SeriesType.OIL_TEMPERATURE, App.context.getString(R.string.chart_title_oil_temperature));
        titlesMap.put(SeriesType.OIL_WATER_CONTENT, App.context.getString(R.string.chart_title_oil_water));
        titlesMap.put(SeriesType.OIL_DIELECTRIC, App.context.getString(R.string.chart_title_oil_dielectric));
        titlesMap.put(SeriesType.OIL_LEVEL, App.context.getString(R.string.chart_title_oil_level));

        // Loaded from the app's assets once, when the class loads, and shared by all axes.
        axisTypefaceStyle = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");
    }

    /**
     * Builds a new AxisStyle on every call, so each axis can change its own title orientation,
     * margin and padding without affecting the others. Gridlines are on, tick marks are off, and
     * labels and titles are 8-point text in the shared typeface.
     */
    protected static AxisStyle createDefaultStyle() {
        final AxisStyle newStyle = new AxisStyle();
        newStyle.getGridlineStyle().setGridlinesShown(true);
        newStyle.getTickStyle().setLabelTypeface(axisTypefaceStyle);
        newStyle.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        newStyle.getTitleStyle().setPosition(Title.Position.CENTER);
        newStyle.getTickStyle().setMajorTicksShown(false);
        newStyle.getTickStyle().setMinorTicksShown(false);
        newStyle.getTickStyle().setTickGap(1f);

        // Gives the axis line itself zero width; the gridlines enabled above still show.
        newStyle.setLineWidth(0);

        // Opaque label colour given as ARGB components; the tick line colour is set to gray just
        // below.
        newStyle.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        newStyle.getTickStyle().setLineColor(Color.GRAY);
        newStyle.getTickStyle().setLabelTextSize(8f);

        newStyle.getTitleStyle().setTypeface(axisTypefaceStyle);
        newStyle.getTitleStyle().setTextSize(8f);
        newStyle.getTitleStyle().setMargin(2f);
        newStyle.getTitleStyle().setPadding(0f);
        return newStyle;
    }

    /**
     * Creates the fragment without a "repmode". Bundle.getInt then yields 0 in setPeripheralType,
     * which no mode table handles, so the chart gets no series for sensor types that read the
     * mode.
     */
    public static MyReportFragment newInstance(String deviceName) {
        MyReportFragment fragment = new MyReportFragment();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment for one chart. repmode picks the series per sensor type: for example 5
     * gives GRMS_X on iAlert3 but VRMS_X on iAlert3OHS, and iAlert2 accepts only 1 to 4.
     */
    public static MyReportFragment newInstance(String deviceName, int repmode) {
        MyReportFragment fragment = new MyReportFragment();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        args.putInt("repmode", repmode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the static caches so the next fragment reloads thresholds, trends and series for the
     * current device and date range; without it, new fragments plot the previously loaded data.
     * The colour and title maps, mydevice, packet and isiAlertV3 are left as they are.
     */
    public static void reset() {
        thresoldHighRecord = null;
        thresoldLowRecord = null;
        thresholdHighRecord = null;
        thresholdLowRecord = null;
        alarmHighThresholdRecord = null;
        warningHighThresholdRecord = null;
        warningLowThresholdRecord = null;
        alarmLowThresholdRecord = null;
        trendsList = null;
        mapseries = null;
    }

    public static Map<SeriesType, Integer> getColorMap() {
        return colorMap;
    }

    public static Map<SeriesType, Integer> getAreaColorMap() {
        return areaColorMap;
    }

    /**
     * Keeps the activity and registers it as the snapshot listener only when it is ReportActivity
     * or iAlert3ReportActivity. Those classes must implement MyFragment.imageManip for the cast to
     * succeed.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.w("ON ATTACH IVOKED", "report");
        myActivity = activity;
        if (activity instanceof ReportActivity || activity instanceof iAlert3ReportActivity) {
            mListener = (MyFragment.imageManip) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments and peripheral are read here, before onCreateView, because initialize()
        // branches on sensorType and reads mydevice and packet.
        setPeripheralType();
    }

    /**
     * Has an effect only if called before the view is created, since the callback fires once at
     * the end of onCreateView.
     */
    public void setmOnChartInitializedHandler(onChartInitializedHandler mOnChartInitializedHandler) {
        this.mOnChartInitializedHandler = mOnChartInitializedHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass creates the chart view. getShinobiChart() is only usable after this call,
        // so initialize() must follow it.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        initialize();

        // The handler always receives VRMS_X, whatever series reportmode selected.
        if (mOnChartInitializedHandler != null)
            mOnChartInitializedHandler.onChartInitialized(this, SeriesType.VRMS_X);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setPeripheralType() {
        // Requires arguments set by newInstance, because getArguments() is dereferenced directly.
        mydevice = getArguments().getString("deviceName");

        // The peripheral is whatever ScanScreenHelper reports as active at creation time, so the
        // fragment charts that device even if the active one changes later.
        peripheral = ScanScreenHelper.getActivePeripheral();
        packet = peripheral.getPacket();

        // With no "deviceName" argument, the peripheral's item title becomes the key for every
        // lookup.
        if (mydevice == null)
            mydevice = peripheral.getItemTitle();
        sensorType = peripheral.getSensorType();
        // Only iAlert2, iAlert3 and iAlert3OHS read the mode. Every other sensor type,
        // PressureSensor included, keeps reportmode at 0.
        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            reportmode = getArguments().getInt("repmode");
            isiAlertV3 = ScanScreenHelper.isiAlertV3(mydevice);
        } else {
            if (sensorType == ITTPeripheral.SensorType.PressureSensor) {

            } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                reportmode = getArguments().getInt("repmode");
            }
        }
    }

    protected void initialize() {
        // Thresholds are loaded before buildShinobiChart runs, because adding the series calls
        // showAnnotation, which reads them.
        helper = DBHelper.getInstance();

        if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            // The snapshot listener is registered only for the sensor types that get a series; for
            // any other type onSnapshotDone is never called.
            getShinobiChart().setOnSnapshotDoneListener(this);
        }
        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            // Each record is fetched only while null, so one database read serves every fragment
            // until reset().
            if (thresoldHighRecord == null)
                thresoldHighRecord = helper.getThresolHigh(mydevice, packet);
            if (thresoldLowRecord == null)
                thresoldLowRecord = helper.getThresoldLow(mydevice, packet);
        }

        if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            // A missing system structure leaves both records null; showAnnotation tests for null
            // before using them.
            iAlert3SystemStructure systemStructure = ((ITTiAlert3Sensor) peripheral).getSystemStructure();

            thresholdHighRecord = systemStructure != null ? systemStructure.getThresholdHighRecord() : null;
            thresholdLowRecord = systemStructure != null ? systemStructure.getThresholdLowRecord() : null;

            if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                // On iAlert3OHS, the second cast adds the alarm and warning thresholds used by the
                // oil series.
                final ITTiAlert3OilHealthSensor ittOHS = ((ITTiAlert3OilHealthSensor) peripheral);
                final iAlert3OHSSystemStructure ohsSystemStructure = ittOHS.getOhsSystemStructure();

                alarmHighThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getAlarmHighThresholdRecord() : null;
                warningHighThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getWarningHighThresholdRecord() : null;
                warningLowThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getWarningLowThresholdRecord() : null;
                alarmLowThresholdRecord = ohsSystemStructure != null ? ohsSystemStructure.getAlarmLowThresholdRecord() : null;
            }
        }

        buildShinobiChart();
    }

    public void makerequest() {
        // Asks the chart for a bitmap; the image arrives later in onSnapshotDone. shinobiChart is
        // set in buildShinobiChart, so this needs the view to have been created.
        shinobiChart.requestSnapshot();
    }

    @Override
    public void onSnapshotDone(final Bitmap bitmap) {

        // The bitmap is dropped when no listener was registered or the fragment no longer has an
        // activity. Otherwise it is handed on through runOnUiThread, so imageDone runs on the main
        // thread.
        final Activity activity = getActivity();
        if (mListener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // reportmode tells the listener which of several charts this bitmap belongs
                    // to.
                    mListener.imageDone(MyReportFragment.this, bitmap, reportmode);
                }
            });
        }
    }

    /**
     * Writes nothing to outState and does not call the superclass, so this fragment saves no
     * instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    protected void buildShinobiChart() {
        // Uses the chart view the superclass created in onCreateView, with white chart and
        // plot-area backgrounds around a themed canvas.
        shinobiChart = getShinobiChart();
        shinobiChart.getStyle().setBackgroundColor(Color.WHITE);
        shinobiChart.getStyle().setCanvasBackgroundColor(ContextCompat.getColor(App.context, R.color.chart_bg));
        shinobiChart.getStyle().setPlotAreaBackgroundColor(Color.WHITE);


        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            // Built on first use, after the thresholds are loaded. Its contents depend on
            // sensorType at that moment and are reused until reset().
            if (mapseries == null)
                mapseries = createSeries();
            // iAlert2 modes 1 to 4 select VRMS_X, VRMS_Y, VRMS_Z and TEMPERATURE; any other value
            // leaves the chart without series or axes.
            switch (reportmode) {
                case 1:
                    addSeries(SeriesType.VRMS_X);
                    break;
                case 2:
                    addSeries(SeriesType.VRMS_Y);
                    break;
                case 3:
                    addSeries(SeriesType.VRMS_Z);
                    break;
                case 4:
                    addSeries(SeriesType.TEMPERATURE);
                    break;
            }
        }

        if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            if (mapseries == null)
                mapseries = createSeries();
            if (sensorType == ITTPeripheral.SensorType.iAlert3) {
                // iAlert3 modes 1 to 12 cover the three VRMS axes, temperature, the three GRMS
                // axes, FRMS, the three BRMS1 axes and BRMS2_Z.
                switch (reportmode) {
                    case 1:
                        addSeries(SeriesType.VRMS_X);
                        break;
                    case 2:
                        addSeries(SeriesType.VRMS_Y);
                        break;
                    case 3:
                        addSeries(SeriesType.VRMS_Z);
                        break;
                    case 4:
                        addSeries(SeriesType.TEMPERATURE);
                        break;
                    case 5:
                        addSeries(SeriesType.GRMS_X);
                        break;
                    case 6:
                        addSeries(SeriesType.GRMS_Y);
                        break;
                    case 7:
                        addSeries(SeriesType.GRMS_Z);
                        break;
                    case 8:
                        addSeries(SeriesType.FRMS);
                        break;
                    case 9:
                        addSeries(SeriesType.BRMS1_X);
                        break;
                    case 10:
                        addSeries(SeriesType.BRMS1_Y);
                        break;
                    case 11:
                        addSeries(SeriesType.BRMS1_Z);
                        break;
                    case 12:
                        addSeries(SeriesType.BRMS2_Z);
                        break;

                }
            } else {
                // iAlert3OHS modes put the four oil series first, at 1 to 4, and then shift the
                // shared vibration series to 5 to 12. BRMS series are not reachable here.
                switch (reportmode) {
                    case 1:
                        addSeries(SeriesType.OIL_WATER_CONTENT);
                        break;
                    case 2:
                        addSeries(SeriesType.OIL_DIELECTRIC);
                        break;
                    case 3:
                        addSeries(SeriesType.OIL_LEVEL);
                        break;
                    case 4:
                        addSeries(SeriesType.OIL_TEMPERATURE);
                        break;
                    case 5:
                        addSeries(SeriesType.VRMS_X);
                        break;
                    case 6:
                        addSeries(SeriesType.VRMS_Y);
                        break;
                    case 7:
                        addSeries(SeriesType.VRMS_Z);
                        break;
                    case 8:
                        addSeries(SeriesType.TEMPERATURE);
                        break;
                    case 9:
                        addSeries(SeriesType.GRMS_X);
                        break;
                    case 10:
                        addSeries(SeriesType.GRMS_Y);
                        break;
                    case 11:
                        addSeries(SeriesType.GRMS_Z);
                        break;
                    case 12:
                        addSeries(SeriesType.FRMS);
                        break;
                }
            }
        }
    }

    private void addSeries(SeriesType seriesType) {

        // Every type the mode tables select exists in the map built for the same sensor type, so
        // the lookup returns a series.
        CartesianSeries seriesformap = mapseries.get(seriesType);
        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            if (seriesType == SeriesType.TEMPERATURE) {
                // Temperature gets its own axis with one decimal and range padding; every other
                // iAlert2 series uses the velocity axis from createYAxis.
                shinobiChart.setYAxis(createTemperatureAxis());
            } else {
                shinobiChart.setYAxis(createYAxis(seriesType));
            }
            // Both axes are set before the series is added and before showAnnotation, which places
            // threshold lines on the chart's current axes and resizes the new y axis.
            shinobiChart.setXAxis(createXDateAxis());
            shinobiChart.addSeries(seriesformap);
            ((LineSeriesStyle) ((LineSeries) seriesformap).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            showAnnotation(seriesType);
        }

        if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            if (seriesType == SeriesType.TEMPERATURE) {
                shinobiChart.setYAxis(createTemperatureAxis());
            } else {
                // FRMS, BRMS2_Z and OIL_TEMPERATURE have dedicated axes with their own unit and
                // decimals; the rest share createYAxis, which picks the unit from the series type.
                if (seriesType == SeriesType.FRMS) {
                    shinobiChart.setYAxis(createFluxAxis());
                } else if (seriesType == SeriesType.BRMS2_Z) {
                    shinobiChart.setYAxis(createBrms2ZAxis());
                } else if (seriesType == SeriesType.OIL_TEMPERATURE) {
                    shinobiChart.setYAxis(createOilTemperatureAxis());
                } else {
                    shinobiChart.setYAxis(createYAxis(seriesType));
                }
            }
            shinobiChart.setXAxis(createXDateAxis());
            shinobiChart.addSeries(seriesformap);
            ((LineSeriesStyle) ((LineSeries) seriesformap).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            showAnnotation(seriesType);
        }

        // Runs whether or not a branch matched, so an unknown sensor type still gets a redraw of
        // an empty chart.
        redrawChart();
    }

    public HashMap<SeriesType, CartesianSeries> createSeries() {
        // Holds 4 series for iAlert2 and 12 for iAlert3 or iAlert3OHS. Each series pulls its
        // points through createAdapter, so the first entry also loads trendsList, and each entry
        // is a separate pass over that list.
        HashMap<SeriesType, CartesianSeries> series = new HashMap<>();

        series.put(SeriesType.VRMS_X, createLineSeries(SeriesType.VRMS_X));
        series.put(SeriesType.VRMS_Y, createLineSeries(SeriesType.VRMS_Y));
        series.put(SeriesType.VRMS_Z, createLineSeries(SeriesType.VRMS_Z));
        series.put(SeriesType.TEMPERATURE, createLineSeries(SeriesType.TEMPERATURE));

        if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            series.put(SeriesType.GRMS_X, createLineSeries(SeriesType.GRMS_X));
            series.put(SeriesType.GRMS_Y, createLineSeries(SeriesType.GRMS_Y));
            series.put(SeriesType.GRMS_Z, createLineSeries(SeriesType.GRMS_Z));
            series.put(SeriesType.FRMS, createLineSeries(SeriesType.FRMS));

            if (sensorType == ITTPeripheral.SensorType.iAlert3) {
                series.put(SeriesType.BRMS1_X, createLineSeries(SeriesType.BRMS1_X));
                series.put(SeriesType.BRMS1_Y, createLineSeries(SeriesType.BRMS1_Y));
                series.put(SeriesType.BRMS1_Z, createLineSeries(SeriesType.BRMS1_Z));
                series.put(SeriesType.BRMS2_Z, createLineSeries(SeriesType.BRMS2_Z));
            } else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                series.put(SeriesType.OIL_WATER_CONTENT, createLineSeries(SeriesType.OIL_WATER_CONTENT));
                series.put(SeriesType.OIL_DIELECTRIC, createLineSeries(SeriesType.OIL_DIELECTRIC));
                series.put(SeriesType.OIL_LEVEL, createLineSeries(SeriesType.OIL_LEVEL));
                series.put(SeriesType.OIL_TEMPERATURE, createLineSeries(SeriesType.OIL_TEMPERATURE));
            }
        }

        return series;
    }

    private LineSeries createLineSeries(SeriesType seriesType) {
        // Every entry is a LineSeries with crosshair enabled, which is what allows addSeries to
        // cast the map's CartesianSeries back to LineSeries.
        final LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(seriesType));
        lineSeries.setCrosshairEnabled(true);
        lineSeries.setDataAdapter(createAdapter(seriesType));
        return lineSeries;
    }

    private LineSeriesStyle createLineSeriesStyle(SeriesType seriesType) {
        LineSeriesStyle style = new LineSeriesStyle();

        // Both lookups are unboxed to int, so a type missing from either map, such as BRMS2_X,
        // would fail here.
        int color = getColorMap().get(seriesType);
        int areaColor = getAreaColorMap().get(seriesType);

        style.setLineColor(color);
        style.setAreaColor(areaColor);

        // The area outline and the fill below the baseline reuse the same colours, so values under
        // the baseline look like those above it.
        style.setAreaLineColor(color);
        style.setAreaColorBelowBaseline(areaColor);

        // No fill at creation; addSeries switches the attached series to FLAT.
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1);
        style.setAreaLineWidth(1);
        return style;
    }

    protected SimpleDataAdapter<Date, Double> createAdapter(SeriesType seriesType) {
        // Protected so a subclass can supply data from elsewhere; here every series reads the
        // cached trend records.
        return createTrendSeries(seriesType);
    }

    public SimpleDataAdapter<Date, Double> createTrendSeries(SeriesType seriesType) {
        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            // The stored report date-range value defaults to 0 when nothing is saved. The list is
            // read once and reused for every series and every later fragment until reset().
            if (trendsList == null)
                trendsList = helper.getAllTrends(mydevice, packet, KeyStoreController.getKeyStore().getLong(GlobalDefaults.reportdaterange, 0L));
            return createTrendSeriesForIAlert2(seriesType, trendsList);
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            if (trendsList == null)
                trendsList = ObjectBox.getiAlert3TrendRecords(sensorType, mydevice, KeyStoreController.getKeyStore().getLong(GlobalDefaults.reportdaterange, 0L));
            return createTrendSeriesForIAlert3(seriesType, trendsList);
        } else {
            // Any other sensor type gets an empty adapter, so its series plots no points.
            final SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();
            return dataAdapter;
        }
    }


    public SimpleDataAdapter<Date, Double> createTrendSeriesForIAlert2(SeriesType seriesType, List<TrendRecord> trendsList) {
        // Points are added in list order, one per record, with the record's timestamp as the x
        // value.
        final SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();
        UnitsManager manager = new UnitsManager();
        manager.setPacket(packet);
        // The temperature offset is looked up only for the TEMPERATURE series and only when a
        // device name is known; otherwise it is 0.
        float offset = 0;
        if (seriesType == SeriesType.TEMPERATURE && mydevice != null) {
            offset = helper.getTemperatureOffset(mydevice);
        }

        for (TrendRecord trendRecord : trendsList) {
            // A record whose X IPS value is null is treated as raw counts: X and Y go through
            // scaleVRMS_XYToIPS and Z through scaleVRMS_ZToIPS, then to the default velocity unit.
            // Only X is tested, so Y and Z follow X's case.
            if (trendRecord.getVrmsXInIPS() == null) {
                switch (seriesType) {
                    case VRMS_X:
                        final Double acc = manager.convertToDefaultVelocity(manager.scaleVRMS_XYToIPS((double) trendRecord.getVrmsX().intValue()));
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), acc));
                        break;
                    case VRMS_Y:
                        final Double acc2 = manager.convertToDefaultVelocity(manager.scaleVRMS_XYToIPS((double) trendRecord.getVrmsY().intValue()));
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), acc2));
                        break;
                    case VRMS_Z:
                        final Double acc3 = manager.convertToDefaultVelocity(manager.scaleVRMS_ZToIPS((double) trendRecord.getVrmsZ().intValue()));
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), acc3));
                        break;
                    case TEMPERATURE:
                        // intValue() drops any fraction before the offset is added. For example, a
                        // reading of 25 with an offset of 1.5 is converted from 26.5.
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), manager.convertToDefaultTemperature((double) (trendRecord.getTemperature().intValue() + offset))));
                        break;
                }
            } else {
                // Records that already store IPS values are only converted to the default velocity
                // unit, with no scaling step.
                switch (seriesType) {
                    case VRMS_X:
                        final Double acc = manager.convertToDefaultVelocity(trendRecord.getVrmsXInIPS());
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), acc));
                        break;
                    case VRMS_Y:
                        final Double acc2 = manager.convertToDefaultVelocity(trendRecord.getVrmsYInIPS());
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), acc2));

                        break;
                    case VRMS_Z:
                        final Double acc3 = manager.convertToDefaultVelocity(trendRecord.getVrmsZInIPS());
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), acc3));
                        break;
                    case TEMPERATURE:
                        dataAdapter.add(new DataPoint(trendRecord.getTimestampDate(), manager.convertToDefaultTemperature((double) (trendRecord.getTemperature().intValue() + offset))));
                        break;
                }
            }
        }
        return dataAdapter;
    }

    public SimpleDataAdapter<Date, Double> createTrendSeriesForIAlert3(SeriesType seriesType, List<iAlert3TrendRecord> trendsList) {
        // x values come from getRecordDate, not a timestamp field, and points keep list order.
        final SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();
        UnitsManager manager = new UnitsManager();
        manager.setPacket(packet);

        for (iAlert3TrendRecord trendRecord : trendsList) {
            // These conversions run for every record, whichever series is being built. Vibration,
            // BRMS1, temperature and oil temperature are converted to default units; GRMS, FRMS,
            // BRMS2 and the other oil values are plotted as stored.
            ITTAxialValues vibration = manager.convertToDefaultVelocity(trendRecord.getVibration());
            Double temperature = manager.convertToDefaultTemperature(trendRecord.getTemperature());
            ITTAxialValues grms = trendRecord.getGrms();
            Double frms = trendRecord.getFrms();
            ITTAxialValues brms1 = manager.convertToDefaultVelocity(trendRecord.getBrms1());
            ITTAxialValues brms2 = trendRecord.getBrms2();

            switch (seriesType) {
                case VRMS_X:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), vibration.getX()));
                    break;
                case VRMS_Y:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), vibration.getY()));
                    break;
                case VRMS_Z:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), vibration.getZ()));
                    break;
                case TEMPERATURE:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), temperature));
                    break;
                case GRMS_X:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), grms.getX()));
                    break;
                case GRMS_Y:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), grms.getY()));
                    break;
                case GRMS_Z:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), grms.getZ()));
                    break;
                case FRMS:
                    // Records without FRMS are skipped, so the FRMS series can have fewer points
                    // than the other series over the same period.
                    if (frms != null) {
                        dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), frms));
                    }
                    break;
                case BRMS1_X:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), brms1.getX()));
                    break;
                case BRMS1_Y:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), brms1.getY()));
                    break;
                case BRMS1_Z:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), brms1.getZ()));
                    break;
                case BRMS2_Z:
                    dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), brms2.getZ()));
                    break;
            }
            // Every record is cast to iAlert3OHSTrendRecord on this sensor type, so the list must
            // hold only that subtype. The oil switch adds nothing for vibration series.
            if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                final iAlert3OHSTrendRecord ohsTrendRecord = (iAlert3OHSTrendRecord) trendRecord;
                Double oilLevel = ohsTrendRecord.getOilLevel();
                Double oilWater = ohsTrendRecord.getOilWaterContent();
                Double oilTemperature = manager.convertToDefaultTemperature(ohsTrendRecord.getOilTemperature());
                Double oilDielectric = ohsTrendRecord.getOilDielectric();

                switch (seriesType) {
                    case OIL_LEVEL:
                        dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), oilLevel));
                        break;
                    case OIL_WATER_CONTENT:
                        dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), oilWater));
                        break;
                    case OIL_TEMPERATURE:
                        dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), oilTemperature));
                        break;
                    case OIL_DIELECTRIC:
                        dataAdapter.add(new DataPoint(trendRecord.getRecordDate(), oilDielectric));
                        break;
                }
            }
        }
        return dataAdapter;
    }

    protected NumberAxis createYAxis(SeriesType seriesType) {
        // The velocity, acceleration and oil axes share this builder; the unit title depends on
        // sensorType and seriesType, and labels show two decimals.
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);
        yAxis.setStyle(createDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager manager = new UnitsManager();
        // For iAlert2 every series reaching here is VRMS, because temperature is routed to
        // createTemperatureAxis, so the title is always the velocity unit.
        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            yAxis.setTitle(manager.defaultVelocitySymbol());
            yAxis.setLabelFormat(new DecimalFormat("0.00"));
        }

        if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            String title = null;
            // BRMS1 shares the velocity unit with VRMS, and GRMS uses acceleration. Types with no
            // match, which addSeries sends to dedicated axes, would leave the title null.
            if (seriesType == SeriesType.VRMS_X || seriesType == SeriesType.VRMS_Y || seriesType == SeriesType.VRMS_Z || seriesType == SeriesType.BRMS1_X || seriesType == SeriesType.BRMS1_Y || seriesType == SeriesType.BRMS1_Z) {
                title = manager.defaultVelocitySymbol();
            } else if (seriesType == SeriesType.GRMS_X || seriesType == SeriesType.GRMS_Y || seriesType == SeriesType.GRMS_Z) {
                title = manager.defaultAccelerationSymbol();
            } else if (seriesType == SeriesType.OIL_WATER_CONTENT) {
                title = manager.defaultOilWaterSymbol();
            } else if (seriesType == SeriesType.OIL_LEVEL) {
                title = manager.defaultOilLevelSymbol();
            } else if (seriesType == SeriesType.OIL_DIELECTRIC) {
                title = manager.defaultOilDielectricSymbol();
            }

            yAxis.setTitle(title);
            yAxis.setLabelFormat(new DecimalFormat("0.00"));
        }
        // Margin and padding are reset after the shared style set them to 2 and 0, pulling the
        // title tight to the labels.
        yAxis.getStyle().getTitleStyle().setMargin(0f);
        yAxis.getStyle().getTitleStyle().setPadding(0f);
        // Among the y-axis builders, only this one enables gesture panning; the dedicated axes
        // below do not call it.
        yAxis.enableGesturePanning(true);
        return yAxis;
    }

    private NumberAxis createTemperatureAxis() {
        // Used for iAlert2 and iAlert3 temperature: one-decimal labels with the default
        // temperature unit symbol.
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);
        yAxis.setStyle(createDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager manager = new UnitsManager();
        yAxis.setTitle(manager.defaultTemperatureSymbol());
        yAxis.setLabelFormat(new DecimalFormat("0.0"));
        yAxis.getStyle().getTitleStyle().setMargin(0f);
        yAxis.getStyle().getTitleStyle().setPadding(0f);
        // Pads the range by 20 at both ends, which createYAxis does not do.
        yAxis.setRangePaddingHigh(20d);
        yAxis.setRangePaddingLow(20d);
        return yAxis;
    }


    private NumberAxis createFluxAxis() {
        // Used only for FRMS, with three-decimal labels under the flux unit symbol.
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);
        yAxis.setStyle(createDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager manager = new UnitsManager();
        yAxis.setTitle(manager.defaultFluxSymbol());
        yAxis.setLabelFormat(new DecimalFormat("0.000"));
        yAxis.getStyle().getTitleStyle().setMargin(0f);
        yAxis.getStyle().getTitleStyle().setPadding(0f);
        yAxis.setRangePaddingHigh(20d);
        yAxis.setRangePaddingLow(20d);
        return yAxis;
    }

    private NumberAxis createBrms2ZAxis() {
        // BRMS2_Z is labelled with the acceleration unit and two decimals, like the GRMS axes, but
        // with range padding added.
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);
        yAxis.setStyle(createDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager manager = new UnitsManager();
        yAxis.setTitle(manager.defaultAccelerationSymbol());
        yAxis.setLabelFormat(new DecimalFormat("0.00"));
        yAxis.getStyle().getTitleStyle().setMargin(0f);
        yAxis.getStyle().getTitleStyle().setPadding(0f);
        yAxis.setRangePaddingHigh(20d);
        yAxis.setRangePaddingLow(20d);
        return yAxis;
    }

    private NumberAxis createOilTemperatureAxis() {
        // Used for OIL_TEMPERATURE with the oil temperature unit symbol and one decimal, padded
        // like the other dedicated axes.
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);
        yAxis.setStyle(createDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager manager = new UnitsManager();
        yAxis.setTitle(manager.defaultOilTemperatureSymbol());
        yAxis.setLabelFormat(new DecimalFormat("0.0"));
        yAxis.getStyle().getTitleStyle().setMargin(0f);
        yAxis.getStyle().getTitleStyle().setPadding(0f);
        yAxis.setRangePaddingHigh(20d);
        yAxis.setRangePaddingLow(20d);
        return yAxis;
    }

    public DateTimeAxis createXDateAxis() {
        // Reads its title through myActivity, so the fragment must be attached before any series
        // is added.
        final DateTimeAxis xAxis = new DateTimeAxis();
        xAxis.setStyle(createDefaultStyle());
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.enableGestureZooming(true);
        xAxis.enableGesturePanning(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableBouncingAtLimits(true);
        // Keeps the user's current zoom and pan when the data updates, instead of snapping back to
        // the full range.
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        xAxis.setTitle(myActivity.getString(R.string.time_axis_title));
        // Fragments attached to a report activity use the date_format_device_list pattern; all
        // others use the _v3 pattern.
        xAxis.setLabelFormat(mListener == null ? new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list_v3)) : new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list)));
        // The sample string only sizes the label area so the widest date fits; it applies to
        // iAlert2 devices flagged as V3 with no listener.
        if (isiAlertV3 && mListener == null) {
            xAxis.setExpectedLongestLabel("Jun 20 00:07");
        }
        return xAxis;
    }


    /**
     * Chart series identifiers used as keys in the colour, title and series maps. BRMS2_X and
     * BRMS2_Y have no colour, title or series entries.
     */
    public enum SeriesType {VRMS_X, VRMS_Y, VRMS_Z, TEMPERATURE, GRMS_X, GRMS_Y, GRMS_Z, FRMS, BRMS1_X, BRMS1_Y, BRMS1_Z, BRMS2_X, BRMS2_Y, BRMS2_Z, OIL_LEVEL, OIL_WATER_CONTENT, OIL_TEMPERATURE, OIL_DIELECTRIC}

    /**
     * Called once from onCreateView after the chart is built.
     */
    public interface onChartInitializedHandler {
        void onChartInitialized(MyReportFragment fragment, SeriesType seriesType);
    }

    protected void showAnnotation(SeriesType seriesType) {
        // Threshold lines are 2 wide across the whole x axis: red marks the high or alarm value,
        // yellow the low or warning value.
        AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();
        if (sensorType == ITTPeripheral.SensorType.iAlert2) {
            MyFragment.SeriesType trendsType = getIAlert2SeriesTypeForSeriesType(seriesType);
            // Both bounds start at 0, so a disabled threshold adds nothing when adjustAxisRange
            // picks the larger value.
            Double upper = 0d;
            Double lower = 0d;
            Axis yAxis = shinobiChart.getYAxis();

            if (thresoldHighRecord.isEnabled(trendsType)) {
                Double value = thresoldHighRecord.getValueInDefaultUnit(trendsType);
                annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.RED);
                upper = value;
            }
            if (thresoldLowRecord.isEnabled(trendsType)) {
                Double value = thresoldLowRecord.getValueInDefaultUnit(trendsType);
                annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.YELLOW);
                lower = value;
            }
            // The range is set even when neither threshold is enabled, and then it depends on the
            // visible span alone.
            adjustAxisRange(upper, lower, yAxis);
        }
        if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            // GRMS and FRMS series get neither threshold lines nor a range adjustment, so their y
            // range stays as the chart computes it.
            if (seriesType == SeriesType.VRMS_X || seriesType == SeriesType.VRMS_Y || seriesType == SeriesType.VRMS_Z || seriesType == SeriesType.TEMPERATURE || seriesType == SeriesType.BRMS1_X || seriesType == SeriesType.BRMS1_Y || seriesType == SeriesType.BRMS1_Z || seriesType == SeriesType.BRMS2_Z) {
                iAlert3TimestampedRecord.SeriesType trendsType = getIAlert3SeriesTypeForSeriesType(seriesType);
                Double upper = 0d;
                Double lower = 0d;
                Axis yAxis = shinobiChart.getYAxis();
                if (thresholdHighRecord != null && thresholdHighRecord.isEnabled(trendsType)) {
                    Double value = thresholdHighRecord.getValueInDefaultUnit(trendsType);
                    annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.RED);
                    upper = value;
                }
                if (thresholdLowRecord != null && thresholdLowRecord.isEnabled(trendsType)) {
                    Double value = thresholdLowRecord.getValueInDefaultUnit(trendsType);
                    annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.YELLOW);
                    lower = value;
                }
                adjustAxisRange(upper, lower, yAxis);
            }
            if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                // The oil series compare against the OHS alarm and warning records instead of the
                // general high and low records.
                if (seriesType == SeriesType.OIL_LEVEL || seriesType == SeriesType.OIL_WATER_CONTENT || seriesType == SeriesType.OIL_TEMPERATURE || seriesType == SeriesType.OIL_DIELECTRIC) {
                    iAlert3TimestampedRecord.SeriesType trendsType = getIAlert3SeriesTypeForSeriesType(seriesType);
                    Double upper = 0d;
                    Double lower = 0d;
                    Axis yAxis = shinobiChart.getYAxis();
                    if (alarmHighThresholdRecord != null && alarmHighThresholdRecord.isEnabled(trendsType)) {
                        Double value = alarmHighThresholdRecord.getValueInDefaultUnit(trendsType);
                        annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.RED);
                        upper = value;
                    }
                    if (warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(trendsType)) {
                        Double value = warningHighThresholdRecord.getValueInDefaultUnit(trendsType);
                        annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.YELLOW);
                        // The warning-high value fills the lower slot, so the range covers the
                        // larger of the alarm-high and warning-high values.
                        lower = value;
                    }
                    // For OIL_LEVEL the low alarm and warning lines are drawn as well, but their
                    // values do not feed the range, which still runs from 0.
                    if (seriesType != SeriesType.OIL_LEVEL) {
                        adjustAxisRange(upper, lower, yAxis);
                    } else {
                        if (alarmLowThresholdRecord != null && alarmLowThresholdRecord.isEnabled(trendsType)) {
                            Double value = alarmLowThresholdRecord.getValueInDefaultUnit(trendsType);
                            annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.RED);
                        }
                        if (warningLowThresholdRecord != null && warningLowThresholdRecord.isEnabled(trendsType)) {
                            Double value = warningLowThresholdRecord.getValueInDefaultUnit(trendsType);
                            annotationsManager.addHorizontalLineAnnotation(value, 2f, shinobiChart.getXAxis(), yAxis).getStyle().setBackgroundColor(Color.YELLOW);
                        }
                        adjustAxisRange(upper, lower, yAxis);
                    }
                }
            }
        }
    }

    private MyFragment.SeriesType getIAlert2SeriesTypeForSeriesType(SeriesType seriesType) {
        // Maps the four series an iAlert2 chart can show onto MyFragment's type; any other type
        // returns null.
        if (seriesType == SeriesType.VRMS_X) {
            return MyFragment.SeriesType.VRMS_X;
        } else if (seriesType == SeriesType.VRMS_Y) {
            return MyFragment.SeriesType.VRMS_Y;
        } else if (seriesType == SeriesType.VRMS_Z) {
            return MyFragment.SeriesType.VRMS_Z;
        } else if (seriesType == SeriesType.TEMPERATURE) {
            return MyFragment.SeriesType.TEMPERATURE;
        }
        return null;
    }

    private iAlert3TimestampedRecord.SeriesType getIAlert3SeriesTypeForSeriesType(SeriesType seriesType) {
        // One-to-one name mapping onto the record's own series type; BRMS2_X and BRMS2_Y return
        // null.
        if (seriesType == SeriesType.VRMS_X) {
            return iAlert3TimestampedRecord.SeriesType.VRMS_X;
        } else if (seriesType == SeriesType.VRMS_Y) {
            return iAlert3TimestampedRecord.SeriesType.VRMS_Y;
        } else if (seriesType == SeriesType.VRMS_Z) {
            return iAlert3TimestampedRecord.SeriesType.VRMS_Z;
        } else if (seriesType == SeriesType.TEMPERATURE) {
            return iAlert3TimestampedRecord.SeriesType.TEMPERATURE;
        } else if (seriesType == SeriesType.GRMS_X) {
            return iAlert3TimestampedRecord.SeriesType.GRMS_X;
        } else if (seriesType == SeriesType.GRMS_Y) {
            return iAlert3TimestampedRecord.SeriesType.GRMS_Y;
        } else if (seriesType == SeriesType.GRMS_Z) {
            return iAlert3TimestampedRecord.SeriesType.GRMS_Z;
        } else if (seriesType == SeriesType.FRMS) {
            return iAlert3TimestampedRecord.SeriesType.FRMS;
        } else if (seriesType == SeriesType.BRMS1_X) {
            return iAlert3TimestampedRecord.SeriesType.BRMS1_X;
        } else if (seriesType == SeriesType.BRMS1_Y) {
            return iAlert3TimestampedRecord.SeriesType.BRMS1_Y;
        } else if (seriesType == SeriesType.BRMS1_Z) {
            return iAlert3TimestampedRecord.SeriesType.BRMS1_Z;
        } else if (seriesType == SeriesType.BRMS2_Z) {
            return iAlert3TimestampedRecord.SeriesType.BRMS2_Z;
        } else if (seriesType == SeriesType.OIL_LEVEL) {
            return iAlert3TimestampedRecord.SeriesType.OIL_LEVEL;
        } else if (seriesType == SeriesType.OIL_WATER_CONTENT) {
            return iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT;
        } else if (seriesType == SeriesType.OIL_TEMPERATURE) {
            return iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE;
        } else if (seriesType == SeriesType.OIL_DIELECTRIC) {
            return iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC;
        }
        return null;
    }

    // Sets the default Y range from zero up to the larger of the thresholds and the visible span, with headroom
    private void adjustAxisRange(Double upper, Double lower, Axis yAxis) {
        // Example: upper 0.5 and lower 0.2 give max 0.65. With a visible span of 1.0 the span
        // wins, giving defMax 1.3 and a range of 0 to 1.3. With a span of 0.4, max wins and the
        // range is 0 to 0.65.
        Double max = upper > lower ? upper : lower;
        max = max * 1.3;
        double span = yAxis.getVisibleRange().getSpan();
        // The test is strict, so when max equals the span, the span times 1.3 is used.
        Double defMax = max > span ? max : span * 1.3;
        Double defMin = defMax - 0.1;
        // defMin is negative only when defMax is under 0.1. A small non-zero maximum such as 0.065
        // is stretched to 0.0975, and an all-zero case becomes 0 to 0.1.
        if (defMin < 0) {
            if (defMax != 0)
                defMax = defMax * 1.5;
            else defMax = 0.1;
        }
        // The default range always starts at 0, so readings below zero lie outside it until the
        // user pans.
        final NumberRange defaultRange = new NumberRange(0d, defMax);
        yAxis.setDefaultRange(defaultRange);
        // Applies the range at once as well as making it the default the axis returns to.
        yAxis.requestCurrentDisplayedRange(defaultRange.getMinimum(), defaultRange.getMaximum());
    }

    private void redrawChart() {
        // Called after each series and its annotations are added, so the new axes and lines appear
        // together.
        shinobiChart.redrawChart();
    }


}
