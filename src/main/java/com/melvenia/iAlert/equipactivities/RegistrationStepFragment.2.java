package com.melvenia.iAlert.equipactivities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.google.android.gms.maps.model.LatLng;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.CustomSpinnerSelection;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.iAlert3OHSThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings.iAlert3ThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureThresholdAdapter;
import com.melvenia.charilaolaliotis.iAlert.record.ThresholdAdapter;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import org.json.JSONObject;

/**
 * Shows one screen of the sensor registration flow, chosen by stepNumber. The host must set
 * stepNumber, myActivity, sensorType, peripheral, deviceName and the other state fields before the
 * view is created. Steps that share a layout are one case of the switch, and each step hides the
 * other screens of that layout. The longer numbers (1000, 4000, 5100, 1090, 51000, 610000 and so
 * on) reuse the screen of the shorter one, usually with an options menu or action bar title and
 * without the illustration. Moving on always passes a pair of steps to myActivity.removeFromLists
 * and then the target step to onFragmentInteraction; -1 is passed after the flow's settings have
 * been reset.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment
        .OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    private Button Continue;
    private Button addPhoto;
    private Spinner alarmsModeSpinner;
    private ArrayAdapter<String> areaAdapter;
    private Spinner areaSpinner;
    private ImageView assetImage;
    private AssetTrain assetTrain;
    private Button assignToAsset;
    private Button back;
    public Timer cameraTimer;
    private Button cancel;
    private Button complete;
    private SegmentedGroup componentTypeContainer;
    private int componentTypeMode;  // 1 for driven, 2 for driver, 3 for intermediate
    private Button confirm;
    private ProgressBar connectProgress;
    private Button createNewButton;
    private String createNewDrivenTitle;
    private String createNewDriverTitle;
    private String createNewIntermediateTitle;
    private Handler databaseHandler;
    private DBHelper dbHelper;
    private Button default1;
    private String deviceName;
    public SimpleDialog dialog;
    private Button discard;
    private LinearLayout discardButtonContainer;
    private RadioButton drivenButton;
    private RadioButton driverButton;
    private Button finish;
    private Hierarchy hierarchy;
    private boolean inReadOnlyMode;
    private RadioButton intermediateButton;
    private Handler mHandler;
    public OnFragmentInteractionListener mListener;
    private TextView messageProgress;
    private MqttConnection mqtt;
    public SensorRegistrationActivity myActivity;
    private ITTPeripheral newPeripheral;
    private Button next;
    private Button no;
    private EditText otherArea;
    private EditText otherPlant;
    private EditText otherZone;
    private LEPacket packet;
    private ITTPeripheral peripheral;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    private ArrayAdapter<String> plantAdapter;
    public EditText plantAddress;
    private Spinner plantSpinner;
    private Spinner positionSpinner;
    private String queryText;
    private Button replace;
    private ReplaceUnitAdapter replaceAdapter;
    private Button replaceExisting;
    private Button retry;
    private Button review;
    private Button run_diagnostics;
    private Button save;
    MenuItem saveItem;
    private RelativeLayout screen0;
    private RelativeLayout screen1;
    private RelativeLayout screen2;
    private RelativeLayout screen3;
    private RelativeLayout screen4;
    private RelativeLayout screen5;
    private RelativeLayout screen6;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
    private Button send;
    private EditText sensorName;
    private TextView sensorNameLabel;
    private ITTPeripheral.SensorType sensorType;
    private Button skip;
    private LinearLayout skipButtonContainer;
    public int stepNumber;
    private Button tryagain;
    private View view;
    private HashMap<String, Boolean> visibility;
    private Spinner xOrientationSpinner;
    private Spinner yOrientationSpinner;
    private Button yes;
    private Spinner zOrientationSpinner;
    private ArrayAdapter<String> zoneAdapter;
    private Spinner zoneSpinner;
    /**
     * -1 means no photo source chosen yet; with -1 the OK button of the source dialog does
     * nothing.
     */
    private int selection = -1;
    private String errorMessage = null;
    private ApplicationHelper applicationHelper;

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
                                    // exactly one plant it is selected. If that plant also has one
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

                                        if (hierarchy.getPlants().get(0).getAreas().size() == 1) {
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

}
