/*
 * Runs a multi-step sensor registration flow as a ViewPager whose pages are fragments keyed by the
 * step numbers in registrationSteps, where a step's list index is its page index. onCreate reads
 * the start step and device name from the intent and may first load asset trains and assets;
 * initialize() then builds the adapter, pager, dot indicator and page listener. Fragments report
 * navigation through onFragmentInteraction, which appends or reuses a step and moves the pager,
 * while removeFromLists and removeFromListsAndGoBack trim the list. MyAdapter1 keeps one fragment
 * per step and hides it instead of removing it. The lifecycle methods bind the Bluetooth LE
 * service, close connections and reset shared helper state on destroy.
 */
package com.melvenia.iAlert.equipactivities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.ArrayList;
import java.util.HashMap;


/**
 * Fragments report step changes through onFragmentInteraction, which this class implements as
 * their listener.
 */
public class SensorRegistrationActivity extends AppCompatActivity implements RegistrationStepFragment.OnFragmentInteractionListener {

    //the pager
    private ViewPager mPager;

    //Dots Indicator
    private LinearLayout mIndicator;
    /**
     * Six dots built by setUpIndicator. The array stays null when initialize hides the indicator,
     * and onPageSelected checks for that.
     */
    private ImageView[] dots;
    /**
     * Loaded in onCreate before initialize runs, so setUpIndicator and the page listener can use
     * them.
     */
    private Drawable nonselected, selected;
    //Holds the current instance of the fragment on the screen
    private RegistrationStepFragment currentItem;

    /**
     * Taken from the shared singleton in initialize. onDestroy resets that singleton for most end
     * steps.
     */
    public SensorRegistrationCommands commands;
    /**
     * Ordered step numbers, one per pager page. Both adapters read getCount and each page's step
     * from this list, so any change needs notifyDataSetChanged before the pager shows it.
     * onFragmentInteraction only appends a step that is not already present.
     */
    public ArrayList<Integer> registrationSteps = new ArrayList<>();
    /**
     * The latest step, updated by onFragmentInteraction and configureActionBar. onDestroy and the
     * options menu branch on whatever value it holds last.
     */
    public int stepNumber;
    /**
     * Stays fixed after onCreate, so canLoadAssetTrainsAndAssets gives the same answer in onCreate
     * and in onDestroy even after stepNumber has moved on.
     */
    private int initialStepNumber; //the step the activity was started with
    public MyAdapter1 mAdapter;
    /**
     * True when onFragmentInteraction has just appended a step that was missing from the list. It
     * is false when the step is revisited, and it is cleared for some steps that sit at the end of
     * the list.
     */
    public boolean newElement;
    private String deviceName;
    private ApplicationHelper applicationHelper;
    private boolean tabletSize;

    /**
     * Fragments scanned by removeFragment and containsFragment, which cast each entry to
     * RegistrationStepFragment. onDestroy clears it.
     */
    public ArrayList<Fragment> history = new ArrayList<>();

    /**
     * These flags are recomputed by onPageSelected from the selected page's step number. Each one
     * matches a step and its ten-times form, so 1 and 1001 both set is1Visible.
     */
    public boolean is1Visible = false; //Step 1 or 1001 is the selected page
    public boolean is1FirstTime = false;
    public boolean is52Visible = false; //Step 52 or 5200 is the selected page
    public boolean is510Visible = true; //Step 510 or 51000 is the selected page
    public boolean is512Visible = false; //Step 512 or 51200 is the selected page
    public boolean is514Visible = false; //Step 514 or 51400 is the selected page
    public boolean is516Visible = false;
    public boolean is610Visible = false;

    /**
     * When true, onPause and onStop keep the connection open for the two sensor types that use the
     * helper, and onDestroy skips the refresh broadcast for step 630.
     */
    public boolean moveToDiagnosticsScreen = false;

    /**
     * The active peripheral from the scan screen. Its sensor type is cached so that onPause and
     * onStop can choose how to disconnect.
     */
    private ITTPeripheral peripheral;
    private ITTPeripheral.SensorType sensorType;

    /*
    * Bluetooth LE service bound in onStart.
    * */
    public BluetoothLeService mService;

