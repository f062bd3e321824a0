package com.melvenia.iAlert.equipactivities;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.SectionController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This fragment is one registration step. It builds an asset train form plus per-asset forms, kept
 * as two parallel sets for modes 1 and 2, with the mode deciding which container is shown.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener,
        RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate,
        AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener,
        SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {
    private ViewGroup containerView;
    private ViewGroup containerView1;
    private ViewGroup containerView2;
    private FormController formController;
    /**
     * These lists are indexed by asset position. Each form list stays aligned with the section
     * list of the same mode.
     */
    private List<FormController> formController1 = new ArrayList<>();
    private List<FormSectionController> assetComponentsSection1 = new ArrayList<>();
    private List<FormController> formController2 = new ArrayList<>();
    private List<FormSectionController> assetComponentsSection2 = new ArrayList<>();
    private HashMap<ITTField, FormElementController> controllers = new HashMap<>();
    private HashMap<ITTField, FormElementController> visibleControllers = new HashMap<>();
    private ArrayList<FormElementController> orderedVisibleControllers = new ArrayList<>();
    private FormSectionController assetTrainSection;
    private FormSectionController sensorComponentsSection;
    private FormSectionController assetComponentsSection;
    private FormElementController changeAssetController;
    private FormElementController mountingOptionController;
    private AssetComponentsListController assetComponentsListController;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;
    /**
     * A value of -1 means no peripheral asset is selected.
     */
    private int selectedPeripheralAssetPosition;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;

    private int peripheralAssetPosition;

    private String assetTrainID;

    private AssetTrain assetTrain;

    private Typeface fontBold;
    public SensorRegistrationActivity myActivity;

    private ITTPeripheral peripheral;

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

    private boolean inReadOnlyMode;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    private int mode;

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
        // SpinnerController is a FieldController over a list of strings.
        formElementController = new SpinnerController(myActivity, id, title, required, getResources().getString(R.string.select),
                ittField.getDropDownSelectionsFromOptionsForChangeAssetField(), true);

        FieldController<List<String>> fieldController = (FieldController<List<String>>) formElementController;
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

        FieldController<List<String>> fieldController = (FieldController<List<String>>) formElementController;
        fieldController.setIsRequired(required);
        fieldController.setEnabled(!inReadOnlyMode);
        fieldController.setDiagnostics(diagnostics);
        fieldController.setIttField(ittField);
        fieldController.setForAssetTrain(forAssetTrain);
        fieldController.setAssetTrain(assetTrain);
        fieldController.setAsset(asset);

        return formElementController;
    }
}
