/*
 * Draws frequency-spectrum line charts (FFT velocity or GFFT acceleration, three axes each) for
 * one iAlertFFTRecord, exports the plotted points as CSV, and hands chart snapshots to a report
 * activity. Once the chart view exists, initialize(), setmRecord() and setChartMode() rebuild it
 * in the same order: resetChart() clears old axes and series, createAxes() makes new ones titled
 * for the current chartMode, createSeries() builds a line series per SeriesType from the record,
 * and adjustXAxisRange() fits the X axis to the data. Point generation depends on the inherited
 * sensorType and isiAlertV3 flags, whether the record came over BLE or from AWS, and an optional
 * asset speed that rescales frequencies. mapseries holds the current series and is read again by
 * toCSV().
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Report.iAlert3ReportActivity;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteReportHelper;
import com.melvenia.pdfactivities.ReportActivity;
import com.rentavan.charts.Axis;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.ChartStyle;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.FFT_TYPE_X;
import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.FFT_TYPE_Y;
import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.FFT_TYPE_Z;
import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.GFFT_TYPE_X;
import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.GFFT_TYPE_Y;
import static com.melvenia.android.myapplication.shichartfragment.MyFragment.SeriesType.GFFT_TYPE_Z;

/**
 * Chart fragment whose series, axis titles and CSV columns follow chartMode and the inherited
 * sensorType.
 */
public class FFTFragment1 extends MyFragment {

    /**
     * The record being plotted. initialize() and setmRecord() only build series when it is
     * non-null.
     */
    public iAlertFFTRecord mRecord;
    /**
     * Selects FFT (velocity) or GFFT (acceleration) series and the Y axis title. It must be set
     * before createAxes() runs, because createYAxis() reads it.
     */
    private ChartMode chartMode = ChartMode.FFT;

    /**
     * Lazily built static maps shared by every instance of this fragment, keyed by SeriesType. The
     * X, Y and Z series of both modes share the same red, green and blue colours.
     */
    protected static Map<SeriesType, Integer> colorMapFFT;
    protected static Map<SeriesType, Integer> areaColorMapFFT;

    /**
     * Optional button whose text shows the record timestamp, set from outside through
     * setRecordSelectButton().
     */
    private Button recordSelectButton;

    /**
     * Receives finished snapshots. It is non-null only while attached to one of the two report
     * activities.
     */
    private imageManip mListener;

    /**
     * Value of the "repmode" argument, returned unchanged to the listener with each snapshot.
     */
    private int reportmode;

