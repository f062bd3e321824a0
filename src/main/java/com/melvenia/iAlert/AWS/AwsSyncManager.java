/*
 * Pulls a sensor's history from the cloud REST API into the local stores: trend ranges that are
 * missing locally, the FFT/TWF timeline and the records it lists that are not stored yet,
 * diagnostics pages and baseline FFT pages. A batch run walks a list of peripherals on one
 * background HandlerThread, using the shared static executor, Retrofit and deserialization
 * adapters. startAwsSyncForPeripheral instead gives one sensor an AwsSyncForPeripheral with its
 * own executor, thread and Retrofit. Both paths build Callables, run them with invokeAll, and
 * re-run only the failed ones after a sleep until the sensor's retry count reaches three;
 * completion is recorded in name sets and reported to UI delegates on the main thread. getInstance
 * must run first, because it builds the threads, handlers and Retrofit that every other call uses.
 */
package com.melvenia.iAlert.AWS;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.ObjectBox;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3UIFFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlertTrendRecordComparator;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.AnnotatedConverter;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.GetFFTTWFAdapter;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.GetSensorBaselineFFTsAdapter;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.GetSensorDiagnosticsAdapter;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.GetSensorTrendsAdapter;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Static fields hold the infrastructure that accountChanged tears down and rebuilds: the pool,
 * threads, HTTP client and adapters. Instance fields hold the bookkeeping of the current sync
 * round, which resetPropertiesForAwsSync clears.
 */
public class AwsSyncManager {

    /**
     * Created lazily by getInstance together with db and the static infrastructure; the three-hour
     * reset Runnable dereferences it when it fires.
     */
    private static AwsSyncManager instance = null;
    private static DBHelper db = null;
    /**
     * Fixed at four threads, since core and maximum are both four, with an unbounded queue. Extra
     * Callables wait in the queue instead of adding threads, so the 60-second keep-alive never
     * applies. Every sensor of a batch run shares it, and shutdownNow in
     * closeThreadPoolForPeripherals interrupts its workers.
     */
    private static ThreadPoolExecutor executor;
    private static HandlerThread syncThread;
    /**
     * Serial queue on the AwsSyncThread. Batch syncs and the three-hour reset run here one after
     * another, so a reset waits until a running batch has returned, including its retry sleeps.
     */
    private static Handler syncHandler;
    /**
     * Carries delegate callbacks and peripheral updates to the UI thread.
     */
    private static Handler mainHandler;

    /**
     * Dispatcher of the shared OkHttp client. cancelAll on it aborts calls that workers are
     * blocked in; those calls fail with an IOException and are recorded as network errors.
     */
    private static Dispatcher dispatcher;
    /**
     * One adapter per response kind, shared by the whole batch. initiateAwsSyncProcess points each
     * adapter at the current sensor with setPeripheral. This stays consistent only because sensors
     * are processed one after another and every request for a sensor has returned before the loop
     * moves on.
     */
    private static GetSensorTrendsAdapter getSensorTrendsAdapter;
    private static GetFFTTWFAdapter getFFTTWFAdapter;
    private static GetSensorDiagnosticsAdapter getSensorDiagnosticsAdapter;
    private static GetSensorBaselineFFTsAdapter getSensorBaselineFFTsAdapter;

    /**
     * Built against apiBaseUrl when the pool is generated. A later change to apiBaseUrl only takes
     * effect after the next generateThreadPoolForPeripherals.
     */
    private static Retrofit retrofit;
    /** Where the sensor cloud API is reached; a test points it at a local server. */
    public static String apiBaseUrl = "https://api.sensor-cloud.example/";

    /**
     * Guards startAwsSyncForPeripherals. It is read and written only on the sync thread, so a
     * second queued request sees false again once the earlier run has returned.
     */
    private boolean isSyncProcessInProgress = false;
    /**
     * Read from the key store at the start of each batch and each single-peripheral sync, and
     * shared by both paths. Requests, saves and notifications read the current value, so a later
     * start overwrites it for work that is still running.
     */
    private String accountID;

    /**
     * Told to restart syncing when the three-hour timer fires. It is static, so it survives
     * accountChanged.
     */
    private static ITTScanScreenReStartAwsSyncProcessDelegate reStartAwsSyncProcessDelegate = null;

    private static final Object syncLock = new Object();
    /**
     * Serializes every local FFT/TWF save, whether it comes from the batch pool or from a
     * per-peripheral pool.
     */
    private static final Object objSaveFFTTWF = new Object();

    /**
     * Setup thread for single-peripheral syncs. It only checks conditions and registers the sync,
     * then hands the real work to that sensor's own thread.
     */
    private static HandlerThread syncPeripheralThread;
    private static Handler syncPeripheralHandler;

    /**
     * Names of sensors that have started a sync since the last reset. It is guarded by
     * checkedSensorsLock because resetPropertiesForAwsSync sets it to null and initializeLists
     * recreates it.
     */
    private ConcurrentSkipListSet<String> checkedSensors;

    /**
     * These comparators sort the rows of trend and timeline responses before rows at the same
     * index are combined.
     */
    private static final Comparator<ArrayList>  awsTrendsDataSortingComparator = new AwsTrendsDataComparator();
    private static final Comparator<iAlertTrendRecord>  trendsSortingComparator = new iAlertTrendRecordComparator();
    private static final Comparator<ArrayList> ffttwfTimelineDataSortingComparator = new AwsFFTTWFTimelineDataComparator();

    /**
     * Receives trend records through notifyTrendsDelegates, on the main thread.
     */
    public interface ITTPeripheralTrendsSyncStatusUpdateDelegate {
        void syncManagerDidUpdateTrendsSyncStatusForPeripheral(List<TrendRecord> records, String sensorName, String accountId, boolean isFinal);
    }

    /**
     * Receives the number of FFTs to be synced through notifyFFTsDelegates, on the main thread.
     */
    public interface ITTPeripheralFFTsSyncStatusUpdateDelegate {
        void syncManagerDidUpdateFFTsSyncStatusForPeripheral(String sensorName, String accountId, int totalFFTsForAWSSyncing);
    }

    /**
     * Called once per sensor when its trend requests are finished. retrievedNewData comes from the
     * last trend request of the pass that completed the round.
     */
    public interface ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate {
        void syncManagerDidCompleteTrendsSyncStatusForPeripheral(String sensorName, String accountId, boolean retrievedNewData);
    }

    /**
     * Called once per sensor when the timeline needed no further requests, or when the last
     * FFT/TWF request of a pass completed without earlier failures.
     */
    public interface ITTPeripheralFFTsUILabelSyncStatusUpdateDelegate {
        void syncManagerDidCompleteFFTsSyncStatusForPeripheral(String sensorName, String accountId);
    }

    private ITTPeripheralTrendsSyncStatusUpdateDelegate trendsSyncDelegate;
    private ITTPeripheralFFTsSyncStatusUpdateDelegate fftsSyncDelegate;

    private ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate trendsUILabelSyncDelegate;
    private ITTPeripheralFFTsUILabelSyncStatusUpdateDelegate fftsUILabelSyncDelegate;

    /**
     * Whenever both locks are taken, checkedSensorsLock is acquired before syncPeripheralsLock: in
     * resetPropertiesForAwsSync, peripheralDeleted and
     * AwsSyncForPeripheral.checkConditionsForSyncing. Keep that order when adding code that takes
     * both.
     */
    private static final Object checkedSensorsLock = new Object();

    /**
     * Sensors whose trends and whose FFTs have completed; the hasSensor...SyncedSuccessfully
     * methods read them. A sensor whose retries ran out never enters these sets.
     */
    private ConcurrentSkipListSet<String> trendsCompletedSensors;
    private ConcurrentSkipListSet<String> fftsCompletedSensors;

    private static final Object trendsCompletedLock = new Object();
    private static final Object fftsCompletedLock = new Object();

    /**
     * Retry counter per device name for the batch path. executeTasks and executeAdditionalTasks
     * share it, so failures in the trends phase use up the budget of the diagnostics phase. Each
     * batch start replaces it with an empty map.
     */
    private HashMap<String, Integer> peripheralsRetries;
    /**
     * Single-peripheral syncs that passed their checks, keyed by item title. Guarded by
     * syncPeripheralsLock and emptied on reset.
     */
    private static HashMap<String,AwsSyncForPeripheral> syncPeripherals = new HashMap<>();

    private static final Object syncPeripheralsLock = new Object();

    // == Singleton

    private AwsSyncManager() {
        super();
    }

    /**
     * Not synchronized. The first call builds the singleton, fetches DBHelper and starts the pool,
     * threads, Retrofit and three-hour timer; later calls return the same object.
     */
    public static  AwsSyncManager getInstance() {
        if (instance == null) {
            instance = new AwsSyncManager();
            db = DBHelper.getInstance();
            generateThreadPoolForPeripherals();
        }
        return instance;
    }

    // == Thread pool generation - closing

    private static void generateThreadPoolForPeripherals() {
        // Create a pool with maximum 4 worker threads to handle the AWS sync for peripherals
        executor = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // A HandlerThread has to be started before getLooper can return its looper. The Handler
        // built on that looper becomes the serial sync queue.
        syncThread = new HandlerThread("AwsSyncThread", Process.THREAD_PRIORITY_BACKGROUND);
        syncThread.start();
        Looper looper = syncThread.getLooper();
        syncHandler = new Handler(looper);
        mainHandler = new Handler(Looper.getMainLooper());
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // At most four requests in total and four per host, matching the four executor threads.
        dispatcher = client.dispatcher();
        dispatcher.setMaxRequests(4);
        dispatcher.setMaxRequestsPerHost(4);
        // Four separate Gson instances, each with its own adapter registered for the
        // HashMap<String,Object> type, so each endpoint's data map is parsed by the adapter for
        // that endpoint. The static adapter fields keep references so setPeripheral can reach them
        // later.
        GsonBuilder getSensorTrendsBuilder = new GsonBuilder();
        Type getSensorTrendsDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
        getSensorTrendsAdapter = new GetSensorTrendsAdapter();
        getSensorTrendsBuilder.registerTypeAdapter(getSensorTrendsDocumentType, getSensorTrendsAdapter);
        Gson getSensorTrendsGson = getSensorTrendsBuilder.create();
        GsonBuilder getFFTTWFBuilder = new GsonBuilder();
        Type getFFTTWFDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
        getFFTTWFAdapter = new GetFFTTWFAdapter();
        getFFTTWFBuilder.registerTypeAdapter(getFFTTWFDocumentType, getFFTTWFAdapter);
        Gson getFFTTWFGson = getFFTTWFBuilder.create();
        GsonBuilder getSensorDiagnosticsBuilder = new GsonBuilder();
        Type getSensorDiagnosticsDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
        getSensorDiagnosticsAdapter = new GetSensorDiagnosticsAdapter();
        getSensorDiagnosticsBuilder.registerTypeAdapter(getSensorDiagnosticsDocumentType, getSensorDiagnosticsAdapter);
        Gson getSensorDiagnosticsGson = getSensorDiagnosticsBuilder.create();
        GsonBuilder getSensorBaselineFFTsBuilder = new GsonBuilder();
        Type getSensorBaselineFFTsDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
        getSensorBaselineFFTsAdapter = new GetSensorBaselineFFTsAdapter();
        getSensorBaselineFFTsBuilder.registerTypeAdapter(getSensorBaselineFFTsDocumentType, getSensorBaselineFFTsAdapter);
        Gson getSensorBaselineFFTsGson = getSensorBaselineFFTsBuilder.create();
        // Keys are the annotation classes placed on the service methods below. The Timeline
        // endpoint gets a default Gson, which turns JSON numbers inside Object maps into Double,
        // as generateFFTTWFTimelineFromResponse expects.
        HashMap customConverters = new HashMap<>();
        customConverters.put(Trends.class, GsonConverterFactory.create(getSensorTrendsGson));
        customConverters.put(Timeline.class, GsonConverterFactory.create());
        customConverters.put(FFT.class, GsonConverterFactory.create(getFFTTWFGson));
        customConverters.put(Diagnostics.class, GsonConverterFactory.create(getSensorDiagnosticsGson));
        customConverters.put(BaselineFFTs.class, GsonConverterFactory.create(getSensorBaselineFFTsGson));
        // Retrofit rejects a base URL that does not end in a slash, so apiBaseUrl must keep its
        // trailing slash.
        retrofit = new Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .client(client)
                .addConverterFactory(new AnnotatedConverter(customConverters))
                .build();
        // Each pool generation posts one reset. Because accountChanged removes pending callbacks
        // and then regenerates, an account change restarts the three-hour countdown.
        reScheduleAwsSyncProcess();
    }

    /**
     * Static setter. The delegate is read only by the delayed reset Runnable.
     */
    public static void setReStartAwsSyncProcessDelegate(ITTScanScreenReStartAwsSyncProcessDelegate reStartAwsSyncProcessDelegate) {
        AwsSyncManager.reStartAwsSyncProcessDelegate = reStartAwsSyncProcessDelegate;
    }

