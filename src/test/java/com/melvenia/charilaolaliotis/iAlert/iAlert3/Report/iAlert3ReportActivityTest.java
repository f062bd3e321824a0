package com.melvenia.charilaolaliotis.iAlert.iAlert3.Report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.pdfactivities.ShadowPdfDocument;
import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The report of an iAlert3 sensor whose advertising the app stored, started as ReportSelectionFragment starts it:
 * the header shows the sensor and the export writes the report's five pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowPdfDocument.class)
public class iAlert3ReportActivityTest {

    private static final String DEVICE = "C4:BE:84:AB:CD:EF";

    @Test
    public void reportOfAStoredIAlert3SensorExportsFivePages() throws Exception {
        Hub.freshProcess();
        long now = System.currentTimeMillis();
        byte[] advertising = new byte[20];
        advertising[0] = 0x10;
        advertising[17] = 8;
        LEPacket packet = LEPacket.generatePacketFromDatabase(DEVICE, DEVICE, advertising, new byte[27]);
        DBHelper.getInstance().updateAdvertisingPacket(DEVICE, now, packet);
        ScanScreenHelper.initializeLists();
        ScanScreenHelper.setActivePeripheral(ScanScreenHelper.getPeripheral(DEVICE));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), iAlert3ReportActivity.class)
                .putExtra("device", DEVICE).putExtra("sel", 2);
        iAlert3ReportActivity activity = Robolectric.buildActivity(iAlert3ReportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String header = ((TextView) activity.findViewById(R.id.leftreportext_5)).getText().toString();
        assertTrue(header, header.contains(activity.getString(R.string.alert_id) + " " + DEVICE));

        activity.findViewById(R.id.reportbutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File[] pdfs = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf, pdf.contains("/Count 5"));
    }
}
