/*
 * Draws a device's stored vibration, kurtosis and temperature history, or its pressure and
 * temperature history, as an interactive chart in a fragment, and can export the drawn data as CSV
 * text. For the iAlert2 sensor type, records are loaded and turned into series on a background
 * looper thread, then a main-thread step stores them in mapseries and adds the set that matches
 * chartMode. Pressure charts are built on the calling thread with two series and their own axes.
 * State shared by these paths (the chart, the cached record lists, the series maps and the
 * "computed" and "set to chart" flags) is guarded by chartLock between reset() and the two halves
 * of createSeriesConcurrently(). The lifecycle order matters: onCreate() reads arguments and the
 * active peripheral, onCreateView() starts the handlers and builds the chart, and reset() tears
 * all of it down.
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
import com.rentavan.charts.SupportChartFragment;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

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

import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.*;

/**
 * Parent class for all chart fragments. The series are computed by the helper class TrendsChartHelper.
 * Important methods are: initialize(), createSeriesConcurrently(), setVibrationSeriesToChart(), redrawChart().
 */
public class MyFragment extends SupportChartFragment implements ShinobiChart.OnSnapshotDoneListener,
        AwsSyncManager.ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate {

    /**
     * Static, so every instance shares the DBHelper last set in initialize(); each loading,
     * threshold and offset query goes through it, so none of them may run before initialize() has
     * assigned it.
     */
    protected static DBHelper helper;
    /**
     * Packet of the active peripheral, taken in setPeripheralType(); every UnitsManager here gets
     * it through setPacket(), and the trend and threshold queries take it as an argument, so
     * values are scaled for that device.
     */
    protected LEPacket packet;
    /**
     * Set in setPeripheralType(); its ordinal picks the branch in initialize(),
     * buildShinobiChart(), toCSV() and both view switches: the iAlert2 path, the pressure path, or
     * no path at all.
     */
    protected ITTPeripheral.SensorType sensorType;

    /**
     * Created anew on each createSeriesConcurrently() run; it holds the computed series until the
     * main-thread step copies them into mapseries and mReportLineSeries, and reset() asks it to
     * close its own pool.
     */
    private TrendsChartHelper trendsChartHelper;
    /**
     * Refreshed from getShinobiChart() by resetChart() and set to null by reset(); both halves of
     * createSeriesConcurrently() return early when they find it null.
     */
    public ShinobiChart shinobiChart;

    /**
     * Average line series, kept apart so numberOfVisibleSeries() and getVisibleSeries() can skip
     * them; filled by assignSeriesToType() or replaced by the helper's map, and hidden as a group
     * in switchToHourly().
     */
    private HashMap<SeriesType, CartesianSeries> mReportLineSeries = new HashMap<>();

    /**
     * These booleans keep whether the series of the vibration and Kurtosis modes have been computed
     * and whether they have been added to the chart.
     */
    private boolean vibrationSeriesComputed = false;
    /**
     * Once true, setSeries1/2 and the weekly and hourly switches act in VRMS mode;
     * setVibrationSeriesToChart() checks it so the first add happens only once, and resetChart()
     * does not clear it.
     */
    private boolean vibrationSeriesSetToChart = false;

    /**
     * Set on the main thread right after mapseries is filled; setChartMode(KURTOSIS) rebuilds the
     * chart only when this is true, and otherwise waits for the first add.
     */
    private boolean kurtosisSeriesComputed = false;
    /**
     * Gates the kurtosis side of setSeries1/2 and the view switches in the same way as the
     * vibration flag, and stops setKurtosisSeriesToChart() from adding the series a second time.
     */
    private boolean kurtosisSeriesSetToChart = false;

    /**
     * Trend rows cached for the device; loaded lazily by createSeriesConcurrently() or
     * createTrendSeries() and set back to null by reset(), so the next build reads the database
     * again.
     */
    private List<TrendRecord> trendsList;
    /**
     * Report rows cached the same way; createSeriesConcurrently(), createReportLineAdapter() and
     * createBandAdapter() each load it if it is still null.
     */
    private List<ReportRecord> reportRecordsList;
    /**
     * Set by switchToWeekly() and cleared by switchToHourly() on iAlert2 sensors; while true,
     * setSeries1/2 map hourly types to band types, the series-setup methods call switchToWeekly()
     * again after adding series, and toCSV() exports report rows.
     */
    private Boolean showsWeekly = false;

    /**
     * Device id used as the key for every database query; taken from the deviceName argument, or
     * from the peripheral's item title when that argument is null. Sync reports for any other id
     * are ignored.
     */
    protected String mydevice;
    /**
     * The globally active peripheral at onCreate() time; source of packet and sensorType, and of
     * the axis labels written into the CSV headers.
     */
    protected ITTPeripheral peripheral;

    /**
     * Chooses which set, velocity or kurtosis, fills the main y axis; it starts as VRMS. Writing
     * the field directly does not rebuild the chart, whereas setChartMode() does once the series
     * exist.
     */
    public ChartMode chartMode = ChartMode.VRMS;
    /**
     * Read from the repmode argument for iAlert2 sensors only, and passed back unchanged with each
     * snapshot in onSnapshotDone(); newInstance() does not put repmode, so Bundle.getInt() yields
     * 0 for fragments made there.
     */
    private int reportmode;
    /**
     * VRMS puts the velocity series on the main y axis and KURTOSIS puts the kurtosis series
     * there; temperature goes on the second y axis in both modes.
     */
    public enum ChartMode {
        VRMS,
        KURTOSIS
    }

    /**
     * Keys for mapseries and the color maps. Plain VRMS, TEMPERATURE and KURTOSIS types are hourly
     * lines from trend rows, REPORT_ types without AVG are bands from report rows, and the _AVG
     * types are report average lines. createBandSeries() compares ordinals, so reordering
     * constants changes which types it rejects.
     */
    public enum SeriesType {
        VRMS_X,
        VRMS_Y,
        VRMS_Z,
        TEMPERATURE,
        KURTOSIS_X,
        KURTOSIS_Y,
        KURTOSIS_Z,
        FFT_TYPE_X,
        FFT_TYPE_Y,
        FFT_TYPE_Z,
        TWF_TYPE_X,
        TWF_TYPE_Y,
        TWF_TYPE_Z,
        REPORT_VRMS_X,
        REPORT_VRMS_Y,
        REPORT_VRMS_Z,
        REPORT_TEMPERATURE,
        REPORT_KURTOSIS_X,
        REPORT_KURTOSIS_Y,
        REPORT_KURTOSIS_Z,
        REPORT_VRMS_X_AVG,
        REPORT_VRMS_Y_AVG,
        REPORT_VRMS_Z_AVG,
        REPORT_TEMPERATURE_AVG,
        REPORT_KURTOSIS_X_AVG,
        REPORT_KURTOSIS_Y_AVG,
        REPORT_KURTOSIS_Z_AVG,
        GFFT_TYPE_X,
        GFFT_TYPE_Y,
        GFFT_TYPE_Z

    }

    /**
     * Called once the first set of series is on the chart: with VRMS_X or KURTOSIS_X from the
     * iAlert2 setup methods, or with PRESSURE after the pressure chart is built.
     */
    public interface onChartInitializedHandler
    {
        void onChartInitialized(SeriesType seriesType);
        void onChartInitialized(PressureSeriesType pressureSeriesType);
    }


    /**
     * Called at the start of each rebuild after setChartMode(), with VRMS_X or KURTOSIS_X naming
     * the mode now being drawn.
     */
    public interface onChartModeChangedHandler
    {
        void onChartModeChanged(SeriesType seriesType);
    }

    /**
     * Resolved from resources once when the class loads, through the app-wide context, so
     * App.context must already be set before this class is first used.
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
     * Line color per type for hourly and average series, and the single fill color for REPORT_
     * band types; filled in the static block.
     */
    protected static Map<SeriesType, Integer> colorMap = new HashMap<>();
    /**
     * Area color per type for hourly and average lines only; band types have no entry because
     * createBandseriesStyle() reads colorMap alone.
     */
    protected static Map<SeriesType, Integer> areaColorMap = new HashMap<>();
    /**
     * Display names of the hourly types; toCSVHourly() reads the TEMPERATURE entry for its last
     * column header.
     */
    protected static Map<SeriesType, String> titlesMap = new HashMap<>();

    /**
     * Pressure counterparts of the color and title maps, keyed by PressureSeriesType;
     * toPressureCSV() reads the temperature title.
     */
    protected static Map<PressureSeriesType, Integer> colorMapPressure = new HashMap<>();
    protected static Map<PressureSeriesType, Integer> areaColorMapPressure = new HashMap<>();
    protected static Map<PressureSeriesType, String> titlesMapPressure = new HashMap<>();

    /**
     * Null until the static block loads the font asset; static initializers run in source order,
     * so this null assignment comes first and the block overwrites it.
     */
    protected static Typeface axisTypefaceStyle = null;

    /**
     * Types whose visibility is reset when the chart is rebuilt for a mode change; temperature and
     * its report types appear in both lists because temperature is drawn in either mode.
     */
    private static List<SeriesType> vrmsModeTypes = new ArrayList<>();
    private static List<SeriesType> kurtosisModeTypes = new ArrayList<>();

    /**
     * Callable that creates the CartesianSeries for the specified series type:
     * a line series for the hourly types, a band series for the weekly types
     * and a report line series for the weekly average types.
     */
    private class MyCallable implements Callable<CartesianSeries>
    {
        private SeriesType type;

        private MyCallable(SeriesType type)
        {
            this.type = type;
        }

        /**
         * Every type outside the hourly and band groups, including all _AVG types, falls to
         * createReportLineSeries(). The task runs on an executor thread, so the builders read the
         * shared cached lists there.
         */
        @Override
        public CartesianSeries call() throws Exception
        {
            CartesianSeries series = null;
            // when the series type specified is one of these, then create a Line series
            if(type == SeriesType.VRMS_X ||type == SeriesType.VRMS_Y ||type == SeriesType.VRMS_Z  ||type == SeriesType.TEMPERATURE ||type == SeriesType.KURTOSIS_X  ||type == SeriesType.KURTOSIS_Y  ||type == SeriesType.KURTOSIS_Z)
            {
                series = createLineSeries(type);
            }
            else if(type == SeriesType.REPORT_VRMS_X ||type == SeriesType.REPORT_VRMS_Y ||type == SeriesType.REPORT_VRMS_Z ||type == SeriesType.REPORT_TEMPERATURE ||type == SeriesType.REPORT_KURTOSIS_X ||
                    type == SeriesType.REPORT_KURTOSIS_Y ||type == SeriesType.REPORT_KURTOSIS_Z)
            {
                series = createBandSeries(type);
            }
            // if the series is a report line, then create a line series with the respective data adapter
            else
            {
                series = createReportLineSeries(type);
            }
            return series;
        }

        /**
         * invokeAll() returns futures in the same order as the task list, so executeTasks() pairs
         * future i with task i and uses this type as the map key.
         */
        public SeriesType getType()
        {
            return type;
        }
    }

    /**
     * Called when the trends sync for a peripheral is finished. If new data was retrieved
     * for this device, the chart fragment is displayed again.
     */
    @Override

    public void syncManagerDidCompleteTrendsSyncStatusForPeripheral(String tempPID, String syncStatusString,
                                                                    boolean retrievedNewData)
    {

        // Reports for other devices are dropped; tempPID is dereferenced here, so it must not be
        // null.
        if(!tempPID.equals(mydevice))
        {
            return;
        }
        // The work is queued on the series thread and only then passed to the main thread, so it
        // runs after any series work already queued there, such as a pending
        // createSeriesConcurrently().
        seriesHandler.post(new Runnable() {
            @Override
            public void run()
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                         // Only new data causes a rebuild; the cast requires the host activity to
                         // be an AfterDrawerActivity, and myActivity is the one kept from
                         // onAttach().
                         if(retrievedNewData == true)
                         {
                             AfterDrawerActivity activity = (AfterDrawerActivity) myActivity;

                             activity.chart = true ;
                             activity.displayChartFragment(null);

                         }
                    }
                });

            }
        });

    }
    /**
     * Hourly line: colors from the two color maps, crosshair on and points from trend rows via
     * createAdapter(); unlike bands and average lines it starts visible.
     */
    private LineSeries createLineSeries(SeriesType type)
    {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(type));
        lineSeries.setCrosshairEnabled(true);
        lineSeries.setDataAdapter(createAdapter(type));
        return lineSeries;
    }

    /**
     * Pressure counterpart of createLineSeries(); points come from pressure rows and colors from
     * the pressure maps, and the series starts visible.
     */
    private LineSeries createPressureLineSeries(PressureSeriesType type)
    {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createPressureLineSeriesStyle(type));
        lineSeries.setCrosshairEnabled(true);
        lineSeries.setDataAdapter(createPressureAdapter(type));
        return lineSeries;
    }

    /** A band series is responsible to display a band series for a specific given type
     * The data adapter that it creates is appending high & low & an average point
     * @param type*/

    private BandSeries createBandSeries(SeriesType type)
    {
        // Types placed before REPORT_VRMS_X in the enum (ordinals 0 to 12, the hourly and FFT/TWF
        // types) get null; for example KURTOSIS_Z has ordinal 6, below 13.
        if(type.ordinal()  < REPORT_VRMS_X.ordinal())
        {
            return null;
        }
        BandSeries bandSeries = new BandSeries();
        bandSeries.setStyle(createBandseriesStyle(type));
        bandSeries.setCrosshairEnabled(true);
        bandSeries.setDataAdapter(createBandAdapter(type));
        // Bands start hidden; switchToWeekly(), setSeries1/2 or showSeries() reveal them.
        bandSeries.setHidden(true);

        return bandSeries;
    }

    /**
     * Average line for a report type: styled like an hourly line but fed with report averages, and
     * hidden until the weekly view shows it beside its band.
     */
    private CartesianSeries createReportLineSeries(SeriesType type)
    {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(type));
        lineSeries.setCrosshairEnabled(true);
        lineSeries.setDataAdapter(createReportLineAdapter(type));
        lineSeries.setHidden(true);

        return lineSeries;
    }

    /**
     * The type must have entries in both colorMap and areaColorMap, since the values are unboxed
     * into int. Fill starts at NONE; setSeries1/2 switch it to FLAT when one line is the only
     * visible series.
     */
    private LineSeriesStyle createLineSeriesStyle(final SeriesType type)
    {
        LineSeriesStyle style = new LineSeriesStyle();

        int lineColor = getColorMap().get(type);
        int areaColor = getAreaColorMap().get(type);
        style.setLineColor(lineColor);
        style.setAreaColor(areaColor);
        style.setAreaLineColor(lineColor);
        style.setAreaColorBelowBaseline(areaColor);
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1.0f);
        style.setAreaLineWidth(1.0f);
        return style;
    }

    /**
     * Same style as createLineSeriesStyle(), with colors looked up in the pressure maps; the type
     * must have entries in both.
     */
    private LineSeriesStyle createPressureLineSeriesStyle(PressureSeriesType type)
    {

        LineSeriesStyle style = new LineSeriesStyle();
        style.setLineColor(getColorMapPressure().get(type));
        style.setAreaColor(getAreaColorMapPressure().get(type));
        style.setAreaLineColor(getColorMapPressure().get(type));
        style.setAreaColorBelowBaseline(getAreaColorMapPressure().get(type));
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1.0f);
        style.setAreaLineWidth(1.0f);
        return style;
    }

    /**
     * Normal and inverted areas share one color, as do the high and low lines, so the whole band
     * is one colorMap color; a line width of 0 leaves only the filled area.
     */
    private BandSeriesStyle createBandseriesStyle(final SeriesType type)
    {
        BandSeriesStyle style = new BandSeriesStyle();
        int color =  getColorMap().get(type);
        style.setAreaColorNormal(color);
        style.setAreaColorInverted(style.getAreaColorNormal());
        style.setFillShown(true);
        style.setLineColorHigh(color);
        style.setLineColorLow(style.getLineColorHigh());
        style.setLineWidth(0.0f);

        return style;
    }


    /**
     * Puts the device id under deviceName, which setPeripheralType() reads during onCreate(); no
     * repmode is stored here.
     */
    public static MyFragment newInstance (String deviceName)
    {
        MyFragment shinobiFragment = new MyFragment();

        Bundle arguments = new Bundle();
        arguments.putString("deviceName", deviceName);
        shinobiFragment.setArguments(arguments);

        return shinobiFragment;
    }

    /**
     * Background-priority looper thread started in initialize(); chart building and sync callbacks
     * queue work on it, and closeThreadPool() quits it.
     */
    protected  HandlerThread seriesThread;
    /**
     * Computed only for iAlert2 sensor types; it picks the x-axis date format and the sample
     * widest label in createXDateAxis().
     */
    protected boolean isiAlertV3;
    /**
     * Posts to seriesThread; buildShinobiChart() queues createSeriesConcurrently() here.
     */
    protected Handler seriesHandler;
    /**
     * Posts to the main looper; the chart is only changed from work posted here or from lifecycle
     * callbacks.
     */
    protected Handler mainHandler;
    /**
     * Kept from onAttach() and cleared in reset(); axis titles and CSV headers read string
     * resources through it, and the sync callback casts it.
     */
    private Activity myActivity;
    /**
     * Used by executeTasks() through invokeAll(); nothing in this class assigns it, so it must be
     * set before executeTasks() is called.
     */
    protected ThreadPoolExecutor executor;
    /**
     * Loaded in initialize() for iAlert2 sensors and read by showAnnotationIfNeeded(), which does
     * not reload it, to place the high threshold line.
     */
    protected  ThresholdHighRecord thresoldHighRecord;
    /**
     * Loaded next to the high record; showAnnotationIfNeeded() draws it as the yellow low line.
     */
    protected ThresholdLowRecord thresoldLowRecord;
    protected static AxisStyle defaultStyle;

    /**
     * Returns a new AxisStyle on each call, so one axis can change its title orientation, margin
     * and padding without touching another; it reads axisTypefaceStyle, which the static block
     * sets.
     */
    protected static AxisStyle createDefaultStyle()
    {
        final AxisStyle defaultStyle = new AxisStyle();
        defaultStyle.getGridlineStyle().setGridlinesShown(true);
        defaultStyle.getTickStyle().setLabelTypeface(axisTypefaceStyle);
        defaultStyle.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        defaultStyle.getTitleStyle().setPosition(Title.Position.CENTER);
        defaultStyle.getTickStyle().setMajorTicksShown(false);
        defaultStyle.getTickStyle().setMinorTicksShown(false);
        defaultStyle.getTickStyle().setTickGap(1.0f);
        defaultStyle.setLineWidth(0.0f);
        defaultStyle.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        defaultStyle.getTickStyle().setLineColor(Color.GRAY);
        defaultStyle.getTickStyle().setLabelTextSize(8.0f);
        defaultStyle.getTitleStyle().setTypeface(axisTypefaceStyle);
        defaultStyle.getTitleStyle().setTextSize(8.0f);
        defaultStyle.getTitleStyle().setMargin(2.0f);
        defaultStyle.getTitleStyle().setPadding(0);

        return defaultStyle;
    }

    /**
     * Set only when the host is a ReportActivity, and cleared in onDetach(); onSnapshotDone()
     * hands bitmaps to it.
     */
    private  MyFragment.imageManip mListener;
    /**
     * Called after the first series are on the chart; may stay null, and each call site checks for
     * that.
     */
    public onChartInitializedHandler mOnChartInitializedHandler;
    public onChartModeChangedHandler mOnChartModeChangedHandler;

    /**
     * Setter for the handler called after the first series are added; it can be replaced or
     * cleared at any time before that.
     */
    public void setmOnChartInitializedHandler(onChartInitializedHandler mOnChartInitializedHandler)
    {
        this.mOnChartInitializedHandler = mOnChartInitializedHandler;
    }

    /**
     * Setter for the handler told about mode changes; a null value is checked for before each
     * call.
     */
    public void setmOnChartModeChangedHandler(onChartModeChangedHandler mOnChartModeChangedHandler)
    {
        this.mOnChartModeChangedHandler = mOnChartModeChangedHandler;
    }

    /**
     * Keeps the activity for later resource and cast use; for report screens the activity is cast
     * to imageManip, which throws ClassCastException if it does not implement it.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.myActivity = activity;
        if(activity instanceof ReportActivity)
        {
            mListener = (imageManip) activity;
        }
    }

    /**
     * Arguments and the active peripheral must be read before onCreateView(), because initialize()
     * relies on sensorType, mydevice and packet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setPeripheralType();
    }

    /**
     * The superclass view is created first so getShinobiChart() has a chart when initialize()
     * runs; the FFT subclasses do not register as sync delegate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(!(this instanceof FFTFragment1) && !(this instanceof FFTFragment2))
        {
            AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);
        }

        this.initialize();

        return v;
    }

    /**
     * onStop() cleared the delegate, so the chart fragment sets itself again each time it comes
     * back; the FFT subclasses are skipped as on creation.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if(!(this instanceof FFTFragment1) && !(this instanceof FFTFragment2))
        {
            AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(this);
        }
    }

    /**
     * Clears the sync delegate so sync results no longer reach a stopped fragment.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if(!(this instanceof FFTFragment1) && !(this instanceof FFTFragment2))
        {
            AwsSyncManager.getInstance().setTrendsUILabelSyncDelegate(null);
        }
    }

    /**
     * Left empty, without calling super: nothing is written to outState, and onCreate() rebuilds
     * everything from the arguments and the database.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }



    /**
     * Dropping the listener here is what makes onSnapshotDone() discard bitmaps that arrive after
     * detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void reload()
    {

    }

    /**
     * Runs under chartLock so it cannot interleave with either half of createSeriesConcurrently();
     * afterwards both halves find a null chart and return. Cached lists are dropped so the next
     * build reads the database again.
     */
    public void reset()
    {
        synchronized (chartLock)
        {
            shinobiChart = null;
            mReportLineSeries.clear();
            trendsList = null;
            reportRecordsList = null;
            mapseries.clear();
            pressureTrendsList = null;
            mapseriesPressure.clear();
            // Clears queued work on both handlers and quits the series thread before the helper
            // closes its own pool.
            closeThreadPool();
            if (trendsChartHelper != null) {
                trendsChartHelper.closeThreadPoolForTrendsChart();
            }
            // Cleared last; createXDateAxis(), createXPressureDateAxis() and the CSV methods read
            // it, so they need a new onAttach() before use.
            myActivity = null;
        }
    }

