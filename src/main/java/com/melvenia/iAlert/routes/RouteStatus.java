/*
 * Runs the active-route screen. It lists the current round's sensor summaries, sorted, with
 * counters and elapsed time. A row's action button connects to that sensor over BLE and runs the
 * download its summary asks for. Each download stores what arrives in DBHelper or ObjectBox,
 * publishes it through MqttConnection, marks the action taken on the summary and calls
 * route.updateStatusForPeripheral. The Route delegate callbacks then refresh the rows and
 * counters. actionStarted, actionCanceled and the adapter's action fields describe the single
 * running action and are reset when a download ends or fails. onCreate needs a route in
 * RoutesManager, and onCreateView starts or resumes it.
 */
package com.melvenia.iAlert.routes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ObjectBox;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureThresholdsTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.RouteLocationComparator;
import com.melvenia.charilaolaliotis.iAlert.dummy.RouteSortingComparator;
import com.melvenia.charilaolaliotis.iAlert.dummy.RouteStatusComparator;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RequestShortFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RouteNewFFTAndTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RouteNewFFTAndTrendsCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ShortBulkDownloadCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowAlarmFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowLastAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsAlarmFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsCallback11;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsFFTCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowTrendsLastAlarmFFTCallback12;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TrendsCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3RouteDeviceProgressUpdate;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3RouteDeviceStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.Record;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertTrendRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetRouteReportCompletionHandler;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECompoundCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetAlarmFFTsCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetManualFFTCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3GetTrendsCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import static com.melvenia.iAlert.routes.RouteDeviceSummary.ITTRouteDownloadAction.*;

/**
 * One instance serves as the list adapter's click listener, the sort segment's change listener and
 * the route's status delegate. Taps, sort changes and route progress all arrive here and share the
 * same fields: mode, listSummaries, lastResult and the action flags. Changing one of those roles
 * affects the others through that shared state.
 */
