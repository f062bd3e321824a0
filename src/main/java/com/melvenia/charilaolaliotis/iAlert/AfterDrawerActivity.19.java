package com.melvenia.charilaolaliotis.iAlert;
import android.Manifest;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.Location;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.iAlert.faq.FAQFragment;
import com.melvenia.iAlert.routes.RouteDeviceSummary;
import com.melvenia.iAlert.routes.RoutePeripheral;
import com.melvenia.iAlert.routes.RouteStatus;
import com.melvenia.iAlert.serverUpload.CurrentLocation;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.itt.ialert.equipfragment.EquipFragment;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class AfterDrawerActivity extends AppCompatActivity implements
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

    public static int fragmentID;

    private static DBHelper mydbhelper;

    CheckBox checkbox1;
    CheckBox checkbox2;
    CheckBox checkbox3;
    CheckBox checkbox4;
    CheckBox checkbox5;
    CheckBox checkbox6;
    private Switch mySwitch;
    private Handler mHandler;

    private LinearLayout maintable;
    private RelativeLayout trendsLayout;
    private FrameLayout iAlert3TrendsLayout;
    private LinearLayout fftlayout;
    private FrameLayout framelayout;
    public TextView actionBarTitle;


    private DashboardFragment dashFragment;
    private EquipFragment equipfragment;
    private FAQFragment mFAQFragment;

    private Context fftActivityContext;
    public String fftIAlert;
    public boolean multipleFFTs;
    private MenuItem exportItem;
    public MenuItem refreshItem;
    private MenuItem diagnosticsItem;

    private FragmentManager fm;
    /**
     * Read when the field is initialised, so App.context must already be set before this activity
     * is created.
     */
    private String mTitle = App.context.getResources().getString(com.norreria.iAlert.R.string.scan_device);

    public RouteStatus routeStatus = null;
    public Boolean didRequestFFT;


    private void displayLocationDetailesFragment(Location loc){
        hideMenuItems();
        LocationDetailsFragment mFragment = LocationDetailsFragment.newInstance(loc);

        // This is the only screen here that goes on the back stack, so Back returns to the
        // previous screen. It uses commit(), which throws if it runs after the state has been
        // saved.
        FragmentTransaction t = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack("");
        t.replace(com.norreria.iAlert.R.id.content_frame,mFragment);
        t.commit();

        trendsLayout.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        fftlayout.setVisibility(View.GONE);
        maintable.setVisibility(View.GONE);
        framelayout.setVisibility(View.VISIBLE);
    }

    private void setUpLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            CurrentLocation.getInstance();
        }
        else {
            String[] permissions = new String[2];
            permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
            permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;
            // Asks for fine and coarse location together. The answer comes back through
            // onRequestPermissionsResult with request code 4. Only fine location is checked before
            // CurrentLocation is used.
            ActivityCompat.requestPermissions(AfterDrawerActivity.this, permissions, 4);
        }
    }

    private void displayEquipInfo() {
        // Update the main content by replacing fragments
        equipfragment = EquipFragment.newInstance("","");
        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(com.norreria.iAlert.R.id.content_frame, equipfragment).commitAllowingStateLoss();
        actionBarTitle.setText(getResources().getString(com.norreria.iAlert.R.string.equipment_information));
        hideMenuItems();
        // Equipment, FAQ and user settings all share fragment ID 4.
        fragmentID = 4;
        // The layout visibility changes are posted to run after the current message, not applied
        // immediately.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                trendsLayout.setVisibility(View.GONE);
                iAlert3TrendsLayout.setVisibility(View.GONE);
                maintable.setVisibility(View.GONE);
                fftlayout.setVisibility(View.GONE);
                framelayout.setVisibility(View.VISIBLE);
            }
        });


    }

    private void displayFAQ() {
        // Update the main content by replacing fragments
        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(com.norreria.iAlert.R.id.content_frame, mFAQFragment).commitAllowingStateLoss();
        actionBarTitle.setText(com.norreria.iAlert.R.string.help_faq_title);
        fragmentID = 4;
        hideMenuItems();
        maintable.setVisibility(View.GONE);
        trendsLayout.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        fftlayout.setVisibility(View.GONE);
        framelayout.setVisibility(View.VISIBLE);
    }

    public void completeRefreshAnimation() {
        // The refresh item may not exist yet if the options menu has not been created.
        if (refreshItem != null){
            refreshItem.getActionView().clearAnimation();
        }
    }

    public enum FFTAction {
        requestNewFFT,
        downloadNewFFT,
        downloadAlarmFFT
    }

    public void displayUserInfo() {
        // Update the main content by replacing fragments
        SettingsFragment fragment = SettingsFragment.newInstance("", "");
        fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(com.norreria.iAlert.R.id.content_frame, fragment).commitAllowingStateLoss();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                trendsLayout.setVisibility(View.GONE);
                iAlert3TrendsLayout.setVisibility(View.GONE);
                maintable.setVisibility(View.GONE);
                fftlayout.setVisibility(View.GONE);
                framelayout.setVisibility(View.VISIBLE);
            }
        });
        fragmentID = 4;
        // The options menu must already be inflated, because these items are hidden without a null
        // check.
        exportItem.setVisible(false);
        refreshItem.setVisible(false);
        diagnosticsItem.setVisible(false);
        actionBarTitle.setText(com.norreria.iAlert.R.string.user_settings);

    }

    @Override
    public void onStatusChanged(String newStatus) {

    }

    public interface Aws {

        /**
         * Retrofit login call. The credentials go in the body and the locale, app and platform
         * details go in headers.
         */
        @POST("api/v1/login")
        Call<ResponseBody> signIn(@Body signIn body,
                                  @Header("locale") String locale,
                                  @Header("appversion") String appversion,
                                  @Header("platform") String platform,
                                  @Header("platformversion") String platformversion);
    }



    private class signIn {
        private String userName;
        private String password;

        private signIn(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }
    }

    private class MyPressureCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
        int position;

        MyPressureCheckedChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Counts the pressure series still selected. The listener runs after the box has
            // changed, so unticking the last box gives a count of 0.
            int numberOfChecked = 0;
            if (checkbox5.isChecked()) {
                numberOfChecked++;
            }

            if (checkbox6.isChecked()) {
                numberOfChecked++;
            }
            // At least one pressure series must stay selected. If the last box is unticked, it is
            // ticked again. That change fires this listener once more, now with a count of 1.
            if (numberOfChecked == 0) {
                isChecked = true;    // if none are checked, we need to check the clicked series
            }
            switch (position) {
                case 1:
                    setupPressureRadioButtons(MyFragment.PressureSeriesType.PRESSURE, isChecked);
                    checkbox5.setChecked(isChecked);
                    break;
                case 2:
                    setupPressureRadioButtons(MyFragment.PressureSeriesType.TEMPERATURE, isChecked);
                    checkbox6.setChecked(isChecked);
                    break;
                default:
                    break;
            }
        }
    }

    private class MyCheckedChangeListener implements CheckBox.OnCheckedChangeListener {
        int position;
        boolean fireEvent;

        MyCheckedChangeListener(int position) {
            this.position = position;
            this.fireEvent = true;
        }

        public void setFireEvent(boolean fireEvent) {
            this.fireEvent = fireEvent;
        }


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Same rule as the pressure listener: one of the four series must always stay
            // selected.
            int numberOfChecked = 0;
            if (checkbox1.isChecked()) {
                numberOfChecked++;
            }
            if (checkbox2.isChecked()) {
                numberOfChecked++;
            }
            if (checkbox3.isChecked()) {
                numberOfChecked++;
            }
            if (checkbox4.isChecked()) {
                numberOfChecked++;
            }
            if (numberOfChecked == 0) {
                isChecked = true;    // if none are checked, we need to check the clicked series
            }
            // The switch picks the series family for boxes 1 to 3, kurtosis when on and VRMS when
            // off. Box 4 is temperature in both cases.
            if (mySwitch.isChecked()) {
                switch (position) {
                    case 1:
                        // With fireEvent false, or when this change would leave nothing selected,
                        // only the box is updated and the chart setup is skipped.
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.KURTOSIS_X, isChecked);
                        }
                        checkbox1.setChecked(isChecked);
                        break;
                    case 2:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.KURTOSIS_Y, isChecked);
                        }
                        checkbox2.setChecked(isChecked);
                        break;
                    case 3:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.KURTOSIS_Z, isChecked);
                        }
                        checkbox3.setChecked(isChecked);
                        break;
                    case 4:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.TEMPERATURE, isChecked);
                        }
                        checkbox4.setChecked(isChecked);
                        break;
                    default:
                        break;
                }
            } else {
                switch (position) {
                    case 1:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.VRMS_X, isChecked);
                        }
                        checkbox1.setChecked(isChecked);
                        break;
                    case 2:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.VRMS_Y, isChecked);
                        }
                        checkbox2.setChecked(isChecked);
                        break;
                    case 3:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.VRMS_Z, isChecked);
                        }
                        checkbox3.setChecked(isChecked);
                        break;

                    case 4:
                        if (fireEvent && numberOfChecked > 0) {
                            setupRadioButtons(MyFragment.SeriesType.TEMPERATURE, isChecked);
                        }
                        checkbox4.setChecked(isChecked);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class ExportRecord {

        private String mContent;
        private String mTitle;
        private String mFolder;

        ExportRecord(String content, String title, String folder) {
            this.mContent = content;
            this.mTitle = title;
            this.mFolder = folder;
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

    private class UpdateUIRunnable implements Runnable {

        private String deviceName;
        private long timestamp;
        private Boolean hasPacketChanged;
        private LEPacket advertisingPacket;

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setHasPacketChanged(Boolean hasPacketChanged) {
            this.hasPacketChanged = hasPacketChanged;
        }

        public void setAdvertisingPacket(LEPacket advertisingPacket) {
            this.advertisingPacket = advertisingPacket;
        }

        @Override
        public void run() {
            ScanScreenHelper.updatePeripheralsList(deviceName, timestamp, hasPacketChanged,
                    advertisingPacket);

            // Route progress is only taken from scans while no route action is running or in
            // action mode, and only for devices not yet marked checked or skipped.
            if (routeStatus != null && !routeStatus.actionStarted && !routeStatus.isInActionMode) {
                RouteDeviceSummary summary = routeStatus.route.getLastResult().deviceSummaryForID(deviceName);
                if (summary != null && (summary.getCheckedStatus().ordinal() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal() && summary.getCheckedStatus().ordinal() != RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal())) {
                    // A changed packet resets the device's cached state before the route status is
                    // recomputed from it.
                    if (hasPacketChanged) {
                        reset(deviceName);
                    }
                    routeStatus.route.updateStatusForPeripheralFromScanningResult(deviceName);
                }
            }

            // A pending FFT request is fulfilled the first time the requested device shows up in a
            // scan.
            if (fftIAlert != null) {
                if (deviceName.equals(fftIAlert)) {
                    if (routeStatus == null) {
                        // The pending request is cleared before the download starts, so later scan
                        // results for the same device do not start a second download.
                        fftIAlert = null;
                        didRequestFFT = false;
                        Context theContext;
                        if (fftActivityContext != null) {
                            theContext = fftActivityContext;
                        } else {
                            // Falls back to this activity when no FFT screen context has been set.
                            theContext = AfterDrawerActivity.this;
                        }

                        if (!multipleFFTs) {
                            downloadFFT(theContext, true);
                        } else {
                            downloadMultipleFFTs(theContext, true);
                        }
                    } else {
                        // Inside a route, the FFT is only fetched while a route action is started
                        // but not in action mode. In every other case the request is dropped.
                        if (routeStatus.actionStarted && !(routeStatus.isInActionMode)) {
                            RoutePeripheral peripheral = new RoutePeripheral(fftIAlert);
                            routeStatus.downloadHourlyTrendsAndNewFFT(peripheral);
                            fftIAlert = null;
                        } else {
                            fftIAlert = null;
                        }
                    }
                }
            }

            if (equipfragment != null) {
                equipfragment.refresh();
            }
        }
    }

    private class UpdateDatabaseRunnable implements Runnable {

        private ScanResult result;
        private ITTLEPacket ittlePacket;

        public void setScanResult(ScanResult scanResult) {
            this.result = scanResult;
        }

        public void setIttlePacket(ITTLEPacket ittlePacket) {
            this.ittlePacket = ittlePacket;
        }

        /**
         * Order matters: the packet enters the scan maps before the misconfiguration check, so a
         * misconfigured radio still updates the maps but never reaches the database or the UI.
         */
        @Override
        public void run() {
            // Devices that advertise no name in the scan record fall back to the packet's iAlert
            // ID, so deviceName is the key used for the maps, the database and the route.
            String deviceName = result.getScanRecord().getDeviceName();
            if (deviceName == null) {
                deviceName = ittlePacket.getiAlertID();
            }
            LEPacket leAdvPacket = LEPacket.generatePacket(ittlePacket);
            Boolean hasPacketChanged = ScanScreenHelper.addPacketToMaps(deviceName, leAdvPacket);

            if (leAdvPacket.isRadioMisconfigured()) {
                return;
            }

            long timestamp = ittlePacket.getLastDiscovered();
            leAdvPacket.setTimestamp(timestamp);

            // The packet is stored in the database whether or not it changed.
            mydbhelper.updateAdvertisingPacket(deviceName, timestamp, leAdvPacket);
            if (hasPacketChanged) {

                if (leAdvPacket instanceof AdvertisingPacket) {
                    mydbhelper.addAdvPackAsByteArray(deviceName,
                            timestamp,
                            leAdvPacket.getiAlertAddress(),
                            leAdvPacket.getAdvertisingPacketData());
                } else if (leAdvPacket instanceof PressureAdvertisingPacket) {
                    mydbhelper.addPressureAdvPackAsByteArray(deviceName,
                            timestamp,
                            leAdvPacket.getiAlertAddress(),
                            leAdvPacket.getAdvertisingPacketData());
                }
            }

            UpdateUIRunnable r = new UpdateUIRunnable();
            r.setDeviceName(deviceName);
            r.setTimestamp(timestamp);
            r.setHasPacketChanged(hasPacketChanged);
            r.setAdvertisingPacket(leAdvPacket);
            // Each post uses a fresh runnable, so values from one scan result are never
            // overwritten by the next before they run.
            mHandler.post(r);

            // The dashboard is only reset and redrawn when the packet content changed.
            if (hasPacketChanged) {
                UpdateDashboardRunnable uR = new UpdateDashboardRunnable();
                uR.setDeviceName(deviceName);
                uR.setAdvertisingPacket(leAdvPacket);
                mHandler.post(uR);
            }

        }
    }

    private class UpdateDashboardRunnable implements Runnable {

        private String deviceName;
        private LEPacket advertisingPacket;

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public void setAdvertisingPacket(LEPacket advertisingPacket) {
            this.advertisingPacket = advertisingPacket;
        }

        @Override
        public void run() {
            // Resets the device even when it is not the one on screen. The dashboard only redraws
            // for the current device and only while its fragment is attached.
            AfterDrawerActivity.this.reset(deviceName);
            if (deviceName.equals(getCurrentDevice())) {
                if (dashFragment != null && dashFragment.isAdded()) {
                    dashFragment.updateUI(true);
                }
            }
        }
    }

    public char asciiFromSixBit(byte code) {
        // Maps a six-bit code back to printable ASCII by adding 32, so 0 gives ' ' and 33 gives
        // 'A' (65). Codes 0 to 63 cover the characters 32 to 95.
        return (char) (code + 32);  // 32 => 'space'
    }

    /**
     * Inverse of asciiFromSixBit: 'A' (65) gives 33. Characters at 96 and above, lowercase letters
     * included, all map to 0, the same code as a space.
     */
    public byte sixBitFromAscii(char ascii) {
        if (ascii>=96) {
            return 0;
        }
        return ((byte)(ascii - 32));
    }

    @Override
    public void setMessage(String message, Boolean status) {

    }

    @Override
    public void disablefft() {

    }

    @Override
    public void enablefft() {

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

}