/**
 * Setting the peripheral type in order to separate iAlert3 charts from iAlert2 and pressure sensor
 */
    private void setPeripheralType()
    {
        // getArguments() must not be null, so the fragment needs arguments such as those that
        // newInstance() provides.
        mydevice = getArguments().getString("deviceName");
        // The peripheral comes from the global active one, not from mydevice; the deviceName
        // argument only overrides the name used for queries.
        peripheral = ScanScreenHelper.getActivePeripheral();
        packet = peripheral.getPacket();
        if (mydevice == null)
        {
            mydevice = peripheral.getItemTitle();
        }
        sensorType = peripheral.getSensorType();

        // Comparing ordinals gives the same result as comparing the enum constants.
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            // getInt() returns 0 when repmode was not supplied.
            reportmode = getArguments().getInt("repmode");
            isiAlertV3 = ScanScreenHelper.isiAlertV3(mydevice);

        }
        else
        {
            if(sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal())
            {

            }
        }

    }

    /**
     * Important method
     * In this method you initialize a HandlerThread which sends tasks on a separate thread for proceeding
     * You also initialize a main Thread Handler and display the desired shinobi Chart using the buildShinobiChart() method
     * */
    protected void initialize()
    {
        // helper must be set before buildShinobiChart() queues work that queries it.
        helper = DBHelper.getInstance();
        // Each call starts a new thread; closeThreadPool() quits the one currently held in
        // seriesThread.
        seriesThread = new HandlerThread("TrendsSeriesThread", Process.THREAD_PRIORITY_BACKGROUND);
        seriesThread.start();
        // getLooper() waits until the started thread has prepared its looper, so the handler can
        // be built at once.
        Looper seriesLooper = seriesThread.getLooper();
        seriesHandler = new Handler(seriesLooper);
        mainHandler = new Handler(Looper.getMainLooper());
        // Snapshot listening and the stored threshold records are iAlert2-only; the pressure path
        // fetches its thresholds each time it draws.
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            getShinobiChart().setOnSnapshotDoneListener(MyFragment.this);
            thresoldHighRecord = helper.getThresolHigh(mydevice, packet);
            thresoldLowRecord = helper.getThresoldLow(mydevice, packet);
        }
        this.buildShinobiChart();
    }
    /**
     * Drops pending posts on both handlers, so a queued createSeriesConcurrently() or its
     * main-thread step does not run against a torn-down chart, and then quits the series thread.
     */
    protected void closeThreadPool()
    {
        if(seriesHandler != null)
        {
            seriesHandler.removeCallbacksAndMessages(null);

        }
        if(seriesThread != null)
        {
            seriesThread.quit();
        }
        if(mainHandler != null)
        {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * shinobiChart must already be set by resetChart(); the bitmap comes back later through
     * onSnapshotDone().
     */
    public void makerequest()
    {

        shinobiChart.requestSnapshot();
    }

    /**
     * The listener and activity are copied into locals first, so a detach between the check and
     * the posted run cannot turn them to null inside it.
     */
    @Override
    public void onSnapshotDone(final Bitmap snapshot)
    {
        final imageManip listener = mListener;
        final Activity activity = getActivity();
        if(listener != null && activity != null)
        {
            // The callback goes through the UI thread; a snapshot that arrives after detaching is
            // dropped.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    listener.imageDone(MyFragment.this, snapshot, reportmode);
                }
            });
         }

    }

    /**
     * The receiver gets the sending fragment and its reportmode with each bitmap, so it can tell
     * which chart the image came from.
     */
    public interface imageManip
    {
        void imageDone(Fragment fragment, Bitmap bmp, int reportMode);
    }

    /** The method used to set the chart mode.
     * It specifies in which mode there will be the chart shown, either in VRMS or Kurtosis mode
     */

    public void setChartMode(ChartMode mode)
    {
        // The mode is stored even when its series are not ready; the main-thread step of
        // createSeriesConcurrently() then adds the matching set through
        // setVibrationSeriesToChart() or setKurtosisSeriesToChart().
        chartMode = mode;
        if(mode == ChartMode.VRMS)
        {
            if(vibrationSeriesComputed == true)
            {
                // resetChart() strips axes and series first, because the rebuild creates new axes
                // and adds the series again.
                this.resetChart();
                this.setVibrationSeriesToChartAfterChartModeChange();
            }
        }
        if(mode == ChartMode.KURTOSIS)
        {
            if(kurtosisSeriesComputed == true)
            {
                this.resetChart();
                this.setKurtosisSeriesToChartAfterChartModeChange();
            }
        }
    }


    /** The method used when the vibration series have already been loaded during the Chart initialization, and we want to display them again because
     * a chart mode change was done by the user.
     * */
    protected void setVibrationSeriesToChartAfterChartModeChange()
    {
        // The listener hears of the change before the chart is rebuilt.
        if(mOnChartModeChangedHandler != null)
        {
            mOnChartModeChangedHandler.onChartModeChanged(SeriesType.VRMS_X);
        }
        // Restores the hourly view: hourly lines shown, average lines hidden and every non-line
        // series (the bands) hidden, with fill reset to NONE; switchToWeekly() at the end can
        // bring the weekly view back.
        for(SeriesType type : vrmsModeTypes)
        {
            CartesianSeries series = mapseries.get(type);
            if(series instanceof LineSeries)
            {
                LineSeriesStyle lineseriesStyle = (LineSeriesStyle) ((LineSeries) series).getStyle();
                lineseriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
                if(type == REPORT_VRMS_X_AVG || type == REPORT_VRMS_Y_AVG || type == REPORT_VRMS_Z_AVG || type == REPORT_TEMPERATURE_AVG)
                {
                    series.setHidden(true);
                }
                else
                {
                    series.setHidden(false);
                }
            }
            else
            {
                series.setHidden(true);
            }
        }

        // New axes on each rebuild, since resetChart() removed the old ones.
        createAxes(shinobiChart);

        // Added with the chart's default axes, which createAxes() has just set: the date axis and
        // the main y axis.
        shinobiChart.addSeries(mapseries.get(VRMS_X));
        shinobiChart.addSeries(mapseries.get(VRMS_Y));
        shinobiChart.addSeries(mapseries.get(VRMS_Z));

        shinobiChart.addSeries(mapseries.get(REPORT_VRMS_X));
        shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Y));
        shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Z));

        shinobiChart.addSeries(mapseries.get(REPORT_VRMS_X_AVG));
        shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Y_AVG));
        shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Z_AVG));

        Axis xAxis = shinobiChart.getXAxis();
        // Index 1 is the temperature axis that createAxes() adds after setting the main y axis.
        Axis yAxis = shinobiChart.getAllYAxes().get(1);

        shinobiChart.addSeries(mapseries.get(TEMPERATURE), xAxis, yAxis);
        shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE), xAxis, yAxis);
        shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE_AVG), xAxis, yAxis);

        // The range is sized from the VRMS_X thresholds and the current span of the main axis.
        adjustAxisRange(SeriesType.VRMS_X);
        vibrationSeriesSetToChart = true;

        // Returns to the weekly view if it was active, because the loop above showed the hourly
        // lines.
        if(showsWeekly == true)
        {
            this.switchToWeekly();
        }
    }

    /** The method used when the Kurtosis series have already been loaded during the Chart initialization, and we want to display them again because
     * a chart mode change was done by the user.
     * */

    protected void setKurtosisSeriesToChartAfterChartModeChange()
    {
        // Same rebuild as the vibration variant, using the kurtosis list and series; the listener
        // is told first.
        if(mOnChartModeChangedHandler != null)
        {
            mOnChartModeChangedHandler.onChartModeChanged(SeriesType.KURTOSIS_X);
        }
        // Hourly kurtosis and temperature lines are shown, their average lines hidden, and bands
        // hidden.
        for(SeriesType type : kurtosisModeTypes)
        {
            CartesianSeries series = mapseries.get(type);
            if(series instanceof LineSeries)
            {
                LineSeriesStyle lineseriesStyle = (LineSeriesStyle) ((LineSeries) series).getStyle();
                lineseriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
                if(type == REPORT_KURTOSIS_X_AVG || type == REPORT_KURTOSIS_Y_AVG || type == REPORT_KURTOSIS_Z_AVG || type == REPORT_TEMPERATURE_AVG)
                {
                    series.setHidden(true);
                }
                else
                {
                    series.setHidden(false);
                }
            }
            else
            {
                series.setHidden(true);
            }
        }
        // Fresh axes, since resetChart() removed the previous ones.
        createAxes(shinobiChart);
        shinobiChart.addSeries(mapseries.get(KURTOSIS_X));
        shinobiChart.addSeries(mapseries.get(KURTOSIS_Y));
        shinobiChart.addSeries(mapseries.get(KURTOSIS_Z));

        shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_X));
        shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Y));
        shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Z));

        shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_X_AVG));
        shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Y_AVG));

        shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Z_AVG));

        Axis xAxis = shinobiChart.getXAxis();
        // Index 1 is the temperature axis added by createAxes().
        Axis yAxis = shinobiChart.getAllYAxes().get(1);

        shinobiChart.addSeries(mapseries.get(TEMPERATURE), xAxis, yAxis);
        shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE), xAxis, yAxis);
        shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE_AVG), xAxis, yAxis);

        // As in setKurtosisSeriesToChart(), the range uses the VRMS_X thresholds.
        adjustAxisRange(SeriesType.VRMS_X);
        kurtosisSeriesSetToChart = true;

        if(showsWeekly == true)
        {
            this.switchToWeekly();
        }
    }

    /**
     * The method used internally in order to set up the chart.
     * The chart style is set, then the series are created on the series thread for the iAlert sensor,
     * or added directly for the pressure sensor.
     */

    protected void  buildShinobiChart()
    {
        // resetChart() also assigns shinobiChart, which the style calls below need.
        resetChart();
        ChartStyle chartStyle = shinobiChart.getStyle();
        chartStyle.setBackgroundColor(Color.WHITE);
        chartStyle.setCanvasBackgroundColor(ContextCompat.getColor(App.context, R.color.chart_bg));
        chartStyle.setPlotAreaBackgroundColor(Color.WHITE);
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            // For iAlert2 the database reads and conversions run on the series thread; the series
            // are added to the chart later from the main thread.
            seriesHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    createSeriesConcurrently();
                }
            });
        }
        else if( sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal())
        {

            // The pressure chart is built synchronously on the calling thread, including its
            // database reads.
            this.createPressureAxes(shinobiChart);

            mapseriesPressure = createPressureSeries();

            shinobiChart.addSeries(mapseriesPressure.get(PressureSeriesType.PRESSURE));
            // Temperature goes on the second y axis that createPressureAxes() added.
            shinobiChart.addSeries(mapseriesPressure.get(PressureSeriesType.TEMPERATURE), shinobiChart.getXAxis(), shinobiChart.getAllYAxes().get(1));

            // Ranges come after the series are added, because adjustPressureAxisRanges() reads
            // each axis's data range.
            this.adjustPressureAxisRanges();

            // Threshold lines are drawn only when exactly one series is visible; with both shown
            // there are none.
            this.showPressureAnnotationIfNeeded();
            if(mOnChartInitializedHandler != null)
            {
                mOnChartInitializedHandler.onChartInitialized(PressureSeriesType.PRESSURE);
                Log.d("Threads.Debug", "did: onChartInitialized");
            }
        }

    }
    /**
     * Removes both axes and every series but keeps the chart object and its style; it does nothing
     * when the chart has no y axis yet, as on the first build.
     */
    private void resetChart()
    {
        shinobiChart = getShinobiChart();
        if (shinobiChart != null && shinobiChart.getYAxis() != null)
        {
            Axis xAxis = shinobiChart.getXAxis();
            List<Axis<?, ?>> yAxis = shinobiChart.getAllYAxes();
            shinobiChart.removeXAxis(xAxis);
            shinobiChart.removeYAxis(yAxis.get(0));
            if (yAxis.size() > 1)
            {
                shinobiChart.removeYAxis(yAxis.get(1));
            }
            List<Series<?>> originalseries = shinobiChart.getSeries();
            // Iterates over a copy so removing series cannot disturb the loop.
            for (Series series : new ArrayList<>(originalseries))
            {
                shinobiChart.removeSeries(series);
            }
        }

    }
    /**
     * Guards shinobiChart and the cached lists between reset() and the two halves of
     * createSeriesConcurrently().
     */
    private final Object chartLock = new Object();

    /**
     * Background half under chartLock: loads the rows, has the helper compute every series, then
     * posts a main-thread half that stores them and adds the set for the current mode. Must run
     * off the main thread, since it blocks on database reads.
     */
    public void createSeriesConcurrently()
    {
        synchronized (chartLock)
        {
            if(shinobiChart == null)
            {
                return;
            }
            Log.d("Threads.Debug", "will: createTrendSeries.FOR Sublists: ");
            if(trendsList == null)
            {
                trendsList = helper.getAllTrends(mydevice, packet);
            }
            if(reportRecordsList == null)
            {
                reportRecordsList = helper.getAllReports(mydevice);
            }
            trendsChartHelper = new TrendsChartHelper();
            // The helper gets the cached rows and the number 500 for both trends and reports.
            trendsChartHelper.setTrendRecords(trendsList, 500);
            trendsChartHelper.setReportRecords(reportRecordsList, 500);
            UnitsManager manager = new UnitsManager();
            manager.setPacket(packet);
            float temperatureOffset = 0;
            // The device's temperature offset from the database, passed to the helper for the
            // temperature series; the 0 above is always overwritten.
            temperatureOffset = helper.getTemperatureOffset(mydevice);
            trendsChartHelper.computeSeriesConcurrently(manager, temperatureOffset);
        }

        // Posted after chartLock is released, and the lock is taken again on the main thread; the
        // null check there catches a reset() that ran in between.
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                synchronized (chartLock)
                {
                    if (shinobiChart == null)
                    {
                        return;
                    }
                    mapseries = trendsChartHelper.getSeries();
                    mReportLineSeries = trendsChartHelper.getmReportLineSeries();
                    // With no series there is nothing to draw; both computed flags stay false, so
                    // setChartMode() will not rebuild either.
                    if (mapseries.isEmpty())
                    {
                        return;
                    }
                    // Both flags are set and both setters called, but each setter acts only when
                    // chartMode matches it, so at most one set of series is added.
                    vibrationSeriesComputed = true;
                    setVibrationSeriesToChart();
                    kurtosisSeriesComputed = true;
                    setKurtosisSeriesToChart();
                }
            }
        });
        Log.d("Threads.Debug", "did: createTrendSeries.FOR Sublists: ");
    }

    /**
     * Runs the tasks on the executor, stores each created series in the given map
     * and runs again the tasks that failed.
     */
    protected void executeTasks(HashMap<SeriesType, CartesianSeries> mapseries,
                                List<Callable<CartesianSeries>> tasks)
    {
        List<Future<CartesianSeries>> futures;

        try
        {
            // invokeAll() waits for every task, so each future read below has already finished.
            futures = executor.invokeAll(tasks);
        }
        catch (Throwable throwable) {
            throwable.printStackTrace();
            executeTasks(mapseries, tasks);
            return;
        }

        List<Callable<CartesianSeries>> failedTasks = new ArrayList<>();

        // Futures and tasks share indexes; every task must be a MyCallable for the cast below.
        int count = tasks.size();
        for (int i = 0; i < count; i++)
        {
            MyCallable task = (MyCallable) tasks.get(i);

            try
            {
                SeriesType type = task.getType();
                // get() rethrows a task's own exception wrapped in ExecutionException, which puts
                // that task in failedTasks.
                CartesianSeries series = futures.get(i).get();
                // each time a task is executed and the result is written in the mapseries
                // then it's important to make sure that the access to this map is atomic, by synchronizing it
                synchronized (mapLock)
                {
                    mapseries.put(type, series);
                }
                // the report line series are also kept in mReportLineSeries
                assignSeriesToType(type, series);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                failedTasks.add(task);
            }
        }

        // Failed tasks are run again through a recursive call that carries only them; series
        // already stored stay in the map.
        if (!failedTasks.isEmpty())
        {
            executeTasks(mapseries, failedTasks);
        }
    }

    /**
     * Only types outside the hourly and band groups, such as REPORT_VRMS_X_AVG, are put in
     * mReportLineSeries, which the visible-series counts leave out.
     */
    protected void assignSeriesToType(SeriesType type, final CartesianSeries series)
    {
        if(type == SeriesType.VRMS_X ||type == SeriesType.VRMS_Y ||type == SeriesType.VRMS_Z  ||type == SeriesType.TEMPERATURE ||type == SeriesType.KURTOSIS_X  ||type == SeriesType.KURTOSIS_Y  ||type == SeriesType.KURTOSIS_Z|| type == REPORT_VRMS_X ||type == REPORT_VRMS_Y ||type == REPORT_VRMS_Z ||type == REPORT_TEMPERATURE ||type == REPORT_KURTOSIS_X ||
                type == REPORT_KURTOSIS_Y ||type == REPORT_KURTOSIS_Z )
        {
             return;
        }
        mReportLineSeries.put(type, series);
    }



    /** The method that is responsible for displaying the series of VIBRATION MODE for the first time on chart.
     * Once the vibration series have been set to the chart, the boolean vibrationSeriesSetToChart is true
     * and this method does nothing.
     */

    protected void setVibrationSeriesToChart()
    {
        // Runs once per fragment, since resetChart() does not clear the flag; later rebuilds go
        // through setVibrationSeriesToChartAfterChartModeChange().
        if(chartMode == ChartMode.VRMS && vibrationSeriesSetToChart == false)
        {
            Log.d("Threads.Debug", "will: setVibrationSeriesToChart.addSeries");

            // Axes are created before any series is added, so the series without explicit axes
            // land on the main y axis and the date axis.
            createAxes(shinobiChart);
            shinobiChart.addSeries(mapseries.get(VRMS_X));
            shinobiChart.addSeries(mapseries.get(VRMS_Y));
            shinobiChart.addSeries(mapseries.get(VRMS_Z));
            shinobiChart.addSeries(mapseries.get(REPORT_VRMS_X));
            shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Y));
            shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Z));
            shinobiChart.addSeries(mapseries.get(REPORT_VRMS_X_AVG));
            shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Y_AVG));
            shinobiChart.addSeries(mapseries.get(REPORT_VRMS_Z_AVG));

            Axis xAxis = shinobiChart.getXAxis();
            Axis yAxis = shinobiChart.getAllYAxes().get(1);
            // Temperature and its band and average line are placed on the second y axis, index 1.
            shinobiChart.addSeries(mapseries.get(TEMPERATURE), xAxis, yAxis);
            shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE), xAxis, yAxis);
            shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE_AVG), xAxis, yAxis);
            Log.d("Threads.Debug", "did: setVibrationSeriesToChart.addSeries");

            // Sizes the main y axis from the VRMS_X thresholds before any weekly switch.
            adjustAxisRange(SeriesType.VRMS_X);
            vibrationSeriesSetToChart = true;

            if(showsWeekly == true)
            {
                this.switchToWeekly();
            }
            // The listener is called last, after the ranges and any weekly switch have been
            // applied.
            if(mOnChartInitializedHandler != null)
            {
                mOnChartInitializedHandler.onChartInitialized(SeriesType.VRMS_X);
                Log.d("Threads.Debug", "did: onChartInitialized");
            }

        }

    }

    /**
     * The method that is responsible for displaying the series of Kurtosis MODE for the FIRST time on chart.
     * The same applies to this mode as to setVibrationSeriesToChart().
     */
    protected void setKurtosisSeriesToChart()
    {
        // Same steps as the vibration setup, for the kurtosis series; it only acts in KURTOSIS
        // mode and only once.
        if(chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart == false)
        {

            createAxes(shinobiChart);
            shinobiChart.addSeries(mapseries.get(KURTOSIS_X));
            shinobiChart.addSeries(mapseries.get(KURTOSIS_Y));
            shinobiChart.addSeries(mapseries.get(KURTOSIS_Z));
            shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_X));

            shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Y));

            shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Z));

            shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_X_AVG));

            shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Y_AVG));
            shinobiChart.addSeries(mapseries.get(REPORT_KURTOSIS_Z_AVG));

            Axis xAxis = shinobiChart.getXAxis();
            // Index 1 is the temperature axis created by createAxes().
            Axis yAxis = shinobiChart.getAllYAxes().get(1);

            shinobiChart.addSeries(mapseries.get(TEMPERATURE), xAxis, yAxis);
            shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE), xAxis, yAxis);
            shinobiChart.addSeries(mapseries.get(REPORT_TEMPERATURE_AVG), xAxis, yAxis);

            // The range is sized from the VRMS_X thresholds even in kurtosis mode.
            adjustAxisRange(SeriesType.VRMS_X);
            kurtosisSeriesSetToChart = true;

            if(showsWeekly == true)
            {
                this.switchToWeekly();
            }
            // The listener receives KURTOSIS_X to signal that the kurtosis set is now shown.
            if(mOnChartInitializedHandler != null)
            {
                mOnChartInitializedHandler.onChartInitialized(SeriesType.KURTOSIS_X);
            }
        }

    }
    /** Guards the writes to the series map in executeTasks. */
    private final Object mapLock = new Object();
    /**
     * Rebuilds visibleTypes as the three axis types of the current mode plus temperature, using
     * band types in weekly view; for example weekly in KURTOSIS mode gives REPORT_KURTOSIS_X, Y, Z
     * and REPORT_TEMPERATURE.
     */
    private void resetVisibleTypes()
    {
        visibleTypes.clear();
        if(showsWeekly == false)
        {
            if(chartMode == ChartMode.VRMS)
            {
                visibleTypes.add(VRMS_X);
                visibleTypes.add(VRMS_Y);
                visibleTypes.add(VRMS_Z);
            }
            else
            {
                visibleTypes.add(KURTOSIS_X);
                visibleTypes.add(KURTOSIS_Y);
                visibleTypes.add(KURTOSIS_Z);
            }
            visibleTypes.add(TEMPERATURE);
        }
        else
        {
            if(chartMode == ChartMode.VRMS)
            {
                visibleTypes.add(REPORT_VRMS_X);
                visibleTypes.add(REPORT_VRMS_Y);
                visibleTypes.add(REPORT_VRMS_Z);
            }
            else
            {
                visibleTypes.add(REPORT_KURTOSIS_X);
                visibleTypes.add(REPORT_KURTOSIS_Y);
                visibleTypes.add(REPORT_KURTOSIS_Z);
            }
            visibleTypes.add(REPORT_TEMPERATURE);
        }
    }

    /**
     * The following methods are used for the pressure sensor chart.
     * The method createPressureSeries() creates the pressure series using the createPressureTrendSeries
     * An adapter is created in createPressureTrendSeries

     */

    protected SimpleDataAdapter<Date, Double> createPressureAdapter(PressureSeriesType type)
    {

        // Overridable hook; the base version reads the cached pressure rows.
        return createPressureTrendSeries(type);

    }

    /**
     * The pressure chart's two series by type; replaced in buildShinobiChart() and cleared in
     * reset().
     */
    Map<PressureSeriesType, CartesianSeries> mapseriesPressure = new HashMap<>();
    /**
     * Builds both series fresh on each call; the first adapter built loads pressureTrendsList, and
     * the second reuses it.
     */
    public HashMap<PressureSeriesType, CartesianSeries> createPressureSeries()
    {
        HashMap<PressureSeriesType, CartesianSeries> seriesMap = new HashMap<>();
        seriesMap.put(PressureSeriesType.PRESSURE, createPressureLineSeries(PressureSeriesType.PRESSURE));
        seriesMap.put(PressureSeriesType.TEMPERATURE, createPressureLineSeries(PressureSeriesType.TEMPERATURE));
        return seriesMap;
    }


    /**
     * Loads the pressure rows once and reuses them until reset() clears the cache.
     */
    public SimpleDataAdapter<Date, Double>  createPressureTrendSeries(PressureSeriesType type)
    {
        if(pressureTrendsList == null)
        {
            pressureTrendsList = helper.getAllPressureSensorTrends(mydevice);

        }
        return createPressureTrendSeries(type, pressureTrendsList);
    }

    /**
     * Cached pressure rows for the device; null until first needed and after reset().
     */
    private List<PressureTrendRecord> pressureTrendsList;
    /**
     * One point per record, in list order, for the requested type; pressure is converted to the
     * display unit, and temperature with the conversion that also takes mydevice.
     */
    public SimpleDataAdapter<Date, Double> createPressureTrendSeries(PressureSeriesType type, List<PressureTrendRecord> list)
    {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();
        // Since it's pressure sensor, it has no reference to the packet
        UnitsManager manager = new UnitsManager();
        for(PressureTrendRecord record : list)
        {
            switch (type)
            {
                case PRESSURE:
                    Double pressure = manager.convertToDefaultPressure(record.getPressure());
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), pressure));
                    break;
                case TEMPERATURE:
                    dataAdapter.add(new DataPoint(record.getTimestampDate(),
                            manager.convertToDefaultTemperature(record.getTemperature(), mydevice)));
                    break;
                default:
                    break;
            }

        }
        return dataAdapter;
    }

    /**
     * Overridable hook; the base version builds points from the cached trend rows.
     */
    protected SimpleDataAdapter<Date, Double> createAdapter(SeriesType type)
    {
        return createTrendSeries(type);
    }
    /**
     * Makes the lazy load in createTrendSeries() happen once when several MyCallable tasks build
     * hourly series at the same time.
     */
    private final Object trendsLock = new Object();
    public SimpleDataAdapter<Date, Double> createTrendSeries(SeriesType type)
    {
        synchronized (trendsLock)
        {
            if(trendsList == null)
            {
                trendsList = helper.getAllTrends(mydevice, packet);
            }
        }
        // The list read outside the lock is the one loaded inside it or on an earlier call.
        return createTrendSeries(type, trendsList);

    }

    /**
     * Two record formats: with no X velocity in IPS the raw values are scaled by UnitsManager (X/Y
     * and Z use separate scalings) before unit conversion, otherwise stored IPS values only need
     * unit conversion and kurtosis is used as stored.
     */
    public SimpleDataAdapter<Date, Double> createTrendSeries(SeriesType type, List<TrendRecord> list)
    {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();

        UnitsManager manager = new UnitsManager();
        manager.setPacket(packet);
        float temperatureOffset = 0;

        // The offset is only fetched for TEMPERATURE, so other types skip that query; with a null
        // mydevice it stays 0.
        if(type.ordinal() == SeriesType.TEMPERATURE.ordinal())
        {
            if(mydevice != null)
            {
                temperatureOffset = helper.getTemperatureOffset(mydevice);
            }
        }
        Log.d("Threads.Debug", "will: createTrendSeries.FOR: " + type.toString());
        for(TrendRecord record : list)
        {
            // The null test on the X value alone chooses the format for every field of the record.
            if((record.getVrmsXInIPS() == null))
            {
                switch (type)
                {
                    case VRMS_X:
                        Double vrmsX = (double) record.getVrmsX();
                        vrmsX = manager.scaleVRMS_XYToIPS(vrmsX);
                        vrmsX = manager.convertToDefaultVelocity(vrmsX);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsX));
                        break;
                    case VRMS_Y:
                        Double vrmsY = (double) record.getVrmsY();
                        vrmsY = manager.scaleVRMS_XYToIPS(vrmsY);
                        vrmsY = manager.convertToDefaultVelocity(vrmsY);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsY));
                        break;
                    case VRMS_Z:
                        Double vrmsZ = (double) record.getVrmsZ();
                        vrmsZ = manager.scaleVRMS_ZToIPS(vrmsZ);
                        vrmsZ = manager.convertToDefaultVelocity(vrmsZ);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsZ));
                        break;
                    case TEMPERATURE:
                        // The offset is added before unit conversion, so it is in the stored unit;
                        // for example a stored 20.0 with offset 1.5 becomes 21.5 before
                        // conversion.
                        Double temperature = (double) (record.getTemperature() + temperatureOffset);
                        temperature =  manager.convertToDefaultTemperature(temperature);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), temperature));
                        break;

                    case KURTOSIS_X:
                        Double kurtosisX = (double) record.getKurtosisX();
                        kurtosisX =  manager.scaleKurtosisXY(kurtosisX);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisX));
                        break;

                    case KURTOSIS_Y:
                        Double kurtosisY = (double) record.getKurtosisY();
                        kurtosisY =  manager.scaleKurtosisXY(kurtosisY);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisY));
                        break;
                    case KURTOSIS_Z:
                        Double kurtosisZ = (double) record.getKurtosisZ();
                        kurtosisZ =  manager.scaleKurtosisZ(kurtosisZ);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisZ));
                        break;
                    // Types outside these seven add no points, which yields an empty adapter.
                    default:
                        break;
                }
            }
            else
            {
                switch (type)
                {
                    case VRMS_X:
                        Double vrmsX = record.getVrmsXInIPS();
                        vrmsX = manager.convertToDefaultVelocity(vrmsX);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsX));
                        break;
                    case VRMS_Y:
                        Double vrmsY = record.getVrmsYInIPS();
                        vrmsY = manager.convertToDefaultVelocity(vrmsY);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsY));
                        break;
                    case VRMS_Z:
                        Double vrmsZ = record.getVrmsZInIPS();
                        vrmsZ = manager.convertToDefaultVelocity(vrmsZ);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsZ));
                        break;
                    case TEMPERATURE:
                        // Same offset rule as the raw format: added before conversion.
                        Double temperature = (double) (record.getTemperature() + temperatureOffset);
                        temperature =  manager.convertToDefaultTemperature(temperature);
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), temperature));
                        break;
                    case KURTOSIS_X:
                        Double kurtosisX = record.getKurtosisXInIPS();
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisX));
                        break;
                    case KURTOSIS_Y:
                        Double kurtosisY = record.getKurtosisYInIPS();
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisY));
                        break;
                    case KURTOSIS_Z:
                        Double kurtosisZ = record.getKurtosisZInIPS();
                        dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisZ));
                        break;
                    default:
                        break;
                }
            }
        }

        Log.d("Threads.Debug", "did: createTrendSeries.FOR: " + type.toString());
        return dataAdapter;
    }

    /**
     * One point per report at its average, scaled and converted exactly as createBandAdapter()
     * does, so an average line lies inside its band.
     */
    private DataAdapter<?, ?> createReportLineAdapter(SeriesType type)
    {
        if(reportRecordsList == null)
        {
            reportRecordsList = helper.getAllReports(mydevice);
        }

        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();
        UnitsManager manager = new UnitsManager();
        manager.setPacket(packet);
        float temperatureOffset = 0;

        // The offset is fetched only for the temperature average line.
        if(type.ordinal() == SeriesType.REPORT_TEMPERATURE_AVG.ordinal())

        {
            if(mydevice != null)
            {
                temperatureOffset = helper.getTemperatureOffset(mydevice);
            }
        }

        for(ReportRecord record : reportRecordsList)
        {
            switch (type)
            {
                case REPORT_VRMS_X_AVG:
                    Double vrmsX = (double) record.getVrmsX().getAvg();
                    vrmsX = manager.scaleVRMS_XYToIPS(vrmsX);
                    vrmsX = manager.convertToDefaultVelocity(vrmsX);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsX));
                    break;
                case REPORT_VRMS_Y_AVG:
                    Double vrmsY = (double) record.getVrmsY().getAvg();
                    vrmsY = manager.scaleVRMS_XYToIPS(vrmsY);
                    vrmsY = manager.convertToDefaultVelocity(vrmsY);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsY));
                    break;
                case REPORT_VRMS_Z_AVG:
                    Double vrmsZ = (double) record.getVrmsZ().getAvg();
                    vrmsZ = manager.scaleVRMS_ZToIPS(vrmsZ);
                    vrmsZ = manager.convertToDefaultVelocity(vrmsZ);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), vrmsZ));
                    break;
                case REPORT_TEMPERATURE_AVG:
                    // The offset is added to the stored average before conversion, as for hourly
                    // temperature.
                    Double temperature = (double) (record.getTemperature().getAvg() + temperatureOffset);
                    temperature = manager.convertToDefaultTemperature(temperature);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), temperature));
                    break;
                case REPORT_KURTOSIS_X_AVG:
                    Double kurtosisX = (double) record.getKurtosisX().getAvg();
                    kurtosisX =  manager.scaleKurtosisXY(kurtosisX);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisX));
                    break;
                case REPORT_KURTOSIS_Y_AVG:
                    Double kurtosisY = (double) record.getKurtosisY().getAvg();
                    kurtosisY = manager.scaleKurtosisXY(kurtosisY);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisY));
                    break;
                case REPORT_KURTOSIS_Z_AVG:
                    Double kurtosisZ = (double) record.getKurtosisZ().getAvg();
                    kurtosisZ =  manager.scaleKurtosisZ(kurtosisZ);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), kurtosisZ));
                    break;
                // Types other than the seven _AVG ones add no points.
                default:
                    break;
            }
        }
        return dataAdapter;
    }

    /**
     * Each report gives a ReportDatapoint holding low, high and average, each scaled and converted
     * the same way; toCSVWeekly() later casts these points back to ReportDatapoint.
     */
    private DataAdapter<?, ?> createBandAdapter(SeriesType type)
    {
        if(reportRecordsList == null)
        {
            reportRecordsList = helper.getAllReports(mydevice);
        }

        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();
        UnitsManager manager = new UnitsManager();
        manager.setPacket(packet);
        float temperatureOffset = 0;

        // The offset is fetched only for REPORT_TEMPERATURE; for example min 18, max 24, avg 21
        // with offset 1 become 19, 25 and 22 before conversion.
        if(type.ordinal() == SeriesType.REPORT_TEMPERATURE.ordinal())

        {
            if(mydevice != null)
            {
                temperatureOffset = helper.getTemperatureOffset(mydevice);
            }
        }

        for(ReportRecord record : reportRecordsList)
        {
            switch (type)
            {
                case REPORT_VRMS_X:
                    // The maximum becomes the band's high and the minimum its low, matching the
                    // argument order of the ReportDatapoint constructor.
                    Double vrmsX = (double) record.getVrmsX().getMax();
                    Double vrmsXMin = (double) record.getVrmsX().getMin();
                    Double vrmsXavg = (double) record.getVrmsX().getAvg();
                    vrmsX = manager.scaleVRMS_XYToIPS(vrmsX);
                    vrmsXMin = manager.scaleVRMS_XYToIPS(vrmsXMin);
                    vrmsXavg = manager.scaleVRMS_XYToIPS(vrmsXavg);
                    vrmsXavg = manager.convertToDefaultVelocity(vrmsXavg);
                    vrmsX = manager.convertToDefaultVelocity(vrmsX);
                    vrmsXMin = manager.convertToDefaultVelocity(vrmsXMin);
                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(),  vrmsXMin, vrmsX, vrmsXavg)); /** Data point with low, high and average values */
                    break;
                case REPORT_VRMS_Y:
                    Double vrmsY = (double) record.getVrmsY().getMax();
                    Double vrmsYMin = (double) record.getVrmsY().getMin();
                    Double vrmsYavg = (double) record.getVrmsY().getAvg();
                    vrmsY = manager.scaleVRMS_XYToIPS(vrmsY);
                    vrmsYMin = manager.scaleVRMS_XYToIPS(vrmsYMin);
                    vrmsYavg = manager.scaleVRMS_XYToIPS(vrmsYavg);
                    vrmsYavg = manager.convertToDefaultVelocity(vrmsYavg);
                    vrmsY = manager.convertToDefaultVelocity(vrmsY);
                    vrmsYMin = manager.convertToDefaultVelocity(vrmsYMin);
                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(), vrmsYMin, vrmsY, vrmsYavg));
                    break;
                case REPORT_VRMS_Z:
                    Double vrmsZ = (double) record.getVrmsZ().getMax();
                    Double vrmsZMin = (double) record.getVrmsZ().getMin();
                    Double vrmsZavg = (double) record.getVrmsZ().getAvg();
                    vrmsZ = manager.scaleVRMS_ZToIPS(vrmsZ);
                    vrmsZMin = manager.scaleVRMS_ZToIPS(vrmsZMin);
                    vrmsZavg = manager.scaleVRMS_ZToIPS(vrmsZavg);
                    vrmsZavg = manager.convertToDefaultVelocity(vrmsZavg);
                    vrmsZ = manager.convertToDefaultVelocity(vrmsZ);
                    vrmsZMin = manager.convertToDefaultVelocity(vrmsZMin);
                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(), vrmsZMin, vrmsZ, vrmsZavg));
                    break;
                case REPORT_TEMPERATURE:
                    // The same offset shifts low, high and average equally, so the band's width
                    // does not change.
                    Double temperature = (double) (record.getTemperature().getMax() + temperatureOffset);
                    Double temperatureMin = (double) (record.getTemperature().getMin() + temperatureOffset);
                    Double tempAvg = (double) (record.getTemperature().getAvg() + temperatureOffset);
                    temperature = manager.convertToDefaultTemperature(temperature);
                    tempAvg = manager.convertToDefaultTemperature(tempAvg);
                    temperatureMin = manager.convertToDefaultTemperature(temperatureMin);
                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(), temperatureMin, temperature, tempAvg));
                    break;
                case REPORT_KURTOSIS_X:
                    Double kurtosisX = (double) record.getKurtosisX().getMax();
                    Double kurtosisXMin = (double) record.getKurtosisX().getMin();
                    Double kurtosisXAvg =  (double) record.getKurtosisX().getAvg();
                    kurtosisX =  manager.scaleKurtosisXY(kurtosisX);
                    kurtosisXMin = manager.scaleKurtosisXY(kurtosisXMin);
                    kurtosisXAvg = manager.scaleKurtosisXY(kurtosisXAvg);
                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(), kurtosisXMin, kurtosisX, kurtosisXAvg));
                    break;
                case REPORT_KURTOSIS_Y:
                    Double kurtosisY = (double) record.getKurtosisY().getMax();
                    Double kurtosisYMin = (double) record.getKurtosisY().getMin();
                    Double kurtosisYAvg =  (double) record.getKurtosisY().getAvg();
                    kurtosisY = manager.scaleKurtosisXY(kurtosisY);
                    kurtosisYMin =  manager.scaleKurtosisXY(kurtosisYMin);
                    kurtosisYAvg =  manager.scaleKurtosisXY(kurtosisYAvg);
                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(), kurtosisYMin, kurtosisY, kurtosisYAvg));
                    break;
                case REPORT_KURTOSIS_Z:
                    Double kurtosisZ = (double) record.getKurtosisZ().getMax();
                    Double kurtosisZMin = (double) record.getKurtosisZ().getMin();
                    Double kurtosisZAvg =  (double) record.getKurtosisZ().getAvg();
                    kurtosisZ =  manager.scaleKurtosisZ(kurtosisZ);
                    kurtosisZMin = manager.scaleKurtosisZ(kurtosisZMin);
                    kurtosisZAvg = manager.scaleKurtosisZ(kurtosisZAvg);

                    dataAdapter.add(new ReportDatapoint(record.getTimestampDate(), kurtosisZMin, kurtosisZ, kurtosisZAvg));
                    break;
                // Types other than the seven band types add no points.
                default:
                    break;
            }
        }
        return dataAdapter;
    }


    /**
     * Static, so createLineSeriesStyle() and createBandseriesStyle() read the one shared map.
     */
    public static Map<SeriesType, Integer> getColorMap()
    {
        return colorMap;
    }

    public Map<PressureSeriesType, Integer> getColorMapPressure()
    {
        return colorMapPressure;
    }

    public static Map<SeriesType, Integer> getAreaColorMap()
    {
        return areaColorMap;
    }

    public Map<PressureSeriesType, Integer> getAreaColorMapPressure()
    {
        return areaColorMapPressure;
    }

    /**
     * Runs once when the class loads; the color fields above are already set, because static
     * initializers run in source order.
     */
    static
    {

        colorMap.put(SeriesType.TEMPERATURE, gray_color);
        colorMap.put(SeriesType.VRMS_X, red_color);
        colorMap.put(SeriesType.VRMS_Y, green_color);
        colorMap.put(SeriesType.VRMS_Z, blue_color);
        colorMap.put(KURTOSIS_X, red_color);
        colorMap.put(KURTOSIS_Y, green_color);
        colorMap.put(KURTOSIS_Z, blue_color);

        // Band types get the translucent area colors as their only color, since
        // createBandseriesStyle() fills with colorMap.
        colorMap.put(REPORT_TEMPERATURE, gray_area_color);
        colorMap.put(REPORT_VRMS_X, red_area_color);
        colorMap.put(REPORT_VRMS_Y, green_area_color);
        colorMap.put(REPORT_VRMS_Z, blue_area_color);
        colorMap.put(REPORT_KURTOSIS_X, red_area_color);
        colorMap.put(REPORT_KURTOSIS_Y, green_area_color);
        colorMap.put(REPORT_KURTOSIS_Z, blue_area_color);

        // Average lines use the solid colors so they stand out against their translucent bands.
        colorMap.put(REPORT_TEMPERATURE_AVG, gray_color);
        colorMap.put(REPORT_VRMS_X_AVG, red_color);
        colorMap.put(REPORT_VRMS_Y_AVG, green_color);
        colorMap.put(REPORT_VRMS_Z_AVG, blue_color);
        colorMap.put(REPORT_KURTOSIS_X_AVG, red_color);
        colorMap.put(REPORT_KURTOSIS_Y_AVG, green_color);
        colorMap.put(REPORT_KURTOSIS_Z_AVG, blue_color);

        // Band types are left out here; createBandseriesStyle() never reads areaColorMap.
        areaColorMap.put(SeriesType.TEMPERATURE, gray_area_color);
        areaColorMap.put(SeriesType.VRMS_X, red_area_color);
        areaColorMap.put(SeriesType.VRMS_Y, green_area_color);
        areaColorMap.put(SeriesType.VRMS_Z, blue_area_color);
        areaColorMap.put(KURTOSIS_X, red_area_color);
        areaColorMap.put(KURTOSIS_Y, green_area_color);
        areaColorMap.put(KURTOSIS_Z, blue_area_color);

        areaColorMap.put(REPORT_TEMPERATURE_AVG, gray_area_color);
        areaColorMap.put(REPORT_VRMS_X_AVG, red_area_color);
        areaColorMap.put(REPORT_VRMS_Y_AVG, green_area_color);
        areaColorMap.put(REPORT_VRMS_Z_AVG, blue_area_color);
        areaColorMap.put(REPORT_KURTOSIS_X_AVG, red_area_color);
        areaColorMap.put(REPORT_KURTOSIS_Y_AVG, green_area_color);
        areaColorMap.put(REPORT_KURTOSIS_Z_AVG, blue_area_color);
//       =============================================================================================================================================
        //titles map

        titlesMap.put(TEMPERATURE, App.context.getString(R.string.chart_title_tempereture));
        // Kurtosis and axis titles come from string resources through the app-wide context.
        titlesMap.put(VRMS_X, App.context.getString(R.string.chart_title_x));
        titlesMap.put(VRMS_Y, App.context.getString(R.string.chart_title_y));
        titlesMap.put(VRMS_Z, App.context.getString(R.string.chart_title_z));
        titlesMap.put(KURTOSIS_X, App.context.getString(R.string.chart_title_kurtosis_x));
        titlesMap.put(KURTOSIS_Y, App.context.getString(R.string.chart_title_kurtosis_y));
        titlesMap.put(KURTOSIS_Z, App.context.getString(R.string.chart_title_kurtosis_z));

        /**
         * ============== FOR PRESSURE SENSOR =======================
         */
        colorMapPressure.put(PressureSeriesType.TEMPERATURE, gray_color);
        // Pressure uses red and temperature gray, as on the iAlert2 chart.
        colorMapPressure.put(PressureSeriesType.PRESSURE, red_color);

        areaColorMapPressure.put(PressureSeriesType.TEMPERATURE, gray_area_color);
        areaColorMapPressure.put(PressureSeriesType.PRESSURE, red_area_color);
        //titles map
        titlesMapPressure.put(PressureSeriesType.TEMPERATURE, App.context.getString(R.string.chart_title_tempereture));
        titlesMapPressure.put(PressureSeriesType.PRESSURE, App.context.getString(R.string.pressure_type_label));

        // Loaded from app assets; createDefaultStyle() and createPressureDefaultStyle() apply it
        // to tick labels and axis titles.
        axisTypefaceStyle = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");

        // These lists drive the visibility loops of the mode-change rebuilds; temperature and its
        // report types are in both lists.
        vrmsModeTypes.add(SeriesType.VRMS_X);
        vrmsModeTypes.add(VRMS_Y);
        vrmsModeTypes.add(VRMS_Z);
        vrmsModeTypes.add(TEMPERATURE);

        vrmsModeTypes.add(REPORT_VRMS_X);
        vrmsModeTypes.add(REPORT_VRMS_Y);
        vrmsModeTypes.add(REPORT_VRMS_Z);
        vrmsModeTypes.add(REPORT_TEMPERATURE);

        vrmsModeTypes.add(REPORT_VRMS_X_AVG);
        vrmsModeTypes.add(REPORT_VRMS_Y_AVG);
        vrmsModeTypes.add(REPORT_VRMS_Z_AVG);
        vrmsModeTypes.add(REPORT_TEMPERATURE_AVG);

        kurtosisModeTypes.add(SeriesType.KURTOSIS_X);
        kurtosisModeTypes.add(SeriesType.KURTOSIS_Y);
        kurtosisModeTypes.add(SeriesType.KURTOSIS_Z);
        kurtosisModeTypes.add(TEMPERATURE);
        kurtosisModeTypes.add(REPORT_KURTOSIS_X);
        kurtosisModeTypes.add(REPORT_KURTOSIS_Y);
        kurtosisModeTypes.add(REPORT_KURTOSIS_Z);
        kurtosisModeTypes.add(REPORT_TEMPERATURE);
        kurtosisModeTypes.add(REPORT_KURTOSIS_X_AVG);
        kurtosisModeTypes.add(REPORT_KURTOSIS_Y_AVG);
        kurtosisModeTypes.add(REPORT_KURTOSIS_Z_AVG);
        kurtosisModeTypes.add(REPORT_TEMPERATURE_AVG);
    }

    /**
     * Every series of the iAlert2 chart by type, filled from the helper on the main thread; the
     * visibility, range and CSV methods look series up here and expect the types they use to be
     * present.
     */
    Map<SeriesType, CartesianSeries> mapseries = new HashMap<SeriesType, CartesianSeries>();
    /**
     * Rebuilt by resetVisibleTypes() from the current mode and view.
     */
    private List<SeriesType> visibleTypes = new ArrayList<>();

    /**
     * setYAxis() comes before addYAxis(), so the velocity axis is index 0 and temperature index 1
     * in getAllYAxes(), which every temperature placement in this class relies on.
     */
    protected void createAxes(final ShinobiChart chart)
    {
        final NumberAxis yAxis = createYAxis();
        chart.setYAxis(yAxis);
        final NumberAxis tempAxis = createTemperatureAxis();
        chart.addYAxis(tempAxis);
        final DateTimeAxis xAxis = createXDateAxis();
        chart.setXAxis(xAxis);
    }

    /**
     * The title is the current velocity unit symbol, and labels show two decimals, for example
     * 0.1234 as 0.12.
     */
    protected NumberAxis createYAxis()
    {
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);

        yAxis.setStyle(createDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager unitsManager = new UnitsManager();
        yAxis.setTitle(unitsManager.defaultVelocitySymbol());
        final DecimalFormat numberFormat = new DecimalFormat("0.00");
        yAxis.setLabelFormat(numberFormat);
        yAxis.getStyle().getTitleStyle().setMargin(0);
        yAxis.getStyle().getTitleStyle().setPadding(0);
        yAxis.enableGesturePanning(true);
        return yAxis;

    }
    /**
     * Drawn on the reverse side with gridlines off, leaving the main axis grid; 20.0 range padding
     * at both ends, and labels with one decimal, for example 21.46 as 21.5.
     */
    private NumberAxis createTemperatureAxis()
    {
        UnitsManager unitsManager = new UnitsManager();
        final NumberAxis yTempXAxis = new NumberAxis();
        yTempXAxis.enableGestureZooming(true);
        yTempXAxis.enableMomentumPanning(true);
        yTempXAxis.setPosition(Axis.Position.REVERSE);
        yTempXAxis.setStyle(createDefaultStyle());
        yTempXAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yTempXAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yTempXAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        yTempXAxis.setTitle(unitsManager.defaultTemperatureSymbol());
        final DecimalFormat numberFormat2 = new DecimalFormat("#0.0");
        yTempXAxis.setLabelFormat(numberFormat2);
        yTempXAxis.getStyle().getTitleStyle().setMargin(0);
        yTempXAxis.getStyle().getTitleStyle().setPadding(0);
        Double percString = Double.valueOf( 20.0);
        yTempXAxis.setRangePaddingHigh(percString);
        yTempXAxis.setRangePaddingLow(percString);
        yTempXAxis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return yTempXAxis;
    }
    /**
     * myActivity must be set, so the axis can only be built while attached; isiAlertV3 picks
     * between two date formats from resources.
     */
    public DateTimeAxis createXDateAxis()
    {
        final DateTimeAxis xAxis = new DateTimeAxis();
        xAxis.setStyle(createDefaultStyle());
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.enableGestureZooming(true);
        xAxis.enableGesturePanning(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableBouncingAtLimits(true);
        // Keeps the user's zoom and pan when data updates.
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        xAxis.setTitle(myActivity.getString(R.string.time_axis_title));
        SimpleDateFormat format = null;
        if (!isiAlertV3)
        {
            format = new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list));
        }
        else
        {
            format = new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list_v3));
        }
        xAxis.setLabelFormat(format);
        // With the v3 format a sample label is given so the axis reserves room for its widest
        // label.
        if (isiAlertV3)
        {
            String expectedLongestLabel = "Jun 20 00:07";
            xAxis.setExpectedLongestLabel(expectedLongestLabel);
        }
        return xAxis;
    }

    /**
     * Same order as createAxes(): pressure axis at index 0, temperature at index 1.
     */
    protected void createPressureAxes(final ShinobiChart chart)
    {
        final NumberAxis yAxis = createYPressureAxis();
        chart.setYAxis(yAxis);
        final NumberAxis yTempXAxis = createTemperaturePressureAxis();
        chart.addYAxis(yTempXAxis);
        final DateTimeAxis xAxis = createXPressureDateAxis();
        chart.setXAxis(xAxis);
    }

    /**
     * Like createYAxis() but titled with the pressure unit symbol and styled with
     * createPressureDefaultStyle().
     */
    protected NumberAxis createYPressureAxis()
    {
        final NumberAxis yAxis = new NumberAxis();
        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);
        yAxis.setStyle(createPressureDefaultStyle());
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager unitsManager = new UnitsManager();
        yAxis.setTitle(unitsManager.defaultPressureSymbol());
        final DecimalFormat numberFormat = new DecimalFormat("0.00");
        yAxis.setLabelFormat(numberFormat);
        yAxis.getStyle().getTitleStyle().setMargin(0);
        yAxis.getStyle().getTitleStyle().setPadding(0);
        yAxis.enableGesturePanning(true);
        return yAxis;
    }

    /**
     * Temperature axis for the pressure chart, on the reverse side, with 20.0 padding at each end
     * and no gridlines.
     */
    private NumberAxis createTemperaturePressureAxis()
    {
        final NumberAxis yTempXAxis = new NumberAxis();
        yTempXAxis.enableGestureZooming(true);
        yTempXAxis.enableMomentumPanning(true);
        yTempXAxis.setPosition(Axis.Position.REVERSE);
        yTempXAxis.setStyle(createPressureDefaultStyle());
        yTempXAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        yTempXAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yTempXAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        UnitsManager manager = new UnitsManager();
        yTempXAxis.setTitle(manager.defaultTemperatureSymbol());
        final DecimalFormat numberFormat = new DecimalFormat("#0.0");
        yTempXAxis.setLabelFormat(numberFormat);
        yTempXAxis.getStyle().getTitleStyle().setMargin(0);
        yTempXAxis.getStyle().getTitleStyle().setPadding(0);
        Double percString = Double.valueOf( 20.0);
        yTempXAxis.setRangePaddingHigh(percString);
        yTempXAxis.setRangePaddingLow(percString);
        yTempXAxis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return yTempXAxis;
    }

    /**
     * Always uses the v3 date format and sample widest label; myActivity must be set for the
     * title.
     */
    public DateTimeAxis createXPressureDateAxis()
    {
        final DateTimeAxis xAxis = new DateTimeAxis();
        xAxis.setStyle(createPressureDefaultStyle());
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.enableGestureZooming(true);
        xAxis.enableGesturePanning(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableBouncingAtLimits(true);
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
        xAxis.setTitle(myActivity.getString(R.string.time_axis_title));
        SimpleDateFormat format = new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list_v3));
        xAxis.setLabelFormat(format);
        String expectedLongestLabel = "Jun 20 00:07";
        xAxis.setExpectedLongestLabel(expectedLongestLabel);
        return xAxis;

    }

    /**
     * Same settings as createDefaultStyle(), returned fresh per call but as an instance method.
     */
    protected AxisStyle createPressureDefaultStyle()
    {
        final AxisStyle defaultStyle = new AxisStyle();
        defaultStyle.getGridlineStyle().setGridlinesShown(true);
        defaultStyle.getTickStyle().setLabelTypeface(axisTypefaceStyle);
        defaultStyle.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        defaultStyle.getTitleStyle().setPosition(Title.Position.CENTER);
        defaultStyle.getTickStyle().setMajorTicksShown(false);
        defaultStyle.getTickStyle().setMinorTicksShown(false);
        defaultStyle.getTickStyle().setTickGap(1.0f);
        defaultStyle.setLineWidth(0.0f);
        defaultStyle.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        defaultStyle.getTickStyle().setLineColor(Color.GRAY);
        defaultStyle.getTickStyle().setLabelTextSize(8.0f);
        defaultStyle.getTitleStyle().setTypeface(axisTypefaceStyle);
        defaultStyle.getTitleStyle().setTextSize(8.0f);
        defaultStyle.getTitleStyle().setMargin(2.0f);
        defaultStyle.getTitleStyle().setPadding(0);
        return defaultStyle;
    }
    /**
     * Reads thresholds from the database on each call. The top is 1.3 times the larger enabled
     * threshold, raised to the main axis's visible span if that is larger and set to 100 when
     * below 0.1; the bottom is 0. Example: high 0.5 enabled, low off, span 0.4 gives 0.65.
     */
    private void adjustAxisRange(final SeriesType type)
    {
        ThresholdHighRecord highRecord = helper.getThresolHigh(mydevice, packet);
        ThresholdLowRecord lowRecord = helper.getThresoldLow(mydevice, packet);

        Double high = highRecord.getValueInDefaultUnit(type);
        Double low = lowRecord.getValueInDefaultUnit(type);
        Double defaultMax = 0.0;
        Double defaultMin = 0.0;
        // A disabled threshold counts as 0, so with both disabled only the visible span sets the
        // top.
        if (highRecord.isEnabled(type) == false)
        {
            high = defaultMax;
        }
        if (lowRecord.isEnabled(type) == false)
        {
            low = defaultMin;
        }
        Double max = high > low ? high : low;
        Double percString = Double.valueOf( 1.3);

        max = max * percString;

        final Axis graphYAxis;

        // The chart must already have a main y axis, which createAxes() supplies.
        final double maxYAxisRange = shinobiChart.getYAxis().getVisibleRange().getSpan();
        max = max > maxYAxisRange? max:maxYAxisRange;
        // Example: both thresholds off and a span of 0.05 leave 0.05, below 0.1, so the top
        // becomes 100.
        if(max - 0.1 < 0)
        {
            max = 100.0;
        }
        // the temperature series uses the secondary y axis
        if (type != SeriesType.TEMPERATURE)
        {
            graphYAxis = shinobiChart.getYAxis();
        }
        else{
            graphYAxis = shinobiChart.getAllYAxes().get(1);
        }
        // defaultMax, which holds 0.0, is used as the start of the range.
        final NumberRange range = new NumberRange(defaultMax, max);

        // Setting the default range lets a reset of the axis return to it, while the request shows
        // it now.
        graphYAxis.setDefaultRange(range);
        graphYAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());

        redrawChart();

    }

    /**
     * Works from each axis's data range, so the series must already be added, and from the
     * sensor's thresholds; a range that cannot be proposed falls back to 0 to 100.
     */
    private void adjustPressureAxisRanges()
    {
        PressureSensorThresholds sensorThresholds = helper.getPressureSensorThresholds(mydevice);

        List<Axis<?, ?>> yAxis = shinobiChart.getAllYAxes();
        Axis pressureAxis = yAxis.get(0);
        Axis temperaturePressureAxis = yAxis.get(1);
        NumberRange pressureDataRange = (NumberRange) pressureAxis.getDataRange();
        NumberRange temperatureDataRange = (NumberRange) temperaturePressureAxis.getDataRange();

        NumberRange proposedRange = proposedRangeForPressureSeries(pressureDataRange.getMaximum(), pressureDataRange.getMinimum(), sensorThresholds, PressureSeriesType.PRESSURE);
        if (proposedRange == null)
        {
            proposedRange = new NumberRange(0.0, 100.0);
        }
        NumberRange temperatureProposedRange = proposedRangeForPressureSeries(temperatureDataRange.getMaximum(), temperatureDataRange.getMinimum(), sensorThresholds, PressureSeriesType.TEMPERATURE);
        if (temperatureProposedRange == null)
        {
            temperatureProposedRange = new NumberRange(0.0, 100.0);
        }

        pressureAxis.setDefaultRange(proposedRange);
        pressureAxis.requestCurrentDisplayedRange(proposedRange.getMinimum(), proposedRange.getMaximum());

        temperaturePressureAxis.setDefaultRange(temperatureProposedRange);
        temperaturePressureAxis.requestCurrentDisplayedRange(temperatureProposedRange.getMinimum(), temperatureProposedRange.getMaximum());
    }

    /**
     * Top is the enabled alarm-high, else warning-high, else the data maximum, raised to the data
     * maximum when data goes higher; bottom is chosen the same way from the low thresholds. Both
     * ends are padded by a quarter of the span. Example: alarm high 10, no low thresholds, data 2
     * to 12 gives -0.5 to 14.5.
     */
    private NumberRange proposedRangeForPressureSeries(Double maxPressure, Double minPressure, PressureSensorThresholds sensorThresholds, final PressureSeriesType type)
    {
        PressureSensorThreshold alarmHigh = null;
        PressureSensorThreshold warningHigh = null;
        PressureSensorThreshold warningLow = null;
        PressureSensorThreshold alarmLow = null;

        alarmHigh = sensorThresholds != null ? sensorThresholds.getAlarmHigh() : null;
        warningHigh = sensorThresholds != null ? sensorThresholds.getWarningHigh() : null;
        warningLow = sensorThresholds != null ? sensorThresholds.getWarningLow() : null;
        alarmLow = sensorThresholds != null ? sensorThresholds.getAlarmLow() : null;
        Double max = null;
        if (alarmHigh != null && alarmHigh.isEnabled(type))
        {
            max = alarmHigh.getValueInDefaultUnit(type);
        }
        else if (warningHigh != null && warningHigh.isEnabled(type))
        {
            max = warningHigh.getValueInDefaultUnit(type);
        }
        else if (UnitsManager.isANumber(maxPressure))
        {
            max = maxPressure;
        }
        // Keeps every data point inside the range even when it exceeds the chosen high threshold.
        if (UnitsManager.isANumber(maxPressure) && max != null && max < maxPressure)
        {
            max = maxPressure;
        }
        Double min = null;
        if (alarmLow != null && alarmLow.isEnabled(type))
        {
            min = alarmLow.getValueInDefaultUnit(type);
        }
        else if (warningLow != null && warningLow.isEnabled(type))
        {
            min = warningLow.getValueInDefaultUnit(type);
        }
        else if (UnitsManager.isANumber(minPressure))
        {
            min = minPressure;
        }

        // Lowers the bottom to the data minimum when data falls below the chosen low threshold.
        if (UnitsManager.isANumber(minPressure) && min != null && min > minPressure)
        {
            min = minPressure;
        }

        if (max != null && min != null)
        {
            // Crossed ends make both null, so the method returns null and the caller uses 0 to
            // 100.
            if (max < min)
            {
                max = null;
                min = null;
            }
            else if (max.doubleValue() == min.doubleValue())
            {
                // Equal ends are widened around zero: 5 and 5 give -10 and 10, which the quarter
                // padding turns into -15 to 15.
                min = Math.abs(min) * -2.0;
                max = Math.abs(max) * 2.0;
            }
        }

        Double distance = null;
        if (max != null && min != null)
        {
            distance = max - min;
        }
        // Either end left null means no distance, so the method returns null.
        Double finalMin = distance != null ? min - distance / 4.0 : null;
        Double finalMax = distance != null ? max + distance / 4.0 : null;
        NumberRange proposedRange = null;
        if (distance != null)
        {
            proposedRange = new NumberRange(finalMin, finalMax);
        }
        return proposedRange;
    }

    /**
     * Toggles one series by its hourly type, only once the current mode's series are on the chart.
     * In weekly view the type is mapped to its band and the band's average line follows it; fill
     * and threshold lines are then refreshed.
     */
    public void setSeries1(SeriesType type, boolean shown)
    {
        if((chartMode == ChartMode.VRMS && vibrationSeriesSetToChart == true) || (chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart == true))
        {
            if (showsWeekly == true)
            {
                type = convertHourlyTypeToWeekly(type);
            }
            if(shinobiChart == null || mapseries.isEmpty())
            {
                return;
            }
            CartesianSeries series = mapseries.get(type);
            if(series != null)
            {
                series.setHidden(!shown);
            }
            if (showsWeekly == true)
            {
                // The band type from above is passed to getReportLine(), which returns its _AVG
                // type.
                mapseries.get(getReportLine(type)).setHidden(!shown);
            }

            // Fill is cleared on every line before it is set again below.
            for (CartesianSeries s : mapseries.values())
            {
                if (s instanceof LineSeries)
                {
                    LineSeriesStyle lineseriesStyle = (LineSeriesStyle) ((LineSeries) s).getStyle();
                    lineseriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
                }
            }
            // FLAT fill goes to the only visible non-average series; the toggled series must also
            // be a line, so in weekly view, where it is a band, no fill is set.
            if (numberOfVisibleSeries() == 1 && series instanceof LineSeries)
            {
                LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) ((LineSeries) getVisibleSeries().get(0)).getStyle();
                lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
            }
            showAnnotationIfNeeded();
            redrawChart();
        }

    }

    /**
     * Like setSeries1(), but the toggled series is removed and added again before its visibility
     * changes: temperature goes back onto axis 1, and a hidden non-temperature series is added
     * back on the default axes. The weekly mapping here happens before the mode check.
     */
    public void setSeries2(SeriesType type, boolean shown)
    {
        if(showsWeekly == true)
        {
            type = convertHourlyTypeToWeekly(type);
        }
        if((chartMode == ChartMode.VRMS && vibrationSeriesSetToChart == true) || (chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart == true))
        {
            if(shinobiChart == null || mapseries.isEmpty())
            {
                return;
            }

            CartesianSeries series = mapseries.get(type);

            // Re-adding places temperature, and its average line in weekly view, on the
            // temperature axis.
            if(type == SeriesType.TEMPERATURE || type == SeriesType.REPORT_TEMPERATURE)
            {
                shinobiChart.removeSeries(series);
                Axis xAxis = shinobiChart.getXAxis();
                Axis yAxis = shinobiChart.getAllYAxes().get(1);
                shinobiChart.addSeries(series, xAxis, yAxis);

                if(showsWeekly == true)
                {
                    shinobiChart.removeSeries(mapseries.get(getReportLine(type)));
                    shinobiChart.addSeries(mapseries.get(getReportLine(type)), shinobiChart.getXAxis(), shinobiChart.getAllYAxes().get(1));
                }
            }

            // Only when hiding a non-temperature series is it taken off and added again on the
            // default axes.
            if(shown == false && (type != SeriesType.TEMPERATURE && type != SeriesType.REPORT_TEMPERATURE))
            {
                shinobiChart.removeSeries(series);
                shinobiChart.addSeries(series);
                if(showsWeekly == true)
                {
                    shinobiChart.removeSeries(mapseries.get(getReportLine(type)));
                    shinobiChart.addSeries(mapseries.get(getReportLine(type)));
                }

            }
            if(series != null)
            {
                series.setHidden(!shown);
            }

           if(showsWeekly == true)
            {
                mapseries.get(getReportLine(type)).setHidden(!shown);
            }

            for(CartesianSeries s: mapseries.values())
            {
                if(s instanceof LineSeries)
                {
                    LineSeriesStyle lineseriesStyle = (LineSeriesStyle) ((LineSeries) s).getStyle();
                    lineseriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
                }
            }
            // Same fill rule as setSeries1(): one visible non-average series and a line as the
            // toggled series.
            if(numberOfVisibleSeries() == 1 && series instanceof LineSeries)
            {
                LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) ((LineSeries) getVisibleSeries().get(0)).getStyle();
                lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
            }

            showAnnotationIfNeeded();
            redrawChart();
        }
    }

    /**
     * Counts visible chart series that are not average lines; for example three visible bands with
     * their three average lines give 3.
     */
    public int numberOfVisibleSeries()
    {
        int i = 0;
        for (Series s : shinobiChart.getSeries())
        {
            if (s.isHidden() == false && mReportLineSeries.containsValue(s) == false)
            {
                i++;
            }
        }
        return i;
    }

    /**
     * Types with no weekly form, such as band types or FFT types, come back unchanged.
     */
    private SeriesType convertHourlyTypeToWeekly(SeriesType type)
    {
        switch (type)
        {
            case VRMS_X:
                type = REPORT_VRMS_X;
                break;
            case VRMS_Y:
                type = REPORT_VRMS_Y;
                break;
            case VRMS_Z:
                type = REPORT_VRMS_Z;
                break;
            case TEMPERATURE:
                type = REPORT_TEMPERATURE;
                break;
            case KURTOSIS_X:
                type = REPORT_KURTOSIS_X;
                break;
            case KURTOSIS_Y:
                type = REPORT_KURTOSIS_Y;
                break;
            case KURTOSIS_Z:
                type = REPORT_KURTOSIS_Z;
                break;
        }
        return type;
    }

    /**
     * Pressure version of the toggle: temperature is put back on axis 1, a hidden pressure series
     * goes back on the default axes, and FLAT fill is set only when pressure is the toggled type
     * and one series remains visible.
     */
    public void setPressureSeries(final PressureSeriesType type, boolean shown)
    {
        if(shinobiChart != null && !mapseriesPressure.isEmpty())
        {

            CartesianSeries series = mapseriesPressure.get(type);

            if(type == PressureSeriesType.TEMPERATURE)
            {
                shinobiChart.removeSeries(series);
                Axis xAxis = shinobiChart.getXAxis();
                Axis yAxis = shinobiChart.getAllYAxes().get(1);
                shinobiChart.addSeries(series, xAxis, yAxis);
            }

            if(shown == false && type != PressureSeriesType.TEMPERATURE)
            {
                shinobiChart.removeSeries(series);
                shinobiChart.addSeries(series);

            }
            if(series != null)
            {
                series.setHidden(!shown);
            }

            for(CartesianSeries s: mapseriesPressure.values())
            {
                if(s instanceof LineSeries)
                {
                    LineSeriesStyle lineseriesStyle = (LineSeriesStyle) ((LineSeries) s).getStyle();
                    lineseriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
                }
            }
            if(numberOfVisiblePressureSeries() == 1 && type == PressureSeriesType.PRESSURE && series instanceof LineSeries)
            {
                LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) ((LineSeries) getVisiblePressureSeries().get(0)).getStyle();
                lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
            }

            showPressureAnnotationIfNeeded();
            redrawChart();
        }
    }

    /**
     * Clears all threshold lines and, only in VRMS mode with exactly one visible non-average
     * series, draws the enabled high line in red and low in yellow on that series' axis, then
     * resizes that axis. It uses the records loaded in initialize(), not fresh ones.
     */
    protected void showAnnotationIfNeeded()
    {
        AnnotationsManager manager = shinobiChart.getAnnotationsManager();
        manager.removeAllAnnotations();

        ArrayList<CartesianSeries> series = getVisibleSeries();
        if(series.size() == 1)
        {
            if(chartMode != ChartMode.VRMS)
            {
                return;
            }
            // Found by identity in mapseries; a band series yields a REPORT_ type, which the
            // threshold records receive as it is.
            SeriesType type = getTypeForSeries(series.get(0));
            Axis yAxis;
            if(type != SeriesType.TEMPERATURE && type != SeriesType.REPORT_TEMPERATURE)
            {
                yAxis = shinobiChart.getYAxis();
            }
            else
            {
                yAxis = shinobiChart.getAllYAxes().get(1);
            }
            /** SET MAX THRESHOLDS ANNOTATION*/
            Double highThresholdValue = new Double(0.0);
            if(thresoldHighRecord.isEnabled(type))
            {
                highThresholdValue = thresoldHighRecord.getValueInDefaultUnit(type);
                manager.addHorizontalLineAnnotation(highThresholdValue, 2.0f, shinobiChart.getXAxis(), yAxis)
                        .getStyle().setBackgroundColor(Color.RED);
            }
            /** SET MIN THRESHOLDS ANNOTATION*/
            Double lowThresholdValue = new Double(0.0);
            if(thresoldLowRecord.isEnabled(type))
            {
                lowThresholdValue =  thresoldLowRecord.getValueInDefaultUnit(type);
                manager.addHorizontalLineAnnotation(lowThresholdValue, 2.0f, shinobiChart.getXAxis(), yAxis)
                        .getStyle().setBackgroundColor(Color.YELLOW);
            }
            // A disabled threshold stays 0.0 here, so with both disabled the range comes from the
            // axis's visible span alone.
            adjustAxisRange(highThresholdValue, lowThresholdValue, yAxis);
        }

    }

    /**
     * Identity search through mapseries; returns null when the series is not stored there.
     */
    private SeriesType getTypeForSeries(final CartesianSeries series)
    {
        for(SeriesType type: mapseries.keySet())
        {
            if(mapseries.get(type) == series)
            {
                return type;
            }
        }
        return null;
    }

    /**
     * Top is 1.3 times the larger threshold unless the current span is larger, in which case it is
     * 1.3 times the span; 0 becomes 0.1. Example: both thresholds 0 and span 2 give 2.6, so the
     * range is 0 to 2.6.
     */
    private void adjustAxisRange(Double high, Double low, final Axis graphAxis)
    {
        Double max = high > low ? high : low;
        Double percString = Double.valueOf( 1.3);

        max = max * percString;

        final double maxYAxisRange = graphAxis.getVisibleRange().getSpan();
        max = max > maxYAxisRange? max:maxYAxisRange * percString;

        if(max == 0.0)
        {
            max = 0.1;
        }

        final NumberRange range = new NumberRange(0.0,max);

        graphAxis.setDefaultRange(range);
        graphAxis.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
    }

    /**
     * Same filter as numberOfVisibleSeries(), returned in the chart's series order.
     */
    private ArrayList<CartesianSeries> getVisibleSeries()
    {
        ArrayList<CartesianSeries> tempSeries = new ArrayList<>();
        for (Series s : shinobiChart.getSeries())
        {
            if (s.isHidden() == false && mReportLineSeries.containsValue(s) == false)
            {
                tempSeries.add((CartesianSeries) s);
            }
        }
        return tempSeries;
    }

    /**
     * Reads thresholds from the database on each call; with one visible series it draws each
     * enabled alarm line in red and warning line in yellow, high and low, on that series' axis.
     * Unlike the iAlert2 path, it leaves the axis range as it is.
     */
    protected void showPressureAnnotationIfNeeded()
    {
        AnnotationsManager manager = shinobiChart.getAnnotationsManager();
        manager.removeAllAnnotations();

        ArrayList<CartesianSeries> series = getVisiblePressureSeries();
        if(series.size() == 1)
        {
            // Looked up by identity in mapseriesPressure; the pressure chart holds only those two
            // series.
            PressureSeriesType type = getTypeForPressureSeries(getVisiblePressureSeries().get(0));

            PressureSensorThresholds thresholds = helper.getPressureSensorThresholds(mydevice);
            PressureSensorThreshold alarmHigh = thresholds != null ? thresholds.getAlarmHigh() : null;
            PressureSensorThreshold warningHigh = thresholds != null ? thresholds.getWarningHigh() : null;
            PressureSensorThreshold warningLow = thresholds != null ? thresholds.getWarningLow() : null;
            PressureSensorThreshold alarmLow = thresholds != null ? thresholds.getAlarmLow() : null;

            Axis axis;
            if(type != PressureSeriesType.TEMPERATURE)
            {
                axis = shinobiChart.getYAxis();
            }
            else
            {
                axis = shinobiChart.getAllYAxes().get(1);
            }

            if (alarmHigh != null && alarmHigh.isEnabled(type))
            {
                double pos = alarmHigh.getValueInDefaultUnit(type);
                manager.addHorizontalLineAnnotation(pos, 2.0f, shinobiChart.getXAxis(), axis)
                        .getStyle().setBackgroundColor(Color.RED);
            }
            if (warningHigh != null && warningHigh.isEnabled(type))
            {
                double pos = warningHigh.getValueInDefaultUnit(type);
                manager.addHorizontalLineAnnotation(pos, 2.0f, shinobiChart.getXAxis(), axis)
                        .getStyle().setBackgroundColor(Color.YELLOW);
            }
            if (alarmLow != null && alarmLow.isEnabled(type))
            {
                double pos = alarmLow.getValueInDefaultUnit(type);
                manager.addHorizontalLineAnnotation(pos, 2.0f, shinobiChart.getXAxis(), axis)
                        .getStyle().setBackgroundColor(Color.RED);
            }
            if (warningLow != null && warningLow.isEnabled(type))
            {
                double pos = warningLow.getValueInDefaultUnit(type);
                manager.addHorizontalLineAnnotation(pos, 2.0f, shinobiChart.getXAxis(), axis)
                        .getStyle().setBackgroundColor(Color.YELLOW);
            }
        }


    }

    /**
     * Converts a threshold's raw pressure or temperature to the display unit, temperature through
     * the conversion that also takes mydevice; any other type leaves 0.
     */
    public double highAnnotationPositionForPressureSeriesType(PressureSeriesType type, PressureSensorThreshold thresold)
    {
        UnitsManager manager = new UnitsManager();
        double value = 0;
        switch (type)
        {
            case PRESSURE:
                value = thresold.getPressure();
                value = manager.convertToDefaultPressure(value);
                break;
            case TEMPERATURE:
                value = thresold.getTemperature();
                value = manager.convertToDefaultTemperature(value, mydevice);
                break;
        }
        return value;
    }

    /**
     * Same steps as highAnnotationPositionForPressureSeriesType(), for the low threshold.
     */
    public double lowAnnotationPositionForPressureSeriesType(PressureSeriesType type, PressureSensorThreshold thresold)
    {
        UnitsManager manager = new UnitsManager();
        double value = 0;
        switch (type)
        {
            case PRESSURE:
                value = thresold.getPressure();
                value = manager.convertToDefaultPressure(value);
                break;
            case TEMPERATURE:
                value = thresold.getTemperature();
                value = manager.convertToDefaultTemperature(value, mydevice);
                break;
        }
        return value;
    }

    /**
     * Identity search through mapseriesPressure; null when the series is not stored there.
     */
    private PressureSeriesType getTypeForPressureSeries(final CartesianSeries series)
    {
        for(PressureSeriesType type: mapseriesPressure.keySet())
        {
            if(mapseriesPressure.get(type) == series)
            {
                return type;
            }
        }
        return null;
    }

    /**
     * The pressure chart has no average lines, so every visible series counts.
     */
    private ArrayList<CartesianSeries> getVisiblePressureSeries()
    {
        ArrayList<CartesianSeries> tempSeries = new ArrayList<>();
        for (Series s : shinobiChart.getSeries())
        {
            if (s.isHidden() == false)
            {
                tempSeries.add((CartesianSeries) s);
            }
        }
        return tempSeries;
    }



    /**
     * Same count as getVisiblePressureSeries().size(), with no average lines to skip.
     */
    public int numberOfVisiblePressureSeries()
    {
        int i = 0;
        for (Series s : shinobiChart.getSeries())
        {
            if (s.isHidden() == false)
            {
                i++;
            }
        }
        return i;
    }



    /**
     * shinobiChart must be set; the range and visibility methods call this after their changes.
     */
    public void redrawChart()
    {
        shinobiChart.redrawChart();
    }

    /**
     * Shows the series for the given type and hides every other stored series; for a band type its
     * average line is set in the same loop.
     */
    public void showSeries(final SeriesType type)
    {
        for (SeriesType t : mapseries.keySet())
        {
            if (type == t)
            {
                mapseries.get(t).setHidden(false);
                if(isWeeklyType(type) == true)
                {
                    mapseries.get(getReportLine(type)).setHidden(false);
                }
            } else
            {
                mapseries.get(t).setHidden(true);
                if(isWeeklyType(type) == true)
                {
                    mapseries.get(getReportLine(type)).setHidden(true);
                }
            }
        }
    }

    /**
     * Maps a band type to its average line; any other type gives null, so callers pass band types.
     */
    private SeriesType getReportLine(final SeriesType type)
    {
        SeriesType returnType = null;

        switch (type)
        {
            case REPORT_VRMS_X:
                returnType = SeriesType.REPORT_VRMS_X_AVG;
                break;
            case REPORT_VRMS_Y:
                returnType = SeriesType.REPORT_VRMS_Y_AVG;
                break;
            case REPORT_VRMS_Z:
                returnType = SeriesType.REPORT_VRMS_Z_AVG;
                break;
            case REPORT_TEMPERATURE:
                returnType = REPORT_TEMPERATURE_AVG;
                break;
            case REPORT_KURTOSIS_X:
                returnType = SeriesType.REPORT_KURTOSIS_X_AVG;
                break;
            case REPORT_KURTOSIS_Y:
                returnType = SeriesType.REPORT_KURTOSIS_Y_AVG;
                break;
            case REPORT_KURTOSIS_Z:
                returnType = SeriesType.REPORT_KURTOSIS_Z_AVG;
                break;
            default:
                break;
        }
        return returnType;
    }

    /**
     * True only for the seven band types; the _AVG types and hourly types give false.
     */
    private Boolean isWeeklyType(final SeriesType type)
    {
        return (type == REPORT_VRMS_X || type == REPORT_TEMPERATURE ||
                type == REPORT_VRMS_Y || type == REPORT_VRMS_Z ||
                type == REPORT_KURTOSIS_X || type == REPORT_KURTOSIS_Y ||
                type == REPORT_KURTOSIS_Z);
    }

    /**
     * Exports what the current view is built from: hourly or weekly data for iAlert2, pressure
     * rows for pressure sensors, and an empty string for any other sensor type.
     */
    public String toCSV()
    {
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            if(showsWeekly == true)
            {
                return toCSVWeekly();
            }
            else
            {
                return toCSVHourly();
            }
        }
        else
        {
            if(sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal())
            {
                return toPressureCSV();
            }
            else
            {
                return "";
            }

        }

    }

    /**
     * Returns null until the hourly series exist. One row per point of the VRMS_X adapter, with
     * the other six columns read at the same index, so each of those adapters needs at least that
     * many points.
     */
    private String toCSVHourly()
    {
        if(mapseries.get(SeriesType.VRMS_X) == null)
        {
            return null;
        }

        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();

        // The decimal separator is fixed to '.', so values do not add commas to the
        // comma-separated columns in locales that write decimals with a comma.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        // Velocity and kurtosis use two decimals, for example 1.5 as 1.50; temperature below uses
        // one, for example 21.46 as 21.5.
        DecimalFormat dataFormat = new DecimalFormat("##0.00", symbols);
        dataFormat.setMaximumFractionDigits(2);
        dataFormat.setMinimumFractionDigits(2);

        DecimalFormat temperatureFormat = new DecimalFormat("#0.0", symbols);
        temperatureFormat.setMaximumFractionDigits(1);
        temperatureFormat.setMinimumFractionDigits(1);

        SimpleDateFormat dateformat = properDateFormat();

        UnitsManager unitsManager = new UnitsManager(getActivity());
        String velocityUnit = unitsManager.defaultVelocitySymbol();
        String temperatureUnitWithPrefix = unitsManager.defaultTemperatureSymbol();
        // The unit letter is the symbol's second character when the symbol is longer than one
        // character, for example "°F" gives "F"; a one-character symbol gives "C".
        String temperatureUnit = "C";
        if(temperatureUnitWithPrefix.length() == 1)
        {
            temperatureUnit = "C";
        }
        else
        {
            temperatureUnit = new StringBuffer().append(temperatureUnitWithPrefix.charAt(1)).toString();
        }
        StringBuilder sb = new StringBuilder(myActivity.getString(R.string.timestamp));

        // Header order matches the row order below: velocity X, Y, Z, kurtosis X, Y, Z, then
        // temperature.
        sb.append("," + sensorOpenSpace.getXLabel(sensorType) + " " + myActivity.getString(R.string.vrms)+ " (" + velocityUnit + ")");
        sb.append("," + sensorOpenSpace.getYLabel(sensorType) + " " + myActivity.getString(R.string.vrms) + " (" + velocityUnit + ")");
        sb.append("," + sensorOpenSpace.getZLabel(sensorType) + " " + myActivity.getString(R.string.vrms) + " (" + velocityUnit + ")");
        sb.append("," + sensorOpenSpace.getXLabel(sensorType) + " " + myActivity.getString(R.string.kurtosis));
        sb.append("," + sensorOpenSpace.getYLabel(sensorType) + " " + myActivity.getString(R.string.kurtosis));
        sb.append("," + sensorOpenSpace.getZLabel(sensorType) + " " + myActivity.getString(R.string.kurtosis));
        sb.append("," + getTitlesMap().get(SeriesType.TEMPERATURE) + " (" + temperatureUnit + ")");


        DataAdapter vrmsxadapter = mapseries.get(SeriesType.VRMS_X).getDataAdapter();
        DataAdapter vrmsyadapter = mapseries.get(SeriesType.VRMS_Y).getDataAdapter();
        DataAdapter vrmszadapter = mapseries.get(SeriesType.VRMS_Z).getDataAdapter();
        DataAdapter kurtosisxadapter = mapseries.get(SeriesType.KURTOSIS_X).getDataAdapter();
        DataAdapter kurtosisyadapter = mapseries.get(SeriesType.KURTOSIS_Y).getDataAdapter();
        DataAdapter kurtosiszadapter = mapseries.get(KURTOSIS_Z).getDataAdapter();
        DataAdapter temperaturedapter = mapseries.get(TEMPERATURE).getDataAdapter();
        int size = vrmsxadapter.size();
        for(int index = 0; index < size; index++)
        {
            @SuppressWarnings("unchecked")
            Data<Date, Double> dataPoint = vrmsxadapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> vrmsypoint = vrmsyadapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> vrmszpoint = vrmszadapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> kurtxpoint = kurtosisxadapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> kurtypoint = kurtosisyadapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> kurtzpoint = kurtosiszadapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> temppoint = temperaturedapter.get(index);

            String dateStr = dateformat.format(dataPoint.getX());
            double value = dataPoint.getY();
            sb.append("\n" + dateStr + "," + dataFormat.format(value));
            value = vrmsypoint.getY();
            sb.append("," + dataFormat.format(value));
            value = vrmszpoint.getY();
            sb.append("," + dataFormat.format(value));
            value = kurtxpoint.getY();
            sb.append("," + dataFormat.format(value));
            value = kurtypoint.getY();
            sb.append("," + dataFormat.format(value));
            value = kurtzpoint.getY();
            sb.append("," + dataFormat.format(value));
            value = temppoint.getY();
            sb.append("," + temperatureFormat.format(value));

        }
        return sb.toString();
   }
    /**
     * The static titles map; toCSVHourly() reads its temperature entry.
     */
    public Map<SeriesType, String> getTitlesMap()
    {
        return titlesMap;
    }
    /**
     * Returns null until the bands exist. Each row holds the date and then avg, max and min for
     * each of the seven bands, which must hold ReportDatapoint objects as createBandAdapter()
     * builds them.
     */
    private String toCSVWeekly()
    {
        if(mapseries.get(SeriesType.REPORT_VRMS_X) == null)
        {
            return null;
        }

        // Same locale-dependent date format as the hourly export.
        SimpleDateFormat simpleDateFormat = properDateFormat();

        String csvTitle = getCSVWeeklyTitle();  // This method is responsible for the extraction of all the tiles for all the groups of series
                                            // eg. vrms_avg_x, vrms_avg_y, etc
        StringBuilder builder = new StringBuilder(csvTitle);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        DecimalFormat format = new DecimalFormat("##0.00", symbols);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);

        DecimalFormat temperatureFormat = new DecimalFormat("#0.0", symbols);
        temperatureFormat.setMaximumFractionDigits(1);
        temperatureFormat.setMinimumFractionDigits(1);

        DataAdapter vrmsxadapter = mapseries.get(SeriesType.REPORT_VRMS_X).getDataAdapter();
        DataAdapter vrmsyadapter = mapseries.get(SeriesType.REPORT_VRMS_Y).getDataAdapter();
        DataAdapter vrmszadapter = mapseries.get(SeriesType.REPORT_VRMS_Z).getDataAdapter();
        DataAdapter kurtosisxadapter = mapseries.get(SeriesType.REPORT_KURTOSIS_X).getDataAdapter();
        DataAdapter kurtosisyadapter = mapseries.get(SeriesType.REPORT_KURTOSIS_Y).getDataAdapter();
        DataAdapter kurtosiszadapter = mapseries.get(REPORT_KURTOSIS_Z).getDataAdapter();
        DataAdapter temperaturedapter = mapseries.get(REPORT_TEMPERATURE).getDataAdapter();


        // Row count follows the REPORT_VRMS_X adapter; the other six are read at the same index.
        int size = vrmsxadapter.size();
        for(int index = 0; index < size; index++)
        {
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointx = (ReportDatapoint) vrmsxadapter.get(index);
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointy = (ReportDatapoint) vrmsyadapter.get(index);
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointz = (ReportDatapoint) vrmszadapter.get(index);
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointkurtx = (ReportDatapoint) kurtosisxadapter.get(index);
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointkurty = (ReportDatapoint) kurtosisyadapter.get(index);
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointkurtz = (ReportDatapoint) kurtosiszadapter.get(index);
            @SuppressWarnings("unchecked")
            ReportDatapoint reportdatapointtemp = (ReportDatapoint) temperaturedapter.get(index);


            String dateStr = simpleDateFormat.format(reportdatapointx.getX());
            builder.append("\n" + dateStr);
            builder.append("," + convertToCSVLine(reportdatapointx, format));    // Convert the report point to a line which is then appended to the string builder
            builder.append("," + convertToCSVLine(reportdatapointy, format));
            builder.append("," + convertToCSVLine(reportdatapointz, format));
            builder.append("," + convertToCSVLine(reportdatapointkurtx, format));
            builder.append("," + convertToCSVLine(reportdatapointkurty, format));
            builder.append("," + convertToCSVLine(reportdatapointkurtz, format));
            builder.append("," + convertToCSVLine(reportdatapointtemp, temperatureFormat));

        }
        return builder.toString();
    }

    /**
     * A Japanese default locale uses the shared format from CalendarUtils; any other locale gets a
     * new format built from a string resource.
     */
    private SimpleDateFormat properDateFormat()
    {
        String currentLang = Locale.getDefault().getLanguage();
        SimpleDateFormat simpleDateFormat;
        if (currentLang.equals("ja"))
        {
            simpleDateFormat = CalendarUtils.japaneseDateFormat;
        }
        else
        {
            simpleDateFormat = new SimpleDateFormat(myActivity.getString(R.string.date_format_csv));
        }

        return simpleDateFormat;
    }
    /**
     * Order avg, high, low matches the header's avg, max, min; for example avg 0.2, high 0.35, low
     * 0.1 give "0.20,0.35,0.10".
     */
    private String convertToCSVLine(final ReportDatapoint reportDataPoint, DecimalFormat format)
    {
        StringBuilder line = new StringBuilder(format.format(reportDataPoint.getAvg()));
        line.append("," + format.format(reportDataPoint.getHigh()));
        line.append("," + format.format(reportDataPoint.getLow()));
        return line.toString();
    }

    /**
     * Builds 22 column names: timestamp, then avg, max and min for velocity X, Y and Z, kurtosis
     * X, Y and Z, and temperature, in the order that toCSVWeekly() writes values.
     */
    private String getCSVWeeklyTitle()
    {
        UnitsManager unitsManager = new UnitsManager(getActivity());
        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();
        String xLabel = sensorOpenSpace.getXLabel(sensorType);
        String yLabel = sensorOpenSpace.getYLabel(sensorType);
        String zLabel = sensorOpenSpace.getZLabel(sensorType);
        String velocityUnit = unitsManager.defaultVelocitySymbol();
        String vrmsResources = getResources().getString(R.string.vrms);
        StringBuilder csvTitleString = new StringBuilder(getResources().getString(R.string.timestamp));
        csvTitleString.append(",");
        // VRMS LINE TITLES
        csvTitleString.append(vrmsResources + xLabel + getResources().getString(R.string.avg) + " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + xLabel + getString(R.string.max) + " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + xLabel + getString(R.string.min) + " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + yLabel + getString(R.string.avg) + " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + yLabel + getString(R.string.max)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + yLabel + getString(R.string.min)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");

        csvTitleString.append(vrmsResources + zLabel + getString(R.string.avg)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + zLabel + getString(R.string.max)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(vrmsResources + zLabel + getString(R.string.min)+ " (" + velocityUnit + ")");


        // KURTOSIS CSV TITLES
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_x_avg)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_x_max) + " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_x_min)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_y_avg)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_y_max)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_y_min)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");

        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_z_avg)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_z_max)+ " (" + velocityUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_kurt_z_min)+ " (" + velocityUnit + ")");

        // TEMPERATURE CSV TITLE
        csvTitleString.append(",");
        // Same rule as the hourly export for reducing the temperature symbol to a single letter.
        String temperatureUnitWithPrefix = unitsManager.defaultTemperatureSymbol();
        String temperatureUnit = "C";
        if(temperatureUnitWithPrefix.length() == 1)
        {
            temperatureUnit = "C";
        }
        else
        {
            temperatureUnit = new StringBuffer().append(temperatureUnitWithPrefix.charAt(1)).toString();
        }
        csvTitleString.append(getResources().getString(R.string.chart_title_report_temp_avg) + " (" + temperatureUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_temp_max) + " (" + temperatureUnit + ")");
        csvTitleString.append(",");
        csvTitleString.append(getResources().getString(R.string.chart_title_report_temp_min) + " (" + temperatureUnit + ")");
        return csvTitleString.toString();
    }

    /**
     * Two data columns, pressure then temperature, indexed by the pressure adapter's size; both
     * adapters come from the same record list with one point per record, so their indexes line up.
     */
    private String toPressureCSV()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        DecimalFormat dataFormat = new DecimalFormat("##0.00", symbols);
        dataFormat.setMaximumFractionDigits(2);
        dataFormat.setMinimumFractionDigits(2);

        DecimalFormat temperatureFormat = new DecimalFormat("#0.0", symbols);
        temperatureFormat.setMaximumFractionDigits(1);
        temperatureFormat.setMinimumFractionDigits(1);

        SimpleDateFormat dateformat = properDateFormat();

        UnitsManager unitsManager = new UnitsManager(getActivity());
        String velocityUnit = unitsManager.defaultPressureSymbol();
        String temperatureUnitWithPrefix = unitsManager.defaultTemperatureSymbol();
        String temperatureUnit = "C";
        if(temperatureUnitWithPrefix.length() == 1)
        {
            temperatureUnit = "C";
        }
        else
        {
            temperatureUnit = new StringBuffer().append(temperatureUnitWithPrefix.charAt(1)).toString();
        }
        StringBuilder sb = new StringBuilder(myActivity.getString(R.string.timestamp));

        // Header matches the two values written on each row.
        sb.append("," + myActivity.getString(R.string.pressure_type_label) + " (" + velocityUnit + ")");
        sb.append("," + getTitlesMapPressure().get(PressureSeriesType.TEMPERATURE) + " (" + temperatureUnit + ")");


        DataAdapter pressureAdapter = mapseriesPressure.get(PressureSeriesType.PRESSURE).getDataAdapter();
        DataAdapter temperatureAdapter = mapseriesPressure.get(PressureSeriesType.TEMPERATURE).getDataAdapter();

        int size = pressureAdapter.size();
        for(int index = 0; index < size; index++)
        {
            @SuppressWarnings("unchecked")
            Data<Date, Double> dataPoint = pressureAdapter.get(index);
            @SuppressWarnings("unchecked")
            Data<Date, Double> temppoint = temperatureAdapter.get(index);

            String dateStr = dateformat.format(dataPoint.getX());
            double value = dataPoint.getY();
            sb.append("\n" + dateStr + "," + dataFormat.format(value));
            value = temppoint.getY();
            sb.append("," + temperatureFormat.format(value));

        }
        return sb.toString();
    }

    public Map<PressureSeriesType, String> getTitlesMapPressure()
    {
        return titlesMapPressure;
    }

    /**
     * Keys of the pressure chart's two series and of its color and title maps.
     */
    public enum PressureSeriesType
    {
        PRESSURE,
        TEMPERATURE
    }

    /**
     * Stores the weekly flag even before series are on the chart, so the setup methods apply it
     * after adding them; otherwise each visible hourly line is swapped for its band and average
     * line, and threshold lines and redraw follow only in VRMS mode.
     */
    public void switchToWeekly()
    {
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            showsWeekly = true;
            if((chartMode == ChartMode.VRMS && vibrationSeriesSetToChart == true) || (chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart == true))
            {
                ArrayList<CartesianSeries> visibleSeries = getVisibleSeries();
                ArrayList<CartesianSeries> visibleBandSeries = convertToBandSeries(visibleSeries);
                for(CartesianSeries s: visibleSeries)
                {
                    s.setHidden(true);
                }
                for(CartesianSeries s: visibleBandSeries)
                {
                    s.setHidden(false);
                }
                if (shinobiChart != null)
                {

                    if (chartMode == ChartMode.VRMS)
                    {
                        showAnnotationIfNeeded();
                        redrawChart();
                    }
                }
            }
        }

    }

    /**
     * For each series found in mapseries, adds its band and that band's average line; for example
     * VRMS_X gives REPORT_VRMS_X and REPORT_VRMS_X_AVG, and a band maps to itself.
     */
    private ArrayList<CartesianSeries> convertToBandSeries(final ArrayList<CartesianSeries> series)
    {
        ArrayList<CartesianSeries> bandList = new ArrayList<>();
        for(CartesianSeries s: series)
        {
            SeriesType type = seriesTypeForSeries(s);
            if(type != null)
            {
                type = convertHourlyTypeToWeekly(type);
                bandList.add(mapseries.get(type));
                bandList.add(mapseries.get(getReportLine(type)));

            }
        }
        return bandList;
    }

    /**
     * Hides the visible bands and every average line, then shows the hourly line for each band
     * that was visible; threshold lines and redraw follow only in VRMS mode.
     */
    public void switchToHourly()
    {
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
        {
            showsWeekly = false;
            if((chartMode == ChartMode.VRMS && vibrationSeriesSetToChart == true) || (chartMode == ChartMode.KURTOSIS && kurtosisSeriesSetToChart == true))
            {

                ArrayList<CartesianSeries> visibleSeries = getVisibleSeries();
                ArrayList<CartesianSeries> visibleLineSeries = convertToLineSeries(visibleSeries);

                for(CartesianSeries s: visibleSeries)
                {
                    s.setHidden(true);
                }

                for(CartesianSeries s: mReportLineSeries.values())
                {
                    s.setHidden(true);
                }
                for(CartesianSeries s: visibleLineSeries)
                {
                    s.setHidden(false);
                }
                if (shinobiChart != null)
                {
                    if (chartMode == ChartMode.VRMS)
                    {
                        showAnnotationIfNeeded();
                        redrawChart();
                    }
                }
            }
        }

    }
    /**
     * For each series found in mapseries, adds the hourly line of its type; for example
     * REPORT_VRMS_Y gives VRMS_Y.
     */
    private ArrayList<CartesianSeries> convertToLineSeries(final ArrayList<CartesianSeries> series)
    {
        ArrayList<CartesianSeries> lineList = new ArrayList<>();
        for(CartesianSeries s: series)
        {
            SeriesType type = seriesTypeForSeries(s);
            if(type != null)
            {
                type = convertWeeklyTypeToHourly(type);
                lineList.add(mapseries.get(type));
            }
        }
        return lineList;
    }
    /** Returns the type under which the given series is stored in mapseries, or null. */
    private SeriesType seriesTypeForSeries(final CartesianSeries series)
    {
        // Matches with equals(), whereas getTypeForSeries() matches by identity; returns null when
        // no stored series matches.
        for(SeriesType type: mapseries.keySet())
        {
            if(mapseries.get(type).equals(series))
            {
                return type;
            }
        }
        return null;
    }
    /**
     * Inverse of convertHourlyTypeToWeekly(); any other type, including the _AVG ones, comes back
     * unchanged.
     */
    private SeriesType convertWeeklyTypeToHourly(SeriesType type)
    {
        switch (type)
        {
            case REPORT_VRMS_X:
                type = VRMS_X;
                break;
            case REPORT_VRMS_Y:
                type = VRMS_Y;
                break;
            case REPORT_VRMS_Z:
                type = VRMS_Z;
                break;
            case REPORT_TEMPERATURE:
                type = TEMPERATURE;
                break;
            case REPORT_KURTOSIS_X:
                type = KURTOSIS_X;
                break;
            case REPORT_KURTOSIS_Y:
                type = KURTOSIS_Y;
                break;
            case REPORT_KURTOSIS_Z:
                type = KURTOSIS_Z;
                break;
        }
        return type;
    }
}
