package com.melvenia.charilaolaliotis.iAlert;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DrawerArrayAdapter;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.iAlert.routes.RouteStatus;
import com.melvenia.iAlert.routes.RoutesFragment;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;

public class AfterDrawerActivity extends AppCompatActivity implements ITTAWSMqttConnectionStatusDelegate, DashboardFragment.DashListener, TrendsFragment.TrendsListener, DiagnosticsScreenHelper.DiagnosticsFragmentDelegate, DiagnosticsScreenHelper.FFTActivityDelegate, FFTListFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener, LocationDetailsFragment.OnFragmentInteractionListener, GattCallback.BluetoothGattStatusUpdate, ConnectFragment.OnFragmentInteractionListener, SCallBacks {

    /**************************************************************************************************
     **************** S T A T I C __ F I E L D S _ A N D __ S T U F F *********************************
     **************************************************************************************************/
    public static MainActivity.Accounts[] accounts;
    /**
     * This is static, so it is shared by every instance of the activity and survives instance
     * recreation.
     */
    public static int fragmentID = 0;
    // Guards the IoT footer text and the remaining-message counters
    private final Object obj1 = new Object();
    public RouteStatus routeStatus = null;
    int remainingMessagesFromSDK = 0;
    int remainingMessagesNotFromSDK = 0;
    public MySlidingPaneLayout mDrawerLayout;
    private FrameLayout framelayout;
    private ListView mDrawerList;
    private boolean select;

    private int selectedPosition;
    private LinearLayout fftlayout;
    private DrawerArrayAdapter adapter;
    private LinearLayout maintable;
    private RoutesFragment routeSelection;
    private RelativeLayout trendsLayout;

    private FrameLayout iAlert3TrendsLayout;
    private TextView drawer_footer_iot_information;
    private FragmentManager fm;

    /**************************************************************************************************
     *************************** O V E R R I D E _ F U N C T I O N S **********************************
     **************************************************************************************************/

    private String getMessageForMqttConnectionStatus(ITTAWSMqttConnectionStatus status) {
        if (status == ITTAWSMqttConnectionStatus.Connecting) {
            return "Connecting";
        } else if (status == ITTAWSMqttConnectionStatus.Connected) {
            return "Connected";
        } else if (status == ITTAWSMqttConnectionStatus.ConnectionLost) {
            return "Connection Lost";
        } else if (status == ITTAWSMqttConnectionStatus.Reconnecting) {
            return "Reconnecting";
        }
        return "";
    }


    @Override
    public void errorDuringIoTMessageUpload(String errorMessage, String messageType) {
        // The lock keeps the read-modify-write of the footer text and counters from interleaving
        // between the two callbacks.
        synchronized (obj1) {
            if (RoleActions.isRoleIAlertAdmin(accounts)) {
                if (drawer_footer_iot_information != null) {
                    String iotFooterText = (String) drawer_footer_iot_information.getText();
                    StringBuilder builder = new StringBuilder();
                    String startString = errorMessage + " for " + messageType;
                    // The footer holds three lines; the error goes on the second one
                    if (iotFooterText == null || iotFooterText.isEmpty()) {
                        // These single spaces keep the first and third lines non-empty, so a later
                        // split still finds three parts.
                        builder.append(" \n");
                        builder.append(startString);
                        builder.append("\n ");
                    } else {
                        // The footer always holds three lines, and each method rewrites only its
                        // own line. Each line carries at least a space, so split, which drops
                        // trailing empty strings, still returns three parts.
                        String[] components = iotFooterText.split(System.lineSeparator());
                        components[1] = startString;
                        builder.append(components[0]);
                        builder.append("\n");
                        builder.append(components[1]);
                        builder.append("\n");
                        builder.append(components[2]);
                    }
                    setIoTInformationText(builder.toString());
                }
            }
        }
    }

    @Override
    public void messagesToBeUploaded(int count, boolean uploadFromSdk) {
        synchronized (obj1) {
            // The counters only change for the admin role and when the footer exists. Other users'
            // counts are never stored.
            if (RoleActions.isRoleIAlertAdmin(accounts)) {
                if (drawer_footer_iot_information != null) {
                    if (!uploadFromSdk) {
                        remainingMessagesNotFromSDK = count;
                    } else {
                        remainingMessagesFromSDK = count;
                    }
                    String iotFooterText = (String) drawer_footer_iot_information.getText();
                    StringBuilder builder = new StringBuilder();
                    // Each callback overwrites only its own source's counter, and the footer shows
                    // the sum. For example, 3 from the SDK and 2 from elsewhere shows "5 messages
                    // to be uploaded to IoT".
                    String startString = (remainingMessagesNotFromSDK + remainingMessagesFromSDK) + " messages to be uploaded to IoT";
                    // The pending-message count goes on the third footer line
                    if (iotFooterText == null || iotFooterText.isEmpty()) {
                        builder.append(" \n \n");
                        builder.append(startString);
                    } else {
                        String[] components = iotFooterText.split(System.lineSeparator());
                        components[2] = startString;
                        builder.append(components[0]);
                        builder.append("\n");
                        builder.append(components[1]);
                        builder.append("\n");
                        builder.append(components[2]);
                    }
                    setIoTInformationText(builder.toString());
                }
            }
        }
    }

    private void setIoTInformationText(final String informationText) {
        // Callbacks may arrive off the main thread, so the view is only touched from a posted UI
        // runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawer_footer_iot_information.setText(informationText);
            }
        });
    }

    @Override
    public void onPageSelected(int i) {
        mDrawerLayout.setCurrentItem(i);
    }

    public void refreshSideMenuOnGaugeClick() {
        // This marks drawer row 1 as selected and redraws the list without showing a fragment.
        selectedPosition = 1;
        adapter.makeselection(selectedPosition);
        mDrawerList.invalidateViews();
        select = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getBoolean("runDiagnostics")) {
            // If fragmentID is already 3, the diagnostics request is ignored and the drawer
            // selection is left as it is.
            if (fragmentID != 3) {
                selectedPosition = 2;
                adapter.makeselection(selectedPosition);
                mDrawerList.invalidateViews();
                select = true;
                displayDiagnostics();
            }
        } else
            insertScanFragment();
    }

    private void displayRoutes() {
        // Any route status is popped and dropped before the routes list replaces the content.
        if (routeStatus != null) {
            routeStatus.navigationShouldPopOnBackButton();
            routeStatus = null;
        }
        hideMenuItems();
        fragmentID = 4;
        routeSelection = RoutesFragment.newInstance();
        fm.beginTransaction().replace(com.norreria.iAlert.R.id.content_frame, routeSelection, "routes").commit();
        setCurrentDevice(null);
        setupDrawerItems(3);
        // The visibility switch is posted to run on a later loop pass, behind the fragment
        // transaction queued by commit().
        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                trendsLayout.setVisibility(View.GONE);
                iAlert3TrendsLayout.setVisibility(View.GONE);
                maintable.setVisibility(View.GONE);
                fftlayout.setVisibility(View.GONE);
                framelayout.setVisibility(View.VISIBLE);
            }
        };
        handler.post(r);
    }

}
