/*
 * Builds a two-page report for the peripheral returned by ScanScreenHelper.getActivePeripheral and
 * exports it as a shared PDF. onCreate fills the header text, runtime gauges and battery views,
 * then adds ten chart fragments whose index, 1 to 10, is also their key in imagemap and framemap.
 * Each fragment reports readiness through chartReady, and once all ten have done so, every
 * fragment is asked for a bitmap one second later. imageDone then swaps each live chart frame for
 * a static ImageView. Export, from the button or the menu, draws both page layouts into a
 * PdfDocument, writes it to the app files directory and offers it through a send chooser.
 */
package com.melvenia.pdfactivities;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.fragment.app.FragmentTransaction;

import com.norreria.iAlert.R;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment2;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.android.myapplication.shichartfragment.MyReportFragment;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.ReportBatteryView;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardGauge;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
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

/**
 * Implements MyFragment.imageManip so that the chart fragments can hand their rendered bitmaps
 * back through imageDone, each with the index it was created with.
 */
public class ReportActivity extends AppCompatActivity implements MyFragment.imageManip {

    private Typeface font;
    private TextView titleTextView;
    private Button reportButton;
    private View myview;
    private View footerview;
    private TextView fftdate;
    private TextView fftdate2;
    private TextView fftdate3;
    private MyReportFragment rp1;
    private MyReportFragment rp2;
    private MyReportFragment rp3;
    private MyReportFragment rp4;
    private FFTFragment1 fftHorizontalFragment;
    private FFTFragment2 twfHorizontalFragment;
    private FFTFragment2 twfAxialFragment;
    private FFTFragment1 fftRadialFragment;
    private FFTFragment2 twfRadialFragment;
    private String device;
    private LEPacket packet;
    private TextView leftreportext;
    private TextView rightreportext;
    /**
     * Page size in pixels. It is the screen width, with the height derived from it, and is used
     * both for the two page layouts and for each PDF page.
     */
    private int width;
    private int height;
    private String tag;
    private GridLayout grid2;
    private DashboardGauge gaugeCounter;
    private TextView hasffttext;
    /**
     * Read from a boolean resource. Only when it is true does onConfigurationChanged recompute the
     * page size; otherwise the size from onCreate is kept.
     */
    private boolean tabletSize;
    private FFTFragment1 fftAxialFragment;
    /**
     * Starts at 1 and is incremented once per imageDone call. It is only read by the log line in
     * changeAction.
     */
    private int counter = 1;
    /**
     * True only when the FFT list loaded in onCreate was non-empty. imageDone uses it to choose
     * between showing the FFT and TWF images (indices 5 to 10) and showing the no-FFT message.
     */
    private boolean hasfft;
    private TextView footerTexta;
    private TextView footerTextb;
    private ITTPeripheral peripheral;
    private ReportBatteryView batteryView1;
    private ReportBatteryView batteryView2;
    private String eqType;
    /**
     * Maps a chart index to the ImageView that receives that chart's bitmap. Keys 1 to 4 are the
     * report charts and 5 to 10 the FFT and TWF charts, matching framemap and the indices passed
     * to newInstance.
     */
    private SparseArray<ImageView> imagemap = new SparseArray<ImageView>() {
    };
    /**
     * Maps the same indices to the FrameLayout that hosts each live fragment; imageDone hides the
     * frame once its bitmap arrives.
     */
    private SparseArray<FrameLayout> framemap = new SparseArray<FrameLayout>() {
    };
    /**
     * Created lazily in chartReady, it collects every fragment that has signalled readiness.
     * Reaching exactly ten entries starts the screenshot step, and imageDone removes each fragment
     * again.
     */
    private ArrayList<Fragment> mCharts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored instance cannot rebuild the report, so go back to the main screen
        if (savedInstanceState != null) {
            // super.onCreate must still run before finish. Passing null means none of the saved
            // state, such as previously attached fragments, is restored.
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
            return;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_report);
        // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, so the screen stays on while this
        // activity is shown.
        getWindow().addFlags(128);
        getSupportActionBar().setElevation(0.0F);
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
        TextView actionBarTitle = actionBarView.findViewById(R.id.actionbar_textview);
        actionBarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
        actionBarTitle.setText(getResources().getString(R.string.report_generator));
        // -2, -1 and 17 are WRAP_CONTENT width, MATCH_PARENT height and Gravity.CENTER, so the
        // custom title is centred in the action bar.
        ActionBar.LayoutParams actionBarParams = new ActionBar.LayoutParams(-2, -1, 17);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(actionBarView, actionBarParams);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        MyReportFragment.reset();
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        reportButton = findViewById(R.id.reportbutton);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportActivity.this.sendReport(view);
            }
        });
        ImageView reportImage1 = findViewById(R.id.reportimage1);
        ImageView reportImage2 = findViewById(R.id.reportimage2);
        ImageView reportImage3 = findViewById(R.id.reportimage3);
        ImageView reportImage4 = findViewById(R.id.reportimage4);
        ImageView fftAxialImage = findViewById(R.id.fft_axial_image);
        ImageView twfAxialImage = findViewById(R.id.twf_axial_image);
        ImageView fftHorizontalImage = findViewById(R.id.fft_horizontal_image);
        ImageView twfHorizontalImage = findViewById(R.id.twf_horizontal_image);
        ImageView fftRadialImage = findViewById(R.id.fft_radial_image);
        ImageView twfRadialImage = findViewById(R.id.twf_radial_image);
        // These keys must equal the index arguments given to MyReportFragment, FFTFragment1 and
        // FFTFragment2 below, because imageDone finds its views only by that index.
        imagemap.put(1, reportImage1);
        imagemap.put(2, reportImage2);
        imagemap.put(3, reportImage3);
        imagemap.put(4, reportImage4);
        imagemap.put(5, fftAxialImage);
        imagemap.put(6, twfAxialImage);
        imagemap.put(7, fftHorizontalImage);
        imagemap.put(8, twfHorizontalImage);
        imagemap.put(9, fftRadialImage);
        imagemap.put(10, twfRadialImage);
        grid2 = findViewById(R.id.grid2);
        fftdate = findViewById(R.id.date);
        fftdate2 = findViewById(R.id.date2);
        fftdate3 = findViewById(R.id.date3);
        footerTexta = findViewById(R.id.generated_1);
        footerTextb = findViewById(R.id.generated_2);
        hasffttext = findViewById(R.id.hasfft);
        font = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
        // The field is assigned twice so that both page titles get the font; after these lines it
        // refers to the second page's title.
        titleTextView = findViewById(R.id.report_title);
        titleTextView.setTypeface(font);
        titleTextView = findViewById(R.id.report_title_2);
        titleTextView.setTypeface(font);
        footerTexta.setTypeface(font);
        footerTextb.setTypeface(font);
        String generatedBy;
        // The footer shows first and last name when a first name is stored; otherwise it falls
        // back to the stored email. The " " defaults mean that a missing last name leaves trailing
        // spaces after the first name.
        if (!KeyStoreController.getKeyStore().getString(GlobalDefaults.firstname, "").isEmpty()) {
            generatedBy = getString(R.string.generated_by) + "\n"
                    + KeyStoreController.getKeyStore().getString(GlobalDefaults.firstname, " ") + " "
                    + KeyStoreController.getKeyStore().getString(GlobalDefaults.lastname, " ");
        } else {
            generatedBy = getString(R.string.generated_by) + "\n"
                    + KeyStoreController.getKeyStore().getString("email", " ");
        }
        // Both pages carry the same footer text.
        footerTexta.setText(generatedBy);
        footerTextb.setText(generatedBy);
        TextView pageNo1 = findViewById(R.id.page_no_1);
        TextView pageNo2 = findViewById(R.id.page_no_2);
        pageNo1.setTypeface(font);
        pageNo2.setTypeface(font);
        TextView textView1 = findViewById(R.id.textView);
        TextView textView2 = findViewById(R.id.textView2);
        TextView textView4 = findViewById(R.id.textView4);
        TextView textView5 = findViewById(R.id.textView5);
        TextView textView7 = findViewById(R.id.textView7);
        TextView textView9 = findViewById(R.id.textView9);
        TextView textView6 = findViewById(R.id.textView6);
        TextView textView8 = findViewById(R.id.textView8);
        TextView textView10 = findViewById(R.id.textView10);
        TextView textView3 = findViewById(R.id.textView3);
        textView1.setTypeface(font);
        textView2.setTypeface(font);
        textView4.setTypeface(font);
        textView5.setTypeface(font);
        textView7.setTypeface(font);
        textView9.setTypeface(font);
        textView6.setTypeface(font);
        textView8.setTypeface(font);
        textView10.setTypeface(font);
        textView3.setTypeface(font);
        FrameLayout report1Frame = findViewById(R.id.report1);
        FrameLayout report2Frame = findViewById(R.id.report2);
        FrameLayout report3Frame = findViewById(R.id.report3);
        FrameLayout report4Frame = findViewById(R.id.report4);
        FrameLayout fftAxialFrame = findViewById(R.id.fft_axial);
        FrameLayout twfAxialFrame = findViewById(R.id.twf_axial);
        FrameLayout fftRadialFrame = findViewById(R.id.fft_radial);
        FrameLayout twfRadialFrame = findViewById(R.id.twf_radial);
        FrameLayout fftHorizontalFrame = findViewById(R.id.fft_horizontal);
        FrameLayout twfHorizontalFrame = findViewById(R.id.twf_horizontal);
        framemap.put(1, report1Frame);
        framemap.put(2, report2Frame);
        framemap.put(3, report3Frame);
        framemap.put(4, report4Frame);
        framemap.put(5, fftAxialFrame);
        framemap.put(6, twfAxialFrame);
        framemap.put(7, fftHorizontalFrame);
        framemap.put(8, twfHorizontalFrame);
        framemap.put(9, fftRadialFrame);
        framemap.put(10, twfRadialFrame);
        // The device id comes from the intent extra "device". It keys the DB lookups and all ten
        // fragments, and when it is null the alert line is left out of the header.
        device = getIntent().getStringExtra("device");
        // An active peripheral is required here, because getPacket and getTag are called on the
        // result without a null check.
        peripheral = ScanScreenHelper.getActivePeripheral();
        packet = peripheral.getPacket();
        tag = peripheral.getTag();
        // gaugeCounter is reassigned, so after this line the field holds the second page's gauge,
        // which configureBatteryViewTitleHeight later reads.
        gaugeCounter = findViewById(R.id.report_counters_gauge);
        configureCounter(gaugeCounter);
        gaugeCounter = findViewById(R.id.report_counters_gauge_2);
        configureCounter(gaugeCounter);
        batteryView1 = findViewById(R.id.report_battery_view);
        // Layer type 1 is View.LAYER_TYPE_SOFTWARE, so the battery view is rendered in software
        // rather than with hardware acceleration.
        batteryView1.setLayerType(1, null);
        batteryView2 = findViewById(R.id.report_battery_view_2);
        batteryView2.setLayerType(1, null);
        configureBatteryViews();
        SensorOpenSpace sensorOpenSpace = peripheral.getSensorOpenSpace();
        // The axis labels come from the peripheral's SensorOpenSpace. textView1, textView2 and
        // textView4 get "<label> <vrms>" for x, y and z, while textView5, textView7 and textView9
        // get "<label> <fft>" in the same x, y, z order.
        String xLabel = sensorOpenSpace.getXLabel();
        String yLabel = sensorOpenSpace.getYLabel();
        String zLabel = sensorOpenSpace.getZLabel();
        String vrmsSuffix = " " + getString(R.string.vrms_small);
        String fftText = getString(R.string.fft);
        textView1.setText(xLabel + vrmsSuffix);
        textView2.setText(yLabel + vrmsSuffix);
        textView4.setText(zLabel + vrmsSuffix);
        textView9.setText(zLabel + " " + fftText);
        textView5.setText(xLabel + " " + fftText);
        textView7.setText(yLabel + " " + fftText);
        // The current time, in milliseconds, is formatted as the report date.
        String currentDate = CalendarUtils.ConvertMilliSecondsToFormattedDate(String.valueOf(System.currentTimeMillis()));
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = peripheral.getAsset();
        // The asset is optional. Without it, name, speed and horsepower stay null, which gives "-"
        // placeholders in the header.
        String assetName = null;
        if (asset != null) {
            assetName = asset.name;
        }

        eqType = peripheral.getEquipmentTypeName();
        String speed = null;
        if (asset != null) {
            speed = asset.speed;
        }

        String horsepower = null;
        if (asset != null) {
            horsepower = asset.horsepower;
        }

        // The asset line is always present, the tag and alert lines only when their values are
        // non-null, and the date always comes last, with a blank line between entries. For
        // example, no asset, tag T1 and a null device give "<asset_id> -\n\n<tag_id>
        // T1\n\n<date_id> <date>".
        String leftText;
        if (assetName != null) {
            leftText = getString(R.string.asset_id) + " " + assetName + "\n\n";
        } else {
            leftText = getString(R.string.asset_id) + " -\n\n";
        }

        if (tag != null) {
            leftText = leftText + getString(R.string.tag_id) + " " + tag + "\n\n";
        }

        if (device != null) {
            leftText = leftText + getString(R.string.alert_id) + " " + device + "\n\n";
        }

        leftText = leftText + getString(R.string.date_id) + " " + currentDate;

        // The equipment and rpm lines are always present, with "-" when a value is null or empty.
        // The motor power line comes from createMotorPowerText and may be an empty string.
        String rightText;
        if (eqType != null && !eqType.isEmpty()) {
            rightText = getString(R.string.equipment) + " " + eqType + "\n\n";
        } else {
            rightText = getString(R.string.equipment) + " -\n\n";
        }

        if (speed != null && !speed.isEmpty()) {
            rightText = rightText + getString(R.string.rpm) + " " + speed + "\n\n";
        } else {
            rightText = rightText + getString(R.string.rpm) + " -\n\n";
        }
        rightText = rightText + createMotorPowerText(horsepower);

        leftreportext = findViewById(R.id.leftreportext);
        leftreportext.setTypeface(font);
        leftreportext.setText(leftText);
        rightreportext = findViewById(R.id.rightreportext);
        rightreportext.setTypeface(font);
        rightreportext.setText(rightText);

        // The second page repeats the same header text.
        TextView leftReportText2 = findViewById(R.id.leftreportext_2);
        leftReportText2.setTypeface(font);
        leftReportText2.setText(leftText);
        TextView rightReportText2 = findViewById(R.id.rightreportext_2);
        rightReportText2.setTypeface(font);
        rightReportText2.setText(rightText);
        hasffttext.setTypeface(font);
        // Indices 1 to 4 tie these fragments to their imagemap and framemap entries.
        rp1 = MyReportFragment.newInstance(device, 1);
        rp2 = MyReportFragment.newInstance(device, 2);
        rp3 = MyReportFragment.newInstance(device, 3);
        rp4 = MyReportFragment.newInstance(device, 4);

        // Created with this activity before the static getFftLength call below; the instance
        // itself is not kept.
        new UnitsManager(this);

        DBHelper dbHelper = DBHelper.getInstance();
        ArrayList<FFTRecord> ffts;
        // The FFT length setting chooses between the long and short FFT lists for this device.
        if (UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength) {
            ffts = dbHelper.getAllLongFFTs(device);
        } else {
            ffts = dbHelper.getAllShortFFTs(device);
        }

        FFTRecord record;
        // Only the first record of the list is shown. An empty list leaves record null, which
        // later makes hasfft false.
        if (ffts.size() > 0) {
            record = ffts.get(0);
        } else {
            record = null;
        }

        // For each axis, an FFT fragment at an odd index is paired with a TWF fragment at the next
        // even index: axial 5 and 6, horizontal 7 and 8, radial 9 and 10.
        fftAxialFragment = FFTFragment1.newInstance(device, 5);
        twfAxialFragment = FFTFragment2.newInstance(device, 6);
        fftHorizontalFragment = FFTFragment1.newInstance(device, 7);
        twfHorizontalFragment = FFTFragment2.newInstance(device, 8);
        fftRadialFragment = FFTFragment1.newInstance(device, 9);
        twfRadialFragment = FFTFragment2.newInstance(device, 10);
        // Without a record, the six chart fragments are still created and added, just with no data
        // set on them.
        if (record != null) {
            fftAxialFragment.setmRecord(record);
            fftHorizontalFragment.setmRecord(record);
            fftRadialFragment.setmRecord(record);
            // The TWF record is looked up from the same FFT record, so each axis pair shows the
            // same capture.
            TWFRecord twfRecord = dbHelper.getTWF(device, record);

            twfAxialFragment.setRecord(twfRecord);
            twfHorizontalFragment.setRecord(twfRecord);
            twfRadialFragment.setRecord(twfRecord);
            // The record's timestamp is written into all three date views using this pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy  hh:mm a");
            fftdate.setText(dateFormat.format(record.getTimestampDate()));
            fftdate2.setText(dateFormat.format(record.getTimestampDate()));
            fftdate3.setText(dateFormat.format(record.getTimestampDate()));
        }

        // Each chart handler selects which series of the shared record its chart shows (axial X,
        // horizontal Y, radial Z) and then counts toward the ten fragments chartReady waits for.
        fftAxialFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType type) {
                ReportActivity.this.fftAxialFragment.showSeries(MyFragment.SeriesType.FFT_TYPE_X);
                ReportActivity.this.chartReady(ReportActivity.this.fftAxialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType type) {
            }
        });
        twfAxialFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType type) {
                ReportActivity.this.twfAxialFragment.showSeries(MyFragment.SeriesType.TWF_TYPE_X);
                ReportActivity.this.chartReady(ReportActivity.this.twfAxialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType type) {
            }
        });
        fftHorizontalFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType type) {
                ReportActivity.this.fftHorizontalFragment.showSeries(MyFragment.SeriesType.FFT_TYPE_Y);
                ReportActivity.this.chartReady(ReportActivity.this.fftHorizontalFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType type) {
            }
        });
        twfHorizontalFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType type) {
                ReportActivity.this.twfHorizontalFragment.showSeries(MyFragment.SeriesType.TWF_TYPE_Y);
                ReportActivity.this.chartReady(ReportActivity.this.twfHorizontalFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType type) {
            }
        });
        fftRadialFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType type) {
                ReportActivity.this.fftRadialFragment.showSeries(MyFragment.SeriesType.FFT_TYPE_Z);
                ReportActivity.this.chartReady(ReportActivity.this.fftRadialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType type) {
            }
        });
        twfRadialFragment.setmOnChartInitializedHandler(new MyFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyFragment.SeriesType type) {
                ReportActivity.this.twfRadialFragment.showSeries(MyFragment.SeriesType.TWF_TYPE_Z);
                ReportActivity.this.chartReady(ReportActivity.this.twfRadialFragment);
            }

            @Override
            public void onChartInitialized(MyFragment.PressureSeriesType type) {
            }
        });
        // The report fragments only need to count toward readiness; no series is selected for
        // them.
        rp1.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyReportFragment fragment, MyReportFragment.SeriesType type) {
                ReportActivity.this.chartReady(ReportActivity.this.rp1);
            }
        });
        rp2.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyReportFragment fragment, MyReportFragment.SeriesType type) {
                ReportActivity.this.chartReady(ReportActivity.this.rp2);
            }
        });
        rp3.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyReportFragment fragment, MyReportFragment.SeriesType type) {
                ReportActivity.this.chartReady(ReportActivity.this.rp3);
            }
        });
        rp4.setmOnChartInitializedHandler(new MyReportFragment.onChartInitializedHandler() {
            @Override
            public void onChartInitialized(MyReportFragment fragment, MyReportFragment.SeriesType type) {
                ReportActivity.this.chartReady(ReportActivity.this.rp4);
            }
        });
        // All ten fragments are added into their frames in a single transaction. commit only
        // schedules the transaction, so the readiness callbacks arrive later.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.report1, rp1, "left");
        transaction.add(R.id.report2, rp2, "right");
        transaction.add(R.id.report3, rp3, "right");
        transaction.add(R.id.report4, rp4, "right");
        transaction.add(R.id.fft_axial, fftAxialFragment, "left");
        transaction.add(R.id.twf_axial, twfAxialFragment, "right");
        transaction.add(R.id.fft_horizontal, fftHorizontalFragment, "left");
        transaction.add(R.id.twf_horizontal, twfHorizontalFragment, "right");
        transaction.add(R.id.fft_radial, fftRadialFragment, "left");
        transaction.add(R.id.twf_radial, twfRadialFragment, "right");
        transaction.commit();
        // hasfft mirrors whether an FFT record was found.
        if (record == null) {
            hasfft = false;
        } else {
            hasfft = true;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        // The page width follows the current display width in pixels.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LinearLayout rootReport = findViewById(R.id.rootpdfreport);
        LinearLayout secondReport = findViewById(R.id.secondpdfreport);
        width = metrics.widthPixels;
        // Pages use the A4 aspect ratio
        height = (int) (width * 1.414d);
        // For example, a 1080-pixel-wide display gives a height of (int) 1527.12 = 1527. Both page
        // layouts get this size, and changeAction uses it for the PDF pages.
        LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(width, height);
        rootReport.setLayoutParams(pageParams);
        secondReport.setLayoutParams(pageParams);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Any exception thrown by super.onDestroy is logged with its message, or an empty string
        // when there is none, instead of being rethrown.
        try {
            super.onDestroy();
        } catch (Exception e) {
            Log.d("Exception", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "");
        }
    }

    /**
     * Returns one of three forms. Null or empty input gives "<motor_hp_1> (<default symbol>): -".
     * Unparseable input such as "abc" gives "", so the right header simply ends after the rpm
     * line. A parsed value is shown either as converted horsepower or as kW, formatted by
     * transformToTwoDigits.
     */
    private String createMotorPowerText(String horsepower) {
        // A no-argument UnitsManager is used only to read the default power symbol for the empty
        // case.
        UnitsManager unitsManager = new UnitsManager();
        String powerSymbol = unitsManager.defaultMotorPowerSymbol();
        if (horsepower != null && !horsepower.isEmpty()) {
            Double power = null;
            try {
                // Surrounding whitespace is trimmed before parsing, so " 7.5 " parses as 7.5.
                power = Double.valueOf(horsepower.trim());
            } catch (NumberFormatException e) {
                power = null;
            }

            if (power != null) {
                if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                    // Stored value is in kW
                    String converted = AssetSettings.getInstance().transformToTwoDigits(
                            String.valueOf(unitsManager.convertWattToHorsePower(Double.valueOf(power.doubleValue() * 1000.0D))));
                    // In the English case the label always says "(hp)", and the kW value is
                    // multiplied by 1000 to get watts before conversion.
                    return getString(R.string.motor_hp_1) + " (hp): " + converted;
                } else {
                    String converted = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(power));
                    return getString(R.string.motor_hp_1) + " (kw): " + converted;
                }
            } else {
                return "";
            }
        } else {
            return getString(R.string.motor_hp_1) + " (" + powerSymbol + "): -";
        }
    }

    /**
     * Records a fragment that finished initialising. The delayed screenshot step starts only when
     * the list reaches exactly ten entries, and a repeated call from the same fragment also
     * counts, because ArrayList keeps duplicates.
     */
    private void chartReady(Fragment fragment) {
        if (mCharts == null) {
            mCharts = new ArrayList<>();
        }

        mCharts.add(fragment);
        // All ten charts are ready
        if (mCharts.size() == 10) {
            // The no-argument Handler posts to the current thread's looper. After 1000 ms the
            // battery title height is set first, and then the screenshots are requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReportActivity.this.configureBatteryViewTitleHeight();
                    ReportActivity.this.requestScreenshots();
                }
            }, 1000L);
        }
    }

    /**
     * Both battery views take the title height of gaugeCounter, which at this point is the second
     * page's runtime gauge.
     */
    private void configureBatteryViewTitleHeight() {
        batteryView1.setTitleHeight(gaugeCounter.getTitleHeight());
        batteryView2.setTitleHeight(gaugeCounter.getTitleHeight());
    }

    /**
     * Asks all ten fragments for their images. They come back through imageDone.
     */
    public void requestScreenshots() {
        rp1.makerequest();
        rp2.makerequest();
        rp3.makerequest();
        rp4.makerequest();
        fftAxialFragment.makerequest();
        twfAxialFragment.makerequest();
        fftHorizontalFragment.makerequest();
        twfHorizontalFragment.makerequest();
        fftRadialFragment.makerequest();
        twfRadialFragment.makerequest();
    }

    @Override
    public void imageDone(Fragment fragment, Bitmap bitmap, int index) {
        ImageView imageView = imagemap.get(index);
        FrameLayout frame = framemap.get(index);
        frame.setVisibility(8);
        imageView.setImageBitmap(bitmap);
        if (index > 4 && !hasfft) {
            hasffttext.setVisibility(0);
            hasffttext.setText(getString(R.string.no_ffts));
            grid2.setVisibility(8);
        } else {
            imageView.setVisibility(0);
            frame.setVisibility(8);
        }

        // Once all ten bitmaps have arrived, mCharts is empty again.
        mCharts.remove(fragment);
        ++counter;
    }

    /**
     * Sets up one runtime gauge from the device's stored counters. If there are none, running
     * hours come from the packet (cast to AdvertisingPacket) with zero in alarm. The visible value
     * is the running count, the value is the in-alarm count, and the maximum is whichever is
     * larger. For example, running 120 and in alarm 30 give a maximum of 120, while running 10 and
     * in alarm 20 give 20.
     */
    private void configureCounter(DashboardGauge gauge) {
        // The same flag hides both the minimum and the maximum labels.
        Boolean hidden = true;
        gauge.setCountersGauge(true);
        gauge.setmValueTextSize(R.dimen.report_value_size);
        gauge.setmValueTitle(getResources().getString(R.string.gauge_title_runtime));
        gauge.setmMinValueHidden(hidden);
        gauge.setmMaxValueHidden(hidden);
        gauge.setmGaugeBackgroundColor(R.color.gauge_green_color);
        gauge.getValueFormatter().setMaximumFractionDigits(0);
        gauge.setmValueDescription(getResources().getString(R.string.gauge_runtime_desc));
        gauge.setmLineWidth(R.dimen.report_gauge_width);
        gauge.setmTitleBottomMargin(R.dimen.report_gauge_title_bottom_margin);
        gauge.setmValueDescriptionTextSize(R.dimen.report_gauge_title_size);
        CountersRecord counters = DBHelper.getInstance().getCounters(device);
        if (counters == null) {
            counters = new CountersRecord();
            counters.setRunning(((AdvertisingPacket) packet).getHoursRunning());
            counters.setInAlarm(0);
        }

        gauge.setmVisibleValue(counters.getRunning().doubleValue());
        gauge.setmMaxValue(counters.getRunning().doubleValue());
        // The comparison uses intValue, so fractional differences are ignored. Running 5.7 and in
        // alarm 5.9 both truncate to 5, and the maximum stays at 5.7.
        if (counters.getInAlarm().intValue() > counters.getRunning().intValue()) {
            gauge.setmMaxValue(counters.getInAlarm().doubleValue());
        }

        gauge.setmValue(counters.getInAlarm().doubleValue());
        // A zero running count (after truncation) switches both colours to the empty-gauge colour;
        // otherwise the background is green and the value colour red.
        if (counters.getRunning().intValue() == 0) {
            gauge.setmGaugeBackgroundColor(R.color.counter_empty_gauge);
            gauge.setmGaugeColor(R.color.counter_empty_gauge);
        } else {
            gauge.setmGaugeBackgroundColor(R.color.gauge_green_color);
            gauge.setmGaugeColor(R.color.gauge_red);
        }
    }

    private void configureBatteryViews() {
        // The peripheral is cast to ExampleListItem. When no battery calculation is available,
        // both views are marked unavailable and shown with 4 bricks.
        if (((ExampleListItem) peripheral).isBatteryCalculationIsAvailable()) {
            batteryView1.setBatteryCalculationIsAvailable(true);
            batteryView1.setNumberofbricks(((ExampleListItem) peripheral).getBatteryBricks());
            batteryView2.setBatteryCalculationIsAvailable(true);
            batteryView2.setNumberofbricks(((ExampleListItem) peripheral).getBatteryBricks());
        } else {
            batteryView1.setBatteryCalculationIsAvailable(false);
            batteryView1.setNumberofbricks(4);
            batteryView2.setBatteryCalculationIsAvailable(false);
            batteryView2.setNumberofbricks(4);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only on tablets is the page size recomputed from the new display width, using the same
        // 1.414 ratio as onCreate.
        if (tabletSize) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout rootReport = findViewById(R.id.rootpdfreport);
            LinearLayout secondReport = findViewById(R.id.secondpdfreport);
            width = metrics.widthPixels;
            height = (int) (width * 1.414D);
            LinearLayout.LayoutParams pageParams = new LinearLayout.LayoutParams(width, height);
            rootReport.setLayoutParams(pageParams);
            secondReport.setLayoutParams(pageParams);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the report menu, which includes the export action handled below.
        getMenuInflater().inflate(R.menu.report_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The home arrow closes the report, and the export item takes the same path as the report
        // button, with a null view.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_export) {
            sendReport(null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Defers export by 10 ms on the current thread's looper. The view argument is not used, so
     * null from the menu is accepted.
     */
    public void sendReport(View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReportActivity.this.changeAction();
            }
        }, 10L);
    }

    /**
     * Snapshots the gauges, draws both page layouts into a two-page PdfDocument, writes it to a
     * file and offers it through a send chooser. It draws whatever the layouts show at that
     * moment, whether live frames or swapped-in bitmaps.
     */
    private void changeAction() {
        Log.w("IMAGEDOBE", String.valueOf(counter));
        String filesPath = getFilesDir().getAbsolutePath();
        myview = findViewById(R.id.rootpdfreport);
        footerview = findViewById(R.id.secondpdfreport);
        File pdfDir = new File(filesPath, "pdfdemo");
        // A pdfdemo subdirectory of the files directory is created if it is missing; mkdir's
        // result is not checked.
        if (!pdfDir.exists()) {
            pdfDir.mkdir();
        }

        // Each runtime gauge is copied into its ImageView and hidden before the pages are drawn,
        // so the PDF shows the bitmap in the gauge's place.
        swapCounterGauge((DashboardGauge) findViewById(R.id.report_counters_gauge),
                (ImageView) findViewById(R.id.counters_imageview));
        swapCounterGauge(findViewById(R.id.report_counters_gauge_2),
                (ImageView) findViewById(R.id.counters_imageview_2));
        PdfDocument document = new PdfDocument();
        // Both pages share one PageInfo of width by height. PdfDocument measures pages in
        // PostScript points (1/72 inch), so the pixel sizes are used as point sizes.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(width, height, 2).create();
        // PdfDocument allows only one open page at a time, so the first page must be finished
        // before the second is started.
        PdfDocument.Page firstPage = document.startPage(pageInfo);
        myview.draw(firstPage.getCanvas());
        document.finishPage(firstPage);
        PdfDocument.Page secondPage = document.startPage(pageInfo);
        footerview.draw(secondPage.getCanvas());
        document.finishPage(secondPage);
        String title = generateReportTitle();
        // The PDF is written directly in the files directory, named from generateReportTitle plus
        // ".pdf".
        File pdfFile = new File(filesPath, title + ".pdf");
        try {
            // A failure here is only printed; the FileOutputStream below creates the file when it
            // does not exist.
            pdfFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.w("CREATE PDF", pdfFile.getPath());

        try {
            // The document is written and then closed along with the stream in one try block, so
            // any IOException skips the remaining closes and is only printed.
            FileOutputStream outputStream = new FileOutputStream(pdfFile);
            document.writeTo(outputStream);
            document.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        // The PDF is shared with an ACTION_SEND intent. Flag 1 is
        // Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the content
        // URI.
        intent.setAction("android.intent.action.SEND");
        intent.addFlags(1);
        intent.putExtra("android.intent.extra.STREAM",
                FileProvider.getUriForFile(getApplicationContext(), "com.melvenia.sampleuser.iAlert.provider", pdfFile));
        intent.setType("application/pdf");

        try {
            // When no app can handle the chooser intent, a short toast is shown instead (0 is
            // Toast.LENGTH_SHORT).
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.send_to)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.no_viewer), 0).show();
        }
    }

    /**
     * Joins status word, equipment type, tag, manufacturer number, date and summary with "-",
     * skipping the optional parts that are absent. For example, status "A,B", type "Pump" and no
     * tag or number give "A_B-Pump-<date>-<summary>".
     */
    private String generateReportTitle() {
        DBHelper.getInstance();
        StringBuilder builder = new StringBuilder("");
        String statusWord = peripheral.getStatusWord();
        if (statusWord != null && statusWord.length() > 0) {
            // Commas in the status word become underscores. An empty or null status word falls
            // back to the normal-operation string.
            builder.append(statusWord.replace(",", "_"));
        } else {
            builder.append(getResources().getString(R.string.normal_operation));
        }

        builder.append("-");
        // Only null skips eqType, so an empty type still appends a "-" and yields two dashes in a
        // row.
        if (eqType != null) {
            builder.append(eqType);
            builder.append("-");
        }
        if (tag != null) {
            builder.append(tag);
            builder.append("-");
        }
        String manufacturerNumber = peripheral.getManufacturerNumber();
        if (manufacturerNumber != null && !manufacturerNumber.isEmpty()) {
            builder.append(manufacturerNumber);
            builder.append("-");
        }
        // The date part uses the pattern from the report_date_format string resource, formatted at
        // the time of export.
        return builder.append(new SimpleDateFormat(getString(R.string.report_date_format)).format(new Date()))
                .append("-")
                .append(getString(R.string.summary))
                .toString();
    }

    /**
     * Puts a bitmap of the gauge into the ImageView and shows it. The gauge becomes INVISIBLE (4),
     * which keeps its space in the layout, and the ImageView becomes VISIBLE (0).
     */
    private void swapCounterGauge(View gaugeView, ImageView imageView) {
        imageView.setImageDrawable(new BitmapDrawable(getApplicationContext().getResources(), loadBitmapFromView(gaugeView)));
        imageView.setVisibility(0);
        gaugeView.setVisibility(4);
    }

    /**
     * Builds a bitmap from the view's drawing cache while caching is enabled, then switches
     * caching off again. The view must already have been laid out for the cache to exist.
     */
    public static Bitmap loadBitmapFromView(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return bitmap;
    }
}
