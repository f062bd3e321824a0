/*
 * Builds a five-page sensor report for the active peripheral and shares it as a PDF. onCreate
 * fills the page headers, counter gauges and battery views, then adds 24 chart fragments. Each
 * fragment gets a position from 1 to 24, and that number is also its key in imagemap and framemap.
 * Each fragment's chart-initialized handler calls chartReady; when all 24 have reported, every
 * fragment is asked for a bitmap, and imageDone swaps each live chart frame for a static image.
 * Exporting later snapshots the counter gauges, draws the five page layouts into a PdfDocument,
 * writes it to app storage and offers it through a share chooser.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Report;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment2;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.android.myapplication.shichartfragment.MyReportFragment;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ReportBatteryView;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardGauge;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.KeyStoreController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements MyFragment.imageManip so the chart fragments can hand their rendered bitmaps back
 * through imageDone. All report state lives in instance fields filled during onCreate.
 */
public class iAlert3ReportActivity extends AppCompatActivity implements MyFragment.imageManip {
    /**
     * Device identifier from the launching intent's "device" extra. It is passed to every fragment
     * and used for the FFT record lookup and the header's alert line, which is left out when it is
     * null.
     */
    private String device;
    /**
     * Equipment type name of the peripheral, used in the right-hand header and in the report file
     * name.
     */
    private String eqType;
    /**
     * Fragments that have reported chart-initialized and have not yet returned a bitmap; null
     * until the first chartReady call creates it.
     */
    private ArrayList<Fragment> mCharts;
    private Typeface font;
    private int counter = 1;
    /**
     * Maps chart positions 1 to 24 to the ImageView that shows that chart's bitmap on its page.
     */
    private SparseArray<ImageView> imagemap = new SparseArray<ImageView>(){};
    /**
     * Read from the isTablet boolean resource; only when it is true does onConfigurationChanged
     * recompute the page sizes.
     */
    private boolean tabletSize;
    private TextView hasffttext;
    /**
     * Maps the same positions to the FrameLayout hosting the live chart fragment. imageDone hides
     * that frame once the bitmap is in place.
     */
    private SparseArray<FrameLayout> framemap=new SparseArray<FrameLayout>(){};
    private GridLayout grid4;
    private GridLayout grid5;
    /**
     * Summary-page chart fragments. In rpXY, X is the page (1 to 3) and Y is the slot (1 to 4),
     * and the position is (X-1)*4+Y; for example rp23 is (2-1)*4+3 = 7.
     */
    private MyReportFragment rp11;
    private MyReportFragment rp12;
    private MyReportFragment rp13;
    private MyReportFragment rp14;
    private MyReportFragment rp21;
    private MyReportFragment rp22;
    private MyReportFragment rp23;
    private MyReportFragment rp24;
    private MyReportFragment rp31;
    private MyReportFragment rp32;
    private MyReportFragment rp33;
    private MyReportFragment rp34;
    /**
     * Velocity FFT and TWF charts at positions 13 to 18. The fftGrms fragments and the TWF
     * fragments ending in 2 are the acceleration page, at positions 19 to 24.
     */
    private FFTFragment1 fftAxialFragment;
    private FFTFragment2 twfAxialFragment1;
    private FFTFragment1 fftHorizontalFragment;
    private FFTFragment2 twfHorizontalFragment1;
    private FFTFragment1 fftRadialFragment;
    private FFTFragment2 twfRadialFragment1;
    private FFTFragment1 fftGrmsAxialFragment;
    private FFTFragment2 twfAxialFragment2;
    private FFTFragment1 fftGrmsHorizontalFragment;
    private FFTFragment2 twfHorizontalFragment2;
    private FFTFragment1 fftGrmsRadialFragment;
    private FFTFragment2 twfRadialFragment2;
    /**
     * Stays false until the end of onCreate. The bitmaps are requested only from the delayed task
     * in chartReady, so imageDone always runs after this has its final value.
     */
    private boolean hasfft;
    /**
     * Page size in pixels. Both the five page layouts and the PdfDocument pages use it, so what is
     * laid out on screen matches the PDF page exactly.
     */
    private int width;
    private int height;
    /**
     * After onCreate this holds the fifth counter gauge, the last one assigned.
     * configureBatteryViewTitleHeight reads its title height for all five battery views.
     */
    private DashboardGauge gaugeCounter;
    private ITTPeripheral peripheral;
    /**
     * Latest packet from the peripheral. It is cast to iAlert3AdvertisingPacket in
     * getUnavailableTitleForRunSpeed and in configureCounter's fallback branch, so it must be of
     * that type whenever those paths run.
     */
    private LEPacket packet;
    private ReportBatteryView batteryView1;
    private ReportBatteryView batteryView2;
    private ReportBatteryView batteryView3;
    private ReportBatteryView batteryView4;
    private ReportBatteryView batteryView5;
    private ITTPeripheral.SensorType sensorType;
    private String tag;
    /**
     * Null when the sensor has no system structure or reports no run speed. In that case the
     * header shows an unavailability reason or a dash instead of a number.
     */
    private Integer runSpeedInRPM;

    @Override
    protected void onCreate (Bundle savedInstanceState){
        // A restored instance is not rebuilt. super receives null so no saved fragments are
        // restored, the activity finishes, the main screen is launched, and the return skips all
        // of the setup below.
        if (savedInstanceState != null) {
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pdf_report_for_ia3);

        // Keeps the display on while this activity is shown, which covers chart rendering, bitmap
        // capture and export.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Replaces the standard title with a centered custom TextView that uses a bundled font.
        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar.
        getSupportActionBar().setElevation(0);////////////ACTIONBAR/////////////
        View view = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        TextView titletextView = (TextView) view.findViewById(R.id.actionbar_textview);
        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");//Set the Custom Font
        titletextView.setTypeface(titleFont);
        titletextView.setText(getResources().getString(R.string.report_generator));
        //Attach Layout to ActionBar
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
        //Remove old title
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);////////END_ACTIONBAR/////////////

        // Runs before any of the twelve summary fragments are created below.
        MyReportFragment.reset();

        tabletSize = getResources().getBoolean(R.bool.isTablet);

