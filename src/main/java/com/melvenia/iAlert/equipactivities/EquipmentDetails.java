/*
 * Shows and edits two versions of one asset's equipment record: the current details and the
 * as-built details. Both are built as forms from the same field lists, and a segmented control
 * switches between them. Loading runs as a chain of server calls: drop-down values first, then
 * either the single foreign asset or the current/as-built pair. Each reply is translated through
 * fieldsMapping into equipmentDetails or asBuiltEquipmentDetails before setupForm builds the
 * views. The mode field (1 current, 2 as-built) decides which controllers, titles and field lists
 * every helper returns. Saving sends the current asset first, and only after that succeeds sends
 * the as-built update, create or delete chosen by the asBuilt flags.
 */
package com.melvenia.iAlert.equipactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.transition.Explode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.EquipRecord;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.MutableSelectionController;
import com.melvenia.charilaolaliotis.iAlert.form.SectionController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnEquipInfoCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetSerialNoHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendAnsiCompetitorsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendFramesCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendPositionsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendSerialCheckCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendSizeCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing the current and the as-built equipment details of the active sensor's asset.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface{

    // ALL EQUIPMENT DETAIL KEYS
    public static final String equipmentName                        = "NAME";
    /**
     * Each key in this block serves at once as a form element name, a key of the detail maps and a
     * key of the controller maps. fieldsMapping ties server field names to these keys, and the
     * construct*Body methods walk that link backwards when saving, so renaming a key here changes
     * what is sent to the server.
     */
    public static final String equipmentTypeSelect                  = "EQUIPMENT_TYPE";
    public static final String equipmentImage                       = "IMAGE";
    public static final String equipmentNumber                      = "NUMBER";
    public static final String equipmentLocation                    = "LOCATION";
    public static final String equipmentIsITTProduct                = "isITTProduct";

    /**
     * MANUFACTURE and SERIAL_NO drive the serial-number lookups. Their form values are read back
     * by the change and focus listeners, so these keys must match the names used there.
     */
    public static final String equipmentManufacturer = "MANUFACTURE";
    public static final String equipmentSerialNumber = "SERIAL_NO";

    public static final String equipmentSTGroup = "GROUP";
    public static final String equipmentSTSize = "PUMP SIZE";
    public static final String equipmentSTModel = "MODEL";
    public static final String equipmentSTImpMat =  "IMPELLER MATERIAL";
    public static final String equipmentSTDriverType =  "DRIVER TYPE";
    public static final String equipmentSTDriverSpeed =  "DRIVER SPEED";
    public static final String equipmentSTDriverSpeedType =  "SPEED TYPE";
    public static final String equipmentSTImpDiam =  "IMPELLER DIA (IN)";
    public static final String equipmentSTCasingMat =  "CASING MATERIAL";
    public static final String equipmentSTMotorVolts =  "MOTOR VOLTS";
    public static final String equipmentSTMotorFreq =  "MOTOR FREQUENCY";
    public static final String equipmentSTMotorPhase =  "MOTOR PHASE";
    public static final String equipmentSTComments =  "COMMENTS";
    public static final String equipmentSTNumberOfImpVanes = "Number of Impeller Vanes";
    public static final String equipmentSTShaftMat =  "SHAFT MATERIAL";
    public static final String equipmentSTShaftSlMat =  "SLEEVE MATERIAL";
    public static final String equipmentSTSealChType =  "ST.BOX-SEAL CHAMBER TYPE";
    public static final String equipmentSTMechSeal =  "MECHANICAL SEAL";
    public static final String equipmentSTMechSealPN =  "MECHANICAL SEAL - PART NUMBER";


    /**
     * FAN_BLADES is an optional row. showProperFormFields shows or hides it by equipment type id,
     * and checkForChanges drops it when it was absent on load and is still blank.
     */
    public static final String equipmentFanBlades = "FAN_BLADES";

    /**
     * Bearing keys contain spaces and a slash, and the same exact strings appear in
     * getBearingsFields and getControllerTitles; the three places must stay identical or lookups
     * return null.
     */
    public static final String equipmentDriverBearingType = "Drive end - Bearing Type";
    public static final String equipmentDriverBearingSN = "Drive end - Bearing S/N";
    public static final String equipmentDriverBSF = "Drive end - BSF";
    public static final String equipmentDriverBPFI = "Drive end - BPFI";
    public static final String equipmentDriverBPFO = "Drive end - BPFO";
    public static final String equipmentDriverCage = "Drive end - Cage";
    public static final String equipmentNonDriverBearingType = "Non drive end - Bearing Type";
    public static final String equipmentNonDriverBearingSN = "Non drive end - Bearing S/N";
    public static final String equipmentNonDriverBSF = "Non drive end - BSF";
    public static final String equipmentNonDriverBPFI = "Non drive end - BPFI";
    public static final String equipmentNonDriverBPFO = "Non drive end - BPFO";
    public static final String equipmentNonDriverCage = "Non drive end - Cage";
    public static final String equipmentBearingNumber = "BEARING_NO";
    /**
     * The two RPM keys contain a double space in "Driver Input  Speed RPM". onDriverTypeChange,
     * getNumericFields and getDriverFields repeat that exact text.
     */
    public static final String equipmentInputSpeedRPM = "Driver Input  Speed RPM";
    public static final String equipmentOutputSpeedRPM = "Driver Output Speed RPM";
    public static final String equipmentBearingOutterRace = "BEARING OUTER RACE";
    public static final String equipmentBearingInnerRace = "BEARING INNER RACE";

    /**
     * Hydraulic keys keep their trailing colon. "MOTOR HORSEPOWER:" in particular is looked up
     * with the colon by setUpHorsepowerField, handleEPrismHorsepowerValue and the save-body
     * builders.
     */
    public static final String equipmentHydService =  "SERVICE:";
    public static final String equipmentHydRatedFlow =  "RATED FLOW:";
    public static final String equipmentHydRatedTDH =  "RATED TDH:";
    public static final String equipmentHydRatedPower =  "RATED BRAKE HP:";
    public static final String equipmentHydLiquid =  "LIQUID:";
    public static final String equipmentHydTemperature =  "TEMPERATURE:";
    public static final String equipmentHydFluidVisc =  "FLUID VISCOSITY:";
    public static final String equipmentHydSpecGravity =  "SPECIFIC GRAVITY:";
    public static final String equipmentHydMotorHP =  "MOTOR HORSEPOWER:";
    public static final String equipmentHydNPSHR =  "NPSH R:";
    public static final String equipmentHydEfficiency =  "EFFICIENCY %:";


    // for numbered form
    private ViewGroup containerView1;
    /**
     * Each container is looked up and filled by recreateViews only on the first setupForm call in
     * its own mode. Later tab switches only toggle visibility, so the views, and anything typed
     * into them, persist for the life of the activity.
     */
    private ViewGroup containerView2;

    // for forms
    private FormController formController1;
    /**
     * formController2 is created lazily: when the as-built tab is first opened, or when
     * loadAssetPairInformation finds two assets. Every method that writes to the as-built form
     * checks it for null first.
     */
    private FormController formController2;

    /**
     * Taken from ScanScreenHelper in onCreate only when the intent carries extras. The asset id is
     * read from it, and it is given the asset id again after a successful load or save.
     */
    private ITTPeripheral peripheral;
    /**
     * 1 selects the current-details form and 2 the as-built form. getControllers,
     * getControllerTitles and the field-list getters all branch on it, so code that switches forms
     * must set mode before calling them.
     */
    private int mode;
    private String eqtype;
    /**
     * Current details keyed by form field name. They are filled from the server on load and
     * overwritten from form 1 before comparing or saving.
     */
    private HashMap<String, String> equipmentDetails;
    /**
     * As-built details keyed by form field name. They are filled from the second asset in
     * loadAssetPairInformation or by the serial lookups, and emptied when the equipment type
     * changes.
     */
    private HashMap<String, String> asBuiltEquipmentDetails;
    private RadioButton radiobutton1, radiobutton2;
    private String strdata;
    private boolean js;
    private String serialtochange;
    private String mydevice;
    private List<String> downloadedmanufactures;
    private String manufacture;
    private ProgressDialog progressdialog;
    /**
     * Database writes are posted to this handler instead of being made inline in the server
     * callbacks.
     */
    private Handler databaseHandler;
    private  EditTextController serialtextcontroller;

    // generic form elements
    private FormSectionController section;

    // form controllers for equipment details fields
    private FormSectionController generalSection1, driverSection1, constructionSection1, bearingsSection1;
    private FormSectionController generalSection2, driverSection2, constructionSection2, bearingsSection2;
    private FormSectionController driversection, constructsection, bearingsection;

    // controller types
    private final String controllerTypeDropDown    = "controllerTypeDropDown";
    private final String controllerTypeNumeric      = "controllerTypeNumeric";
    private final String controllerTypeText         = "controllerTypeNumeric";
    private final String controllerTypeLabel        = "controllerTypeLabel";

    // labels
    private ArrayList<String> labelFields;

    // controllers
    private HashMap<String, FormElementController> controllers1 = new HashMap<>();
    /**
     * createController registers every new row in the map of the current mode. Form 1's rows
     * therefore live in controllers1 and form 2's in controllers2, even though both use the same
     * keys.
     */
    private HashMap<String, FormElementController> controllers2 = new HashMap<>();

    // controller titles
    private HashMap<String, String> controllerTitles1;
    /**
     * Both title maps are rebuilt on every getControllerTitles call, so entries put into a
     * returned map last only until the next call.
     */
    private HashMap<String, String> controllerTitles2;

    // dropdown values
    private HashMap<String, ArrayList<String>> dropdownFields;

    // data fields
    private ArrayList<String> requiredFields;
    /**
     * Numeric field lists are cached per mode. Both hold the same four keys, which
     * createController turns into number-validated text rows.
     */
    private ArrayList<String> numericFields1;
    private ArrayList<String> numericFields2;

    // general fields
    private ArrayList<String> generalFields1;
    private ArrayList<String> generalFields2;

    // driver fields
    private ArrayList<String> driverFields1;
    private ArrayList<String> driverFields2;

    // construction fields
    private ArrayList<String> constructionFields1;
    private ArrayList<String> constructionFields2;

    // bearing fields
    private ArrayList<String> bearingsFields1;
    private ArrayList<String> bearingsFields2;

    // hydraulic fields
    private ArrayList<String> hydraulicFields1;
    private ArrayList<String> hydraulicFields2;

    // hydraulic section control
    private FormSectionController hydraulicSection1;
    private FormSectionController hydraulicSection2;
    private FormSectionController hydraulicsection;

    // progress dialog shown while the asset is retrieved
    private SimpleDialog dialog;

    // top level selection control; manufacturerSelection selects the equipment manufacturer
    private SelectionController seca1, manufacturerSelection = new SelectionController(this, "MANUFACTURE", "Manufacture", true,
            "MANUFACTURE", Arrays.asList("Goulds", "ABS", "Afton", "Akayr", "Alfa Laval", "Allweiler",
            "Amarinth", "Amerincan-Marhr", "Andritz Fosan", "Ansimag", "Other"), true);

    // top level selections for equipment type
    private List<String> equiptypelist = Arrays.asList("Pump", "Fan", "Compressor", "Generator", "Mixer", "Motor", "Gea");

    // top level selections for driver type
    private List<String> drivertypelist = Arrays.asList("Electric Motor", "Direct", "GearBox", "Belt", "Other");

    // top level selections for speed type
    private List<String> speedtypelist = Arrays.asList("Fixed Speed", "Variable Speed", "Other");

    // selections for manufacturer
    private List<String> manufacturers = Arrays.asList("Baldor", "LEESON", "Magnetek Motors Inc."
            , "Marathon Electric", "Emerson Electric", "Lincoln Electric", "Fasco", "General Electric Inc.",
            "Westinghouse Electric", "WEG", "TECO Westinghouse", "U.S. MOTORS", "Century Motors", "Siemens",
            "GE Motors", "Toshiba", "Brook Crompton", "Reliance", "Regal Beloit", "Reuland Electric",
            "Nidex", "Yaskawa");

    // segmented group for forms
    private SegmentedGroup segroup;

    /**
     * Snapshot of equipmentDetails taken right after a successful load and refreshed after each
     * successful save. checkForChanges compares the form against it to decide whether to prompt.
     */
    private HashMap<String, String> originalDetails;
    /**
     * isSensorForeign makes the whole screen read-only. SNCall and TorishimaCall latch once a
     * serial lookup has started, so checkForSNCall starts each lookup at most once before letting
     * a save go through.
     */
    private boolean isSensorForeign = false, SNCall = false, TorishimaCall = false, enterserial = false;
    /**
     * Server field name to form key. The load paths read it forwards, and the save-body builders
     * scan its values to go back from a form key to the server name.
     */
    private HashMap<String, String> fieldsMapping = new HashMap<>();
    private boolean hasSerialFocus;
    private DBHelper dbHelper       = DBHelper.getInstance();
    /**
     * Starts empty, is set from the peripheral in onCreate and is replaced by the foreign asset's
     * "id". The IMAGE and LOCATION click handlers do nothing while it is empty.
     */
    private String assetID          = "";
    /**
     * True until setupForm has filled the form of that mode once. Listeners and initial values are
     * applied only on that first pass, so repeated tab switches do not stack listeners.
     */
    private boolean currentFirstTime = true, asBuiltFirstTime = true;
    /**
     * asBuiltExists records that the server returned an as-built record. The other three flags
     * choose which single as-built request saveToServer sends after the current asset is saved:
     * update wins over create, and create over delete.
     */
    private boolean asBuiltExists = false,
                    asBuiltUpdated = false,
                    asBuiltCreated = false,
                    asBuiltDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the system recreates this activity with saved state, it does not rebuild the
        // screen: it finishes and returns to the main screen. super.onCreate still has to be
        // called, and it gets null so no stale state is restored into an activity that is about to
        // close.
        if(savedInstanceState !=null){
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
        } else {
            // inflate content
            super.onCreate(savedInstanceState);
            getSupportActionBar().setElevation((float) 0.0);
            setContentView(R.layout.activity_equipment_details);
            // The keyboard starts hidden, and the window resizes so form rows stay reachable while
            // typing.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            setTitle(getResources().getString(R.string.eq_details_header));

            // Set screen options.
            View actionbar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            ActionBar actionBar = getSupportActionBar();
            Bundle bundle = getIntent().getExtras();
            // All three maps exist before any load starts, because the server callbacks write into
            // them and checkForChanges reads originalDetails.
            equipmentDetails = new HashMap<>();
            asBuiltEquipmentDetails = new HashMap<>();
            originalDetails = new HashMap<>();

            // Without extras the peripheral stays null, assetID stays empty and isSensorForeign
            // stays false.
            if (bundle != null) {
                peripheral = ScanScreenHelper.getActivePeripheral();
                mydevice = bundle.getString("device");
                assetID = peripheral.getAssetID();
                AssetSettings.getInstance().setAssetID(assetID);
                // A foreign sensor and the readOnly extra lead to the same state: both set
                // isSensorForeign, which routes loading through loadForeignAssetInformation and
                // disables editing and saving.
                if(peripheral.isSensorForeign()) {
                    isSensorForeign = true;
                } else {
                    if(bundle.getBoolean("readOnly")) {
                        isSensorForeign = true;
                    } else { isSensorForeign = false; }
                }
            }

            databaseHandler = DBHelper.getDatabaseHandler();

            // The screen always opens on the current-details form. setupForm builds form 1 first,
            // and form 2 later depends on form 1's container already existing.
            mode = 1;
            segroup = (SegmentedGroup) findViewById(R.id.eqipsegmented1);
            segroup.setTintColor(Color.rgb(141, 157, 178));
            // Before a switch, the values of the form being left are copied into its map.
            // setupForm fills a form from its map only once, so this copy is what keeps both maps
            // current for save and compare.
            segroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Leaving the as-built tab: its form values go into asBuiltEquipmentDetails.
                    // This happens only if that form exists and mode still says 2.
                    if (radiobutton1.isChecked()) {
                        if (formController2 != null && mode == 2) {
                            for (String key : getControllers().keySet())
                                asBuiltEquipmentDetails.put(key,
                                        (String) formController2.getModel().getValue(key));
                        }
                        mode = 1;
                    }
                    if (radiobutton2.isChecked()) {
                        // With no as-built data, the tab cannot open. Dismissing the message
                        // re-checks the first button, which runs this listener again in mode 1.
                        // The return skips setupForm so the as-built form is never built empty.
                        if (asBuiltEquipmentDetails.isEmpty()) {
                            new AlertDialog.Builder(EquipmentDetails.this)
                                    .setTitle("")
                                    .setMessage(R.string.no_asBuilt_data)
                                    .setCancelable(true)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            radiobutton1.setChecked(true);
                                        }
                                    }).show();
                            return;
                        }
                        // Leaving the current tab: form 1's values go into equipmentDetails before
                        // mode becomes 2.
                        for (String key : getControllers().keySet())
                            equipmentDetails.put(key,
                                    (String) formController1.getModel().getValue(key));
                        mode = 2;
                    }
                    // On the first visit in a mode this builds that form. Afterwards it only swaps
                    // container visibility and reapplies the serial-number caps filter.
                    setupForm();
                }
            });

            // The listener above reads these fields only when a check changes, which happens after
            // onCreate has assigned them.
            radiobutton1 = (RadioButton) findViewById(R.id.equipoptions1);
            radiobutton2 = (RadioButton) findViewById(R.id.equipoptions2);

            // The mapping must be filled before any server reply is translated, and the load chain
            // starts only at the end of onCreate.
            setUpFieldsMapping();

            actionBar.setCustomView(actionbar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            TextView textView = (TextView) actionbar.findViewById(R.id.actionbar_textview);
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
            textView.setText(getResources().getString(R.string.eq_details_header));
            actionBar.setHomeButtonEnabled(true);

            // set transition animation
            getWindow().setExitTransition(new Explode());
            // Phones are locked to portrait; tablets may rotate.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // required equipment details dialog
            dialog = new SimpleDialog(this);
            dialog.show();
            String messageGet = getString(R.string.retrieving_foreign_asset);
            dialog.setMessage(messageGet);
            dialog.setTextSize(18);

            // load asset details
            loadAssetDropDownValues();
            }
    }

    /**
     * Map server field keys to the form's field names
     */
    private void setUpFieldsMapping() {
        // Server keys are on the left and form keys on the right. Form keys with no entry here,
        // such as IMAGE, LOCATION, isITTProduct and "SPECIFIC GRAVITY:", are never read from the
        // server and never written into a save body. Example: server "pumpSize" fills the "PUMP
        // SIZE" row.
        fieldsMapping.put("name", equipmentName);
        fieldsMapping.put("number", equipmentNumber);
        fieldsMapping.put("comments", equipmentSTComments);
        fieldsMapping.put("equipmentType", equipmentTypeSelect);
        fieldsMapping.put("fanBladesQty", equipmentFanBlades);
        // The server sends a boolean here, while the form shows the localized fixed- or
        // variable-speed text. Loading and saving translate between the two.
        fieldsMapping.put("isVariableSpeed", equipmentSTDriverSpeedType);
        // The server value is treated as kilowatts: loading multiplies it by 1000 before
        // convertWattToHorsePower, and saving divides watts by 1000 again in transformUIValueToKW.
        fieldsMapping.put("horsepower", equipmentHydMotorHP);
        fieldsMapping.put("manufacturer", equipmentManufacturer);
        fieldsMapping.put("manufacturerNumber", equipmentSerialNumber);
        fieldsMapping.put("model", equipmentSTModel);
        fieldsMapping.put("pumpSize", equipmentSTSize);
        fieldsMapping.put("pumpGroup", equipmentSTGroup);
        fieldsMapping.put("speed", equipmentSTDriverSpeed);
        fieldsMapping.put("driverType", equipmentSTDriverType);
        fieldsMapping.put("driverInputSpeed", equipmentInputSpeedRPM);
        fieldsMapping.put("driverOutputSpeed", equipmentOutputSpeedRPM);
        fieldsMapping.put("ratedBrakePower", equipmentHydRatedPower);
        fieldsMapping.put("motorFrequency", equipmentSTMotorFreq);
        fieldsMapping.put("motorVolts", equipmentSTMotorVolts);
        fieldsMapping.put("motorPhase", equipmentSTMotorPhase);
        fieldsMapping.put("equipmentDriveEndBearingType", equipmentDriverBearingType);
        fieldsMapping.put("equipmentDriveEndBearingNumber", equipmentDriverBearingSN);
        fieldsMapping.put("equipmentDriveEndBSF", equipmentDriverBSF);
        fieldsMapping.put("equipmentDriveEndBPFI", equipmentDriverBPFI);
        fieldsMapping.put("equipmentDriveEndBPFO", equipmentDriverBPFO);
        fieldsMapping.put("equipmentDriveEndCage", equipmentDriverCage);
        fieldsMapping.put("equipmentNonDriveEndBearingType", equipmentNonDriverBearingType);
        fieldsMapping.put("equipmentNonDriveEndBearingNumber", equipmentNonDriverBearingSN);
        fieldsMapping.put("equipmentNonDriveEndBSF", equipmentNonDriverBSF);
        fieldsMapping.put("equipmentNonDriveEndBPFI", equipmentNonDriverBPFI);
        fieldsMapping.put("equipmentNonDriveEndBPFO", equipmentNonDriverBPFO);
        fieldsMapping.put("equipmentNonDriveEndCage", equipmentNonDriverCage);
        fieldsMapping.put("casingMaterial", equipmentSTCasingMat);
        fieldsMapping.put("impellerMaterial", equipmentSTImpMat);
        fieldsMapping.put("impellerDiameter", equipmentSTImpDiam);
        fieldsMapping.put("impellerVanesQty", equipmentSTNumberOfImpVanes);
        fieldsMapping.put("shaftMaterial", equipmentSTShaftMat);
        fieldsMapping.put("sleeveMaterial", equipmentSTShaftSlMat);
        fieldsMapping.put("boxSealChamberType", equipmentSTSealChType);
        fieldsMapping.put("mechanicalSeal", equipmentSTMechSeal);
        fieldsMapping.put("mechanicalSealPartNumber", equipmentSTMechSealPN);
        fieldsMapping.put("service", equipmentHydService);
        fieldsMapping.put("ratedFlow", equipmentHydRatedFlow);
        fieldsMapping.put("ratedTDH", equipmentHydRatedTDH);
        fieldsMapping.put("liquid", equipmentHydLiquid);
        fieldsMapping.put("temperature", equipmentHydTemperature);
        fieldsMapping.put("fluidViscosity", equipmentHydFluidVisc);
        fieldsMapping.put("NPSHR", equipmentHydNPSHR);
        fieldsMapping.put("efficiencyPercent", equipmentHydEfficiency);
    }

    private void loadForeignAssetInformation() {

        // Fetches the asset bound to mydevice and fills only equipmentDetails. This path never
        // fills the as-built form, so its tab shows the no-data message.
        ITTiAlertGetiAlertData.getUserAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String status, Object response) {
                // Dismissed first so that every outcome below, success or error, ends with the
                // form visible.
                dialog.dismiss();
                // Success needs a null status and a HashMap response. "not found" with a null
                // response gets its own message, and any other outcome shows the raw status text.
                // All three still build form 1.
                if ((status == null) && (response instanceof HashMap)) {
                    final HashMap assetInfo = (HashMap) response;
                    Iterator it = assetInfo.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        String key = (String) pairs.getKey();
                        Object value = pairs.getValue();
                        // A key with a mapping is stored under its form key. Unmapped keys matter
                        // only for id, plant, area and zone, handled in the else branch.
                        String Name4Field = fieldsMapping.get(key);
                        if (Name4Field != null) {
                            // Name and number also go to AssetSettings. They then fall through the
                            // else-if chain to its final branch, so they are stored in
                            // equipmentDetails as well.
                            if (key.equals("name"))
                                AssetSettings.getInstance().setName((String) value);
                            if (key.equals("number"))
                                AssetSettings.getInstance().setNumber((String) value);
                            if (key.equals("equipmentType")) {
                                // Numeric ids are cast to Double and truncated. An id of -1 means
                                // the server put free text in equipmentTypeOther, which is shown
                                // instead. Example: 3.0 becomes 3 and is shown as
                                // getEquipmentTypeName(3).
                                int equipmentTypeID = ((Double) value).intValue();
                                if (equipmentTypeID == -1) {
                                    equipmentDetails.put(Name4Field, (String) assetInfo.get("equipmentTypeOther"));
                                } else
                                    equipmentDetails.put(Name4Field, AssetSettings.getEquipmentTypeName(equipmentTypeID));
                            } else if (key.equals("isVariableSpeed")) {
                                // The boolean becomes the localized variable- or fixed-speed
                                // string that the SPEED TYPE spinner offers.
                                Boolean VariableSpeed = (Boolean) value;
                                if (VariableSpeed)
                                    equipmentDetails.put(Name4Field, getResources().getString(R.string.variable_speed));
                                else
                                    equipmentDetails.put(Name4Field, getResources().getString(R.string.fixed_speed));

                            } else if (key.equals("manufacturer")) {
                                // The literal "Other" means the real manufacturer name is in
                                // manufacturerOther.
                                String manufacturer = (String) value;
                                if (manufacturer.equals("Other"))
                                    equipmentDetails.put(Name4Field, (String) assetInfo.get("manufacturerOther"));
                                else
                                    equipmentDetails.put(Name4Field, manufacturer);
                            } else if (key.equals("driverType")) {
                                // A null driver type is stored as an empty string, so the DRIVER
                                // TYPE row is cleared rather than left with a previous value.
                                if (value != null) {
                                    int driverTypeID = ((Double) value).intValue();
                                    if (driverTypeID == -1) {
                                        equipmentDetails.put(Name4Field, (String) assetInfo.get("driverTypeOther"));
                                    } else
                                        equipmentDetails.put(Name4Field, AssetSettings.getDriverTypeName(driverTypeID));
                                } else {
                                    equipmentDetails.put(Name4Field, "");
                                }
                            } else if (key.equals("horsepower") && !((String) value).trim().isEmpty()) {
                                String HPAsString = "";
                                Double hpInWatts;
                                Double powerInKilowatts = null;
                                try {
                                    powerInKilowatts = Double.valueOf(((String) value).trim());
                                } catch (NumberFormatException e) {
                                    //Not possible to do that
                                }
                                if (powerInKilowatts != null) {
                                    hpInWatts = powerInKilowatts * 1000;
                                    UnitsManager unitsManager = new UnitsManager();
                                    if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                        hpInWatts = unitsManager.convertWattToHorsePower(hpInWatts);
                                        HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(hpInWatts));
                                    } else
                                        HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(powerInKilowatts));
                                }
                                equipmentDetails.put(Name4Field, HPAsString);
                            } else {
                                equipmentDetails.put(Name4Field, (String) value);
                            }
                        } else {

                            // The asset's own id replaces the one from the peripheral and is
                            // shared through AssetSettings for saving.
                            if (key.equals("id")) {
                                assetID = (String) value;
                                AssetSettings.getInstance().setAssetID(assetID);
                            }

                            // Plant, area and zone arrive as numbers and are kept as indices in
                            // AssetSettings. constructCurrentUpdateAssetBody copies them into the
                            // save body.
                            if (key.equals("plant")) {
                                int plantID = ((Double) value).intValue();
                                AssetSettings.getInstance().setPlantIndex(plantID);
                            }
                            if (key.equals("area")) {
                                int areaID = ((Double) value).intValue();
                                AssetSettings.getInstance().setAreaIndex(areaID);
                            }
                            if (key.equals("zone")) {
                                int zoneID = ((Double) value).intValue();
                                AssetSettings.getInstance().setZoneIndex(zoneID);
                            }
                        }
                    }

                    // Snapshot taken after translation, so checkForChanges compares like with
                    // like: form strings against translated strings, not raw server values.
                    originalDetails.putAll(equipmentDetails);
                    mode = 1;
                    // mode is set before setupForm because setupForm builds and fills the form of
                    // whatever mode is current.
                    setupForm();

                    // Caching runs after the form is built. addAsset is skipped when assetID is
                    // null, empty or the literal text "null"; the cached JSON is the whole reply
                    // map.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dbHelper.saveEquipmentInfo(mydevice, equipmentDetails);
                            if ((assetID != null) && (!assetID.isEmpty()) && (!assetID.equals("null"))) {
                                String assetJSON = new Gson().toJson(assetInfo);
                                dbHelper.addAsset(assetID, false, assetJSON, "", "");
                                try {
                                    peripheral.setAssetID(assetID);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });


                } else if ((status != null) && status.equals("not found") && (response == null)) {
                    // Same recovery as the generic error below, but with a localized message: no
                    // asset is linked to this sensor.
                    showErrorMessage(getResources().getString(R.string.no_asset_sensor_found));
                    mode = 1;
                    setupForm();
                } else {
                    showErrorMessage(status);
                    mode = 1;
                    setupForm();
                }
            }

            // Left empty; this request delivers its result through onResponse.
            @Override
            public void onCompletion(String status, JSONObject response) {

            }
        }, mydevice);
    }


    private void loadAssetDropDownValues() {

        ITTiAlertGetiAlertData.getUserAssetDropDownValues(new OnUserInfoCompletionHandler() {
            /**
             * Contains the result of the call to the server from the asyncronous function getUserAssetDropDownValues
             * Should check status if it is null, in that case we have the data in the response.
             * If is not null, in that case we have to handle the status
             * @param status status of the request null -> success, other -> error
             * @param response response object containting the data from the server
             */
            @Override
            public void onResponse(String status, Object response) {

                // The response map is serialized back to JSON and parsed as a JsonObject, so
                // nested arrays can be deserialized into typed lists with TypeToken.
                if ((status == null) && (response instanceof HashMap)) {
                    Gson gson = new Gson();
                    String str = gson.toJson(response);

                    JsonParser parser = new JsonParser();
                    JsonObject targetObject = null;
                    try {
                        targetObject = parser.parse(str).getAsJsonObject();
                    } catch (Exception e) {
                    }

                    if (targetObject != null) {

                        // Expected shape: localized.driverType and localized.equipmentType are
                        // arrays of DropDown, and all.manufacturer.equipmentType is an array of
                        // maps from a key to a DropDown list.
                        JsonArray driverTypeLocalized = targetObject.getAsJsonObject("localized").getAsJsonArray("driverType");
                        JsonArray equipmentTypeLocalized = targetObject.getAsJsonObject("localized").getAsJsonArray("equipmentType");
                        JsonArray manufacturerAll = targetObject.getAsJsonObject("all").getAsJsonObject("manufacturer").getAsJsonArray("equipmentType");

                        Type dropDownListType = new TypeToken<ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>() {
                        }.getType();

                        // Each manufacturer element is a map to a DropDown list.
                        // AssetSettings.getManufacturerNames(typeId) later reads the names for one
                        // equipment type from these maps.
                        Type manufacturerListType = new TypeToken<ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>>>() {
                        }.getType();

                        try {
                            ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> driverTypes = gson.fromJson(driverTypeLocalized, dropDownListType);
                            ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipmentTypes = gson.fromJson(equipmentTypeLocalized, dropDownListType);
                            ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>> manufacturers = gson.fromJson(manufacturerAll, manufacturerListType);

                            // These shared lists must be set before setupForm runs:
                            // getDropdownFields, the id/name lookups during translation and the
                            // manufacturer lists all read them.
                            AssetSettings.setDriverTypes(driverTypes);
                            AssetSettings.setEquipmentTypes(equipmentTypes);
                            AssetSettings.setManufacturers(manufacturers);

                            // A read-only or foreign sensor loads one asset by device; otherwise
                            // the current/as-built pair is loaded by account and asset id.
                            if (isSensorForeign) loadForeignAssetInformation();
                            else loadAssetPairInformation();
                        } catch (Exception e) {
                            // Any failure while deserializing ends the chain: the dialog closes,
                            // an error shows and an empty form 1 is built so the screen is still
                            // usable.
                            dialog.dismiss();
                            showErrorMessage(getResources().getString(R.string.server_com_error));
                            setupForm();
                        }


                    } else {
                        dialog.dismiss();
                        showErrorMessage(getResources().getString(R.string.server_com_error));
                        setupForm();
                    }

                } else if (status != null) {
                    dialog.dismiss();
                    showErrorMessage(status);
                    setupForm();
                }
            }

            /**
             * Notify the sender that the asynchronous function is completed
             */
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }
        });

    }


    private void loadAssetPairInformation() {
        // The account id comes from the key store, with "" as default. It is sent with the request
        // and stored in the cache record with each asset.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAssetPair(accountID, new OnUserInfoCompletionHandler() {
                    @Override
                    public void onResponse(String status, Object response) {
                        // Dismissed first because every branch below ends by building or showing a
                        // form.
                        dialog.dismiss();
                        // The reply is a list of asset maps. One map is the current asset; a
                        // second, flagged asBuilt, is the as-built record.
                        if ((status == null) && (response instanceof ArrayList)) {
                            ArrayList<HashMap> listOfAssets = (ArrayList<HashMap>) response;
                            int NumberOfAssetsReceived = listOfAssets.size();
                            String UpdateAssetJSON;
                            Gson gson = new Gson();
                            // The current asset is index 0 unless there are several and index 0 is
                            // flagged asBuilt, in which case index 1 is used. Example: [asBuilt
                            // true, asBuilt false] picks index 1. A single asset is always used,
                            // whatever its flag.
                            if (NumberOfAssetsReceived >= 1) {
                                HashMap assetToUse = listOfAssets.get(0);
                                if ((NumberOfAssetsReceived != 1) && (((Boolean) assetToUse.get("asBuilt")).booleanValue())) {
                                    assetToUse = listOfAssets.get(1);
                                }
                                String str = gson.toJson(assetToUse);
                                UpdateAssetJSON = str;
                                // The whole current asset is kept in AssetSettings as an
                                // UpdateAssetBody. A parse failure is ignored and the field
                                // translation continues.
                                try {
                                    ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateAssetBody = gson.fromJson(str, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
                                    AssetSettings.getInstance().setUpdateCurrentAsset(updateAssetBody);
                                } catch (Exception e) {
                                }
                                // Same translation as the foreign path, but an "id" key is not
                                // read here, so assetID keeps the value taken from the peripheral.
                                Iterator it = assetToUse.entrySet().iterator();
                                while (it.hasNext()) {
                                    Object value;
                                    Map.Entry pairs = (Map.Entry) it.next();
                                    String key = (String) pairs.getKey();
                                    value = pairs.getValue();
                                    String Name4Field = fieldsMapping.get(key);
                                    if (Name4Field != null) {
                                        if (key.equals("name"))
                                            AssetSettings.getInstance().setName((String) value);
                                        if (key.equals("number"))
                                            AssetSettings.getInstance().setNumber((String) value);
                                        if (key.equals("equipmentType")) {
                                            int equipmentTypeID = ((Double) value).intValue();
                                            if (equipmentTypeID == -1) {
                                                equipmentDetails.put(Name4Field, (String) assetToUse.get("equipmentTypeOther"));
                                            } else
                                                equipmentDetails.put(Name4Field, AssetSettings.getEquipmentTypeName(equipmentTypeID));
                                        } else if (key.equals("isVariableSpeed")) {
                                            Boolean VariableSpeed = (Boolean) value;
                                            if (VariableSpeed)
                                                equipmentDetails.put(Name4Field, getResources().getString(R.string.variable_speed));
                                            else
                                                equipmentDetails.put(Name4Field, getResources().getString(R.string.fixed_speed));

                                        } else if (key.equals("manufacturer")) {
                                            String manufacturer = (String) value;
                                            if (manufacturer.equals("Other"))
                                                equipmentDetails.put(Name4Field, (String) assetToUse.get("manufacturerOther"));
                                            else
                                                equipmentDetails.put(Name4Field, manufacturer);
                                        } else if (key.equals("driverType")) {
                                            if (value != null) {
                                                int driverTypeID = ((Double) value).intValue();
                                                if (driverTypeID == -1) {
                                                    equipmentDetails.put(Name4Field, (String) assetToUse.get("driverTypeOther"));
                                                } else
                                                    equipmentDetails.put(Name4Field, AssetSettings.getDriverTypeName(driverTypeID));
                                            } else {
                                                equipmentDetails.put(Name4Field, "");
                                            }
                                        } else if (key.equals("horsepower") && !((String) value).trim().isEmpty()) {
                                            String HPAsString = "";
                                            Double hpInWatts;
                                            Double powerInKilowatts = null;
                                            try {
                                                powerInKilowatts = Double.valueOf(((String) value).trim());
                                            } catch (NumberFormatException e) {
                                                //Not possible to do that
                                            }
                                            if (powerInKilowatts != null) {
                                                hpInWatts = powerInKilowatts * 1000;
                                                UnitsManager unitsManager = new UnitsManager();
                                                if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                                    hpInWatts = unitsManager.convertWattToHorsePower(hpInWatts);
                                                    HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(hpInWatts));
                                                } else
                                                    HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(powerInKilowatts));
                                            }
                                            equipmentDetails.put(Name4Field, HPAsString);
                                        } else {
                                            equipmentDetails.put(Name4Field, (String) value);
                                        }
                                    } else {
                                        if (key.equals("plant")) {
                                            value = pairs.getValue();
                                            int plantID = ((Double) value).intValue();
                                            AssetSettings.getInstance().setPlantIndex(plantID);
                                        }
                                        if (key.equals("area")) {
                                            value = pairs.getValue();
                                            int areaID = ((Double) value).intValue();
                                            AssetSettings.getInstance().setAreaIndex(areaID);
                                        }
                                        if (key.equals("zone")) {
                                            value = pairs.getValue();
                                            int zoneID = ((Double) value).intValue();
                                            AssetSettings.getInstance().setZoneIndex(zoneID);
                                        }
                                    }
                                }
                                // Snapshot for checkForChanges, taken only after all current
                                // fields are translated.
                                originalDetails.putAll(equipmentDetails);
                                mode = 1;
                                setupForm();
                                // The current asset's JSON is cached under assetID with the
                                // as-built flag false, together with the account id.
                                databaseHandler.post(new Runnable() {
                                    public void run() {
                                        dbHelper.saveEquipmentInfo(mydevice, equipmentDetails);
                                        if ((assetID != null) && (!assetID.isEmpty()) && (!assetID.equals("null"))) {
                                            dbHelper.addAsset(assetID, false, UpdateAssetJSON, accountID, "");
                                            try {
                                                peripheral.setAssetID(assetID);
                                            } catch (JsonSyntaxException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                            // With exactly two assets, the as-built one is index 0 if flagged
                            // asBuilt, otherwise index 1. Example: [asBuilt false, asBuilt true]
                            // picks index 1. Setting asBuiltExists makes later lookups mark an
                            // update or delete instead of a create.
                            if (NumberOfAssetsReceived == 2) {
                                HashMap assetToUse2 = listOfAssets.get(0);
                                if (!((Boolean) assetToUse2.get("asBuilt")).booleanValue()) {
                                    assetToUse2 = listOfAssets.get(1);
                                }
                                asBuiltExists = true;
                                String str2 = gson.toJson(assetToUse2);
                                Iterator it2 = assetToUse2.entrySet().iterator();
                                while (it2.hasNext()) {
                                    Object value2;
                                    Map.Entry pairs2 = (Map.Entry) it2.next();
                                    String key2 = (String) pairs2.getKey();
                                    value2 = pairs2.getValue();
                                    String Name4Field2 = fieldsMapping.get(key2);
                                    if (Name4Field2 != null) {
                                        // Same translation into asBuiltEquipmentDetails, except
                                        // that name and number are not written to AssetSettings,
                                        // and plant, area and zone go to the separate as-built
                                        // indices.
                                        if (key2.equals("equipmentType")) {
                                            int equipmentTypeID2 = ((Double) value2).intValue();
                                            if (equipmentTypeID2 == -1) {
                                                asBuiltEquipmentDetails.put(Name4Field2, (String) assetToUse2.get("equipmentTypeOther"));
                                            } else
                                                asBuiltEquipmentDetails.put(Name4Field2, AssetSettings.getEquipmentTypeName(equipmentTypeID2));
                                        } else if (key2.equals("isVariableSpeed")) {
                                            Boolean VariableSpeed2 = (Boolean) value2;
                                            if (VariableSpeed2)
                                                asBuiltEquipmentDetails.put(Name4Field2, getResources().getString(R.string.variable_speed));
                                            else
                                                asBuiltEquipmentDetails.put(Name4Field2, getResources().getString(R.string.fixed_speed));

                                        } else if (key2.equals("manufacturer")) {
                                            String manufacturer2 = (String) value2;
                                            if (manufacturer2.equals("Other"))
                                                asBuiltEquipmentDetails.put(Name4Field2, (String) assetToUse2.get("manufacturerOther"));
                                            else
                                                asBuiltEquipmentDetails.put(Name4Field2, manufacturer2);
                                        } else if (key2.equals("driverType")) {
                                            if (value2 != null) {
                                                int driverTypeID2 = ((Double) value2).intValue();
                                                if (driverTypeID2 == -1) {
                                                    asBuiltEquipmentDetails.put(Name4Field2, (String) assetToUse2.get("driverTypeOther"));
                                                } else
                                                    asBuiltEquipmentDetails.put(Name4Field2, AssetSettings.getDriverTypeName(driverTypeID2));
                                            } else {
                                                asBuiltEquipmentDetails.put(Name4Field2, "");
                                            }
                                        } else if (key2.equals("horsepower") && !((String) value2).trim().isEmpty()) {
                                            String HPAsString2 = "";
                                            Double hpInWatts2;
                                            Double powerInKilowatts2 = null;
                                            try {
                                                powerInKilowatts2 = Double.valueOf(((String) value2).trim());
                                            } catch (NumberFormatException e2) {
                                                //Not possible to do that
                                            }
                                            if (powerInKilowatts2 != null) {
                                                hpInWatts2 = powerInKilowatts2 * 1000;
                                                UnitsManager unitsManager2 = new UnitsManager();
                                                if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                                    hpInWatts2 = unitsManager2.convertWattToHorsePower(hpInWatts2);
                                                    HPAsString2 = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(hpInWatts2));
                                                } else
                                                    HPAsString2 = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(powerInKilowatts2));
                                            }
                                            asBuiltEquipmentDetails.put(Name4Field2, HPAsString2);
                                        } else {
                                            asBuiltEquipmentDetails.put(Name4Field2, (String) value2);
                                        }
                                    } else {
                                        if (key2.equals("plant")) {
                                            value2 = pairs2.getValue();
                                            int plantAsBuiltID = ((Double) value2).intValue();
                                            AssetSettings.getInstance().setPlantAsBuiltIndex(plantAsBuiltID);
                                        }
                                        if (key2.equals("area")) {
                                            value2 = pairs2.getValue();
                                            int areaAsBuiltID = ((Double) value2).intValue();
                                            AssetSettings.getInstance().setAreaAsBuiltIndex(areaAsBuiltID);
                                        }
                                        if (key2.equals("zone")) {
                                            value2 = pairs2.getValue();
                                            int zoneAsBuiltID = ((Double) value2).intValue();
                                            AssetSettings.getInstance().setZoneAsBuiltIndex(zoneAsBuiltID);
                                        }
                                    }
                                }
                                // Form 2 is built first: it is created, its inputs are disabled
                                // and it is filled from asBuiltEquipmentDetails. Switching back to
                                // mode 1 then only shows form 1 again. Form 1 must already exist,
                                // because setupForm in mode 2 hides containerView1.
                                mode = 2;
                                setupForm();
                                mode = 1;
                                setupForm();
                                databaseHandler.post(new Runnable() {
                                    public void run() {
                                        // The as-built JSON is cached under the same assetID with
                                        // the as-built flag true.
                                        if ((assetID != null) && (!assetID.isEmpty()) && (!assetID.equals("null"))) {
                                            dbHelper.addAsset(assetID, true, str2, accountID, "");
                                        }
                                    }
                                });
                            }
                            NumberOfAssetsReceived = listOfAssets.size();
                        } else {
                            // Either an error status or an unexpected payload; the status is shown
                            // only when present, and form 1 is still built so the screen is not
                            // left blank.
                            if (status != null) {
                                showErrorMessage(status);
                            }
                            setupForm();
                        }
                    }

                    @Override
                    public void onCompletion(String status, JSONObject response) {

                    }
                }, assetID);

    }

    private void loadAccountHierarchy() {
        // Loads the account's plant/area/zone hierarchy before the location step of the
        // registration screen opens.
        ITTiAlertGetiAlertData.getUserAccountHierarchy(KeyStoreController.getKeyStore().getString("accountID", ""), new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject responseJson) {

            }

            @Override
            public void onResponse(String error, Object responseData) {
                //hide the loading dialog
                dialog.dismiss();
                // On success the hierarchy is stored in both Hierarchy and AssetSettings, then
                // SensorRegistrationActivity opens for this device at step 610000.
                if ((error == null) && (responseData instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data)) {
                    Hierarchy hierarchy = ((ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data)responseData).hierarchy;
                    Hierarchy.setHierarchyForCurrentAccount(hierarchy);
                    AssetSettings.setHierarchy(hierarchy);
                    Intent intent = new Intent(EquipmentDetails.this, SensorRegistrationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("device", mydevice);
                    bundle.putInt("step", 610000);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(EquipmentDetails.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the asset data this screen put into the shared AssetSettings singleton, so it
        // does not carry over to the next asset.
        AssetSettings.resetAllFields();
    }
    /**
     * This function generates the options available in the upper right menu. Only the save option is shown
     * and it is disabled for foreign sensors.
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated the menu. Adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_after_drawer,menu);
        // Only save stays visible from the shared menu. For a read-only sensor it is shown but
        // disabled, so no save can start.
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_diagnostics).setVisible(false);
        menu.findItem(R.id.action_export).setVisible(false);
        MenuItem item = menu.findItem(R.id.action_save);
        item.setVisible(true);
        if (isSensorForeign) {
            item.setEnabled(false);
        }

        return true;
    }
    /**
     * Performs the task of the action selected from the menu.
     * The save button saves the current changes, the Home/Up button checks for unsaved changes before leaving.
     * @param item the menu item that was selected
     * @return set to true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Save runs validation and then the network save; it does not close the screen by itself.
        if (id == R.id.action_save) {
            saveinfo();
            return true;
        }
        // Up/Home does not finish directly: checkForChanges finishes only when nothing was edited,
        // otherwise it asks first.
        if(id == android.R.id.home){
            checkForChanges();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Compares if the Equipment Details were changed
     */

    private void checkForChanges()
    {
        // A read-only sensor cannot have edits, so the screen closes without comparing.
        if (isSensorForeign) {
            AssetSettings.resetAllFields();
            this.finish();
            return;
        }
        // mode is forced to 1 so getControllers returns form 1's rows. Their values overwrite
        // equipmentDetails before the compare.
        this.mode = 1;
        for(String id : this.getControllers().keySet()){
           this.equipmentDetails.put(id, (String) formController1.getModel().getValue(id));
        }
        // These four keys have no fieldsMapping entry and so never come from the server. The form
        // copy adds them, and removing them from both sides keeps them out of the comparison.
        this.equipmentDetails.remove("IMAGE");
        this.equipmentDetails.remove("LOCATION");
        this.equipmentDetails.remove("isITTProduct");
        this.equipmentDetails.remove("SPECIFIC GRAVITY:");
        // optional fields left empty count as unchanged when they were not present originally
        if( (!this.originalDetails.containsKey("FAN_BLADES"))&& ((this.equipmentDetails.get("FAN_BLADES") == null ) || (this.equipmentDetails.get("FAN_BLADES").isEmpty())) ){
            this.equipmentDetails.remove("FAN_BLADES");
        }

        if(( ! this.originalDetails.containsKey("GROUP"))&& ((this.equipmentDetails.get("GROUP") == null ) || (this.equipmentDetails.get("GROUP").isEmpty())) ){
            this.equipmentDetails.remove("GROUP");
        }
        if(( ! this.originalDetails.containsKey("PUMP SIZE"))&& ((this.equipmentDetails.get("PUMP SIZE") == null ) || (this.equipmentDetails.get("PUMP SIZE").isEmpty())) ){
            this.equipmentDetails.remove("PUMP SIZE");
        }
        if(( ! this.originalDetails.containsKey("COMMENTS"))&& ((this.equipmentDetails.get("COMMENTS") == null ) || (this.equipmentDetails.get("COMMENTS").isEmpty())) ){
            this.equipmentDetails.remove("COMMENTS");
        }
        //remove unchangeable items from original details
        this.originalDetails.remove("IMAGE");
        this.originalDetails.remove("LOCATION");
        this.originalDetails.remove("isITTProduct");
        this.originalDetails.remove("SPECIFIC GRAVITY:");
        // HashMap.equals compares key sets and values. Example: original {NAME=A, MODEL=X} against
        // form {NAME=A, MODEL=Y} differ, so the dialog opens; equal maps close the screen at once.
        if(this.originalDetails.equals(this.equipmentDetails)){
            AssetSettings.resetAllFields();
            finish();
        }else{
            showChangesDialog();
        }
    }
    /**
     * Shows a dialog that gives the user the option to discard the changed values
     * By selecting the Save button it goes to the saveinfo()
     */
    private void showChangesDialog()
    {
        LayoutInflater inflater=LayoutInflater.from(this);
        View dialogTitle = inflater.inflate(R.layout.hierarchy_dialog_title, null);
        TextView textTitle = (TextView) dialogTitle.findViewById(R.id.hierarchy_dialog_text);
        textTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
        TextView message = (TextView) dialogTitle.findViewById(R.id.hierarchy_dialog_message);
        message.setText(R.string.hierarchy_complete_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String discardListItem = this.getResources().getString(R.string.hierarchy_discard);
        SpannableString spanStringDiscard = new SpannableString(discardListItem);
        spanStringDiscard.setSpan(new ForegroundColorSpan(Color.BLUE), 0, discardListItem.length(), 0);

        final String saveListItem = this.getResources().getString(R.string.hierarchy_save);
        SpannableString spanStringSaveListItem = new SpannableString(saveListItem);
        spanStringSaveListItem.setSpan(new ForegroundColorSpan(Color.BLUE), 0, saveListItem.length(), 0);

        final String myCancel = this.getResources().getString(R.string.hierarchy_cancel);
        SpannableString spanStringCancel = new SpannableString(myCancel);
        spanStringCancel.setSpan(new ForegroundColorSpan(Color.BLACK), 0, myCancel.length(), 0);

        // Item order fixes the index: 0 discards and closes, 1 saves, 2 only dismisses and leaves
        // the user on the form.
        builder.setCustomTitle(dialogTitle).setItems(new CharSequence[]{spanStringDiscard, spanStringSaveListItem, spanStringCancel}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The 'which' argument contains the index position
                // of the selected item
                if (which == 0) {
                    AssetSettings.resetAllFields();
                    finish();
                }
                if (which == 1) {
                    // saveinfo may stop at validation or at a serial lookup without closing the
                    // screen; the dialog is dismissed either way.
                    saveinfo();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Goes to the save function
     */
    public void saveinfo(){
        saveToServer();
    }

    protected void setupForm()
    {
        // Each form is created once, in its own mode. The validateInput override collects errors
        // from every FieldController row in every section, which is what isValidInput and
        // showValidationErrors use when saving.
        if ((this.mode == 1) && (this.formController1 == null)) {
            this.formController1 = new FormController(this) {
                @Override
                public List<ValidationError> validateInput() {
                    List<ValidationError> errorMessageList = new ArrayList<ValidationError>();
                    for (FormSectionController section : getSections()) {
                        for (FormElementController elementController : section.getElements()) {
                            if (elementController instanceof FieldController) {
                                FieldController fieldController = (FieldController) elementController;
                                errorMessageList.addAll(fieldController.validateInput());
                            }
                        }
                    }
                    return errorMessageList;
                }
            };
            // createSections reads mode to pick the field lists and the controller map, so it must
            // run after mode is set and before the sections are added.
            this.createSections();
            this.formController1.addSection(generalSection1);
            this.formController1.addSection(constructionSection1);
            this.formController1.addSection(driverSection1);
            this.formController1.addSection(hydraulicSection1);
            this.formController1.addSection(bearingsSection1);
        } else if ((this.mode == 2) && (this.formController2 == null)) {
            this.formController2 = new FormController(this) {
                @Override
                public List<ValidationError> validateInput() {
                    List<ValidationError> errorMessageList = new ArrayList<ValidationError>();
                    for (FormSectionController section : getSections()) {
                        for (FormElementController elementController : section.getElements()) {
                            if (elementController instanceof FieldController) {
                                FieldController fieldController = (FieldController) elementController;
                                errorMessageList.addAll(fieldController.validateInput());
                            }
                        }
                    }
                    return errorMessageList;
                }
            };
            this.createSections();
            this.formController2.addSection(generalSection2);
            this.formController2.addSection(constructionSection2);
            this.formController2.addSection(driverSection2);
            this.formController2.addSection(hydraulicSection2);
            this.formController2.addSection(bearingsSection2);
        }
        // On the first pass in mode 1 the container is found and the rows are inflated into it. On
        // later passes form 1 is shown again and form 2 hidden.
        if (this.mode == 1) {
            if (this.containerView1 == null) {
                this.containerView1 = (ViewGroup) findViewById(R.id.form_elements_container1);
                this.formController1.recreateViews(this.containerView1);
            } else {
                this.containerView1.setVisibility(View.VISIBLE);
                if (this.containerView2 != null) {
                    this.containerView2.setVisibility(View.GONE);
                }
            }
        }
        if (this.mode == 2) {
            // Mode 2 hides containerView1, so form 1 must have been shown at least once before
            // form 2 is opened.
            this.containerView1.setVisibility(View.GONE);
            if (this.containerView2 == null) {
                this.containerView2 = (ViewGroup) findViewById(R.id.form_elements_container2);
                this.containerView2.setVisibility(View.VISIBLE);
                this.formController2.recreateViews(this.containerView2);
            } else {
                this.containerView2.setVisibility(View.VISIBLE);
            }
        }
        // The isITTProduct row holds a flag set by code and is kept hidden in both forms.
        setRowVisibility(getControllers().get("isITTProduct"), false);
        // The driver-type listener is attached before the fill below, so the filled DRIVER TYPE
        // can already set the RPM rows' visibility. The equipment-type and manufacturer listeners
        // are attached only after the fill, so the initial values do not trigger their clearing.
        if (this.mode == 1 && currentFirstTime) {
            this.setUpLabeledFields();
            addDriverTypeChangeListener(formController1);
        }
        // As-built inputs are disabled before filling: that form is read-only for the user and
        // changes only through code.
        if (this.mode == 2 && asBuiltFirstTime) {
            this.setUpAsBuiltFields();
            addDriverTypeChangeListener(formController2);
        }
        //fill the form with the stored values
        for(String id : this.getControllers().keySet()) {

            // Values are filled only on the first pass per mode; later passes keep whatever the
            // form holds. A key missing from the map is set to null.
            if (this.mode == 1 && currentFirstTime) {
                //refresh texts
                formController1.getModel().setValue(id, this.equipmentDetails.get(id));
            }
            if (this.mode == 2 && asBuiltFirstTime) {
                //refresh texts
                formController2.getModel().setValue(id, this.asBuiltEquipmentDetails.get(id));
            }
        }
        if (this.mode == 1 && currentFirstTime) {
            // The manufacturer options depend on the equipment type, so they are set after the
            // type is filled. The serial-number rule then reads both values.
            this.setUpInitialManufacturerValues();
            this.setUpSerialNumberField();
            addEquipmentTypeChangeListener(formController1);
            // Sections and optional rows are shown or hidden for the loaded equipment type. The
            // same method runs again from the equipment-type listener when the user changes the
            // type.
            this.showProperFormFields(this.equipmentDetails.get("EQUIPMENT_TYPE"));
            this.setUpHorsepowerField();
            this.setUpSpeedTypeField();
        }
        if (this.mode == 2 && asBuiltFirstTime) {
            // The as-built form has no equipment-type or manufacturer listeners: it is read-only,
            // and only its section layout needs to match the loaded type.
            this.showProperFormFields(this.asBuiltEquipmentDetails.get("EQUIPMENT_TYPE"));
            this.setUpSpeedTypeField();
        }
        if (this.mode == 1 && currentFirstTime) {
            this.addManufacturerChangeListener(formController1);
            this.addSerialNumberOnEnterChangeListener();
            // For a read-only sensor every row, including the clickable IMAGE and LOCATION labels,
            // is disabled after the listeners are added.
            if (this.isSensorForeign) {
                this.setUpCurrentForeignFields();
            }
        }
        if(this.mode == 1){
            this.currentFirstTime = false;
        }
        if(this.mode == 2){
            this.asBuiltFirstTime = false;
        }
        // SERIAL_NO must be a CustomEditTextController in both forms. setFilters replaces the
        // text's input filters, and the caps filter is applied on every pass.
        CustomEditTextController serialNoController = (CustomEditTextController) this.getControllers().get("SERIAL_NO");
        serialNoController.getEditText().setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });

    }

    public void setUpInitialManufacturerValues()
    {
        String myEquipmentType = this.equipmentDetails.get("EQUIPMENT_TYPE");
        if (myEquipmentType != null) {
            // An unknown type name gives -1 and an empty manufacturer list. dropdownFields is
            // updated too, so it matches what the row offers.
            int itemID = AssetSettings.getEquipmentTypeId(myEquipmentType.trim());
            if (this.mode == 1) {
                MutableSelectionController manufacturerController = (MutableSelectionController) this.getControllers().get("MANUFACTURE");
                if(itemID != -1 ) {
                    this.dropdownFields.put("MANUFACTURE",AssetSettings.getManufacturerNames(itemID));
                    manufacturerController.setInitialValues(AssetSettings.getManufacturerNames(itemID));
                }else{
                    this.dropdownFields.put("MANUFACTURE",new ArrayList<String>());
                    manufacturerController.setInitialValues(new ArrayList<String>());
                }
            }
            // The stored manufacturer is written again after the option list is replaced. This
            // runs even in mode 2, but always against form 1.
            formController1.getModel().setValue("MANUFACTURE", this.equipmentDetails.get("MANUFACTURE"));
        }

    }

    public void setUpSerialNumberField()
    {
        // Both values are read from form 1, whatever the current mode.
        String currentEquipType = (String) formController1.getModel().getValue("EQUIPMENT_TYPE");
        String currentManufacturerID = (String) formController1.getModel().getValue("MANUFACTURE");
        if (currentEquipType != null) {
            int iequipmentID = AssetSettings.getEquipmentTypeId(currentEquipType.trim());
            CustomEditTextController serialNoController = (CustomEditTextController) this.getControllers().get("SERIAL_NO");
            int equiptype =(iequipmentID);
            // Serial becomes required, and relabelled, only for equipment type id 20 when the
            // upper-cased manufacturer contains either of the two tested names. Example: type id
            // 20 with a matching manufacturer makes it required; any other type or manufacturer
            // makes it optional. A null type leaves the row unchanged.
            if ((equiptype == 20 ) && (currentManufacturerID != null)&& ((currentManufacturerID.trim().toUpperCase().contains("GOULDS PUMPS")) || (currentManufacturerID.trim().toUpperCase().contains("TORISHIMA")))) {
                serialNoController.setIsRequired(true);
                serialNoController.setLabel(this.getResources().getString(R.string.serial_number2));
                this.getControllerTitles().put("SERIAL_NO", this.getResources().getString(R.string.serial_number2));
            } else {
                serialNoController.setIsRequired(false);
                serialNoController.setLabel(this.getResources().getString(R.string.serial_number1));
                this.getControllerTitles().put("SERIAL_NO", this.getResources().getString(R.string.serial_number1));
            }
        }
    }

    public void setUpHorsepowerField()
    {
       CustomEditTextController amountController = (CustomEditTextController) this.getControllers().get("MOTOR HORSEPOWER:");
               // The row is not in the numeric list, so it is not number-validated, but its
               // keyboard accepts digits and a decimal point only.
               amountController.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setUpSpeedTypeField()
    {
        SpinnerController impellerMaterialController = (SpinnerController) this.getControllers().get("SPEED TYPE");
        Spinner view = impellerMaterialController.getSpinner();
        // The cast assumes the spinner sits in a FrameLayout. The fixed margins line the spinner
        // up with the text rows of the form.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(-6, 34, 0, 31);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    public void setUpAsBuiltFields()
    {
       // Every row of the current mode is treated as a FieldController, and its input widget is
       // disabled by type. Mode 2 has no label rows, so no label case is needed here.
       for(String id : this.getControllers().keySet()) {
           FieldController fc = (FieldController) this.getControllers().get(id);
           if (fc instanceof CustomEditTextController) {
               CustomEditTextController eTC = (CustomEditTextController) fc;
               eTC.getEditText().setEnabled(false);
           }
           if (fc instanceof MutableSelectionController) {
               MutableSelectionController autoTC = (MutableSelectionController) fc;
               autoTC.getAutoCompleteTextView().setEnabled(false);
           }
           if (fc instanceof SpinnerController) {
               SpinnerController sTC = (SpinnerController) fc;
               sTC.getSpinner().setEnabled(false);
           }
       }

    }

    public void setUpCurrentForeignFields()
    {
       // Like setUpAsBuiltFields, but label rows are disabled too. A disabled view does not fire
       // its click listener, so IMAGE and LOCATION cannot open other screens for a read-only
       // sensor.
       for(String id : this.getControllers().keySet()) {
           FieldController fc = (FieldController) this.getControllers().get(id);
           if(fc instanceof CustomValueController){
                CustomValueController cVC = (CustomValueController) fc;
               cVC.getView().setEnabled(false);
           }
           if (fc instanceof CustomEditTextController) {
               CustomEditTextController eTC = (CustomEditTextController) fc;
               eTC.getEditText().setEnabled(false);
           }
           if (fc instanceof MutableSelectionController) {
               MutableSelectionController autoTC = (MutableSelectionController) fc;
               autoTC.getAutoCompleteTextView().setEnabled(false);
           }
           if (fc instanceof SpinnerController) {
               SpinnerController sTC = (SpinnerController) fc;
               sTC.getSpinner().setEnabled(false);
           }
       }

    }

    public void setUpLabeledFields()
    {

         // Only form 1 has label rows. Each one shows its title as plain text and falls back to
         // the key itself when no title exists.
         for (String labelID : this.getLabelFields()) {
             String labelText = this.getControllerTitles().get(labelID);
             if (labelText == null) {
                 labelText = labelID;
             }

             CustomValueController customValueController = (CustomValueController) getControllers().get(labelID);
             TextView textView = ((TextView) customValueController.getFieldView());
             textView.setText(labelText);
             if (labelID.equals("IMAGE")) {
                 customValueController.getView().setBackgroundColor(this.getResources().getColor(R.color.section_background));
                 customValueController.getView().setClickable(true);
                 customValueController.getView().setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                         // Nothing opens until an asset id is known, since the next screen works
                         // on that asset.
                         if ((assetID == null) || (assetID.isEmpty())) {
                             return;
                         }
                         Intent intent = new Intent(EquipmentDetails.this, SensorRegistrationActivity.class);
                         Bundle bundle = new Bundle();
                         bundle.putString("device", mydevice);
                         // Opens SensorRegistrationActivity for this device at step 513000.
                         bundle.putInt("step", 513000);
                         intent.putExtras(bundle);
                         startActivity(intent);
                     }
                 });
             }
             if (labelID.equals("LOCATION")) {
                 customValueController.getView().setBackgroundColor(this.getResources().getColor(R.color.section_background));
                 customValueController.getView().setClickable(true);
                 customValueController.getView().setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                         if ((assetID == null) || (assetID.isEmpty())) {
                             return;
                         }
                         // A new loading dialog replaces the shared one; the loadAccountHierarchy
                         // callback dismisses it before opening the next screen.
                         dialog = new SimpleDialog(EquipmentDetails.this);
                         dialog.show();
                         dialog.setMessage(getString(R.string.loading_hierarchy));
                         dialog.setTextSize(18.0f);
                            loadAccountHierarchy();
                     }
                 });
             }
         }

    }



    public ArrayList<String> getLabelFields()
    {
        // Built once and shared by both modes. controllerType checks it after dropdownFields, so a
        // key in both lists becomes a drop-down.
        if (this.labelFields == null) {
            this.labelFields = new ArrayList();
            this.labelFields.add("IMAGE");
            this.labelFields.add("LOCATION");
        }
        return this.labelFields;
    }

    public ArrayList<String> getNumericFields(){
        // Each mode caches its own list with the same four keys. controllerType turns them into
        // text rows that reject non-numeric input.
        if (this.mode == 1) {
            if (this.numericFields1 == null) {
                this.numericFields1 = new ArrayList();
                this.numericFields1.add("Driver Input  Speed RPM");
                this.numericFields1.add("Driver Output Speed RPM");
                this.numericFields1.add("FAN_BLADES");
                this.numericFields1.add("Number of Impeller Vanes");
            }
            return this.numericFields1;
        }
        if (this.numericFields2 == null) {
            this.numericFields2 = new ArrayList();
            this.numericFields2.add("Driver Input  Speed RPM");
            this.numericFields2.add("Driver Output Speed RPM");
            this.numericFields2.add("FAN_BLADES");
            this.numericFields2.add("Number of Impeller Vanes");
        }
        return this.numericFields2;
    }

    public HashMap<String, ArrayList<String>> getDropdownFields()
    {
        // Built once on first use, which happens in createController during the first setupForm.
        // The AssetSettings driver and equipment type lists must already be loaded by then.
        // MANUFACTURE starts empty and is filled when the type is known.
        if (this.dropdownFields == null) {
            this.dropdownFields = new HashMap();
            ArrayList<String> equipNames = new ArrayList<String>();
            this.dropdownFields.put("DRIVER TYPE",AssetSettings.getDriverTypesNames());
            this.dropdownFields.put("SPEED TYPE", new ArrayList<String>(Arrays.asList(this.getResources().getString(R.string.fixed_speed),this.getResources().getString(R.string.variable_speed))));
            this.dropdownFields.put("EQUIPMENT_TYPE",AssetSettings.getEquipmentTypesNames());
            this.dropdownFields.put("MANUFACTURE",new ArrayList<String>());
        }
        return this.dropdownFields;
    }

    public ArrayList<String> getGeneralFields(){
        // Unlike the other getters this one rebuilds its list on every call. Form 1's list
        // includes the IMAGE and LOCATION labels; form 2's leaves them out, so the as-built form
        // has no clickable rows.
        if (this.mode == 1) {
            this.generalFields1 = new ArrayList<String>(Arrays.asList("isITTProduct","NAME","NUMBER","IMAGE","LOCATION","EQUIPMENT_TYPE","MANUFACTURE",
                    "MODEL","SERIAL_NO", "DRIVER SPEED","MOTOR HORSEPOWER:","SPEED TYPE","GROUP","PUMP SIZE","FAN_BLADES","COMMENTS"));
            return this.generalFields1;
        }
        this.generalFields2 = new ArrayList<String>(Arrays.asList("isITTProduct","NAME","NUMBER","EQUIPMENT_TYPE","MANUFACTURE","MODEL","SERIAL_NO",
                "DRIVER SPEED","MOTOR HORSEPOWER:","SPEED TYPE","GROUP","PUMP SIZE","FAN_BLADES","COMMENTS"));
        return this.generalFields2;
    }

    public ArrayList<String> getConstructionFields() {
        // The construction rows are identical for both modes; each mode keeps its own cached list.
        if (mode==1) {
            if (constructionFields1 == null) {
                constructionFields1 = new ArrayList<>(Arrays.asList(
                        "CASING MATERIAL",
                        "IMPELLER MATERIAL",
                        "IMPELLER DIA (IN)",
                        "Number of Impeller Vanes",
                        "SHAFT MATERIAL",
                        "SLEEVE MATERIAL",
                        "ST.BOX-SEAL CHAMBER TYPE",
                        "MECHANICAL SEAL",
                        "MECHANICAL SEAL - PART NUMBER"));
            }
            return constructionFields1;
        }

        if (constructionFields2 == null) {
            constructionFields2 = new ArrayList<>(Arrays.asList(
                    "CASING MATERIAL",
                    "IMPELLER MATERIAL",
                    "IMPELLER DIA (IN)",
                    "Number of Impeller Vanes",
                    "SHAFT MATERIAL",
                    "SLEEVE MATERIAL",
                    "ST.BOX-SEAL CHAMBER TYPE",
                    "MECHANICAL SEAL",
                    "MECHANICAL SEAL - PART NUMBER"));
        }

        return constructionFields2;
    }

    public ArrayList<String> getBearingsFields() {
        // Drive-end and non-drive-end bearing rows, identical for both modes and cached per mode.
        if (mode==1) {
            if (bearingsFields1 == null) {
                bearingsFields1 = new ArrayList<>(Arrays.asList(
                        "Drive end - Bearing Type",
                        "Drive end - Bearing S/N",
                        "Drive end - BSF",
                        "Drive end - BPFI",
                        "Drive end - BPFO",
                        "Drive end - Cage",
                        "Non drive end - Bearing Type",
                        "Non drive end - Bearing S/N",
                        "Non drive end - BSF",
                        "Non drive end - BPFI",
                        "Non drive end - BPFO",
                        "Non drive end - Cage"));
            }
            return bearingsFields1;
        }

        if (bearingsFields2 == null) {
            bearingsFields2 = new ArrayList<>(Arrays.asList(
                    "Drive end - Bearing Type",
                    "Drive end - Bearing S/N",
                    "Drive end - BSF",
                    "Drive end - BPFI",
                    "Drive end - BPFO",
                    "Drive end - Cage",
                    "Non drive end - Bearing Type",
                    "Non drive end - Bearing S/N",
                    "Non drive end - BSF",
                    "Non drive end - BPFI",
                    "Non drive end - BPFO",
                    "Non drive end - Cage"));
        }

        return bearingsFields2;
    }

    public ArrayList<String> getDriverFields() {
        // Driver rows. onDriverTypeChange hides the two RPM rows for driver type ids 0 and 1.
        if (mode==1) {
            if (driverFields1 == null) {
                driverFields1 = new ArrayList<>(Arrays.asList(
                        "DRIVER TYPE",
                        "Driver Input  Speed RPM",
                        "Driver Output Speed RPM",
                        "RATED BRAKE HP:",
                        "MOTOR FREQUENCY",
                        "MOTOR VOLTS",
                        "MOTOR PHASE"));
            }
            return driverFields1;
        }

        if (driverFields2 == null) {
            driverFields2 = new ArrayList<>(Arrays.asList(
                    "DRIVER TYPE",
                    "Driver Input  Speed RPM",
                    "Driver Output Speed RPM",
                    "RATED BRAKE HP:",
                    "MOTOR FREQUENCY",
                    "MOTOR VOLTS",
                    "MOTOR PHASE"));
        }

        return driverFields2;
    }

    public ArrayList<String> getHydraulicFields() {
        // Hydraulic rows. "SPECIFIC GRAVITY:" has no fieldsMapping entry, so it is never loaded
        // from or sent to the server.
        if (mode == 1) {
            if (hydraulicFields1 == null) {
                hydraulicFields1 = new ArrayList<>(Arrays.asList(
                        "SERVICE:",
                        "RATED FLOW:",
                        "RATED TDH:",
                        "LIQUID:",
                        "TEMPERATURE:",
                        "SPECIFIC GRAVITY:",
                        "FLUID VISCOSITY:",
                        "NPSH R:",
                        "EFFICIENCY %:"));
            }

            return hydraulicFields1;
        }

        if (hydraulicFields2 == null) {
            hydraulicFields2 = new ArrayList<>(Arrays.asList(
                    "SERVICE:",
                    "RATED FLOW:",
                    "RATED TDH:",
                    "LIQUID:",
                    "TEMPERATURE:",
                    "SPECIFIC GRAVITY:",
                    "FLUID VISCOSITY:",
                    "NPSH R:",
                    "EFFICIENCY %:"));
        }

        return hydraulicFields2;
    }

    public ArrayList<String> getRequiredFields() {
        // Shared by both forms. createController marks these rows required; label rows are never
        // marked.
        if (requiredFields == null) {
            requiredFields = new ArrayList<>(Arrays.asList(
                    "NAME",
                    "EQUIPMENT_TYPE",
                    "MANUFACTURE",
                    "DRIVER SPEED",
                    "MOTOR HORSEPOWER:",
                    "SPEED TYPE"));
        }

        return requiredFields;
    }

    // Get type of UI controller for the given field
    private String controllerType(String field) {

        // Checked in order: drop-down, then label, then numeric, then text. Example: "FAN_BLADES"
        // is neither drop-down nor label but is numeric; "MODEL" matches none and becomes a text
        // row.
        if (getDropdownFields().get(field) != null) {
            return "controllerTypeDropDown";
        }
        if (getLabelFields().contains(field)) {
            return "controllerTypeLabel";
        }
        if(getNumericFields().contains(field)) {
            return "controllerTypeNumeric";
        }
        // Any field not matched above, including one absent from every set, is given the text
        // controller type.
        return "controllerTypeText";
    }

    private HashMap<String, String> getControllerTitles() {
        // Both maps are rebuilt each call, and only the one for the current mode is filled and
        // returned.
        controllerTitles1 = new HashMap<>();
        controllerTitles2 = new HashMap<>();
        if (mode==1) {
            controllerTitles1.put("EQUIPMENT_TYPE", this.getResources().getString(R.string.equipment_type1));
            controllerTitles1.put("BEARING_NO", this.getResources().getString(R.string.bearing_no));
            controllerTitles1.put("BEARING INNER RACE", this.getResources().getString(R.string.bearing_inner_race));
            controllerTitles1.put("BEARING OUTER RACE", this.getResources().getString(R.string.bearing_outer_race));
            controllerTitles1.put("MANUFACTURE", this.getResources().getString(R.string.manufacturer1));
            controllerTitles1.put("MODEL", this.getResources().getString(R.string.model));
            controllerTitles1.put("SERIAL_NO", this.getResources().getString(R.string.serial_number1));
            controllerTitles1.put("NAME", this.getResources().getString(R.string.asset_name));
            controllerTitles1.put("NUMBER", this.getResources().getString(R.string.asset_number));
            controllerTitles1.put("IMAGE", this.getResources().getString(R.string.asset_image));
            controllerTitles1.put("LOCATION", this.getResources().getString(R.string.asset_location));
            controllerTitles1.put("FAN_BLADES", this.getResources().getString(R.string.fan_blades));
            controllerTitles1.put("GROUP", this.getResources().getString(R.string.group));
            controllerTitles1.put("PUMP SIZE", this.getResources().getString(R.string.pump_size));
            controllerTitles1.put("COMMENTS", this.getResources().getString(R.string.comment_box));

            controllerTitles1.put("DRIVER TYPE", this.getResources().getString(R.string.driver_type));
            controllerTitles1.put("Driver Input  Speed RPM", this.getResources().getString(R.string.driver_input_speed));
            controllerTitles1.put("Driver Output Speed RPM", this.getResources().getString(R.string.driver_output_speed));
            controllerTitles1.put("RATED BRAKE HP:", this.getResources().getString(R.string.rated_power));
            controllerTitles1.put("MOTOR FREQUENCY", this.getResources().getString(R.string.motor_frequency));
            controllerTitles1.put("MOTOR VOLTS", this.getResources().getString(R.string.motor_volts));
            controllerTitles1.put("MOTOR PHASE", this.getResources().getString(R.string.motor_phase));

            // The horsepower title shows the unit the row is edited in: hp with ENGLISH units, kW
            // otherwise. The trailing asterisk is part of the title text.
            String motorHp = UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH
                    ? this.getResources().getString(R.string.motor_hp) + " (hp)*"
                    : this.getResources().getString(R.string.motor_hp) + " (kw)*";
            controllerTitles1.put("MOTOR HORSEPOWER:", motorHp);
            controllerTitles1.put("DRIVER SPEED", this.getResources().getString(R.string.driver_speed));
            controllerTitles1.put("SPEED TYPE", this.getResources().getString(R.string.speed_type));

            controllerTitles1.put("Drive end - Bearing Type", this.getResources().getString(R.string.driver_bearing_type));
            controllerTitles1.put("Drive end - Bearing S/N", this.getResources().getString(R.string.driver_bearing_sn));
            controllerTitles1.put("Drive end - BSF", this.getResources().getString(R.string.driver_bsf));
            controllerTitles1.put("Drive end - BPFI", this.getResources().getString(R.string.driver_bpfi));
            controllerTitles1.put("Drive end - BPFO", this.getResources().getString(R.string.driver_bpfo));
            controllerTitles1.put("Drive end - Cage", this.getResources().getString(R.string.driver_cage));

            controllerTitles1.put("Non drive end - Bearing Type", this.getResources().getString(R.string.non_driver_bearing_type));
            controllerTitles1.put("Non drive end - Bearing S/N", this.getResources().getString(R.string.non_driver_bearing_sn));
            controllerTitles1.put("Non drive end - BSF", this.getResources().getString(R.string.non_driver_bsf));
            controllerTitles1.put("Non drive end - BPFI", this.getResources().getString(R.string.non_driver_bpfi));
            controllerTitles1.put("Non drive end - BPFO", this.getResources().getString(R.string.non_driver_bpfo));
            controllerTitles1.put("Non drive end - Cage", this.getResources().getString(R.string.non_driver_cage));

            controllerTitles1.put("CASING MATERIAL", this.getResources().getString(R.string.casing));
            controllerTitles1.put("IMPELLER MATERIAL", this.getResources().getString(R.string.imp_material));
            controllerTitles1.put("IMPELLER DIA (IN)", this.getResources().getString(R.string.imp_diam));
            controllerTitles1.put("Number of Impeller Vanes", this.getResources().getString(R.string.number_of_imp_vanes));

            controllerTitles1.put("SHAFT MATERIAL", this.getResources().getString(R.string.shaft_material));
            controllerTitles1.put("SLEEVE MATERIAL", this.getResources().getString(R.string.sleeve_material));

            controllerTitles1.put("ST.BOX-SEAL CHAMBER TYPE", this.getResources().getString(R.string.box_seal));
            controllerTitles1.put("MECHANICAL SEAL", this.getResources().getString(R.string.mechanical_seal));
            controllerTitles1.put("MECHANICAL SEAL - PART NUMBER", this.getResources().getString(R.string.mechanical_seal_part));

            controllerTitles1.put("SERVICE:", this.getResources().getString(R.string.service));
            controllerTitles1.put("RATED FLOW:", this.getResources().getString(R.string.rated_flow));
            controllerTitles1.put("RATED TDH:", this.getResources().getString(R.string.rated_tdh));
            controllerTitles1.put("LIQUID:", this.getResources().getString(R.string.liquid));
            controllerTitles1.put("TEMPERATURE:", this.getResources().getString(R.string.hyd_temperature));
            controllerTitles1.put("FLUID VISCOSITY:", this.getResources().getString(R.string.viscosity));
            controllerTitles1.put("NPSH R:", this.getResources().getString(R.string.npsh_r));
            controllerTitles1.put("EFFICIENCY %:", this.getResources().getString(R.string.efficiency));
            return controllerTitles1;
        }

        // The as-built titles match form 1's except that SERIAL_NO always uses serial_number2, and
        // there are no IMAGE or LOCATION titles.
        controllerTitles2.put("EQUIPMENT_TYPE", this.getResources().getString(R.string.equipment_type1));
        controllerTitles2.put("BEARING_NO", this.getResources().getString(R.string.bearing_no));
        controllerTitles2.put("BEARING INNER RACE", this.getResources().getString(R.string.bearing_inner_race));
        controllerTitles2.put("BEARING OUTER RACE", this.getResources().getString(R.string.bearing_outer_race));
        controllerTitles2.put("MANUFACTURE", this.getResources().getString(R.string.manufacturer1));
        controllerTitles2.put("MODEL", this.getResources().getString(R.string.model));
        controllerTitles2.put("SERIAL_NO", this.getResources().getString(R.string.serial_number2));
        controllerTitles2.put("NAME", this.getResources().getString(R.string.asset_name));
        controllerTitles2.put("NUMBER", this.getResources().getString(R.string.asset_number));
        controllerTitles2.put("FAN_BLADES", this.getResources().getString(R.string.fan_blades));
        controllerTitles2.put("GROUP", this.getResources().getString(R.string.group));
        controllerTitles2.put("PUMP SIZE", this.getResources().getString(R.string.pump_size));
        controllerTitles2.put("COMMENTS", this.getResources().getString(R.string.comment_box));

        controllerTitles2.put("DRIVER TYPE", this.getResources().getString(R.string.driver_type));
        controllerTitles2.put("Driver Input  Speed RPM", this.getResources().getString(R.string.driver_input_speed));
        controllerTitles2.put("Driver Output Speed RPM", this.getResources().getString(R.string.driver_output_speed));
        controllerTitles2.put("RATED BRAKE HP:", this.getResources().getString(R.string.rated_power));
        controllerTitles2.put("MOTOR FREQUENCY", this.getResources().getString(R.string.motor_frequency));
        controllerTitles2.put("MOTOR VOLTS", this.getResources().getString(R.string.motor_volts));
        controllerTitles2.put("MOTOR PHASE", this.getResources().getString(R.string.motor_phase));

        String motorHp = UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH
                ? this.getResources().getString(R.string.motor_hp) + " (hp)*"
                : this.getResources().getString(R.string.motor_hp) + " (kw)*";
        controllerTitles2.put("MOTOR HORSEPOWER:", motorHp);
        controllerTitles2.put("DRIVER SPEED", this.getResources().getString(R.string.driver_speed));
        controllerTitles2.put("SPEED TYPE", this.getResources().getString(R.string.speed_type));

        controllerTitles2.put("Drive end - Bearing Type", this.getResources().getString(R.string.driver_bearing_type));
        controllerTitles2.put("Drive end - Bearing S/N", this.getResources().getString(R.string.driver_bearing_sn));
        controllerTitles2.put("Drive end - BSF", this.getResources().getString(R.string.driver_bsf));
        controllerTitles2.put("Drive end - BPFI", this.getResources().getString(R.string.driver_bpfi));
        controllerTitles2.put("Drive end - BPFO", this.getResources().getString(R.string.driver_bpfo));
        controllerTitles2.put("Drive end - Cage", this.getResources().getString(R.string.driver_cage));

        controllerTitles2.put("Non drive end - Bearing Type", this.getResources().getString(R.string.non_driver_bearing_type));
        controllerTitles2.put("Non drive end - Bearing S/N", this.getResources().getString(R.string.non_driver_bearing_sn));
        controllerTitles2.put("Non drive end - BSF", this.getResources().getString(R.string.non_driver_bsf));
        controllerTitles2.put("Non drive end - BPFI", this.getResources().getString(R.string.non_driver_bpfi));
        controllerTitles2.put("Non drive end - BPFO", this.getResources().getString(R.string.non_driver_bpfo));
        controllerTitles2.put("Non drive end - Cage", this.getResources().getString(R.string.non_driver_cage));

        controllerTitles2.put("CASING MATERIAL", this.getResources().getString(R.string.casing));
        controllerTitles2.put("IMPELLER MATERIAL", this.getResources().getString(R.string.imp_material));
        controllerTitles2.put("IMPELLER DIA (IN)", this.getResources().getString(R.string.imp_diam));
        controllerTitles2.put("Number of Impeller Vanes", this.getResources().getString(R.string.number_of_imp_vanes));

        controllerTitles2.put("SHAFT MATERIAL", this.getResources().getString(R.string.shaft_material));
        controllerTitles2.put("SLEEVE MATERIAL", this.getResources().getString(R.string.sleeve_material));

        controllerTitles2.put("ST.BOX-SEAL CHAMBER TYPE", this.getResources().getString(R.string.box_seal));
        controllerTitles2.put("MECHANICAL SEAL", this.getResources().getString(R.string.mechanical_seal));
        controllerTitles2.put("MECHANICAL SEAL - PART NUMBER", this.getResources().getString(R.string.mechanical_seal_part));

        controllerTitles2.put("SERVICE:", this.getResources().getString(R.string.service));
        controllerTitles2.put("RATED FLOW:", this.getResources().getString(R.string.rated_flow));
        controllerTitles2.put("RATED TDH:", this.getResources().getString(R.string.rated_tdh));
        controllerTitles2.put("LIQUID:", this.getResources().getString(R.string.liquid));
        controllerTitles2.put("TEMPERATURE:", this.getResources().getString(R.string.hyd_temperature));
        controllerTitles2.put("FLUID VISCOSITY:", this.getResources().getString(R.string.viscosity));
        controllerTitles2.put("NPSH R:", this.getResources().getString(R.string.npsh_r));
        controllerTitles2.put("EFFICIENCY %:", this.getResources().getString(R.string.efficiency));

        return controllerTitles2;
    }


    /**
     * Builds one form row for a key and always registers it in getControllers() under that key,
     * because later lookups and casts go by key. The title falls back to the key itself when
     * getControllerTitles() has no entry. Any type other than label, text, numeric or dropdown leaves
     * controller null, and that null is still stored and returned.
     */
    private FormElementController createController(String key) {
        // Reading titles and type first depends on mode, so the row is built for the form
        // currently being created.
        String value = (String) getControllerTitles().get(key);
        String controllerType = controllerType(key);
        if(value == null) {
            value = key;
        }

        Boolean required = getRequiredFields().contains(key);
        FieldController controller = null;
        // Label rows are registered and returned before the required flag is applied, so they are
        // never required.
        if (controllerType.equals("controllerTypeLabel"))
        {
            CustomValueController valueController = new CustomValueController(this, key, "");
            getControllers().put(key, valueController);
            return valueController;
        }
        if(controllerType.equals("controllerTypeText")) {
            controller = new CustomEditTextController(this, key, value);
        } else {
            if(controllerType.equals("controllerTypeNumeric")) {
                // Numeric rows add one check on top of the base validation: empty passes, and any
                // other text must satisfy NumberUtils.isNumber. Example: "12.5" passes and "12a"
                // adds the not-a-number error.
                controller = new CustomEditTextController(this, key, value){
                    @Override
                    public List<ValidationError> validateInput() {
                        List<ValidationError> errors;
                        errors = new ArrayList<>(super.validateInput());

                        String fieldVal = (String) getModel().getValue(getName());
                        if (fieldVal != null && !fieldVal.isEmpty() && !NumberUtils.isNumber(fieldVal)) {
                            errors.add(new ValidationError(getName()) {
                                @Override
                                public String getMessage(final Resources resources) {
                                    // The message comes from the activity's resources, not the
                                    // Resources passed in.
                                    return EquipmentDetails.this.getResources().getString(R.string.value_no_a_number);
                                }
                            });
                        }
                        return errors;

                    }
                };
            } else {
                if (controllerType.equals("controllerTypeDropDown")) {
                    // SPEED TYPE gets a plain spinner over its two fixed options. Every other
                    // drop-down is a MutableSelectionController whose options code can replace
                    // later.
                    if (key.equals("SPEED TYPE")) {
                        controller = new SpinnerController(this, key, value, false, "", getDropdownFields().get(key), true);
                    } else {
                        controller = new MutableSelectionController(this, key, value, false,
                                getResources().getString(R.string.select), getDropdownFields().get(key), true);
                    }
                }
            }

        }

        getControllers().put(key, controller);

        if(controller != null) {
            controller.setIsRequired(required);
        }

        return controller;
    }


    protected void createSections() {

        // Sections are built in the order general, construction, driver, hydraulic, bearings. Each
        // row is registered in the controller map of the current mode as it is created.
        if (mode == 1) {
            generalSection1 = new SectionController(this, getResources().getString(R.string.general));

            for (String key: getGeneralFields()) {
                generalSection1.addElement(createController(key));
            }


            constructionSection1 = new SectionController(this, getResources().getString(R.string.construction));
            for (String key: getConstructionFields()) {
                constructionSection1.addElement(createController(key));
            }

            driverSection1 = new SectionController(this, getResources().getString(R.string.driver));
            for (String key: getDriverFields()) {
                driverSection1.addElement(createController(key));
            }


            hydraulicSection1 = new SectionController(this, getResources().getString(R.string.hydraulic));

            for (String key: getHydraulicFields()) {
                hydraulicSection1.addElement(createController(key));
            }

            bearingsSection1 = new SectionController(this, getResources().getString(R.string.bearings));
            for (String key: getBearingsFields()) {
                bearingsSection1.addElement(createController(key));
            }
        } else {
            // The as-built sections use the same field lists; their rows go into controllers2
            // because mode is 2 here.
            generalSection2 = new SectionController(this, getResources().getString(R.string.general));
            for (String key: getGeneralFields()) {
                generalSection2.addElement(createController(key));
            }
            constructionSection2 = new SectionController(this, getResources().getString(R.string.construction));
            for (String key: getConstructionFields()) {
                constructionSection2.addElement(createController(key));
            }

            driverSection2 = new SectionController(this, getResources().getString(R.string.driver));
            for (String key: getDriverFields()) {
                driverSection2.addElement(createController(key));
            }

            hydraulicSection2 = new SectionController(this, getResources().getString(R.string.hydraulic));
            for (String key: getHydraulicFields()) {
                hydraulicSection2.addElement(createController(key));
            }


            bearingsSection2 = new SectionController(this, getResources().getString(R.string.bearings));
            for (String key: getBearingsFields()) {
                bearingsSection2.addElement(createController(key));
            }
        }
    }

    private void onModelChange(String newValue) {
        // Reads form 1 regardless of mode. The request is skipped when there is no manufacturer or
        // no model, or when the manufacturer equals the literal checked here.
        String manufacturer = (String) formController1.getModel().getValue("MANUFACTURE");
        if(manufacturer == null || manufacturer.equals("Goulds") || newValue == null) {
            return;
        }

        ITTiAlertGetiAlertData.sendFramesRequest(manufacturer, newValue, new OnSendFramesCompletionHandler(){
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> frames) {
                // The reply may arrive off the UI thread, so the GROUP options are replaced on the
                // UI thread, and only when a list came back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(frames != null) {
                            ((MutableSelectionController) getControllers().get("GROUP")).setValues(frames);
                        }
                    }
                });
            }

        });

    }

    private void onGroupChange(String newValue) {
        String manufacturer = (String) formController1.getModel().getValue("MANUFACTURE");
        String model = (String) formController1.getModel().getValue("MODEL");

        // Needs manufacturer, model and group. The same manufacturer literal as in onModelChange
        // skips the request.
        if(manufacturer == null || manufacturer.equals("Goulds") || newValue == null || model == null) {
            return;
        }

        ITTiAlertGetiAlertData.sendSizeRequest(manufacturer, model, newValue, new OnSendSizeCompletionHandler(){
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> successList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(successList != null) {
                            ((MutableSelectionController) getControllers().get("PUMP SIZE")).setValues(successList);
                        }
                    }
                });
            }

        });

    }

    private void clearAllValues() {
        // Clears all non-identity rows of form 1. NAME, NUMBER, EQUIPMENT_TYPE, MANUFACTURE and
        // SERIAL_NO are kept, because the lookup that calls this was based on them.
        clearSection(hydraulicSection1);
        clearSection(bearingsSection1);
        clearSection(constructionSection1);
        clearSection(driverSection1);
        clearValue("MODEL");
        clearValue("DRIVER SPEED");
        clearValue("MOTOR HORSEPOWER:");
        clearValue("SPEED TYPE");
        clearValue("GROUP");
        clearValue("PUMP SIZE");
        clearValue("FAN_BLADES");
        clearValue("COMMENTS");
        // In the as-built form NAME and NUMBER are cleared as well; the lookup callers copy them
        // back from form 1 afterwards.
        if (formController2 != null) {
            clearSection2(hydraulicSection2);
            clearSection2(bearingsSection2);
            clearSection2(constructionSection2);
            clearSection2(driverSection2);
            clearValue2("NAME");
            clearValue2("NUMBER");
            clearValue2("MODEL");
            clearValue2("DRIVER SPEED");
            clearValue2("MOTOR HORSEPOWER:");
            clearValue2("SPEED TYPE");
            clearValue2("GROUP");
            clearValue2("PUMP SIZE");
            clearValue2("FAN_BLADES");
            clearValue2("COMMENTS");

        }

        // The as-built map is emptied only when a record exists or one was just created. The
        // caller then refills it from the lookup result.
        if (!asBuiltEquipmentDetails.isEmpty()) {
            if (asBuiltCreated) asBuiltEquipmentDetails.clear();
        }

        if (!asBuiltEquipmentDetails.isEmpty()) {
            if (asBuiltExists) asBuiltEquipmentDetails.clear();
        }

    }

    private void clearValues() {
        // A smaller clear, for mode 1 only: speed, horsepower and comments are kept.
        if(mode  == 1) {
            clearSection(hydraulicSection1);
            clearSection(bearingsSection1);
            clearSection(constructionSection1);
            clearSection(driverSection1);
            clearValue("MODEL");
            clearValue("GROUP");
            clearValue("PUMP SIZE");
            clearValue("FAN_BLADES");
        }
    }

    private void clearSection(FormSectionController section) {
        // Clears each row by its element name through clearValue, which only acts in mode 1.
        List<FormElementController> elements = section.getElements();
        Iterator<FormElementController> iterator = elements.iterator();
        while(iterator.hasNext()) {
            FormElementController element = iterator.next();
            String key = element.getName();
            clearValue(key);
        }
    }

    private void clearValue(String key) {
        // Clearing form 1 happens only while mode is 1; in mode 2 this call does nothing.
        if (mode == 1) {
            formController1.getModel().setValue(key, "");
        }

    }

    private void clearSection2(FormSectionController section) {
        List<FormElementController> elements = section.getElements();
        Iterator<FormElementController> iterator = elements.iterator();
        while(iterator.hasNext()) {
            FormElementController element = iterator.next();
            String key = element.getName();
            clearValue2(key);
        }
    }

    private void clearValue2(String key) {
        // Unlike clearValue this does not check mode, but formController2 must exist; callers
        // check it for null first.
        formController2.getModel().setValue(key, "");
    }

    private void setRowVisibility(FormElementController element, boolean visible) {
        // GONE removes the row from the layout instead of leaving a blank gap.
        element.getView().setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void setSectionVisibility(FormSectionController section, boolean visible) {
        // Every row is hidden or shown individually, and then the section's own view, which holds
        // its header.
        Iterator<FormElementController> iterator = section.getElements().iterator();
        while(iterator.hasNext()) {
            FormElementController element = iterator.next();
            element.getView().setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        section.getView().setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void loadPositions(String equipmentType) {
        // A null type sends no request.
        if(equipmentType == null) {
            return;
        }

        ITTiAlertGetiAlertData.sendPositionsRequest(equipmentType, new OnSendPositionsCompletionHandler() {
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> positions) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error closes the shared loading dialog, if any, and shows the
                        // message; positions are applied only on success.
                        if (errMsg != null) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            showErrorMessage(errMsg);
                            return;
                        }

                        ((MutableSelectionController)getControllers().get("LOCATION")).setValues(positions);
                    }
                });
            }
        });
    }

    private void loadCompetitors() {
        // The request is sent with a null argument, and the reply replaces the MANUFACTURE options
        // on the UI thread.
        ITTiAlertGetiAlertData.sendAnsiCompetitorsRequest(null, new OnSendAnsiCompetitorsCompletionHandler() {
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> competitors) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errMsg != null) {
                            showErrorMessage(errMsg);
                            return;
                        }
                        ((MutableSelectionController)getControllers().get("MANUFACTURE")).setValues(competitors);
                    }
                });
            }
        });
    }

    private void addEquipmentTypeChangeListener(FormController formController) {
        // Added to form 1 after its initial fill, so only later changes to EQUIPMENT_TYPE reach
        // onEquipmentTypeChange.
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("EQUIPMENT_TYPE")) {
                    onEquipmentTypeChange((String) event.getNewValue());
                }
            }
        });
    }

    private void onEquipmentTypeChange(String newValue) {
        // Old values are cleared before the new type is handled, so rows hidden for the new type
        // do not keep stale data.
        clearValuesOnEquipmentChange();

        // newValue must not be null here because it is trimmed. The id chooses the manufacturer
        // list; -1 gives an empty list.
        int equipId = AssetSettings.getEquipmentTypeId(newValue.trim());

        if (mode == 1) {
            MutableSelectionController manufacturer1 = (MutableSelectionController) getControllers().get("MANUFACTURE");
            if (equipId != -1) {
                dropdownFields.put("MANUFACTURE", AssetSettings.getManufacturerNames(equipId));
                manufacturer1.setNewValues(AssetSettings.getManufacturerNames(equipId));
            } else {
                dropdownFields.put("MANUFACTURE", new ArrayList<String>());
                manufacturer1.setNewValues(new ArrayList<String>());

            }

        }

        // Visibility is updated for the new type, and then the serial rule is recomputed with the
        // new type.
        showProperFormFields(newValue);
        setUpSerialNumberField();


    }
    private void clearValuesOnEquipmentChange() {
        // Like clearAllValues, but MANUFACTURE and SERIAL_NO are cleared too, since both depend on
        // the type.
        clearSection(hydraulicSection1);
        clearSection(bearingsSection1);
        clearSection(constructionSection1);
        clearSection(driverSection1);
        clearValue("MANUFACTURE");
        clearValue("MODEL");
        clearValue("SERIAL_NO");
        clearValue("DRIVER SPEED");
        clearValue("MOTOR HORSEPOWER:");
        clearValue("SPEED TYPE");
        clearValue("GROUP");
        clearValue("PUMP SIZE");
        clearValue("FAN_BLADES");
        clearValue("COMMENTS");
        if (formController2 != null) {
            clearSection2(hydraulicSection2);
            clearSection2(bearingsSection2);
            clearSection2(constructionSection2);
            clearSection2(driverSection2);
            // The entire as-built form, including its general section, is cleared.
            clearSection2(generalSection2);
        }

        // A type change discards the as-built data. If a record existed, the next save deletes it;
        // otherwise nothing is sent for it.
        if (!asBuiltEquipmentDetails.isEmpty()) {
            asBuiltEquipmentDetails.clear();
        }
        asBuiltUpdated = false;
        asBuiltCreated = false;


        if (asBuiltExists) {
            asBuiltDeleted = true;
        } else {
            asBuiltDeleted = false;
        }

    }

    private void showProperFormFields(String newValue) {
        int equipId = -1;
        // A null or unknown type gives id -1, which falls to the empty-type branch or the final
        // else below.
        if (newValue != null) {
            equipId = AssetSettings.getEquipmentTypeId(newValue.trim());
        }


        if (mode == 1) {
            // Type ids 7, 15, 16, 18 and 19 hide the construction and hydraulic sections and the
            // three optional rows, and clear those rows' values.
            if (equipId == 7 || equipId == 15 || equipId == 16 || equipId == 18 || equipId == 19) {
                setSectionVisibility(constructionSection1, false);
                setSectionVisibility(bearingsSection1, true);
                setSectionVisibility(hydraulicSection1, false);
                setSectionVisibility(driverSection1, true);

                setRowVisibility(getControllers().get("FAN_BLADES"), false);
                setRowVisibility(getControllers().get("GROUP"), false);
                setRowVisibility(getControllers().get("PUMP SIZE"), false);
                clearValue("FAN_BLADES");
                clearValue("GROUP");
                clearValue("PUMP SIZE");
            } else {
                // Type id 13 works like the group above, except that FAN_BLADES stays visible.
                if (equipId == 13) {
                    setSectionVisibility(constructionSection1, false);
                    setSectionVisibility(bearingsSection1, true);
                    setSectionVisibility(hydraulicSection1, false);
                    setSectionVisibility(driverSection1, true);
                    setRowVisibility(getControllers().get("FAN_BLADES"), true);
                    clearValue("GROUP");
                    clearValue("PUMP SIZE");
                    setRowVisibility(getControllers().get("GROUP"), false);
                    setRowVisibility(getControllers().get("PUMP SIZE"), false);

                } else {
                    // Type id 20 shows every section together with GROUP and PUMP SIZE, and hides
                    // and clears FAN_BLADES.
                    if (equipId == 20) {
                        setSectionVisibility(constructionSection1, true);
                        setSectionVisibility(bearingsSection1, true);
                        setSectionVisibility(hydraulicSection1, true);
                        setSectionVisibility(driverSection1, true);
                        clearValue("FAN_BLADES");
                        setRowVisibility(getControllers().get("FAN_BLADES"), false);
                        setRowVisibility(getControllers().get("GROUP"), true);
                        setRowVisibility(getControllers().get("PUMP SIZE"), true);

                    } else if (newValue == null || newValue.trim().isEmpty()) {
                        setSectionVisibility(constructionSection1, true);
                        setSectionVisibility(bearingsSection1, true);
                        setSectionVisibility(hydraulicSection1, true);
                        setSectionVisibility(driverSection1, true);
                        setRowVisibility(getControllers().get("FAN_BLADES"), true);
                        setRowVisibility(getControllers().get("GROUP"), true);
                        setRowVisibility(getControllers().get("PUMP SIZE"), true);


                    } else {
                        // Any other type shows every section but hides and clears the three
                        // optional rows.
                        setSectionVisibility(constructionSection1, true);
                        setSectionVisibility(bearingsSection1, true);
                        setSectionVisibility(hydraulicSection1, true);
                        setSectionVisibility(driverSection1, true);
                        clearValue("FAN_BLADES");
                        clearValue("GROUP");
                        clearValue("PUMP SIZE");
                        setRowVisibility(getControllers().get("FAN_BLADES"), false);
                        setRowVisibility(getControllers().get("GROUP"), false);
                        setRowVisibility(getControllers().get("PUMP SIZE"), false);


                    }


                }
            }
        }

        if (mode == 2) {
            // The as-built form handles only type id 20; for other types its rows keep their
            // default visibility.
            if (equipId == 20) {
                setSectionVisibility(constructionSection2, true);
                setSectionVisibility(bearingsSection2, true);
                setSectionVisibility(hydraulicSection2, true);
                setSectionVisibility(driverSection2, true);
                clearValue2("FAN_BLADES");
                setRowVisibility(getControllers().get("FAN_BLADES"), false);
                setRowVisibility(getControllers().get("GROUP"), true);
                setRowVisibility(getControllers().get("PUMP SIZE"), true);

            }
        }
    }

    private void addManufacturerChangeListener(FormController formController) {
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("MANUFACTURE")) {
                    onManufacturerNewChange((String) event.getNewValue());
                }
            }
        });
    }

    private void onManufacturerNewChange(String newValue) {

        // Recomputed first, so the serial row's label and required flag already match the new
        // manufacturer.
        setUpSerialNumberField();

        String equipBefore = (String) formController1.getModel().getValue("EQUIPMENT_TYPE");
        int equipId = -1;
        if (equipBefore != null) {
            equipId = AssetSettings.getEquipmentTypeId(equipBefore.trim());
        }

        // The serial number is taken from the text field, not the model, so unsaved typing is
        // included.
        String as_built_sn = ((CustomEditTextController)getControllers().get("SERIAL_NO")).getEditText().getText().toString().trim();

        // A lookup starts only for type id 20 with a non-empty serial, depending on which tested
        // name the manufacturer contains. Example: type 20, a matching manufacturer and serial
        // "AB12" start a serial check for "AB12".
        if (equipId == 20) {
            if (newValue != null) {
                if ((newValue.trim().toUpperCase().contains("GOULDS PUMPS")) && (!as_built_sn.isEmpty())) {
                    SNCall = true;
                    // Posted with a 1 ms delay so the keyboard is hidden after the current event,
                    // not during it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }


                        }
                    }, 1);
                    // Each lookup opens a new shared dialog. The lookup callbacks dismiss it.
                    dialog = new SimpleDialog(EquipmentDetails.this);
                    dialog.show();
                    dialog.setMessage(getString(R.string.validating_serial));
                    dialog.setTextSize(18);
                    String s_number = as_built_sn;
                    loadAssetSerialNumbers(s_number);
                }

                // The second manufacturer test loads the asset directly by serial number instead
                // of checking candidate serials first.
                if ((newValue.trim().toUpperCase().contains("TORISHIMA")) && (!as_built_sn.isEmpty())) {
                    TorishimaCall = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }


                        }
                    }, 1);
                    dialog = new SimpleDialog(EquipmentDetails.this);
                    dialog.show();
                    dialog.setMessage(getString(R.string.loading_equipment));
                    dialog.setTextSize(18);

                    loadTorishimaAsset(as_built_sn);
                }
            }
        }



    }
	private void addSerialNumberOnEnterChangeListener() {
        // The check runs when the serial field loses focus, not on every keystroke.
        EditText serialEt = ((CustomEditTextController) getControllers().get("SERIAL_NO")).getEditText();
        serialEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String eqid = (String)formController1.getModel().getValue("EQUIPMENT_TYPE");
                int equipmentTypeID = -1;
                if(eqid != null) {
                    equipmentTypeID = AssetSettings.getEquipmentTypeId(eqid.trim());
                }
                String manufactureStr = (String)formController1.getModel().getValue("MANUFACTURE");
                String topEqSN = equipmentDetails.get("SERIAL_NO");
                String SNStr = serialEt.getText().toString().trim();
                // Checks run in order, and the first one that fails shows its message and gives
                // focus back to the field. Example: with a type chosen and no manufacturer, the
                // manufacturer message shows and the serial field is focused again.
                if(!hasFocus)
                {
                    if(eqid == null || eqid.trim().isEmpty())
                    {
                        Toast.makeText(EquipmentDetails.this, R.string.new_asset_eqtype_validation, Toast.LENGTH_LONG).show();
                        serialEt.requestFocus();
                    }
                    else
                    {
                        if(manufactureStr == null || manufactureStr.trim().isEmpty())
                        {
                            Toast.makeText(EquipmentDetails.this, R.string.new_asset_manufacturer_validation, Toast.LENGTH_LONG).show();
                            serialEt.requestFocus();
                        }
                        else
                        {
                            if (SNStr.equals("")) {
                                Toast.makeText(EquipmentDetails.this, R.string.new_asset_serial_validation, Toast.LENGTH_LONG).show();
                                serialEt.requestFocus();
                            } else {
                                // With every field present, only type id 20 with a matching
                                // manufacturer starts a lookup; other entries are accepted without
                                // one.
                                if(equipmentTypeID == 20 && manufactureStr.trim().toUpperCase().contains("GOULDS PUMPS"))
                                {
                                    SNCall = true;
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (getCurrentFocus() != null) {
                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            }
                                        }
                                    }, 1);
                                    dialog = new SimpleDialog(EquipmentDetails.this);
                                    dialog.show();
                                    dialog.setMessage(getString(R.string.validating_serial));
                                    dialog.setTextSize(18f);
                                    loadAssetSerialNumbers(SNStr);
                                }
                                else
                                    if(equipmentTypeID == 20 && manufactureStr.trim().toUpperCase().contains("TORISHIMA"))
                                    {
                                        TorishimaCall = true;
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                if (getCurrentFocus() != null) {
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                }
                                            }
                                        }, 1);
                                        dialog = new SimpleDialog(EquipmentDetails.this);
                                        dialog.show();
                                        dialog.setMessage(getString(R.string.loading_equipment));
                                        dialog.setTextSize(18f);
                                        loadTorishimaAsset(SNStr);
                                    }
                            }
                        }
                    }
                }
            }
        });
    }
	private void loadAssetSerialNumbers(final String SNStr)
    {
        ITTiAlertGetiAlertData.getUserAssetSerialNumbers(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String status, JSONObject json) {
            }
            @Override
            public void onResponse(String error, Object object) {
                // A successful reply is a list of serial numbers. Each is upper-cased to match the
                // all-caps filter on the serial field.
                if (error == null && object instanceof ArrayList) {
                    ArrayList<String> serialNumbers = (ArrayList<String>) object;
                    if (serialNumbers.size() != 0) {
                        for(int i = 0; i < serialNumbers.size(); i++)
                        {
                            serialNumbers.set(i,serialNumbers.get(i).toUpperCase());
                        }
                        // Exactly one match is written to the form, and its details are loaded
                        // under the same dialog. Several matches close the dialog and let the user
                        // pick.
                        if (serialNumbers.size() == 1) {
                            formController1.getModel().setValue("SERIAL_NO", serialNumbers.get(0));
                            dialog.setMessage(getString(R.string.loading_equipment));
                            loadAssetEPrism(serialNumbers.get(0));
                        } else {
                            dialog.dismiss();
                            showPossibleSerialNumbers(serialNumbers);
                        }
                    } else {
                        // With no candidates, the lookup continues with the serial the user typed.
                        ArrayList<String> serialNumberSuggestions = new ArrayList<>();
                        dialog.setMessage(getString(R.string.loading_equipment));
                        loadAssetEPrism(SNStr);
                    }
                } else {
                    // An error or unexpected payload ends the lookup with a toast.
                    dialog.dismiss();
                    Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
                }
            }
        },SNStr);
    }
	private void showPossibleSerialNumbers (ArrayList<String> serialNumbers)
    {
        // A one-element list works as a mutable flag the anonymous listeners can change. Example:
        // picking an item sets it to true, so the dismiss that follows keeps the chosen serial.
        final ArrayList<Boolean> click = new ArrayList<>();
        click.add(false);
        final CharSequence[] items = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.possible_serial_numbers));
        // Closing the list without a pick clears the serial field.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(!click.get(0))
                    formController1.getModel().setValue("SERIAL_NO", "");
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The flag is set before dismiss, because dismiss runs the listener above, which
                // would otherwise clear the serial.
                click.remove(0);
                click.add(true);
                formController1.getModel().setValue("SERIAL_NO",serialNumbers.get(item));
                dialog.dismiss();
                // The outer dialog field is used here, since the parameter named dialog shadows
                // it.
                EquipmentDetails.this.dialog = new SimpleDialog(EquipmentDetails.this);
                EquipmentDetails.this.dialog.show();
                EquipmentDetails.this.dialog.setMessage(getString(R.string.loading_equipment));
                EquipmentDetails.this.dialog.setTextSize(18f);
                loadAssetEPrism(serialNumbers.get(item));
            }
        }).setNegativeButton(getResources().getString(R.string.cancel_caps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(!click.get(0))
                    formController1.getModel().setValue("SERIAL_NO","");
            }
        });
        builder.show();
    }
	private void loadAssetEPrism(final String serialNumber) {
        ITTiAlertGetiAlertData.getUserAssetEPrism(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String status, JSONObject json) {
            }

            @Override
            public void onResponse(String error, Object object) {
                // Dismissed first because every outcome below ends with the form editable again.
                dialog.dismiss();
                HashMap<String, String> content;
                if (error == null && object instanceof ITTiAlertGetiAlertData.GetAssetEPrismResponse) {
                    content = new HashMap<>();
                    ITTiAlertGetiAlertData.GetAssetEPrismResponse response = (ITTiAlertGetiAlertData.GetAssetEPrismResponse) object;
                    // Null data means the serial is unknown; that case clears the lookup results
                    // in the else branch.
                    if (response.data != null) {
                        final Gson gson = new Gson();
                        // The data is serialized and reparsed as a JSON array so it can be read as
                        // a list of string maps with CODE and VALUE keys.
                        String json = gson.toJson(response.data);
                        JsonParser jsonParser = new JsonParser();
                        JsonArray jsonElements = null;
                        try {
                            jsonElements = jsonParser.parse(json).getAsJsonArray();
                        } catch (Exception e) {
                        }
                        if (jsonElements != null) {
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();

                            try {
                                ArrayList<HashMap<String, String>> assetdetailsArrayList = gson.fromJson(jsonElements, type);
                                // An empty list changes nothing. Otherwise the old non-identity
                                // values are cleared before the new ones are written.
                                if (assetdetailsArrayList != null && assetdetailsArrayList.size() != 0) {
                                    clearAllValues();
                                    for (HashMap<String, String> map : assetdetailsArrayList) {
                                    	// Horsepower values are normalized before they are stored
                                    	// or shown.
                                    	handleEPrismHorsepowerValue(map);
                                        content.put(map.get("CODE"), map.get("VALUE"));
                                        // Only codes that match a row of the current mode's
                                        // controller map are applied. Each applied code updates
                                        // form 1 and the as-built map, and cancels a pending
                                        // as-built delete.
                                        if (getControllers().get(map.get("CODE")) != null) {
                                            formController1.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                            asBuiltDeleted = false;
                                            if(formController2 != null)
                                            {
                                                // When the server already has an as-built record,
                                                // the result becomes an update; otherwise it becomes
                                                // a create of a new as-built record.
                                                if(asBuiltExists)
                                                {
                                                    asBuiltUpdated = true;
                                                    asBuiltCreated = false;
                                                    formController2.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                                    asBuiltEquipmentDetails.put(map.get("CODE"), map.get("VALUE"));
                                                }
                                                else
                                                {
                                                    asBuiltUpdated = false;
                                                    asBuiltCreated = true;
                                                    formController2.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                                    asBuiltEquipmentDetails.put(map.get("CODE"), map.get("VALUE"));
                                                }
                                            }
                                            else
                                            {
                                                asBuiltUpdated = false;
                                                asBuiltCreated = true;
                                                if(formController2 != null)
                                                    formController2.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                                asBuiltEquipmentDetails.put(map.get("CODE"), map.get("VALUE"));
                                            }
                                        }
                                    }
                                    // The as-built form's identity rows are copied from form 1,
                                    // since the lookup does not return them.
                                    if(formController2 != null)
                                    {
                                        formController2.getModel().setValue("NAME",formController1.getModel().getValue("NAME"));
                                        formController2.getModel().setValue("NUMBER",formController1.getModel().getValue("NUMBER"));
                                        formController2.getModel().setValue("EQUIPMENT_TYPE",formController1.getModel().getValue("EQUIPMENT_TYPE"));
                                        formController2.getModel().setValue("MANUFACTURE",formController1.getModel().getValue("MANUFACTURE"));
                                        formController2.getModel().setValue("SERIAL_NO",formController1.getModel().getValue("SERIAL_NO"));
                                    }
                                    // The identity fields are also written into the as-built map,
                                    // so the save bodies carry them.
                                    if(asBuiltCreated || asBuiltUpdated)
                                    {
                                        asBuiltEquipmentDetails.put("NAME",(String)formController1.getModel().getValue("NAME"));
                                        asBuiltEquipmentDetails.put("NUMBER",(String)formController1.getModel().getValue("NUMBER"));
                                        asBuiltEquipmentDetails.put("EQUIPMENT_TYPE",(String)formController1.getModel().getValue("EQUIPMENT_TYPE"));
                                        asBuiltEquipmentDetails.put("MANUFACTURE",(String)formController1.getModel().getValue("MANUFACTURE"));
                                        asBuiltEquipmentDetails.put("SERIAL_NO",(String)formController1.getModel().getValue("SERIAL_NO"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else
                    {
                        // An unknown serial clears form 1's lookup values and the as-built form's
                        // type, manufacturer and serial, and cancels any pending update or create.
                        // An existing as-built record is marked for deletion. The server's message
                        // is shown.
                        clearAllValues();
                        asBuiltUpdated = false;
                        asBuiltCreated = false;
                        if(formController2 != null)
                        {
                            clearValue2("EQUIPMENT_TYPE");
                            clearValue2("MANUFACTURE");
                            clearValue2("SERIAL_NO");
                            if(asBuiltExists)
                                asBuiltDeleted = true;
                        }
                        if(!asBuiltEquipmentDetails.isEmpty())
                            asBuiltEquipmentDetails.clear();
                        Toast.makeText(EquipmentDetails.this, response.message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A transport or server error leaves both forms as they were.
                    Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
                }
            }
        }, serialNumber);
    }
	private void loadTorishimaAsset (final String serialNumberSuggestion)
    {
        ITTiAlertGetiAlertData.getUserTorishimaAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String error, Object object) {
                // Dismissed first because every outcome below ends with the form editable again.
                dialog.dismiss();
                HashMap<String,Object> map = null;
                if(error == null && object instanceof ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)
                {
                    Gson gson = new Gson();
                    // The typed body is serialized and reparsed as a plain map, so it can be
                    // walked key by key with fieldsMapping.
                    String json = gson.toJson((ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)object);
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    try
                    {
                        map = gson.fromJson(json,type);
                    }
                    catch (Exception e)
                    {

                    }
                    if(map != null && !map.isEmpty())
                    {
                        // Type, manufacturer and serial are removed from the reply, so the values
                        // the user entered for them are kept.
                        map.remove("equipmentType");
                        map.remove("manufacturer");
                        map.remove("manufacturerNumber");
                        clearAllValues();
                        for(Map.Entry<String,Object> entry : map.entrySet())
                        {
                            String key = entry.getKey();
                            String controllerName = fieldsMapping.get(key);
                            Object o = entry.getValue();
                            // Only server keys that map to a row of the current mode's controller
                            // map are applied.
                            if(controllerName != null && getControllers().get(controllerName) != null) {
                                if (key.equals("isVariableSpeed")) {
                                    // The boolean becomes the localized fixed- or variable-speed
                                    // text.
                                    if ((Boolean) o == true)
                                        asBuiltEquipmentDetails.put(controllerName, getResources().getString(R.string.variable_speed));
                                    else
                                        asBuiltEquipmentDetails.put(controllerName, getResources().getString(R.string.fixed_speed));
                                } else
                                if(key.equals("driverType")) {
                                    // A null driver type becomes an empty string, and id -1 takes
                                    // the free text in driverTypeOther.
                                    if(o != null) {
                                        int code = ((Double)o).intValue();
                                        if(code == -1)
                                        {
                                            asBuiltEquipmentDetails.put(controllerName,(String) map.get("driverTypeOther"));
                                        }
                                        else {
                                            String driverType = AssetSettings.getDriverTypeName(code);
                                            asBuiltEquipmentDetails.put(controllerName,driverType);
                                        }
                                    }
                                    else
                                        asBuiltEquipmentDetails.put(controllerName,"");
                                } else
                                if (key.equals("horsepower")) {
                                    // Non-blank horsepower is treated as kilowatts. Example: "5"
                                    // with ENGLISH units becomes 5000.0 W, which is converted to
                                    // horsepower and rounded. In other units it is rounded as "5".
                                    // Text that does not parse is stored as an empty string.
                                    if (!((String) o).trim().isEmpty()) {
                                        Double horsepower = null;
                                        String value = "";
                                        try {
                                            horsepower = Double.valueOf(((String) o).trim());
                                        } catch (NumberFormatException ex) {
                                            horsepower = null;
                                        }
                                        if (horsepower != null) {

                                            UnitsManager unitsManager = new UnitsManager();
                                            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                                value = AssetSettings.getInstance().transformToTwoDigits(
                                                        String.valueOf(unitsManager.convertWattToHorsePower(horsepower * 1000)));
                                            } else
                                                value = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(horsepower));
                                        }
                                        asBuiltEquipmentDetails.put(controllerName, value);
                                    }
                                    else
                                    {
                                        asBuiltEquipmentDetails.put(controllerName, (String) o);
                                    }
                                } else {
                                    asBuiltEquipmentDetails.put(controllerName, (String) o);
                                }
                                // The translated value is written to form 1 and, when the as-built
                                // form exists, to form 2 as well. The flags choose update when a
                                // record exists and create otherwise.
                                String obj = asBuiltEquipmentDetails.get(controllerName);
                                formController1.getModel().setValue(controllerName, obj);
                                asBuiltDeleted = false;
                                if (formController2 != null) {
                                    if (asBuiltExists) {
                                        asBuiltUpdated = true;
                                        asBuiltCreated = false;
                                        formController2.getModel().setValue(controllerName, obj);
                                    } else {
                                        asBuiltUpdated = false;
                                        asBuiltCreated = true;
                                        formController2.getModel().setValue(controllerName, obj);
                                    }
                                } else {
                                    asBuiltUpdated = false;
                                    asBuiltCreated = true;
                                    if (formController2 != null)
                                        formController2.getModel().setValue(controllerName, obj);
                                }
                            }
                        }
                        // Identity rows are copied from form 1 into the as-built form and map, as
                        // in loadAssetEPrism.
                        if(formController2 != null)
                        {
                            formController2.getModel().setValue("NAME",formController1.getModel().getValue("NAME"));
                            formController2.getModel().setValue("NUMBER",formController1.getModel().getValue("NUMBER"));
                            formController2.getModel().setValue("EQUIPMENT_TYPE",formController1.getModel().getValue("EQUIPMENT_TYPE"));
                            formController2.getModel().setValue("MANUFACTURE",formController1.getModel().getValue("MANUFACTURE"));
                            formController2.getModel().setValue("SERIAL_NO",formController1.getModel().getValue("SERIAL_NO"));
                        }
                        if(asBuiltUpdated || asBuiltCreated)
                        {
                            asBuiltEquipmentDetails.put("NAME",(String)formController1.getModel().getValue("NAME"));
                            asBuiltEquipmentDetails.put("NUMBER",(String)formController1.getModel().getValue("NUMBER"));
                            asBuiltEquipmentDetails.put("EQUIPMENT_TYPE",(String)formController1.getModel().getValue("EQUIPMENT_TYPE"));
                            asBuiltEquipmentDetails.put("MANUFACTURE",(String)formController1.getModel().getValue("MANUFACTURE"));
                            asBuiltEquipmentDetails.put("SERIAL_NO",(String)formController1.getModel().getValue("SERIAL_NO"));
                        }
                    }
                }
                else
                    if(error != null && object instanceof JsonNull)
                    {
                        // An error with a JsonNull payload means nothing matched. It clears
                        // everything as an unknown serial does in loadAssetEPrism and shows the
                        // error text.
                        clearAllValues();
                        asBuiltUpdated = false;
                        asBuiltCreated = false;
                        if(formController2 != null)
                        {
                            clearValue2("EQUIPMENT_TYPE");
                            clearValue2("MANUFACTURE");
                            clearValue2("SERIAL_NO");
                            if(asBuiltExists)
                                asBuiltDeleted = true;
                        }
                        if(!asBuiltEquipmentDetails.isEmpty())
                            asBuiltEquipmentDetails.clear();
                        Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
            }
        },serialNumberSuggestion);
    }
    private void handleEPrismHorsepowerValue(HashMap<String,String> equipItem)
    {
        // Both spellings of the code, with a space or an underscore, are normalized. A null value
        // is left unchanged.
        if (equipItem.get("CODE").equals("MOTOR HORSEPOWER:")){
            String value = equipItem.get("VALUE");
            if (value != null){
                String trimmedValue = value.trim();
                equipItem.put("VALUE", AssetSettings.getInstance().transformToProperValue(trimmedValue));
            }
        }
        if (equipItem.get("CODE").equals("MOTOR_HORSEPOWER:"))
        {
            String value = equipItem.get("VALUE");
            if (value != null){
                String trimmedValue = value.trim();
                equipItem.put("VALUE", AssetSettings.getInstance().transformToProperValue(trimmedValue));
            }
        }

    }

    private void addSerialNumberChangeListener(FormController formController){
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Shows the shared dialog while the serial is checked; onSerialNumberChange
                // dismisses it.
                if (evt.getPropertyName().equals("SERIAL_NO")) {
                    dialog.show();
                    dialog.setMessage(getString(R.string.validating_serial));
                    dialog.setTextSize(18f);
                    onSerialNumberChange((String)evt.getNewValue());
                }
            }
        });
    }

    private void onSerialNumberChange(final String newValue){
        if (newValue != null){
            // The check's reply may arrive off the UI thread, so everything after it runs through
            // runOnUiThread.
            ITTiAlertGetiAlertData.isSerialNumberValid(newValue, new OnSendSerialCheckCompletionHandler() {
                @Override
                public void onCompletion(final String errorMessage, final Boolean isValid, final ArrayList<String> possibleSerialNumbers) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            if (errorMessage != null){
                                showErrorMessage(errorMessage);
                                return;
                            }

                            // A valid serial marks the asset with isITTProduct "true" and loads
                            // its data. An invalid one with more than one suggestion offers a
                            // list. Otherwise the dependent rows are cleared.
                            if (isValid){
                                formController1.getModel().setValue("isITTProduct","true");
                                onValidSerialNumberEnter(newValue);
                            }else {
                                if (possibleSerialNumbers.size() > 1 ){
                                    showPossibleSerialNumbers1(possibleSerialNumbers);
                                }else {
                                    clearValues();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private void onValidSerialNumberEnter(String serialNumber){
        // Manufacturer and type are set to fixed literals. Setting the type reaches the
        // equipment-type listener, if attached, and then the dependent rows are cleared again.
        formController1.getModel().setValue("MANUFACTURE", "Goulds");
        formController1.getModel().setValue("EQUIPMENT_TYPE", "Pump");
        clearValues();
        dialog.show();
        dialog.setMessage(getString(R.string.loading_equipment));
        dialog.setTextSize(18f);
        // Positions and equipment info are requested in parallel for the same serial;
        // loadEquipmentInfo dismisses the dialog.
        loadPositions(serialNumber);
        loadEquipmentInfo(serialNumber,null);
    }

    private void showPossibleSerialNumbers1(final ArrayList<String> serialNumbers){
        final CharSequence[] items = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);
        // No dialog is built once the activity is finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.possible_serial_numbers));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formController1.getModel().setValue("SERIAL_NO", serialNumbers.get(which));
                    dialog.dismiss();
                    formController1.getModel().setValue("isITTProduct","true");
                    onValidSerialNumberEnter(serialNumbers.get(which));
                }
            }).show();
        }
    }

    private void loadEquipmentInfo(String serialNumber, String position){
        ITTiAlertGetiAlertData.sendEquipmentInfoRequest(serialNumber, position, new OnEquipInfoCompletionHandler() {
            @Override
            public void onCompletion(final String errorMessage, final ArrayList<HashMap<String, String>> equipInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null){
                            dialog.dismiss();
                        }

                        if (errorMessage != null){
                            showErrorMessage(errorMessage);
                            return;
                        }

                        // Only codes with a row in the current mode's controller map are written,
                        // and always to form 1.
                        for(HashMap<String, String> item : equipInfo){
                            FormElementController elementController = getControllers().get(item.get("CODE"));
                            if (elementController != null) {
                                formController1.getModel().setValue(item.get("CODE"), item.get("VALUE"));
                            }
                        }
                    }
                });
            }
        });
    }

    private void addModelChangeListener(FormController formController){
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            // Attaches a MODEL listener that refreshes the GROUP options through onModelChange.
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("MODEL")) {
                    onModelChange((String)evt.getNewValue());
                }
            }
        });
    }

    private void addGroupChangeListener(FormController formController){
        // Attaches a GROUP listener that refreshes the PUMP SIZE options through onGroupChange.
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("GROUP")) {
                    onGroupChange((String) evt.getNewValue());
                }
            }
        });
    }

    private void addDriverTypeChangeListener(FormController formController){
        // Attached to each form before its initial fill, so loaded driver types already set the
        // RPM rows' visibility.
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("DRIVER TYPE")) {
                    onDriverTypeChange((String) evt.getNewValue());
                }
            }
        });
    }

    private void showErrorMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void onDriverTypeChange(String newValue){
        // -2 marks an empty driver type. Unknown names presumably give -1. Both show the RPM rows.
        int driverTypeId = -2;
        if (newValue != null && !newValue.trim().isEmpty()){
            driverTypeId = AssetSettings.getDriverTypeId(newValue.trim());
        }


        // Driver type ids 0 and 1 hide the input and output RPM rows and clear them in the active
        // form. Example: an empty value gives -2, so the rows stay visible.
        if (driverTypeId != 0 && driverTypeId != 1){
            setRowVisibility(getControllers().get("Driver Input  Speed RPM"), true);
            setRowVisibility(getControllers().get("Driver Output Speed RPM"), true);
        }else {
            setRowVisibility(getControllers().get("Driver Input  Speed RPM"), false);
            setRowVisibility(getControllers().get("Driver Output Speed RPM"), false);
            if (mode == 1){
                clearValue("Driver Input  Speed RPM");
                clearValue("Driver Output Speed RPM");
            }

            if (mode == 2){
                clearValue2("Driver Input  Speed RPM");
                clearValue2("Driver Output Speed RPM");
            }
        }
    }

    @Override
    public void displayRpdResponse(String result) {
        // The names in the "RESERVED" array are collected; bad JSON returns early and leaves the
        // form untouched.
        downloadedmanufactures=new ArrayList<String>();
        Log.w("DISPLAY RESPONSE",result);
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            JSONArray jArray = json.getJSONArray("RESERVED");
            for (int i = 0; i < jArray.length(); i++) {
                Log.v("result--", jArray.getString(i));
                downloadedmanufactures.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adaptermanu = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, downloadedmanufactures);
        // A new manufacturer selection is built from the downloaded names, with the current
        // manufacturer as its value, before the form is set up again.
        manufacturerSelection=new SelectionController(this, "MANUFACTURE", "Manufacture",
                true, equipmentDetails.get("MANUFACTURE"), downloadedmanufactures, true);
        setupForm();
    }

    @Override
    public void exceptionRaised(String exception) {
        // May be called from a background callback, so the dialog and toast are handled on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(EquipmentDetails.this,getString(R.string.server_com_error),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void displayUserInfo(String result) {
        // A null result is treated as a server error and reported through exceptionRaised.
        if (result == null){
            exceptionRaised(getString(R.string.server_com_error));
            return;
        }

        Log.w("EUIDETAILS ACTIVITY",result);
        JSONObject json = null;
        try {
            // Unparseable JSON, or a missing "RESERVED" array, closes the screen.
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        JSONArray jArray = null;

        try {
            jArray = json.getJSONArray("RESERVED");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = jArray.getJSONObject(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // Each entry's CODE and VALUE go into equipmentDetails; a bad entry is
                    // skipped.
                    equipmentDetails.put(jsonObject.getString("CODE"), jsonObject.getString("VALUE"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        Log.w("EQUIPMENT MAP", equipmentDetails.toString());

        // A record for this device is stored with strdata as its JSON.
        DBHelper my =DBHelper.getInstance();
        EquipRecord qData=new EquipRecord();
        qData.setDevicename(mydevice);
        qData.setEuipjson(strdata);
        my.inserEuipReccord(qData);

        String equipmentType = equipmentDetails.get("EQUIPMENT_TYPE");
        // The form is set up when the type is missing or anything but the literal "Pump"; for
        // "Pump" this method stops without setting up the form.
        if (equipmentType == null){
            setupForm();
            return;
        }

        if (!equipmentType.equals("Pump")){
            setupForm();
        }
    }

    @Override
    public void displaySerialInfo(final String result) {
        Log.w("SERIALINFO",result);
        final ArrayList<String> mylist = new ArrayList<String>();
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.w("SERIAL INFO",json.toString());

        JSONArray jArray = null;
        try {
            jArray = json.getJSONArray("RESERVED");
            for (int i = 0; i < jArray.length(); i++) {
                mylist.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w("My list length",String.valueOf(mylist.size()));
        // Candidates appear only when the list is non-empty. Picking one writes it to form 1's
        // serial field without starting a lookup.
        if (mylist.size()>0) {
            final CharSequence[] items = mylist.toArray(new CharSequence[mylist.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pick_candidate));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            formController1.getModel().setValue("SERIAL_NO", mylist.get(which));
                        }
                    });
            builder.show();
        }

    }

    public void reset(String _serial){
        // Relaunches this activity with the current JSON, device, serial, manufacturer, type and
        // detail map as extras; finish comes first, so only the new instance remains.
        Intent intent = getIntent();
        Bundle extras = new Bundle();
        extras.putString("JSONSTRING", strdata);
        extras.putString("device", mydevice);
        extras.putString("serial",_serial);
        String manuValue = (String) formController1.getModel().getValue("MANUFACTURE");
        extras.putString("manufacture", manuValue);
        String eqValue = (String) formController1.getModel().getValue("EQUIPMENT_TYPE");
        extras.putString("eqtype", eqValue);
        intent.putExtras(extras);
        intent.putExtra("hashMap", equipmentDetails);
        finish();
        startActivity(intent);
    }

    // Starts a one-time asset lookup for Goulds or Torishima pumps; returns true if a lookup was started.
    private boolean checkForSNCall(){
        // The type and manufacturer are read from form 1. The manufacturer is trimmed without a
        // null check, so this runs only after validation has required it.
        String equipmentType =  (String )formController1.getModel().getValue("EQUIPMENT_TYPE");
        int equipTypeID = -1;
        if (equipmentType != null){
            equipTypeID = AssetSettings.getEquipmentTypeId(equipmentType.trim());
        }

        String value = (String) formController1.getModel().getValue("MANUFACTURE");
        String SN = (String)formController1.getModel().getValue("SERIAL_NO");
        if ((equipTypeID == 20) && (value.trim().toUpperCase().contains("GOULDS PUMPS"))) {
            // The first save press for a matching serial starts the lookup and returns true so the
            // save stops. Its result refills the form, and the next save press finds SNCall true
            // and goes ahead.
            if (!SNCall){
                SNCall = true;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus()!= null){
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                };
                mainHandler.postDelayed(myRunnable,1);
                dialog = new SimpleDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.validating_serial));
                dialog.setTextSize(18f);
                loadAssetSerialNumbers(SN);
                return true;
            }
        }
        if ((equipTypeID == 20) && (value.trim().toUpperCase().contains("TORISHIMA"))) {
            // Same one-time latch for the second manufacturer test, using TorishimaCall.
            if (!TorishimaCall){
                TorishimaCall = true;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus()!= null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                };
                mainHandler.postDelayed(myRunnable,1);
                dialog = new SimpleDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.loading_equipment));
                dialog.setTextSize(18f);
                loadTorishimaAsset(SN);
                return true;
            }else {
                return false;
            }
        }
        return false;
    }
    private void saveToServer() {
        // Invalid input shows the form's validation errors and sends nothing.
        if (!this.formController1.isValidInput()) {
            this.formController1.showValidationErrors();
            return;
        }
        // A started lookup takes the place of this save; the user presses save again once the form
        // is refilled.
        if (checkForSNCall())
            return;
        // mode is switched to 1 so getControllers returns form 1's rows, whose values go into
        // equipmentDetails.
        mode = 1;
        for (String key : getControllers().keySet()) {
            equipmentDetails.put(key, (String) this.formController1.getModel().getValue(key));
        }
        // An as-built update first copies name and number from form 1 into form 2. mode 2 then
        // makes getControllers return form 2's rows, so their values fill asBuiltEquipmentDetails.
        if (asBuiltUpdated) {
            this.formController2.getModel().setValue("NAME", this.formController1.getModel().getValue("NAME"));
            this.formController2.getModel().setValue("NUMBER", this.formController1.getModel().getValue("NUMBER"));

            mode = 2;
            for (String key : getControllers().keySet()) {
                asBuiltEquipmentDetails.put(key, (String) this.formController2.getModel().getValue(key));
            }
        }
        // A new as-built record takes name and number from form 1. Its other values are already in
        // the map from the lookup.
        if (asBuiltCreated) {
            asBuiltEquipmentDetails.put("NAME", (String) this.formController1.getModel().getValue("NAME"));
            asBuiltEquipmentDetails.put("NUMBER", (String) this.formController1.getModel().getValue("NUMBER"));
        }

        // mode is restored to 1 before the bodies are built and the dialog opens.
        mode = 1;

        //Show progress dialog, by default that progress bar is not moving
        this.progressdialog = ProgressDialog.show(this, getString(R.string.saving_details), getString(R.string.wait_saving));
        this.progressdialog.setIndeterminate(false);
        this.progressdialog.setCancelable(false);

        // Bodies are built before sending. assetID is read from AssetSettings, so an id taken from
        // the server on load is used.
        final ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateCurrentAsset = constructCurrentUpdateAssetBody();
        final String assetID = AssetSettings.getInstance().getAssetID();
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTiAlertGetiAlertData.updateUserAsset(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String result, JSONObject userObject) {

            }


            @Override
            public void onResponse(String result, Object success_response) {
                final Handler hand = new Handler();
                // The current asset must succeed before any as-built request is sent; a failure
                // shows the server's result and keeps the screen open.
                if(result == null){
                    final Gson gson = new Gson();
                    // The saved body is cached under assetID as the current, not as-built, record,
                    // and the peripheral gets the asset id.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String assetString = gson.toJson(updateCurrentAsset);
                            dbHelper.addAsset(assetID, false, assetString, accountID, "");
                            try{
                                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset typeAsset = gson.fromJson(assetString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                typeAsset.id = assetID;
                                typeAsset.asBuilt = false;
                                peripheral.setAssetID(assetID);
                            }catch (JsonSyntaxException e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // At most one as-built request is sent, checked in the order update, create,
                    // delete. Without one, the save ends here.
                    if (asBuiltUpdated || asBuiltCreated || asBuiltDeleted) {
                        if (asBuiltUpdated) {
                            final ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateAsBuiltAsset = constructAsBuiltUpdateAssetBody();
                            ITTiAlertGetiAlertData.updateUserAsset(accountID, new OnUserInfoCompletionHandler() {
                                @Override
                                public void onCompletion(String result, JSONObject userObject) {

                                }

                                @Override
                                public void onResponse(String result, Object success_response) {
                                    progressdialog.setIndeterminateDrawable(null);
                                    progressdialog.setCancelable(true);
                                    progressdialog.setCanceledOnTouchOutside(true);
                                    if(result == null) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String assetString = gson.toJson(updateAsBuiltAsset);
                                                dbHelper.addAsset(assetID, true, assetString, accountID, "");
                                                try{
                                                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset typeAsset = gson.fromJson(assetString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                                    typeAsset.id = assetID;
                                                    typeAsset.asBuilt = true;
                                                }catch (JsonSyntaxException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // After success the snapshot is refreshed, the message is
                                        // shown, and the screen closes after 2000 ms so the
                                        // message can be read.
                                        originalDetails.putAll(equipmentDetails);
                                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                                        hand.postDelayed(new Runnable() {
                                            public void run() {
                                                AssetSettings.resetAllFields();
                                                EquipmentDetails.this.finish();
                                            }
                                        }, 2000);
                                    }
                                    else{
                                        progressdialog.setMessage(result);
                                    }
                                }
                            },assetID, true, updateAsBuiltAsset);
                        } else if (asBuiltCreated) {
                            // A new as-built record is created with the same asset id; its create
                            // body carries the account id.
                            final ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody createAsBuiltAsset = constructAsBuiltCreateAssetBody();
                            ITTiAlertGetiAlertData.createUserAsset(accountID, new OnUserInfoCompletionHandler() {
                                @Override
                                public void onCompletion(String result, JSONObject userObject) {

                                }

                                @Override
                                public void onResponse(String result, Object success_response) {
                                    progressdialog.setIndeterminateDrawable(null);
                                    progressdialog.setCancelable(true);
                                    progressdialog.setCanceledOnTouchOutside(true);
                                    if(result == null) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String assetString = gson.toJson(createAsBuiltAsset);
                                                dbHelper.addAsset(assetID, true, assetString, accountID, "");
                                                try{
                                                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset typeAsset = gson.fromJson(assetString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                                    typeAsset.id = assetID;
                                                    typeAsset.asBuilt = true;
                                                }catch (JsonSyntaxException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        originalDetails.putAll(equipmentDetails);
                                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                                        hand.postDelayed(new Runnable() {
                                            public void run() {
                                                AssetSettings.resetAllFields();
                                                EquipmentDetails.this.finish();
                                            }
                                        }, 2000);
                                    }
                                    else{
                                        progressdialog.setMessage(result);
                                    }
                                }
                            }, true, assetID, createAsBuiltAsset);
                        } else if (asBuiltDeleted) {
                            // A pending delete removes the server's as-built record and then the
                            // cached one.
                            ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
                                @Override
                                public void onCompletion(String result, JSONObject userObject) {

                                }

                                @Override
                                public void onResponse(String result, Object success_response) {
                                    progressdialog.setIndeterminateDrawable(null);
                                    progressdialog.setCancelable(true);
                                    progressdialog.setCanceledOnTouchOutside(true);
                                    if(result == null) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbHelper.deleteAsset(assetID, true);
                                            }
                                        });
                                        originalDetails.putAll(equipmentDetails);
                                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                                        hand.postDelayed(new Runnable() {
                                            public void run() {
                                                AssetSettings.resetAllFields();
                                                EquipmentDetails.this.finish();
                                            }
                                        }, 2000);
                                    }
                                    else{
                                        progressdialog.setMessage(result);
                                    }
                                }
                            }, assetID, true);
                        }
                    } else {
                        // With no as-built change, the save ends after the current asset: the
                        // snapshot is refreshed, and the screen closes after 2000 ms.
                        originalDetails.putAll(equipmentDetails);
                        progressdialog.setIndeterminateDrawable(null);
                        progressdialog.setCancelable(true);
                        progressdialog.setCanceledOnTouchOutside(true);
                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                        hand.postDelayed(new Runnable() {
                            public void run() {
                                AssetSettings.resetAllFields();
                                EquipmentDetails.this.finish();
                            }
                        }, 2000);
                    }
                }
                else{
                    progressdialog.setIndeterminateDrawable(null);
                    progressdialog.setCancelable(true);
                    progressdialog.setCanceledOnTouchOutside(true);
                    progressdialog.setMessage(result);
                }
            }
        },assetID, false, updateCurrentAsset);
    }

    private ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody constructCurrentUpdateAssetBody(){
        Gson        gson   = new Gson();
        HashMap map = new HashMap();
        // For each form key the matching server key is found by scanning fieldsMapping's values;
        // keys with no match, such as IMAGE or LOCATION, are left out. Example: "MODEL" is sent as
        // "model".
        for (Map.Entry<String, String> entry : equipmentDetails.entrySet()) {
            String key = entry.getKey();

            // Null values are sent as an empty string, and all others are trimmed.
            String value = "";
            if(entry.getValue() != null)
                value = entry.getValue().trim();

            for(Map.Entry<String,String> fieldEntry : fieldsMapping.entrySet()){
                if(fieldEntry.getValue().equals(key)){
                    String genericKey = fieldEntry.getKey();
                    // Equipment type goes as its id. An unknown name gives -1 and puts the text in
                    // equipmentTypeOther; a known one sends an empty equipmentTypeOther.
                    if(key.equals("EQUIPMENT_TYPE")){
                        int typeID = AssetSettings.getEquipmentTypeId(value);
                        map.put(genericKey, typeID);
                        if(typeID != -1)
                            map.put("equipmentTypeOther", "");
                        else
                            map.put("equipmentTypeOther", value);
                        break;
                    }
                    // Speed type goes as a boolean: true only for text that upper-cases to
                    // "VARIABLE SPEED".
                    if(key.equals("SPEED TYPE")){
                        if(value.toUpperCase().equals("VARIABLE SPEED"))
                            map.put(genericKey, true);
                        else
                            map.put(genericKey, false);
                        break;
                    }
                    // A manufacturer listed for the current type goes as is. Any other name goes
                    // as "Other", with the text in manufacturerOther.
                    if(key.equals("MANUFACTURE")){
                        int manuTypeID = AssetSettings.getEquipmentTypeId(equipmentDetails.get("EQUIPMENT_TYPE").trim());
                        if(AssetSettings.getManufacturerNames(manuTypeID).contains(value)){
                            map.put(genericKey, value);
                            map.put("manufacturerOther", "");
                        }
                        else{
                            map.put(genericKey, "Other");
                            map.put("manufacturerOther", value);
                        }
                        break;
                    }

                    // Driver type goes as its id. Empty text sends -2 and unknown text sends -1,
                    // with the text in driverTypeOther.
                    if(key.equals("DRIVER TYPE")){
                        if(!value.isEmpty()) {
                            int typeID = AssetSettings.getDriverTypeId(value);
                            map.put(genericKey, typeID);
                            if (typeID != -1)
                                map.put("driverTypeOther", "");
                            else
                                map.put("driverTypeOther", value);
                        }
                        else{
                            map.put(genericKey, -2);
                            map.put("driverTypeOther", "");
                        }
                        break;
                    }

                    // Horsepower is converted back to kilowatts before sending.
                    if(key.equals("MOTOR HORSEPOWER:")) {
                        value = transformUIValueToKW(value);
                        map.put(genericKey, value);
                        break;
                    }
                    map.put(genericKey, value);
                    break;
                }
            }
        }
        // The map goes through JSON into the typed body. Plant, area and zone come from
        // AssetSettings. Any failure returns null instead of a partial body.
        String nodeMapString = gson.toJson(map);
        ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody jsonBody = null;
        try{
            jsonBody  = gson.fromJson(nodeMapString, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
            jsonBody.plant = AssetSettings.getInstance().getPlantIndex();
            jsonBody.area = AssetSettings.getInstance().getAreaIndex();
            jsonBody.zone = AssetSettings.getInstance().getZoneIndex();
        }catch (Exception e){
            jsonBody = null;
        }
        return jsonBody;
    }

    private String transformUIValueToKW(String value){
        // Empty text goes as an empty string without conversion.
        if(value.isEmpty())
            return "";

        String transformedValue = value;
        // With ENGLISH units the value is read as horsepower and converted to watts, then divided
        // by 1000. Example: "10" becomes convertHorsePowerToWatt(10.0)/1000 kW. Metric values are
        // already kilowatts, and both are then rounded by transformToTwoDigits.
        if(UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
            Double numValue = Double.valueOf(value.trim());
            Double watts = new UnitsManager().convertHorsePowerToWatt(numValue);
            transformedValue = String.valueOf(watts / 1000);
        }

        AssetSettings settings = AssetSettings.getInstance();
        transformedValue = settings.transformToTwoDigits(transformedValue); //transform to 2 digits

        return transformedValue;
    }
    private ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody constructAsBuiltUpdateAssetBody(){
        Gson gson   = new Gson();
        HashMap map = new HashMap();
        // Same translation as constructCurrentUpdateAssetBody, but it reads
        // asBuiltEquipmentDetails and the as-built type for the manufacturer check.
        for (Map.Entry<String, String> entry : asBuiltEquipmentDetails.entrySet()) {
            String key = entry.getKey();

            String value = "";
            if(entry.getValue() != null)
                value = entry.getValue().trim();

            for(Map.Entry<String,String> fieldEntry : fieldsMapping.entrySet()){
                if(fieldEntry.getValue().equals(key)){
                    String genericKey = fieldEntry.getKey();
                    if(key.equals("EQUIPMENT_TYPE")){
                        int typeID = AssetSettings.getEquipmentTypeId(value);
                        map.put(genericKey, typeID);
                        if(typeID != -1)
                            map.put("equipmentTypeOther", "");
                        else
                            map.put("equipmentTypeOther", value);
                        break;
                    }
                    if(key.equals("SPEED TYPE")){
                        if(value.toUpperCase().equals("VARIABLE SPEED"))
                            map.put(genericKey, true);
                        else
                            map.put(genericKey, false);
                        break;
                    }
                    if(key.equals("MANUFACTURE")){
                        int manuTypeID = AssetSettings.getEquipmentTypeId(asBuiltEquipmentDetails.get("EQUIPMENT_TYPE").trim());
                        if(AssetSettings.getManufacturerNames(manuTypeID).contains(value)){
                            map.put(genericKey, value);
                            map.put("manufacturerOther", "");
                        }
                        else{
                            map.put(genericKey, "Other");
                            map.put("manufacturerOther", value);
                        }
                        break;
                    }

                    if(key.equals("DRIVER TYPE")){
                        if(!value.isEmpty()) {
                            int typeID = AssetSettings.getDriverTypeId(value);
                            map.put(genericKey, typeID);
                            if (typeID != -1)
                                map.put("driverTypeOther", "");
                            else
                                map.put("driverTypeOther", value);
                        }
                        else{
                            map.put(genericKey, -2);
                            map.put("driverTypeOther", "");
                        }
                        break;
                    }

                    if(key.equals("MOTOR HORSEPOWER:")) {
                        value = transformUIValueToKW(value);
                        map.put(genericKey, value);
                        break;
                    }
                    map.put(genericKey, value);
                    break;
                }
            }
        }
        String nodeMapString = gson.toJson(map);

        ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody jsonBody = null;
        try{
            jsonBody  = gson.fromJson(nodeMapString, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
            // The as-built body uses the as-built plant, area and zone indices, not the current
            // ones.
            jsonBody.plant = AssetSettings.getInstance().getPlantAsBuiltIndex();
            jsonBody.area = AssetSettings.getInstance().getAreaAsBuiltIndex();
            jsonBody.zone = AssetSettings.getInstance().getZoneAsBuiltIndex();
        }catch (Exception e){
            jsonBody = null;
        }

        return jsonBody;
    }

    private ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody constructAsBuiltCreateAssetBody(){
        Gson        gson   = new Gson();
        HashMap map = new HashMap();
        // Same translation again, into a create body for a new as-built record.
        for (Map.Entry<String, String> entry : asBuiltEquipmentDetails.entrySet()) {
            String key = entry.getKey();

            String value = "";
            if(entry.getValue() != null)
                value = entry.getValue().trim();

            for(Map.Entry<String,String> fieldEntry : fieldsMapping.entrySet()){
                if(fieldEntry.getValue().equals(key)){
                    String genericKey = fieldEntry.getKey();
                    if(key.equals("EQUIPMENT_TYPE")){
                        int typeID = AssetSettings.getEquipmentTypeId(value);
                        map.put(genericKey, typeID);
                        if(typeID != -1)
                            map.put("equipmentTypeOther", "");
                        else
                            map.put("equipmentTypeOther", value);
                        break;
                    }
                    if(key.equals("SPEED TYPE")){
                        if(value.toUpperCase().equals("VARIABLE SPEED"))
                            map.put(genericKey, true);
                        else
                            map.put(genericKey, false);
                        break;
                    }
                    if(key.equals("MANUFACTURE")){
                        int manuTypeID = AssetSettings.getEquipmentTypeId(asBuiltEquipmentDetails.get("EQUIPMENT_TYPE").trim());
                        if(AssetSettings.getManufacturerNames(manuTypeID).contains(value)){
                            map.put(genericKey, value);
                            map.put("manufacturerOther", "");
                        }
                        else{
                            map.put(genericKey, "Other");
                            map.put("manufacturerOther", value);
                        }
                        break;
                    }

                    if(key.equals("DRIVER TYPE")){
                        if(!value.isEmpty()) {
                            int typeID = AssetSettings.getDriverTypeId(value);
                            map.put(genericKey, typeID);
                            if (typeID != -1)
                                map.put("driverTypeOther", "");
                            else
                                map.put("driverTypeOther", value);
                        }
                        else{
                            map.put(genericKey, -2);
                            map.put("driverTypeOther", "");
                        }
                        break;
                    }

                    if(key.equals("MOTOR HORSEPOWER:")) {
                        value = transformUIValueToKW(value);
                        map.put(genericKey, value);
                        break;
                    }
                    map.put(genericKey, value);
                    break;
                }
            }
        }

        String nodeMapString = gson.toJson(map);
        ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody jsonBody = null;
        try{
            // The create body carries the account id from the key store instead of location
            // indices.
            jsonBody  = gson.fromJson(nodeMapString, ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody.class);
            jsonBody.accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        }catch (Exception e){
            jsonBody = null;
        }

        return jsonBody;
    }

    private void updateSerialNo(){
        // An error string ends the call quietly. Both serials are stored for the device only when
        // both are present.
        ITTiAlertGetiAlertData.sendGetSerialNoRequest(mydevice, new OnGetSerialNoHandler() {
            @Override
            public void onCompletion(String s, HashMap<String, String> stringStringHashMap) {
                if(s!=null)
                    return;
                if(stringStringHashMap.get("SERIAL_NO_ACTUAL")!=null&&stringStringHashMap.get("SERIAL_NO")!=null) {
                    DBHelper.getInstance().setUserSerialNumber(mydevice, stringStringHashMap.get("SERIAL_NO"), stringStringHashMap.get("SERIAL_NO_ACTUAL"));
                }
            }
        });
    }

    public void displaycurve(Bitmap show) {

    }


    public void setupFonts(FormSectionController section) {
        for (FormElementController fieldController : section.getElements()) {
            // Only rows whose class is exactly EditTextController get black text; subclasses such
            // as the custom text controllers are not matched.
            if (fieldController.getClass() == EditTextController.class) {
                ((EditTextController) fieldController).getEditText().setTextColor(Color.BLACK);
            }
        }
    }

    public HashMap<String, FormElementController> getControllers() {
        // Every other helper finds its rows through this method, so the active mode decides which
        // form they act on.
        if (mode == 1) {
            return controllers1;
        } else {
            return controllers2;
        }
    }
}
