/*
 * Fetches impact scorecards for one sensor from a REST service and turns the reply into gauge data
 * held in static fields. The first getInstance builds a background HandlerThread, a Retrofit
 * client over OkHttp and the fixed unregistered gauge bands. Later getInstance calls only clear
 * the last results. getScoreCardsForSensorCall queues work on that thread, which resets state,
 * runs the blocking POST, parses ranges and scores into parallel angle and color lists, and then
 * reports state changes and the result to the registered delegate. Readers use the static getters
 * once the Completed callback arrives.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge.models;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * All state is static; the private constructor and instance exist only so getInstance can tell a
 * first call from later ones.
 */
public class ImpactingRangeManager {
    /** Base URL of the scorecards API; the start and the tests point it at the local cloud. */
    public static String SCORECARDS_URL = "https://scorecards.example/";
    /**
     * Set by every getInstance call and read back only through isIsUnregistered; the parsing path
     * takes its own parameter instead.
     */
    private static boolean isUnregistered;

    /**
     * Seven fixed bands built once in initialize. Together with anglesForUnregisteredRanges and
     * originalColorsForUnregistered they form parallel lists, where index i of each list describes
     * the same band.
     */
    private static List<ImpactingRange> unRegisteredRanges;
    private static List<Float> anglesForUnregisteredRanges;
    private static List<Integer> originalColorsForUnregistered;
    /**
     * Ranges from the last response. anglesForRanges and originalColors are filled from it in the
     * same order, so an index into the angle list is also an index into ranges; setScores relies
     * on this when it reads the summary literal.
     */
    private static List<ImpactingRange> ranges;
    private static List<Float> anglesForRanges;
    private static List<Integer> originalColors;
    /**
     * Used only to color ISO scores; it is never turned into angles.
     */
    private static List<ImpactingRange> isoRanges;
    /**
     * Display string built by setScoresDateTime, not the raw server value.
     */
    private static String scoresDateTime;
    private static String scoresDescriptionTitle;
    private static String scoresDescriptionText;
    private static String scoresExplanationText;
    /**
     * Scores that are neither summary nor ISO, in response order; the summary score goes to the
     * summary fields instead.
     */
    private static List<ImpactingScore> scores;
    private static List<ImpactingScore> isoScores;
    private static double summaryScore;
    /**
     * Position of the summary marker in degrees on a 180-degree gauge, derived from summaryScore.
     */
    private static double summaryScoreAngle;
    private static int summaryScoreTriangleColor;
    /**
     * Index into ranges and originalColors of the band that holds the summary marker; it is 0 both
     * for the first band and for the green fallback.
     */
    private static int summaryScoreTriangleColorIndex;
    private static String summaryLocalizedLiteral;
    private static String summaryLocalizedText;
    /**
     * errorLocalizedLiteral and the two noData strings are loaded once in initialize and survive
     * reset. errorLocalizedTitle belongs to a single call: every failing path of the sync call
     * sets it, and success or reset clears it.
     */
    private static String errorLocalizedLiteral;
    private static String errorLocalizedTitle;
    private static String noDataLocalizedLiteral;
    private static String noDataLocalizedTitle;

    /**
     * Formats the six sensor values that are sent as query parameters.
     */
    private static DecimalFormat valueFormatter;

    /**
     * These four are replaced together by generateThread, which setDashboardDelegate(null) calls
     * after tearing down the old thread.
     */
    private static HandlerThread getScoreCardsThread;
    private static Handler getScoreCardsHandler;
    private static OkHttpClient okHttpClient;
    private static Dispatcher dispatcher;
    private static Retrofit retrofit;
    private static Handler uiHandler;
    private static ConnectivityManager mManager;

    // Singleton
    private static ImpactingRangeManager instance = null;

    /**
     * Guards callState alone; delegate access uses delegateLock, and the shown code never nests
     * the two locks.
     */
    private static final Object callStateLock = new Object();
    private static GetScoreCardsAPICallState callState = GetScoreCardsAPICallState.NotStarted;

    private static final Object delegateLock = new Object();
    /**
     * Registered listener. While it is null, the after-trends entry point queues nothing and the
     * worker skips its callbacks.
     */
    private static OnGetScoreCardsAPICallCompletionHandler dashboardDelegate;

    private ImpactingRangeManager() {
    }

