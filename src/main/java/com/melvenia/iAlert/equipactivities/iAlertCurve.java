/*
 * Shows a zoomable image of the active peripheral's operating curve, fetched over HTTP with
 * Retrofit and cached per serial in a local database. onCreate reads the peripheral from
 * ScanScreenHelper, shows a wait dialog and picks one of two endpoints by the peripheral's asset
 * flag. setCurve expects a JSON body whose "data" is a Base64 image, while setGlobalCurve gets a
 * typed response whose data map carries a Base64 payload and a fileType of "image" or "pdf". Image
 * results go through displaycurve; PDF results are written to a cache file by stringToPdf and
 * handed to an external viewer. On a network failure both paths fall back to the bytes last cached
 * under the serial.
 */
package com.melvenia.iAlert.equipactivities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Explode;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Loads a view that shows the equipment's operation curve
 */
public class iAlertCurve extends AppCompatActivity implements EquipInterface {
    /** Base URL of the pump curve API; the start and the tests point it at the local cloud. */
    public static String PUMP_MONITOR_URL = "https://www.pump-monitor.example/";

    static private String CURVE_TUTORIAL = "curve1st";

    /**
     * Zoom and pan handler bound to myimage; it needs update() after the image changes so its
     * bounds match the new drawable.
     */
    PhotoViewAttacher mAttacher;
    private Menu mymenu;
    /**
     * Last bitmap passed to displaycurve.
     */
    private Bitmap activebitmap;
    private ImageView myimage;
    private KeyStoreController preference;
    /**
     * Set once in onCreate from the peripheral; true routes the request to setCurve, false to
     * setGlobalCurve.
     */
    private boolean isGoulds;
    private String selectdevice;
    /**
     * Manufacturer number of the active peripheral: the path value in both requests, the database
     * cache key and part of the PDF cache file name.
     */
    private String serial;
    private ITTPeripheral peripheral;
    /**
     * Shown in onCreate before the request is queued and dismissed first thing in every success
     * and failure callback, so an HTTP error or a network failure also clears it.
     */
    private SimpleDialog simpleDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On recreation with saved state the screen is not restored: super gets null so no saved
        // fragment state is reapplied, the activity finishes and the main screen is relaunched.
        // All setup below runs only on a fresh launch.
        if (savedInstanceState != null) {
            super.onCreate(null);
            this.finish();

            ApplicationHelper.getInstance().launchMainScreen(false);
        } else {
            super.onCreate(savedInstanceState);
            getSupportActionBar().setElevation(0);
            setContentView(R.layout.activity_i_alert_curve);

            // Create a custom view for the action bar
            LayoutInflater mInflater = getLayoutInflater();
            View mCustomView = mInflater.inflate(R.layout.actionbar_titletext_layout, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            ActionBar actionBar = getSupportActionBar();
            // The "device" extra is optional; without extras selectdevice stays null.
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                selectdevice = bundle.getString("device");
                Log.w("IALERTCURVE", selectdevice);
            }
            // The scan screen must have set an active peripheral before this activity opens,
            // because its serial and asset flag are read further down.
            peripheral = ScanScreenHelper.getActivePeripheral();

            TextView mTitleTextView = mCustomView.findViewById(R.id.actionbar_textview);
            mTitleTextView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/BlenderPro-Bold.ttf"));

            myimage = findViewById(R.id.curveImage);

            // Created after the ImageView is found so that the curve image gains pinch zoom and
            // pan.
            mAttacher = new PhotoViewAttacher(myimage);

            mTitleTextView.setText(getResources().getString(R.string.curve_title));
            actionBar.setCustomView(mCustomView, layout);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Explode myExplode = new Explode();

            // The Explode transition is set as this window's exit transition, used when another
            // activity such as the PDF chooser is started.
            getWindow().setExitTransition(myExplode);

            // Show a wait dialog while the curve is loading
            simpleDialog = new SimpleDialog(this);
            simpleDialog.show();

            // Get peripheral's serial
            serial = peripheral.getManufacturerNumber();
            this.isGoulds =  peripheral.isAssetGouldsPump();
            preference = KeyStoreController.getKeyStore();

            // Both branches only queue an asynchronous call, so onCreate returns while the dialog
            // is still showing.
            if (isGoulds) {
                setCurve();
            } else {
                setGlobalCurve();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is kept; of the four items toggled here only export is left visible.
        this.mymenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_after_drawer, mymenu);
        mymenu.findItem(R.id.action_login).setVisible(false);
        mymenu.findItem(R.id.action_refresh).setVisible(false);
        mymenu.findItem(R.id.action_diagnostics).setVisible(false);
        mymenu.findItem(R.id.action_export).setVisible(true);

        return true;
    }