    /*A flag indicating that we are bound to the service*/
    public boolean mBound = false;

    /**
     * Stores the service from the binder when the connection is made. On disconnect it only calls
     * disconnect() and clears mBound once the dashboard download flag is set; otherwise mService
     * and mBound keep their old values.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the service to return its LocalBinder; any other binder type throws
            // ClassCastException.
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            if (ITTPeripheral.isHasDataDownloadingFromDashboardCompleted()) {
                mService.disconnect();
                mBound = false;
            }
        }
    };

    /**
     * Only delegates. onCreate treats any non-null saved bundle as a signal to abandon the flow.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the activity is recreated from saved state, the flow is not rebuilt. Passing null
        // to super keeps the FragmentManager from restoring old fragments, then the activity
        // finishes and the main screen is launched instead.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_registration);

        applicationHelper = ApplicationHelper.getInstance();

        // getExtras() must not be null here, or this throws. The device name is passed into every
        // step fragment that the adapter creates.
        deviceName = getIntent().getExtras().getString("device");
        // The active peripheral must already be set by the scan screen, because its sensor type is
        // read right away.
        peripheral = ScanScreenHelper.getActivePeripheral();
        sensorType = peripheral.getSensorType();

        // A boolean resource tells tablets from phones; only phones are locked to portrait.
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (!tabletSize) { //if mobile
            //Force the device to stay in portrait during registration
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Keeps the screen on for as long as this window is visible during registration.
        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Get the current step number from extras
        stepNumber = getIntent().getExtras().getInt("step", 0);
        initialStepNumber = stepNumber;

        // Starting at step 51000 counts as a new element from the start.
        if (stepNumber == 51000) { //new element
            newElement = true;
        }

        // Set here because the page listener only updates the flags when a page is selected.
        if (stepNumber == 610000) {
            is610Visible = true;
        }

        //Keep the initial step in our list
        registrationSteps.add(stepNumber);

        //Drawables for the dot indicator
        nonselected = getDrawable(R.drawable.nonselecteditem_dot);
        selected = getDrawable(R.drawable.selecteditem_dot);

        // When loading is allowed and the start step is 0 or 1000, the pager is built at once and
        // the load runs in the background. For other start steps, a non-cancelable dialog blocks
        // the screen and initialize runs only when the load reports back. In the first case
        // finalDialog is null, so the callback does nothing and initialize is not called twice.
        if (canLoadAssetTrainsAndAssets(peripheral)) {
            SimpleDialog dialog = null;
            if (stepNumber != 0 && stepNumber != 1000) {
                dialog = new SimpleDialog(this);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                dialog.setTextSize(18.0f);
            } else {
                this.initialize();
            }
            final SimpleDialog finalDialog = dialog;
            AssetSettings.loadAssetTrainsAndAssets(new AssetSettings.OnAssetTrainsAndAssetsCompletionHandler() {
                @Override
                public void onResponse() {
                    // Posting to the main looper makes initialize and dismiss touch views on the
                    // UI thread, whatever thread the response arrives on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalDialog != null) {
                                initialize();
                                finalDialog.dismiss();
                            }
                        }
                    });
                }
            });
        } else {
            this.initialize();
        }
    }

    /**
     * Returns false for the listed start steps or when the sensor is foreign, and true otherwise.
     * For example, a start step of 610000 gives false, so onCreate builds the pager directly,
     * while a start step of 0 on a non-foreign sensor gives true.
     */
    private boolean canLoadAssetTrainsAndAssets(ITTPeripheral peripheral) {
        return !(this.initialStepNumber == 1090 || this.initialStepNumber == 5100 || this.initialStepNumber == 4000 || this.initialStepNumber == 513 || this.initialStepNumber == 51300
                || this.initialStepNumber == 513000 || this.initialStepNumber == 610000 || peripheral.isSensorForeign());
    }