public class RouteStatus extends Fragment implements RouteStatusScreenArrayAdapter.OnItemClickListener,
RadioGroup.OnCheckedChangeListener, Route.ITTRouteStatusUpdateDelegate
{
    /**
     * Sort mode used for both list sections. 1 uses the status comparator, 2 the location
     * comparator and 3 the route's unit IDs. onCheckedChanged sets it from the segmented buttons,
     * and it goes back to 1 each time the view is created, together with the checked button. A
     * value outside 1 to 3 would leave each section in the order its result returned it.
     */
    private int mode = 1;
    /**
     * Set to true in onCreate and changed only by userDidTapChangeVisibility, which flips it and
     * redraws every row. This class never reads it itself; it only keeps it and toggles it.
     */
    public boolean checkedPeripheralsVisible;
    /**
     * Summaries of the round captured in onCreateView, assigned only when that round is not null.
     * The displayed rows do not come from here: they are rebuilt into listSummaries from
     * route.getLastResult() on every refresh.
     */
    public ArrayList<RouteDeviceSummary> deviceSummaries;
    /**
     * Round result captured once in onCreateView. The download handlers look up the tapped
     * sensor's summary in it with deviceSummaryForID, and the timer tick formats its duration. The
     * counters and rows read route.getLastResult() afresh on each refresh, so the two can refer to
     * different rounds if the route starts a new one.
     */
    private RouteResult lastResult;
    /**
     * The route's list of rounds, read once in onCreateView. The Previous button only switches
     * when it holds exactly two entries, and the previous round shown is the one at index 0.
     */
    private ArrayList<RouteResult> results;

    private ApplicationHelper applicationHelper;
    /**
     * The main activity
     */
    private AfterDrawerActivity myActivity;
    private String routeID;
    private DBHelper dbhelper;
    private MqttConnection mqtt;
    private RadioButton scanradiobutton3;
    private RadioButton scanradiobutton2;
    private RadioButton scanradiobutton1;
    private SegmentedGroup segroup;
    private ProgressBar proBar;
    private TextView timeElapsed;
    private TextView normalT;
    private TextView inAlarmT;
    private TextView inWarningT;
    private TextView skippedT;
    private TextView checkedTotalT;
    private TextView checkedT;

    private Button previous;

    private Typeface mTypeFaceBook;
    private Typeface mTypeFaceBold;
    /**
     * Sort direction of the unchecked section. When false, the section is reversed after sorting.
     * Because it is a boxed Boolean, the constructor's default must be set before the first sort
     * unboxes it.
     */
    private Boolean unCheckedAsc;
    private Boolean checkedAsc;
    /**
     * Rows given to the adapter: a null slot, the unchecked summaries, a second null slot, then
     * the checked summaries. The list is only ever cleared and refilled, never reassigned. That
     * keeps the instance passed to the adapter in onCreateView the same one the notify calls
     * describe.
     */
    public ArrayList<RouteDeviceSummary> listSummaries;
    private RecyclerView summariesList;
    private RouteStatusScreenArrayAdapter rAdapter;
    /**
     * While true, updateStatusViewWithResult and updateStatusViewWithResultDuration return at
     * once. Timer ticks and route updates therefore cannot overwrite the previous round's counters
     * until the user switches back.
     */
    private boolean isShowingPreviousResult;

    private SimpleDialog dialog;

    /**
     * DateFormat pattern for the elapsed time: two-digit minutes and seconds with the letters m
     * and s as literals. For example, 125000 ms shows as 02m 05s. The pattern has no hour field,
     * so only the minute and second fields of the value appear.
     */
    private final String time = "mm'm' ss's'";

    /**
     * True from the moment a row action begins until its completion, failure or cancel handling
     * resets it. In onItemClick it decides whether a tap on the action button starts a download or
     * cancels the one already running.
     */
    public boolean actionStarted;
    /**
     * Set by a user cancel or a back press, and cleared when the next action starts. The iAlert3
     * completion handlers check it and skip applicationHelper.closeCurrentConnection, because the
     * cancel path has already closed that connection.
     */
    public boolean actionCanceled;
    public boolean isInActionMode;
    /**
     * Set when a sensor accepts an FFT request (requestNewFFT for iAlert2-style sensors, or the
     * running check in getRunning). Cleared by the FFT download handlers on success and on error
     * alike.
     */
    public boolean isWaitingForFFT;
    /**
     * Chosen in onItemClick before requestNewFFT or getRunning is called. It is then read inside
     * their callbacks and in downloadHourlyTrendsAndNewFFT to decide whether trends and thresholds
     * are downloaded along with the FFT. It has to be set before those calls, because the
     * callbacks read the field at run time rather than a copy.
     */
    public boolean downloadTrendsWithFFT;
    /**
     * Set together with downloadTrendsWithFFT. The FFT download handlers use it to record the "if
     * running" variant of the action on the summary instead of the plain new-FFT action.
     */
    public boolean checkNewFFTIfRunning;

    /**
     * The route shared through RoutesManager. This fragment becomes its delegate in onCreate, and
     * every download ends with route.updateStatusForPeripheral on it.
     */
    public Route route;

    /**
     * Set once the report PDF has been shown, so that on resume
     * the route status screen is replaced by the routes screen
     */
    private boolean pdfShown;

    /**
     * Android recreates fragments through a public no-argument constructor, so all defaults are
     * set here. Both sections start ascending, and no action is marked as running or cancelled.
     * The row list starts empty, so the first updateListOfSummaries call takes its build branch
     * directly.
     */
    public RouteStatus() {
        // Default constructor
        unCheckedAsc = true;
        checkedAsc = true;
        listSummaries = new ArrayList<>();
        actionStarted = false;
        actionCanceled = false;
        isInActionMode = false;
        isWaitingForFFT = false;
        downloadTrendsWithFFT = false;
        checkNewFFTIfRunning = false;
        pdfShown = false;
    }

    public Boolean getUnCheckedAsc()
    {
        return this.unCheckedAsc;
    }

    public void setUnCheckedAsc(Boolean unCheckedAsc)
    {
        this.unCheckedAsc = unCheckedAsc;
    }


    public Boolean getCheckedAsc()
    {
        return this.checkedAsc;
    }

    public void setCheckedAsc(Boolean checkedAsc)
    {
        this.checkedAsc = checkedAsc;
    }

    /**
     * Keeps the host as AfterDrawerActivity; the rest of the class uses its mService,
     * actionBarTitle, tabletSize, fftIAlert and routeStatus fields. The helper singleton is also
     * taken here. A host of any other class stops attachment with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            myActivity = (AfterDrawerActivity) activity;
            applicationHelper = ApplicationHelper.getInstance();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Method from super class Fragment, is used to create the fragment
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The route itself is not loaded by this argument; the next line takes it from
        // RoutesManager.
        routeID = getArguments().getString("routeid");
        dbhelper = DBHelper.getInstance();
        // RoutesManager supplies the current route. When it has none, the activity is finished,
        // the main screen is launched and the rest of the setup is skipped, so the delegate, fonts
        // and MQTT connection are not set up.
        route = RoutesManager.getRoute();
        if (route == null) {
            if (myActivity != null) {
                myActivity.finish();
            }
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }
        // Becoming the route's delegate is what makes routeDidUpdateStatusForIAlert,
        // routeDidFinish and routeTimerDidTick arrive at this fragment.
        route.setDelegate(this);
        checkedPeripheralsVisible = true;
        isShowingPreviousResult = false;
        // Puts this fragment into the activity's routeStatus field, so code holding the activity
        // can reach the screen that is showing.
        myActivity.routeStatus = this;
        mqtt = MqttConnection.getInstance();
        // Without this call, onCreateOptionsMenu is never invoked and the sort menu does not
        // appear.
        setHasOptionsMenu(true);
        // Both typefaces are created from assets once and reused for every label in onCreateView.
        // The dialogs create their own typeface when they are shown.
        mTypeFaceBook = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf");
    }

    /**
     * Inflate Activity's menu
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_sort, menu);
        // The sort item opens RouteStatusSortingActivity. The route is put back into RoutesManager
        // first, since that shared holder is where onCreate also looks for it. The listener
        // returns true to mark the click as handled.
        menu.findItem(R.id.route_sort_menu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                Intent intent = new Intent(myActivity, RouteStatusSortingActivity.class);
                RoutesManager.setRoute(route);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Method from super class Fragment, is used to create the view for the fragment
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.route_status, container, false);
        myActivity.actionBarTitle.setText(route.getName());
        /**
         * Initializing views for route status screen
         */
        timeElapsed = (TextView)view.findViewById(R.id.textView14);
        checkedT = (TextView)view.findViewById(R.id.textView13);
        TextView textalign = (TextView)view.findViewById(R.id.textView12);
        checkedTotalT = (TextView)view.findViewById(R.id.checkedtotal);
        normalT = (TextView)view.findViewById(R.id.textView15);
        inAlarmT = (TextView)view.findViewById(R.id.textView16);
        inWarningT = (TextView)view.findViewById(R.id.textView17);
        skippedT = (TextView)view.findViewById(R.id.textView19);
        TextView tabletOk = (TextView)view.findViewById(R.id.tablet_ok);

        TextView tabletMissed = (TextView)view.findViewById(R.id.tablet_missed);

        TextView tabletAlarm = (TextView)view.findViewById(R.id.tablet_alarm);

        TextView tabletSkipped = (TextView)view.findViewById(R.id.tablet_skipped);

        // The four legend labels are always found in the layout. They are shown, with the book
        // typeface, only when the activity reports a tablet, and hidden with GONE otherwise so
        // they take no space.
        if(myActivity.tabletSize) {
            tabletAlarm.setVisibility(View.VISIBLE);
            tabletMissed.setVisibility(View.VISIBLE);
            tabletOk.setVisibility(View.VISIBLE);
            tabletSkipped.setVisibility(View.VISIBLE);

            tabletAlarm.setTypeface(mTypeFaceBook);
            tabletMissed.setTypeface(mTypeFaceBook);
            tabletOk.setTypeface(mTypeFaceBook);
            tabletSkipped.setTypeface(mTypeFaceBook);
        } else
        {
            tabletAlarm.setVisibility(View.GONE);
            tabletMissed.setVisibility(View.GONE);
            tabletOk.setVisibility(View.GONE);
            tabletSkipped.setVisibility(View.GONE);
        }
        timeElapsed.setTypeface(mTypeFaceBook);
        checkedT.setTypeface(mTypeFaceBook);
        checkedTotalT.setTypeface(mTypeFaceBook);
        normalT.setTypeface(mTypeFaceBold);
        inAlarmT.setTypeface(mTypeFaceBold);
        inWarningT.setTypeface(mTypeFaceBold);
        skippedT.setTypeface(mTypeFaceBold);
        textalign.setTypeface(mTypeFaceBook);
        proBar = (ProgressBar)view.findViewById(R.id.progressBar3);
        previous = (Button)view.findViewById(R.id.button18);
        previous.setTypeface(mTypeFaceBold);
        previous.setText(R.string.previous);
        // Toggles between the current and the previous round. The previous round is entered only
        // when the route holds exactly two results; with any other count the tap does nothing and
        // the label stays Previous. From the previous view, a tap always returns to the current
        // round.
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isShowingPreviousResult) {
                    if (results != null && results.size() == 2) {
                        userDidTapShowPreviousResult();
                        previous.setText(R.string.current);
                    }
                } else { // If is showing previous result
                    userDidTapShowCurrentResult();
                    previous.setText(R.string.previous);
                }
            }
        });
        // Doubles the bar's height. The progress and its track share one colour; the track uses
        // alpha 150 against 250 for the progress, so it draws fainter.
        proBar.setScaleY(2f);
        proBar.setProgressTintList(ColorStateList.valueOf(Color.argb(250,150,170,250)));
        proBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(150,150,170,250)));
        summariesList = (RecyclerView) view.findViewById(R.id.status_list);
        // Declares that adapter changes do not alter the RecyclerView's own size, so item updates
        // do not force a relayout of the list itself.
        summariesList.setHasFixedSize(true);
        // The adapter receives the same listSummaries instance, this fragment and the route. The
        // notifyItemMoved, notifyItemChanged and notifyDataSetChanged calls in this class rely on
        // that list being refilled in place.
        rAdapter = new RouteStatusScreenArrayAdapter(getActivity(), listSummaries, this, this.route);
        rAdapter.setOnItemClickListener(this);
        summariesList.setAdapter(rAdapter);
        summariesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        /**
         * Drawing the divider for the list and initializing the drawable item decoration
         */
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        ((DividerItemDecoration) itemDecoration).setDrawable(ContextCompat.getDrawable(getActivity(), android.R.drawable.divider_horizontal_bright));
        summariesList.addItemDecoration(itemDecoration);

        // Set first radio-button checked as defaults
        scanradiobutton1 = (RadioButton)view.findViewById(R.id.scanradiobutton1);
        scanradiobutton2 = (RadioButton)view.findViewById(R.id.scanradiobutton2);
        scanradiobutton3 = (RadioButton)view.findViewById(R.id.scanradiobutton3);
        mode = 1;
        scanradiobutton1.setChecked(true);

        segroup = (SegmentedGroup)view.findViewById(R.id.routestatussort);
        // Set listener to radiogroup for implementing check-changed functionality
        segroup.setOnCheckedChangeListener(this);
        segroup.setTintColor(Color.rgb(141, 157, 178));

        /**
         * Starting or resuming the route
         */
        if (route.getStatus() == Route.ITTRouteStatus.kRouteStatusNotStarted) {
            route.startRoute();
        }
        else if (route.getStatus() == Route.ITTRouteStatus.kRouteStatusPaused) {
            route.resumeRoute();
        }

        // results and lastResult are captured once, here. Later refreshes of the counters and rows
        // read route.getLastResult() instead, while the download handlers and the timer keep using
        // lastResult.
        results = route.getResults();

        lastResult = route.getLastResult();
        if (lastResult != null) {
            deviceSummaries = lastResult.getDeviceSummaries();
        }
        // Builds the rows, then fills the counters from the round just captured.
        // updateStatusViewWithResult leaves the counters untouched when that round is null.
        updateListOfSummaries();
        updateStatusViewWithResult(lastResult);

        mqtt = MqttConnection.getInstance();

        // Analytics
        App app = (App) getActivity().getApplication();
        String TAG = "Analytics";
        Log.i(TAG, "Setting screen name: " + "Routes");
        FirebaseAnalytics mTracker = app.getDefaultTracker();
        Bundle params = new Bundle();
        params.putString("screen_name", "Active Route Screen");
        params.putString("screen_class", "RouteStatus");
        mTracker.logEvent("screen_view", params);

        return view;
    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // isVisible is true from onViewCreated until onDestroyView. Although it has the same name
        // as Fragment's isVisible() method, this public field is a separate member and is kept
        // only by these two callbacks.
        isVisible = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pdfShown) {
            RoutesFragment routesFragment = new RoutesFragment();
            getFragmentManager().beginTransaction().replace(R.id.content_frame, routesFragment).commit();
        }
        // Sorting by unit ID depends on the IDs the route holds at sort time. In that mode, every
        // resume rebuilds the rows and redraws them all; in the other modes the order stays as it
        // is until the next update.
        if (mode==3) {
            updateListOfSummaries();
            rAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isVisible = false;
    }

    public boolean isVisible;

    @Override
    public void onActionModeStarted(ActionMode.Callback callback) {
        myActivity.startSupportActionMode(callback);
    }

    /**
     * Method from RadioGroup.OnCheckedChangeListener, picks the sorting mode
     * @param segroup
     * @param i
     */
    @Override
    public void onCheckedChanged(RadioGroup segroup, int i) {
        // The mode is taken from the buttons' checked state, not from the id argument. The third
        // button is tested in its own if, so it wins over the other two. If no button reports
        // checked, mode keeps its previous value.
        if (scanradiobutton1.isChecked()) {
            mode = 1;
        } else if (scanradiobutton2.isChecked()) {
            mode = 2;
        }
        if (scanradiobutton3.isChecked()) {
            mode = 3;
        }
        // Both sections are re-sorted with the new comparator and every row redrawn, since any row
        // can change position.
        updateListOfSummaries();
        rAdapter.notifyDataSetChanged();
    }

    /**
     * Update the summaries view and the results view
     */
    private void updateViews() {
        // Full refresh used at the end of every download and for route updates that are not
        // single. It rebuilds the rows, redraws them all, then recounts from the route's current
        // round rather than from the captured lastResult.
        updateListOfSummaries();
        rAdapter.notifyDataSetChanged();
        updateStatusViewWithResult(route.getLastResult());
    }

    /**
     * A null item is put before each part to separate the listSummaries into two lists (unchecked, checked)
     */
    private void updateListOfSummaries() {
        // A list that is not empty is cleared, and the method calls itself once; that second call
        // finds it empty and builds the rows, so the recursion never goes deeper than one level.
        // For example, 2 unchecked and 3 checked summaries give 7 rows, with the null slots at
        // indexes 0 and 3.
        if (listSummaries.isEmpty()) {
            listSummaries.add(null);
            listSummaries.addAll(uncheckedSummaries());
            listSummaries.add(null);
            listSummaries.addAll(checkedSummaries());
        } else {
            listSummaries.clear();
            updateListOfSummaries();
        }
    }

    private ArrayList<RouteDeviceSummary> uncheckedSummaries() {
        // Reads the route's current last result on every call, not the lastResult field captured
        // in onCreateView.
        return sortUncheckedDevices(route.getLastResult().uncheckedDevices());
    }

    /**
     * Sorts the given list in place and returns that same list. Only modes 1 to 3 apply a
     * comparator. Descending order is the ascending sort reversed, and Collections.sort is stable,
     * so summaries that compare equal end up in reverse of their original order when descending.
     */
    private ArrayList<RouteDeviceSummary> sortUncheckedDevices(ArrayList<RouteDeviceSummary> summaries) {
        if (mode == 1) {
            Collections.sort(summaries, new RouteStatusComparator());
        }

        if (mode == 2) {
            Collections.sort(summaries, new RouteLocationComparator());
        }

        // A new comparator is built and given the route's current unit IDs on every sort, so any
        // change to those IDs applies at the next rebuild.
        if (mode == 3) {
            RouteSortingComparator sorter = new RouteSortingComparator();
            sorter.setUnitIDs(route.getLastResult().getUnitIDs());
            Collections.sort(summaries, sorter);
        }

        if (!unCheckedAsc) Collections.reverse(summaries);

        return summaries;
    }

    private ArrayList<RouteDeviceSummary> checkedSummaries() {
        return sortCheckedDevices(route.getLastResult().checkedDevices());
    }

    /**
     * Same steps as sortUncheckedDevices, but the direction comes from checkedAsc, so the two
     * sections can be ordered in opposite directions.
     */
    private ArrayList<RouteDeviceSummary> sortCheckedDevices(ArrayList<RouteDeviceSummary> summaries) {
        if (mode == 1) {
            Collections.sort(summaries, new RouteStatusComparator());
        }

        if (mode == 2) {
            Collections.sort(summaries, new RouteLocationComparator());
        }

        if (mode == 3) {
            RouteSortingComparator sorter = new RouteSortingComparator();
            sorter.setUnitIDs(route.getLastResult().getUnitIDs());
            Collections.sort(summaries, sorter);
        }

        if (!checkedAsc) Collections.reverse(summaries);

        return summaries;
    }

    /**
     * Update the progress bar and the counters of the status view
     * @param result
     */
    private void updateStatusViewWithResult(RouteResult result) {
        // Does nothing while the previous round is showing or when no result is given. Otherwise
        // it fills the normal, alarm, warning and skipped counts, the elapsed time, the checked
        // fraction and the progress bar, all from the one result passed in.
        if (isShowingPreviousResult || result == null) {
            return;
        } else {
            normalT.setText(String.valueOf(result.noAlarmsDevices().size()));
            inAlarmT.setText(String.valueOf(result.inAlarmDevices().size()));
            inWarningT.setText(String.valueOf(result.inWarningDevices().size()));
            skippedT.setText(String.valueOf(result.skippedDevices().size()));
            // The cast applies to the seconds value before the multiplication, so fractions of a
            // second are dropped. Example: 125.7 s becomes 125, then 125000 ms, which shows as 02m
            // 05s.
            timeElapsed.setText(DateFormat.format(time, (long) result.getDuration().doubleValue() * 1000L));
            checkedT.setText(String.valueOf(result.checkedDevices().size()));
            // The total is every summary in the round, and the progress is the checked count. With
            // 4 of 10 checked, the labels read 4 and /10 and the bar is 40% full.
            checkedTotalT.setText("/" + String.valueOf(result.getDeviceSummaries().size()));
            proBar.setMax(result.getDeviceSummaries().size());
            proBar.setProgress(result.checkedDevices().size());
        }
    }

    /**
     * Called by the route after it updated the results of a peripheral
     * @param route
     * @param updatedSummary
     * @param withAlert
     * @param singleUpdate
     */
    @Override
    public void routeDidUpdateStatusForIAlert(Route route, RouteDeviceSummary updatedSummary, String withAlert, boolean singleUpdate) {
        // A single-summary update moves or refreshes just that row and recounts. Any other update
        // rebuilds and redraws the whole list.
        if (singleUpdate) {
            updateViewAtPosition(updatedSummary);
        } else {
            updateViews();
        }
    }

    private void updateViewAtPosition(RouteDeviceSummary updatedSummary) {
        // Compares the summary's index before and after the rebuild, with indexOf on both lists.
        // Example: a summary at index 2 in the unchecked section that becomes checked and sorts to
        // index 6 is announced as a move from 2 to 6. The same index both times is announced as a
        // change of that row in place.
        int oldPos = listSummaries.indexOf(updatedSummary);
        updateListOfSummaries();
        int newPos = listSummaries.indexOf(updatedSummary);
        if (oldPos != newPos)
            rAdapter.notifyItemMoved(oldPos, newPos);
        else
            rAdapter.notifyItemChanged(oldPos);
        // Counters are taken from the route's current round after the row update, not from the
        // captured lastResult.
        updateStatusViewWithResult(this.route.getLastResult());
    }

    @Override
    public void routeDidFinish(Route route) {
        // Uses the round just completed for its duration. When an activity is attached, it logs a
        // Route_Completion event with the route-type label, the number of unit IDs as text and the
        // whole seconds as a float, then shows the completion dialog. With no activity attached,
        // nothing is logged or shown.
        RouteResult result = route.lastCompletedRound();
        if (this.myActivity != null) {
            App app = (App) myActivity.getApplication();
            // The label returned by routeType goes into the Route_Type parameter below.
            String screen_name = routeType(route);
            String route_sensors_number = route.getUnitIDs().size() + "";
            float route_duration = result.getDuration().intValue();
            Log.i("Analytics", "Setting screen name: " + "Routes"+result.getDuration().intValue());
            FirebaseAnalytics mFirebaseAnalytics = app.getDefaultTracker();
            Bundle params = new Bundle();
            params.putString("screen_name", "Route Options Screen");
            params.putString("screen_class", "RouteStatus");
            params.putString("Route_Type", screen_name);
            params.putString("Route_Sensors_Number", route_sensors_number);
            params.putFloat("Route_Duration", route_duration);
            mFirebaseAnalytics.logEvent("Route_Completion", params);
            routeOkMessage();
        }
    }

    /**
     * Maps the route type string to an analytics label. Two of the four type strings both give
     * Agile, and a string matching none of the cases returns the empty string.
     */
    private String routeType(Route route) {
        String route_type = route.getRouteType();
        String type = "";
        switch(route_type) {
            case "ITTRouteTypeOptimizedRoute":
                type = "Agile";
                break;
            case "ITTRouteTypeTraditionalRoute":
                type = "Traditional";
                break;
            case "ITTRouteTypeQuickCheck":
                type = "Quick";
                break;
            case "ITTRouteTypePfizerRoute":
                type = "Agile";
                break;

        }
        return type;
    }
    /**
     * Pops up that the route has completed and, on confirmation,
     * requests the route report
     */
    private void routeOkMessage() {
        // Inflates custom_dialog_ok and shows it at once; the dialog's views are looked up after
        // show(), once its content is installed. The dialog is cancelable. Only the ok button goes
        // on to request the report, so dismissing it any other way requests nothing.
        LayoutInflater factory = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogBox = factory.inflate(R.layout.custom_dialog_ok, null);
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(myActivity).setView(dialogBox).setCancelable(true).show();
        Typeface mTypeface = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf");
        TextView titleMessageDialog = (TextView) dialog.findViewById(R.id.custom_dialog_title);
        titleMessageDialog.setTypeface(mTypeface);
        TextView messageView = (TextView) dialog.findViewById(R.id.custom_dialog_message);
        messageView.setTypeface(mTypeface);
        final Button noButton = (Button) dialog.findViewById(R.id.ok_button);
        noButton.setTypeface(mTypeface);
        noButton.setGravity(Gravity.CENTER);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // The indeterminate progress dialog stays up while the report is generated.
                // userDidTapGenerateReport receives it and dismisses it in its completion handler.
                final ProgressDialog progressDialog = new ProgressDialog(myActivity);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(myActivity.getString(R.string.report_request));
                progressDialog.show();
                userDidTapGenerateReport(progressDialog);
            }
        });
    }

    @Override
    public void routeTimerDidTick(Route route) {
        if (this.myActivity != null) {
            this.myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusViewWithResultDuration(lastResult);
                }
            });
        }
    }
    /**
     * Update only the elapsed time of the route
     * @param lastResult
     */
    private void updateStatusViewWithResultDuration(RouteResult lastResult) {
        // Touches only the elapsed time, never the counts. It uses the same pattern and the same
        // whole-second truncation as updateStatusViewWithResult, and also stays silent while the
        // previous round is showing.
        if (isShowingPreviousResult || lastResult == null) {
            return;
        } else {
            timeElapsed.setText(DateFormat.format(time, (long) lastResult.getDuration().doubleValue() * 1000L));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Fewer than two results means there is no previous round, so nothing changes. The previous
     * round is drawn before the flag is set: in the other order, updateStatusViewWithResult would
     * return early and the current counters would stay on screen.
     */
    private void userDidTapShowPreviousResult() {
        if (results == null || results.size() <= 1) {
            return;
        }
        updateStatusViewWithResult(results.get(0));
        isShowingPreviousResult = true;
    }


    private void userDidTapShowCurrentResult() {
        // The flag is cleared first for the same reason, so drawing the current round is not
        // skipped. The current round shown is the lastResult captured in onCreateView.
        isShowingPreviousResult = false;
        updateStatusViewWithResult(lastResult);
    }

    public void userDidTapChangeVisibility() {
        // XOR with true flips the flag. Every row is then redrawn so the adapter applies the new
        // state.
        checkedPeripheralsVisible ^= true;
        rAdapter.notifyDataSetChanged();
    }

    /**
     * Method from RouteStatusScreenArrayAdapter.OnItemClickListener
     * @param view
     * @param summary
     * @param position
     */
    @Override
    public void onItemClick(View view, RouteDeviceSummary summary, int position, int button) {
        // button 2 is the row's action button. It starts an action when none is running and
        // cancels the running one otherwise. button 1 only cancels, and only while an action is
        // running; when nothing runs, it has no effect here.
        if (button == 2) {
            if (!actionStarted) {
                // A new RoutePeripheral is built from the summary's sensor ID on each tap. iAlert3
                // and iAlert3OHS summaries also hand their sensor type to it; the branches below
                // and the download methods choose their protocol from that type.
                RoutePeripheral peripheral = new RoutePeripheral(summary.getiAlertID());
                if (summary.getSensorType() ==  ITTPeripheral.SensorType.iAlert3 || summary.getSensorType() ==  ITTPeripheral.SensorType.iAlert3OHS) {
                    peripheral.setSensorType(summary);
                }
                // A sensor out of range returns before any state changes. The row stays idle,
                // actionStarted stays false and no connection is attempted.
                if (!peripheral.isInRange()) return;

                ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
                // The adapter is put into the connecting state for this row alone, and only that
                // row is redrawn. actionCanceled is cleared, so a cancel from an earlier action
                // does not stop this action's handlers from closing the helper connection.
                actionStarted = true;
                actionCanceled = false;
                rAdapter.setActionStarted(actionStarted);
                rAdapter.setConnecting(true);
                rAdapter.setDownloading(false);
                rAdapter.setPositionForAction(position);
                rAdapter.setDownloadProgress(0);
                rAdapter.notifyItemChanged(position);

                // iAlert2, Unknown, iAlert3 and iAlert3OHS sensors all dispatch on the summary's
                // download action. Each method called below then picks its protocol by sensor type
                // and, for iAlert2-style sensors, by software revision.
                if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.Unknown
                        || sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                    if (summary.getDownloadAction() == kRouteActionDownloadHourly) {
                        downloadHourlyTrends(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadHourlyAndAlarmFFT) {
                        downloadHourlyTrendsAndAlarmFFT(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadHourlyAndNewFFT) {
                        // Both FFT flags are set before requestNewFFT, which reads them.
                        // Trends-with-FFT is true and if-running is false for this action; the
                        // plain new-FFT action below sets both to false.
                        downloadTrendsWithFFT = true;
                        checkNewFFTIfRunning = false;
                        requestNewFFT(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadAlarmFFT) {
                        downloadAlarmFFT(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadLastAlarmFFT) {
                        downloadLastAlarmFFT(peripheral, false);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadHourlyAndLastAlarmFFT) {
                        downloadHourlyTrendsAndLastAlarmFFT(peripheral, false);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadNewFFT) {
                        downloadTrendsWithFFT = false;
                        checkNewFFTIfRunning = false;
                        requestNewFFT(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadNewFFTifRunning) {
                        downloadTrendsWithFFT = false;
                        checkNewFFTIfRunning = true;
                        getRunning(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadNewFFTifRunningAndTrends) {
                        downloadTrendsWithFFT = true;
                        checkNewFFTIfRunning = true;
                        getRunning(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadTrendAndAlarmFFTIfCrossedThresholds) {
                        downloadHourlyTrendsAndAlarmFFT(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadTrendAndLastAlarmFFTIfCrossedThresholds) {
                        downloadHourlyTrendsAndLastAlarmFFT(peripheral, true);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadAlarmFFTIfCrossedThresholds) {
                        downloadAlarmFFT(peripheral);
                    } else if (summary.getDownloadAction() == kRouteActionDownloadLastAlarmFFTIfCrossedThresholds) {
                        downloadLastAlarmFFT(peripheral, true);
                    }
                }

                // Pressure sensors only accept the pressure trends action; any other action on
                // them leaves the request unsent.
                if (sensorType == ITTPeripheral.SensorType.PressureSensor) {
                    if (summary.getDownloadAction() == kRouteActionDownloadPressureTrends) {
                        downloadPressureTrends(peripheral);
                    }
                }
            } else { // if action has started && button pressed again
                // A second tap cancels. actionCanceled is set before both the service connection
                // and the helper connection are torn down. Then every adapter action field is
                // reset and all rows are redrawn, because the row position is cleared to 0.
                // Completion handlers that still arrive check actionCanceled before closing the
                // helper connection again.
                this.actionCanceled = true;
                myActivity.mService.disconnect();
                this.applicationHelper.closeCurrentConnection();
                actionStarted = false;
                rAdapter.setActionStarted(actionStarted);
                rAdapter.setConnecting(false);
                rAdapter.setDownloading(false);
                rAdapter.setPositionForAction(0);
                rAdapter.setDownloadProgress(0);
                rAdapter.notifyDataSetChanged();
            }
        }
        // If Action Started && button pressed
        if ((button == 1) && actionStarted) {
            // Stop it
            this.actionCanceled = true;
            // Same teardown as a second tap on the action button, triggered from button 1 while an
            // action is running.
            myActivity.mService.disconnect();
            this.applicationHelper.closeCurrentConnection();
            actionStarted = false;
            rAdapter.setActionStarted(actionStarted);
            rAdapter.setConnecting(false);
            rAdapter.setDownloading(false);
            rAdapter.setPositionForAction(0);
            rAdapter.setDownloadProgress(0);
            rAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The following methods describe what actions will a device
     * execute depending on the summary that route arranges for it
     */

    private void getRunning(final RoutePeripheral peripheral) {
        // Asks an iAlert2-style sensor whether its equipment is running. The software revision in
        // its advertising packet picks the protocol: revisions below 4 use the older callback, 4
        // and above the 12 variant. Scanning is stopped before the request.
        int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        if (softwareRevDevice < 4) {
            myActivity.mService.getEquipmentRunningByte(peripheral.getiAlertID(),
                    new RouteNewFFTAndTrendsCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter), peripheral.getAdvertisingPacket()) {

                        @Override
                        public void completionHandler(Object object)
                        {
                            // A non-null reply means the request was accepted. The activity
                            // records which sensor's FFT to expect and that only one is coming,
                            // and isWaitingForFFT is set. The connection and the adapter's action
                            // state stay as they are, so the action is still running.
                            if (object != null) {
                                myActivity.fftIAlert = peripheral.getiAlertID();
                                myActivity.multipleFFTs = false;
                                isWaitingForFFT = true;
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(R.string.fft_request_failed)
                                                .setPositiveButton(android.R.string.ok, null).show();
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        }


                        @Override
                        protected void trendsCompletionHandler(final InitialDataCallBack.InitialDataCallBackResult result) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On this revision an empty trend list is treated as a
                                    // transmission error and nothing is stored. Otherwise the
                                    // trends are stored and read back, the thresholds are tagged
                                    // and saved, open space is saved when present, and the summary
                                    // is marked as an hourly download before publishing.
                                    if (result.getTrends().isEmpty()) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString(R.string.transmission_error))
                                                .setPositiveButton(android.R.string.ok, null).show();
                                    } else {
                                        /**
                                         * insert the trends bulk insert them and update table info with last timestamp
                                         */
                                        String ialertid = peripheral.getiAlertID();
                                        // Trends are bulk inserted first, so that
                                        // getLastTrendDateFromBLE and getAllTrends below read rows
                                        // that include this download.
                                        dbhelper.bulkInsertOneHundredRecords(result.getTrends(), "TRENDS", ialertid);
                                        long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                        peripheral.getPeripheral().setDate(lastRecord);
                                        ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                        // Both thresholds are labelled with the sensor ID before
                                        // the database update and before they are set on the
                                        // peripheral.
                                        result.getThresholdHigh().setDeviceName(peripheral.getiAlertID());
                                        result.getThresholdLow().setDeviceName(peripheral.getiAlertID());
                                        dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                        dbhelper.updaterthresoldlow(result.getThresholdLow());
                                        peripheral.setThresholdHigh(result.getThresholdHigh());
                                        peripheral.setThresholdLow(result.getThresholdLow());
                                        // The peripheral's trend list is reloaded from the
                                        // database rather than taken from the download. Its last
                                        // element becomes the latest trend record, or null when
                                        // the database returns none.
                                        ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                        peripheral.setTrends(a);
                                        if (!a.isEmpty()) {
                                            peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                        } else {
                                            peripheral.setLastTrendRecord(null);
                                        }
                                        if(result.getOpenSpace()!=null) {
                                            dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                            peripheral.setOpenSpace(result.getOpenSpace());
                                            peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                        }
                                        // The summary comes from the lastResult captured in
                                        // onCreateView. Its action taken is set before
                                        // updateStatusForPeripheral is called.
                                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                        summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourly);
                                        route.updateStatusForPeripheral(peripheral, false, false);
                                        // On this revision, publishing comes after the local
                                        // store, so the last TRENDS timestamp passed to MQTT is
                                        // read after the insert.
                                        mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                        mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                        mqtt.mqttUpload(result.getTrendsBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getCounters().getTimestamp().intValue(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                    }
                                    // Success or transmission error, the action ends here: running
                                    // flag off, service disconnect, adapter reset and a full
                                    // refresh.
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }

                    });
        } else {
            // Revision 4 and above use the 12 variant, which also receives downloadTrendsWithFFT
            // as set in onItemClick.
            myActivity.mService.getEquipmentRunningByte12(peripheral.getiAlertID(),
                    new RouteNewFFTAndTrendsCallback12(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter), downloadTrendsWithFFT,peripheral.getAdvertisingPacket()) {

                        @Override
                        public void completionHandler(Object object) {
                            if (object != null) {
                                myActivity.fftIAlert = peripheral.getiAlertID();
                                myActivity.multipleFFTs = false;
                                isWaitingForFFT = true;
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(R.string.fft_request_failed)
                                                .setPositiveButton(android.R.string.ok, null).show();
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        }

                        @Override
                        protected void trendsCompletionHandler(final InitialDataCallBack12.InitialDataCallBack12Result result) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Here, empty trends are an error only when trends were
                                    // requested along with the FFT. For an FFT-only running check,
                                    // an empty list goes on to publish and store thresholds and
                                    // open space.
                                    if (downloadTrendsWithFFT && result.getTrends().isEmpty()) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString(R.string.transmission_error))
                                                .setPositiveButton(android.R.string.ok, null).show();
                                    } else {
                                        // On this revision, publishing comes before the inserts,
                                        // so the last TRENDS and ALARM_TRENDS timestamps passed
                                        // along are the ones stored before this download. Device
                                        // information, both thresholds, hourly trends and alarm
                                        // trends go to five separate topics.
                                        mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(),"ialert/device_information/", peripheral.getiAlertID(), 0,0,myActivity);
                                        mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                        mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                        mqtt.mqttUpload(result.getTrendsBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getCounters().getTimestamp().intValue(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                        mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", peripheral.getiAlertID(), result.getCounters().getTimestamp().intValue(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "ALARM_TRENDS"),myActivity);
                                        /**
                                         * insert the trends bulk insert them and update table info with last timestamp
                                         */
                                        dbhelper.bulkInsertOneHundredRecords(result.getTrends(), "TRENDS", peripheral.getiAlertID());
                                        dbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", peripheral.getiAlertID());
                                        String ialertid = peripheral.getiAlertID();
                                        long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                        peripheral.getPeripheral().setDate(lastRecord);
                                        ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                        result.getThresholdHigh().setDeviceName(peripheral.getiAlertID());
                                        result.getThresholdLow().setDeviceName(peripheral.getiAlertID());
                                        dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                        dbhelper.updaterthresoldlow(result.getThresholdLow());
                                        peripheral.setThresholdHigh(result.getThresholdHigh());
                                        peripheral.setThresholdLow(result.getThresholdLow());
                                        ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                        peripheral.setTrends(a);
                                        if (!a.isEmpty()) {
                                            peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                        } else {
                                            peripheral.setLastTrendRecord(null);
                                        }
                                        if(result.getOpenSpace()!=null) {
                                            dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                            peripheral.setOpenSpace(result.getOpenSpace());
                                            peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                        }
                                        /**
                                         * Clear the last FFT record, no new FFT has been downloaded yet
                                         */
                                        peripheral.setLastFFTRecord(null);
                                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                        // The action recorded follows the flag chosen in
                                        // onItemClick: trends with FFT gives the
                                        // running-and-trends variant, otherwise the running-only
                                        // one.
                                        if (downloadTrendsWithFFT) {
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadNewFFTifRunningAndTrends);
                                        } else {
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadNewFFTifRunning);
                                        }
                                        route.updateStatusForPeripheral(peripheral, false, false);
                                    }

                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Downloads thresholds and hourly trends. iAlert2 and Unknown sensors use the service
     * callbacks, split at software revision 4. iAlert3 and iAlert3OHS sensors run an
     * ITTiAlert3GetTrendsCommand through applicationHelper. Both paths end the same way: store,
     * reload the trends, mark the summary hourly, update the route and reset the action.
     */
    private void downloadHourlyTrends(final RoutePeripheral peripheral) {
        ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.Unknown) {
            int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();

            if (softwareRevDevice < 4) {
                // device software revision is < 4
                myActivity.mService.downloadThresholdHighLowTrends11(peripheral.getiAlertID(),
                        new ThresholdHighLowTrendsCallback11(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                                new RouteDeviceProgressUpdate(rAdapter), peripheral.getAdvertisingPacket()) {

                            @Override
                            public void dataCompletionHandler(ThresholdHighLowTrendsCallback11Result result) {
                                // 27648 is passed as the byte total.
                                // handleDownloadedHourlyTrendsData only looks at that total for
                                // revision 4 and above, so on this path an empty trend list alone
                                // decides the error. softwareRevDevice is effectively final, which
                                // lets the anonymous callback use it.
                                handleDownloadedHourlyTrendsData(peripheral, softwareRevDevice, 27648, result);
                            }
                        });
            } else {
                // device software revision is >= 4 so we have to create the result class for dataCompletionHandler below
                myActivity.mService.downloadThresholdHighLowTrends(peripheral.getiAlertID(),
                        new ThresholdHighLowTrendsCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                                new RouteDeviceProgressUpdate(rAdapter), peripheral.getAdvertisingPacket()) {

                            @Override
                            protected void dataCompletionHandler(ThresholdHighLowTrendsCallbackResult result) {
                                // The newer result is copied field by field into a
                                // ThresholdHighLowTrendsCallback11Result so both revisions share
                                // one handler. That result type is an inner class, so a throwaway
                                // callback built with nulls serves as its enclosing instance. A
                                // null result stays null and gives a byte total of 0, which the
                                // handler treats as no data: only the action reset runs.
                                ThresholdHighLowTrendsCallback11.ThresholdHighLowTrendsCallback11Result converted = null;
                                ThresholdHighLowTrendsCallback11 call = new ThresholdHighLowTrendsCallback11(null, null, null);
                                ThresholdHighLowTrendsCallback11.ThresholdHighLowTrendsCallback11Result resu = call.new ThresholdHighLowTrendsCallback11Result();
                                if (result != null) {

                                    resu.setTrends(result.getTrends());
                                    resu.setAlarmTrends(result.getAlarmTrends());
                                    resu.setTrendsBytes(result.getTrendBytes());
                                    resu.setAlTrendsBytes(result.getAlTrendsBytes());
                                    resu.setThresholdHigh(result.getThresholdHigh());
                                    resu.setThresholdLow(result.getThresholdLow());
                                    resu.setOpenSpace(result.getOpenSpace());
                                    converted = resu;
                                }
                                int totalTrendsBytes = result != null ? result.getTrends_bytes() : 0;
                                handleDownloadedHourlyTrendsData(peripheral, softwareRevDevice, totalTrendsBytes, converted);
                            }
                        });
            }
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {

            // The status object is given the completion handler below, and is then set as both the
            // status handler and the completion handler of the command. Completion therefore
            // reaches the handler through it.
            iAlert3RouteDeviceStatusUpdate dialogStatusUpdate = new iAlert3RouteDeviceStatusUpdate(getActivity(), rAdapter, this);

            ITTiAlert3GetTrendsCommand trends = new ITTiAlert3GetTrendsCommand();
            // Only trends newer than the last timestamp stored in ObjectBox for this sensor type
            // and ID are requested.
            trends.setFromiAlertTimestamp(ObjectBox.getLastTimeStamp(sensorType, peripheral.getiAlertID()));
            dialogStatusUpdate.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success needs both no error and a response. The response list
                            // becomes trend records saved in ObjectBox. The system structure read
                            // by the command is saved in ObjectBox and set on both the route
                            // peripheral and its sensor object, and its open space also goes to
                            // DBHelper.
                            if (error == null && iAlertResponse != null) {
                                String serviceData = peripheral.getiAlertID();
                                List<iAlert3TrendRecord> iAlertTrends = iAlert3TrendRecord.generateTrendRecords((List) iAlertResponse);
                                ObjectBox.saveiAlert3TrendRecords(sensorType, iAlertTrends, serviceData);
                                ITTiAlert3SystemStructure sensorStructure = trends.getSystemStructure();
                                iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                // Oil health sensors also carry a second structure, read from the
                                // same command, saved in ObjectBox and set on both the route
                                // peripheral and the underlying oil health sensor.
                                if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                    iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(trends.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                    peripheral.setOhsSystemStructure(ohsSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                }
                                long lastRecord = ObjectBox.getLastTrendDateFromBLE(sensorType, serviceData);
                                peripheral.getPeripheral().setDate(lastRecord);
                                ScanScreenHelper.peripheralDataDidUpdate(serviceData);
                                // Trends are reloaded from ObjectBox for this sensor type and ID,
                                // so the peripheral holds the stored history; the last entry
                                // becomes the latest trend record.
                                ArrayList<iAlertTrendRecord> a = new ArrayList<iAlertTrendRecord>(ObjectBox.getiAlert3TrendRecords(sensorType, serviceData));
                                peripheral.setTrends(a);
                                if (!a.isEmpty()) {
                                    peripheral.setLastTrendRecord(a.get(a.size() - 1));
                                } else {
                                    peripheral.setLastTrendRecord(null);
                                }
                                RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourly);
                                route.updateStatusForPeripheral(peripheral, false, false);
                            }

                            actionStarted = false;
                            rAdapter.setActionStarted(actionStarted);
                            // The helper connection is closed here unless a cancel has already
                            // closed it. After an error, the action is still reset, but nothing is
                            // stored and the summary is not marked.
                            if (!actionCanceled) {
                                applicationHelper.closeCurrentConnection();
                            }
                            rAdapter.setConnecting(false);
                            rAdapter.setDownloading(false);
                            rAdapter.setPositionForAction(0);
                            rAdapter.setDownloadProgress(0);
                            updateViews();
                        }
                    });
                }
            });
            trends.setCommandStatusHandler(dialogStatusUpdate);
            trends.setCommandCompletionHandler(dialogStatusUpdate);
            trends.setCommandProgressHandler(new iAlert3RouteDeviceProgressUpdate(rAdapter));
            applicationHelper.executeCommand(trends, peripheral.getiAlert3AdvertisingPacket());
        }
    }

    /**
     * Shared end of the iAlert2-style hourly trends download for both revisions. When there is a
     * result, publishing runs on the calling thread before anything is stored, with
     * TrendsCallback.getRuntime() as the sensor timestamp. Storage and the action reset are then
     * posted to the UI thread.
     */
    private void handleDownloadedHourlyTrendsData(final RoutePeripheral peripheral, final int advHwSwRev, final int total_trends_bytes, final ThresholdHighLowTrendsCallback11.ThresholdHighLowTrendsCallback11Result result) {
        if (result != null) {
            mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", peripheral.getiAlertID(), 0, 0, myActivity);
            mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0, myActivity);
            mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0, myActivity);
            mqtt.mqttUpload(result.getTrendBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), TrendsCallback.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"), myActivity);
            mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", peripheral.getiAlertID(), TrendsCallback.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "ALARM_TRENDS"), myActivity);
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    ArrayList<TrendRecord> b = result.getTrends();
                    // Examples: revision 3 with no trends is an error. Revision 5 with no trends
                    // and a byte total of 0 counts as nothing new and still stores thresholds and
                    // open space. Revision 5 with no trends but 1200 reported bytes is an error.
                    if ((advHwSwRev < 4 && b.isEmpty()) || (advHwSwRev >= 4 && b.isEmpty() && total_trends_bytes!=0)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.transmission_error))
                                .setPositiveButton(android.R.string.ok, null).show();
                    } else {
                        /**
                         * insert the trends bulk insert them and update table info with last timestamp
                         */
                        dbhelper.bulkInsertOneHundredRecords(b, "TRENDS", peripheral.getiAlertID());
                        dbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", peripheral.getiAlertID());
                        String ialertid = peripheral.getiAlertID();
                        // Read after both bulk inserts, so the sensor's date reflects the newest
                        // stored trend.
                        long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                        peripheral.getPeripheral().setDate(lastRecord);
                        ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                        dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                        dbhelper.updaterthresoldlow(result.getThresholdLow());
                        ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                        peripheral.setTrends(a);
                        if (!a.isEmpty()) {
                            peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                        } else {
                            peripheral.setLastTrendRecord(null);
                        }
                        peripheral.setThresholdHigh(result.getThresholdHigh());
                        peripheral.setThresholdLow(result.getThresholdLow());
                        if(result.getOpenSpace()!=null) {
                            dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                            peripheral.setOpenSpace(result.getOpenSpace());
                            peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                        }
                        // Marks the summary hourly and notifies the route only on the success
                        // branch; a transmission error leaves the summary as it was.
                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                        summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourly);
                        route.updateStatusForPeripheral(peripheral, false, false);

                    }
                }
                actionStarted = false;
                rAdapter.setActionStarted(actionStarted);
                myActivity.mService.disconnect();
                rAdapter.setConnecting(false);
                rAdapter.setDownloading(false);
                rAdapter.setPositionForAction(0);
                rAdapter.setDownloadProgress(0);
                updateViews();
            }
        });
    }

    /**
     * Download pressure thresholds and trends, store them
     * and create the new pressureTrendRecords
     * @param peripheral
     */
    private void downloadPressureTrends(final RoutePeripheral peripheral) {
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        // The callback is keyed by the sensor ID. Everything after the download, publishing
        // included, runs inside the UI-thread runnable.
        myActivity.mService.downloadPressureThresholdsTrends(peripheral.getiAlertID(),
                new PressureThresholdsTrendsCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                        new RouteDeviceProgressUpdate(rAdapter), peripheral.getiAlertID()) {

                    @Override
                    protected void trendsCompletionHandler(final PressureThresholdsTrendsCallbackResult result) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null) {

                                    // Thresholds and the acquisition rate are published with zero
                                    // timestamps; only the trend upload carries timestamps.
                                    mqtt.mqttUpload(result.getThresholds().toData(), "ialert/pressure_thresholds/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getAcquisitionRateBytes(), "ialert/pressure_acquisition_rate/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    // The sensor's current timestamp and the last stored pressure
                                    // TRENDS timestamp go with the trend upload. The stored one is
                                    // read before the new records are inserted below.
                                    int current_timestamp = result.getCurrent_timestamp();
                                    long last_timeStamp = dbhelper.getLastPressureTimeStamp(peripheral.getiAlertID(), "TRENDS");
                                    mqtt.mqttUpload(result.getTrendsBytes(), "ialert/pressure_trends/", peripheral.getiAlertID(), current_timestamp, last_timeStamp,myActivity);
                                    // An error only when the sensor reported trend bytes that did
                                    // not parse into records. Zero bytes with no trends is
                                    // accepted and still updates the settings and the summary.
                                    if (result.getTrends().isEmpty() && result.getTrends_bytes()!=0) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString(R.string.transmission_error))
                                                .setPositiveButton(android.R.string.ok, null).show();
                                    } else {
                                        /**
                                         * insert the trends bulk insert them and update table info with last timestamp
                                         */
                                        dbhelper.insertPressureTrendRecords(result.getTrends(), "TRENDS", peripheral.getiAlertID());
                                        String ialertid = peripheral.getiAlertID();
                                        long lastRecord = dbhelper.getLastPressureTrendDate(ialertid);
                                        peripheral.getPeripheral().setDate(lastRecord);
                                        ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                        // Update the thresholds, sensor type, acquisition rate and current timestamp
                                        try {
                                            dbhelper.updatePressureSensorThresholds(peripheral.getiAlertID(), result.getThresholds());
                                            dbhelper.addPressureSensorType(peripheral.getiAlertID(),result.getPressureSensorType());
                                            dbhelper.addPressureSensorAcquisitionRate(peripheral.getiAlertID(),result.getAcquisitionRateBytes());
                                            dbhelper.addPressureSensorCurrentTimestamp(peripheral.getiAlertID(),result.getCurrent_timestamp());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // The pressure history is reloaded from the database after
                                        // the insert, and its last entry becomes the latest
                                        // pressure record.
                                        ArrayList<PressureTrendRecord> a = new ArrayList<PressureTrendRecord>(dbhelper.getAllPressureSensorTrends(peripheral.getiAlertID()));
                                        peripheral.setPressureTrends(a);
                                        if (!a.isEmpty()) {
                                            peripheral.setLastPressureTrendRecord(a.get(a.size() - 1));
                                        } else {
                                            peripheral.setLastPressureTrendRecord(null);
                                        }
                                        peripheral.setThresholds(result.getThresholds());
                                        // Update device with the action taken
                                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                        summaryUpdated.setDownloadActionTaken(kRouteActionDownloadPressureTrends);
                                        route.updateStatusForPeripheral(peripheral, false, false);
                                    }
                                }
                                actionStarted = false;
                                rAdapter.setActionStarted(actionStarted);
                                myActivity.mService.disconnect();
                                rAdapter.setConnecting(false);
                                rAdapter.setDownloading(false);
                                rAdapter.setPositionForAction(0);
                                rAdapter.setDownloadProgress(0);
                                updateViews();
                            }
                        });
                    }
                });
    }

    /**
     * Downloads trends, thresholds and alarm FFTs with their TWFs from iAlert2-style sensors. On
     * revisions below 4, route type 1 changes what is recorded afterwards. Revision 4 and above
     * use the 12 variant, which is also given the route's report trends for this peripheral and a
     * true argument.
     */
    private void downloadHourlyTrendsAndAlarmFFT(final RoutePeripheral peripheral) {
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        // The route type flag is computed once. It is effectively final, so the anonymous
        // callbacks below can read it; it is also handed to both callback constructors.
        int routeType = route.getRouteTypeAsInt();
        boolean isPfizer = routeType == 1;
        int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();
        if (softwareRevDevice < 4) {
            myActivity.mService.downloadThresholdHighLowTrendsAlarmFFT(peripheral.getiAlertID(),
                    new ThresholdHighLowTrendsAlarmFFTCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter), isPfizer, peripheral.getAdvertisingPacket()) {

                        @Override
                        protected void dataCompletionHandler(final ThresholdHighLowTrendsAlarmFFTCallbackResult result) {
                            // Five topics are published from the callback thread before the UI
                            // work: trends, alarm trends, both thresholds and device information.
                            if (result != null) {
                                mqtt.mqttUpload(result.getTrendBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "ALARM_TRENDS"),myActivity);
                                mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(),"ialert/device_information/", peripheral.getiAlertID(), 0,0,myActivity);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        ArrayList<TrendRecord> b = result.getTrends();
                                        // On this revision an empty trend list is always an error,
                                        // whatever the byte count, and no FFTs are stored either.
                                        if (b.isEmpty()) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(getString(R.string.transmission_error))
                                                    .setPositiveButton(android.R.string.ok, null).show();
                                        } else {
                                            /**
                                             * insert the trends bulk insert them and update table info with last timestamp
                                             */
                                            dbhelper.bulkInsertOneHundredRecords(b, "TRENDS", peripheral.getiAlertID());
                                            dbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", peripheral.getiAlertID());
                                            String ialertid = peripheral.getiAlertID();
                                            long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                            peripheral.getPeripheral().setDate(lastRecord);
                                            ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                            dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                            dbhelper.updaterthresoldlow(result.getThresholdLow());
                                            HashMap nm = result.getReturnVal();
                                            ArrayList<FFTRecord> f = null;
                                            ArrayList<TWFRecord> s = null;
                                            // FFT and TWF lists arrive under the lowercase keys
                                            // fft and twf in the returned map. Each is optional,
                                            // and a missing one just skips its loop.
                                            if (nm.get("fft") != null) {
                                                f = (ArrayList<FFTRecord>) nm.get("fft");
                                            }
                                            if (nm.get("twf") != null) {
                                                s = (ArrayList<TWFRecord>) nm.get("twf");
                                            }
                                            if (f != null) {
                                                // Each alarm FFT is given the sensor's asset ID
                                                // before it is stored and published on its own. Each
                                                // TWF is stored and published on a separate topic.
                                                for (FFTRecord rec : f) {
                                                    rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                                    dbhelper.insertAlarmFFT(rec, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(rec, null, "ialert/fft_alarm/", peripheral.getiAlertID(),myActivity);
                                                }
                                            }
                                            if (s != null) {
                                                for (TWFRecord rec : s) {
                                                    dbhelper.insertTWF(rec, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(null, rec, "ialert/twf/", peripheral.getiAlertID(),myActivity);
                                                }
                                            }
                                            ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                            peripheral.setTrends(a);
                                            if (!a.isEmpty()) {
                                                peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                            } else {
                                                peripheral.setLastTrendRecord(null);
                                            }
                                            peripheral.setThresholdHigh(result.getThresholdHigh());
                                            peripheral.setThresholdLow(result.getThresholdLow());
                                            if(result.getOpenSpace()!=null) {
                                                dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                                peripheral.setOpenSpace(result.getOpenSpace());
                                                peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                            }
                                            // The latest alarm FFT is reloaded from the database
                                            // after the inserts, so it may be an older record when
                                            // this download brought none.
                                            peripheral.setLastAlarmFFTRecord(dbhelper.getLastAlarmFFT(peripheral.getiAlertID()));
                                            RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                            // For route type 1, a download with no FFT list clears
                                            // the peripheral's latest alarm FFT, and the summary
                                            // records the crossed-threshold variant instead of the
                                            // plain action.
                                            if (!isPfizer) {
                                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndAlarmFFT);
                                            } else {
                                                if (f == null) {
                                                    peripheral.setLastAlarmFFTRecord(null);
                                                }
                                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadTrendAndAlarmFFTIfCrossedThresholds);
                                            }
                                            route.updateStatusForPeripheral(peripheral, false, false);
                                        }
                                    }
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }
                    });
        } else {
            myActivity.mService.downloadThresholdHighLowTrendsAlarmFFT12(peripheral.getiAlertID(),
                    new ThresholdHighLowTrendsAlarmFFTCallback12(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter), route.reportTrendsFromPeripheral(peripheral), isPfizer, true, peripheral.getAdvertisingPacket()) {

                        @Override
                        protected void dataCompletionHandler(final ThresholdHighLowTrendsAlarmFFTCallback12Result result) {
                            // Only the trends and both thresholds are published on this revision,
                            // and in the UI work only TRENDS rows are bulk inserted.
                            if (result != null) {
                                mqtt.mqttUpload(result.getTrendsBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        ArrayList<TrendRecord> b = result.getTrends();
                                        // An error only when the sensor reported trend bytes that
                                        // did not parse.
                                        if (b.isEmpty() && result.getTrends_bytes()!=0) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(getString(R.string.transmission_error))
                                                    .setPositiveButton(android.R.string.ok, null).show();
                                        } else {
                                            /**
                                             * insert the trends bulk insert them and update table info with last timestamp
                                             */
                                            dbhelper.bulkInsertOneHundredRecords(b, "TRENDS", peripheral.getiAlertID());
                                            String ialertid = peripheral.getiAlertID();
                                            long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                            peripheral.getPeripheral().setDate(lastRecord);
                                            ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                            dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                            dbhelper.updaterthresoldlow(result.getThresholdLow());
                                            HashMap nm = result.getReturnVal();
                                            // A missing key gives null, and the matching loop
                                            // below is skipped.
                                            ArrayList<FFTRecord> f = (ArrayList<FFTRecord>) nm.get("fft");
                                            ArrayList<TWFRecord> s = (ArrayList<TWFRecord>) nm.get("twf");
                                            if (f != null) {
                                                for (FFTRecord rec : f) {
                                                    rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                                    dbhelper.insertAlarmFFT(rec, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(rec, null, "ialert/fft_alarm/", peripheral.getiAlertID(),myActivity);
                                                }
                                            }
                                            if (s != null) {
                                                for (TWFRecord rec : s) {
                                                    dbhelper.insertTWF(rec, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(null, rec, "ialert/twf/", peripheral.getiAlertID(),myActivity);
                                                }
                                            }
                                            ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                            peripheral.setTrends(a);
                                            if (!a.isEmpty()) {
                                                peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                            } else {
                                                peripheral.setLastTrendRecord(null);
                                            }
                                            peripheral.setThresholdHigh(result.getThresholdHigh());
                                            peripheral.setThresholdLow(result.getThresholdLow());
                                            if(result.getOpenSpace()!=null) {
                                                dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                                peripheral.setOpenSpace(result.getOpenSpace());
                                                peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                            }
                                            peripheral.setLastAlarmFFTRecord(dbhelper.getLastAlarmFFT(peripheral.getiAlertID()));
                                            RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                            // This revision records the plain hourly-and-alarm
                                            // action, whatever the route type.
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndAlarmFFT);
                                            route.updateStatusForPeripheral(peripheral, false, false);
                                        }
                                    }
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * isCountCheckNeeded is true for the crossed-threshold action. iAlert2-style sensors are sent
     * a request only from revision 4 up. iAlert3 sensors run a compound command: a trends read
     * followed by an alarm FFT read.
     */
    private void downloadHourlyTrendsAndLastAlarmFFT(final RoutePeripheral peripheral, final boolean isCountCheckNeeded) {
        ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        int routeType = route.getRouteTypeAsInt();
        boolean isPfizer = routeType == 1;
        if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.Unknown) {
            int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();

            if (softwareRevDevice >= 4) {
                myActivity.mService.downloadThresholdHighLowTrendsLastAlarmFFT12(peripheral.getiAlertID(),
                        new ThresholdHighLowTrendsLastAlarmFFTCallback12(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                                new RouteDeviceProgressUpdate(rAdapter), route.reportTrendsFromPeripheral(peripheral), isPfizer, isCountCheckNeeded, peripheral.getAdvertisingPacket()) {

                            @Override
                            protected void dataCompletionHandler(final ThresholdHighLowTrendsAlarmFFTCallback12Result result) {
                                if (result != null) {
                                    mqtt.mqttUpload(result.getTrendsBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                    mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "ALARM_TRENDS"),myActivity);
                                    mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(),"ialert/device_information/", peripheral.getiAlertID(), 0,0,myActivity);
                                }
                                // Publishing of five topics has already run on the callback
                                // thread; storage and the action reset now run on the UI thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result != null) {
                                            ArrayList<TrendRecord> b = result.getTrends();
                                            // Empty trends count as an error only when the sensor
                                            // reported trend bytes.
                                            if (b.isEmpty() && result.getTrends_bytes()!=0) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(getString(R.string.transmission_error))
                                                        .setPositiveButton(android.R.string.ok, null).show();
                                            } else {
                                                /**
                                                 * insert the trends bulk insert them and update table info with last timestamp
                                                 */
                                                dbhelper.bulkInsertOneHundredRecords(b, "TRENDS", peripheral.getiAlertID());
                                                dbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", peripheral.getiAlertID());
                                                String ialertid = peripheral.getiAlertID();
                                                long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                                peripheral.getPeripheral().setDate(lastRecord);
                                                ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                                dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                                dbhelper.updaterthresoldlow(result.getThresholdLow());
                                                HashMap nm = result.getReturnVal();
                                                ArrayList<FFTRecord> f = null;
                                                ArrayList<TWFRecord> s = null;
                                                if (nm.get("fft") != null) {
                                                    f = (ArrayList<FFTRecord>) nm.get("fft");
                                                }
                                                if (nm.get("twf") != null) {
                                                    s = (ArrayList<TWFRecord>) nm.get("twf");
                                                }
                                                if (f != null) {
                                                    for (FFTRecord rec : f) {
                                                        rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                                        dbhelper.insertAlarmFFT(rec, peripheral.getiAlertID());
                                                        mqtt.mqttUpload(rec, null, "ialert/fft_alarm/", peripheral.getiAlertID(),myActivity);
                                                    }
                                                }
                                                if (s != null) {
                                                    for (TWFRecord rec : s) {
                                                        dbhelper.insertTWF(rec, peripheral.getiAlertID());
                                                        mqtt.mqttUpload(null, rec, "ialert/twf/", peripheral.getiAlertID(),myActivity);
                                                    }
                                                }
                                                ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                                peripheral.setTrends(a);
                                                if (!a.isEmpty()) {
                                                    peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                                } else {
                                                    peripheral.setLastTrendRecord(null);
                                                }
                                                peripheral.setThresholdHigh(result.getThresholdHigh());
                                                peripheral.setThresholdLow(result.getThresholdLow());
                                                if(result.getOpenSpace()!=null) {
                                                    dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                                    peripheral.setOpenSpace(result.getOpenSpace());
                                                    peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                                }
                                                peripheral.setLastAlarmFFTRecord(dbhelper.getLastAlarmFFT(peripheral.getiAlertID()));
                                                RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                                // With the count check on and no FFT list returned,
                                                // the peripheral's latest alarm FFT is cleared and
                                                // the crossed-threshold action is recorded.
                                                if (!isCountCheckNeeded) {
                                                    summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndLastAlarmFFT);
                                                } else {
                                                    if (f == null) {
                                                        peripheral.setLastAlarmFFTRecord(null);
                                                    }
                                                    summaryUpdated.setDownloadActionTaken(kRouteActionDownloadTrendAndLastAlarmFFTIfCrossedThresholds);
                                                }
                                                route.updateStatusForPeripheral(peripheral, false, false);
                                            }
                                        }
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        });
            }
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {

            iAlert3RouteDeviceStatusUpdate dialogStatusUpdate = new iAlert3RouteDeviceStatusUpdate(getActivity(), rAdapter, this);
            // Commands are added in order, trends then alarm FFTs, and the compound built from
            // them is executed once through applicationHelper.
            List<ITTBLECommand> commands = new ArrayList<ITTBLECommand>();

            ITTiAlert3GetTrendsCommand trends = new ITTiAlert3GetTrendsCommand();
            trends.setFromiAlertTimestamp(ObjectBox.getLastTimeStamp(sensorType, peripheral.getiAlertID()));
            // The trends command has its own completion handler. On success it stores the trends
            // and the system structure and leaves the action running for the alarm FFT step. On
            // failure it ends the action, so the later step's reset may also run.
            trends.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null && iAlertResponse != null) {
                                String serviceData = peripheral.getiAlertID();
                                List<iAlert3TrendRecord> iAlertTrends = iAlert3TrendRecord.generateTrendRecords((List) iAlertResponse);
                                ObjectBox.saveiAlert3TrendRecords(sensorType, iAlertTrends, serviceData);
                                ITTiAlert3SystemStructure sensorStructure = trends.getSystemStructure();
                                iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                    iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(trends.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                    peripheral.setOhsSystemStructure(ohsSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                }
                                long lastRecord = ObjectBox.getLastTrendDateFromBLE(sensorType, serviceData);
                                peripheral.getPeripheral().setDate(lastRecord);
                                ScanScreenHelper.peripheralDataDidUpdate(serviceData);
                                ArrayList<iAlertTrendRecord> a = new ArrayList<iAlertTrendRecord>(ObjectBox.getiAlert3TrendRecords(sensorType, serviceData));
                                peripheral.setTrends(a);
                                if (!a.isEmpty()) {
                                    peripheral.setLastTrendRecord(a.get(a.size() - 1));
                                } else {
                                    peripheral.setLastTrendRecord(null);
                                }
                            } else {
                                actionStarted = false;
                                rAdapter.setActionStarted(actionStarted);
                                if (!actionCanceled) {
                                    applicationHelper.closeCurrentConnection();
                                }
                                rAdapter.setConnecting(false);
                                rAdapter.setDownloading(false);
                                rAdapter.setPositionForAction(0);
                                rAdapter.setDownloadProgress(0);
                                updateViews();
                            }
                        }
                    });
                }
            });
            commands.add(trends);

            ITTiAlert3GetAlarmFFTsCommand alarmFFT = new ITTiAlert3GetAlarmFFTsCommand();
            // Alarm FFTs are requested from the last alarm FFT timestamp stored in ObjectBox for
            // this sensor.
            alarmFFT.setFromiAlertTimestamp(ObjectBox.getLastAlarmFFTTimeStamp(peripheral.getiAlertID()));
            ITTBLECommand.ITTBLECommandCompletionHandler response = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null && iAlertResponse != null) {
                                String serviceData = peripheral.getiAlertID();
                                ITTiAlert3SystemStructure sensorStructure = alarmFFT.getSystemStructure();
                                iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                    iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(alarmFFT.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                    peripheral.setOhsSystemStructure(ohsSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                }
                                // Records are built from the command's own stored response rather
                                // than the handler's argument. Each is flagged as an alarm, given
                                // the asset ID and saved one by one.
                                List<iAlert3FFTTWFRecord> iAlert3fftRecords = iAlert3FFTTWFRecord.generateFFTRecords(alarmFFT.getiAlertResponse());
                                for (iAlert3FFTTWFRecord rec : iAlert3fftRecords) {
                                    rec.setAlarm(true);
                                    rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                    ObjectBox.saveiAlert3AlarmFFTRecord(rec);
                                }
                                // The latest alarm FFT is read back from ObjectBox, and the
                                // summary records the plain hourly-and-last-alarm action whether
                                // or not a count check was asked for.
                                peripheral.setLastAlarmFFTRecord(ObjectBox.getLastAlarmFFT(peripheral.getiAlertID()));
                                RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndLastAlarmFFT);
                                route.updateStatusForPeripheral(peripheral, false, false);
                            }
                            actionStarted = false;
                            rAdapter.setActionStarted(actionStarted);
                            if (!actionCanceled) {
                                applicationHelper.closeCurrentConnection();
                            }
                            rAdapter.setConnecting(false);
                            rAdapter.setDownloading(false);
                            rAdapter.setPositionForAction(0);
                            rAdapter.setDownloadProgress(0);
                            updateViews();
                        }
                    });
                }
            };
            commands.add(alarmFFT);
            // This handler is attached to the status object, which the compound uses as its
            // completion handler, so it runs at the compound's completion rather than after the
            // alarm command alone.
            dialogStatusUpdate.setCommandCompletionHandler(response);

            ITTBLECompoundCommand compound = ITTBLECompoundCommand.compoundCommandWithCommands(commands);
            compound.setCommandStatusHandler(dialogStatusUpdate);
            compound.setCommandCompletionHandler(dialogStatusUpdate);
            compound.setCommandProgressHandler(new iAlert3RouteDeviceProgressUpdate(rAdapter));
            applicationHelper.executeCommand(compound, peripheral.getiAlert3AdvertisingPacket());
        }
    }

    /**
     * Starts a new FFT. iAlert2 and Unknown sensors are asked for a short FFT and, once they
     * accept, the fragment waits for it. iAlert3 sensors run a compound command: it writes a
     * system structure with the manual vibration FFT flag set and then reads the manual FFT, with
     * a trends read first when downloadTrendsWithFFT is true.
     */
    private void requestNewFFT(final RoutePeripheral peripheral) {
        ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.Unknown) {
            myActivity.mService.requestShortFFT(peripheral.getiAlertID(),
                    new RequestShortFFTCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this)) {

                        @Override
                        public void completionHandler(Object object) {
                            // A non-null reply is cast to boolean, and only true counts as
                            // accepted. Null or false ends the action with the failure dialog.
                            if (object != null && (boolean) object) {
                                myActivity.fftIAlert = peripheral.getiAlertID();
                                myActivity.multipleFFTs = false;
                                isWaitingForFFT = true;
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(R.string.fft_request_failed)
                                                .setPositiveButton(android.R.string.ok, null).show();
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        }
                    });
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
            if (this.applicationHelper != null) {
                this.applicationHelper.stopScan();
            }
            // The flag set in onItemClick chooses between the trends-plus-FFT compound and the
            // FFT-only compound below.
            if (downloadTrendsWithFFT) {
                iAlert3RouteDeviceStatusUpdate dialogStatusUpdate = new iAlert3RouteDeviceStatusUpdate(getActivity(), rAdapter, this);
                List<ITTBLECommand> commands = new ArrayList<ITTBLECommand>();

                ITTiAlert3GetTrendsCommand trends = new ITTiAlert3GetTrendsCommand();
                trends.setFromiAlertTimestamp(ObjectBox.getLastTimeStamp(sensorType, peripheral.getiAlertID()));
                trends.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null && iAlertResponse != null) {
                                    String serviceData = peripheral.getiAlertID();
                                    List<iAlert3TrendRecord> iAlertTrends = iAlert3TrendRecord.generateTrendRecords((List) iAlertResponse);
                                    ObjectBox.saveiAlert3TrendRecords(sensorType, iAlertTrends, serviceData);
                                    ITTiAlert3SystemStructure sensorStructure = trends.getSystemStructure();
                                    iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                    ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                    dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                    peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                    peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                        iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(trends.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                        peripheral.setOhsSystemStructure(ohsSystemStructure);
                                        ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                    }
                                    long lastRecord = ObjectBox.getLastTrendDateFromBLE(sensorType, serviceData);
                                    peripheral.getPeripheral().setDate(lastRecord);
                                    ScanScreenHelper.peripheralDataDidUpdate(serviceData);
                                    ArrayList<iAlertTrendRecord> a = new ArrayList<iAlertTrendRecord>(ObjectBox.getiAlert3TrendRecords(sensorType, serviceData));
                                    peripheral.setTrends(a);
                                    if (!a.isEmpty()) {
                                        peripheral.setLastTrendRecord(a.get(a.size() - 1));
                                    } else {
                                        peripheral.setLastTrendRecord(null);
                                    }
                                } else {
                                    // A failed trends read ends the whole action here, also
                                    // clearing the row's waiting-for-FFT mark.
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    if (!actionCanceled) {
                                        applicationHelper.closeCurrentConnection();
                                    }
                                    rAdapter.setConnecting(false);
                                    rAdapter.setWaitingForFFT(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            }
                        });
                    }
                });
                commands.add(trends);

                // The structure to write is built from the sensor's current advertising packet,
                // with only the manual FFT request flag set on top of it.
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) peripheral.getiAlert3AdvertisingPacket().getIttlePacket());
                mutableStructure.setDoManualVibrationFFTTWF(true);
                ITTiAlert3SystemStructureWriteCommand fftCommand = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                // Only the Sending status is handled: it marks the row as waiting for an FFT and
                // forwards that status to the dialog status object. Other statuses from this
                // command are not passed on.
                fftCommand.setCommandStatusHandler(new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus ITTBLECommandStatus) {
                        if (ITTBLECommandStatus == ITTBLECommand.ITTBLECommandStatus.Sending) {
                            rAdapter.setWaitingForFFT(true);
                            dialogStatusUpdate.onITTBLECommandStatusChanged(ITTBLECommandStatus);
                        }
                    }
                });
                // When the write completes, whatever its outcome, the waiting mark is cleared and
                // all rows are redrawn.
                fftCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object o, Object o2) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rAdapter.setWaitingForFFT(false);
                                rAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                commands.add(fftCommand);

                ITTiAlert3GetManualFFTCommand manualFFTCommand = new ITTiAlert3GetManualFFTCommand();
                // Attached to the status object further down, so it runs at the compound's
                // completion. It reads the manual FFT command's stored results.
                ITTBLECommand.ITTBLECommandCompletionHandler handler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null && iAlertResponse != null) {
                                    String serviceData = peripheral.getiAlertID();
                                    ITTiAlert3SystemStructure sensorStructure = manualFFTCommand.getSystemStructure();
                                    iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                    ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                    dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                    peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                    peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                        iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(manualFFTCommand.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                        peripheral.setOhsSystemStructure(ohsSystemStructure);
                                        ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                    }
                                    // save FFT
                                    ITTiAlert3FFTTWFRecord fft = manualFFTCommand.getiAlertResponse();
                                    // The manual FFT response becomes one record carrying the
                                    // asset ID. The peripheral's latest FFT is then reloaded from
                                    // ObjectBox as the last short FFT.
                                    iAlert3FFTTWFRecord fftRecord = new iAlert3FFTTWFRecord(fft);
                                    fftRecord.setAssetID(peripheral.getPeripheral().getAssetID());
                                    ObjectBox.saveiAlert3FFTRecord(fftRecord);
                                    peripheral.setLastFFTRecord(ObjectBox.getLastShortFFT(peripheral.getiAlertID()));
                                    RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                    summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndNewFFT);
                                    route.updateStatusForPeripheral(peripheral, false, false);
                                }
                                // isWaitingForFFT is cleared on success and failure alike, along
                                // with every adapter action field.
                                isWaitingForFFT = false;
                                actionStarted = false;
                                rAdapter.setActionStarted(actionStarted);
                                if (!actionCanceled) {
                                    applicationHelper.closeCurrentConnection();
                                }
                                rAdapter.setConnecting(false);
                                rAdapter.setWaitingForFFT(false);
                                rAdapter.setDownloading(false);
                                rAdapter.setPositionForAction(0);
                                rAdapter.setDownloadProgress(0);
                                updateViews();
                            }
                        });
                    }
                };
                commands.add(manualFFTCommand);
                dialogStatusUpdate.setCommandCompletionHandler(handler);

                ITTBLECompoundCommand compound = ITTBLECompoundCommand.compoundCommandWithCommands(commands);
                compound.setCommandStatusHandler(dialogStatusUpdate);
                compound.setCommandCompletionHandler(dialogStatusUpdate);
                compound.setCommandProgressHandler(new iAlert3RouteDeviceProgressUpdate(rAdapter));
                applicationHelper.executeCommand(compound, peripheral.getiAlert3AdvertisingPacket());
            } else {
                // Same sequence without the trends read: write the FFT request, then read the
                // manual FFT, recording the plain new-FFT action.
                iAlert3RouteDeviceStatusUpdate dialogStatusUpdate = new iAlert3RouteDeviceStatusUpdate(getActivity(), rAdapter, this);
                List<ITTBLECommand> commands = new ArrayList<ITTBLECommand>();

                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) peripheral.getiAlert3AdvertisingPacket().getIttlePacket());
                mutableStructure.setDoManualVibrationFFTTWF(true);
                ITTiAlert3SystemStructureWriteCommand fftCommand = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                fftCommand.setCommandStatusHandler(new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus ITTBLECommandStatus) {
                        if (ITTBLECommandStatus == ITTBLECommand.ITTBLECommandStatus.Sending) {
                            rAdapter.setWaitingForFFT(true);
                            dialogStatusUpdate.onITTBLECommandStatusChanged(ITTBLECommandStatus);
                        }
                    }
                });
                fftCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object o, Object o2) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rAdapter.setWaitingForFFT(false);
                                rAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                commands.add(fftCommand);

                ITTiAlert3GetManualFFTCommand manualFFTCommand = new ITTiAlert3GetManualFFTCommand();
                ITTBLECommand.ITTBLECommandCompletionHandler handler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null && iAlertResponse != null) {
                                    String serviceData = peripheral.getiAlertID();
                                    ITTiAlert3SystemStructure sensorStructure = manualFFTCommand.getSystemStructure();
                                    iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                    ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                    dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                    peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                    peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                    if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                        iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(manualFFTCommand.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                        peripheral.setOhsSystemStructure(ohsSystemStructure);
                                        ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                    }
                                    // save FFT
                                    ITTiAlert3FFTTWFRecord fft = manualFFTCommand.getiAlertResponse();
                                    iAlert3FFTTWFRecord fftRecord = new iAlert3FFTTWFRecord(fft);
                                    fftRecord.setAssetID(peripheral.getPeripheral().getAssetID());
                                    ObjectBox.saveiAlert3FFTRecord(fftRecord);
                                    peripheral.setLastFFTRecord(ObjectBox.getLastShortFFT(peripheral.getiAlertID()));
                                    RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                    summaryUpdated.setDownloadActionTaken(kRouteActionDownloadNewFFT);
                                    route.updateStatusForPeripheral(peripheral, false, false);
                                }
                                isWaitingForFFT = false;
                                actionStarted = false;
                                rAdapter.setActionStarted(actionStarted);
                                if (!actionCanceled) {
                                    applicationHelper.closeCurrentConnection();
                                }
                                rAdapter.setConnecting(false);
                                rAdapter.setWaitingForFFT(false);
                                rAdapter.setDownloading(false);
                                rAdapter.setPositionForAction(0);
                                rAdapter.setDownloadProgress(0);
                                updateViews();
                            }
                        });
                    }
                };
                commands.add(manualFFTCommand);
                dialogStatusUpdate.setCommandCompletionHandler(handler);

                ITTBLECompoundCommand compound = ITTBLECompoundCommand.compoundCommandWithCommands(commands);
                compound.setCommandStatusHandler(dialogStatusUpdate);
                compound.setCommandCompletionHandler(dialogStatusUpdate);
                compound.setCommandProgressHandler(new iAlert3RouteDeviceProgressUpdate(rAdapter));
                applicationHelper.executeCommand(compound, peripheral.getiAlert3AdvertisingPacket());
            }
        }
    }

    /**
     * Downloads a short FFT. It reads downloadTrendsWithFFT and checkNewFFTIfRunning as
     * onItemClick last set them, so it follows the flags of the current action. With trends, the
     * revision picks the callback; without them, one short FFT call is used for every revision.
     */
    public void downloadHourlyTrendsAndNewFFT(final RoutePeripheral peripheral) {
        int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        if (downloadTrendsWithFFT) {
            if (softwareRevDevice < 4) {
                myActivity.mService.downloadThresholdHighLowTrendsShortFFT(peripheral.getiAlertID(),
                        new ThresholdHighLowTrendsFFTCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                                new RouteDeviceProgressUpdate(rAdapter), peripheral.getAdvertisingPacket()) {

                            @Override
                            protected void dataCompletionHandler(final ThresholdHighLowTrendsFFTCallbackResult result) {
                                if (result != null) {
                                    // Five topics are published from the callback thread before
                                    // the UI work, as in the other trend downloads.
                                    mqtt.mqttUpload(result.getTrendBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                    mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "ALARM_TRENDS"),myActivity);
                                    mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(),"ialert/device_information/", peripheral.getiAlertID(), 0,0,myActivity);

                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result != null) {
                                            ArrayList<TrendRecord> b = result.getTrends();
                                            // On this revision an empty trend list is always an
                                            // error, and the short FFT is not stored either.
                                            if (b.isEmpty()) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(getString(R.string.transmission_error))
                                                        .setPositiveButton(android.R.string.ok, null).show();
                                            } else {
                                                /**
                                                 * insert the trends bulk insert them and update table info with last timestamp
                                                 */
                                                dbhelper.bulkInsertOneHundredRecords(b, "TRENDS", peripheral.getiAlertID());
                                                dbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", peripheral.getiAlertID());
                                                String ialertid = peripheral.getiAlertID();
                                                long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                                peripheral.getPeripheral().setDate(lastRecord);
                                                ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                                dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                                dbhelper.updaterthresoldlow(result.getThresholdLow());
                                                HashMap<String,Record> nm = result.getReturnVal();
                                                // A short FFT is stored only when the map has
                                                // exactly two entries, read under the uppercase keys
                                                // FFT and TWF. The FFT and its TWF are published
                                                // together on one topic.
                                                if (nm!=null && nm.size() == 2) {
                                                    FFTRecord f = (FFTRecord)nm.get("FFT");
                                                    f.setAssetID(peripheral.getPeripheral().getAssetID());
                                                    TWFRecord s = (TWFRecord)nm.get("TWF");
                                                    dbhelper.insertShortFFT(f, peripheral.getiAlertID());
                                                    dbhelper.insertTWF(s, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(f, s, "ialert/fft_short/",peripheral.getiAlertID(),myActivity);
                                                }
                                                ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                                peripheral.setTrends(a);
                                                if (!a.isEmpty()) {
                                                    peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                                } else {
                                                    peripheral.setLastTrendRecord(null);
                                                }
                                                peripheral.setThresholdHigh(result.getThresholdHigh());
                                                peripheral.setThresholdLow(result.getThresholdLow());
                                                if(result.getOpenSpace()!=null) {
                                                    dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                                    peripheral.setOpenSpace(result.getOpenSpace());
                                                    peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                                }
                                                // The latest short FFT is reloaded from the database
                                                // even when this download brought none.
                                                peripheral.setLastFFTRecord(dbhelper.getLastShortFFT(peripheral.getiAlertID()));
                                                RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndNewFFT);
                                                route.updateStatusForPeripheral(peripheral, false, false);
                                            }
                                        }
                                        isWaitingForFFT = false;
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        });
            } else {
                myActivity.mService.downloadThresholdHighLowTrendsShortFFT12(peripheral.getiAlertID(),
                        new ThresholdHighLowTrendsFFTCallback12(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                                new RouteDeviceProgressUpdate(rAdapter), peripheral.getAdvertisingPacket()) {

                            @Override
                            protected void dataCompletionHandler(final ThresholdHighLowTrendsFFTCallback12Result result) {
                                if (result != null) {
                                    mqtt.mqttUpload(result.getTrendBytes(), "ialert/trends_hourly/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "TRENDS"),myActivity);
                                    mqtt.mqttUpload(result.getAlTrendsBytes(), "ialert/trends_hourly_alarm/", peripheral.getiAlertID(), result.getRuntime(), dbhelper.getLastTimeStamp(peripheral.getiAlertID(), "ALARM_TRENDS"),myActivity);
                                    mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                    mqtt.mqttUpload(result.getOpenSpace().getOpenSpaceBytes(),"ialert/device_information/", peripheral.getiAlertID(), 0,0,myActivity);

                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (result != null) {
                                            ArrayList<TrendRecord> b = result.getTrends();
                                            // An error only when the sensor reported trend bytes
                                            // that did not parse.
                                            if (b.isEmpty() && result.getTrends_bytes()!=0) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(getString(R.string.transmission_error))
                                                        .setPositiveButton(android.R.string.ok, null).show();
                                            } else {
                                                /**
                                                 * insert the trends bulk insert them and update table info with last timestamp
                                                 */
                                                dbhelper.bulkInsertOneHundredRecords(b, "TRENDS", peripheral.getiAlertID());
                                                dbhelper.bulkInsertOneHundredRecords(result.getAlarmTrends(), "ALARM_TRENDS", peripheral.getiAlertID());
                                                String ialertid = peripheral.getiAlertID();
                                                long lastRecord = dbhelper.getLastTrendDateFromBLE(ialertid);
                                                peripheral.getPeripheral().setDate(lastRecord);
                                                ScanScreenHelper.peripheralDataDidUpdate(ialertid);
                                                dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                                dbhelper.updaterthresoldlow(result.getThresholdLow());
                                                HashMap<String,Record> nm = result.getReturnVal();
                                                if (nm!=null && nm.size() == 2) {
                                                    FFTRecord f = (FFTRecord)nm.get("FFT");
                                                    f.setAssetID(peripheral.getPeripheral().getAssetID());
                                                    TWFRecord s = (TWFRecord)nm.get("TWF");
                                                    dbhelper.insertShortFFT(f, peripheral.getiAlertID());
                                                    dbhelper.insertTWF(s, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(f, s, "ialert/fft_short/",peripheral.getiAlertID(),myActivity);
                                                }
                                                ArrayList<TrendRecord> a = new ArrayList<TrendRecord>(dbhelper.getAllTrends(peripheral.getiAlertID(),peripheral.getAdvertisingPacket()));
                                                peripheral.setTrends(a);
                                                if (!a.isEmpty()) {
                                                    peripheral.setLastTrendRecord((iAlertTrendRecord) a.get(a.size() - 1));
                                                } else {
                                                    peripheral.setLastTrendRecord(null);
                                                }
                                                peripheral.setThresholdHigh(result.getThresholdHigh());
                                                peripheral.setThresholdLow(result.getThresholdLow());
                                                peripheral.setLastFFTRecord(dbhelper.getLastShortFFT(peripheral.getiAlertID()));
                                                if(result.getOpenSpace()!=null) {
                                                    dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                                    peripheral.setOpenSpace(result.getOpenSpace());
                                                    peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                                }
                                                RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                                // Only this revision tells the if-running variant
                                                // apart; below revision 4 the action recorded is
                                                // always hourly with new FFT.
                                                if (!checkNewFFTIfRunning) {
                                                    summaryUpdated.setDownloadActionTaken(kRouteActionDownloadHourlyAndNewFFT);
                                                } else {
                                                    summaryUpdated.setDownloadActionTaken(kRouteActionDownloadNewFFTifRunningAndTrends);
                                                }
                                                route.updateStatusForPeripheral(peripheral, false, false);
                                            }
                                        }
                                        isWaitingForFFT = false;
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        });
            }
        } else {
            // Without trends, only the short FFT is downloaded, through the same call for every
            // revision.
            myActivity.mService.downloadShortFFT(peripheral.getiAlertID(),
                    new ShortBulkDownloadCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter)) {

                        @Override
                        public void completionHandler(final Object object) {
                            final HashMap returnedData = (HashMap) object;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Nothing is stored unless the map has exactly two entries,
                                    // and then only when both keys hold records. With two entries
                                    // but either record missing, no insert happens, yet the latest
                                    // FFT is reloaded, the summary is marked and the route is
                                    // updated.
                                    if (returnedData!=null && returnedData.size() == 2) {
                                        FFTRecord fft = null;
                                        TWFRecord twf = null;
                                        if (returnedData.get("FFT") != null) {
                                            fft = (FFTRecord) returnedData.get("FFT");
                                        }
                                        if (returnedData.get("TWF") != null) {
                                            twf = (TWFRecord) returnedData.get("TWF");
                                        }
                                        if (fft != null && twf != null) {
                                            fft.setAssetID(peripheral.getPeripheral().getAssetID());
                                            dbhelper.insertShortFFT(fft, peripheral.getiAlertID());
                                            dbhelper.insertTWF(twf, peripheral.getiAlertID());
                                            mqtt.mqttUpload(fft, twf, "ialert/fft_short/",
                                                    peripheral.getiAlertID(),myActivity);
                                        }
                                        peripheral.setLastFFTRecord(dbhelper.getLastShortFFT(peripheral.getiAlertID()));
                                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                        if (!checkNewFFTIfRunning) {
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadNewFFT);
                                        } else {
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadNewFFTifRunning);
                                        }
                                        route.updateStatusForPeripheral(peripheral, false, false);
                                    }
                                    isWaitingForFFT = false;
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Downloads thresholds and alarm FFTs with TWFs, without trends, from iAlert2-style sensors.
     * Revision 4 splits the callbacks as in the other downloads. Only the thresholds are published
     * before the UI work; the FFTs and TWFs are published as they are stored.
     */
    private void downloadAlarmFFT(final RoutePeripheral peripheral) {
        int routeType = route.getRouteTypeAsInt();
        boolean isPfizer = routeType == 1;
        int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        if (softwareRevDevice < 4) {
            myActivity.mService.downloadThresholdHighLowAlarmFFT(peripheral.getiAlertID(),
                    new ThresholdHighLowAlarmFFTCallback(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter), route.reportTrendsFromPeripheral(peripheral), isPfizer, peripheral.getAdvertisingPacket()) {

                        @Override
                        protected void dataCompletionHandler(final ThresholdHighLowAlarmFFTCallbackResult result) {
                            if (result != null) {
                                mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        // With no trends in this action, nothing is bulk inserted;
                                        // only thresholds, FFTs, TWFs and open space are stored.
                                        dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                        dbhelper.updaterthresoldlow(result.getThresholdLow());
                                        HashMap nm = result.getReturnVal();
                                        ArrayList<FFTRecord> f = null;
                                        ArrayList<TWFRecord> s = null;
                                        if (nm.get("fft") != null) {
                                            f = (ArrayList<FFTRecord>) nm.get("fft");
                                        }
                                        if (nm.get("twf") != null) {
                                            s = (ArrayList<TWFRecord>) nm.get("twf");
                                        }
                                        if (f != null) {
                                            for (FFTRecord rec : f) {
                                                rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                                dbhelper.insertAlarmFFT(rec, peripheral.getiAlertID());
                                                mqtt.mqttUpload(rec, null, "ialert/fft_alarm/", peripheral.getiAlertID(),myActivity);
                                            }
                                        }
                                        if (s != null) {
                                            for (TWFRecord rec : s) {
                                                dbhelper.insertTWF(rec, peripheral.getiAlertID());
                                                mqtt.mqttUpload(null, rec, "ialert/twf/", peripheral.getiAlertID(),myActivity);
                                            }
                                        }
                                        peripheral.setThresholdHigh(result.getThresholdHigh());
                                        peripheral.setThresholdLow(result.getThresholdLow());
                                        if(result.getOpenSpace()!=null) {
                                            dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                            peripheral.setOpenSpace(result.getOpenSpace());
                                            peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                        }
                                        peripheral.setLastAlarmFFTRecord(dbhelper.getLastAlarmFFT(peripheral.getiAlertID()));
                                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                        // Route type 1 records the crossed-threshold variant, and
                                        // clears the latest alarm FFT when no FFT list came back.
                                        if (!isPfizer) {
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadAlarmFFT);
                                        } else {
                                            if (f == null) {
                                                peripheral.setLastAlarmFFTRecord(null);
                                            }
                                            summaryUpdated.setDownloadActionTaken(kRouteActionDownloadAlarmFFTIfCrossedThresholds);
                                        }
                                        route.updateStatusForPeripheral(peripheral, false, false);
                                    }
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }
                    });
        } else {
            myActivity.mService.downloadThresholdHighLowAlarmFFT12(peripheral.getiAlertID(),
                    new ThresholdHighLowAlarmFFTCallback12(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                            new RouteDeviceProgressUpdate(rAdapter), route.reportTrendsFromPeripheral(peripheral), isPfizer, true, peripheral.getAdvertisingPacket()) {

                        @Override
                        protected void dataCompletionHandler(final ThresholdHighLowAlarmFFTCallback12Result result) {
                            if (result != null) {
                                mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result != null) {
                                        dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                        dbhelper.updaterthresoldlow(result.getThresholdLow());
                                        HashMap nm = result.getReturnVal();
                                        ArrayList<FFTRecord> f = (ArrayList<FFTRecord>) nm.get("fft");
                                        ArrayList<TWFRecord> s = (ArrayList<TWFRecord>) nm.get("twf");
                                        if (f != null) {
                                            for (FFTRecord rec : f) {
                                                rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                                dbhelper.insertAlarmFFT(rec, peripheral.getiAlertID());
                                                mqtt.mqttUpload(rec, null, "ialert/fft_alarm/", peripheral.getiAlertID(),myActivity);
                                            }
                                        }
                                        if (s != null) {
                                            for (TWFRecord rec : s) {
                                                dbhelper.insertTWF(rec, peripheral.getiAlertID());
                                                mqtt.mqttUpload(null, rec, "ialert/twf/", peripheral.getiAlertID(),myActivity);
                                            }
                                        }
                                        peripheral.setThresholdHigh(result.getThresholdHigh());
                                        peripheral.setThresholdLow(result.getThresholdLow());
                                        if(result.getOpenSpace()!=null) {
                                            dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                            peripheral.setOpenSpace(result.getOpenSpace());
                                            peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                        }
                                        peripheral.setLastAlarmFFTRecord(dbhelper.getLastAlarmFFT(peripheral.getiAlertID()));
                                        RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                        // The newer revision always records the plain alarm FFT
                                        // action, whatever the route type.
                                        summaryUpdated.setDownloadActionTaken(kRouteActionDownloadAlarmFFT);
                                        route.updateStatusForPeripheral(peripheral, false, false);
                                    }
                                    actionStarted = false;
                                    rAdapter.setActionStarted(actionStarted);
                                    myActivity.mService.disconnect();
                                    rAdapter.setConnecting(false);
                                    rAdapter.setDownloading(false);
                                    rAdapter.setPositionForAction(0);
                                    rAdapter.setDownloadProgress(0);
                                    updateViews();
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Fetches the latest alarm FFTs. iAlert2-style sensors from revision 4 up use the last-alarm
     * callback with the count check flag. iAlert3 sensors run a single
     * ITTiAlert3GetAlarmFFTsCommand starting from the last stored alarm FFT timestamp.
     */
    private void downloadLastAlarmFFT(final RoutePeripheral peripheral, final boolean isCountCheckNeeded) {
        ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
        int routeType = route.getRouteTypeAsInt();
        boolean isPfizer = routeType == 1;
        if (this.applicationHelper != null) {
            this.applicationHelper.stopScan();
        }
        if (sensorType == ITTPeripheral.SensorType.iAlert2 || sensorType == ITTPeripheral.SensorType.Unknown) {
            int softwareRevDevice = peripheral.getAdvertisingPacket().getHardwareSoftwareRevision();

            if (softwareRevDevice >= 4) {
                myActivity.mService.downloadThresholdHighLowLastAlarmFFT12(peripheral.getiAlertID(),
                        new ThresholdHighLowLastAlarmFFTCallback12(new RouteDeviceStatusUpdate(getActivity(), rAdapter, this),
                                new RouteDeviceProgressUpdate(rAdapter), route.reportTrendsFromPeripheral(peripheral), isPfizer, isCountCheckNeeded, peripheral.getAdvertisingPacket()) {

                            @Override
                            protected void dataCompletionHandler(final ThresholdHighLowAlarmFFTCallback12Result result) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // In this path publishing happens on the UI thread inside
                                        // the runnable, before the database writes.
                                        if (result != null) {
                                            mqtt.mqttUpload(result.getThresholdHigh().getThresholdBytes(), "ialert/threshold_high/", peripheral.getiAlertID(), 0, 0,myActivity);
                                            mqtt.mqttUpload(result.getThresholdLow().getThresholdBytes(), "ialert/threshold_low/", peripheral.getiAlertID(), 0, 0,myActivity);
                                        }
                                        if (result != null) {
                                            dbhelper.updaterthresoldHigh(result.getThresholdHigh());
                                            dbhelper.updaterthresoldlow(result.getThresholdLow());
                                            HashMap nm = result.getReturnVal();
                                            ArrayList<FFTRecord> f = null;
                                            ArrayList<TWFRecord> s = null;
                                            if (nm.get("fft") != null) {
                                                f = (ArrayList<FFTRecord>) nm.get("fft");
                                            }
                                            if (nm.get("twf") != null) {
                                                s = (ArrayList<TWFRecord>) nm.get("twf");
                                            }
                                            if (f != null) {
                                                for (FFTRecord rec: f) {
                                                    rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                                    dbhelper.insertAlarmFFT(rec, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(rec, null, "ialert/fft_alarm/", peripheral.getiAlertID(),myActivity);
                                                }
                                            }
                                            if (s != null) {
                                                for (TWFRecord rec : s) {
                                                    dbhelper.insertTWF(rec, peripheral.getiAlertID());
                                                    mqtt.mqttUpload(null, rec, "ialert/twf/", peripheral.getiAlertID(),myActivity);
                                                }
                                            }
                                            peripheral.setThresholdHigh(result.getThresholdHigh());
                                            peripheral.setThresholdLow(result.getThresholdLow());
                                            if(result.getOpenSpace()!=null) {
                                                dbhelper.addOpenSpace(peripheral.getiAlertID(),result.getOpenSpace());
                                                peripheral.setOpenSpace(result.getOpenSpace());
                                                peripheral.getPeripheral().setSensorOpenSpace(result.getOpenSpace());
                                            }
                                            peripheral.setLastAlarmFFTRecord(dbhelper.getLastAlarmFFT(peripheral.getiAlertID()));
                                            RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                            // Without the count check, the plain last-alarm action
                                            // is recorded. With it, a download with no FFT list
                                            // also clears the peripheral's latest alarm FFT.
                                            if (!isCountCheckNeeded) {
                                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadLastAlarmFFT);
                                            } else {
                                                if (f == null) {
                                                    peripheral.setLastAlarmFFTRecord(null);
                                                }
                                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadLastAlarmFFTIfCrossedThresholds);
                                            }
                                            route.updateStatusForPeripheral(peripheral, false, false);
                                        }
                                        actionStarted = false;
                                        rAdapter.setActionStarted(actionStarted);
                                        myActivity.mService.disconnect();
                                        rAdapter.setConnecting(false);
                                        rAdapter.setDownloading(false);
                                        rAdapter.setPositionForAction(0);
                                        rAdapter.setDownloadProgress(0);
                                        updateViews();
                                    }
                                });
                            }
                        });
            }
        } else if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {

            iAlert3RouteDeviceStatusUpdate dialogStatusUpdate = new iAlert3RouteDeviceStatusUpdate(getActivity(), rAdapter, this);

            ITTiAlert3GetAlarmFFTsCommand alarmFFT = new ITTiAlert3GetAlarmFFTsCommand();
            alarmFFT.setFromiAlertTimestamp(ObjectBox.getLastAlarmFFTTimeStamp(peripheral.getiAlertID()));
            dialogStatusUpdate.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null && iAlertResponse != null) {
                                String serviceData = peripheral.getiAlertID();
                                ITTiAlert3SystemStructure sensorStructure = alarmFFT.getSystemStructure();
                                iAlert3SystemStructure iAlert3StructureForObjectBox = new iAlert3SystemStructure(sensorStructure);
                                ObjectBox.saveiAlert3SystemStructure(iAlert3StructureForObjectBox);
                                dbhelper.addOpenSpace(serviceData, iAlert3StructureForObjectBox.getSensorOpenSpace());
                                peripheral.setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.setOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral.getPeripheral()).setSystemStructure(iAlert3StructureForObjectBox);
                                peripheral.getPeripheral().setSensorOpenSpace(iAlert3StructureForObjectBox.getSensorOpenSpace());
                                if (sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                                    iAlert3OHSSystemStructure ohsSystemStructure = new iAlert3OHSSystemStructure(alarmFFT.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(ohsSystemStructure);
                                    peripheral.setOhsSystemStructure(ohsSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral.getPeripheral()).setOhsSystemStructure(ohsSystemStructure);
                                }
                                // The alarm command's stored response becomes records, each
                                // flagged as an alarm, given the asset ID and saved in ObjectBox.
                                List<iAlert3FFTTWFRecord> iAlert3fftRecords = iAlert3FFTTWFRecord.generateFFTRecords(alarmFFT.getiAlertResponse());
                                for (iAlert3FFTTWFRecord rec : iAlert3fftRecords) {
                                    rec.setAlarm(true);
                                    rec.setAssetID(peripheral.getPeripheral().getAssetID());
                                    ObjectBox.saveiAlert3AlarmFFTRecord(rec);
                                }
                                peripheral.setLastAlarmFFTRecord(ObjectBox.getLastAlarmFFT(peripheral.getiAlertID()));
                                RouteDeviceSummary summaryUpdated = lastResult.deviceSummaryForID(peripheral.getiAlertID());
                                // The iAlert3 path records the plain last-alarm action even when a
                                // count check was requested.
                                summaryUpdated.setDownloadActionTaken(kRouteActionDownloadLastAlarmFFT);
                                route.updateStatusForPeripheral(peripheral, false, false);
                            }

                            actionStarted = false;
                            rAdapter.setActionStarted(actionStarted);
                            if (!actionCanceled) {
                                applicationHelper.closeCurrentConnection();
                            }
                            rAdapter.setConnecting(false);
                            rAdapter.setDownloading(false);
                            rAdapter.setPositionForAction(0);
                            rAdapter.setDownloadProgress(0);
                            updateViews();
                        }
                    });
                }
            });
            alarmFFT.setCommandStatusHandler(dialogStatusUpdate);
            alarmFFT.setCommandCompletionHandler(dialogStatusUpdate);

            alarmFFT.setCommandProgressHandler(new iAlert3RouteDeviceProgressUpdate(rAdapter));
            applicationHelper.executeCommand(alarmFFT, peripheral.getiAlert3AdvertisingPacket());
        }
    }

    /**
     * Cancels any running action and pauses the route after the back button is pressed
     * @return
     */
    public boolean navigationShouldPopOnBackButton() {
        // A running action is cancelled as on a second tap, and actionCanceled is set so that late
        // completions skip closing the helper connection again.
        if (actionStarted) {
            actionStarted = false;
            rAdapter.setActionStarted(actionStarted);
            this.actionCanceled = true;
            myActivity.mService.disconnect();
            this.applicationHelper.closeCurrentConnection();
        }
        // The route is paused even when no action was running. The paused dialog appears only if
        // pausing left the route paused and an activity is attached. The method always returns
        // true.
        route.pauseRoute();
        if (route.getStatus() == Route.ITTRouteStatus.kRouteStatusPaused) {
            if (myActivity != null) {
                routePausedMessage();
            }
        }
        return true;
    }

    /**
     * After back press the route pauses and this is shown to the user
     */
    private void routePausedMessage() {
        // Built the same way as routeOkMessage, but from the not-ok layout, and its button only
        // dismisses the dialog.
        LayoutInflater factory = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogBox = factory.inflate(R.layout.customdialog_not_ok, null);
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(myActivity).setView(dialogBox).setCancelable(true).show();
        Typeface mTypeface = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf");
        TextView titleMessageDialog = (TextView) dialog.findViewById(R.id.custom_dialog_title);
        titleMessageDialog.setTypeface(mTypeface);
        TextView messageView = (TextView) dialog.findViewById(R.id.custom_dialog_message);
        messageView.setTypeface(mTypeface);
        final Button noButton = (Button) dialog.findViewById(R.id.not_ok_button);
        noButton.setTypeface(mTypeface);
        noButton.setGravity(Gravity.CENTER);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    private void userDidTapGenerateReport(final ProgressDialog dialog) {
        // Converting the route to a JSON dictionary runs on a new thread. The report request
        // itself is started on the UI thread afterwards.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap map = route.toJSONDictionary();
                // The HashMap from toJSONDictionary is wrapped in a JSONObject through the
                // org.json map constructor, so nested values are converted as that constructor
                // does.
                final JSONObject routeData = new JSONObject(map);
                // The request is made only while an activity is attached when the conversion
                // finishes.
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RoutesManager.generateReportFromRouteJson(routeData, new OnGetRouteReportCompletionHandler() {
                                @Override
                                public void onCompletion(String error, String path) {
                                    // The progress dialog is dismissed first, whatever the
                                    // outcome.
                                    dialog.dismiss();
                                    if (path != null) {
                                        // A returned path is rendered as a PDF, and pdfShown then
                                        // makes the next onResume switch to the routes list. An
                                        // IllegalArgumentException from rendering replaces error
                                        // with its message, so it is shown below.
                                        try {
                                            PdfRender pdf = new PdfRender(getActivity());
                                            pdf.showStringAsPdf(path);
                                            pdfShown = true;
                                        } catch (IllegalArgumentException exc) {
                                            exc.printStackTrace();
                                            error = exc.getLocalizedMessage();
                                        }
                                    }
                                    if (error != null) {
                                        final String message = error;
                                        // The alert is posted to the main looper, so it shows on
                                        // the UI thread whichever thread delivers this completion.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(myActivity).setMessage(message)
                                                        .setPositiveButton(android.R.string.ok, null).show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
        thread.start();
    }
}
