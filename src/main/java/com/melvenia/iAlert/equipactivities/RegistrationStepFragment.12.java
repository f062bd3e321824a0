package com.melvenia.iAlert.equipactivities;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Hosts the asset-train form of a registration step. Every per-asset list below is indexed by the
 * asset's position in totalAssets, so adding or removing an asset must touch all of them at the
 * same index.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    public SensorRegistrationActivity myActivity;
    public SimpleDialog dialog;
    private View view;
    private Button next;
    private Typeface fontBold;
    private Handler databaseHandler;
    private Handler mHandler;
    private DBHelper dbHelper;
    private String deviceName;
    private boolean inReadOnlyMode;
    private String lastCalledSerialNumber = null;

    private AssetTrain assetTrain;
    private FormController formController;
    private ViewGroup containerView;
    private ViewGroup containerView1;
    private ViewGroup containerView2;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
    private int selectedPeripheralAssetPosition;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    private int peripheralAssetPosition;

    // Add button and its information popup
    private TextView addButton;
    private RelativeLayout addButtonContainer;
    private ImageView addButtonIcon;
    private PopupWindow popup;
    private TextView popupDescription;

    // We need to handle the UI list of assets.
    private AssetComponentsListController assetComponentsListController;

    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;

    // Form mode: 1 for the current values, 2 for the as-built values
    private int mode;
    private FormElementController changeAssetController;

    private FormSectionController sensorComponentsSection;

    // Asset train sections
    private FormSectionController assetTrainSection, assetComponentsSection;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection, driverConnection;

    private List<FormController> formController1 = new ArrayList<FormController>();
    private List<FormController> formController2 = new ArrayList<FormController>();
    private List<FormSectionController> assetComponentsSection1 = new ArrayList<FormSectionController>();
    private List<FormSectionController> assetComponentsSection2 = new ArrayList<FormSectionController>();

    /**
     * One entry per asset, in the same order as totalAssets. initializeControllers fills these
     * lists, and removeControllersAtPosition trims them together with formController1/2 and
     * assetComponentsSection1/2.
     */
    private List<HashMap<ITTField, FormElementController>> controllers1 = new ArrayList<HashMap<ITTField, FormElementController>>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers1 = new ArrayList<HashMap<ITTField, FormElementController>>();

    private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<ArrayList<FormElementController>>();
    private List<HashMap<ITTField, FormElementController>> controllers2 = new ArrayList<HashMap<ITTField, FormElementController>>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers2 = new ArrayList<HashMap<ITTField, FormElementController>>();

    private List<ArrayList<FormElementController>> orderedVisibleControllers2 = new ArrayList<ArrayList<FormElementController>>();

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

}
