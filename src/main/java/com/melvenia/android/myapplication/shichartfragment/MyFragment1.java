/*
 * Shows a device's trend history on a chart inside a Fragment, for one of two sensor kinds chosen
 * from the active peripheral. For iAlert2 devices, a background HandlerThread loads trend and
 * report records and has TrendsChartHelper compute hourly lines, weekly bands and their average
 * lines; a main-thread step then attaches the series for the current mode (VRMS or KURTOSIS). For
 * pressure sensors, two line series are built and attached synchronously. Later calls toggle
 * series visibility, switch between hourly and weekly views, draw threshold annotations when one
 * series is visible, export the shown data as CSV and request a bitmap snapshot for report
 * screens. chartLock orders the background build against reset().
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment.ChartMode;
import com.melvenia.android.myapplication.shichartfragment.MyFragment.PressureSeriesType;
import com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType;
import com.melvenia.android.myapplication.shichartfragment.MyFragment.imageManip;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThreshold;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.pdfactivities.ReportActivity;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.BandSeries;
import com.rentavan.charts.BandSeriesStyle;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Receives chart snapshots through OnSnapshotDoneListener and trend-sync results through the sync
 * manager delegate, which is registered from onCreateView and onStart and cleared in onStop.
 */
public class MyFragment1 extends Fragment implements ShinobiChart.OnSnapshotDoneListener, AwsSyncManager.ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate {
    /**
     * Taken from chartView in initialize or resetChart. reset() sets it to null under chartLock,
     * which makes createSeriesConcurrently and its posted main-thread step return without touching
     * the chart.
     */
    public ShinobiChart shinobiChart;
    private ChartView chartView;
    protected boolean isiAlertV3;
    /**
     * Both are read from the active peripheral in setPeripheralType; the packet is passed to every
     * DB query and UnitsManager so values are scaled for that device.
     */
    protected LEPacket packet;
    protected ITTPeripheral peripheral;
    protected ITTPeripheral.SensorType sensorType;
    protected String mydevice;
    protected ThreadPoolExecutor executor;
    /**
     * Static, so it is shared by every instance; it is assigned again in each initialize call.
     */
    protected static DBHelper helper;
    private Activity myActivity;
    /**
     * Read from the "repmode" argument only for iAlert2 devices and handed back unchanged with
     * each snapshot in onSnapshotDone.
     */
    private int reportmode;
    /**
     * Holds the weekly average line series. numberOfVisibleSeries and getVisibleSeries skip any
     * series found here, so an average line never counts as a visible series on its own.
     */
    private HashMap<SeriesType, CartesianSeries> mReportLineSeries = new HashMap<>();
    /**
     * Record caches that are loaded on first use and reused by every adapter built afterwards;
     * reset() clears them so the next build reads the database again.
     */
    private List<TrendRecord> trendsList;
    private List<ReportRecord> reportRecordsList;
    private List<PressureTrendRecord> pressureTrendsList;
    /**
     * The "Computed" flags record that series exist and let setChartMode rebuild the chart for
     * either mode. The "SetToChart" flags record that the series of a mode are attached, and they
     * gate the visibility toggles and weekly/hourly switches.
     */
    private boolean vibrationSeriesComputed = false;
    private boolean vibrationSeriesSetToChart = false;
    private boolean kurtosisSeriesComputed = false;
    private boolean kurtosisSeriesSetToChart = false;
    // This is a condition for knowing if hourly or weekly has to be shown.
    private Boolean showsWeekly = false;
    /**
     * Background looper for the trends build and the sync callback. Work posted to seriesHandler
     * runs one item at a time in posting order.
     */
    protected HandlerThread seriesThread;
    protected Handler seriesHandler;
    protected Handler mainHandler;
    public ChartMode chartMode = ChartMode.VRMS;
    protected ThresholdHighRecord thresoldHighRecord;
    protected ThresholdLowRecord thresoldLowRecord;
    private imageManip mListener;
    /**
     * All trend series keyed by type: hourly lines, weekly bands and weekly average lines. The
     * main-thread step of createSeriesConcurrently replaces it with the helper's map.
     */
    Map<MyFragment.SeriesType, CartesianSeries> mapseries = new HashMap<>();
    /**
     * Here we keep track of which trend records are currently visible according to the current
     * showsWeekly and chartMode conditions
     */
    private List<SeriesType> visibleTypes = new ArrayList<SeriesType>();
    /**
     * mapLock guards map writes in executeTasks, trendsLock guards the lazy load of trendsList,
     * and chartLock guards the whole background build against reset().
     */
    private final Object mapLock = new Object();
    private final Object trendsLock = new Object();
    private final Object chartLock = new Object();
    /**
     * Created for each build in createSeriesConcurrently; reset() closes its thread pool when it
     * exists.
     */
    private TrendsChartHelper trendsChartHelper;
    /**
     * Pressure and temperature line series for pressure sensors, filled by buildShinobiChart.
     */
    Map<MyFragment.PressureSeriesType, CartesianSeries> mapseriesPressure = new HashMap<>();

    public MyFragment1() {
        // Required empty public constructor
    }