    /**
     * Creates the fragment with only a device name. onCreate() then reads "repmode" from a bundle
     * that lacks it, so reportmode becomes the Bundle default of 0.
     */
    public static FFTFragment1 newInstance(String param1) {

        FFTFragment1 fragment = new FFTFragment1();
        Bundle args = new Bundle();
        args.putString("deviceName", param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the one-argument factory, but also stores the reporting mode passed on to snapshot
     * listeners.
     */
    public static FFTFragment1 newInstance(String param1, int reporting) {

        FFTFragment1 fragment = new FFTFragment1();
        Bundle args = new Bundle();
        args.putString("deviceName", param1);
        args.putInt("repmode", reporting);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saves no state and does not call the superclass method.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.w("ON ATTACH IVOKED", "report");

        // The cast assumes both report activities implement imageManip. Any other host leaves
        // mListener null, so snapshots are dropped.
        if (activity instanceof ReportActivity || activity instanceof iAlert3ReportActivity)
            mListener = (imageManip) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null whenever the fragment was made by either factory method.
        reportmode = getArguments().getInt("repmode");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a snapshot that finishes after detach is not delivered to
        // the old activity.
        mListener = null;
    }

    /**
     * Called by the superclass once the chart is available. It registers this fragment as the
     * snapshot listener, builds the chart only when a record is already set, and always signals
     * chart initialization with FFT_TYPE_X.
     */
    @Override
    protected void initialize() {
        axisTypefaceStyle = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");
        helper = DBHelper.getInstance();
        getShinobiChart().setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");
        getShinobiChart().setOnSnapshotDoneListener(this);

        if (getmRecord() != null) {
            if (recordSelectButton != null) {
                // The button shows the record timestamp in the date_format_fft resource pattern.
                SimpleDateFormat fmtOut = new SimpleDateFormat(getResources().getString(R.string.date_format_fft));
                recordSelectButton.setText(fmtOut.format(mRecord.getTimestampDate()));
            }

            buildShinobiChart();
        }

        if (mOnChartInitializedHandler != null)
            mOnChartInitializedHandler.onChartInitialized(SeriesType.FFT_TYPE_X);
    }


    /**
     * Set what mode of chart is displayed - FFT/GFFT
     *
     * @param mode the chart mode to display
     */
    public void setChartMode(ChartMode mode) {
        // The mode is stored before the axes are rebuilt, so the new Y axis gets the velocity or
        // acceleration title of the new mode.
        chartMode = mode;
        resetChart();
        createAxes(shinobiChart);
        // The old series were already detached from the chart in resetChart(). New series are
        // built from the current record, and all three of the chosen mode are added without hiding
        // X and Y.
        mapseries.clear();
        mapseries = createSeries();
        if (chartMode == ChartMode.FFT) {
            shinobiChart.addSeries(mapseries.get(FFT_TYPE_X));
            shinobiChart.addSeries(mapseries.get(FFT_TYPE_Y));
            shinobiChart.addSeries(mapseries.get(FFT_TYPE_Z));
        }
        if (chartMode == ChartMode.GFFT) {
            shinobiChart.addSeries(mapseries.get(GFFT_TYPE_X));
            shinobiChart.addSeries(mapseries.get(GFFT_TYPE_Y));
            shinobiChart.addSeries(mapseries.get(GFFT_TYPE_Z));
        }

        adjustXAxisRange();
    }

    /**
     * Full rebuild used for a new record. Unlike setChartMode(), it also sets white backgrounds
     * and hides the X and Y series.
     */
    @Override
    protected void buildShinobiChart() {
        // Clearing first keeps axes and series from piling up when the chart is rebuilt for
        // another record.
        resetChart();

        ChartStyle style = shinobiChart.getStyle();

        style.setBackgroundColor(Color.WHITE);
        style.setCanvasBackgroundColor(Color.WHITE);
        style.setPlotAreaBackgroundColor(Color.WHITE);

        createAxes(shinobiChart);
        mapseries.clear();
        mapseries = createSeries();

        // add the series of the current mode; the X and Y series start hidden, only Z is shown
        if (chartMode == ChartMode.FFT) {
            shinobiChart.addSeries(mapseries.get(FFT_TYPE_X));
            shinobiChart.addSeries(mapseries.get(FFT_TYPE_Y));
            shinobiChart.addSeries(mapseries.get(FFT_TYPE_Z));
            mapseries.get(FFT_TYPE_X).setHidden(true);
            mapseries.get(FFT_TYPE_Y).setHidden(true);
        }
        if (chartMode == ChartMode.GFFT) {
            shinobiChart.addSeries(mapseries.get(GFFT_TYPE_X));
            shinobiChart.addSeries(mapseries.get(GFFT_TYPE_Y));
            shinobiChart.addSeries(mapseries.get(GFFT_TYPE_Z));
            mapseries.get(GFFT_TYPE_X).setHidden(true);
            mapseries.get(GFFT_TYPE_Y).setHidden(true);
        }

        // Must run after the series are added, since it reads the chart's series list.
        adjustXAxisRange();

    }

    /**
     * Sets both the default and the displayed X range. For example, if the first series ends at x
     * = 1000.0, the axis shows 0.0 to 1000.0. A missing or empty adapter on the first series
     * leaves the range unchanged.
     */
    private void adjustXAxisRange() {
        // the range runs from 0 to the last x value of the first series
        for (Series series : shinobiChart.getSeries()) {
            // The loop stops after the first series in every case. Later series are never looked
            // at, even when the first one is empty.
            if (series.getDataAdapter() == null || series.getDataAdapter().size() == 0) break;
            final int size = series.getDataAdapter().size();
            // The cast requires the adapter's X values to be Double, which holds for the adapters
            // built by createFFTAdapter().
            Double last = (Double) series.getDataAdapter().get(size - 1).getX();
            Double max = last.doubleValue();

            NumberRange numberRange = new NumberRange(0.0, max);

            Axis mXAxis = shinobiChart.getXAxis();
            mXAxis.setDefaultRange(numberRange);
            mXAxis.requestCurrentDisplayedRange(numberRange.getMinimum(), numberRange.getMaximum());
            break;
        }
    }

    /**
     * The seriesType argument is not used. The chart is simply redrawn so it recalculates its Y
     * range.
     */
    public void adjustYAxisRange(SeriesType seriesType) {
        shinobiChart.redrawChart();
    }


    @Override
    protected void showAnnotationIfNeeded() {
    }

    /**
     * Also reassigns the shinobiChart field, which the following steps and the calling builders
     * use.
     */
    private void resetChart() {
        shinobiChart = getShinobiChart();

        // No Y Axis means this a fresh chart. Don't remove anything
        if (shinobiChart.getYAxis() == null) {
            // Only the first Y axis is removed below, so a chart with an X axis but no Y axis is
            // treated as empty.
            return;
        }

        // Remove X Axis
        shinobiChart.removeXAxis(shinobiChart.getXAxis());

        // Remove Y Axes
        shinobiChart.removeYAxis(shinobiChart.getAllYAxes().get(0));


        // Remove all series
        List itSeries = new ArrayList<Series>(shinobiChart.getSeries());
        // Series are removed from a copy of the list, so the chart's own collection is not changed
        // while it is being iterated.
        for (Object serie : itSeries) {
            shinobiChart.removeSeries((Series) serie);
        }
    }

    /**
     * The Y axis is built first, but each axis is created fresh on every rebuild. Its title
     * depends on chartMode at call time.
     */
    @Override
    protected void createAxes(ShinobiChart mChart) {
        mChart.setYAxis(createYAxis());
        mChart.setXAxis(createXAxis());

    }

    @Override
    protected NumberAxis createYAxis() {
        NumberAxis yAxis = new NumberAxis();

        yAxis.enableGestureZooming(true);
        yAxis.enableMomentumPanning(true);

        yAxis.setStyle(createDefaultStyle());
        // The vertical orientation applies to this axis's own style object, which was just created
        // by createDefaultStyle().
        yAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.VERTICAL);


        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();

        yAxis.setTitle(chartMode == ChartMode.FFT ? unitsManager.defaultVelocitySymbol() : unitsManager.defaultAccelerationSymbol());

        DecimalFormat pattern = new DecimalFormat("0.000");
        yAxis.setLabelFormat(pattern);

        yAxis.getStyle().getTitleStyle().setMargin(0);
        yAxis.getStyle().getTitleStyle().setPadding(0);

        yAxis.enableGesturePanning(true);
        return yAxis;
    }


    /**
     * X axis titled with the user's default frequency symbol, with labels rounded to whole numbers
     * by the "0" pattern.
     */
    protected NumberAxis createXAxis() {
        NumberAxis xAxis = new NumberAxis();
        xAxis.enableGestureZooming(true);
        xAxis.enableMomentumPanning(true);
        xAxis.setStyle(createDefaultStyle());
        xAxis.getStyle().getTitleStyle().setOrientation(Title.Orientation.HORIZONTAL);

        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.NEITHER_PERSIST);

        UnitsManager unitsManager = new UnitsManager();
        String symbol = unitsManager.defaultFrequencySymbol();
        xAxis.setTitle(symbol);

        DecimalFormat format = new DecimalFormat("0");
        xAxis.setLabelFormat(format);
        xAxis.getStyle().getTitleStyle().setMargin(0);
        xAxis.getStyle().getTitleStyle().setPadding(0);

        xAxis.enableGesturePanning(true);

        return xAxis;
    }

