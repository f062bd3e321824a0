/*
 * Turns trend and report records into chart series, converting raw readings to display units on a
 * pool of six worker threads. The caller sets records with setTrendRecords and setReportRecords,
 * then calls computeSeriesConcurrently. That method splits each list into chunks of the given
 * step, runs one callable per chunk and waits for all of them. Each chunk writes into preallocated
 * fixed-size point lists at its own index range, so no two workers in a round write the same slot.
 * The calling thread then wraps those lists in data adapters and fills the series maps read
 * through the getters. closeThreadPoolForTrendsChart stops the pool and clears the maps only after
 * the report pass has set isComplete.
 */
package com.melvenia.android.myapplication.shichartfragment;

import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.rentavan.charts.BandSeries;
import com.rentavan.charts.BandSeriesStyle;
import com.rentavan.charts.CartesianSeries;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.SimpleDataAdapter;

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

/**
 * Holds the state of one compute pass; the point lists, counts, unit settings and maps are
 * instance fields shared by the calling thread and the worker callables.
 */
public class TrendsChartHelper
{
    /**
     * Trend types drawn as plain visible lines; createLineSeries builds one series for each entry,
     * in this order.
     */
    private static List<MyFragment.SeriesType> lineSeriesTypes = new ArrayList<>();

    static {
        lineSeriesTypes.add(MyFragment.SeriesType.VRMS_X);
        lineSeriesTypes.add(MyFragment.SeriesType.VRMS_Y);
        lineSeriesTypes.add(MyFragment.SeriesType.VRMS_Z);
        lineSeriesTypes.add(MyFragment.SeriesType.TEMPERATURE);
        lineSeriesTypes.add(MyFragment.SeriesType.KURTOSIS_X);
        lineSeriesTypes.add(MyFragment.SeriesType.KURTOSIS_Y);
        lineSeriesTypes.add(MyFragment.SeriesType.KURTOSIS_Z);
    }

    /**
     * Report types drawn as min-to-max bands; createBandSeries builds one hidden band series for
     * each entry.
     */
    private static List<MyFragment.SeriesType> bandSeriesTypes = new ArrayList<>();