    /**
     * Only "deviceName" is stored, so a fragment made here has no "repmode" argument, and
     * Bundle.getInt then returns 0 for it.
     */
    public static MyFragment1 newInstance(String param1) {
        MyFragment1 fragment = new MyFragment1();
        Bundle args = new Bundle();
        args.putString("deviceName", param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.myActivity = activity;
        if (activity instanceof ReportActivity) {
            mListener = (imageManip) activity;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because initialize and buildShinobiChart branch on
        // sensorType and read mydevice and packet, all of which are set here.
        setPeripheralType();
    }

    public MyFragment.onChartInitializedHandler mOnChartInitializedHandler;


    /**
     * The handler is told which series type the chart starts with once the series are attached:
     * VRMS_X or KURTOSIS_X for iAlert2 devices, PRESSURE for pressure sensors.
     */
    public void setmOnChartInitializedHandler(MyFragment.onChartInitializedHandler mOnChartInitializedHandler) {
        this.mOnChartInitializedHandler = mOnChartInitializedHandler;
    }


    public MyFragment.onChartModeChangedHandler mOnChartModeChangedHandler;

    public void setmOnChartModeChangedHandler(MyFragment.onChartModeChangedHandler mOnChartModeChangedHandler) {
        this.mOnChartModeChangedHandler = mOnChartModeChangedHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ialert2_pressure_trends_screen, container, false);
        // chartView has to be assigned before initialize, which takes the chart object from it.
        chartView = (ChartView) rootView.findViewById(R.id.trend_graph_layout_screen);
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);
        myActivity = getActivity();
        initialize();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (chartView != null) {
            // Forwards the lifecycle call so the chart view can resume its own drawing.
            chartView.onResume();
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // Registered again on every start and removed on stop, so sync results only arrive while
        // the fragment is started.
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (chartView != null) {
            // Detaches the chart object from its container when the fragment's view is torn down.
            chartView.removeView((View) shinobiChart);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chartView != null) {
            chartView.onDestroy();
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a snapshot that finishes after detach is dropped in
        // onSnapshotDone.
        mListener = null;
    }
    /**
     * Drops the chart, the series, the record caches and the worker threads while holding
     * chartLock. The next build therefore starts from the database, and any build still running
     * sees a null chart and stops.
     */
    public void reset() {
        synchronized (chartLock) {
            shinobiChart = null;
            mReportLineSeries.clear();
            trendsList = null;
            reportRecordsList = null;
            mapseries.clear();
            pressureTrendsList = null;
            mapseriesPressure.clear();
            // Stops the series thread and clears both handlers, so queued build or sync work never
            // runs after a reset.
            closeThreadPool();
            if (trendsChartHelper != null) trendsChartHelper.closeThreadPoolForTrendsChart();
            vibrationSeriesSetToChart = false;
            kurtosisSeriesSetToChart = false;
            myActivity = null;
        }
    }

    private void setPeripheralType() {
        final Bundle arguments = this.getArguments();
        // Requires fragment arguments, as newInstance supplies. A null "deviceName" falls back to
        // the peripheral's item title.
        mydevice = arguments.getString("deviceName");
        peripheral = ScanScreenHelper.getActivePeripheral();
        packet = peripheral.getPacket();
        if (mydevice == null) {
            mydevice = peripheral.getItemTitle();
        }
        sensorType = peripheral.getSensorType();
        // Sensor types are compared by enum ordinal. Only iAlert2 reads the report mode and the V3
        // flag; the V3 flag later selects the time-axis date format.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            reportmode = getArguments().getInt("repmode");
            isiAlertV3 = ScanScreenHelper.isiAlertV3(mydevice);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {

        }
    }

    protected void initialize() {
        helper = DBHelper.getInstance();

        // Background priority keeps record loading and series computation from competing with UI
        // work.
        seriesThread = new HandlerThread("TrendsSeriesThread", Process.THREAD_PRIORITY_BACKGROUND);
        seriesThread.start();
        Looper looper = seriesThread.getLooper();
        seriesHandler = new Handler(looper);
        // mainHandler posts chart changes back to the UI thread, because the chart is only changed
        // from there.
        mainHandler = new Handler(Looper.getMainLooper());
        shinobiChart = chartView.getShinobiChart();
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            // Only iAlert2 charts deliver snapshots and use the high/low threshold records.
            // showAnnotationIfNeeded reads these cached records, so they must be loaded before any
            // toggle.
            shinobiChart.setOnSnapshotDoneListener(this);
            thresoldHighRecord = helper.getThresolHigh(mydevice, packet);
            thresoldLowRecord = helper.getThresoldLow(mydevice, packet);
        }

        // Runs last because the iAlert2 path posts to seriesHandler, which must already exist.
        buildShinobiChart();
    }


    protected void closeThreadPool() {
        if (seriesHandler != null) {
            // Pending callbacks are removed before the looper is quit, and the main handler is
            // cleared as well, so no posted chart step runs after shutdown.
            seriesHandler.removeCallbacksAndMessages(null);
        }
        if (seriesThread != null) {
            seriesThread.quit();
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The bitmap arrives later through onSnapshotDone.
     */
    public void makerequest() {
        shinobiChart.requestSnapshot();
    }

    @Override
    public void onSnapshotDone(final Bitmap bitmap) {
        // Copies the listener and activity into locals so that a detach between the check and the
        // posted runnable cannot null them underneath it.
        final imageManip listener = mListener;
        final Activity activity = getActivity();
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.imageDone(MyFragment1.this, bitmap,reportmode);
                }
            });
        }
    }

    // Static chart settings: colors and titles for each series type.
    private static List<SeriesType> vrmsModeTypes = new ArrayList<SeriesType>();
    /**
     * Lists the twelve series types that belong to each mode; the mode-change methods walk one of
     * these lists to reset visibility.
     */
    private static List<SeriesType> kurtosisModeTypes = new ArrayList<SeriesType>();
    /**
     * Colors are resolved once at class load from App.context, so the application context must
     * exist before this class is first used.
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
     * The line color for each type. The weekly band types map to the area colors, so bands fill
     * with the area shade while their average lines use the full line color.
     */
    protected static Map<SeriesType, Integer> colorMap;
    /**
     * Only hourly and average types have an entry. createLineSeriesStyle unboxes a lookup from
     * both maps, so it must not be called with a band type.
     */
    protected static Map<SeriesType, Integer> areaColorMap;
    protected static AxisStyle defaultStyle;
    /**
     * Only hourly types have titles; the hourly CSV header takes its temperature title from here.
     */
    protected static Map<SeriesType, String> titlesMap;
    protected static Map<PressureSeriesType, Integer> colorMapPressure;
    protected static Map<PressureSeriesType, Integer> areaColorMapPressure;
    protected static Map<PressureSeriesType, String> titlesMapPressure;
    protected static Typeface axisTypefaceStyle;

    static {
        // Defines default color chart for each Series type.
        colorMap = new HashMap<>();
        colorMap.put(SeriesType.TEMPERATURE, gray_color);
        colorMap.put(SeriesType.VRMS_X, red_color);
        colorMap.put(SeriesType.VRMS_Y, green_color);
        colorMap.put(SeriesType.VRMS_Z, blue_color);
        colorMap.put(SeriesType.KURTOSIS_X, red_color);
        colorMap.put(SeriesType.KURTOSIS_Y, green_color);
        colorMap.put(SeriesType.KURTOSIS_Z, blue_color);
        // Band entries use area colors because createBandseriesStyle takes only colorMap and fills
        // with that color.
        colorMap.put(SeriesType.REPORT_TEMPERATURE, gray_area_color);
        colorMap.put(SeriesType.REPORT_VRMS_X, red_area_color);
        colorMap.put(SeriesType.REPORT_VRMS_Y, green_area_color);
        colorMap.put(SeriesType.REPORT_VRMS_Z, blue_area_color);
        colorMap.put(SeriesType.REPORT_KURTOSIS_X, red_area_color);
        colorMap.put(SeriesType.REPORT_KURTOSIS_Y, green_area_color);
        colorMap.put(SeriesType.REPORT_KURTOSIS_Z, blue_area_color);
        colorMap.put(SeriesType.REPORT_TEMPERATURE_AVG, gray_color);
        colorMap.put(SeriesType.REPORT_VRMS_X_AVG, red_color);
        colorMap.put(SeriesType.REPORT_VRMS_Y_AVG, green_color);
        colorMap.put(SeriesType.REPORT_VRMS_Z_AVG, blue_color);
        colorMap.put(SeriesType.REPORT_KURTOSIS_X_AVG, red_color);
        colorMap.put(SeriesType.REPORT_KURTOSIS_Y_AVG, green_color);
        colorMap.put(SeriesType.REPORT_KURTOSIS_Z_AVG, blue_color);
        // Defines default area color for each Series type
        areaColorMap = new HashMap<>();
        areaColorMap.put(SeriesType.TEMPERATURE, gray_area_color);
        areaColorMap.put(SeriesType.VRMS_X, red_area_color);
        areaColorMap.put(SeriesType.VRMS_Y, green_area_color);
        areaColorMap.put(SeriesType.VRMS_Z, blue_area_color);
        areaColorMap.put(SeriesType.KURTOSIS_X, red_area_color);
        areaColorMap.put(SeriesType.KURTOSIS_Y, green_area_color);
        areaColorMap.put(SeriesType.KURTOSIS_Z, blue_area_color);
        areaColorMap.put(SeriesType.REPORT_TEMPERATURE_AVG, gray_area_color);
        areaColorMap.put(SeriesType.REPORT_VRMS_X_AVG, red_area_color);
        areaColorMap.put(SeriesType.REPORT_VRMS_Y_AVG, green_area_color);
        areaColorMap.put(SeriesType.REPORT_VRMS_Z_AVG, blue_area_color);
        areaColorMap.put(SeriesType.REPORT_KURTOSIS_X_AVG, red_area_color);
        areaColorMap.put(SeriesType.REPORT_KURTOSIS_Y_AVG, green_area_color);
        areaColorMap.put(SeriesType.REPORT_KURTOSIS_Z_AVG, blue_area_color);
        // Defines default Titles for each category.
        titlesMap = new HashMap<>();
        titlesMap.put(SeriesType.TEMPERATURE, App.context.getString(R.string.chart_title_tempereture));
        titlesMap.put(SeriesType.VRMS_X, App.context.getString(R.string.chart_title_x));
        titlesMap.put(SeriesType.VRMS_Y, App.context.getString(R.string.chart_title_y));
        titlesMap.put(SeriesType.VRMS_Z, App.context.getString(R.string.chart_title_z));
        titlesMap.put(SeriesType.KURTOSIS_X, App.context.getString(R.string.chart_title_kurtosis_x));
        titlesMap.put(SeriesType.KURTOSIS_Y, App.context.getString(R.string.chart_title_kurtosis_y));
        titlesMap.put(SeriesType.KURTOSIS_Z, App.context.getString(R.string.chart_title_kurtosis_z));

        //color map for pressure sensor charts
        colorMapPressure = new HashMap<>();
        // Pressure charts reuse the red and gray pairs: pressure in red, temperature in gray.
        colorMapPressure.put(PressureSeriesType.TEMPERATURE, gray_color);
        colorMapPressure.put(PressureSeriesType.PRESSURE, red_color);

        areaColorMapPressure = new HashMap<>();
        areaColorMapPressure.put(PressureSeriesType.TEMPERATURE, gray_area_color);
        areaColorMapPressure.put(PressureSeriesType.PRESSURE, red_area_color);

        titlesMapPressure = new HashMap<>();
        titlesMapPressure.put(PressureSeriesType.TEMPERATURE, App.context.getString(R.string.chart_title_tempereture));
        titlesMapPressure.put(PressureSeriesType.PRESSURE, App.context.getString(R.string.pressure_type_label));

        // The axis typeface is loaded once from the app assets and shared by every axis style.
        axisTypefaceStyle = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");

        // Temperature and its weekly band and average are in both lists, since the temperature
        // series is shown in either mode.
        vrmsModeTypes.add(SeriesType.VRMS_X);
        vrmsModeTypes.add(SeriesType.VRMS_Y);
        vrmsModeTypes.add(SeriesType.VRMS_Z);
        vrmsModeTypes.add(SeriesType.TEMPERATURE);
        vrmsModeTypes.add(SeriesType.REPORT_VRMS_X);
        vrmsModeTypes.add(SeriesType.REPORT_VRMS_Y);
        vrmsModeTypes.add(SeriesType.REPORT_VRMS_Z);
        vrmsModeTypes.add(SeriesType.REPORT_TEMPERATURE);
        vrmsModeTypes.add(SeriesType.REPORT_VRMS_X_AVG);
        vrmsModeTypes.add(SeriesType.REPORT_VRMS_Y_AVG);
        vrmsModeTypes.add(SeriesType.REPORT_VRMS_Z_AVG);
        vrmsModeTypes.add(SeriesType.REPORT_TEMPERATURE_AVG);
        kurtosisModeTypes.add(SeriesType.KURTOSIS_X);
        kurtosisModeTypes.add(SeriesType.KURTOSIS_Y);
        kurtosisModeTypes.add(SeriesType.KURTOSIS_Z);
        kurtosisModeTypes.add(SeriesType.TEMPERATURE);
        kurtosisModeTypes.add(SeriesType.REPORT_KURTOSIS_X);
        kurtosisModeTypes.add(SeriesType.REPORT_KURTOSIS_Y);
        kurtosisModeTypes.add(SeriesType.REPORT_KURTOSIS_Z);
        kurtosisModeTypes.add(SeriesType.REPORT_TEMPERATURE);
        kurtosisModeTypes.add(SeriesType.REPORT_KURTOSIS_X_AVG);
        kurtosisModeTypes.add(SeriesType.REPORT_KURTOSIS_Y_AVG);
        kurtosisModeTypes.add(SeriesType.REPORT_KURTOSIS_Z_AVG);
        kurtosisModeTypes.add(SeriesType.REPORT_TEMPERATURE_AVG);

    }
    /**
     * Builds a new style on each call, so a caller's later change (vertical title, no gridlines,
     * zero margin) affects only its own axis.
     */
    protected static AxisStyle createDefaultStyle() {
        AxisStyle style = new AxisStyle();
        style.getGridlineStyle().setGridlinesShown(true);

        style.getTickStyle().setLabelTypeface(axisTypefaceStyle);
        style.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        style.getTitleStyle().setPosition(Title.Position.CENTER);
        style.getTickStyle().setMajorTicksShown(false);
        style.getTickStyle().setMinorTicksShown(false);
        style.getTickStyle().setTickGap(1);
        style.setLineWidth(0.f);
        style.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        style.getTickStyle().setLineColor(Color.GRAY);
        style.getTickStyle().setLabelTextSize(8);
        style.getTitleStyle().setTypeface(axisTypefaceStyle);
        style.getTitleStyle().setTextSize(8);
        style.getTitleStyle().setMargin(2);
        style.getTitleStyle().setPadding(0);
        return style;
    }

    // Builds the chart for the active sensor type.
    protected void buildShinobiChart() {
        // Clears any existing axes and series first, so a second build does not stack axes or
        // series on the chart.
        resetChart();
        ChartStyle chartStyle = shinobiChart.getStyle();
        chartStyle.setBackgroundColor(Color.WHITE);
        chartStyle.setCanvasBackgroundColor(ContextCompat.getColor(App.context, R.color.chart_bg));
        chartStyle.setPlotAreaBackgroundColor(Color.WHITE);

        // iAlert2 series are built off the UI thread and attached later by
        // createSeriesConcurrently, while pressure series are built and attached here on the
        // calling thread.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            Runnable mRunnableForTrendsChart = new Runnable() {
                @Override
                public void run() {
                    createSeriesConcurrently();

                }
            };
            seriesHandler.post(mRunnableForTrendsChart);
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            // Axes must exist before the series are added. createPressureAxes adds the temperature
            // axis second, so it is index 1 in getAllYAxes.
            createPressureAxes(shinobiChart);
            mapseriesPressure = createPressureSeries();
            shinobiChart.addSeries(mapseriesPressure.get(PressureSeriesType.PRESSURE));
            shinobiChart.addSeries(mapseriesPressure.get(PressureSeriesType.TEMPERATURE), shinobiChart.getXAxis(), (Axis) shinobiChart.getAllYAxes().get(1));
            // Runs after both series are added, because the proposed ranges start from each axis's
            // data range.
            adjustPressureAxisRanges();
            showPressureAnnotationIfNeeded();
            if (mOnChartInitializedHandler != null) {
                mOnChartInitializedHandler.onChartInitialized(PressureSeriesType.PRESSURE);
                Log.d("Threads.Debug", "did: onChartInitialized");
            }
        }

    }



    private void resetChart() {
        // Fetches the chart again when reset() has cleared the field.
        if(shinobiChart == null){
            shinobiChart = chartView.getShinobiChart();
        }
        // Without a primary Y axis nothing has been built yet, so there is nothing to remove.
        if(shinobiChart == null||shinobiChart.getYAxis() == null){
            return;
        }
        Axis xAxis = shinobiChart.getXAxis();
        List<? extends Axis> yAxes = shinobiChart.getAllYAxes();
        // Removes the X axis, the primary Y axis and, when present, the temperature axis at index
        // 1.
        shinobiChart.removeXAxis(xAxis);
        shinobiChart.removeYAxis(yAxes.get(0));
        if (yAxes.size() > 1) {
            shinobiChart.removeYAxis(yAxes.get(1));
        }

        // Iterates over a copy because removeSeries changes the chart's own series list.
        ArrayList<Series> series = new ArrayList<Series>(shinobiChart.getSeries());
        for (Series s : series) {
            shinobiChart.removeSeries(s);
        }
    }

    /**
     * Loads the trend and report records and lets TrendsChartHelper compute all the series
     * off the UI thread; the computed series are then added to the chart on the main thread.
     */
    public void createSeriesConcurrently() {
        // Holding chartLock keeps reset() from clearing state in the middle of loading and
        // computing; a chart already cleared by reset() ends the build here.
        synchronized (chartLock) {
            if (shinobiChart == null) return;
            Log.d("Threads.Debug", "will: createTrendSeries.FOR Sublists: ");
            // Records are read only when the caches are empty, so a rebuild after a mode change
            // reuses them.
            if (trendsList == null) {
                trendsList = helper.getAllTrends(mydevice, packet);
            }
            if (reportRecordsList == null) {
                reportRecordsList = helper.getAllReports(mydevice);
            }
            trendsChartHelper = new TrendsChartHelper();
            trendsChartHelper.setTrendRecords(trendsList, 500);
            trendsChartHelper.setReportRecords(reportRecordsList, 500);
            UnitsManager unitsManager = new UnitsManager();
            unitsManager.setPacket(packet);
            float temperatureOffset = helper.getTemperatureOffset(mydevice);
            // The temperature offset for this device is read once and handed to the helper
            // together with a UnitsManager bound to the packet.
            trendsChartHelper.computeSeriesConcurrently(unitsManager, temperatureOffset);
        }
        // Attaching series must happen on the main thread, so the second stage is posted there and
        // takes chartLock again.
        Runnable mRunnableForTrendsChart = new Runnable() {
            @Override
            public void run() {
                synchronized (chartLock) {
                    // Checked again because reset() may have run between posting and execution.
                    if (shinobiChart == null) return;
                    mapseries = trendsChartHelper.getSeries();
                    mReportLineSeries = trendsChartHelper.getmReportLineSeries();
                    // With no series computed, the flags stay false and nothing is attached.
                    if (mapseries.isEmpty()) return;

                    // Both setters are called; each one returns at once unless chartMode matches
                    // its mode and its series are not yet attached, so exactly the current mode is
                    // drawn.
                    vibrationSeriesComputed = true;
                    setVibrationSeriesToChart();

                    kurtosisSeriesComputed = true;
                    setKurtosisSeriesToChart();
                }
            }
        };
        mainHandler.post(mRunnableForTrendsChart);
        Log.d("Threads.Debug", "did: createTrendSeries.FOR Sublists: ");
    }

    /**
     * Before the first build finishes, only the field changes, and the posted main-thread step
     * then uses the new mode. Afterwards the chart is cleared and rebuilt for the new mode.
     */
    public void setChartMode(ChartMode chartMode) {
        this.chartMode = chartMode;
        if (chartMode == ChartMode.VRMS && vibrationSeriesComputed) {
            resetChart();
            setVibrationSeriesToChartAfterChartModeChange();
        }
        if (chartMode == ChartMode.KURTOSIS && kurtosisSeriesComputed) {
            resetChart();
            setKurtosisSeriesToChartAfterChartModeChange();
        }
    }

    /**
     * Tells the mode-change handler first, then resets visibility, then rebuilds axes and attaches
     * the twelve VRMS-mode series.
     */
    protected void setVibrationSeriesToChartAfterChartModeChange() {
        if (mOnChartModeChangedHandler != null) {
            mOnChartModeChangedHandler.onChartModeChanged(SeriesType.VRMS_X);
        }
        // Only the hourly series start visible; band and average series stay hidden.
        for (SeriesType type : vrmsModeTypes) {
            // Hourly lines become visible with no fill. Average lines and all band series are
            // hidden, because the chart starts in the hourly view.
            CartesianSeries series = mapseries.get(type);
            if (series instanceof LineSeries) {
                ((LineSeriesStyle) ((LineSeries) series).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
                if (type != SeriesType.REPORT_VRMS_X_AVG && type != SeriesType.REPORT_VRMS_Y_AVG
                        && type != SeriesType.REPORT_VRMS_Z_AVG && type != SeriesType.REPORT_TEMPERATURE_AVG) {
                    series.setHidden(false);
                } else {
                    series.setHidden(true);
                }
            } else {
                series.setHidden(true);
            }
        }
        // Axes are created before series are added, because the temperature series need the
        // secondary axis at index 1.
        createAxes(shinobiChart);
        // Nine series go on the primary axis: three hourly lines, three bands and three average
        // lines.
        shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_X));
        shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_Y));
        shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_Z));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_X));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Y));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Z));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_X_AVG));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Y_AVG));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Z_AVG));
        Axis xAxis = shinobiChart.getXAxis();
        // The three temperature series (hourly line, band, average) are bound to the secondary
        // axis.
        Axis axisForTemperature = (Axis) shinobiChart.getAllYAxes().get(1);
        shinobiChart.addSeries(mapseries.get(SeriesType.TEMPERATURE), xAxis, axisForTemperature);
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE), xAxis, axisForTemperature);
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE_AVG), xAxis, axisForTemperature);
        // Also redraws the chart.
        adjustAxisRange(SeriesType.VRMS_X);
        vibrationSeriesSetToChart = true;
        // When the weekly view was active before the mode change, it is applied again to the new
        // series.
        if (showsWeekly) {
            switchToWeekly();
        }
    }

    /**
     * Same sequence as the VRMS version, using the kurtosis series and KURTOSIS_X for the handler.
     */
    protected void setKurtosisSeriesToChartAfterChartModeChange() {
        if (mOnChartModeChangedHandler != null) {
            mOnChartModeChangedHandler.onChartModeChanged(SeriesType.KURTOSIS_X);
        }
        // Only the hourly series start visible; band and average series stay hidden.
        for (SeriesType type : kurtosisModeTypes) {
            CartesianSeries series = mapseries.get(type);
            if (series instanceof LineSeries) {
                ((LineSeriesStyle) ((LineSeries) series).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
                if (type != SeriesType.REPORT_KURTOSIS_X_AVG && type != SeriesType.REPORT_KURTOSIS_Y_AVG
                        && type != SeriesType.REPORT_KURTOSIS_Z_AVG && type != SeriesType.REPORT_TEMPERATURE_AVG) {
                    series.setHidden(false);
                } else {
                    series.setHidden(true);
                }
            } else {
                series.setHidden(true);
            }
        }
        createAxes(shinobiChart);
        shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_X));
        shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_Y));
        shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_Z));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_X));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Y));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Z));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_X_AVG));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Y_AVG));
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Z_AVG));
        Axis xAxis = shinobiChart.getXAxis();
        Axis axisForTemperature = (Axis) shinobiChart.getAllYAxes().get(1);
        shinobiChart.addSeries(mapseries.get(SeriesType.TEMPERATURE), xAxis, axisForTemperature);
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE), xAxis, axisForTemperature);
        shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE_AVG), xAxis, axisForTemperature);
        // The primary axis is ranged with the VRMS_X threshold values in this mode as well.
        adjustAxisRange(SeriesType.VRMS_X);
        kurtosisSeriesSetToChart = true;
        if (showsWeekly) {
            switchToWeekly();
        }
    }


    /**
     * Runs every task through the executor and stores each result under its task's type. invokeAll
     * returns futures in task order, so index i pairs each future with its task.
     */
    protected void executeTasks(HashMap<SeriesType, CartesianSeries> map, List<Callable<CartesianSeries>> tasks) {
        List<Future<CartesianSeries>> list;
        try {
            // If the whole batch cannot be submitted, the same batch is run again by a recursive
            // call.
            list = executor.invokeAll(tasks);
        } catch (Throwable e) {
            e.printStackTrace();
            executeTasks(map, tasks);
            return;
        }

        List<Callable<CartesianSeries>> tasksToRetry = new ArrayList<>();
        int length = tasks.size();
        for (int i = 0; i < length; i++) {
            // Every task passed in must be a MyCallable, since the type is read from it.
            MyCallable task = (MyCallable) tasks.get(i);
            try {
                SeriesType type = task.getType();
                // get() rethrows a task failure, which moves that task into the retry list.
                CartesianSeries series = list.get(i).get();
                synchronized (mapLock) {
                    map.put(type, series);
                }
                assignSeriesToType(type, series);
            } catch (Exception e) {
                e.printStackTrace();
                tasksToRetry.add(task);
            }
        }
        // Failed tasks are run again by a recursive call until none remain.
        if (!tasksToRetry.isEmpty()) {
            executeTasks(map, tasksToRetry);
        }
    }
    /**
     * Records only the average line types in mReportLineSeries; hourly and band types are kept in
     * the main map alone.
     */
    protected void assignSeriesToType(SeriesType type, CartesianSeries series) {
        if (type == SeriesType.VRMS_X || type == SeriesType.VRMS_Y || type == SeriesType.VRMS_Z || type == SeriesType.TEMPERATURE ||
                type == SeriesType.KURTOSIS_X || type == SeriesType.KURTOSIS_Y || type == SeriesType.KURTOSIS_Z ||
                type == SeriesType.REPORT_VRMS_X || type == SeriesType.REPORT_VRMS_Y || type == SeriesType.REPORT_VRMS_Z || type == SeriesType.REPORT_TEMPERATURE ||
                type == SeriesType.REPORT_KURTOSIS_X || type == SeriesType.REPORT_KURTOSIS_Y || type == SeriesType.REPORT_KURTOSIS_Z) {
        } else {
            mReportLineSeries.put(type, series);
        }
    }
    protected void setVibrationSeriesToChart() {
        // Only acts in VRMS mode and only once per attach; setChartMode clears the chart and uses
        // the AfterChartModeChange method to attach again.
        if (chartMode == ChartMode.VRMS && !vibrationSeriesSetToChart ) {
            Log.d("Threads.Debug", "will: setVibrationSeriesToChart.addSeries");
            // New axes are created on each attach, because resetChart removes them.
            createAxes(shinobiChart);
            shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_X));
            shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_Y));
            shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_Z));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_X));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Y));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Z));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_X_AVG));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Y_AVG));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_VRMS_Z_AVG));
            Axis xAxis = shinobiChart.getXAxis();
            List<? extends Axis> yAxes = shinobiChart.getAllYAxes();
            // The temperature axis is the second Y axis that createAxes added.
            Axis axisForTemperature = yAxes.get(1);
            shinobiChart.addSeries(mapseries.get(SeriesType.TEMPERATURE), xAxis, axisForTemperature);
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE), xAxis, axisForTemperature);
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE_AVG), xAxis, axisForTemperature);
            Log.d("Threads.Debug", "did: setVibrationSeriesToChart.addSeries");
            // Ranges the primary axis from the VRMS_X thresholds and redraws.
            adjustAxisRange(SeriesType.VRMS_X);
            vibrationSeriesSetToChart = true;
            if (showsWeekly) {
                switchToWeekly();
            }
            // The initialized handler fires only from this first attach, not from mode changes.
            if (mOnChartInitializedHandler != null) {
                mOnChartInitializedHandler.onChartInitialized(SeriesType.VRMS_X);
                Log.d("Threads.Debug", "did: onChartInitialized");
            }
        }
    }


    /**
     * Kurtosis counterpart of setVibrationSeriesToChart; it also ranges the primary axis with the
     * VRMS_X thresholds.
     */
    protected void setKurtosisSeriesToChart() {
        if (chartMode == ChartMode.KURTOSIS && !kurtosisSeriesSetToChart) {
            createAxes(shinobiChart);
            shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_X));
            shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_Y));
            shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_Z));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_X));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Y));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Z));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_X_AVG));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Y_AVG));
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_KURTOSIS_Z_AVG));
            Axis xAxis = shinobiChart.getXAxis();
            List<? extends Axis> yAxes = shinobiChart.getAllYAxes();
            Axis axisForTemperature = yAxes.get(1);
            shinobiChart.addSeries(mapseries.get(SeriesType.TEMPERATURE), xAxis, axisForTemperature);
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE), xAxis, axisForTemperature);
            shinobiChart.addSeries(mapseries.get(SeriesType.REPORT_TEMPERATURE_AVG), xAxis, axisForTemperature);
            adjustAxisRange(SeriesType.VRMS_X);
            kurtosisSeriesSetToChart = true;
            if (showsWeekly) {
                switchToWeekly();
            }
            if (mOnChartInitializedHandler != null) {
                mOnChartInitializedHandler.onChartInitialized(SeriesType.KURTOSIS_X);
            }
        }
    }

    // Here we keep track of which trend records are currently visible according to the current
    // showsWeekly and chartMode conditions
    private void resetVisibleTypes() {
        visibleTypes.clear();
        // Hourly view lists the three axis lines of the current mode plus temperature. Weekly view
        // lists the matching band types plus the temperature band.
        if (!showsWeekly) {
            if (chartMode == ChartMode.VRMS) {
                visibleTypes.add(SeriesType.VRMS_X);
                visibleTypes.add(SeriesType.VRMS_Y);
                visibleTypes.add(SeriesType.VRMS_Z);
            } else {
                visibleTypes.add(SeriesType.KURTOSIS_X);
                visibleTypes.add(SeriesType.KURTOSIS_Y);
                visibleTypes.add(SeriesType.KURTOSIS_Z);
            }
            visibleTypes.add(SeriesType.TEMPERATURE);
        } else {
            if (chartMode == ChartMode.VRMS) {
                visibleTypes.add(SeriesType.REPORT_VRMS_X);
                visibleTypes.add(SeriesType.REPORT_VRMS_Y);
                visibleTypes.add(SeriesType.REPORT_VRMS_Z);
            } else {
                visibleTypes.add(SeriesType.REPORT_KURTOSIS_X);
                visibleTypes.add(SeriesType.REPORT_KURTOSIS_Y);
                visibleTypes.add(SeriesType.REPORT_KURTOSIS_Z);
            }
            visibleTypes.add(SeriesType.REPORT_TEMPERATURE);
        }
    }
    /**
     * Builds both pressure-sensor series from the cached pressure records.
     */
    public HashMap<PressureSeriesType, CartesianSeries> createPressureSeries() {
        HashMap<PressureSeriesType, CartesianSeries> seriesMap = new HashMap<>();
        seriesMap.put(PressureSeriesType.PRESSURE, createPressureLineSeries(PressureSeriesType.PRESSURE));
        seriesMap.put(PressureSeriesType.TEMPERATURE, createPressureLineSeries(PressureSeriesType.TEMPERATURE));

        return seriesMap;
    }

    @Override
    public void syncManagerDidCompleteTrendsSyncStatusForPeripheral(final String peripheralName, String peripheralId, final boolean retrievedNewData) {

        if (peripheralName.equals(mydevice)) {
            Runnable mRunnableForTrendsChart = new Runnable() {
                @Override
                public void run() {
                    Runnable mRunnableForTrend = new Runnable() {
                        @Override
                        public void run() {
                            if (retrievedNewData) {
                                ((AfterDrawerActivity) myActivity).chart = true;
                                ((AfterDrawerActivity) myActivity).displayChartFragment(null);
                            }
                        }
                    };
                    mainHandler.post(mRunnableForTrend);
                }
            };
            // Posted to the series thread first, so any queued build work runs before the UI step
            // that reloads the chart.
            seriesHandler.post(mRunnableForTrendsChart);
        }
    }

    /**
     * Builds one series for a given type when it is run on the executor; executeTasks reads the
     * type back to store the result.
     */
    private class MyCallable implements Callable<CartesianSeries> {
        private SeriesType type;

        private MyCallable(SeriesType type) {
            this.type = type;
        }

        @Override
        public CartesianSeries call() throws Exception {
            // Hourly types become line series, weekly band types become band series, and every
            // other type (the averages) becomes a hidden report line series.
            if (type == SeriesType.VRMS_X || type == SeriesType.VRMS_Y || type == SeriesType.VRMS_Z || type == SeriesType.TEMPERATURE ||
                    type == SeriesType.KURTOSIS_X || type == SeriesType.KURTOSIS_Y || type == SeriesType.KURTOSIS_Z) {
                return createLineSeries(type);
            } else if (type == SeriesType.REPORT_VRMS_X || type == SeriesType.REPORT_VRMS_Y || type == SeriesType.REPORT_VRMS_Z || type == SeriesType.REPORT_TEMPERATURE ||
                    type == SeriesType.REPORT_KURTOSIS_X || type == SeriesType.REPORT_KURTOSIS_Y || type == SeriesType.REPORT_KURTOSIS_Z) {
                return createBandSeries(type);
            } else {
                return createReportLineSeries(type);
            }
        }

        public SeriesType getType() {
            return type;
        }
    }

    /**
     * Hourly line series with crosshair enabled, filled from the trend records.
     */
    private LineSeries createLineSeries(SeriesType type) {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(type));
        lineSeries.setCrosshairEnabled(true);
        SimpleDataAdapter dataAdapter = createAdapter(type);
        lineSeries.setDataAdapter(dataAdapter);
        return lineSeries;
    }
    /**
     * Same as createLineSeries but with pressure styles and data.
     */
    private LineSeries createPressureLineSeries(PressureSeriesType type) {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createPressureLineSeriesStyle(type));
        lineSeries.setCrosshairEnabled(true);
        SimpleDataAdapter dataAdapter = createPressureAdapter(type);
        lineSeries.setDataAdapter(dataAdapter);
        return lineSeries;
    }

    private BandSeries createBandSeries(SeriesType type) {
        // Returns null for any type declared before REPORT_VRMS_X in SeriesType.
        if (type.ordinal() < SeriesType.REPORT_VRMS_X.ordinal()) {
            return null;
        }
        BandSeries bandSeries = new BandSeries();
        bandSeries.setStyle(createBandseriesStyle(type));
        bandSeries.setCrosshairEnabled(true);
        DataAdapter dataAdapter = createBandAdapter(type);
        bandSeries.setDataAdapter(dataAdapter);
        // Bands start hidden; switchToWeekly reveals them.
        bandSeries.setHidden(true);
        return bandSeries;
    }

    private CartesianSeries createReportLineSeries(SeriesType type) {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(type));
        lineSeries.setCrosshairEnabled(true);
        DataAdapter dataAdapter = createReportLineAdapter(type);
        lineSeries.setDataAdapter(dataAdapter);
        // Average lines start hidden and are shown together with their band.
        lineSeries.setHidden(true);
        return lineSeries;
    }

    /**
     * The type must be a key of both colorMap and areaColorMap, otherwise unboxing the null lookup
     * throws a NullPointerException.
     */
    private LineSeriesStyle createLineSeriesStyle(SeriesType type) {
        LineSeriesStyle style = new LineSeriesStyle();
        int color = getColorMap().get(type);
        int areaColor = getAreaColorMap().get(type);
        style.setLineColor(color);
        style.setAreaColor(areaColor);
        style.setAreaLineColor(color);
        style.setAreaColorBelowBaseline(areaColor);
        // No fill by default; the toggle methods switch to FLAT when a single series is visible.
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1);
        style.setAreaLineWidth(1);
        return style;
    }

    private LineSeriesStyle createPressureLineSeriesStyle(PressureSeriesType type) {
        LineSeriesStyle style = new LineSeriesStyle();

        style.setLineColor(getColorMapPressure().get(type));
        style.setAreaColor(getAreaColorMapPressure().get(type));
        style.setAreaLineColor(getColorMapPressure().get(type));
        style.setAreaColorBelowBaseline(getAreaColorMapPressure().get(type));
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1);
        style.setAreaLineWidth(1);

        return style;
    }

    /**
     * Same color for normal and inverted areas and for the high and low edges; with line width 0
     * only the filled band shows.
     */
    private BandSeriesStyle createBandseriesStyle(SeriesType type) {
        BandSeriesStyle style = new BandSeriesStyle();
        int color = getColorMap().get(type);
        style.setAreaColorNormal(color);
        style.setAreaColorInverted(style.getAreaColorNormal());
        style.setFillShown(true);
        style.setLineColorHigh(color);
        style.setLineColorLow(style.getLineColorHigh());
        style.setLineWidth(0f);
        return style;
    }

    protected SimpleDataAdapter<Date, Double> createAdapter(SeriesType type) {
        return createTrendSeries(type);
    }

    /**
     * Loads trendsList under trendsLock, so tasks running at the same time load it only once, then
     * builds from the cached list.
     */
    public SimpleDataAdapter<Date, Double> createTrendSeries(SeriesType type) {
        synchronized (trendsLock) {
            if (trendsList == null) {
                trendsList = helper.getAllTrends(mydevice, packet);
            }
        }
        return createTrendSeries(type, trendsList);
    }

    public SimpleDataAdapter<Date, Double> createTrendSeries(SeriesType type, List<TrendRecord> list) {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<Date, Double>();
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(packet);
        float temperatureOffset = 0;
        // The offset is read only for the temperature series, and only when a device name is
        // known; other types use 0.
        if (type.ordinal() == SeriesType.TEMPERATURE.ordinal()) {
            if (mydevice != null) {
                temperatureOffset = helper.getTemperatureOffset(mydevice);
            }
        }
        Log.d("Threads.Debug", "will: createTrendSeries.FOR: " + type.toString());
        // Adds one point per record at its timestamp; a type not handled by the switch (band or
        // average) yields an empty adapter.
        for (TrendRecord trend : list) {
            if (trend.getVrmsXInIPS() == null) {
                // Records without an IPS value carry raw readings: each is truncated with
                // intValue(), scaled by UnitsManager for its axis, and for velocity then converted
                // to the default unit.
                switch (type) {
                    case VRMS_X:
                        // converting default vrmsx value(dimensionless) to the default velocity values
                        Double defaultVrmsXVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(trend.getVrmsX().intValue())));
                        // point to be added to the dataAdapter
                        DataPoint dataPointVrmsX = new DataPoint(trend.getTimestampDate(), defaultVrmsXVelocity);
                        dataAdapter.add(dataPointVrmsX);
                        break;
                    case VRMS_Y:
                        Double defaultVrmsYVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(trend.getVrmsY().intValue())));
                        DataPoint dataPointVrmsy = new DataPoint(trend.getTimestampDate(), defaultVrmsYVelocity);
                        dataAdapter.add(dataPointVrmsy);
                        break;
                    case VRMS_Z:
                        Double defaultVrmsZVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_ZToIPS(Double.valueOf(trend.getVrmsZ().intValue())));
                        DataPoint dataPointVrmsz = new DataPoint(trend.getTimestampDate(), defaultVrmsZVelocity);
                        dataAdapter.add(dataPointVrmsz);
                        break;
                    case TEMPERATURE:
                        // The offset is added to the truncated reading before conversion; a
                        // reading of 25 with an offset of 1.5 passes 26.5 to
                        // convertToDefaultTemperature.
                        Double defaultTemperatureValue = unitsManager.convertToDefaultTemperature(Double.valueOf(trend.getTemperature().intValue() + temperatureOffset));
                        DataPoint dataPointTemperature = new DataPoint(trend.getTimestampDate(), defaultTemperatureValue);
                        dataAdapter.add(dataPointTemperature);
                        break;
                    case KURTOSIS_X:
                        Double defaultKurtosisXValue = unitsManager.scaleKurtosisXY(Double.valueOf(trend.getKurtosisX().intValue()));
                        DataPoint dataPointkurtosisX = new DataPoint(trend.getTimestampDate(), defaultKurtosisXValue);
                        dataAdapter.add(dataPointkurtosisX);
                        break;
                    case KURTOSIS_Y:
                        Double defaultKurtosisYValue = unitsManager.scaleKurtosisXY(Double.valueOf(trend.getKurtosisY().intValue()));
                        DataPoint dataPointkurtosisY = new DataPoint(trend.getTimestampDate(), defaultKurtosisYValue);
                        dataAdapter.add(dataPointkurtosisY);
                        break;
                    case KURTOSIS_Z:
                        Double defaultKurtosisZValue = unitsManager.scaleKurtosisZ(Double.valueOf(trend.getKurtosisZ().intValue()));
                        DataPoint dataPointkurtosisZ = new DataPoint(trend.getTimestampDate(), defaultKurtosisZValue);
                        dataAdapter.add(dataPointkurtosisZ);
                        break;
                }
            } else {
                // Records that carry IPS values skip the scaling step: velocity is only converted
                // to the default unit, and kurtosis values are used as stored.
                switch (type) {
                    case VRMS_X:
                        Double defaultVrmsXVelocity = unitsManager.convertToDefaultVelocity(trend.getVrmsXInIPS());
                        DataPoint dataPointVrmsX = new DataPoint(trend.getTimestampDate(), defaultVrmsXVelocity);
                        dataAdapter.add(dataPointVrmsX);
                        break;
                    case VRMS_Y:
                        Double defaultVrmsYVelocity = unitsManager.convertToDefaultVelocity(trend.getVrmsYInIPS());
                        DataPoint dataPointVrmsy = new DataPoint(trend.getTimestampDate(), defaultVrmsYVelocity);
                        dataAdapter.add(dataPointVrmsy);
                        break;
                    case VRMS_Z:
                        Double defaultVrmsZVelocity = unitsManager.convertToDefaultVelocity(trend.getVrmsZInIPS());
                        DataPoint dataPointVrmsz = new DataPoint(trend.getTimestampDate(), defaultVrmsZVelocity);
                        dataAdapter.add(dataPointVrmsz);
                        break;
                    case TEMPERATURE:
                        Double defaultTemperatureValue = unitsManager.convertToDefaultTemperature(Double.valueOf(trend.getTemperature().intValue() + temperatureOffset));
                        DataPoint dataPointTemperature = new DataPoint(trend.getTimestampDate(), defaultTemperatureValue);
                        dataAdapter.add(dataPointTemperature);
                        break;
                    case KURTOSIS_X:
                        DataPoint dataPointkurtosisX = new DataPoint(trend.getTimestampDate(), trend.getKurtosisXInIPS());
                        dataAdapter.add(dataPointkurtosisX);
                        break;
                    case KURTOSIS_Y:
                        DataPoint dataPointkurtosisY = new DataPoint(trend.getTimestampDate(), trend.getKurtosisYInIPS());
                        dataAdapter.add(dataPointkurtosisY);
                        break;
                    case KURTOSIS_Z:
                        DataPoint dataPointkurtosisZ = new DataPoint(trend.getTimestampDate(), trend.getKurtosisZInIPS());
                        dataAdapter.add(dataPointkurtosisZ);
                        break;
                }
            }
        }
        Log.d("Threads.Debug", "did: createTrendSeries.FOR: " + type.toString());
        return dataAdapter;
    }

    protected SimpleDataAdapter<Date, Double> createPressureAdapter(PressureSeriesType type) {
        return createPressureTrendSeries(type);
    }

    /**
     * Loads the pressure records on first use; later pressure series reuse the cache.
     */
    public SimpleDataAdapter<Date, Double> createPressureTrendSeries(PressureSeriesType type) {
        if (pressureTrendsList == null) {
            pressureTrendsList = helper.getAllPressureSensorTrends(mydevice);
        }
        return createPressureTrendSeries(type, pressureTrendsList);
    }

    /**
     * Adds one pressure and one temperature point per record, so the two adapters built from the
     * same list have equal sizes. Any other type yields an empty adapter.
     */
    public SimpleDataAdapter<Date, Double> createPressureTrendSeries(PressureSeriesType type, List<PressureTrendRecord> list) {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<Date, Double>();
        // Converts values to default Unit system values
        UnitsManager unitsManager = new UnitsManager();
        for (PressureTrendRecord trend : list) {
            switch (type) {
                case PRESSURE:
                    Double defaultPressureZValue = unitsManager.convertToDefaultPressure(trend.getPressure());
                    DataPoint dataPointPressure = new DataPoint(trend.getTimestampDate(), defaultPressureZValue);
                    dataAdapter.add(dataPointPressure);
                    break;
                case TEMPERATURE:
                    // Temperature conversion here takes the device name instead of a separately
                    // read offset.
                    Double defaultTemperatureValue = unitsManager.convertToDefaultTemperature(trend.getTemperature(), mydevice);
                    DataPoint dataPointTemperature = new DataPoint(trend.getTimestampDate(), defaultTemperatureValue);
                    dataAdapter.add(dataPointTemperature);
                    break;
                default:
                    break;
            }
        }
        return dataAdapter;
    }

    /**
     * Builds the average line for one weekly type from each report's avg value, one point per
     * report at its timestamp.
     */
    private DataAdapter<?, ?> createReportLineAdapter(SeriesType type) {
      if (reportRecordsList == null) {
            reportRecordsList = helper.getAllReports(mydevice);
        }
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<Date, Double>();
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(packet);
        float temperatureOffset = 0;
        // Only the temperature average gets the device offset; other averages use 0.
        if (type.ordinal() == SeriesType.REPORT_TEMPERATURE_AVG.ordinal()) {
            if (mydevice != null) {
                temperatureOffset = helper.getTemperatureOffset(mydevice);
            }
        }
        for (ReportRecord report : reportRecordsList) {
            switch (type) {
                case REPORT_VRMS_X_AVG:
                    Double defaultVrmsXVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(report.getVrmsX().getAvg().intValue())));
                    DataPoint dataPointVrmsX = new DataPoint(report.getTimestampDate(), defaultVrmsXVelocity);
                    dataAdapter.add(dataPointVrmsX);
                    break;
                case REPORT_VRMS_Y_AVG:
                    Double defaultVrmsYVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(report.getVrmsY().getAvg().intValue())));
                    DataPoint dataPointVrmsy = new DataPoint(report.getTimestampDate(), defaultVrmsYVelocity);
                    dataAdapter.add(dataPointVrmsy);
                    break;
                case REPORT_VRMS_Z_AVG:
                    Double defaultVrmsZVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_ZToIPS(Double.valueOf(report.getVrmsZ().getAvg().intValue())));
                    DataPoint dataPointVrmsz = new DataPoint(report.getTimestampDate(), defaultVrmsZVelocity);
                    dataAdapter.add(dataPointVrmsz);
                    break;
                case REPORT_TEMPERATURE_AVG:
                    Double defaultTemperatureValue = unitsManager.convertToDefaultTemperature(Double.valueOf(report.getTemperature().getAvg().intValue() + temperatureOffset));
                    DataPoint dataPointTemperature = new DataPoint(report.getTimestampDate(), defaultTemperatureValue);
                    dataAdapter.add(dataPointTemperature);
                    break;
                case REPORT_KURTOSIS_X_AVG:
                    Double defaultKurtosisXValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisX().getAvg().intValue());
                    DataPoint dataPointkurtosisX = new DataPoint(report.getTimestampDate(), defaultKurtosisXValue);
                    dataAdapter.add(dataPointkurtosisX);
                    break;
                case REPORT_KURTOSIS_Y_AVG:
                    Double defaultKurtosisYValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisY().getAvg().intValue());
                    DataPoint dataPointkurtosisY = new DataPoint(report.getTimestampDate(), defaultKurtosisYValue);
                    dataAdapter.add(dataPointkurtosisY);
                    break;
                case REPORT_KURTOSIS_Z_AVG:
                    Double defaultKurtosisZValue = unitsManager.scaleKurtosisZ((double) report.getKurtosisZ().getAvg().intValue());
                    DataPoint dataPointkurtosisZ = new DataPoint(report.getTimestampDate(), defaultKurtosisZValue);
                    dataAdapter.add(dataPointkurtosisZ);
                    break;
            }
        }
        return dataAdapter;
    }

    /**
     * Builds band data as ReportDatapoint(timestamp, min, max, avg) per report, using the same
     * scaling as the hourly series.
     */
    private DataAdapter<?, ?> createBandAdapter(SeriesType type) {
        if (reportRecordsList == null) {
            reportRecordsList = helper.getAllReports(mydevice);
        }
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<Date, Double>();
        UnitsManager unitsManager = new UnitsManager();
        unitsManager.setPacket(packet);
        float temperatureOffset = 0;
        // Only the temperature band gets the device offset, added to min, max and avg alike.
        if (type.ordinal() == SeriesType.REPORT_TEMPERATURE.ordinal()) {
            if (mydevice != null) {
                temperatureOffset = helper.getTemperatureOffset(mydevice);
            }
        }
        for (ReportRecord report : reportRecordsList) {
            switch (type) {
                case REPORT_VRMS_X:
                    // Max and min are first scaled to IPS and then converted to the default
                    // velocity; avg does both in a single expression, so all three end in the same
                    // unit.
                    Double maxDefaultVrmsXVelocity = unitsManager.scaleVRMS_XYToIPS((double) report.getVrmsX().getMax().intValue());
                    Double minDefaultVrmsXVelocity = unitsManager.scaleVRMS_XYToIPS((double) report.getVrmsX().getMin().intValue());
                    Double avgDefaultVrmsXVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(report.getVrmsX().getAvg().intValue())));
                    maxDefaultVrmsXVelocity = unitsManager.convertToDefaultVelocity(maxDefaultVrmsXVelocity);
                    minDefaultVrmsXVelocity = unitsManager.convertToDefaultVelocity(minDefaultVrmsXVelocity);
                    DataPoint dataPointVrmsX = new ReportDatapoint(report.getTimestampDate(), minDefaultVrmsXVelocity, maxDefaultVrmsXVelocity, avgDefaultVrmsXVelocity);
                    dataAdapter.add(dataPointVrmsX);
                    break;
                case REPORT_VRMS_Y:
                    Double maxDefaultVrmsYVelocity = unitsManager.scaleVRMS_XYToIPS((double) report.getVrmsY().getMax().intValue());
                    Double minDefaultVrmsYVelocity = unitsManager.scaleVRMS_XYToIPS((double) report.getVrmsY().getMin().intValue());
                    Double avgDefaultVrmsYVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(report.getVrmsY().getAvg().intValue())));
                    maxDefaultVrmsYVelocity = unitsManager.convertToDefaultVelocity(maxDefaultVrmsYVelocity);
                    minDefaultVrmsYVelocity = unitsManager.convertToDefaultVelocity(minDefaultVrmsYVelocity);
                    DataPoint dataPointVrmsy = new ReportDatapoint(report.getTimestampDate(), minDefaultVrmsYVelocity, maxDefaultVrmsYVelocity, avgDefaultVrmsYVelocity);
                    dataAdapter.add(dataPointVrmsy);
                    break;
                case REPORT_VRMS_Z:
                    Double maxDefaultVrmsZVelocity = unitsManager.scaleVRMS_ZToIPS((double) report.getVrmsZ().getMax().intValue());
                    Double minDefaultVrmsZVelocity = unitsManager.scaleVRMS_ZToIPS((double) report.getVrmsZ().getMin().intValue());
                    Double avgDefaultVrmsZVelocity = unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_ZToIPS(Double.valueOf(report.getVrmsZ().getAvg().intValue())));
                    maxDefaultVrmsZVelocity = unitsManager.convertToDefaultVelocity(maxDefaultVrmsZVelocity);
                    minDefaultVrmsZVelocity = unitsManager.convertToDefaultVelocity(minDefaultVrmsZVelocity);
                    DataPoint dataPointVrmsz = new ReportDatapoint(report.getTimestampDate(), minDefaultVrmsZVelocity, maxDefaultVrmsZVelocity, avgDefaultVrmsZVelocity);
                    dataAdapter.add(dataPointVrmsz);
                    break;
                case REPORT_TEMPERATURE:
                    Double maxDefaultTemperatureValue = unitsManager.convertToDefaultTemperature(Double.valueOf(report.getTemperature().getMax().intValue() + temperatureOffset));
                    Double minDefaultTemperatureValue = unitsManager.convertToDefaultTemperature(Double.valueOf(report.getTemperature().getMin().intValue() + temperatureOffset));
                    Double avgDefaultTemperatureValue = unitsManager.convertToDefaultTemperature(Double.valueOf(report.getTemperature().getAvg().intValue() + temperatureOffset));
                    DataPoint dataPointTemperature = new ReportDatapoint(report.getTimestampDate(), minDefaultTemperatureValue, maxDefaultTemperatureValue, avgDefaultTemperatureValue);
                    dataAdapter.add(dataPointTemperature);
                    break;
                case REPORT_KURTOSIS_X:
                    // Kurtosis band values are only scaled, never converted to a velocity unit.
                    Double maxDefaultKurtosisXValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisX().getMax().intValue());
                    Double minDefaultKurtosisXValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisX().getMin().intValue());
                    Double avgDefaultKurtosisXValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisX().getAvg().intValue());
                    DataPoint dataPointkurtosisX = new ReportDatapoint(report.getTimestampDate(), minDefaultKurtosisXValue, maxDefaultKurtosisXValue, avgDefaultKurtosisXValue);
                    dataAdapter.add(dataPointkurtosisX);
                    break;
                case REPORT_KURTOSIS_Y:
                    Double maxDefaultKurtosisYValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisY().getMax().intValue());
                    Double minDefaultKurtosisYValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisY().getMin().intValue());
                    Double avgDefaultKurtosisYValue = unitsManager.scaleKurtosisXY((double) report.getKurtosisY().getAvg().intValue());
                    DataPoint dataPointkurtosisY = new ReportDatapoint(report.getTimestampDate(), minDefaultKurtosisYValue, maxDefaultKurtosisYValue, avgDefaultKurtosisYValue);
                    dataAdapter.add(dataPointkurtosisY);
                    break;
                case REPORT_KURTOSIS_Z:
                    Double maxDefaultKurtosisZValue = unitsManager.scaleKurtosisZ((double) report.getKurtosisZ().getMax().intValue());
                    Double minDefaultKurtosisZValue = unitsManager.scaleKurtosisZ((double) report.getKurtosisZ().getMin().intValue());
                    Double avgDefaultKurtosisZValue = unitsManager.scaleKurtosisZ((double) report.getKurtosisZ().getAvg().intValue());
                    DataPoint dataPointkurtosisZ = new ReportDatapoint(report.getTimestampDate(), minDefaultKurtosisZValue, maxDefaultKurtosisZValue, avgDefaultKurtosisZValue);
                    dataAdapter.add(dataPointkurtosisZ);
                    break;
            }
        }
        return dataAdapter;
    }

    //Gets for Maps etc
    public static Map<SeriesType, Integer> getColorMap() { return colorMap; }
    public Map<PressureSeriesType, Integer> getColorMapPressure() {
        return colorMapPressure;
    }
    public static Map<SeriesType, Integer> getAreaColorMap() {
        return areaColorMap;
    }
    public Map<PressureSeriesType, Integer> getAreaColorMapPressure() {
        return areaColorMapPressure;
    }

    protected void createAxes(ShinobiChart shinobiChart) {
        // Order matters: the primary Y axis is set first and the temperature axis added second, so
        // code that binds temperature series to getAllYAxes().get(1) gets the temperature axis.
        shinobiChart.setYAxis(createYAxis());
        shinobiChart.addYAxis(createTemperatureAxis());
        shinobiChart.setXAxis(createXDateAxis());
    }

    /**
     * Primary axis for vibration values, titled with the current velocity symbol and labelled with
     * two decimals.
     */
    protected NumberAxis createYAxis() {
        NumberAxis vibrationAxis = new NumberAxis();
        vibrationAxis.enableGestureZooming(true);
        vibrationAxis.enableMomentumPanning(true);
        vibrationAxis.setStyle(createDefaultStyle());
        vibrationAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        vibrationAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        vibrationAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        vibrationAxis.setTitle(new UnitsManager().defaultVelocitySymbol());
        vibrationAxis.setLabelFormat(new DecimalFormat("0.00"));
        vibrationAxis.getStyle().getTitleStyle().setMargin(0);
        vibrationAxis.getStyle().getTitleStyle().setPadding(0);
        vibrationAxis.enableGesturePanning(true);
        return vibrationAxis;
    }

    /**
     * Secondary axis for temperature with one decimal, drawn on the opposite side (REVERSE).
     */
    private NumberAxis createTemperatureAxis() {
        UnitsManager unitsManager = new UnitsManager();
        NumberAxis temperatureAxis = new NumberAxis();
        temperatureAxis.enableGestureZooming(true);
        temperatureAxis.enableMomentumPanning(true);
        temperatureAxis.setPosition(Axis.Position.REVERSE);
        temperatureAxis.setStyle(createDefaultStyle());
        temperatureAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        temperatureAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        temperatureAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        temperatureAxis.setTitle(unitsManager.defaultTemperatureSymbol());
        temperatureAxis.setLabelFormat(new DecimalFormat("#0.0"));
        temperatureAxis.getStyle().getTitleStyle().setMargin(0);
        temperatureAxis.getStyle().getTitleStyle().setPadding(0);
        // Padding of 20 above and below the data, and gridlines off, so only the primary axis's
        // grid is drawn.
        temperatureAxis.setRangePaddingHigh(20.0);
        temperatureAxis.setRangePaddingLow(20.0);
        temperatureAxis.getStyle().getGridlineStyle().setGridlinesShown(false);
        return temperatureAxis;
    }

    /**
     * Time axis that keeps the current zoom and pan when the data is updated and bounces at the
     * data limits.
     */
    public com.rentavan.charts.DateTimeAxis createXDateAxis() {
        com.rentavan.charts.DateTimeAxis xAxis = new com.rentavan.charts.DateTimeAxis();
        xAxis.setStyle(createDefaultStyle());
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.enableGestureZooming(true);
        xAxis.enableGesturePanning(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableBouncingAtLimits(true);
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        // Reads the title through myActivity, so it fails once reset() has set myActivity to null.
        xAxis.setTitle(myActivity.getString(R.string.time_axis_title));
        // The date label pattern comes from a different string resource for V3 devices.
        DateFormat dateFormat = !isiAlertV3 ? new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list)) :
                new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list_v3));
        xAxis.setLabelFormat(dateFormat);
        if (isiAlertV3) {
            // The sample label sets the width reserved for each time label in the V3 format.
            xAxis.setExpectedLongestLabel("Jun 20 00:07");
        }
        return xAxis;
    }
    //All this for the pressure sensor
    protected void createPressureAxes(ShinobiChart shinobiChart) {
        // Same order as createAxes: pressure axis first, temperature axis at index 1, then the
        // time axis.
        shinobiChart.setYAxis(createYPressureAxis());
        shinobiChart.addYAxis(createTemperaturePressureAxis());
        shinobiChart.setXAxis(createXPressureDateAxis());
    }

    /**
     * Primary axis for pressure in the current pressure unit with two decimals.
     */
    protected NumberAxis createYPressureAxis() {
        NumberAxis pressureAxis = new NumberAxis();
        pressureAxis.enableGestureZooming(true);
        pressureAxis.enableMomentumPanning(true);
        pressureAxis.setStyle(createPressureDefaultStyle());
        pressureAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        pressureAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        pressureAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        pressureAxis.setTitle(new UnitsManager().defaultPressureSymbol());
        pressureAxis.setLabelFormat(new DecimalFormat("0.00"));
        pressureAxis.getStyle().getTitleStyle().setMargin(0);
        pressureAxis.getStyle().getTitleStyle().setPadding(0);
        pressureAxis.enableGesturePanning(true);

        return pressureAxis;
    }



    /**
     * Same settings as createTemperatureAxis, built with the pressure style.
     */
    private NumberAxis createTemperaturePressureAxis() {
        NumberAxis temperatureAxis = new NumberAxis();
        temperatureAxis.enableGestureZooming(true);
        temperatureAxis.enableMomentumPanning(true);
        temperatureAxis.setPosition(Axis.Position.REVERSE);
        temperatureAxis.setStyle(createPressureDefaultStyle());
        temperatureAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        temperatureAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        temperatureAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        temperatureAxis.setTitle(new UnitsManager().defaultTemperatureSymbol());
        temperatureAxis.setLabelFormat(new DecimalFormat("#0.0"));
        temperatureAxis.getStyle().getTitleStyle().setMargin(0);
        temperatureAxis.getStyle().getTitleStyle().setPadding(0);
        temperatureAxis.setRangePaddingHigh(20.0);
        temperatureAxis.setRangePaddingLow(20.0);
        temperatureAxis.getStyle().getGridlineStyle().setGridlinesShown(false);
        return temperatureAxis;
    }


    public com.rentavan.charts.DateTimeAxis createXPressureDateAxis() {
        com.rentavan.charts.DateTimeAxis xAxis = new com.rentavan.charts.DateTimeAxis();
        xAxis.setStyle(createPressureDefaultStyle());
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.enableGestureZooming(true);
        xAxis.enableGesturePanning(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableBouncingAtLimits(true);
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        xAxis.setTitle(myActivity.getString(R.string.time_axis_title));
        // Pressure charts always use the V3 date pattern and sample label.
        DateFormat dateFormat = new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list_v3));
        xAxis.setLabelFormat(dateFormat);
        xAxis.setExpectedLongestLabel("Jun 20 00:07");
        return xAxis;
    }


    /**
     * Same settings as createDefaultStyle, kept separate for the pressure axes.
     */
    protected AxisStyle createPressureDefaultStyle() {
        AxisStyle style = new AxisStyle();
        style.getGridlineStyle().setGridlinesShown(true);
        style.getTickStyle().setLabelTypeface(axisTypefaceStyle);
        style.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        style.getTitleStyle().setPosition(Title.Position.CENTER);
        style.getTickStyle().setMajorTicksShown(false);
        style.getTickStyle().setMinorTicksShown(false);
        style.getTickStyle().setTickGap(1);
        style.setLineWidth(0f);
        style.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        style.getTickStyle().setLineColor(Color.GRAY);
        style.getTickStyle().setLabelTextSize(8);
        style.getTitleStyle().setTypeface(axisTypefaceStyle);
        style.getTitleStyle().setTextSize(8);
        style.getTitleStyle().setMargin(2);
        style.getTitleStyle().setPadding(0);
        return style;
    }

    private void adjustAxisRange(SeriesType type) {
        /* The range starts at 0 and ends at 1.3 times the larger enabled threshold, or at the
         * current visible span of the vibration axis if that is larger. */
        ThresholdHighRecord thresholdHighRecord = helper.getThresolHigh(mydevice, packet);
        // Thresholds are read from the database on each call, not from the cached records.
        ThresholdLowRecord thresholdLowRecord = helper.getThresoldLow(mydevice, packet);
        Double highThreshold = thresholdHighRecord.getValueInDefaultUnit(type);
        Double lowThreshold = thresholdLowRecord.getValueInDefaultUnit(type);
        // A disabled threshold counts as 0.
        if (!thresholdHighRecord.isEnabled(type)) {
            highThreshold = 0.0;
        }
        if (!thresholdLowRecord.isEnabled(type)) {
            lowThreshold = 0.0;
        }
        // After this, lowThreshold holds the larger of the two values.
        if (highThreshold > lowThreshold) {
            lowThreshold = highThreshold;
        }
        Double max = lowThreshold * 1.3;
        // Example: high 2.0 and low 1.0 give 2.0 × 1.3 = 2.6; with a visible span of 4 the maximum
        // becomes 4, and with a span of 1.5 it stays 2.6.
        double span = shinobiChart.getYAxis().getVisibleRange().getSpan();
        if (!(max > span)) {
            max = span;
        }
        // When both thresholds are disabled and the span is 0, the maximum is below 0.1, so it
        // falls back to 100.
        if (max - 0.1 < 0.0) {
            max = 100.0;
        }
        Axis yAxis;
        // Temperature is ranged on the secondary axis; every other type is ranged on the primary
        // axis.
        if (type == SeriesType.TEMPERATURE) {
            yAxis = (Axis) shinobiChart.getAllYAxes().get(1);
        } else {
            yAxis = shinobiChart.getYAxis();
        }
        NumberRange range = new NumberRange(0.0, max);
        // Sets both the default range and the displayed range, so resetting the zoom returns to
        // the same window.
        yAxis.setDefaultRange(range);
        yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
        redrawChart();
    }

    /**
     * Sets the pressure and temperature axes from each one's data range widened by the sensor's
     * thresholds; either axis falls back to 0–100 when no range can be proposed.
     */
    private void adjustPressureAxisRanges() {
        PressureSensorThresholds thresolds = helper.getPressureSensorThresholds(mydevice);
        List<? extends Axis> yAxes = shinobiChart.getAllYAxes();
        Axis pressureAxis = yAxes.get(0);
        Axis temperatureAxis = yAxes.get(1);
        // Data ranges are only meaningful after the series are attached, which buildShinobiChart
        // does before calling this.
        NumberRange pressureCurrentRange = (NumberRange) pressureAxis.getDataRange();
        NumberRange temperatureCurrentRange = (NumberRange) temperatureAxis.getDataRange();
        NumberRange pressureProposedRange = proposedRangeForPressureSeries(pressureCurrentRange.getMaximum(), pressureCurrentRange.getMinimum(), thresolds, PressureSeriesType.PRESSURE);
        if (pressureProposedRange == null) {
            pressureProposedRange = new NumberRange(0.0, 100.0);
        }
        NumberRange temperatureProposedRange = proposedRangeForPressureSeries(temperatureCurrentRange.getMaximum(), temperatureCurrentRange.getMinimum(), thresolds, PressureSeriesType.TEMPERATURE);
        if (temperatureProposedRange == null) {
            temperatureProposedRange = new NumberRange(0.0, 100.0);
        }
        pressureAxis.setDefaultRange(pressureProposedRange);
        pressureAxis.requestCurrentDisplayedRange(pressureProposedRange.getMinimum(), pressureProposedRange.getMaximum());
        temperatureAxis.setDefaultRange(temperatureProposedRange);
        temperatureAxis.requestCurrentDisplayedRange(temperatureProposedRange.getMinimum(), temperatureProposedRange.getMaximum());
    }

    /**
     * Proposes an axis range for one pressure-sensor series, or returns null when none can be
     * formed. Null thresholds act like disabled ones.
     */
    private NumberRange proposedRangeForPressureSeries(Double currentMax, Double currentMin, PressureSensorThresholds thresolds, PressureSeriesType type) {
        PressureSensorThreshold alarmHighThreshold = (thresolds != null) ? thresolds.getAlarmHigh() : null;
        PressureSensorThreshold warningHighThreshold = (thresolds != null) ? thresolds.getWarningHigh() : null;
        PressureSensorThreshold warningLowThreshold = (thresolds != null) ? thresolds.getWarningLow() : null;
        PressureSensorThreshold alarmLowThreshold = (thresolds != null) ? thresolds.getAlarmLow() : null;
        Double proposedMax = null;
        Double proposedMin = null;
        // The top edge is the alarm-high threshold if enabled, else warning-high, else the data
        // maximum.
        if (alarmHighThreshold != null && alarmHighThreshold.isEnabled(type)) {
            proposedMax = alarmHighThreshold.getValueInDefaultUnit(type);
        } else if (warningHighThreshold != null && warningHighThreshold.isEnabled(type)) {
            proposedMax = warningHighThreshold.getValueInDefaultUnit(type);
        } else if (UnitsManager.isANumber(currentMax)) {
            proposedMax = currentMax;
        }
        // Widens the edge so the data maximum stays inside: alarm-high 10 with data up to 12 gives
        // 12.
        if (UnitsManager.isANumber(currentMax) && proposedMax != null && proposedMax < currentMax) {
            proposedMax = currentMax;
        }
        // The bottom edge follows the same priority with the low thresholds and is lowered to the
        // data minimum if needed.
        if (alarmLowThreshold != null && alarmLowThreshold.isEnabled(type)) {
            proposedMin = alarmLowThreshold.getValueInDefaultUnit(type);
        } else if (warningLowThreshold != null && warningLowThreshold.isEnabled(type)) {
            proposedMin = warningLowThreshold.getValueInDefaultUnit(type);
        } else if (UnitsManager.isANumber(currentMin)) {
            proposedMin = currentMin;
        }
        if (UnitsManager.isANumber(currentMin) && proposedMin != null && proposedMin > currentMin) {
            proposedMin = currentMin;
        }
        // A top below the bottom gives no range, so the caller uses 0–100.
        if (proposedMax != null && proposedMin != null && proposedMax < proposedMin) {
            proposedMax = null;
            proposedMin = null;
        }
        if (proposedMax != null && proposedMin != null) {
            // Equal edges are spread out: 5 and 5 become −10 and 10.
            if (proposedMax.doubleValue() == proposedMin.doubleValue()) {
                proposedMin = -2 * Math.abs(proposedMin);
                proposedMax = 2 * Math.abs(proposedMax);
            }
        }
        // Pads each side by a quarter of the span: 2 to 12 has a difference of 10 and becomes −0.5
        // to 14.5.
        Double difference = null;
        if (proposedMax != null && proposedMin != null) {
            difference = proposedMax - proposedMin;
        }
        Double borderMin = null;
        if (difference != null) {
            borderMin = proposedMin - (difference / 4.0);
        }
        Double borderMax = null;
        if (difference != null) {
            borderMax = proposedMax + (difference / 4.0);
        }
        NumberRange range = null;
        if (difference != null) {
            range = new NumberRange(borderMin, borderMax);
        }
        return range;

    }



    /**
     * Shows the given series when the flag is true and hides it when false, mapping hourly types
     * to their weekly band in the weekly view. Does nothing until the current mode's series are
     * attached.
     */
    public void setSeries1(SeriesType type, boolean hide) {
        if (chartMode == ChartMode.VRMS && vibrationSeriesSetToChart ||
                chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart) {
            if (showsWeekly) {
                type = convertHourlyTypeToWeekly(type);
            }
            if (shinobiChart == null) {
                return;
            }
            if (mapseries.isEmpty()) {
                return;
            }
            CartesianSeries series = mapseries.get(type);
            if (series != null) {
                // setHidden receives the negated flag, so true makes the series visible.
                series.setHidden(!hide);
            }
            // In the weekly view the band's average line follows the band.
            if (showsWeekly) {
                SeriesType lineType = getReportLine(type);
                mapseries.get(lineType).setHidden(!hide);
            }
            // Every line series loses its fill first, so at most one filled series remains.
            for (CartesianSeries cs : mapseries.values()) {
                if (cs instanceof LineSeries) {
                    ((LineSeriesStyle) ((LineSeries) cs).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
                }
            }
            // With exactly one counted series visible and the toggled series being a line, that
            // series is drawn with a flat fill.
            if (numberOfVisibleSeries() == 1 && series instanceof LineSeries) {
                ((LineSeriesStyle) ((LineSeries) getVisibleSeries().get(0)).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            }
            // Annotations are redrawn for the new visible set before the chart is redrawn.
            showAnnotationIfNeeded();
            redrawChart();
        }
    }

    /**
     * Like setSeries1, but it also re-attaches series: temperature series are bound again to the
     * secondary axis, and a newly shown non-temperature series is removed and added again, which
     * puts it at the end of the chart's series list.
     */
    public void setSeries2(SeriesType type, boolean hide) {
        if (showsWeekly) {
            type = convertHourlyTypeToWeekly(type);
        }
        if (chartMode == ChartMode.VRMS && vibrationSeriesSetToChart ||
                chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart) {
            if (shinobiChart == null) {
                return;
            }
            if (mapseries.isEmpty()) {
                return;
            }
            CartesianSeries series = mapseries.get(type);
            // Temperature and its weekly band always go back onto the secondary axis at index 1,
            // together with the average line in the weekly view.
            if (type == SeriesType.TEMPERATURE || type == SeriesType.REPORT_TEMPERATURE) {
                shinobiChart.removeSeries(series);
                shinobiChart.addSeries(series, shinobiChart.getXAxis(), (Axis) shinobiChart.getAllYAxes().get(1));
                if (showsWeekly) {
                    shinobiChart.removeSeries(mapseries.get(getReportLine(type)));
                    shinobiChart.addSeries(mapseries.get(getReportLine(type)), shinobiChart.getXAxis(), (Axis) shinobiChart.getAllYAxes().get(1));
                }
            }
            // The type check is repeated because the previous block already handled temperature.
            if (!hide && type != SeriesType.TEMPERATURE && type != SeriesType.REPORT_TEMPERATURE) {
                shinobiChart.removeSeries(series);
                shinobiChart.addSeries(series);
                if (showsWeekly) {
                    shinobiChart.removeSeries(mapseries.get(getReportLine(type)));
                    shinobiChart.addSeries(mapseries.get(getReportLine(type)));
                }
            }
            if (series != null) {
                series.setHidden(!hide);
            }
            if (showsWeekly) {
                SeriesType lineType = getReportLine(type);
                mapseries.get(lineType).setHidden(!hide);
            }
            for (CartesianSeries cs : mapseries.values()) {
                if (cs instanceof LineSeries) {
                    ((LineSeriesStyle) ((LineSeries) cs).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
                }
            }
            if (numberOfVisibleSeries() == 1 && series instanceof LineSeries) {
                ((LineSeriesStyle) ((LineSeries) getVisibleSeries().get(0)).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
            }
            showAnnotationIfNeeded();
            redrawChart();
        }
    }

    /**
     * Counts the chart's unhidden series, leaving out average lines, which the annotation and fill
     * rules treat as companions of their band.
     */
    public int numberOfVisibleSeries() {
        int counter = 0;
        for (Series s : shinobiChart.getSeries()) {
            if (!s.isHidden()) {
                if (!mReportLineSeries.containsValue(s)) {
                    counter++;
                }
            }
        }
        return counter;
    }

    // Converts Hourly Variables to Weekly
    private SeriesType convertHourlyTypeToWeekly(SeriesType type) {
        // Types without a case (weekly types and averages) come back unchanged.
        switch (type) {
            case VRMS_X:
                type = SeriesType.REPORT_VRMS_X;
                break;
            case VRMS_Y:
                type = SeriesType.REPORT_VRMS_Y;
                break;
            case VRMS_Z:
                type = SeriesType.REPORT_VRMS_Z;
                break;
            case TEMPERATURE:
                type = SeriesType.REPORT_TEMPERATURE;
                break;
            case KURTOSIS_X:
                type = SeriesType.REPORT_KURTOSIS_X;
                break;
            case KURTOSIS_Y:
                type = SeriesType.REPORT_KURTOSIS_Y;
                break;
            case KURTOSIS_Z:
                type = SeriesType.REPORT_KURTOSIS_Z;
                break;
        }
        return type;
    }

    /**
     * Pressure counterpart of setSeries2: true shows the series, temperature is re-bound to the
     * secondary axis, and a shown pressure series is re-added.
     */
    public void setPressureSeries(PressureSeriesType type, boolean hide) {
        if (shinobiChart == null) {
            return;
        }
        if (mapseriesPressure.isEmpty()) {
            return;
        }

        CartesianSeries series = mapseriesPressure.get(type);
        if (type == PressureSeriesType.TEMPERATURE) {
            shinobiChart.removeSeries(series);
            shinobiChart.addSeries(series, shinobiChart.getXAxis(), (Axis) shinobiChart.getAllYAxes().get(1));
        }
        if (!hide && type != PressureSeriesType.TEMPERATURE) {
            shinobiChart.removeSeries(series);
            shinobiChart.addSeries(series);
        }
        if (series != null) {
            series.setHidden(!hide);
        }
        for (CartesianSeries cs : mapseriesPressure.values()) {
            if (cs instanceof LineSeries) {
                ((LineSeriesStyle) ((LineSeries) cs).getStyle()).setFillStyle(SeriesStyle.FillStyle.NONE);
            }
        }
        // The flat fill is applied only when pressure is the toggled series and the only one
        // visible.
        if (numberOfVisiblePressureSeries() == 1 && type == PressureSeriesType.PRESSURE && series instanceof LineSeries) {
            ((LineSeriesStyle) ((LineSeries) getVisiblePressureSeries().get(0)).getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);
        }
        showPressureAnnotationIfNeeded();
        redrawChart();
    }

    // show Annotation if there is any for ALERTS.
    protected void showAnnotationIfNeeded() {
        // Always clears old threshold lines; new ones are drawn only when exactly one counted
        // series is visible and the mode is VRMS.
        AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();
        annotationsManager.removeAllAnnotations();
        ArrayList<CartesianSeries> visibleSeries = getVisibleSeries();
        if (visibleSeries.size() != 1) {
            return;
        }
        if (chartMode == ChartMode.VRMS) {
            SeriesType type = getTypeForSeries(visibleSeries.get(0));
            Axis yAxis;
            if (type == SeriesType.TEMPERATURE || type == SeriesType.REPORT_TEMPERATURE) {
                yAxis = (Axis) shinobiChart.getAllYAxes().get(1);
            } else {
                yAxis = shinobiChart.getYAxis();
            }
            Double highThreshold = 0.0;
            // An enabled high threshold is drawn as a red horizontal line and an enabled low
            // threshold as a yellow one, both 2.0 wide, on the axis of the visible series.
            if (thresoldHighRecord.isEnabled(type)) {
                highThreshold = thresoldHighRecord.getValueInDefaultUnit(type);
                annotationsManager.addHorizontalLineAnnotation(highThreshold, 2.0f, shinobiChart.getXAxis(), yAxis)
                        .getStyle().setBackgroundColor(Color.RED);
            }
            Double lowThreshold = 0.0;
            if (thresoldLowRecord.isEnabled(type)) {
                lowThreshold = thresoldLowRecord.getValueInDefaultUnit(type);
                annotationsManager.addHorizontalLineAnnotation(lowThreshold, 2.0f, shinobiChart.getXAxis(), yAxis)
                        .getStyle().setBackgroundColor(Color.YELLOW);
            }
            // Disabled thresholds pass as 0 to the overload, which does not redraw; callers redraw
            // afterwards.
            adjustAxisRange(highThreshold, lowThreshold, yAxis);
        }
    }

    /**
     * Finds the type by reference equality; a series not in the map yields null.
     */
    private SeriesType getTypeForSeries(CartesianSeries series) {
        for (SeriesType type : mapseries.keySet()) {
            if (mapseries.get(type) == series) {
                return type;
            }
        }
        return null;
    }

    /**
     * Overload used for the single-series annotation view. It takes the larger threshold times
     * 1.3, or the current visible span when that is not smaller. Example: high 2.0 and
     * low 1.0 give 2.6, and with a visible span of 4 the range becomes 0 to 4. Unlike the other
     * overload it does not redraw, so callers redraw afterwards.
     */
    private void adjustAxisRange(Double highThreshold, Double lowThreshold, Axis yAxis) {
        Double max = lowThreshold;
        if (highThreshold > lowThreshold) {
            max = highThreshold;
        }
        max = max * 1.3;
        if (!(max > yAxis.getVisibleRange().getSpan())) {
            max = yAxis.getVisibleRange().getSpan();
        }
        // A zero maximum becomes 0.1, so the range never collapses to a single point.
        if (max == 0.0) {
            max = 0.1;
        }
        NumberRange range = new NumberRange(0.0, max);
        yAxis.setDefaultRange(range);
        yAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
    }
    /**
     * Lists the chart's unhidden series, leaving out average lines; the weekly/hourly switches use
     * this to decide what to convert.
     */
    private ArrayList<CartesianSeries> getVisibleSeries() {
        ArrayList<CartesianSeries> returnArray = new ArrayList<>();
        for (Series s : shinobiChart.getSeries()) {
            if (!s.isHidden()) {
                if (!mReportLineSeries.containsValue(s)) {
                    returnArray.add((CartesianSeries) s);
                }
            }
        }
        return returnArray;
    }
    /**
     * Clears old lines, and with exactly one visible pressure-chart series draws up to four
     * threshold lines: red for the alarms, yellow for the warnings.
     */
    protected void showPressureAnnotationIfNeeded() {
        AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();
        annotationsManager.removeAllAnnotations();
        if (getVisiblePressureSeries().size() != 1) {
            return;
        }
        PressureSeriesType type = getTypeForPressureSeries(getVisiblePressureSeries().get(0));
        // Thresholds are read from the database on each call; null thresholds draw nothing.
        PressureSensorThresholds thresolds = helper.getPressureSensorThresholds(mydevice);
        PressureSensorThreshold alarmHighHresold = (thresolds != null) ? thresolds.getAlarmHigh() : null;
        PressureSensorThreshold warningHighHresold = (thresolds != null) ? thresolds.getWarningHigh() : null;
        PressureSensorThreshold warningLowHresold = (thresolds != null) ? thresolds.getWarningLow() : null;
        PressureSensorThreshold alarmLowHresold = (thresolds != null) ? thresolds.getAlarmLow() : null;
        Axis yAxis;
        if (type == PressureSeriesType.TEMPERATURE) {
            yAxis = (Axis) shinobiChart.getAllYAxes().get(1);
        } else {
            yAxis = shinobiChart.getYAxis();
        }
        if (alarmHighHresold != null && alarmHighHresold.isEnabled(type)) {
            Double value = alarmHighHresold.getValueInDefaultUnit(type);
            annotationsManager.addHorizontalLineAnnotation(value.doubleValue(), 2.0f, shinobiChart.getXAxis(), yAxis)
                    .getStyle().setBackgroundColor(Color.RED);
        }
        if (warningHighHresold != null && warningHighHresold.isEnabled(type)) {
            Double value = warningHighHresold.getValueInDefaultUnit(type);
            annotationsManager.addHorizontalLineAnnotation(value.doubleValue(), 2.0f, shinobiChart.getXAxis(), yAxis)
                    .getStyle().setBackgroundColor(Color.YELLOW);
        }
        if (alarmLowHresold != null && alarmLowHresold.isEnabled(type)) {
            Double value = alarmLowHresold.getValueInDefaultUnit(type);
            annotationsManager.addHorizontalLineAnnotation(value.doubleValue(), 2.0f, shinobiChart.getXAxis(), yAxis)
                    .getStyle().setBackgroundColor(Color.RED);
        }
        if (warningLowHresold != null && warningLowHresold.isEnabled(type)) {
            Double value = warningLowHresold.getValueInDefaultUnit(type);
            annotationsManager.addHorizontalLineAnnotation(value.doubleValue(), 2.0f, shinobiChart.getXAxis(), yAxis)
                    .getStyle().setBackgroundColor(Color.YELLOW);
        }
    }
    /**
     * Converts the threshold's raw pressure or temperature to the default unit; any other type
     * gives 0.
     */
    public double highAnnotationPositionForPressureSeriesType(PressureSeriesType type, PressureSensorThreshold threshold) {
        double position = 0;
        UnitsManager unitsManager = new UnitsManager();
        switch (type) {
            case PRESSURE:
                position = unitsManager.convertToDefaultPressure((double) threshold.getPressure());
                break;
            case TEMPERATURE:
                position = unitsManager.convertToDefaultTemperature((double) threshold.getTemperature(), mydevice);
                break;
        }
        return position;
    }
    /**
     * Same computation as highAnnotationPositionForPressureSeriesType.
     */
    public double lowAnnotationPositionForPressureSeriesType(PressureSeriesType type, PressureSensorThreshold threshold) {
        double position = 0;
        UnitsManager unitsManager = new UnitsManager();
        switch (type) {
            case PRESSURE:
                position = unitsManager.convertToDefaultPressure((double) threshold.getPressure());
                break;
            case TEMPERATURE:
                position = unitsManager.convertToDefaultTemperature((double) threshold.getTemperature(), mydevice);
                break;
        }
        return position;
    }
    private PressureSeriesType getTypeForPressureSeries(CartesianSeries series) {
        for (PressureSeriesType type : mapseriesPressure.keySet()) {
            if (mapseriesPressure.get(type) == series) {
                return type;
            }
        }
        return null;
    }
    /**
     * Unlike getVisibleSeries, nothing is excluded here, because pressure charts have no average
     * lines.
     */
    private ArrayList<CartesianSeries> getVisiblePressureSeries() {
        ArrayList<CartesianSeries> returnArray = new ArrayList<>();
        for (Series s : shinobiChart.getSeries()) {
            if (!s.isHidden()) {
                returnArray.add((CartesianSeries) s);
            }
        }
        return returnArray;
    }
    public int numberOfVisiblePressureSeries() {
        int counter = 0;
        for (Series s : shinobiChart.getSeries()) {
            if (!s.isHidden()) {
                counter++;
            }
        }
        return counter;
    }
    public void redrawChart() {
        shinobiChart.redrawChart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    public void reload() {
    }

    // Shows a specific Trend Series and hides the others
    public void showSeries(SeriesType type) {
        // Hides every series except the requested one. For a weekly band its average line stays
        // visible too; an hourly type has no average line, so everything else is hidden.
        for (SeriesType st : mapseries.keySet()) {
            if (type!=st) {
                // Keep the average line of the shown weekly series visible.
                if (st != getReportLine(type)) {
                    // getReportLine returns null for hourly types, and no key equals null, so all
                    // other hourly series are hidden.
                    mapseries.get(st).setHidden(true);
                }
            } else {
                mapseries.get(st).setHidden(false);
                if(isWeeklyType(type)) {
                    mapseries.get(getReportLine(type)).setHidden(false);
                }
            }
        }

    }


    // Returns the average line type that belongs to a weekly band type
    private SeriesType getReportLine(SeriesType hourly) {
        // Returns null for every type that is not a weekly band.
        SeriesType weekly = null;

        switch (hourly) {
            case REPORT_VRMS_X:
                weekly = SeriesType.REPORT_VRMS_X_AVG;
                break;
            case REPORT_VRMS_Y:
                weekly = SeriesType.REPORT_VRMS_Y_AVG;
                break;
            case REPORT_VRMS_Z:
                weekly = SeriesType.REPORT_VRMS_Z_AVG;
                break;
            case REPORT_TEMPERATURE:
                weekly = SeriesType.REPORT_TEMPERATURE_AVG;
                break;
            case REPORT_KURTOSIS_X:
                weekly = SeriesType.REPORT_KURTOSIS_X_AVG;
                break;
            case REPORT_KURTOSIS_Y:
                weekly = SeriesType.REPORT_KURTOSIS_Y_AVG;
                break;
            case REPORT_KURTOSIS_Z:
                weekly = SeriesType.REPORT_KURTOSIS_Z_AVG;
                break;

        }
        return weekly;
    }


    // Returns a boolean that checks for WeeklyType
    private Boolean isWeeklyType(SeriesType type) {
        // True only for the seven weekly band types.
        return type == SeriesType.REPORT_VRMS_X || type == SeriesType.REPORT_TEMPERATURE || type == SeriesType.REPORT_VRMS_Y ||
                type == SeriesType.REPORT_VRMS_Z || type == SeriesType.REPORT_KURTOSIS_X || type == SeriesType.REPORT_KURTOSIS_Y || type == SeriesType.REPORT_KURTOSIS_Z;
    }

    // CSV Methods LINE

    public String toCSV() {
        // Exports the current view: weekly bands or hourly lines for iAlert2, pressure data for
        // pressure sensors, and an empty string for any other sensor type.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            if (showsWeekly) {
                return toCSVWeekly();
            } else {
                return toCSVHourly();
            }
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()){
            return toPressureCSV();
        }
        return "";
    }

    private String toCSVHourly() {
        // Returns null when the hourly series have not been computed yet.
        if (mapseries.get(SeriesType.VRMS_X)== null )
            return null;
        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();
        // A fixed '.' decimal separator leaves the comma free as the field delimiter in any
        // locale; grouping never appears with these patterns.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("##0.00", symbols);
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormat dfTemp = new DecimalFormat("#0.0", symbols);
        dfTemp.setMaximumFractionDigits(1);
        dfTemp.setMinimumFractionDigits(1);
        SimpleDateFormat sdf = properDateFormat();
        UnitsManager unitsManager = new UnitsManager(getActivity());
        String vibrationUnit = unitsManager.defaultVelocitySymbol();
        String temperatureSymbol = unitsManager.defaultTemperatureSymbol();
        String temperatureUnit;
        // A one-character temperature symbol gives "C"; otherwise the second character is used, so
        // "°F" gives "F".
        if (temperatureSymbol.length() == 1) {
            temperatureUnit = "C";
        } else {
            temperatureUnit = new StringBuffer().append(temperatureSymbol.charAt(1)).toString();
        }
        // Eight columns: timestamp, three velocity values, three kurtosis values and temperature,
        // matching the row layout below.
        String title = myActivity.getString(R.string.timestamp) + "," +
                sensorOpenSpace.getXLabel(sensorType) + " " + myActivity.getString(R.string.vrms) + " (" + vibrationUnit + ")" + "," +
                sensorOpenSpace.getYLabel(sensorType) + " " + myActivity.getString(R.string.vrms) + " (" + vibrationUnit + ")" + "," +
                sensorOpenSpace.getZLabel(sensorType) + " " + myActivity.getString(R.string.vrms) + " (" + vibrationUnit + ")" + "," +
                sensorOpenSpace.getXLabel(sensorType) + " " + myActivity.getString(R.string.kurtosis) + "," +
                sensorOpenSpace.getYLabel(sensorType) + " " + myActivity.getString(R.string.kurtosis) + "," +
                sensorOpenSpace.getZLabel(sensorType) + " " + myActivity.getString(R.string.kurtosis) + "," +
                getTitlesMap().get(SeriesType.TEMPERATURE) + " (" + temperatureUnit + ")";
        DataAdapter dataAdapterVrmsX = mapseries.get(SeriesType.VRMS_X).getDataAdapter();
        DataAdapter dataAdapterVrmsY = mapseries.get(SeriesType.VRMS_Y).getDataAdapter();
        DataAdapter dataAdapterVrmsZ = mapseries.get(SeriesType.VRMS_Z).getDataAdapter();
        DataAdapter dataAdapterKurtosisX = mapseries.get(SeriesType.KURTOSIS_X).getDataAdapter();
        DataAdapter dataAdapterKurtosisY = mapseries.get(SeriesType.KURTOSIS_Y).getDataAdapter();
        DataAdapter dataAdapterKurtosisZ = mapseries.get(SeriesType.KURTOSIS_Z).getDataAdapter();
        DataAdapter dataAdapterTemperature = mapseries.get(SeriesType.TEMPERATURE).getDataAdapter();
        // The row count comes from the VRMS_X adapter, and the other adapters are read at the same
        // index.
        int count = dataAdapterVrmsX.size();
        StringBuilder sb = new StringBuilder(title);
        for (int i = 0; i < count; i++) {
            Data dataVrmsX = (Data) dataAdapterVrmsX.get(i);
            Data dataVrmsY = (Data) dataAdapterVrmsY.get(i);
            Data dataVrmsZ = (Data) dataAdapterVrmsZ.get(i);
            Data dataKurtosisX = (Data) dataAdapterKurtosisX.get(i);
            Data dataKurtosisY = (Data) dataAdapterKurtosisY.get(i);
            Data dataKurtosisZ = (Data) dataAdapterKurtosisZ.get(i);
            Data dataTemp = (Data) dataAdapterTemperature.get(i);
            sb.append('\n');
            sb.append(sdf.format(dataVrmsX.getX())).append(",");
            sb.append(df.format(dataVrmsX.getY())).append(",");
            sb.append(df.format(dataVrmsY.getY())).append(",");
            sb.append(df.format(dataVrmsZ.getY())).append(",");
            sb.append(df.format(dataKurtosisX.getY())).append(",");
            sb.append(df.format(dataKurtosisY.getY())).append(",");
            sb.append(df.format(dataKurtosisZ.getY())).append(",");
            sb.append(dfTemp.format(dataTemp.getY()));
        }
        return sb.toString();
    }

    public Map<SeriesType, String> getTitlesMap() {
        return titlesMap;
    }

    private String toCSVWeekly() {
        // Returns null when the weekly series have not been computed yet.
        if(mapseries.get(SeriesType.REPORT_VRMS_X)== null )
            return null;
        SimpleDateFormat sdf = properDateFormat();
        String title = getCSVWeeklyTitle();
        StringBuilder sb = new StringBuilder(title);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("##0.00", symbols);
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        DecimalFormat dfTemp = new DecimalFormat("#0.0", symbols);
        dfTemp.setMaximumFractionDigits(1);
        dfTemp.setMinimumFractionDigits(1);
        DataAdapter dataAdapterVrmsX = mapseries.get(SeriesType.REPORT_VRMS_X).getDataAdapter();
        DataAdapter dataAdapterVrmsY = mapseries.get(SeriesType.REPORT_VRMS_Y).getDataAdapter();
        DataAdapter dataAdapterVrmsZ = mapseries.get(SeriesType.REPORT_VRMS_Z).getDataAdapter();
        DataAdapter dataAdapterKurtosisX = mapseries.get(SeriesType.REPORT_KURTOSIS_X).getDataAdapter();
        DataAdapter dataAdapterKurtosisY = mapseries.get(SeriesType.REPORT_KURTOSIS_Y).getDataAdapter();
        DataAdapter dataAdapterKurtosisZ = mapseries.get(SeriesType.REPORT_KURTOSIS_Z).getDataAdapter();
        DataAdapter dataAdapterTemperature = mapseries.get(SeriesType.REPORT_TEMPERATURE).getDataAdapter();
        // Each row holds the timestamp and avg, max and min for the seven band series, giving 22
        // fields that match the header.
        int count = dataAdapterVrmsX.size();
        for (int i = 0; i < count; i++) {
            ReportDatapoint dataVrmsX = (ReportDatapoint) dataAdapterVrmsX.get(i);
            ReportDatapoint dataVrmsY = (ReportDatapoint) dataAdapterVrmsY.get(i);
            ReportDatapoint dataVrmsZ = (ReportDatapoint) dataAdapterVrmsZ.get(i);
            ReportDatapoint dataKurtosisX = (ReportDatapoint) dataAdapterKurtosisX.get(i);
            ReportDatapoint dataKurtosisY = (ReportDatapoint) dataAdapterKurtosisY.get(i);
            ReportDatapoint dataKurtosisZ = (ReportDatapoint) dataAdapterKurtosisZ.get(i);
            ReportDatapoint dataTemp = (ReportDatapoint) dataAdapterTemperature.get(i);
            sb.append('\n');
            sb.append(sdf.format(dataVrmsX.getX())).append(",");
            sb.append(convertToCSVLine(dataVrmsX, df)).append(",");
            sb.append(convertToCSVLine(dataVrmsY, df)).append(",");
            sb.append(convertToCSVLine(dataVrmsZ, df)).append(",");
            sb.append(convertToCSVLine(dataKurtosisX, df)).append(",");
            sb.append(convertToCSVLine(dataKurtosisY, df)).append(",");
            sb.append(convertToCSVLine(dataKurtosisZ, df)).append(",");
            sb.append(convertToCSVLine(dataTemp, dfTemp));
        }
        return sb.toString();
    }

    private SimpleDateFormat properDateFormat() {
        SimpleDateFormat sdf;
        // Japanese locales use the shared Japanese date format from CalendarUtils; every other
        // locale uses the CSV pattern resource.
        if (!Locale.getDefault().getLanguage().equals("ja")) {
            sdf = new SimpleDateFormat(myActivity.getString(R.string.date_format_csv));
        } else {
            sdf = CalendarUtils.japaneseDateFormat;
        }
        return sdf;
    }


    /**
     * Column order is avg, high, low, matching the avg, max, min order of the weekly header.
     */
    private String convertToCSVLine(ReportDatapoint datapoint, DecimalFormat df) {
        StringBuilder sb = new StringBuilder();
        sb.append(df.format(datapoint.getAvg()));
        sb.append(',');
        sb.append(df.format(datapoint.getHigh()));
        sb.append(',');
        sb.append(df.format(datapoint.getLow()));
        return sb.toString();
    }

    /**
     * Builds the 22-column weekly header: timestamp, then avg/max/min for three VRMS axes, three
     * kurtosis axes and temperature.
     */
    private String getCSVWeeklyTitle() {
        UnitsManager unitsManager = new UnitsManager(getActivity());
        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();
        String firstVibrationAxis = sensorOpenSpace.getXLabel(sensorType);
        String secondVibrationAxis = sensorOpenSpace.getYLabel(sensorType);
        String thirdVibrationAxis = sensorOpenSpace.getZLabel(sensorType);
        String vibrationUnit = unitsManager.defaultVelocitySymbol();
        String vrms = getResources().getString(R.string.vrms);
        StringBuilder sb = new StringBuilder()
                .append(getResources().getString(R.string.timestamp)).append(",")
                .append(vrms + firstVibrationAxis + getResources().getString(R.string.avg)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + firstVibrationAxis + getString(R.string.max)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + firstVibrationAxis + getString(R.string.min)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + secondVibrationAxis + getString(R.string.avg)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + secondVibrationAxis + getString(R.string.max)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + secondVibrationAxis + getString(R.string.min)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + thirdVibrationAxis + getString(R.string.avg)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + thirdVibrationAxis + getString(R.string.max)).append(" (" + vibrationUnit + ")").append(",")
                .append(vrms + thirdVibrationAxis + getString(R.string.min)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_x_avg)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_x_max)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_x_min)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_y_avg)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_y_max)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_y_min)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_z_avg)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_z_max)).append(" (" + vibrationUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_kurt_z_min)).append(" (" + vibrationUnit + ")").append(",");
        String temperatureSymbol = unitsManager.defaultTemperatureSymbol();
        String temperatureUnit;
        // Same unit-letter rule as the hourly export.
        if (temperatureSymbol.length() == 1) {
            temperatureUnit = "C";
        } else {
            temperatureUnit = new StringBuffer().append(temperatureSymbol.charAt(1)).toString();
        }
        sb.append(getResources().getString(R.string.chart_title_report_temp_avg)).append(" (" + temperatureUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_temp_max)).append(" (" + temperatureUnit + ")").append(",")
                .append(getResources().getString(R.string.chart_title_report_temp_min)).append(" (" + temperatureUnit + ")");
        return sb.toString();
    }



    /**
     * Three columns per row: timestamp, pressure and temperature. Both adapters come from one
     * record list with one point per record each, so reading them at the same index is aligned.
     */
    private String toPressureCSV() {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(',');
            DecimalFormat df = new DecimalFormat("##0.00", symbols);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            DecimalFormat dfTemp = new DecimalFormat("#0.0", symbols);
            dfTemp.setMaximumFractionDigits(1);
            dfTemp.setMinimumFractionDigits(1);
            SimpleDateFormat sdf = properDateFormat();
            UnitsManager unitsManager = new UnitsManager(getActivity());
            String pressureUnit = unitsManager.defaultPressureSymbol();
            String temperatureSymbol = unitsManager.defaultTemperatureSymbol();
            String temperatureUnit;
            if (temperatureSymbol.length() == 1) {
                temperatureUnit = "C";
            } else {
                temperatureUnit = new StringBuffer().append(temperatureSymbol.charAt(1)).toString();
            }
            String title = myActivity.getString(R.string.timestamp) + "," +
                    myActivity.getString(R.string.pressure_type_label) + " (" + pressureUnit + ")" + "," +
                    getTitlesMapPressure().get(PressureSeriesType.TEMPERATURE) + " (" + temperatureUnit + ")";
            DataAdapter dataAdapterPressure = mapseriesPressure.get(PressureSeriesType.PRESSURE).getDataAdapter();
            DataAdapter dataAdapterTemperature = mapseriesPressure.get(PressureSeriesType.TEMPERATURE).getDataAdapter();
            int count = dataAdapterPressure.size();
            StringBuilder sb = new StringBuilder(title);
            for (int i = 0; i < count; i++) {
                Data dataPressure = (Data) dataAdapterPressure.get(i);
                Data dataTemp = (Data) dataAdapterTemperature.get(i);
                sb.append('\n');
                sb.append(sdf.format(dataPressure.getX())).append(",");
                sb.append(df.format(dataPressure.getY())).append(",");
                sb.append(dfTemp.format(dataTemp.getY()));
            }
            return sb.toString();
        }

    public Map<PressureSeriesType, String> getTitlesMapPressure() {
        return titlesMapPressure;
    }

    // switch to weekly.
    public void switchToWeekly() {
        // Marks the weekly view for iAlert2 devices. Once the mode's series are attached, each
        // visible hourly line is replaced by its band and average line; for example, VRMS_X
        // visible shows REPORT_VRMS_X and REPORT_VRMS_X_AVG.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            showsWeekly = true;
            if (chartMode == ChartMode.VRMS && vibrationSeriesSetToChart ||
                    chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart) {
                // The visible set is captured before anything is hidden, so the conversion knows
                // which series were on.
                ArrayList<CartesianSeries> visibleSeries = getVisibleSeries();
                ArrayList<CartesianSeries> convertedSeries = convertToBandSeries(visibleSeries);
                for (CartesianSeries series : visibleSeries) {
                    series.setHidden(true);
                }
                for (CartesianSeries series : convertedSeries) {
                    series.setHidden(false);
                }
                // Annotations and a redraw happen only in VRMS mode.
                if (shinobiChart != null) {
                    if (chartMode == ChartMode.VRMS) {
                        showAnnotationIfNeeded();
                        redrawChart();
                    }
                }
            }
        }

    }

    /**
     * Maps each series to its band plus the band's average line; series not found in mapseries are
     * skipped.
     */
    private ArrayList<CartesianSeries> convertToBandSeries(ArrayList<CartesianSeries> series) {
        ArrayList<CartesianSeries> returnArray = new ArrayList<CartesianSeries>();
        SeriesType seriesType;
        SeriesType convertedSeriesType;
        for (CartesianSeries s : series) {
            seriesType = seriesTypeForSeries(s);
            if (seriesType != null) {
                convertedSeriesType = convertHourlyTypeToWeekly(seriesType);
                returnArray.add(mapseries.get(convertedSeriesType));
                returnArray.add(mapseries.get(getReportLine(convertedSeriesType)));
            }
        }
        return returnArray;
    }

    // Switch to hourly method
    public void switchToHourly() {
        // Leaves the weekly view: visible bands are replaced by their hourly lines, and all
        // average lines are hidden.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            showsWeekly = false;
            if (chartMode == ChartMode.VRMS && vibrationSeriesSetToChart ||
                    chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart) {
                ArrayList<CartesianSeries> visibleSeries = getVisibleSeries();
                ArrayList<CartesianSeries> convertedSeries = convertToLineSeries(visibleSeries);
                for (CartesianSeries series : visibleSeries) {
                    series.setHidden(true);
                }
                // Average lines are not counted as visible, so they are hidden here explicitly.
                for (CartesianSeries series : mReportLineSeries.values()) {
                    series.setHidden(true);
                }
                for (CartesianSeries series : convertedSeries) {
                    series.setHidden(false);
                }
                if (shinobiChart != null) {
                    if (chartMode == ChartMode.VRMS) {
                        showAnnotationIfNeeded();
                        redrawChart();
                    }
                }
            }
        }
    }
    /**
     * Maps each series to its hourly line; hourly series map to themselves, since the conversion
     * passes them through.
     */
    private ArrayList<CartesianSeries> convertToLineSeries(ArrayList<CartesianSeries> series) {
        ArrayList<CartesianSeries> returnArray = new ArrayList<>();
        SeriesType seriesType;
        SeriesType convertedSeriesType;
        for (CartesianSeries s : series) {
            seriesType = seriesTypeForSeries(s);
            if (seriesType != null) {
                convertedSeriesType = convertWeeklyTypeToHourly(seriesType);
                returnArray.add(mapseries.get(convertedSeriesType));
            }
        }
        return returnArray;
    }

    /**
     * Looks the series up with equals(), whereas getTypeForSeries compares references.
     */
    private SeriesType seriesTypeForSeries(CartesianSeries series) {
        for (SeriesType type : mapseries.keySet()) {
            if (mapseries.get(type).equals(series)) {
                return type;
            }
        }
        return null;
    }

    private SeriesType convertWeeklyTypeToHourly(SeriesType weekly) {
        // Types without a case, such as the average lines, are returned unchanged.
        SeriesType hourly = weekly;
        switch (weekly) {
            case REPORT_VRMS_X:
                hourly = SeriesType.VRMS_X;
                break;
            case REPORT_VRMS_Y:
                hourly = SeriesType.VRMS_Y;
                break;
            case REPORT_VRMS_Z:
                hourly = SeriesType.VRMS_Z;
                break;
            case REPORT_TEMPERATURE:
                hourly = SeriesType.TEMPERATURE;
                break;
            case REPORT_KURTOSIS_X:
                hourly = SeriesType.KURTOSIS_X;
                break;
            case REPORT_KURTOSIS_Y:
                hourly = SeriesType.KURTOSIS_Y;
                break;
            case REPORT_KURTOSIS_Z:
                hourly = SeriesType.KURTOSIS_Z;
                break;
        }
        return hourly;
    }



}