        // The on-screen button and the export menu item both go through sendReport.
        Button button = (Button) findViewById(R.id.reportbutton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReport(view);
            }
        });

        // Target image views for the chart bitmaps, one per chart slot; they are registered in
        // imagemap below.
        final ImageView reportimage1_1 = (ImageView) findViewById(R.id.reportimage1_1);
        final ImageView reportimage1_2 = (ImageView) findViewById(R.id.reportimage1_2);
        final ImageView reportimage1_3 = (ImageView) findViewById(R.id.reportimage1_3);
        final ImageView reportimage1_4 = (ImageView) findViewById(R.id.reportimage1_4);
        final ImageView reportimage2_1 = (ImageView) findViewById(R.id.reportimage2_1);
        final ImageView reportimage2_2 = (ImageView) findViewById(R.id.reportimage2_2);
        final ImageView reportimage2_3 = (ImageView) findViewById(R.id.reportimage2_3);
        final ImageView reportimage2_4 = (ImageView) findViewById(R.id.reportimage2_4);
        final ImageView reportimage3_1 = (ImageView) findViewById(R.id.reportimage3_1);
        final ImageView reportimage3_2 = (ImageView) findViewById(R.id.reportimage3_2);
        final ImageView reportimage3_3 = (ImageView) findViewById(R.id.reportimage3_3);
        final ImageView reportimage3_4 = (ImageView) findViewById(R.id.reportimage3_4);

        final ImageView fft_axial_image = (ImageView) findViewById(R.id.fft_axial_image);
        final ImageView twf_axial_image = (ImageView) findViewById(R.id.twf_axial_image);
        final ImageView fft_horizontal_image = (ImageView) findViewById(R.id.fft_horizontal_image);
        final ImageView twf_horizontal_image = (ImageView) findViewById(R.id.twf_horizontal_image);
        final ImageView fft_radial_image = (ImageView) findViewById(R.id.fft_radial_image);
        final ImageView twf_radial_image = (ImageView) findViewById(R.id.twf_radial_image);

        final ImageView fft_grms_axial_image = (ImageView) findViewById(R.id.fft_grms_axial_image);
        final ImageView twf_grms_axial_image = (ImageView) findViewById(R.id.twf_grms_axial_image);
        final ImageView fft_grms_horizontal_image = (ImageView) findViewById(R.id.fft_grms_horizontal_image);
        final ImageView twf_grms_horizontal_image = (ImageView) findViewById(R.id.twf_grms_horizontal_image);
        final ImageView fft_grms_radial_image = (ImageView) findViewById(R.id.fft_grms_radial_image);
        final ImageView twf_grms_radial_image = (ImageView) findViewById(R.id.twf_grms_radial_image);


        // Keys 1 to 24 must match the position passed to each fragment's newInstance below and the
        // keys of framemap. imageDone uses that number to find where the bitmap goes. 1 to 12 are
        // the three summary pages of four charts. 13 to 18 are the velocity FFT/TWF pairs. 19 to
        // 24 are the acceleration pairs.
        imagemap.put(1, reportimage1_1);
        imagemap.put(2, reportimage1_2);
        imagemap.put(3, reportimage1_3);
        imagemap.put(4, reportimage1_4);
        imagemap.put(5, reportimage2_1);
        imagemap.put(6, reportimage2_2);
        imagemap.put(7, reportimage2_3);
        imagemap.put(8, reportimage2_4);
        imagemap.put(9, reportimage3_1);
        imagemap.put(10, reportimage3_2);
        imagemap.put(11, reportimage3_3);
        imagemap.put(12, reportimage3_4);

        imagemap.put(13, fft_axial_image);
        imagemap.put(14, twf_axial_image);
        imagemap.put(15, fft_horizontal_image);
        imagemap.put(16, twf_horizontal_image);
        imagemap.put(17, fft_radial_image);
        imagemap.put(18, twf_radial_image);

        imagemap.put(19, fft_grms_axial_image);
        imagemap.put(20, twf_grms_axial_image);
        imagemap.put(21, fft_grms_horizontal_image);
        imagemap.put(22, twf_grms_horizontal_image);
        imagemap.put(23, fft_grms_radial_image);
        imagemap.put(24, twf_grms_radial_image);


        // Grids of the velocity and acceleration FFT pages. imageDone hides both of them when no
        // FFT record exists.
        grid4=(GridLayout)findViewById(R.id.grid4);
        grid5=(GridLayout)findViewById(R.id.grid5);

        // Timestamp labels on the two FFT pages. They are filled only when a record is found;
        // otherwise they keep their layout text.
        TextView dateViewSensor4_1 = (TextView) findViewById(R.id.date4_1);
        TextView dateViewSensor4_2 = (TextView) findViewById(R.id.date4_2);
        TextView dateViewSensor4_3 = (TextView) findViewById(R.id.date4_3);

        TextView dateViewSensor5_1 = (TextView) findViewById(R.id.date5_1);
        TextView dateViewSensor5_2 = (TextView) findViewById(R.id.date5_2);
        TextView dateViewSensor5_3 = (TextView) findViewById(R.id.date5_3);
        TextView generated_1=(TextView)findViewById(R.id.generated_1);
        TextView generated_2= (TextView)findViewById(R.id.generated_2) ;
        TextView generated_3= (TextView)findViewById(R.id.generated_3) ;
        TextView generated_4= (TextView)findViewById(R.id.generated_4) ;
        TextView generated_5= (TextView)findViewById(R.id.generated_5) ;
        // Message view that imageDone reveals with the no-FFT text when there is no record.
        hasffttext= (TextView) findViewById(R.id.hasfft);
        font = Typeface.createFromAsset(this.getAssets(), "fonts/BlenderPro-Book.ttf");
        ((TextView) findViewById(R.id.report_title_1)).setTypeface(font);
        ((TextView) findViewById(R.id.report_title_2)).setTypeface(font);
        ((TextView) findViewById(R.id.report_title_3)).setTypeface(font);
        ((TextView) findViewById(R.id.report_title_4)).setTypeface(font);
        ((TextView) findViewById(R.id.report_title_5)).setTypeface(font);
        generated_1.setTypeface(font);
        generated_2.setTypeface(font);
        generated_3.setTypeface(font);
        generated_4.setTypeface(font);
        generated_5.setTypeface(font);

        // Signature line shared by all five pages: the generated-by string, a newline, then either
        // the stored first and last name or, when the first name is empty, the stored email.
        // Example: first name A and last name B give the resource text, a newline, then "A B".
        String generated_by= this.getString(R.string.generated_by);
        String firstname=KeyStoreController.getKeyStore().getString(GlobalDefaults.firstname,"");

        if(!firstname.isEmpty()){
            // The last name defaults to a single space when it is missing, so the line then ends
            // with two spaces after the first name.
            String lastname=KeyStoreController.getKeyStore().getString(GlobalDefaults.lastname," ");
            generated_by+="\n"+KeyStoreController.getKeyStore().getString(GlobalDefaults.firstname," ")+" "+lastname;
        }
        else
        {
            // Fallback when no first name is stored. A missing email yields a single space after
            // the newline.
            String email=KeyStoreController.getKeyStore().getString("email"," ");
            generated_by+="\n"+email;
        }

        generated_1.setText(generated_by);
        generated_2.setText(generated_by);
        generated_3.setText(generated_by);
        generated_4.setText(generated_by);
        generated_5.setText(generated_by);

        // The page-number views only get the font here; their text comes from the layout.
        TextView pagework1=(TextView) findViewById(R.id.page_no_1);
        TextView pagework2=(TextView) findViewById(R.id.page_no_2);
        TextView pagework3=(TextView) findViewById(R.id.page_no_3);
        TextView pagework4=(TextView) findViewById(R.id.page_no_4);
        TextView pagework5=(TextView) findViewById(R.id.page_no_5);

        pagework1.setTypeface(font);
        pagework2.setTypeface(font);
        pagework3.setTypeface(font);
        pagework4.setTypeface(font);
        pagework5.setTypeface(font);

        // Chart titles for the three summary pages. Their text is set further down according to
        // the sensor type.
        TextView textview1_1=(TextView)findViewById(R.id.textView1_1);
        TextView textview1_2=(TextView)findViewById(R.id.textView1_2);
        TextView textview1_3=(TextView)findViewById(R.id.textView1_3);
        TextView textview1_4=(TextView)findViewById(R.id.textView1_4);
        TextView textview2_1=(TextView)findViewById(R.id.textView2_1);
        TextView textview2_2=(TextView)findViewById(R.id.textView2_2);
        TextView textview2_3=(TextView)findViewById(R.id.textView2_3);
        TextView textview2_4=(TextView)findViewById(R.id.textView2_4);
        TextView textview3_1=(TextView)findViewById(R.id.textView3_1);
        TextView textview3_2=(TextView)findViewById(R.id.textView3_2);
        TextView textview3_3=(TextView)findViewById(R.id.textView3_3);
        TextView textview3_4=(TextView)findViewById(R.id.textView3_4);
       //-----------------------
        TextView textview4_1=(TextView)findViewById(R.id.textView4_1); //velocity fft
        TextView textview4_3=(TextView)findViewById(R.id.textView4_3); //velocity fft
        TextView textview4_5=(TextView)findViewById(R.id.textView4_5); //velocity fft
        TextView textview5_1=(TextView)findViewById(R.id.textView5_1); //acceleration fft
        TextView textview5_3=(TextView)findViewById(R.id.textView5_3); //acceleration fft
        TextView textview5_5=(TextView)findViewById(R.id.textView5_5); //acceleration fft
        // The TWF titles keep their layout text; only the FFT titles are given text below.
        TextView textview4_2=(TextView)findViewById(R.id.textView4_2); //velocity twf
        TextView textview4_4=(TextView)findViewById(R.id.textView4_4); //velocity twf
        TextView textview4_6=(TextView)findViewById(R.id.textView4_6); //velocity twf
        TextView textview5_2=(TextView)findViewById(R.id.textView5_2); //acceleration twf
        TextView textview5_4=(TextView)findViewById(R.id.textView5_4); //acceleration twf
        TextView textview5_6=(TextView)findViewById(R.id.textView5_6); //acceleration twf

        //------------



        textview1_1.setTypeface(font);
        textview1_2.setTypeface(font);
        textview1_3.setTypeface(font);
        textview1_4.setTypeface(font);
        textview2_1.setTypeface(font);
        textview2_2.setTypeface(font);
        textview2_3.setTypeface(font);
        textview2_4.setTypeface(font);
        textview3_1.setTypeface(font);
        textview3_2.setTypeface(font);
        textview3_3.setTypeface(font);
        textview3_4.setTypeface(font);
        textview4_1.setTypeface(font);
        textview4_3.setTypeface(font);
        textview4_5.setTypeface(font);
        textview5_1.setTypeface(font);
        textview5_3.setTypeface(font);
        textview5_5.setTypeface(font);
        textview4_2.setTypeface(font);
        textview4_4.setTypeface(font);
        textview4_6.setTypeface(font);
        textview5_2.setTypeface(font);
        textview5_4.setTypeface(font);
        textview5_6.setTypeface(font);

        // Host frames for the live chart fragments; the transaction below adds each fragment to
        // the frame with the same id.
        final FrameLayout report1_1 = (FrameLayout) findViewById(R.id.report1_1);
        final FrameLayout report1_2 = (FrameLayout) findViewById(R.id.report1_2);
        final FrameLayout report1_3 = (FrameLayout) findViewById(R.id.report1_3);
        final FrameLayout report1_4 = (FrameLayout) findViewById(R.id.report1_4);
        final FrameLayout report2_1 = (FrameLayout) findViewById(R.id.report2_1);
        final FrameLayout report2_2 = (FrameLayout) findViewById(R.id.report2_2);
        final FrameLayout report2_3 = (FrameLayout) findViewById(R.id.report2_3);
        final FrameLayout report2_4 = (FrameLayout) findViewById(R.id.report2_4);
        final FrameLayout report3_1 = (FrameLayout) findViewById(R.id.report3_1);
        final FrameLayout report3_2 = (FrameLayout) findViewById(R.id.report3_2);
        final FrameLayout report3_3 = (FrameLayout) findViewById(R.id.report3_3);
        final FrameLayout report3_4 = (FrameLayout) findViewById(R.id.report3_4);


        final FrameLayout fft_axial_frame = (FrameLayout) findViewById(R.id.fft_axial);
        final FrameLayout twf_axial_frame = (FrameLayout) findViewById(R.id.twf_axial);
        final FrameLayout fft_horizontal_frame = (FrameLayout) findViewById(R.id.fft_horizontal);
        final FrameLayout twf_horizontal_frame = (FrameLayout) findViewById(R.id.twf_horizontal);
        final FrameLayout fft_radial_frame = (FrameLayout) findViewById(R.id.fft_radial);
        final FrameLayout twf_radial_frame = (FrameLayout) findViewById(R.id.twf_radial);


        final FrameLayout fft_grms_axial_frame = (FrameLayout) findViewById(R.id.fft_grms_axial);
        final FrameLayout twf_grms_axial_frame = (FrameLayout) findViewById(R.id.twf_grms_axial);
        final FrameLayout fft_grms_horizontal_frame = (FrameLayout) findViewById(R.id.fft_grms_horizontal);
        final FrameLayout twf_grms_horizontal_frame = (FrameLayout) findViewById(R.id.twf_grms_horizontal);
        final FrameLayout fft_grms_radial_frame = (FrameLayout) findViewById(R.id.fft_grms_radial);
        final FrameLayout twf_grms_radial_frame = (FrameLayout) findViewById(R.id.twf_grms_radial);

        framemap.put(1,report1_1);
        framemap.put(2, report1_2);
        framemap.put(3, report1_3);
        framemap.put(4, report1_4);
        framemap.put(5,report2_1);
        framemap.put(6, report2_2);
        framemap.put(7, report2_3);
        framemap.put(8, report2_4);
        framemap.put(9,report3_1);
        framemap.put(10, report3_2);
        framemap.put(11, report3_3);
        framemap.put(12, report3_4);

        framemap.put(13, fft_axial_frame);
        framemap.put(14, twf_axial_frame);
        framemap.put(15, fft_horizontal_frame);
        framemap.put(16, twf_horizontal_frame);
        framemap.put(17, fft_radial_frame);
        framemap.put(18, twf_radial_frame);

        framemap.put(19, fft_grms_axial_frame);
        framemap.put(20, twf_grms_axial_frame);
        framemap.put(21, fft_grms_horizontal_frame);
        framemap.put(22, twf_grms_horizontal_frame);
        framemap.put(23, fft_grms_radial_frame);
        framemap.put(24, twf_grms_radial_frame);

        device = getIntent().getStringExtra("device");

        // The active peripheral must be the sensor this report is about. It is cast to
        // ITTiAlert3Sensor without a check here, in configureCounter, in configureBatteryViews and
        // in getUnavailableTitleForRunSpeed.
        peripheral = ScanScreenHelper.getActivePeripheral();
        packet = peripheral.getPacket();

        sensorType = peripheral.getSensorType();

        tag = peripheral.getTag();

        // The system structure may be null. Then the run speed stays null and the counter gauges
        // fall back to the packet's running hours.
        iAlert3SystemStructure systemStructure = ((ITTiAlert3Sensor) peripheral).getSystemStructure();
        runSpeedInRPM = null;
        if (systemStructure != null) {
            runSpeedInRPM = systemStructure.getRunSpeedInRPM();
        }

        // The same field is reassigned to each of the five page gauges in turn, and each gauge is
        // configured identically from the peripheral's run and alarm times. The field ends up
        // holding gauge 5.
        gaugeCounter = (DashboardGauge) findViewById(R.id.report_counters_gauge_1);
        configureCounter(gaugeCounter);

        gaugeCounter = (DashboardGauge) findViewById(R.id.report_counters_gauge_2);
        configureCounter(gaugeCounter);

        gaugeCounter = (DashboardGauge) findViewById(R.id.report_counters_gauge_3);
        configureCounter(gaugeCounter);

        gaugeCounter = (DashboardGauge) findViewById(R.id.report_counters_gauge_4);
        configureCounter(gaugeCounter);

        gaugeCounter = (DashboardGauge) findViewById(R.id.report_counters_gauge_5);
        configureCounter(gaugeCounter);

        batteryView1 = (ReportBatteryView) findViewById(R.id.report_battery_view_1);
        batteryView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        batteryView2 = (ReportBatteryView) findViewById(R.id.report_battery_view_2);
        batteryView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        batteryView3 = (ReportBatteryView) findViewById(R.id.report_battery_view_3);
        batteryView3.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        batteryView4 = (ReportBatteryView) findViewById(R.id.report_battery_view_4);
        batteryView4.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        batteryView5 = (ReportBatteryView) findViewById(R.id.report_battery_view_5);
        batteryView5.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Must run after all five battery view fields are assigned, because it sets every one of
        // them.
        configureBatteryViews();

        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();

        // Axis labels come from the peripheral's SensorOpenSpace for this sensor type and prefix
        // every per-axis chart title on all pages.
        String xLabel = sensorOpenSpace.getXLabel(sensorType);
        String yLabel = sensorOpenSpace.getYLabel(sensorType);
        String zLabel = sensorOpenSpace.getZLabel(sensorType);

        // Each postfix starts with a space so that it can be appended directly to an axis label.
        final String vrmsPostfix = " " + getString(R.string.vrms_small);
        final String temperatureTitle = getString(R.string.gauge_title_temperature);
        final String grmsPostfix = " " + getString(R.string.grms);
        final String fluxTitle = getString(R.string.flux);
        final String lowBandPostfix = " " + getString(R.string.low_band_title);
        final String highBandPostfix = " " + getString(R.string.high_band_title);

        String oilLevelTitle = getString(R.string.chart_title_oil_level);
        String oilDielectricTitle = getString(R.string.chart_title_oil_dielectric);
        String oilWaterTitle = getString(R.string.chart_title_oil_water);
        String oilTemperatureTitle = getString(R.string.chart_title_oil_temperature);

        final String velocityFftTitle = getString(R.string.velocity_fft_label);
        final String accelerationFftTitle = getString(R.string.acceleration_fft_label);

        // The comparison is by ordinal, so only these two sensor types relabel pages 1 to 3; any
        // other type keeps the layout text. For iAlert3, page 1 holds per-axis Vrms plus
        // temperature, page 2 per-axis Grms plus flux, and page 3 per-axis low band plus one
        // high-band slot. For iAlert3OHS, page 1 holds the oil readings and the Vrms and Grms rows
        // move to pages 2 and 3.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            textview1_1.setText(xLabel + vrmsPostfix);
            textview1_2.setText(yLabel + vrmsPostfix);
            textview1_3.setText(zLabel + vrmsPostfix);
            textview1_4.setText(temperatureTitle);

            textview2_1.setText(xLabel + grmsPostfix);
            textview2_2.setText(yLabel + grmsPostfix);
            textview2_3.setText(zLabel + grmsPostfix);
            textview2_4.setText(fluxTitle);

            textview3_1.setText(xLabel + lowBandPostfix);
            textview3_2.setText(yLabel + lowBandPostfix);
            textview3_3.setText(zLabel + lowBandPostfix);
            // The fourth slot of page 3 pairs the z-axis label with the high-band postfix.
            textview3_4.setText(zLabel + highBandPostfix);

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            textview1_1.setText(oilWaterTitle);
            textview1_2.setText(oilDielectricTitle);
            textview1_3.setText(oilLevelTitle);
            textview1_4.setText(oilTemperatureTitle);

            textview2_1.setText(xLabel + vrmsPostfix);
            textview2_2.setText(yLabel + vrmsPostfix);
            textview2_3.setText(zLabel + vrmsPostfix);
            textview2_4.setText(temperatureTitle);

            textview3_1.setText(xLabel + grmsPostfix);
            textview3_2.setText(yLabel + grmsPostfix);
            textview3_3.setText(zLabel + grmsPostfix);
            textview3_4.setText(fluxTitle);
        }

        // The FFT page titles are set for every sensor type, unlike the summary titles above.
        textview4_1.setText(xLabel + " " + velocityFftTitle); //velocity fft
        textview4_3.setText(yLabel + " " + velocityFftTitle); //velocity fft
        textview4_5.setText(zLabel + " " + velocityFftTitle); //velocity fft
        textview5_1.setText(xLabel + " " + accelerationFftTitle); //acceleration fft
        textview5_3.setText(yLabel + " " + accelerationFftTitle); //acceleration fft
        textview5_5.setText(zLabel + " " + accelerationFftTitle); //acceleration fft

        // The current time is passed to CalendarUtils as a decimal millisecond string; its result
        // becomes the header's date line.
        String formattedDate = CalendarUtils.ConvertMilliSecondsToFormattedDate(String.valueOf(System.currentTimeMillis()));

        // With no asset, the asset name, speed and horsepower all stay null, and the header shows
        // a dash for each of them.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset deviceAsset = peripheral.getAsset();
        String assetId = null;
        if (deviceAsset != null) {
            assetId = deviceAsset.name;
        }
        eqType = this.peripheral.getEquipmentTypeName();
        String equipmentSpeed = null;
        if (deviceAsset != null) {
            equipmentSpeed = deviceAsset.speed;
        }
        String horsePower = null;
        if (deviceAsset != null) {
            horsePower = deviceAsset.horsepower;
        }
        // Left header: the asset line always appears, with a dash when there is no asset name; the
        // tag and alert lines appear only when their values are non-null; the date comes last with
        // no trailing newline. Example: no asset, no tag and device "D1" give the asset label and
        // " -", a blank line, the alert label and " D1", a blank line, then the date line.
        String header = "";

        if (assetId != null) {
            header = header + this.getString(R.string.asset_id) + " " + assetId + "\n\n";
        } else {
            header = header + this.getString(R.string.asset_id) + " -" + "\n\n";
        }

        if (tag != null) {
            header = header + this.getString(R.string.tag_id) + " " + tag + "\n\n";
        }

        if (device != null) {
            header = header + this.getString(R.string.alert_id) + " " + device + "\n\n";
        }

        header = header + this.getString(R.string.date_id) + " " + formattedDate;

        String left = header;

        // Right header: the equipment and rpm lines show a dash when their value is null or empty,
        // followed by the motor power line and then the run speed line. Blank lines separate the
        // entries.
        String right = "";

        if (eqType != null && !eqType.isEmpty()) {
            right = right + this.getString(R.string.equipment) + " " + eqType + "\n\n";
        } else {
            right = right + this.getString(R.string.equipment) + " -" + "\n\n";
        }

        if (equipmentSpeed != null && !equipmentSpeed.isEmpty()) {
            right = right + this.getString(R.string.rpm) + " " + equipmentSpeed + "\n\n";
        } else {
            right = right + this.getString(R.string.rpm) + " -" + "\n\n";
        }

        // If the power value does not parse, the text is empty, but the "\n\n" still adds an empty
        // line at that point.
        String powerText = createMotorPowerText(horsePower);
        right = right + powerText + "\n\n";

        // A known run speed is printed as the integer. Otherwise the reason from
        // getUnavailableTitleForRunSpeed is printed, or a dash when there is no reason.
        if (runSpeedInRPM != null) {
            right += this.getString(R.string.run_speed) + " " + runSpeedInRPM;
        } else {
            String unavailableTitle = getUnavailableTitleForRunSpeed();
            if (unavailableTitle == null) {
                unavailableTitle = "-";
            }

            right += this.getString(R.string.run_speed) + " " + unavailableTitle;
        }

        // The same left and right header texts are placed on all five pages.
        TextView leftText = (TextView) findViewById(R.id.leftreportext_1);
        leftText.setTypeface(font);
        leftText.setText(left);

        TextView rightText = (TextView) findViewById(R.id.rightreportext_1);
        rightText.setTypeface(font);
        rightText.setText(right);

        leftText = (TextView) findViewById(R.id.leftreportext_2);
        leftText.setTypeface(font);
        leftText.setText(left);

        rightText = (TextView) findViewById(R.id.rightreportext_2);
        rightText.setTypeface(font);
        rightText.setText(right);

        leftText = (TextView) findViewById(R.id.leftreportext_3);
        leftText.setTypeface(font);
        leftText.setText(left);

        rightText = (TextView) findViewById(R.id.rightreportext_3);
        rightText.setTypeface(font);
        rightText.setText(right);

        leftText = (TextView) findViewById(R.id.leftreportext_4);
        leftText.setTypeface(font);
        leftText.setText(left);

        rightText = (TextView) findViewById(R.id.rightreportext_4);
        rightText.setTypeface(font);
        rightText.setText(right);

        leftText = (TextView) findViewById(R.id.leftreportext_5);
        leftText.setTypeface(font);
        leftText.setText(left);

        rightText = (TextView) findViewById(R.id.rightreportext_5);
        rightText.setTypeface(font);
        rightText.setText(right);

        hasffttext.setTypeface(font);

        // The twelve summary fragments for positions 1 to 12. Each one receives the device whose
        // data it charts.
        rp11 = MyReportFragment.newInstance(device,1);
        rp12 = MyReportFragment.newInstance(device,2);
        rp13 = MyReportFragment.newInstance(device,3);
        rp14 = MyReportFragment.newInstance(device,4);
        rp21 = MyReportFragment.newInstance(device,5);
        rp22 = MyReportFragment.newInstance(device,6);
        rp23 = MyReportFragment.newInstance(device,7);
        rp24 = MyReportFragment.newInstance(device,8);
        rp31 = MyReportFragment.newInstance(device,9);
        rp32 = MyReportFragment.newInstance(device,10);
        rp33 = MyReportFragment.newInstance(device,11);
        rp34 = MyReportFragment.newInstance(device,12);

        // Only the first element of the returned list is used. An empty list leaves irecord null,
        // which in turn leaves the FFT pages without data and makes imageDone show the no-FFT
        // message.
        List<iAlert3FFTTWFRecord> lastRecord= ObjectBox.getAlliAlert3FFTRecords(device);
        iAlert3FFTTWFRecord irecord = null;

        if (lastRecord.size()>0)
        {
            for (iAlert3FFTTWFRecord _irecord : lastRecord) {
                irecord = _irecord; //Take the first record
                break;
            }
        }

        // Positions 13 to 24 must match the frames these fragments are added to. The position is
        // what imageDone uses to place their bitmaps.
        fftAxialFragment = FFTFragment1.newInstance(device,13);
        twfAxialFragment1 = FFTFragment2.newInstance(device,14);
        fftHorizontalFragment = FFTFragment1.newInstance(device,15);
        twfHorizontalFragment1 = FFTFragment2.newInstance(device,16);
        fftRadialFragment = FFTFragment1.newInstance(device,17);
        twfRadialFragment1 = FFTFragment2.newInstance(device,18);

        fftGrmsAxialFragment = FFTFragment1.newInstance(device,19);
        twfAxialFragment2 = FFTFragment2.newInstance(device,20);
        fftGrmsHorizontalFragment = FFTFragment1.newInstance(device,21);
        twfHorizontalFragment2 = FFTFragment2.newInstance(device,22);
        fftGrmsRadialFragment = FFTFragment1.newInstance(device,23);
        twfRadialFragment2 = FFTFragment2.newInstance(device,24);

            // With a record, all twelve FFT/TWF fragments share it and both FFT pages show its
            // timestamp. Without one, the fragments are still created and added and still count
            // toward the 24 that chartReady waits for.
            if(irecord!=null)
        {
            //RECORD->FFT
            fftAxialFragment.setmRecord(irecord);
            fftHorizontalFragment.setmRecord(irecord);
            fftRadialFragment.setmRecord(irecord);

            //RECORD->TWF
            twfAxialFragment1.setRecord(irecord);
            twfHorizontalFragment1.setRecord(irecord);
            twfRadialFragment1.setRecord(irecord);

            fftGrmsAxialFragment.setmRecord(irecord);
            fftGrmsHorizontalFragment.setmRecord(irecord);
            fftGrmsRadialFragment.setmRecord(irecord);

            twfAxialFragment2.setRecord(irecord);
            twfHorizontalFragment2.setRecord(irecord);
            twfRadialFragment2.setRecord(irecord);


            // The pattern yields an abbreviated month, the day, a comma with no space, the year,
            // two spaces, then 12-hour time with an AM/PM marker, using the default locale.
            final SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy  hh:mm a");
            dateViewSensor4_1.setText(df.format(irecord.getTimestampDate()));
            dateViewSensor4_2.setText(df.format(irecord.getTimestampDate()));
            dateViewSensor4_3.setText(df.format(irecord.getTimestampDate()));

            dateViewSensor5_1.setText(df.format(irecord.getTimestampDate()));
            dateViewSensor5_2.setText(df.format(irecord.getTimestampDate()));
            dateViewSensor5_3.setText(df.format(irecord.getTimestampDate()));
        }

        // irecord is reassigned above and so is not effectively final. This final copy is what
        // lets the anonymous handlers below test whether a record exists.
        final iAlert3FFTTWFRecord chartRecord = irecord;

        // Each FFT/TWF handler selects the axis for its slot (X for axial, Y for horizontal, Z for
        // radial) and then counts the chart as ready. Every PressureSeriesType overload in this
        // activity does nothing.
        fftAxialFragment.setmOnChartInitializedHandler (new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                fftAxialFragment.showSeries(MyFragment.SeriesType.FFT_TYPE_X);//defaults to x

                chartReady(fftAxialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        twfAxialFragment1.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {

            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                twfAxialFragment1.showSeries(MyFragment.SeriesType.TWF_TYPE_X);

                chartReady(twfAxialFragment1);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        fftHorizontalFragment.setmOnChartInitializedHandler (new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                fftHorizontalFragment.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);

                chartReady(fftHorizontalFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        twfHorizontalFragment1.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {

            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                twfHorizontalFragment1.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);

                chartReady(twfHorizontalFragment1);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        fftRadialFragment.setmOnChartInitializedHandler (new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                fftRadialFragment.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);

                chartReady(fftRadialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        twfRadialFragment1.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {

            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                twfRadialFragment1.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);

                chartReady(twfRadialFragment1);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        // The acceleration FFT slots switch to GFFT mode only when a record exists, and they
        // always request the GFFT series for their axis before reporting ready.
        fftGrmsAxialFragment.setmOnChartInitializedHandler (new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                if (chartRecord != null) {
                    fftGrmsAxialFragment.setChartMode(FFTFragment1.ChartMode.GFFT);
                }

                fftGrmsAxialFragment.showSeries(MyFragment.SeriesType.GFFT_TYPE_X);//defaults to x

                chartReady(fftGrmsAxialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        // The acceleration TWF slots request the same TWF series types as the velocity TWF slots.
        twfAxialFragment2.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {

            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                twfAxialFragment2.showSeries(MyFragment.SeriesType.TWF_TYPE_X);

                chartReady(twfAxialFragment2);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        fftGrmsHorizontalFragment.setmOnChartInitializedHandler (new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                if (chartRecord != null) {
                    fftGrmsHorizontalFragment.setChartMode(FFTFragment1.ChartMode.GFFT);
                }

                fftGrmsHorizontalFragment.showSeries(MyFragment.SeriesType.GFFT_TYPE_Y);

                chartReady(fftGrmsHorizontalFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        twfHorizontalFragment2.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {

            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                twfHorizontalFragment2.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);

                chartReady(twfHorizontalFragment2);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        fftGrmsRadialFragment.setmOnChartInitializedHandler (new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                if (chartRecord != null) {
                    fftGrmsRadialFragment.setChartMode(FFTFragment1.ChartMode.GFFT);
                }

                fftGrmsRadialFragment.showSeries(MyFragment.SeriesType.GFFT_TYPE_Z);

                chartReady(fftGrmsRadialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        twfRadialFragment2.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {

            @Override
            public void onChartInitialized(MyFragment.SeriesType seriesType) {
                twfRadialFragment2.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);

                chartReady(twfRadialFragment2);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType pressureSeriesType) {

            }
        });

        // Each summary handler passes its own field to chartReady rather than the fragment
        // argument it receives.
        rp11.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp11);
            }
        });

        rp12.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp12);
            }
        });

        rp13.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp13);
            }
        });

        rp14.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp14);
            }
        });

        rp21.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp21);
            }
        });

        rp22.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp22);
            }
        });

        rp23.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp23);
            }
        });

        rp24.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp24);
            }
        });

        rp31.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp31);
            }
        });

        rp32.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp32);
            }
        });

        rp33.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp33);
            }
        });

        rp34.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(final MyReportFragment fragment, MyReportFragment.SeriesType seriesType) {
                chartReady(rp34);
            }
        });

        // All 24 fragments are added in one transaction into the frames registered in framemap.
        // The tags "left" and "right" repeat, so a tag does not identify a single fragment; the
        // activity keeps each fragment in its own field instead.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.add(R.id.report1_1, rp11, "left");
        fragmentTransaction.add(R.id.report1_2, rp12, "right");
        fragmentTransaction.add(R.id.report1_3, rp13, "right");
        fragmentTransaction.add(R.id.report1_4,rp14,"right");
        fragmentTransaction.add(R.id.report2_1, rp21, "left");
        fragmentTransaction.add(R.id.report2_2, rp22, "right");
        fragmentTransaction.add(R.id.report2_3, rp23, "right");
        fragmentTransaction.add(R.id.report2_4,rp24,"right");
        fragmentTransaction.add(R.id.report3_1, rp31, "left");
        fragmentTransaction.add(R.id.report3_2, rp32, "right");
        fragmentTransaction.add(R.id.report3_3, rp33, "right");
        fragmentTransaction.add(R.id.report3_4,rp34,"right");

        fragmentTransaction.add(R.id.fft_axial, fftAxialFragment,"left");
        fragmentTransaction.add(R.id.twf_axial, twfAxialFragment1,"right");
        fragmentTransaction.add(R.id.fft_horizontal, fftHorizontalFragment,"left");
        fragmentTransaction.add(R.id.twf_horizontal, twfHorizontalFragment1,"right");
        fragmentTransaction.add(R.id.fft_radial, fftRadialFragment,"left");
        fragmentTransaction.add(R.id.twf_radial, twfRadialFragment1,"right");

        fragmentTransaction.add(R.id.fft_grms_axial, fftGrmsAxialFragment, "left");
        fragmentTransaction.add(R.id.twf_grms_axial, twfAxialFragment2, "right");
        fragmentTransaction.add(R.id.fft_grms_horizontal, fftGrmsHorizontalFragment, "left");
        fragmentTransaction.add(R.id.twf_grms_horizontal, twfHorizontalFragment2, "right");
        fragmentTransaction.add(R.id.fft_grms_radial, fftGrmsRadialFragment, "left");
        fragmentTransaction.add(R.id.twf_grms_radial, twfRadialFragment2, "right");

        // commit schedules the transaction to run later on the main thread, so chart
        // initialization and the chartReady callbacks arrive after onCreate returns.
        fragmentTransaction.commit();
        // Read by imageDone to decide whether the FFT/TWF pages are shown.
        hasfft =!(irecord == null);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        LinearLayout first=(LinearLayout)findViewById(R.id.rootpdfreport);
        LinearLayout second=(LinearLayout)findViewById(R.id.secondpdfreport);
        LinearLayout third=(LinearLayout)findViewById(R.id.thirdpdfreport);
        LinearLayout forth=(LinearLayout)findViewById(R.id.fourthpdfreport);
        LinearLayout fifth=(LinearLayout)findViewById(R.id.fifthpdfreport);

        // Every page gets a height-to-width ratio of 1.414, close to that of ISO A-series paper.
        // Example: a width of 1080 px gives (int)(1080 * 1.414) = (int)1527.12 = 1527 px tall.
        width = metrics.widthPixels;
        height = (int) ((float) width * 1.414);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);


        first.setLayoutParams(layoutParams);
        second.setLayoutParams(layoutParams);
        third.setLayoutParams(layoutParams);
        forth.setLayoutParams(layoutParams);
        fifth.setLayoutParams(layoutParams);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Any exception from super.onDestroy is logged under the tag "Exception" and not rethrown. An
     * exception with no message logs an empty string.
     */
    @Override
    protected void onDestroy(){
        try {
            super.onDestroy();
        } catch (Exception ex) {
            Log.d("Exception", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
        }
    }
    /**
     * Builds the motor power line from the asset's stored power string, which is treated as
     * kilowatts. Null or empty input gives the label with the default unit symbol and a dash. A
     * number is shown in hp under English units or in kW otherwise, passed through
     * transformToTwoDigits. Anything that does not parse gives an empty string. Example: "7.5"
     * under metric units gives the label, " (kw): ", then transformToTwoDigits("7.5").
     */
    private String createMotorPowerText (String power) {
        UnitsManager unitsManager = new UnitsManager();
        String motorPowerSymbol = unitsManager.defaultMotorPowerSymbol();

        String powerText;

        if (power == null || power.isEmpty()) {
            powerText = getString(R.string.motor_hp_1) + " (" + motorPowerSymbol + "): " + "-";
        } else {

            Double powerValueAsNumber = null;
            try {
                // Surrounding whitespace is trimmed first, so " 7.5 " parses. Non-numeric text
                // leaves the value null.
                powerValueAsNumber = Double.valueOf(power.trim());
            } catch (NumberFormatException ex) {
                // Invalid number format
            }

            if (powerValueAsNumber != null) {
                if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                    // Imperial from KW
                    Double wattValueInHp = unitsManager.convertWattToHorsePower(Double.valueOf(powerValueAsNumber * 1000));
                    String powerValueInHpAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(wattValueInHp));

                    // The numeric branches write a fixed unit in parentheses rather than using
                    // motorPowerSymbol, which only appears in the empty-value line.
                    powerText = getString(R.string.motor_hp_1) + " (hp): " + powerValueInHpAsString;
                } else {
                    // Metric from KW which is the storage unit
                    String powerValueAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(powerValueAsNumber));

                    powerText = getString(R.string.motor_hp_1) + " (kw): " + powerValueAsString;
                }
            } else {
                powerText = "";
            }
        }

        return powerText;
    }

    /**
     * Returns the first reason that applies, in this order: flux sensor disabled, flux sensor
     * saturated, then insufficient signal from the system structure. It returns null when none
     * applies, and the caller prints a dash in that case. packet must be an
     * iAlert3AdvertisingPacket, or the casts throw ClassCastException.
     */
    private String getUnavailableTitleForRunSpeed() {
        iAlert3SystemStructure systemStructure = ((ITTiAlert3Sensor) peripheral).getSystemStructure();

        if (((iAlert3AdvertisingPacket) packet).isFrmsUnavailableDueToFluxSensorDisabled()) {
            return getString(R.string.dashboard_ialert3_screen12_flux_disabled);
        } else if (((iAlert3AdvertisingPacket) packet).isFrmsUnavailableDueToFluxSensorSaturated()) {
            return getString(R.string.dashboard_ialert3_screen12_flux_saturated);
        } else if (systemStructure != null && systemStructure.isRunSpeedUnavailableDueToSensorInSufficientSignal()) {
            return getString(R.string.dashboard_ialert3_screen12_insufficient_signal);
        }

        return null;
    }

    /**
     * Collects charts as they finish initializing. The list is created lazily and shrinks again in
     * imageDone.
     */
    private void chartReady(Fragment frag){
        // Charts report one at a time, so the list is created on the first report.
        if (mCharts==null) {
            mCharts=new ArrayList<>();
        }
        mCharts.add(frag);
        // 24 is the number of fragments added in onCreate: twelve summary charts plus twelve
        // FFT/TWF charts. The trigger fires only when an add brings the size to exactly 24. The
        // capture is then deferred by 1000 ms on the current thread's looper through the
        // no-argument Handler.
        if (mCharts.size()==24){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The title heights are set before the bitmaps are requested, and both steps
                    // run after every chart has reported ready.
                    configureBatteryViewTitleHeight();
                    requestScreenshots();
                }
            }, 1000);
        }
    }

    /**
     * Copies the title height of the gauge held in gaugeCounter, which is the fifth gauge, to all
     * five battery views. It is called only from the delayed task in chartReady.
     */
    private void configureBatteryViewTitleHeight() {
        batteryView1.setTitleHeight(gaugeCounter.getTitleHeight());
        batteryView2.setTitleHeight(gaugeCounter.getTitleHeight());
        batteryView3.setTitleHeight(gaugeCounter.getTitleHeight());
        batteryView4.setTitleHeight(gaugeCounter.getTitleHeight());
        batteryView5.setTitleHeight(gaugeCounter.getTitleHeight());
    }

    /**
     * Asks every chart fragment for its bitmap. Each answers through imageDone.
     */
    public void requestScreenshots() { //after all charts are ready
        // The request order does not affect where images land, because imageDone places each
        // bitmap by the position its fragment carries.
        rp11.makerequest();
        rp12.makerequest();
        rp13.makerequest();
        rp14.makerequest();
        rp21.makerequest();
        rp22.makerequest();
        rp23.makerequest();
        rp24.makerequest();
        rp31.makerequest();
        rp32.makerequest();
        rp33.makerequest();
        rp34.makerequest();

        fftAxialFragment.makerequest();
        twfAxialFragment1.makerequest();
        fftHorizontalFragment.makerequest();
        twfHorizontalFragment1.makerequest();
        fftRadialFragment.makerequest();
        twfRadialFragment1.makerequest();
        fftGrmsAxialFragment.makerequest();
        twfAxialFragment2.makerequest();
        fftGrmsHorizontalFragment.makerequest();
        twfHorizontalFragment2.makerequest();
        fftGrmsRadialFragment.makerequest();
        twfRadialFragment2.makerequest();
        
    }
    /**
     * Places one returned bitmap: the frame at that position is hidden and the image is set. For
     * FFT/TWF positions above 12 when no record exists, the no-FFT message is shown and both FFT
     * grids are hidden instead of revealing the image; each such callback repeats this.
     * fragbyposition must be a key in both maps, since SparseArray.get returns null for any other
     * key.
     */
    @Override
    public void imageDone(Fragment f, Bitmap bitmap, int fragbyposition) {
        ImageView imageView = imagemap.get(fragbyposition);
        FrameLayout frame = framemap.get(fragbyposition);
        frame.setVisibility(View.GONE);
        imageView.setImageBitmap(bitmap);

        // Positions 1 to 12 always take the else branch, so the summary images are shown whether
        // or not FFT data exists.
        if(fragbyposition>12&&!hasfft){

            hasffttext.setVisibility(View.VISIBLE);
            hasffttext.setText(getString(R.string.no_ffts));
            grid4.setVisibility(View.GONE);
            grid5.setVisibility(View.GONE);

        }
        else{
            imageView.setVisibility(View.VISIBLE);
            frame.setVisibility(View.GONE);
        }
        // Removes the fragment from the ready list; once every chart has answered, the list is
        // empty again.
        mCharts.remove(f);
        counter++;
    }

    /**
     * Sets up a runtime gauge. The visible value is run hours, the gauge value is alarm hours, and
     * the maximum is the larger of the two. Run seconds are rounded to the nearest hour, while
     * alarm seconds are truncated. Without a system structure, the run hours come from the packet
     * and the alarm hours are 0.
     */
    private void configureCounter(DashboardGauge dashboardGauge) {
        dashboardGauge.setCountersGauge(true);
        dashboardGauge.setmValueTextSize(R.dimen.report_value_size);
        dashboardGauge.setmValueTitle(getResources().getString(R.string.gauge_title_runtime));
        dashboardGauge.setmMinValueHidden(true);
        dashboardGauge.setmMaxValueHidden(true);
        dashboardGauge.setmGaugeBackgroundColor(R.color.gauge_green_color);
        dashboardGauge.getValueFormatter().setMaximumFractionDigits(0);

        String runtimeDesc = getResources().getString(R.string.gauge_runtime_desc);
        dashboardGauge.setmValueDescription(runtimeDesc);
        dashboardGauge.setmLineWidth(R.dimen.report_gauge_width);
        dashboardGauge.setmTitleBottomMargin(R.dimen.report_gauge_title_bottom_margin);
        dashboardGauge.setmValueDescriptionTextSize(R.dimen.report_gauge_title_size);

        long runTimeInHours;
        long alarmTimeInHours;
        iAlert3SystemStructure systemStructure = ((ITTiAlert3Sensor)peripheral).getSystemStructure();
        runTimeInHours = 0;
        alarmTimeInHours = 0;
        if (systemStructure != null) {
            // Rounding versus truncation: 5400 s is 1.5 h, which gives 2 run hours but only 1
            // alarm hour below.
            runTimeInHours = (int) Math.round(systemStructure.getRunTimeInSeconds().doubleValue() / 3600.0);
            alarmTimeInHours = (int) (systemStructure.getAlarmTimeInSeconds() / 3600.0);
        } else {
            runTimeInHours = ((iAlert3AdvertisingPacket)packet).getHoursRunning();
            alarmTimeInHours = 0;
        }

        Integer value = Long.valueOf(runTimeInHours).intValue();
        Integer alarmValue = Long.valueOf(alarmTimeInHours).intValue();

        dashboardGauge.setmVisibleValue(value.doubleValue());
        // The maximum starts at the run hours and is raised only if the alarm hours exceed them.
        // Example: 10 run hours and 12 alarm hours give a maximum of 12.
        dashboardGauge.setmMaxValue(value.doubleValue());

        // Use the alarm time as the maximum when it exceeds the run time
        if (alarmValue > value) {
            dashboardGauge.setmMaxValue(alarmValue.doubleValue());
        }

        dashboardGauge.setmValue(alarmValue.doubleValue());

        // With zero run hours, the track and the arc both use the empty-counter color. Otherwise
        // the track is green and the arc red.
        if (value != 0) {
            dashboardGauge.setmGaugeBackgroundColor(R.color.gauge_green_color);
            dashboardGauge.setmGaugeColor(R.color.gauge_red);
        } else {
            dashboardGauge.setmGaugeBackgroundColor(R.color.counter_empty_gauge);
            dashboardGauge.setmGaugeColor(R.color.counter_empty_gauge);
        }
    }

    /**
     * All five battery views get the same setting: the sensor's brick count when its battery
     * calculation is available, or else a fixed 4 bricks with the calculation marked unavailable.
     */
    private void configureBatteryViews() {
        if (((ITTiAlert3Sensor)peripheral).isBatteryCalculationIsAvailable()) {
            batteryView1.setBatteryCalculationIsAvailable(true);
            batteryView1.setNumberofbricks(((ITTiAlert3Sensor)peripheral).getBatteryBricks());

            batteryView2.setBatteryCalculationIsAvailable(true);
            batteryView2.setNumberofbricks(((ITTiAlert3Sensor)peripheral).getBatteryBricks());

            batteryView3.setBatteryCalculationIsAvailable(true);
            batteryView3.setNumberofbricks(((ITTiAlert3Sensor)peripheral).getBatteryBricks());

            batteryView4.setBatteryCalculationIsAvailable(true);
            batteryView4.setNumberofbricks(((ITTiAlert3Sensor)peripheral).getBatteryBricks());

            batteryView5.setBatteryCalculationIsAvailable(true);
            batteryView5.setNumberofbricks(((ITTiAlert3Sensor)peripheral).getBatteryBricks());
        } else {
            batteryView1.setBatteryCalculationIsAvailable(false);
            batteryView1.setNumberofbricks(4);

            batteryView2.setBatteryCalculationIsAvailable(false);
            batteryView2.setNumberofbricks(4);

            batteryView3.setBatteryCalculationIsAvailable(false);
            batteryView3.setNumberofbricks(4);

            batteryView4.setBatteryCalculationIsAvailable(false);
            batteryView4.setNumberofbricks(4);

            batteryView5.setBatteryCalculationIsAvailable(false);
            batteryView5.setNumberofbricks(4);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(tabletSize) {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            LinearLayout first = (LinearLayout) findViewById(R.id.rootpdfreport);
            LinearLayout second = (LinearLayout) findViewById(R.id.secondpdfreport);
            LinearLayout third = (LinearLayout) findViewById(R.id.thirdpdfreport);
            LinearLayout forth = (LinearLayout) findViewById(R.id.fourthpdfreport);
            LinearLayout fifth = (LinearLayout) findViewById(R.id.fifthpdfreport);

            width = metrics.widthPixels;
            height = (int) ((float) width * 1.414);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width,height);


            first.setLayoutParams(layoutParams);
            second.setLayoutParams(layoutParams);
            third.setLayoutParams(layoutParams);
            forth.setLayoutParams(layoutParams);
            fifth.setLayoutParams(layoutParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.report_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            case R.id.action_export: {
                sendReport(null);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Defers the export by 10 ms on the current thread's looper, so changeAction runs after the
     * current click or menu callback returns. The view argument is not read.
     */
    public void sendReport(View v) {

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeAction();
            }
        }, 10);

    }

    /**
     * Produces and shares the PDF on the calling thread. The steps run in order: the gauges are
     * swapped for snapshots so the pages draw those images, then the pages are drawn, then the
     * file is written, and finally the share intent is built from that file.
     */
    private void changeAction() {
        String desiredstring=getFilesDir().getAbsolutePath();
        // The pdfdemo directory is created when it is missing, and the result of mkdir is not
        // checked. The report file below is created directly in the files directory.
        File dir = new File(desiredstring, "pdfdemo");//Creating an internal dir;
        if (!dir.exists()) dir.mkdir();


        swapCounterGauge(findViewById(R.id.report_counters_gauge_1), (ImageView) findViewById(R.id.counters_imageview_1));
        swapCounterGauge(findViewById(R.id.report_counters_gauge_2), (ImageView) findViewById(R.id.counters_imageview_2));
        swapCounterGauge(findViewById(R.id.report_counters_gauge_3), (ImageView) findViewById(R.id.counters_imageview_3));
        swapCounterGauge(findViewById(R.id.report_counters_gauge_4), (ImageView) findViewById(R.id.counters_imageview_4));
        swapCounterGauge(findViewById(R.id.report_counters_gauge_5), (ImageView) findViewById(R.id.counters_imageview_5));

        // The five page layouts are drawn in order onto one page size built from width and height.
        // Each page's content comes from whatever is visible at this moment: the chart images from
        // imageDone and the gauge snapshots swapped in just above.
        PdfDocument document = new PdfDocument();
        // All five pages share this PageInfo, which carries page number 5. Its size equals the
        // page layouts' size in pixels.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 5).create();


        PdfDocument.Page page = document.startPage(pageInfo);
        // View.draw renders the page layout as it looks at this moment onto the PDF page's canvas.
        findViewById(R.id.rootpdfreport).draw(page.getCanvas());
        document.finishPage(page);

        PdfDocument.Page page2 = document.startPage(pageInfo);
        findViewById(R.id.secondpdfreport).draw(page2.getCanvas());
        document.finishPage(page2);

        PdfDocument.Page page3 = document.startPage(pageInfo);
        findViewById(R.id.thirdpdfreport).draw(page3.getCanvas());
        document.finishPage(page3);

        PdfDocument.Page page4 = document.startPage(pageInfo);
        findViewById(R.id.fourthpdfreport).draw(page4.getCanvas());
        document.finishPage(page4);

        PdfDocument.Page page5 = document.startPage(pageInfo);
        findViewById(R.id.fifthpdfreport).draw(page5.getCanvas());
        document.finishPage(page5);

        String reportTitle = generateReportTitle();
        // A report with the same title reuses the path. createNewFile leaves an existing file in
        // place, and opening the FileOutputStream truncates it before the new content is written.
        File reportFile = new File(desiredstring,reportTitle + ".pdf");
        try {
            reportFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            FileOutputStream fos = null;

            fos = new FileOutputStream(reportFile);
            // writeTo streams all finished pages, and the document is closed before the stream.
            document.writeTo(fos);
            document.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Share the generated PDF through the file provider
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), "com.melvenia.sampledev.iAlert.provider", reportFile));
        intent.setType("application/pdf");
        try {
            // When no activity can handle the chooser, a short toast is shown instead of crashing.
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getResources().getString(R.string.no_viewer), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * File name pattern: status-eqType-tag-partNumber-date-summary. Each optional part and its
     * dash are left out when null, and the part number also when empty. Commas in the status
     * become underscores, and a null or empty status becomes the normal-operation string. Example:
     * status "A,B", eqType "Pump", no tag and an empty part number give "A_B-Pump-" followed by
     * the date, "-" and the summary string.
     */
    private String generateReportTitle() {
        DBHelper.getInstance();
        StringBuilder reportTitle = new StringBuilder("");

        String statusText = peripheral.getStatusWord();
        if (statusText != null && statusText.length() > 0) {
            statusText = statusText.replace(",", "_");
            reportTitle.append(statusText);
        } else {
            String normalOperationText = getResources().getString(R.string.normal_operation);
            reportTitle.append(normalOperationText);
        }

        reportTitle.append("-");

        // Append eq type
        if (eqType != null) {
            reportTitle.append(eqType);
            reportTitle.append("-");
        }

        // Append tag
        if (tag != null) {
            reportTitle.append(tag);
            reportTitle.append("-");
        }

        // Append manufacturer part number (mp1)
        String mp1 = peripheral.getManufacturerNumber();
        if (mp1 != null && !mp1.isEmpty()) {
            reportTitle.append(mp1);
            reportTitle.append("-");
        }

        // Append Date
        SimpleDateFormat dateFormatter = new SimpleDateFormat(getString(R.string.report_date_format));
        Date currentDate = new Date();
        String currentDateString = dateFormatter.format(currentDate);
        reportTitle.append(currentDateString);

        // Append summary
        reportTitle.append("-");
        reportTitle.append(getString(R.string.summary));

        return reportTitle.toString();
    }

    /**
     * Snapshots the gauge and shows the copy in the paired ImageView. Setting the gauge to
     * INVISIBLE rather than GONE keeps its space, so the page layout does not shift before
     * drawing.
     */
    private void swapCounterGauge(View gauge, ImageView imageView) {
        Bitmap screenShot = loadBitmapFromView(gauge);
        imageView.setImageDrawable(new BitmapDrawable(getApplicationContext().getResources(), screenShot));
        imageView.setVisibility(View.VISIBLE);
        gauge.setVisibility(View.INVISIBLE);
    }

    /**
     * Copies the drawing cache into a new Bitmap before the cache is disabled, so the returned
     * bitmap stays valid after the cache is released. The view must have been laid out for the
     * cache to hold its content.
     */
    public static Bitmap loadBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return b;
    }
}
