/*
 * Fragment that lists settings and actions for the peripheral that ScanScreenHelper currently
 * marks active, and turns taps on that list into screens, dialogs or sensor commands.
 * setPeripheralType copies the peripheral's registration state, ownership, sensor type, packet and
 * firmware revision into fields. onCreate, refresh, and an onResume that follows an onStop all
 * re-run it, and the list adapter is then refreshed from the same data. onItemClick maps each row
 * position to an action, using a different layout per sensor type and firmware, and checks a role
 * permission or, for foreign sensors, the account type before acting. Actions start activities,
 * replace the content frame, or show confirmation dialogs whose positive buttons call send methods
 * on the host AfterDrawerActivity. A terms PDF is copied from the app assets into the cache
 * directory on first use and opened through a FileProvider URI.
 */
package com.melvenia.itt.ialert.equipfragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.melvenia.iAlert.equipactivities.AcquisitionRate;
import com.melvenia.iAlert.equipactivities.RpdActivity;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.melvenia.iAlert.equipactivities.SensorRegistrationCommands;
import com.melvenia.iAlert.equipactivities.iAlertCurve;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OTAFirmwareUpdateCommand;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.userdetails.KeyStoreController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EquipFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads the values back
     * with the same keys into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private EquipInfoAdapter mAdapter;
    private AbsListView mListView;
    /**
     * Reload guard for onResume. It starts true so the first onResume after onCreate skips a
     * second load of data that onCreate has just read. onStop sets it false, so the next onResume
     * reloads, and both reload paths set it back to true.
     */
    private boolean isCurrentlyCreated = true;
    /**
     * Index of the row picked in the replacement-sensor dialog, or -1 when nothing is picked. It
     * is passed back into setSingleChoiceItems as the checked row. Cancel and dismiss both reset
     * it to -1, so each new dialog opens with no row checked.
     */
    private int selection = -1;
    private LEPacket packet;
    private String deviceName;
    private String sensorID;
    /**
     * Assigned only for iAlert2 sensors, from the packet's hardware/software revision. For any
     * other type it keeps its earlier value, which is 0 on a fresh instance. onItemClick uses it
     * to choose between the two iAlert2 layouts, and onCreateView passes it to the adapter.
     */
    private int firmwareVersion;
    private ITTPeripheral.SensorType sensorType;
    private DBHelper dbHelper;
    private Handler databaseHandler;
    private ITTLEPacket.ITTDeviceType deviceType;
    /**
     * Copied from the active peripheral by setPeripheralType. They decide whether replace,
     * change-asset and edit-asset rows are allowed.
     */
    private boolean isSensorUnregistered, isSensorRegistered;
    /**
     * isProfessionalAccount is refreshed only when the sensor is foreign. onItemClick reads it
     * only inside the foreign branches, so a stale value from an earlier sensor is never consulted
     * for a sensor that is not foreign.
     */
    private boolean isSensorForeign, isProfessionalAccount;
    /**
     * Snapshot of the active peripheral taken by the last setPeripheralType call. Prompts and
     * dialogs read live state from it when they open, such as the asset ID, the asset train and
     * the smart-trend flags.
     */
    private ITTPeripheral peripheral;
    /**
     * Tag of the current sensor, shown as the subtitle of the replacement-sensor dialog.
     */
    private String tag;
    /**
     * Host activity, captured in onAttach. It is used as the Context for intents, for the action
     * bar title, for the chart and fft flags, and as the target of every send*Command call.
     */
    private AfterDrawerActivity myActivity;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Role string read from the key store each time the view is created, with an empty string as
     * the default. Every RoleActions.canRoleInitiateAction check receives it.
     */
    private String role;
    /**
     * Progress dialog created by the BOM and curve screens for foreign assets. It is kept in a
     * field so the asynchronous response in loadForeignAssetInformation can dismiss it.
     */
    private SimpleDialog dialog;

    public EquipFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that puts both strings into the argument bundle, so the values survive when the
     * system recreates the fragment and onCreate can read them back.
     */
    public static EquipFragment newInstance(String param1, String param2) {
        EquipFragment fragment = new EquipFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Stores the host for later use. Any host that is not an AfterDrawerActivity fails here with a
     * new ClassCastException whose message starts with the host's toString.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            myActivity = (AfterDrawerActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs before onCreateView, so setPeripheralType fills firmwareVersion and sensorType before
     * the adapter is built from them. The application object must be an App, because the analytics
     * tracker is taken from it with a direct cast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = ((App) getActivity().getApplication()).getDefaultTracker();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Loads the active peripheral's data into the fields. This must happen here, before the
        // view exists, because onCreateView hands the results to the adapter.
        setPeripheralType();
        // refresh the menu on demand options items
        myActivity.invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The role is read again each time the view is rebuilt, so a role change takes effect the
        // next time the view is created.
        role = KeyStoreController.getKeyStore().getString("role", "");
        View view = inflater.inflate(R.layout.equip_item_list, container, false);

        // The adapter receives the firmware revision and sensor type as they stand at this moment.
        // Its rows must stay in the same order that onItemClick assumes for each sensor type, or
        // taps will trigger the wrong action.
        mAdapter = new EquipInfoAdapter(myActivity, firmwareVersion, sensorType, true);
        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        // Row positions in this list are the position values that onItemClick switches on,
        // starting from 0.
        mListView.setAdapter(mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);

        return view;
    }

    /**
     * Logs a screen_view analytics event every time the fragment starts, including each return
     * from another activity or from the background.
     */
    @Override
    public void onStart() {
        super.onStart();

        //firebase
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Equipment Information Screen");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, EquipFragment.class.getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

    }

    @Override
    public void onResume() {
        // True only after onStop has run, meaning the user left and came back. The peripheral may
        // have changed in the meantime, so the fields and the adapter are reloaded before the
        // fragment resumes.
        if (!isCurrentlyCreated) {

            setPeripheralType();
            mAdapter.refresh();
            mAdapter.notifyDataSetChanged();
            isCurrentlyCreated = true;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Marks the fragment as stopped so the next onResume reloads the peripheral data.
        isCurrentlyCreated = false;
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Copies everything onItemClick and the prompts need from the active peripheral into fields.
     * Both the peripheral and its packet are used without null checks, so an active peripheral
     * with a packet must exist whenever this runs.
     */
    private void setPeripheralType() {

        // The database helper and its handler are kept so loadForeignAssetInformation can post its
        // writes onto that handler's thread.
        this.dbHelper = DBHelper.getInstance();
        this.databaseHandler = DBHelper.getDatabaseHandler();

        this.peripheral = ScanScreenHelper.getActivePeripheral();
        this.isSensorUnregistered = peripheral.isSensorUnregistered();
        this.isSensorRegistered = peripheral.isSensorRegistered();
        this.isSensorForeign = peripheral.isSensorForeign();
        // The account type is read only for foreign sensors, matching onItemClick, which only
        // checks it in the foreign branches.
        if (isSensorForeign) {
            isProfessionalAccount = peripheral.isProfessionalAccount();
        }
        this.deviceName = peripheral.getItemTitle();
        this.tag = peripheral.getTag();
        this.packet = peripheral.getPacket();
        this.deviceType = packet.getAbstractDeviceType();
        this.sensorType = peripheral.getSensorType();
        this.sensorID = peripheral.getSensorID();
        // Comparing ordinals here gives the same result as comparing the enum constants directly.
        // Only iAlert2 sensors take their firmwareVersion from the packet revision.
        if (this.sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            this.firmwareVersion = packet.getHardwareSoftwareRevision();
        } else if (this.sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
        }
    }

    /**
     * Public reload for the host. Unlike onResume it reloads every time it is called. Before
     * onCreateView has run the adapter is still null, so only the fields are reloaded and the
     * guard flag is left unchanged.
     */
    public void refresh() {
        setPeripheralType();
        if (mAdapter != null) {
            mAdapter.refresh();
            mAdapter.notifyDataSetChanged();
            isCurrentlyCreated = true;
        }
    }

    /**
     * Maps a tapped row to an action. There are four layouts: iAlert2 with firmware below 4,
     * iAlert2 with firmware 4 or above, iAlert3 and iAlert3OHS, and PressureSensor. Most actions
     * use the same gate. A sensor that is not foreign needs RoleActions to allow the named action
     * for the current role. A foreign sensor proceeds only when the account is not professional.
     * Otherwise a no_role toast appears. Positions a layout does not list do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Row offset for the firmware-4 iAlert2 layout. It is 2 when ScanScreenHelper recognises
        // the device name as iAlert V3, which inserts two rate rows at positions 7 and 8. It is 0
        // otherwise.
        final int indexDueToiAlertv3;

        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            // Firmware below 4 uses a fixed switch. Positions 0, 6, 9 and 14 have no case there,
            // so taps on them are ignored.
            if (firmwareVersion < 4) {
                switch (position) {
                    case 1:
                        // Sensors that are not foreign are gated by role. Foreign sensors are
                        // gated only by whether the account is professional, and the role is not
                        // checked for them.
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showThresholdsScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showThresholdsScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 2:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showPositionsScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showPositionsScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 3:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showTagScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            if (!isProfessionalAccount) {
                                showTagScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 4:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showTempOffsetScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showTempOffsetScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 5:
                        // Replacement is offered only for registered sensors and needs the
                        // "Replace Old Sensor" permission. Foreign status is not checked here.
                        // Unregistered sensors get the no_replace_sensor toast instead of no_role.
                        if (isSensorRegistered) {
                            if (RoleActions.canRoleInitiateAction(role, "Replace Old Sensor")) {
                                showAllNotRegisteredDevices();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_replace_sensor), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 7:
                        // Changing the asset needs a sensor that is neither foreign nor
                        // unregistered, plus the "Create Edit Asset" permission.
                        if (!isSensorForeign && !isSensorUnregistered) {
                            if (RoleActions.canRoleInitiateAction(role, "Create Edit Asset")) {
                                showChangeAssetScreen();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_change_asset), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 8:
                        // For a registered sensor, the asset screen opens editable when the role
                        // holds "Edit Asset Sensor Properties" and read-only when it does not. An
                        // unregistered foreign sensor always opens read-only. Any other sensor
                        // gets the no_edit_asset toast.
                        if (isSensorRegistered) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Asset Sensor Properties")) {
                                showEditAssetScreen(false);
                            } else {
                                showEditAssetScreen(true);
                            }
                        } else if (isSensorForeign){
                            showEditAssetScreen(true);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_edit_asset), Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 10:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showSleepPrompt();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showSleepPrompt();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 11:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showBaselinePrompt();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showBaselinePrompt();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 12:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showRuntimePrompt();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showRuntimePrompt();
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 13:
                        if (!isSensorForeign) {
                            if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                showErasePrompt(sensorType);
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (!isProfessionalAccount) {
                                showErasePrompt(sensorType);
                            } else {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case 15: {
                        String lang1 = Locale.getDefault().getLanguage();
                        if ((lang1.equals("ja") || deviceType == ITTLEPacket.ITTDeviceType.ITTDeviceTypeTorishima) && lang1.equals("ja")) {
                        }
                        // The terms PDF is looked up in the cache directory. On the first tap it
                        // is missing, so it is copied from assets and CopyAssetsbrochure then
                        // opens it. On later taps it opens directly.
                        File file = new File(getActivity().getCacheDir() + "/mobileapptermsconditions.pdf");
                        if (!file.exists()) {
                            CopyAssetsbrochure("mobileapptermsconditions.pdf");
                        } else {
                            showPdf("mobileapptermsconditions.pdf");
                        }
                        break;
                    }
                    case 16: {
                        // Replaces the content frame with the device info screen without adding to
                        // the back stack, unlike the runtime and temperature-offset screens.
                        DeviceInfoFragment fragment1 = new DeviceInfoFragment();
                        FragmentManager manager = getFragmentManager();
                        manager.beginTransaction().replace(R.id.content_frame, fragment1).commit();
                        break;
                    }
                    default:
                        break;
                }

            } else {
                // Firmware 4 or above. The device name decides the offset that shifts rows 8 and
                // beyond.
                if (ScanScreenHelper.isiAlertV3(deviceName)) {
                    indexDueToiAlertv3 = 2;
                } else {
                    indexDueToiAlertv3 = 0;
                }

                // With offset 2, positions 7 and 8 become acquisition rate and alarm check rate,
                // and the method returns so the offset checks below never see them. With offset 0,
                // position 7 matches nothing and position 8 matches 8 + 0, which is change asset.
                if (indexDueToiAlertv3 == 2 && ((position == 7) || (position == 8))) {
                    switch (position) {
                        case 7:
                            if (!isSensorForeign) {
                                if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                    showAcquisitionRateScreen();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (!isProfessionalAccount) {
                                    showAcquisitionRateScreen();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        case 8:
                            if (!isSensorForeign) {
                                if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                                    showAlarmCheckRateScreen();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (!isProfessionalAccount) {
                                    showAlarmCheckRateScreen();
                                } else {
                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                    }
                    return;
                }

                // Rows 1 to 6 sit at the same positions whatever the offset. In this layout,
                // runtime settings is inserted at 4, so temperature offset moves to 5 and replace
                // sensor to 6.
                if (position == 1) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showThresholdsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showThresholdsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 2) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showPositionsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showPositionsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 3) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showTagScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (!isProfessionalAccount) {
                            showTagScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 4) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            // Runtime settings is opened only from this firmware-4 iAlert2 layout.
                            showRuntimeSettingsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showRuntimeSettingsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 5) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showTempOffsetScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showTempOffsetScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 6) {
                    if (isSensorRegistered) {
                        if (RoleActions.canRoleInitiateAction(role, "Replace Old Sensor")) {
                            showAllNotRegisteredDevices();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_replace_sensor), Toast.LENGTH_LONG).show();
                    }
                } else if (position == 8 + indexDueToiAlertv3) {
                    if (!isSensorForeign && !isSensorUnregistered) {
                        if (RoleActions.canRoleInitiateAction(role, "Create Edit Asset")) {
                            showChangeAssetScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_change_asset), Toast.LENGTH_LONG).show();
                    }
                } else if (position == 9 + indexDueToiAlertv3) {
                    if (isSensorRegistered) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Asset Sensor Properties")) {
                            showEditAssetScreen(false);
                        } else {
                            showEditAssetScreen(true);
                        }
                    } else if (isSensorForeign){
                        showEditAssetScreen(true);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_edit_asset), Toast.LENGTH_LONG).show();
                    }
                } else if (position == 11 + indexDueToiAlertv3) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showSleepPrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showSleepPrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 12 + indexDueToiAlertv3) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showBaselinePrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showBaselinePrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 13 + indexDueToiAlertv3) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showRuntimePrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showRuntimePrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 14 + indexDueToiAlertv3) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showErasePrompt(sensorType);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showErasePrompt(sensorType);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (position == 16 + indexDueToiAlertv3) {
                    String lang = Locale.getDefault().getLanguage();
                    if ((lang.equals("ja") || deviceType == ITTLEPacket.ITTDeviceType.ITTDeviceTypeTorishima) && lang.equals("ja")) {
                    }
                    File file = new File(getActivity().getCacheDir() + "/mobileapptermsconditions.pdf");
                    if (!file.exists()) {
                        CopyAssetsbrochure("mobileapptermsconditions.pdf");
                    } else {
                        showPdf("mobileapptermsconditions.pdf");
                    }
                } else if (position == 17 + indexDueToiAlertv3) {
                    DeviceInfoFragment fragment1 = new DeviceInfoFragment();
                    FragmentManager manager = getFragmentManager();
                    manager.beginTransaction().replace(R.id.content_frame, fragment1).commit();
                }
            }

        } else if ((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
            if (position == 1) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showThresholdsScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showThresholdsScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 2) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showPositionsScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showPositionsScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 3) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showTagScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }

                } else {
                    if (!isProfessionalAccount) {
                        showTagScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 4) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showTempOffsetScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showTempOffsetScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 5) {
                // An iAlert3OHS sensor always gets the no_replace_sensor toast, even when it is
                // registered.
                if (isSensorRegistered && !(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
                    if (RoleActions.canRoleInitiateAction(role, "Replace Old Sensor")) {
                        showAllNotRegisteredDevices();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_replace_sensor), Toast.LENGTH_LONG).show();
                }
            } else if (position == 6) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showAcquisitionRateScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showAcquisitionRateScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 7) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showAlarmCheckRateScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showAlarmCheckRateScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 9) {
                if (!isSensorForeign && !isSensorUnregistered) {
                    if (RoleActions.canRoleInitiateAction(role, "Create Edit Asset")) {
                        showChangeAssetScreen();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_change_asset), Toast.LENGTH_LONG).show();
                }
            } else if (position == 10) {
                if (isSensorRegistered) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Asset Sensor Properties")) {
                        showEditAssetScreen(false);
                    } else {
                        showEditAssetScreen(true);
                    }
                } else if (isSensorForeign){
                    showEditAssetScreen(true);
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_edit_asset), Toast.LENGTH_LONG).show();
                }
            } else if (position == 12) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showBaselinePrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showBaselinePrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 13) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        showRuntimePrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        showRuntimePrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 14) {
                // The peripheral is cast to ITTiAlert3Sensor, so both iAlert3 types must be backed
                // by that class. Smart trend takes priority. An iAlert3OHS sensor without smart
                // trend gets the oil-fill prompt. A plain iAlert3 without smart trend does nothing
                // once the gate passes.
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        // enable smart trend/oil fill mode
                        if (((ITTiAlert3Sensor) peripheral).isSmartTrendAvailable()) {
                            showEnableSmartTrendPrompt();
                        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            showStartOilFillModePrompt();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        if (((ITTiAlert3Sensor) peripheral).isSmartTrendAvailable()) {
                            showEnableSmartTrendPrompt();
                        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                            showStartOilFillModePrompt();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 15) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        if (((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux()) showSetRunSpeedCalculationToHighPrompt();
                        else showFirmwareUpdatePrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        if (((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux()) showSetRunSpeedCalculationToHighPrompt();
                        else showFirmwareUpdatePrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 16) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                            showEnableFluxPrompt();
                        } else {
                            showErasePrompt(sensorType);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                            showEnableFluxPrompt();
                        } else {
                            showErasePrompt(sensorType);
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 17) {
                if (!isSensorForeign) {
                    if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                        if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) showFirmwareUpdatePrompt();
                        else showClearAllAlarmsPrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!isProfessionalAccount) {
                        if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) showFirmwareUpdatePrompt();
                        else showClearAllAlarmsPrompt();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                }
            } else if (position == 18) {
                // Erase sits at position 18 only on flux sensors. On other sensors this row does
                // nothing.
                if (((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showErasePrompt(sensorType);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showErasePrompt(sensorType);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (position == 19) {
                // Position 19 means clear alarms, behind the gate, on flux sensors. On other
                // sensors it means the terms PDF, with no gate.
                if (((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showClearAllAlarmsPrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showClearAllAlarmsPrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    String lang = Locale.getDefault().getLanguage();
                    if ((lang.equals("ja") || deviceType == ITTLEPacket.ITTDeviceType.ITTDeviceTypeTorishima) && lang.equals("ja")) {
                    }
                    File file = new File(getActivity().getCacheDir() + "/mobileapptermsconditions.pdf");
                    if (!file.exists()) {
                        CopyAssetsbrochure("mobileapptermsconditions.pdf");
                    } else {
                        showPdf("mobileapptermsconditions.pdf");
                    }
                }
            } else if (position == 20) {
                // On flux sensors, position 20 is the gated MAC ID reset. The second check opens
                // device info for sensors without flux, so exactly one of the two runs for a given
                // packet.
                if (((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showResetMACIDPrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showResetMACIDPrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (!((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                    DeviceInfoFragment fragment1 = new DeviceInfoFragment();
                    FragmentManager manager = getFragmentManager();
                    manager.beginTransaction().replace(R.id.content_frame, fragment1).commit();
                }
            } else if (position == 22) {
                // Positions 22 and 23 act only for flux sensors. Without flux they do nothing.
                if (((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                    String lang = Locale.getDefault().getLanguage();
                    if ((lang.equals("ja") || deviceType == ITTLEPacket.ITTDeviceType.ITTDeviceTypeTorishima) && lang.equals("ja")) {
                    }
                    File file = new File(getActivity().getCacheDir() + "/mobileapptermsconditions.pdf");
                    if (!file.exists()) {
                        CopyAssetsbrochure("mobileapptermsconditions.pdf");
                    } else {
                        showPdf("mobileapptermsconditions.pdf");
                    }
                }
            } else if (position == 23) {
                if (((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux()) {
                    DeviceInfoFragment fragment1 = new DeviceInfoFragment();
                    FragmentManager manager = getFragmentManager();
                    manager.beginTransaction().replace(R.id.content_frame, fragment1).commit();
                }
            }

        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            switch (position) {
                case 1:
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showThresholdsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showThresholdsScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 2:
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showTagScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showTagScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3:
                    if (isSensorRegistered) {
                        if (RoleActions.canRoleInitiateAction(role, "Replace Old Sensor")) {
                            showAllNotRegisteredDevices();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_replace_sensor), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 4:
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showAcquisitionRateScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showAcquisitionRateScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 6:
                    if (!isSensorForeign && !isSensorUnregistered) {
                        if (RoleActions.canRoleInitiateAction(role, "Create Edit Asset")) {
                            showChangeAssetScreen();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_change_asset), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 7:
                    if (isSensorRegistered) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Asset Sensor Properties")) {
                            showEditAssetScreen(false);
                        } else {
                            showEditAssetScreen(true);
                        }
                    } else if (isSensorForeign){
                        showEditAssetScreen(true);
                    } else {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_edit_asset), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 9:
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showZeroPressurePrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showZeroPressurePrompt();
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 11:
                    if (!isSensorForeign) {
                        if (RoleActions.canRoleInitiateAction(role, "Edit Sensor Properties")) {
                            showErasePrompt(sensorType);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (!isProfessionalAccount) {
                            showErasePrompt(sensorType);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_role), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // This case and case 14 declare lang, file, fragment1 and manager without braces,
                // so those names are in scope for the whole switch block. Any new case that
                // declares the same names needs its own braces.
                case 13:
                    String lang = Locale.getDefault().getLanguage();
                    if (lang.equals("ja")) {
                    }
                    File file = new File(getActivity().getCacheDir() + "/mobileapptermsconditions.pdf");
                    if (!file.exists()) {
                        CopyAssetsbrochure("mobileapptermsconditions.pdf");
                    } else {
                        showPdf("mobileapptermsconditions.pdf");
                    }
                    break;
                case 14:
                    DeviceInfoFragment fragment1 = new DeviceInfoFragment();
                    FragmentManager manager = getFragmentManager();
                    manager.beginTransaction().replace(R.id.content_frame, fragment1).commit();
                    break;
            }
        }

    }

    /**
     * Logs an analytics screen view, sets the host's chart and fft flags, and opens
     * SensorRegistrationActivity for this device with step 1090. The device name and step travel
     * as "device" and "step" extras.
     */
    private void showThresholdsScreen() {
        Log.i("Analytics", "Setting screen name: Alarms/Warnings Screen");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Alarms/Warnings Screen");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, SensorRegistrationActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        Intent intent = new Intent(myActivity, SensorRegistrationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("device", deviceName);
        bundle.putInt("step", 1090);
        myActivity.chart = true;
        myActivity.fft = true;
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Same launch as the thresholds screen, but with step 5100 and no analytics event.
     */
    private void showPositionsScreen() {
        Intent intent = new Intent(myActivity, SensorRegistrationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("device", deviceName);
        bundle.putInt("step", 5100);
        myActivity.chart = true;
        myActivity.fft = true;
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens SensorRegistrationActivity at step 4000. Unlike the thresholds and positions launches,
     * it leaves the host's chart and fft flags unchanged.
     */
    private void showTagScreen() {
        Intent intent = new Intent(myActivity, SensorRegistrationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("device", deviceName);
        bundle.putInt("step", 4000);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sets the action bar title, then replaces the content frame with a fade. The transaction is
     * added to the back stack under "runtime", so Back returns to this list.
     */
    private void showRuntimeSettingsScreen() {
        myActivity.actionBarTitle.setText(myActivity.getResources().getString(R.string.runtime_settings));
        FragmentManager manager = getFragmentManager();
        RuntimeSettingsFragment fragment = new RuntimeSettingsFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.content_frame, fragment).addToBackStack("runtime").commit();
    }

    /**
     * Also registers the fragment under the tag "tempoffset", so findFragmentByTag can locate it.
     * It is added to the back stack under the same name, and the chart and fft flags are set
     * before the switch.
     */
    private void showTempOffsetScreen() {
        myActivity.actionBarTitle.setText(myActivity.getResources().getString(R.string.temperature_offset));
        myActivity.chart = true;
        myActivity.fft = true;
        FragmentManager manager = getFragmentManager();
        TemperatureOffsetFragment fragment = new TemperatureOffsetFragment();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.content_frame, fragment, "tempoffset").addToBackStack("tempoffset").commit();
    }

    /**
     * AcquisitionRate serves two screens. An acquisitionScreenType of 0 selects this one, and 1
     * selects the alarm check rate screen below.
     */
    private void showAcquisitionRateScreen() {
        Intent intent = new Intent(myActivity, AcquisitionRate.class);
        intent.putExtra("acquisitionScreenType", 0);
        intent.putExtra("device", deviceName);
        startActivity(intent);
    }

    private void showAlarmCheckRateScreen() {
        Intent intent = new Intent(myActivity, AcquisitionRate.class);
        intent.putExtra("acquisitionScreenType", 1);
        intent.putExtra("device", deviceName);
        startActivity(intent);
    }

    /**
     * Opens the registration flow at step 51000 for the current device.
     */
    private void showChangeAssetScreen() {
        Intent intent = new Intent(myActivity, SensorRegistrationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("device", deviceName);
        bundle.putInt("step", 51000);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Needs an asset train on the peripheral; without one, a toast is shown and nothing opens.
     * Assets are loaded only for sensors that are not foreign. The asset train ID is passed only
     * in read-only mode.
     */
    private void showEditAssetScreen(boolean inReadOnlyMode) {
        if (peripheral.getAssetTrain() != null) {
            Intent intent = new Intent(myActivity, AssetTrainScreenActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("inReadOnlyMode", inReadOnlyMode);
            bundle.putBoolean("loadAssetTrainsAndAssets", !isSensorForeign);
            if (inReadOnlyMode) bundle.putString("assetTrainId", peripheral.getAssetTrain().assetTrainId);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            Toast.makeText(myActivity, getString(R.string.asset_train_data_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For a foreign asset, shows a progress dialog and fetches the asset asynchronously;
     * loadForeignAssetInformation(true) then does the navigation. Otherwise RpdActivity opens only
     * when the peripheral has a non-empty manufacturer number.
     */
    private void showBOMScreen(boolean isForeignAsset) {
        Log.i("Analytics", "Setting screen name: Parts List/BOM Screen");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Parts List/BOM Screen");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, RpdActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        if (isForeignAsset) {
            // The dialog goes into the field before the request starts, because the response
            // callback dismisses it through that field.
            dialog = new SimpleDialog(myActivity);
            dialog.show();
            dialog.setMessage(myActivity.getString(R.string.retrieving_foreign_asset));
            dialog.setTextSize(18);
            loadForeignAssetInformation(true);
        } else {
            final String manufacturerNumber = peripheral.getManufacturerNumber();
            if (manufacturerNumber != null && !manufacturerNumber.isEmpty()) {
                Intent intent = new Intent(myActivity, RpdActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("device", deviceName);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Toast.makeText(myActivity, myActivity.getResources().getString(R.string.no_asset_sensor_serial_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same flow as the BOM screen, but it ends at iAlertCurve and needs the peripheral's pump
     * check to pass.
     */
    private void showCurveScreen(boolean isForeignAsset) {
        Log.i("Analytics", "Setting screen name: Pump Curve Screen");
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "Pump Curve Screen");
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, iAlertCurve.class.getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

        if (isForeignAsset) {
            dialog = new SimpleDialog(myActivity);
            dialog.show();
            dialog.setMessage(myActivity.getString(R.string.retrieving_foreign_asset));
            dialog.setTextSize(18);
            loadForeignAssetInformation(false);
        } else {
            if (peripheral.isAssetGouldsPump()) {
                Intent intent = new Intent(myActivity, iAlertCurve.class);
                Bundle bundle = new Bundle();
                bundle.putString("device", deviceName);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Toast.makeText(myActivity, myActivity.getResources().getString(R.string.no_asset_sensor_curve_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests the asset for deviceName. All handling happens in onResponse; onCompletion is left
     * with no body. The isBOMRequest flag chooses whether a successful lookup continues to the
     * parts list or to the curve screen.
     */
    private void loadForeignAssetInformation(final boolean isBOMRequest) {
        ITTiAlertGetiAlertData.getUserAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorMessage, JSONObject responseJSONObject) {

            }

            @Override
            public void onResponse(String errorMessage, Object response) {
                // The progress dialog is dismissed first, so it closes whatever the outcome.
                dialog.dismiss();
                // Success needs a null error and a HashMap response. The map is treated as holding
                // String values. If the error is null but the response is not a map, nothing is
                // shown to the user.
                if (errorMessage == null && response instanceof HashMap) {
                    HashMap<String, String> responseMap = (HashMap) response;
                    String assetID = responseMap.get("id");

                    // An ID that is null, empty, or the literal text "null" counts as no asset
                    // found.
                    if (assetID != null && !assetID.isEmpty() && !assetID.equals("null")) {
                        // store asset & sensor new ids
                        final Gson gson = new Gson();
                        final String jsonString = gson.toJson(responseMap);

                        // The sensor-asset link and the asset JSON are written on the database
                        // handler's thread. These writes may finish after the navigation below has
                        // already started.
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dbHelper.addSensorAssetIDs(deviceName, sensorID, assetID);
                                dbHelper.addAsset(assetID, false, jsonString, "", "");
                            }
                        });

                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset;
                        try {
                            // The map is round-tripped through Gson into the Asset model. If
                            // parsing throws, the exception is printed and the peripheral's asset
                            // ID is not updated, because setAssetID comes after fromJson.
                            asset = gson.fromJson(jsonString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                            peripheral.setAssetID(assetID);
                        } catch (JsonSyntaxException exception) {
                            exception.printStackTrace();
                        }
                        // After a successful lookup, the same checks as the local paths are
                        // applied: a non-empty manufacturer number for the parts list, or the pump
                        // check for the curve screen.
                        if (isBOMRequest) {
                            final String manufacturerNumber = peripheral.getManufacturerNumber();
                            if (manufacturerNumber != null && !manufacturerNumber.isEmpty()) {
                                Intent intent = new Intent(myActivity, RpdActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("device", deviceName);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                Toast.makeText(myActivity, myActivity.getResources().getString(R.string.no_asset_sensor_serial_found), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (peripheral.isAssetGouldsPump()) {
                                Intent intent = new Intent(myActivity, iAlertCurve.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("device", deviceName);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } else {
                                Toast.makeText(myActivity, myActivity.getResources().getString(R.string.no_asset_sensor_curve_found), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(myActivity, myActivity.getResources().getString(R.string.no_asset_sensor_found), Toast.LENGTH_LONG).show();
                    }
                } else if (errorMessage != null && errorMessage.equals("not found") && response == null) {
                    Toast.makeText(myActivity, myActivity.getResources().getString(R.string.no_asset_sensor_found), Toast.LENGTH_LONG).show();
                } else if (errorMessage != null) {
                    Toast.makeText(myActivity, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }, deviceName);
    }

    /**
     * Offers unregistered sensors of the same type as replacements. The "deviceNames" and "tags"
     * lists are used as parallel lists: the row picked among the tags indexes the device name. For
     * example, with tags [A, B], tapping B sets selection to 1, and devices.get(1) is the
     * replacement.
     */
    private void showAllNotRegisteredDevices() {
        HashMap<String, List<String>> deviceNamesAndTags = ScanScreenHelper.getAllNotRegisteredDevicesAndTags(sensorType);
        final List<String> devices = deviceNamesAndTags.get("deviceNames");
        final List<String> tags = deviceNamesAndTags.get("tags");
        // With no candidates, only an informational dialog is shown, and it can be dismissed by
        // tapping outside it.
        if (tags.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
            builder.setTitle(getResources().getString(R.string.no_replace_sensor_title));
            builder.setMessage(getResources().getString(R.string.no_replace_sensor_subtitle));
            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertDialog = builder.create();

            alertDialog.setCancelable(true);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android
                    .R.layout.simple_list_item_single_choice, tags);
            final View customView = View.inflate(getActivity(), R.layout.accounts_list_item,
                    null);
            Toolbar mToolbar = (Toolbar) customView.findViewById(R.id.my_toolbar);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog);
            builder.setCustomTitle(customView);
            mToolbar.setTitle(getResources().getString(R.string.replace_sensor_title));
            mToolbar.setSubtitle(tag);
            // The current selection is passed as the checked row; -1 leaves every row unchecked.
            // Each tap only records the index, and OK acts on it.
            builder.setSingleChoiceItems(adapter, selection, new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selection = which;
                }
            })
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Pressing OK with nothing chosen just closes the dialog.
                            if (selection == -1) {
                                dialog.dismiss();
                            } else {
                                // The old sensor's ID, MAC address (the device name), asset ID and
                                // packet go into the shared SensorRegistrationCommands settings,
                                // together with the replacement's packet. This happens before the
                                // registration activity starts at step 1000 for the replacement
                                // device, which can then read them from the settings.
                                SensorRegistrationCommands commands = SensorRegistrationCommands.getInstance();
                                SensorRegistrationCommands.SensorSettings settings = commands.getSettings();
                                settings.setOldSensorID(peripheral.getSensorID());
                                settings.setOldMacAddress(deviceName);
                                settings.setOldAssetID(peripheral.getAssetID());
                                settings.setOldPacket(packet);

                                String replacementDeviceName = devices.get(selection);
                                LEPacket newPacket = ScanScreenHelper.getPeripheral(replacementDeviceName).getPacket();
                                settings.setNewPacket(newPacket);

                                Intent intent = new Intent(myActivity, SensorRegistrationActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("device", replacementDeviceName);
                                bundle.putInt("step", 1000);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            selection = -1;
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The reset also runs after OK, because the dialog is dismissed then
                            // too, so the next opening starts with nothing chosen.
                            selection = -1;
                        }
                    });
            builder.show();
        }
    }

    /**
     * Confirmation dialog. Only the positive button sends the sleep command through the host;
     * cancel has no listener and just closes the dialog.
     */
    private void showSleepPrompt() {
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(R.string.send_sleep_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendSleepcommand();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Confirmation dialog that sends the baseline command through the host on yes.
     */
    private void showBaselinePrompt() {
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(R.string.send_baseline_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendBaselineCommand();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The parameter shadows the field with the same name. It picks the warning text, iAlert3
     * wording for either iAlert3 type, and is passed on to every erase command.
     */
    private void showErasePrompt(final ITTPeripheral.SensorType sensorType) {
        int message;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
            message = R.string.send_erase_warning_sensor_ialert3;
        } else {
            message = R.string.send_erase_warning_sensor;
        }
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With no asset attached, the erase runs at once without asset removal.
                        // With an asset on a sensor that is not foreign, a second dialog asks
                        // whether to remove the asset as well (true) or keep it (false). Foreign
                        // sensors always erase with false.
                        if (peripheral.getAssetID().equals("")) {
                            myActivity.sendEraseCommand(false, sensorType);
                        } else {
                            if (!isSensorForeign) {
                                //prompt to reset the asset
                                dialog.dismiss();
                                new android.app.AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.caution)
                                        .setMessage(R.string.send_erase_asset_warning)
                                        .setPositiveButton(R.string.send_erase_asset_remove, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                myActivity.sendEraseCommand(true, sensorType);
                                            }
                                        })
                                        .setNegativeButton(R.string.send_erase_asset_no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                myActivity.sendEraseCommand(false, sensorType);
                                            }
                                        })
                                        .show();
                            } else {
                                // just erase
                                myActivity.sendEraseCommand(false, sensorType);
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Confirmation dialog that sends the runtime reset command through the host on yes.
     */
    private void showRuntimePrompt() {
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(R.string.send_runtime_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendRuntimeResetCommand();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Toggle prompt. The current state is read when the prompt opens, the message names the
     * opposite action, and the negated state is sent. For example, enabled true shows the disable
     * warning and sends false.
     */
    private void showEnableSmartTrendPrompt() {
        final boolean isEnabled = ((ITTiAlert3Sensor) peripheral).isSmartTrendEnabled();
        final int message = isEnabled ? R.string.send_disable_smart_trend_warning : R.string.send_enable_smart_trend_warning;
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendEnableSmartTrendCommand(!isEnabled);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The packet is cast to iAlert3OHSAdvertisingPacket. onItemClick reaches this only for
     * iAlert3OHS sensors. Fill mode on shows the stop message and sends false.
     */
    private void showStartOilFillModePrompt() {
        final boolean isEnabled = ((iAlert3OHSAdvertisingPacket) packet).isInFillMode();
        final int message = isEnabled ? R.string.send_stop_oil_fill_mode : R.string.send_start_oil_fill_mode;
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendStartOilFillModeCommand(!isEnabled);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Toggles the run-speed calculation band. If it is in high mode, the low-band warning is shown
     * and false is sent; otherwise the high-band warning is shown and true is sent.
     */
    private void showSetRunSpeedCalculationToHighPrompt() {
        final boolean isInHighMode = ((ITTiAlert3Sensor) peripheral).isSetToHighResolutionRunSpeed();
        final int message = isInHighMode ? R.string.send_runspeed_to_low_band_warning : R.string.send_runspeed_to_high_band_warning;
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendSetRunSpeedCalculationToHighCommand(!isInHighMode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * isEnabled is the inverse of isDisabled, so the value sent equals isDisabled. For example,
     * flux disabled gives isEnabled false, the enable warning, and sendEnableFluxCommand(true).
     */
    private void showEnableFluxPrompt() {
        final boolean isDisabled = ((ITTiAlert3Sensor) peripheral).isFluxDisabled();
        final boolean isEnabled = !isDisabled;
        final int message = !isDisabled ? R.string.send_disable_flux_warning : R.string.send_enable_flux_warning;
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendEnableFluxCommand(!isEnabled);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Confirmation dialog that sends the clear-all-alarms command through the host on yes.
     */
    private void showClearAllAlarmsPrompt() {
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(R.string.send_clear_all_alarms_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendClearAllAlarmsCommand();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A hardware/software revision below 15 gets only a firmware-update warning, and no command is
     * sent. From 15 up, a custom dialog asks for a passcode before the MAC ID reset is sent.
     */
    private void showResetMACIDPrompt() {
        if (packet.getHardwareSoftwareRevision() < 15) {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.caution)
                    .setMessage(R.string.send_update_firmware_warning)
                    .setPositiveButton(android.R.string.yes, null)
                    .show();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(myActivity);
            LayoutInflater li = LayoutInflater.from(myActivity);
            View dialogView = li.inflate(R.layout.reset_mac_id_dialog, null);
            builder.setView(dialogView);
            TextView settingsText = (TextView) dialogView.findViewById(R.id.reset_mac_id_text);
            // Inter-word justification exists only from API 26 (Android O), so older devices keep
            // the default alignment.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settingsText.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
            String text = myActivity.getString(R.string.send_reset_mac_address_warning);
            // The warning string is rendered as legacy-mode HTML, so markup in the resource shows
            // as formatting.
            settingsText.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            final EditText input = (EditText) dialogView.findViewById(R.id.reset_mac_id_password);
            TextView resetButton = (TextView) dialogView.findViewById(R.id.reset_mac_id_password_reset);
            TextView cancelButton = (TextView) dialogView.findViewById(R.id.reset_mac_id_password_cancel);
            final android.app.AlertDialog alert = builder.create();
            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The entry is read before the dialog is cancelled, and surrounding whitespace
                    // is trimmed.
                    String editTextInput = input.getEditableText().toString().trim();
                    alert.cancel();
                    // Hiding the keyboard is posted with a 1 ms delay, so it runs on a later
                    // message-loop pass instead of inside this click. It only acts if some view
                    // still has focus.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (myActivity.getCurrentFocus() != null) {
                                InputMethodManager inputManager = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }

                        }
                    }, 1);

                    // The expected passcode is the last four characters of the stored account ID
                    // followed by the last four of the device name, compared without regard to
                    // case. For example, account "AC123456" and a device ending "9F0A" give
                    // "34569F0A", which also matches "34569f0a". A wrong entry, or an account ID
                    // of four characters or fewer, reopens the prompt.
                    String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
                    String expectedPasscode = "";
                    if (accountID.length() > 4) {
                        expectedPasscode += accountID.substring(accountID.length() - 4);
                        expectedPasscode += deviceName.substring(deviceName.length() - 4);
                        if (expectedPasscode.equalsIgnoreCase(editTextInput)) {//proceed with reset
                            myActivity.sendResetMACIDCommand();
                        } else {
                            //re input the password
                            showResetMACIDPrompt();

                        }

                    } else {
                        showResetMACIDPrompt();
                    }
                }
            });
            // Cancel closes the dialog and hides the keyboard the same way, without sending
            // anything.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.cancel();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (myActivity.getCurrentFocus() != null) {
                                InputMethodManager inputManager = (InputMethodManager) myActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(myActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }

                        }
                    }, 1);
                }
            });
            alert.show();
            // The movement method is set after show, so links in the HTML text respond to taps.
            settingsText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * When the packet cannot take an update, R&D users are offered a downgrade instead, and
     * everyone else gets a notice with no action. Otherwise the warning is shown, and yes sends
     * the OTA command with the downgrade flag and true.
     */
    private void showFirmwareUpdatePrompt() {
        boolean canUpdateFW = ITTiAlert3OTAFirmwareUpdateCommand.canUpdateFirmware(packet.getIttlePacket());
        boolean needDowngradeFW = false;
        if (ApplicationHelper.isITTRnDUser() && !canUpdateFW) {
            // R&D users may install a version below the maximum firmware version instead
             needDowngradeFW = true;
        }
        if (!canUpdateFW && !needDowngradeFW) {
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.caution)
                    .setMessage(getActivity().getString(R.string.no_update_firmware_literal))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // Despite its name, currentVersion holds the maximum firmware version for this sensor.
            // The downgrade text shows one less; for example, a maximum of 12 gives 11.
            int currentVersion = ApplicationHelper.getMaxFirmwareVersion(sensorType, (iAlert3AdvertisingPacket) packet);
            String message = getActivity().getString(R.string.update_firmware_warning);
            if (needDowngradeFW) {
                message += getActivity().getString(R.string.downgrade_firmware_literal, currentVersion - 1);
            }
            final boolean finalDowngradeFW = needDowngradeFW;
            new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(R.string.caution)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myActivity.sendOTAFirmwareUpdateCommand(finalDowngradeFW, true);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

    }

    /**
     * Confirmation dialog that sends the zero-pressure command through the host on yes.
     */
    private void showZeroPressurePrompt() {
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(R.string.send_zero_pressure_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendZeroPressureCommand();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Uses mListView, so it can only be called after onCreateView. The text is set only if the
     * list's empty view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * Scans the root of the app assets for a name equal to the brochure, ignoring case, and copies
     * it into the cache directory under the asset's own name. A failed copy is logged and the scan
     * continues; after the first successful copy it stops. showPdf runs whether or not a copy
     * happened.
     */
    private void CopyAssetsbrochure(String brochure) {
        AssetManager assetManager = getActivity().getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }
        for (int i = 0; i < files.length; i++) {
            String fStr = files[i];
            if (fStr.equalsIgnoreCase(brochure)) {
                try {
                    InputStream in = assetManager.open(files[i]);
                    OutputStream out = new FileOutputStream(getActivity().getCacheDir() + "/" + files[i]);
                    copyFile(in, out);
                    in.close();
                    out.flush();
                    out.close();
                    break;
                } catch (Exception e) {
                    Log.e("tag", e.getMessage());
                }
            }

        }
        showPdf(brochure);
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the bytes actually read. It
     * neither flushes nor closes the streams; the caller does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * FileProvider turns the cache file into a content URI under the app's provider authority,
     * which must match the provider declared in the manifest. The read-grant flag lets the chosen
     * viewer open it. If no app can show a PDF, a short toast appears instead.
     */
    private void showPdf(String pdfName) {
        File file = new File(getActivity().getCacheDir() + "/" + pdfName);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.melvenia.jdoe.iAlert.provider", file);

        target.setDataAndType(photoURI, "application/pdf");
        Intent intent = Intent.createChooser(target, getResources().getString(R.string.policy_title));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.no_viewer), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public helper that shows the no-serial-assigned toast on the host activity.
     */
    public void showAlert() {
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_serial_assigned), Toast.LENGTH_LONG).show();
    }

    /**
     * Callback contract with a single method that receives a string ID.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

}
