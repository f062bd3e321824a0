package com.melvenia.iAlert.equipactivities;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener,
        AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener,
        ScanScreenHelper.ScanScreenAPIsDelegate {

    // views
    private AbsListView mListView;
    private View view;
    private Spinner searchPlantSpinner;
    private Spinner searchAreaSpinner;
    private Spinner searchZoneSpinner;

    private SearchView mSearchView;
    private ArrayAdapter<String> plantAdapter;
    private ArrayAdapter<String> areaAdapter;
    private ArrayAdapter<String> zoneAdapter;

    private Button cancel;
    private Button createNewButton;
    private String createNewDrivenTitle;
    private String createNewDriverTitle;
    private String createNewIntermediateTitle;

    private SearchAssetAdapter searchAdapter;

    /**
     * 51000 is the step in which the asset already assigned to this sensor is blocked from
     * selection.
     */
    public int stepNumber;
    /**
     * The values are 1 for driven, 2 for driver and 3 for intermediate. They drive both the list
     * filter and the create-new button title.
     */
    private int componentTypeMode;
    private String queryText;
    private ITTPeripheral.SensorType sensorType;
    /**
     * The map is keyed by "areas" and "zones" and decides whether those spinners take part in
     * search.
     */
    private HashMap<String, Boolean> visibility;

    private int mode;

    public SensorRegistrationActivity myActivity;
    public OnFragmentInteractionListener mListener;
    private Hierarchy hierarchy;

    private FormController formController;
    private ArrayList<FormElementController> orderedVisibleControllers = new ArrayList<>();
    private FormElementController changeAssetController;
    private FormElementController mountingOptionController;
    private AssetComponentsListController assetComponentsListController;
    /**
     * This progress dialog is shared by the save flows and by sensor assignment.
     */
    public SimpleDialog dialog;
    private AssetTrain assetTrain;
    private String assetTrainID;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    private String peripheralAssetID;
    private int peripheralAssetPosition;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
    private int selectedPeripheralAssetPosition;
    /**
     * These are the assets currently listed after the component type and query filters are
     * applied.
     */
    private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> shownListAssets;
    /**
     * This holds one form per entry in totalAssets, in the same order.
     */
    private List<FormController> formController1 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<>();
    // database variables
    private DBHelper dbHelper;
    private Handler databaseHandler, mHandler;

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
        if (mountingOptionController != null) {
            mountingOptionController = (FormElementController) data.get("mountingOptionController");
        }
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
}
