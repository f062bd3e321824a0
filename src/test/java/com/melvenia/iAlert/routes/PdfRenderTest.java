/*
 * Checks that PdfRender takes a Base64 route report, decodes it back to the exact bytes in the
 * activity's cache, and then starts an activity whose wrapped view intent opens that file as a PDF
 * through a content URI. The file is checked first and the intent second, so both the writing and
 * the hand-off must succeed.
 */
package com.melvenia.iAlert.routes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A route report as the route cloud returns it (Base64 PDF) is written to the cache and offered to a PDF viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PdfRenderTest {

    @Test
    public void routeReportIsSavedAndOpenedAsPdf() throws Exception {
        // A bare Activity set up by Robolectric is enough, since PdfRender only needs a context
        // with a cache directory and a way to start activities.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A small, valid-looking PDF in ASCII bytes, so a byte-for-byte comparison after the
        // Base64 round trip catches any corruption or added line breaks.
        byte[] report = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

        // Base64.DEFAULT inserts line breaks in longer output, so the decoder inside
        // showStringAsPdf must accept the same flags the encoder used here.
        new PdfRender(activity).showStringAsPdf(Base64.encodeToString(report, Base64.DEFAULT));

        // The report is expected under a fixed name in the cache root, so each new report
        // overwrites the last one.
        File saved = new File(activity.getCacheDir(), "routereport.pdf");
        assertArrayEquals(report, Files.readAllBytes(saved.toPath()));
        // The started activity carries the view intent in EXTRA_INTENT, so it is a chooser
        // wrapping the ACTION_VIEW intent rather than the viewer itself.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // A content URI rather than a file path, so the viewer can read the cached file through
        // the app's provider.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.melvenia.charilaolaliotis.iAlert.provider", view.getData().getAuthority());
    }
}
