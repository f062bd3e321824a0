/*
 * Turns a list of trend records from one of two sensor types into chart line series, one per
 * measured quantity, and can write those series back out as CSV text. A caller builds the helper
 * with the sensor type, passes records and a chunk length to setTrendRecords, then calls
 * computeSeriesConcurrently. That call splits the records into chunks, fills fixed-size point
 * lists on a six-thread pool with each chunk writing only its own index range, and then wraps the
 * lists in styled LineSeries. getSeries, getSeriesForFragment and toCSV read the resulting map,
 * and closeThreadPoolForTrendsChart shares a lock with the end of computeSeriesConcurrently so it
 * shuts the pool and drops the data only once computation has finished.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends;

import android.content.Context;
import android.util.Log;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.SimpleDataAdapter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TrendsChartHelper {

    /**
     * Lock that guards isComplete, so closeThreadPoolForTrendsChart sees the write made at the end
     * of computeSeriesConcurrently.
     */
    private final Object obj = new Object();
    /**
     * Set to true only at the end of computeSeriesConcurrently; until then
     * closeThreadPoolForTrendsChart does nothing.
     */
    private boolean isComplete = false;

    /**
     * Copied from the record list's size in setTrendRecords; every point list is allocated with
     * this length, and chunking and createAdapter use it as the bound.
     */
    private int trendsDataSize;
    /**
     * Chunk length for splitting the records into tasks. It must be positive: with zero, the
     * chunking loop condition in computeSeriesConcurrently never becomes false, and with a
     * negative value subList is given negative indices.
     */
    private int trendsStep;

    /**
     * Set by computeSeriesConcurrently before any task runs; the worker tasks read it to convert
     * velocity and temperature values.
     */
    private UnitsManager unitsManager;

    /**
     * Held by reference, not copied; the chunk tasks read sublist views of this list.
     */
    private List<iAlert3TrendRecord> trendRecords;

    /**
     * Each point list has one slot per trend record at the same index. It is created with
     * Arrays.asList over a new array, so it is fixed-size: set works, but add and remove do not.
     */
    private List<DataPoint> vrms_x_data;
    private List<DataPoint> vrms_y_data;
    private List<DataPoint> vrms_z_data;
    private List<DataPoint> temperature_data;
    private List<DataPoint> grms_x_data;
    private List<DataPoint> grms_y_data;
    private List<DataPoint> grms_z_data;
    /**
     * After createAdapter runs for FRMS, clearData swaps this for a compacted ArrayList with the
     * null slots removed, so it can be shorter than the other lists.
     */
    private List<DataPoint> frms_data;
    /**
     * Keeps the full length with nulls where a record had no FRMS value, so toCSV can pair FRMS
     * values with other series by row index.
     */
    private List<DataPoint> frms_original_data;
    /**
     * The four BRMS lists are allocated only for iAlert3 sensors and the four oil lists only for
     * iAlert3OHS; the rest stay as they were (null at first).
     */
    private List<DataPoint> brms1_x_data;
    private List<DataPoint> brms1_y_data;
    private List<DataPoint> brms1_z_data;
    private List<DataPoint> brms2_z_data;
    private List<DataPoint> oil_level_data;
    private List<DataPoint> oil_water_content_data;
    private List<DataPoint> oil_temperature_data;
    private List<DataPoint> oil_dielectric_data;

    /**
     * Fixed pool of six threads; it is created in the constructor and shut down only by
     * closeThreadPoolForTrendsChart.
     */
    private ThreadPoolExecutor executor;
    /**
     * Filled by createLineSeries; it holds the same LineSeries objects as mLineSeries and is
     * returned live by getSeries.
     */
    private Map<iAlert3TimestampedRecord.SeriesType, CartesianSeries> series = new HashMap<>();
    /**
     * Same entries as series but typed as LineSeries; getmLineSeries returns this live map.
     */
    private HashMap<iAlert3TimestampedRecord.SeriesType, LineSeries> mLineSeries = new HashMap<>();

    private ITTPeripheral.SensorType sensorType;
    /**
     * Static lists of the series types to build for each sensor type, filled once in the static
     * block below; their order is the order in which createLineSeries creates and inserts the
     * series.
     */
    private static List<iAlert3TimestampedRecord.SeriesType> lineSeriesTypesForIAlert3 = new ArrayList<>();
    private static List<iAlert3TimestampedRecord.SeriesType> lineSeriesTypesForIAlert3OHS = new ArrayList<>();
    static {
        // iAlert3 gets twelve series, including the four BRMS ones.
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.VRMS_X);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.VRMS_Y);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.VRMS_Z);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.TEMPERATURE);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.GRMS_X);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.GRMS_Y);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.GRMS_Z);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.FRMS);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.BRMS1_X);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.BRMS1_Y);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.BRMS1_Z);
        lineSeriesTypesForIAlert3.add(iAlert3TimestampedRecord.SeriesType.BRMS2_Z);

        // iAlert3OHS gets the four oil series plus the shared vibration, temperature, GRMS and
        // FRMS ones, but no BRMS.
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.VRMS_X);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.VRMS_Y);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.VRMS_Z);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.TEMPERATURE);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.GRMS_X);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.GRMS_Y);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.GRMS_Z);
        lineSeriesTypesForIAlert3OHS.add(iAlert3TimestampedRecord.SeriesType.FRMS);
    }

    /**
     * Creates the pool at once, so each helper owns its own six threads from construction until
     * closeThreadPoolForTrendsChart.
     */
    public TrendsChartHelper(ITTPeripheral.SensorType sensorType){
        this.sensorType = sensorType;
        generateThreadPoolForTrendsChart();
    }

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most six tasks run at a
     * time and the rest wait in the queue. Without core-thread timeout enabled, the 60-second
     * keep-alive has no effect on these core threads.
     */
    private void generateThreadPoolForTrendsChart(){
        int numberOfThreads = 6;
        executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Does nothing until computeSeriesConcurrently has finished. After that it interrupts any
     * running tasks via shutdownNow, which leaves the pool refusing new tasks, and clears the
     * helper's data.
     */
    public void closeThreadPoolForTrendsChart() {

        // Checking under the same lock that computeSeriesConcurrently uses to set the flag makes
        // the latest value visible across threads.
        synchronized (obj) {
            if (isComplete && executor != null) {
                executor.shutdownNow();
                reset();
            }
        }
    }

    /**
     * Drops the point lists and the record reference. Clearing both maps in place also empties any
     * map a caller got earlier from getSeries or getmLineSeries, because those methods return
     * these same instances. Maps already built by getSeriesForFragment are separate copies and
     * keep their series objects.
     */
    private void reset(){
        vrms_x_data = null;
        vrms_y_data = null;
        vrms_z_data = null;
        temperature_data = null;
        grms_x_data = null;
        grms_y_data = null;
        grms_z_data = null;
        frms_data = null;
        frms_original_data = null;
        brms1_x_data = null;
        brms1_y_data = null;
        brms1_z_data = null;
        brms2_z_data = null;
        oil_level_data = null;
        oil_water_content_data = null;
        oil_temperature_data = null;
        oil_dielectric_data = null;
        trendRecords = null;
        series.clear();
        mLineSeries.clear();
    }

    /**
     * Must be called before computeSeriesConcurrently, which skips all work while trendRecords is
     * null. A null argument throws NullPointerException at size(). The size is cached here, so
     * changing the list's length afterwards desynchronises it from trendsDataSize.
     */
    public void setTrendRecords(List<iAlert3TrendRecord> trendRecords, int trendsStep) {
        this.trendRecords = trendRecords;
        this.trendsDataSize = trendRecords.size();
        this.trendsStep = trendsStep;
    }

    /**
     * Returns the live map, not a copy; it stays empty until computeSeriesConcurrently has run,
     * and reset empties it again.
     */
    public Map<iAlert3TimestampedRecord.SeriesType, CartesianSeries> getSeries() {
        return series;
    }

    /**
     * Full-length list with null slots for records without FRMS; it is null until
     * computeSeriesConcurrently allocates it and again after reset.
     */
    public List<DataPoint> getFrms_original_data() {
        return frms_original_data;
    }

    /**
     * Picks a group of four series for one of three chart pages, depending on sensor type; for
     * example, iAlert3 page 3 gives the BRMS series and iAlert3OHS page 1 gives the oil series.
     * Any other page number or sensor type gives an empty map. A type not yet in series is still
     * put with a null value, so callers may see keys mapped to null.
     */
    public Map<iAlert3TimestampedRecord.SeriesType, CartesianSeries> getSeriesForFragment(int fragmentNumber){
        Map<iAlert3TimestampedRecord.SeriesType, CartesianSeries> seriesForFragment = new HashMap<>();
        // Comparing ordinals gives the same result as comparing the enum constants themselves.
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
            if(fragmentNumber == 1){
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.VRMS_X, series.get(iAlert3TimestampedRecord.SeriesType.VRMS_X));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.VRMS_Y, series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Y));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.VRMS_Z, series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Z));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, series.get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE));
            }
            if(fragmentNumber == 2){
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.GRMS_X, series.get(iAlert3TimestampedRecord.SeriesType.GRMS_X));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.GRMS_Y, series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Y));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.GRMS_Z, series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Z));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.FRMS, series.get(iAlert3TimestampedRecord.SeriesType.FRMS));
            }
            if(fragmentNumber == 3){
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.BRMS1_X, series.get(iAlert3TimestampedRecord.SeriesType.BRMS1_X));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Y, series.get(iAlert3TimestampedRecord.SeriesType.BRMS1_Y));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Z, series.get(iAlert3TimestampedRecord.SeriesType.BRMS1_Z));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, series.get(iAlert3TimestampedRecord.SeriesType.BRMS2_Z));
            }
        }
        else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
            if(fragmentNumber == 1){
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, series.get(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, series.get(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, series.get(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, series.get(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC));
            }
            if(fragmentNumber == 2){
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.VRMS_X, series.get(iAlert3TimestampedRecord.SeriesType.VRMS_X));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.VRMS_Y, series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Y));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.VRMS_Z, series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Z));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, series.get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE));
            }
            if(fragmentNumber == 3){
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.GRMS_X, series.get(iAlert3TimestampedRecord.SeriesType.GRMS_X));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.GRMS_Y, series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Y));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.GRMS_Z, series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Z));
                seriesForFragment.put(iAlert3TimestampedRecord.SeriesType.FRMS, series.get(iAlert3TimestampedRecord.SeriesType.FRMS));
            }
        }

        return seriesForFragment;
    }

    /**
     * Live map with the same entries as getSeries.
     */
    public HashMap<iAlert3TimestampedRecord.SeriesType, LineSeries> getmLineSeries() {
        return mLineSeries;
    }

    /**
     * Runs on the caller's thread and blocks until all chunk tasks have finished, so it should not
     * run on a thread that must stay responsive. If no records were set, it computes nothing but
     * still marks completion.
     */
    public void computeSeriesConcurrently(final UnitsManager unitsManager){

        this.unitsManager = unitsManager;

        if (trendRecords != null) {

            // Each list starts with trendsDataSize null slots. Worker threads only set distinct
            // indices, and this thread reads them only after invokeAll has waited for the tasks.
            vrms_x_data = Arrays.asList(new DataPoint[trendsDataSize]);
            vrms_y_data = Arrays.asList(new DataPoint[trendsDataSize]);
            vrms_z_data = Arrays.asList(new DataPoint[trendsDataSize]);
            temperature_data = Arrays.asList(new DataPoint[trendsDataSize]);
            grms_x_data = Arrays.asList(new DataPoint[trendsDataSize]);
            grms_y_data = Arrays.asList(new DataPoint[trendsDataSize]);
            grms_z_data = Arrays.asList(new DataPoint[trendsDataSize]);
            frms_data = Arrays.asList(new DataPoint[trendsDataSize]);
            frms_original_data = Arrays.asList(new DataPoint[trendsDataSize]);

            // Only the lists for the current sensor type are allocated; createTrendSeries and
            // createAdapter touch only those same lists.
            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
                brms1_x_data = Arrays.asList(new DataPoint[trendsDataSize]);
                brms1_y_data = Arrays.asList(new DataPoint[trendsDataSize]);
                brms1_z_data = Arrays.asList(new DataPoint[trendsDataSize]);
                brms2_z_data = Arrays.asList(new DataPoint[trendsDataSize]);
            }
            else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                oil_level_data = Arrays.asList(new DataPoint[trendsDataSize]);
                oil_water_content_data = Arrays.asList(new DataPoint[trendsDataSize]);
                oil_temperature_data = Arrays.asList(new DataPoint[trendsDataSize]);
                oil_dielectric_data = Arrays.asList(new DataPoint[trendsDataSize]);
            }

            Log.d("Threads.Debug", "will: createTrendSeries");

            // With zero records, no tasks are made, and createLineSeries still builds every series
            // with an empty adapter.
            if (trendsDataSize != 0) {
                List<Callable<Void>> trendsTasks = new ArrayList<>();

                int sublistSize = 0;
                int count = 0;
                // Makes full chunks of trendsStep records, then one shorter tail chunk. For 10
                // records and step 4: count 1 gives subList(0,4) at position 0; count 2 gives
                // subList(4,8) at position 1; 12 <= 10 fails, so the loop stops with sublistSize
                // 8. For 5 records and step 10 the loop never runs, sublistSize stays 0, and one
                // tail chunk covers all 5.
                while ((count + 1) * trendsStep <= trendsDataSize) {
                    count++;
                    sublistSize = (count) * trendsStep;
                    // subList gives a view of trendRecords, not a copy, so the backing list must
                    // not change size while the tasks run.
                    List<iAlert3TrendRecord> trendRecordsSubList = trendRecords.subList((count - 1) * trendsStep,
                            sublistSize);
                    // position is the chunk index; createTrendSeries multiplies it by trendsStep
                    // to find the first slot the chunk writes.
                    TrendsCallable trendsCallable = new TrendsCallable(trendRecordsSubList, count - 1);
                    trendsTasks.add(trendsCallable);
                }
                // The tail chunk takes index count, which is correct because every earlier chunk
                // is exactly trendsStep long. In the 10-record example it is subList(8,10) at
                // position 2, writing slots 8 and 9.
                if (sublistSize != trendsDataSize) {
                    List<iAlert3TrendRecord> trendRecordsSubList = trendRecords.subList(count * trendsStep, trendsDataSize);
                    TrendsCallable trendsCallable = new TrendsCallable(trendRecordsSubList, count);
                    trendsTasks.add(trendsCallable);
                }

                // Blocks until every chunk has succeeded or a pass has failed all its chunks; a chunk
                // that still fails leaves its slots null for createLineSeries.
                executeTrendsTasks(trendsTasks);

            }
            // Runs after the tasks so each adapter copies lists that are already filled.
            createLineSeries();
            Log.d("Threads.Debug", "did: createTrendSeries");
        }

        // Written under obj so closeThreadPoolForTrendsChart sees it once this method returns.
        synchronized (obj) {
            isComplete = true;
        }
    }

    /**
     * Builds one LineSeries per type in the sensor's static list and stores the same object in
     * both maps; a repeated call replaces entries by key. A sensor type other than the two handled
     * ones gets no series at all.
     */
    private void createLineSeries() {
        List<iAlert3TimestampedRecord.SeriesType> lineSeriesTypes = null;
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
            lineSeriesTypes = lineSeriesTypesForIAlert3;
        }
        else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
            lineSeriesTypes = lineSeriesTypesForIAlert3OHS;
        }
        if(lineSeriesTypes != null) {
            for (iAlert3TimestampedRecord.SeriesType seriesType : lineSeriesTypes) {
                LineSeries lineSeries = new LineSeries();
                lineSeries.setStyle(createLineSeriesStyle(seriesType));
                lineSeries.setCrosshairEnabled(true);
                lineSeries.setDataAdapter(createAdapter(seriesType));
                series.put(seriesType, lineSeries);
                mLineSeries.put(seriesType, lineSeries);
            }
        }
    }

    /**
     * Both colors come from TrendsFragment's maps. Unboxing the looked-up Integer into int throws
     * NullPointerException for a series type missing from either map.
     */
    private LineSeriesStyle createLineSeriesStyle(iAlert3TimestampedRecord.SeriesType seriesType) {
        LineSeriesStyle lineSeriesStyle = new LineSeriesStyle();
        int lineColor = TrendsFragment.getColorMap().get(seriesType);
        int areaColor = TrendsFragment.getAreaColorMap().get(seriesType);
        lineSeriesStyle.setLineColor(lineColor);
        lineSeriesStyle.setAreaColor(areaColor);
        lineSeriesStyle.setAreaLineColor(lineColor);
        lineSeriesStyle.setAreaColorBelowBaseline(areaColor);
        // With fill style NONE the area colors set above are stored but only the 1-pixel line is
        // drawn in the line color.
        lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
        lineSeriesStyle.setLineWidth(1f);
        lineSeriesStyle.setAreaLineWidth(1f);
        return lineSeriesStyle;
    }

    /**
     * Copies the matching point list into a new adapter. With zero records, or for a type not
     * handled below, the adapter stays empty. Point lists other than FRMS are added with their
     * null slots, if any chunk left them unfilled.
     */
    private SimpleDataAdapter<Date, Double> createAdapter(iAlert3TimestampedRecord.SeriesType type) {
        SimpleDataAdapter<Date, Double> adapter = new SimpleDataAdapter<>();
        if (trendsDataSize != 0) {
            switch (type) {
                case VRMS_X: {
                    adapter.addAll(vrms_x_data);
                    break;
                }
                case VRMS_Y: {
                    adapter.addAll(vrms_y_data);
                    break;
                }
                case VRMS_Z: {
                    adapter.addAll(vrms_z_data);
                    break;
                }
                case TEMPERATURE: {
                    adapter.addAll(temperature_data);
                    break;
                }
                case GRMS_X: {
                    adapter.addAll(grms_x_data);
                    break;
                }
                case GRMS_Y: {
                    adapter.addAll(grms_y_data);
                    break;
                }
                case GRMS_Z: {
                    adapter.addAll(grms_z_data);
                    break;
                }
                case FRMS: {
                    // FRMS is compacted first, so its adapter holds only records that had an FRMS
                    // value and can have fewer points than the other series; toCSV therefore reads
                    // FRMS from frms_original_data rather than from this adapter.
                    clearData(type);
                    adapter.addAll(frms_data);
                    break;
                }
                case BRMS1_X: {
                    adapter.addAll(brms1_x_data);
                    break;
                }
                case BRMS1_Y: {
                    adapter.addAll(brms1_y_data);
                    break;
                }
                case BRMS1_Z: {
                    adapter.addAll(brms1_z_data);
                    break;
                }
                case BRMS2_Z: {
                    adapter.addAll(brms2_z_data);
                    break;
                }
                case OIL_LEVEL: {
                    adapter.addAll(oil_level_data);
                    break;
                }
                case OIL_WATER_CONTENT: {
                    adapter.addAll(oil_water_content_data);
                    break;
                }
                case OIL_TEMPERATURE: {
                    adapter.addAll(oil_temperature_data);
                    break;
                }
                case OIL_DIELECTRIC: {
                    adapter.addAll(oil_dielectric_data);
                    break;
                }
            }
        }
        return adapter;
    }

    /**
     * Copies frms_data into an ArrayList and removes nulls in place, stepping i back after each
     * removal so the element that shifts into slot i is checked too. For [a, null, null, b]: at
     * i=1 a null is removed, i returns to 1, the next null is removed, then b is kept, giving [a,
     * b]. The loop bound starts at trendsDataSize, which equals frms_data's length while it is
     * still the fixed-size list from computeSeriesConcurrently.
     */
    private void clearData(iAlert3TimestampedRecord.SeriesType type){
        if (type == iAlert3TimestampedRecord.SeriesType.FRMS){
            List<DataPoint> frms_data_clean = new ArrayList<>(frms_data);
            int sizeOfData = trendsDataSize;
            for (int i = 0; i < sizeOfData; i++){
                if (frms_data_clean.get(i) == null) {
                    frms_data_clean.remove(i);
                    i--;
                    sizeOfData--;
                }
            }
            // Replaces the field, so later readers of frms_data see the compacted list;
            // frms_original_data keeps the null gaps.
            frms_data = frms_data_clean;
        }
    }

    /**
     * invokeAll waits for every task and returns futures in the same order as the task list, which
     * lets index i pair each future with its callable. Tasks whose get() throws are gathered and
     * run again, as long as each pass leaves fewer failures than the one before; chunks that still
     * fail after that keep their slots null. If invokeAll itself throws, the whole
     * list is resubmitted. Rerunning a chunk only rewrites that chunk's own slots.
     */
    private void executeTrendsTasks(List<Callable<Void>> trendsTasks) {
        // Runs every task and waits for all of them before checking any result.
        List<Future<Void>> futures = null;
        try {
            futures = executor.invokeAll(trendsTasks);
        }catch (Throwable t){
            t.printStackTrace();
            executeTrendsTasks(trendsTasks);
            return;
        }
        List<Callable<Void>> newToDoTrendsList = new ArrayList<>();
        for(int i = 0, listSize = trendsTasks.size(); i < listSize; i++){
            // The cast holds because computeSeriesConcurrently puts only TrendsCallable instances
            // into this list.
            TrendsCallable trendsCallable = (TrendsCallable)trendsTasks.get(i);
            try{
                // get() rethrows a task's own failure wrapped in ExecutionException, which is how
                // failed chunks are found.
                futures.get(i).get();
            }catch (Exception e){
                e.printStackTrace();
                newToDoTrendsList.add(trendsCallable);
            }
        }
        // Retries only when some, but not all, tasks failed, so each pass has strictly fewer tasks
        // and the recursion depth is at most the number of chunks. Example: 5 chunks, 2 fail; the
        // rerun of 2 leaves 1 failing; the rerun of 1 fails again, and since 1 is not less than 1
        // the chunk stays unfilled.
        if(!newToDoTrendsList.isEmpty() && newToDoTrendsList.size() < trendsTasks.size()){
            executeTrendsTasks(newToDoTrendsList);
        }
    }

    /**
     * Inner, non-static class, so each task writes straight into the enclosing helper's point
     * lists; it holds a sublist view and its chunk index.
     */
    private class TrendsCallable implements Callable<Void> {

        private List<iAlert3TrendRecord> trendRecordsSubList;
        private int position;

        public TrendsCallable(List<iAlert3TrendRecord> trendRecordsSubList, int position){
            this.trendRecordsSubList = trendRecordsSubList;
            this.position = position;
        }

        /**
         * Any exception from createTrendSeries ends up in this task's Future, which
         * executeTrendsTasks uses to decide on a retry.
         */
        @Override
        public Void call() throws Exception {
            createTrendSeries(trendRecordsSubList, position);
            return null;
        }
    }

    /**
     * Writes each record of one chunk into slot position * trendsStep + offset of every point
     * list; chunk 2 with step 4 writes slots 8, 9 and so on. An exception partway through leaves
     * this chunk's later slots as they were, until a retry rewrites the whole chunk.
     */
    private void createTrendSeries(List<iAlert3TrendRecord> trendRecordsSubList, int position){
        int recordPosition = position * trendsStep;
        int subListPosition = 0;

        for (iAlert3TrendRecord trendRecord : trendRecordsSubList) {

            ITTAxialValues vrmsTemp = trendRecord.getVibration();
            // Velocity and both temperatures go through unitsManager, while GRMS, FRMS, brms2 and
            // the other oil values are stored as read.
            ITTAxialValues vrms = unitsManager.convertToDefaultVelocity(vrmsTemp);
            Double temperatureTemp = trendRecord.getTemperature();
            Double temperature = unitsManager.convertToDefaultTemperature(temperatureTemp);

            // All series at one index share the record's date as their x value.
            vrms_x_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), vrms.getX()));
            vrms_y_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), vrms.getY()));
            vrms_z_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), vrms.getZ()));
            temperature_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), temperature));

            ITTAxialValues grms = trendRecord.getGrms();
            Double frms = trendRecord.getFrms();

            grms_x_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), grms.getX()));
            grms_y_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), grms.getY()));
            grms_z_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), grms.getZ()));
            // A record without FRMS leaves its slot null in both FRMS lists; clearData drops these
            // for the chart, and toCSV prints "-" for them.
            if(frms != null) {
                frms_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), frms));
                frms_original_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), frms));
            }

            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()){
                ITTAxialValues brms1Temp = trendRecord.getBrms1();
                ITTAxialValues brms1 = unitsManager.convertToDefaultVelocity(brms1Temp);
                // Of brms2 only the Z value is charted.
                ITTAxialValues brms2 = trendRecord.getBrms2();

                brms1_x_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), brms1.getX()));
                brms1_y_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), brms1.getY()));
                brms1_z_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), brms1.getZ()));
                brms2_z_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), brms2.getZ()));
            }
            else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                // For iAlert3OHS every record must be an iAlert3OHSTrendRecord; otherwise this
                // cast throws and the chunk counts as failed.
                iAlert3OHSTrendRecord iAlert3OHSTrendRecord = (iAlert3OHSTrendRecord) trendRecord;
                Double oilLevel = iAlert3OHSTrendRecord.getOilLevel();
                Double oilWaterContent = iAlert3OHSTrendRecord.getOilWaterContent();
                Double oilTemperatureValue = iAlert3OHSTrendRecord.getOilTemperature();
                Double oilTemperature = unitsManager.convertToDefaultTemperature(oilTemperatureValue);
                Double oilDielectric = iAlert3OHSTrendRecord.getOilDielectric();

                oil_level_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), oilLevel));
                oil_water_content_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), oilWaterContent));
                oil_temperature_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), oilTemperature));
                oil_dielectric_data.set(recordPosition + subListPosition, new DataPoint<>(trendRecord.getRecordDate(), oilDielectric));
            }

            // Counts records within the chunk, so writes start at recordPosition and never go past
            // this chunk's range.
            subListPosition++;
        }
    }

    /**
     * Builds one header line and one line per point of the VRMS_X series, reading the other series
     * at the same index. Returns null when no VRMS_X series exists, which is the case before
     * computation, after reset, or for a sensor type with no series. Columns are separated by
     * commas with no newline after the last row.
     */
    public static String toCSV(TrendsChartHelper trendsChartHelper, SimpleDateFormat formatter, Context context,
                               ITTPeripheral.SensorType sensorType, iAlert3AdvertisingPacket packet, SensorOpenSpace sensorOpenSpace, String temperatureLine){
        Map<iAlert3TimestampedRecord.SeriesType, CartesianSeries> series = trendsChartHelper.getSeries();
        if (series.get(iAlert3TimestampedRecord.SeriesType.VRMS_X) != null) {
            List<DataPoint> frms_original_data = trendsChartHelper.getFrms_original_data();

            // Fixing '.' as the decimal separator keeps the output the same under any device
            // locale. The patterns below contain no grouping, so no ',' appears inside a number to
            // clash with the column separator.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');

            // Formats by decimal count, using DecimalFormat's default half-even rounding: 3.14159
            // gives "3.14" with df2, "3.1" with df1 and "3.142" with df3. df0 drops all decimals
            // despite its pattern, so 42.6 gives "43" and 2.5 gives "2".
            DecimalFormat df2 = new DecimalFormat("##0.00", otherSymbols);
            df2.setMaximumFractionDigits(2);
            df2.setMinimumFractionDigits(2);
            DecimalFormat df1 = new DecimalFormat("#0.0", otherSymbols);
            df1.setMaximumFractionDigits(1);
            df1.setMinimumFractionDigits(1);
            DecimalFormat df3 = new DecimalFormat("#0.000", otherSymbols);
            df3.setMaximumFractionDigits(3);
            df3.setMinimumFractionDigits(3);
            DecimalFormat df0 = new DecimalFormat("##0.00", otherSymbols);
            df0.setMaximumFractionDigits(0);
            df0.setMinimumFractionDigits(0);
            DecimalFormat df1_0 = new DecimalFormat("#0.0", otherSymbols);
            df1_0.setMaximumFractionDigits(1);
            df1_0.setMinimumFractionDigits(1);
            DecimalFormat df1_1 = new DecimalFormat("#0.0", otherSymbols);
            df1_1.setMaximumFractionDigits(1);
            df1_1.setMinimumFractionDigits(1);

            // Unit symbols come from a new UnitsManager, not from the instance passed to
            // computeSeriesConcurrently.
            UnitsManager units = new UnitsManager();
            String vUnit = units.defaultVelocitySymbol();
            String tUnit = units.defaultTemperatureSymbol();
            String tUnitString = "C";
            String aUnit = units.defaultAccelerationSymbol();
            String lUnit = "";
            String lUnitString = "";
            String legend = "";

            // A one-character symbol becomes "C"; a longer one is reduced to its second character,
            // so "xF" gives "F". An empty symbol reaches charAt(1) and throws
            // StringIndexOutOfBoundsException.
            if (tUnit.length() == 1){
                tUnitString = "C";
            }else{
                StringBuffer sb = new StringBuffer();
                sb.append(tUnit.charAt(1));
                tUnitString = sb.toString();
            }

            //Start constructing headers
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                // The flux header is built first and then spliced into the full header below,
                // between the Z GRMS column and the low-band columns; without flux that part is
                // empty and the column is absent.
                if (packet.isIAlert3WithFlux()){
                    lUnit = units.defaultFluxSymbol();
                    lUnitString = context.getString(R.string.flux);
                    legend += lUnitString + " (" + lUnit + "),";
                }
                // Header order must match the order of values written in the iAlert3 rows below.
                legend = context.getString(R.string.timestamp) + "," +
                        sensorOpenSpace.getXLabel(sensorType) + " " + context.getString(R.string.vrms) + " (" + vUnit + "),"
                        + sensorOpenSpace.getYLabel(sensorType) + " " + context.getString(R.string.vrms) + " (" + vUnit + "),"
                        + sensorOpenSpace.getZLabel(sensorType) + " " + context.getString(R.string.vrms) + " (" + vUnit + "),"
                        + temperatureLine + " (" + tUnitString + "),"
                        + sensorOpenSpace.getXLabel(sensorType) + " " + context.getString(R.string.grms) + " (" + aUnit + "),"
                        + sensorOpenSpace.getYLabel(sensorType) + " " + context.getString(R.string.grms) + " (" + aUnit + "),"
                        + sensorOpenSpace.getZLabel(sensorType) + " " + context.getString(R.string.grms) + " (" + aUnit + "),"
                        + legend +
                        sensorOpenSpace.getXLabel(sensorType) + " " + context.getString(R.string.low_band) + " (" + vUnit + "),"
                        + sensorOpenSpace.getYLabel(sensorType) + " " + context.getString(R.string.low_band) + " (" + vUnit + "),"
                        + sensorOpenSpace.getZLabel(sensorType) + " " + context.getString(R.string.low_band) + " (" + vUnit + "),"
                        + sensorOpenSpace.getZLabel(sensorType) + " " + context.getString(R.string.high_band) + " (" + aUnit + ")";

            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                String oilLevelUnit = units.defaultOilLevelSymbol();
                String oilDielectricUnit = units.defaultOilDielectricSymbol();
                String oilWaterContentUnit = units.defaultOilWaterSymbol();
                String oilTemperatureUnit = units.defaultOilTemperatureSymbol();
                String oilTemperatureUnitString;

                // Same reduction of the oil temperature symbol to one letter as for tUnit above,
                // with the same empty-symbol exception.
                if (oilTemperatureUnit.length() == 1){
                    oilTemperatureUnitString = "C";
                }else{
                    StringBuffer sb = new StringBuffer();
                    sb.append(oilTemperatureUnit.charAt(1));
                    oilTemperatureUnitString = sb.toString();
                }

                // Here the flux header has no trailing comma and is appended as the last header
                // column.
                if(packet.isIAlert3WithFlux()){
                    lUnitString = context.getString(R.string.flux);
                    lUnit = units.defaultFluxSymbol();
                    legend = lUnitString + " (" + lUnit + ")";
                }

                // Header order must match the order of values written in the iAlert3OHS rows
                // below.
                legend = context.getString(R.string.timestamp) + "," +
                        context.getString(R.string.chart_title_oil_level) + " (" + oilLevelUnit + ")," +
                        context.getString(R.string.chart_title_oil_dielectric) + " (" + oilDielectricUnit + ")," +
                        context.getString(R.string.chart_title_oil_water) + " (" + oilWaterContentUnit + ")," +
                        context.getString(R.string.chart_title_oil_temperature) + " (" + oilTemperatureUnitString + ")," +
                        sensorOpenSpace.getXLabel(sensorType) + " " + context.getString(R.string.vrms) + " (" + vUnit + ")," +
                        sensorOpenSpace.getYLabel(sensorType) + " " + context.getString(R.string.vrms) + " (" + vUnit + ")," +
                        sensorOpenSpace.getZLabel(sensorType) + " " + context.getString(R.string.vrms) + " (" + vUnit + ")," +
                        temperatureLine + " (" + tUnitString + ")," +
                        sensorOpenSpace.getXLabel(sensorType) + " " + context.getString(R.string.grms) + " (" + aUnit + ")," +
                        sensorOpenSpace.getYLabel(sensorType) + " " + context.getString(R.string.grms) + " (" + aUnit + ")," +
                        sensorOpenSpace.getZLabel(sensorType) + " " + context.getString(R.string.grms) + " (" + aUnit + ")," +
                        legend;
            }

            // The header goes first, and every data row starts with "\n".
            StringBuilder sb = new StringBuilder();
            sb.append(legend);

            String frmsString;

            //Start constructing data
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                // Each adapter is read by the same index as VRMS_X, so each must hold at least as
                // many points; a missing series in the map throws NullPointerException here.
                DataAdapter<Date, Double> vrms_x_data = series.get(iAlert3TimestampedRecord.SeriesType.VRMS_X).getDataAdapter();
                DataAdapter<Date, Double> vrms_y_data = series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Y).getDataAdapter();
                DataAdapter<Date, Double> vrms_z_data = series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Z).getDataAdapter();
                DataAdapter<Date, Double> temperature_data = series.get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE).getDataAdapter();
                DataAdapter<Date, Double> grms_x_data = series.get(iAlert3TimestampedRecord.SeriesType.GRMS_X).getDataAdapter();
                DataAdapter<Date, Double> grms_y_data = series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Y).getDataAdapter();
                DataAdapter<Date, Double> grms_z_data = series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Z).getDataAdapter();
                DataAdapter<Date, Double> brms1_x_data = series.get(iAlert3TimestampedRecord.SeriesType.BRMS1_X).getDataAdapter();
                DataAdapter<Date, Double> brms1_y_data = series.get(iAlert3TimestampedRecord.SeriesType.BRMS1_Y).getDataAdapter();
                DataAdapter<Date, Double> brms1_z_data = series.get(iAlert3TimestampedRecord.SeriesType.BRMS1_Z).getDataAdapter();
                DataAdapter<Date, Double> brms2_z_data = series.get(iAlert3TimestampedRecord.SeriesType.BRMS2_Z).getDataAdapter();

                // The row count comes from VRMS_X, which keeps one point per record.
                int size = vrms_x_data.size();
                if (packet.isIAlert3WithFlux()) {
                    for (int i = 0; i < size; i++) {
                        Data<Date, Double> data = vrms_x_data.get(i);
                        sb.append("\n");
                        sb.append(formatter.format(data.getX()));
                        sb.append(",");
                        sb.append(df2.format(data.getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(temperature_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_x_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_z_data.get(i).getY()));
                        sb.append(",");
                        // FRMS comes from the full-length frms_original_data so it stays on the
                        // row of its own record; "-" marks a record without an FRMS value.
                        frmsString = "-";
                        if (frms_original_data.get(i) != null) {
                            frmsString = df3.format(frms_original_data.get(i).getY());
                        }
                        sb.append(frmsString);
                        sb.append(",");
                        sb.append(df2.format(brms1_x_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms1_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms1_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms2_z_data.get(i).getY()));
                    }
                } else {
                    // Without flux the FRMS column is left out, matching the header built above.
                    for (int i = 0; i < size; i++) {
                        Data<Date, Double> data = vrms_x_data.get(i);
                        sb.append("\n");
                        sb.append(formatter.format(data.getX()));
                        sb.append(",");
                        sb.append(df2.format(data.getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(temperature_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_x_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms1_x_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms1_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms1_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(brms2_z_data.get(i).getY()));
                    }
                }
            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                // Uses the same index-aligned reading as the iAlert3 branch, with oil series
                // first.
                DataAdapter<Date, Double> oil_level_data = series.get(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL).getDataAdapter();
                DataAdapter<Date, Double> oil_dielectric_data = series.get(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC).getDataAdapter();
                DataAdapter<Date, Double> oil_water_content_data = series.get(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT).getDataAdapter();
                DataAdapter<Date, Double> oil_temperature_data = series.get(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE).getDataAdapter();
                DataAdapter<Date, Double> vrms_x_data = series.get(iAlert3TimestampedRecord.SeriesType.VRMS_X).getDataAdapter();
                DataAdapter<Date, Double> vrms_y_data = series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Y).getDataAdapter();
                DataAdapter<Date, Double> vrms_z_data = series.get(iAlert3TimestampedRecord.SeriesType.VRMS_Z).getDataAdapter();
                DataAdapter<Date, Double> temperature_data = series.get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE).getDataAdapter();
                DataAdapter<Date, Double> grms_x_data = series.get(iAlert3TimestampedRecord.SeriesType.GRMS_X).getDataAdapter();
                DataAdapter<Date, Double> grms_y_data = series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Y).getDataAdapter();
                DataAdapter<Date, Double> grms_z_data = series.get(iAlert3TimestampedRecord.SeriesType.GRMS_Z).getDataAdapter();
                int size = vrms_x_data.size();

                if (packet.isIAlert3WithFlux()) {
                    for (int i = 0; i < size; i++) {
                        Data<Date, Double> data = vrms_x_data.get(i);
                        sb.append("\n");
                        sb.append(formatter.format(data.getX()));
                        sb.append(",");
                        // Oil level and water content are written as whole numbers via df0,
                        // dielectric and the temperatures with one decimal.
                        sb.append(df0.format(oil_level_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(oil_dielectric_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df0.format(oil_water_content_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(oil_temperature_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(data.getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(temperature_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_x_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_z_data.get(i).getY()));
                        sb.append(",");
                        // The FRMS value, or "-", is the last column of each flux row.
                        frmsString = "-";
                        if (frms_original_data.get(i) != null) {
                            frmsString = df3.format(frms_original_data.get(i).getY());
                        }
                        sb.append(frmsString);
                    }
                } else {
                    for (int i = 0; i < size; i++) {
                        Data<Date, Double> data = vrms_x_data.get(i);
                        sb.append("\n");
                        sb.append(formatter.format(data.getX()));
                        sb.append(",");
                        sb.append(df0.format(oil_level_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(oil_dielectric_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df0.format(oil_water_content_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(oil_temperature_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(data.getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(vrms_z_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df1.format(temperature_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_x_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_y_data.get(i).getY()));
                        sb.append(",");
                        sb.append(df2.format(grms_z_data.get(i).getY()));
                    }
                }
            }

            // One header line plus one line per VRMS_X point, joined by "\n".
            return sb.toString();
        }
        return null;
    }
}