    /**
     * The delay is 3 × 60 × 60 × 1000 = 10,800,000 ms. The Runnable does not post itself again.
     */
    private static void reScheduleAwsSyncProcess() {
        // After 3 hours we have to initiate once again the whole process.
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Order of the reset: clear this manager's sets and per-peripheral syncs first,
                // then the scan screen helper's peripheral state, then ask the delegate to
                // restart.
                instance.resetPropertiesForAwsSync();
                ScanScreenHelper.resetPeripheralsForReStartAwsSyncProcess();
                if (reStartAwsSyncProcessDelegate != null) {
                    reStartAwsSyncProcessDelegate.reStartAwsSyncProcess();
                }
            }
        }, 3 * 60 * 60 * 1000);
    }

    // == Sync IDs

    public void startAwsSyncForPeripherals(final List<ITTPeripheral> peripherals) {
        // An empty list posts nothing. The list is read later on the sync thread, so callers
        // should not change it after the call.
        if (!peripherals.isEmpty()) {
            syncHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Everything below runs synchronously on this thread, including network waits
                    // and retry sleeps.
                    if (!isSyncProcessInProgress) {
                        isSyncProcessInProgress = true;
                        checkConditionsForSyncing(peripherals);
                    }
                }
            });
        }
    }

    /**
     * Runs the whole batch on the sync thread. It clears the in-progress flag at the end whether
     * or not anything was synced.
     */
    private void checkConditionsForSyncing(List<ITTPeripheral> peripherals) {
        // With no stored account this is an empty string, not null, so the null checks in the
        // request methods do not stop requests.
        accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        // Only professional accounts are synchronized.
        if (KeyStoreController.getKeyStore().isAccountProfessional()) {
            // Only sensors whose isSensorAllowedToBeSynced is true take part, and only when the
            // account is professional.
            List<ITTPeripheral> syncronizablePeripherals = new ArrayList<>();
            for (ITTPeripheral peripheral : peripherals) {
                if (peripheral.isSensorAllowedToBeSynced()) {
                    syncronizablePeripherals.add(peripheral);
                }
            }
            // With no eligible sensor, the retry map and the name sets are left as they were.
            if (!syncronizablePeripherals.isEmpty()) {
                peripheralsRetries = new HashMap<>();
                // initializeLists only creates sets that are missing, so names checked or
                // completed earlier in this round are kept.
                initializeLists();
                initiateAwsSyncProcess(syncronizablePeripherals);
            }
        }
        isSyncProcessInProgress = false;
    }

    /**
     * Creates each set only if it is null. It runs after every reset and before every sync, so
     * callers can rely on all three sets being non-null afterwards.
     */
    private void initializeLists() {
        synchronized (checkedSensorsLock) {
            if (checkedSensors == null) {
                checkedSensors = new ConcurrentSkipListSet<String>();
            }
        }
        synchronized (trendsCompletedLock) {
            if (trendsCompletedSensors == null) {
                trendsCompletedSensors = new ConcurrentSkipListSet<String>();
            }
        }
        synchronized (fftsCompletedLock) {
            if (fftsCompletedSensors == null) {
                fftsCompletedSensors = new ConcurrentSkipListSet<String>();
            }
        }
    }

    /**
     * Handles sensors strictly one at a time. For each sensor it builds trend and timeline
     * Callables and runs them to completion through executeTasks, then does the same for
     * diagnostics and baseline Callables through executeAdditionalTasks, and finally marks the
     * sensor synced.
     */
    private void initiateAwsSyncProcess(List<ITTPeripheral> syncronizablePeripherals) {
        List<Callable<List<iAlertTrendRecord>>> trendsCallables = new ArrayList<>();
        List<Callable<List<FFTTWFTimeline>>> timelineCallables = new ArrayList<>();
        List<Callable<FFTTWFResponse>> ffttwfCallables = new ArrayList<>();
        List<Callable<Object>> diagnosticsCallables = new ArrayList<>();
        List<Callable<Object>> baselineCallables = new ArrayList<>();
        for (int i = 0, len = syncronizablePeripherals.size(); i < len; i++) {
            ITTPeripheral sensor = syncronizablePeripherals.get(i);
            // These lists are reused for every sensor; clearing them keeps one sensor's Callables
            // out of the next sensor's batch.
            trendsCallables.clear();
            timelineCallables.clear();
            ffttwfCallables.clear();
            diagnosticsCallables.clear();
            baselineCallables.clear();
            ITTPeripheral.SensorType sensorType = sensor.getSensorType();
            String deviceName = sensor.getItemTitle();
            LEPacket packet = sensor.getPacket();
            String sensorID = sensor.getSensorID();
            // The shared adapters switch to this sensor here. The previous sensor's requests have
            // all returned by now, because both execute methods block.
            getSensorTrendsAdapter.setPeripheral(sensor);
            getFFTTWFAdapter.setPeripheral(sensor);
            getSensorDiagnosticsAdapter.setPeripheral(sensor);
            getSensorBaselineFFTsAdapter.setPeripheral(sensor);

            // Every sensor starts with zero retries. Both execute methods return at once for a
            // name that has no entry.
            peripheralsRetries.put(deviceName, 0);

            synchronized (checkedSensorsLock) {
                // A sensor is skipped only if it is already in checkedSensors and still reports
                // that it is syncing. A checked sensor that has finished is synced again.
                if (checkedSensors.contains(deviceName) && sensor.isSensorSyncing()) {
                    continue;
                }
                checkedSensors.add(deviceName);
                sensor.setSyncStatus(ITTPeripheral.AwsSyncStatus.IsSyncing);
            }

            // Stays null for any sensor type other than iAlert2, iAlert3 and iAlert3OHS.
            List<iAlertTrendRecord> allExistingTrends = null;
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                allExistingTrends = new ArrayList<iAlertTrendRecord>(db.getAllTrends(deviceName, packet));
            }
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                    sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                allExistingTrends = new ArrayList<iAlertTrendRecord>(ObjectBox.getiAlert3TrendRecords(sensorType, deviceName));
            }
            // One trend request per missing period; each request carries the shared Retrofit and
            // the sensor's name and ID.
            ArrayList<DatePeriod> missingDatePeriods = datePeriodsThatTrendsAreMissingForSensor(allExistingTrends);
            int numberOfMissingDatePeriods = missingDatePeriods.size();
            if (numberOfMissingDatePeriods != 0) {
                TrendsCallable trendsCallable;
                for (int j = 0; j < numberOfMissingDatePeriods; j++) {
                    DatePeriod missingDatePeriod = missingDatePeriods.get(j);
                    trendsCallable = new TrendsCallable(sensor, missingDatePeriod);
                    trendsCallable.setRetrofit(retrofit);
                    trendsCallable.setDeviceName(deviceName);
                    trendsCallable.setSensorID(sensorID);
                    trendsCallables.add(trendsCallable);
                }
            }


            // The timeline window is the last 90 days: 90 × 86,400 = 7,776,000 seconds back from
            // now.
            Date timelineStartDate = new Date();
            Date timelineEndDate = CalendarUtils.dateByAddingTimeInterval(timelineStartDate, -90 * DatePeriod.secondsInDay);
            // The variable named timelineEndDate holds the earlier date and becomes the period
            // start; timelineStartDate, which is now, becomes the end.
            DatePeriod datePeriod = new DatePeriod(timelineEndDate, timelineStartDate);
            FFTTWFTimelineCallable timelineCallable = new FFTTWFTimelineCallable(sensorType, datePeriod);
            timelineCallable.setRetrofit(retrofit);
            timelineCallable.setDeviceName(deviceName);
            timelineCallable.setSensorID(sensorID);
            timelineCallables.add(timelineCallable);

            // With no missing trend period, the trends phase counts as complete. It is reported
            // before any request runs, with retrievedNewData false.
            if (trendsCallables.isEmpty()) {
                notifyTrendsUIDelegate(deviceName, accountID, false);
            }

            // Blocks until the trend, timeline and FFT/TWF requests and all their retries are
            // done, or until the retry count reaches three.
            executeTasks(sensor, trendsCallables, timelineCallables, ffttwfCallables, allExistingTrends);

            Date datePeriodStartDate = CalendarUtils.dateByAddingTimeInterval(timelineStartDate, -1 * DatePeriod.secondsInYear);

            // The diagnostics Callable starts without a latest date, so its first request uses the
            // endpoint without minCreatedDatetime. A date is set only when the request has to be
            // retried.
            DiagnosticsCallable diagnosticsCallable = new DiagnosticsCallable();
            diagnosticsCallable.setRetrofit(retrofit);
            diagnosticsCallable.setDeviceName(deviceName);
            diagnosticsCallable.setSensorID(sensorID);
            diagnosticsCallables.add(diagnosticsCallable);

            // The baseline Callable needs only the Retrofit and the sensor ID, and always starts
            // at page 0.
            BaselineFFTsCallable baselineFFTsCallable = new BaselineFFTsCallable();
            baselineFFTsCallable.setRetrofit(retrofit);
            baselineFFTsCallable.setSensorID(sensorID);
            baselineCallables.add(baselineFFTsCallable);

            // Runs only after the trends phase has returned, and shares its retry counter.
            executeAdditionalTasks(sensor, diagnosticsCallables, baselineCallables);

            // Set even when the retries ran out.
            sensor.setSyncStatus(ITTPeripheral.AwsSyncStatus.HasSynced);
        }
    }

    /**
     * Synchronized on the manager because both the batch path and the single-peripheral threads
     * call it. The list must not be null; it is not sorted here, so index 0 is taken as the
     * earliest record and the last index as the latest. Intervals are in seconds, the unit of the
     * secondsIn constants this method passes to CalendarUtils.
     */
    private synchronized ArrayList<DatePeriod> datePeriodsThatTrendsAreMissingForSensor(List<iAlertTrendRecord> allExistingTrends) {
        ArrayList<DatePeriod> missingDatePeriods = new ArrayList<>();
        Date now = new Date();
        int numberOfAllExistingTrends = allExistingTrends.size();
        iAlertTrendRecord firstTrendRecord, nextTrendRecord;
        for (int i = 0; i < numberOfAllExistingTrends; i++) {
            int k = i+1;
            if (k < numberOfAllExistingTrends) {
                firstTrendRecord = allExistingTrends.get(i);
                nextTrendRecord = allExistingTrends.get(k);
                long timeInterval = CalendarUtils.timeIntervalBetweenDates(firstTrendRecord.getTimestampDate(),nextTrendRecord.getTimestampDate());
                // Only gaps wider than the record's own discontinuousLimit count. Gaps under 50
                // seconds never count, because trimming 50 seconds from each end would leave
                // nothing.
                if (timeInterval > firstTrendRecord.discontinuousLimit()) {
                    if (timeInterval < 50) continue;
                    Date firstDate = firstTrendRecord.getTimestampDate();
                    Date secondDate = nextTrendRecord.getTimestampDate();
                    // 50 seconds after the first record.
                    Date startDate = CalendarUtils.dateByAddingTimeInterval(firstDate, 50);
                    // 50 seconds before the next record.
                    Date endDate = CalendarUtils.dateByAddingTimeInterval(secondDate, -50);
                    // Keeps only periods that are still non-empty after trimming. A 90-second gap
                    // becomes a span from +50 to −40 seconds and is dropped.
                    if (endDate.after(startDate)) {
                        // Example: records at 10:00:00 and 14:00:00 today give a period from
                        // 10:00:50 to 13:59:10. It is recent and longer than an hour, so it is
                        // kept. A two-day gap that ended 120 days ago ended more than 91.25 days
                        // ago and is shorter than 93 days, so it is skipped.
                        DatePeriod datePeriod = new DatePeriod(startDate, endDate);
                        // Skip gaps shorter than 93 days that ended more than a quarter of a year ago.
                        if (datePeriod.endDateIsMoreThanYearsAndDifferenceIsLessThanDays(now, 0.25, 93)) {
                            continue;
                        }
                        // Skip gaps shorter than an hour.
                        if (datePeriod.differenceIsLessThanHours(1)) {
                            continue;
                        }
                        missingDatePeriods.add(datePeriod);
                    }
                }
            }
        }
        Date firstDate;
        Date lastDate;
        int ninetyDays = 90 * DatePeriod.secondsInDay;
        Date ninetyDaysAgo = CalendarUtils.dateByAddingTimeInterval(now, -ninetyDays);
        // Only an empty history reaches this branch, since without records no gap can be found.
        // With nothing stored, the single request covers now − 7,776,000 seconds up to now.
        if (missingDatePeriods.isEmpty() && numberOfAllExistingTrends == 0) {
            // Try to synchronize only the last 90 days.
            missingDatePeriods.add(new DatePeriod(ninetyDaysAgo, now));
        }
        else {
            // From here the list holds at least one record, so both the first and the last index
            // exist; with a single record they are the same record.
            firstTrendRecord = allExistingTrends.get(0);
            nextTrendRecord = allExistingTrends.get(numberOfAllExistingTrends-1);
            // 50 seconds earlier.
            firstDate = CalendarUtils.dateByAddingTimeInterval(firstTrendRecord.getTimestampDate(), -50);
            // 50 seconds later.
            lastDate = CalendarUtils.dateByAddingTimeInterval(nextTrendRecord.getTimestampDate(), 50);
            // Both padded dates are moved a further 90 days out. The checks below use them to
            // decide whether the leading and trailing ranges are clamped to the 90-day window.
            Date startDate2 = CalendarUtils.dateByAddingTimeInterval(firstDate, -ninetyDays);
            Date endDate2 = CalendarUtils.dateByAddingTimeInterval(lastDate, ninetyDays);
            // We should try to detect missing timeline records that are before the first trend record.
            if (firstDate.after(ninetyDaysAgo)) {
                // startDate2, which is firstDate − 90 days, lies after ninetyDaysAgo, which is now
                // − 90 days, only if firstDate lies after now. So the leading period usually
                // starts at ninetyDaysAgo. Example: a first record 10 days ago gives a period from
                // 90 days ago up to 50 seconds before that record.
                DatePeriod datePeriod;
                if (startDate2.after(ninetyDaysAgo)) {
                    datePeriod = new DatePeriod(startDate2, firstDate);
                }
                else {
                    datePeriod = new DatePeriod(ninetyDaysAgo, firstDate);
                }
                missingDatePeriods.add(datePeriod);
            }
            // We should try to detect missing timeline records that are after the last trend record.
            DatePeriod periodAfterLastTrendRecord;
            // Every non-empty history gets exactly one trailing range. Example: a last record 5
            // days ago gives an endDate2 85 days in the future, so the range runs from 50 seconds
            // after that record until now.
            if (endDate2.after(now)) {
                periodAfterLastTrendRecord = new DatePeriod(lastDate, now);
                missingDatePeriods.add(periodAfterLastTrendRecord);
            }
            else if (endDate2.after(ninetyDaysAgo)) {
                // Example: a last record 150 days ago gives an endDate2 of 60 days ago, which is
                // still after ninetyDaysAgo. The range therefore starts at the record and spans
                // about 150 days.
                periodAfterLastTrendRecord = new DatePeriod(lastDate, now);
                missingDatePeriods.add(periodAfterLastTrendRecord);
            }
            else {
                // Example: a last record 200 days ago gives an endDate2 of 110 days ago, so only
                // the last 90 days are requested.
                periodAfterLastTrendRecord = new DatePeriod(ninetyDaysAgo, now);
                missingDatePeriods.add(periodAfterLastTrendRecord);
            }
        }
        return missingDatePeriods;
    }

    /**
     * Picks the minCreatedDatetime for a diagnostics retry. Synchronized for the same reason as
     * the gap calculation. The caller's Date object is never modified; the method only reassigns
     * its local reference or creates new Dates.
     */
    private synchronized String getLatestDiagnosticsDateForSensor(String accountID, String sensorID, String deviceName, Date minStartDate) {
        long latestDiagnosticsDateNumeric = 0;
        String latestDiagnosticsDate = db.getLatestDiagnosticsDate(accountID, sensorID);
        // With a stored latest date, the result is the later of minStartDate and that date plus
        // one second. Example: with minStartDate one year ago, a stored date three days ago gives
        // three days ago plus one second, while a stored date two years ago leaves one year ago. A
        // string that cannot be parsed leaves minStartDate as it was.
        if (latestDiagnosticsDate != null) {
            Date latestDiagnosticsDateTwo = DiagnosticsOutput.getDateFromString(latestDiagnosticsDate);
            if (latestDiagnosticsDateTwo != null) {
                // One second later, so the newest stored diagnostic is not fetched again.
                latestDiagnosticsDateTwo.setTime(latestDiagnosticsDateTwo.getTime() + 1000);
                if (minStartDate.before(latestDiagnosticsDateTwo)) {
                    minStartDate = latestDiagnosticsDateTwo;
                }
            }
            latestDiagnosticsDate = DiagnosticsOutput.getStringFromDate(minStartDate);
        }
        else {
            // Without a stored latest date, the method falls back to the newest diagnostic in the
            // local table for this sensor.
            ArrayList<DiagnosticsOutput> allDiagnostics = db.getAllDiagnosticsForSensor(sensorID);
            if (!allDiagnostics.isEmpty()) {
                DiagnosticsOutput latestDiagnostic = DiagnosticsOutput.getLatestDiagnosticsOutput(allDiagnostics);
                latestDiagnosticsDateNumeric = latestDiagnostic.getDate().getTime();
            }
            long minStartDateNumeric = minStartDate.getTime();
            // A diagnostic found locally replaces minStartDate entirely, even when it is more than
            // a year old.
            if (latestDiagnosticsDateNumeric != 0) {
                minStartDate = new Date(latestDiagnosticsDateNumeric);
                minStartDate.setTime(minStartDate.getTime() + 1000);
            }
            else {
                // With no diagnostics at all, a non-zero first FFT timestamp can move the start
                // earlier than minStartDate but never later. It is compared directly with the
                // millisecond value of minStartDate.
                long firstFFTTWFTimestampNumeric = ObjectBox.getFirstFFTTimeStamp(deviceName);
                if (firstFFTTWFTimestampNumeric != 0) {
                    long updatedMinStartDate = Math.min(firstFFTTWFTimestampNumeric, minStartDateNumeric);
                    minStartDate = new Date(updatedMinStartDate);
                }
            }
            latestDiagnosticsDate = DiagnosticsOutput.getStringFromDate(minStartDate);
            allDiagnostics.clear();
        }
        return latestDiagnosticsDate;
    }

    /**
     * Runs one pass over the trend, timeline and FFT/TWF Callables, then recurses with only the
     * failed ones. FFT/TWF Callables found through the timeline are added to ffttwfCallables and
     * run in the next pass. The retry count rises at most once per pass, and a pass that starts at
     * three or more retries returns at once.
     */
    private void executeTasks(ITTPeripheral peripheral, List<Callable<List<iAlertTrendRecord>>> trendsCallables, List<Callable<List<FFTTWFTimeline>>> timelineCallables, List<Callable<FFTTWFResponse>> ffttwfCallables, List<iAlertTrendRecord> allExistingTrends) {
        String deviceName = peripheral.getItemTitle();
        Integer numberOfRetries = peripheralsRetries.get(deviceName);
        // No entry means the name was not registered in the current batch's retry map.
        if (numberOfRetries == null) return;
        // When giving up, the local copy of the existing trends is emptied. No completion is
        // recorded, so the hasSensor... methods stay false for this sensor.
        if (numberOfRetries.intValue() >= 3) {
            allExistingTrends.clear();
            return;
        }
        int numberOfTrendsCallables = trendsCallables.size();
        int numberOfTimelineCallables = timelineCallables.size();
        int numberOfFFTTWFCallables = ffttwfCallables.size();
        // Execute all the execution requests and store the response for each (Future object).
        List<Future<List<iAlertTrendRecord>>> allTrendsFutures = null;
        List<Future<List<FFTTWFTimeline>>> allTimelineFutures = null;
        List<Future<FFTTWFResponse>> allFFTFutures = null;
        TrendsCallable trendsCallable;
        FFTTWFTimelineCallable timelineCallable;
        FFTTWFCallable ffttwfCallable;
        // invokeAll blocks until every Callable of a group has completed. The groups therefore run
        // one after another: all trends, then the timeline, then the FFT/TWF records.
        try {
            if (numberOfTrendsCallables > 0) {
                // We invoke all the tasks for the trends execution by an asynchronous executor.
                allTrendsFutures = executor.invokeAll(trendsCallables);
            }
            if (numberOfTimelineCallables > 0) {
                // We invoke all the tasks for the ffttwf timeline execution by an asynchronous executor.
                allTimelineFutures = executor.invokeAll(timelineCallables);
            }
            if (numberOfFFTTWFCallables > 0) {
                // Now we invoke all the tasks for the ffttwf execution by an asynchronous executor.
                allFFTFutures = executor.invokeAll(ffttwfCallables);
            }
        }
        catch (Throwable e) {
            // invokeAll itself failed, for example on a shut-down executor or an interrupt. One
            // retry is counted and the same lists are tried again. Example: retries at 2 become 3,
            // the sleep is skipped, and the recursive call returns at the guard.
            e.printStackTrace();
            numberOfRetries = ++numberOfRetries;
            peripheralsRetries.put(deviceName, numberOfRetries);
            if (numberOfRetries < 3) {
                sleep(numberOfRetries);
            }
            executeTasks(peripheral,trendsCallables, timelineCallables, ffttwfCallables, allExistingTrends);
            return;
        }
        // We keep all the failed requests to try again later.
        List<Callable<List<iAlertTrendRecord>>> failedTrendsExecutionCallables = new ArrayList<>();
        List<Callable<List<FFTTWFTimeline>>> failedTimelineExecutionCallables = new ArrayList<>();
        List<Callable<FFTTWFResponse>> failedFFTTWFExecutionCallables = new ArrayList<>();
        // Extract the data from the Future object for the executed trends tasks.
        List<iAlertTrendRecord> trendRecords;
        // shouldTryAgain makes every failure in one pass count as a single retry. Example: two
        // trend periods and the timeline fail; retries go from 0 to 1 once, the pass sleeps 30
        // seconds, and the next pass reruns those three Callables.
        boolean isNetworkError;
        boolean shouldTryAgain = false;
        if (numberOfTrendsCallables > 0) {
            // We are going to query each date period to synchronize for the trends data from the AWS database.
            for (int i = 0; i < numberOfTrendsCallables; i++) {
                trendsCallable = (TrendsCallable) trendsCallables.get(i);
                try {
                    // We are fetching the data as soon as the AWS response has been returned.
                    trendRecords = allTrendsFutures.get(i).get();
                    // networkError is written by the worker and read after Future.get, which
                    // orders this read after the worker's write.
                    isNetworkError = trendsCallable.getNetworkError();
                    if (isNetworkError) {
                        failedTrendsExecutionCallables.add(trendsCallable);
                        // Later failures in the same pass are kept for retry but not counted
                        // again.
                        if (shouldTryAgain) continue;
                        numberOfRetries = ++numberOfRetries;
                        peripheralsRetries.put(deviceName, numberOfRetries);
                        shouldTryAgain = true;
                    }
                    else {
                        // A non-null list, even an empty one, means the period was handled. Null
                        // without a network error means a server status of 500 or above, or a null
                        // account ID.
                        if (trendRecords != null) {
                            // Every period that reports new data refreshes the peripheral's stored
                            // AWS date on the main thread. A null flag counts as no new data.
                            if (trendsCallable.getRetrievedNewData() != null && trendsCallable.getRetrievedNewData()) {
                                // Update the last AWS trend date of the peripheral.
                                updateSyncedPeripheral(peripheral, deviceName);
                                // Finally, we notify the delegate.
                                if (i == (numberOfTrendsCallables - 1) && failedTrendsExecutionCallables.isEmpty()) {
                                    // Completion is reported only at the last index, and only if
                                    // nothing failed earlier in this pass. Example: with periods
                                    // A, B and C where B fails, nothing is reported now. The next
                                    // pass runs only B and reports when B succeeds, using B's
                                    // retrievedNewData.
                                    notifyTrendsUIDelegate(trendsCallable.getDeviceName(), accountID, true);
                                }

                            }
                            else {
                                // No new trend data; the delegate is notified once the last period has been processed.
                                if (i == (numberOfTrendsCallables - 1) && failedTrendsExecutionCallables.isEmpty()) {
                                    notifyTrendsUIDelegate(trendsCallable.getDeviceName(), accountID, false);
                                }
                            }
                        }
                        else {
                            // In case of unsuccessful request retrieval we store the trend callable to be retried with another batch.
                            failedTrendsExecutionCallables.add(trendsCallable);
                            if (shouldTryAgain) continue;
                            numberOfRetries = ++numberOfRetries;
                            peripheralsRetries.put(deviceName, numberOfRetries);
                            shouldTryAgain = true;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // In case of failure, we add the trend callable for the specified date period to be retried in another batch.
                    failedTrendsExecutionCallables.add(trendsCallable);
                    if (shouldTryAgain) continue;
                    numberOfRetries = ++numberOfRetries;
                    peripheralsRetries.put(deviceName, numberOfRetries);
                    shouldTryAgain = true;
                }

            }
        }
        if (numberOfTimelineCallables > 0) {
            // Only the first timeline Callable is read; each pass holds at most one.
            timelineCallable = (FFTTWFTimelineCallable) timelineCallables.get(0);
            try {
                // Future.get wraps any exception thrown by call in an ExecutionException, which
                // the catch below treats as a failed timeline request.
                List<FFTTWFTimeline> ffttwfTimelineList = allTimelineFutures.get(0).get();
                isNetworkError = timelineCallable.getNetworkError();
                if (isNetworkError) {
                    failedTimelineExecutionCallables.add(timelineCallable);
                    if (!shouldTryAgain) {
                        numberOfRetries = ++numberOfRetries;
                        peripheralsRetries.put(deviceName, numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
                else if (ffttwfTimelineList != null) {
                    if (!ffttwfTimelineList.isEmpty()) {
                        // Every timeline entry without a local record gets its own FFT/TWF request.
                        List<FFTTWFTimeline> ffttwfTimelineListMissing = obtainNotAvailableFfttwfTimelines(peripheral, ffttwfTimelineList, timelineCallable.getDeviceName());
                        // If every timeline entry already exists locally, the FFT phase is
                        // complete and is reported here.
                        if (ffttwfTimelineListMissing.size() > 0) {
                            String sensorID = peripheral.getSensorID();
                            for (FFTTWFTimeline  ffttwfTimeline: ffttwfTimelineListMissing) {
                                // One request per missing entry; each Callable keeps its timeline
                                // entry for the type and the record timestamp.
                                ffttwfCallable = new FFTTWFCallable(peripheral, ffttwfTimeline);
                                ffttwfCallable.setRetrofit(retrofit);
                                ffttwfCallable.setDeviceName(deviceName);
                                ffttwfCallable.setSensorID(sensorID);
                                ffttwfCallables.add(ffttwfCallable);
                            }
                            numberOfRetries = peripheralsRetries.get(deviceName);
                            if (numberOfRetries == null) return;
                            // The back-off applies only when trend requests also failed in this
                            // pass. New FFT/TWF requests alone start without delay.
                            if (!failedTrendsExecutionCallables.isEmpty() && numberOfRetries.intValue() < 3) {
                                sleep(numberOfRetries);
                            }
                            // Recurses at once instead of finishing the pass. Any FFT/TWF results
                            // of this pass are not read, so every FFT/TWF Callable already in the
                            // list runs again together with the new ones and the failed trend
                            // Callables.
                            executeTasks(peripheral,failedTrendsExecutionCallables, failedTimelineExecutionCallables, ffttwfCallables, allExistingTrends);
                            return;
                        }
                        else {
                            // All FFTs of the timeline are available locally.
                            notifyFFTsUIDelegate(deviceName, accountID);
                        }
                    }
                    else {
                        // The timeline is empty.
                        notifyFFTsUIDelegate(deviceName, accountID);
                    }
                }
                else {
                    failedTimelineExecutionCallables.add(timelineCallable);
                    if (!shouldTryAgain) {
                        numberOfRetries = ++numberOfRetries;
                        peripheralsRetries.put(deviceName, numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                failedTimelineExecutionCallables.add(timelineCallable);
                if (!shouldTryAgain) {
                    numberOfRetries = ++numberOfRetries;
                    peripheralsRetries.put(deviceName, numberOfRetries);
                    shouldTryAgain = true;
                }
            }
        }
        // FFT/TWF futures are read in the same order as the Callables list.
        if (numberOfFFTTWFCallables > 0) {
            FFTTWFResponse ffttwfResponse;
            for (int j = 0; j < numberOfFFTTWFCallables; j++) {
                ffttwfCallable =  (FFTTWFCallable) ffttwfCallables.get(j);
                try {
                    // Records are saved while the response is parsed and then cleared, so the
                    // response returned here has null records. The completion check below is
                    // therefore reached through the branch without a save.
                    ffttwfResponse = allFFTFutures.get(j).get();
                    isNetworkError = ffttwfCallable.getNetworkError();
                    if (isNetworkError) {
                        failedFFTTWFExecutionCallables.add(ffttwfCallable);
                        if (shouldTryAgain) continue;
                        numberOfRetries = ++numberOfRetries;
                        peripheralsRetries.put(deviceName, numberOfRetries);
                        shouldTryAgain = true;
                    }
                    else {
                        if (ffttwfResponse != null) {
                            iAlertFFTRecord fftRecord = ffttwfResponse.getFftRecord();
                            iAlertTWFRecord twfRecord = ffttwfResponse.getTwfRecord();
                            if (fftRecord != null && twfRecord != null) {
                                // Save the ffttwf data to local database.
                                saveFFTTWFRecordsFromAWS(peripheral, ffttwfResponse, ffttwfCallable.getDeviceName(), accountID);
                                // Same rule as the trends loop: report only at the last index, and
                                // only if no earlier FFT/TWF request failed in this pass.
                                if (j == numberOfFFTTWFCallables - 1 && failedFFTTWFExecutionCallables.isEmpty()) {
                                    notifyFFTsUIDelegate(ffttwfCallable.getDeviceName(), accountID);
                                }
                            }
                            else {
                                if (j == numberOfFFTTWFCallables - 1 && failedFFTTWFExecutionCallables.isEmpty()) {
                                    notifyFFTsUIDelegate(ffttwfCallable.getDeviceName(), accountID);
                                }
                            }
                        }
                        else {
                            failedFFTTWFExecutionCallables.add(ffttwfCallable);
                            if (shouldTryAgain) continue;
                            numberOfRetries = ++numberOfRetries;
                            peripheralsRetries.put(deviceName, numberOfRetries);
                            shouldTryAgain = true;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    failedFFTTWFExecutionCallables.add(ffttwfCallable);
                    if (shouldTryAgain) continue;
                    numberOfRetries = ++numberOfRetries;
                    peripheralsRetries.put(deviceName, numberOfRetries);
                    shouldTryAgain = true;
                }
            }
        }
        // Recurses with only the failed lists. The guard at the top ends the recursion once
        // retries reach three.
        if (!failedTrendsExecutionCallables.isEmpty() || !failedTimelineExecutionCallables.isEmpty() || !failedFFTTWFExecutionCallables.isEmpty()) {
            numberOfRetries = peripheralsRetries.get(deviceName);
            if (numberOfRetries == null) return;
            if (numberOfRetries.intValue() < 3) {
                sleep(numberOfRetries);
            }
            // The sleep is skipped at three retries because the recursive call returns
            // immediately.
            executeTasks(peripheral,failedTrendsExecutionCallables, failedTimelineExecutionCallables, failedFFTTWFExecutionCallables, allExistingTrends);
        }
    }

    /**
     * Same pass-and-retry scheme as executeTasks, applied to diagnostics and baseline FFTs. It
     * shares the retry counter with the trends phase, so if that phase used all three retries,
     * nothing is requested here.
     */
    private void executeAdditionalTasks(ITTPeripheral peripheral, List<Callable<Object>> diagnosticsCallables, List<Callable<Object>> baselineCallables) {
        String sensorID = peripheral.getSensorID();
        String deviceName = peripheral.getItemTitle();
        // 31,536,000 seconds, or 365 days, back from now; the default lower bound handed to
        // getLatestDiagnosticsDateForSensor.
        Date oneYearAgo = CalendarUtils.dateByAddingTimeInterval(new Date(), -DatePeriod.secondsInYear);
        Integer numberOfRetries = peripheralsRetries.get(deviceName);
        if (numberOfRetries == null) return;
        if (numberOfRetries.intValue() >= 3) {
            return;
        }
        DiagnosticsCallable diagnosticsCallable;
        // Execute all the execution requests and store the response for each (Future object).
        List<Future<Object>> allDiagnosticsFutures = null;
        List<Future<Object>> allBaselineFutures = null;
        int numberOfDiagnosticsCallables = diagnosticsCallables.size();
        int numberOfBaselineCallables = baselineCallables.size();
        try {
            if (numberOfDiagnosticsCallables > 0) {
                // Diagnostics and baseline Callables page through their results inside call, so
                // one future covers all pages.
                allDiagnosticsFutures = executor.invokeAll(diagnosticsCallables);
            }
            if (numberOfBaselineCallables > 0) {
                // Now we invoke all the tasks for the baseline FFTs execution by an asynchronous executor.
                allBaselineFutures = executor.invokeAll(baselineCallables);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            numberOfRetries = ++numberOfRetries;
            peripheralsRetries.put(deviceName, numberOfRetries);
            if (numberOfRetries < 3) {
                sleep(numberOfRetries);
            }
            // Same recursion as in executeTasks: a failed invokeAll counts one retry and reruns
            // both lists.
            executeAdditionalTasks(peripheral,diagnosticsCallables, baselineCallables);
            return;
        }
        // We keep all the failed requests to try again later.
        List<Callable<Object>> failedDiagnosticsCallables = new ArrayList<>();
        List<Callable<Object>> failedBaselineCallables = new ArrayList<>();
        boolean isNetworkError;
        boolean shouldTryAgain = false;
        if (numberOfDiagnosticsCallables > 0) {
            // We are going to query the diagnostics data of the sensor from the AWS database.
            for (int i = 0; i < numberOfDiagnosticsCallables; i++) {
                diagnosticsCallable = (DiagnosticsCallable) diagnosticsCallables.get(i);
                try {
                    Object data = allDiagnosticsFutures.get(i).get();
                    isNetworkError = diagnosticsCallable.getNetworkError();
                    if (isNetworkError) {
                        // Before a retry the Callable gets a start date, so the retry asks only
                        // for diagnostics newer than what is stored. A non-null date also switches
                        // the request to the endpoint variant with minCreatedDatetime.
                        String latestDate = getLatestDiagnosticsDateForSensor(accountID, sensorID, deviceName, oneYearAgo);
                        diagnosticsCallable.setLatestDiagnosticsDate(latestDate);
                        failedDiagnosticsCallables.add(diagnosticsCallable);
                        if (shouldTryAgain) continue;
                        numberOfRetries = ++numberOfRetries;
                        peripheralsRetries.put(deviceName, numberOfRetries);
                        shouldTryAgain = true;
                    }
                    else {
                        // Null data without a network error comes from a server status of 500 or
                        // above, or from a null account ID. It is retried the same way.
                        if (data == null) {
                            String latestDate = getLatestDiagnosticsDateForSensor(accountID, sensorID, deviceName, oneYearAgo);
                            diagnosticsCallable.setLatestDiagnosticsDate(latestDate);
                            failedDiagnosticsCallables.add(diagnosticsCallable);
                            if (shouldTryAgain) continue;
                            numberOfRetries = ++numberOfRetries;
                            peripheralsRetries.put(deviceName, numberOfRetries);
                            shouldTryAgain = true;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String latestDate = getLatestDiagnosticsDateForSensor(accountID, sensorID, deviceName, oneYearAgo);
                    diagnosticsCallable.setLatestDiagnosticsDate(latestDate);
                    failedDiagnosticsCallables.add(diagnosticsCallable);
                    if (shouldTryAgain) continue;
                    numberOfRetries = ++numberOfRetries;
                    peripheralsRetries.put(deviceName, numberOfRetries);
                    shouldTryAgain = true;
                }
            }
        }
        if (numberOfBaselineCallables > 0) {
            BaselineFFTsCallable baselineCallable;
            // Only one baseline Callable is read per pass. A retry needs no start date and
            // requests every page again from page 0.
            baselineCallable = (BaselineFFTsCallable) baselineCallables.get(0);
            try {
                Object data = allBaselineFutures.get(0).get();
                isNetworkError = baselineCallable.getNetworkError();
                if (isNetworkError) {
                    failedBaselineCallables.add(baselineCallable);
                    if (!shouldTryAgain) {
                        numberOfRetries = ++numberOfRetries;
                        peripheralsRetries.put(deviceName, numberOfRetries);
                    }
                }
                else {
                    if (data == null) {
                        failedBaselineCallables.add(baselineCallable);
                        if (!shouldTryAgain) {
                            numberOfRetries = ++numberOfRetries;
                            peripheralsRetries.put(deviceName, numberOfRetries);
                            shouldTryAgain = true;
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                failedBaselineCallables.add(baselineCallable);
                if (!shouldTryAgain) {
                    numberOfRetries = ++numberOfRetries;
                    peripheralsRetries.put(deviceName, numberOfRetries);
                    shouldTryAgain = true;
                }
            }
        }
        // Recurses with only the failed lists; the guard at the top ends the recursion at three
        // retries.
        if (!failedDiagnosticsCallables.isEmpty() || !failedBaselineCallables.isEmpty()) {
            numberOfRetries = peripheralsRetries.get(deviceName);
            if (numberOfRetries == null) return;
            if (numberOfRetries.intValue() < 3) {
                sleep(numberOfRetries);
            }
            executeAdditionalTasks(peripheral,failedDiagnosticsCallables, failedBaselineCallables);
        }
    }

    /**
     * Back-off by retry count: 0 gives 10 s, 1 gives 30 s, 2 or more gives 60 s. It blocks the
     * calling thread, which on the batch path is the sync thread itself.
     */
    private void sleep(int numberOfRetries) {
        long sleepingTime;
        if (numberOfRetries < 1) {
            sleepingTime = 10 * 1000;
        }
        else if (numberOfRetries < 2) {
            sleepingTime = 30 * 1000;
        }
        else {
            sleepingTime = 60 * 1000;
        }
        // An interrupt ends the sleep early and is only logged, so the retry goes ahead at once.
        try {
            Thread.sleep(sleepingTime);
        }
        catch (InterruptedException exception) {
            exception.printStackTrace();
        }
    }

    // Returns the timeline entries whose FFT/TWF records are not stored locally.
    private List<FFTTWFTimeline> obtainNotAvailableFfttwfTimelines(ITTPeripheral peripheral, List<FFTTWFTimeline> ffttwfTimelineList, String deviceName) {
        // Returns a new list and leaves the input list unchanged.
        List<FFTTWFTimeline> ffttwfTimelineListMissing = new ArrayList<>();
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            FFTTWFTimeline ffttwfTimeline;
            // Each map is keyed by record timestamp. An entry counts as present only when its key
            // exists with a non-null value.
            HashMap<Long, String> allShortFFTTWFTimestamps = db.getAllShortFFTTimeStamps(deviceName);
            HashMap<Long, String> allLongFFTTWFTimestamps = db.getAllLongFFTTimeStamps(deviceName);
            HashMap<Long, String> allAlarmFFTTWFTimestamps = db.getAllValidAlarmFFTTimeStamps(deviceName);
            long ffttwfTimestamp;
            Iterator<FFTTWFTimeline> ffttwfTimelineIterator = ffttwfTimelineList.iterator();
            while (ffttwfTimelineIterator.hasNext()) {
                ffttwfTimeline = ffttwfTimelineIterator.next();
                // An entry is missing if the map for its own type lacks it: type 1 is checked
                // against short FFTs, type 2 against long FFTs, type 3 against valid alarm FFTs.
                // Entries of any other type are never reported.
                ffttwfTimestamp = ffttwfTimeline.getRecord_ts();
                // The ffttwf record is not available in the local database.
                if ((ffttwfTimeline.isShortFFTTWF() && (!allShortFFTTWFTimestamps.containsKey(ffttwfTimestamp) || allShortFFTTWFTimestamps.get(ffttwfTimestamp) == null)) ||
                        (ffttwfTimeline.isLongFFTTWF() && (!allLongFFTTWFTimestamps.containsKey(ffttwfTimestamp) || allLongFFTTWFTimestamps.get(ffttwfTimestamp) == null)) ||
                        (ffttwfTimeline.isAlarmFFTTWF() && (!allAlarmFFTTWFTimestamps.containsKey(ffttwfTimestamp) || allAlarmFFTTWFTimestamps.get(ffttwfTimestamp) == null))) {
                    ffttwfTimelineListMissing.add(ffttwfTimeline);
                }
            }
        }
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            FFTTWFTimeline ffttwfTimeline;
            long ffttwfTimestamp;
            Iterator<FFTTWFTimeline> ffttwfTimelineIterator = ffttwfTimelineList.iterator();
            while (ffttwfTimelineIterator.hasNext()) {
                ffttwfTimeline = ffttwfTimelineIterator.next();
                // For iAlert3 and iAlert3OHS only types 1 and 3 are checked, against the asset-ID
                // lookup with the alarm flag false or true. Type 2 entries are never reported
                // missing for these sensors.
                ffttwfTimestamp = ffttwfTimeline.getRecord_ts();
                // The ffttwf record is not available in the local database.
                if ((ffttwfTimeline.isShortFFTTWF() && ObjectBox.getFFTAssetIDForSyncing(deviceName, false, ffttwfTimestamp) == null) ||
                        (ffttwfTimeline.isAlarmFFTTWF() && ObjectBox.getFFTAssetIDForSyncing(deviceName, true, ffttwfTimestamp) == null)) {
                    ffttwfTimelineListMissing.add(ffttwfTimeline);
                }
            }
        }
        return  ffttwfTimelineListMissing;
    }

    /**
     * iAlert2 records go to DBHelper and iAlert3 records to ObjectBox. Other types, including
     * iAlert3OHS, are not saved by this method.
     */
    private void saveTrendRecordsFromAWS(ITTPeripheral peripheral, List<iAlertTrendRecord> records, String deviceName, String accountID) {
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            db.insertTrendRecordsFromAWS(records, deviceName, accountID);
        }
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            ObjectBox.saveiAlert3TrendRecordsFromAWS(peripheral.getSensorType(), records, deviceName, accountID);
        }
    }

    /**
     * Reads the newest AWS trend date from the store that matches the sensor type, or keeps 0 for
     * other types. It then updates the peripheral and the scan list on the main thread.
     */
    private void updateSyncedPeripheral(ITTPeripheral peripheral, String deviceName) {
        long lastTrendDate = 0;
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            lastTrendDate = db.getLastTrendDateFromAWS(deviceName, accountID);
        }
        // The copies exist because the anonymous Runnable may capture only effectively final
        // locals.
        long finalLastTrendDate = lastTrendDate;
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            finalLastTrendDate = ObjectBox.getLastTrendDateFromAWS(peripheral.getSensorType(), deviceName, accountID);
        }
        long finalLastTrendDate2 = finalLastTrendDate;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // accountID is the field, read when the Runnable runs on the main thread rather
                // than when it was posted.
                peripheral.setAwsDate(accountID, finalLastTrendDate2);
                // Notify the adapter to update the icon representing that this peripheral is synced, and its date.
                ScanScreenHelper.peripheralDataDidUpdateInAwsSync(deviceName);
            }
        });
    }

    /**
     * Writes one downloaded FFT/TWF pair while holding the shared save lock.
     */
    private void saveFFTTWFRecordsFromAWS(ITTPeripheral peripheral, FFTTWFResponse ffttwfResponse, String deviceName, String accountID) {
        synchronized (objSaveFFTTWF) {
            if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                // For iAlert2 the FFT is built as FFTRecord, or its subtype FFTRecordV3, by
                // generateFFTTWFResponseFromResponse, which is what this cast relies on.
                FFTRecord shortFFTTWFRecord = (FFTRecord) ffttwfResponse.getFftRecord();
                TWFRecord shortFFTTWFRecordTWF = (TWFRecord) ffttwfResponse.getTwfRecord();
                // The FFT goes into the table for its type (1 short, 2 long, 3 alarm); the TWF is
                // inserted in every case.
                if (ffttwfResponse.isShortFFTTWF()) {
                    db.insertShortFFTFromAWS(shortFFTTWFRecord, deviceName, accountID);
                }
                if (ffttwfResponse.isLongFFTTWF()) {
                    db.insertLongFFTFromAWS(shortFFTTWFRecord, deviceName, accountID);
                }
                if (ffttwfResponse.isAlarmFFTTWF()) {
                    db.insertAlarmFFTFromAWS(shortFFTTWFRecord, deviceName, accountID);
                }
                db.insertTWFFromAWS(shortFFTTWFRecordTWF, deviceName, accountID);
            }
            if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                // For iAlert3 one record object fills both slots, so only getFftRecord is read.
                iAlert3FFTTWFRecord iAlert3FFTTWFRecord = (iAlert3FFTTWFRecord) ffttwfResponse.getFftRecord();
                boolean isAlarm = ffttwfResponse.isAlarmFFTTWF();
                // The UI record is derived before the save, but it is stored only for records
                // whose ordering is 1.
                iAlert3UIFFTTWFRecord uiifftRecord = iAlert3UIFFTTWFRecord.generateUIFFTTWFRecord(iAlert3FFTTWFRecord);
                // Save corresponding main FFT Record
                ObjectBox.saveiAlert3FFTRecordFromAWS(iAlert3FFTTWFRecord, isAlarm, accountID);
                // Save corresponding UI FFT Record
                if (iAlert3FFTTWFRecord.getOrdering() == 1) {
                    ObjectBox.saveiAlert3UIFFTRecordFromAWS(uiifftRecord, isAlarm, accountID);
                }
            }
        }
    }

    /**
     * Posts to the main thread. The delegate is looked up when the Runnable runs, so clearing the
     * delegate after posting prevents the call.
     */
    private void notifyTrendsDelegates(List<TrendRecord> records, String sensorName, String accountID, boolean isFinal) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (trendsSyncDelegate != null) {
                    trendsSyncDelegate.syncManagerDidUpdateTrendsSyncStatusForPeripheral(records, sensorName, accountID, isFinal);
                }
            }
        });
    }

    private void notifyTrendsUIDelegate(String sensorName, String accountID, boolean retrievedNewData) {
        // The name is recorded before the post, so hasSensorTrendsSyncedSuccessfully already
        // reports true before the delegate has been called.
        synchronized (trendsCompletedLock) {
            trendsCompletedSensors.add(sensorName);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (trendsUILabelSyncDelegate != null) {
                    trendsUILabelSyncDelegate.syncManagerDidCompleteTrendsSyncStatusForPeripheral(sensorName, accountID, retrievedNewData);
                }
            }
        });
    }

    /**
     * False before the first sync and after a reset, until the sensor completes again.
     */
    public boolean hasSensorTrendsSyncedSuccessfully(String sensorName) {
        synchronized (trendsCompletedLock) {
            return trendsCompletedSensors != null && trendsCompletedSensors.contains(sensorName);
        }
    }

    /**
     * Same posting pattern as notifyTrendsDelegates.
     */
    private void notifyFFTsDelegates(String sensorName, String accountID, int totalFFTsForAWSSyncing) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fftsSyncDelegate != null) {
                    fftsSyncDelegate.syncManagerDidUpdateFFTsSyncStatusForPeripheral(sensorName, accountID, totalFFTsForAWSSyncing);
                }
            }
        });
    }

    /**
     * Like notifyTrendsUIDelegate: it records completion first, then posts the callback.
     */
    private void notifyFFTsUIDelegate(String sensorName, String accountID) {
        synchronized (fftsCompletedLock) {
            fftsCompletedSensors.add(sensorName);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (fftsUILabelSyncDelegate != null) {
                    fftsUILabelSyncDelegate.syncManagerDidCompleteFFTsSyncStatusForPeripheral(sensorName, accountID);
                }
            }
        });
    }

    public boolean hasSensorFFTsSyncedSuccessfully(String sensorName) {
        synchronized (fftsCompletedLock) {
            return fftsCompletedSensors != null && fftsCompletedSensors.contains(sensorName);
        }
    }

    // ===

    public void resetSyncStatusUpdateDelegates() {
        // Callbacks already posted check for null when they run, so they are dropped as well.
        trendsSyncDelegate = null;
        fftsSyncDelegate = null;
        trendsUILabelSyncDelegate = null;
        fftsUILabelSyncDelegate = null;
    }

    /**
     * The delegates belong to the instance and are read on the main thread when each notification
     * runs.
     */
    public void setTrendsSyncDelegate(ITTPeripheralTrendsSyncStatusUpdateDelegate trendsSyncDelegate) {
        this.trendsSyncDelegate = trendsSyncDelegate;
    }

    public void setTrendsUILabelSyncDelegate(ITTPeripheralTrendsUILabelSyncStatusUpdateDelegate trendsUILabelSyncDelegate) {
        this.trendsUILabelSyncDelegate = trendsUILabelSyncDelegate;
    }

    public void setFftsSyncDelegate(ITTPeripheralFFTsSyncStatusUpdateDelegate fftsSyncDelegate) {
        this.fftsSyncDelegate = fftsSyncDelegate;
    }

    public void setFftsUILabelSyncDelegate(ITTPeripheralFFTsUILabelSyncStatusUpdateDelegate fftsUILabelSyncDelegate) {
        this.fftsUILabelSyncDelegate = fftsUILabelSyncDelegate;
    }

    /**
     * Tears down and rebuilds in this order: the batch pool and network first, then the
     * bookkeeping and per-peripheral syncs, then the setup thread. The regenerated pool posts a
     * new three-hour reset.
     */
    public void accountChanged() {
        closeThreadPoolForPeripherals();
        generateThreadPoolForPeripherals();
        resetPropertiesForAwsSync();
        // Pending setup Runnables are removed before the old thread quits, and a fresh setup
        // thread replaces it.
        if (syncPeripheralThread != null) {
            syncPeripheralHandler.removeCallbacksAndMessages(null);
            syncPeripheralThread.quit();
        }
        generateSyncThreadForPeripheral();
    }

    /**
     * shutdownNow interrupts running workers. Removing callbacks also drops the pending three-hour
     * reset. quit stops the sync thread once its current message finishes, and cancelAll aborts
     * in-flight HTTP calls.
     */
    private static void closeThreadPoolForPeripherals() {
        executor.shutdownNow();
        syncHandler.removeCallbacksAndMessages(null);
        syncThread.quit();
        dispatcher.cancelAll();
    }

    /**
     * Sets the three sets to null and then recreates them empty through initializeLists, so every
     * sensor can be checked and synced again.
     */
    private void resetPropertiesForAwsSync() {
        synchronized (checkedSensorsLock) {
            checkedSensors = null;
            synchronized (syncPeripheralsLock) {
                if (syncPeripherals != null && !syncPeripherals.isEmpty()) {
                    for (String deviceName : syncPeripherals.keySet()) {
                        AwsSyncForPeripheral syncForPeripheral = syncPeripherals.get(deviceName);
                        // Setting retries to three makes that sync's loops stop at their next
                        // check. Closing with false leaves the map entry in place, so the map is
                        // not changed while its key set is being iterated; the clear below then
                        // removes all entries at once.
                        syncForPeripheral.setRetries(3);
                        syncForPeripheral.closeThreadPoolForPeripheral(false);
                    }
                    syncPeripherals.clear();
                }
            }
        }
        synchronized (trendsCompletedLock) {
            trendsCompletedSensors = null;
        }
        synchronized (fftsCompletedLock) {
            fftsCompletedSensors = null;
        }
        initializeLists();
    }

    /**
     * Does nothing if the name is not in checkedSensors; in that case the completed sets are left
     * untouched as well.
     */
    public void peripheralDeleted(String deviceName) {
        // We must take this sensor out of all the queues (trends & ffts).
        synchronized (checkedSensorsLock) {
            if (checkedSensors == null || !checkedSensors.contains(deviceName)) return;
            checkedSensors.remove(deviceName);
            synchronized (syncPeripheralsLock) {
                if (syncPeripherals != null) {
                    AwsSyncForPeripheral peripheralSyncProcess = syncPeripherals.get(deviceName);
                    if (peripheralSyncProcess != null) {
                        // Stops the sensor's retries and its pool, and removes it from
                        // syncPeripherals.
                        peripheralSyncProcess.setRetries(3);
                        peripheralSyncProcess.closeThreadPoolForPeripheral(true);
                    }
                }
            }
        }
        // Removing the name lets a sensor with the same name be reported afresh.
        synchronized (trendsCompletedLock) {
            if (trendsCompletedSensors != null) {
                trendsCompletedSensors.remove(deviceName);
            }
        }
        synchronized (fftsCompletedLock) {
            if (fftsCompletedSensors != null) {
                fftsCompletedSensors.remove(deviceName);
            }
        }
    }

    /**
     * True only when there is an active network in the CONNECTED state; connecting and every other
     * state count as unreachable. It uses App.context.
     */
    public static boolean isNetworkReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        else if (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The setup thread is created on first use. Each call creates a new AwsSyncForPeripheral,
     * which is registered only if its checks pass.
     */
    public void startAwsSyncForPeripheral(ITTPeripheral peripheral) {
        if (syncPeripheralThread == null) {
            generateSyncThreadForPeripheral();
        }
        syncPeripheralHandler.post(new Runnable() {
            @Override
            public void run() {
                // The sync object is keyed by item title, the same key that checkedSensors and
                // syncPeripherals use.
                AwsSyncForPeripheral syncForPeripheral = new AwsSyncForPeripheral(peripheral.getItemTitle());
                syncForPeripheral.checkConditionsForSyncing(peripheral);
            }
        });
    }

    private void generateSyncThreadForPeripheral() {
        syncPeripheralThread = new HandlerThread("AwsSyncPeripheralThread", Process.THREAD_PRIORITY_BACKGROUND);
        syncPeripheralThread.start();
        Looper looper = syncPeripheralThread.getLooper();
        syncPeripheralHandler = new Handler(looper);
    }

    // === Sync of a single peripheral

    private class AwsSyncForPeripheral {

        /**
         * A per-sensor copy of the batch infrastructure, so a single sensor's requests do not
         * share adapters, pool or HTTP client with other syncs. It stays in syncPeripherals from
         * its checks until closeThreadPoolForPeripheral(true) runs.
         */
        private Dispatcher dispatcherForActivePeripheral;
        private ThreadPoolExecutor executorForActivePeripheral;
        private GetFFTTWFAdapter getFFTTWFAdapterForActivePeripheral;
        private GetSensorBaselineFFTsAdapter getSensorBaselineFFTsAdapterForActivePeripheral;
        private GetSensorDiagnosticsAdapter getSensorDiagnosticsAdapterForActivePeripheral;
        private GetSensorTrendsAdapter getSensorTrendsAdapterForActivePeripheral;
        private Retrofit retrofitForActivePeripheral;
        private Handler syncHandlerForActivePeripheral;
        private HandlerThread syncThreadForActivePeripheral;
        /**
         * Guards retries, which resetPropertiesForAwsSync and peripheralDeleted set from other
         * threads.
         */
        private final Object retriesLock = new Object();
        private boolean started = false;
        /**
         * Set to true by closeThreadPoolForPeripheral.
         */
        private boolean completed = false;
        private String deviceName;
        /**
         * Retry counter for this sensor; at three or more, its loops stop.
         */
        private int retries;

        private AwsSyncForPeripheral(String deviceName) {
            this.deviceName = deviceName;
            retries = 0;
        }

        public String getDeviceName() {
            return deviceName;
        }

        private int getRetries() {
            synchronized (retriesLock) {
                return retries;
            }
        }

        private void setRetries(int retries) {
            synchronized (retriesLock) {
                this.retries = retries;
            }
        }

        public boolean isStarted() {
            return started;
        }

        private void setStarted(boolean started) {
            this.started = started;
        }

        public boolean isCompleted() {
            return completed;
        }

        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        /**
         * Same setup as generateThreadPoolForPeripherals, without the three-hour reset. The thread
         * name includes the item title.
         */
        private void generateThreadPoolsForActivePeripheral(String itemTitle) {
            executorForActivePeripheral = new ThreadPoolExecutor(4, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

            syncThreadForActivePeripheral = new HandlerThread("AwsSyncThreadForActivePeripheral" + itemTitle, Process.THREAD_PRIORITY_BACKGROUND);
            syncThreadForActivePeripheral.start();
            Looper looper = syncThreadForActivePeripheral.getLooper();
            syncHandlerForActivePeripheral = new Handler(looper);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            dispatcherForActivePeripheral = client.dispatcher();
            dispatcherForActivePeripheral.setMaxRequests(4);
            dispatcherForActivePeripheral.setMaxRequestsPerHost(4);
            GsonBuilder getSensorTrendsBuilder = new GsonBuilder();
            Type getSensorTrendsDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
            getSensorTrendsAdapterForActivePeripheral = new GetSensorTrendsAdapter();
            getSensorTrendsBuilder.registerTypeAdapter(getSensorTrendsDocumentType, getSensorTrendsAdapterForActivePeripheral);
            Gson getSensorTrendsGson = getSensorTrendsBuilder.create();
            GsonBuilder getFFTTWFBuilder = new GsonBuilder();
            Type getFFTTWFDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
            getFFTTWFAdapterForActivePeripheral = new GetFFTTWFAdapter();
            getFFTTWFBuilder.registerTypeAdapter(getFFTTWFDocumentType, getFFTTWFAdapterForActivePeripheral);
            Gson getFFTTWFGson = getFFTTWFBuilder.create();
            GsonBuilder getSensorDiagnosticsBuilder = new GsonBuilder();
            Type getSensorDiagnosticsDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
            getSensorDiagnosticsAdapterForActivePeripheral = new GetSensorDiagnosticsAdapter();
            getSensorDiagnosticsBuilder.registerTypeAdapter(getSensorDiagnosticsDocumentType, getSensorDiagnosticsAdapterForActivePeripheral);
            Gson getSensorDiagnosticsGson = getSensorDiagnosticsBuilder.create();
            GsonBuilder getSensorBaselineFFTsBuilder = new GsonBuilder();
            Type getSensorBaselineFFTsDocumentType = new TypeToken<HashMap<String,Object>>() {}.getType();
            getSensorBaselineFFTsAdapterForActivePeripheral = new GetSensorBaselineFFTsAdapter();
            getSensorBaselineFFTsBuilder.registerTypeAdapter(getSensorBaselineFFTsDocumentType, getSensorBaselineFFTsAdapterForActivePeripheral);
            Gson getSensorBaselineFFTsGson = getSensorBaselineFFTsBuilder.create();
            HashMap customConverters = new HashMap<>();
            customConverters.put(Trends.class, GsonConverterFactory.create(getSensorTrendsGson));
            customConverters.put(Timeline.class, GsonConverterFactory.create());
            customConverters.put(FFT.class, GsonConverterFactory.create(getFFTTWFGson));
            customConverters.put(Diagnostics.class, GsonConverterFactory.create(getSensorDiagnosticsGson));
            customConverters.put(BaselineFFTs.class, GsonConverterFactory.create(getSensorBaselineFFTsGson));
            retrofitForActivePeripheral = new Retrofit.Builder()
                    .baseUrl(apiBaseUrl)
                    .client(client)
                    .addConverterFactory(new AnnotatedConverter(customConverters))
                    .build();
        }

        /**
         * Does nothing unless this sensor is registered. Only a registered sync is marked
         * completed and has its pool, thread and HTTP calls shut down. With false, the map entry
         * stays for the caller to clear.
         */
        private void closeThreadPoolForPeripheral(boolean removeFromSyncPeripherals) {
            synchronized (syncPeripheralsLock) {
                if (syncPeripherals.get(deviceName) == null) {
                    return;
                }
                if (removeFromSyncPeripherals) {
                    syncPeripherals.remove(deviceName);
                }
            }
            // quit lets the current message finish. When this runs on the sensor's own thread, the
            // posted Runnable still completes and sets HasSynced.
            setCompleted(true);
            executorForActivePeripheral.shutdownNow();
            syncHandlerForActivePeripheral.removeCallbacksAndMessages(null);
            syncThreadForActivePeripheral.quit();
            dispatcherForActivePeripheral.cancelAll();
        }

        /**
         * Runs on the setup thread. Only the checks and the registration happen here.
         */
        private void checkConditionsForSyncing(ITTPeripheral peripheral) {
            accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            String itemTitle = peripheral.getItemTitle();
            // Uses canSensorBeSynced, while the batch path uses isSensorAllowedToBeSynced.
            if (KeyStoreController.getKeyStore().isAccountProfessional() && peripheral.canSensorBeSynced()) {
                synchronized (checkedSensorsLock) {
                    initializeLists();
                    // A name already in checkedSensors returns at once, whether a batch or another
                    // single sync added it. The name stays there after this sync completes, so
                    // later calls return early until a reset or peripheralDeleted removes it.
                    if (checkedSensors.contains(itemTitle)) {
                        return;
                    }
                    checkedSensors.add(itemTitle);
                    peripheral.setSyncStatus(ITTPeripheral.AwsSyncStatus.IsSyncing);
                    // Registration and pool creation happen together under syncPeripheralsLock, so
                    // a close that finds the entry always finds a pool as well.
                    synchronized (syncPeripheralsLock) {
                        syncPeripherals.put(itemTitle, this);
                        generateThreadPoolsForActivePeripheral(itemTitle);
                    }
                }
                // Everything from here runs on the sensor's own thread. That thread blocks through
                // requests and retry sleeps without holding up the setup thread.
                syncHandlerForActivePeripheral.post(new Runnable() {
                    @Override
                    public void run() {
                        initiateAwsSyncProcessForPeripheral(peripheral);
                        peripheral.setSyncStatus(ITTPeripheral.AwsSyncStatus.HasSynced);
                    }
                });
            }
        }

        /**
         * Same sequence as one iteration of initiateAwsSyncProcess, but it uses this sensor's
         * adapters, Retrofit and retry counter. The final close happens inside
         * executeAdditionalTasksForPeripheral.
         */
        private void initiateAwsSyncProcessForPeripheral(ITTPeripheral peripheral) {
            ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
            String itemTitle = peripheral.getItemTitle();
            LEPacket packet = peripheral.getPacket();
            String sensorID = peripheral.getSensorID();
            List<Callable<List<iAlertTrendRecord>>> trendsCallables = new ArrayList<>();
            List<Callable<List<FFTTWFTimeline>>> timelineCallables = new ArrayList<>();
            List<Callable<FFTTWFResponse>> ffttwfCallables = new ArrayList<>();
            List<Callable<Object>> diagnosticsCallables = new ArrayList<>();
            List<Callable<Object>> baselineCallables = new ArrayList<>();
            getSensorTrendsAdapterForActivePeripheral.setPeripheral(peripheral);
            getFFTTWFAdapterForActivePeripheral.setPeripheral(peripheral);
            getSensorDiagnosticsAdapterForActivePeripheral.setPeripheral(peripheral);
            getSensorBaselineFFTsAdapterForActivePeripheral.setPeripheral(peripheral);

            List<iAlertTrendRecord> allExistingTrends = null;
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                allExistingTrends = new ArrayList<iAlertTrendRecord>(db.getAllTrends(itemTitle, packet));
            }
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                    sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                allExistingTrends = new ArrayList<iAlertTrendRecord>(ObjectBox.getiAlert3TrendRecords(sensorType, itemTitle));
            }
            // Uses the same synchronized gap calculation as the batch path.
            ArrayList<DatePeriod> missingDatePeriods = datePeriodsThatTrendsAreMissingForSensor(allExistingTrends);
            int numberOfMissingDatePeriods = missingDatePeriods.size();
            if (numberOfMissingDatePeriods != 0) {
                TrendsCallable trendsCallable;
                for (int j = 0; j < numberOfMissingDatePeriods; j++) {
                    DatePeriod missingDatePeriod = missingDatePeriods.get(j);
                    trendsCallable = new TrendsCallable(peripheral, missingDatePeriod);
                    trendsCallable.setRetrofit(retrofitForActivePeripheral);
                    trendsCallable.setDeviceName(itemTitle);
                    trendsCallable.setSensorID(sensorID);
                    trendsCallables.add(trendsCallable);
                }
            }

            Date timelineStartDate = new Date();
            Date timelineEndDate = CalendarUtils.dateByAddingTimeInterval(timelineStartDate, -90 * DatePeriod.secondsInDay);
            DatePeriod datePeriod = new DatePeriod(timelineEndDate, timelineStartDate);
            FFTTWFTimelineCallable timelineCallable = new FFTTWFTimelineCallable(sensorType, datePeriod);
            timelineCallable.setRetrofit(retrofitForActivePeripheral);
            timelineCallable.setDeviceName(itemTitle);
            timelineCallable.setSensorID(sensorID);
            timelineCallables.add(timelineCallable);

            if (trendsCallables.isEmpty()) {
                notifyTrendsUIDelegate(itemTitle, accountID, false);
            }

            executeTasksForPeripheral(peripheral, trendsCallables, timelineCallables, ffttwfCallables, allExistingTrends);

            Date datePeriodStartDate = CalendarUtils.dateByAddingTimeInterval(timelineStartDate, -1 * DatePeriod.secondsInYear);

            DiagnosticsCallable diagnosticsCallable = new DiagnosticsCallable();
            diagnosticsCallable.setRetrofit(retrofitForActivePeripheral);
            diagnosticsCallable.setDeviceName(itemTitle);
            diagnosticsCallable.setSensorID(sensorID);
            diagnosticsCallables.add(diagnosticsCallable);

            BaselineFFTsCallable baselineFFTsCallable = new BaselineFFTsCallable();
            baselineFFTsCallable.setRetrofit(retrofitForActivePeripheral);
            baselineFFTsCallable.setSensorID(sensorID);
            baselineCallables.add(baselineFFTsCallable);

            executeAdditionalTasksForPeripheral(peripheral, diagnosticsCallables, baselineCallables);
        }

        /**
         * Mirror of executeTasks, with the counter held in this object. It is read through
         * getRetries on every entry, so a setRetries(3) from a reset or a delete ends the loop.
         */
        private void executeTasksForPeripheral(ITTPeripheral peripheral, List<Callable<List<iAlertTrendRecord>>> trendsCallables, List<Callable<List<FFTTWFTimeline>>> timelineCallables, List<Callable<FFTTWFResponse>> ffttwfCallables, List<iAlertTrendRecord> allExistingTrends) {
            String itemTitle = peripheral.getItemTitle();
            int numberOfRetries = getRetries();
            if (numberOfRetries >= 3) {
                allExistingTrends.clear();
                return;
            }
            int numberOfTrendsCallables = trendsCallables.size();
            int numberOfTimelineCallables = timelineCallables.size();
            int numberOfFFTTWFCallables = ffttwfCallables.size();
            List<Future<List<iAlertTrendRecord>>> allTrendsFutures = null;
            List<Future<List<FFTTWFTimeline>>> allTimelineFutures = null;
            List<Future<FFTTWFResponse>> allFFTFutures = null;
            TrendsCallable trendsCallable;
            FFTTWFTimelineCallable timelineCallable;
            FFTTWFCallable ffttwfCallable;
            try {
                if (numberOfTrendsCallables > 0) {
                    allTrendsFutures = executorForActivePeripheral.invokeAll(trendsCallables);
                }
                if (numberOfTimelineCallables > 0) {
                    allTimelineFutures = executorForActivePeripheral.invokeAll(timelineCallables);
                }
                if (numberOfFFTTWFCallables > 0) {
                    allFFTFutures = executorForActivePeripheral.invokeAll(ffttwfCallables);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
                numberOfRetries++;
                setRetries(numberOfRetries);
                if (numberOfRetries < 3) {
                    sleep(numberOfRetries);
                }
                executeTasksForPeripheral(peripheral, trendsCallables, timelineCallables, ffttwfCallables, allExistingTrends);
                return;
            }
            // We keep all the failed requests to try again later.
            List<Callable<List<iAlertTrendRecord>>> failedTrendsExecutionCallables = new ArrayList<>();
            List<Callable<List<FFTTWFTimeline>>> failedTimelineExecutionCallables = new ArrayList<>();
            List<Callable<FFTTWFResponse>> failedFFTTWFExecutionCallables = new ArrayList<>();
            List<iAlertTrendRecord> trendRecords;
            boolean isNetworkError;
            boolean shouldTryAgain = false;
            if (numberOfTrendsCallables > 0) {
                for (int i = 0; i < numberOfTrendsCallables; i++) {
                    trendsCallable = (TrendsCallable) trendsCallables.get(i);
                    try {
                        trendRecords = allTrendsFutures.get(i).get();
                        isNetworkError = trendsCallable.getNetworkError();
                        if (isNetworkError) {
                            failedTrendsExecutionCallables.add(trendsCallable);
                            if (shouldTryAgain) continue;
                            numberOfRetries++;
                            setRetries(numberOfRetries);
                            shouldTryAgain = true;
                        }
                        else {
                            if (trendRecords != null) {
                                if (trendsCallable.getRetrievedNewData() != null && trendsCallable.getRetrievedNewData()) {
                                    // deviceName here is this object's field, set from the item
                                    // title in the constructor.
                                    updateSyncedPeripheral(peripheral, deviceName);
                                    if (i == (numberOfTrendsCallables - 1) && failedTrendsExecutionCallables.isEmpty()) {
                                        notifyTrendsUIDelegate(trendsCallable.getDeviceName(), accountID, true);
                                    }
                                }
                                else {
                                    if (i == (numberOfTrendsCallables - 1) && failedTrendsExecutionCallables.isEmpty()) {
                                        notifyTrendsUIDelegate(trendsCallable.getDeviceName(), accountID, false);
                                    }
                                }
                            }
                            else {
                                failedTrendsExecutionCallables.add(trendsCallable);
                                if (shouldTryAgain) continue;
                                numberOfRetries++;
                                setRetries(numberOfRetries);
                                shouldTryAgain = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        failedTrendsExecutionCallables.add(trendsCallable);
                        if (shouldTryAgain) continue;
                        numberOfRetries++;
                        setRetries(numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
            }
            if (numberOfTimelineCallables > 0) {
                timelineCallable = (FFTTWFTimelineCallable) timelineCallables.get(0);
                try {
                    List<FFTTWFTimeline> ffttwfTimelineList = allTimelineFutures.get(0).get();
                    isNetworkError = timelineCallable.getNetworkError();
                    if (isNetworkError) {
                        failedTimelineExecutionCallables.add(timelineCallable);
                        if (!shouldTryAgain) {
                            numberOfRetries++;
                            setRetries(numberOfRetries);
                            shouldTryAgain = true;
                        }
                    }
                    else if (ffttwfTimelineList != null) {
                        if (!ffttwfTimelineList.isEmpty()) {
                            List<FFTTWFTimeline> ffttwfTimelineListMissing = obtainNotAvailableFfttwfTimelines(peripheral, ffttwfTimelineList, timelineCallable.getDeviceName());
                            if (ffttwfTimelineListMissing.size() > 0) {
                                String sensorID = peripheral.getSensorID();
                                for (FFTTWFTimeline ffttwfTimeline : ffttwfTimelineListMissing) {
                                    ffttwfCallable = new FFTTWFCallable(peripheral, ffttwfTimeline);
                                    ffttwfCallable.setRetrofit(retrofitForActivePeripheral);
                                    ffttwfCallable.setDeviceName(itemTitle);
                                    ffttwfCallable.setSensorID(sensorID);
                                    ffttwfCallables.add(ffttwfCallable);
                                }
                                // Reads the counter again, so a concurrent setRetries(3) also
                                // skips the sleep.
                                if (!failedTrendsExecutionCallables.isEmpty() && getRetries() < 3) {
                                    sleep(getRetries());
                                }
                                // As in executeTasks, the pass stops here. The FFT/TWF list with
                                // its new Callables runs in the next pass, together with the
                                // failed trend Callables.
                                executeTasksForPeripheral(peripheral, failedTrendsExecutionCallables, failedTimelineExecutionCallables, ffttwfCallables, allExistingTrends);
                                return;
                            }
                            else {
                                notifyFFTsUIDelegate(itemTitle, accountID);
                            }
                        }
                        else {
                            notifyFFTsUIDelegate(itemTitle, accountID);
                        }
                    }
                    else {
                        failedTimelineExecutionCallables.add(timelineCallable);
                        if (!shouldTryAgain) {
                            numberOfRetries++;
                            setRetries(numberOfRetries);
                            shouldTryAgain = true;
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    failedTimelineExecutionCallables.add(timelineCallable);
                    if (!shouldTryAgain) {
                        numberOfRetries++;
                        setRetries(numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
            }
            if (numberOfFFTTWFCallables > 0) {
                FFTTWFResponse ffttwfResponse;
                for (int j = 0; j < numberOfFFTTWFCallables; j++) {
                    ffttwfCallable = (FFTTWFCallable) ffttwfCallables.get(j);
                    try {
                        ffttwfResponse = allFFTFutures.get(j).get();
                        isNetworkError = ffttwfCallable.getNetworkError();
                        if (isNetworkError) {
                            failedFFTTWFExecutionCallables.add(ffttwfCallable);
                            if (shouldTryAgain) continue;
                            numberOfRetries++;
                            setRetries(numberOfRetries);
                            shouldTryAgain = true;
                        }
                        else {
                            if (ffttwfResponse != null) {
                                if (ffttwfResponse.getFftRecord() != null && ffttwfResponse.getTwfRecord() != null) {
                                    saveFFTTWFRecordsFromAWS(peripheral, ffttwfResponse, ffttwfCallable.getDeviceName(), accountID);
                                    if (j == numberOfFFTTWFCallables - 1 && failedFFTTWFExecutionCallables.isEmpty()) {
                                        notifyFFTsUIDelegate(ffttwfCallable.getDeviceName(), accountID);
                                    }
                                }
                                else {
                                    if (j == numberOfFFTTWFCallables - 1 && failedFFTTWFExecutionCallables.isEmpty()) {
                                        notifyFFTsUIDelegate(ffttwfCallable.getDeviceName(), accountID);
                                    }
                                }
                            }
                            else {
                                failedFFTTWFExecutionCallables.add(ffttwfCallable);
                                if (shouldTryAgain) continue;
                                numberOfRetries++;
                                setRetries(numberOfRetries);
                                shouldTryAgain = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        failedFFTTWFExecutionCallables.add(ffttwfCallable);
                        if (shouldTryAgain) continue;
                        numberOfRetries++;
                        setRetries(numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
            }
            // Unlike executeTasks, this returns explicitly when the pass had no failures.
            if (failedTrendsExecutionCallables.isEmpty() && failedTimelineExecutionCallables.isEmpty() && failedFFTTWFExecutionCallables.isEmpty()) {
                return;
            }
            if (getRetries() < 3) {
                sleep(getRetries());
            }
            executeTasksForPeripheral(peripheral, failedTrendsExecutionCallables, failedTimelineExecutionCallables, failedFFTTWFExecutionCallables, allExistingTrends);
        }

        /**
         * Mirror of executeAdditionalTasks. Both of its exits close this sensor's pool and drop it
         * from syncPeripherals, which ends a single-peripheral sync.
         */
        private void executeAdditionalTasksForPeripheral(ITTPeripheral peripheral, List<Callable<Object>> diagnosticsCallables, List<Callable<Object>> baselineCallables) {
            String sensorID = peripheral.getSensorID();
            String itemTitle = peripheral.getItemTitle();
            Date oneYearAgo = CalendarUtils.dateByAddingTimeInterval(new Date(), -DatePeriod.secondsInYear);
            int numberOfRetries = getRetries();
            // Exhausted retries here and complete success below end in the same close.
            if (numberOfRetries >= 3) {
                closeThreadPoolForPeripheral(true);
                return;
            }
            int numberOfDiagnosticsCallables = diagnosticsCallables.size();
            int numberOfBaselineCallables = baselineCallables.size();
            List<Future<Object>> allDiagnosticsFutures = null;
            List<Future<Object>> allBaselineFutures = null;
            try {
                if (numberOfDiagnosticsCallables > 0) {
                    allDiagnosticsFutures = executorForActivePeripheral.invokeAll(diagnosticsCallables);
                }
                if (numberOfBaselineCallables > 0) {
                    allBaselineFutures = executorForActivePeripheral.invokeAll(baselineCallables);
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
                numberOfRetries++;
                setRetries(numberOfRetries);
                if (numberOfRetries < 3) {
                    sleep(numberOfRetries);
                }
                executeAdditionalTasksForPeripheral(peripheral, diagnosticsCallables, baselineCallables);
                return;
            }
            List<Callable<Object>> failedDiagnosticsCallables = new ArrayList<>();
            List<Callable<Object>> failedBaselineCallables = new ArrayList<>();
            boolean isNetworkError;
            boolean shouldTryAgain = false;
            if (numberOfDiagnosticsCallables > 0) {
                DiagnosticsCallable diagnosticsCallable;
                for (int i = 0; i < numberOfDiagnosticsCallables; i++) {
                    diagnosticsCallable = (DiagnosticsCallable) diagnosticsCallables.get(i);
                    try {
                        Object data = allDiagnosticsFutures.get(i).get();
                        // Same start-date handling before a retry as in executeAdditionalTasks.
                        isNetworkError = diagnosticsCallable.getNetworkError();
                        if (isNetworkError) {
                            String latestDate = getLatestDiagnosticsDateForSensor(accountID, sensorID, itemTitle, oneYearAgo);
                            diagnosticsCallable.setLatestDiagnosticsDate(latestDate);
                            failedDiagnosticsCallables.add(diagnosticsCallable);
                            if (shouldTryAgain) continue;
                            numberOfRetries++;
                            setRetries(numberOfRetries);
                            shouldTryAgain = true;
                        }
                        else {
                            if (data == null) {
                                String latestDate = getLatestDiagnosticsDateForSensor(accountID, sensorID, itemTitle, oneYearAgo);
                                diagnosticsCallable.setLatestDiagnosticsDate(latestDate);
                                failedDiagnosticsCallables.add(diagnosticsCallable);
                                if (shouldTryAgain) continue;
                                numberOfRetries++;
                                setRetries(numberOfRetries);
                                shouldTryAgain = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        String latestDate = getLatestDiagnosticsDateForSensor(accountID, sensorID, itemTitle, oneYearAgo);
                        diagnosticsCallable.setLatestDiagnosticsDate(latestDate);
                        failedDiagnosticsCallables.add(diagnosticsCallable);
                        if (shouldTryAgain) continue;
                        numberOfRetries++;
                        setRetries(numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
            }
            if (numberOfBaselineCallables > 0) {
                BaselineFFTsCallable baselineCallable = (BaselineFFTsCallable) baselineCallables.get(0);
                try {
                    Object data = allBaselineFutures.get(0).get();
                    isNetworkError = baselineCallable.getNetworkError();
                    if (isNetworkError) {
                        failedBaselineCallables.add(baselineCallable);
                        if (!shouldTryAgain) {
                            numberOfRetries++;
                            setRetries(numberOfRetries);
                        }
                    }
                    else {
                        if (data == null) {
                            failedBaselineCallables.add(baselineCallable);
                            if (!shouldTryAgain) {
                                numberOfRetries++;
                                setRetries(numberOfRetries);
                                shouldTryAgain = true;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    failedBaselineCallables.add(baselineCallable);
                    if (!shouldTryAgain) {
                        numberOfRetries++;
                        setRetries(numberOfRetries);
                        shouldTryAgain = true;
                    }
                }
            }
            if (failedDiagnosticsCallables.isEmpty() && failedBaselineCallables.isEmpty()) {
                closeThreadPoolForPeripheral(true);
            }
            else {
                if (getRetries() < 3) {
                    sleep(getRetries());
                }
                executeAdditionalTasksForPeripheral(peripheral, failedDiagnosticsCallables, failedBaselineCallables);
            }
        }
    }

    // === Trends

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Trends {}

    /**
     * Trend endpoint. The account ID goes in the path and also in the accountid header, and the
     * key store's session ID is sent as the Authorization header.
     */
    private interface GetAllSensorTrends {
        @Trends
        @GET("api/v1/account/sensors/trends-normalized/{accountID}/{sensorID}")
        Call<GetAllSensorTrendsResponse> getAllSensorTrends(
                @Path("accountID") String accountID,
                @Path("sensorID") String sensorID,
                @Header("Authorization") String sessionID,
                @Header("accountid") String accountIDTwo,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("startdate") String startDate,
                @Query("enddate") String endDate,
                @Query("group") boolean group,
                @Query("groupingInterval") String groupingInterval,
                @Query("excludeadvpackets") boolean excludeadvpackets,
                @Query("first_ts") boolean first_ts,
                @Query("includekurtosis") boolean includekurtosis,
                @Query("temperatureOffset") boolean temperatureOffset,
                @Query("excludereplacedsensors") boolean excludereplacedsensors
        );
    }

    public static class GetAllSensorTrendsResponse extends APIResponse {
        public HashMap<String, Object> data;
        public GetAllSensorTrendsResponse(String status, String reason, String message, HashMap<String, Object> data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Runs on an executor worker through TrendsCallable.call. All four request methods share one
     * result convention: null means retry, any non-null value means done, and networkError tells
     * the caller whether a failure was a connection problem.
     */
    private ArrayList<iAlertTrendRecord> getAllSensorTrendsSyncCall(TrendsCallable callable, Retrofit retrofit, ITTPeripheral peripheral, String sensorID, DatePeriod datePeriod) {
        ArrayList<iAlertTrendRecord> records = null;
        boolean networkReachable = isNetworkReachable();
        if (!networkReachable) {
            // Network is not reachable.
            callable.setNetworkError(true);
            return records;
        }
        // A null account returns null without marking a network error; the caller still retries it
        // as a failure.
        if (accountID == null) {
            return records;
        }
        Call<GetAllSensorTrendsResponse> call = retrofit.create(GetAllSensorTrends.class).getAllSensorTrends(
                accountID,
                sensorID,
                KeyStoreController.getKeyStore().getString("sessionid", null),
                accountID,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                datePeriod.getStartDateAsString(),
                datePeriod.getEndDateAsString(),
                false,
                "1",
                true,
                false,
                true,
                false,
                true);
        Response<GetAllSensorTrendsResponse> response;
        try {
            response = call.execute();
            callable.setNetworkError(false);
            // On success only the retrievedNewData flag is read from data. The returned list is
            // empty either way, and a missing flag stays null, which the caller treats as no new
            // data.
            if (response.isSuccessful()) {
                HashMap<String, Object> data = (response.body()).data;
                if (data != null) {
                    Boolean retrievedNewData = (Boolean) data.get("retrievedNewData");
                    callable.setRetrievedNewData(retrievedNewData);
                }
                records = new ArrayList<>();
            } else if (response.raw().code() < 500) {
                records = new ArrayList<>();
                callable.setRetrievedNewData(false);
            }
        } catch (IOException exception) {
            // Both I/O failures and runtime failures, including a cancelled call, mark a network
            // error.
            exception.printStackTrace();
            callable.setNetworkError(true);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        }
        return records;
    }

    /**
     * Runs only for the one device name written in the check. It builds a sorted list of distinct
     * records by binary-search insertion and collects repeats in a second list. A search result of
     * −3 means "not found", and the record is inserted at −(−3) − 1 = 2.
     */
    private void checkForDuplicates(String deviceName, ArrayList<TrendRecord> allTrends) {
        if (!deviceName.equals("25DD0F12F3C4")) {
            return;
        }
        Log.d("test","test");
        if (allTrends == null) {
            return;
        }
        TrendRecordComparator trendRecordComparator = new TrendRecordComparator();

        int len = allTrends.size();
        if (len <= 0) {
            return;
        }
        List<TrendRecord> distinctTrends = new ArrayList<TrendRecord>();
        List<TrendRecord> duplicatedTrends = new ArrayList<TrendRecord>();
        for (int i = 0; i < len; i++) {
            TrendRecord trendRecord = allTrends.get(i);
            int index = Collections.binarySearch(distinctTrends, trendRecord, trendRecordComparator);
            if (index < 0) {
                int insertionIndex = -index - 1;
                distinctTrends.add(insertionIndex,trendRecord);
            }
            else {
                duplicatedTrends.add(trendRecord);
            }
        }

    }

    /**
     * Turns a trends data map into records for iAlert2 or iAlert3 sensors. Other types, a null
     * map, or any missing or mismatched series give an empty list.
     */
    private ArrayList<iAlertTrendRecord> generateTrendsFromResponse(ITTPeripheral peripheral, HashMap<String, Object> data) {
        ArrayList<iAlertTrendRecord> trendRecords = new ArrayList<>();
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() && data != null) {
            // Each series is a list of rows, and index 1 of a row holds the measurement. In "t",
            // index 0 holds the timestamp and index 1 the temperature.
            List<ArrayList<Double>> timestamps = (List<ArrayList<Double>>) data.get("t");
            List<ArrayList<Double>> vibrationsX = (List<ArrayList<Double>>) data.get("x");
            List<ArrayList<Double>> vibrationsY = (List<ArrayList<Double>>) data.get("y");
            List<ArrayList<Double>> vibrationsZ = (List<ArrayList<Double>>) data.get("z");
            List<ArrayList<Double>> kurtosisForX = (List<ArrayList<Double>>) data.get("kurtosis_x");
            List<ArrayList<Double>> kurtosisForY = (List<ArrayList<Double>>) data.get("kurtosis_y");
            List<ArrayList<Double>> kurtosisForZ = (List<ArrayList<Double>>) data.get("kurtosis_z");
            if (timestamps == null || vibrationsX == null || vibrationsY == null || vibrationsZ == null || kurtosisForX == null || kurtosisForY == null || kurtosisForZ == null) {
                return trendRecords;
            }
            int timestampsSize, vibrationsXSize, vibrationsYSize, vibrationsZSize, kurtosisForXSize, kurtosisForYSize, kurtosisForZSize;
            timestampsSize = timestamps.size();
            vibrationsXSize = vibrationsX.size();
            vibrationsYSize = vibrationsY.size();
            vibrationsZSize = vibrationsZ.size();
            kurtosisForXSize = kurtosisForX.size();
            kurtosisForYSize = kurtosisForY.size();
            kurtosisForZSize = kurtosisForZ.size();
            // All seven series must have the same positive length, because rows are combined by
            // index.
            if (timestampsSize != vibrationsXSize|| vibrationsXSize != vibrationsYSize || vibrationsYSize != vibrationsZSize || vibrationsZSize != kurtosisForXSize || kurtosisForXSize != kurtosisForYSize || kurtosisForYSize != kurtosisForZSize || timestampsSize <= 0) {
                return trendRecords;
            }
            // Each series is sorted separately with the same comparator before rows at equal
            // indexes are joined.
            Collections.sort(timestamps, awsTrendsDataSortingComparator);
            Collections.sort(vibrationsX, awsTrendsDataSortingComparator);
            Collections.sort(vibrationsY, awsTrendsDataSortingComparator);
            Collections.sort(vibrationsZ, awsTrendsDataSortingComparator);
            Collections.sort(kurtosisForX, awsTrendsDataSortingComparator);
            Collections.sort(kurtosisForY, awsTrendsDataSortingComparator);
            Collections.sort(kurtosisForZ, awsTrendsDataSortingComparator);
            TrendRecord trendRecord;
            Date runtimeDate = new Date();
            // The cast requires the peripheral to be an ExampleListItem; isiAlertV3 decides
            // between TrendRecord and TrendRecordV3.
            boolean v3Packet = ((ExampleListItem)peripheral).isiAlertV3();
            for (int i = 0; i < timestampsSize; i++) {
                if (!v3Packet) {
                    trendRecord = new TrendRecord();
                }
                else {
                    trendRecord = new TrendRecordV3();
                }
                trendRecord.setVrmsXInIPS(vibrationsX.get(i).get(1));
                trendRecord.setVrmsYInIPS(vibrationsY.get(i).get(1));
                trendRecord.setVrmsZInIPS(vibrationsZ.get(i).get(1));
                // The temperature is truncated toward zero, so 23.9 becomes 23.
                int temperature = (int)((double) timestamps.get(i).get(1));
                trendRecord.setTemperature(temperature);
                trendRecord.setKurtosisXInIPS(kurtosisForX.get(i).get(1));
                trendRecord.setKurtosisYInIPS(kurtosisForY.get(i).get(1));
                trendRecord.setKurtosisZInIPS(kurtosisForZ.get(i).get(1));
                // The timestamp arrives as a Double and is truncated to long.
                long recordDate = (long) (double) timestamps.get(i).get(0);
                trendRecord.setTimestampDate(recordDate);
                trendRecord.setCurrentDate(runtimeDate);
                trendRecords.add(trendRecord);
            }
        }
        // Only iAlert3 is handled here; an iAlert3OHS sensor gets an empty list from this method.
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && data != null) {
            List<ArrayList<Double>> timestamps = (List<ArrayList<Double>>) data.get("t");
            List<ArrayList<Double>> accelerationsForUILEDPoint = (List<ArrayList<Double>>) data.get("frms");
            List<ArrayList<Double>> vibrationsX = (List<ArrayList<Double>>) data.get("x");
            List<ArrayList<Double>> vibrationsY = (List<ArrayList<Double>>) data.get("y");
            List<ArrayList<Double>> vibrationsZ = (List<ArrayList<Double>>) data.get("z");
            List<ArrayList<Double>> grmsVibrationsX = (List<ArrayList<Double>>) data.get("grms_x");
            List<ArrayList<Double>> grmsVibrationsY = (List<ArrayList<Double>>) data.get("grms_y");
            List<ArrayList<Double>> grmsVibrationsZ = (List<ArrayList<Double>>) data.get("grms_z");
            List<ArrayList<Double>> brms1VibrationsX = (List<ArrayList<Double>>) data.get("brms1_x");
            List<ArrayList<Double>> brms1VibrationsY = (List<ArrayList<Double>>) data.get("brms1_y");
            List<ArrayList<Double>> brms1VibrationsZ = (List<ArrayList<Double>>) data.get("brms1_z");
            List<ArrayList<Double>> brms2VibrationsZ = (List<ArrayList<Double>>) data.get("brms2_z");
            if (timestamps == null || accelerationsForUILEDPoint == null || vibrationsX == null || vibrationsY == null || vibrationsZ == null || grmsVibrationsX == null || grmsVibrationsY == null || grmsVibrationsZ == null || brms1VibrationsX == null || brms1VibrationsY == null || brms1VibrationsZ == null || brms2VibrationsZ == null) {
                return trendRecords;
            }
            int timestampsSize, vibrationsXSize, vibrationsYSize, vibrationsZSize, grmsVibrationsXSize, grmsVibrationsYSize, grmsVibrationsZSize,accelerationsForUILEDPointSize, brms1VibrationsXSize, brms1VibrationsYSize, brms1VibrationsZSize, brms2VibrationsZSize;
            timestampsSize = timestamps.size();
            vibrationsXSize = vibrationsX.size();
            vibrationsYSize = vibrationsY.size();
            vibrationsZSize = vibrationsZ.size();
            grmsVibrationsXSize = grmsVibrationsX.size();
            grmsVibrationsYSize = grmsVibrationsY.size();
            grmsVibrationsZSize = grmsVibrationsZ.size();
            accelerationsForUILEDPointSize = accelerationsForUILEDPoint.size();
            brms1VibrationsXSize = brms1VibrationsX.size();
            brms1VibrationsYSize = brms1VibrationsY.size();
            brms1VibrationsZSize = brms1VibrationsZ.size();
            brms2VibrationsZSize = brms2VibrationsZ.size();
            // Twelve series, under the same rule: equal lengths and at least one row.
            if (timestampsSize != vibrationsXSize|| vibrationsXSize != vibrationsYSize || vibrationsYSize != vibrationsZSize || vibrationsZSize != grmsVibrationsXSize || grmsVibrationsXSize != grmsVibrationsYSize || grmsVibrationsYSize != grmsVibrationsZSize || grmsVibrationsZSize != accelerationsForUILEDPointSize || accelerationsForUILEDPointSize != brms1VibrationsXSize || brms1VibrationsXSize != brms1VibrationsYSize || brms1VibrationsYSize != brms1VibrationsZSize || brms1VibrationsZSize != brms2VibrationsZSize || timestampsSize <= 0) {
                return trendRecords;
            }
            Collections.sort(timestamps, awsTrendsDataSortingComparator);
            Collections.sort(accelerationsForUILEDPoint, awsTrendsDataSortingComparator);
            Collections.sort(vibrationsX, awsTrendsDataSortingComparator);
            Collections.sort(vibrationsY, awsTrendsDataSortingComparator);
            Collections.sort(vibrationsZ, awsTrendsDataSortingComparator);
            Collections.sort(grmsVibrationsX, awsTrendsDataSortingComparator);
            Collections.sort(grmsVibrationsY, awsTrendsDataSortingComparator);
            Collections.sort(grmsVibrationsZ, awsTrendsDataSortingComparator);
            Collections.sort(brms1VibrationsX, awsTrendsDataSortingComparator);
            Collections.sort(brms1VibrationsY, awsTrendsDataSortingComparator);
            Collections.sort(brms1VibrationsZ, awsTrendsDataSortingComparator);
            Collections.sort(brms2VibrationsZ, awsTrendsDataSortingComparator);
            Date runtimeDate = new Date();
            for (int i = 0; i < timestampsSize; i++) {
                iAlert3TrendRecord record = new iAlert3TrendRecord();
                record.setiAlertID(peripheral.getItemTitle());
                record.setAccountID(accountID);
                record.setRecordFromBLE(false);
                int indexY = 1;
                // Index 1 of each row is the value, for both indexY and indexForValue.
                record.setVibrationFromAWS(vibrationsX.get(i).get(indexY), vibrationsY.get(i).get(indexY), vibrationsZ.get(i).get(indexY));
                int indexForValue = 1;
                Double temperatureVal = timestamps.get(i).get(indexForValue);
                record.setTemperature(temperatureVal);
                Double accelerationForUILEDPoint = accelerationsForUILEDPoint.get(i).get(indexY);
                record.setFrms(accelerationForUILEDPoint);
                record.setGrmsFromAWS(grmsVibrationsX.get(i).get(indexY), grmsVibrationsY.get(i).get(indexY), grmsVibrationsZ.get(i).get(indexY));
                record.setBrms1FromAWS(brms1VibrationsX.get(i).get(indexY), brms1VibrationsY.get(i).get(indexY), brms1VibrationsZ.get(i).get(indexY));
                // Only the z-axis brms2 series exists in the response, so x and y are passed as
                // null.
                record.setBrms2FromAWS(null, null, brms2VibrationsZ.get(i).get(indexY));
                long recordDate = (long) (double) timestamps.get(i).get(0);
                record.setiAlertRecordDate(recordDate);
                record.setiAlertRuntimeDate(runtimeDate);
                trendRecords.add(record);
            }
        }
        return trendRecords;
    }

    // === FFT/TWF timeline

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Timeline {}

    /**
     * Timeline endpoint. The period's dates and times are sent as separate query values.
     */
    private interface GetSensorFFTTWFTimeline {
        @Timeline
        @GET("api/v1/account/sensors/trendTimeline/{accountID}/{sensorID}")
        Call<GetSensorFFTTWFTimelineResponse> getSensorFFTTWFTimeline(
                @Path("accountID") String accountID,
                @Path("sensorID") String sensorID,
                @Header("Authorization") String sessionID,
                @Header("accountid") String accountIDTwo,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("startdate") String startDate,
                @Query("enddate") String endDate,
                @Query("starttime") String startTime,
                @Query("endtime") String endTime,
                @Query("group") boolean group,
                @Query("excludeadvpackets") boolean excludeadvpackets,
                @Query("excludereplacedsensors") boolean excludereplacedsensors
        );
    }

    public static class GetSensorFFTTWFTimelineResponse extends APIResponse {
        public HashMap<String, Object> data;
        public GetSensorFFTTWFTimelineResponse(String status, String reason, String message, HashMap<String, Object> data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Same result convention as getAllSensorTrendsSyncCall. On success the data map is turned into
     * timeline entries.
     */
    private ArrayList<FFTTWFTimeline> getSensorFFTTWFTimelineSyncCall(FFTTWFTimelineCallable callable, Retrofit retrofit, String sensorID, DatePeriod datePeriod) {
        ArrayList<FFTTWFTimeline> ffttwfTimelineArrayList = null;
        boolean networkReachable = isNetworkReachable();
        if (!networkReachable) {
            // Network is not reachable.
            callable.setNetworkError(true);
            return ffttwfTimelineArrayList;
        }
        if (accountID == null) {
            return ffttwfTimelineArrayList;
        }
        Call<GetSensorFFTTWFTimelineResponse> call = retrofit.create(GetSensorFFTTWFTimeline.class).getSensorFFTTWFTimeline(
                accountID,
                sensorID,
                KeyStoreController.getKeyStore().getString("sessionid", null),
                accountID,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                datePeriod.getStartDateOnlyAsString(),
                datePeriod.getEndDateOnlyAsString(),
                datePeriod.getStartTimeOnlyAsString(),
                datePeriod.getEndTimeOnlyAsString(),
                false,
                true,
                true);
        Response<GetSensorFFTTWFTimelineResponse> response;
        try {
            response = call.execute();
            callable.setNetworkError(false);
            if (response.isSuccessful()) {
                HashMap<String, Object> data = (response.body()).data;
                ffttwfTimelineArrayList = generateFFTTWFTimelineFromResponse(data);
            } else if (response.raw().code() < 500) {
                // A non-success status below 500 yields an empty list, which executeTasks reports
                // as FFT completion.
                ffttwfTimelineArrayList = new ArrayList<>();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        }
        return ffttwfTimelineArrayList;
    }

    /**
     * Builds entries from the "fftAlarm" rows first and then the "fft" rows, sorting each group
     * before conversion. Row layout: index 0 is the timestamp, index 2 the record timestamp and
     * index 3 the type; index 1 is not read. A row with fewer than four values throws, and the
     * caller records that as a network error.
     */
    private ArrayList<FFTTWFTimeline> generateFFTTWFTimelineFromResponse(HashMap<String, Object> data) {
        ArrayList<FFTTWFTimeline> ffttwfTimelineList = new ArrayList<>();
        if (data != null) {
            List<ArrayList<Double>> fftTimelineAlarmList = (List<ArrayList<Double>>) data.get("fftAlarm");
            List<ArrayList<Double>> fftTimelineList = (List<ArrayList<Double>>) data.get("fft");
            FFTTWFTimeline ffttwfTimeline;
            int len;
            if (fftTimelineAlarmList != null) {
                len = fftTimelineAlarmList.size();
                if (len > 0) {
                    Collections.sort(fftTimelineAlarmList, ffttwfTimelineDataSortingComparator);
                    for (int i = 0; i < len; i++) {
                        ffttwfTimeline = new FFTTWFTimeline();
                        List<Double> ffttwfTimelineData = fftTimelineAlarmList.get(i);
                        // Values arrive as Double from the default Gson and are truncated to long
                        // or int.
                        long ffttwfTimestamp = (long)(double)ffttwfTimelineData.get(0);
                        long ffttwfRecordTs = (long)(double)ffttwfTimelineData.get(2);
                        int ffttwfType = (int)(double)ffttwfTimelineData.get(3);
                        ffttwfTimeline.setTimestampdate(ffttwfTimestamp);
                        ffttwfTimeline.setRecord_ts(ffttwfRecordTs);
                        ffttwfTimeline.setType(ffttwfType);
                        ffttwfTimelineList.add(ffttwfTimeline);
                    }
                }
            }
            if (fftTimelineList != null) {
                len = fftTimelineList.size();
                if (len > 0) {
                    Collections.sort(fftTimelineList, ffttwfTimelineDataSortingComparator);
                    for (int i = 0; i < len; i++) {
                        ffttwfTimeline = new FFTTWFTimeline();
                        List<Double> ffttwfTimelineData = fftTimelineList.get(i);
                        long ffttwfTimestamp = (long)(double)ffttwfTimelineData.get(0);
                        long ffttwfRecordTs = (long)(double)ffttwfTimelineData.get(2);
                        int ffttwfType = (int)(double)ffttwfTimelineData.get(3);
                        ffttwfTimeline.setTimestampdate(ffttwfTimestamp);
                        ffttwfTimeline.setRecord_ts(ffttwfRecordTs);
                        ffttwfTimeline.setType(ffttwfType);
                        ffttwfTimelineList.add(ffttwfTimeline);
                    }
                }
            }
        }
        return ffttwfTimelineList;
    }

    // === FFT/TWF

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface FFT {}

    /**
     * Endpoint for one FFT/TWF record: the type goes in the path and the record timestamp in the
     * query.
     */
    private interface GetSensorFFTTWF {
        @FFT
        @GET("api/v1/account/sensors/ffttwf/{accountID}/{sensorID}/{type}")
        Call<GetSensorFFTTWFResponse> getSensorFFTTWF(
                @Path("accountID") String accountID,
                @Path("sensorID") String sensorID,
                @Path("type") int type,
                @Header("Authorization") String sessionID,
                @Header("accountid") String accountIDTwo,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("record_ts") long timestamp
        );
    }

    public static class GetSensorFFTTWFResponse extends APIResponse {
        public HashMap<String, Object> data;
        public GetSensorFFTTWFResponse(String status, String reason, String message, HashMap<String, Object> data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Same result convention. On success the records are parsed and saved inside
     * generateFFTTWFResponseFromResponse.
     */
    private FFTTWFResponse getSensorFFTTWFSyncCall(FFTTWFCallable callable, Retrofit retrofit, ITTPeripheral peripheral, String sensorID, FFTTWFTimeline ffttwfTimeline) {
        FFTTWFResponse ffttwfResponse = null;
        boolean networkReachable = isNetworkReachable();
        if (!networkReachable) {
            // Network is not reachable.
            callable.setNetworkError(true);
            return ffttwfResponse;
        }
        if (accountID == null) {
            return ffttwfResponse;
        }
        // The request uses the timeline entry's record timestamp, not its timestamp date.
        int ffttwfType = ffttwfTimeline.getType();
        long ffttwfTimestamp = ffttwfTimeline.getRecord_ts();
        Call<GetSensorFFTTWFResponse> call = retrofit.create(GetSensorFFTTWF.class).getSensorFFTTWF(
                accountID,
                sensorID,
                ffttwfType,
                KeyStoreController.getKeyStore().getString("sessionid", null),
                accountID,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                ffttwfTimestamp);
        Response<GetSensorFFTTWFResponse> response;
        try {
            response = call.execute();
            callable.setNetworkError(false);
            if (response.isSuccessful()) {
                HashMap<String, Object> data = (response.body()).data;
                ffttwfResponse = generateFFTTWFResponseFromResponse(ffttwfTimeline, peripheral, data);
            } else if (response.raw().code() < 500) {
                // For a non-success status below 500, an empty response with null records counts
                // as done without retry.
                ffttwfResponse = new FFTTWFResponse();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        }
        return ffttwfResponse;
    }

    /**
     * Parses and saves in one step. After saving it clears the arrays it received, and every path
     * returns a response without records, so callers never get the records back.
     */
    private FFTTWFResponse generateFFTTWFResponseFromResponse(FFTTWFTimeline ffttwfTimeline, ITTPeripheral peripheral, HashMap<String, Object> data) {
        if (data != null) {
            String assetID;
            // An assetId that is not a String, including a missing one, becomes null.
            Object assetIDO = data.get("assetId");
            if (assetIDO instanceof  String) {
                assetID = (String) data.get("assetId");
            } else {
                assetID = null;
            }
            // Used for all sensor types
            ArrayList<Double> fftDataX = (ArrayList<Double>) data.get("fftx");
            ArrayList<Double> fftDataY = (ArrayList<Double>) data.get("ffty");
            ArrayList<Double> fftDataZ = (ArrayList<Double>) data.get("fftz");
            ArrayList<Double> twfDataX = (ArrayList<Double>) data.get("twfx");
            ArrayList<Double> twfDataY = (ArrayList<Double>) data.get("twfy");
            ArrayList<Double> twfDataZ = (ArrayList<Double>) data.get("twfz");
            if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                // iAlert2 needs a non-empty X FFT and all six arrays present; otherwise nothing is
                // saved.
                if (fftDataX != null && !fftDataX.isEmpty() && fftDataY != null && fftDataZ != null && twfDataX != null && twfDataY != null && twfDataZ != null) {
                    FFTTWFResponse ffttwfResponse = new FFTTWFResponse();
                    boolean v3Packet = ((ExampleListItem)peripheral).isiAlertV3();
                    FFTRecord maxFFTRecord = null;
                    long ffttwfRecordTS = ffttwfTimeline.getRecord_ts();
                    long ffttwfRecordTS2 = ffttwfTimeline.getTimestampdate();
                    Date runtimeDate = new Date();
                    if (!v3Packet) {
                        // The record timestamp is narrowed to int, while the timestamp date stays
                        // a long.
                        maxFFTRecord = new FFTRecord(fftDataX, fftDataY, fftDataZ, (int)ffttwfRecordTS, ffttwfRecordTS2, runtimeDate);
                    } else {
                        maxFFTRecord = new FFTRecordV3(fftDataX, fftDataY, fftDataZ, (int)ffttwfRecordTS, ffttwfRecordTS2, runtimeDate);
                    }
                    maxFFTRecord.setAssetID(assetID);
                    ffttwfResponse.setFftRecord(maxFFTRecord);
                    ffttwfResponse.setType(ffttwfTimeline.getType());
                    iAlertTWFRecord maxTWFRecord;
                    if (!v3Packet) {
                        maxTWFRecord = new TWFRecord(twfDataX, twfDataY, twfDataZ, (int)ffttwfRecordTS, ffttwfRecordTS2, runtimeDate);
                    } else {
                        maxTWFRecord = new TWFRecordV3(twfDataX, twfDataY, twfDataZ, (int)ffttwfRecordTS, ffttwfRecordTS2, runtimeDate);
                    }
                    ffttwfResponse.setTwfRecord(maxTWFRecord);
                    // Save records
                    saveFFTTWFRecordsFromAWS(peripheral, ffttwfResponse, peripheral.getItemTitle(), accountID);
                    // After the save, the response's records are reset and the arrays are emptied.
                    ffttwfResponse.setFftRecord(null);
                    ffttwfResponse.setTwfRecord(null);
                    fftDataX.clear();
                    fftDataY.clear();
                    fftDataZ.clear();
                    twfDataX.clear();
                    twfDataY.clear();
                    twfDataZ.clear();
                    assetID = null;
                }
            }
            if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                ArrayList<Double> gFFTDataX = (ArrayList<Double>) data.get("gfftx");
                ArrayList<Double> gFFTDataY = (ArrayList<Double>) data.get("gffty");
                ArrayList<Double> gFFTDataZ = (ArrayList<Double>) data.get("gfftz");
                // iAlert3 and iAlert3OHS also need the three gFFT arrays.
                if (fftDataX != null && !fftDataX.isEmpty() && fftDataY != null && fftDataZ != null && twfDataX != null && twfDataY != null && twfDataZ != null && gFFTDataX != null && gFFTDataY != null && gFFTDataZ != null) {
                    FFTTWFResponse ffttwfResponse = new FFTTWFResponse();
                    long ffttwfRecordTS = ffttwfTimeline.getRecord_ts();
                    long ffttwfRecordTS2 = ffttwfTimeline.getTimestampdate();
                    // Without fft_relationship the method returns before building or saving
                    // anything.
                    String fftRelationship = (String) data.get("fft_relationship");
                    if (fftRelationship == null) {
                        return ffttwfResponse;
                    }
                    Double hzPerBin = (Double) data.get("Hz_per_bin");
                    Double startPoint = (Double) data.get("start_point");
                    Double endPoint = (Double) data.get("end_point");
                    Double fftStartHz = (Double) data.get("fft_start");
                    Double fftEndHz = (Double) data.get("fft_end_Hz");
                    Double orderingD = (Double) data.get("ordering");
                    Double sampleDurationInSeconds = (Double) data.get("sample_duration_in_seconds");
                    // Unboxing requires sample_duration_in_seconds to be present, and the same
                    // holds for start_point, end_point and ordering below. A missing value throws
                    // NullPointerException, which getSensorFFTTWFSyncCall records as a network
                    // error, so the record is requested again.
                    double sampleDurationInSecondsRounded = sampleDurationInSeconds.doubleValue();

                    Double runSpeedInRPM = (Double) data.get("runSpeed");
                    iAlert3FFTTWFRecord maxFFTRecord = new iAlert3FFTTWFRecord();
                    maxFFTRecord.setiAlertID(peripheral.getItemTitle());
                    maxFFTRecord.setAccountID(accountID);
                    boolean isAlarm = ffttwfTimeline.isAlarmFFTTWF();
                    maxFFTRecord.setAlarm(isAlarm);
                    maxFFTRecord.setAssetID(assetID);
                    maxFFTRecord.setRecordFromBLE(false);
                    maxFFTRecord.setFftRelationship(fftRelationship);
                    maxFFTRecord.setBinRange(hzPerBin);
                    maxFFTRecord.setStartPoint((int) (double) startPoint);
                    maxFFTRecord.setEndPoint((int) (double) endPoint);
                    maxFFTRecord.setStartFrequency(fftStartHz);
                    maxFFTRecord.setEndFrequency(fftEndHz);
                    maxFFTRecord.setOrdering((int) (double) orderingD);
                    maxFFTRecord.setSample_duration_in_seconds(sampleDurationInSecondsRounded);
                    // Run speed starts as null and is set only when the response has one,
                    // truncated to int.
                    maxFFTRecord.setRunSpeedInRPM(null);
                    if (runSpeedInRPM != null) {
                        maxFFTRecord.setRunSpeedInRPM((int) (double) runSpeedInRPM);
                    }
                    maxFFTRecord.setFftDataXFromAWS(fftDataX);
                    maxFFTRecord.setFftDataYFromAWS(fftDataY);
                    maxFFTRecord.setFftDataZFromAWS(fftDataZ);
                    maxFFTRecord.setTimeDomainDataXFromAWS(twfDataX);
                    maxFFTRecord.setTimeDomainDataYFromAWS(twfDataY);
                    maxFFTRecord.setTimeDomainDataZFromAWS(twfDataZ);
                    maxFFTRecord.setgFFTDataXFromAWS(gFFTDataX);
                    maxFFTRecord.setgFFTDataYFromAWS(gFFTDataY);
                    maxFFTRecord.setgFFTDataZFromAWS(gFFTDataZ);
                    maxFFTRecord.setTimestamp(ffttwfRecordTS);
                    maxFFTRecord.setiAlertRecordDate(ffttwfRecordTS2);
                    ffttwfResponse.setFftRecord(maxFFTRecord);
                    ffttwfResponse.setType(ffttwfTimeline.getType());
                    // The single iAlert3 record fills both slots, so the non-null checks in the
                    // callers pass.
                    ffttwfResponse.setTwfRecord(maxFFTRecord);
                    // Save records
                    saveFFTTWFRecordsFromAWS(peripheral, ffttwfResponse, peripheral.getItemTitle(), accountID);
                    ffttwfResponse.setFftRecord(null);
                    ffttwfResponse.setTwfRecord(null);
                    fftDataX.clear();
                    fftDataY.clear();
                    fftDataZ.clear();
                    twfDataX.clear();
                    twfDataY.clear();
                    twfDataZ.clear();
                    gFFTDataX.clear();
                    gFFTDataY.clear();
                    gFFTDataZ.clear();
                }
            }
        }
        FFTTWFResponse ffttwfResponse = new FFTTWFResponse();
        return ffttwfResponse;
    }

    /**
     * Holds the FFT and TWF records and the timeline type: 1 short, 2 long, 3 alarm, as in
     * FFTTWFTimeline.
     */
    public static class FFTTWFResponse {
        private iAlertFFTRecord fftRecord;
        private iAlertTWFRecord twfRecord;
        private int type;

        public iAlertFFTRecord getFftRecord() {
            return fftRecord;
        }

        public void setFftRecord(iAlertFFTRecord fftRecord) {
            this.fftRecord = fftRecord;
        }

        public iAlertTWFRecord getTwfRecord() {
            return twfRecord;
        }

        public void setTwfRecord(iAlertTWFRecord twfRecord) {
            this.twfRecord = twfRecord;
        }

        private int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public boolean isShortFFTTWF() {
            return type == 1;
        }

        public boolean isLongFFTTWF() {
            return type == 2;
        }

        public boolean isAlarmFFTTWF() {
            return type == 3;
        }
    }

    // === Diagnostics

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Diagnostics {}

    /**
     * Two variants of the same diagnostics path. The second adds minCreatedDatetime, so a retry
     * skips what is already stored.
     */
    private interface GetAccountDiagnostics {
        @Diagnostics
        @GET("api/v2/diagnostics/output")
        Call<GetAccountDiagnosticsResponse> getAccountDiagnostics(
                @Header("Authorization") String sessionID,
                @Header("accountid") String accountIDTwo,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("sensorId") String sensorId,
                @Query("size") int size,
                @Query("page") int page,
                @Query("sort") String sort,
                @Query("accountId") String accountId
        );

        @Diagnostics
        @GET("api/v2/diagnostics/output")
        Call<GetAccountDiagnosticsResponse> getAccountDiagnosticsWithoutCached(
                @Header("Authorization") String sessionID,
                @Header("accountid") String accountIDTwo,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("sensorId") String sensorId,
                @Query("size") int size,
                @Query("page") int page,
                @Query("sort") String sort,
                @Query("accountId") String accountId,
                @Query("minCreatedDatetime") String minCreatedDatetime
        );
    }

    public static class GetAccountDiagnosticsResponse extends APIResponse {
        public HashMap<String, Object> data;
        public GetAccountDiagnosticsResponse(String status, String reason, String message, HashMap<String, Object> data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Pages through diagnostics, 20 per page sorted by creation date ascending, recursing once per
     * page until isPageLast. Example: 45 diagnostics take pages 0, 1 and 2. A failure on any later
     * page makes the whole chain return null, so the Callable restarts from page 0.
     */
    private Object getSensorDiagnosticsSyncCall(DiagnosticsCallable callable, Retrofit retrofit, String sensorID, int pageIndex, String latestDate) {
        Object response = null;
        boolean networkReachable = isNetworkReachable();
        if (!networkReachable) {
            // Network is not reachable.
            callable.setNetworkError(true);
            return response;
        }
        if (accountID == null) {
            return response;
        }
        GetAccountDiagnostics accountDiagnosticsService = retrofit.create(GetAccountDiagnostics.class);
        int pageSize = 20;
        String sort = "created,asc";
        String localeLanguage = Locale.getDefault().getLanguage();
        Call<GetAccountDiagnosticsResponse> call;
        // latestDate is null on the first attempt and is set only before a retry.
        if (latestDate == null) {
            call = accountDiagnosticsService.getAccountDiagnostics(
                    KeyStoreController.getKeyStore().getString("sessionid", null),
                    accountID,
                    localeLanguage,
                    ITTiAlertGetiAlertData.getAppVersion(),
                    ITTiAlertGetiAlertData.getPlatform(),
                    ITTiAlertGetiAlertData.getPlatformVersion(),
                    sensorID,
                    pageSize,
                    pageIndex,
                    sort,
                    accountID);
        }
        else {
            call = accountDiagnosticsService.getAccountDiagnosticsWithoutCached(
                    KeyStoreController.getKeyStore().getString("sessionid", null),
                    accountID,
                    localeLanguage,
                    ITTiAlertGetiAlertData.getAppVersion(),
                    ITTiAlertGetiAlertData.getPlatform(),
                    ITTiAlertGetiAlertData.getPlatformVersion(),
                    sensorID,
                    pageSize,
                    pageIndex,
                    sort,
                    accountID,
                    latestDate);
        }
        Response<GetAccountDiagnosticsResponse> rawResponse;
        try {
            rawResponse = call.execute();
            callable.setNetworkError(false);
            if (rawResponse.isSuccessful()) {
                HashMap<String, Object> data = (rawResponse.body()).data;
                // A missing isPageLast throws on unboxing. The exception is caught below and
                // recorded as a network error.
                boolean isLastPage = (boolean)data.get("isPageLast");
                // The recursion passes the same Callable along, so its networkError reflects the
                // last page that was requested.
                if (!isLastPage) {
                    // We query also for the subsequent page.
                    response = getSensorDiagnosticsSyncCall(callable, retrofit, sensorID, ++pageIndex, latestDate);
                }
                else {
                    // The query has ended. A placeholder object indicates that something has been returned.
                    response = new Object();
                }
            } else if (rawResponse.raw().code() < 500) {
                // A non-success status below 500 ends the paging as done.
                response = new Object();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        }
        return response;
    }

    // === Baseline FFTs

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface BaselineFFTs {}

    private interface GetBaselineFFTs {
        @BaselineFFTs
        @GET("api/v2/baseline-ffts")
        Call<GetBaselineFFTsResponse> getBaselineFFTs(
                @Header("Authorization") String sessionID,
                @Header("accountid") String accountIDTwo,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("sensorId") String sensorId,
                @Query("size") int size,
                @Query("page") int page,
                @Query("accountId") String accountId,
                @Query("excludeSplitFft") boolean excludeSplitFft
        );
    }

    public static class GetBaselineFFTsResponse extends APIResponse {
        public HashMap<String, Object> data;
        public GetBaselineFFTsResponse(String status, String reason, String message, HashMap<String, Object> data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Baseline paging at 200 per page with split FFTs excluded, under the same recursion and
     * null-on-failure rules as diagnostics. Example: 450 baseline FFTs take pages 0, 1 and 2.
     */
    private Object getSensorBaselineFFTsSyncCall(BaselineFFTsCallable callable, Retrofit retrofit, String sensorID, int pageIndex) {
        Object response = null;
        boolean networkReachable = isNetworkReachable();
        if (!networkReachable) {
            // Network is not reachable.
            callable.setNetworkError(true);
            return response;
        }
        if (accountID == null) {
            return response;
        }
        GetBaselineFFTs baselineFFTsService = retrofit.create(GetBaselineFFTs.class);
        int pageSize = 200;
        String localeLanguage = Locale.getDefault().getLanguage();
        Call<GetBaselineFFTsResponse> call = baselineFFTsService.getBaselineFFTs(
                KeyStoreController.getKeyStore().getString("sessionid", null),
                accountID,
                localeLanguage,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                sensorID,
                pageSize,
                pageIndex,
                accountID,
                true);
        Response<GetBaselineFFTsResponse> rawResponse;
        try {
            rawResponse = call.execute();
            callable.setNetworkError(false);
            if (rawResponse.isSuccessful()) {
                HashMap<String, Object> data = (rawResponse.body()).data;
                boolean isLastPage = (boolean)data.get("isPageLast");
                if (!isLastPage) {
                    // We query also for the subsequent page.
                    response = getSensorBaselineFFTsSyncCall(callable, retrofit, sensorID, ++pageIndex);
                }
                else {
                    // The query has ended. A placeholder object indicates that something has been returned.
                    response = new Object();
                }
            } else if (rawResponse.raw().code() < 500) {
                response = new Object();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            callable.setNetworkError(true);
        }
        return response;
    }

    /**
     * Status, reason and message fields shared by every response body.
     */
    private static class APIResponse {
        public String status;
        public String reason;
        public String message;

        public APIResponse(String status, String reason, String message) {
            this.status = status;
            this.reason = reason;
            this.message = message;
        }

        public APIResponse() {
        }
    }

    // === Callables

    private class TrendsCallable implements Callable<List<iAlertTrendRecord>> {

        /**
         * Runs one missing period through getAllSensorTrendsSyncCall. setRetrofit, setDeviceName
         * and setSensorID must be called before submission, because call uses those values.
         */
        private ITTPeripheral peripheral;
        private DatePeriod datePeriod;
        private Retrofit retrofit;
        private String deviceName;
        private String sensorID;
        /**
         * Starts false and is overwritten by every request attempt.
         */
        private Boolean networkError;
        /**
         * Stays null until a successful response supplies the flag.
         */
        private Boolean retrievedNewData;

        private TrendsCallable(ITTPeripheral peripheral, DatePeriod datePeriod) {
            this.peripheral = peripheral;
            this.datePeriod = datePeriod;
            networkError = false;
        }

        @Override
        public List<iAlertTrendRecord> call() throws Exception {
            return getAllSensorTrendsSyncCall(this, retrofit, peripheral, sensorID, datePeriod);
        }

        public void setRetrofit(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setSensorID(String sensorID) {
            this.sensorID = sensorID;
        }

        public Boolean getNetworkError() {
            return networkError;
        }

        public void setNetworkError(Boolean networkError) {
            this.networkError = networkError;
        }

        public Boolean getRetrievedNewData() {
            return retrievedNewData;
        }

        public void setRetrievedNewData(Boolean retrievedNewData) {
            this.retrievedNewData = retrievedNewData;
        }
    }

    /**
     * One entry of the FFT/TWF timeline. Type 1 is short, 2 long and 3 alarm; record_ts and type
     * decide whether a record is requested and which one.
     */
    public static class FFTTWFTimeline {
        private long timestampdate;
        private long record_ts;
        private int type;

        public long getTimestampdate() {
            return timestampdate;
        }

        private void setTimestampdate(long timestampdate) {
            this.timestampdate = timestampdate;
        }

        public long getRecord_ts() {
            return record_ts;
        }

        private void setRecord_ts(long record_ts) {
            this.record_ts = record_ts;
        }

        public int getType() {
            return type;
        }

        private void setType(int type) {
            this.type = type;
        }

        private boolean isShortFFTTWF() {
            return type == 1;
        }

        private boolean isLongFFTTWF() {
            return type == 2;
        }

        public boolean isAlarmFFTTWF() {
            return type == 3;
        }
    }

    /**
     * Fetches the timeline for the fixed period given at construction.
     */
    private class FFTTWFTimelineCallable implements Callable<List<FFTTWFTimeline>> {

        private ITTPeripheral.SensorType sensorType;

        private DatePeriod datePeriod;
        private Retrofit retrofit;
        private String deviceName;
        private String sensorID;
        private Boolean networkError;

        public FFTTWFTimelineCallable(ITTPeripheral.SensorType sensorType, DatePeriod datePeriod) {
            this.sensorType = sensorType;
            this.datePeriod = datePeriod;
            networkError = false;
        }

        @Override
        public List<FFTTWFTimeline> call() throws Exception {
            return getSensorFFTTWFTimelineSyncCall(this, retrofit, sensorID, datePeriod);
        }

        public void setRetrofit(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setSensorID(String sensorID) {
            this.sensorID = sensorID;
        }

        public Boolean getNetworkError() {
            return networkError;
        }

        public void setNetworkError(Boolean networkError) {
            this.networkError = networkError;
        }
    }

    /**
     * Fetches one FFT/TWF record for one timeline entry.
     */
    private class FFTTWFCallable implements Callable<FFTTWFResponse> {

        private ITTPeripheral peripheral;
        private FFTTWFTimeline ffttwfTimeline;

        private Retrofit retrofit;
        private String deviceName;
        private String sensorID;
        private Boolean networkError;

        public FFTTWFCallable(ITTPeripheral peripheral, FFTTWFTimeline ffttwfTimeline) {
            this.peripheral = peripheral;
            this.ffttwfTimeline = ffttwfTimeline;
            networkError = false;
        }

        @Override
        public FFTTWFResponse call() throws Exception {
            return getSensorFFTTWFSyncCall(this, retrofit, peripheral, sensorID, ffttwfTimeline);
        }

        public void setRetrofit(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setSensorID(String sensorID) {
            this.sensorID = sensorID;
        }

        public Boolean getNetworkError() {
            return networkError;
        }

        public void setNetworkError(Boolean networkError) {
            this.networkError = networkError;
        }
    }

    /**
     * On each run, fetches every diagnostics page from page 0 on, starting from
     * latestDiagnosticsDate when that is set.
     */
    private class DiagnosticsCallable implements Callable<Object> {

        private Retrofit retrofit;
        private String deviceName;
        private String sensorID;
        private Boolean networkError;
        private String latestDiagnosticsDate;

        public DiagnosticsCallable() {
            networkError = false;
        }

        @Override
        public Object call() throws Exception {
            return getSensorDiagnosticsSyncCall(this, retrofit, sensorID, 0, latestDiagnosticsDate);
        }

        public Retrofit getRetrofit() {
            return retrofit;
        }

        public void setRetrofit(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getSensorID() {
            return sensorID;
        }

        public void setSensorID(String sensorID) {
            this.sensorID = sensorID;
        }

        public String getLatestDiagnosticsDate() {
            return latestDiagnosticsDate;
        }

        public void setLatestDiagnosticsDate(String latestDiagnosticsDate) {
            this.latestDiagnosticsDate = latestDiagnosticsDate;
        }

        public Boolean getNetworkError() {
            return networkError;
        }

        public void setNetworkError(Boolean networkError) {
            this.networkError = networkError;
        }
    }

    /**
     * On each run, fetches every baseline FFT page from page 0 on.
     */
    private class BaselineFFTsCallable implements Callable<Object> {

        private Retrofit retrofit;
        private String deviceName;
        private String sensorID;
        private Boolean networkError;

        public BaselineFFTsCallable() {
            networkError = false;
        }

        @Override
        public Object call() throws Exception {
            return getSensorBaselineFFTsSyncCall(this, retrofit, sensorID, 0);
        }

        public Retrofit getRetrofit() {
            return retrofit;
        }

        public void setRetrofit(Retrofit retrofit) {
            this.retrofit = retrofit;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getSensorID() {
            return sensorID;
        }

        public void setSensorID(String sensorID) {
            this.sensorID = sensorID;
        }

        public Boolean getNetworkError() {
            return networkError;
        }

        public void setNetworkError(Boolean networkError) {
            this.networkError = networkError;
        }
    }

    // === Helper structures

    private enum BLETrendsDownloadStatus {
        BLETrendsDownloadNotStarted,
        BLETrendsDownloadStarted,
        BLETrendsDownloadCompleted
    }

    /**
     * Called on the sync thread each time the three-hour timer fires, after the bookkeeping reset.
     */
    public interface ITTScanScreenReStartAwsSyncProcessDelegate {
        void reStartAwsSyncProcess();
    }

    /**
     * Start and end of a time range, formatted in UTC as "yyyy-MM-dd HH:mm:ss" for requests.
     */
    private static class DatePeriod {

        private static final String pattern = "yyyy-MM-dd HH:mm:ss";

        /**
         * SimpleDateFormat is not thread-safe, so every use goes through formatDate, which
         * synchronizes on it.
         */
        private static final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);

        private Date startDate;
        private Date endDate;

        /**
         * 365 × 86,400 = 31,536,000 seconds, with no leap days.
         */
        private static final int secondsInYear = 31536000;
        private static final int secondsInDay = 86400;
        private static final int secondsInHour = 3600;

        static {
            // Set once when the class loads, so all request dates are in UTC whatever the device
            // time zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        private static String formatDate(Date date) {
            synchronized (dateFormat) {
                return dateFormat.format(date);
            }
        }

        /**
         * Nothing checks that start precedes end; callers build the two dates in that order.
         */
        private DatePeriod(Date startDate, Date endDate) {
            super();
            this.startDate = startDate;
            this.endDate = endDate;
        }

        private Date getStartDate() {
            return startDate;
        }

        private String getStartDateAsString() {
            return formatDate(getStartDate());
        }

        /**
         * The pattern puts the date in the first ten characters and a space at index 10, so
         * substring(0, 10) gives "yyyy-MM-dd" and substring(11) gives "HH:mm:ss".
         */
        private String getStartDateOnlyAsString() {
            String dateWithTime = formatDate(getStartDate());
            return dateWithTime.substring(0, 10);
        }

        private String getStartTimeOnlyAsString() {
            String dateWithTime = formatDate(getStartDate());
            return dateWithTime.substring(11);
        }

        private Date getEndDate() {
            return endDate;
        }

        private String getEndDateAsString() {
            return formatDate(getEndDate());
        }

        private String getEndDateOnlyAsString() {
            String dateWithTime = formatDate(getEndDate());
            return dateWithTime.substring(0, 10);
        }

        private String getEndTimeOnlyAsString() {
            String dateWithTime = formatDate(getEndDate());
            return dateWithTime.substring(11);
        }

        /**
         * True when endDate lies more than years × 31,536,000 seconds from now and the period is
         * shorter than days × 86,400 seconds. With 0.25 and 93, that means more than 7,884,000
         * seconds (91.25 days) and less than 8,035,200 seconds.
         */
        private boolean endDateIsMoreThanYearsAndDifferenceIsLessThanDays(Date now, double years, int days) {
            long intervalBetweenNowAndEndDate = CalendarUtils.timeIntervalBetweenDates(now, endDate);
            long intervalBetweenStartAndEndDate = CalendarUtils.timeIntervalBetweenDates(startDate, endDate);
            return intervalBetweenNowAndEndDate > years * secondsInYear && intervalBetweenStartAndEndDate < days * secondsInDay;
        }

        /**
         * With 1 hour, true for any period under 3,600 seconds.
         */
        private boolean differenceIsLessThanHours(int hours) {
            long intervalBetweenStartAndEndDate = CalendarUtils.timeIntervalBetweenDates(startDate, endDate);
            return intervalBetweenStartAndEndDate < hours * secondsInHour;
        }
    }
}
