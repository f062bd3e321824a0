/*
 * Shows a device's trend charts as a tabbed ViewPager of step pages, and fills them with series
 * computed off the main thread. When its view is created it reads the active peripheral. It then
 * starts a HandlerThread that loads the trend records, builds a TrendsChartHelper and posts the
 * result back to the main looper. The result is handed to whichever step fragment is visible
 * (visibleDelegate), either when the job ends or later, when that page's chart starts up or is
 * selected. reset, the series job and showSpecificSeries share one lock. Static maps give every
 * series type a line color, an area color and a title, shared by all instances.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ObjectBox;
import com.google.android.material.tabs.TabLayout;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.os.Process.THREAD_PRIORITY_BACKGROUND;

/**
 * The host activity must implement TrendsListener, and each step fragment from the adapter must be
 * a TrendsStepFragment that implements onTrendsDataComputed.
 */
public class TrendsFragment extends Fragment{

    /**
     * These static colors are resolved when the class is first loaded, so App.context must already
     * be set by then.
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
     * All three maps are keyed by series type and hold 16 entries, in four color groups. For
     * example, VRMS_X, GRMS_X and BRMS1_X all draw in red_color with red_area_color fill.
     */
    protected static Map<iAlert3TimestampedRecord.SeriesType, Integer> colorMap;
    protected static Map<iAlert3TimestampedRecord.SeriesType, Integer> areaColorMap;
    protected static Map<iAlert3TimestampedRecord.SeriesType, String> titlesMap;
    protected static Typeface axisTypefaceStyle;
    protected static AxisStyle defaultStyle;

