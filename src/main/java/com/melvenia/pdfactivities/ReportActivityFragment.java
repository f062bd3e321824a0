/*
 * Draws a trend chart of one device's stored readings and hands a bitmap snapshot of it to the
 * host activity. onCreate takes the device name from the arguments and the packet from the active
 * peripheral. onCreateView then calls initialize, which builds the chart and requests a snapshot
 * that arrives in onSnapshotDone and is passed to the imageManip listener. buildShinobiChart
 * clears the chart, builds three axes and seven line series filled from database trend records,
 * and places either the VRMS or the kurtosis triple on the primary axis, with temperature on a
 * secondary axis. setSeries and showSeries later toggle which of the mapped series are visible.
 */
package com.melvenia.pdfactivities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportActivityFragment extends SupportChartFragment implements ShinobiChart.OnSnapshotDoneListener {




    /**
     * Only read when it is added to the snapshot byte count in the log line of onSnapshotDone.
     */
    private  int counter =0;
    /**
     * Only the VRMS, KURTOSIS and TEMPERATURE values get series in createSeries; the FFT and TWF
     * values fall to the default branch of createTrendSeries and would yield an empty adapter.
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
        TWF_TYPE_Z
    }

    /**
     * Called at the end of onCreateView, after initialize, so the handler sees a chart that
     * already holds its axes and series.
     */
    private onChartInitializedHandler mOnChartInitializedHandler;

    /**
     * Set and read only through its accessors; onSnapshotDone passes its bitmap to the listener
     * without storing it here.
     */
    private Bitmap snapShotBitmap;

    /**
     * Assigned in onAttach only when the host is a ReportActivity, and it receives every snapshot
     * bitmap.
     */
    private imageManip mListener;
    private Bitmap reqbitmap1;
    private Bitmap reqbitmap2;
    private Bitmap reqbitmap3;
    private Bitmap reqbitmap4;
    /**
     * Chooses which triple of series buildShinobiChart adds to the primary Y axis.
     */
    public enum ChartMode {
        VRMS,
        KURTOSIS
    }
    public void setmOnChartInitializedHandler(onChartInitializedHandler mOnChartInitializedHandler) {
        this.mOnChartInitializedHandler = mOnChartInitializedHandler;
    }

    public interface onChartInitializedHandler {
        void onChartInitialized(ReportActivityFragment fragment);
    }

    /**
     * Implemented by the host to receive the finished chart snapshot.
     */
    public interface imageManip {
        public void imageDone(Bitmap bitmap);
    }

    @Override
    public void onSnapshotDone(Bitmap snapshot) {
        Log.w("SHINOBICHART",String.valueOf(snapshot.getByteCount()+counter));
        mListener.imageDone(snapshot);
    }


    public Bitmap getSnapShotBitmap() {
        return snapShotBitmap;
    }

    public void setSnapShotBitmap(Bitmap snapShotBitmap) {
        this.snapShotBitmap = snapShotBitmap;
    }

    /**
     * The name is stored under the "deviceName" key, which onCreate reads back into mydevice for
     * the database query.
     */
    public static ReportActivityFragment newInstance(String deviceName) {
        ReportActivityFragment fragment = new ReportActivityFragment();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Held only for callers through getDevage and setDevage.
     */
    private long devage;

    private String devicame;

    private ChartMode chartMode = ChartMode.VRMS;

    public String getDevicame() {
        return devicame;
    }

    public void setDevicame(String devicame) {
        this.devicame = devicame;
    }

    public long getDevage() {
        return devage;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.w("SHINOBICHART","ONVIEWCREATED");

    }

    public void setDevage(long devage) {
        this.devage = devage;
    }

    public int getBasecheck() {
        return basecheck;
    }

    /**
     * A positive value selects VRMS and zero or a negative value selects KURTOSIS. The chart is
     * rebuilt at once through setChartMode, which reads trends through helper, so this relies on
     * initialize having run.
     */
    public void setBasecheck(int basecheck) {
        this.basecheck = basecheck;
        setChartMode(basecheck > 0 ? ChartMode.VRMS : ChartMode.KURTOSIS);
    }

    /**
     * Starts at 0, but chartMode starts at VRMS on its own and only follows basecheck once
     * setBasecheck is called.
     */
    private int basecheck = 0;


    protected String mydevice;
    protected DBHelper helper;
    private static final int TRENDLINE_COLOR = Color.argb(255, 59, 172, 200);
    private static final int CROSSHAIR_INACTIVE_COLOR = Color.argb(255, 240, 240, 240);
    private ShinobiChart shinobiChart;
    protected LEPacket packet;
    /**
     * These maps are filled lazily on first use and then kept for the life of the fragment.
     */
    protected Map<SeriesType, Integer> areaColorMap = null;
    protected Map<SeriesType, Integer> colorMap = null;
    protected Map<SeriesType, String> titlesMap = null;
    /**
     * Replaced on every buildShinobiChart; setSeries, showSeries and getTypeForSeries look up
     * series only through this map.
     */
    Map<SeriesType, LineSeries> mapseries = new HashMap<SeriesType, LineSeries>();
    private SimpleDataAdapter<Date, Double> testdata= new SimpleDataAdapter<>();
    private boolean[] checktable= new boolean[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance, since getArguments is dereferenced directly.
        mydevice = getArguments().getString("deviceName");
        // The packet is used both to select trend records and to configure the unit scaling in
        // createTrendSeries.
        packet = ScanScreenHelper.getActivePeripheral().getPacket();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass creates the chart view first, so getShinobiChart is available to
        // initialize.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initialize();
        if (mOnChartInitializedHandler != null) {
            mOnChartInitializedHandler.onChartInitialized(this);
        }
        return v;
    }



    /**
     * helper is assigned before the build because createTrendSeries queries it. The licence key is
     * set before any chart setup. The snapshot listener is registered before requestSnapshot so
     * the result reaches onSnapshotDone.
     */
    protected void initialize() {
        helper = DBHelper.getInstance();

        /**
         * Shinobi Controls chart licence key.
         */
        String myEncryptedEvaluationChartKey = "YOUR_SHINOBI_LICENSE_KEY";


        getShinobiChart().setLicenseKey(myEncryptedEvaluationChartKey);

        buildShinobiChart();
        getShinobiChart().setOnSnapshotDoneListener(this);
        Log.w("SHIBOVICHART","Requesting 1");
        getShinobiChart().requestSnapshot();
        Log.w("SHIBOVICHART","Requesting 2");

    }

    public ChartMode getChartMode() {
        return chartMode;
    }

    /**
     * Each mode change discards and recreates all axes and series rather than swapping the visible
     * triple.
     */
    public void setChartMode(ChartMode chartMode) {
        this.chartMode = chartMode;
        buildShinobiChart();
    }

    /**
     * Only the seven charted series types are mapped. createLineSeriesStyle is called only for
     * those types, so no lookup here returns null.
     */
    public Map<SeriesType, Integer> getAreaColorMap() {
        if (areaColorMap == null) {
            areaColorMap = new HashMap<SeriesType, Integer>();
            areaColorMap.put(SeriesType.TEMPERATURE, ContextCompat.getColor(App.context, R.color.chart_gray_area));
            areaColorMap.put(SeriesType.VRMS_X, ContextCompat.getColor(App.context, R.color.chart_red_area));
            areaColorMap.put(SeriesType.VRMS_Y, ContextCompat.getColor(App.context, R.color.chart_green_area));
            areaColorMap.put(SeriesType.VRMS_Z, ContextCompat.getColor(App.context, R.color.chart_blue_area));
            areaColorMap.put(SeriesType.KURTOSIS_X, ContextCompat.getColor(App.context, R.color.chart_red_area));
            areaColorMap.put(SeriesType.KURTOSIS_Y, ContextCompat.getColor(App.context, R.color.chart_green_area));
            areaColorMap.put(SeriesType.KURTOSIS_Z, ContextCompat.getColor(App.context, R.color.chart_blue_area));
        }
        return areaColorMap;
    }

    /**
     * Besides building the line colours, this refreshes the cached shinobiChart reference on every
     * call.
     */
    public Map<SeriesType, Integer> getColorMap() {
        if (colorMap == null) {
            colorMap = new HashMap<SeriesType, Integer>();
            colorMap.put(SeriesType.TEMPERATURE, ContextCompat.getColor(App.context, R.color.chart_gray));
            colorMap.put(SeriesType.VRMS_X, ContextCompat.getColor(App.context, R.color.chart_red));
            colorMap.put(SeriesType.VRMS_Y, ContextCompat.getColor(App.context, R.color.chart_green));
            colorMap.put(SeriesType.VRMS_Z, ContextCompat.getColor(App.context, R.color.chart_blue));
            colorMap.put(SeriesType.KURTOSIS_X, ContextCompat.getColor(App.context, R.color.chart_red));
            colorMap.put(SeriesType.KURTOSIS_Y, ContextCompat.getColor(App.context, R.color.chart_green));
            colorMap.put(SeriesType.KURTOSIS_Z, ContextCompat.getColor(App.context, R.color.chart_blue));
        }
        shinobiChart = getShinobiChart();
        return colorMap;
    }

    /**
     * Reads string resources, so the fragment must be attached when the map is first built.
     */
    public Map<SeriesType, String> getTitlesMap() {
        if (titlesMap == null) {
            titlesMap = new HashMap<SeriesType, String>();
            titlesMap.put(SeriesType.TEMPERATURE, getResources().getString(R.string.chart_title_tempereture));
            titlesMap.put(SeriesType.VRMS_X, getResources().getString(R.string.chart_title_x));
            titlesMap.put(SeriesType.VRMS_Y, getResources().getString(R.string.chart_title_y));
            titlesMap.put(SeriesType.VRMS_Z, getResources().getString(R.string.chart_title_z));
            titlesMap.put(SeriesType.KURTOSIS_X, getResources().getString(R.string.chart_title_kurtosis_x));
            titlesMap.put(SeriesType.KURTOSIS_Y, getResources().getString(R.string.chart_title_kurtosis_y));
            titlesMap.put(SeriesType.KURTOSIS_Z, getResources().getString(R.string.chart_title_kurtosis_z));
        }
        return titlesMap;
    }

    /**
     * The order matters: resetChart clears the chart, createAxes adds the axes, and only then can
     * series be attached. The temperature series goes on Y axis index 1, the temperature axis that
     * createAxes adds after the primary one. The closing adjustAxisRange call sets the primary
     * axis to 0–20 in both modes.
     */
    protected void buildShinobiChart() {

        resetChart();

        /**
         * Sets the Background colour of the Canvas, Chart and Plot area to
         * white.
         */

        shinobiChart.getStyle().setBackgroundColor(Color.WHITE);

        shinobiChart.getStyle().setCanvasBackgroundColor(Color.WHITE);

        shinobiChart.getStyle().setPlotAreaBackgroundColor(Color.WHITE);

        // Create the axes' for the Y axis
        createAxes(shinobiChart);

        // Add series to the ShinobiChart instance
        mapseries = createSeries();

        if (getChartMode() == ChartMode.VRMS) {
            shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_X));
            shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_Y));
            shinobiChart.addSeries(mapseries.get(SeriesType.VRMS_Z));
        }
        else {
            shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_X));
            shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_Y));
            shinobiChart.addSeries(mapseries.get(SeriesType.KURTOSIS_Z));
        }
        shinobiChart.addSeries(mapseries.get(SeriesType.TEMPERATURE), shinobiChart.getXAxis(), (Axis<?, ?>) shinobiChart.getAllYAxes().get(1));
        adjustAxisRange(SeriesType.VRMS_X);

    }

    /**
     * Nothing is removed on the first build because no Y axis exists yet. Index 0 is removed twice
     * because the first removal shifts the temperature axis from index 1 to index 0. The series
     * list is copied first so removal does not change the collection being iterated.
     */
    private void resetChart() {
        shinobiChart = getShinobiChart();

        if (shinobiChart.getYAxis() != null) {
            shinobiChart.removeXAxis(shinobiChart.getXAxis());
            shinobiChart.removeYAxis(shinobiChart.getAllYAxes().get(0));
            shinobiChart.removeYAxis(shinobiChart.getAllYAxes().get(0));
            List<Series<?>> seriesToRemove = new ArrayList<Series<?>>(shinobiChart.getSeries());
            for (Series<?> s : seriesToRemove) {
                shinobiChart.removeSeries(s);
            }
        }
    }

    /**
     * TEMPERATURE maps to the secondary Y axis and every other type to the primary one. The chosen
     * axis gets 0–20 as both its default range and its displayed range, then the chart is redrawn.
     */
    private void adjustAxisRange(SeriesType sType) {
        Axis axisToUse = null;
        if (sType == SeriesType.TEMPERATURE) {
            axisToUse = (Axis) shinobiChart.getAllYAxes().get(1);
        } else {
            axisToUse =  shinobiChart.getYAxis();
        }

        NumberRange range = new NumberRange(0d,20d);
        axisToUse.setDefaultRange(range);
        axisToUse.requestCurrentDisplayedRange(range.getMinimum(), range.getMaximum());
        shinobiChart.redrawChart();

    }



    /**
     * Delegates straight to createTrendSeries, so every series holds a one-time copy of the
     * records read while the chart is built.
     */
    protected SimpleDataAdapter<Date,Double> createAdapter(SeriesType type) {
        SimpleDataAdapter<Date, Double> dataAdapter = null;
        dataAdapter = createTrendSeries(type);
        return dataAdapter;
    }

    /**
     * All seven series are built even though only four are added to the chart; the other triple
     * stays in mapseries but is never attached. Each createTrendSeries call reads all trend
     * records again, so one build reads them seven times.
     */
    private HashMap<SeriesType, LineSeries> createSeries() {
        HashMap<SeriesType, LineSeries> seriesMap = new HashMap<SeriesType, LineSeries>();
        seriesMap.put(SeriesType.VRMS_X, createLineSeries(SeriesType.VRMS_X));
        seriesMap.put(SeriesType.VRMS_Y, createLineSeries(SeriesType.VRMS_Y));
        seriesMap.put(SeriesType.VRMS_Z, createLineSeries(SeriesType.VRMS_Z));
        seriesMap.put(SeriesType.TEMPERATURE, createLineSeries(SeriesType.TEMPERATURE));

        seriesMap.put(SeriesType.KURTOSIS_X, createLineSeries(SeriesType.KURTOSIS_X));
        seriesMap.put(SeriesType.KURTOSIS_Y, createLineSeries(SeriesType.KURTOSIS_Y));
        seriesMap.put(SeriesType.KURTOSIS_Z, createLineSeries(SeriesType.KURTOSIS_Z));
        return seriesMap;
    }

    /**
     * Crosshair is enabled on every series, and its colours come from the shared colour maps keyed
     * by the same type.
     */
    private LineSeries createLineSeries(SeriesType sType) {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(sType));
        lineSeries.setCrosshairEnabled(true);
        lineSeries.setDataAdapter(createAdapter(sType));

        return lineSeries;
    }


    /**
     * Fill starts as NONE for every series; setSeries switches a series to FLAT fill only when it
     * is the single visible one.
     */
    private LineSeriesStyle createLineSeriesStyle(SeriesType sType) {
        LineSeriesStyle style = new LineSeriesStyle();
        style.setLineColor(getColorMap().get(sType));
        style.setAreaColor(getAreaColorMap().get(sType));
        style.setAreaLineColor(getColorMap().get(sType));
        style.setAreaColorBelowBaseline(getAreaColorMap().get(sType));
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1f);
        style.setAreaLineWidth(1f);

        return style;
    }

    /**
     * The primary axis is set before the temperature axis is added, so getAllYAxes keeps the
     * primary axis at index 0 and temperature at index 1. buildShinobiChart, adjustAxisRange and
     * setSeries all rely on this order.
     */
    protected void createAxes(ShinobiChart chart) {
        NumberAxis yAxis = createYAxis();
        chart.setYAxis(yAxis);

        NumberAxis temperatureAxis = createTemperatureAxis();
        chart.addYAxis(temperatureAxis);

        DateTimeAxis xAxis = null;
        xAxis = createXDateAxis();
        chart.setXAxis(xAxis);
    }

    /**
     * REVERSE places this axis on the side opposite the primary Y axis. Its labels are whole
     * numbers, and padding of 50 is added at both ends of its range. Its gridlines are turned off,
     * unlike the other axes built from createDefaultStyle.
     */
    private NumberAxis createTemperatureAxis() {

        UnitsManager manager = new UnitsManager();

        NumberAxis axis = new NumberAxis();
        axis.setPosition(Axis.Position.REVERSE);
        axis.setStyle(createDefaultStyle());
        axis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        // The title is the temperature symbol reported by UnitsManager, matching the unit that
        // convertToDefaultTemperature produces.
        axis.setTitle(manager.defaultTemperatureSymbol());
        axis.setLabelFormat(new DecimalFormat("0"));
        axis.getStyle().getTitleStyle().setMargin(0f);

        axis.getStyle().getTitleStyle().setPadding(0f);
        axis.setRangePaddingHigh(50.);
        axis.setRangePaddingLow(50.);
        axis.getStyle().getGridlineStyle().setGridlinesShown(false);

        return axis;
    }

    /**
     * Unlike the temperature axis, this axis supports zooming and panning, and it shows two
     * decimals, so a value of 0.1234 appears as 0.12.
     */
    protected NumberAxis createYAxis() {

        NumberAxis axis = new NumberAxis();
        axis.enableGestureZooming(true);
        axis.enableMomentumPanning(true);
        axis.setStyle(createDefaultStyle());
        axis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        UnitsManager manager = new UnitsManager();
        // The velocity symbol is used as the title in kurtosis mode too, because the axis is built
        // the same way for both modes.
        axis.setTitle(manager.defaultVelocitySymbol());
        axis.setLabelFormat(new DecimalFormat("0.00"));
        axis.getStyle().getTitleStyle().setMargin(0f);

        axis.getStyle().getTitleStyle().setPadding(0f);
        axis.enableGesturePanning(true);

        return axis;
    }

    /**
     * Because the displayed range is kept on update, a change of data does not by itself reset a
     * range the user has panned or zoomed to. Bouncing applies when a gesture passes the range
     * limits.
     */
    private DateTimeAxis createXDateAxis() {

        DateTimeAxis axis = new DateTimeAxis();
        axis.setStyle(createDefaultStyle());
        axis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        axis.enableGesturePanning(true);
        axis.enableMomentumPanning(true);
        axis.enableGestureZooming(true);
        axis.enableBouncingAtLimits(true);
        axis.setCurrentDisplayedRangePreservedOnUpdate(true);

        axis.setTitle("Time");

        return axis;
    }

    /**
     * Each call returns a new style instance, so per-axis changes such as the temperature axis
     * hiding gridlines do not affect the others.
     */
    protected AxisStyle createDefaultStyle() {
        AxisStyle style = new AxisStyle();
        // Create style for the y axis which includes both gridline and labels
        // style
        style.getGridlineStyle().setGridlinesShown(true);
        style.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);

        style.getTitleStyle().setPosition(Title.Position.CENTER);
        style.getTickStyle().setMajorTicksShown(false);
        style.getTickStyle().setMinorTicksShown(false);
        style.getTickStyle().setTickGap(1f);
        style.setLineWidth(0f);
        style.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));
        style.getTickStyle().setLineColor(Color.GRAY);
        style.getTickStyle().setLabelTextSize(8f);
        style.getTitleStyle().setTextSize(8f);
        style.getTitleStyle().setMargin(2f);
        style.getTitleStyle().setPadding(0f);
        return style;
    }

    /**
     * Reads every trend record for mydevice and packet and turns one field per record into a
     * time-stamped point. X and Y VRMS use the XY scale and Z uses the Z scale, each then
     * converted to the default velocity unit. Temperature is converted using the device name.
     * Kurtosis is scaled only. intValue drops any fractional part first, so a stored 12.7 enters
     * scaling as 12.0. No records yields an empty adapter.
     */
    public  SimpleDataAdapter<Date,Double> createTrendSeries(SeriesType type) {
        List<TrendRecord> records = helper.getAllTrends(mydevice, packet);
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<Date, Double>();

        UnitsManager uManager = new UnitsManager();
        // The packet is handed to the units manager before the loop, so every scale call below
        // uses it.
        uManager.setPacket(packet);

        for (TrendRecord record : records) {
            switch (type) {
                case VRMS_X:
                    Double scaledFX = uManager.scaleVRMS_XYToIPS(Double.valueOf(record.getVrmsX().intValue()));
                    Double convVrmsX = uManager.convertToDefaultVelocity(scaledFX);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), convVrmsX));
                    break;
                case VRMS_Y:
                    Double scaledFY = uManager.scaleVRMS_XYToIPS(Double.valueOf(record.getVrmsY().intValue()));
                    Double convVrmsY = uManager.convertToDefaultVelocity(scaledFY);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), convVrmsY));
                    break;
                case VRMS_Z:
                    Double scaledFZ = uManager.scaleVRMS_ZToIPS(Double.valueOf(record.getVrmsZ().intValue()));
                    Double convVrmsZ = uManager.convertToDefaultVelocity(scaledFZ);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), convVrmsZ));
                    break;
                case TEMPERATURE:
                    Double defaultTemp = uManager.convertToDefaultTemperature(Double.valueOf(record.getTemperature().intValue()), mydevice);
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), defaultTemp));
                    break;
                case KURTOSIS_X:
                    Double scaledKF = uManager.scaleKurtosisXY(Double.valueOf(record.getKurtosisX().intValue()));
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), scaledKF));
                    break;
                case KURTOSIS_Y:
                    Double scaledKY = uManager.scaleKurtosisXY(Double.valueOf(record.getKurtosisY().intValue()));
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), scaledKY));
                     break;
                case KURTOSIS_Z:
                    Double scaledKZ = uManager.scaleKurtosisZ(Double.valueOf(record.getKurtosisZ().intValue()));
                    dataAdapter.add(new DataPoint(record.getTimestampDate(), scaledKZ));
                     break;

                default:
                    break;
            }
        }
        return dataAdapter;
    }


    /**
     * Only the seven mapped types are valid, because an unmapped type gives a null series.
     * Temperature is removed and re-added on Y axis index 1 before its visibility changes. Fill is
     * reset to NONE on every series, then set to FLAT only when exactly one series is visible. For
     * example, showing X alone gives X a flat fill, while showing X and temperature fills neither.
     */
    public void setSeries(SeriesType stype, boolean isSet) {
        LineSeries series = mapseries.get(stype);
        if (stype == SeriesType.TEMPERATURE) {
            shinobiChart.removeSeries(series);
            shinobiChart.addSeries(series, shinobiChart.getXAxis(), (Axis<?, ?>) shinobiChart.getAllYAxes().get(1));
        }
        series.setHidden(!isSet);
        for (LineSeries s : mapseries.values()) {
            s.<LineSeriesStyle> getStyle().setFillStyle(SeriesStyle.FillStyle.NONE);
        }
        if (numberOfVisibleSeries() == 1) {
            ((LineSeries)getVisibleSeries().get(0)).<LineSeriesStyle> getStyle().setFillStyle(SeriesStyle.FillStyle.FLAT);
        }
        showAnnotationIfNeeded();
        shinobiChart.redrawChart();

    }

    /**
     * Clears every annotation on the chart each time visibility changes through setSeries.
     */
    protected void showAnnotationIfNeeded() {
        shinobiChart.getAnnotationsManager().removeAllAnnotations();
        if (getVisibleSeries().size() == 1) {
            if (getTypeForSeries((LineSeries)getVisibleSeries().get(0)) == SeriesType.TEMPERATURE) {
                Axis<?, ?> axis = (Axis<?, ?>) shinobiChart.getAllYAxes().get(1);
            }
            else {
                shinobiChart.getYAxis();
            }
        }
    }

    /**
     * Matches by reference against the current mapseries, so a series from an earlier build, or
     * any unknown series, returns null.
     */
    private SeriesType getTypeForSeries(LineSeries series){
        for(SeriesType sType : mapseries.keySet()){
            if(mapseries.get(sType) == series){
                return sType;
            }
        }
        return null;
    }

    /**
     * The cast holds because buildShinobiChart adds only LineSeries to the chart. Series that are
     * not on the chart are never counted, even when they are not hidden.
     */
    private ArrayList<LineSeries> getVisibleSeries(){
        ArrayList<LineSeries> seriesTypeList = new ArrayList<LineSeries>();
        for(Series s :shinobiChart.getSeries()){
            if(!s.isHidden()){
                seriesTypeList.add((LineSeries)s);
            }

        }
        return seriesTypeList;

    }
    /**
     * Counts in the same way as getVisibleSeries without building a list.
     */
    private int numberOfVisibleSeries() {
        int count = 0;
        for(Series s :shinobiChart.getSeries()){
            if(!s.isHidden()){
                count++;
            }

        }
        return count;
    }
    /**
     * Sets hidden flags on all seven mapped series, including the ones not attached to the chart.
     * Unlike setSeries, it leaves fill styles alone and does not redraw.
     */
    public void showSeries(SeriesType stype) {
        for (SeriesType type : mapseries.keySet()) {
            if (stype == type) {
                mapseries.get(type).setHidden(false);
            } else {
                mapseries.get(type).setHidden(true);
            }
        }
    }

    /**
     * Calls getShinobiChart directly, so unlike makerequest it does not depend on the cached field
     * having been set by a build.
     */
    public void requestSnap(){
        getShinobiChart().requestSnapshot();
    }

    /**
     * Scales the source about the centre of the new bitmap. For example, 400×200 into 200×100
     * gives ratios of 0.5 and a centre of (100, 50). The source is drawn at (-100, -50), and
     * scaling about (100, 50) maps its corners to (0, 0) and (200, 100), so it exactly fills the
     * target. Integer division offsets an odd width by half a pixel, since 401/2 gives 200.
     */
    public Bitmap BITMAP_RESIZER(Bitmap bitmap,int newWidth,int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;

    }

    /**
     * Uses the shinobiChart field, which is set only after getColorMap or resetChart has run.
     */
    public void makerequest() {
        shinobiChart.requestSnapshot();
    }

    /**
     * The cast to imageManip assumes that ReportActivity implements it; any other host leaves
     * mListener unset.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.w("ON ATTACH IVOKED","report");
        if (activity instanceof ReportActivity) {
            mListener = (imageManip) activity;
        }

    }

    public String toCSV() {
        return null;
    }
}
