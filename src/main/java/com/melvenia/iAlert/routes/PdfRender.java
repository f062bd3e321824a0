/*
 * Decodes Base64 PDF data into a file, then either draws its pages into a bitmap or hands the file
 * to an outside viewer. PdfRenderer(Byte[]) goes through byteToPdf, which writes to a fixed
 * external path, and then draws each page in turn. showStringAsPdf goes through stringToPdf, which
 * writes into the cache directory, and then wraps that file in a content URI for a chooser. Both
 * paths fall back to App.context when no context was supplied, and both overwrite their target
 * file on every call.
 */
package com.melvenia.iAlert.routes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norreria.iAlert.R;
import com.melvenia.App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import org.apache.commons.lang.ArrayUtils;

public class PdfRender {

    /**
     * Holds the most recently drawn page: after PdfRenderer returns it holds the last page, or is
     * unchanged if the document has no pages.
     */
    private Bitmap mBitmap;
    private Context mContext;

    public PdfRender(Context context){
        mContext = context;
    }

    private Intent pdfIntent;


    /**
     * Each page gets a new bitmap at that page's own size, so a three-page document allocates
     * three bitmaps and keeps only the third. If the file cannot be opened or parsed, the stack
     * trace is printed and the method returns without drawing anything.
     */
    public void PdfRenderer(Byte[] bytes) {

        File file = byteToPdf(bytes);

        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        PdfRenderer pdfRenderer = null;
        try {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        for (int index = 0; index < pdfRenderer.getPageCount(); index++) {
            PdfRenderer.Page page = pdfRenderer.openPage(index);
            mBitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);


            page.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);


            page.close();

        }


        pdfRenderer.close();
    }

    /**
     * Errors are printed and swallowed, so the file is returned even when the decode or the write
     * failed; the problem then shows up when PdfRenderer tries to open it.
     */
    private File byteToPdf(Byte[] bytes) {


        File file = new File("/sdcard/Download/test.pdf");

        byte[] byteArray = new byte[(int) file.length()];

        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file,false);
            byteArray = ArrayUtils.toPrimitive(bytes);
            fos.write(Base64.decode(byteArray,Base64.DEFAULT));
            fos.flush();
            fos.close();

            System.out.println("Done");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    public void showStringAsPdf(String pdfString){
        boolean isAppContext = false;
        Context context = mContext;
        if (context == null) {
            context = App.context;
            isAppContext = true;
        }

        File file = stringToPdf(pdfString);

        pdfIntent = new Intent(Intent.ACTION_VIEW);

        Uri documentUri = FileProvider.getUriForFile(context, "com.melvenia.charilaolaliotis.iAlert.provider", file);

        pdfIntent.setDataAndType(documentUri, "application/pdf");

        // Gives the chosen viewer read access to the content URI.
        pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(pdfIntent, context.getResources().getString(R.string.policy_title));

        // Starting an activity from an application context rather than from an activity needs a
        // new task.
        if (isAppContext) {
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(chooser);
        }catch(ActivityNotFoundException e)
        {
            Toast.makeText(context,context.getResources().getString(R.string.no_viewer), Toast.LENGTH_SHORT).show();
        }
    }
    private File stringToPdf(String pdfString)
    {
        Context context = mContext;
        if (context == null) {
            context = App.context;
        }

        File file = new File(context.getCacheDir(), "routereport.pdf");

        byte[] byteArray = new byte[(int) file.length()];

        try {
            FileOutputStream fos = new FileOutputStream(file,false);
            fos.write(Base64.decode(pdfString,Base64.DEFAULT));
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
