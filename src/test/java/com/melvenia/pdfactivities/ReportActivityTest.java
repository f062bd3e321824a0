package com.melvenia.pdfactivities;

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
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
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
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

/**
 * The report of an iAlert2 sensor, started as ReportSelectionFragment starts it, from the packet and the FFT/TWF the
 * app stored: the header shows the sensor, the FFT pages the stored FFT's date, and the export writes both pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowPdfDocument.class)
public class ReportActivityTest {

    private static final String DEVICE = "C4:BE:84:12:34:56";

    @Test
    public void reportOfAStoredSensorShowsItsDataAndExportsTwoPages() throws Exception {
        Hub.freshProcess();
        long now = System.currentTimeMillis();
        DBHelper db = DBHelper.getInstance();
        byte[] advertising = iAlert2Advertising("PUMP-7");
        db.addAdvPackAsByteArray(DEVICE, now, DEVICE, advertising);
        db.updateAdvertisingPacket(DEVICE, now, LEPacket.generatePacket(DEVICE, DEVICE, advertising));
        ArrayList<Float> bins = new ArrayList<>();
        for (int i = 0; i < 2048; i++) bins.add(i == 240 ? 0.4f : 0.01f);
        FFTRecord fft = new FFTRecord(bins, bins, bins, 88, 100, new Date(now));
        db.insertShortFFT(fft, DEVICE);
        ArrayList<Double> wave = new ArrayList<>();
        for (int i = 0; i < 4096; i++) wave.add(Math.sin(i / 8.0));
        db.insertTWF(new TWFRecord(wave, wave, wave, 88, 100, new Date(now)), DEVICE);
        ScanScreenHelper.initializeLists();
        ScanScreenHelper.setActivePeripheral(ScanScreenHelper.getPeripheral(DEVICE));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("device", DEVICE).putExtra("sel", 1);
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String header = ((TextView) activity.findViewById(R.id.leftreportext)).getText().toString();
        assertTrue(header, header.contains(activity.getString(R.string.tag_id) + " PUMP-7"));
        assertTrue(header, header.contains(activity.getString(R.string.alert_id) + " " + DEVICE));
        String fftDate = new SimpleDateFormat("MMM dd,yyyy  hh:mm a").format(fft.getTimestampDate());
        assertEquals(fftDate, ((TextView) activity.findViewById(R.id.date)).getText().toString());

        activity.findViewById(R.id.reportbutton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File[] pdfs = activity.getFilesDir().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName(), pdfs[0].getName().contains("-PUMP-7"));
        String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf, pdf.contains("/Count 2"));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(pdf, pdf.contains("/MediaBox [0 0 " + width + " " + (int) (width * 1.414d) + "]"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
    }

    /** An iAlert2 advertising packet (device type 0) whose device ID bytes hold the tag in 6-bit characters. */
    private static byte[] iAlert2Advertising(String tag) {
        byte[] bytes = new byte[20];
        bytes[0] = 0x10;
        String padded = String.format("%-12s", tag);
        for (int k = 0; k < 12; k++) {
            int value = padded.charAt(k) - 32;
            for (int bit = 0; bit < 6; bit++) {
                int streamBit = k * 6 + bit;
                if ((value >> bit & 1) == 1) bytes[1 + streamBit / 8] |= (byte) (1 << (streamBit % 8));
            }
        }
        bytes[15] = 90;
        bytes[16] = 66;
        bytes[17] = 0;
        return bytes;
    }
}
