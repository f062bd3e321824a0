/*
 * Plots a time waveform record as three line series over time in milliseconds and exports it as
 * CSV or as a bitmap for report screens. initialize and setRecord both build the chart, and the
 * one that runs once both the chart and a record exist does the work. buildShinobiChart clears the
 * previous axes and series, then createSeries turns each axis of the record into data points
 * through createTWFAdapter and generateDatapointsFromTWFData, with only Z left visible.
 * makerequest asks the chart for a snapshot, which returns through onSnapshotDone to the report
 * activity together with the report mode from the arguments.
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Report.iAlert3ReportActivity;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.pdfactivities.ReportActivity;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.Series;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FFTFragment2 extends MyFragment {

    /**
     * Static caches shared by every instance, filled lazily from App.context colour resources.
     */
    protected static Map<SeriesType, Integer> colorMapTWF;
    protected static Map<SeriesType, Integer> areaColorMapTWF;

    private iAlertTWFRecord record;
    /**
     * Read from the "repmode" argument; the one-argument newInstance leaves it absent, so it reads
     * as 0.
     */
    private int reportmode;
    /**
     * Set only when the host is one of the two report activities; otherwise snapshots are not
     * delivered.
     */
    private imageManip mListener;

    public FFTFragment2() {
        super();
    }

    public static FFTFragment2 newInstance(String deviceName) {
        FFTFragment2 fragment = new FFTFragment2();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    public static FFTFragment2 newInstance(String deviceName, int repmode) {
        FFTFragment2 fragment = new FFTFragment2();
        Bundle args = new Bundle();
        args.putString("deviceName", deviceName);
        args.putInt("repmode", repmode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ReportActivity||activity instanceof iAlert3ReportActivity) {
            mListener = (imageManip) activity;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reportmode=getArguments().getInt("repmode");
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a snapshot that finishes after detach is not sent to the old activity.
        mListener = null;
    }

    @Override
    protected void initialize() {
        axisTypefaceStyle = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");
        helper = DBHelper.getInstance();

        ShinobiChart shinobiChart = getShinobiChart();
        // Registers this fragment to receive the bitmap requested by makerequest.
        shinobiChart.setOnSnapshotDoneListener(this);

        // Without a record nothing is drawn yet; setRecord builds the chart later.
        if (getRecord() != null) {
            buildShinobiChart();
        }

        if (mOnChartInitializedHandler != null) {
            // The handler is told about the X series type whichever series are visible.
            mOnChartInitializedHandler.onChartInitialized(SeriesType.TWF_TYPE_X);
        }
    }

    @Override
    protected void buildShinobiChart() {
        // Clearing first lets a new record replace the old chart instead of stacking extra axes
        // and series.
        resetChart();
        ShinobiChart shinobiChart = getShinobiChart();

        ChartStyle chartStyle = shinobiChart.getStyle();
        chartStyle.setBackgroundColor(Color.WHITE);
        chartStyle.setCanvasBackgroundColor(Color.WHITE);
        chartStyle.setPlotAreaBackgroundColor(Color.WHITE);

        createAxes(shinobiChart);
        mapseries = createSeries();

        shinobiChart.addSeries(mapseries.get(SeriesType.TWF_TYPE_X));
        shinobiChart.addSeries(mapseries.get(SeriesType.TWF_TYPE_Y));
        shinobiChart.addSeries(mapseries.get(SeriesType.TWF_TYPE_Z));

        // X and Y are added but hidden so only Z shows; toCSV still reads all three adapters.
        mapseries.get(SeriesType.TWF_TYPE_X).setHidden(true);
        mapseries.get(SeriesType.TWF_TYPE_Y).setHidden(true);
    }

    private void resetChart() {
        shinobiChart = getShinobiChart();
        // A missing Y axis means nothing has been built yet, so there is nothing to remove.
        if (shinobiChart.getYAxis() != null) {
            shinobiChart.removeXAxis(shinobiChart.getXAxis());
            shinobiChart.removeYAxis(shinobiChart.getAllYAxes().get(0));

            // Iterates over a copy because removeSeries changes the chart's series list.
            for (Series series : new ArrayList<>(shinobiChart.getSeries())) {
                shinobiChart.removeSeries(series);
            }
        }
    }

    protected void createAxes(ShinobiChart shinobiChart) {
        shinobiChart.setYAxis(createYAxis());
        shinobiChart.setXAxis(createXAxis());
    }

    protected NumberAxis createYAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);
        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);
        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTitle("g");
        // Acceleration labels in g with three decimals, e.g. 0.125.
        numberAxis.setLabelFormat(new DecimalFormat("0.000"));

        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);

        numberAxis.enableGesturePanning(true);
        return numberAxis;
    }

    protected NumberAxis createXAxis() {
        NumberAxis numberAxis = new NumberAxis();
        numberAxis.enableGestureZooming(true);
        numberAxis.enableMomentumPanning(true);
        numberAxis.setStyle(createDefaultStyle());
        numberAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.HORIZONTAL);
        numberAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);
        numberAxis.setTitle("ms");

        // Time labels in ms: the fraction settings override the pattern, so 12 prints as 12 and
        // 12.5 as 12.5, with at most one decimal.
        numberAxis.setLabelFormat(new DecimalFormat("0"));
        numberAxis.getLabelFormat().setMinimumFractionDigits(0);
        numberAxis.getLabelFormat().setMaximumFractionDigits(1);

        numberAxis.getStyle().getTitleStyle().setMargin(0);
        numberAxis.getStyle().getTitleStyle().setPadding(0);

        numberAxis.enableGesturePanning(true);

        return numberAxis;
    }

    /**
     * Keyed by series type so buildShinobiChart and toCSV can look up each axis; all three read
     * from the current record.
     */
    public HashMap<SeriesType, CartesianSeries> createSeries() {
        HashMap<SeriesType, CartesianSeries> map = new HashMap<>();
        map.put(SeriesType.TWF_TYPE_X, createLineSeries(SeriesType.TWF_TYPE_X));
        map.put(SeriesType.TWF_TYPE_Y, createLineSeries(SeriesType.TWF_TYPE_Y));
        map.put(SeriesType.TWF_TYPE_Z, createLineSeries(SeriesType.TWF_TYPE_Z));
        return map;
    }

    private LineSeries createLineSeries(SeriesType value) {
        LineSeries lineSeries = new LineSeries();
        lineSeries.setStyle(createLineSeriesStyle(value));
        lineSeries.setCrosshairEnabled(true);
        // getRecord must be non-null here, as createTWFAdapter reads it directly.
        SimpleDataAdapter<Double, Double> adapter = createTWFAdapter(value, getRecord());
        lineSeries.setDataAdapter(adapter);
        return lineSeries;
    }

    private LineSeriesStyle createLineSeriesStyle(SeriesType st) {
        LineSeriesStyle style = new LineSeriesStyle();

        // Unboxing relies on the type being X, Y or Z, the only keys in the colour maps.
        int color = getColorMap().get(st);
        int lowerColor = getAreaColorMap().get(st);

        style.setLineColor(color);
        style.setAreaColor(lowerColor);
        style.setAreaLineColor(color);
        style.setAreaColorBelowBaseline(lowerColor);
        style.setFillStyle(SeriesStyle.FillStyle.NONE);
        style.setLineWidth(1f);
        style.setAreaLineWidth(1f);

        return style;
    }

    /**
     * Built once per process and needs App.context, which App.onCreate sets.
     */
    public static Map<SeriesType, Integer> getColorMap() {
        if (colorMapTWF == null) {
            colorMapTWF = new HashMap<>();
            colorMapTWF.put(SeriesType.TWF_TYPE_X, ContextCompat.getColor(App.context, R.color.chart_red));
            colorMapTWF.put(SeriesType.TWF_TYPE_Y, ContextCompat.getColor(App.context, R.color.chart_green));
            colorMapTWF.put(SeriesType.TWF_TYPE_Z, ContextCompat.getColor(App.context, R.color.chart_blue));
        }
        return colorMapTWF;
    }

    public static Map<SeriesType, Integer> getAreaColorMap() {
        if (areaColorMapTWF == null) {
            areaColorMapTWF = new HashMap<>();
            areaColorMapTWF.put(SeriesType.TWF_TYPE_X, ContextCompat.getColor(App.context, R.color.chart_red_area));
            areaColorMapTWF.put(SeriesType.TWF_TYPE_Y, ContextCompat.getColor(App.context, R.color.chart_green_area));
            areaColorMapTWF.put(SeriesType.TWF_TYPE_Z, ContextCompat.getColor(App.context, R.color.chart_blue_area));
        }
        return areaColorMapTWF;
    }

    public iAlertTWFRecord getRecord() {
        return record;
    }

    /**
     * Rebuilds at once when the chart already exists; otherwise initialize builds it when the
     * chart is ready.
     */
    public void setRecord(iAlertTWFRecord record) {
        this.record = record;

        if (getShinobiChart() != null) {
            buildShinobiChart();
        }
    }

    /**
     * Fills the inherited titlesMap once with localized titles for the three series types.
     */
    public Map<SeriesType, String> getTitlesMap() {
        if (titlesMap == null) {
            titlesMap = new HashMap<>();
            titlesMap.put(SeriesType.TWF_TYPE_X, getResources().getString(R.string.chart_title_fft_x));
            titlesMap.put(SeriesType.TWF_TYPE_Y, getResources().getString(R.string.chart_title_fft_y));
            titlesMap.put(SeriesType.TWF_TYPE_Z, getResources().getString(R.string.chart_title_fft_z));
        }
        return titlesMap;
    }

    public SimpleDataAdapter<Double, Double> createTWFAdapter(SeriesType value, iAlertTWFRecord record) {
        SimpleDataAdapter<Double, Double> adapter = new SimpleDataAdapter<>();
        ArrayList<Double> twf;

        // BLE records use the record's raw axis data, with an extra UnitsManager correction for
        // iAlert2 sensors; other records take their data from getDataFromAWS.
        if (record.isRecordFromBLE()) {
            UnitsManager unitsManager;
            unitsManager = new UnitsManager(App.context);
            twf = record.getData(value);
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                twf = unitsManager.performTWFCorrection(twf, value);
            }
        } else {
            twf = record.getDataFromAWS(value);
        }

        adapter.addAll(generateDatapointsFromTWFData(record, twf));
        return adapter;
    }

    private ArrayList<DataPoint<Double, Double>> generateDatapointsFromTWFData(iAlertTWFRecord record, ArrayList<Double> twfData) {
        ArrayList<DataPoint<Double, Double>> datapoints = new ArrayList<>();

        // Spreads the samples evenly over the record's duration in seconds, then converts each
        // time to milliseconds for the x axis.
        Double twfDuration = record.getTWFSampleDurationInSeconds();
        int numOfPoints = twfData.size();
        // iAlert2 samples include both end points of the duration
        Double timeInterval;
        // With a 0.1 s duration and 11 samples, iAlert2 steps by 0.01 s, giving 0 to 100 ms; other
        // sensors with 10 samples also step by 0.01 s but end at 90 ms.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            timeInterval = twfDuration / (numOfPoints - 1);
        } else {
            timeInterval = twfDuration / numOfPoints;
        }
        // Empty data yields no points; the double counter is cast back to int to index the list.
        for (double i = 0; i < numOfPoints; i++) {
            datapoints.add(new DataPoint<>(i * timeInterval * 1e3, twfData.get((int) i)));
        }

        return datapoints;
    }

    @Override
    public String toCSV() {
        // An empty result means there is no chart data to export yet.
        CartesianSeries series = mapseries.get(SeriesType.TWF_TYPE_Z);

        if (series == null) {
            return "";
        }

        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();
        // Column names come from the peripheral's SensorOpenSpace axis labels for this sensor
        // type, each tagged with (g).
        String header = "Time," + sensorOpenSpace.getXLabel(sensorType) + "(g)," + sensorOpenSpace.getYLabel(sensorType) + "(g)," + sensorOpenSpace.getZLabel(sensorType) + "(g)";

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // A fixed '.' decimal separator keeps the output independent of the device locale, where a
        // ',' would clash with the field separators.
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(',');

        DecimalFormat twf = new DecimalFormat("##0.000", symbols);
        twf.setMaximumFractionDigits(3);
        twf.setMinimumFractionDigits(3);

        DecimalFormat time = new DecimalFormat("##0.00", symbols);
        time.setMaximumFractionDigits(2);
        time.setMinimumFractionDigits(2);

        DataAdapter<Double,Double> adapterX = mapseries.get(SeriesType.TWF_TYPE_X).getDataAdapter();
        DataAdapter<Double,Double> adapterY = mapseries.get(SeriesType.TWF_TYPE_Y).getDataAdapter();
        DataAdapter<Double,Double> adapterZ = mapseries.get(SeriesType.TWF_TYPE_Z).getDataAdapter();
        // Row count comes from Z; X and Y are read at the same positions, and the time column
        // takes the X series' x values.
        int length = adapterZ.size();

        StringBuilder sb = new StringBuilder(header);

        Data<Double, Double> data;
        for (int count = 0; count < length; count++) {
            data = adapterX.get(count);
            // Example row: 12.50,0.123,-0.045,0.981, with time in ms to two decimals and g values
            // to three.
            sb.append("\n").append(time.format(data.getX())).append(",").append(twf.format(data.getY())).
                    append(",").append(twf.format(adapterY.get(count).getY())).append(",").append(twf.format(adapterZ.get(count).getY()));
        }
        return sb.toString();
    }

    @Override
    public void makerequest() {
        // The bitmap arrives later in onSnapshotDone.
        getShinobiChart().requestSnapshot();
    }

    @Override
    public void onSnapshotDone(final Bitmap bitmap) {
        // Copies to locals so a detach between this check and the posted run cannot null them; the
        // callback is posted to the UI thread with the report mode.
        final imageManip listener = mListener;
        final Activity activity = getActivity();
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.imageDone(FFTFragment2.this, bitmap, reportmode);
                }
            });
        }
    }

    @Override
    protected void showAnnotationIfNeeded() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