    /**
     * displayRpdResponse, exceptionRaised, displayUserInfo and displaySerialInfo have empty bodies
     * here; among the EquipInterface callbacks only displaycurve acts.
     */
    @Override
    public void displayRpdResponse(String response) {

    }

    @Override
    public void exceptionRaised(String message) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home arrow closes this screen and returns to the previous one.
        if (id == android.R.id.home) { //Go back
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void displayUserInfo(String serialNumber) {

    }

    @Override
    public void displaySerialInfo(String serialNumber) {

    }

    /**
     * Called from the Retrofit callbacks, which Retrofit delivers on the main thread on Android,
     * so views are touched directly. The bitmap is made visible and stored, then the attacher is
     * refreshed for the new image size.
     */
    @Override
    public void displaycurve(Bitmap bitmapcurve) {
        myimage.setImageBitmap(bitmapcurve);
        myimage.setVisibility(View.VISIBLE);
        activebitmap = bitmapcurve;
        mAttacher.update();
    }

    /*
     * If storage permission is still denied after request code 0, ask for the storage permissions again
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for request code 0 are handled: if write storage is still denied, write and
        // read are requested again under code 10, and a code-10 result then falls through this
        // method without action.
        if (requestCode == 0) {
            int state = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (state == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10);
            }
        }
    }


    /**
     * Retrofit interface for the image endpoint: {ID} takes the serial and the session id goes in
     * the Authorization header. The body is a raw ResponseBody, so its JSON is parsed by hand.
     */
    private interface AwsCurve {
        @GET("api/v1/eprismdata/assets/curve/{ID}")
        Call<ResponseBody> getCurve(@Path("ID") String serial, @Header("Authorization") String idToken, @Header("accountid") String accountID, @Header("locale") String locale, @Header("appversion") String appversion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    /**
     * Reads accountID (default empty) and sessionid (default the string "null") from the key
     * store, builds an OkHttp client with 60-second connect, read and write timeouts, and queues
     * the request.
     */
    private void setCurve() {

        KeyStoreController mainStore = KeyStoreController.getKeyStore();
        String accountID = mainStore.getString("accountID", "");
        String sessionid = preference.getString("sessionid", "null");


        // Initialize the Retrofit object
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PUMP_MONITOR_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Initialize the curve API object
        AwsCurve api = retrofit.create(AwsCurve.class);

        // Request the equipment's curve
        String locale = java.util.Locale.getDefault().getLanguage();
        // The device language code, such as "fr", is sent unchanged here, unlike setGlobalCurve,
        // which narrows it.
        Call<ResponseBody> call = api.getCurve(serial, sessionid, accountID, locale, ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),ITTiAlertGetiAlertData.getPlatformVersion());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                simpleDialog.dismiss();
                if (response.isSuccessful()) {
                    String strCurve = null;
                    try {
                        // Get the response body
                        String responseStr = response.body().string();
                        // A missing "data" key raises JSONException, and a non-string value makes
                        // the cast raise ClassCastException. Each failure shows no_curve and
                        // leaves strCurve null.
                        Object jsonResponse = new JSONObject(responseStr).get("data");
                        strCurve = (String) jsonResponse;
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Toast.makeText(iAlertCurve.this, R.string.no_curve,Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        Toast.makeText(iAlertCurve.this, R.string.no_curve,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (IOException e) {
                        Toast.makeText(iAlertCurve.this, R.string.no_curve,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    if (strCurve != null) {
                        // decodeByteArray returns null when the decoded bytes are not a supported
                        // image format, which the check below turns into a no_curve toast.
                        byte[] bcurve = Base64.decode(strCurve, android.util.Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bcurve, 0, bcurve.length);

                        // Only bytes that decoded to a bitmap are shown and passed to
                        // DBHelper.updateCurve under the serial, which is what onFailure reads
                        // back when offline.
                        if (bitmap != null) {
                            // Display the image
                            displaycurve(bitmap);

                            // Cache the curve in the local database
                            DBHelper.getInstance().updateCurve(serial, bcurve);
                        } else {
                            Toast.makeText(iAlertCurve.this, R.string.no_curve,Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(iAlertCurve.this, R.string.no_curve,Toast.LENGTH_LONG).show();
                    }

                } else {
                    // Error
                    String errorResponseStr;
                    // A failed HTTP status is expected to carry a JSON body with a string
                    // "message" to show. A null error body, bad JSON, a missing key or a
                    // non-string value all end in the generic no_curve toast.
                    try {
                        errorResponseStr = response.errorBody().string();
                        Object jsonErrorResponse = new JSONObject(errorResponseStr).get("message");
                        Toast.makeText(iAlertCurve.this, (String) jsonErrorResponse,Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        Toast.makeText(iAlertCurve.this, getString(R.string.no_curve),Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Runs on transport failures such as no connection or a timeout, not on HTTP error
                // codes.
                simpleDialog.dismiss();

                //Internet problem for curve no Internet
                Toast.makeText(iAlertCurve.this, R.string.no_curve_int, Toast.LENGTH_LONG).show();
                //Retrieve the current equipment's curve from the database
                byte[] imagesaved = DBHelper.getInstance().getCurveImg(serial);
                // Falls back to the bytes cached for this serial; if there are none, or they do
                // not decode, only the no_curve_int toast is shown.
                if (imagesaved != null && imagesaved.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imagesaved, 0, imagesaved.length);
                    if (bitmap != null) {
                        // Display it
                        displaycurve(bitmap);
                    }
                }
            }
        });
    }

    /**
     * Gson fills data from the JSON "data" object as a raw map; the callback reads its "fileType"
     * and "docData" entries as strings.
     */
    public static class GetGlobalCurveResponse extends ITTiAlertGetiAlertData.APIResponse {
        public HashMap data;

        public GetGlobalCurveResponse(String response, String message, String code, HashMap data) {
            super(response, message, code);

            this.data = data;
        }
    }

    private interface AwsGlobalCurve {
        /**
         * Path values are the manufacturer name, a fixed 20, the serial and a language code; the
         * session id goes in the Authorization header.
         */
        @GET("api/v1/account/assets/curve/{manufacturer}/20/{serialNo}/{lang}")
        Call<GetGlobalCurveResponse> getCurve(@Path("manufacturer") String manufacturerName, @Path("serialNo") String serial, @Path("lang") String language, @Header("Authorization") String idToken, @Header("accountid") String accountid, @Header("appversion") String appversion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private void setGlobalCurve() {

        KeyStoreController mainStore = KeyStoreController.getKeyStore();
        String accountID = mainStore.getString("accountID", "");
        String locale = java.util.Locale.getDefault().getLanguage();

        final String language = locale;

        // Any language other than Japanese is replaced by "en": "de" becomes "en", while "ja" is
        // kept. language keeps the original code.
        if (!language.equals("ja") && !language.equals("JA")) {
            locale = "en";
        }

        String sessionid = preference.getString("sessionid", "null");


        // Kept as the Context for toasts, FileProvider and strings inside the anonymous callback.
        final iAlertCurve s = this;

        // Initialize the Retrofit object
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PUMP_MONITOR_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Initialize the curve API object
        AwsGlobalCurve api = retrofit.create(AwsGlobalCurve.class);

        // Request the equipment's curve
        Call<GetGlobalCurveResponse> call = api.getCurve("torishima", serial, locale, sessionid, accountID, ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),ITTiAlertGetiAlertData.getPlatformVersion());
        // The manufacturer path value is a fixed literal and the language is the narrowed locale
        // from above.
        call.enqueue(new Callback<GetGlobalCurveResponse>() {
            @Override
            public void onResponse(Call<GetGlobalCurveResponse> call, Response<GetGlobalCurveResponse> response) {
                simpleDialog.dismiss();
                if (response.isSuccessful()) {
                    String docData = null;
                    String fileType = null;
                    Bitmap bitmap;

                    // A null body or non-string map values are caught here and show no_curve,
                    // leaving docData or fileType null so the dispatch below ends in its last
                    // branch.
                    try {
                        // Get the curve document from the response
                        HashMap data = response.body().data;

                        if (data != null) {
                            fileType = (String) data.get("fileType");
                            docData = (String) data.get("docData");
                        }
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                        Toast.makeText(s, R.string.no_curve,Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(s, R.string.no_curve,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    // Dispatch on fileType: "image" is decoded, shown and cached as in setCurve,
                    // "pdf" is written to a file and opened externally, and any other type or a
                    // missing field gives no_curve.
                    if (docData != null && fileType != null && fileType.equals("image")) {
                        byte[] bcurve = Base64.decode(docData, android.util.Base64.DEFAULT);
                        bitmap = BitmapFactory.decodeByteArray(bcurve, 0, bcurve.length);

                        if (bitmap != null) {
                            // Display the image
                            displaycurve(bitmap);

                            // Cache the curve in the local database
                            DBHelper.getInstance().updateCurve(serial, bcurve);
                        } else {
                            Toast.makeText(s, R.string.no_curve,Toast.LENGTH_LONG).show();
                        }
                    } else if(docData != null && fileType != null && fileType.equals("pdf")) {

                        // stringToPdf also caches the decoded PDF bytes under this serial, so a
                        // later offline fallback gets bytes that decodeByteArray cannot read; it
                        // returns null there and no image is shown.
                        File pdfFile = stringToPdf(docData);

                        Intent target = new Intent(Intent.ACTION_VIEW);

                        // The authority must match a FileProvider declared by the app with a path
                        // that covers the cache directory, otherwise getUriForFile throws
                        // IllegalArgumentException.
                        Uri apkURI = FileProvider.getUriForFile(s, "com.melvenia.iAlert.provider", pdfFile);


                        target.setDataAndType(apkURI, "application/pdf");
                        // setFlags replaces any existing flags; the read grant lets the viewer
                        // chosen by the user open the content URI without a storage permission.
                        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // The chooser lets the user pick a PDF viewer; when no activity can handle
                        // it, ActivityNotFoundException is caught and no_viewer is shown.
                        Intent fileIntent = Intent.createChooser(target, getString(R.string.open_file));
                        try {
                            startActivity(fileIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(s, R.string.no_viewer, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Missing data or unsupported file type
                        Toast.makeText(s, R.string.no_curve,Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Error
                    String errorResponseStr;
                    // Same error handling as setCurve: the server's "message" is shown if present,
                    // else no_curve.
                    try {
                        errorResponseStr = response.errorBody().string();
                        Object jsonErrorResponse = new JSONObject(errorResponseStr).get("message");
                        Toast.makeText(s, (String) jsonErrorResponse,Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(s, getString(R.string.no_curve),Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetGlobalCurveResponse> call, Throwable t) {
                // Same offline fallback as setCurve, reading the cache for this serial and showing
                // it only if it decodes to a bitmap.
                simpleDialog.dismiss();

                //Internet problem no curve
                Toast.makeText(s, R.string.no_curve_int, Toast.LENGTH_LONG).show();
                //Retrieve the current equipment's curve from the database
                byte[] imagesaved = DBHelper.getInstance().getCurveImg(serial);
                if (imagesaved != null && imagesaved.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imagesaved, 0, imagesaved.length);
                    if (bitmap != null) {
                        // Display it
                        displaycurve(bitmap);
                    }
                }
            }
        });
    }

    /**
     * Writes the Base64 payload to the app cache as "pdfcurves_<serial>.pdf", for example
     * pdfcurves_A123.pdf for serial A123. The stream opens with append false, so an earlier file
     * for that serial is overwritten. Any exception, such as bad Base64 or a write error, is only
     * printed, and the File is returned either way.
     */
    private File stringToPdf(String data) {
        FileOutputStream outputStream;
        File pdfFile = new File(getCacheDir(), "pdfcurves_" + serial + ".pdf");

        try {
            outputStream = new FileOutputStream(pdfFile, false);

            byte[] bcurve = Base64.decode(data, android.util.Base64.DEFAULT);

            // Cache the curve in the local database
            DBHelper.getInstance().updateCurve(serial, bcurve);

            // The bytes are cached before they are written, so the database copy is stored even
            // when the file write throws.
            outputStream.write(bcurve);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pdfFile;
    }

}
