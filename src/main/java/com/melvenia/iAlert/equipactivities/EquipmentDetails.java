package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Explode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Activity showing the current and the as-built equipment details of the active sensor's asset.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface{

    // ALL EQUIPMENT DETAIL KEYS
    public static final String equipmentName                        = "NAME";
    /**
     * These strings are used as map keys for details, controllers and the server mapping. A key
     * matches only with identical text, including case, spaces and punctuation.
     */
    public static final String equipmentTypeSelect                  = "EQUIPMENT_TYPE";
    public static final String equipmentImage                       = "IMAGE";
    public static final String equipmentNumber                      = "NUMBER";
    public static final String equipmentLocation                    = "LOCATION";
    public static final String equipmentIsITTProduct                = "isITTProduct";

    /**
     * Also used as the key of the manufacturer selection and of the server's manufacturer field.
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
    /**
     * Unlike most keys, this one is mixed case, and lookups must match that case.
     */
    public static final String equipmentSTNumberOfImpVanes = "Number of Impeller Vanes";
    public static final String equipmentSTShaftMat =  "SHAFT MATERIAL";
    public static final String equipmentSTShaftSlMat =  "SLEEVE MATERIAL";
    public static final String equipmentSTSealChType =  "ST.BOX-SEAL CHAMBER TYPE";
    public static final String equipmentSTMechSeal =  "MECHANICAL SEAL";
    public static final String equipmentSTMechSealPN =  "MECHANICAL SEAL - PART NUMBER";


    public static final String equipmentFanBlades = "FAN_BLADES";

    /**
     * Drive-end and non-drive-end keys differ only by their prefix, so each pair must keep
     * distinct prefixes to stay apart in the maps.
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
     * The doubled space is part of the key, and every map lookup must use this exact text.
     */
    public static final String equipmentInputSpeedRPM = "Driver Input  Speed RPM";
    public static final String equipmentOutputSpeedRPM = "Driver Output Speed RPM";
    public static final String equipmentBearingOutterRace = "BEARING OUTER RACE";
    public static final String equipmentBearingInnerRace = "BEARING INNER RACE";

    /**
     * The trailing colon belongs to each hydraulic key, not just to its display.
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
    private ViewGroup containerView2;

    // for forms
    private FormController formController1;
    /**
     * Suffix 1 holds the current-details form and suffix 2 the as-built form, matching mode 1 and
     * mode 2.
     */
    private FormController formController2;

    /**
     * Set only when the activity starts with extras; it stays null otherwise.
     */
    private ITTPeripheral peripheral;
    private int mode;
    private String eqtype;
    /**
     * Snapshot of the current form, refreshed whenever the user switches to as-built.
     */
    private HashMap<String, String> equipmentDetails;
    /**
     * Snapshot of the as-built form. While it is empty, switching to as-built is refused.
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
    /**
     * Value compared to pick a numeric controller type.
     */
    private final String controllerTypeNumeric      = "controllerTypeNumeric";
    private final String controllerTypeText         = "controllerTypeNumeric";
    private final String controllerTypeLabel        = "controllerTypeLabel";

    // labels
    private ArrayList<String> labelFields;

    // controllers
    private HashMap<String, FormElementController> controllers1 = new HashMap<>();
    /**
     * Kept separate from controllers1 so the two forms never share controller instances.
     */
    private HashMap<String, FormElementController> controllers2 = new HashMap<>();

    // controller titles
    private HashMap<String, String> controllerTitles1;
    private HashMap<String, String> controllerTitles2;

    // dropdown values
    private HashMap<String, ArrayList<String>> dropdownFields;

    // data fields
    private ArrayList<String> requiredFields;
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

    // top level selection control; seca2 selects the equipment manufacturer
    private SelectionController seca1, seca2 = new SelectionController(this, "MANUFACTURE", "Manufacture", true,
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
     * Created empty in onCreate alongside the two detail maps.
     */
    private HashMap<String, String> originalDetails;
    /**
     * isSensorForeign is decided once in onCreate, from the peripheral or the readOnly extra.
     */
    private boolean isSensorForeign = false, SNCall = false, TorishimaCall = false, enterserial = false;
    private HashMap<String, String> fieldsMapping = new HashMap<>();
    private boolean hasSerialFocus;
    /**
     * Taken from the shared DBHelper instance when the activity object is constructed, before
     * onCreate runs.
     */
    private DBHelper dbHelper       = DBHelper.getInstance();
    /**
     * Stays empty when the activity starts without extras.
     */
    private String assetID          = "";
    private boolean currentFirstTime = true, asBuiltFirstTime = true;
    private boolean asBuiltExists = false,
                    asBuiltUpdated = false,
                    asBuiltCreated = false,
                    asBuiltDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A restored instance is never rebuilt: the activity finishes and the main screen is
        // relaunched. Passing null to super.onCreate keeps the framework from restoring saved
        // fragment state into a screen that is about to close.
        if(savedInstanceState !=null){
            super.onCreate(null);
            finish();
            ApplicationHelper.getInstance().launchMainScreen(false);
        } else {
            // inflate content
            super.onCreate(savedInstanceState);
            getSupportActionBar().setElevation((float) 0.0);
            setContentView(R.layout.activity_equipment_details);
            // The keyboard stays hidden on entry, and the window resizes rather than pans when the
            // keyboard opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            setTitle(getResources().getString(R.string.eq_details_header));

            // Set screen options.
            View actionbar = getLayoutInflater().inflate(R.layout.actionbar_titletext_layout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            ActionBar actionBar = getSupportActionBar();
            Bundle bundle = getIntent().getExtras();
            equipmentDetails = new HashMap<>();
            asBuiltEquipmentDetails = new HashMap<>();
            originalDetails = new HashMap<>();

            // Without extras, peripheral stays null, assetID stays empty and isSensorForeign stays
            // false.
            if (bundle != null) {
                peripheral = ScanScreenHelper.getActivePeripheral();
                mydevice = bundle.getString("device");
                // When extras are present, ScanScreenHelper is expected to hold an active
                // peripheral; a null one would fail here.
                assetID = peripheral.getAssetID();
                // The asset id is also published to AssetSettings so other screens of the asset
                // share the same id.
                AssetSettings.getInstance().setAssetID(assetID);
                // A foreign sensor, or a readOnly extra set to true, sets isSensorForeign. A
                // missing readOnly extra reads as false.
                if(peripheral.isSensorForeign()) {
                    isSensorForeign = true;
                } else {
                    if(bundle.getBoolean("readOnly")) {
                        isSensorForeign = true;
                    } else { isSensorForeign = false; }
                }
            }

            // Handler shared through DBHelper rather than created per activity.
            databaseHandler = DBHelper.getDatabaseHandler();

            // Mode 1 shows current details and mode 2 shows as-built details. Form values from
            // formController1 go into equipmentDetails, and those from formController2 go into
            // asBuiltEquipmentDetails.
            mode = 1;
            segroup = (SegmentedGroup) findViewById(R.id.eqipsegmented1);
            segroup.setTintColor(Color.rgb(141, 157, 178));
            // This listener reads radiobutton1 and radiobutton2, which are assigned further down.
            // No checked change may fire before those assignments.
            segroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Going back to current details first copies the as-built form into
                    // asBuiltEquipmentDetails, but only when leaving mode 2 with a built form.
                    // Otherwise edits made on the as-built form would be lost.
                    if (radiobutton1.isChecked()) {
                        if (formController2 != null && mode == 2) {
                            // Values are copied for every key of getControllers() and cast to
                            // String, so every model value under those keys must be a String or
                            // null.
                            for (String key : getControllers().keySet())
                                asBuiltEquipmentDetails.put(key,
                                        (String) formController2.getModel().getValue(key));
                        }
                        mode = 1;
                    }
                    if (radiobutton2.isChecked()) {
                        // With no as-built data, mode stays unchanged and setupForm is skipped.
                        // Dismissing the alert checks radiobutton1 again, which re-enters this
                        // listener in mode 1, saves nothing and rebuilds the current form.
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
                        // Current values are saved before switching to as-built. Unlike the branch
                        // above, this assumes formController1 already exists.
                        for (String key : getControllers().keySet())
                            equipmentDetails.put(key,
                                    (String) formController1.getModel().getValue(key));
                        mode = 2;
                    }
                    // Runs only after mode has been updated, so the rebuild sees the newly
                    // selected mode.
                    setupForm();
                }
            });

            radiobutton1 = (RadioButton) findViewById(R.id.equipoptions1);
            radiobutton2 = (RadioButton) findViewById(R.id.equipoptions2);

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
            // Phones are locked to portrait, while tablets keep the orientation the system picks.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // required equipment details dialog
            dialog = new SimpleDialog(this);
            // The progress dialog is up before loading starts, so it covers the time
            // loadAssetDropDownValues takes.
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
        // Keys are the server's field names and values are the form keys defined above. Lookups
        // are case-sensitive, so "NPSHR" matches only that exact spelling.
        fieldsMapping.put("name", equipmentName);
        fieldsMapping.put("number", equipmentNumber);
        fieldsMapping.put("comments", equipmentSTComments);
        fieldsMapping.put("equipmentType", equipmentTypeSelect);
        fieldsMapping.put("fanBladesQty", equipmentFanBlades);
        // The server flag isVariableSpeed feeds the SPEED TYPE field, not a separate boolean
        // field.
        fieldsMapping.put("isVariableSpeed", equipmentSTDriverSpeedType);
        // The server's horsepower lands in the hydraulic MOTOR HORSEPOWER field.
        fieldsMapping.put("horsepower", equipmentHydMotorHP);
        fieldsMapping.put("manufacturer", equipmentManufacturer);
        // The server's manufacturerNumber is shown as the serial number field.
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
}
