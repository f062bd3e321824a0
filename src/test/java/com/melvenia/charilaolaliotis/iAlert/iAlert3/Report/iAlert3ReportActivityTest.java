/*
 * Stores an iAlert3 sensor, logs in, opens the sensor from the scan list and chooses drawer entry
 * 4. For each of two report periods it clicks the period, builds iAlert3ReportActivity from the
 * intent that Hub.started returns, and lets delayed work run. It then checks that the header names
 * the alert ID and that the exported PDF declares five pages. The FreshCloud rule gives each test
 * a fresh cloud.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.Report;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import android.os.Looper;
import android.widget.TextView;

import com.melvenia.pdfactivities.ReportActivityTest;
import com.norreria.iAlert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The report of an iAlert3 sensor, from the log-in through the drawer's "Report" and each period: the header shows the
 * sensor and the export shares the report's five pages as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class iAlert3ReportActivityTest {

    private static final String NAME = "C4BE84ABCDEF";

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    @Test
    public void reportOfAnIAlert3IsSharedAsAFivePagePdfForEachPeriod() throws Exception {
        // Only the revision, the tag and type 8 are set, and the response part is all zeros, so
        // the report is built from a bare packet.
        byte[] advertising = new byte[20];
        advertising[0] = 19;
        System.arraycopy(Hub.sixBit("FAN 3       "), 0, advertising, 1, 9);
        advertising[17] = 8;
        Hub.store(NAME, "C4:BE:84:AB:CD:EF", advertising, new byte[27], System.currentTimeMillis() - 3_600_000L);
        AfterDrawerActivity hub = Hub.logIn("ann@plant.example", "Secret-1");
        Hub.open(hub, "FAN 3");
        Hub.choose(hub, 4);

        for (int period : new int[]{R.id.reportselection1, R.id.reportselection2}) {
            hub.findViewById(period).performClick();
            // The activity is built from the intent that Hub.started gives for
            // iAlert3ReportActivity after the period click, not from a hand-made intent.
            iAlert3ReportActivity report = Robolectric.buildActivity(iAlert3ReportActivity.class,
                    Hub.started(iAlert3ReportActivity.class)).setup().get();
            // Advances the main looper by two seconds of clock so that posts delayed up to that
            // long run before the header is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            String header = ((TextView) report.findViewById(R.id.leftreportext_5)).getText().toString();
            assertTrue(header, header.contains(report.getString(R.string.alert_id) + " " + NAME));

            String pdf = ReportActivityTest.exported(report);
            // A PDF page tree's root records its page count as "/Count n", so "/Count 5" means
            // five pages.
            assertTrue(pdf, pdf.contains("/Count 5"));
        }
    }
}
