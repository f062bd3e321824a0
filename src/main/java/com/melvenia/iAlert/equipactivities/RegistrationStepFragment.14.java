package com.melvenia.iAlert.equipactivities;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenActivity;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Each asset at index i of totalAssets has its controller maps and ordered lists at index i in the
 * six controller lists below, so all seven lists have to gain and lose entries together.
 */
public class RegistrationStepFragment extends Fragment implements
        RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener,
        FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    public int stepNumber;

    public SensorRegistrationActivity myActivity;

    private int mode;

    private String deviceName;

    /**
     * These six lists are kept in step with one another. addControllersAtPosition inserts into all
     * six at the same index, which shifts later entries of each list by one.
     */
    private List<HashMap<ITTField, FormElementController>> controllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers1 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> controllers2 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers2 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers2 = new ArrayList<>();

    private boolean inReadOnlyMode;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset drivenConnection;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driverConnection;

    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;

    private AssetTrain assetTrain;

    private ITTPeripheral peripheral;

    private int peripheralAssetPosition;

    private FormElementController changeAssetController;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedPeripheralAsset;

    private AssetComponentsListController assetComponentsListController;

    private int selectedPeripheralAssetPosition;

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
}