    static {
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_VRMS_X);
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_VRMS_Y);
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_VRMS_Z);
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_TEMPERATURE);
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_KURTOSIS_X);
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_KURTOSIS_Y);
        bandSeriesTypes.add(MyFragment.SeriesType.REPORT_KURTOSIS_Z);
    }

    /**
     * Report average types; createReportLineSeries builds one hidden line for each entry from the
     * per-record average values.
     */
    private static List<MyFragment.SeriesType> reportLineSeriesTypes = new ArrayList<>();

    static {
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_VRMS_X_AVG);
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_VRMS_Y_AVG);
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_VRMS_Z_AVG);
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_TEMPERATURE_AVG);
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_KURTOSIS_X_AVG);
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_KURTOSIS_Y_AVG);
        reportLineSeriesTypes.add(MyFragment.SeriesType.REPORT_KURTOSIS_Z_AVG);
    }

    /**
     * Records per chunk given to one worker; multiplying a chunk's position by it gives the first
     * slot that chunk writes.
     */
    private int trendsStep;
    /**
     * Size of trendRecords captured by setTrendRecords; it sizes every trend point list and
     * decides whether createAdapter fills anything.
     */
    private int trendsDataSize;
    private int reportsStep;
    private int reportsDataSize;
    private List<TrendRecord> trendRecords;
    /**
     * Each trend point list has one slot per record, at the same index as in trendRecords; a slot
     * stays null until its chunk succeeds.
     */
    private List<DataPoint> vrms_x_data;                                                                    // converted data
    private List<DataPoint> vrms_y_data;                                                                    // converted data
    private List<DataPoint> vrms_z_data;                                                                    // converted data
    private List<DataPoint> temperature_data;                                                               // converted data
    private List<DataPoint> kurtosis_x_data;                                                                // converted data
    private List<DataPoint> kurtosis_y_data;                                                                // converted data
    private List<DataPoint> kurtosis_z_data;                                                                // converted data

    private List<ReportRecord> reportRecords;
    /**
     * Report band lists hold one ReportDatapoint per record, built from timestamp, min, max and
     * avg.
     */
    private List<DataPoint> report_vrms_x_data;                                                             // converted data
    private List<DataPoint> report_vrms_y_data;                                                             // converted data
    private List<DataPoint> report_vrms_z_data;                                                             // converted data
    private List<DataPoint> report_temperature_data;                                                        // converted data
    private List<DataPoint> report_kurtosis_x_data;                                                         // converted data
    private List<DataPoint> report_kurtosis_y_data;                                                         // converted data
    private List<DataPoint> report_kurtosis_z_data;                                                         // converted data

    /**
     * Average-only points, one per report record, at the same index as the matching band list.
     */
    private List<DataPoint> report_vrms_x_avg_data;
    private List<DataPoint> report_vrms_y_avg_data;
    private List<DataPoint> report_vrms_z_avg_data;
    private List<DataPoint> report_temperature_avg_data;
    private List<DataPoint> report_kurtosis_x_avg_data;
    private List<DataPoint> report_kurtosis_y_avg_data;
    private List<DataPoint> report_kurtosis_z_avg_data;

    private UnitsManager unitsManager;
    /**
     * Added to every integer temperature before unit conversion, in both the trend and the report
     * pass.
     */
    private float temperatureOffset;
    /**
     * Core and maximum size are both six, and the queue is an unbounded LinkedBlockingQueue, so
     * chunks beyond six wait in the queue instead of being rejected.
     */
    private ThreadPoolExecutor executor;
    /**
     * Lock for isComplete and for the shutdown and reset in closeThreadPoolForTrendsChart.
     */
    private final Object obj = new Object();
    /**
     * Becomes true only at the end of the report branch in computeSeriesConcurrently.
     */
    private boolean isComplete = false;
    /**
     * Every built series keyed by type, across all three groups; the three maps below hold the
     * same objects split by group.
     */
    private Map<MyFragment.SeriesType, CartesianSeries> series = new HashMap<>();
    private HashMap<MyFragment.SeriesType, LineSeries> mLineSeries = new HashMap<>();
    private HashMap<MyFragment.SeriesType, BandSeries> mBandSeries = new HashMap<>();
    private HashMap<MyFragment.SeriesType, CartesianSeries> mReportLineSeries = new HashMap<>();

    /**
     * The pool is created here, so each helper owns its own executor from construction.
     */
    TrendsChartHelper() {
        generateThreadPoolForTrendsChart();
    }

    private void generateThreadPoolForTrendsChart() {
        // With core equal to maximum, the 60-second keep-alive does not retire core threads, and
        // at most six chunks run at once.
        executor = new ThreadPoolExecutor(6, 6, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    void closeThreadPoolForTrendsChart() {
        synchronized (obj) {
            // only shut down once all series have been computed
            if (isComplete && executor != null) {
                // shutdownNow interrupts running workers and drops queued ones; reset then empties
                // the maps the getters hand out.
                executor.shutdownNow();
                reset();
            }
        }
    }

    /**
     * Drops both record lists and empties the four series maps; the point lists, counts and
     * isComplete keep their values.
     */
    private void reset() {
        trendRecords = null;
        reportRecords = null;

        series.clear();
        mLineSeries.clear();
        mBandSeries.clear();
        mReportLineSeries.clear();
    }

    /**
     * records must be non-null because its size is read here, and trendsStep must be greater than
     * zero, since with zero the chunking loop's condition never becomes false. Chunks are subList
     * views of this list, so it must not change structurally during a compute pass.
     */
    void setTrendRecords(List<TrendRecord> records, int trendsStep) {
        this.trendRecords = records;
        this.trendsDataSize = this.trendRecords.size();
        this.trendsStep = trendsStep;
    }

    /**
     * Same rules as setTrendRecords, for report records and reportsStep.
     */
    void setReportRecords(List<ReportRecord> records, int reportsStep) {
        this.reportRecords = records;
        this.reportsDataSize = this.reportRecords.size();
        this.reportsStep = reportsStep;
    }

    /**
     * Returns the live map itself, which computeSeriesConcurrently fills and a completed close
     * empties.
     */
    public Map<MyFragment.SeriesType, CartesianSeries> getSeries() {
        return series;
    }

    public HashMap<MyFragment.SeriesType, LineSeries> getmLineSeries() {
        return mLineSeries;
    }

    public HashMap<MyFragment.SeriesType, BandSeries> getmBandSeries() {
        return mBandSeries;
    }

    public HashMap<MyFragment.SeriesType, CartesianSeries> getmReportLineSeries() {
        return mReportLineSeries;
    }

    /**
     * Blocks the caller until every chunk task has run, then builds the series on the calling
     * thread. The trend branch runs only if trend records were set, and the report branch only if
     * report records were set. unitsManager and temperatureOffset are stored in fields first
     * because the worker tasks read them from there.
     */
    public void computeSeriesConcurrently(UnitsManager unitsManager, float temperatureOffset) {
        this.unitsManager = unitsManager;
        this.temperatureOffset = temperatureOffset;

        if (trendRecords != null) {
            // Arrays.asList over a new array gives a fixed-size list of nulls that supports set
            // but not add, so workers fill slots by index and the size never changes under them.
            vrms_x_data = Arrays.asList(new DataPoint[trendsDataSize]);
            vrms_y_data = Arrays.asList(new DataPoint[trendsDataSize]);
            vrms_z_data = Arrays.asList(new DataPoint[trendsDataSize]);
            temperature_data = Arrays.asList(new DataPoint[trendsDataSize]);
            kurtosis_x_data = Arrays.asList(new DataPoint[trendsDataSize]);
            kurtosis_y_data = Arrays.asList(new DataPoint[trendsDataSize]);
            kurtosis_z_data = Arrays.asList(new DataPoint[trendsDataSize]);

            Log.d("Threads.Debug", "will: createTrendSeries");
            // With no records no tasks are made, and createAdapter leaves every adapter empty.
            if (trendsDataSize != 0) {
                List<Callable<Void>> tasks = new ArrayList<>();
                int i = 0;

                // Makes full chunks while a whole step still fits. With 10 records and a step of
                // 4, this makes [0,4) and [4,8), then stops when the test 12 <= 10 fails with i at
                // 2.
                while ((i + 1) * trendsStep <= trendsDataSize) {
                    // subList gives a view of trendRecords, not a copy, so a worker reads the
                    // caller's records directly.
                    List<TrendRecord> trendRecordsSubList = trendRecords.subList(i * trendsStep, (i + 1) * trendsStep);
                    TrendsCallable callable = new TrendsCallable(trendRecordsSubList, i);
                    tasks.add(callable);
                    i++;
                }

                // Catches the leftover records. In the example above i*step is 8, not 10, so
                // [8,10) is submitted with position 2. With 8 records and a step of 4 there is no
                // leftover chunk.
                if (i * trendsStep != trendsDataSize) {
                    List<TrendRecord> trendRecordsSubList = trendRecords.subList(i * trendsStep, trendsDataSize);
                    TrendsCallable callable = new TrendsCallable(trendRecordsSubList, i);
                    tasks.add(callable);
                }

                // Returns once every chunk has succeeded or a round has failed all its chunks; a chunk
                // that still fails leaves its slots null for createLineSeries.
                executeTrendsTasks(tasks);
            }

            // Runs even for an empty trend list, so all seven line series exist after any trend
            // pass.
            createLineSeries();

            Log.d("Threads.Debug", "did: createTrendSeries");
        }

        // Mirrors the trend branch, but each measurement fills two lists: band points and average
        // points.
        if (reportRecords != null)  {
            report_vrms_x_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_vrms_y_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_vrms_z_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_temperature_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_kurtosis_x_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_kurtosis_y_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_kurtosis_z_data = Arrays.asList(new DataPoint[reportsDataSize]);

            // The average lists get their own slots because the band and line series need
            // differently shaped points at the same index.
            report_vrms_x_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_vrms_y_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_vrms_z_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_temperature_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_kurtosis_x_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_kurtosis_y_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);
            report_kurtosis_z_avg_data = Arrays.asList(new DataPoint[reportsDataSize]);

            if (reportsDataSize != 0) {
                List<Callable<Void>> tasks = new ArrayList<>();
                int i = 0;

                while ((i + 1) * reportsStep <= reportsDataSize) {
                    List<ReportRecord> reportRecordsSubList = reportRecords.subList(i * reportsStep, (i + 1) * reportsStep);
                    ReportsCallable callable = new ReportsCallable(reportRecordsSubList, i);
                    tasks.add(callable);
                    i++;
                }

                if (i * reportsStep != reportsDataSize) {
                    List<ReportRecord> reportRecordsSubList = reportRecords.subList(i * reportsStep, reportsDataSize);
                    ReportsCallable callable = new ReportsCallable(reportRecordsSubList, i);
                    tasks.add(callable);
                }

                executeReportsTasks(tasks);
            }

            // Both builders read lists that the workers filled; future.get in executeReportsTasks
            // makes those writes visible to this thread.
            createBandSeries();
            createReportLineSeries();

            // Written only here, under the same lock that close takes, so close has an effect only
            // after a pass that had report records set.
            synchronized (obj) {
                isComplete = true;
            }
        }
    }

    /**
     * Keeps the chunk together with its position, so a retried chunk rewrites exactly the same
     * slots.
     */
    private class TrendsCallable implements Callable<Void> {
        private List<TrendRecord> trendRecordsSubList;
        private int position;

        public TrendsCallable(List<TrendRecord> subList, int position) {
            this.trendRecordsSubList = subList;
            this.position = position;
        }

        @Override
        public Void call() throws Exception {
            // do work of executor
            createTrendSeries(trendRecordsSubList, position);
            return null;
        }
    }

    /**
     * Writes each record's seven values at offset plus the record's index in the chunk; position 2
     * with a step of 4 writes slots 8, 9 and so on. Any exception thrown here, such as one from a
     * null reading, ends the chunk and makes its future fail.
     */
    private void createTrendSeries(List<TrendRecord> trendRecordsSubList, int position) {
        int offset = position * trendsStep;
        int p = 0;
        for (TrendRecord t : trendRecordsSubList) {
            // A null pre-scaled X value selects the raw path, where readings are first scaled to
            // IPS. Otherwise the record's IPS values only go through convertToDefaultVelocity, and
            // its stored kurtosis values are used unchanged. Only X is tested, so Y and Z follow
            // the same path.
            if (t.getVrmsXInIPS() == null) {
                // intValue drops any fractional part of the raw reading before scaling.
                Double vrmsX_avg_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) t.getVrmsX().intValue());
                Double vrmsX_avg_converted = unitsManager.convertToDefaultVelocity(vrmsX_avg_in_IPS);
                vrms_x_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), vrmsX_avg_converted));

                Double vrmsY_avg_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) t.getVrmsY().intValue());
                Double vrmsY_avg_converted = unitsManager.convertToDefaultVelocity(vrmsY_avg_in_IPS);
                vrms_y_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), vrmsY_avg_converted));

                Double vrmsZ_avg_in_IPS = unitsManager.scaleVRMS_ZToIPS((double) t.getVrmsZ().intValue());
                Double vrmsZ_avg_converted = unitsManager.convertToDefaultVelocity(vrmsZ_avg_in_IPS);
                vrms_z_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), vrmsZ_avg_converted));

                // The offset is added to the integer temperature before conversion; a reading of
                // 21 with an offset of 1.5 converts 22.5.
                Double temperature_converted = unitsManager.convertToDefaultTemperature(
                        Double.valueOf(t.getTemperature().intValue() + temperatureOffset));
                temperature_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), temperature_converted));

                Double kurtosisX_converted = unitsManager.scaleKurtosisXY(Double.valueOf(t.getKurtosisX().intValue()));
                kurtosis_x_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), kurtosisX_converted));

                Double kurtosisY_converted = unitsManager.scaleKurtosisXY(Double.valueOf(t.getKurtosisY().intValue()));
                kurtosis_y_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), kurtosisY_converted));

                Double kurtosisZ_converted = unitsManager.scaleKurtosisZ(Double.valueOf(t.getKurtosisZ().intValue()));
                kurtosis_z_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), kurtosisZ_converted));
            } else {
                Double vrmsX_converted = unitsManager.convertToDefaultVelocity(t.getVrmsXInIPS());
                vrms_x_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), vrmsX_converted));

                Double vrmsY_converted = unitsManager.convertToDefaultVelocity(t.getVrmsYInIPS());
                vrms_y_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), vrmsY_converted));

                Double vrmsZ_converted = unitsManager.convertToDefaultVelocity(t.getVrmsZInIPS());
                vrms_z_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), vrmsZ_converted));

                Double temperature_converted = unitsManager.convertToDefaultTemperature(
                        Double.valueOf(t.getTemperature().intValue() + temperatureOffset));
                temperature_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), temperature_converted));

                kurtosis_x_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), t.getKurtosisXInIPS()));

                kurtosis_y_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), t.getKurtosisYInIPS()));

                kurtosis_z_data.set(offset + p, new DataPoint<>(t.getTimestampDate(), t.getKurtosisZInIPS()));
            }
            p++;
        }
    }

    /**
     * invokeAll returns only after every task has finished, with futures in task order, which lets
     * index i pair each future with its callable.
     */
    private void executeTrendsTasks(List<Callable<Void>> tasks) {
        List<Future<Void>> resultList = null;

        try {
            resultList = executor.invokeAll(tasks);
        } catch (Throwable e) {
            e.printStackTrace();
            // If the submission itself throws, this method is called again with the same task
            // list, and that call's result replaces this one.
            executeTrendsTasks(tasks);
            return ;
        }

        List<Callable<Void>> failedTasks = new ArrayList<>();

        for (int i = 0, size = tasks.size(); i < size; i++) {
            TrendsCallable callable = (TrendsCallable) tasks.get(i);
            try {
                Future<Void> future = resultList.get(i);
                // get rethrows a task's failure wrapped in an ExecutionException, and the chunk is
                // collected for another round.
                future.get();
            } catch (Exception e) {
                e.printStackTrace();
                failedTasks.add(callable);
            }
        }

        // Example: if 2 of 5 chunks fail, those 2 run again; if both fail again, no further round
        // follows. A round with no failures also ends here.
        if (!failedTasks.isEmpty() && failedTasks.size() < tasks.size()) {
            // Only the failed chunks run again. The retries repeat while each round has fewer
            // failures than the one before.
            executeTrendsTasks(failedTasks);
        }
    }

    /**
     * One LineSeries per trend type with the crosshair on, left visible and stored in both series
     * and mLineSeries.
     */
    private void createLineSeries() {
        for (MyFragment.SeriesType type : lineSeriesTypes) {
            LineSeries lineSeries = new LineSeries();
            LineSeriesStyle lineSeriesStyle = createLineSeriesStyle(type);
            lineSeries.setStyle(lineSeriesStyle);
            lineSeries.setCrosshairEnabled(true);
            SimpleDataAdapter<Date, Double> dataAdapter = createAdapter(type);
            lineSeries.setDataAdapter(dataAdapter);

            series.put(type, lineSeries);
            mLineSeries.put(type, lineSeries);
        }
    }

    /**
     * Shared by trend lines and report average lines.
     */
    private LineSeriesStyle createLineSeriesStyle(MyFragment.SeriesType type) {
        LineSeriesStyle lineSeriesStyle = new LineSeriesStyle();

        // Both color maps must hold the type, since the result is unboxed to int and a missing key
        // throws NullPointerException.
        int colorActual = MyFragment.getColorMap().get(type);
        int areaColorActual = MyFragment.getAreaColorMap().get(type);

        lineSeriesStyle.setLineColor(colorActual);
        lineSeriesStyle.setAreaColor(areaColorActual);
        lineSeriesStyle.setAreaLineColor(colorActual);
        lineSeriesStyle.setAreaColorBelowBaseline(areaColorActual);
        lineSeriesStyle.setFillStyle(SeriesStyle.FillStyle.NONE);
        lineSeriesStyle.setLineWidth(1.0f);
        lineSeriesStyle.setAreaLineWidth(1.0f);

        return lineSeriesStyle;
    }

    /**
     * Picks the trend list matching the type; other types take the default branch and get an empty
     * adapter. Slots left null by a failed chunk are added as they are.
     */
    private SimpleDataAdapter<Date, Double> createAdapter(MyFragment.SeriesType type) {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();

        if (trendsDataSize != 0) {
            switch (type) {
                case VRMS_X:
                    dataAdapter.addAll(vrms_x_data);
                    break;
                case VRMS_Y:
                    dataAdapter.addAll(vrms_y_data);
                    break;
                case VRMS_Z:
                    dataAdapter.addAll(vrms_z_data);
                    break;
                case TEMPERATURE:
                    dataAdapter.addAll(temperature_data);
                    break;
                case KURTOSIS_X:
                    dataAdapter.addAll(kurtosis_x_data);
                    break;
                case KURTOSIS_Y:
                    dataAdapter.addAll(kurtosis_y_data);
                    break;
                case KURTOSIS_Z:
                    dataAdapter.addAll(kurtosis_z_data);
                    break;
                default:
                    break;
            }
        }
        return dataAdapter;
    }

    /**
     * Each band series is created hidden and stored in both series and mBandSeries.
     */
    private void createBandSeries() {
        for (MyFragment.SeriesType type : bandSeriesTypes) {
            BandSeries bandSeries = new BandSeries();
            BandSeriesStyle bandSeriesStyle = createBandseriesStyle(type);
            bandSeries.setStyle(bandSeriesStyle);
            bandSeries.setCrosshairEnabled(true);
            SimpleDataAdapter<Date, Double> dataAdapter = createBandAdapter(type);
            bandSeries.setDataAdapter(dataAdapter);
            bandSeries.setHidden(true);

            series.put(type, bandSeries);
            mBandSeries.put(type, bandSeries);
        }
    }

    /**
     * One color serves the area in its normal and inverted states and the high and low edges. The
     * line width is set to zero.
     */
    private BandSeriesStyle createBandseriesStyle(MyFragment.SeriesType type) {
        BandSeriesStyle bandSeriesStyle = new BandSeriesStyle();

        int colorActual = MyFragment.getColorMap().get(type);

        bandSeriesStyle.setAreaColorNormal(colorActual);
        bandSeriesStyle.setAreaColorInverted(bandSeriesStyle.getAreaColorNormal());
        bandSeriesStyle.setFillShown(true);
        bandSeriesStyle.setLineColorHigh(colorActual);
        bandSeriesStyle.setLineColorLow(bandSeriesStyle.getLineColorHigh());
        bandSeriesStyle.setLineWidth(0f);

        return bandSeriesStyle;
    }

    /**
     * Same switch pattern over the band lists, skipped entirely when reportsDataSize is zero.
     */
    private SimpleDataAdapter<Date, Double> createBandAdapter(MyFragment.SeriesType type) {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();

        if (reportsDataSize != 0) {
            switch (type) {
                case REPORT_VRMS_X:
                    dataAdapter.addAll(report_vrms_x_data);
                    break;
                case REPORT_VRMS_Y:
                    dataAdapter.addAll(report_vrms_y_data);
                    break;
                case REPORT_VRMS_Z:
                    dataAdapter.addAll(report_vrms_z_data);
                    break;
                case REPORT_TEMPERATURE:
                    dataAdapter.addAll(report_temperature_data);
                    break;
                case REPORT_KURTOSIS_X:
                    dataAdapter.addAll(report_kurtosis_x_data);
                    break;
                case REPORT_KURTOSIS_Y:
                    dataAdapter.addAll(report_kurtosis_y_data);
                    break;
                case REPORT_KURTOSIS_Z:
                    dataAdapter.addAll(report_kurtosis_z_data);
                    break;
                default:
                    break;
            }
        }

        return dataAdapter;
    }

    /**
     * Report counterpart of TrendsCallable; position times reportsStep gives the first slot it
     * writes.
     */
    private class ReportsCallable implements Callable<Void> {
        private List<ReportRecord> reportRecordsSubList;
        private int position;

        public ReportsCallable(List<ReportRecord> subList, int position) {
            this.reportRecordsSubList = subList;
            this.position = position;
        }

        @Override
        public Void call() throws Exception {
            // do work of executor
            createReportSeries(reportRecordsSubList, position);
            return null;
        }
    }

    /**
     * For each record, takes min, max and avg of all seven measurements. It writes a band point
     * holding all three and an avg-only point, at the same index in the matching list. VRMS values
     * are scaled to IPS and then converted, temperatures get the offset and then conversion, and
     * kurtosis values are only scaled.
     */
    private void createReportSeries(List<ReportRecord> reportRecordsSubList, int position) {
        int offset = position * reportsStep;
        int p = 0;
        for (ReportRecord r : reportRecordsSubList) {
            Double vrmsX_max_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) r.getVrmsX().getMax().intValue());
            Double vrmsX_min_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) r.getVrmsX().getMin().intValue());
            Double vrmsX_avg_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) r.getVrmsX().getAvg().intValue());
            Double vrmsX_avg_converted = unitsManager.convertToDefaultVelocity(vrmsX_avg_in_IPS);
            Double vrmsX_max_converted = unitsManager.convertToDefaultVelocity(vrmsX_max_in_IPS);
            Double vrmsX_min_converted = unitsManager.convertToDefaultVelocity(vrmsX_min_in_IPS);

            // Constructor argument order is timestamp, min, max, avg; the avg-only point below
            // reuses the same converted average.
            report_vrms_x_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), vrmsX_min_converted,
                    vrmsX_max_converted, vrmsX_avg_converted));
            report_vrms_x_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), vrmsX_avg_converted));

            Double vrmsY_max_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) r.getVrmsY().getMax().intValue());
            Double vrmsY_min_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) r.getVrmsY().getMin().intValue());
            Double vrmsY_avg_in_IPS = unitsManager.scaleVRMS_XYToIPS((double) r.getVrmsY().getAvg().intValue());
            Double vrmsY_avg_converted = unitsManager.convertToDefaultVelocity(vrmsY_avg_in_IPS);
            Double vrmsY_max_converted = unitsManager.convertToDefaultVelocity(vrmsY_max_in_IPS);
            Double vrmsY_min_converted = unitsManager.convertToDefaultVelocity(vrmsY_min_in_IPS);

            report_vrms_y_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), vrmsY_min_converted,
                    vrmsY_max_converted, vrmsY_avg_converted));
            report_vrms_y_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), vrmsY_avg_converted));

            Double vrmsZ_max_in_IPS = unitsManager.scaleVRMS_ZToIPS((double) r.getVrmsZ().getMax().intValue());
            Double vrmsZ_min_in_IPS = unitsManager.scaleVRMS_ZToIPS((double) r.getVrmsZ().getMin().intValue());
            Double vrmsZ_avg_in_IPS = unitsManager.scaleVRMS_ZToIPS((double) r.getVrmsZ().getAvg().intValue());
            Double vrmsZ_avg_converted = unitsManager.convertToDefaultVelocity(vrmsZ_avg_in_IPS);
            Double vrmsZ_max_converted = unitsManager.convertToDefaultVelocity(vrmsZ_max_in_IPS);
            Double vrmsZ_min_converted = unitsManager.convertToDefaultVelocity(vrmsZ_min_in_IPS);

            report_vrms_z_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), vrmsZ_min_converted,
                    vrmsZ_max_converted, vrmsZ_avg_converted));
            report_vrms_z_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), vrmsZ_avg_converted));

            // The offset is applied to max, min and avg alike before conversion, matching the
            // trend pass.
            Double temperature_max_in_report = unitsManager.convertToDefaultTemperature(Double.valueOf(r.getTemperature().getMax().
                    intValue() + temperatureOffset));
            Double temperature_min_in_report = unitsManager.convertToDefaultTemperature(Double.valueOf(r.getTemperature().getMin().
                    intValue() + temperatureOffset));
            Double temperature_avg_in_report = unitsManager.convertToDefaultTemperature(Double.valueOf(r.getTemperature().getAvg().
                    intValue() + temperatureOffset));

            report_temperature_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), temperature_min_in_report,
                    temperature_max_in_report, temperature_avg_in_report));
            report_temperature_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), temperature_avg_in_report));

            // Kurtosis has no unit conversion step; X and Y share scaleKurtosisXY while Z uses
            // scaleKurtosisZ.
            Double kurtosisX_max_converted = unitsManager.scaleKurtosisXY((double) r.getKurtosisX().getMax().intValue());
            Double kurtosisX_min_converted = unitsManager.scaleKurtosisXY((double) r.getKurtosisX().getMin().intValue());
            Double kurtosisX_avg_converted = unitsManager.scaleKurtosisXY((double) r.getKurtosisX().getAvg().intValue());

            report_kurtosis_x_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), kurtosisX_min_converted,
                    kurtosisX_max_converted, kurtosisX_avg_converted));
            report_kurtosis_x_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), kurtosisX_avg_converted));

            Double kurtosisY_max_converted = unitsManager.scaleKurtosisXY((double) r.getKurtosisY().getMax().intValue());
            Double kurtosisY_min_converted = unitsManager.scaleKurtosisXY((double) r.getKurtosisY().getMin().intValue());
            Double kurtosisY_avg_converted = unitsManager.scaleKurtosisXY((double) r.getKurtosisY().getAvg().intValue());

            report_kurtosis_y_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), kurtosisY_min_converted,
                    kurtosisY_max_converted, kurtosisY_avg_converted));
            report_kurtosis_y_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), kurtosisY_avg_converted));

            Double kurtosisZ_max_converted = unitsManager.scaleKurtosisZ((double) r.getKurtosisZ().getMax().intValue());
            Double kurtosisZ_min_converted = unitsManager.scaleKurtosisZ((double) r.getKurtosisZ().getMin().intValue());
            Double kurtosisZ_avg_converted = unitsManager.scaleKurtosisZ((double) r.getKurtosisZ().getAvg().intValue());

            report_kurtosis_z_data.set(offset + p, new ReportDatapoint<>(r.getTimestampDate(), kurtosisZ_min_converted,
                    kurtosisZ_max_converted, kurtosisZ_avg_converted));
            report_kurtosis_z_avg_data.set(offset + p, new DataPoint<>(r.getTimestampDate(), kurtosisZ_avg_converted));

            p++;
        }
    }

    /**
     * Uses the same submit, collect and retry scheme as executeTrendsTasks, for report chunks.
     */
    private void executeReportsTasks(List<Callable<Void>> tasks) {
        List<Future<Void>> resultList = null;

        try {
            resultList = executor.invokeAll(tasks);
        } catch (Throwable e) {
            e.printStackTrace();
            // A submission failure reruns the whole report batch by calling this method again.
            executeReportsTasks(tasks);
            return ;
        }

        List<Callable<Void>> failedTasks = new ArrayList<>();

        for (int i = 0, size = tasks.size(); i < size; i++) {
            ReportsCallable callable = (ReportsCallable) tasks.get(i);
            try {
                Future<Void> future = resultList.get(i);
                future.get();
            } catch (Exception e) {
                e.printStackTrace();
                failedTasks.add(callable);
            }
        }

        // No further round follows when no chunk failed or when every chunk in this round failed.
        if (!failedTasks.isEmpty() && failedTasks.size() < tasks.size()) {
            executeReportsTasks(failedTasks);
        }
    }

    /**
     * Average lines reuse createLineSeriesStyle and start hidden; they go into both series and
     * mReportLineSeries.
     */
    private void createReportLineSeries() {
        for (MyFragment.SeriesType type : reportLineSeriesTypes) {
            LineSeries lineSeries = new LineSeries();
            LineSeriesStyle lineSeriesStyle = createLineSeriesStyle(type);
            lineSeries.setStyle(lineSeriesStyle);
            lineSeries.setCrosshairEnabled(true);
            SimpleDataAdapter<Date, Double> dataAdapter = createReportLineAdapter(type);
            lineSeries.setDataAdapter(dataAdapter);
            lineSeries.setHidden(true);

            series.put(type, lineSeries);
            mReportLineSeries.put(type, lineSeries);
        }
    }

    /**
     * Types outside the average group take the default branch and get an empty adapter, as does
     * any type when reportsDataSize is zero.
     */
    private SimpleDataAdapter<Date, Double> createReportLineAdapter(MyFragment.SeriesType type) {
        SimpleDataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();

        if (reportsDataSize != 0) {
            switch (type) {
                case REPORT_VRMS_X_AVG:
                    dataAdapter.addAll(report_vrms_x_avg_data);
                    break;
                case REPORT_VRMS_Y_AVG:
                    dataAdapter.addAll(report_vrms_y_avg_data);
                    break;
                case REPORT_VRMS_Z_AVG:
                    dataAdapter.addAll(report_vrms_z_avg_data);
                    break;
                case REPORT_TEMPERATURE_AVG:
                    dataAdapter.addAll(report_temperature_avg_data);
                    break;
                case REPORT_KURTOSIS_X_AVG:
                    dataAdapter.addAll(report_kurtosis_x_avg_data);
                    break;
                case REPORT_KURTOSIS_Y_AVG:
                    dataAdapter.addAll(report_kurtosis_y_avg_data);
                    break;
                case REPORT_KURTOSIS_Z_AVG:
                    dataAdapter.addAll(report_kurtosis_z_avg_data);
                    break;
                default:
                    break;
            }
        }
        return dataAdapter;
    }
}