    /**
     * Must run before any other method, because initialize creates the lists and the connectivity
     * manager and generateThread creates the handler that the rest use. The flag is stored on
     * every call, and later calls clear all previous results through reset.
     */
    public static ImpactingRangeManager getInstance(final boolean isUnregistered) {
        ImpactingRangeManager.isUnregistered = isUnregistered;
        if (instance == null) {
            instance = new ImpactingRangeManager();
            generateThread();
            initialize();
        } else {
            reset();
        }
        return instance;
    }

    private static void initialize() {
        uiHandler = new Handler(Looper.getMainLooper());
        mManager = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Forcing '.' as the separator keeps the decimal point fixed whatever the device locale
        // uses: 0.5 becomes "0.50" and 3 becomes "3.00", never "3,00".
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        valueFormatter = new DecimalFormat("##0.00", symbols);
        valueFormatter.setMaximumFractionDigits(2);
        valueFormatter.setMinimumFractionDigits(2);
        valueFormatter.setMinimumIntegerDigits(1);

        final Context localizedContext = App.context;
        unRegisteredRanges = new ArrayList<>();

        // Colors are ARGB ints, so an opaque color such as 0xFF336699 becomes "#ff336699", with
        // the alpha first.
        int originalColor1 = ContextCompat.getColor(localizedContext, R.color.back_border);
        int originalColor2 = ContextCompat.getColor(localizedContext, androidx.appcompat.R.color.primary_material_light);
        String unregisteredLiteral = localizedContext.getString(R.string.literal_for_unregistered);
        // Bands run from 100 down to 0. Four wide bands of the first color are separated by narrow
        // 2-point bands of the second color (75-77, 50-52, 25-27) with no literal, and together
        // they cover 0 to 100 without gaps.
        unRegisteredRanges.add(new ImpactingRange(77, 100, "#" + Integer.toHexString(originalColor1), unregisteredLiteral));
        unRegisteredRanges.add(new ImpactingRange(75, 77, "#" + Integer.toHexString(originalColor2), ""));
        unRegisteredRanges.add(new ImpactingRange(52, 75, "#" + Integer.toHexString(originalColor1), unregisteredLiteral));
        unRegisteredRanges.add(new ImpactingRange(50, 52, "#" + Integer.toHexString(originalColor2), ""));
        unRegisteredRanges.add(new ImpactingRange(27, 50, "#" + Integer.toHexString(originalColor1), unregisteredLiteral));
        unRegisteredRanges.add(new ImpactingRange(25, 27, "#" + Integer.toHexString(originalColor2), ""));
        unRegisteredRanges.add(new ImpactingRange(0, 25, "#" + Integer.toHexString(originalColor1), unregisteredLiteral));

        anglesForUnregisteredRanges = new ArrayList<>();
        originalColorsForUnregistered = new ArrayList<>();
        // Must come after the two unregistered lists are created, since it appends to them.
        setImpactingRangeWrappers(true);

        // The lists exist, empty, before any fetch, so reset and the getters never meet null.
        ranges = new ArrayList<>();
        anglesForRanges = new ArrayList<>();
        originalColors = new ArrayList<>();

        isoRanges = new ArrayList<>();

        scores = new ArrayList<>();
        isoScores = new ArrayList<>();

        errorLocalizedLiteral = localizedContext.getString(R.string.error_asset_score);
        noDataLocalizedLiteral = localizedContext.getString(R.string.no_data_asset_score);
        noDataLocalizedTitle = localizedContext.getString(R.string.no_data_asset_score_title);
    }

