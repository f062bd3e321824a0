package com.melvenia.iAlert.equipactivities;
import android.app.SearchManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.iAlert.equipactivities.Hierarchy.Plant;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class RegistrationStepFragment extends Fragment implements
        RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener,
        ScanScreenHelper.ScanScreenAPIsDelegate {

    public OnFragmentInteractionListener mListener;
    public SensorRegistrationActivity myActivity;
    private View view;
    // for database fetch
    private DBHelper dbHelper;
    /**
     * Database writes for fetched assets are posted to this handler.
     */
    private Handler databaseHandler;
    public SimpleDialog dialog;
    // for plant, navigation and always needed fields
    private Spinner searchPlantSpinner;
    private ArrayAdapter<String> plantAdapter;
    private Button next;
    // for screen 42
    private ReplaceUnitAdapter replaceAdapter;
    private String replaceQueryText;
    private SearchView mReplaceSearchView;
    // for screens 516 and 51600
    private SearchAssetAdapter searchAdapter;

    // for hierarchy
    private Hierarchy hierarchy;
    private HashMap<String, Boolean> visibility;

    /**
     * Positions passed to loadAssetSerialNumbers are indexes into this list.
     */
    private List<Asset> totalAssets;

    // for serial number flow logic
    private boolean SNCall = false;
    /**
     * Last trimmed serial number sent for lookup. A repeat of it is skipped.
     */
    private String lastCalledSerialNumber = null;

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

}