    /**
     * Always contains the three FFT series. The three GFFT series are added only for iAlert3 and
     * iAlert3OHS sensors, so for other sensors the GFFT keys map to nothing.
     */
    public HashMap<SeriesType, CartesianSeries> createSeries() {
        HashMap<SeriesType, CartesianSeries> seriesmap = new HashMap<>();
        seriesmap.put(FFT_TYPE_X, createLineSeries(FFT_TYPE_X));
        seriesmap.put(FFT_TYPE_Y, createLineSeries(FFT_TYPE_Y));
        seriesmap.put(FFT_TYPE_Z, createLineSeries(FFT_TYPE_Z));

        // If we are dealing with an iAlertV3 then add series for GFFT_TYPE_X, GFFT_TYPE_Y and GFFT_TYPE_Z
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            seriesmap.put(GFFT_TYPE_X, createLineSeries(GFFT_TYPE_X));
            seriesmap.put(GFFT_TYPE_Y, createLineSeries(GFFT_TYPE_Y));
            seriesmap.put(GFFT_TYPE_Z, createLineSeries(GFFT_TYPE_Z));
        }

        return seriesmap;

    }

    /**
     * The series data comes from the current record and the mydevice name. When the record holds
     * no data for the type, createFFTAdapter() returns null and the series gets a null adapter.
     */
    private LineSeries createLineSeries(SeriesType type) {
        LineSeries lineSeries = new LineSeries();
        LineSeriesStyle style = createLineSeriesStyle(type);
        lineSeries.setStyle(style);
        lineSeries.setCrosshairEnabled(true);
        SimpleDataAdapter simpleDataAdapter = createFFTAdapter(type, getmRecord(), mydevice);
        lineSeries.setDataAdapter(simpleDataAdapter);
        return lineSeries;
    }


    private LineSeriesStyle createLineSeriesStyle(SeriesType type) {
        LineSeriesStyle lineSeriesStyle = new LineSeriesStyle();
        // The map values are unboxed to int, so each SeriesType passed here must have an entry.
        // All six FFT and GFFT types do.
        int color = getColorMap().get(type);
        int areaColor = getAreaColorMap().get(type);
        lineSeriesStyle.setLineColor(color);
        lineSeriesStyle.setAreaColor(areaColor);
        lineSeriesStyle.setAreaLineColor(color);
        // The same translucent colour is used above and below the baseline, and the FLAT fill
        // style shades the area under the line.
        lineSeriesStyle.setAreaColorBelowBaseline(areaColor);
        lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.FLAT);
        lineSeriesStyle.setLineWidth(1);
        lineSeriesStyle.setAreaLineWidth(1);
        lineSeriesStyle.getPointStyle().setPointsShown(false);
        return lineSeriesStyle;
    }

    /**
     * Built once from App.context on first use and then reused. Later resource or theme changes
     * are not picked up.
     */
    public static Map<SeriesType, Integer> getColorMap() {
        if (colorMapFFT == null) {
            colorMapFFT = new HashMap<>();
            Context context = App.context;
            colorMapFFT.put(FFT_TYPE_X, ContextCompat.getColor(context, R.color.chart_red));
            colorMapFFT.put(FFT_TYPE_Y, ContextCompat.getColor(context, R.color.chart_green));
            colorMapFFT.put(FFT_TYPE_Z, ContextCompat.getColor(context, R.color.chart_blue));
            colorMapFFT.put(GFFT_TYPE_X, ContextCompat.getColor(context, R.color.chart_red));
            colorMapFFT.put(GFFT_TYPE_Y, ContextCompat.getColor(context, R.color.chart_green));
            colorMapFFT.put(GFFT_TYPE_Z, ContextCompat.getColor(context, R.color.chart_blue));
        }
        return colorMapFFT;
    }

    public static Map<SeriesType, Integer> getAreaColorMap() {
        if (areaColorMapFFT == null) {
            areaColorMapFFT = new HashMap<>();
            Context context = App.context;
            areaColorMapFFT.put(FFT_TYPE_X, ContextCompat.getColor(context, R.color.chart_red_area));
            areaColorMapFFT.put(FFT_TYPE_Y, ContextCompat.getColor(context, R.color.chart_green_area));
            areaColorMapFFT.put(FFT_TYPE_Z, ContextCompat.getColor(context, R.color.chart_blue_area));
            areaColorMapFFT.put(GFFT_TYPE_X, ContextCompat.getColor(context, R.color.chart_red_area));
            areaColorMapFFT.put(GFFT_TYPE_Y, ContextCompat.getColor(context, R.color.chart_green_area));
            areaColorMapFFT.put(GFFT_TYPE_Z, ContextCompat.getColor(context, R.color.chart_blue_area));
        }
        return areaColorMapFFT;
    }

    public iAlertFFTRecord getmRecord() {
        return mRecord;
    }

    /**
     * The record is stored before the rebuild because createLineSeries() reads it through
     * getmRecord(). Nothing is rebuilt until a chart view exists.
     */
    public void setmRecord(iAlertFFTRecord iAlertFFTRecord) {
        this.mRecord = iAlertFFTRecord;

        if (getShinobiChart() != null) {
            buildShinobiChart();

            if (recordSelectButton != null) {
                SimpleDateFormat fmtOut = new SimpleDateFormat(getResources().getString(R.string.date_format_fft));
                // A null record would fail here, since its timestamp is read directly.
                recordSelectButton.setText(fmtOut.format(mRecord.getTimestampDate()));
            }
        }
    }

    public void setRecordSelectButton(Button btn) {
        this.recordSelectButton = btn;
    }

    /**
     * Returns the factor that plotted frequencies are divided by. It stays 1.0 unless the default
     * frequency unit is "Orders", in which case the linked asset's "speed" value is used.
     */
    private double getAssetSpeed(String DeviceName) {
        // initiations
        DBHelper helper = DBHelper.getInstance();
        UnitsManager um = new UnitsManager(App.context);
        double speed = 1.0; // default is 1.0, it is equivalent to no use of speed

        if (um.defaultFrequencySymbol().equals("Orders")) {
            ArrayList<String> assets = helper.getSensorAssetIDs(DeviceName);
            // Uses the second entry of the sensor's asset ID list, so that list must hold at least
            // two entries.
            String assetNameOfSensor = assets.get(1);


            HashMap<String, Object> assetData = helper.getAsset(assetNameOfSensor, false);

            String speedStr;
            if (assetData != null) {
                if (assetData.get("speed") instanceof String) {
                    speedStr = (String) assetData.get("speed");
                    // A blank speed string keeps 1.0, and a string that does not parse as a double
                    // resets it to 1.0.
                    if (speedStr != null && !speedStr.trim().equals(""))
                        try {
                            speed = Double.valueOf(speedStr);
                        } catch (Exception ex) {
                            speed = 1.0;
                        }
                } else if (assetData.get("speed") instanceof Double)
                    speed = (Double) assetData.get("speed");


            }

        }
        return speed;
    }

    /**
     * Create SimpleDataAdapter for a particular SeriesType with points retrieved from the iAlertFFTRecord
     *
     * @param type       the type of the specific series
     * @param iAlertFFTRecord the iAlertFFTRecord record to retrieve the data from
     * @param DeviceName the name of the device, used to look up the asset speed
     * @return the adapter, or null if the record has no data for the type
     */

    public SimpleDataAdapter<Double, Double> createFFTAdapter(SeriesType type, iAlertFFTRecord iAlertFFTRecord, String DeviceName) {

        // Any type other than the three FFT types follows the GFFT path.
        boolean isFFT = false;
        if (type == FFT_TYPE_X || type == FFT_TYPE_Y || type == FFT_TYPE_Z) isFFT = true;


        // Speed of asset. It stays 1.0 if no speed
        double speed = getAssetSpeed(DeviceName);

        SimpleDataAdapter<Double, Double> fftAdapter = new SimpleDataAdapter<>();
        // BLE records give Float lists and all other records give Double lists. Each kind has its
        // own pair of point generators.
        if (iAlertFFTRecord.isRecordFromBLE()) {

            ArrayList<Float> data = iAlertFFTRecord.getData(type);

            // A null list means this record has no data for the type. Callers get null rather than
            // an empty adapter.
            if (data == null) return null;

            // convert the float values to plotable x,y axis points
            if (isFFT)
                fftAdapter.addAll(generateDatapointsFromFFTData(type, speed, iAlertFFTRecord, data));
            else
                fftAdapter.addAll(generateDatapointsFromGFFTData(type, speed, iAlertFFTRecord, data));

        } else {

            // The GFFT AWS generator checks this list for null but then reads the combined data
            // instead, and so does every FFT generator on the iAlert3 path.
            ArrayList<Double> data = iAlertFFTRecord.getDataFromAWS(type);

            if (data == null) return null;

            // convert the double values to plotable x,y axis points
            if (isFFT)
                fftAdapter.addAll(generateDatapointsFromFFTAWSData(type, speed, iAlertFFTRecord, data));
            else
                fftAdapter.addAll(generateDatapointsFromGFFTAWSData(type, speed, iAlertFFTRecord, data));
        }


        return fftAdapter;
    }

    /**
     * This method takes in FFT data which only contains the y values, along with the speed of the asset and bin size
     * and generate the relevant datapoints (x, y)
     */
    private ArrayList<DataPoint<Double, Double>> generateDatapointsFromFFTData(SeriesType type, double speed, iAlertFFTRecord iAlertFFTRecord, ArrayList<Float> data) {
        // For iAlert2 the x value is the bin index times BinSize, converted and divided by speed.
        // For example, with BinSize 0.5 and speed 1.0, bin 10 lies at 5.0 Hz before conversion to
        // the default unit. The y value is the bin magnitude converted to the default velocity
        // unit.
        double BinSize = iAlertFFTRecord.getFFTBinSize();
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> result = new ArrayList<DataPoint<Double, Double>>();
        // If the record is from iAlertV2
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            // Reads bins 10 to 1000 inclusive (991 points), or bins 5 to 1100 when isiAlertV3 is
            // set (1096 points). The data list must reach index 1000 or 1100.
            if (!isiAlertV3) {
                for (int i = 10; i <= 1000; i++) {
                    result.add(new DataPoint(Double.valueOf(unitsManager.convertHertzToDefaultFrequency((double) (i * BinSize)) / speed), unitsManager.convertToDefaultVelocity((double) data.get(i))));

                }
            } else {
                for (int i = 5; i <= 1100; i++) {
                    result.add(new DataPoint(Double.valueOf(unitsManager.convertHertzToDefaultFrequency((double) (i * BinSize)) / speed), unitsManager.convertToDefaultVelocity((double) data.get(i))));
                }
            }
        }

        // if we have an iAlertV3, use the combined data with its frequencies
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            // getCombinedData() fills this frequency list alongside the values it returns. Index i
            // of each list describes the same point.
            ArrayList<Double> frequency = new ArrayList<>();
            // The cast requires iAlert3 records to be iAlert3FFTTWFRecord instances. Sensor types
            // that are neither iAlert2 nor iAlert3 produce an empty list.
            ArrayList<Float> PlotData = ((iAlert3FFTTWFRecord) iAlertFFTRecord).getCombinedData(type, frequency);
            for (
                    int i = 0;
                    i <= PlotData.size() - 1; i++)

            {
                result.add(new DataPoint(Double.valueOf(unitsManager.convertHertzToDefaultFrequency(frequency.get(i)) / speed), unitsManager.convertToDefaultVelocity((double) PlotData.get(i))));
            }
        }

        return result;
    }

    /**
     * This method takes in GFFT data along with the speed of the asset
     * and generate the relevant datapoints (x, y)
     */
    private ArrayList<DataPoint<Double, Double>> generateDatapointsFromGFFTData(SeriesType type, double speed, iAlertFFTRecord iAlertFFTRecord, ArrayList<Float> data) {
        // Only iAlert3 and iAlert3OHS sensors get GFFT points. Every other sensor type gets an
        // empty list.
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> result = new ArrayList<DataPoint<Double, Double>>();


        // if we have an iAlertV3, use the combined data with its frequencies
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            ArrayList<Double> frequency = new ArrayList<>();
            ArrayList<Float> PlotData = ((iAlert3FFTTWFRecord) iAlertFFTRecord).getCombinedData(type, frequency);
            for (
                    int i = 0;
                    i <= PlotData.size() - 1; i++)

            {
                // Unlike the FFT paths, y values are plotted as returned, with no velocity
                // conversion, which matches the acceleration title of the GFFT Y axis.
                result.add(new DataPoint(Double.valueOf(unitsManager.convertHertzToDefaultFrequency(frequency.get(i)) / speed), Double.valueOf(PlotData.get(i))));
            }
        }

        return result;
    }

    /**
     * This method takes in FFT data from AWS which only contains the y values, along with the speed of the asset and bin size
     * and generate the relevant datapoints (x, y)
     */
    private ArrayList<DataPoint<Double, Double>> generateDatapointsFromFFTAWSData(SeriesType type, double speed, iAlertFFTRecord iAlertFFTRecord, ArrayList<Double> data) {
        // AWS lists for iAlert2 start at the first plotted bin rather than at bin 0, so index i
        // maps to bin i + modifier. The point count follows the list length.
        double BinSize = iAlertFFTRecord.getFFTBinSize();
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> result = new ArrayList<DataPoint<Double, Double>>();

        // If the record is from iAlertV2
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            int last = data.size() - 1;
            int modifier = 0;    // index of the first bin

            if (!isiAlertV3) {
                modifier = 10;
            } else {
                modifier = 5;
            }

            for (int i = 0; i <= last; i++) {
                // With modifier 10 and BinSize 0.5, index 0 gives (0 + 10) * 0.5 = 5.0 Hz before
                // unit conversion and division by speed.
                Double x = unitsManager.convertHertzToDefaultFrequency((double) ((i + modifier) * BinSize)) / speed;
                Double y = unitsManager.convertToDefaultVelocity(data.get(i));

                DataPoint<Double, Double> point = new DataPoint(x, y);
                result.add(point);
            }
        }

        // if we have an iAlertV3, use the combined data with its frequencies
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            ArrayList<Double> frequency = new ArrayList<>();
            // Same pairing as on the BLE path: the frequency list is filled in step with the
            // returned values.
            ArrayList<Double> PlotData = ((iAlert3FFTTWFRecord) iAlertFFTRecord).getCombinedDataFromAWS(type, frequency);
            for (
                    int i = 0;
                    i <= PlotData.size() - 1; i++)

            {
                Double x = unitsManager.convertHertzToDefaultFrequency(frequency.get(i)) / speed;
                Double y = unitsManager.convertToDefaultVelocity(PlotData.get(i).doubleValue());

                DataPoint<Double, Double> point = new DataPoint(x, y);
                result.add(point);
            }
        }

        return result;
    }

    /**
     * This method takes in GFFT data from AWS along with the speed of the asset
     * and generate the relevant datapoints (x, y)
     */
    private ArrayList<DataPoint<Double, Double>> generateDatapointsFromGFFTAWSData(SeriesType type, double speed, iAlertFFTRecord iAlertFFTRecord, ArrayList<Double> data) {
        // Matches the BLE GFFT generator, but reads Double values from the AWS combined data.
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<DataPoint<Double, Double>> result = new ArrayList<DataPoint<Double, Double>>();


        // if we have an iAlertV3, use the combined data with its frequencies
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {

            ArrayList<Double> frequency = new ArrayList<>();
            ArrayList<Double> PlotData = ((iAlert3FFTTWFRecord) iAlertFFTRecord).getCombinedDataFromAWS(type, frequency);
            for (
                    int i = 0;
                    i <= PlotData.size() - 1; i++)

            {
                Double x = unitsManager.convertHertzToDefaultFrequency(frequency.get(i)) / speed;
                // Kept as returned, with no unit conversion, like the other GFFT path.
                Double y = PlotData.get(i);

                DataPoint<Double, Double> point = new DataPoint(x, y);
                result.add(point);
            }
        }

        return result;
    }

    /**
     * Built once and cached in the inherited titlesMap. It holds titles only for the three FFT
     * types.
     */
    @Override
    public Map<SeriesType, String> getTitlesMap() {
        if (titlesMap == null) {
            titlesMap = new HashMap<>();
            titlesMap.put(FFT_TYPE_X, getResources().getString(R.string.chart_title_fft_x));
            titlesMap.put(FFT_TYPE_Y, getResources().getString(R.string.chart_title_fft_y));
            titlesMap.put(FFT_TYPE_Z, getResources().getString(R.string.chart_title_fft_z));
        }
        return titlesMap;
    }

    public enum ChartMode {FFT, GFFT}

    /**
     * Exports the data adapters of the current series. It returns an empty string when no FFT X
     * series exists, for example before any record has been charted.
     */
    @Override
    public String toCSV() {

        if (mapseries.get(FFT_TYPE_X) == null)
            return "";

        SensorOpenSpace sOpen = peripheral.getSensorOpenSpace();

        // Fixed '.' decimal and ',' grouping separators replace the locale-specific ones from the
        // default symbols, so numbers look the same on every device locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        // Two number formats are passed to the CSV builder: one with exactly six decimals and one
        // with up to two.
        DecimalFormat format3 = new DecimalFormat("##0.000000", otherSymbols);
        format3.setMaximumFractionDigits(6);
        format3.setMinimumFractionDigits(6);

        DecimalFormat format2 = new DecimalFormat("##0.00", otherSymbols);
        format2.setMaximumFractionDigits(2);
        format2.setMinimumFractionDigits(0);

        UnitsManager unitsManager = new UnitsManager(getActivity());

        String frequency_unit = unitsManager.defaultFrequencySymbol();
        String velocity_unit = unitsManager.defaultVelocitySymbol();
        String acceleration_unit = unitsManager.defaultAccelerationSymbol();

        String CSV = "";

        // create CSV text
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {// v3

            // The header has a frequency column, three velocity columns for FFT X/Y/Z, then three
            // acceleration columns for GFFT X/Y/Z. Adapters are added below in the same order, and
            // each must match its header column.
            String headerCSV = getActivity().getResources().getString(R.string.frequency) + "(" + frequency_unit + ")," +
                    sOpen.getXLabel(sensorType) + "(" + velocity_unit + ")," + sOpen.getYLabel(sensorType) + "(" + velocity_unit + ")," + sOpen.getZLabel(sensorType) + "(" + velocity_unit + ")," + // FFT labels
                    sOpen.getXLabel(sensorType) + "(" + acceleration_unit + ")," + sOpen.getYLabel(sensorType) + "(" + acceleration_unit + ")," + sOpen.getZLabel(sensorType) + "(" + acceleration_unit + ")"; // GFFT labels

            DataAdapter seriesfftx = mapseries.get(FFT_TYPE_X).getDataAdapter();
            DataAdapter seriesffty = mapseries.get(FFT_TYPE_Y).getDataAdapter();
            DataAdapter seriesfftz = mapseries.get(FFT_TYPE_Z).getDataAdapter();

            // The GFFT entries exist for these sensor types because createSeries() adds them for
            // iAlert3 and iAlert3OHS.
            DataAdapter seriesgfftx = mapseries.get(GFFT_TYPE_X).getDataAdapter();
            DataAdapter seriesgffty = mapseries.get(GFFT_TYPE_Y).getDataAdapter();
            DataAdapter seriesgfftz = mapseries.get(GFFT_TYPE_Z).getDataAdapter();

            List<DataAdapter> dataadapters = new ArrayList<>();

            dataadapters.add(seriesfftx);
            dataadapters.add(seriesffty);
            dataadapters.add(seriesfftz);

            dataadapters.add(seriesgfftx);
            dataadapters.add(seriesgffty);
            dataadapters.add(seriesgfftz);

            CSV = RouteReportHelper.createCSV(headerCSV, format3, format2, dataadapters);

        } else { // other sensor types
            // Non-v3 sensors have FFT series only, so the header stops after the three velocity
            // columns.
            String headerCSV = getActivity().getResources().getString(R.string.frequency) + "(" + frequency_unit + ")," +
                    sOpen.getXLabel(sensorType) + "(" + velocity_unit + ")," + sOpen.getYLabel(sensorType) + "(" + velocity_unit + ")," + sOpen.getZLabel(sensorType) + "(" + velocity_unit + ")";

            DataAdapter seriesfftx = mapseries.get(FFT_TYPE_X).getDataAdapter();
            DataAdapter seriesffty = mapseries.get(FFT_TYPE_Y).getDataAdapter();
            DataAdapter seriesfftz = mapseries.get(FFT_TYPE_Z).getDataAdapter();

            List<DataAdapter> dataadapters = new ArrayList<>();

            dataadapters.add(seriesfftx);
            dataadapters.add(seriesffty);
            dataadapters.add(seriesfftz);

            CSV = RouteReportHelper.createCSV(headerCSV, format3, format2, dataadapters);
        }

        return CSV;
    }

    /**
     * Only starts the capture. The bitmap arrives later through onSnapshotDone(), which
     * initialize() registered as the snapshot listener.
     */
    @Override
    public void makerequest() {
        getShinobiChart().requestSnapshot();
    }


    @Override
    public void onSnapshotDone(final Bitmap snapshot) {
        // The listener and activity are copied to locals so that a detach after the null check
        // cannot clear them before the posted Runnable runs. Snapshots finishing with no listener
        // or no activity are dropped.
        final imageManip listener = mListener;
        final Activity activity = getActivity();
        if (listener != null && activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.imageDone(FFTFragment1.this, snapshot, reportmode);
                }
            });
    }
}
