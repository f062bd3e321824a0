package com.melvenia.iAlert.equipactivities;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.MutableSelectionController;
import com.melvenia.charilaolaliotis.iAlert.form.SectionController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendAnsiCompetitorsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendFramesCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendPositionsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendSizeCompletionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Activity backing the equipment form. The mode field picks which form controller and section set
 * is built and acted on. Rows are reached by key through getControllers().
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface {
    private boolean SNCall;
    private boolean TorishimaCall;
    /**
     * 1 selects the first form and the sections ending in 1; any other value selects the second
     * set.
     */
    private int mode;
    private FormController formController1;
    private FormController formController2;
    private FormSectionController generalSection1;
    private FormSectionController constructionSection1;
    private FormSectionController driverSection1;
    private FormSectionController hydraulicSection1;
    private FormSectionController bearingsSection1;
    private FormSectionController generalSection2;
    private FormSectionController constructionSection2;
    private FormSectionController driverSection2;
    private FormSectionController hydraulicSection2;
    private FormSectionController bearingsSection2;
    private SimpleDialog dialog;
    private HashMap<String, ArrayList<String>> dropdownFields;
    private HashMap<String, String> asBuiltEquipmentDetails;
    /**
     * The as-built state flags. Changing the equipment type resets the created and updated flags
     * and sets asBuiltDeleted from asBuiltExists.
     */
    private boolean asBuiltExists;
    private boolean asBuiltUpdated;
    private boolean asBuiltCreated;
    private boolean asBuiltDeleted;


    /**
     * Builds one form row for a key and always registers it in getControllers() under that key,
     * because later lookups and casts go by key. The title falls back to the key itself when
     * getControllerTitles() has no entry. Any type other than label, numeric or dropdown leaves
     * controller null, and that null is still stored and returned.
     */
    private FormElementController createController(String key) {
        String value = (String) getControllerTitles().get(key);
        String controllerType = controllerType(key);
        if(value == null) {
            value = key;
        }

        // Worked out before the label branch, but a label returns early, so it never gets
        // setIsRequired.
        Boolean required = getRequiredFields().contains(key);
        FieldController controller = null;
        if (controllerType.equals("controllerTypeLabel"))
        {
            CustomValueController valueController = new CustomValueController(this, key, "");
            getControllers().put(key, valueController);
            return valueController;
        }
        if(controllerType.equals("controllerTypeNumeric")) {
            controller = new CustomEditTextController(this, key, value);
        } else {
            if(controllerType.equals("controllerTypeNumeric")) {
                controller = new CustomEditTextController(this, key, value){
                    @Override
                    public List<ValidationError> validateInput() {
                        List<ValidationError> errors;
                        errors = new ArrayList<>(super.validateInput());

                        String fieldVal = (String) getModel().getValue(getName());
                        if (!NumberUtils.isNumber(fieldVal)) {
                            errors.add(new ValidationError(getName()) {
                                @Override
                                public String getMessage(final Resources resources) {
                                    return EquipmentDetails.this.getResources().getString(R.string.value_no_a_number);
                                }
                            });
                        }
                        return errors;

                    }
                };
            } else {
                if (controllerType.equals("controllerTypeDropDown")) {
                    // Only SPEED TYPE gets a SpinnerController, with an empty prompt. Every other
                    // dropdown is a MutableSelectionController with the "select" prompt. GROUP,
                    // PUMP SIZE, LOCATION and MANUFACTURE are later cast to
                    // MutableSelectionController, so they must take this branch.
                    if (key.equals("SPEED TYPE")) {
                        controller = new SpinnerController(this, key, value, false, "", getDropdownFields().get(key), true);
                    } else {
                        controller = new MutableSelectionController(this, key, value, false,
                                getResources().getString(R.string.select), getDropdownFields().get(key), true);
                    }
                }
            }

        }

        getControllers().put(key, controller);

        if(controller != null) {
            controller.setIsRequired(required);
        }

        return controller;
    }


    /**
     * Mode 1 fills the sections ending in 1 and any other mode fills those ending in 2. Only one
     * set exists for a given mode. Both sets register rows in the same controllers map by key.
     */
    protected void createSections() {

        if (mode == 1) {
            generalSection1 = new SectionController(this, getResources().getString(R.string.general));

            for (String key: getGeneralFields()) {
                generalSection1.addElement(createController(key));
            }


            constructionSection1 = new SectionController(this, getResources().getString(R.string.construction));
            for (String key: getConstructionFields()) {
                constructionSection1.addElement(createController(key));
            }

            driverSection1 = new SectionController(this, getResources().getString(R.string.driver));
            for (String key: getDriverFields()) {
                driverSection1.addElement(createController(key));
            }


            hydraulicSection1 = new SectionController(this, getResources().getString(R.string.hydraulic));

            for (String key: getHydraulicFields()) {
                hydraulicSection1.addElement(createController(key));
            }

            bearingsSection1 = new SectionController(this, getResources().getString(R.string.bearings));
            for (String key: getBearingsFields()) {
                bearingsSection1.addElement(createController(key));
            }
        } else {
            generalSection2 = new SectionController(this, getResources().getString(R.string.general));
            for (String key: getGeneralFields()) {
                generalSection2.addElement(createController(key));
            }
            constructionSection2 = new SectionController(this, getResources().getString(R.string.construction));
            for (String key: getConstructionFields()) {
                constructionSection2.addElement(createController(key));
            }

            driverSection2 = new SectionController(this, getResources().getString(R.string.driver));
            for (String key: getDriverFields()) {
                driverSection2.addElement(createController(key));
            }

            hydraulicSection2 = new SectionController(this, getResources().getString(R.string.hydraulic));
            for (String key: getHydraulicFields()) {
                hydraulicSection2.addElement(createController(key));
            }


            bearingsSection2 = new SectionController(this, getResources().getString(R.string.bearings));
            for (String key: getBearingsFields()) {
                bearingsSection2.addElement(createController(key));
            }
        }
    }

    /**
     * Reads MANUFACTURE from formController1, so the first form must exist. The excluded
     * manufacturer is an exact, case-sensitive match. The result is applied on the UI thread. A
     * null list leaves GROUP's choices unchanged.
     */
    private void onModelChange(String newValue) {
        String manufacturer = (String) formController1.getModel().getValue("MANUFACTURE");
        if(manufacturer == null || manufacturer.equals("Goulds") || newValue == null) {
            return;
        }

        ITTiAlertGetiAlertData.sendFramesRequest(manufacturer, newValue, new OnSendFramesCompletionHandler(){
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> frames) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(frames != null) {
                            ((MutableSelectionController) getControllers().get("GROUP")).setValues(frames);
                        }
                    }
                });
            }

        });

    }

    /**
     * Same pattern as onModelChange, but it also needs MODEL to be set before PUMP SIZE choices
     * are requested.
     */
    private void onGroupChange(String newValue) {
        String manufacturer = (String) formController1.getModel().getValue("MANUFACTURE");
        String model = (String) formController1.getModel().getValue("MODEL");

        if(manufacturer == null || manufacturer.equals("Goulds") || newValue == null || model == null) {
            return;
        }

        ITTiAlertGetiAlertData.sendSizeRequest(manufacturer, model, newValue, new OnSendSizeCompletionHandler(){
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> successList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(successList != null) {
                            ((MutableSelectionController) getControllers().get("PUMP SIZE")).setValues(successList);
                        }
                    }
                });
            }

        });

    }

    /**
     * clearValue only acts in mode 1, so the first-form clears here do nothing in other modes. The
     * second form is cleared only when formController2 exists. EQUIPMENT_TYPE, MANUFACTURE and
     * SERIAL_NO in the first form are left as they are.
     */
    private void clearAllValues() {
        clearSection(hydraulicSection1);
        clearSection(bearingsSection1);
        clearSection(constructionSection1);
        clearSection(driverSection1);
        clearValue("MODEL");
        clearValue("DRIVER SPEED");
        clearValue("MOTOR HORSEPOWER:");
        clearValue("SPEED TYPE");
        clearValue("GROUP");
        clearValue("PUMP SIZE");
        clearValue("FAN_BLADES");
        clearValue("COMMENTS");
        if (formController2 != null) {
            clearSection2(hydraulicSection2);
            clearSection2(bearingsSection2);
            clearSection2(constructionSection2);
            clearSection2(driverSection2);
            clearValue2("NAME");
            clearValue2("NUMBER");
            clearValue2("MODEL");
            clearValue2("DRIVER SPEED");
            clearValue2("MOTOR HORSEPOWER:");
            clearValue2("SPEED TYPE");
            clearValue2("GROUP");
            clearValue2("PUMP SIZE");
            clearValue2("FAN_BLADES");
            clearValue2("COMMENTS");

        }

        // Together, these two checks clear the as-built map when either asBuiltCreated or
        // asBuiltExists is set. The as-built flags themselves are not reset here.
        if (!asBuiltEquipmentDetails.isEmpty()) {
            if (asBuiltCreated) asBuiltEquipmentDetails.clear();
        }

        if (!asBuiltEquipmentDetails.isEmpty()) {
            if (asBuiltExists) asBuiltEquipmentDetails.clear();
        }

    }

    /**
     * Has an effect only in mode 1. It keeps MANUFACTURE, SPEED TYPE, DRIVER SPEED and COMMENTS.
     */
    private void clearValues() {
        if(mode  == 1) {
            clearSection(hydraulicSection1);
            clearSection(bearingsSection1);
            clearSection(constructionSection1);
            clearSection(driverSection1);
            clearValue("MODEL");
            clearValue("GROUP");
            clearValue("PUMP SIZE");
            clearValue("FAN_BLADES");
        }
    }

    /**
     * Clears by element name through clearValue, so it inherits that method's mode 1 gate.
     */
    private void clearSection(FormSectionController section) {
        List<FormElementController> elements = section.getElements();
        Iterator<FormElementController> iterator = elements.iterator();
        while(iterator.hasNext()) {
            FormElementController element = iterator.next();
            String key = element.getName();
            clearValue(key);
        }
    }

    /**
     * Writes an empty string rather than null, and only into the first form.
     */
    private void clearValue(String key) {
        if (mode == 1) {
            formController1.getModel().setValue(key, "");
        }

    }

    private void clearSection2(FormSectionController section) {
        List<FormElementController> elements = section.getElements();
        Iterator<FormElementController> iterator = elements.iterator();
        while(iterator.hasNext()) {
            FormElementController element = iterator.next();
            String key = element.getName();
            clearValue2(key);
        }
    }

    /**
     * Has no mode check. formController2 must be non-null.
     */
    private void clearValue2(String key) {
        formController2.getModel().setValue(key, "");
    }

    private void setRowVisibility(FormElementController element, boolean visible) {
        element.getView().setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * Each row view is switched, and then the section's own view as well.
     */
    private void setSectionVisibility(FormSectionController section, boolean visible) {
        Iterator<FormElementController> iterator = section.getElements().iterator();
        while(iterator.hasNext()) {
            FormElementController element = iterator.next();
            element.getView().setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        section.getView().setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void loadPositions(String equipmentType) {
        if(equipmentType == null) {
            return;
        }

        // On error, any progress dialog is dismissed before the message is shown. On success the
        // list goes straight into LOCATION's choices.
        ITTiAlertGetiAlertData.sendPositionsRequest(equipmentType, new OnSendPositionsCompletionHandler() {
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> positions) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errMsg != null) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            showErrorMessage(errMsg);
                            return;
                        }

                        ((MutableSelectionController)getControllers().get("LOCATION")).setValues(positions);
                    }
                });
            }
        });
    }

    private void loadCompetitors() {
        // On error there is no dialog dismissal, unlike loadPositions.
        ITTiAlertGetiAlertData.sendAnsiCompetitorsRequest(null, new OnSendAnsiCompetitorsCompletionHandler() {
            @Override
            public void onCompletion(String errMsg, final ArrayList<String> competitors) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errMsg != null) {
                            showErrorMessage(errMsg);
                            return;
                        }
                        ((MutableSelectionController)getControllers().get("MANUFACTURE")).setValues(competitors);
                    }
                });
            }
        });
    }

    private void addEquipmentTypeChangeListener(FormController formController) {
        // The listener sees every property change on the model, so it filters by name.
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("EQUIPMENT_TYPE")) {
                    onEquipmentTypeChange((String) event.getNewValue());
                }
            }
        });
    }

    /**
     * newValue must be non-null because it is trimmed without a check. Clearing runs first so
     * values from the previous type are gone before visibility is recomputed. An id of -1 from the
     * lookup leaves MANUFACTURE with an empty choice list. dropdownFields is updated alongside the
     * controller so both hold the same choices.
     */
    private void onEquipmentTypeChange(String newValue) {
        clearValuesOnEquipmentChange();

        int equipId = AssetSettings.getEquipmentTypeId(newValue.trim());

        if (mode == 1) {
            MutableSelectionController manufacturer1 = (MutableSelectionController) getControllers().get("MANUFACTURE");
            if (equipId != -1) {
                dropdownFields.put("MANUFACTURE", AssetSettings.getManufacturerNames(equipId));
                manufacturer1.setNewValues(AssetSettings.getManufacturerNames(equipId));
            } else {
                dropdownFields.put("MANUFACTURE", new ArrayList<String>());
                manufacturer1.setNewValues(new ArrayList<String>());

            }

        }

        showProperFormFields(newValue);
        setUpSerialNumberField();


    }
    /**
     * An existing as-built record is marked deleted once the type changes. The created and updated
     * flags are dropped. In the second form the general section is cleared too, which the
     * first-form clears here do not cover.
     */
    private void clearValuesOnEquipmentChange() {
        clearSection(hydraulicSection1);
        clearSection(bearingsSection1);
        clearSection(constructionSection1);
        clearSection(driverSection1);
        clearValue("MANUFACTURE");
        clearValue("MODEL");
        clearValue("SERIAL_NO");
        clearValue("DRIVER SPEED");
        clearValue("MOTOR HORSEPOWER:");
        clearValue("SPEED TYPE");
        clearValue("GROUP");
        clearValue("PUMP SIZE");
        clearValue("FAN_BLADES");
        clearValue("COMMENTS");
        if (formController2 != null) {
            clearSection2(hydraulicSection2);
            clearSection2(bearingsSection2);
            clearSection2(constructionSection2);
            clearSection2(driverSection2);
            clearSection2(generalSection2);
        }

        if (!asBuiltEquipmentDetails.isEmpty()) {
            asBuiltEquipmentDetails.clear();
        }
        asBuiltUpdated = false;
        asBuiltCreated = false;


        if (asBuiltExists) {
            asBuiltDeleted = true;
        } else {
            asBuiltDeleted = false;
        }

    }

    /**
     * A null value yields -1. In mode 1, rows that get hidden are also cleared, so no value stays
     * behind a hidden row. The one exception is the empty-type branch, which shows everything and
     * clears nothing.
     */
    private void showProperFormFields(String newValue) {
        int equipId = -1;
        if (newValue != null) {
            equipId = AssetSettings.getEquipmentTypeId(newValue.trim());
        }


        if (mode == 1) {
            // For these ids, construction and hydraulic are hidden. FAN_BLADES, GROUP and PUMP
            // SIZE are cleared and hidden.
            if (equipId == 7 || equipId == 15 || equipId == 16 || equipId == 18 || equipId == 19) {
                setSectionVisibility(constructionSection1, false);
                setSectionVisibility(bearingsSection1, true);
                setSectionVisibility(hydraulicSection1, false);
                setSectionVisibility(driverSection1, true);

                setRowVisibility(getControllers().get("FAN_BLADES"), false);
                setRowVisibility(getControllers().get("GROUP"), false);
                setRowVisibility(getControllers().get("PUMP SIZE"), false);
                clearValue("FAN_BLADES");
                clearValue("GROUP");
                clearValue("PUMP SIZE");
            } else {
                // Same layout as above, except FAN_BLADES stays visible with its value kept.
                if (equipId == 13) {
                    setSectionVisibility(constructionSection1, false);
                    setSectionVisibility(bearingsSection1, true);
                    setSectionVisibility(hydraulicSection1, false);
                    setSectionVisibility(driverSection1, true);
                    setRowVisibility(getControllers().get("FAN_BLADES"), true);
                    clearValue("GROUP");
                    clearValue("PUMP SIZE");
                    setRowVisibility(getControllers().get("GROUP"), false);
                    setRowVisibility(getControllers().get("PUMP SIZE"), false);

                } else {
                    // Every section is shown, along with GROUP and PUMP SIZE. FAN_BLADES is
                    // cleared and hidden.
                    if (equipId == 20) {
                        setSectionVisibility(constructionSection1, true);
                        setSectionVisibility(bearingsSection1, true);
                        setSectionVisibility(hydraulicSection1, true);
                        setSectionVisibility(driverSection1, true);
                        clearValue("FAN_BLADES");
                        setRowVisibility(getControllers().get("FAN_BLADES"), false);
                        setRowVisibility(getControllers().get("GROUP"), true);
                        setRowVisibility(getControllers().get("PUMP SIZE"), true);

                    } else if (newValue == null || newValue.trim().isEmpty()) {
                        setSectionVisibility(constructionSection1, true);
                        setSectionVisibility(bearingsSection1, true);
                        setSectionVisibility(hydraulicSection1, true);
                        setSectionVisibility(driverSection1, true);
                        setRowVisibility(getControllers().get("FAN_BLADES"), true);
                        setRowVisibility(getControllers().get("GROUP"), true);
                        setRowVisibility(getControllers().get("PUMP SIZE"), true);


                    } else {
                        // Any other known or unknown type shows every section but clears and hides
                        // FAN_BLADES, GROUP and PUMP SIZE.
                        setSectionVisibility(constructionSection1, true);
                        setSectionVisibility(bearingsSection1, true);
                        setSectionVisibility(hydraulicSection1, true);
                        setSectionVisibility(driverSection1, true);
                        clearValue("FAN_BLADES");
                        clearValue("GROUP");
                        clearValue("PUMP SIZE");
                        setRowVisibility(getControllers().get("FAN_BLADES"), false);
                        setRowVisibility(getControllers().get("GROUP"), false);
                        setRowVisibility(getControllers().get("PUMP SIZE"), false);


                    }


                }
            }
        }

        // Mode 2 handles only id 20. Other ids leave the visibility unchanged. Rows are looked up
        // in the shared controllers map.
        if (mode == 2) {
            if (equipId == 20) {
                setSectionVisibility(constructionSection2, true);
                setSectionVisibility(bearingsSection2, true);
                setSectionVisibility(hydraulicSection2, true);
                setSectionVisibility(driverSection2, true);
                clearValue2("FAN_BLADES");
                setRowVisibility(getControllers().get("FAN_BLADES"), false);
                setRowVisibility(getControllers().get("GROUP"), true);
                setRowVisibility(getControllers().get("PUMP SIZE"), true);

            }
        }
    }

    private void addManufacturerChangeListener(FormController formController) {
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getPropertyName().equals("MANUFACTURE")) {
                    onManufacturerNewChange((String) event.getNewValue());
                }
            }
        });
    }

    /**
     * setUpSerialNumberField runs before any check, so it runs for every manufacturer change. The
     * equipment type is read from formController1.
     */
    private void onManufacturerNewChange(String newValue) {

        setUpSerialNumberField();

        String equipBefore = (String) formController1.getModel().getValue("EQUIPMENT_TYPE");
        int equipId = -1;
        if (equipBefore != null) {
            equipId = AssetSettings.getEquipmentTypeId(equipBefore.trim());
        }

        // SERIAL_NO must be a CustomEditTextController. The text comes from its EditText, so what
        // is typed is used even if the model has not caught up.
        String as_built_sn = ((CustomEditTextController)getControllers().get("SERIAL_NO")).getEditText().getText().toString().trim();

        // Lookups start only for id 20 with a non-empty serial. Matching is a case-insensitive
        // substring test on the trimmed name.
        if (equipId == 20) {
            if (newValue != null) {
                if ((newValue.trim().toUpperCase().contains("GOULDS PUMPS")) && (!as_built_sn.isEmpty())) {
                    // This flag is set before the request starts.
                    SNCall = true;
                    // Posted to the main looper with a 1 ms delay, so the keyboard is hidden after
                    // this handler returns and the dialog is up.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }


                        }
                    }, 1);
                    // This replaces the dialog field, which loadPositions dismisses on error.
                    dialog = new SimpleDialog(EquipmentDetails.this);
                    dialog.show();
                    dialog.setMessage(getString(R.string.validating_serial));
                    dialog.setTextSize(18);
                    String s_number = as_built_sn;
                    loadAssetSerialNumbers(s_number);
                }

                // This test is independent of the one above. A name matching both strings starts
                // both lookups, and the second dialog replaces the first in the field.
                if ((newValue.trim().toUpperCase().contains("TORISHIMA")) && (!as_built_sn.isEmpty())) {
                    TorishimaCall = true;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }


                        }
                    }, 1);
                    dialog = new SimpleDialog(EquipmentDetails.this);
                    dialog.show();
                    dialog.setMessage(getString(R.string.loading_equipment));
                    dialog.setTextSize(18);

                    loadTorishimaAsset(as_built_sn);
                }
            }
        }



    }
}
