/*
 * Runs the sign-in and sign-up screen: it checks the two forms as the user types, posts the
 * credentials or the new account with Retrofit, and shows each server reply in a dialog. A good
 * sign-in decodes the returned token, stores the chosen account and a bearer session in
 * KeyStoreController, reports the database size, then reloads the user's details. From those
 * details it may switch account before startDrawer loads the stored data and opens
 * AfterDrawerActivity. If there is no network, or the call fails, it still opens that activity
 * when the typed credentials match the stored ones and the last online login is recent enough. The
 * shared progressdialog must already exist when a callback arrives, because updateProgressDialog
 * only shows a result while that field is non-null. loginDisplay tells the validators which form
 * is showing.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;

import com.ObjectBox;
import com.auth0.android.jwt.JWT;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController.NothingSelectedSpinnerAdapter;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlert.AWS.AwsCertificate;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.equipactivities.EquipInterface;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnCountriesAndMarketsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnInitialStoredDataLoadHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;

import io.objectbox.BoxStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Besides the screen logic, it implements EquipInterface and the fragment listener; those
 * callbacks are empty here except displayUserInfo, which only logs.
 */
public class MainActivity extends AppCompatActivity implements EquipInterface, RegisterLocatorFragment.OnFragmentInteractionListener {

    private static String SERVICE_URL = "https://service.vendor.example/lite2/eprismws?wsdl";
    /** Base URL of the log-in, sign-up and password API; the start and the tests point it at the local cloud. */
    public static String base_url = "https://www.vendor.example/";
    private EditText username,password;
    private EditText regfirsname,reglastname,regcompany,regaddress,regcountry;
    private EditText regusername,regemail;
    private EditText regpassword,regconfirm;

    private TextView agreeTerms1,agreeTerms2,agreeTermsError1,agreeTermsError2,notice;
    private Button  loginbutton,registerButton,forgotcredButton;
    private LinearLayout registerlayout,fraglayout;
    private LinearLayout loginlayout;
    private Button sendLoginButton;
    private Button openRegisterButton;
    private ImageView arrowIndexView;
    /**
     * True while the sign-in form is shown. The registration validators and focus handlers only
     * mark errors when it is false, and it is saved across recreation so the same form comes back.
     */
    private boolean loginDisplay = true;
    int numberOfRemainingLoginAttempts = 3;
    /**
     * Filled from the "accounts" claim of the login token. loadUserInfo replaces it with the
     * server's list when that list is at least as long. startDrawer hands it to RoutesManager and
     * to the next activity.
     */
    private Accounts[] accounts2;
    /**
     * The "selected_account_id" claim of the login token. loadUserInfo compares the account it
     * picks against this value to decide whether to call changeAccount.
     */
    private String selected_account_id;
    private TextView regemailError;
    private TextView regpasswordError;
    private TextView regconfirmError;
    private TextView regfirsnameError;
    private TextView reglastnameError;
    private TextView regcompanyError;
    private TextView signinemailError;
    private TextView signinpwdError;
    private CheckBox agreeTerms,productAlerts,salesNotify;
    private CheckBox agreePrivacy;
    private ArrayList<OnCountriesAndMarketsCompletionHandler.Value> countries;
    /**
     * Held in a field so onDestroy can dismiss it if the activity goes away while it is shown.
     */
    private AlertDialog updateProgressAlertDialog;
    /**
     * Held for the same reason as the result dialog: onDestroy dismisses it.
     */
    private AlertDialog showResetPasswordAlertDialog;

    private SearchView searchView;
    private Spinner spinner;
    private DBHelper db;
    /**
     * Index 0 tests for an uppercase letter, 1 for a digit, 2 for one of the listed special
     * characters and 3 for a lowercase letter. Each pattern is wrapped in .* so that matches()
     * means "contains at least one".
     */
    private static final Pattern[] passwordRegexes = new Pattern[4];
    /**
     * Every construction compiles the same four patterns into the shared static array.
     * errorMessageForPassword and isLegalPassword address them by index, so the index order above
     * must not change.
     */
    public MainActivity(){
        passwordRegexes[0] = Pattern.compile(".*[A-Z].*");
        passwordRegexes[1] = Pattern.compile(".*\\d.*");
        passwordRegexes[2] = Pattern.compile(".*[~!@#$%\\^&*()\\-_=+\\|\\[{\\]};:'\",<.>/?].*");
        passwordRegexes[3] = Pattern.compile(".*[a-z].*");
    }
    /**
     * Shared by sign-in, password reset, registration and startDrawer. A null value means no
     * progress dialog exists, and both startDrawer and updateProgressDialog branch on that.
     */
    private ProgressDialog progressdialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. setupVariables must run before the listener setup and before the
        // automatic sign-in, because both use the view fields it assigns. handleIntent has no view
        // work, because showResults is empty.
        super.onCreate(savedInstanceState);

