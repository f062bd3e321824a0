package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ObjectBox;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.dialog.SalesAwardDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3UIFFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OTAFirmwareUpdateCommand;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ScanFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, ScanScreenHelper.PeripheralUpdateDelegate,
        ScanScreenAdapter.OnItemClickListener, AwsSyncManager.ITTScanScreenReStartAwsSyncProcessDelegate, AwsSyncManager.ITTPeripheralFFTsSyncStatusUpdateDelegate {
    /** Base URL of the sensors API; the start and the tests point it at the local cloud. */
    public static String SENSORS_API_URL = "https://api.sensors.example/";
    /**
     * Both are set only when onCreateOptionsMenu inflates the scan menu. onItemClick hides them,
     * so they must exist before a list item can be handled.
     */
    public SearchView mSearchView;
    public MenuItem mSearchItem;
    /**
     * Last text passed to callSearch. It is written back into the search view when the menu is
     * rebuilt while the helper is still showing the filtered list, and it is null until the first
     * search.
     */
    private String queryText;

    /**
     * Bound to the main thread in onCreate; every adapter notification and AWS sync start from
     * background work is posted through it.
     */
    private Handler mHandler;
    /**
     * Runs on its own background thread, so refresh steps, ownership lookups started from delegate
     * callbacks and edits to checkedSensors are handled one at a time in posting order.
     */
    private Handler apisHandler;
    /**
     * Runs on a separate background thread that loads a tapped sensor's diagnostics, baselines and
     * FFT records, so that work does not delay the API queue.
     */
    private Handler peripheralHandler;
    /**
     * Supplied by DBHelper and used here only for deleting checked items.
     */
    private Handler databaseHandler;
    /**
     * Fixed pool of three threads with an unbounded queue. invokeAll in a batch runs at most three
     * ownership lookups at the same time, and the rest wait in the queue.
     */
    private ThreadPoolExecutor executor;
    /**
     * Device names whose ownership was resolved during the current refresh. It is cleared when
     * each refresh starts, and names in it are left out of batch task lists and out of
     * checkForOwnershipAfterDataDownloading. It is a concurrent set because pool threads add to it
     * while the API thread reads it.
     */
    private ConcurrentSkipListSet<String> checkedSensors = new ConcurrentSkipListSet<>();
    /**
     * True from the moment a batch is scheduled until that batch's timer task ends; while it is
     * true, executeSensorTasks drops new task lists.
     */
    private boolean areSensorTasksBusy = false;

    /**
     * Minimum gap in milliseconds (three minutes) between the end of one lookup batch and the
     * start of the next.
     */
    private final long sensorTasksThreshold = 180000;
    /**
     * Wall-clock time in milliseconds when the last batch finished. Its starting value of 0 makes
     * the first batch's elapsed time far larger than the threshold, so that batch runs at once.
     */
    private long executeSensorTasksThreshold = 0;
    /**
     * A Timer has a single thread, so scheduled batches run one after another, never side by side.
     */
    private Timer executeSensorTasksTimer;

    // Number of FFT records converted per batch
    private static final long CHUNK_LIMIT_FFT_RECORDS = 20;

    /**
     * Holds the list only between onCreateView and onDestroyView, which sets it back to null.
     */
    private RecyclerView sensorsList;
    /**
     * Its spinner is stopped three seconds after each account sensor list response has been
     * handled.
     */
    private SwipeRefreshLayout swRefresh;
    /**
     * Button 2 selects status order, button 1 name order, and any other checked button (button 3)
     * date order.
     */
    public RadioButton scanradiobutton1, scanradiobutton2, scanradiobutton3;
    public SegmentedGroup segroup;
    public DBHelper dbhelper;
    /**
     * Numeric copy of the sort choice: 3 for status, 2 for name and 1 for date, set next to each
     * ScanScreenHelper.setSortingMode call.
     */
    public int mode;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * isClicked is set when a tap starts being handled, which blocks further taps, and it is
     * cleared on each path that ends without handing the sensor to itemSelect; onCreateView also
     * clears it. allowed holds the role check for the "Registration" action and is passed to the
     * adapter.
     */
    public boolean isClicked, allowed;
    /**
     * Host activity cast in onAttach; later calls reach its drawer, dashboard, registration and
     * firmware update methods through it.
     */
    private AfterDrawerActivity activity;
    /**
     * Created once in onCreate and kept across view rebuilds, because the retained instance does
     * not run onCreate again.
     */
    private ScanScreenAdapter scanScreenAdapter;

    /**
     * Packs the two strings into the argument bundle under ARG_PARAM1 and ARG_PARAM2, so they are
     * restored if the framework recreates the fragment.
     */
    public static ScanFragment newInstance(String param1, String param2) {
        ScanFragment fragment = new ScanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ScanFragment() {
        // Required empty public constructor
    }

    /**
     * The host must be an AfterDrawerActivity; any other context makes the cast fail and a
     * ClassCastException is thrown from attach.
     */
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            this.activity = (AfterDrawerActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate and onDestroy run once
        // for this object while onCreateView and onDestroyView run on each rebuild. The threads,
        // executor and adapter below therefore outlive single views.
        this.setRetainInstance(true);
        dbhelper = DBHelper.getInstance();
        // Core and maximum size are both three. With an unbounded queue the pool never grows past
        // three threads, and the 60 second keep-alive does not apply to core threads.
        executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // onDestroy cancels the timer, and a batch it was still holding never cleared the flag.
        executeSensorTasksTimer = new Timer();
        areSensorTasksBusy = false;
        // Each HandlerThread must be started before getLooper, which blocks until the thread's
        // looper is ready. Both run at background priority.
        HandlerThread peripheralHandlerThread = new HandlerThread("Peripheral data loading", Process.THREAD_PRIORITY_BACKGROUND);
        peripheralHandlerThread.start();
        Looper mPeripheralLooper = peripheralHandlerThread.getLooper();
        peripheralHandler = new Handler(mPeripheralLooper);
        HandlerThread apisHandlerThread = new HandlerThread("APIs handling", Process.THREAD_PRIORITY_BACKGROUND);
        apisHandlerThread.start();
        Looper mapisLooper = apisHandlerThread.getLooper();
        apisHandler = new Handler(mapisLooper);
        databaseHandler = DBHelper.getDatabaseHandler();
        // A Handler created without a looper binds to the calling thread's looper, here the main
        // thread, because onCreate runs there.
        mHandler = new Handler();
        // From here on ScanScreenHelper calls the delegate methods below whenever its lists
        // change.
        ScanScreenHelper.addPeripheralDelegate(this);
        setHasOptionsMenu(true);
        // If the helper is already filtering, for example after the fragment was re-created with a
        // query in place, the adapter starts on the filtered list; listFiltered swaps lists later.
        scanScreenAdapter = !ScanScreenHelper.showsFilteredList() ? new ScanScreenAdapter(getActivity(),
                ScanScreenHelper.getItemsList()) : new ScanScreenAdapter(getActivity(),
                ScanScreenHelper.getFilteredItemsList());
        scanScreenAdapter.setOnItemClickListener(this);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only inflates the scan menu while fragmentID is 0, which onCreateView sets, so other
        // screens sharing the activity do not get the search item.
        if (AfterDrawerActivity.fragmentID == 0) {
            inflater.inflate(R.menu.scan_menu, menu);
            mSearchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) mSearchItem.getActionView();
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Reopens the search field with the saved text when the helper is still filtering.
            // Passing false to setQuery fills the field without submitting it.
            if (ScanScreenHelper.showsFilteredList()) {
                mSearchView.setIconifiedByDefault(true);
                mSearchView.setIconified(false);
                mSearchView.setQuery(queryText, false);
                if (activity.tabletSize)
                    activity.actionBarTitle.setText("");
            }
            mSearchView.setQueryHint(getResources().getString(R.string.action_search));

            // Expanding search clears the action bar title and closing restores it. Together the
            // two listeners keep the title and the search field from showing at once.
            mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.actionBarTitle.setText("");
                }
            });
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // An empty query clears the filter in the helper before the title comes back.
                    // Returning false leaves SearchView to do its default close handling.
                    callSearch("");
                    activity.actionBarTitle.setText(getResources().getString(R.string.scan_device_caps));
                    return false;
                }
            });
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                // Filtering already happens on each text change, so submit only hides the keyboard
                // and returns true to mark the event handled, which stops a search intent from
                // being sent.
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Code to hide the keyboard when the search button is pressed
                    mSearchView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity().getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                    }, 1);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    callSearch(newText);
                    return true;
                }
            });
        }
    }

    /**
     * Stores the text, hands it to ScanScreenHelper to filter its lists, and scrolls to the top so
     * the first matches are visible. sensorsList must be set, so this is only valid while the view
     * exists.
     */
    private void callSearch(String query) {
        queryText = query;
        ScanScreenHelper.setQueryText(query);
        sensorsList.scrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the role saved in the key store, with an empty string when none is saved, and asks
        // whether it may start registration; the result controls what the adapter allows.
        allowed = RoleActions.canRoleInitiateAction(KeyStoreController.getKeyStore().getString("role", ""), "Registration");
        View rootView = inflater.inflate(R.layout.scanfragment_item_list, container, false);
        scanScreenAdapter.setAllowed(allowed);
        sensorsList = (RecyclerView) rootView.findViewById(R.id.sensors_list);

        // Row changes do not resize the RecyclerView, so item updates skip a full layout of the
        // list.
        sensorsList.setHasFixedSize(true);
        sensorsList.setAdapter(scanScreenAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        sensorsList.setLayoutManager(llm);

        // Uses the platform's light horizontal divider between rows instead of the decoration's
        // default drawable.
        final Drawable divider = ContextCompat.getDrawable(getActivity(), android.R.drawable.divider_horizontal_bright);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(divider);
        sensorsList.addItemDecoration(itemDecor);

        // Clears the diagnostics and baselines cached on ITTPeripheral, so the new view starts
        // with no cached data from a previously opened sensor.
        ITTPeripheral.clearAllDiagnostics();
        ITTPeripheral.clearAllBaselines();
        // Registers for AWS restart requests, which rerun the refresh chain, and for FFT sync
        // status, which shows a toast.
        AwsSyncManager.setReStartAwsSyncProcessDelegate(this);
        AwsSyncManager.getInstance().setFftsSyncDelegate(this);
        // Starts the refresh chain when the view is created, without forcing the asset hierarchy
        // to reload.
        loadAssetDecisionTree(false);

        swRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swRefresh.setColorSchemeResources(R.color.header_list_background,
                R.color.chart_blue_area,
                R.color.chart_red_area);

        // Pull-to-refresh waits one second on the main thread before starting the chain. The
        // spinner stays on until getMySensorsDetails stops it three seconds after the sensor list
        // response.
        swRefresh.setOnRefreshListener(() -> {
            // Refresh items
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAssetDecisionTree(false);

                }
            }, 1000);

        });

        segroup = (SegmentedGroup) rootView.findViewById(R.id.scansegment);
        segroup.setOnCheckedChangeListener(this);
        segroup.setTintColor(Color.rgb(141, 157, 178));

        scanradiobutton3 = (RadioButton) rootView.findViewById(R.id.scanradiobutton3);
        scanradiobutton1 = (RadioButton) rootView.findViewById(R.id.scanradiobutton1);
        scanradiobutton2 = (RadioButton) rootView.findViewById(R.id.scanradiobutton2);

        // Status order is the default. Because the listener is already attached, checking button 2
        // also fires onCheckedChanged if it was not checked, which sets the same mode and sort.
        mode = 3; //default
        ScanScreenHelper.setSortingMode(ScanScreenHelper.SortingMode.Status);
        scanradiobutton2.setChecked(true);

        // Marking the scan screen as current before invalidating the menu makes
        // onCreateOptionsMenu inflate the scan menu with its search item.
        AfterDrawerActivity.fragmentID = 0;
        activity.invalidateOptionsMenu();
        isClicked = false;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the retained adapter let go of the old RecyclerView before
        // the view is dropped.
        sensorsList.setAdapter(null);
        sensorsList = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate makes these again when the instance is added back. The timer is cancelled
        // behind the work already queued on the API thread, since that work may still schedule a
        // batch on it, which a cancelled timer refuses with an exception.
        apisHandler.post(executeSensorTasksTimer::cancel);
        // quitSafely lets messages that are already due run, then ends the thread; later posts to
        // these handlers are dropped and post returns false.
        apisHandler.getLooper().quitSafely();
        peripheralHandler.getLooper().quitSafely();
        // Callables already queued still run, but new ones are refused; an invokeAll after this
        // throws, and the timer task catches it and returns.
        executor.shutdown();
    }

    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reads the buttons' checked state rather than checkedId; whichever of button 2 or button 1 is
     * checked wins in that order, and anything else means date order.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        ScanScreenHelper.SortingMode sortingMode;
        if (scanradiobutton2.isChecked()) {
            mode = 3;
            sortingMode = ScanScreenHelper.SortingMode.Status;
        } else if (scanradiobutton1.isChecked()) {
            mode = 2;
            sortingMode = ScanScreenHelper.SortingMode.Name;
        } else {
            mode = 1;
            sortingMode = ScanScreenHelper.SortingMode.Date;
        }

        ScanScreenHelper.setSortingMode(sortingMode);
    }

    @Override
    public void peripheralInserted(ITTPeripheral peripheral, int index) {
        // Forwards the helper's change at this position to the adapter, which animates only that
        // row instead of rebinding the whole list.
        scanScreenAdapter.notifyItemInserted(index);
    }

    @Override
    public void peripheralRemoved(ITTPeripheral peripheral, int index) {

    }

    @Override
    public void peripheralMoved(ITTPeripheral peripheral, int oldIndex, int newIndex) {
        // A move is reported as a move, so RecyclerView animates the row to its new sorted
        // position.
        scanScreenAdapter.notifyItemMoved(oldIndex, newIndex);
    }

    @Override
    public void peripheralUpdated(ITTPeripheral peripheral, int index) {
        scanScreenAdapter.notifyItemChanged(index);
    }

    @Override
    public void listUpdated() {
        // Full rebind for changes that the helper does not report row by row.
        scanScreenAdapter.notifyDataSetChanged();
    }

    /**
     * Points the adapter at the filtered or the full helper list; the flag tells the adapter which
     * one it now holds, then all rows are rebound.
     */
    @Override
    public void listFiltered(boolean filtered) {
        //called for update
        if (filtered)
            scanScreenAdapter.setItems(ScanScreenHelper.getFilteredItemsList(), true);
        else
            scanScreenAdapter.setItems(ScanScreenHelper.getItemsList(), false);
        scanScreenAdapter.notifyDataSetChanged();
    }

    @Override
    public void peripheralDataUpdated(String deviceName) {
        // Lets the adapter refresh the row for this device name after its data changed.
        scanScreenAdapter.peripheralDataUpdated(deviceName);
    }

    @Override
    public void checkForOwnership(final String deviceName, boolean newSensor) {
        // Runs on the API thread, so the blocking lookup waits behind any refresh step already
        // queued. Only sensors flagged as new are looked up, and this path does not consult
        // checkedSensors.
        apisHandler.post(new Runnable() {
            @Override
            public void run() {

                    if (deviceName != null) {

                        if (checkedSensors != null)
                            if (newSensor)
                                getSensorOwnershipSync(deviceName);

                    }

            }
        });

    }

    @Override
    public void checkForOwnershipAfterDataDownloading(final String deviceName, boolean newSensor) {
        // First refreshes the row on the main thread with the downloaded data, then checks
        // ownership on the API thread only if this refresh has not already resolved the device.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                scanScreenAdapter.peripheralDataUpdated(deviceName);
            }
        });
        apisHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceName != null) {

                    if (checkedSensors != null && !checkedSensors.contains(deviceName))
                        getSensorOwnershipSync(deviceName);


                }
            }
        });
    }

    @Override
    public void reStartAwsSyncProcess() {
        // The AWS sync manager asks for a restart by rerunning the whole refresh chain.
        loadAssetDecisionTree(false);
    }

    @Override
    public void syncManagerDidUpdateFFTsSyncStatusForPeripheral(String deviceName, String status, int fftsForSync) {
        // Shows how many FFTs were reported for the sensor; the status argument is not shown.
        Toast.makeText(getActivity(), fftsForSync + " of FFTs for sensor: " + deviceName, Toast.LENGTH_LONG).show();
    }

    /**
     * A null dbhelper means onCreate has not run yet, so nothing is set up to refresh. Otherwise
     * it rechecks the role before reloading, in case the user or role changed.
     */
    public void refreshScanScreenForTablet() {
        if (dbhelper == null)
            return;
        allowed = RoleActions.canRoleInitiateAction(KeyStoreController.getKeyStore().getString("role", ""), "Registration");
        scanScreenAdapter.setAllowed(allowed);
        loadAssetDecisionTree(false);
    }

    /**
     * Same as the tablet refresh, but it also rebuilds the drawer with the given item count and
     * passes the reload flag down to loadAccountAssets.
     */
    public void refreshScanScreen(int drawerItemCount, boolean reloadAssetHierarchy) {
        if (dbhelper == null)
            return;
        allowed = RoleActions.canRoleInitiateAction(KeyStoreController.getKeyStore().getString("role", ""), "Registration");
        scanScreenAdapter.setAllowed(allowed);
        activity.setupDrawerItems(drawerItemCount);
        loadAssetDecisionTree(reloadAssetHierarchy);
    }

    /**
     * Loads the user asset decision tree, stores it and then continues with the account hierarchy.
     */
    public void loadAssetDecisionTree(boolean reloadAssetHierarchy) {
        apisHandler.post(new Runnable() {
            @Override
            public void run() {

                // Clearing here makes every device eligible for an ownership lookup again in this
                // refresh; it runs on the API thread, in order with the lookups that add to the
                // set.
                checkedSensors.clear();
                ITTiAlertGetiAlertData.getUserAssetDecisionTree(new OnUserInfoCompletionHandler() {
                    @Override
                    public void onResponse(String error, Object response) {
                        // Handles the result on the API thread, so parsing and the next step stay
                        // in order with other queued API work.
                        apisHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only a map response is parsed. It is turned back into JSON and
                                // read as the typed AssetConfiguration, and that same JSON is
                                // saved under "assetDecisionTree". Malformed JSON is logged and
                                // leaves the saved tree as it was.
                                if (error == null && (response instanceof HashMap<?, ?>)) {

                                    Gson gsonBuilder = new Gson();
                                    String responseJSON = gsonBuilder.toJson(response);
                                    try {
                                        AssetTrainScreenHelper.AssetConfiguration assetConfiguration = gsonBuilder.fromJson(responseJSON, AssetTrainScreenHelper.AssetConfiguration.class);
                                        AssetTrainScreenHelper.setAssetConfiguration(assetConfiguration);
                                        KeyStoreController.getKeyStore().setPreference("assetDecisionTree", responseJSON);
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                    }

                                } // otherwise error
                                // Called on success and on failure alike, so a failed decision
                                // tree request does not stop the rest of the refresh.
                                loadAccountHierarchy(reloadAssetHierarchy);
                            }
                        });
                    }

                    @Override
                    public void onCompletion(String error, JSONObject result) {

                    }

                });

            }
        });


    }

    /**
     * Loads the account hierarchy and applies its "hierarchy" object to the current account.
     */
    private void loadAccountHierarchy(boolean reloadAssetHierarchy) {
        // Uses an empty account ID when none is saved; the request is still sent.
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTiAlertGetiAlertData.getUserAccountHierarchy(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object response) {
                apisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) { // no error

                            // Only the typed hierarchy data is applied, and the same hierarchy
                            // goes to both Hierarchy and AssetSettings so the two stay in step.
                            if (response instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) {
                                ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data hierarchyResponsePacket = (ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) response;
                                Hierarchy.setHierarchyForCurrentAccount(hierarchyResponsePacket.hierarchy);
                                AssetSettings.setHierarchy(hierarchyResponsePacket.hierarchy);
                            }

                        } // otherwise error

                        // Runs whether or not the hierarchy loaded, so the chain moves on.
                        loadAccountAssetTrains(reloadAssetHierarchy);

                    }


                });
            }
            @Override
            public void onCompletion(String error, JSONObject result) {

            }

        });
    }

    /**
     * Replaces the account's stored asset trains with the server copy. This handler runs its work
     * directly rather than posting it to the API thread.
     */
    private void loadAccountAssetTrains(boolean reloadAssetHierarchy) {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAccountAssetTrainsSyncCall(accountID, new OnUserInfoCompletionHandler() {
                    @Override
                    public void onResponse(String error, Object response) {
                        // On success the stored trains for the account are deleted first, then
                        // each train is saved as its own JSON under its ID, so trains removed on
                        // the server do not linger. The response is expected to be a list of
                        // AssetTrain; any other type fails the cast.
                        if (error == null && response != null) {

                            dbhelper.deleteAssetTrains(accountID);
                            Gson gsonBuilder = new Gson();
                            ArrayList<AssetTrain> assetTrains = (ArrayList<AssetTrain>) response;

                            for (AssetTrain assetTrain : assetTrains) {
                                String assetTrainJSON = gsonBuilder.toJson(assetTrain);
                                dbhelper.addAssetTrain(assetTrain.assetTrainId, assetTrainJSON, accountID);
                            }

                        } else if (error != null && error.equals("not found") && response == null) {
                            dbhelper.deleteAssetTrains(accountID);

                        }
                        // Called in every case, so the chain continues to the assets step.
                        loadAccountAssets(reloadAssetHierarchy);
                    }
                    @Override
                    public void onCompletion(String error, JSONObject result) {

                    }
                });

    }

    private void loadAccountAssets(boolean reloadAssetHierarchy) {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAccountAssetsSyncCall(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object response) {
                // Only the "not found" case is handled here, by clearing the account's stored
                // assets; a successful response is not read by this handler.
                if (error != null && error.equals("not found") && response == null) {
                    dbhelper.deleteAssets(accountID);

                }

                // A forced reload always loads trains and assets. Without it, data is reloaded
                // only when it was loaded before, after clearing the cache, so a list that was
                // never loaded stays unloaded.
                if (reloadAssetHierarchy) {
                    AssetSettings.loadAssetTrainsAndAssets(new AssetSettings.OnAssetTrainsAndAssetsCompletionHandler() {
                        @Override
                        public void onResponse() {

                        }
                    });

                } else if (AssetSettings.isAssetsListLoaded()) {
                    AssetSettings.clearCachedData();
                    AssetSettings.loadAssetTrainsAndAssets(new AssetSettings.OnAssetTrainsAndAssetsCompletionHandler() {
                        @Override
                        public void onResponse() {

                        }
                    });
                }
                // The chain continues to the sensor list without waiting for the AssetSettings
                // load to finish.
                getMySensorsDetails();
            }
            @Override
            public void onCompletion(String error, JSONObject result) {
            }
        });
    }

    /**
     * Last step of the refresh chain. It merges the account's registered sensors into the helper's
     * lists, stores their details by MAC address, and then queues ownership lookups for listed
     * devices the account did not return.
     */
    private void getMySensorsDetails() {
        ITTiAlertGetiAlertData.getAllSensors(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object response) {
                apisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The not-scanned list is rebuilt from this response, so sensors no longer
                        // registered to the account drop out of it.
                        ScanScreenHelper.clearNotScannedItemsList();
                        if (error == null && response != null) {
                            // Expects a list of sensor records; each carries a MAC address, sensor
                            // ID, asset ID, type, tag, mounting type, activation and ownership
                            // flag.
                            ArrayList<ITTiAlertGetiAlertData.ListRegisteredSensorsResponse.Data> sensorsDataList = (ArrayList<ITTiAlertGetiAlertData.ListRegisteredSensorsResponse.Data>) response;

                            List<String> checkedSensorsList = new ArrayList<>();
                            List<ITTPeripheral> peripherals = new ArrayList<>();

                            for (ITTiAlertGetiAlertData.ListRegisteredSensorsResponse.Data sensorData : sensorsDataList) {
                                dbhelper.addSensorAssetIDs(sensorData.macAddress, sensorData.id, sensorData.assetID);
                                dbhelper.addSensorMountingOption(sensorData.macAddress, sensorData.mountingType);
                                dbhelper.addSensorActivation(sensorData.macAddress, sensorData.activation);
                                int ownership;
                                // The ownership code comes from the asset link: with no asset,
                                // including the text "null", it is 2 if ownership is claimed and 1
                                // if not; with any asset it is 3. For example, a claimed sensor
                                // with assetID "null" gets 2.
                                if (sensorData.assetID == null || sensorData.assetID.isEmpty() || sensorData.assetID.equals("null")) {

                                    if (sensorData.ownershipClaimed) {
                                        dbhelper.addSensorOwnership(sensorData.macAddress, 2);
                                        ownership = 2;
                                    } else {
                                        dbhelper.addSensorOwnership(sensorData.macAddress, 1);
                                        ownership = 1;
                                    }
                                } else {
                                    dbhelper.addSensorOwnership(sensorData.macAddress, 3);
                                    ownership = 3;
                                }

                                boolean hasDefaultThresholds = sensorData.defaultThresholds;
                                ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(sensorData.macAddress);

                                // A sensor the helper does not hold yet becomes a new not-scanned
                                // item, with its class chosen from the numeric type and
                                // ExampleListItem for any type not matched. A known sensor is
                                // updated in place and queued for AWS sync.
                                if (peripheral == null) {
                                    ITTPeripheral discoveredPeripheral;
                                    if (sensorData.type == 25) {
                                        discoveredPeripheral = new ITTiAlert3OilHealthSensor(sensorData.macAddress, sensorData.tag, 0);
                                    } else if (sensorData.type == 8 || sensorData.type == 9) {
                                        discoveredPeripheral = new ITTiAlert3Sensor(sensorData.macAddress, sensorData.tag, 0);
                                    } else if (sensorData.type == 16) {
                                        discoveredPeripheral = new ITTPressureSensor(sensorData.macAddress, sensorData.tag, 0);
                                    } else {
                                        discoveredPeripheral = new ExampleListItem(sensorData.macAddress, sensorData.tag, 0);
                                    }
                                    discoveredPeripheral.setSensorID(sensorData.id);
                                    discoveredPeripheral.setAssetID(sensorData.assetID);
                                    discoveredPeripheral.setOwnership(ownership);
                                    discoveredPeripheral.setMountingOptionTitle(sensorData.mountingType);
                                    discoveredPeripheral.setActivation(sensorData.activation);
                                    discoveredPeripheral.setHasDefaultThresholds(hasDefaultThresholds);
                                    ScanScreenHelper.addNotScannedPeripheral(discoveredPeripheral);
                                } else {
                                    peripheral.setSensorID(sensorData.id);
                                    peripheral.setAssetID(sensorData.assetID);
                                    peripheral.setOwnership(ownership);
                                    peripheral.setMountingOptionTitle(sensorData.mountingType);
                                    peripheral.setActivation(sensorData.activation);
                                    peripheral.setHasDefaultThresholds(hasDefaultThresholds);
                                    peripherals.add(peripheral);
                                }
                                // Added to both collections. The field set stops later lookups in
                                // this refresh, and the local list only records whether any sensor
                                // came back.
                                checkedSensors.add(sensorData.macAddress);
                                checkedSensorsList.add(sensorData.macAddress);
                            }

                            // Rebinds the list once on the main thread for the whole response
                            // rather than once per sensor.
                            if (!checkedSensorsList.isEmpty()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scanScreenAdapter.notifyDataSetChanged();
                                    }
                                });
                            }

                            // Resets the registration account selection on the main thread; the
                            // failure branch does the same.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ScanScreenHelper.setAccountSelectedInRegistration(false);
                                }
                            });
                            // Known peripherals that the account returned are handed to AWS sync
                            // together on the main thread.
                            if (!peripherals.isEmpty()) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AwsSyncManager.getInstance().startAwsSyncForPeripherals(peripherals);
                                    }
                                });
                            }
                            // Collects listed devices not yet resolved in this refresh. For
                            // example, if the helper lists A, B and C and the account returned
                            // only A, then B and C are looked up.
                            List<String> deviceNames = ScanScreenHelper.getInAndOutRangeListIDs();
                            List<String> taskList = new ArrayList<>();
                            for (int i = 0; i < deviceNames.size(); i++) {
                                String deviceName = deviceNames.get(i);
                                if (!checkedSensors.contains(deviceName)) {
                                    taskList.add(deviceName);
                                }
                            }
                            if (!taskList.isEmpty()) {
                                executeSensorTasks(taskList);
                            }
                        } else {
                            // On failure nothing was added from the account list, so every listed
                            // device not already in checkedSensors is queued for a lookup.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ScanScreenHelper.setAccountSelectedInRegistration(false);
                                }
                            });
                            List<String> deviceNames = ScanScreenHelper.getInAndOutRangeListIDs();
                            List<String> taskList = new ArrayList<>();
                            for (int i = 0; i < deviceNames.size(); i++) {
                                String deviceName = deviceNames.get(i);
                                if (!checkedSensors.contains(deviceName)) {
                                    taskList.add(deviceName);
                                }
                            }
                            if (!taskList.isEmpty()) {
                                executeSensorTasks(taskList);
                            }
                        }

                        // Stops the pull-to-refresh spinner three seconds after the response, on
                        // success or failure.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swRefresh.setRefreshing(false);
                            }
                        }, 3000);
                    }

                });
            }
            @Override
            public void onCompletion(String error, JSONObject result) {

            }
        });
    }

    /**
     * Starts at most one batch at a time and drops the list if one is pending or running; the next
     * refresh rebuilds it. The delay keeps three minutes between the end of one batch and the
     * start of the next: if the last batch ended 60,000 ms ago, diff is 60,000 and the delay is
     * 180,000 - 60,000 = 120,000 ms.
     */
    private void executeSensorTasks(List<String> deviceNames) {
        if (!areSensorTasksBusy) {
            areSensorTasksBusy = true;
            long diff = System.currentTimeMillis() - executeSensorTasksThreshold;
            if (diff > sensorTasksThreshold) {
                executeSensorTasksInATimer(deviceNames, 0);
            } else {
                executeSensorTasksInATimer(deviceNames, sensorTasksThreshold - diff);
            }
        }
    }

    private void executeSensorTasksInATimer(final List<String> deviceNames, long delay) {
        // Runs on the Timer thread after the delay. invokeAll blocks that thread until every
        // callable has finished, with up to three running at once on the pool.
        executeSensorTasksTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                List<Callable<Void>> callableList = new ArrayList<>();
                for (String deviceName : deviceNames) {
                    callableList.add(new SensorCallable(deviceName));
                }
                List<Future<Void>> futures;
                try {
                    futures = executor.invokeAll(callableList);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    return;
                }

                List<String> failedDeviceNames = new ArrayList<>();
                int length = callableList.size();

                // invokeAll returns futures in the same order as the callables, so index i pairs
                // each future with its device. future.get rethrows a callable's exception wrapped
                // in an ExecutionException, and that device is counted as failed.
                for (int i = 0; i < length; i++) {
                    SensorCallable callable = (SensorCallable) callableList.get(i);
                    Future<?> future = futures.get(i);
                    try {
                        future.get();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        failedDeviceNames.add(callable.getDeviceName());
                    }
                }

                if (!failedDeviceNames.isEmpty()) {
                    //tasks failed.
                }

                // The finish time is recorded before the busy flag is cleared, so the next
                // executeSensorTasks measures its three-minute gap from this point.
                executeSensorTasksThreshold = System.currentTimeMillis();
                areSensorTasksBusy = false;
            }
        }, delay);
    }

    /**
     * Wraps one device's ownership lookup for the pool and keeps the device name, so a failed
     * future can be matched back to its device.
     */
    private class SensorCallable implements Callable<Void> {
        private String deviceName;

        public SensorCallable(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceName() {
            return deviceName;
        }

        @Override
        public Void call() throws Exception {
            getSensorOwnershipSync(deviceName);
            return null;
        }
    }

    /**
     * Fetches one sensor's ownership from the sensors API with a blocking call on the calling
     * thread, stores the result, and updates the matching peripheral if the helper holds one.
     * Nothing happens when the saved account ID has four or fewer characters, such as the empty
     * default.
     */
    private void getSensorOwnershipSync(String deviceName) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (accountID != null && accountID.length() > 4) {
            // A new OkHttp client and Retrofit instance are built for each call, with 60 second
            // connect, read and write timeouts, so one lookup can hold its thread for several
            // minutes.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
            Retrofit retrofitClient = new Retrofit.Builder().baseUrl(SENSORS_API_URL).client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create()).build();
            ITTiAlertGetiAlertData.SensorDetails sensorService = retrofitClient.create(ITTiAlertGetiAlertData.SensorDetails.class);
            // Locale.getLanguage gives the default locale's language code, which is sent with the
            // account ID, session ID and app and platform details.
            String iso6391LanguageCode = Locale.getDefault().getLanguage();
            Call<ITTiAlertGetiAlertData.ListSensorDetails> call = sensorService.getSensorByID(accountID, deviceName, KeyStoreController.getKeyStore().getString("sessionid", null), accountID, iso6391LanguageCode, ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(), ITTiAlertGetiAlertData.getPlatformVersion());
            try {
                Response<ITTiAlertGetiAlertData.ListSensorDetails> response = call.execute();
                ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(deviceName);
                if (response.isSuccessful()) {
                    ITTiAlertGetiAlertData.ListSensorDetails listSensorDetails = response.body();
                    ITTiAlertGetiAlertData.ListSensorDetails.Sensor data = listSensorDetails.data;
                    dbhelper.addSensorAssetIDs(deviceName, data.id, data.assetID);
                    dbhelper.addSensorMountingOption(deviceName, data.mountingType);
                    String assetID = data.assetID;
                    int ownership;
                    // Ownership codes: 4 when another account claimed the sensor, and the
                    // professional-account flag is saved then; for this account's claim, 2 without
                    // an asset (including the text "null") and 3 with one; 1 when unclaimed.
                    if (data.ownershipClaimed && !data.ownershipClaimedByThisAccount) {
                        dbhelper.addSensorOwnership(deviceName, 4);
                        dbhelper.addSensorProAccountOwnership(deviceName, data.professionalAccount);
                        ownership = 4;
                    } else if (data.ownershipClaimed && data.ownershipClaimedByThisAccount) {

                        if (assetID == null || assetID.isEmpty() || assetID.equals("null")) {
                            dbhelper.addSensorOwnership(deviceName, 2);
                            ownership = 2;
                        } else {
                            dbhelper.addSensorOwnership(deviceName, 3);
                            ownership = 3;
                        }
                    } else {
                        dbhelper.addSensorOwnership(deviceName, 1);
                        ownership = 1;
                    }
                    if (peripheral != null) {
                        peripheral.setSensorID(data.id);
                        peripheral.setAssetID(data.assetID);
                        peripheral.setOwnership(ownership);
                        peripheral.setMountingOptionTitle(data.mountingType);
                        // Activation is stored only for sensors this account owns (codes 2 and 3),
                        // and the professional-account flag is set only for code 4.
                        if (ownership == 2 || ownership == 3) {
                            dbhelper.addSensorActivation(deviceName, data.activation);
                            peripheral.setActivation(data.activation);
                        }
                        if (ownership == 4) {
                            peripheral.setProfessionalAccount(data.professionalAccount);
                        }
                    }
                    // Added after a successful response, so this device is skipped for the rest of
                    // the refresh.
                    checkedSensors.add(deviceName);
                    if (peripheral != null) {
                        // Sync is started on the main thread, and only when the peripheral reports
                        // that it can be synced.
                        if (peripheral.canSensorBeSynced()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AwsSyncManager.getInstance().startAwsSyncForPeripheral(peripheral);
                                }
                            });
                        }
                    }
                } else if (response.raw().code() == 404) {
                    dbhelper.addSensorOwnership(deviceName, 1);
                    if (peripheral != null) {
                        peripheral.setOwnership(1);
                    }
                    checkedSensors.add(deviceName);
                }
                // Refreshes the row on the main thread after any HTTP response; a network or
                // runtime exception is logged and skips the refresh.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanScreenAdapter.peripheralDataUpdated(deviceName);
                    }
                });

            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void getBaselineFFTs(final List<String> deviceNames) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserBaselineFFTs(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object response) {
                apisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null && (response instanceof HashMap<?, ?>)) {
                            dbhelper.deleteAllBaselineFFTs(accountID);
                            Gson gsonBuilder = new Gson();
                            String responseJSON = gsonBuilder.toJson(response);

                            JsonParser parser = new JsonParser();
                            JsonObject contentObject = null;
                            try {
                                JsonElement element = parser.parse(responseJSON);
                                contentObject = element.getAsJsonObject();
                            } catch (Exception ex) {
                            }

                            if (contentObject != null) {
                                JsonArray contentArray = contentObject.getAsJsonArray("content");

                                Type baselineFFTListType = new TypeToken<ArrayList<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>>() {
                                }.getType();
                                ArrayList<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselineFFTList = null;
                                try {
                                    baselineFFTList = gsonBuilder.fromJson(contentArray, baselineFFTListType);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                HashMap<String, HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>> baseLinesData = new HashMap<>();
                                if (baselineFFTList != null) {
                                    HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselines;

                                    for (ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT : baselineFFTList) {
                                        baselineFFT.setOtherProperties();
                                        dbhelper.insertBaselineFFT(baselineFFT, accountID);
                                        baselines = baseLinesData.get(baselineFFT.getDevicename());
                                        if (baselines == null)
                                            baselines = new HashMap<>();
                                        baselines.put(baselineFFT.getFftRecordTs(), baselineFFT);
                                        baseLinesData.put(baselineFFT.getDevicename(), baselines);
                                        deviceNames.remove(baselineFFT.getDevicename());
                                    }
                                }

                                for (String deviceName : deviceNames) {
                                    baseLinesData.put(deviceName, new HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>());
                                }

                                String activeDeviceName = ITTPeripheral.getActivePeripheralDeviceName();
                                if (activeDeviceName != null) {
                                    HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselines = baseLinesData.get(activeDeviceName);
                                    ITTPeripheral.addAllBaselines(activeDeviceName, baselines);
                                }

                            }
                        }
                        getDiagnostics();
                    }
                });
            }
            @Override
            public void onCompletion(String error, JSONObject result) {
            }
        });

    }

    private void getDiagnostics() {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        String sensorID = "";
        String latestDate = dbhelper.getLatestDiagnosticsDate(accountID, sensorID);
        if (latestDate != null) {
            Date date = DiagnosticsOutput.getDateFromString(latestDate);
            if (date != null) {
                long dateTimeInMillis = date.getTime();
                dateTimeInMillis += 1000;
                date.setTime(dateTimeInMillis);
                latestDate = DiagnosticsOutput.getStringFromDate(date);
            }
        }
        ITTiAlertGetiAlertData.getUserAccountDiagnostics(accountID, latestDate, new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object response) {
                apisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null && (response instanceof JsonObject)) {

                            JsonArray diagnosticsArray = (((JsonObject) response).getAsJsonArray("content"));
                            ArrayList<DiagnosticsOutput> diagnosticsOutputs = new ArrayList<>();
                            Gson gson_Builder = new Gson();
                            for (JsonElement element : diagnosticsArray) {
                                DiagnosticsOutput diagnosticsOutput = gson_Builder.fromJson(element, DiagnosticsOutput.class);
                                diagnosticsOutput.setDiagnosticsOutputData((JsonObject) element);
                                diagnosticsOutput.setOtherProperties();
                                diagnosticsOutput.setDiagnosticsOutputData(null);
                                dbhelper.insertDiagnosticsOutputEnhanced(diagnosticsOutput, accountID, gson_Builder.toJson(diagnosticsOutput));
                                diagnosticsOutputs.add(diagnosticsOutput);
                            }
                            if (!diagnosticsOutputs.isEmpty()) {
                                DiagnosticsOutput diagnosticsOutput = DiagnosticsOutput.getLatestDiagnosticsOutput(diagnosticsOutputs);
                                dbhelper.addLatestDiagnosticsDate(accountID, "", diagnosticsOutput.getReportGeneratedDate());
                            }
                            String activeSensorID = ITTPeripheral.getActivePeripheralSensorID();
                            if (activeSensorID != null) {
                                ITTPeripheral.addAllDiagnostics(diagnosticsOutputs);
                            }
                            if (!diagnosticsOutputs.isEmpty()) {
                                getDiagnostics();
                            }
                            return;
                        }
                        if (error != null && error.equals("not found")) {
                        }
                    }
                });
            }
            @Override
            public void onCompletion(String error, JSONObject result) {

            }
        });
    }

    /**
     * Handles a tap on a sensor row; taps are ignored while isClicked is set. Sales-award items,
     * sensors in bootloader mode and sensors needing a firmware update end in a dialog or toast;
     * other sensors continue to proceedOnItemClick.
     */
    public void onItemClick(View v, boolean isInRange, ITTPeripheral itemRef) {
        if (!isClicked) {
            isClicked = true;
            // The search item and field are hidden as soon as a tap is accepted, before it is
            // known whether the sensor can be opened.
            mSearchItem.setVisible(false);
            mSearchView.setVisibility(View.GONE);
            ITTPeripheral peripheral = setActivePeripheral(itemRef);

            // A peripheral that has never received a packet cannot become active, so the tap is
            // released and nothing opens.
            if (peripheral == null) {
                isClicked = false;
                return;
            }

            final String deviceName = peripheral.getItemTitle();

            if (peripheral.isSalesAward()) {
                isClicked = false;
                showSalesAwardDialog(deviceName);
                return;
            }

            // iAlert3 and iAlert3OHS sensors in bootloader mode can only be offered a firmware
            // update, and only while in range. The sensor is cast to ITTiAlert3Sensor for both
            // types.
            if ((peripheral.getSensorType() == ITTPeripheral.SensorType.iAlert3 || peripheral.getSensorType() == ITTPeripheral.SensorType.iAlert3OHS) && ((ITTiAlert3Sensor) peripheral).isInBootloaderMode()) {
                ITTiAlert3Sensor sensor = (ITTiAlert3Sensor) peripheral;
                if (isInRange) {
                    iAlert3AdvertisingPacket advertisingPacket = sensor.getBootloaderAdvertisingPacket();
                    // Firmware can be updated when the bootloader packet allows it. A user for
                    // whom isITTRnDUser is true may instead downgrade when an update is not
                    // possible.
                    boolean updateFirmware = ITTiAlert3OTAFirmwareUpdateCommand.canUpdateFirmware(advertisingPacket.getIttlePacket());
                    boolean downgradeFirmware = (ApplicationHelper.isITTRnDUser() && !updateFirmware);
                    if (updateFirmware || downgradeFirmware) {
                        int maxFirmwareVersion = ApplicationHelper.getMaxFirmwareVersion(peripheral.getSensorType(),
                                advertisingPacket);
                        // A downgrade warning adds the version one below the maximum; for example,
                        // a maximum of 12 shows 11.
                        String message = !downgradeFirmware ? activity.getString(R.string.update_firmware_warning)
                                : activity.getString(R.string.update_firmware_warning) + activity.getString(R.string.downgrade_firmware_literal, maxFirmwareVersion - 1);
                        new AlertDialog.Builder(activity).setTitle(R.string.caution)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming sends the update command, with the downgrade
                                        // flag set when this is a downgrade.
                                        activity.sendOTAFirmwareUpdateCommand(downgradeFirmware, false);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null).show();
                    } else {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.caution).setMessage(getActivity().getString(R.string.no_update_firmware_literal)).setPositiveButton(android.R.string.ok, null).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.update_firmware_out_of_range, Toast.LENGTH_LONG).show();
                }
                // isClicked is cleared right after the dialog or toast is shown, so the list
                // accepts taps again while the dialog is still open.
                isClicked = false;
                return;
            } else if (peripheral.getSensorType() == ITTPeripheral.SensorType.iAlert3 || peripheral.getSensorType() == ITTPeripheral.SensorType.iAlert3OHS) {
                ITTiAlert3Sensor sensor = (ITTiAlert3Sensor) peripheral;
                // A running iAlert3 sensor in range that needs an update gets a prompt. Out of
                // range it opens normally, with no prompt.
                if (sensor.isOTAUpdateNeeded() && isInRange) {
                    ApplicationHelper.FirmwareImportance importance = sensor.getMaxImportanceOfFirmwareUpdate();
                    String message = activity.getString((importance == ApplicationHelper.FirmwareImportance.SUGGESTED) ?
                            R.string.update_firmware_needed_message : R.string.update_firmware_mandatory_message);
                    // A suggested update can be skipped, which dismisses the dialog and opens the
                    // sensor. A mandatory update offers only the update button, so the sensor
                    // cannot be opened from this dialog.
                    if (importance == ApplicationHelper.FirmwareImportance.SUGGESTED) {
                        new AlertDialog.Builder(activity).setTitle(R.string.update_firmware_needed_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.update_firmware_needed_positive_label, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.sendOTAFirmwareUpdateCommand(false, false);
                                    }
                                }).setNegativeButton(R.string.update_firmware_needed_negative_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                proceedOnItemClick(isInRange, peripheral);
                            }
                        }).show();
                        isClicked = false;
                        return;
                    } else {
                        new AlertDialog.Builder(activity).setTitle(R.string.update_firmware_needed_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.update_firmware_needed_positive_label, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.sendOTAFirmwareUpdateCommand(false, false);
                                    }
                                }).show();
                        isClicked = false;
                        return;
                    }
                }
            }
            // Reached for sensors that needed no firmware prompt.
            proceedOnItemClick(isInRange, peripheral);
        }
    }

    /**
     * Only a peripheral that has received at least one packet becomes the helper's active
     * peripheral; otherwise null tells onItemClick to stop.
     */
    private ITTPeripheral setActivePeripheral(ITTPeripheral peripheral) {
        if (peripheral != null && peripheral.mostRecentPacket() != null) {
            ScanScreenHelper.setActivePeripheral(peripheral);
            return peripheral;
        }
        return null;
    }

    private void showSalesAwardDialog(String deviceName) {
        // The dialog fills four message slots, so the helper's array must hold at least four
        // entries.
        String[] messages = ScanScreenHelper.getSalesAwardMessages(deviceName);
        // When the dialog calls back, the options menu is rebuilt, bringing the scan menu back.
        SalesAwardDialog dialog = new SalesAwardDialog(activity, new SalesAwardDialog.ScanScreenDelegate() {
            @Override
            public void showScanScreenMenu() {
                activity.invalidateOptionsMenu();
            }
        });
        dialog.show();
        dialog.setMessages(messages[0], messages[1], messages[2], messages[3]);
    }

    /**
     * Opens a sensor: it starts AWS sync, loads stored data for the sensor on the peripheral
     * thread unless it is a pressure sensor, then connects over Bluetooth when in range or opens
     * the dashboard when out of range.
     */
    private void proceedOnItemClick(boolean isInRange, final ITTPeripheral peripheral) {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        final String deviceName = peripheral.getItemTitle();

        AwsSyncManager.getInstance().startAwsSyncForPeripheral(peripheral);

        if (peripheral.getSensorType().ordinal() != ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            final String sensorID = peripheral.getSensorID();

            // The active sensor ID and device name are set on ITTPeripheral before the background
            // load, which adds diagnostics and baselines to ITTPeripheral's static store.
            ITTPeripheral.setActivePeripheralSensorID(sensorID);
            ITTPeripheral.setActivePeripheralDeviceName(deviceName);

            peripheralHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Loads stored diagnostics and baseline FFTs from the database into
                    // ITTPeripheral, one diagnostics output at a time and the baselines as one map
                    // keyed by timestamp.
                    final List<DiagnosticsOutput> diagnostics = dbhelper.getAllDiagnosticsForSensor(sensorID);
                    for (DiagnosticsOutput diagnosticsOutput : diagnostics) {
                        ITTPeripheral.addDiagnostics(diagnosticsOutput);
                    }
                    HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> baselines = dbhelper.getAllBaselineFFTs(accountID, deviceName);
                    ITTPeripheral.addAllBaselines(deviceName, baselines);

                    // FFT records of iAlert3 and iAlert3OHS sensors are converted to UI records
                    // once per device; the key store flag "UIFFTRecordsTransferred" plus the
                    // device name marks a device as done.
                    if ((peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()
                            || peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
                            && !KeyStoreController.getKeyStore().getBoolean("UIFFTRecordsTransferred" + deviceName, false)) {
                        long[] fftTimeStamps = ObjectBox.getAlliAlert3FFTTimeStamps(deviceName);
                        if (fftTimeStamps != null && fftTimeStamps.length > 0) {
                            int fftTimeStampsLength = fftTimeStamps.length;
                            int batchCount = 0;
                            // Conversion runs in batches of CHUNK_LIMIT_FFT_RECORDS, and each
                            // offset advances by the chunk, since each call applies the offset to
                            // the BLE and the account records apart and can return more. For
                            // example, 45 timestamps are read at offsets 0, 20 and 40. At 20 or
                            // fewer timestamps everything is read in one call.
                            if (CHUNK_LIMIT_FFT_RECORDS < fftTimeStampsLength) {
                                // Batches advance the offset by CHUNK_LIMIT_FFT_RECORDS until it
                                // reaches the timestamp count.
                                while (batchCount < fftTimeStampsLength) {
                                    List<iAlert3FFTTWFRecord> fftRecordList = ObjectBox.getAlliAlert3FFTRecords(deviceName, batchCount, CHUNK_LIMIT_FFT_RECORDS);
                                    batchCount += CHUNK_LIMIT_FFT_RECORDS;
                                    for (iAlert3FFTTWFRecord fftRecord : fftRecordList) {
                                        iAlert3UIFFTTWFRecord fftTWFRecord = iAlert3UIFFTTWFRecord.generateUIFFTTWFRecord(fftRecord);
                                        // Records received over BLE are saved as plain UI records;
                                        // other records are saved as account records under the
                                        // account ID. The alarm flag is kept in both cases.
                                        if (fftRecord.isRecordFromBLE()) {
                                            ObjectBox.saveiAlert3UIFFTRecord(fftTWFRecord, fftRecord.isAlarm());
                                        } else {
                                            ObjectBox.saveiAlert3UIFFTRecordFromAWS(fftTWFRecord, fftRecord.isAlarm(), accountID);
                                        }
                                    }
                                    // Each batch's list is cleared after conversion, before the
                                    // next batch is read.
                                    fftRecordList.clear();
                                }
                            } else {
                                // With 20 or fewer timestamps the whole set is read from offset 0
                                // in one call, with the count as the limit.
                                List<iAlert3FFTTWFRecord> fftRecordList = ObjectBox.getAlliAlert3FFTRecords(deviceName, 0, fftTimeStampsLength);
                                for (iAlert3FFTTWFRecord fftRecord : fftRecordList) {
                                    iAlert3UIFFTTWFRecord fftTWFRecord = iAlert3UIFFTTWFRecord.generateUIFFTTWFRecord(fftRecord);
                                    if (fftRecord.isRecordFromBLE()) {
                                        ObjectBox.saveiAlert3UIFFTRecord(fftTWFRecord, fftRecord.isAlarm());
                                    } else {
                                        ObjectBox.saveiAlert3UIFFTRecordFromAWS(fftTWFRecord, fftRecord.isAlarm(), accountID);
                                    }
                                }
                                fftRecordList.clear();
                            }
                        }
                        // The done flag is set on the main thread once conversion finishes. It is
                        // also set when the device had no FFT timestamps, so the check is not
                        // repeated.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                KeyStoreController.getKeyStore().setPreference("UIFFTRecordsTransferred" + deviceName, true);

                            }
                        });
                    }
                }
            });
        }

        activity.chart = true;

        // In range, the sensor opens over Bluetooth only when the adapter is enabled, and
        // isClicked stays set while itemSelect loads its data. With Bluetooth off, a toast is
        // shown and the tap is released.
        if (isInRange) {
            final BluetoothAdapter mBluetoothAdapter = AfterDrawerActivity.mBluetoothAdapter;
            if (mBluetoothAdapter.isEnabled()) {
                itemSelect(deviceName);
            } else {
                isClicked = false;
                Toast.makeText(activity, R.string.bl_disabled, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Out of range, the sensor is opened from stored data: the device is made current, the
            // drawer is rebuilt with zero items, and the dashboard is shown.
            isClicked = false;
            activity.setCurrentDevice(deviceName);
            activity.setupDrawerItems(0);
            boolean register = RoleActions.canRoleInitiateAction(KeyStoreController.getKeyStore().getString("role", ""), "Registration");

            // Unregistered and claimed sensors both open the dashboard and, if the role may
            // register, the registration screen with false as its second argument. Any other
            // sensor opens only the dashboard.
            if (peripheral.isSensorUnregistered()) {
                if (register) {
                    activity.showDashFragment(deviceName);
                    activity.showRegistration(deviceName, false);
                } else {
                    activity.showDashFragment(deviceName);
                }
            } else if (peripheral.isSensorClaimed()) {
                activity.showDashFragment(deviceName);
                if (register)
                    activity.showRegistration(deviceName, false);
            } else {
                activity.showDashFragment(deviceName);
            }
        }
    }

    /**
     * Hides the keyboard if a view has focus, then asks the activity to load the device's initial
     * data.
     */
    private void itemSelect(String deviceName) {
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        activity.getInitialData(deviceName);
    }

    @Override
    public void onActionModeStarted(ActionMode.Callback callback) {
        // The adapter's selection mode runs as the activity's support action mode, so its actions
        // appear in the action bar.
        activity.startSupportActionMode(callback);
    }

    /**
     * Asks for confirmation before deleting; only the positive button takes the adapter's checked
     * items and deletes them, and cancel does nothing.
     */
    @Override
    public void onActionDeleteItemClicked() {
        new AlertDialog.Builder(activity).setTitle(R.string.exit_title)
                .setMessage(R.string.delete_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        List<ITTPeripheral> items = scanScreenAdapter.getCheckedItems();
                        deleteCheckedItemsData(items);
                    }

                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Deletes the checked sensors' stored data on the database thread, then updates the other
     * threads' state in order: checkedSensors on the API thread and the adapter rows on the main
     * thread.
     */
    private void deleteCheckedItemsData(final List<ITTPeripheral> checkedItems) {

        databaseHandler.post(new Runnable() {
            @Override
            public void run() {
                final List<String> macAddresses = new ArrayList<>();
                for (ITTPeripheral peripheral : checkedItems) {
                    String itemName = peripheral.getItemTitle();
                    ITTPeripheral.SensorType sensorType = peripheral.getSensorType();
                    // Each sensor's stored data is deleted by name and type, and its cached
                    // packets, location and AWS sync state are removed.
                    dbhelper.deleteAllIAlertInformation(itemName, sensorType);
                    macAddresses.add(itemName);
                    ScanScreenHelper.removePacketFromMaps(itemName);
                    ScanScreenHelper.removeCurrentLocation(itemName);
                    AwsSyncManager.getInstance().peripheralDeleted(itemName);
                }
                // checkedSensors is updated on the API thread, in order with the refresh that
                // clears it; removed sensors can then be looked up again if they reappear.
                apisHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkedSensors.removeAll(macAddresses);
                    }
                });
                // The adapter removes its checked rows on the main thread after all stored data
                // for them has been deleted.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanScreenAdapter.deleteCheckedItems();
                    }
                });
            }
        });
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
