/*
 * Builds a settings screen for a drawer-hosted activity: it reads the stored role and unit
 * preferences, wires radio buttons that write unit choices back to UnitsManager, and wires rows
 * and buttons for account details, account switching, asset transfer, logout and user deletion.
 * Account switching and user deletion call the remote data API. Their completion handlers rewrite
 * key-store preferences, post database cleanup to the shared database handler and reset cached
 * peripheral state, then either refresh the drawer or log out. Almost every handler reads or
 * updates the host activity that onAttach casts and stores. The role, the selected position and
 * the parallel account lists are instance fields shared between the account dialog and its
 * asynchronous callback.
 */
package com.melvenia.iAlert.userSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.usersetactivities.UserInfoActivity;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SettingsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SettingsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Display strings for the account picker, such as "1- Name"; rebuilt on every changeAccount
     * call.
     */
    private ArrayList accounts;
    /**
     * Parallel lists kept in the same order as accounts, so one dialog index picks the id, role,
     * name and type of the same account.
     */
    private ArrayList accountIDs, accountRoles, accountNames, accountTypes;
    /**
     * Role of the active account, read from the key store in onCreateView and replaced after a
     * successful switch; the transfer row checks permissions against it.
     */
    private String role;
    /**
     * Index chosen in the account dialog, or -1 when nothing is chosen; reset at the start of each
     * changeAccount so a stale choice is not reused.
     */
    private int position;
    private DBHelper db;
    /**
     * Shown as the dialog subtitle; stays "Account" unless changeAccount finds an entry whose id
     * matches the stored accountID.
     */
    private String accountName = "Account";
    private LinearLayout selectaccount, transferasset, userinfo, accountdetails;
    /**
     * Host activity stored as its concrete type so handlers can reach its flags, title view and
     * drawer methods.
     */
    private AfterDrawerActivity activity;
    /**
     * Handler for database work; deletions are posted to it rather than run inline in the click or
     * network callbacks.
     */
    private Handler databaseHandler;
    private Typeface ittTypefaceBold, ittTypeface;
    private Button logoutButton, deleteUserButton;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public SettingsFragment() {
        // Required empty public constructor
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // The parameters travel in the arguments bundle, so onCreate can read them back after the
        // system recreates the fragment.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Both casts sit in one try block, so a host that fails either cast gets the same
            // exception, whose message names only the listener interface.
            this.activity = (AfterDrawerActivity) activity;
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Read once per view creation; an empty string is the fallback when no role is stored, and
        // the transfer permission check then runs against it.
        role = KeyStoreController.getKeyStore().getString("role", "");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Must run before the later setTypeface calls in this method, because it is what assigns
        // ittTypeface and ittTypefaceBold.
        configureHeaderFont(rootView);
        setHasOptionsMenu(false);
        db = DBHelper.getInstance();
        // Cached here so the account-switch and delete callbacks can post their cleanup work to it
        // later.
        databaseHandler = DBHelper.getDatabaseHandler();
        /* Configure account details */
        accountdetails = (LinearLayout) rootView.findViewById(R.id.accountdetails);
        accountdetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoUserInfo();
            }
        });
        TextView accountDetailsTitle = (TextView) rootView.findViewById(R.id.accountDetails);
        accountDetailsTitle.setTypeface(ittTypeface);
        SegmentedGroup usersegmentedgroup1 = (SegmentedGroup) rootView.findViewById(R.id.usersegmented1);
        usersegmentedgroup1.setTintColor(Color.rgb(141, 157, 178));

        /* Configure select account */
        selectaccount = (LinearLayout) rootView.findViewById(R.id.change_account);
        TextView selectAccountTitle = (TextView) rootView.findViewById(R.id.change_account_title);
        selectAccountTitle.setTypeface(ittTypeface);
        transferasset = (LinearLayout) rootView.findViewById(R.id.transfer_asset);
        TextView transferAssetTitle = (TextView) rootView.findViewById(R.id.transfer_asset_title);
        transferAssetTitle.setTypeface(ittTypeface);

        RadioButton unitoption1 = (RadioButton) rootView.findViewById(R.id.unitoptions1);
        RadioButton unitoption2 = (RadioButton) rootView.findViewById(R.id.unitoptions2);

        UnitsManager.UnitsType units = UnitsManager.getUnitsType();
        // Only ENGLISH selects the first option; any other stored value, not just METRIC, checks
        // the second one.
        if (units == UnitsManager.UnitsType.ENGLISH) {
            unitoption1.setChecked(true);
        } else {
            unitoption2.setChecked(true);
        }

        unitoption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
                // A units change raises both the chart and fft flags on the activity, while the
                // FFT-unit buttons below raise only fft.
                activity.chart = true;
                activity.fft = true;
            }
        });
        unitoption2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnitsManager.setUnitsType(UnitsManager.UnitsType.METRIC);
                activity.chart = true;
                activity.fft = true;
            }
        });

        RadioButton fftHz = (RadioButton) rootView.findViewById(R.id.HZ);
        RadioButton fftCPM = (RadioButton) rootView.findViewById(R.id.CPM);
        RadioButton fftOrders = (RadioButton) rootView.findViewById(R.id.ORDERS);

        UnitsManager.FFTUnit fftUnits = UnitsManager.getFftUnit();

        // If the stored unit matches none of the three values, no FFT option starts checked.
        if (fftUnits == UnitsManager.FFTUnit.Hz) {
            fftHz.setChecked(true);
        } else if (fftUnits == UnitsManager.FFTUnit.CPM) {
            fftCPM.setChecked(true);
        } else if (fftUnits == UnitsManager.FFTUnit.Orders) {
            fftOrders.setChecked(true);
        }

        fftHz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnitsManager.setFftUnit(UnitsManager.FFTUnit.Hz);
                activity.fft = true;
            }
        });

        fftCPM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnitsManager.setFftUnit(UnitsManager.FFTUnit.CPM);
                activity.fft = true;
            }
        });

        fftOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnitsManager.setFftUnit(UnitsManager.FFTUnit.Orders);
                activity.fft = true;
            }
        });

        SegmentedGroup usersegmentedgroup3 = (SegmentedGroup) rootView.findViewById(R.id.usersegmented3);
        usersegmentedgroup3.setTintColor(Color.rgb(141, 157, 178));

        TextView changeAccountLine = (TextView) rootView.findViewById(R.id.change_account_line);
        TextView transferAccountLine = (TextView) rootView.findViewById(R.id.transfer_account_line);
        // Switching needs at least one other account, so the row and its divider line are shown
        // only when more than one account is loaded; for example, one account hides them and two
        // or more show them.
        if (AfterDrawerActivity.accounts != null && AfterDrawerActivity.accounts.length > 1) {
            selectaccount.setVisibility(View.VISIBLE);
            changeAccountLine.setVisibility(View.VISIBLE);
        } else {
            selectaccount.setVisibility(View.GONE);
            changeAccountLine.setVisibility(View.GONE);
        }

        selectaccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccount();
            }
        });

        transferasset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only null is tested here, so an empty account array still reaches the role
                // check.
                if (AfterDrawerActivity.accounts != null) {
                    // The role comes from the field, which reflects any account switch made since
                    // the view was built.
                    boolean canRoleInitiateAction = RoleActions.canRoleInitiateAction(role, "Transfer Asset");

                    if (canRoleInitiateAction) {

                        activity.actionBarTitle.setText(R.string.transfer_title);
                        Fragment nFragment = new TransferAssetFragment();
                        // Added to the back stack so Back returns to this settings screen.
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, nFragment).addToBackStack(null).commit();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.no_role), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, activity.getString(R.string.no_accounts_available), Toast.LENGTH_LONG).show();
                }
            }
        });

        logoutButton = (Button) rootView.findViewById(R.id.gotologin);
        logoutButton.setTypeface(ittTypeface);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored account selection before logout, using empty strings and -1 as
                // the cleared values.
                KeyStoreController.getKeyStore().setAccountPreferences("", "", "", -1);
                logout();
            }
        });

        deleteUserButton = (Button) rootView.findViewById(R.id.delete_user);
        deleteUserButton.setTypeface(ittTypeface);
        deleteUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 showDeleteUserAlertDialog();
            }
        });

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Loads both typefaces from the app assets and applies the bold one to the three section
     * headers; getActivity() must be non-null, so this runs only while the fragment is attached.
     */
    private void configureHeaderFont(View view) {
        ittTypefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Bold.ttf");
        ittTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BlenderPro-Book.ttf");
        TextView headerSetup = (TextView) view.findViewById(R.id.equiplistheader);
        headerSetup.setTypeface(ittTypefaceBold);
        headerSetup = (TextView) view.findViewById(R.id.equiplistheader_1);
        headerSetup.setTypeface(ittTypefaceBold);
        headerSetup = (TextView) view.findViewById(R.id.equiplistheader_2);
        headerSetup.setTypeface(ittTypefaceBold);
    }

    private void changeAccount() {
        // Cleared first so pressing OK without picking a row does nothing.
        position = -1;
        MainActivity.Accounts [] selection = AfterDrawerActivity.accounts;
        if(selection != null) {
            // Because the current account is skipped and i advances only for listed accounts, the
            // numbering has no gaps and lines up with the list indices. For example, accounts A
            // (current), B and C give "1- B" and "2- C", and choosing "2- C" yields which = 1, so
            // accountIDs.get(1) is C's id.
            int i = 1; /* Numbering starts at 1; the current account is not listed */
            accounts = new ArrayList();
            accountIDs = new ArrayList();
            accountRoles = new ArrayList();
            accountNames = new ArrayList();
            accountTypes = new ArrayList();
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            for (MainActivity.Accounts account : AfterDrawerActivity.accounts) {
                // If no entry matches the stored accountID, every account is listed and
                // accountName keeps its previous value.
                if (account.id.equals(accountID)) {
                    accountName = account.name;
                } else {
                    String mTemp = i + "- " + account.name;
                    accounts.add(mTemp);
                    accountIDs.add(account.id);
                    accountRoles.add(account.role);
                    accountNames.add(account.name);
                    accountTypes.add(account.type);
                    i++;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, accounts) {
                @Override
                public int getCount() {
                    return super.getCount();
                }
            };
            // The custom title view carries a toolbar that shows which account is active above the
            // list of other accounts.
            View alertView = View.inflate(activity, R.layout.accounts_list_item, null);
            Toolbar toolbar = (Toolbar) alertView.findViewById(R.id.my_toolbar);
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog);
            builderSingle.setCustomTitle(alertView);

            toolbar.setTitle(getString(R.string.logged_in_as));
            toolbar.setSubtitle(accountName);

            builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // No row starts selected (-1); a tap only records the index, and the switch waits for
            // the positive button.
            builderSingle.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    position = which;
                }
            });

            builderSingle.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With no selection the dialog simply closes; otherwise a progress dialog
                    // stays up until the response arrives.
                    if (position != -1) {
                        final SimpleDialog dialog1 = new SimpleDialog(activity);
                        dialog1.show();
                        dialog1.setMessage(getString(R.string.change_account_dialog_literal));
                        dialog1.setTextSize(18.0f);
                        ITTiAlertGetiAlertData.changeAccount(new OnUserInfoCompletionHandler() {
                            @Override
                            public void onCompletion(String error, JSONObject jsonObject) {

                            }

                            @Override
                            public void onResponse(final String error, final Object finalObject) {
                                // The progress dialog is closed before the result is checked, so
                                // it goes away on both success and failure.
                                dialog1.dismiss();
                                final Handler mHandler = new Handler(Looper.getMainLooper());
                                // Posting to the main looper keeps the Toast, the activity calls
                                // and the drawer update on the UI thread, whatever thread delivers
                                // the response.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success needs both a null error and a non-null result;
                                        // any other combination shows the failure Toast and leaves
                                        // every stored preference unchanged.
                                        if (error == null && finalObject != null) {
                                            String sessionid;
                                            // A String result becomes the session value with a
                                            // "Bearer: " prefix; a non-String result stores the
                                            // literal "null" instead.
                                            if (finalObject instanceof String) {
                                                sessionid = "Bearer: " + (String) finalObject;
                                            } else {
                                                sessionid = "null";
                                            }
                                            // The new session and account preferences are written
                                            // first; the cached per-account state is reset only
                                            // after that.
                                            ITTUser.getInstance().setIttSession(sessionid);
                                            KeyStoreController.getKeyStore().setPreference("sessionid", sessionid);
                                            // The lists are read by the position field at the
                                            // moment the response is handled.
                                            KeyStoreController.getKeyStore().setPreference("accountID", (String) accountIDs.get(position));
                                            KeyStoreController.getKeyStore().setPreference("role", (String) accountRoles.get(position));
                                            KeyStoreController.getKeyStore().setPreference("accountName", (String) accountNames.get(position));
                                            KeyStoreController.getKeyStore().setPreference("accountType", (Integer) accountTypes.get(position));
                                            role = (String) accountRoles.get(position);
                                            // Resets the all-routes flag in RoutesManager so it
                                            // does not carry over from the previous account.
                                            RoutesManager.setAllRoutesCall(false);

                                            /* Delete sensor details in database */
                                            databaseHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    db.deleteSensorDetails();
                                                    db.deleteSensorOwnership();
                                                }
                                            });
                                            AwsSyncManager.getInstance().accountChanged();
                                            ITTPeripheral.setAccountID((String) accountIDs.get(position));
                                            Hierarchy.setHierarchyForSelectedAccount((String) accountIDs.get(position));
                                            ScanScreenHelper.resetPeripheralsAfterAccountChange();
                                            activity.setCurrentDevice(null);
                                            // Rebuilds the drawer once the device selection is
                                            // cleared, passing 2 to setupDrawerItems.
                                            activity.setupDrawerItems(2);
                                        } else {
                                            Toast.makeText(activity, activity.getString(R.string.change_account_failed), Toast.LENGTH_LONG).show();
                                        }


                                    }
                                });
                            }
                        }, (String) accountIDs.get(position));
                    }
                }
            });
            builderSingle.show();
        } else {
            // Reached only when the account array is null.
            Toast.makeText(activity, activity.getString(R.string.no_accounts_available), Toast.LENGTH_LONG).show();
        }
    }

    public void gotoUserInfo(){
        startActivity(new Intent(getActivity(), UserInfoActivity.class));
    }

    /**
     * The host activity is finished only if it is still attached, then the main screen is launched
     * and the remote logout call is made.
     */
    private void logout() {
        if (getActivity() != null) {
            getActivity().finish();
        }
        ApplicationHelper.getInstance().launchMainScreen(true);
        com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.logout();
    }

    private void showDeleteUserAlertDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.delete_user_dialog, null);
        dialogBuilder.setView(dialogView);


        TextView deleteUserMessage = (TextView) dialogView.findViewById(R.id.delete_user_message);
        // The string resource is formatted with the quoted keyword, so the message names the word
        // the user must type.
        deleteUserMessage.setText(getString(R.string.delete_user_message,"'delete'."));
        final EditText deleteUserEditText = (EditText) dialogView.findViewById(R.id.delete_user_edit_text);
        TextView deleteUserDeleteText = (TextView) dialogView.findViewById(R.id.delete_user_delete);
        TextView deleteUserCancelText = (TextView) dialogView.findViewById(R.id.delete_user_cancel);

        final AlertDialog alertDialog = dialogBuilder.create();
        deleteUserDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so " delete " counts as a match.
                String textInput = deleteUserEditText.getEditableText().toString().trim();
                // The dialog is cancelled before the input is checked, so each retry below opens a
                // new dialog instead of reusing this one.
                alertDialog.cancel();
                // The keyboard is hidden in a posted task that runs after the cancel has been
                // handled; the focus check avoids asking for a window token when no view has
                // focus.
                new Handler().postDelayed(new Runnable() {

                    // Hide the soft keyboard once the dialog is gone
                    @Override
                    public void run() {
                        if (activity.getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }, 1); // wait time in milliseconds
                // Leading to delete requires non-empty input equal to "delete" ignoring case. For
                // example, "DELETE" deletes, while "del" or empty input reopens the prompt. The
                // two branches split this test into a wrong word and an empty field.
                if (!textInput.isEmpty() && !textInput.equalsIgnoreCase("delete")) {
                    //Show fail delete alert
                    showDeleteUserAlertDialog();
                } else {
                    if (!textInput.isEmpty()) {
                        //Proceed with delete
                        deleteUser();
                    } else {
                        //Show fail delete alert
                        showDeleteUserAlertDialog();
                    }
                }
            }
        });
        deleteUserCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                // Cancel hides the keyboard the same way as the delete path but starts no request.
                new Handler().postDelayed(new Runnable() {

                    // Hide the soft keyboard once the dialog is gone
                    @Override
                    public void run() {
                        if (activity.getCurrentFocus() != null) {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }, 1); // wait time in milliseconds
            }
        });

        alertDialog.show();
    }

    private void showAlertDialog(String message){
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(getString(R.string.delete_user_error_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void deleteUser(){
        // The progress dialog stays on screen until the server responds.
        final SimpleDialog dialog = new SimpleDialog(activity);
        dialog.show();
        dialog.setMessage(getString(R.string.delete_user_connection_dialog_title));
        dialog.setTextSize(18.0f);
        ITTiAlertGetiAlertData.deleteUser(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(final String errorMessage, Object o) {
                dialog.dismiss();
                // Local data and credentials are removed only when the server reports no error and
                // returns a result; otherwise nothing local is touched.
                if(errorMessage == null && o != null){
                    //Remove all items from device info
                    //Remove local values saved with peripheral from DB and memory
                    final List<ITTPeripheral> itemsList = ScanScreenHelper.getItemsList();
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (ITTPeripheral iTTPeripheral : itemsList) {
                                // Peripherals with an empty title are skipped, because every
                                // cleanup step is keyed by the title.
                                if (!iTTPeripheral.getItemTitle().equals("")) {
                                    /* Delete iAlert information from local db */
                                    String peripheralTitle = iTTPeripheral.getItemTitle();
                                    ITTPeripheral.SensorType peripheralType = iTTPeripheral.getSensorType();
                                    db.deleteAllIAlertInformation(peripheralTitle, peripheralType);

                                    /* Remove packet from packet map */
                                    ScanScreenHelper.removePacketFromMaps(peripheralTitle);

                                    /* Remove from current location list */
                                    ScanScreenHelper.removeCurrentLocation(iTTPeripheral.getItemTitle());
                                    AwsSyncManager.getInstance().peripheralDeleted(iTTPeripheral.getItemTitle());
                                }
                            }
                            // Once the per-peripheral cleanup is done, the sensor, ownership,
                            // asset-train and asset tables are cleared in full.
                            db.deleteSensorDetails();
                            db.deleteSensorOwnership();
                            db.deleteAssetTrains();
                            db.deleteAssets();
                        }
                    });
                    // Session, identity and password preferences are cleared and the account
                    // selection is reset, matching the logout button, before logout() leaves the
                    // screen.
                    KeyStoreController.getKeyStore().setPreference("sessionid", null);
                    KeyStoreController.getKeyStore().setPreference("email", "");
                    KeyStoreController.getKeyStore().setPreference("userid", "");
                    KeyStoreController.getKeyStore().setPreference("username", "");
                    KeyStoreController.getKeyStore().setPreference("password", "");
                    KeyStoreController.getKeyStore().setAccountPreferences("", "", "", -1);
                    logout();
                } else {
                    final Handler mHandler = new Handler(Looper.getMainLooper());
                    // The error dialog is posted to the main looper so it is built on the UI
                    // thread; its message joins the server error with a contact line.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new androidx.appcompat.app.AlertDialog.Builder(activity)
                                    .setTitle(getString(R.string.error_response_dialog_title))
                                    .setMessage(String.format(Locale.getDefault(), "%s \n%s %s", errorMessage, getString(R.string.contact_message), " support@company.example"))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }

            }
        });
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Declared for host activities; onAttach requires the host to implement it.
         */
        void onFragmentInteraction(Uri uri);
    }

}