        db = DBHelper.getInstance();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);


        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);
        final Window window = getWindow();
        window.getAttributes().windowAnimations = R.style.Fade;
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // isTablet is a resource flag chosen by device configuration; tablets keep free rotation.
        if(!getResources().getBoolean(R.bool.isTablet)) {
            //This locks the screen to portrait mode on phones
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        handleIntent(getIntent());


        setupVariables();

        setupOnClickListeners();
        setupOnFocusAndTextChangeListeners();

        Intent intent = getIntent();

        // setupVariables has already put this stored password in the password field, so the click
        // below submits the saved credentials.
        String lastpass = KeyStoreController.getKeyStore().getString("password", "");

        // Automatic sign-in: a non-blank stored password and a launch that is not from logout make
        // the login button run openSession at once. A launch from logout instead blanks the field
        // and the stored password, so the next launch does not sign in by itself.
        if(!intent.getBooleanExtra("FROM_LOGOUT", false) && (lastpass != null && !lastpass.trim().equals(""))) {
            sendLoginButton.performClick();
        } else if(intent.getBooleanExtra("FROM_LOGOUT", false)) {
            password.setText("");
            signinpwdError.setVisibility(View.GONE);
            KeyStoreController.getKeyStore().setPreference("password", "");
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.menu_main, menu);
        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // The action bar was hidden in onCreate, so this search view only acts if a bar is shown.
        // Submit and change both go to the empty callSearch and only log.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)
                MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                callSearch(newText);
                Log.i("om query text submit", "Main Activity");
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callSearch(newText);
                Log.i("om query text change", "Main Activity");
                return true;
            }

            public void callSearch(String query) {

            }

        };
        searchView.setOnQueryTextListener(queryTextListener);

        return true;
    }

    /**
     * Switches to the sign-in tab: the arrow moves to the left of the emptyxt anchor and only the
     * login layout stays visible. It is used by the login tab button, by state restore and after a
     * successful registration, so its View argument may be null.
     */
    public void authenticateLogin(View v){

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowIndexView.getLayoutParams();
        // The right-of rule left by gotoRegister is removed first, so the arrow only ever carries
        // one horizontal rule.
        params.removeRule(RelativeLayout.RIGHT_OF);
        params.addRule(RelativeLayout.LEFT_OF, R.id.emptyxt);

        loginDisplay = true;

        registerlayout.setVisibility(View.GONE);
        loginlayout.setVisibility(View.VISIBLE);
        loginbutton.setSelected(true);
        registerButton.setSelected(false);
        registerButton.clearFocus();

        fraglayout.setVisibility(View.GONE);
        notice.setVisibility(View.GONE);

    }

    /**
     * Mirror of authenticateLogin for the registration tab: loginDisplay becomes false, which
     * turns on the registration field checks, and the arrow moves to the right of emptyxt.
     */
    public void gotoRegister(View v){



        loginDisplay = false;

        loginbutton.setSelected(false);
        loginbutton.clearFocus();
        registerButton.setSelected(true);
        registerlayout.setVisibility(View.VISIBLE);
        loginlayout.setVisibility(View.GONE);

        fraglayout.setVisibility(View.GONE);


        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowIndexView.getLayoutParams();
        params.removeRule(RelativeLayout.LEFT_OF);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.emptyxt);

        notice.setVisibility(View.GONE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] paramArrayOfString, int[] grantResults) {
        // Only request code 0 is handled. If fine location is still refused it asks again with
        // code 314, which this method does not act on; once it is granted the registration form is
        // shown.
        if (requestCode == 0)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 314);
            } else {
                gotoRegister(null);
            }
        }

    }
    /**
     * A lighter switch to sign-in than authenticateLogin: it leaves the arrow, the fragment layout
     * and the notice as they are.
     */
    public void gotoLogin(View v){
        loginDisplay = true;

        registerlayout.setVisibility(View.GONE);
        loginlayout.setVisibility(View.VISIBLE);
        registerButton.setSelected(false);
        loginbutton.setSelected(true);
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save which form is shown
        outState.putBoolean("LoginDisplay", loginDisplay);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        //Restore the form that was shown
        if (!savedInstanceState.getBoolean( "LoginDisplay" ))
        {
            gotoRegister(null);
        }
        else
            authenticateLogin(null);
    }


    @Override
    @SuppressWarnings("NullableProblems")
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Runs the system search, whose result comes back as an ACTION_SEARCH intent to
        // handleIntent.
        if (id == R.id.action_search) {
            onSearchRequested();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds every view field and pre-fills the sign-in fields from the key store. Each later
     * method depends on these fields being set, and clearVariables is the only place that nulls
     * them.
     */
    private void setupVariables() {

        username = (EditText)findViewById(R.id.usernameET);
        username.setText(KeyStoreController.getKeyStore().getString("username",""));
        password = (EditText)findViewById(R.id.passwordET);
        password.setText(KeyStoreController.getKeyStore().getString("password", ""));
        signinemailError = findViewById(R.id.signin_email_error);
        signinpwdError = findViewById(R.id.signin_password_error);

        registerlayout = (LinearLayout) findViewById(R.id.layout1);
        loginlayout = (LinearLayout) findViewById(R.id.layout2);

        fraglayout = (LinearLayout) findViewById(R.id.fragment);

        fraglayout.setVisibility(View.GONE);

        registerButton = (Button)findViewById(R.id.registerBtn);
        forgotcredButton = (Button)findViewById(R.id.forgotcred);

        SpannableString content = new SpannableString(getResources().getString(R.string.forgot_password));
        // The underline spans the whole localized text, from 0 to its length, so the
        // forgot-password button looks like a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        forgotcredButton.setText(content);

        spinner = (Spinner) findViewById(R.id.coutry_spinner);

        sendLoginButton = (Button)findViewById(R.id.sendloginbtn);

        arrowIndexView = (ImageView)findViewById(R.id.arrowtriangle);
        arrowIndexView.bringToFront();

        notice = (TextView)findViewById(R.id.notice);
        notice.setVisibility(View.GONE);

        regusername = (EditText)findViewById(R.id.regusername);
        regemail = (EditText)findViewById(R.id.regemail);
        regemailError = (TextView)findViewById(R.id.regemail_error);
        regpassword = (EditText)findViewById(R.id.regpassword);
        regpasswordError = (TextView)findViewById(R.id.regpassword_error);

        regconfirm = (EditText)findViewById(R.id.regconfirmpassword);
        regconfirmError = (TextView)findViewById(R.id.regconfirmpassword_error);

        regfirsname = (EditText)findViewById(R.id.regfirstname);
        regfirsnameError = (TextView)findViewById(R.id.regfirstname_error);

        reglastname = (EditText)findViewById(R.id.reglastname);
        reglastnameError = (TextView)findViewById(R.id.reglastname_error);

        regcompany= (EditText)findViewById(R.id.regcompany);
        regcompanyError = (TextView)findViewById(R.id.regcompany_error);

        regaddress = (EditText)findViewById(R.id.regaddress);

        regcountry = (EditText)findViewById(R.id.regcountry);

        productAlerts = (CheckBox)findViewById(R.id.product_alerts);

        salesNotify = (CheckBox)findViewById(R.id.sales_notify);

        agreeTerms = (CheckBox)findViewById(R.id.agree_terms);
        agreeTerms1 = (TextView)findViewById(R.id.agree_terms1);
        agreeTermsError1 = (TextView)findViewById(R.id.regagreeterms_error1);

        agreePrivacy = (CheckBox)findViewById(R.id.agree_privacy);
        agreeTerms2 = (TextView)findViewById(R.id.agree_terms2);
        agreeTermsError2 = (TextView)findViewById(R.id.regagreeterms_error2);

        openRegisterButton = (Button)findViewById(R.id.openRegister);
        loginbutton = (Button)findViewById(R.id.loginBtn);

        // The sign-in tab starts selected, which matches loginDisplay starting as true.
        loginbutton.setSelected(true);

    }

    private void setupOnClickListeners(){

        // Each click runs openSession first and then, 1 ms later, hides the keyboard. The delay
        // lets the runnable run after the click has been handled on the main thread, once any
        // dialog openSession shows has taken focus.
        sendLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSession(v);
                sendLoginButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getCurrentFocus() != null)
                            ((InputMethodManager)MainActivity.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }, 1);
            }
        });

        loginbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authenticateLogin(v);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRegister(v);
            }
        });
        openRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegister(v);
            }
        });

        agreeTerms1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Opens the terms document in whatever app handles ACTION_VIEW; with no such app,
                // startActivity throws ActivityNotFoundException and a toast replaces it.
                Intent request = new Intent(Intent.ACTION_VIEW);
                request.setData(Uri.parse("https://www.vendor.example/assets/pdfs/mobileapptermsconditions.pdf"));
                try {
                    startActivity(request);
                } catch (ActivityNotFoundException exc1) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.no_viewer), Toast.LENGTH_SHORT).show();
                }
            }
        });

        agreeTerms2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent request = new Intent(Intent.ACTION_VIEW);
                request.setData(Uri.parse("https://www.vendor.example/v2#/privacy-policy"));
                try {
                    startActivity(request);
                } catch (ActivityNotFoundException exc1) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.no_viewer), Toast.LENGTH_SHORT).show();
                }
            }
        });
        forgotcredButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                remindUser(view);
            }
        });


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.i("Message","On config change");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Search intents sent to a running instance arrive here instead of onCreate, so they go
        // through the same handleIntent path.
        super.onNewIntent(intent);

        handleIntent(intent);
    }


    private void handleIntent(Intent intent) {


        // Only ACTION_SEARCH intents are acted on; the query is logged and passed to showResults,
        // which does nothing yet.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.i("On Search", query);
            showResults(query);
        }
    }

    private void showResults(String query) {

    }

    @Override
    public void displayRpdResponse(String msg) {

    }



    /**
     * Asks the server to reset the password for the given e-mail with a GET on the reset path,
     * sending the same locale and version headers as sign-in. With no active connection it only
     * shows a toast. The server's "message" is shown in the result dialog without a title, and
     * failures show with the sign-in error title.
     */
    private void resetPassAWS(String email) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base_url)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            Aws awsapi = retrofit.create(Aws.class);

            Call<ResponseBody> call  = awsapi.changeEmail(email, Locale.getDefault().getLanguage(), ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(), ITTiAlertGetiAlertData.getPlatformVersion());

            // The progress dialog must exist before the callback arrives: updateProgressDialog
            // does nothing while progressdialog is null, so the reply would never be shown.
            progressdialog = ProgressDialog.show(this, getString(R.string.reset_password), getString(R.string.wait_resetting));
            progressdialog.setIndeterminate(true);
            ProgressBar pBar = progressdialog.findViewById(android.R.id.progress);
            pBar.setAlpha(1.0f);
            progressdialog.setCancelable(false);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A 2xx reply shows its "message" field. A body that is not JSON, or has no
                    // such field, shows the exception text instead.
                    if (response.isSuccessful()) {
                        String result = null;
                        try {
                            result = response.body().string();

                            JSONObject obj = new JSONObject(result);

                            String registerResult = (String) obj.get("message");

                            updateProgressDialog("", registerResult);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            updateProgressDialog("", e.getLocalizedMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                            updateProgressDialog("", e.getLocalizedMessage());
                        }
                    } else {

                        // For a non-2xx reply, the "message" is read from the error body. Any
                        // failure while reading or parsing it, including a missing body, puts the
                        // exception text in the dialog instead.
                        String error = null;
                        String regerror = null;

                        try {
                            error = response.errorBody().string();
                            JSONObject obj = new JSONObject(error);
                            regerror  = (String) obj.get("message");

                        } catch (Exception e) {
                            regerror = e.getLocalizedMessage();
                        }
                        updateProgressDialog(getString(R.string.signin_error), regerror);

                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    String error;

                    // By operator precedence this reads as (message equals the certificate-path
                    // text) OR (the throwable is an SSLHandshakeException). Either case gets the
                    // two-part SSL help text; any other message is shown as it is, and a null
                    // throwable or message gets the generic server error.
                    if (t != null && t.getMessage() != null &&
                            t.getMessage().equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.") ||
                            (t != null && t instanceof SSLHandshakeException)) {
                        error = getResources().getString(R.string.ssl_error1) + " \"https://www.vendor.example\", " + getResources().getString(R.string.ssl_error2) + " support@vendor.example";
                    } else if (t != null && t.getMessage() != null) {
                        error = t.getMessage();
                    } else {
                        error = getResources().getString(R.string.server_com_error);
                    }

                    updateProgressDialog(getString(R.string.signin_error), error);
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Signs in with the trimmed fields. After a good reply the chain is
     * updateUserMobileClientInfo, then loadUserInfo, then changeAccount or startDrawer, and that
     * chain ends with AfterDrawerActivity. If the fields are invalid it stops before any network
     * or offline check.
     */
    private void openSession(final View view) {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        String email = username.getText().toString().trim();
        String pass = password.getText().toString().trim();

        // The trimmed values are written back, so the fields show exactly what is sent and what
        // the offline check compares later.
        username.setText(email);
        password.setText(pass);

        AwsCertificate cer = new AwsCertificate();

        if (!validateSignInForm()) {
            return;
        }

        if (networkInfo != null && networkInfo.isConnected()) {

            // Shown before the call is queued, so updateProgressDialog and dismissProgressDialog
            // find it when the reply arrives.
            progressdialog = ProgressDialog.show(this, getString(R.string.logging_in), getString(R.string.wait_logging_in));
            progressdialog.setIndeterminate(false);
            progressdialog.setCancelable(false);


            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(base_url)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            Aws awsapi = retrofit.create(Aws.class);

            /**
             * API Calling
             */
            Call<ResponseBody> call = awsapi.signIn(new signIn(email, pass), Locale.getDefault().getLanguage(), ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(), ITTiAlertGetiAlertData.getPlatformVersion());

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    if (response.isSuccessful()) {
                        String result = null;
                        try {
                            result = response.body().string();

                            // The reply must hold string fields "message" and "data". "data" is a
                            // JWT whose "accounts" claim becomes the Accounts array and whose
                            // "selected_account_id" claim names the current account. A missing
                            // field throws JSONException, which only closes the dialog.
                            JSONObject obj = new JSONObject(result);
                            String registerResult = (String) obj.get("message");
                            String data = (String) obj.get("data");

                            JWT jwt2 = new JWT(data);
                            accounts2 = jwt2.getClaim("accounts").asArray(Accounts.class);
                            selected_account_id = jwt2.getClaim("selected_account_id").asString();


                            // How the account to store is chosen: a token account whose id equals
                            // the selected id wins. Otherwise a non-empty selected id is stored
                            // with the first account's role, an empty name and type -1. Otherwise
                            // the key store's default for this token is used, or the first account
                            // if it has none. Example: accounts [A, B] with selected "B" stores B;
                            // with selected "C" it stores ("C", A.role, "", -1).
                            if (accounts2.length != 0) {
                                boolean foundSelectedAccount = false;
                                for (int i = 0; i < accounts2.length; i++) {
                                    if (accounts2[i].id.equals(selected_account_id)) {
                                        KeyStoreController.getKeyStore().setAccountPreferences(accounts2[i].id, accounts2[i].role, accounts2[i].name, accounts2[i].type);
                                        foundSelectedAccount = true;
                                        break;
                                    }
                                }
                                if (!foundSelectedAccount) {
                                    if (selected_account_id != null && !selected_account_id.isEmpty()) {
                                        KeyStoreController.getKeyStore().setAccountPreferences(selected_account_id, accounts2[0].role,"",-1);

                                    } else {
                                        Accounts defaultAccount = KeyStoreController.getKeyStore().getDefaultAccount(data);
                                        if(defaultAccount == null) {
                                            defaultAccount = accounts2[0];
                                        }
                                        KeyStoreController.getKeyStore().setAccountPreferences(defaultAccount.id, defaultAccount.role,defaultAccount.name, defaultAccount.type);
                                    }
                                }

                                // Only set when the token lists at least one account. The offline
                                // fallback measures its time window from this value, so a login
                                // with no accounts does not refresh it.
                                KeyStoreController.getKeyStore().setPreference("lastRealLoginDate", System.currentTimeMillis());
                            }

                            String secureSession;
                            // The session value is "Bearer: " followed by the raw token, or the
                            // literal string "null" when there is no token. changeAccount builds
                            // its session value the same way.
                            if(data != null){
                                secureSession = "Bearer: " + data;
                            } else {
                                secureSession = "null";
                            }
                            ITTUser.getInstance().setIttSession(secureSession);
                            // The e-mail is saved under the email, userid and username keys, and
                            // the password is saved too. These are what onCreate's automatic
                            // sign-in and the offline fallback compare against.
                            KeyStoreController.getKeyStore().setPreference("sessionid", secureSession);
                            KeyStoreController.getKeyStore().setPreference("email", email);
                            KeyStoreController.getKeyStore().setPreference("userid", email);
                            KeyStoreController.getKeyStore().setPreference("username", email);
                            KeyStoreController.getKeyStore().setPreference("password", pass);

                            logUser(email);

                            // Starts the post-login chain. The progress dialog stays open until
                            // startDrawer's loaded-data callback dismisses it.
                            updateUserMobileClientInfo();


                        } catch (JSONException e) {
                            e.printStackTrace();
                            e.getLocalizedMessage();
                            dismissProgressDialog();
                        } catch (IOException e) {
                            e.printStackTrace();
                            e.getLocalizedMessage();
                            dismissProgressDialog();
                        } catch (ArrayIndexOutOfBoundsException ex) {
                            ex.printStackTrace();
                            ex.getLocalizedMessage();
                            dismissProgressDialog();
                        }
                    } else {
                        // A rejected sign-in shows the server's "message" from the error body, or
                        // the parse exception's text, under the sign-in error title.
                        String error = null;
                        String regerror = null;

                        try {
                            error = response.errorBody().string();
                            JSONObject obj = new JSONObject(error);
                            regerror = (String) obj.get("message");

                        } catch (Exception e) {
                            e.printStackTrace();
                            regerror = e.getLocalizedMessage();
                        }
                        updateProgressDialog(getString(R.string.signin_error), regerror);

                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                    String error;

                    if (t != null && t.getMessage() != null &&
                            t.getMessage().equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.") ||
                            (t != null && t instanceof SSLHandshakeException)) {

                        error = getResources().getString(R.string.ssl_error1) + " \"https://www.vendor.example\", " + getResources().getString(R.string.ssl_error2) + " support@vendor.example";
                    } else if (t != null && t.getMessage() != null) {
                        error = t.getMessage();
                    } else {
                        error = getResources().getString(R.string.server_com_error);
                    }
                    updateProgressDialog(getString(R.string.signin_error), error);

                    Date lastLoggedDate = new Date(KeyStoreController.getKeyStore().getLong("lastRealLoginDate", 0));

                    String uName = KeyStoreController.getKeyStore().getString("userid", "NULL");
                    String tempPass = password.getText().toString().trim();
                    // The offline rule: the stored userid must equal the typed e-mail, the typed
                    // password must be non-empty and equal the stored one, and the time since
                    // lastRealLoginDate must be under 2592000000 in absolute value. A never-set
                    // date reads as 0, which gives a very large interval, so the check fails.
                    if (uName.equals(username.getText().toString().trim()) && !tempPass.isEmpty() && KeyStoreController.getKeyStore().getString("password", "").equals(tempPass)) {
                        if (Math.abs(CalendarUtils.timeIntervalSinceNow(lastLoggedDate)) < 2592000000L) {

                            String role = KeyStoreController.getKeyStore().getString("role", "");

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startDrawer();
                                }
                            }, 1000);
                        }
                    }
                }
            });
        } else {
            // This branch runs with no active connection. It uses the same offline rule as
            // onFailure, but nulls progressdialog first so that startDrawer shows a fresh progress
            // dialog while the stored data loads.
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            Date lastLoggedDate = new Date(KeyStoreController.getKeyStore().getLong("lastRealLoginDate", 0));


            String uName = KeyStoreController.getKeyStore().getString("userid", "NULL");
            String tempPass = password.getText().toString().trim();
            if (uName.equals(username.getText().toString().trim()) && !tempPass.isEmpty() && KeyStoreController.getKeyStore().getString("password", "").equals(tempPass)) {
                if (Math.abs(CalendarUtils.timeIntervalSinceNow(lastLoggedDate)) < 2592000000L) {

                    progressdialog = null;
                    startDrawer();
                }
            }
        }
    }

    /**
     * Tags later Crashlytics reports with the signed-in e-mail.
     */
    private void logUser(String email){
        FirebaseCrashlytics.getInstance().setUserId(email);
    }

    /**
     * Sends the on-disk size of the ObjectBox store as {"deviceData":{"databaseFileSize":n}}, then
     * loads the user's details. If the store is null, sizeOnDisk throws and the exception is
     * caught, so databaseSize stays null and the upload is skipped; only loadUserInfo runs.
     */
    private void updateUserMobileClientInfo(){
        final BoxStore store = ObjectBox.getBoxStore();
        Long databaseSize = null;
        try {
            databaseSize = store.sizeOnDisk();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(store == null || databaseSize == null){
            loadUserInfo();
            return;
        }
        JsonObject postData = new JsonObject();
        JsonObject deviceData = new JsonObject();

        deviceData.addProperty("databaseFileSize", databaseSize);

        postData.add("deviceData", deviceData);

        ITTiAlertGetiAlertData.updateUserMobileClientVersion(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject jsonReport) {

            }

            // onResponse calls loadUserInfo whether or not the update failed, so sign-in never
            // stops at this step. onCompletion is left empty.
            @Override
            public void onResponse(String error, Object jsonObj) {
                loadUserInfo();
            }
        }, postData);

    }

    /**
     * Reads the user's profile, stores the first name, last name and failed-attempt count, and
     * decides whether the server now selects a different account than the token did. If the call
     * errors or returns another type, the drawer starts with the token's accounts as they are.
     */
    private void loadUserInfo() {
        ITTiAlertGetiAlertData.getUserInformation(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject jsonReport) {
            }

            @Override
            public void onResponse(String error, Object jsonObj) {
                if (error != null || !(jsonObj instanceof ITTiAlertGetiAlertData.GetUserInfoResponse.Data)) {

                    startDrawer();

                    return;
                }

                //Save the user's details to the key store
                KeyStoreController.getKeyStore().setPreference(GlobalDefaults.firstname, ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)jsonObj).firstName);
                KeyStoreController.getKeyStore().setPreference(GlobalDefaults.lastname, ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)jsonObj).lastName);
                KeyStoreController.getKeyStore().setPreference("failedLoginAttempts", ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)jsonObj).failedLoginAttempts);

                boolean newSelected = false;
                Accounts newAccount = null;

                // The server's list replaces the token's only when both exist and the server list
                // is at least as long. Example: a token with 2 accounts and a server list of 3 is
                // replaced; a server list of 1 is ignored, so newSelected stays false.
                if(accounts2 != null && ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)jsonObj).accounts != null
                        && accounts2.length <= ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data)jsonObj).accounts.length ) {
                    accounts2 = ((ITTiAlertGetiAlertData.GetUserInfoResponse.Data) jsonObj).accounts;

                    if (accounts2.length != 0) {
                        newSelected = false;

                        Accounts selectedAccount = null;
                        Accounts defaultAccount = null;
                        // The loop runs through every account, so if several are flagged, the last
                        // one flagged wins for both selected and default. The pick order is
                        // selected, then default, then the first account.
                        for (int i = 0; i < accounts2.length; i++) {
                            if (accounts2[i].isSelected) {
                                selectedAccount = accounts2[i];
                            }

                            if (accounts2[i].isDefault) {
                                defaultAccount = accounts2[i];
                            }
                        }
                        if (selectedAccount != null) {
                            newAccount = selectedAccount;
                        } else if(defaultAccount != null){
                            newAccount = defaultAccount;
                        } else {
                            newAccount = accounts2[0];
                        }

                        // Example: the server flags A as default and B as selected, and the token
                        // named "A". The code picks B, which differs from "A", so changeAccount(B)
                        // runs before the drawer starts.
                        if(!newAccount.id.equals(selected_account_id)) {
                            newSelected = true;
                        }
                    }
                }

                if(newSelected) {
                    changeAccount(newAccount);
                } else {
                    startDrawer();
                }

            }
        });
    }

    /**
     * Hides the bar and makes the dialog cancelable before dismissing it. The field is not nulled,
     * so later code that checks for null still sees the old dialog.
     */
    private void dismissProgressDialog(){
        if(progressdialog != null){

            ProgressBar pBar = progressdialog.findViewById(android.R.id.progress);
            pBar.setVisibility(View.GONE);
            pBar.setAlpha(0.0f);
            progressdialog.setCancelable(true);
            progressdialog.setCanceledOnTouchOutside(true);
            progressdialog.dismiss();
        }
    }

    /**
     * Asks the server to switch to the given account. A String reply becomes the new bearer
     * session and the account is stored; any other non-null reply stores the session as "null". On
     * an error the previous account stays stored, and the drawer starts in every case.
     */
    private void changeAccount(final Accounts newAccount) {
        ITTiAlertGetiAlertData.changeAccount(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject jsonReport) {
            }

            @Override
            public void onResponse(String error, Object jsonObj) {
                if(error == null
                        && jsonObj != null
                ) {
                    String secureSession;

                    if(jsonObj instanceof String){
                        secureSession = "Bearer: " + (String)jsonObj;
                    } else {
                        secureSession = "null";
                    }

                    ITTUser.getInstance().setIttSession(secureSession);
                    KeyStoreController.getKeyStore().setPreference("sessionid", secureSession);

                    KeyStoreController.getKeyStore().setAccountPreferences(newAccount.id, newAccount.role, newAccount.name, newAccount.type);
                }
                startDrawer();
            }
        }, newAccount.id);
    }

    /**
     * Loads the stored peripheral data in the background and then opens AfterDrawerActivity. It is
     * the single exit of the sign-in flow, for online, offline and account-switch paths alike.
     */
    private void startDrawer(){
        // A progress dialog is only created when none is referenced and the activity is not
        // finishing, because ProgressDialog.show needs a live window.
        if(progressdialog == null && !isFinishing()) {
            progressdialog = ProgressDialog.show(this, getString(R.string.logging_in), getString(R.string.wait_logging_in));
            progressdialog.setIndeterminate(false);
            progressdialog.setCancelable(false);
        }

        // Runs before the stored-data load is started, and so before the lists are filled in the
        // callback below.
        ScanScreenHelper.initializeSalesAwardsData();

        ApplicationHelper.loadInitialStoredData(new OnInitialStoredDataLoadHandler() {
            @Override
            public void onInitialStoredDataLoaded(final HashMap<String, List<ITTPeripheral>> result, final HashMap<String, LEPacket> allPackets) {
                Handler handler = new Handler(Looper.getMainLooper());
                //Just to go to UI thread to process UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The FFT length and the scan lists are set before the managers are
                        // created and before the next activity starts, which then finds them
                        // ready.
                        UnitsManager.setFftLength(UnitsManager.FFTLength.shortLength);

                        ScanScreenHelper.getInstance();
                        ScanScreenHelper.initializeListsWithData(result, allPackets);

                        //Initialize The Units Manager before main after drawer activity
                        UnitsManager unitsManager = new UnitsManager();
                        AwsSyncManager ref = AwsSyncManager.getInstance();

                        dismissProgressDialog();

                        RoutesManager.getInstance();
                        RoutesManager.setAccounts(accounts2);

                        Intent intent = new Intent(MainActivity.this, AfterDrawerActivity.class);
                        // Accounts implements Serializable, which lets the array travel as an
                        // intent extra. finish() removes this screen, so Back does not return to
                        // the sign-in form.
                        intent.putExtra("accounts",accounts2);
                        startActivity(intent);
                        finish();
                    }
                });


            }
        });
    }

    /**
     * One account the user can act in. It is filled either from the token's accounts claim or from
     * the user-info reply. isDefault and isSelected are only read in loadUserInfo; type -1 marks
     * an unknown type.
     */
    public static class Accounts implements Serializable {
        public String role;
        public String id;
        public String name;
        public Boolean isDefault;
        public Boolean isSelected;
        public int type;


        public Accounts(final Boolean isDefault, final Boolean isSelected, final int type, final String role, final String name, final String id) {
            this.role = role;
            this.id = id;
            this.name = name;
            this.isDefault = isDefault;
            this.isSelected = isSelected;
            this.type = type;
        }
    }

    @Override
    public void exceptionRaised(String Exep) {

    }

    @Override
    public void displaycurve(Bitmap curve) {

    }

    @Override
    public void displayUserInfo(String userinfo) {
        try {
            JSONObject obj = new JSONObject(userinfo);
            Log.w("USERINFOACTIVITY", userinfo.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void displaySerialInfo(String serial) {

    }

    /**
     * Reads the first line of a raw resource as space-separated signed byte values (-128 to 127)
     * into a 24580-byte array, and leaves the rest as zero. Example: "1 -2 3" gives [1, -2, 3, 0,
     * ...]. A value outside the byte range throws NumberFormatException, and more than 24580
     * values throw ArrayIndexOutOfBoundsException.
     */
    private byte[] loadString(int id) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(id)));
        String data = reader.readLine();
        reader.close();
        byte[] test = new byte[24580];
        String[] stringIndices = data.split(" ");
        for(int i = 0; i < stringIndices.length; i++) {
            test[i] = Byte.parseByte(stringIndices[i]);
        }

        return test;
    }



    @Override
    public void onMarkerClick(String algoResult, String locid) {

    }


    /**
     * Copies the root asset whose name matches the argument, ignoring case, into the cache
     * directory under the asset's own name, then opens it with showPdf. showPdf runs after the
     * loop even when no asset matched or the copy failed.
     */
    private void CopyAssetsbrochure(String filetocopy) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for(int i=0; i<files.length; i++) {
            String fn = files[i];

            if(fn.equalsIgnoreCase(filetocopy)) {
                try {
                    InputStream in = assetManager.open(fn);

                    // The caller checks the cache path getCacheDir()/name, so this target must
                    // stay in the same place.
                    OutputStream out = new FileOutputStream(getCacheDir() +"/"+ files[i]);
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                    break;
                } catch(Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
        }
        showPdf(filetocopy);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. It closes neither stream;
     * CopyAssetsbrochure closes and flushes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Shares the cached file through a FileProvider content URI, whose authority string must match
     * the provider declared for the app. The read-grant flag lets the chosen PDF viewer open a
     * file in private cache storage.
     */
    private void showPdf(String fname) {
        File pdfFile = new File(getCacheDir() + "/" + fname);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri generatedUri = FileProvider.getUriForFile(this, "com.melvenia.charilaolaliotis.iAlert.provider", pdfFile);
        intent.setDataAndType(generatedUri, "application/pdf");
        try {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.policy_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getResources().getString(R.string.no_viewer), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retrofit endpoints, resolved against base_url. Both send the device language, the app
     * version, the platform and the platform version as headers.
     */
    public interface Aws {
        @GET("api/v1/users/{email}/resetpassword")
        Call<ResponseBody> changeEmail(@Path("email") String email, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);

        @POST("api/v1/login")
        Call<ResponseBody> signIn(@Body signIn signIn, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);
    }

    /**
     * Gson serializes this body from its field names, giving {"userName": ..., "password": ...}.
     * Renaming a field changes the JSON key the login endpoint receives.
     */
    private class signIn {
        private String userName;
        private String password;

        private signIn(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

    }

    /**
     * Runs the validator for its view after every edit, so error labels update while the user
     * types. Views without a case here are ignored.
     */
    private class MyTextWatcher implements TextWatcher {

        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            switch (view.getId()) {
                case R.id.usernameET:
                    validateSignInEmail();
                    break;
                case R.id.passwordET:
                    validateSignInPassword();
                    break;
                case R.id.regemail:
                    validateEmail();
                    break;
                case R.id.regpassword:
                    validatePassword();
                    break;
                case R.id.regconfirmpassword:
                    validateConfirmPassword();
                    break;
                case R.id.regfirstname:
                    validateFirstName();
                    break;
                case R.id.reglastname:
                    validateLastName();
                    break;
                case R.id.regcompany:
                    validateCompanyName();
                    break;
            }
        }
    }

    /**
     * Builds the registration password error from the failed rules in a fixed order: digit,
     * uppercase, lowercase, special character. A length outside 12 to 15 appends the length rule
     * and returns at once, without the final punctuation step. The empty string means the password
     * is valid. Example: "Abcdefgh1234!" has 13 characters and passes every rule, so the result is
     * "".
     */
    private String errorMessageForPassword(String text) {
        String pwdValidation = getResources().getString(R.string.pwd_validation_initial);
        String contain = getResources().getString(R.string.pwd_validation_contain);
        String number = getResources().getString(R.string.pwd_validation_number);
        String letter = getResources().getString(R.string.pwd_validation_letter);
        String sletter = getResources().getString(R.string.pwd_validation_sletter);
        String character = getResources().getString(R.string.pwd_validation_character);
        String length = getResources().getString(R.string.pwd_validation_length);
        String and = getResources().getString(R.string.pwd_validation_and);
        ArrayList<Integer> count_error = new ArrayList<>();
        ArrayList<String> regMessage = new ArrayList<>();

        String message = "";
        boolean firstMatch = false;

        if (!passwordRegexes[1].matcher(text).matches()) {
            count_error.add(0);
            if (!firstMatch) {
                message += pwdValidation + contain + number;
                firstMatch = true;
            }
            regMessage.add(number);
        }

        if (!passwordRegexes[0].matcher(text).matches()) {
            count_error.add(1);
            if (firstMatch) {
                message += "," + letter;
            } else {
                message += pwdValidation + contain + letter;
                firstMatch = true;
            }
            regMessage.add(letter);
        }

        if (!passwordRegexes[3].matcher(text).matches()) {
            count_error.add(2);
            if (firstMatch) {
                message += "," + sletter;
            } else {
                message += pwdValidation + contain + sletter;
                firstMatch = true;
            }
            regMessage.add(sletter);
        }

        if (!passwordRegexes[2].matcher(text).matches()) {
            count_error.add(3);
            if (firstMatch) {
                message += "," + character;
            } else {
                message += pwdValidation + contain + character;
                firstMatch = true;
            }
            regMessage.add(character);
        }

        // Example: "abc" lacks a digit, an uppercase letter and a special character, and is too
        // short. It returns initial + contain + number, then "," + letter, "," + character, and
        // "," + and + length, with no period.
        if ((text.length() < 12)||(text.length() > 15)) {
            if (firstMatch) {
                message += "," + and + length;
            } else {
                message += pwdValidation + length;
                firstMatch = true;
            }
            return message;
        }


        // When the length is fine, the message is rebuilt from regMessage. One failure ends with
        // "."; two become "first,and second."; three or more become "first,middle,...,and last.".
        // Example: "abcdefghijkl1" lacks uppercase and special, giving initial + contain + letter
        // + "," + and + character + ".".
        if(firstMatch){
            if(count_error.size() == 1){
                message +=".";
            }else if(count_error.size() == 2){
                message = pwdValidation+contain;
                message += regMessage.get(0)+","+and+regMessage.get(1)+".";
            }else{
                int count = regMessage.size();
                message = pwdValidation+contain;
                message += regMessage.get(0);
                for( int i=1;i<count-1;i++){
                    message +=","+regMessage.get(i);
                }
                message +=","+and+regMessage.get(count-1)+".";
            }
        }

        return message;
    }

    /**
     * True only when all four patterns match. Unlike errorMessageForPassword, it does not check
     * the length.
     */
    private boolean isLegalPassword(String text) {
        for (int i = 0; i < passwordRegexes.length; i++) {
            if (!passwordRegexes[i].matcher(text).matches())
                return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {

        if(progressdialog != null){
            progressdialog.dismiss();
            progressdialog = null;
        }
        if(updateProgressAlertDialog != null){
            updateProgressAlertDialog.dismiss();
            updateProgressAlertDialog = null;
        }

        if(showResetPasswordAlertDialog != null){
            showResetPasswordAlertDialog.dismiss();
            showResetPasswordAlertDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Drops every view reference. After this runs, any listener, validator or network callback
     * that touches these fields throws NullPointerException, so it may only run once no further UI
     * events can arrive.
     */
    private void clearVariables() {

        username.setText(null);
        username = null;

        password.setText(null);
        password = null;

        signinemailError = null;
        signinpwdError = null;

        registerlayout = null;
        loginlayout = null;

        fraglayout = null;

        registerButton = null;

        forgotcredButton.setText(null);
        forgotcredButton = null;

        spinner = null;

        sendLoginButton = null;

        arrowIndexView.setImageDrawable(null);
        arrowIndexView = null;

        notice = null;


        regusername = null;
        regemail = null;
        regemailError = null;
        regpassword = null;
        regpasswordError = null;

        regconfirm = null;
        regconfirmError = null;

        regfirsname = null;
        regfirsnameError = null;

        reglastname = null;
        reglastnameError = null;

        regcompany= null;
        regcompanyError = null;

        regaddress = null;

        regcountry = null;

        productAlerts = null;

        salesNotify = null;

        agreeTerms = null;
        agreeTerms1 = null;
        agreeTermsError1 = null;

        agreePrivacy = null;
        agreeTerms2 = null;
        agreeTermsError2 = null;

        openRegisterButton = null;
        loginbutton = null;

    }

    private void getCountryData(ArrayList<OnCountriesAndMarketsCompletionHandler.Value> c) {
        // The plain adapter set first is replaced at once by a NothingSelectedSpinnerAdapter that
        // wraps it with the spinner_row_nothing_selected layout.
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, c);
        spinner.setAdapter(arrayAdapter);

        spinner.setAdapter(new NothingSelectedSpinnerAdapter(
                arrayAdapter,

                R.layout.spinner_row_nothing_selected,

                MainActivity.this));
    }

    /**
     * The View argument is not used; the reset dialog is built the same way whichever view was
     * tapped.
     */
    private void remindUser(View v){
        getUserInfo();
    }

    /**
     * Shows the reset-password dialog. Reset closes it, hides the keyboard 1 ms later, and either
     * shows an error dialog or starts resetPassAWS; Cancel only closes it and hides the keyboard.
     */
    private void getUserInfo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.reset_password_dialog, null);

        builder.setView(customView);

        final EditText input = customView.findViewById(R.id.email_text);
        final TextView reset = customView.findViewById(R.id.reset_password_reset);
        final TextView cancel = customView.findViewById(R.id.reset_password_cancel);
        final AlertDialog dialog = builder.create();

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = input.getEditableText().toString().trim();

                dialog.cancel();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus() != null) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }, 1);

                if(!email.isEmpty() && !email.matches("([a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?)")) {
                    showResetPasswordError(getResources().getString(R.string.email_validation));
                } else if (!email.isEmpty()) {
                    resetPassAWS(email);
                } else {
                    showResetPasswordError(getResources().getString(R.string.reg_email_error));
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus() != null) {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }, 1);
            }
        });

        dialog.show();

    }

    /**
     * Turns the open progress dialog into a result dialog with an OK button; an empty header hides
     * the title view. Nothing happens when no progress dialog exists, and nothing is shown while
     * finishing. progressdialog is not nulled, so a later startDrawer does not open a new progress
     * dialog.
     */
    private void updateProgressDialog(String header , String message){
        if(progressdialog != null){

            ProgressBar pBar = progressdialog.findViewById(android.R.id.progress);
            pBar.setVisibility(View.GONE);
            pBar.setAlpha(0.0f);
            progressdialog.setCancelable(true);
            progressdialog.setCanceledOnTouchOutside(true);
            progressdialog.dismiss();

            View title = View.inflate(this, R.layout.dialog_message_title, null);
            TextView dtitle = title.findViewById(R.id.message_textview);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
            builder.setCustomTitle(title);

            dtitle.setText(header);

            if(header.isEmpty()) {
                title.setVisibility(View.GONE);
            }

            builder.setMessage(message);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The OK tap can arrive after the activity is destroyed; in that case the
                    // dialog is left alone.
                    if(isDestroyed()){
                        return;
                    }

                    dialog.dismiss();
                }
            };

            builder.setPositiveButton(R.string.register_cloud_ok, listener);
            if(!isFinishing()) {
                updateProgressAlertDialog = builder.create();
                updateProgressAlertDialog.show();
            }
        }
    }

    /**
     * Unlike updateProgressDialog, this needs no progress dialog: it always builds a dialog titled
     * with the reset error, unless the activity is finishing.
     */
    private void showResetPasswordError(String message){

        View title = View.inflate(this, R.layout.dialog_message_title, null);
        TextView dtitle = title.findViewById(R.id.message_textview);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        builder.setCustomTitle(title);

        dtitle.setText(getResources().getString(R.string.reset_error));

        builder.setMessage(message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if(isDestroyed()){
                    return;
                }

                dialog.dismiss();
            }
        };

        builder.setPositiveButton(R.string.register_cloud_ok, listener);
        if(!isFinishing()) {
            showResetPasswordAlertDialog = builder.create();
            showResetPasswordAlertDialog.show();
        }
    }

    private boolean validateSignInEmail() {

        boolean success = true;

        String email = username.getText().toString().trim();
        if (!email.isEmpty() && !email.matches("^[a-zA-Z0-9.!#$%&'+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:.[a-zA-Z0-9-]+){1,3}$")) {
            signinemailError.setVisibility(View.VISIBLE);
            signinemailError.setText(getResources().getString(R.string.email_validation));
            success = false;
        } else if (!email.isEmpty()) {
            signinemailError.setVisibility(View.GONE);
        } else {
            signinemailError.setVisibility(View.VISIBLE);
            signinemailError.setText(getResources().getString(R.string.reg_email_error));
            success = false;
        }

        return success;
    }

    /**
     * Sign-in only requires a non-empty password; the strength rules apply to registration alone.
     */
    private boolean validateSignInPassword() {

        boolean success = true;

        String password1 = password.getText().toString().trim();
        if (password1.isEmpty()) {
            success = false;
            signinpwdError.setVisibility(View.VISIBLE);
            signinpwdError.setText(getResources().getString(R.string.reg_password_error));
        } else {
            signinpwdError.setVisibility(View.GONE);
        }
        return success;
    }

    /**
     * Both validators run before the results are combined, so one submit refreshes both error
     * labels instead of stopping at the first failure.
     */
    private boolean validateSignInForm() {

        boolean validSignInEmail = validateSignInEmail();
        boolean validSignInPassword = validateSignInPassword();

        return validSignInEmail && validSignInPassword;
    }

    /**
     * Same pattern and three outcomes as the sign-in e-mail check, but it updates the registration
     * e-mail label.
     */
    private boolean validateEmail() {

        boolean success = true;

        String email = regemail.getText().toString().trim();
        if (!email.isEmpty() && !email.matches("^[a-zA-Z0-9.!#$%&'+/=?^_`{|}~-]+@[a-zA-Z0-9-]+(?:.[a-zA-Z0-9-]+){1,3}$")) {
            regemailError.setVisibility(View.VISIBLE);
            regemailError.setText(getResources().getString(R.string.email_validation));
            success = false;
        } else if (!email.isEmpty()) {
            regemailError.setVisibility(View.GONE);
        } else {
            regemailError.setVisibility(View.VISIBLE);
            regemailError.setText(getResources().getString(R.string.reg_email_error));
            success = false;
        }

        return success;

    }

    /**
     * An empty error string means valid. For an empty field the required message replaces the rule
     * list, which would otherwise name every rule.
     */
    private boolean validatePassword() {

        String pass = regpassword.getText().toString().trim();
        String error = errorMessageForPassword(pass);
        if (error.equals("")) {
            regpasswordError.setVisibility(View.GONE);
            return true;
        } else {
            if (!pass.isEmpty()) {
                regpasswordError.setVisibility(View.VISIBLE);
                regpasswordError.setText(error);
            } else {
                regpasswordError.setVisibility(View.VISIBLE);
                regpasswordError.setText(getResources().getString(R.string.reg_password_error));
            }
            return false;
        }

    }

    /**
     * Compares the trimmed confirmation with the trimmed password. Empty shows the required error,
     * different text shows the mismatch error, and equal text hides the label. Example: "Pass"
     * against "Pass " matches after trimming.
     */
    private boolean validateConfirmPassword() {

        String pass = regpassword.getText().toString().trim();
        String confirmpass = regconfirm.getText().toString().trim();

        if ((!confirmpass.isEmpty() && !confirmpass.equals(pass))){
            regconfirmError.setVisibility(View.VISIBLE);
            regconfirmError.setText(getResources().getString(R.string.confirm_password_validation));
            return false;
        } else if(!confirmpass.isEmpty()){
            regconfirmError.setVisibility(View.GONE);
        }  else {
            regconfirmError.setVisibility(View.VISIBLE);
            regconfirmError.setText(getResources().getString(R.string.reg_confirm_password_error));
            return false;
        }
        return true;


    }

    /**
     * While the sign-in form shows, this clears its label and returns true. That keeps hidden
     * registration fields from blocking anything or showing errors.
     */
    private boolean validateFirstName() {

        boolean success = true;

        if ((regfirsname.getText().toString().trim().equals("")  && !loginDisplay)) {
            regfirsnameError.setVisibility(View.VISIBLE);
            regfirsnameError.setText(getResources().getString(R.string.reg_first_name_error));
            success = false;
        } else {
            regfirsnameError.setVisibility(View.GONE);
        }

        return success;

    }

    private boolean validateLastName() {
        boolean success = true;

        if ((reglastname.getText().toString().trim().equals("") && !loginDisplay)) {
            reglastnameError.setVisibility(View.VISIBLE);
            reglastnameError.setText(getResources().getString(R.string.reg_last_name_error));
            success = false;
        } else {
            reglastnameError.setVisibility(View.GONE);
        }

        return success;

    }

    private boolean validateCompanyName() {

        boolean success = true;

        if ((regcompany.getText().toString().trim().equals("") && !loginDisplay)) {
            regcompanyError.setVisibility(View.VISIBLE);
            regcompanyError.setText(getResources().getString(R.string.reg_company_name_error));
            success = false;
        } else {
            regcompanyError.setVisibility(View.GONE);
        }

        return success;

    }

    /**
     * Only shows the two consent errors, never hides them; the checkbox listeners hide them when a
     * box is ticked. On the sign-in form it always returns true.
     */
    private boolean validateAgreeTerms(){


        boolean success = true;

        if (!agreeTerms.isChecked() && !loginDisplay){
            agreeTermsError1.setVisibility(View.VISIBLE);
            success = false;
        }

        if (!agreePrivacy.isChecked() && !loginDisplay){
            agreeTermsError2.setVisibility(View.VISIBLE);
            success = false;
        }

        return success;

    }
    /**
     * Every validator runs before the results are combined, so one submit marks every faulty
     * registration field at once.
     */
    private boolean validateRegisterForm() {

        boolean validEmail = validateEmail();
        boolean validPassword = validatePassword();
        boolean validConfirmPassword = validateConfirmPassword();
        boolean validFirstName = validateFirstName();
        boolean validLastName = validateLastName();
        boolean validCompanyName = validateCompanyName();
        boolean validAgreeTerms = validateAgreeTerms();

        return (validEmail && validPassword && validConfirmPassword && validFirstName && validLastName && validCompanyName && validAgreeTerms);
    }

    /**
     * Focus loss only shows a required error when a field is left empty on the form currently
     * showing; these handlers never hide errors. Hiding and format errors come from MyTextWatcher.
     * The empty focus-gained branches do nothing.
     */
    private void setupOnFocusAndTextChangeListeners() {

        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String email = username.getText().toString().trim();

                if (!hasFocus && loginDisplay) {
                    if (email.equals("")) {
                        signinemailError.setVisibility(View.VISIBLE);
                        signinemailError.setText(getResources().getString(R.string.reg_email_error));
                    }
                } else if (hasFocus && loginDisplay) {

                }

            }
        });

        username.addTextChangedListener(new MyTextWatcher(username));

        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String pass = password.getText().toString().trim();

                if (!hasFocus && loginDisplay) {
                    if (pass.equals("")) {
                        signinpwdError.setVisibility(View.VISIBLE);
                        signinpwdError.setText(getResources().getString(R.string.reg_password_error));
                    }
                } else if (hasFocus && loginDisplay) {

                }

            }
        });

        password.addTextChangedListener(new MyTextWatcher(password));


        regemail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String email = regemail.getText().toString().trim();

                if (!hasFocus && !loginDisplay) {
                    if (email.equals("")) {
                        regemailError.setVisibility(View.VISIBLE);
                        regemailError.setText(getResources().getString(R.string.reg_email_error));
                    }
                } else if (hasFocus && !loginDisplay) {

                }

            }
        });

        regemail.addTextChangedListener(new MyTextWatcher(regemail));

        regpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String pass = regpassword.getText().toString().trim();

                if (!hasFocus && !loginDisplay) {
                    if (pass.equals("")) {
                        regpasswordError.setVisibility(View.VISIBLE);
                        regpasswordError.setText(getResources().getString(R.string.reg_password_error));
                    }
                } else if (hasFocus && !loginDisplay) {

                }

            }
        });

        regpassword.addTextChangedListener(new MyTextWatcher(regpassword));

        regconfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String confirmpass = regconfirm.getText().toString().trim();

                if (!hasFocus && !loginDisplay) {
                    if (confirmpass.equals("")) {
                        regconfirmError.setVisibility(View.VISIBLE);
                        regconfirmError.setText(getResources().getString(R.string.reg_confirm_password_error));
                    }
                } else if (hasFocus && !loginDisplay) {

                }

            }
        });

        regconfirm.addTextChangedListener(new MyTextWatcher(regconfirm));

        regfirsname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String firstname = regfirsname.getText().toString().trim();

                if (!hasFocus && !loginDisplay) {
                    if (firstname.equals("")) {
                        regfirsnameError.setVisibility(View.VISIBLE);
                        regfirsnameError.setText(getResources().getString(R.string.reg_first_name_error));
                    }
                } else if (hasFocus && !loginDisplay) {

                }

            }
        });

        regfirsname.addTextChangedListener(new MyTextWatcher(regfirsname));

        reglastname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String lastname = reglastname.getText().toString().trim();

                if (!hasFocus && !loginDisplay) {
                    if (lastname.equals("")) {
                        reglastnameError.setVisibility(View.VISIBLE);
                        reglastnameError.setText(getResources().getString(R.string.reg_last_name_error));
                    }
                } else if (hasFocus && !loginDisplay) {

                }

            }
        });

        reglastname.addTextChangedListener(new MyTextWatcher(reglastname));

        regcompany.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                String companyname = regcompany.getText().toString().trim();

                if (!hasFocus && !loginDisplay) {
                    if (companyname.equals("")) {
                        regcompanyError.setVisibility(View.VISIBLE);
                        regcompanyError.setText(getResources().getString(R.string.reg_company_name_error));
                    }
                } else if (hasFocus && !loginDisplay) {

                }

            }
        });

        regcompany.addTextChangedListener(new MyTextWatcher(regcompany));

        // Ticking a box hides its consent error and unticking shows it, but only while the
        // registration form is showing.
        agreeTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && !loginDisplay) {
                    agreeTermsError1.setVisibility(View.VISIBLE);
                } else if (isChecked && !loginDisplay) {
                    agreeTermsError1.setVisibility(View.GONE);
                }
            }
        });

        agreePrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked && !loginDisplay) {
                    agreeTermsError2.setVisibility(View.VISIBLE);
                } else if (isChecked && !loginDisplay) {
                    agreeTermsError2.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * With a connection, it trims every registration field and writes the value back, validates
     * the whole form, and registers only if every check passes. With no connection it only shows a
     * toast.
     */
    private void openRegister(View view) {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String regCompanyName = regusername.getText().toString().trim();
            String regEmail = regemail.getText().toString().trim();
            String regPass = regpassword.getText().toString().trim();
            String regConPass = regconfirm.getText().toString().trim();
            String regFristName = regfirsname.getText().toString().trim();
            String regLastName = reglastname.getText().toString().trim();
            String regCompName = regcompany.getText().toString().trim();
            String regaddresst = regaddress.getText().toString().trim();
            String regcountryname = regcountry.getText().toString().trim();

            regusername.setText(regCompanyName);
            regemail.setText(regEmail);
            regpassword.setText(regPass);
            regconfirm.setText(regConPass);
            regfirsname.setText(regFristName);
            reglastname.setText(regLastName);
            regcompany.setText(regCompName);
            regaddress.setText(regaddresst);
            regcountry.setText(regcountryname);

            if (!validateRegisterForm()) {
                return;
            }

            registerUser();
            return;
        }
        Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
    }

   /**
    * Shows the terms dialog with its asset fonts. Agree either registers (when register is true)
    * or ticks the terms box; Disagree unticks it. The license link opens the cached terms PDF and
    * copies it from the assets first if it is not cached yet.
    */
   private void showTACDialog(final boolean register){
        LayoutInflater inflater = LayoutInflater.from(this);
        final AlertDialog alert = new AlertDialog
                .Builder(this)
                .setView(inflater.inflate(R.layout.new_user_dialog, null))
                .setCancelable(true)
                .show();

        TextView title = alert.findViewById(R.id.custom_dialog_title);

        Typeface BWBold = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");
        title.setTypeface(BWBold);

        TextView privacy = alert.findViewById(R.id.privacy_p);
        privacy.setTypeface(BWBold);

        TextView license = alert.findViewById(R.id.lic_agreement);
        license.setTypeface(BWBold);

        Button aggree = alert.findViewById(R.id.agree_button);

        Typeface AGBook = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf");

        aggree.setTypeface(AGBook);

        Button disagree = alert.findViewById(R.id.disagree_button);

        Typeface AGBook1 = Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Book.ttf");

        disagree.setTypeface(AGBook1);

        aggree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(register) {
                    registerUser();
                } else {
                    agreeTerms.setChecked(true);
                }
                alert.dismiss();
            }
        });

        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeTerms.setChecked(false);
                alert.dismiss();
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lan = Locale.getDefault().getLanguage();
            }
        });

        license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lan = Locale.getDefault().getLanguage();

                //Launch pdf
                File f = new File(MainActivity.this.getCacheDir()+"/mobileapptermsconditions.pdf");
                // The cache path built here must match the target that CopyAssetsbrochure writes,
                // so that later taps open the cached copy without copying again.
                if (!f.exists())
                    CopyAssetsbrochure("mobileapptermsconditions.pdf");
                else
                    showPdf("mobileapptermsconditions.pdf");
            }
        });
    }

    /**
     * Reads the matching asset one byte at a time into a 100000-byte buffer and trims it to the
     * bytes read. Bytes 52 to 24631 are copied into the 24580-byte payload, so byte k lands at k -
     * 52. It returns after the first matching asset; an exception is logged and the loop goes on.
     */
    private void CopyTWF(String filetocopy) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for(int i=0; i<files.length; i++) {
            String fn = files[i];

            if(fn.equalsIgnoreCase(filetocopy)) {
                try {
                    InputStream in = assetManager.open(fn);
                    int tmpbyte;
                    byte in_full_byte_array[] = new byte[100000];
                    int readBytes = 0;
                    while((tmpbyte = in.read()) != -1){
                        in_full_byte_array[readBytes] = (byte)tmpbyte;
                        readBytes++;
                    }
                    byte in_byte_array[] = new byte[readBytes];
                    System.arraycopy(in_full_byte_array, 0,in_byte_array, 0, readBytes);
                    byte payloadArray[] = new byte[24580];
                    for(int k = 0; k < readBytes; k++){
                        byte aChar = in_byte_array[k];
                        if(k>=52 && k <= 24631) {
                            payloadArray[k-52] = aChar;
                        }
                    }

                    //use java.nio.ByteBuffer to process byte[] one-by-one nicely
                    ByteBuffer bb = ByteBuffer.wrap(in_byte_array);
                    long spm = bb.getLong();
                    int rpm = bb.getInt();
                    long fulldelta = bb.getLong();
                    long startDT = bb.getLong();
                    long steelRodTimestamp = bb.getLong();
                    long steelRodValue = bb.getLong();
                    long locatorSN = bb.getLong();
                    int locatorType = bb.getInt();

                    int tempRPM = TWFRecord.parseTimestamp(payloadArray);
                    Date date=new Date(startDT);
                    Calendar cal=Calendar.getInstance();
                    cal.setTime(date);
                    // Moves the start time back by rpm - tempRPM seconds. Example: rpm 100 and a
                    // parsed 40 move startDT back 60 seconds.
                    cal.add(Calendar.SECOND, -(rpm - tempRPM));
                    cal.getTime();

                    in.close();
                    return;
                } catch(Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }
        }
    }

    /**
     * Keeps the registered e-mail as the user id and user name, so the sign-in form shows it.
     */
    private void saveregdata() {
        String email = regemail.getText().toString().trim();
        KeyStoreController.getKeyStore().setPreference(GlobalDefaults.userid, email);
        KeyStoreController.getKeyStore().setPreference("username", email);
    }


    /**
     * Empties the registration form.
     */
    private void clearregdata() {
        regemail.setText("");
        regpassword.setText("");
        regconfirm.setText("");
        regfirsname.setText("");
        reglastname.setText("");
        regcompany.setText("");
        productAlerts.setChecked(false);
        salesNotify.setChecked(false);
        agreeTerms.setChecked(false);
        agreePrivacy.setChecked(false);
        // Emptying the fields runs their validation; the emptied form shows no errors.
        regemailError.setVisibility(View.GONE);
        regpasswordError.setVisibility(View.GONE);
        regconfirmError.setVisibility(View.GONE);
        regfirsnameError.setVisibility(View.GONE);
        reglastnameError.setVisibility(View.GONE);
        regcompanyError.setVisibility(View.GONE);
        agreeTermsError1.setVisibility(View.GONE);
        agreeTermsError2.setVisibility(View.GONE);
    }

    /**
     * Posts the trimmed registration with the two subscription flags. The progress dialog is
     * created before the call is queued, so the reply can be shown in it. On a 2xx reply it stores
     * the e-mail, empties the form and switches to sign-in with the e-mail filled in. On an error
     * reply it only shows the error and resets the sign-in fields.
     */
    private void registerUser() {

        String email = regemail.getText().toString().trim();
        String password = regpassword.getText().toString().trim();
        String firstname = regfirsname.getText().toString().trim();
        String lastname = reglastname.getText().toString().trim();
        String company = regcompany.getText().toString().trim();

        Boolean prodalertsVal =  productAlerts.isChecked();
        Boolean salesnotVal =  salesNotify.isChecked();

        // These two keys are sent as they are inside the "subscriptions" object of the sign-up
        // body.
        HashMap<String, Boolean> subscriptions = new HashMap<>();

        subscriptions.put("productAlerts", prodalertsVal);
        subscriptions.put("veryLimitedNotificationsOfSales", salesnotVal);

        Registration reg = new Registration(email, firstname, lastname, company, password, subscriptions);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60,TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        SignUp signupapi = retrofit.create(SignUp.class);

        Call<ResponseBody> call  = signupapi.registerUser(reg, Locale.getDefault().getLanguage(), ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(), ITTiAlertGetiAlertData.getPlatformVersion());

        progressdialog = ProgressDialog.show(this, getString(R.string.register), getString(R.string.wait_registering));
        progressdialog.setIndeterminate(true);
        ProgressBar pBar = progressdialog.findViewById(android.R.id.progress);
        pBar.setAlpha(1.0f);
        progressdialog.setCancelable(false);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String result = null;
                    String registerResult;
                    try {
                        result = response.body().string();

                        JSONObject obj = new JSONObject(result);

                        registerResult = (String) obj.get("message");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        registerResult = e.getLocalizedMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                        registerResult = e.getLocalizedMessage();
                    }

                    // saveregdata must run before clearregdata, because it reads the e-mail field
                    // that clearregdata empties. Switching to sign-in then fills the e-mail from
                    // the stored user id and blanks the password.
                    saveregdata();
                    clearregdata();

                    authenticateLogin(null);

                    username.setText(KeyStoreController.getKeyStore().getString("userid",""));
                    // The qualified name is needed because the local variable password, the typed
                    // registration password, hides the field with the same name here.
                    MainActivity.this.password.setText("");
                    signinpwdError.setVisibility(View.GONE);

                    // A 2xx reply whose body cannot be parsed still counts as registered; the
                    // exception text just replaces the server message in the dialog.
                    updateProgressDialog("", registerResult);
                } else {

                    String error = null;
                    String regerror = null;

                    try {
                        error = response.errorBody().string();
                        JSONObject obj = new JSONObject(error);
                        regerror  = (String) obj.get("message");

                    } catch (Exception e) {
                        regerror = e.getLocalizedMessage();
                    }

                    // A rejected registration still resets the sign-in e-mail to the stored user
                    // id and clears the sign-in password before showing the error.
                    username.setText(KeyStoreController.getKeyStore().getString("userid",""));
                    MainActivity.this.password.setText("");
                    signinpwdError.setVisibility(View.GONE);
                    updateProgressDialog(getString(R.string.signin_error), regerror);

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                String error;

                // Same precedence as in the other onFailure handlers: a certificate-path message
                // or an SSLHandshakeException gets the SSL help text, any other message is shown
                // as it is, and nothing usable gets the generic error.
                if (t != null && t.getMessage() != null &&
                        t.getMessage().equals("java.security.cert.CertPathValidatorException: Trust anchor for certification path not found.") ||
                        (t != null && t instanceof SSLHandshakeException)) {
                    error = getResources().getString(R.string.ssl_error1) + " \"https://www.vendor.example\", " + getResources().getString(R.string.ssl_error2) + " support@vendor.example";
                } else if (t != null && t.getMessage() != null) {
                    error = t.getMessage();
                } else {
                    error = getResources().getString(R.string.server_com_error);
                }

                updateProgressDialog(getString(R.string.signin_error), error);
            }
        });
    }

    /**
     * Maps the storage state to two flags: mounted means readable and writable, mounted read-only
     * means readable only, and any other state means neither. The flags are printed.
     */
    private void checkExternalMedia(){
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Can't read or write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        System.out.println("\n\nExternal Media: readable="
                +mExternalStorageAvailable+" writable="+mExternalStorageWriteable);
    }

    /**
     * Fills a missing stored account name from accounts2, matching on the stored accountID; the
     * first match wins. accounts2 must be non-null when it is called.
     */
    private void checkAccountName(){
        String accountName = KeyStoreController.getKeyStore().getString("accountName", "");

        if(accountName.isEmpty()){
            String id = KeyStoreController.getKeyStore().getString("accountID", "");

            for(int i = 0; i < accounts2.length; i++){
                if(accounts2[i].id.equals(id)){
                    KeyStoreController.getKeyStore().setPreference("accountName", accounts2[i].name);
                    break;
                }
            }
        }
    }

    /**
     * -1 is the "unknown type" value, the same one openSession stores when the token does not list
     * the selected account. In that case the type is filled from the matching entry in accounts2.
     */
    private void checkAccountType(){
        int accountType = KeyStoreController.getKeyStore().getInt("accountType", -1);

        if(accountType == -1){
            String id = KeyStoreController.getKeyStore().getString("accountID", "");

            for(int i = 0; i < accounts2.length; i++){
                if(accounts2[i].id.equals(id)){
                    KeyStoreController.getKeyStore().setPreference("accountType", accounts2[i].type);
                    break;
                }
            }
        }
    }
    /**
     * Gson builds the sign-up body from these field names: email, firstName, lastName,
     * companyName, password and the subscriptions map of flag names to Booleans.
     */
    private static class Registration {

        public String email;
        public String firstName;
        public String lastName;
        public String companyName;
        public String password;
        public HashMap<String, Boolean> subscriptions;

        public Registration(String email, String firstName, String lastName, String companyName, String password, HashMap subscriptions) {
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.companyName = companyName;
            this.password = password;
            this.subscriptions = subscriptions;
        }
    }

    /**
     * Resolved against base_url, like the sign-in endpoint, and sent with the same four headers.
     */
    private interface SignUp {
        @POST("api/v1/signup")
        Call<ResponseBody> registerUser(@Body Registration registration, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);
    }
}
