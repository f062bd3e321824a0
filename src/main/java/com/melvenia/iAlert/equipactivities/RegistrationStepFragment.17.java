package com.melvenia.iAlert.equipactivities;
import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Screen for one step of sensor registration. It saves a changed plant/area/zone hierarchy in a
 * fixed chain: account hierarchy, then asset train, then each changed asset. Every failure
 * navigates to a step chosen by the step that started the chain.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate
{
    // DATA
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
    /**
     * Read under the keys "areas" and "zones". A null map skips the area and zone checks.
     */
    private HashMap<String, Boolean> visibility;
    private Hierarchy hierarchy;
    private AssetTrain assetTrain;


    // UI
    public int stepNumber;
    public SimpleDialog dialog;

    public SensorRegistrationActivity myActivity;
    public EditText plantAddress;

    private Button next;
    private Button finish;

    private EditText otherPlant;
    private EditText otherArea;
    private EditText otherZone;

    private Spinner plantSpinner;
    private Spinner areaSpinner;
    private Spinner zoneSpinner;


    // INTERFACES
    public OnFragmentInteractionListener mListener;

    // DATABASE
    private DBHelper dbHelper;
    /**
     * Runs the database saves. Follow-up requests and navigation go back through mHandler.
     */
    private Handler databaseHandler;
    private Handler mHandler;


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
                                        dialog.dismiss();

                                        int previousStep = AssetSettings.getInstance().getPreviousStepNumber();
                                        if (mListener != null) {
                                            // Completion always goes to 630000, whatever the tier
                                            // of the previous step.
                                            myActivity.removeFromLists(previousStep, 630000);
                                            mListener.onFragmentInteraction(630000);
                                        }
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
}
