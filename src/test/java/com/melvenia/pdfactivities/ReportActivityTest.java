/*
 * Drives one report run end to end under Robolectric. It stores a sensor, an FFT and a waveform
 * through Hub and DBHelper, logs in, opens the sensor and makes a choice on the hub. Then, for
 * each of two period buttons, it builds the ReportActivity that the click started and checks the
 * header text, the FFT date view and the exported PDF. The records must be stored before log-in
 * and each click must come before the activity is built, because Hub.started reads the intent that
 * the click produced.
 */
package com.melvenia.pdfactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.norreria.iAlert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/**
 * The report of an iAlert2 sensor, from the log-in through the drawer's "Report" and each period: the header shows the
 * sensor, the FFT pages the stored FFT's date, and the export shares both pages as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    /**
     * Name under which the sensor and its FFT and waveform records are stored; the header must
     * show it after the alert id label.
     */
    private static final String NAME = "C4BE84123456";

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    @Test
    public void reportOfAnIAlert2IsSharedAsATwoPagePdfForEachPeriod() throws Exception {
        long now = System.currentTimeMillis();
        // Stored 600000 ms, ten minutes, before now, with a tag of twelve characters padded by
        // spaces; the header check looks for PUMP 7 after the tag label.
        Hub.store(NAME, "C4:BE:84:12:34:56", Hub.iAlert2Packet("PUMP 7      ", 25), new byte[0], now - 600000);
        ArrayList<Float> bins = new ArrayList<>();
        // 2048 equal low bins with a single raised bin at index 240, used for all three axes.
        for (int i = 0; i < 2048; i++) bins.add(i == 240 ? 0.4f : 0.01f);
        // Dated now, so its formatted timestamp is what the date view must show.
        FFTRecord fft = new FFTRecord(bins, bins, bins, 88, 100, new Date(now));
        DBHelper.getInstance().insertShortFFT(fft, NAME);
        ArrayList<Double> wave = new ArrayList<>();
        // 4096 samples of a sine that advances 1/8 radian per sample, about 50 samples per cycle.
        for (int i = 0; i < 4096; i++) wave.add(Math.sin(i / 8.0));
        DBHelper.getInstance().insertTWF(new TWFRecord(wave, wave, wave, 88, 100, new Date(now)), NAME);
        AfterDrawerActivity hub = Hub.logIn("ann@plant.example", "Secret-1");
        Hub.open(hub, "PUMP 7");
        Hub.choose(hub, 4);

        // Each period is clicked on the same hub and a fresh ReportActivity is built, so both
        // periods are checked against the same FFT date and the same two-page export.
        for (int period : new int[]{R.id.reportselection1, R.id.reportselection2}) {
            hub.findViewById(period).performClick();
            ReportActivity report = Robolectric.buildActivity(ReportActivity.class, Hub.started(ReportActivity.class)).setup().get();
            // Runs posted main-thread work for up to two seconds so the header and date views are
            // filled before they are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            String header = ((TextView) report.findViewById(R.id.leftreportext)).getText().toString();
            assertTrue(header, header.contains(report.getString(R.string.tag_id) + " PUMP 7"));
            assertTrue(header, header.contains(report.getString(R.string.alert_id) + " " + NAME));
            // Uses the default locale and time zone, with two spaces between the year and the
            // time, matching the text expected in the date view.
            String fftDate = new SimpleDateFormat("MMM dd,yyyy  hh:mm a").format(fft.getTimestampDate());
            assertEquals(fftDate, ((TextView) report.findViewById(R.id.date)).getText().toString());

            String pdf = exported(report);
            // A count of 2 means two pages were finished in the back end's page tree.
            assertTrue(pdf, pdf.contains("/Count 2"));
            int width = report.getResources().getDisplayMetrics().widthPixels;
            // Page height is the screen width times 1.414, truncated to an int: a width of 480
            // gives 678.
            assertTrue(pdf, pdf.contains("/MediaBox [0 0 " + width + " " + (int) (width * 1.414d) + "]"));
        }
    }

    /** Taps the report's export button; the PDF that the share chooser is handed (application/pdf, a content address). */
    public static String exported(Activity report) throws Exception {
        report.findViewById(R.id.reportbutton).performClick();
        // Idling one second lets the export write the file and start the chooser before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT; its type and stream are
        // checked there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // the provider's "files" path is the files directory
        assertEquals("files", uri.getPathSegments().get(0));
        // Only the last path segment is joined to the files directory, so the export must sit
        // directly in it, not in a subfolder.
        File pdf = new File(report.getFilesDir(), uri.getLastPathSegment());
        // Read as US-ASCII, the charset the phone back end writes, so the text searches on the
        // result work.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
    }
}