    /**
     * Runs once, either straight from onCreate or from the asset-load callback. It wires the
     * adapter, pager, indicator and page listener, then hides the action bar until
     * configureActionBar shows it.
     */
    private void initialize() {
        mAdapter = new MyAdapter1(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        mIndicator = (LinearLayout) findViewById(R.id.pager_indicator);
        //Hide the indicator for these steps
        if ((stepNumber > 640 && stepNumber != 6300) || stepNumber == 513) {
            mIndicator.setVisibility(View.GONE);
        } else {
            setUpIndicator();
        }

        commands = SensorRegistrationCommands.getInstance();


        // This listener keeps the visibility flags and the selected dot in step with the page the
        // user lands on.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // pos is the step number of the selected page, not its index. Every comparison
                // below uses step numbers.
                int pos = registrationSteps.get(position);
                if (pos == 1 || pos == 1001) {
                    is1Visible = true;
                } else {
                    is1Visible = false;
                }

                if (pos == 52 || pos == 5200) {
                    is52Visible = true;
                } else {
                    is52Visible = false;
                }

                if (pos == 510 || pos == 51000) {
                    is510Visible = true;
                } else {
                    is510Visible = false;
                }

                if (pos == 512 || pos == 51200) {
                    is512Visible = true;
                } else {
                    is512Visible = false;
                }

                if (pos == 514 || pos == 51400) {
                    is514Visible = true;
                } else {
                    is514Visible = false;
                }

                if (pos == 516 || pos == 51600) {
                    is516Visible = true;
                } else {
                    is516Visible = false;
                }

                if (pos == 610 || pos == 61000 || pos == 610000) {
                    is610Visible = true;
                } else {
                    is610Visible = false;
                }

                //Update the dot indicator
                if ((pos > 640 && pos != 6300) || pos == 513 || dots == null) {
                    return;
                }

                // Clears all six dots so that exactly one is marked below.
                for (int i = 0; i < 6; i++) {
                    dots[i].setImageDrawable(nonselected);
                }

                // The ranges are checked in order. Step 4 skips the first branch and lands on dot
                // 1. For example, 30 selects dot 0, 112 selects dot 3, 516 selects dot 4, and 630
                // or 6300 select dot 5.
                if (pos <= 31 && pos != 4) {
                    dots[0].setImageDrawable(selected);
                } else if (pos <= 44) {
                    dots[1].setImageDrawable(selected);
                } else if (pos <= 52) {
                    dots[2].setImageDrawable(selected);
                } else if (pos <= 113) {
                    dots[3].setImageDrawable(selected);
                } else if (pos <= 516) {
                    dots[4].setImageDrawable(selected);
                } else
                    dots[5].setImageDrawable(selected);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // configureActionBar shows the action bar again for specific steps.
        getSupportActionBar().hide();

    }

    /**
     * Adds six dots with horizontal margins to the indicator layout and marks the first one.
     * initialize calls it once, when the indicator is shown.
     */
    public void setUpIndicator() {
        //Remember, if the size of the pager is bugged, maybe its because of this code for the indicator
        dots = new ImageView[6];
        for (int i = 0; i < 6; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(nonselected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // LayoutParams margins are in pixels, so the dot spacing does not scale with screen
            // density.
            params.setMargins(10, 0, 10, 0);
            mIndicator.addView(dots[i], params);
        }
        dots[0].setImageDrawable(selected);
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. The connection arrives later through
     * mConnection, so mService can still be null in between, which onPause checks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent bind = new Intent(this, BluetoothLeService.class);
        bindService(bind, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Acts only once the dashboard download flag is set. The two helper-managed sensor types close
     * the helper's connection unless the user is heading to diagnostics; other sensors disconnect
     * the bound service if it is available.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ITTPeripheral.isHasDataDownloadingFromDashboardCompleted()) {
            // Comparing ordinals gives the same result as comparing the enum constants directly.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                if (applicationHelper != null && !moveToDiagnosticsScreen) {
                    applicationHelper.closeCurrentConnection();
                }
            } else {
                if (mService != null) {
                    mService.disconnect();
                }
            }
        }
    }


