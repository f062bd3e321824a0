package com.melvenia.charilaolaliotis.iAlert;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment2;
import com.melvenia.android.myapplication.shichartfragment.FFTListFragment;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.Location;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocationDetailsFragment;
import com.melvenia.charilaolaliotis.iAlert.Locator.LocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ConnectFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Trends.TrendsFragment;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RoutesSettingsFragment;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.userSettings.SettingsFragment;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.pdfactivities.ReportSelectionFragment;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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

    /**
     * Static, so the screen marker is shared by all instances. 3 is the FFT screen, 31 the FFT
     * list, 4 the report and 8 the locator.
     */
    public static int fragmentID;
    public TextView actionBarTitle;
    public boolean fft = true;

    private FrameLayout framelayout;
    private RelativeLayout trendsLayout;
    private FrameLayout iAlert3TrendsLayout;
    private LinearLayout fftlayout;
    private LinearLayout maintable;
    private Button fftbuttong;


    private FragmentManager fm;
    private FFTFragment1 fftfragmenta;
    private FFTFragment2 fftfragmentb;

    private Boolean permission;

    private SensorOpenSpace orientation;
    private static DBHelper mydbhelper;

    private ArrayList<ExportRecord> files;

    /**
     * Shows the FFT and TWF charts for the active peripheral. With a null record, one is loaded
     * from the database according to the current FFT length.
     */
    public void displayFFT(FFTRecord record) {

        final ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();
        // The item title is the MAC key for the database queries and both fragments.
        final String mac = peripheral.getItemTitle();
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = peripheral.getAsset();
        String rotationalSpeed = getString(R.string.rpm_not_available);;
        connectionFinished(true);

        // fft stays true until the fragments have been built once. It is cleared at the end of
        // this block and set again by showFFTList. A repeat call reuses the existing fragments and
        // skips the speed parsing, so rotationalSpeed keeps the not-available text.
        if (fft) {
            double speedDouble = 0;
            if (asset != null) {
                //speed handling
                rotationalSpeed = asset.speed;
                try {
                    // A null or blank speed shows the not-available text and leaves speedDouble at
                    // 0. A parse failure does the same.
                    if (rotationalSpeed == null || rotationalSpeed.trim().equals("")) {
                        rotationalSpeed = getResources().getString(R.string.rpm_not_available);
                    }else {
                        speedDouble = Double.valueOf(rotationalSpeed);
                    }
                } catch (Exception e) {
                    rotationalSpeed = getResources().getString(R.string.rpm_not_available);
                }
                UnitsManager unitsManager = new UnitsManager(this);
                // Orders need a nonzero speed. A missing, blank, unparseable or zero speed
                // switches the FFT unit to Hz and shows an alert. Without an asset the unit is
                // left unchanged.
                if (unitsManager.defaultFrequencySymbol().equals("Orders")) {
                    if (speedDouble == 0) {
                        UnitsManager.setFftUnit(UnitsManager.FFTUnit.Hz);
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.unit_alert));
                        builder.setMessage(getResources().getString(R.string.display_fft_alert_message));
                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }



            }

            fftbuttong = findViewById(R.id.fftbutton);
            fftbuttong.setText(R.string.tap_refresh_to_download_a_fft);
            fftfragmenta = FFTFragment1.newInstance(mac);
            fftfragmentb =  FFTFragment2.newInstance(mac);

            // Both fragments are replaced in one transaction. commit is queued, not run
            // immediately, so the setters below reach the fragments before they are attached.
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.ffftfragment1, fftfragmenta)
                    .replace(R.id.fftfragment2, fftfragmentb).commit();

            ArrayList<FFTRecord> records = null;
            if (record == null) {
                if (UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength) {
                    records = mydbhelper.getAllLongFFTs(mac);

                } else {
                    records = mydbhelper.getAllShortFFTs(mac);
                }

                // Alarm FFTs are used only when the selected length has none. The first entry of
                // the resulting list is taken.
                if (records.size() == 0)
                    records = mydbhelper.getAllAlarmFFTs(mac);

                if (records.size() > 0) {
                    record = records.get(0);
                }
            }

            if (record != null) {
                TWFRecord twf = mydbhelper.getTWF(mac, record);
                int index = 0;

                // The pre-increment skips index 0, which was already tried above. With three
                // records the loop tries indexes 1 and 2 and stops at the first one that has a
                // TWF. When the caller passed a record, records stays null and no other record is
                // tried.
                while (twf == null && records != null && records.size() > ++index) {
                    record = records.get(index);
                    twf = mydbhelper.getTWF(mac, record);
                }
                // The fragments get records only as a matching FFT and TWF pair. If no record has
                // a TWF, neither fragment gets one, and the list button below then does nothing.
                if (twf != null) {
                    fftfragmenta.setmRecord(record);
                    fftfragmentb.setRecord(twf);
                }
            }
            this.fft = false;

        }
        // Without a current device the method returns after the fragments are already committed.
        // The layouts, title and fragmentID are then left unchanged.
        if (this.getCurrentDevice() == null) {
            return;
        }

        //speed label
        TextView speedText;
        speedText = findViewById(R.id.speedLabelForGraph);
        Typeface font1 = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
        speedText.setTypeface(font1);
        speedText.setText(getResources().getString(R.string.motor_speed_display) + rotationalSpeed);
        fftbuttong.setTypeface(font1);

        // The fragment is given the button. Tapping it opens the FFT list only once a record is
        // loaded.
        fftfragmenta.setRecordSelectButton(fftbuttong);
        fftbuttong.setBackgroundColor(Color.rgb(170, 167, 178));
        fftbuttong.setTextColor(Color.WHITE);
        fftbuttong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fftfragmenta.getmRecord() != null)
                    showFFTList(mac);
            }
        });

        orientation = peripheral.getSensorOpenSpace();
        // Labels map radial to Z, axial to X and horizontal to Y of the sensor orientation. The
        // listener below uses the same mapping.
        final SegmentedGroup segmented3 = findViewById(R.id.pagersegmentfft);
        RadioButton buttonRadial = findViewById(R.id.fft_radial);
        segmented3.setTintColor(Color.rgb(141, 157, 178));
        // On the first call no listener is set yet, so this check only marks the button.
        buttonRadial.setChecked(true);
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
        buttonRadial.setTypeface(font);
        buttonRadial.setText(orientation.getZLabel());

        RadioButton buttonAxial = findViewById(R.id.fft_axial);
        buttonAxial.setTypeface(font);
        buttonAxial.setText(orientation.getXLabel());

        RadioButton buttonHorizontal = findViewById(R.id.fft_horizontal);
        buttonHorizontal.setTypeface(font);
        buttonHorizontal.setText(orientation.getYLabel());

        segmented3.setTintColor(Color.rgb(141, 157, 178));
        segmented3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.fft_axial) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_X);
                    fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_X);
                } else if (checkedId == R.id.fft_horizontal) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);
                    fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);
                } else if (checkedId == R.id.fft_radial) {
                    fftfragmenta.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);
                    fftfragmentb.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);
                }
            }
        });


        // Only the FFT layout stays visible, and fragmentID 3 marks this screen.
        maintable.setVisibility(View.GONE);
        framelayout.setVisibility(View.GONE);
        actionBarTitle.setText(R.string.advanced_tools);
        trendsLayout.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        fftlayout.setVisibility(View.VISIBLE);
        fragmentID = 3;

        // Asks for the options menu to be rebuilt now that the FFT screen is shown.
        invalidateOptionsMenu();
    }

    private void showFFTList(String mac) {
        // The list replaces content_frame. fragmentID 31 marks the FFT list.
        hideMenuItems();
        fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.content_frame, FFTListFragment.newInstance(mac)).commit();

        fragmentID = 31;
        // The runnable runs after this method returns, on a later pass of the current thread's
        // looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                framelayout.setVisibility(View.VISIBLE);
                trendsLayout.setVisibility(View.GONE);
                iAlert3TrendsLayout.setVisibility(View.GONE);
                fftlayout.setVisibility(View.GONE);
                maintable.setVisibility(View.GONE);
            }
        });
        actionBarTitle.setText(getResources().getString(R.string.available_ffts));
        // Makes the next displayFFT rebuild the fragments and load a record again.
        this.fft = true;
    }

    private void exportFiles(ArrayList<ExportRecord> exportRecords, String title) {
        String filesDir = App.context.getFilesDir().getAbsolutePath();
        ArrayList<Uri> attachments = new ArrayList<>();
        for (ExportRecord exportRecord : exportRecords) {
            // Each record goes in its own subfolder under files/AdvancedTools. An existing file of
            // the same name is overwritten.
            File folder = new File(filesDir + "/AdvancedTools/" + exportRecord.getFolder() +"/");
            folder.mkdirs();

            File file = new File(folder, exportRecord.getTitle());

            try {
                FileOutputStream os = new FileOutputStream(file);
                // getBytes uses the platform default charset.
                byte [] bytes = exportRecord.getContent().getBytes();
                os.write(bytes);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The authority must match the FileProvider declared for the app, and the file must
            // lie under a path it exposes, or getUriForFile throws.
            attachments.add(FileProvider.getUriForFile(getApplicationContext(), "com.melvenia.charilaolaliotis.iAlert.provider", file));
            Log.w("DIRECTORY", file.getAbsolutePath());
            Log.w("URI", FileProvider.getUriForFile(getApplicationContext(), "com.melvenia.charilaolaliotis.iAlert.provider", file).toString());
        }

        Intent mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.action_export));
        // Lets the receiving app read the content Uris.
        mEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        mEmailIntent.setType("text/html");
        Intent.createChooser(mEmailIntent, getResources().getString(R.string.policy_title));

        try {
            startActivity(mEmailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.no_viewer1), Toast.LENGTH_SHORT).show();
        }
    }

    private String getFFTFileName(FFTRecord fftRecord) {
        String title = createTitle();

        Date date = fftRecord.getTimestampDate();

        String pattern = getResources().getString(R.string.date_fft_file_name);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Example: with manufacturer number "M1" and tag "T7" this gives "M1_T7__<date>_FFT.csv",
        // since createTitle already ends in an underscore. The date text follows the pattern
        // resource in the default locale.
        title += "_" + simpleDateFormat.format(date) + "_FFT.csv";
        return title;
    }

    private String getTWFFileName(TWFRecord record) {
        String title = createTitle();

        Date date = record.getTimestampDate();

        String pattern = getResources().getString(R.string.date_fft_file_name);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // Same layout as the FFT name, ending in "_TWF.csv".
        title += "_" + simpleDateFormat.format(date) + "_TWF.csv";
        return title;
    }

    private String createTitle() {
        StringBuilder exportTitle = new StringBuilder();
        ITTPeripheral peripheral = ScanScreenHelper.getActivePeripheral();
        String manufacturerNumber = peripheral.getManufacturerNumber();
        // The manufacturer number is added only when it is non-empty.
        if (manufacturerNumber != null && !manufacturerNumber.isEmpty()) {
            exportTitle.append(manufacturerNumber + "_");
        }
        // The tag is always appended, followed by an underscore.
        exportTitle.append(peripheral.getTag() + "_");
        return exportTitle.toString();
    }

    /**
     * Holds one export file: its text, its file name and its subfolder under AdvancedTools.
     */
    private class ExportRecord {
        private String mContent;
        private String mTitle;
        private String mFolder;

        ExportRecord(String content, String title, String folder) {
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


    private boolean areNewBluetoothPermissionsGranted() {
        return ApplicationHelper.areNewBluetoothPermissionsGranted(this);
    }

    /**
     * Request codes: 0 is export, 1 is report, 2 and 4 are location updates, 3 is the locator, 5
     * and 101 are the calendar switch, and 6, 7 and 8 are Bluetooth. The follow-up codes 314 to
     * 319 match no case, so their results do nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {

                // Assumes the settings fragment is attached under the tag "settings". The switch
                // is unchecked only when the grant is missing and no route is set.
                RoutesSettingsFragment fragment = (RoutesSettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) {
                    fragment.reminderSwitch.setClickable(true);
                } else if (RoutesSettingsFragment.routeID == null) {
                    fragment.reminderSwitch.setChecked(false);
                }

            }
            break;
            case 0: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_DENIED) {
                    // permission limits the re-prompt to one time. requestPermissions returns
                    // before the user answers, so the check below still sees the earlier state.
                    // The answer later returns to this same case.
                    if (!permission) {
                        permission = true;
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                    }
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    exportFiles(files, "");
                } else {
                    showDashFragment();
                }
            }
            break;
            case 1: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_DENIED) {
                    if (!permission) {
                        permission = true;
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    }
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    displayreport();
                } else {
                    showDashFragment();
                }
            }
            break;
            case 2: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Check Permissions Now
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            314);
                } else {
                    // permission has been granted, continue as usual
                    if (Build.VERSION.SDK_INT >= 31) {
                        if (!areNewBluetoothPermissionsGranted()) {
                            setUpLocationUpdates();
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                            Manifest.permission.BLUETOOTH_ADVERTISE,
                                            Manifest.permission.BLUETOOTH_CONNECT},
                                    6);
                            // This break leaves the whole switch, so setUpLocationUpdates runs
                            // only once before the Bluetooth prompt. The Bluetooth answer comes
                            // back as code 6.
                            break;
                        }
                    }
                    setUpLocationUpdates();
                }
            }
            break;
            case 3: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Check Permissions Now
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            315);
                } else {
                    displayLocator();
                }
            }
            break;
            case 4: {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Check Permissions Now
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            316);
                } else {
                    setUpLocationUpdates();
                }
            }
            break;
            case 5: {
                RoutesSettingsFragment fragment = (RoutesSettingsFragment) getSupportFragmentManager().findFragmentByTag("settings");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    fragment.reminderSwitch.setClickable(true);
                }
            }
            break;
            case 6: {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (!areNewBluetoothPermissionsGranted()) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_ADVERTISE,
                                        Manifest.permission.BLUETOOTH_CONNECT},
                                317);
                    }
                }

            }
            break;
            case 7: {
                if (Build.VERSION.SDK_INT >= 31 && !areNewBluetoothPermissionsGranted()) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_ADVERTISE,
                                    Manifest.permission.BLUETOOTH_CONNECT},
                            318);
                } else {
                    // The location request below uses code 2, so once it is answered it continues
                    // in case 2.
                    this.enableBluetoothForResult();
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // Check Permissions Now
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                2);
                    }
                }
            }
            break;
            case 8: {
                if (Build.VERSION.SDK_INT >= 31 && !areNewBluetoothPermissionsGranted()) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_ADVERTISE,
                                    Manifest.permission.BLUETOOTH_CONNECT},
                            319);
                } else {
                    bluetoothIsEnabled();
                }
            }
            break;
        }

    }

    private void displayreport() {
        ReportSelectionFragment selected = ReportSelectionFragment.newInstance(getCurrentDevice());
        fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.content_frame, selected).commitAllowingStateLoss();
        actionBarTitle.setText(R.string.report_generator);
        hideMenuItems();
        // fragmentID 4 marks the report screen. Only the frame layout stays visible.
        fragmentID = 4;

        maintable.setVisibility(View.GONE);
        trendsLayout.setVisibility(View.GONE);
        iAlert3TrendsLayout.setVisibility(View.GONE);
        fftlayout.setVisibility(View.GONE);
        framelayout.setVisibility(View.VISIBLE);


    }

    private void displayLocator() {
        // Checks the permission itself, so it can be called before the location grant is known.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            framelayout.setVisibility(View.VISIBLE);
            fragmentID = 8;
            hideMenuItems();
            actionBarTitle.setText(R.string.locator_title);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            LocatorFragment fragment = LocatorFragment.newInstance(new LocatorFragment.OnFragmentInteractionListener() {
                @Override
                public void onMarkerClick(Location object) {
                    displayLocationDetailesFragment(object);
                }
            });
            // Device types are compared by ordinal. A Torishima sensor is flagged on the fragment
            // before it is attached.
            if (ScanScreenHelper.getActivePeripheral().getPacket().getAbstractDeviceType().ordinal() == ITTLEPacket.ITTDeviceType.ITTDeviceTypeTorishima.ordinal()) {
                fragment.setTorishimaSensor(true);
            }
            ft.replace(R.id.content_frame, fragment);
            ft.commit();

            trendsLayout.setVisibility(View.GONE);
            iAlert3TrendsLayout.setVisibility(View.GONE);
            fftlayout.setVisibility(View.GONE);
            maintable.setVisibility(View.GONE);
        } else {
            // The answer returns as code 3, which calls this method again once the permission is
            // granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    3);
        }
    }


}
