package com.melvenia.charilaolaliotis.iAlert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment1;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DrawerArrayAdapter;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class AfterDrawerActivity  extends AppCompatActivity implements
            ITTAWSMqttConnectionStatusDelegate,
            DashboardFragment.DashListener,
            TrendsFragment.TrendsListener,
            DiagnosticsScreenHelper.DiagnosticsFragmentDelegate,
            DiagnosticsScreenHelper.FFTActivityDelegate,
            FFTListFragment.OnFragmentInteractionListener,
            SettingsFragment.OnFragmentInteractionListener,
            LocationDetailsFragment.OnFragmentInteractionListener,
            GattCallback.BluetoothGattStatusUpdate,
            ConnectFragment.OnFragmentInteractionListener,
            SCallBacks {

    //Drawer
    public MySlidingPaneLayout mDrawerLayout;
    private ListView mDrawerList;
    private DrawerArrayAdapter adapter;

    private ApplicationHelper applicationHelper;

    private Menu mainmenu;
    public MenuItem refreshItem;
    private MenuItem searchItem;
    private MenuItem loginItem;
    private MenuItem diagnosticsItem;
    private MenuItem exportItem;
    private TrendsFragment trendsFragment;
    private MyFragment1 mTrendsFragment;
    public boolean tabletSize;
    private LinearLayout maintable;
    private int selectedPosition;
    private boolean select;
    private View mRefresh;
    public Animation rotation;
    private TextView drawer_footer_iot_information;
    private Button refreshItemDash;
    private Button exportItemDash;
    private ArrayList<ExportRecord> files;


    private String selected_account_id;

    public static int fragmentID;
    public static com.melvenia.charilaolaliotis.iAlert.MainActivity.Accounts[] accounts;
    public BluetoothLeService mService;

    /**
     * Store the type of the current account in the key store if it is not stored yet.
     */
    private void checkAccountType() {
        // -1 marks "not stored yet". A stored type is never overwritten here.
        int type = KeyStoreController.getKeyStore().getInt("accountType", -1);
        //Add in KeyStore the type of account if this does not exist
        if (type == -1) {
            String id = KeyStoreController.getKeyStore().getString("accountID", "");
            // If no account matches the stored id, nothing is written. The accounts array must be
            // non-null here, or the loop throws.
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].id.equals(id)) {
                    KeyStoreController.getKeyStore().setPreference("accountType", accounts[i].type);
                    break;
                }
            }
        }
    }

    /**
     * Load user's information (list of accounts) by calling <code>ITTiAlertGetiAlertData</code>.
     * Depending on the returned data, update the user accounts and then either change the account or refresh the application.
     * Also show the IoT information footer only to iAlert admins.
     */
    private synchronized void loadUserInfo() {
        ITTiAlertGetiAlertData.getUserInformation(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object data) {
                boolean refresh = false;
                MainActivity.Accounts currentAccount = null;
                if(error == null && data instanceof ITTiAlertGetiAlertData.GetUserInfoResponse.Data) {
                    // The cached list is replaced only when both lists are non-null and the new
                    // one is at least as long as the cached one. A shorter reply keeps the
                    // existing accounts.
                    if(accounts != null && ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)data).accounts != null && accounts.length <= ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)data).accounts.length){
                        accounts = ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)data).accounts;
                        if(accounts.length != 0) {
                            MainActivity.Accounts selected = null;
                            MainActivity.Accounts def = null;
                            // If several accounts carry the flag, the last flagged one wins.
                            for(int i = 0; i < accounts.length; i++) {
                                if(accounts[i].isSelected) {
                                    selected = accounts[i];
                                }

                                if(accounts[i].isDefault) {
                                    def = accounts[i];
                                }
                            }

                            // Account priority is isSelected, then isDefault, then the first
                            // account in the list.
                            currentAccount = selected;
                            if(currentAccount == null){
                                currentAccount = def;
                                if(currentAccount == null) {
                                    currentAccount = accounts[0];
                                }
                            }

                            // A different id triggers the account switch, which refreshes only
                            // after it succeeds. The same id refreshes straight away.
                            if(!currentAccount.id.equals(selected_account_id)) {
                                refresh = true;
                            }
                        }
                        RoutesManager.setAccounts(accounts);
                    }else{
                        RoutesManager.setAccounts(accounts);
                    }

                    if(refresh) {
                        changeAccount(currentAccount);
                    }else {
                        refreshApplication();
                    }
                }else{
                    // On an error or unexpected data, the existing accounts are passed on
                    // unchanged and no refresh happens.
                    RoutesManager.setAccounts(accounts);
                }

                // Footer visibility is re-evaluated after every response, including failed ones.
                if(RoleActions.isRoleIAlertAdmin(accounts)){
                    drawer_footer_iot_information.setVisibility(View.VISIBLE);
                }else{
                    drawer_footer_iot_information.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompletion(String s, JSONObject jsonObject) {
            }
        });
    }

    /**
     * Change user account. In <code>ITTiAlertGetiAlertData</code> it is requested and response data (success or fail) can be catched.
     * @param newAccount new account to log
     */
    private synchronized void changeAccount(final MainActivity.Accounts newAccount) {
        ITTiAlertGetiAlertData.changeAccount(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String error, Object data) {
                if(error == null) {
                    String sessionID = null;
                    // Nothing is stored or refreshed when data is null. Data that is not a String
                    // is saved as the literal text "null".
                    if(data != null) {
                        if(data instanceof String) {
                            sessionID = "Bearer: " + (String)data;
                        }else{
                            sessionID = "null";
                        }

                        // Session and account preferences are written before the broadcast, so
                        // receivers of "refresh" see the new account.
                        ITTUser.getInstance().setIttSession(sessionID);
                        KeyStoreController.getKeyStore().setPreference("sessionid", sessionID);
                        KeyStoreController.getKeyStore().setAccountPreferences(newAccount.id, newAccount.role, newAccount.name, newAccount.type);

                        refreshApplication();
                    }
                }
            }

            @Override
            public void onCompletion(String s, JSONObject jsonObject) {
            }
        }, newAccount.id);
    }

    /**
     * Refresh aplication. Send a new proper broadchast intent
     */
    private void refreshApplication() {
        int selection = adapter.getSelecteditem();
        Intent intent = new Intent("refresh");
        intent.putExtra("loadAssetTrainsAndAssets", true);
        // Receivers get the drawer's current selection so they can reload the same screen.
        intent.putExtra("selecteditem", selection);
        // Restricting the broadcast to this package keeps other apps from receiving it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Flag for loading mobile version only one time
     */
    private boolean mobileVersionLoaded;

    /**
     * Check if a new version is available.
     *
     */
    private synchronized void loadMobileVersion(){
        if(!mobileVersionLoaded) {
            ITTiAlertGetiAlertData.getUserMobileVersion(new OnUserInfoCompletionHandler() {
                @Override
                public void onResponse(String error, Object data) {
                    if (error == null && data instanceof ITTiAlertGetiAlertData.GetMobileVersionResponse.Mobile) {
                        ITTiAlertGetiAlertData.GetMobileVersionResponse.Mobile result = (ITTiAlertGetiAlertData.GetMobileVersionResponse.Mobile) data;
                        String currentVersion = result.currentVersion; //Latest version on appstore
                        String currentBuild = result.currentBuild;
                        String minimumVersion = result.minimumSupportedVersion;
                        String minimumBuild = result.minimumSupportedBuild;

                        // The minimum supported version decides first. For example, a minimum of
                        // "3.0.50" gives 1 and forces the update, "3.0.40" gives 2 and the app
                        // stays usable, and "3.0.45" gives 0, which falls through to the build
                        // check against 118.
                        int value = compareVersions(minimumVersion, "3.0.45");
                        if (value == 1) {
                            //App's version is very old and app cannot be used -> force update
                            showForceUpdate();
                            KeyStoreController.getKeyStore().setPreference("forceUpdate", true);
                        } else if (value == 2) {
                            //REMOVE FLAG FOR FORCE UPDATE
                            KeyStoreController.getKeyStore().setPreference("forceUpdate", false);
                            //App's version is new and user can decide if wants to use it
                            //Current version 3.0.45

                            value = compareVersions(currentVersion, "3.0.45");
                            // Suggest only when the store version is higher and the user has not
                            // already chosen "later" for this exact version and build.
                            if (value == 1 && (!previousLaterChoice(currentVersion,currentBuild))) {
                                //App's version is older than appstore's -> suggest update
                                showSuggestUpdate(currentVersion,currentBuild);
                            } else if (value == 0 && (compareVersions(currentBuild, String.valueOf(118)) == 1 && (!previousLaterChoice(currentVersion,currentBuild)))) {
                                //App's version is older than appstore's -> suggest update
                                showSuggestUpdate(currentVersion,currentBuild);
                            }
                        } else {
                            //Check build (minimum)
                            value = compareVersions(minimumBuild, String.valueOf(118));
                            // The version matches the minimum exactly, so the minimum build
                            // decides. For example, a minimum build of "120" against 118 gives 1
                            // and forces the update.
                            if (value == 1) {
                                //App's version is very old and app cannot be used -> force update
                                showForceUpdate();
                                KeyStoreController.getKeyStore().setPreference("forceUpdate", true);
                            } else {
                                //REMOVE FLAG FOR FORCE UPDATE
                                KeyStoreController.getKeyStore().setPreference("forceUpdate", false);

                                //Check build (current)
                                value = compareVersions(currentVersion, "3.0.45");
                                if (value == 1 && (!previousLaterChoice(currentVersion,currentBuild))) {
                                    //App's version is old but can be used -> suggest update
                                    showSuggestUpdate(currentVersion,currentBuild);
                                } else if (value == 0 && (compareVersions(currentBuild, String.valueOf(118)) == 1 && (!previousLaterChoice(currentVersion,currentBuild)))) {
                                    //App's version is old but can be used -> suggest update
                                    showSuggestUpdate(currentVersion,currentBuild);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCompletion(String s, JSONObject jsonObject) {
                }
            });
        }

        // Set as soon as the request is issued, not in the callback. Later calls therefore skip
        // the check even when this response was an error or never arrived.
        mobileVersionLoaded = true;

    }

    /**
     * Compare two given versions in string type.
     * @param version1 first version to compare
     * @param version2 second version to compare
     * @return 1 if first version is new, 2 if second version is new, 0 otherwise
     */
    private int compareVersions(String version1, String version2){
        // Returns 1 when version1 is higher, 2 when version2 is higher and 0 when they are equal.
        // Parts are compared as integers, so "3.0.10" vs "3.0.9" gives 1, not a text order. A
        // non-numeric part makes Integer.valueOf throw NumberFormatException, and a null argument
        // throws NullPointerException.
        String [] version1Array = version1.split("\\.");
        String [] version2Array = version2.split("\\.");

        int length1 = version1Array.length;
        int length2 = version2Array.length;
        int minLength = Math.min(length1, length2);

        int result = 0;
        for(int i=0; i<minLength; i++){
            result = 0;
            if(Integer.valueOf(version1Array[i]) < Integer.valueOf(version2Array[i])){
                result = 2;
                break;
            }else if(Integer.valueOf(version1Array[i]) > Integer.valueOf(version2Array[i])) {
                result = 1;
                break;
            }
        }

        // When all shared parts are equal, the longer string counts as newer: "3.0" vs "3.0.0"
        // gives 2.
        if(result == 0) {
            if(length1 < length2){
                result = 2;
            }else if(length1 > length2){
                result = 1;
            }
        }

        return result;
    }

    /**
     * Force update to user if there is a new version available in Google Play. User is able to go to Google Play.
     */
    private void showForceUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AfterDrawerActivity.this);
        builder.setTitle("");

        builder.setMessage(getResources().getString(R.string.force_update));
        builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=com.norreria.iAlert"));
                Intent chooserIntent = Intent.createChooser(viewIntent, "");
                startActivity(chooserIntent);

                //REMOVE FLAG FOR FORCE UPDATE
                KeyStoreController.getKeyStore().setPreference("forceUpdate", false);
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        // Neither Back nor an outside touch closes the dialog. The only way out is the button that
        // opens the store.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Suggest user to update application (from Google Play).
     * User may choose to do or not the update.
     * @param version version received from web API
     * @param build build received from web API
     */
    private void showSuggestUpdate(final String version, final String build) {
        // Single-element mutable holder, because the anonymous listeners can only capture
        // effectively final locals. Index 0 means update and 1 means later, matching the order of
        // items and the initially checked item 0.
        final List selection = new ArrayList();
        selection.add(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(AfterDrawerActivity.this);
        builder.setTitle("");

        final String[] items={getResources().getString(R.string.force_update),
                getResources().getString(R.string.force_update_later)};

        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selection.set(0, which);
            }
        });

        builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if((Integer) selection.get(0) == 0) {
                    //Update
                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.norreria.iAlert"));
                    Intent chooserIntent = Intent.createChooser(viewIntent, "");
                    startActivity(chooserIntent);

                    KeyStoreController.getKeyStore().setPreference("updateLater", false);
                }else if((Integer) selection.get(0) == 1){
                    //Update later
                    KeyStoreController.getKeyStore().setPreference("updateLater", true) ;
                    KeyStoreController.getKeyStore().setPreference("currentVersion", version) ;
                    KeyStoreController.getKeyStore().setPreference("currentBuild", build) ;
                }
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal counts as "update later" for this version and build, so
                // previousLaterChoice suppresses the same offer next time.
                selection.set(0,0);

                //Update later
                KeyStoreController.getKeyStore().setPreference("updateLater", true) ;
                KeyStoreController.getKeyStore().setPreference("currentVersion", version) ;
                KeyStoreController.getKeyStore().setPreference("currentBuild", build) ;
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Checks previous update choice selection of user. If user ever checked later update button, function is gonna be true if versions are the same.
     * @param version version to check
     * @param build build to check
     * @return true if previously user selected Update Later button when the same update was available, false otherwise
     */
    private boolean previousLaterChoice(String version, String build){
        boolean later = KeyStoreController.getKeyStore().getBoolean("updateLater", false) ;
        String currentVersion = KeyStoreController.getKeyStore().getString("currentVersion", "") ;
        String currentBuild = KeyStoreController.getKeyStore().getString("currentBuild", "") ;

        // Postponing only applies to the exact version and build pair that was stored. Any new
        // version or build makes this false, so the suggestion is shown again.
        return later && currentVersion.equals(version) && currentBuild.equals(build);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The sliding pane is closed on every configuration change, not just on rotation.
        if(mDrawerLayout != null) {
            mDrawerLayout.closePane();
        }

        // Only tablets switch the main layout orientation. Orientations other than landscape and
        // portrait leave it as it is.
        if (tabletSize) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                maintable.setOrientation(LinearLayout.HORIZONTAL);
            }
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                maintable.setOrientation(LinearLayout.VERTICAL);
            }
        }
    }

    private void showMessage(final String msg) {
        Toast toast = Toast.makeText ( this, msg, Toast.LENGTH_SHORT );
        toast.show ();
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects which window's keyboard is closed. The view must be
        // attached for this to have any effect.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_after_drawer, menu);
        mainmenu = menu;

        completeRefreshAnimation();

        loginItem = mainmenu.findItem(R.id.action_login);
        exportItemDash = (Button)findViewById(R.id.export);
        refreshItemDash = (Button)findViewById(R.id.action_refresh_dash);
        refreshItem = mainmenu.findItem(R.id.action_refresh);
        diagnosticsItem = mainmenu.findItem(R.id.action_diagnostics);
        exportItem = mainmenu.findItem(R.id.action_export);

        hideMenuItems();

        // Each menu item is hidden first, and then the visibility that fits fragmentID is restored
        // below.
        mainmenu.performIdentifierAction(refreshItem.getItemId(), 0);

        rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
        // The animation repeats 400 times, so the icon keeps spinning until it is cleared.
        rotation.setRepeatCount(400);

        LayoutInflater inflater = getLayoutInflater();
        mRefresh = inflater.inflate(R.layout.refresh, null);
        // The refresh item shows a custom action view. Its clicks therefore go to listeners on
        // that view, not to a menu item click listener.
        refreshItem.setActionView(mRefresh);

        mainmenu.performIdentifierAction(diagnosticsItem.getItemId(), 0);

        diagnosticsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Position 2 is the diagnostics entry of the drawer. The list is invalidated so
                // the highlighted row is redrawn.
                selectedPosition = 2;
                adapter.makeselection(selectedPosition);
                mDrawerList.invalidateViews();

                select = true;
                displayDiagnostics();
                return true;
            }
        });


        if(fragmentID == 0){
            if(searchItem != null) {
                searchItem.setVisible(true);
            }

            if(refreshItem != null) {
                refreshItem.setVisible(false);
            }
        }else if(fragmentID == 1){
            refreshItem.setVisible(true);

            // This branch assumes an active peripheral exists. Sensor types other than those
            // checked leave diagnostics visibility unchanged.
            ITTPeripheral.SensorType type = ScanScreenHelper.getActivePeripheral().getSensorType();
            if(type == ITTPeripheral.SensorType.iAlert2 || type == ITTPeripheral.SensorType.iAlert3 || type == ITTPeripheral.SensorType.iAlert3OHS){
                diagnosticsItem.setVisible(true);
            }else if(type == ITTPeripheral.SensorType.PressureSensor){
                diagnosticsItem.setVisible(false);
            }

            if(type == ITTPeripheral.SensorType.iAlert2 || type == ITTPeripheral.SensorType.PressureSensor) {
                // For GATT-based sensors the icon spins while the link is not Disconnected. The
                // getAnimation() check avoids restarting a spin that is already running.
                if (mService != null && mService.getmGattCallback() != null && (!mService.getmGattCallback().getmStatus().equals(GattCallback.ConnectionStatus.Disconnected)) && refreshItem.getActionView().getAnimation() == null) {
                    refreshItem.getActionView().startAnimation(rotation);
                }
            }else if(type == ITTPeripheral.SensorType.iAlert3 || type == ITTPeripheral.SensorType.iAlert3OHS){
                // For iAlert3 sensors the spin tracks a pending command instead of the GATT
                // connection state.
                if (applicationHelper != null && applicationHelper.hasAPendingCommand() && refreshItem.getActionView().getAnimation() == null) {
                    refreshItem.getActionView().startAnimation(rotation);
                }
            }

            refreshItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getInitialData();
                }
            });

        }else if(fragmentID == 2){
            refreshItem.setVisible(true);
            diagnosticsItem.setVisible(false);
            exportItem.setVisible(true);

            refreshItem.getActionView().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendTrendsCommand();
                        }
                    }
            );

            exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String csvData = null;
                    // iAlert3 types export from trendsFragment and every other type exports from
                    // mTrendsFragment. Each of these must be set before Export is tapped.
                    ITTPeripheral.SensorType type = ScanScreenHelper.getActivePeripheral().getSensorType();
                    if (type == ITTPeripheral.SensorType.iAlert3 || type == ITTPeripheral.SensorType.iAlert3OHS) {
                        csvData = trendsFragment.toCSV();
                    } else {
                        csvData = mTrendsFragment.toCSV();
                    }

                    // A null CSV means there is no trends data on screen, so a message is shown
                    // instead of exporting.
                    if (csvData != null) {
                        // Each export replaces the previous list and holds a single record in the
                        // "Trends" folder.
                        files = new ArrayList<>();
                        files.add(new ExportRecord(csvData, csvFileName(), "Trends"));
                        exportFiles(files, "");
                    } else {
                        showMessage(getResources().getString(R.string.trends_screen_data_not_shown));
                    }

                    return true;
                }
            });

        }else if(fragmentID == 3){
            refreshItem.setVisible(false);
            exportItem.setVisible(false);
            diagnosticsItem.setVisible(false);

            // On this screen export is hidden, and a tap, if one happens, is consumed without
            // doing anything.
            exportItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return true;
                }
            });
        }
        else{
            hideMenuItems();
        }

        return true;
    }

    private class ExportRecord {
        private String mFolder;
        private String mTitle;
        private String mContent;

        /**
         * Argument order is content, title, folder, which differs from the field order above.
         * Callers must match it.
         */
        ExportRecord(String content, String title, String folder){
            mContent = content;
            mTitle = title;
            mFolder = folder;
        }

        String getFolder() {
            return mFolder;
        }

        public String getContent() {
            return mContent;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
