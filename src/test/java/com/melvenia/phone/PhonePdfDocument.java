/*
 * Replaces PdfDocument's native calls. Starting a page records its width and height and returns a
 * real canvas handle to draw on. Finishing a page appends that size, and writing emits a minimal
 * PDF: a catalog, a page tree and one empty page object per recorded size. Calls must come in
 * start-then-finish order, because finishing adds whatever size the last start recorded. The page
 * list belongs to each document, but the started page and its canvas are static and shared.
 */
package com.melvenia.phone;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF back end of the phone that Robolectric plays (registered in robolectric.properties), a stand-in for
 * PdfDocument's native side, which Robolectric's graphics lack: it keeps the size of each finished page and writes the
 * pages as a plain PDF file, a page each, without their drawing.
 */
@Implements(PdfDocument.class)
public class PhonePdfDocument {

    private static int[] startedPage;
    /** Backs the page's canvas, which draws nowhere; kept so that its native side lives as long as the page. */
    private static Canvas pageCanvas;
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        startedPage = new int[]{width, height};
        pageCanvas = new Canvas();
        // The canvas's native wrapper is returned as the page handle that PdfDocument draws
        // through.
        return ReflectionHelpers.callInstanceMethod(pageCanvas, "getNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages.add(startedPage);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            // Page objects come after the catalog (1) and the page tree (2), so two pages give
            // Kids [3 0 R 4 0 R].
            kids.append(i + 3).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        for (int[] page : pages) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page[0] + " " + page[1] + "] >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Offsets count characters, which equal bytes because the output is ASCII.
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // With two pages there are four objects, so the table and /Size both give 5, entry 0 being
        // the free head.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