    /**
     * Mirrors onPause. Non-helper sensors are unbound instead of just disconnected, and mBound is
     * cleared only when the download flag is set.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (ITTPeripheral.isHasDataDownloadingFromDashboardCompleted()) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                if (applicationHelper != null && !moveToDiagnosticsScreen) {
                    applicationHelper.closeCurrentConnection();
                }
            } else {
                unbindService(mConnection);
            }
            mBound = false;
        }
    }

    /**
     * Clears the step list, history and current fragment, then resets shared state according to
     * the final stepNumber. That value is whatever onFragmentInteraction or configureActionBar
     * last set, so the reset depends on where the user stopped, not where they started.
     */
    @Override
    public void onDestroy() {
        if (currentItem != null) {
            currentItem.resetValues();
        }
        registrationSteps.clear();
        history.clear();
        currentItem = null;

        //Reset references to this
        ScanScreenHelper.setScanScreenAPIsDelegate(null);
        // There are three groups. The 513 family resets nothing. The 610000 to 630000 group resets
        // the commands and the asset-hierarchy edit fields. Every other step resets everything,
        // and clears cached asset data only when this flow was allowed to load it.
        if (stepNumber == 513 || stepNumber == 51300 || stepNumber == 513000) {
            //nothing is reset for these steps
        } else if (stepNumber == 610000 || stepNumber == 620000 || stepNumber == 630000) {

            SensorRegistrationCommands.resetInstance();

            //Reset these values for the next time
            AssetSettings.resetAllEditAssetHierarchyFields();

        } else {
            //Call a reset function for the commands
            SensorRegistrationCommands.resetInstance();
            if (peripheral != null && canLoadAssetTrainsAndAssets(peripheral)) {
                AssetSettings.clearCachedData();
            }

            //Reset these values for the next time
            AssetSettings.resetAllEditAssetImageFields();
            AssetSettings.resetAllFields();
            AssetTrainScreenHelper.resetInitialFieldsTree();
            SelectAssetScreenHelper.getInstance().resetValuesForSelectAssetScreen();
            SelectAssetScreenHelper.getInstance().resetValuesForAssetTrainScreenActivity();
        }

        // NEW_TASK with CLEAR_TOP brings up AfterDrawerActivity and clears any activities above it
        // in the task.
        if (stepNumber == 6300000) {
            Intent output = new Intent(this, AfterDrawerActivity.class);
            output.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(output);
        }

        // The refresh broadcast is limited to this app's package and asks receivers not to reload
        // asset trains and assets. For step 630 it is sent only when the user is not moving to
        // diagnostics.
        if ((stepNumber == 630 && !moveToDiagnosticsScreen) || stepNumber == 6300) {
            Intent intent = new Intent("refresh");
            intent.putExtra("loadAssetTrainsAndAssets", false);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        // mAdapter is still null if the activity is destroyed before initialize ran, for example
        // while the asset load was still pending.
        if (mAdapter != null) {
            mAdapter.clear();
        }

        super.onDestroy();
    }


    /**
     * For 610000 and 620000, returning false shows no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ((stepNumber == 610000) || (stepNumber == 620000)) {
            return false;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }


    /**
     * For 610000 and 620000 the up button does nothing. For other steps, home finishes the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ((stepNumber == 610000) || (stepNumber == 620000)) {
            return false;
        } else {
            int id = item.getItemId();

            if (id == android.R.id.home) {
                finish();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Records the step. For the listed steps it shows a white, flat action bar with a centered
     * custom title and an up button; other steps leave the action bar as it was, which is hidden
     * after initialize.
     */
    public void configureActionBar(int stepNumber, String title) {

        this.stepNumber = stepNumber;
        //  Show a white action bar with a centered custom title for these steps
        if (stepNumber == 1000 || stepNumber == 1090 || stepNumber == 1100 || stepNumber == 4000 || stepNumber == 5100 || stepNumber == 51000 || stepNumber == 513 || stepNumber == 51300 || stepNumber == 513000 || stepNumber == 610000 || stepNumber == 620000) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.show();
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 255, 255)));
            actionBar.setElevation(0);
            // Inflated without a parent; the layout params are supplied in setCustomView.
            View actionbarLayout = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

            TextView actionbarTextView = (TextView) actionbarLayout.findViewById(R.id.actionbar_textview);
            // The typeface is loaded from assets again on every call.
            Typeface regularFont = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");
            actionbarTextView.setTypeface(regularFont);
            actionbarTextView.setText(title);

            actionBar.setCustomView(actionbarLayout, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Makes onCreateOptionsMenu run again with the updated stepNumber.
            invalidateOptionsMenu();

        }
    }

    /**
     * Forwards the intent to the fragment last registered through setCurrentItem, if there is one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (currentItem != null) {
            currentItem.onNewIntent(intent);
        }
    }


    /**
     * Stores delay so the call can be repeated after the permission prompt. On API 33 and up
     * without POST_NOTIFICATIONS, it asks with request code 111 and returns, and
     * onRequestPermissionsResult calls it again. Otherwise it builds the notification, wraps it in
     * a broadcast intent for RegistrationNotification, and sets an alarm. For example, a delay of
     * 60000 fires about one minute later.
     */
    void scheduleNotification(long delay) {

        this.delay = delay;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 111);
                return;
            }
        }

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id does not add a second channel, so repeated
            // calls are harmless.
            NotificationChannel channel = new NotificationChannel("registration_reminder", "Registration reminders", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, channel.getId());
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("Scheduled Notification");
        builder.setContentText("Those sensors won't register themselves");
        builder.setSmallIcon(R.drawable.logowithword);
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        Intent notificationIntent = new Intent(this, RegistrationNotification.class);
        notificationIntent.putExtra(RegistrationNotification.NOTIFICATION_ID, 1);
        // The built Notification travels as a Parcelable extra, along with id 1 and the device
        // name.
        notificationIntent.putExtra(RegistrationNotification.NOTIFICATION, builder.build());
        notificationIntent.putExtra("devicename", deviceName);
        PendingIntent pendingIntent;

        // FLAG_IMMUTABLE is added from API 23 on. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // one PendingIntent, so a later call replaces the extras and the earlier alarm.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // elapsedRealtime matches the ELAPSED_REALTIME_WAKEUP clock and keeps counting while the
        // device sleeps.
        long futureInMillis = SystemClock.elapsedRealtime() + delay;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From API 19 on, set() is inexact, so the system may deliver the alarm somewhat later
        // than futureInMillis.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
    }

    /**
     * Holds the last requested delay, so the permission callback can reschedule with it.
     */
    private long delay;

    /**
     * When the permission is granted, this retries with the stored delay. When it is denied and no
     * rationale should be shown, which happens after a permanent refusal, a toast explains the
     * problem. A denial that still allows a rationale does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 111) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scheduleNotification(delay);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                Toast.makeText(this, getResources().getString(R.string.no_notifications_permission), Toast.LENGTH_SHORT).show();

            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * -1 closes the flow. Any other step becomes current; it is appended if new, then the adapter
     * is refreshed and the pager moves to it. For example, with [0, 1] and step 2 the list becomes
     * [0, 1, 2], newElement is true, and the pager moves to index 2.
     */
    @Override
    public void onFragmentInteraction(int stepNumber) {
        //Go back to the main screen
        if (stepNumber == -1) {
            finish();
            return;
        }

        this.stepNumber = stepNumber;

        //If it is a new element, add it to the list
        if (registrationSteps.contains(stepNumber)) {
            newElement = false;
        } else {
            registrationSteps.add(stepNumber);
            newElement = true;
        }

        // The 111 family always drops its cached fragment, so the next instantiateItem builds a
        // new one through getItem.
        if (this.stepNumber == 111 || this.stepNumber == 1110 || this.stepNumber == 11100 || this.stepNumber == 111000 || this.stepNumber == 1110000) {
            mAdapter.removeFragment(this.stepNumber);
        }

        //Update the fragment
        if ((this.stepNumber == 512 || this.stepNumber == 51200) && !newElement) {
            //If it is an existing element, rebuild the fragment
            mAdapter.removeFragment(this.stepNumber);

            //Trigger the notification to remove the old and instantiate the new fragment
            int index = registrationSteps.indexOf(this.stepNumber);
            registrationSteps.remove(index);
            mAdapter.notifyDataSetChanged();
            registrationSteps.add(index, this.stepNumber);
        }

        // Moves the adapter's id base by the list size plus 30, then makes the pager re-query
        // getCount and getItemPosition.
        mAdapter.notifyChangeInPosition(30);
        mAdapter.notifyDataSetChanged();


        int currentPage = mPager.getCurrentItem();
        //Move to the new step only if it is not the one already shown
        if (currentPage < registrationSteps.size() && stepNumber != registrationSteps.get(currentPage)) {
            mPager.setCurrentItem(registrationSteps.indexOf(stepNumber));
        }

        int size = registrationSteps.size();

        //The step is not treated as new when it is the last one in the list
        if (this.stepNumber == 510 && registrationSteps.get(size - 1) == 510) {
            this.newElement = false;
        }

        if (this.stepNumber == 512 && registrationSteps.get(size - 1) == 512) {
            this.newElement = false;
        }

        if (this.stepNumber == 516 && registrationSteps.get(size - 1) == 516) {
            this.newElement = false;
        }

        if (this.stepNumber == 620 && registrationSteps.get(size - 1) == 620) {
            this.newElement = false;
        }

        if (this.stepNumber == 51000 && registrationSteps.get(size - 1) == 51000) {
            this.newElement = false;
        }

        if (this.stepNumber == 51200 && registrationSteps.get(size - 1) == 51200) {
            this.newElement = false;
        }

        if (this.stepNumber == 51600 && registrationSteps.get(size - 1) == 51600) {
            this.newElement = false;
        }

        if (this.stepNumber == 62000 && registrationSteps.get(size - 1) == 62000) {
            this.newElement = false;
        }

        if (this.stepNumber == 620000 && registrationSteps.get(size - 1) == 620000) {
            this.newElement = false;
        }
    }

    /**
     * This fragment receives onNewIntent calls, and onDestroy calls resetValues on it.
     */
    public void setCurrentItem(RegistrationStepFragment fragment) {
        this.currentItem = fragment;
    }

    /**
     * Drops history entries whose stepNumber matches. It compares the fragment field, not object
     * identity.
     */
    public void removeFragment(int stepNum) {
        for (int i = 0; i < history.size(); i++) {
            RegistrationStepFragment fragment = (RegistrationStepFragment) history.get(i);
            if (fragment.stepNumber == stepNum) {
                history.remove(fragment);
            }
        }
    }

    /**
     * Returns true on the first fragment with a matching stepNumber. An empty history gives false.
     */
    public boolean containsFragment(int stepNum) {
        for (int i = 0; i < history.size(); i++) {
            RegistrationStepFragment fragment = (RegistrationStepFragment) history.get(i);
            if (fragment.stepNumber == stepNum) return true;
        }
        return false;
    }

    /**
     * Trims registrationSteps when moving from lastStepNumber to stepNumber. It does not notify
     * the adapter, so the caller has to do that.
     */
    public void removeFromLists(int lastStepNumber, int stepNumber) {
        //For these steps, restart the list with the new step only
        if (stepNumber == 111 || stepNumber == 1110 || stepNumber == 11100 || stepNumber == 111000 || stepNumber == 1110000
                || stepNumber == 112 || stepNumber == 1120 || stepNumber == 11200 || stepNumber == 112000 || stepNumber == 1120000
                || stepNumber == 113 || stepNumber == 1130 || stepNumber == 11300 || stepNumber == 113000 || stepNumber == 1130000) {
            registrationSteps.clear();
            //Add at least one element to the arraylist
            registrationSteps.add(stepNumber);

        }
        //Else just erase what you need
        else if (registrationSteps.isEmpty() || !registrationSteps.contains(lastStepNumber)) {
            return;
        } else {
            int index = registrationSteps.indexOf(lastStepNumber);
            int size = registrationSteps.size();

            // The 630 family also restarts the list with only the new step.
            if (stepNumber == 630 || stepNumber == 6300 || stepNumber == 63000 || stepNumber == 630000 || stepNumber == 6300000) {
                registrationSteps.clear();
                //Add at least one element to the arraylist
                registrationSteps.add(stepNumber);
            } else if (index < size - 1) {
                //Keep the list when going from a step in [510, 513) to 513 or later
                if (lastStepNumber < 513 && registrationSteps.contains(513) && lastStepNumber >= 510 && stepNumber != 516) {
                    return;
                }

                if (lastStepNumber < 51300 && registrationSteps.contains(51300) && lastStepNumber >= 51000 && stepNumber != 51600) {
                    return;
                }

                if (lastStepNumber < 514 && registrationSteps.contains(514) && lastStepNumber >= 510 && stepNumber != 516) {
                    return;
                }

                if (lastStepNumber < 51400 && registrationSteps.contains(51400) && lastStepNumber >= 51000 && stepNumber != 51600) {
                    return;
                }

                if (lastStepNumber < 515 && registrationSteps.contains(515) && lastStepNumber >= 510 && stepNumber != 516) {
                    return;
                }

                if (lastStepNumber < 51500 && registrationSteps.contains(51500) && lastStepNumber >= 51000 && stepNumber != 51600) {
                    return;
                }

                if (lastStepNumber < 610 && registrationSteps.contains(610) && lastStepNumber >= 510 && stepNumber != 516) {
                    return;
                }

                if (lastStepNumber < 61000 && registrationSteps.contains(61000) && lastStepNumber >= 51000 && stepNumber != 51600) {
                    return;
                }
                else {
                    // removeAll drops every occurrence of the tail's values, including earlier
                    // copies. For example, [0, 1, 2, 3] with last 1 and target 3 becomes [0, 1],
                    // then 3 is inserted after 1 because 1 < 3, giving [0, 1, 3].
                    if (registrationSteps.contains(stepNumber)) {
                        //Get the tail after the index-of-last-step-number + 1
                        ArrayList<Integer> toBeDeleted = new ArrayList<>(registrationSteps.subList(index + 1, size));
                        registrationSteps.removeAll(toBeDeleted);
                        if (lastStepNumber < stepNumber) {
                            //Add the stepNumber after the last step, or the adapter will not recognize the new stepNumber
                            registrationSteps.add(index + 1, stepNumber);
                        }

                    } else {
                        //Get the tail after the index-of-last-step-number + 1
                        ArrayList<Integer> toBeDeleted = new ArrayList<>(registrationSteps.subList(index + 1, size));
                        registrationSteps.removeAll(toBeDeleted);
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole list with exactly two pages. For example, (7, 8) gives [7, 8].
     */
    public void removeFromListsAndGoBack(int lastStepNumber, int stepNumber) {
        registrationSteps.clear();
        registrationSteps.add(lastStepNumber);
        registrationSteps.add(stepNumber);
    }

    /**
     * Going back only moves the pager one page; the list is not trimmed, so later pages stay
     * reachable.
     */
    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * A FragmentPagerAdapter whose fragment ids are baseId plus position. Moving baseId through
     * notifyChangeInPosition makes the pager create new fragments instead of reusing ones stored
     * under the old ids.
     */
    private class MyAdapter extends FragmentPagerAdapter {

        private FragmentManager fm;

        private long baseId = 0;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new fragment for the step at this position, using the device name from the
            // intent.
            return RegistrationStepFragment.newInstance(registrationSteps.get(position), deviceName);
        }

        @Override
        public int getCount() {
            return registrationSteps.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // A step that is no longer in the list returns POSITION_NONE; otherwise the fragment
            // moves to the step's current index.
            int stepNum = ((RegistrationStepFragment) object).stepNumber;
            //If it does not contain the fragment with stepNum then recreate it
            if (!registrationSteps.contains(stepNum)) return POSITION_NONE;
            else return registrationSteps.indexOf(stepNum);
        }

        @Override
        public long getItemId(int position) {
            return baseId + position;
        }

        /**
         * For example, with three steps and n = 30, baseId grows by 33, so position 0 now maps to
         * id 33.
         */
        public void notifyChangeInPosition(int n) {
            // shift the ID returned by getItemId outside the range of all previous fragments
            baseId += registrationSteps.size() + n;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }


    /**
     * Pager adapter that keeps one fragment per registration step
     * and shows or hides it instead of destroying it.
     */

    class MyAdapter1 extends PagerAdapter {
        /**
         * One transaction collects the show, add and hide calls between startUpdate and
         * finishUpdate.
         */
        private final FragmentManager mFragmentManager;
        private FragmentTransaction mCurTransaction = null;

        private Fragment mCurrentPrimaryItem = null;
        /**
         * Maps a step number to its fragment. getItem fills it, removeFragment and clear empty it,
         * and instantiateItem looks fragments up here for reuse.
         */
        private HashMap<Integer, Fragment> fragmentMap = new HashMap<Integer, Fragment>();

        private long baseId = 0;

        public MyAdapter1(FragmentManager fm) {
            mFragmentManager = fm;
        }

        @Override
        public int getCount() {
            return registrationSteps.size();
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // Fragments are added into the container by its id, so the container needs one.
            if (container.getId() == View.NO_ID) {
                throw new IllegalStateException("ViewPager with adapter " + this
                        + " requires a view id");
            }
        }

        /**
         * A cached fragment was only hidden by destroyItem, so it is shown again with its state
         * intact. A missing one is created and added to the container. Any fragment that is not
         * the primary one starts with menu and user-visible hints off.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            int stepNumber = registrationSteps.get(position);

            //Reuse the fragment of this step if it already exists
            Fragment fragment = fragmentMap.get(stepNumber);
            if (fragment != null) {
                mCurTransaction.show(fragment);
            } else {

                fragment = getItem(position);

                mCurTransaction.add(container.getId(), fragment);
            }

            if (fragment != mCurrentPrimaryItem) {
                fragment.setMenuVisibility(false);
                fragment.setUserVisibleHint(false);
            }

            return fragment;
        }

        /**
         * Hides the fragment instead of removing it, so it stays attached and in fragmentMap for
         * reuse.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.hide((Fragment) object);
        }

        /**
         * Moves the menu and user-visible hints from the old primary fragment to the new one.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if (fragment != mCurrentPrimaryItem) {
                if (mCurrentPrimaryItem != null) {
                    mCurrentPrimaryItem.setMenuVisibility(false);
                    mCurrentPrimaryItem.setUserVisibleHint(false);
                }
                if (fragment != null) {
                    fragment.setMenuVisibility(true);
                    fragment.setUserVisibleHint(true);
                }
                mCurrentPrimaryItem = fragment;
            }
        }

        /**
         * Nothing is restored, and saveState returns null, which fits onCreate leaving the flow
         * whenever state was saved.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * For example, with [0, 1, 2] the fragment for step 2 returns 2. After step 2 is removed
         * it returns POSITION_NONE, and the pager hides that fragment.
         */
        @Override
        public int getItemPosition(Object object) {

            int stepNum = ((RegistrationStepFragment) object).stepNumber;
            //If it does not contain the fragment with stepNum then recreate it
            if (!registrationSteps.contains(stepNum)) {
                return POSITION_NONE;
            } else return registrationSteps.indexOf(stepNum);
        }

        /**
         * Commits synchronously, so fragment views exist before the pager calls isViewFromObject.
         * It also allows commits after state has been saved.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                mCurTransaction.commitNowAllowingStateLoss();
                mCurTransaction = null;
            }
        }

        /**
         * A page matches when its fragment's root view is the view the pager holds.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return ((Fragment) object).getView() == view;
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        private String makeFragmentName(int viewId, long id) {
            return "android:switcher:" + viewId + ":" + id;
        }

        /**
         * Creates the fragment for the step and caches it, replacing any earlier entry for the
         * same step.
         */
        public Fragment getItem(int position) {
            int stepNumber = registrationSteps.get(position);

            RegistrationStepFragment fragment = RegistrationStepFragment.newInstance(stepNumber, deviceName);

            fragmentMap.put(stepNumber, fragment);

            return fragment;
        }


        public long getItemId(int position) {
            return position;
        }


        /**
         * Adds the list size plus n to baseId. For example, three steps with n = 30 add 33.
         */
        private void notifyChangeInPosition(int n) {
            baseId += getCount() + n;
        }

        /**
         * After removal, the next instantiateItem for this step creates a new fragment through
         * getItem.
         */
        private void removeFragment(int stepNum) {
            fragmentMap.remove(stepNum);
        }

        /**
         * Called from onDestroy to drop every cached fragment reference.
         */
        private void clear() {
            fragmentMap.clear();
        }
    }

}