    /**
     * Also runs again after closeThread, giving a fresh thread, handler, client and Retrofit.
     * SCORECARDS_URL is read here, so a new base URL only takes effect at the next generateThread.
     */
    private static void generateThread() {
        // Thread used for all the API Calls
        getScoreCardsThread = new HandlerThread("GetScoreCardsThread", Process.THREAD_PRIORITY_BACKGROUND);
        getScoreCardsThread.start();
        Looper looper = getScoreCardsThread.getLooper();
        getScoreCardsHandler = new Handler(looper);

        // OkHttpClient with timeout of 60 seconds, will be common in all API calls
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // Init OkHttp dispatcher
        dispatcher = okHttpClient.dispatcher();
        // The calls below use execute() on the single worker thread, which already runs them one
        // at a time. The dispatcher is kept so that closeThread can cancel a running call.
        dispatcher.setMaxRequests(1);
        dispatcher.setMaxRequestsPerHost(1);
        retrofit = new Retrofit.Builder()
                .baseUrl(SCORECARDS_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Synchronized on the class like parseScoreCardsData, so a reset and a parse never interleave.
     * Lists are cleared in place, so lists obtained earlier from the getters are emptied too; the
     * unregistered lists and the fixed texts are kept.
     */
    private static synchronized void reset() {
        ranges.clear();
        anglesForRanges.clear();
        originalColors.clear();
        isoRanges.clear();
        scores.clear();
        isoScores.clear();
        scoresDateTime = null;
        scoresDescriptionTitle = null;
        scoresDescriptionText = null;
        scoresExplanationText = null;
        summaryScore = 0;
        summaryScoreAngle = 0;
        summaryScoreTriangleColor = 0;
        summaryScoreTriangleColorIndex = 0;
        summaryLocalizedLiteral = null;
        summaryLocalizedText = null;
        errorLocalizedTitle = null;
    }

    /**
     * Queues a fetch only while a delegate is registered, so trend updates that arrive with no
     * listener cause no network request.
     */
    public static void getScoreCardsForSensorCallAfterNewTrendsHaveBeenObtained(final String macAddress, final LEPacket sensorInfo, final VrmsRecord latestVrmsRecord) {
        synchronized (delegateLock) {
            if (dashboardDelegate != null) {
                getScoreCardsForSensorCall(macAddress, sensorInfo, latestVrmsRecord);
            }
        }
    }

    /**
     * Unconditional form: it queues the fetch even with no delegate, in which case the results
     * still land in the static fields but nobody is told.
     */
    public static void getScoreCardsForSensorCall(final String macAddress, final LEPacket sensorInfo, final VrmsRecord latestVrmsRecord) {
        getScoreCardsHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means readers polling during InProgress see empty data rather
                // than the previous results.
                reset();

                // State changes and callbacks run on this worker thread, not the main looper, so a
                // delegate that updates views must switch threads itself.
                setCallState(GetScoreCardsAPICallState.InProgress);
                synchronized (delegateLock) {
                    if (dashboardDelegate != null) {
                        dashboardDelegate.onGetScoreCardsAPICallStateChange(GetScoreCardsAPICallState.InProgress);
                    }
                }
                // Blocks this thread until the POST finishes or times out (60 s per phase). A null
                // result means failure, with the reason left in errorLocalizedTitle.
                final GetScoreCardsResponse.Data response = getScoreCardsForSensorSyncCall(macAddress, sensorInfo, latestVrmsRecord);
                if (response != null) {
                    parseScoreCardsData(response);
                }
                // Completed is reported for failures too. onResponse then receives a non-null
                // error text with null data, or a null error on success.
                setCallState(GetScoreCardsAPICallState.Completed);
                synchronized (delegateLock) {
                    if (dashboardDelegate != null) {
                        dashboardDelegate.onGetScoreCardsAPICallStateChange(GetScoreCardsAPICallState.Completed);
                    }
                    if (dashboardDelegate != null) {
                        dashboardDelegate.onResponse(errorLocalizedTitle, response);
                    }
                }
            }
        });
    }

    public static GetScoreCardsAPICallState getCallState() {
        // Read under callStateLock because the worker thread writes this value.
        synchronized (callStateLock) {
            return callState;
        }
    }

    private static void setCallState(final GetScoreCardsAPICallState callState) {
        synchronized (callStateLock) {
            ImpactingRangeManager.callState = callState;
        }
    }

    /**
     * Passing null tears down the worker: pending fetches are dropped, an in-flight request is
     * cancelled, the state returns to NotStarted, and a new thread and client are built so later
     * calls still have a handler to post to. A non-null delegate is only stored; it does not start
     * a fetch.
     */
    public static void setDashboardDelegate(final OnGetScoreCardsAPICallCompletionHandler delegate) {
        if (delegate == null) {
            closeThread();
            setCallState(GetScoreCardsAPICallState.NotStarted);
        }
        synchronized (delegateLock) {
            dashboardDelegate = delegate;
        }
        if (delegate == null) {
            generateThread();
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every queued runnable, and quit stops the looper
     * without running them. cancelAll makes a blocking execute() in the running task fail with an
     * IOException, which the sync call maps to the no-connection text.
     */
    private static void closeThread() {
        getScoreCardsHandler.removeCallbacksAndMessages(null);
        getScoreCardsThread.quit();
        try {
            getScoreCardsThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        dispatcher.cancelAll();
    }

    /**
     * Returns the response data, or null with errorLocalizedTitle set. The text is the
     * no-connection one when offline, when the stored account id is four characters or shorter, or
     * when the request throws. It is the server's JSON "message" for a non-2xx reply, or the
     * generic server text if that message cannot be read. Only success sets errorLocalizedTitle to
     * null.
     */
    private static GetScoreCardsResponse.Data getScoreCardsForSensorSyncCall(final String macAddress, final LEPacket sensorInfo, final VrmsRecord latestVrmsRecord) {
        GetScoreCardsResponse.Data data;
        if (isNetworkReachable()) {

            final String accountId = KeyStoreController.getKeyStore().getString("accountID", "");
            // An id such as "1234" fails this check, and so does the "" default.
            if (accountId != null && accountId.length() > 4) {
                final GetScoreCards webService = retrofit.create(GetScoreCards.class);
                // The locale is the language code of the default locale
                final String locale = Locale.getDefault().getLanguage();
                // latestVrmsRecord is dereferenced here, outside the try, so it must not be null.
                // Each value goes out with two decimals and a point separator.
                final String xVrms = valueFormatter.format(latestVrmsRecord.getXvrmsInIPS());
                final String yVrms = valueFormatter.format(latestVrmsRecord.getYvrmsInIPS());
                final String zVrms = valueFormatter.format(latestVrmsRecord.getZvrmsInIPS());
                final String xKurtosis = valueFormatter.format(latestVrmsRecord.getScaledKurtosisX());
                final String yKurtosis = valueFormatter.format(latestVrmsRecord.getScaledKurtosisY());
                final String zKurtosis = valueFormatter.format(latestVrmsRecord.getScaledKurtosisZ());
                final Date currentDate = new Date();
                // The same server-format timestamp is used for the date query parameter and inside
                // the body.
                final SimpleDateFormat serverDateFormat = CalendarUtils.ITTServerPerISODateFormatter();
                final String currentDateString = serverDateFormat.format(currentDate);
                // Seven days is 604,800,000 ms; the result is the lower bound handed to
                // getAllTrends.
                final Long oneWeekAgoMillis = System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
                final ImpactingScoreRequestBody body = ImpactingScoreRequestBody.generateRequestBodyFromTrendRecords(sensorInfo,
                        DBHelper.getInstance().getAllTrends(macAddress, sensorInfo, oneWeekAgoMillis), currentDateString);
                final Call<GetScoreCardsResponse> getScoreCards = webService.getScoreCardsForSensor(
                        macAddress,
                        KeyStoreController.getKeyStore().getString("sessionid", null),
                        accountId,
                        locale,
                        ITTiAlertGetiAlertData.getAppVersion(),
                        ITTiAlertGetiAlertData.getPlatform(),
                        ITTiAlertGetiAlertData.getPlatformVersion(),
                        xVrms,
                        yVrms,
                        zVrms,
                        xKurtosis,
                        yKurtosis,
                        zKurtosis,
                        currentDateString,
                        body);
                try {
                    final Response<GetScoreCardsResponse> getScoreCardsResponse = getScoreCards.execute();
                    if (getScoreCardsResponse.isSuccessful()) {
                        // If a 2xx reply had no body, body() would be null and the
                        // NullPointerException would be caught by the RuntimeException branch.
                        data = getScoreCardsResponse.body().data;
                        errorLocalizedTitle = null;
                    } else {
                        data = null;
                        try {
                            // A missing "message" key, a non-string value or a body that is not
                            // JSON all fall into the catch below.
                            JSONObject obj = new JSONObject(getScoreCardsResponse.errorBody().string());
                            // message contains the error description for the user
                            errorLocalizedTitle = (String) obj.get("message");
                        } catch (Exception ex) {
                            errorLocalizedTitle = App.context.getString(R.string.server_com_error);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    data = null;
                    errorLocalizedTitle = App.context.getString(R.string.no_connection_asset_score);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    data = null;
                    errorLocalizedTitle = App.context.getString(R.string.no_connection_asset_score);
                }
            } else {
                data = null;
                errorLocalizedTitle = App.context.getString(R.string.no_connection_asset_score);
            }
        } else {
            data = null;
            errorLocalizedTitle = App.context.getString(R.string.no_connection_asset_score);
        }
        return data;
    }

    /**
     * Only CONNECTED counts; CONNECTING, any other state, or no active network gives false.
     */
    private static boolean isNetworkReachable() {
        final NetworkInfo currentNetworkInfo = mManager.getActiveNetworkInfo();
        if (currentNetworkInfo == null) {
            return false;
        }
        return (currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * Runs under the class lock and after reset, so the wrapper step appends to empty angle and
     * color lists. ranges must be assigned before setImpactingRangeWrappers and setScores, since
     * both read it. Range lists missing from the reply become empty lists.
     */
    private static synchronized void parseScoreCardsData(final GetScoreCardsResponse.Data data) {
        ranges = data.ranges != null ? data.ranges : new ArrayList<ImpactingRange>();
        isoRanges = data.isoRanges != null ? data.isoRanges : new ArrayList<ImpactingRange>();
        scoresDateTime = setScoresDateTime(data.scoresDateTime);
        scoresDescriptionTitle = data.scoresDescriptionTitle;
        scoresDescriptionText = data.scoresDescriptionText;
        scoresExplanationText = data.scoresExplanationText;
        setImpactingRangeWrappers(false);
        setScores(data.scores);
    }

    /**
     * Despite its name it returns a value: the server timestamp re-rendered as a three-letter
     * English month, a two-digit day and a four-digit year. A null, empty, literal "null" or
     * unparseable value falls back to the current date, so the result is never null.
     */
    private static String setScoresDateTime(String scoresDateTime) {
        Date scoreDate;
        SimpleDateFormat dateFormatter = CalendarUtils.ITTServerPerISODateFormatter();
        if (scoresDateTime == null || scoresDateTime.isEmpty() || scoresDateTime.equals("null")) {
            scoreDate = null;
        } else {
            try {
                scoreDate = dateFormatter.parse(scoresDateTime);
            } catch (ParseException e) {
                e.printStackTrace();
                scoreDate = null;
            }
        }
        if (scoreDate == null) {
            scoreDate = new Date();
        }
        // Fixed to US English so month names do not follow the device language.
        final Locale currentLocale = new Locale("en", "US");
        SimpleDateFormat displayFormatter = new SimpleDateFormat("MMM dd, yyyy", currentLocale);
        return displayFormatter.format(scoreDate);
    }

    /**
     * Appends one angle and one color per range, in range order, without clearing. The target
     * lists must be empty beforehand: new in initialize, or cleared by reset before a parse. A
     * null or empty range list adds nothing.
     */
    private static void setImpactingRangeWrappers(boolean isUnregistered) {
        List<ImpactingRange> allRanges;
        if (isUnregistered) {
            allRanges = unRegisteredRanges;
        } else {
            allRanges = ranges;
        }
        if (allRanges != null && !allRanges.isEmpty()) {
            ImpactingRangeWrapper wrapper;
            for (ImpactingRange range : allRanges) {
                wrapper = new ImpactingRangeWrapper(range);
                if (isUnregistered) {
                    anglesForUnregisteredRanges.add(wrapper.getAngle());
                    originalColorsForUnregistered.add(wrapper.getOriginalColor());
                } else {
                    anglesForRanges.add(wrapper.getAngle());
                    originalColors.add(wrapper.getOriginalColor());
                }
            }
        }
    }

    /**
     * Sorts scores three ways. ISO scores are colored from isoRanges and go to isoScores. The
     * summary fills the summary fields and is not added to scores. All others are colored from
     * ranges and go to scores. If several summaries arrive, the last one wins.
     */
    private static void setScores(List<ImpactingScore> allScores) {
        if (allScores != null && !allScores.isEmpty()) {
            for (ImpactingScore score : allScores) {
                if (!score.isIsoScore()) {
                    if (score.isSummary()) {
                        summaryScore = score.getScore();
                        // Example: a score of 62 gives progress 0.62 and an angle of 111.6
                        // degrees. The angle must be set before computeSummaryScoreColorAndIndex
                        // reads it.
                        summaryScoreAngle = 180 * getSummaryScoreProgress(summaryScore);
                        computeSummaryScoreColorAndIndex();
                        // The chosen index also indexes ranges because the angle list was built
                        // from ranges in order. With no ranges the fallback index 0 would be out
                        // of bounds, hence the empty check.
                        summaryLocalizedLiteral = ranges.isEmpty() ? null : ranges.get(summaryScoreTriangleColorIndex).getLocalizedLiteral();
                        summaryLocalizedText = score.getLocalizedText();
                    } else {
                        computeScoreColorAndLiteral(score);
                        scores.add(score);
                    }
                } else {
                    computeIsoScoreColorAndLiteral(score);
                    isoScores.add(score);
                }
            }
        }
    }

    /**
     * Maps a 0-100 score to a 0-1 fraction: 40 gives 0.4, -30 gives 0.3 because of abs, and 150 is
     * capped at 1.
     */
    private static double getSummaryScoreProgress(double score) {
        // Summary score progress delta (high-low)
        final double deltaP = 100 - 0;
        // Compute the fraction of the score inside the range min-max (score/deltaP), capped at 1
        final double radiansP = Math.abs((score - 0) / deltaP);
        return radiansP > 1 ? 1 : radiansP;
    }

    /**
     * Adds up the band angles in order and picks the first band whose running total reaches the
     * marker. With angles 45, 90, 45 and a marker at 111.6, the totals are 45 and then 135, so
     * index 1 is chosen. A marker beyond the total but within 180 takes the last band; empty lists
     * fall back to gauge green at index 0.
     */
    private static void computeSummaryScoreColorAndIndex() {
        final List<Float> angles = anglesForRanges;
        final List<Integer> colors = originalColors;
        if (!angles.isEmpty() && !colors.isEmpty()) {
            float angle = 0;
            final int sz = angles.size();
            for (int i = 0; i < sz; i++) {

                angle += angles.get(i);

                if (summaryScoreAngle <= angle) {
                    summaryScoreTriangleColor = colors.get(i);
                    summaryScoreTriangleColorIndex = i;
                    return;
                }
            }

            // Past the summed range angles but still on the gauge: use the last range
            if (summaryScoreAngle <= 180) {
                summaryScoreTriangleColor = colors.get(sz - 1);
                summaryScoreTriangleColorIndex = sz - 1;
                return;
            }
        }
        summaryScoreTriangleColor = ContextCompat.getColor(App.context, R.color.gauge_green_color);
        summaryScoreTriangleColorIndex = 0;
    }

    /**
     * Uses the first range in list order whose inclusive bounds contain the score, so a value on a
     * shared boundary, such as 75 between 52-75 and 75-77, takes whichever range is listed first.
     * With no match the score keeps color 0 and a null literal.
     */
    private static void computeScoreColorAndLiteral(ImpactingScore score) {
        final double scoreValue = score.getScore();
        for (ImpactingRange range : ranges) {
            final double minValue = range.getMinimumValue();
            final double maxValue = range.getMaximumValue();
            if (minValue <= scoreValue && scoreValue <= maxValue) {
                score.setScoreColor(range.getColor());
                score.setLocalizedLiteral(range.getLocalizedLiteral());
                break;
            }
        }
    }

    /**
     * Same first-match rule as computeScoreColorAndLiteral, but checked against isoRanges.
     */
    private static void computeIsoScoreColorAndLiteral(ImpactingScore score) {
        double scoreValue = score.getScore();
        for (ImpactingRange range : isoRanges) {
            double minValue = range.getMinimumValue();
            double maxValue = range.getMaximumValue();
            if (minValue <= scoreValue && scoreValue <= maxValue) {
                score.setScoreColor(range.getColor());
                score.setLocalizedLiteral(range.getLocalizedLiteral());
                break;
            }
        }
    }

    public static boolean isIsUnregistered() {
        return isUnregistered;
    }

    public static List<Float> getAnglesForUnregisteredRanges() {
        return anglesForUnregisteredRanges;
    }

    public static List<Integer> getOriginalColorsForUnregistered() {
        return originalColorsForUnregistered;
    }

    /**
     * Live list: reset clears it in place and the worker thread appends to it, so it is complete
     * only after the Completed callback.
     */
    public static List<Float> getAnglesForRanges() {
        return anglesForRanges;
    }

    public static List<Integer> getOriginalColors() {
        return originalColors;
    }

    public static String getScoresDateTime() {
        return scoresDateTime;
    }

    public static String getScoresDescriptionTitle() {
        return scoresDescriptionTitle;
    }

    public static String getScoresDescriptionText() {
        return scoresDescriptionText;
    }

    public static String getScoresExplanationText() {
        return scoresExplanationText;
    }

    /**
     * Filled on the worker thread; it stays empty until a fetch completes with data.
     */
    public static List<ImpactingScore> getScores() {
        return scores;
    }

    public static List<ImpactingScore> getIsoScores() {
        return isoScores;
    }

    public static double getSummaryScore() {
        return summaryScore;
    }

    public static double getSummaryScoreAngle() {
        return summaryScoreAngle;
    }

    public static int getSummaryScoreTriangleColor() {
        return summaryScoreTriangleColor;
    }

    public static int getSummaryScoreTriangleColorIndex() {
        return summaryScoreTriangleColorIndex;
    }

    public static String getSummaryLocalizedLiteral() {
        return summaryLocalizedLiteral;
    }

    public static String getSummaryLocalizedText() {
        return summaryLocalizedText;
    }

    public static String getErrorLocalizedLiteral() {
        return errorLocalizedLiteral;
    }

    /**
     * Null after a successful fetch or a reset; set by every failing path of a fetch.
     */
    public static String getErrorLocalizedTitle() {
        return errorLocalizedTitle;
    }

    public static String getNoDataLocalizedLiteral() {
        return noDataLocalizedLiteral;
    }

    public static String getNoDataLocalizedTitle() {
        return noDataLocalizedTitle;
    }

    /**
     * Gson target for the reply; data is the payload passed to onResponse.
     */
    public static class GetScoreCardsResponse extends ITTiAlertGetiAlertData.APIResponse {
        public Data data;

        public GetScoreCardsResponse(final String status,
                                     final String message,
                                     final String error,
                                     final Data data) {
            super(status, message, error);
            this.data = data;
        }

        /**
         * Gson fills scoresExplanationText from JSON like the other fields, even though the
         * constructor takes no parameter for it.
         */
        public static class Data {

            public List<ImpactingRange> ranges, isoRanges;
            public String scoresDateTime;
            public String scoresDescriptionTitle;
            public String scoresDescriptionText;
            public String scoresExplanationText;
            public List<ImpactingScore> scores;

            public Data(List<ImpactingRange> ranges,
                        List<ImpactingRange> isoRanges,
                        String scoresDateTime,
                        String scoresDescriptionTitle,
                        String scoresDescriptionText,
                        List<ImpactingScore> scores) {
                this.ranges = ranges;
                this.isoRanges = isoRanges;
                this.scoresDateTime = scoresDateTime;
                this.scoresDescriptionTitle = scoresDescriptionTitle;
                this.scoresDescriptionText = scoresDescriptionText;
                this.scores = scores;
            }
        }
    }

    /**
     * Each fetch moves from InProgress to Completed; clearing the delegate sets NotStarted again.
     */
    public enum GetScoreCardsAPICallState {
        NotStarted,
        InProgress,
        Completed
    }

    /**
     * The MAC address fills the path; session and client details go in headers; the six sensor
     * values and the date go as query parameters; the trend body is sent as JSON.
     */
    private interface GetScoreCards {
        @POST("api/v1/sensors/{macAddress}/scorecards")
        Call<GetScoreCardsResponse> getScoreCardsForSensor(
                @Path("macAddress") final String macAddress,
                @Header("Authorization") final String sessionID,
                @Header("accountid") final String accountID,
                @Header("locale") final String locale,
                @Header("appversion") final String appVersion,
                @Header("platform") final String platform,
                @Header("platformversion") final String platformVersion,
                @Query("vrmsX") final String vrmsX,
                @Query("vrmsY") final String vrmsY,
                @Query("vrmsZ") final String vrmsZ,
                @Query("kurtosisX") final String kurtosisX,
                @Query("kurtosisY") final String kurtosisY,
                @Query("kurtosisZ") final String kurtosisZ,
                @Query("date") final String date,
                @Body ImpactingScoreRequestBody impactingScoreRequestBody
        );
    }

    /**
     * Both methods are called on the worker thread while delegateLock is held, in this order:
     * InProgress, then Completed, then onResponse.
     */
    public interface OnGetScoreCardsAPICallCompletionHandler {
        void onResponse(String error, GetScoreCardsResponse.Data data);

        void onGetScoreCardsAPICallStateChange(GetScoreCardsAPICallState callState);
    }
}
