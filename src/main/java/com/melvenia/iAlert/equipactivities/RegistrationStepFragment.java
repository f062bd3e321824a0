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

/**
 * One fragment serves every registration step. stepNumber decides which asset train is loaded,
 * which launchers are registered and which menu items appear.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    public static final String APP_TAG = "iALERT2Photos";
    public static String photoFileName = "assetphoto.jpeg";
    /**
     * The two request codes differ so that camera and gallery results can be told apart.
     */
    public final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1034;
    public final static int PICK_PHOTO_CODE = 1046;

    private int selection = -1;
    public SimpleDialog dialog;
    private String queryText;
    private String replaceQueryText;
    public Timer cameraTimer;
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
    private TextView addButton;
    private ImageView addButtonIcon;
    private ImageView assetImage;
    private Button tryagain;
    private LinearLayout skipButtonContainer;
    private LinearLayout discardButtonContainer;
    private RelativeLayout addButtonContainer;

    private String errorMessage = null;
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
    public SensorRegistrationActivity myActivity;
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

    public BluetoothLeService mService;

    //  ------------------------------------------------ ** DATABASE HELPER ** ------------------------------------------------

    private DBHelper dbHelper;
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

    public OnFragmentInteractionListener mListener;

    /**
     * Implemented by the host activity and bound in onAttach. It receives the step number being
     * reported.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int step);
    }

    private RadioButton driverButton;
    private RadioButton intermediateButton;
    private RadioButton drivenButton;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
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
    private FormSectionController assetTrainSection;
    private FormSectionController assetComponentsSection;
    private boolean inReadOnlyMode;
    private EditText otherArea;
    private EditText otherZone;
    private EditText otherPlant;
    private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> shownListAssets;

    private AbsListView mListView;
    private ReplaceUnitAdapter replaceAdapter;
    private SearchAssetAdapter searchAdapter;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
    private int selectedPeripheralAssetPosition;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    private int peripheralAssetPosition;
    private SearchView mSearchView;
    private TextView scroll;
    private EditText otherAsset;
    private AssetComponentsListController assetComponentsListController;
    private RadioButton radiobutton2;
    private RadioButton radiobutton1;
    private Spinner assetAssignSpinner;

    private List<HashMap<ITTField, FormElementController>> controllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> controllers2 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers2 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers2 = new ArrayList<>();
    private List<FormController> formController1 = new ArrayList<>();
    private List<FormController> formController2 = new ArrayList<>();
    private List<FormSectionController> assetComponentsSection1 = new ArrayList<>();
    private List<FormSectionController> assetComponentsSection2 = new ArrayList<>();

    private ITTPeripheral.SensorType sensorType;

    private EditText otherManufacturer;
    private HashMap<String, Boolean> visibility;
    private TextView sensorNameLabel;
    private Spinner positionSpinner;
    private boolean SNCall = false, TorishimaCall = false;
    private String lastCalledSerialNumber = null;
    private FormSectionController sensorComponentsSection;
}