    static {
        colorMap = new HashMap<>();
        colorMap.put(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, gray_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_X, red_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_Y, green_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_Z, blue_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.FRMS, gray_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_X, red_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_Y, green_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_Z, blue_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, gray_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_X, red_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Y, green_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Z, blue_color);

        colorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, gray_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, red_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, green_color);
        colorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, blue_color);


        areaColorMap = new HashMap<>();
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, gray_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_X, red_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_Y, green_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_Z, blue_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.FRMS, gray_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_X, red_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_Y, green_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_Z, blue_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, gray_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_X, red_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Y, green_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Z, blue_area_color);

        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, gray_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, red_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, green_area_color);
        areaColorMap.put(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, blue_area_color);


        titlesMap = new HashMap<>();
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, App.context.getString(R.string.chart_title_tempereture));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_X, App.context.getString(R.string.chart_title_x));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_Y, App.context.getString(R.string.chart_title_y));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.VRMS_Z, App.context.getString(R.string.chart_title_z));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.FRMS, App.context.getString(R.string.chart_title_frms));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_X, App.context.getString(R.string.chart_title_grms_x));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_Y, App.context.getString(R.string.chart_title_grms_y));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.GRMS_Z, App.context.getString(R.string.chart_title_grms_z));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, App.context.getString(R.string.chart_title_brms2_z));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_X, App.context.getString(R.string.chart_title_brms1_x));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Y, App.context.getString(R.string.chart_title_brms1_y));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.BRMS1_Z, App.context.getString(R.string.chart_title_brms1_z));

        titlesMap.put(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, App.context.getString(R.string.chart_title_oil_temperature));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, App.context.getString(R.string.chart_title_oil_water));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, App.context.getString(R.string.chart_title_oil_dielectric));
        titlesMap.put(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, App.context.getString(R.string.chart_title_oil_level));



        //Axis styles
        axisTypefaceStyle = Typeface.createFromAsset(App.context.getAssets(), "fonts/BlenderPro-Book.ttf");

        // This must come after the typeface is created, because createDefaultStyle reads
        // axisTypefaceStyle through getAxisTypefaceStyle; in the other order the labels would get
        // a null typeface.
        defaultStyle = createDefaultStyle();
    }

    /**
     * The getters return the shared static maps and style themselves, so a change made by one
     * caller is seen by every chart.
     */
    public static Map<iAlert3TimestampedRecord.SeriesType, Integer> getColorMap(){
        return colorMap;
    }

    public static Map<iAlert3TimestampedRecord.SeriesType, Integer> getAreaColorMap(){
        return areaColorMap;
    }

    public static Map<iAlert3TimestampedRecord.SeriesType, String> getTitlesMap(){
        return titlesMap;
    }


    public static Typeface getAxisTypefaceStyle(){
        return axisTypefaceStyle;
    }

    public static AxisStyle getDefaultStyle(){
        return defaultStyle;
    }


    private TrendsListener mListener;
    private Context mContext;
    /**
     * This is the step fragment on the current page, and the only one that receives series; it is
     * reassigned whenever the visible step may have changed.
     */
    private onTrendsDataComputed visibleDelegate;
    private onChartInitializedHandler mOnChartInitializedHandler;
    private ViewPager mPager;
    private TrendsStepAdapter mAdapter;

    /**
     * deviceName, sensorType, packet and orientation are filled by setPeripheralType before the
     * series job starts, and the job reads them from its own thread.
     */
    private String deviceName;
    private ITTPeripheral.SensorType sensorType;
    private LEPacket packet;
    private SensorOpenSpace orientation;



    public TrendsFragment() {
        // Required empty public constructor
    }

    /**
     * The device name is stored under "dText", the same key setPeripheralType reads back, so the
     * fragment must be created here for getArguments to hold it.
     */
    public static TrendsFragment newInstance(String deviceName) {
        TrendsFragment fragment = new TrendsFragment();
        //Attach "arguments".
        //Set any arguments by passing them when creating a new
        // instance of the featured Fragment with the desired arguments.
        // Think of this as a custom constructor that takes arguments.

        // 1. Create a new "Bundle". (The Bundle is a data type that is used to pass information between Activities and Fragments.)
        Bundle args = new Bundle();

        // 2. Add the argument as a key-value pair to the bundle.
        args.putString("dText", deviceName);

        // 3. Set the “Bundle” as the “Fragment” "arguments".
        fragment.setArguments(args);

        //Return the “Fragment” instance by returning the local “fragment” reference.
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        try {
            // A host that does not implement TrendsListener fails at attach time, with the
            // activity's toString as the exception message.
            mListener = (TrendsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so trendsList stays loaded and
        // createSeriesConcurrently skips the database query when it is already set.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The peripheral must be read before initialize posts the series job, since that job uses
        // sensorType, deviceName and packet.
        setPeripheralType();
        initialize();

        // configureUI looks up the pager and tabs in this view, so it must be inflated first. The
        // series job may already be running, and its result reaches the pages only through the
        // main handler.
        view = inflater.inflate(R.layout.fragment_ialert3_trends, null);
        //configureUI
        configureUI();

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (seriesThread != null) {
            // Quitting the looper drops any series job still queued but not yet started.
            seriesThread.quit();
        }
    }

    public void reset(){
        // Holding the lock means reset cannot interleave with a running series job. Once it has
        // run, a queued job sees mainHandler as null and returns without loading.
        synchronized (lock) {




            mContext = null;
            mListener = null;

            view = null;
            // Clearing the cached records makes the next series job query the database again.
            trendsList = null;
            // This also removes a result runnable already posted to the main looper, so stale
            // series are never handed to a delegate after reset.
            closeThreadPool();
            if (trendsChartHelper != null) {
                trendsChartHelper.closeThreadPoolForTrendsChart();
                trendsChartHelper = null;
            }
            visibleDelegate = null;
            mOnChartInitializedHandler = null;

            mPager = null;
            if (mAdapter != null){
                mAdapter.clear();
            }

            mAdapter = null;

        }

    }

    private void setPeripheralType(){
        // This throws if the fragment was not made through newInstance or if no active peripheral
        // is set.
        deviceName = getArguments().getString("dText");
        ITTPeripheral device = ScanScreenHelper.getActivePeripheral();
        sensorType = device.getSensorType();
        packet = (LEPacket) device.getPacket();
        orientation = device.getSensorOpenSpace();
    }


    private Handler seriesHandler;
    private HandlerThread seriesThread;
    private Handler mainHandler;

    /**
     * This flag is only written on the main thread, in initialize and in the posted result, so the
     * unlocked reads in onChartInitialized and onPageSelected see it without the lock.
     */
    private boolean seriesComputed = false;

    private void initialize() {
        // A retained instance can create its view more than once, so any earlier thread is stopped
        // and a fresh one is started each time.
        if (seriesThread != null) {
            seriesThread.quit();
        }
        seriesComputed = false;
        seriesThread = new HandlerThread("TrendsSeriesThread", THREAD_PRIORITY_BACKGROUND);
        seriesThread.start();
        Looper seriesThreadLooper = seriesThread.getLooper();
        seriesHandler = new Handler(seriesThreadLooper);
        mainHandler = new Handler(Looper.getMainLooper());


        Runnable runnable = new Runnable() {
            public void run() {
                createSeriesConcurrently();
            }
        };
        // The job runs on the background looper, so onCreateView returns without waiting for the
        // records.
        seriesHandler.post(runnable);
    }

    private List<iAlert3TrendRecord> trendsList;
    private TrendsChartHelper trendsChartHelper;


    /**
     * The lock guards trendsChartHelper, trendsList and the handlers across the series thread and
     * the main thread.
     */
    private final Object lock = new Object();

    /**
     * Runs on the series thread under the same lock as reset and showSpecificSeries.
     */
    private void createSeriesConcurrently(){
        synchronized (lock) {
            // A null mainHandler means reset has run, so there is nowhere to deliver the result.
            if (mainHandler == null) return;
            Log.d("Threads.Debug", "will: createTrendSeries.FOR Sublists: ");


            if (trendsList == null) {
                trendsList = ObjectBox.getiAlert3TrendRecords(sensorType, deviceName);
            }

            // A new helper is built on every run, so a chart always gets the helper from the
            // latest job, not an earlier one.
            trendsChartHelper = new TrendsChartHelper(sensorType);

            trendsChartHelper.setTrendRecords(trendsList, 500);

            UnitsManager mUnitsManager = new UnitsManager();
            mUnitsManager.setPacket(packet);

            // The whole computation runs inside the lock, so a call to showSpecificSeries on the
            // main thread waits until it finishes instead of seeing a half-built helper.
            trendsChartHelper.computeSeriesConcurrently(mUnitsManager);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This is set only after computation, so a page that starts up earlier finds
                    // it false and waits for this runnable or a later call.
                    seriesComputed = true;
                    if (visibleDelegate != null) {
                        visibleDelegate.setSeriesToChart(trendsChartHelper);

                        if (mOnChartInitializedHandler != null) {
                            // The handler gets no series type and step 0 here, the same values
                            // used in onChartInitialized.
                            mOnChartInitializedHandler.onChartInitialized(null, 0);
                        }

                    }
                }
            });
            Log.d("Threads.Debug", "did: createTrendSeries.FOR Sublists: ");
        }

    }


    public void setmOnChartInitializedHandler(onChartInitializedHandler h){
        mOnChartInitializedHandler = h;
    }




    /**
     * step is a trends step number, not a pager index. Only the step on the current page receives
     * the series, and only once they have been computed. It takes no lock, so a step's chart
     * starting up does not wait for a running series job: seriesComputed is set on the main
     * thread only after that job has finished.
     */
    public void onChartInitialized(int step){

        // Before configureUI has run, or after reset, there is no pager yet.
        if (mPager == null) {
            return;
        }

        int currentPage = mPager.getCurrentItem();
        // The pager index is mapped to a step through the adapter's list. For example, index 0
        // gives whatever step the list holds first.
        int currentStep = mAdapter.getTrendsSteps().get(currentPage);

        // Charts on pages that are not current are ignored; they get series later through
        // onPageSelected.
        if (step == currentStep) {
            visibleDelegate = (TrendsStepFragment) mAdapter.getFragment(currentStep);
            if (visibleDelegate != null && seriesComputed) {
                visibleDelegate.setSeriesToChart(trendsChartHelper);

                if (mOnChartInitializedHandler != null) {
                    mOnChartInitializedHandler.onChartInitialized(null, 0);
                }
            }
        }

    }

    public void showSpecificSeries(iAlert3TimestampedRecord.SeriesType e){
        synchronized (lock) {

            if (mPager == null) {
                return;
            }

            int selectedPage;
            // The page is chosen by series group and sensor type. For example, GRMS_Y gives step 2
            // on iAlert3, step 3 on iAlert3OHS and step 1 otherwise. The oil series and any
            // unlisted type always give step 1.
            switch (e) {

                case TEMPERATURE:
                case VRMS_X:
                case VRMS_Y:
                case VRMS_Z:

                    if (sensorType == ITTPeripheral.SensorType.iAlert3) {

                        selectedPage = 1;

                    } else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {

                        selectedPage = 2;

                    } else {
                        selectedPage = 1;
                    }

                    break;

                case BRMS1_X:
                case BRMS1_Y:
                case BRMS1_Z:
                case BRMS2_Z:
                    if (sensorType == ITTPeripheral.SensorType.iAlert3) {

                        selectedPage = 3;

                    } else {
                        selectedPage = 1;
                    }

                    break;

                case GRMS_X:
                case GRMS_Y:
                case GRMS_Z:
                case FRMS:

                    if (sensorType == ITTPeripheral.SensorType.iAlert3) {

                        selectedPage = 2;

                    } else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {


                        selectedPage = 3;

                    } else {
                        selectedPage = 1;
                    }

                    break;

                case OIL_LEVEL:
                case OIL_WATER_CONTENT:
                case OIL_TEMPERATURE:
                case OIL_DIELECTRIC:

                    if (sensorType == ITTPeripheral.SensorType.iAlert3) {


                        selectedPage = 1;

                    } else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {


                        selectedPage = 1;

                    } else {
                        selectedPage = 1;
                    }

                    break;

                default:
                    selectedPage = 1;
                    break;

            }


            int currentPage = mPager.getCurrentItem();
            int currentStep = mAdapter.getTrendsSteps().get(currentPage);


            if (selectedPage != currentStep) {//Change visible fragment to new page.
                // The page index is taken as step minus one, so step 3 goes to index 2. Changing
                // the page also fires onPageSelected, which updates the visibility flags.
                mPager.setCurrentItem(selectedPage - 1);            //this will change the step
                currentStep = selectedPage;
            }


            // The fragment is looked up by step, so after a page change it is the newly selected
            // step's fragment.
            visibleDelegate = (TrendsStepFragment) mAdapter.getFragment(currentStep);
            if (visibleDelegate != null) {
                // Series are set before the single series is shown, so the chart has data to pick
                // from.
                visibleDelegate.setSeriesToChart(trendsChartHelper);
                visibleDelegate.showSpecificSeriesToChart(e);
            }

        }
    }

    /**
     * The style is built once, from the static initializer, and is shared by every chart that uses
     * getDefaultStyle.
     */
    private static AxisStyle createDefaultStyle(){

        final AxisStyle style = new AxisStyle();

        // Configure the style of the major grid lines
        style.getGridlineStyle().setGridlinesShown(true);


        // Configure the style of the labels on this axis
        style.getTickStyle().setLabelTypeface(getAxisTypefaceStyle());
        style.getTickStyle().setLabelOrientation(TickMark.Orientation.HORIZONTAL);
        style.getTitleStyle().setPosition(Title.Position.CENTER);

        // Tick marks are hidden and only labels and grid lines are shown.
        style.getTickStyle().setMajorTicksShown(false);
        style.getTickStyle().setMinorTicksShown(false);
        style.getTickStyle().setTickGap(1f);





        // Configure the style of the axis line
        style.setLineWidth(0f);
        style.getTickStyle().setLabelColor(Color.argb(255, 35, 52, 65));


        style.getTickStyle().setLineColor(Color.GRAY);

        // Configure the style of the label text
        style.getTickStyle().setLabelTextSize(8f);


        // Configure the style of the title
        style.getTitleStyle().setTypeface(getAxisTypefaceStyle());
        style.getTitleStyle().setTextSize(8);

        style.getTitleStyle().setMargin(2f);
        style.getTitleStyle().setPadding(0f);

        return style;
    }

    /**
     * This is only called from reset, under the lock, so no series job is mid-run. Any job is
     * either finished or still queued, and both the queued job and its pending result are removed
     * here.
     */
    private void closeThreadPool() {


        if (seriesHandler != null) {
            seriesHandler.removeCallbacksAndMessages(null);
        }
        seriesHandler = null;

        // quit stops the looper, so the thread can end, and the handlers are nulled so later code
        // knows reset has run.
        if (seriesThread != null) {
            seriesThread.quit();
        }
        seriesThread = null;

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        mainHandler = null;

    }

    private View view;

    private void configureUI() {
        // The adapter uses the child fragment manager, so the step fragments belong to this
        // fragment.
        mAdapter = new TrendsStepAdapter(getChildFragmentManager(), sensorType, deviceName,mContext, packet);
        mPager = (ViewPager) view.findViewById(R.id.ialert3_trends_pager);
        mPager.setAdapter(mAdapter);
        if (mListener != null) {
            // The host learns the starting page at once, because the change listener only fires on
            // later page changes.
            mListener.onPageSelected(mPager.getCurrentItem());
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    mListener.onPageSelected(position);
                }

                // The listener is given the pager position, while the step is looked up here,
                // since the two numberings can differ.
                int selectedTrendsStep = mAdapter.getTrendsSteps().get(position);
                visibleDelegate = (TrendsStepFragment) mAdapter.getFragment(selectedTrendsStep);
                // Series go only to a page reached after computation; an earlier page gets them
                // from the posted result or from onChartInitialized.
                if (visibleDelegate != null && seriesComputed) {
                    visibleDelegate.setSeriesToChart(trendsChartHelper);
                }

                // At most one of the four flags ends up true, and all are false for a step outside
                // 1 to 4.
                if (selectedTrendsStep == 1){
                    is1Visible = true;
                } else {
                    is1Visible = false;
                }

                if (selectedTrendsStep == 2){
                    is2Visible = true;
                } else {
                    is2Visible = false;
                }

                if (selectedTrendsStep == 3){
                    is3Visible = true;
                } else {
                    is3Visible = false;
                }

                if (selectedTrendsStep == 4){
                    is4Visible = true;
                } else {
                    is4Visible = false;
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.ialert3_trends_pager_tab_layout);
        // The tabs are built from the pager's adapter and stay in sync with page swipes.
        tabLayout.setupWithViewPager(mPager);


    }
    /**
     * These flags start with step 1 marked visible, before any page change has been reported.
     */
    public boolean is1Visible = true;
    public boolean is2Visible = false;
    public boolean is3Visible = false;
    public boolean is4Visible = false;




    public interface TrendsListener {
        /**
         * This receives a pager index, not a trends step number.
         */
        void onPageSelected(int pageNumber);
    }

    public interface onChartInitializedHandler{
        /**
         * This fragment always calls it with a null series type and step 0.
         */
        void onChartInitialized(iAlert3TimestampedRecord.SeriesType seriesType, int step);
    }

    public interface onTrendsDataComputed {
        void setSeriesToChart(TrendsChartHelper chartHelper);
        void showSpecificSeriesToChart(iAlert3TimestampedRecord.SeriesType seriesType);
    }

    public String toCSV() {
        // The field is read once into a local, so a concurrent reset that nulls it cannot change
        // the helper in the middle of the export.
        TrendsChartHelper chartHelper = trendsChartHelper;

        SimpleDateFormat dateFormat;

        // For Japanese the shared CalendarUtils format is used. Other locales build a format from
        // the resource pattern, which needs the fragment to be attached for getString.
        if (Locale.getDefault().getLanguage().equals("ja")){
            dateFormat = CalendarUtils.japaneseDateFormat;

        }else {
            dateFormat = new SimpleDateFormat(getString(R.string.date_format_csv));
        }

        // The packet is cast to iAlert3AdvertisingPacket, and the temperature title is passed
        // along with the other export inputs.
        return TrendsChartHelper.toCSV(chartHelper, dateFormat, getContext(), sensorType, (iAlert3AdvertisingPacket) packet, orientation, TrendsFragment.getTitlesMap().get(iAlert3TimestampedRecord.SeriesType.TEMPERATURE));
    }

}
