package com.melvenia.charilaolaliotis.iAlert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.ObjectBox;
import com.auth0.android.jwt.JWT;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DrawerArrayAdapter;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.iAlert.AWS.AwsCertificate;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.faq.FAQFragment;
import com.melvenia.iAlert.routes.AddToRouteFragment;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;
import com.sjl.foreground.Foreground;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate,
        DashboardFragment.DashListener, TrendsFragment.TrendsListener,
        DiagnosticsScreenHelper.DiagnosticsFragmentDelegate,
        DiagnosticsScreenHelper.FFTActivityDelegate,
        FFTListFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        LocationDetailsFragment.OnFragmentInteractionListener,
        GattCallback.BluetoothGattStatusUpdate,
        ConnectFragment.OnFragmentInteractionListener, SCallBacks {

    public static String PACKAGE_NAME;

    /**
     * Static and shared by every instance. It is set from the launch intent in onCreate and
     * replaced by the accounts claim of each successful login.
     */
    public static MainActivity.Accounts[] accounts;
    public ConnectionDialog connectionDialog;
    private static DBHelper mydbhelper;

    private String selected_account_id;
    private boolean loginDone;
    private AddToRouteFragment addToRouteFragment;
    private FAQFragment mFAQFragment;
    public boolean tabletSize;

    private Foreground.Binding listenerBinding;

    //Handlers
    private Handler mHandler;
    private Handler scanningHandler;
    private Handler databaseHandler;
    private FirebaseAnalytics mFirebaseAnalytics;

    public Animation rotation;

    public TextView actionBarTitle;
    /**
     * Resolved when the instance is constructed, so App.context must already be set before this
     * activity is created.
     */
    private String mTitle = App.context.getResources().getString(R.string.scan_device);

    private MqttConnection mqtt;

    private DrawerArrayAdapter adapter;
    private FrameLayout dash;
    private DashboardFragment dashFragment;
    private LinearLayout fftlayout;
    private FrameLayout framelayout;
    private FrameLayout iAlert3TrendsLayout;
    public MySlidingPaneLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout maintable;
    private ScanFragment scanFragment;
    private boolean select;
    private int selectedPosition;
    private RelativeLayout trendsLayout;

    private final Foreground.Listener myListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A non-null state means the system is recreating this screen, not a fresh launch from the
        // main screen. super.onCreate(null) still has to run, because Android throws if it is
        // skipped, and passing null stops saved fragments from being restored into a screen that
        // is about to close. The user is then sent back to the main screen, which rebuilds the
        // session.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = ((App) getApplication()).getDefaultTracker();

        accounts = (MainActivity.Accounts[]) getIntent().getSerializableExtra("accounts");

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        mHandler = new Handler();
        mydbhelper = DBHelper.getInstance();
        // Scanning work gets its own looper thread at background priority, so it never runs on the
        // UI thread.
        HandlerThread handlerThread = new HandlerThread("Scanning process", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        scanningHandler = new Handler(looper);
        databaseHandler = DBHelper.getDatabaseHandler();
        mqtt = MqttConnection.getInstance();
        getWindow().getAttributes().windowAnimations = R.style.Fade;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PACKAGE_NAME = getApplicationContext().getPackageName();

        // Must come before any findViewById call and before the drawer setup below, which reads
        // the inflated views.
        setContentView(R.layout.activity_after_drawer);
        checkBLEcompatibility();

        configureRadioButtons();
        configureCheckboxes();
        configurePressureCheckboxes();

        connectionDialog = new ConnectionDialog(this, false);

        if (scanFragment == null) {
            scanFragment = new ScanFragment();
        }
        scanFragment.setRetainInstance(true);
        dashFragment = new DashboardFragment();
        dashFragment.setRetainInstance(true);
        mFAQFragment = FAQFragment.newInstance("", "");
        addToRouteFragment = new AddToRouteFragment();
        fftlayout = (LinearLayout) findViewById(R.id.fftable);
        maintable = (LinearLayout) findViewById(R.id.maintable);
        dash = (FrameLayout) findViewById(R.id.content_frameT);
        trendsLayout = (RelativeLayout) findViewById(R.id.pagerlayout);
        iAlert3TrendsLayout = (FrameLayout) findViewById(R.id.ialert3_pagerlayout);
        framelayout = (FrameLayout) findViewById(R.id.content_frame);

        // Register this activity as the diagnostics and FFT delegate
        DiagnosticsScreenHelper.getInstance().setDiagnosticsFragmentDelegate(this);
        DiagnosticsScreenHelper.getInstance().setFftActivityDelegate(this);

        setupDrawerItems(0);
        registerReceivers();

        tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Only tablets allow rotation. Phones are locked to portrait in the else branch.
        if (tabletSize) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            // Rotations 0 and 2 are the natural orientation and its upside-down form, so the table
            // is stacked vertically. Rotations 1 and 3 lay it out side by side.
            if (rotation == 0 || rotation == 2)
                maintable.setOrientation(LinearLayout.VERTICAL);
            else
                maintable.setOrientation(LinearLayout.HORIZONTAL);
            // On tablets a click acts at once instead of waiting for the pane to close.
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (dashFragment.deviceTextt != null) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(dashFragment.deviceTextt.getWindowToken(), 0);
                    }
                    selectedPosition = position;
                    adapter.makeselection(position);
                    mDrawerList.invalidateViews();
                    mDrawerLayout.closePane();

                    // Posted so the selection runs after this click has been handled and the pane
                    // has started closing. It reads selectedPosition when it runs, so a newer
                    // click made before then wins.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            drawerSelected(selectedPosition);
                        }
                    });
                    completeRefreshAnimation();
                }
            });
            mDrawerLayout.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    super.onPanelSlide(panel, slideOffset);
                    if (dashFragment.deviceTextt != null) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(dashFragment.deviceTextt.getWindowToken(), 0);
                    }
                    completeRefreshAnimation();
                }

                @Override
                public void onPanelOpened(View panel) {

                }

                @Override
                public void onPanelClosed(View panel) {
                    //Nothing to do: on tablets a drawer item is handled as soon as it is clicked
                }
            });
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mDrawerLayout.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    super.onPanelSlide(panel, slideOffset);
                    if (dashFragment.deviceTextt != null) {
                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(dashFragment.deviceTextt.getWindowToken(), 0);
                    }
                    completeRefreshAnimation();
                }

                @Override
                public void onPanelOpened(View panel) {
                    // Cleared on every open. Closing the pane without picking an item must not
                    // rerun the previous selection.
                    select = false;
                    // The listener only records the choice. drawerSelected runs in onPanelClosed,
                    // after the pane has finished closing.
                    mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedPosition = position;
                            adapter.makeselection(position);
                            mDrawerList.invalidateViews();
                            mDrawerLayout.closePane();
                            select = true;
                        }
                    });

                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);

                }

                @Override
                public void onPanelClosed(View panel) {
                    // select is true only when an item was clicked since the pane last opened.
                    if (select)
                        drawerSelected(selectedPosition);
                }
            });
        }
        mDrawerLayout.setSliderFadeColor(Color.TRANSPARENT);

        selectedPosition = 0;

        // Scanning parameters must be set before startScan uses them.
        initializeScanningParameters();

        startScan();

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setElevation(4);
        actionBar.setTitle(mTitle);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.drawer_button);

        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View actionbarTitle = inflater.inflate(R.layout.actionbar_titletext_layout, null);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        actionBarTitle = actionbarTitle.findViewById(R.id.actionbar_textview);
        actionBarTitle.setText(getResources().getString(R.string.action_bar_title));
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");
        actionBarTitle.setTypeface(custom_font);

        actionBar.setCustomView(actionbarTitle, layoutParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        maintable.setVisibility(View.GONE);
        framelayout.setVisibility(View.VISIBLE);


        // Request codes 2 (location) and 6 (Bluetooth) identify these requests in the permission
        // result callback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // ask for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);

        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!areNewBluetoothPermissionsGranted()) {
                    // Location updates are set up before the Android 12+ Bluetooth permissions are
                    // requested, so they do not wait for that prompt.
                    setUpLocationUpdates();
                    // We don't have permission so prompt the user
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_ADVERTISE,
                                    Manifest.permission.BLUETOOTH_CONNECT
                            },
                            6
                    );
                } else {
                    setUpLocationUpdates();
                }

            } else {
                setUpLocationUpdates();
            }

        }

        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both the network and the GPS provider must be on. If either is off, the dialog is shown.
        boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            // notify user
            new AlertDialog.Builder(this)
                    .setTitle(R.string.use_location)
                    .setMessage(R.string.location_request)
                    .setPositiveButton(android.R.string.yes, null)
                    .setCancelable(true)
                    .show();
        }

        insertScanFragment();
        Handler handler = new Handler();
        // Runs on the main looper about 1000 ms after onCreate, once the first screen is in place.
        handler.postDelayed(new Runnable() {
            public void run() {
                loadMobileVersion();
            }
        }, 1000);

        // The returned binding is what unregisters myListener later.
        listenerBinding = Foreground.get().addListener(myListener);

        // A result of -1 from ObjectBox only triggers this warning dialog. The screen goes on
        // loading either way.
        if (ObjectBox.getResult() == -1) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(App.context.getString(R.string.database_warning_dialog_title))
                    .setMessage(App.context.getString(R.string.database_warning_dialog_message))
                    .setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }


    /**
     * Does nothing unless the route fragment is currently visible.
     */
    private void reset(String value) {
        if (addToRouteFragment.isVisible()) addToRouteFragment.rediscover(value);
    }


    /**
     * Only fills a missing account name, taking it from the first account whose id matches the
     * stored account ID. If no account matches, nothing is stored. accounts must be non-null here.
     */
    private void checkAccountName() {
        String accountName = KeyStoreController.getKeyStore().getString("accountName", "");
        if (accountName.isEmpty()) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].id.equals(accountID)) {
                    KeyStoreController.getKeyStore().setPreference("accountName", accounts[i].name);
                    return;
                }
            }
        }
    }

    /**
     * Only does any work when loginDone is set. The flag is cleared on every call, whatever the
     * outcome, so each set produces at most one attempt. The request is asynchronous, so the flag
     * is cleared before the response arrives.
     */
    private synchronized void login(boolean sync) {
        RoutesManager rm = RoutesManager.getInstance();
        if (loginDone) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            final String username = KeyStoreController.getKeyStore().getString("username", "");
            final String password = KeyStoreController.getKeyStore().getString("password", "");
            AwsCertificate awsCertificate = new AwsCertificate();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                // Connect, read and write each time out after 60 seconds.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
                //  Call server login.
                Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://www.login-server.example/").client(okHttpClient).addConverterFactory(GsonConverterFactory.create());
                Retrofit retrofit = builder.build();
                Aws iAlertService = retrofit.create(Aws.class);
                // The locale header carries only the language code, for example "en".
                Call<ResponseBody> call = iAlertService.signIn(new AfterDrawerActivity.signIn(username, password), Locale.getDefault().getLanguage(), ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(), ITTiAlertGetiAlertData.getPlatformVersion());
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        String jsonToken = null;
                        if (response.isSuccessful()) {
                            JSONObject reader = null;
                            try {
                                // The success body is JSON. "data" holds a JWT whose "accounts"
                                // and "selected_account_id" claims replace the static accounts and
                                // the selected account.
                                String result = response.body().string();
                                reader = new JSONObject(result);
                                String message = (String) reader.get("message");
                                jsonToken = (String) reader.get("data");
                                JWT jwt = new JWT(jsonToken);
                                accounts = jwt.getClaim("accounts").asArray(MainActivity.Accounts.class);
                                selected_account_id = jwt.getClaim("selected_account_id").asString();
                                // Account preferences and lastRealLoginDate change only when the
                                // token lists at least one account.
                                if (accounts.length != 0) {
                                    boolean flag = false;
                                    for (int i = 0; i < accounts.length; i++) {
                                        if (accounts[i].id.equals(selected_account_id)) {
                                            KeyStoreController.getKeyStore().setAccountPreferences(accounts[i].id, accounts[i].role, accounts[i].name, accounts[i].type);
                                            flag = true;
                                            break;
                                        }
                                    }
                                    if (!flag) {
                                        // When the selected id matches no listed account, that id
                                        // is still stored, with the first account's role, an empty
                                        // name and type -1.
                                        if (selected_account_id != null && !selected_account_id.isEmpty())
                                            KeyStoreController.getKeyStore().setAccountPreferences(selected_account_id, accounts[0].role, "", -1);
                                        else {
                                            // When there is no selected id, the token's default
                                            // account is used, falling back to the first account.
                                            MainActivity.Accounts account = KeyStoreController.getKeyStore().getDefaultAccount(jsonToken);
                                            if (account == null)
                                                account = accounts[0];
                                            KeyStoreController.getKeyStore().setAccountPreferences(account.id, account.role, account.name, account.type);
                                        }
                                    }
                                    KeyStoreController.getKeyStore().setPreference("lastRealLoginDate", System.currentTimeMillis());
                                }
                                final String sessionToken;
                                // With no token, the literal text "null" is stored as the session,
                                // not a Java null.
                                if (jsonToken != null)
                                    sessionToken = "Bearer: " + jsonToken;
                                else sessionToken = "null";
                                ITTUser.getInstance().setIttSession(sessionToken);
                                KeyStoreController.getKeyStore().setPreference("sessionid", sessionToken);
                                // On success the credentials that were sent are stored again under
                                // every key the app reads them from. Email, user id and username
                                // all get the same value.
                                KeyStoreController.getKeyStore().setPreference("email", username);
                                KeyStoreController.getKeyStore().setPreference("userid", username);
                                KeyStoreController.getKeyStore().setPreference("username", username);
                                KeyStoreController.getKeyStore().setPreference("password", password);
                                FirebaseCrashlytics.getInstance().setUserId(username);
                                loadUserInfo();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                String errorMessage = e.getLocalizedMessage();
                            } catch (IOException e) {
                                e.printStackTrace();
                                String errorMessage = e.getLocalizedMessage();
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                                String errorMessage = e.getLocalizedMessage();
                            }

                            //If the token is valid, reload the asset decision tree
                            if (jsonToken != null && sync) {
                                if (scanFragment != null)
                                    scanFragment.loadAssetDecisionTree(false);
                            }
                        } else {
                            String errorMessage;
                            try {
                                // The server's "message" is used when the error body parses.
                                // Otherwise the generic server communication error text is used.
                                String error = response.errorBody().string();
                                JSONObject reader = new JSONObject(error);
                                errorMessage = (String) reader.get("message");
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorMessage = getResources().getString(R.string.server_com_error);
                            }
                            // A rejected login restarts the app from its launch activity with
                            // FROM_LOGOUT set. CLEAR_TOP removes activities stacked above it, and
                            // this one is finished first.
                            Intent i = App.context.getPackageManager().getLaunchIntentForPackage(App.context.getPackageName());
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            finish();
                            i.putExtra("FROM_LOGOUT", new Boolean(true));
                            startActivity(i);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        final String errorMessage = getResources().getString(R.string.server_com_error);
                        long longStoredDate = KeyStoreController.getKeyStore().getLong("lastRealLoginDate", 0);
                        Date lastRealLoginDate = new Date(longStoredDate);
                        if (KeyStoreController.getKeyStore().getString("userid", "NULL").equals(username) && KeyStoreController.getKeyStore().getString("password", "").equals(password)) {
                            Math.abs(CalendarUtils.timeIntervalSinceNow(lastRealLoginDate));
                        }
                        RoutesManager.setAccounts(null);
                    }
                });
            } else {
                // With no active network, no request is made. The user is told and the routes'
                // account list is cleared, the same as a failed request.
                Toast.makeText(App.context, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                long longStoredDate = KeyStoreController.getKeyStore().getLong("lastRealLoginDate", 0);
                Date lastRealLoginDate = new Date(longStoredDate);
                if (KeyStoreController.getKeyStore().getString("userid", "NULL").equals(username) && KeyStoreController.getKeyStore().getString("password", "").equals(password)) {
                    Math.abs(CalendarUtils.timeIntervalSinceNow(lastRealLoginDate));
                }
                RoutesManager.setAccounts(null);
            }
        }
        loginDone = false;
    }

    /**
     * Gson serialises the field names as they are, so the body is {"userName": ..., "password":
     * ...}. Renaming a field changes the request the server receives.
     */
    private class signIn {
        private String userName;
        private String password;

        private signIn(String username, String password) {
            this.userName = username;
            this.password = password;
        }
    }

    public interface Aws {
        /**
         * Resolved against the Retrofit base URL, so the path must stay relative, with no leading
         * slash.
         */
        @POST("api/v1/login")
        Call<ResponseBody> signIn(@Body AfterDrawerActivity.signIn json, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }
}
