package com.melvenia.iAlert.equipactivities;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.ObjectBox;
import com.google.android.gms.maps.model.LatLng;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CustomSpinnerSelection;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.iAlert3OHSThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.iAlert3ThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.record.PressureThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.record.ThresholdAdapter;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;
import java.util.Locale;
import org.json.JSONObject;
import android.content.Context;
import android.view.Gravity;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BaselineCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.OpenSpaceWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceBaselineWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceThresholdHighLowWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagOpenSpaceWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.ThresholdHighLowSetCallback;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3SensorUpdateCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECompoundCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OHSSystemStructureWriteCommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSMutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagThresholdsWriteCallback;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureTagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureThresholdsWriteCallback;
import android.app.SearchManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import android.os.Environment;
import androidx.core.content.FileProvider;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import java.io.File;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.SectionController;
import android.content.res.Resources;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import org.apache.commons.lang.math.NumberUtils;
import android.Manifest;
import android.content.pm.PackageManager;
import android.text.style.ForegroundColorSpan;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.lang.reflect.Type;
import okhttp3.ResponseBody;
import android.view.inputmethod.InputMethodManager;
import com.google.gson.JsonElement;
import com.melvenia.iAlert.equipactivities.Hierarchy.Plant;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTStringUtils;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import com.melvenia.iAlert.routes.Route;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.ReplaceSensorResponse.ReplaceSensorBody;

/**
 * One fragment serves every registration step. stepNumber decides which asset train is loaded,
 * which launchers are registered and which menu items appear.
 *
 * Shows one screen of the sensor registration flow, chosen by stepNumber. The host must set
 * stepNumber, myActivity, sensorType, peripheral, deviceName and the other state fields before the
 * view is created. Steps that share a layout are one case of the switch, and each step hides the
 * other screens of that layout. The longer numbers (1000, 4000, 5100, 1090, 51000, 610000 and so
 * on) reuse the screen of the shorter one, usually with an options menu or action bar title and
 * without the illustration. Moving on always passes a pair of steps to myActivity.removeFromLists
 * and then the target step to onFragmentInteraction; -1 is passed after the flow's settings have
 * been reset.
 *
 * This Fragment represents a step in the equipment registration flow.
 *
 * Fragment for one step of sensor registration. Besides the listener callbacks it implements, it
 * turns iAlert3 threshold settings into a single user-facing validation message.
 *
 * Screen for one registration step. stepNumber picks both the command that
 * sendSetiAlert2SensorSettingsCommand sends and the step that follows it.
 *
 * Fragment for one step of the sensor registration flow. Which step it is comes from the public
 * stepNumber field, and the write method below uses that value to choose what to send.
 *
 * A registration wizard step. The hosting activity and the listener drive navigation, and
 * `stepNumber` decides which sensor fields this fragment writes.
 *
 * Registration step that narrows the asset list through three cascading spinners: plant, area and
 * zone. A choice at one level rebuilds the level below and reloads the assets.
 *
 * Hosts the asset-train form of a registration step. Every per-asset list below is indexed by the
 * asset's position in totalAssets, so adding or removing an asset must touch all of them at the
 * same index.
 *
 * This fragment is one registration step. It builds an asset train form plus per-asset forms, kept
 * as two parallel sets for modes 1 and 2, with the mode deciding which container is shown.
 *
 * Each asset at index i of totalAssets has its controller maps and ordered lists at index i in the
 * six controller lists below, so all seven lists have to gain and lose entries together.
 *
 * A registration step that listens to the map, radio group, form field, asset component and scan
 * callbacks. The two sets of controller lists are switched by mode.
 *
 * Screen for one step of sensor registration. It saves a changed plant/area/zone hierarchy in a
 * fixed chain: account hierarchy, then asset train, then each changed asset. Every failure
 * navigates to a step chosen by the step that started the chain.
 *
 * Drives the server calls of a registration step and moves the activity to the next step number
 * through mListener once they finish.
 *
 * Registration step screen. Covers sensor replacement, the connection progress bar,
 * the notify-later dialog, and two list adapters used to pick assets and replacement units.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    public static final String APP_TAG = "iALERT2Photos";
	/**
	 * The resized copy of the photo uses the same name with a "resized_" prefix.
	 */
    public static String photoFileName = "assetphoto.jpeg";
    /**
     * The two request codes differ so that camera and gallery results can be told apart.
     */
    public final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1034;
    public final static int PICK_PHOTO_CODE = 1046;

    /**
     * -1 means no photo source chosen yet; with -1 the OK button of the source dialog does
     * nothing.
     */
    private int selection = -1;
    /**
     * This progress dialog is shared by the save flows and by sensor assignment.
     */
    public SimpleDialog dialog;
    private String queryText;
    private String replaceQueryText;
    public Timer cameraTimer;
    // Form mode: 1 for the current values, 2 for the as-built values
    /**
     * A mode of 1 makes the getters read the "1" controller lists, and any other value reads the
     * "2" lists.
     */
    private int mode;
    private String deviceName;
    private Button yes, no;
    private Button retry;
    private Button skip;
    private Button review;
    private Button agree, cancel;
    private Button default1;
    private Button replaceExisting;
    private Button Continue;
    private Button complete;
    private Button assignToAsset;
    private Button confirm;
    private Button send;
    private Button finish;
    private Button save;
    private Button discard;
    private Button next, back;
    private Button run_diagnostics;
    private Button addPhoto;
    private Button createNewButton;
    // Add button and its information popup
    private TextView addButton;
    private ImageView addButtonIcon;
    private ImageView assetImage;
    private Button tryagain;
    private LinearLayout skipButtonContainer;
    private LinearLayout discardButtonContainer;
    private RelativeLayout addButtonContainer;

    private String errorMessage = null;
    /**
     * Steps run in families where success moves the hundreds-style digit from 1 to 2 and failure
     * to 3. For example, 1110 leads to 1120 on success and 1130 on failure, and 111000 leads to
     * 112000 or 113000.
     *
     * Selects the write flow in `sendSetiAlert3SensorSettingsCommand`. The values 111, 1110, 11100
     * and 111000 each lead to a success step and a failure step. The completion callbacks read
     * this field again when they run, so it must not be changed while a write is in flight if the
     * wizard is meant to advance.
     *
     * 51000 is the step in which the asset already assigned to this sensor is blocked from
     * selection.
     */
    public int stepNumber;
    private ProgressBar connectProgress;
    private TextView messageProgress;
    private TextView popupDescription;
    private PopupWindow popup;

    private ViewGroup containerView;
    private ViewGroup containerView1;
    private ViewGroup containerView2;
    private View view;

    private AssetTrain assetTrain;
    private String assetTrainID;
    private String peripheralAssetID;
    // for hierarchy
    private Hierarchy hierarchy;

    private Spinner zoneSpinner;
    private ArrayAdapter<String> zoneAdapter;
    private Spinner areaSpinner;
    private ArrayAdapter<String> areaAdapter;
    private Spinner plantSpinner;
    private ArrayAdapter<String> plantAdapter;
    private RelativeLayout screen0;
    private RelativeLayout screen1;
    private RelativeLayout screen2;
    private RelativeLayout screen3;
    private RelativeLayout screen4;
    private RelativeLayout screen5;
    private RelativeLayout screen6;
    private Spinner manufactureSpinner;
    private int manufacturerSelectedPosition;
    private Spinner assetTypeSpinner;
    private int assetTypeSelectedPosition;
    private EditText assetNumber;
    private EditText assetName;
    private Button replace;
    private SearchView mReplaceSearchView;
    private EditText sensorName;
    private EditText serialNumber;
    private EditText ratedHP;
    private EditText runSpeed;
    private Spinner xOrientationSpinner;
    private Spinner yOrientationSpinner;
    private Spinner zOrientationSpinner;
    private Spinner alarmsModeSpinner;
    private Spinner varSpeedSpinner;
    private FormController formController;
    /**
     * Must be set before validation runs, because it supplies every string and the context for
     * UnitsManager.
     *
     * Used to post completion work onto the UI thread and to prune the step lists. It must be set
     * before any write completes.
     */
    public SensorRegistrationActivity myActivity;
    /**
     * The values are 1 for driven, 2 for driver and 3 for intermediate. They drive both the list
     * filter and the create-new button title.
     */
    private int componentTypeMode;
    private SegmentedGroup componentTypeContainer;

    private ITTPeripheral newPeripheral;

    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private Uri pickedMediaPhotoUri;

    private String createNewDriverTitle;
    private String createNewIntermediateTitle;
    private String createNewDrivenTitle;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection;

    // time spans in milliseconds
    private final long min30 = 1800000L;
    /**
     * Each span is a count of milliseconds. For example 30 × 60 × 1,000 = 1,800,000, 2 h =
     * 7,200,000 and 24 × 3,600,000 = 86,400,000 for a day.
     */
    private final long hour1 = 3600000L;
    private final long hour2 = 7200000L;
    private final long day = 86400000L;

    /**
     * The step goes under "num" and the device name under "device". onCreate reads back exactly
     * these keys.
     */
    public static RegistrationStepFragment newInstance(int step, String deviceName) {
        RegistrationStepFragment fragment = new RegistrationStepFragment();

        Bundle args = new Bundle();
        args.putInt("num", step);
        args.putString("device", deviceName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnFragmentInteractionListener and also be a
        // SensorRegistrationActivity. Either failed cast ends up as the ClassCastException thrown
        // below.
        try {
            mListener = (RegistrationStepFragment.OnFragmentInteractionListener) activity;
            myActivity = (SensorRegistrationActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private LEPacket packet;
    private ITTPeripheral peripheral;

    //  ------------------------------------------------ ** BLUETOOTH DEVICE ** ------------------------------------------------

    /**
     * Overwritten from myActivity.mService each time a settings command is sent, so the value on
     * the activity at call time is the one used.
     */
    public BluetoothLeService mService;

    //  ------------------------------------------------ ** DATABASE HELPER ** ------------------------------------------------

    private DBHelper dbHelper;
    /**
     * Runs the database saves. Follow-up requests and navigation go back through mHandler.
     *
     * Database writes for fetched assets are posted to this handler.
     */
    private Handler databaseHandler;

    //  ------------------------------------------------ ** HANDLER  ** ------------------------------------------------

    private Handler mHandler;

    //  ------------------------------------------------ ** APP HELPER **------------------------------------------------

    private ApplicationHelper applicationHelper = ApplicationHelper.getInstance();

    //  ------------------------------------------------ **  MQTT CONNECTION **------------------------------------------------

    private MqttConnection mqtt;

    //  ------------------------------------------------ ** FONTS **------------------------------------------------

    private Typeface fontBook;
    private Typeface fontBold;
    private Typeface fontNormal;

    //  ------------------------------------------------ ** COLORS **------------------------------------------------

    int backgroundColor;
    int selectionColor;
    int nonSelectionColor;

    //  -------------------------------------------------  IMPLEMENT METHODS (LIFECYCLE) ON CREATE  -------------------------------------------------

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Without arguments the step is -1 and deviceName is null, so none of the step-specific
        // branches below run.
        stepNumber = getArguments() != null ? getArguments().getInt("num") : -1;
        deviceName = getArguments() != null ? getArguments().getString("device") : null;
        // peripheral is dereferenced without a null check here and further down, so an active
        // peripheral must exist before this fragment is created.
        peripheral = ScanScreenHelper.getActivePeripheral();

        assetTrain = peripheral.getAssetTrain();

        // With no asset train, assets and totalAssets stay null and peripheralAssetPosition falls
        // back to -1.
        if (assetTrain != null) {
            assetTrainID = assetTrain.assetTrainId;
            assets = assetTrain.getAssets();
            // A separate list, so changes to totalAssets leave the train's own asset list
            // untouched.
            totalAssets = new ArrayList<>(assets);
        }

        peripheralAsset = peripheral.getAsset();
        peripheralAssetID = peripheral.getAssetID();
        // indexOf gives -1 when the peripheral's asset is not in the train.
        peripheralAssetPosition = (totalAssets != null) ? totalAssets.indexOf(peripheralAsset) : -1;

        // On these steps the train comes from AssetSettings, not the peripheral. An existing train
        // wins over a new one, and the position is recomputed against the replaced list.
        if (stepNumber == 512 || stepNumber == 51200) {

            if (AssetSettings.getInstance().getExistingAssetTrain() != null) {
                assetTrain = AssetSettings.getInstance().getExistingAssetTrain();
                assetTrainID = assetTrain.assetTrainId;
                assets = assetTrain.getAssets();
                totalAssets = new ArrayList<>(assets);
                peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);
            } else {
                assetTrain = AssetSettings.getInstance().getNewAssetTrain();
                // The new train is given no ID here.
                assetTrainID = null;
                assets = assetTrain.getAssets();
                initializeTotalAssets();
                peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);
            }

            // Cleared before initializeControllers runs, so that call sees editable mode.
            inReadOnlyMode = false; // disable read only mode
            initializeControllers();
            mode = 1;
        }

        if (stepNumber == 513 || stepNumber == 51300 || stepNumber == 513000) {
            // Launchers have to be registered before the fragment is started, which is why this
            // happens in onCreate. On other steps pickMedia stays null.
            registerForPhotoPickerUse();
        }

        // myActivity is set in onAttach, which the fragment lifecycle always runs before onCreate.
        fontBook = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf");
        fontBold = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf");
        fontNormal = Typeface.defaultFromStyle(Typeface.NORMAL);

        backgroundColor = ContextCompat.getColor(myActivity, R.color.header_list_background);
        selectionColor = ContextCompat.getColor(myActivity, R.color.selection_color);
        // The non-selected colour comes from the AppCompat library's resources, not the app's own.
        nonSelectionColor = ContextCompat.getColor(myActivity, androidx.appcompat.R.color.primary_material_light);

        if (stepNumber == 1000 || stepNumber == 1001 || stepNumber == 1003 || stepNumber == 1110000 || stepNumber == 6400000) {
            // newPeripheral is looked up only on these steps and stays null on all others.
            newPeripheral = ScanScreenHelper.getPeripheral(deviceName);
        }

        // If no device name was passed, the peripheral's item title is used instead.
        if (deviceName == null)
            deviceName = peripheral.getItemTitle();
        packet = peripheral.getPacket();
        sensorType = peripheral.getSensorType();

        dbHelper = DBHelper.getInstance();
        databaseHandler = DBHelper.getDatabaseHandler();

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread in onCreate.
        mHandler = new Handler();
    }

    // ---------------------------------------- ** ACTION BAR IMPLEMENTATION** ----------------------------------------

    MenuItem saveItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The save item exists only on steps 610000 and 620000. saveItem stays null on every other
        // step.
        if (stepNumber == 610000 || stepNumber == 620000) {
            menuInflater.inflate(R.menu.menu_after_drawer, menu);
            menu.findItem(R.id.action_login).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(false);
            menu.findItem(R.id.action_diagnostics).setVisible(false);
            menu.findItem(R.id.action_export).setVisible(false);
            MenuItem saveMenuItem = menu.findItem(R.id.action_save);
            saveMenuItem.setTitle(R.string.save_hierarchy_updates);
            saveMenuItem.setVisible(true);
            saveItem = saveMenuItem;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other steps, and other items on these steps, fall through to the default handling.
        if (stepNumber == 610000 || stepNumber == 620000) {
            switch (item.getItemId()) {
                case R.id.action_save:
                    if (stepNumber == 610000) {
                        // Saving on this step reuses the Next button's click path, so next must
                        // already be bound to a view.
                        next.performClick();
                    }
                    if (stepNumber == 620000) {
                        saveAndProceedWithHierarchyChanges();
                    }
                    return true;
                case android.R.id.home:
                    if (stepNumber == 610000) {
                        isHierarchyValid();
                    }
                    if (stepNumber == 620000) {

                        String plantAddress = AssetSettings.getInstance().getPlantAddress();

                        // A missing or empty plant address shows the partial dialog. Any other
                        // value shows the complete dialog.
                        if (plantAddress == null || plantAddress.isEmpty()) {

                            showPartialDialog();
                        } else if (plantAddress != null && !plantAddress.isEmpty()) {

                            showCompleteDialog();
                        }
                    }

                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    //  ------------------------------------------------ ** FORM INTERACTION **------------------------------------------------

    //Interface listener
    /**
     * Callback to the host activity; cleared on detach.
     *
     * When this is null, a successful write is neither saved locally nor uploaded, and no
     * navigation happens.
     *
     * When null, a finished write still saves its result, but the wizard does not move to the next
     * step.
     */
    public OnFragmentInteractionListener mListener;

    /**
     * Implemented by the host activity and bound in onAttach. It receives the step number being
     * reported.
     *
     * Receives the step number to show next. The notify-later popup sends -1.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int step);
    }

    private RadioButton driverButton;
    private RadioButton intermediateButton;
    private RadioButton drivenButton;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
    /**
     * This is the edited asset list. Saves iterate over it, and assets missing from it are
     * deleted.
     *
     * Positions passed to loadAssetSerialNumbers are indexes into this list.
     */
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;

    private Spinner searchZoneSpinner;
    private Spinner searchAreaSpinner;
    private Spinner searchPlantSpinner;

    private SegmentedGroup segroup;
    public EditText plantAddress;

    private FormElementController changeAssetController;
    private FormElementController mountingOptionController;

    private HashMap<ITTField, FormElementController> controllers = new HashMap<>();
    private HashMap<ITTField, FormElementController> visibleControllers = new HashMap<>();
    private ArrayList<FormElementController> orderedVisibleControllers = new ArrayList<>();
    // Asset train sections
    private FormSectionController assetTrainSection;
    private FormSectionController assetComponentsSection;
    private boolean inReadOnlyMode;
    private EditText otherArea;
    private EditText otherZone;
    private EditText otherPlant;
    /**
     * These are the assets currently listed after the component type and query filters are
     * applied.
     */
    private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> shownListAssets;

    private AbsListView mListView;
    // for screen 42
    private ReplaceUnitAdapter replaceAdapter;
    // for screens 516 and 51600
    private SearchAssetAdapter searchAdapter;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
    /**
     * A value of -1 means no peripheral asset is selected.
     */
    private int selectedPeripheralAssetPosition;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    /**
     * When this differs from selectedPeripheralAssetPosition, the sensor must be updated.
     */
    private int peripheralAssetPosition;
    private SearchView mSearchView;
    private TextView scroll;
    private EditText otherAsset;
    // We need to handle the UI list of assets.
    private AssetComponentsListController assetComponentsListController;
    private RadioButton radiobutton2;
    private RadioButton radiobutton1;
    private Spinner assetAssignSpinner;

    /**
     * One entry per asset, in the same order as totalAssets. initializeControllers fills these
     * lists, and removeControllersAtPosition trims them together with formController1/2 and
     * assetComponentsSection1/2.
     *
     * These six lists are kept in step with one another. addControllersAtPosition inserts into all
     * six at the same index, which shifts later entries of each list by one.
     */
    private List<HashMap<ITTField, FormElementController>> controllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> controllers2 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers2 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers2 = new ArrayList<>();
    /**
     * This holds one form per entry in totalAssets, in the same order.
     *
     * These lists are indexed by asset position. Each form list stays aligned with the section
     * list of the same mode.
     */
    private List<FormController> formController1 = new ArrayList<>();
    private List<FormController> formController2 = new ArrayList<>();
    private List<FormSectionController> assetComponentsSection1 = new ArrayList<>();
    private List<FormSectionController> assetComponentsSection2 = new ArrayList<>();

    /**
     * Decides whether the oil checks run and which axis labels the vibration messages use.
     */
    private ITTPeripheral.SensorType sensorType;

    private EditText otherManufacturer;
    /**
     * The map is keyed by "areas" and "zones" and decides whether those spinners take part in
     * search.
     *
     * Read under the keys "areas" and "zones". A null map skips the area and zone checks.
     */
    private HashMap<String, Boolean> visibility;
    private TextView sensorNameLabel;
    private Spinner positionSpinner;
    // for serial number flow logic
    private boolean SNCall = false, TorishimaCall = false;
    /**
     * Last trimmed serial number sent for lookup. A repeat of it is skipped.
     */
    private String lastCalledSerialNumber = null;
    private FormSectionController sensorComponentsSection;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Returned unchanged when stepNumber matches no case, so an unknown step shows an empty
        // view.
        view = new View(getActivity());
        mqtt = MqttConnection.getInstance();

        /***
         * Deal with which view to show to the user
         */

        switch (stepNumber) {
            // Steps on the first layout: 0 and 1000 choose between replacing and assigning, 1 and
            // 1001 claim, 3 and 1003 confirm the claim, 31 reports a stored configuration. Step 2
            // matches no block below, so only the layout's default visibility applies to it.
            case 0:
            case 1:
            case 2:
            case 3:
            case 31:
            case 1000:
            case 1001:
            case 1003:
                view = inflater.inflate(R.layout.fragment_sensor_registration_step1, container, false);

                // screen0 replace existing sensor
                screen0 = view.findViewById(R.id.register_step0_screen0);

                // screen1 claim sensor
                screen1 = view.findViewById(R.id.register_step1_screen1);

                screen2 = view.findViewById(R.id.register_step1_screen2);

                // screen3 confirm claim
                screen3 = view.findViewById(R.id.register_step1_screen3);

                // This field holds the screen of step 31; the screenN names do not follow the step
                // numbers.
                screen4 = view.findViewById(R.id.register_step1_screen31);

                if (stepNumber == 0 || stepNumber == 1000) {

                    // show the screen
                    screen0.setVisibility(View.VISIBLE);

                    if (stepNumber == 1000) {
                        // Only the 1000 variant gets an options menu and an action bar title.
                        setHasOptionsMenu(true);
                        myActivity.configureActionBar(stepNumber, getResources().getString(R.string.replace_sensor));
                    }

                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    replaceExisting = view.findViewById(R.id.replace_button_screen0);

                    replaceExisting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // Step 0 acts on peripheral, step 1000 on newPeripheral.
                            ITTPeripheral tmpPeripheral;

                            // get settings
                            SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                            // set the replace sensor flag
                            settings.setReplacingOldSensor(true);
                            // set the name that appears to user
                            settings.setNewTag(peripheral.getTag());

                            // The replacement is shown under the tag of peripheral in both steps.
                            if (stepNumber == 0) {
                                tmpPeripheral = peripheral;
                            } else {
                                tmpPeripheral = newPeripheral;
                            }

                            // check claim status

                            if (stepNumber == 0) {
                                // A sensor that is neither unregistered nor claimed leaves the
                                // screen as it is.
                                if (tmpPeripheral.isSensorUnregistered()) {

                                    // sensor is unregistered
                                    settings.setClaimed(false);

                                    // An unregistered sensor goes on to the claim step.
                                    myActivity.removeFromLists(0, 1);
                                    mListener.onFragmentInteraction(1);

                                } else if (tmpPeripheral.isSensorClaimed()) {
                                    settings.setClaimed(true);

                                    // get sensor id
                                    String sensorID = tmpPeripheral.getSensorID();

                                    // set the sensor id
                                    AssetSettings.getInstance().setSensorID(sensorID);

                                    // go to screen where replaced sensor is chosen
                                    myActivity.removeFromLists(0, 42);
                                    mListener.onFragmentInteraction(42);
                                }
                            }

                            if (stepNumber == 1000) {
                                if (tmpPeripheral.isSensorUnregistered()) {

                                    // sensor is unregistered
                                    settings.setClaimed(false);

                                    myActivity.removeFromLists(1000, 1001);
                                    mListener.onFragmentInteraction(1001);

                                } else if (tmpPeripheral.isSensorClaimed()) {
                                    settings.setClaimed(true);

                                    // get sensor id
                                    String sensorID = tmpPeripheral.getSensorID();

                                    // set the sensor id
                                    AssetSettings.getInstance().setSensorID(sensorID);

                                    // In the replacement flow a claimed sensor goes straight to
                                    // the replace confirmation (4300).
                                    myActivity.removeFromLists(1000, 4300);
                                    mListener.onFragmentInteraction(4300);
                                }
                            }
                        }
                    });

                    // replacing is not offered for pressure and OHS sensors
                    if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal() ||
                            sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        replaceExisting.setVisibility(View.GONE);
                    }

                    assignToAsset = view.findViewById(R.id.assign_button_screen0);

                    assignToAsset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            ITTPeripheral tmpPeripheral;

                            // get settings
                            SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                            // set the replace sensor flag
                            settings.setReplacingOldSensor(false);

                            if (stepNumber == 0) {
                                tmpPeripheral = peripheral;
                            } else {
                                tmpPeripheral = newPeripheral;
                            }

                            // check claim status
                            if (stepNumber == 0) {
                                if (tmpPeripheral.isSensorUnregistered()) {

                                    // sensor is unregistered
                                    settings.setClaimed(false);

                                    myActivity.removeFromLists(0, 1);
                                    mListener.onFragmentInteraction(1);

                                } else if (tmpPeripheral.isSensorClaimed()) {
                                    settings.setClaimed(true);

                                    // get sensor id
                                    String sensorID = tmpPeripheral.getSensorID();

                                    // set the sensor id
                                    AssetSettings.getInstance().setSensorID(sensorID);

                                    // An already claimed sensor goes to naming (4) when no
                                    // configuration is stored for this device and type, and to the
                                    // configuration-found screen (31) when one is.
                                    if (!dbHelper.isSensorConfigured(deviceName, sensorType)) {
                                        myActivity.removeFromLists(0, 4);
                                        mListener.onFragmentInteraction(4);
                                    } else {
                                        myActivity.removeFromLists(0, 31);
                                        mListener.onFragmentInteraction(31);
                                    }
                                }
                            }
                        }
                    });

                    // In 1000 replacing is the only action, so its button gets the header colours
                    // and the assign button is hidden.
                    if (stepNumber == 1000) {
                        replaceExisting.setText(R.string.replace_sensor);
                        replaceExisting.setBackgroundColor(ContextCompat.getColor(myActivity, R.color.header_list_background));
                        replaceExisting.setTextColor(ContextCompat.getColor(myActivity, android.R.color.white));
                        assignToAsset.setVisibility(View.GONE);
                    }
                }

                if (stepNumber == 1 || stepNumber == 1001) {

                    screen0.setVisibility(View.GONE);

                    // show the screen
                    screen1.setVisibility(View.VISIBLE);

                    if (stepNumber == 1001) {
                        ((FrameLayout) view.findViewById(R.id.register_step1_image_container_screen1)).setVisibility(View.GONE);
                    }

                    // hide not needed screens
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    final TextView text2 = view.findViewById(R.id.title2_below_step5_image_screen1);
                    final TextView text21 = view.findViewById(R.id.title21_below_step5_image_screen1);
                    final TextView text22 = view.findViewById(R.id.title22_below_step5_image_screen1);
                    final TextView text3 = view.findViewById(R.id.title3_below_step5_image_screen1);
                    final TextView line = view.findViewById(R.id.spinner_line_step5_screen1);

                    // The highlighted ranges are fixed character offsets into the translated
                    // strings. Languages other than Japanese and German count from the start,
                    // Japanese counts from the end, and German has its own start offsets. Any
                    // change to these string resources must move the offsets with it, because
                    // setSpan throws IndexOutOfBoundsException for a range outside the text.
                    String language = Locale.getDefault().getLanguage();

                    // first Text view
                    String string = text2.getText().toString();
                    SpannableString ss = new SpannableString(string);
                    if (!language.equals("ja") && !language.equals("de")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 12, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make bold
                        ss.setSpan(new RelativeSizeSpan(1.4f), 12, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make relatively bigger size.
                    } else if (language.equals("ja")) {
                        // Offsets from the end are exclusive at the upper bound: for a 20
                        // character text this marks characters 13 to 15, the three that end four
                        // characters before the end.
                        ss.setSpan(new StyleSpan(Typeface.BOLD), ss.length() - 7, ss.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make bold
                        ss.setSpan(new RelativeSizeSpan(1.4f), ss.length() - 7, ss.length() - 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 13, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make bold
                        ss.setSpan(new RelativeSizeSpan(1.4f), 13, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // connect that view to the text
                    text2.setText(ss);


                    //second text view
                    string = text21.getText().toString();
                    ss = new SpannableString(string);

                    if (!language.equals("ja") && !language.equals("de")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 3, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.4f), 3, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // This range runs from offset 86 to the end, so the text for these
                        // languages must be at least 86 characters long.
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 86, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), 86, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (language.equals("ja")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.4f), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ss.setSpan(new StyleSpan(Typeface.BOLD), ss.length() - 4, ss.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), ss.length() - 4, ss.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // The Japanese text is given a fixed height of three lines.
                        text21.setLines(3);
                    } else {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.4f), 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ss.setSpan(new StyleSpan(Typeface.BOLD), 96, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), 96, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    text21.setText(ss);

                    //third text view
                    string = text22.getText().toString();
                    ss = new SpannableString(string);

                    if (!language.equals("ja") && !language.equals("de")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.4f), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ss.setSpan(new StyleSpan(Typeface.BOLD), 20, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), 20, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (language.equals("ja")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.4f), 1, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ss.setSpan(new StyleSpan(Typeface.BOLD), ss.length() - 7, ss.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), ss.length() - 7, ss.length() - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        text22.setLines(3);
                    } else {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.4f), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ss.setSpan(new StyleSpan(Typeface.BOLD), 22, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), 22, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    text22.setText(ss);

                    // fourth text view
                    string = text3.getText().toString();
                    ss = new SpannableString(string);

                    if (!language.equals("ja") && !language.equals("de")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 14, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), 14, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (language.equals("ja")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), ss.length() - 16, ss.length() - 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), ss.length() - 16, ss.length() - 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 21, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(1.2f), 21, 34, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    text3.setText(ss);

                    // Account chooser; the lists below are filled in the same order, so one
                    // position indexes them all.
                    final CustomSpinnerSelection accountSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_below_step5_title_screen1);

                    final List<Integer> defaultAccounts = new ArrayList<>();
                    final List<String> accountsList = new ArrayList<String>();
                    final List<String> getAccountIDs = new ArrayList<>();
                    final List<String> getAccountRoles = new ArrayList<>();
                    final List<String> getAccountNames = new ArrayList<>();
                    final List<Integer> getAccountTypes = new ArrayList<>();

                    // Step 1 acts on peripheral, step 1001 on newPeripheral.
                    final ITTPeripheral currentPeripheral = stepNumber == 1 ? peripheral : newPeripheral;

                    // Without accounts, the spinner and its divider are hidden and the no-accounts
                    // text is shown in their place.
                    if (AfterDrawerActivity.accounts != null) {
                        accountSpinner.setVisibility(View.VISIBLE);
                        line.setVisibility(View.VISIBLE);

                        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
                        int index = 0;

                        for (MainActivity.Accounts a : AfterDrawerActivity.accounts) {
                            // Entries are numbered from 1 as "1- name", and defaultAccounts stores
                            // the zero-based index of the account that matches the stored
                            // accountID. The second account shows "2- name" and stores 1.
                            accountsList.add(++index + "- " + a.name);

                            getAccountIDs.add(a.id);
                            getAccountRoles.add(a.role);
                            getAccountNames.add(a.name);
                            getAccountTypes.add(a.type);


                            if (a.id.equals(accountID)) {
                                defaultAccounts.add(index - 1);
                            }
                        }

                        // Appended after the accounts, so it is the hint described in the adapter
                        // below.
                        accountsList.add(getResources().getString(R.string.register_below_step1_account_label));

                        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item,
                                accountsList) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                // The hint is drawn faint and larger.
                                if (position == accountsList.size() - 1) {
                                    // the last item is shown as a hint
                                    ((TextView) v).setAlpha(0.3f);
                                    ((TextView) v).setTextSize(19f);
                                }
                                return v;
                            }


                            @Override
                            public int getCount() {
                                // The hint stays in the backing list but getCount() leaves it out,
                                // so the dropdown never offers it while setSelection(getCount())
                                // can still show it. With three accounts the list has four
                                // entries, getCount() is 3, and position 3 means no account has
                                // been chosen. Every spinner in this class uses the same pattern,
                                // so "position == getCount()" always means the hint is showing.
                                return super.getCount() - 1; // you don't display last item. It is used as hint.
                            }
                        };
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        accountSpinner.setAdapter(adapter);

                        final AssetSettings settings = AssetSettings.getInstance();


                        // The account choice is offered only with more than one account and an
                        // unclaimed sensor; otherwise the first entry is shown with no listener.
                        if (AfterDrawerActivity.accounts.length > 1 && !currentPeripheral.isSensorClaimed()) {
                            if (stepNumber == 1) {
                                // accountType holds the spinner position saved after a successful
                                // account change, and -2 means the hint, so 0 or more restores an
                                // earlier choice.
                                if (settings.getAccountType() >= 0) {
                                    accountSpinner.setSelection(settings.getAccountType());
                                } else {
                                    // With no earlier choice, the hint is selected 30 ms later,
                                    // only if the spinner is not already on it, and -2 is
                                    // recorded.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (accountSpinner.getSelectedItemPosition() != adapter.getCount()) {
                                                accountSpinner.setSelection(adapter.getCount());
                                                settings.setAccountType(-2);
                                            }
                                        }
                                    }, 30);
                                }

                                accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View itemView, final int position, long id) {
                                        // Selections are ignored until the activity marks screen 1
                                        // as visible.
                                        if (myActivity.is1Visible) {
                                            // The first callback while the screen is visible only
                                            // sets is1FirstTime; later callbacks act. Setting the
                                            // selection during setup also fires onItemSelected,
                                            // and this keeps that first call from changing the
                                            // account on the server.
                                            if (myActivity.is1FirstTime) {

                                                // Choosing a real account changes the account on the
                                                // server; choosing the hint only records -2.
                                                if (position != adapter.getCount()) {
                                                    final SimpleDialog changeDialog = new SimpleDialog(myActivity);

                                                    changeDialog.show();
                                                    changeDialog.setMessage(getString(R.string.change_account_dialog_literal));
                                                    changeDialog.setTextSize(18);

                                                    // The result is applied on mHandler. The progress
                                                    // dialog is dismissed first, whatever the outcome.
                                                    ITTiAlertGetiAlertData.changeAccount(new OnUserInfoCompletionHandler() {
                                                        @Override
                                                        public void onResponse(final String errorDescription, final Object response) {
                                                            changeDialog.dismiss();
                                                            mHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Success needs both no error and a response. On
                                                                    // failure only a toast is shown, and the session and
                                                                    // stored preferences stay as they were.
                                                                    if (errorDescription == null && response != null) {
                                                                        // The session is "Bearer: " followed by the token
                                                                        // when the response is a String, and the text "null"
                                                                        // otherwise.
                                                                        String session = "null";
                                                                        if (response instanceof String)
                                                                            session = "Bearer: " + (String) response;

                                                                        ITTUser.getInstance().setIttSession(session);
                                                                        KeyStoreController.getKeyStore().setPreference("sessionid", session);

                                                                        // save the selected account type
                                                                        settings.setAccountType(position);

                                                                        /***
                                                                         * Save the new account's preferences
                                                                         */
                                                                        KeyStoreController.getKeyStore().setPreference("accountID", getAccountIDs.get(position));
                                                                        KeyStoreController.getKeyStore().setPreference("role", getAccountRoles.get(position));
                                                                        KeyStoreController.getKeyStore().setPreference("accountName", getAccountNames.get(position));
                                                                        KeyStoreController.getKeyStore().setPreference("accountType", getAccountTypes.get(position));
                                                                        // The label was handed over by the claim
                                                                        // confirmation screen (step 3), so it shows the new
                                                                        // account name when that screen is reused.
                                                                        if (AssetSettings.getInstance().getAccountLabel() != null)
                                                                            AssetSettings.getInstance().getAccountLabel().setText(AfterDrawerActivity.accounts[position].name);


                                                                        // Routes are reset only when switching away from the
                                                                        // account that was stored when this screen was
                                                                        // built.
                                                                        if (!defaultAccounts.isEmpty() && position != defaultAccounts.get(0)) {
                                                                            RoutesManager.setAllRoutesCall(false);
                                                                        }

                                                                        // The local sensor details and ownership of the
                                                                        // previous account are deleted on the database
                                                                        // handler, off the main thread.
                                                                        databaseHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                dbHelper.deleteSensorDetails();
                                                                                dbHelper.deleteSensorOwnership();
                                                                            }
                                                                        });

                                                                        AwsSyncManager.getInstance().accountChanged();

                                                                        // The new account id is passed to peripherals,
                                                                        // hierarchy and scan helper before the broadcast
                                                                        // asks for asset trains and assets to be reloaded.
                                                                        ITTPeripheral.setAccountID(getAccountIDs.get(position));
                                                                        Hierarchy.setHierarchyForSelectedAccount(getAccountIDs.get(position));
                                                                        ScanScreenHelper.resetPeripheralsAfterAccountChange();
                                                                        ScanScreenHelper.setAccountSelectedInRegistration(true);

                                                                        Intent intent1 = new Intent("refresh");
                                                                        intent1.putExtra("loadAssetTrainsAndAssets", true);
                                                                        // Limiting the broadcast to this package keeps other
                                                                        // apps from receiving it.
                                                                        intent1.setPackage(myActivity.getPackageName());
                                                                        myActivity.sendBroadcast(intent1);

                                                                    } else {
                                                                        Toast.makeText(myActivity, myActivity.getString(R.string.change_account_failed),
                                                                                Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });

                                                        }

                                                        @Override
                                                        public void onCompletion(String errorDescription, JSONObject responseData) {

                                                        }
                                                    }, getAccountIDs.get(position));
                                                } else {
                                                    settings.setAccountType(-2);
                                                }
                                            } else {
                                                myActivity.is1FirstTime = true;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                            }
                        } else {
                            // A single account, or an already claimed sensor, shows the first
                            // entry.
                            accountSpinner.setSelection(0);
                        }
                    } else {
                        accountSpinner.setVisibility(View.GONE);
                        line.setVisibility(View.GONE);

                        // This text has its own offsets per language, like the ones above.
                        String string2 = getResources().getString(R.string.no_accounts_available_not_now);
                        SpannableString ss2 = new SpannableString(string2);

                        if (!language.equals("ja") && !language.equals("de")) {
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 79, 81, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make bold
                            ss2.setSpan(new RelativeSizeSpan(1.2f), 79, 81, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make relatively bigger size.
                        } else if (language.equals("ja")) {
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), ss2.length() - 19, ss2.length() - 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make bold
                            ss2.setSpan(new RelativeSizeSpan(1.2f), ss2.length() - 19, ss2.length() - 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make relatively bigger size.
                            text3.setLines(3);
                        } else {
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 103, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make bold
                            ss2.setSpan(new RelativeSizeSpan(1.2f), 103, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //to make relatively bigger size.
                        }

                        text3.setText(ss2);

                    }

                    // In 1001 the account is fixed to the current one: the spinner shows it and is
                    // disabled 30 ms later, after the selection has been re-applied if it had not
                    // taken.
                    if (stepNumber == 1001) {
                        String string2 = getResources().getString(R.string.register_below_step1_image_text22_screen1001);
                        SpannableString ss2 = new SpannableString(string2);

                        if (!language.equals("ja") && !language.equals("de")) {
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(new RelativeSizeSpan(1.4f), 3, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 20, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(new RelativeSizeSpan(1.2f), 20, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (language.equals("ja")) {
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(new RelativeSizeSpan(1.4f), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 10, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(new RelativeSizeSpan(1.2f), 10, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else {
                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(new RelativeSizeSpan(1.4f), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            ss2.setSpan(new StyleSpan(Typeface.BOLD), 22, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss2.setSpan(new RelativeSizeSpan(1.2f), 22, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        text22.setText(ss2);

                        if (AfterDrawerActivity.accounts != null) {
                            accountSpinner.setVisibility(View.VISIBLE);
                            line.setVisibility(View.VISIBLE);
                            // This relies on the stored accountID matching one of the listed
                            // accounts, so that defaultAccounts has an entry.
                            accountSpinner.setSelection(defaultAccounts.get(0));

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (accountSpinner.getSelectedItemPosition() != defaultAccounts.get(0))
                                        accountSpinner.setSelection(defaultAccounts.get(0));

                                    accountSpinner.setEnabled(false);
                                }
                            }, 30);
                        }
                    }

                    yes = view.findViewById(R.id.yes_button_screen1);
                    no = view.findViewById(R.id.no_button_screen1);

                    // For a claimed sensor, yes and no get no listeners, so neither button moves
                    // the flow.
                    if (!currentPeripheral.isSensorClaimed()) {
                        //action for yes button
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                // get settings
                                SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                                if (mListener == null)
                                    return;

                                if (stepNumber == 1) {
                                    // Claiming requires a chosen account; the hint sits at the
                                    // adapter's count.
                                    if (accountSpinner.getSelectedItemPosition() != accountSpinner.getAdapter().getCount()) {
                                        settings.setClaimed(true);

                                        myActivity.removeFromLists(1, 3);
                                        mListener.onFragmentInteraction(3);
                                    } else {
                                        settings.setClaimed(false);
                                        Toast.makeText(myActivity,
                                                R.string.account_validation, Toast.LENGTH_LONG).show();
                                    }
                                }

                                if (stepNumber == 1001) {
                                    myActivity.removeFromLists(1001, 1003);
                                    mListener.onFragmentInteraction(1003);
                                }
                            }
                        });

                        // Without accounts a claim is impossible, so yes is disabled and dimmed.
                        if (AfterDrawerActivity.accounts == null) {
                            yes.setEnabled(false);
                            yes.setAlpha(0.5f);
                        }

                        // action for no button
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                // get settings
                                SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                                // update settings
                                settings.setClaimed(false);

                                if (stepNumber == 1 && mListener != null) {
                                    // Declining the claim goes to naming (4) when this device and
                                    // type have no stored configuration, to the
                                    // configuration-found screen (31) when they do, and back to
                                    // step 0 when replacing.
                                    if (!settings.isReplacingOldSensor()) {
                                        // check if there is already a configuration for this type of sensor
                                        if (!dbHelper.isSensorConfigured(deviceName, sensorType)) {
                                            myActivity.removeFromLists(1, 4);
                                            mListener.onFragmentInteraction(4);
                                        } else {
                                            myActivity.removeFromLists(1, 31);
                                            mListener.onFragmentInteraction(31);
                                        }
                                    } else {
                                        myActivity.removeFromLists(0, 0);
                                        mListener.onFragmentInteraction(0);
                                    }
                                }

                                if (stepNumber == 1001 && mListener != null) {
                                    // Declining in the replacement flow resets both settings
                                    // singletons and leaves the flow.
                                    SensorRegistrationCommands.resetInstance();
                                    AssetSettings.resetAllFields();
                                    mListener.onFragmentInteraction(-1);
                                }
                            }
                        });
                    } else {
                        no.setActivated(false);
                    }
                }

                if (stepNumber == 3 || stepNumber == 1003) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.VISIBLE);
                    screen4.setVisibility(View.GONE);

                    if (stepNumber == 1003) {
                        ((FrameLayout) view.findViewById(R.id.register_step1_image_container_screen3)).setVisibility(View.GONE);
                    }

                    String language = Locale.getDefault().getLanguage();
                    // Japanese hides the first and third texts and gives the middle one a 14 pixel
                    // bottom margin.
                    if (language.equals("ja")) {
                        ((TextView) view.findViewById(R.id.text1_below_step1_image_screen3)).setVisibility(View.GONE);
                        ((TextView) view.findViewById(R.id.text3_below_step1_image_screen3)).setVisibility(View.GONE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 0, 0, 14);
                        ((TextView) view.findViewById(R.id.text2_below_step1_image_screen3)).setLayoutParams(params);
                    }

                    // show the name of the current account
                    TextView accountTitle = view.findViewById(R.id.title2_below_step1_image_screen3);
                    if (AfterDrawerActivity.accounts != null) {
                        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
                        for (MainActivity.Accounts account : AfterDrawerActivity.accounts) {
                            if (account.id.equals(accountID)) {
                                accountTitle.setText(account.name);
                                break;
                            }
                        }
                    }
                    // Handed to AssetSettings so that a later account change can rewrite the name
                    // shown here.
                    AssetSettings.getInstance().setAccountLabel(accountTitle);

                    TextView text7 = view.findViewById(R.id.text7_below_step1_image_screen3);
                    SpannableString ss = new SpannableString(text7.getText().toString());
                    if (!language.equals("ja") && !language.equals("de")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 12, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (language.equals("ja")) {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 13, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    text7.setText(ss);

                    cancel = view.findViewById(R.id.cancel_button_screen3);

                    // For a claimed sensor, cancel and confirm get no listeners.
                    if (!(stepNumber == 3 ? peripheral : newPeripheral).isSensorClaimed()) {
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();
                                settings.setClaimed(false);

                                if (stepNumber == 3) {
                                    // Same routing as the no button on the claim screen.
                                    if (!settings.isReplacingOldSensor()) {
                                        if (!dbHelper.isSensorConfigured(deviceName, sensorType)) {
                                            myActivity.removeFromLists(3, 4);
                                            mListener.onFragmentInteraction(4);
                                        } else {
                                            myActivity.removeFromLists(3, 31);
                                            mListener.onFragmentInteraction(31);
                                        }
                                    } else {
                                        myActivity.removeFromLists(0, 0);
                                        mListener.onFragmentInteraction(0);
                                    }
                                }

                                if (stepNumber == 1003) {
                                    SensorRegistrationCommands.resetInstance();
                                    AssetSettings.resetAllFields();
                                    mListener.onFragmentInteraction(-1);
                                }
                            }
                        });

                        confirm = view.findViewById(R.id.confirm_button_screen3);
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                dialog = new SimpleDialog(getActivity());
                                dialog.show();

                                // save the previous step
                                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                                dialog.setMessage(getString(R.string.claiming_sensor));
                                dialog.setTextSize(18);

                                // The previous step was saved above, so the failure screen can
                                // repeat this claim from step 3 or 1003.
                                createUserSensor();
                            }
                        });
                    } else {
                        cancel.setActivated(false);
                    }
                }

                if (stepNumber == 31) {
                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.VISIBLE);

                    review = view.findViewById(R.id.review_button_screen31);
                    review.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            myActivity.removeFromLists(31, 4);
                            mListener.onFragmentInteraction(4);
                        }
                    });

                    Continue = view.findViewById(R.id.continue_button_screen31);
                    Continue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // If the tag still equals deviceName, the user goes to naming (4).
                            // Otherwise a claimed sensor goes to asset selection (510) and an
                            // unclaimed one to the not-claimed completion screen (6300).
                            if (peripheral.getTag().equals(deviceName)) {
                                myActivity.removeFromLists(31, 4);
                                mListener.onFragmentInteraction(4);
                            } else if (myActivity.commands.getSettings().isClaimed()) {
                                myActivity.removeFromLists(31, 510);
                                mListener.onFragmentInteraction(510);
                            } else {
                                myActivity.removeFromLists(31, 6300);
                                mListener.onFragmentInteraction(6300);
                            }
                        }
                    });
                }
                break;

            // Steps on the second layout: 4 and 4000 name the sensor, 41 reports duplicates, 42
            // chooses the sensor to replace, 43 and 4300 confirm the replacement, 44 and 4400
            // decide whether to copy thresholds.
            case 4:
            case 41:
            case 42:
            case 43:
            case 44:
            case 4000:
            case 4300:
            case 4400:
                view = inflater.inflate(R.layout.fragment_sensor_registration_step2, container, false);

                // screen0: adjust the ble sensor name
                screen0 = view.findViewById(R.id.register_step2_screen4);

                // screen1: duplicated sensors
                screen1 = view.findViewById(R.id.register_step2_screen41);

                // screen2: replace older sensor
                screen2 = view.findViewById(R.id.register_step2_screen42);

                screen3 = view.findViewById(R.id.register_step2_screen43);

                // screen4: yes no continue
                screen4 = view.findViewById(R.id.register_step2_screen44);

                if (stepNumber == 4 || stepNumber == 4000) {

                    screen0.setVisibility(View.VISIBLE);

                    if (stepNumber == 4000) {
                        setHasOptionsMenu(true);
                        ((FrameLayout) view.findViewById(R.id.register_step2_image_container_screen4)).setVisibility(View.GONE);
                        myActivity.configureActionBar(stepNumber, getResources().getString(R.string.change_sensor_name));
                    }

                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    sensorName = (EditText) view.findViewById(R.id.tag_below_step2_image);

                    // connect the title  with the peripheral name
                    String name = settings.getNewTag();
                    // A tag already entered in this flow wins; a null or empty one falls back to
                    // the peripheral's tag.
                    if (name != null && name.isEmpty() != true) {
                        sensorName.setText(name);
                    } else {
                        sensorName.setText(peripheral.getTag());
                    }

                    // change the font
                    sensorName.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf"));
                    // upper case, at most 12 characters
                    sensorName.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(12)});

                    // The filters above replace any from the layout. Letters are upper-cased and
                    // input stops at 12 characters, so pasting 15 characters keeps the first 12.
                    sensorName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    sensorName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                            // If triggered by an enter key, this is the event; otherwise, this is null.
                            if (event == null) {
                                // IME actions arrive without a key event, and returning false
                                // leaves them to the default handling. An enter key release hides
                                // the keyboard, and every key event is consumed.
                                return false;
                            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                                sensorName.setCursorVisible(true);
                                hideSoftwareKeyboard();
                                sensorName.clearFocus();
                            }
                            return true;
                        }
                    });

                    sensorName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String string = sensorName.getText().toString();
                            // Only valid text is stored, so settings keep the last valid tag while
                            // the field holds an invalid one.
                            if (isTagValid(string)) {
                                // update settings
                                settings.setNewTag(string);

                                if (stepNumber == 4000) {
                                    // In the rename flow, next is enabled only when the name
                                    // differs from the current tag.
                                    if (!(peripheral.getTag().equals(string))) {
                                        next.setEnabled(true);
                                        next.setAlpha(1f);
                                    } else {
                                        next.setEnabled(false);
                                        next.setAlpha(.5f);
                                    }
                                }
                            }
                        }
                    });

                    LinearLayout layout = view.findViewById(R.id.register_step2_image_buttoncontainer_screen4);
                    FrameLayout layout_2 = view.findViewById(R.id.register_step2_image_buttoncontainer_screen4000);
                    next = view.findViewById(R.id.next_button_screen4);

                    // Step 4 uses the skip and send buttons; 4000 uses the single next button
                    // instead.
                    if (stepNumber == 4) {
                        layout_2.setVisibility(View.GONE);
                        // connect skip button
                        skip = view.findViewById(R.id.skip_button_screen4);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                settings.setNewTag(peripheral.getTag());

                                // Skipping keeps the current tag. iAlert2, iAlert3 and iAlert3OHS
                                // go on to the installation position (51), and a pressure sensor
                                // to the alarms mode (109).
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                                        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                                        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    myActivity.removeFromLists(4, 51);
                                    mListener.onFragmentInteraction(51);

                                } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                                    myActivity.removeFromLists(4, 109);
                                    mListener.onFragmentInteraction(109);
                                }
                            }
                        });

                        // connect send button
                        send = view.findViewById(R.id.send_button_screen4);
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                // get the string
                                String string = sensorName.getText().toString();
                                // An invalid tag leaves the user on this screen without a message.
                                if (isTagValid(string)) {
                                    settings.setNewTag(string);

                                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                                            sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                                            sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                        myActivity.removeFromLists(4, 51);
                                        mListener.onFragmentInteraction(51);

                                    } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                                        myActivity.removeFromLists(4, 109);
                                        mListener.onFragmentInteraction(109);
                                    }
                                }
                            }
                        });
                    }

                    if (stepNumber == 4000) {
                        layout.setVisibility(View.GONE);
                        layout_2.setVisibility(View.VISIBLE);
                        next.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                String string = sensorName.getText().toString();
                                if (isTagValid(string)) {
                                    settings.setNewTag(string);
                                    // The rename flow goes straight to sending the settings
                                    // (111000).
                                    myActivity.removeFromLists(4000, 111000);
                                    mListener.onFragmentInteraction(111000);
                                }
                            }
                        });

                        // Next starts disabled, because the field starts on the current tag.
                        next.setEnabled(false);
                        next.setAlpha(.5f);
                    }
                }

                if (stepNumber == 41) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.VISIBLE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    TextView message = view.findViewById(R.id.title_below_step2_image_screen41);
                    // The tag is appended to the layout text after a space.
                    message.setText(message.getText().toString() + " " + settings.getNewTag());

                    // connect back button
                    back = view.findViewById(R.id.back_button_screen41);
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            if (stepNumber == 41) {
                                myActivity.removeFromLists(4, 4);
                                mListener.onFragmentInteraction(4);
                            }
                        }
                    });

                    // get the replace button
                    replace = view.findViewById(R.id.replace_button_screen41);
                    replace.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // get duplicates
                            List<String> duplicates = settings.getDuplicates();

                            if (stepNumber == 41) {
                                // With exactly one registered duplicate, its details are taken
                                // directly and the user goes to confirmation (43). With none or
                                // several, the user chooses on 42.
                                if (duplicates != null && duplicates.size() == 1) {
                                    String macAddress = duplicates.get(0);
                                    // The replace command later uses the old sensor's id, MAC
                                    // address, asset id and packet, together with the new packet,
                                    // stored below.
                                    ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral(macAddress);

                                    // get the id of the peripheral
                                    String sensorID = oldPeripheral.getSensorID();

                                    // get the assetID of the peripheral
                                    String assetID = oldPeripheral.getAssetID();

                                    // update the old sensor id
                                    settings.setOldSensorID(sensorID);

                                    // update the old mac address
                                    settings.setOldMacAddress(macAddress);

                                    // update the assetID of replaced peripheral
                                    settings.setOldAssetID(assetID);

                                    // update the replace old packet
                                    settings.setOldPacket(oldPeripheral.getPacket());

                                    // update the replace new packet
                                    settings.setNewPacket(packet);

                                    myActivity.removeFromLists(41, 43);
                                    mListener.onFragmentInteraction(43);

                                } else {
                                    // several registered sensors: let the user choose
                                    myActivity.removeFromLists(41, 42);
                                    mListener.onFragmentInteraction(42);
                                }
                            }
                        }
                    });

                    Continue = view.findViewById(R.id.continue_button_screen41);
                    Continue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            if (stepNumber == 41) {
                                myActivity.removeFromLists(4, 51);
                                mListener.onFragmentInteraction(51);
                            }
                        }
                    });
                }

                if (stepNumber == 42) {
                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.VISIBLE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    // get current settings
                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    // get the list with the device
                    final AbsListView deviceList = view.findViewById(R.id.duplicate_list_step2_screen42);
                    deviceList.setClickable(true);

                    // message shown when there are no registered sensors
                    final TextView message = view.findViewById(R.id.no_duplicate_list_step2_image_screen42);

                    // get the next button
                    next = view.findViewById(R.id.next_button_screen42);

                    // retrieve duplicate sensors
                    settings.setDuplicates(ScanScreenHelper.getAllRegisteredDevices(sensorType));

                    // The duplicates are read again each time 42 is shown, filtered by this sensor
                    // type.
                    List<String> duplicates = settings.getDuplicates();
                    boolean isEmpty;

                    //check if there are duplicate sensors available
                    if (duplicates == null || duplicates.isEmpty()) {
                        isEmpty = true;
                    } else {
                        isEmpty = false;
                    }

                    // The search view is set up empty when there is nothing to replace.
                    setUpReplaceSearchView(isEmpty);

                    if (isEmpty) {
                        deviceList.setVisibility(View.GONE);

                        // make the text view appear
                        message.setVisibility(View.VISIBLE);

                        // change button text
                        next.setText(getResources().getString(R.string.register_cloud_ok));
                        next.setEnabled(true);
                        next.setAlpha(1.0f);

                        // connect next button action
                        next.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                // With nothing to replace, OK returns to step 0.
                                if (stepNumber == 42) {
                                    myActivity.removeFromLists(0, 0);
                                    mListener.onFragmentInteraction(0);
                                }
                            }
                        });

                    } else {
                        // show list
                        deviceList.setVisibility(View.VISIBLE);

                        // create the adapter
                        replaceAdapter = new ReplaceUnitAdapter(getActivity(), settings.getDuplicates());
                        // The rows follow the order of getDuplicates(), so a selected row index is
                        // also an index into that list.
                        deviceList.setAdapter(replaceAdapter);

                        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                // Only one row can be selected. The first tap selects it and
                                // enables next; tapping the selected row clears it, disables next
                                // and rebuilds step 42; tapping another row moves the selection.
                                if (replaceAdapter.getSelections().isEmpty() == true) {
                                    replaceAdapter.addSelection(position);
                                    replaceAdapter.notifyDataSetChanged();

                                    // turn the next button enabled
                                    next.setEnabled(true);
                                    next.setAlpha(1.0f);
                                } else if (((Integer) replaceAdapter.getSelections().get(0)).equals(position)) {
                                    replaceAdapter.removeSelection(position);
                                    replaceAdapter.notifyDataSetChanged();

                                    next.setEnabled(false);
                                    next.setAlpha(.5f);

                                    myActivity.removeFromLists(42, 42);
                                    mListener.onFragmentInteraction(42);
                                } else {
                                    replaceAdapter.getSelections().clear();
                                    replaceAdapter.addSelection(position);
                                    replaceAdapter.notifyDataSetChanged();

                                    // turn the next button enabled
                                    next.setEnabled(true);
                                    next.setAlpha(1.0f);
                                }
                            }
                        });

                        message.setVisibility(View.GONE);

                        // change title
                        next.setText(getResources().getString(R.string.register_cloud_next));

                        // make next button disabled
                        next.setEnabled(false);
                        next.setAlpha(.5f);

                        // store the selected sensor as the one to be replaced
                        next.setOnClickListener(new View.OnClickListener() {
                            // Next is enabled only while a row is selected, so get(0) has an
                            // entry. The selected index is looked up in the duplicates list in the
                            // same order the adapter shows them.
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                // get the selected peripheral
                                int peripheralId = (Integer) replaceAdapter.getSelections().get(0);

                                // get the mac address of the selected peripheral
                                String replacedPeripheral = settings.getDuplicates().get(peripheralId);

                                // get the selected peripheral
                                ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral(replacedPeripheral);

                                // get the id of the peripheral
                                String sensorID = oldPeripheral.getSensorID();

                                // get the assetid attached to the peripheral
                                String assetID = oldPeripheral.getAssetID();

                                // update the old sensor id
                                settings.setOldSensorID(sensorID);

                                // update the old mac address
                                settings.setOldMacAddress(replacedPeripheral);

                                // update the assetID of replaced peripheral
                                settings.setOldAssetID(assetID);

                                // update the old sensor packet
                                settings.setOldPacket(oldPeripheral.getPacket());

                                // update the new sensor packet
                                settings.setNewPacket(packet);

                                if (stepNumber == 42) {
                                    myActivity.removeFromLists(42, 43);
                                    mListener.onFragmentInteraction(43);
                                }
                            }
                        });
                    }
                }

                // step 43
                if (stepNumber == 43 || stepNumber == 4300) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.VISIBLE);
                    screen4.setVisibility(View.GONE);

                    TextView message = view.findViewById(R.id.text_below_step2_image_message_screen43);

                    // check if the replaced peripheral has default thresholds
                    if (stepNumber == 43 &&
                            ScanScreenHelper.getOldPeripheral(myActivity.commands.getSettings().getOldMacAddress()).isHasDefaultThresholds()) {
                        // Step 43 checks the sensor being replaced, 4300 this peripheral.
                        message.setText(R.string.register_below_step2_image_message_screen43_default);
                    }

                    if (stepNumber == 4300 && peripheral.isHasDefaultThresholds()) {
                        message.setText(R.string.register_below_step2_image_message_screen43_default);
                    }

                    // get the back button
                    back = view.findViewById(R.id.back_button_screen43);
                    back.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // Back goes from 43 to the duplicate list, and from 4300 to the
                            // replacement start.
                            if (stepNumber == 43) {
                                myActivity.removeFromLists(42, 42);
                                mListener.onFragmentInteraction(42);
                            }

                            if (stepNumber == 4300) {
                                myActivity.removeFromLists(1000, 1000);
                                mListener.onFragmentInteraction(1000);
                            }
                        }
                    });

                    Continue = view.findViewById(R.id.continue_button_screen43);
                    Continue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            dialog = new SimpleDialog(getActivity());
                            dialog.show();

                            // save the previous step
                            AssetSettings.getInstance().setPreviousStepNumber(stepNumber);

                            dialog.setMessage(getString(R.string.retrieving_sensor));
                            dialog.setTextSize(18);

                            // Continuing fetches the sensor settings; the step is saved first so a
                            // failure can be retried.
                            getSensorSettings();
                        }
                    });
                }

                if (stepNumber == 44 || stepNumber == 4400) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.VISIBLE);

                    // get and connect button yes
                    yes = view.findViewById(R.id.yes_button_screen44);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // get the settings
                            SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                            // get replaced sensor mac address
                            String replacedPeripheral = settings.getOldMacAddress();

                            // get replaced peripheral
                            ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral(replacedPeripheral);

                            ITTPeripheral currentPeripheral = ScanScreenHelper.getPeripheral(deviceName);

                            // thresholds are copied only between iAlert2 sensors
                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() &&
                                    currentPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                // The replaced sensor's open space and thresholds are read
                                // locally, using the old sensor's packet.
                                SensorOpenSpace openSpace = dbHelper.getOpenSpace(replacedPeripheral);
                                ThresholdHighRecord tmpRecord = dbHelper.getThresolHigh(replacedPeripheral, settings.getOldPacket());
                                ThresholdLowRecord tmpLow = dbHelper.getThresoldLow(replacedPeripheral, settings.getOldPacket());

                                // Without a valid high record an error is shown and the settings
                                // are left unchanged.
                                if (tmpRecord.isValid() != true) {
                                    // no records found display dialog
                                    showNoDataErrorDialog(R.string.no_data_dialog_message);
                                    return;
                                }

                                // update the open space
                                settings.setOpenSpace(openSpace);

                                // Copied thresholds are neither baseline nor "use existing"
                                // values.
                                settings.setSetFromBaseline(false);

                                settings.setUseExisting(false);

                                // update replace sensor
                                settings.setReplacingOldSensor(true);

                                if (stepNumber == 44) {

                                    // The old records are converted into IPS units for the new
                                    // device. Step 44 uses the packet field, while 4400 uses the
                                    // new packet saved in settings.
                                    ThresholdHighRecord RightRecordHigh = ThresholdHighRecord.getRecordWithSameValuesInIPSUnit(tmpRecord, deviceName, packet);
                                    ThresholdLowRecord RightRecordLow = ThresholdLowRecord.getRecordWithSameValuesInIPSUnit(tmpLow, deviceName, packet);

                                    settings.setmRecordHigh(RightRecordHigh);
                                    settings.setmRecordLow(RightRecordLow);

                                    myActivity.removeFromLists(44, 111);
                                    mListener.onFragmentInteraction(111);
                                }
                                if (stepNumber == 4400) {

                                    ThresholdHighRecord RightRecordHigh = ThresholdHighRecord.getRecordWithSameValuesInIPSUnit(tmpRecord, deviceName, settings.getNewPacket());
                                    ThresholdLowRecord RightRecordLow = ThresholdLowRecord.getRecordWithSameValuesInIPSUnit(tmpLow, deviceName, settings.getNewPacket());

                                    settings.setmRecordHigh(RightRecordHigh);
                                    settings.setmRecordLow(RightRecordLow);

                                    // keep the tag of the peripheral
                                    settings.setNewTag(peripheral.getTag());

                                    myActivity.removeFromLists(4400, 1110000);
                                    mListener.onFragmentInteraction(1110000);
                                }
                            }
                        }
                    });

                    // get and connect button no
                    no = view.findViewById(R.id.no_button_screen44);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // Declining the copy fetches the sensor's own settings instead.
                            dialog = new SimpleDialog(getActivity());
                            dialog.show();

                            AssetSettings.getInstance().setPreviousStepNumber(stepNumber);

                            dialog.setMessage(getString(R.string.retrieving_sensor));
                            dialog.setTextSize(18);

                            getSensorSettings();
                        }
                    });

                    tryagain = view.findViewById(R.id.tryagain_button_screen44);
                    tryagain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener == null)
                                return;

                            // "Try again" closes the activity.
                            getActivity().finish();
                        }
                    });
                }
                break;

            // Steps on the third layout: 51 and 5100 pick the installation position, 52 and 5200
            // pick the x, y and z orientations.
            case 51:
            case 52:
            case 5100:
            case 5200:
                view = inflater.inflate(R.layout.fragment_sensor_registration_step3, container, false);

                // screen0 - position picker
                screen0 = (RelativeLayout) view.findViewById(R.id.register_step3_screen51);

                // screen1 - orientation picker
                screen1 = (RelativeLayout) view.findViewById(R.id.register_step3_screen52);

                if (stepNumber == 51 || stepNumber == 5100) {

                    // make screen visible
                    screen0.setVisibility(View.VISIBLE);

                    if (stepNumber == 5100) {
                        setHasOptionsMenu(true);
                        ((FrameLayout) view.findViewById(R.id.register_step3_image_container_screen51)).setVisibility(View.GONE);
                        myActivity.configureActionBar(stepNumber, getResources().getString(R.string.sensor_installation));
                    }

                    // hide redundant screen
                    screen1.setVisibility(View.GONE);

                    // get the position spinner
                    positionSpinner = view.findViewById(R.id.spinner_below_step3_title_screen51);

                    //Initialize and get the list of Positions based on Version type
                    ArrayList<SensorOpenSpace.SensorPosition> listOfAvailablePositions = new SensorOpenSpace.SensorPosition().getAllAvailablePeripheralPositions(sensorType);

                    //Initialize names list for the spinner
                    ArrayList<String> listOfPositionNames = new ArrayList<>();

                    //Get all the available Position names
                    for (SensorOpenSpace.SensorPosition sPosition : listOfAvailablePositions) {
                        // The available positions depend on the sensor type.
                        listOfPositionNames.add(sPosition.peripheralPositionName);
                    }

                    // the last item is used as the spinner title
                    listOfPositionNames.add(getResources().getString(R.string.position));

                    // create position adapter
                    final ArrayAdapter<String> positionAdapter = new ArrayAdapter<String>(myActivity,
                            android.R.layout.simple_spinner_item, listOfPositionNames) {
                        @Override
                        public int getCount() {
                            return super.getCount() - 1;
                        }
                    };

                    positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    positionSpinner.setAdapter(positionAdapter);
                    // Position stored locally for this device, or 0.
                    final int positionId = dbHelper.getSensorPosition(deviceName);

                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    final SensorOpenSpace openSpace = settings.getOpenSpace();

                    //set the default position
                    int positionIndex = 0;
                    // Position ids map to spinner indexes as id 1-4 to index 0-3, id 9 ("Other")
                    // to index 4, and id 0 to index 0. The open space value wins over the position
                    // stored for the device; the stored one is used only when the open space value
                    // is 0. For example, a stored id 3 selects index 2.
                    if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        if (openSpace.positionId == 0) {
                            if (positionId == 0) {
                                positionIndex = 0;
                            } else if (positionId != 9) {
                                positionIndex = positionId - 1;
                            } else {
                                positionIndex = 4;
                            }
                        } else if (openSpace.positionId != 9) {
                            positionIndex = openSpace.positionId - 1;
                        } else {
                            positionIndex = 4;
                        }
                    }else{
                        // iAlert3OHS always starts on the first position, whatever is stored.
                        if (openSpace.positionId == 0) {
                            if (positionId == 0) {
                                positionIndex = 0;
                            } else{
                                positionIndex = 0;
                            }
                        } else {
                            positionIndex = 0;
                        }
                    }

                    // set position
                    positionSpinner.setSelection(positionIndex);

                    positionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                            if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                // The reverse of the mapping above: index 0-3 gives id 1-4, index
                                // 4 gives id 9 and shows the installation note, and index 5 gives
                                // id 0.
                                if (position < 4) {
                                    openSpace.positionId = position + 1;
                                } else if (position == 4) {
                                    openSpace.positionId = 9;

                                    // make an alert
                                    new androidx.appcompat.app.AlertDialog.Builder(myActivity)
                                            .setTitle(getString(R.string.sensor_installation_screen_dialog_title))
                                            .setMessage(getString(R.string.sensor_installation_screen_position_other_dialog_message))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();

                                } else if (position == 5) {
                                    openSpace.positionId = 0;
                                }

                            } else {
                                // iAlert3OHS offers only two positions: id 5 and id 0
                                if (position < 1) {
                                    openSpace.positionId = 5;
                                } else if (position == 1) {
                                    openSpace.positionId = 0;
                                }
                            }

                            // update settings
                            settings.setOpenSpace(openSpace);

                            // update the send button of the orientation screen
                            if (myActivity.registrationSteps.contains(5200) == true) {
                                if (AssetSettings.getInstance().getSendButton() != null) {
                                    if (haveInstallationDetailsChanged(settings)) {
                                        AssetSettings.getInstance().getSendButton().setEnabled(true);
                                        AssetSettings.getInstance().getSendButton().setAlpha(1.0f);
                                    } else {
                                        AssetSettings.getInstance().getSendButton().setEnabled(false);
                                        AssetSettings.getInstance().getSendButton().setAlpha(.5f);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // get and connect button next
                    next = view.findViewById(R.id.next_button_screen51);
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            if (stepNumber == 51) {
                                // The hint sits at getCount(), so this rejects moving on without a
                                // position.
                                if (positionSpinner.getSelectedItemPosition() != positionAdapter.getCount()) {
                                    myActivity.removeFromLists(51, 52);
                                    mListener.onFragmentInteraction(52);
                                } else {
                                    // display message that position field is mandatory
                                    Toast.makeText(getActivity(),
                                            R.string.position_validation, Toast.LENGTH_LONG).show();
                                }
                            }

                            if (stepNumber == 5100) {
                                if (positionSpinner.getSelectedItemPosition() != positionAdapter.getCount()) {
                                    myActivity.removeFromLists(5100, 5200);
                                    mListener.onFragmentInteraction(5200);
                                } else {
                                    // display message that position field is mandatory
                                    Toast.makeText(getActivity(),
                                            R.string.position_validation, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }

                // shows orientation pickers
                if (stepNumber == 52 || stepNumber == 5200) {

                    // hide redundant screen
                    screen0.setVisibility(View.GONE);

                    // show screen in position 0
                    screen1.setVisibility(View.VISIBLE);

                    if (stepNumber == 5200) {
                        ((FrameLayout) view.findViewById(R.id.register_step3_image_container_screen52)).setVisibility(View.GONE);
                    }

                    // show correct image
                    ImageView imageView = view.findViewById(R.id.step3_image_sensor_screen52);

                    // iAlert3 and iAlert3OHS show their own orientation guide; other types keep
                    // the layout's image.
                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                            sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        imageView.setImageResource(ITTPeripheral.getiAlert3_orientation_guide());
                    }

                    default1 = view.findViewById(R.id.default_button_screen52);

                    // the default button should start as not enabled
                    default1.setEnabled(false);
                    default1.setAlpha(.5f);

                    // orientation x
                    xOrientationSpinner = view.findViewById(R.id.spinner_below_step3_title_screen52_x);

                    // orientation y
                    yOrientationSpinner = view.findViewById(R.id.spinner_below_step3_title_screen52_y);

                    // orientation z
                    zOrientationSpinner = view.findViewById(R.id.spinner_below_step3_title_screen52_z);

                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    final SensorOpenSpace openSpace = settings.getOpenSpace();

                    //create orientation structure that holds names and positions of orientations
                    ArrayList<SensorOpenSpace.SensorOrientation> listOfOrientations = new SensorOpenSpace.SensorOrientation().getAllPeripheralOrientations();

                    // create string for drop down menu
                    final List<String> orientationNames = new ArrayList<String>();
                    // Only the display names are taken; the position in this list is the
                    // orientation id minus one.
                    for (SensorOpenSpace.SensorOrientation sOrientation : listOfOrientations) {
                        orientationNames.add(sOrientation.peripheralOrientationName);
                    }
                    // the last item is used as the spinner title
                    orientationNames.add(getResources().getString(R.string.orientation));

                    // create orientation adapter
                    final ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<String>(myActivity,
                                    android.R.layout.simple_spinner_item, orientationNames) {

                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    if (position == orientationNames.size() - 1) {
                                        // the last item is shown as a hint
                                        ((TextView) v).setAlpha(0.8f);
                                        ((TextView) v).setTextSize(19f);
                                        // 0xDE000000 is black at alpha 222 of 255, about 87
                                        // percent opacity, for real entries; the hint uses the
                                        // header colour.
                                        int color = ContextCompat.getColor(myActivity, R.color.header_list_background);
                                        ((TextView) v).setTextColor(color);
                                    } else {
                                        ((TextView) v).setAlpha(1);
                                        ((TextView) v).setTextSize(16f);
                                        ((TextView) v).setTextColor(0xDE000000);
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1; // you don't display last item. It is used as hint.
                                }
                            };
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    xOrientationSpinner.setAdapter(dataAdapter);

                    // A value in the open space settings takes precedence over the one stored for
                    // the device, and 0 means unset in both. When neither is set, the per-type
                    // default is used: x 0, y 2, z 1, or for iAlert3OHS x 3, y 0, z 2. These are
                    // the same values the default button applies.
                    final int oldOrientation = dbHelper.getSensorOrientationTransformationOfX(deviceName);
                    final int newOtientation = openSpace.orientationTransformationOfXId;
                    if (newOtientation == 0) {
                        if (oldOrientation == 0) {
                            // no stored orientation: select the default for the sensor type
                            if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                xOrientationSpinner.setSelection(0);
                            }else{
                                xOrientationSpinner.setSelection(3);
                            }
                        } else {
                            //we select orientation based on old detection
                            xOrientationSpinner.setSelection(oldOrientation - 1);
                        }
                    }else{
                        // Stored ids below 6 are selected at once. Id 6 (position 5) is applied
                        // through the main looper after a delay, 20 ms for x, 30 ms for y and 40
                        // ms for z, and only if the spinner is not already on it.
                        if (newOtientation < 6) {
                            //we select orientation based on new selection
                            xOrientationSpinner.setSelection(newOtientation - 1);
                        }else {
                            //delay is required
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(xOrientationSpinner.getSelectedItemPosition() != newOtientation - 1){
                                        xOrientationSpinner.setSelection(newOtientation - 1);
                                    }
                                }
                            }, 20);
                        }
                    }

                    /*
                     * construct orientation spinner -x
                     */

                    xOrientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

                            // Selections that arrive before is52Visible is set, such as those made
                            // during setup, neither write settings nor reset the other axes.
                            if (myActivity.is52Visible) {
                                // Orientation ids are the spinner position plus one: position 0 is
                                // id 1 and position 5 is id 6. When the chosen value is already
                                // used by another axis, that axis is reset to the hint. For
                                // example, picking position 2 for x while y is on 2 puts y back on
                                // the hint, and next is refused until y is chosen again.
                                if (position < 5) {
                                    // orientation ids start from 1
                                    openSpace.orientationTransformationOfXId = position + 1;

                                    // update settings
                                    settings.setOpenSpace(openSpace);
                                } else if (position == 5) {
                                    // make default button enabled
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);
                                    openSpace.orientationTransformationOfXId = position + 1;

                                    // update settings
                                    settings.setOpenSpace(openSpace);
                                }

                                //check for errors
                                if (yOrientationSpinner.getSelectedItemPosition() == position) {
                                    //the case both x and y have same orientation
                                    yOrientationSpinner.setSelection(dataAdapter.getCount());
                                }

                                //check for errors
                                if (zOrientationSpinner.getSelectedItemPosition() == position) {
                                    //the case z and x have same orientation
                                    zOrientationSpinner.setSelection(dataAdapter.getCount());
                                }

                                //If orientations are default disable the reset default button
                                //else enable it
                                if (areOrientationsDefault(sensorType,
                                        xOrientationSpinner.getSelectedItemPosition(),
                                        yOrientationSpinner.getSelectedItemPosition(),
                                        zOrientationSpinner.getSelectedItemPosition()
                                )) {
                                    default1.setEnabled(false);
                                    default1.setAlpha(.5f);
                                } else {
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);
                                }

                                if (stepNumber == 5200) {
                                    if (haveInstallationDetailsChanged(settings)) {
                                        send.setEnabled(true);
                                        send.setAlpha(1.0f);
                                    } else {
                                        send.setEnabled(false);
                                        send.setAlpha(.5f);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    /*
                     * construct orientation spinner -y
                     */

                    yOrientationSpinner.setAdapter(dataAdapter);

                    final int oldOrientationY = dbHelper.getSensorOrientationTransformationOfY(deviceName);
                    final int newOrientationY = openSpace.orientationTransformationOfYId;


                    if (newOrientationY == 0) {
                        if (oldOrientationY == 0) {
                            // no stored orientation: select the default for the sensor type
                            if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                yOrientationSpinner.setSelection(2);
                            }else{
                                yOrientationSpinner.setSelection(0);
                            }
                        } else {
                            //we select orientation based on old detection rules
                            yOrientationSpinner.setSelection(oldOrientationY - 1);
                        }
                    }else{
                        if (newOrientationY < 6) {
                            //we select orientation based on new selection
                            yOrientationSpinner.setSelection(newOrientationY - 1);
                        }else {
                            //delay is required
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(yOrientationSpinner.getSelectedItemPosition() != newOrientationY - 1){
                                        yOrientationSpinner.setSelection(newOrientationY - 1);
                                    }
                                }
                            }, 30);
                        }
                    }


                    yOrientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                            if (myActivity.is52Visible) {
                                if (position < 5) {
                                    openSpace.orientationTransformationOfYId = position + 1;
                                    // update settings
                                    settings.setOpenSpace(openSpace);
                                } else if (position == 5) {
                                    // make default button enabled
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);

                                    openSpace.orientationTransformationOfYId = position + 1;
                                    // update settings
                                    settings.setOpenSpace(openSpace);
                                }

                                //check for errors
                                if (xOrientationSpinner.getSelectedItemPosition() == position) {
                                    //the case both x and y have same orientation
                                    xOrientationSpinner.setSelection(dataAdapter.getCount());
                                }
                                //check for errors
                                if (zOrientationSpinner.getSelectedItemPosition() == position) {
                                    //the case z and y have same orientation
                                    zOrientationSpinner.setSelection(dataAdapter.getCount());
                                }

                                //If orientations are default disable the reset default button
                                //else enable it
                                if (areOrientationsDefault(sensorType,
                                        xOrientationSpinner.getSelectedItemPosition(),
                                        yOrientationSpinner.getSelectedItemPosition(),
                                        zOrientationSpinner.getSelectedItemPosition()
                                )) {
                                    default1.setEnabled(false);
                                    default1.setAlpha(.5f);
                                } else {
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);
                                }

                                if (stepNumber == 5200) {
                                    if (haveInstallationDetailsChanged(settings)) {
                                        send.setEnabled(true);
                                        send.setAlpha(1.0f);
                                    } else {
                                        send.setEnabled(false);
                                        send.setAlpha(.5f);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    /*
                     * construct orientation spinner -z
                     */
                    zOrientationSpinner.setAdapter(dataAdapter);

                    final int oldOrientationZ = dbHelper.getSensorOrientationTransformationOfZ(deviceName);
                    final int newOrientationZ = openSpace.orientationTransformationOfZId;

                    if (newOrientationZ == 0) {
                        if (oldOrientationZ == 0) {
                            // no stored orientation: select the default for the sensor type
                            if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                zOrientationSpinner.setSelection(1);
                            }else{
                                zOrientationSpinner.setSelection(2);
                            }
                        } else {
                            //we select orientation based on old detection rules
                            zOrientationSpinner.setSelection(oldOrientationZ - 1);
                        }
                    } else {
                        if (newOrientationZ < 6) {
                            //we select orientation based on new selection
                            zOrientationSpinner.setSelection(newOrientationZ - 1);

                        }else {
                            //delay is required
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(zOrientationSpinner.getSelectedItemPosition() != newOrientationZ - 1){
                                        zOrientationSpinner.setSelection(newOrientationZ - 1);
                                    }
                                }
                            }, 40);
                        }
                    }


                    zOrientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

                            if (myActivity.is52Visible) {
                                if (position < 5) {
                                    openSpace.orientationTransformationOfZId = position + 1;

                                    // update settings
                                    settings.setOpenSpace(openSpace);
                                }else if (position == 5) {
                                    // make default button enabled
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);

                                    openSpace.orientationTransformationOfZId = position + 1;

                                    // update settings
                                    settings.setOpenSpace(openSpace);
                                }

                                //check that spinners have different values
                                if (xOrientationSpinner.getSelectedItemPosition() == position) {
                                    //the case both x and z have same orientation
                                    xOrientationSpinner.setSelection(dataAdapter.getCount());
                                }

                                //check for errors
                                if (yOrientationSpinner.getSelectedItemPosition() == position) {
                                    //the case both y and z have same orientation
                                    yOrientationSpinner.setSelection(dataAdapter.getCount());
                                }

                                //If orientations are default disable the reset default button
                                //else enable it
                                if (areOrientationsDefault(sensorType,
                                        xOrientationSpinner.getSelectedItemPosition(),
                                        yOrientationSpinner.getSelectedItemPosition(),
                                        zOrientationSpinner.getSelectedItemPosition()
                                )) {
                                    default1.setEnabled(false);
                                    default1.setAlpha(.5f);
                                } else {
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);
                                }

                                if (stepNumber == 5200) {
                                    if (haveInstallationDetailsChanged(settings)) {
                                        send.setEnabled(true);
                                        send.setAlpha(1.0f);
                                    } else {
                                        send.setEnabled(false);
                                        send.setAlpha(.5f);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    next = view.findViewById(R.id.next_button_screen52);
                    send = view.findViewById(R.id.send_button_screen52);

                    // The registration flow moves on with next; send is used only in 5200.
                    if (stepNumber == 52) {
                        send.setVisibility(View.GONE);

                        next.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                int xOrientationPosition = xOrientationSpinner.getSelectedItemPosition();
                                int yOrientationPosition = yOrientationSpinner.getSelectedItemPosition();
                                int zOrientationPosition = zOrientationSpinner.getSelectedItemPosition();

                                // The hint index is passed so that an axis left on the hint, or
                                // reset to it after a clash, can be detected.
                                if (areOrientationsValid(
                                        xOrientationPosition,
                                        yOrientationPosition,
                                        zOrientationPosition,
                                        dataAdapter.getCount())) {
                                    // Valid orientations move the registration flow on to the
                                    // alarms mode.
                                    myActivity.removeFromLists(52, 109);
                                    mListener.onFragmentInteraction(109);
                                } else {
                                    // display toast that orientations must be different
                                    Toast.makeText(getActivity(),
                                            R.string.orientations_validation, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    default1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            // A disabled default button ignores taps. The selections below fire
                            // the listeners, which then store the ids.
                            if (default1.isEnabled()) {
                                // set the default orientations for the sensor type
                                if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                                    xOrientationSpinner.setSelection(0);
                                    yOrientationSpinner.setSelection(2);
                                    zOrientationSpinner.setSelection(1);
                                }else{
                                    xOrientationSpinner.setSelection(3);
                                    yOrientationSpinner.setSelection(0);
                                    zOrientationSpinner.setSelection(2);
                                }

                            }
                        }
                    });


                    // change buttons
                    if (stepNumber == 5200) {
                        next.setVisibility(View.GONE);
                        send.setVisibility(View.VISIBLE);

                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                // validate orientations
                                int xOrientationPosition = xOrientationSpinner.getSelectedItemPosition();
                                int yOrientationPosition = yOrientationSpinner.getSelectedItemPosition();
                                int zOrientationPosition = zOrientationSpinner.getSelectedItemPosition();

                                if (areOrientationsValid(
                                        xOrientationPosition,
                                        yOrientationPosition,
                                        zOrientationPosition,
                                        dataAdapter.getCount())) {
                                    // The edit flow sends the installation details (11100).
                                    myActivity.removeFromLists(5200, 11100);
                                    mListener.onFragmentInteraction(11100);
                                } else {
                                    // display toast that orientations must be different
                                    Toast.makeText(getActivity(),
                                            R.string.orientations_validation, Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                        // add button to asset settings so you have the ability to change it
                        AssetSettings.getInstance().setSendButton(send);

                        // send is enabled only when the installation details changed
                        if (haveInstallationDetailsChanged(settings)) {
                            send.setEnabled(true);
                            send.setAlpha(1.0f);
                        } else {
                            send.setEnabled(false);
                            send.setAlpha(.5f);
                        }
                    }

                    // Before the screen is marked visible, the listeners above ignore selections,
                    // so the default button state is worked out here. The 100 ms delay is longer
                    // than the 20 to 40 ms used for the delayed orientation selections, so it
                    // reads the settled positions.
                    if (!myActivity.is52Visible) {
                        //delay is required
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //If orientations are default disable the reset default button
                                //else enable it
                                if (areOrientationsDefault(sensorType,
                                        xOrientationSpinner.getSelectedItemPosition(),
                                        yOrientationSpinner.getSelectedItemPosition(),
                                        zOrientationSpinner.getSelectedItemPosition()
                                )) {
                                    default1.setEnabled(false);
                                    default1.setAlpha(.5f);
                                } else {
                                    default1.setEnabled(true);
                                    default1.setAlpha(1.0f);
                                }
                            }
                        }, 100);
                    }

                }

                break;

            // Steps on the fourth layout: 109 alarms mode, 110 thresholds, 111 sending, 112 done,
            // 113 failed. The longer numbers are the same screens for the edit flows.
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 1090:
            case 1100:
            case 1110:
            case 1120:
            case 1130:
            case 11100:
            case 11200:
            case 11300:
            case 111000:
            case 112000:
            case 113000:
            case 1110000:
            case 1120000:
            case 1130000:
                view = inflater.inflate(R.layout.fragment_sensor_registration_step4, container, false);

                // screen0 - alarms mode
                screen0 = view.findViewById(R.id.register_step4_screen109);

                // screen1 - thresholds
                screen1 = view.findViewById(R.id.register_step4_screen110);

                // screen2 - sending settings to the sensor
                screen2 = view.findViewById(R.id.register_step4_screen111);

                screen3 = view.findViewById(R.id.register_step4_screen112);

                screen4 = view.findViewById(R.id.register_step4_screen113);

                if (stepNumber == 109 || stepNumber == 1090) {

                    screen0.setVisibility(View.VISIBLE);

                    if (stepNumber == 1090) {
                        setHasOptionsMenu(true);
                        ((FrameLayout) view.findViewById(R.id.register_step4_image_container_screen109)).setVisibility(View.GONE);
                        myActivity.configureActionBar(stepNumber, getResources().getString(R.string.alarms_header));
                    }

                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    alarmsModeSpinner = view.findViewById(R.id.spinner_below_step4_message_screen109);

                    // The option indexes depend on the sensor type and the step. For iAlert2,
                    // iAlert3 and iAlert3OHS at 109 they are 0 manual, 1 from baseline, 2 use
                    // existing. For a pressure sensor at 109 they are 0 manual, 1 use existing.
                    // Step 1090 drops "use existing". The handler below must follow this order.
                    List<String> alarmModes = new ArrayList<>();
                    alarmModes.add(getString(R.string.manualy_set_alarms));
                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                            sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                            sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        alarmModes.add(getString(R.string.set_from_baseline));
                    }
                    // "Use existing" is offered only during registration.
                    if (stepNumber == 109) {
                        alarmModes.add(getString(R.string.use_existing));
                    }
                    // hidden last item
                    alarmModes.add("");

                    ArrayAdapter<String> alarmModesAdapter = new ArrayAdapter<String>(myActivity,
                            android.R.layout.simple_spinner_item, alarmModes) {
                        @Override
                        public int getCount() {
                            return super.getCount() - 1;
                        }
                    };
                    alarmModesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    alarmsModeSpinner.setAdapter(alarmModesAdapter);
                    // Manual is preselected; the empty hidden item is never shown.
                    alarmsModeSpinner.setSelection(0);
                    alarmsModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    next = view.findViewById(R.id.next_button_screen109);
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            int selectedItemPosition = alarmsModeSpinner.getSelectedItemPosition();

                            // For types other than iAlert2, iAlert3 and iAlert3OHS, only a
                            // pressure sensor is handled.
                            if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert2.ordinal() &&
                                    sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal() &&
                                    sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                                    if (selectedItemPosition == 0) {
                                        if (mListener != null) {
                                            if (stepNumber == 109) {
                                                myActivity.removeFromLists(109, 110);
                                                mListener.onFragmentInteraction(110);
                                            }

                                            if (stepNumber == 1090) {
                                                myActivity.removeFromLists(1090, 1100);
                                                mListener.onFragmentInteraction(1100);
                                            }
                                        }
                                    } else if (selectedItemPosition == 1 && mListener != null && stepNumber == 109) {
                                        // "Use existing" skips the thresholds screen and sends
                                        // straight away.
                                        myActivity.commands.getSettings().setUseExisting(true);
                                        myActivity.removeFromLists(109, 111);
                                        mListener.onFragmentInteraction(111);
                                    }
                                }
                            } else if (selectedItemPosition == 0) {
                                if (mListener != null) {
                                    if (stepNumber == 109) {
                                        myActivity.removeFromLists(109, 110);
                                        mListener.onFragmentInteraction(110);
                                    }

                                    if (stepNumber == 1090) {
                                        myActivity.removeFromLists(1090, 1100);
                                        mListener.onFragmentInteraction(1100);
                                    }
                                }
                            } else if (selectedItemPosition == 1) {
                                if (mListener != null) {
                                    if (stepNumber == 109) {
                                        // "From baseline" also skips the thresholds screen.
                                        myActivity.commands.getSettings().setSetFromBaseline(true);
                                        myActivity.removeFromLists(109, 111);
                                        mListener.onFragmentInteraction(111);
                                    }

                                    if (stepNumber == 1090) {
                                        myActivity.commands.getSettings().setSetFromBaseline(true);
                                        myActivity.removeFromLists(1090, 1110);
                                        mListener.onFragmentInteraction(1110);
                                    }
                                }
                            } else if (selectedItemPosition == 2 && mListener != null && stepNumber == 109) {
                                myActivity.commands.getSettings().setUseExisting(true);
                                myActivity.removeFromLists(109, 111);
                                mListener.onFragmentInteraction(111);
                            }
                        }
                    });
                }

                if (stepNumber == 110 || stepNumber == 1100) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.VISIBLE);

                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    if (stepNumber == 1100) {
                        ((FrameLayout) view.findViewById(R.id.register_step4_image_container_screen110)).setVisibility(View.GONE);

                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
                                sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            // The 1100 edit reloads the stored open space for the iAlert types
                            // before the thresholds are shown.
                            settings.setOpenSpace(dbHelper.getOpenSpace(deviceName));
                        }
                    }

                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    ListView thresholdList = view.findViewById(R.id.threshold_listview_below_step4_message_screen110);

                    // Keeps the screen on while thresholds are being edited.
                    myActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    sensorNameLabel = view.findViewById(R.id.text_below_step4_image_message_screen110);

                    String newTag = settings.getNewTag();
                    if (newTag != null) {
                        sensorNameLabel.setText(newTag.trim());
                    }

                    if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                        ThresholdHighRecord recordHigh;
                        // Records are read from the database only on the first visit; afterwards
                        // the copies in settings, with any edits, are reused.
                        if (settings.getmRecordHigh() != null) {
                            recordHigh = settings.getmRecordHigh();
                        } else {
                            recordHigh = dbHelper.getThresolHigh(deviceName, packet);
                            settings.setmRecordHigh(recordHigh);
                        }

                        ThresholdLowRecord recordLow;
                        if (settings.getmRecordLow() != null) {
                            recordLow = settings.getmRecordLow();
                        } else {
                            recordLow = dbHelper.getThresoldLow(deviceName, packet);
                            settings.setmRecordLow(recordLow);
                        }

                        ThresholdHighRecord[] records = {recordHigh, recordLow};
                        ThresholdAdapter thresholdAdapter = new ThresholdAdapter(myActivity,
                                R.layout.threshold_row_registration, records, deviceName,
                                settings.getOpenSpace(), packet);
                        thresholdList.setAdapter(thresholdAdapter);
                        thresholdAdapter.notifyDataSetChanged();

                        // Only the edit flow reports a missing record here.
                        if (stepNumber == 1100 && !recordHigh.isValid()) {
                            showNoDataErrorDialog(R.string.no_data_dialog_message);
                        }
                    } else if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal() &&
                            sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                            PressureSensorThresholds thresholds;
                            // Pressure thresholds are cached in settings in the same way.
                            if (settings.getThresholds() != null) {
                                thresholds = settings.getThresholds();
                            } else {
                                thresholds = dbHelper.getPressureSensorThresholds(deviceName);
                                settings.setThresholds(thresholds);
                            }

                            if (thresholds != null) {
                                PressureSensorThresholds[] thresholdsArray = {thresholds};
                                PressureThresholdAdapter thresholdAdapter = new PressureThresholdAdapter(myActivity,
                                        R.layout.pressure_threshold_row_registration, thresholdsArray,
                                        deviceName);
                                thresholdList.setAdapter(thresholdAdapter);
                                thresholdAdapter.notifyDataSetChanged();
                            } else if (stepNumber == 1100) {
                                showNoDataErrorDialog(R.string.no_data_dialog_message);
                            }
                        }
                    } else {
                        iAlert3ThresholdRecord recordHigh;
                        iAlert3ThresholdRecord recordLow;
                        // Both iAlert3 records must be cached to be reused; otherwise they come
                        // from the stored system structure. With no structure both are null and an
                        // error dialog is shown.
                        if (settings.getiAlert3ThresholdHighRecord() != null &&
                                settings.getiAlert3ThresholdLowRecord() != null) {
                            recordHigh = settings.getiAlert3ThresholdHighRecord();
                            recordLow = settings.getiAlert3ThresholdLowRecord();
                        } else {
                            iAlert3SystemStructure structure = ObjectBox.getiAlert3SystemStructure(deviceName);
                            if (structure != null) {
                                iAlert3ThresholdRecord thresholdHighRecord = structure.getThresholdHighRecord();
                                iAlert3ThresholdRecord thresholdLowRecord = structure.getThresholdLowRecord();
                                settings.setiAlert3ThresholdHighRecord(thresholdHighRecord);
                                settings.setiAlert3ThresholdLowRecord(thresholdLowRecord);
                                recordLow = thresholdLowRecord;
                                recordHigh = thresholdHighRecord;
                            } else {
                                recordHigh = null;
                                recordLow = null;
                            }
                        }

                        if (recordHigh != null && recordLow != null) {
                            iAlert3ThresholdRecord[] records = {recordHigh, recordLow};

                            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                                iAlert3ThresholdAdapter thresholdAdapter = new iAlert3ThresholdAdapter(myActivity,
                                        R.layout.threshold_row_registration, records, deviceName,
                                        settings.getOpenSpace(), packet);
                                thresholdList.setAdapter(thresholdAdapter);
                                thresholdAdapter.notifyDataSetChanged();
                            } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                iAlert3OHSThresholdRecord alarmHigh;
                                iAlert3OHSThresholdRecord warningHigh;
                                iAlert3OHSThresholdRecord warningLow;
                                iAlert3OHSThresholdRecord alarmLow;
                                // iAlert3OHS also needs all four of its records, cached or from
                                // its own stored structure.
                                if (settings.getiAlert3OHSAlarmHighThresholdRecord() != null &&
                                        settings.getiAlert3OHSWarningHighThresholdRecord() != null &&
                                        settings.getiAlert3OHSWarningLowThresholdRecord() != null &&
                                        settings.getiAlert3OHSAlarmLowThresholdRecord() != null) {
                                    alarmHigh = settings.getiAlert3OHSAlarmHighThresholdRecord();
                                    warningHigh = settings.getiAlert3OHSWarningHighThresholdRecord();
                                    warningLow = settings.getiAlert3OHSWarningLowThresholdRecord();
                                    alarmLow = settings.getiAlert3OHSAlarmLowThresholdRecord();
                                } else {
                                    iAlert3OHSSystemStructure structure = ObjectBox.getiAlert3OHSSystemStructure(deviceName);
                                    if (structure != null) {
                                        iAlert3OHSThresholdRecord alarmHighThresholdRecord = structure.getAlarmHighThresholdRecord();
                                        iAlert3OHSThresholdRecord warningHighThresholdRecord = structure.getWarningHighThresholdRecord();
                                        iAlert3OHSThresholdRecord warningLowThresholdRecord = structure.getWarningLowThresholdRecord();
                                        iAlert3OHSThresholdRecord alarmLowThresholdRecord = structure.getAlarmLowThresholdRecord();
                                        settings.setiAlert3OHSAlarmHighThresholdRecord(alarmHighThresholdRecord);
                                        settings.setiAlert3OHSWarningHighThresholdRecord(warningHighThresholdRecord);
                                        settings.setiAlert3OHSWarningLowThresholdRecord(warningLowThresholdRecord);
                                        settings.setiAlert3OHSAlarmLowThresholdRecord(alarmLowThresholdRecord);
                                        alarmLow = alarmLowThresholdRecord;
                                        alarmHigh = alarmHighThresholdRecord;
                                        warningHigh = warningHighThresholdRecord;
                                        warningLow = warningLowThresholdRecord;
                                    } else {
                                        alarmHigh = null;
                                        warningHigh = null;
                                        warningLow = null;
                                        alarmLow = null;
                                    }
                                }

                                if (alarmHigh != null && warningHigh != null && warningLow != null && alarmLow != null) {
                                    // The OHS adapter receives both the two iAlert3 records and
                                    // the four OHS records.
                                    iAlert3OHSThresholdRecord[] ohsRecords = {alarmHigh, warningHigh, warningLow, alarmLow};
                                    iAlert3OHSThresholdAdapter thresholdAdapter = new iAlert3OHSThresholdAdapter(myActivity,
                                            R.layout.threshold_row_registration, records, deviceName,
                                            settings.getOpenSpace(), packet, ohsRecords);
                                    thresholdList.setAdapter(thresholdAdapter);
                                    thresholdAdapter.notifyDataSetChanged();
                                } else if (stepNumber == 1100) {
                                    showNoDataErrorDialog(R.string.no_data_dialog_message);
                                } else {
                                    showNoDataErrorDialog(R.string.no_data_dialog_message);
                                }
                            }
                        } else if (stepNumber == 1100) {
                            showNoDataErrorDialog(R.string.no_data_dialog_message);
                        } else {
                            showNoDataErrorDialog(R.string.no_data_dialog_message);
                        }
                    }

                    next = view.findViewById(R.id.next_button_screen110);
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                if (isiAlert2FormValid(settings)) {
                                    // Clearing both flags makes the next send use the values from
                                    // this screen.
                                    settings.setSetFromBaseline(false);
                                    settings.setUseExisting(false);

                                    if (stepNumber == 110) {
                                        myActivity.removeFromLists(110, 111);
                                        mListener.onFragmentInteraction(111);
                                    }
                                } else {
                                    showValidationErrorDialog(R.string.thresholds_validation_warnings_below_alarms);
                                }
                            } else if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal() &&
                                    sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                                    if (settings.getThresholds() != null && settings.getThresholds().areValid()) {
                                        settings.setSetFromBaseline(false);
                                        settings.setUseExisting(false);

                                        if (stepNumber == 110) {
                                            myActivity.removeFromLists(110, 111);
                                            mListener.onFragmentInteraction(111);
                                        }
                                    } else {
                                        showValidationErrorDialog(R.string.pressure_thresholds_validation_warnings_below_alarms);
                                    }
                                }
                            } else {
                                // A null result means the form is valid; otherwise it is the
                                // message to show.
                                String validationError = isiAlert3FormValid(settings);
                                if (validationError == null) {
                                    settings.setSetFromBaseline(false);
                                    settings.setUseExisting(false);

                                    if (stepNumber == 110) {
                                        myActivity.removeFromLists(110, 111);
                                        mListener.onFragmentInteraction(111);
                                    }
                                } else {
                                    showValidationErrorDialog(validationError);
                                }
                            }
                        }
                    });

                    LinearLayout buttonContainer = view.findViewById(R.id.register_step4_image_buttoncontainer_screen110);

                    // The 1100 edit shows the current tag and replaces next with back and send.
                    if (stepNumber == 1100) {
                        String tag = peripheral.getTag();
                        if (tag != null) {
                            sensorNameLabel.setText(tag.trim());
                        }

                        next.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.VISIBLE);

                        back = view.findViewById(R.id.back_button_screen110);
                        back.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener != null && stepNumber == 1100) {
                                    // Back returns to the alarms mode of the edit flow.
                                    myActivity.removeFromLists(1090, 1090);
                                    mListener.onFragmentInteraction(1090);
                                }
                            }
                        });

                        send = view.findViewById(R.id.send_button_screen110);
                        send.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                    if (isiAlert2FormValid(settings)) {
                                        settings.setSetFromBaseline(false);
                                        settings.setUseExisting(false);

                                        if (stepNumber == 1100) {
                                            myActivity.removeFromLists(1100, 1110);
                                            mListener.onFragmentInteraction(1110);
                                        }
                                    } else {
                                        showValidationErrorDialog(R.string.thresholds_validation_warnings_below_alarms);
                                    }
                                } else if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal() &&
                                        sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                                        if (settings.getThresholds() != null && settings.getThresholds().areValid()) {
                                            settings.setSetFromBaseline(false);
                                            settings.setUseExisting(false);

                                            if (stepNumber == 1100) {
                                                myActivity.removeFromLists(1100, 1110);
                                                mListener.onFragmentInteraction(1110);
                                            }
                                        } else {
                                            showValidationErrorDialog(R.string.pressure_thresholds_validation_warnings_below_alarms);
                                        }
                                    }
                                } else {
                                    String validationError = isiAlert3FormValid(settings);
                                    if (validationError == null) {
                                        settings.setSetFromBaseline(false);
                                        settings.setUseExisting(false);

                                        if (stepNumber == 1100) {
                                            myActivity.removeFromLists(1100, 1110);
                                            mListener.onFragmentInteraction(1110);
                                        }
                                    } else {
                                        showValidationErrorDialog(validationError);
                                    }
                                }
                            }
                        });
                    }
                }

                // Sending steps; the command is started as soon as the view is created.
                if (stepNumber == 111 || stepNumber == 1110 || stepNumber == 11100 ||
                        stepNumber == 111000 || stepNumber == 1110000) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.VISIBLE);

                    if (stepNumber == 1110 || stepNumber == 11100 || stepNumber == 111000 ||
                            stepNumber == 1110000) {
                        ((FrameLayout) view.findViewById(R.id.register_step4_image_container_screen111)).setVisibility(View.INVISIBLE);
                        // The edit flows show the sending screen with an empty title.
                        myActivity.configureActionBar(stepNumber, "");
                    }

                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    connectProgress = view.findViewById(R.id.connectprogressBar4);
                    messageProgress = view.findViewById(R.id.text_below_step4_image_progress_message_screen111);
                    // The progress bar is set up before the command starts.
                    createProgressBar();

                    SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    // A replacement always uses the replace command, whatever the type.
                    if (!settings.isReplacingOldSensor()) {
                        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                            sendSetiAlert2SensorSettingsCommand(settings);
                        } else if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3.ordinal() &&
                                sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                                sendSetPressureSensorSettingsCommand(settings);
                            }
                        } else {
                            try {
                                sendSetiAlert3SensorSettingsCommand(settings);
                            } catch (final Exception e) {
                                // When the iAlert3 command fails, scanning is restarted and, on
                                // mHandler, the user is sent back to the thresholds screen with
                                // the exception message. Only steps 111 and 1110 navigate; the
                                // other sending steps just show the message.
                                e.printStackTrace();

                                if (applicationHelper != null) {
                                    applicationHelper.startScan();
                                }

                                // go back to the thresholds screen and show the error
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            if (stepNumber == 111) {
                                                myActivity.removeFromListsAndGoBack(109, 110);
                                                mListener.onFragmentInteraction(110);
                                            }

                                            if (stepNumber == 1110) {
                                                myActivity.removeFromListsAndGoBack(1090, 1100);
                                                mListener.onFragmentInteraction(1100);
                                            }
                                        }

                                        showValidationErrorDialog(e.getMessage());
                                    }
                                });
                            }
                        }
                    } else {
                        sendSetSensorSettingsReplaceCommand(settings);
                    }
                }

                // Success screens.
                if (stepNumber == 112 || stepNumber == 1120 || stepNumber == 11200 ||
                        stepNumber == 112000) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.VISIBLE);

                    // In the edit flows, a single OK button closes the activity.
                    if (stepNumber == 1120 || stepNumber == 11200 || stepNumber == 112000) {
                        ((FrameLayout) view.findViewById(R.id.register_step4_image_container_screen112)).setVisibility(View.INVISIBLE);
                        ((TextView) view.findViewById(R.id.text_below_step4_image_message_screen112))
                                .setText(getResources().getString(R.string.register_below_step4_image_message_screen1120));
                        ((LinearLayout) view.findViewById(R.id.register_step4_buttoncontainer_screen112)).setVisibility(View.GONE);
                        ((FrameLayout) view.findViewById(R.id.register_step4_ok_buttoncontainer_screen112)).setVisibility(View.VISIBLE);

                        ((Button) view.findViewById(R.id.ok_button_screen112)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                myActivity.finish();
                            }
                        });

                        myActivity.configureActionBar(stepNumber, "");
                    }

                    screen4.setVisibility(View.GONE);

                    if (stepNumber == 112) {
                        ((Button) view.findViewById(R.id.skip_button_screen112)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                myActivity.finish();
                            }
                        });

                        ((Button) view.findViewById(R.id.assign_button_screen112)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                // After success, a claimed sensor goes on to asset assignment
                                // (510), an unclaimed one to the not-claimed completion screen
                                // (6300).
                                if (myActivity.commands.getSettings().isClaimed()) {
                                    myActivity.removeFromLists(112, 510);
                                    mListener.onFragmentInteraction(510);
                                } else {
                                    myActivity.removeFromLists(112, 6300);
                                    mListener.onFragmentInteraction(6300);
                                }
                            }
                        });
                    }
                }

                // Failure screens.
                if (stepNumber == 113 || stepNumber == 1130 || stepNumber == 11300 ||
                        stepNumber == 113000 || stepNumber == 1130000) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.VISIBLE);

                    if (stepNumber == 1130 || stepNumber == 11300 || stepNumber == 113000 ||
                            stepNumber == 1130000) {
                        ((FrameLayout) view.findViewById(R.id.register_step4_image_container_screen113)).setVisibility(View.INVISIBLE);
                        myActivity.configureActionBar(stepNumber, "");
                    }

                    final SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    skip = view.findViewById(R.id.skip_button_screen113);

                    if (stepNumber != 113) {
                        skip.setText(getResources().getString(R.string.register_cloud_back));
                    }

                    // Set after the "back" label, so a replacement always shows "finish".
                    if (settings.isReplacingOldSensor()) {
                        skip.setText(getResources().getString(R.string.register_cloud_finish));
                    }

                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // During a replacement, skip ends the activity.
                            if (settings.isReplacingOldSensor()) {
                                getActivity().finish();
                                return;
                            }

                            if (stepNumber == 113) {
                                if (myActivity.commands.getSettings().isClaimed()) {
                                    myActivity.removeFromLists(113, 510);
                                    mListener.onFragmentInteraction(510);
                                } else {
                                    myActivity.removeFromLists(113, 6300);
                                    mListener.onFragmentInteraction(6300);
                                }
                            }

                            // The steps list is rebuilt by hand so that back navigation only
                            // covers the edit screens. After a baseline attempt it is [1090] and
                            // 1090 is shown; otherwise it is [1090, 1100] and 1100 is shown.
                            if (stepNumber == 1130) {
                                if (myActivity.commands.getSettings().isSetFromBaseline()) {
                                    myActivity.registrationSteps.clear();
                                    myActivity.registrationSteps.add(1090);
                                    mListener.onFragmentInteraction(1090);
                                } else {
                                    myActivity.registrationSteps.clear();
                                    myActivity.registrationSteps.add(1090);
                                    myActivity.registrationSteps.add(1100);
                                    mListener.onFragmentInteraction(1100);
                                }
                            }

                            if (stepNumber == 11300) {
                                myActivity.registrationSteps.clear();
                                myActivity.registrationSteps.add(5100);
                                myActivity.registrationSteps.add(5200);
                                mListener.onFragmentInteraction(5200);
                            }

                            if (stepNumber == 113000) {
                                myActivity.registrationSteps.clear();
                                myActivity.registrationSteps.add(4000);
                                mListener.onFragmentInteraction(4000);
                            }
                        }
                    });

                    retry = view.findViewById(R.id.retry_button_screen113);
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // Retry clears registrationSteps and returns to the send step that
                            // matches this failure screen: 113 to 111, 1130 to 1110, 11300 to
                            // 11100, 113000 to 111000, and 1130000 to 1110000.
                            if (stepNumber == 113) {
                                SensorRegistrationCommands.SensorSettings currentSettings = myActivity.commands.getSettings();
                                if (currentSettings.isSetFromBaseline()) {
                                    myActivity.registrationSteps.clear();
                                    mListener.onFragmentInteraction(111);
                                } else if (currentSettings.isUseExisting()) {
                                    myActivity.registrationSteps.clear();
                                    mListener.onFragmentInteraction(111);
                                } else {
                                    myActivity.registrationSteps.clear();
                                    mListener.onFragmentInteraction(111);
                                }
                            }

                            if (stepNumber == 1130) {
                                if (myActivity.commands.getSettings().isSetFromBaseline()) {
                                    myActivity.registrationSteps.clear();
                                    mListener.onFragmentInteraction(1110);
                                } else {
                                    myActivity.registrationSteps.clear();
                                    mListener.onFragmentInteraction(1110);
                                }
                            }

                            if (stepNumber == 11300) {
                                myActivity.registrationSteps.clear();
                                mListener.onFragmentInteraction(11100);
                            }

                            if (stepNumber == 113000) {
                                myActivity.registrationSteps.clear();
                                mListener.onFragmentInteraction(111000);
                            }

                            if (stepNumber == 1130000) {
                                myActivity.registrationSteps.clear();
                                mListener.onFragmentInteraction(1110000);
                            }
                        }
                    });
                }
                break;

            // Steps on the fifth layout: 510 and 51000 select the asset, 512 and 51200 verify the
            // equipment, 513 variants take a photo, 514, 515 and 516 show their screens.
            case 510:
            case 511:
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 51000:
            case 51100:
            case 51200:
            case 51300:
            case 51400:
            case 51500:
            case 51600:
            case 513000:
                view = inflater.inflate(R.layout.fragment_sensor_registration_step5, container, false);

                screen0 = (RelativeLayout) view.findViewById(R.id.register_step5_screen510);

                // screen for verification of equipment
                screen2 = (RelativeLayout) view.findViewById(R.id.register_step5_screen512);

                // screen for adding photo
                screen3 = (RelativeLayout) view.findViewById(R.id.register_step5_screen513);

                screen4 = (RelativeLayout) view.findViewById(R.id.register_step5_screen514);

                screen5 = (RelativeLayout) view.findViewById(R.id.register_step5_screen515);

                // screen for selecting the asset
                screen6 = (RelativeLayout) view.findViewById(R.id.register_step5_screen516);

                if ((stepNumber == 510) || (stepNumber == 51000)) {

                    // show correct screen
                    screen6.setVisibility(View.VISIBLE);

                    if (stepNumber == 51000) {
                        setHasOptionsMenu(true);

                        String titleText;

                        // When the sensor already has an asset, the title offers assigning to
                        // another one.
                        if (peripheralAsset != null) {
                            titleText= getString(R.string.assign_to_another_asset);
                        } else {
                            titleText= getString(R.string.assign_to_asset);
                        }

                        myActivity.configureActionBar(stepNumber, titleText);

                        ((FrameLayout) view.findViewById(R.id.register_step5_image_container_screen516)).setVisibility(View.GONE);
                        TextView titleTextView = (TextView) view.findViewById(R.id.title_below_step5_image_screen516);
                        titleTextView.setVisibility(View.GONE);
                        TextView subTitleTextView = (TextView) view.findViewById(R.id.subtitle_below_step5_image_screen516);

                        // Handed to AssetSettings so that it can be updated later.
                        AssetSettings.getInstance().setTitle510(subTitleTextView);

                        if (peripheralAsset != null) {
                            subTitleTextView.setVisibility(View.VISIBLE);
                            String existingAssetTitleText = subTitleTextView.getText().toString();
                            // The current asset's name is appended, or nothing if it has none.
                            existingAssetTitleText += " " + ((peripheralAsset != null && peripheralAsset.name != null) ? peripheralAsset.name : "");
                            subTitleTextView.setText(existingAssetTitleText);
                        }

                        // The edit flow works on the sensor id of the peripheral.
                        String sensorID = peripheral.getSensorID();
                        AssetSettings.getInstance().setSensorID(sensorID);
                    }

                    // hide the otherScreens
                    screen0.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);
                    screen5.setVisibility(View.GONE);


                    // Ref to the Segmented Group
                    componentTypeContainer = view.findViewById(R.id.component_type_filter_container);
                    // The fragment itself handles the driven, driver and intermediate switch.
                    componentTypeContainer.setOnCheckedChangeListener(this);
                    componentTypeContainer.setTintColor(Color.rgb(141, 157, 178));

                    // Ref to the Driven button
                    drivenButton = view.findViewById(R.id.component_type_driven);

                    // Ref to the Driver button
                    driverButton = view.findViewById(R.id.component_type_driver);

                    // Ref to the Intermediate button
                    intermediateButton = view.findViewById(R.id.component_type_intermediate);

                    int positionId;

                    // Registration uses the position chosen in this flow; the edit flow uses the
                    // stored one.
                    if (stepNumber == 510) {
                        positionId = myActivity.commands.getSettings().getOpenSpace().positionId;
                    } else {
                        positionId = dbHelper.getSensorPosition(deviceName);
                    }

                    SensorOpenSpace.SensorPosition tmpChosenPosition = new SensorOpenSpace.SensorPosition().getPositionWithId(positionId);

                    // Define the Component type based on the sensor position
                    if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                        // For types other than iAlert3OHS, a driven position gives mode 1, a
                        // driver position mode 2, and any other position mode 1. iAlert3OHS
                        // follows the current asset, and without one it is intermediate (3).
                        if (tmpChosenPosition.isPositionForDriven()) {
                            componentTypeMode = 1;
                        } else if (tmpChosenPosition.isPositionForDriver()) {
                            componentTypeMode = 2;
                        } else {
                            componentTypeMode = 1;
                        }
                    }else {
                        if (peripheralAsset != null) {
                            if (peripheralAsset.isDriven()) {
                                componentTypeMode = 1;
                            } else if (peripheralAsset.isDriver()) {
                                componentTypeMode = 2;
                            } else {
                                componentTypeMode = 3;
                            }
                        } else{
                            // no asset yet: intermediate
                            componentTypeMode = 3;
                        }
                    }

                    // First get the hierarchy
                    hierarchy = AssetSettings.getHierarchy();
                    // The hierarchy can still be null here; it is loaded further down on the first
                    // visit.
                    if (hierarchy != null) {
                        visibility = hierarchy.getVisibility();
                    }

                    if (hierarchy != null) {
                        hierarchy.getVisibility();
                    }

                    // Setup the Spinners
                    queryText = "";

                    // queryText must be set before the spinners and the search view are set up.
                    setUpHierarchySpinners();
                    setUpSearchView();

                    // Setup List of assets
                    setUpListOfAssets();

                    // config create new button
                    createNewButton = (Button) view.findViewById(R.id.create_new_button);

                    createNewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (componentTypeMode != 1 && componentTypeMode != 2) {
                                int mode = componentTypeMode;
                            }

                            // Each mode creates a new asset in a new asset train with the matching
                            // option key.
                            if (componentTypeMode == 1) {

                                SelectAssetScreenHelper.getInstance().newAssetInNewAssetTrainSelected("ITT_OPTION_DRIVEN");

                            } else if (componentTypeMode == 2) {

                                SelectAssetScreenHelper.getInstance().newAssetInNewAssetTrainSelected("ITT_OPTION_DRIVER");

                            } else if (componentTypeMode == 3) {

                                SelectAssetScreenHelper.getInstance().newAssetInNewAssetTrainSelected("ITT_OPTION_INTERMEDIATE");

                            }
                        }
                    });

                    // Set the titles for the Create new button
                    createNewDrivenTitle = getString(R.string.select_asset_screen_item_button_driven);
                    createNewDriverTitle = getString(R.string.select_asset_screen_item_button_driver);
                    createNewIntermediateTitle = getString(R.string.select_asset_screen_item_button_intermediate);

                    // Set the title
                    setCreateNewButtonTitle();

                    // Update the selected in segmented button
                    if (componentTypeMode == 1) {
                        drivenButton.setChecked(true);
                    }

                    if (componentTypeMode == 2) {
                        driverButton.setChecked(true);
                    }

                    // Add the Select asset listener
                    SelectAssetScreenHelper.getInstance().setOnSelectAssetInRegistrationListener(new SelectAssetScreenHelper.OnSelectAssetInRegistrationListener() {
                        @Override
                        public void onExistingAssetInExistingAssetTrainSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset, AssetTrain selectedAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset) {
                            if (mListener == null) {
                                return;
                            }

                            AssetSettings.getInstance().setExistingAssetTrainAndNewAsset(selectedAsset, selectedAssetTrain, peripheralAsset);

                            if (stepNumber == 510) {
                                myActivity.removeFromLists(510, 512);
                                mListener.onFragmentInteraction(512);
                            }

                            if (stepNumber == 51000) {
                                myActivity.removeFromLists(51000, 51200);
                                mListener.onFragmentInteraction(51200);
                            }
                        }

                        @Override
                        public void onNewAssetInNewAssetTrainSelected(AssetTrain newTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset) {
                            if (mListener == null) {
                                return;
                            }

                            AssetSettings.getInstance().setNewAssetTrainAndNewAsset(newTrain, peripheralAsset);

                            if (stepNumber == 510) {
                                myActivity.removeFromLists(510, 512);
                                mListener.onFragmentInteraction(512);
                            }

                            if (stepNumber == 51000) {
                                myActivity.removeFromLists(51000, 51200);
                                mListener.onFragmentInteraction(51200);
                            }
                        }
                    });

                    // load the hierarchy the first time the screen is shown
                    int size = myActivity.registrationSteps.size();
                    // The 51000 block below does the same for the edit flow.
                    if (myActivity.registrationSteps.get(size - 1) == 510 &&
                            myActivity.newElement == true &&
                            AssetSettings.getHierarchy() == null) {
                        dialog = new SimpleDialog(getActivity());
                        dialog.show();

                        // save the previous step
                        AssetSettings.getInstance().setPreviousStepNumber(510);

                        AssetSettings.getInstance().setCall(1);

                        dialog.setMessage(getString(R.string.loading_hierarchy));
                        dialog.setTextSize(18);

                        loadAccountHierarchy();
                    }

                    if (myActivity.registrationSteps.get(size - 1) == 51000 &&
                            myActivity.newElement == true &&
                            AssetSettings.getHierarchy() == null) {


                        dialog = new SimpleDialog(getActivity());
                        dialog.show();

                        // save the previous step
                        AssetSettings.getInstance().setPreviousStepNumber(51000);

                        AssetSettings.getInstance().setCall(1);

                        dialog.setMessage(getString(R.string.loading_hierarchy));
                        dialog.setTextSize(18);

                        loadAccountHierarchy();
                    }
                }

                // verify equipment
                if (stepNumber == 512 || stepNumber == 51200) {
                    screen0.setVisibility(View.GONE);

                    // show correct layout
                    screen2.setVisibility(View.VISIBLE);

                    if (stepNumber == 51200) {
                        ((FrameLayout) view.findViewById(R.id.register_step5_image_container_screen512)).setVisibility(View.GONE);
                    }

                    // hide remaining layouts
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);
                    screen5.setVisibility(View.GONE);
                    screen6.setVisibility(View.GONE);

                    // The form is built only while is512Visible is false and an asset train is
                    // set. The field and asset delegates are registered only when the form can be
                    // edited.
                    if ((myActivity.is512Visible == false) &&
                            assetTrain != null) {
                        AssetTrainScreenHelper.getInstance();
                        if (!inReadOnlyMode) {
                            FieldController.setIttFieldSelectedOptionDelegate(this);
                            SelectAssetScreenHelper.getInstance().setOnSelectAssetListener(this);

                        }

                        // Set up screen
                        initializeForm();
                    }

                    // config next button
                    next = view.findViewById(R.id.next_button_screen512);

                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An asset for the sensor must be selected before moving on.
                            if (selectedPeripheralAsset == null) {
                                Toast.makeText(getActivity(),
                                        R.string.new_asset_selected_peripheral_validation, Toast.LENGTH_LONG).show();
                                return;
                            }

                            // an intermediate asset of an OHS sensor must have a gearbox equipment type
                            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && selectedPeripheralAsset.isIntermediate()) {
                                List<ITTField> fields = selectedPeripheralAsset.getSelectedAssetFields();
                                if (fields != null) {
                                    ITTField tField = null;
                                    for (ITTField field : fields) {
                                        if (field.isEquipmentType()) {
                                            tField = field;
                                            break;
                                        }
                                    }

                                    // A missing equipment type field, or one with no selected
                                    // option, does not block moving on.
                                    if (tField != null && tField.getSelectedOption() != null && !tField.getSelectedOption().isGearboxOption()) {

                                        new androidx.appcompat.app.AlertDialog.Builder(myActivity)
                                                .setTitle(getString(R.string.new_asset_selected_peripheral_validation_OHS_title))
                                                .setMessage(getString(R.string.new_asset_selected_peripheral_validation_OHS_message))
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                        return;
                                    }
                                }
                            }

                            if (validateData() == true) {
                                // When checkForSNCall() returns true, the step does not move on
                                // from here.
                                if (checkForSNCall()) {
                                    return;
                                }

                                // The registration data must be set before moving on to the
                                // hierarchy (610 or 61000).
                                setRegistrationData();

                                if (mListener == null) {
                                    return;
                                }

                                if (stepNumber == 512) {
                                    myActivity.removeFromLists(512, 610);
                                    mListener.onFragmentInteraction(610);

                                }

                                if (stepNumber == 51200) {
                                    myActivity.removeFromLists(51200, 61000);
                                    mListener.onFragmentInteraction(61000);
                                }
                            } else {
                                Toast.makeText(getActivity(),
                                        R.string.new_asset_details_validation, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                // photo
                if (stepNumber == 513 || stepNumber == 51300 || stepNumber == 513000) {

                    screen0.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);

                    // show correct layout
                    screen3.setVisibility(View.VISIBLE);

                    // Every photo variant gets the options menu and the equipment details title.
                    setHasOptionsMenu(true);
                    myActivity.configureActionBar(stepNumber, getResources().getString(R.string.eq_details_header));
                    ((FrameLayout) view.findViewById(R.id.register_step5_image_container_screen513)).setVisibility(View.GONE);

                    // hide remaining layouts
                    screen4.setVisibility(View.GONE);
                    screen5.setVisibility(View.GONE);
                    screen6.setVisibility(View.GONE);

                    // get the asset Image
                    assetImage = view.findViewById(R.id.step5_asset_image_screen513);

                    skipButtonContainer = view.findViewById(R.id.register_step5_skipbutton_container_screen513);
                    discardButtonContainer = view.findViewById(R.id.register_step5_discardbutton_container_screen513);

                    //first check instance if there is saved an image
                    AssetSettings instance = AssetSettings.getInstance();

                    // A photo kept from earlier is shown, and skip gives way to discard.
                    if (instance.getAssetImage() != null) {
                        assetImage.setVisibility(View.VISIBLE);
                        assetImage.setImageBitmap(instance.getAssetImage());

                        skipButtonContainer.setVisibility(View.GONE);
                        discardButtonContainer.setVisibility(View.VISIBLE);
                    }

                    // config asset function
                    addPhoto = view.findViewById(R.id.add_photo_button_screen513);
                    addPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // ask the user for the photo source
                            LayoutInflater factory = LayoutInflater.from(getActivity());
                            final View cameradialogview = factory.inflate(R.layout.camera_dialog_title, null);

                            TextView camera_dialog_text = cameradialogview.findViewById(R.id.camera_dialog_text);
                            // change font
                            camera_dialog_text.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf"));
                            camera_dialog_text.setText(R.string.photo_title);

                            TextView camera_dialog_message = cameradialogview.findViewById(R.id.camera_dialog_message);
                            String message = String.format(Locale.getDefault(), "%s", myActivity.getString(R.string.camera_dialog_message, "https://www.product-site.example/"));
                            camera_dialog_message.setText(message);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            final String[] items = {getResources().getString(R.string.camera_title),
                                    getResources().getString(R.string.gallery_title)};

                            // The choice is kept in a field, so the last one is preselected the
                            // next time the dialog opens.
                            builder.setCustomTitle(cameradialogview).

                                    setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            selection = which;
                                        }
                                    });

                            builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    if (selection == 0) {
                                        // launch the camera intent
                                        launchCamera();
                                    } else {
                                        if (selection == 1) {
                                            // launch the gallery intent
                                            doLaunchGallery();
                                        }
                                    }
                                }
                            }).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });

                            AlertDialog photoSourceDialog = builder.create();
                            photoSourceDialog.show();

                            Button buttonPositive = photoSourceDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            LinearLayout.LayoutParams layoutParamsPositive = (LinearLayout.LayoutParams) buttonPositive.getLayoutParams();
                            // The margins are in pixels and shift the two buttons: positive 150
                            // left and 100 right, negative -100 left and 150 right.
                            layoutParamsPositive.setMargins(150, 10, 100, 10);
                            buttonPositive.setLayoutParams(layoutParamsPositive);
                            buttonPositive.requestLayout();

                            Button buttonNegative = photoSourceDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            LinearLayout.LayoutParams layoutParamsNegative = (LinearLayout.LayoutParams) buttonNegative.getLayoutParams();
                            layoutParamsNegative.setMargins(-100, 10, 150, 10);
                            buttonNegative.setLayoutParams(layoutParamsNegative);
                            buttonNegative.requestLayout();
                        }
                    });

                    // config skip button
                    skip = view.findViewById(R.id.skip_button_screen513);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener == null)
                                return;

                            // delete the image
                            AssetSettings instance = AssetSettings.getInstance();
                            // The photo file is deleted only for an asset that is still to be
                            // created. The URI and the bitmap are cleared either way before
                            // leaving the flow.
                            if (instance.getAssetImageUri() != null) {
                                // the photo file is deleted only for an asset that must be created
                                if (selectedAsset != null && selectedAsset.mustBeCreated() == true) {
                                    deletePhotoFile(instance.getAssetImageUri());
                                }

                                instance.setAssetImageUri(null);
                            }

                            instance.setAssetImage(null);

                            mListener.onFragmentInteraction(-1);
                        }
                    });

                    // config discard button
                    discard = view.findViewById(R.id.discard_photo_button_screen513);
                    discard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener == null)
                                return;

                            // A cancelled Timer cannot schedule again, so a new one is needed for
                            // the next photo.
                            if (cameraTimer != null) {
                                // stop the timer
                                cameraTimer.cancel();
                            }

                            // hide asset image
                            assetImage.setVisibility(View.GONE);

                            //Set add image visibility back
                            discardButtonContainer.setVisibility(View.GONE);
                            skipButtonContainer.setVisibility(View.VISIBLE);

                            // delete the image
                            AssetSettings instance = AssetSettings.getInstance();
                            // Discarding always deletes the file behind the stored URI.
                            if (instance.getAssetImageUri() != null) {
                                deletePhotoFile(instance.getAssetImageUri());
                                // set to null
                                instance.setAssetImageUri(null);
                            }

                            instance.setAssetImage(null);
                        }
                    });

                    // config retry to take a new photo
                    retry = view.findViewById(R.id.retry_button_screen513);
                    retry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cameraTimer != null) {
                                // stop the timer
                                cameraTimer.cancel();
                            }

                            // Retry opens the photo source dialog again.
                            addPhoto.performClick();
                        }
                    });

                    // The existing photo is downloaded only when the permissions are granted and
                    // the asset already exists on the server.
                    if (checkForPhotosRequiredPermisions()) {

                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset savedAsset = AssetSettings.getInstance().getSelectedAsset();
                        if (savedAsset != null && !savedAsset.mustBeCreated()) {
                            doDownloadAssetImage();
                        }
                    } else {
                        // the permissions are not granted either the user has to be asked for them
                        // or the permissions are already denied
                        showPhotosRequiredPermisionsDialog();
                    }
                }

                if (stepNumber == 514 || stepNumber == 51400) {
                    screen0.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);

                    // show correct layout
                    screen4.setVisibility(View.VISIBLE);

                    if (stepNumber == 51400) {
                        ((FrameLayout) view.findViewById(R.id.register_step5_image_container_screen514)).setVisibility(View.GONE);
                    }

                    screen5.setVisibility(View.GONE);
                    screen6.setVisibility(View.GONE);
                }

                if (stepNumber == 515 || stepNumber == 51500) {
                    screen0.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);

                    // show correct layout
                    screen5.setVisibility(View.VISIBLE);

                    if (stepNumber == 51500) {
                        ((FrameLayout) view.findViewById(R.id.register_step5_image_container_screen515)).setVisibility(View.GONE);
                    }

                    screen6.setVisibility(View.GONE);
                }

                if (stepNumber == 516 || stepNumber == 51600) {
                    // hide remaining layouts
                    screen0.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);
                    screen4.setVisibility(View.GONE);
                    screen5.setVisibility(View.GONE);

                    // show correct layout
                    screen6.setVisibility(View.VISIBLE);
                }
                break;

            case 610:
            case 620:
            case 630:
            case 640:
            case 6300:
            case 61000:
            case 62000:
            case 63000:
            case 64000:
            case 610000:
            case 620000:
            case 630000:
            case 640000:
            case 6300000:
            case 6400000:
                // Steps on the sixth layout: 610 variants pick the hierarchy, 620 variants place a
                // new plant on the map, 630 variants report completion, 640 variants report a
                // failure.
                view = inflater.inflate(R.layout.fragment_sensor_registration_step6, container, false);

                // screen61 - asset hierarchy
                screen0 = view.findViewById(R.id.register_step6_screen61);

                // screen62 - plant location on the map
                screen1 = view.findViewById(R.id.register_step6_screen62);

                // screen63 - registration completed
                screen2 = view.findViewById(R.id.register_step6_screen63);

                // screen64 - registration failed or postponed
                screen3 = view.findViewById(R.id.register_step6_screen64);

                if (stepNumber == 610 || stepNumber == 61000 || stepNumber == 610000) {

                    screen0.setVisibility(View.VISIBLE);

                    if (stepNumber == 61000 || stepNumber == 610000) {
                        if (stepNumber == 610000) {
                            setHasOptionsMenu(true);
                            myActivity.configureActionBar(stepNumber, getResources().getString(R.string.asset_train_hierarchy_screen_title));
                        }

                        ((FrameLayout) view.findViewById(R.id.register_step6_image_container_screen61)).setVisibility(View.GONE);
                    }

                    // hide not needed screens
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);

                    // get base elements from fragment layout
                    otherPlant = view.findViewById(R.id.otherchoice_spinner1_below_step6_title_screen61);
                    otherPlant.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf"));
                    otherPlant.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    otherPlant.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // The trimmed text is stored on every change.
                            String string = otherPlant.getText().toString().trim();

                            AssetSettings.getInstance().setPlantName(string);

                            // While the map step for this flow (620, 62000 or 620000) is still
                            // listed in registrationSteps, typing in an "Other" field rebuilds the
                            // hierarchy step. This calls myActivity.onFragmentInteraction
                            // directly, so it does not depend on mListener.
                            if (myActivity.is610Visible == true) {
                                if (stepNumber == 610 &&
                                        myActivity.registrationSteps.contains(620)) {
                                    myActivity.removeFromLists(610, 610);
                                    myActivity.onFragmentInteraction(610);
                                }

                                if (stepNumber == 61000 &&
                                        myActivity.registrationSteps.contains(62000)) {
                                    myActivity.removeFromLists(61000, 61000);
                                    myActivity.onFragmentInteraction(61000);
                                }

                                if (stepNumber == 610000 &&
                                        myActivity.registrationSteps.contains(620000)) {
                                    myActivity.removeFromLists(610000, 610000);
                                    myActivity.onFragmentInteraction(610000);
                                }
                            }
                        }
                    });

                    otherArea = view.findViewById(R.id.otherchoice_spinner2_below_step6_title_screen61);
                    otherArea.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf"));
                    otherArea.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    otherArea.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String string = otherArea.getText().toString().trim();

                            AssetSettings.getInstance().setAreaName(string);

                            if (myActivity.is610Visible == true) {
                                if (stepNumber == 610 &&
                                        myActivity.registrationSteps.contains(620)) {
                                    myActivity.removeFromLists(610, 610);
                                    myActivity.onFragmentInteraction(610);
                                }

                                if (stepNumber == 61000 &&
                                        myActivity.registrationSteps.contains(62000)) {
                                    myActivity.removeFromLists(61000, 61000);
                                    myActivity.onFragmentInteraction(61000);
                                }

                                if (stepNumber == 610000 &&
                                        myActivity.registrationSteps.contains(620000)) {
                                    myActivity.removeFromLists(610000, 610000);
                                    myActivity.onFragmentInteraction(610000);
                                }
                            }
                        }
                    });

                    otherZone = view.findViewById(R.id.otherchoice_spinner3_below_step6_title_screen61);
                    otherZone.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf"));
                    otherZone.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    otherZone.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String string = otherZone.getText().toString().trim();

                            AssetSettings.getInstance().setZoneName(string);

                            if (myActivity.is610Visible == true) {
                                if (stepNumber == 610 &&
                                        myActivity.registrationSteps.contains(620)) {
                                    myActivity.removeFromLists(610, 610);
                                    myActivity.onFragmentInteraction(610);
                                }

                                if (stepNumber == 61000 &&
                                        myActivity.registrationSteps.contains(62000)) {
                                    myActivity.removeFromLists(61000, 61000);
                                    myActivity.onFragmentInteraction(61000);
                                }

                                if (stepNumber == 610000 &&
                                        myActivity.registrationSteps.contains(620000)) {
                                    myActivity.removeFromLists(610000, 610000);
                                    myActivity.onFragmentInteraction(610000);
                                }
                            }
                        }
                    });

                    // users without this right cannot pick the "other" entries
                    final boolean allowed = RoleActions.canRoleInitiateAction(KeyStoreController.getKeyStore().getString("role", ""), "Edit Hierarchy");

                    hierarchy = AssetSettings.getHierarchy();
                    if (hierarchy != null) {
                        visibility = hierarchy.getVisibility();
                    }

                    // get settings
                    final AssetSettings settings = AssetSettings.getInstance();

                    // Selections saved earlier in the flow: 0 or more is a position in the
                    // hierarchy, -1 is "Other", -2 is none.
                    final int a_plantSelection = settings.getPlantSelection();
                    final int a_areaSelection = settings.getAreaSelection();
                    final int a_zoneSelection = settings.getZoneSelection();

                    // get the spinner
                    zoneSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner3_below_step6_title_screen61);

                    // create the adapter
                    final List<String> listOfZones = new ArrayList<String>();

                    // In 610000 the lists are built from the stored plant, area and zone ids.
                    // getPlantSelection and getAreaSelection return -1 when an id is not in the
                    // hierarchy, which leaves only "Other" and the hint.
                    if (stepNumber != 610000) {
                        if (a_plantSelection >= 0 && a_areaSelection >= 0) {
                            ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(a_plantSelection).getAreas().get(a_areaSelection).getZones();
                            if (zones != null && zones.size() != 0) {
                                for (int i = 0; i < zones.size(); i++) {
                                    listOfZones.add(zones.get(i).getLabel());
                                }
                            }
                        }
                    } else {
                        int hierarchyPlantIndex = settings.getPlantIndex();
                        int hierarchyAreaIndex = settings.getAreaIndex();
                        int plantSelectionInHierarchy = hierarchy.getPlantSelection(hierarchyPlantIndex);
                        int areaSelectionInHierarchy = hierarchy.getAreaSelection(hierarchyPlantIndex, hierarchyAreaIndex);

                        if (plantSelectionInHierarchy != -1 && areaSelectionInHierarchy != -1) {
                            ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(plantSelectionInHierarchy).getAreas().get(areaSelectionInHierarchy).getZones();
                            if (zones != null && zones.size() != 0) {
                                for (int i = 0; i < zones.size(); i++) {
                                    listOfZones.add(zones.get(i).getLabel());
                                }
                            }
                        }
                    }

                    /*
                     * construct zone spinner
                     */

                    listOfZones.add(getResources().getString(R.string.register_zone_other));
                    listOfZones.add(getResources().getString(R.string.register_zone));

                    // Each level's list is the real entries, then "Other", then the hint.
                    // getCount() drops the hint, so "Other" sits at getCount() - 1 and the hint at
                    // getCount(). With three zones the list is [z0, z1, z2, Other, Hint],
                    // getCount() is 4, "Other" is position 3 and the hint is position 4.
                    // AssetSettings stores the choice as the position when it is 0 or more, -1 for
                    // "Other" with a typed name, and -2 for nothing chosen.
                    final ArrayAdapter<String> zoneAdapter =
                            new ArrayAdapter<String>(myActivity,
                                    android.R.layout.simple_spinner_item, listOfZones) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    if (position == listOfZones.size() - 1) {
                                        // the last item is shown as a hint
                                        if (zoneSpinner.isEnabled()) {
                                            ((TextView) v).setAlpha(0.3f);
                                        }
                                        ((TextView) v).setTextSize(19f);
                                    }

                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1; // you don't display last item. It is used as hint.
                                }

                                @Override
                                public boolean areAllItemsEnabled() {
                                    // Users without the "Edit Hierarchy" right cannot pick
                                    // "Other". isEnabled below returns false for position size() -
                                    // 2, which is the "Other" entry, since the hint at size() - 1
                                    // is never offered.
                                    if (allowed == false) {
                                        return false;
                                    }

                                    return true;
                                }

                                @Override
                                public boolean isEnabled(int position) {
                                    // With the right, every entry can be chosen, "Other" included.
                                    if (allowed == true) {
                                        return true;
                                    }

                                    // disable the "other" entry
                                    if (position == listOfZones.size() - 2) {
                                        return false;
                                    }

                                    return true;
                                }
                            };

                    zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    zoneSpinner.setAdapter(zoneAdapter);

                    // In 610000 the selections are restored later, by the chain at the end of this
                    // step.
                    if (stepNumber != 610000) {
                        if (a_zoneSelection >= 0) {
                            // select the entry of asset hierarchy
                            zoneSpinner.setSelection(a_zoneSelection);
                        } else if (a_zoneSelection == -1) {
                            //select last but one that is the Other Entry
                            zoneSpinner.setSelection(zoneAdapter.getCount() - 1);
                            otherZone.setVisibility(View.VISIBLE);

                            String zoneName = settings.getZoneName();
                            if (zoneName != null && zoneName.isEmpty() == false) {
                                otherZone.setText(zoneName);
                            } else {
                                otherZone.setText("");
                                settings.setZoneName("");
                            }
                        } else if (a_zoneSelection == -2) {
                            // Nothing chosen: 100 ms later the hint is shown, unless it is already
                            // showing, and the "Other" zone name is cleared.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (zoneSpinner.getSelectedItemPosition() != zoneAdapter.getCount()) {
                                        // nothing selected: show the hint
                                        zoneSpinner.setSelection(zoneAdapter.getCount());

                                        // reset the field
                                        otherZone.setText("");
                                        otherZone.setVisibility(View.GONE);

                                        settings.setZoneName("");
                                    }
                                }
                            }, 100);
                        }

                        //If we have no selection of area disable the zone spinner
                        if (a_areaSelection == -2){
                            // The zone spinner stays disabled while no area is chosen (-2).
                            zoneSpinner.setEnabled(false);
                            zoneSpinner.setAlpha(.5f);
                        }else{
                            zoneSpinner.setEnabled(true);
                            zoneSpinner.setAlpha(1f);
                        }
                    }

                    // set action for zone spinner
                    zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                            if (myActivity.is610Visible) {
                                // "Other" is stored as -1 and shows the name field, a real zone is
                                // stored as its position, and the hint is stored as -2.
                                if (position != zoneAdapter.getCount()) {
                                    if (position == zoneAdapter.getCount() - 1) {
                                        otherZone.setVisibility(View.VISIBLE);
                                        settings.setZoneSelection(-1);
                                    }else{
                                        otherZone.setVisibility(View.GONE);
                                        settings.setZoneSelection(position);
                                    }

                                    // In 610000, save is shown only when the spinners differ from
                                    // the stored plant, area and zone. When both the plant and the
                                    // zone are on "Other", save is hidden and next is shown
                                    // instead, leading to the map.
                                    if (stepNumber == 610000) {
                                        // load selection from plant id, area id and zone id
                                        int index1 = AssetSettings.getInstance().getPlantIndex();
                                        int index2 = AssetSettings.getInstance().getAreaIndex();
                                        int index3 = AssetSettings.getInstance().getZoneIndex();

                                        if (hierarchy != null) {
                                            int s1 = hierarchy.getPlantSelection(index1);
                                            int s2 = hierarchy.getAreaSelection(index1, index2);
                                            int s3 = hierarchy.getZoneSelection(index1, index2, index3);

                                            if (plantSpinner.getSelectedItemPosition() == s1
                                                    && areaSpinner.getSelectedItemPosition() == s2
                                                    && position == s3
                                            ) {
                                                saveItem.setVisible(false);
                                            } else {
                                                saveItem.setVisible(true);
                                            }
                                        }

                                        if (position == zoneAdapter.getCount() - 1 &&
                                                plantSpinner.getSelectedItemPosition() == (plantSpinner.getAdapter().getCount() - 1)) {
                                            saveItem.setVisible(false);
                                            next.setVisibility(View.VISIBLE);
                                        } else {
                                            next.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    otherZone.setVisibility(View.GONE);
                                    settings.setZoneSelection(-2);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // From here on, hierarchy and visibility are used without a null check, so
                    // this step requires a loaded hierarchy. When zones are hidden and areas are
                    // shown, the area field gets the Done keyboard action because it is then the
                    // last field.
                    if (!visibility.get("zones")) {
                        // hide the zone spinner
                        zoneSpinner.setVisibility(View.GONE);

                        // make the text view invisible
                        otherZone.setVisibility(View.GONE);

                        // hide the divider
                        TextView divider = view.findViewById(R.id.spinner3_line_step6_screen61);
                        divider.setVisibility(View.GONE);

                        // the area field is then the last one
                        if (visibility.get("areas")) {
                            otherArea.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        }
                    }

                    /*
                     * construct area spinner
                     */
                    areaSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner2_below_step6_title_screen61);

                    // create the adapter
                    final List<String> listOfAreas = new ArrayList<String>();

                    if (stepNumber != 610000) {
                        if (a_plantSelection >= 0) {
                            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(a_plantSelection).getAreas();
                            if (areas != null && areas.size() != 0) {
                                for (int i = 0; i < areas.size(); i++) {
                                    listOfAreas.add(areas.get(i).getLabel());
                                }
                            }
                        }
                    } else {
                        int hierarchyPlantIndex = settings.getPlantIndex();
                        int plantSelectionInHierarchy = hierarchy.getPlantSelection(hierarchyPlantIndex);
                        if (plantSelectionInHierarchy != -1) {
                            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(plantSelectionInHierarchy).getAreas();
                            if (areas != null && areas.size() != 0) {
                                for (int i = 0; i < areas.size(); i++) {
                                    listOfAreas.add(areas.get(i).getLabel());
                                }
                            }
                        }
                    }

                    // append default to area spinner
                    listOfAreas.add(getResources().getString(R.string.register_area_other));
                    listOfAreas.add(getResources().getString(R.string.register_area));

                    // create adapter
                    final ArrayAdapter<String> areaSelectionAdapter =
                            new ArrayAdapter<String>(myActivity,
                                    android.R.layout.simple_spinner_item, listOfAreas) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    if (position == listOfAreas.size() - 1) {
                                        // the last item is shown as a hint
                                        if (areaSpinner.isEnabled()) {

                                            ((TextView) v).setAlpha(0.3f);
                                        }
                                        ((TextView) v).setTextSize(19f);
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1; // you don't display last item. It is used as hint.
                                }

                                @Override
                                public boolean areAllItemsEnabled() {
                                    if (allowed == false) {
                                        return false;
                                    }

                                    return true;
                                }

                                @Override
                                public boolean isEnabled(int position) {
                                    if (allowed == true) {
                                        return true;
                                    }

                                    // disable the "other" entry
                                    if (position == listOfAreas.size() - 2) {
                                        return false;
                                    }

                                    return true;
                                }
                            };

                    areaSelectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    areaSpinner.setAdapter(areaSelectionAdapter);

                    if (stepNumber != 610000) {
                        if (a_areaSelection >= 0) {
                            areaSpinner.setSelection(a_areaSelection);
                        } else if (a_areaSelection == -1) {
                            //select the last one because this is "OTHER"
                            areaSpinner.setSelection(areaSelectionAdapter.getCount() - 1);
                            //make the text view visible
                            otherArea.setVisibility(View.VISIBLE);

                            String areaName = settings.getAreaName();
                            if (areaName != null && areaName.isEmpty() == false) {
                                otherArea.setText(areaName);
                            } else {
                                otherArea.setText("");
                                settings.setAreaName("");
                            }
                        } else if (a_areaSelection == -2) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (areaSpinner.getSelectedItemPosition() != areaSelectionAdapter.getCount()) {
                                        // nothing selected: show the hint
                                        areaSpinner.setSelection(areaSelectionAdapter.getCount());

                                        // reset view
                                        otherArea.setText("");
                                        otherArea.setVisibility(View.GONE);

                                        settings.setAreaName("");

                                    }
                                }
                                //delay is required
                            }, 90);
                        }


                        if (a_plantSelection == -2){
                            //disable the area spinner
                            areaSpinner.setEnabled(false);
                            areaSpinner.setAlpha(.5f);
                        }else{
                            //enable it
                            areaSpinner.setEnabled(true);
                            areaSpinner.setAlpha(1f);
                        }
                    }

                    areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                            if (myActivity.is610Visible) {
                                if (position != areaSelectionAdapter.getCount()) {
                                    // Any real area or "Other" enables the zone spinner; only the
                                    // hint disables it.
                                    zoneSpinner.setEnabled(true);
                                    zoneSpinner.setAlpha(1.0f);

                                    if (position == areaSelectionAdapter.getCount() - 1) {
                                        //select other area
                                        otherArea.setVisibility(View.VISIBLE);
                                        settings.setAreaSelection(-1);

                                        // A new area has no known zones, so the zone list is
                                        // reduced to "Other" and the hint, and "Other" is
                                        // selected.
                                        if (visibility != null && visibility.get("zones")) {
                                            // make zone adapter contain only other
                                            zoneAdapter.clear();
                                            zoneAdapter.add(getResources().getString(R.string.register_zone_other));
                                            zoneAdapter.add(getResources().getString(R.string.register_zone));

                                            // set the adapter
                                            zoneSpinner.setAdapter(zoneAdapter);
                                            zoneSpinner.setSelection(0);
                                        }

                                    } else {
                                        otherArea.setVisibility(View.GONE);
                                        settings.setAreaSelection(position);

                                        if (visibility != null && visibility.get("zones")) {
                                            int selectedPlant = plantSpinner.getSelectedItemPosition();

                                            // Positions past the last real plant mean "Other" was
                                            // chosen, so zones are not refilled. With three
                                            // plants, "Other" is at 3 while size() - 1 is 2.
                                            if (selectedPlant <= hierarchy.getPlants().size() - 1) {
                                                // fill the zones of the selected area
                                                zoneAdapter.clear();
                                                ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(selectedPlant).getAreas().get(position).getZones();
                                                if (zones != null && zones.size() != 0) {
                                                    for (int i = 0; i < zones.size(); i++) {
                                                        zoneAdapter.add(zones.get(i).getLabel());
                                                    }
                                                }

                                                zoneAdapter.add(getResources().getString(R.string.register_zone_other));
                                                zoneAdapter.add(getResources().getString(R.string.register_zone));

                                                // set the adapter
                                                zoneSpinner.setAdapter(zoneAdapter);
                                                // getCount() counts the zones plus "Other". One zone
                                                // gives 2 and that zone is selected; two or more
                                                // zones give 3 or more, and the hint is shown so the
                                                // user must choose.
                                                if (zoneAdapter.getCount() > 2) {
                                                    zoneSpinner.setSelection(zoneAdapter.getCount());
                                                } else if (zoneAdapter.getCount() == 2) {
                                                    zoneSpinner.setSelection(0);
                                                }

                                            }
                                        }
                                    }

                                    if (stepNumber == 610000) {
                                        // load selection from plant id, area id and zone id
                                        int index1 = AssetSettings.getInstance().getPlantIndex();
                                        int index2 = AssetSettings.getInstance().getAreaIndex();
                                        int index3 = AssetSettings.getInstance().getZoneIndex();

                                        if (hierarchy != null) {
                                            int s1 = hierarchy.getPlantSelection(index1);
                                            int s2 = hierarchy.getAreaSelection(index1, index2);
                                            int s3 = hierarchy.getZoneSelection(index1, index2, index3);

                                            if (plantSpinner.getSelectedItemPosition() == s1
                                                    && position == s2
                                                    && zoneSpinner.getSelectedItemPosition() == s3
                                            ) {
                                                saveItem.setVisible(false);
                                            } else {
                                                saveItem.setVisible(true);
                                            }
                                        }

                                        if (position == areaSelectionAdapter.getCount() - 1 &&
                                                plantSpinner.getSelectedItemPosition() == (plantSpinner.getAdapter().getCount() - 1)) {
                                            saveItem.setVisible(false);
                                            next.setVisibility(View.VISIBLE);
                                        } else {
                                            next.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    //disable the other field
                                    otherArea.setVisibility(View.GONE);
                                    // Clearing the area also puts the zones on the hint and
                                    // disables them, so a zone cannot stay selected without an
                                    // area.
                                    settings.setAreaSelection(-2);

                                    if (visibility != null && visibility.get("zones")) {
                                        // make zone adapter contain only other
                                        zoneAdapter.clear();
                                        zoneAdapter.add(getResources().getString(R.string.register_zone_other));
                                        zoneAdapter.add(getResources().getString(R.string.register_zone));

                                        // set the adapter
                                        zoneSpinner.setAdapter(zoneAdapter);
                                        zoneSpinner.setSelection(zoneAdapter.getCount());
                                    }
                                    zoneSpinner.setEnabled(false);
                                    zoneSpinner.setAlpha(.5f);
                                }

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // check for visibility
                    if (!visibility.get("areas")) {
                        // hide area stuff
                        areaSpinner.setVisibility(View.GONE);

                        // make the text view invisible
                        otherArea.setVisibility(View.GONE);

                        // hide the divider
                        TextView divider = view.findViewById(R.id.spinner2_line_step6_screen61);
                        divider.setVisibility(View.GONE);

                        // the plant field is then the last one
                        if (visibility.get("plants")) {
                            otherPlant.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        }
                    }

                    /*
                     * construct plant spinner
                     */
                    plantSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner1_below_step6_title_screen61);

                    final List<String> listOfPlants = new ArrayList<String>();
                    // The plant list follows the order of hierarchy.getPlants(), so a position is
                    // also an index into it.
                    ArrayList<Hierarchy.Plant> plants = hierarchy.getPlants();

                    if (plants != null && plants.size() != 0) {
                        for (int i = 0; i < plants.size(); i++) {
                            listOfPlants.add(plants.get(i).getLabel());
                        }
                    }

                    // add other and default selections
                    listOfPlants.add(getResources().getString(R.string.register_plant_other));
                    listOfPlants.add(getResources().getString(R.string.register_plant));

                    // create adapter
                    final ArrayAdapter<String> plantSelectionAdapter =
                            new ArrayAdapter<String>(myActivity,
                                    android.R.layout.simple_spinner_item, listOfPlants) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    if (position == listOfPlants.size() - 1) {
                                        // the last item is shown as a hint
                                        if (plantSpinner.isEnabled()) {
                                            ((TextView) v).setAlpha(0.3f);
                                        }
                                        ((TextView) v).setTextSize(19f);
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1; // you don't display last item. It is used as hint.
                                }

                                @Override
                                public boolean areAllItemsEnabled() {
                                    if (allowed == false) {
                                        return false;
                                    }

                                    return true;
                                }

                                @Override
                                public boolean isEnabled(int position) {
                                    if (allowed == true) {
                                        return true;
                                    }

                                    // disable the "other" entry
                                    if (position == listOfPlants.size() - 2) {
                                        return false;
                                    }

                                    return true;
                                }
                            };
                    plantSelectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    plantSpinner.setAdapter(plantSelectionAdapter);

                    if (stepNumber != 610000) {
                        if (a_plantSelection >= 0) {
                            // select the saved plant
                            plantSpinner.setSelection(a_plantSelection);
                        } else if (a_plantSelection == -1) {
                            plantSpinner.setSelection(plantSelectionAdapter.getCount() - 1);

                            //make the text view visible
                            otherPlant.setVisibility(View.VISIBLE);

                            String plantName = settings.getPlantName();
                            if (plantName != null && plantName.isEmpty() == false) {
                                otherPlant.setText(plantName);
                            } else {
                                otherPlant.setText("");
                                settings.setPlantName("");
                            }
                        } else if (a_plantSelection == -2) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // getCount() counts the plants plus "Other", so more than 2
                                    // means at least two plants and the hint is shown. With
                                    // exactly one plant it is selected, and with none "Other" is
                                    // (a new account's empty hierarchy). If that plant also has one
                                    // area, the area is selected 110 ms later, and a single zone
                                    // after another 112 ms, each waiting for the list above it to
                                    // be filled.
                                    if (plantSelectionAdapter.getCount() > 2) {
                                        if (plantSpinner.getSelectedItemPosition() != plantSelectionAdapter.getCount()) {
                                            // nothing selected: show the hint
                                            plantSpinner.setSelection(plantSelectionAdapter.getCount());
                                        }
                                    } else {
                                        // a single plant: select it
                                        plantSpinner.setSelection(0);

                                        if (!hierarchy.getPlants().isEmpty() && hierarchy.getPlants().get(0).getAreas().size() == 1) {
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    areaSpinner.setEnabled(true);
                                                    areaSpinner.setAlpha(1f);

                                                    // select the only area
                                                    areaSpinner.setSelection(0);

                                                    if (hierarchy.getPlants().get(0).getAreas().get(0).getZones().size() == 1) {
                                                        // delay is performed in order to wait to load the zone spinner
                                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // select the only zone
                                                                zoneSpinner.setEnabled(true);
                                                                zoneSpinner.setAlpha(1f);
                                                                zoneSpinner.setSelection(0);
                                                            }
                                                        }, 112);
                                                    }
                                                }
                                                // delay is performed in order to wait to load the area spinner
                                            }, 110);
                                        }
                                    }

                                    // reset view
                                    otherPlant.setText("");
                                    // This reset runs in both branches, so a -2 plant selection
                                    // always ends with an empty, hidden "Other" field.
                                    otherPlant.setVisibility(View.GONE);

                                    settings.setPlantName("");
                                }

                                //delay is required
                            }, 80);
                        }
                    }

                    plantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                            if (myActivity.is610Visible) {
                                if (position != plantSelectionAdapter.getCount()) {
                                    areaSpinner.setEnabled(true);
                                    areaSpinner.setAlpha(1.0f);

                                    // "Other" plant is stored as -1, and the area list is reduced
                                    // to "Other" and the hint, with "Other" selected.
                                    if (position == plantSelectionAdapter.getCount() - 1) {
                                        //other plant
                                        otherPlant.setVisibility(View.VISIBLE);
                                        settings.setPlantSelection(-1);

                                        if (visibility != null && visibility.get("areas")) {
                                            // make area adapter contain only other
                                            areaSelectionAdapter.clear();
                                            areaSelectionAdapter.add(getResources().getString(R.string.register_area_other));
                                            areaSelectionAdapter.add(getResources().getString(R.string.register_area));
                                            areaSpinner.setAdapter(areaSelectionAdapter);
                                            areaSpinner.setSelection(0);
                                        }

                                    } else {

                                        otherPlant.setVisibility(View.GONE);
                                        settings.setPlantSelection(position);

                                        if (visibility != null && visibility.get("areas")) {
                                            // fill the areas of the selected plant
                                            areaSelectionAdapter.clear();
                                            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(position).getAreas();
                                            if (areas != null && areas.size() != 0) {
                                                for (int i = 0; i < areas.size(); i++) {
                                                    areaSelectionAdapter.add(areas.get(i).getLabel());
                                                }
                                            }

                                            areaSelectionAdapter.add(getResources().getString(R.string.register_area_other));
                                            areaSelectionAdapter.add(getResources().getString(R.string.register_area));

                                            // set the adapter
                                            areaSpinner.setAdapter(areaSelectionAdapter);
                                            if (areaSelectionAdapter.getCount() > 2) {
                                                areaSpinner.setSelection(areaSelectionAdapter.getCount());
                                            } else if (areaSelectionAdapter.getCount() == 2) {
                                                areaSpinner.setSelection(0);
                                            }
                                        }

                                        // Picking a real plant while the map step is still listed
                                        // rebuilds this step, as the text watchers do.
                                        if (stepNumber == 610) {
                                            if (myActivity.registrationSteps.contains(620)) {
                                                myActivity.removeFromLists(610, 610);
                                                myActivity.onFragmentInteraction(610);
                                            }
                                        }

                                        if (stepNumber == 61000) {
                                            if (myActivity.registrationSteps.contains(62000)) {
                                                myActivity.removeFromLists(61000, 61000);
                                                myActivity.onFragmentInteraction(61000);
                                            }
                                        }

                                        if (stepNumber == 610000) {
                                            if (myActivity.registrationSteps.contains(620000)) {
                                                myActivity.removeFromLists(610000, 610000);
                                                myActivity.onFragmentInteraction(610000);
                                            }
                                        }
                                    }

                                    if (stepNumber == 610000) {
                                        // load selection from plant id, area id and zone id
                                        int index1 = AssetSettings.getInstance().getPlantIndex();
                                        int index2 = AssetSettings.getInstance().getAreaIndex();
                                        int index3 = AssetSettings.getInstance().getZoneIndex();

                                        if (hierarchy != null) {
                                            int s1 = hierarchy.getPlantSelection(index1);
                                            int s2 = hierarchy.getAreaSelection(index1, index2);
                                            int s3 = hierarchy.getZoneSelection(index1, index2, index3);

                                            if (position == s1
                                                    && areaSpinner.getSelectedItemPosition() == s2
                                                    && zoneSpinner.getSelectedItemPosition() == s3
                                            ) {
                                                saveItem.setVisible(false);
                                            } else {
                                                saveItem.setVisible(true);
                                            }
                                        }

                                        // Choosing "Other" as the plant in 610000 hides save and
                                        // shows next, because a new plant also needs a location.
                                        if (position == plantSelectionAdapter.getCount() - 1) {
                                            saveItem.setVisible(false);
                                            next.setVisibility(View.VISIBLE);
                                        } else {
                                            next.setVisibility(View.GONE);
                                        }
                                    }
                                }else{
                                    //disable the other field
                                    otherPlant.setVisibility(View.GONE);
                                    settings.setPlantSelection(-2);

                                    if (visibility != null && visibility.get("areas")) {
                                        // make area adapter contain only other
                                        areaSelectionAdapter.clear();
                                        areaSelectionAdapter.add(getResources().getString(R.string.register_area_other));
                                        areaSelectionAdapter.add(getResources().getString(R.string.register_area));
                                        areaSpinner.setAdapter(areaSelectionAdapter);
                                        areaSpinner.setSelection(areaSelectionAdapter.getCount());
                                    }
                                    areaSpinner.setEnabled(false);
                                    areaSpinner.setAlpha(.5f);
                                }

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    // check for visibility
                    if (!visibility.get("plants")) {
                        // hide plant stuff
                        plantSpinner.setVisibility(View.GONE);

                        // make the text view invisible
                        otherPlant.setVisibility(View.GONE);

                        // hide the divider
                        TextView divider = view.findViewById(R.id.spinner1_line_step6_screen61);
                        divider.setVisibility(View.GONE);
                    }


                    // handle go to next button
                    next = view.findViewById(R.id.next_button_screen61);
                    next.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {

                            /*
                             * save settings and proceed accordingly
                             */
                            AssetSettings instance = AssetSettings.getInstance();

                            if (mListener == null)
                                return;

                            // The 610000 edit skips the mandatory field check and does not
                            // generate registration data.
                            if (stepNumber != 610000) {
                                int errorPosition = instance.checkMandatoryFields(false);

                                // checkMandatoryFields returns -1 when every field is set, and
                                // otherwise the position passed to showProperScreen.
                                if (errorPosition == -1) {
                                    generateRegistrationData();

                                    saveAndProceedWithHierarchyChanges(instance,
                                            plantSelectionAdapter,
                                            areaSelectionAdapter,
                                            zoneAdapter);
                                } else {
                                    showProperScreen(errorPosition);
                                }
                            } else {
                                saveAndProceedWithHierarchyChanges(instance,
                                        plantSelectionAdapter,
                                        areaSelectionAdapter,
                                        zoneAdapter);
                            }
                        }
                    });

                    // The stored plant, area and zone are restored in a chain. The plant is
                    // selected at once, and the area 80 ms later, because the area list is only
                    // filled by the plant listener. The zone follows another 80 ms later for the
                    // same reason. Any level not found in the hierarchy (-1) is put on its hint.
                    if (stepNumber == 610000) {
                        // eliminate the button
                        next.setVisibility(View.GONE);

                        // load selection from plant id, area id and zone id
                        final int plantIndex = AssetSettings.getInstance().getPlantIndex();
                        final int areaIndex = AssetSettings.getInstance().getAreaIndex();
                        final int zoneIndex = AssetSettings.getInstance().getZoneIndex();

                        if (hierarchy != null) {
                            int s1 = hierarchy.getPlantSelection(plantIndex);
                            if (s1 != -1) {
                                plantSpinner.setSelection(s1);
                                final int s2 = hierarchy.getAreaSelection(plantIndex, areaIndex);
                                if (s2 != -1) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            areaSpinner.setSelection(s2);

                                            final int s3 = hierarchy.getZoneSelection(plantIndex, areaIndex, zoneIndex);
                                            if (s3 != -1) {
                                                // delay is performed in order to wait to load the zone spinner
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        zoneSpinner.setSelection(s3);
                                                    }
                                                }, 80);

                                            } else {
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        zoneSpinner.setSelection(zoneAdapter.getCount());
                                                    }
                                                }, 80);
                                            }
                                        }
                                        // delay is performed in order to wait to load the area spinner
                                    }, 80);
                                } else {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            areaSpinner.setSelection(areaSelectionAdapter.getCount());
                                        }
                                    }, 80);
                                }
                            } else {
                                plantSpinner.setSelection(plantSelectionAdapter.getCount());
                            }
                        }
                    }
                }

                if (stepNumber == 620 || stepNumber == 62000 || stepNumber == 620000) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.VISIBLE);

                    if (stepNumber == 62000 || stepNumber == 620000) {
                        if (stepNumber == 620000) {
                            setHasOptionsMenu(true);
                            myActivity.configureActionBar(stepNumber, getResources().getString(R.string.asset_train_hierarchy_screen_title));
                        }

                        ((FrameLayout) view.findViewById(R.id.register_step6_image_container_screen62)).setVisibility(View.GONE);
                    }

                    // hide non needed screens
                    screen2.setVisibility(View.GONE);
                    screen3.setVisibility(View.GONE);

                    // get base elements from fragment layout
                    plantAddress = view.findViewById(R.id.address_below_step6_image_screen62);
                    plantAddress.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf"));
                    plantAddress.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    plantAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                            // IME actions arrive without a key event and are left to the default
                            // handling; every key event is consumed.
                            if (null == event) {
                                return false;
                            }

                            // Check if the key event was the Return key.
                            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                plantAddress.setCursorVisible(true);
                                String address = plantAddress.getText().toString().trim();

                                if (address != null && !address.isEmpty()) {
                                    // The address is shown on the child map fragment tagged
                                    // "NewPlantMap", and stored only when that fragment exists.
                                    RegisterLocatorFragment fragment = (RegisterLocatorFragment) getChildFragmentManager().findFragmentByTag("NewPlantMap");
                                    if (fragment != null) {
                                        // show the address on the map
                                        fragment.processAddress(address);

                                        //also update the settings
                                        AssetSettings.getInstance().setPlantAddress(address);
                                    }
                                } else {
                                    Toast.makeText(getActivity(),
                                            R.string.new_plant_address_validation, Toast.LENGTH_LONG).show();
                                }

                                hideSoftwareKeyboard();
                                plantAddress.clearFocus();
                            }

                            return true;
                        }
                    });

                    // A saved address is restored. Otherwise, 40 ms later the last known location
                    // is shown when there is one.
                    if (AssetSettings.getInstance().getPlantAddress() != null) {
                        plantAddress.setText(AssetSettings.getInstance().getPlantAddress());
                        setUpMap();
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RegisterLocatorFragment fragment = (RegisterLocatorFragment) getChildFragmentManager().findFragmentByTag("NewPlantMap");
                                if (fragment != null) {
                                    //check if we have non empty location
                                    Location location = fragment.getLastLocation();
                                    if (location != null) {
                                        // show the current location on the map
                                        fragment.processLocation(new LatLng(location.getLatitude(), location.getLongitude()));
                                    }
                                }
                                setUpMap();
                            }
                        }, 40);
                    }

                    AssetSettings.getInstance().getLocation();

                    cancel = view.findViewById(R.id.cancel_button_screen62);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // Cancel returns to the hierarchy step of the same flow; 620000 has
                            // its own cancel button below.
                            if (stepNumber == 620) {
                                myActivity.removeFromLists(610, 610);
                                mListener.onFragmentInteraction(610);
                            }

                            if (stepNumber == 62000) {
                                myActivity.removeFromLists(61000, 61000);
                                mListener.onFragmentInteraction(61000);
                            }
                        }
                    });

                    if (stepNumber == 620000) {
                        // hide the buttons for fragment 62
                        LinearLayout buttonContainer = view.findViewById(R.id.buttoncontainer_step6_screen62);
                        buttonContainer.setVisibility(View.GONE);

                        Button cancelButton = view.findViewById(R.id.cancel_button_screen620000);
                        cancelButton.setVisibility(View.VISIBLE);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mListener != null && stepNumber == 620000) {
                                    myActivity.removeFromLists(610000, 610000);
                                    mListener.onFragmentInteraction(610000);
                                }
                            }
                        });
                    }

                    save = view.findViewById(R.id.save_button_screen62);
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            AssetSettings instance = AssetSettings.getInstance();
                            // true asks checkMandatoryFields for the map variant of the check; -1
                            // means nothing is missing.
                            int errorPosition = instance.checkMandatoryFields(true);

                            if (errorPosition == -1) {

                                String address = plantAddress.getText().toString().trim();

                                if (address != null && !address.isEmpty()) {

                                    // The 620000 edit does not regenerate the registration data.
                                    if (stepNumber != 620000) {
                                        generateRegistrationData();
                                    }

                                    // update the hierarchy with new location
                                    instance.updateHierarchyWithNewPlantLocation();

                                    // The hierarchy is updated with the new plant location before
                                    // the request.
                                    dialog = new SimpleDialog(myActivity);
                                    dialog.show();

                                    // save the previous step
                                    AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                                    // call -1 makes a retry on the failure screen repeat
                                    // updateUserAccountHierarchy.
                                    AssetSettings.getInstance().setCall(-1);

                                    dialog.setMessage(myActivity.getString(R.string.updating_hierarchy));
                                    dialog.setTextSize(18);

                                    // update hierarchy
                                    updateUserAccountHierarchy();
                                } else {
                                    Toast.makeText(myActivity,
                                            R.string.new_plant_address_validation, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                showProperScreen(errorPosition);
                            }
                        }
                    });

                    // The map is set up when this step has just been pushed on top of
                    // registrationSteps.
                    int size = myActivity.registrationSteps.size();
                    if (myActivity.registrationSteps.get(size - 1) == 620 &&
                            myActivity.newElement == true) {
                        setUpMap();
                    }

                    if (myActivity.registrationSteps.get(size - 1) == 62000 &&
                            myActivity.newElement == true) {
                        setUpMap();
                    }

                    if (myActivity.registrationSteps.get(size - 1) == 620000 &&
                            myActivity.newElement == true) {
                        setUpMap();
                    }
                }

                if (stepNumber == 630 || stepNumber == 6300 || stepNumber == 63000 ||
                        stepNumber == 630000 || stepNumber == 6300000) {

                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);

                    // show needed screen
                    screen2.setVisibility(View.VISIBLE);

                    screen3.setVisibility(View.GONE);

                    // make the appropriate changes to the ui text and buttons
                    TextView message = view.findViewById(R.id.title_below_step6_image_screen63);

                    if (stepNumber == 6300) {
                        message.setText(getResources().getString(R.string.register_below_step6_image_title_screen63_not_claimed));
                    }

                    if (stepNumber == 63000) {
                        message.setText(getResources().getString(R.string.register_below_step6_image_title_screen63000));
                    }

                    if (stepNumber == 630000) {
                        message.setText(getResources().getString(R.string.register_below_step6_image_title_screen630000));
                    }

                    SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();

                    // A replacement, or step 6300000, always shows the replacement message.
                    if (settings.isReplacingOldSensor() || stepNumber == 6300000) {
                        message.setText(getResources().getString(R.string.register_below_step6_image_title_screen630replace));
                    }

                    // Completion and diagnostics are both offered only for sensors other than
                    // pressure, outside a replacement, and not on 6300, 630000 or 6300000.
                    if (sensorType.ordinal() != ITTPeripheral.SensorType.PressureSensor.ordinal() &&
                            !settings.isReplacingOldSensor() &&
                            stepNumber != 6300 && stepNumber != 630000 && stepNumber != 6300000) {

                        complete = view.findViewById(R.id.complete_button_screen63);
                        complete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                // 630000 closes the activity without resetting the settings.
                                if (stepNumber != 630000) {
                                    SensorRegistrationCommands.resetInstance();
                                    AssetSettings.resetAllFields();
                                    mListener.onFragmentInteraction(-1);
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });

                        // run diagnostics
                        run_diagnostics = view.findViewById(R.id.run_diagnostics_button_screen63);
                        run_diagnostics.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                if (stepNumber != 630000) {
                                    SensorRegistrationCommands.resetInstance();

                                    AssetSettings.resetAllFields();

                                    // The diagnostics flags are set before AfterDrawerActivity
                                    // starts; CLEAR_TOP with SINGLE_TOP reuses an instance already
                                    // in the task instead of stacking a new one.
                                    myActivity.moveToDiagnosticsScreen = true;
                                    // diagnostics are run once the diagnostics screen is shown
                                    DiagnosticsScreenHelper.getInstance().setRunDiagnostics(true);

                                    Intent intent = new Intent(myActivity, AfterDrawerActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    Bundle extras = new Bundle();
                                    extras.putBoolean("runDiagnostics", true);
                                    intent.putExtras(extras);
                                    startActivity(intent);
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });

                    } else {
                        // only the complete button is offered
                        LinearLayout llRegularButtons = view.findViewById(R.id.run_diagnostics_button_container_screen63);
                        llRegularButtons.setVisibility(View.GONE);
                        LinearLayout llReplacementButtons = view.findViewById(R.id.complete_button_container_screen6300);
                        llReplacementButtons.setVisibility(View.VISIBLE);

                        complete = view.findViewById(R.id.complete_button_screen6300);
                        complete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                if (mListener == null)
                                    return;

                                if (stepNumber != 630000) {
                                    SensorRegistrationCommands.resetInstance();
                                    AssetSettings.resetAllFields();
                                    mListener.onFragmentInteraction(-1);
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                    }
                }

                if (stepNumber == 640 || stepNumber == 64000 || stepNumber == 640000 ||
                        stepNumber == 6400000) {

                    // hide non needed screens
                    screen0.setVisibility(View.GONE);
                    screen1.setVisibility(View.GONE);
                    screen2.setVisibility(View.GONE);

                    // show only needed screen
                    screen3.setVisibility(View.VISIBLE);

                    TextView textView = view.findViewById(R.id.text_below_step6_image_message_screen64);

                    if (stepNumber == 64000) {
                        textView.setText(getResources().getString(R.string.register_below_step6_image_message_screen64000));
                    }

                    if (stepNumber == 640000) {
                        textView.setText(getResources().getString(R.string.register_below_step6_image_message_screen640000));
                    }

                    if (myActivity.commands.getSettings().isReplacingOldSensor() == true ||
                            stepNumber == 6400000) {
                        textView.setText(getResources().getString(R.string.register_below_step6_image_message_screen640replace));
                    }

                    // connect the buttons
                    finish = view.findViewById(R.id.finish_button_screen64);

                    finish.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            if (mListener == null)
                                return;

                            // 640000 closes the activity; the other variants offer to be notified
                            // later.
                            if (stepNumber != 640000) {
                                notifyLaterPopup(inflater);
                            } else {
                                getActivity().finish();
                            }
                        }
                    });

                    // The retry handler uses the step and call recorded before this screen was
                    // created. Both are read once here, so later changes in AssetSettings do not
                    // affect this listener.
                    final AssetSettings instance = AssetSettings.getInstance();
                    final int previousStepNumber = instance.getPreviousStepNumber();
                    final int call = instance.getCall();

                    // repeat the request that failed
                    tryagain = view.findViewById(R.id.retry_button_screen64);
                    tryagain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The step that failed, together with call, decides which request is
                            // repeated. Steps 3 and 1003 claim the sensor again; 111 and 1110000
                            // replace it; 510 and 51000 reload the hierarchy (call 1) or update
                            // the sensor (call 2); 516 and 51600 do the same through
                            // loadAccountHierarchy516. The 610 and 620 families update the account
                            // hierarchy (call -1), the asset train (1), the asset (2) or the
                            // sensor (4).
                            if (previousStepNumber == 3 || previousStepNumber == 1003) {
                                if (mListener != null) {
                                    myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                    mListener.onFragmentInteraction(previousStepNumber);
                                }

                                // create the dialog
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                dialog.setMessage(getString(R.string.claiming_sensor));
                                dialog.setTextSize(18);

                                createUserSensor();
                            }

                            // A failed replacement is repeated directly, without changing the
                            // screen.
                            if (previousStepNumber == 111 || previousStepNumber == 1110000) {
                                // create the dialog
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                dialog.setMessage(getString(R.string.replacing_sensor));
                                dialog.setTextSize(18);

                                replaceUserSensor();
                            }

                            // For asset selection, call 1 reloads the hierarchy and call 2 updates
                            // the sensor.
                            if (previousStepNumber == 510 || previousStepNumber == 51000) {

                                if (call == 1) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();
                                    dialog.setMessage(getString(R.string.loading_hierarchy));
                                    dialog.setTextSize(18);

                                    loadAccountHierarchy();
                                }

                                if (call == 2) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    // get the sensor Name
                                    String sensorName = AssetSettings.getInstance().getName();
                                    String dialogTitle = getString(R.string.updating_sensor);

                                    if (sensorName != null && sensorName.isEmpty() != true) {
                                        dialogTitle += " " + sensorName;
                                    }

                                    // create the dialog
                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();
                                    dialog.setMessage(dialogTitle);
                                    dialog.setTextSize(18);

                                    updateUserSensor();
                                }
                            }

                            if (previousStepNumber == 512 || previousStepNumber == 51200) {
                                if (mListener != null) {
                                    myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                    mListener.onFragmentInteraction(previousStepNumber);
                                }

                                // create the dialog
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                dialog.setMessage(getString(R.string.retrieving__dropdown));
                                dialog.setTextSize(18);
                            }

                            if (previousStepNumber == 514 || previousStepNumber == 51400) {
                                if (mListener != null) {
                                    myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                    mListener.onFragmentInteraction(previousStepNumber);
                                }

                                instance.getManufacturerNumber();

                                // create the dialog
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                if (call == 1) {
                                    dialog.setMessage(getString(R.string.validating_serial));
                                    dialog.setTextSize(18);
                                } else if (call == 2) {
                                    dialog.setMessage(getString(R.string.loading_equipment));
                                    dialog.setTextSize(18);
                                } else if (call == 3) {
                                    dialog.setMessage(getString(R.string.loading_equipment));
                                    dialog.setTextSize(18);
                                }
                            }

                            if (previousStepNumber == 516 || previousStepNumber == 51600) {
                                if (call == 1) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();
                                    dialog.setMessage(getString(R.string.retrieving_asset_hierarchy));
                                    dialog.setTextSize(18);

                                    loadAccountHierarchy516();
                                }

                                if (call == 2) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    // get the sensor Name
                                    String sensorName = AssetSettings.getInstance().getName();
                                    String dialogTitle = getString(R.string.updating_sensor);

                                    if (sensorName != null && sensorName.isEmpty() != true) {
                                        dialogTitle += " " + sensorName;
                                    }

                                    // create the dialog
                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();
                                    dialog.setMessage(dialogTitle);
                                    dialog.setTextSize(18);

                                    updateUserSensor();
                                }
                            }

                            if (previousStepNumber == 610 || previousStepNumber == 620 ||
                                    previousStepNumber == 61000 || previousStepNumber == 62000 ||
                                    previousStepNumber == 610000 || previousStepNumber == 620000) {

                                // The registration data is rebuilt for the 610 and 620 families,
                                // but not for the 610000 and 620000 edits.
                                if (previousStepNumber == 610 || previousStepNumber == 61000 ||
                                        previousStepNumber == 620 || previousStepNumber == 62000) {
                                    generateRegistrationData();
                                }

                                // call -1 repeats the hierarchy update.
                                if (call == -1) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();
                                    dialog.setMessage(getString(R.string.updating_hierarchy));
                                    dialog.setTextSize(18);

                                    updateUserAccountHierarchy();
                                }

                                if (call == 1) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    // create dialog
                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();

                                    if (previousStepNumber == 610 || previousStepNumber == 61000 ||
                                            previousStepNumber == 620 || previousStepNumber == 62000) {
                                        // get the sensor Name
                                        String sensorName = AssetSettings.getInstance().getName();
                                        String dialogTitle = getString(R.string.updating_sensor);

                                        if (sensorName != null && sensorName.isEmpty() != true) {
                                            dialogTitle += " " + sensorName;
                                        }

                                        dialog.setMessage(dialogTitle);
                                        dialog.setTextSize(18);
                                    }

                                    // The hierarchy edits update the asset train hierarchy, while
                                    // registration saves the asset train data.
                                    if (previousStepNumber != 610 && previousStepNumber != 61000 &&
                                            previousStepNumber != 620 && previousStepNumber != 62000) {
                                        updateAssetTrainHierarchy1(AssetSettings.getInstance());
                                    } else {
                                        // update the asset trains with new data
                                        saveAssetTrainData();
                                    }
                                }

                                if (call == 2) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    // create dialog
                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();

                                    updateUserAsset();
                                }

                                if (call == 4) {
                                    if (mListener != null) {
                                        myActivity.removeFromLists(previousStepNumber, previousStepNumber);
                                        mListener.onFragmentInteraction(previousStepNumber);
                                    }

                                    // create dialog
                                    dialog = new SimpleDialog(getActivity());
                                    dialog.show();

                                    updateUserSensor();
                                }
                            }
                        }
                    });
                }
                break;
        }

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * An invalid tag name gets a dialog listing the allowed characters and a false result. A valid
     * name returns true and shows nothing.
     */
    private boolean isTagValid(String tagName) {
        boolean isTagValid = TagWriteCallBack.isTagValid(tagName);
        if (!isTagValid) {
            LayoutInflater inflater =
                    (LayoutInflater) getActivity().getSystemService(Context
                            .LAYOUT_INFLATER_SERVICE);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(inflater.inflate(R.layout.tag_valid_dialog, null))
                    .setCancelable(true)
                    .show();

            // The views are looked up after show(), because the dialog installs its inflated
            // content only when it is shown.
            TextView title = (TextView) dialog.findViewById(R.id
                    .tag_dialog_title);
            TextView message = (TextView) dialog.findViewById(R.id
                    .tag_dialog_message);
            message.setText(getString(R.string.tag_invalid_message));

            TextView messageCharacters =
                    (TextView) dialog.findViewById(R.id
                            .tag_dialog_message_characters);
            messageCharacters.setText(TagWriteCallBack
                    .getAllowedCharactersAsString());
            Button button = (Button) dialog.findViewById(R.id.tag_ok_button);
            button.setGravity(Gravity.CENTER);
            // Tapping OK only closes the dialog, since the caller has already received false.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            return false;
        }
        return true;

    }

    /**
     * Only iAlert3OHS treats (3, 0, 2) as its default orientation. Every other sensor type uses
     * (0, 2, 1).
     */
    private boolean areOrientationsDefault(ITTPeripheral.SensorType type,
                                           int ox, int oy, int oz) {
        switch (type) {
            case iAlert3OHS:
                return (ox == 3 && oy == 0 && oz == 2);
            default:
                return (ox == 0 && oy == 2 && oz == 1);
        }
    }

    private boolean haveInstallationDetailsChanged(SensorRegistrationCommands
                                                              .SensorSettings
                                                           settings) {
        SensorOpenSpace openSpace = settings.getOpenSpace();
        // Compares the stored position and the three orientation ids for deviceName against the
        // open-space mapping. dbHelper and deviceName must be set before this is called.
        int currentPositionId = dbHelper
                .getSensorPosition(deviceName);
        int mappedPositionId = openSpace.positionId;
        int currentOxId = dbHelper.getSensorOrientationTransformationOfX
                (deviceName);
        int mappedOxId = openSpace.orientationTransformationOfXId;
        int currentOyId = dbHelper.getSensorOrientationTransformationOfY
                (deviceName);
        int mappedOyId = openSpace.orientationTransformationOfYId;
        int currentOzId = dbHelper.getSensorOrientationTransformationOfZ
                (deviceName);
        int mappedOzId = openSpace.orientationTransformationOfZId;

        // Unset (0) stored values count as changed
        return (currentPositionId == 0
                || currentOxId == 0
                || currentOyId == 0
                || currentOzId == 0
                || currentPositionId != mappedPositionId
                || currentOxId != mappedOxId
                || currentOyId != mappedOyId
                || currentOzId != mappedOzId);
    }

    private boolean isiAlert2FormValid(SensorRegistrationCommands.SensorSettings settings) {
        // All four checks always run, and any single failure makes the whole form invalid.
        boolean isValid = true;
        ThresholdHighRecord high = settings.getmRecordHigh();
        ThresholdLowRecord low = settings.getmRecordLow();

        // Each axis fails only when low exceeds high and both are under 1500. A value at or above
        // 1500 on either side skips the comparison. For example, low 800 with high 600 fails, but
        // low 1600 with high 600 passes.
        if (low.getXvrms() > high.getXvrms() && high.getXvrms() < 1500 && low.getXvrms() < 1500) {
            isValid = false;
        }
        if (low.getYvrms() > high.getYvrms() && high.getYvrms() < 1500 && low.getYvrms() < 1500) {
            isValid = false;
        }
        if (low.getZvrms() > high.getZvrms() && high.getZvrms() < 1500 && low.getZvrms() < 1500) {
            isValid = false;
        }
        // Temperature follows the same rule, with a bound of 150 instead of 1500.
        if (low.getTemperature() > high.getTemperature() && high.getTemperature() < 150 && low.getTemperature() < 150) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Builds the validation message for the iAlert3 threshold settings; returns null when all are valid.
     */
    private String isiAlert3FormValid(SensorRegistrationCommands.SensorSettings mSensorSettings) {

        // Collects every failure instead of stopping at the first, so one message lists all
        // problems.
        StringBuilder stringBuilder = new StringBuilder();

        iAlert3ThresholdRecord iAlert3ThresholdHighRecord = mSensorSettings.getiAlert3ThresholdHighRecord();
        iAlert3ThresholdRecord iAlert3ThresholdLowRecord = mSensorSettings.getiAlert3ThresholdLowRecord();

        // The unit symbols match the InDefaultUnit bounds and values used throughout, so every
        // message shows its numbers and symbol in one unit.
        UnitsManager unitsManager = new UnitsManager(myActivity);

        String velocityUnit = unitsManager.defaultVelocitySymbol();
        String temperatureUnit = unitsManager.defaultTemperatureSymbol();
        String accelerationUnit = unitsManager.defaultAccelerationSymbol();

        // Built once and reused wherever the header is needed. Like every other line here, it ends
        // with a space and a newline from the "%s \n" pattern.
        String alarmsAboveWarningsStr = String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_alarms_above_warnings));

        // true while the "alarms above warnings" header still has to be written before the next entry
        boolean firstGroup = true;

        // Comparing ordinals matches enum identity here, and sensorType must be non-null since its
        // ordinal is read. Only iAlert3OHS sensors get the oil checks, and they run first, so oil
        // messages lead the text.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            iAlert3OHSThresholdRecord iAlert3OHSThresholdAlarmHighRecord = mSensorSettings.getiAlert3OHSAlarmHighThresholdRecord();
            iAlert3OHSThresholdRecord iAlert3OHSThresholdWarningHighRecord = mSensorSettings.getiAlert3OHSWarningHighThresholdRecord();
            iAlert3OHSThresholdRecord iAlert3OHSThresholdWarningLowRecord = mSensorSettings.getiAlert3OHSWarningLowThresholdRecord();
            iAlert3OHSThresholdRecord iAlert3OHSThresholdAlarmLowRecord = mSensorSettings.getiAlert3OHSAlarmLowThresholdRecord();
            
            String levelUnit = unitsManager.defaultOilLevelSymbol();
            String rhUnit = unitsManager.defaultOilWaterSymbol();
            String dielectricUnit = unitsManager.defaultOilDielectricSymbol();
            String oilTemperatureUnit = unitsManager.defaultOilTemperatureSymbol();

            //OIL

            if (!iAlert3OHSThresholdAlarmHighRecord.areOilLevelThresholdsInAllowedRanges()) {
                // The bounds are static on the record class and given in the default unit, so they
                // are the same for all four records. Only the message string tells the user which
                // threshold failed.
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarm_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilLevelThresholdsInAllowedRanges()) {
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warning_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            if (!iAlert3OHSThresholdWarningLowRecord.areOilLevelThresholdsInAllowedRanges()) {
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_warning_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            if (!iAlert3OHSThresholdAlarmLowRecord.areOilLevelThresholdsInAllowedRanges()) {
                Double maxLevelValue = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
                Double minLevelValue = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_alarm_in_range, minLevelValue, maxLevelValue, levelUnit)));
            }
            // Relative humidity, dielectric and oil temperature are range-checked only on the high
            // alarm and high warning records, and only those two are compared against each other.
            if (!iAlert3OHSThresholdAlarmHighRecord.areOilRHThresholdsInAllowedRanges()) {
                Double maxRHValue = iAlert3OHSThresholdRecord.getMaxRHThresholdInDefaultUnit();
                Double minRHValue = iAlert3OHSThresholdRecord.getMinRHThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_rh_alarm_in_range, minRHValue, maxRHValue, rhUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilRHThresholdsInAllowedRanges()) {
                Double maxRHValue = iAlert3OHSThresholdRecord.getMaxRHThresholdInDefaultUnit();
                Double minRHValue = iAlert3OHSThresholdRecord.getMinRHThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_rh_warning_in_range, minRHValue, maxRHValue, rhUnit)));
            }
            if (!iAlert3OHSThresholdAlarmHighRecord.areOilDielectricThresholdsInAllowedRanges()) {
                Double maxDielectricValue = iAlert3OHSThresholdRecord.getMaxOilDielectricThresholdInDefaultUnit();
                Double minDielectricValue = iAlert3OHSThresholdRecord.getMinOilDielectricThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_dielectric_alarm_in_range, minDielectricValue, maxDielectricValue, dielectricUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilDielectricThresholdsInAllowedRanges()) {
                Double maxDielectricValue = iAlert3OHSThresholdRecord.getMaxOilDielectricThresholdInDefaultUnit();
                Double minDielectricValue = iAlert3OHSThresholdRecord.getMinOilDielectricThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_dielectric_warning_in_range, minDielectricValue, maxDielectricValue, dielectricUnit)));
            }
            if (!iAlert3OHSThresholdAlarmHighRecord.areOilTemperatureThresholdsInAllowedRanges()) {
                Double maxOilTemperatureValue = iAlert3OHSThresholdRecord.getMaxOilTemperatureThresholdInDefaultUnit();
                Double minOilTemperatureValue = iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_temperature_alarm_in_range, minOilTemperatureValue, maxOilTemperatureValue, oilTemperatureUnit)));
            }
            if (!iAlert3OHSThresholdWarningHighRecord.areOilTemperatureThresholdsInAllowedRanges()) {
                Double maxOilTemperatureValue = iAlert3OHSThresholdRecord.getMaxOilTemperatureThresholdInDefaultUnit();
                Double minOilTemperatureValue = iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit();
                stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_temperature_warning_in_range, minOilTemperatureValue, maxOilTemperatureValue, oilTemperatureUnit)));
            }

            // Oil level must keep the order high alarm > high warning > low warning > low alarm.
            // Each pair is compared only when both thresholds are enabled, and equality counts as
            // a violation: a high alarm of 80 with a high warning of 80 is reported.
            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_warnings_message)));
                    // Oil-level ordering messages carry their own two-line heading and end with a
                    // blank line, so they neither use nor change firstGroup.
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                // On the low side the sense is reversed, and the low alarm must be strictly below
                // the low warning. A low alarm of 20 against a warning of 25 passes, but 25
                // against 25 is reported.
                if (iAlert3OHSThresholdAlarmLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) >= iAlert3OHSThresholdWarningLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_alarms_below_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_low_alarms_below_warnings_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdWarningLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_warnings_message)));
                    stringBuilder.append("\n");
                }
            }

            // Non-adjacent pairs are compared too, so the order still holds when a middle
            // threshold is disabled. For example, with both warnings disabled, the high alarm is
            // still checked against the low alarm.
            if (iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdAlarmLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdAlarmLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_alarms)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_warnings_above_low_alarms_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdWarningLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdWarningLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_warnings)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_warnings_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && iAlert3OHSThresholdAlarmLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= iAlert3OHSThresholdAlarmLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_alarms)));
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_oil_level_high_alarms_above_low_alarms_message)));
                    stringBuilder.append("\n");
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                    // Nothing before this point clears firstGroup, so the header is written
                    // without a check for the first oil entry.
                    stringBuilder.append(alarmsAboveWarningsStr);
                    firstGroup = false;
                    String relativeHumidityStr = myActivity.getString(R.string.thresholds_validation_oil_relative_humidity);
                    // The quantity name fills both placeholders, in the same way the axis labels
                    // do in the reference checks.
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, relativeHumidityStr, relativeHumidityStr)));
                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                    if (firstGroup) {
                        stringBuilder.append(alarmsAboveWarningsStr);
                        firstGroup = false;
                    }

                    String oilDielectricStr = myActivity.getString(R.string.thresholds_validation_oil_dielectric);
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, oilDielectricStr, oilDielectricStr)));

                }
            }

            if (iAlert3OHSThresholdAlarmHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) && iAlert3OHSThresholdWarningHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                if (iAlert3OHSThresholdAlarmHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) <= iAlert3OHSThresholdWarningHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                    if (firstGroup) {
                        stringBuilder.append(alarmsAboveWarningsStr);
                        firstGroup = false;
                    }

                    String oilTemperatureStr = myActivity.getString(R.string.thresholds_validation_oil_temperture);
                    stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, oilTemperatureStr, oilTemperatureStr)));

                }
            }

        }

        //REFERENCE VIBRATION & TEMPERATURE

        if (!iAlert3ThresholdHighRecord.areVibrationThresholdsInAllowedRanges()) {
            Double maxVibValue = iAlert3ThresholdRecord.getMaxThresVibInDefaultUnit();
            Double minVibValue = iAlert3ThresholdRecord.getMinThresVibInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_vibration_alarms_in_range, minVibValue, maxVibValue, velocityUnit)));
            // Setting this back to true after a range message makes the next alarms-above-warnings
            // entry print the header again. That keeps the ordering list apart from the range
            // lines, even if the oil checks had already cleared the flag.
            firstGroup = true;
        }
        if (!iAlert3ThresholdHighRecord.areTemperatureThresholdsInAllowedRanges()) {
            Double maxTemperatureValue = iAlert3ThresholdRecord.getMaxTemperatureThresholdInDefaultUnit();
            Double minTemperatureValue = iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_temperature_alarms_in_range, minTemperatureValue, maxTemperatureValue, temperatureUnit)));
            firstGroup = true;
        }
        if (!iAlert3ThresholdLowRecord.areVibrationThresholdsInAllowedRanges()) {
            Double maxVibValue = iAlert3ThresholdRecord.getMaxThresVibInDefaultUnit();
            Double minVibValue = iAlert3ThresholdRecord.getMinThresVibInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_vibration_warnings_in_range, minVibValue, maxVibValue, velocityUnit)));
            firstGroup = true;
        }
        if (!iAlert3ThresholdLowRecord.areTemperatureThresholdsInAllowedRanges()) {
            Double maxTemperatureValue = iAlert3ThresholdRecord.getMaxTemperatureThresholdInDefaultUnit();
            Double minTemperatureValue = iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_temperature_warnings_in_range, minTemperatureValue, maxTemperatureValue, temperatureUnit)));
            firstGroup = true;
        }
        // One check covers both bands. On failure, both the band 1 velocity range and the band 2
        // acceleration range are listed, whichever band was out.
        if (!iAlert3ThresholdHighRecord.areBandThresholdsInAllowedRanges()) {
            Double maxVel1OBV = iAlert3ThresholdRecord.getMaxBand1VelocityThresholdInDefaultUnit();
            Double minVel1OBV = iAlert3ThresholdRecord.getMinBand1VelocityThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_velocity_band_alarm_in_range, minVel1OBV, maxVel1OBV, velocityUnit)));

            Double maxAcc2OBV = iAlert3ThresholdRecord.getMaxBand2AccelerationThresholdInDefaultUnit();
            Double minAcc2OBV = iAlert3ThresholdRecord.getMinBand2AccelerationThresholdInDefaultUnit();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_acceleration_band_alarm_in_range, minAcc2OBV, maxAcc2OBV, accelerationUnit)));
            firstGroup = true;

        }

        if (!iAlert3ThresholdHighRecord.areRuntimeThresholdsInAllowedRanges()) {
            Double maxSmartTrend = iAlert3ThresholdRecord.getMaxSmartTrendThresholdInDefaultUnit();
            Double minSmartTrend = iAlert3ThresholdRecord.getMinSmartTrendThresholdInDefaultUnit();
            // The smart trend range is shown with the acceleration symbol. The sensitivity message
            // that follows is a percentage and takes no unit argument.
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_smart_trend_threshold_in_range, minSmartTrend, maxSmartTrend, accelerationUnit)));

            Double maxRunningThresholdInSensitivityValue = iAlert3ThresholdRecord.getMaxRunningThresholdInSensitivityPercentage();
            Double minRunningThresholdInSensitivityValue = iAlert3ThresholdRecord.getMinRunningThresholdInSensitivityPercentage();
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_runtime_sensitivity_threshold_in_range, minRunningThresholdInSensitivityValue, maxRunningThresholdInSensitivityValue)));
            firstGroup = true;

        }

        // Axis labels come from the active peripheral's SensorOpenSpace for the current sensor
        // type, so the X, Y and Z messages use that sensor's axis names.
        SensorOpenSpace openSpace = ScanScreenHelper.getActivePeripheral().getSensorOpenSpace();

        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
            // The header goes out only for the first entry since the last reset. Each entry then
            // clears the flag, so later axes are listed under the same header.
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            // The same label fills both placeholders of the message.
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, openSpace.getXLabel(this.sensorType), openSpace.getXLabel(this.sensorType))));
            firstGroup = false;
        }

        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, openSpace.getYLabel(this.sensorType), openSpace.getYLabel(this.sensorType))));
            firstGroup = false;
        }

        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, openSpace.getZLabel(this.sensorType), openSpace.getZLabel(this.sensorType))));
            firstGroup = false;
        }

        // Temperature uses the gauge title instead of an axis label, with the same strict
        // greater-than rule.
        if (iAlert3ThresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && iAlert3ThresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && iAlert3ThresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <= iAlert3ThresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
            if (firstGroup) {
                stringBuilder.append(alarmsAboveWarningsStr);
            }
            String temperatureStr = myActivity.getString(R.string.gauge_title_temperature);
            stringBuilder.append(String.format(Locale.getDefault(), "%s \n", myActivity.getString(R.string.thresholds_validation_ialert3_alarms_above_warnings, temperatureStr, temperatureStr)));
        }

        // Appends its own messages to the same builder. It must run before the length check below,
        // or its findings would not make the result non-null.
        iAlert3ThresholdHighRecord.bandLimitsAreInLine(myActivity, stringBuilder);

        // Null means every check passed. Any appended text, even a single line, makes the form
        // invalid.
        return stringBuilder.length() == 0 ? null : stringBuilder.toString();
    }

    /**
     * Not cancelable, so OK is the only way out. On steps 44 and 4400 OK only closes the dialog.
     * On every other step it finishes the host activity.
     */
    private void showNoDataErrorDialog(int messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity,androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View titleView = View.inflate(alertDialog.getContext(), R.layout.dialog_message_title,null);
        TextView mTitle = titleView.findViewById(R.id.message_textview);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.no_data_dialog_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(stepNumber != 44 && stepNumber != 4400)
                    getActivity().finish();
                else
                    dialog.dismiss();
            }
        });
        // Blocks back and outside taps so the finish-or-dismiss choice in the OK handler always
        // runs.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showValidationErrorDialog(int messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity,androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View titleView = View.inflate(alertDialog.getContext(), R.layout.dialog_message_title,null);
        TextView mTitle = titleView.findViewById(R.id.message_textview);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.validation_dialog_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * This String overload shows the given text as the message itself, despite the parameter name.
     * It also uses the light theme and adds the thresholds title line.
     */
    private void showValidationErrorDialog(String messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity,androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        View titleView = View.inflate(alertDialog.getContext(),R.layout.ialert3_validation_dialog_message_title,null);
        TextView mTitle = titleView.findViewById(R.id.message_textview);
        TextView mTitleDialog = titleView.findViewById(R.id.message_textview_title);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.validation_dialog_title);
        mTitleDialog.setText(R.string.thresholds_validation_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the activity's default dialog theme, unlike the other dialogs, which pass an AppCompat
     * alert style.
     */
    private void showReplaceSensorErrorDialog(String messageResId) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity);
        View titleView = View.inflate(alertDialog.getContext(), R.layout.ialert3_validation_dialog_message_title,null);
        TextView mTitle = (TextView) titleView.findViewById(R.id.message_textview);
        TextView mTitleDialog = (TextView) titleView.findViewById(R.id.message_textview_title);
        alertDialog.setCustomTitle(titleView);
        mTitle.setText(R.string.replace_sensor_dialog_title);
        mTitleDialog.setText(R.string.thresholds_validation_title);
        alertDialog.setMessage(messageResId);
        alertDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Sends the write that matches stepNumber and returns at once. The outcome arrives later
     * through the callback, which saves and uploads on success and then moves to the success or
     * failure step. It always returns true, even when stepNumber matches no branch and nothing is
     * sent.
     */
    public boolean sendSetiAlert2SensorSettingsCommand(final SensorRegistrationCommands.SensorSettings sensorSettings) {
        mService = myActivity.mService;
        // Scanning is stopped before any write is issued. If applicationHelper is null, scanning
        // is left as it is.
        if(applicationHelper != null)
            applicationHelper.stopScan();

        // Step 111 writes the tag and open space together. A baseline flag, a use-existing flag,
        // or explicit high/low thresholds choose the variant, and they are checked in that order.
        if(stepNumber == 111) {
            if(sensorSettings.isSetFromBaseline()) {
                mService.setSensorSettings(deviceName, new TagOpenSpaceBaselineWriteCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag(),sensorSettings.getOpenSpace(), sensorSettings.isSetFromBaseline()) {
                    @Override
                    public void completionHandler(final Object result) {
                        // UI work is posted to the main thread because it touches the listener,
                        // the activity's step lists and the dialogs.
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a non-null Boolean true counts as success. Null or false
                                // takes the failure path.
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                        peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                        mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                        // Re-checked because the write finishes later. If the step
                                        // changed in the meantime, the data is still saved and
                                        // uploaded but navigation is skipped.
                                        if(stepNumber == 111){
                                            // The first argument is 109 in the baseline and
                                            // use-existing variants and 110 in the threshold
                                            // variant. Keep the variants aligned with what
                                            // removeFromLists expects.
                                            myActivity.removeFromLists(109, 112);
                                            mListener.onFragmentInteraction(112);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 111){
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                        // Runs right after the UI work is posted, so it can happen before that
                        // work runs. The posted code does not use the connection. Disconnect
                        // happens on success and on failure alike.
                        mService.disconnect();
                    }
                });
            } else if(sensorSettings.isUseExisting()) {
                mService.setSensorSettings(deviceName, new TagOpenSpaceWriteCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag(),sensorSettings.getOpenSpace()) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                        peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                        mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                        if(stepNumber == 111){
                                            myActivity.removeFromLists(109, 112);
                                            mListener.onFragmentInteraction(112);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 111){
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            } else {
                mService.setSensorSettings(deviceName, new TagOpenSpaceThresholdHighLowWriteCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag(),sensorSettings.getOpenSpace(), sensorSettings.getmRecordHigh(), sensorSettings.getmRecordLow()) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                        peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                        // The device name is set on both records before the
                                        // database update and the uploads that read them.
                                        sensorSettings.getmRecordHigh().setDeviceName(deviceName);
                                        sensorSettings.getmRecordLow().setDeviceName(deviceName);
                                        dbHelper.updaterthresoldHigh(sensorSettings.getmRecordHigh());
                                        dbHelper.updaterthresoldlow(sensorSettings.getmRecordLow());
                                        // Three separate uploads go to three topics, all keyed by
                                        // deviceName: open space, then high threshold, then low
                                        // threshold.
                                        mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                        mqtt.mqttUpload(sensorSettings.getmRecordHigh().toData(), "ialert/threshold_high/", deviceName,0, 0L, myActivity);
                                        mqtt.mqttUpload(sensorSettings.getmRecordLow().toData(), "ialert/threshold_low/", deviceName, 0,0L, myActivity);
                                        if(stepNumber == 111){
                                            myActivity.removeFromLists(110, 112);
                                            mListener.onFragmentInteraction(112);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 111){
                                        myActivity.removeFromLists(110, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            }
        }
        else if(stepNumber == 1110) {
            if(sensorSettings.isSetFromBaseline()) {
                mService.sendBaselineCommand(deviceName, new BaselineCallback(new SensorUpdateCallback(getActivity(), this)) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    // A successful baseline only moves to the next step. Nothing
                                    // is stored in the database or uploaded here.
                                    if(mListener != null && stepNumber == 1110){
                                        myActivity.removeFromLists(1090, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 1110){
                                        myActivity.removeFromLists(1090, 1130);
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            } else {
                // Same threshold save and upload as in step 111, but with no tag or open-space
                // write.
                mService.writeThresholdHighLow(deviceName, new ThresholdHighLowSetCallback(new SensorUpdateCallback(getActivity(), this),sensorSettings.getmRecordHigh(), sensorSettings.getmRecordLow()) {
                    @Override
                    public void completionHandler(final Object result) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(result != null && (Boolean)result) {
                                    if(mListener != null) {
                                        sensorSettings.getmRecordHigh().setDeviceName(deviceName);
                                        sensorSettings.getmRecordLow().setDeviceName(deviceName);
                                        dbHelper.updaterthresoldHigh(sensorSettings.getmRecordHigh());
                                        dbHelper.updaterthresoldlow(sensorSettings.getmRecordLow());
                                        mqtt.mqttUpload(sensorSettings.getmRecordHigh().toData(), "ialert/threshold_high/", deviceName,0, 0L, myActivity);
                                        mqtt.mqttUpload(sensorSettings.getmRecordLow().toData(), "ialert/threshold_low/", deviceName, 0,0L, myActivity);
                                        if(stepNumber == 1110){
                                            // This family starts removal from 1100 instead of the
                                            // 1090 used by the baseline branch.
                                            myActivity.removeFromLists(1100, 1120);
                                            mListener.onFragmentInteraction(1120);
                                        }
                                    }
                                } else {
                                    if(mListener != null && stepNumber == 1110){
                                        myActivity.removeFromLists(1100, 1130);
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                        mService.disconnect();
                    }
                });
            }
        } else if(stepNumber == 11100) {
            mService.setOpenSpace(deviceName, new OpenSpaceWriteCallBack(new SensorUpdateCallback(getActivity(), this),sensorSettings.getOpenSpace()) {
                @Override
                public void completionHandler(final Object result) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result != null && (Boolean)result) {
                                if(mListener != null) {
                                    dbHelper.addOpenSpace(deviceName,sensorSettings.getOpenSpace());
                                    peripheral.setSensorOpenSpace(sensorSettings.getOpenSpace());
                                    mqtt.mqttUpload(sensorSettings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName,0, 0L, myActivity);
                                    if(stepNumber == 11100){
                                        myActivity.removeFromLists(5200, 11200);
                                        mListener.onFragmentInteraction(11200);
                                    }
                                }
                            } else {
                                if(mListener != null && stepNumber == 11100){
                                    myActivity.removeFromLists(5200, 11300);
                                    mListener.onFragmentInteraction(11300);
                                }
                            }
                        }
                    });
                    mService.disconnect();
                }
            });
        } else  if(stepNumber == 111000) {
            mService.sendTag(deviceName, new TagWriteCallBack(new SensorUpdateCallback(getActivity(), this),sensorSettings.getNewTag()) {
                @Override
                public void completionHandler(final Object result) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result != null && (Boolean)result) {
                                if(mListener != null && stepNumber == 111000){
                                    // Removal starts from the last entry of registrationSteps, so
                                    // that list must not be empty when this callback runs.
                                    myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() -1), 112000);
                                    mListener.onFragmentInteraction(112000);
                                }
                            } else {
                                if(mListener != null && stepNumber == 111000){
                                    myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() -1), 113000);
                                    mListener.onFragmentInteraction(113000);
                                }
                            }
                        }
                    });
                    mService.disconnect();
                }
            });
        }
        // Success or failure is only known in the callbacks above, so this value says nothing
        // about the write.
        return true;
    }

    /**
     * Sends settings to the sensor only when stepNumber is 111 or 1110. Any other value sends
     * nothing. It always returns true, so the return value never reports success. The outcome
     * comes later, when the completion handler moves the flow to step 112/113 or 1120/1130.
     */
    public boolean sendSetiAlert3OHSSensorSettingsCommand(SensorRegistrationCommands.SensorSettings sensorSettings) {
        List<ITTBLECommand> commands;
        // Declared without an initializer and assigned exactly once in each branch, so it stays
        // effectively final and the anonymous handlers can capture it. A second assignment in the
        // same branch would stop them compiling.
        ITTiAlert3SystemStructureWriteCommand systemWriteCommand;

        // Step 111 also writes the tag and the open-space device settings. Step 1110 writes only
        // the baseline request or the thresholds. The 1110 flow uses the 111 step numbers times
        // ten: 109 -> 1090, 110 -> 1100, 112 -> 1120, 113 -> 1130.
        if (stepNumber == 111) {
            // The modes are checked in this order. If both isSetFromBaseline and isUseExisting are
            // true, the baseline write wins. If neither is true, the threshold write runs.
            if (sensorSettings.isSetFromBaseline()) {
                // The callback is built from getActivity(), so the fragment must be attached when
                // this runs.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);
                // The inner packet must implement ITTiAlert3AdvertisingPacketInterface, or this
                // cast throws.
                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                // This flag is the only thing this branch writes that the use-existing branch does
                // not.
                structure.setStartNewBaseline(true);
                structure.setTag(sensorSettings.getNewTag());

                // getOpenSpace() is read six times and must not be null.
                int sensor_boPosition = sensorSettings.getOpenSpace().getPositionId();
                int orientationTransormationOfX = sensorSettings.getOpenSpace().getOrientationTransformationOfXId();
                int orientationTransormationOfY = sensorSettings.getOpenSpace().getOrientationTransformationOfYId();
                int orientationTransormationOfZ = sensorSettings.getOpenSpace().getOrientationTransformationOfZId();
                boolean sensor_boLocked =  sensorSettings.getOpenSpace().getLocked();
                boolean sensor_boClaimed = sensorSettings.getOpenSpace().isClaimed();

                structure.setDeviceSettings(sensor_boPosition,orientationTransormationOfX,orientationTransormationOfY,orientationTransormationOfZ,sensor_boLocked,sensor_boClaimed,true);
                // Final so the completion handler can read the device's response from this same
                // command.
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(structure);
                // The handler is attached to the callback, and the callback is installed as both
                // status and completion handler on the command below. Completion therefore reaches
                // this code through the callback.
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        // Posts the work to the UI thread before touching dbHelper, the peripheral
                        // and the listener. myActivity must still be non-null when the command
                        // completes.
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                // Runs before the error check, so the connection is closed on
                                // success and on failure alike.
                                applicationHelper.closeCurrentConnection();
                                // Success needs both a null error and a non-null response. A null
                                // response with no error takes the failure path.
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = command.getiAlertResponse();
                                    // What gets stored is the structure the device returned, not
                                    // the one that was sent.
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // stepNumber is read again at completion time. If it changed
                                    // while the write was in flight, or the listener is null, the
                                    // data is still saved but the step does not advance.
                                    if (RegistrationStepFragment.this.mListener != null&& stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 112);
                                        // The step passed here matches the second value given to
                                        // removeFromLists on the line above.
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    // On failure nothing is saved, and the flow moves to step 113
                                    // instead of 112.
                                    if (RegistrationStepFragment.this.mListener != null&& stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 113);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);

            }else  if (sensorSettings.isUseExisting())  {

                // Same write as the baseline branch, except that setStartNewBaseline is not
                // called.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);

                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                structure.setTag(sensorSettings.getNewTag());


                int sensor_boPosition = sensorSettings.getOpenSpace().getPositionId();
                int orientationTransormationOfX = sensorSettings.getOpenSpace().getOrientationTransformationOfXId();
                int orientationTransormationOfY = sensorSettings.getOpenSpace().getOrientationTransformationOfYId();
                int orientationTransormationOfZ = sensorSettings.getOpenSpace().getOrientationTransformationOfZId();
                boolean sensor_boLocked =  sensorSettings.getOpenSpace().getLocked();
                boolean sensor_boClaimed = sensorSettings.getOpenSpace().isClaimed();

                structure.setDeviceSettings(sensor_boPosition,orientationTransormationOfX,orientationTransormationOfY,orientationTransormationOfZ,sensor_boLocked,sensor_boClaimed,true);
                final ITTiAlert3SystemStructureWriteCommand command = new  ITTiAlert3SystemStructureWriteCommand(structure);

                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                applicationHelper.closeCurrentConnection();
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(109, 113);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);



            } else {

                // Threshold branch. It writes the OHS settings and the normal settings as one
                // compound command.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);

                // The OHS structure and the normal structure are both built from the same
                // advertising packet.
                ITTiAlert3OHSMutableSystemStructure ohsStructure = ITTiAlert3OHSMutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                /* Set OHS settings first */

                //Oil Level Threshold settings
                iAlert3OHSThresholdRecord alarmHigh = sensorSettings.getiAlert3OHSAlarmHighThresholdRecord();
                iAlert3OHSThresholdRecord warningHigh = sensorSettings.getiAlert3OHSWarningHighThresholdRecord();
                // All four OHS records must be non-null. Only the oil level setter uses the low
                // records.
                iAlert3OHSThresholdRecord warningLow = sensorSettings.getiAlert3OHSWarningLowThresholdRecord();
                iAlert3OHSThresholdRecord alarmLow= sensorSettings.getiAlert3OHSAlarmLowThresholdRecord();
                // Argument order is alarm low, warning low, alarm high, warning high. The RH,
                // dielectric and temperature setters below take only the high records, alarm
                // before warning.
                ohsStructure.setOilLevelThresholds(alarmLow.getOilLevelThreshold(),warningLow.getOilLevelThreshold(),alarmHigh.getOilLevelThreshold(),warningHigh.getOilLevelThreshold());

                //Relative Humidity Threshold settings
                ohsStructure.setRHThresholds(alarmHigh.getRHThreshold(),warningHigh.getRHThreshold());

                //Oil Dielectric threshold settings
                ohsStructure.setOilDielectricThresholds(alarmHigh.getOilDielectricThreshold(),warningHigh.getOilDielectricThreshold());

                // Oil Temperature threshold settings
                ohsStructure.setOilTemperatureThresholds(alarmHigh.getOilTemperatureThreshold(),warningHigh.getOilTemperatureThreshold());


                /* Set the rest (normal) sensor settings */

                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                // Tag and device settings are written only in the 111 flow. The 1110 threshold
                // branch skips them.
                structure.setTag(sensorSettings.getNewTag());


                int sensor_boPosition = sensorSettings.getOpenSpace().getPositionId();
                int orientationTransormationOfX = sensorSettings.getOpenSpace().getOrientationTransformationOfXId();
                int orientationTransormationOfY = sensorSettings.getOpenSpace().getOrientationTransformationOfYId();
                int orientationTransormationOfZ = sensorSettings.getOpenSpace().getOrientationTransformationOfZId();
                boolean sensor_boLocked =  sensorSettings.getOpenSpace().getLocked();
                boolean sensor_boClaimed = sensorSettings.getOpenSpace().isClaimed();

                structure.setDeviceSettings(sensor_boPosition,orientationTransormationOfX,orientationTransormationOfY,orientationTransormationOfZ,sensor_boLocked,sensor_boClaimed,true);

                iAlert3ThresholdRecord thresholdHigh = sensorSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdLow = sensorSettings.getiAlert3ThresholdLowRecord();

                // Argument order is high vibration, low vibration, high temperature, low
                // temperature.
                structure.setThresholds(thresholdHigh.getVibration(),thresholdLow.getVibration(),thresholdHigh.getTemperature(),thresholdLow.getTemperature());

                // The band configuration, smart-trend value and sensitivity all come from the high
                // record. The low record supplies only the vibration and temperature lows. Each
                // start and stop band is unboxed with intValue(), so none of them may be null.
                structure.setBandConfiguration(thresholdHigh.getStartBand1().intValue(),thresholdHigh.getStopBand1().intValue(),thresholdHigh.getBand1ThresholdInIps(),thresholdHigh.getStartBand2().intValue(),thresholdHigh.getStopBand2().intValue(),thresholdHigh.getBand2ThresholdInG());
                structure.setRunMinInG(thresholdHigh.getSmartTrendThresholdInG());
                structure.setRunningThresholdSensitivityPercentage(thresholdHigh.getRuntimeSensitivityThresholdInPercentage());


                //Create and execute a ITTBLECompoundCommand that consists of an ITTiAlert3OHSSystemStructureWriteCommand and an ITTiAlert3SystemStructureWriteCommand

                commands = new ArrayList<>();


                // Added to the list first, so it comes before the system write.
                ITTiAlert3OHSSystemStructureWriteCommand ohsWriteCommand = new ITTiAlert3OHSSystemStructureWriteCommand(ohsStructure);
                // This handler only persists data. It is not posted to the UI thread, does not
                // close the connection or change the step, and does nothing on failure.
                ohsWriteCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                        if (error == null && iAlertResponse != null) {

                            //Update and save iAlert3 system structure
                            ITTiAlert3SystemStructure ittStructure = ohsWriteCommand.getSystemStructure();
                            iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                            ObjectBox.saveiAlert3SystemStructure(structure);

                            dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                            ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                            //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(ohsWriteCommand.getiAlertResponse());
                                ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                            }
                        }
                    }
                });
                // When both writes succeed, each structure is saved twice: once here and once by
                // the system write's handler.
                commands.add(ohsWriteCommand);


                systemWriteCommand = new ITTiAlert3SystemStructureWriteCommand(structure);
                // Marks the shared callback complete when the system write, the last command in
                // the list, reports Completed.
                ITTBLECommand.ITTBLECommandStatusUpdate statusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus status) {
                        if (status == ITTBLECommand.ITTBLECommandStatus.Completed) {
                            callback.setComplete(true);
                        }
                    }
                };
                // In the compound flow this handler, not the callback, closes the connection and
                // moves the step. The callback gets no completion handler of its own in this
                // branch.
                ITTBLECommand.ITTBLECommandCompletionHandler handler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = systemWriteCommand.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(systemWriteCommand.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // This branch clears steps starting from 110 rather than 109.
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(110, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 111) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(110, 113);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                };
                // The one-second sync delay is set on the system write only, not on the OHS write.
                systemWriteCommand.setSyncDelayInSeconds(1L);
                systemWriteCommand.setCommandStatusHandler(statusUpdate);
                systemWriteCommand.setCommandCompletionHandler(handler);


                commands.add(systemWriteCommand);



                // The compound command receives the list in order: OHS write, then system write.
                ITTBLECompoundCommand  compoundCommand = ITTBLECompoundCommand.compoundCommandWithCommands(commands);

                // The callback receives the compound command's status and completion, while the
                // two inner commands keep their own handlers.
                compoundCommand.setCommandStatusHandler(callback);
                compoundCommand.setCommandCompletionHandler(callback);

                applicationHelper.executeCommand(compoundCommand, packet);

            }



        }

        else if (stepNumber == 1110) {
            // The 1110 baseline write sets only setStartNewBaseline. The tag and device settings
            // are not written.
            if (sensorSettings.isSetFromBaseline()) {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);
                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                structure.setStartNewBaseline(true);

                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(structure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                applicationHelper.closeCurrentConnection();
                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // Same flow as step 111 with the numbers scaled by ten. It
                                    // advances to 1120 on success and to 1130 on failure.
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1090, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1090, 1130);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);

            } else {

                // Same threshold write as step 111, but without setTag and setDeviceSettings.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);

                ITTiAlert3OHSMutableSystemStructure ohsStructure = ITTiAlert3OHSMutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                /* Set OHS settings first */

                //Oil Level Threshold settings
                iAlert3OHSThresholdRecord alarmHigh = sensorSettings.getiAlert3OHSAlarmHighThresholdRecord();
                iAlert3OHSThresholdRecord warningHigh = sensorSettings.getiAlert3OHSWarningHighThresholdRecord();
                iAlert3OHSThresholdRecord warningLow = sensorSettings.getiAlert3OHSWarningLowThresholdRecord();
                iAlert3OHSThresholdRecord alarmLow= sensorSettings.getiAlert3OHSAlarmLowThresholdRecord();
                ohsStructure.setOilLevelThresholds(alarmLow.getOilLevelThreshold(),warningLow.getOilLevelThreshold(),alarmHigh.getOilLevelThreshold(),warningHigh.getOilLevelThreshold());

                //Relative Humidity Threshold settings
                ohsStructure.setRHThresholds(alarmHigh.getRHThreshold(),warningHigh.getRHThreshold());

                //Oil Dielectric threshold settings
                ohsStructure.setOilDielectricThresholds(alarmHigh.getOilDielectricThreshold(),warningHigh.getOilDielectricThreshold());

                // Oil Temperature threshold settings
                ohsStructure.setOilTemperatureThresholds(alarmHigh.getOilTemperatureThreshold(),warningHigh.getOilTemperatureThreshold());


                /* Set the rest (normal) sensor settings */

                ITTiAlert3MutableSystemStructure structure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket());

                // Both threshold records must be non-null. The band values are unboxed exactly as
                // in the step 111 branch.
                iAlert3ThresholdRecord thresholdHigh = sensorSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdLow = sensorSettings.getiAlert3ThresholdLowRecord();

                structure.setThresholds(thresholdHigh.getVibration(),thresholdLow.getVibration(),thresholdHigh.getTemperature(),thresholdLow.getTemperature());

                structure.setBandConfiguration(thresholdHigh.getStartBand1().intValue(),thresholdHigh.getStopBand1().intValue(),thresholdHigh.getBand1ThresholdInIps(),thresholdHigh.getStartBand2().intValue(),thresholdHigh.getStopBand2().intValue(),thresholdHigh.getBand2ThresholdInG());
                structure.setRunMinInG(thresholdHigh.getSmartTrendThresholdInG());
                structure.setRunningThresholdSensitivityPercentage(thresholdHigh.getRuntimeSensitivityThresholdInPercentage());


                //Create and execute a ITTBLECompoundCommand that consists of an ITTiAlert3OHSSystemStructureWriteCommand and an ITTiAlert3SystemStructureWriteCommand

                commands = new ArrayList<>();


                // OHS write comes first, and its handler only persists, as in the step 111 branch.
                ITTiAlert3OHSSystemStructureWriteCommand ohsWriteCommand = new ITTiAlert3OHSSystemStructureWriteCommand(ohsStructure);
                ohsWriteCommand.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                        if (error == null && iAlertResponse != null) {

                            //Update and save iAlert3 system structure
                            ITTiAlert3SystemStructure ittStructure = ohsWriteCommand.getSystemStructure();
                            iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                            ObjectBox.saveiAlert3SystemStructure(structure);

                            dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                            ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                            //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                            if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(ohsWriteCommand.getiAlertResponse());
                                ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                            }
                        }
                    }
                });
                commands.add(ohsWriteCommand);


                // Assigned once in this branch, keeping it capturable by the handlers below.
                systemWriteCommand = new ITTiAlert3SystemStructureWriteCommand(structure);
                ITTBLECommand.ITTBLECommandStatusUpdate statusUpdate = new ITTBLECommand.ITTBLECommandStatusUpdate() {
                    @Override
                    public void onITTBLECommandStatusChanged(ITTBLECommand.ITTBLECommandStatus status) {
                        if (status == ITTBLECommand.ITTBLECommandStatus.Completed) {
                            callback.setComplete(true);
                        }
                    }
                };
                ITTBLECommand.ITTBLECommandCompletionHandler handler = new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(final Object error, Object iAlertResponse) {
                        myActivity.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();

                                if (error == null && iAlertResponse != null) {

                                    //Update and save iAlert3 system structure
                                    ITTiAlert3SystemStructure ittStructure = systemWriteCommand.getiAlertResponse();
                                    iAlert3SystemStructure structure = new iAlert3SystemStructure(ittStructure);
                                    ObjectBox.saveiAlert3SystemStructure(structure);

                                    dbHelper.addOpenSpace(deviceName,structure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor)peripheral).setSystemStructure(structure);

                                    //If it is an iAlert3OHS sensor, update and save the iAlert3OHS system structure
                                    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){

                                        iAlert3OHSSystemStructure ohsStructure = new iAlert3OHSSystemStructure(systemWriteCommand.getOHSSystemStructure());
                                        ObjectBox.saveiAlert3OHSSystemStructure(ohsStructure);


                                        ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(ohsStructure);
                                    }

                                    // Clears from 1100, matching the 110 used by the step 111
                                    // threshold branch.
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1100, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (RegistrationStepFragment.this.mListener != null && stepNumber == 1110) {

                                        //after it is sent -> update steps in list
                                        myActivity.removeFromLists(1100, 1130);
                                        //error ->  show error message before the next step
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                    }
                };
                // One-second sync delay on the system write only.
                systemWriteCommand.setSyncDelayInSeconds(1L);
                systemWriteCommand.setCommandStatusHandler(statusUpdate);
                systemWriteCommand.setCommandCompletionHandler(handler);


                commands.add(systemWriteCommand);



                ITTBLECompoundCommand  compoundCommand = ITTBLECompoundCommand.compoundCommandWithCommands(commands);

                compoundCommand.setCommandStatusHandler(callback);
                compoundCommand.setCommandCompletionHandler(callback);

                applicationHelper.executeCommand(compoundCommand, packet);

            }

        }
        // Reached right after a command is queued, or with nothing sent for other step numbers, so
        // true means neither success nor that a write happened.
        return true;
    }

    /**
     * Writes the given settings to the connected iAlert3 sensor. The fields written depend on the
     * current step; on completion the connection is closed and the next step is shown.
     */
    public boolean sendSetiAlert3SensorSettingsCommand(final SensorRegistrationCommands.SensorSettings pairingSettings) {
        // Only some branches assign this, each from `pairingSettings` just before
        // `setDeviceSettings` reads it.
        SensorOpenSpace sensorOpenSpace;
        // Only scanning is skipped when this is null. Every branch below calls `applicationHelper`
        // without a check.
        if (applicationHelper != null)
            applicationHelper.stopScan();
        // Full registration. The tag and open-space settings are written together with a baseline
        // start, the existing settings, or new thresholds, depending on the pairing settings.
        if (stepNumber == 111) {
            // Sensor types are compared by enum ordinal. OHS sensors are handed to their own
            // method, and none of the branches below runs for them.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) sendSetiAlert3OHSSensorSettingsCommand(pairingSettings);
            else if(pairingSettings.isSetFromBaseline()) {
                // The callback receives status and completion events from the command, then passes
                // completion on to the handler set below.
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                // Starts from the structure built from the last advertising packet, so fields not
                // set below keep the values taken from it. The cast needs `packet` to be non-null
                // and to hold an iAlert3 advertising packet.
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                // This branch differs from the "use existing" branch only by this flag. It also
                // writes no thresholds.
                mutableStructure.setStartNewBaseline(true);
                mutableStructure.setTag(pairingSettings.getNewTag());
                sensorOpenSpace = pairingSettings.getOpenSpace();
                mutableStructure.setDeviceSettings(
                        sensorOpenSpace.getPositionId(),
                        sensorOpenSpace.getOrientationTransformationOfXId(),
                        sensorOpenSpace.getOrientationTransformationOfYId(),
                        sensorOpenSpace.getOrientationTransformationOfZId(),
                        sensorOpenSpace.getLocked(),
                        sensorOpenSpace.isClaimed(),
                        true
                );
                // The command keeps `mutableStructure` as it stands here, so every setter must run
                // before this line.
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                // This must be set on the callback before the command runs, or a fast completion
                // would have no handler to forward to.
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        // The completion may arrive off the main thread. Saving, peripheral
                        // updates and fragment navigation are done on the UI thread.
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The connection is closed first on every outcome, before the
                                // result is checked.
                                applicationHelper.closeCurrentConnection();
                                // A write only counts as successful when there is no error and
                                // there is response data. Anything else goes to the failure step.
                                if ((error == null) && (data != null)) {
                                    // What gets stored is the structure the sensor returned, not
                                    // `mutableStructure`, so local state follows the device.
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    // `peripheral` must be an iAlert3 sensor, or the cast below
                                    // throws after the save has already happened.
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    // `stepNumber` is checked again because it may have changed
                                    // since the write started. The step lists and navigation are
                                    // only touched if this step is still current.
                                    if (mListener != null && stepNumber == 111) {
                                        // The lists are pruned before navigating. The first
                                        // argument is 109 in the baseline and existing-settings
                                        // paths and 110 in the threshold path.
                                        myActivity.removeFromLists(109, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    // Failure leads to step 113 instead of 112. Nothing is saved.
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                // The callback is registered both as status handler and as completion handler. It
                // forwards completion to the handler set above.
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                // The write runs asynchronously. This method returns before the result is known.
                applicationHelper.executeCommand(command, packet);
            } else if (pairingSettings.isUseExisting()) {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                mutableStructure.setTag(pairingSettings.getNewTag());
                sensorOpenSpace = pairingSettings.getOpenSpace();
                mutableStructure.setDeviceSettings(
                        sensorOpenSpace.getPositionId(),
                        sensorOpenSpace.getOrientationTransformationOfXId(),
                        sensorOpenSpace.getOrientationTransformationOfYId(),
                        sensorOpenSpace.getOrientationTransformationOfZId(),
                        sensorOpenSpace.getLocked(),
                        sensorOpenSpace.isClaimed(),
                        true
                );
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(109, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(109, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);
            } else {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                mutableStructure.setTag(pairingSettings.getNewTag());
                sensorOpenSpace = pairingSettings.getOpenSpace();
                mutableStructure.setDeviceSettings(
                        sensorOpenSpace.getPositionId(),
                        sensorOpenSpace.getOrientationTransformationOfXId(),
                        sensorOpenSpace.getOrientationTransformationOfYId(),
                        sensorOpenSpace.getOrientationTransformationOfZId(),
                        sensorOpenSpace.getLocked(),
                        sensorOpenSpace.isClaimed(),
                        true
                );
                // Both records must be non-null. The low record supplies only the low vibration
                // and temperature limits, and every other value comes from the high record.
                iAlert3ThresholdRecord thresholdRecordHigh = pairingSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdRecordLow = pairingSettings.getiAlert3ThresholdLowRecord();
                // Arguments are high vibration, low vibration, high temperature, low temperature,
                // in that order.
                mutableStructure.setThresholds(
                        thresholdRecordHigh.getVibration(),
                        thresholdRecordLow.getVibration(),
                        thresholdRecordHigh.getTemperature(),
                        thresholdRecordLow.getTemperature()
                );
                // The band start and stop values are boxed, so a null one throws when unboxed
                // here.
                mutableStructure.setBandConfiguration(
                        thresholdRecordHigh.getStartBand1().intValue(),
                        thresholdRecordHigh.getStopBand1().intValue(),
                        thresholdRecordHigh.getBand1ThresholdInIps(),
                        thresholdRecordHigh.getStartBand2().intValue(),
                        thresholdRecordHigh.getStopBand2().intValue(),
                        thresholdRecordHigh.getBand2ThresholdInG()
                );
                mutableStructure.setRunMinInG(thresholdRecordHigh.getSmartTrendThresholdInG());
                mutableStructure.setRunningThresholdSensitivityPercentage(thresholdRecordHigh.getRuntimeSensitivityThresholdInPercentage());
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 111) {
                                        // The threshold path prunes from 110 instead of 109.
                                        myActivity.removeFromLists(110, 112);
                                        mListener.onFragmentInteraction(112);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 111) {
                                        myActivity.removeFromLists(110, 113);
                                        mListener.onFragmentInteraction(113);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);
            }
        } else if (stepNumber == 1110) {
            // As in step 111, OHS sensors are handed off before anything is written.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) sendSetiAlert3OHSSensorSettingsCommand(pairingSettings);
            else if(pairingSettings.isSetFromBaseline()) {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                // Only the baseline flag changes. Everything else is written back as it came from
                // the packet.
                mutableStructure.setStartNewBaseline(true);
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 1110) {
                                        // This flow prunes from 1090 in the baseline path and from
                                        // 1100 in the threshold path.
                                        myActivity.removeFromLists(1090, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 1110) {
                                        myActivity.removeFromLists(1090, 1130);
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);
            } else {
                final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                        getActivity(),
                        this
                );
                ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
                iAlert3ThresholdRecord thresholdRecordHigh = pairingSettings.getiAlert3ThresholdHighRecord();
                iAlert3ThresholdRecord thresholdRecordLow = pairingSettings.getiAlert3ThresholdLowRecord();
                mutableStructure.setThresholds(
                        thresholdRecordHigh.getVibration(), thresholdRecordLow.getVibration(),
                        thresholdRecordHigh.getTemperature(), thresholdRecordLow.getTemperature()
                );
                mutableStructure.setBandConfiguration(
                        thresholdRecordHigh.getStartBand1().intValue(), thresholdRecordHigh.getStopBand1().intValue(),
                        thresholdRecordHigh.getBand1ThresholdInIps(), thresholdRecordHigh.getStartBand2().intValue(),
                        thresholdRecordHigh.getStopBand2().intValue(), thresholdRecordHigh.getBand2ThresholdInG()
                );
                mutableStructure.setRunMinInG(thresholdRecordHigh.getSmartTrendThresholdInG());
                mutableStructure.setRunningThresholdSensitivityPercentage(thresholdRecordHigh.getRuntimeSensitivityThresholdInPercentage());
                final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
                callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                    @Override
                    public void onITTBLECommandCompleted(Object error, Object data) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                applicationHelper.closeCurrentConnection();
                                if ((error == null) && (data != null)) {
                                    ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                    iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                    ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                    dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                    ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                    if (mListener != null && stepNumber == 1110) {
                                        myActivity.removeFromLists(1100, 1120);
                                        mListener.onFragmentInteraction(1120);
                                    }
                                } else {
                                    if (mListener != null && stepNumber == 1110) {
                                        myActivity.removeFromLists(1100, 1130);
                                        mListener.onFragmentInteraction(1130);
                                    }
                                }
                            }
                        });
                    }
                });
                command.setCommandStatusHandler(callback);
                command.setCommandCompletionHandler(callback);
                applicationHelper.executeCommand(command, packet);
            }
        } else if (stepNumber == 11100) {
            final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                    getActivity(),
                    this
            );
            ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            sensorOpenSpace = pairingSettings.getOpenSpace();
            mutableStructure.setDeviceSettings(
                    sensorOpenSpace.getPositionId(),
                    sensorOpenSpace.getOrientationTransformationOfXId(),
                    sensorOpenSpace.getOrientationTransformationOfYId(),
                    sensorOpenSpace.getOrientationTransformationOfZId(),
                    sensorOpenSpace.getLocked(),
                    sensorOpenSpace.isClaimed(),
                    true
            );
            final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
            callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object data) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applicationHelper.closeCurrentConnection();
                            if ((error == null) && (data != null)) {
                                ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                // For OHS sensors the OHS structure returned by the same command
                                // is stored and attached as well. `peripheral` must then be an oil
                                // health sensor.
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    iAlert3OHSSystemStructure retrievedOHSSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(retrievedOHSSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(retrievedOHSSystemStructure);
                                }
                                if (mListener != null && stepNumber == 11100) {
                                    // This flow always prunes from 5200, whichever step led here.
                                    myActivity.removeFromLists(5200, 11200);
                                    mListener.onFragmentInteraction(11200);
                                }
                            } else {
                                if (mListener != null && stepNumber == 11100) {
                                    myActivity.removeFromLists(5200, 11300);
                                    mListener.onFragmentInteraction(11300);
                                }
                            }
                        }
                    });
                }
            });
            command.setCommandStatusHandler(callback);
            command.setCommandCompletionHandler(callback);
            applicationHelper.executeCommand(command, packet);
        } else if (stepNumber == 111000) {
            final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(
                    getActivity(),
                    this
            );
            // Only the tag is changed. Device settings and thresholds are written back as they
            // came from the packet.
            ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());
            mutableStructure.setTag(pairingSettings.getNewTag());
            final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);
            callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object data) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applicationHelper.closeCurrentConnection();
                            if ((error == null) && (data != null)) {
                                ITTiAlert3SystemStructure iAlert3SystemStructure = command.getiAlertResponse();
                                iAlert3SystemStructure retrievedSystemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(retrievedSystemStructure);
                                dbHelper.addOpenSpace(deviceName, retrievedSystemStructure.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral).setSystemStructure(retrievedSystemStructure);
                                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                                    iAlert3OHSSystemStructure retrievedOHSSystemStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(retrievedOHSSystemStructure);
                                    ((ITTiAlert3OilHealthSensor) peripheral).setOhsSystemStructure(retrievedOHSSystemStructure);
                                }
                                if (mListener != null && stepNumber == 111000) {
                                    // the step shown before this one is the last registered step
                                    int lastIndex = myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1).intValue();
                                    myActivity.removeFromLists(lastIndex, 112000);
                                    mListener.onFragmentInteraction(112000);
                                }
                            } else {
                                if (mListener != null  && stepNumber == 111000) {
                                    // If `registrationSteps` is empty, this throws before the
                                    // wizard moves on.
                                    int lastIndex = myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1).intValue();
                                    myActivity.removeFromLists(lastIndex, 113000);
                                    mListener.onFragmentInteraction(113000);
                                }
                            }
                        }
                    });
                }
            });
            command.setCommandStatusHandler(callback);
            command.setCommandCompletionHandler(callback);
            applicationHelper.executeCommand(command, packet);
        }
        // Always true, also when `stepNumber` matches no flow and nothing was sent. The write
        // result only shows up through the completion handlers.
        return true;
    }

    /**
     * What is written depends on stepNumber: at 111 the tag alone or the tag plus thresholds, at
     * 1110 the thresholds alone, at 111000 the tag alone. Any other step only stops the scan.
     * Success moves to the step ending in 2 (112, 1120, 112000) and failure to the one ending in
     * 3.
     */
    public void sendSetPressureSensorSettingsCommand(final SensorRegistrationCommands.SensorSettings settings) {
        mService = myActivity.mService;
        if (applicationHelper != null) {
            applicationHelper.stopScan();
        }
        if (stepNumber == 111) {

            if (settings.isUseExisting()) {
                mService.sendPressureTag(deviceName, new PressureTagWriteCallBack(new SensorUpdateCallback(getActivity(), this), settings.getNewTag()) {
                    @Override
                    public void completionHandler(Object o) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null or false result counts as failure; any non-Boolean result
                                // would fail the cast.
                                if (o != null && (boolean) o) {
                                    if (mListener != null) {
                                        // stepNumber is checked again because the callback runs
                                        // later; if the fragment has moved to another step, no
                                        // navigation happens.
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(109, 112);
                                            mListener.onFragmentInteraction(112);

                                        }
                                    }
                                } else {
                                    if (mListener != null) {
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(109, 113);
                                            mListener.onFragmentInteraction(113);

                                        }
                                    }
                                }
                            }
                        });


                        // This runs on the callback's thread right after posting, so the link may
                        // drop before the posted runnable has run.
                        mService.disconnect();


                    }


                });
            } else {
                mService.setPressureSensorSettings(deviceName, new PressureTagThresholdsWriteCallback(new SensorUpdateCallback(getActivity(), this), settings.getNewTag(), settings.getThresholds()) {
                    @Override
                    public void completionHandler(Object o) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (o != null && (boolean) o) {
                                    if (mListener != null) {
                                        // Thresholds are stored and uploaded only on success and
                                        // only while a listener is attached; without one, nothing
                                        // is persisted.
                                        dbHelper.updatePressureSensorThresholds(deviceName, settings.getThresholds());
                                        mqtt.mqttUpload(settings.getThresholds().toData(), "ialert/pressure_thresholds/", deviceName, 0, 0L, myActivity);
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(110, 112);
                                            mListener.onFragmentInteraction(112);

                                        }
                                    }
                                } else {
                                    if (mListener != null) {
                                        if (stepNumber == 111) {

                                            myActivity.removeFromLists(110, 113);
                                            mListener.onFragmentInteraction(113);

                                        }
                                    }
                                }
                            }
                        });


                        mService.disconnect();


                    }


                });
            }
        } else if (stepNumber == 1110) {
            // This step writes thresholds only, leaving the tag unchanged.
            mService.writePressureThresholds(deviceName, new PressureThresholdsWriteCallback(new SensorUpdateCallback(getActivity(), this), settings.getThresholds()) {
                @Override
                public void completionHandler(Object o) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (o != null && (boolean) o) {
                                if (mListener != null) {
                                    dbHelper.updatePressureSensorThresholds(deviceName, settings.getThresholds());
                                    mqtt.mqttUpload(settings.getThresholds().toData(), "ialert/pressure_thresholds/", deviceName, 0, 0L, myActivity);
                                    if (stepNumber == 1110) {

                                        myActivity.removeFromLists(1100, 1120);
                                        mListener.onFragmentInteraction(1120);

                                    }
                                }
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 1110) {

                                        myActivity.removeFromLists(1100, 1130);
                                        mListener.onFragmentInteraction(1130);

                                    }
                                }
                            }
                        }
                    });


                    mService.disconnect();


                }


            });
        } else if (stepNumber == 111000) {
            mService.sendPressureTag(deviceName, new PressureTagWriteCallBack(new SensorUpdateCallback(getActivity(), this), settings.getNewTag()) {
                @Override
                public void completionHandler(Object o) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (o != null && (boolean) o) {
                                if (mListener != null) {
                                    if (stepNumber == 111000) {

                                        // The first argument is the last entry of
                                        // registrationSteps, so that list must not be empty here.
                                        myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1), 112000);
                                        mListener.onFragmentInteraction(112000);

                                    }
                                }
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 111000) {

                                        myActivity.removeFromLists(myActivity.registrationSteps.get(myActivity.registrationSteps.size() - 1), 113000);
                                        mListener.onFragmentInteraction(113000);

                                    }
                                }
                            }
                        }
                    });


                    mService.disconnect();


                }


            });
        }
    }

    /**
     * Always returns true, even when the sensor type matches neither branch; the real outcome
     * arrives later through the write callbacks. The peripheral looked up by deviceName must
     * exist, since its type is read at once.
     */
    public boolean sendSetSensorSettingsReplaceCommand(final SensorRegistrationCommands.SensorSettings settings) {
        // This local shadows the field of the same name; the callbacks below deliberately use
        // RegistrationStepFragment.this.peripheral, so they update the field, not this lookup.
        ITTPeripheral peripheral = ScanScreenHelper.getPeripheral(deviceName);
        mService = myActivity.mService;
        if (applicationHelper != null) {
            applicationHelper.stopScan();
        }
        // Types are compared by ordinal. A type that is neither iAlert2 nor iAlert3 sends nothing.
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {

            mService.setSensorSettings(deviceName, new TagOpenSpaceThresholdHighLowWriteCallback(new SensorUpdateCallback(getActivity(), this), settings.getNewTag(), settings.getOpenSpace(), settings.getmRecordHigh(), settings.getmRecordLow()) {
                @Override
                public void completionHandler(Object o) {

                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (o != null && (boolean) o) {
                                dbHelper.addOpenSpace(deviceName, settings.getOpenSpace());
                                if (stepNumber == 111) {
                                    // Only steps 111 and 1110000 update an in-memory peripheral;
                                    // the database is updated for every step.
                                    RegistrationStepFragment.this.peripheral.setSensorOpenSpace(settings.getOpenSpace());
                                }
                                if (stepNumber == 1110000) {
                                    newPeripheral.setSensorOpenSpace(settings.getOpenSpace());
                                }
                                // The device name is stamped on both records before they are
                                // stored, so the stored rows belong to this device.
                                settings.getmRecordHigh().setDeviceName(deviceName);
                                settings.getmRecordLow().setDeviceName(deviceName);
                                dbHelper.updaterthresoldHigh(settings.getmRecordHigh());
                                dbHelper.updaterthresoldlow(settings.getmRecordLow());

                                mqtt.mqttUpload(settings.getmRecordHigh().toData(), "ialert/threshold_high/", deviceName, 0, 0L, myActivity);
                                mqtt.mqttUpload(settings.getmRecordLow().toData(), "ialert/threshold_low/", deviceName, 0, 0L, myActivity);
                                mqtt.mqttUpload(settings.getOpenSpace().getOpenSpaceBytes(), "ialert/device_information/", deviceName, 0, 0L, myActivity);

                                // Success does not navigate here; it shows a progress dialog and
                                // hands over to replaceUserSensor, with the current step saved
                                // first as the previous step.
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                                dialog.setMessage(getString(R.string.replacing_sensor));
                                dialog.setTextSize(18.0F);
                                replaceUserSensor();
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 111) {

                                        // Failure leads to 113 from step 111 and to 1130000 from
                                        // step 1110000; other steps stay where they are.
                                        myActivity.removeFromLists(43, 113);
                                        mListener.onFragmentInteraction(113);

                                    }
                                    if (stepNumber == 1110000) {

                                        myActivity.removeFromLists(4300, 1130000);
                                        mListener.onFragmentInteraction(1130000);

                                    }
                                }
                            }
                        }
                    });

                    mService.disconnect();


                }


            });
        }
        if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {

            // iAlert3 sensors are written through a command object instead of a service call with
            // a write callback.
            final iAlert3SensorUpdateCallback callback = new iAlert3SensorUpdateCallback(getActivity(), this);
            ITTiAlert3MutableSystemStructure systemStructure = settings.getMutableSystemStructure();
            final ITTiAlert3SystemStructureWriteCommand systemStructureWriteCommand = new ITTiAlert3SystemStructureWriteCommand(systemStructure);
            callback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(Object error, Object iAlertResponse) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connection is closed first, on the UI thread, whatever the
                            // outcome.
                            applicationHelper.closeCurrentConnection();
                            // Success needs both no error and a response. The stored structure is
                            // read back from the command, not taken from the response argument.
                            if (error == null && iAlertResponse != null) {
                                ITTiAlert3SystemStructure iAlert3SystemStructure = systemStructureWriteCommand.getiAlertResponse();
                                // The sensor model is wrapped in the app's own structure type
                                // before it is saved to ObjectBox and its open space is recorded.
                                iAlert3SystemStructure systemStructure = new iAlert3SystemStructure(iAlert3SystemStructure);
                                ObjectBox.saveiAlert3SystemStructure(systemStructure);
                                dbHelper.addOpenSpace(deviceName, systemStructure.getSensorOpenSpace());
                                if (stepNumber == 111) {
                                    ((ITTiAlert3Sensor) RegistrationStepFragment.this.peripheral).setSystemStructure(systemStructure);
                                }
                                if (stepNumber == 1110000) {
                                    ((ITTiAlert3Sensor) newPeripheral).setSystemStructure(systemStructure);
                                }
                                dialog = new SimpleDialog(getActivity());
                                dialog.show();
                                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                                dialog.setMessage(getString(R.string.replacing_sensor));
                                dialog.setTextSize(18.0F);
                                replaceUserSensor();
                            } else {
                                if (mListener != null) {
                                    if (stepNumber == 111) {

                                        myActivity.removeFromLists(43, 113);
                                        mListener.onFragmentInteraction(113);

                                    }
                                    if (stepNumber == 1110000) {

                                        myActivity.removeFromLists(4300, 1130000);
                                        mListener.onFragmentInteraction(1130000);

                                    }
                                }
                            }
                        }
                    });
                }
            });

            // Both handlers are attached before executeCommand, so status updates and completion
            // both go through the callback set up above.
            systemStructureWriteCommand.setCommandStatusHandler(callback);
            systemStructureWriteCommand.setCommandCompletionHandler(callback);
            applicationHelper.executeCommand(systemStructureWriteCommand, settings.getNewPacket());
        }
        return true;
    }

    /**
     * Maps the checked button to componentTypeMode: driven 1, driver 2, intermediate 3. If none is
     * checked, the previous mode is kept.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (drivenButton.isChecked()) {
            componentTypeMode = 1;
        } else if (driverButton.isChecked()) {
            componentTypeMode = 2;
        } else if (intermediateButton.isChecked()) {
            componentTypeMode = 3;
        }
        int plantSelectedPosition = searchPlantSpinner.getSelectedItemPosition();
        // Area and zone stay at 0 when visibility is null or the spinner is hidden.
        int areaSelectedPosition = 0;
        int zoneSelectedPosition = 0;
        if (visibility != null) {
            // Both the "areas" and "zones" keys must be present whenever visibility is set,
            // because a missing key would unbox null.
            if (visibility.get("areas")) {
                areaSelectedPosition = searchAreaSpinner.getSelectedItemPosition();
                // A position equal to the adapter count lies past the adapter's items and is
                // treated as 0. For example, with 3 areas, position 3 becomes 0.
                if (areaSelectedPosition == areaAdapter.getCount())
                    areaSelectedPosition = 0;
            }
            if (visibility.get("zones")) {
                zoneSelectedPosition = searchZoneSpinner.getSelectedItemPosition();
                if (zoneSelectedPosition == zoneAdapter.getCount())
                    zoneSelectedPosition = 0;
            }
        }
        // The last plant entry stands for all plants
        filterSelectedAssetsByQueryTextAndComponentType(plantSelectedPosition == plantAdapter.getCount()
                ? AssetSettings.getAllAssets()
                : AssetSettings.getAllSelectedAssets(plantSelectedPosition, areaSelectedPosition, zoneSelectedPosition));
        // The button title is refreshed only after the filtered list is rebuilt.
        setCreateNewButtonTitle();
    }

    /**
     * Builds the zone, area and plant spinners in that order. Zone and area start with only "any"
     * and the hint, and are filled later by the plant and area listeners. view, myActivity and the
     * colour and font fields must be set before this runs.
     */
    private void setUpHierarchySpinners() {
        //Zone spinner
        searchZoneSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_step5_screen516_zone);
        final List<String> zones = new ArrayList<String>();
        zones.add(getResources().getString(R.string.register_select_any_zone));
        zones.add(getResources().getString(R.string.register_select_zone));
        // All three spinners share one list layout. Index 0 is the "any" entry, the real entries
        // follow, and the last index is the hint. getCount() leaves the hint out, so a selected
        // position equal to getCount() means nothing has been chosen yet.
        final ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, zones) {
            private int selection = zones.size() - 1;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The hint row in the closed spinner gets larger text in backgroundColor. Alpha is
                // set only while the spinner is enabled, so a disabled spinner's row keeps its
                // previous alpha. Other rows use 0xDE000000, which is black at alpha 0xDE, about
                // 87%.
                if (position == zones.size() - 1) {
                    if (searchZoneSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(0.8f);
                    }
                    ((TextView) view).setTextSize(19);
                    ((TextView) view).setTextColor(backgroundColor);

                } else {
                    if (searchZoneSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(1.0f);
                    }
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTextColor(0xDE000000);
                }

                ((TextView) view).setPadding(14, 0, -14, 0);
                // getView is asked for the row shown in the closed spinner, so this remembers that
                // position for getDropDownView to highlight. It starts at the hint index.
                selection = position;
                return view;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View dropDownView = super.getDropDownView(position, convertView, parent);
                // Position 0 is the "any" entry, styled bold and larger. The hint never reaches
                // the dropdown because getCount() excludes it.
                if (position == 0) {
                    ((TextView) dropDownView).setTextSize(20);
                    ((TextView) dropDownView).setTypeface(fontBold);
                    ((TextView) dropDownView).setTextColor(backgroundColor);
                } else {
                    ((TextView) dropDownView).setTextSize(16);
                    ((TextView) dropDownView).setTypeface(fontNormal);
                    ((TextView) dropDownView).setTextColor(0xDE000000);
                }
                if (position == selection) {
                    dropDownView.setBackgroundColor(selectionColor);
                } else {
                    dropDownView.setBackgroundColor(nonSelectionColor);
                }
                return dropDownView;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.zoneAdapter = (ArrayAdapter) zoneAdapter;
        searchZoneSpinner.setAdapter(zoneAdapter);
        // Position getCount() is the hidden hint row, one past the last visible entry. Selecting
        // it shows the hint in the closed spinner without offering it in the dropdown.
        searchZoneSpinner.setSelection(zoneAdapter.getCount()); //display hint
        if (!myActivity.is510Visible) {
            // Outside the 510 screen the spinner is forced back to the hint after 60 ms if its
            // selection has moved off it. The zone, area and plant resets run at 60, 80 and 100 ms
            // respectively.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchZoneSpinner.getSelectedItemPosition() != zoneAdapter.getCount()) {
                        searchZoneSpinner.setSelection(zoneAdapter.getCount());

                    }
                }
            }, 60);
        }
        searchZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int x, long l) {
                if (myActivity.is510Visible) {
                    int plantId = searchPlantSpinner.getSelectedItemPosition();
                    //noinspection ConstantConditions
                    if (plantId == searchPlantSpinner.getAdapter().getCount()) {
                        plantId = 0;
                    }
                    int areaId = 0;
                    // The area position is read only when the area spinner is shown, so a hidden
                    // area level always filters with 0. When visibility is non-null it must hold a
                    // value for every key read here, because each get is unboxed to a boolean.
                    if (visibility != null && visibility.get("areas")) {
                        areaId = searchAreaSpinner.getSelectedItemPosition();
                        if (areaId == searchAreaSpinner.getAdapter().getCount()) {
                            areaId = 0;
                        }
                    }
                    int zoneId = x;
                    // With three zones the list is [any, z1, z2, z3, hint] and getCount() is 4. So
                    // x == 4 is the hint and becomes 0, while x from 1 to 3 passes through as the
                    // zone position.
                    if (visibility != null && visibility.get("zones") && x == zoneAdapter.getCount()) {
                        zoneId = 0;
                    }
                    // The values passed are spinner positions, so 0 stands for "any" and n for the
                    // nth hierarchy entry at that level.
                    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(plantId, areaId, zoneId);
                    filterSelectedAssetsByQueryTextAndComponentType(assets);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Hiding zones leaves plant and area sharing a weight sum of 2. The area block below runs
        // later and sets 1 when areas are hidden too, so it must stay after this one.
        if (visibility != null && !visibility.get("zones")) {
            view.findViewById(R.id.register_step5_zonespinner_container_screen516).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.line_1)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.register_step5_spinner_container_screen516)).setWeightSum(2.0f);
        }
        //Area spinner
        searchAreaSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_step5_screen516_area);
        final List<String> areas = new ArrayList<>();
        areas.add(getResources().getString(R.string.register_select_any_area));
        areas.add(getResources().getString(R.string.register_select_area));
        final ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, areas) {
            private int selection = areas.size() - 1;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == areas.size() - 1) {
                    if (searchAreaSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(0.8f);
                    }
                    ((TextView) view).setTextSize(19);
                    ((TextView) view).setTextColor(backgroundColor);
                } else {
                    if (searchAreaSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(1.0f);
                    }
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTextColor(0xDE000000);
                }

                ((TextView) view).setPadding(24, 0, -8, 0);
                selection = position;
                return view;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View dropDownView = super.getDropDownView(position, convertView, parent);
                if (position == 0) {
                    ((TextView) dropDownView).setTextSize(20);
                    ((TextView) dropDownView).setTypeface(fontBold);
                    ((TextView) dropDownView).setTextColor(backgroundColor);
                } else {
                    ((TextView) dropDownView).setTextSize(16);
                    ((TextView) dropDownView).setTypeface(fontNormal);
                    ((TextView) dropDownView).setTextColor(0xDE000000);
                }
                if (position == selection) {
                    dropDownView.setBackgroundColor(selectionColor);
                } else {
                    dropDownView.setBackgroundColor(nonSelectionColor);
                }
                return dropDownView;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.areaAdapter = (ArrayAdapter) areaAdapter;
        searchAreaSpinner.setAdapter(areaAdapter);
        searchAreaSpinner.setSelection(areaAdapter.getCount()); //display hint
        if (!myActivity.is510Visible) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchAreaSpinner.getSelectedItemPosition() != areaAdapter.getCount()) {
                        searchAreaSpinner.setSelection(areaAdapter.getCount());
                    }
                }
            }, 80);
        }
        searchAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int x, long l) {
                if (myActivity.is510Visible) {
                    // When the area hint is selected, zones collapse to "any" plus the hint. The
                    // zone spinner shows the hint and stays disabled and dimmed until an area is
                    // chosen.
                    if (x == areaAdapter.getCount()) {
                        if (visibility != null && visibility.get("zones")) {
                            zoneAdapter.clear();
                            zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                            zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                            searchZoneSpinner.setAdapter(zoneAdapter);
                            searchZoneSpinner.setSelection(zoneAdapter.getCount());
                            searchZoneSpinner.setEnabled(false);
                            searchZoneSpinner.setAlpha(0.5f);
                        }
                    } else {
                        searchZoneSpinner.setEnabled(true);
                        searchZoneSpinner.setAlpha(1.0f);
                        // Choosing "any area" enables the zone spinner but offers only "any zone",
                        // selected at position 0.
                        if (x == 0) {
                            if (visibility != null && visibility.get("zones")) {
                                zoneAdapter.clear();
                                zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                                zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                                searchZoneSpinner.setAdapter(zoneAdapter);
                                searchZoneSpinner.setSelection(0);
                            }
                        } else {
                            if (visibility != null && visibility.get("zones")) {
                                zoneAdapter.clear();
                                zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                                int selpos = searchPlantSpinner.getSelectedItemPosition();
                                // Position 1 is the first real entry, hence the -1 offsets into
                                // the hierarchy. This branch needs the plant spinner on a real
                                // plant. The plant listener only loads areas for plant positions
                                // of 1 and up, so with "any" or the hint there, x can only be 0 or
                                // the hint.
                                ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(selpos - 1).getAreas().get(x - 1).getZones();
                                if (zones != null && zones.size() != 0) {

                                    for (int i = 0; i < zones.size(); i++) {
                                        zoneAdapter.add(zones.get(i).getLabel());
                                    }
                                }
                                // The hint is always appended last so that getCount() lands on it.
                                zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                                searchZoneSpinner.setAdapter(zoneAdapter);
                                searchZoneSpinner.setSelection(zoneAdapter.getCount());
                            }
                        }
                    }
                    // With zones shown, filtering is left to the zone listener. Only when zones
                    // are hidden does the area choice filter directly, using zone 0.
                    if (visibility != null && !visibility.get("zones")) {
                        int plantId = searchPlantSpinner.getSelectedItemPosition();
                        //noinspection ConstantConditions
                        if (plantId == searchPlantSpinner.getAdapter().getCount()) {
                            plantId = 0;
                        }
                        if (x == areaAdapter.getCount()) {
                            x = 0;
                        }
                        int zoneId = 0;
                        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(plantId, x, zoneId);
                        filterSelectedAssetsByQueryTextAndComponentType(assets);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (visibility != null && !visibility.get("areas")) {
            view.findViewById(R.id.register_step5_areaspinner_container_screen516).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.line)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.register_step5_spinner_container_screen516)).setWeightSum(1.0f);
        }
        searchPlantSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_step5_screen516_plant);
        final ArrayAdapter<String> plantAdapter;
        // A plant adapter cached in AssetSettings is reused when a hierarchy exists. Otherwise one
        // is built with the same any/entries/hint layout.
        if (hierarchy != null && AssetSettings.getInstance().getPlantAdapter() != null) {
            plantAdapter = AssetSettings.getInstance().getPlantAdapter();
        } else {
            final List<String> plants = new ArrayList<>();
            plants.add(getResources().getString(R.string.register_select_any_plant));
            // Without plants in visibility, the list holds only "any" and the hint. With plants
            // visible and no cached adapter, hierarchy must be non-null here.
            if (visibility != null && visibility.get("plants")) {
                ArrayList<Hierarchy.Plant> hierarchyPlants = hierarchy.getPlants();
                if (hierarchyPlants != null) {
                    int hierarchyplantsSize = hierarchyPlants.size();
                    if (hierarchyplantsSize != 0) {
                        for (int i = 0; i < hierarchyplantsSize; i++) {
                            plants.add(hierarchyPlants.get(i).getLabel());
                        }
                    }
                }
            }
            plants.add(getResources().getString(R.string.register_select_plant));
            plantAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, plants) {
                private int selection = plants.size() - 1;

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (position == plants.size() - 1) {
                        if (searchPlantSpinner.isEnabled())

                        {
                            ((TextView) view).setAlpha(0.8f);
                        }
                        ((TextView) view).setTextSize(19);
                        ((TextView) view).setTextColor(backgroundColor);

                    } else {
                        if (searchPlantSpinner.isEnabled())

                        {
                            ((TextView) view).setAlpha(1.0f);
                        }
                        ((TextView) view).setTextSize(16);
                        ((TextView) view).setTextColor(0xDE000000);
                    }
                    ((TextView) view).setPadding(24, 0, -8, 0);
                    selection = position;
                    return view;
                }

                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    final View dropDownView = super.getDropDownView(position, convertView, parent);
                    if (position == 0) {
                        ((TextView) dropDownView).setTextSize(20);
                        ((TextView) dropDownView).setTypeface(fontBold);
                        ((TextView) dropDownView).setTextColor(backgroundColor);
                    } else {
                        ((TextView) dropDownView).setTextSize(16);
                        ((TextView) dropDownView).setTypeface(fontNormal);
                        ((TextView) dropDownView).setTextColor(0xDE000000);
                    }
                    if (position == selection) {
                        dropDownView.setBackgroundColor(selectionColor);
                    } else {
                        dropDownView.setBackgroundColor(nonSelectionColor);
                    }
                    return dropDownView;
                }

                @Override
                public int getCount() {
                    return super.getCount() - 1; // you don't display last item. It is used as hint.
                }
            };
            plantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        // Stores whichever adapter was used, cached or new, so the listeners compare positions
        // against its count.
        this.plantAdapter = plantAdapter;
        searchPlantSpinner.setAdapter(this.plantAdapter);
        searchPlantSpinner.setSelection(this.plantAdapter.getCount()); //display hint
        if (!myActivity.is510Visible) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchPlantSpinner.getSelectedItemPosition() != plantAdapter.getCount()) {
                        searchPlantSpinner.setSelection(plantAdapter.getCount());
                    }
                }
            }, 100);
        }
        searchPlantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int x, long l) {
                if (myActivity.is510Visible) {
                    // When the plant hint is selected, areas collapse and the area spinner is
                    // disabled, the same way the area listener handles zones.
                    if (x == plantAdapter.getCount()) {
                        if (visibility != null && visibility.get("areas")) {
                            areaAdapter.clear();
                            areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                            areaAdapter.add(getResources().getString(R.string.register_select_area));
                            searchAreaSpinner.setAdapter(areaAdapter);
                            searchAreaSpinner.setSelection(areaAdapter.getCount());
                            searchAreaSpinner.setEnabled(false);
                            searchAreaSpinner.setAlpha(0.5f);
                        }
                    } else {
                        searchAreaSpinner.setEnabled(true);
                        searchAreaSpinner.setAlpha(1.0f);
                        if (x == 0) {
                            if (visibility != null && visibility.get("areas")) {
                                areaAdapter.clear();
                                areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                                areaAdapter.add(getResources().getString(R.string.register_select_area));
                                searchAreaSpinner.setAdapter(areaAdapter);
                                searchAreaSpinner.setSelection(0);
                            }
                        } else {
                            if (visibility != null && visibility.get("areas")) {
                                areaAdapter.clear();
                                areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                                ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(x - 1).getAreas();
                                if (areas != null && areas.size() != 0) {
                                    for (int i = 0; i < areas.size(); i++) {
                                        areaAdapter.add(areas.get(i).getLabel());
                                    }
                                }
                                areaAdapter.add(getResources().getString(R.string.register_select_area));
                                searchAreaSpinner.setAdapter(areaAdapter);
                                searchAreaSpinner.setSelection(areaAdapter.getCount());
                            }
                        }
                        // The plant choice filters directly only when areas are hidden, and only
                        // for a real plant or "any". With areas shown, the area listener takes
                        // over.
                        if (visibility != null && !visibility.get("areas")) {
                            int areaId = 0;
                            int zoneId = 0;
                            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(x, areaId, zoneId);
                            filterSelectedAssetsByQueryTextAndComponentType(assets);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void setUpSearchView() {

        mSearchView = (SearchView) view.findViewById(R.id.search_step5_screen516);
        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) myActivity.getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(myActivity.getComponentName()));

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {

                callSearch(s);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                callSearch(s);

                return true;
            }

            public void callSearch(String newText) {

                queryText = newText;

                int plant = searchPlantSpinner.getSelectedItemPosition();
                int area = 0;
                // Area and zone are read only when the visibility map marks them as shown.
                // Otherwise both stay 0 and only the plant narrows the list.
                if (visibility != null && visibility.get("areas")) {
                    area = searchAreaSpinner.getSelectedItemPosition();
                    // A position equal to the adapter count is the entry past the real items,
                    // meaning nothing is chosen. Area or zone then falls back to 0.
                    if (area == areaAdapter.getCount())
                        area = 0;
                }

                int zone = 0;
                if (visibility != null && visibility.get("zones")) {
                    zone = searchZoneSpinner.getSelectedItemPosition();
                    if (zone == zoneAdapter.getCount())
                        zone = 0;
                }

                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
                // With no plant chosen, area and zone are ignored and every asset is searched.
                if (plant == plantAdapter.getCount()) {
                    //  there isn't any plant selected
                    assets = AssetSettings.getAllAssets();
                } else {
                    //  plant is selected
                    assets = AssetSettings.getAllSelectedAssets(plant, area, zone);
                }

                filterSelectedAssetsByQueryTextAndComponentType(assets);
            }
        });

        // Open the search view when its container is tapped
        RelativeLayout searchContainer = (RelativeLayout) view.findViewById(R.id.register_step5_search_container_screen516);
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the container expands the search view only while it is collapsed.
                if (mSearchView.isIconified())
                    mSearchView.setIconified(false);
            }
        });

    }

    private void filterSelectedAssetsByQueryTextAndComponentType(ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {

        // search the string
        searchAdapter.clear();

        // The component type filter always runs before the text query.
        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalData = AssetTrainScreenHelper.filterListOfAssetsByComponentType(sensorType, componentTypeMode, assets);

        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> data = new ArrayList<>();
        if (queryText != null && !queryText.trim().isEmpty()) {
            int count = totalData.size();
            String v = queryText.trim();
            for (int i = 0; i < count; i++) {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset temp = totalData.get(i);
                // This is a case-insensitive substring match on name or number, using the trimmed
                // query. A blank or null query keeps every asset of the right component type.
                if (((temp.name != null) && (temp.name.toUpperCase().contains(v.toUpperCase())))
                        || ((temp.number != null) && (temp.number.toUpperCase().contains(v.toUpperCase())))) {
                    data.add(temp);
                }
            }
        } else
            data = totalData;

        shownListAssets = data;
        searchAdapter.addAll(shownListAssets);
        searchAdapter.notifyDataSetChanged();
    }

    private void setUpListOfAssets() {

        // showing the assets list in the first screen itself
        // User can select the filters if he wants
        // get list view from xml
        mListView = (AbsListView) view.findViewById(R.id.search_asset_list_step5_screen516);
        mListView.setClickable(true);

        // A cached adapter is reused only when a hierarchy exists. It is refilled 40 ms later on
        // the main looper, and the list view gets no adapter until that runnable runs.
        if (hierarchy != null && AssetSettings.getInstance().getSearchAdapter() != null) {
            searchAdapter = (SearchAssetAdapter) AssetSettings.getInstance().getSearchAdapter();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchAdapter.clear();

                    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllAssets();

                    shownListAssets = AssetTrainScreenHelper.filterListOfAssetsByComponentType(sensorType, componentTypeMode, assets);

                    searchAdapter.addAll(shownListAssets);
                    mListView.setAdapter(searchAdapter);
                }
            }, 40);
        } else {

            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllAssets();
            shownListAssets = AssetTrainScreenHelper.filterListOfAssetsByComponentType(sensorType, componentTypeMode, assets);

            SearchAssetAdapter adapter = new SearchAssetAdapter(myActivity, shownListAssets);
            searchAdapter = adapter;
            mListView.setAdapter(adapter);
        }

        // inside this click listener check which screen user clicked
        // depending on this send the data to helpers
        AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {

                if (mListener != null) {

                    final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) searchAdapter.getItem(i);
                    final String assetID = asset.id;
                    // In step 51000 the asset already linked to this sensor cannot be picked
                    // again. The user gets an error and no confirmation dialog.
                    if (stepNumber == 51000 && assetID.equals(peripheralAssetID)) {
                        // show a dialog with an error saying this component is assigned to this sensor
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(myActivity).setMessage((getResources().getString(R.string.select_asset_screen_item_sensor_is_assigned))).setPositiveButton(android.R.string.ok, null);
                        builder.show();
                        return;
                    }

                    // show a dialog with the name of the asset and ask for confirmation to replace with a new one
                    String dialogMessage = getString(R.string.asset_train_section_change_asset_dialog_message);
                    dialogMessage = dialogMessage + "\n" + getResources().getString(R.string.assigning_sensor_message);
                    if (asset.name != null && !asset.name.isEmpty()) {
                        dialogMessage += " " + asset.name;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(myActivity).setTitle(getString(R.string.asset_train_section_change_asset_dialog_title)).setMessage(dialogMessage).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Closing the confirmation in any way resets the asset ID in
                            // AssetSettings.
                            AssetSettings.getInstance().setAssetID("");

                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            AssetSettings assetSettings = AssetSettings.getInstance();
                            // add this asset to the right place
                            assetSettings.setAssetID(assetID);
                            assetSettings.setName(asset.name);

                            dialog.dismiss();

                            // Inside this listener the parameter named dialog hides the field. The
                            // shared progress dialog must be reached through
                            // RegistrationStepFragment.this.
                            RegistrationStepFragment.this.dialog = new SimpleDialog(myActivity);
                            RegistrationStepFragment.this.dialog.show();

                            // The previous step number and call code 2 are stored before
                            // updateUserSensor() runs, so that step can read them from
                            // AssetSettings.
                            assetSettings.setPreviousStepNumber(stepNumber);
                            assetSettings.setCall(2);

                            String message = getString(R.string.updating_sensor);

                            if (asset.name != null && !asset.name.isEmpty()) {
                                // update the message to show the name of the asset added
                                message += " " + asset.name;
                            }
                            RegistrationStepFragment.this.dialog.setMessage(message);
                            RegistrationStepFragment.this.dialog.setTextSize(18f);

                            updateUserSensor();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling also clears the stored name.
                            AssetSettings.getInstance().setAssetID("");
                            AssetSettings.getInstance().setName(null);
                        }
                    });

                    builder.show();
                }
            }
        };
        mListView.setOnItemClickListener(clickListener);

        // The spinner and adapters are kept in AssetSettings, which lets a later setUpListOfAssets
        // pick up the same adapter through the cached branch.
        AssetSettings.getInstance().setPlantAdapter(plantAdapter);
        AssetSettings.getInstance().setSearchPlantSpinner(searchPlantSpinner);
        AssetSettings.getInstance().setSearchAdapter(searchAdapter);
    }

    // component type modes: 1 driven, 2 driver, 3 intermediate
    private void setCreateNewButtonTitle() {
        // Any other mode leaves the button text as it is.
        if (componentTypeMode == 1) {
            createNewButton.setText(createNewDrivenTitle);
        } else if (componentTypeMode == 2) {
            createNewButton.setText(createNewDriverTitle);
        } else if (componentTypeMode == 3) {
            createNewButton.setText(createNewIntermediateTitle);
        }
    }

    //region validation methods

    private boolean validateData() {
        // The checks run in order: the main form, then the asset train, then the driven component,
        // then each per-asset form. The first failure stops validation. A null asset train fails
        // without any message.
        if (!formController.isValidInput()) {
            formController.showValidationErrors();
            return false;
        }
        if (assetTrain == null) {
            return false;
        }
        // An asset train must contain a driven component to be valid.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
        if (drivenAsset == null) {
            showErrorMessage(getString(R.string.asset_train_screen_no_driven));
            return false;
        }
        if (totalAssets != null) {
            int count = totalAssets.size();

            for (int i = 0; i < count; i++) {
                // formController1 is indexed in parallel with totalAssets. It must hold at least
                // as many forms as there are assets, one per asset.
                FormController formController = this.formController1.get(i);

                if (!formController.isValidInput()) {
                    formController.showValidationErrors();
                    return false;
                }
            }
        }
        return true;
    }

    // endregion

    // region change asset
    private void showChangeAssetDialog() {
        // show alert and call save
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        builder.setTitle(getString(R.string.asset_train_section_change_asset_dialog_title));
        builder.setMessage(getString(R.string.asset_train_section_change_asset_dialog_message));
        builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                saveAssetTrainData();
            }
        }).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The dialog cannot be cancelled, so the user must either confirm the save or cancel it.
        builder.setCancelable(false);
        builder.show();
    }

    private void setRegistrationData() {
        // this data need to be saved

        HashMap<String, Object> data = new HashMap<>();
        // The keys written here must match the ones read back in generateRegistrationData.
        data.put("formController", formController);
        data.put("changeAssetController", changeAssetController);
        if (mountingOptionController != null) {
            data.put("mountingOptionController", mountingOptionController);
        }
        data.put("assetComponentsListController", assetComponentsListController);
        data.put("orderedVisibleControllers", orderedVisibleControllers);
        data.put("assetTrain", assetTrain);
        data.put("assetTrainID", assetTrainID);
        data.put("assets", assets);
        data.put("totalAssets", totalAssets);
        data.put("drivenConnection", drivenConnection);
        data.put("driverConnection", driverConnection);
        data.put("selectedAsset", selectedAsset);

        data.put("peripheralAsset", peripheralAsset);
        data.put("peripheralAssetPosition", peripheralAssetPosition);
        data.put("selectedPeripheralAsset", selectedPeripheralAsset);
        data.put("selectedPeripheralAssetPosition", selectedPeripheralAssetPosition);

        data.put("formController1", formController1);
        data.put("orderedVisibleControllers1", orderedVisibleControllers1);
        AssetSettings.getInstance().setRegistrationData(data);
    }

    private void generateRegistrationData() {
        // Mode 1 marks that this fragment's state was restored from AssetSettings rather than
        // built fresh.
        mode = 1;

        HashMap<String, Object> data = AssetSettings.getInstance().getRegistrationData();
        formController = (FormController) data.get("formController");
        changeAssetController = (FormElementController) data.get("changeAssetController");
        mountingOptionController = (FormElementController) data.get("mountingOptionController");
        assetComponentsListController = (AssetComponentsListController) data.get("assetComponentsListController");
        orderedVisibleControllers = (ArrayList<FormElementController>) data.get("orderedVisibleControllers");
        assetTrain = (AssetTrain) data.get("assetTrain");
        assetTrainID = (String) data.get("assetTrainID");
        assets = (List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>) data.get("assets");
        totalAssets = (List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>) data.get("totalAssets");
        drivenConnection = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) data.get("drivenConnection");
        driverConnection = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) data.get("driverConnection");
        selectedAsset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) data.get("selectedAsset");

        peripheralAsset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) data.get("peripheralAsset");
        // These positions are unboxed to int, so the map must come from setRegistrationData, which
        // always writes both keys.
        peripheralAssetPosition = (int) data.get("peripheralAssetPosition");
        selectedPeripheralAsset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) data.get("selectedPeripheralAsset");
        selectedPeripheralAssetPosition = (int) data.get("selectedPeripheralAssetPosition");

        formController1 = (List<FormController>) data.get("formController1");
        orderedVisibleControllers1 = (List<ArrayList<FormElementController>>) data.get("orderedVisibleControllers1");
    }

    // endregion

    // save temporary data
    // check if there is a change or not
    private void saveAssetTrainData() {

        AssetSettings instance = AssetSettings.getInstance();
        // The saved plant, area and zone selections are positions into the hierarchy lists. They
        // are turned into hierarchy indexes before the change check.
        int plant = hierarchy.getPlants().get(instance.getPlant()).getIndex();
        int area = hierarchy.getPlants().get(instance.getPlant()).getAreas().get(instance.getArea()).getIndex();
        int zone = hierarchy.getPlants().get(instance.getPlant()).getAreas().get(instance.getArea()).getZones().get(instance.getZone()).getIndex();


        // The move into the temporary data returns whether anything differs from the stored train.
        // With no change, no server call is made and the flow goes straight to
        // deleteAssetsData(false).
        boolean isCreate_call_needed = assetTrain.setTemporaryAssetTrainDataWithHierarchyLocationAndCheckForChanges(orderedVisibleControllers, plant, area, zone);
        if (isCreate_call_needed) {
            // The progress dialog is expected to be showing already when this runs. Only its text
            // changes here.
            dialog.setMessage(getString(R.string.asset_train_screen_save_changes));
            dialog.setTextSize(18f);

            // A train that has not been created yet is sent to create, and an existing one is sent
            // to update.
            if (assetTrain.mustBeCreated()) {
                createAssetTrain();
            } else {
                updateAssetTrain();
            }
        } else {
            deleteAssetsData(false);
        }
    }

    private void createAssetTrain() {
        // A missing account ID is passed on as an empty string.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.createUserAssetTrain(accountID, assetTrain.getTemporaryAssetTrainData(), new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(final String error, final Object data) {
                if (error == null && data instanceof JsonObject) {
                    // use handler to update the database
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            JsonObject response = (JsonObject) data;
                            // The asset list is copied before the response is parsed, because the
                            // Gson result replaces assetTrain. The copy is put back into the new
                            // object and into the assets field once the new ID is stored.
                            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>(assetTrain.getAssets());

                            // get assetTrain ID
                            Gson gson = new Gson();
                            assetTrain = gson.fromJson(response, AssetTrain.class);
                            String data = gson.toJson(response);

                            dbHelper.addAssetTrain(assetTrain.assetTrainId, data, accountID);

                            assetTrainID = assetTrain.assetTrainId;
                            assetTrain.clearAssets();
                            assetTrain.setAssets(assets);
                            RegistrationStepFragment.this.assets = assets;
                            assetTrain.setAssetTrainData(response);
                            AssetSettings.updateAssetTrain(assetTrain);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    deleteAssetsData(true);
                                }
                            });
                        }
                    });
                } else {
                    // The progress dialog is closed on any failure. A message is shown only when
                    // error is non-null, so a null error with a non-JsonObject payload closes the
                    // dialog silently.
                    dialog.dismiss();
                    if (error != null) {
                        showErrorMessage(error);
                    }
                }
            }

            @Override
            public void onCompletion(String error, JSONObject response) {
            }
        });
    }

    //region Other Methods

    //region Asset Methods

    // Saves the asset train on the server and locally, then goes on with the removed assets.
    private void updateAssetTrain() {
        // The account ID defaults to an empty string when the key store has none, and is sent as
        // is.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.updateUserAssetTrain(accountID, assetTrain.getTemporaryAssetTrainData(), new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String error, final Object response) {
                // A null error with a non-JsonObject response only dismisses the dialog and shows
                // no message.
                if (error == null && response instanceof JsonObject) {
                    // Database work runs on databaseHandler, and dialog and navigation steps are
                    // posted back to mHandler. Each save step follows this same hand-off.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            JsonObject assetTrainData = (JsonObject) response;
                            // Copy the asset list before assetTrain is replaced at the next step,
                            // so the in-memory assets survive taking on the server's train object
                            // and can be restored below.
                            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> currentAssets = new ArrayList<>(assetTrain.getAssets());
                            Gson gson = new Gson();
                            assetTrain = gson.fromJson(assetTrainData, AssetTrain.class);

                            String assetTrainDataString = gson.toJson(assetTrainData);
                            dbHelper.addAssetTrain(assetTrain.assetTrainId, assetTrainDataString, accountID);

                            assetTrain.clearAssets();
                            assetTrain.setAssets(currentAssets);
                            // From here, assets holds the train's asset list as it was before this
                            // edit. deleteAssetsData treats any entry of it missing from
                            // totalAssets as deleted.
                            assets = currentAssets;
                            assetTrain.setAssetTrainData(assetTrainData);
                            AssetSettings.updateAssetTrain(assetTrain);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Always a final save here, so deleteAssetsData only updates
                                    // the message of the dialog that is already showing.
                                    deleteAssetsData(true);
                                }
                            });
                        }
                    });
                } else {
                    // The dialog is assumed to be showing at this point.
                    dialog.dismiss();
                    if (error != null)
                        showErrorMessage(error);
                }
            }
        });
    }

    /**
     * An asset in assets but not in totalAssets counts as deleted. Deletions run first, then
     * saveAssetsData. When isFinalSave is true, dialog must already exist, because only its
     * message is set.
     */
    private void deleteAssetsData(boolean isFinalSave) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveBeenDeleted = new ArrayList<>();

        if (this.assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : this.assets) {

                if (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, totalAssets) == -1) {
                    assetsThatHaveBeenDeleted.add(asset);
                }
            }
        }

        if (assetsThatHaveBeenDeleted.size() > 0) {
            if (!isFinalSave) {
                dialog = new SimpleDialog(myActivity);
                dialog.show();
                dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
                dialog.setTextSize(18f);
            } else {
                dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
            }

            deleteAsset(assetsThatHaveBeenDeleted);
        }else{
            saveAssetsData(isFinalSave);
        }
    }

    /**
     * Deletes the head of the list on the server, then locally, then recurses on the rest. The
     * list is consumed in place and must not be empty on entry. On an error the chain stops, and
     * assets already deleted stay deleted.
     */
    private void deleteAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveBeenDeleted) {

        final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatHaveBeenDeleted.get(0);
        final String assetID = asset.id;

        ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String error, Object response) {
                if (error == null) {
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dbHelper.deleteAsset(assetID, false);
                            AssetSettings.removeAsset(asset);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    asset.setSelectedAssetFields(null);
                                    // Removing the head is what lets the recursion end.
                                    assetsThatHaveBeenDeleted.remove(0);

                                    if (!assetsThatHaveBeenDeleted.isEmpty())
                                        deleteAsset(assetsThatHaveBeenDeleted);
                                    else
                                        saveAssetsData(true);
                                }
                            });
                        }
                    });
                } else {
                    dialog.dismiss();
                    showErrorMessage(error);
                }
            }
        }, assetID, false);
    }

    /**
     * Asset i of totalAssets is checked against controller group i and position i + 1. For
     * example, the third asset uses controllers at index 2 and position 3.
     */
    private void saveAssetsData(boolean isFinalSave) {
        if (assets != null) {
            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetChanges = new ArrayList<>(totalAssets);
            int size = assetChanges.size();
            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetChanges.get(i);
                ArrayList<FormElementController> assetControllers = (ArrayList<FormElementController>) getOrderedVisibleControllers(i);
                if (asset.setTemporaryAssetDataAndCheckForChanges(assetControllers, assetTrain, i + 1))
                    assetsThatChanged.add(asset);
            }

            if (assetsThatChanged.size() > 0) {
                if (!isFinalSave) {
                    dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
                    dialog.setTextSize(18f);
                } else {
                    dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
                }

                // Only the first changed asset picks create or update. Later assets are picked one
                // by one in updateAsset as the list is consumed.
                if (assetsThatChanged.get(0).mustBeCreated())
                    createAsset(assetsThatChanged);
                else
                    updateAsset(assetsThatChanged);
            } else {
                // With no asset changes, the result is the same in both modes: the sensor is
                // updated if its properties changed, otherwise the flow ends with success.
                if (isFinalSave) {
                    if (!havePeripheralPropertiesChanged()) {
                        dialog.dismiss();
                        showSuccessMessage();
                    } else {
                        updateUserSensor();
                    }
                }else{
                    if (havePeripheralPropertiesChanged()) {
                        dialog.setTextSize(18f);
                        updateUserSensor();
                    } else {
                        dialog.dismiss();
                        showSuccessMessage();
                    }
                }
            }
        }else{
            // A null assets list skips the asset comparison entirely, and only the sensor
            // properties are checked.
            if (isFinalSave) {
                if (!havePeripheralPropertiesChanged()) {
                    dialog.dismiss();
                    showSuccessMessage();
                } else {
                    updateUserSensor();
                }
            }else {
                if (havePeripheralPropertiesChanged()) {
                    dialog.setTextSize(18f);
                    updateUserSensor();

                } else {
                    dialog.dismiss();
                    showSuccessMessage();
                }
            }
        }
    }

    /**
     * True if the peripheral's asset position changed, or if the selected mounting option differs
     * from the one matching the peripheral's stored title. A missing match with nothing selected
     * counts as unchanged.
     */
    private boolean havePeripheralPropertiesChanged() {
        if (mountingOptionController != null) {
            FieldController mountingOptionFieldController = (FieldController)mountingOptionController;
            ITTField mountingOptionField = mountingOptionFieldController.getIttField();
            ITTOption selectedMountingOption = mountingOptionField.getOptionFromMountingOptionTitle(peripheral.getMountingOptionTitle());
            ITTOption optionThatIsSelected = mountingOptionField.getSelectedOption();

            return hasPeripheralAssetChanged()
                    || (selectedMountingOption == null && optionThatIsSelected != null)
                    || (selectedMountingOption != null && !selectedMountingOption.equals(optionThatIsSelected));
        } else {
            return hasPeripheralAssetChanged();
        }
    }

    private boolean hasPeripheralAssetChanged() {
        return peripheralAssetPosition != selectedPeripheralAssetPosition;
    }

    /**
     * Creates the head asset on the server, moves its photo to the new ID, stores it locally, and
     * then continues into updateAsset. An empty list ends the save.
     */
    private void createAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged) {
        if (!assetsThatChanged.isEmpty()) {
            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatChanged.get(0);
            final JsonObject temporaryAssetData = asset.getTemporaryAssetData();
            final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            ITTiAlertGetiAlertData.createUserAsset1(accountID, new OnUserInfoCompletionHandler() {
                @Override
                public void onCompletion(String s, JSONObject jsonObject) {
                }

                @Override
                public void onResponse(String error, final Object response) {
                    if (error == null && response instanceof JsonObject) {
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String oldAssetUID = asset.id;
                                // The server response must carry "assetID". It becomes the asset's
                                // permanent ID in place of the temporary one.
                                final String newAssetUID = ((JsonObject) response).get("assetID").getAsString();

                                // move the asset photo from the temporary asset id to the created one
                                if (AssetSettings.getInstance().getAssetImageUri(oldAssetUID) != null && isExternalStorageAvailable()) {

                                    File storageDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");

                                    if (storageDir.exists() || storageDir.mkdirs()) {

                                        String unresizedPhotoName = photoFileName;
                                        // Photos are named "<assetID>_assetphoto.jpeg". For
                                        // example, temporary ID "t1" and server ID "42" turn
                                        // "t1_assetphoto.jpeg" into "42_assetphoto.jpeg".
                                        File oldAssetFile = new File(storageDir, oldAssetUID + "_" + unresizedPhotoName);
                                        File newAssetFile = new File(storageDir, newAssetUID + "_" + unresizedPhotoName);
                                        if (oldAssetFile.exists()) {
                                            Uri oldAssetFileUri = FileProvider.getUriForFile(
                                                    getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                    oldAssetFile);

                                            Uri newAssetFileUri = FileProvider.getUriForFile(
                                                    getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                    newAssetFile);

                                            copyImageFromOldToNewFile(oldAssetFileUri, newAssetFileUri);

                                            // The result of renameTo is not checked. The photo
                                            // maps are updated to the new URI either way.
                                            oldAssetFile.renameTo(newAssetFile);

                                            AssetSettings.getInstance().updatePhotoMapsAfterAssetIsCreated(oldAssetUID, newAssetUID, newAssetFileUri);

                                        } else {
                                            // The resized name is tried only when the unresized
                                            // photo is absent, so at most one of the two files is
                                            // moved.
                                            String resizedPhotoName = "resized_" + photoFileName;
                                            oldAssetFile = new File(storageDir, oldAssetUID + "_" + resizedPhotoName);
                                            newAssetFile = new File(storageDir, newAssetUID + "_" + resizedPhotoName);

                                            if (oldAssetFile.exists()) {
                                                Uri oldAssetFileUri = FileProvider.getUriForFile(
                                                        getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                        oldAssetFile);

                                                Uri newAssetFileUri = FileProvider.getUriForFile(
                                                        getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                        newAssetFile);

                                                copyImageFromOldToNewFile(oldAssetFileUri, newAssetFileUri);

                                                oldAssetFile.renameTo(newAssetFile);

                                                AssetSettings.getInstance().updatePhotoMapsAfterAssetIsCreated(oldAssetUID, newAssetUID, newAssetFileUri);
                                            }
                                        }
                                    }
                                }

                                Gson gson = new Gson();
                                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset tempAsset = gson.fromJson(temporaryAssetData, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                tempAsset.id = newAssetUID;
                                tempAsset.asBuilt = false;
                                tempAsset.assetTrain = assetTrain;

                                String assetDataString = gson.toJson(temporaryAssetData);
                                dbHelper.addAsset(tempAsset.id, tempAsset.asBuilt, assetDataString, accountID, tempAsset.assetTrainId);

                                tempAsset.setAssetData(temporaryAssetData);
                                tempAsset.setTemporaryAssetData(temporaryAssetData);

                                AssetSettings.updateAsset(tempAsset);
                                // Put the created asset at the head of the list and hand the same
                                // list to updateAsset. A newly created asset is therefore also
                                // sent as an update before it leaves the list.
                                assetsThatChanged.set(0, tempAsset);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateAsset(assetsThatChanged);
                                    }
                                });
                            }
                        });
                    } else {
                        dialog.dismiss();
                        if (error != null)
                            showErrorMessage(error);
                    }
                }
            }, false, null, temporaryAssetData);
        } else {
            if (havePeripheralPropertiesChanged()) {
                updateUserSensor();
            } else {
                dialog.dismiss();
                showSuccessMessage();
            }
        }
    }

    /**
     * Updates the head asset on the server and locally, then moves on to the rest of the list. An
     * empty list ends the save through the sensor check.
     */
    private void updateAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged) {
        if (!assetsThatChanged.isEmpty()) {
            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatChanged.get(0);
            // This must run before the temporary data is read on the next line, which is sent to
            // the server and stored locally.
            asset.setTemporaryAssetDataForUpdate(assetTrain);
            final JsonObject temporaryAssetData = asset.getTemporaryAssetData();

            ITTiAlertGetiAlertData.updateUserAsset1(KeyStoreController.getKeyStore().getString("accountID", ""), new OnUserInfoCompletionHandler() {
                @Override
                public void onCompletion(String s, JSONObject jsonObject) {

                }

                @Override
                public void onResponse(String error, Object response) {
                    if (error == null) {
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String assetID = asset.id;
                                // The database row uses the asset's own account ID, not the key
                                // store's.
                                String accountID = asset.accountID;
                                Gson gson = new Gson();
                                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset tempAsset = gson.fromJson(temporaryAssetData, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                tempAsset.id = assetID;
                                tempAsset.accountID = accountID;
                                tempAsset.asBuilt = false;
                                tempAsset.assetTrain = assetTrain;

                                String assetDataString = gson.toJson(temporaryAssetData);
                                dbHelper.addAsset(tempAsset.id, tempAsset.asBuilt, assetDataString, accountID, tempAsset.assetTrainId);

                                tempAsset.setAssetData(temporaryAssetData);

                                AssetSettings.updateAsset(tempAsset);
                                assetsThatChanged.set(0, tempAsset);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drop the asset just saved. The new head decides whether
                                        // the next call creates or updates.
                                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatChanged.remove(0);

                                        if (!assetsThatChanged.isEmpty()) {
                                            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset nextAsset = assetsThatChanged.get(0);
                                            if (nextAsset.mustBeCreated())
                                                createAsset(assetsThatChanged);
                                            else
                                                updateAsset(assetsThatChanged);
                                        } else {
                                            // Once the list is done, totalAssets is rebuilt from
                                            // the train so it matches what was saved.
                                            totalAssets = new ArrayList<>(assetTrain.getAssets());
                                            if (!inReadOnlyMode) {
                                                List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = getAssetsWithImages();

                                                if (!assetsWithImages.isEmpty()) {
                                                    uploadAssetImage(assetsWithImages);
                                                } else {
                                                    if (havePeripheralPropertiesChanged()) {
                                                        updateUserSensor();
                                                    } else {
                                                        dialog.dismiss();
                                                        showSuccessMessage();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        dialog.dismiss();
                        if (error != null)
                            showErrorMessage(error);
                    }
                }
            }, asset.id, false, temporaryAssetData);
        } else {
            if (havePeripheralPropertiesChanged()) {
                updateUserSensor();
            } else {
                dialog.dismiss();
                showSuccessMessage();
            }
        }
    }

    /**
     * Removes the asset from totalAssets if it is there. This is a no-op when the list is empty or
     * the asset is missing.
     */
    private void updateAssetLists(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        if (!totalAssets.isEmpty()) {
            int assetIndex = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, totalAssets);
            if (assetIndex != -1)
                totalAssets.remove(assetIndex);
        }
    }

    /**
     * The next step depends on the previous step number: 610 or 620 lead to 630, and 61000 or
     * 62000 lead to 63000. Any other number, or a null listener, leaves the screen as it is.
     */
    private void showSuccessMessage() {
        int lastPosition = AssetSettings.getInstance().getPreviousStepNumber();


        if (mListener != null) {
            if (lastPosition == 610 || lastPosition == 620) {
                // The lists are trimmed before the listener is told to move on.
                myActivity.removeFromLists(lastPosition, 630);
                mListener.onFragmentInteraction(630);
            }

            if (lastPosition == 61000 || lastPosition == 62000) {
                myActivity.removeFromLists(lastPosition, 63000);
                mListener.onFragmentInteraction(63000);
            }
        }
    }

    /**
     * The toast is always shown. Navigation to 640 or 64000 follows the same rules as
     * showSuccessMessage.
     */
    private void showErrorMessage(String error) {
        Toast.makeText(myActivity , error, Toast.LENGTH_LONG).show();

        int lastPosition = AssetSettings.getInstance().getPreviousStepNumber();

        if (mListener != null) {
            if (lastPosition == 610 || lastPosition == 620) {
                myActivity.removeFromLists(lastPosition, 640);
                mListener.onFragmentInteraction(640);
            }

            if (lastPosition == 61000 || lastPosition == 62000) {
                myActivity.removeFromLists(lastPosition, 64000);
                mListener.onFragmentInteraction(64000);
            }
        }
    }

    //endregion

    // Create the list of assetComponents
    private void initializeTotalAssets() {
        // Works on a copy, so the placeholders added below never enter the assets list itself.
        this.totalAssets = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>(assets);

        // Add a placeholder for a missing driven asset
        if (!assetTrain.hasDriven()) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newDrivenAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVEN", false, false);
            // A missing driven asset gets a placeholder at the front of the list.
            this.totalAssets.add(0, newDrivenAsset);
        } else if (!inReadOnlyMode) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(this.totalAssets);
            if (drivenAsset.isGouldsPump()) {
                // Only an existing Goulds pump, in editable mode, records its manufacturer number.
                // Otherwise lastCalledSerialNumber stays null.
                lastCalledSerialNumber = drivenAsset.manufacturerNumber;
            }
        }

        if (!assetTrain.hasDriver()) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newDriverAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVER", false, false);
            this.totalAssets.add(newDriverAsset);
        }

        // Add a placeholder for a missing intermediate asset, or the connections of an intermediate gearbox
        if (!assetTrain.hasIntermediate()) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newIntermediateAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, false);
            // add(1, ...) needs at least one element already in the list, or it throws
            // IndexOutOfBoundsException.
            this.totalAssets.add(1, newIntermediateAsset);
        } else {
            if (assetTrain.hasIntermediateGearbox()) {
                if (!assetTrain.hasDrivenConnection()) {
                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset connectionAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
                    connectionAsset.setDrivenConnection(true);
                    // The connections go on either side of the gearbox, e.g. driven, driven
                    // connection, intermediate, driver connection, driver. add(3, ...) needs at
                    // least three elements. The final order is whatever orderFixedAssetsProperly
                    // leaves.
                    this.totalAssets.add(1, connectionAsset);
                    this.drivenConnection = connectionAsset;
                } else {
                    this.drivenConnection = assetTrain.getDrivenConnection();
                }

                if (!assetTrain.hasDriverConnection()) {
                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset connectionAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
                    connectionAsset.setDriverConnection(true);
                    this.totalAssets.add(3, connectionAsset);
                    this.driverConnection = connectionAsset;
                } else {
                    this.driverConnection = assetTrain.getDriverConnection();
                }

            }
        }
        // Sorting runs last so the placeholders are ordered together with the real assets.
        AssetTrain.orderFixedAssetsProperly(this.totalAssets);
    }

    // Build the asset list for a new asset train, adding the connections of an intermediate gearbox
    private void initializeTotalAssetsForNewAssetTrain(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        this.totalAssets = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>(assets);
        this.totalAssets.add(asset);

        if (asset.isIntermediateGearbox()) {
            AssetTrain assetTrain = asset.assetTrain;
            // Without an asset train the connection fields keep whatever values they already held.
            if (assetTrain != null) {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection = assetTrain.getDrivenConnection();
                if (drivenConnection != null) {
                    this.totalAssets.add(0, drivenConnection);
                    this.drivenConnection = drivenConnection;
                }

                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection = assetTrain.getDriverConnection();
                if (driverConnection != null) {
                    this.totalAssets.add(driverConnection);
                    this.driverConnection = driverConnection;
                }
            }
        }
        AssetTrain.orderFixedAssetsProperly(this.totalAssets);
    }

    // Initialize the controllers
    private void initializeControllers() {
        // Must run after totalAssets is built. Each call appends another set of empty entries, so
        // calling it twice would break the index match with totalAssets.
        int totalAssetSize = this.totalAssets.size();
        for (int i = 0; i < totalAssetSize; i++) {
            controllers1.add(new HashMap<ITTField, FormElementController>());
            visibleControllers1.add(new HashMap<ITTField, FormElementController>());
            orderedVisibleControllers1.add(new ArrayList<FormElementController>());
            controllers2.add(new HashMap<ITTField, FormElementController>());
            visibleControllers2.add(new HashMap<ITTField, FormElementController>());
            orderedVisibleControllers2.add(new ArrayList<FormElementController>());
        }
    }

    // Initialize the form
    private void initializeForm() {
        // Initialize the formController that controls the fields for each asset
        formController = new FormController(myActivity) {
            // Only FieldController elements are validated; other element types are skipped. An
            // empty list means the form is valid.
            @Override
            public List<ValidationError> validateInput() {
                List<ValidationError> errors = new ArrayList<ValidationError>();
                for(FormSectionController sectionController : getSections()) {
                    for (FormElementController controller : sectionController.getElements()) {
                        if(controller instanceof FieldController) {
                            errors.addAll(((FieldController) controller).validateInput());
                        }
                    }
                }
                return errors;
            }
        };

        // Create all the sections and add them to the formController
        createAssetTrainSections();
        formController.addSection(this.assetTrainSection);

        // Add the sensorComponentsSection section
        if(!inReadOnlyMode) {
            formController.addSection(this.sensorComponentsSection);
        }
        formController.addSection(this.assetComponentsSection);

        // Create the controllers for fields in respective sections Current and AsBuilt
        int totalAssetSize = this.totalAssets.size();
        // Set the first mode here => CURRENT
        this.mode = 1;
        for (int i = 0; i < totalAssetSize; i++) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = totalAssets.get(i);
            // Add to the list all the new asset forms
            initializeFormForAsset(i, asset, mode);
        }

        // AsBuilt mode
        this.mode = 2;
        // Every index gets an as-built form, using a blank Asset when none exists, so both modes
        // hold the same number of forms per position.
        for (int i = 0; i < totalAssetSize; i++) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = totalAssets.get(i);
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asbuiltAsset = asset.asBuiltAsset;
            if (asbuiltAsset != null) {
                // Add to the list all the new asset forms
                initializeFormForAsset(i, asbuiltAsset, mode);
            } else {
                // Add an empty asset
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
                initializeFormForAsset(i, newAsset, mode);
            }
        }

        // In this class common section are found
        containerView = (ViewGroup) view.findViewById(R.id.asset_common_form_elements_container);
        setAssetTrainValues();
        populateFormWithSelectedAssetTrain();

        // Tabs part
        containerView1 = (ViewGroup) view.findViewById(R.id.asset_current_form_elements_container);
        containerView2 = (ViewGroup) view.findViewById(R.id.asset_asbuilt_form_elements_container);
        // Set the visibility of the form
        mode = 1;
        setFormVisibility();

        // Set the values in each asset
        for (int i = 0; i < totalAssetSize; i++) {
            setAssetValues(i);

            // And populate the desired elements
            if (i == peripheralAssetPosition) {
                // Leave it as selected
                assetComponentsListController.selectAssetAtPosition(i);
                // Update the form with the selected asset
                populateFormWithSelectedAsset(i);
                selectedAsset = totalAssets.get(i);
            }
        }

        // Select the asset matching the new asset's component type
        selectedAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetInListByComponentType(AssetSettings.getInstance().getNewAsset(), totalAssets);
        // indexOf gives -1 when the asset is not in the list. Then the spinner is set to 0, its
        // non-asset item.
        int position = totalAssets.indexOf(selectedAsset);
        selectedPeripheralAsset = selectedAsset;
        selectedPeripheralAssetPosition = position;

        // Update the UI
        ((SpinnerController) this.changeAssetController).setSelection(position + 1); // The spinner's first item is not an asset
        assetComponentsListController.selectAssetAtPosition(position);
        assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
        populateFormWithSelectedAsset(position);

        // Set the selected asset
        AssetSettings.getInstance().setSelectedAsset(selectedAsset);

        addButtonContainer = (RelativeLayout) view.findViewById(R.id.add_button_container);
        addButton = (TextView) view.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An asset outside the train opens the selection screen. An asset already in the
                // train offers to move it to a new train instead.
                if (!assetTrain.containsAsset(selectedAsset)) {
                    launchSelectAssetScreen();
                } else {
                    showChangeFixedAssetDialog();
                }
            }
        });
        addButtonIcon = (ImageView) view.findViewById(R.id.add_button_icon);
        // Set pop up information
        setPopupInformation();

        addButtonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.showAsDropDown(addButtonContainer);
            }
        });

        setAddButtonVisibilityAndTitle();

        // An existing train means an asset is being added to it. In the other branch the return
        // value of getNewAssetTrain is not used.
        if (AssetSettings.getInstance().getExistingAssetTrain() != null) { // add Asset logic
            onNewAssetSelected(AssetSettings.getInstance().getNewAsset());
        } else {
            AssetSettings.getInstance().getNewAssetTrain();
        }

    }

    private void setPopupInformation() {
        // Inflate the popup content
        View popupView = LayoutInflater.from(myActivity).inflate(R.layout.add_button_icon_layout, null);
        // Measure the popup content
        popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The final true makes the popup focusable.
        popup = new PopupWindow(popupView, popupView.getMeasuredWidth(), popupView.getMeasuredHeight(), true );
        popup.setElevation(35.0f);
        popupDescription = (TextView) popupView.findViewById(R.id.add_button_icon_description);
    }


    // Set the add button visible or gone for the selected asset in the UI
    private void setAddButtonVisibilityAndTitle() {
        // Set the visibility of the add button
        if (inReadOnlyMode) {
            // Read-only mode hides the add button and skips the title update.
            addButtonContainer.setVisibility(View.GONE);
            return;
        }

        // With no selected asset, visibility and texts stay as they were.
        if (selectedAsset != null) {
            // Connections get no add button
            if (selectedAsset.isDrivenConnection() || selectedAsset.isDriverConnection()) {
                addButtonContainer.setVisibility(View.GONE);
            } else {
                addButtonContainer.setVisibility(View.VISIBLE);

                String assetTabName = selectedAsset.getAssetTabName();
                // Text in the button
                addButton.setText(getString(R.string.asset_train_screen_add_button_title, assetTabName));

                // Text in the popup add button
                popupDescription.setText(getString(R.string.asset_train_screen_add_button_icon_description, assetTabName));
            }
        }

    }

    private void removeSelectedAsset() {
        // Delete asset from everywhere
        int selectedAssetPosition = totalAssets.indexOf(selectedAsset);
        // An asset not in the list (-1) leaves everything unchanged.
        if (selectedAssetPosition != -1) {
            // Controllers are removed at the asset's index before the asset itself, so all
            // parallel lists shrink at the same position.
            removeControllersAtPosition(selectedAssetPosition);
            totalAssets.remove(selectedAssetPosition);

            // Returns the newly selected position, or -1 when the list is empty.
            int selectedPosition = assetComponentsListController.removeAssetFromUiList(selectedAssetPosition);
            // Check if there are still assets in the list
            if (selectedPosition != -1) {
                populateFormWithSelectedAsset(selectedPosition);
                // Read after the removal, because the later assets have moved down one index.
                selectedAsset = totalAssets.get(selectedPosition);
            } else {
                // Remove the view
                if (mode == 1) {
                    // Only the container of the tab currently shown is cleared.
                    containerView1.removeAllViews();
                } else {
                    containerView2.removeAllViews();
                }
                selectedAsset = null;
            }

            // Update Asset Settings
            AssetSettings.getInstance().setSelectedAsset(selectedAsset);

            // Update all the selected info
            // Delete the deletedAsset from the spinner
            ((FieldController) changeAssetController).getIttField().removeDropDownSelectionForChangeAssetField(selectedAssetPosition);
            ((SpinnerController) changeAssetController).removeItem(selectedAssetPosition);
            peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

            // Check if the peripheral asset was changed
            int selectedSpinnerPosition = ((SpinnerController) changeAssetController).getSelectedItemPosition();

            // Spinner item 0 means no peripheral asset (-1). Any other item maps to asset index
            // item - 1, e.g. item 3 means asset 2.
            selectedPeripheralAsset = selectedSpinnerPosition != 0 ? totalAssets.get(selectedSpinnerPosition - 1) : null;
            selectedPeripheralAssetPosition = selectedSpinnerPosition != 0 ? selectedSpinnerPosition - 1 : -1;
            if (!inReadOnlyMode) {
                assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
            }
        }
    }

    private void removeControllersAtPosition(int position) {
        // Every one of the ten lists must hold an entry at position, or remove throws
        // IndexOutOfBoundsException.
        formController1.remove(position);
        assetComponentsSection1.remove(position);
        controllers1.remove(position);
        visibleControllers1.remove(position);
        orderedVisibleControllers1.remove(position);
        formController2.remove(position);
        assetComponentsSection2.remove(position);
        controllers2.remove(position);
        visibleControllers2.remove(position);
        orderedVisibleControllers2.remove(position);
    }

    private void launchSelectAssetScreen() {

        // Create intent
        Intent intent = new Intent(myActivity, SelectAssetScreenActivity.class);

        // Add extra information in order to adjust it to the new mode
        Bundle bundle = new Bundle();

        bundle.putString("device", deviceName);
        bundle.putBoolean("fromAssetTrainScreen", true);
        bundle.putBoolean("moveAssetToAnExistingAssetTrain", false);
        // Needs a non-null selectedAsset.
        bundle.putInt("componentTypeMode", selectedAsset.getComponentTypeMode());

        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Show change fixed asset dialog
    private void showChangeFixedAssetDialog() {

        final AlertDialog.Builder viewDialog = new AlertDialog.Builder(myActivity);

        LayoutInflater inflater = LayoutInflater.from(myActivity);
        View titleView = inflater.inflate(R.layout.change_fixed_asset_dialog, null);

        TextView changeFixedAssetDialogTitle = (TextView) titleView.findViewById(R.id.change_fixed_asset_dialog_text);

        changeFixedAssetDialogTitle.setText(getString(R.string.asset_train_section_change_fixed_asset_dialog_title, selectedAsset.getOriginalName()));

        viewDialog.setCustomTitle(titleView);

        viewDialog.setMessage(getString(R.string.asset_train_section_change_fixed_asset_dialog_message));
        viewDialog.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                moveFixedAssetToANewAssetTrain();

            }
        }).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        viewDialog.setCancelable(true);

        viewDialog.show();

    }

    private void moveFixedAssetToANewAssetTrain() {
        // Remember the asset to move
        SelectAssetScreenHelper.getInstance().setSelectedAsset(selectedAsset);

        // Create intent
        Intent intent = new Intent(myActivity, AssetTrainScreenActivity.class);

        // Add extra information in order to adjust it to the new mode
        Bundle bundle = new Bundle();

        // A null id, read-only mode and no loading configure the target screen to move the asset.
        bundle.putString("assetTrainId", null);
        bundle.putBoolean("inReadOnlyMode", true);
        bundle.putBoolean("loadAssetTrainsAndAssets", false);
        bundle.putBoolean("moveAssetToAnExistingAssetTrain", true);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    // Show Remove Asset Options dialog
    private void showRemoveAssetOptionsDialog() {
        View view = LayoutInflater.from(myActivity).inflate(R.layout.remove_asset_dialog_title, null);
        TextView title = (TextView) view.findViewById(R.id.remove_asset_dialog_header);
        title.setTypeface(fontBold);

        // Build an alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        // Set the custom title
        builder.setCustomTitle(view)
                .setItems(new CharSequence[]
                                {
                                        new SpannableString(getResources().getString(R.string.asset_train_screen_remove_button_dialog_option1)), new SpannableString(getResources().getString(R.string.asset_train_screen_remove_button_dialog_option2)), new SpannableString(getResources().getString(R.string.asset_train_screen_remove_button_dialog_option3))
                                },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The indexes follow the order of the three option strings: 0
                                // deletes, 1 moves to an existing train, 2 moves to a new train.
                                // The dialog is dismissed after any choice.
                                if (which == 0) {
                                    deleteAsset();
                                }

                                if (which == 1) {
                                    moveAssetToAnExistingAssetTrain();
                                }

                                if (which == 2) {
                                    moveAssetToANewAssetTrain();
                                }

                                dialog.dismiss();
                            }
                        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    private void deleteAsset() {
        dialog = new SimpleDialog(myActivity);
        dialog.show();
        dialog.setMessage(getString(R.string.asset_train_screen_delete_asset));
        dialog.setTextSize(18.0f);
        // The id is captured now. The runnables below read the selectedAsset field only when they
        // run.
        final String assetID = selectedAsset.id;
        ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorMessage, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String errorMessage, Object responseObject) {
                // onCompletion is empty; only onResponse acts on the result.
                if (errorMessage == null) {
                    // Update DB
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Delete asset from db
                            dbHelper.deleteAsset(assetID, false);
                            AssetSettings.removeAsset(selectedAsset);

                            // Update Main Thread
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Must run before removeSelectedAsset, which moves
                                    // selectedAsset to another asset or null.
                                    selectedAsset.setSelectedAssetFields(null);
                                    removeSelectedAsset();
                                    dialog.dismiss();
                                    Toast.makeText(myActivity, getResources().getString(R.string.saved_changes), Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    });
                } else {
                    // On failure nothing is removed locally; only the error text is shown.
                    dialog.dismiss();
                    Toast.makeText(myActivity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }, assetID, false);

    }

    private void moveAssetToAnExistingAssetTrain() {
        // This is a reference comparison. The peripheral asset cannot be moved; an error is shown
        // instead.
        if (selectedAsset == peripheralAsset) {
            //Display error
            showErrorMessage("Disabled for now");
            return;
        }

        // Records this fragment as the current item before another screen is started.
        myActivity.setCurrentItem(this);

        // Remember the asset to move
        SelectAssetScreenHelper.getInstance().setSelectedAsset(selectedAsset);

        // Create intent
        Intent intent = new Intent(myActivity, SelectAssetScreenActivity.class);

        // Add extra information in order to adjust it to the new mode
        Bundle bundle = new Bundle();

        bundle.putString("device", deviceName);
        bundle.putBoolean("fromAssetTrainScreen", true);
        bundle.putBoolean("moveAssetToAnExistingAssetTrain", true);
        bundle.putBoolean("launchedFromRegistration", true);
        // Fixed 0 here, whereas the add flow passes the selected asset's own component type mode.
        bundle.putInt("componentTypeMode", 0);

        intent.putExtras(bundle);
        startActivity(intent);

    }

    private void moveAssetToANewAssetTrain() {
        //Disable replacement of peripheral asset for now !
        if (selectedAsset == peripheralAsset) {
            showErrorMessage("Disabled for now");
            return;
        }

        myActivity.setCurrentItem(this);

        // The asset to move travels through the shared helper rather than the intent extras, which
        // carry only the mode flags below.
        SelectAssetScreenHelper.getInstance().setSelectedAsset(selectedAsset);

        Intent displayIntent = new Intent(myActivity, AssetTrainScreenActivity.class);

        Bundle extras = new Bundle();
        // The train id is put explicitly as null so the receiving screen gets the key with no
        // train attached.
        extras.putString("assetTrainId", null);

        extras.putBoolean("inReadOnlyMode", true);
        extras.putBoolean("loadAssetTrainsAndAssets", false);
        extras.putBoolean("moveAssetToAnExistingAssetTrain", true);

        extras.putBoolean("launchedFromRegistration", true);

        displayIntent.putExtras(extras);

        startActivity(displayIntent);
    }

    /**
     * The incoming intent is not read. The asset removed is the one held in selectedAsset when the
     * move started. The helper's selection is cleared afterwards so it no longer points at the
     * moved asset.
     */
    public void onNewIntent(Intent intent) {
        AssetSettings.removeAssetFromThisAssetTrain(selectedAsset, assetTrainID);

        removeSelectedAsset();
        SelectAssetScreenHelper.getInstance().setSelectedAsset(null);
    }

    /*
     * Replaces the given asset with a new placeholder asset that takes the same role in the asset train
     */
    private void replaceAssetWithDummyAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

        // Roles are checked in this order: driven, driver, driven connection, driver connection,
        // plain intermediate. An asset flagged as both driven and driver therefore gets a driven
        // placeholder.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = null;

        if (asset.isDriven()) {
            //create new asset with the role of driven
            newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVEN", false, false);

        } else if (asset.isDriver()) {
            newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_DRIVER", false, false);

        } else {
            // if asset is not driven or driver but connection to driven or driver. same should happen with a Connection asset
            if (asset.isDrivenConnection() || asset.isDriverConnection()) {
                // A connection asset flagged both ways is treated as a driven connection.
                if (asset.isDrivenConnection()) {
                    newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
                    newAsset.setDrivenConnection(true);
                } else {
                    newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
                    newAsset.setDriverConnection(true);
                }
            } else {
                //create new asset with the role of intermediate, because it is not a driven/driver or connection to one of these assets
                newAsset = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, false);
            }
        }

        // If the helper returns no new asset, the original asset stays in the train unchanged.
        if (newAsset != null) {

            replaceFixedAssetWithAsset(asset, newAsset);

        }
    }

    /**
     * The mode parameter picks which list receives the form, but createAssetSection picks the
     * section layout from the mode field. A call where the two differ stores one mode's layout in
     * the other mode's list.
     */
    private void initializeFormForAsset(int position, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, int mode) {

        if (mode == 1){
            FormController formController = new FormController(myActivity) {
                // Only FieldController elements are validated and other elements are skipped. An
                // empty result means the form is valid.
                @Override
                public List<ValidationError> validateInput() {
                    FormModel model = getModel();

                    List<ValidationError> errors = new ArrayList<ValidationError>();
                    for (FormSectionController section : getSections()) {
                        for (FormElementController controller : section.getElements()) {
                            if (controller instanceof FieldController) {
                                errors.addAll(((FieldController) controller).validateInput(model));
                            }
                        }
                    }

                    return errors;
                }
            };

            AssetComponentsSectionController assetComponentsSection = createAssetSection(position, asset);
            // add(position, ...) inserts and shifts later entries, so position must be between 0
            // and the list size. The section list and the form list are filled at the same index
            // so that both stay aligned per asset.
            assetComponentsSection1.add(position, assetComponentsSection);
            formController.addSection(assetComponentsSection);

            formController1.add(position, formController);
        } else {
            FormController formController = new FormController(myActivity) {
                @Override
                public List<ValidationError> validateInput() {
                    FormModel model = getModel();

                    List<ValidationError> errors = new ArrayList<ValidationError>();
                    for (FormSectionController section : getSections()) {
                        for (FormElementController controller : section.getElements()) {
                            if (controller instanceof FieldController) {
                                errors.addAll(((FieldController) controller).validateInput(model));
                            }
                        }
                    }

                    return errors;
                }
            };

            AssetComponentsSectionController assetComponentsSection = createAssetSection(position, asset);
            assetComponentsSection2.add(position, assetComponentsSection);
            formController.addSection(assetComponentsSection);

            formController2.add(position, formController);
        }
    }

    protected void createAssetTrainSections() {
        //create and add the asset train section
        assetTrainSection = new SectionController(myActivity, getResources().getString(R.string.asset_train_section_title));

        // The asset is null on purpose, so the selected field tree is built from the asset train
        // data alone.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
        List<ITTField> initialFields = AssetTrainScreenHelper.getAssetTrainFields();
        List<ITTField> selectedFields = AssetTrainScreenHelper.getSelectedFieldsTree(
                initialFields, asset, assetTrain.getAssetTrainData());

        for (ITTField field : selectedFields) {
            FormElementController controller = createController(field, true, asset);
            assetTrainSection.addElement(controller);
            storeAssetTrainController(field, controller);
        }

        // The sensor section exists only in edit mode. changeAssetController is therefore null in
        // read-only mode, and setAssetTrainValues guards on the same flag.
        if (!inReadOnlyMode) {
            sensorComponentsSection = new AssetComponentsSectionController(myActivity, getResources().getString(R.string.sensor_components_section_title));
            ((AssetComponentsSectionController) sensorComponentsSection).setFont(fontBold);

            ITTField changeAssetField = ITTField.createChangeAssetField(getString(R.string.sensor_components_section_change_asset_title, peripheral.getTag().trim()), totalAssets);
            // The sensor's current asset is preselected only when both a peripheral asset exists
            // and its position is not -1; otherwise the spinner starts empty.
            ITTOption selectedOption = ((peripheralAsset == null) || (peripheralAssetPosition == -1)) ? null : changeAssetField.getOptionFromAssetId(peripheralAsset.id);
            changeAssetField.setSelectedOption(selectedOption);

            changeAssetController = createChangeAssetController(changeAssetField, false, peripheralAsset);
            sensorComponentsSection.addElement(changeAssetController);

            //See if MountingOption field must be added
            if (peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                ITTField mountingOptionField = ITTField.createMountingOptionField(myActivity);
                mountingOptionField.setSelectedOption(mountingOptionField.getOptionFromMountingOptionTitle(peripheral.getMountingOptionTitle()));
                mountingOptionController = createMountingOptionController(mountingOptionField, false, peripheralAsset);
                sensorComponentsSection.addElement(mountingOptionController);
            }
            // When nothing is preselected, the local asset is still null here, so
            // selectedPeripheralAsset becomes null and its position -1.
            selectedPeripheralAsset = (selectedOption != null) ? peripheralAsset : asset;
            selectedPeripheralAssetPosition = (selectedOption != null) ? peripheralAssetPosition : -1;
        }

        //Asset components section containing assets
        assetComponentsSection = new AssetComponentsSectionController(myActivity, getResources().getString(R.string.asset_components_section_title));

        ((AssetComponentsSectionController) assetComponentsSection).setEnabled(!inReadOnlyMode);
        ((AssetComponentsSectionController) assetComponentsSection).setOnClickListener(this);
        ((AssetComponentsSectionController) assetComponentsSection).setFont(fontBold);
        ((AssetComponentsSectionController) assetComponentsSection).setUseHeaderIcon(true);

        assetComponentsListController = new AssetComponentsListController(myActivity, "AssetComponentsListController", "", totalAssets);
        assetComponentsListController.setOnItemClickListener(this);
        assetComponentsListController.setEnabled(true);
        // The list is told which entry is the sensor's asset only in edit mode. In read-only mode
        // that position was never computed.
        if (!inReadOnlyMode) {
            assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
        }

        ((AssetComponentsSectionController) assetComponentsSection).addElement(assetComponentsListController);
    }

    protected AssetComponentsSectionController createAssetSection(int position, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        AssetComponentsSectionController section = null;

        // Mode 1 adds the label fields after the asset's own fields, while mode 2 shows only the
        // asset fields. Both register every controller as visible, in display order.
        if (mode == 1) {
            section = new AssetComponentsSectionController(myActivity, "");
            section.setFont(fontBold);

            List<ITTField> initialFields = AssetTrainScreenHelper.getInitialFieldsTree();
            List<ITTField> selectedFields = AssetTrainScreenHelper.getSelectedFieldsTree(
                    initialFields, asset, asset.getAssetData());

            asset.setSelectedAssetFields(selectedFields);
            List<ITTField> fieldsToShow = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, true);
            asset.setAssetFieldsToShow(fieldsToShow);

            for (ITTField field : fieldsToShow) {
                FormElementController controller = createController(field, false, asset);
                section.addElement(controller);
                storeController(position, field, controller, true);
            }

            List<ITTField> labelFields = AssetTrainScreenHelper.getAssetLabelFields();
            for (ITTField field : labelFields) {
                FormElementController controller = createController(field, false, asset);
                section.addElement(controller);
                storeController(position, field, controller, true);
            }
        } else {
            section = new AssetComponentsSectionController(myActivity, "");
            section.setFont(fontBold);

            List<ITTField> initialFields = AssetTrainScreenHelper.getInitialFieldsTree();
            List<ITTField> selectedFields = AssetTrainScreenHelper.getSelectedFieldsTree(
                    initialFields, asset, asset.getAssetData());

            asset.setSelectedAssetFields(selectedFields);
            List<ITTField> fieldsToShow = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, true);
            asset.setAssetFieldsToShow(fieldsToShow);

            for (ITTField field : fieldsToShow) {
                FormElementController controller = createController(field, false, asset);
                section.addElement(controller);
                storeController(position, field, controller, true);
            }
        }

        return section;
    }

    /**
     * stores controller information in maps for eventual use by post-processing
     *
     * @param field      field controller is for
     * @param controller controller to store
     */
    private void storeAssetTrainController(ITTField field, FormElementController controller) {
        // Asset train controllers always count as visible and are kept in creation order for
        // setAssetTrainValues.
        controllers.put(field, controller);
        visibleControllers.put(field, controller);
        orderedVisibleControllers.add(controller);
    }

    /**
     * stores controller information in maps for eventual use by post-processing
     *
     * @param field      field controller is for
     * @param controller controller to store
     */
    private void storeController(int position, ITTField field, FormElementController controller, boolean isVisibleInForm) {
        getControllers(position).put(field, controller);
        getVisibleControllers(position).put(field, controller);
        if (isVisibleInForm) {
            getOrderedVisibleControllers(position).add(controller);
        }
    }

    private void setAssetTrainValues() {
        for (FormElementController controller : orderedVisibleControllers) {
            ITTField ittField = ((FieldController) controller).getIttField();
            // Label-type fields take their value from the text the controller already shows. All
            // other fields take it from their selected option. Every controller in this list must
            // therefore be a FieldController, and label ones a CustomValueController.
            Object newValue = (ittField.isItLabelKindOfUIField()) ?
                    ((CustomValueController) controller).getFieldText() :
                    AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(ittField);
            formController.getModel().setValue(ittField.id, newValue);
        }

        if (!inReadOnlyMode) {
            ITTField ittField = ((FieldController) changeAssetController).getIttField();
            Object newValue = AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(ittField);
            formController.getModel().setValue(ittField.id, newValue);

            // This is null unless the sensor is an iAlert2; see createAssetTrainSections.
            if (mountingOptionController != null) {
                ITTField ittField1 = ((FieldController) mountingOptionController).getIttField();
                Object newValue1 = AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(ittField1);
                formController.getModel().setValue(ittField1.id, newValue1);
            }
        }
    }

    /**
     * Refreshes the view containing the form
     */
    private void populateFormWithSelectedAssetTrain() {
        // This rebuilds the asset train form's views inside containerView from the current model
        // values.
        formController.recreateViews(containerView);
    }

    /**
     * Only modes 1 and 2 change visibility. Any other value leaves both containers as they were,
     * although the rest of the class treats any mode other than 1 as mode 2.
     */
    private void setFormVisibility() {
        if (mode == 1) {
            containerView1.setVisibility(View.VISIBLE);
            containerView2.setVisibility(View.GONE);
        }

        if (mode == 2) {
            containerView1.setVisibility(View.GONE);
            containerView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The position must be a valid index into the mode's form list, or get throws
     * IndexOutOfBoundsException.
     */
    private void setAssetValues(int position) {
        FormController formController;

        if (mode == 1) {
            formController = formController1.get(position);
        }
        else {
            formController = formController2.get(position);
        }

        List<FormElementController> assetComponentControllers = getOrderedVisibleControllers(position);

        // Unlike setAssetTrainValues, every field here takes its value from its selected option,
        // including the label fields that mode 1 adds.
        for (FormElementController controller : assetComponentControllers) {
            ITTField ittField = ((FieldController) controller).getIttField();
            Object newValue = AssetTrainScreenHelper.getUIValueFromSelectedFieldOption(ittField);
            formController.getModel().setValue(ittField.id, newValue);
        }
    }

    private void populateFormWithSelectedAsset(int position) {

        if (mode == 1) {
            // This rebuilds only the chosen asset's form, inside the container of the active mode.
            formController1.get(position).recreateViews(containerView1);
        }
        else {
            formController2.get(position).recreateViews(containerView2);
        }
    }

    private FormElementController createChangeAssetController(ITTField ittField, boolean forAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        FormElementController formElementController = null;

        String id = ittField.id;
        String title = ittField.getLocalizedFieldTitle();
        boolean required = ittField.required;
        boolean diagnostics = ittField.diagnostics;

        // The trailing spinner entry uses the localized "select" prompt. This cast assumes
        // SpinnerController is a FieldController.
        formElementController = new SpinnerController(myActivity, id, title, required, getResources().getString(R.string.select),
                ittField.getDropDownSelectionsFromOptionsForChangeAssetField(), true);

        FieldController fieldController = (FieldController) formElementController;
        fieldController.setIsRequired(required);
        // The control is enabled only in edit mode. Since this controller is created only in edit
        // mode, it is always enabled in practice.
        fieldController.setEnabled(!inReadOnlyMode);
        fieldController.setDiagnostics(diagnostics);
        fieldController.setIttField(ittField);
        fieldController.setForAssetTrain(forAssetTrain);
        fieldController.setAssetTrain(assetTrain);

        fieldController.setAsset(asset);

        ((SpinnerController) fieldController).setPeripheralAssetPosition(peripheralAssetPosition);

        return formElementController;
    }

    private FormElementController createMountingOptionController(ITTField ittField, boolean forAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        FormElementController formElementController = null;

        String id = ittField.id;
        String title = ittField.getLocalizedFieldTitle();
        boolean required = ittField.required;
        boolean diagnostics = ittField.diagnostics;

        formElementController = new SpinnerController(myActivity, id, title, required, getResources().getString(R.string.select),
                ittField.getDropDownSelectionsFromOptionsForMountingOptionField(), true);

        FieldController fieldController = (FieldController) formElementController;
        fieldController.setIsRequired(required);
        fieldController.setEnabled(!inReadOnlyMode);
        fieldController.setDiagnostics(diagnostics);
        fieldController.setIttField(ittField);
        fieldController.setForAssetTrain(forAssetTrain);
        fieldController.setAssetTrain(assetTrain);
        fieldController.setAsset(asset);

        return formElementController;
    }

    private FormElementController createController(ITTField field, boolean forAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

        String id = field.id;
        String title = field.getLocalizedFieldTitle();

        // Suffixes are appended in a fixed order, with the unit first and the required marker
        // last. For example, a required speed field is titled "<title> (rpm) *".
        if (field.isSpeed()) {

            title += " (rpm)";
        }

        if (field.isMotorHP()) {

            // Horsepower is labelled hp when the global unit setting is English and kw for any
            // other setting.
            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {

                title = title + " (hp)";

            } else {

                title = title + " (kw)";
            }
        }

        boolean isRequired = field.required;
        if (isRequired) title += " *";

        boolean isDiagnostic = field.diagnostics;

        FieldController controller = null;

        // A field that matches none of these kinds leaves controller null. The asset bindings
        // below still run, and null is returned.
        if (field.isItLabelKindOfUIField()) {

            controller = new CustomValueController(myActivity, id, title);

            if (forAssetTrain) {
                ((CustomValueController) controller).setFieldText(assetTrain.getLocationName());
            } else {
                ((CustomValueController) controller).setFieldText(getString( R.string.asset_components_section_photo_title));
            }

            // In read-only mode, label fields get no click handlers.
            if (!inReadOnlyMode) setUpLabeledField(field, controller);

        } else if (field.isItStringKindOfField()) {

            controller = new CustomEditTextController(myActivity, id, title);

            if (field.isManufacturerSerialNumber()) {

                setUpManufacturerSerialNumberField(field, controller, asset);
            }

            ((CustomEditTextController) controller).setString(true);

        } else if (field.isItDropDownKindOfUIField()) {

            // Boolean drop-downs get an empty prompt. All other drop-downs show the localized
            // "select" prompt.
            if (field.isItBooleanKindOfField()) {

                controller = new SpinnerController(myActivity, id, title, isRequired, "", field.getDropDownSelectionsFromOptions(), true);

            } else {

                controller = new SpinnerController(myActivity, id, title, isRequired, getResources().getString(R.string.select), field.getDropDownSelectionsFromOptions(), true);
            }

        } else if (field.isItIntegerKindOfField() || field.isItDoubleKindOfField()) {

            // Numeric check added on top of the base validation. A required field is checked only
            // when the base validation found nothing, so an empty required value does not get a
            // second error. An optional field may be null or blank, but anything else must parse.
            // NumberUtils.isNumber also accepts forms such as "1e3", and it rejects null.
            controller = new CustomEditTextController(myActivity, id, title) {

                @Override
                public List<ValidationError> validateInput() {
                    List<ValidationError> allValidationErrors = new ArrayList<>(super.validateInput());

                    String value = (String) getModel().getValue(getName());

                    if (this.isRequired() && allValidationErrors.isEmpty()) {

                        if (!NumberUtils.isNumber(value)) {

                            allValidationErrors.add(new ValidationError(getName()) {
                                @Override
                                public String getMessage(Resources resources) {
                                    // The message is built when it is shown. It uses this
                                    // fragment's resources, not the resources passed in.
                                    return field.getLocalizedFieldTitle() + " " + RegistrationStepFragment.this.getResources().getString(R.string.value_no_a_number);
                                }
                            });
                        }

                    } else if (!this.isRequired() && (value != null && !value.trim().isEmpty() && !NumberUtils.isNumber(value))) {

                        allValidationErrors.add(new ValidationError(getName()) {
                            @Override
                            public String getMessage(Resources resources) {
                                return field.getLocalizedFieldTitle() + " " + RegistrationStepFragment.this.getResources().getString(R.string.value_no_a_number);
                            }
                        });
                    }

                    return allValidationErrors;
                }

                // Same rules as above, but read from the given model instead of the controller's
                // own model.
                @Override
                public List<ValidationError> validateInput(FormModel model) {
                    List<ValidationError> allValidationErrors = new ArrayList<>(super.validateInput(model));

                    String value = (String) model.getValue(getName());

                    if (this.isRequired() && allValidationErrors.isEmpty()) {

                        if (!NumberUtils.isNumber(value)) {

                            allValidationErrors.add(new ValidationError(getName()) {
                                @Override
                                public String getMessage(Resources resources) {
                                    return field.getLocalizedFieldTitle() + " " + RegistrationStepFragment.this.getResources().getString(R.string.value_no_a_number);
                                }
                            });
                        }

                    } else if (!this.isRequired() && (value != null && !value.trim().isEmpty() && !NumberUtils.isNumber(value))) {

                        allValidationErrors.add(new ValidationError(getName()) {
                            @Override
                            public String getMessage(Resources resources) {
                                return field.getLocalizedFieldTitle() + " " + RegistrationStepFragment.this.getResources().getString(R.string.value_no_a_number);
                            }
                        });
                    }

                    return allValidationErrors;
                }
            };

            // Integer fields get a number keyboard with no decimal key. Double fields add the
            // decimal flag. setNumeric receives the same integer-only choice.
            boolean allowOnlyIntegers;

            if (field.isItIntegerKindOfField()) {

                ((CustomEditTextController) controller).setUiInputType(InputType.TYPE_CLASS_NUMBER);
                allowOnlyIntegers = true;

            } else {

                ((CustomEditTextController) controller).setUiInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                allowOnlyIntegers = false;
            }

            ((CustomEditTextController) controller).setNumeric(true, allowOnlyIntegers);
        }

        // When an asset is given, its component-type and name fields are registered on it.
        // Intermediate assets also give their equipment-type controller the activity context.
        if (asset != null) {

            if (field.isAssetComponentType()) {

                asset.setComponentTypeField(field);
            }

            if (field.isAssetName()) {

                asset.setNameField(field);
            }

            if (asset.isIntermediate() && field.isEquipmentType() && controller != null) {

                controller.setmContext(myActivity);
            }

        } else if (field.isAssetTrainName() && !inReadOnlyMode) {

            assetTrain.setNameField(field);
        }

        // Every controller carries the read-only state. A read-only form disables every field.
        if (controller != null) {

            controller.setIsRequired(isRequired);
            controller.setEnabled(!inReadOnlyMode);
            controller.setDiagnostics(isDiagnostic);
            controller.setIttField(field);
            controller.setInReadOnlyMode(inReadOnlyMode);
            controller.setForAssetTrain(forAssetTrain);
            controller.setAssetTrain(assetTrain);
            controller.setAsset(asset);
        }

        return controller;
    }

    private void setUpLabeledField(ITTField field, FieldController controller) {

        View view = controller.getView();

        // Field ids are matched as exact strings.
        if (field.id.equals("ITT_FIELD_ASSET_IMAGE")) {

            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The step depends on the current step. Step 512 opens step 513, and every
                    // other step opens 51300.
                    int step = stepNumber == 512
                            ? 513
                            : 51300;

                    Intent assetImgIntent = new Intent(myActivity, SensorRegistrationActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("device", deviceName);
                    bundle.putInt("step", step);
                    assetImgIntent.putExtras(bundle);

                    startActivity(assetImgIntent);
                }
            });
        }

        if (field.id.equals("ITT_FIELD_ASSET_TRAIN_LOCATION")) {

            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The location field is clickable but has no action
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

        // Opens asset selection in "from asset train screen, launched from registration" mode,
        // with moving to an existing train turned off and component type mode 0.
        Intent intent = new Intent(myActivity, SelectAssetScreenActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("device", deviceName);
        bundle.putBoolean("fromAssetTrainScreen", true);
        bundle.putBoolean("moveAssetToAnExistingAssetTrain", false);
        bundle.putBoolean("launchedFromRegistration", true);
        bundle.putInt("componentTypeMode", 0);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void onItemClick(View v, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset item, int position) {

        // position indexes totalAssets and must be within its bounds. The form is populated before
        // selectedAsset changes.
        populateFormWithSelectedAsset(position);

        selectedAsset = totalAssets.get(position);
        AssetSettings.getInstance().setSelectedAsset(selectedAsset);

        setAddButtonVisibilityAndTitle();
    }

    @Override
    public boolean onExistingAssetSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

        boolean alreadyExists = selectedAssetAlreadyExistsInAssetTrainScreen(asset);

        if (!alreadyExists) {

            // This order matters. The UI list chooses the index, the controller lists and
            // totalAssets get an entry at that same index, and only then do the per-position calls
            // below use it.
            int position = assetComponentsListController.addAssetInUiList(asset);

            addControllersAtPosition(position);

            totalAssets.add(position, asset);

            // The form is built twice for the new entry: once in mode 1 from the asset, and once
            // in mode 2 from its asBuiltAsset. When asBuiltAsset is null, an empty Asset stands in
            // so the mode 2 form still exists. Mode is set back to 1 afterwards, so the fragment
            // stays in mode 1.
            mode = 1;
            initializeFormForAsset(position, asset, mode);

            mode = 2;
            initializeFormForAsset(position, asset.asBuiltAsset != null ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset(), mode);

            mode = 1;

            setAssetValues(position);
            populateFormWithSelectedAsset(position);

            selectedAsset = asset;
            AssetSettings.getInstance().setSelectedAsset(selectedAsset);

            // In read-only mode the change-asset spinner is left as it was.
            if (inReadOnlyMode) return alreadyExists;

            // -1 means no peripheral asset is selected. The spinner selection below is this value
            // plus one. For example, -1 selects entry 0, and totalAssets index 2 selects entry 3.
            selectedPeripheralAssetPosition = selectedPeripheralAsset != null
                    ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

            ((FieldController) changeAssetController).getIttField().addDropDownSelectionForChangeAssetField(
                    position, asset, selectedPeripheralAssetPosition);

            // A missing name becomes an empty string, so the spinner never receives a null item.
            String assetName = asset.name != null ? asset.name : "";
            ((SpinnerController) changeAssetController).addItem(position, assetName);

            // Adjust selected index
            peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

            ((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

            if (!inReadOnlyMode) assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
        }

        return alreadyExists;
    }

    @Override
    public boolean onExistingFixedAssetSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedFixedAsset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset comingDrivenConnection, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset comingDriverConnection) {

        boolean alreadyExists = selectedAssetAlreadyExistsInAssetTrainScreen(selectedFixedAsset);

        if (!alreadyExists) {

            // An intermediate gearbox needs both a driven and a driver connection asset. For each
            // side: if no incoming asset and none stored, a new one is created and added. If there
            // is an incoming asset and none stored, it is added. If both exist, the stored one is
            // replaced. If there is no incoming asset but one is stored, the stored one is kept.
            if (selectedFixedAsset.isIntermediateGearbox()) {

                if (comingDrivenConnection == null) {

                    if (drivenConnection == null) {

                        comingDrivenConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", true, false);
                        comingDrivenConnection.setDrivenConnection(true);
                        addFixedAsset(comingDrivenConnection);
                        drivenConnection = comingDrivenConnection;
                    }

                } else {

                    if (drivenConnection == null) {

                        addFixedAsset(comingDrivenConnection);
                        drivenConnection = comingDrivenConnection;

                    } else {

                        replaceFixedAssetWithAsset(drivenConnection, comingDrivenConnection);
                    }
                }

                if (comingDriverConnection == null) {

                    if (driverConnection == null) {

                        comingDriverConnection = SelectAssetScreenHelper.getInstance().getNewAsset(assetTrain, "ITT_OPTION_INTERMEDIATE", false, true);
                        comingDriverConnection.setDriverConnection(true);
                        addFixedAsset(comingDriverConnection);
                        driverConnection = comingDriverConnection;
                    }

                } else {

                    if (driverConnection == null) {

                        addFixedAsset(comingDriverConnection);
                        driverConnection = comingDriverConnection;

                    } else {

                        replaceFixedAssetWithAsset(driverConnection, comingDriverConnection);
                    }
                }

                replaceFixedAssetWithAsset(selectedAsset, selectedFixedAsset);

            } else if (selectedFixedAsset.isIntermediateNotGearbox()) {

                // Other intermediates have no connection assets. Both are removed and the fields
                // cleared, so a later gearbox selection starts from null again.
                if (drivenConnection != null) {

                    removeFixedAsset(drivenConnection);
                    drivenConnection = null;
                }

                if (driverConnection != null) {

                    removeFixedAsset(driverConnection);
                    driverConnection = null;
                }

                replaceFixedAssetWithAsset(selectedAsset, selectedFixedAsset);

            } else {

                replaceFixedAssetWithAsset(selectedAsset, selectedFixedAsset);
            }

            // The incoming connection arguments may have been replaced above by newly created
            // assets, so the peripheral check sees those.
            checkExistingFixedAssetForPeripheralAsset(selectedFixedAsset, comingDrivenConnection, comingDriverConnection);
        }

        return alreadyExists;
    }

    /**
     * An empty list counts as "not present" without searching. Otherwise the asset is present when
     * findAssetPositionInList does not return -1.
     */
    private boolean selectedAssetAlreadyExistsInAssetTrainScreen(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset) {

        return !totalAssets.isEmpty() &&
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(selectedAsset, totalAssets) != -1;
    }

    /**
     * Does nothing when peripheralAsset is null. Otherwise the peripheral's asset and its index
     * are refreshed from totalAssets after the changes above. indexOf gives -1 when that asset is
     * not in the list.
     */
    private void checkExistingFixedAssetForPeripheralAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedFixedAsset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset comingDrivenConnection, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset comingDriverConnection) {

        if (peripheralAsset != null) {

            String peripheralIdentifier = peripheral.getAsset().id;

            if (selectedFixedAsset.id.equals(peripheralIdentifier) ||
                    (comingDrivenConnection != null && comingDrivenConnection.id.equals(peripheralIdentifier)) ||
                    (comingDriverConnection != null && comingDriverConnection.id.equals(peripheralIdentifier))) {

                peripheralAsset = peripheral.getAsset();
                peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);

                ((SpinnerController)changeAssetController).setPeripheralAssetPosition(peripheralAssetPosition);

            } else {

                peripheralAsset = peripheral.getAsset();
                peripheralAssetPosition = totalAssets.indexOf(peripheralAsset);

                ((SpinnerController)changeAssetController).setPeripheralAssetPosition(peripheralAssetPosition);
            }
        }
    }


    @Override
    public void onNewAssetSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {

        int position = assetComponentsListController.addAssetInUiList(asset);

        addControllersAtPosition(position);

        totalAssets.add(position, asset);

        mode = 1;
        initializeFormForAsset(position, asset, mode);

        mode = 2;
        initializeFormForAsset(position, asset.asBuiltAsset != null ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset(), mode);

        mode = 1;

        setAssetValues(position);
        populateFormWithSelectedAsset(position);

        selectedAsset = asset;
        AssetSettings.getInstance().setSelectedAsset(selectedAsset);

        setAddButtonVisibilityAndTitle();

        if (inReadOnlyMode) return;

        selectedPeripheralAssetPosition = selectedPeripheralAsset != null
                ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

        ((FieldController)changeAssetController).getIttField().addDropDownSelectionForChangeAssetField(
                position, asset, selectedPeripheralAssetPosition);

        String assetName = asset.name != null ? asset.name : "";
        ((SpinnerController)changeAssetController).addItem(position, assetName);

        // Adjust selected index
        peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

        ((SpinnerController)changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);

        if (!inReadOnlyMode) assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
    }

    /**
     * position must lie between 0 and the current size. ArrayList.add throws
     * IndexOutOfBoundsException otherwise.
     */
    private void addControllersAtPosition(int position) {

        controllers1.add(position, new HashMap<ITTField, FormElementController>());
        visibleControllers1.add(position, new HashMap<ITTField, FormElementController>());
        orderedVisibleControllers1.add(position, new ArrayList<FormElementController>());

        controllers2.add(position, new HashMap<ITTField, FormElementController>());
        visibleControllers2.add(position, new HashMap<ITTField, FormElementController>());
        orderedVisibleControllers2.add(position, new ArrayList<FormElementController>());
    }

	@Override
	public void onITTFieldOptionSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset myAsset, FieldController myFieldController, int assetPosition, ITTField field, ITTOption oldOption, ITTOption newOption) {

		// Changes to the change-asset dropdown only switch the selected asset and return early.
		// They never edit the field tree.
		if (myFieldController == changeAssetController) {	//manage the asset dropdown first
			if (newOption != null) {
				// Dropdown item 0 means no asset, so dropdown index n maps to totalAssets index
				// n-1. Picking item 3 selects totalAssets.get(2).
				assetComponentsListController.selectAssetAtPosition(assetPosition-1);
				populateFormWithSelectedAsset(assetPosition-1);

				selectedAsset = totalAssets.get(assetPosition-1);

				setAddButtonVisibilityAndTitle();

				selectedPeripheralAsset = selectedAsset;
				selectedPeripheralAssetPosition = assetPosition-1;
				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(assetPosition-1);
				}
			} else {
				// A null option means the dropdown was cleared, so the form of the current mode is
				// emptied and every selection is reset to -1 or null.
				if (mode == 1) {
					containerView1.removeAllViews();
				} else {
					containerView2.removeAllViews();
				}
				selectedAsset = null;
				selectedPeripheralAsset = null;
				selectedPeripheralAssetPosition = -1;
				if (!inReadOnlyMode) {
					assetComponentsListController.setSelectedPeripheralAssetPosition(-1);
				}
			}
			// Null is stored here too when the dropdown is cleared.
			AssetSettings.getInstance().setSelectedAsset(selectedAsset);

			return;
		}

        // Mounting option changes add no subfields here.
        if (mountingOptionController != null && myFieldController == mountingOptionController) {
            return;
        }

		int myPosition = totalAssets.indexOf(myAsset);

		// The fields opened by the old option are removed before the new option's fields are
		// inserted. Otherwise the previous choice's subfields would stay on screen and in the
		// selected list.
		List<ITTField> listToRemove = AssetTrainScreenHelper.getSelectedFieldsSubTree(oldOption);

		List<ITTField> selectedFields = myAsset.getSelectedAssetFields();

		if (!listToRemove.isEmpty()) {
			removeFromSections(myPosition, listToRemove);

			selectedFields.removeAll(listToRemove);
			myAsset.setSelectedAssetFields(selectedFields);
		}

		//add newly selected option fields to the position of the myfield list
		if (newOption != null) {
			if (newOption.getFields() != null) {
				List<ITTField> newFields = newOption.getFields();

				for (ITTField newField : newFields) {
					// Fields of an "other" option sit at the same level as their parent field. All
					// other option fields nest one level deeper: a level 2 field gives level 2 or
					// level 3 children.
					if (newOption.isOtherOption()) {
						newField.temporaryLevel = field.temporaryLevel;
					} else {
						newField.temporaryLevel = field.temporaryLevel +1;
					}
				}

				// New fields go directly after the field that triggered them. If the field is not
				// in the list, indexOf gives -1 and they go to the front.
				int location = selectedFields.indexOf(field) + 1;
				selectedFields.addAll(location, newFields);
				myAsset.setSelectedAssetFields(selectedFields);

				// search for <asked for> fields
				List<ITTField> fieldsToDisplay = AssetTrainScreenHelper.getAssetFieldsToShow(selectedFields, true);
				myAsset.setAssetFieldsToShow(fieldsToDisplay);
				int fieldsCount = fieldsToDisplay.size();

                // The caches, the visible maps and the section are all read at the same asset
                // position so their indexes stay aligned.
                HashMap<ITTField, FormElementController> myControllers = getControllers(myPosition);
				HashMap<ITTField, FormElementController> myVisibleControllers = getVisibleControllers(myPosition);
				List<FormElementController> myOrderedVisibleControllers = getOrderedVisibleControllers(myPosition);
				FormSectionController mySection = (mode == 1) ? assetComponentsSection1.get(myPosition) : assetComponentsSection2.get(myPosition);

				for (int c = 0; c < fieldsCount; c++) {
					ITTField nextField = fieldsToDisplay.get(c);

					// Controllers are cached per field and reused when a field is shown again.
					FormElementController nextController = myControllers.get(nextField);
					if (nextController == null) {
						nextController = createController(nextField, false, myAsset);
					}

					if (nextField.isAssetName()) {
						myAsset.setNameField(nextField);
					}

					// Only controllers not already visible are added, so reselecting an option
					// never duplicates rows. Insertion at index c keeps the form order equal to
					// fieldsToDisplay.
					if ((myOrderedVisibleControllers.indexOf(nextController) == -1)) {
						myControllers.put(nextField, nextController);
						myVisibleControllers.put(nextField, nextController);
						myOrderedVisibleControllers.add(c, nextController);

						mySection.addElement(nextController, c);
					}
				}
			}
		}

		populateFormWithSelectedAsset(myPosition);

		this.selectedAsset = myAsset;
		AssetSettings.getInstance().setSelectedAsset(this.selectedAsset);

		if (field.isAssetComponentType()) {
			assetComponentsListController.refreshAssetDescription(myPosition);
		}
		assetComponentsListController.refreshAssetTabColor();

		// Choosing a gearbox on an intermediate asset adds a driven connection asset and a driver
		// connection asset. Switching away from a gearbox removes both.
		if (myAsset.isIntermediate() && field.isEquipmentType()) {
			if (oldOption != null && oldOption.isGearboxOption()) {
				if (drivenConnection != null) {
					removeFixedAsset(drivenConnection);
					drivenConnection = null;
				}

				if (driverConnection != null) {
					removeFixedAsset(driverConnection);
					driverConnection = null;
				}
			} else {
				if (newOption != null && newOption.isGearboxOption()) {
					// Each connection asset is reused from assets first, then from totalAssets,
					// and is only created new when neither list holds one.
					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(assets);
					if (drivenAsset == null) {
						drivenAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenConnectionInList(totalAssets);
						if (drivenAsset == null) {
							drivenAsset = SelectAssetScreenHelper.getInstance().getNewAsset(
									assetTrain,
									"ITT_OPTION_INTERMEDIATE",
									true,
									false
							);
							drivenAsset.setDrivenConnection(true);
						}
					}

					addFixedAsset(drivenAsset);
					drivenConnection = drivenAsset;

					ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(assets);
					if (driverAsset == null) {
						driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverConnectionInList(totalAssets);
						if (driverAsset == null) {
							driverAsset = SelectAssetScreenHelper.getInstance().getNewAsset(
									assetTrain,
									"ITT_OPTION_INTERMEDIATE",
									false,
									true
							);
							driverAsset.setDriverConnection(true);
						}
					}

					addFixedAsset(driverAsset);
					driverConnection = driverAsset;
				}
			}
		}

		// The serial number is checked only for a driven pump asset whose manufacturer option is a
		// Goulds Pumps option and whose serial number field has a value.
		if (myAsset.isDriven() && field.isManufacturer() && newOption != null && newOption.isNorreRiaOption()) {
			List<ITTField> selectedFields2 = myAsset.getSelectedAssetFields();
			if (selectedFields2 != null) {
				ITTField myEquipmentField = null;
				ITTField myMfrNumberField = null;
				for (ITTField someField : selectedFields2) {
					if (someField.isEquipmentType()) {myEquipmentField = someField;}
					if (someField.isManufacturerSerialNumber()) {myMfrNumberField = someField;}
				}
				if (myEquipmentField != null && myMfrNumberField != null && myEquipmentField.getSelectedOption() != null && myEquipmentField.getSelectedOption().isPumpOption()) {
					if (myMfrNumberField.valueForFieldExists()) {
						String potentialSN = myMfrNumberField.getSelectedOption().value.trim();
						// The same trimmed serial number is never validated twice in a row. The
						// method returns before the dialog is shown.
						if ((lastCalledSerialNumber != null) && lastCalledSerialNumber.equals(potentialSN)) {
							//API already called for this SN... return
							return;
						}
						// The serial number is recorded before the lookup starts, so a repeat
						// selection during the lookup is skipped.
						lastCalledSerialNumber = potentialSN;
						SNCall = true;
						hideSoftwareKeyboard();
						dialog = new SimpleDialog(myActivity);
						dialog.show();
						dialog.setMessage(getString(R.string.validating_serial));
						dialog.setTextSize(18.0F);

						loadAssetSerialNumbers(myPosition, myMfrNumberField, potentialSN);
					}
				}
			}
		}
	}

	/**
	 * Returns the ordered index of the first removed controller, or -1. In mode 2 it is always -1.
	 * In mode 1 counter also counts secondary diagnostic fields, so if the first listed field is
	 * secondary the result stays -1.
	 */
	private int removeFromSections(int assetPosition, List<ITTField> listToRemove) {
		int scrollPosition = -1;
		int counter = 0;
		if (mode == 1) {
			for (ITTField fieldToRemove : listToRemove) {
				// The selection is cleared for every listed field, including secondary diagnostic
				// fields whose controllers stay in place in mode 1.
				fieldToRemove.setSelectedOption(null);
				if (!fieldToRemove.secondaryDiagnosticField) {
					clearValue(assetPosition, fieldToRemove.id);
					FormElementController elementController = assetComponentsSection1.get(assetPosition).removeElement(fieldToRemove.id);
					getVisibleControllers(assetPosition).remove(fieldToRemove);
					if (counter == 0) {
						//position of the first removed controller
						scrollPosition = getOrderedVisibleControllers(assetPosition).indexOf(elementController);
					}
					getOrderedVisibleControllers(assetPosition).remove(elementController);
				}

				counter++;
			}

		} else {
			for (ITTField fieldToRemove : listToRemove) {
				fieldToRemove.setSelectedOption(null);
				clearValue(assetPosition, fieldToRemove.id);
				FormElementController elementController = assetComponentsSection2.get(assetPosition).removeElement(fieldToRemove.id);
				getVisibleControllers(assetPosition).remove(fieldToRemove);
				getOrderedVisibleControllers(assetPosition).remove(elementController);
			}
		}

		return scrollPosition;
	}

	/**
	 * The value is cleared by setting an empty string in the model of the current mode's form.
	 */
	private void clearValue(int assetPosition, String id) {
		if (mode == 1) {
			formController1.get(assetPosition).getModel().setValue(id, "");
		} else {
			formController2.get(assetPosition).getModel().setValue(id, "");
		}
	}

	/**
	 * Order matters here. The UI list chooses the position, the controller lists get a slot there,
	 * and then totalAssets takes the asset at that same index. After this, all per-position lists
	 * share one index.
	 */
	private void addFixedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int assetPosition = assetComponentsListController.addFixedAssetInUiList(asset);

		addControllersAtPosition(assetPosition);

		totalAssets.add(assetPosition, asset);

		// Both forms are built: mode 1 for the asset and mode 2 for its as-built asset. mode is
		// left at 1 whatever it was on entry.
		mode = 1;
		initializeFormForAsset(assetPosition, asset, mode);

		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asBuiltAsset;

		mode = 2;
		if (asset.asBuiltAsset != null) {
			asBuiltAsset = asset.asBuiltAsset;
		} else {
			// An empty asset stands in as the as-built asset when none exists, so the mode 2 form
			// still has an entry at this position.
			asBuiltAsset = new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
		}
		initializeFormForAsset(assetPosition, asBuiltAsset, mode);

		mode = 1;
		setAssetValues(assetPosition);

		// The insertion can shift indexes, so the current selection is found again by identity.
		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		if (!inReadOnlyMode) {
			// The peripheral position is recomputed for the same reason. It is -1 when nothing is
			// selected.
			selectedPeripheralAssetPosition = (selectedPeripheralAsset != null) ? totalAssets.indexOf(selectedPeripheralAsset) : -1;

			ITTField myField = ((FieldController) changeAssetController).getIttField();
			myField.addDropDownSelectionForChangeAssetField(assetPosition, asset, selectedPeripheralAssetPosition);

			String assetName = (asset.name != null) ? asset.name : "";
			((SpinnerController) changeAssetController).addItem(assetPosition, assetName);
			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();

			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);
			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}
		}
	}

	/**
	 * Does nothing if the asset is not in totalAssets.
	 */
	private void removeFixedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int assetPosition = totalAssets.indexOf(asset);
		if (assetPosition == -1) {
			return;
		}
		removeControllersAtPosition(assetPosition);

		totalAssets.remove(assetPosition);
		assetComponentsListController.removeFixedAssetFromUiList(assetPosition);
		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		// If the removed connection was the selected peripheral, the selection falls back to the
		// selected asset.
		if ((this.selectedPeripheralAsset != null) &&
				((this.selectedPeripheralAsset.isDrivenConnection() && asset.isDrivenConnection()) ||
						(this.selectedPeripheralAsset.isDriverConnection() && asset.isDriverConnection()))) {
			this.selectedPeripheralAsset = selectedAsset;
		}

		selectedPeripheralAssetPosition = (this.selectedPeripheralAsset != null) ? totalAssets.indexOf(this.selectedPeripheralAsset) : -1;

		ITTField myField = ((FieldController) changeAssetController).getIttField();
		myField.removeFixedDropDownSelectionForChangeAssetField(assetPosition, selectedPeripheralAssetPosition);

		((SpinnerController) changeAssetController).removeItem(assetPosition);
		peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
		((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);
		if (!inReadOnlyMode) {
			assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
		}
	}

	/**
	 * The old asset's controllers are removed and new ones are added at the same index. This keeps
	 * every per-position list the same length and order.
	 */
	private void replaceFixedAssetWithAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset fixedAsset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
		int assetPosition = totalAssets.indexOf(fixedAsset);
		if (assetPosition == -1) {
			return;
		}
		removeControllersAtPosition(assetPosition);

		totalAssets.remove(assetPosition);

		addControllersAtPosition(assetPosition);

		totalAssets.add(assetPosition, asset);
		assetComponentsListController.setFixedAssetInUiList(assetPosition, asset);

		mode = 1;
		initializeFormForAsset(assetPosition, asset, mode);
		mode = 2;
		ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asBuiltAsset =   (asset.asBuiltAsset != null) ? asset.asBuiltAsset : new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();

		initializeFormForAsset(assetPosition, asBuiltAsset, mode);
		mode = 1;
		setAssetValues(assetPosition);

		// Connection assets only update their connection reference. Any other asset also becomes
		// the selected asset.
		if (asset.isDrivenConnection()) {
			this.drivenConnection = asset;
		} else if (asset.isDriverConnection()) {
			this.driverConnection = asset;
		} else {
			populateFormWithSelectedAsset(assetPosition);
			this.selectedAsset = asset;
			AssetSettings.getInstance().setSelectedAsset(this.selectedAsset);

			setAddButtonVisibilityAndTitle();
		}

		assetComponentsListController.selectAssetAtPosition(totalAssets.indexOf(selectedAsset));

		if (!inReadOnlyMode) {

			// The peripheral selection follows the replacement when both assets have the same
			// role: driven, driver, driven connection, driver connection, or plain intermediate.
			if ((this.selectedPeripheralAsset != null) && ((this.selectedPeripheralAsset.isDriven() && asset.isDriven()) ||
					(this.selectedPeripheralAsset.isDriver() && asset.isDriver()) ||
					(this.selectedPeripheralAsset.isDrivenConnection() && asset.isDrivenConnection()) ||
					(this.selectedPeripheralAsset.isDriverConnection() && asset.isDriverConnection()) ||
					(this.selectedPeripheralAsset.isIntermediate() && !this.selectedPeripheralAsset.isDrivenConnection() && !this.selectedPeripheralAsset.isDriverConnection() &&
							asset.isIntermediate() && !asset.isDrivenConnection() && !asset.isDriverConnection()))) {
				this.selectedPeripheralAsset = asset;
			}

			selectedPeripheralAssetPosition = (this.selectedPeripheralAsset != null) ? totalAssets.indexOf(this.selectedPeripheralAsset) : -1;

			ITTField myField = ((FieldController) changeAssetController).getIttField();
			myField.setDropDownSelectionForChangeAssetField(assetPosition, asset, selectedPeripheralAssetPosition);

			String assetName = (asset.name != null) ? asset.name : "";
			((SpinnerController) changeAssetController).setItem(assetPosition, assetName);
			peripheralAssetPosition = ((SpinnerController) changeAssetController).getPeripheralAssetPosition();
			((SpinnerController) changeAssetController).setSelection(selectedPeripheralAssetPosition + 1);
			if (!inReadOnlyMode) {
				assetComponentsListController.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
			}

			//SN fields
			if (asset.isDriven()) {
				// A new driven asset resets the remembered serial number so its serial can be
				// validated. An existing Goulds pump counts its own manufacturer number as already
				// validated.
				if (asset.mustBeCreated()) {
					lastCalledSerialNumber = null;
				} else if (asset.isGouldsPump()) {
					lastCalledSerialNumber = asset.manufacturerNumber;
				}
			}
		}
	}

	/**
	 * Index f is the position both in the ordered visible list and in the current mode's section.
	 */
	private void storeControllerAtPosition(int assetPosition, ITTField myField, FormElementController nextController, int f) {
		getControllers(assetPosition).put(myField, nextController);
		getVisibleControllers(assetPosition).put(myField, nextController);
		getOrderedVisibleControllers(assetPosition).add(f, nextController);

		if (mode == 1) {
			assetComponentsSection1.get(assetPosition).addElement(nextController, f);
		} else {
			assetComponentsSection2.get(assetPosition).addElement(nextController, f);
		}
	}

    // =============== ITTFieldSelectedOptionDelegate ===============

    @Override
    public void onITTFieldOptionTextChanged(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, FieldController controller, ITTField field, String oldText, String newText) {

        // List.indexOf returns -1 when the asset is not in totalAssets. The index is reused as the
        // position in the change-asset dropdown and the components list, so all three must keep
        // the same asset order.
        if (field.isAssetName()) {
            int selectedAsset = totalAssets.indexOf(asset);
            ((FieldController) changeAssetController).getIttField().updateDropDownSelectionForChangeAssetField(selectedAsset, newText);
            ((SpinnerController)changeAssetController).updateItem(selectedAsset, newText);
            assetComponentsListController.refreshAssetDescription(selectedAsset);

        } else if (field.isAssetTrainName() && !inReadOnlyMode) {

            // A null totalAssets means there are no pending assets to rename.
            if (totalAssets != null) {
                // rename the assets still to be created whose names derive from the old train name
                for (int i=0, size=totalAssets.size(); i<size; i++) {
                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset anAsset = totalAssets.get(i);

                    if (anAsset.mustBeCreated()) {

                        String name;
                        // A null or blank old train name means the generated name is the bare
                        // component title, with no " - " prefix.
                        if (oldText != null && !oldText.trim().isEmpty())
                            name = oldText.trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);
                        else
                            name = AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);

                        // An asset is renamed only when its trimmed name still equals the name
                        // built from the old train name. A name the user edited by hand no longer
                        // matches, so it is kept. For example, with old train "Train A" and
                        // component title "Pump", the match is "Train A - Pump", and new train
                        // "Train B" gives "Train B - Pump".
                        if (anAsset.getName().trim().equals(name)) {

                            if (anAsset.getNameField() != null) {

                                String value;
                                if (newText != null && !newText.trim().isEmpty())
                                    value = newText.trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);
                                else
                                    value = AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);

                                anAsset.getNameField().setSelectedOptionWithValue(value);
                                // The name field receives the new value first, then the asset
                                // values, the dropdown entry and the list description at the same
                                // index i are updated.
                                setAssetValues(i);
                                ((FieldController) changeAssetController).getIttField().updateDropDownSelectionForChangeAssetField(i, value);

                                ((SpinnerController) changeAssetController).updateItem(i, value);
                                assetComponentsListController.refreshAssetDescription(i);
                            }
                        }
                    }
                }
            }
        }

        // Runs after either rename branch. The tab colour is refreshed only when an asset was
        // given and the fragment is editable, so train-name changes without an asset skip it.
        if (asset == null || inReadOnlyMode)
            return;
        assetComponentsListController.refreshAssetTabColor();
    }

    /**
     * Returns the controllers of section i in the lists chosen by mode. An i outside the list size
     * throws IndexOutOfBoundsException.
     */
    public HashMap<ITTField, FormElementController> getControllers(int i){
        if (mode == 1)
            return controllers1.get(i);
        else
            return controllers2.get(i);
    }

    public HashMap<ITTField, FormElementController> getVisibleControllers(int i){
        if (mode == 1)
            return visibleControllers1.get(i);
        else
            return visibleControllers2.get(i);
    }

    public List<FormElementController> getOrderedVisibleControllers(int i) {
        if (mode == 1)
            return orderedVisibleControllers1.get(i);
        else
            return orderedVisibleControllers2.get(i);
    }

    /**
     * Does nothing in read-only mode. Otherwise it clears the train's name field, if a train is
     * set.
     */
    public void resetValues() {
        if (inReadOnlyMode)
            return;
        if (assetTrain != null)
            assetTrain.setNameField(null);
    }

    /**
     * The step family decides the code that is forwarded. Steps 610 and 620 pass the type
     * unchanged, and steps 61000 and 62000 pass it times 100, so 512 becomes 51200. Type 610
     * navigates only from step 620 or 62000. The validation toast is shown on every call, whether
     * or not navigation happened.
     */
    private void showProperScreen(int type){
        if(type==512){
            if(stepNumber==610 || stepNumber==620){
                mListener.onFragmentInteraction(512);
            }
            if(stepNumber==61000 || stepNumber==62000){
                mListener.onFragmentInteraction(51200);
            }
        }
        if(type==514){
            if(stepNumber==610 || stepNumber==620){
                mListener.onFragmentInteraction(514);
            }
            if(stepNumber==61000 || stepNumber==62000){
                mListener.onFragmentInteraction(51400);
            }
        }
        if(type==515){
            if(stepNumber==610 || stepNumber==620){
                mListener.onFragmentInteraction(515);
            }
            if(stepNumber==61000 || stepNumber==62000){
                mListener.onFragmentInteraction(51500);
            }
        }
        if(type==610){
            if(stepNumber==620){
                mListener.onFragmentInteraction(610);
            }
            if(stepNumber==62000){
                mListener.onFragmentInteraction(61000);
            }
        }
        Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();
    }

    /**
     * The last entry of each spinner adapter (position getCount() - 1) stands for a new plant,
     * area or zone typed into otherPlant, otherArea or otherZone. Any other position is an
     * existing entry. The visibility map is read for the keys "plants", "areas" and "zones", and
     * booleanValue() needs each of them present.
     */
    private void saveAndProceedWithHierarchyChanges(AssetSettings settings, ArrayAdapter spinnerArrayPlantAdapter, ArrayAdapter spinnerArrayAreaAdapter, ArrayAdapter spinnerArrayZoneAdapter) {

        // With plants hidden there is no hierarchy to pick, so plant, area and zone are zeroed and
        // the user asset is created straight away. For step 610000 the dialog is shown, but
        // createUserAsset is not called.
        if (visibility != null && visibility.get("plants").booleanValue()==false){
            settings.setPlant(0);
            settings.setArea(0);
            settings.setZone(0);
            dialog=new SimpleDialog(getActivity());
            dialog.show();
            AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
            AssetSettings.getInstance().setCall(1);

            if (stepNumber != 610000) {
                String msg = AssetSettings.getInstance().getName();
                msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                dialog.setMessage(msg);
                dialog.setTextSize(18);
                createUserAsset();
            }
            return;
        }else if(visibility!=null && visibility.get("zones").booleanValue()==true && zoneSpinner.getSelectedItemPosition()!=spinnerArrayZoneAdapter.getCount()){
            // proceed with the zone selection
        }else if (visibility!=null && visibility.get("areas").booleanValue()==true && visibility.get("zones").booleanValue()==false && areaSpinner.getSelectedItemPosition()!=spinnerArrayAreaAdapter.getCount()){
            // proceed with the area selection
        } else if (visibility!=null && visibility.get("plants").booleanValue()==true && visibility.get("areas").booleanValue()==false && visibility.get("zones").booleanValue()==false && plantSpinner.getSelectedItemPosition()!=spinnerArrayPlantAdapter.getCount()) {
            // proceed with the plant selection
        }else{
            Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

            return;
        }
        //check if we have selected an already existent hierarchy
        if (visibility!=null && visibility.get("zones").booleanValue()==true) {
            if (zoneSpinner.getSelectedItemPosition()!=spinnerArrayZoneAdapter.getCount()-1) {
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(zoneSpinner.getSelectedItemPosition());
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(1);
                if (stepNumber != 610000) {
                    String msg = AssetSettings.getInstance().getName();
                    msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                    dialog.setMessage(msg);
                    dialog.setTextSize(18);
                    saveAssetTrainData();
                }
                else {
                    updateAssetTrainHierarchy1(settings);
                }
            }
        }else if (visibility!=null && visibility.get("areas").booleanValue()==true) {
            if (areaSpinner.getSelectedItemPosition()!=spinnerArrayAreaAdapter.getCount()-1) {
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(1);
                if (stepNumber != 610000) {
                    String msg = AssetSettings.getInstance().getName();
                    msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                    dialog.setMessage(msg);
                    dialog.setTextSize(18);
                    saveAssetTrainData();
                }
                else {
                    updateAssetTrainHierarchy1(settings);
                }
            }
        }else {
            if (plantSpinner.getSelectedItemPosition()!=spinnerArrayPlantAdapter.getCount()-1) {
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(1);
                if (stepNumber != 610000) {
                    String msg = AssetSettings.getInstance().getName();
                    msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                    dialog.setMessage(msg);
                    dialog.setTextSize(18);
                    saveAssetTrainData();
                }
                else {
                    updateAssetTrainHierarchy1(settings);
                }
            }
        }

        //check if we want to save a new plant, area or zone and update the dialog
        if (plantSpinner.getSelectedItemPosition()==spinnerArrayPlantAdapter.getCount()-1 && visibility!=null && visibility.get("zones").booleanValue()==true) {
            if(!otherPlant.getText().toString().trim().isEmpty() && !otherArea.getText().toString().trim().isEmpty() && !otherZone.getText().toString().trim().isEmpty()) {
                settings.updateHierarchyWithNewPlantAreaZone(otherPlant.getText().toString().trim(),otherArea.getText().toString().trim(),otherZone.getText().toString().trim());
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                if(stepNumber==610){
                    myActivity.removeFromLists(610,620);
                    mListener.onFragmentInteraction(620);
                }if(stepNumber==61000){
                    myActivity.removeFromLists(61000,62000);
                    mListener.onFragmentInteraction(62000);
                }if(stepNumber==610000){
                    myActivity.removeFromLists(610000,620000);
                    mListener.onFragmentInteraction(620000);
                }

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (plantSpinner.getSelectedItemPosition()==spinnerArrayPlantAdapter.getCount()-1 && visibility!=null && visibility.get("areas").booleanValue()==true) {
            if(!otherPlant.getText().toString().trim().isEmpty() && !otherArea.getText().toString().trim().isEmpty()) {
                String plant=otherPlant.getText().toString().trim();
                String area=otherArea.getText().toString().trim();
                String zone=getResources().getString(R.string.register_zone_default);
                settings.updateHierarchyWithNewPlantAreaZone(plant,area,zone);
                // A selection of -1 with the default name marks a level the user never chose
                // because it was hidden.
                settings.setZoneSelection(-1);
                settings.setZoneName(zone);
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                if(stepNumber==610){
                    myActivity.removeFromLists(610,620);
                    mListener.onFragmentInteraction(620);
                }if(stepNumber==61000){
                    myActivity.removeFromLists(61000,62000);
                    mListener.onFragmentInteraction(62000);
                }if(stepNumber==610000){
                    myActivity.removeFromLists(610000,620000);
                    mListener.onFragmentInteraction(620000);
                }

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (plantSpinner.getSelectedItemPosition()==spinnerArrayPlantAdapter.getCount()-1){
            if(!otherPlant.getText().toString().trim().isEmpty()) {
                String plant=otherPlant.getText().toString().trim();
                String area=getResources().getString(R.string.register_area_default);
                String zone=getResources().getString(R.string.register_zone_default);
                settings.updateHierarchyWithNewPlantAreaZone(plant,area,zone);
                settings.setAreaSelection(-1);
                settings.setAreaName(area);
                settings.setZoneSelection(-1);
                settings.setZoneName(zone);
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                if(stepNumber==610){
                    myActivity.removeFromLists(610,620);
                    mListener.onFragmentInteraction(620);
                }if(stepNumber==61000){
                    myActivity.removeFromLists(61000,62000);
                    mListener.onFragmentInteraction(62000);
                }if(stepNumber==610000){
                    myActivity.removeFromLists(610000,620000);
                    mListener.onFragmentInteraction(620000);
                }

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (areaSpinner.getSelectedItemPosition()==spinnerArrayAreaAdapter.getCount()-1 && visibility!=null && visibility.get("areas").booleanValue()==true && visibility.get("zones").booleanValue()==true) {
            if(!otherArea.getText().toString().trim().isEmpty() && !otherZone.getText().toString().trim().isEmpty()) {
                // The new area and zone are attached under the selected plant's index. These
                // branches do not navigate to another step. They mark the call as -1, where
                // existing selections use 1, and update the account hierarchy behind the dialog.
                settings.updateHierarchyWithNewAreaZone(otherArea.getText().toString().trim(),otherZone.getText().toString().trim(),plantSpinner.getSelectedItemPosition());
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(-1);
                dialog.setMessage(getString(R.string.updating_hierarchy));
                dialog.setTextSize(18);

                updateUserAccountHierarchy();

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (areaSpinner.getSelectedItemPosition()==spinnerArrayAreaAdapter.getCount()-1 && visibility!=null && visibility.get("areas").booleanValue()==true){
            if(!otherArea.getText().toString().trim().isEmpty()) {
                String area=otherArea.getText().toString().trim();
                String zone=getResources().getString(R.string.register_zone_default);
                settings.updateHierarchyWithNewAreaZone(area,zone,plantSpinner.getSelectedItemPosition());
                settings.setZoneSelection(-1);
                settings.setZoneName(zone);
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(-1);
                dialog.setMessage(getString(R.string.updating_hierarchy));
                dialog.setTextSize(18);

                updateUserAccountHierarchy();

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (zoneSpinner.getSelectedItemPosition()==spinnerArrayZoneAdapter.getCount()-1 && visibility!=null && visibility.get("zones").booleanValue()==true) {
            if(!otherZone.getText().toString().trim().isEmpty()) {
                String zone=otherZone.getText().toString().trim();
                settings.updateHierarchyWithNewZone(zone,plantSpinner.getSelectedItemPosition(),areaSpinner.getSelectedItemPosition());
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                // Unlike the new plant and new area branches, the zone index keeps the selected
                // last position instead of 0.
                settings.setZone(zoneSpinner.getSelectedItemPosition());
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(-1);
                dialog.setMessage(getString(R.string.updating_hierarchy));
                dialog.setTextSize(18);

                updateUserAccountHierarchy();

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        }
    }


    /* ======================================================================= */
    // MARK: - Update Account Hierarchy
    /* ======================================================================= */

    /** Step 1 - Send the temporary account hierarchy to the server. */
    public void updateUserAccountHierarchy() {
        Hierarchy tempHierarchy = AssetSettings.getInstance().getTempHierarchy();
        ITTiAlertGetiAlertData.UpdateAccountHierarchyResponse.UpdateAccountHierarchyBody body = new ITTiAlertGetiAlertData.UpdateAccountHierarchyResponse.UpdateAccountHierarchyBody(tempHierarchy);
        ITTiAlertGetiAlertData.updateUserAccountHierarchy(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String responseString, JSONObject responseJSON) {

            }

            @Override
            public void onResponse(String error, Object data) {
                if (error == null) {
                    // The account and AssetSettings take the new hierarchy first, and the field is
                    // re-read, so updateAssetTrainHierarchy1 indexes into the tree that was just
                    // sent.
                    Hierarchy.setHierarchyForCurrentAccount(tempHierarchy);
                    AssetSettings.setHierarchy(tempHierarchy);
                    hierarchy = AssetSettings.getHierarchy();

                    int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                    // Only the 610000 tier is checked here, so a previous step of 610 or 61000
                    // takes the else branch. Both branches set call to 1, replacing the -1 set
                    // before the request.
                    if (previousStep == 610000 || previousStep == 620000) {     // If I changed location, update the asset train location instead
                        AssetSettings.getInstance().setCall(1);
                        AssetSettings instance = AssetSettings.getInstance();

                        updateAssetTrainHierarchy1(instance);
                    } else {            // If I just updated the hierarchy, do the asset train call too
                        AssetSettings.getInstance().setCall(1);

                        String name = AssetSettings.getInstance().getName();
                        String message = myActivity.getString(R.string.updating_sensor);

                        if (name != null && !name.isEmpty()) {  // Add to the string if necessary
                            message += " " + name;
                        }

                        dialog.setMessage(message);
                        dialog.setTextSize(18);
                        saveAssetTrainData();
                    }

                } else {
                    dialog.dismiss();
                    Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();

                    // Each scale of step number has its own fallback. For example, a previous step
                    // of 61000 is removed from the activity's lists and the flow goes to 64000.
                    // 610 or 620 goes to 640, and 610000 or 620000 goes to 640000. Any other step
                    // only gets the dismiss and the toast.
                    if (mListener != null) {
                        int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                        if (previousStep == 610 || previousStep == 620) {
                            myActivity.removeFromLists(previousStep, 640);
                            mListener.onFragmentInteraction(640);
                        }

                        if (previousStep == 61000 || previousStep == 62000) {
                            myActivity.removeFromLists(previousStep, 64000);
                            mListener.onFragmentInteraction(64000);
                        }

                        if (previousStep == 610000 || previousStep == 620000) {
                            myActivity.removeFromLists(previousStep, 640000);
                            mListener.onFragmentInteraction(640000);
                        }
                    }
                }
            }
        }, body);
    }

    /** Step 1.5 - Update asset train data. */
    private void updateAssetTrainHierarchy1(AssetSettings instance) {
        // The stored plant, area and zone positions are walked down one path: the area is looked
        // up inside the chosen plant and the zone inside the chosen area. Only the resulting
        // getIndex values go into the train.
        assetTrain.tempPlant = ((Hierarchy.Plant) hierarchy.getPlants().get(instance.getPlant())).getIndex();
        assetTrain.tempArea = ((Hierarchy.Area) ((Hierarchy.Plant) hierarchy.getPlants().get(instance.getPlant())).getAreas().get(instance.getArea())).getIndex();
        assetTrain.tempZone = ((Hierarchy.Zone) ((Hierarchy.Area) ((Hierarchy.Plant) hierarchy.getPlants().get(instance.getPlant())).getAreas().get(instance.getArea())).getZones().get(instance.getZone())).getIndex();
        dialog.setMessage(getString(R.string.updating_asset_location));
        dialog.setTextSize(18);

        updateAssetTrain1();
    }

    /** Step 2 - Send asset train update to the server. */
    private void updateAssetTrain1() {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTiAlertGetiAlertData.updateUserAssetTrain(accountID, assetTrain.getTemporaryHierarchyAssetTrainData(),
                new OnUserInfoCompletionHandler() {
                    @Override
                    public void onCompletion(String responseString, JSONObject responseJSON) {

                    }

                    @Override
                    public void onResponse(String error, Object data) {
                        // Success needs both a null error and a JsonObject body. Any other body
                        // takes the failure branch.
                        if (error == null && data instanceof JsonObject) {
                            // Save asset train to database on background
                            databaseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    JsonObject assetAssetTrain = (JsonObject) data;
                                    assetTrain.setHierarchyAssetTrainData(assetAssetTrain);
                                    // The changed assets are read after the server's hierarchy
                                    // data is applied and before setAssetTrainData runs.
                                    List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged = assetTrain.getAssets();

                                    String assetTrainString = new Gson().toJson(assetAssetTrain);

                                    dbHelper.addAssetTrain(assetTrain.assetTrainId, assetTrainString, accountID);

                                    assets = assetsThatChanged;
                                    assetTrain.setAssetTrainData(assetAssetTrain);

                                    AssetSettings.updateAssetTrain(assetTrain);

                                    AssetSettings.getInstance().setPlantIndex(assetTrain.plant);
                                    AssetSettings.getInstance().setAreaIndex(assetTrain.area);
                                    AssetSettings.getInstance().setZoneIndex(assetTrain.zone);

                                    // An empty list, or one whose first entry is null, counts as
                                    // nothing to update and ends the flow at once.
                                    if (!assetsThatChanged.isEmpty() && assetsThatChanged.get(0) != null) {
                                        // Copied so updateAsset1 can shrink its own list with
                                        // remove(0), while assetTrain and the assets field keep
                                        // the full list of changed assets.
                                        final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> finalAssetsThatChanged = new ArrayList<>(assetsThatChanged);
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateAsset1(finalAssetsThatChanged);
                                            }
                                        });
                                    } else {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();

                                                int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                                                if (mListener != null) {
                                                    // Completion always goes to 630000, whatever the tier
                                                    // of the previous step.
                                                    myActivity.removeFromLists(previousStep, 630000);
                                                    mListener.onFragmentInteraction(630000);
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                        } else {
                            dialog.dismiss();
                            Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
                            // Same fallback mapping as a failed hierarchy update.
                            if (mListener != null) {
                                int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                                if (previousStep == 610 || previousStep == 620) {
                                    myActivity.removeFromLists(previousStep, 640);
                                    mListener.onFragmentInteraction(640);
                                }

                                if (previousStep == 61000 || previousStep == 62000) {
                                    myActivity.removeFromLists(previousStep, 64000);
                                    mListener.onFragmentInteraction(64000);
                                }

                                if (previousStep == 610000 || previousStep == 620000) {
                                    myActivity.removeFromLists(previousStep, 640000);
                                    mListener.onFragmentInteraction(640000);
                                }
                            }
                        }
                    }
                });
    }

    /** Step 3 - Send asset updates to the server, one asset of the asset train at a time. */
    private void updateAsset1(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsToBeUpdated) {

        // The list works as a queue. Only its head is sent, and it is removed after its database
        // save. The next request starts only after that, so requests never overlap. On an error
        // the failed asset stays at the head and the rest are never sent.
        if (!assetsToBeUpdated.isEmpty()) {
            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsToBeUpdated.get(0);
            // The request payload comes from the temporary hierarchy. After success the stored
            // record is rebuilt with setHierarchyAssetData.
            JsonObject assetDataJSON = asset.getTemporaryHierarchyAssetData(assetTrain);
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            ITTiAlertGetiAlertData.updateUserAsset1(accountID, new OnUserInfoCompletionHandler() {
                @Override
                public void onCompletion(String responseString, JSONObject responseJSON) {

                }

                @Override
                public void onResponse(String error, Object data) {
                    if (error == null) {
                        // Save assets to database on background
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String assetID = asset.id;
                                // This local shadows the keystore accountID used for the request,
                                // so the database row is stored under the asset's own accountID.
                                String accountID = asset.accountID;
                                Gson gson = new Gson();

                                asset.id = assetID;
                                asset.accountID = accountID;
                                // asBuilt is false on the object, in the database row and in the
                                // request sent for this asset.
                                asset.asBuilt = false;
                                asset.assetTrain = assetTrain;

                                asset.setHierarchyAssetData(assetTrain);

                                String assetData = gson.toJson(asset.getAssetData());

                                dbHelper.addAsset(asset.id, false, assetData, accountID, asset.assetTrainId);

                                AssetSettings.updateAsset(asset);
                                assetsToBeUpdated.set(0, asset);

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Removal and the next request run on the mHandler thread,
                                        // so the queue is only shrunk there, never on the database
                                        // thread.
                                        assetsToBeUpdated.remove(0);

                                        if (!assetsToBeUpdated.isEmpty()) {
                                            updateAsset1(assetsToBeUpdated);
                                        } else {
                                            dialog.dismiss();

                                            int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                                            if (mListener != null) {
                                                myActivity.removeFromLists(previousStep, 630000);
                                                mListener.onFragmentInteraction(630000);
                                            }
                                        }
                                    }
                                });
                            }
                        });

                    } else {
                        dialog.dismiss();
                        Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
                        // Same fallback mapping as a failed hierarchy update.
                        if (mListener != null) {
                            int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                            if (previousStep == 610 || previousStep == 620) {
                                myActivity.removeFromLists(previousStep, 640);
                                mListener.onFragmentInteraction(640);
                            }

                            if (previousStep == 61000 || previousStep == 62000) {
                                myActivity.removeFromLists(previousStep, 64000);
                                mListener.onFragmentInteraction(64000);
                            }

                            if (previousStep == 610000 || previousStep == 620000) {
                                myActivity.removeFromLists(previousStep, 640000);
                                mListener.onFragmentInteraction(640000);
                            }
                        }
                    }
                }
            }, asset.id, false, assetDataJSON);
        } else {
            // An empty queue finishes at once, with the same completion as after the last asset.
            dialog.dismiss();

            int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
            if (mListener != null) {
                myActivity.removeFromLists(previousStep, 630000);
                mListener.onFragmentInteraction(630000);
            }
        }
    }

    /**
     * Nothing is sent without a plant address. The user gets a validation toast and stays on this
     * step.
     */
    private void saveAndProceedWithHierarchyChanges() {
        String plantAddress = AssetSettings.getInstance().getPlantAddress();
        if (plantAddress == null || plantAddress.isEmpty()) {
            Toast.makeText(getActivity(), R.string.new_plant_address_validation, Toast.LENGTH_LONG).show();
        } else {
            // Runs before updateUserAccountHierarchy reads the temporary hierarchy.
            AssetSettings.getInstance().updateHierarchyWithNewPlantLocation();

            // The callbacks update and dismiss this field, so it must be set before the request
            // starts.
            dialog = new SimpleDialog(getActivity());
            dialog.show();
            // The callbacks route on this value, so it is recorded before the request. Call stays
            // -1 until a successful hierarchy update sets it to 1.
            AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
            AssetSettings.getInstance().setCall(-1);
            dialog.setMessage(getString(R.string.updating_hierarchy));
            dialog.setTextSize(18);

            updateUserAccountHierarchy();
        }
    }

    /**
     * Does nothing when hierarchy is null. If all three spinners match the stored selection, the
     * activity finishes without a prompt.
     */
    private void isHierarchyValid() {
        int plantIndex = AssetSettings.getInstance().getPlantIndex();
        int areaIndex = AssetSettings.getInstance().getAreaIndex();
        int zoneIndex = AssetSettings.getInstance().getZoneIndex();

        // The custom entry is always the last spinner item (count - 1). A custom plant counts as
        // complete only with its name, every visible area and zone name, and a plant address.
        // Otherwise the partial prompt is shown.
        if (hierarchy != null) {
            int spinnerPlant = hierarchy.getPlantSelection(plantIndex);
            int spinnerArea = hierarchy.getAreaSelection(plantIndex, areaIndex);
            int spinnerZone = hierarchy.getZoneSelection(plantIndex, areaIndex, zoneIndex);

            // Get values and compare
            if (plantSpinner.getSelectedItemPosition() == spinnerPlant &&
                    areaSpinner.getSelectedItemPosition() == spinnerArea &&
                    zoneSpinner.getSelectedItemPosition() == spinnerZone) {
                // Same hierarchy - don't prompt, just finish
                getActivity().finish();

            } else {
                // Different hierarchy
                if (plantSpinner.getSelectedItemPosition() == plantSpinner.getAdapter().getCount() - 1) {
                    // Custom plant selected
                    if (otherPlant.getText().toString().trim().isEmpty() || (otherArea.isShown() && otherArea.getText().toString().trim().isEmpty()) || (otherZone.isShown() && otherZone.getText().toString().trim().isEmpty())) {
                        // Partial Prompt
                        showPartialDialog();

                    } else {
                        // Complete Prompt
                        String plantAddress = AssetSettings.getInstance().getPlantAddress();
                        // Only the custom plant path requires a plant address. Custom area or zone
                        // entries skip this check.
                        if (plantAddress == null || plantAddress.isEmpty()) {
                            showPartialDialog();
                        } else {
                            showCompleteDialog();
                        }

                    }

                } else {
                    // Area and zone checks run only when visibility holds these keys set to true.
                    if (visibility != null && visibility.get("areas")) {
                        // Area spinner has more options than custom
                        if (areaSpinner.getSelectedItemPosition() == areaSpinner.getAdapter().getCount() - 1) {
                            // Custom area selected
                            if (otherArea.getText().toString().trim().isEmpty() || (otherZone.isShown() && otherZone.getText().toString().trim().isEmpty())) {
                                // Partial Prompt
                                showPartialDialog();

                            } else {
                                // Complete Prompt
                                showCompleteDialog();
                            }

                        } else {
                            if (visibility != null && visibility.get("zones")) {
                                // Zone spinner has more options than custom
                                if (zoneSpinner.getSelectedItemPosition() == zoneSpinner.getAdapter().getCount() - 1) {
                                    // Custom zone selected
                                    if (otherZone.getText().toString().trim().isEmpty()) {
                                        // Partial Prompt
                                        showPartialDialog();

                                    } else {
                                        // Complete Prompt
                                        showCompleteDialog();
                                    }

                                } else { // Don't need to check custom plant/what's before custom plant
                                    showCompleteDialog();
                                }
                            } else { // Don't need to check custom plant/what's before custom plant
                                showCompleteDialog();
                            }
                        }
                    } else {
                        if (visibility != null && visibility.get("zones")) {
                            // Zone spinner has more options than custom
                            if (zoneSpinner.getSelectedItemPosition() == zoneSpinner.getAdapter().getCount() - 1) {
                                // Custom zone selected
                                if (otherZone.getText().toString().trim().isEmpty()) {
                                    // Partial Prompt
                                    showPartialDialog();

                                } else {
                                    // Complete Prompt
                                    showCompleteDialog();
                                }

                            } else { // Don't need to check custom plant/what's before custom plant
                                showCompleteDialog();
                            }
                        } else { // Don't need to check custom plant/what's before custom plant
                            showCompleteDialog();
                        }
                    }
                }
            }
        }
    }

    private void showCompleteDialog() {
        // Complete Prompt
        View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.hierarchy_dialog_title, null);
        TextView dialogText = (TextView) messageView.findViewById(R.id.hierarchy_dialog_text);
        dialogText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf"));
        TextView message = (TextView) messageView.findViewById(R.id.hierarchy_dialog_message);
        message.setText(R.string.hierarchy_complete_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String first = getResources().getString(R.string.hierarchy_discard);
        SpannableString s = new SpannableString(first);
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, first.length(), 0);

        String second = getResources().getString(R.string.hierarchy_save);
        SpannableString t = new SpannableString(second);
        t.setSpan(new ForegroundColorSpan(Color.GREEN), 0, second.length(), 0);

        String third = getResources().getString(R.string.hierarchy_cancel);
        SpannableString u = new SpannableString(third);
        u.setSpan(new ForegroundColorSpan(Color.BLUE), 0, third.length(), 0);

        builder.setCustomTitle(messageView).setItems(new CharSequence[]{s, t, u}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the item array: 0 is discard, 1 is save, 2 is cancel, which only
                // closes the chooser.
                if (which == 0) {
                    // finish does not return from here, so the temporary address and location are
                    // still cleared after it.
                    getActivity().finish();

                    // Clear temporary address data
                    AssetSettings.getInstance().setPlantAddress(null);
                    AssetSettings.getInstance().setLocation(null);
                }

                if (which == 1) {
                    // Save acts only on steps 610000 and 620000. On any other step it just closes
                    // the chooser.
                    if (stepNumber == 610000) {
                        next.performClick();
                    }

                    if (stepNumber == 620000) {
                        saveAndProceedWithHierarchyChanges();
                    }

                }

                // The parameter shadows the dialog field, so this closes the chooser, not the
                // progress dialog.
                dialog.dismiss();
            }
        });

        // Local, so the SimpleDialog field used by the update callbacks is left untouched.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPartialDialog() {
        // Partial Prompt
        View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.hierarchy_dialog_title, null);
        TextView dialogText = (TextView) messageView.findViewById(R.id.hierarchy_dialog_text);
        dialogText.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf"));
        TextView message = (TextView) messageView.findViewById(R.id.hierarchy_dialog_message);
        message.setText(R.string.hierarchy_partial_message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String first = getResources().getString(R.string.hierarchy_discard);
        SpannableString s = new SpannableString(first);
        s.setSpan(new ForegroundColorSpan(Color.RED), 0, first.length(), 0);

        String second = getResources().getString(R.string.hierarchy_continue);
        SpannableString t = new SpannableString(second);
        t.setSpan(new ForegroundColorSpan(Color.BLUE), 0, second.length(), 0);

        builder.setCustomTitle(messageView).setItems(new CharSequence[]{s, t}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    getActivity().finish();

                    // Clear temporary address data
                    AssetSettings.getInstance().setPlantAddress(null);
                    AssetSettings.getInstance().setLocation(null);
                }
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ================== MAP METHODS AND CALLBACKS ================== //
    private void setUpMap() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 800 identifies this request in the permission result. The map is added
            // only once fine location is granted, though coarse location is asked for as well.
            requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 800);
        } else {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // Reuses a fragment already under this tag, so repeated calls do not add a second map.
            // onMapMarkerClick looks it up by the same tag.
            Fragment mapFragment = (RegisterLocatorFragment) fragmentManager.findFragmentByTag("NewPlantMap");
            if (mapFragment == null) {
                // The listener passed here ignores marker clicks.
                mapFragment = RegisterLocatorFragment.newInstance(new RegisterLocatorFragment.OnFragmentInteractionListener() {
                    @Override
                    public void onMarkerClick(String type, String location) {

                    }
                });
            }
            transaction.replace(R.id.fragment_step6_screen62, mapFragment, "NewPlantMap");
            transaction.commit();
        }
    }

    @Override
    public void onMapMarkerClick(String type, String location) {
        // Set location on google maps to plantAddress textfield
        RegisterLocatorFragment frag = (RegisterLocatorFragment) getChildFragmentManager().findFragmentByTag("NewPlantMap");

        // The address is stored and shown only while the map fragment is attached under its tag.
        // Both get the same "type, location" text.
        if (frag != null) {
            AssetSettings.getInstance().setPlantAddress(type + ", " + location);
            plantAddress.setText(type + ", " + location);
        }
    }

    @Override
    public void onMapMarkerClick(LatLng plantLocation) {
        // Kept until the discard choice clears it.
        AssetSettings.getInstance().setLocation(plantLocation);
    }

    private boolean checkForPhotosRequiredPermisions() {
        // From API 29 only the camera grant is required. Earlier versions also need
        // WRITE_EXTERNAL_STORAGE because the photo is written to external storage.
        return ((Build.VERSION.SDK_INT < 29 &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)  ||
                ((Build.VERSION.SDK_INT >= 29 &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)));
    }

    private void showPhotosRequiredPermisionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
        builder.setTitle(getString(R.string.photos_permissions_dialog_title));
        builder.setMessage(String.format(Locale.getDefault(),"%s", myActivity.getString(R.string.photos_permissions_dialog_message, "https://www.pumpmonitor.example/")));
        builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // After dismissal, the stored image is downloaded only for assets that already
                // exist on the server side.
                if (AssetSettings.getInstance().getSelectedAsset() != null && !AssetSettings.getInstance().getSelectedAsset().mustBeCreated()) {
                    doDownloadAssetImage();
                }
            }
        });
        AlertDialog dialog = builder.create();
        // Neither back nor an outside tap closes the dialog. Only the OK button does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            doLaunchCamera();
        } else {
            // Code 1034 is shared with the camera result in onActivityResult. The two are told
            // apart by the callback that receives them.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1034);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1034:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.camera_permission), Toast.LENGTH_SHORT).show();
                    doLaunchCamera();
                } else {
                    // The denial toast appears only when the system would not show a rationale, as
                    // happens after a denial the user asked not to be asked about again.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_camera_permission), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 200:
            case 201:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLaunchCamera();
                }
                break;
            case 300:
            case 301:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLaunchGallery();
                }
                break;
            case 800:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setUpMap();
                }
                break;
            case 400:
            case 401:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDownloadAssetImage();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void doLaunchCamera() {
        // Below API 29, writing to external storage needs a runtime grant. Request code 200 brings
        // the result back here, and the storage check is repeated.
        if (Build.VERSION.SDK_INT < 29 && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    200);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri photoFileUri = getPhotoFileUri(photoFileName);
            if (photoFileUri != null) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // With EXTRA_OUTPUT the camera writes the full image to this uri and returns no
                // image in the result, so onActivityResult reads it back from getPhotoFileUri.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, getPhotoFileUri(photoFileName));
                // If no app handles ACTION_IMAGE_CAPTURE, nothing is launched and no message is
                // shown.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivityForResult(intent, 1034);
                }
            }
        }
    }

    /**
     * registerForActivityResult must run before the fragment reaches STARTED. When the photo
     * picker is unavailable, pickMedia stays null and doLaunchGallery does nothing.
     */
    private void registerForPhotoPickerUse() {
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable()) {
            pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), pickedMediaPhotoUri -> {
                if (pickedMediaPhotoUri == null) {
                    Toast.makeText(myActivity, "A Picture has not been selected!", Toast.LENGTH_SHORT).show();
                }
                // Stored even when null, so a cancelled pick clears the previously picked uri.
                this.pickedMediaPhotoUri = pickedMediaPhotoUri;
                if (pickedMediaPhotoUri != null) {
                    onPhotoFromGallerySelected(pickedMediaPhotoUri);
                }
            });
        }
    }

    private void doLaunchGallery() {
        if (pickMedia != null) {
            try {
                pickMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
            } catch (Exception e) {
                Log.d("Error", e.getMessage());
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onPhotoFromGallerySelected(Uri uri) {
        // Must run first: it stores the bitmap in AssetSettings that the next lines display.
        resizeAssetImage(uri, true);
        try {
            assetImage.setVisibility(View.VISIBLE);
            assetImage.setImageBitmap(AssetSettings.getInstance().getAssetImage());
            skipButtonContainer.setVisibility(View.GONE);
            discardButtonContainer.setVisibility(View.VISIBLE);

            // upload the image right away for an existing asset
            if (stepNumber == 513000) {
                if (AssetSettings.getInstance().getAssetImageUri() != null && !AssetSettings.getInstance().getSelectedAsset().mustBeCreated()) {
                    dialog = new SimpleDialog(this.getActivity());
                    dialog.show();
                    dialog.setMessage(getString(R.string.uploading_image));
                    dialog.setTextSize(18f);
                    List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();
                    assetsWithImages.add(AssetSettings.getInstance().getSelectedAsset());
                    uploadAssetImage(assetsWithImages);
                }
            }
        } catch (Exception e) {
            Toast.makeText(myActivity, "There was an error when selecting that image!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1034) {
            if (resultCode == Activity.RESULT_OK) {
                // Handle the result and display the image
                File file = resizeAssetImage(getPhotoFileUri(photoFileName), false);
                assetImage.setVisibility(View.VISIBLE);
                assetImage.setImageBitmap(AssetSettings.getInstance().getAssetImage());
                skipButtonContainer.setVisibility(View.GONE);
                discardButtonContainer.setVisibility(View.VISIBLE);

                // upload the image right away for an existing asset
                if (stepNumber == 513000) {
                    if (AssetSettings.getInstance().getAssetImageUri() != null && !AssetSettings.getInstance().getSelectedAsset().mustBeCreated()) {
                        dialog = new SimpleDialog(this.getActivity());
                        dialog.show();
                        dialog.setMessage(getString(R.string.uploading_image));
                        dialog.setTextSize(18f);
                        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();
                        assetsWithImages.add(AssetSettings.getInstance().getSelectedAsset());
                        uploadAssetImage(assetsWithImages);
                    }
                }
                galleryAddPic(file);
            } else {
                Toast.makeText(getActivity(), "Picture wasn't taken!", Toast.LENGTH_SHORT).show();
            }
        }
        // Results for code 1046 carry the picked image uri in data.getData().
        if (requestCode == 1046) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                onPhotoFromGallerySelected(data.getData());
            } else {
                Toast.makeText(myActivity, "A Picture has not been selected!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Publishes the asset image to the shared Pictures collection. From API 29 an existing entry
     * with the same display name is overwritten instead of adding another one.
     */
    private void galleryAddPic(File file) {
        if (Build.VERSION.SDK_INT < 29) {
            /*
             * Add the photo to the standard 'Pictures' folder for viewing by the user
             * in the Photos app or similar.
             */
            MediaStore.Images.Media.insertImage(myActivity.getContentResolver(),
                    AssetSettings.getInstance().getAssetImage(), file.getName(), "description");
        } else if (file != null) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + " == ?";
            String[] selectionArgs = new String[]{file.getName()};
            String sortOrder = MediaStore.MediaColumns.DISPLAY_NAME + " ASC";
            String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
            // Looks up entries by display name. Only the first row that yields a uri is
            // overwritten, and the method returns right after it.
            Cursor cursorCheckForFiles = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
            if (cursorCheckForFiles != null) {
                while (cursorCheckForFiles.moveToNext()) {
                    long id = cursorCheckForFiles.getLong(cursorCheckForFiles.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri contentUri = ContentUris.withAppendedId(uri, id);
                    if (AssetSettings.getInstance().getAssetImageUri() != null) {
                        if (contentUri != null) {
                            copyImageFromOldToNewFile(AssetSettings.getInstance().getAssetImageUri(), contentUri);
                            return;
                        }
                    }
                }
            }
            // No match was found, so a new JPEG entry is created under Pictures and the asset
            // image is copied into it.
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            Uri duplicateUri = null;
            try {
                duplicateUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (AssetSettings.getInstance().getAssetImageUri() != null) {
                if (duplicateUri != null) {
                    copyImageFromOldToNewFile(AssetSettings.getInstance().getAssetImageUri(), duplicateUri);
                }
            }
        }
    }

    /**
     * Bounds pass only: inJustDecodeBounds fills outWidth and outHeight without allocating pixels,
     * so the size can be judged before the real decode.
     */
    private File resizeAssetImage(Uri fileUri, boolean galleryPhoto) {
        File file = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ContentResolver contentResolver = getActivity().getContentResolver();
        InputStream inputStream = null;
        try {
            inputStream = contentResolver.openInputStream(fileUri);

            BitmapFactory.decodeStream(inputStream, null, options);

            if(inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final int photoWidth = options.outWidth;
        final int photoHeight = options.outHeight;
        int angle = 0;

        // Estimated decoded size at 4 bytes per pixel. A 4000x3000 photo gives 48,000,000 bytes,
        // far over the 1 MiB threshold below.
        int imageSize = photoWidth * photoHeight * 4;

        // Zero means the bounds pass never set a size, for example when openInputStream threw and
        // the fields kept their default of 0. The caller then gets a null file.
        if (imageSize == 0) {
            return null;
        }

        // Landscape images are turned 90 degrees so the stored asset image is always portrait.
        if (photoHeight < photoWidth) {
            angle = 90;
        }

        if (imageSize <= 1 * 1024 * 1024) {

            try {
                inputStream = contentResolver.openInputStream(fileUri);

                Bitmap photoBitmap = BitmapFactory.decodeStream(inputStream);
                Bitmap rotatedBitMap;

                Matrix matrix = new Matrix();
                matrix.setRotate(angle);
                // The bounds pass reported the full-size dimensions, so they match the bitmap
                // decoded here without sampling.
                rotatedBitMap = Bitmap.createBitmap(photoBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

                AssetSettings.getInstance().setAssetImage(rotatedBitMap);
                // A camera photo is rewritten in place at its own uri. A gallery photo goes to the
                // "resized_" file, so the picker's uri is never written to.
                if (!galleryPhoto) {
                    file = saveRotatedImage(fileUri, false, rotatedBitMap, false);
                    AssetSettings.getInstance().setAssetImageUri(fileUri);
                } else {
                    file = saveRotatedImage(fileUri, true, rotatedBitMap, true);
                }
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Bitmap initialBitMap = null, resizedBitMap = null;
            final double sizeThreshold =  1 * 1024 * 1024;
            // Bytes grow with area, so the linear factor is the square root of the byte ratio. For
            // 48,000,000 bytes this is sqrt(45.8), about 6.77. The cast truncates it to 6, and the
            // decoder rounds that down to a power of two, 4, giving 1000x750.
            double sampleSize = Math.sqrt((double)imageSize / sizeThreshold);
            options.inJustDecodeBounds = false;
            // A ratio between 1 and 2 truncates to 1, meaning no subsampling. The scaling step
            // below still brings such images under the threshold.
            options.inSampleSize = (int)sampleSize;

            try {
                inputStream = contentResolver.openInputStream(fileUri);

                initialBitMap = BitmapFactory.decodeStream(inputStream, null, options);

                if (initialBitMap == null) {
                    return null;
                }

                Bitmap rotatedBitMap;
                Matrix matrix = new Matrix();
                matrix.setRotate(angle);

                rotatedBitMap = Bitmap.createBitmap(initialBitMap, 0, 0, initialBitMap.getWidth(),
                initialBitMap.getHeight(), matrix, true);
                resizedBitMap = rotatedBitMap;
                AssetSettings.getInstance().setAssetImage(rotatedBitMap);

                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (initialBitMap != null && resizedBitMap != null) {
                final int byteCount = resizedBitMap.getAllocationByteCount();
                // Subsampling only reaches powers of two, so the result can still be too big.
                // Example: 1000x750 rotated to 750x1000 is 3,000,000 bytes, the scale is
                // sqrt(1048576/3000000), about 0.591, and the image becomes 443x591, about
                // 1,047,000 bytes.
                if (byteCount > sizeThreshold) {
                    double scale = Math.sqrt(sizeThreshold / byteCount);
                    resizedBitMap = Bitmap.createScaledBitmap(resizedBitMap, (int)(resizedBitMap.getWidth() * scale), (int)(resizedBitMap.getHeight() * scale), true);
                }
                file = saveRotatedImage(fileUri, galleryPhoto, resizedBitMap, true);
                if (!galleryPhoto) {
                    // Only the camera original is removed once the resized copy is saved. The
                    // gallery source belongs to another app and is left alone.
                    deletePhotoFile(fileUri);
                }
            }
        }
        return file;
    }

    /**
     * Compresses at JPEG quality 100 into memory first. Resized output always goes to the
     * "resized_" file name. Only camera photos get a File back; for gallery photos the result is
     * null.
     */
    private File saveRotatedImage(Uri fileUri, boolean galleryPhoto, Bitmap resizedBitMap, boolean resized) {
        OutputStream outputStream = null;
        File resizedPhotoFile = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        resizedBitMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        if (resized) {
            fileUri = getPhotoFileUri("resized_" + photoFileName);
            if (!galleryPhoto) {
                resizedPhotoFile = getPhotoFile("resized_" + photoFileName);
            }
        } else {
            if (!galleryPhoto) {
                resizedPhotoFile = getPhotoFile(photoFileName);
            }
        }

        if (fileUri != null) {
            try {
                outputStream = getActivity().getContentResolver().openOutputStream(fileUri);
                if (outputStream != null) {
                    outputStream.write(stream.toByteArray());
                    AssetSettings.getInstance().setAssetImageUri(fileUri);
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AssetSettings.getInstance().setAssetImageUri(null);
            resizedPhotoFile = null;
        }

        return resizedPhotoFile;
    }

    private void setPic(Uri photoUri) {
        int targetW = assetImage.getWidth();
        int targetH = assetImage.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        AssetSettings.getInstance().setAssetImageUri(photoUri);

        String photoPath = photoUri.getPath();

        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Whole-number ratios: 4000x3000 shown in a 1000x500 view gives min(4, 6) = 4.
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);

        AssetSettings.getInstance().setAssetImage(bitmap);

        assetImage.setVisibility(View.VISIBLE);
        assetImage.setImageBitmap(bitmap);
        skipButtonContainer.setVisibility(View.GONE);
        discardButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when storage is not mounted, no asset is selected, or the directory cannot be
     * created. Files are named by asset id plus fileName.
     */
    private Uri getPhotoFileUri(String fileName) {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset = AssetSettings.getInstance().getSelectedAsset();
        if (isExternalStorageAvailable() && selectedAsset != null) {
            File mediaStorageDir = new File(
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");

            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                return null;
            }

            String assetNumber = selectedAsset.number;
            String oldFileName = selectedAsset.getOriginalName() + "" + assetNumber + "_" + fileName;
            String newFileName = selectedAsset.id + "_" + fileName;
            File oldFile = new File(mediaStorageDir, oldFileName);
            File newFile = new File(mediaStorageDir, newFileName);

            // migrate a photo stored under the old name/number naming scheme to the id-based name
            if (oldFile.exists()) {
                // The authority must match the declared FileProvider. Otherwise getUriForFile
                // throws IllegalArgumentException.
                Uri fromFile = FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", oldFile);
                Uri toFile = FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", newFile);
                copyImageFromOldToNewFile(fromFile, toFile);
                oldFile.renameTo(newFile);
            }
            return FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", newFile);
        }

        return null;
    }

    /**
     * Same directory and id-based naming as getPhotoFileUri, but with no migration and as a File
     * instead of a uri.
     */
    private File getPhotoFile(String fileName) {
        File mediaStorageDir = null;
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset = AssetSettings.getInstance().getSelectedAsset();
        if (isExternalStorageAvailable() && selectedAsset != null) {
            mediaStorageDir = new File(
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");

            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                return null;
            }

            String newFileName = selectedAsset.id + "_" + fileName;

            return new File(mediaStorageDir, newFileName);
        }

        return null;
    }

    /**
     * Copies in 1 KiB chunks. The source is kept: the gallery copy leaves the asset's photo in place,
     * and a move renames the source afterwards. If either stream cannot be opened, nothing is copied.
     */
    private void copyImageFromOldToNewFile(Uri oldFile, Uri newFile) {
        ContentResolver contentResolver = getActivity().getContentResolver();
        try {
            InputStream inputStream = contentResolver.openInputStream(oldFile);
            OutputStream outputStream = contentResolver.openOutputStream(newFile);
            if (inputStream != null && outputStream != null) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the app cache directory and names the file by asset name and number rather than by id.
     */
    private Uri getInternalPhotoFileUri(String fileName) {
        File mediaStorageDir = new File(getActivity().getCacheDir(), "iALERT2Photos");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            return null;
        }

        String assetName = AssetSettings.getInstance().getName();
        String assetNumber = AssetSettings.getInstance().getNumber();

        String newFileName = assetName + "" + assetNumber + "_" + fileName;
        File file = new File(mediaStorageDir, newFileName);
        return FileProvider.getUriForFile(getActivity(), "com.melvenia.exampleauthor.iAlert.provider", file);
    }

    /**
     * Deletes only through an in-process FileProvider. For uris served by another process,
     * getLocalContentProvider is null and nothing is deleted.
     */
    private void deletePhotoFile(Uri fileUri) {
        if (isExternalStorageAvailable()) {
            ContentProviderClient client = myActivity.getContentResolver().acquireContentProviderClient(fileUri);
            if (client != null) {
                FileProvider fileProvider = (FileProvider) client.getLocalContentProvider();
                if (fileProvider != null) {
                    fileProvider.delete(fileUri, null, null);
                }
            }
        }
    }

    private boolean isExternalStorageAvailable() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * totalAssets must be set before this is called. The input order is kept, and assets without a
     * stored image uri are left out.
     */
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAssetsWithImages() {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = new ArrayList<>();
        for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : totalAssets) {
            if (AssetSettings.getInstance().getAssetImageUri(asset.id) != null) {
                assetsWithImages.add(asset);
            }
        }
        return assetsWithImages;
    }

	/**
	 * Uploads the image of the first asset in the list, then calls itself on what remains. The
	 * list must not be empty, and it is changed in place: each asset is removed once its upload
	 * succeeds.
	 */
	private void uploadAssetImage(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages) {

		String assetID = assetsWithImages.get(0).id;
		Uri imageUri = AssetSettings.getInstance().getAssetImageUri(assetID);
		ITTiAlertGetiAlertData.uploadUserAssetImage(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				if (error == null) {

					AssetSettings.getInstance().removeAssetImageAndUriForAsset(assetID);
					assetsWithImages.remove(0);
					// On step 513000 only one image is uploaded. The flow then ends with a toast
					// and never reaches the sensor update.
					if (stepNumber != 513000) {

						if (!assetsWithImages.isEmpty()) {
							uploadAssetImage(assetsWithImages);
							return;
						}
					} else {

						dialog.dismiss();
						Toast.makeText(myActivity, myActivity.getString(R.string.register_below_step5_image_title_screen513000), Toast.LENGTH_LONG).show();
						return;
					}

					if (havePeripheralPropertiesChanged())
						updateUserSensor();
					else {
						dialog.dismiss();
						showSuccessMessage();
					}
				} else {

					// Outside step 513000, one failed upload skips every image still in the list.
					// The flow carries on to the sensor update or the success message as if all
					// had gone through.
					if (stepNumber != 513000) {

						if (havePeripheralPropertiesChanged())
							updateUserSensor();
						else {
							dialog.dismiss();
							showSuccessMessage();
						}
					} else {
						dialog.dismiss();
						Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					}
				}
			}
		}, getActivity(), assetID, imageUri);
	}

	private void doDownloadAssetImage() {

		try {

			// Below Android Q, storage permission must be granted first. Without it the method
			// requests permission under code 400 and returns without downloading.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 400);
					return;
				}
			}

			// The resized file is preferred. The original is used only when the resized one is
			// missing and the original exists. If neither exists, the resized URI is kept. If the
			// original's URI is null, both values become null.
			Uri fileUri = getPhotoFileUri("resized_" + photoFileName);
			File photoFile = null;
			if (fileUri != null) {
				photoFile = getPhotoFile("resized_" + photoFileName);
				if (photoFile != null && photoFile.exists()) {

				} else {

					Uri fileUri1 = getPhotoFileUri(photoFileName);
					if (fileUri1 != null) {
						File photoFile1 = getPhotoFile(photoFileName);
						if (photoFile1 != null && photoFile1.exists()) {

							fileUri = fileUri1;
							photoFile = photoFile1;
						}
					} else {

						fileUri = null;
						photoFile = null;
					}
				}
			}

			// The dialog must exist before the download starts, because the download callback
			// dismisses it.
			dialog = new SimpleDialog(getActivity());
			dialog.show();
			dialog.setMessage(getString(R.string.loading_image));
			dialog.setTextSize(18.0F);

			downloadAssetImage(fileUri, photoFile);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void downloadAssetImage(final Uri fileUri, final File photoFile) {

		final String assetID = AssetSettings.getInstance().getSelectedAsset().id;
		ITTiAlertGetiAlertData.downloadUserAssetImage(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				dialog.dismiss();
				// Tri-state: null means the request failed or returned no ResponseBody, true means
				// bytes were received, and false means the body was empty or unreadable.
				Boolean imageDownloaded = null;
				if (error == null && response instanceof ResponseBody) {

					ResponseBody body = (ResponseBody) response;
					byte[] bytesArray = null;
					int length = 0;
					try {
						// If reading the body throws, length stays 0 and the image is treated as
						// missing on the server.
						bytesArray = body.bytes();
						length = bytesArray.length;
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (length > 0) {

						imageDownloaded = true;
						writeResponseBodyToDisk(fileUri, bytesArray);
					} else {

						imageDownloaded = false;
						Toast.makeText(myActivity, myActivity.getString(R.string.no_asset_image_server), Toast.LENGTH_LONG).show();
					}
				}

				// The local file is decoded even when the download failed. An image saved earlier
				// is still shown in that case.
				if (fileUri != null) {

					ContentResolver contentResolver = myActivity.getContentResolver();
					InputStream fileInputStream = null;
					try {
						fileInputStream = contentResolver.openInputStream(fileUri);
						Bitmap imageBitmap = BitmapFactory.decodeStream(fileInputStream);
						if (imageBitmap != null && imageBitmap.getWidth() > 0) {

							AssetSettings.getInstance().setAssetImage(imageBitmap);
							AssetSettings.getInstance().setAssetImageUri(fileUri);
							// This toast appears only when the server had no image but a local
							// copy could be decoded.
							if (imageDownloaded != null && !imageDownloaded) {
								Toast.makeText(myActivity, myActivity.getString(R.string.asset_image_local), Toast.LENGTH_LONG).show();
							}
							assetImage.setVisibility(View.VISIBLE);
							// The limit is 4 MiB (4,194,304 bytes). A 4000x3000 ARGB_8888 bitmap
							// takes 48,000,000 bytes, so Scalar is sqrt(0.0874), about 0.2956,
							// giving 1182x886. Bitmaps under the limit get a Scalar above 1 and
							// are enlarged.
							double PixelLimit = 1024 * 1024 * 4;
							double Scalar = Math.sqrt(PixelLimit / imageBitmap.getAllocationByteCount()); // scale so the bitmap takes about PixelLimit bytes

							Bitmap imgBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageBitmap.getWidth() * Scalar), (int) (imageBitmap.getHeight() * Scalar), true);
							assetImage.setImageBitmap(imgBitmap);
							skipButtonContainer.setVisibility(View.GONE);
							discardButtonContainer.setVisibility(View.VISIBLE);

							// Only a freshly downloaded image is added to the gallery. A reused
							// local copy is not.
							if (imageDownloaded != null && imageDownloaded) {
								galleryAddPic(photoFile);
							}
						} else {

							AssetSettings.getInstance().setAssetImage(null);
							AssetSettings.getInstance().setAssetImageUri(null);
							assetImage.setVisibility(View.GONE);
							discardButtonContainer.setVisibility(View.GONE);
							skipButtonContainer.setVisibility(View.VISIBLE);

							Toast.makeText(myActivity, myActivity.getString(R.string.no_asset_image), Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Bytes arrived but there was no file URI to store them in.
					if (imageDownloaded != null && imageDownloaded) {
						Toast.makeText(myActivity, myActivity.getString(R.string.no_local_storage), Toast.LENGTH_LONG).show();
					}
				}
			}
		}, assetID);
	}

	/**
	 * A null URI makes this a no-op. Any existing file at the URI is overwritten.
	 */
	private void writeResponseBodyToDisk(Uri fileUri, byte[] bytes) {

		if (fileUri != null) {

			try {

				ContentResolver contentResolver = getActivity().getContentResolver();
				OutputStream openOutputStream = contentResolver.openOutputStream(fileUri);
				if (openOutputStream != null) {
					openOutputStream.write(bytes);

					openOutputStream.flush();
					openOutputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void loadAccountRegisteredSensors() {

		ITTiAlertGetiAlertData.getUserAccountRegisteredSensors(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				ArrayAdapter<String> dataAdapter1 = AssetSettings.getInstance().getDataAdapter1();
				if (dataAdapter1 == null) {
					return;
				}

				// The search entry is removed here and re-added after the refresh so that it
				// always stays last.
				dataAdapter1.remove(myActivity.getString(R.string.register_search_asset));

				if (error == null) {

					if (response instanceof ArrayList) {

						ArrayList<ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse.Sensor> sensorsList = (ArrayList<ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse.Sensor>) response;
						if (sensorsList.size() != 0) {
							KeyStoreController.getKeyStore().getString("accountID", "");
							int flag = 0;

							List<String> listOfBLEDevicesInRangeNames = ScanScreenHelper.getInRangeListIDs();

							ArrayList<String> assetNamesArray = new ArrayList<String>();
							ArrayList<String> assetIDsArray = new ArrayList<String>();
							for (ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse.Sensor pSensor : sensorsList) {

								// The flag makes sure the asset name is appended to the title only
								// once, from the first sensor matching deviceName.
								if (AssetSettings.getInstance().getPreviousStepNumber() == 51000 && pSensor.macAddress.equals(deviceName) && flag == 0) {
									flag++;
									String currentText = AssetSettings.getInstance().getTitle510().getText().toString();
									AssetSettings.getInstance().getTitle510().setText(currentText + pSensor.assetName);
									AssetSettings.getInstance().setPreviousName(pSensor.assetName);
								}

								// Sensors with no asset are skipped, including those whose ID is
								// the literal text "null".
								if (pSensor.assetID != null && !pSensor.assetID.isEmpty() && !pSensor.assetID.equals("null")) {
									if (listOfBLEDevicesInRangeNames.contains(pSensor.macAddress)) {

										// Each asset ID is kept once. The first sensor's asset
										// name wins.
										if (!assetIDsArray.contains(pSensor.assetID)) {

											assetNamesArray.add(pSensor.assetName);
                                            assetIDsArray.add(pSensor.assetID);
										}
									}
								}
							}

							// Old entries are cleared only when the server returned sensors. An
							// empty list keeps the previous items.
							int count = dataAdapter1.getCount();
							if (count > 1) {
								// remove every item after the first, from the end so indices stay valid
								for (int i = count - 1; i >= 1; i--) {

									dataAdapter1.remove(dataAdapter1.getItem(i));
								}
							}

							dataAdapter1.addAll(assetNamesArray);
							AssetSettings.setNearByAssetNames(assetNamesArray);
							AssetSettings.setNearByAssetIDs(assetIDsArray);
						}

						dataAdapter1.add(myActivity.getString(R.string.register_search_asset));
						dataAdapter1.notifyDataSetChanged();

						// The hierarchy is loaded only after the sensors succeed. The dialog stays
						// open until the hierarchy callback dismisses it.
						loadAccountHierarchy();
					} else {

						// A response of any type other than ArrayList is handled as a failure.
						dialog.dismiss();

						dataAdapter1.add(myActivity.getString(R.string.register_search_asset));
						dataAdapter1.notifyDataSetChanged();
						Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
						// On failure the flow goes back: step 510 to 640 and step 51000 to 64000.
						// The steps are removed from the lists before navigating.
						if (mListener != null) {

							if (AssetSettings.getInstance().getPreviousStepNumber() ==  510) {
								myActivity.removeFromLists(510, 640);
								mListener.onFragmentInteraction(640);
							}

							if (AssetSettings.getInstance().getPreviousStepNumber() ==  51000) {
								myActivity.removeFromLists(51000, 64000);
								mListener.onFragmentInteraction(64000);
							}
						}
					}
				} else {

					dialog.dismiss();

					dataAdapter1.add(myActivity.getString(R.string.register_search_asset));
					dataAdapter1.notifyDataSetChanged();
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  510) {
							myActivity.removeFromLists(510, 640);
							mListener.onFragmentInteraction(640);
						}

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  51000) {
							myActivity.removeFromLists(51000, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}
			}
		});
	}

	private void loadAccountHierarchy() {

		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		ITTiAlertGetiAlertData.getUserAccountHierarchy(accountID, new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				dialog.dismiss();

				if (error == null && response instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) {

					ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data byAccountHierarchyResponse = (ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) response;
					// The hierarchy is stored globally before the spinner, search and list set-up
					// calls below run.
					hierarchy = byAccountHierarchyResponse.hierarchy;
					Hierarchy.setHierarchyForCurrentAccount(hierarchy);
					AssetSettings.setHierarchy(hierarchy);
					visibility = hierarchy.getVisibility();
					setUpHierarchySpinners();
					setUpSearchView();
					setUpListOfAssets();
				} else {

					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					// The navigation is posted to mHandler, so it runs after this callback
					// returns. mHandler must be set by then.
					mHandler.post(new Runnable() {
						@Override
						public void run() {

							if (mListener != null) {

								if (AssetSettings.getInstance().getPreviousStepNumber() ==  510) {
									myActivity.removeFromLists(510, 640);
									mListener.onFragmentInteraction(640);
								}

								if (AssetSettings.getInstance().getPreviousStepNumber() ==  51000) {
									myActivity.removeFromLists(51000, 64000);
									mListener.onFragmentInteraction(64000);
								}
							}
						}
					});
				}
			}
		});
	}

	private void loadAssetDropDownValues() {

		ITTiAlertGetiAlertData.getUserAssetDropDownValues(new OnUserInfoCompletionHandler() {
			@Override
			public void onCompletion(String errorMessage, JSONObject response) {

			}

			@Override
			public void onResponse(String error, Object response) {

				// The dialog is dismissed before anything else, so it closes on every path.
				dialog.dismiss();

				ArrayAdapter<String> dataAdapter2 = AssetSettings.getInstance().getDataAdapter2();
				if (dataAdapter2 == null) {
					return;
				}

				// Both placeholder entries are removed here and re-added at the end. This keeps
				// them as the last two items, with "other" first.
				dataAdapter2.remove(myActivity.getString(R.string.register_other));
				dataAdapter2.remove(myActivity.getString(R.string.equipment_type));

				if (error == null) {

					if (response instanceof HashMap) {
						Gson gson = new Gson();
						String json = gson.toJson(response);
						JsonParser parser = new JsonParser();
						JsonObject jsonObject = null;
						try {
							// If parsing fails, jsonObject stays null and the adapter ends up
							// holding only the placeholders.
							jsonObject = parser.parse(json).getAsJsonObject();
						} catch (Exception ignored) {

						}

						if (jsonObject != null) {
							JsonArray driverTypesJSONArray = jsonObject.getAsJsonObject("localized").getAsJsonArray("driverType");
							JsonArray equipmentTypesJSONArray = jsonObject.getAsJsonObject("localized").getAsJsonArray("equipmentType");
							// Manufacturers come from the "all" section rather than "localized".
							// Each one is a map of lists of DropDown values.
							JsonArray manufacturersJSONArray = jsonObject.getAsJsonObject("all").getAsJsonObject("manufacturer").getAsJsonArray("equipmentType");
							Type listType = new TypeToken<ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>() {
							}.getType();
							Type listType1 = new TypeToken<ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>>>() {
							}.getType();

							try {
								ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> driverTypesArrayList = gson.fromJson(driverTypesJSONArray, listType);
								ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipmentTypesArrayList = gson.fromJson(equipmentTypesJSONArray, listType);
								ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>> manufacturerArrayList = gson.fromJson(manufacturersJSONArray, listType1);

								AssetSettings.setDriverTypes(driverTypesArrayList);
								AssetSettings.setEquipmentTypes(equipmentTypesArrayList);
								AssetSettings.setManufacturers(manufacturerArrayList);

								ArrayList<String> equipmentTypesArray = AssetSettings.getEquipmentTypesNames();
								if (!equipmentTypesArray.isEmpty()) {

									for (int i = 0; i < equipmentTypesArray.size(); i++) {
										dataAdapter2.add(equipmentTypesArray.get(i));
									}
								}
							} catch (Exception ignored) {

							}
						}
					}
				}

				dataAdapter2.add(myActivity.getString(R.string.register_other));
				dataAdapter2.add(myActivity.getString(R.string.equipment_type));
				assetTypeSpinner = AssetSettings.getInstance().getAssetTypeSpinner();
				assetTypeSpinner.setAdapter(dataAdapter2);
				assetTypeSpinner.setSelection(dataAdapter2.getCount());
				// The selected position is reset to -2 every time the list is reloaded.
				assetTypeSelectedPosition = -2;

				// Even on error, the placeholders and the spinner are set up before navigating:
				// step 512 goes to 640 and step 51200 goes to 64000.
				if (error != null) {

					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  512) {
							myActivity.removeFromLists(512, 640);
							mListener.onFragmentInteraction(640);
						}

						if (AssetSettings.getInstance().getPreviousStepNumber() ==  51200) {
							myActivity.removeFromLists(51200, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}
			}
		});
	}

    /**
     * [516]
     * <p>
     * Loads the account hierarchy and fills the plant spinner, then loads the account assets.
     */
    private void loadAccountHierarchy516() {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAccountHierarchy(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorString, JSONObject callback) {

            }

            @Override
            public void onResponse(String responseString, Object responseObject) {
                ArrayAdapter<String> plantAdapter = AssetSettings.getInstance().getPlantAdapter();
                searchPlantSpinner = AssetSettings.getInstance().getSearchPlantSpinner();
                SearchAssetAdapter searchAdapter = (SearchAssetAdapter) AssetSettings.getInstance().getSearchAdapter();
                // Success means a null responseString together with a Data object. Anything else
                // is a failure, and responseString is shown as the message.
                if ((responseString == null) && (responseObject instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data)) {
    		        /*
		    			* Hierarchy ReLoad (Once)
		    			*/
                    hierarchy = ((ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) responseObject).hierarchy;
                    Hierarchy.setHierarchyForCurrentAccount(hierarchy);
                    AssetSettings.setHierarchy(hierarchy);
                    visibility = hierarchy.getVisibility();
                    if (visibility != null) {
                        if (visibility.get("plants")) {
                            ArrayList<Plant> plants = hierarchy.getPlants();
                            if (plants != null && plants.size() != 0) {
                                // The select-plant prompt is removed before the plant labels are
                                // added and re-added after them, so it always ends up as the last
                                // entry.
                                plantAdapter.remove(myActivity.getString(R.string.register_select_plant));
                                for (int i = 0; i < plants.size(); i++) {
                                    plantAdapter.add(plants.get(i).getLabel());
                                }
                                plantAdapter.add(myActivity.getString(R.string.register_select_plant));
                            }
                        }
                    }
                    searchPlantSpinner.setAdapter(plantAdapter);
                    searchPlantSpinner.setSelection(plantAdapter.getCount());
                    // The loading dialog stays open through the hierarchy, assets and drop-down
                    // calls. Only the drop-down call or a failure branch dismisses it.
                    loadAccountAssets(searchAdapter);
                } else {
                    dialog.dismiss();
                    searchPlantSpinner.setAdapter(plantAdapter);
                    searchPlantSpinner.setSelection(plantAdapter.getCount());
                    Toast.makeText(myActivity, responseString, Toast.LENGTH_LONG).show();
                    if (mListener != null) {
                        // On failure the flow steps back. Step 516 is removed and 640 is shown;
                        // step 51600 is removed and 64000 is shown. Nothing happens when mListener
                        // is null.
                        if (AssetSettings.getInstance().getPreviousStepNumber() == 516) {
                            myActivity.removeFromLists(516, 640);
                            mListener.onFragmentInteraction(640);
                        }
                        if (AssetSettings.getInstance().getPreviousStepNumber() == 51600) {
                            myActivity.removeFromLists(51600, 64000);
                            mListener.onFragmentInteraction(64000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches the account's assets, stores them for the account, then loads drop-down values. On
     * failure it dismisses the dialog and may step back.
     */
    private void loadAccountAssets(final SearchAssetAdapter searchAdapter) {
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAccountAssets(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorString, JSONObject callback) {

            }

            @Override
            public void onResponse(String responseString, Object responseObject) {
                if ((responseString == null) && (responseObject instanceof JsonArray)) {
                    // Stored assets are rebuilt on databaseHandler's thread. The drop-down request
                    // below starts right after posting, so it does not wait for this rebuild to
                    // finish.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            JsonArray assetsArray = (JsonArray) responseObject;
                            // Rows for this account are deleted before the response is re-added,
                            // so stored assets match only the latest response.
                            dbHelper.deleteAssets(accountID);
                            ArrayList<Asset> assets = new ArrayList<>();
                            Gson gsonBuilder = new Gson();
                            for (JsonElement element : assetsArray) {
                                GetAccountAssetsResponse.Asset asset = gsonBuilder.fromJson(element, GetAccountAssetsResponse.Asset.class);
                                String assetsString = gsonBuilder.toJson(element);
                                dbHelper.addAsset(asset.id, asset.asBuilt, assetsString, accountID, asset.assetTrainId);
                                asset.setAssetData((JsonObject) element);
                                assets.add(asset);
                            }
                            // Trains and assets are related only after every asset row is
                            // inserted, so each asset can find its train.
                            AssetSettings.relateAssetTrainsAndAssets(dbHelper.getAllAssetTrains(accountID), dbHelper.getAllAssets(accountID));
                        }
                    });
                    loadAssetDropDownValues516(searchAdapter);
                } else if ((responseString != null) && (responseString.equals("not found")) && (responseObject == null)) {
                    dialog.dismiss();
                    dbHelper.deleteAssets(accountID);
                    AssetSettings.setAllAssets(new ArrayList<Asset>());
                    searchAdapter.clear();
                    searchAdapter.addAll(AssetSettings.getAllAssets());
                    searchAdapter.notifyDataSetChanged();
                    Toast.makeText(myActivity, myActivity.getString(R.string.no_asset_found), Toast.LENGTH_LONG).show();
                } else {
                    dialog.dismiss();
                    searchAdapter.clear();
                    searchAdapter.addAll(AssetSettings.getAllAssets());
                    searchAdapter.notifyDataSetChanged();
                    Toast.makeText(myActivity, responseString, Toast.LENGTH_LONG).show();
                    if (mListener != null) {
                        if (AssetSettings.getInstance().getPreviousStepNumber() == 516) {
                            myActivity.removeFromLists(516, 640);
                            mListener.onFragmentInteraction(640);
                        }
                        if (AssetSettings.getInstance().getPreviousStepNumber() == 51600) {
                            myActivity.removeFromLists(51600, 64000);
                            mListener.onFragmentInteraction(64000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads driver types, equipment types and manufacturers into AssetSettings, then shows all
     * cached assets.
     */
    private void loadAssetDropDownValues516(final SearchAssetAdapter searchAdapter) {
        ITTiAlertGetiAlertData.getUserAssetDropDownValues(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorString, JSONObject callback) {

            }

            @Override
            public void onResponse(String responseString, Object responseObject) {
                // This is the last call of the 516 chain, so the dialog is dismissed on every
                // response, success or not.
                dialog.dismiss();
                if ((responseString == null) && (responseObject instanceof HashMap)) {
                    Gson gson = new Gson();
                    // The response map is written back to JSON so the nested keys can be read as a
                    // Gson tree. If parsing fails, jsonObject stays null and the stored drop-downs
                    // keep their previous values.
                    String jsonListString = gson.toJson(responseObject);

                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = null;
                    try {
                        jsonObject = parser.parse(jsonListString).getAsJsonObject();
                    } catch (Exception e) {
                    }
                    if (jsonObject != null) {
                        // The expected shape is localized.driverType, localized.equipmentType and
                        // all.manufacturer.equipmentType.
                        JsonArray driverTypesArray = jsonObject.getAsJsonObject("localized").getAsJsonArray("driverType");
                        JsonArray equipmentTypeArray = jsonObject.getAsJsonObject("localized").getAsJsonArray("equipmentType");
                        JsonArray manufacturersArray = jsonObject.getAsJsonObject("all").getAsJsonObject("manufacturer").getAsJsonArray("equipmentType");

                        Type type = new TypeToken<ArrayList<GetAssetDropDownValuesResponse.DropDown>>() {
                        }.getType();
                        Type manufacturerListType = new TypeToken<ArrayList<HashMap<String, ArrayList<GetAssetDropDownValuesResponse.DropDown>>>>() {
                        }.getType();

                        // All three lists are converted before any is stored. A conversion failure
                        // therefore leaves all three settings unchanged, never a mix of old and
                        // new.
                        try {
                            ArrayList<GetAssetDropDownValuesResponse.DropDown> driverTypesList = gson.fromJson(driverTypesArray, type);
                            ArrayList<GetAssetDropDownValuesResponse.DropDown> equipmentTypesList = gson.fromJson(equipmentTypeArray, type);
                            ArrayList<HashMap<String, ArrayList<GetAssetDropDownValuesResponse.DropDown>>> manufacturers = gson.fromJson(manufacturersArray, manufacturerListType);

                            AssetSettings.setDriverTypes(driverTypesList);
                            AssetSettings.setEquipmentTypes(equipmentTypesList);
                            AssetSettings.setManufacturers(manufacturers);
                        } catch (Exception ignored) {

                        }
                    }
                }
                // The asset list is refreshed from AssetSettings whether or not the drop-down
                // values loaded.
                searchAdapter.clear();
                searchAdapter.addAll(AssetSettings.getAllAssets());
                searchAdapter.notifyDataSetChanged();
                // The dialog is already dismissed at this point. Only an error message also sends
                // the flow back a step.
                if (responseString != null) {
                    Toast.makeText(getActivity(), responseString, Toast.LENGTH_LONG).show();
                    if (mListener != null) {
                        if (AssetSettings.getInstance().getPreviousStepNumber() == 516) {
                            myActivity.removeFromLists(516, 640);
                            mListener.onFragmentInteraction(640);
                        }
                        if (AssetSettings.getInstance().getPreviousStepNumber() == 51600) {
                            myActivity.removeFromLists(51600, 64000);
                            mListener.onFragmentInteraction(64000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets up the search view for the replacement unit.
     *
     * @param is60Visible - the search container is shown only when this is false.
     */
    private void setUpReplaceSearchView(boolean is60Visible) {
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.register_step2_search_container_screen42);
        // The query is reset on every setup, so an earlier search does not carry over.
        replaceQueryText = "";
        mReplaceSearchView = (SearchView) view.findViewById(R.id.search_step2_screen42);
        if (!is60Visible) {
            layout.setVisibility(View.VISIBLE);
            SearchManager searchManager = (SearchManager) myActivity.getSystemService(Context.SEARCH_SERVICE);
            mReplaceSearchView.setSearchableInfo(searchManager.getSearchableInfo(myActivity.getComponentName()));
            mReplaceSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    callSearch(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    callSearch(newText);
                    return true;
                }

                // replaceQueryText is updated before the adapter is refiltered.
                public void callSearch(String query) {
                    replaceQueryText = query;
                    replaceAdapter.clear();
                    List<String> replaceArrayList = replaceAdapter.filterSelectedItemsByQueryText();
                    replaceAdapter.addAll(replaceArrayList);
                    replaceAdapter.notifyDataSetChanged();
                    // clear selection if SearchView gets modified.
                    next.setEnabled(false);
                    next.setAlpha(.5f);
                    myActivity.removeFromLists(42, 42);
                    mListener.onFragmentInteraction(42);
                }
            });
            // Tapping anywhere in the container expands a collapsed search view, not just tapping
            // its icon.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mReplaceSearchView.isIconified()) {
                        mReplaceSearchView.setIconified(false);
                    }
                }
            });
        }
        else {
            layout.setVisibility(View.GONE);
        }
    }

    // Validates the manufacturer serial number of a driven asset once the field loses focus.
    private void setUpManufacturerSerialNumberField(ITTField selectedField, FieldController fc, final Asset asset) {
        CustomEditTextController customEditTextController = (CustomEditTextController) fc;
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.AllCaps();
        // Upper-case input applies to every manufacturer serial number field. Validation on focus
        // loss is added only for a driven asset.
        customEditTextController.setFilters(filterArray);
        if (asset != null && asset.isDriven()) {
            customEditTextController.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // No validation is done while step 512 is not visible.
                        if (!myActivity.is512Visible) {
                            return;
                        }
                        List<ITTField> drivenTrainFields = asset.getSelectedAssetFields();
                        if (drivenTrainFields != null) {
                            ITTField equipTypeField = null;
                            ITTField manufacturerField = null;
                            for (ITTField field : drivenTrainFields) {
                                if (field.isEquipmentType()) {
                                    equipTypeField = field;
                                }
                                if (field.isManufacturer()) {
                                    manufacturerField = field;
                                }
                            }
                            // A lookup happens only when the equipment type is a pump option, the
                            // manufacturer passes isNorreRiaOption and a value has been
                            // entered.
                            if (equipTypeField != null && manufacturerField != null &&
                                    equipTypeField.getSelectedOption() != null && equipTypeField.getSelectedOption().isPumpOption() &&
                                    manufacturerField.getSelectedOption() != null && manufacturerField.getSelectedOption().isNorreRiaOption()) {
                                if (selectedField.valueForFieldExists()) {
                                    String snString = selectedField.getSelectedOption().value.trim();
                                    // do not validate the same serial number twice in a row
                                    if ((lastCalledSerialNumber != null)&&(lastCalledSerialNumber.equals(snString))) {
                                        return;
                                    }
                                    lastCalledSerialNumber = snString;
                                    SNCall = true;
                                    hideSoftwareKeyboard();
                                    // indexOf gives -1 if the asset is not in totalAssets. That
                                    // position is passed on unchanged.
                                    int assetPosition = totalAssets.indexOf(asset);
                                    // A new dialog replaces the field's dialog. The serial number
                                    // callback dismisses or reuses this one.
                                    dialog = new SimpleDialog(myActivity);
                                    dialog.show();
                                    dialog.setMessage(getString(R.string.validating_serial));
                                    dialog.setTextSize(18);
                                    loadAssetSerialNumbers(assetPosition, selectedField, snString);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the same serial number check as the focus listener, but on the driven asset from
     * totalAssets. Returns true only when a lookup was started. It returns false when the
     * conditions are not met or the number equals the last one checked.
     */
    private boolean checkForSNCall() {
        Asset drivenTrain = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
        List<ITTField> drivenTrainFields = drivenTrain.getSelectedAssetFields();
        if(drivenTrainFields != null) {
            ITTField equipTypeField = null;
            ITTField manufacturerField = null;
            ITTField snField = null;
            for(ITTField field : drivenTrainFields) {
                if(field.isEquipmentType()){
                    equipTypeField = field;
                }
                if(field.isManufacturer()){
                    manufacturerField = field;
                }
                if(field.isManufacturerSerialNumber()){
                    snField = field;
                }
            }
            if(equipTypeField != null && manufacturerField != null && snField != null && equipTypeField.getSelectedOption() != null && equipTypeField.getSelectedOption().isPumpOption() && manufacturerField.getSelectedOption() != null && manufacturerField.getSelectedOption().isNorreRiaOption() ) {
                if(snField.valueForFieldExists()) {
                    String snString = snField.getSelectedOption().value.trim();
                    // do not validate the same serial number twice in a row
                    if((lastCalledSerialNumber != null)&&(lastCalledSerialNumber.equals(snString))) {
                        return false;
                    }
                    lastCalledSerialNumber = snString;
                    SNCall = true;
                    hideSoftwareKeyboard();
                    int assetPosition = totalAssets.indexOf(drivenTrain);
                    dialog = new SimpleDialog(myActivity);
                    dialog.show();
                    dialog.setMessage(getString(R.string.validating_serial));
                    dialog.setTextSize(18);
                    loadAssetSerialNumbers(assetPosition, snField, snString);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Posting with a 1 ms delay on the main looper hides the keyboard after the current event,
     * such as a focus change, has finished. Nothing is done if no view has focus.
     */
    private void hideSoftwareKeyboard() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager;
                if (myActivity.getCurrentFocus() != null) {
                    inputManager = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        }, 1l);
    }

    /**
     * Looks up serial numbers matching snString. With exactly one match, the field takes the
     * server's value and loading continues under the same dialog. With several, the dialog closes
     * so the user can pick one. With none, loading continues with the typed value.
     */
    private void loadAssetSerialNumbers(final int assetPosition, final ITTField selectedField, final String snString) {
        ITTiAlertGetiAlertData.getUserAssetSerialNumbers(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorString, JSONObject callback) {

            }

            @Override
            public void onResponse(String responseString, Object responseObject) {
                if ((responseString == null) && (responseObject instanceof ArrayList)) {
                    ArrayList<String> serialNumbers = (ArrayList<String>) responseObject;
                    if (serialNumbers.size() != 0) {
                        for(int i=0; i< serialNumbers.size(); i++){
                            // Matches are upper-cased in place, matching the upper-case input
                            // filter on the field.
                            serialNumbers.set(i, serialNumbers.get(i).toUpperCase());
                        }
                        if (serialNumbers.size() == 1) {
                            // The field is set before setAssetValues runs, so the asset gets the
                            // server's spelling of the number.
                            selectedField.setSelectedOptionWithValue(serialNumbers.get(0));
                            setAssetValues(assetPosition);
                            dialog.setMessage(getString(R.string.loading_equipment));
                            loadAssetEPrism(serialNumbers.get(0));
                        } else {
                            dialog.dismiss();
                            showPossibleSerialNumbers(assetPosition, selectedField, serialNumbers);
                        }
                    }
                    else {
                        ArrayList<String> serialNumbers2 = new ArrayList<>();
                        dialog.setMessage(getString(R.string.loading_equipment));
                        loadAssetEPrism(snString);
                    }
                }
                else {
                    // lastCalledSerialNumber keeps this value here. Leaving the field again with
                    // the same number therefore sends no new request.
                    dialog.dismiss();
                    Toast.makeText(myActivity, responseString, Toast.LENGTH_LONG).show();
                }
            }
        }, snString);
    }

    /**
     * Lets the user pick one of several candidate serial numbers. Cancelling, or closing without a
     * pick, clears the serial field; a pick fills it and starts the ePrism lookup.
     */
    private void showPossibleSerialNumbers(final int assetIndex, final ITTField serialNumberField, final ArrayList<String> serialNumbers)
    {
        // One-element list used as a mutable flag that the anonymous listeners below can change; a
        // plain local boolean could not be reassigned from inside them.
        final ArrayList<Boolean> selectionMade = new ArrayList<>();
        selectionMade.add(false);

        // The array keeps the order of serialNumbers, so the clicked item index maps straight back
        // to serialNumbers.get(item).
        final CharSequence[] charSerials = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

        builder.setTitle(myActivity.getString(R.string.possible_serial_numbers));

        // Runs for every way the dialog closes, including after an item click. The flag keeps a
        // chosen serial from being wiped here.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (!selectionMade.get(0)) {
                    serialNumberField.setSelectedOptionWithValue("");
                    setAssetValues(assetIndex);
                }
            }
        });

        builder.setItems(charSerials, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The flag is set before dismiss() so the dismiss listener sees a selection and
                // leaves the chosen serial in place.
                selectionMade.remove(0);
                selectionMade.add(true);
                serialNumberField.setSelectedOptionWithValue(serialNumbers.get(item));
                setAssetValues(assetIndex);

                dialog.dismiss();

                // This loading dialog is dismissed in loadAssetEPrism's callback, whatever the
                // response.
                RegistrationStepFragment.this.dialog = new SimpleDialog(myActivity);
                RegistrationStepFragment.this.dialog.show();
                RegistrationStepFragment.this.dialog.setMessage(myActivity.getString(R.string.loading_equipment));
                RegistrationStepFragment.this.dialog.setTextSize(18);

                loadAssetEPrism(serialNumbers.get(item));
            }
        }).setNegativeButton(myActivity.getString(R.string.cancel_caps), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (!selectionMade.get(0)) {
                    serialNumberField.setSelectedOptionWithValue("");
                    setAssetValues(assetIndex);
                }
            }
        }).show();
    }

    /**
     * Fetches ePrism data for a serial number. It copies speed and model to the driven asset, then
     * offers horsepower and speed for the driver asset.
     */
    private void loadAssetEPrism(String serialNumber)
    {
        ITTiAlertGetiAlertData.getUserAssetEPrism(new OnUserInfoCompletionHandler()
        {
            @Override
            public void onResponse(String eventType, Object data)
            {
                // Closes the loading dialog opened when the serial was picked, before any result
                // handling, so it never stays up on error.
                RegistrationStepFragment.this.dialog.dismiss();

                if (eventType == null && data instanceof ITTiAlertGetiAlertData.GetAssetEPrismResponse)
                {
                    ITTiAlertGetiAlertData.GetAssetEPrismResponse ePrismResponse = (ITTiAlertGetiAlertData.GetAssetEPrismResponse)data;
                    if (ePrismResponse.data != null)
                    {
                        /* Parse data */
                        Gson gson = new Gson();
                        // Round-trips the response through Gson so it can be read as a JsonArray
                        // whatever object type the data came in.
                        String json = gson.toJson(ePrismResponse.data);

                        JsonParser parser = new JsonParser();
                        JsonArray jsonArray = null;

                        try {
                            // Throws if the data is not a JSON array; the catch shows the message
                            // and jsonArray stays null, so nothing is applied.
                            jsonArray = parser.parse(json).  getAsJsonArray();
                        }
                        catch (Exception e) {
                            Toast.makeText(RegistrationStepFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                        if (jsonArray != null)
                        {
                            String horsepower = null;
                            String speed = null;
                            String model = null;

                            Type collectionType = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();

                            try
                            {
                                // Each array element is expected to be a flat object of string
                                // pairs, for example {"CODE":"MODEL","VALUE":" X1 "}.
                                ArrayList<HashMap<String, String>> ePrismData = gson.fromJson(jsonArray, collectionType);

                                if (ePrismData != null && ePrismData.size() != 0)
                                {
                                    for(HashMap<String, String> entry : ePrismData)
                                    {
                                        String code = entry.get("CODE");

                                        // Both the spaced and the underscored spelling of the code
                                        // are accepted. If several entries match, the last one
                                        // wins.
                                        if (code != null && (code.equals("MOTOR HORSEPOWER:") || code.equals("MOTOR_HORSEPOWER:"))) {
                                            String value = entry.get("VALUE");
                                            if (value != null) {
                                                // Only horsepower is passed through AssetSettings'
                                                // transform; speed and model are just trimmed.
                                                horsepower = AssetSettings.getInstance().transformToProperValue (value.trim());
                                            }
                                        }

                                        if (code != null && (code.equals("DRIVER SPEED") || code.equals("DRIVER_SPEED"))) {
                                            String value = entry.get("VALUE");
                                            if (value != null) {
                                                speed = value.trim();
                                            }
                                        }

                                        if (code != null && code.equals("MODEL"))
                                        {
                                            String value = entry.get("VALUE");
                                            if (value != null) {
                                                model = value.trim();
                                            }
                                        }
                                    }

                                    /* Set speed and model on the driven asset */
                                    setEPrismDataToDriven(speed, model);

                                    // The prompt appears only when there is something to offer the
                                    // driver asset; model alone never triggers it.
                                    if (horsepower != null || speed != null) {
                                        showEPrismDataDialog(horsepower, speed);
                                    }
                                }
                            }
                            catch (Exception e) {
                                Toast.makeText(RegistrationStepFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else {
                        // A response with no data shows the server message instead.
                        Toast.makeText(RegistrationStepFragment.this.getActivity(), ePrismResponse.message, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(RegistrationStepFragment.this.getActivity(), eventType, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCompletion(String eventType, JSONObject data) {

            }

        }, serialNumber);
    }

    /**
     * Writes ePrism speed and model into the driven asset's fields. A null value leaves its field
     * unchanged.
     */
    private void setEPrismDataToDriven(String speed, String model)
    {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverAsset;

        driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(totalAssets);
        List<ITTField> fields = driverAsset.getSelectedAssetFields();

        if (fields != null)
        {
            ITTField speedField = null;
            ITTField modelField = null;

            // If more than one field matches, the last one in the list is used.
            for(ITTField field: fields) {
                if (field.isSpeed()) {
                    speedField = field;
                }

                if (field.isModel()) {
                    modelField = field;
                }
            }

            int assetIndex = totalAssets.indexOf(driverAsset);

            if (speedField != null && speed != null) {
                speedField.setSelectedOptionWithValue(speed);
            }
            if (modelField != null && model != null) {
                modelField.setSelectedOptionWithValue(model);
            }

            // Refreshes the asset at its position in totalAssets, whether or not any field
            // changed.
            setAssetValues(assetIndex);
        }
    }

    /**
     * Asks the user whether to copy ePrism horsepower and speed onto the driver asset. Units are
     * added only to the displayed text; for example "15" is shown as "15 hp" in English units and
     * "15 kw" otherwise.
     */
    private void showEPrismDataDialog(String eprismHorsepower, String eprismSpeed)
    {
        String horsepower = null;
        String speed = null;

        if (eprismHorsepower != null)
        {
            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                horsepower = eprismHorsepower + " hp";
            }
            else {
                horsepower = eprismHorsepower + " kw";
            }
        }

        if (eprismSpeed != null) {
            speed = eprismSpeed + " rpm";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

        StringBuilder sb = new StringBuilder();
        // Message layout: intro, optional speed line, optional horsepower line, then the apply
        // prompt. Each value line ends with a newline.
        sb.append(getString(R.string.asset_train_section_eprismdata_dialog_message));

        if (speed != null)
        {
            sb.append(getString(R.string.asset_train_section_eprismdata_dialog_speed));
            sb.append(" ");
            sb.append(speed);
            sb.append("\n");
        }

        if (horsepower != null)
        {
            sb.append(getString(R.string.asset_train_section_eprismdata_dialog_horsepower));
            sb.append(" ");
            sb.append(horsepower);
            sb.append("\n");
        }

        sb.append(getString(R.string.asset_train_section_eprismdata_dialog_apply_changes));

        // The raw values without units are what get applied to the fields.
        final String finalEprismHorsepower = eprismHorsepower;
        final String finalEprismSpeed = eprismSpeed;

        builder.setMessage(sb.toString()).setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                /* Apply eprism data */
                setEPrismDataToDriver();

                dialog.dismiss();
            }

            // Mirrors setEPrismDataToDriven but targets the driver asset and its motor HP field
            // instead of model.
            private void setEPrismDataToDriver()
            {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverAsset;

                driverAsset = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverInList(totalAssets);
                List<ITTField> fields = driverAsset.getSelectedAssetFields();

                if (fields != null)
                {
                    ITTField hpField = null;
                    ITTField speedField = null;

                    for(ITTField field: fields)
                    {
                        if (field.isSpeed()) {
                            speedField = field;
                        }

                        if (field.isMotorHP()) {
                            hpField = field;
                        }
                    }

                    int assetIndex = totalAssets.indexOf(driverAsset);

                    if (speedField != null && finalEprismSpeed != null) {
                        speedField.setSelectedOptionWithValue(finalEprismSpeed);
                    }

                    if (hpField != null && finalEprismHorsepower != null) {
                        hpField.setSelectedOptionWithValue(finalEprismHorsepower);
                    }

                    setAssetValues(assetIndex);
                }
            }
        }).setNegativeButton(R.string.register_cloud_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        /* Show dialog */
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Loads the Torishima as-built asset and refreshes the fields from it. The fields are
     * refreshed on every response; on failure the as-built asset is first cleared to null.
     */
    private void loadTorishimaAsset(String torishimaId)
    {
        ITTiAlertGetiAlertData.getUserTorishimaAsset(new OnUserInfoCompletionHandler()
        {
            @Override
            public void onResponse(String eventType, Object data)
            {
                RegistrationStepFragment.this.dialog.dismiss();
                hideSoftwareKeyboard();

                boolean isDriver = false;

                // The Torishima details are applied as the driver when either driver step number
                // is queued.
                if (myActivity.registrationSteps.contains(515)
                        || myActivity.registrationSteps.contains(51500)) {
                    isDriver = true;
                }

                if (eventType == null && data instanceof ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)
                {
                    AssetSettings.getInstance().setAsBuiltAsset ((ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)data);
                    AssetSettings.getInstance().setFieldsFromTorishimaDetails (isDriver);
                }
                else {
                    // An error with JsonNull data only clears and reports; the user stays on the
                    // current step.
                    if (eventType != null && data instanceof JsonNull)
                    {
                        AssetSettings.getInstance().setAsBuiltAsset (null);
                        AssetSettings.getInstance().setFieldsFromTorishimaDetails (isDriver);
                        Toast.makeText(RegistrationStepFragment.this.getActivity(), eventType, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AssetSettings.getInstance().setAsBuiltAsset (null);
                        AssetSettings.getInstance().setFieldsFromTorishimaDetails (isDriver);
                        Toast.makeText(RegistrationStepFragment.this.getActivity(), eventType, Toast.LENGTH_LONG).show();

                        /* Leave the current step */
                        if (mListener != null)
                        {
                            // Other errors leave the step. Each previous step maps to its own
                            // follow-up: 514 goes to 640, 51400 goes to 64000. Both the previous
                            // and the follow-up step are removed from the lists before the move.
                            if (AssetSettings.getInstance().getPreviousStepNumber() == 514) {
                                myActivity.removeFromLists(514, 640);
                                mListener.onFragmentInteraction(640);
                            }
                            if (AssetSettings.getInstance().getPreviousStepNumber() == 51400) {
                                myActivity.removeFromLists(51400, 64000);
                                mListener.onFragmentInteraction(64000);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCompletion(String eventType, JSONObject data) {

            }

        }, torishimaId);
    }

    /**
     * Registers the current sensor under the stored account. If the sensor already exists, it
     * reads the sensor's details and decides from its ownership and asset whether registration can
     * go on.
     */
    private void createUserSensor()
    {
        // An empty account ID is sent when none is stored.
        String accountId = KeyStoreController.getKeyStore().getString("accountID", "");

        ITTPeripheral currentPeripheral;

        // Steps 3 and 640 work on the already-known peripheral; every other step uses the newly
        // scanned one.
        if (stepNumber == 3 || stepNumber == 640) {
            currentPeripheral = peripheral;
        }
        else {
            currentPeripheral = newPeripheral;
        }

        String BPTag = currentPeripheral.getTag();
        int deviceType = currentPeripheral.getPacket().getDeviceType();

        /* Create a new sensor */
        ITTiAlertGetiAlertData.CreateSensorResponse.CreateSensorBody body = new ITTiAlertGetiAlertData.CreateSensorResponse.CreateSensorBody(accountId, deviceName, BPTag, deviceType, true);

        // Captured before the request so the callbacks use the step that was current when it was
        // sent.
        final int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
        final ITTPeripheral updatedPeripheral = currentPeripheral;

        ITTiAlertGetiAlertData.createUserSensor(new OnUserInfoCompletionHandler()
        {
            @Override
            public void onResponse(String eventType, Object data)
            {
                // Success: the response map may carry the new sensor ID. Without it nothing is
                // stored, but the step still finishes as a success.
                if (eventType == null && data instanceof HashMap)
                {
                    /* Claimed by the current user */
                    myActivity.commands.getSettings().setClaimed(true);

                    @SuppressWarnings("unchecked")
                    HashMap<String,String> sensorDetails = (HashMap<String,String>)data;

                    /* Store sensor id */
                    if (sensorDetails.get("sensorID") != null)
                    {
                        final String sensorID = sensorDetails.get("sensorID");

                        /* Set sensor id in settings */
                        AssetSettings.getInstance().setSensorID(sensorID);

                        // Database writes go through databaseHandler, not the response callback.
                        // The ownership code written here, 2, is the same one set on the
                        // peripheral below, so both agree.
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                        /* Add Sensor to Database with sensorID and assetID */
                                dbHelper.addSensorAssetIDs(deviceName, sensorID, "");
                                dbHelper.addSensorOwnership(deviceName, 2);
                            }
                        });

                        /* Set sensor ID in peripheral object */
                        updatedPeripheral.setSensorID (sensorID);

                        /* Set assetID to peripheral object */
                        updatedPeripheral.setAssetID("");

                        /* Set sensor ownership */
                        updatedPeripheral.setOwnership (2);
                    }

                    dismissDialogAfterCreatingSensor(true, previousStep, eventType);
                }
                else if (eventType != null && eventType.equals("exists") && data == null)
                {
                    /* Sensor already exists, fetch its details */
                    ITTiAlertGetiAlertData.getSensorDetails(deviceName, new OnUserInfoCompletionHandler()
                    {
                        @Override
                        public void onResponse(String eventType, Object data)
                        {
                            if (eventType == null && data instanceof ITTiAlertGetiAlertData.ListSensorDetails.Sensor)
                            {
                                final ITTiAlertGetiAlertData.ListSensorDetails.Sensor sensor = (ITTiAlertGetiAlertData.ListSensorDetails.Sensor)data;

                                /* Set sensor value */
                                AssetSettings.getInstance().setSensorID (sensor.id);

                                // Claimed by another account: ownership 4 is recorded, then the
                                // user can only leave the registration.
                                if (sensor.ownershipClaimed && !sensor.ownershipClaimedByThisAccount)
                                {
                                    /* Sensor is claimed by a different account, show alert box */
                                    RegistrationStepFragment.this.dialog.dismiss();

                                    databaseHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dbHelper.addSensorMountingOption(deviceName, sensor.mountingType);
                                            dbHelper.addSensorOwnership(deviceName, 4);
                                            dbHelper.addSensorProAccountOwnership(deviceName, sensor.professionalAccount);
                                        }
                                    });

                                    /* Set sensor ID in peripheral object */
                                    updatedPeripheral.setSensorID (sensor.id);

                                    /* Set sensor ownership */
                                    updatedPeripheral.setOwnership (4);

                                    /* Set mounting option */
                                    updatedPeripheral.setMountingOptionTitle (sensor.mountingType);

                                    /* Set pro account */
                                    updatedPeripheral.setProfessionalAccount (sensor.professionalAccount);

                                    /* Create alert */
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                                    builder.setMessage(myActivity.getString(R.string.register_cloud_foreign));
                                    builder.setPositiveButton(myActivity.getString(R.string.ok_button), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();

                                            /* Reset the registration and step out of it */
                                            SensorRegistrationCommands.resetInstance();
                                            AssetSettings.resetAllFields();
                                            // Boxed so that List.remove drops the element 0 rather
                                            // than the item at index 0.
                                            myActivity.registrationSteps.remove(Integer.valueOf(0));
                                            myActivity.mAdapter.notifyDataSetChanged();
                                            // -1 asks the listener to leave the registration flow.
                                            mListener.onFragmentInteraction(-1);
                                        }
                                    });

                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                                else
                                {
                                    // An asset ID that is null, empty or the literal text "null"
                                    // counts as no asset.
                                    if (sensor.assetID != null && !sensor.assetID.isEmpty() && !sensor.assetID.equals("null"))
                                    {
                                        /* Sensor already has an asset, show alert box */
                                        RegistrationStepFragment.this.dialog.dismiss();

                                        /* Set the asset ID */
                                        AssetSettings.getInstance().setAssetID (sensor.assetID);

                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbHelper.addSensorAssetIDs(deviceName, sensor.id, sensor.assetID);
                                                dbHelper.addSensorMountingOption(deviceName, sensor.mountingType);
                                                dbHelper.addSensorOwnership(deviceName, 3);
                                            }
                                        });

                                        /* Set sensor ID in peripheral object */
                                        updatedPeripheral.setSensorID (sensor.id);

                                        /* Set assetID to peripheral object */
                                        updatedPeripheral.setAssetID(sensor.assetID);

                                        /* Set sensor ownership */
                                        updatedPeripheral.setOwnership (3);

                                        /* Set mounting option */
                                        updatedPeripheral.setMountingOptionTitle (sensor.mountingType);

                                        /* Create alert */
                                        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);

                                        // The sensor already has an asset: ownership 3 and the
                                        // asset ID are stored, and the registration is reset just
                                        // as in the foreign-account case.
                                        builder.setMessage(myActivity.getString(R.string.register_cloud_already_registered));
                                        builder.setPositiveButton(myActivity.getString(R.string.ok_button), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();

                                                /* Reset the registration and step out of it */
                                                SensorRegistrationCommands.resetInstance();
                                                AssetSettings.resetAllFields();
                                                myActivity.registrationSteps.remove(Integer.valueOf(0));
                                                myActivity.mAdapter.notifyDataSetChanged();
                                                mListener.onFragmentInteraction(-1);
                                            }
                                        });

                                        AlertDialog alertDialog = builder.create();
                                        alertDialog.show();
                                    }
                                    else
                                    {
                                        /* Sensor has no asset yet */
                                        myActivity.commands.getSettings().setClaimed(true);

                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbHelper.addSensorAssetIDs(deviceName, sensor.id, "");
                                                dbHelper.addSensorMountingOption(deviceName, sensor.mountingType);
                                                dbHelper.addSensorOwnership(deviceName, 2);
                                            }
                                        });

                                        /* Set sensor ID in peripheral object */
                                        updatedPeripheral.setSensorID (sensor.id);

                                        /* Set assetID to peripheral object */
                                        updatedPeripheral.setAssetID("");

                                        /* Set sensor ownership */
                                        updatedPeripheral.setOwnership (2);

                                        /* Set mounting option */
                                        updatedPeripheral.setMountingOptionTitle (sensor.mountingType);

                                        dismissDialogAfterCreatingSensor (true, previousStep, eventType);
                                    }
                                }
                            }
                            else {
                                // The details lookup failed, so the step ends as a failure with
                                // that lookup's event type.
                                dismissDialogAfterCreatingSensor (false, previousStep, eventType);
                            }
                        }

                        @Override
                        public void onCompletion(String eventType, JSONObject data) {

                        }

                    });
                }
                else
                {
                    // Any other response marks the sensor as not claimed before ending the step as
                    // a failure.
                    myActivity.commands.getSettings().setClaimed(false);
                    dismissDialogAfterCreatingSensor (false, previousStep, eventType);
                }
            }

            @Override
            public void onCompletion (String eventType, JSONObject data)
            {

            }
        }, body);
    }


	/**
	 * The message is kept in errorMessage so scanScreenAPIsCompleted can replay this outcome
	 * later. A null message is the only thing that marks a replay as a success.
	 */
	private void dismissDialogAfterCreatingSensor(boolean success, int step, String responseMessage) {
		errorMessage = responseMessage;
		
		SensorRegistrationCommands.SensorSettings settings = myActivity.commands.getSettings();		

        // While an account is selected in registration, the dialog stays open and nothing
        // navigates until the scan screen delegate fires.
        if (!ScanScreenHelper.isAccountSelectedInRegistration()) {
			if (success) {
				dialog.dismiss();
				if (mListener != null) {
					// Only steps 3 and 1003 navigate. Any other step just dismisses the dialog.
					if (step == 3) {
						if (settings.isReplacingOldSensor()) {
							// Each transition passes the same target step to removeFromLists and
							// onFragmentInteraction. Keep the two numbers equal.
							myActivity.removeFromLists(3, 42);
							mListener.onFragmentInteraction(42);
						} else if (dbHelper.isSensorConfigured(deviceName, sensorType)) {							
							myActivity.removeFromLists(3, 31);
							mListener.onFragmentInteraction(31);
						} else {
							myActivity.removeFromLists(3, 4);
							mListener.onFragmentInteraction(4);
						}
					}
					// update sensor success
					if (step == 1003) {
						// success
						myActivity.removeFromLists(1003, 4300);
						mListener.onFragmentInteraction(4300);
					}
				}
			} else {
				dialog.dismiss();
				Toast.makeText(myActivity, responseMessage, Toast.LENGTH_LONG).show();
				if (mListener != null) {
					if (step == 3) {
						// fail
						myActivity.removeFromLists(3, 640);
						mListener.onFragmentInteraction(640);
					}
					if (step == 1003) {
						// fail
						myActivity.removeFromLists(1003, 6400000);
						mListener.onFragmentInteraction(6400000);
					}
				}
			}
		} else {
			// wait until the scan screen calls have finished, then scanScreenAPIsCompleted() retries
			ScanScreenHelper.setScanScreenAPIsDelegate(this);
		}
	}	
	
    @Override
    public void scanScreenAPIsCompleted() {
        // The step is read again from AssetSettings, not taken from the original call, so it must
        // still hold the step that started the request.
        dismissDialogAfterCreatingSensor((errorMessage == null), AssetSettings.getInstance().getPreviousStepNumber(), errorMessage);
    }
	
	private void updateUserSensor() {
		// Captured before the async call so the callback branches on the step in effect when the
		// request was sent.
		final int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
		
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		final String sensorID = AssetSettings.getInstance().getSensorID();
		// Steps 3, 510 and 51000 use the asset just stored in AssetSettings. Every other step
		// needs selectedPeripheralAssetPosition to be a valid index into totalAssets.
		final String assetID = ((previousStepNumber == 3) || (previousStepNumber == 510) || (previousStepNumber == 51000)) ? AssetSettings.getInstance().getAssetID() :  totalAssets.get(selectedPeripheralAssetPosition).id;
		String activationKey = peripheral.getTag();
		
		final ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody sensorInfo = new ITTiAlertGetiAlertData.UpdateSensorResponse.UpdateSensorBody(accountID, assetID, true, activationKey);
		
		// Mounting type precedence is the form selection, then the peripheral's stored option,
		// then the default.
		if(mountingOptionController != null) {
			sensorInfo.setMountingType(((FieldController)mountingOptionController).getIttField().getSelectedOption().id);
		} else if (peripheral.getMountingOptionId() != null) {
			sensorInfo.setMountingType(peripheral.getMountingOptionId());
		} else {
			sensorInfo.setMountingType(ITTField.getDefaultMountingOptionId());
		}

		// fall back to the default mounting option
		if (sensorInfo.getMountingType() == null) {
			sensorInfo.setMountingType(ITTField.getDefaultMountingOptionId());
		}
		
		ITTiAlertGetiAlertData.updateUserSensor(new OnUserInfoCompletionHandler() {			
			@Override
			public void onResponse(String error, Object response) {
				// Dismissed on both success and error, before any navigation.
				dialog.dismiss();
				if (error == null) {
					
					if (mListener != null) {
						if (previousStepNumber == 3) {
							if (dbHelper.isSensorConfigured(deviceName, sensorType)) {
								myActivity.removeFromLists(3, 31);
								mListener.onFragmentInteraction(31);
							} else {
								myActivity.removeFromLists(3, 4);
								mListener.onFragmentInteraction(4);
							}
						} else {
							// Database writes are queued on databaseHandler, but the in-memory
							// peripheral is updated right away, so the stored copy may lag behind
							// it.
							databaseHandler.post(new Runnable() {
								@Override
								public void run() {
									dbHelper.addSensorAssetIDs(deviceName, sensorID, assetID);
									dbHelper.addSensorMountingOption(deviceName, sensorInfo.getMountingType());
									dbHelper.addSensorOwnership(deviceName, 3);
								}
							});
							
							peripheral.setSensorID(sensorID);
							peripheral.setAssetID(assetID);
							peripheral.setOwnership(3);
							peripheral.setMountingOptionTitle(sensorInfo.getMountingType());
							peripheralAsset = selectedPeripheralAsset;
							peripheralAssetPosition = selectedPeripheralAssetPosition;

							// Step families map to fixed targets: 510/610/620 go to 630 or 640,
							// and 51000/61000/62000 go to 63000 or 64000.
							if ((previousStepNumber == 510) || (previousStepNumber == 610) || (previousStepNumber == 620))  {
								myActivity.removeFromLists(previousStepNumber, 630);
								mListener.onFragmentInteraction(630);
							}
							if ((previousStepNumber == 51000) || (previousStepNumber == 61000) || (previousStepNumber == 62000)) {
								myActivity.removeFromLists(previousStepNumber, 63000);
								mListener.onFragmentInteraction(63000);
							}
						}					
					}
				} else {
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					// A failure at step 3 only shows the toast. No transition happens.
					if (mListener != null) {
						if ((previousStepNumber == 510) || (previousStepNumber == 610) || (previousStepNumber == 620))  {
							myActivity.removeFromLists(previousStepNumber, 640);
							mListener.onFragmentInteraction(640);
						}
						if ((previousStepNumber == 51000) || (previousStepNumber == 61000) || (previousStepNumber == 62000))  {
							myActivity.removeFromLists(previousStepNumber, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}
			}
			
			@Override
			public void onCompletion(String response, JSONObject error) {				
			}
		}, sensorID, sensorInfo);
	}
	
	// creates the current asset on the server, then the as built asset if there is one
	private void createUserAsset() {
		// Call chain is create current asset, then optionally the as-built asset, then
		// updateUserAsset (call 2), then the pending photo's upload (call 3), then
		// updateUserSensor (call 4).
		String equipManufacturer = AssetSettings.getInstance().getManufacturer();
		boolean isTorishima;
		
		// Needs equipment type 20 and a non-null manufacturer containing "TORISHIMA" in any case.
		// For example, "Torishima Pump" matches.
		if ((AssetSettings.getInstance().getEquipmentType() == 20) && (equipManufacturer != null) && (equipManufacturer.toUpperCase().contains("TORISHIMA"))) {
			isTorishima = true;
		} else {
			isTorishima = false;
		}
		
		if (isTorishima) {
			AssetSettings.getInstance().constructTorishimaAsBuiltCurrentAsset();
		} else {
			AssetSettings.getInstance().constructAsBuiltCurrentAsset(false);
		}
		// Must follow the construct call above, which fills the current asset.
		final ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody currentAssetInfo = AssetSettings.getInstance().getCurrentAsset();
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		
		// Effectively-final copy so the anonymous handler can read it.
		final boolean isTorishimaFinal = isTorishima;
		ITTiAlertGetiAlertData.createUserAsset(accountID, new OnUserInfoCompletionHandler() {			
			@Override
			public void onResponse(String error, Object response) {
				// A HashMap response without "assetID" neither dismisses the dialog nor navigates.
				if ((error == null) && (response instanceof HashMap)) {
					HashMap result = (HashMap)response;
					if (result.get("assetID") != null) {
						final String assetID = (String)result.get("assetID");
						// Must be set before updateUserAsset, which reads the asset ID back from
						// AssetSettings.
						AssetSettings.getInstance().setAssetID(assetID);

						// The Gson round trip turns the create body into the Asset shape. A parse
						// failure is only logged, and the local row is still added.
						databaseHandler.post(new Runnable() {
							@Override
							public void run() {
								Gson gson = new Gson();
								
								String asset = gson.toJson(currentAssetInfo);															
								dbHelper.addAsset(assetID, false, asset, accountID, "");
								
								try {
									ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetGson = gson.fromJson(asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
									assetGson.id = assetID;
									assetGson.asBuilt = false;
									AssetSettings.updateAsset(assetGson);

									peripheral.setAssetID(assetID);
								} catch (JsonSyntaxException e) {
									e.printStackTrace();
								}
							}
						});
						
						// With no equipment details and no as-built asset, the second create is
						// skipped.
						if (AssetSettings.getInstance().getEquipmentDetails().isEmpty() && (AssetSettings.getInstance().getAsBuiltAsset() == null)) {
							AssetSettings.getInstance().setCall(2);
							updateUserAsset();
						} else {
							// we are here if equipment details or as built asset are filled
							// create as built asset
							if (!isTorishimaFinal) {
								// The Torishima as-built asset was already built by
								// constructTorishimaAsBuiltCurrentAsset, so it is not rebuilt.
								AssetSettings.getInstance().constructAsBuiltCurrentAsset(true);
							}
							final ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody asBuiltAssetInfo = AssetSettings.getInstance().getAsBuiltAsset();
			
							// Passing true with the new assetID ties the as-built record to the
							// current asset just created.
							ITTiAlertGetiAlertData.createUserAsset(accountID, new OnUserInfoCompletionHandler() {			
								@Override
								public void onResponse(String error, Object response) {
									if (error == null) {
										databaseHandler.post(new Runnable() {
											@Override
											public void run() {
												Gson gson = new Gson();
												
												String asset = gson.toJson(asBuiltAssetInfo);	
												dbHelper.addAsset(assetID, true, asset, accountID, "");
												
												try {
													ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetGson = gson.fromJson(asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
													assetGson.id = assetID;
													assetGson.asBuilt = true;
												} catch (JsonSyntaxException e) {
													e.printStackTrace();
												}
											}
										});

										AssetSettings.getInstance().setCall(2);
										updateUserAsset();
									} else {
										dialog.dismiss();
										Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
										if (mListener != null) {
											// The step is read at failure time. Only the 610/620
											// and 61000/62000 families navigate.
											int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
											if ((previousStepNumber == 610) || (previousStepNumber == 620)) {
												myActivity.removeFromLists(previousStepNumber, 640);
												mListener.onFragmentInteraction(640);
											}
											if ((previousStepNumber == 61000) || (previousStepNumber == 62000)) {
												myActivity.removeFromLists(previousStepNumber, 64000);
												mListener.onFragmentInteraction(64000);
											}
										}
									}							
								}
								
								@Override
								public void onCompletion(String response, JSONObject error) {				
								}
							}, true, assetID,  asBuiltAssetInfo);
						}
					}
				} else {
					dialog.dismiss();
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {
						int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
						if ((previousStepNumber == 610) || (previousStepNumber == 620)) {
							myActivity.removeFromLists(previousStepNumber, 640);
							mListener.onFragmentInteraction(640);
						}
						if ((previousStepNumber == 61000) || (previousStepNumber == 62000)) {
							myActivity.removeFromLists(previousStepNumber, 64000);
							mListener.onFragmentInteraction(64000);
						}
					}
				}							
			}
			
			@Override
			public void onCompletion(String response, JSONObject error) {				
			}
		}, false, null, currentAssetInfo);		
	}
	
	// updates the current asset on the server
	private void updateUserAsset() {
		final ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateAssetInfo = AssetSettings.getInstance().getUpdateCurrentAsset();
		
		final String assetID = AssetSettings.getInstance().getAssetID();
		final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		
		ITTiAlertGetiAlertData.updateUserAsset(accountID, new OnUserInfoCompletionHandler() {			
			@Override
			public void onResponse(String error, Object response) {
				if (error == null) {
					
					databaseHandler.post(new Runnable() {
						@Override
						public void run() {
							Gson gson = new Gson();
							
							String asset = gson.toJson(updateAssetInfo);	
							dbHelper.addAsset(assetID, false, asset, accountID, "");
							
							try {
								ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetGson = gson.fromJson(asset, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
								assetGson.id = assetID;
								assetGson.asBuilt = false;
								AssetSettings.updateAsset(assetGson);
								
								peripheral.setAssetID(assetID);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
						}
					});
					
					int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();					
					// Steps 610000 and 620000 end the chain here and keep the plant, area and zone
					// indexes from the update body.
					if ((previousStepNumber == 610000) || (previousStepNumber == 620000)) {
						dialog.dismiss();
						
						// save the location indexes
						AssetSettings.getInstance().setPlantIndex(updateAssetInfo.plant);
						AssetSettings.getInstance().setAreaIndex(updateAssetInfo.area);
						AssetSettings.getInstance().setZoneIndex(updateAssetInfo.zone);
						
						if (mListener != null) {
							myActivity.removeFromLists(previousStepNumber, 630000);
							mListener.onFragmentInteraction(630000);
						}
					} else {
						// With an image URI set, call 3 uploads the photo to the asset just created.
						// The sensor update (call 4) follows whether the upload went through or not.
						if (AssetSettings.getInstance().getAssetImageUri() != null) {
							AssetSettings.getInstance().setCall(3);							
							ITTiAlertGetiAlertData.uploadUserAssetImage(new OnUserInfoCompletionHandler() {
								@Override
								public void onCompletion(String errorMessage, JSONObject response) {
								}

								@Override
								public void onResponse(String error, Object response) {
									AssetSettings.getInstance().setCall(4);
									updateUserSensor();
								}
							}, getActivity(), assetID, AssetSettings.getInstance().getAssetImageUri());
						} else {
							AssetSettings.getInstance().setCall(4);	
							updateUserSensor();
						}
						
					}
				} else {
					dialog.dismiss();
					Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();
					if (mListener != null) {
						int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
						if ((previousStepNumber == 610) || (previousStepNumber == 620)) {
							myActivity.removeFromLists(previousStepNumber, 640);
							mListener.onFragmentInteraction(640);
						}
						if ((previousStepNumber == 61000) || (previousStepNumber == 62000)) {
							myActivity.removeFromLists(previousStepNumber, 64000);
							mListener.onFragmentInteraction(64000);
						}						
						// Unlike the create failures, update failures also route the 610000/620000
						// family, to 640000.
						if ((previousStepNumber == 610000) || (previousStepNumber == 620000)) {
							myActivity.removeFromLists(previousStepNumber, 640000);
							mListener.onFragmentInteraction(640000);
						}
					}
				}							
			}
			
			@Override
			public void onCompletion(String response, JSONObject error) {				
			}
		}, assetID, false, updateAssetInfo);
	}

    /**
     * Fetches the stored record of the old sensor and turns it into the settings used when
     * replacing it with the connected sensor. The spinner dialog is dismissed first on every
     * response.
     */
    private void getSensorSettings() {
        SensorRegistrationCommands.SensorSettings mySettings = myActivity.commands.getSettings();
        String sensorId = mySettings.getOldSensorID();
        // Both peripherals are captured before the request. On a successful response they are
        // dereferenced without a null check, so neither lookup may return null.
        ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral((mySettings.getOldMacAddress()));
        ITTPeripheral currentPeripheral = ScanScreenHelper.getPeripheral(deviceName);
        ITTiAlertGetiAlertData.getUserSensor(sensorId, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String message, JSONObject responseBody) {
            }

            @Override
            public void onResponse(String error, Object response) {
                // kill spinner
                dialog.dismiss();

                // The step number is read when the response arrives, not when the request is sent.
                // It decides both the packet source and where navigation goes.
                int stepNumber = AssetSettings.getInstance().getPreviousStepNumber();

                if (error == null && response instanceof ITTiAlertGetiAlertData.GetSensorResponse.Data) {

                    ITTiAlertGetiAlertData.GetSensorResponse.Data trimmedSensor = (ITTiAlertGetiAlertData.GetSensorResponse.Data) response;

                    String updateTag = trimmedSensor.tag;

                    // A missing tag, the literal text "null", or an empty string is all replaced
                    // by a run of spaces before it is stored as the new tag and written in Step 1.
                    if(updateTag == null || updateTag.equals("null") || updateTag.isEmpty()){
                        updateTag = "            ";
                    }

                    int updatePosition = trimmedSensor.position;
                    HashMap updateOrientation = trimmedSensor.sensorOrientation;
                    boolean updateLocked = trimmedSensor.locked;

                    SensorOpenSpace temp = new SensorOpenSpace();

                    temp.positionId = updatePosition;
                    // Only Number values in the orientation map are used. A missing map, a missing
                    // axis or a non-numeric value becomes 0, and 0 is then treated as unset and
                    // replaced by the default below.
                    temp.orientationTransformationOfXId = (updateOrientation != null && updateOrientation.get("x") instanceof Number) ? (((Number) updateOrientation.get("x")).intValue()) : 0;
                    temp.orientationTransformationOfYId = (updateOrientation != null && updateOrientation.get("y") instanceof Number) ? (((Number) updateOrientation.get("y")).intValue()) : 0;
                    temp.orientationTransformationOfZId = (updateOrientation != null && updateOrientation.get("z") instanceof Number) ? (((Number) updateOrientation.get("z")).intValue()) : 0;
                    temp.locked = updateLocked;

                    // A position or orientation id of 0 counts as not set and takes the
                    // SensorOpenSpace default.
                    if (temp.positionId == 0) {
                        temp.positionId = SensorOpenSpace.getDefaultPositionId();
                    }

                    if (temp.orientationTransformationOfXId == 0) {
                        temp.orientationTransformationOfXId = SensorOpenSpace.getDefaultOrientationTransformationOfXId();
                    }

                    if (temp.orientationTransformationOfYId == 0) {
                        temp.orientationTransformationOfYId = SensorOpenSpace.getDefaultOrientationTransformationOfYId();
                    }

                    if (temp.orientationTransformationOfZId == 0) {
                        temp.orientationTransformationOfZId = SensorOpenSpace.getDefaultOrientationTransformationOfZId();
                    }

                    String updateMountingType = trimmedSensor.mountingType;
                    int updateAcquisitionRateSeconds = trimmedSensor.acquisitionRateInSeconds;
                    int updateAlarmWakeUpRateSeconds = trimmedSensor.alarmWakeUpRateInSeconds;

                    // missing rates mean the remaining settings fall back to defaults as well
                    boolean useDefault = updateAcquisitionRateSeconds == 0 || updateAlarmWakeUpRateSeconds == 0;

                    // useDefault was computed above from the raw response values, before these
                    // replacements. It has to stay ahead of them, because once both rates are
                    // filled with defaults it would always be false.
                    if (updateAcquisitionRateSeconds == 0) {
                        updateAcquisitionRateSeconds = ITTiAlert3MutableSystemStructure.getDefaultTrendIntervalInSeconds().intValue();
                    }

                    if (updateAlarmWakeUpRateSeconds == 0) {
                        updateAlarmWakeUpRateSeconds = ITTiAlert3MutableSystemStructure.getDefaultAlarmCheckIntervalInSeconds().intValue();
                    }

                    // The settings are read again from the activity when the response arrives.
                    SensorRegistrationCommands.SensorSettings mySettings = myActivity.commands.getSettings();

                    mySettings.setOldMountingType(updateMountingType);
                    mySettings.setAcquisitionRateInSeconds(updateAcquisitionRateSeconds);
                    mySettings.setAlarmWakeUpRateInSeconds(updateAlarmWakeUpRateSeconds);

                    Gson gson = new Gson();

                    // The typed response is serialized back to JSON so that nested keys
                    // (sensorThreshold, deviceStatus, m4Status) can be read as raw JsonObjects. If
                    // parsing fails, json stays null and the whole block below is skipped. Nothing
                    // is then written to the settings beyond the rates and mounting type, and no
                    // listener call is made.
                    String jsonT = gson.toJson(response);
                    JsonParser parser = new JsonParser();
                    JsonObject json = null;

                    try {
                        json = parser.parse(jsonT).getAsJsonObject();
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (json != null) {
                        JsonObject jsonVibration = (json.get("sensorThreshold") != null && json.get("sensorThreshold").isJsonObject()) ? json.getAsJsonObject("sensorThreshold").getAsJsonObject("vibration") : null;
                        JsonObject jsonTemperature = (json.get("sensorThreshold") != null && json.get("sensorThreshold").isJsonObject()) ? json.getAsJsonObject("sensorThreshold").getAsJsonObject("temperature") : null;

                        // A missing key and an explicit JSON null both give null rather than 0.
                        // This lets the default and disable logic below tell an absent threshold
                        // apart from a real value. A missing sensorThreshold object leaves all
                        // eight thresholds null.
                        Double updateHighThresholdX = jsonVibration != null && jsonVibration.get("highX") != null && !jsonVibration.get("highX").isJsonNull() ? jsonVibration.get("highX").getAsDouble() : null;
                        Double updateHighThresholdY = jsonVibration != null && jsonVibration.get("highY") != null && !jsonVibration.get("highY").isJsonNull() ? jsonVibration.get("highY").getAsDouble() : null;
                        Double updateHighThresholdZ = jsonVibration != null && jsonVibration.get("highZ") != null && !jsonVibration.get("highZ").isJsonNull() ? jsonVibration.get("highZ").getAsDouble() : null;
                        Double updateLowThresholdX = jsonVibration != null && jsonVibration.get("lowX") != null && !jsonVibration.get("lowX").isJsonNull() ? jsonVibration.get("lowX").getAsDouble() : null;
                        Double updateLowThresholdY = jsonVibration != null && jsonVibration.get("lowY") != null && !jsonVibration.get("lowY").isJsonNull() ? jsonVibration.get("lowY").getAsDouble() : null;
                        Double updateLowTrendThresholdZ = jsonVibration != null && jsonVibration.get("lowZ") != null && !jsonVibration.get("lowZ").isJsonNull() ? jsonVibration.get("lowZ").getAsDouble() : null;

                        Double updateHighTemperatureThreshold = jsonTemperature != null && jsonTemperature.get("high") != null && !jsonTemperature.get("high").isJsonNull() ? jsonTemperature.get("high").getAsDouble() : null;
                        Double updateLowTemperatureThreshold = jsonTemperature != null && jsonTemperature.get("low") != null && !jsonTemperature.get("low").isJsonNull() ? jsonTemperature.get("low").getAsDouble() : null;

                        // Unlike the thresholds, a missing temperature offset becomes 0, so it is
                        // always applied as a number.
                        double updateOffset = jsonTemperature != null && jsonTemperature.get("offSet") != null && !jsonTemperature.get("offSet").isJsonNull() ? jsonTemperature.get("offSet").getAsDouble() : 0;

                        LEPacket packetForAPI = null;

                        // Steps 43 and 44 build the new settings from this fragment's packet.
                        // Every other step number uses the new packet kept in the settings.
                        if (stepNumber == 43 || stepNumber == 44) {
                            packetForAPI = packet;
                        } else {
                            packetForAPI = mySettings.getNewPacket();
                        }

                        temp.temperatureOffset = (float) updateOffset;
                        mySettings.setOpenSpace(temp);
                        mySettings.setNewTag(updateTag);
                        // Sensor types are compared by enum ordinal. Targets other than iAlert2
                        // and iAlert3 get no threshold records or mutable structure, but still
                        // reach the flags and navigation below.
                        if (currentPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                            // When converting from an iAlert3, its temperature offset is taken
                            // off the temperature thresholds.
                            boolean converting3To2 = oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal();
                            // An iAlert3 offset is subtracted from both temperature thresholds
                            // when moving to an iAlert2. The result is truncated to int. For
                            // example, a high threshold of 80.0 with an offset of 2.5 is stored as
                            // (int) 77.5 = 77. For any other source type the offset used here is
                            // 0.
                            double iAlert3TemperatureOffset = converting3To2 ? updateOffset : 0;
                            ThresholdHighRecord hr = new ThresholdHighRecord();
                            hr.setDeviceName(deviceName);
                            hr.setPacket(packetForAPI);

                            ThresholdLowRecord lr = new ThresholdLowRecord();
                            lr.setDeviceName(deviceName);
                            lr.setPacket(packetForAPI);

                            // Vibration thresholds may be null here. Only the temperature
                            // thresholds get a default on the iAlert2 path.
                            hr.setXvrmsInIPSUnit(updateHighThresholdX);
                            hr.setYvrmsInIPSUnit(updateHighThresholdY);
                            hr.setZvrmsInIPSUnit(updateHighThresholdZ);
                            hr.setTemperatureFromAPI((int) ((updateHighTemperatureThreshold != null ? updateHighTemperatureThreshold : ThresholdHighRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH)) - iAlert3TemperatureOffset));

                            lr.setXvrmsInIPSUnit(updateLowThresholdX);
                            lr.setYvrmsInIPSUnit(updateLowThresholdY);
                            lr.setZvrmsInIPSUnit(updateLowTrendThresholdZ);
                            lr.setTemperatureFromAPI((int) ((updateLowTemperatureThreshold != null ? updateLowTemperatureThreshold : ThresholdLowRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH)) - iAlert3TemperatureOffset));

                            mySettings.setmRecordHigh(hr);
                            mySettings.setmRecordLow(lr);
                        }

                        // For all sensor conversions going to iAlert3
                        if (currentPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                            // Each mutable-structure step catches its own IllegalArgumentException
                            // and keeps going. This way the dialog lists every rejected setting at
                            // once instead of only the first one.
                            List<String> errorList = new ArrayList<>();
                            // packetForAPI must be non-null and carry an iAlert3 advertising
                            // packet here, or this cast and call throw.
                            ITTiAlert3MutableSystemStructure mss = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packetForAPI.getIttlePacket());

                            // Step 1: Tag
                            try {
                                mss.setTag(mySettings.getNewTag());
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 2: Device Settings
                            try {
                                mss.setDeviceSettings(temp.getPositionId(),
                                        temp.getOrientationTransformationOfXId(),
                                        temp.getOrientationTransformationOfYId(),
                                        temp.getOrientationTransformationOfZId(),
                                        temp.getLocked(),
                                        temp.isClaimed(),
                                        true);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 3: Alarm/Warning Thresholds
                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                // iAlert2 to iAlert3 conversion
                                if (updateHighThresholdX == null) {
                                    // Going from iAlert2 to iAlert3, any missing threshold first
                                    // takes the iAlert2 record default in English units. This must
                                    // run before the disabled checks below, which test these
                                    // filled-in values.
                                    updateHighThresholdX = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.VRMS_X, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateHighThresholdY == null) {
                                    updateHighThresholdY = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.VRMS_Y, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateHighThresholdZ == null) {
                                    updateHighThresholdZ = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.VRMS_Z, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowThresholdX == null) {
                                    updateLowThresholdX = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.VRMS_X, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowThresholdY == null) {
                                    updateLowThresholdY = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.VRMS_Y, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowTrendThresholdZ == null) {
                                    updateLowTrendThresholdZ = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.VRMS_Z, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateHighTemperatureThreshold == null) {
                                    updateHighTemperatureThreshold = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowTemperatureThreshold == null) {
                                    updateLowTemperatureThreshold = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH);
                                }

                                // if thresholds are disabled, convert it to null
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateHighThresholdX)) {
                                    // A threshold holding the disabled value is passed on as null,
                                    // so setThresholds receives it as absent. The low vibration
                                    // thresholds are checked with the same high-record test.
                                    updateHighThresholdX = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateHighThresholdY)) {
                                    updateHighThresholdY = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateHighThresholdZ)) {
                                    updateHighThresholdZ = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateLowThresholdX)) {
                                    updateLowThresholdX = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateLowThresholdY)) {
                                    updateLowThresholdY = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateLowTrendThresholdZ)) {
                                    updateLowTrendThresholdZ = null;
                                }

                                if (ThresholdHighRecord.areTemperatureThresholdsDisabled(updateHighTemperatureThreshold)) {
                                    updateHighTemperatureThreshold = null;
                                }
                                if (ThresholdHighRecord.areTemperatureThresholdsDisabled(updateLowTemperatureThreshold)) {
                                    updateLowTemperatureThreshold = null;
                                }

                                // where alarm and warning thresholds are equal, move the warning threshold below the alarm threshold
                                UnitsManager unit = new UnitsManager();
                                // An equal alarm and warning pair is pulled apart by lowering the
                                // warning by one delta. If both values still compare equal or
                                // inverted after metric conversion, it is lowered by a second
                                // delta, so the worst case is a warning of high minus 2 × delta.
                                // The -= unboxing cannot see a null here: equals() is only true
                                // when the low value is non-null.
                                if (updateHighThresholdX != null && updateHighThresholdX.equals(updateLowThresholdX)) {
                                    updateLowThresholdX -= ThresholdAdapter.getVrmsDeltaIps();
                                    if (unit.convertToMetricVelocity(updateHighThresholdX) <= unit.convertToMetricVelocity(updateLowThresholdX)) {
                                        updateLowThresholdX -= ThresholdAdapter.getVrmsDeltaIps();
                                    }
                                }
                                if (updateHighThresholdY != null && updateHighThresholdY.equals(updateLowThresholdY)) {
                                    updateLowThresholdY -= ThresholdAdapter.getVrmsDeltaIps();
                                    if (unit.convertToMetricVelocity(updateHighThresholdY) <= unit.convertToMetricVelocity(updateLowThresholdY)) {
                                        updateLowThresholdY -= ThresholdAdapter.getVrmsDeltaIps();
                                    }
                                }
                                if (updateHighThresholdZ != null && updateHighThresholdZ.equals(updateLowTrendThresholdZ)) {
                                    updateLowTrendThresholdZ -= ThresholdAdapter.getVrmsDeltaIps();
                                    if (unit.convertToMetricVelocity(updateHighThresholdZ) <= unit.convertToMetricVelocity(updateLowTrendThresholdZ)) {
                                        updateLowTrendThresholdZ -= ThresholdAdapter.getVrmsDeltaIps();
                                    }
                                }
                                if (updateHighTemperatureThreshold != null && updateHighTemperatureThreshold.equals(updateLowTemperatureThreshold)) {
                                    updateLowTemperatureThreshold -= ThresholdAdapter.getTemperatureDeltaCelsius();
                                    if (unit.convertCelsiusToFahrenheit(updateHighTemperatureThreshold) <= unit.convertCelsiusToFahrenheit(updateLowTemperatureThreshold)) {
                                        updateLowTemperatureThreshold -= ThresholdAdapter.getTemperatureDeltaCelsius();
                                    }
                                }
                            }

                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                                // iAlert3 to iAlert3 conversion: missing thresholds get defaults only
                                // when the rates were missing as well

                                if (updateHighThresholdX == null && useDefault) {
                                    updateHighThresholdX = ITTiAlert3MutableSystemStructure.getDefaultAlarmThresVibIps();
                                }
                                if (updateHighThresholdY == null && useDefault) {
                                    updateHighThresholdY = ITTiAlert3MutableSystemStructure.getDefaultAlarmThresVibIps();
                                }
                                if (updateHighThresholdZ == null && useDefault) {
                                    updateHighThresholdZ = ITTiAlert3MutableSystemStructure.getDefaultAlarmThresVibIps();
                                }
                                if (updateLowThresholdX == null && useDefault) {
                                    updateLowThresholdX = ITTiAlert3MutableSystemStructure.getDefaultWarningThresVibIps();
                                }
                                if (updateLowThresholdY == null && useDefault) {
                                    updateLowThresholdY = ITTiAlert3MutableSystemStructure.getDefaultWarningThresVibIps();
                                }
                                if (updateLowTrendThresholdZ == null && useDefault) {
                                    updateLowTrendThresholdZ = ITTiAlert3MutableSystemStructure.getDefaultWarningThresVibIps();
                                }

                                if (updateHighTemperatureThreshold == null && useDefault) {
                                    updateHighTemperatureThreshold = ITTiAlert3MutableSystemStructure.getDefaultAlarmTemperatureThresholdC();
                                }
                                if (updateLowTemperatureThreshold == null && useDefault) {
                                    updateLowTemperatureThreshold = ITTiAlert3MutableSystemStructure.getDefaultWarningTemperatureThresholdC();
                                }
                            }

                            // Either axial value may hold nulls, which setThresholds receives as
                            // absent thresholds.
                            ITTAxialValues alarmThresholds = new ITTAxialValues(updateHighThresholdX, updateHighThresholdY, updateHighThresholdZ);
                            ITTAxialValues warningThresholds = new ITTAxialValues(updateLowThresholdX, updateLowThresholdY, updateLowTrendThresholdZ);

                            // This mirrors the subtraction in the iAlert2 branch. Going from
                            // iAlert2 to iAlert3, the old offset is added back onto the
                            // temperature thresholds, so 77.0 with an offset of 2.5 becomes 79.5.
                            // An iAlert3 source adds 0.
                            double iAlert2ToiAlert3TemperatureOffset = oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ? updateOffset : 0;

                            // A null temperature threshold stays null. The offset is only added to
                            // a present value.
                            Double temperatureAlarmThreshold = updateHighTemperatureThreshold != null ? (updateHighTemperatureThreshold + iAlert2ToiAlert3TemperatureOffset) : updateHighTemperatureThreshold;
                            Double temperatureWarningThreshold = updateLowTemperatureThreshold != null ? (updateLowTemperatureThreshold + iAlert2ToiAlert3TemperatureOffset) : updateLowTemperatureThreshold;

                            try {
                                mss.setThresholds(alarmThresholds,
                                        warningThresholds,
                                        temperatureAlarmThreshold,
                                        temperatureWarningThreshold);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 4: Temperature Offset
                            try {
                                mss.setTemperatureOffsetInCelsius(updateOffset);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 5: Intervals
                            try {
                                mss.setIntervalsInSeconds((double) updateAcquisitionRateSeconds, (double) updateAlarmWakeUpRateSeconds);
                            } catch (IllegalArgumentException e) {
                                // The fallback call sits outside the try, so an exception from it
                                // is not caught here.
                                e.printStackTrace();
                                // fall back to the default intervals without reporting an error
                                mss.setIntervalsInSeconds(ITTiAlert3MutableSystemStructure.getDefaultTrendIntervalInSeconds(), ITTiAlert3MutableSystemStructure.getDefaultAlarmCheckIntervalInSeconds());
                            }

                            // For iAlert3 to iAlert3 conversion
                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                                // Step 6: Band Configuration
                                long startBand1Hz = trimmedSensor.startBand1;
                                long stopBand1Hz = trimmedSensor.stopBand1;
                                Double band1Threshold = trimmedSensor.band1ThresholdInIps;
                                long startBand2Hz = trimmedSensor.startBand2;
                                long stopBand2Hz = trimmedSensor.stopBand2;
                                Double band2Threshold = trimmedSensor.band2ThresholdInG;

                                // Going from iAlert3 to iAlert3, a band value of 0 (or a null or
                                // 0.0 threshold) is only replaced by a default when the rates were
                                // also missing. Otherwise the 0 or null is passed through as it
                                // is.
                                if (startBand1Hz == 0 && useDefault) {
                                    startBand1Hz = ITTiAlert3MutableSystemStructure.getDefaultStartBand1InHz().longValue();
                                }
                                if (stopBand1Hz == 0 && useDefault) {
                                    stopBand1Hz = ITTiAlert3MutableSystemStructure.getDefaultStopBand1InHz().longValue();
                                }
                                if ((band1Threshold == null || band1Threshold.equals(0d)) && useDefault) {
                                    band1Threshold = ITTiAlert3MutableSystemStructure.getDefaultBand1VelocityThresholdIps();
                                }
                                if (startBand2Hz == 0 && useDefault) {
                                    startBand2Hz = ITTiAlert3MutableSystemStructure.getDefaultStartBand2InHz().longValue();
                                }
                                if (stopBand2Hz == 0 && useDefault) {
                                    stopBand2Hz = ITTiAlert3MutableSystemStructure.getDefaultStopBand2InHz().longValue();
                                }
                                if ((band2Threshold == null || band2Threshold.equals(0d)) && useDefault) {
                                    band2Threshold = ITTiAlert3MutableSystemStructure.getDefaultBand2AccelerationThresholdG();
                                }

                                try {
                                    // The band frequencies are read as long and narrowed to int
                                    // here.
                                    mss.setBandConfiguration((int) startBand1Hz,
                                            (int) stopBand1Hz,
                                            band1Threshold,
                                            (int) startBand2Hz,
                                            (int) stopBand2Hz,
                                            band2Threshold);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    errorList.add(e.getMessage());
                                }

                                // Step 7: Advanced Settings
                                Double smartAlertThreshold = trimmedSensor.runMinInG;
                                Boolean enableWiredMode = null;
                                Boolean enableSmartAlert = null;
                                Double runningThreshold = trimmedSensor.runningThreshold;
                                Boolean disableFlux = null;
                                Boolean enableHighResolutionRunSpeedCalculation = trimmedSensor.highResolutionRunSpeed;
                                Boolean enableAutoRunSpeedCalculation = null;
                                // These option ids are the fallbacks written when m4Status, or the
                                // matching key in it, is absent: low band 1, high band 0, flux 1.
                                Integer lowBandVibrationFftOptionId = 1;
                                Integer highBandVibrationFftOptionId = 0;
                                Integer fluxFftOptionId = 1;

                                // As with the bands, 0 or null only takes the default when
                                // useDefault is set.
                                if ((smartAlertThreshold == null || smartAlertThreshold.equals(0d)) && useDefault) {
                                    smartAlertThreshold = ITTiAlert3MutableSystemStructure.getDefaultSmartTrendThresholdInG();
                                }

                                try {
                                    mss.setRunMinInG(smartAlertThreshold);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorList.add(e.getMessage());
                                }

                                if ((runningThreshold == null || runningThreshold.equals(0d)) && useDefault) {
                                    runningThreshold = ITTiAlert3MutableSystemStructure.getDefaultRunningThresholdInCounts();
                                }

                                try {
                                    mss.setRunningThreshold(runningThreshold);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorList.add(e.getMessage());
                                }

                                if (enableHighResolutionRunSpeedCalculation == null) {
                                    enableHighResolutionRunSpeedCalculation = false;
                                }
                                mss.setSetHighResolutionRunSpeedCalculation(enableHighResolutionRunSpeedCalculation);

                                // wired mode and smart trend flags are read from the raw JSON, defaulting to false
                                if (json.get("deviceStatus") != null && json.get("deviceStatus").isJsonObject()) {
                                    // Each flag is written as false when its key is missing or not
                                    // a primitive. A missing deviceStatus object writes false for
                                    // both flags.
                                    JsonObject deviceStatus = json.getAsJsonObject("deviceStatus");

                                    if(deviceStatus.get("isWiredModeEnabled") != null && deviceStatus.get("isWiredModeEnabled").isJsonPrimitive()){
                                        enableWiredMode = deviceStatus.getAsJsonPrimitive("isWiredModeEnabled").getAsBoolean();
                                        mss.setEnableWiredMode(enableWiredMode);
                                    }
                                    else{
                                        mss.setEnableWiredMode(false);
                                    }

                                    if(deviceStatus.get("isSmartTrendEnabled") != null && deviceStatus.get("isSmartTrendEnabled").isJsonPrimitive()){
                                        enableSmartAlert = deviceStatus.getAsJsonPrimitive("isSmartTrendEnabled").getAsBoolean();
                                        mss.setEnableSmartTrend(enableSmartAlert);
                                    }
                                    else{
                                        mss.setEnableSmartTrend(false);
                                    }
                                }
                                else{
                                    mss.setEnableWiredMode(false);
                                    mss.setEnableSmartTrend(false);
                                }

                                // When m4Status is missing, every flux, run-speed and FFT setting
                                // is written with false or the fallback ids above.
                                if (json.get("m4Status") != null && json.get("m4Status").isJsonObject()) {
                                    JsonObject m4Status = json.getAsJsonObject("m4Status");

                                    if(m4Status.get("fluxDisabled") != null && m4Status.get("fluxDisabled").isJsonPrimitive()){
                                        disableFlux = m4Status.getAsJsonPrimitive("fluxDisabled").getAsBoolean();
                                        mss.setDisableFlux(disableFlux);
                                    }else{
                                        mss.setDisableFlux(false);
                                    }

                                    if(m4Status.get("highResolutionRunSpeed") != null && m4Status.get("highResolutionRunSpeed").isJsonPrimitive()){
                                        enableHighResolutionRunSpeedCalculation = m4Status.getAsJsonPrimitive("highResolutionRunSpeed").getAsBoolean();
                                        mss.setSetHighResolutionRunSpeedCalculation(enableHighResolutionRunSpeedCalculation);
                                    }else{
                                        mss.setSetHighResolutionRunSpeedCalculation(false);
                                    }

                                    if(m4Status.get("autoRunSpeedEnabled") != null && m4Status.get("autoRunSpeedEnabled").isJsonPrimitive()){
                                        enableAutoRunSpeedCalculation = m4Status.getAsJsonPrimitive("autoRunSpeedEnabled").getAsBoolean();
                                        mss.setEnableAutoRunSpeedCalculation(enableAutoRunSpeedCalculation);
                                    }else{
                                        mss.setEnableAutoRunSpeedCalculation(false);
                                    }

                                    if(m4Status.get("fftVibrationLowOption") != null && m4Status.get("fftVibrationLowOption").isJsonPrimitive()){
                                        try {
                                            // A non-numeric option value makes getAsInt throw.
                                            // That is caught here and reported through errorList,
                                            // like a value the setter rejects.
                                            lowBandVibrationFftOptionId = m4Status.getAsJsonPrimitive("fftVibrationLowOption").getAsInt();
                                            // option 3 falls back to 1 on hardware/software revisions below 16
                                            lowBandVibrationFftOptionId =  lowBandVibrationFftOptionId == 3 &&  packetForAPI.getHardwareSoftwareRevision() < 16 ? 1 : lowBandVibrationFftOptionId;
                                            mss.setLowBandVibrationFftOptionId(lowBandVibrationFftOptionId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            errorList.add(e.getMessage());
                                        }
                                    }else{
                                        mss.setLowBandVibrationFftOptionId(lowBandVibrationFftOptionId);
                                    }

                                    if(m4Status.get("fftVibrationHighOption") != null && m4Status.get("fftVibrationHighOption").isJsonPrimitive()){
                                        try {
                                            highBandVibrationFftOptionId = m4Status.getAsJsonPrimitive("fftVibrationHighOption").getAsInt();
                                            mss.setHighBandVibrationFftOptionId(highBandVibrationFftOptionId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            errorList.add(e.getMessage());
                                        }
                                    }else{
                                        mss.setHighBandVibrationFftOptionId(highBandVibrationFftOptionId);
                                    }

                                    if(m4Status.get("fftFluxOption") != null && m4Status.get("fftFluxOption").isJsonPrimitive()){
                                        try {
                                            fluxFftOptionId = m4Status.getAsJsonPrimitive("fftFluxOption").getAsInt();
                                            mss.setFluxFftOptionId(fluxFftOptionId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            errorList.add(e.getMessage());
                                        }
                                    }else{
                                        mss.setFluxFftOptionId(fluxFftOptionId);
                                    }
                                }else{
                                    mss.setDisableFlux(false);
                                    mss.setSetHighResolutionRunSpeedCalculation(false);
                                    mss.setEnableAutoRunSpeedCalculation(false);
                                    mss.setLowBandVibrationFftOptionId(lowBandVibrationFftOptionId);
                                    mss.setHighBandVibrationFftOptionId(highBandVibrationFftOptionId);
                                    mss.setFluxFftOptionId(fluxFftOptionId);
                                }
                            }

                            // The structure is only stored when every step was accepted. On any
                            // error the dialog is shown and the method returns. That return also
                            // skips the replacement flags and the step navigation below.
                            if (errorList.isEmpty()) {
                                mySettings.setMutableSystemStructure(mss);
                            } else {
                                showReplaceSensorErrorDialog(ITTStringUtils.joinStringList("\n", errorList));
                                return;
                            }
                        }

                        // These flags are set for every target type once the structure (if any)
                        // was accepted.
                        mySettings.setSetFromBaseline(false);
                        mySettings.setUseExisting(false);
                        mySettings.setReplacingOldSensor(true);


                        if (mListener != null) {
                            // Success moves steps 43 and 44 to 111, and steps 4300 and 4400 to
                            // 1110000. Each step is first removed from the activity's lists. Any
                            // other step number, or a null listener, leaves the screen where it
                            // is.
                            if (stepNumber == 43 || stepNumber == 44) {
                                myActivity.removeFromLists(stepNumber, 111);
                                mListener.onFragmentInteraction(111);
                            }

                            if (stepNumber == 4300 || stepNumber == 4400) {
                                myActivity.removeFromLists(stepNumber, 1110000);
                                mListener.onFragmentInteraction(1110000);
                            }
                        }
                    }
                } else {
                    // Failure covers both a returned error and a response that is not a Data
                    // object. Steps 43 and 44 go to 44, and steps 4300 and 4400 go to 4400.
                    Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();

                    if (mListener != null) {
                        if (stepNumber == 43 || stepNumber == 44) {
                            myActivity.removeFromLists(stepNumber, 44);
                            mListener.onFragmentInteraction(44);
                        }

                        if (stepNumber == 4300 || stepNumber == 4400) {
                            myActivity.removeFromLists(stepNumber, 4400);
                            mListener.onFragmentInteraction(4400);
                        }
                    }
                }
            }
        });
    }

    private void replaceUserSensor()
    {
        SensorRegistrationCommands.SensorSettings commands = myActivity.commands.getSettings();
        // Read before the request so the callback and the request path use the same old name even
        // if the settings change later.
        final String oldDeviceName = commands.getOldMacAddress();
        final ReplaceSensorBody body = new ReplaceSensorBody(deviceName);
        // Only onResponse carries the result. onCompletion is left empty.
        ITTiAlertGetiAlertData.replaceUserSensor(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String error, JSONObject response)
            {
            }

            @Override
            public void onResponse(String err, final Object object)
            {
                // The dialog is dismissed before either outcome is handled, so it closes on
                // success and on error alike.
                dialog.dismiss();
                final int previousStepNumber = AssetSettings.getInstance().getPreviousStepNumber();
                if (err == null) {
                    final String sensorID = AssetSettings.getInstance().getSensorID();
                    final String oldSensorID = commands.getOldSensorID();
                    final String oldAssetID = commands.getOldAssetID();
                    final String oldMountingType = commands.getOldMountingType();
                    // These updates run on databaseHandler, while the step change below runs right
                    // after posting. The next step can therefore start before these writes have
                    // finished.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Update the database
                            dbHelper.addSensorAssetIDs(deviceName, sensorID, oldAssetID);
                            dbHelper.addSensorOwnership(deviceName, 3);
                            dbHelper.addSensorAssetIDs(oldDeviceName, oldSensorID, "");
                            dbHelper.addSensorOwnership(oldDeviceName, 2);
                            //Update the peripherals
                            if (previousStepNumber == 111) {
                                peripheral.setSensorID(sensorID);
                                peripheral.setAssetID(oldAssetID);
                                peripheral.setOwnership(3);
                                ITTPeripheral replacedPeripheral = ScanScreenHelper.getOldPeripheral(oldDeviceName);
                                replacedPeripheral.setSensorID(oldSensorID);
                                replacedPeripheral.setAssetID("");
                                replacedPeripheral.setOwnership(2);
                                String mountingOption =
                                        (oldMountingType == null || oldMountingType.isEmpty())?
                                                replacedPeripheral.getMountingOptionId() : oldMountingType;
                                // When the stored old mounting type is null or empty, the replaced
                                // sensor's own mounting option id is used instead. The result is
                                // saved under the new device name, so the new sensor keeps the old
                                // sensor's mounting.
                                dbHelper.addSensorMountingOption(deviceName, mountingOption);
                                peripheral.setMountingOptionTitle(mountingOption);
                            }
                            if (previousStepNumber == 1110000) {
                                newPeripheral.setSensorID(sensorID);
                                newPeripheral.setAssetID(oldAssetID);
                                newPeripheral.setOwnership(3);
                                peripheral.setSensorID(oldSensorID);
                                peripheral.setAssetID("");
                                peripheral.setOwnership(2);
                                String mountingOption =
                                        (oldMountingType == null || oldMountingType.isEmpty())?
                                                peripheral.getMountingOptionId() : oldMountingType;
                                dbHelper.addSensorMountingOption(deviceName, mountingOption);
                                newPeripheral.setMountingOptionTitle(mountingOption);
                            }
                            //Both sensors are iAlert2: move their route data to the new sensor
                            ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral(oldDeviceName);
                            ITTPeripheral iOY2Peripheral = ScanScreenHelper.getPeripheral(deviceName);
                            // Route data is moved only when both the old and the new sensor are
                            // iAlert2. Otherwise the old sensor's packets are simply dropped.
                            if ((oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) &&
                                    iOY2Peripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                manageDataAfterSensorReplacement(oldDeviceName, deviceName);
                            } else { //otherwise only drop the old sensor's packets
                                ScanScreenHelper.removePacketFromMaps(oldDeviceName);
                            }
                        }
                    });
                    // On success, step 111 goes to 630 and step 1110000 goes to 6300000. The error
                    // branch uses 640 and 6400000. Each target is removed from the activity's
                    // lists before navigation.
                    if (mListener != null) {
                        if (previousStepNumber == 111) {
                            myActivity.removeFromLists(previousStepNumber, 630);
                            mListener.onFragmentInteraction(630);
                        }
                        if (previousStepNumber == 1110000) {
                            myActivity.removeFromLists(previousStepNumber, 6300000);
                            mListener.onFragmentInteraction(6300000);
                        }
                    }
                } else { //There is an error message
                    Toast.makeText(myActivity, err, Toast.LENGTH_LONG).show();
                    if (mListener != null) {
                        if (previousStepNumber == 111) {
                            myActivity.removeFromLists(previousStepNumber, 640);
                            mListener.onFragmentInteraction(640);
                        }
                        if (previousStepNumber == 1110000) {
                            myActivity.removeFromLists(previousStepNumber, 6400000);
                            mListener.onFragmentInteraction(6400000);
                        }
                    }
                }
            }
        }, oldDeviceName, body);
    }

    /**
     * Synchronized so two replacements cannot rewrite the routes at the same time. Every stored
     * route is rewritten from the old name to the new one before the old packets are removed. If
     * either name is null, nothing changes, including the packet maps.
     */
    private synchronized void manageDataAfterSensorReplacement(String oldDeviceName, String newDeviceName)
    {
        if (oldDeviceName == null || newDeviceName == null) return;
        List<Route> routes = dbHelper.getAllRoutes();
        for (Route route : routes) {
            route.replaceSensorInRoute(oldDeviceName, newDeviceName);
        }
        ScanScreenHelper.removePacketFromMaps(oldDeviceName);
    }

    public void createProgressBar()
    {
        // Stretches the bar 20 times vertically to make it thicker. The fill uses alpha 200 and
        // the track alpha 150, in the same colour.
        connectProgress.setScaleY(20f);
        connectProgress.setProgressTintList(ColorStateList.valueOf(Color.argb(200,150,170,250)));
        connectProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(150,150,170,250)));
        connectProgress.setVisibility(View.VISIBLE);
    }

    public void setMaxProgress(int progress)
    {
        connectProgress.setMax(progress);
    }

    public void updateProgress(int progress)
    {
        // Progress updates are ignored when the bar does not exist.
        if (connectProgress != null) {
            connectProgress.setProgress(progress);
        }
    }

    public void updateMessage(String message) {
        messageProgress.setText(message);
    }

    public void hideProgressBar()
    {
        if (connectProgress != null) {
            // Resets to 0 before hiding so the bar starts empty the next time it is shown.
            connectProgress.setProgress(0);
            connectProgress.setVisibility(View.GONE);
        }
    }

    private void notifyLaterPopup(final LayoutInflater inflater) {
        inflater.inflate(R.layout.dialog_notify_later, null, false);

        // The popup is built and shown on the activity's UI thread, so this method can be called
        // from any thread.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View dialog = inflater.inflate(R.layout.dialog_notify_later, null);

                final AlertDialog notifi = new AlertDialog.Builder(myActivity)
                        .setView(dialog)
                        .setCancelable(true)
                        .show();

                dialog.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*1000 ms is 15 seconds.
                        myActivity.scheduleNotification(15*1000L);
                        // Each scheduling button resets the shared command and asset singletons
                        // before reporting step -1, so the next registration starts empty.
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*60*1000*4 = 3,600,000 ms, which is one hour.
                        myActivity.scheduleNotification(15*60*1000L*4);
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*60*1000*8 = 7,200,000 ms, which is two hours.
                        myActivity.scheduleNotification(15*60*1000L*8);
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 15*60*1000*4*24 = 86,400,000 ms, which is 24 hours.
                        myActivity.scheduleNotification(15*60*1000L*4*24);
                        SensorRegistrationCommands.resetInstance();
                        AssetSettings.resetAllFields();
                        mListener.onFragmentInteraction(-1);
                    }
                });

                dialog.findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This button only closes the popup, with nothing scheduled or reset.
                        notifi.dismiss();
                    }
                });
            }
        });
    }

    /**
     * True only when none of the three axes equals value. For example, (1,2,3) with value 0 is
     * true, and (0,2,3) with value 0 is false.
     */
    private boolean areOrientationsValid(int x, int y, int z, int value) {
        return (x != value && y != value && z != value);
    }

    // Intentionally saves no state
    @Override
    public void onSaveInstanceState(Bundle outState) {}

    public class SearchAssetAdapter extends ArrayAdapter
    {
        private Context context;
        private ArrayList<GetAccountAssetsResponse.Asset> assets;
        private LayoutInflater inflater;

        public SearchAssetAdapter(Context context, ArrayList<GetAccountAssetsResponse.Asset> assets) {
            // Layout given by resource id
            super(context, R.layout.select_asset_list_item, assets);
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.assets = assets;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so every field below is set explicitly, with an empty string for
            // a null value, to clear text left from an earlier row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_asset_list_item, parent, false);
            }
            GetAccountAssetsResponse.Asset asset = assets.get(position);
            TextView assetName = (TextView) convertView.findViewById(R.id.asset_name_value);
            TextView manufacturer = (TextView) convertView.findViewById(R.id.manufacturer_value);
            TextView assetTrainName = (TextView) convertView.findViewById(R.id.asset_train_name_value);
            TextView seeAssets = (TextView) convertView.findViewById(R.id.see_assets);
            seeAssets.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            seeAssets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The asset is looked up at click time by the row position. The asset train
                    // screen opens read-only, and only when the asset has a train id. Otherwise
                    // the tap does nothing.
                    GetAccountAssetsResponse.Asset asset = (GetAccountAssetsResponse.Asset) getItem(position);
                    if (asset.assetTrain!=null && asset.assetTrain.assetTrainId!=null) {
                        Intent intent = new Intent(context, AssetTrainScreenActivity.class);
                        Bundle extras = new Bundle();
                        extras.putString("assetTrainId", asset.assetTrain.assetTrainId);
                        extras.putBoolean("inReadOnlyMode", true);
                        extras.putBoolean("loadAssetTrainsAndAssets", false);
                        extras.putBoolean("moveAssetToAnExistingAssetTrain", false);
                        intent.putExtras(extras);
                        startActivity(intent);
                    }
                }
            });
            TextView type = (TextView) convertView.findViewById(R.id.type_value);
            TextView speed = (TextView) convertView.findViewById(R.id.speed_value);
            if (asset.name != null) {
                assetName.setText(asset.name);
            } else {
                assetName.setText("");
            }
            if (asset.manufacturer != null) {
                // "Other" is a placeholder manufacturer. In that case the free-text
                // manufacturerOther is shown instead.
                if (!asset.manufacturer.equals("Other")) {
                    manufacturer.setText(asset.manufacturer);
                } else {
                    if (asset.manufacturerOther != null) {
                        manufacturer.setText(asset.manufacturerOther);
                    } else {
                        manufacturer.setText("");
                    }
                }
            } else {
                manufacturer.setText("");
            }
            if (asset.assetTrain != null && asset.assetTrain.assetTrainName != null) {
                assetTrainName.setText(asset.assetTrain.assetTrainName);
            } else {
                assetTrainName.setText("");
            }
            String equipmentTypeName = AssetTrainScreenHelper.getEquipmentTypeName(asset);
            if (equipmentTypeName != null) {
                type.setText(equipmentTypeName);
            } else {
                type.setText("");
            }
            if (asset.speed != null) {
                speed.setText(asset.speed);
            } else {
                speed.setText("");
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return assets.size();
        }

        @Override
        public Object getItem(int position) {
            return assets.get(position);
        }

        /**
         * Every row has the same layout, so there is a single view type.
         */
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public class ReplaceUnitAdapter extends ArrayAdapter {
        private Context context;
        private List<String> items;
        private List<String> tags = new ArrayList<>();
        private List<String> macAddresses = new ArrayList<>();
        private List<String> assetNames = new ArrayList<>();
        private List<String> equipmentTypeNames = new ArrayList<>();
        private List<String> locationNames = new ArrayList<>();
        private List<String> positionNames = new ArrayList<>();

        public Typeface mTypeFaceBold;

        private int numberOfItems;
        private LayoutInflater inflater;
        private ArrayList<Integer> selections = new ArrayList<>();

        private Hierarchy hierarchy;
        private List<ITTPeripheral> peripherals;

        public ReplaceUnitAdapter(Context context, List<String> items)
        {
            // Layout given by resource id
            super(context, R.layout.replace_sensor_item, items);
            this.context = context;
            this.items = items;
            this.numberOfItems = items.size();
            // numberOfItems is fixed here, so the filter only covers the items present at
            // construction.
            peripherals = ScanScreenHelper.getPeripheralsList(items);
            mTypeFaceBold =Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The hierarchy is fetched and the first filter is run only when there is at least one
            // item.
            if (numberOfItems>0) {
                hierarchy = Hierarchy.getHierarchy();
                filterSelectedItemsByQueryText();
            }
        }

        //Returns the list of addresses
        public List<String> filterSelectedItemsByQueryText() {
            String equipmentTypeName;
            String locationName;
            String positionName;
            String assetName;
            List<String> addresses = new ArrayList<>();
            tags.clear(); macAddresses.clear(); assetNames.clear(); equipmentTypeNames.clear(); locationNames.clear(); positionNames.clear(); getSelections().clear();
            // The query is trimmed and upper-cased, and each field is upper-cased before the
            // contains test, so matching ignores case. For example, " ab " becomes "AB" and
            // matches "xAbc". A null or blank query keeps every row.
            String query = (replaceQueryText != null)? replaceQueryText.trim().toUpperCase() : null;
            // peripherals must line up index-for-index with items for at least numberOfItems
            // entries.
            for (int i=0; i<numberOfItems; i++) {
                ITTPeripheral peripheral = peripherals.get(i);
                String titleMac = peripheral.getTag().trim();
                String titleTag = peripheral.getItemTitle();
                GetAccountAssetsResponse.Asset asset = peripheral.getAsset();
                assetName = (asset != null)? asset.name : null;
                if (assetName == null || assetName.isEmpty())
                    assetName = "";
                equipmentTypeName = peripheral.getEquipmentTypeName();
                locationName = peripheral.getDescriptionOfHierarchyLocation();
                positionName = peripheral.getSensorOpenSpace().getPosition().getPeripheralPositionName();
                if (query == null || query.isEmpty()) {
                    tags.add(titleMac);
                    macAddresses.add(titleTag);
                    assetNames.add(assetName);
                    // An empty equipment type is shown as "-", but matching still uses the raw
                    // empty string.
                    if (!equipmentTypeName.isEmpty()) {
                        equipmentTypeNames.add(equipmentTypeName);
                    } else {
                        equipmentTypeNames.add("-");
                    }
                    locationNames.add(locationName);
                    positionNames.add(positionName);
                    addresses.add(titleTag);
                } else if (titleMac.toUpperCase().contains(query) ||
                        titleTag.toUpperCase().contains(query) ||
                        assetName.toUpperCase().contains(query) ||
                        equipmentTypeName.toUpperCase().contains(query) ||
                        locationName.toUpperCase().contains(query) ||
                        positionName.toUpperCase().contains(query)) {
                    tags.add(titleMac);
                    macAddresses.add(titleTag);
                    assetNames.add(assetName);
                    if (!equipmentTypeName.isEmpty()) {
                        equipmentTypeNames.add(equipmentTypeName);
                    } else {
                        equipmentTypeNames.add("-");
                    }
                    locationNames.add(locationName);
                    positionNames.add(positionName);
                    addresses.add(titleTag);
                }
            }
            return addresses;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.replace_sensor_item, parent, false);
            }
            // The selected highlight uses alpha 0x55 so the row stays partly see-through. Both
            // branches set a colour because recycled rows keep the old background.
            if (selections.contains(position)) {
                convertView.setBackgroundColor(Color.parseColor("#558B9FE9"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            TextView view = (TextView) convertView.findViewById(R.id.sensor_info_value);
            // Row text is the tag followed by the item title in parentheses, matching the list
            // naming used by the filter.
            view.setText(tags.get(position) + " (" + macAddresses.get(position) + ")");
            view = (TextView) convertView.findViewById(R.id.asset_info_value);
            view.setText(assetNames.get(position) + " (" + equipmentTypeNames.get(position) + ")");
            view = (TextView) convertView.findViewById(R.id.location_info_value);
            view.setText(locationNames.get(position));
            view = (TextView) convertView.findViewById(R.id.position_info_value);
            view.setText(positionNames.get(position));
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        public void addSelection(int position) {
            // Duplicates are not checked. Adding a position twice needs two removals to clear it.
            selections.add(position);
        }

        public void removeSelection(int position) {
            // The cast to Integer makes this remove the first matching value, not the element at
            // that index.
            selections.remove((Integer) position);
        }

        /**
         * Returns the live list. The filter clears it through this getter.
         */
        public ArrayList<Integer> getSelections() {
            return selections;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row has the same layout, so there is a single view type.
         */
        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }
    }
}
